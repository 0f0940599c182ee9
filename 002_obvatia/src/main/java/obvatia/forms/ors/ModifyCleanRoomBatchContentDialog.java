/*
 * Opens the delivery-change screen for one batch customer of a cleanroom batch:
 * createPresentationObject supplies a JCleanroomBatchModifyContent whose load fetches the full
 * CleanroomBatchCustomer by the ID of the chosen row. The batch given to the constructor is kept
 * so the screen can read it through getCleanroomBatch.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window that changes the delivery (date and route) of a customer's content of a cleanroom batch
 * (JCleanroomBatchModifyContent); the row of the content list names the batch customer.
 */
public class ModifyCleanRoomBatchContentDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	private final CleanroomBatch cleanroomBatch;

	public ModifyCleanRoomBatchContentDialog(int accessLevel, IABSTableModel tableModel, boolean modal, CleanroomBatch cleanroomBatch) {
		super(accessLevel, tableModel, modal);
		this.cleanroomBatch = cleanroomBatch;
		setTitleForm(ABSResourceBundle.getBundle("CleanroomBatch_Res").getString("titleModifyContent"));
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JCleanroomBatchModifyContent() {
			// Overrides load so that the ID of the selected row is read as a batch-customer ID.
			public CleanroomBatchCustomer load(long id) throws Exception {
				return (CleanroomBatchCustomer) ProxyAppServer.getInstance().getOrsMgr().genericLoad(id, CleanroomBatchCustomer.class);
			}
		};
	}
}
