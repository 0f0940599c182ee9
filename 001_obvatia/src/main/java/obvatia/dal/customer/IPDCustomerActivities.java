package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerActivities extends IPersistenceDelegate<CustomerActivities>
{
	// generated members
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long id, long id2, Boolean booleanValue, long id3, long id4, boolean flag) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAllProcessingBUForCustomerSoiledPLPC(Transaction trans, Date date, long customerID) throws ServerArchipelException;

	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(Transaction trans, long buId, Date invoicePeriodCloseDate) throws ServerArchipelException;

	public ArrayList getCutOffDateAndInvoicingBU(Transaction trans, long customerID) throws ServerArchipelException;

	public Object getCutOffDateForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public long getInvoiceBUForCustomer(Transaction trans, long id) throws ServerArchipelException;

	public long getInvoiceBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public long getMinimumCutOffDateForCurrentBusinessUnit(Transaction trans) throws ServerArchipelException;

	public long getPlantIDForProcessingBUForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public long getPlantIDForProcessingBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException;

	public Object getProcessBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException;

	public long getProcessBUForPWBProduct(Transaction trans, long customerID) throws ServerArchipelException;

	public long getProcessBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public void updateInvoiceFrequencyForCustomer(Transaction trans, long id, long id2) throws ServerArchipelException;
}
