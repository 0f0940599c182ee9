/*
 * Registers with the current keyboard focus manager as a key event dispatcher and holds back each
 * KEY_RELEASED for RELEASE_DELAY milliseconds on a Swing timer. Pending releases are kept in
 * pendingReleases by key code. A KEY_PRESSED of the same key within that time stops the timer and
 * swallows both events. Otherwise the timer, on the event dispatch thread, redispatches a copy of
 * the release as a ReleasedEvent, which the dispatcher lets through. install and remove guard the
 * registration with a flag, so repeated calls do nothing.
 */
package obvatia.swing;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Timer;

/**
 * Works around the key auto-repeat of some systems, which sends a KEY_RELEASED before every repeated
 * KEY_PRESSED: a release is held back for a moment and dropped when the same key is pressed again at
 * once, so a key held down gives one press and one release.
 */
public class ABSRepeatingKeyEventsFixer implements KeyEventDispatcher {

	/**
	 * Milliseconds a release waits for a following press of the same key.
	 */
	private static final int RELEASE_DELAY = 20;

	private final HashMap<Integer, ReleasedAction> pendingReleases = new HashMap<Integer, ReleasedAction>();

	private boolean installed = false;

	public void install() {
		if (!this.installed) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
			this.installed = true;
		}
	}

	public void remove() {
		if (this.installed) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
			this.installed = false;
		}
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		// Returning false lets the redispatched copy go on to normal dispatch instead of being
		// held back again.
		if (e instanceof ReleasedEvent) {
			return false;
		}
		Integer key = Integer.valueOf(e.getKeyCode());
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			// Trace for a held key: the first press passes and each release is held. A press
			// within 20 ms cancels the held release and is swallowed. After the last release, 20
			// ms pass and one release is delivered.
			ReleasedAction pending = this.pendingReleases.remove(key);
			if (pending != null) {
				// the release belonged to the auto-repeat: drop it, and this press too
				pending.cancel();
				return true;
			}
			// A press without a pending release is a real press and passes through.
			return false;
		}
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			ReleasedAction action = new ReleasedAction(e);
			this.pendingReleases.put(key, action);
			action.start();
			// True consumes the original release; only the later copy reaches components.
			return true;
		}
		// Typed events and all others pass unchanged.
		return false;
	}

	/** A held-back release, dispatched again when the delay passes. */
	private static class ReleasedEvent extends KeyEvent {
		ReleasedEvent(KeyEvent e) {
			// A copy of its own subtype, so dispatchKeyEvent can tell it apart from a fresh
			// release.
			super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
		}
	}

	private class ReleasedAction implements ActionListener {
		private final KeyEvent event;
		private final Timer timer;

		ReleasedAction(KeyEvent event) {
			this.event = event;
			this.timer = new Timer(RELEASE_DELAY, this);
			// One shot, so the release is delivered at most once.
			this.timer.setRepeats(false);
		}

		void start() {
			this.timer.start();
		}

		void cancel() {
			this.timer.stop();
		}

		public void actionPerformed(ActionEvent ae) {
			// The entry goes first, so a later press of the key passes normally.
			ABSRepeatingKeyEventsFixer.this.pendingReleases.remove(Integer.valueOf(this.event.getKeyCode()));
			// A release without a component is dropped.
			if (this.event.getComponent() != null) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(this.event.getComponent(), new ReleasedEvent(this.event));
			}
		}
	}
}
