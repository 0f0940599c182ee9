package obvatia.forms.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;

/**
 * The generation of delivery notes from scans and counts (GenerationDeliveryNotes_ScansAndCountsForm), opened from the
 * customer tab of the completeness check with the distribution points selected there.
 */
class GenerationDeliveryNotesScansAndCountsFormTest {

	/** OK generates the delivery note of the distribution point chosen, not of the department's other point. */
	@Test
	void okGeneratesTheNotesOfTheChosenDistributionPointOnly() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog and its progress window need a display");
		ProxyAppServer proxy = RunningServer.admin();
		Customer customer = new Customer();
		customer.setNumber(62601);
		customer.setName("Care Home Eik");
		customer.setSearchName("CARE HOME EIK");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		long c = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		Date routeDate = Date.valueOf("2026-12-15");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (62601, " + c + ", 'L1', 'Laundry room')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (62601, " + c + ", 1, 'Care')");
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) select " + c + ", " + c + ", 62601, 'Care Home Eik' from DUAL "
					+ "where not exists (select 1 from CUSTOMER_LINK where CUSTOMER_LINK_ID = " + c + ")");
			st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) "
					+ "values (62601, 62601, " + c + ", 1, 'Care')");
			st.execute("insert into DELIVERYPOINT_LINK (DELIVERYPOINT_LINK_ID, DELIVERYPOINT_ID, CODE) values (62601, 62601, 'L1')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID) "
					+ "values (62601, 'TUN62', 'Tunic', 'Y', (select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = 'FLAT'))");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (62601, 'TUN62', 62601)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (62601, 'M62', 'Medium', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (62601, 'M62', 62601)");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (62601, " + c + ", 62601, 62601, 1, DATE '2026-01-01', DATE '2099-12-31')");
			// two distribution points of the department, a tunic scanned out for each
			for (int p = 1; p <= 2; p++) {
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
						+ "values (6260" + p + ", 62601, 62601, " + p + ", 'Ward " + p + "', 'Y', 0)");
				st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
						+ "values (6260" + p + ", 6260" + p + ", 62601, " + p + ", 'Ward " + p + "')");
				for (int seq = 0; seq <= 1; seq++) {
					st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, SEQUENCENUMBER, CLEANRETURN, "
							+ "CORRECTOVERDELIVERIES, CORRECTSHORTAGES, DELIVERSTERILE, GENERATEZEROLINES, TRANSPORTARTICLE_ID) values (626" + p + seq + ", 6260" + p + ", 62601, "
							+ seq + ", 'N', 'N', 'N', 'N', 'N', (select TRANSPORTARTICLE_ID from TRANSPORTARTICLE where CODE = 'CONT'))");
				}
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
						+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (6260" + p + ", '0006260" + p
						+ "', 1, 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select min(STAY_ID) from STAY where STAYTYPE = 1 and STAYNR = 30), "
						+ "62601, 62601, 1, 3, 0, 0, 'N', 'N')");
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
						+ "values (6260" + p + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
				st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (6260" + p + ", 6260" + p + ")");
				st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (6260" + p + ", 'N', 'N')");
				st.execute("insert into DELIVERYSCAN (BUSINESSUNIT_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
						+ "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, PLANTDEPARTMENT_ID, SCANTIMESTAMP, PLANNEDDELIVERYDATE, CHARGEWASHING, FROMSTOCK, OUTSCANNODELIVERY) values (1, 6260" + p + ", " + c + ", 62601, "
						+ "6260" + p + ", 62601, 62601, 1, (select min(PLANTDEPARTMENT_ID) from PLANTDEPARTMENT where PLANT_ID = 1), TIMESTAMP '2026-12-14 10:0" + p + ":00', DATE '2026-12-15', 'Y', 'N', 0)");
			}
			// the customer's stop on the route driven that day
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (62601, 'W62601', 1, 0)");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID) select ACTIVITY_ID, " + c + ", 1, 1, 1 from PRODUCTGROUP where CODE = 'FLAT'");
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) values (62601, 626, 'West', 1, "
					+ "(select min(DAY_ID) from DAY where DAYNUMBER = " + ABSUtil.getABSDayOfWeek(routeDate) + "), 1, 62601, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, "
					+ "'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (62601, 62601, 62601, " + c + ", 62601, 3, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));

		// the first point, selected on the customer tab, as its grid gives it (CustomerScansAndCountsTable)
		DistributionPoint ward1 = new DistributionPoint(62601);
		ward1.setDeliveryPoint(new DeliveryPoint(62601));
		ward1.setDepartment(new Department(62601));
		ward1.getDepartment().setNumber(1);
		ward1.getDepartment().setDescription("Care");
		ward1.getDepartment().setCustomer(new Customer(c));
		ward1.setDistributionPointNumber(1);
		ward1.setDescription("Ward 1");
		DistributionPointLink link = ward1.makeDistributionPointLink();
		ArrayList customers = new ArrayList();
		CustomerLink customerLink = new CustomerLink(c);
		customerLink.setCustomerNumber(62601);
		customerLink.setName("Care Home Eik");
		customers.add(customerLink);
		ArrayList departments = new ArrayList();
		departments.add(link.getDepartmentLink());
		ArrayList links = new ArrayList();
		links.add(link);
		GenerationDeliveryNotes_ScansAndCountsForm dialog = new GenerationDeliveryNotes_ScansAndCountsForm(null, null, customers, departments,
				routeDate, null, null, null, "ComplenenessCheckScansAndCounts", 1, -1, 0, null);
		dialog.setDistributionPointsAndRoute(links, null);
		assertTrue(dialog.actionOk());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MyThread) {
				t.join(120000);
			}
		}

		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select pn.DISTRIBUTIONPOINT_ID, sum(l.DELIVEREDAMOUNT) from PACKINGNOTE pn join PACKINGNOTELINE l "
						+ "on l.PACKINGNOTE_ID = pn.PACKINGNOTE_ID where l.PRODUCT_ID = 62601 group by pn.DISTRIBUTIONPOINT_ID order by 1")) {
			ArrayList<String> notes = new ArrayList<String>();
			while (rs.next()) {
				notes.add(rs.getLong(1) + ":" + rs.getLong(2));
			}
			assertEquals("[62601:1]", notes.toString());
		}
	}
}
