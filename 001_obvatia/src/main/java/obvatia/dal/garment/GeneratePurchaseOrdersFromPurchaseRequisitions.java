/*
 * Groups purchase requisitions that have a supplier and a positive quantity to order, using a
 * string key built from the supplier, stock room, customer and customer-owned flag, plus the
 * purchase category unless categories may be combined. For each group it creates and stores one
 * header first. It then creates one line per requisition pointing at that header and removes each
 * requisition as soon as its line exists. All writes use the caller's transaction, and the headers
 * come back in the order in which their groups first appeared. Header values come from the group's
 * first requisition and its supplier, and amounts and dates are derived over the whole group.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Turns purchase requisitions into purchase orders that wait for approval: one order per
 * supplier, stock room and customer (and per purchase category, unless categories may be
 * combined), one line per requisition. The requisitions are removed once ordered. Runs inside the
 * caller's transaction.
 */
public class GeneratePurchaseOrdersFromPurchaseRequisitions extends MethodObject {

	/**
	 * Taken once when the object is created. It supplies the locale, business unit and ordering
	 * user for every header.
	 */
	private Session session = AppServer.getCurrentSession();

	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDPurchaseRequisition pdPurchaseRequisition;
	private IPDQualityGrade pdQualityGrade;

	public ArrayList<PurchaseOrderHeader> generatePurchaseOrdersFromPRequisions(Transaction trans, ArrayList<PurchaseRequisition> purchaseRequisitions,
			boolean allowCombinationOfPurchaseCategories) throws ServerArchipelException {
		ArrayList<PurchaseOrderHeader> result = new ArrayList<PurchaseOrderHeader>();
		if (purchaseRequisitions == null || purchaseRequisitions.isEmpty()) {
			return result;
		}

		// group the requisitions; the order of the first requisition of a group is kept
		Map<String, ArrayList<PurchaseRequisition>> groups = new LinkedHashMap<String, ArrayList<PurchaseRequisition>>();
		for (PurchaseRequisition preq : purchaseRequisitions) {
			// Skipped requisitions are neither ordered nor removed.
			if (preq.getSupplier() == null || preq.getQtyToOrder() <= 0) {
				continue;
			}
			// For example, supplier 12, no stock room, customer 5, not customer-owned, with
			// combination allowed gives "12/-1/5/false". Requisitions that match on every part
			// share one order.
			String key = preq.getSupplier().getID() + "/" + id(preq.getStockRoom()) + "/" + id(preq.getCustomer()) + "/" + preq.isCustomerOwned()
					+ (allowCombinationOfPurchaseCategories ? "" : "/" + preq.getPurchaseCategory());
			ArrayList<PurchaseRequisition> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<PurchaseRequisition>();
				groups.put(key, group);
			}
			group.add(preq);
		}

		// The status is looked up once and is shared by all headers of this call.
		long statusWaitingForApprovalID = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
		for (ArrayList<PurchaseRequisition> group : groups.values()) {
			PurchaseOrderHeader poh = createHeader(trans, group, statusWaitingForApprovalID);
			for (PurchaseRequisition preq : group) {
				PurchaseOrderLine pol = newLine(trans, preq);
				pol.setPurchaseOrderHeader(poh);
				// The header was stored in createHeader, so it already has its id when the line
				// refers to it.
				pol.setID(pdPurchaseOrderLine.create(trans, pol));
				// The requisition is removed only after its line has been created, within the same
				// transaction.
				pdPurchaseRequisition.remove(trans, preq.getID());
			}
			result.add(poh);
		}
		return result;
	}

	/**
	 * A new header for the requisitions of one group, with the markers of the steps that have not
	 * happened yet (approval, confirmation, export, receiving, cancel).
	 */
	private PurchaseOrderHeader createHeader(Transaction trans, ArrayList<PurchaseRequisition> group, long statusID) throws ServerArchipelException {
		PurchaseRequisition first = group.get(0);
		Supplier supplier = first.getSupplier();
		Date today = new Date(System.currentTimeMillis());
		double orderAmount = 0;
		Date requestedDate = null;
		for (PurchaseRequisition preq : group) {
			// The order amount is the sum of quantity times price. For 10 at 2.5 and 4 at 5.0,
			// that gives 45.0.
			orderAmount += preq.getQtyToOrder() * preq.getPurchasePrice();
			Date date = preq.getRequestedDeliveryDate();
			// The earliest non-null requested delivery date of the group wins.
			if (date != null && (requestedDate == null || ABSUtil.compareSQLDates(date, requestedDate) < 0)) {
				requestedDate = date;
			}
		}
		// If no requisition has a date, or the earliest is the ABS max date, the header asks for
		// delivery tomorrow.
		if (requestedDate == null || ABSUtil.compareSQLDates(requestedDate, ABSUtil.getABSMaxDate()) == 0) {
			requestedDate = ABSUtil.getDatePlusDays(today, 1);
		}

		PurchaseOrderHeader poh = new PurchaseOrderHeader();
		poh.setSupplier(supplier);
		poh.setCustomer(first.getCustomer());
		poh.setCustomerOwned(first.isCustomerOwned());
		poh.setStatus(new Status(statusID));
		poh.setStockRoom(first.getStockRoom());
		poh.setFinExpDate(null);
		int supplierType = supplier.getSupplierType();
		poh.setPurchaseorderType(supplierType);
		// A supplier of type 0 has no supplying stock room on the order. Other types take the
		// supplier's.
		poh.setSupplyingStockroom((supplierType != 0) ? supplier.getSupplyingStockroom() : null);
		poh.setProcessedToWorkOrder(false);
		poh.setDeliveryPointLinkId(first.getDeliveryPoint());
		poh.setShipTo(first.getShipTo());
		poh.setShipToStockroom(first.getShipToStockroom());
		poh.setBillToCompany(first.getBillToCompany());
		poh.setOrderDate(today);
		poh.setPurchaseOrderNumber(0);
		poh.setBusinessUnit(session.getCurrentBusinessUnit());
		poh.setRequestedDate(requestedDate);
		poh.setOrdertype(0);
		poh.setExportDate(ABSUtil.getABSMaxDate());
		poh.setExportUser_id(-999);
		poh.setExportBatchnumber(-999);
		poh.setApprovalDate(ABSUtil.getABSMaxDate());
		poh.setApprovalUser_id(-999);
		poh.setConfirmDate(ABSUtil.getABSMaxDate());
		poh.setConfirmedUser_id(-999);
		poh.setFirstReceivingDate(ABSUtil.getABSMaxDate());
		poh.setLastReceivingDate(ABSUtil.getABSMaxDate());
		poh.setCurrency(supplier.getCurrency());
		poh.setCancelDate(ABSUtil.getABSMaxDate());
		poh.setCancelUser_id(-999);
		poh.setOrderAmount(orderAmount);
		poh.setOrderUser_id(session.getSysUserProfile().getID());
		poh.setShipmentType(supplier.getShipmentType());
		poh.setRemark(supplier.getOrderFormRemark());
		// The header is stored here, and the id returned is put on it for the lines that follow.
		poh.setID(pdPurchaseOrderHeader.create(trans, poh));
		return poh;
	}

	/**
	 * The purchase order line of one requisition. External suppliers deliver new garments: the
	 * line gets the best grade for new garments; internal suppliers the requested grade.
	 */
	private PurchaseOrderLine newLine(Transaction trans, PurchaseRequisition preq) throws ServerArchipelException {
		PurchaseOrderLine pol = new PurchaseOrderLine();
		pol.setProduct(preq.getProduct());
		pol.setSizeDefinition(preq.getSizeDefinition());
		// The quantity ordered is put fully on stock with no direct issue, and the received,
		// cancelled and confirmed counts start at 0.
		if (preq.getSupplier().getSupplierType() == 0) {
			pol.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
		} else {
			pol.setQualityGrade(preq.getRequestedGrade());
		}
		pol.setQuantityOrdered(preq.getQtyToOrder());
		pol.setQuantityOrderedStock(preq.getQtyToOrder());
		pol.setQuantityOrderedDirrectIssue(0);
		pol.setQuantityReceived(0);
		pol.setQuantityCancelled(0);
		pol.setQuantityConfirmed(0);
		pol.setPurchasePrice(preq.getPurchasePrice());
		pol.setAggSupplierProductSize(preq.getAggSupplierProductSize());
		pol.setSupplierPriceTerms(preq.getSupplierPriceTerms());
		pol.setSupplierOrderingTerms(preq.getSupplierOrderingTerms());
		pol.setSupplierDeliveryDays(preq.getSupplierdeliverydays());
		pol.setLastReceiveDate(ABSUtil.getABSMaxDate());
		pol.setConfirmedDate(ABSUtil.getABSMaxDate());
		pol.setConfirmationUser_id(-999);
		pol.setFinExpDate(null);
		pol.setFinExpQtyOrdered(0);
		pol.setFinExpQtyCancelled(0);
		pol.setDbFlag('I');
		return pol;
	}

	/**
	 * A missing stock room or customer keys as -1, so requisitions without one group together.
	 */
	private static long id(obvatia.bl.PersistentObject po) {
		return (po == null) ? -1L : po.getID();
	}
}
