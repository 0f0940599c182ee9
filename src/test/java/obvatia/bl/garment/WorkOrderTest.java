package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.WarningException;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * A work order made for a wearer with one ordered line (the work order screen's save), then approved on the
 * work order approval screen (WorkOrderApprovalTable: status new, approver) and read back.
 */
class WorkOrderTest {

	private static long statusID(String type, String code) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select STATUS_ID from STATUS where STATUSTYPE = '" + type + "' and CODE = '" + code + "'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void aWorkOrderForAWearerIsMadeAndApproved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		Wearer wearer = WearerTest.newWearer(30, "Tom", "Hahn");
		long wearerID = proxy.getGarmentMgr().addWearerAndLocker(wearer);
		WearerEmployment employment = WearerTest.listed(proxy, wearerID);

		// the reason of the order, made on the reason codes screen
		ReasonCode reason = new ReasonCode();
		reason.setCode("NEW30");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setWearerEmployment(employment);
		wo.setDistributionPoint(new DistributionPoint(12001));
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setStatus(new Status(statusID("WO", "05")));
		wo.setOrigin(1);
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
		long id = proxy.getGarmentMgr().addWorkOrder(wo);
		assertTrue(id > 0);

		WorkOrder stored = proxy.getGarmentMgr().getWorkOrder(id);
		assertTrue(stored.getWorkOrderNumber() > 0);
		assertEquals(employment.getID(), stored.getWearerEmployment().getID());
		assertEquals(1, stored.getAllWorkOrderLines().size());
		assertEquals(2, ((WorkOrderLine) stored.getAllWorkOrderLines().get(0)).getQuantityOrdered());

		stored.setStatus(new Status(statusID("WO", "10")));
		stored.setApprovalUser(proxy.getSysUserProfile());
		proxy.getGarmentMgr().updateWorkOrder(stored, true, true);
		assertEquals(statusID("WO", "10"), proxy.getGarmentMgr().getWorkOrderStatus(id).getID());
	}

	/**
	 * Modify and Save on the work order screen after a line was changed in the line window (JWorkOrder.store): the order
	 * and its line are stored, then the lines get the order's start rent date from the screen's copies of the lines, which
	 * the store has just made older (before: "Record changed by another user").
	 */
	@Test
	void aChangedLineIsSavedWithTheOrdersStartRentDate() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		WearerEmployment employment = WearerTest.listed(proxy, proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(31, "Ina", "Rode")));
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setWearerEmployment(employment);
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setStatus(new Status(statusID("WO", "10")));
		wo.setOrigin(2);
		ReasonCode reason = new ReasonCode();
		reason.setCode("NEW31");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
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
		line.setQuantityOrdered(1);
		line.setReasonCode(reason);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		wo.setAllWorkOrderLines(lines);
		WorkOrder stored = proxy.getGarmentMgr().getWorkOrder(proxy.getGarmentMgr().addWorkOrder(wo));

		WorkOrderLine changed = (WorkOrderLine) stored.getAllWorkOrderLines().get(0);
		changed.setInstructions("Name on chest");
		changed.setDbFlag('U');
		proxy.getGarmentMgr().updateWorkOrder(stored, false, false);
		changed.setStartRentDate(today);
		proxy.getGarmentMgr().updateWOLwithNewStartRentDate(stored.getAllWorkOrderLines());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select INSTRUCTIONS, STARTRENTDATE from WORKORDERLINE where WORKORDERLINE_ID = " + changed.getID())) {
			assertTrue(rs.next());
			assertEquals("Name on chest " + today, rs.getString(1) + " " + rs.getDate(2));
		}
	}

	/**
	 * The work order search dialog's Find with nothing typed (JABSSearchDialog.createSelectionCriteria): the criteria
	 * hold only the field's filters, once, and the orders of the business unit are listed.
	 */
	@Test
	void theWorkOrderSearchFindsTheOrdersWithOnlyTheFieldsFilters() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37601, 376001, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '20'), 6, 'N', 'N')");
		}
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("filterForBUorStockroomManagedByBU", 1, Long.valueOf(1), 9);
		ArrayList found = proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, sc, null, null, 0);
		assertTrue(found.stream().anyMatch(o -> ((WorkOrder) o).getWorkOrderNumber() == 376001), String.valueOf(found));
	}

	/**
	 * A sales note's number typed on Issue stock delivery (whose field leaves out sales and credit notes) and Enter:
	 * the server's warning tells that an order of origin sales can't be opened there (before, it had no text, so the
	 * message showed only "obvatia.exceptions.WarningException").
	 */
	@Test
	void aSalesNoteNumberTypedOnIssueStockDeliveryIsToldWhy() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37611, 376011, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '10'), 6, 'N', 'N')");
		}
		// the criteria JABSWorkOrderSearchField sends for JIssueStockDelivery's filters and the number typed
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("filterForBUorStockroomManagedByBU", 1, Long.valueOf(1), 9);
		sc.addCondition("filterForNotSalesAndCreditNotes", 1, "Y", 9);
		sc.addCondition("workOrderNumber", 1, Long.valueOf(376011), 9);
		WarningException warning = assertThrows(WarningException.class,
				() -> proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, sc, null, null, 1));
		assertEquals("\n -  " + obvatia.util.ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgCannotOpenOriginSales"), warning.getMessage());
	}

	/**
	 * The reasons PDWorkOrder.getCollectionForSearchField gives for a number typed that its filters leave out name
	 * what they test (before, each read "Work order N" after its key, e.g. "Work order 2"): a wearer's order typed on
	 * Issue stock delivery (stock orders only) and a stock order still waiting for approval typed on the issue of pool
	 * garments from stock (IssuePoolGarmentsFromStockForm: delivered from stock, status other than 05).
	 */
	@Test
	void aWearersOrderOnIssueStockDeliveryAndAnOrderWaitingForApprovalAreToldWhy() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, DELIVERFROM, WEAREREMPLOYMENT_LINK_ID, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37631, 376031, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '10'), 1, 1, 37631, 'N', 'N')");
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, DELIVERFROM, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37632, 376032, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '05'), 2, 2, 'N', 'N')");
		}
		// the criteria JABSWorkOrderSearchField sends for JIssueStockDelivery's filters and the number typed
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("filterForBUorStockroomManagedByBU", 1, Long.valueOf(1), 9);
		sc.addCondition("filterForNotSalesAndCreditNotes", 1, "Y", 9);
		sc.addCondition("workOrderNumber", 1, Long.valueOf(376031), 9);
		WarningException warning = assertThrows(WarningException.class,
				() -> proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, sc, null, null, 1));
		assertEquals("\n -  It is a wearer's work order, not a stock work order", warning.getMessage());

		// the conditions IssuePoolGarmentsFromStockForm gives its field, the field's business unit and the number typed
		obvatia.util.SelectionCriteria pool = new obvatia.util.SelectionCriteria();
		pool.addCondition("deliverFrom", 1, Long.valueOf(2L), 9);
		pool.addCondition("code", 2, "05", 9);
		pool.addCondition("businessUnit", 1, Long.valueOf(1), 9);
		pool.addCondition("workOrderNumber", 1, Long.valueOf(376032), 9);
		warning = assertThrows(WarningException.class, () -> proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, pool, null, null, 0));
		assertEquals("\n -  It is waiting for approval", warning.getMessage());
	}

	/**
	 * A pool order's number typed in the Work order screen's Credit for sales note (its field asks for origin sales and
	 * a status other than 40) and Enter: the server's warning tells that the order is no sales note (before, it had no
	 * text, so the message showed only "obvatia.exceptions.WarningException").
	 */
	@Test
	void aPoolOrderNumberTypedAsCreditForSalesNoteIsToldWhy() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37613, 376013, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '10'), 2, 'N', 'N')");
		}
		// the criteria JABSWorkOrderSearchField sends for JWorkOrder's srfCreditForSalesNote and the number typed
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("origin", 1, Integer.valueOf(6), 9);
		sc.addCondition("code", 2, "40", 9);
		sc.addCondition("filterForBUorStockroomManagedByBU", 1, Long.valueOf(1), 9);
		sc.addCondition("workOrderNumber", 1, Long.valueOf(376013), 9);
		WarningException warning = assertThrows(WarningException.class,
				() -> proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, sc, null, null, 0));
		assertEquals("\n -  " + obvatia.util.ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgNotSales"), warning.getMessage());
	}

	/**
	 * A number of no order typed on Issue stock delivery and Enter: the server's reason is the one message (a second
	 * one, "Work order not found 999", took the good number typed next and its Enter, so the order seemed not to load).
	 */
	@Test
	void anUnknownWorkOrderNumberTypedIsToldOnce() throws Exception {
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "a message would wait for an answer on a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// the filters JIssueWorkOrder and JIssueStockDelivery give the field
		JABSWorkOrderSearchField field = new JABSWorkOrderSearchField();
		field.setFilterForBUorStockroomManagedByBU(true);
		field.setFilterForBusinessUnit(false);
		field.setFilterForGarments(1);
		field.setFilterForNotSalesAndCreditNotes(true);
		field.setText("999");
		// headless, the reason is only logged; a message box of the field's own would throw
		field.selectEnteredItem();
		assertNull(field.getPersistentObject());
	}

	/**
	 * Receive items from purchase order, Direct issue, Receive by work order (RECEIVEPOBYWO 1): the work order field
	 * (PurchaseOrderLinesForIssueTable's srfWO, given the purchase order on screen) takes a work order with an open line
	 * on that order and refuses another with a reason (before, the warning had no text, so the message showed only
	 * "obvatia.exceptions.WarningException").
	 */
	@Test
	void theReceiveByWorkOrderFieldTakesOnlyTheOrdersOfThePurchaseOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37621, 376021, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '20'), 9, 'N', 'N')");
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, ORIGIN, ALLOWPHASEDELIVERY, ALLOWPARTIALINVOICING) "
					+ "values (37622, 376022, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '20'), 9, 'N', 'N')");
			st.execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, QUANTITYORDERED, QUANTITYCANCELLED, QUANTITYRECEIVED) values (37621, 37621, 5, 0, 0)");
			st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PURCHASEORDERLINE_ID, QUANTITYORDERED, QUANTITYCANCELLED, QUANTITYFILLED) values (37621, 37621, 37621, 5, 0, 0)");
		}
		// the criteria JABSWorkOrderSearchField sends for the filter of the products issue table and the number typed
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("filterForReceivePurchaseOrder", 1, Long.valueOf(37621), 9);
		sc.addCondition("workOrderNumber", 1, Long.valueOf(376021), 9);
		assertEquals(1, proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, sc, null, null, 0).size());
		obvatia.util.SelectionCriteria other = new obvatia.util.SelectionCriteria();
		other.addCondition("filterForReceivePurchaseOrder", 1, Long.valueOf(37621), 9);
		other.addCondition("workOrderNumber", 1, Long.valueOf(376022), 9);
		WarningException warning = assertThrows(WarningException.class,
				() -> proxy.getGarmentMgr().getAllWorkOrdersForSearchField(null, other, null, null, 0));
		assertEquals("\n -  " + obvatia.util.ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgPurchaseOrder"), warning.getMessage());
	}

	/** A customer's work order of no wearer (so of no distribution point), saved as the work order screen saves it. */
	private static long customerOrder(ProxyAppServer proxy, String reasonCode, String externalRemark) throws Exception {
		WearerTest.customer();
		ReasonCode reason = new ReasonCode();
		reason.setCode(reasonCode);
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setStatus(new Status(statusID("WO", "10")));
		wo.setOrigin(1);
		wo.setReasonCode(reason);
		wo.setExternalRemark(externalRemark);
		Date today = new Date(System.currentTimeMillis());
		wo.setRequestDate(today);
		wo.setEntryDate(today);
		wo.setNeededDate(today);
		wo.setAllWorkOrderLines(new ArrayList());
		long id = proxy.getGarmentMgr().addWorkOrder(wo);
		assertTrue(id > 0);
		return id;
	}

	/**
	 * The work orders PDWorkOrder.getCollectionForWeb lists (web), else those PDWorkOrder.getCollection lists or, with
	 * onlyCount, counts, in the session of WS01.
	 */
	private static ArrayList workOrders(SelectionCriteria sc, boolean web, boolean onlyCount) throws Exception {
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		Transaction trans = TransactionManager.getInstance().getTransaction(AppServer.getCurrentSession());
		try {
			IPDWorkOrder pd = Main.applicationContext.getBean(IPDWorkOrder.class);
			return web ? pd.getCollectionForWeb(trans, sc, null, false) : pd.getCollection(trans, sc, null, onlyCount);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}
	}

	/**
	 * The web's work order list of a customer holds its order of no wearer, so of no distribution point, with the
	 * order's own direct invoice flag (before: the department's columns were still read, as the flag, which failed).
	 */
	@Test
	void theWebListHoldsACustomersOrderWithoutDistributionPoint() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = customerOrder(proxy, "NEW32", null);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("webSearchCustomer", 1, Long.valueOf(WearerTest.customerID), 9);
		WorkOrder listed = null;
		for (Object o : workOrders(sc, true, false))
			if (((WorkOrder) o).getID() == id)
				listed = (WorkOrder) o;
		assertTrue(listed != null);
		assertNull(listed.getDistributionPoint());
		assertFalse(listed.isDirectInvoice());
		assertEquals(WearerTest.customerID, listed.getCustomer().getID());
	}

	/**
	 * The count of the work order list (getCollection with onlyCount) of a customer with two orders, one with an
	 * external remark, is the number of orders the list holds, instead of an SQL error (the list's columns were
	 * selected beside the count).
	 */
	@Test
	void theWorkOrderCountIsTheNumberOfOrdersListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		customerOrder(proxy, "NEW33", null);
		customerOrder(proxy, "NEW34", "Deliver at gate 2");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customerLinkId", 1, Long.valueOf(WearerTest.customerID), 9);
		int listed = workOrders(sc, false, false).size();
		assertTrue(listed >= 2);
		sc = new SelectionCriteria();
		sc.addCondition("customerLinkId", 1, Long.valueOf(WearerTest.customerID), 9);
		ArrayList count = workOrders(sc, false, true);
		assertEquals(1, count.size());
		assertEquals(listed, ((Integer) count.get(0)).intValue());
	}

	/**
	 * The count of the sales note list (getCollection with onlyCount of the sales notes) of a customer is the number of
	 * notes the list holds, instead of failing on the sales note mark read as a column's criterion.
	 */
	@Test
	void theSalesNoteCountIsTheNumberOfNotesListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		customerOrder(proxy, "NEW35", null);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("fromsalesnote", 1, "Y", 9);
		sc.addCondition("customerLinkId", 1, Long.valueOf(WearerTest.customerID), 9);
		int listed = workOrders(sc, false, false).size();
		assertTrue(listed >= 1);
		sc = new SelectionCriteria();
		sc.addCondition("fromsalesnote", 1, "Y", 9);
		sc.addCondition("customerLinkId", 1, Long.valueOf(WearerTest.customerID), 9);
		ArrayList count = workOrders(sc, false, true);
		assertEquals(1, count.size());
		assertEquals(listed, ((Integer) count.get(0)).intValue());
	}

	/**
	 * Cancel on a new work order never stored shows an empty work order on the work order screen
	 * (WorkOrderForm.actionCancel): JWorkOrder told only that no work order is shown keeps every field, so the
	 * cancelled order's customer and consumption point stayed with no order behind them. A stored order is shown
	 * again as stored. The screen is left unbuilt (as ProductEntryTest's) and keeps what it is given to show.
	 */
	@Test
	void cancelOnANewWorkOrderShowsAnEmptyWorkOrder() throws Exception {
		java.lang.reflect.Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		java.lang.reflect.Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
		ShownWorkOrder screen = (ShownWorkOrder) allocate.invoke(unsafe, ShownWorkOrder.class);
		UnbuiltWorkOrderForm form = (UnbuiltWorkOrderForm) allocate.invoke(unsafe, UnbuiltWorkOrderForm.class);
		java.lang.reflect.Field shownBy = obvatia.swing.JDataEntryPanel.class.getDeclaredField("absPresentationObject");
		shownBy.setAccessible(true);
		shownBy.set(form, screen);

		WorkOrder cancelled = new WorkOrder(-1L);
		cancelled.setCustomer(new Customer(1));
		screen.setCurrentObject(cancelled);
		form.actionCancel();
		assertTrue(screen.emptied instanceof WorkOrder);
		assertTrue(screen.emptied != cancelled && screen.emptied.getID() <= 0);
		assertNull(((WorkOrder) screen.emptied).getCustomer());
		assertNull(screen.shown);

		WorkOrder stored = new WorkOrder(5L);
		screen.setCurrentObject(stored);
		form.actionCancel();
		assertEquals(5L, screen.shown.getID());
	}

	/** The work order screen, unbuilt, keeping the work order it is given to show; a stored order loads as itself. */
	static class ShownWorkOrder extends obvatia.forms.garment.JWorkOrder {
		obvatia.bl.PersistentObject shown, emptied;

		public void displayObject(obvatia.bl.PersistentObject po) {
			this.emptied = po != null ? po : this.emptied;
			this.shown = po;
			this.setCurrentObject(po);
		}

		public obvatia.bl.PersistentObject load(long id) {
			return new WorkOrder(id);
		}
	}

	/** The work order form without its number field (its screen is unbuilt). */
	static class UnbuiltWorkOrderForm extends obvatia.forms.garment.WorkOrderForm {
		UnbuiltWorkOrderForm() {
			super(null);
		}

		public void enableKeyFields() {
		}

		public void firstKeyFieldGetFocus() {
		}
	}
}
