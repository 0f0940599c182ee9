package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class SettlementAndSoilCountProcessing extends MethodObject {

	private BillingService billingService;

	IPDRouteControl pdRouteControl;
	IPDRoute pdRoute;
	IPDDeliveryVariations pdDeliveryVariations;
	IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	IPDStop pdStop;
	IPDProductListPerCustomer pdProductListPerCustomer;
	IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	IPDSoilCountLine pdSoilCountLine;
	IPDBagTag pdBagTag;
	IPDEmployee pdEmployee;

	/**
	 * Sums the amounts of extended invoice lines that have a turnover group into one detail per
	 * turnover group and business unit. Returns null for a null or empty list, and may return an
	 * empty list. Each new detail is flagged 'I' for insert.
	 */
	private ArrayList getTotalAdjustedAmountPerTurnoverGroupAndBU(ArrayList invoicelines,
			BusinessUnit arTransBU) {
		ArrayList arDetails = null;
		if (invoicelines != null && invoicelines.size() > 0) {
			arDetails = new ArrayList();			
			Iterator it = invoicelines.iterator();
			while (it.hasNext()) {
				boolean exists = false;
				InvoiceLine	line = (InvoiceLine) it.next();
				if (line.getTurnoverGroup() != null && line.isExtend()) {
					double amount = 0;
					// When an adjustment reason is present, the adjustment amount replaces the
					// line amount rather than adding to it.
					if (line.getAdjustmentReason() != null) {
						amount = line.getAdjustmentAmount();
					} else {
						amount = line.getAmount();
					}
					if (arDetails != null && arDetails.size() > 0) {
						Iterator itd = arDetails.iterator();
						while (itd.hasNext()) {
							ARTransactionDetail detail = (ARTransactionDetail) itd.next();
							// A line without its own processing business unit is grouped under the
							// passed transaction business unit.
							BusinessUnit bu = line.getProcessingBusinessUnit() != null ? line.getProcessingBusinessUnit() : arTransBU;
							if (detail.getTurnoverGroup().getID() == line.getTurnoverGroup().getID() && 
								detail.getBusinessUnit().getID() == bu.getID()) {
								exists = true;
								// Increment the amount.
								detail.setAmount(amount + detail.getAmount());
								break;
							}
						}						
					}
					if (!exists) {
						ARTransactionDetail detail = new ARTransactionDetail();
						detail.setTurnoverGroup(line.getTurnoverGroup());
						detail.setAmount(amount);
						detail.setDbFlag('I');
						detail.setBusinessUnit(line.getProcessingBusinessUnit() != null ? line.getProcessingBusinessUnit() : arTransBU);
						arDetails.add(detail);
					}
				}	
			}			
		}
		return arDetails;
	}	

	/**
	 * Linear search by ID. Returns null when no code matches.
	 */
	private ReasonCode getReasonCode(ArrayList reasonCodes, long reasonCodeID) {
		Iterator it = reasonCodes.iterator();
		while (it.hasNext()) {
			ReasonCode r = (ReasonCode) it.next();
			if (r.getID() == reasonCodeID) {
				return r;
			}
		}
		return null;
	}

	public ArrayList getRentalQtyAdjustmentQty(Transaction trans, long plpdpID, Date adjustmentDate)throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1, Long.valueOf(plpdpID), 9);
		sc.addCondition("adjustmentDate", 1, adjustmentDate, 9);
		return pdRentalQuantityAdjustment.getCollection(trans, sc);
	}

	/**
	 * Tries to insert the adjustment. If one already exists for the same distribution point list
	 * entry and date, its quantity is added to the existing one instead. For example, existing 4
	 * plus new 3 stores 7 under the existing ID.
	 */
	public void updateRentalQtyAdjustment(Transaction trans,
			RentalQuantityAdjustment rentQty) throws ServerArchipelException {
		try {
			pdRentalQuantityAdjustment.create(trans,rentQty,false);
		} catch (UniqueConstrainedException ex) {
			RentalQuantityAdjustment existingRentQty = null;
			ArrayList al = getRentalQtyAdjustmentQty(trans, rentQty.getProductListPerDistributionPoint().getID(), rentQty.getAdjustmentDate());
			// If the unique conflict exists but no matching row is found, nothing is stored.
			if (al != null && al.size() > 0) {
				Iterator it = al.iterator();
				existingRentQty = (RentalQuantityAdjustment) it.next();
				long id = existingRentQty.getID();
				int q = existingRentQty.getQuantity();
				rentQty.setID(id);
				rentQty.setQuantity(rentQty.getQuantity() + q);
				rentQty.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
				rentQty.setSystemUserID(trans.getSysUserID());
				try {
					pdRentalQuantityAdjustment.store(trans, rentQty);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}

	}

	/**
	 * Same insert-or-merge rule as for rental quantity adjustments. On a duplicate, the existing
	 * amount is added to this one and the record is stored under the existing ID.
	 */
	public void updateDeliveryVariations(Transaction trans, DeliveryVariations delVar) throws ServerArchipelException {
		try {
			pdDeliveryVariations.create(trans,delVar,false);
		} catch (UniqueConstrainedException ex) {
			ArrayList al = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(trans, 
				delVar.getDistributionPoint().getID(),
				delVar.getProduct().getID(), 
				delVar.getSizeDefinition().getID(), 
				delVar.getFinishingMethod().getID(), 
				delVar.getDeliveryDate(), 
				delVar.getOrigin(),
				delVar.isUpdateRentQty());
			if (al != null && al.size() > 0) {
				// The lookup result is positional: index 0 holds the ID as a Long and index 1
				// holds the quantity as an Integer.
				long id = ((Long) al.get(0)).longValue();
				int q = ((Integer) al.get(1)).intValue();
				delVar.setID(id);
				// The origin is switched to 8 only after the lookup above, which matched on the
				// original origin.
				delVar.setOrigin(8);
				delVar.setAmount(delVar.getAmount() + q);
				delVar.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
				delVar.setSystemUserID(trans.getSysUserID());
				try {
					pdDeliveryVariations.storeInfo(trans, delVar);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}
	
	// processCompleteSoilTicket() calls processCompleteSoilHeader(...).
	// Thus if you have made changes to processCompleteSoilTicket() 
	// then also check what changes have to be done to processCompleteSoilHeader(...).
	public void processCompleteSoilTicket(Transaction trans, long routeControlID, SoilTicket soilTicket)
			throws ServerArchipelException {
		boolean recordOnSiteInventory = false;
		// If the setting cannot be read, on-site inventory is not recorded and processing
		// continues.
		try {
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
		}
		// The route control is locked before it is loaded so that concurrent soil processing of
		// the same route is serialized within this transaction.
		pdRouteControl.lockRouteControl(trans, routeControlID);
		RouteControl	routeControl = new RouteControl(routeControlID);
		pdRouteControl.loadInfo(trans, routeControl);
		processCompleteSoilHeader(trans, routeControl.getRoute().getID(), soilTicket, recordOnSiteInventory);
	}

	public Date processCompleteSoilCount(Transaction trans, SoilCount soilCount) throws ServerArchipelException {
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
		}
		// -999 is passed as the route ID because a soil count has no route here.
		Date date = processCompleteSoilHeader(trans, -999, soilCount, recordOnSiteInventory, false, -1, null);
		return date;
	}

	public Date processCompleteSoilCount(Transaction trans, SoilCount soilCount, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
		}
		Date date = processCompleteSoilHeader(trans, -999, soilCount, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer);
		return date;
	}

	public Date processCompleteSoilHeader(Transaction trans, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory) throws ServerArchipelException {
		return processCompleteSoilHeader(trans, routeID, soilHeader, recordOnSiteInventory, false, -1, null);
	}

	public Date processCompleteSoilHeader(Transaction trans, boolean isFromRouteAssistant, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory) throws ServerArchipelException {
		return processCompleteSoilHeader(trans, routeID, soilHeader, recordOnSiteInventory, false, isFromRouteAssistant, -1, null);
	}

	// Processes the not yet processed soil quantities of a soil count with a bag tag,
	// and once no bags are left at the stop, creates the route control for the next week.
	public void processCompleteSoilHeaderBagTag(Transaction trans, long routeID,
			SoilCount soilHeader, boolean recordOnSiteInventory,long customerID) throws ServerArchipelException {
		int qtySoil=0;
		long dipID=soilHeader.getDistributionPoint().getID();
		if(soilHeader.getBagTag()!=null)
			pdBagTag.load(trans,soilHeader.getBagTag());
		ArrayList soilLines = soilHeader.getAllSoilLines();
		if (soilLines != null && soilLines.size() > 0) {
			Iterator itl = soilLines.iterator();
			while (itl.hasNext()) {
				SoilCountLine soilLine = (SoilCountLine) itl.next();
				pdSoilCountLine.load(trans, soilLine);
				// Only the exact difference -999 is mapped to zero, so -999 counts as "no
				// quantity" here. Other negative differences pass through and reduce the soil
				// total.
				int M_SoilCount = soilLine.getCountKeyPad() - soilLine.getProcessedSoilCount();
					if (M_SoilCount == -999) {
						M_SoilCount = 0;
				}

				int M_HeavySoil = soilLine.getCountHeavySoil() - soilLine.getProcessedHeavySoil();
				int M_CleanReturn = soilLine.getCountCleanReturn() - soilLine.getProcessedCleanReturn();
				if (M_SoilCount != 0 || M_HeavySoil != 0 || M_CleanReturn != 0) {
					// qtySoil is the sum of the three unprocessed differences. For example, 5
					// soil, 2 heavy soil and -1 clean return give 6. This total drives the soil
					// history, the returned quantity and the on-site adjustment.
					qtySoil = M_SoilCount + M_HeavySoil + M_CleanReturn;	
					
					// update SoilHistory
					try {
						writeUpdateSoilHistory(trans, soilHeader, soilLine,
								customerID, dipID, qtySoil, 0, M_HeavySoil, M_CleanReturn,0);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					// first update quantity returned of the product list per customer (when inactive)
					long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(trans, customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
					// Only an existing inactive entry, with an ID greater than -1, gets its
					// returned quantity raised.
					if (plpcID > -1l) {
						ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
						pdProductListPerCustomer.loadInfo(trans, plpc);
						plpc.setQuantityReturned(plpc.getQuantityReturned() + qtySoil);
						pdProductListPerCustomer.storeInfo(trans, plpc);
					}
					// write the delivery variations for the soil quantities
					try {
						writeDeliveryVariationsSoilCountBagTag(trans, soilHeader, soilLine, M_SoilCount, M_HeavySoil, M_CleanReturn);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					// update OnSiteInventoryAdjustment
					if (recordOnSiteInventory && qtySoil != 0) {
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, soilHeader.getCountDate(), customerID, dipID,
									soilLine.getProduct().getID(),
									soilLine.getSizeDefinition().getID(),
									soilLine.getFinishingMethod().getID(),
									4, null, -qtySoil);
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
				} // if
			} // while
		} 
		// Set the processed values equal to the count keying values immediately before storing.
        for(Iterator it=soilHeader.getAllSoilLines().iterator();it.hasNext();){
        	SoilCountLine scl=(SoilCountLine)it.next();
        	scl.setProcessedSoilCount(scl.getCountKeyPad());
        	scl.setProcessedHeavySoil(scl.getCountHeavySoil());
        	scl.setProcessedCleanReturn(scl.getCountCleanReturn());
        	scl.setDbFlag('U');
        }
		try {
			pdSoilCountLine.storeAll(trans, soilHeader.getID(), soilHeader.getAllSoilLines());
		} catch (RecordChangedException ex) {
			ArrayList newSoilCountLines = pdSoilCountLine.loadAll(trans, soilHeader.getID());
			BillingService.reloadSoilLines(newSoilCountLines, soilHeader.getAllSoilLines(), soilHeader, 0, true);	
		}
		
		if(soilHeader.getBagTag()!=null){
			BagTag bt=soilHeader.getBagTag();
		    // The bag tag status is set to 1 before the remaining bags are counted. This assumes
		    // the count excludes bags with that status, so the current bag is not counted.
		    pdBagTag.updateColumn(trans,"BAGTAG","STATUS",bt.getID(),1);
		    if(bt.getStop()!=null){
		    	// check all bags at this DP 
		    	int nrBags=pdBagTag.getNumberOfBagsAttachedToStop(trans,bt.getStop().getID());	
		    	// The next route control is generated only when no bag tags remain attached to
		    	// this stop, so the last bag processed for a stop triggers it.
		    	if(nrBags==0){ //start generating next routecontrol
			    	pdStop.updateColumn(trans,"STOP","SORTINGSTATUS",bt.getStop().getID(),3);

			    	// Without a route control on the stop, only the stop's sorting status is
			    	// updated.
			    	if(bt.getStop().getRouteControl()!=null){
			    		RouteControl routeControl=bt.getStop().getRouteControl();		    		
				    	pdRouteControl.updateColumn(trans,"ROUTECONTROL","SOILCOUNTSTATUS",routeControl.getID(),Integer.valueOf(3));
				    	pdRouteControl.loadInfo(trans, routeControl);
				    	pdRoute.loadInfo(trans,routeControl.getRoute());
				    	if(routeControl.getRoute().getDriver()!=null)
				    	      pdEmployee.loadInfo(trans,routeControl.getRoute().getDriver());

						int settingRouteControl = 0;

						settingRouteControl = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "ROUTECONTROLCREATION");

						// Only ROUTECONTROLCREATION values 3 and 4 create the following week's
						// route control here. Any other value leaves it to other processing.
						if (settingRouteControl == 3 || settingRouteControl == 4) {
								// the next route control is one week later
								routeControl.setDrivingDate(ABSUtil.getDatePlusDays(routeControl.getOriginalDrivingDate(),7));	
								routeControl.setOriginalDrivingDate(ABSUtil.getDatePlusDays(routeControl.getOriginalDrivingDate(),7));
								routeControl.setDriver(routeControl.getRoute().getDriver());
								routeControl.setPackingstatus(1);
								routeControl.setSettlementstatus(1);
								routeControl.setSoilcountstatus(1);
								routeControl.setInvoicesGenStatus(1);
								routeControl.setSoilTicketPrinted(false);
								routeControl.setRouteListPrinted(false);
								// reset all calculated values for routeControl
								routeControl.setStartTime(null);
								routeControl.setReturnDate(null);
								routeControl.setReturnTime(null);
								routeControl.setTotalChargePreBilled(0.0D);
								routeControl.setTotalChargeMinusAdj(0.0D);
								routeControl.setTotalChargePlusAdj(0.0D);
								routeControl.setTotalChargeUndelivered(0.0D);
								routeControl.setTotalChargePayThisAmnt(0.0D);
								routeControl.setTotalCodPreBilled(0.0D);
								routeControl.setTotalCodMinusAdj(0.0D);
								routeControl.setTotalCodPlusAdj(0.0D);
								routeControl.setTotalCodUndelivered(0.0D);
								routeControl.setTotalCodPayThisAmnt(0.0D);
								routeControl.setTotalCodDelayed(0.0D);
								routeControl.setTotalCashCollected(0.0D);
								routeControl.setVoucherAmount(0.0D);
								routeControl.setOverageAmount(0.0D);
								routeControl.setTotalChargeCollections(0.0D);
								routeControl.setPocketPCStatus(0);
								routeControl.setStraightEvenReturnStatus(0);												
								
								try {
									// The route control object is reused with its shifted dates
									// and reset totals and statuses, then created as a new record.
									// A duplicate from an earlier run is silently ignored, so this
									// step may run more than once.
									pdRouteControl.create(trans, routeControl, false);
								} catch (UniqueConstrainedException e) {}
						}
			    	}	        	
		    	}
		    }
		}		
	}	
	
	// this method calls processCompleteSoilHeader(...)
	// with isFromRouteAssistant false
	public Date processCompleteSoilHeader(Transaction trans, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
		return processCompleteSoilHeader(trans, routeID, soilHeader, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer);
	}
}
