package obvatia.bl.billing;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager	implements IBillingMgr {

	private transient IPDInvoiceLineType pdInvoiceLineType;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDInvoiceLine pdInvoiceLine;
	private transient IPDCustomer pdCustomer;
	private transient IPDStatementLine pdStatementLine;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDStop pdStop;
	private transient IPDPackingNote pdPackingNote;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDRouteTransaction pdRouteTransaction;
	private transient IPDAutoSoilQuantity pdAutoSoilQuantity;
	private transient IPDLegalEntity pdLegalEntity;
	private transient IPDCustomerDownPayment pdCustomerDownPayment;
	private transient IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;

	/**
	 * This method inserts, updates or removes automatic soil quantities
	 * by comparing the old and the new delivery amounts per day.
	 * - new amount for a day without an asq ==> insert
	 * - changed amount for a day ==> update
	 * - old amount no longer in the new amounts (only when newDelAmounts is not null) ==> remove
	 * @throws ServerArchipelException 
	 */
	public void insertOrUpdateOrRemoveASQ(ArrayList oldDelAmounts, ArrayList newDelAmounts, long plpcID) throws ServerArchipelException {
		// Every insert is committed right away on this one transaction. Updates and removals go
		// through updateASQ and removeASQ, which do not receive this transaction. Any exception
		// goes to the exception handler, and the transaction is always released.
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			AutoSoilQuantity asq; 
			if (newDelAmounts != null)	{
				Iterator itNewDelAmounts = newDelAmounts.iterator();
				// loop through the del amounts and insert/update the asq
				while (itNewDelAmounts.hasNext()) {
					AmountPerDay apdNew = (AmountPerDay)itNewDelAmounts.next();
					// make sure to update if value has changed
					if (oldDelAmounts != null) {
						Iterator itOldDelAmounts = oldDelAmounts.iterator();
						while (itOldDelAmounts.hasNext()) {
							AmountPerDay apdOld = (AmountPerDay)itOldDelAmounts.next();
							// Matching is by day number only. The contains checks further down
							// rely on AmountPerDay equality instead.
							if (apdNew.getDayNumber() == apdOld.getDayNumber()) {
								if (apdNew.getAmount() != apdOld.getAmount()) 
									updateASQ(plpcID, apdNew.getDayNumber(),apdNew.getAmount());
							}
						}
					}
					// new asq -> insert
					if (oldDelAmounts == null && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID,apdNew.getDayNumber()) == -1 || 
							oldDelAmounts != null && !oldDelAmounts.contains(apdNew) && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID,apdNew.getDayNumber()) == -1) {
						asq = new AutoSoilQuantity();
						asq.setDay(new Day(apdNew.getDayNumber()));
						asq.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
						asq.setQuantity(apdNew.getAmount());
						pdAutoSoilQuantity.create(trans, asq);	
						trans.commit();
					}
					// existing asq, new value -> update
					if (oldDelAmounts == null && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID, apdNew.getDayNumber()) != -1 || 
							oldDelAmounts != null && !oldDelAmounts.contains(apdNew) && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID,apdNew.getDayNumber()) != -1) {							
						updateASQ(plpcID, apdNew.getDayNumber(),apdNew.getAmount());
					}
				}					
			}
			// Removal needs both lists. With a null newDelAmounts nothing is inserted, updated or
			// removed, even when old amounts exist.
			if (oldDelAmounts != null) {
				Iterator itOldDelAmounts = oldDelAmounts.iterator();
				while (itOldDelAmounts.hasNext()) {
					AmountPerDay apdOld = (AmountPerDay)itOldDelAmounts.next();
					// old delivery removed -> remove asq
					if (newDelAmounts != null && !newDelAmounts.contains(apdOld)) 
						removeASQ(plpcID, apdOld.getDayNumber());
				}
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Returns true as soon as one day's amount was lowered and an automatic soil quantity exceeds
	 * the lowered amount. Increases, unchanged amounts and changes to or from zero are ignored.
	 * Both lists are iterated without null checks.
	 */
	public boolean existsAutoSoil(ArrayList oldDelAmounts, ArrayList newDelAmounts, long plpcID, long sdlID) throws ServerArchipelException {
		Transaction trans = null;
		boolean existAutoSoil = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Iterator itNewDelAmounts = newDelAmounts.iterator();
			while (itNewDelAmounts.hasNext()) {
				AmountPerDay apdNew = (AmountPerDay) itNewDelAmounts.next();
				Iterator itOldDelAmounts = oldDelAmounts.iterator();
				while (itOldDelAmounts.hasNext()) {
					AmountPerDay apdOld = (AmountPerDay) itOldDelAmounts.next();
					if (apdNew.getDayNumber() == apdOld.getDayNumber()) {
						if (apdNew.getAmount() != apdOld.getAmount()) {
							// Both amounts must be positive, so setting a day to zero, or filling
							// an empty day, never triggers the check.
							if (apdNew.getAmount() > 0 && apdOld.getAmount() > 0) {
								if (apdNew.getAmount() < apdOld.getAmount()) {
									existAutoSoil = existsAutoSoilThatExceedsDelQty(plpcID, apdNew.getAmount(), apdNew.getDayNumber(), sdlID);
									// Stops at the first day that conflicts, because one is enough
									// to answer the question.
									if (existAutoSoil)
										return existAutoSoil;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// False when no day was lowered, or when an exception reached the handler.
		return existAutoSoil;
	}

	public boolean existsInvoiceFinalized(ArrayList invoiceHeaderIDs)	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.existsInvoiceFinalized(trans, invoiceHeaderIDs);
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	@Override
	public String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getEmailAddressForInvoiceHeader(trans, invoiceHeaderID);
		}
		catch (Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}				
	}

	@Override
	public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLineType.getDefaultMiscTaxGroup(trans, invLineTypeID);
		}
		catch (Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	@Override
	public TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			// The turnover group is always read from the fixed invoice line type 15. The caller
			// passes no type.
			return pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(trans, 15);
		}
		catch (Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	@Override
	public int hasOrdersPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteTransaction.hasOrdersPending(trans, routeControl_id, routeTransCategory_id);
		}
		catch(Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			// -1 tells the caller the lookup failed, as opposed to a real count.
			return -1;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
			
	}

	@Override
	public boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.existsInvoiceLineForContractPOCustomer(trans, contractPurchaseOrderID, customerID);
		}
		catch(Exception ex)	{
			// Any failure is swallowed and reported as no invoice line.
			return false;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	@Override
	public ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStop.getCollection(trans, sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, isSettlementActive);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			// Released without a null check, unlike most methods here.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	private IPricesPDHelper getPdPrices() {
		return new PricesPDHelper();
	}
	
	@Override
	public ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.existNotesForCancelStop(trans, stopId);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Null is returned only when the lookup threw.
		return null;
	}
	
	private ABSResourceBundle getSendInvoiceResourceBundle() {
		return getResourceBundle("SendInvoice_Res");
	}
	
	public ArrayList<LegalEntity> getAllLegalEntities(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLegalEntity.getCollectionForGrid(trans, sc);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public boolean existsLegalEntity() throws ServerArchipelException {
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLegalEntity.existsLegalEntity(trans);
		}
		catch (Exception ex)	{
			// A failure is reported as no legal entity existing.
			return false;
		}
		finally		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	@Override
	public void updateStop(Stop stop, boolean updateRouteControlEmailStatusCNT) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The stop and the route control email counter are written in the same transaction,
			// with one commit, so either both persist or neither does.
			pdStop.store(trans, stop);
			if (updateRouteControlEmailStatusCNT)	
				pdRouteControl.updateEmailCNTUsageRpt(trans, stop.getRouteControl().getID(), true);
			trans.commit();
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	@Override
	public boolean areRoutesUnlinked(ArrayList routes) throws ServerArchipelException	{
		Transaction trans = null;
		try	{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.calculateDnNotLinked(trans,routes);
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}				
	}
	
	public PersistentObject getCustomerDownPayment(long customerID,long customerDownPaymentID)	throws ServerArchipelException {
		Transaction trans = null;
		// The customer and the ID must be set before load, because load and loadDetails work on
		// this object. The details are loaded after the header.
		CustomerDownPayment obj = new CustomerDownPayment();

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			obj.setCustomer(new Customer(customerID));
			obj.setID(customerDownPaymentID);
			pdCustomerDownPayment.load(trans, obj);
			pdCustomerDownPayment.loadDetails(trans, obj);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return obj;
	}
	
	public void deleteCustomerDownPayment(long customerDownPaymentID) throws ServerArchipelException	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCustomerDownPayment.remove(trans, customerDownPaymentID);
			trans.commit();
		} 
		catch(Exception ex) {
			// The removal is rolled back before the handler runs, so a failed delete leaves
			// nothing pending.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(trans,type);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc)
		throws ServerArchipelException	{
		Transaction trans = null;
		ArrayList<CustomerDownPaymentInvLine> list = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			list = pdCustomerDownPaymentInvLine.getCustomerDownPaymentHistoryLines(trans, sc);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}
	
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, long lStartDate, long lEndDate)
		throws ServerArchipelException {
		Transaction trans = null;
		// The epoch-style longs are converted to dates before any transaction is opened.
		Date startDate = ABSUtil.fromLongToDate(lStartDate);
		Date endDate = ABSUtil.fromLongToDate(lEndDate);
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDownPayment.existsCustomerDownPaymentOverlap(trans, customerDownPaymentID, customerID, costCenterID, startDate, endDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDownPayment.existsMultiplePaymentTerms(trans, customerDownPaymentID, customerID, paymentTermsID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean isCustDebtor(long cust_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCustDebtor(trans, cust_id);
		}
		catch(Exception ex) {
			// Any failure is reported as not a debtor.
			return false;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}

	@Override
	public void updateBusinessUnitInvoicePeriodCloseDate(long buId, long invoicePeriodCloseDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The business unit close date and the customer activity cut-off date are set to the
			// same converted date and committed together.
			pdBusinessUnit.updateBusinessUnitInvoicePeriodCloseDate(trans, buId, ABSUtil.fromLongToDate(invoicePeriodCloseDate));
			// also save the cut off date for the customer activities of the business unit
			pdCustomerActivities.updateCutOffDateForCustomerActivities(trans, ABSUtil.fromLongToDate(invoicePeriodCloseDate), buId);
			trans.commit();
		}
		catch(Exception ex) {
			// On failure there is no explicit rollback here. The transaction is only released.
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}

	@Override
	public boolean areThereCustomerActivitiesNotInvoced(long buId, long invoicePeriodCloseDate) throws ServerArchipelException {
		Transaction trans = null;
		boolean areCustActiv = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			areCustActiv = pdCustomerActivities.areThereCustomerActivitiesNotInvoced(trans, buId, ABSUtil.fromLongToDate(invoicePeriodCloseDate));
			// Logging starts before the transaction is released. It runs in a background task, so
			// this method does not wait for it.
			logCustomerActivitiesNotInvoiced(areCustActiv, invoicePeriodCloseDate);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// A failure returns false, the same as there being no uninvoiced activities.
			return false;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
		
		return areCustActiv;
	}
	
	/**
	 * This method logs, in a background task, the customer activities that are
	 * not invoiced up to the invoice period close date
	 * @param areCustActiv
	 * @param invoicePeriodCloseDate
	 * @throws ServerArchipelException
	 */
	public void logCustomerActivitiesNotInvoiced(boolean areCustActiv, long invoicePeriodCloseDate) throws ServerArchipelException {
		ExecutorService service = null;
		try {
			// The task runs on another thread, so it gets its own session for the current business
			// unit, carrying over the caller's user profile.
			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			Session ds = makeDummySession(bu);
			ds.setSysUserProfile(getSession().getSysUserProfile());
			// An executor is created even when nothing is submitted. The finally block shuts it
			// down in both cases.
			service = Executors.newSingleThreadExecutor();
			if (areCustActiv) {
				service.submit(() -> {
					Transaction trans = null;
					try {
						// The nested session makes getSession() inside the task resolve to the
						// dummy session, not the caller's. It is ended in the finally block even
						// when the lookup fails.
						AppServer.startNestedSession(ds);
						trans = TransactionManager.getInstance().getTransaction(getSession());
						this.billingService.getCustomerActivitiesNotInvoced(trans,  getSession().getCurrentBusinessUnit().getID(), ABSUtil.fromLongToDate(invoicePeriodCloseDate));			
					
					}catch(Exception ex1) {
						// Errors in the task are only logged, because there is no caller left to
						// receive them.
						ExceptionHandlerServer.addToLog(ex1.getMessage());
					}
					finally {
						if (trans != null)
							TransactionManager.getInstance().releaseTransaction(trans);
						AppServer.endNestedSession();
					}
				});
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// shutdown lets the submitted task run to completion but does not wait for it. The
			// executor accepts no further work.
			if (service != null) 
				service.shutdown();
		}		
	}
	@Override
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getMinimumCutOffDateForCurrentBusinessUnit(trans);	
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// -999 marks a failed lookup, as distinct from a real cut-off date.
			return -999;
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}
	
	@Override
	public ArrayList<StatementLine> getStatementLinesForInvoiceHeaderID(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc1 = new SelectionCriteria();
			// Statement lines are selected by their statementHeader matching the given ID.
			sc1.addCondition("statementHeader", 1, id, 9);
			
			return pdStatementLine.getCollection(trans, sc1);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			// Released without a null check, unlike most methods here.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
