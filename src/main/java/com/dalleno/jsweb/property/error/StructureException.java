/*
 * Unchecked message-only exception; DataTable throws it for wrongly sized rows.
 */
package com.dalleno.jsweb.property.error;

public class StructureException extends RuntimeException {
    public StructureException(String msg) {
        super(msg);
    }
}
