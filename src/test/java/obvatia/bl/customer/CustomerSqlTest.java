package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.PDCustomer;
import obvatia.util.ABSUtil;

/**
 * SQL of the customer and plant delegates that the screens reach: the gain and lost
 * reasons of the product list screen (JProductListPerCustomer), the first and last customer of the consolidated
 * invoices form (ConsolidatedInvoicesForm) without the customers of a cluster, and the business units of the
 * customer screen's subcontractor choice (JCustomer).
 */
class CustomerSqlTest {

	private static List<Long> ids(Object list) {
		assertNotNull(list);
		return ((ArrayList<?>) list).stream().map(o -> ((PersistentObject) o).getID()).collect(Collectors.toList());
	}

	/** The product list screen fills its gain reason combo from slot 5 and its lost reason combo from slot 7. */
	@Test
	void productListCombosHoldGainAndLostReasons() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into GAINLOSTREASON (GAINLOSTREASON_ID, GAINREASON, LOSTREASON) values (38001, 'Y', 'N')");
			st.execute("insert into GAINLOSTREASON (GAINLOSTREASON_ID, GAINREASON, LOSTREASON) values (38002, 'N', 'Y')");
		}
		ArrayList info = proxy.getContractMgr().getFixedInfoForCombosInPLPCScreen();
		List<Long> gain = ids(info.get(5));
		List<Long> lost = ids(info.get(7));
		assertTrue(gain.contains(38001L) && !gain.contains(38002L), "gain reasons: " + gain);
		assertTrue(lost.contains(38002L) && !lost.contains(38001L), "lost reasons: " + lost);
	}

	/** With "exclude customers in a cluster" the form's last customer is the highest one without a cluster. */
	@Test
	void consolidatedInvoicesSkipCustomersOfACluster() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long free = ProductListTest.addCustomer(38401, "Pension Lindenhof");
		long clustered = ProductListTest.addCustomer(38402, "Hotel Birkenhain");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set ACTIVE = 'Y', DEBTOR_ID = CUSTOMER_ID, DATEACTIVE = DATE '2026-01-01', DATEINACTIVE = DATE '2099-12-31', "
					+ "INVOICEFREQUENCY_ID = 10, DEFAULTBUSINESSUNIT_ID = 1 where CUSTOMER_ID in (" + free + ", " + clustered + ")");
			st.execute("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = 'Y' where CUSTOMER_ID in (" + free + ", " + clustered + ")");
			st.execute("update CUSTOMER set CLUSTER_ID = 38001 where CUSTOMER_ID = " + clustered);
		}
		Customer last = proxy.getCustomerMgr().getMaxInvConsolidatedCustomer(1, 10, true, true);
		assertNotNull(last);
		assertEquals(free, last.getID());
		assertEquals(clustered, proxy.getCustomerMgr().getMaxInvConsolidatedCustomer(1, 10, false, true).getID());
	}

	/** Ticking "subcontractor" on the customer screen lists the business units of the subcontractors' plants only. */
	@Test
	void subcontractorChoiceListsTheUnitsOfItsPlants() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLANT (PLANT_ID, CODE, NAME, PLANTNUMBER, LANGUAGE_ID, COUNTRY_ID, ACTIVE, SUBCONTRACTOR) "
					+ "values (38001, 'S38', 'Subcontractor laundry', 38001, 1, 1000, 'Y', 1)");
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (38001, 'BU38001', 'Subcontracted washing', 38001, 1, 1)");
		}
		List<Long> sub = ids(proxy.getPlantMgr().getCollectionForComboSubcontractor(1));
		List<Long> own = ids(proxy.getPlantMgr().getCollectionForComboSubcontractor(0));
		assertTrue(sub.contains(38001L) && !sub.contains(1L), "subcontractor units: " + sub);
		assertTrue(own.contains(1L) && !own.contains(38001L), "own units: " + own);
	}

	/** The customer screen's invoice appendix dialog removes an appendix of a saved customer by both keys. */
	@Test
	void anInvoiceAppendixIsRemovedFromTheCustomer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customer = ProductListTest.addCustomer(38410, "Gasthof Erlenhof");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into INVOICEAPPENDIXPERCUSTOMER (INVOICEAPPENDIX_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (38410, " + customer + ", 1, CURRENT_TIMESTAMP)");
			st.execute("insert into INVOICEAPPENDIXPERCUSTOMER (INVOICEAPPENDIX_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (38411, " + customer + ", 1, CURRENT_TIMESTAMP)");
		}
		proxy.getCustomerMgr().deleteCustomerInvoiceAppendix(customer, 38410);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select INVOICEAPPENDIX_ID from INVOICEAPPENDIXPERCUSTOMER where CUSTOMER_ID = " + customer)) {
			assertTrue(rs.next());
			assertEquals(38411, rs.getLong(1));
			assertTrue(!rs.next());
		}
	}

	/** The weighing station's customer lookup (genericGetAll) carries the customer's wearer garments budget flag. */
	@Test
	void aCustomerListedByNumberKeepsItsWearerGarmentsBudget() throws Exception {
		long customer = ProductListTest.addCustomer(73601, "Hotel Seeblick");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set USEWEARERGARMENTSBUDGET = 'Y', CORRECTSHORTAGES = 'N' where CUSTOMER_ID = " + customer);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customernumber", 1, 73601L, 9);
		Customer found = (Customer) RunningServer.admin().getCustomerMgr().genericGetAll(sc, Customer.class).get(0);
		assertTrue(found.isWearerGarmentsBudget());
		assertTrue(!found.isCorrectShortages());
	}

	/** The station's customer lookup carries the invoice coupling code, not the price concern code a second time. */
	@Test
	void aCustomerListedByNumberKeepsItsInvoiceCouplingCode() throws Exception {
		long customer = ProductListTest.addCustomer(73602, "Hotel Bergblick");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set PRICECONCERNCODE = 'PC1', INVOICECOUPLINGCODE = 'IC1' where CUSTOMER_ID = " + customer);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customernumber", 1, 73602L, 9);
		Customer found = (Customer) RunningServer.admin().getCustomerMgr().genericGetAll(sc, Customer.class).get(0);
		assertEquals("IC1", found.getInvoiceCouplingCode());
	}

	/**
	 * A locker sub customer's routes missing at its main customer, asked for one route: only that route is listed
	 * (two routes stop at the sub customer's delivery point, none at the main customer's).
	 */
	@Test
	void aLockerSubCustomersMissingRouteIsFoundByItsRoute() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, MAINCUSTOMERTYPE, SORTCUSTOMER_ID) values (75001, 75001, 'Locker main', 'LOCKER MAIN', 'Y', 2, 75001)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, MAINCUSTOMERTYPE, SORTCUSTOMER_ID) values (75002, 75002, 'Locker sub', 'LOCKER SUB', 'Y', 3, 75001)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (75001, 75001, 'M1', 'Main entrance', 'Y')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, MAINCUSTOMERDELIVERYPOINT_ID) values (75002, 75002, 'S1', 'Locker room', 'Y', 75001)");
			for (int r = 1; r <= 2; r++) {
				st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (7500" + r + ", 750" + r + ", 'Locker " + r + "', 1, " + r + ", 'Y')");
				st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, DATEACTIVE, DATEINACTIVE) values (7500" + r
						+ ", 7500" + r + ", 7500" + r + ", 75002, 75002, 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
			}
		}
		ArrayList all;
		ArrayList second;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			PDCustomer pd = Main.applicationContext.getBean(PDCustomer.class);
			all = pd.existsRoutesForLockerSubCustomer(trans, 75002);
			second = pd.existsRoutesForLockerSubCustomer(trans, 75002, 75002);
		} finally {
			AppServer.endNestedSession();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(List.of(75001L, 75002L), ids(all));
		assertEquals(List.of(75002L), ids(second));
	}

	/** The invoice run's last cut-off date of the customers of an invoice frequency: the customer's activity cut-off date. */
	@Test
	void theLastCutOffDateOfTheCustomersOfAFrequency() throws Exception {
		long customer = ProductListTest.addCustomer(75011, "Hotel Talblick");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set ACTIVE = 'Y', DEBTOR_ID = CUSTOMER_ID, INVOICEFREQUENCY_ID = 10 where CUSTOMER_ID = " + customer);
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, CUTOFFDATE) values (75011, "
					+ customer + ", 1, 1, 10, DATE '2026-11-30')");
		}
		long last;
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			last = Main.applicationContext.getBean(BillingMgr.class).getLastCustomerCutOffDate(new BusinessUnit(1), null, new InvoiceFrequency(10), 75011, 75011,
					false, 0, 0, 0, 0, false, 0, 0, false, false, 0, false, 0, 0, false, false, false);
		} finally {
			AppServer.endNestedSession();
		}
		assertEquals(ABSUtil.fromDateToLong(java.sql.Date.valueOf("2026-11-30")), last);
	}

	/** Finalizing consolidated revenue invoices of a cluster lists the cluster's consolidated debtor of the business unit. */
	@Test
	void aClustersConsolidatedDebtorIsListedForFinalizingRevenueInvoices() throws Exception {
		long customer = ProductListTest.addCustomer(75021, "Hotel Waldrand");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set ACTIVE = 'Y', DEBTOR_ID = CUSTOMER_ID, DEFAULTBUSINESSUNIT_ID = 1 where CUSTOMER_ID = " + customer);
			st.execute("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = 'Y' where CUSTOMER_ID = " + customer);
			st.execute("insert into CUSTOMERSPERCLUSTER (CUSTOMER_ID, CLUSTER_ID) values (" + customer + ", 75021)");
		}
		ArrayList debtors;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			// as InvoiceConsolidatedGenerator.generateInvoices asks for a cluster when it finalizes revenue invoices
			debtors = Main.applicationContext.getBean(PDCustomer.class).getCustomersToInvoice(trans, 75021, true, null, new BusinessUnit(1), false, true, false, false,
					true, true);
		} finally {
			AppServer.endNestedSession();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(List.of(customer), ids(debtors));
	}

	/** A cluster's consolidated debtors for a consolidated invoice, without the default-or-processed unit filter: no business unit condition. */
	@Test
	void aClustersConsolidatedDebtorIsListedFromAConsolidatedInvoiceWithoutTheUnitFilter() throws Exception {
		long customer = ProductListTest.addCustomer(77810, "Hotel Seeblick");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set ACTIVE = 'Y', DEBTOR_ID = CUSTOMER_ID, DEFAULTBUSINESSUNIT_ID = 1 where CUSTOMER_ID = " + customer);
			st.execute("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = 'Y' where CUSTOMER_ID = " + customer);
			st.execute("insert into CUSTOMERSPERCLUSTER (CUSTOMER_ID, CLUSTER_ID) values (" + customer + ", 77810)");
		}
		ArrayList debtors;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			debtors = Main.applicationContext.getBean(PDCustomer.class).getCustomersToInvoice(trans, 77810, true, null, new BusinessUnit(1), false, false, false, false,
					true, false);
		} finally {
			AppServer.endNestedSession();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(List.of(customer), ids(debtors));
	}

	/** The customer combo filtered on the default or processing business unit and on the customer role lists the active customer of that role. */
	@Test
	void theComboListsTheCustomerOfTheRoleAndTheBusinessUnit() throws Exception {
		long customer = ProductListTest.addCustomer(77920, "Versicherung Nord");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set ACTIVE = 'Y', DEFAULTBUSINESSUNIT_ID = 1 where CUSTOMER_ID = " + customer);
			st.execute("update CUSTOMERBILLINGINFO set CUSTOMERROLE = 1 where CUSTOMER_ID = " + customer);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("DPbusinessunit_id", 1, Long.valueOf(1), 9);
		sc.addCondition("CustomerRole", 1, Long.valueOf(1), 9);
		ArrayList found;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			found = Main.applicationContext.getBean(PDCustomer.class).getCollectionForCombo(trans, sc);
		} finally {
			AppServer.endNestedSession();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(List.of(customer), ids(found));
	}

	/** The Proteus export of two customers gives each its own invoice prefix: that of its invoicing business unit, none without one. */
	@Test
	void theProteusExportGivesEachCustomerItsOwnInvoicePrefix() throws Exception {
		long withActivity = ProductListTest.addCustomer(77870, "Hotel Rosengarten");
		long without = ProductListTest.addCustomer(77871, "Pension Ahorn");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set DEFAULTBUSINESSUNIT_ID = 1 where CUSTOMER_ID in (" + withActivity + ", " + without + ")");
			st.execute("update BUSINESSUNIT set PROTEUSLAUNDRYCODE = 'P7' where BUSINESSUNIT_ID = 1");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (77870, " + withActivity + ", 1, 1)");
		}
		ArrayList exported;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			exported = Main.applicationContext.getBean(PDCustomer.class).exportCustomerToProteus(trans, 77870, 77871, 0);
		} finally {
			AppServer.endNestedSession();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(List.of(withActivity, without), ids(exported));
		assertEquals(Arrays.asList("P7", null),
				((ArrayList<?>) exported).stream().map(c -> ((Customer) c).getDefaultBU().getClientInvoiceNumberPrefix()).collect(Collectors.toList()));
	}

	/** The Proteus export of a customer without a chain gives its SIC code and its debtor's legal name. */
	@Test
	void theProteusExportOfACustomerWithoutAChainGivesItsSicCode() throws Exception {
		long customer = ProductListTest.addCustomer(77890, "Hotel Kastanie");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set DEFAULTBUSINESSUNIT_ID = 1, CHAIN_ID = null, SICCODE = '5510', LEGALNAME = 'Kastanie GmbH' where CUSTOMER_ID = " + customer);
		}
		ArrayList exported;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			exported = Main.applicationContext.getBean(PDCustomer.class).exportCustomerToProteus(trans, 77890, 77890, 0);
		} finally {
			AppServer.endNestedSession();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(List.of(customer), ids(exported));
		Customer exportedCustomer = (Customer) ((ArrayList<?>) exported).get(0);
		assertEquals("5510", exportedCustomer.getSicCode());
		assertEquals("Kastanie GmbH", exportedCustomer.getDebtor().getLegalName());
	}
}
