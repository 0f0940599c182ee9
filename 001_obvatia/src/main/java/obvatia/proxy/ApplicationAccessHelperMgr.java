/*
 * ProxyAppServer creates one helper and lends it its managers. A direct-print label is written as
 * a new file in the printer's print folder. The outcome, failure included, is then always reported
 * to the server, and the method returns whether the file was written. Faults are logged and never
 * thrown to the caller.
 */
package obvatia.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * The label printing of a workstation: labels whose printer prints directly are written by the
 * client into the print folder of the printer (a printer share or a folder the printer reads).
 */
public class ApplicationAccessHelperMgr {

	private final ProxyAppServer proxy;

	ApplicationAccessHelperMgr(ProxyAppServer proxy) {
		this.proxy = proxy;
	}

	/** Whether printers are set up for the workstation. */
	public boolean isAnyPrinterDefinedPerWorkStation(long workstationID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("workstation", 1, Long.valueOf(workstationID), 9);
		// A server fault counts as no printers, so callers see false instead of an exception.
		try {
			return !ABSUtil.isEmpty(proxy.getApplicationAccessMgr().genericGetAll(sc, PrinterPerWorkstation.class));
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, "");
			return false;
		}
	}

	/**
	 * Writes the label text to the print folder of the printer of the print queue, as a file of
	 * its own, and tells the server, which marks the print queue entry processed (or removes it
	 * when the label could not be written); returns whether it was written (a fault is logged).
	 */
	public boolean printLabelDirectly(Object textToPrint, IPrintQueue printQueue) {
		// The server is told after the write attempt whatever its outcome. A fault in telling it
		// is only logged and does not change the returned result.
		boolean printedOK = writeLabel(textToPrint, printQueue);
		try {
			proxy.getApplicationAccessMgr().actionsAfterPrintLabelDirectly(printQueue, printedOK);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		return printedOK;
	}

	private boolean writeLabel(Object textToPrint, IPrintQueue printQueue) {
		LabelPrinter printer = printQueue.getLabelPrinter();
		// A missing folder becomes the empty path, which is not a directory, so the label fails
		// with the log entry below.
		String folder = printer.getPrintDirectory() == null ? "" : printer.getPrintDirectory();
		File dir = new File(folder);
		if (!dir.isDirectory()) {
			ExceptionHandler.addToLog("Label printer " + printer.getCode() + ": path " + folder + " not found.");
			return false;
		}
		// The station number and the current milliseconds make the name; for example, station 12
		// at 123456 ms gives LBL_12_123456.txt.
		File file = new File(dir, "LBL_" + printQueue.getStationNumber() + "_" + System.currentTimeMillis() + ".txt");
		// The file is written in the charset this system setting names, not in the platform
		// default.
		String charset = ABSUtil.getCharsetForSystemSetting(0);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), Charset.forName(charset))) {
			w.write(String.valueOf(textToPrint));
			return true;
		}
		catch (IOException e) {
			ExceptionHandler.handleWithLogOnly(e, "Label printer " + printer.getCode());
			return false;
		}
	}
}
