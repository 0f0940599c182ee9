/*
 * Builds and opens a modal, read-only error box that wraps words in a scroll area with one OK
 * button that closes it.
 */
package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A modal dialog that shows an error message; it opens when it is made. */
public class DlgError extends JDialog {

	private static final long serialVersionUID = 1L;

	public DlgError(Frame owner, String message) {
		// Being modal, the setVisible(true) at the end blocks, so the constructor returns only
		// after the user closes the dialog.
		super(owner, "Error", true);
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(420, 160));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK, which disposes the dialog.
		getRootPane().setDefaultButton(ok);
		// pack runs before setLocationRelativeTo so the size is known when the dialog is centred
		// over the owner.
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
