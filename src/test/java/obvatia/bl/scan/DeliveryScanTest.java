/*
 * Checks, through the IPDDeliveryScan bean and then with direct SQL, how delivery scans are
 * created, loaded, stored and found. The first test makes a scan at a time with milliseconds and
 * shows that load and store both match it by its key once the database has kept the time cut to
 * the second. The second test shows existsDeliveryScanforProduct matching on product alone when
 * every other filter is -1. Each test takes a server transaction, commits its writes, and releases
 * the transaction in finally, so it goes back to the TransactionManager even when an assertion
 * fails.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.scan.IPDDeliveryScan;

/**
 * The delivery scan an out scan makes is kept by its key (business unit, scan time, item): the scan procedures make it
 * with the time of the scan, milliseconds and all, and find it again by that time without its milliseconds (loadInfo,
 * store, the packing note link), as the database keeps it (a DATE).
 */
class DeliveryScanTest {

	@Test
	void aDeliveryScanMadeAtAnyMillisecondIsFoundAndChangedByItsKey() throws Exception {
		RunningServer.admin();
		// The scan procedures are taken straight from the application context and run on the
		// server's own transaction, not through the remote proxy.
		IPDDeliveryScan pdDeliveryScan = Main.applicationContext.getBean(IPDDeliveryScan.class);
		// the last half of a second: a store that rounds it would put the scan in the next second
		Timestamp scanTime = Timestamp.valueOf("2026-12-14 10:00:00.700");
		// Every link uses 22401, so the row is found again below by UNIQUEITEM_LINK_ID alone.
		DeliveryScan made = new DeliveryScan();
		made.setBusinessUnit(new BusinessUnit(1));
		made.setScanTimeStamp(scanTime);
		made.setUniqueItemLink(new UniqueItemLink(22401));
		made.setCustomerLink(new CustomerLink(22401));
		made.setDistributionPointLink(new DistributionPointLink(22401));
		made.setProductLink(new ProductLink(22401));
		made.setSizeDefinitionLink(new SizeDefinitionLink(22401));
		made.setFinishingMethod(new FinishingMethod(22401));
		made.setBatchnumber("7");
		// One transaction serves the create, the load and the store, and it is released in finally
		// whatever fails.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			pdDeliveryScan.create(trans, made);
			// After the commit, the row is in the table with its time cut to the second, before it
			// is looked up again.
			trans.commit();

			// found again by the time the scan procedures hold
			DeliveryScan found = new DeliveryScan();
			found.setBusinessUnit(new BusinessUnit(1));
			// The lookup is given the full time with its 700 ms, so it finds the row only if the
			// key match drops the milliseconds as the insert did.
			found.setScanTimeStamp(scanTime);
			found.setUniqueItemLink(new UniqueItemLink(22401));
			pdDeliveryScan.load(trans, found);
			// getBathcnumber is the getter as it is named; "7" shows that the scan made above was
			// the one found.
			assertEquals("7", found.getBathcnumber());
			// The loaded time comes back without its 700 ms, as the DATE column holds it.
			assertEquals(Timestamp.valueOf("2026-12-14 10:00:00"), found.getScanTimeStamp());

			// and changed by it
			made.setBatchnumber("8");
			// store gets the object that still has the millisecond time, so it must match the row
			// the same way load did, or nothing is changed.
			pdDeliveryScan.store(trans, made);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select SCANTIMESTAMP, BATCHNUMBER from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 22401")) {
			rs.next();
			// Read straight from the table: the second was cut, not rounded up to the next one,
			// and store changed the batch number.
			assertEquals(Timestamp.valueOf("2026-12-14 10:00:00"), rs.getTimestamp(1));
			assertEquals("8", rs.getString(2));
		}
	}

	/** A delivery scan of a product is found by the product alone: the other filters (-1) are left out. */
	@Test
	void aDeliveryScanIsFoundByItsProductAlone() throws Exception {
		RunningServer.admin();
		IPDDeliveryScan pdDeliveryScan = Main.applicationContext.getBean(IPDDeliveryScan.class);
		DeliveryScan made = new DeliveryScan();
		made.setBusinessUnit(new BusinessUnit(1));
		made.setScanTimeStamp(Timestamp.valueOf("2026-12-14 11:00:00"));
		made.setUniqueItemLink(new UniqueItemLink(61101));
		made.setCustomerLink(new CustomerLink(61101));
		made.setDistributionPointLink(new DistributionPointLink(61101));
		made.setProductLink(new ProductLink(61101));
		made.setSizeDefinitionLink(new SizeDefinitionLink(61101));
		made.setFinishingMethod(new FinishingMethod(61101));
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			pdDeliveryScan.create(trans, made);
			trans.commit();
			// Each -1 leaves its filter out, so product 61101 is the only criterion.
			assertTrue(pdDeliveryScan.existsDeliveryScanforProduct(trans, 61101, -1, -1, -1));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
