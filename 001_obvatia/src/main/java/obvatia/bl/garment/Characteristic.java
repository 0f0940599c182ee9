/*
 * A characteristic definition, with a description inherited from PersistentObjectDesc. It holds a
 * numeric datatype code, a length and a number of decimals, an optional minimum and maximum,
 * default values in number and string form, and mandatory and keep-value flags. Every member is a
 * plain accessor, so nothing here enforces ranges or defaults: a minValue above maxValue, or a
 * default outside them, is stored as given. CharacteristicsTemplateLine extends this class, so
 * template lines carry all of these settings.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * Characteristic, a persistent object of the garment area.
 */
public class Characteristic extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, read-only here, so elements need a cast and the list is null until filled.
	 */
	private ArrayList characteristicsPredefValues;
	/**
	 * An int code whose values this class does not interpret; it is stored and returned unchanged.
	 */
	private int datatype;
	private int decimals;
	/**
	 * Boxed Double, like minValue and maxValue, so these may be null, while the int and boolean
	 * fields always hold a value (0 or false when never set).
	 */
	private Double defNumberValue;
	private String defStringValue;
	private boolean keepValue;
	private int length;
	private boolean mandatory;
	private Double maxValue;
	private Double minValue;
	/**
	 * Declared last, yet accessed like any other field; there is no check for null, empty or
	 * duplicate codes.
	 */
	private String code;

	public Characteristic() {
		super();
	}

	public Characteristic(long id) {
		super(id);
	}

	public ArrayList getCharacteristicsPredefValues() {
		return characteristicsPredefValues;
	}

	public int getDatatype() {
		return datatype;
	}

	public int getDecimals() {
		return decimals;
	}

	public Double getDefNumberValue() {
		return defNumberValue;
	}

	public String getDefStringValue() {
		return defStringValue;
	}

	public boolean isKeepValue() {
		return keepValue;
	}

	public int getLength() {
		return length;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public Double getMinValue() {
		return minValue;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public void setDefNumberValue(Double defNumberValue) {
		this.defNumberValue = defNumberValue;
	}

	public void setDefStringValue(String defStringValue) {
		this.defStringValue = defStringValue;
	}

	public void setKeepValue(boolean keepValue) {
		this.keepValue = keepValue;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	public String getCode() {
		return code;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}
}
