/*
 * Integration tests of client delivery notes that call the server's PWB manager through the admin
 * proxy and then check the result with plain SQL on the same database. masterData builds one
 * shared fixture: a customer made by the customer manager, plus rows inserted directly over JDBC.
 * A static flag makes later calls return at once, so each test calls it first and may rely on the
 * fixed IDs 17601. Tests that need more rows insert them under IDs of their own, so they do not
 * overlap the fixture's batch and note.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;

/**
 * A residential batch closed from the station (QuitBatchDialog, "close batch"): the open client delivery
 * notes of the batch get their closing date, the batch is set closed, and the closed note ids come back for
 * printing (PrintClientDeliveryNoteUtil).
 */
class ClientDeliveryNoteTest {

	/**
	 * Set only after every insert of masterData has run; read and written inside the synchronized
	 * method, so the fixture is inserted once per class load and shared by all tests.
	 */
	private static boolean masterDataInserted;
	/**
	 * The ID the customer manager returns for the care home; every fixture row refers to it as
	 * CUSTOMER_ID or CUSTOMER_LINK_ID, and the print check compares the returned note's customer
	 * with it.
	 */
	private static long customerID;

	/** The care home, made through the customer manager as JCustomer saves it. */
	private static long addCustomer() throws Exception {
		Customer customer = new Customer();
		customer.setNumber(17601);
		customer.setName("Care home Birch");
		customer.setSearchName("BIRCH");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setInvoiceFrequency(new InvoiceFrequency(10));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		customer.setInvoiceAddress(new Address());
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(new Address());
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		// All other arguments of addCustomer are null, zero or empty lists; the number it returns
		// is used as the customer's ID by the rows below.
		return RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
	}

	/** A care home with one resident in a room of a department, an open batch of it and one open client delivery note in that batch. */
	private static synchronized void masterData() throws Exception {
		if (masterDataInserted)
			return;
		// The customer must be made before the SQL rows, because they carry its generated ID.
		customerID = addCustomer();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, PRINTSTICKERATPACKINGSTATION) values (" + customerID + ", 0, 'N')");
			// These rows form the chain the department check follows: resident 17601 lives in room
			// 17601 of department 17601, and the room's distribution point 17601 leads to delivery
			// point 17601 with its address row.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (17601, " + customerID + ", 1, 'North wing')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (17601, 'Berkenlaan 4', '3581', 'Utrecht')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DELIVERYADDRESS_ID) values (17601, " + customerID + ", 'MAIN', 'Main entrance', 'Y', 17601)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (17601, 17601, 17601, 1, 'North wing', 'Y', 0)");
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ACTIVE) values (17601, '12', 17601, 17601, 'Y')");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (17601, " + customerID + ", 1, 'Visser', 'Els', 'VISSER', 'V1', 2, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CLIENTNUMBER, CUSTOMER_LINK_ID, NAME) values (17601, 17601, 1, " + customerID + ", 'Visser')");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (17601, 17601, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (17601)");
			st.execute("insert into BATCHCOLOR (BATCHCOLOR_ID, DESCRIPTION, BATCHCOLORNUMBER, SCREENCOLOR) values (17601, 'Blue', 17601, '0000FF')");
			// Batch 17601 of the customer is inserted with STATUS 1; the close test expects 4 on
			// it afterwards.
			st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, BATCHCOLOR_ID, BATCHDATE, YEAR, WEEK, STATUS, EXTRAHANDLING) "
					+ "values (17601, 17601, 1, " + customerID + ", 17601, DATE '2026-12-07', 2026, 50, 1, 'N')");
			// The batch's one open note; CLOSINGDATE is not set here, so the close test can see
			// closeBatch fill it.
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CUSTOMER_LINK_ID, CLIENT_LINK_ID, "
					+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NAME, CREATIONDATE, DELIVERYDATE, STATUS) "
					+ "values (17601, 17601, 17601, " + customerID + ", 17601, 1, 1, 'Visser', CURRENT_DATE, CURRENT_DATE + 1, 1)");
			// one line: two blouses scanned out, folded
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (17601, 'BL17601', 'Blouse', 'Y', 1, 1, 'N', 'N', 'N')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (17601, 'BL17601', 17601)");
			// INSERT ... SELECT takes the finishing method from the FINISHINGMETHOD row coded FOLD
			// and the size from the smallest SIZEDEFINITION_ID coded M. Without a FOLD row no line
			// is inserted, and without an M size the size is null, neither with an error. The line
			// has 2 scanned in and 2 scanned out, nothing counted.
			st.execute("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
					+ "INVOICEBUSINESSUNIT_ID, QTYSCANNEDIN, QTYSCANNEDOUT, QTYCOUNTEDIN, QTYCOUNTEDOUT) "
					+ "select 17601, 17601, 17601, (select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = 'M'), FINISHINGMETHOD_ID, 1, 2, 2, 0, 0 "
					+ "from FINISHINGMETHOD where CODE = 'FOLD'");
		}
		masterDataInserted = true;
	}

	/**
	 * closeBatch returns a two-element list whose element at index 1 holds the IDs of the notes it
	 * closed. With the fixture's single open note that is [17601], and the same list then selects
	 * the notes to print.
	 */
	@Test
	void closingABatchClosesItsClientDeliveryNotes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();

		// QuitBatchDialog.CloseThread: the batch, no employee, no specific delivery date, no residential notes
		ArrayList batches = new ArrayList();
		batches.add(proxy.getPWBMgr().genericLoad(17601, Batch.class));
		ArrayList result = proxy.getPWBMgr().closeBatch(new CallbackObject("close batch"), batches, -1, false, -1, false, -1, true, false);

		// Element 0 of the result is not examined; only the list of note IDs is used.
		assertEquals(2, result.size());
		ArrayList noteIDs = (ArrayList) result.get(1);
		assertNotNull(noteIDs);
		assertEquals(Long.valueOf(17601), noteIDs.get(0));
		// The note and the batch must both have a closing date now, and the batch status must have
		// moved from the inserted 1 to 4.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("select CLOSINGDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 17601");
			assertTrue(rs.next());
			assertNotNull(rs.getDate(1));
			rs = st.executeQuery("select STATUS, CLOSINGDATE from BATCH where BATCH_ID = 17601");
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
			assertNotNull(rs.getDate(2));
		}

		// printing (PrintClientDeliveryNoteUtil): the closed notes by their ids, with their customer, as
		// PrintClientDeliveryNoteReport groups them by the customer's language
		List<ClientDeliveryNote> notes = proxy.getPWBMgr().getClientDelNotesInBatchForPrint(17601, -1, -1, noteIDs);
		// With the two -1 arguments, only batch 17601 and the closed IDs select notes, so one note
		// comes back. Its customer must be set, since getCustomer() is dereferenced and compared
		// with customerID.
		assertEquals(1, notes.size());
		assertEquals(customerID, notes.get(0).getCustomer().getID());
	}

	/** The weighing of a client delivery note (no weighing category) is stored on the note. */
	@Test
	void theWeighingOfAClientDeliveryNoteIsStored() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Batch and note 17602 belong to this test alone, so this note is never the one the
			// close test closes, whatever order the tests run in.
			st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, BATCHCOLOR_ID, BATCHDATE, YEAR, WEEK, STATUS, EXTRAHANDLING) "
					+ "values (17602, 17602, 1, " + customerID + ", 17601, DATE '2026-12-07', 2026, 50, 1, 'N')");
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CUSTOMER_LINK_ID, CLIENT_LINK_ID, "
					+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NAME, CREATIONDATE, DELIVERYDATE, STATUS) "
					+ "values (17602, 17602, 17602, " + customerID + ", 17601, 1, 1, 'Visser', CURRENT_DATE, CURRENT_DATE + 1, 1)");
		}

		// The query below reads back which argument went where: 12.5 into GROSSWEIGHT, 2.5 into
		// TAREWEIGHT and the string into WEIGHINGSEQUENCENUMBER.
		proxy.getPWBMgr().updateClientDeliveryNote(17602, -1, 12.5, 2.5, 1, "17602", null);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("select GROSSWEIGHT, TAREWEIGHT, WEIGHINGSEQUENCENUMBER from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 17602");
			assertTrue(rs.next());
			// Doubles are compared within 0.001.
			assertEquals(12.5, rs.getDouble(1), 0.001);
			assertEquals(2.5, rs.getDouble(2), 0.001);
			assertEquals("17602", rs.getString(3));
		}
	}

	/**
	 * Client delivery notes of a resident (North wing) and of a private person of another department are not of the
	 * same department, though each branch of the check counts one department.
	 */
	@Test
	void notesOfAResidentAndAPrivatePersonOfAnotherDepartmentAreNotOfTheSameDepartment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Department 61101 is reached another way than the resident's: the private person row
			// links client 61101 to distribution point 61101, whose department is 61101. The
			// resident of note 17601 reaches department 17601 through its room.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (61101, " + customerID + ", 61101, 'South wing')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (61101, 61101, 17601, 61101, 'South wing', 'Y', 0)");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (61101, " + customerID + ", 61101, 'Bakker', 'Jan', 'BAKKER', 'B61101', 1, DATE '2030-01-01', DATE '2099-12-31', 2, 0, 0, 0)");
			st.execute("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CLIENTNUMBER, CUSTOMER_LINK_ID, NAME) values (61101, 61101, 61101, " + customerID + ", 'Bakker')");
			st.execute("insert into CLIENTPRIVATEPERSON (CLIENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID) values (61101, 17601, 61101)");
			st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, BATCHCOLOR_ID, BATCHDATE, YEAR, WEEK, STATUS, EXTRAHANDLING) "
					+ "values (61101, 61101, 1, " + customerID + ", 17601, DATE '2026-12-07', 2026, 50, 1, 'N')");
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CUSTOMER_LINK_ID, CLIENT_LINK_ID, "
					+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NAME, CREATIONDATE, DELIVERYDATE, STATUS) "
					+ "values (61101, 61101, 61101, " + customerID + ", 61101, 1, 1, 'Bakker', CURRENT_DATE, CURRENT_DATE + 1, 1)");
		}
		ArrayList<Long> notes = new ArrayList<Long>();
		notes.add(17601L);
		// Note 17601 alone gives one department, so the check is true. Adding note 61101 brings
		// department 61101 next to 17601, and the check turns false.
		assertTrue(proxy.getPWBMgr().clientsHaveSameDepartment(notes));
		notes.add(61101L);
		assertFalse(proxy.getPWBMgr().clientsHaveSameDepartment(notes));
	}
}
