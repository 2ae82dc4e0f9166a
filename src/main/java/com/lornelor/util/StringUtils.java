/*
 * Static string helpers: literal substring replacement (one pair or several in sequence), path
 * normalization, and random alphanumeric ids drawn from a SecureRandom.
 */
package com.lornelor.util;

import java.security.SecureRandom;

/**
 * 字符串工具。
 */
public class StringUtils {

	private static final char[] RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final SecureRandom RANDOM = new SecureRandom();

	private StringUtils() {
	}

	/**
	 * 替换字符串中所有出现的oldValue。
	 * @return line为空时返回null；oldValue为空或空串时返回line
	 */
	public static String replace(String line, String oldValue, String newValue) {
		if (line == null) {
			return null;
		}
		if (oldValue == null || oldValue.length() == 0) {
			return line;
		}
		int i = line.indexOf(oldValue);
		if (i < 0) {
			return line;
		}
		if (newValue == null) {
			newValue = "";
		}
		// The scan is non-overlapping and runs left to right. replace("a.b.c", ".", "--") gives
		// "a--b--c", and replacing "aa" in "aaa" changes only the first two characters.
		StringBuilder buf = new StringBuilder(line.length() + 16);
		int j = 0;
		int len = oldValue.length();
		while (i >= 0) {
			buf.append(line, j, i).append(newValue);
			j = i + len;
			i = line.indexOf(oldValue, j);
		}
		buf.append(line, j, line.length());
		return buf.toString();
	}

	/**
	 * 按顺序逐对替换：oldValues[i]替换为newValues[i]。
	 * @return line为空时返回null
	 */
	public static String replace(String line, String[] oldValues, String[] newValues) {
		if (line == null || oldValues == null) {
			return line;
		}
		for (int i = 0; i < oldValues.length; i++) {
			// Pairs are applied in turn, so later pairs also see text produced by earlier ones. A
			// pair with no matching newValues entry deletes its old value.
			line = replace(line, oldValues[i], newValues != null && i < newValues.length ? newValues[i] : "");
		}
		return line;
	}

	/**
	 * 规范化路径：合并"//"，去掉"/./"，"/../"退回上一级（不超出根），始终以"/"开头。
	 * @param path 路径，为空时返回"/"
	 * @param replaceBackSlash 是否先把"\"换成"/"
	 * @return 规范化后的路径，不会为null
	 */
	public static String normalizePath(String path, boolean replaceBackSlash) {
		if (path == null || path.length() == 0) {
			return "/";
		}
		String normalized = path;
		if (replaceBackSlash && normalized.indexOf('\\') >= 0) {
			normalized = normalized.replace('\\', '/');
		}
		if (!normalized.startsWith("/")) {
			normalized = "/" + normalized;
		}
		// Adding "/" after a trailing "/." or "/.." lets the loops below match those segments too.
		if (normalized.endsWith("/.") || normalized.endsWith("/..")) {
			normalized = normalized + "/";
		}
		int index;
		while ((index = normalized.indexOf("//")) >= 0) {
			normalized = normalized.substring(0, index) + normalized.substring(index + 1);
		}
		while ((index = normalized.indexOf("/./")) >= 0) {
			normalized = normalized.substring(0, index) + normalized.substring(index + 2);
		}
		while ((index = normalized.indexOf("/../")) >= 0) {
			// For "/a/b/../c", "/../" is at index 4 and the previous '/' is at 2, so the result is
			// "/a" + "/c" = "/a/c". At the root, "/../x" becomes "/x".
			int index2 = index == 0 ? 0 : normalized.lastIndexOf('/', index - 1);
			normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
		}
		return normalized;
	}

	/**
	 * 生成由字母和数字组成的随机串，首字符为字母，可作为元素id和脚本名称的一部分。
	 */
	public static String randomString(int length) {
		if (length < 1) {
			return "";
		}
		char[] cs = new char[length];
		// The first character is drawn from the first 52 entries, the letters, and the others from
		// all 62.
		cs[0] = RANDOM_CHARS[RANDOM.nextInt(52)];
		for (int i = 1; i < length; i++) {
			cs[i] = RANDOM_CHARS[RANDOM.nextInt(RANDOM_CHARS.length)];
		}
		return new String(cs);
	}
}
