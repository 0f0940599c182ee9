/*
 * Adapter whose changeColor() only forwards to colorChanged(), which does nothing until a subclass
 * overrides it.
 */
package obvatia.swing.button;

/**
 * Colour listener whose colorChanged() is called when the colour changes.
 */
public abstract class ChangeColorAdapter implements IColorChooserListener {

	public void changeColor() {
		this.colorChanged();
	}

	public void colorChanged() {
	}
}
