package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPaymentTransaction;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
	private transient IPDRouteControl pdRouteControl;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDStatus pdStatus;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDInvoiceLine pdInvoiceLine;
	private transient IPDARTransaction pdARTransaction;
	private transient IPDRemitBatch pdRemitBatch;
	private transient IPDFinanceCharge pdFinanceCharge;
	private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private transient IPDCSVExport pdCSVExport;
	private transient IPDWeekStatistics pdWeekStatistics;
	private transient IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	private transient IPDPaymentTransaction pdPaymentTransaction;

	public RemitBatch addAndGetRemitBatch(long status_id) throws ServerArchipelException {
		Transaction trans=null;
		RemitBatch rb = new RemitBatch();
		rb.setBusinessUnit(getSession().getCurrentBusinessUnit());
		rb.setStatus(new Status(status_id));
		// The batch date is the current moment, reduced to a java.sql.Date; the total starts at
		// zero and grows as remittances are added.
		rb.setBatchDate(new Date(Calendar.getInstance().getTime().getTime()));
		rb.setTotalAmount(0d);
		long id=0L;
		try {
			// we add the rb
			id = pdRemitBatch.create(rb);
			rb.setID(id);
			//get back so we have the defaults
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRemitBatch.loadInfo(trans, rb);
			// The status object only held an id until this call fills in its details.
			pdStatus.loadInfo(trans, rb.getStatus());

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			// On any failure the caller gets null rather than a half-built batch; note the batch
			// row may already have been created by then.
			return null;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return rb;
	}

	public RemitBatch getRemitBatchWithRoute(long remitBatchID) throws ServerArchipelException {
		Transaction trans=null;
		RemitBatch rb = new RemitBatch(remitBatchID);

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdRemitBatch.load(trans, rb);
			pdRemitBatch.getMinRouteForRemitBatch(trans, rb);

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			return null;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return rb;
	}

	/**
	 * Checks if total combination is possible
	 * @param sc 
	 * @param ar
	 * @return boolean 
	 */
	public boolean isValidCombination(SelectionCriteria sc, ARTransaction ar) throws ServerArchipelException {
		Transaction trans=null;
		boolean result = true;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The combination is valid only when no matching AR transactions exist yet.
			result = !(pdARTransaction.existsARTransactions(trans, sc, ar));
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			// If the lookup fails, result is still true, so an error reports the combination as
			// valid.
			return result;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public ArrayList generateDirectClientInvoicesForBatches(CallbackObject pl, BusinessUnit invoiceBU, ArrayList batches, long linvoiceDate, String calledFromDialog) throws ServerArchipelException {
		// The invoice date arrives as a long so it can cross the service boundary, and is turned
		// back into a date here.
		java.sql.Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
		// A new generator is made per call and bound to the current session.
		return new InvoiceGenerator(getSession()).generateDirectClientInvoicesForBatches(pl, invoiceBU, batches, invoiceDate, calledFromDialog);
	}
	
	public ArrayList getInvoicesToPrintForBatches(ArrayList batches) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoicesToPrintForBatches(trans, batches);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction (trans);
		}
	}
	
	public HashMap getWriteOffTransForUnappyPayment(long artrans_ID, boolean isPayment, long debitARTransactionID)throws ServerArchipelException {
		Transaction trans=null;
		HashMap debitTransWithWriteOffs =null;
		ArrayList arWriteOffs = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession()); 
			// The result of this call is not kept; the returned map is built only from the lookups
			// below.
			pdARTransaction.getMinInfo(trans, artrans_ID);
			//the artrans_ID changes depending on our start position
			if(isPayment){
				debitTransWithWriteOffs = new HashMap();
				arWriteOffs = null;
				//if we are at a payment we loop over all debits and look for writeoffs
				ArrayList appliedDebits = pdARTransaction.getAppliedDebits(trans, artrans_ID, 0);
				if (appliedDebits != null) {
					Iterator it = appliedDebits.iterator();
					ARTransaction at;
					while (it.hasNext()) {
						at = (ARTransaction)it.next();
						arWriteOffs = pdARTransaction.getWriteOffTransaction(trans, at.getID(), false);
						// Debits without write-offs are left out of the map, so the map may be
						// empty but is never null on this path.
						if(arWriteOffs!=null && arWriteOffs.size() > 0){
							debitTransWithWriteOffs.put(at.getID(), arWriteOffs);
						}
					}
				}
			}
			else{
				//if we are at a specific debit we simply look at that one
				ArrayList atCredit = pdARTransaction.getWriteOffTransaction(trans, debitARTransactionID, false);
				// Unlike the payment path, an empty write-off list is still stored here, and the
				// map stays null when the lookup returns null.
				if (atCredit != null){
					// debitTransWithWriteOffs is always null at this point, so the map is created
					// whenever there is something to store.
					if(debitTransWithWriteOffs ==null) debitTransWithWriteOffs = new HashMap();
					debitTransWithWriteOffs.put(debitARTransactionID, atCredit); 
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return debitTransWithWriteOffs;
	}

	/** getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc)
	 * return ArrayList of ARTransaction 
	 */
	public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Exceptions from the query reach the caller after the transaction is released.
			return pdARTransaction.getARTransactionsForOpenChargesInApplyCash(trans,sc);
		} finally{	
			TransactionManager.getInstance().releaseTransaction (trans);
		}
	}



	//CSV exports//////////////////	
	public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int  appendixCsvType) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = new ExportInvoiceAppendixToCSV(getSession());
		exportInvoiceAppendixToCSV.prepareExport(invoiceHeader, csvExportSessionNo,decimals,appendixCsvType);
	}

	public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = new ExportInvoiceAppendixToCSV(getSession());

		// Values from an earlier export are reset first so this export starts from a clean state.
		exportInvoiceAppendixToCSV.resetValuesForExportToCostsPerWearerCSV();
		exportInvoiceAppendixToCSV.exportToCSV(csvExportSessionNo);
	}	

	public long getCsvExportSessionNo() throws ServerArchipelException{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCSVExport.getCsvExportSessionNo(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			// -1 tells the caller that no session number could be fetched.
			return -1L;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public void exportInvoicesClieop03(CallbackObject co, ArrayList selectedBUs, java.util.Date fromInvoiceDate, 
			java.util.Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber,	java.util.Date  processDate, boolean reSend) 
	throws ServerArchipelException {
		Transaction trans=null;
		ProxyCallbackProgressListenerWithLogger proxy=null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportAutomaticCollectionFileClieop03Form", "ExportAutomaticCollectionFileClieop03", getSession(), true);
			
			ExportAutomaticCollectionFileClieop03 exporter = new ExportAutomaticCollectionFileClieop03(getSession(), trans, proxy);
			
			exporter.startExport(selectedBUs, fromInvoiceDate, toInvoiceDate, fromInvoiceNumber, toInvoiceNumber, processDate, reSend);


			// The export runs in one transaction that is committed only after startExport returns,
			// so a failure part way leaves nothing of the run stored.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			if (trans != null)
				trans.rollback();
			if (proxy!=null)
				proxy.endProcess(getSession());
			return;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	/**
	 * Unlike most methods here, this one declares Exception, though errors in the query are
	 * handled and turned into a null result.
	 */
	public DTOExportData getRecordsForExportWeekStatistics(CallbackObject co, ArrayList allBuIDs, long minBillTo,
			long maxBillTo, int rWeek,int year) throws Exception  {
		Transaction trans=null;
		ProxyCallbackProgressListenerWithLogger proxy=null;
		DTOExportData data=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics", getSession(), true);
			data = pdWeekStatistics.getRecordsForExportWeekStatistics(trans, allBuIDs, minBillTo, maxBillTo, rWeek, year);	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			if (proxy!=null)
				proxy.endProcess(getSession());
			// On failure data is still null, so the caller receives null.
			return data;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return data;
	}


	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.getCostCenterInvoiceLines(trans, invoiceLineID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			return null;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.getCostCenterIdFromCostCenterInvoiceLines(trans, invoiceHeaderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e); 
			// -1 marks that no cost center id could be read.
			return -1L; 
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans); 
		} 
	} 

	public void  removeFinanceChargesForCustomer() throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// No commit follows, so whether the removal is kept depends on what releaseTransaction
			// does with the open transaction.
			pdFinanceCharge.removeFinanceChargesForCustomer(trans);	

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e); 
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans); 
		} 
	}

	public long existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The outstanding finance charge date is returned as a long so it can cross the
			// service boundary; -999 below means the check failed.
			return ABSUtil.fromDateToLong(pdFinanceCharge.existOutstandingFinanceChargesForCustomer(trans));	

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			TransactionManager.getInstance().releaseTransaction (trans); 
		}
		// Reached only when an exception was handled above.
		return -999L;

	}

	public ArrayList getDetailsAllRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			return pdRouteControl.dynamicGetCollection(trans, sc);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);		
			return null;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public RouteAssistantTransaction loadRATforPermanentStopChange( long rat_ID) throws ServerArchipelException {
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			return pdRouteAssistantTransaction.loadRATforPermanentStopChange(trans, rat_ID);

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);		
			return null;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	public ArrayList getRouteStops(long route_ID,long dateActive) throws ServerArchipelException {
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			// dateActive is a long and is turned into a date for the query.
			return pdRouteAssistantTransaction.getRouteStops(trans, route_ID, ABSUtil.fromLongToDate(dateActive));


		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);		
			return null;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException {
		Transaction trans=null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteStop.createNewPermanentRouteStop(trans,rat);
			// The new permanent stop is stored only when commit succeeds; errors are handled and
			// the caller gets no exception from this method.
			trans.commit();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}
	

	public PersistentObject getPaymentTransaction(long id) throws ServerArchipelException {
		Transaction trans =null;
		PaymentTransaction pt = new PaymentTransaction(id); 

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			pdPaymentTransaction.load(trans,pt);
			return pt; 

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);		
			// On failure the payment transaction is returned holding only its id, never null.
			return pt;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}


	/**
	 * Errors here are not handled locally; they reach the caller after the transaction is
	 * released.
	 */
	public ArrayList getAllPaymentTransactions(SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException { 
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPaymentTransaction.getCollection(trans, sc, isNew, isCorrected, isError, isProcessed);
		}finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		} 
	}  

	public void updatePaymentTransaction(PersistentObject obj) throws ServerArchipelException {
		Transaction trans=null;
		try {
			PaymentTransaction pt = (PaymentTransaction)obj;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPaymentTransaction.store(trans,pt);

			// Commit follows store in the same transaction, so the change is saved only if both
			// succeed; exceptions go to the caller.
			trans.commit();
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public void importReconciliationFile(String remark, long dialog_id) throws ServerArchipelException
	{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.importReconciliationFile(trans,remark,dialog_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}

	}

	public void importNotReconciliatedPayments(String remark, long dialog_id) throws ServerArchipelException
	{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.importNotReconciliatedPayments(trans,remark,dialog_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}

	}

	public long exportCustomerData(long dialog_id, boolean notexported,	String minbucode, String maxbucode, long mincustomer,
			long maxcustomer, long mindate, long maxdate) throws ServerArchipelException {
		Transaction trans=null;
		// Starts at -1 so a caller can tell that no process job id came back from the export.
		long abslogprocessjobid = -1;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			abslogprocessjobid = pdInvoiceHeader.exportCustomerData(trans, dialog_id, notexported, minbucode, maxbucode,
					mincustomer, maxcustomer, ABSUtil.fromLongToDate(mindate), ABSUtil.fromLongToDate(maxdate));

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
			// the job id is returned even when handling the error throws
			return abslogprocessjobid;
		}
	}
	
	public void exportInvoiceData(boolean notexported,	String minbucode, String maxbucode, long mincustomer,
			long maxcustomer, long mindate, long maxdate, long abslogprocessjobid) throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdGenericInvoiceHeaderForExport.exportInvoiceData(trans, notexported, minbucode, maxbucode,
					mincustomer, maxcustomer, ABSUtil.fromLongToDate(mindate), ABSUtil.fromLongToDate(maxdate), 
					abslogprocessjobid);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public void processPaymentTransaction(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{		
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The payment procedure works inside this transaction; this method does not commit, so
			// committing is left to the procedure.
			new PaymentTransactionProcedures(getSession()).processPaymentTransaction(pl, trans, 
					paymentTransactions, remark, pdInvoiceHeader);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}

	}

	public void processOpenCredit(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{		
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same transaction handling as processPaymentTransaction, only for open credits.
			new PaymentTransactionProcedures(getSession()).processOpenCredit(pl, trans, 
					paymentTransactions, remark, pdInvoiceHeader);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}
	
	public boolean hasCreditedInvoiceLines(long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException
	{
		Transaction trans=null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.hasCreditedInvoiceLines(trans, parentInvoiceID, useForPartialCrediting);
		}catch (Exception ex) {
			// Errors are only logged, and the caller sees false, as if no lines were credited.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return false;
		}finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	public void addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, ArrayList invoiceComments) throws ServerArchipelException {
		
		// The two-argument form always credits the full invoice, passing isPartlyCredited as
		// false.
		this.addManualCreditInvoiceHeader(originalInvoiceHeader, invoiceComments, false);
	} 
	
	public void addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, ArrayList invoiceComments, boolean isPartlyCredited) throws ServerArchipelException { 
		Transaction trans=null;
		try { 
			trans = TransactionManager.getInstance().getTransaction(getSession());
			originalInvoiceHeader.getID();
			ArrayList invLines = originalInvoiceHeader.getInvoiceLines();
			// Nothing is credited for an invoice without lines; the method returns silently, and
			// finally still releases the transaction.
			if(invLines == null || invLines.size()==0)
				return;
			
			billingService.addManualCreditInvoiceHeader(trans, originalInvoiceHeader, false, true, invoiceComments,isPartlyCredited);	
			
			trans.commit();
		} catch (Exception e) {
			// Rollback happens before the handler runs, so any partial credit invoice is undone
			// before the error is reported.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle (e);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction (trans);
		}
	}
}
