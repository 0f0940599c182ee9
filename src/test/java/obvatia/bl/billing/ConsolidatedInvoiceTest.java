/*
 * Drives the billing manager through a running server the way the consolidated invoices screen
 * calls it, with direct SQL to set up and check rows. A delivered note is invoiced directly, and
 * the customer's billing row is switched to consolidated, printed invoicing in the database. Then
 * getConsolidatedInvoicesToPrint is called first to generate and print final, and again to
 * reprint. The first test checks the parent links, status, shared number and activity cutoff date
 * by SQL. The second test checks that a reprint whose To date lies before its From date still
 * finds an invoice dated a week ahead. Each step reads rows the previous step wrote, so the calls
 * must run in this order.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * The consolidated invoices screen (ConsolidatedInvoicesForm) for one customer of a weekly frequency: its generated
 * invoice is finalized into a consolidated invoice (generate, print final), which its reprint then finds again.
 */
class ConsolidatedInvoiceTest {

	/**
	 * Consolidation and invoice date, four days after the note's delivery date of 2026-12-10, in
	 * the long form that ABSUtil produces and the billing calls take.
	 */
	private static final long DATE = ABSUtil.fromDateToLong(Date.valueOf("2026-12-14"));

	@Test
	void aGeneratedInvoiceIsConsolidatedAndReprinted() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Delivers a note for customer 14201 on 2026-12-10; that date is later expected back as
		// the customer's activity cutoff date.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, 14201, Date.valueOf("2026-12-10"));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		// The direct invoice is dated DATE, and the call must return true for the test to go on.
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes, DATE,
				"GenerateInvoicesDeliveryNotes", 0, -1L));
		long childID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the customer screen's billing tab: consolidated invoicing, invoices printed
			st.execute("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = 'Y', PRINTINVOICE = 1 where CUSTOMER_ID = 14201");
			// The customer's invoice is found through its delivery-to link ID, which the test
			// expects to equal the customer ID; only the first row is read.
			try (ResultSet rs = st.executeQuery("select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 14201")) {
				assertTrue(rs.next());
				childID = rs.getLong(1);
			}
		}

		// generate, print final: frequency and customer range of the customer, consolidation date, invoices printed
		ArrayList generated = proxy.getBillingMgr().getConsolidatedInvoicesToPrint(null, false, DATE, -1L, 14201, 14201, 14201, 0, 0, 0, 0, false, 0,
				true, false, false, false, false);
		// the consolidated invoice first, then the invoices it consolidates
		assertEquals(2, generated.size());
		// The result is positional, so index 0 must be the consolidated header and index 1 the
		// child read from the database.
		InvoiceHeader consolidated = (InvoiceHeader) generated.get(0);
		assertEquals(childID, ((InvoiceHeader) generated.get(1)).getID());
		assertTrue(consolidated.allowableFor().contains(InvoiceHeader.ALLOWABLE_FOR.printInvoices));
		// One row joins the child (c), the consolidated header (p) and the child's status, while a
		// scalar subquery adds the customer's cutoff date as column 6.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select c.PARENTINVOICEHEADER_ID, c.INVOICENUMBER, p.PARENTINVOICEHEADER_ID, p.INVOICENUMBER, s.CODE, "
						+ "(select CUTOFFDATE from CUSTOMERACTIVITIES where CUSTOMER_ID = 14201) "
						+ "from INVOICEHEADER c, INVOICEHEADER p, STATUS s where c.INVOICEHEADER_ID = " + childID + " and p.INVOICEHEADER_ID = "
						+ consolidated.getID() + " and s.STATUS_ID = c.STATUS_ID")) {
			assertTrue(rs.next());
			// the invoice is under the consolidated invoice, which is its own parent; both final, of one number
			assertEquals(consolidated.getID(), rs.getLong(1));
			assertEquals(consolidated.getID(), rs.getLong(3));
			// Column 4 is the consolidated header's number and column 2 the child's, so the child
			// carries the same invoice number.
			assertEquals(rs.getLong(4), rs.getLong(2));
			assertEquals("2", rs.getString(5));
			// the customer's activity is invoiced up to the invoice's end
			assertEquals(Date.valueOf("2026-12-10"), rs.getDate(6));
		}

		// reprint consolidated: by invoice number and date
		long number = consolidated.getInvoiceNumber();
		// The second argument true selects reprint; frequency and customer bounds are -1L, and the
		// number range and date range each collapse to a single value.
		ArrayList reprinted = proxy.getBillingMgr().getConsolidatedInvoicesToPrint(null, true, DATE, -1L, -1L, -1L, -1L, number, number, DATE, DATE, false, 0,
				true, false, false, false, false);
		// Only the consolidated header comes back on reprint, not the invoice it consolidates.
		assertEquals(1, reprinted.size());
		InvoiceHeader found = (InvoiceHeader) reprinted.get(0);
		assertEquals(consolidated.getID(), found.getID());
		assertTrue(found.allowableFor().contains(InvoiceHeader.ALLOWABLE_FOR.printInvoices));
	}

	/**
	 * Reprint by frequency as the screen sends it: the consolidation date in its From date, its disabled To date as
	 * today. A consolidated invoice dated after today is found again.
	 */
	@Test
	void aReprintByFrequencyFindsAConsolidatedInvoiceDatedAfterToday() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long today = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		// 7 * 86400000 ms is seven days, so nextWeek is always after today and the consolidation
		// lands in the future.
		long nextWeek = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis() + 7 * 86400000L));
		// 3 * 86400000 ms puts the delivery three days before today, so the note is already
		// delivered when it is invoiced today.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, 105101, new Date(System.currentTimeMillis() - 3 * 86400000L));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes, today,
				"GenerateInvoicesDeliveryNotes", 0, -1L));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = 'Y', PRINTINVOICE = 1 where CUSTOMER_ID = 105101");
		}
		ArrayList generated = proxy.getBillingMgr().getConsolidatedInvoicesToPrint(null, false, nextWeek, -1L, 105101, 105101, 105101, 0, 0, 0, 0, false, 0,
				true, false, false, false, false);
		assertEquals(2, generated.size());

		// From is nextWeek and To is today, so To is a week earlier than From; the test still
		// expects the future consolidated invoice to be found.
		ArrayList reprinted = proxy.getBillingMgr().getConsolidatedInvoicesToPrint(null, true, nextWeek, -1L, 105101, 105101, 105101, 0, 0, nextWeek, today,
				false, 0, true, false, false, false, false);
		assertEquals(1, reprinted.size());
		// The reprint must return the same header that generation put first.
		assertEquals(((InvoiceHeader) generated.get(0)).getID(), ((InvoiceHeader) reprinted.get(0)).getID());
	}
}
