/*
 * Declares WearerEmployment persistence as a child delegate through IPDPOChild. Writes work at
 * three levels: a Transaction, a raw Connection, or a PreparedStatement the caller has already
 * prepared. The delegate also carries a Wearer through setWearer and getWearer. Beyond plain load
 * and store, it generates garment dispenser transactions for issue, rag, disconnect and wearer
 * changes, and it answers budget, search and export queries. The levels differ in exceptions: the
 * Connection form of createOrStore throws Exception, the PreparedStatement forms throw
 * SQLException, and the rest throw ServerArchipelException.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of wearer employment.
 */
public interface IPDWearerEmployment extends IPDPOChild<WearerEmployment> {

	/**
	 * The only load variant that declares SQLException alongside ServerArchipelException.
	 */
	void loadJustInfo(Transaction trans, PersistentObject po) throws ServerArchipelException, SQLException;

	void loadWithoutWearerInventories(Transaction trans, PersistentObject po) throws ServerArchipelException;

	/**
	 * Takes a wearerInventories flag. loadWithoutWearerInventories has no such flag.
	 */
	void loadDetails(Transaction trans, PersistentObject po, boolean wearerInventories) throws ServerArchipelException;

	/**
	 * Loads by wearerID, not by employment id, and returns a raw list.
	 */
	ArrayList loadEveryting(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * Connection-level form: the caller passes its own Connection and PreparedStatement, and
	 * createOperation picks between create and store. Returns a long and declares plain Exception.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Statement-only form typed to WearerEmployment with an explicit wearerID. It declares only
	 * SQLException.
	 */
	long createOrStore(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException;

	/**
	 * storeLink and createLink each have three forms: Transaction, Connection plus sysUserID, and
	 * PreparedStatement plus sysUserID. Only the Transaction forms take no sysUserID.
	 */
	void storeLink(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void storeLink(Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException;

	void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException;

	void storeGarmentBudgetTransaction(Transaction trans, WearerEmployment obj) throws ServerArchipelException;

	/**
	 * Same as storeGarmentBudgetTransaction, but for a wearer who quits, with an added webUserID.
	 */
	void storeGarmentBudgetTransactionForQuitWearer(Transaction trans, WearerEmployment obj, long webUserID) throws ServerArchipelException;

	/**
	 * The only method here that declares no checked exception. Returns a long array for one
	 * employment over the range refDateMin to refDateMax.
	 */
	long[] getWearerActualBudget(Transaction trans, long wearerEmploymentID, java.sql.Date refDateMin, java.sql.Date refDateMax);

	void createLink(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void createLink(Connection con , WearerEmployment wearerEmployment , long sysUserID) throws ServerArchipelException;

	void createLink(PreparedStatement stmt , WearerEmployment wearerEmployment , long sysUserID) throws SQLException;

	/**
	 * The overloads add loadMainCustDP and then a Customer, step by step.
	 */
	ArrayList getInfoCollection(Transaction trans, long wearerID) throws ServerArchipelException;

	ArrayList getInfoCollection(Transaction trans, long wearerID, boolean loadMainCustDP) throws ServerArchipelException;

	ArrayList getInfoCollection(Transaction trans, long wearerID, boolean loadMainCustDP, Customer customer) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * Both this search and getWearerAdminSearch come in a form without a Transaction and a form
	 * that takes one.
	 */
	ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getShortWearerEmploymentsForCustomer(Transaction trans, long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getWearerAdminSearch(Transaction trans, String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException;

	int getNumberOfEmployments(Transaction trans, long wearerID) throws ServerArchipelException;

	int getFirstAvailableSequence(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * Maps a property name to a database column name and takes no Transaction.
	 */
	String getDBColumnByProperty(String property);

	/**
	 * Takes a CallbackObject as its first argument, ahead of the Transaction.
	 */
	ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	void loadRelatedInfo(Transaction trans, WearerEmployment wemp) throws ServerArchipelException;

	void loadInfoForPrintQueue(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	/**
	 * Returns a WearerEmployment for the given employment and product id.
	 */
	WearerEmployment loadReplacementInfo(Transaction trans, WearerEmployment wearerEmployment, long product_id) throws ServerArchipelException;

	/**
	 * setWearer and getWearer pass a Wearer to and from the delegate instance without a
	 * Transaction, so the value belongs to that instance rather than to one call.
	 */
	void setWearer(Wearer w);

	Wearer getWearer();

	void removeLink(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * The three overloads narrow from the whole employment to one WearerInventory and then to one
	 * UniqueItemNonPool. The rag flag picks between rag and disconnect.
	 */
	void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, boolean rag) throws ServerArchipelException;

	void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, boolean rag) throws ServerArchipelException;

	void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, boolean rag, UniqueItemNonPool ui) throws ServerArchipelException;

	void createGDTransactionsForDeleteOrDisconnect(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException;

	void createGDTransactionsForInsert(Transaction trans, WearerEmployment we, boolean insert) throws ServerArchipelException;

	/**
	 * Same narrowing as the rag and disconnect overloads: whole employment, then one
	 * WearerInventory, then one UniqueItemNonPool.
	 */
	void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we) throws ServerArchipelException;

	void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi) throws ServerArchipelException;

	void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui) throws ServerArchipelException;

	void createGDTransactionsForChangeWearer(Transaction trans, WearerEmployment we) throws ServerArchipelException;

	/**
	 * Takes the BusinessUnit, the UniqueItem and its previous SizeDefinition and QualityGrade. The
	 * rag flag picks between rag and return to stock.
	 */
	void createGDTransactionForReturnToStockOrRag(Transaction trans, BusinessUnit bu, WearerEmployment we, UniqueItem ui, SizeDefinition prevSize, QualityGrade prevQuality, boolean rag) throws ServerArchipelException;

	/**
	 * minGDCode and maxGDCode form a string range.
	 */
	ArrayList getEmploymentsWithGarmentDispenser(Transaction trans, long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException;

	ArrayList getGarmentsInCirculation(Transaction trans, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate,Date toIssueDate) throws ServerArchipelException;

	/**
	 * Adds includeAssigned to the six-argument overload, which takes only the code range and the
	 * issue date window.
	 */
	ArrayList getGarmentsInCirculation(Transaction trans, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate,Date toIssueDate, boolean includeAssigned) throws ServerArchipelException;

	long getWearerEmploymentIDWithGD(Transaction trans, long newWearerID) throws ServerArchipelException;

	boolean existsEmploymentsWithGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException;

	void createGDTransactionsProductWearerInventory(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException;

	void createGDTransactionsProductWearerInventory(Transaction trans, WearerEmployment we, WearerInventory wi, boolean delete) throws ServerArchipelException;

	String getCostCenterCodeForInitialUpload(Transaction trans, long customerID, String gdCode, long wearerNumber) throws ServerArchipelException;

	long getDistributionPointNumberForExportToGD(Transaction trans, long customerID, String gdCode, long wearerNumber) throws ServerArchipelException;

	/**
	 * Takes a customer id and a garment dispenser id.
	 */
	void connectNotConnectedWearers(Transaction trans, long customerID, long garmentDispenserID) throws ServerArchipelException;

	ArrayList getCollectionForWEB(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * sequenceNumber is a short here, while getFirstAvailableSequence returns an int.
	 */
	void renumberEmployments(Transaction trans, long wearerID, short sequenceNumber) throws ServerArchipelException;

	void updateInfoForSetLockerToFree(Transaction trans, long lockerID) throws ServerArchipelException;

	void updateInfoForSetExternalLockerToFree(Transaction trans, long externalLockerID) throws ServerArchipelException;

	boolean isAllInvetoryLinesWithPersonalizedGarments(Transaction trans, long custNr, long wearerNr) throws ServerArchipelException;

	Date getWearerDateInactive(Transaction trans, long wearerEmploymentID) throws ServerArchipelException;

	WearerEmployment getMinOrMaxWearerEmployment(Transaction trans, long customerID, boolean min) throws ServerArchipelException;

	WearerEmployment getWearerEmploymentForMovingUniqueItems(Transaction trans, long wearerEmploymentID) throws ServerArchipelException;

	ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The overloads add checkBusinessUnitPerUserGroup and then loadInventories.
	 */
	ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup) throws ServerArchipelException;

	ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException;

	void removeWearerEmploymentFlag(Transaction trans, long weID) throws ServerArchipelException;

	Wearer loadWearerAndEmployments(Transaction trans, long wearerEmpID) throws ServerArchipelException;

	/**
	 * Takes a raw list of IDs and returns a raw list.
	 */
	ArrayList checkForEmbroideryLettering(Transaction trans, ArrayList IDs) throws ServerArchipelException;

	/**
	 * Returns a boolean and takes the Wearer object. The update counterpart takes only wearerID,
	 * and both share the customer, product, delivery date and transactionCode arguments.
	 */
	boolean createWearerEmploymentForLctTransaction(Transaction trans, long customerID, Wearer wearer, long productID, java.sql.Date deliveryDate, String transactionCode) throws ServerArchipelException;

	boolean updateWearerEmploymentForLctTransaction(Transaction trans, long customerID, long wearerID, long productID, java.sql.Date deliveryDate, String transactionCode) throws ServerArchipelException;

	long getGarmentDispenserForLctTransaction(Transaction trans, long customerID) throws ServerArchipelException;

	WearerEmployment loadWEBudgetInfo(Transaction trans, long wempID) throws ServerArchipelException;

	long getMainCustomerDeliveryPointID(Transaction trans, long wearerEmpID) throws ServerArchipelException;

	ArrayList getWEForABSStandardInitialUpload(Transaction trans, long customerID, String minGD, String maxGD) throws ServerArchipelException;

	ArrayList getPoolItemForExportGarments(Transaction trans, long customerID, String minGD, String maxGD, Date fromIssueDate, Date toIssueDate) throws ServerArchipelException;

	ArrayList getGarmentsInCirculationForABSStandardInitExport(Transaction trans, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned) throws ServerArchipelException;

	/**
	 * Takes a raw list of wearer employment ids and returns an int.
	 */
	int getOnlyRentOrSalesItemForDepartment(Transaction trans, ArrayList wearerEmpIDs) throws ServerArchipelException;

	WearerEmployment getFirstWearerEmploymentForWearer(Transaction trans, long wearerID) throws ServerArchipelException;

	long getFirstSequenceNumberWearerEmploymentForWearer(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * Builds a list of sets of Long ids from a web user DTO and a list of distribution point ids.
	 */
	List<Set<Long>> fillWearerEmplAndInvData(Transaction trans, ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds) throws ServerArchipelException;

	/**
	 * The methods from here on restate load, loadInfo, remove, store and storeInfo, typed to
	 * WearerEmployment.
	 */
	void load(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;
	/**
	 * The only load form without a Transaction argument.
	 */
	void load(WearerEmployment wearerEmployment) throws ServerArchipelException;
	void loadInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;
	void remove(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Uses the same logNoDataFoundException and withActions flags as IPDWearer.remove.
	 */
	void remove(Transaction trans, long id, boolean logNoDataFoundException, boolean withActions) throws ServerArchipelException;
	void store(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;
	void storeInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;
}
