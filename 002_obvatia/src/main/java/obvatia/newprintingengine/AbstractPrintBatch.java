/*
 * Collects reports whose pages are already made until the batch ends. PrintingEngineManager adds
 * reports while isOpen is true, then closes the batch and drains it with takeReports. addReport
 * and takeReports share one lock, so a report added during a take ends up in exactly one of the
 * two lists.
 */
package obvatia.newprintingengine;

import java.util.ArrayList;

/**
 * Reports printed together: while the batch is open each report printed in it is made at once (its pages
 * kept as they are then) and sent to the printer when the batch ends.
 */
public abstract class AbstractPrintBatch {

	/** A report of the batch: its pages, its printer and number of copies. */
	public static class BatchedReport {

		final String reportFileName;
		final String printerName;
		final int noOfCopies;
		final ArrayList<String> pages;

		/**
		 * Printer, copies and file name are copied from the engine here, so changes made to the
		 * engine later do not reach the batched report.
		 */
		BatchedReport(ReportEngineNew ren, ArrayList<String> pages) {
			this.reportFileName = ren.getReportFileName();
			this.printerName = ren.getPrinterName();
			this.noOfCopies = ren.getNoOfCopies();
			this.pages = pages;
		}
	}

	protected ArrayList<BatchedReport> reports = new ArrayList<BatchedReport>();

	protected boolean open = true;

	public synchronized void addReport(BatchedReport report) {
		this.reports.add(report);
	}

	/** The reports collected so far, taken out of the batch (they are printed). */
	public synchronized ArrayList<BatchedReport> takeReports() {
		// Swapping in a new list instead of clearing the old one gives the caller a list that no
		// later addReport touches.
		ArrayList<BatchedReport> taken = this.reports;
		this.reports = new ArrayList<BatchedReport>();
		return taken;
	}

	public boolean isOpen() {
		return this.open;
	}

	public void close() {
		this.open = false;
	}
}
