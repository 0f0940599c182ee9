/*
 * Shows a picture in a scroll pane that keeps the picture's own size instead of stretching it to
 * the viewport. The scroll steps are aligned to a fixed grid of maxUnitIncrement pixels.
 */
package obvatia.forms.garment;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A label showing a picture inside a scroll pane: a picture larger than the view scrolls, a
 * smaller one is shown at the top left.
 */
public class JABSScrollablePicture extends JLabel implements Scrollable {

	/**
	 * Grid size in pixels for arrow scrolling; block scrolling keeps this much of the old view
	 * visible.
	 */
	private int maxUnitIncrement = 10;

	public JABSScrollablePicture(ImageIcon icon) {
		super(icon);
		setHorizontalAlignment(SwingConstants.LEFT);
		setVerticalAlignment(SwingConstants.TOP);
		setAutoscrolls(true);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Uses the left edge when scrolling horizontally and the top edge otherwise.
		int currentPosition = orientation == SwingConstants.HORIZONTAL ? visibleRect.x : visibleRect.y;
		if (direction < 0) {
			// With a grid of 10 and a position of 25, scrolling back returns 5 and lands on 20.
			// From 30 the remainder is 0, so a full 10 is returned.
			int newPosition = currentPosition - (currentPosition / maxUnitIncrement) * maxUnitIncrement;
			return newPosition == 0 ? maxUnitIncrement : newPosition;
		}
		// Scrolling forward from 25 returns (2+1)*10-25 = 5 and lands on 30; from 30 it returns
		// 10.
		return ((currentPosition / maxUnitIncrement) + 1) * maxUnitIncrement - currentPosition;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A page is the visible width or height minus one grid step; a view 300 high moves 290.
		return orientation == SwingConstants.HORIZONTAL ? visibleRect.width - maxUnitIncrement
				: visibleRect.height - maxUnitIncrement;
	}

	/**
	 * Neither dimension follows the viewport, so a picture larger than the view scrolls instead of
	 * being squeezed.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
