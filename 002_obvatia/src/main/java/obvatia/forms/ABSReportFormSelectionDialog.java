package obvatia.forms;

import obvatia.swing.JABSComboBox;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.log4j.Logger;

/**
 * Selection dialog of a report: the selections in mainPanel, OK prints. A "from" selection can be
 * linked to its "to" selection, which then follows it.
 */
public class ABSReportFormSelectionDialog extends ABSSelectionDialog {

	protected static final Logger logger = Logger.getLogger(ABSReportFormSelectionDialog.class);

	public ABSReportFormSelectionDialog() {
		super();
	}

	public ABSReportFormSelectionDialog(Frame frame) {
		super(frame);
	}

	/**
	 * When the "from" selection changes, the "to" selection takes the same value.
	 */
	public void linkFromToField(final JABSComboBox fromField, final JABSComboBox toField) {
		fromField.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					toField.setSelectedItem(fromField.getSelectedItem());
				}
			}
		});
	}
}
