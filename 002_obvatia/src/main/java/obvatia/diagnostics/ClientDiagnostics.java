/*
 * Runs one diagnostics session that spans the client and, through the proxy app server, the
 * server. start derives a session id and the file names from it, takes the opening thread and heap
 * dumps, enables aspect logging, starts screen recording, asks the server to begin its own
 * diagnostics and arms a Timer with this object as its Stoppable. stop undoes these steps in turn,
 * takes the closing dumps, copies the server's archive into the local log folder and calls
 * zipDiagnosticFiles to bundle everything. All of this state lives in the one shared instance, so
 * stop depends on values that start set.
 */
package obvatia.diagnostics;

import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.diagnostics.aspectj.AspectUtils;
import obvatia.diagnostics.aspectj.OurLogger;
import obvatia.diagnostics.screencapture.Recorder;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class ClientDiagnostics implements Stoppable {
	/**
	 * Replaced in start by the run time from the debug parameters multiplied by 60, so a run time
	 * of 5 gives 300.
	 */
	private long maximumDuration = 300;

	/**
	 * Created lazily by the first getInstance call and shared by every caller afterwards.
	 */
	private static ClientDiagnostics instance = null;
	private String id = "";
	private boolean started = false;
	private Recorder recorder = null;
	private Timer timer = null;
	private String fileNameThreadDumpBegin;
	private String fileNameThreadDumpEnd;
	private String fileNameHeapDumpBegin;
	private String fileNameHeapDumpEnd;
	/**
	 * Capture switches. Client dumps, logs, recording and settings export default to on, and
	 * server dumps default to off. They are read again in stop and zipDiagnosticFiles, so set them
	 * before start and leave them unchanged until the session ends.
	 */
	private boolean serverHeapStart = false;
	private boolean clientHeapStart = true;
	private boolean serverThreadStart = false;
	private boolean clientThreadStart = true;

	private boolean transactionLogStart = true;
	private boolean movieStart = true;
	private boolean scansLogStart = true;
	private boolean exportSystemSettings = true;

	private ClientDiagnostics() {

	}

	public static ClientDiagnostics getInstance() {
		if (instance == null) {
			instance = new ClientDiagnostics();
		}
		return instance;
	}

	/**
	 * Returns false when no instance exists yet or no session is running.
	 */
	public static boolean isScansLoggingEnabled() {
		return instance != null && instance.isStarted()
				&& instance.getScansLogStart();
	}

	public void start(Workstation workstation, String user,
			TransactionDebugParameters tdp) throws Exception {

		// A second start while a session is running does nothing.
		if (started)
			return;

		// The flag is set before any work is done, and the catch below clears it again, so a
		// failed start can be retried.
		started = true;

		try {
		String logFolder = ABSFolders.getInstance().getUserLogFolder();

		// The workstation code plus the current date string. Every dump, recording and archive
		// name in the session is built from this id.
		id = workstation.getCode() + "-" + ABSUtil.getCurrentDateToString();
		fileNameThreadDumpBegin = logFolder + "threaddump-" + id + "-begin.tdump";
		fileNameThreadDumpEnd = logFolder + "threaddump-" + id + "-end.tdump";
		fileNameHeapDumpBegin = logFolder + "heapdump-" + id + "-begin.hprof";
		fileNameHeapDumpEnd = logFolder + "heapdump-" + id + "-end.hprof";

		AspectUtils.setLogFolder(logFolder);
		AspectUtils.setEnabled(true);

		if (clientThreadStart)
			Diagnostics.createThreadDump(fileNameThreadDumpBegin);
		if (clientHeapStart)
			Diagnostics.createHeapDump(fileNameHeapDumpBegin, false);

		if (movieStart) {
			recorder = new Recorder(logFolder, "screencapture-" + id);
			recorder.startRecord();
		}

		// Passed both to the server and to the Timer, so both sides use the same limit.
		maximumDuration = tdp.getTimeToRun() * 60;

		ProxyAppServer.getInstance().getAppServerMgr()
				.startDiagnostics(id, user, maximumDuration, serverThreadStart, serverHeapStart,
						transactionLogStart, scansLogStart, exportSystemSettings, tdp);

		// The Timer is given this object as its Stoppable.
		timer = new Timer(maximumDuration, this);
		timer.start();
		} catch (Exception e) {
			started = false;
			throw e;
		}
	}

	/**
	 * Returns at once when no session is running. Otherwise it clears started only after every
	 * step has finished.
	 */
	public synchronized void stop() throws Exception {
		if (!started)
			return;
		AspectUtils.setEnabled(false);

		if (movieStart)
			recorder.stopRecord();

		ProxyAppServer.getInstance().getAppServerMgr().stopDiagnostics();

		OurLogger.reset();

		// Asks the timer to stop so that it does not act on a session that is already over.
		timer.requestStop();

		if (clientThreadStart)
			Diagnostics.createThreadDump(fileNameThreadDumpEnd);
		if (clientHeapStart)
			Diagnostics.createHeapDump(fileNameHeapDumpEnd, false);

		// The server archive name comes from Diagnostics.getDiagnosticsFileZipName. It is fetched
		// from the server's log folder into the local user log folder, and then the server copy is
		// removed.
		String serverLogFolder = ProxyAppServer.getInstance().getAppServerMgr().getLogFolder();

		String serverDiagnosticsFile = Diagnostics.getDiagnosticsFileZipName(id);

		ProxyAppServer.getInstance()
				.getFile(serverLogFolder + serverDiagnosticsFile,
						ABSFolders.getInstance().getUserLogFolder() + serverDiagnosticsFile);
		
		ProxyAppServer.getInstance().getAppServerMgr().removeFile(serverLogFolder + serverDiagnosticsFile);

		// Must run after the fetch above so that the second archive pass finds the server archive
		// locally.
		zipDiagnosticFiles();

		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Works in two passes. The first zips the logs, recording, dumps and log4j files into the
	 * client archive. The second zips the client archive and the server archive into the global
	 * archive.
	 */
	protected void zipDiagnosticFiles() {
		String logFolder = ABSFolders.getInstance().getUserLogFolder();
		List<String> files = new ArrayList<String>();

		String aspectjLog = logFolder + "aspectj.log";
		files.add(aspectjLog);

		String clientErrorLog = logFolder
				+ ExceptionHandler.getFileName("", "ClientErrorLog");
		files.add(clientErrorLog);

		String clientJavaConsoleLog = logFolder
				+ ExceptionHandler.getFileName("", "ClientJavaConsoleLog");
		files.add(clientJavaConsoleLog);

		String healthCheckClientLog = logFolder + "ABSHealthCheckClient.log";
		files.add(healthCheckClientLog);

		String screenCapture = "";
		if (movieStart) {
			screenCapture = recorder.getScreenCaptureFileName();
			files.add(screenCapture);
		}

		files.add(fileNameThreadDumpBegin);
		files.add(fileNameThreadDumpEnd);
		files.add(fileNameHeapDumpBegin);
		files.add(fileNameHeapDumpEnd);

		// Adds the file of each file-based appender on the root logger. Appenders with a null file
		// are skipped.
		@SuppressWarnings("unchecked")
		Enumeration<Appender> logAppenders = Logger.getRootLogger()
				.getAllAppenders();
		while (logAppenders.hasMoreElements()) {
			Appender appender = (Appender) logAppenders.nextElement();
			if (appender instanceof FileAppender) {
				if (((FileAppender) appender).getFile() != null)
					files.add(((FileAppender) appender).getFile());
			}
		}

		try {
			ABSUtil
					.zipFiles(files, logFolder + getDiagnosticsFileZipName(id));
			// The source files are deleted only if zipFiles returns normally. On an IOException
			// they stay on disk.
			if (new File(aspectjLog).exists())
				new File(aspectjLog).delete();
			if (new File(screenCapture).exists())
				new File(screenCapture).delete();
			if (new File(fileNameThreadDumpBegin).exists())
				new File(fileNameThreadDumpBegin).delete();
			if (new File(fileNameThreadDumpEnd).exists())
				new File(fileNameThreadDumpEnd).delete();
			if (new File(fileNameHeapDumpBegin).exists())
				new File(fileNameHeapDumpBegin).delete();
			if (new File(fileNameHeapDumpEnd).exists())
				new File(fileNameHeapDumpEnd).delete();
		} catch (FileNotFoundException e1) {
			// no files to zip
		} catch (IOException e1) {
			// zipping failed; the files are kept
		}

		// For an id such as WS1-x, this pass packs diagnostics-client-WS1-x.zip with the server
		// archive into diagnostics-WS1-x.zip. Each input is deleted only after a successful zip.
		files = new ArrayList<String>();
		String clientDiagnosticsZip = logFolder + getDiagnosticsFileZipName(id);
		files.add(clientDiagnosticsZip);

		String serverDiagnosticsZip = logFolder
				+ Diagnostics.getDiagnosticsFileZipName(id);
		files.add(serverDiagnosticsZip);

		try {
			ABSUtil.zipFiles(files, logFolder + getGlobalDiagnosticsFileZipName(id));
			if (new File(clientDiagnosticsZip).exists())
				new File(clientDiagnosticsZip).delete();
			if (new File(serverDiagnosticsZip).exists())
				new File(serverDiagnosticsZip).delete();
		} catch (FileNotFoundException e2) {
			// no files to zip
		} catch (IOException e2) {
			// zipping failed; the files are kept
		}
	}

	/**
	 * The client-only archive name, distinct from the server name produced by Diagnostics.
	 */
	public static String getDiagnosticsFileZipName(String id) {
		return "diagnostics-client-" + id + ".zip";
	}

	public static String getGlobalDiagnosticsFileZipName(String id) {
		return "diagnostics-" + id + ".zip";
	}

	/**
	 * The full local path of the global archive for the current id. That archive is written by
	 * zipDiagnosticFiles at the end of stop.
	 */
	public String getAvailableFileZipName() {
		return ABSFolders.getInstance().getUserLogFolder() + getGlobalDiagnosticsFileZipName(id);
	}

	public void setServerHeapStart(boolean b) {
		this.serverHeapStart = b;
	}

	public boolean getServerHeapStart() {
		return this.serverHeapStart;
	}

	public void setClientHeapStart(boolean b) {
		this.clientHeapStart = b;
	}

	public boolean getClientHeapStart() {
		return this.clientHeapStart;
	}

	public void setServerThreadStart(boolean b) {
		this.serverThreadStart = b;
	}

	public boolean getServerThreadStart() {
		return this.serverThreadStart;
	}

	public void setClientThreadStart(boolean b) {
		this.clientThreadStart = b;
	}

	public boolean getClientThreadStart() {
		return this.clientThreadStart;
	}

	public void setTransactionLogStart(boolean b) {
		this.transactionLogStart = b;
	}

	public boolean getTransactionLogStart() {
		return this.transactionLogStart;
	}

	public void setScansLogStart(boolean b) {
		this.scansLogStart = b;
	}

	public boolean getScansLogStart() {
		return this.scansLogStart;
	}

	public void setMovieStart(boolean b) {
		this.movieStart = b;
	}

	public boolean getMovieStart() {
		return this.movieStart;
	}

	public boolean isExportSystemSettings() {
		return this.exportSystemSettings;
	}

	public void setExportSystemSettings(boolean exportSystemSettings) {
		this.exportSystemSettings = exportSystemSettings;
	}
}
