/*
 * Integration tests against a running application server and its database. A one-time setup
 * inserts master data for two customers by plain SQL. Each test then builds domain objects or
 * screens and drives them through the admin proxy or the screen's own methods. It checks the
 * outcome by reading back through the proxy or by counting rows with SQL. The static hotel and
 * clinic IDs are shared by every test, so tests add their own rows with fixed IDs and rely only on
 * those or on the setup's rows.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.DeleteProductConversionException;
import obvatia.forms.billing.JInvoiceLine;
import obvatia.forms.customer.CustomerProductConversionTable;
import obvatia.forms.customer.JContract;
import obvatia.forms.customer.JContractCustomer;
import obvatia.forms.customer.PONumbersTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Product conversions of a customer (CustomerProductConversionTable with JCustomerProductConversion), purchase
 * orders of a contract listed for its contract customers (JContractCustomer with PONumbersTable, JContractPurchaseOrder),
 * a new invoice line (JInvoiceLine) and the recalculation flags of a standard delivery, each through the client's proxy
 * or the screen's own code.
 */
class ConversionTest {

	/**
	 * Generated ID of the customer that gets the product list, contract, invoice, department and
	 * distribution point in setup; most tests use it as the parent object.
	 */
	private static long hotel;
	/**
	 * Generated ID of a second customer that only ever gets a conversion, so the conversion table
	 * can be shown to filter by customer.
	 */
	private static long clinic;

	@BeforeAll
	static void masterData() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// addCustomer returns the generated ID; the number passed is the customer number the
		// conversion grid shows before the name.
		hotel = ProductListTest.addCustomer(25001, "Hotel Ahornweg");
		clinic = ProductListTest.addCustomer(25002, "Klinik Ulmenhof");
		// Fixed IDs in the 25001 range, inserted parent first: activity before product group,
		// product group before products, and department, delivery point with its address, and cost
		// center before the distribution point that joins them.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ACTIVITY (ACTIVITY_ID) values (25001)");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (25001, 25001)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, SIZETYPE_ID) values (25001, 'CV25001', 'Bath towel', 'Y', 25001, 1, 1)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, SIZETYPE_ID) values (25002, 'CV25002', 'Bath towel, heavy', 'Y', 25001, 1, 1)");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (25001, " + hotel + ", 1, 1)");
			// Only product 25001 goes on the hotel's product list, which is why the invoice line
			// test expects exactly one product in its box.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (25001, " + hotel + ", 25001, DATE '2026-01-01', DATE '2099-12-31')");
			// Invoice number 250001 is the text the invoice line test expects in its invoice
			// field; the hotel is both the delivered-to customer and the debtor.
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, DEBTOR_ID, BILLTOCUSTOMERNUMBER, INVOICEDATE, "
					+ "TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, INVOICEFREQUENCY_ID, INVOICETYPE, DOCUMENTTYPE, CURRENCY_ID) "
					+ "values (25001, 250001, " + hotel + ", " + hotel + ", 25001, DATE '2026-12-15', 0, 0, 10, 2, 1, 1000)");
			// Contract and contract customer 25001 are what the purchase order test loads on its
			// screens.
			st.execute("insert into CONTRACT (CONTRACT_ID, CODE, CUSTOMER_ID, SIGNDATE, STARTDATE, ENDDATE) values (25001, 'C25001', " + hotel + ", DATE '2026-01-01', DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_ID, STARTDATE, ENDDATE) values (25001, 25001, " + hotel + ", DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, EXCLUDEFROMBULKDELIVERY) "
					+ "values (25001, " + hotel + ", 1, 'Rooms', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (25001, 'Ahornweg 5', '10115', 'Berlin')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DELIVERYADDRESS_ID) values (25001, " + hotel + ", 'MAIN', 'Main entrance', 'Y', 25001)");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (25001, 'CC1', 'Rooms', 'N')");
			// Distribution point 25001 belongs to the hotel through department 25001, which lets
			// the standard delivery test read its delivery back for the hotel.
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (25001, 25001, 25001, 25001, 1, 'Rooms', 'Y')");
		}
		// The return value is discarded; the call only makes sure the settings exist before the
		// business unit is set on them.
		ABSSettings.getInstance();
		// Business unit 1 is loaded through the proxy and made current, the same unit the
		// CUSTOMERACTIVITIES row names.
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
	}

	/** A conversion as JCustomerProductConversion saves it for a customer chosen as such (customer selection 0). */
	private static long addConversion(long customerID, String startDate) throws Exception {
		// Every conversion converts product 25001 into 25002 with category 2, so conversions of
		// one customer differ only by start date; the ID comes back from genericCreate.
		ProductConversion pc = new ProductConversion();
		pc.setProductCategory(2);
		pc.setCustomer(new Customer(customerID));
		pc.setCustomerSelection(0);
		pc.setSourceProduct(new Product(25001));
		pc.setDestinationProduct(new Product(25002));
		pc.setStartDate(Date.valueOf(startDate));
		return RunningServer.admin().getCustomerMgr().genericCreate(pc);
	}

	/**
	 * The conversion table lists the conversions of the customer chosen in its header, the one its conversion
	 * screen is given; none while no customer is chosen.
	 */
	@Test
	void theConversionTableListsTheConversionsOfItsCustomer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long own = addConversion(hotel, "2027-01-01");
		addConversion(clinic, "2027-02-01");
		// Built with a null argument and no parent object, so the first call has no customer to
		// list for.
		CustomerProductConversionTable table = new CustomerProductConversionTable(null);
		assertEquals(0, table.getCollection(null).size());
		table.setParentObject(proxy.getCustomerMgr().getCustomerInfo(hotel));
		// Criteria with no conditions added, so the list is narrowed only by the parent customer.
		Collection listed = table.getCollection(new SelectionCriteria());
		assertEquals(1, listed.size());
		ProductConversion pc = (ProductConversion) listed.iterator().next();
		assertEquals(own, pc.getID());
		assertEquals(hotel, pc.getCustomer().getID());
	}

	/** The conversion grid shows its customer's number and name in the Customer column. */
	@Test
	void theConversionGridShowsItsCustomer() throws Exception {
		// A customer of its own keeps conversions that other tests add for the hotel out of this
		// grid, so exactly one row is expected.
		long spa = ProductListTest.addCustomer(31001, "Kurhaus Lindenhof");
		addConversion(spa, "2027-05-01");
		CustomerProductConversionTable table = new CustomerProductConversionTable(null);
		table.setParentObject(RunningServer.admin().getCustomerMgr().getCustomerInfo(spa));
		// The cast picks the SelectionCriteria overload of populate for the null argument.
		table.populate((SelectionCriteria) null);
		assertEquals(1, table.getTableModel().getRowCount());
		// Column 1 holds the customer as number, a space and the name.
		assertEquals("31001 Kurhaus Lindenhof", table.getTableModel().getValueAt(0, 1));
	}

	/**
	 * Deleting a conversion from the conversion table goes through the server's conversion delete: a new conversion
	 * (status 0) is removed with its lines for the customer's product list.
	 */
	@Test
	void aDeletedConversionLeavesNoLinesBehind() throws Exception {
		long id = addConversion(hotel, "2027-03-01");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A product list line tied to the conversion by its ID, which the delete must take
			// along.
			st.execute("insert into PRODUCTCONVERSIONCPL (PRODUCTCONVERSIONCPL_ID, PRODUCTCONVERSION_ID, NEWRENTALQUANTITY) values (30001, " + id + ", 5)");
		}
		CustomerProductConversionTable table = new CustomerProductConversionTable(null);
		table.setParentObject(RunningServer.admin().getCustomerMgr().getCustomerInfo(hotel));
		// deleteRecord gets the conversion's ID; the two counts then prove that both the
		// conversion and its line are gone.
		table.deleteRecord(id);
		assertEquals(0, count("select count(*) from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = " + id));
		assertEquals(0, count("select count(*) from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = 30001"));
	}

	/**
	 * A converting garment conversion (status 1) is refused while a work order line for one of its phase-in wearer
	 * inventories is open (type 3) and stays; once the line is completed it is removed with its phase-in inventories,
	 * answered as type 2, which the conversion table takes as done.
	 */
	@Test
	void aConvertingConversionIsRemovedOnlyWhenItsWorkOrdersAreDone() throws Exception {
		long id = addConversion(hotel, "2027-04-01");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Set by SQL because addConversion always saves category 2 as a new conversion.
			st.execute("update PRODUCTCONVERSION set STATUS = 1, PRODUCTCATEGORY = 0 where PRODUCTCONVERSION_ID = " + id);
			// Chain the refusal depends on: a size row of the conversion, a wearer inventory on it
			// for product 25002, and a work order line with that inventory as phase-in and no
			// completion date, so the line is open.
			st.execute("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) values (30002, " + id + ", 1, 1)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, PRODUCT_ID, PRODUCTCONVERSIONSIZE_ID) values (30002, 25002, 30002)");
			st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, PHASEINWEARERINVENTORY_ID) values (30002, 30002)");
		}
		// Calls the garment manager directly rather than the table, so the exception reaches the
		// test with its type.
		DeleteProductConversionException refused = assertThrows(DeleteProductConversionException.class,
				() -> RunningServer.admin().getGarmentMgr().deleteProductConversion(id));
		assertEquals(3, refused.getType());
		assertEquals(1, count("select count(*) from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = " + id));

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A completion date closes the work order line; the same conversion can now be deleted
			// through the table.
			st.execute("update WORKORDERLINE set COMPLETIONDATE = DATE '2027-04-02' where WORKORDERLINE_ID = 30002");
		}
		CustomerProductConversionTable table = new CustomerProductConversionTable(null);
		table.setParentObject(RunningServer.admin().getCustomerMgr().getCustomerInfo(hotel));
		table.deleteRecord(id);
		assertEquals(0, count("select count(*) from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = " + id));
		assertEquals(0, count("select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = 30002"));
		assertEquals(0, count("select count(*) from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = 30002"));
	}

	/**
	 * Runs a single-value query on a fresh connection; rs.next() is not checked, since a count(*)
	 * without grouping always yields one row.
	 */
	private static long count(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * A purchase order added to the contract from the contract customer's PO numbers: a new order allows 100 % of
	 * its value (the screen accepts 100 to 900) and is stored for the contract.
	 */
	@Test
	void aNewContractPurchaseOrderIsStoredWithItsFullValueAllowed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ContractPurchaseOrder po = new ContractPurchaseOrder();
		// The maximum percentage is already 100 on a fresh order, before any setter runs.
		assertEquals(100.0, po.getMaxPercentage());
		po.setContract((Contract) proxy.getContractMgr().genericLoad(25001, Contract.class));
		po.setPurchaseOrderNumber("PO-25001");
		po.setStartDate(Date.valueOf("2026-02-01"));
		po.setExpirationDate(Date.valueOf("2026-12-31"));
		po.setValue(1000);
		po.setCloseAction(1);
		// Empty lists, so the order is stored without customers, invoice line types or lines.
		po.setContractPOCustomers(new ArrayList());
		po.setContractPOInvoiceLineTypes(new ArrayList());
		po.setContractPurchaseOrderLines(new ArrayList());
		long id = proxy.getContractMgr().addContractPurchaseOrder(po);
		ContractPurchaseOrder stored = (ContractPurchaseOrder) proxy.getContractMgr().getContractPurchaseOrder(id);
		assertEquals("PO-25001", stored.getPurchaseOrderNumber());
		assertEquals(100.0, stored.getMaxPercentage());
		assertEquals(25001, stored.getContract().getID());

		// the contract customer's screen (under the contract's) lists it in its PO numbers
		JContract contractScreen = new JContract();
		// The contract screen shows contract 25001 first, so the contract customer screen has a
		// parent to take its contract from; the last assertion checks that link.
		contractScreen.displayObject(contractScreen.load(25001));
		JContractCustomer contractCustomerScreen = new JContractCustomer();
		contractCustomerScreen.setParentPresentationObject(contractScreen);
		contractCustomerScreen.setMode(2);
		contractCustomerScreen.displayObject(contractCustomerScreen.load(25001));
		// The PO table is a private field of the screen and is read by reflection; if the field is
		// renamed, the lookup fails with NoSuchFieldException.
		java.lang.reflect.Field f = JContractCustomer.class.getDeclaredField("poNumbersTable");
		f.setAccessible(true);
		PONumbersTable poNumbers = (PONumbersTable) f.get(contractCustomerScreen);
		assertEquals(1, poNumbers.getTableModel().getRowCount());
		assertEquals("PO-25001", ((ContractPurchaseOrder) poNumbers.getTableModel().getObjectAt(0)).getPurchaseOrderNumber());
		assertEquals(25001, contractCustomerScreen.getContract().getID());
	}

	/** A standard delivery that recalculates its minimum stock and delivery quantities keeps both flags. */
	@Test
	void aStandardDeliveryKeepsItsRecalculationFlags() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		StandardDelivery sd = new StandardDelivery();
		// ID -1 marks a new, unsaved standard delivery.
		sd.setID(-1);
		sd.setDistributionPoint(new DistributionPoint(25001));
		sd.setSequenceNumber((byte) 1);
		sd.setConsumptionDays(7);
		// Takes the lowest existing transport article ID instead of inserting one; on an empty
		// table min() is null, which getLong reads as 0.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE")) {
			rs.next();
			sd.setTransportArticle(new TransportArticle(rs.getLong(1)));
		}
		// Opposite values for the two flags, so a flag stored in the other's column fails an
		// assertion.
		sd.setRecalculateMinStockQty(true);
		sd.setRecalculateStdDeliveryQty(false);
		long id = proxy.getContractMgr().addStandardDelivery(sd);
		// Read back by the new ID and the hotel, which owns distribution point 25001 through its
		// department.
		StandardDelivery stored = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(id, hotel);
		assertTrue(stored.isRecalculateMinStockQty());
		assertFalse(stored.isRecalculateStdDeliveryQty());
		// Both flags are flipped before the update, so an update that drops either one leaves a
		// failing assertion.
		stored.setRecalculateMinStockQty(false);
		stored.setRecalculateStdDeliveryQty(true);
		proxy.getContractMgr().updateStandardDelivery(stored, false, false, false);
		stored = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(id, hotel);
		assertFalse(stored.isRecalculateMinStockQty());
		assertTrue(stored.isRecalculateStdDeliveryQty());
	}

	/**
	 * Looks the field up on JInvoiceLine itself with getDeclaredField, so only fields declared in
	 * that class are found, not inherited ones.
	 */
	private static Object field(Object screen, String name) throws Exception {
		java.lang.reflect.Field f = JInvoiceLine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/**
	 * A new line of an invoice (add mode) shows the invoice and its customer, and its "from the customer's list"
	 * product box holds the products of the customer's product list.
	 */
	@Test
	void aNewInvoiceLineShowsItsInvoiceAndTheCustomersProducts() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		InvoiceHeader header = (InvoiceHeader) proxy.getBillingMgr().getInvoiceHeader(25001);
		// A JContract screen serves as the parent and carries the invoice header as its current
		// object; the line screen takes its invoice and customer from there.
		JContract invoiceScreen = new JContract();
		invoiceScreen.setCurrentObject(header);
		JInvoiceLine line = new JInvoiceLine();
		line.setParentPresentationObject(invoiceScreen);
		line.setMode(1);
		line.displayObject(new InvoiceLineProduct());
		assertEquals("250001", ((JTextComponent) field(line, "txtInvoice")).getText());
		// Only containment is checked, since the customer field may show more than the name.
		assertTrue(((JTextComponent) field(line, "txtCustomer")).getText().contains("Hotel Ahornweg"));
		JABSComboBox products = (JABSComboBox) field(line, "cmbProduct");
		// One item: 25001 is the only product on the hotel's list; 25002 exists but is not listed.
		assertEquals(1, products.getItemCount());
		assertEquals(25001, ((Product) products.getItemAt(0)).getID());
	}
}
