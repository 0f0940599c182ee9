/*
 * Drives the application access manager the way the contact screen does: a contact is added, read
 * back, changed and deleted, and a ContactTable bound to a customer is checked for filtering. One
 * customer is inserted once before all tests by JDBC. row() finds a contact's display row by
 * scanning every row that getDetailsContacts returns for empty criteria.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.forms.applicationaccess.ContactTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.SelectionCriteria;

/** The contact manager: a contact is made, changed and removed as the contact screen (JContact, ContactTable) does. */
class ContactTest {

	@BeforeAll
	static void customer() throws Exception {
		// client() is enough here, because only the server and database are needed for the insert;
		// the tests log in themselves.
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (10001, 10001, 'Hotel Contact', 'HOTEL CONTACT', 1, 'Y')");
		}
	}

	/**
	 * The rows are raw lists whose element 0 is the contact ID. The method returns the first row
	 * with that ID, or null when there is none.
	 */
	private static ArrayList row(ProxyAppServer proxy, long id) throws Exception {
		for (Object o : proxy.getApplicationAccessMgr().getDetailsContacts(new SelectionCriteria()))
			if (((Number) ((ArrayList) o).get(0)).longValue() == id)
				return (ArrayList) o;
		return null;
	}

	@Test
	void aContactIsMadeChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Contact contact = new Contact();
		contact.setCallNumber(10001);
		contact.setBusinessUnit(new BusinessUnit(1));
		contact.setStatus(1);
		contact.setPriority(1);
		contact.setNewDate(new Date(System.currentTimeMillis()));
		contact.setCreatedByUser(proxy.getSysUserProfile());
		contact.setCustomerLink(new CustomerLink(10001));
		contact.setContactCategory(new ContactCategory(1));
		contact.setContactNotes("Customer called about missing towels");
		long id = proxy.getApplicationAccessMgr().addContact(contact);
		assertTrue(id > 0);

		// As the assertions use them, column 1 holds the customer number, column 4 the customer
		// name and column 9 the status.
		ArrayList row = row(proxy, id);
		assertEquals(10001L, ((Number) row.get(1)).longValue());
		assertEquals("Hotel Contact", row.get(4));
		assertEquals(1, ((Number) row.get(9)).intValue());

		// in progress, as the screen stores a changed contact
		Contact stored = (Contact) proxy.getApplicationAccessMgr().genericLoad(id, Contact.class);
		assertEquals("Customer called about missing towels", stored.getContactNotes());
		stored.setStatus(3);
		stored.setInprogressDate(new Date(System.currentTimeMillis()));
		proxy.getApplicationAccessMgr().updateContact(stored);
		// The row is fetched again after the update; its status must now be 3, as set two lines
		// above.
		assertEquals(3, ((Number) row(proxy, id).get(9)).intValue());

		proxy.getApplicationAccessMgr().deleteContact(id);
		// The count goes straight to the table by JDBC, so a deletion that the manager's own
		// listing merely hides would still fail the test.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from CONTACT where CONTACT_ID = " + id)) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** The contacts tab of a customer (ContactTable as a child, loaded without criteria) lists that customer's contacts only. */
	@Test
	void theContactsTabOfACustomerListsThatCustomersContactsOnly() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (62101, 62101, 'Hotel Birke', 'HOTEL BIRKE', 1, 'Y')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (62102, 62102, 'Hotel Eiche', 'HOTEL EICHE', 1, 'Y')");
		}
		// One contact per customer means the table sees a contact of another customer that it has
		// to leave out.
		for (long customerID : new long[] { 62101, 62102 }) {
			Contact contact = new Contact();
			contact.setCallNumber(customerID);
			contact.setBusinessUnit(new BusinessUnit(1));
			contact.setStatus(1);
			contact.setPriority(1);
			contact.setNewDate(new Date(System.currentTimeMillis()));
			contact.setCreatedByUser(proxy.getSysUserProfile());
			contact.setCustomerLink(new CustomerLink(customerID));
			contact.setContactCategory(new ContactCategory(1));
			contact.setContactNotes("Customer " + customerID + " asked for extra pillow cases");
			proxy.getApplicationAccessMgr().addContact(contact);
		}

		// getInstance is called only so that the client settings exist before a Swing table is
		// built.
		ABSSettings.getInstance();
		ContactTable table = new ContactTable(new JABSPresentationObject());
		table.setParentObject(new Customer(62101));
		// With null criteria the table loads as a child, scoped only by the parent customer set
		// just above.
		Collection rows = table.getCollection(null);
		// The size check keeps the loop below from passing on an empty result.
		assertTrue(rows.size() > 0);
		for (Object o : rows)
			assertEquals(62101L, ((Number) ((ArrayList) o).get(1)).longValue());
	}
}
