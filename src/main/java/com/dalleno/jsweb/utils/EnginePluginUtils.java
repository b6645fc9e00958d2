package com.dalleno.jsweb.utils;

import java.util.Map;

/**
 * Returns the value stored under a name inside the nested map at the "$jsweb" key of a script's
 * arguments. It returns null when the key, the nested map or the name is absent.
 */
public class EnginePluginUtils {

	public static Object getJswebVariable(Map<String,Object> args,String variablename) {
		if(args.containsKey("$jsweb")) {
			Map<String,Object> jswebvariables=(Map<String,Object>)args.get("$jsweb");
			if(jswebvariables!=null && jswebvariables.containsKey(variablename))
			{
				return jswebvariables.get(variablename);
			}
		}
		return null;
	}
}
