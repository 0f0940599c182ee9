/*
 * Integration tests of a care home's residents, using both server calls and client-side table,
 * form and field classes. Three lazily built fixtures are shared. masterData holds customer 17001
 * with two departments, rooms and residents, all inserted by SQL. labelCustomer makes a customer
 * through the customer manager with a label printer, one resident and one product, and caches its
 * ID. gridData holds customer 29001, whose department has number 7. Each test calls the fixture it
 * needs first, and screen tests call ABSSettings.getInstance() before building a table or form.
 * Counting queries filter by IDs or codes, so rows from other tests do not change their results.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.Product;
import obvatia.bl.scan.SpecialScan;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.forms.pwb.ClientDashBoardTable;
import obvatia.forms.pwb.ClientTable;
import obvatia.forms.pwb.GenerateLabelsForm;
import obvatia.forms.pwb.InventoryCategoryTable;
import obvatia.forms.pwb.ProductsPerInventoryCategoryTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSAddButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

/**
 * The residents of a care home: the client screen (JClients, ClientTable) lists them per customer and
 * department, the client dashboard (JClientDashBoard, ClientDashBoardTable) finds them by its filters,
 * the label screen (GenerateLabels) gives a resident items with their labels, the customer's
 * inventory categories (JInventoryCategory) are kept with their products, and a sorting station
 * (JSortingStation) with its locations.
 */
class ResidentialClientTest {

	/**
	 * Guard of masterData: set after all inserts and only touched inside the synchronized method,
	 * so the rows go in once per class load.
	 */
	private static boolean masterDataInserted;

	/** The rows the customer screen makes for a care home with one department and two rooms, and two residents. */
	private static synchronized void masterData() throws Exception {
		if (masterDataInserted)
			return;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// This customer is written by SQL alone, unlike labelCustomer's. Its own currency row
			// 17001 is inserted first, because the customer row refers to it.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (17001, 'EUR', 'Euro', 2, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, "
					+ "DATEACTIVE, DATEINACTIVE) values (17001, 17001, 'Care home Linden', 'LINDEN', 1, 17001, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS) values (17001, 0)");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (17001, 17001, 1, 'East wing')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (17002, 17001, 2, 'West wing')");
			// Resident 17001 lives in room 17001 of department 17001, and resident 17002 in room
			// 17002 of department 17002; the department filters below split on this.
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, ACTIVE) values (17001, '101', 17001, 'Y')");
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, ACTIVE) values (17002, '201', 17002, 'Y')");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (17001, 17001, 1, 'Jansen', 'Anna', 'JANSEN', 'A1', 2, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (17001, 17001, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (17001)");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (17002, 17001, 2, 'Bakker', 'Piet', 'BAKKER', 'B2', 1, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (17002, 17002, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (17002)");
		}
		masterDataInserted = true;
	}

	@Test
	void theResidentsOfACustomerAreListedPerDepartment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();

		// ClientTable.getCollection: the customer chosen in JClients, all departments, then one department
		SelectionCriteria sc = new SelectionCriteria();
		// With the customer condition alone both residents come back; the second query adds
		// department 17002 and must find only the resident of room 201.
		sc.addCondition("customer", 1, Long.valueOf(17001), 9);
		ArrayList all = proxy.getPWBMgr().getAllClientResidents(sc, true);
		assertEquals(2, all.size());
		// A fresh criteria object is built, so the second query holds exactly the customer and
		// department conditions.
		sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(17001), 9);
		sc.addCondition("crdepartment", 1, Long.valueOf(17002), 9);
		ArrayList west = proxy.getPWBMgr().getAllClientResidents(sc, true);
		assertEquals(1, west.size());
		// The list holds objects that can be cast to Client, from which the name is read.
		assertEquals("Bakker", ((Client) west.get(0)).getName());
	}

	@Test
	void theDashboardFindsAResidentByItsFilters() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();

		// JClientDashBoard.createSelectionCriteriaFromFilters: only BU 1, only the customer (function 0) and
		// its department, search field 1 (search name) begins with "JAN"
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SRCH_BUSINESSUNIT", 1, Long.valueOf(1), 9);
		sc.addCondition("SRCH_CUSTOMER", 1, Long.valueOf(17001), 9);
		sc.addCondition("SRCH_CUSTOMER_FUNCTION", 1, Integer.valueOf(0), 9);
		sc.addCondition("SRCH_DEPARTMENT", 1, Long.valueOf(17001), 9);
		sc.addCondition(Client.getSelectionCriteriaFieldName(1), 11, "JAN", 9);
		ArrayList found = proxy.getPWBMgr().getCollectionForSwitchBoard(sc);
		assertEquals(1, found.size());
		// The single hit is client 17001, returned as a ClientResident with its room and that
		// room's department filled in. The test walks down to the room number and the department
		// description.
		ClientResident resident = (ClientResident) found.get(0);
		assertEquals(17001, resident.getID());
		assertEquals("101", resident.getDepartmentRoom().getRoomNumber());
		assertEquals("East wing", resident.getDepartmentRoom().getDepartment().getDescription());

		// the active clients of the business unit only: both residents
		sc = new SelectionCriteria();
		sc.addCondition("SRCH_BUSINESSUNIT", 1, Long.valueOf(1), 9);
		sc.addCondition("SRCH_ACTIVECLIENTS", 1, Boolean.TRUE, 9);
		// Other tests add active clients to business unit 1, so the hits are narrowed to customer
		// 17001 before counting; both of its residents must be among them.
		assertTrue(proxy.getPWBMgr().getCollectionForSwitchBoard(sc).stream().filter(c -> ((Client) c).getCustomer().getID() == 17001).count() == 2);
	}

	/**
	 * Zero until labelCustomer has run, then the ID the customer manager gave the label care home;
	 * it also serves as the fixture's guard.
	 */
	private static long labelCustomerID;

	/** A care home made through the customer manager as JCustomer saves it, with its residential settings. */
	private static synchronized long labelCustomer() throws Exception {
		// Any value above zero counts as built, so later callers get the cached ID without new
		// inserts.
		if (labelCustomerID > 0)
			return labelCustomerID;
		Customer customer = new Customer();
		customer.setNumber(20001);
		customer.setName("Care home Eiken");
		customer.setSearchName("EIKEN");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setInvoiceFrequency(new InvoiceFrequency(10));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		customer.setInvoiceAddress(new Address());
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(new Address());
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		// Same addCustomer call as in the delivery note tests: everything besides the customer is
		// null, zero or empty, and the returned ID is used by the rows below.
		long id = RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// a label printer that gets its labels as print lines, the customer's label layout and printer
			st.execute("insert into LABELPRINTER (LABELPRINTER_ID, LABELPRINTENGINE_ID, GENERATEPRINTFILE, PRINTDIRECTORY, CODE, PLANT_ID) "
					+ "values (20001, 1, 1, 'labels', 'LP20001', 1)");
			// The residential settings tie label printer 20001 and label layout 1 to the customer.
			st.execute("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, PRINTSTICKERATPACKINGSTATION, LABELPRINTER_ID, LABELLAYOUT_ID) "
					+ "values (" + id + ", 0, 'N', 20001, 1)");
			// One department with a delivery point and its address, a distribution point and room
			// 11, and resident client 20001 linked as CLIENT_LINK 20001. Product 20001 with
			// PRODUCT_LINK 20001 is the product the scan tests hand to generateLabel.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (20001, " + id + ", 1, 'North wing')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (20001, 'Eikenlaan 1', '3581', 'Utrecht')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DELIVERYADDRESS_ID) values (20001, " + id + ", 'MAIN', 'Main entrance', 'Y', 20001)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (20001, 20001, 20001, 1, 'North wing', 'Y', 0)");
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ACTIVE) values (20001, '11', 20001, 20001, 'Y')");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (20001, " + id + ", 1, 'Dekker', 'Jan', 'DEKKER', 'D1', 1, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CLIENTNUMBER, CUSTOMER_LINK_ID, NAME) values (20001, 20001, 1, " + id + ", 'Dekker')");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (20001, 20001, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (20001)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM, WASHINGPROCESS_ID) "
					+ "values (20001, 'BL20001', 'Blouse', 'Y', 1, 1, 'N', 'N', 'N', 1)");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (20001, 'BL20001', 20001)");
		}
		// Cached only after all SQL rows succeeded, so a failure before this line leaves the guard
		// at zero.
		labelCustomerID = id;
		return id;
	}

	@Test
	void aResidentGetsItemsWithTheirLabels() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		labelCustomer();

		// GenerateLabelsPresentation.actionPrint: two labels, the product given when the items are counted in
		ArrayList first = proxy.getPWBMgr().generateLabel(20001, 20001, -1, -1, -1, -1, -1, -1, false, null, 1);
		ArrayList second = proxy.getPWBMgr().generateLabel(20001, 20001, -1, -1, -1, -1, -1, -1, false, null, 1);
		String code = (String) first.get(0);
		assertTrue(!code.equals(second.get(0)), "each item gets a code of its own from the residential range");
		// The code must be eight characters long and begin with 5; the failure message shows the
		// code.
		assertTrue(code.startsWith("5") && code.length() == 8, code);
		// Looking the code up again must give an item owned by client 20001.
		UniqueResidentialItem item = (UniqueResidentialItem) proxy.getPWBMgr().getUniqueResidentialItem(code);
		assertEquals(20001, item.getClient().getID());

		// the label goes to the printer's queue; its print line names the customer, the client, the department and the room
		PrintQueueResidentialItem label = (PrintQueueResidentialItem) first.get(1);
		assertEquals(20001, label.getLabelPrinter().getID());
		// The print line is comma separated. The asserts look in it for the customer's number,
		// name and search name, the client's name and search name, the department description
		// followed by room 11, and the item code.
		String line = label.getStringBufferToPrint().toString();
		assertTrue(line.contains(",20001,Care home Eiken,EIKEN,") && line.contains(",Dekker,DEKKER,") && line.contains(",North wing,11,") && line.contains(code), line);
		// Restricted to this test's two codes, because other tests queue labels for the same
		// client. Both rows must still be unprocessed, with PROCESSED 'N', giving a count of 2.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from PRINTQUEUERESIDENTIALITEM PQ, UNIQUERESIDENTIALITEM URI where PQ.CLIENT_ID = 20001 "
						+ "and PQ.PROCESSED = 'N' and URI.UNIQUERESIDENTIALITEM_ID = PQ.UNIQUERESIDENTIALITEM_ID and URI.PRIMARYID in ('" + code + "', '" + second.get(0) + "')")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	void aLabelThatTheWorkstationPrintsIsProcessed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		labelCustomer();
		// A new temporary directory, so the one file counted after printing can only be this
		// label.
		java.nio.file.Path folder = java.nio.file.Files.createTempDirectory("labels");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Printer 20002 is inserted with that directory as PRINTDIRECTORY; the path goes into
			// the SQL as text.
			st.execute("insert into LABELPRINTER (LABELPRINTER_ID, LABELPRINTENGINE_ID, GENERATEPRINTFILE, PRINTDIRECTORY, CODE, PLANT_ID) "
					+ "values (20002, 1, 1, '" + folder + "', 'LP20002', 1)");
		}

		// GenerateLabelsPresentation.actionPrint: the workstation writes the label to its printer's folder
		ArrayList result = proxy.getPWBMgr().generateLabel(20002, 20001, -1, -1, -1, -1, -1, -1, true, null, 1);
		// printLabelDirectly takes a list of queue entries; only the entry at index 1 of the label
		// result is put in.
		ArrayList data = new ArrayList();
		data.add(result.get(1));
		proxy.printLabelDirectly(data);
		// Exactly one file must have been written into the printer's folder.
		assertEquals(1, folder.toFile().list().length);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PQ.PROCESSED, PQ.CHARGEABLE from PRINTQUEUERESIDENTIALITEM PQ, UNIQUERESIDENTIALITEM URI "
						+ "where URI.UNIQUERESIDENTIALITEM_ID = PQ.UNIQUERESIDENTIALITEM_ID and URI.PRIMARYID = '" + result.get(0) + "'")) {
			// The queue row of this code is found through its item's PRIMARYID and must now be
			// processed ('Y').
			assertTrue(rs.next());
			assertEquals("Y", rs.getString(1));
			// charging labels is the licence module FAKT's, which is off without a licence
			assertEquals("N", rs.getString(2));
		}
	}

	@Test
	void aResidentIsMadeChangedAndRemovedWithItsContactPersons() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = labelCustomer();

		// ClientDialog.create: a resident of room 11 with a contact person added before it was saved
		ClientResident resident = new ClientResident();
		resident.setCustomer(new Customer(customerID));
		// The client number is asked of the server for this customer instead of being written as a
		// constant.
		resident.setClientNumber(proxy.getPWBMgr().getNextClientNumber(customerID));
		resident.setName("Smit");
		resident.setDateActive(java.sql.Date.valueOf("2026-01-01"));
		resident.setDateInactive(java.sql.Date.valueOf("2099-12-31"));
		// Room 20001 is the fixture's room 11 in department 20001.
		resident.setDepartmentRoom(new DepartmentRoom(20001));
		// An empty billing info goes with the resident; the delete check below expects its
		// CLIENTBILLINGINFO row to be gone as well.
		resident.setBillingInfo(new ClientBillingInfo());
		ClientContactPerson person = new ClientContactPerson();
		person.setNumber(1);
		person.setName("Jan Smit");
		// The contact person carries dbFlag 'I', the flag this file also sets on every new row of
		// a category or a sorting station. addClient saves it together with the resident.
		person.setDbFlag('I');
		ArrayList persons = new ArrayList();
		persons.add(person);
		resident.setAllContactPersons(persons);
		// The returned ID is used by every later load, update, delete and count.
		long id = proxy.getPWBMgr().addClient(resident);

		// ClientDialog.load and store: the changed name
		ClientResident loaded = (ClientResident) proxy.getPWBMgr().getClient(id);
		// The reloaded resident must carry the contact person, which shows it was stored with the
		// client.
		assertEquals("Jan Smit", ((ClientContactPerson) loaded.getAllContactPersons().get(0)).getName());
		loaded.setName("Smits");
		// updateClient stores the changed name, and a fresh getClient must return it.
		proxy.getPWBMgr().updateClient(loaded);
		assertEquals("Smits", ((Client) proxy.getPWBMgr().getClient(id)).getName());

		// ClientTable.deleteRecord: the client goes with its resident row, billing info and contact persons
		proxy.getPWBMgr().deleteClient(id);
		// One query adds three counts. Counts are never negative, so a sum of 0 means the resident
		// row, the billing info and the contact persons are all gone; one contact person left
		// behind would give 1.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select (select count(*) from CLIENTRESIDENT where CLIENT_ID = " + id + ") + (select count(*) from CLIENTBILLINGINFO "
						+ "where CLIENT_ID = " + id + ") + (select count(*) from CLIENTCONTACTPERSON where CLIENT_ID = " + id + ") from DUAL")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void anItemWhoseProductIsKnownNowGetsItWithItsFirstScan() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		labelCustomer();

		// "Now": product, size and finishing method chosen on the screen
		String withProduct = (String) proxy.getPWBMgr().generateLabel(20001, 20001, 20001, sizeM(), fold(), -1, -1, -1, false, null, 1).get(0);
		// The same call with -1 for product, size and finishing method makes an item whose product
		// is still open.
		String without = (String) proxy.getPWBMgr().generateLabel(20001, 20001, -1, -1, -1, -1, -1, -1, false, null, 1).get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The join to UNIQUERESIDENTIALITEMPRODUCT finds a row only when a product was linked
			// to the item. The subquery counts that item's scans, which must be exactly 1.
			ResultSet rs = st.executeQuery("select URIP.PRODUCT_ID, (select count(*) from RESIDENTIALITEMSCAN RIS where RIS.PRIMARYID = URI.PRIMARYID) "
					+ "from UNIQUERESIDENTIALITEM URI, UNIQUERESIDENTIALITEMPRODUCT URIP where URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID "
					+ "and URI.PRIMARYID = '" + withProduct + "'");
			assertTrue(rs.next());
			assertEquals(20001, rs.getLong(1));
			assertEquals(1, rs.getInt(2));
			// an item whose product comes when it is counted in has no scan yet (a scan holds a product)
			rs = st.executeQuery("select count(*) from RESIDENTIALITEMSCAN where PRIMARYID = '" + without + "'");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/**
	 * Returns the ID of the first SIZEDEFINITION row coded M. The result of rs.next() is ignored,
	 * so with no such row getLong runs without a current row and JDBC throws an SQLException. With
	 * several rows, which ID comes back depends on the database's row order.
	 */
	private static long sizeM() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = 'M'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * The same lookup for the finishing method coded FOLD. With size M and product 20001 it gives
	 * generateLabel a full product choice.
	 */
	private static long fold() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void aScannedIdCodeIsTheCodeOfTheNewItem() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		labelCustomer();

		// the ID code field of the screen: the scanned code is the first item's code
		ArrayList result = proxy.getPWBMgr().generateLabel(20001, 20001, -1, -1, -1, -1, -1, -1, false, "20001777", 1);
		// A code passed as generateLabel's tenth argument comes back unchanged as the new item's
		// code.
		assertEquals("20001777", result.get(0));
		// Looking that code up must give an item of client 20001.
		assertEquals(20001, ((UniqueResidentialItem) proxy.getPWBMgr().getUniqueResidentialItem("20001777")).getClient().getID());
	}

	@Test
	void anInventoryCategoryIsKeptWithItsProducts() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = labelCustomer();
		// The customer is loaded through the customer manager and set on both categories, so the
		// duplicate below clashes with a category of the same customer.
		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(customerID, Customer.class);

		// JInventoryCategory.create: code, description (of the user's language) and the product rows of its table
		InventoryCategory category = new InventoryCategory();
		category.setCustomer(customer);
		category.setCategoryCode("LINEN");
		category.setDescription("Personal linen");
		ArrayList products = new ArrayList();
		Product blouse = new Product(20001);
		// The product row is flagged 'I' as new; genericCreate stores the category with this
		// product link and returns its ID.
		blouse.setDbFlag('I');
		products.add(blouse);
		category.setAllProducts(products);
		// genericLoad with this ID reads the category back with its code, description and
		// products.
		long id = proxy.getPWBMgr().genericCreate(category);

		InventoryCategory loaded = (InventoryCategory) proxy.getPWBMgr().genericLoad(id, InventoryCategory.class);
		assertEquals("LINEN", loaded.getCategoryCode());
		// its products table: code and description (a product without one in the user's language shows its short description)
		ABSSettings.getInstance();
		// The table is built with a null owner and filled from the loaded products. Column 1 must
		// show "Blouse", the SHORTDESCRIPTION labelCustomer inserted for product 20001.
		ProductsPerInventoryCategoryTable productsTable = new ProductsPerInventoryCategoryTable(null);
		productsTable.populate(loaded.getAllProducts());
		assertEquals("Blouse", productsTable.getTableModel().getValueAt(0, 1));
		assertEquals("Personal linen", loaded.getDescription());
		assertEquals(1, loaded.getAllProducts().size());
		assertEquals(20001, ((Product) loaded.getAllProducts().get(0)).getID());

		// store: the changed description
		loaded.setDescription("Personal clothes");
		// genericUpdate writes the changed description, and a fresh load must return it.
		proxy.getPWBMgr().genericUpdate(loaded);
		assertEquals("Personal clothes", ((InventoryCategory) proxy.getPWBMgr().genericLoad(id, InventoryCategory.class)).getDescription());

		// a second category with the same code: the key whose name the screen turns into its own message
		InventoryCategory twin = new InventoryCategory();
		// Same customer and same code, with an empty product list: enough to break the unique key.
		twin.setCustomer(customer);
		twin.setCategoryCode("LINEN");
		twin.setAllProducts(new ArrayList());
		// assertThrows hands back the exception, so its original message can be examined.
		UniqueConstrainedException e = assertThrows(UniqueConstrainedException.class, () -> proxy.getPWBMgr().genericCreate(twin));
		// indexOf must be above 0, so the key name must occur in the server's message after at
		// least one other character. The message is also the failure text.
		assertTrue(e.getOriginalMessage().indexOf("XAK1INVENTORYCATEGORY") > 0, e.getOriginalMessage());

		// remove: the category, its products and its descriptions
		proxy.getPWBMgr().genericDelete(id, InventoryCategory.class);
		// UNION ALL yields two rows, the product count and the description count. Both must be 0,
		// so the order in which the database returns them does not matter.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = " + id
						+ " union all select count(*) from INVENTORYCATEGORY_DESC where INVENTORYCATEGORY_ID = " + id)) {
			rs.next();
			assertEquals(0, rs.getInt(1));
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void anInventoryCategoryIsAddedOnlyForAChosenCustomer() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		// the menu item opens the list with no customer chosen yet
		ArrayList<java.awt.Component> all = new ArrayList<java.awt.Component>();
		// The table gets a null owner and no customer. Its whole component tree is collected, so
		// the add button is found however deeply it is nested.
		componentsOf(new InventoryCategoryTable(null), all);
		// findFirst().get() throws NoSuchElementException if the tree holds no JABSAddButton, and
		// that fails the test.
		java.awt.Component add = all.stream().filter(c -> c instanceof JABSAddButton).findFirst().get();
		assertTrue(!add.isEnabled());
	}

	/**
	 * Collects every component under c, depth first, each parent before its children. A child that
	 * is itself a Container is walked in turn, and every Swing JComponent is one, so the list ends
	 * up holding the whole tree.
	 */
	private static void componentsOf(java.awt.Container c, ArrayList<java.awt.Component> all) {
		for (java.awt.Component child : c.getComponents()) {
			all.add(child);
			if (child instanceof java.awt.Container)
				componentsOf((java.awt.Container) child, all);
		}
	}

	@Test
	void aSortingStationIsKeptWithItsLocations() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Devices 20101 (40 locations, IO type 0) and 20102 (60 locations, IO type 3) are
			// inserted by SQL. genericGetAll with null criteria returns all devices, and 20101 is
			// picked out by ID.
			st.execute("insert into LTXSORTINGDEVICE (LTXSORTINGDEVICE_ID, MAXLOCATIONS, IOTYPE) values (20101, 40, 0)");
			st.execute("insert into LTXSORTINGDEVICE (LTXSORTINGDEVICE_ID, MAXLOCATIONS, IOTYPE) values (20102, 60, 3)");
		}
		// the device box of JSortingStation (LTXSortingStationComboBox.refresh)
		ArrayList devices = proxy.getPWBMgr().genericGetAll(null, LTXSortingDevice.class);
		LTXSortingDevice device = (LTXSortingDevice) devices.stream().filter(d -> ((LTXSortingDevice) d).getID() == 20101).findFirst().get();
		assertEquals(40, device.getMaxLocations());
		assertEquals(0, device.getIOType());

		// JSortingStation.create: workstation, device, file path and the two locations added in its table
		LTXSortingStation station = new LTXSortingStation();
		// The station is on workstation 1, uses device 20101 and has a file path that is read back
		// after saving.
		station.setWorkstation(new Workstation(1));
		station.setSortingDevice(device);
		station.setFilePath("sort/in");
		ArrayList locations = new ArrayList();
		// Locations 1 and 2 of row 1, each flagged 'I' as new.
		for (int position = 1; position <= 2; position++) {
			LTXSortingStationLocation location = new LTXSortingStationLocation();
			location.setRow(1);
			location.setPosition(position);
			location.setDbFlag('I');
			locations.add(location);
		}
		station.setAllSortingStationLocations(locations);
		// genericCreate stores the station with both locations; the reload must find 2 locations.
		long id = proxy.getPWBMgr().genericCreate(station);

		LTXSortingStation loaded = (LTXSortingStation) proxy.getPWBMgr().genericLoad(id, LTXSortingStation.class);
		assertEquals("sort/in", loaded.getFilePath());
		assertEquals(20101, loaded.getSortingDevice().getID());
		assertEquals(2, loaded.getAllSortingStationLocations().size());

		// store: the table without its first location, the other moved to row 2
		ArrayList kept = new ArrayList();
		// Only the second location is kept, moved to row 2 and flagged 'U', and the first is left
		// out of the list. After genericUpdate the reload finds one location, in row 2, so a
		// location missing from the list is removed.
		LTXSortingStationLocation second = (LTXSortingStationLocation) loaded.getAllSortingStationLocations().get(1);
		second.setRow(2);
		second.setDbFlag('U');
		kept.add(second);
		loaded.setAllSortingStationLocations(kept);
		proxy.getPWBMgr().genericUpdate(loaded);
		loaded = (LTXSortingStation) proxy.getPWBMgr().genericLoad(id, LTXSortingStation.class);
		assertEquals(1, loaded.getAllSortingStationLocations().size());
		assertEquals(2, ((LTXSortingStationLocation) loaded.getAllSortingStationLocations().get(0)).getRow());

		// remove: the station and its locations
		proxy.getPWBMgr().genericDelete(id, LTXSortingStation.class);
		// After genericDelete no LTXSORTINGSTATIONLOCATION rows of the station remain.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATION_ID = " + id)) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/**
	 * Guard of gridData, handled like masterDataInserted.
	 */
	private static boolean gridDataInserted;

	/** A care home of its own with one department (number 7), one room and one resident. */
	private static synchronized void gridData() throws Exception {
		if (gridDataInserted)
			return;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (29001, 'EUR', 'Euro', 2, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, "
					+ "DATEACTIVE, DATEINACTIVE) values (29001, 29001, 'Care home Beuk', 'BEUK', 1, 29001, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31')");
			// Department number 7 differs from its ID 29001, so the client table test can tell
			// which of the two a column shows.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (29001, 29001, 7, 'South wing')");
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, ACTIVE) values (29001, '701', 29001, 'Y')");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (29001, 29001, 1, 'Visser', 'Els', 'VISSER', 'V1', 2, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (29001, 29001, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (29001)");
		}
		gridDataInserted = true;
	}

	@Test
	void theClientScreensGridShowsTheResidentsDepartmentAndCustomer() throws Exception {
		RunningServer.admin();
		gridData();
		ABSSettings.getInstance();
		// JClients hands the customer of its search field to the table
		ClientTable table = new ClientTable(null);
		// Only ID and number are set on the customer; actionCustomerSelected loads that customer's
		// residents into the table.
		Customer customer = new Customer(29001);
		customer.setNumber(29001);
		table.actionCustomerSelected(customer);
		IABSTableModel model = table.getTableModel();
		assertEquals(1, model.getRowCount());
		// In ClientTable, column 5 holds the department number 7 (not the department ID 29001) and
		// column 6 the customer ID 29001, both as Long.
		assertEquals(Long.valueOf(7), model.getValueAt(0, 5));
		assertEquals(Long.valueOf(29001), model.getValueAt(0, 6));
	}

	@Test
	void theLabelScreenClosesWithoutAskingAfterItsCustomerIsChosen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		// Business unit 1 is loaded and made the current one before the form is built.
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// GenerateLabelsForm shows no record (view mode); the customer typed in its search field
		// tells the screen of a change, which is a choice of the labels to print, not a record to save
		GenerateLabelsForm form = new GenerateLabelsForm(null);
		((JABSPresentationObject) form.getPresentationObject()).propertyChange(new PropertyChangeEvent(this, "text", null, "20001"));
		// The typed customer counts as a change, yet actionDestroy still returns true, so the form
		// closes without asking.
		assertTrue(form.isSomethingChanged());
		assertTrue(form.actionDestroy());
	}

	@Test
	void theDashboardsGridShowsTheResidentsDepartmentAndCustomer() throws Exception {
		RunningServer.admin();
		gridData();
		ABSSettings.getInstance();
		// the filters of JClientDashBoard: only the customer (function 0)
		ClientDashBoardTable table = new ClientDashBoardTable(null) {
			@Override
			public Collection getCollection(SelectionCriteria conditions) throws Exception {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("SRCH_CUSTOMER", 1, Long.valueOf(29001), 9);
				sc.addCondition("SRCH_CUSTOMER_FUNCTION", 1, Integer.valueOf(0), 9);
				return ProxyAppServer.getInstance().getPWBMgr().getCollectionForSwitchBoard(sc);
			}
		};
		table.populate((SelectionCriteria) null);
		IABSTableModel model = table.getTableModel();
		assertEquals(1, model.getRowCount());
		// In the dashboard table, column 5 holds the department description instead of the number,
		// and column 6 the customer ID.
		assertEquals("South wing", model.getValueAt(0, 5));
		assertEquals(Long.valueOf(29001), model.getValueAt(0, 6));
	}

	@Test
	void theNumberOfLabelsTypedCountsWhileTheFieldStillHasTheFocus() {
		// GenerateLabels' "Number of labels": 2 typed over the 1 shown, then Print
		JABSSpinField labels = new JABSSpinField();
		// Range 1 to 999, starting at 1.
		labels.setMinMaxValues(1, 999);
		labels.setIntValue(1);
		((JSpinner.DefaultEditor) labels.getEditor()).getTextField().setText("2");
		// getIntValue returns the typed 2 even though the editor text was never committed.
		assertEquals(2, labels.getIntValue());
		// no number typed: the last number stays
		((JSpinner.DefaultEditor) labels.getEditor()).getTextField().setText("x");
		// Text that is not a number leaves the value at the last number, 2.
		assertEquals(2, labels.getIntValue());
	}

	@Test
	void anItemIsTakenOutOfCirculationAtTheSpecialScansStation() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		labelCustomer();
		// The item gets product, size and finishing method from the start, so it exists with a
		// product before the special scan.
		String code = (String) proxy.getPWBMgr().generateLabel(20001, 20001, 20001, sizeM(), fold(), -1, -1, -1, false, null, 1).get(0);

		// the station's special scans (TSAppSpecialScans), its button named by the scan's transaction type
		long wsID = proxy.getAppServerMgr().getWorkstationByNumber("WS01").getID();
		// The first transaction set up for workstation WS01 is used, and its description must be
		// the out-of-circulation scan; the test relies on it coming first.
		SpecialScan specialScan = (SpecialScan) proxy.getScanMgr().getAllTransactionsForWorkstation(wsID).get(0);
		assertEquals("Residential item out of circulation", specialScan.getDescription());

		// the item's code is scanned (ScreenSpecialScans.scanPerformed)
		URIScanInfo uri = proxy.getPWBMgr().getURIForScanID(code, false);
		// The scan goes in by the item's ID from getURIForScanID, with null as the second
		// argument.
		proxy.getPWBMgr().processURIforSpecialScan(uri.getId(), null, specialScan);
		// Exactly one scan of this code must carry the transaction type coded '90'.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from RESIDENTIALITEMSCAN RIS, TRANSACTIONTYPE T where RIS.PRIMARYID = '" + code
						+ "' and T.TRANSACTIONTYPE_ID = RIS.TRANSACTIONTYPE_ID and T.CODE = '90'")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void twoItemsOfAClientAreScannedOutLateOnTheirNoteInTheBatch() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		labelCustomer();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Batch 20201 is inserted with ORIGIN '1' and no customer link; the note the scans
			// create is expected to get ORIGIN 3.
			st.execute("insert into BATCHCOLOR (BATCHCOLOR_ID, ACTIVE, BATCHCOLORNUMBER, DESCRIPTION, SCREENCOLOR) values (20201, 'Y', 1, 'Blue', '8080FF')");
			st.execute("insert into BATCH (BATCH_ID, BATCHCOLOR_ID, BATCHDATE, BATCHNUMBER, BUSINESSUNIT_ID, ORIGIN, STATUS) values (20201, 20201, TRUNC(SYSDATE), 20201, 1, '1', 1)");
		}
		// the outscan and sort station in late scan mode (ScreenOutscan.processURI) scans two items of the resident
		for (int i = 0; i < 2; i++) {
			// Each round makes a new item with the same product, size and finishing method and
			// scans it out into batch 20201.
			String code = (String) proxy.getPWBMgr().generateLabel(20001, 20001, 20001, sizeM(), fold(), -1, -1, -1, false, null, 1).get(0);
			URIScanInfo uri = proxy.getPWBMgr().getURIForScanID(code, false);
			proxy.getPWBMgr().processURIForOUTSCAN(uri.getId(), 20201, true, null, true, false, false, -1);
		}
		// The join must give exactly one row: one note in the batch whose single line holds
		// quantity 2, so both items land on the same line. The final rs.next() returning false
		// shows there is no second line.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select CDN.ORIGIN, CDNL.QTYSCANNEDOUT, CDNL.INVOICEBUSINESSUNIT_ID from CLIENTDELIVERYNOTE CDN, CLIENTDELIVERYNOTELINE CDNL "
						+ "where CDN.BATCH_ID = 20201 and CDNL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID")) {
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			// The line is invoiced by business unit 1.
			assertEquals(1, rs.getLong(3));
			assertTrue(!rs.next(), "one note line");
		}
	}

	@Test
	void theSortDeviceStationSortsTwoItemsOfAClientToTheirLocations() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = labelCustomer();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Sorting method 20301 is set on the label customer's residential settings. Station
			// 20301 on workstation 1 gets locations 20301 and 20302 in row 1; each ID is "2030"
			// followed by the position.
			st.execute("insert into LTXSORTINGMETHOD (LTXSORTINGMETHOD_ID, CODE, DESCRIPTION, SORTTYPE) values (20301, 'CL', 'Per client', 1)");
			st.execute("update CUSTOMERRESIDENTIALSETTINGS set LTXSORTINGMETHOD_ID = 20301 where CUSTOMER_ID = " + customerID);
			st.execute("insert into LTXSORTINGSTATION (LTXSORTINGSTATION_ID, WORKSTATION_ID) values (20301, 1)");
			for (int position = 1; position <= 2; position++)
				st.execute("insert into LTXSORTINGSTATIONLOCATION (LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, ROWNUMBER, POSITION) values (2030" + position + ", 20301, 1, " + position + ")");
			// Batch 20301 is linked to the customer and carries code B20301, which the sessions'
			// grid shows in column 0.
			st.execute("insert into BATCHCOLOR (BATCHCOLOR_ID, ACTIVE, BATCHCOLORNUMBER, DESCRIPTION, SCREENCOLOR) values (20301, 'Y', 1, 'Red', 'FF8080')");
			st.execute("insert into BATCH (BATCH_ID, BATCHCODE, BATCHCOLOR_ID, BATCHDATE, BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORIGIN, STATUS) "
					+ "values (20301, 'B20301', 20301, TRUNC(SYSDATE), 20301, 1, " + customerID + ", '1', 1)");
		}
		// F1 New session (ScreenSortDeviceScanNewSession.createSession): the customer of this workstation, the batch
		SelectionCriteria sc = new SelectionCriteria();
		// The customers offered for workstation 1 must include the label customer; get() throws if
		// it is not among them.
		sc.addCondition("workstation_id", 1, Long.valueOf(1), 9);
		Customer customer = (Customer) proxy.getPWBMgr().getCustomersForNewSortSession(sc).stream().filter(c -> ((Customer) c).getID() == customerID).findFirst().get();
		// A session is created for station 20301 with that customer and the argument 1.
		proxy.getPWBMgr().createNewSessionForSortDeviceScan(20301, customer, 1);
		// the sessions' grid (SortSessionTable) shows the batch and the customer; the session chosen gives the station its batch
		sc = new SelectionCriteria();
		sc.addCondition("ltxsortingstation_id", 1, Long.valueOf(20301), 9);
		// Column 0 shows the batch code, column 1 the customer number and name joined by a space.
		obvatia.ts.pwb.SortSessionTable sessions = new obvatia.ts.pwb.SortSessionTable();
		sessions.populate(proxy.getPWBMgr().genericGetAll(sc, LTXSortSession.class));
		assertEquals("B20301", sessions.getTable().getValueAt(0, 0));
		assertEquals("20001 Care home Eiken", sessions.getTable().getValueAt(0, 1));
		// Selecting the row sets the static PWBSettings.batch. The loop below passes that batch to
		// processURIforSortDeviceScan, so it relies on this selection.
		sessions.getTable().setRowSelectionInterval(0, 0);
		assertEquals(20301, obvatia.ts.pwb.PWBSettings.batch.getID());
		// The session's ID is read from a fresh query with the same station criteria.
		long sessionID = ((LTXSortSession) proxy.getPWBMgr().genericGetAll(sc, LTXSortSession.class).get(0)).getID();

		// two items scanned in, scanned at the station (ScreenSortDeviceScan.getURI, processURI); F5 New location after the first
		for (int position = 1; position <= 2; position++) {
			String code = (String) proxy.getPWBMgr().generateLabel(20001, 20001, 20001, sizeM(), fold(), -1, -1, -1, false, null, 1).get(0);
			long uriID = proxy.getPWBMgr().getURIForScanID(code, false).getId();
			// Each item is first scanned in to batch 20301 for the customer, and then asked for a
			// sort location within the session.
			proxy.getPWBMgr().processURIforINSCANBulk(uriID, 20301, customerID, -1, -1, null, false);
			URIScanInfo uri = proxy.getPWBMgr().getURIforOUTSCANSORTDEVICE(code, 20301, false, false, 0, sessionID);
			// The expected location is row 1 at the loop's position: the first item gets 1 - 1
			// and, once that is closed, the second gets 1 - 2.
			assertEquals("1 - " + position, uri.getRowCode() + " - " + uri.getPositionCode());
			proxy.getPWBMgr().processURIforSortDeviceScan(new UniqueResidentialItemProduct(uriID), obvatia.ts.pwb.PWBSettings.batch.getID(), uri.getClientID(), sessionID, 20301);
			if (position == 1) {
				LTXSortSessionLocContents contents = (LTXSortSessionLocContents) proxy.getPWBMgr().offLoadGetLocationsForSortDeviceScan(sessionID).get(0);
				// the location closed is named by the row and position of its sorting station location
				assertEquals("1 - 1", contents.getLtxSortSessionLocation().getRowCode() + " - " + contents.getLtxSortSessionLocation().getPositionCode());
				// The location is closed by writing its STATUS column through the generic
				// updateColumn call, using the session location's ID.
				proxy.getBillingMgr().updateColumn("LTXSORTSESSIONLOCATION", "STATUS", contents.getLtxSortSessionLocation().getID(), 1, 4);
			}
		}
		// F5 New location again takes the open location 1 - 2, not 1 - 1 closed before
		LTXSortSessionLocContents contents = (LTXSortSessionLocContents) proxy.getPWBMgr().offLoadGetLocationsForSortDeviceScan(sessionID).get(0);
		// The first location listed for offloading is now the open 1 - 2; it must name client
		// number 1 and its client.
		assertEquals("1 - 2", contents.getLtxSortSessionLocation().getRowCode() + " - " + contents.getLtxSortSessionLocation().getPositionCode());
		// the offload dialog lists the location with its client's number and name
		assertEquals("1 Dekker", contents.getClient().getClientNumber() + " " + contents.getClient().getName());
		// the sessions' grid counts the session's two locations that hold items as used
		sessions.populate(proxy.getPWBMgr().genericGetAll(sc, LTXSortSession.class));
		// Column 2 counts the 2 locations holding items; both columns are compared as strings.
		assertEquals("2", sessions.getTable().getValueAt(0, 2));
		assertEquals("0", sessions.getTable().getValueAt(0, 3));

		// F12 Start offload (DialogOffLoadSession) closes the batch: the customer is visited every day (a route stop a driving day)
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Seven routes with IDs 20311 to 20317 ("2031" plus the day), each with driving and
			// packing day 1 to 7. Each has one stop for the customer at delivery point 20001, so a
			// stop exists on every driving day.
			for (int day = 1; day <= 7; day++) {
				st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, ACTIVE, "
						+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
						+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
						+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
						+ "values (2031" + day + ", 2031" + day + ", 'Day', 1, " + day + ", " + day + ", 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
				st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
						+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) values (2031" + day + ", 2031" + day + ", 2031" + day + ", "
						+ customerID + ", 20001, 1, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
			}
		}
		// offLoadSessionForSortDeviceScan must return a non-empty list.
		assertTrue(proxy.getPWBMgr().offLoadSessionForSortDeviceScan(20301, sessionID).size() > 0);
		// After offloading, the batch STATUS must be 4 and no note of the batch may lack a closing
		// date. The customer's delivery history for today must add up to 2, one per sorted item.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select (select STATUS from BATCH where BATCH_ID = 20301), "
						+ "(select count(*) from CLIENTDELIVERYNOTE where BATCH_ID = 20301 and CLOSINGDATE is null), "
						+ "(select sum(AMOUNTDELIVERED) from DELIVERYHISTORY where CUSTOMER_LINK_ID = " + customerID + " and DELIVERYDATE = TRUNC(SYSDATE)) from DUAL")) {
			rs.next();
			assertEquals(4, rs.getInt(1));
			assertEquals(0, rs.getInt(2));
			assertEquals(2, rs.getInt(3));
		}
		// the offload dialog: both locations listed are emptied (Location emptied) and removed with their contents
		ArrayList emptied = proxy.getPWBMgr().offLoadGetLocationsForSortDeviceScan(sessionID);
		assertEquals(2, emptied.size());
		proxy.getPWBMgr().offLoadDeleteLocationForSortDeviceScan(emptied);
		// After offLoadDeleteLocationForSortDeviceScan, no contents rows remain for the two
		// locations.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCATION_ID in ("
						+ ((LTXSortSessionLocContents) emptied.get(0)).getLtxSortSessionLocation().getID() + ", "
						+ ((LTXSortSessionLocContents) emptied.get(1)).getLtxSortSessionLocation().getID() + ")")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
