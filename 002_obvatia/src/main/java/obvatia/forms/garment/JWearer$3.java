/*
 * Action listener on the wearer number field that sets the search name when Enter is pressed in
 * mode 1.
 */
package obvatia.forms.garment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Enter in the wearer number of a new wearer: as leaving the field. */
class JWearer$3 implements ActionListener {

	private final JWearer wearer;

	JWearer$3(JWearer wearer) {
		this.wearer = wearer;
	}

	public void actionPerformed(ActionEvent e) {
		// Any other mode ignores Enter, so the search name is left as it is.
		if (wearer.getMode() == 1) {
			wearer.setSearchName();
		}
	}
}
