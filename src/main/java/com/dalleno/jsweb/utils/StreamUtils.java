package com.dalleno.jsweb.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 流读取工具
 */
public class StreamUtils {

	/**
	 * Reads the whole stream as UTF-8 text; the caller closes the stream.
	 */
	public static String readAsString(InputStream is) throws IOException {
		// The platform default charset is never used here, so results match on every machine.
		return IOUtils.toString(is, StandardCharsets.UTF_8);
	}
}
