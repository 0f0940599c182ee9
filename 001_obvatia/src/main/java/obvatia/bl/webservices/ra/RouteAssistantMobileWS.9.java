package obvatia.bl.webservices.ra;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS 
{
    
    public String markRoutesAsExportedToPDA(String appVersion, String operationName,
                 String mobileUser, String plantCode,
                 String mobileDeviceCode, List<RouteDownloadedDTO> routesList)
         throws ServerArchipelException, WebServicesException, Exception
    {        
        Transaction trans = null;
        Timestamp today = null;
        
        try
        {
            trans = TransactionManager.getInstance().getTransaction(session);            

            //First validate the request.
            this.validateRequest(trans, plantCode, mobileDeviceCode, mobileUser, operationName);

            writeMessage("");
            writeMessage("START markRoutesAsExportedToPDA for user " + mobileUser + " from plant " + plantCode 
                              +" mobile device " + mobileDeviceCode);
            writeMessage("RA version:" + appVersion);
            
            if (debugLevel >=6)
            {
                writeDebug("Received Routes List To be marked as expoted:");
                for (RouteDownloadedDTO itTrans : routesList){
                     writeDebug(itTrans.toString());
                } 
            }

            //create the IDs List from list of DTO
            StringBuilder sbRouteControls = new StringBuilder();
            int index = 1;
            ListIterator it = routesList.listIterator();
            while(it.hasNext()){
                RouteDownloadedDTO routeDown = (RouteDownloadedDTO) it.next();
                
                // This builds a comma-separated ID list, for example IDs 12, 15, 20 give "12, 15,
                // 20". The separator is left out after the last element by comparing the running
                // 1-based index with the list size. An empty list gives an empty string to the
                // update.
                ABSUtil.concatenateStringsToStringBuilder(sbRouteControls, new String[] { 
                                                    String.valueOf(routeDown.getRouteID()),
                                                    (index == routesList.size())?"":", "});   
                
                index++;              
            }
            
            //set the pocket PC status of the listed route controls to 1
            pdRouteControl.updateRouteControlPocketPcStatus(trans, sbRouteControls.toString(), 1);
            // The commit happens before the success message, so that message is only logged once
            // the status change is durable.
            trans.commit();
            
            writeMessage("RouteControl with ID's: " + sbRouteControls.toString() 
                    + " successfully downloaded and marked as exported to PDA.");
            
            return "OK";
            
        } catch(WebServicesException webSrvEx) {
            writeError("Error markRoutesAsExportedToPDA " + webSrvEx.getErrorCode() + webSrvEx.getMessage(), webSrvEx);
            throw webSrvEx;
        } catch (Exception ex) {
            writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
            if (trans != null) {
                trans.rollback();
            }
            throw ex;
        } finally {
            // The transaction is released and the RA log closed on every path, including
            // validation failures. The log is closed even though this object may write to it again
            // on a later call.
            if (trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            
            today = new Timestamp(System.currentTimeMillis());
            
            writeMessage("END markRoutesAsExportedToPDA " + sdftLogUS.format(today));
            
            if(raLog != null){
                raLog.close();
            }            
        }
    }
    
    public ArrayList<DistributionPointDTO> exportAllDistributionPointData (Transaction trans, List<Customer> customerList)
    {
        ArrayList<DistributionPointDTO> distributionPointList = new ArrayList<>();
        
        try {
            // Any exception stops the whole export. It is logged, and the DTOs collected up to
            // that point are returned as a partial list with no error signal. The same applies to
            // the delivery-note export below.
            for (Customer customer : customerList) {

                ArrayList distributionPoints = pdDistributionPoint.getAllDistributionPointsForCustomer(trans, customer.getID());
                for (DistributionPoint dp : (ArrayList<DistributionPoint>)distributionPoints)
                {
                    DistributionPointDTO dpDTO = new DistributionPointDTO();
                    dpDTO.setDistributionPointID(dp.getID());
                    dpDTO.setCustomerID(customer.getID());
                    dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
                    dpDTO.setDistributionPointDescription(dp.getDescription());
                    // This assumes each distribution point has a department and a delivery point.
                    // A null from either throws and ends the export at this entry.
                    dpDTO.setDepartmentID(dp.getDepartment().getID());
                    dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
                    dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
                    dpDTO.setDriverInstruction(dp.getDriverInstruction());
                    dpDTO.setActiveYn(dp.isActive());

                    distributionPointList.add(dpDTO);
                }
           } 
        } catch (Exception e) {
            writeError(e.getMessage(), e);
        }
        
        return distributionPointList;
    }

    public ArrayList<DeliveryNoteDTO> exportAllDeliveryNotesPerStop (Transaction trans, Stop stop)
    {
        ArrayList<DeliveryNoteDTO> deliveryNoteList = new ArrayList<>();
        
        try {
             ArrayList<PackingNote> deliveryNotes = pdPackingNote.getPackingNotesForStop(trans, stop);
                for (PackingNote pn : deliveryNotes)
                {
                    DeliveryNoteDTO dnDTO = new DeliveryNoteDTO();
                    dnDTO.setDeliveryNoteID(pn.getID());
                    dnDTO.setStopID(stop.getID());
                    dnDTO.setNoteNumber(pn.getNoteNumber());
                    dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
                    dnDTO.setOrigin(pn.getOrigin());
                    
                    deliveryNoteList.add(dnDTO);
                }
            
        } catch (Exception e) {
            writeError(e.getMessage(), e);
        }
        
        return deliveryNoteList;
    }
    
    private void processStopPOVTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO) 
    {
        ArrayList povScanTransactions = null;
        
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Selects route transactions of type 206 that are still unprocessed (processedStatus
            // 0). The allStopTransDTO parameter is not used. Nothing here marks the selected
            // transactions as processed.
            sc.addCondition("routeTransactionType", 1, Long.valueOf(206L), 9);
            sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);

            povScanTransactions = pdRouteTransaction.getCollection(trans, sc);
            //for each unprocessed POV transaction => create a delivery signature
            if (povScanTransactions != null && povScanTransactions.size()>0) {

                Iterator itr = povScanTransactions.iterator();
                RouteTransaction povTrans = null;

                while (itr.hasNext()) {
                    povTrans = (RouteTransaction) itr.next();
                    
                    Stop stop = null;
                    stop = povTrans.getStop();
                    
                    pdStop.loadInfo(trans,stop);
                    long stopID = stop.getID();
                    
                    writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() +
                            "  process STOP_TRANSACTION_POV_SCAN transaction!", 1);
                    
                    String barcode     = povTrans.getStringValue1();//barcode
                    Timestamp dateTime = povTrans.getPdaCreationTimestamp(); //dateTime
                    String scanYN      = povTrans.getStringValue2(); //scanYN
                    // A signature is only created when barcode, device timestamp and scan flag are
                    // all present. Any other value than "Y" counts as not scanned.
                    if (barcode != null && dateTime != null && scanYN != null) {
                        //create or update delivery signature
                        DeliverySignature ds = null;
                        // Creating the signature and updating the packing note are wrapped
                        // separately. A failure in one is logged and does not stop the other, or
                        // the remaining transactions.
                        try 
                        {
                            ds = new DeliverySignature();
                            // A fresh Stop holding only the ID is attached, not the loaded stop.
                            ds.setStop(new Stop (stopID));
                            ds.setPersonIdentification(null);
                            ds.setBarcode(barcode);
                            ds.setScannedYN(scanYN.equals("Y")?true :false);
                            ds.setScanTimestamp(dateTime);
                            pdStop.createStopSignature(trans, ds);

                            writeMessage("Create deliverysignature record for sign barcode : "
                                    + " barcode=" + barcode
                                    + " dateTime=" + dateAndTimeFormat.format(dateTime)
                                    + " scanYN=" + scanYN, 1);
                        } catch (Exception ex) {
                            writeError("Failed to create or update deliverysignature ", ex);
                        }

                        //Update the packing note signature for the stop
                        try {
                            pdPackingNote.updatePackingNoteSignature(trans, stopID);
                        } catch (Exception ex) {
                            writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
                        }
                    } else {
                        writeError("No delivery signature is created because data input is invalid : stopID = " + stopID + 
                            " barcode = " + barcode + " scanYN = " + scanYN + "datetime = " + dateTime);
                    }
                }
            }
        } catch (Exception e) {
            writeError("Error processing POV transaction", e);
        }
    }

    private void processStopDeliverySignatureTransaction(Transaction trans, List<TransactionDTO> allStopTransDTO) 
    {
        ArrayList deliverySignTransactions = null;

        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Selects unprocessed transactions of type 207, the signature captures. stringValue1
            // carries the signer's name and stringValue2 may carry delivery note references.
            sc.addCondition("routeTransactionType", 1, Long.valueOf(207L), 9);
            sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);

            deliverySignTransactions = pdRouteTransaction.getCollection(trans, sc);

            if (deliverySignTransactions != null && deliverySignTransactions.size() > 0){

                Iterator itr = deliverySignTransactions.iterator();
                RouteTransaction delivSignTrans = null;

                while (itr.hasNext()) {
                    delivSignTrans = (RouteTransaction) itr.next();

                    Stop stop = null;
                    stop = delivSignTrans.getStop();

                    pdStop.loadInfo(trans, stop);
                    long stopID = stop.getID();

                    writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() +
                            "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!", 1);

                    InternalImage signature = null;
                    //make the SIGNATURE IMAGE an InternalImage
                    if (delivSignTrans.getSignatureImage() != null) {
                        signature = new InternalImage();
                        signature.setInternalImageSize( delivSignTrans.getSignatureImage().length );
                        signature.setInternalImageData( delivSignTrans.getSignatureImage() );
                    }

                    //create or update delivery signature
                    DeliverySignature deliverySignature = null;
                    try {
                        deliverySignature = new DeliverySignature();
                        deliverySignature.setStop(new Stop (stopID));
                        deliverySignature.setPersonIdentification(delivSignTrans.getStringValue1());//name or contact person
                        deliverySignature.setBarcode(null);
                        deliverySignature.setScannedYN(false);
                        deliverySignature.setScanTimestamp(delivSignTrans.getPdaCreationTimestamp());
                        deliverySignature.setSignature(signature);
                        pdStop.createStopSignature(trans, deliverySignature);
                    } catch (Exception ex) {
                        writeError("Failed to create or update deliverysignature ", ex);
                    }

                    updatePNDelSignature(trans,delivSignTrans,stopID);
                }
            }
        } catch (Exception e) {
            writeError("Error processing Delivery Signature transaction", e);
        }
    }

    private void updatePNDelSignature(Transaction trans, RouteTransaction delivSignTrans, long stopID)
    {
        try {            
            // If the transaction names specific delivery notes, only those packing notes are
            // signed. Otherwise every packing note of the stop is updated.
            if(delivSignTrans.getStringValue2() != null && !delivSignTrans.getStringValue2().isEmpty())
            {
                pdPackingNote.updatePackingNoteSignatureForDelNotes(trans, stopID, delivSignTrans.getStringValue2());
            } else{
                        pdPackingNote.updatePackingNoteSignature(trans, stopID);
            }
        } catch (Exception ex) {
            writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
        }        
    }

    private void processStopChangeGPSCoordinatesTrans(Transaction trans, RouteTransaction gpsTrans, Stop stop, Customer cust)
    {
        try {
            DeliveryPoint dp = stop.getDeliveryPoint();
            
            //Store GPS coordinates at the delivery point if the stop has one
            if(dp != null) 
            {
                pdDeliveryPoint.updateGPSCoordinates(trans,
                                    dp.getID(), -1L, gpsTrans);
            } 
            else { //store/update them at customer 
                pdDeliveryPoint.updateGPSCoordinates(trans, -1L ,
                                    cust.getID(), gpsTrans);
            }

                //create or update GPS coordinates in DeliverySignature
                DeliverySignature ds = null;
                try {
                    ds = new DeliverySignature();
                    ds.setStop(new Stop(stop.getID()));
                    ds.setGpsWidth(gpsTrans.getStringValue1());
                    ds.setGpsLength(gpsTrans.getStringValue2());
                    // This assumes dateValue1 is set. A null throws, and the signature GPS update
                    // is then skipped and logged.
                    ds.setGpsTime(gpsTrans.getDateValue1().toString());
                    pdStop.createStopSignature(trans, ds);

                    writeMessage("Created/Updated deliverysignature stop update GPS for stopID=" + stop.getID(), 1);
                } catch (Exception ex) {
                    writeError("Failed to create or update deliverysignature ", ex);
                }

        } catch (Exception e) {
            writeError("Error processing Change GPS coordinates transaction", e);
        }
    }
    
    private void updateRouteControlsStatus(Transaction trans, List<RouteDTO> routeControlDTOList)
    {
        if(routeControlDTOList == null || routeControlDTOList.size()<1)
        {
            return;
        }
        
        ListIterator<RouteDTO> itRouteControl = routeControlDTOList.listIterator();
        
        RouteControl routeControl = null;
        RouteDTO    routeDTO = null;
        
        while(itRouteControl.hasNext())
        {
            routeDTO = itRouteControl.next();
            // Each route is loaded by its original ID and set to pocket PC status 1, the same
            // value used by markRoutesAsExportedToPDA. A failing route is logged and the rest
            // still get updated.
            routeControl = new RouteControl(routeDTO.getOriginalRouteID());
          
            try {
                pdRouteControl.loadInfo(trans, routeControl);
                routeControl.setPocketPCStatus(1);
                pdRouteControl.storeInfo(trans, routeControl);
                
                writeMessage(" Route " + routeDTO.getRouteNumber() 
                             + " for " + sdftLogUS.format(ABSUtil.fromLongToDate(routeDTO.getDrivingDate()))
                             + " successfully downloaded ");
            } catch (Exception e) {
                writeError("Error when update route control for routecontrolID ! " 
                           + routeDTO.getOriginalRouteID() + " error msg" + e.getMessage(), e);
                
            }
        }
    }

    //Sets the scanned stay on the container and keeps the previous stay
    //consistent with a later scan that may already exist in the database.
    private void setStatusForContainerScanTransactions(Transaction trans, RouteTransaction routeTrans, 
                 Timestamp scanDateTime, Container container, int containerAndroidStay) 
            throws ServerArchipelException
    {
        try {
                pdContainer.loadInfo(trans, container);
                
                Stay stay = new Stay(AppServer.getInstance()
                          .getStayID(2, containerAndroidStay, session.getLocale()));
                
                // The lookup is by the PDA creation time, not by scanDateTime. The "next" scan is
                // the first one recorded after the moment the device created the transaction.
                ContainerScan nextContainerScan = pdContainerScan
                          .getNextContainerScan(trans, 
                                                routeTrans.getPdaCreationTimestamp(), 
                                                container.getPrimaryID());
                
                //Update records prevStay, and nextStay
                //CS1---------------PDA scan------------CS2---------
                //       Date when scan happened                   Date when was uploaded
                /*  Data scanned in the PDA is not sorted by time, therefore rely on
                    the next scan found in the DB, and fall back to the stay of the
                    container.
                */
                if (nextContainerScan != null)
                {
                     // Take over the previous stay from next scan(CS2)
                     container.setPrevStay(nextContainerScan.getPrevStay()); //CS2
                     // update with current label scan date the next scan: from CS2 to CS1
                     pdContainerScan.updateNextContainerScan(trans, nextContainerScan.getID(), stay.getID()); //CS2
                } else //if no later scan found, take over current stay as previous stay
                {
                     // No later scan exists in the database, so this PDA scan is the newest one
                     // and the container's current stay becomes its previous stay. This must run
                     // before setStay below overwrites the current stay.
                     container.setPrevStay(container.getStay()); // CS1
                }
                
                container.setStay(stay); //CS1
                container.setStayChangeDate(scanDateTime);
                
                //Make a DistributionPointLink out of the DistributionPoint
                if (container.getDistributionPoint() != null)
                {
                    pdDistributionPoint.load(trans, container.getDistributionPoint());
                }

                container.setLastDistributionPoint(
                       container.getDistributionPoint() != null ? 
                                   container.getDistributionPoint().makeDistributionPointLink() : null);
                // The link is built from the distribution point before it is cleared. Changing
                // this order would always store a null last distribution point.
                container.setDistributionPoint(null);
                
                //Update stays
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev()
                           + ABSUtil.getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));
                
            } catch (Exception e) {
                // The failure is logged without the exception and is not rethrown, despite the
                // throws clause. The caller keeps going with a container that may be only partly
                // updated.
                writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() 
                            + ", stopID " + routeTrans.getStop().getID());
            }
    }

    private void createContainerScanTransaction(Transaction trans, RouteTransaction routeTrans,
                                        long stopID,
                                        Long packingNoteContainerID, Container container, String transactionType)
    {
        try {
                ContainerScan containerScan = container.makeScan(session.toUserSession(),
                                     AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale()));
                    
                // The last business unit takes priority over the container's own one. If neither
                // is set, the scan keeps whatever makeScan assigned.
                if (container.getLastBusinessUnit() != null) {
                    containerScan.setBusinessUnit(new BusinessUnit(container.getLastBusinessUnit().getID()));
                } else if (container.getBusinessUnit() != null) {
                    containerScan.setBusinessUnit(container.getBusinessUnit());
                }
                
                containerScan.setScanTimestamp(routeTrans.getPdaCreationTimestamp());
                pdContainerScan.create(trans,containerScan);
                
                // This re-reads the stays from the database after the new scan is inserted. The
                // stored scans decide the container's stay and previous stay, not the values set
                // on the container earlier.
                ContainerScan lastContainerScan = pdContainerScan
                                           .getCurrentAndPreviousStay(trans, container.getPrimaryID());
                
                // Now we set the current and previous stays for the container
                if (lastContainerScan.getStay() != null)
                {
                    container.setStay(lastContainerScan.getStay());
                }
                
                if (lastContainerScan.getPrevStay() != null)
                {
                    container.setPrevStay(lastContainerScan.getPrevStay());
                }                
                
                pdContainer.storeInfo(trans,container);
                
            } catch (Exception e) {
                // The message names the packing-note container when there is one, and otherwise
                // the scanned code in stringValue1. The scan is skipped and processing continues.
                if(packingNoteContainerID != null){
                    writeError("Error creating container scan for packingNoteContainerID "
                            + packingNoteContainerID + ", stopID " + stopID);
                }
                else{
                    writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() 
                         + ", stopID " + stopID);
                }
            }
    }
}
