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
import obvatia.models.customer.StandardDeliveryHistoryTableModel;

/** A line of a standard delivery as its line dialog (JStandardDeliveryHistory) offers and edits it. */
class StandardDeliveryLineTest {

	private static long customerID;

	@BeforeAll
	static void masterData() throws Exception {
		RunningServer.client();
		customerID = ProductListTest.addCustomer(40501, "Pflegeheim Linde");
		long size, finishing;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (40501, 'SDL40501', 'Pillow case', 'Y', 1, 1, 'N', 'N', 'N')");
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
		plpc.setDateInactive(Date.valueOf("2999-12-31"));
		plpc.setBillingMethod(1);
		RunningServer.admin().getContractMgr().addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, -1);
	}

	/** The product box of a new line lists the customer's product list with product and size codes. */
	@Test
	void theProductBoxShowsTheCodesOfTheProductList() throws Exception {
		ArrayList plpcs = RunningServer.admin().getContractMgr().getDetailsAllProductListsPerCustomer(null, customerID, true, false, false, false, "");
		assertEquals(1, plpcs.size());
		ProductListPerCustomer plpc = (ProductListPerCustomer) plpcs.get(0);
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
		model.setEnabledDays(false, new ArrayList(), null);
		for (int day = 1; day <= 7; day++)
			assertTrue(model.isDayEnabled(day));
		ArrayList days = new ArrayList();
		days.add(new Day(1));
		days.add(new Day(4));
		((Day) days.get(0)).setDayNumber((byte) 1);
		((Day) days.get(1)).setDayNumber((byte) 4);
		model.setEnabledDays(true, days, null);
		assertTrue(model.isDayEnabled(1));
		assertTrue(model.isDayEnabled(4));
		assertFalse(model.isDayEnabled(2));
		assertFalse(model.isDayEnabled(7));
	}
}
