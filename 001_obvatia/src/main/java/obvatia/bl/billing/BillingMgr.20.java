package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

	private transient IPDRouteStop pdRouteStop;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDInvoiceLine pdInvoiceLine;
	private transient IPDARTransaction pdARTransaction;
	private transient IPDRemitBatch pdRemitBatch;

	private transient IPDARTransactionType pdARTransactionType;
	private transient IPDInvoiceAppendix pdInvoiceAppendix;
	private transient IPDCreditCardTransaction pdCreditCardTransaction;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private transient IPDCashApplication pdCashApplication;

	
    /**
     * returns the ARTransactionType for the given usage and the credit flag
     */
	@Override
	public ARTransactionType getARTransactionTypeForUsage(int usage,boolean credit)
	throws ServerArchipelException {
    	Transaction trans=null;
    	ARTransactionType tt = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		tt = pdARTransactionType.getARTransactionTypeForUsage(trans, usage,credit);
    	}
    	catch(Exception ex) {
    		// Errors are only logged; the caller gets null both when no type matches and when the
    		// lookup fails.
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		tt = null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		
		return tt;
    }

    /**
     * stores the closing info (remark) for the given ARTransaction
     */
	@Override
	public void updateARTransInfo(long arTrans_ID, String remark) throws ServerArchipelException {

		Transaction trans=null;
    	
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdARTransaction.updateARTransWithClosingInfo(trans,arTrans_ID,remark);
    		trans.commit();
    	}
    	catch(Exception ex) {
    		// The update is rolled back and the error is only logged, so the caller is not told
    		// that the remark was not stored.
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		if(trans!=null)
    			trans.rollback();
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
		
	}

	@Override
	public void updateCreditCardTransactionStatus(long creditcardtrans_id, int status) 
	throws ServerArchipelException {
    	// There is no catch, so a failure propagates without a rollback, and the transaction is
    	// only released.
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, creditcardtrans_id,status);
    		trans.commit();
    	}
    	finally {
    		if ( trans != null ) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
	}

	@Override
	public void resendBatch(CallbackObject pl, ArrayList credicardTransactions,BusinessUnit bu, RemitBatch rb,
			String dialogCode) throws ServerArchipelException {
	    // All processing is done by ProcessCreditCardTransaction under the current session.
	    // Exceptions go to the handler instead of being logged only.
	    try {
	    	ProcessCreditCardTransaction c = new ProcessCreditCardTransaction(getSession());
	        c.resendBatch(pl,credicardTransactions,bu, rb,dialogCode); 
	    }
	    catch(Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	}


	@Override
	public void refundTransactions(CallbackObject pl, ArrayList transactions, BusinessUnit bu,
			ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, String dialogCode) throws ServerArchipelException {
	    try {
	    	ProcessCreditCardTransaction r = new ProcessCreditCardTransaction(getSession());
	    	r.refundTransactions(pl, transactions, bu, refundARTrans,fullRefund, refundAmount, remark, dialogCode);
	    }
	    catch(Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	}
	

	@Override
	public boolean changePasswordForSFTPAccount(long bu_id, String password,String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The result is committed even when the password was not changed; on any error false
			// is returned, the same as a refused change.
			boolean passwordChanged=pdBusinessUnit.changePasswordForSFTPAccount(trans, bu_id, password, oldPassword,currentTimestamp);
			trans.commit();
			return passwordChanged;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}


	@Override
	public boolean existNotExportedInvStralfors(long oldDebtorID)throws ServerArchipelException {
		// There is no catch here, so lookup errors propagate to the caller and the transaction is
		// still released.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.existNotExportedInvStralfors(trans, oldDebtorID);
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	@Override
	public boolean existNotExportedInvItella(long oldDebtorID)throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.existNotExportedInvItella(trans, oldDebtorID);
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	@Override
	public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.isInvoiceLineCredited(trans,invLineID);
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	@Override
	public boolean checkIfExistsRouteStop(int stopNumber, long dateActive,
			long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteStop.checkIfExistsRouteStop(trans,stopNumber, ABSUtil.fromLongToDate(dateActive), routeID);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// False on error cannot be told apart from a route stop that does not exist.
			return false;
		} 	
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	@Override
	public ArrayList finalizeInvoices(CallbackObject pl, ArrayList selectedManualInvoices, boolean hasWeekStatistics, boolean fromMaintainInvoices) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = null;
		// A null callback is allowed: every progress call below is guarded, so finalization also
		// runs without progress reporting.
		if(pl!=null)
			proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			if(proxyPL!=null)
				proxyPL.startProcess();
			// The progress bar has one unit, which is incremented only after finalization
			// succeeds.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (proxyPL != null)
			    proxyPL.setNoOfUnitsBar(1);

			InvoiceFinalization invoiceFinalization = new InvoiceFinalization(getSession());
			// Only the selected manual invoices are finalized inside this transaction. Both
			// exception flags are true, so errors and warnings are raised to the caller, except
			// IOException, which is logged and turns into a null result.
			ArrayList result = invoiceFinalization.finalizeInvoices(
					 proxyPL
					,trans
					,selectedManualInvoices
					,-1
					,-1
					,-1
					,-1
					,null
					,true //throwEx
					,true //throwWrnEx
					,false //finalizeInvoiceRun
					,true
					,null
					,true //finalizeSelectedInvoice
					,false
					,-1
					,-1
					,false
					,false
					,false
					,false
					,-1
					,null
					,false
					,false
					,hasWeekStatistics
					,fromMaintainInvoices)
			 ;
		
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
			return result;
		} 
		catch(IOException e){
			ExceptionHandlerServer.handleWithLogOnly(e,"Finalize Invoices");
			return null;
		}
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	@Override
	public ArrayList getARTransactionForComboBox(long cct_artransID) throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdARTransaction.getARTransactionForComboBox(trans, cct_artransID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		

	}


	@Override
	public int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.checkInvoiceNumber(trans, invoiceNumber, customerID);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			// On any error 1 is returned, the same value as a real result of 1 from the check, so
			// callers cannot tell a failure from that outcome.
			return 1;
		}
		finally {
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}    		
	}


	@Override
	public RemitBatch checkRemitBatchContainingNewCCT(HashMap noOfCCTPerRB) throws ServerArchipelException {
		Transaction trans=null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// An empty map skips the loop and returns null, the same result as when no batch has
			// grown or an error occurs.
			if (!noOfCCTPerRB.isEmpty()){
				Map.Entry pairs = null;
		        long x = -1;
				Iterator it = noOfCCTPerRB.entrySet().iterator();
		        while (it.hasNext()) {
		        	 pairs = (Map.Entry)it.next();
		        	 x = -1;
		        	  try {
		        		  // Each batch is queried on its own inside this try, so one failing
		        		  // lookup is logged and the remaining batches are still checked.
		        		  x = pdCreditCardTransaction.getNumberOfNewCCTInARemitBatch(trans, ((RemitBatch)pairs.getKey()).getID());
		        	  }
		        	  catch(Exception ex) {
		        		  ExceptionHandlerServer.handleWithLogOnly(ex,"");
		        	  }
		              // Returns the first remit batch whose stored count is below the current
		              // number of new credit card transactions in it, which means new ones were
		              // added since the map was filled. If the count query fails, x stays -1, so
		              // that batch never matches. HashMap order is not defined, so with several
		              // matches the one returned is arbitrary.
		              if  ((Long)pairs.getValue() < x){
		            	  return (RemitBatch)pairs.getKey();
		              }
		        }
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		finally {
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);    	
			}
		return null;
	}
	
	@Override
	public BusinessUnit loadBUforCreditCard(long bu_ID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
	    	return pdBusinessUnit.loadBUforCreditCard(trans,bu_ID);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);    		
		}
	}
	

	@Override
	public void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType, String remarkText, int action, BusinessUnit bu, String dialogCode) throws ServerArchipelException {
		try {
			ProcessCreditCardTransaction cancel = new ProcessCreditCardTransaction(getSession());
			cancel.cancelTransaction(pl, parentCreditCardTrans, arTransType, remarkText, action, bu, dialogCode);
		} 
		catch(Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	}
	
	@Override
	public SoilCount getSoilCountForInternalCalc(long dipID, 
			long customerID,
			long ldate,
			boolean loadCirculatingInventory
			,BusinessUnit processingBU
			,boolean fromSoilCountEntryPerCons
			,boolean calledFromCleanroomBatch
			,long washingProcessID) 
	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SettlementAndSoilCountProcessing sscp = new SettlementAndSoilCountProcessing(getSession());
			return sscp.getSoilCountForInternalCalc(trans,
					dipID,
					customerID,
					ldate,
					loadCirculatingInventory,
					processingBU,
					fromSoilCountEntryPerCons,
					calledFromCleanroomBatch, 
					washingProcessID);
		} 
		finally {
			// The transaction is released without a null check, so a failure in getTransaction
			// leads to releaseTransaction(null) here. No exception is caught, so failures reach
			// the caller.
			TransactionManager.getInstance().releaseTransaction(trans);    	
		}
	}

	
	@Override
	public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc)throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceAppendix.getCollectionForDirectInvoiceAppendixes(trans,sc);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);    		
			}
		}
	}


	@Override
	public void exportAccPac(CallbackObject pl) throws ServerArchipelException {

		long absLogProcessJobPartID = -1;
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		Transaction trans = null;
		String folderName = null;
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			try {
				proxyPL.startProcess();

				proxyPL.setNoOfUnitsBar(1);

				settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
				folderName = AppServer.getStringSettingValue("FINEXPORTDIRECTORY");
				
				
				// A missing workstation or user profile is recorded as -1 in the log job.
				long workstation_id = getSession().getWorkstation()!=null? getSession().getWorkstation().getID():-1;
				long systemUser_ID = getSession().getSysUserProfile()!=null? getSession().getSysUserProfile().getID():-1;
				AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(
																						"MaintainARInvoices",
																						getSession().getCurrentBusinessUnit().getPlant().getID(), 
																						workstation_id, 
																						systemUser_ID
																						);				
				
				// With no log job, the ID stays -1 and the log file is created without a job.
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}

				try {
					logProcessing = new ScheduledProcessLogFile( "Export invoices to Accpac", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
				} catch (ServerArchipelException e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1,"");
				}
				
				
				// logProcessing stays null when the ScheduledProcessLogFile constructor throws,
				// because that exception is only logged, so this line then throws a
				// NullPointerException; the outer finally still ends the progress listener and
				// releases the transaction.
				absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

				trans = TransactionManager.getInstance().getTransaction(getSession());
				
				Map<Integer, Object> mapResult = pdInvoiceHeader.callAccPacExport(trans, absLogProcessJobPartID);
				// The export result map is keyed by position: key 5 holds the status code, where 0
				// means success, key 4 holds the error text, key 6 the export file name part of
				// the message and key 7 the invoice count text. Key 5 must be present, or unboxing
				// the null throws.
				int result = (Integer)mapResult.get(5);
				if (result != 0) {
					proxyPL.setMessage((String)mapResult.get(4)); //error message
				}
				else {
					proxyPL.setMessage(getResourceBundle().getString("msgCreateExportFile") + " " + mapResult.get(6) + ".");
					proxyPL.setMessage(getResourceBundle().getString("msgInvoiceExp") + mapResult.get(7));    		
				}
				proxyPL.incrementBar();

			} 
			catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			// Cleanup runs even when the export fails: the progress listener is ended first, then
			// the log file is closed, then the transaction is released. Any exception in these
			// steps is passed to the handler so it does not hide the original one.
			try {
				proxyPL.endProcess(getSession());
				if(logProcessing!=null)
					logProcessing.end();

				
	    		if(trans!=null)
	    			TransactionManager.getInstance().releaseTransaction(trans);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		} 

	}
	
	/**
	 * Constructs a Dummy Session for the given businessunit
	 */
	private Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
		// The dummy session is built for the plant of the business unit and is then narrowed to
		// the given unit.
		Session ds = AppServer.getInstance().createDummySession(businessUnit.getPlant());
		ds.setBusinessUnit(businessUnit);
		return ds;
	}


	@Override
	public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(
			long businessUnitID, long customerID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRemitBatch.isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(trans, businessUnitID, customerID);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	@Override
	public ArrayList getAppliedCashApplications(long artransactionID) throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdCashApplication.getAppliedCashApplications(trans, artransactionID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		
	}


	@Override
	public CashApplication getDiscountDebit(long paymentID)throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdCashApplication.getDiscountDebit(trans, paymentID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		
	}


	@Override
	public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdInvoiceLine.getCollectionForClientRestExcessAmounts(trans, sc);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}


	@Override
	public void generateClientExcessAmountInvoices(CallbackObject pl, ArrayList customers, long invoiceDate) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
	    	InvoiceGenerator invoiceGenerator = new InvoiceGenerator(getSession());
	    	invoiceGenerator.generateClientExcessAmountInvoices(trans, proxyPL, customers, ABSUtil.fromLongToDate(invoiceDate));
		} 
		catch (ProcessCancelledException e1) {
			//do nothing
		} 
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
    	finally {
    		// The transaction is released without a null check, so it is also called with null if
    		// getTransaction failed. A cancelled process is caught above and ignored, so
    		// cancelling ends without an error and whatever the generator already did is left as
    		// it is.
    		TransactionManager.getInstance().releaseTransaction(trans);
    		proxyPL.endProcess(getSession());
    	}
	}


	@Override
	public ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdInvoiceLine.getCollectionInvoiceLineExcessAmount(trans, sc);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}


	@Override
	public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID)throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdInvoiceLine.getInvoiceLineExcessAmountDummy(trans, ihID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}
	}


	@Override
	public void updateInvoiceHeaderEmailFaxStatus(ArrayList invoiceHeaders, boolean email) throws ServerArchipelException {
		Transaction trans = null;
    	
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Nothing is committed here, so the update relies on the data layer or on the
    		// transaction's release behavior.
    		pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailFaxStatus(trans, invoiceHeaders, email);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
		
	}


	@Override
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory) throws ServerArchipelException {
		// Delegates with the two extra flags set to false and -1 as the last argument.
		return getSoilCountAfterProcessingForInternalCalc(soilCount, loadCirculatingInventory, false, false, -1);
	}

}
