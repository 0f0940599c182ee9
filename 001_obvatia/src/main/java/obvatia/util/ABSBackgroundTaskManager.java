/*
 * Shows a small undecorated window with a dark label, always on top, centered across the bottom of
 * the screen, and closes it after a delay. Callers pass LENGTH_SHORT or their own milliseconds.
 */
package obvatia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Short notes shown for a moment at the bottom of the screen ("toasts"), without stopping the user. */
public class ABSBackgroundTaskManager {

	public static final int LENGTH_SHORT = 2000;

	private ABSBackgroundTaskManager() {
	}

	/** Shows the message for the milliseconds given. */
	public static void showToastMessage(final String message, final int millis) {
		// Without a display there is nothing to show, and creating a window would throw
		// HeadlessException.
		if (GraphicsEnvironment.isHeadless())
			return;
		// The Swing components are built on the event dispatch thread, so the method can be called
		// from any thread and returns at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JWindow w = new JWindow();
				JLabel label = new JLabel(message);
				label.setOpaque(true);
				label.setBackground(new Color(50, 50, 50));
				label.setForeground(Color.WHITE);
				label.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
				w.getContentPane().add(label);
				w.pack();
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				// For example, a 200x40 window on a 1920x1080 screen is placed at (860, 960), 80
				// pixels above the bottom edge.
				w.setLocation((screen.width - w.getWidth()) / 2, screen.height - w.getHeight() - 80);
				w.setAlwaysOnTop(true);
				w.setVisible(true);
				// A one-shot Swing timer disposes of the window on the event thread after millis.
				Timer t = new Timer(millis, e -> w.dispose());
				t.setRepeats(false);
				t.start();
			}
		});
	}
}
