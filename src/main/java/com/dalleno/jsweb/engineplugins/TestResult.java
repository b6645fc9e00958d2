/*
 * A mutable pair of a numeric code (0 for success in TestPlugIn.testSamples, otherwise one of that
 * class's constants) and a result, which is null on failure.
 */
package com.dalleno.jsweb.engineplugins;

public class TestResult
{
    public TestResult(int errorcode,Object result){
        this.errorcode = errorcode;
        this.result = result;
    }


    private int errorcode;

    public int getErrorcode()
    {
        return errorcode;
    }

    public void setErrorcode(int errorcode)
    {
        this.errorcode = errorcode;
    }

    private Object result;

    public Object getResult()
    {
        return result;
    }

    public void setResult(Object result)
    {
        this.result = result;
    }
}
