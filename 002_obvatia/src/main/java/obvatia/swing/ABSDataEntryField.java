/*
 * Contract for the input fields of a screen. On top of the help text it adds a field name, a
 * mandatory flag with its colour and text, a fill test, clearing and destruction. Implementations
 * decide what filled, cleared and destroyed mean.
 */
package obvatia.swing;

import java.awt.Color;

/**
 * A data-entry field of a screen: it knows its name, whether it must be filled (and how an empty
 * mandatory field looks), its help text, and it can be cleared and destroyed.
 */
public interface ABSDataEntryField extends ABSDataField {

	public void setEnabled(boolean enabled);

	public void setFieldName(String fieldName);

	public String getFieldName();

	public void setNotNull(boolean notNull);

	public boolean isNotNull();

	public void setNotNullColor(Color notNullColor);

	public Color getNotNullColor();

	public void setNotNullText(String notNullText);

	public String getNotNullText();

	/**
	 * True when the field holds a value.
	 */
	public boolean isFilled();

	public void clearField();

	public void actionDestroy();
}
