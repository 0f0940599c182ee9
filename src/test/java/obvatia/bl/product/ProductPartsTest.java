/*
 * Exercises the server calls behind the product and plant screens against a live database reached
 * through RunningServer. made() inserts one shared data set, with fixed IDs in the 23001 range,
 * once per run. Each test except the compartment one calls it after RunningServer.admin(), so the
 * rows exist before the manager calls that read them. sql() and count() are the direct JDBC side:
 * they seed rows the managers do not create and check what a delete left behind. Tests create
 * further rows through the proxy's managers and read them back through the same managers the
 * screens use.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.DescriptionObject;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The product and plant screens, each through the calls its screen makes: a treatment type
 * (JTreatmentType), the suppliers of a product size (SupplierPerProductSizesDialog with its view of a supplier product
 * size), a supplier's contact persons (SupplierDialog), a cost price list with its prices (JCostPriceList,
 * CostPriceListDetailTable), a machine compartment's load limits (JMachineCompartment) and the activities of a
 * business unit (JBusinessUnit's activity tab, JModifyActivityPerBU).
 */
class ProductPartsTest {

	/**
	 * Set by made() once all its inserts have run, so later calls from other tests skip seeding;
	 * being static it lasts for the whole JVM, and an exception part way leaves it false.
	 */
	private static boolean made;

	/**
	 * Runs the statements in the given order on one connection and statement, so a row such as
	 * PRODUCTGROUP is in place before a later statement names its ID. The first failing statement
	 * throws and the rest are not run, and try-with-resources still closes the statement and
	 * connection.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Returns the first column of the first row; the boolean from rs.next() is not checked, so it
	 * suits only queries that always return a row, as select count(*) does.
	 */
	static int count(String select) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery(select)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Jacket J23001 in size M23 with two suppliers' products of it (as the supplier screens keep them): Textiles
	 * (active) and Old Weaver (inactive since 2001); a business unit BU23001 with the garment activity.
	 */
	static synchronized void made() throws Exception {
		// made() is synchronized, so two tests calling it at once cannot both see false here and
		// insert the same fixed IDs twice.
		if (made)
			return;
		RunningServer.admin();
		// The shared rows chain through their IDs: currency E23, activity GAR23001 with its
		// language 1 description 'Garments', product group JKT23001 of that activity, size
		// definition M23 and its link, product J23001 'Work jacket', its size M23, and business
		// unit BU23001 with its activity link. Later tests assert these codes and texts, so a
		// change here needs the matching assertion changed.
		sql("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (23001, 'E23', 'Euro', 2, 1)",
				"insert into ACTIVITY (ACTIVITY_ID, CODE) values (23001, 'GAR23001')",
				"insert into ACTIVITY_DESC (ACTIVITY_ID, LANGUAGE_ID, DESCRIPTION) values (23001, 1, 'Garments')",
				"insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (23001, 'JKT23001', 23001)",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (23001, 'M23', 'Medium', 'N', 'N')",
				"insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (23001, 'M23', 23001)",
				"insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE, TYPEOFMERCHANDISE) values (23001, 'J23001', 23001, 'Y', 1)",
				"insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (23001, 1, 'Work jacket')",
				"insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (23001, 'J23001', 23001)",
				"insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (23001, 23001, 1)",
				"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (23001, 'BU23001', 'Second unit', 1, 1, 1)",
				"insert into BUSINESSUNITACTIVITIES (BUSINESSUNITACTIVITIES_ID, BUSINESSUNIT_ID, ACTIVITY_ID) values (23001, 23001, 23001)");
		// Each of the two IDs keys a whole supplier chain: supplier, supplier product, its size in
		// M23, ordering terms, price terms (purchase price 12.5) and the link to product J23001 in
		// M23. For 23001 the supplier is Textiles Ltd, active until 2999-12-31; for 23002 it is
		// Old Weaver, inactive since 2001-12-31. Both supplier products run until 2999-12-31, so
		// only the suppliers' own dates tell the two apart in the active-only search.
		for (long id : new long[] { 23001, 23002 }) {
			String until = id == 23001 ? "2999-12-31" : "2001-12-31";
			sql("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", '"
					+ (id == 23001 ? "Textiles Ltd" : "Old Weaver") + "', " + id + ", 0, 23001, DATE '2000-01-01', DATE '" + until + "')",
					"insert into AGGSUPPLIERPRODUCT (AGGSUPPLIERPRODUCT_ID, SUPPLIER_ID, CODE, DESCRIPTION, ORDERTERMSLEVEL, PRICETERMSLEVEL, CODEUNIQUELY, PREWASH, DATEACTIVE, DATEINACTIVE) "
							+ "values (" + id + ", " + id + ", 'JKT-" + id + "', 'Jacket', 3, 3, 0, 0, DATE '2000-01-01', DATE '2999-12-31')",
					"insert into AGGSUPPLIERPRODUCTSIZE (AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, SIZEDEFINITION_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL) values (" + id + ", " + id + ", 23001, 3, 3)",
					"insert into AGGSUPPLIERORDERINGTERMS (AGGSUPPLIERORDERINGTERMS_ID, SUPPLIERORDERINGTERMS_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERTERMSLEVEL, DELIVERYDAYS, MINORDERQUANTITY, PACKAGEQUANTITY, STARTDATE) "
							+ "values (" + id + ", " + id + ", " + id + ", 3, 5, 1, 1, DATE '2000-01-01')",
					"insert into AGGSUPPLIERPRICETERMS (AGGSUPPLIERPRICETERMS_ID, SUPPLIERPRICETERMS_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERQUANTITY, STARTDATE, PRICETERMSLEVEL, DELIVERYDAYS, PREWASH, CODEUNIQUELY, PURCHASEPRICE) "
							+ "values (" + id + ", " + id + ", " + id + ", 1, DATE '2000-01-01', 3, 5, 0, 0, 12.5)",
					"insert into PRODSIZEAGGSUPPLPRODSIZE (PRODSIZEAGGSUPPLPRODSIZE_ID, AGGSUPPLIERPRODUCTSIZE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (" + id + ", " + id + ", 23001, 23001)");
		}
		// Set only after every insert has succeeded, so a failed seeding is not recorded as done.
		made = true;
	}

	/**
	 * A treatment type is made, read back and changed as JTreatmentType saves it (code, description, colour); it
	 * may be made inactive while no business unit uses it, which the screen asks before it lets the box go.
	 */
	@Test
	void aTreatmentTypeIsMadeAndChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		TreatmentType tt = new TreatmentType();
		tt.setCode("TT23001");
		tt.addDescription(new DescriptionObject('I', new Language(1), "Dry cleaning"));
		tt.setActive(true);
		tt.setColor("FF0000");
		// genericCreate returns the new row's ID, which every later load, update, check and delete
		// in this test uses.
		long id = proxy.getProductMgr().genericCreate(tt);

		TreatmentType stored = (TreatmentType) proxy.getProductMgr().genericLoad(id, TreatmentType.class);
		assertEquals("TT23001", stored.getCode());
		assertEquals("Dry cleaning", stored.getDescription(new Language(1)).getDescription());
		assertEquals("FF0000", stored.getColor());
		// No TREATMENTTYPEPERBU row names the new type yet, so the check starts false.
		assertFalse(proxy.getProductMgr().isTreatmentTypeConnectedToBU(id));

		stored.getDescription(new Language(1)).setDescription("Dry cleaning (solvent)");
		// The description is marked 'U' before genericUpdate, and the reload below shows the
		// changed text.
		stored.getDescription(new Language(1)).setDbFlag('U');
		stored.setActive(false);
		proxy.getProductMgr().genericUpdate(stored);
		TreatmentType changed = (TreatmentType) proxy.getProductMgr().genericLoad(id, TreatmentType.class);
		assertEquals("Dry cleaning (solvent)", changed.getDescription(new Language(1)).getDescription());
		assertFalse(changed.isActive());

		// Links the type to BU23001 from made() by a direct insert; this is the row the connected
		// check then finds.
		sql("insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID) values (23001, " + id + ", 23001)");
		assertTrue(proxy.getProductMgr().isTreatmentTypeConnectedToBU(id));

		// removed, it takes its descriptions with it
		proxy.getProductMgr().genericDelete(id, TreatmentType.class);
		assertEquals(0, count("select count(*) from TREATMENTTYPE_DESC where TREATMENTTYPE_ID = " + id));
	}

	/**
	 * The suppliers of a product size show with their products and terms; "only show active" on a date leaves out
	 * the supplier no longer active then, and a row opens as its supplier product size with its supplier product.
	 */
	@Test
	void theSuppliersOfAProductSizeShowAndOpen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		// Product 23001 in size definition 23001, on today's date converted by ABSUtil. With false
		// both Textiles Ltd and Old Weaver come back.
		ArrayList<DTOSupplierPerProductSizes> all = proxy.getProductMgr().getAllAggSupplierProductsForProductSize(23001, 23001,
				ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), false, -1L);
		assertEquals(2, all.size());
		// With true the date matters: Old Weaver's DATEINACTIVE 2001-12-31 lies before today, so
		// only Textiles Ltd is left.
		ArrayList<DTOSupplierPerProductSizes> active = proxy.getProductMgr().getAllAggSupplierProductsForProductSize(23001, 23001,
				ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), true, -1L);
		assertEquals(1, active.size());
		DTOSupplierPerProductSizes row = active.get(0);
		assertEquals("Textiles Ltd", row.getSupplierName());
		// The size code is M23 because the supplier product size points at size definition 23001,
		// whose code is M23.
		assertEquals("M23", row.getSupplierSizeCode());

		// The row's ID is that of its supplier product size, AGGSUPPLIERPRODUCTSIZE 23001. The
		// supplier product is then loaded through the size's reference, giving JKT-23001.
		AggSupplierProductSize size = (AggSupplierProductSize) proxy.getProductMgr().genericLoad(row.getId(), AggSupplierProductSize.class);
		AggSupplierProduct product = (AggSupplierProduct) proxy.getProductMgr().genericLoad(size.getAggSupplierProduct().getID(), AggSupplierProduct.class);
		assertEquals("JKT-23001", product.getCode());
	}

	/**
	 * A contact person added on the supplier screen's tab (stored on its own, as SupplierContactPersonsDialog does)
	 * belongs to the supplier once the supplier is saved, and shows again when the supplier is opened; one entered
	 * while the supplier was new (only in the tab's table) is stored with it.
	 */
	@Test
	void aSupplierKeepsItsContactPersons() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		Supplier supplier = new Supplier();
		supplier.setSupplierNumber(23010);
		supplier.setName("Linen Weavers");
		supplier.setCurrency(new Currency(23001));
		// The list is set before the persons are added, because both adds go through
		// getAllContactPersons().
		supplier.setAllContactPersons(new ArrayList());
		ContactPerson person = new ContactPerson();
		person.setContactPersonNumber(1);
		person.setName("Anna Weaver");
		person.setEMail("anna@weavers.example");
		person.setActive(true);
		// This person is created on its own through the customer manager, with its new ID set
		// back, before the supplier exists, the way the tab saves it.
		person.setID(proxy.getCustomerMgr().genericCreate(person));
		supplier.getAllContactPersons().add(person);
		ContactPerson unsaved = new ContactPerson();
		unsaved.setContactPersonNumber(2);
		unsaved.setName("Bert Weaver");
		// This one is only flagged 'I' and never created on its own; it reaches the database only
		// through the supplier's genericCreate.
		unsaved.setDbFlag('I');
		supplier.getAllContactPersons().add(unsaved);
		long id = proxy.getProductMgr().genericCreate(supplier);

		Supplier stored = (Supplier) proxy.getProductMgr().genericLoad(id, Supplier.class);
		// Both persons come back in the order they were added: the stored one first, the flagged
		// one second.
		assertEquals(2, stored.getAllContactPersons().size());
		assertEquals("Anna Weaver", ((ContactPerson) stored.getAllContactPersons().get(0)).getName());
		assertEquals("Bert Weaver", ((ContactPerson) stored.getAllContactPersons().get(1)).getName());

		// removed, it takes its contact persons with it
		proxy.getProductMgr().genericDelete(id, Supplier.class);
		// Counting by SUPPLIER_ID shows that no contact person row still points at the removed
		// supplier.
		assertEquals(0, count("select count(*) from CONTACTPERSON where SUPPLIER_ID = " + id));
	}

	/**
	 * A cost price list is made; a price of a product added to it shows in its table with the product's description
	 * and the list's currency, is changed and deleted again; the list tells whether it holds prices.
	 */
	@Test
	void aCostPriceListHoldsPricesOfProducts() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		CostPriceList list = new CostPriceList();
		list.setCode("CPL23001");
		list.setDescription("Cost prices");
		list.setCurrency(new Currency(23001));
		long listID = proxy.getPlantMgr().genericCreate(list);
		// The ID is set back on the list object so that the price created next refers to the
		// stored list.
		list.setID(listID);
		// A fresh list has no details, so this is false until the price below is created.
		assertFalse(proxy.getPlantMgr().existsCostPriceListDetail(listID));

		CostPriceListDetail price = new CostPriceListDetail();
		price.setCostPriceList(list);
		price.setProduct(new Product(23001));
		price.setPrice(9.5);
		long priceID = proxy.getPlantMgr().genericCreate(price);

		SelectionCriteria sc = new SelectionCriteria();
		// The same criteria serve again below, after the price is changed.
		sc.addCondition("COSTPRICELIST_ID", 1, Long.valueOf(listID), 9);
		ArrayList shown = proxy.getPlantMgr().getCostPriceListDetails(sc);
		assertEquals(1, shown.size());
		CostPriceListDetail row = (CostPriceListDetail) shown.get(0);
		// The row comes back filled beyond what was saved: code and description of product J23001,
		// and code E23 of the list's currency, both from made(). No size definition was set, so
		// that stays null.
		assertEquals("J23001", row.getProduct().getCode());
		assertEquals("Work jacket", row.getProduct().getDescription());
		assertEquals("E23", row.getCostPriceList().getCurrency().getCode());
		assertNull(row.getSizeDefinition());
		assertTrue(proxy.getPlantMgr().existsCostPriceListDetail(listID));

		CostPriceListDetail loaded = (CostPriceListDetail) proxy.getPlantMgr().genericLoad(priceID, CostPriceListDetail.class);
		loaded.setPrice(11.25);
		proxy.getPlantMgr().genericUpdate(loaded);
		// Compared with a tolerance of 0.0001 because the price is a double.
		assertEquals(11.25, ((CostPriceListDetail) proxy.getPlantMgr().getCostPriceListDetails(sc).get(0)).getPrice(), 0.0001);

		// the list removed (CostPriceListTable's Delete) takes its prices with it
		proxy.getPlantMgr().genericDelete(listID, CostPriceList.class);
		// Once the list is deleted, no detail is left for its ID.
		assertFalse(proxy.getPlantMgr().existsCostPriceListDetail(listID));
	}

	/** Add in the cost price list window, after a list with prices was shown, starts with no prices and merchandise prices. */
	@Test
	void aCostPriceListAddedAfterAnotherStartsWithoutItsPrices() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		obvatia.swing.ABSSettings.getInstance();
		CostPriceList list = new CostPriceList();
		list.setCode("CPL23002");
		list.setCurrency(new Currency(23001));
		long listID = proxy.getPlantMgr().genericCreate(list);
		list.setID(listID);
		CostPriceListDetail price = new CostPriceListDetail();
		price.setCostPriceList(list);
		price.setProduct(new Product(23001));
		price.setPrice(10.25);
		proxy.getPlantMgr().genericCreate(price);

		// The screen is built with null, and its private detailTable field is read by reflection
		// so the test can count the rows of the price table the window shows.
		obvatia.forms.plant.JCostPriceList screen = new obvatia.forms.plant.JCostPriceList(null);
		java.lang.reflect.Field field = obvatia.forms.plant.JCostPriceList.class.getDeclaredField("detailTable");
		field.setAccessible(true);
		obvatia.swing.JABSTablePanel prices = (obvatia.swing.JABSTablePanel) field.get(screen);
		// Mode 2 with the stored list shows its one price. Mode 1 with a new CostPriceList must
		// then empty the table and reset the price type to 1, not keep the rows of the list shown
		// before.
		screen.setMode(2);
		screen.displayObject(screen.load(listID));
		assertEquals(1, prices.getTableModel().getRowCount());
		screen.setMode(1);
		screen.displayObject(new CostPriceList());
		assertEquals(0, prices.getTableModel().getRowCount());
		assertEquals(1, screen.getPriceType());
		// The list is removed at the end, and with it its price, as the previous test shows.
		proxy.getPlantMgr().genericDelete(listID, CostPriceList.class);
	}

	/**
	 * A compartment of a stored machine opens on its own in the compartment screen (JMachineCompartment) with its
	 * load limits, which that screen changes and the machine saves.
	 */
	@Test
	void aCompartmentOpensWithItsLoadLimits() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// This test does not use made(); the machine comes from MachineTest.newMachine and is
		// stored, then loaded so its compartment IDs are known.
		long id = proxy.getHelperMgr().genericCreate(MachineTest.newMachine("M23001"));
		Machine machine = (Machine) proxy.getHelperMgr().genericLoad(id, Machine.class);
		// Only the first compartment is used; the stored machine gives it one load limit, as the
		// next assertion expects.
		long compartmentID = ((MachineCompartment) machine.getAllMachineCompartment().get(0)).getID();

		MachineCompartment compartment = (MachineCompartment) proxy.getHelperMgr().genericLoad(compartmentID, MachineCompartment.class);
		assertEquals(1, compartment.getAllMachineCompartmentLimit().size());
		// A second limit, colour 00FF00 from weight 30 upward, is added to the compartment loaded
		// on its own.
		MachineCompartmentLimit limit = new MachineCompartmentLimit();
		limit.setColor("00FF00");
		limit.setLowerWeightLimit(30);
		compartment.getAllMachineCompartmentLimit().add(limit);
		// The machine's compartment list is replaced by one holding just that compartment before
		// the machine is updated, since the limits are saved through the machine. Reloading the
		// compartment then shows 2 limits.
		ArrayList compartments = new ArrayList();
		compartments.add(compartment);
		machine.setAllMachineCompartment(compartments);
		proxy.getHelperMgr().genericUpdate(machine);
		assertEquals(2, ((MachineCompartment) proxy.getHelperMgr().genericLoad(compartmentID, MachineCompartment.class)).getAllMachineCompartmentLimit().size());
	}

	/**
	 * The activities of a business unit show with the activity's description; the business unit that invoices an
	 * activity is chosen and saved with the business unit.
	 */
	@Test
	void anActivityOfABusinessUnitGetsItsInvoicingUnit() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		// Business unit 23001 and its one activity GAR23001 come from made(); 'Garments' is
		// language 1's row in ACTIVITY_DESC.
		BusinessUnit bu = (BusinessUnit) proxy.getPlantMgr().genericLoad(23001, BusinessUnit.class);
		BusinessUnitActivities activity = (BusinessUnitActivities) bu.getAllActivities().get(0);
		assertEquals("GAR23001", activity.getCode());
		assertEquals("Garments", activity.getDescription(new Language(1)).getDescription());
		assertNull(activity.getInvoicedbyBussinesUnit());

		// Business unit 1 becomes the invoicing unit and the activity is flagged 'U', then the
		// whole business unit is updated. The reload shows that unit by its code BU01.
		activity.setInvoicedbyBussinesUnit(new BusinessUnit(1));
		activity.setDbFlag('U');
		proxy.getPlantMgr().genericUpdate(bu);
		BusinessUnit stored = (BusinessUnit) proxy.getPlantMgr().genericLoad(23001, BusinessUnit.class);
		assertEquals("BU01", ((BusinessUnitActivities) stored.getAllActivities().get(0)).getInvoicedbyBussinesUnit().getCode());
	}

	/**
	 * The activities of a customer (CustomerActivitiesTable) show with their business units; an activity gets another
	 * invoicing business unit, chosen from the units that have the activity.
	 */
	@Test
	void anActivityOfACustomerGetsAnotherInvoicingUnit() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		made();
		// A customer activity for activity 23001 and customer 23001, processed and invoiced by
		// business unit 1, inserted directly.
		sql("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (23001, 23001, 1, 1)");
		ArrayList rows = proxy.getCustomerMgr().getAllCustomerActivitiesExtraInfo(23001);
		assertEquals(1, rows.size());
		CustomerActivities activity = (CustomerActivities) rows.get(0);
		assertEquals("BU01", activity.getInvoiceBusinessUnit().getCode());

		SelectionCriteria sc = new SelectionCriteria();
		// Only BU23001 holds activity 23001, through the BUSINESSUNITACTIVITIES row made()
		// inserted, so the list has one entry.
		sc.addCondition("activity_id", 1, Long.valueOf(23001), 9);
		ArrayList units = proxy.getPlantMgr().genericGetAll(sc, BusinessUnit.class);
		assertEquals(1, units.size());
		activity.setInvoiceBusinessUnit((BusinessUnit) units.get(0));
		// Only the invoicing unit changes: after the reload it is BU23001, while processing stays
		// with BU01.
		proxy.getCustomerMgr().genericUpdate(activity);
		CustomerActivities stored = (CustomerActivities) proxy.getCustomerMgr().getAllCustomerActivitiesExtraInfo(23001).get(0);
		assertEquals("BU23001", stored.getInvoiceBusinessUnit().getCode());
		assertEquals("BU01", stored.getProcessBusinessUnit().getCode());
	}
}
