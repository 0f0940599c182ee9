/*
 * Invoices a fixture delivery note directly, then reads the invoice appendix export view joined to
 * the invoice header to check that the customer number and name columns come through.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * The delivery and bill-to customer's number and name of an invoice (INVOICEHEADER's DELTOCUSTOMERNUMBER,
 * DELTOCUSTOMERNAME, BILLTOCUSTOMERNUMBER), which the invoice appendix export reads through its view.
 */
class InvoiceColumnsTest {

	@Test
	void aGeneratedInvoiceCarriesItsCustomersNumberAndNameToTheAppendixExport() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// deliveredNote uses 42001 as both customer number and link id, so both number columns
		// must equal it.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, 42001, Date.valueOf("2026-12-10"));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));

		// The view row is tied to this test's invoice through INVOICEHEADER_ID and the header's
		// delivery customer link.
		try (Connection con = RunningServer.database();
				PreparedStatement ps = con.prepareStatement("select V.BILLTOCUSTOMERNO, V.DELTOCUSTOMERNO, V.DELTOCUSTOMERNAME from V_INVOICEAPPENDIXCSV V, INVOICEHEADER IH "
						+ "where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IH.DELTOCUSTOMER_LINK_ID = 42001")) {
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(42001, rs.getLong(1));
				assertEquals(42001, rs.getLong(2));
				// The name deliveredNote writes to both CUSTOMER and CUSTOMER_LINK.
				assertEquals("Kurhaus West", rs.getString(3));
			}
		}
	}
}
