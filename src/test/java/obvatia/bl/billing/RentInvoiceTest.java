package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/** The periodic invoices of a customer that rents a product: the rent lines of the period. */
class RentInvoiceTest {

	/**
	 * A product line billed per changes per week with a fixed number of wearers: each week of the
	 * period is billed for the wearers at the customer's rent price of that number of changes.
	 */
	@Test
	void fixedWearersAreBilledAsRentForEachWeekOfThePeriod() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 52501;
		long plpcID = rentedProduct(proxy, id, "Y");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the fixed wearers of the line (the product list screen's fixed wearers dialog): 5 wearers changed twice a week
			st.execute("insert into PLPCFIXEDWEARERS (PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK) "
					+ "values (" + id + ", " + plpcID + ", " + id + ", DATE '2026-01-01', 5, 2)");
		}
		ArrayList invoices = generate(proxy, id);
		assertEquals(1, invoices.size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.INVOICELINETYPE_ID, l.CODE, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("R" + id, rs.getString(2));
			// two weeks of 5 wearers at 1.50
			assertEquals(10, rs.getInt(3));
			assertEquals(1.5, rs.getDouble(4), 0.0001);
			assertEquals(15.0, rs.getDouble(5), 0.001);
			assertFalse(rs.next());
		}
	}

	/**
	 * The changes-per-week prices of a period (as the invoice run looks them up for its weeks): a price started
	 * within the period and, after it, the one in force at the period's start.
	 */
	@Test
	void theChangesPerWeekPricesOfAPeriodAreTheNewPriceAndThePriceInForceAtItsStart() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 52521;
		long plpcID = rentedProduct(proxy, id, "Y");
		long productID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, TYPEOFRENT, CHANGESPERWEEK) "
					+ "values (" + (id + 1) + ", " + plpcID + ", 2.0, DATE '2026-12-07', 2, 2)");
			ResultSet rs = st.executeQuery("select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + plpcID);
			rs.next();
			productID = rs.getLong(1);
		}
		ArrayList prices;
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			prices = new PricesPDHelper().findChangesPerWeekPrice(trans, 2, 2, id, productID, 1, 1, Date.valueOf("2026-11-30"), Date.valueOf("2026-12-13"));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		assertEquals(2, prices.size());
		assertEquals(2.0, ((GenericPrice) prices.get(0)).getPrice(), 0.0001);
		assertEquals(1.5, ((GenericPrice) prices.get(1)).getPrice(), 0.0001);
	}

	/** A line billed per fixed quantity keeps its fixed-wearer rows out of the rent: nothing to invoice. */
	@Test
	void fixedWearersOfALineNotBilledPerChangesPerWeekAreNotBilled() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 52511;
		long plpcID = rentedProduct(proxy, id, "N");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLPCFIXEDWEARERS (PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK) "
					+ "values (" + id + ", " + plpcID + ", " + id + ", DATE '2026-01-01', 5, 2)");
		}
		assertTrue(generate(proxy, id).isEmpty());
	}

	/**
	 * A line of a fixed delivery scheme (billing method 1): the fixed rent quantity of its
	 * standard delivery line is billed for each week of the period.
	 */
	@Test
	void standardDeliveryLineRentIsBilledForEachWeekOfThePeriod() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 53001;
		rentedProduct(proxy, id, "N");
		standardDeliveryLine(id, 4);
		ArrayList invoices = generate(proxy, id);
		assertEquals(1, invoices.size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.INVOICELINETYPE_ID, l.CODE, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("R" + id, rs.getString(2));
			// two weeks of 4 pieces at 1.50
			assertEquals(8, rs.getInt(3));
			assertEquals(1.5, rs.getDouble(4), 0.0001);
			assertEquals(12.0, rs.getDouble(5), 0.001);
			assertFalse(rs.next());
		}
	}

	/**
	 * Invoiced with the next two weeks in advance: those weeks come as a line of their own (sub
	 * type 7), which the next period's invoice credits as it bills them in arrear.
	 */
	@Test
	void standardDeliveryLineRentBilledInAdvanceIsCreditedByTheNextInvoice() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 53011;
		rentedProduct(proxy, id, "N");
		standardDeliveryLine(id, 4);
		assertEquals(1, generate(proxy, id, "2026-11-30", "2026-12-13", "2026-12-14", "2026-12-30").size());
		assertEquals(1, generate(proxy, id, "2026-12-14", "2026-12-30", "2026-12-31", "2027-01-13").size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select h.STARTDATE, l.INVOICELINESUBTYPE, l.BILLEDQTY, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id + " order by h.STARTDATE, l.INVOICELINESUBTYPE, l.BILLEDQTY")) {
			// first invoice: the next two weeks in advance, the period's two weeks in arrear
			assertLine(rs, "2026-11-30", 7, 8, 12.0);
			assertLine(rs, "2026-11-30", 8, 8, 12.0);
			// second invoice: the next two weeks in advance, the two weeks billed in advance credited and billed in arrear
			assertLine(rs, "2026-12-14", 7, 8, 12.0);
			assertLine(rs, "2026-12-14", 8, -8, -12.0);
			assertLine(rs, "2026-12-14", 8, 8, 12.0);
			assertFalse(rs.next());
		}
	}

	private static void assertLine(ResultSet rs, String invoiceStart, int subType, int quantity, double amount) throws Exception {
		assertTrue(rs.next());
		assertEquals(Date.valueOf(invoiceStart), rs.getDate(1));
		assertEquals(subType, rs.getInt(2));
		assertEquals(quantity, rs.getInt(3));
		assertEquals(amount, rs.getDouble(4), 0.001);
	}

	/** A weekly standard delivery line of the customer's cost centre's distribution point renting the quantity given. */
	private static void standardDeliveryLine(int id, int fixedRentQuantity) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (" + id + ", " + id + ", 1, 'Workshop')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID) "
					+ "values (" + id + ", " + id + ", 1, 'Workshop', 'Y', " + id + ", 0)");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "select " + id + ", " + id + ", PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + id);
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (" + id + ", 'W" + id + "', 1, 0)");
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, "
					+ "FIXEDRENTQUANTITY, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + id + ", " + id + ", " + fixedRentQuantity
					+ ", DATE '2026-01-01', DATE '2099-12-31')");
			// the line's rent price is its single price (not one per number of changes)
			st.execute("update CUSTOMERRENTPRICE set TYPEOFRENT = 1 where CUSTOMERRENTPRICE_ID = " + id);
		}
	}

	/** The invoice run of the customer's weekly frequency (its number only) for the two weeks from 30 November 2026 to 13 December 2026. */
	private static ArrayList generate(ProxyAppServer proxy, int id) throws Exception {
		return generate(proxy, id, "2026-11-30", "2026-12-13", null, null);
	}

	/** The same for the period given (invoiced the day after) and the next period to bill in advance (none when null). */
	private static ArrayList generate(ProxyAppServer proxy, int id, String from, String to, String fromInAdvance, String toInAdvance) throws Exception {
		return proxy.getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
				0L, ABSUtil.fromDateToLong(Date.valueOf(from)), ABSUtil.fromDateToLong(Date.valueOf(to)),
				ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(Date.valueOf(to), 1)), false,
				fromInAdvance == null ? 0L : ABSUtil.fromDateToLong(Date.valueOf(fromInAdvance)),
				toInAdvance == null ? 0L : ABSUtil.fromDateToLong(Date.valueOf(toInAdvance)), false, false, 0, false, 0L, 0L, false, false, false,
				Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L);
	}

	/**
	 * A customer invoiced weekly in business unit 1, with a cost centre and a product line (changes
	 * per week as given) whose rent price for 2 changes a week is 1.50; returns the line.
	 */
	static long rentedProduct(ProxyAppServer proxy, int id, String changesPerWeek) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (" + id + ", 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (" + id + ", 'Werkstrasse', 3, '4020', 'Linz')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LEGALNAME, LANGUAGE_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "PAYMENTMETHOD, ACTIVE, DATEACTIVE, DATEINACTIVE, SPLITINVOICES, TAXABLE, PASSERBYCUSTOMER, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE, INSCANBASEDFORECAST) "
					+ "values (" + id + ", " + id + ", " + id + ", " + id + ", " + id + ", 'Stahlwerk Ost', 'Stahlwerk Ost', 1, " + id + ", " + id + ", 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 0, 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + id + ", " + id + ", " + id + ", 'Stahlwerk Ost')");
			st.execute("update CUSTOMER set OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', "
					+ "CODEGARMENTSUNIQUELY = 'N', CORRECTSHORTAGES = 'N', CORRECTOVERDELIVERIES = 'N', "
					+ "ALLOWPREPCHARGEPERTEMPLATE = 'N', ALLOWNEGATIVESTOCKCOUNT = 'N', CHARGEWASHFIRSTISSUE = 'N', "
					+ "ALLOWAUTOMATICSALES = 'N', CHARGERESIDUALVALUE = 'N', USESBUNDLES = 'N', DIRECTINVDELIVERIES = 'N', "
					+ "DIRECTINVCLEANWEIGHTS = 'N', DIRECTINVSOILWEIGHTS = 'N', USECOVERPAGE = 'N', BULKPACKING = 'N', "
					+ "DEPOSITSTOCKALLOWED = 'N', SEASONAUTOFLAGALLOWED = 'N', SIGNATUREREQUIRED = 'N', "
					+ "OUTSCANCONFIRMWEARERCHNG = 'N', FLATRATEDTYPECHARGE = 'N', DIRECTINVSALESNOTES = 'N', "
					+ "DELIVERYNOTEWITHPRICES = 'N', AUTOLOADPACKING = 'N', CHARGEPRECHARGES = 'N', CHARGERESTOCKINGFEE = 'N', "
					+ "CHARGESTOCKCHARGE = 'N', ALTERNATESORTING = 'N', INHERITMAPRICELIST = 'N', RESTRICTONMAPRODUCTS = 'N', "
					+ "COMPLETNESSCHECKCONTAINER = 'N', COGALLOWEDONLYPLPC = 'N', BONUSAGREEMENT = 'N', "
					+ "USEWEARERGARMENTSBUDGET = 'N', ALLOWOTHERCONTRACTS = 'N', ALLOWOTHERPRICELISTS = 'N', "
					+ "PRINTTAXONAPPENDIX = 'N', SUPPRESSPRINTDELNOTE = 'N', SUPPRESSPRINTDELNOTEBATCH = 'N', "
					+ "SPLITINVOICESPERACTIVITY = 'N' where CUSTOMER_ID = " + id + "");
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (" + id + ", '14', 14, 0, 0, 1)");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT, PAYMENTTERMS_ID) values (" + id + ", 'N', 0, " + id + ")");
			st.execute("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, WEEKLY, MONTHLY, PRICEFREQUENCYNUMBER) values (" + id + ", 10, 'Y', 'N', 10)");
			st.execute("update CUSTOMER set INVOICEFREQUENCY_ID = " + id + ", CHARGESERVICECOSTS = 'N', MININVOICEPERSPLITGROUP = 'N' where CUSTOMER_ID = " + id);
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID) values (" + id + ", " + id + ", 1, 1, " + id + ")");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (" + id + ", 'GARM" + id + "')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (" + id + ", 'JKT" + id + "', " + id + ")");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) select 1, 'STD', 'Y' from DUAL where not exists (select 1 from FINISHINGMETHOD where FINISHINGMETHOD_ID = 1)");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'CC1', 'Workshop')");
		}
		Product product = new Product();
		product.setProductGroup(new obvatia.bl.product.ProductGroup(id));
		product.setCode("R" + id);
		product.setShortDescription("Work jacket");
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD, CHANGESPERWEEK) values (" + id + ", " + id + ", " + product.getID() + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31', 1, '" + changesPerWeek + "')");
			// the customer's rent price list with the price of 2 changes a week (the price list screen makes them)
			st.execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
					+ "values (" + id + ", " + id + ", 2, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, TYPEOFRENT, CHANGESPERWEEK) "
					+ "values (" + id + ", " + id + ", 1.5, DATE '2026-01-01', 2, 2)");
		}
		return id;
	}
}
