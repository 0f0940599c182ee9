/*
 * Stand-in for the report engine's engine factory (outside code that no registry serves): it makes an
 * engine for a request, in the export format the request names ("export_fmt"), for the report file the
 * request names ("report").
 */
package com.inet.report.cache;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

public class EngineFactoryImpl {

	public Engine createEngine(Properties requestProp) throws ReportException {
		Engine engine = new Engine(requestProp.getProperty("export_fmt", "java"));
		engine.setReportFile(requestProp.getProperty("report"));
		return engine;
	}
}
