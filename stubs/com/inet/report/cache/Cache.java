/*
 * Stand-in for the report engine's cache (outside code that no registry serves): it holds the engine
 * factory that the listener asks for each request's engine.
 */
package com.inet.report.cache;

public class Cache {

	private static EngineFactoryImpl engineFactory = new EngineFactoryImpl();

	public static void setEngineFactory(EngineFactoryImpl factory) {
		engineFactory = factory;
	}

	public static EngineFactoryImpl getEngineFactory() {
		return engineFactory;
	}
}
