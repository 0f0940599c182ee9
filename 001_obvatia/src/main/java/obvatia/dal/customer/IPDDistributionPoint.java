package obvatia.dal.customer;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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

	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(Transaction trans, long routeControlID, long stop_id) throws ServerArchipelException;

	public ArrayList getAllActiveDistrbutionPointsForSelection(Transaction trans, long customerID, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException;

	public ArrayList getAllDistrPointsForPLPC(Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException;

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getAllLinkDistributionPointsForDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException;

	public List<DistributionPoint> getCollectionForSearchField(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public long getCustomerOfDistributionPoint(Transaction trans, long dipID) throws ServerArchipelException;

	public ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getDistributionPointForCustomerDelivPoint(Transaction trans, long custID, long  delivPointID, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException;

	public ArrayList getDistributionPointForDeliveryScan(Transaction trans, long custID, long delivPointID, Date drivingDate, long routecontrolId, long processingBusinessUnitId) throws ServerArchipelException;

	public DistributionPoint getFirstActiveDistrbutionPoints(Transaction trans, long customerID) throws ServerArchipelException;

	public DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public long getFirstDistributionPointOfDepartment(Transaction trans, long departmentID) throws ServerArchipelException;

	public int getNoDistrPointsPerCustomer(Transaction trans, long customerID, boolean isDistrPointActive) throws ServerArchipelException;

	public ArrayList getTableFields(String str) throws ServerArchipelException;

	public Object getTableFieldsCount() throws ServerArchipelException;

	public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID, boolean onlyActive) throws ServerArchipelException;

	public void loadDepartmentInfo(Transaction trans, DistributionPoint dip) throws ServerArchipelException;

	public void loadRelatedInfo(Transaction trans, DistributionPoint dip) throws ServerArchipelException;

	public void loadRelatedInfoLink(Transaction trans, DistributionPointLink dipLink) throws ServerArchipelException;

	public int readDataIntoObject(ResultSet rs, DistributionPoint po, int idx) throws SQLException;
}
