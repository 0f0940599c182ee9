/*
 * Declares data access for DistributionPoint records on top of IPersistenceDelegate. Lookups are
 * keyed by customer, department, cost center, delivery point, route control, web user, barcode or
 * unique item, and there are also counts, numbering and loaders for related information. Nearly
 * every method takes the caller's Transaction and reports failure as ServerArchipelException.
 * getTableFields, getTableFieldsCount and readDataIntoObject work at column level instead: they
 * describe the columns and map a ResultSet row into an existing object.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDDistributionPoint extends IPersistenceDelegate<DistributionPoint>
{
	// generated members
	public List<Long> getAllActiveDistrPointIdsAndUpdateWebUser(Transaction trans, ItemDispenseWebUserDTO webUserDTO) throws ServerArchipelException;

	/**
	 * Several lookups come as overload pairs in which the longer form adds flags; here the second
	 * version adds stockRelevant to the customer, web user, budget and sorting arguments.
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans, long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription) throws ServerArchipelException;

	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans, long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription, boolean stockRelevant) throws ServerArchipelException;

	/**
	 * Returns DepartmentStockForWeb rows rather than DistributionPoint objects, selected by
	 * customer, stock count schedule and allocation date.
	 */
	public ArrayList<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus(Transaction trans, long customerID, long stockCountScheduleId, Date allocationDate) throws ServerArchipelException;

	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(Transaction trans, long routeControlID, long stop_id) throws ServerArchipelException;

	/**
	 * Takes four min/max pairs in this order: minDepID/maxDepID, minDepCode/maxDepCode,
	 * minDipID/maxDipID and minDipCode/maxDipCode. All of them are long, so swapping two arguments
	 * still compiles and the order must match exactly.
	 */
	public ArrayList getAllActiveDistrbutionPointsForSelection(Transaction trans, long customerID, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException;

	/**
	 * Receives the whole ProductListPerCustomer object instead of an ID, and returns a raw
	 * ArrayList whose elements callers must cast.
	 */
	public ArrayList getAllDistrPointsForPLPC(Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException;

	public ArrayList getAllDistrPontsForCustomerAndDepartment(Transaction trans, long customerID, long departmentId) throws ServerArchipelException;

	/**
	 * The longer overload adds costCenterID and activeOnly to the customer and department keys.
	 */
	public ArrayList getAllDistrPontsForCustomerAndDepartment(Transaction trans, long customerID, long departmentId, long costCenterID, boolean activeOnly) throws ServerArchipelException;

	/**
	 * The web variant is keyed additionally by webUserId and costCenterId, and unlike the raw
	 * lists above it is typed to DistributionPoint.
	 */
	public ArrayList<DistributionPoint> getAllDistrPontsForCustomerAndDepartmentForWeb(Transaction trans, long customerID, long departmentId, long webUserId, long costCenterId) throws ServerArchipelException;

	public ArrayList getAllDistributionPointPerCostCenter(Transaction trans, long costCenterID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * The three overloads widen the customer lookup step by step: first with a department
	 * description string, then with onlyFromActiveDepartment.
	 */
	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID, String departemntDesc) throws ServerArchipelException;

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID, String departemntDesc, boolean onlyFromActiveDepartment) throws ServerArchipelException;

	public ArrayList getAllDistributionPointsForDeliveryPoint(Transaction trans, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Unlike its neighbours it takes no Transaction, and it is keyed by customerNumber and
	 * departmentNumber rather than by IDs.
	 */
	public ArrayList getAllLinkDistributionPointsForDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException;

	public List<DistributionPoint> getCollectionForSearchField(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns a bare long ID rather than a loaded object, as does
	 * getDeliveryPointForDistributionPoint below.
	 */
	public long getCustomerOfDistributionPoint(Transaction trans, long dipID) throws ServerArchipelException;

	public long getDeliveryPointForDistributionPoint(Transaction trans, long distributionPointId) throws ServerArchipelException;

	public ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getDistributionPointForCustomerDelivPoint(Transaction trans, long custID, long  delivPointID, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException;

	public ArrayList getDistributionPointForDeliveryScan(Transaction trans, long custID, long delivPointID, Date drivingDate, long routecontrolId, long processingBusinessUnitId) throws ServerArchipelException;

	public DistributionPoint getDistributionPointForProofOfVisitBarcode(Transaction trans, String barcode, boolean onlyActive) throws ServerArchipelException;

	public DistributionPoint getDistributionPointForUniqueItemCRBL(Transaction trans, long uniqueItemID) throws ServerArchipelException;

	/**
	 * departmentIDs is an untyped ArrayList, so its element type is not checked at compile time.
	 */
	public ArrayList<DistributionPoint> getDistributionPointsforMultipleDepartments(Transaction trans, ArrayList departmentIDs, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException;

	public DistributionPoint getFirstActiveDistrbutionPoints(Transaction trans, long customerID) throws ServerArchipelException;

	public DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * The "first" lookups grow by overload: noSorting and deliveryPointID come in this form, and
	 * the next one adds onlyActive.
	 */
	public DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID, boolean noSorting, long deliveryPointID) throws ServerArchipelException;

	public DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID, boolean noSorting, long deliveryPointID, boolean onlyActive) throws ServerArchipelException;

	public long getFirstDistributionPointOfDepartment(Transaction trans, long departmentID) throws ServerArchipelException;

	public long getNextAvailableDistributionPointNumber(Transaction trans, long departmentID) throws ServerArchipelException;

	public int getNoDistrPointsPerCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public int getNoDistrPointsPerCustomer(Transaction trans, long customerID, boolean isDistrPointActive) throws ServerArchipelException;

	/**
	 * getTableFields and getTableFieldsCount take no Transaction and declare no checked exception;
	 * the String form takes an alias argument.
	 */
	public String getTableFields(String alias);

	public int getTableFieldsCount();

	public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * The longer loadAll adds bLoadMore and fromSalesOrder to the department and onlyActive
	 * arguments.
	 */
	public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID, boolean onlyActive, boolean bLoadMore, boolean fromSalesOrder) throws ServerArchipelException;

	/**
	 * These three loaders return void, so whatever they load can only reach the caller through the
	 * object passed in.
	 */
	public void loadDepartmentInfo(Transaction trans, DistributionPoint dip) throws ServerArchipelException;

	public void loadRelatedInfo(Transaction trans, DistributionPoint dip) throws ServerArchipelException;

	public void loadRelatedInfoLink(Transaction trans, DistributionPointLink dipLink) throws ServerArchipelException;

	/**
	 * Declares SQLException rather than ServerArchipelException, so code that reads rows with it
	 * must handle SQL errors itself; idx gives the starting column and the method returns an int.
	 */
	public int readDataIntoObject(ResultSet rs, DistributionPoint po, int idx) throws SQLException;
}
