package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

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

	/**
	 * The wearer function table (WearerFunctionTable, JWearerFunction) adds a function for the chosen customer and
	 * lists the customer's functions with the description typed in, which a change keeps.
	 */
	@Test
	void aWearerFunctionIsListedForItsCustomerWithItsDescription() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		WearerFunction function = new WearerFunction();
		function.setCode("WF58001");
		function.setDescription("Porter");
		function.setCustomer(new Customer(WearerTest.customerID));
		long id = proxy.getGarmentMgr().genericCreate(function);

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer_id", 1, WearerTest.customerID, 9);
		ArrayList<WearerFunction> listed = proxy.getGarmentMgr().genericGetAll(sc, WearerFunction.class);
		assertEquals("Porter", listed.stream().filter(f -> f.getID() == id).findFirst().get().getDescription());

		WearerFunction loaded = (WearerFunction) proxy.getGarmentMgr().genericLoad(id, WearerFunction.class);
		loaded.setDescription("Head porter");
		proxy.getGarmentMgr().genericUpdate(loaded);
		assertEquals("Head porter", ((WearerFunction) proxy.getGarmentMgr().genericLoad(id, WearerFunction.class)).getDescription());
	}
}
