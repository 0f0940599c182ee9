package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
	private transient IPDRouteControl pdRouteControl;

	private transient IPDInvoiceHeader pdInvoiceHeader;

	private transient IPDARTransaction pdARTransaction;

	private transient IPDARTransactionType pdARTransactionType;

	private transient IPDStatementLine pdStatementLine;

	private transient IPDStatement pdStatementHeader;

	private transient IPDSoilTicket pdSoilTicket;

	public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU,
			Cluster cluster, InvoiceFrequency invoiceFrequency,
			long minCustomerNo, long maxCustomerNo, boolean allCustomers,
			long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
			boolean excludeCustomersInCluster, long lfromDateInAdvance,
			long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers,
			int pwbSelection, boolean pwbClients, long minClientNo,
			long maxClientNo, boolean allClients,
			boolean onlyGenerateCorectionInv, boolean generateCreditInvoice,
			Boolean isEndOfYearInvoicing, boolean corectionsOnly,
			String dialogCode, boolean generateRevenueInvoices,
			boolean closeActivitiesForPeriod, long lDownPaymentsDate)
			throws ServerArchipelException {

		// Convenience overload: no direct invoicing of all services, and no route control, route
		// stop or stop.
		return generateInvoices(pl, invoiceBU, cluster, invoiceFrequency,
				minCustomerNo, maxCustomerNo, allCustomers, lcutOffDate,
				lfromDate, ltoDate, linvoiceDate, excludeCustomersInCluster,
				lfromDateInAdvance, ltoDateInAdvance, onlySales, pwbCustomers,
				pwbSelection, pwbClients, minClientNo, maxClientNo,
				allClients, onlyGenerateCorectionInv, generateCreditInvoice,
				isEndOfYearInvoicing, corectionsOnly, dialogCode,
				generateRevenueInvoices, closeActivitiesForPeriod, false, null,
				null, null, lDownPaymentsDate);
	}

	public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU,
			Cluster cluster, InvoiceFrequency invoiceFrequency,
			long minCustomerNo, long maxCustomerNo, boolean allCustomers,
			long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
			boolean excludeCustomersInCluster, long lfromDateInAdvance,
			long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers,
			int pwbSelection, boolean pwbClients, long minClientNo,
			long maxClientNo, boolean allClients,
			boolean onlyGenerateCorectionInv, boolean generateCreditInvoice,
			Boolean isEndOfYearInvoicing, boolean corectionsOnly,
			String dialogCode, boolean generateRevenueInvoices,
			boolean closeActivitiesForPeriod, boolean directInvoiceAllServices,
			RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate)
			throws ServerArchipelException {

		// All dates arrive as long values and are converted here; the generator works with
		// java.sql.Date.
		Date cutOffDate = ABSUtil.fromLongToDate(lcutOffDate);
		Date fromDate = ABSUtil.fromLongToDate(lfromDate);
		Date toDate = ABSUtil.fromLongToDate(ltoDate);
		Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
		Date fromDateInAdvance = ABSUtil.fromLongToDate(lfromDateInAdvance);
		Date toDateInAdvance = ABSUtil.fromLongToDate(ltoDateInAdvance);
		Date downPaymentsDate = ABSUtil.fromLongToDate(lDownPaymentsDate);
	

		// Direct invoicing of all services runs in a nested session built for the invoicing
		// business unit, carrying over the caller's user profile so the same rights apply.
		if (directInvoiceAllServices) {
			Session ds = this.makeDummySession(invoiceBU);
			ds.setSysUserProfile(getSession().getSysUserProfile());
			try {
				AppServer.startNestedSession(ds);
				InvoiceGenerator invoiceGenerator = new InvoiceGenerator(ds);
				return invoiceGenerator.generateInvoices(pl, invoiceBU, cluster,
						invoiceFrequency, minCustomerNo, maxCustomerNo,
						allCustomers, cutOffDate, fromDate, toDate,
						invoiceDate, excludeCustomersInCluster,
						fromDateInAdvance, toDateInAdvance, onlySales,
						pwbCustomers, pwbSelection, pwbClients, minClientNo,
						maxClientNo, allClients, onlyGenerateCorectionInv,
						generateCreditInvoice, isEndOfYearInvoicing,
						corectionsOnly, dialogCode, generateRevenueInvoices,
						closeActivitiesForPeriod, rc, routeStop, stop,
						directInvoiceAllServices, downPaymentsDate);
			} finally {
				// Always ends the nested session, even when generation throws, so the caller's
				// session is restored.
				AppServer.endNestedSession();
			}
		} else {
			// Without direct invoicing, generation uses the caller's own session as it is.
			InvoiceGenerator invoiceGenerator = new InvoiceGenerator(
					getSession());

			return invoiceGenerator.generateInvoices(pl, invoiceBU, cluster,
					invoiceFrequency, minCustomerNo, maxCustomerNo,
					allCustomers, cutOffDate, fromDate, toDate, invoiceDate,
					excludeCustomersInCluster, fromDateInAdvance,
					toDateInAdvance, onlySales, pwbCustomers, pwbSelection,
					pwbClients, minClientNo, maxClientNo, allClients,
					onlyGenerateCorectionInv, generateCreditInvoice,
					isEndOfYearInvoicing, corectionsOnly, dialogCode,
					generateRevenueInvoices, closeActivitiesForPeriod, rc,
					routeStop, stop, directInvoiceAllServices, downPaymentsDate);
		}
	}

	public void exportSoilTickets(CallbackObject progress,
			ArrayList routeControlIDs, boolean asc)
			throws ServerArchipelException {
		exportSoilTickets(progress, routeControlIDs, asc, null);
	}

	/**
	 * Any exception from the export is passed to the server exception handler.
	 */
	public void exportSoilTickets(CallbackObject progress,
			ArrayList routeControlIDs, boolean asc, String dialogCode)
			throws ServerArchipelException {
		try {
			ExportSoilTicket export = new ExportSoilTicket(getSession());
			export.exportSoilTicketsFromRouteControlList(progress,
					routeControlIDs, asc, dialogCode);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Looks up an AR transaction type by debit/credit and type number; returns null when the
	 * lookup fails, after logging.
	 */
	public PersistentObject getARTransactionType(String debitCredit,
			int typeNumber) throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			return pdARTransactionType.getARTransactionType(trans,
					debitCredit, typeNumber);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns null when no type is found or the lookup fails; the failure is only logged.
	 */
	public ARTransactionType getARTransactionTypeForUsage(int usage,
			String debitCredit, long excludingArTransactionTypeId)
			throws ServerArchipelException {

		Transaction trans = null;
		ARTransactionType tt = null;

		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// The type with the given id is excluded from the search.
			tt = pdARTransactionType.getARTransactionTypeForUsage(trans, usage,
					debitCredit, excludingArTransactionTypeId);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return tt;
	}

	public int getDefaultTypeNumber() throws ServerArchipelException {
		return pdARTransactionType.getDefaultTypeNumber();
	}

	public void applyCash(ArrayList debits, long parentTransactionID,
			double difference, boolean discount) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// Debits, the parent transaction, the difference and the discount flag are handed over
			// unchanged on one transaction.
			billingService.applyCash(trans, debits, parentTransactionID,
					difference, discount);
		} catch (Exception e) {
			// Rolled back before the error is handled so no part of the application is kept.
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				trans.commit();
			}
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when the lookup fails; the failure is only logged.
	 */
	public ArrayList getAppliedDebits(long artransactionID, long remitbatchID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			return pdARTransaction.getAppliedDebits(trans, artransactionID,
					remitbatchID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void generateStatement(CallbackObject pl, boolean genFinanceCharge,
			long lcutOffDateFinance, int sortOn, long lcutOffDate,
			long lstatementDate, long minCustNo, long maxCustNo,
			long frequencyID, boolean includeZeroAmount, String minChainCode,
			String maxChainCode, long layoutID) throws ServerArchipelException {

		generateStatement(pl, genFinanceCharge, lcutOffDateFinance, sortOn,
				lcutOffDate, lstatementDate, minCustNo, maxCustNo, frequencyID,
				includeZeroAmount, minChainCode, maxChainCode, layoutID, null);
	}

	/**
	 * No dialog code is passed by the shorter overload; this one adds it.
	 */
	public void generateStatement(CallbackObject pl, boolean genFinanceCharge,
			long lcutOffDateFinance, int sortOn, long lcutOffDate,
			long lstatementDate, long minCustNo, long maxCustNo,
			long frequencyID, boolean includeZeroAmount, String minChainCode,
			String maxChainCode, long layoutID, String dialogCode)
			throws ServerArchipelException {

		// A defaultBUId of -1 is passed when no default business unit is given.
		generateStatement(pl, genFinanceCharge, lcutOffDateFinance, sortOn,
				lcutOffDate, lstatementDate, minCustNo, maxCustNo, frequencyID,
				includeZeroAmount, minChainCode, maxChainCode, layoutID,
				dialogCode, -1);
	}

	public void generateStatement(CallbackObject pl, boolean genFinanceCharge,
			long lcutOffDateFinance, int sortOn, long lcutOffDate,
			long lstatementDate, long minCustNo, long maxCustNo,
			long frequencyID, boolean includeZeroAmount, String minChainCode,
			String maxChainCode, long layoutID, String dialogCode,
			long defaultBUId) throws ServerArchipelException {

		final Date cutOffDateFinance = ABSUtil
				.fromLongToDate(lcutOffDateFinance);
		final Date cutOffDate = ABSUtil.fromLongToDate(lcutOffDate);
		final Date statementDate = ABSUtil.fromLongToDate(lstatementDate);

		StatementGenerator sg = new StatementGenerator(getSession());

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(
				pl, dialogCode, "GenerateStatement", getSession(), true);
		Transaction trans = null;
		try {
			proxyPL.startProcess();
			if (genFinanceCharge) {
				sg.generateFinanceCharges(proxyPL, cutOffDateFinance);
			}

			// A sortOn of -1 skips statement generation, so a call can produce finance charges
			// only; finance charges are produced without this transaction.
			if (sortOn != -1) {
				trans = TransactionManager.getInstance().getTransaction(
						getSession());
				sg.generateStatementsOnTrans(trans, proxyPL, sortOn, cutOffDate,
						statementDate, minCustNo, maxCustNo, frequencyID,
						includeZeroAmount, minChainCode, maxChainCode,
						layoutID, defaultBUId);
				// Statements are generated and exported on the same transaction, so both are
				// committed together by the next line or rolled back together if either throws.
				sg.exportStatementsForAMM(trans, proxyPL,pl);
				trans.commit();
			}

		} catch (Exception e) {
			// Failures are logged and reported through the progress message rather than thrown, so
			// the caller sees a finished process with an "Error: " message instead of an
			// exception.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (trans != null) {
				trans.rollback();
			}
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			// Runs on every path so the progress dialog is always closed, including after an
			// error.
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateSoilTicket(PersistentObject obj)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			SoilTicket soilTicket = (SoilTicket) obj;
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			pdSoilTicket.store(trans, soilTicket);
			// Soil count status 1 moves to 2 once a ticket is stored; the route control is
			// reloaded first so its other fields are stored as they are in the database, and on
			// the same transaction as the ticket.
			if (soilTicket.getRouteControl() != null
					&& soilTicket.getRouteControl().getSoilcountstatus() == 1) {
				pdRouteControl.loadInfo(trans, soilTicket.getRouteControl());
				soilTicket.getRouteControl().setSoilcountstatus(2);
				pdRouteControl
						.storeInfo(trans, soilTicket.getRouteControl());
			}
			// Ticket and route control change are committed together; on an exception nothing is
			// committed and the exception reaches the caller.
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

	}

	public PersistentObject getStatementHeader(long id)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());

			// Statements are read through the invoice header persistence, then their lines are
			// attached from the statement line table.
			InvoiceHeader invoiceHeader = new InvoiceHeader(id);
			pdInvoiceHeader.loadInfo(trans, invoiceHeader);
			pdInvoiceHeader.getInvoiceExtraInfo(trans, invoiceHeader);

			SelectionCriteria sc = new SelectionCriteria();
			// Selects the lines whose statementHeader equals the header id.
			sc.addCondition("statementHeader", 1,
					Long.valueOf(invoiceHeader.getID()), 9);
			invoiceHeader.setInvoiceLines(pdStatementLine.getCollection(trans,
					sc));

			return invoiceHeader;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getStatementsForOpenCharges(ArrayList openCharges,
			long billToCustomerLink_ID) throws ServerArchipelException {
		return pdStatementHeader.getStatementsForOpenCharges(openCharges,
				billToCustomerLink_ID);
	}

	public ArrayList getStatementsForReprint(long ldate, long minCustNo,
			long maxCustNo, int sortOn, long frequencyID, String minChainCode,
			String maxChainCode, long layoutID) throws ServerArchipelException {

		// A defaultBUId of -1 is passed when no default business unit is given.
		return getStatementsForReprint(ldate, minCustNo, maxCustNo, sortOn,
				frequencyID, minChainCode, maxChainCode, layoutID, -1);
	}

	public ArrayList getStatementsForReprint(long ldate, long minCustNo,
			long maxCustNo, int sortOn, long frequencyID, String minChainCode,
			String maxChainCode, long layoutID, long defaultBUId)
			throws ServerArchipelException {

		Date date = ABSUtil.fromLongToDate(ldate);

		return pdStatementHeader.getStatementsForReprint(date, minCustNo,
				maxCustNo, sortOn, frequencyID, minChainCode, maxChainCode,
				layoutID, defaultBUId);
	}

	public ArrayList getInvoicesToPrintForStatement(ArrayList statements)
			throws ServerArchipelException {
		return getInvoicesToPrintForStatement(statements, null);
	}

	/**
	 * A failing module check is logged and treated as the module being absent.
	 */
	private boolean hasPeriodStatement() {
		boolean hasPeriodStatement = false;
		try {
			hasPeriodStatement = AppServer.getInstance().hasModule(
					"PERIODSTATEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return hasPeriodStatement;
	}

	public ArrayList getInvoicesToPrintForStatement(ArrayList statements,
			ArrayList<Long> printStatementCutOffDateList)
			throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// The optional list of cut-off dates is converted from long values to dates before
			// use.
			return billingService.getInvoicesToPrintForStatement(trans,
					statements, ABSUtil
							.fromLongListToDateList(printStatementCutOffDateList));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getInvoiceInfoForPrinting(long invoiceId)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// The value 1 is passed through unchanged to the invoice header persistence.
			return pdInvoiceHeader.getInvoiceInfoForPrinting(trans, invoiceId,
					1);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void completeSoilTicket(CallbackObject pl, ArrayList routeControls)
			throws ServerArchipelException {
		completeSoilTicket(pl, routeControls, null);
	}

	public void completeSoilTicket(CallbackObject pl, ArrayList routeControls,
			String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		RouteControl rc;
		Iterator it;
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
					dialogCode, "CompleteSoilTicket", getSession(), true);

			proxyPL.startProcess();

			// One bar unit per route control; the loop advances it once per item that does not
			// cancel.
			proxyPL.setNoOfUnitsBar(routeControls.size());
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			it = routeControls.iterator();

			while (it.hasNext()) {
				rc = (RouteControl) it.next();
				// Each route control is completed and committed on its own, so one that fails is
				// rolled back alone and the loop moves on to the next.
				try {
					SettlementAndSoilCountProcessing soilCountProcess = new SettlementAndSoilCountProcessing(
							getSession());
					soilCountProcess
							.completeSoilTicketsForOneRouteControl(trans,
									proxyPL, rc);
					trans.commit();

				} catch (ProcessCancelledException pce) {
					if (trans != null) {
						trans.rollback();
					}
					return;
				} catch (Exception e) {
					if (trans != null) {
						trans.rollback();
					}
				}
				proxyPL.incrementBar();
			}
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			// proxyPL is created inside the try block, so if its constructor throws, this call is
			// made on null.
			proxyPL.endProcess(getSession());
		}

	}

	public ArrayList completeSettlement(CallbackObject pl, long routeControlID)
			throws ServerArchipelException {
		return completeSettlement(pl, routeControlID, null);
	}

	/**
	 * Settles one route control; on failure the error is logged, shown as a progress message, and
	 * an empty list is returned.
	 */
	public ArrayList completeSettlement(CallbackObject pl, long routeControlID,
			String dialogCode) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {

			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
					dialogCode, "CompleteSettlement", getSession(), true);
			proxyPL.startProcess();

			// Whether the Blue Martini module is present is passed in and decides part of the
			// settlement work.
			list = new SettlementAndSoilCountProcessing(getSession())
					.completeSettlement(proxyPL, routeControlID,
							hasBlueMartiniModule());

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
		return list;
	}

	/**
	 * Settles a list of route controls in one process; on failure the error is logged, shown as a
	 * progress message, and an empty list is returned.
	 */
	public ArrayList completeSettlement(CallbackObject pl,
			ArrayList<RouteControl> routeControlList, String dialogCode)
			throws ServerArchipelException {
		ArrayList list = new ArrayList();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {

			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
					dialogCode, "CompleteSettlement", getSession(), true);
			proxyPL.startProcess();

			list = new SettlementAndSoilCountProcessing(getSession())
					.completeSettlement(proxyPL, routeControlList,
							hasBlueMartiniModule());

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
		return list;
	}

	public ArrayList getAllStatements(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdStatementHeader.getCollection(sc);

	}

	public ArrayList getAllStatements(SelectionCriteria sc, boolean allBu)
			throws ServerArchipelException {
		ArrayList array = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// allBu is passed on as a Boolean to widen the selection across business units.
			array = pdStatementHeader.getCollection(trans, sc,
					Boolean.valueOf(allBu));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return array;
	}

	public ArrayList<InvoiceHeader> getAllStatementsForWeb(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<InvoiceHeader> statements = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());

			statements = pdStatementHeader.getCollection(trans, sc);

			ArrayList lines = null;

			// Each statement gets its lines loaded; a statement without lines gets null rather
			// than an empty list.
			if (statements != null && statements.size() > 0) {
				Iterator it = statements.iterator();
				while (it.hasNext()) {
					InvoiceHeader statement = (InvoiceHeader) it.next();
					SelectionCriteria sc1 = new SelectionCriteria();
					sc1.addCondition("statementHeader", 1,
							Long.valueOf(statement.getID()), 9);
					lines = pdStatementLine.getCollection(trans, sc1);
					if (lines != null && lines.size() > 0) {
						statement.setInvoiceLines(lines);
					} else {
						statement.setInvoiceLines(null);
					}
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return statements;
	}

	/**
	 * Unapplies a payment with no map of debit transactions with neutralizing write-offs.
	 */
	public void unapplyPayment(long artransactionID)
			throws ServerArchipelException {
		pdARTransaction.unapplyPayment(artransactionID, null);
	}

	public void unapplyPayment(long artransactionID,
			HashMap debitTransWithNeutralizingWriteOffs)
			throws ServerArchipelException {
		pdARTransaction.unapplyPayment(artransactionID,
				debitTransWithNeutralizingWriteOffs);
	}

}
