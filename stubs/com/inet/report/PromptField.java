/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A prompt (field type 16): the value a request gives it, converted to its value type, binds the statement.
 */
package com.inet.report;

public class PromptField extends Field {

	private Object promptValue;

	PromptField(String name, int valueType) {
		super(name, 16, valueType);
	}

	public int getPromptType() {
		return getValueType();
	}

	public Object getPromptValue() {
		return promptValue;
	}

	void setPromptValue(Object promptValue) {
		this.promptValue = promptValue;
	}
}
