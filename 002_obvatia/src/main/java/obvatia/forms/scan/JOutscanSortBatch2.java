/*
 * A plain panel whose background is switched to a given colour. setColor repaints at once, so the
 * new colour shows without waiting for another layout.
 */
package obvatia.forms.scan;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * Outscan screen of a sort batch; after the clean counts of a consumption point are saved it
 * shows the sorting colour the contents were given (none: the normal background).
 */
public class JOutscanSortBatch2 extends JPanel {

	private static final long serialVersionUID = 1L;

	public void setColor(Color color) {
		setBackground(color);
		repaint();
	}
}
