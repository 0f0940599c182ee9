/*
 * Date listener on the active date that pushes the new date to the employments and marks the
 * wearer changed.
 */
package obvatia.forms.garment;

import obvatia.swing.DateChangeListener;
import obvatia.swing.JABSDateField;

import java.sql.Date;

/** A new active date: the employments' wearer takes it. */
class JWearer$6 implements DateChangeListener {

	private final JWearer wearer;

	JWearer$6(JWearer wearer) {
		this.wearer = wearer;
	}

	public void dateChanged(JABSDateField field, Date oldValue, Date newValue) {
		// The true argument selects the active date; the inactive-date listener passes false.
		wearer.setDateForEmployments(true);
		wearer.somethingChanged();
	}
}
