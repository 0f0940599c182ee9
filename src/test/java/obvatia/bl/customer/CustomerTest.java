package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.proxy.ProxyAppServer;

/** Adding a customer from the client, as the customer screen saves a new one, and reading it back. */
class CustomerTest {

	@Test
	void aNewCustomerIsStoredAndReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (1, 'EUR', 'Euro', 2, 1)");
		}
		Customer customer = new Customer();
		customer.setNumber(4711);
		customer.setName("Hotel Zur Post");
		customer.setSearchName("HOTEL ZUR POST");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1));
		customer.setCurrency(new Currency(1));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		long id = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		assertTrue(id > 0);
		Customer stored = proxy.getCustomerMgr().getCustomerMinimalInfo(id);
		assertEquals(4711, stored.getNumber());
		assertEquals("Hotel Zur Post", stored.getName());
	}
}
