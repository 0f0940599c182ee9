/*
 * Runs invoice generation for customers on a monthly frequency and checks the period each invoice
 * header carries. One test goes through the scheduled invoice job, the other through two direct
 * cut-off runs. Both use the fixture from RentInvoiceTest.rentedProduct, given fixed wearers here
 * so there is something to invoice. The scheduled path loads and runs a plant process as
 * DeliveryNoteInvoiceTest does. The cut-off path calls generateInvoices with only a cut-off date.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;

/** The invoice frequencies of the seed as the invoice run reads them. */
class InvoiceFrequencyTest {

	/**
	 * The monthly invoice job (the seed's monthly frequency) invoicing November for a monthly
	 * customer: the invoice covers the month (a month, not weeks), and the next run is a month on
	 * for the period from 1 December.
	 */
	@Test
	void aMonthlyCustomersInvoiceCoversTheMonth() throws Exception {
		int id = 65001;
		// rentedProduct returns the product list row id, which the fixed wearers row below needs;
		// the wearers go on the cost centre of the same id.
		long plpcID = RentInvoiceTest.rentedProduct(RunningServer.admin(), id, "Y");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLPCFIXEDWEARERS (PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK) "
					+ "values (" + id + ", " + plpcID + ", " + id + ", DATE '2026-01-01', 5, 2)");
			// the customer screen's invoice frequency: the seed's monthly one
			st.execute("update CUSTOMER set INVOICEFREQUENCY_ID = (select INVOICEFREQUENCY_ID from INVOICEFREQUENCY where FACTORYDESCRIPTION = 'Monthly') where CUSTOMER_ID = " + id);
			// The activity's frequency is copied from the customer after the customer's update, so
			// both point at the seed's monthly row.
			st.execute("update CUSTOMERACTIVITIES set INVOICEFREQUENCY_ID = (select INVOICEFREQUENCY_ID from CUSTOMER where CUSTOMER_ID = " + id + ") where ACTIVITY_ID = " + id);
			// the invoice job screen: a monthly job of business unit 1 invoicing a period, run monthly and scheduled on
			st.execute("insert into INVOICEJOB (INVOICEJOB_ID, ACTIVE, CODE, DESCRIPTION, EXCLUDECUSTOMERSINCLUSTER, INVOICEFREQUENCY_ID, GENERATIONRUNFREQUENCY_ID, GENERATIONRUNJOBDAY, INVOICETYPE) "
					+ "select " + id + ", 'Y', 'MONTH', 'Monthly', 'N', INVOICEFREQUENCY_ID, INVOICEFREQUENCY_ID, 0, 2 from CUSTOMER where CUSTOMER_ID = " + id);
			st.execute("insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, GENERATIONRUN, SIMULATIONRUN) values (" + id + ", " + id + ", 1, 'Y', 'N')");
			// Schedule for one month's period, with the invoice date the day after its end and
			// automatic scheduling of the next run on ('Y'); that setting is what produces the
			// second schedule row checked at the end.
			st.execute("insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, STATUS, PROCESSINGDATE, PRIORITY, TYPERUN, FROMDATE, TODATE, INVOICEDATE, "
					+ "AUTOSCHEDULENEXTRUN, CLIENTINVOICES, CORRECTIONS, EXPORTREVENUE, GENERATECREDITINVOICE, WEEKSTATISTICS) "
					+ "values (" + id + ", " + id + ", 1, CURRENT_DATE, 1, 1, DATE '2026-11-01', DATE '2026-11-30', DATE '2026-12-01', 'Y', 'N', 'N', 'N', 'N', 'N')");
			// The same process 75 row as the weekly job test, keyed on this test's id.
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (" + id + ", 1, 0, 75, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		// the scheduler's run of process 75
		PlantProcess process = new PlantProcess(id);
		// A server transaction for the load, released in finally even when the load throws.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			try (ResultSet rs = st.executeQuery("select STARTDATE, ENDDATE, STARTWEEK, ENDWEEK from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id)) {
				assertTrue(rs.next());
				assertEquals(Date.valueOf("2026-11-01"), rs.getDate(1));
				assertEquals(Date.valueOf("2026-11-30"), rs.getDate(2));
				// a monthly invoice: no week numbers
				assertEquals(0, rs.getInt(3));
				assertEquals(0, rs.getInt(4));
			}
			// S is the inserted schedule and N any other schedule row of the same job, so the
			// query finds only rows the run added.
			try (ResultSet rs = st.executeQuery("select S.PROCESSINGDATE, N.PROCESSINGDATE, N.FROMDATE from INVOICEJOBSCHEDULE S, INVOICEJOBSCHEDULE N "
					+ "where S.INVOICEJOBSCHEDULE_ID = " + id + " and N.INVOICEJOB_ID = " + id + " and N.INVOICEJOBSCHEDULE_ID <> " + id)) {
				assertTrue(rs.next());
				// The next processing date must be one month after the inserted one; it is
				// computed with ABSUtil because the inserted date is today.
				assertEquals(ABSUtil.getDatePlusMonths(rs.getDate(1), 1), rs.getDate(2));
				// The next period begins the day after the invoiced month ends.
				assertEquals(Date.valueOf("2026-12-01"), rs.getDate(3));
			}
		}
	}

	/**
	 * Two cut-off runs (no from date) of a monthly customer: October invoiced on 1 November, then
	 * the run to 30 November starts the day after the billed period, so 1 November is billed too.
	 */
	@Test
	void aCutOffRunStartsTheDayAfterTheLastBilledPeriod() throws Exception {
		int id = 68001;
		long plpcID = RentInvoiceTest.rentedProduct(RunningServer.admin(), id, "Y");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLPCFIXEDWEARERS (PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK) "
					+ "values (" + id + ", " + plpcID + ", " + id + ", DATE '2026-01-01', 5, 2)");
			// Makes the frequency row with this id monthly and not weekly, with number 110 for
			// both invoice and price frequency; cutOffRun passes this frequency by id.
			st.execute("update INVOICEFREQUENCY set INVOICEFREQUENCYNUMBER = 110, PRICEFREQUENCYNUMBER = 110, WEEKLY = 'N', MONTHLY = 'Y' where INVOICEFREQUENCY_ID = " + id);
		}
		// The runs go in order: the first bills up to the end of one month and the second to the
		// end of the next, and the second depends on what the first stored as billed.
		cutOffRun(id, "2026-10-31");
		cutOffRun(id, "2026-11-30");
		// The second run's invoice is picked out by its invoice date, the day after the second
		// cut-off.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select STARTDATE from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id + " and INVOICEDATE = DATE '2026-12-01'")) {
			assertTrue(rs.next());
			// Its start is the day after the first cut-off, so no day between the two periods goes
			// unbilled.
			assertEquals(Date.valueOf("2026-11-01"), rs.getDate(1));
		}
	}

	/** The invoice run of the customer to the cut-off date given, invoiced the day after. */
	private static void cutOffRun(int id, String cutOff) throws Exception {
		// The eighth argument carries the cut-off; the two after it, which the period runs in
		// InvoiceGeneratorRulesTest fill with from and to dates, stay 0, and the invoice date is
		// the day after the cut-off.
		Date cutOffDate = Date.valueOf(cutOff);
		RunningServer.admin().getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
				ABSUtil.fromDateToLong(cutOffDate), 0L, 0L, ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(cutOffDate, 1)), false, 0L, 0L,
				false, false, 0, false, 0L, 0L, false, false, false, Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L);
	}
}
