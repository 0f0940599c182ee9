/*
 * Paints a filled triangle in an 8-pixel square in the component's foreground colour, or in grey
 * when there is no component.
 */
package obvatia.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Small triangle shown in a column header: pointing up for ascending, down for descending sorting.
 */
public class SortColumnIcon implements Icon {

	private static final int SIZE = 8;

	private boolean ascending;

	public SortColumnIcon(boolean ascending) {
		this.ascending = ascending;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color color = c == null ? Color.gray : c.getForeground();
		g.setColor(color);
		int[] xs = { x, x + SIZE / 2, x + SIZE };
		// Ascending puts the base at y+6 and the apex at (x+4, y+1); descending flips it, with the
		// base at y+1 and the apex at y+6.
		int[] ys = this.ascending ? new int[] { y + SIZE - 2, y + 1, y + SIZE - 2 } : new int[] { y + 1, y + SIZE - 2, y + 1 };
		g.fillPolygon(xs, ys, 3);
	}

	public int getIconWidth() {
		return SIZE;
	}

	public int getIconHeight() {
		return SIZE;
	}
}
