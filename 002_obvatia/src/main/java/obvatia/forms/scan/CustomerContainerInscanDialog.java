/*
 * Shows the cleanroom batch and customer as read-only fields and asks for a container ID in a text
 * field. The constructor pre-fills that field with the container already recorded for the batch
 * and customer, as returned by the order manager. Pressing Enter in the field runs the same
 * confirmation as OK. actionOk stores the trimmed ID, and actionCancel clears it, so
 * getScannedContanerID holds either the confirmed ID or an empty string.
 */
package obvatia.forms.scan;

import obvatia.dto.DTONumber2;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.billing.JSoilCountEntryPerConsPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;

import javax.swing.JLabel;

/**
 * Asks for the customer container that the items of a cleanroom batch are inscanned into (soil
 * count entry per consumption point): the container the customer already has in the batch is
 * proposed, the user scans or types another. Modal; getScannedContanerID is empty when cancelled.
 * cleanroomBatchInfo: ID the batch, number the batch number, number2 the customer number, name the
 * customer.
 */
public class CustomerContainerInscanDialog extends ABSSelectionDialog {

	private ABSResourceBundle res;
	private JSoilCountEntryPerConsPoint parentForm;
	private DTONumber2 cleanroomBatchInfo;

	private JABSRedisplayField txtCleanroomBatch;
	private JABSRedisplayField txtCustomer;
	private JABSStringTextField txtContainerID;

	/**
	 * Starts empty. Only actionOk sets it and only actionCancel clears it, so the getter returns a
	 * value the user confirmed or an empty string.
	 */
	private String scannedContainerID = "";

	public CustomerContainerInscanDialog(Frame frame, JSoilCountEntryPerConsPoint parentForm, DTONumber2 cleanroomBatchInfo) {
		super(frame, false, true, "");
		this.parentForm = parentForm;
		this.cleanroomBatchInfo = cleanroomBatchInfo;
		res = ABSResourceBundle.getBundle("CustomerContainerInscanDialog_Res");
		setTitle(res.getString("titleCustomerContainer"));

		txtCleanroomBatch = new JABSRedisplayField();
		txtCleanroomBatch.setText(String.valueOf(cleanroomBatchInfo.getNumber()), false);
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setText(String.valueOf(cleanroomBatchInfo.getNumber2()), cleanroomBatchInfo.getName());
		txtContainerID = new JABSStringTextField(30);
		// A failed lookup is only logged. The field then stays empty and the dialog still opens
		// for a manual scan.
		try {
			String current = ProxyAppServer.getInstance().getOrsMgr().getCustomerContainerForCleanroombatch(
					cleanroomBatchInfo.getID(), cleanroomBatchInfo.getNumber2());
			if (!ABSUtil.isEmpty(current)) {
				txtContainerID.setText(current);
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		// A scan ends with Enter: it confirms the container.
		txtContainerID.addActionListener(e -> actionOkPressed());

		// Each label and its field share one row, and the field's row++ moves the next pair down,
		// giving rows 1, 2 and 3.
		int row = 1;
		mainPanel.addComponent(new JLabel(res.getString("lblCleanroomBatch")), row, 1);
		mainPanel.addFilledComponent(txtCleanroomBatch, row++, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblCustomer")), row, 1);
		mainPanel.addFilledComponent(txtCustomer, row++, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblContainer")), row, 1);
		mainPanel.addFilledComponent(txtContainerID, row++, 2);
		pack();
		setLocationRelativeTo(frame);
	}

	@Override
	public boolean actionOk() {
		// Null text counts as empty and surrounding blanks are dropped, so "  C12 " is stored as
		// "C12". An empty entry returns false without storing anything and puts the focus back in
		// the field.
		String id = txtContainerID.getText() == null ? "" : txtContainerID.getText().trim();
		if (ABSUtil.isEmpty(id)) {
			txtContainerID.requestFocusInWindow();
			return false;
		}
		scannedContainerID = id;
		return true;
	}

	@Override
	public void actionCancel() {
		// Cleared before the superclass handles the cancel, so a value confirmed earlier cannot
		// survive a cancel.
		scannedContainerID = "";
		super.actionCancel();
	}

	public String getScannedContanerID() {
		return scannedContainerID;
	}
}
