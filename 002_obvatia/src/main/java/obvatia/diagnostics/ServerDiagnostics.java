package obvatia.diagnostics;

import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * The server's part of a diagnostics session that a client starts (IAppServerMgr.startDiagnostics):
 * thread and heap dumps at the beginning and the end, the transaction log while it runs, the system
 * settings; when it stops (by the client or when its time has run out) the files go into the archive
 * Diagnostics.getDiagnosticsFileZipName(id) in the server's log folder, which the client fetches.
 */
public class ServerDiagnostics implements Stoppable {

	private static final Logger logger = Logger.getLogger(ServerDiagnostics.class);

	private static ServerDiagnostics instance = null;

	private boolean started = false;
	private String id = "";
	private String user;
	private Timer timer;
	private boolean threadStart;
	private boolean heapStart;
	private boolean transactionLogStart;
	private List<String> files = new ArrayList<String>();

	private ServerDiagnostics() {
	}

	public static synchronized ServerDiagnostics getInstance() {
		if (instance == null) {
			instance = new ServerDiagnostics();
		}
		return instance;
	}

	public synchronized void start(String id, String user, long duration, boolean threadStart, boolean heapStart,
			boolean transactionLogStart, boolean scansLoggingStart, boolean exportSystemSettings, TransactionDebugParameters tdp) {
		if (this.started) {
			return;
		}
		this.started = true;
		this.id = id;
		this.user = user;
		this.threadStart = threadStart;
		this.heapStart = heapStart;
		this.transactionLogStart = transactionLogStart;
		this.files = new ArrayList<String>();
		String logFolder = ABSFolders.getInstance().getLogFolder();
		logger.info("Diagnostics " + id + " started by " + user + " for " + duration + " s");

		if (threadStart) {
			this.threadDump(logFolder + "threaddump-server-" + id + "-begin.tdump");
		}
		if (heapStart) {
			this.heapDump(logFolder + "heapdump-server-" + id + "-begin.hprof");
		}
		if (exportSystemSettings) {
			this.exportSystemSettings(logFolder + "systemsettings-" + id + ".properties");
		}
		if (transactionLogStart) {
			TransactionDebugLogger.getInstance().setEnabled(true);
		}
		this.timer = new Timer(duration, this);
		this.timer.start();
	}

	public synchronized void stop() {
		if (!this.started) {
			return;
		}
		String logFolder = ABSFolders.getInstance().getLogFolder();
		if (this.transactionLogStart) {
			TransactionDebugLogger.getInstance().setEnabled(false);
		}
		if (this.timer != null) {
			this.timer.requestStop();
			this.timer = null;
		}
		if (this.threadStart) {
			this.threadDump(logFolder + "threaddump-server-" + this.id + "-end.tdump");
		}
		if (this.heapStart) {
			this.heapDump(logFolder + "heapdump-server-" + this.id + "-end.hprof");
		}

		// the server's log files go into the archive too, and stay
		List<String> all = new ArrayList<String>(this.files);
		Enumeration appenders = Logger.getRootLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
				all.add(((FileAppender) appender).getFile());
			}
		}
		try {
			ABSUtil.zipFiles(all, logFolder + Diagnostics.getDiagnosticsFileZipName(this.id));
			for (String f : this.files) {
				new File(f).delete();
			}
		} catch (Exception e) {
			logger.error("Diagnostics files not archived", e);
		}
		logger.info("Diagnostics " + this.id + " of " + this.user + " stopped");
		this.started = false;
	}

	public boolean isStarted() {
		return this.started;
	}

	private void threadDump(String fileName) {
		try {
			Diagnostics.createThreadDump(fileName);
			this.files.add(fileName);
		} catch (Exception e) {
			logger.error("No thread dump " + fileName, e);
		}
	}

	private void heapDump(String fileName) {
		try {
			Diagnostics.createHeapDump(fileName, false);
			this.files.add(fileName);
		} catch (Exception e) {
			logger.error("No heap dump " + fileName, e);
		}
	}

	/**
	 * The system settings of every plant, as plant code.setting code = value.
	 */
	private void exportSystemSettings(String fileName) {
		try {
			Hashtable<Plant, Hashtable<String, SystemSettingMin>> settings = AppServer.getInstance().getSystemSettingsList();
			Properties p = new Properties();
			if (settings != null) {
				for (Map.Entry<Plant, Hashtable<String, SystemSettingMin>> plant : settings.entrySet()) {
					for (Map.Entry<String, SystemSettingMin> s : plant.getValue().entrySet()) {
						Object value = s.getValue() == null ? null : s.getValue().getValue();
						p.setProperty(plant.getKey().getCode() + "." + s.getKey(), value == null ? "" : value.toString());
					}
				}
			}
			try (OutputStream out = new FileOutputStream(fileName)) {
				p.store(out, "System settings, diagnostics " + this.id);
			}
			this.files.add(fileName);
		} catch (Exception e) {
			logger.error("System settings not exported", e);
		}
	}
}
