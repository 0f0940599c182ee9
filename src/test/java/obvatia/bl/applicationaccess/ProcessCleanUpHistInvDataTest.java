package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;

/** The scheduled clean-up of the cost center history data of final invoices (process 95), as the scheduler runs it. */
class ProcessCleanUpHistInvDataTest {

	/**
	 * An invoice waiting for its clean-up (status 1) has two rows of cost center history data; another invoice keeps
	 * its one row. The run removes the two rows and marks the invoice cleaned (status 2).
	 */
	@Test
	void theHistoryRowsOfAnInvoiceToCleanUpAreRemoved() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID) select 95, 'Clean up', 'CleanUp', 1 from DUAL "
					+ "where not exists (select 1 from PROCESS where PROCESS_ID = 95)");
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (102095, 1, 0, 95, 1, 'N', CURRENT_TIMESTAMP, 1)");
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, COSTCENTERHISTINVDATASTATUS) values (102001, 102001, 1)");
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, COSTCENTERHISTINVDATASTATUS) values (102002, 102002, 0)");
			st.execute("insert into COSTCENTERHISTINVDATA (COSTCENTERHISTINVDATA_ID, INVOICEHEADER_ID) values (102011, 102001), (102012, 102001), (102013, 102002)");
		}
		PlantProcess plantProcess = new PlantProcess(102095);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, plantProcess);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(plantProcess, null, null, null);
		task.run();
		assertNull(task.getException());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			try (ResultSet rs = st.executeQuery("select INVOICEHEADER_ID from COSTCENTERHISTINVDATA where INVOICEHEADER_ID in (102001, 102002)")) {
				assertTrue(rs.next());
				assertEquals(102002, rs.getLong(1), "only the other invoice's row is left");
				assertTrue(!rs.next());
			}
			try (ResultSet rs = st.executeQuery("select COSTCENTERHISTINVDATASTATUS from INVOICEHEADER where INVOICEHEADER_ID = 102001")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
		}
	}
}
