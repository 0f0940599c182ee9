/*
 * Checks the customer and delivery point link rows that the billing queries join, using a running
 * server and direct SQL. One test adds a customer through the customer manager, finds it in
 * CUSTOMER_LINK and DELIVERYPOINT_LINK, then finds a hand-inserted final invoice through the print
 * selection. The other tests generate a direct invoice from a delivered note and move it through
 * print (action 1), finalize (action 2) and reprint (action 3). selectLong reads single values for
 * the assertions, generatedInvoice builds the invoice, and invoicesToPrint fixes every selection
 * argument except the action, customer number and callback name.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * The customer's link rows (CUSTOMER_LINK, DELIVERYPOINT_LINK) and the invoice's link IDs, which the invoice, statement and reprint queries
 * join: a customer made in the customer screen is found through its link; a generated invoice carries its debtor as
 * bill-to customer and is finalized from the invoice print selection (action 2).
 */
class CustomerLinkTest {

	/**
	 * December 2026 bounds for the print selection; they enclose the invoice date 2026-12-14 used
	 * both by generatedInvoice and by the hand-inserted invoice.
	 */
	private static final long FROM = ABSUtil.fromDateToLong(Date.valueOf("2026-12-01"));
	private static final long TO = ABSUtil.fromDateToLong(Date.valueOf("2026-12-31"));

	/**
	 * Binds the parameters by position starting at 1 and returns column 1 of the first row;
	 * callers rely on their query returning a row, such as a count(*) or a lookup by a known ID.
	 */
	private static long selectLong(String sql, Object... params) throws Exception {
		try (Connection con = RunningServer.database(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** The invoice print selection of the invoices of one customer number in December 2026, as the print screen asks for it. */
	private static ArrayList invoicesToPrint(ProxyAppServer proxy, int actionType, long customerNumber, String callback) throws Exception {
		// The customer number is passed as both the lower and upper bound and FROM..TO as the date
		// range. Each call gets its own callback name.
		return proxy.getBillingMgr().getInvoicesToPrint(new CallbackObject(callback), actionType, -1, -1, customerNumber, customerNumber, -1, -1, FROM, TO,
				false, false, false, false, 0, true, false, false, -1, -1);
	}

	/** A generated (direct) invoice of a delivered note of the customer; returns the invoice's ID. */
	private static long generatedInvoice(ProxyAppServer proxy, int id) throws Exception {
		// The note is delivered on 2026-12-10 and invoiced on 2026-12-14, so the invoice falls
		// inside FROM..TO.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		// The invoice is looked up by its delivery-to link ID, which the test expects to equal the
		// customer number passed as id.
		return selectLong("select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?", id);
	}

	private static String status(long invoiceID) throws Exception {
		// to_number turns the status code into a number that selectLong can read, and
		// String.valueOf turns it back to text, so code '2' comes back as "2".
		return String.valueOf(selectLong("select to_number(S.CODE) from INVOICEHEADER IH, STATUS S where S.STATUS_ID = IH.STATUS_ID and IH.INVOICEHEADER_ID = ?", invoiceID));
	}

	@Test
	void aCustomerMadeInTheCustomerScreenIsFoundThroughItsLink() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The currency row is written first so that the customer's Currency(36001) refers to
			// an existing row.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (36001, 'EUR', 'Euro', 2, 1)");
		}
		Customer customer = new Customer();
		customer.setNumber(36001);
		customer.setName("Hotel Lindenhof");
		customer.setSearchName("HOTEL LINDENHOF");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1));
		customer.setCurrency(new Currency(36001));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		DeliveryPoint deliveryPoint = new DeliveryPoint();
		deliveryPoint.setCode("K1");
		deliveryPoint.setDescription("Kitchen");
		deliveryPoint.setActive(true);
		ArrayList deliveryPoints = new ArrayList();
		deliveryPoints.add(deliveryPoint);
		// addCustomer returns the new customer's ID, which the following queries expect as both
		// CUSTOMER_ID and CUSTOMER_LINK_ID.
		long id = proxy.getCustomerMgr().addCustomer(null, customer, deliveryPoints, new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());

		// The link row must copy the number and name given above and carry language code 'EN'.
		assertEquals(id, selectLong("select CUSTOMER_ID from CUSTOMER_LINK where CUSTOMER_LINK_ID = ? and CUSTOMERNUMBER = 36001 and NAME = 'Hotel Lindenhof' "
				+ "and LANGUAGECODE = 'EN'", id));
		// its delivery point's link row, on the customer's link (as the cleanroom and scan queries join them)
		assertEquals(1, selectLong("select count(*) from DELIVERYPOINT_LINK DPL, CUSTOMER_LINK CL, DELIVERYPOINT DP where DPL.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID "
				+ "and DP.DELIVERYPOINT_ID = DPL.DELIVERYPOINT_ID and DPL.DELIVERYPOINT_LINK_ID = DP.DELIVERYPOINT_ID and CL.CUSTOMER_ID = ? and DPL.CODE = 'K1'", id));
		// a final invoice of the customer: the print selection by customer number joins the customer's link
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The invoice row is inserted directly with delivery-to, bill-to and debtor all set to
			// the new customer ID, and with the status whose type is 'IN' and whose code is '2'.
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, DEBTOR_ID, CURRENCY_ID, INVOICEBUSINESSUNIT_ID, "
					+ "INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, STATUS_ID) select 36001, " + id + ", " + id + ", " + id + ", 36001, 1, 36001, 1, DATE '2026-12-14', "
					+ "STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'");
		}
		// Reprint (action 3) by customer number 36001 must reach the inserted invoice through the
		// customer's link row.
		ArrayList invoices = invoicesToPrint(proxy, 3, 36001, "link-36001");
		assertEquals(1, invoices.size());
		assertEquals(36001, ((InvoiceHeader) invoices.get(0)).getID());
	}

	@Test
	void aGeneratedInvoiceIsFinalizedFromThePrintSelection() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long invoiceID = generatedInvoice(proxy, 36011);
		// The bill-to link equals the delivering customer's ID, 36011.
		assertEquals(36011, selectLong("select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID));
		assertEquals("1", status(invoiceID));

		// Action 2 both returns the invoice and changes it in the database, as the status, number
		// and ARTRANSACTION checks below show.
		ArrayList finalized = invoicesToPrint(proxy, 2, 36011, "final-36011");

		assertEquals(1, finalized.size());
		assertEquals(invoiceID, ((InvoiceHeader) finalized.get(0)).getID());
		assertEquals("2", status(invoiceID));
		// Finalizing must give the invoice a positive number and exactly one ARTRANSACTION row on
		// the same bill-to link.
		assertTrue(selectLong("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID) > 0);
		assertEquals(1, selectLong("select count(*) from ARTRANSACTION where INVOICEHEADER_ID = ? and BILLTOCUSTOMER_LINK_ID = 36011", invoiceID));
	}

	/** Printing (action 1) lists the generated invoices and leaves them generated; the reprint (action 3) lists only final ones. */
	@Test
	void printingListsGeneratedInvoicesAndReprintingFinalOnes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long invoiceID = generatedInvoice(proxy, 36021);

		// Before finalizing, reprint finds nothing, because the invoice is still only generated.
		assertEquals(0, invoicesToPrint(proxy, 3, 36021, "reprint-36021").size());
		ArrayList printed = invoicesToPrint(proxy, 1, 36021, "print-36021");
		assertEquals(1, printed.size());
		// Printing leaves the status at "1", so the same invoice stays selectable for printing.
		assertEquals("1", status(invoiceID));

		// The result is not used; the call is made only to finalize the invoice.
		invoicesToPrint(proxy, 2, 36021, "final-36021");
		// Once finalized, the invoice leaves the print list and appears exactly once in the
		// reprint list.
		assertEquals(0, invoicesToPrint(proxy, 1, 36021, "print2-36021").size());
		assertEquals(1, invoicesToPrint(proxy, 3, 36021, "reprint2-36021").size());
	}
}
