/*
 * Queries the garment manager for the work orders of each status-control tab, then takes one
 * approved work order from that listing through availability, pick-list creation, the printed flag
 * and a report-parameter run. The order comes from PickListTest.approvedOrder, which always
 * assigns PickListTest's stock room. A second stock room that registers picking for work orders is
 * therefore seeded once by plain SQL, and the order is moved onto it by a direct update. The other
 * tests only check that the screens' stock look-ups run, and that a newly created finishing code
 * is listed in its combo.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The garment SQL that the screens reach on the stand-in database: the work order status control's tabs
 * (JWorkOrderStatusControl, WorkOrdersStatusControlTable) and the garment pick list they generate.
 */
class GarmentSqlTest {

	/**
	 * Id of the picking stock room, and also the id of every row pickingStockRoom inserts. It
	 * differs from PickListTest.STOCKROOM, so both fixtures can live in one database.
	 */
	static final long STOCKROOM = 36501;

	/** A stock room that registers picking for work orders, with shirts on stock at a location. */
	private static synchronized void pickingStockRoom() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The existence check, together with synchronized, makes seeding happen once: later
			// calls return here and never hit duplicate primary keys.
			if (st.executeQuery("select 1 from STOCKROOM where STOCKROOM_ID = " + STOCKROOM).next())
				return;
			// Only REGISTERPICKINGFORWORKORDER is 'Y'. The test later expects
			// isRegisterPickingForWorkorder to be true on the order's processing stock room. The
			// delivery address 20501 comes from PickListTest.shirtsOnStock.
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID, SERVICEGARMENT, REGISTERPICKINGFORWORKORDER, "
					+ "REGISTERPICKINGFORSALESNOTE, REGISTERPICKINGFORGENERALPOOL, REGISTERPICKINGFORCUSTOMERPOOL, REGISTERPICKINGFORSTOCKDELIVER) "
					+ "values (" + STOCKROOM + ", 'SR36501', 'Picking stock', 1, 20501, 'Y', 'Y', 'N', 'N', 'N', 'N')");
			// Business unit 1 now has two servicing rows; PickListTest's row has priority 1 and
			// PURCHASESTOCKROOM 'Y'.
			st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY, PURCHASESTOCKROOM) values (1, " + STOCKROOM + ", 2, 'N')");
			// Location type 20501 is inserted by PickListTest.shirtsOnStock, so that must run
			// first; the test calls approvedOrder, which calls it, before this method.
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (36501, "
					+ STOCKROOM + ", 20501, 'A-36501', 'N')");
			// PickListTest.shirtID is still 0 until shirtsOnStock has run, which is another reason
			// for the call order.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED)"
					+ " values (36501, " + STOCKROOM + ", " + PickListTest.shirtID + ", 12001, null, 'N')");
			// Five of the shirt on the grade row and five at the location, so the two counts
			// agree.
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (36501, 36501, 1, 5)");
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (36501, 36501, 36501, 5)");
		}
	}

	/** The criteria of a status-control tab as WorkOrdersStatusControlTable.populate / getCollection build them. */
	private static SelectionCriteria tabCriteria(int tabNo) {
		// Example: tab 2 or 3 gets nostockdeliv and allgarmsel; tab 4 gets poolselection and
		// nostockdeliv but no allgarmsel; tab 5 gets only stockdeliv; tab 6 gets nostockdeliv and
		// stockReplenishmentSelection.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addConditionWithDeletePrevious("statusnew", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statusinprogress", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statuswithpriority", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statuscomplete", 1, Boolean.FALSE, 9);
		sc.addConditionWithDeletePrevious("statuscancelled", 1, Boolean.FALSE, 9);
		sc.addConditionWithDeletePrevious("stockroomsel", 1, Long.valueOf(STOCKROOM), 9);
		if (tabNo == 4)
			sc.addConditionWithDeletePrevious("poolselection", 1, Boolean.TRUE, 9);
		if (tabNo != 5)
			sc.addConditionWithDeletePrevious("nostockdeliv", 1, Boolean.TRUE, 9);
		if (tabNo == 5)
			sc.addConditionWithDeletePrevious("stockdeliv", 1, Boolean.TRUE, 9);
		else if (tabNo != 4 && tabNo != 6)
			sc.addConditionWithDeletePrevious("allgarmsel", 1, Boolean.TRUE, 9);
		if (tabNo == 6)
			sc.addConditionWithDeletePrevious("stockReplenishmentSelection", 1, Boolean.TRUE, 9);
		// Unlike the other keys, origin goes in twice, with two values, through addCondition.
		sc.addCondition("origin", 2, Integer.valueOf(10), 9);
		sc.addCondition("origin", 2, Integer.valueOf(11), 9);
		sc.addCondition("retrieveDataOption", 1, Byte.valueOf((byte) 0), 9);
		// the columns the table shows by default (initTableColumnModel)
		sc.setVisibleColumns(new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4, 6, 7, 9, 13, 30)));
		return sc;
	}

	/**
	 * Each tab of the status control (2 all garments ... 6 stock replenishments) loads its work orders; the all
	 * garments tab shows an approved order of a stock room that registers picking for work orders, delivered from
	 * stock, which its garment pick list action (actionGarmentPickList) puts on a new pick list.
	 */
	@Test
	void theStatusControlTabsLoadAndAnApprovedOrderGetsItsGarmentPickList() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder approved = PickListTest.approvedOrder(proxy, 36501);
		pickingStockRoom();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// approvedOrder stored PickListTest's stock room, so the row is pointed at the picking
			// stock room before any tab is read.
			st.execute("update WORKORDER set PROCESSINGSTOCKROOM_ID = " + STOCKROOM + " where WORKORDER_ID = " + approved.getID());
		}
		// Tabs 3 to 6 are only required to return a collection; their rows are not inspected.
		for (int tab = 3; tab <= 6; tab++)
			assertNotNull(proxy.getGarmentMgr().getDetailsWorkOrders(tabCriteria(tab), true, tab), "tab " + tab);

		// the grid with the creation user and date and the phased delivery shown too
		SelectionCriteria more = tabCriteria(2);
		more.getVisibleColumns().addAll(Arrays.asList(11, 12, 22));
		assertNotNull(proxy.getGarmentMgr().getDetailsWorkOrders(more, true, 2));

		// Other tests' orders share the database, so the approved order is found by id, not by
		// position.
		Collection rows = proxy.getGarmentMgr().getDetailsWorkOrders(tabCriteria(2), true, 2);
		WorkOrder wo = null;
		for (Object o : rows)
			if (((WorkOrder) o).getID() == approved.getID())
				wo = (WorkOrder) o;
		assertNotNull(wo);
		// what the tab's pick list rule reads from the row: origin 1 from a stock room registering picking for
		// work orders, delivered from stock (2)
		assertEquals(1, wo.getOrigin());
		assertTrue(wo.getProcessingStockRoom().isRegisterPickingForWorkorder());
		assertEquals(2L, wo.getDeliverFrom());

		ArrayList selected = new ArrayList();
		selected.add(wo);
		// Availability runs first, and the assertions around processWOForPickList prove that the
		// order joins a pick list only in that call.
		proxy.getGarmentMgr().determineAvailability(new CallbackObject("36501"), selected, "WorkOrderStatusControl");
		assertTrue(!proxy.getGarmentMgr().isWorkOrderOnPicklist(wo.getID()));
		proxy.getStockRoomMgr().processWOForPickList(selected);
		assertTrue(proxy.getGarmentMgr().isWorkOrderOnPicklist(wo.getID()));
		// then the order is marked printed and its number goes to the pick list report's run
		proxy.getGarmentMgr().updatePickListPrinted(wo.getID(), false, true);
		ArrayList parameters = new ArrayList();
		parameters.add(new ReportParam(wo.getWorkOrderNumber()));
		assertTrue(proxy.getApplicationAccessMgr().createReportParams(parameters) > 0);
		// The printed flag is read straight from the table rather than through the manager.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select PICKLISTPRINTED from WORKORDER where WORKORDER_ID = " + wo.getID())) {
			assertTrue(rs.next());
			assertEquals("Y", rs.getString(1));
		}
	}

	/**
	 * The stock look-ups of the issue and product list screens: the stock available of a product (JReturnToStock),
	 * the default stock room of a product on the customer's product list (JProductListPerCustomer), the sales
	 * employee of a work order line (JWorkOrderLine) and the restrictions of an out-of-stock action
	 * (StockroomOOSActionsTable).
	 */
	@Test
	void theScreensStockLookUpsRun() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PickListTest.approvedOrder(proxy, 36502);
		long customerID = WearerTest.customerID;
		// its figure depends on the other tests' reservations: that it runs is the rule
		proxy.getStockRoomMgr().getAvailableStock(customerID, false, PickListTest.shirtID, 12001, 1, false, true, false, 0, true);
		// the default stock room that the levels of the customer's product lead to
		assertNotNull(proxy.getStockRoomMgr().getDefaultStockroomForPLPC(customerID, PickListTest.shirtID, 12001, 1, -1L, false, -1L));
		// With -1 as the first argument, no sales employee is expected.
		assertNull(proxy.getGarmentMgr().findSalesEmployee(-1, customerID, PickListTest.shirtID, 12001, 1, 1));
		// No restrictions exist for the reserve-from-stock-room action in this database.
		assertEquals(0, proxy.getStockRoomMgr().getAllRestrictions(OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM).size());
	}

	/** JProductListPerCustomer's finishing code combo lists the active finishing codes (a new code is active). */
	@Test
	void theProductListScreenListsTheActiveFinishingCodes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The code is built with id 0, and the id used below is the one genericCreate returns.
		long id = proxy.getGarmentMgr().genericCreate(new FinishingCode(0, "F36501"));
		// Element 3 of the combo data holds the finishing codes.
		Collection codes = (Collection) proxy.getContractMgr().getFixedInfoForCombosInPLPCScreen().get(3);
		assertNotNull(codes);
		assertTrue(codes.stream().anyMatch(o -> ((FinishingCode) o).getID() == id));
	}
}
