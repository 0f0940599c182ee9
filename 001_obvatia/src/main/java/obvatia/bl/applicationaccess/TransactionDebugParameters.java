/*
 * Carries the options of a diagnostics run as one serializable object: how long it runs, which
 * user and tables it covers, which details it shows and the numeric limits for showing them. Every
 * field is a primitive or a String, so the whole object can be serialized as it is. It has no
 * logic of its own.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class TransactionDebugParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	// minutes a diagnostics run lasts: 5 unless the advanced diagnostics dialog sets it (its default too)
	private int timeToRun = 5;
	/**
	 * The user and the table lists are kept as plain strings; this class neither splits nor checks
	 * them.
	 */
	private String sysUser;
	private String excludedTables;
	private String includedTables;
	/**
	 * All show flags start false, so nothing extra is shown unless a caller switches it on.
	 */
	private boolean showDetails;
	private boolean showDetailsRow;
	private boolean showDetailsBeforeExec;
	private boolean showRowCount;
	private boolean showResultSet;

	public int getTimeToRun() {
		return timeToRun;
	}

	public void setTimeToRun(int timeToRun) {
		this.timeToRun = timeToRun;
	}

	public void setSysUser(String sysUser) {
		this.sysUser = sysUser;
	}

	public void setExcludedTables(String excludedTables) {
		this.excludedTables = excludedTables;
	}

	public void setIncludedTables(String includedTables) {
		this.includedTables = includedTables;
	}

	public boolean isShowDetails() {
		return showDetails;
	}

	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	public boolean isShowDetailsRow() {
		return showDetailsRow;
	}

	public void setShowDetailsRow(boolean showDetailsRow) {
		this.showDetailsRow = showDetailsRow;
	}

	public boolean isShowDetailsBeforeExec() {
		return showDetailsBeforeExec;
	}

	public void setShowDetailsBeforeExec(boolean showDetailsBeforeExec) {
		this.showDetailsBeforeExec = showDetailsBeforeExec;
	}

	public boolean isShowRowCount() {
		return showRowCount;
	}

	public void setShowRowCount(boolean showRowCount) {
		this.showRowCount = showRowCount;
	}

	public boolean isShowResultSet() {
		return showResultSet;
	}

	public void setShowResultSet(boolean showResultSet) {
		this.showResultSet = showResultSet;
	}

	/**
	 * These limits are 0 when not set, and no check keeps them positive or within any range.
	 */
	private int execTimeMin;
	private int showResultSetMaxLimit;
	private int showGroupedExecTimeMin;
	private int showGroupedCountMin;
	private int showGroupedMaxEntries;

	public void setExecTimeMin(int execTimeMin) {
		this.execTimeMin = execTimeMin;
	}

	public void setShowResultSetMaxLimit(int showResultSetMaxLimit) {
		this.showResultSetMaxLimit = showResultSetMaxLimit;
	}

	public void setShowGroupedExecTimeMin(int showGroupedExecTimeMin) {
		this.showGroupedExecTimeMin = showGroupedExecTimeMin;
	}

	public void setShowGroupedCountMin(int showGroupedCountMin) {
		this.showGroupedCountMin = showGroupedCountMin;
	}

	public void setShowGroupedMaxEntries(int showGroupedMaxEntries) {
		this.showGroupedMaxEntries = showGroupedMaxEntries;
	}

}
