/*
 * Saves machines through the helper manager's generic create, update and delete, then checks the
 * result both through managers and with raw SQL counts. newMachine builds the whole object graph
 * in memory: the machine, one compartment with one load limit, and one washing process flagged for
 * insert. count runs a single-value query. One further test builds the compartment screen with
 * nothing entered to see which object it yields.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;

/**
 * Machines as the machine screen (MachineForm / JMachine) saves them: with their compartments, the load
 * limits of a compartment and the washing processes they run, read back, changed and deleted.
 */
class MachineTest {

	/** A machine of the seeded plant with one compartment (one limit) and the seeded washing process. */
	static Machine newMachine(String code) throws Exception {
		// The graph refers to machine type 1, plant 1 and the seeded washing process with code
		// STD, so those rows must exist before a save.
		Machine machine = new Machine();
		machine.setCode(code);
		machine.setDescription("Washer " + code);
		machine.setActive(true);
		machine.setMachinetype(new MachineType(1));
		machine.setPlant(new Plant(1));
		MachineCompartment compartment = new MachineCompartment();
		compartment.setCode("C1");
		compartment.setDescription("Drum");
		compartment.setMaxLoad(60);
		MachineCompartmentLimit limit = new MachineCompartmentLimit();
		limit.setColor("FF0000");
		limit.setLowerWeightLimit(0);
		ArrayList limits = new ArrayList();
		limits.add(limit);
		compartment.setAllMachineCompartmentLimit(limits);
		ArrayList compartments = new ArrayList();
		compartments.add(compartment);
		machine.setAllMachineCompartment(compartments);
		MachineWashingProcess process = new MachineWashingProcess();
		// The process points back at the machine being built. It is flagged 'I' so the save stores
		// it along with the machine.
		process.setMachine(machine);
		process.setWashingProcess((WashingProcess) ProductTest.seeded(WashingProcess.class, "STD"));
		process.setDbFlag('I');
		ArrayList processes = new ArrayList();
		processes.add(process);
		machine.setAllMachineWashingProcess(processes);
		return machine;
	}

	static int count(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Reads the first column of the first row as an int; a count(*) query always returns
			// exactly one row.
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void aMachineIsStoredWithCompartmentsLimitsAndWashingProcesses() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getHelperMgr().genericCreate(newMachine("M13001"));
		Machine stored = (Machine) proxy.getHelperMgr().genericLoad(id, Machine.class);
		assertEquals("M13001", stored.getCode());
		assertEquals("WASHER", stored.getMachinetype().getCode());
		MachineCompartment compartment = (MachineCompartment) stored.getAllMachineCompartment().get(0);
		assertEquals(60, compartment.getMaxLoad());
		assertEquals("FF0000", ((MachineCompartmentLimit) compartment.getAllMachineCompartmentLimit().get(0)).getColor());
		// Two different managers read the machine's washing processes, and both must see the one
		// process saved with it.
		assertEquals(1, proxy.getPlantMgr().getAllMachineWashingProcesses(id).size());
		assertEquals(1, proxy.getProductMgr().getWashingProcessesForMachine(id).size());
	}

	@Test
	void aChangedMachineDropsTheCompartmentsAndProcessesTakenOff() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getHelperMgr().genericCreate(newMachine("M13002"));
		Machine machine = (Machine) proxy.getHelperMgr().genericLoad(id, Machine.class);
		// The loaded compartment list is replaced by a new list holding only C2. The update must
		// therefore remove C1 with its limit and add C2, which has no limits.
		MachineCompartment second = new MachineCompartment();
		second.setCode("C2");
		second.setMaxLoad(40);
		ArrayList compartments = new ArrayList();
		compartments.add(second);
		machine.setAllMachineCompartment(compartments);
		((MachineWashingProcess) machine.getAllMachineWashingProcess().get(0)).setDbFlag('D');
		proxy.getHelperMgr().genericUpdate(machine);
		Machine stored = (Machine) proxy.getHelperMgr().genericLoad(id, Machine.class);
		assertEquals(1, stored.getAllMachineCompartment().size());
		assertEquals("C2", ((MachineCompartment) stored.getAllMachineCompartment().get(0)).getCode());
		assertEquals(0, stored.getAllMachineWashingProcess().size());
		// Counts the limits joined to any compartment of this machine. C1's limit must be gone and
		// C2 has none, so the count is 0.
		assertEquals(0, count("select count(*) from MACHINECOMPARTMENTLIMIT L, MACHINECOMPARTMENT C where C.MACHINECOMPARTMENT_ID = L.COMPARTMENT_ID and C.MACHINE_ID = " + id));
	}

	/** A compartment added with its max load left empty is taken from the screen for its checks, not failed on. */
	@Test
	void aCompartmentWithAnEmptyMaxLoadIsTakenFromTheScreen() throws Exception {
		RunningServer.admin();
		obvatia.swing.ABSSettings.getInstance();
		obvatia.forms.product.JMachineCompartment screen = new obvatia.forms.product.JMachineCompartment();
		screen.setMode(1);
		// In the mode set above, with no value typed, getCurrentObject yields a compartment with
		// max load 0 instead of failing.
		MachineCompartment taken = (MachineCompartment) screen.getCurrentObject();
		assertEquals(0, taken.getMaxLoad());
	}

	@Test
	void aDeletedMachineLeavesNoCompartmentsNorProcesses() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getHelperMgr().genericCreate(newMachine("M13003"));
		// After the delete, three separate counts check the machine row and its rows in both child
		// tables.
		proxy.getHelperMgr().genericDelete(id, Machine.class);
		assertEquals(0, count("select count(*) from MACHINE where MACHINE_ID = " + id));
		assertEquals(0, count("select count(*) from MACHINECOMPARTMENT where MACHINE_ID = " + id));
		assertEquals(0, count("select count(*) from MACHINEWASHINGPROCESS where MACHINE_ID = " + id));
	}
}
