/*
 * Integration tests of the purchase order path against a running server. supplierAndStockRoom
 * seeds a supplier, its product link for the jacket, an address and a stock room once. newOrder
 * and newLine then create a header in status 05 and a jacket line through the garment manager.
 * Each test approves, receives, updates the ship-to address or runs the scheduled process, and
 * checks the outcome with direct SQL through value. statusID turns a status type and code into an
 * id, and PurchaseApprovalTest uses it as well. The tests share the 12501 rows and their jacket
 * stock, so stock is checked as a change against a reading taken first.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * A purchase order for a supplier's product, made as JPurchaseOrder and its line screen save it, approved as the
 * approval screen does, and received into the stock room as JReceiveItemsPO books it.
 */
class PurchaseOrderTest {

	/**
	 * The same id, 12501, is used for the supplier, the stock room, the supplier product and the
	 * address.
	 */
	static final long SUPPLIER = 12501, STOCKROOM = 12501;

	/** The jackets on stock in the stock room. */
	private static long jacketsOnStock() throws Exception {
		// Sums QTYNONUNIQUE over the grade reservations of every stock definition of the jacket in
		// this stock room. A sum over no rows is SQL NULL, which getLong reads as 0.
		return value("select sum(r.QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE r, STOCKDEFINITIONPERITEM d"
			+ " where r.STOCKDEFINITIONPERITEM_ID = d.STOCKDEFINITIONPERITEM_ID and d.STOCKROOM_ID = " + STOCKROOM + " and d.PRODUCT_ID = " + WearerTest.jacketID);
	}

	static long statusID(String type, String code) throws Exception {
		// Needs a STATUS row for the type and code pair. The result of rs.next() is not checked,
		// so when no row exists it is getLong that throws.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select STATUS_ID from STATUS where STATUSTYPE = '" + type + "' and CODE = '" + code + "'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static long value(String sql) throws Exception {
		// Unlike the helper in PurchaseApprovalTest there is no -1 fallback. The query must return
		// a row, which count and sum queries always do.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The supplier and the stock room, as the product and stock room screens keep them. */
	static synchronized void supplierAndStockRoom() throws Exception {
		// The customer and jacket are seeded first, because the supplier product row refers to the
		// jacket's id.
		WearerTest.customer();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Only the supplier row is checked, so the other three rows are taken to exist
			// whenever it does. synchronized keeps two tests from inserting the same ids at once.
			if (value("select count(*) from SUPPLIER where SUPPLIER_ID = " + SUPPLIER) > 0)
				return;
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) values (" + SUPPLIER
					+ ", 'Textiles Ltd', 12501, 0, 12001, DATE '2000-01-01', DATE '2999-12-31')");
			// Links the supplier to the jacket as an active product with packing 1 and minimum
			// order quantity 1.
			st.execute("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, PRODUCT_ID, SUPPLIERPRODUCTCODE, ACTIVE, PACKING, MINORDERQTY) values (12501, " + SUPPLIER + ", "
					+ WearerTest.jacketID + ", 'TX-JKT', 'Y', 1, 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (12501, 'Mill Road', '4', '1000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (" + STOCKROOM + ", 'SR12501', 'Main stock', 1, 12501)");
		}
	}

	static PurchaseOrderHeader newOrder(ProxyAppServer proxy) throws Exception {
		return newOrder(proxy, SUPPLIER, STOCKROOM);
	}

	static PurchaseOrderHeader newOrder(ProxyAppServer proxy, long supplierID, long stockRoomID) throws Exception {
		// The order is created in status 05 with origin 2, currency 12001 and a requested date of
		// tomorrow. Line details are updated right after creation, while the order has no lines
		// yet.
		PurchaseOrderHeader po = new PurchaseOrderHeader();
		po.setPurchaseOrderNumber(0);
		po.setStatus(new Status(statusID("PO", "05")));
		po.setBusinessUnit(new BusinessUnit(1));
		po.setStockRoom(new StockRoom(stockRoomID));
		po.setSupplier(new Supplier(supplierID));
		po.setCurrency(new Currency(12001));
		Date today = new Date(System.currentTimeMillis());
		po.setOrderDate(today);
		po.setOrderUser_id(proxy.getSysUserProfile().getID());
		po.setRequestedDate(ABSUtil.getDatePlusDays(today, 1));
		po.setOrigin(2);
		po.setExportDate(ABSUtil.getABSMaxDate());
		po.setConfirmDate(ABSUtil.getABSMaxDate());
		po.setApprovalDate(ABSUtil.getABSMaxDate());
		po.setPurchaseorderType(0);
		po.setOrderPriority(proxy.getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.PURCHASEORDER, false));
		po.setID(proxy.getGarmentMgr().genericCreate(po));
		proxy.getGarmentMgr().updatePurchaseOrderLineDetailsForNewPO(po.getID());
		return po;
	}

	static PurchaseOrderLine newLine(ProxyAppServer proxy, PurchaseOrderHeader po, int quantity) throws Exception {
		// The quantity goes into both the ordered and the ordered-stock fields. The price is 12.5,
		// and the receive and confirmed dates start at the ABS max date.
		PurchaseOrderLine line = new PurchaseOrderLine();
		line.setPurchaseOrderHeader(po);
		line.setProduct(new Product(WearerTest.jacketID));
		line.setSizeDefinition(new SizeDefinition(12001));
		line.setQualityGrade(new QualityGrade(1));
		line.setQuantityOrdered(quantity);
		line.setQuantityOrderedStock(quantity);
		line.setPurchasePrice(12.5);
		line.setLastReceiveDate(ABSUtil.getABSMaxDate());
		line.setConfirmedDate(ABSUtil.getABSMaxDate());
		line.setID(proxy.getGarmentMgr().genericCreate(line));
		return line;
	}

	/**
	 * An internal order (type 1) of the main stock room, confirmed (25) and supplied by another stock room of the unit:
	 * the scheduled process seeded for the plant (process 73) turns it into the stock delivery work order (origin 8) of
	 * the supplying stock room for the internal customer that orders for the main stock room, new (05), with the reason
	 * code named in the setting REASONCODEFORINTERNALPO (System settings, Garment settings), which the receipt of the
	 * order (JReceiveItemsPO.validateInternalPurchaseOrder) looks for.
	 */
	@Test
	void theScheduledProcessMakesTheStockDeliveryOrderOfAConfirmedInternalOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		PurchaseOrderHeader po = newOrder(proxy);
		newLine(proxy, po, 10);
		// The reason code is new for this test. Its code is then written into
		// REASONCODEFORINTERNALPO, both through the configuration manager and into the app
		// server's settings list.
		ReasonCode reason = new ReasonCode();
		reason.setCode("INT45501");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		SystemSetting setting = proxy.getConfigurationMgr().getAllSystemSettings(1, "Garment settings", "REASONCODEFORINTERNALPO", false).get(0);
		setting.setValue("INT45501");
		proxy.getConfigurationMgr().genericUpdate(setting);
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Supplying stock room 45501 reuses the 12501 address. Customer 45501, of type 1,
			// orders for the main stock room.
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (45501, 'SR45501', 'Central stock', 1, 12501)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERTYPE, ORDERINGSTOCKROOM_ID, DEFAULTBUSINESSUNIT_ID) values (45501, 45501, "
					+ "'Main stock room', 1, " + STOCKROOM + ", 1)");
			// The finishing method row is added only when the jacket has none yet. That check
			// makes the statement safe to run again on the same database.
			st.execute("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) select " + WearerTest.jacketID + ", 1 from DUAL where not exists "
					+ "(select 1 from PRODUCTFINISHINGMETHOD where PRODUCT_ID = " + WearerTest.jacketID + ")");
			// This update turns the order into a confirmed (25) internal order supplied by 45501,
			// with PROCESSEDTOWORKORDER 'N' so the process still has it to do.
			st.execute("update PURCHASEORDERHEADER set PURCHASEORDERTYPE = 1, SUPLYINGSTOCKROOM_ID = 45501, PROCESSEDTOWORKORDER = 'N', STATUS_ID = "
					+ statusID("PO", "25") + " where PURCHASEORDERHEADER_ID = " + po.getID());
			// a run of the seeded process of its own, as the scheduler starts one (the seeded plant process runs on its timer)
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (45501, 1, 0, 73, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		PlantProcess process = new PlantProcess(45501);
		// The plant process row is loaded through the IPDPlantProcess bean inside a server
		// transaction. The finally block releases the transaction even if the load throws.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The task runs right here on the test thread. Errors are kept for getException rather
		// than thrown, so the test asserts that getException is null.
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());

		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		// The work order is found by the purchase order number, origin 8 and stock room 45501. The
		// quantity check then expects the 10 jackets of the order's line on lines that carry the
		// configured reason code.
		Status status = proxy.getStockRoomMgr().getWOStatusPerNoOrigin(stored.getPurchaseOrderNumber(), 8, 45501);
		assertEquals("05", status.getCode());
		assertEquals(10, value("select sum(L.QUANTITYORDERED) from WORKORDERLINE L, WORKORDER W where L.WORKORDER_ID = W.WORKORDER_ID and W.ORIGIN = 8 "
				+ "and W.PROCESSINGSTOCKROOM_ID = 45501 and L.REASONCODE_ID = " + reason.getID()));
	}

	/** An order saved on JPurchaseOrder gets its line details with the quantities of its lines. */
	@Test
	void theLineDetailsOfANewOrderHoldTheQuantitiesOfItsLines() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		PurchaseOrderHeader po = newOrder(proxy);
		PurchaseOrderLine line = newLine(proxy, po, 7);
		// Called again now that a line exists. For example, a line of 7 jackets must give details
		// whose QUANTITYORDERED sums to 7.
		proxy.getGarmentMgr().updatePurchaseOrderLineDetailsForNewPO(po.getID());
		assertEquals(7, value("select sum(QUANTITYORDERED) from PURCHASEORDERLINEDETAIL where PURCHASEORDERLINE_ID = " + line.getID()));
	}

	/** Three of the five jackets of a line received (JReceiveItemsPO): the order is partly received (30), not completed. */
	@Test
	void aPartlyReceivedOrderIsNotCompleted() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		PurchaseOrderHeader po = newOrder(proxy);
		PurchaseOrderLine line = newLine(proxy, po, 5);
		ReasonCode reason = new ReasonCode();
		reason.setCode("PO12502");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		// The locations list and the quantities list are paired by position: one entry each here,
		// receiving 3.
		ArrayList locations = new ArrayList();
		locations.add(Long.valueOf(-1L));
		ArrayList quantities = new ArrayList();
		quantities.add(Integer.valueOf(3));
		// The receipt is booked against the supplier, the order id and the line id. Receiving 3 of
		// the 5 ordered must leave quantityReceived at 3 and the order in status 30.
		proxy.getStockRoomMgr().receiveItemIntoStockPO(false, false, null, -1L, STOCKROOM, WearerTest.jacketID, 12001, 1, reason.getID(),
				false, -1L, locations, quantities, false, null, SUPPLIER, false, po.getID(), line.getID(), false, null, null);
		assertEquals(3, ((PurchaseOrderLine) proxy.getGarmentMgr().genericLoad(line.getID(), PurchaseOrderLine.class)).getQuantityReceived());
		assertEquals(statusID("PO", "30"), ((PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class)).getStatus().getID());
	}

	@Test
	void aPurchaseOrderIsMadeApprovedAndReceived() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		PurchaseOrderHeader po = newOrder(proxy);
		PurchaseOrderLine line = newLine(proxy, po, 5);
		// Both ids are positive only if genericCreate returned them.
		assertTrue(po.getID() > 0 && line.getID() > 0);

		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals(SUPPLIER, stored.getSupplier().getID());
		// The stored header is given its lines before approval, which must set status 10 and a
		// number above 0.
		ArrayList lines = new ArrayList();
		lines.add(proxy.getGarmentMgr().genericLoad(line.getID(), PurchaseOrderLine.class));
		stored.setAllPurchaseOrderLines(lines);
		proxy.getGarmentMgr().approvePurchaseOrder(stored);
		stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals(statusID("PO", "10"), stored.getStatus().getID());
		assertTrue(stored.getPurchaseOrderNumber() > 0);

		ReasonCode reason = new ReasonCode();
		reason.setCode("PO12501");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		// Stock is read before the receipt because other tests also put jackets into this stock
		// room.
		long onStock = jacketsOnStock();
		ArrayList locations = new ArrayList();
		locations.add(Long.valueOf(-1L));
		ArrayList quantities = new ArrayList();
		quantities.add(Integer.valueOf(5));
		proxy.getStockRoomMgr().receiveItemIntoStockPO(false, false, null, -1L, STOCKROOM, WearerTest.jacketID, 12001, 1, reason.getID(),
				false, -1L, locations, quantities, false, null, SUPPLIER, false, po.getID(), line.getID(), false, null, null);
		PurchaseOrderLine received = (PurchaseOrderLine) proxy.getGarmentMgr().genericLoad(line.getID(), PurchaseOrderLine.class);
		assertEquals(5, received.getQuantityReceived());
		stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		// Receiving all 5 of the 5 ordered moves the order to 40, unlike the partial receipt that
		// gives 30. The on-order sum is wrapped in nvl so that it reads 0 when no rows match.
		assertEquals(statusID("PO", "40"), stored.getStatus().getID());
		// five more on stock than before (the stock move test keeps jackets in the same stock room)
		assertEquals(onStock + 5, jacketsOnStock());
		// and none of them still on order
		assertEquals(0, value("select nvl(sum(r.QTYNONUNIQUEORDERED), 0) from STOCKRESERVATIONPERGRADE r, STOCKDEFINITIONPERITEM d"
				+ " where r.STOCKDEFINITIONPERITEM_ID = d.STOCKDEFINITIONPERITEM_ID and d.STOCKROOM_ID = " + STOCKROOM + " and d.PRODUCT_ID = " + WearerTest.jacketID));
	}

	/** A ship-to address kept on an order (ship-to 3) as JPurchaseOrder saves it is found again when the order loads. */
	@Test
	void aShipToAddressIsKeptWithTheOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		// The order is reloaded whole before it is changed, so genericUpdate writes a complete
		// header along with the new address.
		PurchaseOrderHeader po = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(newOrder(proxy).getID(), PurchaseOrderHeader.class);
		po.setShipTo(3);
		po.setPurchaseOrderAddressInfo(new PurchaseOrderAddressInfo(po.getID()));
		// The flag 'I' makes genericUpdate insert the address info. Later the flag 'U' updates it
		// and 'D' removes it, after which a load returns null.
		po.getPurchaseOrderAddressInfo().setDbFlag('I');
		po.getPurchaseOrderAddressInfo().setName("Site 12701");
		po.getPurchaseOrderAddressInfo().setCity("Bruges");
		proxy.getGarmentMgr().genericUpdate(po);

		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals("Site 12701", stored.getPurchaseOrderAddressInfo().getName());
		stored.getPurchaseOrderAddressInfo().setDbFlag('U');
		stored.getPurchaseOrderAddressInfo().setCity("Ostend");
		proxy.getGarmentMgr().genericUpdate(stored);
		stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals("Ostend", stored.getPurchaseOrderAddressInfo().getCity());

		// another ship-to choice flags the address 'D': it is removed
		stored.setShipTo(1);
		stored.getPurchaseOrderAddressInfo().setDbFlag('D');
		proxy.getGarmentMgr().genericUpdate(stored);
		stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertNull(stored.getPurchaseOrderAddressInfo());
	}

	/**
	 * A receipt is booked at the value of the stock, as the check-in of a purchase order books it
	 * (CheckInItemsFromPOProcessing.createStockTransaction): the new garments' grade values it at the
	 * purchase price of the stock's default supplier.
	 */
	@Test
	void aReceiptIsBookedAtTheStockValue() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A second supplier, 84001, with a size link and a purchase price of 9.75. It gets its
			// own stock room, 84001, so this receipt makes the only stock definition there.
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) values (84001, 'Weavers Ltd', 84001, 0, 12001,"
					+ " DATE '2000-01-01', DATE '2999-12-31')");
			st.execute("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, PRODUCT_ID, SUPPLIERPRODUCTCODE, ACTIVE, PACKING, MINORDERQTY) values (84001, 84001, "
					+ WearerTest.jacketID + ", 'WV-JKT', 'Y', 1, 1)");
			st.execute("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (84001, 84001, "
					+ WearerTest.jacketID + ", 12001)");
			st.execute("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) values (84001, 84001, DATE '2000-01-01', 9.75)");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (84001, 'SR84001', 'Receipts', 1, 12501)");
		}
		// The order is placed with supplier 84001 for stock room 84001. The line is still priced
		// at 12.5, so the 9.75 expected below can only come from SUPPLIERPRODUCTPRICE.
		PurchaseOrderHeader po = newOrder(proxy, 84001, 84001);
		PurchaseOrderLine line = newLine(proxy, po, 2);
		ReasonCode reason = new ReasonCode();
		reason.setCode("PO84001");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		ArrayList locations = new ArrayList();
		locations.add(Long.valueOf(-1L));
		ArrayList quantities = new ArrayList();
		quantities.add(Integer.valueOf(2));
		proxy.getStockRoomMgr().receiveItemIntoStockPO(false, false, null, -1L, 84001, WearerTest.jacketID, 12001, 1, reason.getID(),
				false, -1L, locations, quantities, false, null, 84001, false, po.getID(), line.getID(), false, null, null);
		// The join through PURCHASEORDERSTOCKTRANSACTION finds the stock transaction booked for
		// this line. Only its first row is checked, against 9.75 within 0.001.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select t.CALCULATIONPRICE"
				+ " from STOCKTRANSACTION t, PURCHASEORDERSTOCKTRANSACTION p where p.STOCKTRANSACTION_ID = t.STOCKTRANSACTION_ID and p.PURCHASEORDERLINE_ID = " + line.getID())) {
			assertTrue(rs.next());
			assertEquals(9.75, rs.getDouble(1), 0.001);
		}
	}

	/**
	 * Garments received twice without a purchase order (JReceiveItemsInStock: no supplier) are kept on the one
	 * stock definition of their product and size that the first receipt made.
	 */
	@Test
	void receiptsWithoutSupplierKeepOneStockDefinition() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The stock room is new, so any stock definition in it comes from the receipts below.
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (96001, 'SR96001', 'Returns', 1, 12501)");
		}
		ReasonCode reason = new ReasonCode();
		reason.setCode("RC96001");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		ArrayList locations = new ArrayList();
		locations.add(Long.valueOf(-1L));
		ArrayList quantities = new ArrayList();
		quantities.add(Integer.valueOf(3));
		// Two receipts of 3 jackets each, with the supplier and the order arguments left null or
		// -1.
		for (int i = 0; i < 2; i++) {
			proxy.getStockRoomMgr().receiveItemIntoStock(false, false, null, -1L, 96001, WearerTest.jacketID, 12001, 1, 0, 0, reason.getID(), false, -1L,
					locations, quantities, false, null, null, null, null, -1L, false, null, -1L, false);
		}
		// Both receipts must land on one stock definition, holding 3 + 3 = 6.
		assertEquals(1, value("select count(*) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = 96001"));
		assertEquals(6, value("select sum(r.QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE r, STOCKDEFINITIONPERITEM d"
				+ " where r.STOCKDEFINITIONPERITEM_ID = d.STOCKDEFINITIONPERITEM_ID and d.STOCKROOM_ID = 96001"));
	}
}

