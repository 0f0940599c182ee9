/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A report's failure: the report file can't be read, a statement fails, an index is out of range.
 */
package com.inet.report;

public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}

	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
