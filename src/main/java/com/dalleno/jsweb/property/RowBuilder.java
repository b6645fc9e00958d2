/*
 * Turns flat table rows into nested maps shaped by a PropertyNode tree. At each level, rows whose
 * scalar-field values are equal form one group: plain properties take the values of the group's
 * first row, and each list or object property is built by recursing on a sub-table of the group's
 * rows restricted to the columns getListNames keeps for deeper levels. A hash-sum tag buckets
 * candidate rows and rowsEqual confirms them, so colliding tags never merge different rows. Groups
 * come out in the order of their first row.
 */
package com.dalleno.jsweb.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;

public class RowBuilder {


    /**
     * Adds the hash codes of non-null values, so [x, null] and [null, x] share a tag; the tag only
     * narrows the search.
     */
    private long hashSum(List<Object> rowData)
    {
        long sum = 0;

        for(Object o : rowData)
        {
            if(o==null)
            {
                continue;
            }
            sum+=o.hashCode();
        }

        return sum;
    }

    /**
     * Example: columns id, name, sku with rows (1,A,x), (1,A,y), (2,B,z), and properties id, name
     * and a list items holding sku, give {id:1, name:A, items:[{sku:x},{sku:y}]} and {id:2,
     * name:B, items:[{sku:z}]}. Equal child rows collapse into one entry.
     */
    public List<Map<String,Object>> buildRows(DataTable table,List<PropertyNode> properties)
    {
        List<Map<String,Object>> rows = new ArrayList<>();

        // The grouping key holds only fields of untyped nodes; a node with another type such as
        // "number" is still a plain property but does not split groups.
        List<String> scalarProperties=getScalarNames(properties);
        List<String> listProperties=getListNames(properties);

        List<PropertyNode> plainProperties = getPlainProperties(properties);
        List<PropertyNode> listNodes = getListProperties(properties);
        List<PropertyNode> objectNodes = getObjectProperties(properties);

        Map<Integer,Long> tagsMap = new HashMap<>();
        Map<Integer,List<Object>> scalarDataMap = new HashMap<>();
        Map<Long,List<List<Object>>> groupScalarValues = new HashMap<>();
        Map<Long,List<Integer>> groupIndexes = new HashMap<>();

        // The priority queue hands out the smallest remaining row index, so each group starts at
        // its earliest row.
        Queue<Integer> queue = new PriorityQueue<>();

        //table hash with row index
        for(int i =  0; i < table.getRowCount(); i++)
        {
            queue.add(i);
            List<Object> rowData = table.selectRow(scalarProperties,i);

            long tag = hashSum(rowData);
            tagsMap.put(i,tag);
            scalarDataMap.put(i,rowData);

            if(!groupScalarValues.containsKey(tag))
            {
                groupScalarValues.put(tag,new ArrayList<>());
            }

            if(!groupIndexes.containsKey(tag))
            {
                groupIndexes.put(tag,new ArrayList<>());
            }

            groupScalarValues.get(tag).add(rowData);
            groupIndexes.get(tag).add(i);

        }

        while (queue.size()>0)
        {
            int row = queue.peek();

            long tag=tagsMap.get(row);
            List<Object> scalarRow=scalarDataMap.get(row);

            List<List<Object>> currentGroup= new ArrayList<>();
            List<Integer> currentGroupIndexes= new ArrayList<>();

            // The peeked row always matches itself, so every pass removes at least that row and
            // the loop ends.
            for(Integer r: groupIndexes.get(tag))
            {
                if(rowsEqual(scalarRow,scalarDataMap.get(r)))
                {
                    currentGroup.add(table.selectRow(listProperties,r));
                    currentGroupIndexes.add(r);
                }
            }

            for (Integer r :currentGroupIndexes)
            {
                // Removes by value, since Queue has no index-based remove, so each Integer row
                // number is looked up and dropped.
                queue.remove(r);
            }

            Map<String,Object> rowProps= new HashMap<>();
            // A level without plain properties has no value that could be null, so its row is kept.
            boolean rowNull = plainProperties.size() > 0;

            // plain properties
            for(PropertyNode pnode : plainProperties)
            {
                // Plain values are read from the group's first row only; other rows in the group
                // share its scalar values but may differ in typed plain fields.
                Object v=table.getValue(row,pnode.getField());
                if(v!=null)
                {
                    rowNull=false;
                }
                rowProps.put(pnode.getName(),v);
            }

            //check null
            for(PropertyNode pnode : plainProperties)
            {
                Object v=table.getValue(row,pnode.getField());
                if(v!=null)
                {
                    rowNull=false;
                }
            }

            //object data
            for(PropertyNode pnode : objectNodes)
            {
                // The group rows were selected with listProperties, so they match these columns
                // and pass the width check.
                DataTable groupTable = new DataTable(listProperties,currentGroup);
                List<Map<String, Object>> children = buildRows(groupTable,pnode.getChildren());

                if(children.size()>0)
                {
                    // An object property takes only the first child map; when every child row is
                    // dropped as all-null, it becomes null.
                    rowProps.put(pnode.getName(),children.get(0));
                }
                else
                {
                    rowProps.put(pnode.getName(),null);
                }

            }

            //list data
            for(PropertyNode pnode : listNodes)
            {
                DataTable groupTable = new DataTable(listProperties,currentGroup);
                List<Map<String, Object>> children = buildRows(groupTable,pnode.getChildren());
                rowProps.put(pnode.getName(),children);
            }

            //all null properties,step next row;
            if(rowNull)
            {
                // The group's rows have already left the queue, so skipping here drops the whole
                // group; child rows whose plain values are all null thus leave an empty list one
                // level up.
                continue;
            }

            rows.add(rowProps);
        }


        return rows;
    }

    /**
     * Compares position by position with Objects.equals, so null equals null.
     */
    private boolean rowsEqual(List<Object> row1,List<Object> row2)
    {
        if(row1.size()!=row2.size())
        {
            return false;
        }

        for(int i = 0; i < row1.size(); i++)
        {
            if(!Objects.equals(row1.get(i), row2.get(i)))
            {
                return false;
            }
        }

        return true;
    }


    public List<PropertyNode> getPlainProperties(List<PropertyNode> nodes) {
        List<PropertyNode> result = new ArrayList<>();
        for (PropertyNode node : nodes) {
            if (!Objects.equals(node.getType(), "list") && !Objects.equals(node.getType(), "object")) {
                result.add(node);
            }
        }
        return result;
    }

    public List<PropertyNode> getListProperties(List<PropertyNode> nodes) {
        List<PropertyNode> result = new ArrayList<>();
        for (PropertyNode node : nodes) {
            if (Objects.equals(node.getType(), "list")) {
                result.add(node);
            }
        }
        return result;
    }

    public List<PropertyNode> getObjectProperties(List<PropertyNode> nodes) {
        List<PropertyNode> result = new ArrayList<>();
        for (PropertyNode node : nodes) {
            if (Objects.equals(node.getType(), "object")) {
                result.add(node);
            }
        }
        return result;
    }

    public List<String> getScalarNames(List<PropertyNode> nodes)
    {
        List<String> result = new ArrayList<>();

        for(PropertyNode node:nodes)
        {
            //scalarProperties
            if(node.getType()==null || Objects.equals(node.getType(), ""))
            {
                result.add(node.getField());
            }
        }

        return result;
    }

    public List<String> getObjectNames(List<PropertyNode> nodes)
    {
        List<String> result = new ArrayList<>();

        for(PropertyNode node:nodes)
        {
            if(Objects.equals(node.getType(), "object"))
            {
                result.add(node.getField());
            }
        }

        return result;
    }

    public List<String> getListNames(List<PropertyNode> nodes)
    {
        List<String> result = collectNames(nodes);

        List<String> simpleNames= getScalarNames(nodes);
        List<String> objectNames=getObjectNames(nodes);

        // Each scalar field is removed once, at this level's own occurrence, so a child that maps
        // the same field keeps its column.
        for (String name : simpleNames) result.remove(name);
        // removeAll drops every occurrence of an object node's field, unlike the single removal
        // above.
        result.removeAll(objectNames);

        return result;
    }

    /**
     * Collects this level's plain fields in node order, then each list or object subtree
     * depth-first, without the nested nodes' own fields. For [id, items: list of (sku, qty)] the
     * result is [id, sku, qty], and getListNames then keeps [sku, qty].
     */
    public List<String> collectNames(List<PropertyNode> nodes)
    {
        List<String> result = new ArrayList<>();

        List<PropertyNode> listNodes = new ArrayList<>();


        for(PropertyNode node:nodes)
        {
            if(Objects.equals(node.getType(), "list") || Objects.equals(node.getType(), "object"))
            {
                listNodes.add(node);
            }
            else
            {
                result.add(node.getField());
            }
        }


        for(PropertyNode pnode : listNodes)
        {
            result.addAll(collectNames(pnode.getChildren()));
        }

        return result;
    }
}
