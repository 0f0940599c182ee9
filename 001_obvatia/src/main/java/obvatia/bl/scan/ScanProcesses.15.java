package obvatia.bl.scan;
import obvatia.bl.applicationaccess.SendOnSiteSoilScanByEmail;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.MoveStockProcess;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ScanProcesses extends ScanProceduresHelper	{
	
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
	};
	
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
	};	
	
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
}
