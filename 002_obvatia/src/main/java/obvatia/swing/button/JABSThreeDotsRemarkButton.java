/*
 * A "..." button carrying a remark that is edited in a modal dialog. The screen sets the remark
 * and calls openDialog() itself, since the click alone does not open it. After the call returns,
 * the screen reads isNeedsUpdate() and getRemarkText(). Only OK with a changed text writes back
 * into the button.
 */
package obvatia.swing.button;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A small "..." button that opens a remark in a dialog; the screen sets the remark first and reads it
 * back when the dialog says it was changed (isNeedsUpdate).
 */
public class JABSThreeDotsRemarkButton extends JABSButton {

	private Frame parentFrame;
	private Component relativeTo;
	private String remarkText;
	private boolean needsUpdate;

	public JABSThreeDotsRemarkButton(Frame parentFrame, Component relativeTo) {
		// The text constructor makes "..." the label. The zero margin keeps the button as narrow
		// as its text.
		super("...");
		this.parentFrame = parentFrame;
		this.relativeTo = relativeTo;
		setMargin(new java.awt.Insets(0, 0, 0, 0));
	}

	public String getRemarkText() {
		return remarkText;
	}

	public void setRemarkText(String remarkText) {
		this.remarkText = remarkText;
	}

	/**
	 * Whether the remark was changed in the last dialog (and confirmed).
	 */
	public boolean isNeedsUpdate() {
		return needsUpdate;
	}

	/**
	 * Shows the remark in a dialog and waits until it is closed.
	 */
	public void openDialog() {
		// Cleared first, so a cancelled or closed dialog reports no change, whatever an earlier
		// dialog reported.
		needsUpdate = false;
		// Modal, so setVisible(true) at the end blocks until OK or Cancel disposes the dialog or
		// the user closes it.
		final JDialog dialog = new JDialog(parentFrame, true);
		final JTextArea txtRemark = new JTextArea(remarkText == null ? "" : remarkText);
		txtRemark.setLineWrap(true);
		txtRemark.setWrapStyleWord(true);
		JButton btnOk = new JABSOKButton();
		JButton btnCancel = new JABSCancelButton();
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = txtRemark.getText();
				// null and "" count as equal. With no remark and an empty area nothing changes;
				// clearing "abc" stores null and sets needsUpdate.
				String old = remarkText == null ? "" : remarkText;
				if (!old.equals(text)) {
					remarkText = text.length() == 0 ? null : text;
					needsUpdate = true;
				}
				dialog.dispose();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		dialog.getContentPane().add(new JScrollPane(txtRemark), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(400, 250);
		// Centred over relativeTo, or over the frame when none was given.
		dialog.setLocationRelativeTo(relativeTo != null ? relativeTo : parentFrame);
		dialog.setVisible(true);
	}
}
