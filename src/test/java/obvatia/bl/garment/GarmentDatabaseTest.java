/*
 * Runs three database-backed garment jobs against the test database and checks the rows they leave
 * behind. Each test inserts its fixture rows with plain SQL through RunningServer.database(). It
 * then drives the server, either through the admin ProxyAppServer or through a
 * TaskScheduledProcess started by runProcess(). Finally it reads the outcome back with value() or
 * a direct query. product() creates the shared product once and keeps its ID in the static
 * productID, so the tests may run in any order and still share one product with its fixed-ID
 * price, size and supplier rows.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.proxy.ProxyAppServer;

/**
 * The garment and scan jobs that rest on database objects of the schema: the stock valued at the supplier's purchase
 * price when a pick list is picked (F_PURCHASEPRICE), the scheduled check of waiting mounting orders
 * (V_WAITINGMOUNTINGORDER) and the scheduled clean-up of old scans (CLEANUPSCANCONFIGURATION).
 */
class GarmentDatabaseTest {

	/**
	 * ID of the shared product. It is 0 until product() has stored the product; after that every
	 * call reuses it, so the fixed-ID rows that product() inserts are written only once.
	 */
	static long productID;

	/**
	 * Returns the first column of the first row of a query as a long. rs.next() is called without
	 * looking at its result, so callers pass queries that always yield one row, such as count(*)
	 * or a lookup by primary key.
	 */
	private static long value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A product delivered from the pick list of mounting orders, in size M, bought from the purchase order test's supplier. */
	private static synchronized void product() throws Exception {
		// This runs on every call, before the guard below, so the supplier and stock room are
		// ensured even when the product already exists. The method is synchronized, so two callers
		// cannot both see productID 0 and insert the same fixed IDs twice.
		PurchaseOrderTest.supplierAndStockRoom();
		if (productID != 0)
			return;
		Product product = new Product();
		product.setProductGroup(new ProductGroup(12001));
		product.setCode("T74001");
		product.setShortDescription("Towel dispenser");
		product.setRecordPassiveStock(true);
		product.setDeliverFromOnPickListRSCMO(1);
		// addProduct returns the new product's ID. The raw inserts below use it both as
		// PRODUCT_LINK_ID and as PRODUCT_ID, tie the product to size definition 12001, and make it
		// a supplier product of PurchaseOrderTest.SUPPLIER.
		productID = RunningServer.admin().getProductMgr().addProduct(product);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (" + productID + ", 'T74001', " + productID + ")");
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + productID + ", 12001, 1)");
			st.execute("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, PRODUCT_ID, SUPPLIERPRODUCTCODE, ACTIVE, PACKING, MINORDERQTY) values (74001, "
					+ PurchaseOrderTest.SUPPLIER + ", " + productID + ", 'TX-TWD', 'Y', 1, 1)");
			st.execute("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (74001, 74001, "
					+ productID + ", 12001)");
			// the price list of the supplier product: today's price, and one that starts later
			st.execute("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) values (74001, 74001, DATE '2000-01-01', 11.5)");
			// With the second price starting far in the future, a lookup of the price valid today
			// must return 11.5, not 19. The CALCULATIONPRICE assertion of the picking test rests
			// on this.
			st.execute("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) values (74002, 74001, DATE '2999-01-01', 19)");
		}
	}

	/** The scheduler's run of a process of plant 1. */
	private static void runProcess(long plantProcessID, long processID, String logFile) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The insert ... select from DUAL where not exists makes the PROCESS row idempotent. A
			// second run with the same processID inserts nothing instead of failing on the key,
			// while the description and log file name both take logFile.
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) select " + processID + ", '" + logFile + "', '" + logFile
					+ "', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = " + processID + ")");
			// A PLANTPROCESS row is inserted on every call, so each plantProcessID may be passed
			// only once per database (74001 and 74002 below).
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (" + plantProcessID + ", 1, 0, " + processID + ", 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		// The plant process is loaded through the IPDPlantProcess bean inside a server
		// transaction. The transaction is released in finally, so a failing load does not keep it.
		PlantProcess process = new PlantProcess(plantProcessID);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// run() executes the task on the calling thread. A failure it keeps is read back from
		// getException(), and null means the process ran without one.
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());
	}

	/**
	 * A work order's line picked from stock (JConfirmPicking): the stock of a grade valued by purchase price moves out
	 * at the price of the day of the stock definition's default supplier.
	 */
	@Test
	void aPickedLineLeavesTheStockAtTheSuppliersPriceOfTheDay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		product();
		// Builds a complete stock path: the product is listed for the customer, a stock room of
		// business unit 1 has one picking location, and a stock definition names the test supplier
		// as its default supplier.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// a stock room of the business unit (as PickListTest keeps one) with five on stock, bought from the supplier by default
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (74001, " + WearerTest.customerID + ", " + productID + ", 12001, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (74001, 'Mill Road', '8', '1000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, SERVICEGARMENT, REGISTERPICKINGFORWORKORDER, REGISTERPICKINGFORSALESNOTE, "
					+ "REGISTERPICKINGFORGENERALPOOL, REGISTERPICKINGFORCUSTOMERPOOL, REGISTERPICKINGFORSTOCKDELIVER) values (74001, 'SR74001', 'Towel stock', 1, 74001, 'Y', 'N', 'N', 'N', 'N', 'N')");
			// This link of the stock room to business unit 1 is removed again in the finally
			// below, even if the order steps fail.
			st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY, PURCHASESTOCKROOM) values (1, 74001, 2, 'Y')");
			st.execute("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, ACTIVE, PRIORITY, PICKINGLOCATION) values (74001, 'ST74001', 'Y', 1, 'Y')");
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (74001, 74001, 74001, 'A-74001', 'N')");
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID) "
					+ "values (74001, 74001, " + productID + ", 12001, null, 'N', " + PurchaseOrderTest.SUPPLIER + ")");
			// Five units of grade 1 are both reserved per grade and placed at location 74001. The
			// pick of two later leaves its stock transaction on STOCKRESERVATIONPERGRADE_ID 74001,
			// the key the final query selects on.
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (74001, 74001, 1, 5)");
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (74001, 74001, 74001, 5)");
		}
		try {
			// a work order for two from that stock room, approved, reserved and put on a pick list (as PickListTest does)
			long wearerID = proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(74001, "Mia", "Lenz"));
			ReasonCode reason = new ReasonCode();
			reason.setCode("N74001");
			reason.setGarmentReason(true);
			reason.setID(proxy.getGarmentMgr().genericCreate(reason));
			// the reason of picking from stock, named on the system setting screen
			SystemSetting setting = proxy.getConfigurationMgr().getAllSystemSettings(1, null, "REASONCODEFORPICKING", false).get(0);
			setting.setValue("N74001");
			proxy.getConfigurationMgr().genericUpdate(setting);
			// Besides storing the changed setting, the test hands it to the app server manager's
			// list of system settings.
			proxy.getAppServerMgr().updateSystemSettingsList(setting);
			WorkOrder wo = new WorkOrder();
			wo.setWorkOrderNumber(-999);
			wo.setCustomer(new Customer(WearerTest.customerID));
			wo.setWearerEmployment(WearerTest.listed(proxy, wearerID));
			wo.setDistributionPoint(new DistributionPoint(12001));
			wo.setBusinessUnit(new BusinessUnit(1));
			wo.setProcessingStockRoom(new StockRoom(74001));
			wo.setStatus(new Status(PurchaseOrderTest.statusID("WO", "05")));
			wo.setOrigin(1);
			wo.setReasonCode(reason);
			Date today = new Date(System.currentTimeMillis());
			wo.setRequestDate(today);
			wo.setEntryDate(today);
			wo.setNeededDate(today);
			WorkOrderLine line = new WorkOrderLine();
			line.setWorkOrder(wo);
			line.setProduct(new Product(productID));
			line.setSizeDefinition(new SizeDefinition(12001));
			line.setFinishingMethod(new FinishingMethod(1));
			line.setRequestedGrade(new QualityGrade(1));
			line.setQuantityOrdered(2);
			line.setReasonCode(reason);
			line.setDbFlag('I');
			ArrayList lines = new ArrayList();
			lines.add(line);
			wo.setAllWorkOrderLines(lines);
			// The order is stored first with status WO 05, then reloaded and updated on the
			// server's copy. The update moves it to WO 10 with deliverFrom 2 and the admin as
			// approval user.
			long id = proxy.getGarmentMgr().addWorkOrder(wo);
			WorkOrder stored = proxy.getGarmentMgr().getWorkOrder(id);
			stored.setDeliverFrom(2);
			stored.setStatus(new Status(PurchaseOrderTest.statusID("WO", "10")));
			stored.setApprovalUser(proxy.getSysUserProfile());
			proxy.getGarmentMgr().updateWorkOrder(stored, true, true);
			ArrayList orders = new ArrayList();
			orders.add(proxy.getGarmentMgr().getWorkOrder(id));
			// Availability is determined on a freshly loaded copy of the order before
			// processWOForPickList builds the pick list from that same list.
			proxy.getGarmentMgr().determineAvailability(new CallbackObject("74001"), orders, "WorkOrderStatusControl");
			proxy.getStockRoomMgr().processWOForPickList(orders);
			PickList pickList = (PickList) proxy.getGarmentMgr().getPickListsForWorkOrder(id).get(0);

			// The first stock location line of the pick list must ask for exactly the two ordered.
			// Confirming 2 picks them from that line and location.
			PickListLineLocation location = (PickListLineLocation) proxy.getStockRoomMgr().getPickListLinesItemsFromStock(pickList.getID(), false).get(0);
			assertEquals(2, location.getQtyToPick());
			proxy.getStockRoomMgr().processConfirmPicking(false, "", 2, pickList.getID(), location.getPickListLine().getID(), location.getID());
		} finally {
			// the stock room serves the business unit for this order only (the reservations of the other tests stay as they were)
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				st.execute("delete from STOCKROOMSSERVICINGBU where STOCKROOM_ID = 74001");
			}
		}
		// The pick must leave one stock transaction: quantity -2, valuation method 0 and
		// calculation price 11.5. That price is the one whose start date has passed; the later
		// price of 19 must not be used.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select QUANTITY, STOCKVALUATIONMETHOD, CALCULATIONPRICE from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 74001")) {
			assertTrue(rs.next());
			assertEquals(-2, rs.getInt(1));
			assertEquals(0, rs.getInt(2));
			assertEquals(11.5, rs.getDouble(3), 0.0001);
		}
	}

	/** The daily check of the mounting orders (process 76): a waiting order whose stock room lacks the product is not available. */
	@Test
	void aWaitingMountingOrderWithoutStockIsNotAvailable() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		product();
		// A reason code of its own, created on the server and set on both the order and its line.
		ReasonCode reason = new ReasonCode();
		reason.setCode("MO74001");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setDistributionPoint(new DistributionPoint(12001));
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setStatus(new Status(PurchaseOrderTest.statusID("MO", "05")));
		wo.setProcessingStockRoom(new StockRoom(PurchaseOrderTest.STOCKROOM));
		wo.setOrigin(1);
		wo.setReasonCode(reason);
		Date today = new Date(System.currentTimeMillis());
		wo.setRequestDate(today);
		wo.setEntryDate(today);
		wo.setNeededDate(today);
		WorkOrderLine line = new WorkOrderLine();
		line.setWorkOrder(wo);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(12001));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setRequestedGrade(new QualityGrade(1));
		// The line asks for 500 of the product from PurchaseOrderTest.STOCKROOM. The check then
		// has to decide the order is not available.
		line.setQuantityOrdered(500);
		line.setReasonCode(reason);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		wo.setAllWorkOrderLines(lines);
		// addWorkOrder returns the new order's ID, and the status query after the process run
		// looks it up by that ID.
		long id = proxy.getGarmentMgr().addWorkOrder(wo);
		assertTrue(id > 0);

		// Runs process 76 under the new plant process 74001. After the run, the order must have
		// moved from status MO 05 to MO 12.
		runProcess(74001, 76, "CheckMOAvailability");
		assertEquals(PurchaseOrderTest.statusID("MO", "12"), value("select STATUS_ID from WORKORDER where WORKORDER_ID = " + id));
	}

	/**
	 * The clean-up of garment scans (process 33) deletes a plant's scans older than its weeks, keeping the latest of
	 * each garment. Garment scans are those of transaction types below 510: a type no other test scans with.
	 */
	@Test
	void oldScansAreCleanedUpKeepingTheLatest() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Configuration for plant 1 and transaction type 474 with the values 4 for
			// CLEANSCANSUPTOWEEK and 1 for MINNOSCANSREMAINING.
			st.execute("insert into CLEANUPSCANCONFIGURATION (PLANT_ID, TRANSACTIONTYPE_ID, CLEANSCANSUPTOWEEK, MINNOSCANSREMAINING) values (1, 474, 4, 1)");
			// Three scans of item 74001 with IDs 74001 to 74003, built as "7400" + i. Each is 70 +
			// i days old (71, 72 and 73 days, CURRENT_TIMESTAMP minus a number of days), so all
			// are older than four weeks.
			for (int i = 1; i <= 3; i++)
				st.execute("insert into SCAN (SCAN_ID, BUSINESSUNIT_ID, TRANSACTIONTYPE_ID, UNIQUEITEM_LINK_ID, SCANTIMESTAMP) values (7400" + i + ", 1, 474, 74001, "
						+ "CURRENT_TIMESTAMP - " + (70 + i) + ")");
			// a scan of this week stays
			st.execute("insert into SCAN (SCAN_ID, BUSINESSUNIT_ID, TRANSACTIONTYPE_ID, UNIQUEITEM_LINK_ID, SCANTIMESTAMP) values (74004, 1, 474, 74002, CURRENT_TIMESTAMP)");
		}
		runProcess(74002, 33, "CleanUpGarmentScans");
		// Of the four scans, two must remain: 74001, the newest of item 74001's three at 71 days,
		// and 74004 of this week. Scans 74002 and 74003 are deleted.
		assertEquals(2, value("select count(*) from SCAN where TRANSACTIONTYPE_ID = 474"));
		assertEquals(2, value("select count(*) from SCAN where SCAN_ID in (74001, 74004)"));
	}
}
