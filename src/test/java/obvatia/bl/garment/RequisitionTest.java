/*
 * Drives the stock-room purchasing flow end to end against a running application server and its
 * database: hand-made requisitions, their aggregation, their move to another supplier product, and
 * their conversion to purchase orders, plus generated requisitions, generated requests, dispensers
 * and screen mappings. supplierTerms() seeds one shared set of rows under fixed IDs (mostly 21001)
 * once per JVM, and every test calls RunningServer.admin() and then supplierTerms() before
 * anything else. value() reads back a single number with plain SQL, so the assertions check what
 * the server actually stored. Tests that add their own stock rooms use separate ID ranges (54001,
 * 107001, 94101 to 94301) so their rows never collide with the seed or with each other. Because
 * several tests share stock room 21001, each one either deletes its requisitions first or records
 * the existing IDs before adding its own.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * Purchase requisitions of a stock room, as JPurchaseRequisition and its windows work with them: a requisition made
 * up by hand (JPurchasingRequisition in JMakeUpPurchaseRequisition), summed per ordering terms on the aggregate tab,
 * moved to another product of the supplier (JAlternativeSupplierProduct) and made into a purchase order (Generate
 * purchase orders); and a ship-to address typed on a new purchase order (JPurchaseOrder).
 */
class RequisitionTest {

	/** stock room, supplier, jacket and its size; supplier products sizes 21001 (used) and 21003 (the alternative) */
	static final long STOCKROOM = 21001, SUPPLIER = 21001, JACKET = 21001, SIZE = 21001, USED = 21001, ALTERNATIVE = 21003;

	/**
	 * Set only after the last seed insert has run. The inserts use fixed IDs, so running them a
	 * second time would try to add the same keys again. If an insert throws, the flag stays false
	 * and the next caller starts again from the first insert.
	 */
	private static boolean made;

	/**
	 * Returns the first column of the first row as a long, or -1 when the query yields no row. An
	 * SQL NULL, such as a sum over no rows, reads as 0 through getLong, not -1. Only the first row
	 * is read, so callers write queries that return exactly one row.
	 */
	private static long value(String sql) throws Exception {
		// Each call opens its own connection. Try-with-resources closes the result set, statement
		// and connection even when the query throws.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/**
	 * The stock room with its legal entity, the supplier's two products of the jacket with their ordering and price
	 * terms (as the supplier screens keep them) and the purchase priority of all categories (JOrderPriority).
	 */
	static synchronized void supplierTerms() throws Exception {
		// Later callers return here at once, so every test can call this first without seeding
		// twice. The method is synchronized, so the check and the flag cannot interleave between
		// threads.
		if (made)
			return;
		// Called before the inserts, just as each test calls it first. Its returned proxy is not
		// used here.
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Currency 21001 is the one the supplier row below and madeUp's supplier currency
			// refer to.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (21001, 'EUR', 'Euro', 2, 1)");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (21001, 'GAR21001')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (21001, 'JKT21001', 21001)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (21001, 'M21', 'Medium', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (21001, 'M21', 21001)");
			// The jacket's PRODUCT_DESC in language 1 is the description the purchase request grid
			// test expects once it sets language 1.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE, TYPEOFMERCHANDISE) values (21001, 'J21001', 21001, 'Y', 1)");
			st.execute("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (21001, 1, 'Work jacket')");
			// Link ID equals the product ID, which is why the order line query can match
			// PRODUCT_LINK_ID against JACKET.
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (21001, 'J21001', 21001)");
			st.execute("insert into PRODUCT_LINK_DESC (PRODUCT_LINK_ID, LANGUAGE_ID, DESCRIPTION) values (21001, 1, 'Work jacket')");
			// Ties the jacket to the single seeded size. Every supplier size and stock definition
			// below relies on this product-size pair.
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (21001, 21001, 1)");
			// The supplier's active period covers any test date. Its currency is the one seeded
			// above.
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (21001, 'Textiles Ltd', 21001, 0, 21001, DATE '2000-01-01', DATE '2999-12-31')");
			// Serves both as the legal entity's address and as the delivery address of every stock
			// room these tests create.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (21001, 'Mill Road', '4', '1000', 'Ghent')");
			st.execute("insert into LEGALENTITY (LEGALENTITY_ID, CODE, NAME, LEGALNAME, ADDRESS_ID) values (21001, 'LE21001', 'Laundry Ltd', 'Laundry Ltd', 21001)");
			// The employee in plant 1 who is the responsible employee of every stock room these
			// tests create.
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) values (21001, 1, 21001, 'Stock keeper', DATE '2000-01-01', DATE '2999-12-31')");
			// Managed by business unit 1 with legal entity 21001. madeUp copies this legal entity
			// from the loaded stock room onto each requisition.
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) "
					+ "values (21001, 'SR21001', 'Main stock', 1, 21001, 21001, 21001)");
			// the supplier's jacket (TX-JKT, 5 days, 12.50) and the heavy one (TX-JKT2, 9 days, 14.00), terms per size
			for (long id : new long[] { USED, ALTERNATIVE }) {
				// The used product gets 5 days, matching the 5 days madeUp sets on its
				// requisitions. The alternative gets 9.
				int days = id == USED ? 5 : 9;
				// Each supplier product reuses its own ID for its size, ordering-term and
				// price-term rows. Product 21003 therefore chains to size 21003 and terms 21003,
				// which is why the alternative test can compare all three requisition columns with
				// ALTERNATIVE.
				st.execute("insert into AGGSUPPLIERPRODUCT (AGGSUPPLIERPRODUCT_ID, SUPPLIER_ID, CODE, DESCRIPTION, ORDERTERMSLEVEL, PRICETERMSLEVEL, CODEUNIQUELY, PREWASH, DATEACTIVE, DATEINACTIVE) "
						+ "values (" + id + ", 21001, '" + (id == USED ? "TX-JKT" : "TX-JKT2") + "', 'Jacket', 3, 3, 0, 0, DATE '2000-01-01', DATE '2999-12-31')");
				// Order and price terms level 3 is repeated on the size. It matches the level 3
				// that madeUp and the aggregation calls use.
				st.execute("insert into AGGSUPPLIERPRODUCTSIZE (AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, SIZEDEFINITION_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL) "
						+ "values (" + id + ", " + id + ", 21001, 3, 3)");
				// Minimum order quantity and package quantity are both 1.
				st.execute("insert into AGGSUPPLIERORDERINGTERMS (AGGSUPPLIERORDERINGTERMS_ID, SUPPLIERORDERINGTERMS_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERTERMSLEVEL, DELIVERYDAYS, MINORDERQUANTITY, PACKAGEQUANTITY, STARTDATE) "
						+ "values (" + id + ", " + id + ", " + id + ", 3, " + days + ", 1, 1, DATE '2000-01-01')");
				// Prices 12.5 and 14. The tests compare PURCHASEPRICE * 100 (1250 and 1400)
				// because value() returns a long.
				st.execute("insert into AGGSUPPLIERPRICETERMS (AGGSUPPLIERPRICETERMS_ID, SUPPLIERPRICETERMS_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERQUANTITY, STARTDATE, PRICETERMSLEVEL, DELIVERYDAYS, PREWASH, CODEUNIQUELY, PURCHASEPRICE) "
						+ "values (" + id + ", " + id + ", " + id + ", 1, DATE '2000-01-01', 3, " + days + ", 0, 0, " + (id == USED ? "12.5" : "14") + ")");
				// Links both supplier sizes to the jacket and its size. This is what gives
				// getAllAggSupplierProductsForProductSize its two rows.
				st.execute("insert into PRODSIZEAGGSUPPLPRODSIZE (PRODSIZEAGGSUPPLPRODSIZE_ID, AGGSUPPLIERPRODUCTSIZE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (" + id + ", " + id + ", 21001, 21001)");
			}
			// Default priority for purchase category 1 (DEFAULTFORCATEGORY 'Y'), the one
			// ordersNeedTheDefaultPriorityOfTheirCategory finds by ID 21001.
			st.execute("insert into ORDERPRIORITY (ORDERPRIORITY_ID, ACTIVE, DEFAULTFORCATEGORY, DEFAULTFORREPLACEMENT, PURCHASECATEGORY, SEQUENCENUMBER, STANDARDPRIORITY, CODE, FACTORYDESCRIPTION, PRIORITYCODE, ORDERTYPE) "
					+ "values (21001, 'Y', 'Y', 'N', 1, 21, 'N', 'ALL21', 'All categories', 'ALL21', 2)");
		}
		// Set last, so a failure in any insert leaves the seed to be retried.
		made = true;
	}

	/** A requisition of the jacket as JPurchasingRequisition maps a new one (ordering terms of the aggregate row). */
	static PurchaseRequisition madeUp(ProxyAppServer proxy, int quantity) throws Exception {
		// Callers ignore the returned object and find the new row by comparing requisition lists
		// before and after.
		PurchaseRequisition pr = new PurchaseRequisition();
		pr.setID(-1);
		pr.setPreWash(0);
		// Supplier product size and ordering terms both point at USED. The aggregate tab groups on
		// these ordering terms, which the tests check equal USED.
		pr.setAggSupplierProductSize(new AggSupplierProductSize(USED));
		pr.setProduct(new Product(JACKET));
		pr.setSizeDefinition(new SizeDefinition(SIZE));
		// Grade 1, the same grade the stock reservation rows in the other tests use.
		pr.setRequestedGrade(new QualityGrade(1));
		pr.setQtyToOrder(quantity);
		pr.setSupplierdeliverydays(5);
		// Loaded from the server rather than built from its ID, so its legal entity is filled in
		// for the next line.
		StockRoom stockRoom = (StockRoom) proxy.getStockRoomMgr().genericLoad(STOCKROOM, StockRoom.class);
		pr.setStockRoom(stockRoom);
		pr.setLegalEntity(stockRoom.getLegalEntity());
		pr.setSupplier(new Supplier(SUPPLIER));
		pr.getSupplier().setCurrency(new Currency(21001));
		pr.setSupplierOrderingTerms(new AggSupplierOrderingTerms(USED));
		pr.getSupplierOrderingTerms().setOrderTermsLevel(3);
		// The USED price term's 12.5. The generated order line is later checked for 1250.
		pr.setPurchasePrice(12.5);
		pr.setPurchaseCategory(5);
		// Today plus the 5 delivery days set above. The requested date is the same day.
		pr.setExpectedDeliveryDate(ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 5));
		pr.setRequestedDeliveryDate(pr.getExpectedDeliveryDate());
		proxy.getStockRoomMgr().saveManualPurchaseRequisition(pr, false, false);
		return pr;
	}

	/**
	 * Lists every requisition of stock room STOCKROOM. Since all requisition tests share that
	 * stock room, the list can hold rows left by other tests.
	 */
	static ArrayList<PurchaseRequisition> requisitions(ProxyAppServer proxy) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(STOCKROOM), 9);
		return proxy.getGarmentMgr().getAllPurchaseRequisitions(sc);
	}

	/**
	 * A requisition made up by hand shows summed on the aggregate tab (level supplier product size); Generate
	 * purchase orders makes it into an order waiting for approval with a line of its quantity and price, and the
	 * requisition is gone.
	 */
	@Test
	void aRequisitionMadeUpByHandBecomesAPurchaseOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		// Removes any earlier requisitions of the stock room, so the aggregate and the order below
		// hold only the two made here.
		for (PurchaseRequisition old : requisitions(proxy))
			proxy.getGarmentMgr().genericDelete(old.getID(), PurchaseRequisition.class);
		// Two requisitions on the same ordering terms, 6 and 4, so the aggregate row must show 6 +
		// 4 = 10.
		madeUp(proxy, 6);
		madeUp(proxy, 4);

		// Level 3 is the seeded ORDERTERMSLEVEL. A level that matched no seed row would give no
		// rows here.
		ArrayList rows = proxy.getGarmentMgr().getAggregatedPurchaseRequisitions(STOCKROOM, -1, 3);
		// Both requisitions share terms USED, so they collapse into one row.
		assertEquals(1, rows.size());
		DTOSupplierOrderingTerm row = (DTOSupplierOrderingTerm) rows.get(0);
		assertEquals(USED, row.getAggSupplierOrderingTermsID());
		assertEquals(10, row.getQtyOrdered());

		ArrayList<PurchaseRequisition> selected = requisitions(proxy);
		assertEquals(2, selected.size());
		// Both requisitions have the same supplier, so a single order is expected.
		ArrayList<PurchaseOrderHeader> orders = proxy.getStockRoomMgr().generatePurchaseOrdersFromPRequisions(selected, true);
		assertEquals(1, orders.size());
		long order = orders.get(0).getID();
		assertEquals(SUPPLIER, value("select SUPPLIER_ID from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = " + order));
		assertEquals(PurchaseOrderTest.statusID("PO", "05"), value("select STATUS_ID from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = " + order));
		// Sums over every jacket line, so the check holds whether the 10 land on one line or two.
		assertEquals(10, value("select sum(QUANTITYORDERED) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = " + order + " and PRODUCT_LINK_ID = " + JACKET));
		// Both lines carry 12.5, so the maximum price times 100 is 1250.
		assertEquals(1250, value("select max(PURCHASEPRICE * 100) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = " + order));
		// The requisitions are consumed by order generation, so none remain for the stock room.
		assertTrue(requisitions(proxy).isEmpty());
	}

	/**
	 * Without a default purchase priority for its category the screen refuses to make orders ("Order priority
	 * missing"): the lookup finds the priority of category 1 and none of a category without one.
	 */
	@Test
	void ordersNeedTheDefaultPriorityOfTheirCategory() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		// Category 1 has the seeded priority with ID 21001.
		assertEquals(21001, proxy.getStockRoomMgr().getDefaultPriorityForPurchaseOrderCategory(1).getID());
		// No priority was seeded for category 9, and the lookup returns null.
		assertNull(proxy.getStockRoomMgr().getDefaultPriorityForPurchaseOrderCategory(9));
	}

	/**
	 * The requisition moved to the supplier's other jacket takes that product's ordering and price terms; choosing
	 * the product it has already is refused by the screen before it asks the server.
	 */
	@Test
	void aRequisitionMovesToAnAlternativeSupplierProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		// IDs present before the new requisition. The test then works whatever other tests left
		// behind.
		ArrayList<Long> before = new ArrayList<>();
		for (PurchaseRequisition r : requisitions(proxy))
			before.add(r.getID());
		madeUp(proxy, 3);
		// the new requisition as the screen's table shows it
		PurchaseRequisition shown = null;
		// The one requisition missing from the snapshot is the new one. If several were new, the
		// last one listed would win.
		for (PurchaseRequisition r : requisitions(proxy))
			if (!before.contains(r.getID()))
				shown = r;
		assertNotNull(shown);
		assertEquals(USED, shown.getAggSupplierProductSize().getID());

		// the lower table: the supplier's products of the requisition's jacket and size, with their size
		ArrayList<DTOSupplierPerProductSizes> products = proxy.getProductMgr().getAllAggSupplierProductsForProductSize(JACKET, SIZE,
				ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), false, SUPPLIER);
		// Both seeded supplier sizes link to the jacket and size. Their order is not fixed, so
		// ALTERNATIVE may sit in either position.
		assertEquals(2, products.size());
		assertTrue(products.get(0).getId() == ALTERNATIVE || products.get(1).getId() == ALTERNATIVE);

		proxy.getStockRoomMgr().selectPurchaseRequisitionAlternativeSupplierProduct(shown, ALTERNATIVE);
		// Shared tail of the queries below, all reading the moved requisition's row.
		String where = " from PURCHASEREQUISITION where PURCHASEREQUISITION_ID = " + shown.getID();
		// Size, ordering terms and price terms all become 21003 because the seed gives every row
		// of the alternative the same ID.
		assertEquals(ALTERNATIVE, value("select AGGSUPPLIERPRODUCTSIZE_ID" + where));
		assertEquals(ALTERNATIVE, value("select SUPPLIERORDERINGTERMS_ID" + where));
		assertEquals(ALTERNATIVE, value("select SUPPLIERPRICETERMS_ID" + where));
		// The alternative's price of 14 gives 14 * 100 = 1400.
		assertEquals(1400, value("select PURCHASEPRICE * 100" + where));
		// Runs only when every assertion above passed. Any leftover is cleared by the delete loop
		// of aRequisitionMadeUpByHandBecomesAPurchaseOrder.
		proxy.getGarmentMgr().genericDelete(shown.getID(), PurchaseRequisition.class);
	}

	/**
	 * A garment dispenser of a customer, made and changed as JCustomerGarmentDispenser saves it: its description is
	 * kept with it (the scan and work order screens show it).
	 */
	@Test
	void aGarmentDispenserKeepsItsDescription() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		GarmentDispenser dispenser = new GarmentDispenser();
		dispenser.setCode("B21001");
		dispenser.setDescription("Bank one");
		dispenser.setDispenserNumber(7);
		dispenser.setInterfaceType(1);
		dispenser.setSortAddress1("Hall A");
		dispenser.setUsedForPool(true);
		// genericCreate returns the new ID, which is put on the object so the load and update
		// below address the stored row.
		dispenser.setID(proxy.getGarmentMgr().genericCreate(dispenser));

		// Reloaded from the server, so the assertions see what was persisted, not the local
		// object.
		GarmentDispenser stored = (GarmentDispenser) proxy.getGarmentMgr().genericLoad(dispenser.getID(), GarmentDispenser.class);
		assertEquals("B21001", stored.getCode());
		assertEquals("Bank one", stored.getDescription());
		assertTrue(stored.isUsedForPool());
		// The description and second sort address are changed on the loaded copy, then checked
		// again after one more reload.
		stored.setDescription("Bank one, hall A");
		stored.setSortAddress2("Row 2");
		proxy.getGarmentMgr().genericUpdate(stored);
		stored = (GarmentDispenser) proxy.getGarmentMgr().genericLoad(dispenser.getID(), GarmentDispenser.class);
		assertEquals("Bank one, hall A", stored.getDescription());
		assertEquals("Row 2", stored.getSortAddress2());
	}

	/**
	 * A ship-to address typed on a new purchase order (ship-to 3; JPurchaseOrder makes it with the order's ID -1 and
	 * flags it 'I') is stored with the order on its first save.
	 */
	@Test
	void aShipToAddressOfANewOrderIsStoredOnTheFirstSave() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		PurchaseOrderHeader po = new PurchaseOrderHeader();
		// ID -1, the same value the address info below is built with.
		po.setID(-1);
		po.setStatus(new Status(PurchaseOrderTest.statusID("PO", "05")));
		po.setBusinessUnit(new BusinessUnit(1));
		po.setStockRoom(new StockRoom(STOCKROOM));
		po.setSupplier(new Supplier(SUPPLIER));
		po.setCurrency(new Currency(21001));
		Date today = new Date(System.currentTimeMillis());
		po.setOrderDate(today);
		po.setRequestedDate(ABSUtil.getDatePlusDays(today, 1));
		po.setOrigin(2);
		// Export, confirm and approval dates get ABSUtil's maximum date rather than being left
		// null.
		po.setExportDate(ABSUtil.getABSMaxDate());
		po.setConfirmDate(ABSUtil.getABSMaxDate());
		po.setApprovalDate(ABSUtil.getABSMaxDate());
		po.setShipTo(3);
		// Built while the header's ID is still -1, so the address can only be tied to the order
		// when genericCreate stores both together.
		po.setPurchaseOrderAddressInfo(new PurchaseOrderAddressInfo(po.getID()));
		po.getPurchaseOrderAddressInfo().setDbFlag('I');
		po.getPurchaseOrderAddressInfo().setName("Site 21001");
		po.getPurchaseOrderAddressInfo().setCity("Bruges");
		// The returned ID replaces -1 so the load below finds the new order.
		po.setID(proxy.getGarmentMgr().genericCreate(po));

		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals(3, stored.getShipTo());
		// The address must come back with the header, not only the ship-to code.
		assertNotNull(stored.getPurchaseOrderAddressInfo());
		assertEquals("Site 21001", stored.getPurchaseOrderAddressInfo().getName());
		assertEquals("Bruges", stored.getPurchaseOrderAddressInfo().getCity());
	}

	/**
	 * Generate purchase requisitions (GeneratePurchaseRequisitionForm) on a stock room below its minimum first makes the
	 * stock replenishment work order; its line takes the seeded finishing method of stock replenishment, so the work order
	 * screen can load it (without one the line kept -1 and opening the order ended in "Database error 1403").
	 */
	@Test
	void aReplenishmentLineHasTheSeededFinishingMethod() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The reason code flagged for stock replenishment that the generated work order can
			// use.
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE, STOCKREPLENISHMENTREASON) values (54001, 'REPL54', 'Y')");
			// Stock room 54001 reuses the seeded address, employee and legal entity.
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) values (54001, 'SR54001', 'Replenished', 1, 21001, 21001, 21001)");
			// Minimum of 6 new jackets, 0 used, with supplier 21001 as default.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED)"
					+ " values (54001, 54001, 21001, 21001, 'N', 21001, 6, 0)");
			// Grade 1 with nothing in stock, so the shortfall equals the whole minimum of 6.
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (54001, 54001, 1, 0)");
		}
		SelectionCriteria sc = new SelectionCriteria();
		// Limits the run to stock room 54001, so other stock rooms' definitions are not processed.
		sc.addCondition("stockRoom", 1, Long.valueOf(54001), 9);
		proxy.getStockRoomMgr().generatePurchaseRequisitions(new CallbackObject("requisitions54001"), sc);
		// Counts only lines whose finishing method has code FOLD, so the 6 must land on such
		// lines. With none, the sum is NULL, value() returns 0 and the assertion fails.
		assertEquals(6, value("select sum(WOL.QUANTITYORDERED) from WORKORDER WO, WORKORDERLINE WOL, FINISHINGMETHOD FM where WOL.WORKORDER_ID = WO.WORKORDER_ID"
				+ " and WO.PROCESSINGSTOCKROOM_ID = 54001 and FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID and FM.CODE = 'FOLD'"));
	}

	/**
	 * Generate purchase requests (GeneratePurchaseRequestForm) on minimum stock: a jacket of a stock room below its
	 * minimum of new garments gets a request for the missing quantity in the first new grade. The run reads the first
	 * used grade beside it (the seed's USED) and logs each request with its supplier and size.
	 */
	@Test
	void purchaseRequestsAreGeneratedForStockBelowItsMinimum() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A product of its own, with no description or link rows, so the log line's empty
			// column sits next to its code.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE, TYPEOFMERCHANDISE) values (107001, 'J107001', 21001, 'Y', 1)");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) values (107001, 'SR107001', 'Minimum stock', 1, 21001, 21001, 21001)");
			// Minimum of 5 new with 0 in stock (grade 1 below), so the request should be for 5.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED)"
					+ " values (107001, 107001, 107001, 21001, 'N', 21001, 5, 0)");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (107001, 107001, 1, 0)");
		}
		StockRoom stockRoom = (StockRoom) proxy.getStockRoomMgr().genericLoad(107001, StockRoom.class);
		// The call returns true when the run completes. Its many option arguments are passed as
		// the purchase request form passes them.
		assertTrue(proxy.getGarmentMgr().generatePurchaseRequests(new CallbackObject("requests107001"), stockRoom, true, false, -1, -1, -1, null, null,
				null, null, 1, null, false, false, false, null, -1, false));
		// One request row for grade 1 carrying the full shortfall of 5.
		assertEquals(5, value("select QUANTITYTOORDER from PURCHASEREQUEST where STOCKROOM_ID = 107001 and PRODUCT_ID = 107001 and REQUESTEDGRADE_ID = 1"));
		// the run's log names the request's supplier number, product, size and grade
		String log = "";
		// Takes the messages that the run posted under the same name given to its CallbackObject.
		for (CallbackObject.Message message : CallbackManager.getInstance().getCallbackObject("requests107001").takeMessages())
			log += message.getText() + "\n";
		// Tab-separated fields: supplier number 21001, product code, an empty column, size code
		// and grade. The whole log is the failure message.
		assertTrue(log.contains("21001\tJ107001\t\tM21\tNEW"), log);
	}

	/**
	 * Generate purchase requests on minimum stock with the seeded DEFPREQSUPPLIERPRIORITY (0): the request takes the
	 * supplier product of the stock definition's default supplier (SUPPLIERPRODUCT per size, README), so the
	 * Purchasing screen shows its supplier and price, and Process to PO for approval makes the order for that supplier
	 * (before, the setting missing read -1: "Suppl not found" and a request without supplier).
	 */
	@Test
	void aGeneratedPurchaseRequestTakesTheDefaultSuppliersProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The product names supplier 21001, the same supplier as its stock definition's
			// default supplier.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE, TYPEOFMERCHANDISE, SUPPLIER_ID) values (94201, 'T94201', 21001, 'Y', 1, 21001)");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (94201, 'T94201', 94201)");
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (94201, 21001, 1)");
			// Supplier product 94201 with minimum order quantity and box quantity of 1. The size
			// link and price rows below complete it.
			st.execute("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, PRODUCT_ID, SUPPLIERPRODUCTCODE, ACTIVE, BOXQUANTITY, MINORDERQTY, DELIVERYDAYS, PACKING) values (94201, 21001, 94201, 'TX-TUN', 'Y', 1, 1, 5, 1)");
			st.execute("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (94201, 94201, 94201, 21001)");
			st.execute("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) values (94201, 94201, DATE '2000-01-01', 12.5)");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) values (94201, 'SR94201', 'Tunic stock', 1, 21001, 21001, 21001)");
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED)"
					+ " values (94201, 94201, 94201, 21001, 'N', 21001, 6, 0)");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (94201, 94201, 1, 0)");
		}
		StockRoom stockRoom = (StockRoom) proxy.getStockRoomMgr().genericLoad(94201, StockRoom.class);
		assertTrue(proxy.getGarmentMgr().generatePurchaseRequests(new CallbackObject("requests94201"), stockRoom, true, false, -1, -1, -1, null, null,
				null, null, 1, null, false, false, false, null, -1, false));
		// The request carries the default supplier and, in the next check, its supplier product.
		assertEquals(SUPPLIER, value("select SUPPLIER_ID from PURCHASEREQUEST where STOCKROOM_ID = 94201"));
		assertEquals(94201, value("select SUPPLIERPRODUCT_ID from PURCHASEREQUEST where STOCKROOM_ID = 94201"));

		// the requests as the Purchase request tab loads them (PurchaseRequestTable.getCollection)
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(94201), 9);
		// Also loads each request's supplier product, as the tab does, before the requests are
		// passed to order creation.
		sc.addCondition("selectAlsoSupplierProduct", 1, Boolean.TRUE, 9);
		ArrayList orders = proxy.getGarmentMgr().createPurchaseOrders(proxy.getGarmentMgr().genericGetAll(sc, PurchaseRequest.class), 2);
		// One supplier, so one order, whose header is then checked for that supplier.
		assertEquals(1, orders.size());
		assertEquals(SUPPLIER, value("select SUPPLIER_ID from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = " + ((PurchaseOrderHeader) orders.get(0)).getID()));
	}

	/**
	 * Generate purchase requests a second time after the order made of the first request (Process to PO for approval)
	 * is approved and the minimum raised: the approved order counts as outstanding for the new grade, and the used
	 * grade beside it (the run makes its reservation row) is not requested against the minimum of new garments
	 * (seeded GENPURCHASEREQFORGRADES 0; before, missing, it read -1 and the used grade was requested too, the whole
	 * minimum with "Outst 0").
	 */
	@Test
	void aSecondPurchaseRequestCountsTheApprovedOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Unlike the other test products, this one is seeded with type 2 and explicit
			// passive-stock, grade-defect and lot-number flags.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE, TYPEOFMERCHANDISE, SUPPLIER_ID, RECORDPASSIVESTOCK, USEGRADECATEGORYDEFECT, LOTNUMBERREQUIRED)"
					+ " values (94301, 'T94301', 21001, 'Y', 2, 21001, 'Y', 'N', 'N')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (94301, 'T94301', 94301)");
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (94301, 21001, 1)");
			st.execute("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, PRODUCT_ID, SUPPLIERPRODUCTCODE, ACTIVE, BOXQUANTITY, MINORDERQTY, DELIVERYDAYS, PACKING) values (94301, 21001, 94301, 'TX-TUN3', 'Y', 1, 1, 5, 1)");
			st.execute("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (94301, 94301, 94301, 21001)");
			st.execute("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) values (94301, 94301, DATE '2000-01-01', 12.5)");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) values (94301, 'SR94301', 'Tunic stock', 1, 21001, 21001, 21001)");
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED)"
					+ " values (94301, 94301, 94301, 21001, 'N', 21001, 6, 0)");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (94301, 94301, 1, 0)");
		}
		StockRoom stockRoom = (StockRoom) proxy.getStockRoomMgr().genericLoad(94301, StockRoom.class);
		assertTrue(proxy.getGarmentMgr().generatePurchaseRequests(new CallbackObject("requests94301"), stockRoom, true, false, -1, -1, -1, null, null,
				null, null, 1, null, false, false, false, null, -1, false));
		// The first run asks for the whole minimum of 6, since nothing is in stock or on order.
		assertEquals(6, value("select sum(QUANTITYTOORDER) from PURCHASEREQUEST where STOCKROOM_ID = 94301"));

		// Process to PO for approval (JPurchasing: the requests' priority 2), then Approve and print
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(94301), 9);
		sc.addCondition("selectAlsoSupplierProduct", 1, Boolean.TRUE, 9);
		ArrayList orders = proxy.getGarmentMgr().createPurchaseOrders(proxy.getGarmentMgr().genericGetAll(sc, PurchaseRequest.class), 2);
		// The header is rebuilt from the new order's ID plus its stock room before approval.
		PurchaseOrderHeader header = new PurchaseOrderHeader(((PurchaseOrderHeader) orders.get(0)).getID());
		header.setStockRoom(stockRoom);
		proxy.getGarmentMgr().approvePurchaseOrder(header);
		assertEquals(PurchaseOrderTest.statusID("PO", "10"), value("select STATUS_ID from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = " + header.getID()));
		// Approval records the 6 ordered on the grade 1 reservation row. The second run reads it
		// as outstanding.
		assertEquals(6, value("select QTYNONUNIQUEORDERED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 94301"));

		// the minimum raised to 10: 4 more of the new grade (6 outstanding), nothing of the used one
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update STOCKDEFINITIONPERITEM set MINQTYNEW = 10 where STOCKDEFINITIONPERITEM_ID = 94301");
		}
		// A new callback name keeps this run's messages apart from the first run's.
		assertTrue(proxy.getGarmentMgr().generatePurchaseRequests(new CallbackObject("again94301"), stockRoom, true, false, -1, -1, -1, null, null,
				null, null, 1, null, false, false, false, null, -1, false));
		// New minimum 10 minus 6 outstanding gives 4. The total is 4 rather than 10 only if the
		// first run's 6 no longer appear as requests of this stock room.
		assertEquals(4, value("select sum(QUANTITYTOORDER) from PURCHASEREQUEST where STOCKROOM_ID = 94301"));
		// Exactly one request row for grade 1. With the sum at 4, no quantity went to another
		// grade.
		assertEquals(1, value("select count(*) from PURCHASEREQUEST where STOCKROOM_ID = 94301 and REQUESTEDGRADE_ID = 1"));
	}

	/**
	 * The Purchasing screen's Purchase request tab (PurchaseRequestTable) after Generate purchase requests on minimum
	 * stock: the request's Description column shows the product's description in the user's language (before, blank).
	 */
	@Test
	void thePurchaseRequestGridShowsTheProductsDescription() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		// The settings instance is obtained before its static setters are used.
		obvatia.swing.ABSSettings.getInstance();
		// Language 1 is the language of the jacket's seeded description.
		obvatia.swing.ABSSettings.setCurrentLanguage(new obvatia.bl.customer.Language(1));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) values (94101, 'SR94101', 'Tunic stock', 1, 21001, 21001, 21001)");
			// The seeded jacket in a stock room of its own, short by its minimum of 6.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED)"
					+ " values (94101, 94101, 21001, 21001, 'N', 21001, 6, 0)");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (94101, 94101, 1, 0)");
		}
		StockRoom stockRoom = (StockRoom) proxy.getStockRoomMgr().genericLoad(94101, StockRoom.class);
		assertTrue(proxy.getGarmentMgr().generatePurchaseRequests(new CallbackObject("requests94101"), stockRoom, true, false, -1, -1, -1, null, null,
				null, null, 1, null, false, false, false, null, -1, false));
		// Built without a parent and filled straight from the stock room, so no Purchasing window
		// is needed.
		obvatia.forms.garment.PurchaseRequestTable requests = new obvatia.forms.garment.PurchaseRequestTable(null);
		requests.populate(stockRoom);
		assertEquals(1, requests.getTableModel().getRowCount());
		// Column 1 holds the product code and column 2 its description.
		assertEquals("J21001", requests.getTableModel().getValueAt(0, 1));
		assertEquals("Work jacket", requests.getTableModel().getValueAt(0, 2));
	}

	/**
	 * The stock replenishment order that Generate purchase requisitions makes, opened with Modify, and its line window
	 * (JWorkOrderLine, Ordered items > Add): without the licence module the reason code box lists no stock replenishment
	 * reason, yet it shows the order's and the line it stores takes it (before, the box showed none and "Save and exit"
	 * stored the line without a reason code, after which the order no longer loaded).
	 */
	@Test
	void aReplenishmentLineTakesTheOrdersReasonCodeInItsWindow() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		obvatia.swing.ABSSettings.getInstance();
		// Screens read business unit 1 and workstation 1 from these settings when they load the
		// work order.
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		// the plant's one reason code of stock replenishment, as the Reason code screen stores it (README)
		ReasonCode repl = new ReasonCode();
		repl.setCode("REPL94");
		repl.setGarmentReason(true);
		repl.setStockReplenishmentReason(true);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Clears the replenishment flag on every existing reason code, 54001 included, so the
			// code created next is the only one. The update must run before the create, or it
			// would clear the new code too.
			st.execute("update REASONCODE set STOCKREPLENISHMENTREASON = 'N'");
			// the jacket's flags as the Product screen saves them
			st.execute("update PRODUCT set USEGRADECATEGORYDEFECT = 'N', SHOWONPICKLISTRSC = 'N' where PRODUCT_ID = " + JACKET);
			// Created through the server, so it is stored the way the Reason code screen stores
			// it.
			repl.setID(proxy.getGarmentMgr().genericCreate(repl));
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, RESPONSIBLEEMPLOYEE_ID, LEGALENTITY_ID) values (94102, 'SR94102', 'Replenished', 1, 21001, 21001, 21001)");
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED)"
					+ " values (94102, 94102, 21001, 21001, 'N', 21001, 6, 0)");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (94102, 94102, 1, 0)");
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(94102), 9);
		proxy.getStockRoomMgr().generatePurchaseRequisitions(new CallbackObject("requisitions94102"), sc);
		// The one work order that the run created for stock room 94102.
		long id = value("select WORKORDER_ID from WORKORDER where PROCESSINGSTOCKROOM_ID = 94102");
		long reason = repl.getID();
		// The order itself already carries the new reason code before any window opens.
		assertEquals(reason, value("select REASONCODE_ID from WORKORDER where WORKORDER_ID = " + id));

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		// Loads the order through the presentation object and shows it, then enters Modify as the
		// user would.
		screen.displayObject(screen.load(id));
		form.actionModify();
		obvatia.forms.garment.JWorkOrderLine lineScreen = new obvatia.forms.garment.JWorkOrderLine();
		// The line window reads the order it belongs to from this parent screen.
		lineScreen.setParentPresentationObject((obvatia.swing.JABSPresentationObject) screen);
		lineScreen.setMode(1);
		// A fresh, empty line. Any reason code it ends up with came from the window, not from the
		// line.
		lineScreen.displayObject(new WorkOrderLine());

		assertNotNull(((WorkOrderLine) lineScreen.getCurrentObject()).getReasonCode());
		// The line window hands the order's reason code to the new line.
		assertEquals(reason, ((WorkOrderLine) lineScreen.getCurrentObject()).getReasonCode().getID());
	}

	/**
	 * Duplicate on the requisition window (JPurchasingRequisition, mode 4) of a requisition made up by hand: the copy
	 * takes its product, size and supplier product size (before, the product and size lists were never filled, so
	 * neither was selected and the supplier product size list was emptied).
	 */
	@Test
	void aDuplicatedRequisitionKeepsItsProductSizeAndSupplierProductSize() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierTerms();
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentLanguage(new obvatia.bl.customer.Language(1));
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		ArrayList<Long> before = new ArrayList<>();
		for (PurchaseRequisition r : requisitions(proxy))
			before.add(r.getID());
		// Requisition of 2, found below by comparing IDs with the snapshot.
		madeUp(proxy, 2);
		PurchaseRequisition shown = null;
		for (PurchaseRequisition r : requisitions(proxy))
			if (!before.contains(r.getID()))
				shown = r;
		assertNotNull(shown);
		// The aggregate row for terms USED, given to the window as it would hold it when opened
		// from the aggregate tab.
		DTOSupplierOrderingTerm row = null;
		for (Object o : proxy.getGarmentMgr().getAggregatedPurchaseRequisitions(STOCKROOM, -1, 3))
			if (((DTOSupplierOrderingTerm) o).getAggSupplierOrderingTermsID() == USED)
				row = (DTOSupplierOrderingTerm) o;
		assertNotNull(row);

		obvatia.forms.garment.JPurchasingRequisition screen = new obvatia.forms.garment.JPurchasingRequisition();
		// The private field is set by reflection, since the duplicate mapping reads this row.
		java.lang.reflect.Field dto = obvatia.forms.garment.JPurchasingRequisition.class.getDeclaredField("dtoSupplierOrderingTerm");
		dto.setAccessible(true);
		dto.set(screen, row);
		// Calls the private duplicate mapping with the original, then maps the screen into a new,
		// empty requisition.
		java.lang.reflect.Method duplicate = obvatia.forms.garment.JPurchasingRequisition.class.getDeclaredMethod("mapObjectToScreenDuplicate", PurchaseRequisition.class);
		duplicate.setAccessible(true);
		duplicate.invoke(screen, shown);
		PurchaseRequisition copy = new PurchaseRequisition();
		java.lang.reflect.Method map = obvatia.forms.garment.JPurchasingRequisition.class.getDeclaredMethod("mapScreenToObject", obvatia.bl.PersistentObject.class);
		map.setAccessible(true);
		map.invoke(screen, copy);
		// The original is deleted before the assertions, so it does not stay behind if one of them
		// fails. The copy is never saved.
		proxy.getGarmentMgr().genericDelete(shown.getID(), PurchaseRequisition.class);

		assertNotNull(copy.getProduct());
		// Product, size and supplier product size must all come through the screen's lists
		// unchanged.
		assertEquals(JACKET, copy.getProduct().getID());
		assertNotNull(copy.getSizeDefinition());
		assertEquals(SIZE, copy.getSizeDefinition().getID());
		assertNotNull(copy.getAggSupplierProductSize());
		assertEquals(USED, copy.getAggSupplierProductSize().getID());
	}
}
