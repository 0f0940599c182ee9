/*
 * Follows one invoice from a direct invoice run through the maintenance calls: listing the
 * customer's invoice headers, loading the full header, showing its line in InvoiceLineTableModel
 * and changing the line's quantity. The invoice comes from a delivered note of customer 14101,
 * invoiced on 14 December 2026. Later steps read it back by the listed header's ID and the line's
 * ID. They therefore rely on that run producing exactly one invoice with one line.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.models.billing.InvoiceLineTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The invoices of a customer (JMaintainInvoices) and one of them opened (JMaintainInvoiceHeader): the header comes with
 * its customer, currency and lines (the line grid, naming each line's type), a line is changed (JInvoiceLine) and the invoice's amount follows it.
 */
class InvoiceMaintenanceTest {

	@Test
	void aGeneratedInvoiceIsOpenedAndOneLineChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, 14101, Date.valueOf("2026-12-10"));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));

		// the customer's invoices, as the table of JMaintainInvoices asks for them
		SelectionCriteria sc = new SelectionCriteria();
		// Only this customer's headers are selected, which is why exactly one is expected.
		sc.addConditionWithDeletePrevious("customer", 1, Long.valueOf(14101), 9);
		ArrayList invoices = proxy.getBillingMgr().getAllInvoiceHeaders(sc, true);
		assertEquals(1, invoices.size());
		InvoiceHeader listed = (InvoiceHeader) invoices.get(0);
		assertEquals(14101, listed.getCustomer().getNumber());
		assertEquals("Kurhaus West", listed.getCustomer().getName());
		assertNotNull(listed.getStatus().getCode());

		// opened: the header with its customer, currency (its decimals round the prices) and lines
		InvoiceHeader ih = (InvoiceHeader) proxy.getBillingMgr().getInvoiceHeader(listed.getID());
		assertEquals(14101, ih.getCustomer().getNumber());
		assertEquals(14101, ih.getDebtor().getNumber());
		assertEquals(2, ih.getCurrency().getDecimals());
		assertEquals(1, ih.getInvoiceLines().size());
		// the line grid names the line's type in the user's language
		Language languageBefore = ABSSettings.getCurrentLanguage();
		// Language 1 is set because the grid names the line type in the current language. The
		// earlier language is restored in finally so code run afterwards sees the setting
		// unchanged.
		ABSSettings.setCurrentLanguage(new Language(1));
		try {
			InvoiceLineTableModel grid = new InvoiceLineTableModel(false);
			grid.setDataArray(ih.getInvoiceLines());
			// Column 18 of the grid holds the line type's name, column 2 the product description.
			assertEquals("Wash", grid.getValueAt(0, 18));
			// and its product by the product's description
			assertEquals("Napkin", grid.getValueAt(0, 2));
		} finally {
			ABSSettings.setCurrentLanguage(languageBefore);
		}
		long lineID = ((InvoiceLine) ih.getInvoiceLines().get(0)).getID();

		// JInvoiceLine: the line loaded, 40 napkins made 50, stored
		InvoiceLine line = (InvoiceLine) proxy.getBillingMgr().getInvoiceLine(lineID);
		assertEquals(1, line.getProcessingBusinessUnit().getID());
		// The line loaded by its ID is given the opened header before it is stored.
		line.setInvoiceHeader(ih);
		line.setBilledQty(50);
		// The amount is set by hand from the stored price; the expected 17.5 for 50 pieces means
		// that price is 0.35.
		line.setAmount(50 * line.getPrice());
		proxy.getBillingMgr().updateManualInvoiceLine(line, false, false, false, true);

		InvoiceHeader changed = (InvoiceHeader) proxy.getBillingMgr().getInvoiceHeader(listed.getID());
		// The header's pay-this amount follows its only line: 50 x 0.35 = 17.5.
		assertEquals(17.5, changed.getPayThisAmount(), 0.001);
		assertEquals(50, ((InvoiceLine) changed.getInvoiceLines().get(0)).getBilledQty(), 0.001);
		// Reading AMOUNT with plain SQL shows the change reached the INVOICELINE row itself, not
		// only the header returned by the manager.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select AMOUNT from INVOICELINE where INVOICELINE_ID = " + lineID)) {
			assertTrue(rs.next());
			assertEquals(17.5, rs.getDouble(1), 0.001);
		}
	}
}
