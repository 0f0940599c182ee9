/*
 * Button whose background shows a colour. A click opens the Swing colour chooser; when the user
 * confirms, the button stores the new colour and notifies two separate listener lists. The colour
 * can also be read and written as six hex digits, and those setters notify nobody.
 */
package obvatia.swing.button;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JColorChooser;

/**
 * Button that shows a colour and lets the user choose another one; the colour is also read and set as
 * hexadecimal text ("RRGGBB").
 */
public class JABSColorChooserButton extends JABSButton {

	protected Color color;

	/**
	 * Owner that the chooser dialog is placed over.
	 */
	protected Component parent;

	protected ArrayList<IColorChooserListener> listeners = new ArrayList<IColorChooserListener>();

	protected ArrayList<obvatia.event.ChangeColorListener> changeColorListeners = new ArrayList<obvatia.event.ChangeColorListener>();

	public JABSColorChooserButton(boolean withinToolBar, Component parent) {
		super(withinToolBar);
		this.parent = parent;
		this.setOpaque(true);
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Modal call that returns null on cancel or close. In that case the colour and the
				// listeners stay untouched.
				Color chosen = JColorChooser.showDialog(JABSColorChooserButton.this.parent, null, JABSColorChooserButton.this.color);
				if (chosen != null) {
					JABSColorChooserButton.this.setColor(chosen);
					// The IColorChooserListener list is told first. Then every ChangeColorListener
					// receives one shared event whose source is this button.
					for (int i = 0; i < JABSColorChooserButton.this.listeners.size(); i++) {
						JABSColorChooserButton.this.listeners.get(i).changeColor();
					}
					obvatia.event.ChangeColorEvent event = new obvatia.event.ChangeColorEvent(JABSColorChooserButton.this);
					for (int i = 0; i < JABSColorChooserButton.this.changeColorListeners.size(); i++) {
						JABSColorChooserButton.this.changeColorListeners.get(i).changeColorPerformed(event);
					}
				}
			}
		});
	}

	public Color getColor() {
		return this.color;
	}

	public void setColor(Color color) {
		this.color = color;
		// The background is what shows the colour; setOpaque(true) in the constructor makes it
		// painted.
		this.setBackground(color);
	}

	/**
	 * The colour as "RRGGBB", null if none.
	 */
	public String getHexadecimalColor() {
		// Example: Color(255, 128, 0) gives "FF8000". Alpha is dropped.
		return this.color == null ? null : String.format("%02X%02X%02X", this.color.getRed(), this.color.getGreen(), this.color.getBlue());
	}

	/**
	 * Sets the colour from "RRGGBB" (a leading '#' is allowed); an empty or invalid text clears it.
	 */
	public void setHexadecimalColor(String hex) {
		if (hex == null || hex.trim().length() == 0) {
			this.setColor(null);
			return;
		}
		String h = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
		try {
			// new Color(int) reads the low 24 bits as red, green and blue at full opacity, so
			// "#00FF80" gives green 255 and blue 128. Text that is not hex, or is too large for an
			// int such as "FFFFFFFFF", clears the colour instead of throwing.
			this.setColor(new Color(Integer.parseInt(h, 16)));
		} catch (NumberFormatException e) {
			this.setColor(null);
		}
	}

	public void addChangeColorListener(IColorChooserListener l) {
		this.listeners.add(l);
	}

	public void addChangeColorListener(obvatia.event.ChangeColorListener l) {
		this.changeColorListeners.add(l);
	}
}
