package obvatia.forms;

import java.awt.Component;
import java.awt.Frame;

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
	 * Enables or disables the "from" and the "to" field of a range together.
	 */
	public void setControlsSelectionEnabled(Component fromField, Component toField, boolean enabled) {
		fromField.setEnabled(enabled);
		toField.setEnabled(enabled);
	}
}
