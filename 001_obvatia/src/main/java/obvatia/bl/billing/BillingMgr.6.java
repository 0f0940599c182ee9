package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr { 

	/**
	 * These data-access fields are never assigned in this class; every method assumes they are set
	 * before it is called.
	 */
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDInvoiceLine pdInvoiceLine;
	private transient IPDARTransaction pdARTransaction;
	private transient IPDARTransactionType pdARTransactionType;
	private transient IPDCreditCardTransaction pdCreditCardTransaction;
	 
	 /**
	  * Adds a manual product line to an invoice and recalculates dependent lines and header totals
	  * in one transaction. Price list type 10 selects the special-charge price lists.
	  */
	 public InvoiceLineProduct addManualInvoiceLineProduct(final InvoiceLineProduct invoiceLineProduct
				, final boolean updateForMinimumInvoiceAmount
				, final boolean updateSpecialCharges
				, final boolean updateTaxLines) throws ServerArchipelException { 
			
			Transaction trans = null;
			InvoiceLineProduct ilp = null;
			
			try{	
				trans = TransactionManager.getInstance().getTransaction(getSession());
				
				/* check invoiceheader timestamp */
				pdInvoiceHeader.checkTimestamp(trans, invoiceLineProduct.getInvoiceHeader());
				// An invoice with a client header skips special-charge recalculation below; it is
				// read before any change is made to the header.
				boolean isPWBClientInvoice = invoiceLineProduct.getInvoiceHeader().getInvoiceHeaderClient() != null;
				InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
				/* load customer info for manual invoice */
				invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceLineProduct.getInvoiceHeader().getCustomer().getID());						
				/* refresh customer's tax information */
				if (invoiceLineProduct.getInvoiceHeader().getCustomer().getStates() != null)
					invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceLineProduct.getInvoiceHeader().getCustomer().getStates());
								
				/* add invoiceline, update minimum lines and taxes */				
				ilp = invoiceManualMaintenance.addManualInvoiceLineProduct(trans, invoiceLineProduct, updateForMinimumInvoiceAmount, updateTaxLines);
					
				/* update special charges*/
				if (!isPWBClientInvoice && updateSpecialCharges) {
					/* get all valid special charge price lists (price list type 10) */	
					ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceLineProduct.getInvoiceHeader().getCustomer(), 10, invoiceLineProduct.getInvoiceHeader().getEndDate(), true);
					// The three special-charge updates share one price-list fetch and run in this
					// order: charges for the new line first, then charges applied to other
					// special-charge lines, then charges that depend on the invoice amount, which
					// therefore see the amounts produced by the first two.
					invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, ilp, true, updateTaxLines, specialChargePriceLists);
					invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceLineProduct.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists); 
					invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceLineProduct.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
				}				
				
				/* update header totals */
				pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLineProduct.getInvoiceHeader(), true, true, true, updateTaxLines);
								
				// Nothing in this method is persisted until this commit; every failure path below
				// rolls back the line, special-charge and header changes together.
				trans.commit();
				
				return ilp;
			} catch (RecordChangedException ex) {
				// A stale header timestamp is rethrown with the localized invoice-changed message
				// but keeps the original update info; this path does no explicit rollback and
				// relies on the finally release.
				throw new RecordChangedException (ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
			} catch (SeqNextValFailure snvfe) {
				// rollback and re-raise the exception
				if (trans !=null)
					trans.rollback();
				// A sequence failure is rolled back and rethrown unchanged, so callers see it
				// instead of having it routed through the generic handler.
				throw snvfe;				
			} catch (Exception e) {
				if (trans !=null)
					trans.rollback();
				ExceptionHandlerServer.handle(e);
				// If the handler does not throw, this returns the added line (or null if adding
				// failed) even though the transaction was rolled back, so the result may not exist
				// in the database.
				return ilp;
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

	 /**
	 * <p>
	 * Returns the sum of amount.
	 * </p>
	 *
	 * @param sc
	 * @return {@link double}
	 * @throws ServerArchipelException
	 */
	public double getSumOfInvoiceLineAmounts(final SelectionCriteria sc) throws ServerArchipelException{
		
		// Read-only: the transaction is only released, never committed.
		Transaction trans = null;
		double sum = 0;
		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sum = pdInvoiceLine.getSumOfInvoiceLineAmounts(trans, sc);
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			// A failed query returns 0, which callers cannot tell apart from a real zero sum.
			return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return sum;
	}
	

	/**
	 * Same flow as addManualInvoiceLineProduct for a miscellaneous line. Here the client-invoice
	 * flag is read before the timestamp check, which does not change the outcome.
	 */
	public InvoiceLineVarious addManualInvoiceLineVarious(final InvoiceLineVarious invoiceLineVarious
			, final boolean updateForMinimumInvoiceAmount
			, final boolean updateSpecialCharges
			, final boolean updateTaxLines) throws ServerArchipelException {
		
		Transaction trans = null;
		InvoiceLineVarious ilv = null;
		
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			/* check invoiceheader timestamp */
			boolean isPWBClientInvoice = invoiceLineVarious.getInvoiceHeader().getInvoiceHeaderClient() != null;
			// The timestamp check runs first so that a concurrently modified header fails before
			// any line is added.
			pdInvoiceHeader.checkTimestamp(trans, invoiceLineVarious.getInvoiceHeader());
			
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
			/* load customer info for manual invoice */
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceLineVarious.getInvoiceHeader().getCustomer().getID());
			/* refresh customer's tax information */
			if (invoiceLineVarious.getInvoiceHeader().getCustomer().getStates() != null)
				invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceLineVarious.getInvoiceHeader().getCustomer().getStates());
	
								
			/* add invoiceline, update minimum lines and taxes */				
			ilv = invoiceManualMaintenance.addManualInvoiceLineVarious(trans, invoiceLineVarious, updateForMinimumInvoiceAmount, updateTaxLines);
				
			/* update special charges*/		
			if (!isPWBClientInvoice && updateSpecialCharges) {
				/* get all valid special charge price lists (price list type 10) */	
				ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceLineVarious.getInvoiceHeader().getCustomer(), 10, invoiceLineVarious.getInvoiceHeader().getEndDate(), true);
				invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, ilv, true, updateTaxLines, specialChargePriceLists);
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists); 
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
			}				
			
			/* update header totals */
			pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLineVarious.getInvoiceHeader(), true, true, true, updateTaxLines);
											
			trans.commit();
			
			return ilv;
		} catch (RecordChangedException ex) {
			throw new RecordChangedException (ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
		} catch (SeqNextValFailure snvfe) {
			// rollback and re-raise the exception
			if (trans !=null)
				trans.rollback();
			throw snvfe;				
		} catch (Exception e) {
			if (trans !=null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			// Returns the line, or null, even after a rollback when the handler does not throw.
			return ilv;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void cancelInvoiceHeader(final InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The cancellation and the route-control total refresh are committed together, so
			// either both apply or neither does.
			billingService.cancelInvoiceHeader(trans, invoiceHeaderToCancel);
			
			// An empty list is passed when the header has no route control, so the totals update
			// still runs with nothing to update.
			ArrayList routeControls = new ArrayList();
			if(invoiceHeaderToCancel.getRouteControl() != null)
				routeControls.add(invoiceHeaderToCancel.getRouteControl());
			
			pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(trans, routeControls);
			
			trans.commit();
		} catch (Exception e) {
			if (trans !=null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			// Failures are rolled back and passed to the handler; when it does not throw, the
			// caller gets no signal that the cancellation failed.
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * @param type
	 * @param itemID
	 * @param plpcID
	 * @param customerID
	 * @return {@link ArrayList}
	 * @exception {@link ServerArchipelException}
	 */
	public ArrayList getInvoiceLineCodeAndDescription(final int type, final long itemID, long plpcID, final long customerID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList ret = null;
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		
			/* load customer info for manual invoice */
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans);			
			ret = invoiceManualMaintenance.getInvoiceLineCodeAndDescription(trans, type, itemID, plpcID, customerID);
			
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			// Returns whatever was set before the failure, normally null.
			return ret;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}
	

	public ArrayList getSpecialChargeCollection(final InvoiceLine invoiceLine) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList ret = null;
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = billingService.getSpecialChargeCollection(trans, invoiceLine);
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			return ret;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}
	
	/**
	 * @param invLine
	 * @return
	 * @throws ServerArchipelException
	 */
	public InvoiceLine fillVirtualInvoiceLineManual(final InvoiceLine invLine) throws ServerArchipelException {
		Transaction trans = null;
		InvoiceLine ret = null;
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		
			/* load customer info for manual invoice */
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
					
			ret = invoiceManualMaintenance.fillVirtualInvoiceLineManual(trans, invLine);
			
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			// Returns null when the fill fails and the handler does not throw.
			return ret;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}
	
	public ArrayList getAllARTransactionsForCustomerFinancialDetails(final SelectionCriteria sc
			, final Language language
			, final boolean allBu ) throws ServerArchipelException {
		Transaction trans = null;
		
		// Unlike most read methods here, exceptions propagate to the caller, and the transaction
		// is still released.
		try {			
			ITableRowHelper tableRowHelper = new AllARTransactionTableRowHelper(AppServer.getInstance(), language);
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdARTransaction.getCollection(trans, sc, false, tableRowHelper, allBu);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	public ArrayList getARTransactionsForCustomerFinancialDetails(final SelectionCriteria sc
			, final Language language
			, final boolean allBu ) throws ServerArchipelException {
		Transaction trans = null;
		
		try {			
			ITableRowHelper tableRowHelper = new AllARTransactionTableRowHelper(AppServer.getInstance(), language);
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdARTransaction.getARTransactionsForCustomerFinancialDetails(trans, sc, tableRowHelper, allBu);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	/**
	 * <p>
	 * Loads the {@link ARTransaction}s
	 * based on the {@link SelectionCriteria} given.
	 * </p>
	 * @param sc
	 * @param isCashApplication
	 *
	 * @return {@link ArrayList}
	 */
	public ArrayList getAllARTransactionsForApplyCash(final SelectionCriteria sc
			, final boolean isCashApplication) throws ServerArchipelException { 
		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdARTransaction.getCollection(trans, sc, isCashApplication);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}
	
	public long addARTransaction(final ARTransaction obj, final ArrayList payments, final double difference, final boolean discount) throws ServerArchipelException {
		// The AR transaction is committed in its own transaction before cash is applied. If
		// applyCash fails, the new transaction stays in place.
		long parentID = addARTransaction(obj);
		
		// Uses the ID that the inner addARTransaction set on obj.
		applyCash(payments, obj.getID(), difference, discount);
		
		return parentID;
	}

	
	public long addARTransaction(final ARTransaction obj) throws ServerArchipelException {		
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The generated ID is set on obj before the credit-card row is created, so that
			// creation sees the parent's ID.
			long id = pdARTransaction.create(trans, obj);		
			obj.setID(id);
			
			if(obj.getCreditCardTransaction()!=null){
				pdCreditCardTransaction.create(trans, obj.getCreditCardTransaction());
			}
			
			// No catch block here: on failure the exception propagates without an explicit
			// rollback, and the transaction is only released.
			trans.commit();
			
			return id;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}


	public void updateARTransaction(final PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {			
			ARTransaction at = (ARTransaction) obj;
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			pdARTransaction.store(trans, at);
			
			if(at.getCreditCardTransaction()!=null){
				
				// A credit card marked 'D' is removed. Otherwise an ID of zero or less means it is
				// new and is created; a positive ID means it is stored.
				if(at.getCreditCardTransaction().getDBFlag()=='D'){ //delete
					pdCreditCardTransaction.remove(trans, at.getCreditCardTransaction().getID());
				}
				else{
					if(at.getCreditCardTransaction().getID()<=0){
						pdCreditCardTransaction.create(trans, at.getCreditCardTransaction());
					}
					else{
						pdCreditCardTransaction.store(trans, at.getCreditCardTransaction());
					}
					
					
				}
				
				
			}
					
			// The AR update and any credit-card change commit together.
			trans.commit();
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public void deleteARTransaction(final long id) throws ServerArchipelException{
		// Runs without a transaction from this manager.
		pdARTransaction.remove(id);
	}
	
	public ArrayList getFromDateDebitARTransactions(final long customerLinkID
							, final long ldate
							, final boolean allBu
							, final boolean improvePerf) throws ServerArchipelException{
		
		// Converts the epoch-style long before any transaction is opened, so a conversion failure
		// propagates and is not caught below.
		Date date = ABSUtil.fromLongToDate(ldate);
        
        Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getFromDateDebitARTransactions(trans, customerLinkID, date, allBu, improvePerf);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	// Failures are only logged, and the caller receives null instead of an exception.
        	return null;
        }
        finally{
            // The null guard avoids releasing a transaction that was never obtained.
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public ArrayList getFromDateCreditARTransactions(final long customerLinkID
							, final long ldate
							, final boolean allBu
							, final boolean memoryImpr) throws ServerArchipelException{

		Date date = ABSUtil.fromLongToDate(ldate);
        
        Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getFromDateCreditARTransactions(trans, customerLinkID, date, allBu, memoryImpr);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public ArrayList getFromDateCreditARTransactionsForWeb(final long customerLinkID, 
										final long ldate) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);

		Transaction trans = null;
		ArrayList transactions = null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());

			// -1L is passed as the final argument here, as in getDebitsForCredit below.
			transactions = pdARTransaction.getFromDateCreditARTransactions(trans, customerLinkID, date,-1L);

			// Null or empty results return null, never an empty list.
			if(transactions!=null&&transactions.size()>0)
			{
				Iterator it = transactions.iterator();
				while(it.hasNext())
				{
					ARTransaction at = (ARTransaction) it.next();
					String savRemitt = at.getRemitIdentification();
					// Loads the applications of each credit. The list is pruned in place and then
					// attached as that credit's payments.
					ArrayList data = pdARTransaction.getDebitsForCredit(trans, at.getID(),at.getBillToCustomerLinK().getID(),savRemitt, at.getArtransactionDate(),-1L);
					if(data!=null && data.size()>0)
					{
						Iterator itt = data.iterator();
						while(itt.hasNext())
						{
							CashApplication detCA = (CashApplication) itt.next();
							ARTransaction det = detCA.getDebitARTransaction();
							// skip invoices aggregated into a parent invoice
							if(det.getInvoiceHeader()!=null && det.getInvoiceHeader().getParentInvoiceHeaderID() > 0 && det.getInvoiceHeader().getID() != det.getInvoiceHeader().getParentInvoiceHeaderID()){
								// Child invoices rolled into a parent are dropped, so only the
								// parent or standalone invoice is shown. A header whose ID equals
								// its parent ID is kept.
								itt.remove();
								continue;
							}
							
							// Unapplied applications are excluded from the payments shown.
							if(detCA.isUnapplied_YN())
							{
								itt.remove();
								continue;
							}
							
							if(det.getARTransactionType()!= null)
							{
								// Type information is loaded only for the debits that remain.
								pdARTransactionType.loadInfo(trans, det.getARTransactionType());
							}
						}
						at.setPayments(data);
					}
					else
					{
						// A credit with no applications gets null payments, not an empty list.
						at.setPayments(null);
					}
				}
			}
			else
			{
				return null;
			}
			
		}
		finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		return transactions;
	}
	
	public ArrayList getOpenDebitARTransactions(final long customerLinkID
										, final boolean allBu
										, final boolean memoryImpr) throws ServerArchipelException{
		
		Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getOpenDebitARTransactions(trans, customerLinkID, allBu, memoryImpr);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
	
	public ArrayList getOpenCreditARTransactions(final long customerLinkID
			, final boolean allBu
			, final boolean memoryImpr) throws ServerArchipelException{
		Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getOpenCreditARTransactions(trans, customerLinkID, allBu, memoryImpr);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
	
	/**
	 * The same log-and-return-null error handling applies as in the other date-based queries.
	 */
	public ArrayList getDebitsForCredit(final long paymentID, final long custID,final String remitID, final long ldate, final long businessUnitID) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
        
        Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getDebitsForCredit(trans, paymentID,custID,remitID, date, businessUnitID);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
	
	}
