/*
 * Document listener on the last-name field. All three document callbacks go through one handler,
 * which ignores changes made while a stored wearer is mapped onto the screen. It schedules the
 * search name, emblem and changed flag to be updated after the event.
 */
package obvatia.forms.garment;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A change of the (last) name: the search name, first name and emblem name that follow from it
 * are set again (after the change, outside the document event). The name a stored wearer is
 * loaded with (mapobjtoscreen) is no change.
 */
class JWearer$4 implements DocumentListener {

	private final JWearer wearer;

	JWearer$4(JWearer wearer) {
		this.wearer = wearer;
	}

	private void nameChanged() {
		// The flag is read when the event arrives, not when the queued work runs, so text set
		// while loading is never counted as a user change.
		if (wearer.mapobjtoscreen)
			return;
		// The update is queued on the event thread to run after this notification ends, so it sees
		// the finished text and changes other fields outside the document event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The mode is checked at run time; in any mode other than 1, 2 or 4 the queued
				// work does nothing.
				if (wearer.getMode() == 1 || wearer.getMode() == 2 || wearer.getMode() == 4) {
					wearer.setSearchName();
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
