package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/** The customer screen's jobs through the client's proxy: a customer found, changed and removed, its billing address and contact persons. */
class CustomerMaintenanceTest {

	@BeforeAll
	static void masterData() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into FORMLAYOUT (FORMLAYOUT_ID, CODE, TYPE, DEFAULTLAYOUT) values (11001, 'STATEMENT', 'ST', 'N')");
		}
	}

	/** A customer as the customer screen saves a new one (its own debtor, with billing information), of the seeded plant's country. */
	private static long addCustomer(long number, String name) throws Exception {
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName(name);
		customer.setSearchName(name.toUpperCase());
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
		customer.setMailAddress(address("Hauptstrasse 1"));
		customer.setVisitAddress(address("Hauptstrasse 1"));
		customer.setInvoiceAddress(address("Hauptstrasse 1"));
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(address("Postfach 12"));
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		return RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
	}

	private static Address address(String street) {
		Address address = new Address();
		address.setStreet(street);
		address.setZipCode("10115");
		address.setCity("Berlin");
		return address;
	}

	private static long count(String sql, long id) throws Exception {
		try (Connection con = RunningServer.database(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void aCustomerIsFoundByTheKeyOfItsNumber() throws Exception {
		long id = addCustomer(11001, "Hotel Am Markt");
		Customer found = (Customer) RunningServer.admin().getCustomerMgr().genericLoad(id, Customer.class);
		assertEquals(11001, found.getNumber());
		assertEquals("Hotel Am Markt", found.getName());
		assertTrue(found.isActive());
		assertEquals("Berlin", found.getMailAddress().getCity());
	}

	@Test
	void aChangedCustomerIsStored() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = addCustomer(11002, "Pension Linde");
		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		customer.setName("Pension Linde am See");
		customer.getMailAddress().setStreet("Seeweg 3");
		proxy.getCustomerMgr().updateCustomer(customer, false, false, false, false, "Customer", false, false);
		Customer stored = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		assertEquals("Pension Linde am See", stored.getName());
		assertEquals("Seeweg 3", stored.getMailAddress().getStreet());
	}

	/** A customer that charges service costs is stored with the service costs price entered on the screen. */
	@Test
	void aChangedCustomerIsStoredWithItsServiceCostsPrice() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = addCustomer(77910, "Hotel Bergfried");
		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		customer.setChargeServiceCosts(true);
		CustomerServiceCostsPrice price = new CustomerServiceCostsPrice();
		price.setPrice(2.5);
		price.setStartDate(java.sql.Date.valueOf("2026-01-01"));
		ArrayList prices = new ArrayList();
		prices.add(price);
		customer.setAllCustomerServiceCostsPrices(prices);
		proxy.getCustomerMgr().updateCustomer(customer, false, false, false, false, "Customer", false, false);
		assertEquals(1, count("select count(*) from CUSTOMERSERVICECOSTSPRICE where CUSTOMER_ID = ? and PRICE = 2.5", id));
	}

	@Test
	void aRemovedCustomerIsGone() throws Exception {
		long id = addCustomer(11003, "Gasthof Krone");
		RunningServer.admin().getCustomerMgr().deleteCustomer(id);
		assertEquals(0, count("select count(*) from CUSTOMER where CUSTOMER_ID = ?", id));
		assertEquals(0, count("select count(*) from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", id));
	}

	/**
	 * An existing customer given the seeded weekly scheme on Modify (Add scheme, as the scheme grid adds it) and garment deliveries
	 * on its days: the scheme's days and the garment days are stored, the grid reads the scheme with its description, and the
	 * garment dispensers' customer search finds the customer.
	 */
	@Test
	void aSchemeAddedToAnExistingCustomerIsStoredWithItsDays() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = addCustomer(11007, "Klinik Sued");
		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		DeliveryScheme weekly = (DeliveryScheme) proxy.getCustomerMgr().genericGetAll(null, DeliveryScheme.class).get(0);
		CustomerDeliverySchemePerWeek scheme = new CustomerDeliverySchemePerWeek(weekly.getID());
		scheme.setAllDays(new ArrayList(java.util.Arrays.asList(new Day(2), new Day(4))));
		scheme.setDbFlag('I');
		customer.setAllDeliverySchemes(new ArrayList<DeliveryScheme>(java.util.Arrays.asList(scheme)));
		customer.setGarmentDeliveryDays(new ArrayList(java.util.Arrays.asList(new DeliveryDay(2), new DeliveryDay(4))));
		customer.setSaveGarmentDeliveryDays(true);
		proxy.getCustomerMgr().updateCustomer(customer, false, false, false, false, "Customer", false, false);

		assertEquals(2, count("select count(*) from CUSTOMERDELIVERYSCHEME where ACTIVE = 'Y' and CUSTOMER_ID = ?", id));
		assertEquals(2, count("select count(*) from CUSTOMERDELIVERYDAY where TYPEOFMERCHADISE = 2 and CUSTOMER_ID = ?", id));
		DeliveryScheme shown = (DeliveryScheme) proxy.getCustomerMgr().getAllCustomerDeliverySchemes(id).get(0);
		assertEquals("Every week", shown.getDescription(new Language(1)).getDescription());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customernumber", 1, Long.valueOf(11007), 9);
		sc.addCondition("selectgarmentcustomers", 1, null, 9);
		assertEquals(1, proxy.getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false).size());
	}

	/** A scheme removed from an existing customer's scheme grid on Modify (Remove scheme, Save) is deleted with its days. */
	@Test
	void aSchemeRemovedFromAnExistingCustomerIsDeleted() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = addCustomer(11008, "Klinik West");
		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		CustomerDeliverySchemePerWeek scheme = new CustomerDeliverySchemePerWeek(
				((DeliveryScheme) proxy.getCustomerMgr().genericGetAll(null, DeliveryScheme.class).get(0)).getID());
		scheme.setAllDays(new ArrayList(java.util.Arrays.asList(new Day(1), new Day(3))));
		scheme.setDbFlag('I');
		customer.setAllDeliverySchemes(new ArrayList<DeliveryScheme>(java.util.Arrays.asList(scheme)));
		proxy.getCustomerMgr().updateCustomer(customer, false, false, false, false, "Customer", false, false);
		assertEquals(2, count("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ?", id));

		// the customer and its grid as read again, the grid's only row removed
		customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		ArrayList<DeliveryScheme> grid = new ArrayList<DeliveryScheme>(proxy.getCustomerMgr().getAllCustomerDeliverySchemes(id));
		grid.remove(0);
		customer.setAllDeliverySchemes(grid);
		proxy.getCustomerMgr().updateCustomer(customer, false, false, false, false, "Customer", false, false);
		assertEquals(0, count("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ?", id));
	}

	/** The billing tab's address is written with the billing information and shown again when the customer is loaded. */
	@Test
	void theBillingAddressIsKeptWithTheBillingInformation() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = addCustomer(11004, "Klinik Nord");
		Customer customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		assertEquals("Postfach 12", customer.getCustomerBillingInfo().getInvoiceAddress().getStreet());
		customer.getCustomerBillingInfo().getInvoiceAddress().setStreet("Postfach 99");
		proxy.getCustomerMgr().updateCustomer(customer, false, false, false, false, "Customer", false, false);
		customer = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		assertEquals("Postfach 99", customer.getCustomerBillingInfo().getInvoiceAddress().getStreet());
	}

	/** The contact persons dialog lists the customer's contact persons, the inactive ones only on request. */
	@Test
	void contactPersonsAreListedPerCustomer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = addCustomer(11005, "Altenheim Sonnenhof");
		ContactPerson anna = new ContactPerson();
		anna.setCustomer(new Customer(id));
		anna.setName("Anna Schmidt");
		anna.setActive(true);
		proxy.getCustomerMgr().genericCreate(anna);
		ContactPerson bert = new ContactPerson();
		bert.setCustomer(new Customer(id));
		bert.setName("Bert Meier");
		bert.setActive(false);
		proxy.getCustomerMgr().genericCreate(bert);

		assertEquals("[Anna Schmidt]", names(proxy.getCustomerMgr().getAllContactPersonsPerCustomer(id, true)));
		assertEquals("[Anna Schmidt, Bert Meier]", names(proxy.getCustomerMgr().getAllContactPersonsPerCustomer(id, false)));
	}

	private static String names(ArrayList contactPersons) {
		ArrayList<String> names = new ArrayList<String>();
		for (Iterator it = contactPersons.iterator(); it.hasNext();)
			names.add(((ContactPerson) it.next()).getName());
		java.util.Collections.sort(names);
		return names.toString();
	}

	/** The customer dashboard asks for its rows with a flag among its criteria, which selects no column. */
	@Test
	void theDashboardListsTheCustomers() throws Exception {
		addCustomer(11006, "Hotel Seeblick");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RowHelperForDashBoard", 1, Boolean.valueOf(true), 9);
		ArrayList rows = RunningServer.admin().getCustomerMgr().getCustomerDetailsDataContainer(sc);
		assertFalse(rows.isEmpty());
	}

	/** The customer list (CustomerTable) shows each customer's zip code, which its query reads through setZipCodeNotNull. */
	@Test
	void theCustomerListShowsTheZipCodeOfTheVisitAddress() throws Exception {
		addCustomer(102001, "Hotel Zur Post");
		ArrayList all = RunningServer.admin().getCustomerMgr().getAllCustomersForSearchField(null, new SelectionCriteria(), false, false);
		for (Iterator it = all.iterator(); it.hasNext();) {
			Customer customer = (Customer) it.next();
			if (customer.getNumber() == 102001)
				assertEquals("10115", customer.getVisitAddress().getZipCode());
		}
	}

	/** The layout boxes of the customer screen offer the form layouts of their own type only. */
	@Test
	void theLayoutBoxesOfferTheLayoutsOfTheirType() throws Exception {
		HashMap layouts = (HashMap) RunningServer.admin().getCustomerMgr().getFixedInfoForCombosInCustomerScreen().get(8);
		assertEquals("[FormLayout[1]]", layouts.get("DN").toString());
		assertEquals("[FormLayout[2]]", layouts.get("IN").toString());
		assertEquals("[FormLayout[11001]]", layouts.get("ST").toString());
		assertFalse(((ArrayList) layouts.get("DN")).contains(new FormLayout(11001)));
	}
}
