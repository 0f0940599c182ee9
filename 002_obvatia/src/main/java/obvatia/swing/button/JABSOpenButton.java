/*
 * Opens the trimmed text of an attached text component when clicked. It uses the configured
 * browser program if a path was given; otherwise it treats the text as a URI when it contains
 * "://", or else as a local file.
 */
package obvatia.swing.button;

import obvatia.util.ExceptionHandler;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.text.JTextComponent;

/**
 * Button that opens the file (or address) written in a text field: with the browser of the client's
 * settings when there is one, else with the program the system uses for it.
 */
public class JABSOpenButton extends JABSButton {

	protected String browserPath;

	protected JTextComponent textFieldForFile;

	public JABSOpenButton() {
		this(null);
	}

	public JABSOpenButton(String browserPath) {
		super(false, "btnOpen", "Open.gif");
		this.browserPath = browserPath;
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSOpenButton.this.actionOpen();
			}
		});
	}

	public void setTextFieldForFile(JTextComponent textField) {
		this.textFieldForFile = textField;
	}

	/**
	 * Nothing happens when no text component was attached or its text is blank.
	 */
	protected void actionOpen() {
		if (this.textFieldForFile == null || this.textFieldForFile.getText().trim().length() == 0) {
			return;
		}
		String target = this.textFieldForFile.getText().trim();
		try {
			if (this.browserPath != null && this.browserPath.trim().length() > 0) {
				// The path and the target go as separate arguments with no shell, so spaces in the
				// target need no quoting. The process is started and not waited for.
				new ProcessBuilder(this.browserPath.trim(), target).start();
			} else if (target.contains("://")) {
				Desktop.getDesktop().browse(new java.net.URI(target));
			} else {
				Desktop.getDesktop().open(new File(target));
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}
}
