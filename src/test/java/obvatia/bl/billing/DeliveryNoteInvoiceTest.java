package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/** A stored delivery note invoiced directly (the delivery note screen's direct invoicing): one line at the customer's wash price. */
class DeliveryNoteInvoiceTest {

	@Test
	void aDeliveredNoteIsInvoiced() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (9501, 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (9501, 'Hafenweg', 9, '20457', 'Hamburg')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LEGALNAME, LANGUAGE_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "PAYMENTMETHOD, ACTIVE, DATEACTIVE, DATEINACTIVE, SPLITINVOICES, TAXABLE, PASSERBYCUSTOMER, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE, INSCANBASEDFORECAST) "
					+ "values (9501, 9501, 9501, 9501, 9501, 'Kurhaus West', 'Kurhaus West', 1, 9501, 9501, 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 0, 'Y', 'N', 'N', 'N', 'N')");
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
					+ "SPLITINVOICESPERACTIVITY = 'N' where CUSTOMER_ID = 9501");
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (9501, '14', 14, 0, 0, 1)");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT, PAYMENTTERMS_ID) values (9501, 'N', 0, 9501)");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (9501, 9501, 1, 1)");
			// the finishing method the product list line and the note line name
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (1, 'STD', 'Y')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9501, 9501, 1, 'Kitchen', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9501, 9501, 9501, 1, 'Kitchen', 'Y')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9501, 9501, 'K1', 'Kitchen')");
		}
		Product product = new Product();
		product.setCode("N400");
		product.setShortDescription("Napkin");
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (9501, 9501, " + product.getID() + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
		}

		// the delivery note screen: a note with 40 napkins, stored (numbered)
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(9501));
		note.setDeliveryPoint(new DeliveryPoint(9501));
		note.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(9501));
		note.setDeliveryDate(Date.valueOf("2026-12-10"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		long noteID = proxy.getDeliveryMgr().addPackingNote(note);
		note.setID(noteID);
		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(note);
		line.setProduct(product);
		line.setSizeDefinition(new SizeDefinition(1));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setDeliveredAmount(40);
		proxy.getDeliveryMgr().addPackingNoteLine(line);
		proxy.getDeliveryMgr().updatePackingNote(note, true);
		// the price of the napkin in the customer's price list (the price list screen makes it)
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
					+ "values (9501, 9501, 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, PRICETYPE) values (9501, 9501, 0.35, DATE '2026-01-01', 1)");
		}

		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		boolean created = proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L);
		assertTrue(created);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.CODE, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = 9501")) {
			assertTrue(rs.next());
			assertEquals("N400", rs.getString(1));
			assertEquals(40, rs.getInt(2));
			assertEquals(0.35, rs.getDouble(3), 0.0001);
			assertEquals(14.0, rs.getDouble(4), 0.001);
		}
	}
}
