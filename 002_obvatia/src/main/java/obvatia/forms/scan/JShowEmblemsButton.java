/*
 * Button that holds a list of emblem template lines and, when pressed, shows them as a message
 * over the parent component. setEmblemTemplateLines sets the list and enables or disables the
 * button. A press reads whatever list was set last.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Shows the emblems the issued garment must carry: per line the emblem template, the placement and
 * the quantity per garment. The button is enabled only when there are emblems.
 */
@SuppressWarnings("serial")
public class JShowEmblemsButton extends JABSButton {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private Component parent;

	private ArrayList emblemTemplateLines;

	public JShowEmblemsButton(Component parent) {
		super();
		this.parent = parent;
		// Stays disabled until lines are given.
		setEnabled(false);
		addActionListener(ev -> showEmblems());
	}

	/** The emblem lines shown; null or empty disables the button. */
	public void setEmblemTemplateLines(ArrayList emblemTemplateLines) {
		this.emblemTemplateLines = emblemTemplateLines;
		setEnabled(emblemTemplateLines != null && !emblemTemplateLines.isEmpty());
	}

	private void showEmblems() {
		// Guards a press made while no lines are set.
		if (emblemTemplateLines == null || emblemTemplateLines.isEmpty()) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Iterator it = emblemTemplateLines.iterator(); it.hasNext();) {
			EmblemTemplateLine line = (EmblemTemplateLine) it.next();
			// A missing template or placement is left out of the row, and the quantity always ends
			// it. Code X, placement P and quantity 2 give "X  P  2"; without a placement the row
			// is "X  2".
			if (line.getEmblemTemplate() != null) {
				text.append(line.getEmblemTemplate().getCode());
			}
			if (line.getPlacement() != null) {
				text.append("  ").append(line.getPlacement());
			}
			text.append("  ").append(line.getQtyPerGarment()).append('\n');
		}
		JOptionPane.showMessageDialog(parent, text.toString(), res.getString("titleEmblems"),
				JOptionPane.INFORMATION_MESSAGE);
	}
}
