/*
 * Reads request parameters and session attributes as strings or ints, falling back to a
 * caller-supplied default instead of failing. Integer conversion is shared through toInt, which
 * trims before parsing.
 */
package com.lornelor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 请求参数和会话属性的读取。
 */
public class ParamUtils {

	private ParamUtils() {
	}

	/**
	 * @param emptyStringsOK 为false时空串（含只有空白的值）返回null
	 */
	public static String getParameter(HttpServletRequest request, String name, boolean emptyStringsOK) {
		String value = request.getParameter(name);
		// Only the emptiness test trims; the returned value keeps its whitespace.
		if (value == null || (!emptyStringsOK && value.trim().length() == 0)) {
			return null;
		}
		return value;
	}

	/**
	 * @return 参数的整数值，没有或不是整数时返回defaultNum
	 */
	public static int getIntParameter(HttpServletRequest request, String name, int defaultNum) {
		return toInt(request.getParameter(name), defaultNum);
	}

	/**
	 * 读取会话属性（整数或数字串），不创建会话。
	 * @return 没有会话、属性或不是整数时返回defaultNum
	 */
	public static int getIntSessionAttribute(HttpServletRequest request, String name, int defaultNum) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return defaultNum;
		}
		Object value = session.getAttribute(name);
		// Numbers are narrowed with intValue; e.g. Long 5 gives 5 and Double 2.9 gives 2, while
		// the string "2.9" fails parsing and gives the default.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return toInt(value == null ? null : value.toString(), defaultNum);
	}

	private static int toInt(String value, int defaultNum) {
		if (value == null) {
			return defaultNum;
		}
		try {
			// Trimming lets " 12 " parse as 12; values outside int range throw
			// NumberFormatException and give the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultNum;
		}
	}
}
