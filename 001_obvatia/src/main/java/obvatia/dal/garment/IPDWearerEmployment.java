package obvatia.dal.garment;

import java.util.List;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of wearer employment.
 */
public interface IPDWearerEmployment extends IPDPOChild<WearerEmployment> {

	void loadDetails(Transaction trans, PersistentObject po, boolean wearerInventories) throws ServerArchipelException;

	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	long createOrStore(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException;

	void storeLink(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void storeLink(Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException;

	void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException;

	void storeGarmentBudgetTransaction(Transaction trans, WearerEmployment obj) throws ServerArchipelException;

	void storeGarmentBudgetTransactionForQuitWearer(Transaction trans, WearerEmployment obj, long webUserID) throws ServerArchipelException;

	void createLink(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void createLink(Connection con , WearerEmployment wearerEmployment , long sysUserID) throws ServerArchipelException;

	void createLink(PreparedStatement stmt , WearerEmployment wearerEmployment , long sysUserID) throws SQLException;

	ArrayList getInfoCollection(Transaction trans, long wearerID, boolean loadMainCustDP) throws ServerArchipelException;

	ArrayList getInfoCollection(Transaction trans, long wearerID, boolean loadMainCustDP, Customer customer) throws ServerArchipelException;

	ArrayList getShortWearerEmploymentsForCustomer(Transaction trans, long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getWearerAdminSearch(Transaction trans, String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException;

	int getFirstAvailableSequence(Transaction trans, long wearerID) throws ServerArchipelException;

	String getDBColumnByProperty(String property);

	Wearer getWearer();

	void createGDTransactionsForDeleteOrDisconnect(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException;

	void createGDTransactionsForInsert(Transaction trans, WearerEmployment we, boolean insert) throws ServerArchipelException;

	void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi) throws ServerArchipelException;

	boolean createWearerEmploymentForLctTransaction(Transaction trans, long customerID, Wearer wearer, long productID, java.sql.Date deliveryDate, String transactionCode) throws ServerArchipelException;

	boolean updateWearerEmploymentForLctTransaction(Transaction trans, long customerID, long wearerID, long productID, java.sql.Date deliveryDate, String transactionCode) throws ServerArchipelException;

	long getGarmentDispenserForLctTransaction(Transaction trans, long customerID) throws ServerArchipelException;

	WearerEmployment loadWEBudgetInfo(Transaction trans, long wempID) throws ServerArchipelException;

	long getMainCustomerDeliveryPointID(Transaction trans, long wearerEmpID) throws ServerArchipelException;

	void createGDTransactionsForChangeWearer(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void createInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	String getCostCenterCodeForInitialUpload(Transaction trans, long id, String string, long id3) throws ServerArchipelException;

	long getDistributionPointNumberForExportToGD(Transaction trans, long id, String string, long id3) throws ServerArchipelException;

	ArrayList getEmploymentsWithGarmentDispenser(Transaction trans, long id, String string, String string3) throws ServerArchipelException;

	void getFirstSequenceNumberWearerEmploymentForWearer(Transaction trans, long id) throws ServerArchipelException;

	void getGarmentsInCirculation(Transaction trans, long id, String string, String string3, Date date, Date date5) throws ServerArchipelException;

	void getGarmentsInCirculation(Transaction trans, long id, String string, String string3, Date date, Date date5, boolean flag) throws ServerArchipelException;

	void getGarmentsInCirculationForABSStandardInitExport(Transaction trans, long id, String string, String string3, Date date, Date date5, boolean flag) throws ServerArchipelException;

	ArrayList getNumberOfEmployments(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getPoolItemForExportGarments(Transaction trans, long id, String string, String string3, Date date, Date date5) throws ServerArchipelException;

	ArrayList getWEForABSStandardInitialUpload(Transaction trans, long id, String string, String string3) throws ServerArchipelException;

	void getWearerActualBudget(Transaction trans, long id, Date date, Date date3) throws ServerArchipelException;

	void getWearerDateInactive(Transaction trans, long id) throws ServerArchipelException;

	void getWearerEmploymentIDWithGD(Transaction trans, long id) throws ServerArchipelException;

	boolean isAllInvetoryLinesWithPersonalizedGarments(Transaction trans, long id, long id2) throws ServerArchipelException;

	void load(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void load(WearerEmployment wearerEmployment) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	void loadInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void loadJustInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void loadRelatedInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void loadWithoutWearerInventories(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void remove(Transaction trans, long id) throws ServerArchipelException;

	void remove(Transaction trans, long id, boolean flag, boolean flag3) throws ServerArchipelException;

	void removeLink(Transaction trans, long id) throws ServerArchipelException;

	void renumberEmployments(Transaction trans, long id, short type) throws ServerArchipelException;

	void setWearer(Wearer wearer) throws ServerArchipelException;

	void store(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;

	void storeInfo(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;
}
