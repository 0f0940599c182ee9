/*
 * Dialog holding one progress bar whose range and value change only on the Swing event thread, so
 * callers on any thread can drive it. setNoOfUnitsBar resets the range and increment moves the bar
 * one step. showCallbackState copies the step count, the step reached and the newest message text
 * from a CallbackObject. The stored CallbackObject is only kept for callers to fetch again.
 */
package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import obvatia.callback.CallbackObject;

/**
 * A small dialog with one progress bar: the number of steps is set, each step moves the bar on.
 * It can follow a server process (setCallbackObject, see CallbackThread).
 */
public class JABSProgressBar extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JProgressBar bar = new JProgressBar();
	private CallbackObject callbackObject;

	public JABSProgressBar(Window owner) {
		super(owner);
		bar.setStringPainted(true);
		getContentPane().add(bar, BorderLayout.CENTER);
		// Closing from the title bar does nothing, so the bar stays up until the owner disposes
		// it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setLocationRelativeTo(owner);
	}

	public void setNoOfUnitsBar(final int noOfUnits) {
		runOnEDT(new Runnable() {
			public void run() {
				bar.setMinimum(0);
				// A negative count gives an empty range of 0 to 0 rather than failing.
				bar.setMaximum(Math.max(noOfUnits, 0));
				bar.setValue(0);
			}
		});
	}

	/** One step done. */
	public void increment() {
		runOnEDT(new Runnable() {
			public void run() {
				// Capped at the maximum: with a maximum of 3 and a value of 3, further steps leave
				// it at 3.
				bar.setValue(Math.min(bar.getValue() + 1, bar.getMaximum()));
			}
		});
	}

	public void setCallbackObject(CallbackObject callbackObject) {
		this.callbackObject = callbackObject;
	}

	public CallbackObject getCallbackObject() {
		return callbackObject;
	}

	/** Shows the state of the server process. */
	public void showCallbackState(final CallbackObject state) {
		runOnEDT(new Runnable() {
			public void run() {
				bar.setMaximum(Math.max(state.getNoOfUnitsBar(), 0));
				bar.setValue(Math.min(state.getUnitsBar(), bar.getMaximum()));
				// Each non-blank message replaces the bar's text, so after the loop the last
				// non-blank one is shown, trimmed.
				for (CallbackObject.Message m : state.takeMessages())
					if (m.getText() != null && m.getText().trim().length() > 0)
						bar.setString(m.getText().trim());
			}
		});
	}

	private static void runOnEDT(Runnable r) {
		// On the event thread the change happens at once; from any other thread it is queued, and
		// queued changes run in the order they were posted.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
