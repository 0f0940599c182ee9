/*
 * Keeps the application and the current data object; in this class, mapObjectToScreen only stores
 * the new object.
 */
package obvatia.ts;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Header of a touch-screen program (MainApplicationTS): shows the data object the program works on.
 */
public abstract class HeaderPanelTS extends JPanel {

	private static final Color HIGHLIGHT_COLOR = new Color(255, 255, 204);

	protected MainApplicationTS mainAppTS;
	protected Object dataObject;

	public HeaderPanelTS(MainApplicationTS mainAppTS, Object dataObject) {
		this.mainAppTS = mainAppTS;
		this.dataObject = dataObject;
	}

	/**
	 * A highlighted header stands out from the screens with its own background.
	 */
	public void setHighlighted(boolean highlighted) {
		// Turning the highlight off returns to the look-and-feel's panel colour, not to a stored
		// one.
		setBackground(highlighted ? HIGHLIGHT_COLOR : UIManager.getColor("Panel.background"));
	}

	/**
	 * Shows the fields of the data object.
	 */
	public void mapObjectToScreen(Object dataObject) {
		this.dataObject = dataObject;
	}
}
