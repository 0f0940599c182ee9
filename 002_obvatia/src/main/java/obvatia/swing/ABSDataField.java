/*
 * Contract for anything on a screen that carries its own help text, set and read as a pair.
 */
package obvatia.swing;

/**
 * A field (or a group of components standing as one field) of a screen with a help text.
 */
public interface ABSDataField {

	public void setABSToolTipText(String toolTip);

	public String getABSToolTipText();
}
