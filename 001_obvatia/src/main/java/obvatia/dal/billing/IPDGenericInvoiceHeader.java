/*
 * Declares the persistence contract for InvoiceHeader entities: an interface that extends
 * IPersistenceDelegate bound to InvoiceHeader and adds queries, updates, clean-up steps, imports
 * and exports for invoices. Most methods take a Transaction, so the caller supplies the context
 * they run in. Two methods take a raw JDBC Connection instead, and a few take no context at all.
 * Failures surface mostly as the checked ServerArchipelException; four methods declare
 * SQLException instead, and five declare no checked exception. Many results are raw ArrayList
 * values with no element type, so callers cast each element, while a minority return
 * ArrayList<InvoiceHeader> or ArrayList<Long>-style typed lists.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.InternalImage;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Binding IPersistenceDelegate's type parameter to InvoiceHeader fixes the entity type of every
 * inherited generic member. The explicit public on each method is implicit in an interface anyway,
 * so any implementing class must declare its implementations public or it will not compile.
 */
public interface IPDGenericInvoiceHeader extends IPersistenceDelegate<InvoiceHeader> {

  /**
   * The two overloads differ only in their context parameter, a Transaction here and a
   * java.sql.Connection in the next one. Both receive a RouteControl and return a RouteControl, so
   * a caller should keep the returned reference rather than assume the argument was the object
   * changed.
   */
  public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Transaction t, RouteControl rc) throws ServerArchipelException ;
  /**
   * Taking a plain JDBC Connection lets this run where no Transaction wrapper exists;
   * getInvoiceNumberForInvoiceHeaderID is the only other method declared this way.
   */
  public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Connection c, RouteControl rc) throws ServerArchipelException ;
  /**
   * The three-argument getCollection overloads differ only in the third parameter's type: String,
   * Boolean or primitive boolean. A call getCollection(t, sc, null) does not compile, because null
   * fits both the String and the Boolean version and neither is more specific, so the caller must
   * cast the null to pick one.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, String lang) throws ServerArchipelException ;
  /**
   * A literal true or false selects the primitive-boolean three-argument overload, not this one,
   * because Java tries matches without boxing before it tries boxing. Only a Boolean-typed
   * expression reaches this version, and unlike the primitive one it can receive null.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, Boolean includePayByVar) throws ServerArchipelException ;
  /**
   * The four-argument forms are chosen by the static type of the last argument. For example,
   * getCollection(t, sc, "en", flag) with a Boolean flag lands here, while the same call with true
   * or a boolean variable lands on the installDetails overload below.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, String lang, Boolean includePayByVar) throws ServerArchipelException ;

  /**
   * Because the first phase of overload resolution allows no boxing, getCollection(t, sc, lang,
   * true) resolves here, and getCollection(t, sc, lang, Boolean.TRUE) resolves to the Boolean
   * overload above.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, String lang, boolean installDetails) throws ServerArchipelException ;
  /**
   * A primitive boolean third argument always resolves to this overload, since neither the String
   * nor the Boolean version matches it without boxing.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, boolean optimizedSQLQuery) throws ServerArchipelException ;

  /**
   * This is the widest getCollection form, with seven parameters. A String named
   * inFromInvoiceLineForBilledWash sits between the boolean loadContractInfo and two more
   * booleans, and the arity alone separates this form from the five-argument one that follows.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, String lang, boolean loadContractInfo, String inFromInvoiceLineForBilledWash, boolean gettingGeneratedInvoices, boolean includeAgreementGroup) throws ServerArchipelException ;
  /**
   * The last two parameters are both primitive boolean, so only their position tells
   * loadContractInfo from includePayByCustomer. Swapping them still compiles.
   */
  public ArrayList getCollection(Transaction t, SelectionCriteria sc, String lang, boolean loadContractInfo, boolean includePayByCustomer) throws ServerArchipelException ;
  /**
   * This overload and the next differ only in Boolean versus boolean for installDetails. A literal
   * picks the primitive one, while a Boolean variable picks this one. A Boolean holding null can
   * be passed only here, because unboxing it to reach the other would throw NullPointerException.
   */
  public ArrayList getCollectionMemoryImprov(Transaction t, SelectionCriteria sc, String lang, Boolean installDetails) throws ServerArchipelException ;
  /**
   * This is the primitive twin of the preceding method, and it cannot receive null for
   * installDetails.
   */
  public ArrayList getCollectionMemoryImprov(Transaction t, SelectionCriteria sc, String lang, boolean installDetails) throws ServerArchipelException ;
  /**
   * Ten parameters include three primitive booleans (loadInstallDetails, includePayByCustomer,
   * includeGroup), one boxed Boolean useFromVar that can carry null, an int decimals and three
   * Strings (physLocLang, parentJoin, replaceString). Arguments misplaced among parameters of the
   * same type compile without complaint.
   */
  public ArrayList dynamicGetCollection(Transaction t, SelectionCriteria sc, String physLocLang, boolean loadInstallDetails, String parentJoin, boolean includePayByCustomer, int decimals, boolean includeGroup, String replaceString, Boolean  useFromVar) throws ServerArchipelException ;

  /**
   * The target is given only by two longs, rcNumber and statusID, with no entity object. Since
   * both are long, passing them in swapped order still compiles.
   */
  public void updateInvoiceHeaderStatus(Transaction t, long rcNumber, long statusID) throws ServerArchipelException ;

  /**
   * Four positional boolean flags follow the InvoiceHeader: updateMinusTotal,
   * updateTotalToPayInBaseCurrency, updateTotalPlusAdj and deliveredVsInvoiced. With a void
   * return, any outcome can reach the caller only through the passed header or other side effects.
   */
  public void updateInvoiceHeaderAmounts(Transaction t, InvoiceHeader invoiceHeader,
                                         boolean updateMinusTotal, boolean updateTotalToPayInBaseCurrency, boolean updateTotalPlusAdj, boolean deliveredVsInvoiced) throws ServerArchipelException ;

  // updateaza o singura factura
  public void updateInvoiceHeaderRouteControl(Transaction t, InvoiceHeader invoiceHeader, RouteControl rc, Stop s) throws ServerArchipelException ;

  /**
   * The three-argument form adds a String stopNumber to the two-argument overload below. The two
   * are told apart by arity alone.
   */
  public void updateInvoiceNumber(Transaction t, InvoiceHeader ih, String stopNumber) throws ServerArchipelException ;
  public void updateInvoiceNumber(Transaction t, InvoiceHeader ih) throws ServerArchipelException ;

  /**
   * Both the input rcList and the result are raw ArrayList, so the compiler checks neither element
   * type, and callers cast each element they read.
   */
  public ArrayList getInvoiceNumbersForRouteControls(Transaction t, ArrayList rcList) throws ServerArchipelException ;

  /**
   * This method has the same first two parameters as getInvoicesToPrintForDeliveryNotes and adds
   * one boolean, linkWithIH.
   */
  public ArrayList getInvoicesToPrintForRouteControls(Transaction t, ArrayList rcList, boolean linkWithIH) throws ServerArchipelException ;
  public ArrayList getInvoicesToPrintForDeliveryNotes(Transaction t, ArrayList rcList) throws ServerArchipelException ;

  /**
   * This method is filtered by a single long costCenterID and returns a raw ArrayList.
   */
  public ArrayList getInvoicesWithoutSWTicket(Transaction t, long costCenterID) throws ServerArchipelException ;

  /**
   * updateRCPrebillAndPayThisAmount has three overloads, taking a RouteControl, an ArrayList or a
   * long. A call with a null second argument is ambiguous between the RouteControl and ArrayList
   * versions and does not compile, while the long version can never receive null.
   */
  public void updateRCPrebillAndPayThisAmount(Transaction t, RouteControl rc) throws ServerArchipelException ;
  /**
   * The expDate here, like every Date in this interface, is java.sql.Date by the import. A caller
   * holding a java.util.Date converts it, for example with new java.sql.Date(d.getTime()).
   */
  public void updateSubsetExtraInfo(Transaction t, PersistentObject extraInfo, Date expDate) throws ServerArchipelException;
  /**
   * The three existsGeneratedInvoice overloads do not share a return type. Arguments (t, long,
   * long, Date, Date) yield a long, (t, long, long, long) yields a boolean, and adding an
   * ArrayList as the sixth argument yields the other long form.
   */
  public long existsGeneratedInvoice(Transaction t, long costCenterID, long replacedInvoice, Date startDate, Date endDate)  throws ServerArchipelException;
  /**
   * This is the only boolean-returning existsGeneratedInvoice overload. Its three longs are
   * costCenterID, invoicePeriodID and dibsID in that order.
   */
  public boolean existsGeneratedInvoice(Transaction t, long costCenterID, long invoicePeriodID, long dibsID) throws ServerArchipelException;
  /**
   * This overload is the same as the five-argument long form plus a trailing raw ArrayList named
   * rcWithInvOutSE.
   */
  public long existsGeneratedInvoice(Transaction t, long costCenterID, long replacedInvoice, Date startDate, Date endDate, ArrayList rcWithInvOutSE) throws ServerArchipelException;
  /**
   * The two long inputs are invoiceHeaderID then rcID, and they are not type-distinguished.
   */
  public boolean existsCreditedRestoreInvWithUnsettledCredit(Transaction t, long invoiceHeaderID, long rcID) throws ServerArchipelException ;
  /**
   * existsInvoice is overloaded on SelectionCriteria and on a long id. existsInvoice(t, null)
   * compiles and resolves to this version, because a long cannot hold null.
   */
  public boolean existsInvoice(Transaction t, SelectionCriteria sc) throws ServerArchipelException;

  /**
   * Twelve parameters are laid out as six longs in a row (invPeriod, appNo, costCode,
   * invoiceHeaderID, payByCust, reservedTypeID), then two Dates, a raw ArrayList and two booleans.
   * The compiler cannot catch a misordered long.
   */
  public ArrayList getInvoiceAppendixesToPrint(Transaction t, long invPeriod, long appNo,  long costCode, long invoiceHeaderID,
                                               long payByCust, long reservedTypeID, Date startDate, Date endDate, ArrayList rcWithOutsExchange,
                                               boolean deliveryNotes, boolean altPayByCustForAppendixes) throws ServerArchipelException ;
  /**
   * This overload replaces all the scalar filters with two raw lists, invoiceDetails and
   * statementDetails.
   */
  public ArrayList getInvoiceAppendixesToPrint(Transaction t, ArrayList invoiceDetails, ArrayList statementDetails) throws ServerArchipelException ;

  /**
   * In all three getPreviousGeneratedInvoice overloads startDate is a String, not the
   * java.sql.Date used elsewhere in this interface, so the caller supplies it already as text.
   */
  public InvoiceHeader getPreviousGeneratedInvoice(Transaction t, long invoicePeriodID, long invoiceHeaderID,
                                                   String startDate, boolean monthly, long dibsID) throws ServerArchipelException ;

  /**
   * This form takes costCenterID first, where the overload above takes invoicePeriodID first, so
   * copying an argument list between them compiles but changes what each long means.
   */
  public InvoiceHeader getPreviousGeneratedInvoice(Transaction t, long costCenterID,  long invoicePeriodID, String startDate, boolean monthly,
                                                   long dibsID, ArrayList rcWithOutsExchange) throws ServerArchipelException ;

  /**
   * This is the widest variant, which adds the boolean considerInvoiceDate after the list.
   */
  public InvoiceHeader getPreviousGeneratedInvoice(Transaction t, long costCenterID,  long invoicePeriodID,
                                                   String startDate, boolean monthly, long dibsID, ArrayList rcWithOutsExchange, boolean considerInvoiceDate) throws ServerArchipelException ;

  /**
   * cleanAdditionalInfo has four overloads, keyed by a long userID, by a raw list, by a list plus
   * oldBilling, or by that plus a leading ProxyCallbackProgressListener.
   */
  public void cleanAdditionalInfo(Transaction t, long userID) throws ServerArchipelException ;

  /**
   * Twenty-nine parameters include fourteen primitive booleans, ten longs, two ints and two Dates.
   * Seven booleans from cashGiro to myCustomHTMLFile sit back to back, so every call must match
   * positions exactly, and a misplaced flag still compiles.
   */
  public ArrayList getInvoicesToPrint(Transaction t, long costcenterID, long customerID, long buID,  long parentCC, long costcode,
                                      long creditedStatus, Date invDateFrom, Date invDateTo, long customerClientID,
                                      boolean cashGiro, boolean accGiro, boolean txtFile, boolean xlsFile, boolean xlsFileAppendix, boolean csvFile, boolean myCustomHTMLFile, int bankExportType, boolean sendToEmail, boolean getInvoiceNumber, boolean immediateVat, long draftCustomerID, long invoiceHeaderID,
                                      boolean addParentPaybyInfo, boolean deliveryNotes, int bilLayout, long status, boolean pdfPrinting, boolean countryGrouping) throws ServerArchipelException ;

  /**
   * This is the twelve-parameter getConsolidatedInvoicesToPrint, and it returns a raw ArrayList.
   */
  public ArrayList getConsolidatedInvoicesToPrint(Transaction t, Date selectedDate, long costcenterID, long customerID, long buID,  long parentCC, long costcode,
                                                  long creditedStatus, Date invoiceDateStart, Date invoiceDateEnd, long customerClientID,
                                                  boolean atAugeneratedInvoices) throws ServerArchipelException ;
  /**
   * This form is the twelve-parameter one plus three booleans: addParentPaybyInfo, pdfPrinting and
   * pdfRouteDocPrinting.
   */
  public ArrayList getConsolidatedInvoicesToPrint(Transaction t, Date selectedDate, long costcenterID, long customerID, long buID,  long parentCC,
                                                  long costcode, long creditedStatus, Date invoiceDateStart, Date invoiceDateEnd, long customerClientID,
                                                  boolean atAugeneratedInvoices, boolean addParentPaybyInfo, boolean pdfPrinting, boolean pdfRouteDocPrinting) throws ServerArchipelException ;
  /**
   * Of the three overloads, only this seventeen-parameter one returns ArrayList<InvoiceHeader>. It
   * adds invoicePrintingFromInvoiceForm and a long invoiceLayout, and its twelfth parameter
   * carries a different name from the other two forms.
   */
  public ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(Transaction t, Date selectedDate, long costcenterID, long customerID, long buID,  long parentCC, long costcode, long creditedStatus, Date invoiceDateStart, Date invoiceDateEnd, long customerClientID, boolean atAuHeadOfficesGeneratedInvoices, boolean addParentPaybyInfo, boolean pdfPrinting, boolean pdfRouteDocPrinting, boolean invoicePrintingFromInvoiceForm, long invoiceLayout) throws ServerArchipelException ;
  /**
   * Nineteen parameters open with an int action and contain two further int and boolean runs.
   * contractType is an int placed between booleans, so a boolean passed there is a compile error,
   * while swapped booleans are not.
   */
  public ArrayList getInvoicesToDelete(Transaction t, int action, long costcenterID,
                                       long customerID, long buID,  long parentCC, long costcode, long creditedStatus, Date invoiceDateStart,
                                       Date invoiceDateEnd, boolean includeCreditedInvoices, boolean customerInEU, int contractType, boolean cashGiro, boolean accGiro, boolean txtFile, long invoiceHeaderID, long existingFuturePeriods, boolean addParentPaybyInfo) throws ServerArchipelException;
  /**
   * The parameter is typed only as PersistentObject, so any persistent subtype passes the compiler
   * even though it is named prepayInvoice.
   */
  public void loadWithLock(Transaction t, PersistentObject prepayInvoice) throws ServerArchipelException;
  /**
   * Despite the get prefix this returns void, so whatever it produces can reach the caller only
   * through the passed InvoiceHeader or other side effects.
   */
  public void getInvoiceNumber(Transaction t, InvoiceHeader invoiceHeader, BusinessUnit bu) throws ServerArchipelException;

  /**
   * This method takes and returns PersistentObject, so callers downcast the result themselves.
   */
  public PersistentObject getCustomerInfoForPrint(Transaction t, PersistentObject ih) throws ServerArchipelException ;
  public PersistentObject getInvoiceInfoForExport(Transaction t, PersistentObject ih) throws ServerArchipelException;
  /**
   * This overload adds a boolean showLogMessage to the two-argument form above.
   */
  public PersistentObject getInvoiceInfoForExport(Transaction t, PersistentObject ih, boolean showLogMessage) throws ServerArchipelException;

  public PersistentObject getStatementInfoForExport(Transaction t, long invoiceHeaderID) throws ServerArchipelException;
  /**
   * The status is a bare int, emailStatus, so this signature puts no range on it.
   */
  public void updateEmailStatus(Transaction t, long invoiceHeaderID, int emailStatus) throws ServerArchipelException;

  /**
   * cleanAdditionalInfoOldFinal has three overloads, keyed by a long userID, by a list of
   * scriptsToExecute, or by that list with a leading progress listener.
   */
  public void cleanAdditionalInfoOldFinal(Transaction t, long userID) throws ServerArchipelException ;
  public void cleanAdditionalInfoOldFinal(Transaction t, ArrayList scriptsToExecute) throws ServerArchipelException ;
  public void cleanAdditionalInfoOldFinal(ProxyCallbackProgressListener pcpl, Transaction t, ArrayList scriptsToExecute) throws ServerArchipelException ;

  /**
   * hasParentChild is required in every cleanAdditionalInfoFinal overload, so a caller must decide
   * it even when only a userID is known.
   */
  public void cleanAdditionalInfoFinal(Transaction t, long userID, boolean hasParentChild) throws ServerArchipelException ;
  public void cleanAdditionalInfoFinal(Transaction t, ArrayList invoiceNumbers, boolean hasParentChild) throws ServerArchipelException ;

  /**
   * The caller passes in a java.io.FileWriter it created, so the caller picks the target file.
   * FileWriter writes with the platform default charset unless constructed with an explicit one.
   */
  public void cleanAdditionalInfoFinal(ProxyCallbackProgressListener pcpl, Transaction t, ArrayList invoiceNumbers, boolean hasParentChild, FileWriter writer) throws ServerArchipelException ;

  /**
   * This method maps one long invoiceNumber to one long result.
   */
  public long getParentInvoiceID(Transaction t, long invoiceNumber) throws ServerArchipelException ;

  /**
   * getChildsOfConsolidatedInvoice, getChildrenOfConsolidatedInvoice and
   * getChildrenForConsolidatedInvoices are separate abstract methods with near-identical names.
   * Their parameters are parentInvoice, invoiceNumber and parentInvoiceHeaderID respectively, so
   * the exact name and argument meaning must match.
   */
  public ArrayList getChildsOfConsolidatedInvoice(Transaction t, long parentInvoice) throws ServerArchipelException ;

  /**
   * The return type is int, not boolean, so callers compare the value rather than test it
   * directly.
   */
  public int checkARTransactionForInvoice(Transaction t, long invoiceNumber) throws ServerArchipelException ;

  public void restorePutUpForInvoice(Transaction t, long invoiceNumber) throws ServerArchipelException ;

  /**
   * Four long status values come before the double newAmount. Because all four share one type,
   * their order is not checked by the compiler.
   */
  public void updateDeliveredAmountForInvoice(Transaction t,long creditedStatus,long delNoteStatus, long undStatus,  long lastStatus, double newAmount) throws ServerArchipelException ;

  public void setInvoiceToNullInHistoryTables(Transaction t, long invoiceNumber) throws ServerArchipelException ;

  /**
   * In the first two overloads the long after splitUpToCostcenterID is customerID. In the third it
   * is creditedStatus, and customerID moves behind startDate, so an argument list copied between
   * overloads compiles but shifts meanings.
   */
  public ArrayList<InvoiceHeader> getAddSplitUpInvoices(Transaction t, long splitUpToCostcenterID,  long customerID, Date startDate, long payByCust, long holidayHousesSplitUpInvoiceLayout) throws ServerArchipelException;
  /**
   * This form adds invoiceHeaderID, an int splitUpAddCriteria and a String splitUpAddAttribute
   * after payByCust.
   */
  public ArrayList<InvoiceHeader> getAddSplitUpInvoices(Transaction t, long splitUpToCostcenterID, long customerID, Date startDate, long payByCust, long invoiceHeaderID, int splitUpAddCriteria, String splitUpAddAttribute) throws ServerArchipelException;
  /**
   * This overload takes two trailing booleans, excludeStopAddingKeyDate and excludeDueDate, that
   * the others lack.
   */
  public ArrayList<InvoiceHeader> getAddSplitUpInvoices(Transaction t, long splitUpToCostcenterID, long creditedStatus, Date startDate, long customerID, long invoiceHeaderID, int splitUpAddCriteria, String splitUpAddAttribute, boolean excludeStopAddingKeyDate, boolean excludeDueDate) throws ServerArchipelException ;

  public InvoiceHeader getInvoiceHeaderByNumber(Transaction t, long invoiceNumber) throws ServerArchipelException;
  /**
   * This is the same long-to-InvoiceHeader shape as getInvoiceHeaderByNumber, with an added int
   * documentType.
   */
  public InvoiceHeader getDocumentHeaderByNumber(Transaction t, long documentListID, int documentType) throws ServerArchipelException;

  /**
   * This method takes nothing beyond the Transaction and returns a single java.sql.Date.
   */
  public Date getMinInvoiceDate(Transaction t) throws ServerArchipelException;
  public ArrayList getTaxPercentages(Transaction t, long invoiceNumber) throws ServerArchipelException;
  /**
   * Both Stop-based lookups return raw lists. The next one also needs a long costCenterID.
   */
  public ArrayList getInvoiceNumbersForStop(Transaction t, Stop s) throws ServerArchipelException;
  public ArrayList getInvoicesForStop(Transaction t, Stop rci, long costCenterID) throws ServerArchipelException ;

  public void cleanAdditionalInfo(Transaction t, ArrayList ihInfo) throws ServerArchipelException ;
  public void cleanAdditionalInfo(Transaction t, ArrayList ihInfo, boolean oldBilling) throws ServerArchipelException ;
  /**
   * This is the progress-listener form. The listener comes first and the Transaction second, the
   * same order used by the other listener overloads.
   */
  public void cleanAdditionalInfo(ProxyCallbackProgressListener pcpl, Transaction t, ArrayList ihInfo, boolean oldBilling) throws ServerArchipelException ;

  /**
   * The elements of ihElements are untyped, so the compiler accepts a list of anything.
   */
  public void remove(Transaction t, ArrayList ihElements) throws ServerArchipelException ;

  /**
   * credStat is a long passed alongside the raw list ihForCancel.
   */
  public void cancelInvoiceHeader(Transaction t, ArrayList ihForCancel, long credStat) throws ServerArchipelException ;

  public void updateRCPrebillAndPayThisAmount(Transaction t, ArrayList rcWithoutInvNoZero) throws ServerArchipelException ;

  /**
   * This method is keyed by a long invoicePeriodID only.
   */
  public ArrayList getSpecChargeCodes(Transaction t, long invoicePeriodID)  throws ServerArchipelException;
  /**
   * The signature image travels as an InternalImage, together with a String signatureName and a
   * long customerID.
   */
  public void createInvoiceSignature(Transaction t, long customerID, String signatureName, InternalImage imageSignature) throws ServerArchipelException;
  /**
   * This method returns a primitive double and takes two Customer arguments, customer then
   * payByCustomer. Both have the same type, so their order is unchecked.
   */
  public double getPreviousBalanceForStatement(Transaction t, Date startDate, Customer customer, Customer payByCustomer) throws ServerArchipelException;
  /**
   * startDays and endDays are plain ints that bound a day range by name. The signature does not
   * enforce their order.
   */
  public double getOldTransactionsAmountByDays(Transaction t, long customerID, int startDays, int endDays) throws ServerArchipelException;

  /**
   * The single-long form names its parameter customerID, whereas the wider
   * getGeneratedInvoiceHeaders overload names its first long costCenterID.
   */
  public ArrayList getGeneratedInvoiceHeaders(Transaction t, long customerID) throws ServerArchipelException;
  public ArrayList getManualInvoiceHeaders(Transaction t, long customerID) throws ServerArchipelException;
  /**
   * Six longs run in a row, invoiceNo followed by five status values, and are then followed by two
   * Dates and two booleans.
   */
  public ArrayList getInvoicesForEdiFAKT(Transaction t, long invoiceNo, long creditedInvoiceLineStatus, long cancelledInvoiceLineStatus, long cancelledUndistributedInvoiceLineStatus, long generalStatus, long undistributedInvoiceLineStatus, Date startDate, Date endDate, boolean onlyNotTransferredInvoices, boolean exportByPostalCodePosition) throws ServerArchipelException;

  public boolean existsInvoiceLinesFinanceCharge(Transaction t, long customerID) throws ServerArchipelException;
  /**
   * Two long status parameters, creditedStatus and cutOffStatus, follow customerID, so these three
   * longs are order-sensitive.
   */
  public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(Transaction t, Date fromDate, long customerID, long creditedStatus, long cutOffStatus) throws ServerArchipelException;;
  public void updateFinanceChargeForCancel(Transaction t, InvoiceHeader invoiceHeader) throws ServerArchipelException;

  /**
   * The two overloads differ in their first long: customerID here and costCenterID in the other,
   * which also adds mainInvoicePeriodID.
   */
  public InvoiceHeader getPreviousFinalInvoice(Transaction t, long customerID, Date invoiceDate) throws ServerArchipelException;
  public InvoiceHeader getPreviousFinalInvoice(Transaction t, long costCenterID, Date invoiceDate, long mainInvoicePeriodID) throws ServerArchipelException;

  /**
   * This method returns an int quantity. The other overload adds invoiceHeaderID and a noCredited
   * flag after the date range.
   */
  public int getWashBilledQuantity(Transaction t, long customerID, long costCenterID, long articleID, long identicalArticleID, boolean groupIdentical, Date startDate, Date endDate) throws ServerArchipelException;
  public int getWashBilledQuantity(Transaction t, long customerID, long costCenterID, long articleID, long identicalArticleID, boolean groupIdentical, Date startDate, Date endDate, long invoiceHeaderID, boolean noCredited) throws ServerArchipelException;
  /**
   * This method is paired by name with storeUS, and both take an untyped PersistentObject.
   */
  public void loadUSInfo(Transaction t, PersistentObject ih) throws ServerArchipelException;

  // face update la informatiile despre statusul childInvoices
  public void updateChildInvoices(Transaction t, ArrayList invoiceNumbers, Status invoiceStatus, InvoiceHeader parentInvoiceHeader, boolean setDueDateToNull, boolean setTaxCodeToNull, boolean completeSettlement) throws ServerArchipelException;
  /**
   * The list rcForReset is raw, and the method returns nothing.
   */
  public void resetRCInvoiceStatus(Transaction t, ArrayList rcForReset) throws ServerArchipelException;
  /**
   * This method takes only the parent InvoiceHeader, whereas updateChildInvoices also needs the
   * child numbers and status.
   */
  public void updateInvoiceForCompleteSettlement(Transaction t, InvoiceHeader parentInvoiceHeader) throws ServerArchipelException;

  public void updateInvoiceForFinalizeInvoices(Transaction t, InvoiceHeader finalizedInvoiceHeader) throws ServerArchipelException;

  /**
   * This method returns void despite its get prefix, so results can come back only through the
   * passed object or other side effects.
   */
  public void getInvoiceExtraInfo(Transaction t, PersistentObject ih) throws ServerArchipelException;
  /**
   * fileStatusValidation is an int and is followed by two positional booleans.
   */
  public ArrayList<InvoiceHeader> getInvoicesReadyToSend(Transaction t, long costcenterID, int fileStatusValidation, boolean showCustomerInfo, boolean getCostCenterInfo) throws ServerArchipelException;

  /**
   * Four list queries share the shape (customerID, startDate, endDate). The third one differs only
   * by a trailing String stringWhereClause.
   */
  public ArrayList getInvoicesForEDIFaktSeeburger(Transaction t, long customerID, Date startDate, Date endDate) throws ServerArchipelException;
  public ArrayList getInvoicesForEDIFaktRipplinger(Transaction t, long customerID, Date startDate, Date endDate) throws ServerArchipelException;
  public ArrayList getInvoicesForEDIFaktVolvo(Transaction t, long customerID, Date startDate, Date endDate, String stringWhereClause) throws ServerArchipelException;
  public ArrayList getInvoicesForAvenanceExport(Transaction t, long customerID, Date startDate, Date endDate) throws ServerArchipelException;
  /**
   * The lock scope is given by one long costCenterID. lockInvoiceHeaders instead takes an explicit
   * ArrayList<Long>.
   */
  public void lockInvoiceHeadersAndLines(Transaction t, long costCenterID) throws ServerArchipelException;

  /**
   * This method answers with a boolean for one customer and an int appendix type.
   */
  public boolean isInvoiceAppendixDefinedForCustomer(Transaction t, long customerID, int invoiceAppendixType) throws ServerArchipelException;
  public ArrayList getAppendixesToPrintForInvoice(Transaction t, long invoiceHeaderID, int invoicingType, boolean correction, boolean consolidatedInvoices) throws ServerArchipelException;
  /**
   * This overload is the same as the five-argument form plus a boolean vatStatementExport.
   */
  public ArrayList getAppendixesToPrintForInvoice(Transaction t, long invoiceHeaderID, int invoicingType, boolean correction, boolean consolidatedInvoices, boolean vatStatementExport) throws ServerArchipelException;
  /**
   * This method returns a single InvoiceHeader chosen by the ID and an int docType.
   */
  public InvoiceHeader getInvoiceInfoForPrinting(Transaction t, long invoiceHeaderID, int docType) throws ServerArchipelException;

  /**
   * Two String language parameters, invoicePeriodLang and customerLang, sit side by side, so
   * swapping them compiles.
   */
  public ArrayList getInvoiceInfoFromPayByListForPrinting(Transaction t, long invoicePeriodID, long dibsID, Date startDate, Date endDate, String invoicePeriodLang, String customerLang) throws ServerArchipelException;

  public int getPaymenttypeForPayByCustomer(Transaction t, long payByCustomerID) throws ServerArchipelException ;
  /**
   * The boolean realAmount is the only option, and results return through the passed InvoiceHeader
   * or other side effects.
   */
  public void fillInvoiceExtraInfoForAcceptGiro(Transaction t, InvoiceHeader ih, boolean realAmount) throws ServerArchipelException ;

  /**
   * This overload is keyed by invoicePeriodID. The next one takes only the Transaction.
   */
  public void restoreCutOffDate(Transaction t, long invoicePeriodID) throws ServerArchipelException ;
  public void restoreCutOffDate(Transaction t) throws ServerArchipelException ;

  public boolean isLastGeneratedInvoice(Transaction t, InvoiceHeader ih) throws ServerArchipelException ;

  /**
   * The two overloads are told apart by arity. The two-long form takes invoicePeriodID and dibsID,
   * while the three-long form takes customerID, registrationID and contractID.
   */
  public ArrayList getNotFinalizedInvoices(Transaction t, long invoicePeriodID, long dibsID) throws ServerArchipelException ;
  public ArrayList getNotFinalizedInvoices(Transaction t, long customerID, long registrationID, long contractID) throws ServerArchipelException ;

  /**
   * Several cost centers arrive as one String, costCenterIDs, not a list, so the caller builds
   * that text. Two longs and three booleans follow it.
   */
  public boolean existsNotInvoicedInfo(Transaction t, String costCenterIDs, long minOutsRC, long lastGenRC,
                                       boolean hasPrebillFlag, boolean processInvoicingStartedFl, boolean checkExistingOutsSettlements) throws ServerArchipelException ;

  /**
   * This method returns a typed ArrayList<InvoiceHeader>, unlike most list methods here.
   */
  public ArrayList<InvoiceHeader> getInvoicesToExportToPDF(Transaction t, long parentInvoiceNumber, boolean atAugeneratedInvoices) throws ServerArchipelException;
  public void updateInvoiceCheckNumber(Transaction t, long invoiceHeaderID, String checkNo) throws ServerArchipelException ;
  /**
   * This method returns an int for a customer and a java.sql.Date.
   */
  public int getFirstRouteNumberForDateAndCustomer(Transaction t, long customerID, Date actualContractDate) throws ServerArchipelException ;

  public void loadOnlyDebtorAndSplitUpCode(Transaction t, InvoiceHeader ih) throws ServerArchipelException ;

  public String getGeneralInvoiceRemark(Transaction t, long invoiceHeaderID) throws ServerArchipelException ;
  /**
   * The int invoiceType comes before the long invoiceNumber, and the method returns a long.
   */
  public long getCustomerInvoiceByNumberAndType(Transaction t, int invoiceType, long invoiceNumber) throws ServerArchipelException ;

  /**
   * This method takes an InvoiceHeader rather than an ID.
   */
  public ArrayList getTaxAuthorities(Transaction t, InvoiceHeader entity) throws ServerArchipelException ;

  /**
   * The method receives a java.text.NumberFormat from the caller. NumberFormat instances are not
   * synchronized, so one instance should not be used by this call and another thread at once.
   */
  public void exportOracleAccountReceivableInvoiceInfo(Transaction t, ABSResourceBundle absResourceBundle, PlantProcess plantProc, String bboPrintID,
    String exportDocType, NumberFormat nf) throws ServerArchipelException ;

  /**
   * This method returns a String for one long invoicePeriodID.
   */
  public String getConsolidatedInvoiceLayout(Transaction t, long invoicePeriodID) throws ServerArchipelException ;

  /**
   * allInsurers is a raw list passed together with a Date range.
   */
  public ArrayList getInvoiceCollectionForRotaformExport(Transaction t, Date fromDate, Date toDate, ArrayList allInsurers) throws ServerArchipelException ;
  public ArrayList getChildInvoicesRotaformExport(Transaction t, long creditedStatus) throws ServerArchipelException ;

  /**
   * The six-argument overload differs only by one more trailing boolean. Both take two longs,
   * invoiceHeaderID and childToUpdate, which are order-sensitive.
   */
  public void updateInvoicesForRotaFormAndDocuware(Transaction t, long invoiceHeaderID, long childToUpdate, Date exportDate, boolean updateINStatus) throws ServerArchipelException ;
  public void updateInvoicesForRotaFormAndDocuware(Transaction t, long invoiceHeaderID, long childToUpdate, Date exportDate, boolean updateINStatus, boolean useRotaformExported) throws ServerArchipelException ;

  public InvoiceHeader getInvoiceInfoForDocuware(Transaction t, long invoiceNumber) throws ServerArchipelException ;
  public ArrayList getAllInvoicesForDocuwareExport(Transaction t) throws ServerArchipelException ;
  /**
   * This method returns a raw list for one invoiceID.
   */
  public ArrayList getAdditionalPwbDataForInvoiceAppendix(Transaction t, long invoiceID) throws ServerArchipelException ;

  public void updateConsInvoiceLayout(Transaction t, InvoiceHeader ih) throws ServerArchipelException ;

  /**
   * acceptGiroBBO sits between two longs, invoiceHeaderID and processBUID.
   */
  public BusinessUnit getProcessBUForARTransaction(Transaction t, long invoiceHeaderID, boolean acceptGiroBBO, long processBUID) throws ServerArchipelException ;

  /**
   * The Before and After methods take the same three leading arguments, and the After method adds
   * completeClean. This interface enforces no calling order between them.
   */
  public void actionsBeforeCleanUp(ProxyCallbackProgressListener pcpl, Transaction t, ArrayList ihForCI) throws ServerArchipelException ;
  public void actionsAfterCleanUp(ProxyCallbackProgressListener pcpl, Transaction t, ArrayList ihForCI, boolean completeClean) throws ServerArchipelException ;
  public ArrayList getChildrenOfConsolidatedInvoice(Transaction t, long invoiceNumber) throws ServerArchipelException ;

  /**
   * Neither count method takes an argument, a Transaction or a checked exception. Their int
   * results can therefore depend only on the implementing object's own state or constants.
   */
  public int countStepsCleanAdditionalInfo() ;
  public int countStepsCleanAdditionalInfoOldFinal() ;

  /**
   * Three list overloads with this name are told apart by arity: no ID, one invoiceHeaderID, or
   * two of them.
   */
  public ArrayList getInvoicesForStralforsExport(Transaction t) throws ServerArchipelException;
  public ArrayList getInvoicesForStralforsExport(Transaction t, long invoiceHeaderID) throws ServerArchipelException ;
  public InvoiceHeader getInvoiceInfoForStralforsExport(Transaction t, long invoiceHeaderID) throws ServerArchipelException ;
  public ArrayList getInvoicesForStralforsExport(Transaction t, long invoiceHeaderID1, long invoiceHeaderID2) throws ServerArchipelException ;

  /**
   * Two Dates, paymentDate and exportDate, share a type, so their order is unchecked, just like
   * the two long IDs before them.
   */
  public void updateInvoiceForStralfors(Transaction t, long invoiceHeaderID, long invoiceNumberBILL,
  		Date paymentDate, Date exportDate) throws ServerArchipelException ;

  /**
   * The processing business unit is chosen by a long and a Language.
   */
  public BusinessUnit getStralforsProcessingBU(Transaction t, long processBUID, Language language) throws ServerArchipelException ;
  public ArrayList getChildFrontPageInfoForStralforsExport(Transaction t, long creditedStatus, Language invoiceHeaderLanguage) throws ServerArchipelException ;

  /**
   * This method takes one long ID and returns a raw list.
   */
  public ArrayList getAllChildsForPayByDeatilStralforsExport(Transaction t, long paybyDetailInvoiceHeaderID) throws ServerArchipelException ;
  public void loadDebtorInfoForPrint(Transaction t, PersistentObject ih) throws ServerArchipelException;
  /**
   * This method returns ArrayList<InvoiceHeader> for a Date and a documentListID.
   */
  public ArrayList<InvoiceHeader> getEUInvoicesForWeb(Transaction t, Date searchDate, long documentListID) throws ServerArchipelException;
  public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoicesForWeb(Transaction t, long parentInvoiceHeaderID) throws ServerArchipelException;
  /**
   * The two overloads under this name take either a single long postingStatus or a cost center,
   * credited status and Date range.
   */
  public ArrayList getExportResendPostingToAxapta(Transaction t, long postingStatus) throws ServerArchipelException ;
  public ArrayList getExportResendPostingToAxapta(Transaction t, long costCenterID, long creditedStatus, Date dateFrom, Date dateTo) throws ServerArchipelException ;
  /**
   * This is one of the few methods without a Transaction parameter, yet it still declares
   * ServerArchipelException.
   */
  public void export_AxaptaDK(InvoiceHeader ih) throws ServerArchipelException ;
  /**
   * The return type is int even though the name reads like a yes-or-no question.
   */
  public int hasChildInvoiceInAdvance(Transaction t, long parentInvoiceNumber) throws ServerArchipelException ;
  /**
   * invoiceHeaderIDs is a raw list, so its element type is unchecked.
   */
  public void updateInvoicesForPaidAmount(Transaction t, ArrayList invoiceHeaderIDs) throws ServerArchipelException ;
  public void updateInvoicesForUndExport(Transaction t, long invoiceHeaderID, Date sendToUndDate) throws ServerArchipelException ;
  /**
   * invoiceNumberRange is a raw list, and it comes with a single undSentDate.
   */
  public ArrayList getInvoicesForUndExport(Transaction t, ArrayList invoiceNumberRange, Date undSentDate) throws ServerArchipelException ;
  public void createEDIInfo(Transaction t, InvoiceHeader ih) throws ServerArchipelException;
  /**
   * useInefficientQuery is the only option flag.
   */
  public void disconnectIHFromRC(Transaction t, InvoiceHeader invoiceHeader, boolean useInefficientQuery) throws ServerArchipelException;

  public InvoiceHeader getPreviousDirectOrPeriodicalInvoice(Transaction t, long customerID, Date invoiceStartDate) throws ServerArchipelException;

  public ArrayList getInvoicesToCorrectForInAdvanceLines(Transaction t, long invoiceHeaderIDAdvC, Date invoiceStartDate, long customerID) throws ServerArchipelException;
  /**
   * This method returns one InvoiceHeader, while its sibling getGeneratedInvoicesInAdvance, which
   * has the same six parameters, returns a list.
   */
  public InvoiceHeader getGeneratedInvoiceInAdvance(Transaction t, long costcenterID, long invoicePeriodID, Date fromDate, Date toDate, ArrayList rcWithOutInv) throws ServerArchipelException ;
  public ArrayList getGeneratedInvoicesInAdvance(Transaction t, long costcenterID, long invoicePeriodID, Date fromDate, Date toDate, ArrayList rcWithOutInv) throws ServerArchipelException ;

  /**
   * rcFromCustomer is raw, and the method returns void.
   */
  public void updateRouteControlTotalAmountsFromInvoiceHeader(Transaction t, ArrayList rcFromCustomer) throws ServerArchipelException ;
  public ArrayList getInvoiceHeadersForSchedule(Transaction t, long programID, long customerID, boolean onlyContractInvoices) throws ServerArchipelException;
  /**
   * This method takes a list of invoice numbers and a duplicateInvoices flag.
   */
  public void updatePrintDate(Transaction t, ArrayList invoiceNumbers, boolean duplicateInvoices) throws ServerArchipelException;
  public void updateInvoiceJob(Transaction t, ArrayList invoiceNumbers, long plantProcessID) throws ServerArchipelException;

  /**
   * This method returns a String built for one InvoiceHeader.
   */
  public String getIncompleteEDIInformation(Transaction t, InvoiceHeader ih) throws ServerArchipelException;
  public void updateInvoiceExtraPayCustForFinalizeInvoices(Transaction t, InvoiceHeader entity) throws ServerArchipelException;
  public long getNoOfCreditedChildrenForConsolidatedInvoices(Transaction t, long costCenterID) throws ServerArchipelException;
  /**
   * The parameter list is identical to updateInvoiceHeaderRouteControl's, namely (Transaction,
   * InvoiceHeader, RouteControl, Stop), so only the method name separates the two calls.
   */
  public void connectIHToRC(Transaction t, InvoiceHeader invoiceHeader, RouteControl rc, Stop stop) throws ServerArchipelException;

  /**
   * This method returns a String. numberOfStops is an int and stopAmount a double, both after a
   * raw list.
   */
  public String getExportInvoiceForPDA(Transaction t, long documentListID, ArrayList arrayActivAGen, int numberOfStops, double stopAmount) throws ServerArchipelException;
  /**
   * This has the same parameter types as getInvoiceDTOsForPDAStop, (Stop, long), and the two are
   * separate methods.
   */
  public ArrayList getInvoicesForPDAStop(Transaction t, Stop stop, long costCenterID) throws ServerArchipelException;
  /**
   * This method takes no Transaction and declares no checked exception, so it can be called
   * without a try block. Its two ints are creditPeriodDays and then creditPeriodType.
   */
  public Date getPaymentTermsDueDate(InvoiceHeader invoiceHeader, int creditPeriodDays, int creditPeriodType);
  /**
   * This overload is keyed by a customerID and does throw ServerArchipelException.
   */
  public Date getPaymentTermsDueDate(Transaction t, long customerID) throws ServerArchipelException;
  public String getInvoiceLayout(Transaction t, long invoiceHeaderID) throws ServerArchipelException;
  public void updateInvoiceDateForInvoiceHeaders(Transaction t, ArrayList documentListIDs, Date invDate) throws ServerArchipelException;
  /**
   * This overload is the six-argument getGeneratedInvoicesInAdvance plus a boolean
   * forModifyChildsDate.
   */
  public ArrayList getGeneratedInvoicesInAdvance(Transaction t, long costcenterID, long invoicePeriodID, Date fromDate, Date toDate, ArrayList rcWithOutInv, boolean forModifyChildsDate) throws ServerArchipelException ;
  public InvoiceHeader getInvoiceHeaderInfoForStralfors(Transaction t, long invoiceHeaderID, Language invoiceHeaderLanguage) throws ServerArchipelException;
  /**
   * The Connection parameter is named db, and the method returns a long.
   */
  public long getInvoiceNumberForInvoiceHeaderID(Connection db, long invoiceHeaderID) throws ServerArchipelException ;

  public ArrayList getPrevInvoicesInAdvToBeCredited(Transaction t, long invoicePeriodID) throws ServerArchipelException;
  /**
   * Despite the get prefix this returns boolean.
   */
  public boolean getNotFinalizedInvoicesPerActivity(Transaction t, long costcenterID, long invoicePeriodID, long dibsID) throws ServerArchipelException ;
  public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(Transaction t, Date fromDate, long costcenterID, long creditedStatus, long cutOffStatus) throws ServerArchipelException ;
  public boolean checkInvoicesForPayByCustomer(Transaction t, long payByCustomerID) throws ServerArchipelException ;
  /**
   * updateBy is a long placed after creditedStatus.
   */
  public void updateInvoicesForPayByCustomer(Transaction t, long creditedStatus, long updateBy) throws ServerArchipelException ;
  public Customer getCustomerFromInvoiceNumber(Transaction t, long invNumber, long creditedInvoiceLineStatus) throws ServerArchipelException ;
  /**
   * This method takes a long creditedStatus and a boolean includeIssueFromTo.
   */
  public ArrayList getSimpleCollection(Transaction t, SelectionCriteria sc, long creditedStatus, boolean includeIssueFromTo) throws ServerArchipelException ;
  public Customer getCustInfoForFinancialDetails(Transaction t, long costcenterID) throws ServerArchipelException ;
  public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(Transaction t, long specialOrderID) throws ServerArchipelException;

  /**
   * This method takes only a long and declares no checked exception, and it returns a BigDecimal.
   */
  public BigDecimal getInvoiceHeaderReference(long costCenterID);
  public void updateReferenceForRUS(Transaction t, InvoiceHeader ih) throws ServerArchipelException ;
  public ArrayList getInvoicesToPrintForBatches(Transaction t, ArrayList newInvoiceNumerBatches) throws ServerArchipelException ;

  /**
   * The instance to fill is an InvoiceHeader, and the method returns void.
   */
  public void loadMinInfo(Transaction t, InvoiceHeader instance) throws ServerArchipelException ;

  public void updateCostCenterHistInvDataStatus(Transaction t, long costCenterID, long histInvDataStatus) throws ServerArchipelException ;

  /**
   * A ScheduledProcessLogFile is passed in alongside the Transaction.
   */
  public ArrayList getInvoiceHeadersForCleanUpHistInvData(Transaction t, ScheduledProcessLogFile logFile) throws ServerArchipelException ;

  /**
   * Three longs run in a row: two invoice header IDs then dibsNumber.
   */
  public ArrayList getInvoicesForStralforsExportDTO(Transaction t, long invoiceHeaderID1, long invoiceHeaderID2, long dibsNumber) throws ServerArchipelException;
  /**
   * This converts from the imported export DTO type to an InvoiceHeader.
   */
  public InvoiceHeader fromDTOToInvoiceHeader(Transaction t, DTOInvoiceHeaderForExportStralfors dtoInvoiceHeaderForExportStralfors) throws ServerArchipelException;

  /**
   * onlyNegativeAmounts narrows the boolean answer for one invoiceID.
   */
  public boolean hasCreditedInvoiceLines(Transaction t, long invoiceID, boolean onlyNegativeAmounts) throws ServerArchipelException;
  public boolean existNotExportedInvStralfors(Transaction t, long invoicePeriodID) throws ServerArchipelException;
  public boolean existNotExportedInvItella(Transaction t, long invoicePeriodID) throws ServerArchipelException;
  /**
   * This method returns a long for a raw customer list and a Date.
   */
  public long getCustomerWithNotSettledInvoice(Transaction t, ArrayList customers, Date date) throws ServerArchipelException;
  /**
   * This method is overloaded on a single long invoiceHeaderID versus a raw list of invoice
   * numbers.
   */
  public void updateInvoiceHeaderForCancelStop(Transaction t, long invoiceHeaderID) throws ServerArchipelException;
  public void updateInvoiceHeaderForCancelStop(Transaction t, ArrayList invoiceNumbers) throws ServerArchipelException;
  public void getDiscountInfoFromIHEI(Transaction t, PersistentObject invoiceHeader) throws ServerArchipelException;
  /**
   * Two longs, wearerID and nrManSyst, are the only inputs.
   */
  public void updateChanges_Customer_Wearer(Transaction t, long wearerID, long nrManSyst) throws ServerArchipelException;
  public int getInvoiceCredited(Transaction t, long invoiceNumber) throws ServerArchipelException;
  public void updateInvoiceRouteNumber(Transaction t, InvoiceHeader workingInvoiceHeader) throws ServerArchipelException ;
  /**
   * The method takes a Hashtable resultQuantityTable and returns a Hashtable. Hashtable rejects
   * null keys and values with NullPointerException, so every entry stored must be non-null.
   */
  public Hashtable getWashBilledQuantityPerYearWeek(Transaction t, long customerID, long costcenterID, long articleID, long identicalArticle, boolean groupIdentical, Date invoiceFromDate, Date invoiceToDate, long invHeaderID, Hashtable resultQuantityTable) throws ServerArchipelException;
  public void updateDueDateForInvoicesAfterGenerateStatement(Transaction t, Date invoiceDate, Customer customer, long customerID) throws ServerArchipelException;
  /**
   * A String bankAccountNumber sits between two longs, customerID and invoiceNo.
   */
  public void updateBankAccount(Transaction t, long customerID, String bankAccountNumber, long invoiceNo) throws ServerArchipelException;

  /**
   *
   * @param t Transaction
   * @param invoiceHeaderID long
   * update line_excess_amount_before_credit field on InvoiceLines for the invoice given by invoiceHeaderID
   */

  public void updateInvoiceLineExcessAmountForCredit(Transaction t, long invoiceHeaderID) throws ServerArchipelException;
  /**
   * credited is a bare int, so this signature puts no range on it.
   */
  public void updateCredited(Transaction t, long invoiceHeaderID,int credited) throws ServerArchipelException;
  /**
   * This overload takes a SelectionCriteria in place of the int invoicingType of
   * getAppendixesToPrintForInvoice.
   */
  public ArrayList getAppendixesToPrintForInvoiceWithSC(Transaction t, long invoiceHeaderID, SelectionCriteria sc, boolean correction, boolean consolidatedInvoices, boolean onlySCAppendixes) throws ServerArchipelException;
  public Date getInvoiceDateFromInvoiceLine(Transaction t, long invoiceHeaderID) throws ServerArchipelException;

  /**
   *
   * @param t Transaction
   * @param docType int (INVOICE_HEADER, EXTRNAL_INVOICE ...)
   * @param docListID long
   * @return the pay-by customer ID
   * @throws ServerArchipelException
   * method to get payByCustomerID for an invoice or statement
   */
  public long getPayByCustomerFromInvoiceNumberAndType(Transaction t, int docType, long docListID) throws ServerArchipelException;
  /**
   * This method returns a boolean even though its name starts with update.
   */
  public boolean updateTotalPlusTotalMinusAdj(Transaction t, InvoiceHeader invHdr) throws ServerArchipelException;
  /**
   * This method fills a passed InvoiceDTO and returns void.
   */
  public void loadInvoiceDTOInfoForPDA(Transaction t, InvoiceDTO invoiceDTO) throws ServerArchipelException;
  public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(Transaction t, long parentInvoiceHeaderID) throws ServerArchipelException;
  public ArrayList getInvoiceDTOsForPDAStop(Transaction t, Stop stopForInvoiceGen, long costCenterID) throws ServerArchipelException;
  /**
   * This method answers with a boolean for a raw list of invoice numbers.
   */
  public boolean existsInvoiceFinalized(Transaction t, ArrayList invoiceNumberRange) throws ServerArchipelException;
  public String getEmailAddressForInvoiceHeader(Transaction t, long invHeaderID) throws ServerArchipelException;
  public ArrayList getGeneratedInvoiceHeaders(Transaction t, long costCenterID, Date dueDate, boolean forDibs) throws ServerArchipelException;
  public ArrayList getRedelivInvoiceHeaders(Transaction t, long costCenterID, Date dueDate) throws ServerArchipelException ;
  public ArrayList getManualInvoiceHeaders(Transaction t, long costCenterID, Date dueDate, boolean forDibs) throws ServerArchipelException;
  /**
   * This method returns one Date derived from a raw list.
   */
  public Date getLastDayInvoicePeriod(Transaction t, ArrayList ihForCreditFinancial) throws ServerArchipelException;
  public void updateParentForConsolidatedInvoice(Transaction t, long invoiceHeaderID) throws ServerArchipelException;
  public void updateRCPrebillAndPayThisAmount(Transaction t, long costcenterID) throws ServerArchipelException;
  /**
   * The reject reason is a bare int code.
   */
  public void updateInvoicesForSettlementRejectReason(Transaction t, ArrayList invoiceNumberRange, int invSetRejectCode) throws ServerArchipelException ;
  public void storeUS(Transaction t, PersistentObject ih) throws ServerArchipelException ;
  /**
   * ArrayList<Long> holds boxed values, so a null element compiles, and any unboxing of it would
   * throw NullPointerException.
   */
  public void lockInvoiceHeaders(Transaction t, ArrayList<Long> invoceHeaderIDs) throws ServerArchipelException;

  /**
   * This method returns a Map keyed by Integer with Object values, so callers cast each value. It
   * declares SQLException, not ServerArchipelException, so callers must catch or declare that
   * instead.
   */
  public Map<Integer, Object> callAccPacExport(Transaction t, long plantProcessID) throws SQLException;

  /**
   * This method returns void and declares no checked exception, so its effect can reach the caller
   * only through the passed list or other side effects.
   */
  public void removeInvoicesWithOustandingSERfromCollection(Transaction t, ArrayList collIhForGen);

  /**
   * The Transaction parameter here is named db. The result is a primitive double, and SQLException
   * is the declared checked exception.
   */
  public double callBudgetPrice(Transaction db, long invoiceHeaderID, CustomerBudgetDefinition cbd, InvoiceHeader ih) throws SQLException ;
  /**
   * The file is given by a String path and a long type code. The method after it has the same
   * parameter list.
   */
  public void importReconciliationFile(Transaction t, String filePath, long importFileType) throws ServerArchipelException;
  public void importNotReconciliatedPayments(Transaction t, String filePath, long importFileType) throws ServerArchipelException;
  /**
   * analysisDate and dueDate are Strings, while fromInvoiceDate and toInvoiceDate are
   * java.sql.Date, so the two kinds of date are passed differently.
   */
  public long exportCustomerData(Transaction t, long customerID, boolean creditReport,
                                 String analysisDate, String dueDate, long delay, long customerState , Date fromInvoiceDate, Date toInvoiceDate)throws ServerArchipelException;

  /**
   * email is a long, not a boolean. This method and processOpenCredit share an identical parameter
   * list and both declare SQLException.
   */
  public void processPaymentTransaction(Transaction t, PaymentTransaction paymentTransaction, long email, String emailAddress, long payByVar) throws SQLException;
  public void processOpenCredit(Transaction t, PaymentTransaction paymentTransaction, long email, String emailAddress, long payByVar) throws SQLException;
  
  public ArrayList<InvoiceHeader> getClientInvoicesToExportToPDF(Transaction t) throws ServerArchipelException;;
  /**
   * This method takes and returns PersistentObject.
   */
  public PersistentObject getClientInvoiceInfoForExport(Transaction t, PersistentObject ih)throws ServerArchipelException;;
  public boolean existsInvoice(Transaction t,long id)throws ServerArchipelException;
  /**
   * The cost center is a long and customerType is a String.
   */
  public ArrayList getBrothersPartofConsolidatedInvoice( Transaction t, long costCenterID, String customerType)throws ServerArchipelException;
  /**
   * This method takes only the Transaction and returns void.
   */
  public void deleteTempTableInvoiceHeadersForCleanUpHistInvData(Transaction t) throws ServerArchipelException;
}
