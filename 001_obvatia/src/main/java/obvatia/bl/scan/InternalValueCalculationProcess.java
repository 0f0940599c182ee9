/*
 * runProcess sets the run's date, week year, week and counters, then passes itself to PDUniqueItem
 * and PDNonUniqueItem, which call processUniqueItem or processNonUniqueItem back for each item.
 * Those callbacks read the shared run state and write through storeHistory, so they give sensible
 * results only when called from within runProcess. Failure lines are gathered in an in-memory
 * writer and added to the log in one piece after all items.
 */
package obvatia.bl.scan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDCostPriceListPerPlant;
import obvatia.dal.scan.IPDInternalValueHistory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The scheduled internal value calculation of a plant: for every unique item in circulation or on
 * stock and every non-unique item of the plant, the internal value percentage of this week is
 * stored (INTERNALVALUEHISTORY); the status quo processing multiplies it with the cost price.
 * The percentage starts at the internal value percentage of the item's quality grade (100 for an
 * item without grade) and goes down linearly over the internal value weeks of the residual value
 * scheme of the item's contract line, counted from the weeks the item was in circulation.
 */
public class InternalValueCalculationProcess extends MethodObject
{
	private final Session session;
	private final PlantProcess plantProcess;

	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDNonUniqueItem pdNonUniqueItem;
	private transient IPDCostPriceListPerPlant pdCostPriceListPerPlant;
	private transient IPDInternalValueHistory pdInternalValueHistory;

	/**
	 * Run state is reset at the start of each runProcess and read by the callbacks: processed
	 * counts stored rows, and failed counts items skipped for a batch error.
	 */
	private Date today;
	private int year;
	private int week;
	private long inCirculationStatusID;
	private int processed;
	private int failed;

	public InternalValueCalculationProcess(Session session, PlantProcess plantProcess)
	{
		super();
		this.session = session;
		this.plantProcess = plantProcess;
	}

	/**
	 * Runs the calculation for the plant of the process in the transaction; its log goes to the
	 * process's log job.
	 */
	public void runProcess(Transaction trans) throws ServerArchipelException
	{
		long plantID = plantProcess.getPlant().getID();
		today = new Date(System.currentTimeMillis());
		// Year and week are both taken from the same date through the week helpers, so together
		// they name one week.
		year = ABSUtil.getYearNumberOfWeek(today);
		week = ABSUtil.getWeekNumber(today);
		processed = 0;
		failed = 0;
		// The log takes the process's log job ID, or -1 when the process has no log job.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "_Ok", 0, plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		// Processing lines are written as UTF-8 into a memory buffer, not straight to the log.
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		OutputStreamWriter logProcessing = new OutputStreamWriter(lines, StandardCharsets.UTF_8);
		try
		{
			ArrayList<CostPriceListPerPlant> priceLists = getValidPriceLists(trans, plantID);
			// With no valid cost price list nothing is stored at all, not even for non-unique
			// items.
			if (priceLists.isEmpty())
			{
				log.addMessageLinePlusNewLine("No cost price list of plant " + plantProcess.getPlant().getCode() + " is valid today; no internal values calculated");
				return;
			}
			// The ID of status code 20 is kept because processUniqueItem compares each item's
			// status with it.
			Status inCirculation = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
			inCirculationStatusID = inCirculation.getID();
			Status onStock = new Status(AppServer.getInstance().getStatusID("UI", "10", session.getLocale()));
			// Items in circulation are handled first, then items on stock, then non-unique items;
			// each PD call hands every item back to this object.
			pdUniqueItem.processAllUniqueItemsForInternalValue(logProcessing, trans, inCirculation, plantID, priceLists, this);
			pdUniqueItem.processAllUniqueItemsForInternalValue(logProcessing, trans, onStock, plantID, priceLists, this);
			pdNonUniqueItem.processAllNonUniqueItemsForInternalValue(logProcessing, trans, plantID, priceLists, this);
			logProcessing.flush();
			String text = new String(lines.toByteArray(), StandardCharsets.UTF_8);
			// Nothing is added when the buffer stayed empty.
			if (text.length() > 0)
				log.addMessageLine(text);
			log.addMessageLinePlusNewLine("Internal values calculated for week " + week + " of " + year + ": " + processed + " items, " + failed + " items failed");
		}
		catch (IOException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The cost price lists of the plant that are valid today.
	 */
	private ArrayList<CostPriceListPerPlant> getValidPriceLists(Transaction trans, long plantID) throws ServerArchipelException
	{
		// Selects every list of the plant; the loop below checks validity.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, Long.valueOf(plantID), 9);
		ArrayList all = pdCostPriceListPerPlant.getCollection(trans, sc);
		ArrayList<CostPriceListPerPlant> valid = new ArrayList<CostPriceListPerPlant>();
		if (all != null)
		{
			for (Object o : all)
			{
				CostPriceListPerPlant cpl = (CostPriceListPerPlant) o;
				// Both ends are inclusive and a null date is open: a list ending today is valid,
				// while one starting tomorrow is not.
				if ((cpl.getStartDate() == null || ABSUtil.compareSQLDates(cpl.getStartDate(), today) <= 0)
						&& (cpl.getEndDate() == null || ABSUtil.compareSQLDates(cpl.getEndDate(), today) >= 0))
					valid.add(cpl);
			}
		}
		return valid;
	}

	/**
	 * Stores this week's internal value percentage of the unique item (PDUniqueItem loaded its
	 * fixed info, quality grade and residual value scheme; a batch number holds the error of a
	 * customer that could not be found).
	 */
	public void processUniqueItem(OutputStreamWriter logProcessing, Transaction trans, UniqueItemPool ui, ArrayList<CostPriceListPerPlant> priceLists)
			throws ServerArchipelException, IOException
	{
		// A set batch number counts the item as failed and logs its primary ID, a tab and the
		// batch number; no history row is stored for it.
		if (ui.getBatchNumber() != null)
		{
			failed++;
			logProcessing.write(ui.getPrimaryID() + "\t" + ui.getBatchNumber() + System.lineSeparator());
			return;
		}
		UniqueItemFixedInfo fixedInfo = ui.getUniqueItemFixedInfo();
		QualityGrade grade = fixedInfo.getQualityGrade();
		double percentage = grade != null ? grade.getInternalValuePercentage() : 100d;
		int daysInCirculation = fixedInfo.getDaysInCircPrevIssue();
		// an item in circulation adds the days since its last issue
		if (ui.getStatus() != null && ui.getStatus().getID() == inCirculationStatusID && fixedInfo.getLastIssueDate() != null)
			daysInCirculation += ABSUtil.getDaysBetween(fixedInfo.getLastIssueDate(), today);
		ResidualValueScheme rvs = ui.getResidualValueScheme();
		// Without a scheme, or with zero internal value weeks, the grade percentage is stored
		// unchanged.
		if (rvs != null && rvs.getInternalValueMaxWeeks() > 0)
		{
			// Example: grade 80, 70 stored days and issued 14 days ago gives 84 days, which is 12
			// weeks; with 48 weeks, 80 × (1 − 12/48) = 60.
			double weeks = daysInCirculation / 7.0;
			// The factor is clamped at 0, so an item past its weeks stores 0 rather than a
			// negative value.
			percentage = percentage * Math.max(0d, 1d - weeks / rvs.getInternalValueMaxWeeks());
		}
		// The value is rounded to four decimals, and the non-unique item ID is -1.
		storeHistory(trans, ui.getID(), -1, ABSUtil.round(percentage, 4));
	}

	/**
	 * Stores this week's internal value percentage of the non-unique item: a non-unique item has
	 * no grade and no scheme of its own, so it keeps its full value.
	 */
	public void processNonUniqueItem(OutputStreamWriter logProcessing, Transaction trans, NonUniqueItem nu, ArrayList<CostPriceListPerPlant> priceLists)
			throws ServerArchipelException, IOException
	{
		// Stored as 100, with unique item ID -1.
		storeHistory(trans, -1, nu.getID(), 100d);
	}

	private void storeHistory(Transaction trans, long uniqueItemID, long nonUniqueItemID, double percentage) throws ServerArchipelException
	{
		// Removing this week's row first makes a second run in the same week replace the value
		// instead of adding a duplicate.
		pdInternalValueHistory.removeForItemAndWeek(trans, uniqueItemID, nonUniqueItemID, year, week);
		InternalValueHistory ivh = new InternalValueHistory();
		ivh.setUniqueItemID(uniqueItemID);
		ivh.setNonUniqueItemID(nonUniqueItemID);
		ivh.setPercentage(percentage);
		ivh.setYear(year);
		ivh.setWeek(week);
		pdInternalValueHistory.create(trans, ivh);
		processed++;
	}
}
