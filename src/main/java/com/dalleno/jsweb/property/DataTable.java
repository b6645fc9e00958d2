/*
 * Holds rows of values addressed by column name. The constructor appends each given row to its own
 * outer list, maps each column name to its position, then checks that every row has exactly one
 * value per column, throwing StructureException otherwise. Name lookups go through that index and
 * throw ColumnNotFoundException for unknown names, while row indexes are passed straight to
 * List.get.
 */
package com.dalleno.jsweb.property;

import com.dalleno.jsweb.property.error.ColumnNotFoundException;
import com.dalleno.jsweb.property.error.StructureException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTable {

    List<String> columnNames;
    List<List<Object>> rows;

    /**
     * Built from columnNames by position; with a repeated name the later position wins, so columns
     * [a, b, a] map a to 2.
     */
    Map<String,Integer> columnIndex;

    public DataTable(List<String> columnNames,List<List<Object>> rows)
    {
        this.columnNames = columnNames;
        this.rows = new ArrayList<>();
        this.columnIndex = new HashMap<>();

        for(List<Object > r: rows)
        {
            addRow(r);
        }

        buildColumnIndex();
        validateColumns(columnNames,rows);
    }

    private void addRow(List<Object> row)
    {
        boolean rowNull = true;

        for(Object o: row)
        {
            if(o!=null)
            {
                rowNull=false;
                break;
            }
        }

        rows.add(row);
    }

    private void validateColumns(List<String> columns, List<List<Object>> rows) throws StructureException {
        for(List<Object> row: rows)
        {
            if(row.size()!=columns.size())
            {
                throw new StructureException("表结构错误");
            }
        }
    }

    public int getRowCount()
    {
        return this.rows.size();
    }


    /**
     * Values come back in the order of the requested columns, not the table's, so callers can use
     * the result as a key in their own column order.
     */
    public List<Object> selectRow(List<String> columns, int row) throws ColumnNotFoundException
    {
        List<Object> rowData = new ArrayList<>();
        for(String col: columns)
        {
            try
            {
                rowData.add(rows.get(row).get(columnIndexOf(col)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return rowData;
    }


    public Object getValue(int row, String column)throws ColumnNotFoundException {
        int columnIndex = columnIndexOf(column);
        return rows.get(row).get(columnIndex);
    }

    private int columnIndexOf(String name) throws ColumnNotFoundException {
        if (columnIndex.containsKey(name)) {
            return columnIndex.get(name).intValue();
        } else {
            throw new ColumnNotFoundException(name);
        }
    }

    private void buildColumnIndex()
    {
        for(int i =0;i<columnNames.size();i++)
        {
            columnIndex.put(columnNames.get(i),i);
        }
    }
}
