/*
 * Keeps strings in the order they were added, with duplicates and nulls allowed, on top of an
 * ArrayList, and copies them out as a String[]. get and getString both return the element at an
 * index, and toArray is the same as toStringArray.
 */
package com.lornelor.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 字符串队列，按加入的顺序保存字符串。
 */
public class StringList {

	private final ArrayList<String> list;

	public StringList() {
		list = new ArrayList<String>();
	}

	/**
	 * @param initialCapacity 初始容量
	 */
	public StringList(int initialCapacity) {
		// A negative capacity is clamped to 0, because ArrayList would throw for it.
		list = new ArrayList<String>(initialCapacity < 0 ? 0 : initialCapacity);
	}

	/**
	 * 以数组的内容构造队列，数组为空时队列为空。
	 */
	public StringList(String[] values) {
		list = new ArrayList<String>(values == null ? 0 : values.length);
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				list.add(values[i]);
			}
		}
	}

	public void add(String value) {
		list.add(value);
	}

	public String get(int index) {
		return list.get(index);
	}

	public String getString(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public void clear() {
		list.clear();
	}

	public boolean contains(String value) {
		return list.contains(value);
	}

	/**
	 * 排序，空值排在最前。
	 * @param desc true为降序，false为升序
	 */
	public void sort(final boolean desc) {
		// Null sorts lowest. Descending negates the comparison, so [b, null, a] becomes [null, a,
		// b] ascending and [b, a, null] descending.
		Collections.sort(list, (a, b) -> {
			int r = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
			return desc ? -r : r;
		});
	}

	public String[] toStringArray() {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @return 队列内容的字符串数组（String[]）
	 */
	public String[] toArray() {
		return toStringArray();
	}
}
