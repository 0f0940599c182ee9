package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service bean with a target-class scoped proxy; each public method gets its own transaction from
 * TransactionManager and always releases it in a finally block.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private transient IPDStatus pdStatus;

    private transient IPDPackingNote pdPackingNote;

    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;

    private transient IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

    private transient IPDRouteControl pdRouteControl;

    private transient IPDCommunicationMethod pdCommunicationMethod;
    
    /** 
     * Method to process delivery notes
     * @param	
     * 		packingNotes : list of packing notes to process, could be of types PackingNote, PackingNoteVO or DTOPackingNote
     * @param	
     * 		plant : Plant
     * @param
     * 		correctOnSiteInventory : on-site inventory correction flag, passed on for notes of origin 3
     * @exception	
     * 		ServerArchipelException
     */
    public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, ArrayList packingNotes, 
    		Plant plant, boolean correctOnSiteInventory, String dialogCode) throws ServerArchipelException {
        // Stays null until a transaction is obtained, so the outer catch rolls back only when one
        // exists, and the finally block may release null.
        Transaction trans = null;
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ProcessDeliveryNotes", getSession(), true);
        ArrayList rcList = new ArrayList();
        ArrayList<ConsignmentNote> consNotesToBePrinted = new ArrayList<ConsignmentNote>();

        // Cut-off rule mode: 0 means no check, 1 logs, 2 skips the note, and 3 skips it unless the
        // customer has direct invoice deliveries. If the setting cannot be read, the error is only
        // logged and the mode stays 0.
        int allowDeliveryBeforeCutOff = 0;
        try {
            allowDeliveryBeforeCutOff = AppServer.getIntSettingValue("ALLOWDELIVERYBEFORECUTOFF");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        // Decides whether the shared transaction is committed at the end. It is reset to true at
        // the start of every note, so only the outcome of the last note that reaches the origin 14
        // branch can stop the commit.
        boolean doCommit = true;

        // All notes share one transaction. Per-note errors are caught inside the loop, so the
        // rollback in the outer catch only runs on failures outside the per-note handling.
        try {
        	proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(packingNotes.size());
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // This status is loaded up front and assigned to every successfully processed note
            // before its value object is reported.
            Status statusPrinted = deliveryService.getStatus(trans, "PN", "30");
            pdStatus.loadInfo(trans, statusPrinted);
            Status statusCancelled = deliveryService.getStatus(trans, "PN", "40");

            // Column widths 20, 25, 10, 10, 20, 20 and 20 here must match the padding of every
            // per-note row written below, or the log columns will not line up.
            proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));

            Iterator it = packingNotes.iterator();
            int processed = 0;
            int errors = 0;
            PackingNote pn = null;
            String statusCode = "";
            Object pnObj = null;
            ExportDeliveryNoteToCSV exporter = null;
            ArrayList notesToExport = null;
            ArrayList consNote = new ArrayList();
            boolean hasExportDelNoteInfo = hasExportDelNoteInfo();

            // A one-element list is reused for every export. The slot is overwritten with the
            // current note ID before each call, so the exporter always receives exactly one ID.
            if (hasExportDelNoteInfo) {
                exporter = new ExportDeliveryNoteToCSV(getSession(), null, proxyPL);
                notesToExport = new ArrayList();
                notesToExport.add(null);
            }
            
            
            
            ExportLCTTransactions exportLCTTrans = null;
            boolean hasLCTTransactions = hasExportLCTTransactions();

            if (hasLCTTransactions) {
                exportLCTTrans = new ExportLCTTransactions(getSession());
            }

            // Truncated to the 20-character column width used for the old-status column of
            // cancelled notes.
            String statusPN = getResourceBundle().getString("Packingnote1");
            if (statusPN.length() > 20) {
                statusPN = statusPN.substring(0, 20);
            }

            // Each note is handled in two stages. The first normalises the input type and handles
            // cancellations; the second runs the cut-off check, processes the note, exports it and
            // builds consignment notes.
            while (it.hasNext()) {
                pnObj = it.next();
                // Prepares for commit the transaction
                doCommit = true;
                try {
                    // Accepted element types are DTOPackingNote, PackingNoteVO and PackingNote.
                    // The two value types are turned into a new PackingNote that carries only the
                    // ID, origin, status code and timestamp.
                    if (pnObj instanceof DTOPackingNote) {
                    	pn = new PackingNote(((DTOPackingNote) pnObj).getID());
                        pn.setOrigin(((DTOPackingNote) pnObj).getOrigin());
                        statusCode = ((DTOPackingNote) pnObj).getStatusCode();
                        pn.setTimestamp(((DTOPackingNote) pnObj).getTimestamp());
                    } else if (pnObj instanceof PackingNoteVO) {
                        pn = new PackingNote(((PackingNoteVO) pnObj).getID());
                        pn.setOrigin(((PackingNoteVO) pnObj).getOrigin());
                        statusCode = ((PackingNoteVO) pnObj).getStatusCode();
                        pn.setTimestamp(((PackingNoteVO) pnObj).getTimestamp());
                    } else if (pnObj instanceof PackingNote) {
                        pn = (PackingNote) pnObj;
                        statusCode = ((PackingNote) pnObj).getStatus().getCode();
                        pn.setOrigin(((PackingNote) pnObj).getOrigin());
                        pn.setTimestamp(((PackingNote) pnObj).getTimestamp());
                        pn.setNoteNumber(((PackingNote) pnObj).getNoteNumber());
                    }

                    // Notes of origin 11 or 12 never take part in delivery note info export or LCT
                    // export. For all other origins, both module checks are read again.
                    if (pn.getOrigin() != 12 && pn.getOrigin() != 11) {
                        hasExportDelNoteInfo = hasExportDelNoteInfo();
                        hasLCTTransactions = hasExportLCTTransactions();
                    } else {
                        hasExportDelNoteInfo = false;
                        hasLCTTransactions = false;
                    }

                    // Notes with status code 40 are only moved to the cancelled status and counted
                    // as processed. They skip the cut-off check, the processing step and the
                    // export stage.
                    if (statusCode.equals("40")) {
                    	pdPackingNote.updatePackingNoteStatus(trans, pn.getID(), statusCancelled.getID());
                        proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName()), 25, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') + ABSUtil.rightPad(statusPN, 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"), 20, ' '));
                        // The bar is moved here because `continue` skips the increment at the end
                        // of the loop.
                        proxyPL.incrementBar();
                        processed++;                      
                        // Route control is not updated for cancelled notes of origin 3.
                        if(pn.getOrigin() != 3){
                        	pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(trans, pn);
                        }
                        
                        // Consignment notes are built only when the caller passed full PackingNote
                        // objects; DTO and VO inputs never produce them.
                        if (pnObj instanceof PackingNote) {
                        	if (((PackingNote) pnObj).isPrintConsignmentNote()) {
                        		// The communication method is loaded only when the bag transfer
                        		// module is present and the method has a positive ID.
                        		if (hasBagTransfer()) {
                        			if (pn.getCustomer() != null && pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0) {
										pdCommunicationMethod.loadInfo(trans, pn.getCustomer().getCommunicationMethod());
                        			}
                        		}
                                consNote = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true);
                                consNotesToBePrinted.addAll(consNote);
                        	}
                        }
                        continue;
                    }
                    // When delivery note info can be exported, log the note
                    // number and timestamp and repeat the column header.
                    if (hasExportDelNoteInfo) {
                        proxyPL.setMessage("packing note no = " + ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ", timestamp of the packingnote = " + ABSUtil.rightPad(String.valueOf(pn.getTimestamp()), 20, ' '));

                        proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));
                    }
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailLoadPN"));
                } catch (ProcessCancelledException pce){
                	ExceptionHandlerServer.handleWithLogOnly(pce, getResourceBundle().getString("msgFailLoadPN"));
                }

                // Label for the old status: code 10 maps to the packing note label, and every
                // other code maps to in progress.
                String status = statusCode.equals("10") ? getResourceBundle().getString("Packingnote1") : getResourceBundle().getString("In_Progress");

                // Process the Packing note
                try {

                	/******* Cut-off date check: 1: log a message, 2: error and skip the note, 3: error and skip the note unless the customer has direct invoice deliveries *******/
                	if (pnObj instanceof PackingNote) { 	                		
	                	// The cut-off check runs only for full PackingNote inputs, only when more
	                	// than one note is submitted, and only when the mode is not 0. A single
	                	// note is never checked against the cut-off date.
	                	if (packingNotes.size() > 1 && allowDeliveryBeforeCutOff > 0) {
	                		// check if period is with cutoff period
	                    	Date oldestCutoffDate = ABSUtil.fromLongToDate(getOldestCutoffDate(pn.getID()));
	                    	// A note is affected when its delivery date falls on or before the
	                    	// oldest cut-off date. A null cut-off date disables the check for that
	                    	// note.
	                    	if((allowDeliveryBeforeCutOff > 0) && (oldestCutoffDate != null) && (ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0)) {
	                    		// In mode 1, customers with direct invoice deliveries get no log
	                    		// line.
	                    		if ((allowDeliveryBeforeCutOff == 1) && (!pn.getCustomer().isDirectInvDeliveries())) {	// log the oldest cutoff date
                    				if (proxyPL != null) {
                    					proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateLog2"));
                    				}
        	                	} else if ((allowDeliveryBeforeCutOff == 2) && (!pn.getCustomer().isDirectInvDeliveries())) {	// give error and ignore delivery note
                    				if (proxyPL != null) {
                    					proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("msgCutOffDateErrorLog") + " " + 
                    							ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateErrorLog2"));
                    					
                    					proxyPL.incrementBar();
                    				}
        	                    		// The bar was already incremented above, so `continue`
        	                    		// bypasses the increment at the loop end; the note is
        	                    		// neither processed nor counted as an error.
        	                    		continue;
        	                	} else if (allowDeliveryBeforeCutOff == 3) {	
        		                	// only direct invoice customers are delivered
                                	if ((!pn.getCustomer().isDirectInvDeliveries())) { // give error and ignore delivery note
                        				if (proxyPL != null) {
                        					proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("msgCutOffDateErrorLog") + " " + 
                        							ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateErrorLog2"));
                        					
                        					proxyPL.incrementBar();
                        				}
            	                    		continue;
                	                }else{
                	                	if (proxyPL != null) {
                					proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateLog2"));
                				}
                	                }
        	                    }
	                    	}
	                	}
                	}
                    // -------------- PROCESS POS ------------------
                    if (pn.getOrigin() == 14) {
                    	// Any failure here is swallowed and only clears doCommit; it is not
                    	// counted in `errors` and no error message is written.
                    	try {
                    		deliveryService.processCustomerDeliveryNote(trans, pn, plant, false, true);	                    		
                    	} catch (Exception e) {
                    		// don't commit the transaction
                    		doCommit = false;
                    	}
                    } else {
                    	// --------------- PROCESS PN  ------------------
                    	pn = deliveryService.processDeliveryNote(trans, proxyPL, pn, plant, (pn.getOrigin() == 3), 
                            (pn.getOrigin() == 3 ? correctOnSiteInventory : true));
                    }
                    // Route control IDs are collected without duplicates so that the packing
                    // status update after the loop runs once per route control.
                    if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && !rcList.contains(pn.getRouteControl().getID())) {
                        rcList.add(pn.getRouteControl().getID());
                    }

                    pn.setStatus(statusPrinted);
                    proxyPL.addProcessedObject(pn.createVO());
                    // Keeps the old-status column within its 20-character width.
                    if (status.length() > 20) {
                        status = status.substring(0, 20);
                    }
                    proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName()), 25, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') + ABSUtil.rightPad(status, 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Processed"), 20, ' '));

                    processed++;
                    
                    if (pnObj instanceof PackingNote) {
                    	if (((PackingNote) pnObj).isPrintConsignmentNote()) {
                    		if (hasBagTransfer()) {
                    			if (pn.getCustomer() != null && pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0) {
									pdCommunicationMethod.loadInfo(trans, pn.getCustomer().getCommunicationMethod());
                    			}
                    		}
                            consNote = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true);
                            consNotesToBePrinted.addAll(consNote);
                    	}
                    }

                    // Export is per note and runs inside the shared transaction, only for
                    // customers flagged for delivery note info export.
                    if (hasExportDelNoteInfo) {
                        if (pn.getCustomer().isExportDelNoteInfo()) {
                            notesToExport.set(0, pn.getID());
                            exporter.setPackingNoteIDs(notesToExport);
                            exporter.startExport(trans);
                        }
                    }

                    if (hasLCTTransactions) {
                        // LCT export is limited to customers whose search name equals "KLM",
                        // ignoring case.
                        if (pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
                            exportLCTTrans.setPackingNoteIDToExport(pn.getID());
                            exportLCTTrans.setProxyPL(proxyPL);
                            exportLCTTrans.export(trans);
                        }
                    }
                } catch (Exception e) {
                    // Exact class comparison is used, so subclasses of these exceptions fall
                    // through to the generic message.
                    if (e.getClass() == RecordChangedException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
                    } else if (e.getClass() == IntegrityConstraintException.class){
                    	String errOriginalMessage = ((IntegrityConstraintException) e).getOriginalMessage();	 
                    	// Only constraint violations whose message contains one of these two
                    	// constraint names get a specific message; other integrity errors write no
                    	// error line here.
                    	if( errOriginalMessage != null && ( errOriginalMessage.indexOf("RENTQTYADJ_PRODUCTLISTPERDISTR") != -1
                    											|| errOriginalMessage.indexOf("STDDELLINE_PRODUCTLISTPERDISTR") != -1) ){
                    		proxyPL.setErrorMessage(getResourceBundle().getString("Error") + "\n" + getResourceBundle().getString("msgPackingnote_ProductNotInCPL"));
                    	}
                    } else {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + e.getMessage());
                    }
                    PackingNote pnMsg = null;
                    // If the note already holds its distribution point, department and customer,
                    // it is used for the error row. Otherwise a reload is attempted, and a failed
                    // reload only suppresses that row.
                    if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment() != null && pn.getCustomer() != null) {
                        pnMsg = pn;
                    } else {
                        try {
                            pnMsg = pdPackingNote.loadInfoForErerorMessage(trans, pn.getID());
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                            pnMsg = null;
                        }
                    }
                    if (pnMsg != null) {
                        proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pnMsg.getNoteNumber()), 20, ' ') + ABSUtil.rightPad((pnMsg.getCustomer().getName().length() > 25 ? pnMsg.getCustomer().getName().substring(0, 25) : pnMsg.getCustomer().getName()), 25, ' ') + ABSUtil.rightPad(String.valueOf(pnMsg.getDepartment().getNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pnMsg.getDistributionPoint().getDistributionPointNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pnMsg.getDeliveryDate()), 20, ' ') + ABSUtil.rightPad(status, 20, ' ') + ABSUtil.rightPad(status, 20, ' '));
                    }
                    errors++;
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_process_note"));
                }
                // Increments the step
                proxyPL.incrementBar();
            }
            // Runs once, after all notes, for the route controls gathered from processed notes.
            if (rcList.size() > 0) {
                pdRouteControl.updatePackingStatusAfterPNProcessing(trans, rcList);
            }
            proxyPL.setMessage(processed + " " + getResourceBundle().getString("notes_processed") + "," + errors + " " + getResourceBundle().getString("errors") + ".");
            
            // When doCommit is false, the transaction is neither committed nor rolled back here;
            // it is only released in the finally block.
            if(doCommit) {
            	trans.commit();
            }

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_process_deliverynotes") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on every path, including after a rollback, and also closes the progress
            // listener.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
        return consNotesToBePrinted;
    }

    /**
     * Returns false when the module lookup fails, after handing the exception to the server
     * handler.
     */
    private boolean hasExportDelNoteInfo() throws ServerArchipelException {
        boolean ret = false;
        try {
            ret = AppServer.getInstance().hasModule("EXPORTDELNOTEINFO");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    /**
     * Returns false when the module lookup fails, after handing the exception to the server
     * handler.
     */
    private boolean hasExportLCTTransactions() throws ServerArchipelException {
        boolean ret = false;
        try {
            ret = AppServer.getInstance().hasModule("LCTTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    /**
     * Checks if a packingnote contains soil count products
     * 
     * @param packingNoteID
     * @return true/false
     * @throws ServerArchipelException
     */
    public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.hasPackingnoteSoilCountProducts(trans, packingNoteID, customerID, deliveryDate);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Checks if a list of packingnotes contain soilcount products
     * 
     * @param packingnotes
     *            : list of packing note objects, could be DTOPackingNote or PackingNote
     * @return true/false
     * @throws ServerArchipelException
     */
    public boolean havePackingnotesSoilCountProducts(ArrayList packingnotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = packingnotes.iterator();
            boolean ret;
            Object pn;
            long id;
            long custID;
            Date pnDate;
            // Stops at the first note that has soil count products. Any element that is not a
            // DTOPackingNote is cast to PackingNote.
            while (it.hasNext()) {
                pn = it.next();

                if (pn instanceof DTOPackingNote) {
                    id = ((DTOPackingNote) pn).getID();
                    custID = ((DTOPackingNote) pn).getCustomerID();
                    pnDate = ((DTOPackingNote) pn).getDeliveryDate();
                } else {
                    id = ((PackingNote) pn).getID();
                    custID = ((PackingNote) pn).getCustomer().getID();
                    pnDate = ((PackingNote) pn).getDeliveryDate();
                }

                ret = deliveryService.hasPackingnoteSoilCountProducts(trans, id, custID, pnDate);

                if (ret) {
                    return true;
                }
            }
            // An empty list yields false.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Gets the On Site Inventory quantity on a date for a plp dp
     * 
     * @param plpdpID
     * @param ldate
     * @return quantity
     * @throws ServerArchipelException
     */
    public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(trans, plpdpID, date);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Gets the On Site Inventory quantity on a date for a plp c
     * 
     * @param plpcID
     * @param ldate
     * @return quantity
     * @throws ServerArchipelException
     */
    public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(trans, plpcID, date);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Checks if a PLPDP could be deleted
     * 
     * @param plpdpID
     * @return true/false
     * @throws ServerArchipelException
     */
    public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Check if the PLPDP is used in more than one standard delivery line
            if (pdStandardDeliveryLine.getLineCountPerPLPDP(trans, plpdpID) > 1) {
                return true;
            }
            // Check if the PLPDP is used in any on site inventory adjust line
            if (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(trans, plpdpID) > 0) {
                return false;
            }
            return true;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Cancels packing notes passed in the list
     * @param pl
     * @param packingNotes
     * @param restoreDV
     * @throws ServerArchipelException
     */
    public void cancelPackingNotes(CallbackObject pl, ArrayList packingNotes, boolean restoreDV) throws ServerArchipelException {
        // Delegates with null as the fourth argument.
        cancelPackingNotes(pl, packingNotes, restoreDV, null);
    }

}
