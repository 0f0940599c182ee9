package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDDepot;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service()
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr{
     

	// billing
	private transient IPDRouteControl pdRouteControl;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDTurnoverGroup pdTurnoverGroup;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDDepot pdDepot;
	private transient IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
	private transient IPDStop pdStop;
	private transient IPDRoute pdRoute;
	
  	/**
  	 * updates invoice line and invoice header amounts incl. shape prices
  	 * updates total specialcharges value (not vat) of invoiceheader also when minimuminvoicecharge
  	 **/
  	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
  		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
  		    specialOrderMaintenance.updateSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
  		} catch (Exception ex) {
  		    ExceptionHandlerServer.handle(ex);
            return;
  		}
	}
  	
  	/**
  	 * deletes an invoice line of a special order
  	 * updates the special charges of the invoiceheader when requested
  	 **/
  	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException {
  		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
  		    specialOrderMaintenance.deleteSpecialOrderLine(packingNote, invoiceLine, updateSpecialCharges);
  		} catch (Exception ex) {
  		    ExceptionHandlerServer.handle(ex);
            return;
  		}
	}

	/**
	 * The packing note is reloaded by id even when the status update failed and the handler
	 * returned normally, so the caller always receives the stored state.
	 */
	public PackingNote updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			specialOrderMaintenance.updateSpecialOrderStatus(packingNote, statusCode);
		} catch(Exception ex) {
		    ExceptionHandlerServer.handle(ex);
		}
		
		return getPackingNoteForSpecialOrder(packingNote.getID());
	}

	public long getSpecialOrderID(long customerID, long ldeliveryDate, String referenceNumber) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate( ldeliveryDate); 
		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			return specialOrderMaintenance.getSpecialOrderID(customerID, deliveryDate, referenceNumber);
		} catch(Exception ex){
		    ExceptionHandlerServer.handle(ex);
        }
		// 0 is returned when the lookup throws and the handler does not rethrow, so callers must
		// treat 0 as "not found".
		return 0L;
	}
    
    public long getMinInvoiceDate() throws ServerArchipelException {
        Transaction trans = null;
        
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return ABSUtil.fromDateToLong(pdInvoiceHeader.getMinInvoiceDate(trans));
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // This returns the long form of a null date whenever loading fails, which is the same
        // value the no-date overloads of printStatements pass in.
        return ABSUtil.fromDateToLong(null);
    }
    
    
    public void printInvoices(CallbackObject pl,ArrayList invoiceIDList, boolean sortingType, boolean passIDs) throws ServerArchipelException {
        printInvoices(pl, invoiceIDList, sortingType, passIDs, null);
    }

    /**
     * The invoice layout is chosen by comparing the company short name with customer codes,
     * ignoring case. Any company that does not match uses the default text-file printer.
     */
    public void printInvoices(CallbackObject pl,ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException {
        try{
			String companyName = AppServer.getInstance().getCompanyShortName(); 
        	
        	if (CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
	            new PrintAmeriPrideInvoiceToTextFile(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
	        } else if (CustomerCode.LEE.getCode().equalsIgnoreCase(companyName)) {
                new PrintInvoiceToTextFileLeef(getSession(),false,null).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
            } else if (CustomerCode.PCO.getCode().equalsIgnoreCase(companyName)) {
             	new PrintInvoiceToTextFileParis(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
		    } else if (CustomerCode.UNI.getCode().equalsIgnoreCase(companyName)) {
		        new PrintInvoiceToTextFileUnitex(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
		    } else {
		        new PrintInvoiceToTextFile(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
		    }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    public void printPickUpSlips(CallbackObject pl,ArrayList invoiceNumbersList) throws ServerArchipelException {
        try{
            new PrintAmeriPridePickUpSlipsToTextFile(getSession(), this).printPickUpSlips(pl, invoiceNumbersList);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    public void printBagTags(CallbackObject pl,ArrayList invoiceNumbersList) throws ServerArchipelException {
        try{
            new PrintAmeriPrideBagTagsToTextFile(getSession()).printBagTags(pl, invoiceNumbersList);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    
    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType) throws ServerArchipelException {
        printRouteSettlement(pl, routeControlIDList, sortingType, null);
    }
	        
    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType, String dialogCode) throws ServerArchipelException {
        try{
            new RouteSettlementReportGenerator(getSession()).printRouteSettlement(pl, routeControlIDList, sortingType, dialogCode);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    public void printSoilTicket(CallbackObject pl,ArrayList soilTicketIDList, long languageID) throws ServerArchipelException {
        printSoilTicket(pl, soilTicketIDList, languageID, null);
    }
	        
    /**
     * HUE and LEE print soil tickets to text files; every other company uses the report generator.
     */
    public void printSoilTicket(CallbackObject pl,ArrayList soilTicketIDList, long languageID, String dialogCode) throws ServerArchipelException {
        try{
            // Lee,hue soilticket
            String companyName = AppServer.getInstance().getCompanyShortName(); 
            
            if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName)) {
		        new PrintSoilTicketToTextFileHUE(getSession()).printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
		    } else if (CustomerCode.LEE.getCode().equalsIgnoreCase(companyName)) {
		        new PrintSoilTicketToTextFile(getSession()).printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
		    } else {
		    	new SoilTicketReportGenerator(getSession()).printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
		    }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    public void printStatements(CallbackObject pl,ArrayList statementNumberList, int sortingType,boolean attachInvoices) throws ServerArchipelException {
        printStatements(pl, statementNumberList, sortingType, attachInvoices,ABSUtil.fromDateToLong( null));
    }

    public void printStatements(CallbackObject pl,ArrayList statementNumberList, int sortingType,boolean attachInvoices, long printInvoiceDate) throws ServerArchipelException {
        printStatements( pl, statementNumberList, sortingType, attachInvoices, printInvoiceDate, null);
    }

    /**
     * Only LEE uses attachInvoices and the print date. The default statement printer ignores both.
     */
    public void printStatements(CallbackObject pl,ArrayList statementNumberList, int sortingType,boolean attachInvoices, long printInvoiceDate, String dialogCode) throws ServerArchipelException {
    	Date printDate = ABSUtil.fromLongToDate(printInvoiceDate) ;
        try{
            String companyName = AppServer.getInstance().getCompanyShortName();
            if (CustomerCode.LEE.getCode().equalsIgnoreCase(companyName)) {  // only for Lee
                new PrintStatementToTextFileLeef(getSession()).printStatements(pl, statementNumberList, sortingType, attachInvoices, printDate, dialogCode);
            } else {
                // The sortingType passed here is an int, unlike the boolean used for invoices and
                // route settlements.
                new PrintStatementToTextFile(getSession()).printStatements(pl, statementNumberList, sortingType, dialogCode);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }
    
   public ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStop.getCollection(trans, sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop);
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

	public void createSoilTickets(CallbackObject pl, ArrayList routeControls) throws ServerArchipelException {
		createSoilTickets(pl, routeControls, null);
	}

	public void createSoilTickets(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException {
		// Unlike the other entry points, this call has no catch, so exceptions reach the caller
		// unhandled.
		new SettlementAndSoilCountProcessing(getSession()).createSoilTickets(pl, routeControls, dialogCode);	
	}
	
	 public ArrayList getAllTurnoverGroupsWithSpLedgerAcc(long countryID, long marketSegmentID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allTurnoverGroupsWithSpLedgerAcc = new ArrayList();
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            SelectionCriteria sc = new SelectionCriteria();
            // Only active turnover groups are loaded. The ledger accounts of each group are then
            // replaced by those specific to the given country and market segment.
            sc.addCondition("active", 1, "Y", 9);
            ArrayList allTurnoverGroups = pdTurnoverGroup.getCollection(trans, sc, false);
            Iterator it = allTurnoverGroups.iterator();
            while(it.hasNext()){
                TurnoverGroup tg = (TurnoverGroup)it.next();
                tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(trans, countryID, marketSegmentID, tg.getID()));
                allTurnoverGroupsWithSpLedgerAcc.add(tg);
            }
            return allTurnoverGroupsWithSpLedgerAcc;
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // null instead of a partly filled list is returned when any load fails.
        return null;
    }
    
    public void storeAllSpecificLedgerAccounts(ArrayList specificLedgerAccounts) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdLedgerAcctsPerTurnovergroup.storeAllSpecific(trans, specificLedgerAccounts);
            // All ledger accounts are stored in one transaction, and any failure rolls back the
            // whole list.
            trans.commit();
        }catch (Exception ex) {
            if (trans != null) trans.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public TurnoverGroup getTurnoverGroupWithSpLedgerAcc(long countryID, long marketSegmentID, long turnoverGroupID) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            TurnoverGroup tg = new TurnoverGroup(turnoverGroupID);
            pdTurnoverGroup.loadInfo(trans, tg);
            tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(trans, countryID, marketSegmentID, tg.getID()));
            return tg;
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }
	
	public int cancelGeneratedInvoices(CallbackObject pl,ArrayList routeControls) throws ServerArchipelException {
		return cancelGeneratedInvoices(pl,routeControls, null);  
	}
	
	/**
	 * Cancels the invoices of each route control in one transaction and returns how many manual
	 * invoices were found across all route controls. A failure on a single invoice only sets the
	 * error flag for its route control; only a ServerArchipelException rolls back the whole run.
	 */
	public int cancelGeneratedInvoices(CallbackObject pl,ArrayList routeControls, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CancelGeneratedInvoices", getSession(), true);
		
		Transaction trans = null;
		int countManualInvoices = 0;
		int cancelRedeliveryInvoice = 0;
		try {
			// CANCELREDELIVERYINVOICE picks the mode: 0 loads invoices by route control id alone,
			// 1 disconnects redelivery invoices from the route control, and any value above 1
			// lists them as skipped. If the setting cannot be read, the mode falls back to 0.
			cancelRedeliveryInvoice = AppServer.getIntSettingValue("CANCELREDELIVERYINVOICE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CANCELREDELIVERYINVOICE");
			cancelRedeliveryInvoice = 0;
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();

			Iterator it = routeControls.iterator();
			proxyPL.setNoOfUnitsBar(routeControls.size());
			while (it.hasNext()) {
				RouteControl rc = (RouteControl)it.next(); 

				// get info for route control
            	pdRouteControl.loadInfo(trans, rc);
            	pdRoute.loadInfo(trans, rc.getRoute());
            	
            	proxyPL.setMessage(getResourceBundle().getString("msgRoute_control_from_date") + " " + rc.getDrivingDate() + " " + getResourceBundle().getString("msgRoute") + " " + rc.getRoute().getRouteNumber());
            	ArrayList generatedInvoices = null;
		        ArrayList manualInvoices = null;
		        ArrayList reDelivInvoices = null;
            	
				// load all invoices for that route_control
            	if (cancelRedeliveryInvoice == 0) {
            		generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(trans, rc.getID());
		            manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(trans, rc.getID());
            	} else {
            		// With the setting other than 0, the lookup also uses the driving date, and
            		// redelivery invoices are loaded only when the value is positive. A negative
            		// value therefore takes this branch but never cancels or disconnects
            		// redeliveries.
            		generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(trans, rc.getID(), rc.getDrivingDate(), false);
		            manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(trans, rc.getID(), rc.getDrivingDate(), false);
		            if (cancelRedeliveryInvoice > 0) reDelivInvoices = pdInvoiceHeader.getRedelivInvoiceHeaders(trans, rc.getID(), rc.getDrivingDate());
            	}
            	
		        boolean noGeneratedInvoices = ((generatedInvoices==null) || (generatedInvoices.size()==0));
		        boolean noManualInvoices = ((manualInvoices==null) || (manualInvoices.size()==0));
		        boolean noRedeliverInvoices = ((reDelivInvoices==null) || (reDelivInvoices.size()==0));
		        
				// When a route control has no invoices, its fields are still cleared, so running
				// the cancel twice leaves the route control in the same state.
				if(noGeneratedInvoices && noManualInvoices && noRedeliverInvoices) { // no invoices, clear fields in route_control and continue with next RC
					proxyPL.setMessage("\t" + getResourceBundle().getString("msgNo_generated_invoices.")); 
					pdRouteControl.updateRouteControlAfterCancelInvoice(trans, rc.getID());
					proxyPL.incrementBar();	// go to next RC
					continue;
				}
				
				// there are invoices
				// 1) Reset Route Control link on manual invoices
				int countInvoices = 0;
				if (!noGeneratedInvoices) countInvoices += generatedInvoices.size();
				if (!noManualInvoices) countInvoices += manualInvoices.size();
				// Only manual invoices count toward the return value; generated and redelivery
				// invoices only size the progress sub-bar. For example, 3 generated and 2 manual
				// invoices give a sub-bar of 5 and add 2 to the result.
				if (!noManualInvoices) countManualInvoices += manualInvoices.size(); 
				if (!noRedeliverInvoices) countInvoices += reDelivInvoices.size();
				proxyPL.setNoOfSubunitsBar(countInvoices);
				
				boolean error = false;
				// This loop reaches manualInvoices even when noManualInvoices is true, so a route
				// control with generated invoices but a null manual list ends up in the outer
				// catch.
				Iterator it3 = manualInvoices.iterator();
				while (it3.hasNext()) {
					InvoiceHeader ih = (InvoiceHeader)it3.next();
					try {
						// Manual invoices are not cancelled. They are only unlinked from the route
						// control so they survive the cancel.
						pdInvoiceHeader.disconnectIHFromRC(trans, ih, true);
						proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgDisconnected")); 
					} catch (Exception e) {
						error = true;
						proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + ih.getInvoiceNumber() + " " + e.getMessage()); 
						ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
					}
					proxyPL.incrementSubUnitsBar();
				}
				
				// 2) Cancel generated invoices
				Iterator it2 = generatedInvoices.iterator();
				while (it2.hasNext()) {
					InvoiceHeader ih = (InvoiceHeader) it2.next();
					try {
    					// Generated invoices are cancelled through billingService inside the
    					// shared transaction. A failure is logged and the loop moves on to the
    					// next invoice.
    					billingService.cancelInvoiceHeader(trans, ih);
						proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgCancelled")); 
					} catch (Exception e) {
						error = true;
						proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_cancel_invoice") + " " + ih.getInvoiceNumber() + " " + e.getMessage()); 
						ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_cancel_invoice"));
					}
					proxyPL.incrementSubUnitsBar();
				}
				
				// 3) Redeliveries
				if (!(noRedeliverInvoices) && cancelRedeliveryInvoice > 0) {
					Iterator it4 = reDelivInvoices.iterator();
					while (it4.hasNext()) {
						InvoiceHeader ih = (InvoiceHeader)it4.next();
						if (cancelRedeliveryInvoice == 1) {
							try { 
								pdInvoiceHeader.disconnectIHFromRC(trans, ih, true);
								proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgDisconnected")); 
							} catch (Exception e) { 
								error = true;
								proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + ih.getInvoiceNumber() + " " + e.getMessage()); 
								ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
							}
						} else {
							proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgSkipped")); 
						}
						proxyPL.incrementSubUnitsBar();
					}
				}

				// The route control is reset only when every invoice for it succeeded, so a partly
				// failed route control keeps its links and can be cancelled again.
				if (!error) pdRouteControl.updateRouteControlAfterCancelInvoice(trans, rc.getID());
				proxyPL.incrementBar();
			} // while
			// Totals for all passed route controls are recalculated once after the loop, including
			// route controls that had errors or no invoices, and before the commit.
			pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(trans, routeControls);
			trans.commit();
		} catch (ServerArchipelException e) {
			if (trans != null)
				trans.rollback();
			proxyPL.setMessage("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress listener is closed and the transaction released even on failure.
			// Exceptions other than ServerArchipelException pass through without a rollback here.
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return countManualInvoices;
	}

	/**
	 * This returns null when the customer has no stop on the route. The depot is loaded only when
	 * the route has one. Exceptions are not passed to the handler and go straight to the caller.
	 */
	public RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			RouteStop rs = pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID);
			if (rs != null) { 
				pdRouteStop.load(trans, rs);
				if (rs.getRoute().getDepot() != null) { 
					pdDepot.loadInfo(trans, rs.getRoute().getDepot());
				}
			}
			return rs;
		} finally {
			// The transaction is released only when it was obtained, because getTransaction may
			// throw before the assignment.
			if (trans != null) { 
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
 
	public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate) throws ServerArchipelException {
		// The trailing five flags are fixed here: the first is true and the other four are false.
		return this.getConsolidatedInvoicesToPrint( pl,  onlyPrint,  linvoiceDate,  clusterID,  frequencyID,  minCustomerNumber,  maxCustomerNumber,  fromInvoiceNumber,  toInvoiceNumber,  lfromInvoiceDate,  ltoInvoiceDate,  excludeCustomersInCluster,  lTestInvoicesDate, true, false, false, false, false);
	}
		
}
