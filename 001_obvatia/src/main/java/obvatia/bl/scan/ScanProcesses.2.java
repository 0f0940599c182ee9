package obvatia.bl.scan;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScanProcesses extends ScanProceduresHelper {
	
	/**
	 * Records an accepted outscan of one unique item and returns the new delivery scan; a rejected
	 * outscan only writes a plain scan and returns null. Every write goes through the given
	 * transaction, so a caller's rollback undoes the item update, the delivery scan, the scan and
	 * any batch records together.
	 */
	public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept,  boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, Date outscanDate, long reasonCodeID, int scanType, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId, boolean fromMakeUniqueCOG, String container, double productWeight) throws ServerArchipelException {
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
		HashMap uniqueItemUpdatableFields = new HashMap();
		Date currentDate = new Date(System.currentTimeMillis());
		long webServiceTransactionID = -1;
		Date lastDeliveryDate = uniqueItem.getPlannedDeliveryDate();
		// This runs before any field is changed, so it sees the item as it stood before the
		// outscan.
		createInscanForOutscanSortBatch(trans, uniqueItem);
		if (useBatchJob == true) {
			// When a batch job is used, the previous last-outscan and planned-delivery dates are
			// copied to fields before they are overwritten below.
			m_lastoutscandate=uniqueItem.getLastOutScanDate();
			m_planneddeliverydate=uniqueItem.getPlannedDeliveryDate();
			
		}
		
		m_increaseWashes = false;
		// A null flag turns off the max-washes flag further down, but the wash count is still
		// raised.
		Flag flagMaxWashes = getAutomaticFlag(trans, 1);
		char countWashesAt = getCountWashesAt();
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		// Route-based scanning applies only outside a plant process; with a plant process it is
		// always false.
		boolean scanByRoute = 
				plantProcess == null ? isScanByRoute() : false;
		
		if (accept) {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			Date importedDate = currentDate;
			if(importedTimestamp != null){
				importedDate = new Date(importedTimestamp.getTime());
			}

			boolean fromStock = uniqueItem.isDeliveryFromStock();
			boolean status_change = false;
			boolean updateuniqueitemnonpool=false;
						
			// An imported timestamp takes priority over the current time, so replayed scans keep
			// their original time. The same choice is used for the stay change date and the
			// delivery scan timestamp.
			if (importedTimestamp != null){
				uniqueItem.setLastOutScanDate(importedTimestamp);
				uniqueItem.setLastScanDate(importedTimestamp);
			}else{
				uniqueItem.setLastOutScanDate(timestamp);
				uniqueItem.setLastScanDate(timestamp);
			}
			// Every changed column is also put into this map, which is written in one update near
			// the end. A field set on the item but left out of the map is not saved by that
			// update.
			uniqueItemUpdatableFields.put("LastOutScanDate", uniqueItem.getLastOutScanDate());
			uniqueItemUpdatableFields.put("LastScanDate", uniqueItem.getLastScanDate());
			
			uniqueItem.setActiveStockLocation(null);
			uniqueItemUpdatableFields.put("ActiveStockLocation_ID", null);
			// The previous stay must be saved before the new stay is set, because the wash count
			// test below compares the previous stay with the new stay ID.
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
			uniqueItem.setStayChangeDate(importedTimestamp != null ? importedTimestamp : timestamp);
			uniqueItemUpdatableFields.put("StayChangeDate", uniqueItem.getStayChangeDate());
			
			// set new Stay ================================================================
			long stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());			
			uniqueItem.setStay(new Stay(stayID));
			uniqueItemUpdatableFields.put("Stay_ID", stayID);
						
			// Only one batch-number source applies, in this order: garment batch, UI batch, then
			// cleanroom sticker. Only the sticker branch adds BatchNumber and ExpirationDate to
			// the update map.
			if ((scanMode == 2) && (scanType != -1)) {
				uniqueItem.setBatchNumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
			}
			else if (scanMode == 3) {
				uniqueItem.setBatchNumber(batchnumber);
			}
			 else if (usePrintCrSticker) {
				uniqueItem.setBatchNumber(cleanroomBatchNumber);
				// An expiration-days value of zero means no expiration date. Otherwise the date is
				// counted from today, for example 30 days from the 1st gives the 31st.
				if (uniqueItem.getExpirationDays() == 0) {
					uniqueItem.setExpirationDate(null);
				} else {
					uniqueItem.setExpirationDate(ABSUtil.getDatePlusDays(currentDate, uniqueItem.getExpirationDays()));
				}
				uniqueItemUpdatableFields.put("BatchNumber", uniqueItem.getBatchNumber());
				uniqueItemUpdatableFields.put("ExpirationDate", uniqueItem.getExpirationDate());
			}
			// Washes are counted on outscan when countWashesAt is 'O'. With 'I', they are counted
			// here only if an hour interval is set and the item is already in the new stay,
			// meaning it was scanned out again. The same test is repeated below for washes this
			// issue, so both counters stay in step.
			if((countWashesAt == 'O') 
				|| (countWashesAt == 'I' && outscanAllowHourInterval > 0 
						&& uniqueItem.getPrevStay().getID() == stayID)) {
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
				uniqueItemUpdatableFields.put("WashesTotal", (long) uniqueItem.getWashesTotal());
				m_increaseWashes = true;
								
				int maxWashes = getMaxWashes(trans, uniqueItem, null);
				// The flag is added only when the total reaches the maximum exactly, so it is not
				// added again on later washes. A maximum of 0 means there is no limit.
				if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null) {
					UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
					uif.setFlagType((short) 1);
					uif.setStartDate(currentDate);
					uif.setDbFlag('I');
					if (uniqueItem.getAllUniqueItemFlags() == null) {
						uniqueItem.setAllUniqueItemFlags(new ArrayList());
					}
					// This check depends on UniqueItemFlag equality; it stops a second copy of the
					// max-washes flag from being added.
					if (! uniqueItem.getAllUniqueItemFlags().contains(uif))
						uniqueItem.getAllUniqueItemFlags().add(uif);
				}
			}
			
			uniqueItem.setDeliveryFromStock(false);
			uniqueItemUpdatableFields.put("DeliveryFromStock", uniqueItem.isDeliveryFromStock());
			
			if (plantProcess != null && !fromIndaut) {
				uniqueItem.setPlannedDeliveryDate(null);
				uniqueItemUpdatableFields.put("PlannedDeliveryDate", null);
			}
			
			// This cast runs before the instanceof check below, so a pool item would fail here.
			// The rest of the method treats uinp as always present.
			UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
			if (uniqueItem instanceof UniqueItemNonPool) {
				if((countWashesAt == 'O') 
						|| (countWashesAt == 'I' && outscanAllowHourInterval > 0 
								&& uniqueItem.getPrevStay().getID() == stayID)) {
					uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
					updateuniqueitemnonpool = true;
				}
				
				uinp.setDepositStockLocation("");
				updateuniqueitemnonpool = true;
			}
			
			DeliveryScan deliveryScan = new DeliveryScan();
			
			deliveryScan.setBusinessUnit(delBU != null ? delBU : uniqueItem.getBusinessUnit());
			deliveryScan.setScanTimeStamp(importedTimestamp == null ? timestamp : importedTimestamp);
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			// Outside a plant process, customer, employment and distribution point come straight
			// from the item. In a plant process, a replacement wearer employment ID can redirect
			// the scan, and if so its distribution point number is looked up.
			if (plantProcess == null) {
				deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
				deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
				deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
				// load the delivery point link of the distribution point
				pdDistributionPoint.loadRelatedInfoLink(trans, deliveryScan.getDistributionPointLink());
			} else {
				
				// identify customerlink depending on uniqueitem type
				if(uniqueItem instanceof UniqueItemNonPool) 
					deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
				else 
					deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
				
				// identify proper wearer employment link
				if (newWearerEmploymentID != -1)
					deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
				else
					deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
				
				// If loading the employment fails, the error is logged and processing goes on with
				// whatever the employment already holds.
				try {
					pdWearerEmployment.loadJustInfo(trans, uinp.getWearerEmployment());
				} catch(Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				pdDistributionPoint.loadInfo(trans, uinp.getWearerEmployment().getDistributionPoint());
				if(uinp.getWearerEmployment().getWearer() != null) {
					pdWearer.loadInfo(trans, uinp.getWearerEmployment().getWearer());
				}
				if(uinp.getWearerEmployment().getGarmentDispenser() != null)
					pdGarmentDispenser.loadInfo(trans, uinp.getWearerEmployment().getGarmentDispenser());
				if(uinp.getWearerEmployment().getLocker() != null)
					pdLocker.loadInfo(trans, uinp.getWearerEmployment().getLocker());
				
				if (newWearerEmploymentID != -1) {
					WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
					pdWearerEmployment.loadInfo(trans, delScanWE);
					
					// set distribution point and distribution point number
					deliveryScan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
					long distribPointNumber = retrieveDistribPointNumber(trans, deliveryScan.getDistributionPointLink().getID());
					deliveryScan.getDistributionPointLink().setDistributionPointNumber(distribPointNumber);
				} else {
					deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
					deliveryScan.getDistributionPointLink().setDistributionPointNumber(uinp.getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
				}

			}
			
			// set deliverypoint link from the wearer employment, its garment dispenser or its locker
			if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
				deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
			} else if (uinp.getWearerEmployment().getGarmentDispenser() != null && uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint() != null) {
				deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
			} else if (uinp.getWearerEmployment().getLocker() != null && uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null) {
				deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
			}
			// otherwise fall back to the delivery point of the distribution point
			if (deliveryScan.getDeliveryPointLink() == null){
				deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));	
			}
			
			String deliveryPointCode = retrieveDeliveryPointCode(trans, deliveryScan.getDeliveryPointLink().getID());
			deliveryScan.getDeliveryPointLink().setCode(deliveryPointCode);
			
				
			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
			
			// Cleanroom batch outscan: determine route and delivery date of the batch
			long cleanroomBatchId = -1;
			Date deliveryDateForBatch = null; 
			long deliveryRouteID = -1;
			Map<Date,Long> routeAndDate = null;
			
			// For a cleanroom batch outscan, batchnumber must parse as a long. A non-numeric value
			// throws NumberFormatException before any database write.
			if (scanMode == 5 && scanType == 2 ) { 
				cleanroomBatchId = pdCleanroomBatch.getCleanroomBatchID(trans, Long.parseLong(batchnumber));
				routeAndDate = scanService.getRouteAndDateForUniqueItemOutscan(trans, cleanroomBatchId, uniqueItem);
				if (routeAndDate != null) {
					deliveryDateForBatch = getDeliveryDateForCleanroomBatch(uniqueItem, routeAndDate);
					deliveryRouteID = getDeliveryRouteForCleanroomBatch(uniqueItem, routeAndDate);
					setStopForUniqueItemRoute(trans, uniqueItem);
				}
			}
			
			// The route given by the caller is used only when no cleanroom route was found and the
			// item already has a route object. The route row is updated if it exists, otherwise it
			// is created with the item's ID as its key.
			if (routeAndDate == null && outgoingRouteID != -1 && outgoingRouteDate != null && uniqueItem.getUniqueItemRoute() != null){
				uniqueItem.getUniqueItemRoute().setLastOutDate(outgoingRouteDate);
				uniqueItem.getUniqueItemRoute().setLastOutRoute(new Route(outgoingRouteID));
				if(outgoingStopId > 0){
					uniqueItem.getUniqueItemRoute().setLastOutStop(new Stop(outgoingStopId));	
				}else{
					uniqueItem.getUniqueItemRoute().setLastOutStop(null);
				}

				if(pdUniqueItemRoute.existsUniqueItemRouteForUI(trans, uniqueItem.getID())){
					pdUniqueItemRoute.store(trans,uniqueItem.getUniqueItemRoute());
				}else{
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
				}
			}
			
			deliveryScan.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(trans,
					deliveryScan.getCustomerLink().getID(), deliveryScan.getProductLink().getID(), 
					deliveryScan.getBusinessUnit().getID()));

			// use the session's BU in case BU is not determined from customeractivities 
			if (deliveryScan.getInternalProcessingBU() == null) {
				if (session.getCurrentBusinessUnit() != null) {
					deliveryScan.setInternalProcessingBU(session.getCurrentBusinessUnit());
				}
			}

			// A plant process outside Indaut never gets route control or a packing note. Route
			// control is built only when a last-out route exists.
			if (plantProcess != null && !fromIndaut) {
				deliveryScan.setRouteControl(null);
				deliveryScan.setPackingNote(null);
			} else if ((scanByRoute || fromIndaut) && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute()!=null) {
					
					// Determine the Routecontrol here InDAut and OutScan, no Route = No Routecontrol
					Plant routePlant = null;					
					// The route plant is used only when the internal processing BU check is on and
					// the pool type is not 3; otherwise createRouteControl gets a null plant.
					if (checkForInternalProcessingBU && uniqueItem.getPoolItem() != 3) {
						if (uniqueItem.getBusinessUnit().getPlant() != null && uniqueItem.getBusinessUnit().getPlant().getID() > 0) {
							routePlant = uniqueItem.getBusinessUnit().getPlant();
						} else {
							// if no plant was found directly on BU refer to plant table
							long idPlant = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
							routePlant = new Plant(idPlant);
						}
					}
					
					try {
						if(AppServer.getInstance().isScansExtraloggingEnabled())
                            ExceptionHandlerServer.addToLog("BEFORE setting/creating routecontrol:  TIME: " + LocalDateTime.now().format(dateFormat));
						
						deliveryScan.setRouteControl(
								createRouteControl(trans, uniqueItem.getUniqueItemRoute().getLastOutRoute(), 
										uniqueItem.getUniqueItemRoute().getLastOutDate(), routePlant)
								);
                        if(AppServer.getInstance().isScansExtraloggingEnabled())
                            ExceptionHandlerServer.addToLog("AFTER setting/creating routecontrol:  TIME: " + LocalDateTime.now().format(dateFormat));
					} 
					catch(Exception ex){
						ExceptionHandlerServer.handle(ex);
						deliveryScan.setRouteControl(null);  
						System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
					}						
					
					// If Routecontrol determined set stop from UI
					if (deliveryScan.getRouteControl() != null && uniqueItem.getUniqueItemRoute() != null 
							&& uniqueItem.getUniqueItemRoute().getLastOutStop() == null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
						
						RouteStop rs = null;
						if(uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0)						
							rs = (RouteStop) uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
						
						Stop fStop = null;
						if (rs != null) {

							ArrayList<Stop> allStops = pdStop.getStopsPerRouteStop(trans, rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(),  deliveryScan.getDeliveryPointLink().getID());
							
							if (allStops != null && allStops.size() > 0) {
								// determine first stop record with stop number 
								for (Stop s : allStops) {
									// find first stop with same stop number. Route can have same stop multiple times
									if (s.getStopNumber() == rs.getStopNumber()) {
										fStop = s;
										break;
									}
								}
								
								if (fStop == null) {
									fStop = allStops.get(0);
								}
							}
						}
						
						if (fStop != null) {
							// set last out stop
							uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
						}
					}
			}
			if (fromStock) {
				deliveryScan.setFromStock(true);
				deliveryScan.setPreviousStay(null);
			} else {
				deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			}
			// A reason code is copied only for deliveries from stock. An explicit reasonCodeID
			// given by the caller overrides it further down.
			deliveryScan.setReasonCode((fromStock && uniqueItem.getUniqueItemFixedInfo() != null) 
					? uniqueItem.getUniqueItemFixedInfo().getReasonCode() : null);

			if (useBatchJob && (scanType == 22) && (session.getCurrentBatchJob() != null)) {
				deliveryScan.setPlantDepartment(
						session.getCurrentBatchJob().getPlantDepartment());
			}
			else {
				deliveryScan.setPlantDepartment(new PlantDepartment(plantDepID));
			}
			// Do not charge if the wearer employment has No regular Outscan set for its garment dispenser 
			if (fromMakeUniqueCOG) 
				deliveryScan.setChargeWashing(uniqueItem.getCustomer().isChargeWashFirstIssue());
			else {
				boolean noRegularOutscan = false;
				if (uniqueItem instanceof UniqueItemNonPool
						&& pdCustomerGarmentDispenser.isNoRegularOutscan(trans, uinp.getWearerEmployment().getID()))
					noRegularOutscan = true;
				deliveryScan.setChargeWashing(
						(!deliveryScan.isFromStock() || (uniqueItem.getCustomer().isChargeWashFirstIssue()))
								&& 
								!noRegularOutscan);
			}
			
			deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
			if (reasonCodeID != -1) {
				deliveryScan.setReasonCode(new ReasonCode(reasonCodeID));
			}
			
			// A transaction type of zero or less means the default outscan type.
			if (transactionTypeID <= 0)
				transactionTypeID = AppServer.getInstance().getTransactionTypeID("2", session.getLocale());		
			
			Scan scan = null;
			if(plantProcess == null) {
				 
				scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
				
				// incTimestamp moves the scan 2000 ms later than its base time, for example
				// 10:00:00.000 becomes 10:00:02.000, so it does not tie with an earlier scan of
				// the same item. However, the batch-job check that follows resets the time to the
				// imported timestamp when one is set.
				if (incTimestamp) {
					long value = importedTimestamp != null ? importedTimestamp.getTime() : System.currentTimeMillis();
					scan.setScanTimestamp(new Timestamp(value + 2000));
				}
				else if (importedTimestamp != null) {
					scan.setScanTimestamp(importedTimestamp);
				}
				if (session.getCurrentBatchJob() != null) {
					if (importedTimestamp != null) {
					scan.setScanTimestamp(importedTimestamp);
					}
				}
				// Days late are counted against the planned route date when scanning by route, and
				// against the planned delivery date otherwise. Each is set only when the planned
				// date is earlier.
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null && ABSUtil.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), uniqueItem.getUniqueItemRoute().getLastOutDate()) < 0) {
					scan.setDaysLate(ABSUtil.getDaysBetween(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), uniqueItem.getUniqueItemRoute().getLastOutDate()));
				}
				if (!scanByRoute && uniqueItem.getPlannedDeliveryDate() != null && ABSUtil.compareSQLDates(uniqueItem.getPlannedDeliveryDate(), currentDate) < 0) {
					scan.setDaysLate(ABSUtil.getDaysBetween(uniqueItem.getPlannedDeliveryDate(), currentDate));
				}
	
				scan.setQualityGrade(null);
				uniqueItem.setPlannedDeliveryDate(null);
				uniqueItemUpdatableFields.put("PlannedDeliveryDate", null);
			
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
				}
			} 
			else  {
				scan = uniqueItem.makeScan(null, transactionTypeID);
				scan.setBusinessUnit(delBU);
				if(fromIndaut) {
					scan.setScanStation(session.getWorkstationCode());
				}
				// A plant-process outscan needs importedTimestamp; if it is null, this line
				// throws.
				scan.setScanTimestamp(new Timestamp(importedTimestamp.getTime()));
				scan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
				if (newWearerEmploymentID != -1)
					scan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
				else
					scan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));

				scan.setDaysLate(0);
				scan.setYear(ABSUtil.getYearNumberOfWeek(importedDate));
				scan.setWeek(ABSUtil.getWeekNumber(importedDate));
				scan.setDayNo(ABSUtil.getABSDayOfWeek(importedDate));
			}
			
			// set Stay
			scan.setStay(new Stay(AppServer.getInstance().getStayID(1, 20, session.getLocale())));
			// issue date
			scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
			
			// The reason code on the scan is kept only for a stock delivery where the stay is 7 or
			// the previous stay is 1.
			if (!fromStock 
					|| ((uniqueItem.getStay().getID() != 7L) 
							&& (uniqueItem.getPrevStay().getID() != 1L))) {
				scan.setReasonCode(null);
				uniqueItem.setDeliveryFromStock(false);
			}

				if ((scanMode == 2) && (scanType != -1)) {
					scan.setBatchnumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
					// Set Batchnumber from Garmentbatch Record.
					deliveryScan.setBatchnumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
				}
				else if (scanMode == 3) {
					scan.setBatchnumber(batchnumber);//UIBatch
					deliveryScan.setBatchnumber(batchnumber);
				}
				else if (usePrintCrSticker) {
					scan.setBatchnumber(cleanroomBatchNumber);
				}
				if (scanMode == 5 && scanType == 2 ) { 
					// set the scan batchnumber to the cleanroombatch batchnumber
					scan.setBatchnumber(batchnumber);
					deliveryScan.setBatchnumber(batchnumber);
				}
			// If the column update fails, the error is logged and the scan records are still
			// written, so the item row can fall out of step with them.
			try {
				helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} 
			
				// The web-service transaction is created before the scan, so its scan ID is filled
				// in after pdScan.create below.
				webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U",-1);

			if(updateuniqueitemnonpool) { 
				pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool)uniqueItem);
			}
			if(status_change) {
				pdUniqueItemFixedInfo.updateLastIssueDate(trans, uniqueItem.getID(), uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
			}

			// Load the unique item route when it exists in the database but is not set on the unique item
			if (pdUniqueItemRoute.existsUniqueItemRouteForUI(trans,uniqueItem.getID()) && (uniqueItem.getUniqueItemRoute() == null)) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                try {
                    pdUniqueItemRoute.loadInfo(trans, uir, false);
                    uniqueItem.setUniqueItemRoute(uir);
                }
                catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
                }
			}
			
			if ((scanByRoute && uniqueItem.getUniqueItemRoute() != null) || (fromIndaut && uniqueItem.getUniqueItemRoute() != null)) {

				// Planned-out fields are cleared on an existing route because the outscan fulfils
				// the plan.
				if (uniqueItem.getUniqueItemRoute().getID() > 0 && pdUniqueItemRoute.existsUniqueItemRouteForUI(trans, uniqueItem.getUniqueItemRoute().getID())) {
					
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
					pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
				} else {
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
				}
			}
			if(fromIndaut && uniqueItem.getUniqueItemRoute() != null) {
				scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
			}
			
			if (updateFlags) {
				if (plantProcess == null) {
				// Set the flags according to the dialog options; plant process keeps its default flags
					if ((useBatchJob) && (session.getCurrentBatchJob() != null)) {
						updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScanSortBatch"));
					}
					else {
						updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"), true);
					}
				}
				pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());				
			}

		if (fromIndaut) { //IN DAUT
			if (session.getWorkstation() != null && session.getWorkstation().getPlantDepartment() != null) {
				deliveryScan.setPlantDepartment(session.getWorkstation().getPlantDepartment());
			}
		}
		
		deliveryScan.setScanStation(session.getWorkstationCode());

		try {
			// With the no-delivery-reasons module and a batch job that has a department, the
			// delivery scan row left by a rejected sort-batch outscan is reused. If no row was
			// updated, a new one is inserted.
			if(hasModuleNODELIVERYREASONS
			   && (session.getCurrentBatchJob() != null  && session.getCurrentBatchJob().getPlantDepartment() != null)){
				// update the delivery scan of a rejected outscan sort batch; create one if none was updated
				int rows = pdDeliveryScan.updateDeliveryScansForRejectedOutscanSortBatch(trans,uniqueItem,deliveryScan);
				if(rows == 0){
					pdDeliveryScan.create(trans, deliveryScan);
				}
			}else {
				pdDeliveryScan.create(trans, deliveryScan);
			}
		}catch(IntegrityConstraintException e) {		
			ExceptionHandlerServer.handleWithLogOnly(e, "Internal Processing Bu is set to session.bu:, due to the "
					+ "SQLIntegrityConstra+intViolationException "
					+ "InternalProcessingBU_id = "+(deliveryScan.getInternalProcessingBU() != null ? deliveryScan.getInternalProcessingBU().getID() : "")
					+ " session.bu_id = " + (session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID() : " ")
					+ " session.getWorkstation().getBusinessUnit() = "
					+ ((session.getWorkstation().getBusinessUnit() != null ? session.getWorkstation().getBusinessUnit().getID() : "")));
			BusinessUnit bu = null;
			if (session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getID() != -1) 
				bu = session.getCurrentBusinessUnit(); 
			else if (session.getWorkstation().getBusinessUnit() != null && session.getWorkstation().getBusinessUnit().getID() != -1) {
				bu = session.getWorkstation().getBusinessUnit(); 
			}
			deliveryScan.setInternalProcessingBU(bu);
			pdDeliveryScan.create(trans, deliveryScan);
		}

		if (plantProcess == null && updateFlags) {
			scan.setAllFlags(scanFlags);
		} 
		
		pdScan.create(trans, scan);
			
		pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());
			
		// Update Cleanroombatch content and status 
		
		if ((scanMode == 5) && (scanType == 2)) {

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatchId, 9);
			sc.addCondition("UNIQUEITEM", 1, uniqueItem.getID(), 9);
			ArrayList crbc = pdCleanroomBatchContent.getCollection(trans, sc);
			CleanroomBatchContent cleanroomBatchContent = null;
			CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);			
		 
			if (crbc.isEmpty()) {
				cleanroomBatchContent = new CleanroomBatchContent(); 
				cleanroomBatchContent.setCleanroomBatch(cb);
				cleanroomBatchContent.setUniqueItem(uniqueItem);
				cleanroomBatchContent.setScanningWorkstation(session.getWorkstation());
				cleanroomBatchContent.setInscanRecord(null);
				cleanroomBatchContent.setOutscanRecord(scan);
				CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
				// The customer record is looked up or created only when a delivery date is known.
				// Otherwise the content is linked to an empty CleanroomBatchCustomer.
				if (deliveryDateForBatch != null || outgoingRouteDate != null) {
					Date deliveryDate = deliveryDateForBatch != null ? deliveryDateForBatch : outgoingRouteDate;
					long delRouteId = deliveryRouteID == -1 ? outgoingRouteID : deliveryRouteID;
					crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomerID(trans, uniqueItem.getDistributionPointID(), cleanroomBatchId, delRouteId, deliveryDate);
					if (crbcust == null) {
						crbcust = createCleanroomBatchCustomerRecord(trans, uniqueItem, cleanroomBatchId, deliveryDate, delRouteId);
					}
				}


				cleanroomBatchContent.setProductWeight(productWeight);
				cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
				cleanroomBatchContent.setCustomerContainer(container);
				
				pdCleanroomBatchContent.create(trans, cleanroomBatchContent);
			} else {
				cleanroomBatchContent = (CleanroomBatchContent)crbc.get(0);
				pdCleanroomBatchContent.updateColumn(trans, "CleanroomBatchContent", "OUTSCANRECORD_ID", cleanroomBatchContent.getID(), scan.getID());
				pdCleanroomBatchContent.updateColumn(trans, "CleanroomBatchContent", "SCANNINGWORKSTATION_ID", cleanroomBatchContent.getID(), session.getWorkstation().getID());
			}
			cb.setBatchStatus(8);
			
			try {
				pdCleanroomBatch.changeCleanroomBatchStatus(trans, cb);
			} catch(SQLException e) {
				ExceptionHandler.handle(e);
			}
		}
		
		// Creating BatchJobContent and BatchJobCpl for reporting.				
		if (useBatchJob) {
			// The next delivery date starts from tomorrow. If the lookup fails, the date stays
			// null, and it is used only when no outscanDate is given.
			if (session.getCurrentBatchJob() != null) {
				Department dep = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
				
				Date deliveryDate = null;
				try {
					deliveryDate = contractService.getNextDeliveryDateWithRouteStop( trans,
							ABSUtil.getDatePlusDays(currentDate, 1), dep.getCustomer().getID(), dep.getID(), 0, true,
							((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID());
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				}
				
				// create batchjobcontent and batchjobcpl record for reporting
				try {
				if (outscanDate != null) {
					createBatchJobContentAndCpl(trans, dep, outscanDate, uniqueItem, true, scanType, deliveryScan);
				} else {
					createBatchJobContentAndCpl(trans, dep, deliveryDate, uniqueItem, false, scanType, deliveryScan);
				}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				
			}
			// create record(s) in Optima History table
			createOptimaHistory(trans, uniqueItem.getProduct(), 1.0, true);
		}
		
		// DVT
		if (useDVTSortingSystem && !"NAF".equals(AppServer.getInstance().getDatabaseCode())) {
			pdSortBatch.updateSortBatchForOutscan(trans, uniqueItem.getID(),true);
		}
		//STI
		if (hasSortingSupport) {
			pdSortBatch.updateSortBatchForOutscan(trans, uniqueItem.getID(),false);
		}
		
		// Adding record to GarmentBatchScan table 
		if ((scanMode == 2) && (scanType != -1)) {
			if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
				pdGarmentBatchSort.create(trans, currentGarmentBatch.getCurrentGarmentBatchSort());
			}

			// Get latest deliverydate possible
			if (lastDeliveryDate == null || ABSUtil.compareSQLDates(lastDeliveryDate, new Date(System.currentTimeMillis())) < 0) {
				// Try to determine planned delivery date again based on current date
				Department dep = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
				try {
					int deliveryDetermination = getDeliveryDetermination();
					if (deliveryDetermination == 0)
						lastDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(trans,
								ABSUtil.getDatePlusDays(currentDate, 1), dep.getCustomer().getID(), dep.getID(), 0, true,
								((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID());
					else {
						ProductListPerCustomer plpc = 
							pdProductListPerCustomer.getProductListPerCustomer(
								trans, currentDate, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), 
								uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
						if (plpc != null) {
							long param_plpc_id = plpc.getID();
							String param_log = "N";
							UniqueItemRoute uniqueitemroute= pdUniqueItemRoute.determineDeliveryDateRouteClean(trans,
								((UniqueItemNonPool)uniqueItem).getBusinessUnit().getPlant().getID(), 
								((UniqueItemNonPool)uniqueItem).getCustomer().getID(), 
								((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID(), 
								((UniqueItemNonPool)uniqueItem).getDepartment().getID(), 
								((UniqueItemNonPool)uniqueItem).getProduct().getTypeOfMerchandise(), 
								currentDate, param_plpc_id, ((UniqueItemNonPool)uniqueItem).getDistributionPointID(),param_log, false);
						
							lastDeliveryDate = uniqueitemroute.getPlannedOutDate();
						}
						else {
							throw(new ScanException(res.getString("msgNoPLPC")));
						}
					}
				} catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				}
			}
			GarmentBatchScan gbsc = new GarmentBatchScan(-1);
			gbsc.setGarmentBatch(currentGarmentBatch);
			gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
			gbsc.setUniqueItem(uniqueItem);
			gbsc.setDeliveryDate(lastDeliveryDate);
			gbsc.setScanType(1);			
			try {
				pdGarmentBatchScan.create(trans, gbsc);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			}
			pdGarmentBatch.load(trans, currentGarmentBatch);
			// The first outscan into a garment batch below status 3 moves it to status 3, and its
			// delivery date is lowered to the earliest scan date.
			if (currentGarmentBatch.getBatchStatus() < 3) {
				if (currentGarmentBatch.getDeliveryDate() == null || 
				ABSUtil.compareSQLDates(currentGarmentBatch.getDeliveryDate(), gbsc.getDeliveryDate()) > 0) {
					currentGarmentBatch.setDeliveryDate(gbsc.getDeliveryDate());
				}
				currentGarmentBatch.setBatchStatus(3);					
				pdGarmentBatch.store(trans, currentGarmentBatch);
			} 
		}
			// Update the temporary Contract Rental with enddate
			contractService.setTemporaryRentStopEndDate(trans, uniqueItem, currentDate);

			
			return deliveryScan;
		} else {
			// In a rejected outscan, incTimestamp uses the base time without the 2000 ms shift.
			transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());
			Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);

			if (updateFlags) {
				if ((useBatchJob) && (session.getCurrentBatchJob() != null)) {
					updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScanSortBatch"));
				}
				else {
					updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
				}
				scan.setAllFlags(scanFlags);
			}
			if(incTimestamp) {
				long value = importedTimestamp != null ? importedTimestamp.getTime() : System.currentTimeMillis();
				scan.setScanTimestamp(new Timestamp(value));
			}
			pdScan.create(trans, scan);
			return null;			
		}
	}	

}
