/*
 * removeWebSrvLog reads the retention days of the process's plant, deletes the older rows in the
 * caller's transaction and commits it. On any failure the transaction is rolled back and the
 * exception goes to ExceptionHandlerServer. The statement is closed in every case.
 */
package obvatia.bl.delivery;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The log of the BOS web service calls (WEBSERVICELOG). The scheduled clean-up removes the
 * entries older than the number of days of system setting WEBSRVLOGRETENTIONDAYS of the
 * process's plant and commits.
 */
public class InterfaceBOSWebSrv extends MethodObject {

	private static final Logger logger = Logger.getLogger(InterfaceBOSWebSrv.class);

	/**
	 * Milliseconds in a day: 86,400,000.
	 */
	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

	private final Session session;

	public InterfaceBOSWebSrv(Session session) {
		super();
		this.session = session;
	}

	public void removeWebSrvLog(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		int days = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "WEBSRVLOGRETENTIONDAYS");
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from WEBSERVICELOG where CREATIONTIMESTAMP < ?");
			// ONE_DAY is a long, so days is widened before multiplying and cannot overflow int; 30
			// days gives a cut-off 2,592,000,000 ms before now. With 0 days, every row older than
			// now is deleted.
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - days * ONE_DAY));
			int removed = stmt.executeUpdate();
			trans.commit();
			logger.info(removed + " web service log entries older than " + days + " days removed");
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
