/*
 * Unchecked exception for a column name missing from a table's index; getColumnName returns that
 * name.
 */
package com.dalleno.jsweb.property.error;

public class ColumnNotFoundException extends RuntimeException {

    String columnName;

    public ColumnNotFoundException(String columnName)
    {
        super(columnName+"不存在");
        this.columnName=columnName;
    }

    public String getColumnName()
    {
        return this.columnName;
    }
}
