/*
 * Declares one callback, run, which takes a map of named arguments and returns nothing.
 */
package com.dalleno.jsweb.tasks;

import java.util.Map;

public interface JsWebTask {
	void run(Map<String, Object> args);
}
