/*
 * Focus listener that, when focus leaves the watched field while the wearer form is in mode 1,
 * asks the form to set its search name.
 */
package obvatia.forms.garment;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Leaving the wearer number of a new wearer: the temporary wearer (and the inventory table of
 * the first employment) take the number.
 */
class JWearer$1 extends FocusAdapter {

	private final JWearer wearer;

	JWearer$1(JWearer wearer) {
		this.wearer = wearer;
	}

	public void focusLost(FocusEvent e) {
		if (wearer.getMode() == 1) {
			wearer.setSearchName();
		}
	}
}
