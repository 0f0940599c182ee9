/*
 * Subclasses fix the directory setting, date pattern and separator through the constructor.
 * importCounts then walks the directory's files in sorted order, splits and parses each line, and
 * hands every ID code to countItem. countItem resolves the garment and its distribution point
 * through the IPD data objects and records the count. One Transaction is shared by all of this
 * work and is committed once per file, before that file is renamed.
 */
package obvatia.bl.delivery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;

/**
 * Imports stock counts from files: every file in the directory of a system setting of the
 * process's plant holds one counted garment a line, "ID code" and "count date" split by a
 * separator. Each garment counts at its distribution point (else that of its wearer) on the
 * count date (see IPDInternetOrder.processImportStockCountTransaction). Lines that cannot be read
 * are logged and skipped; a read file is renamed to end in .DONE.
 */
abstract class StockCountFileImport extends MethodObject {

	private final Logger logger = Logger.getLogger(getClass());

	private final Session session;
	private final String directorySetting;
	private final String datePattern;
	private final String separator;

	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDInternetOrder pdInternetOrder;

	/**
	 * The files are found in the directory of the setting directorySetting; their count dates
	 * follow datePattern, and separator (a regular expression) splits their lines.
	 */
	StockCountFileImport(Session session, String directorySetting, String datePattern, String separator) {
		super();
		this.session = session;
		this.directorySetting = directorySetting;
		this.datePattern = datePattern;
		this.separator = separator;
	}

	void importCounts(Transaction trans, PlantProcess plantprocess) throws Exception {
		String dir = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), directorySetting);
		// Only plain files are listed, so subdirectories are skipped.
		File[] files = new File(dir).listFiles(File::isFile);
		// listFiles returns null when the setting does not name a readable directory; the import
		// then does nothing.
		if (files == null) {
			return;
		}
		// Sorting processes files in path order, so with a.txt and b.txt the counts of a.txt are
		// committed first.
		Arrays.sort(files);
		SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
		// Strict parsing turns a date with month 13 or day 32 into a ParseException, so that line
		// is skipped instead of being rolled over.
		dateFormat.setLenient(false);
		for (File file : files) {
			// Compared in upper case, so names ending in .done or .Done are skipped as well.
			if (file.getName().toUpperCase().endsWith(".DONE")) {
				continue;
			}
			int counted = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				int lineNumber = 0;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					if (line.trim().length() == 0) {
						continue;
					}
					try {
						// The -1 limit keeps trailing empty fields. A line without the separator
						// yields one field, so reading fields[1] throws
						// ArrayIndexOutOfBoundsException, which is caught below. Fields after the
						// second are ignored.
						String[] fields = line.split(separator, -1);
						Date countDate = new Date(dateFormat.parse(fields[1].trim()).getTime());
						if (countItem(trans, fields[0].trim(), countDate)) {
							counted++;
						} else {
							logger.warn(file.getName() + " line " + lineNumber + ": garment not in the database: " + fields[0].trim());
						}
					} catch (java.text.ParseException | ArrayIndexOutOfBoundsException e) {
						logger.warn(file.getName() + " line " + lineNumber + " cannot be read: " + line);
					}
				}
			} finally {
				reader.close();
			}
			// Commits after each whole file, so one file's counts stand even if a later file
			// fails. Any exception other than the two caught ones skips this commit and leaves the
			// file unrenamed.
			trans.commit();
			// Renamed only after the commit, so a failing commit leaves the file in place for the
			// next run.
			file.renameTo(new File(file.getPath() + ".DONE"));
			logger.info(counted + " stock counts imported from " + file.getPath());
		}
	}

	/**
	 * Counts the garment of the ID code at its distribution point; false when there is no such
	 * garment outside the pool.
	 */
	private boolean countItem(Transaction trans, String idCode, Date countDate) throws Exception {
		long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, true, false);
		// An ID code with no ID, or whose item has no non-pool record, counts as not found and is
		// logged by importCounts.
		if (uniqueItemID <= 0 || !pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
			return false;
		}
		UniqueItemNonPool uniqueItem = new UniqueItemNonPool(uniqueItemID);
		pdUniqueItemNonPool.load(trans, uniqueItem);
		DistributionPoint dp;
		// A positive distribution point ID on the item is loaded in full. Otherwise the point
		// comes from the wearer's employment, and only its ID is carried into a new
		// DistributionPoint.
		if (uniqueItem.getDistributionPointID() > 0) {
			dp = new DistributionPoint(uniqueItem.getDistributionPointID());
			pdDistributionPoint.load(trans, dp);
		} else {
			dp = new DistributionPoint(uniqueItem.getWearerEmployment().getDistributionPoint().getID());
		}
		pdInternetOrder.processImportStockCountTransaction(trans, uniqueItem, dp, countDate, null, null);
		return true;
	}
}
