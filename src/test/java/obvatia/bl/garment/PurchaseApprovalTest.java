/*
 * Integration tests that run against a live application server and its database. Each test seeds
 * one supplier and one stock room with raw SQL when they are missing, then creates a purchase
 * order in status 05 through the garment manager. Each test then drives a screen table, an
 * approval call or the work order search field, and reads the stored order back to check its
 * status and number. Orders, employees and reason codes are created new in every test, so the only
 * rows the tests share are those keyed by 24501. screenSettings must run before any screen class
 * is built.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.forms.garment.PurchaseOrdersTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSDouble;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * A purchase order waiting for approval, approved from its row on the purchase order tab of JPurchasing (and
 * JPurchaseRequisition) as "Approve and print" and the approval dialog (ApproveOrderHeaderForm) do; and the work
 * order typed on the issue of pool garments from stock (IssuePoolGarmentsFromStockForm, JIssuePoolItemMultiRead).
 */
class PurchaseApprovalTest {

	/**
	 * The supplier and the stock room share the id 24501, which is also used for the supplier
	 * number and the delivery address below. That keeps these rows apart from the 12501 rows that
	 * PurchaseOrderTest seeds.
	 */
	static final long SUPPLIER = 24501, STOCKROOM = 24501;

	/**
	 * Returns the first column of the first row as a long, or -1 when the query gives no row. A
	 * count(*) always returns one row, so the guard in supplierAndStockRoom sees 0 or more.
	 */
	private static long value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** The supplier and the stock room, as the supplier and stock room screens keep them. */
	static synchronized void supplierAndStockRoom() throws Exception {
		// Only the supplier row is checked, so the address and the stock room are taken to exist
		// whenever it does. The method is synchronized so that two test threads cannot both pass
		// this check and insert the same ids.
		if (value("select count(*) from SUPPLIER where SUPPLIER_ID = " + SUPPLIER) > 0)
			return;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) values (" + SUPPLIER
					+ ", 'Weavers Ltd', 24501, 0, 1000, DATE '2000-01-01', DATE '2999-12-31')");
			// The stock room row below refers to this address as its delivery address, so the
			// address goes in first.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (24501, 'Dock Road', '7', '2000', 'Antwerp')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (" + STOCKROOM + ", 'SR24501', 'Purchasing stock', 1, 24501)");
		}
	}

	/** A new order of the stock room (status 05, waiting for approval), as JPurchaseOrder saves it. */
	private static PurchaseOrderHeader newOrder(ProxyAppServer proxy, double amount) throws Exception {
		// The number stays 0 and the status is 05 (waiting for approval), so the approval under
		// test is what assigns the number. The export, confirm and approval dates are set to
		// ABSUtil.getABSMaxDate() rather than left empty. The requested date is one day after
		// today.
		PurchaseOrderHeader po = new PurchaseOrderHeader();
		po.setPurchaseOrderNumber(0);
		po.setStatus(new Status(PurchaseOrderTest.statusID("PO", "05")));
		po.setBusinessUnit(new BusinessUnit(1));
		po.setStockRoom(new StockRoom(STOCKROOM));
		po.setSupplier(new Supplier(SUPPLIER));
		po.setCurrency(new Currency(1000));
		Date today = new Date(System.currentTimeMillis());
		po.setOrderDate(today);
		po.setOrderUser_id(proxy.getSysUserProfile().getID());
		po.setRequestedDate(ABSUtil.getDatePlusDays(today, 1));
		po.setOrigin(1);
		po.setOrderAmount(amount);
		po.setExportDate(ABSUtil.getABSMaxDate());
		po.setConfirmDate(ABSUtil.getABSMaxDate());
		po.setApprovalDate(ABSUtil.getABSMaxDate());
		po.setPurchaseorderType(0);
		po.setOrderPriority(proxy.getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.PURCHASEORDER, false));
		// genericCreate returns the new header id, which is written back so that callers can use
		// po.getID().
		po.setID(proxy.getGarmentMgr().genericCreate(po));
		return po;
	}

	/**
	 * Called before any screen table or search field is built. It creates the ABSSettings instance
	 * and then makes business unit 1, loaded through the plant manager, the current unit.
	 */
	private static void screenSettings(ProxyAppServer proxy) throws Exception {
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
	}

	/**
	 * The purchase orders in progress list a confirmed order (25), which receive items from PO takes, and not one
	 * that is only approved (10), which it refuses.
	 */
	@Test
	void aConfirmedOrderIsInProgress() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		screenSettings(proxy);
		// Both orders start as 05. Their status is then set straight in the table to 25 and 10,
		// without going through approval, so status is the only thing that differs between them.
		long confirmed = newOrder(proxy, 1).getID(), approved = newOrder(proxy, 1).getID();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update PURCHASEORDERHEADER set STATUS_ID = " + PurchaseOrderTest.statusID("PO", "25") + " where PURCHASEORDERHEADER_ID = " + confirmed);
			st.execute("update PURCHASEORDERHEADER set STATUS_ID = " + PurchaseOrderTest.statusID("PO", "10") + " where PURCHASEORDERHEADER_ID = " + approved);
		}
		obvatia.forms.garment.PurchaseOrdersInProgressStatusControlTable table = new obvatia.forms.garment.PurchaseOrdersInProgressStatusControlTable(null);
		// populate() fills the model, whose row ids are purchase order header ids.
		table.populate();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < table.getTableModel().getRowCount(); i++)
			ids.add(table.getTableModel().getRowID(i));
		// The test fails if the confirmed order is missing or the approved-only order is listed.
		assertTrue(ids.contains(confirmed) && !ids.contains(approved));
	}

	/**
	 * The rows of the purchase order tab hold what "Approve and print" reads of them (supplier number at 1, name at
	 * 2, order amount at 17, the origin under its header); the order is approved with the stock room's password
	 * (POAPPROVALRULE 0) and gets its number.
	 */
	@Test
	void aPurchaseOrderIsApprovedFromItsRowOnThePurchasingScreen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		screenSettings(proxy);
		PurchaseOrderHeader po = newOrder(proxy, 87.5);

		PurchaseOrdersTable table = new PurchaseOrdersTable(null);
		table.populate(new StockRoom(STOCKROOM));
		// row stays -1 if the order is not listed. If the id appeared twice, the loop would keep
		// the last match.
		int row = -1;
		for (int i = 0; i < table.getTableModel().getRowCount(); i++)
			if (table.getTableModel().getRowID(i) == po.getID())
				row = i;
		assertTrue(row >= 0);
		// The row object is the list of column values. Index 17 holds the amount as an ABSDouble,
		// index 1 the supplier number as a Long, and index 2 the name. For example, the 87.5
		// passed to newOrder comes back at index 17.
		ArrayList pohAsArrayList = (ArrayList) table.getTableModel().getObjectAt(row);
		assertEquals(87.5, ((ABSDouble) pohAsArrayList.get(17)).getValue());
		assertEquals(24501, ((Long) pohAsArrayList.get(1)).intValue());
		assertEquals("Weavers Ltd", pohAsArrayList.get(2));
		// the print of the orders finds the origin by the header of its column
		int col = table.getTableModel().findColumn(ABSResourceBundle.getBundle("ExportPurchaseOrders_Res").getString("Origin"));
		// The column is looked up by its localized header, so the check holds whatever position
		// the origin column has. The 1 expected here is the origin that newOrder sets.
		assertEquals(1, ((Integer) table.getTableModel().getValueAt(row, col)).intValue());

		// the header built of the row and the stored order (JPurchasing.actionApproveAndPrintPO)
		PurchaseOrderHeader header = new PurchaseOrderHeader(table.getTableModel().getRowID(row));
		// The header carries only what the row gives: its id, amount and supplier number and name.
		// The supplying stock room, priority and currency are copied from a full load. The stock
		// room is loaded whole so that its approval password can be read.
		header.setOrderAmount(((ABSDouble) pohAsArrayList.get(17)).getValue());
		header.setSupplier(new Supplier());
		header.getSupplier().setSupplierNumber(((Long) pohAsArrayList.get(1)).intValue());
		header.getSupplier().setName((String) pohAsArrayList.get(2));
		PurchaseOrderHeader filled = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(header.getID(), PurchaseOrderHeader.class);
		header.setSupplyingStockroom(filled.getSupplyingStockroom());
		header.setOrderPriority(filled.getOrderPriority());
		header.setCurrency(filled.getCurrency());
		header.setStockRoom((StockRoom) proxy.getStockRoomMgr().genericLoad(STOCKROOM, StockRoom.class));
		// Expected false because the supplier was seeded with an active range that includes today.
		assertEquals(false, proxy.getGarmentMgr().isSupplierInactive(header.getID()));

		// the approval dialog asks the stock room's password (none kept: an empty one passes)
		assertEquals(0, proxy.getIntegerSettingValue("POAPPROVALRULE"));
		// Rule 0 asks for the stock room password. This stock room has none, so the one-argument
		// approval is called without one.
		assertNull(header.getStockRoom().getPasswordApprovePo());
		proxy.getGarmentMgr().approvePurchaseOrder(header);

		// The order is reloaded so that the check reads the stored status (10) and the assigned
		// number rather than the header that was passed in.
		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals(PurchaseOrderTest.statusID("PO", "10"), stored.getStatus().getID());
		assertTrue(stored.getPurchaseOrderNumber() > 0);
	}

	/**
	 * Approval by employee (POAPPROVALRULE 1), as ApproveOrderHeaderForm.actionOk asks it: the employee's function has
	 * no authorization row (EMPLOYEEFUNCTIONAUTH), which the window lets pass, and the server approves the order too
	 * (before, it answered "PO auth not allowed").
	 */
	@Test
	void anEmployeeWhoseFunctionHasNoAuthorizationApprovesTheOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		screenSettings(proxy);
		PurchaseOrderHeader po = newOrder(proxy, 12);
		// The employee has function 3, a pincode and an active range around today. Employee number
		// 24541 belongs to this test alone, and the next test uses 24542.
		obvatia.bl.plant.Employee employee = new obvatia.bl.plant.Employee();
		employee.setPlant(new obvatia.bl.plant.Plant(1));
		employee.setEmployeeNumber(24541);
		employee.setName("Anna Buyer");
		employee.setEmployeeFunction(new obvatia.bl.plant.EmployeeFunction(3));
		employee.setPoApprovalPincode("4711");
		employee.setDateActive(Date.valueOf("2020-01-01"));
		employee.setDateInactive(Date.valueOf("2099-12-31"));
		employee.setID(proxy.getPlantMgr().genericCreate(employee));

		// Order type 1 finds no authorization row for this function, and the null is passed on as
		// it is. The three-argument approval returns an empty string when it approves.
		obvatia.bl.plant.EmployeeFunctionAuth auth = proxy.getGarmentMgr().getAuthPerEmplOrderType(employee.getID(), 1);
		assertNull(auth);
		PurchaseOrderHeader header = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		header.setStockRoom((StockRoom) proxy.getStockRoomMgr().genericLoad(STOCKROOM, StockRoom.class));
		assertEquals("", proxy.getGarmentMgr().approvePurchaseOrder(header, employee, auth));
		assertEquals(PurchaseOrderTest.statusID("PO", "10"),
				((PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class)).getStatus().getID());
	}

	/**
	 * Approval by employee (POAPPROVALRULE 1) by an employee saved without a function (Employee screen, function 0):
	 * the server refuses with its reason and the order stays waiting for approval, unnumbered; before, it approved the
	 * order and ApproveOrderHeaderForm.actionOk then failed storing the approval row with the approver's function.
	 */
	@Test
	void anEmployeeWithoutAFunctionIsRefusedBeforeTheOrderIsApproved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		supplierAndStockRoom();
		screenSettings(proxy);
		PurchaseOrderHeader po = newOrder(proxy, 12);
		obvatia.bl.plant.Employee employee = new obvatia.bl.plant.Employee();
		employee.setPlant(new obvatia.bl.plant.Plant(1));
		employee.setEmployeeNumber(24542);
		employee.setName("Nora Nofunction");
		employee.setPoApprovalPincode("4712");
		employee.setDateActive(Date.valueOf("2020-01-01"));
		employee.setDateInactive(Date.valueOf("2099-12-31"));
		employee.setID(proxy.getPlantMgr().genericCreate(employee));
		// as the approval window finds the employee by its number
		employee = proxy.getStockRoomMgr().getEmployeeForNumberAndPlantOfBU(24542, 1, true);
		// The employee is reloaded by number and by the plant of business unit 1, as the approval
		// window finds it. The reloaded object has a null function, and that object is what gets
		// passed to the approval.
		assertNull(employee.getEmployeeFunction());

		PurchaseOrderHeader header = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		header.setStockRoom((StockRoom) proxy.getStockRoomMgr().genericLoad(STOCKROOM, StockRoom.class));
		// The expected refusal is the ServerMessages_Res text. After it, the stored order must
		// still be 05 with number 0.
		assertEquals(ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgPOEmployeeWithoutFunction"),
				proxy.getGarmentMgr().approvePurchaseOrder(header, employee, proxy.getGarmentMgr().getAuthPerEmplOrderType(employee.getID(), 1)));
		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		assertEquals(PurchaseOrderTest.statusID("PO", "05"), stored.getStatus().getID());
		assertEquals(0, stored.getPurchaseOrderNumber());
	}

	/**
	 * The work order typed on the issue of pool garments from stock: one to deliver from stock (2) that is approved is
	 * found by its number with no status or origin list and told to the screen as "enterPressed" (which
	 * IssuePoolGarmentsFromStockForm loads); one still new (05) is not found.
	 */
	@Test
	void theWorkOrderTypedOnTheIssueOfPoolGarmentsIsFound() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// WearerTest.customer() seeds the customer and jacket that stockWorkOrder refers to.
		WearerTest.customer();
		screenSettings(proxy);
		ReasonCode reason = new ReasonCode();
		reason.setCode("POOL245");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		// addWorkOrder returns the new id. Loading the order back gives the work order number the
		// server stored, which is the number typed below.
		WorkOrder approved = proxy.getGarmentMgr().getWorkOrder(stockWorkOrder(proxy, reason, "10"));
		WorkOrder fresh = proxy.getGarmentMgr().getWorkOrder(stockWorkOrder(proxy, reason, "05"));

		// the conditions IssuePoolGarmentsFromStockForm gives the work order field
		JABSWorkOrderSearchField field = new JABSWorkOrderSearchField();
		// The field gets the same two extra conditions the pool garment screen passes: deliverFrom
		// 2 and code 05, with the screen's own operator arguments.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("deliverFrom", 1, Long.valueOf(2L), 9);
		sc.addCondition("code", 2, "05", 9);
		field.setAdditionalSelectionCriteria(sc);

		// the number typed and Enter: the screen loads the order on the field's "enterPressed"
		final String[] command = new String[1];
		// A one-element array holds the command, because the lambda can only capture an
		// effectively final variable.
		field.addActionListener(e -> command[0] = e.getActionCommand());
		JTextComponent code = (JTextComponent) field.getEditor().getEditorComponent();
		code.setText(String.valueOf(approved.getWorkOrderNumber()));
		// The Enter key press is handed straight to each key listener of the editor, so it runs at
		// once on this thread without a window or event queue.
		for (KeyListener listener : code.getKeyListeners())
			listener.keyPressed(new KeyEvent(code, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		// == compares references, so this passes only if the field fires the very same String
		// instance. A literal "enterPressed" does, because compile-time constants are interned.
		assertTrue("enterPressed" == command[0]);
		assertNotNull(field.getPersistentObject());
		// The field holds the approved order it loaded. The work order still in status 05 is then
		// asked for by its number and must come back null.
		assertEquals(approved.getID(), field.getPersistentObject().getID());
		// a new order is refused by the server with its reason
		assertNull(field.getPersistentObjectForCode(String.valueOf(fresh.getWorkOrderNumber())));
	}

	/** A work order of the customer without a wearer, delivered from stock, with one line of two jackets. */
	private static long stockWorkOrder(ProxyAppServer proxy, ReasonCode reason, String status) throws Exception {
		// A customer work order with no wearer, delivered from stock (deliverFrom 2) so that it
		// matches the search criteria. Its status comes from the WO status type. The single line
		// is flagged 'I' so that addWorkOrder inserts it with the header. The method returns the
		// new work order id.
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setDistributionPoint(new DistributionPoint(12001));
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setStatus(new Status(PurchaseOrderTest.statusID("WO", status)));
		wo.setOrigin(1);
		wo.setDeliverFrom(2);
		wo.setReasonCode(reason);
		Date today = new Date(System.currentTimeMillis());
		wo.setRequestDate(today);
		wo.setEntryDate(today);
		wo.setNeededDate(today);
		WorkOrderLine line = new WorkOrderLine();
		line.setWorkOrder(wo);
		line.setProduct(new Product(WearerTest.jacketID));
		line.setSizeDefinition(new SizeDefinition(12001));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setRequestedGrade(new QualityGrade(1));
		line.setQuantityOrdered(2);
		line.setReasonCode(reason);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		wo.setAllWorkOrderLines(lines);
		return proxy.getGarmentMgr().addWorkOrder(wo);
	}
}
