/*
 * Drives the cart and cleanroom batch calls of the client screens against a running server,
 * through the admin proxy, and checks the results in the lists, in reloaded objects and in the
 * database tables. The helpers build a cart the way the cart window does and find its row in the
 * cart list. The batch tests insert their own master data under fixed IDs. The last test builds
 * the batch status control screen and reads its private fields by reflection.
 */
package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.WashingProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The carts of the cleanroom (JCart in the list of the carts, CartTable) and a cleanroom batch made on
 * JCleanroomBatch with one of them, then closed (CloseCleanroomBatchDialog): the calls the screens make.
 */
class CleanroomBatchTest {

	/**
	 * Reads the first column of the first row; the select must return a row, and a SQL NULL is
	 * read as 0 by getLong.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The cart as JCart makes it in add mode (mapObjectToScreen, mapScreenToObject). */
	private static Cart newCart(ProxyAppServer proxy, int category) throws Exception {
		// The cart is saved before it is returned, and its ID is the one genericCreate hands back,
		// so callers can find it in the list or load it again.
		Cart cart = new Cart();
		cart.setPlant(new obvatia.bl.plant.Plant(1));
		cart.setStatus((Status) proxy.getDeliveryMgr().getStatus("CA", "10"));
		cart.setCartNumber(proxy.getOrsMgr().getNextValueForCartNumber(1));
		// The last cart type with the wanted category wins; if no type has it, the cart is saved
		// with no cart type set.
		for (Object o : proxy.getOrsMgr().genericGetAll(new SelectionCriteria(), CartType.class)) {
			if (((CartType) o).getCategory() == category)
				cart.setCartType((CartType) o);
		}
		cart.setID(proxy.getOrsMgr().genericCreate(cart));
		return cart;
	}

	/** The row of the cart in the list of the carts, as CartTable reads it (the cart ID first). */
	private static List row(ProxyAppServer proxy, long cartID) throws Exception {
		// Lists every cart of plant 1 and picks the row whose first value is the cart ID; null
		// means the cart is not in the list, which the delete check relies on.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, Long.valueOf(1), 9);
		for (Object o : proxy.getOrsMgr().genericGetAll(sc, Cart.class)) {
			if (((Number) ((List) o).get(0)).longValue() == cartID)
				return (List) o;
		}
		return null;
	}

	/**
	 * A cart of category 1 goes through the cart window's whole cycle: add, list, load, change of
	 * number, delete.
	 */
	@Test
	void aCartIsCreatedListedChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Cart cart = newCart(proxy, 1);

		// the list of the carts: number, primary ID, category, status, last scanned, maximum volume
		List values = row(proxy, cart.getID());
		assertEquals(cart.getCartNumber(), values.get(1));
		assertNull(values.get(2));
		assertEquals(1, values.get(3));
		assertEquals("Available", values.get(4));
		// The maximum volume is compared through Number, so the check holds whatever numeric type
		// the column comes back in.
		assertEquals(100.0, ((Number) values.get(6)).doubleValue());

		// opened again (JCart.load): with its type and status as the window shows them
		Cart loaded = (Cart) proxy.getOrsMgr().genericLoad(cart.getID(), Cart.class);
		assertEquals(1, loaded.getCartType().getCategory());
		assertEquals("10", loaded.getStatus().getCode());
		loaded.setCartNumber(cart.getCartNumber() + 100);
		proxy.getOrsMgr().genericUpdate(loaded);
		// The list is read again after the update, so the new number (the old one plus 100) must
		// be what the list shows, not only what the loaded object holds.
		assertEquals(cart.getCartNumber() + 100, row(proxy, cart.getID()).get(1));

		proxy.getOrsMgr().genericDelete(cart.getID(), Cart.class);
		assertNull(row(proxy, cart.getID()));
	}

	@Test
	void aCleanroomBatchIsMadeOnACartAndClosed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Fixed IDs 17001 give the batch a washing process the machine runs
			// (MACHINEWASHINGPROCESS), a compartment on that machine and an employee whose active
			// period covers today.
			st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, TYPE) values (17001, 'CR60', 0)");
			st.execute("insert into MACHINE (MACHINE_ID, CODE, PLANT_ID, ACTIVE) values (17001, 'CRM', 1, 'Y')");
			st.execute("insert into MACHINECOMPARTMENT (MACHINECOMPARTMENT_ID, CODE, MACHINE_ID, DESCRIPTION, MAXLOAD) values (17001, 'C1', 17001, 'Compartment', 50)");
			st.execute("insert into MACHINEWASHINGPROCESS (MACHINE_ID, WASHINGPROCESS_ID) values (17001, 17001)");
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) "
					+ "values (17001, 1, 17001, 'Operator', DATE '2026-01-01', DATE '2099-12-31')");
		}
		Cart cart = newCart(proxy, 2);
		// the internal cart box offers the free carts of the plant (CartComboBox)
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, Long.valueOf(1), 9);
		// A category 2 cart just made must be offered as a free internal cart before any batch
		// uses it.
		assertTrue(proxy.getOrsMgr().getCollectionForCartComboBox(sc).stream().anyMatch(c -> c.getID() == cart.getID()));

		// F9 New batch: the next number, the defaults of the new batch (fillDefaultValues) and the fields
		long number = proxy.getScanMgr().getNextCleanroomBatchNumber();
		CleanroomBatch batch = new CleanroomBatch();
		batch.setCleanRoomBatchNumber(number);
		batch.setBusinessUnit(new BusinessUnit(1));
		batch.setBatchStatus(0);
		batch.setCreationDate(new Timestamp(System.currentTimeMillis()));
		batch.setCreationUser(proxy.getCurrentSysUserID());
		batch.setPlantDepartment(new PlantDepartment(1));
		batch.setCreationEmployee(new Employee(17001));
		batch.setInternalCart(cart);
		batch.setWashingProcess(new WashingProcess(17001));
		batch.setMachineCompartment(new MachineCompartment(17001));
		batch.setRemark("first batch");
		batch.setID(proxy.getOrsMgr().addCleanroomBatch(batch));
		assertTrue(batch.getID() > 0);
		assertTrue(proxy.getOrsMgr().checkCartLinkedToCleanroomBatch(batch.getID()));
		assertEquals(0, proxy.getOrsMgr().getCleanroomBatchStatus(batch.getID()));
		// addCleanroomBatch must use up the number, so asking again gives a higher one.
		assertTrue(proxy.getScanMgr().getNextCleanroomBatchNumber() > number);

		// the batch is found again by its number (CleanroomBatchForm.actionEnterPressed)
		CleanroomBatch loaded = (CleanroomBatch) proxy.getOrsMgr().genericLoad(batch.getID(), CleanroomBatch.class);
		assertEquals(number, loaded.getCleanRoomBatchNumber());
		assertEquals(17001, loaded.getWashingProcess().getID());
		assertEquals(17001, loaded.getMachineCompartment().getID());
		assertEquals("first batch", loaded.getRemark());

		// F10 Close
		CleanroomBatch toClose = new CleanroomBatch(batch.getID());
		toClose.setClosingEmployee(new Employee(17001));
		toClose.setInternalCart(new Cart(cart.getID()));
		toClose.setRepairBatch(false);
		proxy.getOrsMgr().closeCleanroomBatch(toClose, 1);
		// Status 0 after the add and 1 after the close, and the closing employee is read straight
		// from the table.
		assertEquals(1, proxy.getOrsMgr().getCleanroomBatchStatus(batch.getID()));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(17001, one(st, "select CLOSINGEMPLOYEE_ID from CLEANROOMBATCH where CLEANROOMBATCH_ID = " + batch.getID()));
		}
	}

	/** TreatmentBatchControlTable's search with no status ticked: the batches of the business unit in the number range. */
	@Test
	void theBatchesAreFoundWithNoStatusTicked() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The row goes straight into the table with ID and number both 17101, so the one
			// result can be matched by ID; no status condition is added to the search.
			st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BUSINESSUNIT_ID, BATCHSTATUS, CREATIONDATE, CREATIONUSER_ID, PLANTDEPARTMENT_ID) "
					+ "values (17101, 17101, 1, 1, CURRENT_TIMESTAMP, 1, 1)");
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("businessUnit", 1, Long.valueOf(1), 9);
		sc.addCondition("cleanroombatchnumber", 1, Long.valueOf(17101), 9);
		List<CleanroomBatch> found = RunningServer.admin().getOrsMgr().getAllCleanroomBatches(sc);
		assertEquals(1, found.size());
		assertEquals(17101, found.get(0).getID());
	}

	/** 'All' ticked after both creation dates were set on the batch status control clears both dates. */
	@Test
	void allCreationDatesTickedAfterBothDatesClearsThem() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.forms.ors.CleanroomBatchStatusControlTable screen = new obvatia.forms.ors.CleanroomBatchStatusControlTable(null);
		obvatia.swing.JABSCheckBox all = (obvatia.swing.JABSCheckBox) field(screen, "cbAllCreationDates");
		obvatia.swing.JABSDateField from = (obvatia.swing.JABSDateField) field(screen, "dfFromCreationDate");
		obvatia.swing.JABSDateField to = (obvatia.swing.JABSDateField) field(screen, "dfToCreationDate");
		// The box is cleared first if needed, so the click after both dates are set always ticks
		// it rather than unticking it.
		if (all.isSelected())
			all.doClick();
		from.setDate(java.sql.Date.valueOf("2026-03-02"));
		to.setDate(java.sql.Date.valueOf("2026-03-05"));
		all.doClick();
		assertNull(from.getSQLDate());
		assertNull(to.getSQLDate());
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the runtime class itself; setAccessible
		// lets the test read the private screen fields.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
