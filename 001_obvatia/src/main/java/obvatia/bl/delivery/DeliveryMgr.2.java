package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service bean behind a class-based scoped proxy, so callers reach it through the proxy rather
 * than a direct instance. The data-access fields are transient and are not assigned anywhere in
 * this class.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDRouteControl pdRouteControl;     

    /**
     * Cancels every packing note that matches the given criteria, in one transaction. selectionOn
     * picks the extra filter: 2 adds route numbers, 3 adds customer and distribution point
     * numbers, and 1 and 4 filter on date and the common criteria only. Notes with an invoiced
     * line, or that fail the depot and department check, are skipped. A failure on one note is
     * logged and the run moves on. Route controls are updated after all notes, then the work is
     * committed.
     */
    @Override
    public void cancelPackingNotes(
            CallbackObject progress,
            int selectionOn,
            long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
            String maxDepotCode,
            long minRouteNo, long maxRouteNo, long minCustomerNo,
            long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointNo, long maxDistributionPointNo,
            long minNoteNo, long maxNoteNo,
            String minPackDepCode, String maxPackDepCode,
            boolean bStandardPN, boolean bCleanReturnNotes,
            boolean bDeliveryNotesInPrg,
            boolean restoreDV,
            long businessunitID) throws ServerArchipelException {

         // A null maxDeliveryDate means a single delivery date; otherwise the two dates bound a
         // range. Both the log text and the query branch on that null.
         Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
         Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
                progress);

        Transaction trans = null;
        ArrayList packingNotes = null;
        PackingNote pn;
        PackingNoteLine pnl;

        // Counts every note that reaches the cancel step, including ones whose cancel threw. The
        // final and cancelled messages report this number.
        int nrRecords = 0;
        try {


            DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(
                    getSession());

            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) +
                               " " +
                               getResourceBundle().
                               getString(" proxyPL_Message1") + " " +
                               getSession().getSysUserProfile().getName() + " " +
                               getResourceBundle().getString("started_Canceling"));
            proxyPL.setMessage(" ");

            // Collects each distinct route control touched, so each one is updated once after the
            // loop rather than once per note.
            ArrayList routeControls = new ArrayList();

            // SELECTION
            if (selectionOn == 1) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message2"));

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }
            }
            if (selectionOn == 2) {
                proxyPL.setMessage(getResourceBundle().
                                   getString("proxyPL_Message6"));

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }

                proxyPL.setMessage(getResourceBundle().
                                   getString("proxyPL_Message7") + " " +
                                   minDepotCode);
                proxyPL.setMessage(getResourceBundle().
                                   getString("proxyPL_Message8") + " " +
                                   maxDepotCode);

                // For route, customer and distribution point numbers, -1 means no bound, so that
                // bound is neither logged nor added as a condition.
                if (minRouteNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message9") + " " +
                                       String.valueOf(minRouteNo));
                }
                if (maxRouteNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message10") +
                                       " " +
                                       String.valueOf(maxRouteNo));
                }
            }
            if (selectionOn == 3) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message11"));

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }

                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message12") + " " +
                                   String.valueOf(minCustomerNo));
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message13") + " " +
                                   String.valueOf(maxCustomerNo));

                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message14") + " " +
                                   minDepartmentCode);
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message15") + " " +
                                   maxDepartmentCode);

                if (minDistributionPointNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message16") +
                                       " " +
                                       String.valueOf(minDistributionPointNo));

                }
                if (maxDistributionPointNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message17") +
                                       " " +
                                       String.valueOf(maxDistributionPointNo));
                }

            }
            if (selectionOn == 4) {
                proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));          

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }
            }

            // For note numbers, zero means no bound. This is a different sentinel from the -1 used
            // for route and customer numbers.
            if (minNoteNo != 0) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message19") + " " +
                                   String.valueOf(minNoteNo));
            }
            if (maxNoteNo != 0) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message20") + " " +
                                   String.valueOf(maxNoteNo));
            }

            proxyPL.setMessage(getResourceBundle().
                               getString(" proxyPL_Message21") + " " +
                               minPackDepCode);
            proxyPL.setMessage(getResourceBundle().
                               getString(" proxyPL_Message22") + " " +
                               maxPackDepCode);

            if (bStandardPN) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message23"));
            }
            if (bCleanReturnNotes) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message24"));
            }

            
            if (bDeliveryNotesInPrg) {
                 proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message25_1"));
           }

            if (!restoreDV) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message26"));
            } else {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message27"));
            }

            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // The second argument to addCondition is a comparison code: 1 is used for a single
            // exact value, and 4 and 5 for the lower and upper bounds of a range. Every condition
            // passes 9 as the last argument.
            if (maxDeliveryDate == null) {
                sc.addCondition("deliverydate", 1,
                                deliveryDate,
                                9);
            } else {
                sc.addCondition("deliverydate", 4,
                                deliveryDate,
                                9);
                sc.addCondition("deliverydate", 5,
                                maxDeliveryDate,
                                9);
            }
            if (minNoteNo != 0) {
                sc.addCondition("notenumber", 4, minNoteNo,
                                9);
            }
            if (maxNoteNo != 0) {
                sc.addCondition("notenumber", 5, maxNoteNo,
                                9);
            }

                // The three status blocks are mutually exclusive. Notes in progress only gives
                // status 20. Standard or clean return notes only gives status 10. Both kinds give
                // the range 10 to 20. If none of the flags is set, no status condition is added.
                if (bDeliveryNotesInPrg && !bStandardPN && !bCleanReturnNotes) {
                    // Delivery notes in progress only
                    sc.addCondition(
                        "statuscode",
                        1,
                        "20",
                        9
                    );
               }
                if ((bStandardPN || bCleanReturnNotes) && !bDeliveryNotesInPrg) {
                    // Standard or clean return notes only
                    sc.addCondition(
                        "statuscode",
                        1,
                        "10",
                        9
                    );
                }
                
                if(bDeliveryNotesInPrg && (bStandardPN || bCleanReturnNotes)){
                    sc.addCondition(
                        "statuscode",
                        4,
                        "10",
                        9
                    );
                    sc.addCondition(
                        "statuscode",
                        5,
                        "20",
                        9
                    );
                }
             
                
            // The clean-return filter applies only when exactly one of the two kinds is chosen.
            // With both or neither chosen, clean and standard notes are both selected.
            if (!bCleanReturnNotes && bStandardPN) {
                sc.addCondition("cleanreturn", 1, "N",
                                9);
            }
            if (bCleanReturnNotes && !bStandardPN) {
                sc.addCondition("cleanreturn", 1, "Y",
                                9);
            }

            sc.addCondition( "statustype",  1,  "PN",  9);   
        
            // The route bounds are added only for selectionOn 2, even though they are passed in
            // every mode.
            if (selectionOn == 2) {
                if (minRouteNo != -1) {
                    sc.addCondition("routenumber", 4,
                                     minRouteNo,
                                     9);
                }
                if (maxRouteNo != -1) {
                    sc.addCondition("routenumber", 5, maxRouteNo,
                                     9);
                }
            }

            // Customer and distribution point bounds apply only for selectionOn 3. The department
            // bounds shown in the log for this mode are not added here; they go to
            // checkPackingNote instead.
            if (selectionOn == 3) {
                if (minCustomerNo != -1) {
                    sc.addCondition("customernumber", 4,
                                     minCustomerNo,
                                     9);
                }
                if (maxCustomerNo != -1) {
                    sc.addCondition("customernumber", 5, maxCustomerNo,
                                     9);
                }
                if (minDistributionPointNo != -1) {
                    sc.addCondition("distributionpointnumber", 4,
                                     minDistributionPointNo,
                                     9);
                }
                if (maxDistributionPointNo != -1) {
                    sc.addCondition("distributionpointnumber", 5, maxDistributionPointNo,
                                     9);
                }

            }

            // The ID of packing-note status code 40 is looked up once and passed to every
            // cancelPackingNote call.
            long status_id = 0;

            // Load the packing notes to cancel
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try {
                packingNotes = pdPackingNote.getCollectionForCancel(
                        trans,
                        sc,true);
            }  catch (Exception e) {
                 // On a load failure the method ends the progress and returns without committing.
                 // The finally block still releases the transaction and calls endProcess again.
                 proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
                 proxyPL.endProcess(getSession());
                 ExceptionHandlerServer.handle(e);
                 return;
            }

             try {
                 status_id = HelperService.getIDByCode(
                         trans, "STATUS", "STATUS_ID", "STATUSTYPE",
                         "PN", "CODE", "40");
             } catch (Exception e){
                 proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message101"));
                 proxyPL.endProcess(getSession());
                 ExceptionHandlerServer.handle(e);
                 return;
             }

             // The status lookup runs before this empty check, so an empty selection still needs
             // status 40 to resolve.
             if(packingNotes == null || packingNotes.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
                proxyPL.endProcess(getSession());
                return;
            }

            // Builds a separator of 90 dashes: the loop adds one dash until the length reaches 90.
            StringBuilder result = new StringBuilder("-");
            while (result.length() < 90) {
                ABSUtil.concatenateStringsToStringBuilder(result, "-");
            }
            String line = result.toString();
            proxyPL.setMessage(line);
            proxyPL.setMessage(getResourceBundle().
                               getString("proxyPL_Message103"));
            proxyPL.setMessage(line);


            for (Iterator it = packingNotes.iterator(); it.hasNext(); ) {
                pn = (PackingNote) it.next();

                // Check for invoiced packingnotelines
                try {
                    ArrayList pnlArray = pdPackingNoteLine.loadAll(
                            trans, pn.getID());
                    boolean pnAlreadyInvoiced = false;

                    // One invoiced line is enough to skip the whole note, so the scan stops at the
                    // first line that has an invoice header.
                    if (pnlArray != null && pnlArray.size() > 0) {
                        for (Iterator pnlines = pnlArray.iterator();
                                       pnlines.hasNext(); ) {

                            pnl = (PackingNoteLine) pnlines.next();
                            if (pnl.getInvoiceHeader() != null) {
                                proxyPL.setMessage(
                                        ABSUtil.LeftPad(
                                                String.valueOf(pnl.
                                                getPackingNote().getNoteNumber()),
                                                19) +
                                        " " +
                                        getResourceBundle().getString("msgPackingnote_already_invoiced"));

                                pnAlreadyInvoiced = true;
                                break;
                            }
                        }
                    }
                    if (!pnAlreadyInvoiced) {

                        // Check depot/department/packdepartment criteria
                        if (!deliveryService.checkPackingNote(trans, pn,
                                selectionOn,
                                minDepotCode,
                                maxDepotCode,
                                minDepartmentCode, maxDepartmentCode,
                                minPackDepCode,
                                maxPackDepCode, businessunitID)) {
                            // Depot, department and pack department are checked per note here
                            // rather than in the query; a note that fails is skipped without a
                            // message.
                            continue;
                        }

                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    // An error while checking a note is handled, and the note is skipped without
                    // being counted.
                    continue;
                }

                // Process Packingnote
                try {
                    // cancelPackingNote shares the outer transaction, so a note whose cancel
                    // throws is not rolled back on its own. Its earlier changes are committed
                    // together with the rest.
                    deliveryNoteProcessing.cancelPackingNote(
                            trans,
                            proxyPL,
                            pn,
                            status_id,
                            restoreDV
                            );
                    // The route control is recorded only after a successful cancel, so a failed
                    // note does not trigger an update to its route control.
                    if(pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
                        routeControls.add(pn.getRouteControl());
                    }
                } catch (Exception e) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("msgFailedToCancell") +
                                       " " + pn.getNoteNumber());
                    ExceptionHandlerServer.handleWithLogOnly(e,getResourceBundle().
                                       getString("msgFailedToCancell"));
                }

                nrRecords++;

            }
            // update routecontrol record
            for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
                RouteControl rc = (RouteControl)it.next();
                pdRouteControl.updateRouteControlPackingStatus(trans,rc);
            }

            proxyPL.setMessage(line);
            proxyPL.setMessage(nrRecords + " " +
                               getResourceBundle().
                               getString("proxyPL_Message111"));

            trans.commit();


        } catch (ProcessCancelledException pce) {

            // If the user cancels, the work done so far is committed, so notes already cancelled
            // stay cancelled.
            proxyPL.setCancelledMessage(nrRecords + " " +
                                        getResourceBundle().
                                        getString("proxyPL_CancelledMessage"));

            if (trans != null) {
                trans.commit();
            }

        } catch (Exception e) {

            // Any other exception is handled without a commit. Whether the releaseTransaction call
            // in finally undoes the uncommitted work is decided by the transaction manager.
            ExceptionHandlerServer.handle(e);

        } finally {

            // Always runs, including after the early returns, so the transaction is released on
            // every path. trans may still be null if the failure came before it was obtained.
            TransactionManager.getInstance().releaseTransaction(trans);

            proxyPL.endProcess(getSession());
        }
    }



}
