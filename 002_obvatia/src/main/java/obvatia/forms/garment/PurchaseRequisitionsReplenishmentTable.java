/*
 * Narrows the requisitions that PurchaseRequisitionsTable loads to the replenishment ones and
 * shows them with their own table model. getCollection lets the parent load everything for the
 * criteria. It then keeps only requisitions with blank getLinkedWOLIDs and getLinkedWOLEIDs and no
 * customer.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.models.garment.PurchaseRequisitionsReplenishmentTableModel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The purchase requisitions of the stock replenishment of a stock room: those not made for
 * work order lines or emblems (and so for no customer).
 */
public class PurchaseRequisitionsReplenishmentTable extends PurchaseRequisitionsTable {

	public PurchaseRequisitionsReplenishmentTable(JABSPresentationObject presObj, boolean optionModify) {
		super(presObj, optionModify);
	}

	protected IABSTableModel initTableModel() {
		return new PurchaseRequisitionsReplenishmentTableModel();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		Collection all = super.getCollection(conditions);
		if (all == null) {
			// A null result from the parent is passed on unchanged and is not turned into an empty
			// list.
			return null;
		}
		ArrayList replenishment = new ArrayList();
		for (Object o : all) {
			PurchaseRequisition pr = (PurchaseRequisition) o;
			// All three tests must pass; a requisition with any linked ID or with a customer is
			// left out.
			if (isEmpty(pr.getLinkedWOLIDs()) && isEmpty(pr.getLinkedWOLEIDs()) && pr.getCustomer() == null) {
				replenishment.add(pr);
			}
		}
		return replenishment;
	}

	private static boolean isEmpty(String ids) {
		// Null, empty and whitespace-only strings all count as having no IDs; for example, "  "
		// counts as empty.
		return ids == null || ids.trim().length() == 0;
	}
}
