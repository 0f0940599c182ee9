/*
 * Action listener on the dummy-for-pool check box that passes its ticked state to the employments
 * and marks the wearer changed.
 */
package obvatia.forms.garment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Dummy for pool (un)ticked: the dispenser fields of the employments follow. */
class JWearer$8 implements ActionListener {

	private final JWearer wearer;

	JWearer$8(JWearer wearer) {
		this.wearer = wearer;
	}

	public void actionPerformed(ActionEvent e) {
		// The state is read from the box itself, after the click has already toggled it.
		wearer.actionDummyForPoolSelected(wearer.cbDummyForPool.isSelected());
		wearer.somethingChanged();
	}
}
