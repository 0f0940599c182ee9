/*
 * Wraps a label and a read-only wearer field, which the caller lays out separately through
 * getLabel and getTextPanel. setWearerEmployment fills the field with the wearer's number and full
 * name, and size and visibility set on the panel are passed on to those parts.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the wearer of a wearer employment: number and full name. The label and the text panel are
 * placed by the screen in its own grid.
 */
@SuppressWarnings("serial")
public class PanelRedisplayWearer extends JPanel {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private JLabel lblWearer;
	private JPanel textPanel;
	private JABSRedisplayField txtWearer;

	public PanelRedisplayWearer() {
		super(new BorderLayout());
		lblWearer = new JLabel(res.getString("lblWearer"));
		txtWearer = new JABSRedisplayField();
		lblWearer.setLabelFor(txtWearer);
		textPanel = new JPanel(new BorderLayout());
		textPanel.add(txtWearer, BorderLayout.CENTER);
	}

	public JLabel getLabel() {
		return lblWearer;
	}

	public JPanel getTextPanel() {
		return textPanel;
	}

	/** Shows the wearer of the employment; empty for null. */
	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		// A null employment and an employment without a wearer are treated alike and clear the
		// field.
		Wearer wearer = (wearerEmployment == null) ? null : wearerEmployment.getWearer();
		if (wearer == null) {
			txtWearer.setText(null);
			return;
		}
		txtWearer.setText(String.valueOf(wearer.getWearerNumber()), wearer.getFullName());
	}

	/** The size of the wearer field. */
	public void setPreferredSize(Dimension size) {
		super.setPreferredSize(size);
		// The field is null until the constructor body has assigned it, so a call made before then
		// must not touch it.
		if (txtWearer != null) {
			txtWearer.setPreferredSize(size);
		}
	}

	/** Shows or hides the label and the wearer field. */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The label and text panel are placed outside this panel, so hiding the panel alone would
		// leave them showing; the null check covers calls made before the constructor body runs.
		if (lblWearer != null) {
			lblWearer.setVisible(visible);
			textPanel.setVisible(visible);
		}
	}
}
