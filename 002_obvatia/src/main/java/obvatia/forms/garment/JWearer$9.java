/*
 * Action listener on the flag combo box. It keeps the flag start date consistent with the choice:
 * enabled only when editable, cleared without a flag, and defaulted to today.
 */
package obvatia.forms.garment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A flag chosen for the wearer: its start date can be given (today when empty); no flag, no
 * start date.
 */
class JWearer$9 implements ActionListener {

	private final JWearer wearer;

	JWearer$9(JWearer wearer) {
		this.wearer = wearer;
	}

	public void actionPerformed(ActionEvent e) {
		boolean flagChosen = wearer.cmbFlag.getSelectedItem() != null;
		// The start date is editable only with a flag chosen, access level 0, and a mode other
		// than 3.
		wearer.dfFlagStartDate.setEnabled(flagChosen && wearer.getAccessLevel() == 0 && wearer.getMode() != 3);
		if (!flagChosen) {
			wearer.dfFlagStartDate.setDate(null);
		} else if (wearer.dfFlagStartDate.getSQLDate() == null) {
			wearer.dfFlagStartDate.setDate(wearer.currentDate);
		}
		wearer.somethingChanged();
	}
}
