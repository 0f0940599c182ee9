/*
 * Every public calculation goes through computeDays, which chooses a start day, adds up a delivery
 * term in days from the stock room servicing row, the stock room and the customer's prewash
 * settings, and returns the parts together with start plus term. The delivery date variants then
 * move that date to the next route delivery through ContractService, while the shipping date
 * variants return it as computed. The work order method takes the latest line date and falls back
 * to the delivery calculation. The purchase order methods write a confirmed date plus service days
 * into the open work order lines of that purchase order line.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import org.apache.log4j.Logger;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractService;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Expected delivery dates of orders (extended customer service). From the first possible day
 * (today, or the minimum future date when later) a line needs the service days of the stock
 * room for the business unit, the logistical days of that weekday, the delivery term of
 * purchase orders of the stock room when asked, and the prewash days of the customer for
 * prewashed garments; the expected delivery date is then the next delivery to the customer from
 * that day on, the internal shipping date that day itself.
 */
public class ExpectedDeliveryDateHelper extends MethodObject {

	private static final Logger log = Logger.getLogger(ExpectedDeliveryDateHelper.class);

	/**
	 * Used only to supply the current business unit when a work order or purchase order header has
	 * none.
	 */
	private final Session session;

	/**
	 * These data access objects and the contract service are used without null checks, so they
	 * must be assigned before any calculation method runs.
	 */
	private IPDStockRoomServicingBU pdStockRoomServicingBU;
	private IPDStockRoom pdStockRoom;
	private ContractService contractService;

	public ExpectedDeliveryDateHelper(Session session) {
		super();
		this.session = session;
	}

	/**
	 * A minimum future date of 0 or less means there is none, and a minimum date on or before
	 * today is ignored. For example, service days 2, 1 logistical day for the start weekday, a
	 * purchase order term of 3 and no prewash give a term of 6 and a date of start plus 6.
	 */
	private DTOWorkOrderDelivery computeDays(Transaction trans, long stockRoomID, long customerID, long businessUnitID, long lminimumFutureDate,
			boolean includePODeliveryTerms, long processingBusinessUnitID, int preWash) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		Date start = today;
		if (lminimumFutureDate > 0) {
			Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumFutureDate);
			if (ABSUtil.compareSQLDates(minimumFutureDate, today) > 0) {
				start = minimumFutureDate;
			}
		}
		// The per-day array is indexed with dayNo - 1, so dayNo must be 1 to 7; it is also passed
		// back in the result.
		int dayNo = ABSUtil.getABSDayOfWeek(start);
		int serviceDays = 0;
		int logisticalDays = 0;
		int poDeliveryTerm = 0;
		// a prewashed garment is serviced by the processing business unit
		long servicedBU = (preWash == 1 && processingBusinessUnitID > 0) ? processingBusinessUnitID : businessUnitID;
		StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(trans, stockRoomID, servicedBU);
		// Without a servicing row for the stock room and business unit, the service, logistical
		// and purchase order terms stay 0.
		if (srbu != null) {
			serviceDays = srbu.getServiceDays();
			Integer[] perDay = { srbu.getLogicalDaysDay1(), srbu.getLogicalDaysDay2(), srbu.getLogicalDaysDay3(), srbu.getLogicalDaysDay4(),
					srbu.getLogicalDaysDay5(), srbu.getLogicalDaysDay6(), srbu.getLogicalDaysDay7() };
			// A weekday with no logistical days configured adds 0.
			if (perDay[dayNo - 1] != null) {
				logisticalDays = perDay[dayNo - 1].intValue();
			}
			if (includePODeliveryTerms) {
				poDeliveryTerm = srbu.getPoDeliveryTerm();
			}
		}
		// When the servicing row has no purchase order term, or there is no such row, the stock
		// room's own term is used, but only for a real stock room ID.
		if (includePODeliveryTerms && poDeliveryTerm == 0 && stockRoomID > 0) {
			StockRoom stockRoom = new StockRoom(stockRoomID);
			pdStockRoom.loadInfo(trans, stockRoom);
			poDeliveryTerm = stockRoom.getPoDeliveryTerm();
		}
		int preWashForGarments = 0;
		int numberOfPreWashDays = 0;
		// Prewash settings are read only when preWash is exactly 1 and a customer is known, so any
		// other value adds no prewash days.
		if (preWash == 1 && customerID > 0) {
			// The prewash flag is only reported in the result and is not part of the term; a
			// lookup that can't be read as an int gives the fallback 0.
			preWashForGarments = ABSUtil.toInt(HelperService.getObjectByCode(trans, "CUSTOMER", "PREWASHFORGARMENTS", 1, new String[] { "CUSTOMER_ID" },
					new Long[] { Long.valueOf(customerID) }), 0);
			numberOfPreWashDays = ABSUtil.toInt(HelperService.getObjectByCode(trans, "CUSTOMER", "NUMBEROFPREWASHDAYS", 1, new String[] { "CUSTOMER_ID" },
					new Long[] { Long.valueOf(customerID) }), 0);
		}
		// The four parts are simply added, with no weekend or holiday skipping; that is left to
		// the route lookup in the delivery date variants.
		int deliveryTerm = serviceDays + logisticalDays + poDeliveryTerm + numberOfPreWashDays;
		return new DTOWorkOrderDelivery(deliveryTerm, ABSUtil.getDatePlusDays(start, deliveryTerm), poDeliveryTerm, serviceDays, preWashForGarments,
				numberOfPreWashDays, dayNo, logisticalDays);
	}

	/**
	 * The expected delivery date of a line: the next delivery to the customer (to the
	 * department, of the type of merchandise) on or after the day the line is ready.
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(Transaction trans, long stockRoomID, long customerID, long wearerID,
			long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, long processingBusinessUnitID, int preWash, long departmentID,
			int typeOfMerchandise, int customerType) throws ServerArchipelException {
		DTOWorkOrderDelivery dto = computeDays(trans, stockRoomID, customerID, businessUnitID, lminimumFutureDate, includePODeliveryTerms,
				processingBusinessUnitID, preWash);
		// Without a customer, or when the route lookup finds no date, the computed start plus term
		// stays the delivery date.
		if (customerID > 0) {
			// The lookup starts from the computed date, so the result is the first route delivery
			// on or after it, and never earlier.
			Date deliveryDate = contractService.getNextDeliveryDateWithRouteStop(trans, new Date(dto.getDefaultDeliveryDate().getTime()), customerID, departmentID,
					typeOfMerchandise, true, -1L);
			if (deliveryDate != null) {
				dto.setDefaultDeliveryDate(deliveryDate);
			}
		}
		return dto;
	}

	/**
	 * The expected delivery date of a product for a wearer of the customer.
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(Transaction trans, long stockRoomID, long customerID,
			long wearerID, long productID, long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, int prewash, long departmentID,
			int typeOfMerchandise) throws ServerArchipelException {
		// Passes -1 as the processing business unit, so a prewashed product is serviced by
		// businessUnitID, and passes customer type 0.
		return calculateExpectedDeliveryDateForExtendedCustomerService(trans, stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate,
				includePODeliveryTerms, -1L, prewash, departmentID, typeOfMerchandise, 0);
	}

	/**
	 * The internal shipping date of a line: the day it leaves the stock room.
	 */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(Transaction trans, long stockRoomID, long customerID,
			long businessUnitID, long lminimumFutureDate, int prewash, long processingBusinessUnitID) throws ServerArchipelException {
		// Purchase order terms are never included and no route lookup is made, so the result is
		// the start day plus service, logistical and prewash days.
		return computeDays(trans, stockRoomID, customerID, businessUnitID, lminimumFutureDate, false, processingBusinessUnitID, prewash);
	}

	/**
	 * The internal shipping date of a product of the customer.
	 */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerServiceForProduct(Transaction trans, long stockRoomID, long customerID,
			long productID, long businessUnitID, long lminimumFutureDate, int prewash) throws ServerArchipelException {
		// Like the shipping date above, but with no processing business unit, so businessUnitID is
		// always the serviced unit.
		return computeDays(trans, stockRoomID, customerID, businessUnitID, lminimumFutureDate, false, -1L, prewash);
	}

	/**
	 * The expected delivery date of a work order: the latest expected date of its lines, or when
	 * none has one, the date computed from its stock room, customer and needed date.
	 */
	public Date computeWorkOrderExpectedDeliveryDate(Transaction trans, WorkOrder wo) throws ServerArchipelException {
		Date result = null;
		ArrayList lines = wo.getAllWorkOrderLines();
		if (lines != null) {
			for (Object o : lines) {
				Date expected = ((WorkOrderLine) o).getExpectedDate();
				// Lines with no expected date, or with the maximum date as their value, are
				// skipped; with lines expected on day 10, day 12 and the maximum date, the result
				// is day 12.
				if (expected != null && ABSUtil.compareSQLDates(expected, ABSUtil.getABSMaxDate()) != 0
						&& (result == null || ABSUtil.compareSQLDates(expected, result) > 0)) {
					result = expected;
				}
			}
		}
		if (result == null) {
			// Missing relations become -1, except the business unit, which falls back to the
			// session's current one.
			long stockRoomID = wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1L;
			long customerID = wo.getCustomer() != null ? wo.getCustomer().getID() : -1L;
			long businessUnitID = wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : session.getCurrentBusinessUnit().getID();
			long departmentID = wo.getDepartment() != null ? wo.getDepartment().getID() : -1L;
			long wearerID = (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) ? wo.getWearerEmployment().getWearer().getID() : -1L;
			// The fallback uses the needed date as the minimum future date, no purchase order
			// terms, no prewash and merchandise type 1.
			java.util.Date computed = calculateExpectedDeliveryDateForExtendedCustomerService(trans, stockRoomID, customerID, wearerID, businessUnitID,
					ABSUtil.fromDateToLong(wo.getNeededDate()), false, -1L, 0, departmentID, 1, 0).getDefaultDeliveryDate();
			// The DTO holds a java.util.Date, so it is rewrapped as a java.sql.Date for the return
			// type.
			result = computed == null ? null : new Date(computed.getTime());
		}
		return result;
	}

	/**
	 * A confirmed purchase order line: the work order lines waiting for it expect their goods the
	 * confirmed date plus the service days of the stock room of the order.
	 */
	public void updateExpectedDateForPOLConfirmation(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException {
		// An unconfirmed line, or one confirmed with the maximum date, leaves the work order lines
		// as they are.
		if (pol.getConfirmedDate() == null || ABSUtil.compareSQLDates(pol.getConfirmedDate(), ABSUtil.getABSMaxDate()) == 0) {
			return;
		}
		int serviceDays = 0;
		PurchaseOrderHeader poh = pol.getPurchaseOrderHeader();
		if (poh != null && poh.getStockRoom() != null) {
			// Service days come from the servicing row for the order's stock room and business
			// unit; with no header, no stock room or no row, the confirmed date is used unchanged.
			long businessUnitID = poh.getBusinessUnit() != null ? poh.getBusinessUnit().getID() : session.getCurrentBusinessUnit().getID();
			StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(trans, poh.getStockRoom().getID(), businessUnitID);
			if (srbu != null) {
				serviceDays = srbu.getServiceDays();
			}
		}
		updateWorkOrderLinesExpectedDate(trans, pol.getID(), ABSUtil.getDatePlusDays(pol.getConfirmedDate(), serviceDays));
	}

	/**
	 * The same with advanced purchasing, where a line is confirmed in parts and carries the
	 * date of its last confirmation.
	 */
	public void updateExpectedDateForPOLConfirmationAdvancedPurchasing(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException {
		// Delegates unchanged, so both kinds of confirmation give the same expected date for the
		// same line.
		updateExpectedDateForPOLConfirmation(trans, pol);
	}

	private void updateWorkOrderLinesExpectedDate(Transaction trans, long purchaseOrderLineID, Date expectedDate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only lines with an open quantity are changed: 10 ordered, 2 cancelled and 8 filled
			// leaves 0 open, so that line keeps its old date.
			stmt = trans.getConnection().prepareStatement("update WORKORDERLINE set EXPECTEDDATE = ? where PURCHASEORDERLINE_ID = ? "
					+ "and QUANTITYORDERED - QUANTITYCANCELLED - QUANTITYFILLED > 0");
			stmt.setDate(1, expectedDate);
			stmt.setLong(2, purchaseOrderLineID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			log.error("Expected date of the work order lines of purchase order line " + purchaseOrderLineID + " not updated", ex);
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Closes the statement on both paths; the connection belongs to the transaction and is
			// not closed here.
			DbUtils.close(stmt);
		}
	}
}
