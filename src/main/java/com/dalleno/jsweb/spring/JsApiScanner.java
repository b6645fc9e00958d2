/*
 * Contract for finding script API files under a root path and handing out engines keyed by request
 * path.
 */
package com.dalleno.jsweb.spring;

import com.dalleno.jsweb.engine.JsEngine;

import java.util.Map;

public interface JsApiScanner {
	public abstract boolean isScanned();

	public abstract void scan();

	public abstract void scan(String path);
	
	public abstract JsEngine createEngine();
	
	public abstract Map<String,JsEngine> getJsonEngineMap();

}
