package obvatia.bl.scan;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ScanProcesses extends ScanProceduresHelper {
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
                scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + (long)2000));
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

}
