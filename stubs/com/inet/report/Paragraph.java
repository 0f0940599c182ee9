/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A paragraph of a text element.
 */
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {

	private final List<Element> parts = new ArrayList<Element>();

	void addPart(Element part) {
		parts.add(part);
	}

	public int getPartCount() {
		return parts.size();
	}

	public Element getPart(int index) {
		return parts.get(index);
	}
}
