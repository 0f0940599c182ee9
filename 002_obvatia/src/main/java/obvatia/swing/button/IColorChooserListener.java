/*
 * Callback that a colour chooser button invokes after the user confirms a new colour.
 */
package obvatia.swing.button;

/**
 * Told when the colour of a JABSColorChooserButton was changed by the user.
 */
public interface IColorChooserListener {

	public void changeColor();
}
