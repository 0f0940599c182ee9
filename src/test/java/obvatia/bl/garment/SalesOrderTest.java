package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.scan.IssueSalesItemsForm;
import obvatia.forms.scan.JIssueGarments;
import obvatia.forms.scan.JSNIssueGarments;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/**
 * A sales order (a work order with origin 6, that JWorkOrder shows as type 4, as JSalesOrder keeps it) with a priced line: stored, its
 * transport costs and weight brought up to date, and its line total read back as the screen's footer shows it.
 */
class SalesOrderTest {

	@Test
	void aSalesOrderIsMadeAndPriced() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		long id = salesOrder(proxy, "SO12601", WearerTest.jacketID, 12002, null);
		proxy.getGarmentMgr().updateWorkOrderTransportCostAndWeight(id);

		WorkOrder stored = proxy.getGarmentMgr().getWorkOrder(id);
		assertEquals(6, stored.getOrigin());
		assertEquals(20.5, ((WorkOrderLine) stored.getAllWorkOrderLines().get(0)).getSalesPrice(), 0.001);
		assertEquals(61.5, proxy.getGarmentMgr().getSalesOrderLinesTotalAmount(id), 0.001);
		assertEquals(0, proxy.getGarmentMgr().getSalesOrderLinesTotalDiscount(id), 0.001);
	}

	/**
	 * The sales order's Terms tab shows the payment term of the order's debtor, "code | description": the debtor of a
	 * stored order comes with its payment terms read (before, their key alone, shown as "null | null").
	 */
	@Test
	void theDebtorOfASalesOrderComesWithItsPaymentTerm() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = salesOrder(proxy, "SO12604", WearerTest.jacketID, 12002, null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (12601, 'NET30', 30, 0, 0, 0)");
			st.execute("insert into PAYMENTTERMS_DESC (PAYMENTTERMS_ID, LANGUAGE_ID, DESCRIPTION) values (12601, 1, '30 days net')");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT) select " + WearerTest.customerID + ", 'N', 0 from DUAL where not exists "
					+ "(select 1 from CUSTOMERBILLINGINFO where CUSTOMER_ID = " + WearerTest.customerID + ")");
			st.execute("update CUSTOMERBILLINGINFO set PAYMENTTERMS_ID = 12601 where CUSTOMER_ID = " + WearerTest.customerID);
			st.execute("update WORKORDER set DEBTOR_ID = " + WearerTest.customerID + " where WORKORDER_ID = " + id);
		}

		obvatia.bl.customer.PaymentTerms terms = proxy.getGarmentMgr().getWorkOrder(id).getDebtor().getCustomerBillingInfo().getPaymentTerms();
		assertEquals("NET30", terms.getCode());
		assertEquals("30 days net", terms.getDescription(new obvatia.bl.customer.Language(1)).getDescription());
	}

	/**
	 * The sales order screen takes its consumption point in the distribution point box it shows (setting 0), so
	 * the department chosen fills the box (JSalesOrder.departmentChanged).
	 */
	@Test
	void theSalesOrderTakesItsPointInTheDistributionPointBox() throws Exception {
		assertEquals(0, RunningServer.admin().getIntegerSettingValue("EXTCONSUMPPOINTSELECTION"));
	}

	/**
	 * The Sales order screen shows a stored sales note whose consumption point has since become inactive with that point
	 * (JSalesOrder loads the department's active points and selects the note's, which the box adds), not "Mandatory
	 * field"; before, the box left it out, and Modify and Save moved the note to the department's only active point.
	 */
	@Test
	void aStoredSalesNoteShowsItsInactiveConsumptionPoint() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		PickListTest.shirtsOnStock();
		long id = salesOrder(proxy, "SO12608", PickListTest.shirtID, 12001, null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (12608, " + WearerTest.customerID + ", 8, 'Rooms', 'Y')");
			for (int p = 1; p <= 2; p++) {
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) values (1260"
						+ p + ", 12608, 12001, " + p + ", '" + (p == 1 ? "Linen room" : "Kitchen") + "', 'Y', 12001)");
				st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (1260" + p + ", 12608, 1260" + p + ", 1)");
			}
			// the note on the Linen room, as the screen saves it (the point's link row is the point's key)
			st.execute("update WORKORDER set DISTRIBUTIONPOINT_LINK_ID = 12601 where WORKORDER_ID = " + id);
			st.execute("update DISTRIBUTIONPOINT set ACTIVE = 'N' where DISTRIBUTIONPOINT_ID = 12601");
		}
		// the box as the Sales order screen makes it (JWorkOrder.jbInit) and fills it for the note shown (JSalesOrder.mapObjectToScreen;
		// the screen itself needs the main window)
		WorkOrder note = proxy.getGarmentMgr().getWorkOrder(id);
		obvatia.forms.customer.DistributionPointComboBox box = obvatia.forms.customer.DistributionPointComboBox.createComboBox();
		box.setNotNull(true);
		box.refresh(note.getDistributionPoint().getDepartment().getID(), true, true, true);
		box.setSelectedItem(note.getDistributionPoint());
		DistributionPoint shown = (DistributionPoint) box.getSelectedItem();
		assertEquals(12601, shown == null ? 0 : shown.getID());
	}

	/**
	 * The issue of sales items (as the work order status control opens it for a sales order, which has no wearer): the
	 * line chosen shows its details, with its outstanding quantity to issue and Assign enabled. (Assign itself opens the
	 * window of stock reservations, a dialog, so it is run on the screen.)
	 */
	@Test
	void aSalesOrderLineIsOfferedForIssueOnTheIssueOfSalesItems() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		PickListTest.shirtsOnStock();
		long id = salesOrder(proxy, "SO12602", PickListTest.shirtID, 12001, new StockRoom(PickListTest.STOCKROOM));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) select " + WearerTest.customerID + ", DAY_ID, '1', '2' from DAY d where not exists (select 1 from CUSTOMERDELIVERYDAY x where x.CUSTOMER_ID = " + WearerTest.customerID + " and x.DAY_ID = d.DAY_ID and x.TYPEOFMERCHADISE = '2')");
		}
		IssueSalesItemsForm form = new IssueSalesItemsForm(null);
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(id);
		form.setWorkOrder(wo);
		form.setSelectedWorkOrderLine((WorkOrderLine) wo.getAllWorkOrderLines().get(0));

		JIssueGarments.MyAssignIDCodesPanel assign = ((JSNIssueGarments) form.getPresentationObject()).getAssignIDCodesPanel();
		assertEquals(3, assign.getQuantity());
		assertTrue(assign.btnAssign.isEnabled());
	}

	/**
	 * The sales order's line window (JWorkOrderLine, Ordered items > Add): "All products", the jacket and size M, which
	 * the customer's product list holds without "Code uniquely": the size chosen stays (the sizes are the product's, not
	 * those of the consumption point's list, which holds none).
	 */
	@Test
	void theSizeChosenForAProductOfAllProductsStays() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WearerTest.customer();
		long id = salesOrder(proxy, "SO12603", WearerTest.jacketID, 12002, null);
		// the order as the Work order screen shows it (the sales order screen's own form needs the main window)
		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(id));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the jacket active, as the product screen saves it with Active ticked ("All products" lists the active ones)
			st.execute("update PRODUCT set ACTIVE = 'Y' where PRODUCT_ID = " + WearerTest.jacketID);
			// its finishing method, which the product screen gives it
			st.execute("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) select " + WearerTest.jacketID + ", 1 from DUAL where not exists "
					+ "(select 1 from PRODUCTFINISHINGMETHOD where PRODUCT_ID = " + WearerTest.jacketID + ")");
		}
		// the priority the order screen gives a new order (the stored order above has none)
		((WorkOrder) screen.getCurrentObject()).setOrderPriority(proxy.getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.WORKORDER, false));

		obvatia.forms.garment.JWorkOrderLine lineScreen = new obvatia.forms.garment.JWorkOrderLine();
		lineScreen.setParentPresentationObject((obvatia.swing.JABSPresentationObject) screen);
		lineScreen.setMode(1);
		lineScreen.displayObject(new WorkOrderLine());
		((obvatia.swing.ABSRBBtnGroup) field(lineScreen, "rbProductType")).getRBButton(2).doClick();
		javax.swing.JComboBox products = (javax.swing.JComboBox) field(lineScreen, "cmbProduct");
		javax.swing.JComboBox sizes = (javax.swing.JComboBox) field(lineScreen, "cmbSizeDefinition");
		choose(products, WearerTest.jacketID);
		choose(sizes, 12001);

		assertNotNull(sizes.getSelectedItem());
		assertEquals(12001, ((SizeDefinition) sizes.getSelectedItem()).getID());
		assertEquals(2, sizes.getItemCount());
	}

	/**
	 * The Work order screen, a sales order (department and distribution point of the test customer) viewed and then a
	 * general use pool order, which has none: the pool order shows no department or distribution point (before, the
	 * sales order's stayed in both boxes).
	 */
	@Test
	void aPoolOrderViewedAfterASalesOrderShowsNoDepartmentOrDistributionPoint() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WearerTest.customer();
		ReasonCode reason = new ReasonCode();
		reason.setCode("SO12605");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		long salesID = 0, poolID = 0;
		for (int origin : new int[] { 6, 2 }) {
			WorkOrder wo = new WorkOrder();
			wo.setWorkOrderNumber(-999);
			if (origin == 6) {
				wo.setCustomer(new Customer(WearerTest.customerID));
				wo.setDistributionPoint(new DistributionPoint(12001));
			}
			wo.setBusinessUnit(new BusinessUnit(1));
			wo.setStatus(new Status(PurchaseOrderTest.statusID("WO", "10")));
			wo.setOrigin(origin);
			wo.setSubType(0);
			wo.setWorkOrderType(origin == 6 ? 4 : 2);
			wo.setReasonCode(reason);
			Date today = new Date(System.currentTimeMillis());
			wo.setRequestDate(today);
			wo.setEntryDate(today);
			wo.setNeededDate(today);
			wo.setAllWorkOrderLines(new ArrayList());
			long id = proxy.getGarmentMgr().addWorkOrder(wo);
			if (origin == 6) {
				salesID = id;
			} else {
				poolID = id;
			}
		}

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(salesID));
		assertEquals(12001, ((obvatia.bl.customer.Department) ((javax.swing.JComboBox) field(screen, "cmbDepartment")).getSelectedItem()).getID());
		screen.displayObject(screen.load(poolID));
		assertEquals(null, ((javax.swing.JComboBox) field(screen, "cmbDepartment")).getSelectedItem());
		assertEquals(null, ((javax.swing.JComboBox) field(screen, "cmbDistributionPoint")).getSelectedItem());
	}

	/**
	 * The Work order screen (as the Sales order screen, its form): order A chosen in the number field, then order B
	 * shown (as Add and Save leave a new order), then A's number entered again: A is shown (before, the form skipped
	 * the load for the number it had loaded last and went on showing B under A's number); the order shown entered
	 * again is not loaded anew.
	 */
	@Test
	void theOrderEnteredAfterAnotherWasSavedIsShown() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		ReasonCode reason = new ReasonCode();
		reason.setCode("SO12606");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			WorkOrder wo = new WorkOrder();
			wo.setWorkOrderNumber(-999);
			wo.setBusinessUnit(new BusinessUnit(1));
			wo.setStatus(new Status(PurchaseOrderTest.statusID("WO", "10")));
			wo.setOrigin(2);
			wo.setSubType(0);
			wo.setWorkOrderType(2);
			wo.setReasonCode(reason);
			wo.setReferenceNumber("ORDER " + i);
			Date today = new Date(System.currentTimeMillis());
			wo.setRequestDate(today);
			wo.setEntryDate(today);
			wo.setNeededDate(today);
			wo.setAllWorkOrderLines(new ArrayList());
			ids[i] = proxy.getGarmentMgr().addWorkOrder(wo);
		}

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		obvatia.swing.JABSSearchField number = (obvatia.swing.JABSSearchField) field(screen, "srfWorkOrder");
		java.lang.reflect.Method enter = obvatia.forms.garment.WorkOrderForm.class.getDeclaredMethod("actionEnterPressed");
		enter.setAccessible(true);
		form.setMode(3);
		number.setPersistentObject(proxy.getGarmentMgr().getWorkOrder(ids[0]));
		enter.invoke(form);
		assertEquals(ids[0], screen.getID());
		screen.displayObject(screen.load(ids[1]));

		number.setPersistentObject(proxy.getGarmentMgr().getWorkOrder(ids[0]));
		enter.invoke(form);
		assertEquals(ids[0], screen.getID());
		assertEquals("ORDER 0", ((WorkOrder) screen.getObject()).getReferenceNumber());
		Object shown = screen.getObject();
		enter.invoke(form);
		assertTrue(shown == screen.getObject());
	}

	/**
	 * A stored sales note as the Sales order screen's Add and Save leave it (status New, one line) opened with Modify on
	 * the Work order screen, the form of both (the Sales order screen needs the main window): Ordered items > Add is
	 * on, as for a new note; the seed holds SALESNOTERESERVATION 0 (missing, it read -1, which locked the lines of a
	 * New note).
	 */
	@Test
	void aStoredSalesNoteOpenedWithModifyTakesMoreLines() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		PickListTest.shirtsOnStock();
		long id = salesOrder(proxy, "SO12607", PickListTest.shirtID, 12001, new StockRoom(PickListTest.STOCKROOM));

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(id));
		form.actionModify();
		java.lang.reflect.Field f = obvatia.forms.garment.JWorkOrder.class.getDeclaredField("linesTable");
		f.setAccessible(true);
		obvatia.swing.JABSTablePanel lines = (obvatia.swing.JABSTablePanel) f.get(screen);
		assertEquals(true, lines.getButtonForOption(obvatia.swing.JABSTablePanel.BTN_ADD).isEnabled());
	}

	/**
	 * The Sales notes screen (JMaintainSalesNotes) lists the chosen customer's sales note of the stock room chosen (before,
	 * its conditions named C.CUSTOMER_ID and SR.CODE, tables the server's query does not name so: an SQL error).
	 */
	@Test
	void theSalesNotesScreenListsTheCustomersNoteOfItsStockRoom() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PickListTest.shirtsOnStock();
		long id = salesOrder(proxy, "SO12609", PickListTest.shirtID, 12001, new StockRoom(PickListTest.STOCKROOM));
		assertTrue(salesNotesListed(proxy, PickListTest.STOCKROOM).contains(id));
	}

	/** A customer's sales notes listed without the screen's totals ("fromsalesnote") come with their own blocked flag. */
	@Test
	void salesNotesListedWithoutTotalsKeepTheirBlockedFlag() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PickListTest.shirtsOnStock();
		long id = salesOrder(proxy, "SO73701", PickListTest.shirtID, 12001, new StockRoom(PickListTest.STOCKROOM));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update WORKORDER set BLOCKED = 'Y' where WORKORDER_ID = " + id);
		}
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("justSalesOrCreditNotes", 1, "Y", 9);
		sc.addCondition("customerLinkId", 1, Long.valueOf(WearerTest.customerID), 9);
		boolean blocked = false;
		for (DTOWorkOrderSalesNotesTable row : proxy.getGarmentMgr().getAllWorkordersForMaintainSalesNotes(sc))
			blocked |= row.getID() == id && row.isBlocked();
		assertTrue(blocked);
	}

	/** The keys of the notes that the Sales notes screen's customer tab lists for the customer and the stock room. */
	private static ArrayList<Long> salesNotesListed(ProxyAppServer proxy, long stockRoomID) throws Exception {
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the stock room's responsible employee, which the Stock room screen requires and its box joins
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME) select 12611, 1, 12611, 'Stock keeper 12611' from DUAL "
					+ "where not exists (select 1 from EMPLOYEE where EMPLOYEE_ID = 12611)");
			st.execute("update STOCKROOM set RESPONSIBLEEMPLOYEE_ID = 12611 where STOCKROOM_ID = " + stockRoomID + " and RESPONSIBLEEMPLOYEE_ID is null");
		}
		obvatia.forms.garment.JMaintainSalesNotes screen = new obvatia.forms.garment.JMaintainSalesNotes();
		((obvatia.swing.JABSSearchField) field(screen, "srfCustomer")).setPersistentObject(new Customer(WearerTest.customerID));
		screen.cmbStockRoom.setSelectedItemByID(stockRoomID);
		assertEquals(stockRoomID, ((StockRoom) screen.cmbStockRoom.getSelectedItem()).getID());
		java.lang.reflect.Method criteria = screen.getClass().getDeclaredMethod("getSelectionCriteria", obvatia.forms.garment.SalesNotesTable.class);
		criteria.setAccessible(true);
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object row : proxy.getGarmentMgr().getAllWorkordersForMaintainSalesNotes(
				(obvatia.util.SelectionCriteria) criteria.invoke(screen, field(screen, "tableCustomer")))) {
			ids.add(((obvatia.bl.PersistentObject) row).getID());
		}
		return ids;
	}

	private static Object field(Object screen, String name) throws Exception {
		java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** Picks the entry of the box with the key, as a click in its list does (the box tells its listeners). */
	private static void choose(javax.swing.JComboBox box, long id) {
		for (int i = 0; i < box.getItemCount(); i++) {
			if (((obvatia.bl.PersistentObject) box.getItemAt(i)).getID() == id) {
				box.setSelectedItem(box.getItemAt(i));
				box.actionPerformed(new java.awt.event.ActionEvent(box, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
				return;
			}
		}
		throw new AssertionError("no entry " + id);
	}

	/** A sales order of the test customer with a line of three of the product at 20.50, as JSalesOrder saves it. */
	private static long salesOrder(ProxyAppServer proxy, String reasonCode, long productID, long sizeID, StockRoom stockRoom) throws Exception {
		WearerTest.customer();

		ReasonCode reason = new ReasonCode();
		reason.setCode(reasonCode);
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		WorkOrder so = new WorkOrder();
		so.setWorkOrderNumber(-999);
		so.setCustomer(new Customer(WearerTest.customerID));
		so.setDistributionPoint(new DistributionPoint(12001));
		so.setBusinessUnit(new BusinessUnit(1));
		so.setStatus(new Status(PurchaseOrderTest.statusID("WO", "10")));
		so.setProcessingStockRoom(stockRoom);
		so.setOrigin(6);
		so.setSubType(0);
		so.setWorkOrderType(4);
		so.setReasonCode(reason);
		Date today = new Date(System.currentTimeMillis());
		so.setRequestDate(today);
		so.setEntryDate(today);
		so.setNeededDate(today);
		WorkOrderLine line = new WorkOrderLine();
		line.setWorkOrder(so);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(sizeID));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setRequestedGrade(new QualityGrade(1));
		line.setQuantityOrdered(3);
		line.setSalesPrice(20.5);
		line.setReasonCode(reason);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		so.setAllWorkOrderLines(lines);
		long id = proxy.getGarmentMgr().addWorkOrder(so);
		assertTrue(id > 0);
		return id;
	}
}
