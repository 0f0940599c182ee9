/*
 * Drives the contract, inventory category and sorting station screens by building them directly,
 * setting their private fields through reflection, and calling their mapping and create methods as
 * their Save would. The stored rows are then checked through SQL or through the contract and PWB
 * managers. masterData runs once before all tests: it creates two customers, a residential
 * setting, a workstation, a sorting device and two sorting stations in different business units,
 * and it makes business unit 1 and language 1 current. languageBack restores the language
 * afterwards. Every test uses the helpers field, type and save, and each uses its own codes and
 * ids so that its rows can be told apart.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.forms.customer.ContractTable;
import obvatia.forms.customer.JContract;
import obvatia.forms.customer.JContractCustomer;
import obvatia.forms.customer.JPurchaseOrderToCustomer;
import obvatia.forms.pwb.InventoryCategoryTable;
import obvatia.forms.pwb.JInventoryCategory;
import obvatia.forms.pwb.SortingStationTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The screens that the menu items Contract, InventoryCategory and SortingStation open: the contracts
 * (ContractTable, JContract with the customers of the contract, JContractCustomer under it), the
 * inventory categories of a residential customer (InventoryCategoryTable, JInventoryCategory) and
 * the sorting stations of the business unit (SortingStationTable), each through the screen's own
 * code and the client's proxy.
 */
class ContractTest {

	/**
	 * hotel and careHome hold the customer ids returned by ProductListTest.addCustomer; careHome
	 * is the one given residential settings.
	 */
	private static long hotel;
	private static long careHome;
	/**
	 * Holds the language that was current before this class ran; it is restored after all tests.
	 */
	private static Language languageBefore;

	@BeforeAll
	static void masterData() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		hotel = ProductListTest.addCustomer(32001, "Hotel Lindenhof");
		careHome = ProductListTest.addCustomer(32002, "Care Home Birkenweg");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS) values (" + careHome + ", 0)");
			st.execute("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID) values (32001, 'WS32001', 'Sorting table', 1)");
			// One device with 8 locations serves both stations, and the last test reads that 8
			// back through the station.
			st.execute("insert into LTXSORTINGDEVICE (LTXSORTINGDEVICE_ID, MAXLOCATIONS, IOTYPE) values (32001, 8, 0)");
			st.execute("insert into LTXSORTINGSTATION (LTXSORTINGSTATION_ID, LTXSORTINGDEVICE_ID, WORKSTATION_ID, BUSINESSUNIT_ID, FILEPATH, PORTNUMBER) "
					+ "values (32001, 32001, 32001, 1, '/tmp/sort', 0)");
			// This station belongs to business unit 32099, so it must be left out of the current
			// unit's list.
			st.execute("insert into LTXSORTINGSTATION (LTXSORTINGSTATION_ID, LTXSORTINGDEVICE_ID, WORKSTATION_ID, BUSINESSUNIT_ID, FILEPATH, PORTNUMBER) "
					+ "values (32002, 32001, 32001, 32099, '/tmp/other', 0)");
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// the user's language, as the client's log-on sets it
		languageBefore = ABSSettings.getCurrentLanguage();
		ABSSettings.setCurrentLanguageForMenu(new Language(1));
	}

	@AfterAll
	static void languageBack() {
		// The menu language is cleared before the saved language is set back, undoing both
		// settings made in masterData.
		ABSSettings.setCurrentLanguageForMenu(null);
		ABSSettings.setCurrentLanguage(languageBefore);
	}

	private static Object field(Object screen, String name) throws Exception {
		// getDeclaredField sees only the fields a class declares itself, so the loop climbs the
		// superclass chain; if no class up to Object declares the name, the NoSuchFieldException
		// below is thrown.
		for (Class<?> k = screen.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(screen);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Types into a screen's text field; the cast fails with ClassCastException if the named field
	 * isn't a JTextComponent.
	 */
	private static void type(Object screen, String name, String text) throws Exception {
		((JTextComponent) field(screen, name)).setText(text);
	}

	/** What the screen's Save does with the fields typed: mapScreenToObject, then create. */
	private static void save(JABSPresentationObject screen) throws Exception {
		// Unlike field, getDeclaredMethod looks only at the screen's own class, so that class must
		// declare mapScreenToObject itself.
		Method map = screen.getClass().getDeclaredMethod("mapScreenToObject", PersistentObject.class);
		map.setAccessible(true);
		// The current object is filled from the fields before create, so create stores what was
		// typed.
		map.invoke(screen, screen.getCurrentObject());
		screen.create();
	}

	/** A contract typed in JContract is listed by the menu's contract table, and shows its description when opened again. */
	@Test
	void aContractTypedInItsScreenIsListedAndKeepsItsDescription() throws Exception {
		JContract screen = new JContract();
		// Mode 1 is paired here with a new Contract; the tests that open stored records use mode 2
		// with a loaded one.
		screen.setMode(1);
		screen.displayObject(new Contract());
		type(screen, "txtCode", "C32001");
		type(screen, "txtDescription", "Linen contract 2026");
		type(screen, "txtOwner", "Jones");
		((obvatia.swing.JABSDateField) field(screen, "dfSignDate")).setDate(java.sql.Date.valueOf("2026-01-01"));
		((obvatia.swing.JABSDateField) field(screen, "dfStartDate")).setDate(java.sql.Date.valueOf("2026-01-01"));
		save(screen);
		// After create, the screen's current object carries the id of the stored contract.
		long id = screen.getCurrentObject().getID();

		Contract listed = null;
		for (Object o : new ContractTable(null).getCollection(null)) {
			// listed stays null if the table doesn't return the new contract, and the asserts
			// below then fail with NullPointerException.
			if (((Contract) o).getID() == id) {
				listed = (Contract) o;
			}
		}
		assertEquals("C32001", listed.getCode());
		assertEquals("Jones", listed.getOwner());
		// A second table loads its rows again, so indexOf finds the row only if the contract
		// compares equal to its reloaded copy; column 1 is expected to hold the description.
		ContractTable table = new ContractTable(null);
		int row = table.getTableModel().getDataArray().indexOf(listed);
		assertEquals("Linen contract 2026", table.getTableModel().getValueAt(row, 1));

		JContract opened = new JContract();
		opened.setMode(2);
		// load(id) reads the contract back through the screen, so the description checked is the
		// stored one.
		opened.displayObject(opened.load(id));
		assertEquals("Linen contract 2026", ((JTextComponent) field(opened, "txtDescription")).getText());
	}

	/** A customer added to a new contract (kept flagged in its table until the contract is saved) is stored with the contract. */
	@Test
	void aCustomerAddedToANewContractIsStoredWithIt() throws Exception {
		JContract screen = new JContract();
		screen.setMode(1);
		screen.displayObject(new Contract());
		type(screen, "txtCode", "C32004");
		((obvatia.swing.JABSDateField) field(screen, "dfSignDate")).setDate(java.sql.Date.valueOf("2026-01-01"));
		((obvatia.swing.JABSDateField) field(screen, "dfStartDate")).setDate(java.sql.Date.valueOf("2026-01-01"));
		// the contract customer dialog's save while its parent is new (JDataEntryDialog.saveCurrentRecord)
		ContractCustomer cc = new ContractCustomer();
		cc.setCustomer(new Customer(hotel));
		cc.setCustomerID(hotel);
		cc.setStartDateCustomerContract(java.sql.Date.valueOf("2026-01-01"));
		// The customer object and its id are both set; the 'I' flag marks the row for insert when
		// the contract is saved.
		cc.setDbFlag('I');
		((obvatia.swing.table.ABSPOTableModel) ((JABSTablePanel) field(screen, "contractCustomersTable")).getTableModel()).addObject(cc);
		// a purchase order added in the customer's screen under the new contract (JContractPurchaseOrder flags it)
		JContractCustomer customerScreen = new JContractCustomer();
		// The customer screen is opened under the contract screen and shows cc, the row added to
		// the contract's table.
		customerScreen.setParentPresentationObject(screen);
		customerScreen.setMode(1);
		customerScreen.displayObject(cc);
		ContractPurchaseOrder po = new ContractPurchaseOrder();
		po.setPurchaseOrderNumber("PO-32004");
		// The order is flagged 'I' and appended straight to the PO numbers table's data array, not
		// through addObject.
		po.setDbFlag('I');
		((JABSTablePanel) field(customerScreen, "poNumbersTable")).getTableModel().getDataArray().add(po);
		// Called for its effect on the screen's current object; the result is discarded.
		customerScreen.getCurrentObject();
		save(screen);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select count(*) from CONTRACTCUSTOMER where CUSTOMER_ID = " + hotel + " and CONTRACT_ID = " + screen.getCurrentObject().getID())) {
			rs.next();
			assertEquals(1, rs.getInt(1));
			// A second query on the same Statement closes the first ResultSet, which has already
			// been read.
			java.sql.ResultSet pos = st.executeQuery("select count(*) from CONTRACTPURCHASEORDER where PURCHASEORDERNUMBER = 'PO-32004' and CONTRACT_ID = " + screen.getCurrentObject().getID());
			pos.next();
			assertEquals(1, pos.getInt(1));
		}
	}

	/** The contract's screen lists its customers; a customer's screen opened under it takes that contract. */
	@Test
	void theContractScreenListsItsCustomersAndGivesThemTheContract() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CONTRACT (CONTRACT_ID, CODE, SIGNDATE, STARTDATE, ENDDATE) values (32002, 'C32002', DATE '2026-01-01', DATE '2026-01-01', DATE '2027-12-31')");
			st.execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, PURCHASEORDERNUMBER) "
					+ "values (32002, 32002, " + hotel + ", DATE '2026-01-01', DATE '2026-12-31', 'PO-32002')");
		}
		JContract contractScreen = new JContract();
		contractScreen.setMode(2);
		contractScreen.displayObject(contractScreen.load(32002));
		JABSTablePanel customers = (JABSTablePanel) field(contractScreen, "contractCustomersTable");
		assertEquals(1, customers.getTableModel().getRowCount());
		// Column 0 shows the customer as Long 32001, the number the hotel customer was added with,
		// and column 4 shows its purchase order number.
		assertEquals(Long.valueOf(32001), customers.getTableModel().getValueAt(0, 0));
		assertEquals("PO-32002", customers.getTableModel().getValueAt(0, 4));

		JContractCustomer customerScreen = new JContractCustomer();
		customerScreen.setParentPresentationObject(contractScreen);
		customerScreen.setMode(2);
		// getRowID(0) gives the contract customer's id, which the customer screen then loads.
		customerScreen.displayObject(customerScreen.load(customers.getTableModel().getRowID(0)));
		// The contract is the one shown by the parent screen set above.
		assertEquals(32002, customerScreen.getContract().getID());
	}

	/**
	 * A purchase order of the contract given to a contract customer in its PO numbers table (JPurchaseOrderToCustomer,
	 * which shows the contract) is listed there and shown in the customer's screen, so saving that screen keeps it.
	 */
	@Test
	void aPurchaseOrderGivenToAContractCustomerIsShownAndKept() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CONTRACT (CONTRACT_ID, CODE, SIGNDATE, STARTDATE, ENDDATE) values (32003, 'C32003', DATE '2026-01-01', DATE '2026-01-01', DATE '2027-12-31')");
			st.execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, PURCHASEORDERNUMBER) "
					+ "values (32003, 32003, " + careHome + ", DATE '2026-01-01', DATE '2026-12-31', 'OLD')");
		}
		ContractPurchaseOrder po = new ContractPurchaseOrder();
		po.setContract((Contract) proxy.getContractMgr().genericLoad(32003, Contract.class));
		po.setPurchaseOrderNumber("PO-32003");
		po.setStartDate(java.sql.Date.valueOf("2026-02-01"));
		po.setExpirationDate(java.sql.Date.valueOf("2026-12-31"));
		po.setValue(1500);
		po.setCloseAction(1);
		// The three lists are set to empty lists, so the order is stored with no customers,
		// invoice line types or lines.
		po.setContractPOCustomers(new ArrayList());
		po.setContractPOInvoiceLineTypes(new ArrayList());
		po.setContractPurchaseOrderLines(new ArrayList());
		proxy.getContractMgr().addContractPurchaseOrder(po);

		JContract contractScreen = new JContract();
		contractScreen.setMode(2);
		contractScreen.displayObject(contractScreen.load(32003));
		JContractCustomer customerScreen = new JContractCustomer();
		customerScreen.setParentPresentationObject(contractScreen);
		customerScreen.setMode(2);
		customerScreen.displayObject(customerScreen.load(32003));

		JPurchaseOrderToCustomer give = new JPurchaseOrderToCustomer();
		// The dialog is given the contract customer held by the customer screen, and through it
		// shows the contract.
		give.setContractCustomer((ContractCustomer) customerScreen.getCurrentObject());
		give.setMode(1);
		give.displayObject(new ContractPOCustomer());
		// Only the first word of the trimmed contract text is compared, which is the contract
		// code.
		assertEquals("C32003", ((JTextComponent) field(give, "txtContract")).getText().trim().split(" ")[0]);
		javax.swing.JComboBox orders = (javax.swing.JComboBox) field(give, "cmbContractPurchaseOrder");
		// Items that aren't a ContractPurchaseOrder are skipped, and the last one that is gets
		// selected; this contract has only PO-32003.
		for (int i = 0; i < orders.getItemCount(); i++) {
			if (orders.getItemAt(i) instanceof ContractPurchaseOrder) {
				orders.setSelectedIndex(i);
			}
		}
		((obvatia.swing.JABSDateField) field(give, "dfStartDate")).setDate(java.sql.Date.valueOf("2026-02-01"));
		save(give);

		JABSTablePanel poNumbers = (JABSTablePanel) field(customerScreen, "poNumbersTable");
		// populate with null criteria reloads the table, so the assignment saved through the
		// dialog appears.
		poNumbers.populate((obvatia.util.SelectionCriteria) null);
		assertEquals(1, poNumbers.getTableModel().getRowCount());
		assertEquals("PO-32003", ((JTextComponent) field(customerScreen, "txtPONumber")).getText());
		// store saves the customer screen; reading the contract customer back shows PO-32003 in
		// place of 'OLD'.
		customerScreen.store();
		assertEquals("PO-32003", ((ContractCustomer) proxy.getContractMgr().genericLoad(32003, ContractCustomer.class)).getPurchaseOrderNumber());
	}

	/** The inventory categories of the customer chosen are listed; a second category with the same code gets the screen's message. */
	@Test
	void theInventoryCategoriesOfTheChosenCustomerAreListedAndACodeIsUsedOnce() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		InventoryCategory own = new InventoryCategory();
		own.setCustomer(new Customer(careHome));
		own.setCategoryCode("CAT1");
		own.setDescription("Personal laundry");
		own.setAllProducts(new ArrayList());
		// own belongs to careHome with CAT1, and other belongs to hotel with CAT9, so the listing
		// has to filter by customer.
		proxy.getPWBMgr().genericCreate(own);
		InventoryCategory other = new InventoryCategory();
		other.setCustomer(new Customer(hotel));
		other.setCategoryCode("CAT9");
		other.setAllProducts(new ArrayList());
		proxy.getPWBMgr().genericCreate(other);

		InventoryCategoryTable table = new InventoryCategoryTable(null);
		// Before a customer is chosen, the table lists nothing.
		assertEquals(0, table.getCollection(null).size());
		Method choose = InventoryCategoryTable.class.getDeclaredMethod("actionCustomerSelected", Customer.class);
		choose.setAccessible(true);
		// actionCustomerSelected isn't public, so it is called through reflection; it sets the
		// parent object checked below.
		choose.invoke(table, new Customer(careHome));
		List<?> listed = new ArrayList<Object>(table.getCollection(null));
		assertEquals(1, listed.size());
		assertEquals("CAT1", ((InventoryCategory) listed.get(0)).getCategoryCode());
		assertEquals(careHome, table.getParentObject().getID());

		JInventoryCategory screen = new JInventoryCategory();
		InventoryCategory twice = new InventoryCategory();
		twice.setCustomer(new Customer(careHome));
		twice.setCategoryCode("CAT1");
		// The duplicate is set directly as the current object, with no mapping step, and create
		// must throw with exactly this message.
		screen.setCurrentObject(twice);
		Exception refused = assertThrows(Exception.class, screen::create);
		assertEquals("Code already exists", refused.getMessage());
	}

	/** A product taken out of a stored category in its products table is deleted from the category. */
	@Test
	void aProductTakenOutOfAStoredCategoryIsDeletedFromIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The activity and the product group are inserted first because the product refers to
			// its group and the group to its activity.
			st.execute("insert into ACTIVITY (ACTIVITY_ID) values (32001)");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (32001, 32001)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, SIZETYPE_ID) values (32001, 'PI32001', 'Shirt', 'Y', 32001, 1, 1)");
		}
		InventoryCategory category = new InventoryCategory();
		category.setCustomer(new Customer(hotel));
		category.setCategoryCode("CAT2");
		ArrayList products = new ArrayList();
		obvatia.bl.product.Product shirt = new obvatia.bl.product.Product(32001);
		// The 'I' flag makes genericCreate store the shirt with the new category.
		shirt.setDbFlag('I');
		products.add(shirt);
		category.setAllProducts(products);
		long id = proxy.getPWBMgr().genericCreate(category);
		InventoryCategory stored = (InventoryCategory) proxy.getPWBMgr().genericLoad(id, InventoryCategory.class);
		assertEquals(1, stored.getAllProducts().size());

		JInventoryCategory screen = new JInventoryCategory();
		screen.setCurrentObject(stored);
		JABSTablePanel table = (JABSTablePanel) field(screen, "productsPerInventoryCategoryTable");
		// The table is filled from the stored products, and row 0 is selected because
		// actionDeleteProduct acts on the selected row.
		table.populateRows(stored.getAllProducts());
		((javax.swing.JTable) field(table, "table")).setRowSelectionInterval(0, 0);
		Method delete = table.getClass().getDeclaredMethod("actionDeleteProduct");
		delete.setAccessible(true);
		delete.invoke(table);
		assertEquals(0, table.getTableModel().getRowCount());
		// The category read back is empty too, so the delete reached the server and not just the
		// table.
		assertEquals(0, ((InventoryCategory) proxy.getPWBMgr().genericLoad(id, InventoryCategory.class)).getAllProducts().size());
	}

	/** The sorting stations are those of the current business unit, with their workstation, and belong to it. */
	@Test
	void theSortingStationsAreThoseOfTheCurrentBusinessUnit() throws Exception {
		SortingStationTable table = new SortingStationTable(null);
		// getCollection(null) reads the stations of the business unit made current in masterData.
		List<?> stations = new ArrayList<Object>(table.getCollection(null));
		LTXSortingStation station = null;
		// the station of the other business unit (32002) is not among them
		for (Object o : stations) {
			// Every listed station must belong to unit 1, which excludes the one of unit 32099; if
			// station 32001 isn't listed, station stays null and the next line fails.
			assertEquals(1, ((LTXSortingStation) o).getBusinessUnit().getID());
			if (((LTXSortingStation) o).getID() == 32001) {
				station = (LTXSortingStation) o;
			}
		}
		Workstation ws = station.getWorkstation();
		assertEquals("WS32001", ws.getCode());
		assertEquals(1, table.getParentObject().getID());

		// opened in its screen, the station shows its device's locations and its business unit
		LTXSortingStation opened = (LTXSortingStation) RunningServer.admin().getPWBMgr().genericLoad(32001, LTXSortingStation.class);
		// The location count is compared as the text "8", the MAXLOCATIONS the device was inserted
		// with.
		assertEquals("8", String.valueOf(opened.getSortingDevice().getMaxLocations()));
		// The business unit of the reloaded station must have the same code as the current one.
		assertEquals(ABSSettings.getCurrentBusinessUnit().getCode(), opened.getBusinessUnit().getCode());
	}
}
