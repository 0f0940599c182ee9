/*
 * Persists machines in MACHINE together with their child rows. Loading fills the machine's columns
 * first, then loadDetails attaches the type, the compartments (each with its limits) and the
 * washing processes, setting each child's back reference. After an insert or update of the machine
 * row, the after-create and after-store hooks rewrite the compartments and washing processes from
 * the machine's lists. Before the machine row is removed, its washing processes, compartment
 * limits and compartments are deleted, deepest rows first. The compartment and limit rows
 * themselves are written through the injected delegates for those tables.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.bl.product.MachineType;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of Machine: the rows of table MACHINE, with its compartments (MACHINECOMPARTMENT,
 * each with its limits in MACHINECOMPARTMENTLIMIT) and the washing processes it runs
 * (MACHINEWASHINGPROCESS), which are written with the machine: compartments missing from its list
 * are removed, the limits of a compartment are written anew, washing processes by their flag ('D'
 * removed, others added).
 */
@Repository
public class PDMachine extends PersistenceDelegate<Machine> implements IPDMachine
{
	/**
	 * Delegates for the child tables; loadDetails, storeCompartments and actionsBeforeRemovePO
	 * read and write the machine's children through them.
	 */
	private IPDMachineType pdMachineType;
	private IPDMachineCompartment pdMachineCompartment;
	private IPDMachineCompartmentLimit pdMachineCompartmentLimit;
	private IPDMachineWashingProcess pdMachineWashingProcess;

	public PDMachine()
	{
		TABLENAME = "MACHINE";
		TABLENAME_ID = "MACHINE_ID";
		// MACHINE_ID is last in both CREATE and STORE, so one binding order serves insert and
		// update.
		CREATE = "insert into MACHINE (CODE, DESCRIPTION, MACHINETYPE_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, MACHINE_ID) values (" + getParams(8) + ")";
		LOAD = "select MACHINE_ID, CODE, DESCRIPTION, MACHINETYPE_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from MACHINE where MACHINE_ID = ?";
		STORE = "update MACHINE set CODE = ?, DESCRIPTION = ?, MACHINETYPE_ID = ?, PLANT_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MACHINE_ID = ?";
		REMOVE = "delete from MACHINE where MACHINE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Machine obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setDescription(rs.getString(index++));
			// getLong gives 0 for SQL NULL, so wasNull decides: a NULL MACHINETYPE_ID leaves the
			// type null, while a stored 1 gives a MachineType with key 1.
			long typeID = rs.getLong(index++);
			obj.setMachinetype(rs.wasNull() ? null : new MachineType(typeID));
			long plantID = rs.getLong(index++);
			obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
			// Only 'Y' reads as active; NULL or any other value reads as inactive.
			obj.setActive("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The type, the compartments with their limits and the washing processes of the machine. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void loadDetails(Transaction trans, Machine obj) throws ServerArchipelException
	{
		// A type with key 0 or none is not loaded.
		if (obj.getMachinetype() != null && obj.getMachinetype().getID() > 0)
			pdMachineType.loadInfo(trans, obj.getMachinetype());
		SelectionCriteria sc = new SelectionCriteria();
		// The same criteria select both the compartments here and the washing processes further
		// down, since both tables carry MACHINE_ID.
		sc.addCondition("MACHINE_ID", 1, Long.valueOf(obj.getID()), 9);
		ArrayList compartments = pdMachineCompartment.getCollection(trans, sc);
		for (Object o : compartments)
		{
			MachineCompartment mc = (MachineCompartment) o;
			// Each compartment and limit gets its parent object set, so code holding a child can
			// reach the loaded machine or compartment.
			mc.setMachine(obj);
			SelectionCriteria scLimits = new SelectionCriteria();
			scLimits.addCondition("COMPARTMENT_ID", 1, Long.valueOf(mc.getID()), 9);
			ArrayList limits = pdMachineCompartmentLimit.getCollection(trans, scLimits);
			for (Object l : limits)
				((MachineCompartmentLimit) l).setCompartment(mc);
			mc.setAllMachineCompartmentLimit(limits);
		}
		obj.setAllMachineCompartment(compartments);
		obj.setAllMachineWashingProcess(pdMachineWashingProcess.getCollection(trans, sc));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Machine obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Machine obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, Machine obj, long sysUserID, boolean createOperation) throws Exception
	{
		// An insert takes a fresh key; an update uses the machine's own key in the where clause.
		long id = createOperation ? getTableNextID(conn, "MACHINE") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		// the screen stores a type with key 0 when none is chosen
		if (obj.getMachinetype() != null && obj.getMachinetype().getID() > 0)
			stmt.setLong(index++, obj.getMachinetype().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// No plant is stored as NULL, which loadInfo reads back as a null plant.
		if (obj.getPlant() != null)
			stmt.setLong(index++, obj.getPlant().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		return createOperation ? id : 0;
	}

	/**
	 * Children are written after the machine row, so on create obj.getID() already holds the new
	 * key they point to.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Machine obj) throws ServerArchipelException
	{
		storeCompartments(trans, obj, true);
		storeWashingProcesses(trans, obj);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Machine obj) throws ServerArchipelException
	{
		storeCompartments(trans, obj, false);
		storeWashingProcesses(trans, obj);
	}

	/**
	 * The compartments of the machine's list are added (no key yet) or stored; the stored ones
	 * missing from the list are removed with their limits; a new machine (also a duplicate) gets
	 * every compartment as new. The limits of each compartment are written anew.
	 */
	@SuppressWarnings("rawtypes")
	private void storeCompartments(Transaction trans, Machine obj, boolean newMachine) throws ServerArchipelException
	{
		List compartments = obj.getAllMachineCompartment();
		// With no list at all nothing is touched; an empty list instead removes every stored
		// compartment of the machine.
		if (compartments == null)
			return;
		// Keys of the listed compartments that already exist; for a new machine it stays empty, so
		// every listed compartment is created rather than stored.
		Set<Long> kept = new HashSet<Long>();
		for (Object o : compartments)
			if (((MachineCompartment) o).getID() > 0 && !newMachine)
				kept.add(((MachineCompartment) o).getID());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("MACHINE_ID", 1, Long.valueOf(obj.getID()), 9);
		// Stored compartments whose key is not in the list are deleted, their limits first, so no
		// limit row is left with the key of a removed compartment. Example: stored keys 5 and 7,
		// listed keys 5 and 0 give kept = {5}, so 7 is removed.
		for (Object o : pdMachineCompartment.getCollection(trans, sc))
		{
			long compartmentID = ((MachineCompartment) o).getID();
			if (!kept.contains(compartmentID))
			{
				removeRecords(trans, "MACHINECOMPARTMENTLIMIT", "COMPARTMENT_ID", compartmentID);
				pdMachineCompartment.remove(trans, compartmentID);
			}
		}
		for (Object o : compartments)
		{
			MachineCompartment mc = (MachineCompartment) o;
			mc.setMachine(obj);
			// A compartment with a positive key on an existing machine is updated; one with key 0,
			// or any compartment of a new machine, is inserted and receives a new key, replacing a
			// copied one.
			if (mc.getID() > 0 && !newMachine)
				pdMachineCompartment.store(trans, mc);
			else
				pdMachineCompartment.create(trans, mc);
			// Runs after create or store, so mc.getID() is the compartment's current key, and all
			// its limits are deleted before the listed ones are inserted again.
			removeRecords(trans, "MACHINECOMPARTMENTLIMIT", "COMPARTMENT_ID", mc.getID());
			if (mc.getAllMachineCompartmentLimit() != null)
			{
				for (Object l : mc.getAllMachineCompartmentLimit())
				{
					MachineCompartmentLimit limit = (MachineCompartmentLimit) l;
					// Setting the compartment first lets the limit insert bind the compartment's
					// key.
					limit.setCompartment(mc);
					pdMachineCompartmentLimit.create(trans, limit);
				}
			}
		}
	}

	/** The washing processes of the machine's list by their flag: 'D' removed, the others added. */
	@SuppressWarnings("rawtypes")
	private void storeWashingProcesses(Transaction trans, Machine obj) throws ServerArchipelException
	{
		// With no list the washing processes are left as they are.
		ArrayList processes = obj.getAllMachineWashingProcess();
		if (processes == null)
			return;
		PreparedStatement add = null;
		PreparedStatement remove = null;
		try
		{
			Connection conn = trans.getConnection();
			add = conn.prepareStatement("insert into MACHINEWASHINGPROCESS (MACHINE_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			remove = conn.prepareStatement("delete from MACHINEWASHINGPROCESS where MACHINE_ID = ? and WASHINGPROCESS_ID = ?");
			// One timestamp is shared by every row added in this call.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object o : processes)
			{
				MachineWashingProcess mwp = (MachineWashingProcess) o;
				// Only the 'D' flag deletes the link; every other entry, whatever its flag, is
				// inserted again for this machine.
				if (mwp.getDbFlag() == 'D')
				{
					remove.setLong(1, obj.getID());
					remove.setLong(2, mwp.getWashingProcess().getID());
					remove.executeUpdate();
				}
				else
				{
					add.setLong(1, obj.getID());
					add.setLong(2, mwp.getWashingProcess().getID());
					add.setLong(3, trans.getSysUserID());
					add.setTimestamp(4, now);
					add.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(add);
			DbUtils.close(remove);
		}
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Deletes the child rows before the machine itself: washing process links, then each
		// compartment's limits, then the compartments. The compartments are read before they are
		// deleted because their keys are needed to find their limits.
		removeRecords(trans, "MACHINEWASHINGPROCESS", "MACHINE_ID", id);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("MACHINE_ID", 1, Long.valueOf(id), 9);
		for (Object o : pdMachineCompartment.getCollection(trans, sc))
			removeRecords(trans, "MACHINECOMPARTMENTLIMIT", "COMPARTMENT_ID", ((MachineCompartment) o).getID());
		removeRecords(trans, "MACHINECOMPARTMENT", "MACHINE_ID", id);
	}
}
