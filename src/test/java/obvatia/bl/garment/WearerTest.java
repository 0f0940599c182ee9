package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/** A wearer added on the wearer screen with an employment at a distribution point of the customer, and read back. */
class WearerTest {

	@Test
	void aNewWearerIsStoredWithItsEmployment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (9201, 9201, 'Garage Ost', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9201, 9201, 'WS', 'Workshop')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9201, 9201, 1, 'Service')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (9201, 9201, 9201, 1, 'Workshop', 'Y')");
		}
		Wearer wearer = new Wearer();
		wearer.setCustomer(new Customer(9201));
		wearer.setWearerNumber(17);
		wearer.setFirstName("Anna");
		wearer.setFullName("Anna Berg");
		wearer.setSearchName("BERG");
		wearer.setDateActive(Date.valueOf("2026-12-01"));
		wearer.setDateInactive(Date.valueOf("2099-12-31"));
		WearerEmployment employment = new WearerEmployment();
		employment.setWearer(wearer);
		employment.setDeliveryPoint(new DeliveryPoint(9201));
		employment.setDistributionPoint(new DistributionPoint(9201));
		employment.setDbFlag('I');
		ArrayList employments = new ArrayList();
		employments.add(employment);
		wearer.setWearerEmployments(employments);

		long id = proxy.getGarmentMgr().addWearerAndLocker(wearer);
		assertTrue(id > 0);
		assertEquals("Anna Berg", proxy.getGarmentMgr().getWearerInfo(id).getFullName());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("wearer_id", 1, Long.valueOf(id), 9);
		ArrayList stored = proxy.getGarmentMgr().getAllWearerEmployments(sc);
		assertEquals(1, stored.size());
		assertEquals(9201, ((WearerEmployment) stored.get(0)).getDeliveryPoint().getID());
	}
}
