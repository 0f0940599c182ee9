package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceAppendixDefinition;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ReversePaymentException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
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
public class BillingMgr extends GenericManager implements IBillingMgr {

	private transient IPDStates pdStates;
	private transient IPDCityCounty pdCityCounty;
	private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private transient IPDCustomerBillingComment pdCustomerBillingComment;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDInvoiceLine pdInvoiceLine;
	private transient IPDARTransaction pdARTransaction;
	private transient IPDCustomer pdCustomer;
	private transient IPDSoilTicket pdSoilTicket;
	private transient IPDFinanceCharge pdFinanceCharge;
	private transient IPDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
	private transient IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
	private transient IPDARTransLedgerAccounts pdARTransLedgerAccounts;
	private transient IPDPaymentTerms pdPaymentTerms;

	public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark)
			throws ReversePaymentException, ServerArchipelException {
		pdARTransaction.reversePayment(artransactionID, transactionTypeID, recordNsfFee, remark);
	}

	public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		Transaction trans = null;
		boolean isPaymentReversed = false;
		try {
			// On any failure the exception is handed to the handler and false is returned, unless
			// the handler throws.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			isPaymentReversed = pdARTransaction.isPaymentReversed(trans, arTransactionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return isPaymentReversed;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return isPaymentReversed;
	}

	public long getMaxCutOffDate() throws ServerArchipelException {
		return ABSUtil.fromDateToLong(pdFinanceCharge.getMaxCutOffDate());
	}

	/**
	 * This method will process a soil ticket. The soil ticket is stored, its
	 * soil reasonability is updated and, if it is processed, the complete
	 * soil ticket processing is done.
	 * 
	 * @param routeControlID
	 *            The route control ID to which this soil ticket belongs.
	 * @param soilTicket
	 *            The soil ticket to process.
	 * @throws ServerArchipelException
	 *             If something goes wrong while processing the soil ticket
	 */
	@Override
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			int countMode = 0;
			try {
				// If the ticket was changed concurrently, the quantities are reloaded with
				// countMode 0 and the store is tried once more. A second RecordChangedException
				// goes to the outer catch and rolls everything back.
				pdSoilTicket.store(trans, soilTicket);
			} catch (RecordChangedException rce) {
				// reload and overwrite for possible reuse quantity!!!
				billingService.reloadSoilQuantities(trans, soilTicket, countMode);
				pdSoilTicket.store(trans, soilTicket);
			}
			pdSoilTicket.updateSoilReasonability(trans, soilTicket);

			// if the route is still in status 'Normal' set it at 'Soil Count'
			if ((soilTicket.getRouteControl() != null)
					&& (soilTicket.getRouteControl().getSoilcountstatus() == 1)) {
				pdRouteControl.loadInfo(trans, soilTicket.getRouteControl());
				soilTicket.getRouteControl().setSoilcountstatus(2);
				pdRouteControl.storeInfo(trans, soilTicket.getRouteControl());
			}

			// Full settlement processing runs only for processed tickets, inside the same
			// transaction, so a failure there also undoes the store above.
			if (soilTicket.isProcessed()) {
				new SettlementAndSoilCountProcessing(getSession()).processCompleteSoilTicket(trans, routeControlID, soilTicket);
			}
			// Errors are passed to ExceptionHandlerServer after the rollback. Whether the caller
			// sees an exception depends on that handler.
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will process a soil count.
	 * 
	 * @param soilCount
	 *            The soil count to process
	 * @param useBatchJob
	 *            Is the batchjob used ?
	 * @throws ServerArchipelException
	 *             If something goes wrong while processing the soil count
	 */
	@Override
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob) throws ServerArchipelException {
		// These defaults mean the call is not from the client, there is no cleanroom batch (-1)
		// and there is no customer container.
		processCompleteSoilCount(soilCount, useBatchJob, false, -1, null);
	}

	@Override
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient,
			long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.processCompleteSoilCount(trans, soilCount, useBatchJob, fromClient, cleanroomBatchID,
					customerContainer);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * @param sc
	 *            The selection criteria for getting the invoice appendix
	 *            definitions.
	 * @return An ArrayList with all invoice appendix definitions matching the
	 *         selection criteria, without those of another company or of a
	 *         module that is not active.
	 * @throws ServerArchipelException
	 *             Something went wrong while getting the definitions.
	 */
	@Override
	public ArrayList getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException {

		ArrayList all = pdInvoiceAppendixDefinition.getCollection(sc);

		// A null or empty collection is returned as it is. The filter removes entries from the
		// same list the DAO returned.
		if ((all != null) && (all.size() != 0)) {
			String companyShortName = AppServer.getInstance().getCompanyShortName();
			if (companyShortName == null)
				companyShortName = "";

			// filtered with module as well.
			Iterator it = all.iterator();
			InvoiceAppendixDefinition iadef = null;
			while (it.hasNext()) {
				iadef = (InvoiceAppendixDefinition) it.next();
				// A definition with a customer code is kept only when that code matches the
				// company short name, ignoring case. A null short name becomes an empty string, so
				// every definition that has a code is dropped. A definition without a code is kept
				// by this check.
				if ((iadef.getCustomerCode() != null) && (!companyShortName.equalsIgnoreCase(iadef.getCustomerCode()))) {
					it.remove();
					continue;
				}

				// A definition bound to a module is dropped when the application server does not
				// have that module. A definition with no module is always kept.
				if ((iadef.getModule() != null) && !AppServer.getInstance().hasModule(iadef.getModule())) {
					it.remove();
				}

			}
		}
		return all;
	}


	/**
	 * @param sc
	 *            The selection criteria for getting the ledger accounts per
	 *            turnovergroup.
	 * @return An ArrayList with all ledger accounts per turnover group
	 *         matching the selection criteria.
	 * @throws ServerArchipelException
	 *             Something went wrong while getting the ledger accounts.
	 */
	@Override
	public ArrayList getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		return pdLedgerAcctsPerTurnovergroup.getCollection(sc);
	}

	/**
	 * @param invoiceLineID
	 *            The ID of an invoiceline
	 * @return An ArrayList with the costcenterreports associated with this
	 *         invoiceline.
	 * @throws ServerArchipelException
	 *             Something went wrong while looking for the costcenterreports.
	 */
	@Override
	public ArrayList getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The finally block releases the transaction before the list is returned. Null is
			// returned only when the handler does not throw.
			return pdInvoiceLine.getCostCenterReports(trans, invoiceLineID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * @param invoiceLineID
	 *            The ID of an invoiceline
	 * @return An ArrayList with the costcenterreportlines associated with
	 *         this invoiceline.
	 * @throws ServerArchipelException
	 *             Something went wrong while looking for the costcenterreportlines.
	 */
	@Override
	public ArrayList getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.getCostCenterReportLines(trans, invoiceLineID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Load some data about the customer from the database. More detailed, this
	 * methods will load the specialcharges, the invoice comment and the invoice
	 * information for the customer and add this data to the given customer and
	 * will return that customer.
	 * 
	 * @param customer Customer for which data will be loaded
	 * @return A customer with the loaded data added.
	 * @throws ServerArchipelException Something went wrong while loading the data.
	 */
	public Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		// -999L is passed as the date for comments, with activeInvoiceComments false.
		return loadCustomerInfoForInvoice(customer, false, -999L);
	}

	/**
	 * Load some data about the customer from the database. More detailed, this
	 * methods will load the specialcharges, the invoice comment and the invoice
	 * information for the customer and add this data to the given customer and
	 * will return that customer.
	 * 
	 * @param customer Customer for which data will be loaded
	 * @return A customer with the loaded data added.
	 * @throws ServerArchipelException Something went wrong while loading the data.
	 */
	public Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdCustomer.loadCustomerInfoForInvoice(trans, customer);
			// customer.getDebtor() must not be null; only the billing info is checked. Payment
			// terms are loaded only when billing info exists.
			if (customer.getDebtor().getCustomerBillingInfo() != null) {
				pdPaymentTerms.loadInfo(trans, customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
			}

			// The four flags are passed to loadAll exactly as they are here.
			customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(), false, false, true, true));

			// comment type 1: invoice comment
			customer.setInvoiceComment(pdCustomerBillingComment.loadComment(trans, customer.getID(), 1
					, activeInvoiceComments, ABSUtil.fromLongToDate(dateForComments)));

			if (customer.getStates() != null)
				pdStates.load(trans, customer.getStates());

			if (customer.getCityTaxAuthority() != null) {
				pdCityCounty.load(trans, customer.getCityTaxAuthority());
			}

			if (customer.getCountyTaxAuthority() != null) {
				pdCityCounty.load(trans, customer.getCountyTaxAuthority());
			}

			return customer;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	/**
	 * This method will process invoices for the selected ARTransactions. This
	 * method uses the BookkeepingSystem class to process the ARTransactions.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param sc
	 *            The selection criteria for getting all ARTransactions that
	 *            need to be processed
	 * @see BookkeepingSystem
	 */
	@Override
	public void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// set the lock to update
			pdARTransaction.setLockAndGetUpdateInfo(true);
			ArrayList data = pdARTransaction.getCollection(trans, sc);
			proxyPL.startProcess();
			// This method never commits. Any commit has to happen inside
			// BookkeepingSystem.processTransactions.
			new BookkeepingSystem(getSession()).processTransactions(proxyPL, trans, data);
		} catch (Exception e) {
			// Errors are only logged and shown to the client as a message; nothing is thrown.
			// endProcess always runs so the client's progress is closed.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			pdARTransaction.setLockAndGetUpdateInfo(false);
			proxyPL.endProcess(getSession());
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * This method will process invoices for the selected ARTransactions. This
	 * method uses the BookkeepingSystem class to process the ARTransactions.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions that need to be processed
	 * @see BookkeepingSystem
	 */
	@Override
	public void processInvoices(CallbackObject pl, ArrayList arTransactions) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		processInvoices(proxyPL, arTransactions);
	}

	/**
	 * This method will process invoices for the selected ARTransactions. This
	 * method uses the BookkeepingSystem class to process the ARTransactions.
	 * 
	 * @param proxyPL
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions that need to be processed
	 * @see BookkeepingSystem
	 */
	@Override
	public void processInvoices(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// startProcess is skipped when the listener has already started, so a caller that
			// started it keeps one process. proxyPL is dereferenced in catch and finally without a
			// null check.
			if (proxyPL != null && !proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
			new BookkeepingSystem(getSession()).processTransactions(proxyPL, trans, arTransactions);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 * @param sc
	 *            The selection criteria for getting all ARTransactions which
	 *            need to be exported
	 */
	@Override
	public void exportTransactionsExact(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList data = pdARTransaction.getCollection(sc);
		exportTransactionsExact(pl, data, period, exportAccount);
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions which need to be exported
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 */
	@Override
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		new BookkeepingSystem(getSession()).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 * @param sc
	 *            The selection criteria for getting all ARTransactions which
	 *            need to be exported
	 */
	@Override
	public void exportTransactionsFibu(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList data = pdARTransaction.getCollection(sc);
		exportTransactionsFibu(pl, data, period, exportAccount);
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progress listener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions which need to be exported
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 */
	@Override
	public void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		new BookkeepingSystem(getSession()).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	/**
	 * Method which will give the invoice appendixes to print for the given
	 * parameters and the arraylist of selected appendixes.
	 * 
	 * @param clusterID ID of the cluster from which the customers should be
	 *                  included.
	 * @param invoiceFrequencyID ID of the invoicefrequency.
	 * @param minCustomerNr
	 *            The minimum customer number from which the invoices
	 *            will be included.
	 * @param maxCustomerNr
	 *            The maximum customer number from which the invoices should be
	 *            included.
	 * @param minInvoiceNr
	 *            The minimum invoice number from which the invoices will be
	 *            included.
	 * @param maxInvoiceNr
	 *            The maximum invoice number which should be included.
	 * @param lfromDate Invoices from this invoicedate should be regarded.
	 * @param ltoDate Invoices till this invoicedate should be regarded.
	 * @param appendixes ArrayList with the appendixes which should be returned
	 * @param excludeCustInACluster If true, customers that are in a cluster WON'T be returned.
	 * @param applyAppendixFrequency If true, the appendix frequency will be applied.
	 * @throws ServerArchipelException Something went wrong while searching.
	 * @return An ArrayList with the invoice appendixes for the given parameters and
	 *              arraylist.
	 */
	@Override
	public ArrayList getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			long lfromDate, long ltoDate, ArrayList appendixes, boolean excludeCustInACluster,
			boolean applyAppendixFrequency)
			throws ServerArchipelException {
		Date fromDate = ABSUtil.fromLongToDate(lfromDate);
		Date toDate = ABSUtil.fromLongToDate(ltoDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// No catch here: exceptions reach the caller after the transaction is released.
			return pdInvoiceHeader.getInvoiceAppendixesToPrint(trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr,
					fromDate, toDate, appendixes, excludeCustInACluster, applyAppendixFrequency);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

    /**
	 * Method which will give all invoiceappendixes and invoiceheaders for the given parameters.
	 * 
	 * @param appendixes ArrayList with all selected appendixes which need to be printed
	 * @param invoiceHeaders ArrayList with all invoice headers which need to be printed on the appendixes
	 * @throws ServerArchipelException Something went wrong while searching.
	 * @return An ArrayList with all invoiceappendixes and invoiceheaders for the given parameters.
	 */
	@Override
	public ArrayList getInvoiceAppendixesToPrint(ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceAppendixesToPrint(trans, appendixes, invoiceHeaders);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

    /**
	 * This method will reset the processed flag for the given ARTransactions.
	 * 
	 * @param transactions The ARTransactions for which the processed flag needs to be
	 *            reset.
	 * @throws ServerArchipelException Something went wrong while resetting the processed flag.
	 */
	@Override
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
		pdARTransaction.resetProcessedFlag(transactions);
	}

	/**
	 * This method will reset the exported flag for the ARTransactions matching
	 * the given selection criteria.
	 * 
	 * @param sc The selection criteria for the ARTransactions for which the
	 *            exported flag needs to be reset.
	 * @return The IDs of the transactions whose exported flag was kept, with 0
	 *         added when selected children were left untouched; null if there
	 *         is nothing to report.
	 * @throws ServerArchipelException Something went wrong while resetting the exported flag.
	 */
	@Override
	public ArrayList resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList data = pdARTransaction.getCollection(sc);
		return resetExportedFlag(data);
	}

	/**
	 * This method will reset the exported flag for the given ARTransactions.
	 * 
	 * @param transactions The ARTransactions for which the exported flag needs to
	 *            be reset.
	 * @return The IDs of the transactions whose exported flag was kept, with 0
	 *         added when selected children were left untouched; null if there
	 *         is nothing to report.
	 * @throws ServerArchipelException Something went wrong while resetting the exported flag.
	 */
	@Override
	public ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
		// The ARTransaction objects in transactions are reloaded in place by loadInfo in
		// bookkeeping system 1, so the caller sees the refreshed data.
		Transaction trans = null;
		ArrayList result = new ArrayList();

		// A null list returns null before a transaction is opened, so nothing is reset or
		// committed.
		if (transactions == null)
			return null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// The BOOKKEEPINGSYSTEM setting decides which of the two reset paths below runs.
			int bookKeepingSystem = AppServer.getIntSettingValue("BOOKKEEPINGSYSTEM");

			// bookkeeping system 1 handles parent and child transactions
			if (bookKeepingSystem == 1) {

				ArrayList all = new ArrayList();
				ArrayList childs = new ArrayList();
				ArrayList selectedChilds = new ArrayList();
				ArrayList allChilds = new ArrayList();
				ARTransaction a;
				ARTransaction c;
				long id;
				Iterator it = transactions.iterator();
				while (it.hasNext()) {
					a = (ARTransaction) it.next();
					pdARTransaction.loadInfo(trans, a);

					if (a.getParentARTransaction() != null) {
						// A transaction whose parent is itself is treated as a parent. The first
						// query uses 0 and the later ones use -1 as the third argument, and the
						// code reads a non-empty result of the first query as "there are active
						// children".
						if (a.getParentARTransaction().getID() == a.getID()) {
							//wijst naar zichzelf
							childs = pdARTransaction.getAllChildTransactions(trans, a.getID(), 0);
							if (childs != null && childs.size() > 0) {
								//keep the exported flag for this transaction, there are active childs
								result.add(a.getID());

								childs = pdARTransaction.getAllChildTransactions(trans, a.getID(), -1);
								if (childs == null)
									childs = new ArrayList();
								Iterator itC = childs.iterator();
								while (itC.hasNext()) {
									c = (ARTransaction) itC.next();
									//not added to be reset, but add to allChilds to eliminate
									allChilds.add(new ARTransaction(c.getID()));
								}
							} else {
								//reset this parent and all its childs
								all.add(a);

								childs = pdARTransaction.getAllChildTransactions(trans, a.getID(), -1);
								if (childs == null)
									childs = new ArrayList();
								Iterator itC = childs.iterator();
								while (itC.hasNext()) {
									c = (ARTransaction) itC.next();
									//child is reset as well
									all.add(new ARTransaction(c.getID()));
									allChilds.add(new ARTransaction(c.getID()));
								}
							}
						} else {
							//check if parent is in list!!!
							selectedChilds.add(a.getID());
						}
					} else {
						all.add(a);
					}
				}

				//eliminate from selectedChilds: the ones found in allChilds
				it = selectedChilds.iterator();
				while (it.hasNext()) {
					id = ((Long) it.next()).longValue();
					a = new ARTransaction(id);
					if (allChilds.contains(a)) {
						it.remove();
					}
				}

				//give the parents concerned
				if (selectedChilds != null && selectedChilds.size() > 0) {
					result.add(Long.valueOf(0));
				}


				// Only the entries in all are reset: stand-alone transactions, and
				// self-referencing parents that have no active children, together with all of
				// their children. Parents whose exported flag was kept are left out.
				pdARTransaction.resetExportedFlag(trans, all, false);
			} else {
				// Any other bookkeeping system resets the given transactions as they are, and the
				// caller gets null back.
				pdARTransaction.resetExportedFlag(trans, transactions, true);
				result = null;
			}

			// Both branches share this one commit. An exception skips it, and there is no catch
			// here, so the exception reaches the caller after the finally releases the
			// transaction.
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// An empty result becomes null, so callers get null both when nothing was kept and in the
		// non-1 branch.
		if (result != null && result.size() == 0)
			result = null;
		return result;
	}

	@Override
	public ArrayList getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException {
		return pdARTransLedgerAccounts.loadAll(arTransactionID);
	}


	/**
	 * This method will give all invoiceheaders for the given parameters.
	 * 
	 * @param pl progresslistener to notify the user of the progress of the
	 *            client
	 * @param actionType Type of action for which the invoices are selected
	 * @param clusterID ID of the cluster from which the customers should be
	 *                  included.
	 * @param minCustomerNr
	 *            The minimum customer number from which the invoices
	 *            will be included.
	 * @param maxCustomerNr
	 *            The maximum customer number from which the invoices should be
	 *            included.
	 * @param minInvoiceNr
	 *            The minimum invoice number from which the invoices will be
	 *            included.
	 * @param maxInvoiceNr
	 *            The maximum invoice number which should be included.
	 * @param lfromDate
	 *            The date from which the invoices are generated
	 * @param ltoDate
	 *            The date till which the invoices are generated
	 * @param exportEDIFakt True if the invoices to export are for EDI Fakt.
	 * @param excludeCustInACluster If this is true, customers that are in a cluster WON'T have
	 *                              their invoices returned
	 * @param excludeManualInvoices don't take into account the manual invoices
	 * @throws ServerArchipelException
	 *             Something went wrong while searching for the invoiceheaders.
	 * @return An ArrayList with all invoiceheaders for the given parameters.
	 */
	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
										long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
			 							long maxInvoiceNr, long lfromDate, long ltoDate, boolean exportEDIFakt,
			 							boolean excludeCustInACluster, boolean excludeManualInvoices,
			 							boolean pwbCustomers, int pwbSelection, boolean allCustomers,
			 							boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo)
			throws ServerArchipelException {

		// The defaults are to print invoices, leave out external and pay-by invoices, and use no
		// start business unit.
		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, true, false, false, null);
	}

	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo,
			long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
			BusinessUnit startBusinessUnit) throws ServerArchipelException {

		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
				startBusinessUnit, null);
	}

	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo,
			long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
			BusinessUnit startBusinessUnit, String dialogCode) throws ServerArchipelException {
		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
				startBusinessUnit, dialogCode, false);
	}

	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo,
			long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
			BusinessUnit startBusinessUnit, String dialogCode, boolean fillWeekStatistics)
			throws ServerArchipelException {
		// Three further false flags are added to the overload that has more parameters.
		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
				startBusinessUnit, dialogCode, fillWeekStatistics, false, false, false);
	}
}
