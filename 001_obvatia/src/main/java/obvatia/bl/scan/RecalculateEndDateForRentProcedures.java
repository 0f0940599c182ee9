/*
 * Runs the end-date recalculation as a callback object. doRecalculate stores the log writer and
 * simulation flag in fields, then passes itself to the data layer, which feeds garments back to
 * processOneUniqueItem. processOneUniqueItem reads those fields, so they must be set before any
 * garment arrives, and it counts each garment into processed. The count is logged once the data
 * layer returns.
 */
package obvatia.bl.scan;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Types;
import obvatia.bl.MethodObject;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.apache.log4j.Logger;

/**
 * Recalculates the end date of the full rent of the personal garments in the given ranges (the
 * date of their last issue plus the calculation weeks of the residual value scheme of their
 * contract line): PDUniqueItem.recalculateEndDateForRent selects the garments whose end date
 * changes and hands each to processOneUniqueItem, which stores the new date and writes a log line.
 */
public class RecalculateEndDateForRentProcedures extends MethodObject
{
	private static final Logger logger = Logger.getLogger(RecalculateEndDateForRentProcedures.class);

	/**
	 * Transient, so these data-layer handles are left out when the object is serialized, unlike
	 * log, simulation and processed.
	 */
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	private OutputStreamWriter log;
	private boolean simulation;
	/**
	 * Only initialize resets this counter and doRecalculate does not, so a second run on the same
	 * instance without initialize adds to the previous count.
	 */
	private int processed;

	public RecalculateEndDateForRentProcedures()
	{
		super();
	}

	/**
	 * Runs the recalculation for the customer numbers (-1: all), product and size codes (null:
	 * all), the last issue dates (null: all) and the residual value scheme (-1: the one of each
	 * garment's contract line). A simulation only writes the log lines of what would change.
	 */
	public void doRecalculate(Transaction trans, OutputStreamWriter log, long minCustomer, long maxCustomer, String minProduct,
			String maxProduct, String minSize, String maxSize, Date minDate, Date maxDate, boolean simulation, long residualValueSchemeID)
			throws ServerArchipelException
	{
		this.log = log;
		this.simulation = simulation;
		try
		{
			pdUniqueItem.recalculateEndDateForRent(trans, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, minDate, maxDate,
					residualValueSchemeID, this);
		}
		catch (IOException e)
		{
			// An IOException from the query or a log write goes to ExceptionHandlerServer. Unless
			// handle throws, the summary below still runs and reports the garments counted so far.
			ExceptionHandlerServer.handle(e);
		}
		logger.info("End date of full rent recalculated for " + processed + " garments" + (simulation ? " (simulation)" : ""));
	}

	/**
	 * Starts a run; the size is the fetch size of the garments' query.
	 */
	public void initialize(int size)
	{
		processed = 0;
	}

	/**
	 * Stores the recalculated end date of the full rent of the garment (its fixed info holds the
	 * new date) and writes its log line.
	 */
	public void processOneUniqueItem(Transaction trans, UniqueItemNonPool ui) throws ServerArchipelException, IOException
	{
		Date endDate = ui.getUniqueItemFixedInfo().getEndDateFullRent();
		// In a simulation the database update is skipped, but the counter and the log line still
		// follow, so the summary reports how many garments would change.
		if (!simulation)
		{
			// Sets ENDDATEFULLRENT on the UNIQUEITEMFIXEDINFO row whose UNIQUEITEM_ID equals the
			// garment's ID, passing Types.DATE as the SQL type of the value.
			pdUniqueItemFixedInfo.updateColumn(trans, "UNIQUEITEMFIXEDINFO", "UNIQUEITEM_ID", ui.getID(), "ENDDATEFULLRENT", endDate, Types.DATE);
		}
		processed++;
		if (log != null)
		{
			// Writes a tab-separated line: customer number, wearer number, product, size and
			// finishing method codes, primary ID and end date, ended by the platform line
			// separator. A null anywhere in these call chains throws NullPointerException.
			log.write(ui.getWearerEmployment().getWearer().getCustomer().getNumber() + "\t" + ui.getWearerEmployment().getWearer().getWearerNumber() + "\t"
					+ ui.getProduct().getCode() + "\t" + ui.getSizeDefinition().getCode() + "\t" + ui.getFinishingMethod().getCode() + "\t"
					+ ui.getPrimaryID() + "\t" + endDate + System.getProperty("line.separator"));
		}
	}
}
