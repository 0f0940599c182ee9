/*
 * Edits one purchase order in a JPurchaseOrder form and refreshes the grid that opened it after
 * each save. dtoApproveInternalOrder is filled in during the pre-save checks. actionAfterSave
 * reads it: when the order is completely finished, it copies the confirmed delivery date onto the
 * saved header, asks the garment manager to approve the order, and reloads the grid. The answer is
 * reset after that attempt whether or not it succeeded.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.io.Serializable;
import java.sql.Date;

/**
 * A purchase order of a table, in JPurchaseOrder. An internal order waiting for approval may be
 * approved as completely finished while it is checked before saving (dtoApproveInternalOrder);
 * after saving it is then approved, sent and confirmed with the confirmed delivery date.
 */
public class PurchaseOrderDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	/** the answer of the approval of an internal order, taken when the order is saved */
	public DTOApproveInternalOrder dtoApproveInternalOrder = new DTOApproveInternalOrder();

	public PurchaseOrderDialog(int accessLevel, IABSTableModel tableModel, JABSTablePanel tablePanel) {
		super(accessLevel, tableModel, true);
		// The owning table panel is kept so that updateTableModel and actionAfterSave can reload
		// its grid.
		this.tablePanel = tablePanel;
		setSize(950, 700);
		setTitleForm(res.getString("titlePurchaseOrders"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JPurchaseOrder();
	}

	protected void updateTableModel(PersistentObject po) {
		// The saved object is ignored; the whole grid is reloaded from the server instead.
		tablePanel.actionRefreshGrid();
	}

	public void actionAfterSave() {
		// The normal after-save handling runs first; approval only follows for an internal order
		// answered as completely finished.
		super.actionAfterSave();
		// This early return happens before the try, so the answer is not reset here; a false
		// answer stays in place until the next save.
		if (!dtoApproveInternalOrder.isCompletelyFinished()) {
			return;
		}
		PurchaseOrderHeader poh = (PurchaseOrderHeader) absPresentationObject.getCurrentObject();
		try {
			// Without a current header nothing is approved, but the finally block below still
			// resets the answer.
			if (poh != null) {
				poh.setConfirmDate(dtoApproveInternalOrder.getConfirmedDeliveryDate());
				ProxyAppServer.getInstance().getGarmentMgr().approveInternalPurchaseOrder(poh);
				tablePanel.actionRefreshGrid();
			}
		} catch (Exception e) {
			// The save has already happened, so an approval failure is reported and not rethrown.
			ExceptionHandler.handle(e);
		} finally {
			// A fresh answer, so a later save of the same dialog does not approve the order again.
			dtoApproveInternalOrder = new DTOApproveInternalOrder();
		}
	}

	/**
	 * The answer of the approval of an internal order: completely finished, with the delivery
	 * date confirmed.
	 */
	public static class DTOApproveInternalOrder implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * False by default, so a save approves nothing unless the pre-save check sets this.
		 */
		private boolean completelyFinished;

		/**
		 * Copied into the header's confirm date just before the approval call.
		 */
		private Date confirmedDeliveryDate;

		public boolean isCompletelyFinished() {
			return completelyFinished;
		}

		public void setCompletelyFinished(boolean completelyFinished) {
			this.completelyFinished = completelyFinished;
		}

		public Date getConfirmedDeliveryDate() {
			return confirmedDeliveryDate;
		}

		public void setConfirmedDeliveryDate(Date confirmedDeliveryDate) {
			this.confirmedDeliveryDate = confirmedDeliveryDate;
		}
	}
}
