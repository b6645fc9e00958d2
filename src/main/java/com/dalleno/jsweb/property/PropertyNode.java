/*
 * A tree node that maps an output property name to a source field, with a type that RowBuilder
 * reads as scalar (empty or null), "object" or "list"; children describe nested levels. Every
 * constructor starts from the no-argument one, so name and field begin empty and children begins
 * as a new mutable list unless a given list replaces it. toElement and fromElement turn a tree
 * into nested "property" elements carrying name, field and type attributes and back again,
 * recursing through children.
 */
package com.dalleno.jsweb.property;

import com.dalleno.jsweb.utils.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PropertyNode
{
    public PropertyNode()
    {
        this.name = "";
        this.field = "";
        this.children = new ArrayList<>();
    }

    public PropertyNode(String name,String column)
    {
        this();
        this.name = name;
        this.field = column;
    }

    public PropertyNode(String name,String column,String type)
    {
        this();
        this.name = name;
        this.field = column;
        this.type = type;
    }

    public PropertyNode(String name,String column,List<PropertyNode> children)
    {
        this();
        this.name = name;
        this.field = column;
        // The given list is kept by reference, so later additions through getChildren change the
        // caller's list too.
        this.children = children;
    }

    public PropertyNode(String name,String column,String type,List<PropertyNode> children)
    {
        this();
        this.name = name;
        this.field = column;
        this.type = type;
        this.children = children;
    }

    List<PropertyNode> children;

    public List<PropertyNode> getChildren() {
        return children;
    }

    public void setChildren(List<PropertyNode> children) {
        this.children = children;
    }

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    String field;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /**
     * Initialized here because the no-argument constructor does not set it, so a node built
     * without a type reads as scalar.
     */
    String type = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return String.format("field:%s,property:%s",getField(),getName());
    }


    /**
     * Converts a node and its children to a "property" element.
     * @param node
     * @return
     */
    public static Element toElement(PropertyNode node)
    {
        Element e =  DocumentHelper.createElement("property");

        e.add(DocumentHelper.createAttribute(e,"name",node.getName()));
        e.add(DocumentHelper.createAttribute(e,"field",node.getField()));
        e.add(DocumentHelper.createAttribute(e,"type",node.getType()));

        if(node.getChildren().size()>0)
        {
            for (PropertyNode n : node.getChildren())
            {
                Element ce=toElement(n);
                e.elements().add(ce);
            }
        }

        return e;
    }


    public static PropertyNode fromElement(Element e) throws Exception
    {
        PropertyNode root=new PropertyNode();

        root.setName(XmlUtils.getAttributeValue(e,"name"));
        root.setField(XmlUtils.getAttributeValue(e,"field"));
        root.setType(XmlUtils.getAttributeValue(e,"type"));

        // Every child element is read as a nested node, whatever its tag name, and appended in
        // document order.
        for(Element ce :  XmlUtils.selectElements(e,"./*"))
        {
            PropertyNode childNode=fromElement(ce);
            root.getChildren().add(childNode);
        }

        return root;
    }
}
