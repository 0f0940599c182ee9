package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	private transient IPDDeliveryHistory pdDeliveryHistory; 
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDCustomer pdCustomer;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	
	
	/**
	 * Copies according to respective standard delivery 
	 * 
	 * @param customerID
	 * @param distributionpoint_id
	 * @param day
	 * @param multiplier
	 * @param ldate
	 * @param fixedAmount
	 * @param businessunit_id
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id, int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount, long businessunit_id, boolean excludeTM3,int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
				
		//initialise
		Transaction trans = null;
		ArrayList deliveryVariations = null;
		DeliveryVariations dv; 
		StandardDelivery sd;
		StandardDeliveryLine sdh;
		AmountPerDay sda;
		Iterator it, itLines, itAmounts;
		int qty;
		ArrayList standardDeliveryLines;
		ArrayList standardDeliveries;
		ArrayList standardDeliveryAmounts;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener( progress);
		boolean calculateAvgQty = false;
		boolean exists;
		Customer customer = null;
		try {
			// The settings are optional. If reading one fails, it is logged and the feature stays
			// off.
			calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		try {
			proxyPL.startProcess();
			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customerID > 0L) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(trans, customer);
			}
			boolean checkOnSiteInv = false;
			try {
				checkOnSiteInv = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			boolean checkOnSiteInv3 = false;
			try {
				checkOnSiteInv3 = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT3");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			standardDeliveries = pdStandardDelivery.getAllDeliveryStandardsFor(trans, distributionpoint_id, sequence,date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			// Returning here still runs the finally block, so the transaction is released and
			// progress is ended.
			if (standardDeliveries == null)
				return null;
			progress.setNoOfUnitsBar(standardDeliveries.size());
			
			it = standardDeliveries.iterator();
			while (it.hasNext()) {
				sd = (StandardDelivery) it.next();
				standardDeliveryLines = sd.getAllStandardDeliveryHistories();
				if (standardDeliveryLines == null) {
					progress.incrementBar();
					continue;
				}
				
				itLines = standardDeliveryLines.iterator();
				while (itLines.hasNext()) {
					sdh = (StandardDeliveryLine) itLines.next();
				
					// A line counts only if the date falls within its active range, inclusive at
					// both ends, and it is linked to a customer product list (not -1). If it has a
					// season, the date's week must be in that season.
					if (ABSUtil.compareSQLDates(sdh.getDateActive(), date) <= 0 &&
								ABSUtil.compareSQLDates(sdh.getDateInactive(), date) >= 0 &&
								sdh.getProductListPerCustomerID() != -1 &&
								(sdh.getSeason() == null || sdh.getSeason().containsWeek(ABSUtil.getWeekNumber(date)) )) {
				
						standardDeliveryAmounts = sdh.getAllAmounts();
						if (standardDeliveryAmounts == null) {
							progress.incrementBar();
							continue;
						}
						itAmounts = standardDeliveryAmounts.iterator();
						while (itAmounts.hasNext()) {
							sda = (AmountPerDay) itAmounts.next();
							// Only the amount for the requested day number produces a variation.
							// Amounts for other days are ignored.
							if (sda.getDayNumber() == day) {
								// The standard amount is scaled by a percentage multiplier and
								// rounded to a whole quantity. For example, amount 12 with
								// multiplier 150 gives 12 * 150 / 100 = 18.
								qty = (int) ABSUtil.round((sda.getAmount() * multiplier) / 100.0,0);
								// If the on-site inventory limit is exceeded, an error message is
								// recorded and only this amount is skipped. The remaining lines
								// and standard deliveries are still processed.
								if ( checkOnSiteInv ) {
									try {
										deliveryService.checkOnSiteInvLimit(trans, customerID, sdh.getProductListPerDistrPoint().getProduct().getID(), sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " + sdh.getProductListPerDistrPoint().getProduct().getCode() + " "+ getResourceBundle().getString("msgExceedOnSiteInv"));
										progress.incrementBar();
										continue;
									}									
								}
								if ( checkOnSiteInv3 ) {
									try {
										deliveryService.checkOnSiteInvLimitCircInventory(trans, customerID, sdh.getProductListPerDistrPoint().getProduct().getID(), sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " + sdh.getProductListPerDistrPoint().getProduct().getCode() + " "+ getResourceBundle().getString("msgExceedOnSiteInvCircInv"));
										progress.incrementBar();
										continue;
									}									
								}
								// An active temporary delivery stop for this product, size and
								// finishing method suppresses the variation without any message.
								exists=existsTemporaryDeliveryStop(date,customerID,distributionpoint_id,sdh.getProductListPerDistrPoint().getProduct().getID(),sdh.getProductListPerDistrPoint().getSizeDefinition().getID(),sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
								if (exists)
									continue;
								dv = new DeliveryVariations();
								dv.setID(0);
								dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
								dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());
								ProductSize ps = new ProductSize(sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
								ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
								ps.setAllDescriptions(sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
								// The size's sequence number is reused to carry the week in which
								// the line became active.
								ps.setSequenceNumber((short) sdh.getDateActiveWeek());
								dv.setSizeDefinition(ps);
								dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
								dv.setDeliveryDate(date);
								dv.setOrigin(3);
								dv.setAmount(qty);
								dv.setFixedAmount(fixedAmount);
								dv.setReference(reference);
								
								// The list is created lazily. The method therefore returns null,
								// not an empty list, when nothing qualifies or when no standard
								// deliveries were found.
								if (deliveryVariations == null)
									deliveryVariations = new ArrayList();
								
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
								if (calculateAvgQty) {
									dv.setAvgDeliveredQty(sdh.getNoShifts());
								}
								ArrayList prices = pdProductListPerCustomer.getPrices(trans, sdh.getProductListPerCustomerID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), date);
								
								// the price to use depends on the charge-wash setting of the product list line
								int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, sdh.getProductListPerCustomerID());
								// A slot value of -1 means no price there. When both slots are -1
								// the variation gets a null price, whatever the charge-wash
								// setting is.
								if ( ((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1 ) {								
									dv.setPrice((Double) null);
								}
								else if ( chargeWashes == 1 ) {
									// With charge-wash setting 1, two real prices give a -1 price.
									// If only one slot is set, that one is used.
									if ( ((Double) prices.get(0)).doubleValue() != -1 && ((Double) prices.get(1)).doubleValue() != -1  ) {
										dv.setPrice(-1D);
									}
									else if ( ((Double) prices.get(0)).doubleValue() != -1 ) {
										dv.setPrice((Double) prices.get(0));
									}
									else {
										dv.setPrice((Double) prices.get(1));
									}
								}
								else if ( chargeWashes == 3 ) {
									dv.setPrice((Double) prices.get(0));
								}
								else if ( chargeWashes == 2 ) {
									dv.setPrice((Double) prices.get(1));
								}
								else if ( chargeWashes == 0 ) {
									dv.setPrice((Double) prices.get(1));
								}
								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// Without scrutiny the status is 0. An exclusion on the reason
								// code or on the customer gives 10. Otherwise the status is 11.
								// The customer rule applies only when a customer ID above zero was
								// passed and loaded.
								if (! hasScrutiny()) {
									dv.setScrutinyStatus(0);
								} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) || (customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
									dv.setScrutinyStatus(10);
								} else {
									dv.setScrutinyStatus(11);
								}
								dv.setRqaDTO(sdh.getRqaDTO());
								deliveryVariations.add(dv);
							}
						}
					}
				}
				progress.incrementBar();
				
			}
		} finally {
			// Runs on every exit path, including exceptions thrown to the caller, so the
			// transaction is always handed back.
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
		// Exceptions from this method are not caught here. They propagate as
		// ServerArchipelException or runtime exceptions after cleanup.
		return deliveryVariations;
	}

	/** Adds average amount orders for the standard delivery lines of a distribution point.
	 * The order has the average amount; if that amount is not positive, no order is added.
	 * @param distributionPointID
	 * @param destinationDate
	 * @return the list of created order delivery variations
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, final long distributionPointID, final long destinationDate, ReasonCode reasonCode, String reference) throws ServerArchipelException {
		// A customer ID of -1 means no customer is loaded, so the customer scrutiny exclusion
		// never applies.
		return addAverageOrders(progress, distributionPointID, destinationDate, reasonCode, reference, -1);
	}
	
	/** Adds average amount orders for the standard delivery lines of a distribution point.
	 * The order has the average amount; if that amount is not positive, no order is added.
	 * @param distributionPointID
	 * @param destinationDate
	 * @return the list of created order delivery variations
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, final long distributionPointID, final long destinationDate, ReasonCode reasonCode, String reference, long customerID) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(destinationDate);
		int plpcToBeSkipped = 0;
		Customer customer = null;
		// Reason codes with inventory trigger 9 make the line query skip product-list-per-customer
		// entries (flag 1). Any other reason code, or none, passes 0.
		if (reasonCode != null && reasonCode.getInventoryTrigger() == 9) {
			plpcToBeSkipped = 1;
		}
		Transaction trans = null;
		// Unlike copyDeliveryStandard, the result here starts as an empty list. Having no lines
		// gives an empty list, not null.
		ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
		ArrayList<StandardDeliveryLine> lines;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customerID > 0L) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(trans, customer);
			}
			lines = pdStandardDeliveryLine.getLinesForAddAverageOrders(trans, date, distributionPointID, plpcToBeSkipped);
			if ((lines != null) && (lines.size() > 0)) {
				proxyPL.setNoOfUnitsBar(lines.size());
				for (StandardDeliveryLine line : lines) {
					// The setting gives how many past deliveries the average is taken over. It is
					// read again for every line.
					int amount = pdDeliveryHistory.getAverageAmount(trans, distributionPointID, line.getProductListPerDistrPoint().getProduct().getID(), line.getProductListPerDistrPoint().getSizeDefinition().getID(), line.getProductListPerDistrPoint().getFinishingMethod().getID(), AppServer.getIntSettingValue("DELIVERIESFORAVGDELVAR")); 
					// Zero or negative averages yield no order. The progress bar still advances
					// for the line.
					if (amount > 0) {
						DeliveryVariations dv = new DeliveryVariations(0L);
						dv.setDistributionPoint(new DistributionPoint(distributionPointID));
						dv.setProduct(line.getProductListPerDistrPoint().getProduct());
						dv.setSizeDefinition(new ProductSize(line.getProductListPerDistrPoint().getSizeDefinition().getID()));
						dv.getSizeDefinition().setCode(line.getProductListPerDistrPoint().getSizeDefinition().getCode());
						dv.setFinishingMethod(line.getProductListPerDistrPoint().getFinishingMethod());
						dv.setDeliveryDate(date);
						dv.setPackingNote(null);
						dv.setCauseNote(null);
						 
						dv.setOrigin(3);
						dv.setAmount(amount);
						// Average orders are always fixed amounts and never update the rent
						// quantity.
						dv.setFixedAmount(Boolean.TRUE);
						dv.setReference(reference);
						dv.setReasonCode(reasonCode);
						dv.setAdjustmentReason(null);
						dv.setUpdateRentQty(Boolean.FALSE);
						dv.setEndDate(null);
						dv.setSystemUserID(getSession().getSysUserProfile().getID());
						dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
						if (! hasScrutiny()) {
							dv.setScrutinyStatus(0);
						} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) || (customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
							dv.setScrutinyStatus(10);
						} else {
							dv.setScrutinyStatus(11);
						}
						result.add(dv);
					}
					progress.incrementBar();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			trans.rollback();
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
		return result;
	}

}
