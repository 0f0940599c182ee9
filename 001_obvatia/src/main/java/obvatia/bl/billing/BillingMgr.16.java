package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.DownloadRouteData;
import obvatia.bl.webservice.LinenAssist.ImportData;
import obvatia.bl.webservice.LinenAssist.SyncTransData;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ABSSecurityException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager  implements IBillingMgr {	 

	
	
	// ===============================================================
	//	DATA (MANAGED STATE) ACCESS OBJECTS.
	// ===============================================================
	private transient IPDSpecialCharge pdSpecialCharge;
	private transient IPDRouteControl pdRouteControl;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDPlantTurnoverGroup pdPlantTurnoverGroup;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDARTransaction pdARTransaction;
    private transient IPDCustomer pdCustomer;
    private transient IPDCurrency pdCurrency;
    private transient IPDCustomerBillingInfo pdCustomerBillingInfo;
    private transient IPDBusinessUnit pdBusinessUnit;

	@Override
	public void checkInvoicePrintingForWebSecurity(int invoiceType,
			long invoiceNumber, long webCustomerID)
			throws ServerArchipelException {
		// The transaction is only read from here and is never committed, so releasing it in
		// finally is the only cleanup.
		Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            long custID = -1;
            long payByCustID = -1;
            long arTransBillTo = -1;
            try {
            	custID = pdInvoiceHeader.getCustomerInvoiceByNumberAndType(trans, invoiceType, invoiceNumber);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			try {
				payByCustID = pdInvoiceHeader.getPayByCustomerFromInvoiceNumberAndType(trans, invoiceType, invoiceNumber);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			try {
				arTransBillTo = pdARTransaction.getARTransBillToCustID(trans, invoiceNumber);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Each lookup that failed above has been logged and left at -1, so a single successful
			// lookup is enough to continue; only when none of the three finds an owner is the
			// invoice reported as missing. The AR bill-to check uses < 0 while the other two use
			// <= 0, so an AR bill-to ID of 0 still counts as found here.
			if (custID <= 0 && payByCustID <= 0 && arTransBillTo < 0){
				throw new NoDataFoundException("", "");
			}
			// Access is granted when the web customer is the invoice customer, the pay-by customer
			// or the AR bill-to customer. Any one match is enough, and anything else raises a
			// security exception.
			if (custID == webCustomerID || payByCustID == webCustomerID || arTransBillTo == webCustomerID){
				//all OK
			}else{
				throw new ABSSecurityException();
			}
            
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
	}

  	@Override
	public ArrayList generateSalesNotesInvoices(CallbackObject pl,
			ArrayList workOrders, long myDate, String calledFromDialog)
			throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(myDate);

		// With settlement active, the direct generator (US) is used and gets this manager passed
		// in; otherwise the EU generator is used.
		if (AppServer.getInstance().isSettlementActive(getSession())){
			return new InvoiceDirectGenerator(getSession(), this).generateSalesNotesDirectUSInvoices(pl, 
					workOrders, date, calledFromDialog);
		}else{
			return new InvoiceGenerator(getSession()).generateSalesNotesDirectEUInvoices(pl, 
					workOrders, date, calledFromDialog);
		}		
	}


	public PersistentObject getInvoiceHeaderStatementForRemittance(long invoiceNr, boolean invoice) throws ServerArchipelException {		
		Transaction trans = null;
		boolean debtorChanged = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// If no header matches the number, type and current business unit, the loads below run
			// with this ID as returned by the lookup.
			long id = 0;
			if (invoice)
				id = HelperService.getIDByCode(trans,"INVOICEHEADER","INVOICEHEADER_ID","INVOICENUMBER",
						Long.valueOf(invoiceNr),"DOCUMENTTYPE", Integer.valueOf(1), "INVOICEBUSINESSUNIT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getID()));				
		    else
		    	id = HelperService.getIDByCode(trans,"INVOICEHEADER","INVOICEHEADER_ID","INVOICENUMBER",
						Long.valueOf(invoiceNr), "DOCUMENTTYPE", Integer.valueOf(2), "INVOICEBUSINESSUNIT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getID()));		
			ARTransaction arTrans = new ARTransaction();
			InvoiceHeader obj = new InvoiceHeader(id);
			pdInvoiceHeader.loadInfo(trans, obj);
			pdCustomer.loadInfo(trans, obj.getDebtor());
			CustomerBillingInfo cbi = new CustomerBillingInfo(obj.getDebtor().getID());
			try { 
				pdCustomerBillingInfo.loadInfo(trans, cbi);
			} catch (NoDataFoundException ndfe) {
				cbi = null;
			}
			// With no billing info of its own, the invoice customer is replaced by its bill-to
			// customer, and that customer's billing info must exist. A NoDataFoundException on
			// this second load is not caught and goes to the caller.
			if (cbi == null){
				long id_debtor = pdCustomer.getBillToCustomerID(trans, obj.getDebtor().getID());
				obj.setDebtor(new Debtor(id_debtor));
				pdCustomer.loadInfo(trans, obj.getDebtor());
				cbi = new CustomerBillingInfo(obj.getDebtor().getID());
				pdCustomerBillingInfo.loadInfo(trans, cbi);
				debtorChanged = true;
			}else{
				debtorChanged = false;
			}	
			// A pay-by customer, when set, overrides whichever debtor was chosen above. Its debtor
			// becomes the invoice debtor and supplies the billing info used from here on.
			if (cbi.getPayByCustomer() != null){
				pdCustomer.loadInfo(trans, cbi.getPayByCustomer());
				Debtor debtor = cbi.getPayByCustomer().getDebtor();
				pdCustomer.loadInfo(trans, debtor);
				obj.setDebtor(debtor);
				cbi = new CustomerBillingInfo(debtor.getID());
				pdCustomerBillingInfo.loadInfo(trans, cbi);
			}
			obj.getDebtor().setCustomerBillingInfo(cbi);
			pdCurrency.loadInfo(trans, obj.getDebtor().getCurrency());
			// The debtor counts as its own only when the invoice customer had billing info of its
			// own. The pay-by swap above does not change this flag.
			if (debtorChanged)
				obj.getDebtor().setOwnDebtor(false);
			else
				obj.getDebtor().setOwnDebtor(true);
			arTrans.setInvoiceHeader(obj);
			arTrans.setProcessBusinessUnitID(getSession().getCurrentBusinessUnit());
			// Document type 2 is the type looked up when invoice is false. Only for that type are
			// payments loaded and the apply check run; a null payment list marks the document as
			// already paid.
			if (obj.getDocumentType() == 2) {
				arTrans.setPayments(pdARTransaction.findPaymentsForStatement(trans, invoiceNr));
				if (arTrans.getPayments() == null)
					obj.setAlreadyPaid(true);
				pdARTransaction.checkStatementForApply(trans, obj);
			}
			return arTrans;			
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }			
		}
	}
	
	public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long invoiceNr, boolean invoice, boolean loadArtrans, int filterForBU) throws ServerArchipelException {
		Transaction trans = null;
		try {
			ARTransaction ar = null;
		    trans = TransactionManager.getInstance().getTransaction(getSession());
			if (invoice) {
				ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(trans, invoiceNr, 
						1, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);				
			} else{
				ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(trans, invoiceNr, 
						2, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
			}
			// When no AR transaction matches, the header is rebuilt from the invoice tables
			// instead. That path opens its own transaction while this one is still held.
			if (ar == null)
				return (ARTransaction)getInvoiceHeaderStatementForRemittance(invoiceNr, invoice);
			else 
				return ar;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }			
		}
	}
	
	@Override
	public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll,
			BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, 
			long debtorID) throws ServerArchipelException {
		Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);	
		PackingNote deliveryNote;
		Iterator it = deliveryNotes.iterator();
		// Only the first delivery note is checked. When its invoice business unit differs from the
		// one passed in, every note is generated under a session for that unit, so the whole list
		// is assumed to share one invoice unit.
		if (it.hasNext()){
			deliveryNote = (PackingNote)it.next();
			if (invoiceBU.getID() != deliveryNote.getInvoiceBU().getID()){
				pdBusinessUnit.load(deliveryNote.getInvoiceBU());
				// The dummy session takes the caller's user profile so the generator runs with the
				// same user rights, only under the other business unit.
				Session ds = this.makeDummySession(deliveryNote.getInvoiceBU());
				ds.setSysUserProfile(getSession().getSysUserProfile());
				invoiceBU = deliveryNote.getInvoiceBU();
				try {
    				// The nested session is ended in finally, so the outer session is restored
    				// even if generation throws.
    				AppServer.startNestedSession(ds);
    			    return new InvoiceGenerator(ds).generateDirectEUInvoicesForDeliveryNotes(pl, oneInvoiceForAll,
    						invoiceBU, deliveryNotes, invoiceDate, calledFromDialog, tabNr, debtorID);    			    	    			     
    			} finally {
    				AppServer.endNestedSession();
    			}				
			}
		}
		// With an empty list, or when the first note already belongs to the passed unit, the
		// caller's own session is used.
		return new InvoiceGenerator(getSession()).generateDirectEUInvoicesForDeliveryNotes(pl, oneInvoiceForAll,
				invoiceBU, deliveryNotes, invoiceDate, calledFromDialog, tabNr, debtorID);
	}

	@Override
	public void autoOrderRouteStops(long routeID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList routeStops = pdRouteStop.loadAll(trans, routeID);
			// A route with no stops is left as it is and nothing is committed.
			if (routeStops == null || routeStops.size() == 0)
				return;
			Iterator it = routeStops.iterator();
			ArrayList renumberredRouteStops = new ArrayList();
			// Numbering runs 1, 5, 10, 15, which leaves gaps between stops. For example, four
			// stops get 1, 5, 10 and 15.
			int crtStopNr = 1;
			RouteStop routeStop;
			// stops are renumbered 1, 5, 10, 15, ...
			while (it.hasNext()){
				routeStop = (RouteStop)it.next();
				routeStop.setStopNumber(crtStopNr);
				// 'U' marks each stop as an update, so storeAll writes the new numbers back rather
				// than inserting rows.
				routeStop.setDbFlag('U');
				renumberredRouteStops.add(routeStop);
				if (crtStopNr == 1)
					crtStopNr = 5;
				else
					crtStopNr += 5;
			}
			pdRouteStop.storeAll(trans, routeID, renumberredRouteStops, true);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }			
		}
	}

	@Override
	public String getConsolidatedInvoiceLayout(long invoiceID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getConsolidatedInvoiceLayout(trans, invoiceID);
		} finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }		
		}
	}


	
	@Override
	public String getInvoiceLayout(long invoiceID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceLayout(trans, invoiceID);
		} finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }		
		}
	}	
	
	
	@Override
	public boolean existsInvoice(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdInvoiceHeader.existsInvoice(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}	
		
	
	@Override
	public ArrayList getAllSpecialChargesForClientInvoiceCategory()
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdSpecialCharge.getAllSpecialChargesForClientInvoiceCategory(trans);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}
	}	
	
	@Override
	public boolean hasEmployeeTurnOverGroup(long turnoverGroupID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantTurnoverGroup.hasEmployeeTurnOverGroup(trans, turnoverGroupID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}

	@Override
	public void exportInvoicesToRotaform(CallbackObject pl, long minDateL,
			long maxDateL) throws ServerArchipelException {
		try{
			java.sql.Date minDate = ABSUtil.fromLongToDate(minDateL);
			java.sql.Date maxDate = ABSUtil.fromLongToDate(maxDateL);	
			new ExportInvoicesToRotaform(getSession()).exportInvoices(pl, minDate, maxDate);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}		
	}
	
	@Override
	public void exportInvoicesToRotaform(ArrayList invoiceIDs, boolean createLog, boolean createPdfFilesForDocuware) throws ServerArchipelException{
		new ExportInvoicesToRotaform(getSession()).exportInvoices(invoiceIDs, createLog, createPdfFilesForDocuware);
	}
	
	@Override
	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.isRouteControlNotImportedFromPocketPC(trans, routeControlID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}	
	
	@Override
	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		Transaction trans=null;
	    try {
	       	trans=TransactionManager.getInstance().getTransaction(getSession());	           
	       	return billingService.getAdditionalPwbDataForInvoiceAppendix(trans, invoiceID);
	    } finally {
	   		// The release here is not guarded against a null transaction, unlike most methods in
	   		// this class.
	   		TransactionManager.getInstance().releaseTransaction(trans);
	    }   
	}
		
	@Override
	public int getPaymenttypeForPayByCustomer(long payByCustID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getPaymenttypeForPayByCustomer(trans, payByCustID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	
	@Override
	public ArrayList getInvoiceInfoFromPayByListForPrinting(
			long minCustomerNo, long maxCustomerNo,
			long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU
			) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceInfoFromPayByListForPrinting(trans, 
					minCustomerNo, maxCustomerNo, ABSUtil.fromLongToDate(minInvoiceDate),
                    ABSUtil.fromLongToDate(maxInvoiceDate), minBU, maxBU);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	@Override
	public void loadDebtorInfoForPrint(PersistentObject obj) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.loadDebtorInfoForPrint(trans, obj);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}
	
	
	@Override
	public void updateInvoicesForPaidAmount(ArrayList invoices) throws ServerArchipelException {
		Transaction trans=null;
	    try {
	       	trans=TransactionManager.getInstance().getTransaction(getSession());	           
	       	pdInvoiceHeader.updateInvoicesForPaidAmount(trans, invoices);
	       	trans.commit();
	    } finally {
	      	if (trans != null) {
	    		TransactionManager.getInstance().releaseTransaction(trans);
	      	}
	    }   
	}
	
	@Override
	public void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr,
					long lminDate, long lmaxDate, boolean ballInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		Transaction trans = null;		
		java.sql.Date minDate = ABSUtil.fromLongToDate(lminDate);	
		java.sql.Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// When all invoices are selected, both invoice number bounds are set to -1 before the
			// query. The date bounds are still passed on.
			if (ballInvoices) {
				minInvoiceNr = -1;
				maxInvoiceNr = -1;
			}
			ArrayList invoiceList = pdInvoiceHeader.getExportResendPostingToAxapta(trans, minInvoiceNr, maxInvoiceNr, minDate, maxDate);
			// An empty result still shows one finished unit, so the progress bar reaches its end.
			if (invoiceList == null || invoiceList.size() == 0) {
				proxyPL.setNoOfUnitsBar(1);
	            proxyPL.incrementBar();
				return;
			}
			proxyPL.setMessage(getResourceBundle().getString("msgExportPostingsAxapta"));
			Iterator it = invoiceList.iterator();
			InvoiceHeader ih;
			proxyPL.setNoOfUnitsBar(invoiceList.size());
			while(it.hasNext()) {
				ih = (InvoiceHeader) it.next();
				proxyPL.setMessage(getResourceBundle().getString("msgExportInvNumber")+" : "+ih.getInvoiceNumber());
				pdInvoiceHeader.export_AxaptaDK(ih);
	            proxyPL.incrementBar();	
			}							
		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            // endProcess runs in finally so the client's progress display is always closed,
            // including after a cancel or an error.
            proxyPL.endProcess(getSession());
        }
	}	
	
	@Override
	public Customer transferTransactionToBillTo(ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheader_ids) throws ServerArchipelException {
		Transaction trans=null;
		Customer cust = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			cust = pdARTransaction.updateForTransferBillTo(trans, arTransactionIDs, newDebtorID, invoiceheader_ids);
			trans.commit();
		} catch(Exception ex) {
			if (trans != null)
				trans.rollback();	
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) 
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
		
		// This is null when the transfer failed and the handler did not throw.
		return cust;
	}



	
	public void printBagTagsUnitext(CallbackObject pl,	ArrayList routeControls) throws ServerArchipelException{
		// With no dialog code, null is passed as the dialog code.
		printBagTagsUnitext(pl, routeControls, null);
	}

	public void printBagTagsUnitext(CallbackObject pl,	ArrayList routeControls, String dialogCode) throws ServerArchipelException{
		try{
			String companyName = AppServer.getInstance().getCompanyShortName();
			// Bag tags are printed only when the company short name matches the UNI code, ignoring
			// case; for any other company the call does nothing.
			if (CustomerCode.UNI.getCode().equalsIgnoreCase(companyName)){
				ArrayList soilTicketsIDs = this.getSoilTicketIDsForRouteControls(routeControls);
				new PrintBagTagsForUnitex(getSession()).printBagTagsUnitext(pl, soilTicketsIDs, dialogCode);
			}
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	
	
	public ImportData downloadRouteData(DownloadRouteData dataInput) throws ServerArchipelException{
		return new RouteAssistantWebServices(getSession()).downloadRouteData(dataInput);
	}


  	public String uploadData(SyncTransData dataInput) throws ServerArchipelException{
  		return new RouteAssistantWebServices(getSession()).uploadData(dataInput);
  	} 
  	
	@Override
	public void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The export gets this manager's transaction but is not committed here; the
			// transaction is only released.
			new ExportRoutePlanningInfo(getSession(), trans).doExport(pl, year, minWeek, maxWeek);
		} finally {
			if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
		}		
	}
	
	@Override
	public void exportProducts(CallbackObject pl, boolean expProducts,
			boolean expWeighingCat, String minProduct, String maxProduct,
			String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
	    
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ExportToProteus exportToProteus = new ExportToProteus(getSession());
			exportToProteus.exportProductsAndWeighingCat(trans, proxyPL, expProducts, expWeighingCat, minProduct, maxProduct, minWeighingCat, maxWeighingCat, select, activeOnly);
			// Products and weighing categories are committed together only after the whole export
			// succeeds.
			trans.commit();
		} catch (ProcessCancelledException e) {			
    	} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// The rollback comes after the handler, so it runs only if the handler returns rather
			// than throws.
			if (trans != null) { 
			    trans.rollback();
			}	
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
	}


}
