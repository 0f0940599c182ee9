package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.Calendar;
import obvatia.bl.product.WebOrderLine;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.applicationaccess.SendOnSiteSoilScanByEmail;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.garment.MoveStockProcess;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Supplier;
import obvatia.dal.TransactionManager;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.delivery.DeliveryNoteProcessing;

// Overloads for outscan processing and a helper that creates an inscan for an outscan sort batch.
public class ScanProcesses extends ScanProceduresHelper {

  public ScanProcesses(Session session, PlantProcess plantProcess, Transaction trans) throws ServerArchipelException {
    super(session, plantProcess, trans);
  }

    /**
     * Runs a full outscan for the item with flags updated, transaction type 0 and scan type -1;
     * the DeliveryScan result is discarded.
     */
    public void processGDOutScan(Transaction trans, UniqueItem uniqueItem, boolean incTimestamp, BusinessUnit delBU, 
            Timestamp importedTimestamp, long newWearerEmploymentID) throws ServerArchipelException {
        ScanProcesses.this.processOutScan(trans, uniqueItem, null, true, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, true, 0L, -1);
    }

    /**
     * Outscan with no delivering business unit, no imported timestamp and wearer employment -1;
     * flags are updated.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, int scanType) throws ServerArchipelException  {
      return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, scanType);
    }

    /**
     * The only overload that passes an outgoing route, date, stop, container and weight; the other
     * paths use -1, null and 0.0 for these.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber,
            int scanType, long outgoingRouteID, Date outgoingDate, long outgoingStopId, String container, double weight) throws ServerArchipelException  {
      return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, 
              cleanroomBatchNumber, false, null, -1L, scanType, outgoingRouteID, outgoingDate, outgoingStopId, false, container, weight);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber, int scanType)
            throws ServerArchipelException {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, 
                null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, scanType);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, 
            String cleanroomBatchNumber, Date outscanDate, int scanType) throws ServerArchipelException {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, 
                null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, false, outscanDate, -1L, scanType);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, int scanType) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, delBU, 
                importedTimestamp, newWearerEmploymentID, true, 0L, scanType);
    }

    /**
     * Passes fromMakeUniqueCOG through. The route, date, stop, container and weight take the same
     * defaults as the shorter overloads: -1, null and 0.0.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, int scanType, boolean fromMakeUniqueCOG) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, delBU,
                importedTimestamp, newWearerEmploymentID, true, 0L, null, false, null, -1L, scanType, -1L, null, -1L, fromMakeUniqueCOG, null, 0.0);
    }

    /**
     * transactionTypeID and updateFlags are caller-supplied here, unlike the shorter overloads,
     * which fix them at 0 and true.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, int scanType) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp,
                newWearerEmploymentID, updateFlags, transactionTypeID, null, scanType);
    }
    
    protected void createInscanForOutscanSortBatch(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
         long stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
         // The inscan is created only when batch jobs are enabled, a batch job is running, and the
         // item sits in the stay looked up by (1, 20); any other item leaves this method
         // unchanged.
         if (useBatchJob && session.getCurrentBatchJob() != null && uniqueItem.getStay().getID() == stayID) {
             DeliveryPoint delPoint = null;
             // The cast assumes every item in that stay is a UniqueItemNonPool with a wearer
             // employment; a pool item would fail here with a ClassCastException.
             WearerEmployment wEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
             // The delivery point is taken from the first source present, in this order: the
             // employment itself, then its garment dispenser, then its locker. If none is set,
             // delPoint stays null.
             if (wEmp.getDeliveryPoint() != null)
                 delPoint = wEmp.getDeliveryPoint();
             else if (wEmp.getGarmentDispenser() != null)
                 delPoint = wEmp.getGarmentDispenser().getDeliveryPoint();
             else if (wEmp.getLocker() != null)
                 delPoint = wEmp.getLocker().getDeliveryPoint();
             if (uniqueItem.getUniqueItemRoute() == null)
                uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
             // The route object is created first so fillInRoute and fillPlannedOutRoute always
             // have a route to write into; items without one would otherwise reach them with none.
             RouteStop rs = fillInRoute(trans, uniqueItem);
  		     fillPlannedOutRoute(trans, uniqueItem, rs);
             // The inscan runs only after the route and planned out route are filled, so it sees
             // the item's current route stop.
             processInScan(trans, uniqueItem, null, true, null, null, false, true, null, null, 0.0);
         }
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, int scanType) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, 
            scanFlags, accept, incTimestamp, delBU, importedTimestamp,newWearerEmploymentID, updateFlags, transactionTypeID,
            cleanroomBatchNumber, false, scanType);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
            Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags,
            long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, int scanType) throws ServerArchipelException {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, 
            scanFlags, accept, incTimestamp, delBU, importedTimestamp,newWearerEmploymentID, updateFlags, transactionTypeID,
            cleanroomBatchNumber, fromIndaut, null, -1L, scanType);
    }

    /**
     * All chained overloads end here, with outgoing route and stop -1, date and container null,
     * weight 0.0 and fromMakeUniqueCOG false.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem,
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
            Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags,
            long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, Date outscanDate, long reasonCodeID, int scanType) throws ServerArchipelException {
        return ScanProcesses.this.processOutScan(trans, uniqueItem,
                scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, updateFlags, transactionTypeID, cleanroomBatchNumber,
                fromIndaut, outscanDate, reasonCodeID, scanType, -1L, null, -1L, false, null, 0.0);
    }

	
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
			if ((scanMode == BATCH_MODE_GARMENTSORT) && (scanType != -1)) {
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
			if (scanMode == BATCH_MODE_CLEANROOMBATCHES && scanType == 2 ) { 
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

				if ((scanMode == BATCH_MODE_GARMENTSORT) && (scanType != -1)) {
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
				if (scanMode == BATCH_MODE_CLEANROOMBATCHES && scanType == 2 ) { 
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
		
		if ((scanMode == BATCH_MODE_CLEANROOMBATCHES) && (scanType == 2)) {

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
		if ((scanMode == BATCH_MODE_GARMENTSORT) && (scanType != -1)) {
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

    /**
     * Creates cleanroombatchcustomer record
     *
     * @throws ServerArchipelException
     */
    private CleanroomBatchCustomer createCleanroomBatchCustomerRecord(Transaction trans,
                                                                      UniqueItem uniqueItem, long cleanroomBatchId,
                                                                      Date deliveryDate, long delRouteId) throws ServerArchipelException {
        CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
        // set fields
        crbcust.setDistributionPoint(new DistributionPoint(uniqueItem.getDistributionPointID()));
        crbcust.setDeliveryDate(deliveryDate);
        crbcust.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
        // -1 means no delivery route, so the record is saved without one.
        if (delRouteId != -1) {
            crbcust.setDeliveryRoute(new Route(delRouteId));
        }
        // save in db
        pdCleanroomBatchCust.create(trans, crbcust);

        return crbcust;
    }

    /**
     * while selling (rondrit) we must set stop in uniqueItemRoute depending on
     * last delivery route where UI existed
     *
     * @throws ServerArchipelException
     */
    private void setStopForUniqueItemRoute(Transaction trans, UniqueItem uniqueItem)
            throws ServerArchipelException {
        // With no route info or no last out route the stop stays null, so an existing route always
        // ends up with a cleared stop in that case.
        Stop stop = null;
        // get stop for delivery pointID for out delivery route last customer and deliveryroute
        long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(trans, uniqueItem.getDistributionPointID());
        // select from previous delivery methods and use same route; if route null then no stop can be fond either
        if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
            stop = pdStop.getStopForCustomerForRoute(trans, uniqueItem.getCustomer().getID(), uniqueItem.getUniqueItemRoute().getLastOutRoute().getID()
                    , uniqueItem.getUniqueItemRoute().getLastOutDate(), deliveryPointID);
        }
        if (stop != null)
        {
            uniqueItem.getUniqueItemRoute().setLastOutStop(stop);
        } else if (uniqueItem.getUniqueItemRoute() != null) {
            uniqueItem.getUniqueItemRoute().setLastOutStop(null);
        }
    }

    /**
     * Every non-null route in the map's value order overwrites the result and the last out route,
     * so the last non-null value wins; with no non-null values the result stays -1 and the last
     * out route is left as it was. The value order is the map's own, so which route is last
     * depends on the map type passed in.
     */
    private long getDeliveryRouteForCleanroomBatch(UniqueItem uniqueItem, Map<Date, Long> routeAndDate) {
        long routeDeliveryID = -1;
        // get LastOut data
        Collection<Long> ccBatches = routeAndDate.values();
        for (Long routeID : ccBatches) {
            if (routeID != null) {
                routeDeliveryID = routeID.longValue();
                // set also lastoutroute
                if (uniqueItem.getUniqueItemRoute() != null) {
                    uniqueItem.getUniqueItemRoute().setLastOutRoute(
                            new Route(routeID.longValue()));
                }
            }
        }
        return routeDeliveryID;
    }

    /**
     * Only the first key the map yields is used and also stored as last out date; an empty map
     * returns null and leaves the last out date untouched.
     */
    private Date getDeliveryDateForCleanroomBatch(UniqueItem uniqueItem, Map<Date, Long> routeAndDate) {
        Date deliveryDate = null;
        // set also lastout date
        Iterator iterator = routeAndDate.keySet().iterator();
        if (iterator.hasNext()) {
            deliveryDate = (Date) iterator.next();
            if (uniqueItem.getUniqueItemRoute() != null) {
                uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
            }
        }
        return deliveryDate;
    }

    /* Cache of delivery point codes by delivery point link id */
    private HashMap<Long, String> htDelPointCodes = new HashMap<Long, String>();

    /**
     * A missing code is stored as "", so a lookup that returned null is cached and not queried
     * again.
     */
    private String retrieveDeliveryPointCode(Transaction trans, long deliveryPointLinkId) throws ServerArchipelException {
        Long key = deliveryPointLinkId;
        String code = htDelPointCodes.get(key);
        if (code == null) {
            // The id is a long concatenated into the SQL text, so only digits and a sign can enter
            // the statement.
            code = (String) pdDeliveryPoint.selectOneColumnGeneric(trans, "SELECT d.code FROM deliverypoint_link d WHERE d.deliverypoint_link_id = "
                    + deliveryPointLinkId + " ");
            if (code == null) code = "";
            htDelPointCodes.put(key, code);
        }
        return code;
    }

    /* Cache of distribution point numbers by distribution point link id */
    private HashMap<Long, Long> htDistribPointNumbers = new HashMap<Long, Long>();

    /**
     * A missing number is cached as -1, so callers see -1 for an unknown distribution point and
     * the query runs once per id.
     */
    private long retrieveDistribPointNumber(Transaction trans, long distributionPointId) throws ServerArchipelException {
        Long key = distributionPointId;
        Long number = htDistribPointNumbers.get(key);
        if (number == null) {
            BigDecimal bigNr = (BigDecimal) pdDistributionPoint
                    .selectOneColumnGeneric(
                            trans,
                            " SELECT d.distributionpointnumber FROM distributionpoint_link d WHERE d.distributionpoint_link_id = "
                                    + distributionPointId + " ");
            // The column arrives as BigDecimal; longValue drops any fraction, e.g. 12.7 becomes
            // 12.
            number = bigNr == null ? null : bigNr.longValue();
            if (number == null) number = -1L;
            htDistribPointNumbers.put(key, number);
        }
        return number;
    }

    /**
     * same as other function but with a given packing note id
     *
     * @param pnID <> -1
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans, long uiID,
                                                                 ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException {
        // Transaction type "2" and line update true are fixed; timestamp, date, import dp and fm
        // stay null.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, "2", true, null, null, null, null, pnID);
    }

    /**
     * same as other function: transaction type "2", updates the packingnoteline,
     * packing note taken from the packing note line
     *
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException {
        // Passes -1 as pnID, so the packing note id is taken from pnl, which must then have its
        // packing note set.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, "2", true, null, null, null, null, -1);
    }

    /**
     * same as other function but with given transaction type and packingnoteline update flag,
     * packing note taken from the packing note line
     *
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, String transactionType,
                                                                 boolean updatePackingNoteLine) throws ServerArchipelException, ScanException {
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionType, updatePackingNoteLine, null,
                null, null, null, -1);
    }

    /**
     * same as other function: set timestamp, current date, import dp and import fm to reduce dal calls;
     * put-up type is not set
     *
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, String transactionType,
                                                                 boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
                                                                 DistributionPoint importDP, FinishingMethod importFM, long pnID) throws ServerArchipelException, ScanException {

        // Put-up type flag is passed as false.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionType, updatePackingNoteLine, timestamp, currentDate,
                importDP, importFM, pnID, false);

    }

    /**
     * This retrieves the current packingnote, loads it from db if it is not current, and then starts processoutscan
     *
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, String transactionType,
                                                                 boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
                                                                 DistributionPoint importDP, FinishingMethod importFM, long pnID, boolean setPutUpType) throws ServerArchipelException, ScanException {

        // use the given packing note id, otherwise the one of the packing note line
        long id = pnID != -1 ? pnID : pnl.getPackingNote().getID();
        PackingNote pn = scanService.getScanProcedures().getCurrentPackingNote(id);
        if (pn == null) {
            pn = new PackingNote(id);
            pdPackingNote.load(trans, pn);
            addPN(pn);
        }
        // The line is repointed to the shared instance, so status changes below and in the final
        // overload act on the registered note, not on a separate copy.
        pnl.setPackingNote(pn);

        // set also status
        if (statusChanged) {
            // Status "20" for type "PN" is looked up for the session locale; pn and the line's
            // packing note are the same object here, so both setters write the same status.
            Status st = new Status(AppServer.getInstance().getStatusID("PN", "20", session.getLocale()));
            pn.setStatus(st);
            pnl.getPackingNote().setStatus(st);
        }

        // Hands over the resolved PackingNote object instead of an id; pnID and the line's note
        // are not read again past this point.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionType, updatePackingNoteLine,
                timestamp, currentDate, importDP, importFM, pn, setPutUpType);
    }

    /**
     * Processes an out-scan of the specified unique item on a delivery note.
     *
     * When the scan is accepted, the unique item information is updated, a delivery scan and a scan
     * record are created, and the packing note line, pack contents and delivery labels are handled.
     * When it is not accepted, only a scan record is created.
     *
     * @param trans Data access transaction.
     * @param uiID ID of the unique item.
     * @param scanFlags List of flags to be linked with the scan.
     * @param accept Flag indicating whether the item should be saved to database where it has been
     * out scanned (for rental and pool items).
     * @param customerID Customer ID to be linked with the scan.
     * @param pnl Packing note line linked to the scan.
     * @param statusChanged Flag indicating whether the packing note must be stored as well.
     * @param transactionType Type of scan transaction.
     * @param updatePackingNoteLine Flag indicating whether the packing note line must be updated.
     * @param timestamp The requested timestamp of the out-scan.
     * @param currentDate The requested date of the out-scan.
     * @param importDP Distribution Point to be used as current distribution point
     * @param importFM Finishing method to be used as current finishing method
     * @param pn Packing note of the delivery.
     * @param setPutUpType Flag indicating whether the put up type of the packing note line must be set.
     * @return map from the packing note line ID (-1 if none) to the list of queued labels.
     * @throws obvatia.exceptions.ServerArchipelException
     * @throws obvatia.bl.scan.ScanException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans, long uiID,
            ArrayList scanFlags, boolean accept, long customerID,
            PackingNoteLine pnl, boolean statusChanged, String transactionType, boolean updatePackingNoteLine,
            Timestamp timestamp, Date currentDate, DistributionPoint importDP, FinishingMethod importFM, PackingNote pn, boolean setPutUpType) throws ServerArchipelException, ScanException {

        HashMap<Long, ArrayList> hm = new HashMap<Long, ArrayList>();

        long webServiceTransactionID = -1;
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

        ArrayList<PrintQueue> labelsList = new ArrayList<PrintQueue>();

        // A missing item right after the session reconnected means the scan went to a new server,
        // so the user is asked to scan again.
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "."
            + " " + res.getString("msgScanAgain"));
        }

        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

        // Only pool items can be out-scanned on a delivery note; a null item also fails this
        // check.
        if (!(currentUniqueItem instanceof UniqueItemPool)) {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }

        // Route-based scanning is only considered when there is no plant process.
        boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;

        char countWashesAt = getCountWashesAt();

        int outscanAllowHourInterval = getOutscanAllowHourInterval();

		// if we need to block the item told off, put the automatic flag to Put aside
        Flag flagMaxWashes;

        // The automatic flag of type 1 is put on items that reach their maximum number of washes.
        flagMaxWashes = getAutomaticFlag(trans, 1);

        UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;

        pdUniqueItem.loadInfo(trans, uniqueItem);
        
       
        if (accept) {

            DistributionPoint dp = uniqueItem.getDistributionPoint();
            
            int m_GeneralPoolOrdering = 0;
            
            // A general pool dispenser transaction (type 21) is only written for items with no
            // related customer. The interface value 6 suppresses it.
            if (uniqueItem.getRelatedCustomer() == null && dp != null) {

                pdDistributionPoint.loadRelatedInfo(trans, dp);

                GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());

                if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, dp.getDepartment().getCustomer().getID())) {

                        CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(dp.getDepartment().getCustomer().getID());
                        pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                        m_GeneralPoolOrdering = cgd.getGeneralPoolOrdering();
                        if (cgd.getInterfaceI() != 6) {
                            long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
                            Timestamp now = new Timestamp(System.currentTimeMillis());
                            GDTransaction gdTransaction = new GDTransaction();
                            gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                            gdTransaction.setGdTransactionType(21);
                            gdTransaction.setCreationDate(now);
                            gdTransaction.setStatus(new Status(gdTransactionStatusID));
                            gdTransaction.setGarmentDispenserCode(gd.getCode());
                            gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                            // With no earlier out-scan, today's date is used as the last issue
                            // date.
                            gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSUtil.fromTimestampToDate(now) : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                            gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                            gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                            gdTransaction.setNumberOfWashings(0);
                            gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                            // The dispenser transaction starts with zero washes, zero changes per
                            // week and zero credit, and is marked neither personalized nor
                            // customer owned.
                            gdTransaction.setChangesPerWeek(0);
                            gdTransaction.setPersonalizedItem(false);
                            gdTransaction.setCredit(0);
                            gdTransaction.setCustomerOwned(false);
                            pdGDTransaction.create(trans, gdTransaction);
                        }
                }
            }

            // Missing timestamp or date default to now, so every later step has a value.
            if (timestamp == null) {
                timestamp = new Timestamp(System.currentTimeMillis());
            }

            if (currentDate == null) {
                currentDate = new Date(System.currentTimeMillis());
            }

            boolean fromStock = uniqueItem.isDeliveryFromStock();

            boolean status_change = false;

            boolean updateuniqueitemnonpool = false;

            uniqueItem.setLastOutScanDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);

            uniqueItem.setActiveStockLocation(null);

            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);
            long stayID = 0L;

            // Pool item value 3 takes stay 3/20 and also gets status OR/40. All other pool items
            // take stay 1/20.
            if (uniqueItem.getPoolItem() == 3) {
                stayID = AppServer.getInstance().getStayID(3, 20, session.getLocale());
            } else {
                stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
            }
            uniqueItem.setStay(new Stay(stayID));
            if (uniqueItem.getPoolItem() == 3) {
                uniqueItem.setPrevStatus(uniqueItem.getStatus());

                    long statusID = AppServer.getInstance().getStatusID("OR", "40", session.getLocale());
                    Status status = new Status(statusID);
                    status.setStatusType("OR");
                    status.setCode("40");
                    uniqueItem.setStatus(status);
                    
                uniqueItem.setStatusChangeDate(timestamp);

            }

            // A wash is counted on out-scan when washes are counted at 'O'. When they are counted
            // at 'I', it is only counted when an out-scan hour interval is set and the item was
            // already in the outgoing stay.
            if (countWashesAt == 'O' || ((countWashesAt == 'I') && (outscanAllowHourInterval > 0) && (uniqueItem.getPrevStay().getID() == stayID))) {

                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);

                int maxWashes = getMaxWashes(trans, uniqueItem,null);

                if (getUseTreatmentCheck() == 1 && AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BUNDLESORT")) {
                    //treatment check if we should treat and change wash program if necessary

                    UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                    fromUniqueItemToUniqueBundleScanInfo(trans, uniqueItem, uisi);
                    treatmentCheckNeeded(trans, uisi);

                } else if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null) {

                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    uif.setDbFlag('I');

                    if (uniqueItem.getAllUniqueItemFlags() == null) {
                        uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                    }
                    if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                        uniqueItem.getAllUniqueItemFlags().add(uif);
                    }


                }
            }

            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setPlannedDeliveryDate(null);

            if (uniqueItem.getDistributionPoint() != null) {
                uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
            }

            long finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(trans, customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1);

            int ssAllowChangeFMForPool = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWCHANGEFMFORPOOL");
            // When finishing method changes for pool items are not allowed (setting 0), the
            // product list finishing method wins. The packing note line's method is only a
            // fallback when no product list entry is found (result below zero).
            if (ssAllowChangeFMForPool == 0) {
                if ((finishingMethodPLPC < 0) && (pnl != null) && (pnl.getFinishingMethod() != null)) {
                    finishingMethodPLPC = pnl.getFinishingMethod().getID();
                }
                if (pnl != null) {
                    uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                    pdDistributionPoint.loadInfo(trans, uniqueItem.getDistributionPoint());

                    pdDepartment.loadInfo(trans, uniqueItem.getDistributionPoint().getDepartment());
                    uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                } else {
                    uniqueItem.setDistributionPoint(importDP);
                    uniqueItem.setFinishingMethod(importFM);
                }
            } else if (pnl != null) {
                if (pnl.getFinishingMethod() == null) {
                    pnl.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                }
                uniqueItem.setFinishingMethod(pnl.getFinishingMethod());
                uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                pdDistributionPoint.loadInfo(trans, uniqueItem.getDistributionPoint());
                pdDepartment.loadInfo(trans, uniqueItem.getDistributionPoint().getDepartment());
            } else {
                finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(trans, customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1);

                uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                uniqueItem.setDistributionPoint(importDP);
            }

            // A pending loan is closed as returned with one more piece before any new loan is
            // attached.
            if (uniqueItem.getUnrelatedLoan() != null) {
                UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
                pdUnrelatedLoan.loadInfo(trans, unrelatedLoan);
                unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
                unrelatedLoan.setReturnDate(currentDate);
                pdUnrelatedLoan.storeInfo(trans, unrelatedLoan);
                uniqueItem.setUnrelatedLoan(null);
            }

            // Packing notes of origin 5 link the item to the unrelated loan of the line, if there
            // is one.
            if (pnl != null && pnl.getPackingNote().getOrigin() == 5) {
                UnrelatedLoan unrelatedLoan = pdUnrelatedLoan.getUnrelatedLoanForPackingNoteLine(trans, pnl.getID());
                if (unrelatedLoan != null) {
                    uniqueItem.setUnrelatedLoan(unrelatedLoan);
                }
            }

            DeliveryScan deliveryScan = new DeliveryScan();

            fillDeliveryScan(trans, deliveryScan, uniqueItem, pnl, timestamp, customerID, importDP, fromStock);

            // A delivery scan whose distribution point differs from the packing note's is
            // overwritten with the packing note's point, so the delivery is always booked against
            // the note; the mismatch is only logged.
            if (deliveryScan.getDistributionPointLink().getID() != pn.getDistributionPoint().getID()) {
                ExceptionHandlerServer.addToLogOnly("--processOutScanOnDeliveryNote, find ds.distrpoint!=pn.distrpoint. Fixed by updating ds with pn.distributionpoint: " + pn.getDistributionPoint().getID());
                deliveryScan.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
            }


            if (importDP != null && scanByRoute) {
                Route outgoingRoute = null;
                Date routeDate = currentDate;
                try {
                    DeliveryPoint delPoint = new DeliveryPoint(deliveryScan.getDeliveryPointLink().getID());
                    boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, delPoint.getID(), plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) != 0;
                    // Looks ahead at most 365 times for a delivery date that has a route stop. The
                    // loop is skipped entirely when the customer has no route stops for this
                    // delivery point and plant, so it cannot spin for nothing.
                    for (int count = 0; (hasStops) && (count < 365) && (outgoingRoute == null); count++) {

                        routeDate = deliverySchemeProcedures.getNextDeliveryDate(trans, routeDate, customerID, -1, 2, false);

                        RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, routeDate, customerID, delPoint.getID(), plantProcess == null ? null : plantProcess.getPlant(), 0);
                        if (routeStop != null) {
                            outgoingRoute = routeStop.getRoute();
                            ArrayList rs = new ArrayList();
                            rs.add(routeStop);
                            outgoingRoute.setAllRouteStops(rs);
                        } else {
                            // When no stop exists on the returned date, one day is added so the
                            // next lookup starts past it; otherwise the same date could come back
                            // again.
                            routeDate = ABSUtil.getDatePlusDays(routeDate, 1);
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                if (outgoingRoute != null) {
                    deliveryScan.setRouteControl((RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, outgoingRoute.getID(), routeDate));
                }
            }

            long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale());

            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);

            fillScan(scan, uniqueItem, pnl, timestamp, customerID, importDP);

            // The item is stored before the web service transaction is created. The transaction
            // receives the scan ID only after the scan exists.
            pdUniqueItem.storeInfo(trans, uniqueItem);

            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1);

            pdUniqueItemLoss.updateReturnedDateForInscan(trans, uniqueItem.getID(), new Date(System.currentTimeMillis()));

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));

            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            pdDeliveryScan.create(trans, deliveryScan);

            scan.setAllFlags(scanFlags);

            pdScan.create(trans, scan);

            pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());

            // Pack contents are only updated for pool item value 3.
            if (uniqueItem.getPoolItem() == 3) {
                updatePackContentsForOutscanDeliveyNotes(trans, uniqueItem.getID(), finishingMethodPLPC, customerID, pnl, pn, currentDate, timestamp, importDP, transactionTypeID, webServiceTransactionID);
            }

            int settingPackLabelPrinting = 0;

            try {
                settingPackLabelPrinting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PACKLABELPRINTING");

            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                settingPackLabelPrinting = 0;
            }

            UniqueORPack up = null;
            if ((settingPackLabelPrinting > 0) && (uniqueItem.getPoolItem() == 3)) {
                up = new UniqueORPack(uniqueItem.getID());
                pdUniqueORPack.load(trans, up);
                if (up.getAssemblePackingNoteLine() != null) {
                    PackingNoteLine pnlAssembled = up.getAssemblePackingNoteLine();
                    pdPackingNoteLine.load(trans, pnlAssembled);
                    // The item was assembled for another packing note line and is now delivered on
                    // this one, so the assembled counts of both lines must be moved across.
                    if (pnl.getID() != pnlAssembled.getID()) {

                        // This line already has as many assembled items as it must deliver. A not
                        // yet delivered pack assembled for this line is then swapped onto the old
                        // line, so both counts stay unchanged.
                        if (pnl.getAssembledQuantity() >= pnl.getToBeDeliveredAmount()) {
                            // Only an ID above zero means such a pack was found; otherwise the old
                            // line loses one assembled item and this line gains one.
                            long m_SwapPACK_ID = pdUniqueORPack.findNotDeliveredUniqueORPackIdForPackingNoteLine(trans, pnl.getID());
                            if (m_SwapPACK_ID > 0) {
                                pdUniqueORPack.updateColumn(trans, "UNIQUEORPACK", "UNIQUEITEM_ID", m_SwapPACK_ID, "ASSEMBLYPACKINGNOTELINE_ID", pnlAssembled.getID(), 2);
                            } else {
                                //if PnL of Assembled data is greater than Delivered data we need to update PnL with correct Assembled Qty
                                if (pnlAssembled.getAssembledQuantity() > 0) {
                                    pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                    pdPackingNoteLine.store(trans, pnlAssembled);
                                }
                                pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                            }
                        } else {
                            if (pnlAssembled.getAssembledQuantity() > 0) {
                                //if PnL of Assembled data is greater than Delivered data we need to update PnL with correct Assembled Qty
                                pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                pdPackingNoteLine.store(trans, pnlAssembled);
                            }
                            pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                        }

                        // The pack now points to the delivering line; it is stored after the
                        // packing note line update below.
                        up.setAssemblePackingNoteLine(pnl);
                    }
                }

            }

            long id = -1;

            if (updatePackingNoteLine) {

                if (setPutUpType) {
                    pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()));
                }

                // A line with an ID above zero already exists and is updated in place. Otherwise
                // it is first filled from the delivery scheme and then created, and the new ID
                // becomes the key of the result map.
                if (pnl.getID() > 0) {

                    pdPackingNoteLine.store(trans, pnl);
                    id = pnl.getID();
                } else {

                    deliveryService.createPackingNoteLinePerDeliveryScheme(trans, pnl, pnl.getPackingNote());
                    id = pdPackingNoteLine.create(trans, pnl);
                }
                pdPackContents.createPNLContentForORPack(trans, pnl, uniqueItem);
                // The packing note itself is stored only when the caller reports a status change.
                if (statusChanged) {
                    pdPackingNote.store(trans, pnl.getPackingNote());
                }
            }
            if (up != null) {
                pdUniqueORPack.storeInfo(trans, up);
            }

            // The delivery time is taken from the system clock, not from the requested timestamp.
            // The assembly line is reset only when pack label printing is on and a packing note
            // line ID is known.
            if (uniqueItem.getPoolItem() == 3) {
                UniqueORPack up2 = new UniqueORPack(uniqueItem.getID());
                pdUniqueORPack.loadInfo(trans, up2);
                up2.setDeliveryTimestamp(new Timestamp(System.currentTimeMillis()));
                up2.setDeliveryEmployee(pn.getEmployee());
                if ((settingPackLabelPrinting > 0) && (id > 0)) {
                    up2.setAssemblePackingNoteLine(new PackingNoteLine(id));
                }
                pdUniqueORPack.storeInfo(trans, up2);
            }

            boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");

            // select the product list per customer by date
            // for a proper label printing
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, pn.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);

            // Delivery labels are queued only for items with pool item value 3 whose product list
            // has a delivery label layout, and only when the workstation has at least one label
            // printer.
            if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null && session.getWorkstation().getWorkstationLabelPrinters() != null && session.getWorkstation().getWorkstationLabelPrinters().size() > 0) {
                try {
                    long labelLayoutID = -1;

                    if (plpc.getDeliveryLabelLayout() != null) {
                        labelLayoutID = plpc.getDeliveryLabelLayout().getID();
                    }
                    long labelPrinterID = scanService.getConfiguredLabelPrinterID(trans, labelLayoutID);

                    // A label is queued only when both a printer and a layout are configured; -1
                    // means none.
                    if (labelPrinterID != -1 && labelLayoutID != -1) {
                        uniqueItem.setRelatedCustomer(new Customer(customerID));
                        pdCustomer.loadInfo(trans, uniqueItem.getRelatedCustomer());
                        pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                        pdDeliveryPoint.loadInfo(trans, uniqueItem.getDistributionPoint().getDeliveryPoint());
                        pdProduct.load(trans, uniqueItem.getProduct());
                        // When the business unit has no plant loaded, the business unit is loaded
                        // first so that its plant is filled in.
                        if (uniqueItem.getBusinessUnit().getPlant() != null) {
                            pdPlant.loadInfo(trans, uniqueItem.getBusinessUnit().getPlant());
                        } else {
                            pdBusinessUnit.load(trans, uniqueItem.getBusinessUnit());
                            pdPlant.loadInfo(trans, uniqueItem.getBusinessUnit().getPlant());
                        }
                        labelsList.add(applicationAccessService.createPrinterQueueRecord(trans, uniqueItem, 7, labelPrinterID, labelLayoutID, 1, null, 0, null, false, false));
                    }
                } catch (Exception e) {
                    //never throw the exception
                    ExceptionHandlerServer.handle(e);
                }
            }

            // Equal previous and current stay means the item was already out at a customer and is
            // now moved straight to another one. The on-site inventory of the former distribution
            // point is then adjusted.
            if ((uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID()) && (uniqueItem.getLastDistributionPointLink() != null)) {
                DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
                Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(trans, dip.getID()));
                if (recOnSiteInv) {
                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, currentDate, cust.getID(), dip.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
                }

                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, cust.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);

                DistributionPoint packingNoteDistributionPoint = pnl.getPackingNote().getDistributionPoint();

                // A delayed even exchange variation of one piece is booked for the former
                // distribution point only when the packing note goes to a different point. It is
                // skipped for general pool ordering (value 1) when an issue scan already exists
                // for the item.
                if (plpc != null && plpc.getDelayedEvenExchange() > 0 && packingNoteDistributionPoint != null && packingNoteDistributionPoint.getID() != uniqueItem.getLastDistributionPointLink().getID() && !(m_GeneralPoolOrdering == 1 && pdScan.ExistsIssueScanPool(trans, uniqueItem.getID()))) {

                    DeliveryVariations delVars = new DeliveryVariations(-1);
                    delVars.setDistributionPoint(dip);
                    delVars.setProduct(uniqueItem.getProduct());
                    delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                    delVars.setFinishingMethod(uniqueItem.getFinishingMethod());

                    if (pnl != null) {
                        delVars.setDeliveryDate(pnl.getPackingNote().getDeliveryDate());
                    } else {
                        delVars.setDeliveryDate(currentDate);
                    }

                    delVars.setAmount(1);
                    delVars.setFixedAmount(false);
                    delVars.setProcessed(false);
                    if (pnl != null) {
                        delVars.setCauseNote(pnl.getPackingNote());
                    }

                    delVars.setOrigin(1);
                    delVars.setUpdateRentQty(false);
                    try {
                        pdDeliveryVariations.create(trans, delVars);
                    } catch (Exception e) {
                        // A duplicate key means a variation with the same unique index already
                        // exists; its amount is raised by one instead. Any other error is handled
                        // without stopping the scan.
                        if (e instanceof UniqueConstrainedException
                                || ((e instanceof SQLException) && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                            DeliveryVariations delVar = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, delVars.getDistributionPoint().getID(), delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), -1, false,
                                    delVars.getDeliveryDate(), delVars.getOrigin(), delVars.getCauseNote().getID(), delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(), -1, -1, -1);
                            if (delVar != null) {
                                delVar.setAmount(delVar.getAmount() + 1);
                                pdDeliveryVariations.store(trans, delVar);
                            } else {
                                ExceptionHandlerServer.handle(e);
                            }
                        } else {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
            }

            // Optima history is recorded with a quantity of 1.0 for the product.
            if (useBatchJob) {

                pdProduct.loadInfo(trans, uniqueItem.getProduct());

                //OptimaHistoryGeneration
                PlantDepartment plantDepartment = new PlantDepartment(session.getWorkstation().getPlantDepartment().getID());
                pdPlantDepartment.load(trans, plantDepartment);

                createOptimaHistory(trans, uniqueItem.getProduct(), 1.0, true, plantDepartment);
            }

            // The key is the stored or created packing note line ID, or -1 when the line was not
            // updated.
            hm.put(id, labelsList);

        } else {

            // A rejected scan only records a scan with transaction type "0". It carries no quality
            // grade or reason code, and the unique item itself is not changed.
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());

            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);

            scan.setQualityGrade(null);
            scan.setReasonCode(null);

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));

            scan.setAllFlags(scanFlags);

            pdScan.create(trans, scan);

            long id = -1;

            // A rejected scan always maps -1 to an empty label list.
            hm.put(id, labelsList);
        }

        return hm;
    }

    private void updatePackContentsForOutscanDeliveyNotes(Transaction trans,
            long uniqueItemID, long finishingMethodID, long CustomerID,
            PackingNoteLine pnl, PackingNote pn, java.sql.Date currentDate,
            Timestamp currentTimestamp2, DistributionPoint dp,
            long ScanTransactionTypeID, long webServiceTransactionID)
            throws ServerArchipelException {

        ArrayList unis = pdUniqueORPack
                .getUniqueItemsFromUPUC(trans, uniqueItemID);

        UniqueItemPool ui = null;
        UniqueORPack up = null;
        Iterator unisIt = unis.iterator();
        ArrayList<DeliveryScan> listDSNew = null;
        ArrayList<Scan> listSNew = null;

        while (unisIt.hasNext()) {

            ui = (UniqueItemPool) unisIt.next();
            pdUniqueItem.loadInfo(trans, ui);

            // finishingMethodID is reassigned for each item, so a value found for one item carries
            // into the fallback below for the next. A negative result means no customer-specific
            // method was found, and the packing note line's method is used if there is one.
            finishingMethodID = pdProductListPerCustomer
                    .getFinishingMethodForProductSizeFM(trans, CustomerID, ui
                            .getProduct().getID(), ui.getSizeDefinition().getID(), ui
                            .getFinishingMethod().getID());

            if (finishingMethodID < 0) {
                if (pnl != null) {
                    if (pnl.getFinishingMethod() != null) {
                        finishingMethodID = pnl.getFinishingMethod().getID();
                    }
                }
            }

            // Pool item 3 marks a pack. A pack gets stay (3, 20) and status OR/40, while single
            // items get stay (1, 20).
            if (ui.getPoolItem() == 3) {

                // The item is a pack: record its delivery and process its contents
                up = new UniqueORPack(ui.getID());
                pdUniqueORPack.loadInfo(trans, up);

                up.setDeliveryTimestamp(new Timestamp(currentDate.getTime()));
                up.setDeliveryEmployee(pn.getEmployee());
                pdUniqueORPack.storeInfo(trans, up);

                ui.setPrevStay(ui.getStay());
                ui.setStayChangeDate(currentTimestamp2);
                long stayID = AppServer.getInstance().getStayID(3, 20,
                        session.getLocale());
                ui.setStay(new Stay(stayID));

                ui.setPrevStatus(ui.getStatus());
                long statusID = AppServer.getInstance().getStatusID("OR", "40",
                        session.getLocale());
                Status s = new Status(statusID);
                s.setStatusType("OR");
                s.setCode("40");
                ui.setStatus(s);

                ui.setStatusChangeDate(currentTimestamp2);

                // Recursion: a pack's contents are handled the same way, so nested packs are
                // walked to any depth. Each level batches and stores its own items before
                // returning.
                updatePackContentsForOutscanDeliveyNotes(trans, ui.getID(),
                        finishingMethodID, CustomerID, pnl, pn, currentDate,
                        currentTimestamp2, dp, ScanTransactionTypeID,
                        webServiceTransactionID);

            } else {

                ui.setPrevStay(ui.getStay());
                long stayID = AppServer.getInstance().getStayID(1, 20,
                        session.getLocale());
                ui.setStayChangeDate(currentTimestamp2);
                ui.setStay(new Stay(stayID));

                ui.setPrevStatus(ui.getStatus());

                ui.setLastScanDate(currentTimestamp2);
                ui.setLastOutScanDate(currentTimestamp2);

                ui.setLastDeliveryNoteNumber(pn.getNoteNumber());

                if (this.getCountWashesAt() == 'O') {
                    ui.setWashesTotal(ui.getWashesTotal() + 1);
                }

                ui.setDeliveryFromStock(false);
                ui.setPlannedDeliveryDate(null);

                // With a packing note line, the finishing method resolved above is used. Without
                // one, the product list per customer value is applied only when it is positive,
                // otherwise the item keeps its current method.
                if (pnl != null) {
                    ui.setFinishingMethod(new FinishingMethod(finishingMethodID));
                } else {
                    long plpcFinishingMethodID = pdProductListPerCustomer
                            .getPLPCFinishingMethod(trans, CustomerID, ui
                                    .getProduct().getID(), ui
                                    .getSizeDefinition().getID());
                    if (plpcFinishingMethodID > 0) {
                        ui.setFinishingMethod(new FinishingMethod(
                                plpcFinishingMethodID));
                    }
                }

                ui.setActiveStockLocation(null);

                pdUniqueItemFlag.deleteUPUCRemovableFlags(trans, ui.getID());
            }

            if (ui.getDistributionPoint() != null) {
                ui
                        .setLastDistributionPointLink(new DistributionPointLink(
                                ui.getDistributionPoint().getID()));
            }

            // pn is dereferenced unconditionally in both branches above, so this null check does
            // not protect the earlier calls.
            if (pn != null) {
                ui.setDistributionPoint(new DistributionPoint(pn
                        .getDistributionPoint().getID()));
                pdDistributionPoint.loadInfo(trans, ui.getDistributionPoint());
                pdDepartment.loadInfo(trans, ui.getDistributionPoint()
                        .getDepartment());
            }

            UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(ui.getID());
            ui.setUniqueItemFixedInfo(uifi);

            pdUniqueItemFixedInfo.loadInfo(trans, uifi);

            if (ui.getRelatedCustomer() != null) {
                ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans,
                        ui.getRelatedCustomer().getID()));
            }

            DeliveryScan ds = new DeliveryScan();
            this.fillDeliveryScan(trans, ds, ui, pnl, currentTimestamp2,
                    CustomerID, dp, ui.isDeliveryFromStock());

            if (listDSNew == null) {
                listDSNew = new ArrayList<DeliveryScan>();
            }
            listDSNew.add(ds);

            Scan s = ui.makeScan(session.toUserSession(),
                    ScanTransactionTypeID);
            this.fillScan(s, ui, pnl, currentTimestamp2, CustomerID, dp);

            if (listSNew == null) {
                listSNew = new ArrayList<Scan>();
            }
            listSNew.add(s);

        }

        // Both lists are created together on the first item, so they are null only when unis is
        // empty. In that case nothing is written.
        if (listSNew != null && listDSNew != null) {

            pdDeliveryScan.batchInsertDeliveryScans(trans, listDSNew);
            pdScan.batchInsertScans(trans, listSNew, webServiceTransactionID);
            // The batch update persists every item in unis, including packs, with the stay, status
            // and distribution point changes set in the loop.
            pdUniqueItem.batchUpdate(trans, unis);

            // Only the last scan of the batch is linked to the web service transaction, and only
            // when it was given a positive ID on insert.
            if (webServiceTransactionID > 0
                    && listSNew.get(listSNew.size() - 1).getID() > 0) {
                pdWebServiceTransaction.updateScanID(trans,
                        webServiceTransactionID, listSNew.get(
                                listSNew.size() - 1).getID());
            }

        }
    }

    
    private void fillDeliveryScan(Transaction trans,
            DeliveryScan deliveryScan, UniqueItemPool ui, PackingNoteLine pnl,
            Timestamp currentTimestamp2, long customerID, DistributionPoint dp,
            boolean deliveryFromStock) throws ServerArchipelException {

        deliveryScan
                .setBusinessUnit(session.getCurrentBusinessUnit());
        deliveryScan.setScanTimeStamp(currentTimestamp2);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);

        // This requires ui to have a distribution point. In the outscan loop it is set from the
        // packing note before this is called.
        deliveryScan.setDistributionPointLink(new DistributionPointLink(ui
                .getDistributionPoint().getID()));

        if (pnl != null) {
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(pnl
                    .getPackingNote().getDeliveryPoint().getID()));
        }

        // When both are present, the delivery point from dp overrides the one from the packing
        // note line.
        if (dp != null) {
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(dp
                    .getDeliveryPoint().getID()));
        }

        deliveryScan.setProductLink(new ProductLink(ui.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(ui
                .getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(ui.getFinishingMethod());

        if (deliveryFromStock) {
            deliveryScan.setFromStock(true);
            deliveryScan.setPreviousStay(null);
        } else {
            deliveryScan.setPreviousStay(ui.getPrevStay());
        }

        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(new PlantDepartment(plantDepID));

        // Washing is not charged only for a stock delivery to a customer that does not charge the
        // wash on first issue. Every other case is charged.
        if (deliveryScan.isFromStock()
                && !ui.getCustomer().isChargeWashFirstIssue()) {
            deliveryScan.setChargeWashing(false);
        } else {
            deliveryScan.setChargeWashing(true);
        }

        if (pnl != null) {
            deliveryScan.setPackingNote(pnl.getPackingNote());
        }

        deliveryScan.setInternalProcessingBU(pdCustomerActivities
                .getInternalBUForProduct(trans, deliveryScan.getCustomerLink()
                        .getID(), deliveryScan.getProductLink().getID(),
                        deliveryScan.getBusinessUnit().getID()));

        deliveryScan.setScanStation(session.getWorkstationCode());

    }

    public void fillScan(Scan scan, UniqueItemPool ui, PackingNoteLine pnl,
            Timestamp currentTimestamp2, long customerID, DistributionPoint dp)
            throws ServerArchipelException {

        scan.setStay(new Stay(AppServer.getInstance().getStayID(ui
                .getPoolItem(), 20, session.getLocale())));
        scan.setIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setQualityGrade(null);
        scan.setReasonCode(null);
        if (pnl != null) {
            scan.setLastDeliveryNoteNumber(pnl.getPackingNote()
                    .getNoteNumber());
        }

        if (pnl != null && pnl.getPackingNote().getRoute() != null) {
            scan.setRoute(pnl.getPackingNote().getRoute());
        } else {
            scan.setRoute(null);
        }

        scan.setCustomerLink(new CustomerLink(customerID));

        // The scan timestamp is replaced only when a distribution point is given. Otherwise the
        // value set by makeScan remains.
        if (dp != null) {
            scan.setScanTimestamp(currentTimestamp2);
        }
    }

    public ArrayList processActiveStockOutScan(Transaction trans,
            UniqueItemPool ui, ArrayList scanFlags, boolean addflag,
            boolean mustCheckUniqueScanFlag) throws ServerArchipelException {
        // The addflag and mustCheckUniqueScanFlag arguments are ignored: this overload always runs
        // the full delivery path with the unique-scan timestamp offset, and never takes the
        // alternative procedure.
        return processActiveStockOutScan(trans, ui, scanFlags, true, true,
                false);
    }

    public ArrayList processActiveStockOutScan(Transaction trans,
            UniqueItemPool ui, ArrayList scanFlags, boolean addflag,
            boolean mustCheckUniqueScanFlag, boolean alternativeProcedure)
            throws ServerArchipelException {

        Flag flagMaxCount = null;
        long webServiceTransactionID = -1;

        flagMaxCount = getAutomaticFlag(trans, 1);

        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        if (addflag) {

            Timestamp currentTimestamp2 = new Timestamp(System
                    .currentTimeMillis());
            java.sql.Date currentDate = new java.sql.Date(System
                    .currentTimeMillis());

            // The delivered quantity is stored before the item itself is updated. Every later step
            // runs in the same transaction, so they are committed together.
            activeStockDelivery.setQuantityDelivered(activeStockDelivery
                    .getQuantityDelivered() + 1);
            pdActiveStockDelivery.storeInfo(trans, activeStockDelivery);

            if (!alternativeProcedure) {

                // With no existing detail, a new one is created with detail info 1. An existing
                // detail is marked 5 instead.
                if (activeStockDeliveryDetail == null) {

                    ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
                    asdd.setActiveStockDelivery(activeStockDelivery);
                    asdd.setUniqueID(ui.getPrimaryID());
                    asdd.setActiveStockLocation(ui.getActiveStockLocation());
                    asdd.setDetailInfo(1);
                    pdActiveStockDeliveryDetail.create(trans, asdd);

                } else {
                    activeStockDeliveryDetail.setDetailInfo(5);
                    pdActiveStockDeliveryDetail.store(trans,
                            activeStockDeliveryDetail);
                }

            }

            ui.setActiveStockLocation(null);
            ui.setLastOutScanDate(currentTimestamp2);
            ui.setLastScanDate(currentTimestamp2);

            ui.setPrevStay(ui.getStay());
            ui.setStayChangeDate(currentTimestamp2);
            long stayID = AppServer.getInstance().getStayID(1, 20,
                    session.getLocale());
            ui.setStay(new Stay(stayID));

            // Parsed as 'O' || ('I' && interval > 0 && same stay), because && binds tighter than
            // ||. With 'O' every outscan counts a wash. With 'I' a wash is counted only when the
            // item was already in the stay just assigned.
            if (countWashesAt == 'O'
                    || countWashesAt == 'I'
                    && outscanAllowHourInterval > 0
                    && ui.getPrevStay().getID() == stayID) {

                ui.setWashesTotal(ui.getWashesTotal() + 1);

                int maxWashes = getMaxWashes(trans, ui, null);

                // The max-wash flag is added only when the count equals the maximum exactly, so an
                // item already past it gets no new flag. A maximum of 0 means no limit.
                if (maxWashes != 0 && maxWashes == ui.getWashesTotal()
                        && flagMaxCount != null) {

                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxCount
                            .getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    uif.setDbFlag('I');

                    if (ui.getAllUniqueItemFlags() == null) {
                        ui.setAllUniqueItemFlags(new ArrayList());
                    }
                    // The contains check keeps a second copy of the same automatic flag out of the
                    // list, provided UniqueItemFlag equality compares the flag.
                    if (!ui.getAllUniqueItemFlags().contains(uif)) {
                        ui.getAllUniqueItemFlags().add(uif);
                    }

                }

            }

            ui.setDeliveryFromStock(false);
            ui.setPlannedDeliveryDate(null);

            ui.setFinishingMethod(activeStockDelivery.getPackingNoteLine()
                    .getFinishingMethod());

            // The current distribution point is kept as the last one before it is replaced by the
            // packing note's. When there is none, the last link is cleared.
            if (ui.getDistributionPoint() != null) {
                ui
                        .setLastDistributionPointLink(new DistributionPointLink(
                                ui.getDistributionPoint().getID()));
            } else {
                ui.setLastDistributionPointLink(null);
            }

            ui.setDistributionPoint(activeStockDelivery.getPackingNoteLine()
                    .getPackingNote().getDistributionPoint());

            pdUniqueItem.storeInfo(trans, ui);

            // The web service transaction is created before the scan so that the scan ID can be
            // attached to it once pdScan.create assigns one.
            webServiceTransactionID = pdUniqueItem
                    .createWebServiceTransaction(trans, ui, "U", -1);

            DeliveryScan ds = new DeliveryScan();

            ds.setBusinessUnit(session.getCurrentBusinessUnit());
            ds.setScanTimeStamp(currentTimestamp2);
            ds.setUniqueItemLink(new UniqueItemLink(ui.getID()));
            ds.setCustomerLink(new CustomerLink(activeStockDelivery
                    .getCustomer().getID()));
            ds.setWearerEmploymentLink(null);

            ds.setDistributionPointLink(new DistributionPointLink(
                    activeStockDelivery.getPackingNoteLine().getPackingNote()
                            .getDistributionPoint().getID()));
            ds.setDeliveryPointLink(new DeliveryPointLink(activeStockDelivery
                    .getPackingNoteLine().getPackingNote().getDeliveryPoint()
                    .getID()));

            ds.setProductLink(new ProductLink(ui.getProduct().getID()));
            ds.setSizeDefinitionLink(new SizeDefinitionLink(ui
                    .getSizeDefinition().getID()));

            ds.setFinishingMethod(ui.getFinishingMethod());

            ds.setRouteControl(activeStockDelivery.getRouteControl());
            ds
                    .setPackingNote(activeStockDelivery.getPackingNoteLine()
                            .getPackingNote());
            ds.setFromStock(false);

            ds.setPreviousStay(ui.getPrevStay());
            ds.setReasonCode(null);
            ds.setPlantDepartment(activeStockDelivery.getPackingNoteLine()
                    .getPackingNote().getPlantDepartment());
            ds.setChargeWashing(true);

            ds.setInternalProcessingBU(pdCustomerActivities
                    .getInternalBUForProduct(trans, ds.getCustomerLink()
                            .getID(), ds.getProductLink().getID(), ds
                            .getBusinessUnit().getID()));

            ds.setScanStation(session.getWorkstationCode());

            pdDeliveryScan.create(trans, ds);

            long scanTransactionTypeID = AppServer.getInstance()
                    .getTransactionTypeID("8", session.getLocale());

            Scan s = ui.makeScan(session.toUserSession(),
                    scanTransactionTypeID);

            // The scan is stamped two seconds ahead. This keeps its timestamp apart from other
            // scans of the same item made in the same moment.
            if (mustCheckUniqueScanFlag)
                s.setScanTimestamp(new Timestamp(
                        System.currentTimeMillis() + 2000));

            s.setCustomerLink(new CustomerLink(activeStockDelivery
                    .getCustomer().getID()));
            s.setWearerEmploymentLink(null);
            s.setDaysLate(0);

            s.setQualityGrade(null);
            s.setReasonCode(null);

            s.setRoute(activeStockDelivery.getRouteControl().getRoute());

            s.setAllFlags(scanFlags);

            pdScan.create(trans, s);
            pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID
                    , s.getID());

            ui.getUniqueItemRoute().setPlannedOutRoute(
                    activeStockDelivery.getRouteControl().getRoute());
            ui.getUniqueItemRoute().setPlannedOutDate(
                    activeStockDelivery.getRouteControl().getDrivingDate());

            // An ID of 0 means no route row exists yet. The row shares the unique item's ID.
            if (ui.getUniqueItemRoute().getID() == 0) {
                ui.getUniqueItemRoute().setID(ui.getID());
                pdUniqueItemRoute.create(trans, ui.getUniqueItemRoute());
            } else {
                pdUniqueItemRoute.store(trans, ui.getUniqueItemRoute());
            }

            updateFlagsList(ui, scanFlags, flagOptionsPerDialog.get("OutScan"));

            pdUniqueItemFlag.storeAll(trans, ui.getID(), ui
                    .getAllUniqueItemFlags());

            PackingNoteLine pnl = activeStockDelivery.getPackingNoteLine();

            pdStatus.loadInfo(trans, pnl.getPackingNote().getStatus());

            // A packing note still at status 10 moves to PN/20 on its first delivered item. Notes
            // at any other status are left unchanged.
            if (pnl.getPackingNote().getStatus().getCode().equals("10")) {
                long statusID = AppServer.getInstance().getStatusID("PN", "20",
                        session.getLocale());
                pdPackingNote.updatePackingNoteStatus(trans, pnl
                        .getPackingNote().getID(), statusID);
            }

            // The packing status only increases to 3 here and is never lowered.
            if (activeStockDelivery.getRouteControl().getPackingstatus() < 3) {
                activeStockDelivery.getRouteControl().setPackingstatus(3);
                pdRouteControl.store(trans, activeStockDelivery
                        .getRouteControl());
            }

            // Every delivered item counts toward the delivered amount. Customer-owned items also
            // count toward the COG quantity.
            pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
            if (ui.isCustomerOwned()) {
                pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
            }

            // The line is locked and its current user and timestamp are copied before the store.
            // This lets the store's concurrency check match the row as it is now.
            POUpdateInfo po = pdPackingNoteLine
                    .lockAndGetUpdateInfo(trans, pnl);
            pnl.setSystemUserID(po.getSystemUserID());
            pnl.setTimestamp(po.getTimestamp());

            pdPackingNoteLine.store(trans, pnl);

        } else {

            // Without addflag, only a plain scan of transaction type 0 is recorded. No delivery,
            // item or packing note data changes.
            long scanTransactionTypeID = AppServer.getInstance()
                    .getTransactionTypeID("0", session.getLocale());

            Scan s = ui.makeScan(session.toUserSession(),
                    scanTransactionTypeID);

            s.setQualityGrade(null);
            s.setReasonCode(null);

            updateFlagsList(ui, scanFlags, flagOptionsPerDialog.get("OutScan"));

            s.setAllFlags(scanFlags);

            pdScan.create(trans, s);
        }

        ArrayList printQueuesToReturn = new ArrayList();

        // Labels are queued only on the normal procedure, for companies other than HUE, and when
        // the business unit has an active-stock label layout.
        if (!alternativeProcedure && !companyName.equals("HUE")
                && session.getCurrentBusinessUnit().getLabelLayoutActiveStock() != null) {

            long labelLayoutID = -1;
            long labelPrinterID = -1;

            try {
                labelLayoutID = session.getCurrentBusinessUnit()
                        .getLabelLayoutActiveStock().getID();
                labelPrinterID = this.scanService.getConfiguredLabelPrinterID(
                        trans, labelLayoutID);
    
                if (labelPrinterID != -1 && labelLayoutID != -1) {
                    printQueuesToReturn.add(applicationAccessService
                            .createPrinterQueueRecord(trans, ui, 1,
                                    labelPrinterID, labelLayoutID, 1, false));
                }
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

        }

        return printQueuesToReturn;
    }

    
    /**
     * Quit mat scan
     */
    private void procedureQuitMat(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {

        //Search flag of scan
        Flag flag = null;
        try {
            // Plant -1 is passed when the session, its business unit or its plant is missing. If
            // the lookup fails the exception is handled, flag stays null, and no mat gets flagged.
            flag = AppServer.getInstance().getAutoFlag(trans, 13,  session != null && 
                       session.getCurrentBusinessUnit() != null &&
                       session.getCurrentBusinessUnit().getPlant() != null ? 
                       session.getCurrentBusinessUnit().getPlant().getID() : -1);        	
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        //Determine distribution point
        DistributionPoint dip = null;
        
        if (uniqueItem instanceof UniqueItemPool) {
            
            if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
                dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());               
            }          
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            // This assumes a non-pool item always has a wearer employment. A pool item without a
            // last distribution point link leaves dip null.
            dip = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint();            
        }
        
        
        // Every condition must hold before any product list lookup happens. A missing flag,
        // customer or distribution point quietly skips the whole quit mat step.
        if (useMatStorage && flag != null && uniqueItem.getProduct().isStoreActiveStockLocation() &&
            uniqueItem.getRelatedCustomer() != null && dip != null) {
            // -1 stands for "no finishing method" in the product list and laundry lookups.
            long fmID = -1;
            
            if (uniqueItem.getFinishingMethod() != null) {
                fmID = uniqueItem.getFinishingMethod().getID();                
            }
            
            //Search related plpdp-id
            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(trans, dip.getID(), 
                                                                        uniqueItem.getProduct().getID(), 
                                                                        uniqueItem.getSizeDefinition().getID(), 
                                                                        fmID);
            
            // When the item's own distribution point has no product list entry, the customer's
            // first entry is used, and dip moves to that entry's distribution point.
            if (plpdpID <= 0) { //Retrieve first plpdp instance of the customer
                ArrayList all = pdProductListPerDistributionPoint.getAllPLPDP(trans, uniqueItem.getRelatedCustomer().getID(), 
                                                                              uniqueItem.getProduct().getID(), 
                                                                              uniqueItem.getSizeDefinition().getID(), 
                                                                              fmID);
                // The first element of the list decides the distribution point, so the order
                // returned by getAllPLPDP matters here.
                if (all != null && all.size() > 0) {
                    plpdpID = ((ProductListPerDistributionPoint)all.get(0)).getID();
                    dip = ((ProductListPerDistributionPoint)all.get(0)).getDistributionPoint();
                }
            }
            
            
            if (plpdpID > 0) {                
                RentalQuantityAdjustment adj = pdRentalQuantityAdjustment.getRentalQuantityAdjustment(trans, plpdpID);
                
                //Check if available
                if (adj!= null && adj.getQuitMatsFlagged() < adj.getQuitMatsToBeFlagged()) {
                    
                    int qtyToBeDelivered = pdStandardDeliveryLine.getQtyToBeDeliveredForInscan(trans, plpdpID);
                    // The scanned item's own ID is passed along with the product, size and
                    // finishing method, and counted separately from the others in the laundry.
                    int qtyInLaundry = (int)pdUniqueItem.countUniqueItemsInLaundry(trans, uniqueItem.getRelatedCustomer().getID(),
                                                                        uniqueItem.getProduct().getID(),
                                                                        uniqueItem.getSizeDefinition().getID(),
                                                                        fmID, uniqueItem.getID());
                    
                    //Only flag the mat as quit when the items in laundry cover the quantity to be delivered
                    if (qtyInLaundry >= qtyToBeDelivered) {
                        // set mat as quit
                        UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
                        uif.setStartDate(new Date(System.currentTimeMillis()));
                        uif.setDbFlag('I');
                                                        
                        ArrayList flags = new ArrayList();
                        flags.add(uif);
                        try {
                            // The flag and the counter update share one try block. A
                            // UniqueConstrainedException from storing the flag is swallowed and
                            // the counter is left unchanged.
                            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), flags);                            
                            //Update adj instance
                            adj.setQuitMatsFlagged(adj.getQuitMatsFlagged() + 1);
                            pdRentalQuantityAdjustment.store(trans, adj);
                        } catch (UniqueConstrainedException ex) {
                        }
                    }
                }
            }            
        }
    }

    /**
     * This method processes a checkpoint scan. This implies that the items are registered
     * either as being accepted or rejected.
     *
     * @param trans The transaction
     * @param uniqueItem The scanned unique item
     * @param scanFlags An array of scan flags that are to be added to the unique item
     * @param accept true if the unique item is accepted, false otherwise
     */
    public void processCheckPointScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID) throws ServerArchipelException {
        processCheckPointScan(trans, uniqueItem, scanFlags, accept, qualityTestType_ID, null);
    }

    /**
     * This method processes a checkpoint scan. This implies that the items are registered
     * either as being accepted or rejected.
     *
     * @param trans The transaction
     * @param uniqueItem The scanned unique item
     * @param scanFlags An array of scan flags that are to be added to the unique item
     * @param accept true if the unique item is accepted, false otherwise
     * @param scanTime given scan time, null for the current time
     */
    public void processCheckPointScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID, java.sql.Timestamp scanTime) throws ServerArchipelException {
        boolean scanByRoute = isScanByRoute();
        int deliveryDetermination = getDeliveryDetermination();

        //determine current date, for using in determineDeliveryDateRoute method
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if (accept) {
            UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            
            //OR-pack items and OR-pack contents are registered as OR-pack inscan
            if (uniqueItem.getPoolItem() == 3 || uniqueORPack != null){   
                // With delivery determination 0, only a last out date of today or later is copied
                // into the planned out date. Otherwise the planned out date is recalculated, and
                // only when it already lies before today.
                if (deliveryDetermination == 0){//by distr. point / cust.
                    //if the last out date is today or later, use it as planned out date
                    if (uniqueItem.getUniqueItemRoute() != null){
                        Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
                        if (lastOutDate != null &&
                                ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0){
                            uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                        }
                    }
                } else if (uniqueItem.getUniqueItemRoute() != null && 
                        uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null &&
                        uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate)) {
                    //by ship to point
                    //1. Retrieve business unit, customer_id, delpoint_id, department, typeofmerch
                    long param_plant_id =  uniqueItem.getBusinessUnit().getPlant().getID();
                    long param_customer_id = uniqueItem.getCustomer().getID();
                    // This cast assumes the item is a UniqueItemPool. The last distribution point
                    // wins over the current one, and -1 is passed when neither is set.
                    long param_delpoint_id = ((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null ? 
                            ((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID() : 
                            (((UniqueItemPool) uniqueItem).getDistributionPoint() != null ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1);
                    long param_department_id = uniqueItem.getDepartment().getID();
                    int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
                    java.sql.Date param_date = currentDate;
                    ProductListPerCustomer plpc = null;
                    // For OR-pack contents, the customer product list and the plant both come from
                    // the pack's product group. For example, a shirt inside a pack is routed by
                    // the pack's product, size and finishing method, not by its own.
                    if (uniqueORPack != null){
                        pdUniqueORPack.load(trans, uniqueORPack);
                        //use the processing BU of the product group
                        BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                        pdBusinessUnit.loadInfoForPrintQueue(trans, bu);
                        param_plant_id =  bu.getPlant().getID();
                        //2. Retrieve PLPC ID
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
                    } else if (uniqueItem.getPoolItem() == 3){//OR-pack sub-item
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                    } else {
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                    }
                    
                    if (plpc == null) {
                        throw new ServerArchipelException(res.getString("msgNoPLPC"));
                    }
                    
                    long param_plpc_id = plpc.getID();
                    //3. distributionpoint
                    long param_distributionpoint_id = uniqueItem.getDistributionPointID();
                    String param_log = "N";

                    UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id,
                            param_customer_id,
                            param_delpoint_id,
                            param_department_id,
                            param_typeofmerch,
                            param_date,
                            param_plpc_id,
                            param_distributionpoint_id,
                            param_log,
                            false);
                    // Only the planned out date is taken from the recalculated route. Stop, route
                    // and RS stay as they were, unlike the non-pool branch further down, which
                    // copies all four.
                    uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                    //only update plannedOutDate...
                }
                registerInscanORPack(trans, uniqueItem, 6);
                // OR-pack items commit here and return early. The stay, scan, flag, route and sort
                // batch steps further down never run for them, and neither does
                // updateORPackStatus.
                trans.commit();
                return;
            }
            // A null scanTime falls back to the current time. The same timestamp is used for the
            // stay change, the last scan date and the stored scan.
            Timestamp timestamp = null;
            if (scanTime == null) {
                timestamp = new Timestamp(System.currentTimeMillis());
            }
            else {
                timestamp = scanTime;
            }
            // The previous stay must be saved before setStay replaces it.
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 33, session.getLocale())));
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);
            
            // The business unit changes only when the current unit is an OR servicing unit and
            // differs from the item's own. With the INTERNALCALC module and no OR-pack contents
            // allowed, the item keeps its unit.
            if (uniqueItem.getBusinessUnit() != null && 
                uniqueItem.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID() && session.getCurrentBusinessUnit().isOrServicingBU()) {
                
                if(AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") &&
                   uniqueItem.getProduct().getOrPackContentsAllowed() == 0){
                    
                } else {
                    uniqueItem.setBusinessUnit(session.getCurrentBusinessUnit());
                }
            }            
            pdUniqueItem.storeInfo(trans, uniqueItem);
            
            long transactionTypeID;
            // A qualityTestType_ID of -1 means no quality test. It selects transaction type "6";
            // any other value selects "63" and is attached to the scan.
            if(qualityTestType_ID == -1){
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("6", session.getLocale());
            } else {
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("63", session.getLocale());
            }

            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            
            // The washes total is updated only on the "SGS" database, using the timestamp the new
            // scan was made with.
            if ("SGS".equals(AppServer.getInstance().getDatabaseCode())) {
                pdUniqueItem.updateWashesTotal(trans, uniqueItem.getID(), scan.getScanTimestamp());
            }

            if(qualityTestType_ID != -1){
                scan.setQualityTestType(new QualityTestType(qualityTestType_ID));
            }
            scan.setReasonCode(null);            

            // For pool items the customer and distribution point on the scan come from the last
            // outscan, and the pool item record is not stored again here. Non-pool items have
            // their deposit stock location cleared and are stored.
            if (uniqueItem instanceof UniqueItemPool) {
                scan.setCustomerLink(null);

                //preset distributionpoint for outscan (customer is updated on inscan!)
                DistributionPointLink distributionPointLink = ((UniqueItemPool)uniqueItem).getLastDistributionPointLink();
                Customer customer = ((UniqueItemPool)uniqueItem).getLastCustomer();

                if (customer != null) {                    
                    scan.setCustomerLink(new CustomerLink(customer.getID()));
                }                
                scan.setDistributionPointLink(distributionPointLink);

                //don't update unique item for pool
            } else {
                ((UniqueItemNonPool)uniqueItem).setDepositStockLocation("");
                pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool)uniqueItem);
            }
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null){
                scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
            }            
            //inscan by route: create or update unique item route entry
            if (scanByRoute){
                logger.debug("processCheckPointScan: is scan by route");
                    if (uniqueItem.getUniqueItemRoute() == null){
                        uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                        pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
                    } else {
                        logger.debug("processCheckPointScan: route not null");
                        uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                    
                        long idPlannedRoute = 0;
                        try{
                            // Any failure of the lookup is swallowed and leaves idPlannedRoute at
                            // 0. That sends a non-pool item down the create-or-store branch.
                            idPlannedRoute = HelperService.getIDByCode(trans, "UNIQUEITEMROUTE", "UNIQUEITEM_ID", "PLANNEDOUTROUTE_ID", Long.valueOf(uniqueItem.getID()));
                        } catch (Exception e) {
                        }
                        // if route not existing, create one...
                        if (idPlannedRoute == 0 && !(uniqueItem instanceof UniqueItemPool)){
                        
                            //if the last out date is today or later, use the last out route data as planned
                            Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
                            // Planned date, stop and route are copied from the last out data only
                            // when the last out date is today or later. Otherwise the existing
                            // planned values are stored unchanged.
                            if (lastOutDate != null &&
                                ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0){
                                uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                                uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
                                uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                            }
                            pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
                        } else if (deliveryDetermination == 1 &&
                                   !(uniqueItem instanceof UniqueItemPool) &&
                                   uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate)){
                            //by ship to point
                            //1. Retrieve business unit, customer_id, delpoint_id, department, typeofmerch
                            if (uniqueItem.getBusinessUnit().getPlant() == null){
                                pdBusinessUnit.load(trans, uniqueItem.getBusinessUnit());
                            }
                            long param_plant_id =  uniqueItem.getBusinessUnit().getPlant().getID();
                            long param_customer_id = uniqueItem.getCustomer().getID();
                            long param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
                            long param_department_id = uniqueItem.getDepartment().getID();
                            int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
                            java.sql.Date param_date = currentDate;
                            

                            //2. Retrieve PLPC ID
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                            // Without a customer product list entry the route cannot be
                            // calculated, and the scan fails with msgNoPLPC.
                            if (plpc == null){
                                throw new ServerArchipelException(res.getString("msgNoPLPC"));
                            }
                            long param_plpc_id = plpc.getID();

                            //3. distributionpoint
                            long param_distributionpoint_id = uniqueItem.getDistributionPointID();
                            String param_log = "N";


                            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id,
                                                                                                                param_customer_id,
                                                                                                                param_delpoint_id,
                                                                                                                param_department_id,
                                                                                                                param_typeofmerch,
                                                                                                                param_date,
                                                                                                                param_plpc_id,
                                                                                                                param_distributionpoint_id,
                                                                                                                param_log,
                                                                                                                false);
                            uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                            uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
                            pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
                    
                        }        
                    }
            }
            // The flags are updated before storeAll, so the database receives the item's complete
            // flag list, including the scan flags.
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
            //Update flags in database
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());            
            scan.setAllFlags(scanFlags);
            // This overrides the timestamp set by makeScan, so a given scanTime is also used on
            // the stored scan.
            scan.setScanTimestamp(timestamp);
            pdScan.create(trans, scan);
            
            //undo outscan if a rejected unique item which was outscanned, gets flagged as "ok" !! 
            if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("6", session.getLocale())) {                
                undoOutscan(trans, uniqueItem, transactionTypeID);
            }
            
            //update zload slot or pal.
            pdSortBatch.updateSortBatchForCheckPointScan(trans, uniqueItem.getID());
            
            //set end date of a temporary contract stop
            contractService.setTemporaryRentStopEndDate(trans, uniqueItem, currentDate);
        } else {
            // A rejection only records a scan and its flags. Stay, business unit, route and the
            // item record are not changed.
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            // Save flags
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
            scan.setAllFlags(scanFlags);
            pdScan.create(trans, scan);
        }
        // This runs on every path except the early OR-pack return.
        pdUniqueItem.updateORPackStatus(trans, uniqueItem);        
    }

    /**
     * Confirms picking of a pick list line, either by scanned unique item code or by quantity.
     * @param trans
     * @param isPickedWithDifferences : when true, picking list will be send for approval for an amount!
     * @param IDCode
     * @param quantity
     * @param pickListID
     * @param pickListLineID
     * @param pickListLineLocationID, -1 when no specific LocationID is available.
     * @throws ServerArchipelException
     */
    public void processConfirmPicking(Transaction trans, boolean isPickedWithDifferences, String IDCode, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID, boolean calledFromCompletePicking) throws ServerArchipelException, ScanException {
        long statusIDPickListInProgress;
        long statusIDPickListConfirmed;

        try{
            PickListGenerator pickListGenerator = new PickListGenerator(session);
            
                //depending on identification by code or quantity
                if (!IDCode.equals("")){//uniqueItems
                    //get item for scanned code
                    UniqueItem ui = getUniqueItemForPickingScan(trans, session.getCurrentBusinessUnit().getID(), IDCode, pickListID);
                    processPickingScan(trans, ui, null, false, pickListID);
                } else {//non-uniqueitems
                    //updateWOL with amounts picked before confirming the picklist!!!
                    pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(trans, pickListID, quantity, isPickedWithDifferences, pickListLineID);
                    pickListGenerator.processConfirmPickingNonUniqueAll(trans, isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID, calledFromCompletePicking);
                }
                //as long as not confirmed = inprogress
                boolean pickListIsConfirmed = pdPickList.isPickListCompletelyConfirmed(trans, pickListID) == 0;

                PickList pl = new PickList(pickListID);
                pdPickList.loadInfo(trans, pl);

                //update Originating order lines, when picklisttype is mountingorder.
                if (pl.getPickListType() == 2){                                        
                    //updatePickedQuantities for originating WOL
                    pickListGenerator.updatePickedQtysForOriginatingWOLines(trans, pickListID, pickListLineID, pickListLineLocationID, quantity);
                }

                if (!pickListIsConfirmed){
                    // Status "20" marks the pick list as in progress. It is stored on every
                    // confirmation that does not complete the list.
                    statusIDPickListInProgress = AppServer.getInstance().getStatusID("PL", "20", session.getLocale());
                    pl.setStatus(new Status(statusIDPickListInProgress));
                    pdPickList.store(trans, pl);                    
                }

                if (pickListIsConfirmed){
                    java.sql.Date currentDate = new java.sql.Date(new java.sql.Timestamp(System.currentTimeMillis()).getTime());

                    //update picklist and related workorders
                    //picklist's interface-status must be set to 'confirmed'
                    statusIDPickListConfirmed = AppServer.getInstance().getStatusID("PL", "30", session.getLocale());
                    pl.setStatus(new Status(statusIDPickListConfirmed));
                    pl.setPickUser(session.getSysUserProfile());
                    pl.setCompletionDate(currentDate);

                    //Update WorkOrders
                    pdWorkOrder.confirmWorkOrderForPickListLine(trans, pickListID, -1);
                    pdPickList.store(trans, pl);
                }                
        }  catch (ScanException e) {
            // The exception is rethrown with only its message, so the original stack trace is
            // lost.
            throw new ScanException(e.getMessage());
        }
    }

    /**
     * Processes a container inscan at the current business unit.
     *
     * @param trans The transaction
     * @param transactionType String value of the transaction type that needs
     * to be registered with the scan.
     * @param tareWeight The tare weight to be defined
     */
    public void processContainerScan(Transaction trans, String transactionType, double tareWeight) throws ServerArchipelException {
        try {
            Timestamp currentDate = new Timestamp(System.currentTimeMillis());
            Stay stay = new Stay(AppServer.getInstance().getStayID(2, 10, session.getLocale()));
            // The current unit becomes the last unit before the session's unit is set, and the
            // distribution point is archived before it is cleared.
            currentContainer.setLastBusinessUnit(currentContainer.getBusinessUnit());
            currentContainer.setBusinessUnit(session.getCurrentBusinessUnit());
            if (currentContainer.getDistributionPoint() != null) {
                currentContainer.setLastDistributionPoint(new DistributionPointLink(currentContainer.getDistributionPoint().getID()));
                if (currentContainer.getLastOutScanDate() != null) {
                    // Days at the customer build up across visits. For example, 3 earlier days
                    // plus an outscan 4 days ago gives 7.
                    currentContainer.setNumberOfDaysAtCustPrev(currentContainer.getNumberOfDaysAtCustPrev() + ABSUtil.getDaysBetween(
                            new Date(currentDate.getTime()), new Date(currentContainer.getLastOutScanDate().getTime())));
                }
            }
            currentContainer.setDistributionPoint(null);
            currentContainer.setPrevStay(currentContainer.getStay());
            currentContainer.setStay(stay);
            currentContainer.setStayChangeDate(currentDate);
            currentContainer.setLastInScanDate(currentDate);
            currentContainer.setTareWeight(tareWeight);
            pdContainer.store(trans, currentContainer);

            long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale());
            ContainerScan scan = currentContainer.makeScan(session.toUserSession(), transactionTypeID);
            pdContainerScan.create(trans, scan);

            // The scan commits its own transaction. Any failure, including a failed commit, goes
            // to the exception handler instead of being thrown to the caller.
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    private void processDepositStockScan(Transaction trans, UniqueItem itemProcessed, ArrayList alFlags, boolean success) throws ServerArchipelException {
        if (success) {
            // a pool item still in stay 20 is registered as an in-scan instead
            if (itemProcessed.getPoolItem() == 1
                    && itemProcessed.getStay().getID() == AppServer.getInstance().getStayID(1, 20, session.getLocale())) {
                // Returns right after committing, so none of the stay-37 update, scan creation or
                // flag storage below runs for this item.
                this.registerInscanORPack(trans, itemProcessed, 18);
                trans.commit();
                return;
            }
            // One timestamp is shared by last scan date and stay change date, so both record the
            // same instant.
            Timestamp tsScan = new Timestamp(System.currentTimeMillis());
            itemProcessed.setLastScanDate(tsScan);
            // The current stay must be copied to the previous stay before it is replaced on the
            // next line.
            itemProcessed.setPrevStay(itemProcessed.getStay());
            itemProcessed.setStayChangeDate(tsScan);
            itemProcessed.setStay(new Stay(AppServer.getInstance().getStayID(1, 37, this.session.getLocale())));

            long scanTypeID = AppServer.getInstance().getTransactionTypeID("62", this.session.getLocale());
            Scan scan = itemProcessed.makeScan(this.session.toUserSession(), scanTypeID);
            scan.setReasonCode(null);
            scan.setDaysLate(0);
            // An item without a route gets a scan with no route set.
            if (itemProcessed.getUniqueItemRoute() != null) {
                scan.setRoute(itemProcessed.getUniqueItemRoute().getLastOutRoute());
            }
            this.pdUniqueItem.storeInfo(trans, itemProcessed);
            // Non-pool items also store their non-pool details after the shared unique-item
            // record.
            if (itemProcessed instanceof UniqueItemNonPool) {
                this.pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) itemProcessed);
            }
            this.updateFlagsList(itemProcessed, alFlags, this.flagOptionsPerDialog.get("DepositStockScan"));
            // Item flags are stored from the item itself, after updateFlagsList has run, so the
            // scan and the item use the same flag list.
            this.pdUniqueItemFlag.storeAll(trans, itemProcessed.getID(), itemProcessed.getAllUniqueItemFlags());
            scan.setAllFlags(alFlags);
            this.pdScan.create(trans, scan);
        } else {
            long scanTypeID = AppServer.getInstance().getTransactionTypeID("0", this.session.getLocale());
            Scan scan = itemProcessed.makeScan(this.session.toUserSession(), scanTypeID);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            this.updateFlagsList(itemProcessed, alFlags, this.flagOptionsPerDialog.get("DepositStockScan"));
            scan.setAllFlags(alFlags);
            this.pdScan.create(trans, scan);
        }
    }

      /**
       * Passes null flags, succeeded true, no cleanroom batch, no department and a service weight
       * of 0.
       */
      public void processGDInScan(Transaction trans, UniqueItem itemProcessed, BusinessUnit delBU, Timestamp tsScan) throws ServerArchipelException {
        processInScan(trans, itemProcessed, null, true, delBU, tsScan, null, null, 0d);
    }

    public void processInScan(Transaction trans, UniqueItem itemProcessed, ArrayList flags, boolean succeeded, CleanroomBatch cleanRoomBatchTransferred, String deptDestination, double serviceWeight) throws ServerArchipelException {
        this.processInScan(trans, itemProcessed, flags, succeeded, null, null, cleanRoomBatchTransferred, deptDestination, serviceWeight);
    }

    /**
     * Without importPoolInscan it always passes false.
     */
    private void processInScan(Transaction trans, UniqueItem itemProcessed, ArrayList flags, boolean succeeded, BusinessUnit delBU, Timestamp tsScan,
                                   CleanroomBatch cleanRoomBatchTransferred, String deptDestination, double serviceWeight) throws ServerArchipelException {
        processInScan(trans, itemProcessed, flags, succeeded, delBU, tsScan, false, cleanRoomBatchTransferred, deptDestination, serviceWeight);
    }

    /**
     * Passes an extra false ahead of the cleanroom batch to the fuller overload.
     */
    public void processInScan(Transaction trans, UniqueItem itemProcessed, ArrayList flags, boolean succeeded, BusinessUnit delBU, Timestamp tsScan, boolean importPoolInscan, CleanroomBatch cleanRoomBatchTransferred, String deptDestination, double serviceWeight) throws ServerArchipelException {
        processInScan(trans, itemProcessed, flags, succeeded, delBU, tsScan, importPoolInscan, false, cleanRoomBatchTransferred, deptDestination, serviceWeight);
    }

    /**
     * Processes the inscan of a unique item. Items that are contents of an OR pack
     * are registered on the pack instead.
     *
     * @throws ServerArchipelException
     */
    public void processInScan(
            Transaction trans,
            UniqueItem uniqueItem,
            ArrayList scanFlags,
            boolean accept,
            BusinessUnit delBU,
            Timestamp importedTimestamp,
            boolean importPoolInscan,
            boolean fromOutscanSortBatch,
            CleanroomBatch cleanroomBatch,
            String container,
            double productWeight
    ) throws ServerArchipelException {
        // This hash map is used to collect the fields that need to be updated in UNIQUEITEM table.
        HashMap uniqueItemUpdatableFields = new HashMap();
        // The full inscan runs only when the item is not pool type 3 and is not registered as
        // contents of an OR pack. Otherwise the else branch registers the scan on the pack, bumps
        // WashesTotal and commits the transaction itself.
        if (uniqueItem.getPoolItem() != 3 && (pdProductORPack.isORPackContents(trans, uniqueItem.getID()) == null)) {
            long webServiceTransactionID = -1;
            // this will indicate whether the session is dealing with routes
            boolean scanByRoute = isScanByRoute();
            char countWashesAt = getCountWashesAt();
            int inscanAllowHourInterval = getInscanAllowHourInterval();
            long ragStatusID = AppServer.getInstance().getStatusID("UI", "40", session.getLocale());
            // A rag reissue needs three things: the previous status is the UI "40" status, the
            // item was previously scanned, and the session-level reissue flag is set. In that case
            // the stay history below is left untouched.
            boolean reissueRag = (uniqueItem.getPrevStatus() != null) && (uniqueItem.getPrevStatus().getID() == ragStatusID) && reissue;

            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            Date today = new Date(timestamp.getTime());
            // For an imported pool inscan, the imported moment replaces "now" everywhere the
            // timestamp and today's date are used. It therefore also drives plan lookups, loan
            // return dates and the scan time.
            if (importPoolInscan) {
                timestamp = importedTimestamp;
                today = new Date(importedTimestamp.getTime());
            }

            // get automatic flag on Max # of Wash cycles/Factor etc
            Flag flagMaxWashes = getAutomaticFlag(trans, 1);
            // load fixed info
            UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(trans, uifi);
            uniqueItem.setUniqueItemFixedInfo(uifi);

            Customer customer = uniqueItem.getCustomer();
            ProductListPerCustomer plpc = null;
            if (customer != null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, today, uniqueItem, -1, false, true);
                customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
            }

            DistributionPoint initialdip = null;
            if (uniqueItem instanceof obvatia.bl.scan.UniqueItemPool) {
                initialdip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
            }

            boolean completeCheckConfirm = false;
            if (plantProcess == null && !importPoolInscan && scanFlags != null) {
                for (Iterator it = scanFlags.iterator(); it.hasNext();) {
                    ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
                    if (!sf.isIncludeInCompletnessCheck()) {
                        if ("Y".equals(sf.getFlagResponse())) {
                            completeCheckConfirm = true;
                        }
                    }
                }
            }

            uniqueItem.setLastInScanDate(timestamp);
            uniqueItemUpdatableFields.put("LastInScanDate", timestamp);

            uniqueItem.setLastScanDate(timestamp);
            uniqueItemUpdatableFields.put("LastScanDate", timestamp);

            // m_inscanDate is set on first use and kept for later items. Stay, status and
            // rent-stop dates then share one inscan date even across midnight.
            if (m_inscanDate == null) {
                m_inscanDate = new Date(Calendar.getInstance().getTime().getTime());
            }

            long stayID = AppServer.getInstance().getStayID(1, 30, session.getLocale());

            // The current stay is copied to PrevStay before the new stay is set. The wash-count
            // test below compares that previous stay against stayID.
            if (!(reissueRag)) {
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItemUpdatableFields.put("PrevStay_ID", (Long) uniqueItem.getPrevStay().getID());

                uniqueItem.setStayChangeDate(new Timestamp(m_inscanDate.getTime()));
                uniqueItemUpdatableFields.put("StayChangeDate", new Timestamp(m_inscanDate.getTime()));
                uniqueItem.setStay(new Stay(stayID));
                uniqueItemUpdatableFields.put("Stay_ID", (Long) stayID);
            }

            // Washes are counted here when counting happens at inscan ('I'). With counting at
            // outscan ('O'), they are counted here only when an hour interval is configured, the
            // previous stay already equals the target stay, and the item was not first issued on
            // the inscan date. In that case the item came back without a matching outscan.
            if (countWashesAt == 'I'
                    || (countWashesAt == 'O' && inscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID && ABSUtil.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0)) {
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                uniqueItemUpdatableFields.put("WashesTotal", (long) uniqueItem.getWashesTotal());
                // max (#Wash cycles + factors) reached: add the automatic flag if not already there
                int maxWashes = getMaxWashes(trans, uniqueItem, plpc);
                // A maxWashes of 0 means no limit. The flag is added once; contains() relies on
                // UniqueItemFlag equality to avoid duplicates.
                if ((maxWashes <= uniqueItem.getWashesTotal()) && maxWashes != 0) {
                    if (flagMaxWashes != null) {
                        UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, new Date(System.currentTimeMillis()), "");
                        uif.setDbFlag('I');
                        if (uniqueItem.getAllUniqueItemFlags() == null) {
                            uniqueItem.setAllUniqueItemFlags(new ArrayList());
                        }
                        if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                            uniqueItem.getAllUniqueItemFlags().add(uif);
                        }
                    }
                }
            }

            int bringInCircAtInscan = AppServer.getInstance().getIntSettingValue(
                    plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "BRINGINCIRCATINSCAN");
            // An item in status "30" is brought into circulation (status "20") at inscan only when
            // the plant setting BRINGINCIRCATINSCAN is 0.
            if (uniqueItem.getStatus().equals(getStatus("30")) && bringInCircAtInscan == 0) {
                uniqueItem.setPrevStatus(uniqueItem.getStatus());
                uniqueItemUpdatableFields.put("PrevStatus_id", (Long) uniqueItem.getPrevStatus().getID());

                uniqueItem.setStatus(getStatus("20"));
                uniqueItemUpdatableFields.put("Status_ID", (Long) uniqueItem.getStatus().getID());

                // The previous status must be captured before the status is overwritten, as the
                // code does above.
                uniqueItem.setStatusChangeDate(new Timestamp(m_inscanDate.getTime()));
                uniqueItemUpdatableFields.put("StatusChangeDate", uniqueItem.getStatusChangeDate());

                if (accept) {
                    // create an OutTransaction AssignedInCirculation
                    putAssignedInCirculation(trans, uniqueItem, today,
                            plantProcess == null ? timestamp : importedTimestamp,
                            AppServer.getInstance().getTransactionTypeID(
                                    "26",
                                    session.getLocale()),
                            m_inscanDate);
                }

                uniqueItem.setStartRentFrom(1);
                uniqueItemUpdatableFields.put("StartRentFrom", (Integer) uniqueItem.getStartRentFrom());
                if ((uniqueItem.getUniqueItemFixedInfo() != null)
                        && (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null)
                        && (isReplacementWorkOrder(trans, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID()))) {
                    pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(trans, -1, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, true);
                }
                // This runs even when the work order is not a replacement, unlike the update call
                // just above.
                if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
                    pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(trans, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, -1, false);
                }
            }

            // Any failure while adding the replacement-note flag is logged and swallowed, so the
            // inscan continues without it.
            try {
                Flag flagShowOnRepl = AppServer.getInstance().getAutoFlag(trans,
                        20,
                        ((session != null) && (session.getCurrentBusinessUnit() != null) && (session.getCurrentBusinessUnit().getPlant() != null)) ? session.getCurrentBusinessUnit().getPlant().getID() : -1);

                String freeText = pdUniqueItemFlag.getFreeTextReplacementFlagFutureDate(trans, uniqueItem.getID());
                if ((flagShowOnRepl != null) && (freeText != null)) {
                    ArrayList allflags = new ArrayList();
                    UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagShowOnRepl.getID());
                    uniqueItemFlag.setCode(flagShowOnRepl.getCode());
                    uniqueItemFlag.setAllDescriptions(flagShowOnRepl.getAllDescriptions());
                    uniqueItemFlag.setStartDate(new Date(System.currentTimeMillis()));
                    uniqueItemFlag.setSystemUserID(session.getSysUserProfile().getID());
                    uniqueItemFlag.setTimestamp(new Timestamp(System.currentTimeMillis()));
                    uniqueItemFlag.setUniqueItemID(uniqueItem.getID());
                    uniqueItemFlag.setDbFlag('I');
                    uniqueItemFlag.setFreeText(freeText);
                    allflags.add(uniqueItemFlag);
                    pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), allflags);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            if (uniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
                // washes current issue counter
                if (countWashesAt == 'I'
                        || (countWashesAt == 'O' && inscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID && (ABSUtil.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0))) {
                    uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
                }
                uinp.setDepositStockLocation("");

            }
            // unrelated loan
            if (uniqueItem.getUnrelatedLoan() != null) {
                // is part of unrelated LOAN, increment number "returned" at scanDate !
                UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
                pdUnrelatedLoan.loadInfo(trans, unrelatedLoan);
                unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
                unrelatedLoan.setReturnDate(today);
                pdUnrelatedLoan.storeInfo(trans, unrelatedLoan);
                uniqueItem.setUnrelatedLoan(null);
                uniqueItemUpdatableFields.put("UnrelatedLoan_ID", null);
            }

            // issue
            long transactionTypeID = AppServer
                    .getInstance()
                    .getTransactionTypeID(
                            accept ? reissueRag ? "27" : "1" : "0",
                            session.getLocale());

            Scan scan = null;
            if (plantProcess == null) {
                scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
                scan.setIssueDate(uifi.getLastIssueDate());
                scan.setReasonCode(null);
            } else {
                scan = uniqueItem.makeScan(null, transactionTypeID);
                scan.setBusinessUnit(delBU);
                // A plant-process scan is stamped 2000 ms after the imported time, which orders it
                // after records created at that imported moment.
                scan.setScanTimestamp(new Timestamp(importedTimestamp.getTime() + 2000));
                scan.setIssueDate(uifi.getLastIssueDate());
                scan.setReasonCode(null);
                if (scanMode == 3) {
                    scan.setQualityGrade(null);
                }
            }
            if (m_bIsSetInscanDate) {
                // With a manually set inscan date, the offset is the negative day count between
                // that date and the scan moment.
                scan.setScanDateOffset(ABSUtil.getNegDaysBetween(m_inscanDate, new Date(timestamp.getTime())));
            } else {
                scan.setScanDateOffset(0);
            }
            if (reissueRag) {
                scan.setReasonCode(null);
            }
            scan.setDaysLate(0);
            if (uniqueItem.getUniqueItemRoute() != null) {
                scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
            }
            // These overrides run after the plant-process stamp, so they take precedence over it:
            // fromOutscanSortBatch wins over importPoolInscan.
            if (importPoolInscan) {
                scan.setScanTimestamp(timestamp);
            }
            if (fromOutscanSortBatch) {
                // 1 hour 58 minutes earlier
                scan.setScanTimestamp(new Timestamp(timestamp.getTime() - 7080000L));
            }
            if (scanMode == 1 || scanMode == 3 || scanMode == BATCH_MODE_CLEANROOMBATCHES) {
                scan.setBatchnumber(batchnumber);
            }

            if (scanMode == BATCH_MODE_GARMENTSORT) {
                scan.setBatchnumber(currentGarmentBatch.getGarmentBatchNumber() + "");
            }

            if (scanMode == 4 && cleanroomBatch != null) {
                scan.setBatchnumber(cleanroomBatch.getCleanRoomBatchNumber() + "");
            }
            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uip = (UniqueItemPool) uniqueItem;
                if (uip.getDistributionPoint() != null) {
                    uip.setLastDistributionPointLink(new DistributionPointLink(uip.getDistributionPoint().getID()));
                }
                // The distribution point is saved as the last link before it is cleared. Later
                // steps (on-site inventory, GD transaction) read the last link.
                uip.setDistributionPoint(null);
                // update unique items
                pdUniqueItemLoss.updateReturnedDateForInscan(trans, uip.getID(),
                        new Date(System.currentTimeMillis()));
            }

            if (accept) {
                if (plantProcess == null) {
                    boolean skipDVCreation = false;
                    // For general pool dispensers using general pool ordering, no delivery
                    // variation is created if an issue scan already exists for the item.
                    if (uniqueItem instanceof UniqueItemPool) {
                        // avoid creation of several delivery variations for general pool garment dispensers
                        UniqueItemPool uip = (UniqueItemPool) uniqueItem;
                        DistributionPoint dp = uip.getLastDistributionPoint();
                        if (dp != null) {
                            pdDistributionPoint.loadRelatedInfo(trans, dp);
                            long custID = 0;
                            if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null) {
                                custID = dp.getDepartment().getCustomer().getID();
                            }

                            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, custID, dp.getDeliveryPoint().getID());
                            // This dereferences dp's department and customer directly, even though
                            // custID above tolerates them being missing.
                            if ((gd != null) && (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, dp.getDepartment().getCustomer().getID()))) {
                                CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(custID);
                                pdCustomerGarmentDispenser.load(trans, customerGarmentDispenser);
                                if ((customerGarmentDispenser.getGeneralPoolOrdering() == 1) && (pdScan.ExistsIssueScanPool(trans, uniqueItem.getID()))) {
                                    skipDVCreation = true;
                                }
                            }
                        }
                    }
                    if (!skipDVCreation) {
                        createDeliveryVariation(trans, uniqueItem, plpc, initialdip, false, null);
                    }
                }

                updateUniqueItemRouteInfoForInscan(trans, uniqueItem, scanByRoute);
                // The route update must run first, because it sets the planned delivery date that
                // is stored here.
                uniqueItemUpdatableFields.put("PlannedDeliveryDate", uniqueItem.getPlannedDeliveryDate());
                uniqueItem.setUniqueBundle(null);
                uniqueItemUpdatableFields.put("CURRENTUNIQUEBUNDLE_ID", null);
                // Mode 5 sets the batch number on the scan, but the item stores "" here. Mode 5
                // writes its batch number later through updateBatchNumber.
                if (scanMode == 1 || scanMode == 3) {
                    uniqueItem.setBatchNumber(batchnumber);
                } else {
                    if (scanMode == BATCH_MODE_GARMENTSORT) {
                        uniqueItem.setBatchNumber(currentGarmentBatch.getGarmentBatchNumber() + "");
                    } else {
                        uniqueItem.setBatchNumber("");
                    }
                }
                uniqueItemUpdatableFields.put("BATCHNUMBER", uniqueItem.getBatchNumber());

                // change owning BU if 'or servicing'
                if ((uniqueItem.getBusinessUnit() != null)
                        && (uniqueItem.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID())
                        && (session.getCurrentBusinessUnit().isOrServicingBU())
                        && (!AppServer.getInstance().hasModule(
                                session.getCurrentBusinessUnit().getPlant().getCode(),
                                "INTERNALCALC") || uniqueItem.getProduct().getOrPackContentsAllowed() != 0)) {
                    uniqueItem.setBusinessUnit(session.getCurrentBusinessUnit());
                    uniqueItemUpdatableFields.put("BUSINESSUNIT_ID", uniqueItem.getBusinessUnit().getID());
                }
                // Queued column updates are flushed only on accept. When the inscan is not
                // accepted, the collected changes are not written to UNIQUEITEM.
                try {
                    helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // This returns -1 unless accepted. The later updateScanID call links the
                // web-service transaction to the scan ID only after the scan exists.
                webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1);

                if (uniqueItem instanceof UniqueItemNonPool) {
                    pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) uniqueItem);
                }

                // create delivery scan at batch inscan
                if (useBatchInscan && session.getWorkstation() != null && session.getWorkstation().isCreateDelScanAtInscan() && (uniqueItem instanceof UniqueItemNonPool)) {
                    UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
                    DeliveryScan ds = new DeliveryScan();
                    ds.setBusinessUnit(uniqueItem.getBusinessUnit());
                    ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                    ds.setScanTimeStamp(timestamp);
                    ds.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
                    ds.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
                    ds.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
                    if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
                    } else if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
                    } else if (uinp.getWearerEmployment().getLocker() != null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
                    }
                    // Delivery point precedence: the wearer employment's own point, then the
                    // dispenser's, then the locker's, and finally the distribution point's point.
                    if (ds.getDeliveryPointLink() == null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));
                    }
                    ds.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                    ds.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                    ds.setFinishingMethod(uniqueItem.getFinishingMethod());
                    if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                        ds.setRouteControl((RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutDate()));
                    }
                    ds.setFromStock(false);
                    ds.setPreviousStay(uniqueItem.getPrevStay());
                    ds.setPlantDepartment(new PlantDepartment(plantDepID));
                    ds.setChargeWashing(true);
                    ds.setLocker(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                    if (fromOutscanSortBatch) {
                        ds.setScanTimeStamp(scan.getScanTimestamp());
                    }
                    if (scanMode == 1 || scanMode == 3) {
                        ds.setBatchnumber(batchnumber);
                    }
                    ds.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(trans, ds.getCustomerLink().getID(), ds.getProductLink().getID(), ds.getBusinessUnit().getID()));
                    ds.setScanStation(session.getWorkstationCode());
                    pdDeliveryScan.create(trans, ds);
                }
            }
            // ADDING FLAGS FROM DIALOG
            if (plantProcess == null && !importPoolInscan) {
                // link flags from user interface entry
                updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("InScan")
                );
            }
            // update/insert flags
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
            if (plantProcess == null) {
                // add flags to scan
                scan.setAllFlags(scanFlags);
            }
            // The scan must be created before updateScanID, and before the cleanroom content that
            // references it in mode 5.
            pdScan.create(trans, scan);

            pdWebServiceTransaction.updateScanID(
                    trans,
                    webServiceTransactionID,
                    scan.getID());

            boolean recOnSiteInv = AppServer
                    .getInstance()
                    .getBooleanSettingValue(
                    	plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(),
                        "RECORDONSITEINVENTORY");

            if (recOnSiteInv) {
                DistributionPoint dip = null;
                Customer cust = null;
                if (uniqueItem instanceof UniqueItemPool) {
                    if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                        dip = new DistributionPoint(
                                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                        pdDistributionPoint.loadRelatedInfo(trans, dip);
                        // For pool items, the customer comes from the last distribution point's
                        // department. For non-pool items, it comes from the item itself.
                        cust = dip.getDepartment().getCustomer();
                    }
                } else if (uniqueItem instanceof UniqueItemNonPool) {
                    dip = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint();
                    cust = uniqueItem.getCustomer();
                }

                if (dip != null) {
                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                            trans,
                            m_inscanDate,
                            cust.getID(),
                            dip.getID(),
                            uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(),
                            uniqueItem.getFinishingMethod().getID(),
                            5,
                            null,
                            -1,
                            true,
                            uniqueItem);
                }
            }

            contractService.setTemporaryRentStopEndDate(trans, uniqueItem, m_inscanDate);

            // Quit Mat procedure
            procedureQuitMat(trans, uniqueItem);

            // Create sort batch contents
            if ((((useSortingSystem || hasSortingSupport) && isScanByRoute()))
                    && ((customer != null
                    && customer.isInscanBasedForecast())
                    || hasSortingSupport)
                    && outgoingRouteStop != null) {
                long sortBatchDefinitionID = 0;
                // A stop-specific sort batch definition takes precedence over the route's
                // definition. An ID of 0 or less means none was found.
                if (outgoingRouteStop.getSpecificSortBatchDefinition() != null) {
                    sortBatchDefinitionID = outgoingRouteStop.getSpecificSortBatchDefinition().getID();
                }
                if (outgoingRouteStop.getRoute() != null && sortBatchDefinitionID <= 0) {
                    if (outgoingRouteStop.getRoute().getSortBatchDefinition() != null) {
                        sortBatchDefinitionID = outgoingRouteStop.getRoute().getSortBatchDefinition().getID();
                    }
                }
                if (sortBatchDefinitionID > 0) {
                    SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(sortBatchDefinitionID);
                    pdSortBatchDefinition.loadInfo(trans, sortBatchDefinition);

                    Date sortBatchDate = uniqueItem.getUniqueItemRoute() != null ? uniqueItem.getUniqueItemRoute().getPlannedOutDate() : null;
                    SortBatch sortBatch = pdSortBatch.getSortBatchForInscan(trans, sortBatchDefinitionID, sortBatchDate);
                    if (sortBatch != null) {
                        sortBatch.setNumberOfGarmentsInscan(sortBatch.getNumberOfGarmentsInscan() + 1);
                        // Reset closingtime and outscantime.
                        sortBatch.setClosingTime(null);
                        sortBatch.setOutscanTime(null);
                        pdSortBatch.store(trans, sortBatch);
                    } else {
                        sortBatch = new SortBatch();
                        sortBatch.setPlant(session.getCurrentBusinessUnit().getPlant());
                        sortBatch.setStatus(0);
                        sortBatch.setDay(sortBatchDefinition.getDay());
                        sortBatch.setBatchNumber(sortBatchDefinition.getBatchNumber());
                        sortBatch.setDescription(sortBatchDefinition.getDescription());
                        sortBatch.setSharedBufferRail(sortBatchDefinition.isSharedBufferRail());
                        sortBatch.setByPasssorting(sortBatchDefinition.isByPasssorting());
                        sortBatch.setBatchDate(sortBatchDate);
                        sortBatch.setNumberOfGarmentsInscan(1);
                        sortBatch.setClosingTime(null);
                        sortBatch.setOutscanTime(null);
                        sortBatch.setColor(ABSUtil.getColorFromHexaValue(sortBatchDefinition.getColor()));
                        sortBatch.setSortBatchDefinition(sortBatchDefinition);
                        sortBatch.setID(pdSortBatch.create(trans, sortBatch));
                    }
                    SortBatchContents sortBatchContents = pdSortBatchContents.getSortBatchContentsForInscan(trans, sortBatch.getID(), uniqueItem.getID());
                    if (sortBatchContents != null) {
                        sortBatchContents.setRouteStop(outgoingRouteStop);
                        sortBatchContents.setExpectationLevel(2);
                        sortBatchContents.setLastScanTime(timestamp);
                        sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());
                        pdSortBatchContents.store(trans, sortBatchContents);
                    } else {
                        sortBatchContents = new SortBatchContents();
                        sortBatchContents.setSortBatch(sortBatch);
                        sortBatchContents.setIdCode(uniqueItem.getPrimaryID());
                        sortBatchContents.setRouteStop(outgoingRouteStop);
                        sortBatchContents.setCustomer(customer);
                        sortBatchContents.setSortString(determineSortString(trans, customer, uniqueItem, outgoingRouteStop));
                        sortBatchContents.setSequenceNumber(pdSortBatchContents.getNextSequenceNumber(trans, sortBatch.getID()));
                        sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());
                        sortBatchContents.setExpectationLevel(2);
                        sortBatchContents.setLastScanTime(timestamp);
                        sortBatchContents.setUniqueItemID(uniqueItem.getID());
                        sortBatchContents.setWearer(uniqueItem instanceof UniqueItemNonPool ? ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() : null);
                        sortBatchContents.setPosition(0);
                        pdSortBatchContents.create(trans, sortBatchContents);
                    }
                }
            }
            // batch job
            if (useBatchJob
                    && uniqueItem instanceof UniqueItemNonPool
                    && session.getCurrentBatchJob() != null
                    && !AppServer.getInstance().isBatchJobLockedByAnotherSession(session.getCurrentBatchJob(), session)) {
                // reload to be sure
                pdBatchJob.load(trans, session.getCurrentBatchJob());
                // Status 3 is treated as closed: the item is only logged and not added to the
                // batch job.
                if (session.getCurrentBatchJob().getStatus() != 3) {
                    Department dep = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
                    long id = 0;
                    try {
                        id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(session.getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(dep.getID()));
                    } catch (ExhaustedResultSetException e) {
                    }
                    BatchJobContent bjc = new BatchJobContent();

                    if (id <= 0) {
                        bjc.setBatchJob(session.getCurrentBatchJob());
                        bjc.setDepartment(dep);
                        bjc.setBulk(false);

                        Date currentDate = new Date(System.currentTimeMillis());
                        Date delDate = uniqueItem.getPlannedDeliveryDate();
                        Date startDate = m_inscanDate;

                        // From an outscan sort batch, the stored planned date is ignored and the
                        // next delivery is searched from tomorrow.
                        if (fromOutscanSortBatch) {
                            startDate = ABSUtil.getDatePlusDays(currentDate, 1);
                            delDate = null;
                        }
                        if (delDate == null) {
                            delDate = contractService.getNextDeliveryDateWithRouteStop(trans,
                                    startDate, dep.getCustomer().getID(),
                                    dep.getID(), 0, true,
                                    ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint()
                                    .getDeliveryPoint()
                                    .getID());
                        }
                        bjc.setPlannedDeliveryDate(delDate);
                        bjc.setStatus(1);
                        id = pdBatchJobContent.create(trans, bjc);
                    }
                    dep.setBatchJobContentID(id);
                    if (useWsp
                            && session.getCurrentBatchJob() != null
                            && session.getCurrentBatchJob().getWorkstation() == null) {
                        if (session.getWorkstation() != null) {
                            session.getCurrentBatchJob().setWorkstation(session.getWorkstation());
                        }
                        pdBatchJob.store(trans, session.getCurrentBatchJob());
                    }

                } else {
                    ExceptionHandlerServer
                            .addToLog(
                                    "current batch job "
                                    + session.getCurrentBatchJob().getBatchnumber()
                                    + " has status closed, please check it ! ",
                                    2);
                }
            }
            // garment batch scan
            if (scanMode == BATCH_MODE_GARMENTSORT) {
                // An ID of -1 marks an unsaved sort, which must exist before the scan can
                // reference it.
                if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
                    pdGarmentBatchSort.create(trans, currentGarmentBatch.getCurrentGarmentBatchSort());
                }

                GarmentBatchScan gbsc = new GarmentBatchScan(-1L);
                gbsc.setGarmentBatch(currentGarmentBatch);
                gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
                gbsc.setUniqueItem(uniqueItem);
                gbsc.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
                gbsc.setScanType(0);
                pdGarmentBatchScan.create(trans, gbsc);

                // The garment batch keeps the earliest planned delivery date of its items.
                if (ABSUtil.compareSQLDates(currentGarmentBatch.getDeliveryDate(), uniqueItem.getPlannedDeliveryDate()) > 0) {
                    pdGarmentBatch.load(trans, currentGarmentBatch);
                    currentGarmentBatch.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
                    pdGarmentBatch.store(trans, currentGarmentBatch);
                }
            }
            // update status on or pack if linked
            pdUniqueItem.updateORPackStatus(trans, uniqueItem);
            // set the distribution point on pool items
            if (uniqueItem instanceof obvatia.bl.scan.UniqueItemPool) {
                if (uniqueItem.getLastDistributionPoint() != null) {
                    pdUniqueItem.updateDistributionPointForPoolItems(trans, uniqueItem.getID(), uniqueItem.getLastDistributionPoint().getID());

                    // create GDTransaction for general pool garment dispensers
                    if (uniqueItem.getRelatedCustomer() == null) {
                        DistributionPoint dp = uniqueItem.getLastDistributionPoint();
                        pdDistributionPoint.loadRelatedInfo(trans, dp);

                        // Get the garment dispenser based on the delivery points.
                        GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                        if ((gd != null) && (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, dp.getDepartment().getCustomer().getID()))) {

                            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(dp.getDepartment().getCustomer().getID());
                            pdCustomerGarmentDispenser.loadInfo(trans, cgd);

                            // Interface 6 dispensers get no GD transaction.
                            if (cgd.getInterfaceI() != 6) {
                                // Get the gd transactionstatus from the business layer
                                long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
                                Timestamp now = new Timestamp(System.currentTimeMillis());
                                GDTransaction gdTransaction = new GDTransaction();
                                gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                                gdTransaction.setGdTransactionType(21);
                                gdTransaction.setCreationDate(now);
                                gdTransaction.setStatus(new Status(gdTransactionStatusID));
                                gdTransaction.setGarmentDispenserCode(gd.getCode());
                                gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                                gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSUtil.fromTimestampToDate(now) : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                                gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                                gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                                gdTransaction.setNumberOfWashings(0);
                                gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                                gdTransaction.setChangesPerWeek(0);
                                gdTransaction.setPersonalizedItem(false);
                                gdTransaction.setCredit(0);
                                gdTransaction.setCustomerOwned(false);
                                // Creates a new gd transaction
                                pdGDTransaction.create(trans, gdTransaction);
                            }

                        }

                    }

                }
            }

            if (cleanroomBatch != null) {
                CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();
                cleanroomBatchContent.setCleanroomBatch(cleanroomBatch);
                cleanroomBatchContent.setUniqueItem(uniqueItem);
                cleanroomBatchContent.setScanningWorkstation(session.getWorkstation());
                pdCleanroomBatchContent.create(trans, cleanroomBatchContent);
            }

            if (scanMode == BATCH_MODE_CLEANROOMBATCHES) {
                // sync cleanroom batch with inscan
                pdUniqueItem.updateBatchNumber(trans, uniqueItem.getID(), Long.parseLong(batchnumber));

                CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();

                long cleanroomBatchId = pdCleanroomBatch.getCleanroomBatchID(trans, Long.parseLong(batchnumber));
                CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
                cleanroomBatchContent.setCleanroomBatch(cb);
                cleanroomBatchContent.setUniqueItem(uniqueItem);
                cleanroomBatchContent.setScanningWorkstation(session.getWorkstation());
                cleanroomBatchContent.setInscanRecord(scan);

                CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
                // This assumes the item has a route record, and -1 stands for no planned outgoing
                // route.
                long delRouteId = uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null ? -1 : uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID();
                crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomerID(trans, uniqueItem.getDistributionPointID(), cleanroomBatchId, delRouteId, uniqueItem.getPlannedDeliveryDate());
                if (crbcust == null) {
                    // create it on the fly
                    crbcust = createCleanroomBatchCustomerRecord(trans, uniqueItem, cleanroomBatchId, uniqueItem.getPlannedDeliveryDate(), delRouteId);
                }

                cleanroomBatchContent.setProductWeight(productWeight);
                cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
                cleanroomBatchContent.setCustomerContainer(container);
                pdCleanroomBatchContent.create(trans, cleanroomBatchContent);
            }

            // The session-level reissue flag is cleared after every full inscan, so a rag reissue
            // applies to one item only.
            reissue = false;

        } else {
            registerInscanORPack(trans, uniqueItem, 1);
            // The increment is computed into the update map only, so the in-memory uniqueItem
            // keeps its old WashesTotal.
            uniqueItemUpdatableFields.put("WashesTotal", (long) (uniqueItem.getWashesTotal() + 1));
            helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
            // This branch commits inside the method, while the main branch leaves committing to
            // the caller.
            trans.commit();
        }


    }

    /**
     * Shorthand for an in-scan with no web order line and no scan station. With wol null the
     * on-site inventory reason passed below is 5 rather than 13.
     */
    protected void registerInscanORPack(Transaction trans, UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        registerInscanORPack(trans, uniqueItem, scanType, null, null);
    }

    protected void registerInscanORPack(Transaction trans, UniqueItem uniqueItem, int scanType, WebOrderLine wol, String scanStation) throws ServerArchipelException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date today = new Date(System.currentTimeMillis());
        // Default for scan types not listed in the switch. Such types keep transaction type "1"
        // and a null scanStay, so a non-pool-3 item would be stored with a null stay.
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("1", session.getLocale());
        Stay stayOR = new Stay(AppServer.getInstance().getStayID(3, 50, session.getLocale()));
        Stay scanStay = null;
        // hh is the 12-hour clock with no AM/PM marker, so these log times are ambiguous across
        // noon.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" ITEM SCANNED registerInscanORPack  TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
        }
        // scan type decides the transaction type and the stay the item moves to
        switch (scanType) {
            case 1:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 30, session.getLocale()));
                break;
            case 6:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("6", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 33, session.getLocale()));
                break;
            case 4:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("4", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 31, session.getLocale()));
                break;
            case 3:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("3", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 32, session.getLocale()));
                break;
            case 18:
                // Scan type 18 maps to transaction type "62", not "18". Type 27 maps to "650" and
                // shares stay (1, 30) with type 1.
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("62", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 37, session.getLocale()));
                break;
            case 27:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("650", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 30, session.getLocale()));
                break;
        }
        // The current distribution point is moved into the last-distribution-point link and then
        // cleared before storing. If there is no current one, the previously recorded last one is
        // used as the source for customer and inventory.
        DistributionPoint lastDP = ((UniqueItemPool) uniqueItem).getDistributionPoint();
        if (lastDP != null) {
            ((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(lastDP.getID()));
        } else {
            lastDP = ((UniqueItemPool) uniqueItem).getLastDistributionPoint();
        }

        // The previous status must be captured before the status is overwritten. The
        // delivery-variation check further down reads it.
        uniqueItem.setPrevStatus(uniqueItem.getStatus());
        // Pool item 3 goes to status OR/50 and the OR stay. Every other item goes to status 20 and
        // the stay picked by the scan type.
        if (uniqueItem.getPoolItem() == 3) {
            Status used = new Status();
            used.setStatusType("OR");
            used.setCode("50");
            pdStatus.loadByUniqueIndex(trans, used);
            uniqueItem.setStatus(used);
            uniqueItem.setStay(stayOR);
        } else {
            uniqueItem.setStatus(getStatus("20"));
            uniqueItem.setStay(scanStay);
        }
        uniqueItem.setStatusChangeDate(new Timestamp(m_inscanDate.getTime()));
        // This runs after setStay, so the previous stay becomes the new stay rather than the one
        // held before the scan.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(new Timestamp(m_inscanDate.getTime()));
        uniqueItem.setLastInScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        ((UniqueItemPool) uniqueItem).setDistributionPoint(null);
        UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uifi);
        uniqueItem.setUniqueItemFixedInfo(uifi);

        // The item is stored before the price-list lookup and the scan record, so those later
        // steps see the updated item within the same transaction.
        pdUniqueItem.store(trans, uniqueItem);

        Customer customer = null;
        if (lastDP != null) {
            pdDistributionPoint.loadRelatedInfo(trans, lastDP);
            customer = lastDP.getDepartment().getCustomer();
        }

        ProductListPerCustomer plpc = uniqueItem.getPlpc();
        UniqueORPack uniqueORPack = null;

        // A customer, and therefore a product list per customer, is only resolved when a
        // distribution point is known. Otherwise plpc stays whatever the item already carried.
        if (customer != null) {
            uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" BEFORE LOAD PLPC(scanprocess):  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
            if (uniqueORPack != null) {
                pdUniqueORPack.load(trans, uniqueORPack);
                // -1 is passed when there is no finishing method.
                long finishingMethodID = uniqueORPack.getFinishingMethod() != null ? uniqueORPack.getFinishingMethod().getID() : -1;
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
                        customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), finishingMethodID);
            } else {
                long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
                if (uniqueItem.getPoolItem() == 3) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID);
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, -1, false, true);
                }
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" AFTER LOAD PLPC(scanprocess):  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
        }

        // A null plantProcess means an interactive session. Only then are delivery variations
        // created, and the scan records the user session.
        if (plantProcess == null)
        {
            if (uniqueORPack == null) {
                if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                    ExceptionHandlerServer.addToLog(" BEFORE LOAD UNIQUE OR PACK(scanprocess):  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                }
                // The OR-pack lookup is repeated only if the customer branch did not already load
                // it.
                uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
                if (uniqueORPack != null) {
                    pdUniqueORPack.load(trans, uniqueORPack);
                }
                if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                    ExceptionHandlerServer.addToLog(" AFTER LOAD UNIQUE OR PACK(scanprocess): " + uniqueItem.getPrimaryID() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                }
            }

            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" BEFORE CREATE DELIVERY VAR: " + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
            // Both conditions are checked independently. A pool-3 item inside an OR pack with
            // status 40 can therefore get two delivery variations.
            if (uniqueORPack != null && uniqueORPack.getStatus().getCode().equals("40")) {
                createDeliveryVariation(trans, uniqueItem, plpc, lastDP, true, wol);
            }
            // A pool-3 item whose status was 50 or 60 before this scan gets no variation from this
            // check.
            if (uniqueItem.getPoolItem() == 3 && !uniqueItem.getPrevStatus().getCode().equals("50") && !uniqueItem.getPrevStatus().getCode().equals("60")) {
                createDeliveryVariation(trans, uniqueItem, plpc, lastDP, true, wol);
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" AFTER CREATE DELIVERY VAR: " + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }

        }
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" BEFORE CREATION OF SCAN RECORD  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
        Scan scan = null;
        if (plantProcess == null)
        {
            scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        } else {
            scan = uniqueItem.makeScan(null, transactionTypeID);
        }
        scan.setIssueDate(today);
        scan.setReasonCode(null);
        // With an explicit in-scan date, the offset is the negative day gap to now. For example,
        // an in-scan date three days back gives -3.
        if (m_bIsSetInscanDate) {
            scan.setScanDateOffset(ABSUtil.getNegDaysBetween(m_inscanDate, new Date(timestamp.getTime())));
        } else {
            scan.setScanDateOffset(0);
        }
        scan.setDaysLate(0);
        if (uniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
        }
        scan.setScanTimestamp(timestamp);
        // Scan type 27 records the item's customer and the scan station, and clears the issue date
        // and quality grade. It needs uniqueItem.getCustomer() to be non-null.
        if (scanType == 27) {
            scan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            scan.setScanStation(scanStation);
            scan.setIssueDate(null);
            scan.setQualityGrade(null);
        }
        pdScan.create(trans, scan);
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" AFTER CREATION OF SCAN RECORD  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
        // decrease stock in distribution point.
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" BEFORE DECREASE ON SITE INVENTORY  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
        // The setting is read from the session's plant when interactive and from the process plant
        // otherwise. customer is non-null here whenever lastDP is, because both come from the same
        // branch above.
        boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "RECORDONSITEINVENTORY");
        if (recOnSiteInv && lastDP != null) {
            long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, m_inscanDate, customer.getID(), lastDP.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, wol == null ? 5 : 13, null, -1);
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" AFTER DECREASE ON SITE INVENTORY  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }

        // The OR-pack status update is skipped only for a type-1 scan whose stay equals stay (1,
        // 20). Type 1 sets stay (1, 30), so the skip can only apply to the pool-3 path.
        if (scanType != 1 || uniqueItem.getStay().getID() != AppServer.getInstance().getStayID(1, 20, session.getLocale())) {
            pdUniqueItem.updateORPackStatus(trans, uniqueItem);
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" END registerInscanORPack:  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
    }

    /**
     * Writes a late out-scan with transaction type "5" into stay (1, 36). It does nothing unless
     * accept is true.
     */
    public void processLateScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept) throws ServerArchipelException {
        if (!accept) {
            return;
        }
        boolean scanByRoute = isScanByRoute();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uifi);
        uniqueItem.setUniqueItemFixedInfo(uifi);

        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 36, session.getLocale())));

        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("5", session.getLocale());
        Scan scan = null;
        scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        scan.setStay(uniqueItem.getStay());
        // The issue date comes from the fixed info loaded just above, which is why that load must
        // come first.
        scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setDaysLate(0);
        scan.setQualityGrade(null);
        scan.setReasonCode(null);
        if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
        }
        pdUniqueItem.storeInfo(trans, uniqueItem);
        if (scanByRoute) {
            // A route ID of 0 marks a route not yet persisted. It takes the item's ID and is
            // created; otherwise it is updated. When scanning by route, the item must have a
            // route, or this throws.
            if (uniqueItem.getUniqueItemRoute().getID() == 0) {
                uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
            } else {
                pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
            }
        }
        // Flags are merged using the "OutScan" dialog options and stored before the same list is
        // attached to the scan record.
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
        pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
        scan.setAllFlags(scanFlags);
        pdScan.create(trans, scan);

    }

    /**
     * Defaults for the two extra flags of the full overload, whose meaning is defined there.
     */
    public void processRepairScan(Transaction trans, long uiID, ArrayList scanFlags, ArrayList repairs, boolean accept) throws ServerArchipelException, ScanException {
        processRepairScan(trans, uiID, scanFlags, repairs, accept, false, true);
    }

	/**
	 * Processes a repair scan: stores the repair history, updates the unique item's route, stay and flags,
	 * and creates the scan record.
	 */
	public void processRepairScan(Transaction trans,
								  long uiID,
								  ArrayList scanFlags,
								  ArrayList repairs,
								  boolean accept,
								  boolean fromOutscanSortBatch,
								  boolean createScan)
			throws ServerArchipelException, ScanException {

		// A null item is only rejected here when the session was reconnected; otherwise later
		// dereferences assume the item is present.
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

		if (currentUniqueItem == null && session.isReconnected()){
			throw new ScanException(res.getString("msgReconnectedTo") + " "
											+ AppServer.getInstance().getHostName()+":"+AppServer.getInstance().getPortNumber() + "."
											+ " " + res.getString("msgScanAgain"));
		}


		//this is needed for setting last scan date
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		boolean scanByRoute = isScanByRoute();
		int deliveryDetermination = getDeliveryDetermination();
		Date currentDate = new Date(System.currentTimeMillis());
		long repairStayID = 0;
		boolean hasVariableServices = false;
		// A failure while checking the module is passed to the handler and leaves
		// hasVariableServices false, so repairs are then always treated as new rows.
		try {
			hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

	  	//handle new repairs
		{
			if (repairs != null) {

				Iterator it = repairs.iterator();
				RepairHistory rh = null;
				Customer cust = null;
				boolean insertOne = false;
				int repHistoryStatus = 0;
				long id = 0;

				while (it.hasNext()) {
					rh = (RepairHistory) it.next();
					id = 0;
					try {
						String[] fieldNames = {"REPAIRTYPE_ID",
											   "UNIQUEITEM_LINK_ID",
											   "BUSINESSUNIT_ID",
											   "TRUNC(REPAIRDATE)",
											   "INVOICEHEADER_ID"};

						// Matches an existing repair history row of the same type, item and
						// business unit on today's truncated date that is not yet invoiced;
						// getIDByCode returns 0 when none matches.
						Object[] values = {rh.getRepairType().getID(),
										   currentUniqueItem.getID(),
										   currentUniqueItem.getBusinessUnit().getID(),
										   ABSUtil.getTruncSysdate(),
										   null};

						// A ServerArchipelException from the lookup or load is swallowed below, so
						// the repair falls through to the insert path if its ID is still -1.
						id = HelperService.getIDByCode(trans, "REPAIRHISTORY", "REPAIRHISTORY_ID", 5, fieldNames, values);

						if (id != 0 && hasVariableServices)
						{
							// Outscan sort batches add this scan to the existing row: the entered
							// minutes are added to the stored minutes and the quantity goes up by
							// exactly one. Example: 70 stored plus 40 entered becomes 110, then
							// capped to 99.
							if(fromOutscanSortBatch)
							{
								rh.setID(id);
								int minutes = rh.getMinutes();

								// loadInfo overwrites the minutes and quantity on rh, which is why
								// the entered values are saved first.
								pdRepairHistory.loadInfo(trans, rh);

								rh.setMinutes(rh.getMinutes() + minutes);
								if(rh.getMinutes() > 99)
								{
									rh.setMinutes(99);
								}
								rh.setQuantity(rh.getQuantity() + 1);

								rh.setDbFlag('U');
							}
							else
							{
								// Outside a sort batch only repairs not yet bound to a row (ID -1)
								// are merged, adding both the entered minutes and quantity without
								// the 99 cap.
								if (rh.getID() == -1)
								{
									rh.setID(id);
									int minutes = rh.getMinutes();
									int quantity = rh.getQuantity();
									pdRepairHistory.loadInfo(trans, rh);
									rh.setMinutes(rh.getMinutes() + minutes);
									rh.setQuantity(rh.getQuantity() + quantity);

									rh.setDbFlag('U');
								}
							}
						}
					} catch (ServerArchipelException e) {
					}

					// Repairs still at ID -1 after the merge step become inserts; repairs with a
					// real ID keep their incoming DB flag.
					if (rh.getID() == -1) {
						rh.setDbFlag('I');
						rh.setBusinessUnit(currentUniqueItem.getBusinessUnit());

						if(currentUniqueItem instanceof UniqueItemPool)
						{
							rh.setUniqueItem(new UniqueItemPool(currentUniqueItem.getID()));
						}
						else
						{
							rh.setUniqueItem(new UniqueItemNonPool(currentUniqueItem.getID()));
						}

						if (currentUniqueItem.getCustomer() != null) {
							rh.setCustomer(new Customer(currentUniqueItem.getCustomer().getID()));

							// The customer is loaded once per call; every new repair in this scan
							// shares the same charge setting, chosen by whether the item is
							// customer owned.
							if (!(insertOne)) //we just need to get the repairs to charge once
							{
								cust = rh.getCustomer();
								pdCustomer.loadInfo(trans, cust);

								if (currentUniqueItem.isCustomerOwned())
								{
									repHistoryStatus = cust.getChargeRepairCog();
								}
								else
								{
									repHistoryStatus = cust.getChargeRepairs();
								}
								insertOne = true;
							}
						} else
							rh.setCustomer(null);

						boolean isDummyForPool = false;
						boolean hasWearerEmployment = false;
						if (currentUniqueItem instanceof UniqueItemNonPool) {
							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) currentUniqueItem;
							//set the wearer for the repair
							if (uniqueItemNonPool.getWearerEmployment() != null){
								hasWearerEmployment = true;
								if(uniqueItemNonPool.getWearerEmployment().getWearer() != null){
									// A wearer marked as dummy for pool is not recorded; the
									// repair then falls back to the last wearer employment link
									// below.
									isDummyForPool = uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool();
								}
								if(!isDummyForPool){
									rh.setWearerEmployment(new WearerEmployment(uniqueItemNonPool.getWearerEmployment().getID()));
									rh.setDistributionPoint(new DistributionPoint(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
								}
							}
							if(isDummyForPool || !hasWearerEmployment){
								if(uniqueItemNonPool.getLastWearerEmploymentLink() != null){
									rh.setWearerEmployment(new WearerEmployment(uniqueItemNonPool.getLastWearerEmploymentLink().getID()));
									if (uniqueItemNonPool.getLastWearerEmploymentLink().getDistributionPoint() != null){
										rh.setDistributionPoint(new DistributionPoint(uniqueItemNonPool.getLastWearerEmploymentLink().getDistributionPoint().getID()));
									}else{
										rh.setDistributionPoint(null);
									}
								}else{
									rh.setWearerEmployment(null);
									rh.setDistributionPoint(null);
								}
							}
						} else
							rh.setWearerEmployment(null);

						// Pool flag is true for a dummy wearer or when no wearer employment could
						// be attached at all, which includes every pool item.
						if (!isDummyForPool)
							isDummyForPool = rh.getWearerEmployment() == null;

						rh.setPool(isDummyForPool);

						// For pool items the current distribution point wins, then the last linked
						// one, else none.
						if(currentUniqueItem instanceof UniqueItemPool)
						{
							UniqueItemPool uniqueItemPool = (UniqueItemPool) currentUniqueItem;
							if (uniqueItemPool.getDistributionPoint() != null){
								rh.setDistributionPoint(new DistributionPoint(uniqueItemPool.getDistributionPoint().getID()));
							}else if (uniqueItemPool.getLastDistributionPointLink() != null){
								rh.setDistributionPoint(new DistributionPoint(uniqueItemPool.getLastDistributionPointLink().getID()));
							}else{
								rh.setDistributionPoint(null);
							}
						}

						//store subObjects from the uniqueitem data
						rh.setProduct(new Product(currentUniqueItem.getProduct().getID()));
						rh.setSupplier(currentUniqueItem.getProduct().getSupplier());
						// A charge setting of 0 or 1 (also 0 when the item has no customer) gives
						// status 1; any higher value gives status 0.
						rh.setStatus(repHistoryStatus <= 1 ? 1 : 0);
						//if the quantity was not set then default to 1
						rh.setQuantity(rh.getQuantity());
						if(rh.getQuantity() == 0) rh.setQuantity(1);
					}
					rh.setCustomerOwned(currentUniqueItem.isCustomerOwned());
				}
			}
		}

		// set the completeness check confirm flag only if at least one
		// flag that is not included in the completeness check is confirmed
		boolean completeCheckConfirm = false;
		if (scanFlags != null && scanFlags.size() > 0)
		{
			Iterator it = scanFlags.iterator();
			while (it.hasNext())
			{
				ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
				if (!sf.isIncludeInCompletnessCheck())
				{
					if( "Y".equals(sf.getFlagResponse()))
					{
						completeCheckConfirm = true;
					}
				}
			}
		}
		// Net repair count change: +1 per insert, -1 per deleted existing row. Starting from 0 a
		// delete yields -1, so one insert and one delete net to 0.
		int noRepairs = 0;

		//update statuses on the item
		if (accept)
		{
			// Repair rows and counters are only written when the scan is accepted; a rejected scan
			// still moves the item to the repair stay and records a scan.
			currentUniqueItem.setLastScanDate(timestamp);

			if (repairs != null && repairs.size() > 0)
			{
				Iterator it = repairs.iterator();
				RepairHistory rh = null;
				while (it.hasNext())
				{
					rh = (RepairHistory) it.next();
					if (rh.getDbFlag() == 'U')
					{
						pdRepairHistory.store(trans, rh);

					}
					else if (rh.getDbFlag() == 'I')
					{
						noRepairs++;
						//if the quantity was not set then default to 1
						if(rh.getQuantity() == 0) rh.setQuantity(1);
						pdRepairHistory.create(trans, rh);

					}
					else if (rh.getDbFlag() == 'D')
					{
						// Rows flagged 'D' that were never stored (ID not positive) are simply
						// skipped.
						if (rh.getID() > 0)//already existing in db
						{
							if (noRepairs == 0)
							{
								noRepairs = -1;
							} else
							{
								noRepairs--;
							}
							pdRepairHistory.remove(trans, rh.getID());
						}
					}
				}
			}

			//this is done for all types of products
			currentUniqueItem.setRepairsTotal(currentUniqueItem.getRepairsTotal()
											  + noRepairs); //repairs total
		}
		//set the stay to the repair stay
		repairStayID = AppServer.getInstance().getStayID(1, 32, session.getLocale());

		// The previous stay and change date are only overwritten on a real stay change, so
		// scanning an item already in repair keeps its original previous stay.
		if (currentUniqueItem.getStay().getID() != repairStayID)
		{
			currentUniqueItem.setPrevStay(currentUniqueItem.getStay()); //previous stay
			currentUniqueItem.setStayChangeDate(timestamp);
			currentUniqueItem.setStay(new Stay(repairStayID));
		}

		//create scan
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID(accept ? "3" : "0",
																			  session.getLocale());
		Scan scan = currentUniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setIssueDate(new Date(timestamp.getTime()));
		scan.setDaysLate(0);
		scan.setReasonCode(null);


		if (accept && currentUniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uinp = (UniqueItemNonPool) currentUniqueItem;
			uinp.setRepairsThisIssue(uinp.getRepairsThisIssue() + noRepairs);
		}

		if (accept)
		{

			//update next transaction date on the scanned item
			if(scanByRoute)
			{
					//create or store inscan point
					if(currentUniqueItem.getUniqueItemRoute() != null && currentUniqueItem.getUniqueItemRoute().getID() > 0){
						pdUniqueItemRoute.createOrStoreInscan(trans, currentUniqueItem.getUniqueItemRoute());
						Customer customer = null;
						long param_delpoint_id = -1;
						long param_department_id = -1;
						if(currentUniqueItem instanceof UniqueItemPool)
						{
							if( ((UniqueItemPool)currentUniqueItem).getDistributionPoint() != null)
							{
								//Customer is needed for getting the deliveryDate
								pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool)currentUniqueItem).getDistributionPoint());
								customer = ((UniqueItemPool)currentUniqueItem).getDistributionPoint().getDepartment().getCustomer();

								param_delpoint_id = ((UniqueItemPool)currentUniqueItem).getDistributionPoint().getDeliveryPoint().getID();
								param_department_id = ((UniqueItemPool)currentUniqueItem).getDistributionPoint().getDepartment().getID();

							}
							else if (((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink() != null)
							{
								long dipId = ((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().getID();
								DistributionPoint dip = new DistributionPoint(dipId);
								pdDistributionPoint.loadRelatedInfo(trans, dip);
								((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
								((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());

								DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
								dept.setDepartmentNumber(dip.getDepartment().getNumber());
								dept.setDescription(dip.getDepartment().getDescription());
								customer = dip.getDepartment().getCustomer();
								CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
								cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
								cust.setName(dip.getDepartment().getCustomer().getName());
								dept.setCustomerLink(cust);
								((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);

								param_delpoint_id = dip.getDeliveryPoint().getID();
								param_department_id = dept.getID();
							} else if(((UniqueItemPool) currentUniqueItem).getRelatedCustomer() != null){
								customer = ((UniqueItemPool) currentUniqueItem).getRelatedCustomer();
								customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
								((UniqueItemPool)currentUniqueItem).setRelatedCustomer(customer);
							} else customer = null;

						} else if (currentUniqueItem instanceof UniqueItemNonPool){
							if(((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null){
								pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
							}
							customer = currentUniqueItem.getCustomer();
							// Assumes a non-pool item always has a wearer employment with a
							// distribution point; a missing one throws a NullPointerException
							// here.
							param_delpoint_id = ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
							param_department_id = currentUniqueItem.getDepartment().getID();
						}

						if(deliveryDetermination == 1)
						{
							// The plant is needed for the delivery date lookup, so the business
							// unit is loaded when it arrived without one.
							if(currentUniqueItem.getBusinessUnit().getPlant() == null) {
								pdBusinessUnit.load(trans, currentUniqueItem.getBusinessUnit());
							}
							long param_plant_id = currentUniqueItem.getBusinessUnit().getPlant().getID();
							long param_customer_id = (customer != null ? customer.getID() : -1);
							int param_typeofmerch = currentUniqueItem.getProduct().getTypeOfMerchandise();

							Date param_date = currentDate;

							ProductListPerCustomer plpc = null;
							//if currentUniqueItem is in orpack, using the orpack product/size/fm info
							UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, currentUniqueItem.getID(), true);
							// Items packed in an ORPack are priced and routed by the pack's
							// product, size and finishing method and by the processing business
							// unit of the product group.
							if(uniqueORPack != null){
								pdUniqueORPack.load(trans, uniqueORPack);//get size information
								BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, currentUniqueItem.getProduct().getID(), (customer != null ? customer.getID() : -1));
								pdBusinessUnit.loadInfoForPrintQueue(trans, bu);
								param_plant_id = bu.getPlant().getID();
								plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis())
											, currentUniqueItem.getCustomer().getID() //custid
											, uniqueORPack.getProduct().getID()
											, uniqueORPack.getSizeDefinition().getID()
											, uniqueORPack.getFinishingMethod().getID() );
							} else if(currentUniqueItem.getPoolItem() == 3){
								//static loose product
								plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis())
								 	, currentUniqueItem.getCustomer().getID() //custid
								 	, currentUniqueItem.getProduct().getID()
								 	, currentUniqueItem.getSizeDefinition().getID()
								 	, currentUniqueItem.getFinishingMethod().getID() );
							} else {
								plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new Date(System.currentTimeMillis())
								 	, currentUniqueItem, -1, false, true);
							}

							// Without a product list entry for the customer no delivery date can
							// be determined, so the whole scan is refused.
							if(plpc == null) throw new ScanException(res.getString("msgNoPLPC"));
							long param_plpc_id = plpc.getID();
							long param_distributionpoint_id = -1;
							param_distributionpoint_id = currentUniqueItem.getDistributionPointID();
							String param_log = "N";//(Y/N) give log information for debugging

							//if there is no route assigned then a new deliverydate is to be retrieved!
							if (currentUniqueItem.getUniqueItemRoute() == null)
							{
								UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id
											, param_customer_id,  param_delpoint_id, param_department_id, param_typeofmerch
											, param_date, param_plpc_id, param_distributionpoint_id, param_log);
								if(currentUniqueItem instanceof UniqueItemPool) {
									currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
									currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
									currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
								} else {
									currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
									currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
									currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
								}
								pdUniqueItemRoute.create(trans, currentUniqueItem.getUniqueItemRoute());
							}

							else if (currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(currentUniqueItem instanceof UniqueItemPool))
							{
								Date lastOutDate = currentUniqueItem.getUniqueItemRoute().getLastOutDate();
								if(lastOutDate!=null && ABSUtil.compareSQLDates(lastOutDate, currentDate)>=0){
									currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(currentUniqueItem.getUniqueItemRoute().getLastOutDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(currentUniqueItem.getUniqueItemRoute().getLastOutStop());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(currentUniqueItem.getUniqueItemRoute().getLastOutRoute());
								}else{
									UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id
											, param_customer_id,  param_delpoint_id, param_department_id, param_typeofmerch
											, param_date, param_plpc_id, param_distributionpoint_id, param_log);
									currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
									currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
									currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
								}
								pdUniqueItemRoute.store(trans, currentUniqueItem.getUniqueItemRoute());
							}
							// date is smaller then today, then set new date.
							else if(currentUniqueItem.getUniqueItemRoute() != null
									&& currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() != null
									&& currentUniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate)
									&& !(currentUniqueItem instanceof UniqueItemPool))
							{
								UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id
											, param_customer_id,  param_delpoint_id, param_department_id, param_typeofmerch
											, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);

								currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
								currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
								currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
								pdUniqueItemRoute.createOrStoreInscan(trans, currentUniqueItem.getUniqueItemRoute());

							}
						}
						//set planned deliverydate
						currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
						//get planned out route
						scan.setRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());

						Plant routePlant = null;
						// Route control gets a plant only for internal processing and never for
						// static loose products (pool item 3); otherwise it is passed null.
						if (checkForInternalProcessingBU && currentUniqueItem.getPoolItem() != 3){
							if( currentUniqueItem.getBusinessUnit().getPlant() != null &&
								currentUniqueItem.getBusinessUnit().getPlant().getID() > 0 ){
								routePlant = currentUniqueItem.getBusinessUnit().getPlant();
							}else{
								long idPlant = pdPlant.getPlantForBusinessUnit(trans, currentUniqueItem.getBusinessUnit().getID());
								routePlant = new Plant(idPlant);
							}
						}
						createRouteControl(trans, currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute(),
						currentUniqueItem.getUniqueItemRoute().getPlannedOutDate(), routePlant);
					}
			} else if (currentUniqueItem.getPlannedDeliveryDate() == null
					   && currentUniqueItem.getUniqueItemRoute() != null) {
				// present deliveryDate if that is missing
				// on current store uniqueitem
				currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
			}

			//if this is an orpack then register it as an orpack inscan
			if (currentUniqueItem.getPoolItem() == 3
				|| pdProductORPack.isORPackContents(trans, currentUniqueItem.getID()) != null)
			{

				registerInscanORPack(trans, currentUniqueItem, 3);

				{
					trans.commit();
					return;
				}

			} else if (completeCheckConfirm){
				// Confirming a flag outside the completeness check clears the planned delivery
				// date on the stored item.
				currentUniqueItem.setPlannedDeliveryDate(null);
			}
		}

		pdUniqueItem.storeInfo(trans, currentUniqueItem); //update overall fields
		if (accept && currentUniqueItem instanceof UniqueItemNonPool)
		{
			pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) currentUniqueItem);
		}

		if (accept)
		{
			buildFlagsList(trans,currentUniqueItem, flagOptionsPerDialog.get("RepairScan"));
			Flag flagRepairPointer = getAutomaticFlag(trans, 3);

			updateFlagsList(currentUniqueItem, scanFlags, flagOptionsPerDialog.get("RepairScan"), flagRepairPointer);

			//Attention the code above might update the flags list
			//therefore we need to clone for later comparision if needed
			ArrayList scanFlagsToBeUpdated = (ArrayList) currentUniqueItem.getAllUniqueItemFlags().clone();

			//when at least 1 repair pointer exists,
			//remove (temporary) the repair pointer flag from
			//the flag list, and create repair pointer entries
			if (flagRepairPointer != null && scanFlagsToBeUpdated != null && scanFlagsToBeUpdated.contains(flagRepairPointer))
			{
				scanFlagsToBeUpdated.remove(flagRepairPointer);
			}

			ArrayList<RepairHistory> repairPointersToBeDeleted = null;
			if(repairs != null && repairs.size() > 0)
			{
				Iterator it = repairs.iterator();
				while (it.hasNext())
				{
					RepairHistory rh = (RepairHistory) it.next();
					if(rh.getIsRepairPointer())
					{
						if(repairPointersToBeDeleted == null)
						{
							repairPointersToBeDeleted = new ArrayList<RepairHistory>();
						}
						repairPointersToBeDeleted.add(rh);
					}
				}
			}

			int noOfRepairPointers = pdUniqueItem.getNoOfRepairPointers(trans, currentUniqueItem.getID(),
					flagRepairPointer != null ? flagRepairPointer.getID() : -1L);
			// When every stored repair pointer is being deleted, the full flag list including the
			// pointer flag is stored and no pointer deletion is done.
			if(repairPointersToBeDeleted != null && noOfRepairPointers == repairPointersToBeDeleted.size()){
				//if all repairPointers should be deleted then keep those flags
				scanFlagsToBeUpdated = currentUniqueItem.getAllUniqueItemFlags();
				repairPointersToBeDeleted = null;
			}

			//store all flags w/o repair pointer flag
			pdUniqueItemFlag.storeAll(trans, currentUniqueItem.getID(), scanFlagsToBeUpdated);

			ArrayList repPoint = currentUniqueItem.getAllRepairPointers();

			if (repPoint != null && repPoint.size() > 0)
			{
				//adding new repair pointer
				pdUniqueItem.updateRepairPointers(trans, currentUniqueItem.getID(), flagRepairPointer.getID(), new ArrayList());
			} else{
				//deleting/resolving all previous repair pointers
				if (repairPointersToBeDeleted != null && repairPointersToBeDeleted.size() > 0)
				{
					pdUniqueItem.updateRepairPointers(trans, currentUniqueItem.getID(),
							flagRepairPointer.getID(), null, repairPointersToBeDeleted);
				}
			}

			contractService.setTemporaryRentStopEndDate(trans, currentUniqueItem, currentDate);

		}

		//create scan
		scan.setAllFlags(scanFlags);//store uiflaglinks
		// createScan false leaves the scan unsaved, so no scan record and no outscan undo happen
		// for this call.
		if(createScan) {
			pdScan.create(trans, scan);
			if(transactionTypeID == AppServer.getInstance().getTransactionTypeID("3", session.getLocale()))
				undoOutscan(trans, currentUniqueItem, transactionTypeID);
		}
	}

    /**
     * Imports offline outscan lines one by one. Errors on a single item are reported and skipped,
     * while format errors abort the remaining lines.
     */
    public void processOfflineScan(Transaction trans, CallbackObject pl, ArrayList allLines) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        String display = null;
        try {
            proxyPL.startProcess();

            for (Iterator it = allLines.iterator(); it.hasNext();) {
                String line = (String) it.next();
                StringTokenizer st = new StringTokenizer(line, ",");
                // Each line must have exactly four comma-separated fields. The first is skipped,
                // the second is the ID code, and the third and fourth are joined into one
                // yyyyMMddHHmmss value. A malformed line ends the whole import, but lines already
                // imported stay processed, and the finally block still ends the progress process.
                if (st.countTokens() != 4) {
                    proxyPL.setErrorMessage(
                            "Wrong line " + line);
                    return;
                }
                st.nextToken();
                String IDCode = st.nextToken();
                // A new formatter is created per line. The date and time fields must together give
                // all fourteen digits, otherwise parsing fails and the import stops.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
                java.util.Date dDate = null;
                Timestamp timestamp = null;
                try {
                    dDate = sdfDate.parse(st.nextToken() + st.nextToken());
                    timestamp = new Timestamp(dDate.getTime());
                } catch (ParseException pe) {
                    proxyPL.setErrorMessage("Cannot parse date/time " + line);
                    return;
                }
                int outscanAllowHourInterval=getOutscanAllowHourInterval();
                Date currentDate=new Date(System.currentTimeMillis());
                try {
                    display = DateFormat.getDateTimeInstance().format(timestamp) + " " + IDCode;
                    UniqueItem ui = getUniqueItemForOutScan(trans, session.getCurrentBusinessUnit().getID(), IDCode);
                    // The interval is measured from the item's last outscan to the current time,
                    // not to the scanned timestamp. It applies only when the item's stay number is
                    // 20 and a last outscan exists.
                    if(ui.getLastOutScanDate()!= null && ui.getStay().getStayNr()==20 && ABSUtil.getNoHoursInBetween(ui.getLastOutScanDate(), 
                            new Timestamp(currentDate.getTime()))<outscanAllowHourInterval){
                        throw new ScanHourIntervalException("Not imported, already exist scans within defined time interval.");
                    }
                    // The scanned file timestamp, not the import time, is passed as the outscan
                    // time.
                    processOutScan(trans, ui, null, true, false, session.getCurrentBusinessUnit(), timestamp, -1, false, 0, -1);
                    // The item is removed from the cached list once its outscan is processed.
                    removeUI(ui);
                    proxyPL.setMessage(display + " " + "> Import Ok.  Customer" + " " + ui.getCustomer().getNumber()
                            + " " + ui.getCustomer().getName() + "\n");
                } catch (NoDataFoundException ndfe) {
                    proxyPL.setErrorMessage(display + " " + "ID Code not found.");
                } catch (UniqueConstrainedException uce) {
                    proxyPL.setWarningMessage(display + " " + "Outscan already exists.");
                } catch (ScanHourIntervalException e) {
                    proxyPL.setWarningMessage(display + " " + e.getMessage());
                } catch (ScanException se) {
                    proxyPL.setErrorMessage(display + " " + se.getMessage());
                } catch (ServerArchipelException sae) {
                    proxyPL.setErrorMessage(display + " " + sae.getMessage());
                } catch (Exception ex) {
                    // Unlike the other branches, this message carries no date or ID code prefix.
                    proxyPL.setErrorMessage(ex.getMessage());
                     
                }
                
            }
        } catch (ProcessCancelledException pce) {
            proxyPL.setErrorMessage(pce.getMessage());
        }catch (ServerArchipelException se) {
            proxyPL.setErrorMessage(se.getMessage());
        } finally {
            proxyPL.endProcess(session);
        }
    }

    
    /**
     * Returns a list whose first three entries are the line ID, the scanned bundle count and the
     * finishing method ID. For item bundles, each item inserts three new entries at the front, so
     * the list grows by three per item and the first three always belong to the last item.
     */
    public ArrayList processOutScanBundleOnDeliveryNote(Transaction trans, long customerID, PackingNoteLine pnl, boolean statusChanged)
        throws ServerArchipelException, ScanException {
    long id = 0;
    ArrayList array_Returned = new ArrayList();
    PackingNote pn = null;

    if (uniqueBundle.getContentsType().equals("U")) { // if contents is made of items
      // A packing note already held for this scan is reused. Otherwise it is loaded and cached, so
      // every line of the same note shares one object.
      pn = scanService.getScanProcedures().getCurrentPackingNote(pnl.getPackingNote().getID());
      if (pn == null) {
        pn = new PackingNote(pnl.getPackingNote().getID());
        pdPackingNote.load(trans, pn);
        addPN(pn);
      }

      pnl.setPackingNote(pn);
      if (statusChanged) {
        Status st = new Status (
          AppServer.getInstance().getStatusID("PN", "20", session.getLocale())
        );
        pn.setStatus(st);
        pnl.getPackingNote().setStatus(st);
      }

      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("uniqueBundle", 1, Long.valueOf(uniqueBundle.getID()), 9);
      ArrayList content = pdUniqueBundleItemLink.getCollection(trans, sc);

      // The bundle count rises once per bundle, not once per item.
      pnl.setScannedBundles(pnl.getScannedBundles() + 1);
      int i = 0;
      for (Iterator it = content.iterator(); it.hasNext(); i++) {
        UniqueBundleItemLink ubil = (UniqueBundleItemLink) it.next();
        UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), ubil.getUniqueItem().getPrimaryID(), false);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
          pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
        } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
          DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
          pdDistributionPoint.loadRelatedInfo(trans, dip);
          ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
          ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
        }
        if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
          // For items with a related customer, the distribution point is replaced by a bare object
          // carrying only its ID.
          if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
            ((UniqueItemPool) uniqueItem).setDistributionPoint(new DistributionPoint(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
        }
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        addUI(uniqueItem);
        id = -1;
        // The "last item" argument is true only for the final element of the bundle contents. The
        // ID is the key of the last map entry visited, and stays -1 if the map is empty.
        HashMap<Long,ArrayList> hm = processOutScanOnDeliveryNote(trans, uniqueItem.getID(), null, true, customerID, pnl, statusChanged, "96", i==(content.size() - 1), null,null,null,null, pn, true);

        for (Iterator iter = hm.entrySet().iterator(); iter.hasNext();){
          Map.Entry<Long,ArrayList> entry = (Map.Entry)iter.next();
          id = entry.getKey();
        }

        array_Returned.add(0,id);
        array_Returned.add(1,pnl.getScannedBundles());
        array_Returned.add(2,pnl.getFinishingMethod().getID());
      }
    } else { // if contents is made of amounts
      // An existing line only has its bundle count raised. A new line is created through the
      // delivery scheme and starts at one bundle.
      if (pnl.getID() > 0){
        pnl.setScannedBundles(pnl.getScannedBundles() + 1);
        pdPackingNoteLine.store(trans, pnl);
        id = pnl.getID();
      }else{
        deliveryService.createPackingNoteLinePerDeliveryScheme(trans, pnl, pnl.getPackingNote());
        pnl.setScannedBundles(1);
        id = pdPackingNoteLine.create(trans, pnl);
      }


      // The packing note is stored only when its status changed.
      if (statusChanged)
        pdPackingNote.store(trans, pnl.getPackingNote());

      array_Returned.add(0,id);
      array_Returned.add(1,pnl.getScannedBundles());
      array_Returned.add(2,pnl.getFinishingMethod().getID());
    }
    // Both branches end by marking the bundle as outscanned and storing it with the packing note's
    // number and distribution point.
    uniqueBundle.setStatus(new Status(AppServer.getInstance().getStatusID("BN", "20", session.getLocale())));
    uniqueBundle.setStay(new Stay(AppServer.getInstance().getStayID(4, 20, session.getLocale())));
    uniqueBundle.setOutscanDate(new java.sql.Date(System.currentTimeMillis()));
    uniqueBundle.setDeliveryNoteNumber(pnl.getPackingNote().getNoteNumber());
    uniqueBundle.setDistributionPoint(pnl.getPackingNote().getDistributionPoint());
    pdUniqueBundle.store(trans, uniqueBundle);

    return array_Returned;
  }

    
    /*
     * Outscans an item for the current active stock delivery of a route.
     * A scan that is not accepted is stored as a separate scan only.
     */
    public void processOutScanPerRoute(Transaction trans, UniqueItemPool uniqueItem,
            ArrayList scanFlags, boolean accept, boolean incTimestamp) throws ServerArchipelException {
        long webServiceTransactionID = -1;
        Flag flagMaxWashes = getAutomaticFlag(trans, 1);
        
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval=getOutscanAllowHourInterval();
        boolean scanByRoute = isScanByRoute();
        if( accept ) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            Date currentDate= new Date(System.currentTimeMillis());
            // Count the item as delivered for a normal outscan per route, otherwise as substituted
            if (normalOutscanPerRoute){
                activeStockDelivery.setQuantityDelivered(activeStockDelivery.getQuantityDelivered() + 1);
            }else {
                activeStockDelivery.setQuantitySubstituted(activeStockDelivery.getQuantitySubstituted() + 1);
            }
            pdActiveStockDelivery.store(trans, activeStockDelivery);
            // After storing, the record is locked and its user and timestamp refreshed, so later
            // stores of the same object match the database row.
            POUpdateInfo po = pdActiveStockDelivery.lockAndGetUpdateInfo(trans, activeStockDelivery);
            activeStockDelivery.setSystemUserID(po.getSystemUserID());
            activeStockDelivery.setTimestamp(po.getTimestamp());

            // Add a detail to activeStockDelivery
            ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
            asdd.setActiveStockDelivery(activeStockDelivery);
            asdd.setUniqueID(uniqueItem.getPrimaryID());
            asdd.setActiveStockLocation(uniqueItem.getActiveStockLocation());
            if (normalOutscanPerRoute){
                asdd.setDetailInfo(1);
            }else{
                asdd.setDetailInfo(3);
                asdd.setSubstrProduct(uniqueItem.getProduct());
                asdd.setSubstrSizedefinition(uniqueItem.getSizeDefinition());
            }
            pdActiveStockDeliveryDetail.create(trans, asdd);

            // Update uniqueItem
            uniqueItem.setActiveStockLocation(null);
            uniqueItem.setLastOutScanDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);
            // The previous stay must be captured before the stay is changed, because the wash
            // count check below compares against it.
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);

            long stayID = AppServer.getInstance().getStayID(1, 20,
                    session.getLocale());
            uniqueItem.setStay(new Stay(stayID));
            // Washes are counted on every outscan when the setting is 'O'. With 'I', a wash is
            // counted here only when an hour interval is set and the item was already in the
            // outscan stay, meaning a repeated outscan.
            if((countWashesAt=='O') || ((countWashesAt=='I') && 
                    (outscanAllowHourInterval>0) &&
                    (uniqueItem.getPrevStay().getID()==stayID)) ){
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                // Add the max washes flag once the maximum number of washes is reached
                int maxWashes = getMaxWashes(trans, uniqueItem, null);
                // The flag is added only when the total exactly equals the maximum, so it is
                // attempted once. A maximum of 0 means no limit. The contains check avoids
                // duplicate entries.
                if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal()
                        && flagMaxWashes
                        != null) {
                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    uif.setDbFlag('I');
                    if (uniqueItem.getAllUniqueItemFlags() == null) {
                        uniqueItem.setAllUniqueItemFlags(new ArrayList());  // lazy construction
                    }
                    if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                        uniqueItem.getAllUniqueItemFlags().add(uif);
                    }
                }
            }
            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setPlannedDeliveryDate(null);

            uniqueItem.setFinishingMethod(activeStockDelivery.getFinishingMethod());
            // The current distribution point is kept as the last link before it is cleared below.
            if (uniqueItem.getDistributionPoint() != null) {
                uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.
                        getDistributionPoint().getID()));
            }
            uniqueItem.setDistributionPoint(null); // reset distributionpoint to "none"
            pdUniqueItem.storeInfo(trans, uniqueItem);

            // Create Web Service Transaction
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1);

            // Create Outscan
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("9",
                    session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            // Shifting the timestamp two seconds ahead keeps this scan ordered after one made just
            // before it for the same item.
            if( incTimestamp )
  	        // shift the scan timestamp two seconds ahead
                scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 2000));
            scan.setWearerEmploymentLink(null);
            scan.setDaysLate(0);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            scan.setRoute( activeStockDelivery.getRouteControl().getRoute() );
            scan.setAllFlags( scanFlags );
            pdScan.create(trans, scan);

            pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());

            // build route info for this ui
            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(activeStockDelivery.getRouteControl().getRoute());
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(activeStockDelivery.getRouteControl().getDrivingDate());

            if (scanByRoute) {
                        // An existing route record is updated. Otherwise one is created that uses
                        // the item ID as its own ID.
                        if ((uniqueItem.getUniqueItemRoute().getID() > 0) &&
                            (pdUniqueItemRoute.existsUniqueItemRouteForUI(trans, uniqueItem.getUniqueItemRoute().getID()))) {
                              pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
                        }
                        else {
                              uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                              pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
                        }
            }

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
            pdUniqueItemFlag.storeAll( trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags() );

            // Update status routecontrol
            if (activeStockDelivery.getRouteControl().getPackingstatus() < 3) {
                activeStockDelivery.getRouteControl().setPackingstatus(3);
                pdRouteControl.store(trans, activeStockDelivery.getRouteControl());
            }
        }else {
            // Not accepted: create a scan with transaction type "0"
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0",
                    session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setDistributionPointLink(null);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
            scan.setAllFlags( scanFlags );
            pdScan.create(trans, scan);
        }
    }

    /**
     * Records one scanned unique item against a pick list inside the caller's transaction. It
     * bumps the picked counts, moves stock, writes stock transactions, sets the item to picked and
     * may confirm the pick list. Throws if no stock definition or no pick list line location
     * matches the item.
     */
    private void processPickingScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long pickListID) throws ServerArchipelException {
        PickList pickList = new PickList(pickListID);
        pdPickList.loadInfo(trans, pickList);

        boolean hasModuleHTSSTOCKTRANSACTIONS = false;
        try {
            // A failed module lookup is only handled, so the flag stays false. Stock transactions
            // then get a null marker instead of "C" or "U".
            hasModuleHTSSTOCKTRANSACTIONS = AppServer.getInstance().hasModule((plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode()), "HTSSTOCKTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        boolean hasModifications = uniqueItem.getAllUniqueItemModifications() != null && uniqueItem.getAllUniqueItemModifications().size() > 0;
        // Items with modifications are kept under stock type 3 and plain items under type 2. The
        // same flag later picks which unique quantity and reservation counter gets decremented.
        int stockType = hasModifications ? 3 : 2;

        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        java.sql.Date currentDate = new java.sql.Date(currentTimestamp.getTime());

        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, pickList.getProcessingStockroom().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), (uniqueItem.getRelatedCustomer() == null ? -1 : uniqueItem.getRelatedCustomer().getID()));
        // Without a stock definition for this stockroom, product, size and owner there is no
        // reservation to pick against. The stockroom is loaded only so its code can appear in the
        // message.
        if (sdi == null) {
            pdStockRoom.loadInfo(trans, pickList.getProcessingStockroom());
            throw new ServerArchipelException(res.getString("msg_Product_not_found") + " " + pickList.getProcessingStockroom().getCode() + ". " + res.getString("msg_please_add"));
        }

        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, sdi.getID(), uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
        // The line is looked up by pick list, reservation per grade and stock type. An item of
        // another grade or modification state therefore matches a different line.
        PickListLine pickListLine = pdPickListLine.getUnique(trans, pickList.getID(), srg.getID(), stockType, true);
        PickListLineLocation pickListLineLocation = pdPickListLineLocation.getUnique(trans, pickListLine.getID(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), true);
        if (pickListLineLocation != null) {
            pickListLineLocation.setQtyPicked(pickListLineLocation.getQtyPicked() + 1);
            pdPickListLineLocation.store(trans, pickListLineLocation);

            // increase number of items picked
            pickListLine.setQtyPicked(pickListLine.getQtyPicked() + 1);
            // Picking past the requested quantity is allowed. The line stays confirmed once
            // qtyPicked reaches qtyToPick.
            if (pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()) {
                pickListLine.setConfirmedCompletely(true);
            }
            pdPickListLine.store(trans, pickListLine);

            // The stock quantity decrement is best effort. A failure is only reported, so picking
            // can go on with no stock quantity record, and the count may go below zero.
            try {
                // subtract from the StockQuantity of the item's stock room location
                StockQuantity sq = new StockQuantity();
                sq.setStockReservationPerGrade(srg);
                sq.setStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                pdStockQuantity.loadInfo(trans, sq);
                if (hasModifications) {
                    sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - 1);
                } else {
                    sq.setQtyUnique(sq.getQtyUnique() - 1);
                }
                pdStockQuantity.store(trans, sq);
            } catch (Exception ex) {
                // user can pick item also when the user doesn't have stock quantity present !
                ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!", session);
            }

            // PICKING
            long transactionTypeIDRegisterPickingFromStock = AppServer.getInstance().getTransactionTypeID("410", session.getLocale());
            String reasonCode = null;
            // If the setting cannot be read, reasonCode stays null. The ID lookup below then may
            // fail or find nothing, and reasonCodeID keeps -1, which is still written on the scan.
            try {
                reasonCode = AppServer.getInstance().getStringSettingValue(
                        (plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), "REASONCODEFORPICKING");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "REASONCODEFORPICKING" + " " + res.getString("systemsetting_"), false, true, session, null);
                reasonCode = null;
            }
            long reasonCodeID = -1;
            try {
                reasonCodeID = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // 1.A create stockTransaction : external - PickList/Picklist-id
            if (pickList.getOrigin() == 1) {
                long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, pickListLine.getStockReservationPerGrade().getID(), reasonCodeID, 1L, true, transactionTypeIDRegisterPickingFromStock, false, currentDate, new Timestamp(System.currentTimeMillis()), pickListLineLocation.getStockRoomLocation().getID(), -1L, 4, pickList.getPicklistNumber(), (hasModuleHTSSTOCKTRANSACTIONS ? "C" : null), 0, 0.0, uniqueItem.getID());
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeIDRegisterPickingFromStock, pickListLine.getStockReservationPerGrade().getID(), pickList.getPicklistNumber(), 4);
                PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
                pickListStockTransaction.setPickListLine(pickListLine);
                pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                pickListStockTransaction.setQuantity(1);
                pdPickListStockTransaction.create(trans, pickListStockTransaction);
            }

            // 1.B create stockTransaction : external - PickList/Truck-id
            if (pickList.getOrigin() == 2 && pickList.getRouteControl() != null) {
                long stockRoomLocationID = pdTruck.getStockRoomLocationFromTruck(trans, pickList.getRouteControl().getID());
                if (stockRoomLocationID > -1) {
                    try {
                        // add to the StockQuantity of the Truck
                        StockQuantity sq = new StockQuantity();
                        stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), stockRoomLocationID, 1, !hasModifications);
                    } catch (Exception ex) {
                        // user can pick item also when the user doesn't have stock quantity present !
                        ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!", session);
                    }
                }

                long transactionTypeID = -1;
                // New garments are booked with transaction type 405 and used garments with 406.
                if (srg.getQualityGrade().isNewGarment()) {
                    transactionTypeID = AppServer.getInstance().getTransactionTypeID("405", session.getLocale());
                } else {
                    transactionTypeID = AppServer.getInstance().getTransactionTypeID("406", session.getLocale());
                }
                String code = "";
                long reasonCodeIDTruck = -1;
                try {
                    // Unlike the picking reason code, a failure reading REASONCODEFORTRUCKLOAD
                    // aborts the whole scan. This setting is read from the session plant even when
                    // a plant process is set.
                    code = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORTRUCKLOAD");
                } catch (Exception ex) {
                    String errMsg = "Error when determine reasoncode based on REASONCODEFORTRUCKLOAD system setting for plant " + session.getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                    throw new ServerArchipelException(errMsg);
                }
                try {
                    if (code != null) {
                        reasonCodeIDTruck = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", code);
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                    reasonCodeIDTruck = -1;
                }
                // A missing type or reason code skips the truck transaction with only a log entry,
                // so the scan still succeeds.
                if (transactionTypeID > -1 && reasonCodeIDTruck > -1) {
                    long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCodeIDTruck, 1L, true, transactionTypeID, false, currentDate, new Timestamp(System.currentTimeMillis()), pickListLineLocation.getStockRoomLocation().getID(), -1L, 5, pickList.getPicklistNumber(), (hasModuleHTSSTOCKTRANSACTIONS ? "U" : null), 0, 0.0, uniqueItem.getID());
                    pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, srg.getID(), pickList.getPicklistNumber(), 5);
                    PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
                    pickListStockTransaction.setPickListLine(pickListLine);
                    pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                    pickListStockTransaction.setQuantity(1);
                    pdPickListStockTransaction.create(trans, pickListStockTransaction);
                } else {
                    logger.error("Error on creating StockTransaction: " + (transactionTypeID == -1 ? " Transaction type not found " : "") + (reasonCodeIDTruck == -1 ? " reasonCode based on REASONCODEFORTRUCKLOAD system setting not found" : ""));
                }

            }

            // Each picked item releases one unit of the grade reservation taken for the pick list,
            // from the counter that matches its modification state.
            if (hasModifications) {
                srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - 1);
            } else {
                srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - 1);
            }
            pdStockReservationPerGrade.store(trans, srg);

            // update the status of uniqueItem to Picked
            long statusIDPicked = AppServer.getInstance().getStatusID("UI", "25", session.getLocale());
            long stayIDPicked = AppServer.getInstance().getStayID(1, 11, session.getLocale());
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setStatus(new Status(statusIDPicked));
            uniqueItem.setStatusChangeDate(currentTimestamp);
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStay(new Stay(stayIDPicked));
            uniqueItem.setStayChangeDate(currentTimestamp);
            // Resets the item's pool and rent start values along with the picked status and stay.
            // The previous status and stay are kept so the change can be traced.
            uniqueItem.setPoolItem(0);
            uniqueItem.setStartRentFrom(0);
            uniqueItem.setLastScanDate(currentTimestamp);
            uniqueItem.setItemInfoUpdateDate(currentDate);
            pdUniqueItem.store(trans, uniqueItem);
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeIDRegisterPickingFromStock);
            // The picking scan carries only the customer link and the reason code. Wearer,
            // distribution point, route and issue date are cleared.
            scan.setSecondaryID(null);
            scan.setCustomerLink(uniqueItem.getRelatedCustomer() == null ? null : new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
            scan.setWearerEmploymentLink(null);
            scan.setIssueDate(null);
            scan.setDaysLate(0);
            scan.setReasonCode(new ReasonCode(reasonCodeID));
            scan.setRoute(null);
            pdScan.create(trans, scan);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("PickingScan"));
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            // update pickList status 
            // if all lines confirmed completely and no pickList lines not yet confirmed, then set status = CONFIRMED
            int noOfWorkOrdersUpdated = 0;
            // The returned number is the count of pick list lines not yet confirmed, not a
            // boolean.
            int no_ofPLLnotConfirmed = pdPickList.isPickListCompletelyConfirmed(trans, pickList.getID());
            // The count comes from the store, so it may still include the line stored above. One
            // open line is allowed when it is this line and it is now fully picked. Example: 1
            // unconfirmed, qtyPicked 5 of qtyToPick 5 confirms the list.
            boolean pickListIsConfirmed = (no_ofPLLnotConfirmed == 0 || (no_ofPLLnotConfirmed == 1 && pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()));
            if (!pickListIsConfirmed) {
                long statusIDPickListInProgress = AppServer.getInstance().getStatusID("PL", "20", session.getLocale());
                pickList.setStatus(new Status(statusIDPickListInProgress));
                pdPickList.store(trans, pickList);
            } else { // pickList complete confirmed
                // Work orders are confirmed only once the whole list is confirmed. The returned
                // count is not used further here.
                noOfWorkOrdersUpdated = pdWorkOrder.confirmWorkOrderForPickListLine(trans, pickListID, pickList.getOrigin());

                long statusIDPickListConfirmed = AppServer.getInstance().getStatusID("PL", "30", session.getLocale());
                pickList.setStatus(new Status(statusIDPickListConfirmed));
                pickList.setPickUser(session.getSysUserProfile());
                pickList.setCompletionDate(currentDate);
                pdPickList.store(trans, pickList);
            }

            // update work order line reservations for the picked line
            PickListGenerator pickListGenerator = new PickListGenerator(session);
            // Runs on every scan, whether the list is confirmed or not, for the single line that
            // was just picked.
            pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(trans, pickList.getID(), 1, true, pickListLine.getID());

        } else {
            // Picking requires the item's stock room location to be a planned location on the
            // matching line. Otherwise nothing above is stored.
            throw new ServerArchipelException("Cannot find related PickListLocation record!");
        }
    }

	
	/**
	 * handles scanning a uniqueitem during "Scan for Rewash" procedure.<br>
	 * Updates uniqueitem properties and creates scan of transactiontype 4 or 0
	 * depending on the accept flag. If accept is true also updates logistic 
	 * properties of the item. For an OR servicing BU the employee who scanned
	 * the item for rewash is stored.
	 * @param trans a Transaction object
	 * @param uniqueItem the item to process
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param accept true when a rewash approval is give, false when returning scanned item unprocessed to the customer
	 * @param rewashEmployeeID the ORS employee who scanned the item for rewash, zero or negative if not used 
	 * @param washingProcessID the washingProcessID to update in associated transaction 0  or negative if not used
	 * @throws ServerArchipelException if the unique item can't be updated or the scan can't be created
	 */
	private void processRewashScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept,
			long rewashEmployeeID, long washingProcessID) throws ServerArchipelException {
		// Settings are read once at the start, so the whole scan uses one route mode and one
		// delivery determination mode.
		boolean scanByRoute = isScanByRoute();

		// The timestamp and currentDate come from the same instant, so the scan time and the date
		// used for route decisions always agree.
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate = new java.sql.Date(timestamp.getTime());
		int deliveryDetermination = getDeliveryDetermination();

		Flag flagMaxWashes = getAutomaticFlag(trans, 1); //max washes
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);

		//remove the plannedDeliveryDate when a flag outside the completeness check is confirmed
		boolean completeCheckConfirm = false;
		if (scanFlags != null) {
			Iterator it = scanFlags.iterator();
			while (it.hasNext()) {
				ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
				// Only flags outside the completeness check that were answered "Y" count. Any one
				// of them is enough to clear the planned delivery date further down.
				if (sf.isIncludeInCompletnessCheck() == false && "Y".equals(sf.getFlagResponse())) {
					completeCheckConfirm = true;
				}
			}
		}

		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 31, session
				.getLocale())));
		uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);

		//flag max washes needs to be set when moving over the limit
		int maxWashes = getMaxWashes(trans, uniqueItem, null);
		// A maxWashes of 0 means no limit. The check runs after the wash counter is raised, so the
		// flag is added on the scan that reaches the limit. For example, with a limit of 50, the
		// count goes from 49 to 50 and the flag is added.
		if (maxWashes <= uniqueItem.getWashesTotal() && maxWashes != 0 && flagMaxWashes != null) {
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, new java.sql.Date(System.currentTimeMillis()), "");
			uif.setDbFlag('I');
			if(uniqueItem.getAllUniqueItemFlags()==null){
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			// This keeps the max washes flag from being added twice when the item already carries
			// it. Whether a flag counts as present depends on UniqueItemFlag equality.
			if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
				uniqueItem.getAllUniqueItemFlags().add(uif);
			}

		}
		// The rewash and wash totals go up whether or not accept is true. Only the per-issue
		// counters for non-pool items depend on accept.
		uniqueItem.setRewashTotal(uniqueItem.getRewashTotal() + 1);
		if (completeCheckConfirm) {
			uniqueItem.setPlannedDeliveryDate(null);
		}
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID((accept ? "4" : "0"), session.getLocale());

		Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setDaysLate(0);

		if (uniqueItem.getUniqueItemRoute() != null)
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		// The customer on the scan is taken in order of preference: the current distribution
		// point, then the last distribution point link, then the related customer. If none is
		// present, the link is cleared.
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uip = (UniqueItemPool) uniqueItem;
			if (uip.getDistributionPoint() != null && uip.getDistributionPoint().getDepartment() != null
					&& uip.getDistributionPoint().getDepartment().getCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getDistributionPoint().getDepartment().getCustomer().getID()));
			} else if (uip.getLastDistributionPointLink() != null
					&& uip.getLastDistributionPointLink().getDepartmentLink() != null
					&& uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink() != null) {
				scan.setCustomerLink(uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink());
			} else if (uip.getRelatedCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getRelatedCustomer().getID()));
			} else
				scan.setCustomerLink(null);
		}

		// The rewash employee is stored before the accept branch, so it is also recorded when the
		// item is returned unprocessed.
		if (session.getCurrentBusinessUnit().isOrServicingBU() && uniqueItem.getProduct().getOrPackContentsAllowed() != 0
				&& rewashEmployeeID > 0) {
			pdUniqueItemFixedInfo.updateRewashEmployeeID(trans, uniqueItem.getID(), rewashEmployeeID);
		}
		if (accept) {
			if (uniqueItem instanceof UniqueItemNonPool) {
				UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
				pdUniqueItemNonPool.loadInfo(trans, uinp);
				uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
				uinp.setRewashThisIssue(uinp.getRewashThisIssue() + 1);
				pdUniqueItemNonPool.store(trans, uinp);
			}//no need to change the rewash counter for pool items

			// Auto-determine delivery date and route
			if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
				pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
			}
			// The item is stored first and then reloaded. The counters and stay set above are
			// persisted, and the links read below (distribution point, wearer employment,
			// customer) come from the reloaded state.
			pdUniqueItem.storeInfo(trans,uniqueItem);
			pdUniqueItem.load(trans,uniqueItem);

			//routing parameters
			long param_plant_id, param_customer_id=-1, param_delpoint_id=-1, param_department_id=-1, param_plpc_id, param_distributionpoint_id;
			int param_typeofmerch;
			java.sql.Date param_date;
			String param_log;

			Customer customer = null;
			if (uniqueItem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
					pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
					param_delpoint_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint().getID();
					param_department_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getID();
				} else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
					//load distribution point with deliverypoint + department + customer
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem)
							.getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(trans, dip);

					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(
							dip.getDistributionPointNumber());
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());

					DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());

					customer = dip.getDepartment().getCustomer();
					CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);

					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);

					// The IDs come from the freshly loaded distribution point rather than the
					// link, because the link only carries an ID.
					param_delpoint_id = dip.getDeliveryPoint().getID();
					param_department_id = dept.getID();
				} else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
					customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
					customer = pdCustomer.getCustomerMinimalInfo(trans,customer.getID());
					((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
				} else {
					customer = null;
				}
			} else if (uniqueItem instanceof UniqueItemNonPool) {
				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
					pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
					param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
					param_department_id = uniqueItem.getDepartment().getID();
				}
				customer = uniqueItem.getCustomer();
			}

			if (deliveryDetermination == 1) {
				// Loads the plant when it is not yet present on the business unit, because its ID
				// is needed next.
				if (uniqueItem.getBusinessUnit().getPlant() == null)
					pdBusinessUnit.loadInfoForPrintQueue(trans, uniqueItem.getBusinessUnit());
				param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
				param_customer_id = (customer != null ? customer.getID() : -1);
				param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();

				param_date = currentDate;

				ProductListPerCustomer plpc = null;//OR packs are taken into account
				UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
				// For OR pack contents, the plant is taken from the processing business unit of
				// the product group. The product list is looked up by the pack's product, size and
				// finishing method instead of the item's own.
				if (uniqueORPack != null) {
					pdUniqueORPack.load(trans, uniqueORPack);

					//load processing BU
					BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), 
							customer != null ? customer.getID() : -1);
					pdBusinessUnit.loadInfoForPrintQueue(trans, bu);
					param_plant_id = bu.getPlant().getID();
					
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
							customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
							uniqueORPack.getFinishingMethod().getID(), -1, false, true);
				} else {
					if (uniqueItem.getPoolItem() == 3) {
						plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System
								.currentTimeMillis()), uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem
								.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
					} else {
						plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new java.sql.Date(System
								.currentTimeMillis()), uniqueItem, -1, false, true);
					}
				}
				// Without a product list per customer the route can't be determined, so the rewash
				// is refused. The caller's transaction is left uncommitted.
				if (plpc == null) {
					throw new ServerArchipelException(res.getString("msgNoPLPC")); //no plpc found
				}
				param_plpc_id = plpc.getID();
				param_distributionpoint_id = uniqueItem.getDistributionPointID();
				param_log = "N";
				if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
					System.out.println("uniqueItem.getUniqueItemRoute().getPlannedOutDate() = " + uniqueItem.getUniqueItemRoute().getPlannedOutDate() + ", " + (uniqueItem instanceof UniqueItemPool));
					if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(uniqueItem instanceof UniqueItemPool)) {
						// it's a non-pool item and has a route but no delivery date yet
						java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
						// The last out date is reused when it is today or later. The last-in route
						// and stop then stay unchanged.
						if (lastOutDate != null && ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {
							// set the delivery date to the date on which the item came out the last time...
							// ... of course the lastInRoute and lastInStop remain the previous ones
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute()
									.getLastOutRoute());
						} else {
							// determine a new delivery date and route
							UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id,
									param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date,
									param_plpc_id, param_distributionpoint_id, param_log);
							uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
							uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
							uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
						}

						pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute()); //stores the lastInscan data
					} else if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null
							&& ABSUtil.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), currentDate) < 0
							&& !(uniqueItem instanceof UniqueItemPool)) {
						// A non-pool item whose planned out date already lies in the past gets a
						// new planned delivery from the clean route. Its last-in data is left as
						// it is.
						UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id,
								param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id,
								param_distributionpoint_id, param_log, false);

						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
						pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute()); //stores the lastInscan data
					}
				} else {
					//no stored route yet - create a route object on this inscan
					UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id,
							param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id,
							param_distributionpoint_id, param_log);
					// Pool items take only the last-in data. Planned out fields are set only for
					// non-pool items.
					if (uniqueItem instanceof UniqueItemPool) {
						uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
						uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
						uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
					} else {
						uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
						uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
						uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
					}
					// The route row uses the unique item's ID as its own ID.
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
				}

			}

			//If or-pack contents: make inscan indicator for or pack
			if (uniqueItem.getPoolItem() == 3
					|| pdProductORPack.isORPackContents(trans, uniqueItem.getID()) != null) {
				registerInscanORPack(trans, uniqueItem, 4);
				// Commit and return here: for OR pack contents the flags are not stored, no Scan
				// is created, the outscan is not undone and temporary rents are not updated below.
				// Anything that must happen for every accepted scan has to come before this point.
				trans.commit();
				return;
			}
		}

		// Flags are stored before the scan is created. The scan carries the same scanFlags list.
		updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("RewashScan"));
		pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		scan.setAllFlags(scanFlags);
		// A washing process is attached only for a positive ID. Zero or negative means none.
		if (washingProcessID > 0)
			scan.setWashingProcess(new WashingProcess(washingProcessID));
		pdScan.create(trans, scan);
		// The transaction type is "4" only when accept is true, so the outscan is undone only for
		// approved rewashes.
		if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("4", session.getLocale()))
			undoOutscan(trans, uniqueItem, transactionTypeID); //undo the outscan manually
		// temporary rents
		contractService.setTemporaryRentStopEndDate(trans, uniqueItem, currentDate);
	}

	
	
	
	/**
	 * creates relation Flagging with flagtype for uniqueitem, creating specified (repair) pointers for it
	 * @param trans a Transaction object
	 * @param uniqueItemID unique item ID 
	 * @param repairPointers an ArrayList of RepairPointerInfo 
	 * @throws ServerArchipelException if a persistence operation failed
	 * @throws ScanException when no automatic repair flag is available
	 */
	public void processRepairPointers(Transaction trans, long uniqueItemID, ArrayList repairPointers)
	throws ServerArchipelException, ScanException {
		// Automatic flag 3 must exist. Otherwise no pointers are processed at all.
		Flag flagRepair = getAutomaticFlag(trans, 3);
		if (flagRepair == null) {
			throw new ScanException(res.getString("msgAuto_flag_for_repair"));
		}

		//The repair flag is stored when 1 or more repair pointers are given,
		//and removed when an empty list is given while the flag still has pointers
		ArrayList al = new ArrayList();
		UniqueItemFlag uif = new UniqueItemFlag(flagRepair, new Date(System.currentTimeMillis()),
				res.getString("msgSee_Picture")); //Free text
		try {
			// A non-empty list inserts the repair flag. The free text comes from the first element
			// only when that element is a RepairPointerInfo; otherwise the default text stays.
			if ((repairPointers != null) && (repairPointers.size() > 0)) {
				//Set free text from the first RepairPointerInfo object
				if (repairPointers.get(0) instanceof RepairPointerInfo) {
					uif.setFreeText(((RepairPointerInfo) repairPointers.get(0)).getFreeText());
				}

				uif.setDbFlag('I');
				al.add(uif);
				pdUniqueItemFlag.storeAll(trans, uniqueItemID, al);
			}
			// The flag is deleted only for an empty list while pointers are still stored. A null
			// list neither inserts nor deletes.
			if (repairPointers != null && repairPointers.size() == 0
					&& pdUniqueItem.getNoOfRepairPointers(trans, uniqueItemID, flagRepair.getID()) != 0) { //remove the flag if there are no more pointers
				uif.setDbFlag('D');
				al.add(uif);
				pdUniqueItemFlag.storeAll(trans, uniqueItemID, al);
			}
		} catch (UniqueConstrainedException uce) {
			//the relation already exists
			uif.setDbFlag('U');
			pdUniqueItemFlag.storeAll(trans, uniqueItemID, al);
		}
		//Now set the repair pointers
		pdUniqueItem.updateRepairPointers(trans, uniqueItemID, flagRepair.getID(), repairPointers);
	}

	
	
	/**
	 * overloaded method, processScan with parameters cleanroomBatchNumber and cleanroomBatch as null
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param inscanDate Date
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException
	 * @throws ScanException
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, java.sql.Date inscanDate)
			throws ServerArchipelException, ScanException {
		// The chain of overloads fills in defaults: no batch number, no batch object, then -1 for
		// the quality test type, pick list, employee, washing process and route values, and null
		// for the out dates and container.
		return processScan(trans, uiID, scanFlags, scantype, accept, null, inscanDate, null);
	}

	
	/**
	 * overloaded method, processScan with parameter cleanroomBatchNumber as i/p.
	 * Note that the qualityTestType_ID is -1.<br>
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param cleanroomBatch a CleanroomBatch object or NULL when there is none
	 * @return the list returned by the full processScan
     * @throws ServerArchipelException when the scan can't be persisted
     * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept,
			String cleanroomBatchNumber, java.sql.Date inscanDate, CleanroomBatch cleanroomBatch) throws ServerArchipelException, ScanException {
		// The quality test type defaults to -1.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, -1, cleanroomBatch);
	}

	/**
	 * overloaded method, processScan with parameters qualityTestType_id and cleanroomBatchNumber as i/p.
	 * Note that the pickListID is -1.<br>
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate, long qualityTestType_ID, CleanroomBatch cleanroomBatch) 
	throws ServerArchipelException, ScanException {
		// The pick list defaults to -1.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, -1, cleanroomBatch);
	}

	
	/**
	 * overloaded method, processScan with parameter pickListID. Note that the employeeID and washingProcessID parameters are -1.<br>
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, CleanroomBatch cleanroomBatch)
			throws ServerArchipelException, ScanException {
		// The employee and washing process both default to -1.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, -1,-1, cleanroomBatch);
	}

	
	/**
	 * processes a Scan, creating appropriate Scan objects. This method has an employeeID parameter.
	 * Note that outscanDate is null.
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param employeeID the employee who scanned the item
	 * @param washingProcessID washingProcessID for possible rewash at customer
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, CleanroomBatch cleanroomBatch)
			throws ServerArchipelException, ScanException {
		// The outscan date defaults to null.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, employeeID, washingProcessID, null, cleanroomBatch);
	}

	
	/**
	 * processes a Scan, creating appropriate Scan objects. This method has an outscanDate parameter.
	 * Note that outgoingRouteID, outgoingRouteDate and outgoingStopId are not specified.
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param employeeID the employee who scanned the item
	 * @param washingProcessID washingProcessID for possible rewash at customer
	 * @param outscanDate possible outscan date when scanning @ customer
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, java.sql.Date outscanDate,
			CleanroomBatch cleanroomBatch)
			throws ServerArchipelException, ScanException {
		// There is no outgoing route: the route and stop become -1, the route date and the
		// customer container become null.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, 
				employeeID, washingProcessID, outscanDate, -1, null, -1 ,cleanroomBatch,null);
	}

	
	/**
	 * processes a Scan, creating appropriate Scan objects. This method has outgoing route parameters.
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param employeeID the employee who scanned the item
	 * @param washingProcessID washingProcessID for possible rewash at customer
	 * @param outscanDate possible outscan date when scanning @ customer
	 * @param outgoingRouteID the outgoing route ID when scanning @ customer
	 * @param outgoingRouteDate the planned out date
	 * @param outgoingStopId the stopID (outGoingStopID) when scanning @ customer
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
     * @param customerContainer String
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */

	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, java.sql.Date outscanDate,
			long outgoingRouteID, Date outgoingRouteDate ,long outgoingStopId, CleanroomBatch cleanroomBatch, String customerContainer)
			throws ServerArchipelException, ScanException {
           	
		// The last argument is passed as 0.0 for every call that comes through this overload.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, 
				employeeID, washingProcessID, outscanDate, outgoingRouteID, outgoingRouteDate, outgoingStopId ,cleanroomBatch,customerContainer,0.0);
		
	}

   /**
    * Dispatches one scan of a unique item by its scan type code. Codes 3, 14, 23, 25 and 26 do
    * nothing, and an unknown code throws IllegalArgumentException. The returned list holds print
    * queues only for type 15 and is empty for every other type.
    */
   public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, Date inscanDate, long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, Date outscanDate, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String customerContainer, double productWeight) throws ServerArchipelException, ScanException {
        ArrayList toReturnPrintQueues = new ArrayList();
        try {
            UniqueItem currentUniqueItem = null;

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog("START PROCESS SCAN: " + uiID + " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dtf));
            }
            currentUniqueItem = getCurrentUniqueItem(uiID);
            // A missing item after a session reconnect means the cached scan state went to another
            // server. The user is told to scan again instead of the scan being silently ignored.
            if (currentUniqueItem == null && session.isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
            }
            // With no cached item and no reconnect, the scan is dropped and an empty list is
            // returned.
            if (currentUniqueItem == null) {
                return toReturnPrintQueues;
            }

            // All flags are loaded before dispatch, so every process method sees the item's stored
            // flags rather than only the ones sent with this scan.
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            currentUniqueItem.setAllUniqueItemFlags(allFlags);

            switch (scantype) {
                case 1:
                    // The inscan date is set only for the duration of this in-scan. It is then
                    // reset to the current date so that later scans in the same session do not
                    // inherit a date picked by the user.
                    setInscanDate(inscanDate);
                    processInScan(trans, currentUniqueItem, scanFlags, accept, cleanroomBatch, customerContainer, productWeight);
                    setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
                    break;
                case 2:
                    processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, cleanroomBatchNumber, 2, outgoingRouteID, outgoingRouteDate, outgoingStopId, customerContainer, productWeight);
                    break;
                case 6:
                    processCheckPointScan(trans, currentUniqueItem, scanFlags, accept, qualityTestType_ID);
                    break;
                case 3:
                    // No processing for this scan type here.
                    break;
                case 4:
                    processRewashScan(trans, currentUniqueItem, scanFlags, accept, employeeID, washingProcessID);
                    break;
                case 25:
                    break;
                case 14:
                    break;
                case 5:
                    processLateScan(trans, currentUniqueItem, scanFlags, accept);
                    break;
                case 16:
                    // Types 16, 15, 39 and 40 cast to UniqueItemPool, so a non-pool item under
                    // these codes fails with ClassCastException.
                    processOutScanPerRoute(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                    break;
                case 15:
                    toReturnPrintQueues = processActiveStockOutScan(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                    break;
                case 26:
                    break;
                case 23:
                    break;
                case 10:
                    processRepairPointers(trans, uiID, scanFlags);
                    break;
                case 17:
                    processBundleSortScan(trans, currentUniqueItem, scanFlags, accept);
                    break;
                case 18:
                    processDepositStockScan(trans, currentUniqueItem, scanFlags, accept);
                    break;
                case 22:
                    processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, null, outscanDate, 22);
                    break;
                case 24:
                    processPickingScan(trans, currentUniqueItem, scanFlags, accept, pickListID);
                    break;
                case 39:
                    processOutscanBulkPutUpByRoute(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                    break;
                case 40:
                    processOutscanFullLoad(trans, (UniqueItemPool) currentUniqueItem);
                    break;
                default:
                    throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
            }
            // Types 15, 14, 18, 26 and 25 keep the item in the cached set, while every other type
            // removes it after processing.
            if (scantype != 15 && scantype != 14 && scantype != 18 && scantype != 26 && scantype != 25) {
                removeUI(currentUniqueItem);
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog("END PROCESS SCAN: " + currentUniqueItem.getPrimaryID() + " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dtf));
                ExceptionHandlerServer.addToLog("=====================================================================");
            }

        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }

        return toReturnPrintQueues;
    }

    /**
     * Alleen voor Holiday Logistics
     */
    public UniqueItemRoute processScanforHolidayLogistics(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, Date inscanDate, String primaryID) throws ServerArchipelException, ScanException {
        // The -1 and null values below stand for "not given" in the shared process methods. Only
        // the check point scan reads the quality test type.
        long qualityTestType_ID = -1;//wordt alleen gebruikt als de scantype Check Point is
        long pickListID = -1;
        long employeeID = -1;
        long washingProcessID = -1;
        Date outscanDate = null;
        long outgoingRouteID = -1;
        Date outgoingRouteDate = null;
        long outgoingStopId = -1;

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        // Unlike processScan, an item missing from the cache is looked up by its primary ID in the
        // current business unit. If that lookup also finds nothing, the next statement fails on
        // null.
        if (currentUniqueItem == null) {
            currentUniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), primaryID, false, true, false);

            if (currentUniqueItem instanceof UniqueItemNonPool) {
                pdUniqueItemNonPool.load(trans, (UniqueItemNonPool) currentUniqueItem);
            }

        }
        // The item is reloaded for this scan type, so the instance found above only supplies the
        // primary ID. Dispatch then works on the freshly loaded item.
        currentUniqueItem = getUniqueItemForScan(trans, currentUniqueItem.getPrimaryID(), session.getCurrentBusinessUnit().getID(), scantype, -1);

        // A route record is attached and loaded when absent, because the method returns the item's
        // route to the caller.
        if (currentUniqueItem != null && currentUniqueItem.getUniqueItemRoute() == null) {
            currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(currentUniqueItem.getID()));
            pdUniqueItemRoute.load(trans, currentUniqueItem.getUniqueItemRoute());
        }

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
        if (allFlags != null) {
            currentUniqueItem.setAllUniqueItemFlags(allFlags);
        }

        switch (scantype) {
            case 1:
                setInscanDate(inscanDate);
                processInScan(trans, currentUniqueItem, scanFlags, accept, null, null, 0.0);
                setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
                break;
            case 2:
                processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, cleanroomBatchNumber, 2, outgoingRouteID, outgoingRouteDate, outgoingStopId, null, 0.0);
                break;
            case 6:
                processCheckPointScan(trans, currentUniqueItem, scanFlags, accept, qualityTestType_ID);
                break;
            case 3:
                // No processing for this scan type here.
                break;
            case 4:
                processRewashScan(trans, currentUniqueItem, scanFlags, accept, employeeID, washingProcessID);
                break;
            case 25:
                break;
            case 14:
                break;
            case 5:
                processLateScan(trans, currentUniqueItem, scanFlags, accept);
                break;
            case 16:
                processOutScanPerRoute(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                break;
            case 15:
                // Here the print queues from the active stock out scan are discarded, because this
                // method returns only the route.
                processActiveStockOutScan(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                break;
            case 26:
                break;
            case 23:
                break;
            case 10:
                processRepairPointers(trans, uiID, scanFlags);
                break;
            case 18:
                processDepositStockScan(trans, currentUniqueItem, scanFlags, accept);
                break;
            case 22:
                processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, null, outscanDate, 22);
                break;
            case 24:
                processPickingScan(trans, currentUniqueItem, scanFlags, accept, pickListID);
                break;

            // Types 17, 39 and 40, which processScan accepts, fall through to the unknown-type
            // exception here.
            default:
                throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
        }
        if (scantype != 15 && scantype != 14 && scantype != 18 && scantype != 26 && scantype != 25) {
            removeUI(currentUniqueItem);
        }
        if (currentUniqueItem != null) {
            return currentUniqueItem.getUniqueItemRoute();
        } else {
            return null;
        }
    }

    /**
     * Records a stock correction for the cached item under transaction type "84" with the given
     * reason. Optionally it also moves the item to the stock room location held in the
     * stockRoomLocation field.
     */
    public void processStockCorrectionUnique(Transaction trans, long uiID, boolean changeLocation, ReasonCode reason) throws Exception {

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        // With no cached item and no reconnect, this line throws NullPointerException.
        currentUniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));

        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("84", session.getLocale());
        Scan scan = currentUniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        scan.setReasonCode(reason);

        currentUniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, currentUniqueItem.getID()));
        if (changeLocation) {
            // The new location is set before the copy is taken. The copy then gets
            // currentStockRoomLocation back, so that the stock update receives both the old and
            // the new state.
            currentUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(stockRoomLocation);

            // Copy with the previous location so the stock info can be moved from old to new.
            UniqueItem oldUniqueItem = (UniqueItem) currentUniqueItem.makeCopy();
            oldUniqueItem.setAllUniqueItemModifications(currentUniqueItem.getAllUniqueItemModifications());
            oldUniqueItem.setUniqueItemFixedInfo((UniqueItemFixedInfo) currentUniqueItem.getUniqueItemFixedInfo().makeCopy());
            oldUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(currentStockRoomLocation);
            stockRoomService.updateStockInfoForUniqueItem(trans, oldUniqueItem, currentUniqueItem, transactionTypeID, reason, true);
        }

        // The scan is stamped one second ahead. This is presumably so it sorts after any scan the
        // stock info update created in the same moment.
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000L));
        pdScan.create(trans, scan);
        pdUniqueItem.storeInfo(trans, currentUniqueItem);
        // Fixed info is written only when the location changed, because only then was it modified.
        if (changeLocation) {
            pdUniqueItemFixedInfo.storeInfo(trans, currentUniqueItem.getUniqueItemFixedInfo());
        }
    }

    /**
     * Puts the item in active stock at the given location. This sets stay 34, logs a type "7" scan
     * with the check point flag options, and commits the transaction itself.
     */
    public void processStorageScan(Transaction trans, long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        Timestamp currentDate = new Timestamp(System.currentTimeMillis());
        Stay stay = new Stay(AppServer.getInstance().getStayID(1, 34, session.getLocale()));
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("7", session.getLocale());
        currentUniqueItem.setActiveStockLocation(activeStockLocation);
        currentUniqueItem.setLastScanDate(currentDate);
        // The previous stay has to be saved before the stay is overwritten, since the scan record
        // below copies both values.
        currentUniqueItem.setPrevStay(currentUniqueItem.getStay());
        currentUniqueItem.setStay(stay);
        currentUniqueItem.setStayChangeDate(currentDate);

        pdUniqueItem.store(trans, currentUniqueItem);
        // Storing the item clears any planned outgoing route and date, so the item is not picked
        // up by a later route outscan.
        if (currentUniqueItem.getUniqueItemRoute() != null) {
            currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
            currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
            pdUniqueItemRoute.store(trans, currentUniqueItem.getUniqueItemRoute());
        }

        updateFlagsList(currentUniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
        pdUniqueItemFlag.storeAll(trans, currentUniqueItem.getID(), currentUniqueItem.getAllUniqueItemFlags());

        Scan scan = new Scan();
        scan.setScanTimestamp(currentDate);
        scan.setBusinessUnit(currentUniqueItem.getBusinessUnit());
        scan.setPrimaryID(currentUniqueItem.getPrimaryID());
        scan.setUniqueItemLink(new UniqueItemLink(currentUniqueItem.getID()));
        scan.setSecondaryID(currentUniqueItem.getSecondaryID());
        if (currentUniqueItem.getRelatedCustomer() != null) {
            scan.setCustomerLink(new CustomerLink(currentUniqueItem.getRelatedCustomer().getID()));
        }
        scan.setProductLink(new ProductLink(currentUniqueItem.getProduct().getID()));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(currentUniqueItem.getSizeDefinition().getID()));
        scan.setStay(currentUniqueItem.getStay());
        scan.setPrevStay(currentUniqueItem.getPrevStay());
        scan.setScanStation(session.getWorkstationCode());
        scan.setStatus(currentUniqueItem.getStatus());
        scan.setIssueDate(currentUniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setTransactionType(new TransactionType(transactionTypeID));

        if (currentUniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute(currentUniqueItem.getUniqueItemRoute().getLastInRoute());
        }
        scan.setCustomerOwned(currentUniqueItem.isCustomerOwned());
        scan.setQualityGrade(currentUniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        // Year, week and day come from the same instant, so the three agree. The year is the year
        // of the week, which near new year can differ from the calendar year.
        java.util.Date today = new java.util.Date(System.currentTimeMillis());
        scan.setYear(ABSUtil.getYearNumberOfWeek(today));
        scan.setWeek(ABSUtil.getWeekNumber(today));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(today));

        scan.setAllFlags(scanFlags);

        pdScan.create(trans, scan);

        // This runs after the scan is created and before the commit, so its work is part of the
        // same transaction.
        procedureQuitMat(trans, currentUniqueItem);

        trans.commit();
    }

    /**
     * Records a treatment scan. An accepted scan stores the item state and writes one scan row per
     * registered treatment, or a single row when there are none. A rejected scan only logs a type
     * "0" scan with the flags and changes no item data.
     */
    public void processTreatmentScan(Transaction trans, long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, Date treatmentDate) throws ServerArchipelException, ScanException {
        UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
        if (uniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        boolean scanByRoute = isScanByRoute();

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        if (accept) {
            // For company code "POS", an item already in stay 20 keeps its stay. Every other item
            // moves to stay 38, with the old stay saved as the previous stay.
            if (!companyCode.equals("POS") || uniqueItem.getStay().getID() != AppServer.getInstance().getStayID(1, 20, session.getLocale())) {
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 38, session.getLocale())));
                uniqueItem.setStayChangeDate(timestamp);
            }
            uniqueItem.setLastScanDate(timestamp);

            pdUniqueItem.storeInfo(trans, uniqueItem);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("63", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setQualityTestType(null);
            scan.setReasonCode(null);

            // Pool items record the last customer and distribution point, and the scan carries no
            // customer link when there is no last customer. Non-pool items have their deposit
            // stock location cleared.
            if (uniqueItem instanceof UniqueItemPool) {
                scan.setCustomerLink(null);
                DistributionPointLink distributionPoint = ((UniqueItemPool) uniqueItem).getLastDistributionPointLink();
                Customer customer = ((UniqueItemPool) uniqueItem).getLastCustomer();
                if (customer != null) {
                    scan.setCustomerLink(new CustomerLink(customer.getID()));
                }
                scan.setDistributionPointLink(distributionPoint);
            } else {
                ((UniqueItemNonPool) uniqueItem).setDepositStockLocation("");
                pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) uniqueItem);
            }

            if (uniqueItem.getUniqueItemRoute() != null) {
                scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
            }
            // The route row is keyed by the item ID before the create-or-store, so an in-scan
            // route is written for this item even if it was built without that ID.
            if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
                uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());

            }
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("TreatmentScan"));
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            scan.setAllFlags(scanFlags);
            scan.setBatchnumber(batchNumber);
            if (registeredTreatments != null && registeredTreatments.size() > 0) {
                TreatmentScan ts = null;
                ArrayList toBeRemoved = new ArrayList();
                // The same Scan object is reused for each treatment. Each create assigns a fresh
                // ID, and each TreatmentScan is linked to the scan as it stood at that moment.
                for (Iterator it = registeredTreatments.iterator(); it.hasNext();) {
                    ts = (TreatmentScan) it.next();
                    scan.setTreatmentType(ts.getTreatmentType());
                    scan.setID(pdScan.create(trans, scan));
                    ts.setScan(scan);
                    pdTreatmentScan.create(trans, ts);
                    toBeRemoved.add(Long.valueOf(ts.getTreatmentType().getID()));
                }
                // Flags tied to the treatment types just recorded are removed. For example,
                // treatments of types 5 and 9 remove the flags for 5 and 9.
                pdUniqueItemFlag.removeForTreatmentTypeIDs(trans, uiID, toBeRemoved);
            } else {
                scan.setTreatmentType(null);
                scan.setID(pdScan.create(trans, scan));
            }

        } else {
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("TreatmentScan"));
            scan.setAllFlags(scanFlags);
            pdScan.create(trans, scan);
        }

    }

	
	public void processUniqueBundle(Transaction trans,
			long uiID,
			ArrayList scanFlags,
			boolean accept,
			int maxQuantity,
			long customerID)	throws ServerArchipelException,
						                       ScanException
	{

		// Get the current UniqueItem
	    UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
		
		// After a reconnect the cached unique item is no longer available, so the user is told
		// which server they are now on and asked to scan again.
		if(uniqueItem == null && session.isReconnected()){
			throw new ScanException(
				res.getString("msgReconnectedTo") + 
				" " + 				
			  	AppServer.getInstance().getHostName() + 
				":" + 
			  	AppServer.getInstance().getPortNumber() + "." +
			  	" " + res.getString("msgScanAgain"));
		}
        //TODO: do session null check
		char countWashesAt =	this.getCountWashesAt();
		

		// Store the old stayID
		long stayIDPrev =	uniqueItem.getStay().getID();
		// Outscan stayID
		long stayIDOutscan =	AppServer.getInstance().getStayID(1,20,session.getLocale());

	    // Read once up front; a value of 1 enables the delivery variation handling at the end, for
	    // both accepted and rejected scans.
	    int settingInscanBundle = this.getInscanBundle();

	    if (accept) {

            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			Date currentDate =new Date(System.currentTimeMillis());

            // When the bundle is not created before, then create it
			if (currentUniqueBundle == null) {
				   // The first accepted item of a bundle creates it with quantity 1; each later
				   // item only raises the quantity (e.g. the third item stores 3). The workstation
				   // code in the primary ID keeps placeholder bundles from different workstations
				   // apart.
				   currentUniqueBundle = new UniqueBundle();
				   currentUniqueBundle.setBusinessUnit(this.session.getCurrentBusinessUnit());
				   currentUniqueBundle.setPrimaryID("Dummy" + session.getWorkstationCode());
				   currentUniqueBundle.setCreationDate(currentDate);
				   if (customerID > 0) currentUniqueBundle.setCustomer(new Customer(customerID));
				   currentUniqueBundle.setStatus(new Status(AppServer.getInstance().getStatusID("BN", "10",
						session.getLocale())));
				   currentUniqueBundle.setStay(new Stay(AppServer.getInstance().getStayID(4,10,session.getLocale())));
				   currentUniqueBundle.setProduct(uniqueItem.getProduct());
				   currentUniqueBundle.setSizeDefinition(uniqueItem.getSizeDefinition());
				   currentUniqueBundle.setFinishingMethod(uniqueItem.getFinishingMethod());
				   currentUniqueBundle.setContentsType("U");
				   currentUniqueBundle.setQuantity(1);
				   currentUniqueBundle.setMaxQuantity(maxQuantity);

				   // The generated ID is written back so that the bundle link rows and the item's
				   // bundle reference point to the stored row.
				   currentUniqueBundle.setID(pdUniqueBundle.create(trans, currentUniqueBundle));
			} else {
				   // Max quantity is refreshed on every scan, so the value from the latest call
				   // always wins.
				   currentUniqueBundle.setQuantity(currentUniqueBundle.getQuantity() + 1);
				   currentUniqueBundle.setMaxQuantity(maxQuantity);
				   pdUniqueBundle.storeInfo(trans, currentUniqueBundle);
			}

			currentUniqueBundle.addUniqueItem(uniqueItem);

			// Store the unique bundle unique item link
			UniqueBundleItemLink ubil = new UniqueBundleItemLink();
			ubil.setUniqueBundle(currentUniqueBundle);
			ubil.setUniqueItem(uniqueItem);
			ubil.setBundleScanDate(timestamp);
			pdUniqueBundleItemLink.create(trans, ubil); 

			long stayID = AppServer.getInstance().getStayID(1,39,session.getLocale());

			uniqueItem.setLastScanDate(timestamp);	
			uniqueItem.setUniqueBundle(currentUniqueBundle);

			// The previous stay must be set before the new stay; the wash check below reads it.
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(stayID));
			uniqueItem.setStayChangeDate(timestamp);



			// For pool items the current distribution point moves into the last distribution point
			// link and is then cleared. The on-site inventory step below reads that link.
			if(uniqueItem instanceof UniqueItemPool) {
					if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
						((UniqueItemPool)uniqueItem).setLastDistributionPointLink(
								new DistributionPointLink(((UniqueItemPool)uniqueItem).getDistributionPoint().getID()));
					}
					((UniqueItemPool)uniqueItem).setDistributionPoint(null);
			}

			// Check if a wash has to be counted
			if (uniqueItem.getPrevStay().getID() ==  stayIDOutscan &&
								   countWashesAt == 'I') {
			   // A wash is counted only when the item arrives from the outscan stay and washes are
			   // counted at inscan ('I'). For example, 12 washes becomes 13.
			   uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
		    }

			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("61", session.getLocale());

			Scan scan = null;

			scan = uniqueItem.makeScan(session.toUserSession(),transactionTypeID);
			scan.setReasonCode(null);

			// The item is stored before its flags, and both are stored before the scan row, all in
			// the caller's transaction.
			pdUniqueItem.storeInfo(trans, uniqueItem);

			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
			scan.setAllFlags(scanFlags);
			pdScan.create(trans, scan);
	    } else {
			// A rejected item keeps its stay and bundle. Only a scan row with cleared quality
			// grade and reason code is written, and the item flags are not stored.
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());
			Scan scan =	uniqueItem.makeScan(session.toUserSession(),transactionTypeID);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);

			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));

			scan.setAllFlags(scanFlags);
			pdScan.create(trans, scan);
	    }

		// Only for items that were outscanned before this scan, when inscan bundling is set to 1.
		if(settingInscanBundle ==1 && stayIDPrev == stayIDOutscan) {
			
			
			boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"RECORDONSITEINVENTORY");

			Date today =  new Date(System.currentTimeMillis());


			if(recOnSiteInv) {
				DistributionPoint dip = null;
				Customer cust = null;

				// Only pool items with a last distribution point link can adjust on-site
				// inventory. The customer comes from that point's department.
				if(uniqueItem instanceof UniqueItemPool && ((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
					dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(trans,dip);
					cust = dip.getDepartment().getCustomer();
				}
				if(dip != null) {
					// The adjustment of -1 removes one piece of this product, size and finishing
					// from the customer's on-site stock for today.
					pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,today,cust.getID(),dip.getID(),uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID(),5,null,-1);
				}
			}


			Customer customer = uniqueItem.getCustomer();
			DistributionPoint initialdip = null;


			if(uniqueItem instanceof UniqueItemPool) {
				initialdip = ((UniqueItemPool)uniqueItem).getLastDistributionPoint();
			}

			ProductListPerCustomer plpc = null;

			// When the item has no customer of its own, the customer of the last distribution
			// point's department is used, if one is linked.
			if(customer == null && initialdip != null) {
				pdDistributionPoint.loadRelatedInfo(trans,initialdip);
				if(initialdip.getDepartment() != null && initialdip.getDepartment().getCustomer() != null) {
					customer = initialdip.getDepartment().getCustomer();
				}
			}




			// Without any customer, no product list is looked up and null is passed on to the
			// delivery variation.
			if(customer != null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,today,customer.getID(),uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID(),-1,false,true);
			}

			createDeliveryVariation(trans,uniqueItem,plpc,initialdip,false,null);
		}
	}

;
	
	// Replace the unique item for a chip code scanned in an issue bag and update the wearer inventory
	public void processChipCodeForIssuebagContentsScan(Transaction trans,
			long uniqueItemID,
			String idCode,
			WearerInventory wi) throws ServerArchipelException {

		try {	    	
			// The wearer inventory is updated before the item for this ID code is replaced.
			pdWearerInventory.updateWearerInventoryForIssuebagContentsScan(trans,session.getCurrentBusinessUnit().getID(),idCode,wi);
		
			
			long uiID = pdUniqueItem.getUniqueItemID(trans,idCode);
			
			// remove existing unique item if possible
			if(uiID != -1){
				// An existing item with this ID code is removed first, so the new item can take
				// over the code.
				pdUniqueItem.remove(trans,uiID);
				try{
					// This fails for items that are not non-pool; that failure is ignored on
					// purpose.
					pdUniqueItemNonPool.remove(trans,uiID);
				}catch(ServerArchipelException e){
					// ignored, the item may not be a non-pool item
				}
			}
			
			// create new unique item
			
			makeUniqueItemForIssueBagContentsScan(trans,idCode,wi);
			
			// reload wearer inventory from database
			pdWearerInventory.loadInfo(trans,wi);
			
			// update wearer inventory
			wi.setCircInventory(wi.getCircInventory() + 1);			
			pdWearerInventory.storeInfo(trans,wi);
			
			// Commits the caller's transaction; on any failure the exception goes to the server
			// handler instead of being committed.
			trans.commit();
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
	}

;	
	
	public void makeUniqueItemForIssueBagContentsScan(Transaction trans,String idCode,WearerInventory wi) throws ServerArchipelException{
		
		Timestamp todayTimestamp = new Timestamp(System.currentTimeMillis());
		Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
		Stay stayInStock = new Stay(AppServer.getInstance().getStayID(1,30,session.getLocale()));
		Date todayDate = new Date(System.currentTimeMillis());


		//Makes the uniqueitem to be created
		UniqueItem uniqueItem = new UniqueItemNonPool(-1L);
		
		// The business unit is the one that processes this product for the wearer's customer, not
		// the session's business unit.
		BusinessUnit bu =new BusinessUnit(pdCustomerActivities.getProcessBUForProduct(trans,wi.getWearerEmployment().getWearer().getCustomer().getID(),wi.getProduct().getID()));
		
		uniqueItem.setBusinessUnit(bu);
		uniqueItem.setPrimaryID(idCode);
		uniqueItem.setStatus(statusInCirc);	
		uniqueItem.setPrevStatus(null);
		uniqueItem.setStatusChangeDate(todayTimestamp);
		uniqueItem.setStay(stayInStock);
		uniqueItem.setPrevStay(null);
		uniqueItem.setStayChangeDate(todayTimestamp);
		uniqueItem.setPlannedDeliveryDate(null);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(todayTimestamp);
		uniqueItem.setProduct(wi.getProduct());
		uniqueItem.setSizeDefinition(wi.getSizeDefinition());
		uniqueItem.setFinishingMethod(wi.getFinishingMethod());
		uniqueItem.setPoolItem(2);
		// Counters start at 0 for a newly registered item.
		uniqueItem.setWashesTotal(0);//TODO add this value with the reset onshelf function			
		uniqueItem.setRepairsTotal(0);//TODO add this value with the reset onshelf function	
		uniqueItem.setRewashTotal(0);//TODO add this value with the reset onshelf function		
		uniqueItem.setCustomerOwned(false);
		uniqueItem.setRelatedCustomer(null);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setStartRentFrom(0);
        uniqueItem.setResidualValue(0.0);
		uniqueItem.setSubstituteProduct(null);
		uniqueItem.setSubstituteSizeDefinition(null);
		
		uniqueItem.setBatchNumber(wi.getRemark());
		uniqueItem.setIdCodeSequenceNumber(1);
		
		// UniqueItemFixedInfo
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
		uniqueItemFixedInfo.setPurchaseDate(todayDate);
		uniqueItemFixedInfo.setLastOnStockDate(null);
		uniqueItemFixedInfo.setFirstIssueDate(todayDate);
		uniqueItemFixedInfo.setLastIssueDate(todayDate);
		uniqueItemFixedInfo.setNumberOfIssues(1);
		// Full rent runs until the system maximum date, so it never ends on its own.
		uniqueItemFixedInfo.setEndDateFullRent(ABSUtil.getABSMaxDate());
		uniqueItemFixedInfo.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans,true, false));
		uniqueItemFixedInfo.setDaysInCircPrevIssue(0);
		uniqueItemFixedInfo.setDaysInStockPrevious(0);

		Supplier defaultSupplier = null;
		
		// With the advanced purchasing module, the business unit's default supplier is used;
		// otherwise the product's supplier is used.
		if(hasAdvancedPurchasing(bu)){
			defaultSupplier =	stockRoomService.getProductDefaultSupplierForAdvancePurchasing(trans,bu.getID()); 
		}else{
			defaultSupplier =	wi.getProduct().getSupplier();
	  	}
				
		uniqueItemFixedInfo.setSupplier(defaultSupplier);
		uniqueItemFixedInfo.setPurchasePrice(0.0);
		// The currency always comes from the product's supplier, even when the supplier came from
		// advanced purchasing.
		uniqueItemFixedInfo.setCurrency(wi.getProduct().getSupplier().getCurrency());
		uniqueItemFixedInfo.setIssuedByWorkOrder(null);
		uniqueItemFixedInfo.setReasonCode(new ReasonCode(pdReasonCode.getDefaultReasonForGarment(trans)));
		uniqueItemFixedInfo.setRemark(null);
		uniqueItemFixedInfo.setTemporaryID(true);
			
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

		
		// -- UniqueItemNonPool
		
		((UniqueItemNonPool)uniqueItem).setWearerEmployment(wi.getWearerEmployment());
		((UniqueItemNonPool)uniqueItem).setWearerInventory(wi);
		
		((UniqueItemNonPool)uniqueItem).setGarmentSequenceNumber(scanService.getNextSequenceWI(trans, wi.getID()));					
		
		// The item must exist before its scan is made from it.
		pdUniqueItem.create(trans,uniqueItem);
		
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("71", session.getLocale());
		
		// make a scan entry and store
		Scan scan =	uniqueItem.makeScan(session.toUserSession(),transactionTypeID);
                scan.setWearerEmploymentLink(new WearerEmploymentLink(wi.getWearerEmployment().getID()));
                scan.setDistributionPointLink(new DistributionPointLink(wi.getWearerEmployment().getDistributionPoint().getID()));
                scan.setBatchnumber(wi.getRemark());
		pdScan.create(trans, scan);
		
	}

	
	/**
	 * Any failure while checking the module, such as a missing plant, counts as "no module" and is
	 * only logged.
	 */
	private boolean hasAdvancedPurchasing(BusinessUnit bu){
		
		boolean hasADVANCEDPURCHASING = false;
		
		try {		
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(bu.getPlant().getCode(),"ADVANCEDPURCHASING");		
		}catch (Exception ex){			 
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		
		return hasADVANCEDPURCHASING;
		
	}

	public void processContainerScanForOutscan(Transaction trans,
						   String transactionType,
						   long last_pnNumber, 
						   long distribPointID)	throws ServerArchipelException{
	    try {
	    	Timestamp currentDate = new Timestamp(System.currentTimeMillis());
	    	
	    	Stay stay =	new Stay(AppServer.getInstance().getStayID(2,20,session.getLocale()));
	    	
	    	// The old business unit is saved as the last one before it is replaced by the
	    	// session's unit.
	    	currentContainer.setLastBusinessUnit(currentContainer.getBusinessUnit());
	    	currentContainer.setBusinessUnit(session.getCurrentBusinessUnit());
	    	// The last distribution point is updated only when the container had one.
	    	if(currentContainer.getDistributionPoint() != null) currentContainer.setLastDistributionPoint(new DistributionPointLink(currentContainer.getDistributionPoint().getID()));
	    	// The previous stay is set before the new one, because the check below compares them.
	    	currentContainer.setPrevStay(currentContainer.getStay());
	    	currentContainer.setStay(stay);
	    	currentContainer.setStayChangeDate(currentDate);
	    	currentContainer.setLastOutScanDate(currentDate);
			// Add the days at the customer when the container was already outscanned
	    	if(currentContainer.getPrevStay().getID() == stay.getID()){	
					currentContainer.setNumberOfDaysAtCustPrev(currentContainer.getNumberOfDaysAtCustPrev() +
								ABSUtil.getDaysBetween(new Date(currentDate.getTime()), new Date(currentContainer.getLastOutScanDate().getTime())));
			}
	    	
	    	currentContainer.setLastNoteNumber(last_pnNumber);
	    	currentContainer.setDistributionPoint(new DistributionPoint(distribPointID));

			//Number of shipments
			currentContainer.setNumberOfShipments(currentContainer.getNumberOfShipments() + 1);
						
			pdContainer.storeInfo(trans,currentContainer);
			
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale());			
			ContainerScan scan =	currentContainer.makeScan(session.toUserSession(),transactionTypeID);			
			pdContainerScan.create(trans, scan);
			
	    }catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
	    }
	}

	/**
	 * processUniqueItemForStockInventory
	 *
	 * @param trans Transaction
	 * @param ui UniqueItem
	 * @param srlID long scanned stock room location
	 */

	public void processUniqueItemForStockInventory(Transaction trans, UniqueItem ui, long srlID) throws Exception
	{

	    // register scan properties
	    long transactionTypeID =	AppServer.getInstance().getTransactionTypeID("65", session.getLocale());

	    // Holds exactly this one item, so the stock move below transfers only it.
	    ArrayList uniqueItemList =	new ArrayList<Long>();
	    uniqueItemList.add(ui.getID());

	    // pointer to the INSPECT location
	    long srlInspectID =	pdStockRoomLocation.getStockRoomLocationID(trans,
						    ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(),
	                        "INSPECT",
	                        "INSPECT");
	    // Get current reasoncode
	    long reasonCodeID = ui.getUniqueItemFixedInfo().getReasonCode().getID();

	    // Skip items already on an INSPECT location
	    if(pdStockRoomLocation.checkLocationTypeForStockRoomLocation(trans,ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(),"INSPECT")){
			return;
		}

	    // Scanned on its recorded location: only an inventory scan is written. Scanned elsewhere:
	    // the item may be moved to INSPECT.
	    boolean sameLocation = (srlID == ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());

	    if(!sameLocation){

		Date today = new Date(System.currentTimeMillis());

		// Last inventory check not older than 90 days from current date:
	    if(ui.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck() != null &&
			ABSUtil.compareSQLDates(ui.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck(), ABSUtil.getDatePlusDays(today, -90)) > 0) {
		    final String outputFilePath = MoveStockProcess.getOutputFilePath();
		    OutputStreamWriter log = null;
		    try {
				// Each write adds CRLF and flushes, so every log entry is on disk even if the move
				// fails partway.
				log = new OutputStreamWriter(new FileOutputStream(outputFilePath)) {
			    @Override
			    public void write(String text) throws IOException {
					super.write(text);
					super.write("\r\n");
					flush();
			    }
				};
				MoveStockProcess msp = new obvatia.bl.garment.MoveStockProcess(session);
				// Source and target room are the same; only the location changes to INSPECT. The
				// product and size ranges from " " to "Z..." and quality grades 1 to 3 let the
				// filters pass everything, while the single-item list limits the move to this
				// item.
				msp.processUniqueStock(null, trans, ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(),//long pnRoomIdOut
			                                      ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(),//long pnRoomIdIn
			                                      ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(),//long psSrlIdOut
			                                      srlInspectID,//long psSrlIdIn
			                                      " ",//String psProductCodeFrom
			                                      "ZZZZZZZZZZZZ",//String psProductCodeTo
			                                      " ",//String psSizeCodeFrom
			                                      "ZZZZZZ",//String psSizeCodeTo
			                                      1,//int pnQualityGradeFrom
			                                      3,//int pnQualityGradeTo
			                                      false,//boolean pbFinalTransfer
			                                      false,//boolean pbInventory
			                                      -1L,//long psUserID
			                                      false,//boolean isConsistencyMove
			                                      false,//boolean instantMove
			                                      false,//boolean isConfirmationMove
			                                      false,//boolean fromPicking
			                                      -1L,//long psVehicularActivityID
			                                      reasonCodeID,//long psReasonCodeID
			                                      false,//boolean displayConfirmationBox
			                                      log,//OutputStreamWriter log
			                                      true,//boolean isSingleUniqueItemTransfer
			                                      false,//boolean saveScans
			                                      uniqueItemList,//ArrayList singleUniqueItemTransferUniqueItems
				                                  ui.getUniqueItemFixedInfo().getStockRoomLocation(),//StockRoomLocation srlForUniqueItemTransfer
			                                      false,//isOnSiteInventoryInitialTransfer
			                                      null,//onSiteInventoryInitialTransferIdCodes
			                                      false,//hasDifferentProductOnSrlOut
			                                      false,//validationException
			                                      transactionTypeID
				);

			} catch (Exception ex) {
				// Move failures go to the handler; the log is still closed in the finally block.
				ExceptionHandlerServer.handle(ex);
			} finally {
				try {
					if (log != null) {
						log.close();
					}
				} catch (IOException ex) {
					ExceptionHandlerServer.handle(ex);
				}
			}


		}
	    }else {
			  // The scan keeps the item's status and stay, and clears the customer, wearer,
			  // distribution point, issue date and route links.
			  Scan scan = ui.makeScan(session.toUserSession(),transactionTypeID);

			  scan.setReasonCode(new ReasonCode(reasonCodeID));
			  scan.setCustomerLink(null);
			  scan.setWearerEmploymentLink(null);
			  scan.setDistributionPointLink(null);
			  scan.setStatus(ui.getStatus());
			  scan.setStay(ui.getStay());
			  scan.setIssueDate(null);
			  scan.setRoute(null);
			  scan.setCustomerOwned(ui.isCustomerOwned());
			  try {
					pdScan.create(trans, scan, false);
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
		 }
	}

    public void processOnSiteSoilScan(Transaction trans, RALogFile log, ArrayList idCodes, long stopID, String MobileDeviceCode) throws ServerArchipelException {

		Transaction transTemp = null;
		// Uses its own transaction, separate from the one passed in, so the scans are committed
		// independently of the caller.
		transTemp = TransactionManager.getInstance().getTransaction(session);
		boolean ret = false;
		
	   try{
			ret =	scanUniqueItemsByIDCodeRouteAssistant(transTemp, log, idCodes, stopID,MobileDeviceCode);
			transTemp.commit();
		} catch (ServerArchipelException e) {
			
			writeInLog(log, "Error while processing on site soil scans.Please check ServerErrorLog file.", 3);
			transTemp.rollback();
			ret = false;
		}
	   finally{
		   // On failure the transaction is released here. On success it is kept open for the PDF
		   // and e-mail steps.
		   if(!ret){
			   TransactionManager.getInstance().releaseTransaction(transTemp);
		   }
	   }

		if(ret){
			try{
				// Runs only after a successful commit of the scans.
				ret = onsiteSoilScanListPDF(transTemp, session.getCurrentBusinessUnit().getPlant(), stopID);
			} catch (Exception e) {
				ret = false;
				writeInLog(log, "Error while creating PDF file.Please check ServerErrorLog file.", 3);
			} finally{
				if(!ret){
					TransactionManager.getInstance().releaseTransaction(transTemp);
				}
			}
		}

		if(ret){
			try {
				SendOnSiteSoilScanByEmail sendReportsByEmail = new SendOnSiteSoilScanByEmail(session);
				// The e-mail step runs only when both the scans and the PDF succeeded. Its errors
				// are logged only and do not undo the scans.
				if (sendReportsByEmail != null) {
					sendReportsByEmail.setLogError(log);
					ArrayList<Long> stopIdL= new ArrayList<Long>(1);
					stopIdL.add(stopID);
					sendReportsByEmail.sendReportsByEmail(transTemp, session.getCurrentBusinessUnit().getPlant(), null,stopIdL);
				}
			} catch (ServerArchipelException ex) {
				writeInLog(log, ex.getMessage(), 3);
			} catch (Exception e) {
				writeInLog(log, e.getMessage(), 3);
			} finally{
				// The last step always releases the transaction that was kept open.
				TransactionManager.getInstance().releaseTransaction(transTemp);
			}
		}
	}

    public boolean scanUniqueItemsByIDCodeRouteAssistant(Transaction trans, RALogFile log, ArrayList idCodes,
                                                      long stopID, String MobileDeviceCode) throws ServerArchipelException
    {
            boolean result = false;
            UniqueItem uniqueItem = null;
            Iterator it = idCodes.iterator();
            // get the Workstation code - can be null if it cannot be found.
            String wsCode = "";
             try
            {
                // A missing workstation only leaves wsCode as the empty string; the scan still
                // goes ahead, and the workstation is then not attached to the session.
                wsCode = pdMobileDevice.getWorkstationCodeForMobileDevice(trans,
                                                               stopID,
                                                               MobileDeviceCode);
            }
             catch (ServerArchipelException e)
            {
                // no workstation available - carry on.
            }
             int inscanAllowHourInterval = getInscanAllowHourInterval();
             int onSiteSoilScan = 0;
             // checking if system settings ONSITESOILSCAN is on
             try    
             {
               // Any failure to read the setting is treated as off (0), so only the plain on-site
               // scan is created and no additional inscan is processed.
               onSiteSoilScan = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ONSITESOILSCAN"); 
             }catch(Exception ex)
             {   
               ExceptionHandlerServer.addToLogOnly("System setting ONSITESOILSCAN not found !");
               onSiteSoilScan = 0;
             }  
             // Read once before the loop, so every ID code in one call gets the same calendar date
             // even if the run crosses midnight.
             Timestamp currentDate = new Timestamp(System.currentTimeMillis());
            writeInLog(log, "ID Code    Message      ", 1);
            // Each entry is a list holding the ID code at index 0 and the wave time at index 1.
            // result ends up reflecting the last code processed, not whether every code succeeded.
            while (it.hasNext()) {
                ArrayList ll = (ArrayList) it.next();
                String IDCode = (String) ll.get(0);
                String time = ((String) ll.get(1)).equals("") ? "000000" :
                               (String) ll.get(1);
                // prepare the date from the current date and the wave timestamp
                // date is from current date, time is from wave timestamp
                String scanDateStr1 = ABSUtil.getTimestampToString(currentDate).substring(
                                    0, 8);
                // The wave time is appended after the date, so a wave entry without a time becomes
                // midnight ("000000") of the current day. Substrings 6-8, 4-6 and 0-4 of the first
                // eight characters are concatenated in that order ahead of the time, in the form
                // ABSUtil.getTimestampFromString expects.
                String scanDateStr = scanDateStr1.substring(6) + scanDateStr1.substring(4, 6) + scanDateStr1.substring(0, 4) + time;
                Timestamp scanDate = null;
                try
                {
                    scanDate = ABSUtil.getTimestampFromString(scanDateStr);
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.addToLogOnly(
                            "date !");
                }
                // If the date string could not be parsed, scanDate is still null here and this
                // line throws a NullPointerException, which no catch in this method handles.
                m_inscanDate = new java.sql.Date(scanDate.getTime());
                 try
                {
                    // An unknown ID code is logged and skipped; the remaining codes are still
                    // processed.
                    uniqueItem = pdUniqueItem.getUniqueItemByIDCodeRouteAssistant(trans, IDCode, stopID);
                }
                catch (ServerArchipelException e)
                {
                    writeInLog(log, IDCode + "    " +
                               " ID Code not found", 2);
                    continue;
                }    
                // check the status and the stay.
                try
                {
                    pdStatus.loadInfo(trans, uniqueItem.getStatus());
                     // Items outside statuses 20 and 30 are skipped unless they are pool item type
                     // 3.
                     if(!uniqueItem.getStatus().equals(getStatus("20")) &&
                        !uniqueItem.getStatus().equals(getStatus("30")) &&
                        uniqueItem.getPoolItem() !=  3)
                    {
                        writeInLog(log, IDCode + "    "
                                   + res.getString("msgItem_is_not_in"), 2);
                        continue;
                    }
                     pdStay.loadInfo(trans, uniqueItem.getStay());
                    // An item already in stay 30 is never rescanned. When a last inscan date
                    // exists and an interval is configured, the skip is logged only if the last
                    // inscan was less than the interval ago; otherwise it is skipped without a
                    // message.
                    if (uniqueItem.getStay().getStayNr() == 30 &&
                        uniqueItem.getLastInScanDate() != null && inscanAllowHourInterval != 0) {
                        if(ABSUtil.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate) <
                           inscanAllowHourInterval) 
                        {
                            writeInLog(log, IDCode + "    " +
                                       res.getString("msgID_Code_was_scanned") +
                                       inscanAllowHourInterval +
                                       res.getString("msghours_before_"), 2);
                        }
                        continue;
                    }
                     if (uniqueItem instanceof UniqueItemPool &&
                        uniqueItem.getPoolItem() !=  3)
                    {
                        // A pool item with no distribution point that is already in stay 30 counts
                        // as already scanned in.
                        if (((UniqueItemPool) uniqueItem).getDistributionPoint() == null && uniqueItem.getStay().getStayNr()==30)
                        {                    
                            writeInLog(log, IDCode + "    " +
                                       res.getString("msgAlreadyScanIn"),2);
                            continue;
                        }    
                        else if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
                            pdDistributionPoint.loadRelatedInfo(trans,
                                                         ((UniqueItemPool)uniqueItem).getDistributionPoint());

                    }
                    else if (uniqueItem instanceof UniqueItemNonPool)
                    {
                        pdWearerEmployment.loadRelatedInfo(trans,
                                                    ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                    }
                     WearerInventory wi = null;
                    if (uniqueItem instanceof UniqueItemNonPool)
                        wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
                                (( UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(),
                                uniqueItem.getProduct().getID(),
                                uniqueItem.getSizeDefinition().getID(),
                                (uniqueItem.getFinishingMethod() == null) ? 0 :
                                        uniqueItem.getFinishingMethod().getID());
                    // Getting and filling the default business unit
                    if (uniqueItem.getCustomer() != null)
                    {
                        // The customer's default business unit and its delivery days (type 2 for
                        // garments, 1 for linen) are filled in before route planning, which relies
                        // on them.
                        uniqueItem.getCustomer().setDefaultBU(new BusinessUnit(HelperService.getIDByCode(trans,
                                              "CUSTOMER",
                                              "CUSTOMER_ID",
                                              "DEFAULTBUSINESSUNIT_ID",
                                              uniqueItem.getCustomer().getID())));
                        uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(
                                trans, uniqueItem.getCustomer().getID(), 2));
                        uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(
                                trans, uniqueItem.getCustomer().getID(), 1));
                    }
                    
                    pdProduct.loadInfo(trans, uniqueItem.getProduct());
                    
                    // Retrieving the product list for this customer
                    ProductListPerCustomer plpc = null;
                    // No product list is looked up for an item without a customer, so plpc stays
                    // null. This lookup dereferences the finishing method without the null check
                    // used for the wearer inventory lookup above.
                    if (uniqueItem.getCustomer() != null)
                         plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                                new java.sql.Date(System.currentTimeMillis()),
                                uniqueItem.getCustomer().getID(),
                                uniqueItem.getProduct().getID(),
                                uniqueItem.getSizeDefinition().getID(),
                                uniqueItem.getFinishingMethod().getID()); 
                    // The parent model's image is copied only for interactive sessions (no plant
                    // process) and only when the product has no image of its own.
                    if (plantProcess == null && uniqueItem.getProduct().getImage() == null)
                    {
                        if (uniqueItem.getProduct().isModel())
                        {
                            pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct()); 
                            uniqueItem.getProduct().setImage(
                                    uniqueItem.getProduct().getParentProduct().getImage());                    
                        }    
                    }   
                    // Route Planning
                   determineAndFillRoute(trans, uniqueItem, false, uniqueItem.getLastInScanDate(), plpc);                    
                    // create scan       
                    long transactionTypeID = AppServer.getInstance().getTransactionTypeID("75", 
                                                                             session.getLocale());
                    Scan scan = null;
                    // Scans made by a plant process carry no user session.
                    if (plantProcess == null)
                     scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
                    else 
                        scan = uniqueItem.makeScan(null, transactionTypeID);                    
                    scan.setScanTimestamp(scanDate);           
                    scan.setScanStation(wsCode);
                    if (wsCode != null && !wsCode.equals("") && session.getWorkstation() == null)
                         {
                        session.setWorkstation(pdWorkstation.getWorkstation(trans, wsCode));                        
                    }
                    // The batch number ties every scan from this stop together as "ONSITE"
                    // followed by the stop ID, for example "ONSITE1234".
                    scan.setBatchnumber("ONSITE"+stopID);
                    pdScan.create(trans, scan);
                   // checking if system settings ONSITESOILSCAN is on
                    // if on then another scan is created for inscan
                    
                    if(onSiteSoilScan != 0)
                        {                            
                            try
                            {                                
                                // With ONSITESOILSCAN on, a full inscan is processed as well, and
                                // the scan records are then rewritten with transaction type 1 for
                                // this stop and workstation.
                                processInScan(trans, uniqueItem, null, true, null, new Timestamp(scanDate.getTime()), true, null, null, 0.0);                                
                                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1", 
                                                                             session.getLocale());
                                pdScan.updateScanForOnSiteScan(trans, uniqueItem.getPrimaryID(), session.getCurrentBusinessUnit().getID(), scanDate, transactionTypeID, stopID, wsCode);
                                result = true;
                                
                            }catch(Exception e)
                            {
                                ExceptionHandlerServer.handleWithLogOnly(e, "Process Import Inscan");
                                writeInLog(log, IDCode + "    " + e.getMessage(), 2);
                                // A failed additional inscan is logged against this ID code, and
                                // the "OK" line is not written.
                                continue;
                            }
                }
                else
                    result = true;
                writeInLog(log, IDCode + "    " + "OK", 1);
                }
                 catch (ScanException ex)
                {
                   writeInLog(log, "Error while processing ID Code " + IDCode + ". Please check ServerErrorLog file", 3);
                    // A ScanException for one code only marks the result false; the loop goes on
                    // with the next code.
                    result = false;
                }
            }
            return result;
    }

    /**
     * Logging is optional: a null log silently drops the message.
     */
    public void writeInLog(RALogFile log, String msg, int priority){
            if (log != null)
                log.write(msg, priority);
    }

    /**
     * Returns false without exporting when no email setting of document type 13 exists for the
     * plant. Any failure is handled and reported as false rather than thrown.
     */
    private boolean onsiteSoilScanListPDF(Transaction trans, Plant plant, long stopID) throws Exception {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("documentType", 1,
                            Integer.valueOf(13),
                            9);
            sc.addCondition("PLANT_ID", 1, plant.getID(),
                            9);

            ArrayList emailSettings = helperService.genericGetAll(trans, sc, EmailSetting.class);

            if (emailSettings == null || emailSettings.size() == 0)
            {
                return false;
            }
            else
            {
                String pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
                SendReportsFromServer sendReports = new SendReportsFromServer(session, pdfExportPath, 2);
                obvatia.bl.billing.Stop stop = new obvatia.bl.billing.Stop(stopID);
                pdStop.load(trans, stop);
                sendReports.exportOnsiteSoilScanList(trans, plant, stopID, stop.getCustomer().getNumber());
            }
            return true;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return false;
        }
    }

    
    
    /**
     * This method should do some basics like setting the Timestamp, create the
     * scan and just note the basics for bookkeeping. Not by strict stay
     * models.
     *
     * @param trans Transaction
     * @param uniqueItem UniqueItemPool
     * @param scanFlags ArrayList
     * @param accept boolean
     * @param incTimestamp boolean
     * @throws ServerArchipelException
     */
    public void processOutscanBulkPutUpByRoute(Transaction trans,
                                              UniqueItemPool uniqueItem,
                                              ArrayList scanFlags,
                                              boolean accept,
                                              boolean incTimestamp)
            throws ServerArchipelException
    {
        char countWashesAt = getCountWashesAt();
        long stayOutscanID = AppServer.getInstance().getStayID(1, 20,session.getLocale());
        long stayOnShelfID = AppServer.getInstance().getStayID(1, 40,session.getLocale());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());        
        ActiveStockDelivery stockDelivery = null;
        
        // Delivering from an active stock delivery counts the item as delivered for a product, or
        // as substituted for linen, and records a detail row for the item.
        if (uniqueItem.getActiveStockDeliveryID() > 0)
        {                        
            stockDelivery = new ActiveStockDelivery(uniqueItem.getActiveStockDeliveryID());
            pdActiveStockDelivery.load(trans, stockDelivery);
            if (stockDelivery.getProduct() != null)  // Product
                stockDelivery.setQuantityDelivered(stockDelivery.getQuantityDelivered() + 1);
            else // linen
                stockDelivery.setQuantitySubstituted(stockDelivery.getQuantitySubstituted() + 1);
            pdActiveStockDelivery.store(trans, stockDelivery);
            // The lock reloads the update user and timestamp, so later stores of this delivery use
            // current values.
            POUpdateInfo po = pdActiveStockDelivery.lockAndGetUpdateInfo(trans, stockDelivery);
            stockDelivery.setSystemUserID(po.getSystemUserID());
            stockDelivery.setTimestamp(po.getTimestamp());
            // Active Stock Delivery Detail
            ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
            asdd.setActiveStockDelivery(stockDelivery);
            asdd.setUniqueID(uniqueItem.getPrimaryID());
            asdd.setDetailInfo(1);
            pdActiveStockDeliveryDetail.create(trans, asdd);
        }   
        
        uniqueItem.setActiveStockLocation(null);
        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        
            uniqueItem.setPrevStay(uniqueItem.getStay());
      
        uniqueItem.setStayChangeDate(timestamp);
        
        // Items with a planned out route control go to stay 20 (outscanned); otherwise they go
        // back to stay 40 (on shelf).
        if (uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl() != null)
            uniqueItem.setStay(new Stay(stayOutscanID));
        else
            uniqueItem.setStay(new Stay(stayOnShelfID));                         
        
        // Washes are counted here only when the washes-count setting is 'O'.
        if (countWashesAt == 'O')
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1); // updates the washestotal
        uniqueItem.setDeliveryFromStock(false);
        uniqueItem.setPlannedDeliveryDate(null);
        if (uniqueItem.getDistributionPoint() != null)
            uniqueItem.setLastDistributionPointLink(new DistributionPointLink(
                                      uniqueItem.getDistributionPoint().getID()));
        uniqueItem.setDistributionPoint(null);
        pdUniqueItem.storeInfo(trans, uniqueItem);
        // create scan
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("9",
                                                                              session.getLocale());
        Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        // Pushing the timestamp two seconds ahead keeps this scan ordered after any scan made
        // earlier in the same operation.
        if (incTimestamp)
            scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 2000));
        // Reset WearerEmployment and Days late and QualityGrade, reasoncode
        scan.setWearerEmploymentLink(null);
        scan.setDaysLate(0);
        scan.setQualityGrade(null);
        scan.setReasonCode(null);
        if (stockDelivery != null)
            scan.setRoute(stockDelivery.getRouteControl().getRoute());
        pdScan.create(trans, scan);
        // if planned route info is present, it is stored in the route object;
        // otherwise the route object is cleared.
        
        if (stockDelivery != null)
        {
         uniqueItem.getUniqueItemRoute().setPlannedOutRoute(stockDelivery.getRouteControl().getRoute());
         uniqueItem.getUniqueItemRoute().setPlannedOutDate(stockDelivery.getRouteControl().getDrivingDate());        
        }
        // Without a planned date or route, the route row is dropped. An ID of 0 means it was never
        // stored, so only the reference is cleared. Otherwise a new row is created under the
        // item's ID or the existing row is updated.
        if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null)
        {
            if (uniqueItem.getUniqueItemRoute().getID() == 0)
                uniqueItem.setUniqueItemRoute(null);
            else
                pdUniqueItemRoute.remove(trans,uniqueItem.getID());
        }
        else
        { 
            if (uniqueItem.getUniqueItemRoute().getID() == 0)
            {
                uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
            }
            else       
                pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
        }
        // Route Control
        if (stockDelivery != null)
        {
            // Packing status only moves forward to 3. It is never lowered.
            if (stockDelivery.getRouteControl().getPackingstatus() < 3) 
                stockDelivery.getRouteControl().setPackingstatus(3);
            // check if all items are loaded
            boolean routeCompleted = pdActiveStockDelivery.isRouteCompleted(
                                                              trans, stockDelivery.getRouteControl().getID());
            // When the route is completed, one connected user is released and the route is flagged
            // as bulk put-up completed.
            if (routeCompleted)
            {
                stockDelivery.getRouteControl().setNoOfConnectedUsers(
                                                 stockDelivery.getRouteControl().getNoOfConnectedUsers() -1);
                stockDelivery.getRouteControl().setBulkPutUpRouteCompleted(true);
            }
            pdRouteControl.store(trans, stockDelivery.getRouteControl());
        }
    }

    /*
     * Cancel Outscan for Bulk PutUp
     */   
    public void cancelOutscanBulkPutUpByRoute(Transaction trans,
            long activeStockDeliveryID,
            String primaryID,
            long uniqueItemID)
            throws ServerArchipelException, ScanException{
        
        long stayOnShelfID = AppServer.getInstance().getStayID(1, 40,session.getLocale());
        ActiveStockDelivery stockDelivery = null;
        if (activeStockDeliveryID > 0)
        {                        
            stockDelivery = new ActiveStockDelivery(activeStockDeliveryID);
            pdActiveStockDelivery.load(trans, stockDelivery);
            // Mirrors the outscan: the same counter that was incremented is decremented here, so
            // both must use the same product/linen test.
            if (stockDelivery.getProduct() != null)  // Product
                stockDelivery.setQuantityDelivered(stockDelivery.getQuantityDelivered() - 1);
            else // linen
                stockDelivery.setQuantitySubstituted(stockDelivery.getQuantitySubstituted() - 1);
            pdActiveStockDelivery.store(trans, stockDelivery);
            // Active Stock Delivery Detail
            pdActiveStockDeliveryDetail.removeActiveStockDetail(trans,
                    primaryID, 
                    activeStockDeliveryID);
            pdRouteControl.loadInfo(trans, stockDelivery.getRouteControl());
            if (stockDelivery.getRouteControl().isBulkPutUpRouteCompleted())
            {
                 // The cancel is refused while invoices are being generated for a completed route
                 // (status 2).
                 if(stockDelivery.getRouteControl().getInvoicesGenStatus() == 2)
                 {
                        pdRoute.load(trans, stockDelivery.getRouteControl().getRoute());
                        throw new ScanException(res.getString("errorInvoiceGeneration") 
                                + stockDelivery.getRouteControl().getRoute().getRouteNumber()
                                + " "
                                + stockDelivery.getRouteControl().getRoute().getDescription()
                                +" - "+stockDelivery.getRouteControl().getDrivingDate().toString()+". "
                                + res.getString("errorTryAgainLater"));
                 }
                    boolean routeCompleted = pdActiveStockDelivery.isRouteCompleted(
                            trans, stockDelivery.getRouteControl().getID());
                    // The completed flag is cleared only when removing this item actually leaves
                    // the route incomplete.
                    if (!routeCompleted)
                    {
                        stockDelivery.getRouteControl().setBulkPutUpRouteCompleted(false);
                        pdRouteControl.store(trans, stockDelivery.getRouteControl());
                    }                
            }
        } 
             pdUniqueItemRoute.remove(trans, uniqueItemID);     
         UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, 
                 session.getCurrentBusinessUnit().getID(), 
                 primaryID, 
                 false, 
                 false, 
                 false,
                 false);
        // create scan
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0",
                                                                              session.getLocale());
        
        Scan scan = ui.makeScan(session.toUserSession(), transactionTypeID);
        // Reset QualityGrade and reasoncode
        scan.setQualityGrade(null);
        scan.setReasonCode(null);
        // Dated two seconds ahead so the cancel scan sorts after the outscan it reverses.
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 2000));
        pdScan.create(trans, scan);
        // put the item back on shelf
        ui.setStay(new Stay(stayOnShelfID));
        pdUniqueItem.storeInfo(trans, ui);
        
    }

    
       /**
     * This method gets called when there is a Full Load.  For a full load 
     * we only have to take information about the product
     *
     * @param trans Transaction
     * @param uniqueItem UniqueItemPool
     * @throws ServerArchipelException
     */
    public void processOutscanFullLoad(Transaction trans,
                                       UniqueItemPool uniqueItem)
            throws ServerArchipelException
    {
        ActiveStockDelivery activeStock = null;
        // Get the specific row from the table.
            activeStock = pdActiveStockDelivery.getDeliveryByProductForPackers(
                trans,
                  uniqueItem.getProduct().getID(),
                  uniqueItem.getSizeDefinition().getID(), 
                  uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl().getID());
        if (activeStock == null)
        {
            activeStock = new ActiveStockDelivery(-1);
            activeStock.setRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl());
            activeStock.setProduct(uniqueItem.getProduct());
            activeStock.setSizeDefinition(uniqueItem.getSizeDefinition());
            activeStock.setFinishingMethod(null);
            activeStock.setBusinessUnit(session.getCurrentBusinessUnit());
            activeStock.setDeliverFrom(4);
            // A full load adds the item's washes total to the delivered quantity, not a count of
            // 1.
            activeStock.setQuantityDelivered(uniqueItem.getWashesTotal());
            // Specify the stopNo as -1
            activeStock.setStopNumber(-1);    
            pdActiveStockDelivery.create(trans, activeStock);
        }
        else
        { // update the activeStock Quantity delivered with the Wash total route
            activeStock.setQuantityDelivered(activeStock.getQuantityDelivered() + uniqueItem.getWashesTotal());
            // Specify the stopNo as -1
            activeStock.setStopNumber(-1);
            pdActiveStockDelivery.store(trans, activeStock);
        }
    }

    
     /**
     * This method calls the appropriate helper method to activate the scans depending on the Scan Type
     *
     * @param trans Transaction
     * @param uiID long
     * @param scanType int
     * @param scanFlags ArrayList
     * @param accept boolean
     * @return the current batch ID
     * @throws ServerArchipelException
     */
    public long processCGPScan(Transaction trans, 
                               long uiID, 
                               int scanType,
                               ArrayList scanFlags,
                               boolean accept, 
                               long currentBatchID, // Current batch ID if scans are done on the same batch
                               Date inscanDate, // Date of inscan
                               int cartNumber, //Cart Number for current batch
                               int batchNumber) //Batch Number for current batch  
    throws ServerArchipelException, ScanException
    {
        try{
            UniqueItem currentUniqueItem =
                    getCurrentUniqueItem(uiID);
            // If the item is not in memory and the session was reconnected, the user is told to
            // scan again. Without a reconnect, the flags call below throws a NullPointerException.
            if (currentUniqueItem == null)
            {
                if (session.isReconnected())
                    throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "."+ " " + res.getString("msgScanAgain"));
            }
            //get unique item flags
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            currentUniqueItem.setAllUniqueItemFlags(allFlags);
            
            switch (scanType)
            {                
                case 41:
                    // -1 means no batch yet, so a new CGP batch is created. The returned ID must
                    // be passed back on later calls to keep scanning into the same batch.
                    if (currentBatchID == -1)
                        currentBatchID = createCGPBatch(trans, cartNumber, batchNumber);
                    setScanMode(3, String.valueOf(currentBatchID), null);
                    setInscanDate(inscanDate);
                    processInScan(trans, currentUniqueItem, scanFlags, accept, null, null, 0.0);
                    processCGPSoilReceivingScan(trans, currentUniqueItem, accept, currentBatchID);
                    removeUI(currentUniqueItem);
                    break;
                case 42:
                // Scan types 42 and 43 are accepted but do nothing.
                case 43:
                    break;
                default: throw new IllegalArgumentException("Scan Type " + scanType + " not known !!!"); 
            }
        }catch(ServerArchipelException ex)
        {
            // Server errors are handled here and the batch ID is still returned, so the caller
            // cannot tell the scan failed.
            ExceptionHandlerServer.handle(ex);
        }              
        return currentBatchID;
    }

    /**
     * Activate the CGP Soil Receiving Scan: on accept, the item is added to the batch contents
     *
     * @param trans Transaction
     * @param uniqueItem UniqueItem
     * @param accept boolean
     * @param cgpBatchID long
     * @throws ServerArchipelException
     */
    private void processCGPSoilReceivingScan(Transaction trans,
                                      UniqueItem uniqueItem,    
                                      boolean accept, 
                                      long cgpBatchID)
            throws ServerArchipelException
    {
        
        CGPBatch cgpBatch = new CGPBatch(cgpBatchID);
        // Rejected items leave the batch contents unchanged.
        if (accept)
        {
            // Create the CGPBatchContents Record
            CGPBatchContents cgpBatchContents = new CGPBatchContents();
            cgpBatchContents.setCgpBatch(cgpBatch);             
            // customer of the item, if any
            cgpBatchContents.setCustomerLink(uniqueItem.getCustomer() == null ? 
                                                   null : new CustomerLink(uniqueItem.getCustomer().getID()));
            cgpBatchContents.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
            cgpBatchContents.setDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            try{
                // Scanning the same item into the batch twice hits the unique constraint, and that
                // is ignored, so the contents row is created only once.
                pdCGPBatchContents.create(trans, cgpBatchContents);
            }catch(UniqueConstrainedException e){
                // entry already exists
            }
        }  
    }

    public CGPSortBox processCGPCleanSortScan(
            Transaction trans,
            long uiID,
            int scantype,
            ArrayList scanFlags,
            long currentBatchID,
            CGPBatchContents cgpBatchContents)
            throws ServerArchipelException, ScanException {

        int boxNumber = -1;
        try {
            UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
            // After a reconnect the item cached for this session can be gone. The user is asked to
            // scan again rather than the method working on a missing item.
            if (uniqueItem == null && session.isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
            }
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            uniqueItem.setAllUniqueItemFlags(allFlags);
            // This stay is the "sorted" state. An item already in it that has a sort box gets that
            // box back without any update, so scanning the same item again does not add a second
            // scan or a second box link.
            long stayIDSorted = AppServer.getInstance().getStayID(1, 34, session.getLocale());
            if (uniqueItem.getStay().getID() == stayIDSorted) {
                CGPSortBox sb = pdCGPSortBox.getSortBoxForUniqueItem(trans, uniqueItem.getID());
                if (sb != null) {
                    return sb;
                }
            }
            HashMap uniqueItemUpdatableFields = new HashMap();
            // Routing by route applies only when no plant process is set. With a plant process,
            // the route record of the item is left untouched.
            boolean scanByRoute = (plantProcess == null) ? this.isScanByRoute() : false;
            Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
            // The previous stay must be copied before line 60 replaces the stay. Otherwise
            // PrevStay_ID would get the new sorted stay.
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
            uniqueItem.setStay(new Stay(stayIDSorted));
            uniqueItemUpdatableFields.put("Stay_ID", stayIDSorted);
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItemUpdatableFields.put("StayChangeDate", uniqueItem.getStayChangeDate());
            uniqueItem.setLastScanDate(timestamp);
            uniqueItemUpdatableFields.put("LastScanDate", uniqueItem.getLastScanDate());
            uniqueItem.setBatchNumber(String.valueOf(currentBatchID));
            uniqueItemUpdatableFields.put("BatchNumber", uniqueItem.getBatchNumber());

            uniqueItem.setPlannedDeliveryDate(cgpBatchContents.getDeliveryDate());
            uniqueItemUpdatableFields.put("PlannedDeliveryDate", uniqueItem.getPlannedDeliveryDate());

            // Only the columns collected in the map are written, in one update. Other fields
            // changed on the in-memory item are not stored here.
            helperService.updateColumns(
                    trans,
                    "UNIQUEITEM",
                    "UNIQUEITEM_ID",
                    uniqueItem.getID(),
                    uniqueItemUpdatableFields);

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"), true);
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
            if (scanByRoute) {
                if (uniqueItem.getUniqueItemRoute() == null) {
                    UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                    uniqueItem.setUniqueItemRoute(uir);
                    uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                    uniqueItem.getUniqueItemRoute().setPlannedOutRoute(cgpBatchContents.getRoute());
                    uniqueItem.getUniqueItemRoute().setPlannedOutDate(cgpBatchContents.getDeliveryDate());
                    pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
                } else {
                    uniqueItem.getUniqueItemRoute().setPlannedOutRoute(cgpBatchContents.getRoute());
                    uniqueItem.getUniqueItemRoute().setPlannedOutDate(cgpBatchContents.getDeliveryDate());
                    pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
                }
            }
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("60", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setDaysLate(0);
            scan.setReasonCode(null);
            scan.setRoute(cgpBatchContents.getRoute());
            scan.setQualityGrade(null);
            scan.setBatchnumber(String.valueOf(currentBatchID));
            scan.setScanDateOffset(0);
            scan.setAllFlags(scanFlags);
            pdScan.create(trans, scan);

            // Sealed customers get a scan but no box. Null is also returned when the item has no
            // customer and when a ServerArchipelException is handled, so the caller cannot tell
            // these cases apart.
            if ((uniqueItem.getCustomer() != null) && (uniqueItem.getCustomer().getCgpSeal() == 1)) {
                // sealed CGP customer: the item is not put in a sort box
                return null;
            } else {

                CGPSortBox sortBox = null;

                if (uniqueItem.getCustomer() != null) {
                    String sortString = this.getSortingSystemStringForCGP(uniqueItem);

                    boxNumber = pdCGPSortBox.getMinBoxNumberWhereThisFits(
                            trans,
                            uniqueItem.getCustomer().getID(),
                            sortString,
                            uniqueItem.getProduct().getVolumeUnits());

                    // Zero means no open box of this customer with this sort string has room for
                    // the product's volume, so a new box is created.
                    if (boxNumber == 0) { // no available box where this fits

                        // create a new sort box
                        CGPSortBox sb = new CGPSortBox();
                        sb.setWorkstation(session.getWorkstation());
                        sb.setCustomer(uniqueItem.getCustomer());
                        sb.setCustomerNumber(uniqueItem.getCustomer().getNumber());
                        sb.setRoute(cgpBatchContents.getRoute());
                        sb.setRouteNumber(cgpBatchContents.getRoute().getRouteNumber());
                        sb.setDeliveryDate(cgpBatchContents.getDeliveryDate());
                        Stop s = pdStop.getStopForCustomerForRoute(
                                trans,
                                uniqueItem.getCustomer().getID(),
                                cgpBatchContents.getRoute().getID(),
                                cgpBatchContents.getDeliveryDate());
                        // A customer without a stop on this route and date gets stop number -1.
                        sb.setStopNumber(
                                (s == null) ? -1 : s.getStopNumber());
                        sb.setSortString(sortString);
                        sb.setStatus(0);
                        // A new box starts with the item's volume already in it. That is why only
                        // the else branch calls updateVolume.
                        sb.setVolume(uniqueItem.getProduct().getVolumeUnits());
                        // A new box takes the highest box number in use plus one. For example, a
                        // highest number of 17 gives box 18.
                        boxNumber = 1 + pdCGPSortBox.getMaxBoxNumber(trans);
                        sb.setBoxNumber(boxNumber);
                        sb.setCgpBatch(new CGPBatch(currentBatchID));

                        pdCGPSortBox.create(trans, sb);
                    } else {

                        // An extra bag ignores the box chosen by volume and goes to the customer's
                        // box holding the fewest extra bags. Sort definitions 6 and 7 let it go to
                        // any of the customer's boxes, whatever their sort string.
                        if (uniqueItem.getProduct().isExtraBag()) {
                            boolean skipSortStringCondition =
                                    uniqueItem.getCustomer().getCgpSortDefinition() == 6 ||
                                    uniqueItem.getCustomer().getCgpSortDefinition() == 7;
                            boxNumber = pdCGPSortBox.getBoxNumberWithFewestExtraBags(
                                    trans,
                                    uniqueItem.getCustomer().getID(),
                                    skipSortStringCondition ? null : sortString);
                        }

                        // A volume of zero or less leaves the box volume unchanged.
                        if (uniqueItem.getProduct().getVolumeUnits() > 0.0f) {
                            pdCGPSortBox.updateVolume(trans, uniqueItem.getProduct().getVolumeUnits(), boxNumber);
                        }
                    }

                    // load the chosen box and link the unique item to it
                    sortBox = new CGPSortBox();
                    // The box is found again by workstation and box number, so the number must be
                    // unique per workstation.
                    sortBox.setWorkstation(session.getWorkstation());
                    sortBox.setBoxNumber(boxNumber);
                    long sortBoxID = pdCGPSortBox.getUnique(trans, sortBox);
                    sortBox.setID(sortBoxID);
                    pdCGPSortBox.loadInfo(trans, sortBox);

                    CGPSortBoxUniqueItem sbui = new CGPSortBoxUniqueItem();
                    sbui.setCgpSortBox(sortBox);
                    sbui.setUniqueItem(uniqueItem);

                    pdCGPSortBoxUniqueItem.create(trans, sbui);

                }
                // The item leaves the session's current items only after the scan and the box link
                // are written.
                removeUI(uniqueItem);
                return sortBox;
            }
        } catch (ServerArchipelException ex) {
            // The exception is passed to the handler and null is returned instead of rethrowing.
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }

    public PackingNote processCGPCleanSortScanForManco(Transaction trans, long uiID, int scantype, ArrayList scanFlags, long currentBatchID, CGPBatchContents cgpBatchContents) throws ServerArchipelException {
        PackingNote pn = null;

        try {
            UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
            if (uniqueItem == null && session.isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
            }
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            uniqueItem.setAllUniqueItemFlags(allFlags);

            ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>(1);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("2", session.getLocale());
            // Mode 3, with the batch id, is set before processOutScan so that the out scan runs in
            // that mode.
            setScanMode(3, String.valueOf(currentBatchID), null);
            deliveryScans.add(processOutScan(trans, uniqueItem, scanFlags, true, false, transactionTypeID, scantype));

            // The list always holds exactly the one delivery scan added above, so only element 0
            // is used.
            if ((deliveryScans != null) && (deliveryScans.size() > 0)) {
                DeliveryScan ds = deliveryScans.get(0);
                // load the distribution point of the delivery scan
                DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
                pdDistributionPoint.load(trans, dp);
                // fill the links of the delivery scan from the loaded distribution point and customer
                DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
                dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
                DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
                depLink.setDepartmentNumber(dp.getDepartment().getNumber());
                // A customer number of zero or less means the link was not loaded yet. It is
                // loaded once and then reused.
                if (cgpBatchContents.getCustomerLink().getCustomerNumber() <= 0) { // customer number not loaded yet
                    pdCustomer.loadInfoLink(trans, cgpBatchContents.getCustomerLink());
                }
                CustomerLink custLink = new CustomerLink(cgpBatchContents.getCustomerLink().getID());
                custLink.setCustomerNumber(cgpBatchContents.getCustomerLink().getCustomerNumber());
                depLink.setCustomerLink(custLink);
                dpl.setDepartmentLink(depLink);

                ds.setDistributionPointLink(dpl);
            }

            // Without a route, -1 is passed as the route id.
            RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(
                    trans,
                    (cgpBatchContents.getRoute() == null) ? -1 : cgpBatchContents.getRoute().getID(),
                    cgpBatchContents.getDeliveryDate());

            PlantDepartment plantDepartment = session.getWorkstation().getPlantDepartment();
            long plantDepartmentID = plantDepartment.getID();
            long processBU = session.getCurrentBusinessUnit().getID();
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
            ArrayList notes = null;

            // generate the packing note directly
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(session, trans);

            // One receipt is requested for the packing note built from this single delivery scan.
            final int nbrReceipts = 1;
            notes =
                    dnp.processDeliveryScansToPN(
                    trans, deliveryScans, proxyPL, -1L, cgpBatchContents.getDeliveryDate(), plantDepartment, rc, plantDepartmentID, null,
                    new ArrayList<>(), false, false, processBU, -1L, false, -1L, false, nbrReceipts, -1L);

            if (notes != null && notes.size() > 0) {
                pn = (PackingNote) notes.get(0);
                if (pn != null) {
                    // The origin is stored before the note is processed, so that processing sees
                    // origin 1.
                    pn.setOrigin(1);
                    pdPackingNote.storeInfo(trans, pn);

                    dnp.processDeliveryNote(trans, pn.getID(), session.getWorkstation().getPlant(), false, false);
                    // The note is reloaded so the returned object shows the state after
                    // processing.
                    pdPackingNote.load(trans, pn);
                }
            }

            removeUI(uniqueItem);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return pn;
    }

    /**
     * Disconnects the unique item from its sort box, removes the box when it is empty and
     * sets the new stay on the unique item and on its last scan, together with the given
     * transaction type.
     */
    public void cgpDisconnectFromSortBoxAndUpdateScan(Transaction trans, long uiID, float volumeUnits, int boxNumber, int stayNr, String transactionType) throws ServerArchipelException {
        // This subtracts the same volume that the sort scan added. A volume of zero or less was
        // never added, so nothing is subtracted.
        if (volumeUnits > 0.0f) {
            pdCGPSortBox.updateVolume(trans, -volumeUnits, boxNumber);
        }
        CGPSortBox sb = new CGPSortBox();
        sb.setWorkstation(session.getWorkstation());
        sb.setBoxNumber(boxNumber);
        // The box id is looked up from workstation and box number, as in the sort scan.
        long sortBoxID = pdCGPSortBox.getUnique(trans, sb);
        sb.setID(sortBoxID);
        pdCGPSortBoxUniqueItem.removeRecords(
                trans,
                "CGPSORTBOXUNIQUEITEM",
                "CGPSORTBOX_ID",
                sortBoxID,
                "UNIQUEITEM_ID",
                uiID);

        // This must come after the link is removed, or the box would still count the item and
        // would not be removed.
        pdCGPSortBox.removeIfEmpty(trans, sortBoxID);

        HashMap updatableFields = new HashMap();
        long stayID = AppServer.getInstance().getStayID(1, stayNr, session.getLocale());
        updatableFields.put("Stay_ID", stayID);
        helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uiID, updatableFields);
        // apply the new stay to the last scan as well
        long lastScanId = pdScan.getLastScanForUniqueItemCGP(trans, uiID);
        updatableFields = new HashMap();
        updatableFields.put("Stay_ID", stayID);
        updatableFields.put("TransactionType_ID", transactionType);
        helperService.updateColumns(trans, "SCAN", "SCAN_ID", lastScanId, updatableFields);
    }

    public UniqueItem processBundleSortScan(
            Transaction trans,
            long uiID,
            ArrayList scanFlags,
            boolean accept) throws ServerArchipelException, ScanException {

        // When the session was not reconnected, a missing item gives null instead of an error.
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        if (currentUniqueItem == null) {
            return null;
        }

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
        currentUniqueItem.setAllUniqueItemFlags(allFlags);
        return processBundleSortScan(trans, currentUniqueItem, scanFlags, accept);
    }

    public UniqueItem processBundleSortScan(
            Transaction trans,
            UniqueItem uniqueItem,
            ArrayList scanFlags,
            boolean accept) throws ServerArchipelException {

        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        // The previous stay is saved before it is overwritten, because the wash check at line 334
        // compares against it.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 39, session.getLocale())));
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);

        long stayID = AppServer.getInstance().getStayID(
        1, 20, session.getLocale());
        char countWashesAt = getCountWashesAt();
        // A wash is counted here only when counting is set to 'I' and the item came from stay 20.
        // For example, washes go from 12 to 13.
        if (countWashesAt == 'I' &&
              uniqueItem.getPrevStay().getID() == stayID) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
        }

        pdUniqueItem.storeInfo(trans, uniqueItem);

        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("61", session.getLocale());
        Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);

        DistributionPointLink distributionPointLink = ((UniqueItemPool) uniqueItem).
        getLastDistributionPointLink();
        scan.setDistributionPointLink(distributionPointLink);
        scan.setScanTimestamp(timestamp);
        pdScan.create(trans, scan);

        // The setting is read for the plant of the plant process if there is one, otherwise for
        // the plant of the current business unit.
        boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(
                (plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() :
                plantProcess.
                getPlant(), "RECORDONSITEINVENTORY");
        Customer cust = null;
        // The customer is resolved only when the item has a last distribution point. Both blocks
        // below depend on that same condition.
        if (distributionPointLink != null) {
            cust = new Customer(pdDistributionPoint.
                    getCustomerOfDistributionPoint(trans, distributionPointLink.getID()));
        }
        if (recOnSiteInv && distributionPointLink != null) {
            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                    trans, currentDate, cust.getID(),
                    distributionPointLink.getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
                    5, null, -1);
        }

        // check & update delayed even exch
        if (distributionPointLink != null) {
            ProductListPerCustomer plpc =
            pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate,
            cust.getID(),
            uniqueItem.getProduct().getID(),
            uniqueItem.getSizeDefinition().getID(),
            uniqueItem.getFinishingMethod().getID(),
            -1, false, true);
            // A delayed even exchange adds one piece for today to the delivery variations of this
            // distribution point and article.
            if (plpc != null && (plpc.getDelayedEvenExchange() > 0)) {
                DeliveryVariations delVars = new DeliveryVariations(-1L);
                delVars.setDistributionPoint(new DistributionPoint(distributionPointLink.getID()));
                delVars.setProduct(uniqueItem.getProduct());
                delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
                delVars.setDeliveryDate(currentDate);
                delVars.setAmount(1);
                delVars.setFixedAmount(false);
                delVars.setProcessed(false);
                delVars.setOrigin(1);
                delVars.setUpdateRentQty(false);
                try {
                    pdDeliveryVariations.create(trans, delVars);
                } catch (Exception e) {
                    // A duplicate key means a variation with this key already exists. Its amount
                    // is raised by one instead, for example from 2 to 3. Other errors go to the
                    // handler.
                    if (e instanceof UniqueConstrainedException ||
                            (e instanceof SQLException && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                            ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                        DeliveryVariations delVar =
                                pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                delVars.getDistributionPoint().getID(),
                                delVars.getProduct().getID(),
                                delVars.getSizeDefinition().getID(),
                                delVars.getFinishingMethod().getID(),
                                -1L, false, delVars.getDeliveryDate(),
                                delVars.getOrigin(), -1L, delVars.isUpdateRentQty(),
                                delVars.getSoilCountSubType(),
                                delVars.getReference(), (delVars.getWebOrderLine()==null)?-1L:delVars.getWebOrderLine().getID(),
                                -1L, -1L, -1L);
                        // If the duplicate cannot be found again, the original error is handled.
                        if (delVar != null) { // record already exists: increase its amount
                            delVar.setAmount(delVar.getAmount() + 1);
                            pdDeliveryVariations.store(trans, delVar);
                        } else {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
        }

        pdBundleSortBox.getBundleSortBoxForScan(trans, uniqueItem, -1L);
        return uniqueItem;
    }

    private void undoOutscan(Transaction trans, UniqueItem uniqueItem, long transactionTypeID)
            throws ServerArchipelException {
        // This is read before the delivery scan may be removed below, so the from-stock state is
        // not lost.
        boolean isFromStock = pdDeliveryScan.isFromStock(trans, uniqueItem.getID());

        // The delivery scan without a packing note is removed only when the return-delivery-scan
        // setting is 1.
        if (getReturnDeliveryScan() == 1) {
            pdDeliveryScan.removeDeliveryScanNoPackingNote(trans, uniqueItem.getID());
        }

        // An item delivered from stock is marked again, so that it can go back to stock.
        if (isFromStock) {
            HashMap updatableFields = new HashMap();
            updatableFields.put("DELIVERYFROMSTOCK", Boolean.TRUE);
            helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(),
                    updatableFields);
        }
    }
}
