/*
 * importSoilScan reads the folder setting of the process's plant and walks the sorted file list,
 * calling pdScan for each file inside the one shared transaction. It commits or rolls back per
 * file, so a failed file never undoes the files imported before it. Each file's outcome and a
 * final count go to the scheduled process log of the run.
 */
package obvatia.bl.scan;

import java.io.File;
import java.util.Arrays;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled import of soil scan files: every file in the plant's soil scan folder (system
 * setting SOILSCANIMPORTDIR) is handed to the database procedure ImportSoilScan, in the order of
 * the file names, and then moved to the folder's subfolder Processed.
 */
public class InterfaceSoilScan extends MethodObject
{
	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	private transient IPDScan pdScan;

	public InterfaceSoilScan(Session session, Transaction trans, PlantProcess plantProcess)
	{
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public Session getSession()
	{
		return session;
	}

	public void importSoilScan() throws ServerArchipelException
	{
		// The log takes the process's log job ID, or -1 when the process has no log job.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "_Ok", 0, plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		String folderName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "SOILSCANIMPORTDIR");
		File folder = folderName == null ? null : new File(folderName);
		// A missing setting or a path that is not a directory is logged at level 3 and ends the
		// run with nothing imported.
		if (folder == null || !folder.isDirectory())
		{
			log.addMessageLinePlusNewLine("Soil scan import folder not found: " + folderName, 3);
			return;
		}
		File[] files = folder.listFiles();
		// listFiles returns null when the folder cannot be read; the run then ends without any log
		// line.
		if (files == null)
			return;
		// File ordering compares path names as text, so "scan10" comes before "scan2".
		Arrays.sort(files);
		File processed = new File(folder, "Processed");
		int imported = 0;
		for (File file : files)
		{
			// Subfolders, Processed among them, are skipped.
			if (!file.isFile())
				continue;
			try
			{
				pdScan.callImportSoilScan(trans, plantProcess.getPlant(), file.getAbsolutePath());
				// the imported rows belong to the file's import; they are committed before the file is moved
				trans.commit();
				if (!processed.isDirectory())
					processed.mkdirs();
				// The rows are already committed here, so a file that cannot be moved stays in the
				// folder and is handed to the procedure again on the next run.
				if (!file.renameTo(new File(processed, file.getName())))
					log.addMessageLinePlusNewLine("File " + file.getName() + " imported, but it could not be moved to " + processed.getPath(), 2);
				log.addMessageLinePlusNewLine("File " + file.getName() + " imported");
				imported++;
			}
			catch (Exception e)
			{
				// A failure in the procedure or in the commit lands here; the rollback drops only
				// this file's rows, and the loop goes on with the next file.
				trans.rollback();
				ExceptionHandlerServer.handleWithLogOnly(e, "Soil scan import of " + file.getName() + " failed");
				log.addMessageLinePlusNewLine("File " + file.getName() + " not imported: " + e.getMessage(), 3);
			}
		}
		log.addMessageLinePlusNewLine(imported + " soil scan files imported");
	}
}
