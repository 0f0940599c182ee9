/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A column of the report's statement (field type 14), named by its reference TABLE.COLUMN.
 */
package com.inet.report;

public class DatabaseField extends Field {

	DatabaseField(String refName, int valueType) {
		super(refName, 14, valueType);
	}

	public String getRefName() {
		return getName();
	}
}
