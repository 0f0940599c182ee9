package obvatia.dal.customer;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDCustomer extends IPersistenceDelegate<Customer>
{
	// generated members
	public void copyDeliveryDay(Transaction trans, long customerID, long fromDayID, long toDayID) throws ServerArchipelException;

	public void deleteDeliveryDay(Transaction trans, long customerID, long fromDayID) throws ServerArchipelException;

	public ArrayList getAllActiveCustomersProcessedByBU(Transaction trans, Date deliveryDate, long businessUnitID, long minCustomerNumber, long maxCustomerNumber, long plantID, boolean alsoIncidentalStops) throws ServerArchipelException;

	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(Transaction trans, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException;

	public ArrayList getAllDebtors(Transaction trans) throws ServerArchipelException;

	public ArrayList getAllDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public long getBillToCustomerID(Transaction trans, long delToCustomerID) throws ServerArchipelException;

	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException;

	public int getCustomerContractType(Transaction trans, long id) throws ServerArchipelException;

	public Currency getCustomerCurrency(Transaction trans, long customer_id) throws ServerArchipelException;

	public BusinessUnit getCustomerDefalutBU(Transaction trans, long custID) throws ServerArchipelException;

	public InvoiceFrequency getCustomerDefaultFrequency(Transaction trans, long custID) throws ServerArchipelException;

	public Customer getCustomerDetailsForUniqueItem(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerForDeliveryPoint(Transaction trans, long deliveryPointID) throws ServerArchipelException;

	public Customer getCustomerInfo(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerInfoByNumber(Transaction trans, long customerNumber) throws ServerArchipelException;

	public ArrayList getCustomerInfoForAspect4(Transaction trans, long customerID) throws ServerArchipelException;

	public Customer getCustomerMinimalInfo(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForPDA(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForWO(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerRelatedInfo(Transaction trans, long id) throws ServerArchipelException;

	public int getCustomerRelatedValue(Transaction trans, long id) throws ServerArchipelException;

	public boolean getCustomerReturnCleanPerPLPC(Transaction trans, long plpcID) throws ServerArchipelException;

	public int getCustomerSortingPriority(Transaction trans, long customerID) throws ServerArchipelException;

	public int getCustomerSplitInvoices(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getCustomersForNewSortSession(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID, long clientID, int presortNumber) throws ServerArchipelException;

	public long getLastDistibutionOfLastDepartment(Transaction trans, long customerID) throws ServerArchipelException;

	public int getScansOnDeliveryNoteForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public long getTimeZoneHrsDiff(Transaction trans, long customerID) throws ServerArchipelException;

	public Address getVisitAddress(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getVisitDaysOfCustomer(Transaction trans, long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException;

	public boolean isCustDebtor(Transaction trans, long cust_id) throws ServerArchipelException;

	public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException;

	public boolean isCustomerProcessedByBusinessUnit(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException;

	public boolean isCustomerRelatedSetUpForWorkorder(Transaction trans, long workorderID) throws ServerArchipelException;

	public boolean isCustomerSuppressPrintDelNote(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isCustomerSuppressPrintDelNoteBatch(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isExportDeliveryNotesToCSV(Transaction trans, long ID) throws ServerArchipelException;

	public boolean isWearerGarmentBudget(Transaction trans, long customerID) throws ServerArchipelException;

	public void loadCustReturnGarmentAndLinen(Transaction trans, Customer c) throws ServerArchipelException;

	public void loadCustomerInfoForInvoice(Transaction trans, Customer cust) throws ServerArchipelException;

	public void loadCustomerInfoForPackingNote(Transaction trans, Customer cust) throws ServerArchipelException;

	public void loadCustomerResidentialSettings(Transaction trans, Customer customer) throws ServerArchipelException;

	public void loadCustomerShortInfo(Transaction trans, PersistentObject po) throws ServerArchipelException;

	public void loadDebtorInfoForInvoice(Transaction trans, Debtor debtor) throws ServerArchipelException;

	public ArrayList loadDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public void loadInfoForPrintQueue(Transaction trans, Customer customer) throws ServerArchipelException;

	public LACustomerDTO loadLACustomer(Transaction trans, LACustomerDTO customer) throws ServerArchipelException;

	public int readDataIntoObject(ResultSet rs, Customer object, int index, boolean loadAll) throws SQLException;

	public void setCustomerInactive(Transaction trans, Customer customer, Date inactiveDate) throws SQLException;

	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException;

	public void updateColumn(Transaction trans, String str, String str2, long invoiceHeaderID, int value, int value2) throws ServerArchipelException;

	public void updateCustomerForPosExport(Transaction trans, long custID) throws ServerArchipelException;

	public void updateCustomerForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException;

	public void updateLastSurveyDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException;
}
