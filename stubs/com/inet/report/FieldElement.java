/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * An element showing a field, with the number and date formatting the report server reads and changes.
 */
package com.inet.report;

public class FieldElement extends Element {

	private Field field;
	private String decimalSeparatorSymbol = ".";
	private String thousandsSeparatorSymbol = ",";
	private boolean useThousandsSeparator;
	private int nDecimalPlaces = 2;
	private FormulaField nDecimalPlacesFormula;
	private int rounding = 2;
	private FormulaField roundingFormula;
	private boolean allowFieldClipping = true;
	private String zeroValueString;
	private boolean suppressIfZero;
	private boolean useLeadingZero = true;
	private int negativeType = 1;
	private int dateTimeOrder;
	private int secondType;

	FieldElement(Field field) {
		this.field = field;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public String getDecimalSeparatorSymbol() {
		return decimalSeparatorSymbol;
	}

	public void setDecimalSeparatorSymbol(String decimalSeparatorSymbol) {
		this.decimalSeparatorSymbol = decimalSeparatorSymbol;
	}

	public void setThousandsSeparatorSymbol(String thousandsSeparatorSymbol) {
		this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
	}

	public boolean getUseThousandsSeparator() {
		return useThousandsSeparator;
	}

	public int getNDecimalPlaces() {
		return nDecimalPlaces;
	}

	public FormulaField getNDecimalPlacesFormula() {
		return nDecimalPlacesFormula;
	}

	public int getRounding() {
		return rounding;
	}

	public FormulaField getRoundingFormula() {
		return roundingFormula;
	}

	public boolean isAllowFieldClipping() {
		return allowFieldClipping;
	}

	public String getZeroValueString() {
		return zeroValueString;
	}

	public boolean getSuppressIfZero() {
		return suppressIfZero;
	}

	public boolean getUseLeadingZero() {
		return useLeadingZero;
	}

	public int getNegativeType() {
		return negativeType;
	}

	public int getDateTimeOrder() {
		return dateTimeOrder;
	}

	public int getSecondType() {
		return secondType;
	}

	/** Writes a value of the field the way this element is set to format it. */
	String format(Object value) {
		// This stub formats with only the separators, the thousands flag and nDecimalPlaces, and
		// writes Integer and Long values by toString; the rounding, negative, zero-value and
		// leading-zero settings it holds don't change the output, though the engine applies them.
		if (value instanceof Number && !(value instanceof Integer || value instanceof Long)) {
			java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols();
			symbols.setDecimalSeparator(decimalSeparatorSymbol.charAt(0));
			symbols.setGroupingSeparator(thousandsSeparatorSymbol.isEmpty() ? ',' : thousandsSeparatorSymbol.charAt(0));
			java.text.DecimalFormat df = new java.text.DecimalFormat(useThousandsSeparator ? "#,##0" : "0", symbols);
			df.setMinimumFractionDigits(nDecimalPlaces);
			df.setMaximumFractionDigits(nDecimalPlaces);
			return df.format(((Number) value).doubleValue());
		}
		return value == null ? "" : value.toString();
	}
}
