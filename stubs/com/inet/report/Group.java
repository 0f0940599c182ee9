/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A group of the report's rows over one field.
 */
package com.inet.report;

public class Group {

	private final String fieldName;
	private boolean repeatGroupHeader = true;
	private boolean repeatGroupHeaderWithinFooter;

	Group(String fieldName) {
		this.fieldName = fieldName;
	}

	String getFieldName() {
		return fieldName;
	}

	public boolean getRepeatGroupHeader() {
		return repeatGroupHeader;
	}

	public void setRepeatGroupHeaderWithinFooter(boolean repeatGroupHeaderWithinFooter) {
		this.repeatGroupHeaderWithinFooter = repeatGroupHeaderWithinFooter;
	}
}
