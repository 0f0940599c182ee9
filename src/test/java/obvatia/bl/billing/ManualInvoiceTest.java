/*
 * Builds a manual invoice the way the invoice screen does and stores it through
 * addManualInvoiceHeader. First, customer 9301 is written by SQL with its currency, address,
 * payment terms, billing info, activity and tax group. A product is then added through the product
 * manager and put on the customer's product list. The customer is loaded for the invoice date, two
 * line types are picked from the plant's list, and a header is filled from the customer. A product
 * line and a miscellaneous line are attached to it. After storing, the header and its lines are
 * reloaded to check the totals and the line count.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * A manual invoice with a wash line of a product of the customer's list and a miscellaneous line, as the invoice screen
 * (JMaintainInvoiceHeader, JInvoiceLine) adds it: stored with its lines, its amounts summed from them.
 */
class ManualInvoiceTest {

	@Test
	void aManualInvoiceIsStoredWithItsLines() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// All rows share the id 9301, so the customer's foreign keys (address, currency,
			// master account, debtor) point at rows made here; the debtor is the customer itself.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (9301, 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (9301, 'Suedring', 4, '80331', 'Munich')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LEGALNAME, LANGUAGE_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "PAYMENTMETHOD, ACTIVE, DATEACTIVE, DATEINACTIVE, SPLITINVOICES, TAXABLE, PASSERBYCUSTOMER, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE, INSCANBASEDFORECAST) "
					+ "values (9301, 9301, 9301, 9301, 9301, 'Hotel Sued', 'Hotel Sued', 1, 9301, 9301, 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 0, 'Y', 'N', 'N', 'N', 'N')");
			// the flags the customer screen writes (all off)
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
					+ "SPLITINVOICESPERACTIVITY = 'N' where CUSTOMER_ID = 9301");
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (9301, '30', 30, 0, 0, 1)");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT, PAYMENTTERMS_ID) values (9301, 'N', 0, 9301)");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (9301, 9301, 1, 1)");
			st.execute("insert into TAXGROUP (TAXGROUP_ID, CODE, DESCRIPTION, TAXRATE) values (9301, 'H', 'High', 21)");
		}
		// The product is added through addProduct rather than SQL. Its returned ID is written back
		// so the product list row and the invoice line both refer to the stored product.
		Product product = new Product();
		product.setCode("T300");
		product.setShortDescription("Towel");
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (9301, 9301, " + product.getID() + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
		}

		// the screen: customer chosen, line types of the plant in the combo
		Date invoiceDate = Date.valueOf("2026-12-14");
		// The customer is loaded as of the invoice date; its debtor, payment method, split setting
		// and currency fill the header below.
		Customer customer = proxy.getBillingMgr().loadCustomerInfoForInvoice(new Customer(9301), true, ABSUtil.fromDateToLong(invoiceDate));
		assertNotNull(customer);
		assertNotNull(customer.getDebtor());
		// The list is scanned for the type with code 2, used for the product line, and the type
		// with code 15, used for the miscellaneous line; if either is missing the assertNotNull
		// calls stop the test.
		ArrayList types = proxy.getBillingMgr().getAllInvoiceLineTypeChildPerPlant(null, 1, 0, 0, 0);
		assertNotNull(types);
		InvoiceLineType productType = null;
		InvoiceLineType variousType = null;
		for (Iterator it = types.iterator(); it.hasNext();) {
			InvoiceLineType t = (InvoiceLineType) it.next();
			if (t.getType() == 2)
				productType = t;
			if (t.getType() == 15)
				variousType = t;
		}
		assertNotNull(productType);
		assertNotNull(variousType);

		// Collection type, split level and currency come from the loaded customer, so the header
		// carries the customer's own settings; the document type is set to 1.
		InvoiceHeader header = new InvoiceHeader();
		header.setCustomer(customer);
		header.setInvoiceDate(invoiceDate);
		header.setRealCollectionType(customer.getPaymentMethod());
		header.setSplitLevel(customer.getSplitInvoices());
		header.setDocumentType((byte) 1);
		header.setCurrency(customer.getCurrency());

		// JInvoiceLine: a wash line of a product of the customer's list, 10 x 1.50
		InvoiceLineProduct productLine = new InvoiceLineProduct();
		productLine.setDbFlag('I');
		productLine.setInvoiceLineType(productType);
		productLine.setInvoiceHeader(header);
		productLine.setPrice(1.5);
		productLine.setBilledQty(10);
		productLine.setAmount(15.0);
		productLine.setProduct(product);
		productLine.setSizeDefinition(new SizeDefinition(1));
		productLine.setFinishingMethod(new FinishingMethod(1));
		productLine.setPriceFactor(1);
		// Code and description are fetched for line type 2, this product and customer 9301; when
		// the call returns null the line is stored without them.
		ArrayList codeAndDescr = proxy.getBillingMgr().getInvoiceLineCodeAndDescription(2, product.getID(), -1L, 9301);
		if (codeAndDescr != null) {
			productLine.setCode((String) codeAndDescr.get(0));
			productLine.setDescription((String) codeAndDescr.get(1));
		}
		// a miscellaneous line, 1 x 7.25
		InvoiceLineVarious variousLine = new InvoiceLineVarious();
		variousLine.setDbFlag('I');
		variousLine.setInvoiceLineType(variousType);
		variousLine.setInvoiceHeader(header);
		variousLine.setDescription("Transport");
		variousLine.setPrice(7.25);
		variousLine.setBilledQty(1);
		variousLine.setAmount(7.25);
		variousLine.setTaxGroup(new TaxGroup(9301));
		variousLine.setProcessingBusinessUnit(new obvatia.bl.plant.BusinessUnit(1, "BU01"));
		ArrayList lines = new ArrayList();
		lines.add(productLine);
		lines.add(variousLine);
		header.setInvoiceLines(lines);

		// Every line gets its special charges from getSpecialChargeCollection before the header is
		// stored.
		for (Iterator it = lines.iterator(); it.hasNext();) {
			InvoiceLine line = (InvoiceLine) it.next();
			line.setAllSpecialCharges(proxy.getBillingMgr().getSpecialChargeCollection(line));
		}
		// The result holds the new header ID as a Long at index 0 and a message at index 1. The
		// message becomes the failure text if the ID is not positive, and it must be null on
		// success.
		ArrayList idAndMsg = proxy.getBillingMgr().addManualInvoiceHeader(header, false, false, false);
		long id = ((Long) idAndMsg.get(0)).longValue();
		assertTrue(id > 0, String.valueOf(idAndMsg.get(1)));
		assertNull(idAndMsg.get(1));

		InvoiceHeader stored = (InvoiceHeader) proxy.getBillingMgr().getInvoiceHeader(id);
		assertNotNull(stored);
		assertEquals(9301, stored.getCustomer().getID());
		// Both totals are the sum of the two lines: 15.0 + 7.25 = 22.25.
		assertEquals(22.25, stored.getPayThisAmount(), 0.001);
		assertEquals(22.25, stored.getTotalAmountExclVAT(), 0.001);
		// the screen's line table
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		// The lines are read back by header ID through genericGetAll, as the screen's line table
		// loads them; both must be there.
		sc.addCondition("invoiceHeader", 1, Long.valueOf(id), 9);
		ArrayList storedLines = proxy.getBillingMgr().genericGetAll(sc, InvoiceLine.class);
		assertEquals(2, storedLines.size());
	}
}
