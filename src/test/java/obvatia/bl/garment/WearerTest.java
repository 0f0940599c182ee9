/*
 * Sets up one customer with a department, delivery and distribution point, cost centre and a
 * two-size jacket on its product list. It then adds wearers through the garment manager and checks
 * how they are listed, opened, searched, deleted and turned into work orders. The helpers
 * newWearer and garment build the objects in the shape the screens send them, and listed fetches
 * the single employment stored for a wearer. Each test takes its own wearer number, so tests
 * sharing the customer find exactly their own rows in any order. StockTransferTest reuses the
 * customer and jacket through the static fields.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * A wearer added on the wearer screen (WearerDialog / JWearer) with an employment at a distribution point of the
 * customer, listed for the customer (JWearers) and opened again on the screen.
 */
class WearerTest {

	/** The customer with a distribution point and the jacket of its product list, made once for the garment tests. */
	@BeforeAll
	static synchronized void customer() throws Exception {
		// StockTransferTest calls this method too, so jacketID doubles as the done flag. It stays
		// 0 until addProduct returns, and synchronized keeps two callers from seeding at the same
		// time.
		if (jacketID != 0) {
			return;
		}
		// The admin proxy is taken before seeding, so the server is up when the rows are written.
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Currency, market segment and sales area 12001 have to exist before the customer
			// below refers to them by these IDs.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (12001, 'EUR', 'Euro', 2, 1)");
			st.execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE, BATCHCHECK) values (12001, 'IND', 'N')");
			st.execute("insert into SALESAREA (SALESAREA_ID, CODE) values (12001, 'EAST')");
		}
		// the customer as the customer screen saves a new one
		Customer customer = new Customer();
		customer.setNumber(12001);
		customer.setName("Garage Ost");
		customer.setSearchName("GARAGE OST");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(12001));
		customer.setMarketSegment(new MarketSegment(12001));
		customer.setSalesArea(new SalesArea(12001));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		// The customer ID is known only after addCustomer, so the rows that refer to the customer
		// are inserted afterward on a second connection.
		customerID = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Distribution point 12001 joins department 12001, delivery point 12001 and cost
			// centre 12001, and every new wearer's employment uses it. The department's
			// description, Service, is what the wearers list shows.
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (12001, " + customerID + ", 'WS', 'Workshop', 'Y')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (12001, " + customerID + ", 1, 'Service', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (12001, 12001, 12001, 1, 'Workshop', 'Y', 12001)");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (12001, " + customerID + ", 'CC1', 'Service')");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (12001, " + customerID + ", 1, 1)");
			// the work jacket of the customer's product list, in sizes M and L
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (12001, 'GAR12001')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (12001, 'JKT12001', 12001)");
			// Finishing method 1 may already exist, so the insert only adds it when it is absent
			// and cannot fail on a duplicate key.
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) select 1, 'STD', 'Y' from DUAL where not exists (select 1 from FINISHINGMETHOD where FINISHINGMETHOD_ID = 1)");
			// Sizes 12001 (M) and 12002 (L); garment lines and transfer lines refer to them by
			// these IDs.
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (12001, 'M', 'Medium', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (12002, 'L', 'Large', 'N', 'N')");
		}
		Product jacket = new Product();
		jacket.setProductGroup(new ProductGroup(12001));
		jacket.setCode("J12001");
		jacket.setShortDescription("Work jacket");
		// Assigning jacketID here marks the setup as done for later calls, even though product
		// sizes and link rows are still to follow.
		jacketID = RunningServer.admin().getProductMgr().addProduct(jacket);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + jacketID + ", 12001, 1)");
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + jacketID + ", 12002, 2)");
			// The product list entry that supplies the garment lines' size M and finishing method
			// 1.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (12001, " + customerID + ", " + jacketID + ", 12001, 1, DATE '2026-01-01', DATE '2099-12-31')");
			// the link rows of the product and its sizes (kept beside each product and size, read by the work order lines)
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (" + jacketID + ", 'J12001', " + jacketID + ")");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (12001, 'M', 12001)");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (12002, 'L', 12002)");
		}
	}

	/**
	 * Stays 0 until customer has made the jacket; garment and the stock transfer tests read it.
	 */
	static long jacketID;

	/**
	 * ID returned by addCustomer; every wearer and every search in these tests belongs to this
	 * customer.
	 */
	static long customerID;

	/** A garment line of the wearer inventory dialog: the jacket in a size, with the finishing method of the customer's product list. */
	static WearerInventory garment(WearerEmployment employment, long sizeID, int circulation) {
		// The maximum is always one above circulation. With circulation 2 the line lacks 1, which
		// is what a generated work order orders unless a test raises the maximum.
		WearerInventory line = new WearerInventory();
		line.setWearerEmployment(employment);
		line.setProduct(new Product(jacketID));
		line.setSizeDefinition(new SizeDefinition(sizeID));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setCircInventory(circulation);
		line.setMaxInventory(circulation + 1);
		line.setDateActive(Date.valueOf("2026-12-01"));
		line.setDateInActive(Date.valueOf("2099-12-31"));
		// Same flag that newWearer gives the employment, so the line is stored together with the
		// new wearer.
		line.setDbFlag('I');
		return line;
	}

	/** A wearer as the wearer screen sends it: with one new employment at the distribution point. */
	static Wearer newWearer(long number, String firstName, String lastName) {
		// The last name goes into full name and its upper-case form into search name; the extended
		// search matches the start of that search name.
		Wearer wearer = new Wearer();
		wearer.setCustomer(new Customer(customerID));
		wearer.setWearerNumber(number);
		wearer.setFirstName(firstName);
		wearer.setFullName(lastName);
		wearer.setSearchName(lastName.toUpperCase());
		wearer.setDateActive(Date.valueOf("2026-12-01"));
		wearer.setDateInactive(Date.valueOf("2099-12-31"));
		WearerEmployment employment = new WearerEmployment();
		employment.setWearer(wearer);
		// One employment with sequence 1 at delivery point and distribution point 12001, both
		// seeded by customer.
		employment.setSequenceNumber((short) 1);
		employment.setDeliveryPoint(new DeliveryPoint(12001));
		employment.setDistributionPoint(new DistributionPoint(12001));
		employment.setDbFlag('I');
		ArrayList employments = new ArrayList();
		employments.add(employment);
		wearer.setWearerEmployments(employments);
		return wearer;
	}

	/** The employment the wearers table of the customer shows for the wearer. */
	static WearerEmployment listed(ProxyAppServer proxy, long wearerID) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		// Filters by wearer; the assertion below fails the calling test unless the wearer has
		// exactly one employment.
		sc.addCondition("wearer_id", 1, Long.valueOf(wearerID), 9);
		ArrayList stored = proxy.getGarmentMgr().getAllWearerEmployments(sc);
		assertEquals(1, stored.size());
		return (WearerEmployment) stored.get(0);
	}

	@Test
	void aNewWearerIsStoredWithItsEmployment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// addWearerAndLocker returns the stored wearer's ID, so a positive value shows a row was
		// made.
		long id = proxy.getGarmentMgr().addWearerAndLocker(newWearer(17, "Anna", "Berg"));
		assertTrue(id > 0);
		assertEquals("Berg", proxy.getGarmentMgr().getWearerInfo(id).getFullName());
		// The employment is read back through listed, which confirms it was stored with its
		// delivery point.
		assertEquals(12001, listed(proxy, id).getDeliveryPoint().getID());
	}

	/** The wearers table of the customer (JWearers) lists each wearer with its employment and department. */
	@Test
	void theWearersOfTheCustomerAreListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		proxy.getGarmentMgr().addWearerAndLocker(newWearer(18, "Jonas", "Keller"));
		SelectionCriteria sc = new SelectionCriteria();
		// Filtering on both customer and wearer number returns only this test's wearer 18,
		// whatever the other tests have added.
		sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
		sc.addCondition("wearerNumber", 1, Long.valueOf(18), 9);
		ArrayList rows = proxy.getGarmentMgr().getAllWearerEmploymentsForSearchField(null, sc);
		assertEquals(1, rows.size());
		WearerEmployment row = (WearerEmployment) rows.get(0);
		assertEquals("Keller", row.getWearer().getFullName());
		// The department description is reached through the distribution point, so the list loads
		// the department with each row.
		assertEquals("Service", row.getDistributionPoint().getDepartment().getDescription());
	}

	/** A wearer number that the customer has no wearer for, typed in the wearer field of Issue garments directly (JIssueGarments). */
	@Test
	void anUnknownWearerNumberIsReportedAsNotFound() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		SelectionCriteria sc = new SelectionCriteria();
		// No wearer of the customer has number 999, because the tests use numbers 17 to 34.
		sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
		sc.addCondition("wearer.dummyforpool", 1, "N", 9);
		sc.addCondition("wearerNumber", 1, Long.valueOf(999), 9);
		// An unmatched number does not give an empty list: the call throws, and the test checks
		// its message. The message is also passed as the failure text.
		Exception e = assertThrows(Exception.class, () -> proxy.getGarmentMgr().getAllWearerEmploymentsForSearchField(null, sc));
		assertTrue(e.getMessage().contains("No wearer has this number"), e.getMessage());
	}

	/**
	 * The same number typed in the wearer field and Enter: the server's reason is the one message (a second one,
	 * "Wearer not found 999", took the next number typed and its Enter, so the first retry seemed not found).
	 */
	@Test
	void anUnknownWearerNumberTypedIsToldOnce() throws Exception {
		// Skipped unless headless, because with a display the field's message would block while it
		// waits for an answer.
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "a message would wait for an answer on a display");
		RunningServer.admin();
		// Settings are loaded before any screen component is built, as in the other screen tests
		// here.
		ABSSettings.getInstance();
		JABSWearerEmploymentSearchField field = new JABSWearerEmploymentSearchField();
		field.setCustomerToFilterFor(new Customer(customerID));
		field.setText("999");
		// headless, the reason is only logged; a message box of the field's own would throw
		field.selectEnteredItem();
		// Nothing is selected for the unknown number, and the call returns without throwing.
		assertEquals(null, field.getPersistentObject());
	}

	/** Modify on the wearers table opens the employment with its wearer, the wearer's customer and all its employments. */
	@Test
	void aStoredWearerOpensWithItsCustomerAndEmployments() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getGarmentMgr().addWearerAndLocker(newWearer(19, "Mira", "Stein"));
		// Opened by the employment ID that listed finds, the same ID the Modify action works from.
		WearerEmployment opened = proxy.getGarmentMgr().getDetailWearerEmployment(listed(proxy, id).getID());
		Wearer wearer = opened.getWearer();
		assertEquals("Mira", wearer.getFirstName());
		// The wearer's end date survives the store and the reload.
		assertEquals(Date.valueOf("2099-12-31"), wearer.getDateInactive());
		assertEquals("Garage Ost", wearer.getCustomer().getName());
		assertEquals(1, wearer.getWearerEmployments().size());
		assertEquals(12001, ((WearerEmployment) wearer.getWearerEmployments().get(0)).getDistributionPoint().getID());
	}

	/** A new wearer with two garments (sizes M and L) in the inventory of its employment, stored with the wearer and opened again. */
	@Test
	void aWearerIsStoredWithGarmentsInInventory() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Wearer wearer = newWearer(20, "Lena", "Vogt");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		// Circulation 5 + 3 = 8; the sum is taken again after the reload below.
		garments.add(garment(employment, 12001, 5));
		garments.add(garment(employment, 12002, 3));
		employment.setWearerInventories(garments);
		long id = proxy.getGarmentMgr().addWearerAndLocker(wearer);

		WearerEmployment opened = proxy.getGarmentMgr().getDetailWearerEmployment(listed(proxy, id).getID());
		// The stored lines are read from the reloaded wearer's first employment, not from the
		// objects sent.
		ArrayList stored = ((WearerEmployment) opened.getWearer().getWearerEmployments().get(0)).getWearerInventories();
		assertEquals(2, stored.size());
		int circulation = 0;
		for (Object o : stored) {
			WearerInventory line = (WearerInventory) o;
			assertEquals(jacketID, line.getProduct().getID());
			assertEquals(1, line.getFinishingMethod().getID());
			circulation += line.getCircInventory();
		}
		assertEquals(8, circulation);
	}

	/** The extended wearer search finds the wearer by the start of its search name, within the business unit. */
	@Test
	void theExtendedSearchFindsAWearerBySearchName() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		proxy.getGarmentMgr().addWearerAndLocker(newWearer(21, "Paul", "Quast"));
		SelectionCriteria sc = new SelectionCriteria();
		// Business unit 1 and function 1 are passed under the names the extended search reads. The
		// third condition uses the field name that ExtendedWearerSearch gives for 1, with the
		// prefix QUA of the search name QUAST.
		sc.addCondition("EXTSRCH_BUSINESSUNIT", 1, Long.valueOf(1), 9);
		sc.addCondition("EXTSRCH_BUSINESSUNIT_FUNCTION", 1, Integer.valueOf(1), 9);
		sc.addCondition(ExtendedWearerSearch.getSelectionCriteriaFieldName(1), 11, "QUA", 9);
		ArrayList found = proxy.getGarmentMgr().getAllWearersForExtendedSearch(sc, false, false);
		assertEquals(1, found.size());
		// Only wearer 21 has a search name that starts with QUA.
		assertEquals(21, ((ExtendedWearerSearch) found.get(0)).getWearerEmployment().getWearer().getWearerNumber());
	}
	/** Delete on the wearers table (JWearers) removes the wearer of its last employment with the garments of its inventory. */
	@Test
	void deletingTheLastEmploymentRemovesTheWearer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Wearer wearer = newWearer(22, "Nora", "Wolf");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		garments.add(garment(employment, 12001, 2));
		employment.setWearerInventories(garments);
		long id = proxy.getGarmentMgr().addWearerAndLocker(wearer);
		// The employment ID is what the table's delete is given.
		long employmentID = listed(proxy, id).getID();
		obvatia.swing.ABSSettings.getInstance();
		// Builds the wearers screen and runs its table's delete, so the test takes the same path
		// as Delete on the screen.
		new obvatia.forms.garment.JWearers().wearersTable.deleteRecord(employmentID);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Both counts come back in one row from DUAL; "0 0" shows that the wearer and its
			// inventory rows are gone.
			java.sql.ResultSet rs = st.executeQuery("select (select count(*) from WEARER where WEARER_ID = " + id
					+ "), (select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = " + employmentID + ") from DUAL");
			rs.next();
			assertEquals("0 0", rs.getInt(1) + " " + rs.getInt(2));
		}
	}

	/** Generate work orders on the wearer screen: its dialog (GenerateWorkOrderForm) offers the seeded reason code, linked to its dialog code. */
	@Test
	void theGenerateWorkOrderDialogOffersTheSeededReasonCode() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		// A garment reason combo box for the GenerateWorkOrder dialog code; the seeded code GEN
		// must be among its model's rows.
		obvatia.forms.garment.ReasonCodeComboBox box = obvatia.forms.garment.ReasonCodeComboBox.createComboBox(true, "GenerateWorkOrder");
		assertTrue(((obvatia.swing.table.IABSTableModel) box.getModel()).getDataArray().stream().anyMatch(r -> "GEN".equals(((ReasonCode) r).getCode())));
	}

	/** Generate work orders on the wearer screen (GenerateWorkOrderForm) stores the wearer's work order with a line for the garment selected. */
	@Test
	void generatedWorkOrderOfAWearerIsStoredWithItsLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Wearer wearer = newWearer(30, "Jan", "Berg");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		garments.add(garment(employment, 12001, 2));
		employment.setWearerInventories(garments);
		// Stored first, then reloaded, so the inventory line carries its database ID, which the
		// selection refers to.
		WearerEmployment listed = listed(proxy, proxy.getGarmentMgr().addWearerAndLocker(wearer));
		WearerInventory wi = (WearerInventory) ((WearerEmployment) proxy.getGarmentMgr().getDetailWearerEmployment(listed.getID())
				.getWearer().getWearerEmployments().get(0)).getWearerInventories().get(0);
		ReasonCode reason = new ReasonCode();
		reason.setCode("GW30");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		// Today serves as the selection's start date and as both date arguments, converted to the
		// long form the manager takes.
		Date today = new Date(System.currentTimeMillis());
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(listed);
		rr.setEmploymentNr(listed.getSequenceNumber());
		rr.setProduct(wi.getProduct());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setStartDate(today);
		rr.setWearerInventoryId(wi.getID());
		ArrayList selections = new ArrayList();
		selections.add(rr);

		// Caller name WearerTest; the 1 after the reason is the argument that the from-stock tests
		// change to 2.
		ArrayList orders = proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(null, customerID, selections, false, "",
				ABSUtil.fromDateToLong(today), ABSUtil.fromDateToLong(today), reason, 1, false, false, 0, "", false, "WearerTest", -1, false, false,
				-1, -1, new BusinessUnit(1), null);
		// One selection yields one work order.
		assertEquals(1, orders.size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED from WORKORDERLINE where WORKORDER_ID = "
						+ ((WorkOrder) orders.get(0)).getID())) {
			assertTrue(rs.next());
			// jacketID compares with the product link column because the link row shares the
			// product's ID. Size link 12001 is M, and the 1 ordered is maximum 3 less circulation
			// 2.
			assertEquals(jacketID, rs.getLong(1));
			assertEquals(12001, rs.getLong(2));
			assertEquals(1, rs.getInt(3));
		}
	}

	/**
	 * A garment replaced (Unique item screen, Mark to replace; Return to stock with Generate wo) points at the line of the
	 * replacement order where the screens read it: a unique item in UNIQUEITEMNONPOOL, a non-unique one in NONUNIQUEITEM.
	 */
	@Test
	void replacedGarmentsOfAWearerPointAtTheLineThatReplacesThem() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Wearer wearer = newWearer(32, "Ida", "Roth");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		garments.add(garment(employment, 12001, 2));
		employment.setWearerInventories(garments);
		WearerEmployment listed = listed(proxy, proxy.getGarmentMgr().addWearerAndLocker(wearer));
		WearerInventory wi = (WearerInventory) ((WearerEmployment) proxy.getGarmentMgr().getDetailWearerEmployment(listed.getID())
				.getWearer().getWearerEmployments().get(0)).getWearerInventories().get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The same ID 12032 is used in both tables: a unique item and a non-unique item, both
			// tied to the wearer's inventory line and both added to the selection below.
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID) values (12032, " + listed.getID() + ", " + wi.getID() + ")");
			st.execute("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID) values (12032, " + wi.getID() + ")");
		}
		ReasonCode reason = new ReasonCode();
		reason.setCode("GW32");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		Date today = new Date(System.currentTimeMillis());
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(listed);
		rr.setProduct(wi.getProduct());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setWearerInventoryId(wi.getID());
		// Both items are marked for replacement on the one selection.
		rr.addUniqueID(12032);
		rr.addNonUniqueID(12032);
		ArrayList selections = new ArrayList();
		selections.add(rr);

		ArrayList orders = proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(null, customerID, selections, false, "",
				ABSUtil.fromDateToLong(today), ABSUtil.fromDateToLong(today), reason, 1, false, false, 0, "", false, "JUniqueItem", -1, false, false,
				-1, -1, new BusinessUnit(1), null);
		// Each subquery subtracts the order line's ID from the replacement line ID stored on the
		// item, so 0 means the item points at that line. A null pointer would read as "null" and
		// fail the check.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select L.QUANTITYORDERED, (select REPLACEMENTWORKORDERLINE_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 12032) - L.WORKORDERLINE_ID, "
						+ "(select REPLACEMENTWORKORDERLINE_ID from NONUNIQUEITEM where NONUNIQUEITEM_ID = 12032) - L.WORKORDERLINE_ID from WORKORDERLINE L where L.WORKORDER_ID = "
						+ ((WorkOrder) orders.get(0)).getID())) {
			assertTrue(rs.next());
			// 2 are ordered with two items marked, where the line's lack alone would be 1.
			assertEquals("2 0 0", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
	}

	/**
	 * Generate work orders on the wearer screen with "Deliver from stock" ticked: the order of a product whose stock is
	 * recorded is stored as unticked, with its line reserved on stock.
	 */
	@Test
	void generatedWorkOrderOfAWearerFromStockIsReservedOnStock() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Sets up the stock room and location that PickListTest exposes as STOCKROOM and LOCATION.
		PickListTest.shirtsOnStock();
		Product coat = new Product();
		coat.setProductGroup(new ProductGroup(12001));
		coat.setCode("C12033");
		coat.setShortDescription("Work coat");
		long coatID = proxy.getProductMgr().addProduct(coat);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The coat records stock, the condition under which the order is stored unticked with
			// a reservation.
			st.execute("update PRODUCT set RECORDPASSIVESTOCK = 'Y' where PRODUCT_ID = " + coatID);
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + coatID + ", 12001, 1)");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (" + coatID + ", 'C12033', " + coatID + ")");
			// 5 coats of size 12001, grade 1, in one stock row of that room, all held at the one
			// location.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED)"
					+ " values (12033, " + PickListTest.STOCKROOM + ", " + coatID + ", 12001, null, 'N')");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (12033, 12033, 1, 5)");
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (12033, 12033, "
					+ PickListTest.LOCATION + ", 5)");
		}
		Wearer wearer = newWearer(33, "Lisa", "Kern");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		WearerInventory line = garment(employment, 12001, 2);
		// The line is switched to the coat and its maximum raised to 5, so it lacks 5 - 2 = 3.
		line.setProduct(new Product(coatID));
		line.setMaxInventory(5);
		garments.add(line);
		employment.setWearerInventories(garments);
		WearerEmployment listed = listed(proxy, proxy.getGarmentMgr().addWearerAndLocker(wearer));
		WearerInventory wi = (WearerInventory) ((WearerEmployment) proxy.getGarmentMgr().getDetailWearerEmployment(listed.getID())
				.getWearer().getWearerEmployments().get(0)).getWearerInventories().get(0);
		ReasonCode reason = new ReasonCode();
		reason.setCode("GW33");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		Date today = new Date(System.currentTimeMillis());
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(listed);
		rr.setProduct(wi.getProduct());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setWearerInventoryId(wi.getID());
		ArrayList selections = new ArrayList();
		selections.add(rr);

		// The 2 after the reason, where the other generate tests pass 1, is the only change from
		// them.
		ArrayList orders = proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(null, customerID, selections, false, "",
				ABSUtil.fromDateToLong(today), ABSUtil.fromDateToLong(today), reason, 2, false, false, 0, "", false, "WearerTest", -1, false, false,
				-1, -1, new BusinessUnit(1), null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select L.QUANTITYORDERED, (select sum(QUANTITY) from WORKORDERLINERESERVATION R where R.WORKORDERLINE_ID = L.WORKORDERLINE_ID) "
						+ "from WORKORDERLINE L where L.WORKORDER_ID = " + ((WorkOrder) orders.get(0)).getID())) {
			assertTrue(rs.next());
			// 3 ordered, and all 3 reserved out of the 5 on stock.
			assertEquals("3 3", rs.getInt(1) + " " + rs.getInt(2));
		}
	}

	/**
	 * Generate work orders on the wearer screen with "Deliver from stock" ticked, for a customer without an ordering
	 * stock room: the work order status control lists the order with its stock room box on the stock room of highest
	 * priority for the business unit, which processes a work order made on the Work order screen.
	 */
	@Test
	void generatedWorkOrderOfAWearerFromStockIsListedOnTheStatusControl() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The same stock setup as the test above; the jacket ordered here has no stock rows of its
		// own.
		PickListTest.shirtsOnStock();
		Wearer wearer = newWearer(34, "Tom", "Wils");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		garments.add(garment(employment, 12001, 2));
		employment.setWearerInventories(garments);
		WearerEmployment listed = listed(proxy, proxy.getGarmentMgr().addWearerAndLocker(wearer));
		WearerInventory wi = (WearerInventory) ((WearerEmployment) proxy.getGarmentMgr().getDetailWearerEmployment(listed.getID())
				.getWearer().getWearerEmployments().get(0)).getWearerInventories().get(0);
		ReasonCode reason = new ReasonCode();
		reason.setCode("GW34");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		Date today = new Date(System.currentTimeMillis());
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(listed);
		rr.setProduct(wi.getProduct());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setWearerInventoryId(wi.getID());
		ArrayList selections = new ArrayList();
		selections.add(rr);
		// Only the one order that comes from the one selection is taken.
		WorkOrder order = (WorkOrder) proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(null, customerID, selections, false, "",
				ABSUtil.fromDateToLong(today), ABSUtil.fromDateToLong(today), reason, 2, false, false, 0, "", false, "WearerTest", -1, false, false,
				-1, -1, new BusinessUnit(1), null).get(0);

		// the all garments tab as WorkOrdersStatusControlTable reads it, the stock room box on that stock room
		SelectionCriteria sc = new SelectionCriteria();
		// Delete-previous sets each status flag once: new, in progress and with priority are
		// wanted; complete and cancelled are not.
		sc.addConditionWithDeletePrevious("statusnew", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statusinprogress", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statuswithpriority", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statuscomplete", 1, Boolean.FALSE, 9);
		sc.addConditionWithDeletePrevious("statuscancelled", 1, Boolean.FALSE, 9);
		// The stock room box is set to business unit 1's highest priority room, which processes
		// the order because the customer has no ordering stock room.
		sc.addConditionWithDeletePrevious("stockroomsel", 1, Long.valueOf(proxy.getStockRoomMgr().getStockRoomWithHighestPriorityForBusinessUnit(1).getID()), 9);
		sc.addConditionWithDeletePrevious("nostockdeliv", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("allgarmsel", 1, Boolean.TRUE, 9);
		sc.addCondition("retrieveDataOption", 1, Byte.valueOf((byte) 0), 9);
		sc.setVisibleColumns(new ArrayList<Integer>(java.util.Arrays.asList(0, 1, 2, 3, 4, 6, 7, 9, 13, 30)));
		// Other tests' orders may be listed as well, so only the presence of this order's ID is
		// checked.
		assertTrue(proxy.getGarmentMgr().getDetailsWorkOrders(sc, true, 2).stream().anyMatch(o -> ((WorkOrder) o).getID() == order.getID()));
	}

	/** Generate work orders on the wearer screen orders for a wearer inventory line what it still lacks: its maximum 5 less the 2 in circulation. */
	@Test
	void generatedWorkOrderOfAWearerOrdersWhatTheInventoryLineLacks() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Wearer wearer = newWearer(31, "Eva", "Smit");
		WearerEmployment employment = (WearerEmployment) wearer.getWearerEmployments().get(0);
		ArrayList garments = new ArrayList();
		WearerInventory line = garment(employment, 12001, 2);
		// The maximum is raised from the helper's 3 to 5.
		line.setMaxInventory(5);
		garments.add(line);
		employment.setWearerInventories(garments);
		WearerEmployment listed = listed(proxy, proxy.getGarmentMgr().addWearerAndLocker(wearer));
		WearerInventory wi = (WearerInventory) ((WearerEmployment) proxy.getGarmentMgr().getDetailWearerEmployment(listed.getID())
				.getWearer().getWearerEmployments().get(0)).getWearerInventories().get(0);
		ReasonCode reason = new ReasonCode();
		reason.setCode("GW31");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		Date today = new Date(System.currentTimeMillis());
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(listed);
		rr.setProduct(wi.getProduct());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setWearerInventoryId(wi.getID());
		ArrayList selections = new ArrayList();
		selections.add(rr);

		ArrayList orders = proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(null, customerID, selections, false, "",
				ABSUtil.fromDateToLong(today), ABSUtil.fromDateToLong(today), reason, 1, false, false, 0, "", false, "WearerTest", -1, false, false,
				-1, -1, new BusinessUnit(1), null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select QUANTITYORDERED from WORKORDERLINE where WORKORDER_ID = " + ((WorkOrder) orders.get(0)).getID())) {
			assertTrue(rs.next());
			// Maximum 5 less circulation 2 gives 3 ordered.
			assertEquals(3, rs.getInt(1));
		}
	}
}
