/*
 * Text field that shows a date and cannot be edited; setDate is the only way its text is meant to
 * change.
 */
package obvatia.ts.fields;

import obvatia.ts.TSSettings;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.JTextField;

/**
 * Read-only date field of the touch screens: shows a date in the short format of the current locale, empty
 * for none.
 */
public class DateRedisplayTS extends JTextField {

	public DateRedisplayTS() {
		super();
		setFont(TSSettings.TEXT_FIELD_FONT);
		setEditable(false);
		setHorizontalAlignment(JTextField.CENTER);
	}

	public void setDate(Date date) {
		// A new short format of the default locale is made on each call, so a change of default
		// locale shows up at the next call.
		setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date));
	}
}
