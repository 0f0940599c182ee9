package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures{

  /**
   * Resolves and validates an item for inscan and loads the data later steps use; throws
   * ScanException when the item is rejected. When plantProcess is set the caller's ui is used
   * instead of a fresh lookup.
   */
  public UniqueItem getUniqueItemForInScan(Transaction trans, long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log, boolean importPoolInscan, Date scanDate) throws ServerArchipelException, ScanException{
    UniqueItem uniqueItem = null;
    int inscanAllowHourInterval = getInscanAllowHourInterval();
    boolean reissueragged = isReissueRaggedItem();
    UniqueORPack uniqueORPack = null;
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
    //Get the delyveryPointDetermination
    int deliveryDetermination = getDeliveryDetermination();
    if (plantProcess == null) {
      try {
        if(AppServer.getInstance().isScansExtraloggingEnabled()){
          ExceptionHandlerServer.addToLog("=====================================================================");
          ExceptionHandlerServer.addToLog(" BEFORE getUniqueItemByIDCodeCheckForORBU:  TIME: "+LocalDateTime.now().format(dateFormat));
        }
        
        uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true, false);
        
        if(AppServer.getInstance().isScansExtraloggingEnabled()){
          ExceptionHandlerServer.addToLog(" AFTER getUniqueItemByIDCodeCheckForORBU: "+uniqueItem.getPrimaryID()+
                                            " TIME: "+LocalDateTime.now().format(dateFormat));
        }
        
      }
      catch (ServerArchipelException e) {
        // For a pool import inscan the lookup error is rethrown unchanged, with no recovery or
        // reissue marking.
        if (!importPoolInscan) {
          // An item of a connected business unit is not scanned in here: a scan with transaction
          // type "98" is recorded and committed, then the original exception is still thrown.
          if(e.getMessage().indexOf(res.getString("msgConnectedBU"))>=0){
            long id = pdUniqueItem.getUniqueItemID(trans, IDCode, false);
            uniqueItem = new UniqueItemPool(id);
            pdUniqueItem.loadInfo(trans, uniqueItem);
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(trans, uif);
            uniqueItem.setUniqueItemFixedInfo(uif);
            UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
            // A route that cannot be loaded is not fatal; the item is stored without a route and
            // the scan gets no route.
            try {
              pdUniqueItemRoute.loadInfo(trans, uir, false);
              uniqueItem.setUniqueItemRoute(uir);
              if (uir.getLastInRoute() != null) {
                pdRoute.loadInfo(trans, uir.getLastInRoute());
              }
            }
            catch (Exception e2) {
              uniqueItem.setUniqueItemRoute(null);
            }
            uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
            pdUniqueItem.storeInfo(trans, uniqueItem);
            long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U",-1L);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("98", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setIssueDate(new java.sql.Date(System.currentTimeMillis()));
            scan.setDaysLate(0);
            if(uniqueItem.getUniqueItemRoute()!=null)
              scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
            pdScan.create(trans,scan);
            pdWebServiceTransaction.updateScanID(trans,webServiceTransactionID,scan.getID());
            // This commits the transaction before the rethrow below, so these writes persist even
            // though the inscan itself fails.
            trans.commit();
          }
          if(reissueragged){
            if(e.getMessage().indexOf(res.getString("msgItemIsRag"))>=0){
              RaggedItem rag = (RaggedItem) pdRaggedItem.getRaggedItem(trans, IDCode, businessUnitID);
              if(rag != null){
                currentRaggedItem = rag;
                if(rag.getRagReason().isAllowReIssue()){
                  // Appending "reissue" to the original message lets a caller tell a reissuable
                  // ragged item from a plain rejection; currentRaggedItem keeps the rag for that
                  // follow-up.
                  e.setOriginalMessage(e.getOriginalMessage().concat("reissue"));
                }
              }
            }
          }
        }
        // Every caught lookup error is rethrown, so past this point uniqueItem is never null.
        throw e;
      }
    }
    else
      uniqueItem = ui;
    if (uniqueItem instanceof UniqueItemNonPool) {
      String freeExtra = null;
      try {
        freeExtra = (String) HelperService.getObjectByCode(trans,
          "UNIQUEITEMNONPOOL", "FREEEXTRAGARMENT", 1, new String[] {"UNIQUEITEM_ID"}, new Object[] {Long.valueOf(uniqueItem.getID())});
      }
      catch (ExhaustedResultSetException e) {
        // No FREEEXTRAGARMENT row counts as "N", so the item is not a free extra garment.
        freeExtra = "N";
      }
      ( (UniqueItemNonPool) uniqueItem).setFreeExtraGarment("Y".equals(freeExtra));
    }

    // Check item
    if ( (importPoolInscan) && (uniqueItem.getPoolItem() != 1)) {
      throw new ScanException(res.getString("msgScan_not_accepted2"));
    }
    pdStatus.loadInfo(trans, uniqueItem.getStatus());
    // Only statuses "20", "30" and "70" may be scanned in, except packs (pool item 3), whose
    // statuses are checked in the pack block below.
    if (!(uniqueItem.getStatus().equals(getStatus("20"))) && !(uniqueItem.getStatus().equals(getStatus("30"))) &&
        !(uniqueItem.getStatus().equals(getStatus("70"))) && (uniqueItem.getPoolItem() != 3)) {
      throw new ScanException(res.getString("msgItem_is_not_in"));
    }
    pdStay.loadInfo(trans, uniqueItem.getStay());
    long ragStatusID = AppServer.getInstance().getStatusID("UI","40",session.getLocale());
    // A rag reissue applies only when the previous status is the "40" status of type "UI"; it then
    // skips the repeat-inscan and already-in checks below.
    boolean reissueRag = (uniqueItem.getPrevStatus()!=null && uniqueItem.getPrevStatus().getID()== ragStatusID)?reissue:false;

    // Reject a new inscan of the item within the allowed hour interval after its last inscan
    if (!reissueRag && uniqueItem.getStay().getStayNr() == 30 && uniqueItem.getLastInScanDate() != null) {
      if (scanDate == null) {
        scanDate = new Date();
      }
      // For example, with an interval of 4 and a last inscan 3 hours before scanDate, the scan is
      // rejected. A null scanDate is measured against now.
      if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate) < inscanAllowHourInterval) {
        throw new ScanException(res.getString("msgID_Code_was_scanned") +
                                inscanAllowHourInterval + res.getString("msghours_before_"));
      }
    }

    // Pack inscan
    if (uniqueItem.getPoolItem() == 3) {
      // A pack in status "50" must have a distribution point, else it was used but never
      // delivered.
      if (uniqueItem.getStatus().getCode().equals("50") && ( (UniqueItemPool) uniqueItem).getDistributionPoint() == null) {
        throw new ScanException(res.getString("msgPackIsUsedButNotDelivered"));
      }
      if (uniqueItem.getStatus().getCode().equals("30")) {
        ScanException se = new ScanException(res.getString("msgPack") + " " + uniqueItem.getPrimaryID() + " " +
                                             res.getString("msgHasStatus") + " " + (uniqueItem.getStatus().getDescription(session.getCurrentLanguage()) != null ? uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription() : ""));
        // Box number -999 marks this exception as a pack already in status "30".
        se.setBoxNumber( -999);
        throw se;
      }
      if (!uniqueItem.getStatus().getCode().equals("40") && !uniqueItem.getStatus().getCode().equals("50")) {
          ScanException se = new ScanException(res.getString("msgPack") + " " + uniqueItem.getPrimaryID() + " " +
                                             res.getString("msgHasStatus") + " " + (uniqueItem.getStatus().getDescription(session.getCurrentLanguage()) != null ? uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription() : ""));
          throw se;

      }
      if (uniqueItem.getStay().getStayNr() == 50) {
        throw new ScanException(res.getString("msgPackAlreadyScannedIn"));
      }
    }
    // End pack inscan

    // check the stay as well
    if (uniqueItem instanceof UniqueItemPool) {
      if (uniqueItem.getPrevStay() != null) {
        pdStay.loadInfo(trans, uniqueItem.getPrevStay());
      }
      // A pool item without a distribution point already in stay 30 is a double inscan, unless it
      // came from stay 35.
      if (!reissueRag && ( (UniqueItemPool) uniqueItem).getDistributionPoint() == null && uniqueItem.getStay().getStayNr() == 30 && (uniqueItem.getPrevStay() == null || uniqueItem
          .getPrevStay().getStayNr() != 35)) {
        throw new ScanException(res.getString("msgAlreadyScanIn"));
      }
      if ( ( (UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
        pdDistributionPoint.loadRelatedInfo(trans, ( (UniqueItemPool) uniqueItem).getDistributionPoint());
      }
    }
    else if (uniqueItem instanceof UniqueItemNonPool) {
      pdWearerEmployment.loadRelatedInfo(trans, ( (UniqueItemNonPool) uniqueItem).getWearerEmployment());
    }
    if (useBatchJob && useWsp && uniqueItem instanceof UniqueItemNonPool) {
      // A free batch job not bound to a workstation is tried first; the workstation's own one is
      // tried only when none is found and the session has none. An existing session batch job is
      // kept when both lookups return null.
      BatchJob bj = pdBatchJob.getFirstFreeBatchJob(trans, plantDepID, -1L);
      if (bj != null) {
        session.setCurrentBatchJob(bj);
      }
      if(bj == null && session.getCurrentBatchJob() ==null){
        bj = pdBatchJob.getFirstFreeBatchJob(trans, plantDepID, session.getWorkstation().getID());
        session.setCurrentBatchJob(bj);
      }
      if (session.getCurrentBatchJob() == null) {
        throw new ScanException(res.getString("msgNoBatchFound"));
      }
    }

    //check the plantdepartment of the customer/dept which is the same as the plantdepartment of the openend batchjob
    // plantdepartment should now be the same for the uniqueitem and the batch
    if (useBatchJob && uniqueItem instanceof UniqueItemNonPool && session.getCurrentBatchJob() != null) {
        PlantDepartment pd = session.getCurrentBatchJob().getPlantDepartment();
        Department dep = ( (UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
        // if department has a plantdepartment that is not the same as the plantdepartment of the batchjob
        if (dep.getPlantDepartment() != null && dep.getPlantDepartment().getID() != pd.getID()) {
          pdPlantDepartment.loadInfo(trans, dep.getPlantDepartment());
          throw new ScanException(res.getString("msgItemPlantDepartmentProcess") +
                                  " " + dep.getPlantDepartment().getCode() + " " +
                                  dep.getPlantDepartment().getDescription());
        }
        // if department has no plantdepartment, the customer's plantdepartment must be the same as the one of the batchjob
        else if (dep.getPlantDepartment() == null && dep.getCustomer().getPlantDepartment() != null &&
                 dep.getCustomer().getPlantDepartment().getID() != pd.getID()) {
          pdPlantDepartment.loadInfo(trans, dep.getCustomer().getPlantDepartment());
          throw new ScanException(res.getString("msgItemPlantDepartmentProcess") +
                                  " " + dep.getCustomer().getPlantDepartment().getCode() + " " +
                                  dep.getCustomer().getPlantDepartment().getDescription());
        }
        // if neither the department or customer has a plantdepartment set.
        else if (dep.getPlantDepartment() == null && dep.getCustomer().getPlantDepartment() == null) {
          throw new ScanException(res
                                  .getString("msgPlantDepartmentNotSet"));
        }
    }



    WearerInventory wi = null;
    if (uniqueItem instanceof UniqueItemNonPool) {
      // Without a finishing method, 0 is passed as its ID.
      wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
        ( (UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(),
        uniqueItem.getProduct().getID(),
        uniqueItem.getSizeDefinition().getID(),
        uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID());
    }
    checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem,
        wi, true, log);

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" BEFORE GET CUSTOMER DELIVERY DAYS:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    // load the default business unit, the delivery days and the batch sorting of the customer
    if(uniqueItem.getCustomer()!=null){
      uniqueItem.getCustomer().setDefaultBU(
        new BusinessUnit(HelperService.getIDByCode(trans,"CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
      uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans,uniqueItem.getCustomer().getID(),2));
      uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans,uniqueItem.getCustomer().getID(),1));
      // The value is kept as an int setting; 0 means the customer is not set for garment batch
      // sorting, as the scan mode checks below use it.
      uniqueItem.getCustomer().setGarmentBatchSorting((int)HelperService.getIDByCode(trans,"CUSTOMER", "CUSTOMER_ID", "GARMENTBATCHSORTING", Long.valueOf(uniqueItem.getCustomer().getID())));

    }

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" AFTER GET CUSTOMER DELIVERY DAYS:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    pdProduct.loadInfo(trans, uniqueItem.getProduct());
    pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" BEFORE DETERMINE PLPC:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    Product p = new Product();
    // This assumes the product always has a parent product; a null parent would throw here.
    p = pdProduct.getProductMinimalInfo(trans, uniqueItem.getProduct().getParentProduct().getID());
    uniqueItem.getProduct().setParentProduct(p);
    ProductListPerCustomer plpc = null;
    if(uniqueItem.getCustomer()!=null){
      if(uniqueItem.getPoolItem() == 3){
        long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
        // Packs use the product list looked up by product, size and finishing method, with -1 for
        // no finishing method; other items use the per-item lookup. Both use m_inscanDate, or
        // today when it is not set.
        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
            m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis()),
            uniqueItem.getCustomer().getID(),
            uniqueItem.getProduct().getID(),
            uniqueItem.getSizeDefinition().getID(),
            finishingMethodID);
      }
      else{
        plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans,
        m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis()),uniqueItem, -1, false,true);
      }

      uniqueItem.setPlpc(plpc);
      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" AFTER DETERMINE PLPC:  TIME: "+LocalDateTime.now().format(dateFormat));
      }

      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" BEFORE getProcessingBUByProductGroup+LOAD:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
      if(uniqueItem.getPoolItem() == 3){
        // A pack's business unit is replaced by the processing unit of its product group for this
        // customer, so the plant lookup below uses that unit.
        BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans,uniqueItem.getProduct().getID(),uniqueItem.getCustomer().getID());
        pdBusinessUnit.load(trans,bu);
        uniqueItem.setBusinessUnit(bu);
      }

      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" AFTER getProcessingBUByProductGroup+LOAD:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
    }
    // The washing process is taken in order from the customer's product list, then the plant's
    // product settings when multi-plant settings are used, then the product itself.
    if(plpc != null && plpc.getWashProcess() != null)
      uniqueItem.setWashingProcess(plpc.getWashProcess());
    else{
      // uniqueItem.getBusinessUnit() must be set with a plant here even when there is no customer.
      PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(trans,uniqueItem.getProduct().getID(),uniqueItem.getBusinessUnit().getPlant().getID());
      if(useMultiPlantSetting && pps != null && pps.getWashProcess() != null)
        uniqueItem.setWashingProcess(pps.getWashProcess());
      else
        uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
    }
    if(plpc != null && plpc.getDelayedEvenExchange() != 0)
      uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
    pdWashingProcess.loadInfo(trans, uniqueItem.getWashingProcess());

    // get image of model if necessary
    if (plantProcess == null) {
      if (uniqueItem.getProduct().getImage() == null && uniqueItem.getProduct().isModel()) {
        pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
        // A model without its own image shows the image of its parent product.
        uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
      }
    }


    // use the inscan date, or the current date when it is not set
    scanDate = m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis());

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" BEFORE determineAndFillRoute/determineDeliveryDateInscan:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    // uniqueORPack is always null here, so the route or delivery date is always determined. A
    // deliveryDetermination other than 0 or 1 fills neither.
    if ( uniqueORPack == null ||
        !uniqueItem.getStatus().getCode().equals("20") && !uniqueItem.getStatus().getCode().equals("30")
        ) {
      if(deliveryDetermination == 0)
        determineAndFillRoute(trans, uniqueItem, importPoolInscan, scanDate, plpc);
      else if(deliveryDetermination == 1)
        determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
    }
    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" AFTER determineAndFillRoute/determineDeliveryDateInscan:  TIME: "+LocalDateTime.now().format(dateFormat));
    }
    if(plantProcess == null && ! importPoolInscan){
      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" BEFORE buildFlagsList:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
      buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("InScan"));
      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" AFTER buildFlagsList:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
    }

    // a customer set for garment batch sorting is only accepted in the batch sorting scan mode
    if (scanMode != 2 &&uniqueItem.getCustomer()!= null && uniqueItem.getCustomer().getGarmentBatchSorting()!=0 && uniqueItem instanceof UniqueItemNonPool) {
        throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
    }


    // Scan mode 2 casts the item to UniqueItemNonPool before checking for a pool item, so a pool
    // item here fails on the cast instead of with msgUniqueItemPool. The current garment batch
    // must be set.
    if (scanMode == 2){
      // check whether the item is already scanned in for a batch and find or create its box in the current batch

      if(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint()!=null)
      pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());

      //check if unique item is already scanned in this batch

      int box = pdGarmentBatchScan.isUniqueItemScannedIn(trans, currentGarmentBatch.getID(), uniqueItem.getID(), 0);
      // A box number above 0 means the item is already in this batch; the box goes with the
      // exception so the caller can show it.
      if (box > 0) {
        ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn"));
        se.setBoxNumber(box);
        throw se;
      }

      //check if unique item is already scanned in another batch
      int batchNum = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(trans, currentGarmentBatch.getID(), uniqueItem.getID());
      if (batchNum > 0)
        throw new ScanException(res.getString("msgGarmentScannedInOtherBatch1") +
                                " " + batchNum + " " +
                                res.getString("msgGarmentScannedInOtherBatch3"));

      // the customer must be set for garment batch sorting
      if(uniqueItem.getCustomer()!=null && uniqueItem.getCustomer().getGarmentBatchSorting() == 0)
        throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));

      if(uniqueItem.getPoolItem() == 1)
        throw new ScanException(res.getString("msgUniqueItemPool"));

      // find the box of the current batch for the customer and the sort string of the item
      String sortingString = getSortStringForUI( (UniqueItemNonPool)uniqueItem );
      if (sortingString != null) {
        // Boxes are matched on batch, customer and sort string; the first match is reused.
        ArrayList boxes = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("garmentbatch", 1, Long.valueOf(currentGarmentBatch.getID()), 9);
        sc.addCondition("customer", 1, Long.valueOf(uniqueItem.getCustomer().getID()), 9);
        sc.addCondition("sortString", 1, sortingString, 9);
        boxes = pdGarmentBatchSort.getCollection(sc);
        if (boxes.size() == 0) {

          //							if there is no box yet and the maximum number of boxes has been reached, throw exception,
          //							else create a new garment batch sort which links to this garment batch
          int noOfBoxes = pdGarmentBatch.getNumberOfBoxesInBatch(trans, currentGarmentBatch.getID());
          // A missing or unreadable MAXGARMENTBATCHSORT counts as 0, so no new box can be created.
          int maxGarmentBatchSort = 0;
          try {
           maxGarmentBatchSort = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant() , "MAXGARMENTBATCHSORT");
          }
          catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting MAXGARMENTBATCHSORT");
            maxGarmentBatchSort = 0;
          }
          // For example, a maximum of 10 with 10 boxes already in the batch rejects the scan.
          if (noOfBoxes >= maxGarmentBatchSort)
            throw new ScanException(res.getString("msgMaxNumberOfBoxesReached"));

          // ID -1 marks a new box that is only set on the batch here and not stored by this
          // method.
          GarmentBatchSort gbs = new GarmentBatchSort( -1L);
          gbs.setGarmentBatch(currentGarmentBatch);
          gbs.setCustomerLink(new CustomerLink( ( (UniqueItemNonPool) uniqueItem).getCustomer().getID()));
          gbs.setSortString(sortingString);
          gbs.setGarmentBatchSorting( ( (UniqueItemNonPool) uniqueItem).getCustomer().getGarmentBatchSorting());
          currentGarmentBatch.setCurrentGarmentBatchSort(gbs);

        }
        else {
          //							use the existing box of the current garment batch
          currentGarmentBatch.setCurrentGarmentBatchSort( (GarmentBatchSort) boxes.get(0));
        }
      }
      else {
          
        throw new ScanException("SortingString for item can not be determined!");
      }
    }

    return uniqueItem;
  }

}
