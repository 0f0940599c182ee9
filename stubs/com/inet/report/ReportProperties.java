/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * The page settings of a report, in twips.
 */
package com.inet.report;

public class ReportProperties {

	private int paperWidth = 11906;
	private int paperHeight = 16838;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;

	public void setPaperWidth(int paperWidth) {
		this.paperWidth = paperWidth;
	}

	public void setPaperHeight(int paperHeight) {
		this.paperHeight = paperHeight;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	/** Lines of text a page holds: the printable height over a line of 240 twips (at least one). */
	int getLinesPerPage() {
		return Math.max(1, (paperHeight - marginTop - marginBottom) / 240);
	}
}
