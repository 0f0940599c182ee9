/*
 * Standard Save and exit button, labelled from key btnSaveAndExit and showing the SaveAndExit.gif
 * icon.
 */
package obvatia.swing.button;

/**
 * Standard Save and exit button.
 */
public class JABSSaveAndExitButton extends JABSButton {

	public JABSSaveAndExitButton() {
		this(false);
	}

	public JABSSaveAndExitButton(boolean withinToolBar) {
		super(withinToolBar, "btnSaveAndExit", "SaveAndExit.gif");
	}
}
