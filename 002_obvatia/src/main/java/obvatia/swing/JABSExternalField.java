/*
 * Shows a value as text in a JABSRedisplayField, with a "..." button that opens a JDialog set from
 * outside. The field keeps only that text and the ABSDataEntryField settings: name, required flag,
 * its colour and text, and help text. setText is what changes the text shown. isFilled and
 * clearField work on that text alone.
 */
package obvatia.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Field whose value is edited in a dialog of its own: a read-only text that summarises the value and a
 * button that opens the dialog (openDialog).
 */
public class JABSExternalField extends JPanel implements ABSDataEntryField {

	protected JABSRedisplayField editor = new JABSRedisplayField();

	protected JButton btnOpen = new JButton("...");

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;

	public JABSExternalField() {
		super(new BorderLayout());
		// Colour and text for required fields are read from UIManager keys.
		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
		this.btnOpen.setMargin(new java.awt.Insets(0, 2, 0, 2));
		this.btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSExternalField.this.openDialog();
			}
		});
		this.add(this.editor, BorderLayout.CENTER);
		this.add(this.btnOpen, BorderLayout.EAST);
	}

	/** the dialog that edits the value, when the screen gives one */
	protected javax.swing.JDialog dialog;

	/**
	 * Opens the dialog that edits the value (the dialog given by setDialog).
	 */
	public void openDialog() {
		// Without a dialog the button does nothing.
		if (this.dialog != null) {
			// Placed over the field before showing; a modal dialog blocks here until it is closed.
			this.dialog.setLocationRelativeTo(this);
			this.dialog.setVisible(true);
		}
	}

	public javax.swing.JDialog getDialog() {
		return this.dialog;
	}

	public void setDialog(javax.swing.JDialog dialog) {
		this.dialog = dialog;
	}

	public JABSRedisplayField getEditor() {
		return this.editor;
	}

	public void setText(String text) {
		this.editor.setText(text);
		// Caret to the start, so a text longer than the field shows its beginning.
		this.editor.setCaretPosition(0);
	}

	public String getText() {
		return this.editor.getText();
	}

	public Frame getParentFrame() {
		java.awt.Window w = SwingUtilities.getWindowAncestor(this);
		// Inside a dialog, or before the field is in a window, there is no Frame ancestor, so the
		// main frame is used.
		return w instanceof Frame ? (Frame) w : obvatia.forms.MainFrame.getInstance();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only the button is switched; the editor is left as it is.
		this.btnOpen.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		this.editor.setToolTipText(text);
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isNotNull() {
		return this.notNull;
	}

	public void setNotNullColor(Color notNullColor) {
		this.notNullColor = notNullColor;
	}

	public Color getNotNullColor() {
		return this.notNullColor;
	}

	public void setNotNullText(String notNullText) {
		this.notNullText = notNullText;
	}

	public String getNotNullText() {
		return this.notNullText;
	}

	public boolean isFilled() {
		// Whitespace alone counts as empty.
		return this.getText() != null && this.getText().trim().length() > 0;
	}

	public void clearField() {
		this.setText("");
	}

	public void actionDestroy() {
		this.actionDestroy(false);
	}

	/**
	 * Frees the field (the presentation object may keep it in its pool).
	 */
	public void actionDestroy(boolean jpoPool) {
		// Every listener on the button is removed, including the constructor's, so afterwards the
		// button no longer opens the dialog.
		ActionListener[] al = this.btnOpen.getActionListeners();
		for (int i = 0; i < al.length; i++) {
			this.btnOpen.removeActionListener(al[i]);
		}
	}

	public void setABSToolTipText(String toolTip) {
		// Kept apart from the Swing tooltip, which setToolTipText passes to the editor.
		this.helpText = toolTip;
	}

	public String getABSToolTipText() {
		return this.helpText;
	}
}
