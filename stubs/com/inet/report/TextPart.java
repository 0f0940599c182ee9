/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A run of text inside a paragraph.
 */
package com.inet.report;

public class TextPart extends Element {

	private String text;

	TextPart(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
