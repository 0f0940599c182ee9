package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.product.IPDWeekStatistics;

/**
 * The records of the week statistics export per week (PDWeekStatistics.getRecordsForExportWeekStatisticsPerWeek, as
 * BillingMgr reads them) in the session of WS01.
 */
class WeekStatisticsExportTest {

	/**
	 * Invoiced towels of a hotel delivered to its sister hotel, two customers that both export with a comma: the export
	 * takes the comma as its CSV separator (before: none, as the customers were counted before they were read).
	 */
	@Test
	void anExportOfTwoCustomersTakesTheirCsvSeparator() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, CSVFILESEPARATOR) "
					+ "values (72701, 72701, 'Hotel 72701', 1, 1, 'Y', ',')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, CSVFILESEPARATOR) "
					+ "values (72702, 72702, 'Hotel 72702', 1, 1, 'Y', ',')");
			st.execute("insert into WEEKSTATISTICS (WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, \"YEAR\", WEEK, "
					+ "BILTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, INVOICELINETYPE_ID, CODE, DESCRIPTION, QUANTITY, PRICE, AMOUNT) "
					+ "values (72701, 0, 1, 1, 2026, 10, 72701, 72702, 1, 'TOWEL72', 'Towel', 40, 0.5, 20)");
		}
		ArrayList bus = new ArrayList();
		bus.add(new BusinessUnit(1));
		DTOExportData data;
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		Transaction trans = TransactionManager.getInstance().getTransaction(AppServer.getCurrentSession());
		try {
			data = Main.applicationContext.getBean(IPDWeekStatistics.class).getRecordsForExportWeekStatisticsPerWeek(trans, bus, 72701, 72701, 10, 2026, 10,
					2026);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}
		assertEquals(1, data.getAllRecords().size());
		assertEquals(2, data.getCusts().size());
		assertEquals(",", data.getCsvFileSeparator());
	}
}
