/*
 * Stores and removes standard delivery data through the contract and customer managers of a
 * running server, then checks the results both through the managers and with direct SQL.
 * masterData runs once before any test: it inserts the shared product and looks up the size,
 * finishing and transport-article keys that the helpers read from the static fields.
 * customerWithConsumptionPoint builds one customer's department, delivery point, cost center and
 * consumption point by SQL, then adds its standard delivery and product list line through the
 * server. newLine fills a standard delivery line from those keys. Each test passes its own id, so
 * the rows the tests insert never share keys.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.AmountPerDay;
import obvatia.bl.RunningServer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.LifeSpanException;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;

/**
 * A line added in the line dialog of the standard delivery screen (JStandardDeliveryHistory.create), and a customer
 * removed as the customer screen removes it (JCustomer.remove), with what hangs on it.
 */
class CustomerRemoveTest {

	/**
	 * Key of the size definition coded '*', read once by masterData; it stays -1 when no such row
	 * exists, and the helpers use whatever is there.
	 */
	private static long sizeStar;
	private static long folded;
	private static long transportArticle;

	@BeforeAll
	static void masterData() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Every test's product list line refers to this one product row, so it is inserted
			// once per class run rather than per test.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (45501, 'RM45501', 'Towel', 'Y', 1, 1, 'N', 'N', 'N')");
			// The -1 passed to value binds no parameter, which matches these queries having no
			// placeholder.
			sizeStar = value(con, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'", -1);
			folded = value(con, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'", -1);
			// min() always returns one row, so value never yields -1 here; on an empty table the
			// row holds SQL NULL, which getLong turns into 0.
			transportArticle = value(con, "select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE", -1);
		}
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when the query returns no row.
	 * param is bound to the only placeholder when it is 0 or more; a negative param means the SQL
	 * has no placeholder.
	 */
	private static long value(Connection con, String sql, long param) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			if (param >= 0)
				ps.setLong(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row is read, so a query that returns several rows gives just the
				// first value.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/**
	 * Opens and closes its own connection for each check and returns value's single result, which
	 * is a count for count(*) queries and a plain column value otherwise.
	 */
	private static long count(String sql, long id) throws Exception {
		try (Connection con = RunningServer.database()) {
			return value(con, sql, id);
		}
	}

	/**
	 * A customer (number = id) with a department, delivery point and consumption point (key id), the standard delivery
	 * of the consumption point and a product list line of the towel; returns the customer, the standard delivery and
	 * the product list line.
	 */
	private static long[] customerWithConsumptionPoint(long id, String name) throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// addCustomer returns the customer's key. All rows inserted below use id itself as their
		// key, so two calls with the same id would collide.
		long customerID = ProductListTest.addCustomer(id, name);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The department, delivery point and cost center must exist before DISTRIBUTIONPOINT,
			// because that row refers to all three by the same id.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, EXCLUDEFROMBULKDELIVERY) "
					+ "values (" + id + ", " + customerID + ", 1, 'Ward', 'Y', 'N', 'N', 'N', 'N')");
			// Day 1 is the only delivery day the department gets; the removal test counts this row
			// before and after the delete.
			st.execute("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (" + id + ", 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (" + id + ", 'Ufer 1', '10117', 'Berlin')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DELIVERYADDRESS_ID) values (" + id + ", " + customerID
					+ ", 'MAIN', 'Main entrance', 'Y', " + id + ")");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (" + id + ", 'CC" + id + "', 'Ward', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (" + id + ", " + id + ", " + id + ", " + id + ", 1, 'Ward', 'Y')");
		}
		// A new object carries -1 as its key, and the add call returns the key the server stored.
		StandardDelivery sd = new StandardDelivery();
		sd.setID(-1);
		sd.setDistributionPoint(new DistributionPoint(id));
		sd.setSequenceNumber((byte) 1);
		sd.setConsumptionDays(7);
		// Uses the lowest transport article key found by masterData, which is 0 when the table is
		// empty.
		sd.setTransportArticle(new TransportArticle(transportArticle));
		long sdID = proxy.getContractMgr().addStandardDelivery(sd);
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(45501));
		plpc.setSizeDefinition(new SizeDefinition(sizeStar));
		plpc.setFinishingMethod(new FinishingMethod(folded));
		// The active period spans every line date the tests use, so the lines fall inside the
		// product list line's period.
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		plpc.setDateInactive(Date.valueOf("2999-12-31"));
		plpc.setBillingMethod(1);
		// Stored with an empty list of standard delivery lines, so only the product list line
		// itself is added; its key is returned.
		long plpcID = proxy.getContractMgr().addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, -1);
		// Callers index the result: 0 is the customer, 1 the standard delivery, 2 the product list
		// line.
		return new long[] { customerID, sdID, plpcID };
	}

	/**
	 * A new line as the line dialog fills it (JStandardDeliveryHistory.mapScreenToObject): the product chosen from
	 * the customer's list, kept at the consumption point of the standard delivery, Monday's quantity typed.
	 */
	private static StandardDeliveryLine newLine(long dipID, long sdID, long plpcID, String dateActive, int monday) throws Exception {
		// The stored product list line is reloaded so that its product, size and finishing method
		// can be copied onto the consumption point's product entry below.
		ProductListPerCustomer chosen = (ProductListPerCustomer) RunningServer.admin().getContractMgr().genericLoad(plpcID, ProductListPerCustomer.class);
		StandardDeliveryLine sdl = new StandardDeliveryLine();
		sdl.setID(-1);
		sdl.setProductListPerCustomer(chosen);
		sdl.setProductListPerCustomerID(chosen.getID());
		// A new consumption-point product entry (key -1) travels with the line; the first test
		// checks that it is stored with dipID as its DISTRIBUTIONPOINT_ID.
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
		plpdp.setID(-1);
		plpdp.setDistributionPoint(new DistributionPoint(dipID));
		plpdp.setProduct(chosen.getProduct());
		plpdp.setSizeDefinition(chosen.getSizeDefinition());
		plpdp.setFinishingMethod(chosen.getFinishingMethod());
		sdl.setProductListPerDistrPoint(plpdp);
		sdl.setStandardDelivery(new StandardDelivery(sdID));
		sdl.setDateActive(Date.valueOf(dateActive));
		sdl.setDateInactive(Date.valueOf("2999-12-31"));
		ArrayList amounts = new ArrayList();
		// Builds one amount for each of days 1 to 7, and only day 1 carries monday. For example,
		// monday 5 gives 5,0,0,0,0,0,0, and all seven rows are stored, which the delete test
		// counts.
		for (int day = 1; day <= 7; day++)
			amounts.add(new AmountPerDay(new Day(day), day == 1 ? monday : 0));
		sdl.setAllAmounts(amounts);
		return sdl;
	}

	/** "Save and exit" of a new line: the line is stored with its quantities and its product at the consumption point. */
	@Test
	void aNewLineOfTheStandardDeliveryScreenIsStored() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long[] c = customerWithConsumptionPoint(45501, "Klinik Ufer");
		// Monday's quantity is 5 and the new key must be positive.
		long id = proxy.getContractMgr().addStandardDeliveryLine(newLine(45501, c[1], c[2], "2026-12-13", 5));
		assertTrue(id > 0);
		ArrayList lines = proxy.getContractMgr().getAllStandardDeliveryLinesForSD(c[1]);
		assertEquals(1, lines.size());
		StandardDeliveryLine stored = (StandardDeliveryLine) lines.get(0);
		assertEquals(c[2], stored.getProductListPerCustomerID());
		// the screen's table, read again after the save, shows the line with its product and Monday's quantity
		StandardDeliveryHistoryTableModel table = new StandardDeliveryHistoryTableModel();
		table.setDataArray(lines);
		// Column 0 of the history table model shows the product code, and COL_FIRST_DAY shows day
		// 1's amount.
		assertEquals("RM45501", table.getValueAt(0, 0));
		assertEquals(Integer.valueOf(5), table.getValueAt(0, StandardDeliveryHistoryTableModel.COL_FIRST_DAY));
		// Here count reads the AMOUNT value of the day-1 row, not a number of rows.
		assertEquals(5, count("select AMOUNT from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? and DAY_ID = 1", id));
		assertEquals(45501, count("select DISTRIBUTIONPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = "
				+ "(select PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?)", id));

		// a second line of the product in the same period gets the code's own message and is not stored
		LifeSpanException refused = assertThrows(LifeSpanException.class,
				() -> proxy.getContractMgr().addStandardDeliveryLine(newLine(45501, c[1], c[2], "2026-12-14", 7)));
		// The second line has the same product and starts one day after the first, with the same
		// inactive date, so their periods overlap. The server throws before storing anything.
		assertTrue(refused.getMessage().startsWith("There is another"), refused.getMessage());
		// After the refusal the standard delivery still lists only the first line.
		assertEquals(1, proxy.getContractMgr().getAllStandardDeliveryLinesForSD(c[1]).size());
	}

	/** "Save and exit" of the standard delivery screen keeps the truck load position typed (a text). */
	@Test
	void theTruckLoadPositionOfAStandardDeliveryIsKept() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long[] c = customerWithConsumptionPoint(45505, "Gasthaus Ufer");
		// Both arguments are taken from the helper's result: the standard delivery key first, then
		// the customer key.
		StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(c[1], c[0]);
		sd.setTruckLoadPosition("B7");
		proxy.getContractMgr().updateStandardDelivery(sd, false, false, false);
		// Read back from the server, so the assertion sees the stored value rather than the object
		// that was just set.
		sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(c[1], c[0]);
		assertEquals("B7", sd.getTruckLoadPosition());
	}

	/** A line deleted in the lines table of the standard delivery screen (StandardDeliveryLineTable.deleteRecord) is gone with its quantities. */
	@Test
	void aLineDeletedInTheTableIsGoneWithItsQuantities() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long[] c = customerWithConsumptionPoint(45504, "Pension Ufer");
		long id = proxy.getContractMgr().addStandardDeliveryLine(newLine(45504, c[1], c[2], "2026-12-13", 3));
		// All seven amounts are stored, including the six zero days.
		assertEquals(7, count("select count(*) from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ?", id));
		// The line is deleted by key and class, as the table's delete does.
		proxy.getContractMgr().genericDelete(id, StandardDeliveryLine.class);
		assertEquals(0, proxy.getContractMgr().getAllStandardDeliveryLinesForSD(c[1]).size());
		// No amount row may remain for the deleted line's key.
		assertEquals(0, count("select count(*) from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ?", id));
	}

	/**
	 * A removed customer takes its contact persons, delivery points, activities and departments along, and with the
	 * departments their delivery days, consumption points, standard deliveries, lines and quantities, and its product
	 * list lines with their prices; another customer keeps its own.
	 */
	@Test
	void aRemovedCustomerTakesWhatHangsOnItAlong() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long[] gone = customerWithConsumptionPoint(45502, "Hotel Alt");
		long[] kept = customerWithConsumptionPoint(45503, "Hotel Neu");
		// Both customers get a contact person, so the counts afterwards can tell the deleted
		// customer's rows from the kept customer's.
		for (long[] c : new long[][] { gone, kept }) {
			ContactPerson person = new ContactPerson();
			person.setID(-1);
			person.setCustomer(new Customer(c[0]));
			person.setName("Eva Stern");
			person.setActive(true);
			proxy.getCustomerMgr().genericCreate(person);
		}
		long lineGone = proxy.getContractMgr().addStandardDeliveryLine(newLine(45502, gone[1], gone[2], "2026-01-01", 12));
		proxy.getContractMgr().addStandardDeliveryLine(newLine(45503, kept[1], kept[2], "2026-01-01", 12));
		// One activity row already exists for the customer before removal, although this test
		// inserts none itself.
		assertEquals(1, count("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", gone[0]));
		// The wash price hangs on the removed customer's product list line; the count of its rows
		// by that line's key must drop to 0.
		CustomerWashPrice price = new CustomerWashPrice();
		price.setPriceType(1);
		price.setPrice(0.95);
		price.setStartDate(Date.valueOf("2026-01-01"));
		price.setProductListPerCustomer(new ProductListPerCustomer(gone[2]));
		proxy.getContractMgr().genericCreate(price);

		// The visit address key is read before the delete because the customer row that holds it
		// is gone afterwards; a NULL key reads as 0.
		long visitAddress = count("select VISITADDRESS_ID from CUSTOMER where CUSTOMER_ID = ?", gone[0]);

		// A single call removes the customer; every assertion below checks its dependent rows by
		// key.
		proxy.getCustomerMgr().deleteCustomer(gone[0]);

		assertEquals(0, count("select count(*) from CUSTOMER where CUSTOMER_ID = ?", gone[0]));
		assertEquals(0, count("select count(*) from CONTACTPERSON where CUSTOMER_ID = ?", gone[0]));
		assertEquals(0, count("select count(*) from DELIVERYPOINT where CUSTOMER_ID = ?", gone[0]));
		assertEquals(0, count("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", gone[0]));
		assertEquals(0, count("select count(*) from DEPARTMENT where CUSTOMER_ID = ?", gone[0]));
		// 45502 is the id the helper gave this customer's department, address, delivery point and
		// consumption point.
		assertEquals(0, count("select count(*) from DELIVERYDAY where DEPARTMENT_ID = ?", 45502));
		assertEquals(0, count("select count(*) from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?", 45502));
		assertEquals(0, count("select count(*) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", 45502));
		assertEquals(0, count("select count(*) from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?", gone[1]));
		assertEquals(0, count("select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", lineGone));
		assertEquals(0, count("select count(*) from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ?", lineGone));
		assertEquals(0, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?", gone[0]));
		assertEquals(0, count("select count(*) from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ?", gone[2]));
		assertEquals(0, count("select count(*) from ADDRESS where ADDRESS_ID = ?", visitAddress));

		// The second customer, removed by nothing, keeps exactly one of each of its rows.
		assertEquals(1, count("select count(*) from CONTACTPERSON where CUSTOMER_ID = ?", kept[0]));
		assertEquals(1, count("select count(*) from DELIVERYPOINT where CUSTOMER_ID = ?", kept[0]));
		assertEquals(1, count("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", kept[0]));
		assertEquals(1, count("select count(*) from DELIVERYDAY where DEPARTMENT_ID = ?", 45503));
		assertEquals(1, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?", kept[0]));
		assertEquals(1, proxy.getContractMgr().getAllStandardDeliveryLinesForSD(kept[1]).size());
		// The kept line still has all seven of its amounts.
		assertEquals(7, count("select count(*) from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID in "
				+ "(select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = ?)", kept[1]));
	}
}
