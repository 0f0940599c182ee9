package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;

/**
 * Rules the garment screens rest on when a work order is opened for a wearer.
 */
class GarmentScreensTest {

	/**
	 * The work order screen (JWorkOrder) reloads the wearer of the order and shows the wearer's customer in its
	 * header: the wearer comes with its customer's number and name, not with an empty customer ("Customer 0").
	 */
	@Test
	void aWearerOfAWorkOrderComesWithItsCustomersNumberAndName() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		long wearerID = proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(46001, "Ida", "Brandt"));

		Wearer loaded = (Wearer) proxy.getGarmentMgr().genericLoad(wearerID, Wearer.class);
		assertEquals(WearerTest.customerID, loaded.getCustomer().getID());
		assertEquals(12001, loaded.getCustomer().getNumber());
		assertEquals("Garage Ost", loaded.getCustomer().getName());
	}
}
