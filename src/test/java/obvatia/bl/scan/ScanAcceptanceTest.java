package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.proxy.ProxyAppServer;

/**
 * Issue 15's jobs that no other test covers: the counted content of a cleanroom batch corrected on
 * CleanRoomBatchContentDialog (JCleanroomBatchCountContent: load, lower quantity, store).
 */
class ScanAcceptanceTest {

	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void aCountedLineOfACleanroomBatchIsLoweredAndItsSoilCountLineFollows() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID) values (41501, 41501)");
			st.execute("insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE) values (41501, DATE '2026-03-02')");
			st.execute("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, COUNTED) values (41501, 41501, 41501, 41501, 41501, 41501, 41501, 10)");
			st.execute("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, SOILCOUNT_ID) values (41501, 41501, 41501, 41501, 41501, 'BOX1', 10, 41501)");
		}
		// the window loads the line (load), keeps the loaded quantity as its baseline (mapObjectToScreen),
		// takes the lower quantity typed (mapScreenToObject) and stores it (store)
		CleanroomBatchCountContent line = (CleanroomBatchCountContent) proxy.getOrsMgr().genericLoad(41501, CleanroomBatchCountContent.class);
		assertEquals(10, line.getQuantity());
		line.setQuantityOld(line.getQuantity());
		line.setQuantity(7);
		proxy.getOrsMgr().modifyCleanroomBatchCountContent(line);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(7, one(st, "select QUANTITY from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = 41501"));
			// the soil count line the count came from counts three fewer
			assertEquals(7, one(st, "select COUNTED from SOILCOUNTLINE where SOILCOUNTLINE_ID = 41501"));
		}
	}
}
