/*
 * Checks that a stock count schedule created, loaded and updated through the delivery manager
 * keeps its counting devices, and that they land in STOCKCOUNTDEVICE, where a direct SQL join
 * finds them. DeliveryVariationTest's helper prepares the fixture for 44501, and two mobile
 * devices are inserted with SQL. The schedule is saved with the first device, then switched to the
 * second. After each save it is checked both through the manager and through the database.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.MobileDevice;
import obvatia.proxy.ProxyAppServer;

/**
 * The delivery delegates' SQL on the tables the schema names:
 * the counting devices of a stock count schedule are kept in STOCKCOUNTDEVICE, the table the
 * stock count orders read (PDStockCountSchedule.getExpectedStockCountOrders and its siblings).
 */
class StockCountScheduleTest {

	@Test
	void aStockCountScheduleKeepsItsCountingDevices() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The schedule below refers to Customer(44501), the same number passed to the helper here.
		DeliveryVariationTest.distributionPointWithProduct(proxy, 44501);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (44501, 'HHT1', 'Handheld 1', 1, 1)");
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (44502, 'HHT2', 'Handheld 2', 1, 1)");
		}

		// a schedule of the customer counted by the first device
		StockCountSchedule schedule = new StockCountSchedule();
		schedule.setCustomer(new Customer(44501));
		schedule.setCode("SC44501");
		schedule.setDescription("Weekly count");
		ArrayList devices = new ArrayList();
		devices.add(new MobileDevice(44501));
		schedule.setAllStockCountScheduleDevices(devices);
		// genericCreate returns the new schedule's ID, used for the loads and for the direct SQL
		// check.
		long id = proxy.getDeliveryMgr().genericCreate(schedule);

		StockCountSchedule loaded = (StockCountSchedule) proxy.getDeliveryMgr().genericLoad(id, StockCountSchedule.class);
		assertEquals(1, loaded.getAllStockCountScheduleDevices().size());
		assertEquals("HHT1", ((MobileDevice) loaded.getAllStockCountScheduleDevices().get(0)).getCode());
		// The database holds the first device's row for this schedule, not just the loaded object.
		assertEquals("Handheld 1", deviceOfSchedule(id));

		// the schedule changed to the second device: the first one is no longer counting
		devices = new ArrayList();
		devices.add(new MobileDevice(44502));
		// The whole device list is replaced on the loaded schedule; the update must drop the row
		// for HHT1 and add one for HHT2.
		loaded.setAllStockCountScheduleDevices(devices);
		proxy.getDeliveryMgr().genericUpdate(loaded);

		loaded = (StockCountSchedule) proxy.getDeliveryMgr().genericLoad(id, StockCountSchedule.class);
		assertEquals(1, loaded.getAllStockCountScheduleDevices().size());
		assertEquals("HHT2", ((MobileDevice) loaded.getAllStockCountScheduleDevices().get(0)).getCode());
		// min over 'Handheld 1' and 'Handheld 2' would give 'Handheld 1', so getting 'Handheld 2'
		// proves the first device's row is gone.
		assertEquals("Handheld 2", deviceOfSchedule(id));
	}

	/** The device description as the stock count orders' sub-select reads it for the schedule. */
	private static String deviceOfSchedule(long scheduleID) throws Exception {
		// An aggregate without group by always returns one row, so rs.next() is true even with no
		// device; the value is then SQL null, and with several devices min gives the lowest
		// description.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select min(md.description) from mobiledevice md, stockcountdevice scd "
						+ "where scd.stockcountschedule_id = " + scheduleID + " and md.mobiledevice_id = scd.mobiledevice_id")) {
			rs.next();
			return rs.getString(1);
		}
	}
}
