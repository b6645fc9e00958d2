/*
 * Tests RowBuilder.buildRows, which folds the flat rows of a DataTable into nested maps shaped by
 * a list of PropertyNodes. Rows that agree on the parent's mapped fields become one parent map.
 * Each "list" child collects one map per grouped row, and an "object" child takes the first. A
 * last check runs MappingTools.mapdata with a header that lacks one of the mapped fields.
 */
package com.dalleno.jsweb.property;

import com.dalleno.jsweb.engineplugins.MappingTools;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RowBuilderTest {

    /**
     * The header is fixed to id, name, tag, so every test row supplies its values in that order.
     */
    private static List<Map<String, Object>> build(List<List<Object>> rows, PropertyNode... nodes) {
        return new RowBuilder().buildRows(new DataTable(List.of("id", "name", "tag"), rows), Arrays.asList(nodes));
    }

    /**
     * The child node has an empty field of its own. Its type decides whether its rows become a
     * list of maps or a single map.
     */
    private static PropertyNode child(String name, String type, PropertyNode... children) {
        return new PropertyNode(name, "", type, Arrays.asList(children));
    }

    @Test
    void rowsWithEqualHashesButOtherValuesStayApart() {
        // "Aa" and "BB" have the same hash code
        List<Map<String, Object>> rows = build(List.of(Arrays.asList(1, "Aa", "x"), Arrays.asList(1, "BB", "y"), Arrays.asList(1, "Aa", "z")),
                new PropertyNode("name", "name"), child("tags", "list", new PropertyNode("tag", "tag")));
        // Grouping goes by name only, since id is not mapped. Rows 1 and 3 share "Aa" and merge
        // into one parent with tags x and z. "BB" has the same hash code but still gets its own
        // parent. Parents keep the order in which they are first seen.
        assertEquals(List.of(Map.of("name", "Aa", "tags", List.of(Map.of("tag", "x"), Map.of("tag", "z"))),
                Map.of("name", "BB", "tags", List.of(Map.of("tag", "y")))), rows);
    }

    @Test
    void objectTakesTheFirstChildRowAndAllNullRowsAreLeftOut() {
        List<Map<String, Object>> rows = build(List.of(Arrays.asList(1, "a", "x"), Arrays.asList(1, "a", "y"), Arrays.asList(2, "b", null)),
                new PropertyNode("id", "id"), child("first", "object", new PropertyNode("tag", "tag")),
                child("tags", "list", new PropertyNode("tag", "tag")));
        // Id 1 covers rows 1 and 2. "first" keeps only x from row 1, while "tags" gathers both x
        // and y.
        assertEquals(Map.of("tag", "x"), rows.get(0).get("first"));
        assertEquals(List.of(Map.of("tag", "x"), Map.of("tag", "y")), rows.get(0).get("tags"));
        // Row 3's only child value is null, so it yields no child map: the object is null and the
        // list is empty, while parent id 2 is still emitted.
        assertEquals(null, rows.get(1).get("first"));
        assertEquals(List.of(), rows.get(1).get("tags"));
    }

    @Test
    void levelsWithOnlyListsAndFieldsSharedWithAChildAreBuilt() {
        List<List<Object>> table = List.of(Arrays.asList(1, "a", "x"), Arrays.asList(1, "a", "y"));
        // With only a list at the top level, both rows fold into one parent map that holds just
        // that list.
        assertEquals(List.of(Map.of("tags", List.of(Map.of("tag", "x"), Map.of("tag", "y")))),
                build(table, child("tags", "list", new PropertyNode("tag", "tag"))));
        // The child field owner reads the same id column as the parent. Each tag row still becomes
        // its own child map with owner 1; the shared column does not merge the two rows.
        assertEquals(List.of(Map.of("id", 1, "tags", List.of(Map.of("tag", "x", "owner", 1), Map.of("tag", "y", "owner", 1)))),
                build(table, new PropertyNode("id", "id"), child("tags", "list", new PropertyNode("tag", "tag"), new PropertyNode("owner", "id"))));
    }

    @Test
    void mapdataAcceptsAFieldMissingFromTheHeader() {
        // The "note" field has no column in a header holding only "id". The expected result is
        // null, and the call must not throw.
        assertNull(MappingTools.mapdata(List.of("id"), List.of(List.of(1)),
                List.of(new PropertyNode("order", "", List.of(new PropertyNode("id", "id"), new PropertyNode("note", "note"))))));
    }
}
