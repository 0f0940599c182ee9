/*
 * Emblem option listener: enables typing the emblem name only for option 7 at access level 0
 * outside mode 3, then recalculates the emblem and marks the wearer changed.
 */
package obvatia.forms.garment;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Another emblem option: the emblem name follows from the names, or (option 7) is typed by
 * hand.
 */
class JWearer$11 implements ItemListener {

	private final JWearer wearer;

	JWearer$11(JWearer wearer) {
		this.wearer = wearer;
	}

	public void itemStateChanged(ItemEvent e) {
		// Deselection events are ignored, so one switch of option does the work once, not twice.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		wearer.txtEmblemName.setEnabled(wearer.cmbEmblemOption.getSelectedOption() == 7 && wearer.getAccessLevel() == 0
				&& wearer.getMode() != 3);
		wearer.calculateEmblem();
		wearer.somethingChanged();
	}
}
