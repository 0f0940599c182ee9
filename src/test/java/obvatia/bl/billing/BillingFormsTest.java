/*
 * Checks three billing and delivery behaviours against a running server. The commission test only
 * reads the COMMISSIONEXTENSION setting through the proxy. The invoice test seeds a customer and
 * its billing, activity, product group, size and finishing method rows over JDBC. It creates the
 * product through the product manager and adds a product list row. It then builds and stores an
 * invoice with one line as the invoice line screen fills it, and reads the stored line's list id
 * back with SQL. The print test sets the client's static ABSSettings and builds the delivery notes
 * grid under one opened form name. It then checks that the grid keeps that name.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.delivery.JMaintainDeliveryNotes;
import obvatia.forms.delivery.PackingDeliveryNotesTable;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;

/**
 * Billing and delivery forms as their users meet them: the commission report lays out its check boxes for commissions
 * kept in this program (ReportCommissionBySalesPersonForm), an invoice line keeps the line of the customer's product
 * list it was chosen from (JInvoiceLine), and the delivery notes grid finds its print configuration under the code
 * of the menu's screen (MaintainDeliveryNotes).
 */
class BillingFormsTest {

	/**
	 * The commission report reads COMMISSIONEXTENSION when it lays out its boxes: 0 shows the account managers box
	 * and no email/export boxes; the setting missing (-1) gave the extension's layout without its rules.
	 */
	@Test
	void theCommissionReportLaysOutItsBoxesForCommissionsKeptHere() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Exactly 0 is required; any other value, including the -1 of a missing row, fails the
		// test.
		assertEquals(0, proxy.getIntegerSettingValue("COMMISSIONEXTENSION"));
	}

	/**
	 * A wash line of a manual invoice, its product chosen from the customer's product list as JInvoiceLine does
	 * (the list line looked up for product, size and finishing method, kept on the line as its PLPC): the invoice is
	 * stored with the line of the list.
	 */
	@Test
	void anInvoiceLineKeepsTheProductListLineItWasChosenFrom() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Currency and address rows come first because the customer row names them by id.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (34001, 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (34001, 'Lindenweg', 7, '3011', 'Bern')");
			// The customer reuses id 34001 for master account, addresses, debtor and currency, and
			// is active across the invoice date used below.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LEGALNAME, LANGUAGE_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "PAYMENTMETHOD, ACTIVE, DATEACTIVE, DATEINACTIVE, SPLITINVOICES, TAXABLE, PASSERBYCUSTOMER, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE, INSCANBASEDFORECAST) "
					+ "values (34001, 34001, 34001, 34001, 34001, 'Hotel Linde', 'Hotel Linde', 1, 34001, 34001, 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 0, 'Y', 'N', 'N', 'N', 'N')");
			// the flags the customer screen writes (all off)
			st.execute("update CUSTOMER set OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', "
					+ "CODEGARMENTSUNIQUELY = 'N', CORRECTSHORTAGES = 'N', CORRECTOVERDELIVERIES = 'N', ALLOWPREPCHARGEPERTEMPLATE = 'N', ALLOWNEGATIVESTOCKCOUNT = 'N', "
					+ "CHARGEWASHFIRSTISSUE = 'N', ALLOWAUTOMATICSALES = 'N', CHARGERESIDUALVALUE = 'N', USESBUNDLES = 'N', DIRECTINVDELIVERIES = 'N', "
					+ "DIRECTINVCLEANWEIGHTS = 'N', DIRECTINVSOILWEIGHTS = 'N', USECOVERPAGE = 'N', BULKPACKING = 'N', DEPOSITSTOCKALLOWED = 'N', SEASONAUTOFLAGALLOWED = 'N', "
					+ "SIGNATUREREQUIRED = 'N', OUTSCANCONFIRMWEARERCHNG = 'N', FLATRATEDTYPECHARGE = 'N', DIRECTINVSALESNOTES = 'N', DELIVERYNOTEWITHPRICES = 'N', "
					+ "AUTOLOADPACKING = 'N', CHARGEPRECHARGES = 'N', CHARGERESTOCKINGFEE = 'N', CHARGESTOCKCHARGE = 'N', ALTERNATESORTING = 'N', INHERITMAPRICELIST = 'N', "
					+ "RESTRICTONMAPRODUCTS = 'N', COMPLETNESSCHECKCONTAINER = 'N', COGALLOWEDONLYPLPC = 'N', BONUSAGREEMENT = 'N', USEWEARERGARMENTSBUDGET = 'N', "
					+ "ALLOWOTHERCONTRACTS = 'N', ALLOWOTHERPRICELISTS = 'N', PRINTTAXONAPPENDIX = 'N', SUPPRESSPRINTDELNOTE = 'N', SUPPRESSPRINTDELNOTEBATCH = 'N', "
					+ "SPLITINVOICESPERACTIVITY = 'N' where CUSTOMER_ID = 34001");
			// Payment terms must exist before the billing info row, which links them to the
			// customer.
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (34001, '30', 30, 0, 0, 1)");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT, PAYMENTTERMS_ID) values (34001, 'N', 0, 34001)");
			// The activity, its link to business unit 1 for invoicing and processing, and the
			// product group pointing at the activity are what tie the product to this customer.
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (34001, 'LIN34001')");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (34001, 34001, 1, 1)");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (34001, 'LIN34001', 34001)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (34001, 'S34001', '50x100', 'N', 'N')");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (34001, 'F34001', 'Y')");
		}
		Product product = new Product();
		product.setCode("T34001");
		product.setShortDescription("Hand towel");
		// The product id is not fixed. addProduct returns it, and it is stored on the object
		// because later SQL and manager calls use product.getID().
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Group, merchandise type and active flag are set in SQL afterwards, since the product
			// was created with only code and description.
			st.execute("update PRODUCT set PRODUCTGROUP_ID = 34001, TYPEOFMERCHANDISE = 1, ACTIVE = 'Y' where PRODUCT_ID = " + product.getID());
			// The list row 34001 matches the customer, product, size and finishing method, and is
			// active on the invoice date used below.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BILLINGMETHOD, "
					+ "DATEACTIVE, DATEINACTIVE) values (34001, 34001, " + product.getID() + ", 34001, 34001, 2, DATE '2026-01-01', DATE '2099-12-31')");
		}

		// One invoice date drives the customer load, the header and the price lookup; the managers
		// take it as a long through ABSUtil.fromDateToLong.
		Date invoiceDate = Date.valueOf("2026-12-14");
		Customer customer = proxy.getBillingMgr().loadCustomerInfoForInvoice(new Customer(34001), true, ABSUtil.fromDateToLong(invoiceDate));
		InvoiceLineType washType = null;
		// The line types of plant 1 are scanned in full and the last one of type 2 is kept; the
		// loop does not stop at the first match.
		for (Iterator it = proxy.getBillingMgr().getAllInvoiceLineTypeChildPerPlant(null, 1, 0, 0, 0).iterator(); it.hasNext();) {
			InvoiceLineType t = (InvoiceLineType) it.next();
			if (t.getType() == 2)
				washType = t;
		}
		assertNotNull(washType);
		InvoiceHeader header = new InvoiceHeader();
		header.setCustomer(customer);
		header.setInvoiceDate(invoiceDate);
		header.setInvoiceType(2);
		// Collection type, split level and currency are copied from the loaded customer rather
		// than set to fixed values.
		header.setRealCollectionType(customer.getPaymentMethod());
		header.setSplitLevel(customer.getSplitInvoices());
		header.setDocumentType((byte) 1);
		header.setCurrency(customer.getCurrency());

		// JInvoiceLine: product, size and finishing method chosen from the customer's list, its line looked up
		ProductListPerCustomer plpc = proxy.getContractMgr().getProductListPerCustomerAndActivePrices(34001, product.getID(), 34001, 34001,
				ABSUtil.fromDateToLong(invoiceDate), true);
		// The lookup at the invoice date must land on the seeded row 34001, which is the id the
		// stored line is later checked for.
		assertEquals(34001, plpc.getID());
		InvoiceLineProduct line = new InvoiceLineProduct();
		line.setDbFlag('I');
		line.setInvoiceLineType(washType);
		line.setInvoiceHeader(header);
		line.setProduct(product);
		line.setSizeDefinition(new SizeDefinition(34001));
		line.setFinishingMethod(new FinishingMethod(34001));
		line.setPriceFactor(1);
		line.setPLPC(plpc);
		line.setBilledQty(20);
		line.setPrice(0.8);
		// The amount is set, not computed here: 20 billed at 0.8 gives 16.0.
		line.setAmount(16.0);
		// Code and description come from the server for these ids and are taken from the first two
		// entries of the returned list.
		ArrayList codeAndDescr = proxy.getBillingMgr().getInvoiceLineCodeAndDescription(2, product.getID(), plpc.getID(), 34001);
		line.setCode((String) codeAndDescr.get(0));
		line.setDescription((String) codeAndDescr.get(1));
		ArrayList lines = new ArrayList();
		lines.add(line);
		// The line is placed on the header before special charges are fetched, because that server
		// call receives the whole line with its header.
		header.setInvoiceLines(lines);
		line.setAllSpecialCharges(proxy.getBillingMgr().getSpecialChargeCollection(line));
		// The new header id is the first element of the returned list, unboxed from Long.
		long id = ((Long) proxy.getBillingMgr().addManualInvoiceHeader(header, false, false, false).get(0)).longValue();
		assertTrue(id > 0);

		// The stored line is found by joining INVOICELINEPRODUCT to INVOICELINE on the line id and
		// filtering on the new header id.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select P.PRODUCTLISTPERCUSTOMER_ID from INVOICELINEPRODUCT P, INVOICELINE L "
						+ "where P.INVOICELINE_ID = L.INVOICELINE_ID and L.INVOICEHEADER_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals(34001, rs.getLong(1));
		}
	}

	/**
	 * The delivery notes screen opened from the menu (MainFrame names the opened screen for the report engine): its
	 * grids ask for their print configuration under the screen's code, where the configurations of its reports are
	 * kept, not under the grid's class name.
	 */
	@Test
	void theDeliveryNotesGridFindsItsPrintConfigurationUnderTheScreensCode() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The configuration is keyed by dialog code, report file and workstation 1, and asks
			// for 2 copies, which the lookup below must return.
			st.execute("insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, DIALOGCODE, REPORTNAME, WORKSTATION_ID, PREVIEW, NUMBEROFCOPIES) "
					+ "values (34001, 'MaintainDeliveryNotes', 'DeliveryNote.rpt', 1, 'Y', 2)");
		}
		// the client's start: its settings, business unit and workstation
		ABSSettings.getInstance();
		// ABSSettings holds static client state, so these values stay set for later code in the
		// same JVM. The workstation set here is the one passed to the lookup below.
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		// The opened form name is set before the grid is built, because the grid takes its form
		// name at construction.
		ABSSettings.setOpenedFormForReportEngine("MaintainDeliveryNotes");
		PackingDeliveryNotesTable grid = new PackingDeliveryNotesTable(new JMaintainDeliveryNotes(), 1);
		// Changing the opened form afterwards shows that the grid kept the name it saw when built,
		// rather than reading the setting again.
		ABSSettings.setOpenedFormForReportEngine("Customer");
		assertEquals("MaintainDeliveryNotes", grid.getFormName());
		// The lookup uses the grid's form name, the report file and the current workstation; a
		// null result would mean no configuration matched.
		FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration(grid.getFormName(), "DeliveryNote.rpt", ABSSettings.getWorkstationSettings());
		assertNotNull(fpc);
		assertEquals(2, fpc.getNumberOfCopies());
	}
}
