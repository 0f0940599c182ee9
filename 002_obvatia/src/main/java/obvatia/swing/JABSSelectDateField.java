/*
 * Pairs a date field with a small "..." button. Pressing the button opens an OK/Cancel dialog that
 * holds a spinner stepping one day at a time between minDate and maxDate, and OK writes the
 * spinner's date back through setDate. The date field always holds the value; the button only
 * edits it. getDialogParent chooses the component the dialog opens over, and subclasses may
 * override it. Enabling and focus are forwarded to the children, because the panel itself holds no
 * value.
 */
package obvatia.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date field with a button that lets the user pick the date (between an optional first and last
 * date) instead of typing it.
 */
public class JABSSelectDateField extends JPanel {

	/**
	 * Holds the value; getDate, setDate, setEnabled and requestFocus all go through this field. A
	 * subclass may replace it, but it must then add the new field to the panel itself.
	 */
	protected JABSDateField dateField = new JABSDateField();

	protected JButton btnSelect = new JButton("...");

	/**
	 * Passed unchanged to SpinnerDateModel as its lower bound; null leaves that side open.
	 */
	protected Date minDate;

	/**
	 * Passed unchanged to SpinnerDateModel as its upper bound; null leaves that side open.
	 */
	protected Date maxDate;

	public JABSSelectDateField(Date date) {
		// A plain field: no bounds, button shown, date optional and not an end date. The date is
		// set only once the panel is fully built.
		this(JABSRedisplayDate.DATE, null, null, true, false, false);
		this.setDate(date);
	}

	/**
	 * @param displayMode the form of the date (JABSRedisplayDate modes; the field shows the date)
	 * @param minDate first date that can be picked, null for none
	 * @param maxDate last date that can be picked, null for none
	 * @param showButton whether the pick button is shown
	 * @param notNull whether the date is mandatory
	 * @param endDateField whether an empty date means the highest date
	 */
	public JABSSelectDateField(int displayMode, Date minDate, Date maxDate, boolean showButton, boolean notNull, boolean endDateField) {
		super(new BorderLayout());
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.dateField.setNotNull(notNull);
		if (endDateField) {
			this.dateField.setEndDateField();
		}
		// Narrow left and right insets keep the "..." button small beside the field.
		this.btnSelect.setMargin(new java.awt.Insets(0, 2, 0, 2));
		this.btnSelect.setVisible(showButton);
		this.btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSSelectDateField.this.actionSelect();
			}
		});
		this.add(this.dateField, BorderLayout.CENTER);
		this.add(this.btnSelect, BorderLayout.EAST);
	}

	protected void actionSelect() {
		// The spinner starts at the field's date, or at the current time when the field is empty.
		// SpinnerDateModel throws IllegalArgumentException when this start lies outside
		// minDate..maxDate.
		Date start = this.dateField.getDate() == null ? new Date() : this.dateField.getDate();
		// The DAY_OF_MONTH step makes the arrows move the date by one day.
		SpinnerDateModel model = new SpinnerDateModel(start, this.minDate, this.maxDate, java.util.Calendar.DAY_OF_MONTH);
		JSpinner spinner = new JSpinner(model);
		// The editor shows the application's default date pattern. The cast needs
		// getDefaultDateFormat to return a SimpleDateFormat.
		spinner.setEditor(new JSpinner.DateEditor(spinner, ((java.text.SimpleDateFormat) obvatia.util.ABSUtil.getDefaultDateFormat()).toPattern()));
		// Only OK writes the date back; Cancel or closing the dialog leaves the field unchanged.
		if (JOptionPane.showConfirmDialog(this.getDialogParent(), spinner, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			this.setDate(model.getDate());
		}
	}

	/**
	 * The window over which the date is picked.
	 */
	protected java.awt.Component getDialogParent() {
		// By default the dialog is centred over this panel.
		return this;
	}

	public java.sql.Date getDate() {
		// Reads the value as a java.sql.Date through the field's getSQLDate, while setDate takes a
		// java.util.Date.
		return this.dateField.getSQLDate();
	}

	public void setDate(Date date) {
		this.dateField.setDate(date);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling a JPanel does not disable its children in Swing, so the field and the button
		// are switched explicitly.
		super.setEnabled(enabled);
		this.dateField.setEnabled(enabled);
		this.btnSelect.setEnabled(enabled);
	}

	@Override
	public void requestFocus() {
		// Focus goes to the date field, since the panel itself takes no input.
		this.dateField.requestFocus();
	}
}
