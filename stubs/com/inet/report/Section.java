/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A section of the report and its elements.
 */
package com.inet.report;

import java.util.Vector;

public class Section {

	private final Vector<Element> elements = new Vector<Element>();

	void add(Element element) {
		element.setBounds(0, elements.size() * 240, 1440, 240);
		elements.add(element);
	}

	public Vector<Element> getElementsV() {
		return elements;
	}
}
