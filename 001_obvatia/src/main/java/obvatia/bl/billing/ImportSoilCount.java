/*
 * Reads the soil count files of a plant's import directory and creates soil counts and their lines
 * from them, one database commit per file. The files are handled in name order. Each file's lines
 * are grouped by batch number and distribution point ID, so one soil count is created per pair and
 * every line is added to it. A file that fails is rolled back and left in place. A file that
 * succeeds is renamed with a .done suffix so that later runs skip it.
 */
package obvatia.bl.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Imports the soil count files of a plant from its SOILCOUNTIMPORTDIR. Every line of a file
 * ("batch number;distribution point ID;customer product line ID;counted quantity") adds a counted
 * line to the soil count of its batch and distribution point (one per file); a file read is
 * renamed to <name>.done.
 */
public class ImportSoilCount extends MethodObject {

	private static final String SEPARATOR = ";";

	private final Session session;

	/**
	 * These create the soil count and soil count line rows within the transaction the caller
	 * passes in.
	 */
	private transient IPDSoilCount pdSoilCount;
	private transient IPDSoilCountLine pdSoilCountLine;

	private ImportSoilCount(Session session) {
		super();
		this.session = session;
	}

	public static ImportSoilCount getInstance(Session session) {
		return new ImportSoilCount(session);
	}

	public void importSoilCountFiles(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		// The log is closed with end on both return paths, after the empty directory case and
		// after the loop.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		String importDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "SOILCOUNTIMPORTDIR");
		// A missing or blank setting, or a path that cannot be listed, gives null here and is
		// handled as "no files". Names ending in .done are excluded regardless of case.
		File[] files = (importDir == null || importDir.trim().length() == 0) ? null
				: new File(importDir.trim()).listFiles((dir, name) -> !name.toLowerCase().endsWith(".done"));
		if (files == null || files.length == 0) {
			log.addMessageLinePlusNewLine("No soil count files to import");
			log.end();
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			int lines = 0;
			// The map is new for each file, so the same batch and distribution point in two files
			// produces two soil counts.
			HashMap<String, SoilCount> soilCounts = new HashMap<String, SoilCount>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// The -1 limit keeps trailing empty fields. Lines with fewer than four fields
					// or a blank distribution point ID, including empty lines, are skipped
					// silently and not counted.
					String[] fields = line.split(SEPARATOR, -1);
					if (fields.length < 4 || fields[1].trim().length() == 0)
						continue;
					String batchNumber = fields[0].trim();
					long distributionPointID = Long.parseLong(fields[1].trim());
					String key = batchNumber + SEPARATOR + distributionPointID;
					SoilCount soilCount = soilCounts.get(key);
					if (soilCount == null) {
						soilCount = new SoilCount();
						soilCount.setBatchNumber(batchNumber);
						soilCount.setDistributionPoint(new DistributionPoint(distributionPointID));
						pdSoilCount.create(trans, soilCount);
						soilCounts.put(key, soilCount);
					}
					SoilCountLine soilCountLine = new SoilCountLine();
					soilCountLine.setSoilCount(soilCount);
					soilCountLine.setPlpc(new ProductListPerCustomer(Long.parseLong(fields[2].trim())));
					soilCountLine.setCountCustomer(Integer.parseInt(fields[3].trim()));
					pdSoilCountLine.create(trans, soilCountLine);
					lines++;
				}
				// Each file is committed on its own, so files committed earlier stay committed
				// when a later file fails.
				trans.commit();
			} catch (Exception e) {
				// A number that cannot be parsed, or a failed create, rolls back the whole file.
				// The file is not renamed, so the next run tries it again.
				trans.rollback();
				log.addMessageLinePlusNewLine("File " + file.getPath() + " not imported: " + e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
				continue;
			}
			file.renameTo(new File(file.getPath() + ".done"));
			log.addMessageLinePlusNewLine(lines + " soil count lines imported from " + file.getPath());
		}
		log.end();
	}
}
