/*
 * Seeds a shared garment fixture: a shirt product and a stock room holding five of it at one
 * location. It then builds a new approved two-shirt work order per call and walks such orders
 * through the garment and stock-room managers. Those steps are reservation, pick-list creation and
 * listing, touch-screen picking, issue look-ups, cancellation and completed picking. The fixture
 * rows are inserted by SQL once per JVM, guarded by the static shirtID, and GarmentSqlTest reuses
 * shirtsOnStock and approvedOrder. All orders reserve against the same grade row, so the stock
 * tests compare counts read just before and after an action. The order-priority tests cover
 * create, update and delete through the generic manager calls, and check the table model on its
 * own.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.models.garment.OrderPriorityTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The work order's way through the plant: an approved work order delivered from stock gets its stock reserved
 * (WorkOrdersStatusControlTable's "determine availability"), is put on a pick list (the status control's garment pick
 * list print) that PickListStatusControlTable shows, is picked on TSPickWorkOrderForm, and is found with its reserved
 * stock by the issue screens; the order priorities of JOrderPriority.
 */
class PickListTest {

	/**
	 * Ids of the stock room, its location and its grade reservation row. The same value 20501 is
	 * also the id of the stock definition, stock quantity, address and location type rows.
	 */
	static final long STOCKROOM = 20501, LOCATION = 20501, RESERVATION = 20501;

	/**
	 * Holds 0 until shirtsOnStock has run; a non-zero value means the fixture is already seeded.
	 * GarmentSqlTest reads it too.
	 */
	static long shirtID;

	/**
	 * Returns the first column of the first row, or -1 when the query has no row. A SQL null in an
	 * existing row reads as 0 through getLong, so -1 means only "no row".
	 */
	private static long value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** A shirt whose stock is recorded, five of them at a location of the stock room. */
	static synchronized void shirtsOnStock() throws Exception {
		// Called before the guard so the customer exists on every call, since the inserts below
		// use WearerTest.customerID.
		WearerTest.customer();
		if (shirtID != 0)
			return;
		Product shirt = new Product();
		shirt.setProductGroup(new ProductGroup(12001));
		shirt.setCode("S20501");
		shirt.setShortDescription("Work shirt");
		// The id returned by addProduct is kept and reused as the PRODUCT_LINK row's id.
		shirtID = RunningServer.admin().getProductMgr().addProduct(shirt);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update PRODUCT set RECORDPASSIVESTOCK = 'Y' where PRODUCT_ID = " + shirtID);
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + shirtID + ", 12001, 1)");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (" + shirtID + ", 'S20501', " + shirtID + ")");
			// Puts the shirt on the customer's product list in size definition 12001 with
			// finishing method 1, the same values the order line and the look-ups use.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (20501, " + WearerTest.customerID + ", " + shirtID + ", 12001, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (20501, 'Mill Road', '6', '1000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (" + STOCKROOM + ", 'SR20501', 'Shirt stock', 1, 20501)");
			// as the stock room screen stores a new stock room: garments serviced, no picking registered
			st.execute("update STOCKROOM set SERVICEGARMENT = 'Y', REGISTERPICKINGFORWORKORDER = 'N', REGISTERPICKINGFORSALESNOTE = 'N', "
					+ "REGISTERPICKINGFORGENERALPOOL = 'N', REGISTERPICKINGFORCUSTOMERPOOL = 'N', REGISTERPICKINGFORSTOCKDELIVER = 'N' where STOCKROOM_ID = " + STOCKROOM);
			// Priority 1 and PURCHASESTOCKROOM 'Y' for business unit 1, the unit the orders are
			// placed for.
			st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY, PURCHASESTOCKROOM) values (1, " + STOCKROOM + ", 1, 'Y')");
			// Two picking tests later set PICKINGLOCATION to 'Y' on this location type.
			st.execute("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, ACTIVE, PRIORITY) values (20501, 'ST20501', 'Y', 1)");
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (" + LOCATION + ", "
					+ STOCKROOM + ", 20501, 'A-20501', 'N')");
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED)"
					+ " values (20501, " + STOCKROOM + ", " + shirtID + ", 12001, null, 'N')");
			// The grade row and the location row both start at five, so picking can be checked on
			// each count separately.
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values ("
					+ RESERVATION + ", 20501, 1, 5)");
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (20501, "
					+ RESERVATION + ", " + LOCATION + ", 5)");
		}
	}

	/** A work order of a new wearer for two shirts from stock, approved as WorkOrderApprovalTable approves it. */
	static WorkOrder approvedOrder(ProxyAppServer proxy, long wearerNumber) throws Exception {
		// Ensures the shirt and stock room exist before any order refers to them.
		shirtsOnStock();
		// Each caller passes its own wearer number, which also names the reason code, so the
		// orders and reasons of different tests never collide.
		long wearerID = proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(wearerNumber, "Lena", "Vogt"));
		ReasonCode reason = new ReasonCode();
		reason.setCode("N" + wearerNumber);
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setWearerEmployment(WearerTest.listed(proxy, wearerID));
		wo.setDistributionPoint(new DistributionPoint(12001));
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setProcessingStockRoom(new StockRoom(STOCKROOM));
		// The order is inserted with status code 05 and then updated to 10 below, along with
		// deliver-from 2 and the approval user.
		wo.setStatus(new Status(PurchaseOrderTest.statusID("WO", "05")));
		wo.setOrigin(1);
		wo.setReasonCode(reason);
		Date today = new Date(System.currentTimeMillis());
		wo.setRequestDate(today);
		wo.setEntryDate(today);
		wo.setNeededDate(today);
		WorkOrderLine line = new WorkOrderLine();
		line.setWorkOrder(wo);
		line.setProduct(new Product(shirtID));
		line.setSizeDefinition(new SizeDefinition(12001));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setRequestedGrade(new QualityGrade(1));
		line.setQuantityOrdered(2);
		line.setReasonCode(reason);
		// 'I' is the same flag the order-priority test gives a new description.
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		wo.setAllWorkOrderLines(lines);
		long id = proxy.getGarmentMgr().addWorkOrder(wo);
		// The update is made on the reloaded order, so it carries what the server stored for the
		// order and its line.
		WorkOrder stored = proxy.getGarmentMgr().getWorkOrder(id);
		stored.setDeliverFrom(2);
		stored.setStatus(new Status(PurchaseOrderTest.statusID("WO", "10")));
		stored.setApprovalUser(proxy.getSysUserProfile());
		proxy.getGarmentMgr().updateWorkOrder(stored, true, true);
		// Reloaded once more, so callers get the order as stored after approval.
		return proxy.getGarmentMgr().getWorkOrder(id);
	}

	@Test
	void anApprovedWorkOrderGetsItsStockReservedAndAPickList() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = approvedOrder(proxy, 20501);
		ArrayList orders = new ArrayList();
		orders.add(wo);
		proxy.getGarmentMgr().determineAvailability(new CallbackObject("20501"), orders, "WorkOrderStatusControl");
		// The reserved sum must equal the two shirts ordered on the line.
		assertEquals(2, value("select sum(QUANTITY) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = "
				+ ((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).getID()));

		assertTrue(!proxy.getGarmentMgr().isWorkOrderOnPicklist(wo.getID()));
		proxy.getStockRoomMgr().processWOForPickList(orders);
		assertTrue(proxy.getGarmentMgr().isWorkOrderOnPicklist(wo.getID()));
		// Exactly one pick list holds the order after processWOForPickList.
		assertEquals(1, proxy.getGarmentMgr().getPickListsForWorkOrder(wo.getID()).size());

		// the pick list status control of the stock room: new pick lists of all types
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("statusProposal", Boolean.TRUE);
		sc.addEqualCondition("statusPickingInProgress", Boolean.TRUE);
		sc.addEqualCondition("typeManual", Boolean.TRUE);
		sc.addEqualCondition("typeRouteBased", Boolean.TRUE);
		sc.addEqualCondition("typeOptimized", Boolean.TRUE);
		sc.addEqualCondition("stockroomId", Long.valueOf(STOCKROOM));
		ArrayList pickLists = proxy.getStockRoomMgr().getDynamicPickListCollection(sc);
		assertEquals(1, pickLists.size());
		PickList pl = (PickList) pickLists.get(0);
		assertTrue(pl.getPicklistNumber() > 0);
		// A newly created pick list carries status code 10.
		assertEquals("10", pl.getStatus().getCode());
	}

	/** TSPickWorkOrderForm: the work order found by its number, its line picked in full and saved as picked (status 15). */
	@Test
	void aWorkOrderIsPickedOnTheTouchScreen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder approved = approvedOrder(proxy, 20502);
		SelectionCriteria sc = new SelectionCriteria();
		// The number is the one the server stored, read from the approved order, and business unit
		// 1 narrows the search.
		sc.addCondition("workOrderNumber", 1, Long.valueOf(approved.getWorkOrderNumber()), 9);
		sc.addCondition("businessUnit", 1, Long.valueOf(1), 9);
		ArrayList found = proxy.getGarmentMgr().getAllWorkOrdersForStatusControl(sc, true, "");
		assertEquals(1, found.size());
		// Reloaded by id so the line and status checked below come from the stored order.
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrder(((WorkOrder) found.get(0)).getID());
		assertEquals("10", wo.getStatus().getCode());
		assertEquals(2L, wo.getDeliverFrom());

		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		// Picks the full quantity ordered (2) before the order's status moves to 15.
		line.setQuantityPicked(2);
		proxy.getGarmentMgr().updateWorkOrderLine(line);
		wo.setStatus((Status) proxy.getDeliveryMgr().getStatus("WO", "15"));
		wo.setPickDate(new Date(System.currentTimeMillis()));
		wo.setPickUserID(proxy.getCurrentSysUserID());
		proxy.getGarmentMgr().updateWorkOrder(wo);

		WorkOrder picked = proxy.getGarmentMgr().getWorkOrder(wo.getID());
		assertEquals("15", picked.getStatus().getCode());
		assertEquals(2, ((WorkOrderLine) picked.getAllWorkOrderLines().get(0)).getQuantityPicked());
	}

	/**
	 * The issue screens (JIssueWorkOrder / JWOIssueGarments) find the approved work order by its number in their work
	 * order field, its line on the customer's product list before a delivery date is chosen, and the stock reserved
	 * for the line.
	 */
	@Test
	void theIssueScreenFindsTheWorkOrderAndTheStockReservedForItsLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = approvedOrder(proxy, 20503);
		ArrayList orders = new ArrayList();
		orders.add(wo);
		// Reservation must run first, or existsWorkOrderlineReservation below finds nothing.
		proxy.getGarmentMgr().determineAvailability(new CallbackObject("20503"), orders, "WorkOrderStatusControl");

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("workOrderNumber", 1, Long.valueOf(wo.getWorkOrderNumber()), 9);
		// Only the criteria are given; the other arguments are null or 0.
		ArrayList found = proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, sc, null, null, 0);
		assertEquals(1, found.size());
		assertEquals(wo.getID(), ((WorkOrder) found.get(0)).getID());

		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		assertTrue(proxy.getScanMgr().getProductListPerCustomer(WearerTest.customerID, shirtID, 12001, 1, 0) != null);
		assertTrue(proxy.getScanMgr().existsWorkOrderlineReservation(line.getID()));
		SelectionCriteria reserved = new SelectionCriteria();
		reserved.addCondition("sizeDefID", 1, Long.valueOf(12001), 9);
		reserved.addCondition("productID", 1, Long.valueOf(shirtID), 9);
		// The reservation is looked up by size, product, stock type 1 and the line's id.
		reserved.addCondition("stockType", 1, Integer.valueOf(1), 9);
		reserved.addCondition("workOrderLineID", 1, Long.valueOf(line.getID()), 9);
		assertTrue(proxy.getStockRoomMgr().existsWorkOrderlineReservation(reserved));
	}

	/**
	 * JOrderPriority: a new work order priority takes the next sequence number of its order type and is stored with
	 * its description, changed and removed again (OrderPriorityTable).
	 */
	@Test
	void anOrderPriorityIsMadeChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// One above the current maximum for work orders; the next assertion proves that creation
		// raised the maximum to exactly this value.
		short next = (short) (proxy.getGarmentMgr().getMaxSequenceOrderPriority(OrderPriority.OrderType.WORKORDER) + 1);
		OrderPriority op = new OrderPriority();
		op.setOrderType(OrderPriority.OrderType.WORKORDER);
		op.setCode("U20501");
		op.setSequenceNumber(next);
		op.setActive(true);
		ArrayList descriptions = new ArrayList();
		// Flagged 'I' as a new description in language 1.
		descriptions.add(new DescriptionObject('I', new Language(1), "Urgent"));
		op.setAllDescriptions(descriptions);
		long id = proxy.getGarmentMgr().genericCreate(op);
		assertEquals(next, proxy.getGarmentMgr().getMaxSequenceOrderPriority(OrderPriority.OrderType.WORKORDER));

		OrderPriority stored = (OrderPriority) proxy.getGarmentMgr().genericLoad(id, OrderPriority.class);
		assertEquals("U20501", stored.getCode());
		assertEquals("Urgent", ((DescriptionObject) stored.getAllDescriptions().get(0)).getDescription());
		((DescriptionObject) stored.getAllDescriptions().get(0)).setDescription("Very urgent");
		((DescriptionObject) stored.getAllDescriptions().get(0)).setDbFlag('U');
		proxy.getGarmentMgr().genericUpdate(stored);
		stored = (OrderPriority) proxy.getGarmentMgr().genericLoad(id, OrderPriority.class);
		assertEquals("Very urgent", ((DescriptionObject) stored.getAllDescriptions().get(0)).getDescription());

		proxy.getGarmentMgr().genericDelete(id, OrderPriority.class);
		// value returns -1 when no row matches, which proves the delete.
		assertEquals(-1, value("select ORDERPRIORITY_ID from ORDERPRIORITY where ORDERPRIORITY_ID = " + id));
	}

	/** OrderPriorityTable lists the priorities its table panel loads: each priority is a row, its cells its values. */
	@Test
	void theOrderPriorityTableShowsThePrioritiesLoaded() {
		OrderPriority op = new OrderPriority(20502);
		op.setCode("L20502");
		op.setOrderType(OrderPriority.OrderType.WORKORDER);
		op.setSequenceNumber((short) 3);
		ArrayList loaded = new ArrayList();
		loaded.add(op);
		OrderPriorityTableModel model = new OrderPriorityTableModel();
		model.setDataArray(loaded);
		assertEquals(1, model.getRowCount());
		// Column 1 shows the code and column 4 the sequence number (3).
		assertEquals("L20502", String.valueOf(model.getValueAt(0, 1)));
		assertEquals(3, model.getValueAt(0, 4));
	}

	/**
	 * JOrderPriority's save of a default priority for its category clears the flag on the table's other rows: the
	 * rows are the priorities themselves (before, a row was a list of its values and the save ended in a
	 * ClassCastException), and the grid shows the cleared flag.
	 */
	@Test
	void theOrderPriorityTableKeepsThePrioritiesAsItsRows() throws Exception {
		OrderPriority old = new OrderPriority(20503);
		old.setOrderType(OrderPriority.OrderType.PURCHASEORDER);
		old.setPurchaseCategory(1);
		old.setDefaultForCategory(true);
		ArrayList loaded = new ArrayList();
		loaded.add(old);
		OrderPriorityTableModel model = new OrderPriorityTableModel();
		model.setDataArray(loaded);
		// as JOrderPriority.updateModelDefaultPriorityForCategory does for a new default of another ID
		OrderPriority op2 = (OrderPriority) model.getObjectAt(0);
		op2.setDefaultForCategory(false);
		model.updateObject(0, op2);
		assertSame(old, model.getObjectAt(0));
		assertEquals(Boolean.FALSE, model.getValueAt(0, 9));
		assertEquals(20503L, model.getRowID(0));
	}

	/** PickListStatusControlTable's cancel: a new pick list is cancelled (status 40). */
	@Test
	void aNewPickListIsCancelled() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = approvedOrder(proxy, 20504);
		ArrayList orders = new ArrayList();
		orders.add(wo);
		proxy.getGarmentMgr().determineAvailability(new CallbackObject("20504"), orders, "WorkOrderStatusControl");
		proxy.getStockRoomMgr().processWOForPickList(orders);
		PickList pl = (PickList) proxy.getGarmentMgr().getPickListsForWorkOrder(wo.getID()).get(0);

		// Cancels the pick list just made for the order; the check compares status ids, not codes.
		proxy.getStockRoomMgr().updatePickListAfterCancel(pl.getID());
		assertEquals(PurchaseOrderTest.statusID("PL", "40"), value("select STATUS_ID from PICKLIST where PICKLIST_ID = " + pl.getID()));
	}

	/**
	 * A work order line whose pick list was confirmed (PickListStatusControlTable's Complete picking) left the stock then:
	 * the picking lowered the location's and the grade's stock by the quantity picked; its issue from stock (the issue
	 * screens' Assign, with the reservation chosen) only fills the line, lowering neither again, and the line
	 * complete releases its reservations without lowering the reserved count the picking already lowered.
	 */
	@Test
	void aPickedLineIsIssuedWithoutTakingTheStockAgain() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = approvedOrder(proxy, 20505);
		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// two more on stock for this order; the shirt's supplier, as StockCorrectionTest gives it
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION);
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKQUANTITY_ID = 20501");
			// Insert-select with not exists keeps the supplier insert idempotent across tests.
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) select 28002, 'Shirt Mill', 28002, 0, 1000, "
					+ "DATE '2000-01-01', DATE '2999-12-31' from DUAL where not exists (select 1 from SUPPLIER where SUPPLIER_ID = 28002)");
			// Sets the supplier only when the shirt has none yet.
			st.execute("update PRODUCT set SUPPLIER_ID = 28002 where SUPPLIER_ID is null and PRODUCT_ID = " + shirtID);
			st.execute("update LOCATIONTYPE set PICKINGLOCATION = 'Y' where LOCATIONTYPE_ID = 20501");
		}
		// the reason of picking from stock, named on the system setting screen
		obvatia.bl.applicationaccess.SystemSetting setting = (obvatia.bl.applicationaccess.SystemSetting) proxy.getConfigurationMgr()
				.getAllSystemSettings(1, null, "REASONCODEFORPICKING", false).get(0);
		// Set only when empty; the value is this order's own reason code, "N" plus 20505. It is
		// both stored and passed to updateSystemSettingsList.
		if (setting.getValue() == null) {
			setting.setValue("N20505");
			proxy.getConfigurationMgr().genericUpdate(setting);
			proxy.getAppServerMgr().updateSystemSettingsList(setting);
		}
		ArrayList orders = new ArrayList();
		orders.add(wo);
		proxy.getGarmentMgr().determineAvailability(new CallbackObject("20505"), orders, "WorkOrderStatusControl");
		proxy.getStockRoomMgr().processWOForPickList(orders);
		PickList pl = (PickList) proxy.getGarmentMgr().getPickListsForWorkOrder(wo.getID()).get(0);
		PickListLineLocation location = (PickListLineLocation) proxy.getStockRoomMgr().getPickListLinesItemsFromStock(pl.getID(), false).get(0);
		// Baselines are read just before picking, because other tests also change these shared
		// counts.
		long onShelf = value("select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 20501");
		long onGrade = value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION);
		// Completes the line's picking with the quantity the pick list holds for the location.
		proxy.getStockRoomMgr().processCompletePicking(pl.getID(), location.getPickListLine().getID(), location.getQtyPicked(), false);
		long picked = value("select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 20501");
		// the two picked leave the location and the grade's stock together
		assertEquals(onShelf - 2, picked);
		assertEquals(onGrade - 2, value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION));
		// the grade row's reserved count, that the picking lowered (other orders of this class reserve on it too)
		long reserved = value("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION);

		// The reservation chosen on the issue screen: grade row 20501, one garment ordered, at the
		// fixture location.
		StockReservationPerGrade srg = new StockReservationPerGrade(RESERVATION);
		srg.setQtyNonUniqueOrdered(1);
		srg.setFirstLocation(new StockRoomLocation(LOCATION));
		ArrayList reservations = new ArrayList();
		reservations.add(srg);
		for (String idCode : new String[] { "0000020505", "0000020515" }) // the whole line, one garment at a time
			proxy.getScanMgr().issuePoolItem(false, false, false, 1, wo.getID(), line.getID(), wo.getCustomer().getID(), shirtID, 12001, 1, line.getReasonCode().getID(), 1,
				1, idCode, -1, -1, null, ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), false, false, -1, false, false, 0, false, ABSUtil.fromDateToLong(null), null,
				false, reservations, 0, false, -1, -1, false, null, 0, -1, null, null, -999);

		// After both issues, neither count moves again. The line is filled to 2, the grade row's
		// reserved count stays as picking left it, and no reservation rows remain for the line
		// (-1).
		assertEquals(picked, value("select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 20501"));
		assertEquals(onGrade - 2, value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION));
		assertEquals(2, value("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = " + line.getID()));
		assertEquals(reserved, value("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION));
		assertEquals(-1, value("select WORKORDERLINE_ID from WORKORDERLINERESERVATION where WORKORDERLINE_ID = " + line.getID()));
	}

	/**
	 * PickListStatusControlTable's Complete picking of a line of stock with modifications, picking confirmed without a
	 * scan (CONFIRMPICKNOSCAN 1): the location's stock with modifications goes down by the two picked, its unique stock
	 * stays.
	 */
	@Test
	void aLineWithModificationsPickedWithoutAScanLowersThatStock() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = approvedOrder(proxy, 20506);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION);
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKQUANTITY_ID = 20501");
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) select 28002, 'Shirt Mill', 28002, 0, 1000, "
					+ "DATE '2000-01-01', DATE '2999-12-31' from DUAL where not exists (select 1 from SUPPLIER where SUPPLIER_ID = 28002)");
			st.execute("update PRODUCT set SUPPLIER_ID = 28002 where SUPPLIER_ID is null and PRODUCT_ID = " + shirtID);
			st.execute("update LOCATIONTYPE set PICKINGLOCATION = 'Y' where LOCATIONTYPE_ID = 20501");
		}
		obvatia.bl.applicationaccess.SystemSetting reason = (obvatia.bl.applicationaccess.SystemSetting) proxy.getConfigurationMgr()
				.getAllSystemSettings(1, null, "REASONCODEFORPICKING", false).get(0);
		// Same rule as the previous test: the picking reason is set to this order's code only when
		// none is set.
		if (reason.getValue() == null) {
			reason.setValue("N20506");
			proxy.getConfigurationMgr().genericUpdate(reason);
			proxy.getAppServerMgr().updateSystemSettingsList(reason);
		}
		obvatia.bl.applicationaccess.SystemSetting noScan = (obvatia.bl.applicationaccess.SystemSetting) proxy.getConfigurationMgr()
				.getAllSystemSettings(1, null, "CONFIRMPICKNOSCAN", false).get(0);
		// CONFIRMPICKNOSCAN is turned on here, and the finally block restores 0 whether or not the
		// assertions pass, so the setting does not reach other tests.
		noScan.setValue("1");
		proxy.getConfigurationMgr().genericUpdate(noScan);
		proxy.getAppServerMgr().updateSystemSettingsList(noScan);
		try {
			ArrayList orders = new ArrayList();
			orders.add(wo);
			proxy.getGarmentMgr().determineAvailability(new CallbackObject("20506"), orders, "WorkOrderStatusControl");
			proxy.getStockRoomMgr().processWOForPickList(orders);
			PickList pl = (PickList) proxy.getGarmentMgr().getPickListsForWorkOrder(wo.getID()).get(0);
			PickListLineLocation location = (PickListLineLocation) proxy.getStockRoomMgr().getPickListLinesItemsFromStock(pl.getID(), false).get(0);
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				// After the pick list exists, its line is switched to stock type 3 and the
				// location is given four unique garments and three with modifications.
				st.execute("update PICKLISTLINE set STOCKTYPE = 3 where PICKLISTLINE_ID = " + location.getPickListLine().getID());
				st.execute("update STOCKQUANTITY set QTYUNIQUE = 4, QTYUNIQUEWITHMODIFICATIONS = 3 where STOCKQUANTITY_ID = 20501");
			}
			proxy.getStockRoomMgr().processCompletePicking(pl.getID(), location.getPickListLine().getID(), location.getQtyPicked(), false);
			// Worked numbers: unique stock stays at 4, and stock with modifications drops from 3
			// by the two picked to 1.
			assertEquals(4, value("select QTYUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 20501"));
			assertEquals(1, value("select QTYUNIQUEWITHMODIFICATIONS from STOCKQUANTITY where STOCKQUANTITY_ID = 20501"));
		} finally {
			noScan = (obvatia.bl.applicationaccess.SystemSetting) proxy.getConfigurationMgr().getAllSystemSettings(1, null, "CONFIRMPICKNOSCAN", false).get(0);
			noScan.setValue("0");
			proxy.getConfigurationMgr().genericUpdate(noScan);
			proxy.getAppServerMgr().updateSystemSettingsList(noScan);
		}
	}
}
