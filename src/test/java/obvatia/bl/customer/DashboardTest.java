/*
 * Adds two customers once for the whole class and runs the dashboard's Find against them through
 * the customer manager. The criteria are built the way the dashboard builds them, and the results
 * are read through CustomerDetailsTableModel as the screen reads them. find supplies the shared
 * criteria, and each test changes only the field and text it filters on. The invoice frequency
 * test goes further: it removes the dashboard's row condition and asks for two columns of the full
 * overview model. The static hotel key is set in customers() and read by the first test, so that
 * test depends on the setup having run.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.models.customer.CustomerDetailsTableModel;
import obvatia.util.SelectionCriteria;

/** The customer dashboard's Find (DashboardTable) through the client's proxy, without the EDI module. */
class DashboardTest {

	/**
	 * Key the server returned for the hotel customer; the first test compares it with the first
	 * value of the row it finds.
	 */
	private static long hotel;

	/**
	 * Runs once before all tests; the customers stay in the database for every test of the class,
	 * and no test removes them.
	 */
	@BeforeAll
	static void customers() throws Exception {
		RunningServer.client();
		hotel = addCustomer(28501, "Dashboard Hotel", "Seestrasse 3");
		// This customer's search name also begins with "DASHBOARD ", so the search-name Find
		// expects two rows; its number 28502 is the one the number Find asks for.
		addCustomer(28502, "Dashboard Klinik", "Parkweg 9");
	}

	/** A customer as the customer screen saves a new one (its own debtor, with billing information). */
	private static long addCustomer(long number, String name, String street) throws Exception {
		// Every required reference is set to an existing key; only the number, names and street
		// vary per call.
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName(name);
		// The search name is the upper-cased name, which is what the Find by "searchname" matches
		// and what the dashboard row shows as its third value.
		customer.setSearchName(name.toUpperCase());
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		// Own debtor goes with a debtor of ID -1, the ID these tests give objects that are not yet
		// stored; the key of the saved customer is the long the manager returns.
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setInvoiceFrequency(new InvoiceFrequency(10));
		// address() is called for each slot, so the mail, visit and invoice addresses, and the
		// billing address, are separate objects that all carry the same street, zip code and city.
		customer.setMailAddress(address(street));
		customer.setVisitAddress(address(street));
		customer.setInvoiceAddress(address(street));
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(address(street));
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		// The returned long is the new customer's key, used by the tests as its ID.
		return RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
	}

	/**
	 * Builds a fresh address with the given street and a fixed zip code and city, which the
	 * dashboard row shows as its last two values.
	 */
	private static Address address(String street) {
		Address address = new Address();
		address.setStreet(street);
		address.setZipCode("20095");
		address.setCity("Hamburg");
		return address;
	}

	/** The criteria as the dashboard's Find sends them: its filters, its flag, all columns of its model, sorted by the first. */
	private static SelectionCriteria find(String field, String text) {
		// Only the third condition changes per test; the other three conditions, the visible
		// columns and the ordering are the same for every Find.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("active_YN", 1, Boolean.valueOf(true), 9);
		sc.addCondition("businessunit_id", 1, Long.valueOf(1), 9);
		sc.addCondition(field, 11, text, 9);
		sc.addCondition("RowHelperForDashBoard", 1, Boolean.valueOf(true), 9);
		ArrayList<Integer> columns = new ArrayList<Integer>();
		// The visible columns run from 0 to the dashboard model's column count minus one; with the
		// six columns asserted below that is 0 to 5.
		for (int i = 0; i < new CustomerDetailsTableModel(CustomerDetailsTableModel.MODE_DASHBOARD).getColumnCount(); i++)
			columns.add(i);
		sc.setVisibleColumns(columns);
		ArrayList<Integer> ordered = new ArrayList<Integer>();
		// Sorted by column 0, the first visible column.
		ordered.add(0);
		sc.setOrderedColumns(ordered);
		return sc;
	}

	/** Find by search name lists the customers with the dashboard's own columns; the row's first value is the customer's ID. */
	@Test
	void findListsTheCustomersInTheDashboardsColumns() throws Exception {
		ArrayList found = RunningServer.admin().getCustomerMgr().getCustomerDetailsDataContainer(find("searchname", "DASHBOARD "));
		// Two rows come back, because "DASHBOARD HOTEL" and "DASHBOARD KLINIK" both begin with the
		// text searched, trailing space included.
		assertEquals(2, found.size());

		CustomerDetailsTableModel model = new CustomerDetailsTableModel(CustomerDetailsTableModel.MODE_DASHBOARD);
		assertEquals(6, model.getColumnCount());
		// The model receives the list just as the manager returned it; getObjectAt(0) then gives
		// the first row as a list of column values.
		model.setDataArray(found);
		List row = (List) model.getObjectAt(0);
		assertEquals(Long.valueOf(hotel), row.get(0));
		// The values come in the order key, name, search name, street, city, zip code; street,
		// city and zip code are the ones address() set.
		assertEquals("[" + hotel + ", Dashboard Hotel, DASHBOARD HOTEL, Seestrasse 3, Hamburg, 20095]", row.toString());
	}

	/** Find by customer number narrows the list to the one customer. */
	@Test
	void findByNumberNarrowsTheList() throws Exception {
		ArrayList found = RunningServer.admin().getCustomerMgr().getCustomerDetailsDataContainer(find("customernumber", "28502"));
		assertEquals(1, found.size());
		// The single result is read as a Customer and identified by its name.
		assertEquals("Dashboard Klinik", ((Customer) found.get(0)).getName());
		// No customer is added with number 28599, so this Find returns an empty list, not null.
		assertTrue(RunningServer.admin().getCustomerMgr().getCustomerDetailsDataContainer(find("customernumber", "28599")).isEmpty());
	}

	/** The customer overview's invoice frequency number column (211) shows the frequency's number, not its key. */
	@Test
	void invoiceFrequencyNumberColumnShowsTheNumber() throws Exception {
		// A customer of its own, so that changing its invoice frequency touches no other test's
		// rows.
		long inn = addCustomer(28503, "Frequency Inn", "Hafenweg 1");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The new frequency has key 28503 and number 120; because the two differ, the
			// assertion can tell which of them the column shows.
			st.execute("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION, CUSTLANGUAGEDESCRIPTION, WEEKLY, MONTHLY, "
					+ "PRICEFREQUENCYNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (28503, 120, 'Quarterly', 'Quarterly', 'N', 'Y', 120, 1, CURRENT_TIMESTAMP)");
			// addCustomer stored frequency 10; this update points the customer at the new
			// frequency directly in the database.
			st.execute("update CUSTOMER set INVOICEFREQUENCY_ID = 28503 where CUSTOMER_ID = " + inn);
		}
		SelectionCriteria sc = find("searchname", "FREQUENCY INN");
		// This Find is the overview's rather than the dashboard's: the dashboard's row condition
		// is taken out and only columns 0 and 211 are asked for.
		sc.removeCondition(sc.getConditionForField("RowHelperForDashBoard"));
		ArrayList<Integer> columns = new ArrayList<Integer>();
		columns.add(0);
		columns.add(211);
		sc.setVisibleColumns(columns);
		ArrayList found = RunningServer.admin().getCustomerMgr().getCustomerDetailsDataContainer(sc);
		assertEquals(1, found.size());
		// The default constructor is used here, not MODE_DASHBOARD, and the row is read at index
		// 211 of its value list.
		CustomerDetailsTableModel model = new CustomerDetailsTableModel();
		model.setDataArray(found);
		// 120 is the frequency's number; if the column held the key, it would read 28503 and fail.
		assertEquals(Long.valueOf(120), ((List) model.getObjectAt(0)).get(211));
	}
}
