package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/** The product list of a customer with its prices, as the product list screen adds, changes and removes its lines. */
class ProductListTest {

	private static long sizeStar;
	private static long folded;

	@BeforeAll
	static void masterData() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, PACK, MODEL) values (11501, 'PL11501', 'Bath towel', 'Y', 1, 1, 'N', 'N')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (11502, 'PL11502', 'Pillow case', 'Y', 1, 1)");
			sizeStar = value(con, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
			folded = value(con, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
		}
	}

	private static long value(Connection con, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/** A customer as the customer screen saves a new one (its own debtor, with billing information). */
	static long addCustomer(long number, String name) throws Exception {
		return addCustomer(number, name, null);
	}

	static long addCustomer(long number, String name, String legacyNumber) throws Exception {
		Customer customer = new Customer();
		customer.setLegacyCustomerNumber(legacyNumber);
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
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		customer.setInvoiceAddress(new Address());
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(new Address());
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		return RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
	}

	/** A new line of the product list screen, with the wash price entered before the line was saved. */
	private static ProductListPerCustomer newLine(long customerID, long productID, double washPrice) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(productID));
		plpc.setSizeDefinition(new SizeDefinition(sizeStar));
		plpc.setFinishingMethod(new FinishingMethod(folded));
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		plpc.setBillingMethod(1);
		CustomerWashPrice price = new CustomerWashPrice();
		price.setID(-1);
		price.setPrice(washPrice);
		price.setStartDate(Date.valueOf("2026-01-01"));
		price.setPriceType(1);
		price.setProductListPerCustomer(plpc);
		price.setDbFlag('I');
		ArrayList prices = new ArrayList();
		prices.add(price);
		plpc.setAllPrices(1, prices);
		return plpc;
	}

	@Test
	void aProductIsPutOnTheListWithItsWashPrice() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = addCustomer(11501, "Hotel Sonne");
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(newLine(customerID, 11501, 1.25), new ArrayList(), null, -1);
		assertTrue(id > 0);
		try (Connection con = RunningServer.database()) {
			assertEquals(11501, value(con, "select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? and CUSTOMER_ID = ?", id, customerID));
		}
		ProductListPerCustomer line = (ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		ArrayList prices = proxy.getContractMgr().getAllCustomerPrices(1, line);
		assertEquals(1, prices.size());
		assertEquals(1.25, ((GenericPrice) prices.get(0)).getPrice(), 0.001);
	}

	/** Return to stock asks, without a date (today), for the line of a garment's customer: the line active today is found. */
	@Test
	void theLineActiveTodayIsFoundWithoutADate() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = addCustomer(11508, "Hotel Adler");
		ProductListPerCustomer line = newLine(customerID, 11501, 1.25);
		line.setDateInactive(Date.valueOf("2099-12-31"));
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(line, new ArrayList(), null, -1);
		ProductListPerCustomer plpc = proxy.getContractMgr().getProductListPerCustomerSmallInfo(customerID, 11501, sizeStar, folded, ABSUtil.fromDateToLong(null));
		assertEquals(id, plpc == null ? -1 : plpc.getID());
	}

	/** A price added to a stored line is written at once; the line's end date is changed and then the line is removed. */
	@Test
	void aStoredLineGetsANewPriceIsChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = addCustomer(11502, "Pension Mond");
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(newLine(customerID, 11502, 0.80), new ArrayList(), null, -1);
		ProductListPerCustomer stored = (ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		CustomerWashPrice raise = new CustomerWashPrice();
		raise.setPriceType(1);
		raise.setPrice(0.95);
		raise.setStartDate(Date.valueOf("2026-07-01"));
		raise.setProductListPerCustomer(stored);
		proxy.getContractMgr().genericCreate(raise);
		assertEquals(2, proxy.getContractMgr().getAllCustomerPrices(1, stored).size());

		ProductListPerCustomer line = (ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		line.setDateInactive(Date.valueOf("2026-12-31"));
		proxy.getContractMgr().updateProductListPerCustomer(line, false, false);
		try (Connection con = RunningServer.database()) {
			assertEquals(1, value(con, "select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? and DATEINACTIVE = DATE '2026-12-31'", id));
		}

		proxy.getContractMgr().deleteProductListPerCustomer(id);
		try (Connection con = RunningServer.database()) {
			assertEquals(0, value(con, "select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id));
		}
	}

	/**
	 * A line saved on the screen loads again: with its product group's activity (the screen's setDTO reads it) and in
	 * the product list grid with every column of the screen (its Y/N columns that the line's insert does not write, and its product's PACK and MODEL that the product's insert left out).
	 */
	@Test
	void aSavedLineLoadsAgainWithItsActivityAndInTheGrid() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = addCustomer(11503, "Hotel Stern");
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(newLine(customerID, 11502, 1.10), new ArrayList(), null, -1);
		ProductListPerCustomer stored = (ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		assertEquals(1, stored.getProduct().getProductGroup().getActivity().getID());
		// the grid's first columns and those it always shows
		String columns = "1,2,3,4,5,6,7,8,9,7,8,50,123,124,125,";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("testInvoicePeriodClosed", 1, Integer.valueOf(0), 9);
		DTORemoteDataContainerInfo info = proxy.getContractMgr().getProductListPerCustDataContainer(sc, customerID, false, true, columns);
		assertEquals(1, info.getNoOfRecords());
		assertEquals(1, proxy.getRows(info.getUuid(), columns, "", 50).size());
	}

	/** A saved line opened again (the screen's load) comes with its rent and wash prices in force, which its price fields show. */
	@Test
	void aSavedLineLoadsWithItsPricesInForce() throws Exception {
		ProductListPerCustomer plpc = newLine(addCustomer(11507, "Hotel Rose"), 11501, 1.25);
		CustomerRentPrice rent = new CustomerRentPrice();
		rent.setID(-1);
		rent.setPrice(0.40);
		rent.setTypeOfRent((byte) 1);
		rent.setStartDate(Date.valueOf("2026-01-01"));
		rent.setProductListPerCustomer(plpc);
		rent.setDbFlag('I');
		ArrayList rents = new ArrayList();
		rents.add(rent);
		plpc.setAllPrices(2, rents);
		long id = RunningServer.admin().getContractMgr().addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, -1);
		ProductListPerCustomer line = (ProductListPerCustomer) RunningServer.admin().getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		assertEquals(0.40, line.getCurrentPrice(2).getPrice(), 0.001);
		assertEquals(1.25, line.getCurrentPrice(1).getPrice(), 0.001);
	}

	/** The flags set on a line on the screen (order via web, fixed stockroom, seasonal rent) are stored with it. */
	@Test
	void aLineKeepsItsFlags() throws Exception {
		ProductListPerCustomer plpc = newLine(addCustomer(11505, "Hotel Linde"), 11501, 1.0);
		plpc.setOrderViaWeb(true);
		plpc.setFixedStockRoom(true);
		plpc.setSeasonalRent(2);
		long id = RunningServer.admin().getContractMgr().addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, -1);
		ProductListPerCustomer line = (ProductListPerCustomer) RunningServer.admin().getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		assertTrue(line.isOrderViaWeb() && line.isFixedStockRoom());
		assertEquals(2, line.getSeasonalRent());
	}

	/** The customer screen's legacy code takes free text (Customer.legacyCustomerNumber is a String). */
	@Test
	void aCustomerKeepsItsLegacyCode() throws Exception {
		long id = addCustomer(11504, "Hotel Krone", "LEG1");
		assertEquals("LEG1", ((Customer) RunningServer.admin().getCustomerMgr().genericLoad(id, Customer.class)).getLegacyCustomerNumber());
	}

	/**
	 * A product of an activity new to the customer gives the customer that activity, processed (also internally) by its
	 * business unit: the delivery note's customer search, which asks for the customers processed internally by the
	 * business unit, finds it.
	 */
	@Test
	void aNewActivityIsProcessedInternallyByTheCustomersBusinessUnit() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (11506, 'A11506')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (11506, 'G11506', 11506)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (11506, 'PL11506', 'Apron', 'Y', 11506, 1)");
		}
		RunningServer.admin().getContractMgr().addProductListPerCustomerAndSDL(newLine(addCustomer(11506, "Hotel Adler"), 11506, 0.5), new ArrayList(), null, -1);
		// as the delivery note's customer field asks for it (JABSCustomerSearchField.setFilterCustActivitiesInternalProcessBU)
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CAinternalProcesssBU_id", 1, Long.valueOf(1), 9);
		sc.addCondition("customernumber", 1, Long.valueOf(11506), 9);
		assertEquals(1, RunningServer.admin().getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false).size());
	}

	/**
	 * With washes of customer owned goods charged apart (CHARGEWASHCOGCHG/WEEK on, CHANGESWEEKRELATEDTOMAX 2), the
	 * screen's wash prices in force come from a general price list (priority 1) and then the customer's own (priority 2):
	 * the general list's price of type 2 stays beside the customer's price of type 1.
	 */
	@Test
	void washPricesOfAGeneralListStayBesideTheCustomersOwn() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = addCustomer(73801, "Hotel Kranich");
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(newLine(customerID, 11501, 1.25), new ArrayList(), null, -1);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE) values (73801, 'GL73801', 1, 'Y')");
			st.execute("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICETYPE, PRICE) "
					+ "values (73801, 73801, 11501, " + sizeStar + ", " + folded + ", DATE '2026-01-01', 2, 0.50)");
			st.execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERALPRICELIST_ID) "
					+ "values (73801, " + customerID + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31', 73801)");
			st.execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
					+ "values (73802, " + customerID + ", 1, 2, DATE '2026-01-01', DATE '2099-12-31')");
		}
		ProductListPerCustomer line = (ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		// the screen's billing method 4, washes charged for customer owned goods
		line.setBillingMethod(4);
		line.setChargeWashesOnlyForCOG(1);
		obvatia.bl.applicationaccess.SystemSetting charge = proxy.getConfigurationMgr().getAllSystemSettings(1, null, "CHARGEWASHCOGCHG/WEEK", false).get(0);
		obvatia.bl.applicationaccess.SystemSetting changes = proxy.getConfigurationMgr().getAllSystemSettings(1, null, "CHANGESWEEKRELATEDTOMAX", false).get(0);
		String oldCharge = charge.getValue();
		String oldChanges = changes.getValue();
		ArrayList prices;
		try {
			setSetting(proxy, charge, "Y");
			setSetting(proxy, changes, "2");
			prices = proxy.getContractMgr().getCurrentWashPrices(line);
		} finally {
			setSetting(proxy, charge, oldCharge);
			setSetting(proxy, changes, oldChanges);
		}
		assertEquals(2, prices.size());
		assertEquals(0.50, ((GenericPrice) prices.get(0)).getPrice(), 0.001);
		assertEquals(1.25, ((GenericPrice) prices.get(1)).getPrice(), 0.001);
	}

	private static void setSetting(ProxyAppServer proxy, obvatia.bl.applicationaccess.SystemSetting setting, String value) throws Exception {
		setting.setValue(value);
		proxy.getConfigurationMgr().genericUpdate(setting);
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
	}
}
