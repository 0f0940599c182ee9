package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for Client rows. Every method takes the caller's Transaction, except
 * getMinClient and getMaxClient, so the work joins whatever unit of work the caller has open.
 * Failures surface as ServerArchipelException.
 */
public interface IPDClient extends IPersistenceDelegate<Client> {

	/** Method to get a collection of Clients
	 *
	 * @param pl A CallbackObject with a query
	 * @param t Current Transaction
	 * @param sc Criteria to be applied
	 * @return collection of Client objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<Client> getCollectionForSearchField(CallbackObject pl, Transaction t, SelectionCriteria sc)
			throws ServerArchipelException;

	/** Method to get the Client by ID
	 *
	 * @param t Current Transaction
	 * @param clientID ID of Client to be retrieved
	 * @return Client object
	 * @throws ServerArchipelException
	 */
	public abstract Client getClientByID(Transaction t, long clientID) throws ServerArchipelException;

	/** Method to get the active client number if only one
	 *
	 * @param t Current Transaction
	 * @param customerID ID of Customer
	 * @param currentDate Current Date
	 * @return ID of the only active Client
	 * @throws ServerArchipelException
	 */
	public abstract long getActiveClientNumberIfOnlyOne(Transaction t, long customerID, java.sql.Date currentDate) throws ServerArchipelException;

	/** Method to get the  client number if only one
	 *
	 * @param t Current Transaction
	 * @param customerID ID of Customer
	 * @param currentDate Current Date
	 * @param onlyActive true to get the only active Client number, false to get the only inactive Client number
	 * @return ID of the Selected Client
	 * @throws ServerArchipelException
	 */
	public abstract long getActiveClientNumberIfOnlyOne(Transaction t, long customerID, java.sql.Date currentDate, boolean onlyActive)
			throws ServerArchipelException;

	/** Method to get a collection of Private Persons
	 *
	 * @param t Current Transaction
	 * @param sc Search Criteria
	 * @param onlyActive boolean flag to express showing only Private Persons active today
	 * @return collection of Private Person objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionPrivatePersons(Transaction t, SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException;

	/** Method to get a collection of Residents
	 *
	 * @param t Current Transaction
	 * @param sc Search Criteria
	 * @param onlyActive boolean flag to express showing only Residents active today
	 * @return collection of Resident objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionResidents(Transaction t, SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException;

	/** Method to get clients for a given search text;
	 * In case the searchText is empty, this method returns an emptyArrayList
	 *
	 * @param t Current Transaction
	 * @param sc Search Criteria
	 * @return collection of Client objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForCombo(Transaction t, SelectionCriteria sc) throws ServerArchipelException;

	/** Method to get max client number for given Customer
	 *
	 * @param t Current Transaction
	 * @param customerID ID of Customer
	 * @return the highest client number of the Customer
	 * @throws ServerArchipelException
	 */
	public abstract long getMaxClientNumber(Transaction t, long customerID) throws ServerArchipelException;

	/** Method to load extra info needed in maintainclients screen
	 *
	 * @param t Current Transaction
	 * @param client The Client to load the Info for
	 * @throws ServerArchipelException
	 */
	public abstract void loadClientExtraInfoForMaintainScreen(Transaction t, Client client) throws ServerArchipelException;

	/** Method to load extra info needed in the print queue
	 *
	 * @param t Current Transaction
	 * @param client The Client to load the Info for
	 * @throws ServerArchipelException
	 */
	public abstract void loadClientExtraInfoForPrintQueue(Transaction t, Client client) throws ServerArchipelException;

	/** This method gets the presort size for a client
	 *
	 * @param t
	 * @param presortNumber - presort number
	 * @param customerID - customer id
	 * @param excludeClientID - client id left out of the count
	 * @throws ServerArchipelException
	 */
	public abstract int getPresortSize(Transaction t, int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException;

	/** Method to get the default presortnumber
	 *
	 * @param t Current Transaction
	 * @param customerID ID of Customer to get the presort number for
	 * @param limit maximum number of clients per presort
	 * @return the default presort number
	 * @throws ServerArchipelException
	 */
	public abstract int getDefaultPresortNumber(Transaction t, long customerID, int limit) throws ServerArchipelException;

	/** Method to get the client with the lowest clientnumber
	 *
	 * @param customerNumber ID of Customer
	 * @return Client with the lowest clientnumber
	 * @throws ServerArchipelException
	 */
	public abstract PersistentObject getMinClient(long customerNumber) throws ServerArchipelException;

	/** Method to get the client with the highest clientnumber
	 *
	 * @param customerNumber ID of Customer
	 * @return Client with the highest clientnumber
	 * @throws ServerArchipelException
	 */
	public abstract PersistentObject getMaxClient(long customerNumber) throws ServerArchipelException;

	/** Method to get dipandcc for a certain client
	 *
	 * @param t Current Transaction
	 * @param clientID ID of Client
	 * @return DistributionPoint object for given Client
	 * @throws ServerArchipelException
	 */
	public abstract DistributionPoint getDipAndCC(Transaction t, long clientID) throws ServerArchipelException;

	/** Method to get the clients to invoice
	 *
	 * @param t Current Transaction
	 * @param customerID ID of Customer
	 * @param fromClientID Client to invoice from
	 * @param toClientID Client to invoice to
	 * @param cappedClientInvoice true for capped client invoicing, false otherwise
	 * @return collection of clients
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getClientsToInvoice(Transaction t, long customerID, long fromClientID, long toClientID, boolean cappedClientInvoice)
			throws ServerArchipelException;

	/** Method to load extra info needed in invoicing
	 *
	 * @param t Current Transaction
	 * @param client The Client to load the Info for
	 * @throws ServerArchipelException
	 */
	public abstract void loadClientExtraInfoForInvoicing(Transaction t, Client client) throws ServerArchipelException;

	/** Method to get a Client by customer number and client number
	 *
	 * @param t Current Transaction
	 * @param customerNumber number of the Customer
	 * @param clientNumber number of the Client
	 * @return Client object
	 * @throws ServerArchipelException
	 */
	public abstract Client getClientByNumber(Transaction t, long customerNumber, long clientNumber) throws ServerArchipelException;

	/** Method to update the client, but only the fields coming from HL7 service
	 *
	 * @param t Current Transaction
	 * @param clientID id of the Client
	 * @param deptRoomID id of the department room
	 * @throws ServerArchipelException
	 */
	public abstract void updateForHL7DepartmentRoom(Transaction t, long clientID, long deptRoomID) throws ServerArchipelException;

	/** Method to update the client, but only the fields coming from HL7 service
	 *
	 * @param t Current Transaction
	 * @param clientID id of the Client
	 * @param distributionPoint Distribution Point of the client
	 * @param costCenter Cost center of the client
	 * @throws ServerArchipelException
	 */
	public abstract void updateForHL7DistributionPoint(Transaction t, long clientID, long distributionPoint, long costCenter) throws ServerArchipelException;

	/** Method to update the client, but only the fields comming from HL7 service
	 *
	 * @param t Current Transaction
	 * @param id of the Client
	 * @param endDate
	 * @param lastModDate
	 * @throws ServerArchipelException
	 */
	public abstract void updateForHL7ClientEndDate(Transaction t, long id, java.sql.Date endDate, java.sql.Date lastModDate) throws ServerArchipelException;

	/** Method to update the client, but only the fields comming from HL7 service
	 *
	 * @param t Current Transaction
	 * @param clientID id of the Client
	 * @param endDate
	 * @param remark with reason for invoiceperiod
	 * @throws ServerArchipelException
	 */
	public abstract void updateForHL7EndDateAndRemark(Transaction t, long clientID, java.sql.Date endDate, String remark) throws ServerArchipelException;
	
	/**
	 * Returns the sorting info as a single String. customerId is an int here, although other
	 * methods in this interface take a long customer ID, so callers holding a long must narrow it.
	 */
	public abstract String getClientSortingInfo(Transaction t, int customerId, long clientID, boolean addStatusCriteria) throws ServerArchipelException;

	/** Method to get the deliverypoint for a certain client
	 *
	 * @param t Current Transaction
	 * @param clientID ID of Client
	 * @return DeliveryPoint object for given Client
	 * @throws ServerArchipelException
	 */
	public abstract DeliveryPoint getClientDeliveryPoint(Transaction t, long clientID) throws ServerArchipelException;

	/** Method to get clients for a given collection of client ids
	 * @param t Current transaction
	 * @param clientIdsCollection containing collection of client ids
	 * @return Collection of clients
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getClientsByID(Transaction t, ArrayList clientIdsCollection) throws ServerArchipelException;

	/** Method to get the costcenter that has the label 'default'
	 * @param t Current transaction
	 * @param CustomerId the id of the customer
	 * @param ClientId the id of the client
	 * @return Default CostCenter object
	 * @throws ServerArchipelException
	 */
	public abstract CostCenter getDefaultCostCenter(Transaction t, long CustomerId, long ClientId) throws ServerArchipelException;

	/** Method get the number of clients that can be deleted without exception because they are the same in customer
	 *
	 * @param t Current Transaction
	 * @param customerID ID of customer
	 * @param clientID ID of the client
	 * @param shortCountCode short count code of the client
	 * @return number of clients that can be deleted without exception
	 * @throws ServerArchipelException
	 */
	public abstract long getClientSameShortCountCode(Transaction t, long customerID, long clientID, String shortCountCode) throws ServerArchipelException;

	/**
	 * Unlike getCollectionResidents, this also takes a list of filters (a type and its values) alongside sc.
	 * countOnly returns only the count of the residents.
	 */
	public abstract ArrayList getAllResidentsForWeb(Transaction t, SelectionCriteria sc, ArrayList filters, boolean countOnly)
			throws ServerArchipelException;

	/**
	 * Takes the base PersistentObject type rather than Client, so the parameter is typed to accept
	 * any persisted object.
	 */
	public abstract void loadInfoLink(Transaction t, PersistentObject po) throws ServerArchipelException;

	/**
	 * Returns a DTOSelectClient rather than a Client. The name limits it to a short code that
	 * matches exactly; getAllClientsForShortCode is the broader lookup.
	 */
	public abstract DTOSelectClient getClientForExactMatchingShortCode(Transaction t, long customerId, String shortCode) throws ServerArchipelException;

	/**
	 * Counterpart to getClientForExactMatchingShortCode that returns a list. onlyActive lets the
	 * caller drop inactive clients.
	 */
	public abstract ArrayList getAllClientsForShortCode(Transaction t, long customerId, String shortCode, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Overload that filters by a comma-separated String of department ids. The overload below
	 * takes the same ids as a list.
	 */
	public abstract ArrayList<Client> getAllClientsForWebReporting(Transaction t, long customerId, String departments)
			throws ServerArchipelException;

	/**
	 * Overload keyed on a List<Long> of department ids rather than on a String. It returns the
	 * same ArrayList<Client> type, so callers can switch between the two overloads.
	 */
	public abstract ArrayList<Client> getAllClientsForWebReporting(Transaction t, long customerId, List<Long> departmentIds) throws ServerArchipelException;

	/**
	 * Overload without a client. The overload below narrows the same batch and customer lookup to
	 * one clientID.
	 */
	public abstract ArrayList getClientsInBatchForSortDeviceScan(Transaction t, long batchID, long customerId) throws ServerArchipelException;

	/**
	 * Adds clientID to the batch and customer lookup, limiting the result to one client.
	 */
	public abstract ArrayList getClientsInBatchForSortDeviceScan(Transaction t, long batchID, long customerId, long clientID) throws ServerArchipelException;

	/**
	 * The first ID parameter is named id, so which entity it refers to depends on the
	 * implementation. Returns quantities for one batch and device as a DTOSortBatchQuantities.
	 */
	public abstract DTOSortBatchQuantities getQuantitiesForSortDeviceScan(Transaction t, long id, long customerID, long workStationID) throws ServerArchipelException;

	/**
	 * Takes only criteria, with no status flag or date. Any status filtering has to be expressed
	 * through the SelectionCriteria.
	 */
	public abstract ArrayList getCollectionForSwitchBoard(Transaction t, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Overload of getCollectionResidents that adds a specific java.sql.Date, so results can be
	 * taken at a given day rather than the current state.
	 */
	public abstract ArrayList getCollectionResidents(Transaction t, SelectionCriteria sc, boolean onlyActive, Date specificDate)
			throws ServerArchipelException;
	/**
	 * Date-bound overload of getCollectionPrivatePersons.
	 */
	public abstract ArrayList getCollectionPrivatePersons(Transaction t, SelectionCriteria sc, boolean onlyActive, Date specificDate)
			throws ServerArchipelException;
	/**
	 * Returns an int rather than a boolean, so a caller must compare against the specific values
	 * the implementation defines.
	 */
	public abstract int isClientResidentOrPrivatePerson(Transaction t, long clientID) throws ServerArchipelException;

	/**
	 * Method to get the last rent date of a given client.
	 *
	 * @param t
	 *            A transaction
	 * @param clientID
	 *            Client primary key.
	 * @throws ServerArchipelException
	 */
	public abstract Date getLastClientRentdate(Transaction t, long clientID) throws ServerArchipelException;

	// Getting client by client name
	public abstract ClientResident getClientByName(Transaction t, long customerId, String name) throws ServerArchipelException;

	/**
	 * Returns a primitive long, so a client without a department cannot be signalled by null. The
	 * implementation decides what sentinel value, if any, it uses.
	 */
	public long getClientDepartmentID(Transaction t, long clientID) throws ServerArchipelException;

	/**
	 * Takes a list of client IDs and answers with one boolean for the whole set.
	 */
	public boolean clientsHaveSameDepartment(Transaction t, ArrayList<Long> cdnIDs) throws ServerArchipelException;

	/**
	 * Needs both the customer's residential settings and the client to resolve a pool client. It
	 * returns a Client, which may differ from the one passed in.
	 */
	public Client getPoolClient(Transaction t, CustomerResidentialSettings crs, Client client) throws ServerArchipelException;

	/**
	 * Returns a generic ArrayList<Client> for all clients of one customer, with no status or date
	 * filter in the signature.
	 */
	public ArrayList<Client> getAllClientsForCustomer(Transaction t, long customerId) throws ServerArchipelException;
}
