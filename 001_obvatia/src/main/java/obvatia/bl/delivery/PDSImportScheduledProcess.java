/*
 * importPDS reads the directory from the plant setting, lists the names that do not end in .DONE
 * and handles them in sorted order. For each regular file it reads the records, updates the lines
 * through the shared Transaction, commits, renames and logs a count. The Transaction is the one
 * given to the constructor for all files, and each file gets its own commit, so a file's updates
 * are committed before the next file is opened.
 */
package obvatia.bl.delivery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteLine;

/**
 * The scheduled import of what the route assistant (PDS) delivered, the answer to
 * ExportPDSProcedure: every file in the directory of system setting PDSIMPORTDIR of the
 * process's plant holds one record a line, "D;packing note line key;delivered quantity", and each
 * line gets the quantity as delivered. Other records are skipped; with logging each record read
 * is logged. Each file is committed and renamed to end in .DONE.
 */
public class PDSImportScheduledProcess extends MethodObject {

	private static final Logger logger = Logger.getLogger(PDSImportScheduledProcess.class);

	private final Session session;
	private final Transaction trans;
	private final PlantProcess plantprocess;
	private final boolean logging;

	private IPDPackingNoteLine pdPackingNoteLine;

	public PDSImportScheduledProcess(Session session, Transaction trans, PlantProcess plantprocess, boolean logging) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantprocess = plantprocess;
		this.logging = logging;
	}

	public void importPDS() throws Exception {
		String dir = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PDSIMPORTDIR");
		// The filter upper-cases the name, so both x.done and x.DONE are left out.
		File[] files = new File(dir).listFiles((d, name) -> !name.toUpperCase().endsWith(".DONE"));
		// listFiles returns null when the path is not a readable directory, so a missing directory
		// ends the run without error.
		if (files == null) {
			return;
		}
		// File sorts by path name, so with names a1, a10 and a2 the order is a1, a10, a2.
		Arrays.sort(files);
		for (File file : files) {
			// Subdirectories pass the name filter, so they are skipped here.
			if (!file.isFile()) {
				continue;
			}
			int updated = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// A limit of -1 keeps trailing empty fields, so "D;12;" gives three fields;
					// its empty quantity then fails parseInt and is logged instead of being
					// dropped by the length check.
					String[] f = line.split(";", -1);
					if (f.length < 3 || !"D".equals(f[0].trim())) {
						continue;
					}
					try {
						// Both numbers are trimmed, so " 12 " parses. A non-number, or a quantity
						// beyond int range, throws NumberFormatException, and the record is
						// logged, skipped and left out of the count.
						long pnlID = Long.parseLong(f[1].trim());
						int delivered = Integer.parseInt(f[2].trim());
						pdPackingNoteLine.updateDeliveredQy(trans, false, delivered, pnlID, false);
						updated++;
						if (logging) {
							logger.info(file.getName() + ": line " + pnlID + " delivered " + delivered);
						}
					} catch (NumberFormatException e) {
						logger.warn(file.getName() + ": record cannot be read: " + line);
					}
				}
			} finally {
				// The close in finally runs even when the update throws. Any exception other than
				// NumberFormatException then leaves the method before the commit and rename, so
				// the file keeps its name and is listed again on the next run.
				reader.close();
			}
			trans.commit();
			file.renameTo(new File(file.getPath() + ".DONE"));
			// The count covers only records that reached the update, not every line read.
			logger.info(updated + " delivered quantities imported from " + file.getPath());
		}
	}
}
