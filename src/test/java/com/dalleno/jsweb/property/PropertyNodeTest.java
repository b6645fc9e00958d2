/*
 * Checks that a PropertyNode tree survives conversion to a dom4j Element and back, keeping names,
 * field names, types and child order. toString serves as a compact probe of each node, rendered as
 * "field:<field>,property:<name>".
 */
package com.dalleno.jsweb.property;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertyNodeTest {

    @Test
    void xmlRoundTripKeepsTheTree() throws Exception {
        // The items node has an empty field and type "list". Its child is added through the list
        // that getChildren returns, which must therefore be mutable.
        PropertyNode items = new PropertyNode("items", "", "list");
        items.getChildren().add(new PropertyNode("tag", "tag_col"));
        PropertyNode root = new PropertyNode("order", "id", "object", new ArrayList<>(List.of(new PropertyNode("name", "name_col"), items)));

        Element element = PropertyNode.toElement(root);
        // Only the root's two direct children appear here: the grandchild "tag" stays nested under
        // items and is not flattened into the root.
        assertEquals(2, element.elements().size());
        PropertyNode back = PropertyNode.fromElement(element);

        assertEquals("field:id,property:order", back.toString());
        assertEquals("object", back.getType());
        // The empty field of items comes back as an empty string, so the node keeps its place in
        // the list rather than being dropped.
        assertEquals("[field:name_col,property:name, field:,property:items]", back.getChildren().toString());
        assertEquals("list", back.getChildren().get(1).getType());
        assertEquals("[field:tag_col,property:tag]", back.getChildren().get(1).getChildren().toString());
    }
}
