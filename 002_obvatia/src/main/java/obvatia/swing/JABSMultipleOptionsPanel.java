/*
 * Shows a modal question whose options are the caller's own JButtons and reports which one was
 * pressed. Because JOptionPane places component options as they are, pressing them does not close
 * the pane. showOptionsDialog therefore adds a temporary listener per button that records its
 * index and disposes the dialog, and removes those listeners once the dialog is gone so the
 * buttons can be used again.
 */
package obvatia.swing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A question with buttons of the screen's own (text and icon): showOptionsDialog returns the index of the
 * button pressed, -1 when the dialog was closed.
 */
public class JABSMultipleOptionsPanel {

	private Frame parentFrame;
	private Component relativeTo;
	private String title;
	private Object message;
	private Icon icon;
	private ArrayList<JButton> buttons;

	public JABSMultipleOptionsPanel(Frame parentFrame, Component relativeTo, String title, Object message, Icon icon,
			ArrayList<JButton> buttons) {
		this.parentFrame = parentFrame;
		this.relativeTo = relativeTo;
		this.title = title;
		this.message = message;
		this.icon = icon;
		this.buttons = buttons;
	}

	public int showOptionsDialog() {
		final JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon,
				buttons.toArray(), buttons.isEmpty() ? null : buttons.get(0));
		// A one-element array lets the anonymous listeners write the result; it stays -1 when the
		// dialog is closed from its frame.
		final int[] result = {-1};
		// relativeTo, when set, is used instead of parentFrame as the dialog's owner and position.
		JDialog dialog = pane.createDialog(relativeTo != null ? relativeTo : parentFrame, title);
		ArrayList<ActionListener> added = new ArrayList<ActionListener>();
		for (int i = 0; i < buttons.size(); i++) {
			final int index = i;
			final JDialog dlg = dialog;
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					result[0] = index;
					dlg.dispose();
				}
			};
			buttons.get(i).addActionListener(l);
			added.add(l);
		}
		// The dialog from createDialog is modal, so this call blocks until a button disposes it or
		// the user closes it.
		dialog.setVisible(true);
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).removeActionListener(added.get(i));
		}
		return result[0];
	}
}
