/*
 * Declares the data-access contract for invoice headers on top of the generic persistence
 * delegate. It covers lookups by ID, number and type, SelectionCriteria-driven collections, print,
 * delete and export selections, status, amount and route-control updates, locking, purges and
 * imports. Nearly every method takes the caller's Transaction first; a few take a
 * java.sql.Connection or no handle at all, so they cannot be handed that Transaction. Most lists
 * come back as raw ArrayList, so callers cast elements themselves. Many overloads differ only in
 * trailing flags, in boolean versus Boolean, or in Transaction versus Connection, so argument
 * order and static types decide which one runs.
 */
package obvatia.dal.billing;

import java.sql.SQLException;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.Language;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import obvatia.bl.billing.ARTransaction;

/**
 * Persistence delegate for InvoiceHeader.
 */
public interface IPDInvoiceHeader extends IPersistenceDelegate<InvoiceHeader> {

	/**
	 * Declares SQLException as well as ServerArchipelException, so callers must handle both. The
	 * result is a Map keyed by Integer with untyped values, which callers cast.
	 */
	Map<Integer, Object> callAccPacExport(Transaction trans, long absLogProcessJobPartID) throws ServerArchipelException, SQLException;

	double callBudgetPrice(Transaction trans, long customerID, CustomerBudgetDefinition custBudget, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * The status to apply arrives as an ID chosen by the caller. The list of invoices is raw, so
	 * nothing at compile time checks its element type.
	 */
	void cancelInvoiceHeader(Transaction trans, ArrayList addInvoices, long cancelledStatusID) throws ServerArchipelException;

	int checkARTransactionForInvoice(Transaction trans, long invoiceID) throws ServerArchipelException;

	/**
	 * Returns an int, not a boolean, for the invoice number and customer ID pair.
	 */
	int checkInvoiceNumber(Transaction trans, long invoiceNumber, long customerID) throws ServerArchipelException;

	boolean checkInvoicesForPayByCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Returns nothing, so any problem it detects can only reach the caller as a thrown
	 * ServerArchipelException.
	 */
	void checkTimestamp(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Two overloads: one for a list of invoices and one for a single header ID; the compiler picks
	 * by the static type of the second argument.
	 */
	void cleanAdditionalInfo(Transaction trans, ArrayList addInvoices) throws ServerArchipelException;
	void cleanAdditionalInfo(Transaction trans, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Variant with a restore flag; the Old form below takes only the invoice ID.
	 */
	void cleanAdditionalInfoFinal(Transaction trans, long invoiceID, boolean restore) throws ServerArchipelException;

	void cleanAdditionalInfoOldFinal(Transaction trans, long invoiceID) throws ServerArchipelException;

	void createInvoiceSignature(Transaction trans, long iD, String personIdentification, InternalImage signature) throws ServerArchipelException;

	void deleteTempTableInvoiceHeadersForCleanUpHistInvData(Transaction trans) throws ServerArchipelException;

	void disconnectIHFromRC(Transaction trans, InvoiceHeader ih, boolean withStop) throws ServerArchipelException;

	/**
	 * Ten positional parameters with several unnamed flags and Objects. The flags are primitive
	 * except the last, a Boolean, which alone among them accepts null.
	 */
	ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean flag, Object object, boolean flag2, int value, boolean flag3, Object object2, Boolean value2) throws ServerArchipelException;

	boolean existNotExportedInvItella(Transaction trans, long oldDebtorID) throws ServerArchipelException;

	boolean existNotExportedInvStralfors(Transaction trans, long oldDebtorID) throws ServerArchipelException;

	boolean existsInvoice(Transaction trans, long iD) throws ServerArchipelException;

	boolean existsInvoiceFinalized(Transaction trans, ArrayList invoiceHeaderIDs) throws ServerArchipelException;

	boolean existsInvoiceLinesFinanceCharge(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Same shape as the next check, except the fourth argument is an activity ID here and an
	 * invoice-frequency ID there; both are longs, so mixing them up compiles.
	 */
	boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(Transaction trans, Date date, long customerID, long activityID, long buID) throws ServerArchipelException;

	boolean existsInvoiceWithEndDateBiggerThanCutOffDate(Transaction trans, Date date, long customerID, long invoiceFreqID, long buID) throws ServerArchipelException;

	long exportCustomerData(Transaction trans, long id, boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer, Date date, Date date2) throws ServerArchipelException;

	/**
	 * Takes no Transaction, unlike its neighbours.
	 */
	void export_AxaptaDK(InvoiceHeader ihexp) throws ServerArchipelException;

	/**
	 * Overloaded with a Connection-based form near the end of the interface; the static type of
	 * the first argument decides which one runs.
	 */
	RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Transaction trans, RouteControl routecontrol) throws ServerArchipelException;

	/**
	 * Returns an int and takes plant and plant-process IDs, both longs, in that order.
	 */
	int genericPurge(Transaction trans, long plantId, long plantProcessId) throws ServerArchipelException;

	/**
	 * Longest of the three getAddSplitUpInvoices overloads: it adds checkInvoiceDate and a final
	 * flag to the eight-argument form. Only the eight-argument form returns a typed
	 * ArrayList<InvoiceHeader>.
	 */
	ArrayList getAddSplitUpInvoices(Transaction trans, long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean flag) throws ServerArchipelException;

	ArrayList getAdditionalPwbDataForInvoiceAppendix(Transaction trans, long invoiceID) throws ServerArchipelException;

	ArrayList getAppendixesToPrintForInvoice(Transaction trans, long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException;

	/**
	 * Same as the previous overload plus onlyDirect; leaving that argument off selects the
	 * five-argument form.
	 */
	ArrayList getAppendixesToPrintForInvoice(Transaction trans, long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException;

	ArrayList getAppendixesToPrintForInvoiceWithSC(Transaction trans, long invoiceId, SelectionCriteria sc, boolean flag, boolean flag2, boolean flag3) throws ServerArchipelException;

	/**
	 * These two return ArrayList<InvoiceHeader>, while getChildsOfConsolidatedInvoice below
	 * returns a raw list, so only here do callers avoid casting.
	 */
	ArrayList<InvoiceHeader> getBrothersPartofConsolidatedInvoice(Transaction trans, long id, String orderBy) throws ServerArchipelException;

	ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(Transaction trans, long parentInvoiceID) throws ServerArchipelException;

	ArrayList getChildsOfConsolidatedInvoice(Transaction trans, long iD) throws ServerArchipelException;

	InvoiceHeader getClientInvoiceInfoForExport(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	ArrayList<InvoiceHeader> getClientInvoicesToExportToPDF(Transaction trans) throws ServerArchipelException;

	/**
	 * Same parameters as the Boolean getCollection overload at the end of the interface, but under
	 * a different name, so overload resolution never chooses it.
	 */
	ArrayList getCollectionMemoryImprov(Transaction trans, SelectionCriteria sc, String orderByColumn, Boolean filterForRouteControlNotNull) throws ServerArchipelException;

	String getConsolidatedInvoiceLayout(Transaction trans, long invoiceID) throws ServerArchipelException;

	/**
	 * Seventeen parameters with an untyped selectedDate first. The two other
	 * getConsolidatedInvoicesToPrint overloads have twelve and fifteen parameters and a typed
	 * Date, so arity alone selects between them.
	 */
	ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(Transaction trans, Object selectedDate, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date, Date date2, long statusID, boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices, boolean emailInvoiceProcess, long invoiceBusinessUnitID) throws ServerArchipelException;

	Customer getCustInfoForFinancialDetails(Transaction trans, long invoiceNumber) throws ServerArchipelException;

	/**
	 * Takes and returns the base PersistentObject type, so callers cast the result to the concrete
	 * type they expect.
	 */
	PersistentObject getCustomerInfoForPrint(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	long getCustomerInvoiceByNumberAndType(Transaction trans, int invoiceType, long invoiceNumber) throws ServerArchipelException;

	InvoiceHeader getDocumentHeaderByNumber(Transaction trans, long number, int documentType) throws ServerArchipelException;

	String getEmailAddressForInvoiceHeader(Transaction trans, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Two overloads: one by a single ID, one by invoice-number and date ranges; the range form
	 * puts min before max for each pair.
	 */
	ArrayList getExportResendPostingToAxapta(Transaction trans, long iD) throws ServerArchipelException;

	ArrayList getExportResendPostingToAxapta(Transaction trans, long minInvoiceNr, long maxInvoiceNr, Date minDate, Date maxDate) throws ServerArchipelException;

	ArrayList getGeneratedInvoiceHeaders(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Adds a driving date and a flag to the single-ID form; getManualInvoiceHeaders below follows
	 * the same two-overload pattern.
	 */
	ArrayList getGeneratedInvoiceHeaders(Transaction trans, long iD, Date drivingDate, boolean flag) throws ServerArchipelException;

	ArrayList getInvoiceAppendixesToPrint(Transaction trans, ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException;

	ArrayList getInvoiceAppendixesToPrint(Transaction trans, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date, Date date2, ArrayList appendixes, boolean reprint, boolean flag2) throws ServerArchipelException;

	/**
	 * Same parameters as getInvoicesForPDAStop, but typed to return List rather than ArrayList.
	 */
	List getInvoiceDTOsForPDAStop(Transaction trans, Stop stop, long statusInvoiceCancelled) throws ServerArchipelException;

	Date getInvoiceDateFromInvoiceLine(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Returns nothing despite the get prefix, so anything it loads can only reach the caller
	 * through the invoice argument or other state.
	 */
	void getInvoiceExtraInfo(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException;

	InvoiceHeader getInvoiceHeaderByNumber(Transaction trans, long invoiceNumber) throws ServerArchipelException;

	InvoiceHeader getInvoiceHeaderInfoForStralfors(Transaction trans, long iD, Language lang) throws ServerArchipelException;

	ArrayList getInvoiceHeadersForCleanUpHistInvData(Transaction trans, ScheduledProcessLogFile log) throws ServerArchipelException;

	ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(Transaction trans, long invoiceID) throws ServerArchipelException;

	/**
	 * The two overloads differ in arity: this one takes a PersistentObject, the next an
	 * InvoiceHeader plus a flag.
	 */
	InvoiceHeader getInvoiceInfoForExport(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	InvoiceHeader getInvoiceInfoForExport(Transaction trans, InvoiceHeader invoiceHeader, boolean flag) throws ServerArchipelException;

	/**
	 * Returns the base PersistentObject and takes an int docType, so callers cast to the type
	 * matching that document.
	 */
	PersistentObject getInvoiceInfoForPrinting(Transaction trans, long id, int docType) throws ServerArchipelException;

	ArrayList getInvoiceInfoFromPayByListForPrinting(Transaction trans, long minPayBy, long maxPayBy, Date date, Date date2, String str, String str2) throws ServerArchipelException;

	String getInvoiceLayout(Transaction trans, long invoiceID) throws ServerArchipelException;

	/**
	 * Takes a raw java.sql.Connection instead of a Transaction, so the caller supplies the
	 * connection directly.
	 */
	long getInvoiceNumberForInvoiceHeaderID(Connection conn, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Takes a raw list of route controls; the Stop-based lookup below covers a single stop.
	 */
	ArrayList getInvoiceNumbersForRouteControls(Transaction trans, ArrayList routeControls) throws ServerArchipelException;

	ArrayList getInvoiceNumbersForStop(Transaction trans, Stop stop) throws ServerArchipelException;

	ArrayList getInvoicesForEDIFaktRipplinger(Transaction trans, long id, Date date, Date date2) throws ServerArchipelException;

	ArrayList getInvoicesForEDIFaktSeeburger(Transaction trans, long id, Date date, Date date2) throws ServerArchipelException;

	ArrayList getInvoicesForEDIFaktVolvo(Transaction trans, long iD, Date fromDate, Date toDate, String module) throws ServerArchipelException;

	ArrayList getInvoicesForEdiFAKT(Transaction trans, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date, Date date2, boolean resend, boolean excludeManual) throws ServerArchipelException;

	ArrayList getInvoicesForPDAStop(Transaction trans, Stop stop, long statusInvoiceCancelled) throws ServerArchipelException;

	ArrayList getInvoicesForUndExport(Transaction trans, ArrayList allInvoices, Date exportDate) throws ServerArchipelException;

	/**
	 * Nineteen positional parameters. Adjacent longs, such as the min and max customer and invoice
	 * numbers, can be swapped without any compile error.
	 */
	ArrayList<InvoiceHeader> getInvoicesToDelete(Transaction trans, int actionType, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date, Date date2, boolean flag, boolean flag2, int value2, boolean flag3, boolean flag4, boolean flag5, long id7, long id8, boolean flag6) throws ServerArchipelException;

	ArrayList getInvoicesToExportToPDF(Transaction trans, long currentRouteControlID, boolean flag) throws ServerArchipelException;

	ArrayList getInvoicesToPrintForBatches(Transaction trans, ArrayList batches) throws ServerArchipelException;

	ArrayList getInvoicesToPrintForDeliveryNotes(Transaction trans, ArrayList deliveryNotes) throws ServerArchipelException;

	ArrayList getInvoicesToPrintForRouteControls(Transaction trans, ArrayList routeControls, boolean orderByStopNrAsc) throws ServerArchipelException;

	ArrayList getInvoicesWithoutSWTicket(Transaction trans, long iD) throws ServerArchipelException;

	Date getLastCustomerInvoicedBillingDate(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Derives one Date from a raw list of invoices.
	 */
	Date getLastDayInvoicePeriod(Transaction trans, ArrayList invoices) throws ServerArchipelException;

	ArrayList getManualInvoiceHeaders(Transaction trans, long iD) throws ServerArchipelException;

	ArrayList getManualInvoiceHeaders(Transaction trans, long iD, Date drivingDate, boolean flag) throws ServerArchipelException;

	Date getMinInvoiceDate(Transaction trans) throws ServerArchipelException;

	/**
	 * Returns an int line number for the header ID given.
	 */
	int getNextInvoiceLineNumber(Transaction trans, long iD) throws ServerArchipelException;

	long getNoOfCreditedChildrenForConsolidatedInvoices(Transaction trans, long parentInvoiceID) throws ServerArchipelException;

	ArrayList getNotFinalizedInvoices(Transaction trans, long customerID, long businessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	/**
	 * Returns a boolean, while the frequency-based getNotFinalizedInvoices above returns a list.
	 */
	boolean getNotFinalizedInvoicesPerActivity(Transaction trans, long customerID, long businessUnitID, long activityID) throws ServerArchipelException;

	int getNumberOfInvoicesForRoutes(Transaction trans, ArrayList routeControlList) throws ServerArchipelException;

	long getPayByCustomerFromInvoiceNumberAndType(Transaction trans, int invoiceType, long invoiceNumber) throws ServerArchipelException;

	Date getPaymentTermsDueDate(Transaction trans, long invoiceHeaderID) throws ServerArchipelException;

	int getPaymenttypeForPayByCustomer(Transaction trans, long payByCustID) throws ServerArchipelException;

	InvoiceHeader getPreviousFinalInvoice(Transaction trans, long id, Date nextInAdvanceStartDate, long invoiceHeaderID) throws ServerArchipelException;

	InvoiceHeader getPreviousGeneratedInvoice(Transaction trans, long customerID, long invoiceHeaderID, String splitUpCode, boolean checkSplitUpCode, long businessUnitID) throws ServerArchipelException;

	InvoiceHeader getPreviousGeneratedInvoice(Transaction trans, long customerID, long invoiceHeaderID, String splitUpCode, boolean checkSplitUpCode, long businessUnitID, ArrayList customerActivities) throws ServerArchipelException;

	ArrayList getRedelivInvoiceHeaders(Transaction trans, long iD, Date drivingDate) throws ServerArchipelException;

	ArrayList getSimpleCollection(Transaction trans, SelectionCriteria sc, long customer_id, boolean allBu) throws ServerArchipelException;

	ArrayList getSpecChargeCodes(Transaction trans, long invoiceHeaderID) throws ServerArchipelException;

	PersistentObject getStatementInfoForExport(Transaction trans, long statementNumber) throws ServerArchipelException;

	ArrayList getTaxAuthorities(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException;

	/**
	 * Five long IDs, two Dates and two flags; the int result is the only output, while the
	 * per-year-week variant below returns a Hashtable instead.
	 */
	int getWashBilledQuantity(Transaction trans, long id, long productID, long sizeID, long finishingMethodID, boolean flag, Date startUnderUse, Date endUnderUse, long iD, boolean flag2) throws ServerArchipelException;

	/**
	 * Takes and returns a raw Hashtable. Hashtable rejects null keys and values, so entries put
	 * into delQtysPerYearWeek must be non-null.
	 */
	Hashtable getWashBilledQuantityPerYearWeek(Transaction trans, long id, long productID, long sizeID, long finishingMethodID, boolean flag, Date startUnderUse, Date endUnderUse, long iD, Hashtable delQtysPerYearWeek) throws ServerArchipelException;

	boolean hasCreditedInvoiceLines(Transaction trans, long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException;

	/**
	 * This and the next import take a remark and a dialog ID and return nothing, so failures
	 * surface only as thrown exceptions.
	 */
	void importNotReconciliatedPayments(Transaction trans, String remark, long dialog_id) throws ServerArchipelException;

	void importReconciliationFile(Transaction trans, String remark, long dialog_id) throws ServerArchipelException;

	boolean isLastGeneratedInvoice(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void loadDebtorInfoForPrint(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	void loadInfoForExportFIBU(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void loadInvoiceDateForExportFIBU(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	String loadInvoiceInfoForExportAspect4(Transaction trans, long iD) throws ServerArchipelException;

	void loadMinInfo(Transaction trans, InvoiceHeader creditedInvoiceHeader) throws ServerArchipelException;

	/**
	 * Locks by route-control ID; lockInvoiceHeaders further down locks by an explicit list of
	 * header IDs instead.
	 */
	void lockInvoiceHeadersAndLines(Transaction trans, long currentRouteControlID) throws ServerArchipelException;

	/**
	 * This and the next method declare only SQLException, so their callers handle SQLException
	 * rather than the ServerArchipelException the rest of the interface declares.
	 */
	int processLossForPoolItems(Transaction trans, long plantProcessId) throws SQLException;

	int processWmuWebSales(Transaction trans, boolean isImportProcess, long plantProcessId) throws SQLException;

	void resetRCInvoiceStatus(Transaction trans, ArrayList addInvoices) throws ServerArchipelException;

	void restorePutUpForInvoice(Transaction trans, long iD) throws ServerArchipelException;

	void storeUS(Transaction trans, InvoiceHeader creditInvoiceHeader) throws ServerArchipelException;

	/**
	 * Returns an untyped Object and takes two long IDs, iD then id, whose order the compiler
	 * cannot check.
	 */
	Object updateChanges_Customer_Wearer(Transaction transaction, long iD, long id) throws ServerArchipelException;

	void updateCostCenterHistInvDataStatus(Transaction trans, long iD, long status) throws ServerArchipelException;

	/**
	 * The credited value is an int, not a boolean.
	 */
	void updateCredited(Transaction trans, long iD, int credited) throws ServerArchipelException;

	void updateDeliveredAmountForInvoice(Transaction trans, long id, long productID, long sizeID, long finishingMethodID, double amount) throws ServerArchipelException;

	void updateEmailStatus(Transaction trans, long iD, int emailStatus) throws ServerArchipelException;

	void updateFinanceChargeForCancel(Transaction trans, InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException;

	void updateInvoiceCheckNumber(Transaction trans, long iD, String checkNumber) throws ServerArchipelException;

	void updateInvoiceForCompleteSettlement(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException;

	/**
	 * Four positional booleans follow the header; swapping any two still compiles, so callers must
	 * match the declared order.
	 */
	void updateInvoiceHeaderAmounts(Transaction trans, InvoiceHeader creditInvoiceHeader, boolean updateMinusTotal, boolean updateTotalToPayInBaseCurrency, boolean updateTotalPlusAdj, boolean deliveredVsInvoiced) throws ServerArchipelException;

	void updateInvoiceHeaderForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException;

	void updateInvoiceHeaderRouteControl(Transaction trans, InvoiceHeader invoice, RouteControl newRouteControl, Stop stop) throws ServerArchipelException;

	void updateInvoiceHeaderStatus(Transaction trans, long id, long newStatusID) throws ServerArchipelException;

	void updateInvoiceHeadersForShowOnWeb(Transaction trans, ArrayList invoiceHeaders) throws ServerArchipelException;

	/**
	 * Overloaded with the two-argument form near the end; adding the seqPrefix String selects this
	 * one.
	 */
	void updateInvoiceNumber(Transaction transaction, InvoiceHeader invoiceHeader, String seqPrefix) throws ServerArchipelException;

	void updateInvoicesForPaidAmount(Transaction trans, ArrayList invoices) throws ServerArchipelException;

	void updateInvoicesForSettlementRejectReason(Transaction trans, ArrayList invoiceHeaders, int settlementRejectReason) throws ServerArchipelException;

	void updateInvoicesForUndExport(Transaction trans, long iD, Date date) throws ServerArchipelException;

	void updatePrintDate(Transaction trans, ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException;

	/**
	 * Three overloads take a raw list of invoices, a single route-control ID, or a RouteControl
	 * object; the static type of the second argument selects one.
	 */
	void updateRCPrebillAndPayThisAmount(Transaction trans, ArrayList addInvoices) throws ServerArchipelException;
	void updateRCPrebillAndPayThisAmount(Transaction trans, long routeControlID) throws ServerArchipelException;
	void updateRCPrebillAndPayThisAmount(Transaction trans, RouteControl routeControl) throws ServerArchipelException;
	RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Connection conn, RouteControl routeControl) throws ServerArchipelException;
	/**
	 * Bulk removal by raw list within the caller's Transaction.
	 */
	void remove(Transaction trans, ArrayList invoices) throws ServerArchipelException;

	void updateRouteControlTotalAmountsFromInvoiceHeader(Transaction trans, ArrayList routeControls) throws ServerArchipelException;

	void updateSubsetExtraInfo(Transaction trans, InvoiceHeader invoiceHeader, Object object) throws ServerArchipelException;

	boolean updateTotalPlusTotalMinusAdj(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException;

	/**
	 * Three existsGeneratedInvoice overloads: this one returns a boolean from three longs, while
	 * the two date-range forms return a long, so callers of the same name get different result
	 * types.
	 */
	boolean existsGeneratedInvoice(Transaction trans, long id, long businessUnitID, long iD) throws ServerArchipelException;

	long existsGeneratedInvoice(Transaction trans, long iD, long id, Date date, Date date2) throws ServerArchipelException;

	/**
	 * Adds a customerActivities list to the previous form, with the same long return.
	 */
	long existsGeneratedInvoice(Transaction trans, long iD, long id, Date date, Date date2, ArrayList customerActivities) throws ServerArchipelException;

	ArrayList getAddSplitUpInvoices(Transaction trans, long id, long delToCustomerID, Date date, long invoiceFrequencyID, long invoiceBusinessUnitID) throws ServerArchipelException;

	/**
	 * The only getAddSplitUpInvoices overload with a typed ArrayList<InvoiceHeader> result; the
	 * six-argument form above returns a raw list.
	 */
	ArrayList<InvoiceHeader> getAddSplitUpInvoices(Transaction trans, long id, long delToCustomerID, Date date, long invoiceFrequencyID, long invoiceBusinessUnitID, int actionType, String statusCode) throws ServerArchipelException;

	ArrayList getConsolidatedInvoicesToPrint(Transaction trans, Date date, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date2, Date date3, long statusID, boolean excludeCustomersInCluster) throws ServerArchipelException;

	ArrayList getConsolidatedInvoicesToPrint(Transaction trans, Date date, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date2, Date date3, long statusID, boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices) throws ServerArchipelException;

	Customer getCustomerFromInvoiceNumber(Transaction trans, long invoiceNr, long id) throws ServerArchipelException;

	ArrayList getGeneratedInvoicesInAdvance(Transaction trans, long customerID, long businessUnitID, Date startDate, Date endDate, ArrayList customerActivities) throws ServerArchipelException;

	/**
	 * Email status is passed as an int, followed by two unnamed flags.
	 */
	ArrayList<InvoiceHeader> getInvoicesReadyToSend(Transaction trans, long id, int emailStatus, boolean flag, boolean flag2) throws ServerArchipelException;

	/**
	 * Twenty-nine positional parameters, most of them unnamed flags. Callers must match the exact
	 * order, since adjacent booleans, longs and ints only fail to compile when a type differs.
	 */
	ArrayList<InvoiceHeader> getInvoicesToPrint(Transaction trans, long id, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date date, Date date2, long statusID, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, int value, boolean flag8, boolean flag9, boolean flag10, long id8, long id9, boolean flag11, boolean flag12, int value2, long businessUnitID, boolean flag13, boolean flag14) throws ServerArchipelException;

	/**
	 * Receives a defaultBUID from the caller alongside the consolidated flag and returns a
	 * BusinessUnit object.
	 */
	BusinessUnit getProcessBUForARTransaction(Transaction trans, long invoiceHeaderID, boolean consolidatedInvoice, long defaultBUID) throws ServerArchipelException;
	/**
	 * Returns a long; the clientInvoice flag comes before the header object.
	 */
	long create(Transaction trans, boolean clientInvoice, InvoiceHeader obj) throws ServerArchipelException;
	void updateInvoiceJob(Transaction trans, ArrayList invoiceHeaderIDs, long invoiceJobScheduleID) throws ServerArchipelException;
	/**
	 * The loadAll flag comes last, with businessUnitID between the schedule ID and it.
	 */
	ArrayList getInvoiceHeadersForSchedule(Transaction trans, long invoiceJobScheduleID, long businessUnitID, boolean loadAll) throws ServerArchipelException;
	/**
	 * Overload of the ID-based existsInvoice earlier in the interface; passing SelectionCriteria
	 * instead of a long selects this one.
	 */
	boolean existsInvoice(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Takes a typed ArrayList<Long> of IDs, unlike most raw list parameters in this interface.
	 */
	void lockInvoiceHeaders(Transaction trans, ArrayList<Long> invoiceHeaderIDs) throws ServerArchipelException;
	void updateInvoiceNumber(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void createEDIInfo(Transaction trans, InvoiceHeader ih) throws ServerArchipelException;

	void updateInvHeaderPaymentTermsDescWithInvoiceNo(Transaction trans, long invoiceHeaderID, long invoiceNumber) throws ServerArchipelException;

	/**
	 * Takes no Transaction or Connection, only the invoice number.
	 */
	String getInvoiceHeaderReference(long invoiceNumber) throws ServerArchipelException;

	void updateReferenceForRUS(Transaction trans, InvoiceHeader ih) throws ServerArchipelException;

	void updateConsInvoiceLayout(Transaction trans, InvoiceHeader ih) throws ServerArchipelException;

	void updateInvoiceRouteNumber(Transaction trans, InvoiceHeader ih) throws ServerArchipelException;

	/**
	 * Receives the child list, target Status and parent header together with three positional
	 * booleans whose order the compiler cannot check.
	 */
	void updateChildInvoices(Transaction trans, ArrayList childInvoices, Status invoiceStatus, InvoiceHeader parentInvoiceHeader, boolean finalizeZeroAmount, boolean allowManualInvoices, boolean completeSettlement) throws ServerArchipelException;

	void updateInvoiceExtraPayCustForFinalizeInvoices(Transaction trans, InvoiceHeader ih) throws ServerArchipelException;

	void restoreCutOffDate(Transaction trans, long creditedInvoiceHeaderID) throws ServerArchipelException;

	void updateParentForConsolidatedInvoice(Transaction trans, long invoiceHeaderID) throws ServerArchipelException;

	void loadUSInfo(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	/**
	 * For this three-argument pair, Java prefers an exact match before boxing. A literal true or
	 * false selects the boolean loadLines form below; a Boolean object or null selects this allBu
	 * form.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, Boolean allBu) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadLines) throws ServerArchipelException;

	/**
	 * The same rule holds for this pair: a Boolean argument or null picks this overload, and a
	 * primitive boolean picks the next one, even though the parameter name is the same.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, Boolean filterForRouteControlNotNull) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException;

	/**
	 * Two trailing booleans, loadLines then loadCustomer, both primitive.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean loadLines, boolean loadCustomer) throws ServerArchipelException;
}
