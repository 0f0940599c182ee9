/*
 * Stand-in for the report engine (outside code that no registry serves); see Engine for what it does.
 * The data sources of a report: the connection the report server gave the engine.
 */
package com.inet.report;

public class DatabaseTables {

	private final Engine engine;

	DatabaseTables(Engine engine) {
		this.engine = engine;
	}

	public Datasource getDatasource(int index) throws ReportException {
		if (index != 0)
			throw new ReportException("No data source " + index);
		return new Datasource(engine);
	}
}
