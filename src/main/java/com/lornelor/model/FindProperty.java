package com.lornelor.model;

/**
 * 查找条件：属性名、比较方式和要比较的值。
 */
public class FindProperty {

	/**
	 * 比较方式
	 */
	public enum CompareType {
		/** 属性值等于value */
		COMPARE_EQU
	}

	private final String name;
	private final Object value;

	/**
	 * @param name 属性名
	 * @param value 比较的值
	 * @param value2 区间比较的第二个值；相等比较（COMPARE_EQU）不用它
	 * @param compareType 比较方式（现有的COMPARE_EQU：属性的某个值等于value）
	 */
	public FindProperty(String name, Object value, Object value2, CompareType compareType) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
