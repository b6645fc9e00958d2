package com.dalleno.jsweb.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * nashorn js对象转换工具类
 */
public class ScriptObjectConverter {

	/**
	 * js对象转换为java对象
	 * 
	 * @param obj
	 * @return
	 */
	public static Object toJavaObject(Object obj) {
		Object result = null;
		if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror scriptObjectMirror = (ScriptObjectMirror) obj;
			if (scriptObjectMirror.isArray()) {
				result = toList(scriptObjectMirror);
			}else if(scriptObjectMirror.isFunction()) {
				//it is a function
				result=scriptObjectMirror;
			}  else {
				result = toMap(scriptObjectMirror);
			}
		} else {
			result = obj;
		}

		return result;

	}

	/**
	 * js对象转换为map
	 * 
	 * @param scriptObjectMirror
	 * @return
	 */
	public static Map<String, Object> toMap(ScriptObjectMirror scriptObjectMirror) {

		if (!scriptObjectMirror.isArray()) {
			// The map is sized by the mirror's member count. Each value that is not a mirror is
			// stored as it is.
			Map<String, Object> source = new HashMap<>(scriptObjectMirror.size());
			for (String key : scriptObjectMirror.keySet()) {
				Object mirror = scriptObjectMirror.get(key);
				if (mirror instanceof ScriptObjectMirror) {
					ScriptObjectMirror tmp = (ScriptObjectMirror) mirror;
					// 如果是数组
					if (tmp.isArray()) {
						source.put(key, toList(tmp));
					} else {
						source.put(key, toMap(tmp));
					}
				} else {
					source.put(key, mirror);
				}
			}
			return source;
		}
		// Arrays give null here, so callers must check isArray first and use toList for them.
		return null;
	}

	/**
	 * js对象转换为list
	 * 
	 * @param scriptObjectMirror
	 * @return
	 */
	public static List toList(ScriptObjectMirror scriptObjectMirror) {
		if (scriptObjectMirror.isArray()) {
			List result = new ArrayList(scriptObjectMirror.size());
			for (int i = 0; i < scriptObjectMirror.size(); i++) {
				// Elements are read by their string index, "0", "1" and so on, up to size minus
				// one.
				Object mirror = scriptObjectMirror.get(i + "");
				if (mirror instanceof ScriptObjectMirror) {
					ScriptObjectMirror tmp = (ScriptObjectMirror) mirror;
					// 如果是数组
					if (tmp.isArray()) {
						result.add(toList(tmp));
					} else {
						result.add(toMap(tmp));
					}
				} else {
					result.add(mirror);
				}
			}
			return result;
		} else {
			return null;
		}
	}

}
