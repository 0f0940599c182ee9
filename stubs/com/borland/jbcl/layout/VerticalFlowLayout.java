/*
 * Stand-in for the JBCL layout library's VerticalFlowLayout, which no registry serves. Written from the
 * project's own callers: it lays a container's visible components out from top to bottom, one under the
 * other, with gaps, an alignment of the column (TOP, MIDDLE, BOTTOM) and optional filling of the width
 * (horizontal fill) and of the height left over (vertical fill, given to the last component).
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

public class VerticalFlowLayout implements LayoutManager, Serializable {

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private int alignment;
	private int hgap;
	private int vgap;
	private boolean horizontalFill;
	private boolean verticalFill;

	public VerticalFlowLayout() {
		this(TOP, 5, 5, true, false);
	}

	public VerticalFlowLayout(int alignment, int hgap, int vgap, boolean horizontalFill, boolean verticalFill) {
		this.alignment = alignment;
		this.hgap = hgap;
		this.vgap = vgap;
		this.horizontalFill = horizontalFill;
		this.verticalFill = verticalFill;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int width = 0;
			int height = vgap;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				width = Math.max(width, d.width);
				height += d.height + vgap;
			}
			Insets in = parent.getInsets();
			return new Dimension(width + 2 * hgap + in.left + in.right, height + in.top + in.bottom);
		}
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int availableWidth = parent.getWidth() - in.left - in.right - 2 * hgap;
			int availableHeight = parent.getHeight() - in.top - in.bottom;
			int used = vgap;
			Component last = null;
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) {
					used += c.getPreferredSize().height + vgap;
					last = c;
				}
			}
			int extra = Math.max(0, availableHeight - used);
			int y = in.top + vgap;
			if (!verticalFill) {
				if (alignment == MIDDLE)
					y += extra / 2;
				else if (alignment == BOTTOM)
					y += extra;
			}
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				int w = horizontalFill ? availableWidth : Math.min(d.width, availableWidth);
				int h = (verticalFill && c == last) ? d.height + extra : d.height;
				c.setBounds(in.left + hgap, y, w, h);
				y += h + vgap;
			}
		}
	}
}
