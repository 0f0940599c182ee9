/*
 * Integration tests that drive the work order screens and the garment manager against a running
 * server and its database. The helper newOrder stores a fresh order with one line for a new wearer
 * of the test customer and reads it back. Most tests then load that order into WorkOrderForm in
 * mode 3, switch to Modify, and either save it or inspect the lines table that linesOf finds in
 * the screen's component tree. Several tests change rows through JDBC before a save and put them
 * back afterwards, so the order of setup, screen action and cleanup matters. Each screen test sets
 * the current business unit and workstation in ABSSettings before building a form, and some
 * private screen members are reached by reflection to run matching and delete checks without a
 * user.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.forms.scan.IssueWorkOrderForm;
import obvatia.forms.scan.JIssueWorkOrder;
import obvatia.models.product.SupplierTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSTableSorter;

/**
 * The work order screens around a line: a new order takes the standard work order priority that its line screen
 * (JWorkOrderLine) shows, the issue screen opened from the menu (IssueWorkOrderForm) loads the order whose number
 * is typed, and the purchase order's supplier box (JPurchaseOrder) finds the supplier whose number is typed.
 */
class WorkOrderLineTest {

	/** A work order for a new wearer of the test customer with one line of two jackets, as JWorkOrder saves it. */
	private static WorkOrder newOrder(ProxyAppServer proxy, long number, String status) throws Exception {
		// Called before the wearer is added, because both the wearer and the order refer to
		// WearerTest.customerID.
		WearerTest.customer();
		// The number goes into the last name, so each caller's wearer is distinct;
		// addWearerAndLocker returns the new wearer's ID, which is then used to look up its
		// employment.
		long wearerID = proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(number, "Ida", "Lind" + number));
		// The employment found for this wearer is what the order is linked to, so the order
		// belongs to that wearer.
		WearerEmployment employment = WearerTest.listed(proxy, wearerID);
		ReasonCode reason = new ReasonCode();
		// The code is built from the number, so repeated calls with different numbers never create
		// two reason codes with the same code.
		reason.setCode("WL" + number);
		reason.setGarmentReason(true);
		// genericCreate returns the new row's ID, and it is written back so that the order and its
		// line both refer to the stored reason code.
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(WearerTest.customerID));
		wo.setWearerEmployment(employment);
		wo.setDistributionPoint(new DistributionPoint(12001));
		wo.setBusinessUnit(new BusinessUnit(1));
		// The status is looked up by its work order code, so callers choose it by code ("05" or
		// "10" in these tests) rather than by ID.
		wo.setStatus(new Status(PurchaseOrderTest.statusID("WO", status)));
		wo.setOrigin(1);
		// aStoredWorkOrderDeliveredFromStockStaysSoWhenSavedAgain reads this value 2 back after
		// Modify and Save to check that it is kept.
		wo.setDeliverFrom(2);
		wo.setReasonCode(reason);
		// the priority JWorkOrder selects for a new order (getDefaultPriority of its priority box)
		wo.setOrderPriority(proxy.getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.WORKORDER, false));
		// One date serves as the request, entry and needed date, so the order is due on the day it
		// is made.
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
		// Two jackets: with nothing filled or cancelled, this is the quantity the issue test
		// expects still to issue.
		line.setQuantityOrdered(2);
		line.setReasonCode(reason);
		// 'I' marks the line as one to insert when the order is added; the line added later
		// through JWorkOrderLine carries the same flag.
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		// The lines go in as a raw ArrayList because setAllWorkOrderLines and getAllWorkOrderLines
		// work with untyped lists here.
		wo.setAllWorkOrderLines(lines);
		// addWorkOrder returns the new order's ID; reading the order back gives callers the fields
		// the server fills in, such as the work order number and the priority's code and
		// description.
		return proxy.getGarmentMgr().getWorkOrder(proxy.getGarmentMgr().addWorkOrder(wo));
	}

	/** Types the text into the editor of a field and presses the last key, as the keyboard does. */
	private static void type(JTextComponent editor, String text, char last) {
		// The text is set before any key event, so a listener reacting to the last key reads the
		// whole value.
		editor.setText(text);
		// Each listener gets a press and a release called directly rather than through the event
		// queue, so their work is finished when this method returns.
		for (KeyListener listener : editor.getKeyListeners()) {
			// The key code is derived from the character, so a listener that checks either the
			// code or the char sees the same key.
			KeyEvent key = new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(last), last);
			listener.keyPressed(key);
			// The release reuses the press's time and key code, so the pair looks like a single
			// keystroke.
			listener.keyReleased(new KeyEvent(editor, KeyEvent.KEY_RELEASED, key.getWhen(), 0, key.getKeyCode(), last));
		}
	}

	/**
	 * JWorkOrderLine shows the order's priority code, description and colour: a new work order takes the standard
	 * work order priority (seeded), which the order's load brings back with its description.
	 */
	@Test
	void aNewWorkOrderTakesTheStandardPriorityThatItsLineShows() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Read first so the stored order's priority can be compared with it by ID rather than only
		// by code.
		OrderPriority standard = proxy.getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
		assertNotNull(standard);

		WorkOrder stored = newOrder(proxy, 33501, "05");
		assertNotNull(stored.getOrderPriority());
		// The ID check ties the stored priority to the one getDefaultPriority returned; the code
		// and the description in language 1 then show that the reload brings back its text.
		assertEquals(standard.getID(), stored.getOrderPriority().getID());
		assertEquals("STD", stored.getOrderPriority().getCode());
		assertEquals("Standard", stored.getOrderPriority().getDescription(new Language(1)).getDescription());
	}

	/**
	 * IssueWorkOrderForm opened from the menu: the work order number typed and Enter loads the order and its lines,
	 * each with the quantity still to issue.
	 */
	@Test
	void theWorkOrderTypedOnTheIssueScreenIsLoaded() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		// The issue screen is built after these settings are set, as in every screen test here.
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder approved = newOrder(proxy, 33502, "10");
		// the customer's garment delivery days: without them the issue screen takes the order as not issuable
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The insert-select adds a row only for each DAY that has no type '2' row for the
			// customer yet, so running the test again adds no duplicates; with seven days, of
			// which three already have a row, four rows are inserted.
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) select " + WearerTest.customerID + ", DAY_ID, '1', '2' from DAY d where not exists (select 1 from CUSTOMERDELIVERYDAY x where x.CUSTOMER_ID = " + WearerTest.customerID + " and x.DAY_ID = d.DAY_ID and x.TYPEOFMERCHADISE = '2')");
		}

		IssueWorkOrderForm form = new IssueWorkOrderForm(null);
		JIssueWorkOrder screen = (JIssueWorkOrder) form.getPresentationObject();
		// The search field is an editable combo box; typing goes into its editor component, and
		// the '\n' is the Enter that makes the screen load the order.
		type((JTextComponent) screen.getWorkOrderSearchField().getEditor().getEditorComponent(), String.valueOf(approved.getWorkOrderNumber()), '\n');
		// Read directly after typing: type calls the listeners synchronously, so any load they
		// start has already happened.
		WorkOrder shown = (WorkOrder) screen.getCurrentObject();
		assertNotNull(shown);
		assertEquals(approved.getID(), shown.getID());
		// The order was stored with one line, so exactly one line must come back.
		assertEquals(1, shown.getAllWorkOrderLines().size());
		// the quantity the issue offers and checks against: ordered, less filled and cancelled, proposed for
		// generated ID codes (DEFAULTSCANORGENERATE)
		assertEquals(2, ((WorkOrderLine) shown.getAllWorkOrderLines().get(0)).getQuantityTODO());
		// The ID code panel offers the same 2 as the line's quantity to do.
		assertEquals(2, screen.getAssignIDCodesPanel().getQuantity());
	}

	/**
	 * JPurchaseOrder's supplier box: its first column is the supplier number, and the digits typed are looked up
	 * in it (JABSComboBox searches a number column with the number typed): the suppliers whose number begins with
	 * them, then the one typed in full.
	 */
	@Test
	void theSupplierNumberTypedInTheSupplierBoxFindsTheSupplier() {
		// Only the settings instance is needed here; this test uses no server and no database.
		ABSSettings.getInstance();
		Supplier textiles = new Supplier(33501);
		textiles.setSupplierNumber(33501);
		textiles.setName("Textiles Ltd");
		Supplier bare = new Supplier(33502);
		bare.setSupplierNumber(33502);
		bare.setName("Bare Supplies");
		ArrayList suppliers = new ArrayList();
		// bare (33502) is added before textiles (33501), so the sort on the number column has to
		// reorder the rows.
		suppliers.add(bare);
		suppliers.add(textiles);
		SupplierTableModel model = new SupplierTableModel();
		model.setDataArray(suppliers);
		JABSTable table = new JABSTable(model);
		table.setSortingAllowed(true);
		// Sorts on column 0, the supplier number that findRows searches.
		table.updateSortCriterias(0, false);
		table.sort();
		// After sort() the table's model is the sorter that wraps the SupplierTableModel, which is
		// why the cast holds.
		ABSTableSorter sorter = (ABSTableSorter) table.getModel();

		// "335" is a prefix of both 33501 and 33502, so both rows match.
		assertEquals(2, sorter.findRows(Double.valueOf("335")).size());
		// The full number matches only 33502, and the row index found is then used to read column
		// 0 back through the sorter.
		ArrayList<Integer> typed = sorter.findRows(Double.valueOf("33502"));
		assertEquals(1, typed.size());
		assertEquals(Integer.valueOf(33502), sorter.getValueAt(typed.get(0), 0));
		// No supplier number begins with 4, so the result is empty rather than null.
		assertEquals(0, sorter.findRows(Double.valueOf("4")).size());
	}

	/**
	 * WorkOrderForm opened from the menu: a work order looked at (its lines read only) and then opened with Modify
	 * offers its lines for changes again (JWorkOrder gives the lines their access out of inquiry mode).
	 */
	@Test
	void theLinesOfAWorkOrderOpenedWithModifyAreOpenedForChanges() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		// Status "05" and its own number 92501, so this order and its wearer are separate from
		// those of the other tests.
		WorkOrder order = newOrder(proxy, 92501, "05");

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		// as the number field loads it: in browse mode
		form.setMode(3);
		// The order is loaded by ID and then displayed, which fills the lines table as it would
		// when loaded from the number field.
		screen.displayObject(screen.load(order.getID()));
		obvatia.forms.garment.WorkOrderLinesTable lines = linesOf(screen);
		// In mode 3 the lines table has access level 1, the read-only level this test expects.
		assertEquals(1, lines.getAccessLevel());

		form.actionModify();
		// The same table object, found once before Modify, shows access level 0 after it, so
		// Modify changes the existing table rather than building a new one.
		assertEquals(0, lines.getAccessLevel());
	}

	/**
	 * A wearer's order (type 1) opened with Modify: Ordered items > Add stays off, as its lines table
	 * (WorkOrderLinesTable.refreshToolbarWO) sets it for type 1; the table's read-only check that ends it keeps it.
	 */
	@Test
	void aWearersOrderOpenedWithModifyAddsNoLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92509, "05");

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(order.getID()));
		// Modify comes before the table is looked up, so the checks apply to the table as Modify
		// leaves it.
		form.actionModify();
		obvatia.forms.garment.WorkOrderLinesTable lines = linesOf(screen);
		assertEquals(0, lines.getAccessLevel());
		// newOrder always stores origin 1, a wearer's order, so Add must stay disabled even at
		// access level 0.
		assertEquals(false, lines.getButtonForOption(obvatia.swing.JABSTablePanel.BTN_ADD).isEnabled());
	}

	/**
	 * WorkOrderForm without licence module MAG (its stock room box off): a stored order saved again gets the stock
	 * room of highest priority for its business unit (as its lines table takes it), not a NullPointerException.
	 */
	@Test
	void aStoredWorkOrderIsSavedAgainWithTheStockRoomOfItsBusinessUnit() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92502, "05");
		// Provides the stock room PurchaseOrderTest.STOCKROOM that the servicing row below refers
		// to.
		PurchaseOrderTest.supplierAndStockRoom();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the stock room serves the business unit for this save only
			st.execute("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (" + PurchaseOrderTest.STOCKROOM + ", 1, 0)");
			obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
			obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
			form.setMode(3);
			screen.displayObject(screen.load(order.getID()));
			form.actionModify();
			form.actionSave();
			// The delete removes only the priority 0 row for this stock room, the one inserted
			// above, leaving other servicing rows as they were.
			st.execute("delete from STOCKROOMSSERVICINGBU where STOCKROOM_ID = " + PurchaseOrderTest.STOCKROOM + " and PRIORITY = 0");
		}
		// The order is read back from the server after the connection closes, so the check sees
		// what the save stored.
		assertEquals(PurchaseOrderTest.STOCKROOM, proxy.getGarmentMgr().getWorkOrder(order.getID()).getProcessingStockRoom().getID());
	}

	/**
	 * WorkOrderForm without licence module MAG: a stored order delivered from stock, opened with Modify and saved,
	 * stays delivered from stock (its Delivery from shows the stored choice, locked, as the Wearer screen's Generate
	 * work orders stores it).
	 */
	@Test
	void aStoredWorkOrderDeliveredFromStockStaysSoWhenSavedAgain() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		// Status "10"; the stored deliverFrom of 2 from newOrder is what must survive the save.
		WorkOrder order = newOrder(proxy, 92511, "10");
		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(order.getID()));
		form.actionModify();
		form.actionSave();
		// The stored value is read back from the server rather than from the form, so the check
		// covers what was saved.
		assertEquals(2, proxy.getGarmentMgr().getWorkOrder(order.getID()).getDeliverFrom());
	}

	/**
	 * WorkOrderForm: a line added to a stored order (Modify, Ordered items > Add, "Save and exit": the line window
	 * stores it at once) is stored once when the order is saved; the grid shows each line with its description and
	 * the stock room that processes the order.
	 */
	@Test
	void aLineAddedToAStoredWorkOrderIsStoredOnceWhenTheOrderIsSaved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92503, "05");
		PurchaseOrderTest.supplierAndStockRoom();
		// Declared outside the try block so the grid can still be checked after the connection
		// closes.
		obvatia.forms.garment.WorkOrderLinesTable lines;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (" + PurchaseOrderTest.STOCKROOM + ", 1, 0)");
			// the jacket's description as the product screen stores it with its link row
			st.execute("insert into PRODUCT_LINK_DESC (PRODUCT_LINK_ID, LANGUAGE_ID, DESCRIPTION) select " + WearerTest.jacketID + ", 1, 'Work jacket' from DUAL where not exists (select 1 from PRODUCT_LINK_DESC where PRODUCT_LINK_ID = " + WearerTest.jacketID + ")");
			// The language is set before the form is built, so the grid shows the description
			// stored for language 1.
			ABSSettings.setCurrentLanguage(new obvatia.bl.customer.Language(1));
			obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
			obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
			form.setMode(3);
			screen.displayObject(screen.load(order.getID()));
			form.actionModify();
			lines = linesOf(screen);

			// the line window in its table (mode 1): its "Save and exit" stores the line and puts it in the grid
			obvatia.forms.garment.JWorkOrderLine lineScreen = new obvatia.forms.garment.JWorkOrderLine();
			// The line screen needs the work order screen as its parent to store the line with the
			// order being changed.
			lineScreen.setParentPresentationObject((obvatia.swing.JABSPresentationObject) screen);
			WorkOrderLine line = new WorkOrderLine();
			line.setWorkOrder(new WorkOrder(order.getID()));
			line.setProduct(new Product(WearerTest.jacketID));
			// Size 12002 differs from the first line's 12001, so the added line is a separate line
			// and not a copy of the first.
			line.setSizeDefinition(new SizeDefinition(12002));
			line.setFinishingMethod(new FinishingMethod(1));
			line.setRequestedGrade(new QualityGrade(1));
			line.setQuantityOrdered(3);
			line.setReasonCode(order.getReasonCode());
			line.setDbFlag('I');
			lineScreen.setCurrentObject(line);
			// create() stores the line at once; the next statement adds the same object to the
			// grid as the line window does.
			lineScreen.create();
			((obvatia.swing.table.ABSPOTableModel) lines.getTableModel()).addObject(line);

			// The order save must not store the added line a second time, which is what the count
			// of 2 below checks.
			form.actionSave();
			st.execute("delete from STOCKROOMSSERVICINGBU where STOCKROOM_ID = " + PurchaseOrderTest.STOCKROOM + " and PRIORITY = 0");
		}
		// One line from newOrder plus the added one makes 2; a third would mean the line was
		// stored twice.
		assertEquals(2, proxy.getGarmentMgr().getWorkOrder(order.getID()).getAllWorkOrderLines().size());
		assertEquals(2, lines.getTableModel().getRowCount());
		for (int row = 0; row < 2; row++) {
			// Columns 3 and 23 of the grid hold each line's description and the processing stock
			// room's name.
			assertEquals("Work jacket", lines.getTableModel().getValueAt(row, 3));
			assertEquals("Main stock", lines.getTableModel().getValueAt(row, 23));
		}
	}

	/**
	 * WorkOrderForm: a line of a stored general use pool order of two lines deleted in Modify (Ordered items >
	 * Delete > Yes: the line is deleted from the database at once), then the order saved: the grid and the database
	 * hold the other line (before, the delete stopped in a NullPointerException, the lines table had no parent order,
	 * and the save in "Database error 1403" on the deleted line).
	 */
	@Test
	void aLineDeletedFromAStoredWorkOrderIsGoneWhenTheOrderIsSaved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92507, "05");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Clearing the wearer, customer and distribution point links and setting origin 2
			// turns the stored order into a general use pool order.
			st.execute("update WORKORDER set ORIGIN = 2, WEAREREMPLOYMENT_LINK_ID = null, CUSTOMER_LINK_ID = null, DISTRIBUTIONPOINT_LINK_ID = null where WORKORDER_ID = " + order.getID());
		}
		WorkOrderLine second = new WorkOrderLine();
		second.setWorkOrder(new WorkOrder(order.getID()));
		second.setProduct(new Product(WearerTest.jacketID));
		second.setSizeDefinition(new SizeDefinition(12002));
		second.setFinishingMethod(new FinishingMethod(1));
		second.setRequestedGrade(new QualityGrade(1));
		second.setQuantityOrdered(3);
		second.setReasonCode(order.getReasonCode());
		// addWorkOrderLine returns a list whose first element is the new line's ID, used below to
		// find and delete that line.
		long secondID = ((Long) proxy.getGarmentMgr().addWorkOrderLine(second, false).get(0)).longValue();

		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(order.getID()));
		form.actionModify();
		obvatia.forms.garment.WorkOrderLinesTable lines = linesOf(screen);
		// The grid shows both lines: the one from newOrder and the one just added.
		assertEquals(2, lines.getTableModel().getRowCount());
		// Delete on the line's row and Yes (JABSTablePanel.actionDelete after its question)
		int row = lines.getTableModel().getIndexOf(secondID);
		java.lang.reflect.Method before = obvatia.forms.garment.WorkOrderLinesTable.class.getDeclaredMethod("actionsBeforeDelete", Object.class);
		before.setAccessible(true);
		// actionsBeforeDelete is private and is reached by reflection; it must return TRUE for the
		// delete to go on.
		assertEquals(Boolean.TRUE, before.invoke(lines, lines.getTableModel().getObjectAt(row)));
		// The record is deleted in the database first, then its row is removed from the grid, in
		// the order the panel's delete follows.
		lines.deleteRecord(secondID);
		lines.getTableModel().removeRow(row);

		form.actionSave();
		// back in view mode: the save went through
		assertEquals(3, form.getMode());
		assertEquals(1, lines.getTableModel().getRowCount());
		ArrayList stored = proxy.getGarmentMgr().getWorkOrder(order.getID()).getAllWorkOrderLines();
		assertEquals(1, stored.size());
		// The one line left must be the first line, not the deleted one.
		assertNotEquals(secondID, ((WorkOrderLine) stored.get(0)).getID());
	}

	/** Cancel on a new work order (WorkOrderForm: Add, then Cancel) shows no order and offers no change of one. */
	@Test
	void cancellingANewWorkOrderShowsNone() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		// Add and then Cancel, with no order loaded first.
		form.actionAdd();
		form.actionCancel();
		assertEquals(null, form.getPresentationObject().getCurrentObject());
		// Mode 3 is the mode that the save tests also find after a successful save.
		assertEquals(3, form.getMode());
	}

	/**
	 * Work order screen, Modify and Save of a stored order while no stock room serves its business unit (the order
	 * has no processing stock room): the order is stored, not stopped by a NullPointerException in store.
	 */
	@Test
	void aStoredWorkOrderWithoutStockRoomIsSavedAgain() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92504, "05");
		// Built outside the try block so the mode can be checked after the connection closes.
		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// no stock room serves the business unit for this save (the rows of other tests are set aside)
			st.execute("update STOCKROOMSSERVICINGBU set BUSINESSUNIT_ID = -92504 where BUSINESSUNIT_ID = 1");
			try {
				obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
				form.setMode(3);
				screen.displayObject(screen.load(order.getID()));
				form.actionModify();
				form.actionSave();
			} finally {
				// In a finally block, so the rows return to business unit 1 even when the save
				// throws.
				st.execute("update STOCKROOMSSERVICINGBU set BUSINESSUNIT_ID = 1 where BUSINESSUNIT_ID = -92504");
			}
		}
		// back in view mode: the save went through
		assertEquals(3, form.getMode());
	}

	/**
	 * Work order screen without the licence modules MAG and ADVANCEDPURCHASING (type 121 kept out of the type box): a
	 * stock replenishment order (origin 12, as Generate purchase requisitions makes it) opened with Modify keeps its
	 * type 121, not the blank box's -1.
	 */
	@Test
	void aModifiedStockReplenishmentOrderKeepsItsType() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92505, "05");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Origin 12 with no wearer employment makes the stored order a stock replenishment
			// order.
			st.execute("update WORKORDER set ORIGIN = 12, WEAREREMPLOYMENT_LINK_ID = null where WORKORDER_ID = " + order.getID());
		}
		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(order.getID()));
		form.actionModify();
		// The type is read from the screen's current object after Modify, where the type box's
		// choices could have changed it.
		assertEquals(121, ((WorkOrder) screen.getCurrentObject()).getWorkOrderType());
	}

	/**
	 * Work order screen, Duplicate of a stock replenishment order and Save: the new order is stored with the line
	 * that its grid showed while it was duplicated (before, the copied lines kept the flag of stored lines and none
	 * was inserted).
	 */
	@Test
	void aDuplicatedOrderIsStoredWithItsLines() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		WorkOrder order = newOrder(proxy, 92506, "05");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The same change to origin 12 as in the previous test, so the duplicate is of a stock
			// replenishment order.
			st.execute("update WORKORDER set ORIGIN = 12, WEAREREMPLOYMENT_LINK_ID = null where WORKORDER_ID = " + order.getID());
		}
		obvatia.forms.garment.WorkOrderForm form = new obvatia.forms.garment.WorkOrderForm(null);
		obvatia.swing.JABSPresentationObjectGeneric screen = form.getPresentationObject();
		form.setMode(3);
		screen.displayObject(screen.load(order.getID()));
		form.actionDuplicate();
		form.actionSave();
		// After the save the screen holds the copy, whose ID differs from the original's.
		long copyID = screen.getCurrentObject().getID();
		assertNotEquals(order.getID(), copyID);
		assertEquals(1, proxy.getGarmentMgr().getWorkOrder(copyID).getAllWorkOrderLines().size());
		// The original still has its one line, so the duplicate took no line away from it.
		assertEquals(1, proxy.getGarmentMgr().getWorkOrder(order.getID()).getAllWorkOrderLines().size());
	}


	/**
	 * JIssueWorkOrder matching a scanned garment to the order's lines: a line used up (nothing left to do) before the
	 * line that still takes it, the used-up line having the garment's grade. The line still to do is chosen (before,
	 * the matches skipped the used-up line, so the rows were read at the wrong place and the used-up one was taken).
	 */
	@Test
	void aScannedGarmentIsMatchedToTheLineStillToDoAfterAUsedUpLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		// Loads the order as the issue screen does, from an order that PickListTest.approvedOrder
		// prepares.
		WorkOrder wo = proxy.getGarmentMgr().getWorkOrderForIssue(PickListTest.approvedOrder(proxy, 66101).getID());
		WorkOrderLine stored = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		// The form is given the order directly, so no number needs to be typed.
		IssueWorkOrderForm form = new IssueWorkOrderForm(null, true);
		form.setWorkOrder(wo);
		JIssueWorkOrder screen = (JIssueWorkOrder) form.getPresentationObject();

		QualityGrade scannedGrade = new QualityGrade(66101);
		// The two grades differ in priority, 0 for the scanned garment's grade and 1 for the
		// other.
		scannedGrade.setPriority(0);
		QualityGrade otherGrade = new QualityGrade(66102);
		otherGrade.setPriority(1);
		ArrayList lines = new ArrayList();
		for (int i = 0; i < 2; i++) {
			WorkOrderLine line = new WorkOrderLine();
			line.setWorkOrder(wo);
			line.setProduct(stored.getProduct());
			line.setSizeDefinition(stored.getSizeDefinition());
			line.setFinishingMethod(stored.getFinishingMethod());
			// the first line is used up and has the garment's grade, the second still takes one
			line.setRequestedGrade(i == 0 ? scannedGrade : otherGrade);
			line.setQuantityOrdered(i);
			lines.add(line);
		}
		// The grid's rows are replaced by these two lines, so the matching below reads only them.
		screen.getWorkOrderTablePanel().getTableModel().setDataArray(lines);
		obvatia.bl.scan.UniqueItemNonPool scanned = new obvatia.bl.scan.UniqueItemNonPool();
		scanned.setProduct(stored.getProduct());
		scanned.setSizeDefinition(stored.getSizeDefinition());
		obvatia.bl.scan.UniqueItemFixedInfo info = new obvatia.bl.scan.UniqueItemFixedInfo();
		info.setQualityGrade(scannedGrade);
		scanned.setUniqueItemFixedInfo(info);
		java.lang.reflect.Field ui = obvatia.forms.scan.JIssueGarments.class.getDeclaredField("ui");
		ui.setAccessible(true);
		// ui is a private field declared in JIssueGarments; setting it on the screen makes the
		// scanned garment the one to match.
		ui.set(screen, scanned);

		java.lang.reflect.Method match = JIssueWorkOrder.class.getDeclaredMethod("getMatchingWorkOrderLineIndex", javax.swing.JPanel.class,
				obvatia.bl.scan.UniqueItem.class, obvatia.swing.JABSTablePanel.class, boolean.class);
		match.setAccessible(true);
		// The screen is passed both as the panel and as the owner of the method, together with the
		// grid and false.
		Object chosen = match.invoke(screen, screen, scanned, screen.getWorkOrderTablePanel(), false);
		java.lang.reflect.Method line = chosen.getClass().getDeclaredMethod("getCurrentLine");
		line.setAccessible(true);
		assertEquals(1, line.invoke(chosen));
	}

	/**
	 * Searches the component tree depth first and returns the first WorkOrderLinesTable found, or
	 * null when there is none.
	 */
	private static obvatia.forms.garment.WorkOrderLinesTable linesOf(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents()) {
			// Each component is checked before its own children, so a table directly inside a
			// container is found before one nested deeper.
			if (c instanceof obvatia.forms.garment.WorkOrderLinesTable) {
				return (obvatia.forms.garment.WorkOrderLinesTable) c;
			}
			if (c instanceof java.awt.Container) {
				obvatia.forms.garment.WorkOrderLinesTable found = linesOf((java.awt.Container) c);
				// A null from a child only means that branch has no table, and the search goes on
				// with the next component.
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
