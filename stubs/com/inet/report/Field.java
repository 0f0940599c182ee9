/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A field of a report. Types: 10 special, 11 summary, 13 formula, 14 database, 16 prompt. Value types: 6 number, 9 date, 10 time, 11 string, 15 date-time.
 */
package com.inet.report;

public class Field {

	private final String name;
	private final int type;
	private int valueType;

	Field(String name, int type, int valueType) {
		this.name = name;
		this.type = type;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}
}
