/*
 * A single shared logger, obtained through getInstance(), that connection wrappers call on each
 * event. It starts disabled and writes at info level only after setEnabled(true).
 */
package obvatia.dal.transactiondebug;

import obvatia.dal.Transaction;

import org.apache.log4j.Logger;

/**
 * Writes what happens to the transactions' connections (open, commit, rollback, close) to the
 * log category "transactiondebug", with the transaction and where it was opened, while enabled.
 */
public class TransactionDebugLogger
{
	private static final TransactionDebugLogger instance = new TransactionDebugLogger();
	private static final Logger log = Logger.getLogger("transactiondebug");

	/**
	 * Volatile, so a switch made on one thread is seen at once by threads that are logging.
	 */
	private volatile boolean enabled = false;

	private TransactionDebugLogger()
	{
	}

	public static TransactionDebugLogger getInstance()
	{
		return instance;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void log(Transaction trans, String event)
	{
		if (enabled)
			log.info(event + " " + ((trans == null) ? "" : trans.getUniqueID() + " " + trans.getStackTrace()));
	}
}
