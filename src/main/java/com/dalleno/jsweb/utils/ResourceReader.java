package com.dalleno.jsweb.utils;

import java.io.InputStream;

/**
 * 读资源文件
 */
public class ResourceReader {

	/**
	 * Reads a classpath resource into a string through StreamUtils, and returns an empty string if
	 * that throws any exception.
	 */
	public static String readResourceAsString(String resourceName) {
		InputStream resourceAsStream = ResourceReader.class.getClassLoader().getResourceAsStream(resourceName);
		try {
			return StreamUtils.readAsString(resourceAsStream);
		} catch (Exception e) {
			return "";
		}

	}
}
