/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A special field (field type 10): 0 print date, 1 print time, other numbers for the engine's other values.
 */
package com.inet.report;

public class SpecialField extends Field {

	private final int specialType;

	SpecialField(String name, int specialType, int valueType) {
		super(name, 10, valueType);
		this.specialType = specialType;
	}

	public int getSpecialType() {
		return specialType;
	}
}
