package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;

/**
 * An item disconnected from a sterilization run (OrsMgr.disconnectUniqueItem) at the workstation of the session, WS01,
 * when another workstation has labels for the same run and product too.
 */
class SterilizationRunLabelsTest {

	private static String value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Only the label count of the disconnecting workstation goes down by one; the other workstation keeps its count. */
	@Test
	void disconnectingAnItemLowersOnlyTheLabelCountOfItsWorkstation() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		String ws01 = value("select WORKSTATION_ID from WORKSTATION where CODE = 'WS01'");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into UNIQUEITEMSPERSTERILIZATIONRUN (STERILIZATIONRUN_ID, UNIQUEITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (61001, 61001, 61001, 61001, 1)");
			st.execute("insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, STERILIZATIONRUN_ID, WORKSTATION_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID, QUANTITY) values (61001, 61001, " + ws01 + ", 61001, 61001, 1, 3)");
			st.execute("insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, STERILIZATIONRUN_ID, WORKSTATION_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID, QUANTITY) values (61002, 61001, 61002, 61001, 61001, 1, 3)");
		}
		proxy.getOrsMgr().disconnectUniqueItem(61001, 61001, 61001, 61001, 1);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from UNIQUEITEMSPERSTERILIZATIONRUN where STERILIZATIONRUN_ID = 61001")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
		assertEquals("2", value("select QUANTITY from ORLABELSPERWORKSTATION where ORLABELSPERWORKSTATION_ID = 61001"));
		assertEquals("3", value("select QUANTITY from ORLABELSPERWORKSTATION where ORLABELSPERWORKSTATION_ID = 61002"));
	}
}
