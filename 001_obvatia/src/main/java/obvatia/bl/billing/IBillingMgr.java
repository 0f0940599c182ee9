/*
 * Declares the billing operations as one flat list of abstract methods with no state or defaults,
 * so an implementation has to provide every one. Only isSplitUpInvoice and
 * destroyClientInvoiceHeaderDataContainer declare no ServerArchipelException. Many operations come
 * as overload chains where a longer form appends parameters to a shorter one. Dates travel as long
 * values and collections as raw ArrayList, so element types are kept by the callers and not
 * checked by the compiler. Methods taking a CallbackObject report progress; some have a twin
 * taking a ProxyCallbackProgressListener, the wrapper ExportToProteus builds around a
 * CallbackObject.
 */
package obvatia.bl.billing;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.callback.CallbackObject;
import obvatia.bl.customer.CostCenter;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.delivery.RouteStop;
import java.util.HashMap;
import java.sql.Timestamp;
import java.util.Map;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dto.billing.DTORouteInfoCGP;
import java.util.List;

/**
 * Remote interface of BillingMgr: the methods the client screens and the other server parts call.
 */
public interface IBillingMgr extends IGenericManager {

    /**
     * Looks up a line type by its int type code rather than by database ID.
     */
    InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException;

    /**
     * Besides the criteria, takes the plant ID, two long budget-definition dates and a customer
     * ID.
     */
    ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID) throws ServerArchipelException;

    ArrayList getRouteControls(ArrayList idList) throws ServerArchipelException;

    long addRouteControl(RouteControl obj) throws ServerArchipelException;

    /**
     * The list form returns an ArrayList, while the single form returns the new long ID.
     */
    ArrayList addRouteControl(ArrayList<RouteControl> objList) throws ServerArchipelException;

    void updateRouteControl(RouteControl obj) throws ServerArchipelException;

    /**
     * Takes the same RouteControl as updateRouteControl; the two differ only by method name.
     */
    void updateRouteControlNoTimeStampCheck(RouteControl obj) throws ServerArchipelException;

    void deleteRouteControl(long id) throws ServerArchipelException;

    PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException;

    /**
     * Adds excludeCompletedRouteControl to the two-argument form; both return a generic
     * PersistentObject that the caller must cast.
     */
    PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException;

    long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException;

    void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException;

    /**
     * Plant invoice line types are keyed by the plantID and invoiceLineTypeID pair, not by one ID.
     */
    void deletePlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException;

    /**
     * Replaces the line types of one plant with the given raw list.
     */
    void updatePlantInvoiceLineTypes(long plantID, ArrayList invoiceLineTypes) throws ServerArchipelException;

    ArrayList getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException;

    PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID) throws ServerArchipelException;

    long addPlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException;

    void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException;

    /**
     * Keyed by the plantID and invoiceFrequencyID pair like getPlantInvoiceFrequency, plus a
     * documenttype int.
     */
    void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype) throws ServerArchipelException;

    ArrayList getInvoiceNumbersForRouteControls(ArrayList routeControls) throws ServerArchipelException;

    /**
     * orderByStopNrAsc picks the stop-number order of the result.
     */
    ArrayList getInvoicesToPrintForRouteControls(ArrayList routeControls, boolean orderByStopNrAsc) throws ServerArchipelException;

    ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList deliveryNotes) throws ServerArchipelException;

    ArrayList getSoilTicketIDsForRouteControls(ArrayList routeControls) throws ServerArchipelException;

    ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls) throws ServerArchipelException;

    /**
     * Adds a soilTicketID flag to the one-argument form above.
     */
    ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls, boolean soilTicketID) throws ServerArchipelException;

    /**
     * One overload takes an allBu flag, the other an orderByColumn name; both take
     * SelectionCriteria first.
     */
    ArrayList getAllInvoiceHeaders(SelectionCriteria sc, boolean allBu) throws ServerArchipelException;

    PersistentObject getInvoiceHeader(long id) throws ServerArchipelException;

    void updateInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException;

    /**
     * Adds updateRCSettlementStatus to the one-argument form.
     */
    void updateInvoiceHeader(InvoiceHeader obj, boolean updateRCSettlementStatus) throws ServerArchipelException;

    void deleteInvoiceHeader(long id) throws ServerArchipelException;

    /**
     * Deletes by object; the other overload deletes by ID.
     */
    void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc) throws ServerArchipelException;

    ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc) throws ServerArchipelException;

    ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc, boolean checkInvoiceDate) throws ServerArchipelException;

    /**
     * Each overload appends one flag to the previous: checkInvoiceDate, then assignRoute.
     */
    ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc , boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException;

    ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn) throws ServerArchipelException;

    DTORemoteDataContainerInfo getClientInvoiceHeaderDataContainer(SelectionCriteria sc, String orderByColumn, int invoiceStatus) throws ServerArchipelException;

    /**
     * Client data containers are addressed by invoiceStatus;
     * destroyClientInvoiceHeaderDataContainer takes only that status and declares no exception.
     */
    DTORemoteDataContainerInfo getClientInvoiceHeaderDataContainer(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull, int invoiceStatus) throws ServerArchipelException;

    void destroyClientInvoiceHeaderDataContainer(int invoiceStatus);

    void updateInvoiceHeaderStatus(long id, long newStatusID) throws ServerArchipelException;

    InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine) throws ServerArchipelException;

    /**
     * The list form takes typed InvoiceLine elements, while the single form takes one changed
     * line; both carry newLine.
     */
    InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(ArrayList<InvoiceLine> changedInvoiceLines, boolean newLine) throws ServerArchipelException;

    PersistentObject getInvoiceLine(long id) throws ServerArchipelException;

    PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException;

    void updateInvoiceLine(PersistentObject obj) throws ServerArchipelException;

    /**
     * The two flags choose whether minimum invoice amount and special charges are recalculated on
     * delete.
     */
    void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException;

    boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException;

    /**
     * isCalledForDelete lets the same check serve both adding and deleting a line.
     */
    boolean shouldAddMinInvAmountLine(InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException;

    double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException;

    ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException;

    ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateRCSettlementStatus) throws ServerArchipelException;

    /**
     * The chain appends updateRCSettlementStatus and then invoiceBU to the first two flags.
     */
    ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateRCSettlementStatus, BusinessUnit invoiceBU) throws ServerArchipelException;

    InvoiceLine getPSFMInfoForInvoiceLine(InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException;

    /**
     * Compares two headers and declares no checked exception.
     */
    boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1);

    /**
     * This list-based form returns a long, while the single-header forms further down return
     * nothing.
     */
    long addManualCreditInvoiceHeader(ArrayList invoiceHeaders, boolean restoreCutOff, ArrayList invoiceComments) throws ServerArchipelException;

    InvoiceLineVarious getSpecialChargeInvoiceLine(String specialChargeCode, long invoiceHeaderID) throws ServerArchipelException;

    /**
     * Carries the same recalculation flags as the add methods plus updateTaxLines and
     * updateCreditSqueezeAmount.
     */
    void updateManualInvoiceLine(InvoiceLine obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException;

    InvoiceLineProduct addManualInvoiceLineProduct(final InvoiceLineProduct invoiceLineProduct , final boolean updateForMinimumInvoiceAmount , final boolean updateSpecialCharges , final boolean updateTaxLines) throws ServerArchipelException;

    InvoiceLineVarious addManualInvoiceLineVarious(final InvoiceLineVarious invoiceLineVarious , final boolean updateForMinimumInvoiceAmount , final boolean updateSpecialCharges , final boolean updateTaxLines) throws ServerArchipelException;

    void cancelInvoiceHeader(final InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException;

    /**
     * Needs the line type, the item ID, plpcID and the customer ID.
     */
    ArrayList getInvoiceLineCodeAndDescription(final int type, final long itemID, long plpcID, final long customerID) throws ServerArchipelException;

    ArrayList getSpecialChargeCollection(final InvoiceLine invoiceLine) throws ServerArchipelException;

    ArrayList getAllCustomerSpecialCharges(long customerID) throws ServerArchipelException;

    /**
     * Keyed by the customer and special-charge ID pair.
     */
    void deleteCustomerSpecialCharge(long customer_id, long specialcharge_id) throws ServerArchipelException;

    InvoiceLine fillVirtualInvoiceLineManual(final InvoiceLine invLine) throws ServerArchipelException;

    /**
     * generateRevenueInvoices is the only switch besides the header list.
     */
    void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException;

    /**
     * Looks up a transaction type by a debit/credit string and a type number.
     */
    PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException;

    ArrayList getInvoicesToPrintForStatement(ArrayList statements) throws ServerArchipelException;

    /**
     * The second form adds a list of Long cut-off dates to the statements.
     */
    ArrayList getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Long> printStatementCutOffDateList) throws ServerArchipelException;

    void completeSoilTicket(CallbackObject pl, ArrayList routeControls) throws ServerArchipelException;

    /**
     * The dialogCode overloads pass the calling screen's code; the shorter forms omit it.
     */
    void completeSoilTicket(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException;

    ArrayList completeSettlement(CallbackObject pl, long routeControlID) throws ServerArchipelException;

    ArrayList completeSettlement(CallbackObject pl, long routeControlID, String dialogCode) throws ServerArchipelException;

    /**
     * Three settlement forms: by one routeControlID, with or without dialogCode, or by a typed
     * list of RouteControl.
     */
    ArrayList completeSettlement(CallbackObject pl, ArrayList<RouteControl> routeControlList, String dialogCode) throws ServerArchipelException;

    long getMaxCutOffDate() throws ServerArchipelException;

    void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException;

    void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob) throws ServerArchipelException;

    /**
     * Adds fromClient, cleanroomBatchID and customerContainer to the two-argument form.
     */
    void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer) throws ServerArchipelException;

    ArrayList getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getCostCenterReports(long invoiceLineID) throws ServerArchipelException;

    ArrayList getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException;

    Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException;

    /**
     * Adds activeInvoiceComments and a long dateForComments to the one-argument form.
     */
    Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException;

    void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

    void processInvoices(CallbackObject pl, ArrayList arTransactions) throws ServerArchipelException;

    /**
     * Same list as the CallbackObject form, but reports through an already wrapped listener.
     */
    void processInvoices(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions) throws ServerArchipelException;

    void exportTransactionsExact(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Each export target has a criteria-based form and a list-based form; both carry the period
     * and exportAccount ints, in a different position.
     */
    void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount) throws ServerArchipelException;

    void exportTransactionsFibu(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Same two shapes as exportTransactionsExact for the Fibu target.
     */
    void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount) throws ServerArchipelException;

    /**
     * Takes customer, invoice number and date ranges, the appendix list and two flags.
     */
    ArrayList getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, ArrayList appendixes, boolean excludeCustInACluster, boolean applyAppendixFrequency) throws ServerArchipelException;

    ArrayList getInvoiceAppendixesToPrint(ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException;

    void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException;

    ArrayList resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Resets by criteria or by a list, and returns an ArrayList in both forms.
     */
    ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException;

    ArrayList getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException;

    /**
     * The first twenty parameters are shared by the whole chain. Longer forms append
     * printInvoices, includeExternalInvoices, includePayByInvoices and startBusinessUnit, then
     * dialogCode, then fillWeekStatistics.
     */
    ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo) throws ServerArchipelException;

    ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit) throws ServerArchipelException;

    ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, String dialogCode) throws ServerArchipelException;

    ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, String dialogCode, boolean fillWeekStatistics) throws ServerArchipelException;

    PersistentObject getCustomerInfoForPrint(PersistentObject obj) throws ServerArchipelException;

    PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException;

    /**
     * The statement is addressed by its number, not by an ID.
     */
    PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException;

    /**
     * Takes two cut-off dates, one for finance charges, and customer and chain-code ranges.
     */
    void generateStatement(CallbackObject pl, boolean genFinanceCharge, long lcutOffDateFinance, int sortOn, long lcutOffDate, long lstatementDate, long minCustNo, long maxCustNo, long frequencyID, boolean includeZeroAmount, String minChainCode, String maxChainCode, long layoutID, String dialogCode, long defaultBUId) throws ServerArchipelException;

    /**
     * Takes much the same customer, chain-code, frequency and layout filters as generateStatement,
     * plus a single date.
     */
    ArrayList getStatementsForReprint(long ldate, long minCustNo, long maxCustNo, int sortOn, long frequencyID, String minChainCode, String maxChainCode, long layoutID, long defaultBUId) throws ServerArchipelException;

    void cleanupInvoices(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers, final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo) throws ServerArchipelException;

    /**
     * Same selection parameters as the first form plus cleanRevenueInvoices; the next form takes a
     * ProxyCallbackProgressListener instead of a CallbackObject.
     */
    void cleanupInvoices(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers, final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo, final boolean cleanRevenueInvoices) throws ServerArchipelException;

    void cleanupInvoices(ProxyCallbackProgressListener proxyPL, final int actionType, final long clusterID, final long invoiceFrequencyID, final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers, final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo, final boolean cleanRevenueInvoices) throws ServerArchipelException;

    void printInvoices(CallbackObject pl,ArrayList invoiceIDList, boolean sortingType, boolean passIDs) throws ServerArchipelException;

    void printInvoices(CallbackObject pl,ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException;

    /**
     * The overload further down appends isSettlementActive to these four parameters.
     */
    ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop) throws ServerArchipelException;

    void createSoilTickets(CallbackObject pl, ArrayList routeControls) throws ServerArchipelException;

    void createSoilTickets(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException;

    /**
     * One call carries independent flags for invoices, soil tickets, route list and soil ticket
     * export.
     */
    boolean generateRCInvoices(CallbackObject pl, int sortingType, ArrayList routeControls, boolean invoices, boolean soilTickets, boolean routeList, boolean exportSoilTickets, String dialogCode) throws ServerArchipelException;

    RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID) throws ServerArchipelException;

    ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate) throws ServerArchipelException;

    /**
     * downPaymentInvoices follows fillWeekStatistics directly here. In the longer forms,
     * finalizeRevenueInvoices and postRevenueToLedger sit in between, so switching overloads
     * shifts the positional booleans.
     */
    ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean downPaymentInvoices) throws ServerArchipelException;

    ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException;

    /**
     * Same parameters as the previous form, with a ProxyCallbackProgressListener in place of the
     * CallbackObject.
     */
    ArrayList getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException;

    PersistentObject getSoilCount(long id, boolean loadCirculatingInventory) throws ServerArchipelException;

    /**
     * The longer form adds the consumption-point flag, the cleanroom-batch flag and a
     * washingProcessID.
     */
    PersistentObject getSoilCount(long id,boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException;

    SoilCount getSoilCount(long dipID, long customerID, long ldate) throws ServerArchipelException;

    /**
     * Lookup by dipID, customer and date returns a typed SoilCount, unlike the ID lookups, which
     * return a PersistentObject.
     */
    SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCirculatingInventory) throws ServerArchipelException;

    /**
     * Addresses a cell of the line by slID and column index, and returns the updated line.
     */
    SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException;

    void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException;

    /**
     * Returns an ArrayList and takes three message texts plus an int action setting.
     */
    ArrayList cancelBringStopNoDelivery(ArrayList routeControlList, String msgStop, String msgForCustomer, String msg, int settingActionForBringStops) throws ServerArchipelException;

    /**
     * The single cancelOrDelete flag chooses between the two actions for every stop in the list.
     */
    void cancelOrDeleteStop(ArrayList stopList, boolean cancelOrDelete) throws ServerArchipelException;

    void updateEmailStatus(long invoiceID, int newstatus) throws ServerArchipelException;

    boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException;

    /**
     * The boolean form takes only the header ID; the list form adds a language code.
     */
    ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException;

    boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException;

    boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException;

    void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException;

    /**
     * Selects by date, debtor, pay-by, frequency and cluster ranges; the two leading flags set the
     * origin and method.
     */
    void exportInvoicesToEDIFaktOIO(CallbackObject pl , boolean exportedFromScheduledProcess , final int ediMethod , long _fromDate, long _toDate , long minDebtorNr , long maxDebtorNr , long minPayByNr , long maxPayByNr , long minInvoiceFrequency , long maxInvoiceFrequency , String minCluster , String maxCluster) throws ServerArchipelException;

    ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException;

    /**
     * Inserts appendixType as the second parameter; the other two forms differ only by the
     * trailing onlyDirect.
     */
    ArrayList getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException;

    ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException;

    CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException;

    ArrayList loadStopInfoForHHT(long routeControlID) throws ServerArchipelException;

    ArrayList getSpecChargeCodes(long invoiceLineID) throws ServerArchipelException;

    InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException;

    /**
     * Writes one column of one row, the same table, column, ID and value shape the export classes
     * pass to the data layer, plus an SQL type.
     */
    void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException;

    ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID) throws ServerArchipelException;

    ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID,boolean checkInvoiceDate) throws ServerArchipelException;

    /**
     * The longest form adds actionType, a status code and ignoreInvoiceNumberZero to the date
     * check.
     */
    ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException;

    long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException;

    /**
     * Covers a week-number range of one year.
     */
    void generateTurnoverForecast(CallbackObject pl, int year, int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog) throws ServerArchipelException;

    ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException;

    /**
     * Adds the isWMU flag to the one-argument form.
     */
    ARTransaction getLastCollectedARTransaction(long customerID,boolean isWMU) throws ServerArchipelException;

    ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException;

    void checkInvoicePrintingForWebSecurity(int invoiceType, long invoiceNumber, long webCustomerID) throws ServerArchipelException;

    ArrayList generateSalesNotesInvoices(CallbackObject pl, ArrayList workOrders, long myDate, String calledFromDialog) throws ServerArchipelException;

    boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException;

    /**
     * isEndOfYearInvoicing is a Boolean object, so unlike every other flag here it can be null.
     * rc, routeStop and stop are passed alongside the ranges.
     */
    ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, obvatia.bl.customer.Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean allCustomers, long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate, boolean excludeCustomersInCluster, long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv, boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly, String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, boolean directInvoiceAllServices, RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate) throws ServerArchipelException;

    void autoOrderRouteStops(long routeID) throws ServerArchipelException;

    String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException;

    String getInvoiceLayout(long invoiceID) throws ServerArchipelException;

    boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getAllSpecialChargesForClientInvoiceCategory() throws ServerArchipelException;

    boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException;

    void exportInvoicesToRotaform(CallbackObject pl, long minDateL, long maxDateL) throws ServerArchipelException;

    /**
     * The date-range form reports progress; the ID-list form instead takes createLog and
     * createPdfFilesForDocuware.
     */
    void exportInvoicesToRotaform(ArrayList invoiceIDs, boolean createLog, boolean createPdfFilesForDocuware) throws ServerArchipelException;

    boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException;

    ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException;

    int getPaymenttypeForPayByCustomer(long payByCustID) throws ServerArchipelException;

    ArrayList getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo, long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU) throws ServerArchipelException;

    void loadDebtorInfoForPrint(PersistentObject obj) throws ServerArchipelException;

    void updateInvoicesForPaidAmount(ArrayList invoices) throws ServerArchipelException;

    /**
     * Selects by invoice-number and date ranges, or by the ballInvoices flag.
     */
    void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr, long lminDate, long lmaxDate, boolean ballInvoices) throws ServerArchipelException;

    Customer transferTransactionToBillTo(ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheader_ids) throws ServerArchipelException;

    void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException;

    /**
     * Same parameters as ExportToProteus.exportProductsAndWeighingCat without its transaction and
     * listener, in the same order.
     */
    void exportProducts(CallbackObject pl, boolean expProducts, boolean expWeighingCat, String minProduct, String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException;

    InvoiceHeader getPreviousGeneratedInvoice(long customerID) throws ServerArchipelException;

    ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPoint_id, long customer_id, long deliveryPoint_ID, long dateL, long customerNextVisitL) throws ServerArchipelException;

    BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException;

    boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException;

    ArrayList getStopsForPendingDeliveries(long deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException;

    PersistentObject getInvoiceCorrectionType(long id) throws ServerArchipelException;

    long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException;

    CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException;

    ArrayList paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies) throws ServerArchipelException;

    /**
     * Adds a noOfCopies count to the three-argument form.
     */
    ArrayList paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies) throws ServerArchipelException;

    ArrayList getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException;

    boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException;

    ArrayList getRoutesForPendingDeliveries(long deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException;

    void exportToCSV(long csvExportSessionNo) throws ServerArchipelException;

    /**
     * Returns a long of the same kind exportToCSV takes.
     */
    long getCsvExportSessionNo() throws ServerArchipelException;

    ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException;

    long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException;

    ArrayList getDetailsAllRouteControls(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getRouteStops(long route_ID,long dateActive) throws ServerArchipelException;

    boolean hasCreditedInvoiceLines(long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException;

    void addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, ArrayList invoiceComments) throws ServerArchipelException;

    /**
     * Adds isPartlyCredited to the two-argument single-header form.
     */
    void addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, ArrayList invoiceComments, boolean isPartlyCredited) throws ServerArchipelException;

    ARTransactionType getARTransactionTypeForUsage(int usage,boolean credit) throws ServerArchipelException;

    void updateARTransInfo(long arTrans_ID, String remark) throws ServerArchipelException;

    void updateCreditCardTransactionStatus(long creditcardtrans_id, int status) throws ServerArchipelException;

    void resendBatch(CallbackObject pl, ArrayList credicardTransactions,BusinessUnit bu, RemitBatch rb, String dialogCode) throws ServerArchipelException;

    void refundTransactions(CallbackObject pl, ArrayList transactions, BusinessUnit bu, ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, String dialogCode) throws ServerArchipelException;

    /**
     * The only method taking a Timestamp; both the new and old passwords are passed.
     */
    boolean changePasswordForSFTPAccount(long bu_id, String password,String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException;

    boolean existNotExportedInvStralfors(long oldDebtorID) throws ServerArchipelException;

    boolean existNotExportedInvItella(long oldDebtorID) throws ServerArchipelException;

    boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException;

    boolean checkIfExistsRouteStop(int stopNumber, long dateActive, long routeID) throws ServerArchipelException;

    ArrayList finalizeInvoices(CallbackObject pl, ArrayList selectedManualInvoices, boolean hasWeekStatistics, boolean fromMaintainInvoices) throws ServerArchipelException;

    ArrayList getARTransactionForComboBox(long cct_artransID) throws ServerArchipelException;

    int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException;

    /**
     * Takes a raw HashMap keyed as its name describes, counts of credit card transactions per
     * remit batch.
     */
    RemitBatch checkRemitBatchContainingNewCCT(HashMap noOfCCTPerRB) throws ServerArchipelException;

    BusinessUnit loadBUforCreditCard(long bu_ID) throws ServerArchipelException;

    /**
     * The int action and a remark text go with the parent transaction and type.
     */
    void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType, String remarkText, int action, BusinessUnit bu, String dialogCode) throws ServerArchipelException;

    /**
     * Extends the getSoilCount lookup with the processing business unit and the cleanroom and
     * washing-process parameters.
     */
    SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean loadCirculatingInventory ,BusinessUnit processingBU ,boolean fromSoilCountEntryPerCons ,boolean calledFromCleanroomBatch ,long washingProcessID) throws ServerArchipelException;

    ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException;

    void exportAccPac(CallbackObject pl) throws ServerArchipelException;

    boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException;

    ArrayList getAppliedCashApplications(long artransactionID) throws ServerArchipelException;

    CashApplication getDiscountDebit(long paymentID) throws ServerArchipelException;

    ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException;

    void generateClientExcessAmountInvoices(CallbackObject pl, ArrayList customers, long invoiceDate) throws ServerArchipelException;

    ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria sc) throws ServerArchipelException;

    InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID) throws ServerArchipelException;

    void updateInvoiceHeaderEmailFaxStatus(ArrayList invoiceHeaders, boolean email) throws ServerArchipelException;

    PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory) throws ServerArchipelException;

    /**
     * Same flags as getAppendixesToPrintForInvoice, with SelectionCriteria inserted after the
     * invoice ID.
     */
    ArrayList getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException;

    void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException;

    Map<DistributionPoint, List> getCGPCountButtonsForSoil(long customerID) throws ServerArchipelException;

    /**
     * Both count-button methods return lists grouped by DistributionPoint; the clean variant adds
     * a delivery date and a route-collection flag.
     */
    Map<DistributionPoint, List> getCGPCountButtonsForClean(long customerID, long deliveryDate, boolean isRouteCollection) throws ServerArchipelException;

    void updateCleanCountDelivery(long id, int qty) throws ServerArchipelException;

    void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException;

    void updateRouteControlPackingStatus(long routeControlId, int packingStatus) throws ServerArchipelException;

    DTORouteInfoCGP getRouteInfoCGPRouteCollection(long routeControlId) throws ServerArchipelException;

    ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The two export choices are passed as Strings, not booleans.
     */
    void exportToPocWin4(CallbackObject pl, ArrayList arTransactions, String exportCustomers, String exportInvoices) throws ServerArchipelException;

    BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException;

    ArrayList getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    ArrayList getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    ArrayList getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions) throws ServerArchipelException;

    /**
     * Many independent report switches; positional booleans must be passed in declared order.
     */
    void exportCommissionBySalesPersonReport(CallbackObject pl, long plantID, long minDate, long maxDate, long minRoute, long maxRoute, boolean showDrivers, boolean showSalesPersons, boolean showAccountManagers, int showLevel, boolean showTotalsPerEmployee, boolean preview, boolean printSelections, String langCode, boolean showInvoiceDetails, boolean emailReport, boolean exportReport) throws ServerArchipelException;

    void updateStatus(String scannedSoilBagTag) throws ServerArchipelException;

    String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException;

    TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException;

    TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException;

    int hasOrdersPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException;

    boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException;

    ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException;

    /**
     * Returns a typed list of Booleans for one stop.
     */
    ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException;

    boolean existsLegalEntity() throws ServerArchipelException;

    void updateStop(Stop stop, boolean updateRouteControlEmailStatusCNT) throws ServerArchipelException;

    boolean areRoutesUnlinked(ArrayList routes) throws ServerArchipelException;

    /**
     * Keyed by the customer and down-payment ID pair.
     */
    PersistentObject getCustomerDownPayment(long customerID,long customerDownPaymentID) throws ServerArchipelException;

    boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException;

    boolean isCustDebtor(long cust_id) throws ServerArchipelException;

    void updateBusinessUnitInvoicePeriodCloseDate(long buId, long invoicePeriodCloseDate) throws ServerArchipelException;

    /**
     * Takes the same business unit and close date as updateBusinessUnitInvoicePeriodCloseDate.
     */
    boolean areThereCustomerActivitiesNotInvoced(long buId, long invoicePeriodCloseDate) throws ServerArchipelException;

    long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException;

    /**
     * Returns a typed list of statement lines for one ID.
     */
    ArrayList<StatementLine> getStatementLinesForInvoiceHeaderID(long id) throws ServerArchipelException;
}
