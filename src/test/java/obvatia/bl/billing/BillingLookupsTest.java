/*
 * Integration tests of billing lookups against a running server, each reached through the manager
 * of the admin proxy that its caller uses. Every test first seeds rows, some with direct SQL
 * through the two helpers and some through a manager call. It then reads them back, either with a
 * manager query or with a direct select, and asserts on the result. Each helper opens and closes
 * its own connection from RunningServer.database(), so tests share no connection or statement. Ids
 * in the 45000 range keep each test's rows apart from the others.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * Billing lookups (billing, customer and their link tables), each through the manager its caller uses: the
 * ledger accounts per turnover group listed, a contract's wash discount found by the price lookup, department and cost
 * center link rows that the link queries join.
 */
class BillingLookupsTest {

	/**
	 * Runs the statements in the given order on one Statement object. The first one that throws
	 * stops the loop and leaves the rest unrun. Results are discarded, so this helper suits
	 * inserts and updates, not queries.
	 */
	private static void execute(String... sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
	}

	/**
	 * Binds the parameters by position, with i + 1 because JDBC indexes start at 1. Returns the
	 * first column of the first row as a string, or null when no row matches. Any further rows are
	 * ignored.
	 */
	private static String selectString(String sql, Object... params) throws Exception {
		try (Connection con = RunningServer.database(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void theLedgerAccountsOfATurnoverGroupAreListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		execute("insert into LEDGERACCTSPERTURNOVERGROUP (LEDGERACCTSPERTURNOVERGROUP_ID, TURNOVERGROUP_ID, COUNTRY_ID, MARKETSEGMENT_ID, ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE) "
				+ "values (SEQ_LEDGERACCTSPERTURNOVERGROUP.nextval, 45001, 45002, 45003, '8045001', 'Rent NL retail', 'X45001')");

		SelectionCriteria sc = new SelectionCriteria();
		// Restricts the listing to the turnover group of the inserted row, so exactly one account
		// is expected whatever other groups exist.
		sc.addCondition("TURNOVERGROUP_ID", 1, Long.valueOf(45001), 9);
		ArrayList all = proxy.getBillingMgr().getAllLedgerAccountsPerTournoverGroups(sc);
		assertEquals(1, all.size());
		LedgerAccount read = (LedgerAccount) all.get(0);
		assertEquals("8045001", read.getAccountNumber());
		assertEquals("X45001", read.getExportCode());
	}

	@Test
	void aContractsWashDiscountIsFoundByThePriceLookup() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Contract contract = new Contract(45031);
		contract.setCode("C45031");
		GeneralWashDiscount discount = new GeneralWashDiscount(0, 12.5, Date.valueOf("2026-01-01"), new Product(45031), new SizeDefinition(45032),
				new FinishingMethod(45033), null);
		// Flag 'I' marks the discount as new, so the save writes it as an insert.
		discount.setDbFlag('I');
		ArrayList discounts = new ArrayList();
		discounts.add(discount);
		proxy.getContractMgr().saveAllGeneralContractDiscounts(1, contract, discounts);

		// The id of the discount list that the save wrote is read from CONTRACTDISCOUNTLIST by
		// contract id, because the save call's result is not used here.
		long listID = Long.parseLong(selectString("select GENERALDISCOUNTLIST_ID from CONTRACTDISCOUNTLIST where CONTRACT_ID = ?", 45031));
		// The customer's product line carries the same product, size and finishing method ids as
		// the saved discount (45031, 45032, 45033). The lookup date lies after the discount's
		// start date, so the 12.5 discount is expected back.
		ProductListPerCustomer plpc = new ProductListPerCustomer(45031);
		plpc.setProduct(new Product(45031));
		plpc.setSizeDefinition(new SizeDefinition(45032));
		plpc.setFinishingMethod(new FinishingMethod(45033));
		GenericDiscount found = proxy.getContractMgr().findGeneralContractDiscount(1, new GeneralDiscountList(listID), plpc,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")));
		assertNotNull(found);
		assertEquals(12.5, found.getDiscount(), 0.001);
	}

	@Test
	void aNewDepartmentGetsItsLinkRowWhichFollowsItsChanges() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Department department = new Department();
		department.setNumber(7);
		department.setDescription("Kitchen");
		department.setCustomer(new Customer(45041));
		long id = proxy.getCustomerMgr().genericCreate(department);

		// Both key columns are compared with the generated id: the link row is expected to share
		// the department's id and to hold the customer 45041 in CUSTOMER_LINK_ID.
		assertEquals("45041", selectString("select CUSTOMER_LINK_ID from DEPARTMENT_LINK where DEPARTMENT_LINK_ID = ? and DEPARTMENT_ID = ?", id, id));
		Department loaded = (Department) proxy.getCustomerMgr().genericLoad(id, Department.class);
		loaded.setDescription("Laundry room");
		proxy.getCustomerMgr().genericUpdate(loaded);
		assertEquals("Laundry room", selectString("select DESCRIPTION from DEPARTMENT_LINK where DEPARTMENT_LINK_ID = ?", id));
	}

	@Test
	void aCostCentersCodeShowsInTheInvoiceLinesCostCenterReport() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		CostCenter costCenter = new CostCenter();
		costCenter.setCode("CC45051");
		costCenter.setDescription("Ward 5");
		long id = proxy.getCustomerMgr().genericCreate(costCenter);
		execute("insert into COSTREPORTINFO (INVOICELINE_ID, COSTCENTER_LINK_ID, WEEK, YEAR, QUANTITY, AMOUNT) values (45051, " + id + ", 5, 2026, 3, 30)");

		ArrayList reports = proxy.getBillingMgr().getCostCenterReports(45051);
		// the report's years and weeks first (2026, 2026, 5, 5), then one entry a cost center
		assertEquals(5, reports.size());
		CostCenterInvoiceAmounts amounts = (CostCenterInvoiceAmounts) reports.get(4);
		assertEquals("CC45051", amounts.getCostCenter().getCode());
		// The value for year 2026, week 5 is expected to be 3, the row's QUANTITY, not its AMOUNT
		// of 30.
		assertEquals(3, amounts.getAmount(2026, 5), 0.001);
	}
}
