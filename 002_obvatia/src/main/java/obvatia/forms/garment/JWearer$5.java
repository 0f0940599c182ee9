/*
 * Document listener on the first-name field. Like the last-name listener, it ignores text set
 * while a stored wearer is loaded. Otherwise it queues an emblem recalculation and marks the
 * wearer changed.
 */
package obvatia.forms.garment;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A change of the first name: the emblem name that follows from it is set again (the name a stored wearer is loaded with is no change). */
class JWearer$5 implements DocumentListener {

	private final JWearer wearer;

	JWearer$5(JWearer wearer) {
		this.wearer = wearer;
	}

	private void nameChanged() {
		// Text set by the screen while a stored wearer is mapped never triggers the update.
		if (wearer.mapobjtoscreen)
			return;
		// The work runs later on the event thread, after the edit is complete; unlike the
		// last-name listener, it leaves the search name alone.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (wearer.getMode() == 1 || wearer.getMode() == 2 || wearer.getMode() == 4) {
					wearer.calculateEmblem();
					wearer.somethingChanged();
				}
			}
		});
	}

	public void insertUpdate(DocumentEvent e) {
		nameChanged();
	}

	public void removeUpdate(DocumentEvent e) {
		nameChanged();
	}

	public void changedUpdate(DocumentEvent e) {
		nameChanged();
	}
}
