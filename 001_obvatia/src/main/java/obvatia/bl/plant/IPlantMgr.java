/*
 * Contract that PlantMgr implements for client calls about plants, business units, employees,
 * departments, cost prices and service charge events, and every method can throw
 * ServerArchipelException. Read methods return what the persistence layer loads. Only
 * createSequenceAndUpdateBU and storeServiceChargeEvents change data, and both commit their work.
 */
package obvatia.bl.plant;

import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * What the clients ask about plants, business units and employees.
 */
public interface IPlantMgr extends IGenericManager
{
	/**
	 * Creates the named sequence for the business unit's code within the value range, then stores
	 * the business unit, both in one transaction.
	 */
	public void createSequenceAndUpdateBU(String sequenceName, long minValue, long maxValue, BusinessUnit bu) throws ServerArchipelException;

	/**
	 * Returns, as a raw list, the machine washing processes whose MACHINE_ID equals the machine
	 * ID.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllMachineWashingProcesses(long machineID) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException;

	public BusinessUnit getBusinessUnitCodeAndDesc(long businessUnitID) throws ServerArchipelException;

	public BusinessUnit getBusinessUnitPerCode(String code) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getBusinessUnitPerSystemUser() throws ServerArchipelException;

	/**
	 * Works like the overload without a flag, but passes checkForOR on to the persistence layer.
	 */
	public ArrayList getBusinessUnitPerSystemUser(boolean checkForOR) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException;

	public Employee getEmployeeForSystemUser(long sysUserID) throws ServerArchipelException;

	public Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException;

	/**
	 * Whether the number sequences of the business unit with the code exist.
	 */
	public boolean hasSequences(String businessUnitCode) throws ServerArchipelException;

	/**
	 * The business unit with everything that belongs to it.
	 */
	public BusinessUnit getBusinessUnitInfo(long businessUnitID) throws ServerArchipelException;

	public ArrayList<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException;

	public ArrayList<InternalBUActivities> getAllInternalBUActivities(long activityID, long businessUnitID) throws ServerArchipelException;

	public ArrayList<CostPriceListDetail> getCostPriceListDetails(SelectionCriteria sc) throws ServerArchipelException;

	public boolean existsCostPriceListDetail(long costPriceListID) throws ServerArchipelException;

	/**
	 * date is a long that the implementation turns into a date with ABSUtil.fromLongToDate before
	 * the lookup.
	 */
	public CostPriceListDetail getCostPriceListDetail(long plantID, long productID, long sizeDefinitionID, long finishingMethodID, long date, int priceType)
			throws ServerArchipelException;

	public ArrayList getBUsFromCustomerActivities(long customerID) throws ServerArchipelException;

	public ArrayList getBUsForResidentialRent(long customerID, long productID) throws ServerArchipelException;

	/**
	 * Given an internal business unit, returns processing business units;
	 * getInternalBUsFromCustomerActivities does the reverse.
	 */
	public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException;

	public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException;

	/**
	 * The service charge events of the business unit (every repair type, charged there or not).
	 */
	public ArrayList<DTOServiceChargeEvent> getServiceChargeEvents(long businessUnitID) throws ServerArchipelException;

	/**
	 * Stores which service charge events are charged in the business unit.
	 */
	public void storeServiceChargeEvents(long businessUnitID, ArrayList<DTOServiceChargeEvent> events) throws ServerArchipelException;
}
