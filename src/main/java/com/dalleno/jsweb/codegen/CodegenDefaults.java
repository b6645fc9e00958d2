/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalleno.jsweb.codegen;

public class CodegenDefaults
{
}
