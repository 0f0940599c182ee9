/*
 * Carries the values of one report parameter row: a main number, a copy number, and numbered slots
 * of text, long, double and date values, each with a getter and a setter. The chained constructors
 * fill the commonly used slots, each calling the shorter form first, and everything they leave out
 * keeps Java's defaults of 0 or null. In this document the processes build it with only the
 * document number and pass a list of them to createReportParams, whose returned run ID the reports
 * read as PARAM_REPORT_RUN_ID.
 */
package obvatia.bl.applicationaccess;

import java.sql.Date;

import obvatia.bl.PersistentObject;

public class ReportParam extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Every slot starts at 0 or null until a longer constructor or a setter fills it.
	 */
	public ReportParam() {
		super();
	}

	/**
	 * A parameter row of a report run; the ID of the row is the run's, given when the run is
	 * created.
	 */
	public ReportParam(long numberValue) {
		// Calls the no-argument constructor first, so the PersistentObject part is set up before
		// the value is stored.
		this();
		this.numberValue = numberValue;
	}

	public ReportParam(long numberValue, int copyNumber) {
		// Example: new ReportParam(42, 2) gives numberValue 42 and copyNumber 2, with stringValue
		// still null.
		this(numberValue);
		this.copyNumber = copyNumber;
	}

	public ReportParam(long numberValue, int copyNumber, String stringValue) {
		this(numberValue, copyNumber);
		this.stringValue = stringValue;
	}

	/**
	 * The int arguments for number2Value and number4Value are widened into long fields, while
	 * number3Value and number5Value are doubles; number6 to number9, the other string slots and
	 * all dates can only be filled through setters.
	 */
	public ReportParam(long numberValue, int copyNumber, String stringValue, long number1Value, int number2Value, double number3Value,
			int number4Value, double number5Value) {
		this(numberValue, copyNumber, stringValue);
		this.number1Value = number1Value;
		this.number2Value = number2Value;
		this.number3Value = number3Value;
		this.number4Value = number4Value;
		this.number5Value = number5Value;
	}

	/**
	 * The slot types differ: number1, 2, 4, 8 and 9 are long, number3, 5, 6 and 7 are double, and
	 * all dates are java.sql.Date.
	 */
	private String stringValue;
	private long number1Value;
	private long number4Value;
	private String stringValue2;
	private Date dateValue1;
	private Date dateValue2;
	private long number2Value;
	private String stringValue1;
	private String stringValue3;
	private double number7Value;
	private double number3Value;
	private double number5Value;
	private double number6Value;
	/**
	 * copyNumber is the only int slot, and it stays 0 unless a constructor with a copy number or
	 * setCopyNumber sets it.
	 */
	private int copyNumber;
	/**
	 * The processes in this document store an invoice header ID, a work order number or a document
	 * number here.
	 */
	private long numberValue;
	private Date dateValue5;
	private long number8Value;
	private long number9Value;
	private String stringValue4;
	private String stringValue5;
	private String stringValue6;
	private String stringValue7;
	private String stringValue8;
	private Date dateValue;
	private Date dateValue3;
	private Date dateValue4;

	/**
	 * Each setter replaces one slot with no checks, so any value, including null, is accepted.
	 */
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public void setNumber1Value(long number1Value) {
		this.number1Value = number1Value;
	}

	public void setNumber4Value(long number4Value) {
		this.number4Value = number4Value;
	}

	public void setStringValue2(String stringValue2) {
		this.stringValue2 = stringValue2;
	}

	public void setDateValue1(Date dateValue1) {
		this.dateValue1 = dateValue1;
	}

	public void setDateValue2(Date dateValue2) {
		this.dateValue2 = dateValue2;
	}

	public void setNumber2Value(long number2Value) {
		this.number2Value = number2Value;
	}

	public void setStringValue1(String stringValue1) {
		this.stringValue1 = stringValue1;
	}

	public void setStringValue3(String stringValue3) {
		this.stringValue3 = stringValue3;
	}

	public void setNumber7Value(double number7Value) {
		this.number7Value = number7Value;
	}

	public void setNumber3Value(double number3Value) {
		this.number3Value = number3Value;
	}

	public double getNumber5Value() {
		return number5Value;
	}

	public void setNumber5Value(double number5Value) {
		this.number5Value = number5Value;
	}

	public void setNumber6Value(double number6Value) {
		this.number6Value = number6Value;
	}

	public void setCopyNumber(int copyNumber) {
		this.copyNumber = copyNumber;
	}

	public void setNumberValue(long numberValue) {
		this.numberValue = numberValue;
	}

	public void setDateValue5(Date dateValue5) {
		this.dateValue5 = dateValue5;
	}

	public void setNumber8Value(long number8Value) {
		this.number8Value = number8Value;
	}

	public void setNumber9Value(long number9Value) {
		this.number9Value = number9Value;
	}

	public void setStringValue4(String stringValue4) {
		this.stringValue4 = stringValue4;
	}

	public void setStringValue5(String stringValue5) {
		this.stringValue5 = stringValue5;
	}

	public void setStringValue6(String stringValue6) {
		this.stringValue6 = stringValue6;
	}

	public void setStringValue7(String stringValue7) {
		this.stringValue7 = stringValue7;
	}

	public void setStringValue8(String stringValue8) {
		this.stringValue8 = stringValue8;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public void setDateValue3(Date dateValue3) {
		this.dateValue3 = dateValue3;
	}

	public void setDateValue4(Date dateValue4) {
		this.dateValue4 = dateValue4;
	}


	/**
	 * The getters return the stored values as they are, with 0 or null for slots never set.
	 */
	public String getStringValue() {
		return stringValue;
	}

	public long getNumber1Value() {
		return number1Value;
	}

	public long getNumber4Value() {
		return number4Value;
	}

	public String getStringValue2() {
		return stringValue2;
	}

	public Date getDateValue1() {
		return dateValue1;
	}

	public Date getDateValue2() {
		return dateValue2;
	}

	public long getNumber2Value() {
		return number2Value;
	}

	public String getStringValue1() {
		return stringValue1;
	}

	public String getStringValue3() {
		return stringValue3;
	}

	public double getNumber7Value() {
		return number7Value;
	}

	public double getNumber3Value() {
		return number3Value;
	}

	public double getNumber6Value() {
		return number6Value;
	}

	public int getCopyNumber() {
		return copyNumber;
	}

	public long getNumberValue() {
		return numberValue;
	}

	public Date getDateValue5() {
		return dateValue5;
	}

	public long getNumber8Value() {
		return number8Value;
	}

	public long getNumber9Value() {
		return number9Value;
	}

	public String getStringValue4() {
		return stringValue4;
	}

	public String getStringValue5() {
		return stringValue5;
	}

	public String getStringValue6() {
		return stringValue6;
	}

	public String getStringValue7() {
		return stringValue7;
	}

	public String getStringValue8() {
		return stringValue8;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public Date getDateValue3() {
		return dateValue3;
	}

	public Date getDateValue4() {
		return dateValue4;
	}

}
