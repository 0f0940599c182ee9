/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A summary field (field type 11).
 */
package com.inet.report;

public class SummaryField extends Field {

	SummaryField(String name, int valueType) {
		super(name, 11, valueType);
	}
}
