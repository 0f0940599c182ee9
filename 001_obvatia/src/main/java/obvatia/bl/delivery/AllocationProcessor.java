/*
 * Turns hand-held count transactions into delivery variations and moves delivery history to
 * another distribution point or department, through persistence helpers for allocation status,
 * variations, history and product lists. Allocation status is fetched or created per date,
 * schedule and point, so a caller can update it once its work is done. All calls run inside the
 * caller's Transaction. The session supplies the system user stamped on each variation.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDAllocationStatus;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The allocation of deliveries to consumption points: the allocation status per consumption
 * point, stock count schedule and date, the count transactions of the hand-held (PDA) that
 * change what is delivered, and deliveries reallocated to other departments.
 */
public class AllocationProcessor extends MethodObject {

	/** Origin of the delivery variations that count transactions of the hand-held make (as web orders). */
	private static final int ORIGIN_ORDER = 6;

	/**
	 * createVariation reads the system user id from this session, calling getID on
	 * getSysUserProfile() with no null check, so the session must hold a profile.
	 */
	private final Session session;

	private IPDAllocationStatus pdAllocationStatus;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	public AllocationProcessor(Session session) {
		super();
		this.session = session;
	}

	/**
	 * The allocation status of the consumption point for the stock count schedule on the date;
	 * created with createStatus when there is none. Null when it already has doneStatus, so there
	 * is nothing left to update.
	 */
	public AllocationStatus findAndCreateAllocationStatus(Transaction trans, long webUserID, Date allocationDate, long stockCountScheduleID,
			long distributionPointID, int createStatus, int doneStatus) throws ServerArchipelException {
		// A row that is found is returned unless its status equals doneStatus. A new row is
		// created with createStatus and returned even when createStatus equals doneStatus.
		AllocationStatus as = pdAllocationStatus.getAllocationStatus(trans, allocationDate, stockCountScheduleID, distributionPointID);
		if (as == null) {
			as = new AllocationStatus();
			as.setAllocationDate(allocationDate);
			as.setDistributionPoint(new DistributionPoint(distributionPointID));
			// An id of zero or less means no schedule, or no user on the next line, and is stored
			// as null rather than as an object with that id.
			as.setStockCountSchedule(stockCountScheduleID > 0 ? new StockCountSchedule(stockCountScheduleID) : null);
			as.setWebUser(webUserID > 0 ? new WEBUser(webUserID) : null);
			as.setStatus(createStatus);
			pdAllocationStatus.create(trans, as);
			return as;
		}
		return as.getStatus() == doneStatus ? null : as;
	}

	public void updateAllocationStatus(Transaction trans, long allocationStatusID, int status, long webUserID) throws ServerArchipelException {
		pdAllocationStatus.updateStatus(trans, allocationStatusID, status, webUserID);
	}

	/**
	 * Reallocation: the consumption point gets on the requested date the entered quantity instead
	 * of its standard delivery quantity.
	 */
	public void processReallocatePDA(Transaction trans, LACountTransactionDTO ct, long webUserID) throws ServerArchipelException {
		// Example: entered 12 against a standard delivery of 10 gives a fixed variation of +2;
		// entered 7 gives -3; entered equal to the standard gives 0, so nothing is written.
		createVariation(trans, ct, ct.getEnteredQuantity() - ct.getStandardDelQty(), true);
	}

	/**
	 * Emergency order: the entered quantity is delivered on the requested date on top of the
	 * standard delivery.
	 */
	public void processEmergencyPDA(Transaction trans, LACountTransactionDTO ct, long webUserID) throws ServerArchipelException {
		createVariation(trans, ct, ct.getEnteredQuantity(), false);
	}

	/**
	 * Return: the entered quantity comes back, so the delivery on the requested date is that much
	 * lower.
	 */
	public void processReturnPDA(Transaction trans, LACountTransactionDTO ct, long webUserID) throws ServerArchipelException {
		// Negated so that a return of 4 is stored as a variation of -4.
		createVariation(trans, ct, -ct.getEnteredQuantity(), false);
	}

	/**
	 * A delivery variation of the count transaction's product of the consumption point; an
	 * unprocessed variation of the same kind on the date gets the amount added.
	 */
	private void createVariation(Transaction trans, LACountTransactionDTO ct, int amount, boolean fixedAmount) throws ServerArchipelException {
		// A zero amount changes nothing, so no row is created or touched.
		if (amount == 0) {
			return;
		}
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(ct.getProductListPerDistributionPointID());
		// Loading the product list entry supplies the product, size and finishing method that are
		// copied onto the variation.
		pdProductListPerDistributionPoint.loadInfo(trans, plpdp);
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(ct.getConsumptionPointID()));
		dv.setProduct(plpdp.getProduct());
		dv.setSizeDefinition(plpdp.getSizeDefinition());
		dv.setFinishingMethod(plpdp.getFinishingMethod());
		dv.setDeliveryDate(ABSUtil.fromLongToDate(ct.getRequestedDelDate()));
		dv.setOrigin(ORIGIN_ORDER);
		dv.setAmount(amount);
		dv.setFixedAmount(fixedAmount);
		dv.setProcessed(false);
		dv.setSystemUserID(session.getSysUserProfile().getID());
		dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// A positive id from getUnique takes the merge path; zero or less creates a new row from
		// dv.
		long existingID = pdDeliveryVariations.getUnique(trans, dv);
		if (existingID > 0) {
			DeliveryVariations existing = new DeliveryVariations(existingID);
			pdDeliveryVariations.loadInfo(trans, existing);
			// Amounts add up: an existing +3 and a new -1 leave +2. The fixed flag is overwritten
			// by the latest call, so a reallocation after an emergency order makes the whole sum
			// fixed.
			existing.setAmount(existing.getAmount() + amount);
			existing.setFixedAmount(fixedAmount);
			pdDeliveryVariations.store(trans, existing);
		} else {
			pdDeliveryVariations.create(trans, dv);
		}
	}

	/**
	 * The deliveries (DeliveryHistory) of the customer on the date go to the department and
	 * distribution point given; coming from another department (fromDepID > 0) the department of
	 * the delivery changes as well.
	 */
	public void updateRellocatedDeliveries(Transaction trans, long customerID, long delDate, long depID, long dipID, ArrayList deliveryHistories,
			long fromDepID) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(delDate);
		for (Iterator it = deliveryHistories.iterator(); it.hasNext();) {
			DeliveryHistory dh = (DeliveryHistory) it.next();
			// An existing delivery date is kept; only histories without one get delDate.
			if (dh.getDeliveryDate() == null) {
				dh.setDeliveryDate(deliveryDate);
			}
			dh.setDistributionPointLink(new DistributionPointLink(dipID));
			// The department changes only when fromDepID is positive and differs from depID;
			// otherwise only the distribution point link is written.
			if (fromDepID > 0 && fromDepID != depID) {
				dh.setDepartmentLink(new DepartmentLink(depID));
				pdDeliveryHistory.updateRellocatedDeliveryDepartment(trans, dh, true);
			} else {
				pdDeliveryHistory.updateRellocatedDelivery(trans, dh);
			}
		}
	}
}
