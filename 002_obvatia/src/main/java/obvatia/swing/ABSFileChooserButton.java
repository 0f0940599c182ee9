/*
 * A "..." button that opens a file chooser and writes the chosen absolute path into a linked text
 * field. The setters only store state, and actionChoose reads all of it on each press, so a
 * setting changed later takes effect on the next press. The chooser starts in the linked field's
 * current text when it has any, and otherwise in startedLocation.
 */
package obvatia.swing;

import obvatia.swing.button.JABSButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

/**
 * Button that lets the user choose a file (or folder) and puts its path into a text field.
 */
public class ABSFileChooserButton extends JABSButton {

	protected String startedLocation;

	protected JTextComponent syncronizeTextField;

	protected boolean noFilter = false;

	protected String title;

	protected String fieldName;

	public ABSFileChooserButton() {
		this(false);
	}

	public ABSFileChooserButton(boolean withinToolBar) {
		super(withinToolBar);
		this.setText("...");
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSFileChooserButton.this.actionChoose();
			}
		});
	}

	/**
	 * The folder the chooser starts in (the path in the text field, when there is one).
	 */
	public void setStartedLocation(String startedLocation) {
		this.startedLocation = startedLocation;
	}

	public void setSyncronizeTextField(JTextComponent textField) {
		this.syncronizeTextField = textField;
	}

	/**
	 * Folders as well as files can be chosen.
	 */
	public void setNoFilter() {
		this.noFilter = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The file the field holds now; the chooser opens with it selected.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	protected void actionChoose() {
		String start = this.syncronizeTextField != null && this.syncronizeTextField.getText().length() > 0 ? this.syncronizeTextField.getText()
				: this.startedLocation;
		// A null start makes the chooser open in its default directory.
		JFileChooser chooser = new JFileChooser(start == null ? null : new File(start));
		chooser.setDialogTitle(this.title);
		// Without setNoFilter only files can be chosen.
		chooser.setFileSelectionMode(this.noFilter ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
		if (this.fieldName != null && this.fieldName.length() > 0) {
			// Preselecting the file also moves the chooser to that file's folder.
			chooser.setSelectedFile(new File(this.fieldName));
		}
		// Cancelling, or having no linked field, leaves everything untouched.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && this.syncronizeTextField != null) {
			this.syncronizeTextField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}
}
