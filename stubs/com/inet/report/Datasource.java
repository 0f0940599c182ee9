/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * A data source of a report.
 */
package com.inet.report;

import java.sql.Connection;

public class Datasource {

	private final Engine engine;

	Datasource(Engine engine) {
		this.engine = engine;
	}

	public Connection getConnection() throws ReportException {
		return engine.getConnection();
	}
}
