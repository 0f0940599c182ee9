/*
 * Tests the standard delivery line dialog JStandardDeliveryHistory and the table model behind its
 * day quantities, partly through the contract manager and partly by driving the dialog itself.
 * masterData adds one customer with one product list line, which the product box test reads back.
 * The duplicate test builds its own customer, consumption point and two lines, so the dialog's
 * product list holds exactly two entries. The dialog is worked as a JABSPresentationObjectGeneric:
 * set a mode, display an object, then create. Its private fields and mapScreenToObject are reached
 * by reflection, and stored rows are checked by SQL.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.customer.JStandardDeliveryHistory;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.table.ABSPOTableModel;

/** A line of a standard delivery as its line dialog (JStandardDeliveryHistory) offers and edits it. */
class StandardDeliveryLineTest {

	/**
	 * Key of the customer added in masterData, read by the product box test.
	 */
	private static long customerID;

	/**
	 * Runs once before all tests, so the customer and its one product list line exist for every
	 * test here.
	 */
	@BeforeAll
	static void masterData() throws Exception {
		RunningServer.client();
		// Uses ProductListTest.addCustomer, so customers are built the same way as in the product
		// list tests.
		customerID = ProductListTest.addCustomer(40501, "Pflegeheim Linde");
		long size, finishing;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (40501, 'SDL40501', 'Pillow case', 'Y', 1, 1, 'N', 'N', 'N')");
			// rs.next() is not checked, so rows with codes '*' and 'FOLD' must exist for the keys
			// read here.
			ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
			rs.next();
			size = rs.getLong(1);
			rs = st.executeQuery("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
			rs.next();
			finishing = rs.getLong(1);
		}
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(40501));
		plpc.setSizeDefinition(new SizeDefinition(size));
		plpc.setFinishingMethod(new FinishingMethod(finishing));
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		// An end date far in the future keeps the line open whatever day the tests run.
		plpc.setDateInactive(Date.valueOf("2999-12-31"));
		plpc.setBillingMethod(1);
		// The empty list stores the product list line without standard delivery lines.
		RunningServer.admin().getContractMgr().addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, -1);
	}

	/** The product box of a new line lists the customer's product list with product and size codes. */
	@Test
	void theProductBoxShowsTheCodesOfTheProductList() throws Exception {
		// Exactly one line comes back, because masterData added one for this customer.
		ArrayList plpcs = RunningServer.admin().getContractMgr().getDetailsAllProductListsPerCustomer(null, customerID, true, false, false, false, "");
		assertEquals(1, plpcs.size());
		ProductListPerCustomer plpc = (ProductListPerCustomer) plpcs.get(0);
		// The codes show that product, size and finishing method are loaded with the line, not
		// only their keys.
		assertEquals("SDL40501", plpc.getProduct().getCode());
		assertEquals("*", plpc.getSizeDefinition().getCode());
		assertEquals("FOLD", plpc.getFinishingMethod().getCode());
	}

	/**
	 * The quantities per day are open on every day unless the customer keeps usage standards per delivery day;
	 * then only on the department's delivery days (what JStandardDelivery sets on the lines' model).
	 */
	@Test
	void quantitiesAreOpenPerTheCustomersStandardQuantityDefinition() {
		StandardDeliveryHistoryTableModel model = new StandardDeliveryHistoryTableModel();
		// With the flag off, the day list (empty here) is passed and all seven days are open.
		model.setEnabledDays(false, new ArrayList(), null);
		for (int day = 1; day <= 7; day++)
			assertTrue(model.isDayEnabled(day));
		// The two days carry both their keys and their day numbers, 1 and 4.
		ArrayList days = new ArrayList();
		days.add(new Day(1));
		days.add(new Day(4));
		((Day) days.get(0)).setDayNumber((byte) 1);
		((Day) days.get(1)).setDayNumber((byte) 4);
		// With the flag on, only the days handed over are open: 1 and 4 are enabled, 2 and 7 are
		// not.
		model.setEnabledDays(true, days, null);
		assertTrue(model.isDayEnabled(1));
		assertTrue(model.isDayEnabled(4));
		assertFalse(model.isDayEnabled(2));
		assertFalse(model.isDayEnabled(7));
	}

	/**
	 * The line dialog of a consumption point's standard delivery: a stored line shows its product in a closed box;
	 * Duplicate opens the box and the copy is stored with the product chosen for it, at the same consumption point.
	 */
	@Test
	void aDuplicatedLineTakesTheProductChosenWhileAStoredLineKeepsItsOwn() throws Exception {
		// The test uses its own customer and its own keys, so the dialog's product list holds just
		// its two lines.
		long customer = ProductListTest.addCustomer(55001, "Klinik Ahorn");
		long size, finishing, transportArticle;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The department and cost center belong to this customer, and consumption point 55001
			// is built on them.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (55001, " + customer + ", 1, 'Ward A', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (55001, " + customer + ", 'CC1', 'Care')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) values (55001, 55001, 55001, 1, 'Ward A', 'Y', 0)");
			// Two products give the product box two lines to choose from: one for the original
			// line, one for the copy.
			for (int p = 55001; p <= 55002; p++)
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
						+ "values (" + p + ", 'SDL" + p + "', 'Sheet', 'Y', 1, 1, 'N', 'N', 'N')");
			ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
			rs.next();
			size = rs.getLong(1);
			rs = st.executeQuery("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
			rs.next();
			finishing = rs.getLong(1);
			// The smallest existing transport article key is taken, since the standard delivery is
			// given one.
			rs = st.executeQuery("select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE");
			rs.next();
			transportArticle = rs.getLong(1);
		}
		// Each product gets its own product list line, open from the start of the year with no end
		// in sight.
		for (long p = 55001; p <= 55002; p++) {
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setID(-1);
			plpc.setCustomer(new Customer(customer));
			plpc.setProduct(new Product(p));
			plpc.setSizeDefinition(new SizeDefinition(size));
			plpc.setFinishingMethod(new FinishingMethod(finishing));
			plpc.setDateActive(Date.valueOf("2026-01-01"));
			plpc.setDateInactive(Date.valueOf("2999-12-31"));
			plpc.setBillingMethod(1);
			RunningServer.admin().getContractMgr().addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, -1);
		}
		StandardDelivery sd = new StandardDelivery();
		sd.setID(-1);
		sd.setDistributionPoint(new DistributionPoint(55001));
		sd.setSequenceNumber((byte) 1);
		sd.setTransportArticle(new TransportArticle(transportArticle));
		// sd keeps the key that addStandardDelivery returns, so the lines created below belong to
		// a stored standard delivery.
		sd.setID(RunningServer.admin().getContractMgr().addStandardDelivery(sd));

		// the consumption point as JStandardDelivery hands it to the line dialog: its department carries the customer
		DistributionPoint dip = new DistributionPoint(55001);
		dip.setDepartment(new Department(55001));
		dip.getDepartment().setCustomer(new Customer(customer));
		// ABSSettings.getInstance() is called before the dialog is built, as in every test of
		// these files that builds a screen.
		ABSSettings.getInstance();
		JStandardDeliveryHistory history = new JStandardDeliveryHistory(null);
		// Handing over the point and the standard delivery fills the dialog's product model, read
		// next.
		history.setDistributionPointAndStandardDelivery(dip, sd);
		JABSPresentationObjectGeneric screen = history;
		// field() reads the private combo box and product model straight from the dialog.
		JABSComboBox cmbProduct = (JABSComboBox) field(history, "cmbProduct");
		ABSPOTableModel productList = (ABSPOTableModel) field(history, "productModel");
		// Two rows, one for each product list line of this customer.
		assertEquals(2, productList.getRowCount());
		ProductListPerCustomer first = (ProductListPerCustomer) productList.getObjectAt(0);
		ProductListPerCustomer second = (ProductListPerCustomer) productList.getObjectAt(1);

		// Add: the first product, every day 5
		screen.setMode(1);
		// Mode 1 is Add, as the comment above says, and an empty line is displayed; the product
		// box must be open.
		screen.displayObject(new StandardDeliveryLine());
		assertTrue(cmbProduct.isEnabled());
		// Selecting the item changes only the screen; map then copies the screen into the line,
		// the first step of Save.
		cmbProduct.setSelectedItem(first);
		StandardDeliveryLine line = (StandardDeliveryLine) screen.getCurrentObject();
		map(history, line);
		// The line gets 5 for each of days 1 to 7 through the table model's static setter.
		for (int day = 1; day <= 7; day++)
			StandardDeliveryHistoryTableModel.setAmount(line, day, 5);
		// create stores the line, and its ID becomes a positive key.
		screen.create();
		assertTrue(line.getID() > 0);

		// Modify: the stored line shows its product, the box closed
		StandardDeliveryLine stored = (StandardDeliveryLine) screen.load(line.getID());
		// Mode 2 is Modify; the stored line displayed must keep its product with the box closed.
		screen.setMode(2);
		screen.displayObject(stored);
		assertFalse(cmbProduct.isEnabled());
		// The product shown is compared by the key of its product list line.
		assertEquals(first.getID(), ((ProductListPerCustomer) cmbProduct.getSelectedItem()).getID());

		// Duplicate (JDataEntryDialog.actionDuplicate): the copy, the second product chosen for it
		StandardDeliveryLine copy = (StandardDeliveryLine) stored.makeCopy();
		// The copy gets ID -1, so create stores it as a new line and leaves the original
		// untouched.
		copy.setID(-1);
		// Mode 4 is Duplicate; the box opens again, and the second product is chosen for the copy.
		screen.setMode(4);
		screen.displayObject(copy);
		assertTrue(cmbProduct.isEnabled());
		cmbProduct.setSelectedItem(second);
		map(history, copy);
		// create stores the copy with the product chosen, as the assertions then check.
		screen.create();
		// Lists the lines of consumption point 55001 in key order: the original with product
		// 55001, then the copy with 55002, linked to the second product list line, and nothing
		// more.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select P.PRODUCT_ID, L.PRODUCTLISTPERCUSTOMER_ID from STANDARDDELIVERYLINE L, PRODUCTLISTPERDISTRIBPOINT P "
						+ "where P.PRODUCTLISTPERDISTRIBPOINT_ID = L.PRODUCTLISTPERDISTRIBPOINT_ID and P.DISTRIBUTIONPOINT_ID = 55001 order by L.STANDARDDELIVERYLINE_ID")) {
			assertTrue(rs.next());
			assertEquals(55001, rs.getLong(1));
			assertTrue(rs.next());
			assertEquals(55002, rs.getLong(1));
			assertEquals(second.getID(), rs.getLong(2));
			assertFalse(rs.next());
		}
	}

	/** What the line dialog's Save does first: the screen into the line. */
	private static void map(JStandardDeliveryHistory screen, StandardDeliveryLine line) throws Exception {
		// getDeclaredMethod must be given the declared parameter type, PersistentObject, not
		// StandardDeliveryLine; setAccessible then allows the private call.
		java.lang.reflect.Method m = JStandardDeliveryHistory.class.getDeclaredMethod("mapScreenToObject", obvatia.bl.PersistentObject.class);
		m.setAccessible(true);
		m.invoke(screen, line);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own runtime class, not in its superclasses,
		// so the named field must be declared in that class.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
