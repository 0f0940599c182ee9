/*
 * Places components on a GridBagLayout grid by row and column, and holds the width and height
 * presets the screens give their fields. All addComponent overloads narrow down to the
 * ten-argument form, which builds fresh GridBagConstraints for each component. The shorter forms
 * fill in anchor WEST, fill NONE, weights 0 and the panel's default insets. Swing components are
 * routed through the nine-argument JComponent overload, so a subclass that overrides it sees the
 * placement of every Swing component. addFilledComponent derives the weights from the fill and the
 * kind of component, and addAnchoredComponent keeps the preferred size at a chosen anchor.
 */
package obvatia.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that lays its components out on a grid (GridBagLayout) by row and column, with the standard
 * field sizes of the screens. Without further arguments a component sits in one cell, anchored west,
 * not filled, with the default insets of the panel.
 */
public class ABSGridBagPanel extends JPanel {

	/**
	 * Every one-line preset uses this height, and multi-row presets are multiples of it; for
	 * example LONG_AND_WIDE_FIELD is 3 × 21 = 63 high.
	 */
	public static final int FIELD_HEIGHT = 21;

	/**
	 * The number in a name does not follow the width: SHORT_4_FIELD (70) is narrower than
	 * SHORT_FIELD (80), and LONG_5_FIELD (220) is narrower than LONG_FIELD (250).
	 */
	public static final Dimension TINY_FIELD = new Dimension(40, FIELD_HEIGHT);
	public static final Dimension TINY_2_FIELD = new Dimension(55, FIELD_HEIGHT);
	public static final Dimension TINY_3_FIELD = new Dimension(25, FIELD_HEIGHT);
	public static final Dimension SPIN_FIELD = new Dimension(60, FIELD_HEIGHT);
	public static final Dimension SHORT_FIELD = new Dimension(80, FIELD_HEIGHT);
	public static final Dimension SHORT_2_FIELD = new Dimension(100, FIELD_HEIGHT);
	public static final Dimension SHORT_3_FIELD = new Dimension(120, FIELD_HEIGHT);
	public static final Dimension SHORT_4_FIELD = new Dimension(70, FIELD_HEIGHT);
	public static final Dimension SHORT_5_FIELD = new Dimension(90, FIELD_HEIGHT);
	public static final Dimension DATE_FIELD = new Dimension(90, FIELD_HEIGHT);
	public static final Dimension MEDIUM_FIELD = new Dimension(150, FIELD_HEIGHT);
	public static final Dimension MEDIUM_2_FIELD = new Dimension(180, FIELD_HEIGHT);
	public static final Dimension MEDIUM_3_FIELD = new Dimension(200, FIELD_HEIGHT);
	public static final Dimension MEDIUM_4_FIELD = new Dimension(130, FIELD_HEIGHT);
	public static final Dimension LONG_FIELD = new Dimension(250, FIELD_HEIGHT);
	public static final Dimension LONG_2_FIELD = new Dimension(300, FIELD_HEIGHT);
	public static final Dimension LONG_3_FIELD = new Dimension(350, FIELD_HEIGHT);
	public static final Dimension LONG_5_FIELD = new Dimension(220, FIELD_HEIGHT);
	public static final Dimension LONG_AND_WIDE_FIELD = new Dimension(250, 3 * FIELD_HEIGHT);
	/** the huge sizes are areas (text areas, tables, panels) of several rows, not one-line fields */
	public static final Dimension HUGE_FIELD = new Dimension(400, 5 * FIELD_HEIGHT);
	public static final Dimension HUGE_3_FIELD = new Dimension(450, 10 * FIELD_HEIGHT);
	public static final Dimension HUGE_5_FIELD = new Dimension(500, 12 * FIELD_HEIGHT);
	public static final Dimension HUGE_7_FIELD = new Dimension(550, 14 * FIELD_HEIGHT);
	public static final Dimension HUGE_10_FIELD = new Dimension(600, 5 * FIELD_HEIGHT);
	public static final Dimension HUGE_11_FIELD = new Dimension(650, FIELD_HEIGHT);
	/**
	 * The one preset of a single row whose height is not FIELD_HEIGHT: it is 40 pixels high.
	 */
	public static final Dimension TOUCH_FIELD = new Dimension(250, 40);
	/** size of an empty cell that keeps a column open */
	public static final Dimension DUMMY_FIELD = new Dimension(10, FIELD_HEIGHT);
	public static final Dimension DIMENSION_30 = new Dimension(30, FIELD_HEIGHT);
	public static final Dimension DIMENSION_40 = new Dimension(40, FIELD_HEIGHT);
	public static final Dimension DIMENSION_140 = new Dimension(140, FIELD_HEIGHT);
	public static final Dimension DIMENSION_318 = new Dimension(318, FIELD_HEIGHT);

	/**
	 * Used whenever a call passes no insets or null insets.
	 */
	protected Insets defaultInsets;

	public ABSGridBagPanel() {
		// 2 pixels on each side unless the constructor is given other insets.
		this(new Insets(2, 2, 2, 2));
	}

	public ABSGridBagPanel(Insets insets) {
		super(new GridBagLayout());
		this.defaultInsets = insets;
	}

	public void addComponent(Component c, int row, int column) {
		// One cell wide and high, anchored west, not filled.
		this.addComponent(c, row, column, 1, 1);
	}

	public void addComponent(Component c, int row, int column, int width, int height) {
		this.addComponent(c, row, column, width, height, GridBagConstraints.WEST, GridBagConstraints.NONE);
	}

	public void addComponent(Component c, int row, int column, int width, int height, int anchor, int fill) {
		// a Swing component goes through the weighted form, which panels override (JProduct's column 5)
		if (c instanceof JComponent) {
			// The static type JComponent picks the nine-argument JComponent overload rather than
			// the Component one.
			this.addComponent((JComponent) c, row, column, width, height, anchor, fill, 0.0, 0.0);
			return;
		}
		this.addComponent(c, row, column, width, height, anchor, fill, 0.0, 0.0, this.defaultInsets);
	}

	public void addComponent(Component c, int row, int column, int width, int height, int anchor, int fill, Insets insets) {
		this.addComponent(c, row, column, width, height, anchor, fill, 0.0, 0.0, insets);
	}

	public void addComponent(Component c, int row, int column, int width, int height, int anchor, int fill, double weightx, double weighty) {
		this.addComponent(c, row, column, width, height, anchor, fill, weightx, weighty, this.defaultInsets);
	}

	public void addComponent(JComponent c, int row, int column, int width, int height, int anchor, int fill, double weightx, double weighty) {
		// The cast to Component makes this call the ten-argument form instead of calling itself.
		this.addComponent((Component) c, row, column, width, height, anchor, fill, weightx, weighty, this.defaultInsets);
	}

	public void addComponent(Component c, int row, int column, int width, int height, int anchor, int fill, double weightx, double weighty,
			Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.gridx = column;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.anchor = anchor;
		gbc.fill = fill;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		// Null insets fall back to the panel default.
		gbc.insets = insets == null ? this.defaultInsets : insets;
		// Each call builds new constraints, so nothing carries over from the previous component.
		this.add(c, gbc);
	}

	/**
	 * Fills the cell horizontally and takes the spare width.
	 */
	public void addFilledComponent(Component c, int row, int column) {
		this.addFilledComponent(c, row, column, 1, 1, GridBagConstraints.HORIZONTAL);
	}

	public void addFilledComponent(Component c, int row, int column, int width) {
		this.addFilledComponent(c, row, column, width, 1, GridBagConstraints.HORIZONTAL);
	}

	/**
	 * Fills the cells as asked; it takes the spare height only when it is an area (it spans several rows,
	 * or scrolls, holds tabs or is a table): the screens fill titles and one-line fields BOTH as well.
	 */
	public void addFilledComponent(Component c, int row, int column, int width, int height, int fill) {
		// Worked cases: HORIZONTAL gives weights (1, 0); BOTH on a one-row text field gives (1,
		// 0); BOTH on a JScrollPane gives (1, 1); VERTICAL on a component two rows high gives (0,
		// 1).
		double weightx = fill == GridBagConstraints.VERTICAL ? 0.0 : 1.0;
		// A component spanning more than one row counts as an area whatever its type.
		boolean area = height > 1 || c instanceof javax.swing.JScrollPane || c instanceof javax.swing.JTabbedPane || c instanceof JABSTablePanel;
		double weighty = fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.NONE || !area ? 0.0 : 1.0;
		// Same routing as in addComponent, so overrides of the JComponent overload also see filled
		// components.
		if (c instanceof JComponent) {
			this.addComponent((JComponent) c, row, column, width, height, GridBagConstraints.WEST, fill, weightx, weighty);
			return;
		}
		this.addComponent(c, row, column, width, height, GridBagConstraints.WEST, fill, weightx, weighty, this.defaultInsets);
	}

	public void addAnchoredComponent(Component c, int row, int column, int anchor) {
		this.addAnchoredComponent(c, row, column, 1, 1, anchor);
	}

	public void addAnchoredComponent(Component c, int row, int column, int width, int height, int anchor) {
		// Fill NONE keeps the component at its preferred size, placed at the given anchor within
		// its cells.
		this.addComponent(c, row, column, width, height, anchor, GridBagConstraints.NONE);
	}
}
