/*
 * Seeds rows with SQL over a RunningServer connection, then calls a billing or delivery manager
 * method as the screens do and checks the exact values it returns. The first test checks how open
 * receivables fall into age buckets. The second checks which special charges and subtypes an
 * invoice line type is loaded with, and removes the type afterwards. The third checks that two
 * clean counts are summed into one row.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * The billing and delivery SQL that screens reach through the managers, run on the
 * database stand-in: the open items of an invoice's customer by age (print
 * invoice), an invoice line type with its special charges and subtypes (invoice line), the clean
 * counts of a distribution point (clean count deliveries).
 */
class DeliverySqlTest {

	@Test
	void theOpenItemsOfTheInvoicesCustomerAreAged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The invoice's delivery customer link 37001 is the customer whose open items are
			// aged.
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID) values (37001, 37001, 37001)");
			String insert = "insert into ARTRANSACTION (ARTRANSACTION_ID, AMOUNT, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, DEBITCREDIT, "
					+ "ISOPEN_YN, PARENTARTRANSACTION_ID) values ";
			// open: today and 30 days ago; closed; part of a consolidated one; another customer's
			st.execute(insert + "(37001, 100, CURRENT_DATE, 37001, 1, 'D', 'Y', null)");
			// Row 37002 is its own parent, and it is kept like row 37001, which has no parent.
			st.execute(insert + "(37002, 50, CURRENT_DATE - 30, 37001, 1, 'D', 'Y', 37002)");
			st.execute(insert + "(37003, 70, CURRENT_DATE, 37001, 1, 'D', 'N', null)");
			// Row 37004 has another row as its parent and must be left out. Row 37003 is closed,
			// and row 37005 belongs to customer 37002.
			st.execute(insert + "(37004, 20, CURRENT_DATE, 37001, 1, 'D', 'Y', 37001)");
			st.execute(insert + "(37005, 30, CURRENT_DATE, 37002, 1, 'D', 'Y', null)");
		}

		// as the invoice print asks for the customer's financial details: current, 30, 60, 90 and over
		ArrayList amounts = proxy.getBillingMgr().getFinancialAmountsForInvoice(37001);
		// Expected result: 100 today falls in the first bucket, 50 from 30 days ago in the second,
		// and the other two buckets stay 0. The closed, child and foreign rows add nothing.
		assertEquals(4, amounts.size());
		assertEquals(100.0, (Double) amounts.get(0), 0.001);
		assertEquals(50.0, (Double) amounts.get(1), 0.001);
		assertEquals(0.0, (Double) amounts.get(2), 0.001);
		assertEquals(0.0, (Double) amounts.get(3), 0.001);
	}

	@Test
	void anInvoiceLineTypeComesWithItsSpecialChargesAndSubtypes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, INCLUDEINMINIMUMCALC, DEFINESPECIALCHARGE) values (37201, 37201, 'N', 'Y')");
			st.execute("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (37201, 'SC37201', 'N')");
			st.execute("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (37202, 'SC37202', 'Y')");
			st.execute("insert into INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) values (37201, 37201)");
			st.execute("insert into INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) values (37201, 37202)");
			st.execute("insert into PLANTSPECIALCHARGE (SPECIALCHARGE_ID, PLANT_ID) values (37201, 1)");
			st.execute("insert into INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE) values (37201, 37201, 1)");
		}

		// The lookup runs in a try block whose finally deletes the type even when the call or the
		// load fails.
		InvoiceLineType type;
		try {
			type = proxy.getBillingMgr().getInvoiceLineTypeForType(37201);
		} finally {
			// the invoice generators index their arrays by line type ID: no type may stay beyond the seeded ones
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				st.execute("delete from INVOICELINETYPE where INVOICELINETYPE_ID = 37201");
			}
		}
		assertNotNull(type);
		// only the charge without a fixed amount
		assertEquals(1, type.getSpecialCharges().size());
		// Charge 37201, with FIXEDAMOUNT 'N', is the one kept; 37202 has 'Y'.
		assertEquals(37201, ((SpecialCharge) type.getSpecialCharges().get(0)).getID());
		assertEquals(1, type.getSubType().size());
		assertEquals(37201, type.getSubType().get(0).getID());
	}

	@Test
	void theCleanCountsOfADistributionPointAreSummed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The helper sets up distribution point 37101 with a product and returns that product's
		// ID.
		long productID = DeliveryVariationTest.distributionPointWithProduct(proxy, 37101);
		Date today = new Date(System.currentTimeMillis());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			String insert = "insert into CLEANCOUNTDELIVERY (CLEANCOUNTDELIVERY_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "QUANTITY, QUANTITYCOG, DELIVERYDATE) values ";
			// The two rows share their point, product, size and finishing, and their quantities of
			// 3 and 2 and COG values of 1 and 4 both sum to 5.
			st.execute(insert + "(37101, 37101, " + productID + ", 37101, 1, 3, 1, CURRENT_DATE)");
			st.execute(insert + "(37102, 37101, " + productID + ", 37101, 1, 2, 4, CURRENT_DATE)");
		}

		// as the clean count deliveries table loads the distribution point's counts of the day
		ArrayList rows = proxy.getDeliveryMgr().getAllDeliveryVariationsAndCleanCounts(37101, ABSUtil.fromDateToLong(today), -1, -1, -1, -1);
		assertEquals(1, rows.size());
		CleanCountDelivery ccd = (CleanCountDelivery) rows.get(0);
		assertEquals(productID, ccd.getProduct().getID());
		assertEquals(5, ccd.getQuantity());
		assertEquals(5, ccd.getQuantityCOG());
	}
}
