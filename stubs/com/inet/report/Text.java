/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A text element: paragraphs of parts.
 */
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

public class Text extends Element {

	private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();

	Text(String label) {
		Paragraph paragraph = new Paragraph();
		paragraph.addPart(new TextPart(label));
		paragraphs.add(paragraph);
	}

	public int getParagraphCount() {
		return paragraphs.size();
	}

	public Paragraph getParagraph(int index) {
		return paragraphs.get(index);
	}

	String getLabel() {
		StringBuilder sb = new StringBuilder();
		for (Paragraph p : paragraphs)
			for (int i = 0; i < p.getPartCount(); i++)
				if (p.getPart(i) instanceof TextPart)
					sb.append(((TextPart) p.getPart(i)).getText());
		return sb.toString();
	}
}
