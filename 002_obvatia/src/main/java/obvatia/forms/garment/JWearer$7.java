/*
 * Date listener on the inactive date. It passes the date to the employments and turns the
 * work-order and employment buttons on or off according to the date. In every case it then marks
 * the wearer changed.
 */
package obvatia.forms.garment;

import obvatia.swing.DateChangeListener;
import obvatia.swing.JABSDateField;

import java.sql.Date;

/**
 * A new inactive date: the employments' wearer takes it, and a wearer inactive before today
 * can't get work orders or new employments.
 */
class JWearer$7 implements DateChangeListener {

	private final JWearer wearer;

	JWearer$7(JWearer wearer) {
		this.wearer = wearer;
	}

	public void dateChanged(JABSDateField field, Date oldValue, Date newValue) {
		wearer.setDateForEmployments(false);
		if (wearer.getMode() != 3) {
			// Buttons stay on when the date is empty, today or later. An inactive date of
			// yesterday is before currentDate, so false is passed and they turn off. Mode 3 leaves
			// the buttons untouched.
			wearer.enableButtonsForDateInactive(newValue == null || !newValue.before(wearer.currentDate));
		}
		wearer.somethingChanged();
	}
}
