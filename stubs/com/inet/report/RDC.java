/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * Creates engines.
 */
package com.inet.report;

public class RDC {

	public static Engine createEmptyEngine(String exportFormat) {
		return new Engine(exportFormat);
	}
}
