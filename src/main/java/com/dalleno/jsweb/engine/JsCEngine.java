/*
 * Script engine wrapper whose underlying engine must implement both Compilable and Invocable.
 * Callers configure plugins, library sources and the running script through setters, then call
 * compile(). compile binds the plugins as globals, evaluates each library in list order and then
 * the running script. After that, run, invoke, getVar and eval work on the globals that evaluation
 * left in the one shared engine, and results pass through ScriptObjectConverter.toJavaObject.
 */
package com.dalleno.jsweb.engine;

import com.dalleno.jsweb.utils.ScriptObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Compilable;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Compilable版本的JS引擎
 */
public class JsCEngine implements JsEngine {

    /**
     * Library sources, evaluated in list order before runningScript; empty until setJslibs.
     */
    private List<String> jslibs;

    private String runningScript;

    private ScriptEngine engine;

    private Compilable compilable;

    private Invocable invocable;

    /**
     * 插件实例，编译时按名称放入脚本引擎
     */
    private Map<String, Object> plugins;

    private String name;


    /**
     * The casts throw ClassCastException at construction if the engine lacks either interface.
     */
    public JsCEngine(ScriptEngine engine) {
        jslibs = new ArrayList<>();
        runningScript = "";
        plugins = new HashMap<>();
        this.engine = engine;
        this.compilable = (Compilable) engine;
        this.invocable = (Invocable) engine;
    }

    /**
     * Plugins are bound first so top-level library and script code can use them, and libraries run
     * before the script so it can call their definitions; each call recompiles and re-evaluates
     * everything in the same engine.
     */
    public void compile() throws ScriptException {
        for (Map.Entry<String, Object> entry : this.plugins.entrySet()) {
            String name = entry.getKey();
            Object plugin = entry.getValue();
            this.engine.put(name, plugin);
        }
        for (String lib : this.jslibs) {
            compilable.compile(lib).eval();
        }
        compilable.compile(this.runningScript).eval();
    }

    @Override
    public Object run(Map<String, Object> inputs) throws ScriptException, NoSuchMethodException {
        // Calls the global function main with the whole inputs map as its only argument.
        Object ret = invocable.invokeFunction("main", inputs);
        return ScriptObjectConverter.toJavaObject(ret);
    }

    @Override
    public Object getVar(String name) {
        return ScriptObjectConverter.toJavaObject(this.engine.get(name));
    }

    /**
     * Errors are printed and null is returned, so a null result does not tell failure from a
     * script that evaluated to null.
     */
    public Object eval(String script) {

        try {
            return ScriptObjectConverter.toJavaObject(this.engine.eval(script));
        } catch (ScriptException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 脚本执行过程中如果抛异常则返回错误信息
     */
    public Object evalAndThrow(String script) {
        // On success the map holds result=true and return; on any exception it holds result=false
        // and errormessage.
        Map obj = new HashMap();
        try {
            Object ret = ScriptObjectConverter.toJavaObject(this.engine.eval(script));
            obj.put("result", true);
            obj.put("return", ret);
        } catch (Exception ex) {
            obj.put("errormessage", ex.getMessage());
            obj.put("result", false);
        }
        return obj;
    }


    @Override
    public void setVar(String s, Object o) {
        this.engine.put(s, o);
    }

    public Object invoke(String name, Object... args) throws Exception {
        Object ret = invocable.invokeFunction(name, args);
        return ScriptObjectConverter.toJavaObject(ret);
    }


    public void setRunningScript(String runningScript) {
        this.runningScript = runningScript;
    }

    /**
     * Replaces the list reference; takes effect at the next compile.
     */
    public void setJslibs(List<String> jslibs) {
        this.jslibs = jslibs;
    }

    public void setPlugins(Map<String, Object> plugins) {
        this.plugins = plugins;
    }

    public String getRunningScript() {
        return runningScript;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
