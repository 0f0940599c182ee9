package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DeliveryNoteProcessing extends MethodObject 
{
    private Session session;
    private DeliveryService deliveryService;
    private IPDPackingNote pdPackingNote;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDPlantDepartment pdPlantDepartment;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private ScanProcedures scanProcedures;
    private IPDStop pdStop;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDWorkstation pdWorkstation;
    private ABSResourceBundle res;

    int origin = 2;
    private boolean bDelayInCirc;

    /**
     * Any failure while checking for the module counts as the module being absent.
     */
    private boolean hasBagTags() {
        boolean hasBagTags = false;
        try {
            hasBagTags = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
        } catch (Exception ex) {
            hasBagTags = false;
        }
        return hasBagTags;
    }

    public ArrayList addScansToDeliveryNote(Transaction trans, long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBU_ID) throws ServerArchipelException, Exception {
        return addScansToDeliveryNote(trans, packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, internalBUID, invoiceBU_ID, false);
    }

    public ArrayList addScansToDeliveryNote(Transaction trans, long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBU_ID, boolean calledFromTSPacking) throws ServerArchipelException, Exception {
        ArrayList returned = null;
        PackingNote pn = new PackingNote(packingNoteID);
        // The note is locked first so no other transaction can change it while lines are merged;
        // zero locked rows makes the call fail with a status message.
        int noLocked = pdPackingNote.loadWithLock(trans, pn);
        if (noLocked == 0) {
            throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
        }
        pdPackingNote.load(trans, pn);
        pdDistributionPoint.loadRelatedInfo(trans, pn.getDistributionPoint());

        returned = pdPackingNoteLine.loadAll(trans, pn.getID());
        pn.setAllPackingNoteLines(returned);

        boolean checkFirstDS = false;
        // With an internal business unit given (ID above -1) and no lines on the note yet, the
        // scan lookup is told to check for the first delivery scan.
        if (internalBUID > -1 && returned.size() == 0) {
            checkFirstDS = true;
        }
        int weekno = ABSUtil.getWeekNumber(pn.getDeliveryDate());
        long originalRouteControlID = routeControlID;
        if (pn.getStop() != null) {
            pdStop.loadInfo(trans, pn.getStop());
            // A stop with status 3 has been moved out, so scans are looked up under the route
            // control of the stop it moved to, if one exists.
            if (pn.getStop().getStatus() == 3) {
                Stop stop = pdStop.getMoveOutStop(trans, pn.getStop().getID());
                if (stop != null)
                {
                    originalRouteControlID = stop.getRouteControl().getID();
                }
            }
        }

        ArrayList delScanLines = pdPackingNoteLine.getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, originalRouteControlID, packingNoteID, plantDepartmentID, pn.getCustomer().getID(), weekno, pn.getDeliveryDate(), false, internalBUID, invoiceBU_ID, checkFirstDS, calledFromTSPacking);
        if (delScanLines == null || delScanLines.size() == 0) {
            return returned;
        }
        Iterator itd = delScanLines.iterator();
        // The first element returned by getLinesFromDeliveryScans is a PackingNote that carries
        // the delivery scans; every later element is a PackingNoteLine.
        PackingNote scanPackingNote = (PackingNote) itd.next();

        while (itd.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) itd.next();
            // Check if there is a duplicate packing Note line
            boolean found = false;
            if (returned != null && returned.size() > 0) {
                Iterator itp = returned.iterator();
                while (!found && itp.hasNext()) {
                    PackingNoteLine existingLine = (PackingNoteLine) itp.next();
                    // Lines still flagged 'I' were added during this same loop, so they are
                    // skipped when merging; a later scan line for the same product, size and
                    // finishing method becomes a separate insert instead of being summed into
                    // them.
                    if (existingLine.getDbFlag() != 'I') {
                        if (existingLine.getProduct().getID() == pnl.getProduct().getID() && existingLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID() && existingLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
                            found = true;
                            // The delivered amount is stored as a short, so a sum above 32767
                            // wraps around to a negative value.
                            existingLine.setDeliveredAmount((short)(existingLine.getDeliveredAmount() + pnl.getDeliveredAmount()));
                            existingLine.setNoChargeFirstIssue(existingLine.getNoChargeFirstIssue() + pnl.getNoChargeFirstIssue());
                            existingLine.setNoChargeActiveSeason(existingLine.getNoChargeActiveSeason() + pnl.getNoChargeActiveSeason());
                            existingLine.setDeliveredCogQty(existingLine.getDeliveredCogQty() + pnl.getDeliveredCogQty());
                            existingLine.setDbFlag('U');
                        }
                    }
                }
            }
            if (!found) {
                pnl.setDbFlag('I');
                //Get PutUp Type and set it to PackingNoteline
                pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()));
                pnl.setPackingNote(pn);
                returned.add(pnl);
            }
        }

        // Merged lines ('U') and new lines ('I') are written in one call; the timestamp loop below
        // only sees IDs and update info once this has run.
        pdPackingNoteLine.storeAll(trans, packingNoteID, returned);

        // Set Timestamp to packinglines
        if (returned != null) {
            Iterator it = returned.iterator();
            while (it.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo(trans, "PACKINGNOTELINE", pnl.getID(), session.getLocale());
                // After storing, each line is marked 'X' and gets the fresh timestamp and user, so
                // a later save from the caller does not fail its concurrency check.
                pnl.setDbFlag('X');
                pnl.setTimestamp(po.getTimestamp());
                pnl.setSystemUserID(po.getSystemUserID());
            }
        }

        // Set Delay to TRUE if the delivery date lies ahead and the process is activated
        bDelayInCirc = false;
        // The delay flag is set only when the delivery date is strictly after today and the
        // process is activated for the current plant.
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0) {
            boolean isProcessActivated = isProcessActivatedForCurrPlant(trans);
            if (isProcessActivated) {
                bDelayInCirc = true;
            } else {
                bDelayInCirc = false;
            }
        }

        if (scanPackingNote.getDeliveryScans() != null)
        {
            boolean firstTime = true;
            Iterator itas = scanPackingNote.getDeliveryScans().iterator();
            while (itas.hasNext()) {
                DeliveryScan ds = (DeliveryScan) itas.next();
                // Business unit lookups and header updates use only the first scan; the rest are
                // assumed to belong to the same customer and product.
                if (firstTime) //Call these methods only for the first scan
                {
                        // loadInfo for IPD objects
                        pdDeliveryScan.loadInfo(trans, ds);

                        // Get the Internal and Invoice BU for the product in the scans and set them on the packing note header. Update the DB line.
                        ArrayList buList = pdCustomerActivities.getInternalAndInvBUForProduct(trans, ds.getCustomerLink().getID(), ds.getProductLink().getID(), pn.getProcessBU().getID());
                        if (ds.getInternalProcessingBU() != null)
                        {
                            pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INTERNALPROCESSINGBU_ID", packingNoteID,
                                                       ds.getInternalProcessingBU().getID());
                        }
                        else
                        {
                            // The first entry of buList is the internal processing unit and the
                            // second is the invoice unit; an ID of zero or less, or no list at
                            // all, falls back to the session's current business unit.
                            pn.setInternalProcessingBU(buList != null && ((BusinessUnit)buList.get(0)).getID() > 0 ? (BusinessUnit)buList.get(0) : session.getCurrentBusinessUnit());
                            pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INTERNALPROCESSINGBU_ID", packingNoteID, pn.getInternalProcessingBU().getID());
                        }
                        pn.setInvoiceBU(buList != null ? (BusinessUnit)buList.get(1) : session.getCurrentBusinessUnit());
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", packingNoteID, pn.getInvoiceBU().getID());

                        firstTime = false;
                }

                try {
                    // put the unique item in circulation for the delivery date of the note
                    scanProcedures.putAssignedInCirculationOnDeliveryNote(trans, ds.getUniqueItemLink().getID(), pn.getDeliveryDate(), true, bDelayInCirc);
                } catch (Exception e) {
                    // A deadlock must reach the caller so the transaction can be rolled back; any
                    // other failure only drops this scan, so it is not linked to the note below.
                    if (e instanceof SQLException) {
                        SQLException se = (SQLException)e;
                        if (se.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
                            throw e;
                        }
                    }
                    // remove the scan from the delivery scans list
                    itas.remove();
                }
            }
        }

        String buCode = "";
        // The note number sequence is keyed by the business unit code, so a missing code is loaded
        // first; if that fails the code stays unset.
        if( pn.getProcessBU().getCode() == null )
        {
            try
            {
                 buCode = (String)HelperService.getObjectByCode(trans, "BUSINESSUNIT", "CODE", 1, new String[] { "BUSINESSUNIT_ID" }, new Object[] { pn.getProcessBU().getID() });
                 pn.getProcessBU().setCode(buCode);
            }
            catch( ServerArchipelException e ) {}
        }

        // A note number is assigned only once, when none is set yet; stop and route control are
        // refreshed at that moment too.
        if (pn.getNoteNumber() <= 0)
        {
            if (pn.getNoteNumber() <= 0)
            {
                long noteNumber = pdPackingNote.getNoteNumber(trans, pn.getProcessBU().getCode());
                pn.setNoteNumber(noteNumber);
                pdPackingNote.updateColumn(trans, "PACKINGNOTE", "NOTENUMBER", packingNoteID, noteNumber);

                // Get Route Control and Stop
                if (AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC")) {
                    deliveryService.updateStopAndRouteControl(trans, pn);
                    // Update database
                    if (pn.getStop() != null && pn.getStop().getID() > 0) {
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "STOP_ID", packingNoteID, pn.getStop().getID());
                    }
                    // Only positive IDs and stop numbers are written, so values the service leaves
                    // empty never overwrite the stored columns.
                    if (pn.getStopNumber() > 0) {
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "StopNumber", packingNoteID, pn.getStopNumber());
                    }
                    if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0) {
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "ROUTECONTROL_ID", packingNoteID, pn.getRouteControl().getID());
                    }
                }
            }
        }
        boolean invoiceCodeChange = true;
        // This runs even when no scan was added, and it links the remaining scans to the note with
        // the invoice code change switched on.
        pdDeliveryScan.updatePNDeliveryScans(trans, scanPackingNote.getDeliveryScans(), packingNoteID, invoiceCodeChange);

        return returned;
    }

    /**
     * Uses the workstation's plant department, falling back to the first department of the current
     * plant; it can return null, and errors are only reported through proxyPL when one is given.
     */
    protected PlantDepartment getLastPlantDepartment(ProxyCallbackProgressListener proxyPL, Transaction trans) throws ServerArchipelException
    {

        // Get the last plantdepartment using the session of this user
        Workstation ws = (Workstation) pdWorkstation.getWorkstation(session.getWorkstationCode(), false);
        PlantDepartment plantDepartment = ws.getPlantDepartment();
        try {
            if (plantDepartment == null) {
                ArrayList plantDepartments = pdPlantDepartment.loadAll(trans, session.getCurrentBusinessUnit().getPlant().getID());
                if (plantDepartments != null && plantDepartments.size() != 0) {
                    Iterator ita = plantDepartments.iterator();
                    if (ita.hasNext()) {
                        plantDepartment = (PlantDepartment)ita.next();
                    }
                } else {
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage4"));
                    }
                }
            }
        } catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage5"));
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6") + " " + ex.getMessage());
            }
        }
        return plantDepartment;
    }

    /** Sorts the given delivery scans and generates delivery notes from them.
     *
     */
    public void generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID, ArrayList deliveryScans, java.sql.Date deliveryDate) throws ServerArchipelException, Exception
    {
        // Marks the calls made from here as coming from the delivery scan generation; the CGP
        // variant keeps the current origin value.
        origin = 4;

        PlantDepartment plantDepartment = getLastPlantDepartment(proxyPL, trans);

        // sort the scans before processing them
        if( deliveryScans != null )
        {
            // Scans are sorted before processing so that scans going onto the same note are
            // handled next to each other.
            Collections.sort( deliveryScans, new MyDeliveryScanComparator() );
        }

        processDeliveryScans(trans, deliveryScans, proxyPL, employeeID, deliveryDate, plantDepartment, null, 0L, null, new ArrayList(), false);
    }

    public void generateDeliveryNotesFromDeliveryScansForCGP(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID, ArrayList deliveryScans, java.sql.Date deliveryDate) throws ServerArchipelException, Exception
    {
        PlantDepartment plantDepartment = getLastPlantDepartment(proxyPL, trans);

        processDeliveryScans(trans, deliveryScans, proxyPL, employeeID, deliveryDate, plantDepartment, null, 0L, null, new ArrayList(), false);
    }

    /**
     * Returns the out-scan quantity of the first line with a positive quantity and the same
     * product, size and finishing method as the scan; with no match or any error it returns 0.
     */
    private long getPackingNoteLineFullfilledQty(PackingNote pn, DeliveryScan ds)
    {
        try
        {
            Iterator it = pn.getAllPackingNoteLines().iterator();
            while( it.hasNext() )
            {
                PackingNoteLine pnl = (PackingNoteLine)it.next();
                if( pnl.getOutScanNoDelivery() > 0 && ds.getProductLink().getID() == pnl.getProduct().getID() && ds.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() && ds.getFinishingMethod().getID() == pnl.getFinishingMethod().getID() )
                {
                    return pnl.getOutScanNoDelivery();
                }
            }
            return 0;
        }
        catch( Exception ex )
        {
            return 0;
        }
    }
}
