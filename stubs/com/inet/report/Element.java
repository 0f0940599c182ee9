/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * An element of a section: its place, size, colours, alignment and suppression.
 */
package com.inet.report;

public class Element {

	private int x;
	private int y;
	private int width;
	private int height;
	private boolean suppress;
	private int fontColor;
	private int backColor = -1;
	private int horAlign;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean isSuppress() {
		return suppress;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	public int getHorAlign() {
		return horAlign;
	}

	public void setHorAlign(int horAlign) {
		this.horAlign = horAlign;
	}
}
