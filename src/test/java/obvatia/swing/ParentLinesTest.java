/*
 * Drives the billing, work order, purchase order and reader configuration screens the way a user
 * would, to check that lines added under a parent reach the database with it. Each test first
 * calls RunningServer.admin() and, for the screen tests, ABSSettings.getInstance(), because the
 * screens read the server and the settings as soon as they are built. Fixture rows go straight
 * into the database over JDBC. The screens' private fields are read through the reflective field
 * helper, and their table's dataEntryDialog is swapped for a proxy that records what Add opens.
 * Results are checked through the managers or by SQL.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Customer;
import obvatia.forms.billing.InvoiceLineTable;
import obvatia.forms.billing.JMaintainInvoiceHeader;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;

/**
 * Lines of a parent not saved yet (a new manual invoice, JMaintainInvoiceHeader with its InvoiceLineTable): Add on
 * the lines first maps the parent's screen into its object, so the line window reads the invoice's customer and
 * currency; the lines stay in the table (the line window stores nothing while its parent is new) and are stored with
 * the invoice when it is saved; once saved, the parent is no longer new and its lines go to the server again. The
 * same for a new work order (its type, priority and reason read by its line window) and a new purchase order (the line
 * its table kept stored with the order).
 */
class ParentLinesTest {

	/**
	 * The one key used for every fixture row in customer() (currency, country, address, customer,
	 * link, payment terms, billing info, activity, cost centre, department), and also as the
	 * customer's number and debtor.
	 */
	private static final int ID = 35501;

	/** A customer with a currency, a country and one cost centre (of its department), as the invoice screen needs. */
	private static void customer() throws Exception {
		// Only this insert is guarded with "not exists", so it does nothing when a country with
		// this key is already there. The other inserts have no such guard and assume their keys
		// are free.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (" + ID + ", 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into COUNTRY (COUNTRY_ID, CODE) select " + ID + ", 'DE' from DUAL where not exists (select 1 from COUNTRY where COUNTRY_ID = " + ID + ")");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (" + ID + ", 'Suedring', 4, '80331', 'Munich')");
			// The customer refers to the currency, address, country and debtor rows keyed by ID.
			// Its active range runs from DATE '2026-01-01' to DATE '2099-12-31'.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LEGALNAME, LANGUAGE_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "PAYMENTMETHOD, ACTIVE, DATEACTIVE, DATEINACTIVE, COUNTRY_ID, SPLITINVOICES, TAXABLE, PASSERBYCUSTOMER, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE, INSCANBASEDFORECAST) "
					+ "values (" + ID + ", " + ID + ", " + ID + ", " + ID + ", " + ID + ", 'Hotel Linde', 'Hotel Linde', 1, " + ID + ", " + ID + ", 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', "
					+ ID + ", 0, 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + ID + ", " + ID + ", " + ID + ", 'Hotel Linde')");
			// the flags the customer screen writes (all off)
			st.execute("update CUSTOMER set OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', "
					+ "CODEGARMENTSUNIQUELY = 'N', CORRECTSHORTAGES = 'N', CORRECTOVERDELIVERIES = 'N', "
					+ "ALLOWPREPCHARGEPERTEMPLATE = 'N', ALLOWNEGATIVESTOCKCOUNT = 'N', CHARGEWASHFIRSTISSUE = 'N', "
					+ "ALLOWAUTOMATICSALES = 'N', CHARGERESIDUALVALUE = 'N', USESBUNDLES = 'N', DIRECTINVDELIVERIES = 'N', "
					+ "DIRECTINVCLEANWEIGHTS = 'N', DIRECTINVSOILWEIGHTS = 'N', USECOVERPAGE = 'N', BULKPACKING = 'N', "
					+ "DEPOSITSTOCKALLOWED = 'N', SEASONAUTOFLAGALLOWED = 'N', SIGNATUREREQUIRED = 'N', "
					+ "OUTSCANCONFIRMWEARERCHNG = 'N', FLATRATEDTYPECHARGE = 'N', DIRECTINVSALESNOTES = 'N', "
					+ "DELIVERYNOTEWITHPRICES = 'N', AUTOLOADPACKING = 'N', CHARGEPRECHARGES = 'N', CHARGERESTOCKINGFEE = 'N', "
					+ "CHARGESTOCKCHARGE = 'N', ALTERNATESORTING = 'N', INHERITMAPRICELIST = 'N', RESTRICTONMAPRODUCTS = 'N', "
					+ "COMPLETNESSCHECKCONTAINER = 'N', COGALLOWEDONLYPLPC = 'N', BONUSAGREEMENT = 'N', "
					+ "USEWEARERGARMENTSBUDGET = 'N', ALLOWOTHERCONTRACTS = 'N', ALLOWOTHERPRICELISTS = 'N', "
					+ "PRINTTAXONAPPENDIX = 'N', SUPPRESSPRINTDELNOTE = 'N', SUPPRESSPRINTDELNOTEBATCH = 'N', "
					+ "SPLITINVOICESPERACTIVITY = 'N' where CUSTOMER_ID = " + ID);
			// The payment terms row must exist before CUSTOMERBILLINGINFO points at it on the next
			// line.
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (" + ID + ", '30', 30, 0, 0, 1)");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT, PAYMENTTERMS_ID) values (" + ID + ", 'N', 0, " + ID + ")");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (" + ID + ", " + ID + ", 1, 1)");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION, SPECIFICSPECIALCHARGE) values (" + ID + ", " + ID + ", 'CC1', 'Kitchen', 'N')");
			// The department is inserted after the cost centre whose key it carries, so the
			// customer has exactly one cost centre reachable through a department.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) values (" + ID + ", " + ID + ", 1, 'Kitchen', 'Y', " + ID + ")");
		}
	}

	/**
	 * Walks from the object's own class up through its superclasses and returns the first declared
	 * field with this name. This reaches private fields that a screen inherits.
	 */
	private static Object field(Object o, String name) throws Exception {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				// setAccessible is needed because the screens' fields are private. A field that no
				// class in the chain declares ends in the NoSuchFieldException below.
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// the field is declared higher up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A miscellaneous line as the line window makes it: description, quantity, price and amount. */
	private static InvoiceLineVarious line(InvoiceLineType type, InvoiceHeader header, String description, double qty, double price) {
		// The row is built in memory only; nothing here stores it.
		InvoiceLineVarious line = new InvoiceLineVarious();
		// 'I' flags the row as new, the flag the tests rely on for a row to be inserted when its
		// parent is saved.
		line.setDbFlag('I');
		line.setInvoiceLineType(type);
		line.setInvoiceHeader(header);
		line.setDescription(description);
		line.setBilledQty(qty);
		line.setPrice(price);
		// The amount is worked out here, not by the line type. For example, 2 × 7.25 = 14.5 and 3
		// × 4 = 12, which is where the 26.5 checked after the save comes from.
		line.setAmount(qty * price);
		line.setProcessingBusinessUnit(new obvatia.bl.plant.BusinessUnit(1, "BU01"));
		return line;
	}

	@Test
	void aNewManualInvoiceGetsTwoLinesInItsTableAndIsSavedWithThem() throws Exception {
		// Every test starts from an admin proxy to the running server and builds the settings
		// singleton before any screen is created.
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		customer();

		// Add on the invoice window: a new header, the customer chosen in its field
		JMaintainInvoiceHeader screen = new JMaintainInvoiceHeader();
		// Mode 1 is the Add mode that the "Add on the invoice window" comment above refers to.
		// Displaying a fresh InvoiceHeader makes that object the screen's current object.
		screen.setMode(1);
		screen.displayObject(new InvoiceHeader());
		JABSCustomerSearchField srfCustomer = (JABSCustomerSearchField) field(screen, "srfCustomer");
		Customer chosen = new Customer(ID);
		chosen.setNumber(ID);
		chosen.setName("Hotel Linde");
		// Puts the customer into the search field without a lookup. Only its ID, number and name
		// are set, and the ID matches the customer() fixture.
		srfCustomer.setPersistentObject(chosen);
		// The private handler that runs after a customer is picked is invoked by reflection. It
		// fills the screen's customer field, which the next assertion checks.
		Method selected = JMaintainInvoiceHeader.class.getDeclaredMethod("actionAfterSelectingCustomer");
		selected.setAccessible(true);
		selected.invoke(screen);
		assertNotNull(field(screen, "customer"));
		// This is the same header object that the line window must later be opened on; the
		// assertion after Add compares them.
		InvoiceHeader header = (InvoiceHeader) screen.getCurrentObject();

		InvoiceLineTable lines = screen.getInvoiceLineTable();
		// With the screen in mode 1 on a new header, the line table treats its parent as new.
		assertTrue(lines.isParentNew());
		// Add on the lines: the line window (here one that notes what it is opened on) reads the invoice
		final InvoiceHeader[] openedOn = new InvoiceHeader[1];
		// One-element arrays let the lambda below record values while the locals stay effectively
		// final.
		final int[] openedMode = new int[1];
		// A dynamic proxy of DataEntryFormIC. actionOpen records its mode (first argument) and the
		// panel's parent object (second argument) and returns TRUE. Every other call returns FALSE
		// for boolean, 0 for int and null otherwise.
		DataEntryFormIC lineWindow = (DataEntryFormIC) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataEntryFormIC.class },
				(proxyObject, method, args) -> {
					if (method.getName().equals("actionOpen")) {
						openedMode[0] = ((Integer) args[0]).intValue();
						openedOn[0] = (InvoiceHeader) ((JABSTablePanel) args[1]).getParentObject();
						return Boolean.TRUE;
					}
					Class<?> r = method.getReturnType();
					return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
				});
		// Setting the private dataEntryDialog of JABSTablePanel makes the Add button open the
		// proxy instead of a real line window.
		Field dialog = JABSTablePanel.class.getDeclaredField("dataEntryDialog");
		dialog.setAccessible(true);
		dialog.set(lines, lineWindow);
		// Clicking Add first maps the screen into the header and then calls actionOpen. That is
		// why the customer and currency can be read from the header right after the click.
		lines.getButtonForOption(JABSTablePanel.BTN_ADD).doClick();
		assertEquals(1, openedMode[0]);
		assertEquals(header, openedOn[0]);
		assertNotNull(header.getCustomer());
		assertEquals(ID, header.getCustomer().getID());
		assertNotNull(header.getCurrency());
		// The currency comes from the chosen customer's CURRENCY_ID, which the fixture sets to ID.
		assertEquals(ID, header.getCurrency().getID());

		// the two lines the line window saved: kept in the table, flagged new
		InvoiceLineType various = null;
		// Keeps the last line type whose getType() is 15. If there is none, the assertNotNull
		// below fails.
		for (Iterator it = proxy.getBillingMgr().getAllInvoiceLineTypeChildPerPlant(null, 1, 0, 0, 0).iterator(); it.hasNext();) {
			InvoiceLineType t = (InvoiceLineType) it.next();
			if (t.getType() == 15)
				various = t;
		}
		assertNotNull(various);
		// The lines go straight into the table model. That is where they stay while the parent is
		// new, instead of being stored by the line window.
		lines.getTableModel().addObject(line(various, header, "Transport", 2, 7.25));
		lines.getTableModel().addObject(line(various, header, "Mending", 3, 4));
		assertEquals(2, lines.getTableModel().getRowCount());

		// Save on the invoice window (JDataEntryDialog.actionSave): map, check, create
		JABSPresentationObjectGeneric generic = screen;
		// mapScreenToObject has to run before create. It copies the table's rows into
		// header.getInvoiceLines(), so create stores the header and both lines in one call.
		generic.mapScreenToObject(header);
		assertEquals(2, header.getInvoiceLines().size());
		generic.create();
		// create stores the header, and the header then carries a positive ID. The SQL below uses
		// that ID to find its lines.
		assertTrue(header.getID() > 0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*), sum(AMOUNT) from INVOICELINE where INVOICEHEADER_ID = " + header.getID())) {
			rs.next();
			assertEquals(2, rs.getInt(1));
			// The sum is 14.5 + 12 = 26.5, the amounts computed in line().
			assertEquals(26.5, rs.getDouble(2), 0.001);
		}
		InvoiceHeader stored = (InvoiceHeader) proxy.getBillingMgr().getInvoiceHeader(header.getID());
		// The pay amount of the reloaded header is also 26.5, so the stored header's total agrees
		// with its two lines.
		assertEquals(26.5, stored.getPayThisAmount(), 0.001);

		// the invoice saved and open for changes: its lines are stored by the line window again
		screen.setMode(2);
		assertFalse(lines.isParentNew());
		// a window without an object (a list of invoices) is no parent of new lines
		screen.setMode(1);
		// Even in mode 1, a screen with no current object gives no new parent. isParentNew needs
		// both the Add mode and an object.
		screen.setCurrentObject(null);
		assertFalse(lines.isParentNew());
	}

	/** A line window that notes the mode it opens in and the parent object of its table at that moment. */
	private static DataEntryFormIC noting(final Object[] openedOn) {
		// The same recording proxy as in the first test, as a helper. openedOn[0] receives
		// actionOpen's mode argument unchanged (an Integer) and openedOn[1] receives the panel's
		// parent object.
		return (DataEntryFormIC) Proxy.newProxyInstance(ParentLinesTest.class.getClassLoader(), new Class[] { DataEntryFormIC.class },
				(proxyObject, method, args) -> {
					if (method.getName().equals("actionOpen")) {
						openedOn[0] = args[0];
						openedOn[1] = ((JABSTablePanel) args[1]).getParentObject();
						return Boolean.TRUE;
					}
					Class<?> r = method.getReturnType();
					return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
				});
	}

	@Test
	void aNewWorkOrderGetsALineBeforeItsFirstSaveWithItsTypePriorityAndReason() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		obvatia.bl.garment.ReasonCode reason = new obvatia.bl.garment.ReasonCode();
		reason.setCode("NEW35502");
		reason.setGarmentReason(true);
		// The reason code is created on the server first so that it has an ID. The asserts compare
		// the work order's reason with it by that ID.
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		// Add on the work order screen: a general use pool order, its reason and priority chosen
		obvatia.forms.garment.JWorkOrder screen = new obvatia.forms.garment.JWorkOrder();
		screen.setMode(1);
		screen.displayObject(new obvatia.bl.garment.WorkOrder());
		JABSOptionsComboBox type = (JABSOptionsComboBox) field(screen, "cmbWorkOrderType");
		// The option value 2 is the work order type that the assertion after Add expects on the
		// order.
		type.setSelectedOption(2);
		javax.swing.JComboBox reasons = (javax.swing.JComboBox) field(screen, "cmbReasonCode");
		ArrayList offered = new ArrayList();
		offered.add(reason);
		// setDataArray is looked up on the model's runtime class, because the combo's declared
		// model type does not expose it. This offers exactly the one reason created above, at
		// index 0.
		reasons.getModel().getClass().getMethod("setDataArray", ArrayList.class).invoke(reasons.getModel(), offered);
		reasons.setSelectedIndex(0);
		javax.swing.JComboBox priorities = (javax.swing.JComboBox) field(screen, "cmbPriority");
		// The priority combo must already hold entries from the server; index 0 is taken.
		assertTrue(priorities.getItemCount() > 0);
		priorities.setSelectedIndex(0);
		obvatia.bl.garment.WorkOrder wo = (obvatia.bl.garment.WorkOrder) screen.getObject();
		// Choosing in the combos does not write to the order. Its reason stays null until Add maps
		// the screen into it.
		assertEquals(null, wo.getReasonCode());

		// Add on its ordered items: the line window opens on the order as the screen shows it
		JABSTablePanel lines = (JABSTablePanel) field(screen, "linesTable");
		// The work order screen's lines table sees a new parent in mode 1, just as the invoice
		// screen's does.
		assertTrue(lines.isParentNew());
		Object[] openedOn = new Object[2];
		Field dialog = JABSTablePanel.class.getDeclaredField("dataEntryDialog");
		dialog.setAccessible(true);
		dialog.set(lines, noting(openedOn));
		lines.getButtonForOption(JABSTablePanel.BTN_ADD).doClick();
		// The mode arrives as an Integer, so it is compared with Integer.valueOf(1).
		assertEquals(Integer.valueOf(1), openedOn[0]);
		assertEquals(wo, openedOn[1]);
		assertEquals(2, wo.getWorkOrderType());
		assertEquals(reason.getID(), wo.getReasonCode().getID());
		// The order's priority is matched by ID against whatever PersistentObject the combo had
		// selected.
		assertEquals(((obvatia.bl.PersistentObject) priorities.getSelectedItem()).getID(), wo.getOrderPriority().getID());
	}

	/**
	 * A stored work order opened for changes (Modify): Add on its lines reads the type the screen shows
	 * (getCurrentObject takes the fields into the order).
	 */
	@Test
	void aStoredWorkOrderOpenedForChangesGivesItsLineWindowTheTypeItsScreenShows() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		// the order of the work order line tests, waiting for approval, as the customer's order (type 3) without
		// its wearer: a wearer's order (type 1) takes no line with Add (WorkOrderLinesTable.refreshToolbarWO)
		Method newOrder = Class.forName("obvatia.bl.garment.WorkOrderLineTest").getDeclaredMethod("newOrder", ProxyAppServer.class, long.class, String.class);
		newOrder.setAccessible(true);
		long id = ((obvatia.bl.garment.WorkOrder) newOrder.invoke(null, proxy, 98001L, "05")).getID();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Clearing the wearer link is what turns the order into the customer's order type that
			// allows Add (see the comment above).
			st.execute("update WORKORDER set WEAREREMPLOYMENT_LINK_ID = null where WORKORDER_ID = " + id);
		}
		// The current business unit is set to the one with key 1, loaded from the server, before
		// the screen is built.
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));

		// the order opened for changes on JWorkOrder (Modify shows it again in mode 2)
		obvatia.forms.garment.JWorkOrder screen = new obvatia.forms.garment.JWorkOrder();
		screen.setMode(2);
		obvatia.bl.garment.WorkOrder wo = (obvatia.bl.garment.WorkOrder) screen.load(id);
		// The order loaded in mode 2 is displayed, so it is the screen's current object. Being
		// stored, it is not a new parent.
		screen.displayObject(wo);
		JABSTablePanel lines = (JABSTablePanel) field(screen, "linesTable");
		assertFalse(lines.isParentNew());
		Object[] openedOn = new Object[2];
		Field dialog = JABSTablePanel.class.getDeclaredField("dataEntryDialog");
		dialog.setAccessible(true);
		dialog.set(lines, noting(openedOn));
		lines.getButtonForOption(JABSTablePanel.BTN_ADD).doClick();
		// After Add, the order's type equals the option the type combo shows, so Add took the
		// screen's fields into the stored order too.
		assertEquals(((JABSOptionsComboBox) field(screen, "cmbWorkOrderType")).getSelectedOption(), wo.getWorkOrderType());
		assertTrue(wo.getWorkOrderType() > 0);
		assertEquals(Integer.valueOf(1), openedOn[0]);
		assertEquals(wo, openedOn[1]);
	}

	/**
	 * The stock replenishment order that Generate purchase requisitions makes (origin 12, no wearer) viewed on
	 * JWorkOrder: the order takes the type its data gives (121), which its line window reads to show the line's
	 * product, also where the licence keeps the type out of the screen's box.
	 */
	@Test
	void aViewedStockReplenishmentOrderGivesItsLinesItsType() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		Method newOrder = Class.forName("obvatia.bl.garment.WorkOrderLineTest").getDeclaredMethod("newOrder", ProxyAppServer.class, long.class, String.class);
		newOrder.setAccessible(true);
		// A second order, number 98002L with "10", made by the same helper as the previous test.
		long id = ((obvatia.bl.garment.WorkOrder) newOrder.invoke(null, proxy, 98002L, "10")).getID();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// ORIGIN 12 and no wearer are set by SQL after the order is made, so the screen loads
			// the order with these values.
			st.execute("update WORKORDER set ORIGIN = 12, WEAREREMPLOYMENT_LINK_ID = null where WORKORDER_ID = " + id);
		}
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));

		obvatia.forms.garment.JWorkOrder screen = new obvatia.forms.garment.JWorkOrder();
		// Mode 3 only views the order. The check needs no Add click, because displaying the order
		// already sets the lines table's parent.
		screen.setMode(3);
		obvatia.bl.garment.WorkOrder wo = (obvatia.bl.garment.WorkOrder) screen.load(id);
		screen.displayObject(wo);
		// The type is read from the table's parent object, not from the screen's combo.
		assertEquals(121, ((obvatia.bl.garment.WorkOrder) ((JABSTablePanel) field(screen, "linesTable")).getParentObject()).getWorkOrderType());
	}

	@Test
	void aNewPurchaseOrderIsStoredWithTheLineItsScreenKept() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// the supplier, stock room and jacket of the purchase order tests
		Class<?> orders = Class.forName("obvatia.bl.garment.PurchaseOrderTest");
		// Shared fixtures come from other test classes by reflection: the supplier and stock room
		// from PurchaseOrderTest, and the product key from WearerTest's static jacketID field.
		Method fixture = orders.getDeclaredMethod("supplierAndStockRoom");
		fixture.setAccessible(true);
		fixture.invoke(null);
		Field jacket = Class.forName("obvatia.bl.garment.WearerTest").getDeclaredField("jacketID");
		jacket.setAccessible(true);
		Method newOrder = orders.getDeclaredMethod("newOrder", ProxyAppServer.class);
		newOrder.setAccessible(true);

		// the order as JPurchaseOrder maps it, with the line its lines table kept (flagged new)
		obvatia.bl.garment.PurchaseOrderHeader saved = (obvatia.bl.garment.PurchaseOrderHeader) newOrder.invoke(null, proxy);
		// The stored order is copied and its ID set to 0, so genericCreate below inserts it as a
		// new order together with its one line.
		obvatia.bl.garment.PurchaseOrderHeader po = (obvatia.bl.garment.PurchaseOrderHeader) saved.makeCopy();
		po.setID(0);
		obvatia.bl.garment.PurchaseOrderLine line = new obvatia.bl.garment.PurchaseOrderLine();
		line.setPurchaseOrderHeader(po);
		// jacketID is read through Number, so the product key works whichever numeric type the
		// field has.
		line.setProduct(new obvatia.bl.product.Product(((Number) jacket.get(null)).longValue()));
		line.setSizeDefinition(new obvatia.bl.product.SizeDefinition(12001));
		line.setQualityGrade(new obvatia.bl.garment.QualityGrade(1));
		// Both the ordered and the stock quantity are 4. The query below expects QUANTITYORDERED
		// 4.
		line.setQuantityOrdered(4);
		line.setQuantityOrderedStock(4);
		line.setPurchasePrice(12.5);
		// Both dates take ABSUtil.getABSMaxDate().
		line.setLastReceiveDate(obvatia.util.ABSUtil.getABSMaxDate());
		line.setConfirmedDate(obvatia.util.ABSUtil.getABSMaxDate());
		line.setDbFlag('I');
		ArrayList kept = new ArrayList();
		kept.add(line);
		// The list replaces the copy's lines, so the new order carries only this line.
		po.setAllPurchaseOrderLines(kept);
		// JPurchaseOrder.create
		po.setID(proxy.getGarmentMgr().genericCreate(po));
		// Called after genericCreate, because it needs the new order's ID. It creates the line's
		// detail rows.
		proxy.getGarmentMgr().updatePurchaseOrderLineDetailsForNewPO(po.getID());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.QUANTITYORDERED, count(d.PURCHASEORDERLINE_ID) from PURCHASEORDERLINE l left join PURCHASEORDERLINEDETAIL d"
						+ " on d.PURCHASEORDERLINE_ID = l.PURCHASEORDERLINE_ID where l.PURCHASEORDERHEADER_ID = " + po.getID() + " group by l.QUANTITYORDERED")) {
			// The left join keeps a line even if it has no details, in which case the count would
			// be 0. Grouping by quantity gives exactly one row: one line of 4 with one detail row.
			// The final assertFalse rules out a second line.
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
			assertEquals(1, rs.getInt(2));
			assertFalse(rs.next());
		}
	}

	/** An antenna row as the antenna window (JUhfAntennaConfiguration) makes it: a new object, never stored. */
	private static obvatia.bl.uhf.UhfAntennaConfiguration antenna(int number, int cableLoss) {
		// The row is built in memory only, with no key. Its cable loss is what lets the test add
		// up the stored antennas.
		obvatia.bl.uhf.UhfAntennaConfiguration a = new obvatia.bl.uhf.UhfAntennaConfiguration();
		a.setAntennaNumber(number);
		a.setActive(true);
		a.setCableLoss(cableLoss);
		a.setTxPowerActual(3000);
		a.setRxSensitivity(-70);
		return a;
	}

	/**
	 * A stored parent changed on its screen with a line added: a stored reader configuration opened on
	 * JUhfReaderConfiguration (Modify), an antenna added in its antenna table and saved. The screen flags the rows
	 * it holds by their key (a new object has none, -1): the new antenna is inserted, the stored one updated.
	 */
	@Test
	void aNewAntennaOfAStoredReaderConfigurationIsAddedWhenTheScreenSavesIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		// One number names the region, brand, model and description, and is also the brand number,
		// so they can be told apart from other data.
		final int id = 51001;
		obvatia.bl.uhf.UhfRegion region = new obvatia.bl.uhf.UhfRegion();
		region.setName("Region " + id);
		region.setMaxPower(30.0);
		// The result replaces the local region, so the configuration refers to the region object
		// that the manager returned.
		region = proxy.getApplicationAccessMgr().getUniqueUhfRegionByName(region, true);
		obvatia.bl.uhf.UhfReaderBrand brand = new obvatia.bl.uhf.UhfReaderBrand();
		brand.setBrandNumber(id);
		brand.setName("Brand " + id);
		// Each genericCreate returns the new key. It is set back on the object before the next
		// object refers to it (brand on model, model on configuration).
		brand.setID(proxy.getApplicationAccessMgr().genericCreate(brand));
		obvatia.bl.uhf.UhfReaderModel model = new obvatia.bl.uhf.UhfReaderModel();
		model.setUhfBrand(brand);
		model.setBrandNumber(id);
		model.setModelNumber(1);
		model.setName("Model 1");
		model.setID(proxy.getApplicationAccessMgr().genericCreate(model));
		obvatia.bl.uhf.UhfReaderConfiguration conf = new obvatia.bl.uhf.UhfReaderConfiguration();
		conf.setUhfreadermodel(model);
		conf.setUhfRegion(region);
		obvatia.bl.uhf.UhfDeviceCapabilities capabilities = new obvatia.bl.uhf.UhfDeviceCapabilities();
		capabilities.setReaderFirmwareVersion("5.1");
		conf.setAdditionalDeviceCapabilities(capabilities);
		conf.setPlant(new obvatia.bl.plant.Plant(1));
		conf.setDescription("Dock door " + id);
		conf.setIpAddress("127.0.0.1");
		conf.setPortNumber(5084);
		conf.setSingleMulti("M");
		conf.setTimeOutPeriod(500);
		ArrayList<obvatia.bl.uhf.UhfAntennaConfiguration> antennas = new ArrayList<obvatia.bl.uhf.UhfAntennaConfiguration>();
		antennas.add(antenna(1, 2));
		// Only this first antenna is flagged 'I', so the configuration is created on the server
		// with one antenna.
		antennas.get(0).setDbFlag('I');
		conf.setAllUhfAntennaConfiguration(antennas);
		long confID = proxy.getApplicationAccessMgr().genericCreate(conf);

		// Modify on the list: the screen in mode 2 shows the stored configuration with its antenna
		obvatia.forms.uhf.JUhfReaderConfiguration screen = new obvatia.forms.uhf.JUhfReaderConfiguration();
		screen.setMode(2);
		// Loaded again through the screen, the configuration shows one stored antenna, as the next
		// assertion checks.
		obvatia.bl.uhf.UhfReaderConfiguration shown = (obvatia.bl.uhf.UhfReaderConfiguration) screen.load(confID);
		screen.displayObject(shown);
		JABSTablePanel table = (JABSTablePanel) field(screen, "antennaConfigurationTable");
		// The stored antenna is the table's only row before the new one is added.
		assertEquals(1, table.getTableModel().getRowCount());
		// the antenna window's new row, then Save (JDataEntryDialog.actionSave: map, store)
		table.getTableModel().addObject(antenna(2, 3));
		JABSPresentationObjectGeneric generic = screen;
		generic.mapScreenToObject(shown);
		// store is called after mapScreenToObject, in the order actionSave uses: the table's two
		// rows are in the configuration before it goes to the server.
		screen.store();

		obvatia.bl.uhf.UhfReaderConfiguration stored = (obvatia.bl.uhf.UhfReaderConfiguration) proxy.getApplicationAccessMgr().genericLoad(confID,
				obvatia.bl.uhf.UhfReaderConfiguration.class);
		// Two antennas, not three, so the stored one was updated rather than inserted again.
		assertEquals(2, stored.getAllUhfAntennaConfiguration().size());
		int cableLoss = 0;
		for (obvatia.bl.uhf.UhfAntennaConfiguration a : stored.getAllUhfAntennaConfiguration())
			cableLoss += a.getCableLoss();
		// 2 + 3 = 5, the cable losses of antennas 1 and 2, so both rows are there with their own
		// values.
		assertEquals(5, cableLoss);
	}
}
