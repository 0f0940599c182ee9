/*
 * Holds a time of day in a spinner whose model can never be null, so a separate flag records that
 * the field has no time. The constructor wires a date model that steps by minutes, a DateEditor
 * for the pattern and the not-null colour and text from the look and feel. setTime and clearField
 * set both the model value and the flag. getTime and isFilled read the flag before the model. The
 * remaining accessors hold the field's name, required state and help text for the data entry form.
 */
package obvatia.swing;

import java.awt.Color;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.UIManager;

/**
 * Spinner for a time of day (HH:mm unless another format is set); the arrows step by the minute step
 * (or by hours after setStepHour).
 */
public class JABSTimeField extends JSpinner implements ABSDataEntryField {

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;

	/**
	 * The spinner's own model, cast once so that stepping and value calls need no further cast.
	 */
	protected SpinnerDateModel dateModel;

	/**
	 * True after setTime(null) or clearField: the model then holds Date(0), and only this flag
	 * says there is no time.
	 */
	protected boolean empty = false;

	public JABSTimeField() {
		super(new SpinnerDateModel());
		// The cast cannot fail because the super call above passed a SpinnerDateModel.
		this.dateModel = (SpinnerDateModel) this.getModel();
		this.dateModel.setCalendarField(Calendar.MINUTE);
		// Each setFormat call builds a new DateEditor, so a later call replaces this HH:mm editor.
		this.setFormat("HH:mm");
		// UIManager returns null for a key the look and feel does not define, so both values may
		// stay null.
		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
	}

	public void setFormat(String pattern) {
		this.setEditor(new JSpinner.DateEditor(this, pattern));
	}

	/**
	 * The arrows change the minutes (the step size is the field the model steps).
	 */
	public void setStepMinute(int step) {
		this.dateModel.setCalendarField(Calendar.MINUTE);
	}

	public void setStepHour(int step) {
		this.dateModel.setCalendarField(Calendar.HOUR_OF_DAY);
	}

	public Time getTime() {
		if (this.empty) {
			return null;
		}
		// A non-empty field returns the model's full milliseconds as a java.sql.Time, so the date
		// part of the Date is carried along too.
		Date d = this.dateModel.getDate();
		return d == null ? null : new Time(d.getTime());
	}

	public void setTime(Date time) {
		this.empty = time == null;
		// SpinnerDateModel rejects null, so an empty time is stored as the epoch Date(0) while the
		// flag marks it empty.
		this.dateModel.setValue(time == null ? new Date(0) : time);
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isNotNull() {
		return this.notNull;
	}

	public void setNotNullColor(Color notNullColor) {
		this.notNullColor = notNullColor;
	}

	public Color getNotNullColor() {
		return this.notNullColor;
	}

	public void setNotNullText(String notNullText) {
		this.notNullText = notNullText;
	}

	public String getNotNullText() {
		return this.notNullText;
	}

	public boolean isFilled() {
		return !this.empty;
	}

	public void clearField() {
		this.setTime(null);
	}

	public void actionDestroy() {
		// The loop detaches every change listener, including ones other code added to this
		// spinner.
		javax.swing.event.ChangeListener[] cl = this.getChangeListeners();
		for (int i = 0; i < cl.length; i++) {
			this.removeChangeListener(cl[i]);
		}
	}

	public void setABSToolTipText(String toolTip) {
		this.helpText = toolTip;
	}

	public String getABSToolTipText() {
		return this.helpText;
	}
}
