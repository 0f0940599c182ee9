/*
 * Exercises stock room and issue operations through the server proxy and, for the issue screens,
 * builds the Swing forms directly and drives them as a user would, reading private text fields by
 * reflection. value() runs one SQL query and gives back its first column as a long, and most
 * assertions compare what it reads before and after a call. jacketsOnStock() sets up its stock
 * room once, with the stock room row as its guard. Several tests reuse PickListTest's approved
 * orders and stock and put back what they take. The screen tests that type an unknown number skip
 * themselves unless the environment is headless.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.DescriptionObject;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * Stock corrections of garments without an ID code (StockReservationPerGradeNUForm, ImportStockroomHandling), the issue
 * of pool garments on a work order line (JIssuePoolItem) and of a stock delivery (IssueStockDeliveryForm), the removal of order priorities and reason codes with their
 * descriptions.
 */
class StockCorrectionTest {

	/**
	 * IDs of the jacket stock room, its location and the reservation row; the STOCKQUANTITY row
	 * also uses 28001.
	 */
	static final long STOCKROOM = 28001, LOCATION = 28001, RESERVATION = 28001;

	/**
	 * Returns -1 when the query yields no row, which callers must not read as a count; a SQL NULL
	 * in the first column comes back as 0 from getLong.
	 */
	private static long value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** Five jackets without ID code at a location of the stock room, on the reservation row and at the location. */
	private static synchronized void jacketsOnStock() throws Exception {
		// WearerTest's customer comes first, because the stock definition below refers to its
		// jacket. The guard then checks for the stock room row in the database itself, so it holds
		// across test classes.
		WearerTest.customer();
		if (value("select count(*) from STOCKROOM where STOCKROOM_ID = " + STOCKROOM) > 0)
			return;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The stock room below needs a delivery address.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (28001, 'Quay', '3', '1000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (" + STOCKROOM + ", 'SR28001', 'Jacket stock', 1, 28001)");
			st.execute("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, ACTIVE, PRIORITY) values (28001, 'ST28001', 'Y', 1)");
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (" + LOCATION + ", "
					+ STOCKROOM + ", 28001, 'A-28001', 'N')");
			// Jacket in size 12001, not tied to a customer (CUSTOMER_ID null) and not
			// customer-owned.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED)"
					+ " values (28001, " + STOCKROOM + ", " + WearerTest.jacketID + ", 12001, null, 'N')");
			// The reservation row and the location quantity both start at 5, with quality grade 1.
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values ("
					+ RESERVATION + ", 28001, 1, 5)");
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (28001, "
					+ RESERVATION + ", " + LOCATION + ", 5)");
		}
	}

	/**
	 * A correction to a counted quantity (3 of the 5) and one that adds to the quantity (4 more): the location and the
	 * reservation row both follow, the row by the difference.
	 */
	@Test
	void aStockCorrectionMovesTheReservationByTheDifference() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		jacketsOnStock();
		// The test's own garment reason code, created through the server so that its ID exists.
		ReasonCode reason = new ReasonCode();
		reason.setCode("C28001");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		// The reservation row is named by its ID alone.
		StockReservationPerGrade srpg = new StockReservationPerGrade(RESERVATION);

		// false: 3 is the counted quantity, so the location goes from 5 to 3 and the row moves by
		// 3 - 5 = -2, to 3.
		proxy.getStockRoomMgr().correctStockReservation(srpg, 3, reason, LOCATION, false);
		assertEquals(3, value("select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 28001"));
		assertEquals(3, value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION));

		// true: 4 is added, so the location goes from 3 to 7 and the row moves by +4, to 7.
		proxy.getStockRoomMgr().correctStockReservation(srpg, 4, reason, LOCATION, true);
		assertEquals(7, value("select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 28001"));
		assertEquals(7, value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION));
	}

	/**
	 * JIssuePoolItem: a scanned new pool garment issued on the line of an approved work order (PickListTest's order for two
	 * shirts) fills the line by one, and the answer leads with the work order's status (in progress), which the screen
	 * loads and shows.
	 */
	@Test
	void aPoolGarmentIssuedOnAWorkOrderLineAnswersTheWorkOrderStatus() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = PickListTest.approvedOrder(proxy, 28001);
		// The approved order's first line, for two shirts.
		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the shirt's supplier, as the product screen keeps it: the new garment takes its currency
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) values (28001, 'Shirt Mill', 28001, 0, 1000, "
					+ "DATE '2000-01-01', DATE '2999-12-31')");
			// The shirt now points at the supplier whose currency the new garment takes.
			st.execute("update PRODUCT set SUPPLIER_ID = 28001 where PRODUCT_ID = " + PickListTest.shirtID);
		}
		// The order, line, customer, shirt, size 12001 and the line's reason code identify the
		// issue, and 0000028001 is the scanned primary ID; no reservation list is passed for a new
		// pool garment.
		ArrayList answer = proxy.getScanMgr().issuePoolItem(true, false, false, 1, wo.getID(), line.getID(), wo.getCustomer().getID(),
				PickListTest.shirtID, 12001, 1, line.getReasonCode().getID(), 1, 1, "0000028001", -1, -1, null,
				ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), false, false, -1, false, false, 0, false, ABSUtil.fromDateToLong(null), null, false, null,
				0, false, -1, -1, false, null, 0, -1, null, null, -999);

		// The in-progress status is looked up by type 'WO' and code '20' instead of being written
		// in as an ID.
		long inProgress = value("select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '20'");
		// The first element of the answer is compared through Number, so any boxed integral type
		// passes.
		assertEquals(inProgress, ((Number) answer.get(0)).longValue());
		// The order itself is stored with that status, not only reported in the answer.
		assertEquals(inProgress, value("select STATUS_ID from WORKORDER where WORKORDER_ID = " + wo.getID()));
		// One garment issued gives a filled quantity of 1.
		assertEquals(1, value("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = " + line.getID()));
		// Exactly one unique item has the scanned ID, the one the issue created.
		assertEquals(1, value("select count(*) from UNIQUEITEM where PRIMARYID = '0000028001'"));
	}

	/**
	 * JIssueWorkOrder "Assign" of a garment from non-unique stock (a sales order's line): the reservation the screen
	 * chose (with the quantity taken as its ordered quantity) loses the garment from its stock.
	 */
	@Test
	void aGarmentIssuedFromNonUniqueStockLeavesTheStock() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = PickListTest.approvedOrder(proxy, 28002);
		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The supplier is inserted only when the shirt has none, and the update sets it only
			// where it is null, so this test works whether or not another test has already given
			// the shirt one.
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) select 28002, 'Shirt Mill', 28002, 0, 1000, "
					+ "DATE '2000-01-01', DATE '2999-12-31' from DUAL where not exists (select 1 from PRODUCT where PRODUCT_ID = " + PickListTest.shirtID + " and SUPPLIER_ID is not null)");
			st.execute("update PRODUCT set SUPPLIER_ID = 28002 where SUPPLIER_ID is null and PRODUCT_ID = " + PickListTest.shirtID);
			// Location type 20501 is marked as a picking location before the reservations are
			// fetched.
			st.execute("update LOCATIONTYPE set PICKINGLOCATION = 'Y' where LOCATIONTYPE_ID = 20501");
		}
		// The shirt's reservations in size 12001 in PickListTest's stock room, for this customer
		// and line; the first is taken as the one the screen chose.
		ArrayList reservations = proxy.getStockRoomMgr().getMixedStockReservationsPerGrade(PickListTest.STOCKROOM, PickListTest.shirtID, 12001, true, false,
				wo.getCustomer().getID(), 99, -1, false, line.getID());
		StockReservationPerGrade srg = (StockReservationPerGrade) reservations.get(0);
		// Read from the database before the issue, so the check below is relative and holds
		// whatever other tests left.
		long before = value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + srg.getID());
		// An ordered quantity of 1 on the chosen reservation is what the issue takes from it.
		srg.setQtyNonUniqueOrdered(1);
		// Unlike the pool issue above, the first argument is false and the reservation list is
		// passed instead of null.
		proxy.getScanMgr().issuePoolItem(false, false, false, 1, wo.getID(), line.getID(), wo.getCustomer().getID(),
				PickListTest.shirtID, 12001, 1, line.getReasonCode().getID(), 1, 1, "0000028002", -1, -1, null,
				ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), false, false, -1, false, false, 0, false, ABSUtil.fromDateToLong(null), null, false, reservations,
				0, false, -1, -1, false, null, 0, -1, null, null, -999);

		// before - 1: exactly one garment has left this reservation.
		assertEquals(before - 1, value("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + srg.getID()));
		// the shirt back on stock, which the other tests' orders reserve
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The row and the quantity at its first location both get the one shirt back, keeping
			// the two in step for the later tests that reserve it.
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 1 where STOCKRESERVATIONPERGRADE_ID = " + srg.getID());
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 1 where STOCKRESERVATIONPERGRADE_ID = " + srg.getID() + " and STOCKROOMLOCATION_ID = "
					+ srg.getFirstLocation().getID());
		}
	}

	/**
	 * IssueStockDeliveryForm (the work order status control's issue of a stock delivery, origin 8, which has no wearer):
	 * the line chosen shows its product in the details, which the issue reads, instead of clearing them.
	 */
	@Test
	void theStockDeliveryIssueShowsTheLineChosenOfAnOrderWithoutWearer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The order is loaded as the issue screens load it. Its wearer is cleared and origin 8 is
		// set on the loaded object only, not in SQL.
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(PickListTest.approvedOrder(proxy, 28003).getID());
		wo.setWearerEmployment(null);
		wo.setOrigin(8);
		// The settings, business unit 1 and workstation 1 are set before the form is created.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.scan.IssueStockDeliveryForm form = new obvatia.forms.scan.IssueStockDeliveryForm(null, true);
		form.setWorkOrder(wo);
		// The form's presentation object is the screen whose fields are checked.
		obvatia.forms.scan.JIssueGarments screen = (obvatia.forms.scan.JIssueGarments) form.getPresentationObject();
		// Selecting row 0 of the lines table is what brings the chosen line's details onto the
		// screen.
		screen.getWorkOrderTablePanel().getTable().setRowSelectionInterval(0, 0);
		// txtProduct is private, so it is read by reflection, and only the start of its text is
		// compared.
		java.lang.reflect.Field product = obvatia.forms.scan.JIssueGarments.class.getDeclaredField("txtProduct");
		product.setAccessible(true);
		assertEquals(true, ((javax.swing.JTextField) product.get(screen)).getText().startsWith("S20501"));
	}

	/**
	 * IssueStockDeliveryForm with a stock delivery shown, then a number of no order typed and Enter: the header and the
	 * lines are cleared (before, the order shown stayed, to be issued instead of the one asked for).
	 */
	@Test
	void aNumberNotFoundOnTheStockDeliveryIssueClearsTheOrderShown() throws Exception {
		// Skipped, not failed, when a display is present.
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "a message would wait for an answer on a display");
		ProxyAppServer proxy = RunningServer.admin();
		// The order is loaded as the issue screens load it.
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(PickListTest.approvedOrder(proxy, 28004).getID());
		// The wearer and origin are changed on the loaded object only.
		wo.setWearerEmployment(null);
		wo.setOrigin(8);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.scan.IssueStockDeliveryForm form = new obvatia.forms.scan.IssueStockDeliveryForm(null, true);
		form.setWorkOrder(wo);
		obvatia.forms.scan.JIssueWorkOrder screen = (obvatia.forms.scan.JIssueWorkOrder) form.getPresentationObject();
		// One line is shown before the unknown number is typed, so the 0 afterwards shows that the
		// lines were cleared.
		assertEquals(1, screen.getWorkOrderTablePanel().getTableModel().getRowCount());

		obvatia.forms.garment.JABSWorkOrderSearchField field = screen.getWorkOrderSearchField();
		// 999999 is used as a number that no order has; the action command together with
		// selectEnteredItem plays the Enter key.
		field.setText("999999");
		field.setActionCommand("enterPressed");
		field.selectEnteredItem();
		// No current object and no lines: nothing of the earlier order is left to be issued.
		assertNull(screen.getCurrentObject());
		assertEquals(0, screen.getWorkOrderTablePanel().getTableModel().getRowCount());
	}

	/**
	 * IssueWorkOrderForm and IssueSalesItemsForm, each with an order shown, then a number of no order typed and Enter:
	 * the header and the lines are cleared (before, the order shown stayed, to be issued instead of the one asked for).
	 */
	@Test
	void aNumberNotFoundOnTheWorkOrderAndSalesIssuesClearsTheOrderShown() throws Exception {
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "a message would wait for an answer on a display");
		ProxyAppServer proxy = RunningServer.admin();
		// Unlike the stock delivery tests, the order keeps its wearer and origin.
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(PickListTest.approvedOrder(proxy, 28005).getID());
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		// The same steps for both forms, each built fresh and given the same order.
		for (obvatia.forms.scan.IssueGarmentsForm form : new obvatia.forms.scan.IssueGarmentsForm[] {
				new obvatia.forms.scan.IssueWorkOrderForm(null, true), new obvatia.forms.scan.IssueSalesItemsForm(null, true) }) {
			form.setWorkOrder(wo);
			obvatia.forms.scan.JIssueWorkOrder screen = (obvatia.forms.scan.JIssueWorkOrder) form.getPresentationObject();
			// One line is shown before the unknown number is typed.
			assertEquals(1, screen.getWorkOrderTablePanel().getTableModel().getRowCount());

			obvatia.forms.garment.JABSWorkOrderSearchField field = screen.getWorkOrderSearchField();
			field.setText("999999");
			field.setActionCommand("enterPressed");
			field.selectEnteredItem();
			// No current object and no lines are left on either form.
			assertNull(screen.getCurrentObject());
			assertEquals(0, screen.getWorkOrderTablePanel().getTableModel().getRowCount());
		}
	}

	/**
	 * IssueStockDeliveryForm, IssueWorkOrderForm and IssueSalesItemsForm, each with an order without wearer shown and its
	 * line chosen (Department and Consumption point filled from its consumption point), then a number of no order typed
	 * and Enter: Department and Consumption point are emptied with the rest of the screen (before, they kept the text of
	 * the order shown before).
	 */
	@Test
	void aNumberNotFoundOnTheIssuesClearsTheDepartmentOfTheOrderShown() throws Exception {
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "a message would wait for an answer on a display");
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(PickListTest.approvedOrder(proxy, 28006).getID());
		wo.setWearerEmployment(null);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		// Both fields are declared on JIssueWorkOrder, so one lookup serves all three forms'
		// screens.
		java.lang.reflect.Field department = obvatia.forms.scan.JIssueWorkOrder.class.getDeclaredField("txtDepartment");
		java.lang.reflect.Field point = obvatia.forms.scan.JIssueWorkOrder.class.getDeclaredField("txtConsumptionPoint");
		department.setAccessible(true);
		point.setAccessible(true);
		// Each form is built fresh and given the same order without wearer.
		for (obvatia.forms.scan.IssueGarmentsForm form : new obvatia.forms.scan.IssueGarmentsForm[] { new obvatia.forms.scan.IssueStockDeliveryForm(null, true),
				new obvatia.forms.scan.IssueWorkOrderForm(null, true), new obvatia.forms.scan.IssueSalesItemsForm(null, true) }) {
			form.setWorkOrder(wo);
			obvatia.forms.scan.JIssueWorkOrder screen = (obvatia.forms.scan.JIssueWorkOrder) form.getPresentationObject();
			screen.getWorkOrderTablePanel().getTable().setRowSelectionInterval(0, 0);
			// Both fields must be filled first, so their empty text after Enter shows clearing and
			// not fields that were never filled.
			assertNotEquals("", ((javax.swing.JTextField) department.get(screen)).getText());
			assertNotEquals("", ((javax.swing.JTextField) point.get(screen)).getText());

			obvatia.forms.garment.JABSWorkOrderSearchField field = screen.getWorkOrderSearchField();
			field.setText("999999");
			field.setActionCommand("enterPressed");
			// Enter on the unknown number.
			field.selectEnteredItem();
			assertNull(screen.getCurrentObject());
			// Both fields are emptied along with the rest of the screen.
			assertEquals("", ((javax.swing.JTextField) department.get(screen)).getText());
			assertEquals("", ((javax.swing.JTextField) point.get(screen)).getText());
		}
	}

	/**
	 * IssueStockDeliveryForm, IssueWorkOrderForm and IssueSalesItemsForm, each with an order shown and its line chosen
	 * (Quantity proposes the line's 2), then a number of no order typed and Enter: Quantity is emptied with the rest of
	 * the screen (before, the disabled field kept the 2 of the order shown before).
	 */
	@Test
	void aNumberNotFoundOnTheIssuesClearsTheQuantityOfTheOrderShown() throws Exception {
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "a message would wait for an answer on a display");
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(PickListTest.approvedOrder(proxy, 28007).getID());
		wo.setWearerEmployment(null);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		// Each form is built fresh and given the same order without wearer.
		for (obvatia.forms.scan.IssueGarmentsForm form : new obvatia.forms.scan.IssueGarmentsForm[] { new obvatia.forms.scan.IssueStockDeliveryForm(null, true),
				new obvatia.forms.scan.IssueWorkOrderForm(null, true), new obvatia.forms.scan.IssueSalesItemsForm(null, true) }) {
			form.setWorkOrder(wo);
			obvatia.forms.scan.JIssueWorkOrder screen = (obvatia.forms.scan.JIssueWorkOrder) form.getPresentationObject();
			screen.getWorkOrderTablePanel().getTable().setRowSelectionInterval(0, 0);
			// txtQuantity is declared on AssignIDCodesPanel, so it is read from the screen's panel
			// and not from the screen.
			java.lang.reflect.Field quantity = obvatia.forms.scan.AssignIDCodesPanel.class.getDeclaredField("txtQuantity");
			quantity.setAccessible(true);
			// The same JTextField reference is checked before and after Enter.
			javax.swing.JTextField shown = (javax.swing.JTextField) quantity.get(screen.getAssignIDCodesPanel());
			// the line's 2 to do, as the screen proposes it for an active order (this customer has no delivery days)
			screen.getAssignIDCodesPanel().setDefaultQuantity(2);
			// The field shows the proposed 2, so empty text afterwards is a change.
			assertEquals("2", shown.getText());
			obvatia.forms.garment.JABSWorkOrderSearchField field = screen.getWorkOrderSearchField();
			field.setText("999999");
			field.setActionCommand("enterPressed");
			field.selectEnteredItem();
			assertNull(screen.getCurrentObject());
			// The quantity is emptied along with the rest of the screen.
			assertEquals("", shown.getText());
		}
	}

	/**
	 * OrderPriorityTable lists a new priority with its description; it and JReasoncode remove a priority or a reason code:
	 * its descriptions go with it.
	 */
	@Test
	void aRemovedPriorityOrReasonCodeTakesItsDescriptions() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		OrderPriority op = new OrderPriority();
		op.setOrderType(OrderPriority.OrderType.WORKORDER);
		op.setCode("P28001");
		op.setPriorityCode("P28001");
		// The sequence number is one above the highest existing work order priority, so it follows
		// every existing one.
		op.setSequenceNumber((short) (proxy.getGarmentMgr().getMaxSequenceOrderPriority(OrderPriority.OrderType.WORKORDER) + 1));
		ArrayList descriptions = new ArrayList();
		// One description in language 1.
		descriptions.add(new DescriptionObject('I', new Language(1), "Rush"));
		op.setAllDescriptions(descriptions);
		// The priority is stored together with its description.
		long priorityID = proxy.getGarmentMgr().genericCreate(op);
		// Creating the priority stores its one description row.
		assertEquals(1, value("select count(*) from ORDERPRIORITY_DESC where ORDERPRIORITY_ID = " + priorityID));
		// the grid's description column (OrderPriorityTableModel) reads the description in the session's language
		assertEquals("Rush", ((OrderPriority) proxy.getGarmentMgr().genericLoad(priorityID, OrderPriority.class)).getDescription());
		// Deleting the priority must remove its description rows too.
		proxy.getGarmentMgr().genericDelete(priorityID, OrderPriority.class);
		assertEquals(0, value("select count(*) from ORDERPRIORITY_DESC where ORDERPRIORITY_ID = " + priorityID));

		ReasonCode reason = new ReasonCode();
		reason.setCode("R28001");
		reason.setGarmentReason(true);
		descriptions = new ArrayList();
		descriptions.add(new DescriptionObject('I', new Language(1), "Damaged"));
		reason.setAllDescriptions(descriptions);
		// The reason code is stored together with its description.
		long reasonID = proxy.getGarmentMgr().genericCreate(reason);
		// Creating the reason code stores its one description row.
		assertEquals(1, value("select count(*) from REASONCODE_DESC where REASONCODE_ID = " + reasonID));
		proxy.getGarmentMgr().genericDelete(reasonID, ReasonCode.class);
		// For the reason code, both the main row and its descriptions are checked after the
		// delete.
		assertEquals(0, value("select count(*) from REASONCODE where REASONCODE_ID = " + reasonID));
		assertEquals(0, value("select count(*) from REASONCODE_DESC where REASONCODE_ID = " + reasonID));
	}
	/**
	 * JIssueWorkOrder "Assign" of the two shirts of an approved work order's line (IssueTest's path, from stock): the wearer
	 * inventory's circulating count, which the screen raises in its own copy, is stored as raised.
	 */
	@Test
	void garmentsIssuedOnAWorkOrderRaiseTheStoredCirculation() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder wo = PickListTest.approvedOrder(proxy, 30501);
		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two shirts are added on reservation row and location 20501, the stock this issue
			// takes from.
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKRESERVATIONPERGRADE_ID = 20501");
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKQUANTITY_ID = 20501");
			// The consumption point's department gets a cost center only if it has none.
			st.execute("update DEPARTMENT set COSTCENTER_ID = 12001 where COSTCENTER_ID is null and DEPARTMENT_ID = (select DEPARTMENT_ID from DISTRIBUTIONPOINT "
					+ "where DISTRIBUTIONPOINT_ID = 12001)");
			st.execute("update LOCATIONTYPE set PICKINGLOCATION = 'Y' where LOCATIONTYPE_ID = 20501");
			// A new inventory line with CIRCINVENTORY 0 and MAXINVENTORY 2, so a stored 2
			// afterwards can come only from the issue.
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
					+ "DATEINACTIVE, CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, "
					+ "QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDDECREASEFREE, PERSONALIZEDGARMENT) values (30501, " + wo.getWearerEmployment().getID() + ", "
					+ PickListTest.shirtID + ", 12001, 1, DATE '2026-01-01', DATE '2099-12-31', 2, 2, 0, 0, 0, 0, 0, 0, 0, 'N')");
		}
		// Availability is determined first, before the garments are issued.
		proxy.getGarmentMgr().determineAvailability(new obvatia.callback.CallbackObject("30501"), new ArrayList(java.util.Arrays.asList(wo)), "WorkOrderStatusControl");
		// The wearer inventory as it is read for an issue; its ID is the row inserted above.
		WearerInventory inventory = proxy.getGarmentMgr().getWearerInvMinInfoToIssue(wo.getWearerEmployment().getID(), PickListTest.shirtID, 12001);
		// The reservations of the shirt in size 12001 in stock room 20501 for this customer and
		// line.
		ArrayList reservations = proxy.getStockRoomMgr().getMixedStockReservationsPerGrade(20501, PickListTest.shirtID, 12001, true, true, wo.getCustomer().getID(),
				99, -1, false, line.getID());
		((StockReservationPerGrade) reservations.get(0)).setQtyNonUniqueOrdered(2);
		// Today as a long, truncated, used for several of the issue's dates.
		long today = ABSUtil.fromDateToLong(ABSUtil.getTruncSysdate());
		// Issues the two shirts from stock for the wearer, on the line, from the reservation list
		// whose first entry carries an ordered quantity of 2.
		proxy.getScanMgr().issueNonPoolItemFromStockWO(today, -1, inventory.getID(), line.getID(), Long.valueOf(wo.getID()), wo.getWearerEmployment().getID(), 1,
				false, line.getReasonCode().getID(), 1, 1, Integer.valueOf(1), today, ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), today, false, false, false,
				false, false, new ArrayList(), "", 2, new ArrayList(), new ArrayList(), -1, -1, false, false, 0d, false, today, null, null, null, reservations, false,
				false, 0, -1, new ArrayList(), 0, Long.valueOf(-1), -1, null, null, -1, false, -1, null, 0, null);

		// 0 before and 2 after: the raised count was stored.
		assertEquals(2, value("select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = " + inventory.getID()));
	}

	/** JReasoncode with its dialogs table (DialogsPerReasonCodeTable): a removed reason code takes its dialog rows with it. */
	@Test
	void aRemovedReasonCodeTakesItsDialogs() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ReasonCode reason = new ReasonCode();
		reason.setCode("R30501");
		reason.setGarmentReason(true);
		// The reason code is created first, so its ID is set before it is linked to a dialog.
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		ReasonCodeDialogs dialogs = new ReasonCodeDialogs();
		dialogs.setReasonCode(reason);
		// Linked to the lowest DIALOG_ID present, so the test needs no dialog row of its own.
		dialogs.setDialogs(new obvatia.bl.applicationaccess.Dialogs(value("select min(DIALOG_ID) from DIALOGS")));
		dialogs.setSelectable(true);
		proxy.getGarmentMgr().addReasonCodeDialogs(dialogs);
		// Adding the link stores one row for the reason code.
		assertEquals(1, value("select count(*) from REASONCODEDIALOGS where REASONCODE_ID = " + reason.getID()));
		// Deleting the reason code must remove its link row.
		proxy.getGarmentMgr().genericDelete(reason.getID(), ReasonCode.class);
		assertEquals(0, value("select count(*) from REASONCODEDIALOGS where REASONCODE_ID = " + reason.getID()));
	}
}
