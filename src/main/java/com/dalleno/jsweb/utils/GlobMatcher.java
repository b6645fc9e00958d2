package com.dalleno.jsweb.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件匹配简单工具
 */
public class GlobMatcher {

	/**
	 * Supports only '*' matching any run of characters, including none; every other character must
	 * match exactly.
	 */
	public static boolean matchesWildcard(String pattern, String name) {
		List<String> parts = splitPattern(pattern);
		int here = 0;

		for (int part = 0; part < parts.size(); part++) {
			String str = parts.get(part);

			if (str.equals("*")) {
				if (part == (parts.size() - 1))
					return true;

				// Jumps to the first occurrence of the next literal; the literal itself is matched
				// and consumed in the next iteration. The last literal must end the input, so it is
				// looked for no earlier than where it would.
				String next = parts.get(part + 1);
				here = name.indexOf(next, part + 2 == parts.size() ? Math.max(here, name.length() - next.length()) : here);

				if (here == -1)
					return false;
			} else {
				if (!matchesAt(str, name, here))
					return false;

				here += str.length();
			}
		}
		// A trailing '*' lets any remaining characters match.
		if (here < (name.length() - 1) && parts.get(parts.size() - 1).equals("*")) {
			return true;
		}
		// Without a trailing '*', the whole input must be consumed. Example: "a*c" on "abc" ends
		// at 3, which equals the length.
		return here == name.length();
	}

	private static boolean matchesAt(String str, String name, int pos) {
		if (pos + str.length() > name.length())
			return false;

		String substring = name.substring(pos, pos + str.length());

		return substring.equals(str);
	}

	/**
	 * Splits "ab*cd" into ["ab", "*", "cd"]; empty literals between consecutive stars are dropped.
	 */
	private static List<String> splitPattern(String pattern) {
		List<String> parts = new ArrayList<String>();
		int firstPosInSubStr = 0;

		for (int i = 0; i < pattern.length(); i++) {
			if (pattern.charAt(i) == '*') {
				if (!pattern.substring(firstPosInSubStr, i).equals("")) {
					parts.add(pattern.substring(firstPosInSubStr, i));
				}
				firstPosInSubStr = i + 1;
				parts.add("*");
			}
		}
		if (firstPosInSubStr < pattern.length()) {
			parts.add(pattern.substring(firstPosInSubStr));
		}
		return parts;
	}

	public static void main(String[] args) {
		System.out.println(matchesWildcard("fsdf*.j*", "fsdf.jpg"));
	}

}
