/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * The fields of a report: its prompts and the formula fields added to it.
 */
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

public class Fields {

	private final List<PromptField> promptFields = new ArrayList<PromptField>();

	void addPromptField(PromptField field) {
		promptFields.add(field);
	}

	public int getPromptFieldsCount() {
		return promptFields.size();
	}

	public PromptField getPromptField(int index) {
		return promptFields.get(index);
	}

	/**
	 * Unlike the engine, which adds the field to the report, this stub only builds it.
	 */
	public FormulaField addFormulaField(String name, String formula, int formulaType) {
		return new FormulaField(name, formula, formulaType, 11);
	}
}
