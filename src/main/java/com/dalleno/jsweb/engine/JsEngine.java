/*
 * Contract for a named script service engine: bind and read globals, evaluate code, call functions
 * by name, and run the entry point with an argument map.
 */
package com.dalleno.jsweb.engine;

import java.util.Map;

/**
 * 可执行的JS服务引擎
 */
public interface JsEngine {

    String getName();

    void setName(String name);

    void setVar(String varName, Object value);

    Object eval(String script);

    Object getVar(String varName);

    Object invoke(String functionName, Object... args) throws Exception;

    Object run(Map<String, Object> args) throws Exception;
}
