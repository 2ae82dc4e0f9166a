/*
 * Growable array of primitive long values with add, bounds-checked get, size and clear.
 */
package com.lornelor.util;

import java.util.Arrays;

/**
 * long值队列，不装箱保存。
 */
public class LongList {

	private long[] values;
	private int size;

	public LongList() {
		this(10);
	}

	public LongList(int initialCapacity) {
		// A capacity below 1 becomes 1 so doubling in add always grows the array.
		values = new long[initialCapacity < 1 ? 1 : initialCapacity];
	}

	public void add(long value) {
		if (size == values.length) {
			// Capacity doubles when full; e.g. 10, then 20, then 40.
			values = Arrays.copyOf(values, values.length * 2);
		}
		values[size++] = value;
	}

	public long get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return values[index];
	}

	public int size() {
		return size;
	}

	public void clear() {
		// The array and its capacity are kept.
		size = 0;
	}
}
