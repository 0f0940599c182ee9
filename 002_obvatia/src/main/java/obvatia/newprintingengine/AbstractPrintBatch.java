package obvatia.newprintingengine;

import java.util.ArrayList;

/**
 * Reports printed together: they are collected while the batch is open and printed when it ends.
 */
public abstract class AbstractPrintBatch {

	protected ArrayList<ReportEngineNew> reports = new ArrayList<ReportEngineNew>();

	protected boolean open = true;

	public void addReport(ReportEngineNew ren) {
		this.reports.add(ren);
	}

	public ArrayList<ReportEngineNew> getReports() {
		return this.reports;
	}

	public boolean isOpen() {
		return this.open;
	}

	public void close() {
		this.open = false;
	}
}
