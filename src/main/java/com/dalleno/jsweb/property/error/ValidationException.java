/*
 * Unchecked exception that carries only a message.
 */
package com.dalleno.jsweb.property.error;

public class ValidationException extends RuntimeException {
    public ValidationException(String msg) {
        super(msg);
    }
}
