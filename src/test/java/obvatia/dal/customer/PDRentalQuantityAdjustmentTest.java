package obvatia.dal.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;

/** The rental quantity adjustments of a packing note, as cancelling the note removes them. */
class PDRentalQuantityAdjustmentTest {

	/** Cancelling packing note 661 removes its own adjustment and keeps those of notes 6610 and 1661. */
	@Test
	void onlyTheAdjustmentsOfTheCancelledNoteAreDeleted() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, REMARK) values (76601, 76601, DATE '2026-03-01', 2, '661')");
			st.execute("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, REMARK) values (76602, 76601, DATE '2026-03-02', 3, '6610')");
			st.execute("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, REMARK) values (76603, 76601, DATE '2026-03-03', 4, '1661')");
		}
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDRentalQuantityAdjustment.class).deleteRelatedRQAperPN(trans, 661);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*), sum(RENTALQTYADJUSTMENT_ID) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 76601")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
			assertEquals(76602 + 76603, rs.getLong(2));
		}
	}
}
