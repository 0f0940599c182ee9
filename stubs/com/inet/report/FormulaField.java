/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A formula field (field type 13): its formula text is kept; the stand-in does not evaluate formulas.
 */
package com.inet.report;

public class FormulaField extends Field {

	private final String formula;
	private int formulaType;

	FormulaField(String name, String formula, int formulaType, int valueType) {
		super(name, 13, valueType);
		this.formula = formula;
		this.formulaType = formulaType;
	}

	public String getFormula() {
		return formula;
	}

	public int getFormulaType() {
		return formulaType;
	}

	public void setFormulaType(int formulaType) {
		this.formulaType = formulaType;
	}
}
