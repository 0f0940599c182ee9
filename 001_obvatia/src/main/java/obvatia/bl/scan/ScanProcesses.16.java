package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanProcesses extends ScanProceduresHelper{    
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
                        session.setWorkstation((Workstation) pdWorkstation.getWorkstation(trans, wsCode));                        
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

            ArrayList emailSettings = (ArrayList)helperService.genericGetAll(trans, sc, EmailSetting.class);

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
}
