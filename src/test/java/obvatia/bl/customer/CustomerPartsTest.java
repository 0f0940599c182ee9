/*
 * Covers the parts of a customer that have screens of their own — delivery points with their
 * addresses and opening hours, web users, the department switch board search, budget definitions
 * with excluded departments, and purchase orders handed to a contract customer. The @BeforeAll
 * inserts two customers with fixed keys 19501 and 19502, three departments, a budget unit, and a
 * contract with one contract customer, all by SQL; later tests rely on these keys and on which
 * departments are active. Objects are built as the screens build them, with rows marked 'I' or 'D'
 * where the screen marks them, and are saved through the proxy's managers. Each save is then
 * checked by loading the object again or counting rows with count().
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.garment.BudgetUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The parts of a customer kept on screens of their own: its delivery points (JDeliveryPoint, from the
 * customer screen's delivery points button), the web users (WebUserTable), the department switch board
 * (JDepartmentSwitchBoard), budget definitions (JCustomerBudgetDefinition) and the PO numbers of a
 * contract customer (PONumbersTable, JPurchaseOrderToCustomer), each through the client's proxy as the
 * screen calls it.
 */
class CustomerPartsTest {

	@BeforeAll
	static void customers() throws Exception {
		// The client must be set up before the seed rows are inserted and before any test calls
		// the proxy.
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Address 19501 is customer 19501's visit address; the delivery point test that
			// switches back to the customer's address expects its street.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (19501, 'Lindenallee 3', '10115', 'Berlin')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, VISITADDRESS_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) "
					+ "values (19501, 19501, 'Clinic Lindenallee', 1, 19501, 1, 'Y')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) "
					+ "values (19502, 19502, 'Care Home Birkenweg', 1, 1, 'Y')");
			// Customer 19501 gets an active department and an inactive one; customer 19502 gets
			// one active department with the same department number 10, so filters by customer and
			// by activity each give a different count.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE, SORTADDRESS) "
					+ "values (19501, 10, 'Ward A', 19501, 'Y', 'WA')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE, SORTADDRESS) "
					+ "values (19502, 20, 'Ward B (closed)', 19501, 'N', 'WB')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE, SORTADDRESS) "
					+ "values (19503, 10, 'Kitchen', 19502, 'Y', 'KI')");
			// The budget unit belongs to customer 19501 and is used by the budget definition test.
			st.execute("insert into BUDGETUNIT (BUDGETUNIT_ID, CUSTOMER_ID) values (19501, 19501)");
			// The contract and its contract customer both use key 19501, and the contract customer
			// is customer 19501; the purchase order test passes 19501 as the contract customer's
			// key.
			st.execute("insert into CONTRACT (CONTRACT_ID, CODE, CUSTOMER_ID, STARTDATE, ENDDATE) values (19501, 'C19501', 19501, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_ID, STARTDATE, ENDDATE) "
					+ "values (19501, 19501, 19501, DATE '2026-01-01', DATE '2099-12-31')");
		}
	}

	/**
	 * Binds any number of parameters in order with setObject, starting at index 1; with none, the
	 * query runs as written.
	 */
	private static long count(String sql, Object... params) throws Exception {
		try (Connection con = RunningServer.database(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** An open day of JDeliveryPoint's opening hours panel, as its mapScreenToObject makes a new one. */
	private static DeliveryPointOpeningHour openDay(int dayNumber, String from, String to) {
		// The day gets the same number as its key and its DAYNUMBER; the loaded opening hours are
		// checked by DAYNUMBER.
		DeliveryPointOpeningHour h = new DeliveryPointOpeningHour();
		Day day = new Day(dayNumber);
		day.setDayNumber((byte) dayNumber);
		h.setDay(day);
		h.setStartTime(Time.valueOf(from));
		h.setEndTime(Time.valueOf(to));
		// Flagged 'I' so the save inserts the opening hour as a new row.
		h.setDbFlag('I');
		return h;
	}

	/** A delivery point saved with an own address, a break and opening hours is read back with all three. */
	@Test
	void aDeliveryPointKeepsItsOwnAddressBreakAndOpeningHours() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryPoint dp = new DeliveryPoint();
		dp.setCustomer(new Customer(19501));
		dp.setCode("DP1");
		dp.setDescription("Main entrance");
		dp.setActive(true);
		// The own address is new; after the save it comes back with a positive key, so
		// addDeliveryPoint stores it as an ADDRESS row of its own.
		Address own = new Address(-2);
		own.setStreet("Hofweg 5");
		own.setZipCode("10117");
		own.setCity("Berlin");
		dp.setDeliveryAddress(own);
		// The own-address flag is set together with the address; the loaded point reports it
		// again.
		dp.setOwnAddress(true);
		dp.setBreakStartTime(Time.valueOf("12:00:00"));
		dp.setBreakEndTime(Time.valueOf("12:30:00"));
		ArrayList<DeliveryPointOpeningHour> hours = new ArrayList<DeliveryPointOpeningHour>();
		hours.add(openDay(1, "08:00:00", "17:00:00"));
		dp.setOpeningHours(hours);
		// One call stores the point, its own address, its break times and its opening hours.
		long id = proxy.getCustomerMgr().addDeliveryPoint(dp);

		DeliveryPoint loaded = (DeliveryPoint) proxy.getCustomerMgr().genericLoad(id, DeliveryPoint.class);
		assertTrue(loaded.isOwnAddress());
		assertTrue(loaded.getDeliveryAddress().getID() > 0);
		assertEquals("Hofweg 5", loaded.getDeliveryAddress().getStreet());
		// Time.toString prints HH:mm:ss, so the times are compared as those strings.
		assertEquals("12:00:00", loaded.getBreakStartTime().toString());
		assertEquals("12:30:00", loaded.getBreakEndTime().toString());
		assertEquals(1, loaded.getOpeningHours().size());
		DeliveryPointOpeningHour monday = loaded.getOpeningHours().get(0);
		assertEquals(1, monday.getDay().getDayNumber());
		assertEquals("08:00:00", monday.getStartTime().toString());
		assertEquals("17:00:00", monday.getEndTime().toString());
	}

	/**
	 * Changed on the screen: back at the customer's address (the own address goes), Monday closed (its row
	 * marked 'D') and Tuesday opened, no break.
	 */
	@Test
	void aDeliveryPointChangedBackToTheCustomersAddressDropsItsOwnAddressAndClosedDays() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryPoint dp = new DeliveryPoint();
		dp.setCustomer(new Customer(19501));
		dp.setCode("DP2");
		dp.setDescription("Back door");
		dp.setActive(true);
		Address own = new Address(-2);
		own.setStreet("Hinterhof 1");
		dp.setDeliveryAddress(own);
		dp.setOwnAddress(true);
		ArrayList<DeliveryPointOpeningHour> hours = new ArrayList<DeliveryPointOpeningHour>();
		hours.add(openDay(1, "07:00:00", "15:00:00"));
		dp.setOpeningHours(hours);
		long id = proxy.getCustomerMgr().addDeliveryPoint(dp);
		DeliveryPoint loaded = (DeliveryPoint) proxy.getCustomerMgr().genericLoad(id, DeliveryPoint.class);
		// The own address's key is kept so the test can check below that its ADDRESS row has gone.
		long ownAddressID = loaded.getDeliveryAddress().getID();

		// as JDeliveryPoint.mapScreenToObject leaves it with "customer address" chosen
		loaded.setOwnAddress(false);
		// The own address is handed over as the previous address while the delivery address
		// becomes the customer's.
		loaded.setPrevAddress(loaded.getDeliveryAddress());
		// Address 19501 is the visit address seeded for customer 19501, so the reloaded point
		// shows its street.
		loaded.setDeliveryAddress(new Address(19501));
		// The Monday row stays in the list, flagged 'D', next to the new Tuesday row flagged 'I';
		// after the update only Tuesday is left.
		loaded.getOpeningHours().get(0).setDbFlag('D');
		loaded.getOpeningHours().add(openDay(2, "09:00:00", "16:00:00"));
		// Both break times are cleared; the reload checks that the start is null.
		loaded.setBreakStartTime(null);
		loaded.setBreakEndTime(null);
		proxy.getCustomerMgr().genericUpdate(loaded);

		DeliveryPoint changed = (DeliveryPoint) proxy.getCustomerMgr().genericLoad(id, DeliveryPoint.class);
		assertFalse(changed.isOwnAddress());
		assertEquals(19501, changed.getDeliveryAddress().getID());
		assertEquals("Lindenallee 3", changed.getDeliveryAddress().getStreet());
		// The own address's row is gone from ADDRESS, not just unlinked from the point.
		assertEquals(0, count("select count(*) from ADDRESS where ADDRESS_ID = ?", ownAddressID));
		assertEquals(1, changed.getOpeningHours().size());
		assertEquals(2, changed.getOpeningHours().get(0).getDay().getDayNumber());
		assertNull(changed.getBreakStartTime());
	}

	/** Deleted from the customer's delivery points dialog: the row and its opening hours go. */
	@Test
	void aDeliveryPointIsRemovedWithItsOpeningHours() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryPoint dp = new DeliveryPoint();
		dp.setCustomer(new Customer(19502));
		dp.setCode("DP3");
		dp.setDescription("Kitchen");
		dp.setActive(true);
		// This point has no delivery address at all and does not set the own-address flag.
		dp.setDeliveryAddress(null);
		ArrayList<DeliveryPointOpeningHour> hours = new ArrayList<DeliveryPointOpeningHour>();
		hours.add(openDay(5, "06:00:00", "10:00:00"));
		dp.setOpeningHours(hours);
		long id = proxy.getCustomerMgr().addDeliveryPoint(dp);
		SelectionCriteria sc = new SelectionCriteria();
		// The delivery point tests above use customer 19501, so the only point this test expects
		// for 19502 is its own.
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(19502), 9);
		assertEquals(1, proxy.getCustomerMgr().genericGetAll(sc, DeliveryPoint.class).size());

		proxy.getCustomerMgr().genericDelete(id, DeliveryPoint.class);
		assertEquals(0, proxy.getCustomerMgr().genericGetAll(sc, DeliveryPoint.class).size());
		// The point's opening hours are deleted with it; none remain under its key.
		assertEquals(0, count("select count(*) from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ?", id));
	}

	/** WebUserTable's grid: the web users as objects, whose e-mail address its mail button reads. */
	private static WEBUser listed(ProxyAppServer proxy, String loginName) throws Exception {
		// Both conditions carry false; the loop returns the first web user with that login name,
		// or null, which the removal test relies on.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("newwebapp", 1, false, 9);
		sc.addCondition("showAllPlants", 1, false, 9);
		for (Object o : proxy.getCustomerMgr().genericGetAll(sc, WEBUser.class))
			if (loginName.equals(((WEBUser) o).getLoginName()))
				return (WEBUser) o;
		return null;
	}

	/** A web user added on the web user screen shows in its grid with its e-mail address. */
	@Test
	void aWebUserIsCreatedAndListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WEBUser wu = new WEBUser();
		wu.setLoginName("web19501");
		wu.setPassword("Secret12");
		wu.setEmailAddress("web19501@clinic.test");
		wu.setLanguage(new Language(1));
		wu.setPlant(new Plant(1));
		wu.setActive(true);
		long id = proxy.getCustomerMgr().genericCreate(wu);
		// genericCreate returns the new web user's key.
		assertTrue(id > 0);

		WEBUser row = listed(proxy, "web19501");
		assertNotNull(row);
		assertEquals("web19501@clinic.test", row.getEmailAddress());
		assertTrue(row.isActive());
	}

	/** A web user typed in the web user dialog (an empty new one, as its table's Add gives) is stored with its defaults and listed. */
	@Test
	void aWebUserTypedInItsDialogIsListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The settings instance is created and given a language and business unit 1, loaded from
		// the server, before the dialog's inner screen is built.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentLanguage(new Language(1));
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// JWebUser is a nested class reached by reflection; its constructor takes two
		// WebUserDialog arguments, and both are passed null.
		Class<?> k = Class.forName("obvatia.forms.customer.WebUserDialog$JWebUser");
		java.lang.reflect.Constructor<?> c = k.getDeclaredConstructor(obvatia.forms.customer.WebUserDialog.class, obvatia.forms.customer.WebUserDialog.class);
		c.setAccessible(true);
		obvatia.swing.JABSPresentationObject screen = (obvatia.swing.JABSPresentationObject) c.newInstance(null, null);
		// the dialog's Add (JDataEntryDialog.actionAdd)
		screen.setMode(1);
		// The screen shows an empty WEBUser, so only the login name and the password typed below
		// are filled in.
		screen.displayObject(new WEBUser());
		// Each pair is a private text field of the screen and the text put into it; the fields are
		// read by reflection as JTextComponent.
		for (String[] f : new String[][] { { "txtLoginName", "web19503" }, { "txtPassword", "Secret12" } }) {
			java.lang.reflect.Field field = k.getDeclaredField(f[0]);
			field.setAccessible(true);
			((javax.swing.text.JTextComponent) field.get(screen)).setText(f[1]);
		}
		// mapScreenToObject copies the typed text into the screen's current object; it runs before
		// create(), so create stores the typed values.
		java.lang.reflect.Method map = k.getDeclaredMethod("mapScreenToObject", obvatia.bl.PersistentObject.class);
		map.setAccessible(true);
		map.invoke(screen, screen.getCurrentObject());
		screen.create();
		WEBUser row = listed(proxy, "web19503");
		assertNotNull(row);
		// The test never sets this user active, yet it is stored active, from the screen's mapping
		// or the store's default.
		assertTrue(row.isActive());
	}

	/** Changed (read only, new address) and removed from the web user screen. */
	@Test
	void aWebUserIsChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WEBUser wu = new WEBUser();
		wu.setLoginName("web19502");
		wu.setPassword("Secret12");
		wu.setLanguage(new Language(1));
		wu.setPlant(new Plant(1));
		wu.setActive(true);
		long id = proxy.getCustomerMgr().genericCreate(wu);

		WEBUser loaded = (WEBUser) proxy.getCustomerMgr().genericLoad(id, WEBUser.class);
		// Both changes are made on the loaded copy and written with genericUpdate; the list then
		// shows them.
		loaded.setReadOnly(true);
		loaded.setEmailAddress("desk@birkenweg.test");
		proxy.getCustomerMgr().genericUpdate(loaded);
		WEBUser row = listed(proxy, "web19502");
		assertTrue(row.isReadOnly());
		assertEquals("desk@birkenweg.test", row.getEmailAddress());

		proxy.getCustomerMgr().genericDelete(id, WEBUser.class);
		// Once deleted, the user is no longer in the list, so listed returns null.
		assertNull(listed(proxy, "web19502"));
	}

	/**
	 * The switch board's "Reload last" shows its remembered customer in the customer field through
	 * getCustomerInfo (number and name); a remembered "no customer" (-1) gives none.
	 */
	@Test
	void theRememberedCustomerIsLoadedWithItsNumberAndName() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Currency 19501 is inserted for this test's customer only; this customer uses country
			// 1, not the 1000 of the other customer tests.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (19501, 'CHF', 'Franc', 2, 1)");
		}
		// as the customer screen adds one
		Customer added = new Customer();
		added.setNumber(19503);
		added.setName("Hotel Am Markt");
		added.setSearchName("HOTEL AM MARKT");
		added.setDefaultBU(new BusinessUnit(1));
		added.setDefaultInvoiceBU(new BusinessUnit(1));
		added.setLanguage(new Language(1));
		added.setOwnDebtor(true);
		added.setDebtor(new Debtor(-1));
		added.setCountry(new Country(1));
		added.setCurrency(new Currency(19501));
		added.setMarketSegment(new MarketSegment(1));
		added.setSalesArea(new SalesArea(1));
		added.setCommunicationMethod(new CommunicationMethod(1));
		added.setDeliveryNoteLayout(new FormLayout(1));
		added.setInvoiceLayout(new FormLayout(2));
		added.setMailAddress(new Address());
		added.setVisitAddress(new Address());
		// addCustomer returns the generated key, and getCustomerInfo is asked by that key.
		long id = proxy.getCustomerMgr().addCustomer(null, added, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());

		Customer customer = proxy.getCustomerMgr().getCustomerInfo(id);
		assertEquals(19503, customer.getNumber());
		assertEquals("Hotel Am Markt", customer.getName());
		// For -1, getCustomerInfo returns null, not an empty customer.
		assertNull(proxy.getCustomerMgr().getCustomerInfo(-1));
	}

	/** The switch board's search as JDepartmentSwitchBoard.createSelectionCriteriaFromFilters builds it. */
	private static ArrayList<Department> search(ProxyAppServer proxy, Long customerID, boolean onlyActive, int searchField, String value)
			throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		// Business unit 1 is always part of the search; the customer, activity and search field
		// conditions are added only when given.
		sc.addCondition("SRCH_BUSINESSUNIT", 1, Long.valueOf(1), 9);
		if (customerID != null)
			sc.addCondition("SRCH_CUSTOMER", 1, customerID, 9);
		if (onlyActive)
			sc.addCondition("active_department", 1, Boolean.TRUE, 9);
		if (value != null)
			sc.addCondition(Department.getSelectionCriteriaFieldName(searchField), 11, value + "%", 9);
		ArrayList<Department> result = new ArrayList<Department>();
		// Only departments with keys from 19501 to 19999 are kept, so departments from other data
		// in the shared database do not change the counts.
		for (Object o : proxy.getCustomerMgr().genericGetAll(sc, Department.class))
			if (((Department) o).getID() >= 19501 && ((Department) o).getID() <= 19999)
				result.add((Department) o);
		return result;
	}

	/**
	 * The departments of the business unit's customers with the customer's number and name; only the active
	 * ones when asked; narrowed to a customer, or by the search field (customer number, description).
	 */
	@Test
	void theDepartmentSwitchBoardFindsDepartmentsByItsFilters() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ArrayList<Department> all = search(proxy, null, false, 0, null);
		// All three seeded departments come back; the first row is customer 19501's, so the check
		// depends on the order the manager returns.
		assertEquals(3, all.size());
		assertEquals(19501, all.get(0).getCustomer().getNumber());
		assertEquals("Clinic Lindenallee", all.get(0).getCustomer().getName());

		// Only active departments: Ward A and Kitchen.
		assertEquals(2, search(proxy, null, true, 0, null).size());
		ArrayList<Department> ofCustomer = search(proxy, Long.valueOf(19502), true, 0, null);
		assertEquals(1, ofCustomer.size());
		assertEquals("Kitchen", ofCustomer.get(0).getDescription());

		// With field 1, "19501" finds one active department, and "2" finds none of the three; with
		// field 4, "KIT" finds only Kitchen.
		assertEquals(1, search(proxy, null, true, 1, "19501").size());
		assertEquals(1, search(proxy, null, false, 4, "KIT").size());
		assertEquals(0, search(proxy, null, false, 1, "2").size());
	}

	/**
	 * JCustomerBudgetDefinition's departments table: every department of the customer, in the budget
	 * unless taken out; a department taken out ('I') is stored with the definition, one put back ('D')
	 * no longer.
	 */
	@Test
	void aBudgetDefinitionKeepsTheDepartmentsTakenOutOfIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		SelectionCriteria sc = new SelectionCriteria();
		// Definition key -1 asks for the rows of a definition not stored yet: both departments of
		// customer 19501, the inactive one included.
		sc.addCondition("customer_id", 1, Long.valueOf(19501), 9);
		sc.addCondition("customerbudgetdefinition_id", 1, Long.valueOf(-1), 9);
		ArrayList rows = proxy.getCustomerMgr().genericGetAll(sc, NoBudgetDepartment.class);
		assertEquals(2, rows.size());
		NoBudgetDepartment wardA = (NoBudgetDepartment) rows.get(0);
		NoBudgetDepartment wardB = (NoBudgetDepartment) rows.get(1);
		// On a new definition every department starts in the budget.
		assertTrue(wardA.isInBudget() && wardB.isInBudget());

		CustomerBudgetDefinition cbd = new CustomerBudgetDefinition();
		cbd.setCustomer(new Customer(19501));
		cbd.setCode("BUD19501");
		cbd.setDescription("Linen budget");
		cbd.setBudgetUnit(new BudgetUnit(19501));
		cbd.setStartDate(Date.valueOf("2026-01-01"));
		cbd.setEndDate(Date.valueOf("2099-12-31"));
		cbd.setUsedForReporting(true);
		// Ward B taken out, as mapScreenToObject marks a row not in budget on a new definition
		wardB.setInBudget(false);
		// The taken-out row points to definition -1 and is flagged 'I'; Ward A keeps no flag and
		// is not stored, but is still listed as in budget when loaded.
		wardB.setCustomerBudgetDefinition(new CustomerBudgetDefinition(-1));
		wardB.setDbFlag('I');
		ArrayList<NoBudgetDepartment> departments = new ArrayList<NoBudgetDepartment>();
		departments.add(wardA);
		departments.add(wardB);
		cbd.setAllNoBudgetDepartments(departments);
		long id = proxy.getCustomerMgr().genericCreate(cbd);

		CustomerBudgetDefinition loaded = (CustomerBudgetDefinition) proxy.getCustomerMgr().genericLoad(id, CustomerBudgetDefinition.class);
		// The loaded list keeps the order of the rows above: index 0 is Ward A, index 1 is Ward B.
		assertTrue(loaded.getAllNoBudgetDepartments().get(0).isInBudget());
		assertFalse(loaded.getAllNoBudgetDepartments().get(1).isInBudget());

		// changed: Ward B back in the budget, Ward A taken out
		NoBudgetDepartment a = loaded.getAllNoBudgetDepartments().get(0);
		NoBudgetDepartment b = loaded.getAllNoBudgetDepartments().get(1);
		b.setInBudget(true);
		// Ward B's stored row is flagged 'D' to remove it; Ward A gets the stored definition's key
		// and 'I' so a row is inserted for it.
		b.setDbFlag('D');
		a.setInBudget(false);
		a.setCustomerBudgetDefinition(new CustomerBudgetDefinition(id));
		a.setDbFlag('I');
		proxy.getCustomerMgr().genericUpdate(loaded);
		// After the update, only Ward A (department 19501) has a row under this definition.
		assertEquals(1, count("select count(*) from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = 19501", id));
		assertEquals(0, count("select count(*) from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = 19502", id));
	}

	/**
	 * PO numbers of a contract customer: a purchase order added to the contract (JContractPurchaseOrder)
	 * is listed for its contract customers (PONumbersTable), given to one of them with its dates
	 * (JPurchaseOrderToCustomer) and taken back (the table's delete of a purchase order not begun yet).
	 */
	@Test
	void aPurchaseOrderOfTheContractIsGivenToAContractCustomer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ContractPurchaseOrder po = new ContractPurchaseOrder();
		po.setContract(new Contract(19501));
		po.setPurchaseOrderNumber("PO-19501");
		po.setStartDate(Date.valueOf("2027-01-01"));
		// The start date lies inside contract 19501's term; the three lists of the order are set
		// empty rather than left unset.
		po.setValue(5000);
		po.setContractPOCustomers(new ArrayList());
		po.setContractPOInvoiceLineTypes(new ArrayList());
		po.setContractPurchaseOrderLines(new ArrayList());
		long id = proxy.getContractMgr().addContractPurchaseOrder(po);
		// The order is listed for contract customer 19501, the only contract customer of contract
		// 19501.
		ArrayList listed = proxy.getCustomerMgr().getContractPurchaseOrdersForContractCustomerID(19501);
		assertEquals(1, listed.size());
		assertEquals("PO-19501", ((ContractPurchaseOrder) listed.get(0)).getPurchaseOrderNumber());

		ContractPOCustomer link = new ContractPOCustomer();
		// The link takes the purchase order's key as its own ID, and genericCreate returns that
		// same key.
		link.setID(id);
		link.setContractCustomer(new ContractCustomer(19501));
		link.setStartDateContractPOCustomer(Date.valueOf("2027-01-01"));
		link.setEndDateContractPOCustomer(Date.valueOf("2027-12-31"));
		assertEquals(id, proxy.getCustomerMgr().genericCreate(link));
		// Loaded by the order's key and the contract customer's key; the order number is read from
		// the contract customer, where giving the order stores it.
		ContractPOCustomer loaded = (ContractPOCustomer) proxy.getCustomerMgr().loadContractPOCustomer(id, 19501);
		assertEquals("PO-19501", loaded.getContractCustomer().getPurchaseOrderNumber());
		assertEquals(Date.valueOf("2027-01-01"), loaded.getStartDateContractPOCustomer());
		assertEquals(Date.valueOf("2027-12-31"), loaded.getEndDateContractPOCustomer());

		proxy.getCustomerMgr().deleteContractPOCustomer(id, 19501);
		// After the link is deleted, the contract customer's PURCHASEORDERNUMBER is null again;
		// this count binds no parameters.
		assertEquals(0, count("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 19501 and PURCHASEORDERNUMBER is not null"));
	}
}
