/*
 * Checks rules that the garment screens depend on, driving server managers and Swing screens
 * against the running test server. The data tests call the admin ProxyAppServer and reload what
 * they stored. The screen tests first create ABSSettings and set its current business unit to 1,
 * then build a form or panel and read its private widgets by reflection through field(). Rows
 * inserted with plain SQL use fixed IDs, and the extra business units are deleted in finally
 * blocks, because a second business unit changes how JStockRoom fills its Employee box. Only the
 * Delete test needs a display, for the confirmation dialog that a background thread answers.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.forms.garment.JPurchaseOrder;
import obvatia.forms.garment.JPurchasing;
import obvatia.forms.garment.PurchaseOrdersTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * Rules the garment screens rest on when a work order is opened for a wearer, a stock room is stored and a purchase order is approved.
 */
class GarmentScreensTest {

	/**
	 * The work order screen (JWorkOrder) reloads the wearer of the order and shows the wearer's customer in its
	 * header: the wearer comes with its customer's number and name, not with an empty customer ("Customer 0").
	 */
	@Test
	void aWearerOfAWorkOrderComesWithItsCustomersNumberAndName() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Ensures the customer of WearerTest; the loaded wearer must carry that customer's ID,
		// number 12001 and name.
		WearerTest.customer();
		long wearerID = proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(46001, "Ida", "Brandt"));

		// genericLoad returns a plain object that is cast to Wearer. Its customer must be filled
		// in beyond the ID, since the header shows the number and name.
		Wearer loaded = (Wearer) proxy.getGarmentMgr().genericLoad(wearerID, Wearer.class);
		assertEquals(WearerTest.customerID, loaded.getCustomer().getID());
		assertEquals(12001, loaded.getCustomer().getNumber());
		assertEquals("Garage Ost", loaded.getCustomer().getName());
	}

	/**
	 * The wearer function table (WearerFunctionTable, JWearerFunction) adds a function for the chosen customer and
	 * lists the customer's functions with the description typed in, which a change keeps.
	 */
	@Test
	void aWearerFunctionIsListedForItsCustomerWithItsDescription() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		WearerFunction function = new WearerFunction();
		function.setCode("WF58001");
		function.setDescription("Porter");
		function.setCustomer(new Customer(WearerTest.customerID));
		long id = proxy.getGarmentMgr().genericCreate(function);

		SelectionCriteria sc = new SelectionCriteria();
		// Lists only the functions whose customer_id column matches the wearer test's customer;
		// the 1 and 9 are passed as SelectionCriteria takes them.
		sc.addCondition("customer_id", 1, WearerTest.customerID, 9);
		ArrayList<WearerFunction> listed = proxy.getGarmentMgr().genericGetAll(sc, WearerFunction.class);
		// The customer may have other functions in the list, so the new one is found by its ID.
		// get() fails the test if that function is missing.
		assertEquals("Porter", listed.stream().filter(f -> f.getID() == id).findFirst().get().getDescription());

		// Reload, change and update, then reload again, so the assertion reads the stored
		// description rather than the object in memory.
		WearerFunction loaded = (WearerFunction) proxy.getGarmentMgr().genericLoad(id, WearerFunction.class);
		loaded.setDescription("Head porter");
		proxy.getGarmentMgr().genericUpdate(loaded);
		assertEquals("Head porter", ((WearerFunction) proxy.getGarmentMgr().genericLoad(id, WearerFunction.class)).getDescription());
	}

	/**
	 * The stock room screen (JStockRoom) stores a stock room again with the business units it serves, which the
	 * server matches to its own rows by business unit code: the rows of the business units come with their codes.
	 */
	@Test
	void aStockRoomIsStoredAgainWithTheBusinessUnitsItServes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		StockRoom room = new StockRoom();
		room.setCode("SR76001");
		room.setName("Central stock");
		room.setManagedByBU(new BusinessUnit(1));
		room.setDeliveryAddress(new Address());
		long id = proxy.getStockRoomMgr().genericCreate(room);

		// genericCreate has already given the new stock room one servicing row, whose business
		// unit must carry the code BU01.
		StockRoom stored = (StockRoom) proxy.getStockRoomMgr().genericLoad(id, StockRoom.class);
		ArrayList<StockRoomServicingBU> served = proxy.getStockRoomMgr().getAllStockRoomServicingBUs(id);
		assertEquals("BU01", served.get(0).getBusinessUnit().getCode());
		// Storing the loaded rows back unchanged must leave exactly one servicing row. If the
		// server did not match the row by its code, it could add a second one.
		stored.setAllStockRoomServicingBUs(served);
		proxy.getStockRoomMgr().genericUpdate(stored);
		assertEquals(1, proxy.getStockRoomMgr().getAllStockRoomServicingBUs(id).size());
	}

	/**
	 * A purchase order made on the purchase order screen (JPurchaseOrder fills no approval date) is approved from
	 * the purchasing screen (Approve and print): the approval finds it not approved yet.
	 */
	@Test
	void aPurchaseOrderMadeOnTheScreenIsApproved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PurchaseOrderTest.supplierAndStockRoom();
		PurchaseOrderHeader po = new PurchaseOrderHeader();
		po.setStatus(new Status(PurchaseOrderTest.statusID("PO", "05")));
		po.setBusinessUnit(new BusinessUnit(1));
		po.setStockRoom(new StockRoom(PurchaseOrderTest.STOCKROOM));
		po.setSupplier(new Supplier(PurchaseOrderTest.SUPPLIER));
		po.setCurrency(new Currency(12001));
		Date today = new Date(System.currentTimeMillis());
		po.setOrderDate(today);
		po.setOrderUser_id(proxy.getSysUserProfile().getID());
		// The requested date is one day after the order date, as ABSUtil.getDatePlusDays computes
		// it.
		po.setRequestedDate(ABSUtil.getDatePlusDays(today, 1));
		po.setOrigin(2);
		po.setExportDate(ABSUtil.getABSMaxDate());
		po.setConfirmDate(ABSUtil.getABSMaxDate());
		po.setOrderPriority(proxy.getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.PURCHASEORDER, false));
		// The created ID is set on the header, so that PurchaseOrderTest.newLine attaches its line
		// to the stored order.
		po.setID(proxy.getGarmentMgr().genericCreate(po));
		PurchaseOrderLine line = PurchaseOrderTest.newLine(proxy, po, 3);

		// Approval receives the reloaded header together with its reloaded line, the form in which
		// the purchasing screen hands an order over; no approval date has been set on it.
		PurchaseOrderHeader stored = (PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class);
		ArrayList lines = new ArrayList();
		lines.add(proxy.getGarmentMgr().genericLoad(line.getID(), PurchaseOrderLine.class));
		stored.setAllPurchaseOrderLines(lines);
		proxy.getGarmentMgr().approvePurchaseOrder(stored);
		// A successful approval moves the stored header from status PO 05 to PO 10.
		assertEquals(PurchaseOrderTest.statusID("PO", "10"),
				((PurchaseOrderHeader) proxy.getGarmentMgr().genericLoad(po.getID(), PurchaseOrderHeader.class)).getStatus().getID());
	}

	/**
	 * A new purchase order (Purchasing screen, Purchase order tab, Add) for a stock room with one supplier: the supplier
	 * box fills itself and the order takes and shows that supplier's currency, also on the next Add in the same window
	 * (the box then held that supplier already; its selection was not announced, so no currency was taken).
	 */
	@Test
	void aNewPurchaseOrderTakesTheCurrencyOfTheStockRoomsOnlySupplier() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PurchaseOrderTest.supplierAndStockRoom();
		// A stock room with exactly one STOCKROOMSUPPLIER row, the test supplier. This is the case
		// in which the supplier box fills itself.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) values (93101, 1, 93101, 'Tom Stock', DATE '2000-01-01', DATE '2999-12-31')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (93101, 'Quay', '9000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, RESPONSIBLEEMPLOYEE_ID, DELIVERYADDRESS_ID) values (93101, 'SR93101', 'One supplier', 1, 93101, 93101)");
			st.execute("insert into STOCKROOMSUPPLIER (STOCKROOM_ID, SUPPLIER_ID) values (93101, " + PurchaseOrderTest.SUPPLIER + ")");
		}
		// The settings singleton is created first and then given business unit 1 as the current
		// one.
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		StockRoom stockRoom = (StockRoom) proxy.getStockRoomMgr().genericLoad(93101, StockRoom.class);
		JPurchaseOrder screen = new JPurchaseOrder();
		// the window of the purchase order tab (PurchaseOrderDialog), opened on the screen's stock room
		screen.setParentDataEntryForm((DataEntryFormIC) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataEntryFormIC.class },
				(window, method, args) -> method.getName().equals("getParentObject") ? stockRoom
						: method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
		// The second pass repeats Add in the same screen while the box already holds the supplier
		// from the first pass. Both passes must give currency 12001, shown as EUR.
		for (int add = 1; add <= 2; add++) {
			screen.setMode(1);
			screen.displayObject(new PurchaseOrderHeader());
			assertEquals(PurchaseOrderTest.SUPPLIER, ((Supplier) ((JComboBox) field(screen, "cmbSupplier")).getSelectedItem()).getID());
			Currency currency = ((PurchaseOrderHeader) screen.getCurrentObject()).getCurrency();
			// A missing currency is counted as 0, so the assertion fails with the pass number in
			// its message rather than with a NullPointerException.
			assertEquals(12001, currency == null ? 0 : currency.getID(), "currency of Add " + add);
			assertEquals("EUR", ((JTextComponent) field(screen, "txtCurrency")).getText());
		}
	}

	/**
	 * The purchasing screen (JPurchasing) offers "Approve and print" for the purchase orders selected on its purchase
	 * order tab: the button follows the selection, not only the next switch of the tabs.
	 */
	@Test
	void approveAndPrintFollowsTheSelectedPurchaseOrder() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PurchaseOrderTest.supplierAndStockRoom();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the stock room of the screen's list: with its responsible employee and delivery address
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) values (93001, 1, 93001, 'Rita Lang', DATE '2000-01-01', DATE '2999-12-31')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (93001, 'Dock Lane', '9000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, RESPONSIBLEEMPLOYEE_ID, DELIVERYADDRESS_ID) values (93001, 'SR93001', 'Purchasing stock', 1, 93001, 93001)");
		}
		// An order for the test supplier in stock room 93001 gives the purchase order list at
		// least one row to select.
		PurchaseOrderTest.newOrder(proxy, PurchaseOrderTest.SUPPLIER, 93001);
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));

		JPurchasing screen = new JPurchasing();
		// Selects stock room 93001 in the screen's stock room box; index 1 of the tabs below is
		// the purchase order tab.
		screen.cmbStockRoom.setSelectedItemByID(93001);
		((javax.swing.JTabbedPane) field(screen, "tabbedPanel")).setSelectedIndex(1);
		PurchaseOrdersTable orders = (PurchaseOrdersTable) field(screen, "purchaseOrdersTable");
		JABSButton approveAndPrint = (JABSButton) field(screen, "btnApproveAndPrint");
		// With no tab switch in between, clearing the selection must disable Approve and print,
		// and selecting row 0 must enable it again.
		orders.getTable().clearSelection();
		assertFalse(approveAndPrint.isEnabled());
		orders.getTable().setRowSelectionInterval(0, 0);
		assertTrue(approveAndPrint.isEnabled());
	}

	/**
	 * The stock room screen (StockRoomForm) stores its suppliers with the stock room: a stock room looked at offers
	 * no Add of a supplier, one opened with Modify does.
	 */
	@Test
	void suppliersAreAddedToAStockRoomOnlyWhileItIsChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PurchaseOrderTest.supplierAndStockRoom();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// The form is built with a null argument, and its presentation object is the screen whose
		// widgets are read.
		obvatia.forms.garment.StockRoomForm form = new obvatia.forms.garment.StockRoomForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		// The stock room is shown in mode 3, as looked at, so the Add button of its suppliers
		// table must be off. actionModify must turn it on.
		form.setMode(3);
		screen.displayObject(screen.load(PurchaseOrderTest.STOCKROOM));
		obvatia.swing.JABSTablePanel suppliers = (obvatia.swing.JABSTablePanel) field(screen, "suppliersTable");
		assertFalse(suppliers.getButtonForOption(obvatia.swing.JABSTablePanel.BTN_ADD).isEnabled());
		form.actionModify();
		assertTrue(suppliers.getButtonForOption(obvatia.swing.JABSTablePanel.BTN_ADD).isEnabled());
	}

	/** The stock room screen: "Define locations" opens only on a stock room opened with Modify. */
	@Test
	void locationsAreDefinedOnlyWhileTheStockRoomIsChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		PurchaseOrderTest.supplierAndStockRoom();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.forms.garment.StockRoomForm form = new obvatia.forms.garment.StockRoomForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(PurchaseOrderTest.STOCKROOM));
		// Same sequence as the suppliers test: the button must be off while the stock room is only
		// looked at and on after actionModify.
		JABSButton defineLocations = (JABSButton) field(screen, "btnDefineLocations");
		assertFalse(defineLocations.isEnabled());
		form.actionModify();
		assertTrue(defineLocations.isEnabled());
	}

	/** The stock room screen: Cancel on a new stock room (Add, then Cancel) shows an empty stock room in view mode. */
	@Test
	void cancellingANewStockRoomShowsAnEmptyOne() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.forms.garment.StockRoomForm form = new obvatia.forms.garment.StockRoomForm(null);
		// Add followed directly by Cancel. The form must return to mode 3 and show a current
		// object that has no stored ID (0 or below).
		form.actionAdd();
		form.actionCancel();
		assertEquals(3, form.getMode());
		assertTrue(form.getPresentationObject().getCurrentObject().getID() <= 0);
	}

	/**
	 * The stock room screen, Delete: the emptied stock room shows no employee. With more than one business unit the
	 * empty stock room's business unit box stays empty, and JStockRoom then leaves the Employee box as it was, with
	 * the deleted stock room's employee.
	 */
	@Test
	void deletingAStockRoomEmptiesItsEmployee() throws Exception {
		// The test is skipped on a headless environment, because Delete shows a confirmation
		// dialog that has to be answered.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "Delete asks its question on a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A second business unit makes more than one. In that case JStockRoom leaves the
			// Employee box as it was, which is exactly what this test checks.
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (59701, 'BU59701', 'Second unit', 1, 1, 1)");
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) values (59701, 1, 59701, 'Ben Jansen', DATE '2000-01-01', DATE '2999-12-31')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (59701, 'Quay', '9000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, RESPONSIBLEEMPLOYEE_ID, DELIVERYADDRESS_ID) values (59701, 'SR59701', 'Stock room two', 1, 59701, 59701)");
		}
		try {
			ABSSettings.getInstance();
			ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
			obvatia.forms.garment.StockRoomForm form = new obvatia.forms.garment.StockRoomForm(null);
			obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
			form.setMode(3);
			screen.displayObject(screen.load(59701));
			obvatia.forms.plant.JABSEmployeeSearchField employee = (obvatia.forms.plant.JABSEmployeeSearchField) field(screen, "srfEmployee");
			// Before the delete, the search field holds the stock room's employee 59701.
			assertEquals(59701, employee.getSelectedEmployee().getID());
			// Delete, answered Yes
			// answered once seen on a poll before, so that the dialog's own shown-handler (which resets the answer) has run
			java.util.Set<Window> seen = new java.util.HashSet<>();
			// Every 100 ms the poller looks at all windows. A showing JDialog whose first content
			// component is a JOptionPane gets YES_OPTION on the event thread, but only from its
			// second sighting on, because seen.add returns false once the window is recorded.
			Thread answer = new Thread(() -> {
				while (!Thread.currentThread().isInterrupted()) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane && !seen.add(w))
							SwingUtilities.invokeLater(() -> ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION));
					// An interrupt during the sleep ends the thread; an interrupt arriving between
					// sleeps is caught by the while condition.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			answer.start();
			try {
				form.actionDelete();
			} finally {
				answer.interrupt();
			}
			// The answered Yes must have removed the stock room row.
			try (Connection con = RunningServer.database(); Statement st = con.createStatement();
					java.sql.ResultSet rs = st.executeQuery("select count(*) from STOCKROOM where STOCKROOM_ID = 59701")) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
			// Both the selected employee and the field's text must be empty, not only one of them.
			assertNull(employee.getSelectedEmployee());
			assertNull(employee.getText());
		} finally {
			// Removes the stock room in case the delete did not, and the extra business unit, so
			// later screen tests see only business unit 1.
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				st.execute("delete from STOCKROOM where STOCKROOM_ID = 59701");
				st.execute("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 59701");
			}
		}
	}

	/**
	 * The stock room screen, Add after a stock room was looked at: the new stock room has no employee until one is
	 * chosen. With more than one business unit JStockRoom leaves the Employee box of a stock room without business
	 * unit as it is, and the emptying of the fields on Add emptied only the text of the search field: it kept the
	 * employee of the stock room looked at, which Save then stored.
	 */
	@Test
	void aStockRoomAddedAfterAnotherHasNoEmployeeUntilOneIsChosen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (59702, 'BU59702', 'Third unit', 1, 1, 1)");
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) values (59702, 1, 59702, 'Cor Dekker', DATE '2000-01-01', DATE '2999-12-31')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (59702, 'Dock', '9000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, RESPONSIBLEEMPLOYEE_ID, DELIVERYADDRESS_ID) values (59702, 'SR59702', 'Stock room three', 1, 59702, 59702)");
		}
		try {
			ABSSettings.getInstance();
			ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
			obvatia.forms.garment.StockRoomForm form = new obvatia.forms.garment.StockRoomForm(null);
			obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
			form.setMode(3);
			// Stock room 59702 is looked at first, so its employee 59702 is in the search field
			// before Add.
			screen.displayObject(screen.load(59702));
			obvatia.forms.plant.JABSEmployeeSearchField employee = (obvatia.forms.plant.JABSEmployeeSearchField) field(screen, "srfEmployee");
			assertEquals(59702, employee.getSelectedEmployee().getID());
			// Add right after looking at 59702 must drop the selected employee itself, not just
			// the text; otherwise Save would store 59702 with the new stock room.
			form.actionAdd();
			assertNull(employee.getSelectedEmployee());
		} finally {
			// Removes the stock room, the employee and the extra business unit, whatever the
			// assertions did.
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				st.execute("delete from STOCKROOM where STOCKROOM_ID = 59702");
				st.execute("delete from EMPLOYEE where EMPLOYEE_ID = 59702");
				st.execute("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 59702");
			}
		}
	}

	/**
	 * The stock room screen, Cancel on a new stock room: the employee chosen for it leaves the Employee box with it
	 * (JStockRoom leaves the employee of a stock room without business unit as it is).
	 */
	@Test
	void cancellingANewStockRoomEmptiesItsEmployee() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (59703, 'BU59703', 'Fourth unit', 1, 1, 1)");
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) values (59703, 1, 59703, 'Dirk Visser', DATE '2000-01-01', DATE '2999-12-31')");
		}
		try {
			ABSSettings.getInstance();
			ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
			obvatia.forms.garment.StockRoomForm form = new obvatia.forms.garment.StockRoomForm(null);
			// The search field is taken from the presentation object before Add, and the same
			// widget is then checked after Cancel.
			obvatia.forms.plant.JABSEmployeeSearchField employee = (obvatia.forms.plant.JABSEmployeeSearchField) field(form.getPresentationObject(), "srfEmployee");
			form.actionAdd();
			// Chooses employee 59703 by its employee number, as typing that code into the search
			// field would.
			employee.setPersistentObject(employee.getPersistentObjectForCode("59703"));
			assertEquals(59703, employee.getSelectedEmployee().getID());
			// Cancel on the new stock room must clear the chosen employee along with the rest of
			// the unsaved stock room.
			form.actionCancel();
			assertNull(employee.getSelectedEmployee());
		} finally {
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				st.execute("delete from EMPLOYEE where EMPLOYEE_ID = 59703");
				st.execute("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 59703");
			}
		}
	}

	/**
	 * Reads a private field by name from the runtime class of the object. getDeclaredField does
	 * not search superclasses, so the widget must be declared in that class itself. setAccessible
	 * lifts the access check so that private widgets can be read.
	 */
	private static Object field(Object screen, String name) throws Exception {
		java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}
}
