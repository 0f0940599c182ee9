/*
 * Runs a plant's scheduled statement jobs through one StatementGenerator built on the session.
 * Finance charges come from one call; statements are generated and then exported from another.
 * Each call takes today from the system clock. Each call also reports progress through a new
 * listener that logs to the file named by the plant process, so the plant process's process must
 * be set when a run starts.
 */
package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * The scheduled statement run of a plant: the finance charges on the debts open from before
 * today, and the statements of all debtors as of today (printed to a file, and exported where
 * the company exports them), by the StatementGenerator.
 */
public class StatementGeneratorProcess {

	private final Session session;
	private final PlantProcess plantProcess;
	private final StatementGenerator statementGenerator;

	public StatementGeneratorProcess(Session session, PlantProcess plantProcess) {
		this.session = session;
		this.plantProcess = plantProcess;
		// One generator is made per process object and serves both runs.
		this.statementGenerator = new StatementGenerator(session);
	}

	public void generateFinanceCharges(Transaction trans) throws ServerArchipelException {
		// Today is a java.sql.Date built from the current system time, so the date is that of the
		// server's clock when the call is made.
		statementGenerator.generateFinanceCharges(createProgressListener(), new Date(System.currentTimeMillis()));
	}

	public void generatePrintAndExportStatements(Transaction trans) throws ServerArchipelException {
		// Today is read once and passed as both dates below, so the two dates are always equal
		// even if the run crosses midnight.
		Date today = new Date(System.currentTimeMillis());
		ProxyCallbackProgressListenerWithLogger proxyPL = createProgressListener();
		try {
			// all debtors, sorted on number, without the ones with a zero balance
			statementGenerator.generateStatementsOnTrans(trans, proxyPL, 1, today, today, 0L, 0L, -1L, false, null, null, -1L, -1L);
			// The export is reached only when generation returned without throwing. It uses the
			// same transaction and listener, so its progress goes to the same log.
			statementGenerator.exportStatementsForAMM(trans, proxyPL, null);
		} catch (ServerArchipelException e) {
			// A ServerArchipelException passes through unchanged, so callers see the generator's
			// own error.
			throw e;
		} catch (Exception e) {
			// Any other exception is rewrapped, keeping only its message.
			throw new ServerArchipelException(e.getMessage(), "");
		}
	}

	/**
	 * A new listener is built at each call, reading the log file name from the plant process at
	 * that moment.
	 */
	private ProxyCallbackProgressListenerWithLogger createProgressListener() {
		return new ProxyCallbackProgressListenerWithLogger(null, "", plantProcess.getProcess().getLogFileName(), session);
	}
}
