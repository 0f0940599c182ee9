/*
 * Integration tests against a server that RunningServer provides; admin() or client() comes first
 * in each test so that a server is running. The first test attaches a capturing appender to the
 * "transactiondebug" log4j logger, switches ServerMgr logging on and off, and checks that the same
 * configuration call does or does not log. The second waits for the error log file in the
 * configured log folder. The third checks that releasing a server transaction closes its
 * connection.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import obvatia.InitLogger;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;

/** The server's logs: its error log, and the transaction log that the server window's Admin tool switches on. */
class AdminToolTest {

	@Test
	void enableLoggingSwitchesTheTransactionLogOnAndOff() throws Exception {
		RunningServer.admin();
		ArrayList<String> logged = new ArrayList<String>();
		// Collects the rendered message of every event, and needs no layout or cleanup.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("transactiondebug").addAppender(appender);
		try {
			// Enable Logging, General server log ticked: a client's call writes its transactions to the log
			ServerMgr.getInstance().enableLogging(true);
			RunningServer.admin().getConfigurationMgr().getAllSystemSettings(1, null, null, false);
			assertFalse(logged.isEmpty());
			// Logging goes off before the list is cleared, so anything logged by the second call
			// fails the check.
			ServerMgr.getInstance().enableLogging(false);
			logged.clear();
			RunningServer.admin().getConfigurationMgr().getAllSystemSettings(1, null, null, false);
			assertTrue(logged.isEmpty());
		} finally {
			// The appender is removed even when an assertion fails, so it cannot collect events in
			// later tests.
			Logger.getLogger("transactiondebug").removeAppender(appender);
		}
	}

	@Test
	void theErrorLogIsWrittenInTheLogFolderOfTheServersSettings() throws Exception {
		RunningServer.client();
		// Main gives the logger the LogFolder setting (a temporary folder, not the working folder's log)
		File log = new File(InitLogger.getLogFolder(), "ServerErrorLog.log");
		ExceptionHandlerServer.addToLogOnly("Error log of this server");
		// The file is polled up to 50 times at 100 ms, i.e. about 5 seconds, because it may appear
		// only after the call returns.
		for (int i = 0; i < 50 && !log.exists(); i++)
			Thread.sleep(100);
		assertTrue(log.exists());
	}

	@Test
	void aReleasedTransactionIsNoLeakToTheErrorLog() throws Exception {
		RunningServer.client();
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		Connection con = trans.getConnection();
		// Releasing through TransactionManager must close the connection obtained from the
		// transaction.
		TransactionManager.getInstance().releaseTransaction(trans);
		// what Transaction.finalize takes as released (else it logs a transaction "released through garbage collector")
		assertTrue(con.isClosed());
	}
}
