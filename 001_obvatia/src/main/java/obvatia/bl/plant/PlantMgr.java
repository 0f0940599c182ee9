/*
 * Serves the IPlantMgr calls in one way: it opens a transaction on the caller's session, hands the
 * work to a persistence object, and releases the transaction in a finally block whether the call
 * succeeds or throws. Reads never commit. Only createSequenceAndUpdateBU and
 * storeServiceChargeEvents call commit, and they do so after all their steps. Static methods also
 * hand out one ReentrantLock per business unit ID and sequence name, shared by every instance in
 * the JVM. Callers must pair lockBUSequence with unlockBUSequence on the same thread around the
 * numbering they want kept serial.
 */
package obvatia.bl.plant;

import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDCostPriceListDetail;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDInternalBUActivities;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Plants, business units and employees for the clients; also the locks that keep the numbering
 * of a business unit's documents serial within this server.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PlantMgr extends GenericManager implements IPlantMgr
{
	/**
	 * The persistence objects that the methods delegate to. They are transient, so Java
	 * serialization skips them, and none of the methods here assign them.
	 */
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDEmployee pdEmployee;
	private transient IPDPlantDepartment pdPlantDepartment;
	private transient IPDCostPriceListDetail pdCostPriceListDetail;
	private transient IPDInternalBUActivities pdInternalBUActivities;

	/** One lock per business unit and sequence. */
	private static final HashMap<String, ReentrantLock> buSequenceLocks = new HashMap<String, ReentrantLock>();

	/**
	 * Returns the lock for the pair and creates it on first use. Entries are never removed from
	 * the map, so the same business unit and sequence name always get the same lock object
	 * afterwards.
	 */
	private static ReentrantLock getBUSequenceLock(BusinessUnit bu, String sequenceName)
	{
		// Keys on the ID, not on the object, so two BusinessUnit instances with the same ID share
		// a lock. ID 42 with sequence INV gives 42:INV, and the colon keeps that key apart from ID
		// 4 with sequence 2INV, which gives 4:2INV.
		String key = bu.getID() + ":" + sequenceName;
		// HashMap is not thread-safe, so the lookup and the insert run together under the map's
		// monitor. Without this, two threads could each create a lock for the same key and then
		// fail to exclude each other.
		synchronized (buSequenceLocks)
		{
			ReentrantLock lock = buSequenceLocks.get(key);
			if (lock == null)
			{
				lock = new ReentrantLock();
				buSequenceLocks.put(key, lock);
			}
			return lock;
		}
	}

	/**
	 * Waits until no other thread numbers documents of the business unit from the sequence.
	 */
	public static void lockBUSequence(BusinessUnit bu, String sequenceName)
	{
		// Blocks until the lock is free. The lock is reentrant, so a thread that already holds it
		// gets it again and must then unlock once for each time it locked. Callers should unlock
		// in a finally block, or the pair stays locked for every other thread.
		getBUSequenceLock(bu, sequenceName).lock();
	}

	public static void unlockBUSequence(BusinessUnit bu, String sequenceName)
	{
		ReentrantLock lock = getBUSequenceLock(bu, sequenceName);
		// The unlock is skipped when this thread does not hold the lock, so a stray or repeated
		// call does nothing instead of throwing IllegalMonitorStateException. With a hold count of
		// 2, one call leaves the lock still held.
		if (lock.isHeldByCurrentThread())
			lock.unlock();
	}

	public void createSequenceAndUpdateBU(String sequenceName, long minValue, long maxValue, BusinessUnit bu) throws ServerArchipelException
	{
		// Starts as null so that the finally block can tell whether getTransaction handed one out;
		// the same pattern repeats in every method below.
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The sequence is created under the business unit's code, not its ID, with
			// sequenceName passed alongside.
			pdBusinessUnit.createSequence(trans, sequenceName, bu.getCode(), minValue, maxValue);
			pdBusinessUnit.store(trans, bu);
			// The commit comes only after both steps, so if either one throws, this method never
			// commits; the finally block still releases the transaction.
			trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getAllMachineWashingProcesses(long machineID) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		// Filters the MACHINE_ID column on the machine ID, boxed as a Long. genericGetAll from
		// GenericManager runs the query for MachineWashingProcess, so no transaction is opened
		// here.
		sc.addCondition("MACHINE_ID", 1, Long.valueOf(machineID), 9);
		return genericGetAll(sc, MachineWashingProcess.class);
	}

	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The result is built inside the try block, so the finally block releases the
			// transaction only after the list exists.
			return pdBusinessUnit.getAvailableBusinessUnitsForWorkflow(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getBusinessUnitCodeAndDesc(long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, businessUnitID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getBusinessUnitPerCode(String code) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Resolves the code to an ID through the CODE and BUSINESSUNIT_ID columns of the
			// BUSINESSUNIT table, then builds a BusinessUnit that holds only that ID.
			BusinessUnit bu = new BusinessUnit(HelperService.getIDByCode(trans, "BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", code));
			// loadInfo fills the object in place, so the same instance is returned.
			pdBusinessUnit.loadInfo(trans, bu);
			return bu;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getBusinessUnitPerSystemUser() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnit.getCollectionPerSystemUser(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The business units the user has access to; with checkForOR only those servicing OR.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getBusinessUnitPerSystemUser(boolean checkForOR) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The flag goes straight to the persistence layer; the overload without it calls a
			// different method there.
			return pdBusinessUnit.getCollectionPerSystemUser(trans, checkForOR);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// subcontractorValue is passed through unchanged.
			return pdBusinessUnit.getCollectionForComboSubcontractor(trans, subcontractorValue);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Employee getEmployeeForSystemUser(long sysUserID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdEmployee.getEmployeeForSystemUser(trans, sysUserID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdEmployee.getEmployeeNameNumberDate(trans, employeeID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasSequences(String businessUnitCode) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Looks the business unit up by its code, not by its ID.
			return pdBusinessUnit.hasSequences(trans, businessUnitCode);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getBusinessUnitInfo(long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			BusinessUnit bu = new BusinessUnit(businessUnitID);
			// load fills the new instance in place, unlike the loadInfo that
			// getBusinessUnitPerCode uses.
			pdBusinessUnit.load(trans, bu);
			return bu;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Loads by plant ID alone, without loading the Plant itself.
			return pdPlantDepartment.loadAll(trans, plantID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The internal processing business units of the activity for the business unit.
	 */
	public ArrayList<InternalBUActivities> getAllInternalBUActivities(long activityID, long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(trans, activityID, businessUnitID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The details of a cost price list that the criteria select (see
	 * PDCostPriceListDetail.getCostPriceListDetails).
	 */
	public ArrayList<CostPriceListDetail> getCostPriceListDetails(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCostPriceListDetail.getCostPriceListDetails(trans, sc);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsCostPriceListDetail(long costPriceListID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCostPriceListDetail.existsCostPriceListDetail(trans, costPriceListID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The cost price of the kind (1 merchandise, 2 processing, 3 internal calculation) that the
	 * plant uses on the date (as ABSUtil.fromDateToLong) for the product in the size with the
	 * finishing method (-1: none), or null.
	 */
	public CostPriceListDetail getCostPriceListDetail(long plantID, long productID, long sizeDefinitionID, long finishingMethodID, long date, int priceType)
			throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The client's long date is turned back into a date by ABSUtil.fromLongToDate before
			// the lookup; the other arguments pass through unchanged.
			return pdCostPriceListDetail.getCostPriceListDetail(trans, plantID, productID, sizeDefinitionID, finishingMethodID, ABSUtil.fromLongToDate(date), priceType);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getBUsFromCustomerActivities(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnit.getBUsFromCustomerActivities(trans, customerID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getBUsForResidentialRent(long customerID, long productID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnit.getBUsForResidentialRent(trans, customerID, productID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Mirrors getInternalBUsFromCustomerActivities: here the internal business unit is
			// given and processing ones come back, and there it is the reverse. checkDefaultBU is
			// passed through in both.
			return pdBusinessUnit.getProcessingBUsFromCustomerActivities(trans, customerID, internalBUID, checkDefaultBU);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnit.getInternalBUsFromCustomerActivities(trans, customerID, processingBUID, checkDefaultBU);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<DTOServiceChargeEvent> getServiceChargeEvents(long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The session is asked twice: once for the transaction and once for its current
			// language, whose ID goes to the persistence layer with the business unit ID.
			return pdBusinessUnit.getServiceChargeEvents(trans, businessUnitID, getSession().getCurrentLanguage().getID());
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void storeServiceChargeEvents(long businessUnitID, ArrayList<DTOServiceChargeEvent> events) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdBusinessUnit.storeServiceChargeEvents(trans, businessUnitID, events);
			// Commits only after storeServiceChargeEvents returns, so all the events are written
			// in one transaction, and a throw while storing skips the commit.
			trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
