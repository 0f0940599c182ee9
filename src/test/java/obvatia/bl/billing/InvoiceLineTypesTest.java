/*
 * Checks which invoice line type a direct invoice run gives a delivered note after the customer's
 * prices are rewritten in the database. Each test takes a delivered note from
 * DeliveryNoteInvoiceTest.deliveredNote under its own id. It then changes the product, wash price,
 * price list and price rows through plain JDBC. Next it runs
 * generateDirectEUInvoicesForDeliveryNotes on that one note. Where a line is expected, it reads
 * the result back from INVOICEHEADER and INVOICELINE through the customer link of the same id.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/** The invoice line types a product line is invoiced with: each from the customer's price of its own kind. */
class InvoiceLineTypesTest {

	/** A sold product (type of merchandise 3) on a delivered note, invoiced directly: a sales line at the customer's sales price. */
	@Test
	void aSoldProductOnADeliveredNoteIsInvoicedAsSales() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The id keys every row this test changes: product code 'N' + id, the wash price, the
		// price list and the new sales price. It is the same id that deliveredNote is given, so
		// the rows it wrote are the ones found here.
		int id = 61001;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the napkins are sold: no wash price, a sales price of 0.80 in the customer's sales price list
			st.execute("update PRODUCT set TYPEOFMERCHANDISE = 3 where CODE = 'N" + id + "'");
			// Removing the wash price leaves the sales price as the only price the napkins can be
			// invoiced with.
			st.execute("delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = " + id);
			st.execute("update PRICELISTPERCUSTOMER set PRICETYPE = 4 where PRICELISTPERCUSTOMER_ID = " + id);
			st.execute("insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE) "
					+ "select " + id + ", " + id + ", PRODUCT_ID, 1, 0.8, DATE '2026-01-01' from PRODUCT where CODE = 'N" + id + "'");
		}
		// The note is loaded after the price changes and passed as the only entry of the list the
		// run invoices.
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.INVOICELINETYPE_ID, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			// Exactly one line is expected: type 5, the 40 pieces at 0.80, so 40 x 0.8 = 32.0.
			assertTrue(rs.next());
			assertEquals(5, rs.getInt(1));
			assertEquals(40, rs.getInt(2));
			assertEquals(0.8, rs.getDouble(3), 0.0001);
			assertEquals(32.0, rs.getDouble(4), 0.001);
			assertFalse(rs.next());
		}
	}
	/** A rented product (only a rent price) on a delivered note, invoiced directly: its deliveries are no washes, nothing is invoiced. */
	@Test
	void aRentedProductOnADeliveredNoteIsNotInvoicedAsWash() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 61011;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		// Here the product keeps its default type of merchandise; only the wash price goes and a
		// rent price row is added.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// no wash price, a rent price of 1.50 in the customer's rent price list
			st.execute("delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = " + id);
			st.execute("update PRICELISTPERCUSTOMER set PRICETYPE = 2 where PRICELISTPERCUSTOMER_ID = " + id);
			st.execute("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, TYPEOFRENT) values (" + id + ", " + id + ", 1.5, DATE '2026-01-01', 1)");
		}
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		// The run returns false: with only a rent price the note yields nothing to invoice, so no
		// invoice rows are read.
		assertFalse(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
	}
}
