package com.dalleno.jsweb.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * 文件读写工具
 */
public class FileUtil {

	/**
	 * Lists the files under folder, subfolders included, whose names end with ext, in path order.
	 * A missing folder gives an empty list.
	 */
	public static List<File> listFiles(File folder, String ext) {
		// A path that is not a folder, including a missing one, gives an empty list rather than an
		// exception.
		if (!folder.isDirectory()) {
			return new ArrayList<>();
		}
		try (Stream<Path> paths = Files.walk(folder.toPath())) {
			// The extension is a plain name suffix: "txt" also matches "notxt", so pass ".txt" to
			// require the dot; sorting uses the natural Path order.
			return paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(ext))
					.sorted().map(Path::toFile).collect(Collectors.toList());
		} catch (IOException e) {
			e.printStackTrace();
			// Read errors are printed and give an empty list, so callers cannot tell them from an
			// empty folder.
			return new ArrayList<>();
		}
	}

	public static String readFile(File file) {
		return readFile(file.getPath());
	}

	public static String readFile(String path) {
		// Text files default to UTF-8 whatever the platform charset is.
		return readFile(path, "UTF-8");
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public static String readFile(String path, String encoding) {
		try {
			return FileUtils.readFileToString(new File(path), encoding);
		} catch (IOException e) {
			e.printStackTrace();
			// Callers must check for null, which also covers a missing file.
			return null;
		}
	}

	/**
	 * Creates missing parent folders; returns false when the file cannot be written.
	 */
	public static boolean writeFile(String path, String content, String encoding) {
		try {
			FileUtils.writeStringToFile(new File(path), content, encoding);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
