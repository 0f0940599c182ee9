/*
 * Acceptance tests that follow the steps the customer screens take: key fields are driven by
 * simulated Enter presses, the admin proxy's answers are checked, and rows are counted by SQL.
 * Setup creates one customer and two products and looks up a size and a finishing method by code.
 * These are shared static state that newLine and several tests build on, so setup must run first.
 * Tests that need more data add their own rows in the 35001 range.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.StandardDeliveryTable;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * A new user's way through the customer screens: the customer just saved loaded again by its
 * number, contact persons added and listed, the dashboard opening a customer's product list for changes, a product
 * picked on the product list screen, the product list grid reading the lines the screen stores, a line removed with
 * its price, and a consumption point opening its standard delivery. IDs 35001-35499.
 */
class CustomerAcceptanceTest {

	/**
	 * Generated ID of the shared customer whose product list, contact persons and consumption
	 * points the tests use.
	 */
	private static long customerID;
	/**
	 * Looked up by code in setup; value gives -1 when no row matches.
	 */
	private static long sizeL;
	private static long folded;

	@BeforeAll
	static void masterData() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// the client's settings the screens' fields read (its look, the business unit logged on to)
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		customerID = ProductListTest.addCustomer(35001, "Acme Hotel");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two products, CA35001 and CA35002, in product group 1; the first goes on the shared
			// customer's list, the second is typed in the search field test and listed for a
			// second customer.
			for (int id = 35001; id <= 35002; id++)
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, PACK, MODEL) "
						+ "values (" + id + ", 'CA" + id + "', 'Bath towel', 'Y', 1, 1, 'N', 'N')");
			sizeL = value(con, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = 'L'");
			folded = value(con, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
		}
	}

	/**
	 * Binds the parameters in order from position 1 and returns the first column of the first row,
	 * or -1 when there is no row; the caller owns the connection and closes it.
	 */
	private static long value(Connection con, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/** Pressing Enter in a key field: what the field's editor does on the key. */
	private static void typeEnter(JComboBox field, String text) {
		// Sets the editor's text directly, then calls keyPressed on each key listener with an
		// Enter event; nothing goes through the event queue, so only listeners on the editor
		// component react.
		JTextComponent code = (JTextComponent) field.getEditor().getEditorComponent();
		code.setText(text);
		for (KeyListener listener : code.getKeyListeners())
			listener.keyPressed(new KeyEvent(code, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
	}

	/** A line of the product list as the product list screen saves a new one (its ID -1 until stored). */
	private static ProductListPerCustomer newLine(long productID) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(productID));
		// Size and finishing method come from setup's lookups, so lines built here need masterData
		// to have run.
		plpc.setSizeDefinition(new SizeDefinition(sizeL));
		plpc.setFinishingMethod(new FinishingMethod(folded));
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		plpc.setBillingMethod(1);
		return plpc;
	}

	/**
	 * After a save CustomerForm leaves the customer saved in its number field and empties the screen; its number
	 * typed again with Enter reaches the form as "enterPressed", on which it loads the customer.
	 */
	@Test
	void theCustomerJustSavedIsLoadedAgainByItsNumber() throws Exception {
		Customer saved = (Customer) RunningServer.admin().getCustomerMgr().genericLoad(customerID, Customer.class);
		JABSCustomerSearchField number = new JABSCustomerSearchField();
		// The field holds the saved customer as it does after a save, so Enter with the customer's
		// number should give back that same object, checked by identity.
		number.setPersistentObject(saved);
		final String[] command = new String[1];
		// A one-element array holds the last action command, because the lambda can only change
		// state through an effectively final reference.
		number.addActionListener(e -> command[0] = e.getActionCommand());
		typeEnter(number, "35001");
		assertEquals("enterPressed", command[0]);
		assertSame(saved, number.getSelectedCustomer());
	}

	/** A contact person added on its dialog (Active as the dialog shows a new one) is listed among the active ones. */
	@Test
	void anAddedContactPersonIsListedAsActive() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ContactPerson cp = new ContactPerson();
		cp.setCustomer(new Customer(customerID));
		cp.setName("Jan Jansen");
		// The ID from genericCreate is set back on the object so the lookup below can match it.
		cp.setID(proxy.getCustomerMgr().genericCreate(cp));
		ArrayList active = proxy.getCustomerMgr().getAllContactPersonsPerCustomer(customerID, true);
		// The list's text goes into the failure message, so a miss shows what was listed.
		assertTrue(active.stream().anyMatch(o -> ((PersistentObject) o).getID() == cp.getID()), active.toString());
	}

	/**
	 * The dashboard opens a customer's product list (and its other screens) for changes for the administrator's
	 * group: no switch board restriction, dashboard rights to inquire and modify, the customer of its business unit.
	 */
	@Test
	void theDashboardOpensTheProductListForChanges() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Read through the proxy; the test passes only against a server whose setting is 0.
		assertEquals(0, proxy.getIntegerSettingValue("SWITCHBOARDRESTRICTION"));
		UserGroup group = (UserGroup) proxy.getApplicationAccessMgr().genericLoad(1, UserGroup.class);
		assertEquals(UserGroup.DASHBOARD_INQUIRY_AND_MODIFY, group.getDashboard());
		assertTrue(proxy.getCustomerMgr().isCustomerAccesibleForUserGroup(customerID, group.getID(), true, true));
	}

	/**
	 * The product code typed with Enter on the product list screen: the field tells the screen of the new
	 * selected item (it then fills the product's sizes and finishing methods), and the screen's check whether the
	 * line is the only one of its product and size names its customer by ID.
	 */
	@Test
	void aProductTypedOnTheProductListIsTakenWithItsCheck() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		JABSProductSearchField field = new JABSProductSearchField();
		final Object[] selected = new Object[1];
		// Only selectedItem changes are kept; other property changes the field fires are ignored.
		field.addPropertyChangeListener(e -> {
			if ("selectedItem".equals(e.getPropertyName()))
				selected[0] = e.getNewValue();
		});
		typeEnter(field, "CA35002");
		assertTrue(selected[0] instanceof Product);
		assertEquals(35002, ((Product) selected[0]).getID());

		// JProductListPerCustomer.checkEnableGDImportRelevant
		ProductListPerCustomer check = new ProductListPerCustomer();
		// Only customer ID, product and size are set on the object handed to the check.
		check.setCustomerID(customerID);
		check.setProduct((Product) selected[0]);
		check.setSizeDefinition(new SizeDefinition(sizeL));
		// Nothing else of this product and size is on the shared customer's list, so the line
		// counts as the only one.
		assertTrue(proxy.getGarmentMgr().isPLPCTheOnlyRowActive(check, true));
	}

	/** A line the product list screen stored is read back by the product list grid (its flags that no screen sets are off). */
	@Test
	void theProductListGridShowsAStoredLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Stored with an empty list, null and -1 for the remaining arguments.
		proxy.getContractMgr().addProductListPerCustomerAndSDL(newLine(35001), new ArrayList(), null, -1);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("testInvoicePeriodClosed", 1, Integer.valueOf(0), 9);
		// The column list, trailing comma included, goes unchanged to both the container and
		// getRows, so the rows read carry the container's columns.
		String columns = "1,2,3,4,5,6,7,8,50,123,124,125,";
		DTORemoteDataContainerInfo info = proxy.getContractMgr().getProductListPerCustDataContainer(sc, customerID, false, false, columns);
		assertEquals(1, info.getNoOfRecords());
		// The rows are fetched by the container's UUID, at most 50 of them.
		ArrayList rows = proxy.getRows(info.getUuid(), columns, "", 50);
		assertEquals(1, rows.size());
		assertFalse(rows.get(0) == null);
	}
	/** A line removed from the product list (its Delete) takes its wash price along. */
	@Test
	void aRemovedLineTakesItsPriceAlong() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ProductListPerCustomer line = newLine(35002);
		// The line is moved to a second customer, so it stays apart from the shared customer's
		// line stored in the grid test.
		line.setCustomer(new Customer(ProductListTest.addCustomer(35002, "Beach Resort")));
		CustomerWashPrice price = new CustomerWashPrice();
		price.setID(-1);
		price.setPrice(2.5);
		price.setStartDate(Date.valueOf("2026-01-01"));
		price.setPriceType(1);
		price.setProductListPerCustomer(line);
		price.setDbFlag('I');
		ArrayList prices = new ArrayList();
		prices.add(price);
		// The price list is handed to the line under key 1, so the line carries its price to the
		// server in the same add.
		line.setAllPrices(1, prices);
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(line, new ArrayList(), null, -1);
		try (Connection con = RunningServer.database()) {
			// Counts prices by the returned line ID: 1 after the add shows the price was stored
			// with the line, 0 after the delete shows it went with it.
			assertEquals(1, value(con, "select count(*) from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ?", id));
			proxy.getContractMgr().deleteProductListPerCustomer(id);
			assertEquals(0, value(con, "select count(*) from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ?", id));
		}
	}

	/**
	 * The dashboard's consumption points of a customer (StandardDeliveryTable) open the standard delivery of the
	 * row chosen: the row stands for it by the standard delivery's ID, which the standard delivery screen loads.
	 */
	@Test
	void aConsumptionPointOpensItsStandardDelivery() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Parent rows first: department, address, delivery point and cost center, then the
			// distribution point that joins them for the shared customer.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, EXCLUDEFROMBULKDELIVERY) "
					+ "values (35001, " + customerID + ", 1, 'Kitchen', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (35001, 'Hoofdstraat 1', '1011AB', 'Amsterdam')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DELIVERYADDRESS_ID) values (35001, " + customerID + ", 'KITCHEN', 'Kitchen', 'Y', 35001)");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (35001, 'CC35001', 'Kitchen', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (35001, 35001, 35001, 35001, 1, 'Kitchen', 'Y')");
		}
		StandardDelivery sd = new StandardDelivery();
		sd.setID(-1);
		sd.setDistributionPoint(new DistributionPoint(35001));
		sd.setSequenceNumber((byte) 1);
		sd.setConsumptionDays(7);
		try (Connection con = RunningServer.database()) {
			// The lowest existing transport article ID is used, as in the standard delivery flag
			// test.
			sd.setTransportArticle(new TransportArticle(value(con, "select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE")));
		}
		long sdID = proxy.getContractMgr().addStandardDelivery(sd);

		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(customerID, Customer.class);
		StandardDeliveryTable table = new StandardDeliveryTable(null);
		// The customer is set on the table before populate reads its consumption points.
		table.setCustomer(false, customer);
		table.populate(customer, false);
		assertEquals(1, table.getTableModel().getRowCount());
		// The row ID is the standard delivery's ID, not the distribution point's; the lookup below
		// needs that ID together with the customer.
		long id = table.getTableModel().getRowID(0);
		assertEquals(sdID, id);
		StandardDelivery shown = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(id, customerID);
		// The delivery loaded by the row's ID belongs to the distribution point inserted above.
		assertEquals(35001, shown.getDistributionPoint().getID());
	}
}
