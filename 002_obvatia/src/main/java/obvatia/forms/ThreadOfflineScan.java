/*
 * Sends the lines of offline scanner files to the server as one batch and marks the files as done.
 * The constructor shows a progress dialog and starts a CallbackThread that feeds the server's
 * reports into it. run, on this thread, reads every file, makes one processOfflineScan call and
 * renames the files it read.
 */
package obvatia.forms;

import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Imports the files of the offline scanner (outscans recorded while the client could not reach the
 * server): every line of the files goes to the server, which reports each import in the progress
 * dialog. A file whose lines were sent is renamed with the extension ".done" so it is not imported again.
 */
public class ThreadOfflineScan extends Thread implements ABSProcessListener {

	private static final String DONE_EXT = ".done";

	private ABSResourceBundle res = ABSResourceBundle.getBundle("MainFrame_Res");
	private File[] files;
	private JGenerationProgress progressDlg;

	public ThreadOfflineScan(File[] files) {
		this.files = files;
		progressDlg = new JGenerationProgress(res.getString("titleOfflineScan"), true, true, true);
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		progressDlg.addABSProcessListener(this);
		CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
		progressDlg.setCallbackObject(callbackObj);
		new CallbackThread(progressDlg, callbackObj).start();
	}

	public void run() {
		ArrayList lines = new ArrayList();
		ArrayList<File> read = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			try {
				// An unreadable file is reported in the dialog and left out of both the batch and
				// the renaming, so it stays for a later import.
				lines.addAll(readLines(files[i]));
				read.add(files[i]);
			} catch (IOException ex) {
				ExceptionHandler.handleWithLogOnly(ex, files[i].getPath());
				progressDlg.setErrorMessage(files[i].getPath() + ": " + ex.getMessage());
			}
		}
		try {
			ProxyAppServer.getInstance().getScanMgr().processOfflineScan(progressDlg.getCallbackObject(), lines);
			// Renaming happens only after the server took the whole batch. A cancelled or failed
			// import renames nothing, so the same files are read again next time.
			for (File file : read) {
				file.renameTo(new File(file.getPath() + DONE_EXT));
			}
		} catch (ProcessCancelledException e) {
			// After a cancel the dialog is left as the cancel put it; only other failures end the
			// process here.
			return;
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			progressDlg.setErrorMessage(ex.getMessage());
			progressDlg.endProcess();
		}
	}

	/**
	 * The lines of the file that hold something.
	 */
	private static ArrayList readLines(File file) throws IOException {
		ArrayList lines = new ArrayList();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					// Lines are trimmed and blank ones dropped, so "  A1 " is sent as "A1".
					lines.add(line.trim());
				}
			}
		} finally {
			// The reader is closed even when a read fails.
			reader.close();
		}
		return lines;
	}

	public void processStarted() {
	}

	public void processFinished() {
	}
}
