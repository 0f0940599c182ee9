/*
 * Serializable holder filled through setters for a report file's path, name, size and
 * last-modified time. The fixed serialVersionUID of 1 keeps serialized copies compatible while the
 * fields stay the same.
 */
package obvatia.reportserver;

import java.io.Serializable;

/**
 * Where a report file lies, its size and when it was last changed.
 */
public class ReportDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String path;
	private String reportName;
	private long fileSize;
	private long lastModified;

	public void setPath(String path) {
		this.path = path;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
