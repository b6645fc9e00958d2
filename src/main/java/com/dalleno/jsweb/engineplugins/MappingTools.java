/*
 * Works through a PropertyNode mapping tree for turning flat rows, a header list plus lists of
 * cell values, into maps. mapdata indexes header names by column, puts the mapping under a root
 * node and calls bfs to collect the nodes that have children, with their parents and depths. For
 * each such node and each row, it then looks up the fields of the node's leaf children by column.
 * groupByLevel turns the depth map into lists of nodes per level. main builds a nested sample tree
 * and runs mapdata on an empty header and no rows.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.property.PropertyNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据映射插件
 */
public class MappingTools {

    public static void main(String[] args) {

        List<PropertyNode> nodes = new ArrayList<>();
        nodes.add(new PropertyNode("a", "a"));
        nodes.add(new PropertyNode("b", "b"));
        nodes.add(new PropertyNode("c", "c"));
        nodes.add(new PropertyNode("d", "d", new ArrayList<PropertyNode>() {
            {
                add(new PropertyNode("e", "e"));
                add(new PropertyNode("f", "f"));
                add(new PropertyNode("g", "g", new ArrayList<PropertyNode>() {
                    {
                        add(new PropertyNode("h", "h"));
                        add(new PropertyNode("i", "i"));
                        add(new PropertyNode("j", "j", new ArrayList<PropertyNode>() {
                            {
                                add(new PropertyNode("n", "n"));
                                add(new PropertyNode("o", "o"));
                            }
                        }));
                    }
                }));
                add(new PropertyNode("k", "k", new ArrayList<PropertyNode>() {
                    {
                        add(new PropertyNode("l", "l"));
                        add(new PropertyNode("m", "m"));
                    }
                }));
                add(new PropertyNode("f", "f"));
            }
        }));
        nodes.add(new PropertyNode("p", "p"));


        // With no header and no rows, the row loops inside mapdata never run.
        mapdata(new ArrayList<>(), new ArrayList<>(), nodes);

    }

    public static List<Map<String,Object>> mapdata(List<String> header, List<List<Object>> cellData, List<PropertyNode> mapping) {

        Map<Integer, String> headerMap = new HashMap<>(header.size());
        // When a header name repeats, fieldMap keeps its last column.
        Map<String, Integer> fieldMap = new HashMap<>(header.size());
        int i = 0;
        for (String h : header) {
            headerMap.put(i, h);
            fieldMap.put(h, i);
            i++;
        }
        // The root holds the top-level nodes as children, so top-level leaves are mapped like any
        // other; bfs never adds the node it starts from, so the root is added last by hand.
        PropertyNode rootSetting = new PropertyNode();
        rootSetting.setChildren(mapping);

        List<PropertyNode> nodes = new ArrayList<>();
        Map<PropertyNode, PropertyNode> parents = new HashMap<>();
        Map<PropertyNode, Integer> depth = new HashMap<>();
        // For the tree in main, nodes becomes [j, g, k, d] and then root, and depth becomes root
        // 0, d 1, g 2, k 2, j 3.
        bfs(rootSetting, nodes, parents, depth, 0);
        nodes.add(rootSetting);
        Map<Integer, List<PropertyNode>> nodesLayers = groupByLevel(depth);

        for (PropertyNode node : nodes) {
            for (List<Object> row : cellData) {
                Map<String,Object> rowmap = new HashMap<>(node.getChildren().size());
                // Only children without children of their own supply values; a child that has
                // children is handled as its own entry in nodes.
                node.getChildren().stream().filter(e->e.getChildren().size()==0).forEach(e->{
                    String name = e.getName();
                    String field = e.getField();

                    // A field that is not in the header maps to null.
                    Integer index = fieldMap.get(field);
                    rowmap.put(name, index == null ? null : row.get(index));
                });
            }
        }

        return null;
    }

    /**
     * Recursion goes depth first, and a child is appended to nodes after its own subtree, so
     * deeper groups come before their parents. Leaves get no depth or parent entry.
     */
    public static void bfs(PropertyNode node, List<PropertyNode> nodes, Map<PropertyNode, PropertyNode> parents, Map<PropertyNode, Integer> depth, int level) {
        if (node.getChildren().size() == 0) return;
        depth.put(node, level);
        for (PropertyNode child : node.getChildren()) {
            bfs(child, nodes, parents, depth, level+1);
            if (child.getChildren().size() > 0) {
                parents.put(child, node);
                nodes.add(child);
            }
        }
    }

    private static Map<Integer, List<PropertyNode>> groupByLevel(Map<PropertyNode, Integer> depth) {
        // Within a level, nodes follow the depth map's HashMap iteration order, not tree order.
        Map<Integer, List<PropertyNode>> nodesLayers = new HashMap<>();
        for (Map.Entry<PropertyNode, Integer> entry : depth.entrySet()) {
            PropertyNode node = entry.getKey();
            Integer layer = entry.getValue();
            if (!nodesLayers.containsKey(layer)) {
                nodesLayers.put(layer, new ArrayList<PropertyNode>() {
                    {
                        add(node);
                    }
                });
            } else {
                nodesLayers.get(layer).add(node);
            }
        }
        return nodesLayers;
    }
}
