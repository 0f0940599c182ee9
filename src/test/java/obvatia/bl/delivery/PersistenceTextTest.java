/*
 * Runs manager methods whose persistence statements have to be set and bound, and checks the rows
 * they leave. One test adds, changes, reads and deletes an LTX sorting method through IPWBMgr. The
 * other seeds a pack, a sheet inside it and a minimal customer, then adds a packing note and a
 * line for the pack, and reads PACKINGNOTELINECONTENT back.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.IPWBMgr;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.proxy.ProxyAppServer;

/**
 * Persistence delegates whose statements the managers run: each statement a manager's method
 * reaches is set, and takes as many values as it has parameters.
 */
class PersistenceTextTest {

	@Test
	void anLtxSortingMethodIsAddedChangedAndDeletedThroughThePwbManager() throws Exception {
		IPWBMgr pwb = RunningServer.admin().getPWBMgr();
		LTXSortingMethod method = new LTXSortingMethod();
		method.setCode("LT401");
		method.setDescription("By room");
		method.setSortType(2);
		long id = pwb.addLTXSortingMethod(method);
		assertTrue(id > 0);

		// The returned ID is set before the update, so the update reaches the stored row.
		method.setID(id);
		method.setDescription("By room and bed");
		method.setSortType(3);
		pwb.updateLTXSortingMethod(method);
		// All three fields are read back from the server, showing the update bound each of its
		// values.
		LTXSortingMethod stored = (LTXSortingMethod) pwb.getLTXSortingMethod(id);
		assertEquals("LT401", stored.getCode());
		assertEquals("By room and bed", stored.getDescription());
		assertEquals(3, stored.getSortType());

		pwb.deleteLTXSortingMethod(id);
		// Once deleted, the method cannot be read back, and any exception counts.
		assertThrows(Exception.class, () -> pwb.getLTXSortingMethod(id));
	}

	@Test
	void aDeliveryNoteLineOfAPackStoresThePacksContents() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Product pack = new Product();
		pack.setCode("PK401");
		pack.setShortDescription("Bed pack");
		pack.setPack(true);
		pack.setID(proxy.getProductMgr().addProduct(pack));
		Product sheet = new Product();
		sheet.setCode("SH401");
		sheet.setShortDescription("Sheet of the pack");
		sheet.setID(proxy.getProductMgr().addProduct(sheet));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The customer gets only the columns this test needs.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (40001, 40001, 'Hotel Pack', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (40001, 40001, 'R1', 'Rooms')");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (40001, 40001, " + pack.getID() + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
			// The pack contents put the sheet in the pack, two to a pack, over a range covering
			// the note's day.
			st.execute("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, DATEACTIVE, DATEINACTIVE) "
					+ "values (40001, " + pack.getID() + ", " + sheet.getID() + ", 1, 1, 2, DATE '2026-01-01', DATE '2099-12-31')");
		}
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(40001));
		note.setDeliveryPoint(new DeliveryPoint(40001));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setID(proxy.getDeliveryMgr().addPackingNote(note));

		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(note);
		line.setProduct(pack);
		line.setSizeDefinition(new SizeDefinition(1));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setDeliveredAmount(5);
		// Adding the line for the pack must also store what the pack holds.
		long lineID = proxy.getDeliveryMgr().addPackingNoteLine(line);

		// The content row of the line must name the sheet and carry an ID of its own.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PRODUCT_ID, PACKINGNOTELINECONTENT_ID from PACKINGNOTELINECONTENT where PACKINGNOTELINE_ID = " + lineID)) {
			assertTrue(rs.next());
			assertEquals(sheet.getID(), rs.getLong(1));
			assertTrue(rs.getLong(2) > 0);
		}
	}
}
