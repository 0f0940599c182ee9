/*
 * Runs the server's start sequence once, in a fixed order: settings, log folder, database
 * transaction managers, the Spring context, the application server and its versions, the RMI
 * registry and naming context, the licence check, registration and start-up, and finally the
 * window. The settings and the Spring context stay in static fields that other classes read; for
 * example, ServerMgr fetches a delegate through applicationContext. Any exception thrown by start
 * is logged twice, once through log4j and once through the server handler, and then ends the
 * process with exit status 1.
 */
package obvatia.bl;

import obvatia.InitLogger;
import obvatia.bl.session.AppServer;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.forms.FrameServer;
import obvatia.spring.DependencyInjector;
import obvatia.util.PropertiesChecked;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the application server: reads its settings file (first argument, server.properties by
 * default), opens the database, builds the context of the managers (@Service) and persistence
 * delegates (@Repository), creates the application server and binds it as "RemoteBridge" in an
 * RMI registry on this machine, then starts its scheduled processes. Its window opens unless the
 * machine has no display or the setting ShowWindow is false.
 */
public class Main
{
	private static final Logger log = Logger.getLogger(Main.class);

	/** The server's settings, as read at start. */
	public static PropertiesChecked settings;

	/** The managers and persistence delegates of the server. */
	public static ApplicationContext applicationContext;

	private static Registry registry;

	public static void main(String[] args)
	{
		// Only the first argument is used; without any argument, server.properties in the working
		// folder is tried.
		String settingsFile = (args.length > 0) ? args[0] : "server.properties";
		try
		{
			start(settingsFile);
		}
		catch (Exception e)
		{
			log.error("The application server could not start", e);
			ExceptionHandlerServer.handleWithLogOnly(e, "The application server could not start");
			System.exit(1);
		}
	}

	/**
	 * Everything main does, returning the running server.
	 */
	public static AppServer start(String settingsFile) throws Exception
	{
		settings = new PropertiesChecked(null);
		// A settings file that does not exist falls back to the copy on the class path, so the
		// server can start without an external file.
		if (new File(settingsFile).exists())
			settings.load(settingsFile);
		else
		{
			// the plain settings shipped with the server
			try (java.io.InputStream in = Main.class.getClassLoader().getResourceAsStream("server.properties"))
			{
				settings.load(in);
			}
		}

		String logFolder = settings.getProperty("LogFolder", "log");
		// The folder is created before the logger is pointed at it; mkdirs does nothing when the
		// folder already exists.
		new File(logFolder).mkdirs();
		InitLogger.setLogFolder(logFolder);
		String logSettings = settings.getProperty("LogSettings", "");
		// An empty LogSettings leaves the logger set up as it already is.
		if (!logSettings.equals(""))
			InitLogger.initLogger(logSettings);

		ServerMgr serverMgr = ServerMgr.getInstance();
		// ServerMgr parses its switches (ServerType, NoCommit, DatabaseLogging, NoRevision,
		// HowLogging) here, before the database is set up.
		serverMgr.setSettings(settings);

		// the database
		OracleUCPTransactionManager.setUpTransactionManagers(
				settings.getProperty("DBServerName", "localhost"),
				settings.getProperty("DBDriverType", "thin"),
				settings.getProperty("DBThinUrl"),
				settings.getProperty("DBNetworkProtocol", "tcp"),
				Integer.parseInt(settings.getProperty("DBPortNumber", "1521")),
				settings.getProperty("DBSID", ""),
				settings.getProperty("DBSIDBatch", ""),
				settings.getProperty("DBUser"),
				settings.getProperty("DBPassword"),
				settings);

		// the managers and persistence delegates
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Assigned before refresh, so beans that read Main.applicationContext while they are being
		// built already find the context.
		applicationContext = context;
		// Every class under the obvatia package that carries a component annotation becomes a bean
		// of this context.
		context.scan("obvatia");
		context.refresh();
		// Each bean then gets its delegate fields filled, the same step that MethodObject's
		// constructor takes.
		for (String name : context.getBeanDefinitionNames())
			DependencyInjector.injectDependencies(context.getBean(name));

		// the application server, bound in the registry
		String host = settings.getProperty("ServerHost", "localhost");
		int rmiPort = Integer.parseInt(settings.getProperty("RMIPort", "1099"));
		int timeout = Integer.parseInt(settings.getProperty("AppConnTimeoutMin", "0"));
		// Set before the application server is created, so remote references made from now on
		// carry this host name.
		System.setProperty("java.rmi.server.hostname", host);

		AppServer appServer = new AppServer(host, rmiPort, timeout, serverMgr, true);
		// The versions are read before the log line below prints them.
		appServer.retrieveVersions();
		appServer.retrieveDBVersions();
		ExceptionHandlerServer.addToLog("Server version " + appServer.getServerVersion() + ", database version " + appServer.getDatabaseVersion());
		// the driver of the pool's connections, known once the versions were read through one
		ExceptionHandlerServer.addToLog("Database: " + TransactionManager.getInstance().getDriverInfo());

		// The registry runs inside this process on the RMI port; a port that is already in use
		// makes start fail.
		registry = LocateRegistry.createRegistry(rmiPort);
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		env.put(Context.PROVIDER_URL, "rmi://" + host + ":" + rmiPort);
		// The naming context points at the registry created above, through the JDK's RMI registry
		// context factory.
		appServer.setContext(new InitialContext(env));
		ExceptionHandlerServer.addToLog("RemoteBridge bound at rmi://" + host + ":" + rmiPort);

		// The licence is checked after the bind but before the scheduled processes start, so those
		// processes see the licence state.
		serverMgr.checkLicense();
		// registered in APPLICATIONSERVER; the hardware key comes with a licence, and there is none here
		appServer.registerApplicationServerNew(null);
		appServer.startUp();
		// State 0 is set only after every step above has succeeded; any failure leaves the state
		// at 1.
		serverMgr.setServerState(0);

		// isHeadless is tested first, so no window code runs on a machine without a display.
		if (!GraphicsEnvironment.isHeadless() && Boolean.parseBoolean(settings.getProperty("ShowWindow", "true")))
			FrameServer.showServer(appServer);

		return appServer;
	}

	/**
	 * Null until start has created the registry.
	 */
	public static Registry getRegistry()
	{
		return registry;
	}
}
