/*
 * Runs the server side of remote sessions. It handles remote calls, desktop and mobile logins and
 * logouts, and a per-thread session binding. It also caches reference data read from the database
 * and drives scheduled plant processes. Remote calls enter through invoke, which finds the
 * caller's Session by UUID, binds it to the thread in CURRENT_SESSION and reflects the call onto a
 * target, so deeper code reaches the caller through getCurrentSession. login and the timer tasks
 * read registeredDBObject, and methods guarded by doCheck throw until setContext binds a context;
 * startUp then builds caches, load balancer and timers, and shutDown undoes them. Caches are
 * swapped under their own lock objects, while sessions live in two synchronized lists shared by
 * login, logout, cleanup and timers.
 */
package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
import obvatia.bl.uhf.IUhfMgr;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDPeakUsers;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPredefinedReport;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.applicationaccess.IPDReportServer;
import obvatia.dal.applicationaccess.IPDReportServerCluster;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDSoundConfiguration;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.ldap.IPDLDAPSettings;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDTransactionType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.ISlaveAppServer;
import obvatia.loadbalancer.UpdateFailoverProcesses;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.IRemoteDataContainer;
import obvatia.util.SingletonException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.ws.Holder;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.dal.applicationaccess.AbsLogProcessJobLineSingleton;
import obvatia.exceptions.ChangePasswordException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.util.ABSCripto;
import java.text.MessageFormat;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import obvatia.bl.HelperService;
import obvatia.bl.garment.MobileDevice;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.WebServicesException;
import obvatia.api.ManifestApiDummy;
import obvatia.bl.Version;
import obvatia.bl.VersionEnum;
import obvatia.common.ManifestCommonDummy;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.JarNotFoundException;
import obvatia.util.ABSVersions;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.customer.Language;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.license.LicInfo;
import obvatia.util.ABSFolders;
import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.swing.JOptionPane;
import obvatia.bl.garment.SoundConfiguration;
import java.util.Arrays;
import java.util.Map;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.dal.session.DatabaseLoggingInfo;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.spring.DependencyInjector;
import java.sql.SQLException;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.webservice.ProcessRequestHelper;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.callback.CallbackManager;
import obvatia.callback.ICallbackManager;
import obvatia.exceptions.DbConnectionClose;
import obvatia.exceptions.ImportShuttleProcessException;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.dto.plant.DTOBusinessUnit;
import java.util.Random;
import obvatia.bl.applicationaccess.SystemSettingDebugProcessing;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.DTOCode;
import obvatia.util.InternalImage;
import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The application server exposes interfaces for the remote sessions and delegates the work
 to the implementation toolbox, aka. ServerMgr.

 This class has two main responsibilities:
 * provide local server methods ala start, stop, shutdown, etc.
 * provide methods for remote sessions.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

	/**
	 * TimerTask scheduled once a day by startTimers. It binds the server session to the timer
	 * thread, runs pdReportParam.cleanUpReportParam and commits. Any failure is only logged, so
	 * the timer keeps running.
	 */
	private class TaskCleanUpReportParam extends TimerTask {
		public void run() {
			Transaction trans = null;

			try {
				// startSession refuses to run when something is already bound. The finally block
				// below unbinds again, so the next task on the shared Timer thread starts with an
				// empty stack.
				startSession(serverSession);

				trans = TransactionManager.getInstance().getServerTransaction();

				pdReportParam.cleanUpReportParam(trans);
				trans.commit();
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			}
			finally {
				// The transaction is released only when it was obtained. endSession still runs
				// when getting the transaction failed, because the session was bound first.
				if (trans != null)
					TransactionManager.getInstance().releaseTransaction(trans);
				endSession();
			}
		}
	}

	/**
	 * Every five minutes reads the shutdown time that the cluster configuration holds for this
	 * server. Once one is present, the load balancer is stopped and dropped, and
	 * reStartLoadBalancerService then returns early because serverShutDownTime is non-null. Unlike
	 * the other tasks, this one binds no session.
	 */
	private class TaskUpdateServerShutDownTime extends TimerTask {
		public void run() {
			Transaction trans = null;
			try {
				trans = TransactionManager.getInstance().getServerTransaction();
				// Overwrites the field that login checks. A non-null value makes login reject new,
				// non-reconnect users with ServerShutDownException.
				serverShutDownTime = pdAppServerCluster.getClusterShutDownTimeForServer(trans, registeredDBObject.getID());
				if (serverShutDownTime != null && loadBalancer != null) {
					loadBalancer.stopService();
					loadBalancer = null;
				}
			}
			catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			finally {
				if (trans != null)
					TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Every five minutes re-reads the database logging settings and publishes them through
	 * updateDBLoggingSettings, so changes stored elsewhere take effect without a restart.
	 */
	private class TaskUpdateDatabaseLoggingInfo extends TimerTask {
		public void run() {
			try {
				startSession(serverSession);

				updateDBLoggingSettings();
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			}
			finally {
				endSession();
			}
		}
	}

	/**
	 * Pairs a scheduled task with the executor that runs it. The scheduler can then reach the
	 * task's PlantProcess when comparing with the database, and shut the executor down when the
	 * process changes or goes away.
	 */
	private static class ScheduledProcess {
		private TaskScheduledProcess process;
		private ScheduledExecutorService executor;

		public ScheduledProcess(TaskScheduledProcess process, ScheduledExecutorService executor) {
			this.process = process;
			this.executor = executor;
		}

		public ScheduledExecutorService getScheduledExecutorService() {
			return executor;
		}

		public TaskScheduledProcess getTaskScheduledProcess() {
			return process;
		}
	}

	private static final Logger log = Logger.getLogger(AppServer.class);

	private transient PlantService plantService;

	private static final String SPACE = " ";
	private static final String NEWLINE = "\r\n";
	/**
	 * Bundle for server messages in the default locale. Methods that take a Locale load their own
	 * bundle for the caller's language.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	// this is a reference to the one and only version of the server.
	private static AppServer appServer = null;

	private final static long MAX_SESSION_NUMBER = 10000L; // limit for session number

	/**
	 * Set by setContext. doCheck treats null as a stopped server.
	 */
	private transient Context context = null;

	// sessions which are still open for the user
	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
	/**
	 * Sessions from loginMobileUser and loginWebMobileUser, kept apart from desktop sessions.
	 * getSessionByUUID and generateSessionID search both lists.
	 */
	private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());
	/**
	 * Static session with ID 10001 used for server-side work. It is created once in the
	 * constructor and also added to allSessions; timer tasks and internal transactions bind it.
	 */
	private static transient Session serverSession = null;

	// information for this application server.
	private String hostName;
	/**
	 * Port this server registers under, compared with plant process settings when processes are
	 * scheduled by host and port.
	 */
	private int serverport;
	/**
	 * Minutes of inactivity after which cleanUpSessions logs a session out; 0 disables the
	 * cleanup.
	 */
	private int appConnTimeoutMin;

	// information of the application server which is also reside in the database
	private ApplicationServer registeredDBObject;

	/**
	 * One daemon Timer runs the cache, shutdown-time, report-parameter and logging-settings tasks.
	 * stopTimers cancels it.
	 */
	private transient Timer timerServer = null;
	private transient TaskUpdateServerCache timerUpdateServerCache = null;
	private transient TaskUpdateServerShutDownTime timerUpdateServerShutDownTime = null;
	private transient TaskCleanUpReportParam timerCleanUpReportParam = null;
	private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo = null;
	/**
	 * Maps plant process ID to its executor and task. It is null when nothing is scheduled and is
	 * guarded by flagSynchronizedScheduledProcesses.
	 */
	private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;

	private IABSServer serverManager;

	/**
	 * Null when the new scheduling mechanism is off or the server is in no cluster. Otherwise it
	 * holds a LoadBalancerMaster or LoadBalancerSlave for the current cluster.
	 */
	private transient ISlaveAppServer loadBalancer;
	/**
	 * ID of the master last seen while running as slave, or -1. tryToBecomeMaster lets this server
	 * take over a cluster whose stored master still equals this value.
	 */
	private long previousMasterApplicationServerId;
	/**
	 * Background updater started when a cluster is first joined. The current load balancer is
	 * handed to it after every restart.
	 */
	private transient UpdateFailoverProcesses updateFailoverProcesses;
	private transient Thread updateFailoverProcessesThread;

	/**
	 * Non-null once the cluster holds a shutdown time for this server. It blocks new logins and
	 * load-balancer restarts.
	 */
	private Timestamp serverShutDownTime = null;

	// Data dictionary version of the database.
	private VersionDto dbVersion = null;

	/**
	 * Base and patch versions per module, filled by retrieveVersions. Index 0 of each filled list
	 * is the base, and index 1, when present, is the patch.
	 */
	private VersionDto serverApiVersion = null;
	private VersionDto patchServerApiVersion = null;
	private VersionDto serverCommonVersion = null;
	private VersionDto patchServerCommonVersion = null;
	private VersionDto serverImplVersion = null;
	private VersionDto patchServerImplVersion = null;
	private VersionDto resourcesVersion = null;
	/**
	 * Version lists for other modules from Version.fillVersion. The fax and mail lists are loaded
	 * on first use.
	 */
	private ArrayList<VersionDto> snmpVersion;
	private ArrayList<VersionDto> faxApiVersion;
	private ArrayList<VersionDto> mailApiVersion;
	private ArrayList<VersionDto> toolsVersion;
	private VersionDto oracleVersion = null;

	/**
	 * Values above 0 override the reference year and week from the database settings; -1 means not
	 * set.
	 */
	private int referenceYear = -1;
	private int referenceWeek = -1;

	// Hashtable with ABS users, key is ID, value is name
	private Hashtable<Long, String> sysUsersInfo = null;

	/**
	 * Static cache of plant to setting name to setting. It is null until buildSystemSettingsList
	 * runs, and again after resetAppServerLists. It is read and replaced under
	 * flagSynchronizedSystemSettingsHT.
	 */
	private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;

	// Hashtable for transaction types sorted by SysItemType, key is SysItemType.ID
	// as Long, value is TransactionType.ID
	private Hashtable<Long, Long> transactionTypesHT = null;

	// Hashtable for status sorted by SysStatCateg, as key is taken status category
	// (PersistentObject.OS_Order, etc.) as
	// String, value is another Hashtable which has key as status code (Order is
	// 'ORD', etc. ) and value as Status.ID
	private Hashtable<String, Hashtable<String, Long>> statusesHT = null;

	// Hashtable for stay sorted by Plant, as key is taken plant id as
	// Integer, value is another Hashtable which has key as Garment.ID and value as
	// Stay.ID
	private Hashtable<Integer, Hashtable<Integer, Long>> staysHT = null;

	/**
	 * Global automatic flags in 25 slots, indexed by flag ID - 1. Null before buildAutoFlagsList
	 * and after a reset.
	 */
	private Flag[] automticFlags = null;

	/**
	 * Separate lock objects, so readers of one cache do not wait while a different cache is
	 * rebuilt.
	 */
	private final transient Object flagSynchronizedSysUsersInfo = new Object();
	private final transient Object flagSynchronizedSystemSettingsHT = new Object();
	private final transient Object flagSynchronizedAutomticFlags = new Object();
	private final transient Object flagSynchronizedScheduledProcesses = new Object();

	/**
	 * Filled by loadDatabaseSettings. If that load fails, these keep their initial values.
	 */
	private String databaseSettingsCode = null;
	private String databaseSettingsServerLanCode = null;
	private String databaseSettingsMenuLanCode = null;
	private int databaseSettingsReferenceYear = 0;
	private int databaseSettingsReferenceWeek = 0;
	private String databaseSettingsABSHomePage = "www.absll.com";

	/**
	 * Set by loadDatabaseSettings and required by checkForInternalProcessingBU.
	 */
	private boolean databaseSettingsOverAllUniqueGarmentID = false;

	private String databaseSettingsLocale = null;

	private String databaseSettingsTimeZone = null;

	private String databaseSettingsEnvironment = null;

	private String databaseSettingsTablespaceName = null;
	private String databaseSettingsDataTblspaceName = null;

	/**
	 * Starts from the database settings. enableScansExtralogging changes it in memory only.
	 */
	private boolean scansLoggingEnabled = false;

	/**
	 * Null makes getCustomerLocale fall back to the JVM default and cache that.
	 */
	private Locale customerLocale = null;

	/**
	 * Persistence delegates filled by DependencyInjector in initPersistenceDelegates. As transient
	 * fields, Java serialization of this remote object skips them.
	 */
	private transient IPDApplicationServer pdApplicationServer;
	private transient IPDAppServerCluster pdAppServerCluster;
	private transient IPDContact pdContact;
	private transient IPDAutomaticFlag pdAutomaticFlag;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	private transient IPDDialogs pdDlg;
	private transient IPDLanguage pdLanguage;
	private transient IPDPeakUsers pdPeakUsers;
	private transient IPDPlantProcess pdPlantProcess;
	private transient IPDPlant pdPlant;
	private transient IPDPredefinedReport pdPredefinedReport;
	private transient IPDSoundConfiguration pdSoundConfiguration;
	private transient IPDStatus pdStatus;
	private transient IPDStay pdStay;
	private transient IPDSystemSetting pdSystemSetting;
	private transient IPDSysUserProfile pdSYSUser;
	private transient IPDMobileDevice pdMobileDevice;
	private transient IPDTransactionType pdTransactionType;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDAbsLogProcessJobLine pdAbsLogProcessJobLine;
	private transient IPDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	private transient IPDAbsLogProcessJob pdAbsLogProcessJob;
	private transient IPDDialogs pdDialogs;
	private transient IPDReportParam pdReportParam;
	private transient IPDReportServer pdReportServer;
	private transient IPDReportServerCluster pdReportServerCluster;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDLDAPSettings pdLDAPSettings;
	private transient IPDSysUserProfile pdSysUserProfile;

	/**
	 * Static log level. At 1, logins and logouts print time and memory through
	 * displayTimeAndMemory.
	 */
	private static int serverLogLevel = 0;

	/**
	 * Maps a session's object ID to the packing note line that session works on, one entry per
	 * session. Access goes through synchronized methods.
	 */
	private transient HashMap<Long, Long> packingNoteLineProcessedBySession = new HashMap<Long, Long>();

	// transaction used for db logging
	private transient Transaction transactionForDBLogging;

	/**
	 * Per-thread stack of sessions. push adds at the head and getCurrentSession reads the head, so
	 * a nested session shadows the outer one until it is popped.
	 */
	private static final ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION = new ThreadLocal<LinkedList<Holder<Session>>>() {
		@Override
		protected LinkedList<Holder<Session>> initialValue() {
			return new LinkedList<Holder<Session>>();
		}
	};

	/**
	 * Stores the value under uuid in the session bound to the calling thread. With no session
	 * bound, LinkedList.getFirst throws NoSuchElementException.
	 */
	public static void registerRemoteDataContainer(String uuid, Object value) {
		getCurrentSession().registerRemoteDataContainer(uuid, value);
	}

	public static IRemoteDataContainer<PersistentObject> retrieveRemoteDataContainer(String uuid) {
		return getCurrentSession().retrieveRemoteDataContainer(uuid);
	}

	/**
	 * This helper and the two below do nothing when no container is registered under the key.
	 */
	public static void deleteObjectInRemoteDataContainer(String key, long id) {
		IRemoteDataContainer<PersistentObject> rdc = retrieveRemoteDataContainer(key);
		if (rdc != null) {
			rdc.deleteObject(id);
		}
	}

	public static void addObjectInRemoteDataContainer(String key, PersistentObject po) {
		IRemoteDataContainer<PersistentObject> rdc = retrieveRemoteDataContainer(key);
		if (rdc != null) {
			rdc.addObject(po);
		}
	}

	public static void updateObjectInRemoteDataContainer(String key, PersistentObject po) {
		IRemoteDataContainer<PersistentObject> rdc = retrieveRemoteDataContainer(key);
		if (rdc != null) {
			rdc.updateObject(po);
		}
	}

	/**
	 * Frees the container's memory and then registers null under the key, so later retrieve calls
	 * find no container.
	 */
	public static void destroyRemoteDataContainer(String key) {
		IRemoteDataContainer<PersistentObject> rdc = retrieveRemoteDataContainer(key);
		if (rdc != null) {
			rdc.releaseMemory();
			rdc = null;
			registerRemoteDataContainer(key, null);
		}
	}

	/**
	 * Returns the most recently pushed session. On a thread with nothing bound, getFirst throws
	 * NoSuchElementException.
	 */
	public static Session getCurrentSession() {
		return CURRENT_SESSION.get().getFirst().value;
	}

	/**
	 * Failed-login count per system user ID since the last success or lockout. It is created on
	 * the first failure, kept only in memory so a restart clears it, and guarded by
	 * invalidLoginCounterLock.
	 */
	private HashMap<Long, Integer> invalidLoginCounter;

	/**
	 * Top-level binding, which refuses when anything is already bound, so a thread never runs
	 * under two unrelated sessions. Pair it with endSession in a finally block.
	 */
	public static void startSession(Session session) {
		if (CURRENT_SESSION.get().size() > 0)
			throw new IllegalStateException("Session already bound to current thread");
		CURRENT_SESSION.get().push(new Holder<Session>(session));
	}

	/**
	 * Requires exactly one binding. A nested session left on the stack makes this throw instead of
	 * popping.
	 */
	public static void endSession() {
		if (CURRENT_SESSION.get().size() != 1)
			// if different from 1, then it indicates error in session handling
			// (incorrect start/end of sessions, etc.), so this situation shall no way happen
			throw new IllegalStateException("No unique session bound to current thread");
		CURRENT_SESSION.get().pop();
	}

	/**
	 * Pushes onto whatever is bound, with no checks. Each call needs a matching endNestedSession,
	 * because a later endSession demands a stack of exactly one.
	 */
	public static void startNestedSession(Session session) {
		CURRENT_SESSION.get().push(new Holder<Session>(session));
	}

	public static void endNestedSession() {
		CURRENT_SESSION.get().pop();
	}

	/**
	 * Sets the singleton first, so getInstance already works for code called during startup. With
	 * dataSourceCreated false, only host, port, timeout and manager are stored: no delegate,
	 * setting or server session exists. Any exception goes to ExceptionHandlerServer.handle rather
	 * than escaping directly.
	 */
	public AppServer(String hostName, int serverport, int appConnTimeoutMin, IABSServer serverManager, boolean dataSourceCreated) throws RemoteException, SingletonException, ServerArchipelException {
		try {
			// init members
			appServer = this;

			this.hostName = hostName;
			this.serverport = serverport;
			this.appConnTimeoutMin = appConnTimeoutMin;
			this.serverManager = serverManager;

			if (!dataSourceCreated)
				return;

			// start real startup
			initPersistenceDelegates();

			// get database settings
			try {
				// Failures loading settings or logging configuration are only logged. The server
				// session is still created and startup continues with the initial field values.
				loadDatabaseSettings();
				updateDBLoggingSettings();
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			// now it is ready to create server session
			synchronized (AppServer.class) {
				serverSession = createServerSession();
			}
			// Kept in allSessions so counting and lookup code sees it. Loops such as
			// cleanUpSessions and showSessionsToUI skip it by object ID.
			allSessions.add(serverSession);

			// The logging transaction belongs to the server session's user. Later broken
			// connections are handled by recreateTransactionForDBLogging.
			try {
				// now it is ready to create transaction used by dbLogger utility
				if (ServerMgr.databaseLogging)
					transactionForDBLogging = TransactionManager.getInstance().getTransactionForDBLogging(serverSession.getSysUserProfile().getID());
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "", SPACE, false, true, null, Locale.getDefault());
		}
	}

	/**
	 * Builds a throwaway session with ID -1 for plant-scoped work outside any login. It copies the
	 * server session's user, workstation, address, port and language, and has an empty
	 * BusinessUnit pointing at the given plant. It is not added to allSessions.
	 */
	public Session createDummySession(Plant plant) {
		try {
			Session dummy = new Session(-1, serverSession.getSysUserProfile(), false, serverSession.getWorkstation(), serverSession.getIPAddress(), serverSession.getPortClient());
			dummy.setBusinessUnit(new BusinessUnit());
			dummy.setCurrentLanguage(serverSession.getCurrentLanguage());
			dummy.getCurrentBusinessUnit().setPlant(plant);
			return dummy;
		}
		catch (SessionLockedException e) {
			// not possible as long as the above session isn't locked
			throw new RuntimeException(e);
		}
	}

	/**
	 * Session from the no-argument constructor, with no user or workstation set here.
	 */
	public static Session createTestSession() {
		return new Session();
	}

	/**
	 * Upper case, the same form registerApplicationServer stores. getApplicationServerName returns
	 * the name as given.
	 */
	public String getHostName() {
		return hostName.toUpperCase();
	}

	public int getPortNumber() {
		return serverport;
	}

	public String getApplicationServerName() {
		return hostName;
	}

	public int getApplicationServerPort() {
		return serverport;
	}

	public ApplicationServer getRegisteredDBObject() {
		return registeredDBObject;
	}

	/**
	 * Throws NullPointerException before construction and after shutDown, which sets the singleton
	 * back to null.
	 */
	public static AppServer getInstance() {
		if (appServer == null)
			throw new NullPointerException("AppServer not created");
		return appServer;
	}

	/**
	 * Entry point for proxied remote calls. With a session UUID, the session must be in one of the
	 * two lists and pass checkLogin, and the target is a Spring bean. Without one, the call runs
	 * as the server session against the fixed targets of getTarget(Class). The thread's session
	 * stack is replaced for the call and removed afterwards, so a reused RMI thread carries no
	 * binding from an earlier call.
	 */
	public RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception {
		Object target;
		Session session = null;

		if (remoteInvocation.getSessionUUID() != null) {
			session = getSessionByUUID(remoteInvocation.getSessionUUID());
			target = getTarget(remoteInvocation.getTargetInterface(), session);
		}
		else {
			session = serverSession;
			target = getTarget(remoteInvocation.getTargetInterface());
		}

		// Arguments are formatted only when debug logging is enabled.
		if (log.isDebugEnabled()) {
			log.debug(String.format(Thread.currentThread().getName() + " - invoking %s.%s [client sessionId: %s, matched sessionId: %s] with arguments: %s",
					remoteInvocation.getLocalMethod().getDeclaringClass().getSimpleName(),
					remoteInvocation.getLocalMethod().getName(),
					remoteInvocation.getSessionUUID(),
					session == null ? -123 : session.getObjectID(),
					getArguementsAsString(remoteInvocation.getArguments())));
		}

		 // A new list rather than the existing one, so a binding left on this thread by earlier
		 // work cannot sit under the caller's session.
		 CURRENT_SESSION.set(new LinkedList<Holder<Session>>());
		 CURRENT_SESSION.get().push(new Holder<Session>(session));
		 try {
			 return tryInvokeTargetMethod(target, remoteInvocation.getLocalMethod(),remoteInvocation.getArguments());
		 }
		 finally {
			 // remove drops this thread's list. The next get on the thread builds an empty one
			 // through initialValue.
			 CURRENT_SESSION.remove();
		 }
	}

	/**
	 * Null gives "!NULL!", an empty list gives "!EMPTY LIST!", and anything else gives the list's
	 * toString, e.g. "[a, 5]".
	 */
	public static String getArguementsAsString(List<Object> args) {
		if (args == null) {
			return "!NULL!";
		}
		else if (args.size() == 0) {
			return "!EMPTY LIST!";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(args);
		return sb.toString();
	}

	/**
	 * An exception thrown by the target is returned as the value of RemoteInvocationResult, not
	 * thrown here. A cause that is an Error, or a reflection failure such as wrong argument types
	 * or denied access, becomes a RuntimeException thrown to the caller.
	 */
	public static RemoteInvocationResult tryInvokeTargetMethod(Object beanInstance, Method localMethod, List<Object> arguments) throws Exception {
		try {
			Object returnValue = localMethod.invoke(beanInstance, arguments.toArray());
			return new RemoteInvocationResult(returnValue);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				if (log.isDebugEnabled()) {
					log.debug("Call ended with exception: " + cause);
				}
				return new RemoteInvocationResult(cause);
			}
			throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
		}
	}

	// Proxy distributor method
	@SuppressWarnings("unchecked")
	public <T> T getTarget(Class<T> targetClass) {
		// Calls without a session: IAppServerMgr and IAppServer resolve to this object, IServerMgr
		// to the ServerMgr singleton, and IUhfMgr to its Spring bean. Any other interface ends in
		// UserDisconnectedException.
		if (IAppServerMgr.class.equals(targetClass))
			return (T) this;
		if (IAppServer.class.equals(targetClass))
			return (T) this;
		if (IServerMgr.class.equals(targetClass))
			return (T) ServerMgr.getInstance();
		if (IUhfMgr.class.equals(targetClass))
			return Main.applicationContext.getBean(targetClass);


		throw new UserDisconnectedException("Could not locate target instance! " + targetClass);
	}

	/**
	 * Calls with a session: checkLogin runs first, then any interface is resolved from the Spring
	 * context. A missing bean is printed and rethrown.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getTarget(Class<T> targetClass, Session session) {
		try {
			if(log.isDebugEnabled()){
				log.debug("Get target4session; " + targetClass);
			}
			session.checkLogin();
			return Main.applicationContext.getBean(targetClass);
		}
		catch (NoSuchBeanDefinitionException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Binds this object under "RemoteBridge" in the naming context; null unbinds it and clears the
	 * field. Because doCheck treats a null context as stopped, setContext(null) in shutDown makes
	 * guarded methods throw AppServerStoppedException.
	 */
	public void setContext(Context context) throws NamingException, RemoteException {
		if (context != null) {
			this.context = context;
			context.rebind("RemoteBridge", this);
		}
		else if (this.context != null) {
			this.context.unbind("RemoteBridge");
			this.context = null;
		}
	}

	/**
	 * Desktop sessions are searched before mobile ones. An unknown UUID throws
	 * UserDisconnectedException, which invoke passes back to the remote caller.
	 */
	private Session getSessionByUUID(String uuid) throws UserDisconnectedException {
		if (uuid == null) return null;
		for (Session session : allSessions) {
			if (uuid.equals(session.getSessionUUID())) return session;
		}
		// Identify session also on the mobile (PDA) devices
		for (Session session : allMobileUserSessions) {
			if (uuid.equals(session.getSessionUUID())) return session;
		}
		throw new UserDisconnectedException("No Session found for UUID: " + uuid);
	}


    /**
     * Kills the processes the load balancer runs, stops it and detaches it from the failover
     * updater. The remembered master ID is reset, so a later tryToBecomeMaster does not treat an
     * old master as this server's predecessor. Does nothing outside the new scheduling mechanism.
     */
    private void stopLoadBalancer() {
        if (isNewSchedulingMechanism()) {
            if (loadBalancer != null) {
                loadBalancer.killAllRunningProcesses();
                loadBalancer.stopService();
                loadBalancer = null;
            }
            if (updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(null);
            }
            previousMasterApplicationServerId = -1;
        }
    }

    /**
     * Called from updateServerCache. It restarts the load balancer as slave when the server's
     * cluster changed, starts one when none exists, and stops it when the server belongs to no
     * cluster (ID -1).
     */
    private void refreshLoadBalancerService() {
        if (isNewSchedulingMechanism()) {
            long clusterId = getAppServerClusterId();
            if (clusterId > 0) {
                if (loadBalancer != null) {
                    if (loadBalancer.getAppServerClusterId() != clusterId) {
                        stopLoadBalancer();
                        reStartLoadBalancerService(true);
                    }
                } else {
                    reStartLoadBalancerService(true);
                }
            } else {
                stopLoadBalancer();
            }
        }
    }

    /**
     * Rebuilds the load balancer for the current cluster. It returns early while a shutdown time
     * is set, and re-reads this server's registration to learn its cluster. It starts a slave
     * unless asSlave is false and tryToBecomeMaster wins the cluster row. Example: asSlave false
     * and an empty master column, so this server becomes master and runs LoadBalancerMaster.
     */
    public void reStartLoadBalancerService(boolean asSlave) {
        if (isNewSchedulingMechanism()) {

            getServerShutDownTime();

            if (serverShutDownTime != null)
                return;

            refreshAppicationServerInfo();

            long clusterId = getAppServerClusterId();

            // The failover updater starts only when no load balancer existed, the first start
            // after joining a cluster. On a restart the running updater is kept and handed the new
            // balancer at the end.
            if (loadBalancer != null) {
                loadBalancer.stopService();
                loadBalancer = null;
            } else if (clusterId > 0) {
                startUpdateFailoverProcesses();
            }

            if (clusterId > 0) {
                if (!asSlave && tryToBecomeMaster(clusterId)) {
                    loadBalancer = new LoadBalancerMaster(clusterId);
                    if (log.isDebugEnabled()) {
                        log.debug("\n\t Application server ID " + loadBalancer.getActualApplicationServerId() //$NON-NLS-1$
                                + "  restart as master"); //$NON-NLS-1$
                    }
                    loadBalancer.startService();
                    previousMasterApplicationServerId = -1;
                } else {
                    loadBalancer = new LoadBalancerSlave(clusterId);
                    if (log.isDebugEnabled()) {
                        log.debug("\n\t Application server ID " + loadBalancer.getActualApplicationServerId() //$NON-NLS-1$
                                + "  restart as slave"); //$NON-NLS-1$
                    }
                    loadBalancer.startService();
                    // Remembers the master this slave follows, so tryToBecomeMaster accepts this
                    // server replacing it later.
                    IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
                    previousMasterApplicationServerId = (applicationServer == null ? -1 : applicationServer.getID());
                }
            } else {
                stopLoadBalancer();
            }

            if (updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(loadBalancer);
            }
        }
    }

    /**
     * Runs the failover updater as a separate thread that works with the server session.
     */
    private void startUpdateFailoverProcesses() {
        updateFailoverProcesses = new UpdateFailoverProcesses(serverSession);
        updateFailoverProcesses.start();
    }

    /**
     * Asks the thread to stop and waits for it to end. An interrupt while waiting is swallowed,
     * and the field is cleared either way.
     */
    private void stopUpdateFailoverProcesses() {
        if (updateFailoverProcesses != null) {
            updateFailoverProcesses.stopUpdate();
            try {
                updateFailoverProcesses.join();
            } catch (InterruptedException e) {
            } finally {
                updateFailoverProcesses = null;
            }
        }
    }

    /**
     * Needs a started failover updater. The field stays null until a cluster is joined under the
     * new scheduling.
     */
    public void addProcessForUpdateFailover(IPlantProcess pp) {
        updateFailoverProcesses.addService(pp);
    }

    public void removeProcessForUpdateFailover(IPlantProcess pp) {
        updateFailoverProcesses.removeService(pp);
    }

    /**
     * On start up
     */
    public synchronized void startUp() throws ServerArchipelException {

        // Processes still marked in progress are set to failed before anything is scheduled.
        // Caches, the load balancer, predefined reports and timers follow in that order.
        // startTimers comes after the load balancer because, under the new scheduling, it starts
        // processes only on a master.
        setToFailedProcessesInProgress();

        buildAppServerLists();
        
        reStartLoadBalancerService(true);

        storeFixedInfoPredefinedReport();
        startTimers();
        
        // Runs last, after the caches have been built.
        setPlantsTimezoneHrsDiff();

    }

    /**
     * server shutdown
     */
    public synchronized void shutDown() throws NamingException, RemoteException, ServerArchipelException {
        // Unbinding first makes doCheck reject new remote work while sessions are closed. In
        // cumulative license mode the stored user counts are set to zero.
        setContext(null);

        if (ServerMgr.isLicenseCummulative())
            storeUsers(0, 0);

        // The loop always takes index 0, so it ends only when serverManager.disconnect removes
        // that session from allSessions. The server session is in the list too and is disconnected
        // the same way.
        while (allSessions.size() > 0) {
            final Session session = allSessions.get(0);
            log.info("Server shutdown. Session disconnect. " + session.toString());
            serverManager.disconnect(session.getObjectID());
        }
        allSessions.clear();

        // logoutMobileUser removes the session with that UUID, which shortens the list for the
        // next round.
        while (allMobileUserSessions.size() > 0) {
            final Session session = allMobileUserSessions.get(0);
            log.info("Server shutdown. Mobile User Session disconnect. " + session.toString());
            logoutMobileUser(session.getSessionUUID());
        }
        allMobileUserSessions.clear();

        // Timers and scheduled processes stop before the load balancer and failover updater. Then
        // the caches are cleared and the logging statement and transaction are closed.
        stopTimers();

        stopLoadBalancer();

        stopUpdateFailoverProcesses();

        resetAppServerLists();

        AbsLogProcessJobLineSingleton.getInstance().closeDBLoggingStatement();

        try {
            if (transactionForDBLogging != null) {
                TransactionManager.getInstance().releaseTransaction(transactionForDBLogging);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // From here on, getInstance throws NullPointerException.
        appServer = null;

        ABSUtil.tryToRunGc();
    }

    /**
     * Refreshes the server cache
     * 
     */
    public void updateServerCache() throws ServerArchipelException {
        // Called by the cache timer. It drops idle sessions, then reloads settings, languages,
        // user names and automatic flags and re-applies debug settings. Under the new scheduling
        // it refreshes cluster data, and finally it syncs scheduled processes with the database.
        cleanUpSessions();
        buildSystemSettingsList();
        buildLanguagesList();

        buildSysUsersInfoList();
        buildAutoFlagsList();

        // build all debug settings list for quick access
        buildDebugSystemSettingsList();

        if (isNewSchedulingMechanism()) {
            refreshAppicationServerInfo();
            refreshLoadBalancerService();
        }
        updateServerScheduledProcessesList();
    }

    /**
     * To update application server timestamp
     */
    public void updateServerTimestamp() throws ServerArchipelException {
        // Servers not yet registered in the database (ID 0 or less) are skipped.
        if (registeredDBObject == null || registeredDBObject.getID() <= 0) {
            return;
        }

        // Throws AppServerStoppedException once the context is gone; the cache task catches and
        // handles it.
        doCheck();

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            pdApplicationServer.updateServerTimestamp(trans, registeredDBObject.getID());
            trans.commit();
        } catch (Exception ex) {
            throw new ServerArchipelException("", res.getString("msgFail_to_load")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * start timers
     */
    public void startTimers() throws ServerArchipelException {
        // Daemon timer, so it does not keep the JVM alive on its own.
        timerServer = new Timer(true);

        // Without the new scheduling mechanism every server runs its own processes; with it, only
        // a master does.
        boolean startProcesses = true;
        
        if (isNewSchedulingMechanism()) {
            startProcesses = (loadBalancer != null && loadBalancer instanceof IMasterAppServer);
        }

        if (startProcesses)
            startScheduledProcesses();
        

        timerUpdateServerCache = new TaskUpdateServerCache();
        // 300000 ms is five minutes; the first run comes five minutes after start.
        timerServer.scheduleAtFixedRate(timerUpdateServerCache, 300000, 300000); // every 5 mins or more (in ms)

        timerUpdateServerShutDownTime = new TaskUpdateServerShutDownTime();
        timerServer.scheduleAtFixedRate(timerUpdateServerShutDownTime, 300000, 300000); // every 5 mins or more (in ms)

        // renewable report param, check every 24 hours
        timerCleanUpReportParam = new TaskCleanUpReportParam();
        // Computes the next 01:00 local time: the fields below the hour are cleared, the hour is
        // set to 1, and a day is added when that moment has passed. Example: at 14:30, today's
        // 01:00 is past, so the first run is tomorrow at 01:00; at 00:20 it runs today at 01:00.
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        Date runDate = cal.getTime();
        if (runDate.before(now)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            runDate = cal.getTime();
        }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between runs.
        timerServer.scheduleAtFixedRate(timerCleanUpReportParam, runDate, 24 * 60 * 60 * 1000);

        // Check every 5 min for change the logging settings
        timerUpdateDatabaseLoggingInfo = new TaskUpdateDatabaseLoggingInfo();
        timerServer.scheduleAtFixedRate(timerUpdateDatabaseLoggingInfo, 300000, 300000); // every 5 mins or more (in ms)
    }

    
    /**
     * Plants whose timezone hour difference is -999 are passed to plantService.updatePlant, and
     * all changes are committed together. Errors go to the handler, and the transaction is
     * released in finally.
     */
    private void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
        
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            
            SelectionCriteria sc = new SelectionCriteria();
            ArrayList<Plant> allPlants = pdPlant.getCollection(trans, sc);
            if(allPlants != null) {
                for(Iterator<Plant> it = allPlants.iterator(); it.hasNext();) {
                    Plant plant = it.next();
                    if(plant.getTimezoneHrsDiff() == -999) {
                        plantService.updatePlant(trans, plant);
                    }
                }
            }

            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Stops and discards all current schedules first, then creates one executor per active process
     * assigned to this server. With no processes, the map stays null.
     */
    private void startScheduledProcesses() throws ServerArchipelException {
        stopScheduledProcesses();
        
        synchronized (flagSynchronizedScheduledProcesses) {
            try {
                ArrayList<PlantProcess> processes = getAllServerProcesses();

                if (processes != null && processes.size() > 0) {
                    scheduledProcesses = new HashMap<>();
                    for (Iterator<PlantProcess> it = processes.iterator(); it.hasNext();) {
                        PlantProcess plantprocess = it.next();
                        createAndScheduleProcess(plantprocess);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            }
        }
    }

    /**
     * stop timers
     */
    public void stopTimers() throws ServerArchipelException {
        // timerServer.cancel also discards the shutdown-time task, which has no cancel call of its
        // own here.
        timerUpdateServerCache.cancel();
        timerCleanUpReportParam.cancel();
        timerUpdateDatabaseLoggingInfo.cancel();
        timerServer.cancel();
        
        // Scheduled processes run on their own executors, not on the Timer, so they are stopped
        // separately.
        stopScheduledProcesses();
    }

    /**
     * stop all scheduled processes
     */
    public void stopScheduledProcesses() {
        // On a master, the load balancer's running processes are killed first. Each executor is
        // then passed to ABSUtil.shutdownAndAwaitTerminationExecutorService with a 30000 ms limit.
        synchronized (flagSynchronizedScheduledProcesses) {
            if (scheduledProcesses != null) {
                if (loadBalancer != null && loadBalancer instanceof IMasterAppServer) {
                    loadBalancer.killAllRunningProcesses();
                }
                scheduledProcesses.forEach((k, v) -> {
                    ScheduledExecutorService oldExecutor = (v != null ? v.getScheduledExecutorService() : null);
                    if (oldExecutor != null) {
                        ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30000);
                    }
                });
                scheduledProcesses.clear();
                scheduledProcesses = null;
            }
        }
    }

    /**
     * Languages and user names come first, then settings (which debug settings overlay last),
     * transaction types, statuses, stays and flags.
     */
    private void buildAppServerLists() throws ServerArchipelException {
        buildLanguagesList();
        buildSysUsersInfoList();
        // build system settings list for quick access
        buildSystemSettingsList();
        buildTransactionTypesList();
        buildStatusesList();
        buildStaysList();
        buildAutoFlagsList();

        // build all debug settings list for quick access
        buildDebugSystemSettingsList();
    }

    /**
     * The returned collection is not kept here. resetAppServerLists calls pdLanguage.reset() at
     * shutdown.
     */
    private void buildLanguagesList() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            pdLanguage.getCollection(trans, null);
        } catch (Exception ex) {
            throw new ServerArchipelException("", res.getString("msgFail_to_load")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Runs pdProductListPerCustomer.testAllPrices on a server transaction without committing.
     * Failures become a generic load error.
     */
    public void testAllPrices() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdProductListPerCustomer.testAllPrices(trans);
        } catch (Exception ex) {
            throw new ServerArchipelException("", res.getString("msgFail_to_load")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * With forMenu false, a user flagged to change the password at next login may always change
     * it. Otherwise CHANGEPASSWORDINMENU of the user's first plant decides: 1 allows, 2 defers to
     * the user group, and any other value refuses, including -1 for a missing setting. An unknown
     * user gets false.
     */
    public boolean isUserAllowedToChangePassword(String userName, boolean forMenu) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile su = pdSYSUser.findSysUser(trans, userName);
            if (su == null) {
                return false;
            }
            if (!forMenu && su.isChangePasswordNexLogin()) {
                return true;
            }
            Plant firstPlant = pdPlant.getFirstPlantForSystemUser(trans, su.getID());
            int allowChangePwdSysSetting = getIntSettingValue(firstPlant, "CHANGEPASSWORDINMENU"); //$NON-NLS-1$
            if (allowChangePwdSysSetting == 2) {

                return su.getUserGroup().isPasswordChangeAllowed();
            }
            return allowChangePwdSysSetting == 1;
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * An unknown user makes getFullName throw NullPointerException, which is logged, and null is
     * returned.
     */
    public String getSysUserFullName(String userName) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile su = pdSYSUser.findSysUser(trans, userName);

            return su.getFullName();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ""); //$NON-NLS-1$
            return null;
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Changes the user's password from the login: the client has checked the retyped password
     * already, so the new one stands for both.
     */
    public void changePassword(String userName, String oldPassword, String newPassword) throws ChangePasswordException, ServerArchipelException {
        // The new password is also passed as the retype, so the mismatch check (code 4) cannot
        // fail on this path.
        changeSystemUserPassword(userName, oldPassword, newPassword, newPassword);
    }

    /*
     * Changes a system user's password. Empty passwords count as null. Throws a ChangePasswordException with
     * code 3 if the old password does not match, 4 if the new and retyped passwords differ, 5 if the new
     * password equals the old one, and 6 if the new password fails validation.
     */
    public void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword)
            throws ChangePasswordException, ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile su = pdSYSUser.findSysUser(trans, userName);
            if (su == null) {
                throw new ChangePasswordException(3, res.getString("msgChangePwdInvalidUserOrPassword")); //$NON-NLS-1$
            }

            // Empty strings become null, so "no password" compares the same whether it was sent as
            // null or as "".
            String oldPwd = oldPassword;
            if (oldPwd != null && "".equalsIgnoreCase(oldPwd)) { //$NON-NLS-1$
                oldPwd = null;
            }
            String newPwd = newPassword;
            if (newPwd != null && "".equalsIgnoreCase(newPwd)) { //$NON-NLS-1$
                newPwd = null;
            }
            String retypePwd = retypePassword;
            if (retypePwd != null && "".equalsIgnoreCase(retypePwd)) { //$NON-NLS-1$
                retypePwd = null;
            }
            // verify old password
            if (((su.getPassword() != null) || (oldPwd != null))
                    && (((su.getPassword() == null) && (oldPwd != null)) || ((su.getPassword() != null)
                            && (oldPwd == null)) || !su.getPassword().equals(oldPwd))) {
                // Reached when exactly one of the stored and given old passwords is null, or when
                // both are set and differ. Example: stored "abc" and old "" (now null) gives code
                // 3; stored null and old "" passes.
                throw new ChangePasswordException(3, res.getString("msgChangePwdInvalidUserOrPassword")); //$NON-NLS-1$
            }
            // verify new password
            if (((newPwd != null) && !newPwd.equals(retypePwd)) || ((retypePwd != null) && !retypePwd.equals(newPwd))) {
                // The check is symmetric: a new password without a retype, or a retype without a
                // new password, also fails with code 4.
                throw new ChangePasswordException(4, res.getString("msgChangePwdMismatchNewPassword")); //$NON-NLS-1$
            }

            // Code 5 when both old and new are empty, or when the new password equals the old one.
            // Example: old "" and new "" give code 5; old "a" and new "a" also give code 5.
            if ((oldPwd == null && newPwd == null) || (newPwd != null && oldPwd != null && newPwd.equals(oldPwd))) {
                throw new ChangePasswordException(5, res.getString("msgChangePwdSamePassword")); //$NON-NLS-1$
            }

            // Complexity and minimum length come from the user's group. validatePassword returns
            // null for an acceptable password.
            String errorMessage = validatePassword(newPwd, userName, su.getUserGroup().getPasswordComplexity(),
                    su.getUserGroup().getMinPasswordLength());
            if (errorMessage != null) {
                throw new ChangePasswordException(6, errorMessage);
            }
            // All checks succeeded
            su.setPassword(newPwd);
            // A successful change clears the failed-login count, the lockout and the
            // change-at-next-login flag. It also stamps the change time that login uses for
            // password expiry.
            su.setIncorrectLoginsSincePwChange((short) 0);
            su.setPasswordChangeTimeStamp(new Timestamp(System.currentTimeMillis()));
            su.setLockedOut(false);
            su.setChangePasswordNexLogin(false);

            pdSYSUser.store(trans, su);

            // There is no catch, so any failure propagates after finally releases the transaction,
            // and nothing is committed.
            trans.commit();
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

   /**
    * Validates the proposed password input.
    */
   public String validatePassword(String password_, String loginName_,
         int complexity_, int minLentgth_)
   {
      // Complexity 1 checks only the minimum length. Complexity 2 needs at least 8 characters with
      // upper and lower case, a digit, a non-digit, and no copy of the login name. Any other
      // complexity accepts everything. Returns the localized error text, or null when accepted.
      String errorMsg = null;
      switch (complexity_)
      {
      case 1:
         // A minimum of 0 or less disables the check, and null counts as too short. Example:
         // minimum 6 and "abc12" gives the length message with 6.
         if (minLentgth_ > 0 && (password_ == null || password_.length() < minLentgth_))
         {
            errorMsg = res.getString("validatePasswordMinLength1")+ " "+minLentgth_+" "+ res.getString("validatePasswordMinLength2");
         }
         break;
      case 2:
         if (password_!= null && password_.length()>=8)
         {
            boolean digits =false;
            boolean upperChars =false;
            boolean lowerChars =false;
            boolean alphabeth =false;
            for (int i=0;i<password_.length();i++)
            {
               char currentChar=password_.charAt(i);
               digits = digits || Character.isDigit(currentChar);
               upperChars = upperChars ||  Character.isUpperCase(currentChar);
               lowerChars = lowerChars ||  Character.isLowerCase(currentChar);
               // Any non-digit character sets this, so a letter or a symbol both count.
               alphabeth = alphabeth || (Character.isDigit(currentChar) == false);
            }
            if (upperChars == false || lowerChars== false)
            {
               errorMsg =  res.getString("validatePasswordUpperAndLowerChars");
               break;
            }
            // a good password must be a mixture of characters digits and alphabet characters
            if (alphabeth == false || digits == false)
            {
               errorMsg =  res.getString("validatePasswordDigitsAndAlpha");               
               break;
            }
         // Case-insensitive containment. Example: login "winter" and password "Winter99x" pass the
         // earlier checks but contain "winter", so the user-name message is returned.
         if (password_.toLowerCase().indexOf(loginName_.toLowerCase()) >= 0)  
            {
               errorMsg =  res.getString("validatePasswordContainsUserName");
            }
         }
         else
         {
            // A null password or one shorter than 8 gets the length message with 8, regardless of
            // minLentgth_.
            errorMsg = res.getString("validatePasswordMinLength1") + " " + 8
                  + " " + res.getString("validatePasswordMinLength2");
         }
         break;
         
      default:
         errorMsg = null;
         break;
      }

      return errorMsg; 
   }

   /**
    * Compose the set of basic application users.<br>
    * A "basic application user" is a an object with only ID and Name set<br> 
    * from the SysUserProfile.<br> 
    */
   private void buildSysUsersInfoList() throws ServerArchipelException
   {
      // Loaded outside the lock and swapped in under it, so readers see either the old or the new
      // complete table.
      Hashtable<Long, String> _sysUsersInfo = getSysUsersInfoList();
      synchronized (flagSynchronizedSysUsersInfo)
      {
         sysUsersInfo = _sysUsersInfo;
      }
   }

   /**
    * Get the collection of all the basic application users.<br>
    * a "basic application user" is a an object with only ID and Name set<br> 
    * from the SysUserProfile.<br> 
    */
   @SuppressWarnings("unchecked")
	private Hashtable<Long, String> getSysUsersInfoList() throws ServerArchipelException
   {
      Hashtable<Long, String> sysUsersInfoLocal = null;
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getTransaction(serverSession);
         ArrayList<SysUserProfile> c = pdSYSUser.getCollection(trans, null);

			Iterator<SysUserProfile> it = c.iterator();
         // Sized to the number of users; each user's name is stored under the user's ID.
         sysUsersInfoLocal = new Hashtable<Long, String>(c.size());
         while (it.hasNext())
         {
				SysUserProfile sysUserProfile = it.next();
            sysUsersInfoLocal.put(sysUserProfile.getID(), sysUserProfile.getName());
         }
      }
      catch (Exception ex)
      {
         // Any load failure, including a null collection, becomes one generic exception.
         throw new ServerArchipelException("", res.getString("msgFail_to_load_system"));
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }

      return sysUsersInfoLocal;
   }

   /**
    * Notify the server that the basic info for sysUser with sysUserID has been <br>
    * changed during the last client application session. The server will update <br>
    * the existing list.<br>
    */
   public void updateSysUsersInfo(long sysUserID_, SysUserProfile sysUserProfile_) throws ServerArchipelException
   {
      // A null profile removes the entry; otherwise the name is put again under the ID.
      // buildSysUsersInfoList must have run first, since sysUsersInfo starts as null.
      synchronized (flagSynchronizedSysUsersInfo)
      {
         if (sysUserProfile_ == null)
         {
            sysUsersInfo.remove(sysUserID_);
         }
         else
         {
            if (sysUsersInfo.containsKey(sysUserID_))
            {
               sysUsersInfo.remove(sysUserID_);
            }

            sysUsersInfo.put(sysUserID_, sysUserProfile_.getName());
         }
      }
   }

   /**
    * Load the set of application system settings.<br>
    */
   public void buildSystemSettingsList() throws ServerArchipelException
   {
      // getSystemSettingsListFromDB returns null on failure. A failed reload therefore leaves the
      // cache null, and lookups return null until the next successful reload.
      synchronized (flagSynchronizedSystemSettingsHT)
      {
         systemSettingsHT = getSystemSettingsListFromDB();
      }
   }

   /**
    * Get the list of all system settings (for all plants).
    */
   public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsList() throws ServerArchipelException
   {
      // Returns the live table, not a copy; the lock covers only the read of the reference.
      doCheck();

      synchronized (flagSynchronizedSystemSettingsHT)
      {
         return systemSettingsHT;
      }
   }

   /**
    * Return the system setting object for a given plant and a given setting name.
    */
   private SystemSettingMin getSystemSetting(Plant plant_, String settingName_) throws ServerArchipelException
   {
      // Callers hold flagSynchronizedSystemSettingsHT. Each miss (no cache, no plant, no setting)
      // is logged and gives null. The plant lookup relies on Plant's equals and hashCode.
      try
      {
         if (systemSettingsHT == null)
         {
            ExceptionHandlerServer.addToLog(res.getString("msgSystem_settings_list"));
            return null;
         }
         else
         {
            if (systemSettingsHT.containsKey(plant_) == false)
            {
               ExceptionHandlerServer.addToLog(res.getString("msgSystemSeting1")+" "+plant_.getCode());
               return null;
            }
            else
            {
               Hashtable<String, SystemSettingMin> systemSettingsPerPlantHT = systemSettingsHT.get(plant_);
               if (systemSettingsPerPlantHT.containsKey(settingName_) == false)
               {
                  ExceptionHandlerServer.addToLog(res.getString("msgSystem_setting")+ " " + settingName_ + 
                		  res.getString("msgfor_plant")+" " +plant_.getCode() + res.getString("msgdoesnotexist"));
                  return null;
               }
               else
               {
                  return systemSettingsPerPlantHT.get(settingName_);
               }
            }
         }
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgError_getting_system1") + " " + settingName_ +
        		 " " + res.getString("msgfor_plant")+ plant_.getCode(), null, Locale.getDefault());
      }

      return null;
   }

   /**
    * Return the value of the required system setting for a given plant<br> 
    * and a given setting name.<br> 
    * Return null, if the setting name was not loaded, or does not exists.<br> 
    */
   public Object getSettingValue(Plant plant_, String settingName_) throws ServerArchipelException
   {
      // A missing setting comes back as null; the typed getters below turn that into their
      // defaults.
      doCheck();

      // get the system settings collection
      synchronized (flagSynchronizedSystemSettingsHT)
      {
            SystemSettingMin ssMin = getSystemSetting(plant_, settingName_);
            return ssMin != null ? ssMin.getValue() : null;
      }
   }

   /**
    * Get the list of all system settings for a given plant.<br> 
    */
   public Hashtable<String, SystemSettingMin> getSystemSettingsList(Plant plant_) throws ServerArchipelException
   {
      // Unlike getSystemSetting, an unknown plant throws here instead of returning null.
      synchronized (flagSynchronizedSystemSettingsHT)
      {
         if (systemSettingsHT.containsKey(plant_) == false)
         {
            throw new ServerArchipelException("System setting list for plant " + plant_.getCode() + " not loaded !", "");
         }
         else
         {
            return systemSettingsHT.get(plant_);
         }
      }
   }

   /**
    * Get the list of all system settings from the database. If an exception occurs, return <br>
    * null and log the error on the server.<br> 
    */
   public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsListFromDB() throws ServerArchipelException
   {
      Transaction trans = null;
      Hashtable<Plant, Hashtable<String, SystemSettingMin>> ht = null;

      try
      {
         trans = TransactionManager.getInstance().getTransaction(serverSession);
         // Any exception is handled and yields null rather than a partial table.
         ht = pdSystemSetting.getSystemSettingList(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
         ht = null;
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }

      return ht;
   }

   /**
    * Notify the server that a system setting has been <br>
    * changed during the last client application session. The server will update <br>
    * the existing list.<br>
    */
   public void updateSystemSettingsList(SystemSetting ss_) throws ServerArchipelException
   {
      // Replaces or adds one setting in the plant's table. A plant not yet cached gets a new table
      // holding just this setting.
      doCheck();

      synchronized (flagSynchronizedSystemSettingsHT)
      {
         Hashtable<String, SystemSettingMin> systemSettingsHTPerPlant = new Hashtable<String, SystemSettingMin>();

         if (systemSettingsHT.containsKey(ss_.getPlant()))
         {
            systemSettingsHTPerPlant = systemSettingsHT.get(ss_.getPlant());
            systemSettingsHT.remove(ss_.getPlant());
         }

         if (systemSettingsHTPerPlant.containsKey(ss_.getName()))
         {
            systemSettingsHTPerPlant.remove(ss_.getName());
         }

         // The cached form is built from the full SystemSetting together with the server's error
         // log.
         systemSettingsHTPerPlant.put(ss_.getName(), new SystemSettingMin(ExceptionHandlerServer.getErrorLog(), ss_));
         systemSettingsHT.put(ss_.getPlant(), systemSettingsHTPerPlant);
      }
   }

   /**
    * Compose the set of application system transaction types.<br>
    */
   private void buildTransactionTypesList() throws ServerArchipelException
   {
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         // Loaded once at startup by buildAppServerLists; the cache timer does not reload it.
         transactionTypesHT = pdTransactionType.getInnitialCollection(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgTransaction_types"), null, Locale.getDefault());
         // On failure an empty table is kept, so each lookup fails per code instead of on a null
         // table.
         transactionTypesHT = new Hashtable<Long, Long>(0);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
   }

   /**
    * Get the transaction type ID for a given transaction type code.<br>
    */
   public long getTransactionTypeID(String code_, Locale locale_) throws ServerArchipelException
   {
      // code_ must be a decimal number, because the key is Long.valueOf(code_). "abc" raises
      // NumberFormatException, and an unknown code fails when a null is unboxed. Both reach handle
      // with a message in the caller's locale, and -1 is returned if handle returns.
      doCheck();

      try
      {
         Long id = transactionTypesHT.get(Long.valueOf(code_));
         return id.longValue();
      }
      catch (Exception e)
      {
         ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale_);
         ExceptionHandlerServer.handle(e, res.getString("msgTransaction_Type") + " " + code_
               + " " + res.getString("msgnot_defined_"), null, locale_);
      }

      return -1;
   }

   /**
    * Compose the set of application system status values.<br>
    */
   private void buildStatusesList() throws ServerArchipelException
   {
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         // Loaded only at startup.
         statusesHT = pdStatus.getInnitialCollection(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgStatus_collection_not"), null, Locale.getDefault());
         statusesHT = new Hashtable<String, Hashtable<String, Long>>(0);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
   }

   /**
    * Get the status ID for a given status type and a status code.<br>
    */
   public long getStatusID(String statusType_, String statusCode_, Locale locale_) throws ServerArchipelException
   {
      doCheck();

      try
      {
         // Two-level lookup. A missing type or code gives a null that fails on unboxing; it is
         // reported, and -1 is returned if handle returns.
         Hashtable<String, Long> innerHT = statusesHT.get(statusType_);
         Long id = innerHT.get(statusCode_);
         return id.longValue();
      }
      catch (Exception e)
      {
         ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale_);
         ExceptionHandlerServer.handle(e, res.getString("msgStatus_type") + " " + statusType_
               + " "+ res.getString("_code")+" " + statusCode_  + " " + res.getString("msgnot_defined_"), null, locale_);
      }

      return -1;
   }

   /**
    * Compose the set of application system stays.<br>
    */
   private void buildStaysList() throws ServerArchipelException
   {
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         // Loaded only at startup.
         staysHT = pdStay.getInnitialCollection(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgStay_collection_not"), null, Locale.getDefault());
         staysHT = new Hashtable<Integer, Hashtable<Integer, Long>>(0);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
   }

   /**
    * Return the stay ID for a given stay type and a stay code (number).<br>
    */
   public long getStayID(int stayType_, int stayNr_, Locale locale_) throws ServerArchipelException
   {
      doCheck();

      try
      {
         // The outer key is the stay type and the inner key the stay number, both boxed to
         // Integer. A miss returns -1 after being reported.
         Hashtable<Integer, Long> innerHT = staysHT.get(Integer.valueOf(stayType_));
         Long id = innerHT.get(stayNr_);
         return id.longValue();
      }
      catch (Exception e)
      {
         ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale_);
         ExceptionHandlerServer.handle(e, res.getString("msgStay_type") + " " + stayType_ + " "+
        		 res.getString("_code")+" " + stayNr_  + " " +  res.getString("msgnot_defined_"), null, locale_);
      }

      return -1;
   }

   /**
    * Compose the set of automatic flags.
    */
   @SuppressWarnings("unchecked")
	private void buildAutoFlagsList() throws ServerArchipelException
   {
      // There is no catch here: a load failure propagates before the array is touched, so the
      // previous flags stay.
      ArrayList<AutomaticFlag> result = null;
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getTransaction(serverSession);
         SelectionCriteria sc = new SelectionCriteria();
         sc.addCondition("plant", 13, null, 9);
         result = pdAutomaticFlag.getCollection(trans, sc);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }

      // one slot per automatic flag type, indexed by flag ID - 1
      synchronized (flagSynchronizedAutomticFlags)
      {
         // All 25 slots are cleared under the lock before filling, so flags from an earlier load
         // do not survive. Example: a flag with ID 3 lands in slot 2, and IDs above 25 are left
         // out.
         automticFlags = new Flag[25];

         for (int i = 0; i < 25; i++)
         {
            automticFlags[i] = null;
         }

         if (result == null || result.size() == 0)
         {
            return;
         }

			Iterator<AutomaticFlag> it = result.iterator();
         while (it.hasNext())
         {
				AutomaticFlag autoFlag = it.next();
            if (autoFlag.getID() - 1 < 25)
            {
               automticFlags[(int) autoFlag.getID() - 1] = autoFlag.getFlag();
            }
         }
      }
   }

   /**
    * Return the automatic flag for a given flag type and plant.
    */
   public Flag getAutoFlag(int autoFlagType_, long plantID_) throws ServerArchipelException
   {
      // Passing null makes the overload open and release its own transaction.
      return getAutoFlag(null, autoFlagType_, plantID_);
   }

   
   /**
    * Return the plant for a given plant id, for login purpose.
    */
   public Plant getPlantInfoForLogin(long plantID_) throws ServerArchipelException
   {
      // Returns a Plant carrying only the ID when loading fails and handle returns.
      Transaction trans = null;
      Plant plant = new Plant(plantID_);
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         this.pdPlant.load(trans, plant);
         return plant;         
      }
       catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      return plant;
   }

   
      /**
    * Add a workstation for login purpose.
    */
   public long addWorkstationForLogin(Workstation obj_) throws ServerArchipelException
   {
      // Commits right away. Returns the new ID, or 0 when creation failed and handle returned.
      Transaction trans = null;
      long id = 0;
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         id =  this.pdWorkstation.create(trans, obj_);
         trans.commit();
         return id;
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      return id; 
   }

   
      /**
    * Update the workstation information for login purpose.
    */
   public void updateWorkstationForLogin(Workstation obj_) throws ServerArchipelException
   {
      // Stores and commits at once; errors go to the handler.
      Transaction trans = null;
      
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         this.pdWorkstation.store(trans, obj_);
         trans.commit();
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
     
   }

   /**
    * Return the workstation for a given workstation Code, for login purpose.
    */
   public Workstation getWsInfoForLogin(String code_, boolean searchSettingsByComputerName_) throws ServerArchipelException
   {
      // The flag is passed through to pdWorkstation.getWorkstation; the overload below always
      // passes false. Null comes back when the lookup fails and handle returns.
      Transaction trans = null;
      Workstation ws = null;
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         ws = this.pdWorkstation.getWorkstation(trans, code_, searchSettingsByComputerName_);
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      
      return ws; 
   }

   
   /**
    * Return the workstation for a given workstation Code, for login purpose.
    */
   public Workstation getWsInfoForLogin(String code_) throws ServerArchipelException
   {
      Transaction trans = null;
      Workstation ws = null;
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         ws = this.pdWorkstation.getWorkstation(trans, code_, false);
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      
      return ws; 
   }

   /**
    * Return the automatic flag for a given flag type and plant.
    */
   public Flag getAutoFlag(Transaction trans_, int autoFlagType_, long plantID_) throws ServerArchipelException
   {
      doCheck();
      
      // Maps the type number to the event text used in the per-plant query.
      String eventStr = AutomaticFlag.getEvent(autoFlagType_);
      
      
      boolean transCreated = false;
      Flag flag = null;
      // Plant ID -1 skips the per-plant query and goes straight to the global cache.
      if (plantID_ != -1)
      {
         // Only a transaction opened here is released here; a caller's transaction stays open for
         // the caller.
         if (trans_ == null)
         {
            trans_ = TransactionManager.getInstance().getServerTransaction();
            transCreated = true;
         }
         try
         {
            // A per-plant flag wins over the cache. Query errors are logged, and the lookup falls
            // back to the cache.
            flag = this.pdAutomaticFlag.getFlagForAutomaticFlag(trans_, eventStr, plantID_); 
         }
         catch (Exception e)
         {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
         }
         finally
         {
            if (trans_ != null && transCreated)
            {
               TransactionManager.getInstance().releaseTransaction(trans_);
            }
         }
        
         if (flag != null)
         {
            return flag;
         }
      }
         
      synchronized(flagSynchronizedAutomticFlags)
      {
         // Null before buildAutoFlagsList and after resetAppServerLists. Types outside 1..25 throw
         // IllegalArgumentException; type 1 reads slot 0.
         if (automticFlags == null) return null;

         if (autoFlagType_ < 1 || autoFlagType_ > 25)
         {
            throw new IllegalArgumentException("Auto flag of type " + autoFlagType_ + " unknown !");
         }
         
         return automticFlags[autoFlagType_ - 1];
      }
   }

   /**
    * Update an auto flag on the server.<br>
    */
   public void updateAutoFlag(int autoFlagType_, Flag flag_)
   {
      // Changes only the in-memory slot; nothing is written to the database. Does nothing while
      // the cache is null.
      synchronized(flagSynchronizedAutomticFlags)
      {
         if (automticFlags == null) return;

         if (autoFlagType_ < 1 || autoFlagType_ > 25)
         {
            throw new IllegalArgumentException("Auto flag of type " + autoFlagType_ + " unknown !");
         }

         automticFlags[autoFlagType_ - 1] = flag_;
      }
   }

      /**
    * Reset all item lists, like languages, system settings, etc.<br>
    */
   private void resetAppServerLists()
   {
      // init the language pd
      this.pdLanguage.reset();

      // User names become an empty table rather than null, so updateSysUsersInfo and
      // getSysUserName still find a table after shutdown. Settings and flags go to null.
      synchronized(flagSynchronizedSysUsersInfo)
      {
         sysUsersInfo = new Hashtable<Long,String>();
      }
         synchronized(flagSynchronizedSystemSettingsHT)
      {
         systemSettingsHT = null;
      }
         // These three have no lock object; only buildAppServerLists, called from startUp, fills
         // them.
         transactionTypesHT = null;
      statusesHT = null;
      staysHT = null;

      synchronized(flagSynchronizedAutomticFlags)
      {
         automticFlags = null;
      }
  }

	static {
		// Gives the class-initializing thread an empty stack, the same value initialValue would
		// supply.
		CURRENT_SESSION.set(new LinkedList());
	}

	
	/**
	 * The login overloads fill defaults in a chain: isAutoLogin false, checkChangePassword false,
	 * touchScreen false, loginPlantId -1 and isReconnect false.
	 */
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, false);
	}

	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, isAutoLogin, false);
	}

	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, 
				isAutoLogin, checkChangePassword, false);
	}

	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, 
				isAutoLogin, checkChangePassword, touchScreen, -1, false);
	}

	
	/*
	 * Checks the user, password, workstation, plant settings and license limits,
	 * then creates a new session or reuses an existing one on reconnect.
	 */
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) 
		throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException, ServerShutDownException
	{
		// Full login, in this order: user and workstation lookup, plant choice, shutdown and
		// lockout checks, password check, role and active checks, multiple-login rule, password
		// expiry, reuse or replacement of an existing session, license limits, then the new
		// session and its database updates, committed once at the end. Any exception rolls back,
		// drops a half-built session and goes to the handler. The call then either throws or
		// returns null.
		doCheck();
		
		Transaction trans = null;
		SysUserProfile sysUserProfile = null;
		Session session = null;
		try {
			trans = TransactionManager.getInstance().getServerTransaction();
			boolean isAbsAdmUser;
			
			// Fetched by name only, before any password check; an unknown name gives null.
			sysUserProfile = pdSYSUser.findSysUser(trans, sysUserName);
			// The "ABSADM" user skips the lockout, active, multiple-login, password-expiry and
			// license checks, and cannot auto-login. It may hold only one session on this server.
			isAbsAdmUser = (sysUserProfile != null && sysUserProfile.getName().equals("ABSADM"));
			
			Workstation ws = null;
			// A failed workstation lookup is only logged. ws stays null, and login continues
			// without a workstation.
			try {
				ws = pdWorkstation.getWorkstation(trans, HostName, searchWSByName, true);
				pdPlant.loadInfo(trans, ws.getBusinessUnit().getPlant());
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + HostName);
			}
			// Without a workstation, the login is refused only when password rules are checked and
			// no plant was given.
			if ( ws == null && checkChangePassword && loginPlantId <= 0)
				throw new InvalidWorkstationException();
			
			// Plant settings are read from the explicit login plant first, then from the
			// workstation's plant, then from the user's first plant.
			Plant firstPlant = null;
			if (loginPlantId > 0){
				firstPlant = new Plant(loginPlantId);
				pdPlant.loadInfo(trans, firstPlant);
			} else if (ws != null) {
				firstPlant = ws.getBusinessUnit().getPlant();
			} else {
				firstPlant = pdPlant.getFirstPlantForSystemUser(trans, sysUserProfile.getID());
			}
			
			// A scheduled cluster shutdown blocks new logins but lets existing clients reconnect.
			if (!isReconnect && serverShutDownTime != null)
				throw new ServerShutDownException(res.getString("msgServerShutDown"), res.getString("msgServerShutDownDetails"));
			
			if (!isAbsAdmUser) {
				if(sysUserProfile.isLockedOut())
					{
					// The lockout message cites MAXINVALIDPASSWRETRIES of the chosen plant. For
					// example, a value of 3 is inserted into the msgReasonUserLockedOut pattern.
					int maxInvalidRetries = AppServer.getInstance().getIntSettingValue(firstPlant, "MAXINVALIDPASSWRETRIES") ;
					String strMessage = res.getString("msgUserLockedOut") + " " + res.getString("msgContactSystemAdministrator");
					String pattern = res.getString("msgReasonUserLockedOut");
					MessageFormat messageForm = new MessageFormat("");

					messageForm.applyPattern(pattern);
					String strOriginalMessage = messageForm.format(
							new String[] {
									String.valueOf(maxInvalidRetries),
							}) +
							"\r\n" + res.getString("msgContactSystemAdministrator");

					throw new SysUserLockedOutException(strMessage, strOriginalMessage);	
					}
					
				
			}
			
			// Auto-login needs ALLOWAUTOLOGIN on the workstation's plant. A user with a stored
			// password cannot auto-login, and the attempt is counted as an invalid login. This
			// branch reads the plant from ws.
			if (isAutoLogin) {
				boolean isAutoLoginAllowed = AppServer.getInstance().getBooleanSettingValue(ws.getBusinessUnit().getPlant(), "ALLOWAUTOLOGIN");
				if (!isAutoLoginAllowed || isAbsAdmUser)
					throw new InvalidSysUserException("Automatic login not allowed!");
				
				if (sysUserProfile.getPassword() != null)
				{
	  				invalidLogin(trans, firstPlant, sysUserProfile);
					throw new InvalidSysUserException("");	
				}
					
				
				if (sysUserProfile.isChangePasswordNexLogin())
					throw new ChangePasswordException(7);
			} else {
				try {
					// A normal login checks the decrypted password inside findSysUser, which
					// throws InvalidSysUserException on mismatch.
					if (!touchScreen)
						sysUserProfile = pdSYSUser.findSysUser(trans, sysUserName, ABSCripto.decryptPassword(password));
					else {
						// Touch-screen logins compare upper-cased text, with null read as "". So
						// "abc" matches a stored "ABC", and an empty entry matches a user without
						// a password.
						String pwInput = ABSCripto.decryptPassword(password);
						if (pwInput != null) pwInput = pwInput.toUpperCase();
						else pwInput = "";
						
						String pwDB = sysUserProfile.getPassword();
						if (pwDB != null) pwDB = pwDB.toUpperCase();
						else pwDB = "";
						
						if (!pwInput.equals(pwDB))
							throw new InvalidSysUserException();
					}
						
					
				} catch (InvalidSysUserException iue) {
					// Counts the failure by user name, which re-reads the profile, and then
					// rethrows the original exception.
					invalidLogin(trans, firstPlant, sysUserName);
					throw iue;
					
				}
			}
			
			// The role check follows the password check, so a wrong password is reported before a
			// missing administrator role.
			if (onlySysAdmin && !sysUserProfile.isSysadmin())
				throw new SysAdminException(res.getString("msgUser_is_not_system"));
			if (!isAbsAdmUser && !sysUserProfile.isActive())
				throw new InactiveSysUserException(res.getString("msgUser_is_not_active_"));
			
			//now check for user already logged in
			if (!isAbsAdmUser) {
				// MULTIPLELOGINALLOWED 1 forbids a second login, and 2 lets the user group decide.
				// Any other value allows it, including -1 when the setting is missing. A user
				// counts as logged in while getLoggedIn() is above 0.
				int multipleLoginSysSetting = AppServer.getInstance().getIntSettingValue(firstPlant, "MULTIPLELOGINALLOWED") ;
				
				boolean shouldCheckMultipleLogins = (multipleLoginSysSetting == 1);
				if (multipleLoginSysSetting == 2)
					shouldCheckMultipleLogins = !sysUserProfile.getUserGroup().isMultipleLoginAllowed();
				
				if (shouldCheckMultipleLogins && sysUserProfile.getLoggedIn() > 0)
				{
					Workstation newWorkstation = null;
					if (sysUserProfile.getLastLoginWorkStation() != null)
					{newWorkstation = new Workstation(sysUserProfile.getLastLoginWorkStation().getID());
					pdWorkstation.loadInfo(trans, newWorkstation);
					}
					// If the user is logged in at another workstation, or this login has none, the
					// login is refused. The message names the last workstation's code when it
					// could be loaded.
					if (sysUserProfile.getLastLoginWorkStation() != null &&
							(ws == null ||  
							 sysUserProfile.getLastLoginWorkStation().getID() != ws.getID()))
						throw new SysUserAlreadyLoggedInException(newWorkstation == null ? null : newWorkstation.getCode());
					else if (sysUserProfile.getLastLoginWorkStation() != null && 
                             ws != null && 
                             sysUserProfile.getLastLoginWorkStation().getID() == ws.getID()){
						//same workstation: allowed only when reconnecting to an existing session
						//from the same address and port
						boolean reconnect = false;
						// At the same workstation, only a reconnect matching an existing session's
						// IP address and client port gets through.
						for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
							Session session2 = it.next();
							if (session2.getWorkstation() == null) continue;
							if (session2.getSysUserProfile().getID() == sysUserProfile.getID() &&
	                               session2.getWorkstation().getID() == ws.getID() &&
	                               session2.getIPAddress().equals(ipAddress) &&
	                               session2.getPortClient() == portClient)
							{
	                            if (isReconnect) {
	                            	log.info("Session reconnect. Session already exists for system user/workstation " + session2.toString());
	                            	reconnect = true;
	                            	break;
	                            }
							}
						}
						if (!reconnect){
							throw new SysUserAlreadyLoggedInException(newWorkstation == null ? null : newWorkstation.getCode());
						}
						
					}
				}
			}
			// Password age is checked only when the client asks for it.
			if (!isAbsAdmUser && checkChangePassword){
				if (sysUserProfile.isChangePasswordNexLogin())
					throw new ChangePasswordException(7);
				
				if (sysUserProfile.getPasswordExpires() > 0){
					java.sql.Date d1;
					
					if (sysUserProfile.getPasswordChangeTimeStamp() == null)
						d1 = ABSUtil.getABSMinDate(); //to indicate that user has never changed the password
					else
						d1 = new java.sql.Date(sysUserProfile.getPasswordChangeTimeStamp().getTime());
					
					// The password expires getPasswordExpires() days after the change date, and
					// from that day on login fails with code 8. Example: changed on day 0 with 90
					// days gives refusals from day 90.
					java.sql.Date expirationDate = ABSUtil.getDatePlusDays(d1, sysUserProfile.getPasswordExpires());
					java.sql.Date currentDate = new java.sql.Date(Calendar.getInstance().getTimeInMillis());
					
					if (ABSUtil.compareSQLDates(currentDate, expirationDate) >= 0)
						throw new ChangePasswordException(8);
					
					//Check situation when the password is about to expire
					int sysSettingPwdExpirDateWarning = AppServer.getInstance().getIntSettingValue(firstPlant, "WARNPERIODPASSWEXPIRATION");
					// The warning starts WARNPERIODPASSWEXPIRATION days before expiry. With 90
					// days and a warning of 10, logins from day 80 get code 1 with the remaining
					// day count. A missing setting (-1) puts the warning date after expiry, so no
					// warning is given.
					java.sql.Date warningDate = ABSUtil.getDatePlusDays(expirationDate, (-1) * sysSettingPwdExpirDateWarning);
					if (ABSUtil.compareSQLDates(currentDate, warningDate) >= 0)
					{
						ChangePasswordException cpe = new ChangePasswordException(1);
						// The day count is made non-negative whatever sign getDaysBetween returns.
						int days = ABSUtil.getDaysBetween(currentDate, expirationDate) + 1;
						if (days < 0) days = -1 * days;
						cpe.setNumberOfExpirationDays(days);
						throw cpe;
					}
				}
			}
			// The single-task flag is refreshed from the user group on every login.
			sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());

			//reuse the matching session on reconnect, otherwise drop every matching session
			for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
				Session session2 = it.next();
				// Sessions without a workstation never match, nor do logins without one, so such a
				// login always gets a new session.
				if (session2.getWorkstation() == null || ws == null) continue;
				if (session2.getSysUserProfile().getID() == sysUserProfile.getID() &&
                       session2.getWorkstation().getID() == ws.getID() &&
                       session2.getIPAddress().equals(ipAddress) &&
                       session2.getPortClient() == portClient)
				{
                    // A reconnect reuses the matching session, refreshes its timer and returns it.
                    // No further checks run, and the transaction is released without a commit.
                    if (isReconnect) {
                    	session2.setReused(true);
                    	session2.setLogout(false);
                    	session2.updateTimer();
                    	if (serverLogLevel == 1) ExceptionHandlerServer.displayTimeAndMemory(false, "USER REUSED--> ");
                    	serverManager.addUserMsgReused(sysUserName, session2.getObjectID());
                    	return session2.toUserSession();
                    } else {
                    	// A fresh login with the same user, workstation, address and port replaces
                    	// the old session. The old one is logged out and the user's logged-in
                    	// count is lowered; the iterator removes the old session from allSessions.
                    	logout(session2, false);
                    	sysUserProfile.setLoggedIn(sysUserProfile.getLoggedIn() - 1);
                    	it.remove();
                    }
				}
			}
			if (!isAbsAdmUser){
				// Idle sessions are dropped before counting, so they do not take up licenses.
				cleanUpSessions();
				if (!ServerMgr.isLicenseCummulative())
				{
					//checks for max connections
					long activeConnections = getActiveConnectionsCount(); 
					// Both counts are taken before the new session is added. Example: with a
					// maximum of 10 full connections and 10 counted, a new full-task user is
					// refused. Single-task users skip that check but still count against the
					// active maximum.
					long activeConnectionsFull = getConnectionsFullCount();
					if (!sysUserProfile.getSingleTaskSysUser() && 
							(activeConnectionsFull >= serverManager.getMaxConnectionsFull()))
						throw new LicenseException(res.getString("msgCannot_log_on_at_this"));
					if (activeConnections >= serverManager.getMaxActiveConnectionsCount())
						throw new LicenseException(res.getString("msgCannot_log_on_at_this1"));
	
					
					//update max connections used and timestamp
					pdPeakUsers.updateTotalPeakUsers(trans);
				}					
			} else {
				// ABSADM may hold only one session on this server.
				for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
					Session session2 = it.next();
					if (session2.getSysUserProfile().getName().equals(sysUserProfile.getName()))
						throw new ServerArchipelException("ABSADM user is already connected! You are not allowed to login.", "");
				}
			}
			//update last login info

			Timestamp lastLoginTimestamp = new Timestamp(System.currentTimeMillis());
			sysUserProfile.setLastLoginTimeStamp(lastLoginTimestamp);

			if (ws != null) sysUserProfile.setLastLoginWorkStation(new Workstation(ws.getID()));
			// registeredDBObject is dereferenced here, so registerApplicationServer must have run
			// first.
			sysUserProfile.setLastLoginAppServer(new ApplicationServer(registeredDBObject.getID()));
			// Raised by one per login; the byte cast keeps the stored counter's type.
			sysUserProfile.setLoggedIn((byte) (sysUserProfile.getLoggedIn() + 1));

			// A successful login resets the in-memory failed-login count.
			clearInvalidLoginCounter(sysUserProfile.getID());			

			// The previous updater ID and timestamp are read before store and passed to
			// updateSystemUserAndTimestamp afterwards.
			long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
			Timestamp previousTimestamp = sysUserProfile.getTimestamp();
			pdSYSUser.store(trans, sysUserProfile);
			pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
			
			//store session here
			long sessionID = generateSessionID();
			session = new Session(sessionID, sysUserProfile, isConversion, ws, ipAddress, portClient);
			session.setSingleTaskSysUser(sysUserProfile.getSingleTaskSysUser());
			
			//checks for ABS expiration date
			Calendar expireDate = Calendar.getInstance();
			// One day is added to the license expiry date, so logins on the expiry date itself are
			// not flagged. Example: expiry on the 10th marks sessions as expired from the 11th on.
			expireDate.clear();
			expireDate.setTime(ServerMgr.getInstance().getExpireDate());
			expireDate.add(Calendar.DAY_OF_YEAR, 1);//add one day to current expire date
			Calendar today = Calendar.getInstance();
			session.setExpired(today.after(expireDate));
			
			
			// Added before the cumulative license check and the commit; the catch below removes it
			// again on failure.
			allSessions.add(session);
			log.info("Session LOGIN. " + session.toString());
			
			String stationName = "";
			if (ws != null) stationName = ws.getDescription();
			if (serverLogLevel == 1) ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
			
			// Registers the session in the server manager's user list.
			serverManager.addUser(sysUserName, sessionID, session.getSessionUUID(), 
					sysUserProfile.getSingleTaskSysUser(), 
					stationName);
			
			// Set again after construction; ws may be null here.
			session.setWorkstation(ws);
			
			//update workstation last used info
			if (session.getWorkstation() != null)
			{
				pdWorkstation.updateDateLastUsed(trans, session.getWorkstation().getID());
				// A workstation without a timezone gets its plant's timezone written to the
				// WORKSTATION table.
				if (session.getWorkstation().getTimezone() == null) {//take the timezone from the workstation's plant
					pdPlant.loadInfo(trans, session.getWorkstation().getPlant());
					pdWorkstation.updateColumn(trans, "WORKSTATION", "TIMEZONE", session.getWorkstation().getID(), session.getWorkstation().getPlant().getTimezone());
				}
			}
			// Cumulative mode checks the stored peak-user data: -1, -2 and -3 each refuse the
			// login with their own message, and any other value accepts. When no data exists yet,
			// the licenses are stored and the check is repeated once.
			if (!isAbsAdmUser && ServerMgr.isLicenseCummulative())
			{
				int licenseCheck = 0;
				try {
					licenseCheck = pdPeakUsers.checkLogin(trans, sysUserProfile.getSingleTaskSysUser());
				} catch (NoDataFoundException ex) {
					//no peak user data: store the licenses again and retry
					trans.rollback();
					ServerMgr.getInstance().storeLicenses(trans);
					
					licenseCheck = pdPeakUsers.checkLogin(trans, sysUserProfile.getSingleTaskSysUser());
				}
				

				switch (licenseCheck){
				case -1:
					throw new LicenseException(res.getString("msgCannot_log_on_at_this"));
				case -2:
					throw new LicenseException(res.getString("msgCannot_log_on_at_this1"));
				case -3:
					throw new LicenseException(res.getString("msgCannot_log_on_at_this2"));
				default:
					break;
				}

			}

			// Unblocks work orders at this workstation and clears the packing-note line registered
			// under this session's ID.
			unblockOtherUsedObjects(session);
			
			//Commit here all database updates from this transaction
			
			trans.commit();
			// Returns the transferable form of the session.
			return session.toUserSession();

		} catch (Exception ex) {
			// Before the session exists nothing has been committed, and finally only releases the
			// transaction. After that point the work is rolled back, and the session is removed
			// and logged out.
			if (session != null)
			{
				trans.rollback();
				allSessions.remove(session);
				logout(session);
			}
			
			// handle decides whether the caller sees an exception; if it returns, login returns
			// null.
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			return null;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Guards invalidLoginCounter: the write lock covers creation, increment and removal, and the
	 * read lock covers lookups.
	 */
	private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock();

	
    private void clearInvalidLoginCounter(long sysUserID) {
    	Long key = sysUserID;
    	try {
    		invalidLoginCounterLock.writeLock().lock();
    		if (invalidLoginCounter != null) {
        		invalidLoginCounter.remove(key);
        	}
    	} finally {
    		invalidLoginCounterLock.writeLock().unlock();
    	}
    	

	}

    /**
     * Increment and read are separate calls, so invalidLogin reads back the count it just raised.
     */
    private synchronized void incrementInvalidLoginCounter(long sysUserID) {

        Long key = sysUserID;
        try {
            invalidLoginCounterLock.writeLock().lock();
            if (invalidLoginCounter == null) {
                invalidLoginCounter = new HashMap<>();
            }

            Integer actualCounter = invalidLoginCounter.get(key);
            if (actualCounter == null) {
                actualCounter = 1;
                invalidLoginCounter.put(key, actualCounter);
            } else {
                actualCounter++;
                invalidLoginCounter.put(key, actualCounter);
            }
        } finally {
            invalidLoginCounterLock.writeLock().unlock();
        }
    }

    /**
     * A user without an entry reads as 0.
     */
    private synchronized int getInvalidLoginCounter(long sysUserID) {
        Long key = sysUserID;
        Integer actualCounter = null;
        try {
            invalidLoginCounterLock.readLock().lock();
            if (invalidLoginCounter != null) {
                actualCounter = invalidLoginCounter.get(key);
            }
        } finally {
            invalidLoginCounterLock.readLock().unlock();
        }
        if (actualCounter == null) {
            actualCounter = 0;
        }
        return actualCounter;
    }

    /**
     * Re-reads the profile by name, and unknown names are ignored. Any failure is only logged, so
     * the caller's own exception is the one reported.
     */
    private void invalidLogin(Transaction trans, Plant plantForSystemSetting, String userName) throws ServerArchipelException {
        try {
            //retrieve user and store increment Invalid Login in count
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);
            if (sysUserProfile == null) {
                return;
            }
            invalidLogin(trans, plantForSystemSetting, sysUserProfile);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Records one failed login. Without a plant, only the failure time is stored. With a plant,
     * the stored count since the last password change goes up, and when MAXINVALIDPASSWRETRIES is
     * above 0 the in-memory counter decides lockout. Every path commits the given transaction.
     */
    private void invalidLogin(Transaction trans, Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
        //count invalid and possibly lock out
        boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName() != null && sysUserProfile.getName().equals("ABSADM");
        if (sysUserProfile == null || isAbsAdmUser) {
            return;
        }
        sysUserProfile.setLastIncorrectLoginTimeStamp(new Timestamp(System.currentTimeMillis()));
        long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
        Timestamp previousTimestamp = sysUserProfile.getTimestamp();
        if (plantForSystemSetting == null) {
            pdSYSUser.store(trans, sysUserProfile);
            pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
            trans.commit();
            return;
        }

        int maxInvalidRetries = AppServer.getInstance().getIntSettingValue(plantForSystemSetting, "MAXINVALIDPASSWRETRIES");
        sysUserProfile.setIncorrectLoginsSincePwChange((short) (sysUserProfile.getIncorrectLoginsSincePwChange() + 1));

        // A setting of 0 or less, or a missing setting, turns lockout off. The failure is still
        // persisted, but the in-memory counter is left untouched.
        if (maxInvalidRetries <= 0) {
            pdSYSUser.store(trans, sysUserProfile);
            pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
            trans.commit();
            return;
        }

        // Example with a maximum of 3: the first two failures only count, and the third reaches 3,
        // locks the user and clears the counter.
        incrementInvalidLoginCounter(sysUserProfile.getID());
        if (getInvalidLoginCounter(sysUserProfile.getID()) >= maxInvalidRetries) {
            sysUserProfile.setLockedOut(true);
            clearInvalidLoginCounter(sysUserProfile.getID());
        }
        pdSYSUser.store(trans, sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
        trans.commit();
    }

    

    @Override
    public synchronized UserSession loginMobileUser(String appVersion, String mobileUser, String password,
            String plantCode, String mobileDeviceCode) throws RemoteException, InvalidSysUserException,
            SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException,
            ServerArchipelException, SysAdminException, WebServicesException, Exception {

		 // Mobile login: checks app version, required fields, plant, device and the device's
		 // employee, then the password. An existing session for the same user and device is
		 // returned as is. Errors are reported as WebServicesException codes.
		 String userName =  mobileUser;
		 String passwordDecrypted = ABSCripto.decryptPassword(password);

        doCheck();
        Transaction trans = null;
        Session session = null;
        long plantId = -1;
        long mobileDeviceID = -1;
        try {
            // Plain string ordering against "1.00": "0.99" is refused, while "1.00" and "1.5"
            // pass. "10.0" also passes, because '0' sorts after '.'. A null or empty version skips
            // the check.
            if (appVersion != null && !appVersion.equals("")) {
                if(appVersion.compareToIgnoreCase("1.00") < 0) {
                    throw new WebServicesException("998");
                }
            }

            if (mobileUser == null || mobileUser.equals("") || password == null || password.equals("")) {
                throw new WebServicesException("ERR_LOGIN_001");
            }

            trans = TransactionManager.getInstance().getServerTransaction();

            // Looked up before the password check; the variable is replaced by the checked profile
            // below.
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);
            //Controllo plant code
            try {
                plantId = HelperService.getIDByCode(trans, "PLANT", "CODE", "PLANT_ID", plantCode);
            } catch (ExhaustedResultSetException exh) {
                throw new WebServicesException("ERR_LOGIN_002");
            }

            //Controllo mobile device code
            try {
                // The device code is looked up within the plant found above.
                mobileDeviceID = HelperService.getIDByCode(trans, "MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plantId, "CODE", mobileDeviceCode);
            } catch (ExhaustedResultSetException exh) {
                throw new WebServicesException("ERR_LOGIN_003");
            }

            MobileDevice mobileDevice = new MobileDevice(mobileDeviceID);
            pdMobileDevice.loadInfo(trans, mobileDevice);

            // Controlla che ci sia un dipendente associato al device
            try {
                HelperService.getIDByCode(trans, "EMPLOYEE", "EMPLOYEE_ID", "PLANT_ID", plantId, "MOBILEDEVICE_ID", mobileDeviceID);
            } catch (ExhaustedResultSetException exh) {
                throw new WebServicesException("ERR_LOGIN_004");
            }

            try {
                // A wrong password counts against the device plant's settings before the exception
                // is rethrown.
                sysUserProfile = pdSYSUser.findSysUser(trans, userName, passwordDecrypted);
            } catch (InvalidSysUserException iue) {
                invalidLogin(trans, mobileDevice.getPlant(), userName);
                throw iue;
            }

            // Reuse is keyed on user and device only, not on address.
            for (Session session2 : allMobileUserSessions) {
                MobileUserSession mbSession = (MobileUserSession) session2;
                if (mbSession.getMobileDevice() == null || mobileDevice == null) {
                    continue;
                }
                if (mbSession.getSysUserProfile().getID() == sysUserProfile.getID() && mbSession.getMobileDevice().getID() == mobileDevice.getID()) {
                    return mbSession.toUserSession();
                }
            }

            long sessionID = generateSessionID();
            session = new MobileUserSession(sessionID, sysUserProfile, mobileDevice);

            // A session without a business unit takes the device's, loaded first, or else the
            // plant's first business unit.
            if (session.toUserSession().getBusinessUnit() == null) {
                if (mobileDevice.getBusinessUnit() != null) {
                    pdBusinessUnit.loadInfo(trans, mobileDevice.getBusinessUnit());
                }
                session.setBusinessUnit(mobileDevice.getBusinessUnit() != null ? mobileDevice.getBusinessUnit()
                        : pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantId));
            }

            allMobileUserSessions.add(session);

            String stationName = "";

            if (mobileDevice != null) {
                stationName = mobileDevice.getDescription();
            }

            if (serverLogLevel == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "MOBILE USER LOGGED IN--> ");
            }
            serverManager.addUser(userName, sessionID, session.getSessionUUID(),
                    sysUserProfile.getSingleTaskSysUser(), stationName);

            trans.commit();

            return session.toUserSession();

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception ex) {
            // Checked exceptions remove the half-built session and log it out before rethrowing;
            // the runtime branch above rethrows at once.
            if (session != null) {
                allMobileUserSessions.remove(session);
                logoutMobileUser(session.getSessionUUID());
            }

            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public synchronized UserSession loginWebMobileUser(String mobileUser, String password, String stationNo)
            throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException,
            ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException,
            WebServicesException, Exception {

        // Web mobile login. The password is used as received, without decryption, and the station
        // number must name a workstation whose plant loads; otherwise
        // InvalidWebServiceWorkstationException is thrown. Every call creates a new session.
        String userName = mobileUser;
        String passwordDecrypted = password;

        doCheck();
        Transaction trans = null;
        Session session = null;
        try {

            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);

            Workstation ws = null;
            try {
                sysUserProfile = pdSYSUser.findSysUser(trans, userName, passwordDecrypted);
            } catch (InvalidSysUserException iue) {
                ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
                // With a null plant, invalidLogin records only the failure time, without counting
                // toward lockout.
                invalidLogin(trans, null, userName);
                throw iue;
            }
            try {
                ws = pdWorkstation.getWorkstation(trans, stationNo, false, true);
                pdPlant.loadInfo(trans, ws.getBusinessUnit().getPlant());
            } catch (Exception e) {
                ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + stationNo);
                throw new InvalidWebServiceWorkstationException();
            }

            long sessionID = generateSessionID();
            session = new MobileUserSession(sessionID, sysUserProfile, null);
            session.setBusinessUnit(ws.getBusinessUnit());
            session.setWorkstation(ws);

            allMobileUserSessions.add(session);
            log.info("Session loginWebMobileUser. " + session.toString());

            String stationName = "";

            if (ws != null) {
                stationName = ws.getDescription();
            }

            if (serverLogLevel == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
            }
            serverManager.addUser(userName, sessionID, session.getSessionUUID(),
                    sysUserProfile.getSingleTaskSysUser(), stationName);

            trans.commit();
            return session.toUserSession();

        } catch (Exception ex) {
            if (session != null) {
                log.info("Session logoutWebMobileUser. " + session.toString());
                allMobileUserSessions.remove(session);
                logoutMobileUser(session.getSessionUUID());
            }
            ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public synchronized UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion) throws RemoteException,
            InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, InvalidVersionException,
            ServerArchipelException, SysAdminException {
        // Forwards with searchWSByName false and all later options at their defaults.
        return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, false);
    }

    /**
     * Logs out the first desktop session with this object ID; an unknown ID does nothing.
     */
    @Override
    public synchronized void logout(long sessionID) {

        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session sessionNext = it.next();
            if (sessionNext.getObjectID() == sessionID) {
                removeSessionAndLogout(sessionNext);
                return;
            }
        }

    }

    @Override
    public synchronized void logout(String sessionUUID) {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session sessionNext = it.next();
            if (sessionNext.getSessionUUID().equals(sessionUUID)) {
                removeSessionAndLogout(sessionNext);
                return;
            }
        }
    }

    /**
     * Removed from the list before logging out, so counts taken during logout no longer include
     * it.
     */
    private void removeSessionAndLogout(Session sessionNext) {
        log.info("Session logout " + sessionNext.toString());
        allSessions.remove(sessionNext);
        logout(sessionNext);
    }

    /**
     * Uses its own server transaction and only logs failures, so the logout carries on.
     */
    private void updateSystemUserOnLogOut(long sysUserID) {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdSYSUser.updateUserForLogOut(trans, sysUserID);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    private void logout(Session session) {
        logout(session, true);
    }

    /**
     * Binds the ending session to the thread during logout, so called code sees it as current;
     * finally always pops it. The server session (ID 10001) is not removed from the server
     * manager. With cumulative licensing, user counts are stored after this session is marked
     * logged out.
     */
    private void logout(Session session, boolean writeInLog) {
        try {
            startNestedSession(session);
            updateSystemUserOnLogOut(session.getSysUserProfile().getID());

            if (session.getObjectID() != 10001L) {
                serverManager.removeUser(session.getObjectID(), session.getSessionUUID(), writeInLog);
            }
            if (writeInLog && serverLogLevel == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
            }

            session.setLogout(true);
            if (ServerMgr.isLicenseCummulative()) {
                storeUsers(getConnectionsSingleCount(), getConnectionsFullCount());
            }

            unblockOtherUsedObjects(session);

            // Releases the objects the session holds and empties its cache before a
            // garbage-collection attempt.
            session.releaseUsedObjects();
            session.emptyCache();
            session = null;

            ABSUtil._runGC();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Logout session");
        } finally {
            endNestedSession();
        }
    }

    /**
     * Logs out a mobile session by UUID: it is removed from the list, the user row is updated and
     * the server manager is told. Returning right after the removal means the for-each iterator is
     * never advanced past the change. An unknown UUID does nothing.
     */
    public void logoutMobileUser(String sessionUUID) {
        try {
            for (Session session2 : allMobileUserSessions) {
                MobileUserSession mbSession = (MobileUserSession) session2;
                if (mbSession.getSessionUUID().equals(sessionUUID)) {
                    allMobileUserSessions.remove(mbSession);
                    updateSystemUserOnLogOut(mbSession.getSysUserProfile().getID());
                    serverManager.removeUser(mbSession.getObjectID(), mbSession.getSessionUUID(), true);
                    ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
                    mbSession = null;
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Logout mobile user session");
        }
    }

    /**
     * Same as the UUID version, keyed by object ID.
     */
    public void logoutMobileUser(long sessionObjectID) {
        try {
            for (Session session2 : allMobileUserSessions) {
                MobileUserSession mbSession = (MobileUserSession) session2;
                if (mbSession.getObjectID() == sessionObjectID) {
                    allMobileUserSessions.remove(mbSession);
                    updateSystemUserOnLogOut(mbSession.getSysUserProfile().getID());
                    serverManager.removeUser(mbSession.getObjectID(), mbSession.getSessionUUID(), true);
                    ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
                    mbSession = null;
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Logout mobile user session");
        }
    }

    /**
     * Releases work orders in process at the session's workstation on a separate transaction, then
     * clears the session's packing-note registration.
     */
    private void unblockOtherUsedObjects(Session session) throws ServerArchipelException {
        if (session.getWorkstation() != null) {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getServerTransaction();
                pdWorkstation.unblockAllWOinProcessAtWorkstation(trans, session.getWorkstation().getID());
                trans.commit();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        }

        unregisterPackingNoteLinePerSession(session);
    }

    /**
     * Moves a session to the workstation with the given number and stamps that workstation's
     * last-used date. An unknown workstation ends the call with no change. The server manager is
     * told of the new station even when no session has this ID.
     */
    public void setStationName(long sessionID, String stationNumber) throws ServerArchipelException {
        doCheck();

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            Workstation ws = null;

            try {
                ws = pdWorkstation.getWorkstation(trans, stationNumber);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            }

            if (ws == null) {
                return;
            }

            Session session = null;
            Iterator it = allSessions.iterator();

            while (it.hasNext()) {
                Session next = (Session) it.next();
                if (next.getObjectID() == sessionID) {
                    session = next;
                    session.setWorkstation(ws);
                    log.info("Session workstation changed. " + session.toString());
                    break;
                }
            }
            if (session != null) {
                pdWorkstation.updateDateLastUsed(trans, session.getWorkstation().getID());
                trans.commit();
            }
            serverManager.updateUser(sessionID, stationNumber);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    
    /**
     * Re-adds every client session, skipping the server session, to the server manager's list.
     */
    public void showSessionsToUI() {
        Iterator it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = (Session) it.next();
            
            if (session.getObjectID() == serverSession.getObjectID()) {
                continue;
            }
            SysUserProfile sup = session.getSysUserProfile();
            serverManager.addUser(sup.getName(), session.getObjectID(), session.getSessionUUID(), sup.getSingleTaskSysUser(), session.getWorkstationCode());
        }
    }

	

	/**
	 * Logs out every session idle longer than appConnTimeoutMin minutes, skipping the server
	 * session; a timeout of 0 keeps all. Example: 30 minutes is 1,800,000 ms, so a session last
	 * used 31 minutes ago is logged out and removed through the iterator. An error is logged and
	 * ends the sweep.
	 */
	public synchronized void cleanUpSessions() {
		// ako je timeout nula, konekcije se ne ciste
		if (appConnTimeoutMin == 0) {
			return;
		}
		try {
			String userName;
			for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
				Session session = it.next();
				// konekcija za server se ne dira
				if (session.getObjectID() == serverSession.getObjectID()) {
					continue;
				}
				
				// vreme poslednje aktivnosti
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(session.getLastUseTimeMillis());
				cal.add(Calendar.MINUTE, appConnTimeoutMin);
				
				long inactiveTimeMillis = System.currentTimeMillis() - session.getLastUseTimeMillis();
				long appConnTimeoutMinMilles = appConnTimeoutMin * 60 * 1000;
				
				// previse dugo neaktivna konekcija se brise
				if (inactiveTimeMillis > appConnTimeoutMinMilles) {
					// da se vidi koji je obrisan
					userName = session.getSysUserProfile().getName();
					log.info("Clean up sessions " + session.toString());
					this.logout(session);
					it.remove();
					ExceptionHandlerServer.addToLog(
						"Disconnected by server: session " + session.getObjectID() 
						+ " user name " + userName
					);
				}
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.addToLog(
					"Exception in cleanup sessions: " + ex.toString() );
		}
	}

	/**
	 * Refreshes the server manager under a nested server session, then returns single-task plus
	 * full-task counts.
	 */
	public long getActiveConnectionsCount() {
		doCheck();
		try {
			startNestedSession(serverSession);
			serverManager.refresh();
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly( e , "" );
		}finally {
			endNestedSession();
		}
		return getConnectionsSingleCount() + getConnectionsFullCount();
	}

	/**
	 * Locks the list itself, the lock Collections.synchronizedList uses, so size and get see one
	 * consistent list. Logged-out sessions are not counted.
	 */
	public long getConnectionsSingleCount() {
		long nSingleConnections = 0;
		synchronized (allSessions) {
			for (int i = 0; i < allSessions.size(); i++) {
				Session session = allSessions.get(i);
				// logout se ne broji
				if (session.isSingleTaskSysUser() && !session.isLogout()) {
					nSingleConnections++;
				}
			}
		}
		return nSingleConnections;
	}

	public long getConnectionsFullCount() {
		// starts at -1 so that one full-task connection is not counted
		long fullTaskConnection = -1;
		// Example: three active full-task sessions give 2; none gives -1, which is clamped to 0.
		synchronized (allSessions) {
			for (int i = 0; i < allSessions.size(); i++) {
				Session session = allSessions.get(i);
				// logout se ne broji
				if (!session.isSingleTaskSysUser() && !session.isLogout()) {
					fullTaskConnection++;
				}
			}
			if (fullTaskConnection < 0) {
				fullTaskConnection = 0;
			}
		}
		return fullTaskConnection;
	}

	public String getABSHomePage() {
			return databaseSettingsABSHomePage;
	}

	public Hashtable<Long, String> getAllSysUsersInfo() throws ServerArchipelException {
		doCheck();

		synchronized (flagSynchronizedSysUsersInfo) {
			return sysUsersInfo;
		}
	}

	/**
	 * Reads without the lock; returns null before the first build.
	 */
	public String getSysUserName(long sysUserID) {
		if (sysUsersInfo == null) {
			return null;
		}

		return sysUsersInfo.get(sysUserID);
	}

	public SysUserProfile getServerSysUserInfo() {
		return getServerSession() .getSysUserProfile();
		
	}

	
	public Session getServerSession(){
		return serverSession;
	}

	/**
	 * Copies both lists, then tries 1, 2, 3 and so on until no session uses the ID. Example:
	 * sessions 1, 2 and 4 give 3.
	 */
	private long generateSessionID() {
		// obradjuju se klijentske i mobilne konekcije
		List<Session> clientAndMobileSessions = new ArrayList<Session>(allSessions);
		clientAndMobileSessions.addAll(allMobileUserSessions);
		long candidateSessionID = 0;
		boolean found;

		// prvi ID koji nije zauzet
		do {
			candidateSessionID ++;
			
			found = false;
			for (Iterator<Session> it = clientAndMobileSessions.iterator(); 
			!found && it.hasNext(); ) {
				Session session = it.next();
				if (session.getObjectID() == candidateSessionID) {
					found = true;
					log.info("GenerateSessionID - Sesion found=true. " + session.toString());
				}
			}
		}
		while (found);
		
		return candidateSessionID;
	}

	
	/**
	 * One more than the last stored identifier; "0" on failure.
	 */
	public String getCandidateWorkstationIdentifier() {
		doCheck();
		
		try {
			return String.valueOf(
					PDWorkstation.getLastCandidateWorkstationIdentifier(serverSession) + 1);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.
				handleWithLogOnly(ex, "Cannot get candidate workstation identifier");
			return "0";
		}
	}

	public void setServerVersion(VersionDto serverVers){
		serverImplVersion = serverVers;
	}

	/**
	 * Reads the data dictionary version and the database product version. Each becomes null on
	 * failure after handling.
	 */
	public void retrieveDBVersions() throws ServerArchipelException{
		dbVersion = fillDatabaseVersion();
		oracleVersion = fillOracleVersion();
	}

	/**
	 * Without a manual version argument, the server impl, API and common versions are read, with
	 * index 0 as base and index 1 as optional patch. With one, only the impl version is taken from
	 * it. Resources, SNMP and tools versions are read in both cases.
	 */
	public void retrieveVersions()throws ServerArchipelException
	{
		if (Version.getInstance().getVersionManualArgument() == null) {
			// verzija za server implementaciju
			ArrayList<VersionDto> verImpl;
			verImpl = Version.getInstance()
				.fillServerVersion(ExceptionHandlerServer.getErrorLog(),
					VersionEnum.SERVER_IMPL);
			// load the manifest dummy classes of the API and common modules
			new ManifestApiDummy();
			new ManifestCommonDummy();

			setServerVersion(verImpl.get(0));
			if (verImpl.size() > 1) {
				patchServerImplVersion = verImpl.get(1);
			}
			// API verzija
			ArrayList<VersionDto> verAPI = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_API);
			serverApiVersion = verAPI.get(0);

			if(verAPI.size() > 1 )
				patchServerApiVersion = verAPI.get(1);
				
			// Common verzija
			ArrayList<VersionDto> verCommon = Version.getInstance()
				.fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_COMMON);
			serverCommonVersion = verCommon.get(0);
			
			if(verCommon.size() > 1 )
				patchServerCommonVersion = verCommon.get(1);
		}
		else {
		// rucno zadata verzija
			setServerVersion(Version.getInstance()
				.getVersionManualArgument());
		}
		// verzija za resources
		resourcesVersion = Version.getInstance()
			.fillResourcesVersion(ExceptionHandlerServer.getErrorLog());
		
		// verzija za ABSSnmpAgent
		snmpVersion = Version.getInstance()
			.fillVersion(ExceptionHandlerServer.getErrorLog(),
			13 );
		// verzija za ABSTools
		toolsVersion = Version.getInstance()
			.fillVersion(ExceptionHandlerServer.getErrorLog(),
			16);
	}

	/**
	 * Startup version gate, where the first mismatch throws InvalidVersionException. The order is:
	 * the jbcl jar, database against impl, resources against impl (plus hash unless noRevision),
	 * then API and common against impl. Each patch is checked against its base and the other
	 * patches, then SNMP (when present) and tools against impl and its patch.
	 */
	public void  checkVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException {
		// load a jbcl class before reading the jbcl version
		String jarJbclVersion;
		try {
			// Loads a class from the jar so its package version can be read. A failure is ignored
			// here and shows up as a null version below.
			Class.forName("com.borland.jbcl.layout.VerticalFlowLayout");
		} catch (Exception ignored) {
		}
		jarJbclVersion = getJbclVersion();
		if (jarJbclVersion == null || !jarJbclVersion.equals(ABSVersions.getJbclVersion())){
			throw new InvalidVersionException(res.getString("msgInvalid_Jbcl_version_")
				 + "\n" + res.getString("msgExisting_") + " " + (jarJbclVersion != null ? jarJbclVersion : res.getString("msgJbcl_version_not"))
				 + "\n" + res.getString("msgRequired_") + " " + ABSVersions.getJbclVersion());
		}
		// ako database nije ista kao server revision i version tada nesme da nastavi sa radom		
		if (!serverImplVersion.isVersionCompatibleTo(dbVersion)){
			throw new InvalidVersionException(res.getString("msgDatabase_version") + " " + dbVersion.toString() + "\n "
					+ res.getString("msgServer_version") + " " + serverImplVersion.toString());
		}
		// ako resources nije ista kao serverImpl
		if (!resourcesVersion.isVersionCompatibleTo(serverImplVersion)||(!noRevision && resourcesVersion.getHash() != null && !resourcesVersion.getHash().equals(serverImplVersion.getHash())))
		throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") + "\n"
				+ res.getString("msgCheckVersion_3") + " " + resourcesVersion.toString()
				+ "\n" + res.getString("msgCheckVersion_1") + " " + serverImplVersion.toString() );
		// ako server api nije ista i server impl onda puca
		if (!serverImplVersion.isVersionCompatibleTo(serverApiVersion)){
			throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") + "\n"
					+ res.getString("msgCheckVersion_3") + " " + serverImplVersion.toString()
					+ "\n" + res.getString("msgCheckVersion_1") + " " + serverApiVersion.toString());
		}

		if (!serverImplVersion.isVersionCompatibleTo(serverCommonVersion)) {
			throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") + "\n"
				+ res.getString("msgCheckVersion_3") + " " + serverImplVersion.toString()
				+ "\n" + res.getString("msgCheckVersion_1") + " " + serverCommonVersion.toString());			
		}

		// Once any patch exists, checkBetweenPatchVersions requires the other two as well, and a
		// missing one throws msgAllPatchesNeedsToBeAdded. Example: an API patch without a common
		// patch fails here.
		if (patchServerApiVersion != null) {
			if (!patchServerApiVersion.isVersionCompatibleTo(serverApiVersion)) {
				throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") + "\n"
					+ res.getString("msgCheckVersion_1") + " " + serverImplVersion.toString()
					+ "\n" + res.getString("msgCheckVersion_2") + " " + patchServerApiVersion.toString());		
			}
			
			checkBetweenPatchVersions(noRevision, patchServerApiVersion, patchServerCommonVersion);
			checkBetweenPatchVersions(noRevision, patchServerApiVersion, patchServerImplVersion);
		}

		if (patchServerCommonVersion != null) {
			if (!patchServerCommonVersion.isVersionCompatibleTo(serverCommonVersion)) {
				throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") + "\n"
					+ res.getString("msgCheckVersion_1") + " " + serverImplVersion.toString()
					+ "\n" + res.getString("msgCheckVersion_2") + " " + patchServerCommonVersion.toString());	
			}
			
			checkBetweenPatchVersions(noRevision, patchServerCommonVersion, patchServerApiVersion);
			checkBetweenPatchVersions(noRevision, patchServerCommonVersion, patchServerImplVersion);
		}

		if (patchServerImplVersion != null) {
			if(!patchServerImplVersion.isVersionCompatibleTo(serverImplVersion)){
				throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") + "\n"
						+ res.getString("msgCheckVersion_1") + " " + serverImplVersion.toString()
						+ "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString());
			}

			checkBetweenPatchVersions(noRevision, patchServerImplVersion, patchServerApiVersion);
			checkBetweenPatchVersions(noRevision, patchServerImplVersion, patchServerCommonVersion);
		}


		// Module versions are compared against the impl base and, when present, its patch.
		ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
		verArray.add(serverImplVersion);
		if (patchServerImplVersion != null) {
			verArray.add(patchServerImplVersion);
		}

		// provera verzije za snmp
		boolean displayPatchInfo = false;
		if (snmpVersion != null)
		{		// provera osnovne i patch verzije
			if (!Version.compareBaseAndPatchVersions(snmpVersion)){
				throw new InvalidVersionException(res.getString("msgInvalid_ABSSnmpAgent_version_")
						+ "\n" + res.getString("msgCheckVersion_4") + " " + snmpVersion.get(0).toString()
						+ "\n" + res.getString("msgCheckVersion_13") + " " + snmpVersion.get(1).toString());
			}
			// poredjenje sa serverImplVersion
			if (!Version.compareVersions(verArray, snmpVersion, noRevision)) {
				// Patch lines appear in the message only when both sides have a patch entry.
				displayPatchInfo = (verArray.size() == 2 && snmpVersion.size() == 2);
				throw new InvalidVersionException(res.getString("msgInvalid_ABSSnmpAgent_version_")
						+ "\n" + res.getString("msgCheckVersion_4") + " " + snmpVersion.get(0).toString()
						+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_13") + " " + snmpVersion.get(1).toString() : "")
						+ "\n" + res.getString("msgCheckVersion_1") + " " + this.serverImplVersion.toString()
						+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_2") + " " + this.patchServerImplVersion.toString() : "")
					);
			}
		}

		// sve isto ponovljeno za ABSTools
		if (!Version.compareBaseAndPatchVersions(toolsVersion)) {
			throw new InvalidVersionException(res.getString("msgInvalid_AbsTools_version_")
				+ "\n" + res.getString("msgCheckVersion_11") + " " + toolsVersion.get(0).toString()
				+ "\n" + res.getString("msgCheckVersion_12") + " " + toolsVersion.get(1).toString());
		}
		
		// poredjenje sa serverImplVersion
		if (!Version.compareVersions(verArray, toolsVersion, noRevision)) {
			displayPatchInfo = (verArray.size() == 2 && toolsVersion.size() == 2);
			throw new InvalidVersionException(res.getString("msgInvalid_AbsTools_version_")
					+ "\n" + res.getString("msgCheckVersion_11") + " " + toolsVersion.get(0).toString()
					+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_12") + " " + toolsVersion.get(1).toString() : "")
					+ "\n" + res.getString("msgCheckVersion_1") + " " + this.serverImplVersion.toString()
					+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_2") + " " + this.patchServerImplVersion.toString() : "")
				);
		}
	}

	/**
	 * version2 must exist and be compatible with version1. Unless noRevision is set, a version2
	 * hash must also equal version1's hash.
	 */
	private void checkBetweenPatchVersions(boolean noRevision, VersionDto version1, VersionDto version2) throws InvalidVersionException{
		if(version2 != null){
			if(!version1.isVersionCompatibleTo(version2) || (!noRevision && version2.getHash() != null && !version2.getHash().equals(version1.getHash()))){
				throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") + "\n"
						+ res.getString("msgCheckVersion_1") + " " + version1.toString()
						+ "\n" + res.getString("msgCheckVersion_2") + " " + version2.toString());	
			}
		}else{
			throw new InvalidVersionException(res.getString("msgAllPatchesNeedsToBeAdded"));
		}
	}

	/**
	 * Loads the fax API versions on first use, then checks its base against its patch and both
	 * against the server impl versions.
	 */
	public void checkFaxApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException, ServerArchipelException {
		if (faxApiVersion == null) {
			faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);
		}
		ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
		verArray.add(serverImplVersion);
		if(patchServerImplVersion != null) {
			verArray.add(patchServerImplVersion);
		}
		boolean displayPatchInfo = false;

		if (!Version.compareBaseAndPatchVersions(faxApiVersion)) {
			throw new  InvalidVersionException(res.getString("msgInvalid_ABSFaxAPI_version_")
					+ "\n" + res.getString("msgCheckVersion_7") + " " + faxApiVersion.get(0).toString()
					+ "\n" + res.getString("msgCheckVersion_8") + " " + faxApiVersion.get(1).toString());
		}
		if (!Version.compareVersions(verArray, faxApiVersion, noRevision)) {
			displayPatchInfo = (verArray.size() == 2 && faxApiVersion.size() == 2);
			throw new InvalidVersionException(res.getString("msgInvalid_ABSFaxAPI_version_")
					+ "\n" + res.getString("msgCheckVersion_7") + " " + faxApiVersion.get(0).toString()
					+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_8") + " " + faxApiVersion.get(1).toString() : "")
					+ "\n" + res.getString("msgCheckVersion_1") + " " + this.serverImplVersion.toString()
					+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_2") + " " + this.patchServerImplVersion.toString() : "")

			);
		}

	}

	/**
	 * Loads on first use and returns the base version text.
	 */
	public String getFaxApiVersion() throws ServerArchipelException{
		if(faxApiVersion == null){
			faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);

		}
		return faxApiVersion.get(0).toString();

	}

	/**
	 * Same checks as the fax API, for the mail API versions.
	 */
	public void checkMailApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException, ServerArchipelException {
		if (mailApiVersion == null) {
			mailApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 15);
			
		}
		ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
		verArray.add(serverImplVersion);
		if(patchServerImplVersion != null){
			verArray.add(patchServerImplVersion);
		}

		boolean displayPatchInfo = false;
		if(!Version.compareBaseAndPatchVersions(mailApiVersion)) {
			throw new InvalidVersionException(res.getString("msgInvalid_ABSMailAPI_version_")
					+ "\n" + res.getString("msgCheckVersion_9") + " " + mailApiVersion.get(0).toString()
					+ "\n" + res.getString("msgCheckVersion_10") + " " + mailApiVersion.get(1).toString());
		}
		if (!Version.compareVersions(verArray, mailApiVersion, noRevision)) {
			displayPatchInfo = (verArray.size() == 2 && mailApiVersion.size() == 2);
			throw new InvalidVersionException(res.getString("msgInvalid_ABSMailAPI_version_")
					+ "\n" + res.getString("msgCheckVersion_9") + " " + mailApiVersion.get(0).toString()
					+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_10") + " " + mailApiVersion.get(1).toString() : "")
					+ "\n" + res.getString("msgCheckVersion_1") + " " + this.serverImplVersion.toString()
					+ (displayPatchInfo ? "\n" + res.getString("msgCheckVersion_2") + " " + this.patchServerImplVersion.toString() : "")

			);
		}
	}

	public String getMailApiVersion() throws ServerArchipelException{
		if(mailApiVersion == null){
			mailApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 15);
		}
		return mailApiVersion.get(0).toString();
	}

	public String getDatabaseVersion() {
		return dbVersion.toString();
	}

	public String getServerVersion(boolean checkPatch, boolean addHash) {
		return getServerVersion(checkPatch, addHash, false);
	}

	/**
	 * Prefers the patch version when checkPatch is set and a patch exists.
	 */
	public String getServerVersion(boolean checkPatch, boolean addHash, boolean shortHash) {
		if (patchServerImplVersion != null && checkPatch) {
			return patchServerImplVersion.toString(true, addHash, shortHash);
		}
		else {
			return serverImplVersion.toString(true, addHash, shortHash);
		}
	}

	
	/**
	 * Patch preferred, hash included.
	 */
	public String getServerVersion() {
		return getServerVersion(true, true);
	}

    /** ********************** Getters *********************** */
    public String getResourcesVersion() {
        return resourcesVersion.toString();
    }

    public VersionDto getDatabaseVer() {
        return this.dbVersion;
    }

    public VersionDto getServerVer() {
        return this.serverImplVersion;
    }

    public VersionDto getPatchServerVer() {
        return this.patchServerImplVersion;
    }

    public VersionDto getResourcesVer() {
        return this.resourcesVersion;
    }

    public VersionDto getOracleVer() throws RemoteException {
        return this.oracleVersion;
    }

    public String getOracleVersion() throws RemoteException {
        return this.oracleVersion.toString();
    }

    /** reads database version from database */
    private VersionDto fillDatabaseVersion() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            return pdApplicationServer.fillDatabaseVersion(trans);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"), null, Locale.getDefault());
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** reads and fill oracle version from database */
    private VersionDto fillOracleVersion() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            return pdApplicationServer.fillOracleVersion(trans);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"), null, Locale.getDefault());
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Reads jbcl.jar version */
    private String getJbclVersion()
            throws JarNotFoundException {
        try {
            return ABSUtil.getVersionPackage("com.borland.jbcl.layout", false);
        } catch (Exception ex) {
            throw new JarNotFoundException("Jbcl.jar");
        }
    }

    /** ********************** System Settings ********************************** */
    public synchronized long getSSNextVal(Transaction trans, Plant plant, String settingName, Locale locale) throws ServerArchipelException {
        // A counter kept as a system setting: load it, add one, check the maximum, store it, and
        // commit the caller's transaction. Example: "41" with maximum 99 stores and returns 42. At
        // "99" the value 100 is too high; that exception reaches the general catch, which handles
        // it and returns -1. A missing setting raises NoDataFoundException with localized text.
        try {
            SystemSetting ss = new SystemSetting();
            ss.setPlant(plant);
            ss.setName(settingName);
            pdSystemSetting.loadInfo(trans, ss);
            long val = Long.parseLong(ss.getValue());
            val += 1;
            if (val > ss.getMaxValue()) {
                ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
                throw
                        new ServerArchipelException(settingName + ": " + res.getString("msgMaxValueReached"),
                        settingName + ": " + res.getString("msgMaxValueReached"));
            }
            ss.setValue("" + val);
            pdSystemSetting.store(trans, ss);
            trans.commit();
            return val;
        } catch (NoDataFoundException ndfe) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            throw
                    new NoDataFoundException(settingName + " " + res.getString("msgNotFound"),
                    settingName + " " + res.getString("msgNotFound"));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "SSNextVAL " + settingName, null, locale);
            return -1;
        }
    }

    /**
     * This method will check is system setting specified as *settingName used
     * on plant specified as *plant
     *
     * @param settingName System setting code name
     * @param plantID id of plant to check
     */
    public boolean isSettingUsedAsDefault(long plantID, String settingName) throws ServerArchipelException {
        // Builds a Plant from the ID as the lookup key; a missing setting gives false.
        doCheck();
        Plant plant = new Plant(plantID);
        SystemSettingMin ss = null;
        synchronized (flagSynchronizedSystemSettingsHT) {
            ss = getSystemSetting(plant, settingName);
        }
        if (ss != null) {
            return ss.isUsedAsDefault();
        }
        return false;
    }

    /**
     * Checks setting value is exact type specified for respective method. If
     * setting type is not expected the exception is handled.
     *
     * @param settingName System setting code name
     * @param plant reference to plant object
     * @return value of the setting
     */
    @Override
    public boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException {
        // A missing setting gives false, and a value that is not a Boolean is reported and gives
        // false.
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return false;
        }
        boolean b = false;
        try {
            b = (Boolean) obj;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not boolean", null, Locale.getDefault());
            return b;
        }
        return b;
    }

    @Override
    public char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException {
        // A missing or non-Character value gives a space.
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return ' ';
        }
        try {
            return (Character) obj;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not char", null, Locale.getDefault());
            return ' ';
        }
    }

    @Override
    public int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException {
        // A missing or non-Integer value gives -1, so callers comparing with 1 or 2 treat a
        // missing setting like any other value.
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return -1;
        }
        try {
            return (Integer) obj;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not integer", null, Locale.getDefault());
            return -1;
        }
    }

    @Override
    public String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException {
        // Any value becomes text through String.valueOf; only a missing setting gives null.
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return null;
        }
        String s = null;
        try {
            s = String.valueOf(obj);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not string", null, Locale.getDefault());
            return s;
        }
        return s;
    }

    /**
     * A missing or non-Float value gives null.
     */
    public Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException {
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return null;
        }
        Float f = null;
        try {
            f = (Float) obj;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not float", null, Locale.getDefault());
            return f;
        }
        return f;
    }

    /**
     * Conversion sessions never count as settlement-active; a missing setting or plant gives false
     * after logging.
     */
    public boolean isSettlementActive(Session session) throws ServerArchipelException {
        if (session.isConversion()) {
            return false;
        }
        try {
            return getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "System setting SETTLEMENTACTIVE not found! ");
            return false;
        }
    }

    /**
     * True only when TAXDEFINITION is exactly "US". Conversion sessions and sessions without a
     * business unit or plant get false.
     */
    public boolean isTaxDefinitionUS(Session session) {
        if (session.isConversion()) {
            return false;
        }
        if (session.getCurrentBusinessUnit() != null) {
            if (session.getCurrentBusinessUnit().getPlant() != null) {
                try {
                    return "US".equals(getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TAXDEFINITION"));
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "System setting TAXDEFINITION not found! ");
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reads default plant department id for plant object specified
     *
     * @param trans initiated transaction
     * @param plant plant for which should find default plant department id
     */
    public long getDefaultPlantDepartmentID(Transaction trans, Plant plant, Locale locale) throws ServerArchipelException {
        // Finds the department of this plant whose DEFAULTPLANTDEPARTMENT is 'Y'. None found
        // throws with a localized message.
        long plantDepID = 0;
        try {
            plantDepID =
                    HelperService.getIDByCode(trans,
                    "PLANTDEPARTMENT",
                    "PLANTDEPARTMENT_ID",
                    "PLANT_ID", Long.valueOf(plant.getID()),
                    "DEFAULTPLANTDEPARTMENT",
                    "Y");
            return plantDepID;
        } catch (ExhaustedResultSetException erse) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            throw new ServerArchipelException(res.getString("msgDefault_Plant"), erse.getMessage());
        }
    }

    @Override
    public long getDefaultForTable(Transaction trans, String table, Locale locale) throws ServerArchipelException {
        // Naming convention: for table X it returns X_ID from the row where DEFAULTX is 'Y'. Uses
        // the caller's transaction.
        long objectID = 0;

        try {
            objectID =
                    HelperService.getIDByCode(trans, table, "DEFAULT" + table, table + "_ID", "Y");
        } catch (ExhaustedResultSetException sae) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            throw
                    new ServerArchipelException(res.getString("msgDefault_for") + " " + table + " "
                    + res.getString("msgnot_found_1"), sae.getMessage());
        }
        return objectID;
    }

    /**
     * Reads the default record id of a table using a server transaction.
     *
     * @param table database table to check
     * @param locale client locale
     * @throws ServerArchipelException when no default record is found
     * @return returns default record id
     */
    public long getDefaultForTable(String table, Locale locale) throws ServerArchipelException {
        // Same lookup on its own server transaction, guarded by doCheck.
        doCheck();
        long objectID = 0;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            objectID =
                    HelperService.getIDByCode(trans, table, "DEFAULT" + table, table + "_ID", "Y");
        } catch (ExhaustedResultSetException sae) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            throw
                    new ServerArchipelException(res.getString("msgDefault_for") + " " + table + " "
                    + res.getString("msgnot_found_1"), sae.getMessage());
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return objectID;
    }

    /**
     * Checks whether the system setting is marked as default for the plant.
     */
    public boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException {
        // Unlike the ID overload, a missing setting fails on ssMin and is reported through handle
        // before false is returned.
        synchronized (flagSynchronizedSystemSettingsHT) {
            try {
                SystemSettingMin ssMin = getSystemSetting(plant, settingName);
                return ssMin.isUsedAsDefault();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e,
                        res.getString("msgError_getting_system") + " " + settingName
                        + " " + res.getString("msgfor_plant") + plant.getCode(), null, Locale.getDefault());
                return false;
            }
        }
    }

    /** ****************************** Multi language support */
    /** Returns Language contained in hidden tables */
    private Language getLanguageFromHiddenTable(Transaction trans)
            throws ServerArchipelException {
        // The code comes from loadDatabaseSettings, so this must run after it.
        String lanCode = databaseSettingsServerLanCode;
        return pdApplicationServer.getLanguageFromHiddenTable(trans, lanCode);
    }

    /**
     * Returns current server language code.
     */
    public String getServerLanguageCode() {
        // The server session's language, set in createServerSession.
        return serverSession.getCurrentLanguage().getCode();
    }

    public Language getServerLanguage() {
        return serverSession.getCurrentLanguage();
    }

    /**
     * Reference year and week; fall back to the database settings when not set
     */
    public int getReferenceYear() {
        doCheck();
        if (referenceYear > 0) {
            return referenceYear;
        }
        return databaseSettingsReferenceYear;
    }

    public int getReferenceWeek() {
        doCheck();
        if (referenceWeek > 0) {
            return referenceWeek;
        }
        return databaseSettingsReferenceWeek;
    }

    @Override
    public long getSequenceNextVal(String seqName)
            throws RemoteException, Exception {
        doCheck();
        // Delegated to pdSYSUser; doCheck rejects calls on a stopped server.
        return pdSYSUser.getSequenceNextVal(seqName);
    }

    @Override
    public void storeLicenses(long stl, long ftl, Transaction trans)
            throws Exception {
        // Commits the caller's transaction; errors go back to the caller unhandled.
        try {
            pdPeakUsers.storeLicenses(trans, stl, ftl);
            trans.commit();
        } catch (Exception ex) {
            //do not show exception, should be presented in Event Log
            throw ex;
        }

    }

    @Override
    public void storeLicenses(long stl, long ftl)
            throws Exception {
        // Wraps the overload in its own server transaction.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            storeLicenses(stl, ftl, trans);
            trans.commit();
        } catch (Exception ex) {
            //do not show exception, should be presented in Event Log
            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    public void addPeakUsersTotalsRow() throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdPeakUsers.addPeakUsersTotalsRow(trans);
            trans.commit();
        } catch (Exception ex) {
            //do not show exception, should be presented in Event Log
            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    /**
     * Stores user counts into database table. Method is transactional
     */
    public void storeUsers(long singleUsers, long fullUsers)
            throws ServerArchipelException {
        // Errors are handled, not thrown.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdPeakUsers.storeUsers(trans, singleUsers, fullUsers);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Registers application server into application access table; creates a
     * new entry if the server is not registered yet
     *
     * @param hardwareKey hardware key which is retrieved previously
     */
    public void registerApplicationServer(String hardwareKey)
            throws ServerArchipelException {
        // Registers or updates this server's row, keyed by upper-case host name and port.
        // getRegisteredServer fills the ID when a row exists, then the row is stored or created.
        // registeredDBObject is set only after the commit; on failure it keeps its previous value.
        Transaction trans = null;
        ApplicationServer as = new ApplicationServer(0);
        as.setServerName(hostName.toUpperCase());
        as.setServerPort(serverport);
        as.setServerKey(hardwareKey);
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdApplicationServer.getRegisteredServer(trans, as);
            as.setServerKey(hardwareKey);
            if (as.getID() > 0) {
                pdApplicationServer.store(trans, as);
            } else {
                pdApplicationServer.create(trans, as);
            }
            trans.commit();
            this.registeredDBObject = as;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"), null, Locale.getDefault());
            return;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Registers application server into application access table; creates a
     * new entry if the server is not registered yet
     *
     * @param hardwareKey hardware key which is retrieved previously
     */
    public void registerApplicationServerNew(String hardwareKey)
            throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            // Variant where getRegisteredServer returns the row or null; a new object is created
            // when none exists.
            ApplicationServer as = pdApplicationServer.getRegisteredServer(trans, hostName.toUpperCase(), serverport);
            if (as == null) {
                as = new ApplicationServer();
            }
            as.setServerName(hostName.toUpperCase());
            as.setServerPort(serverport);
            as.setServerKey(hardwareKey);
            if (as.getID() > 0) {
                pdApplicationServer.store(trans, as);
            } else {
                pdApplicationServer.create(trans, as);
            }
            trans.commit();
            registeredDBObject = as;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"), null, Locale.getDefault());
            return;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns current app server cluster id. Needed when new scheduling is used
     */
    public long getAppServerClusterId() {
        // -1 when not registered, when the registration is not an AppServerClusterContent, or when
        // no cluster is assigned.
        if (registeredDBObject == null
                || (registeredDBObject instanceof AppServerClusterContent) == false
                || ((AppServerClusterContent) registeredDBObject).getAppServerCluster() == null) {
            return -1;
        }
        return ((AppServerClusterContent) registeredDBObject).getAppServerCluster().getID();
    }

    /**
     * False on error after handling.
     */
    public boolean isAnyProcessInProgress()
            throws ServerArchipelException {
        Transaction trans = null;
        boolean result = false;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            result = pdPlantProcess.isAnyProcessInProgress(trans);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return result;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return result;
    }

    public void setToFailedProcessesInProgress() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdPlantProcess.setToFailedProcessesInProgress(trans);
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Opens a transaction under the server session and filters as described below.
     */
    public ArrayList<PlantProcess> getAllServerProcesses() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            return getAllServerProcesses(trans);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    /**
     * Active processes for this server: by cluster ID under the new scheduling, otherwise by host
     * name and port. A process with one of the listed IDs and a plant is removed when hasModule
     * reports no FAXMODULE for the plant; a check that throws counts as no license. Null on error.
     */
    public ArrayList<PlantProcess> getAllServerProcesses(Transaction trans) throws ServerArchipelException {
        ArrayList<PlantProcess> al = null;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            if (isNewSchedulingMechanism()) {
                sc.addCondition("APPSERVERCLUSTER_ID", 1, Long.valueOf(getAppServerClusterId()), 9);
            } else {
                sc.addCondition("appServerName", 1, getHostName(), 9);
                sc.addCondition("appServerPort", 1, Long.valueOf(getPortNumber()), 9);
            }
            sc.addCondition("active", 1, Boolean.valueOf(true), 9);
            al = pdPlantProcess.getCollection(trans, sc);
            Iterator<PlantProcess> it = al.iterator();
            while (it.hasNext()) {
                PlantProcess pp = it.next();
                // only fax processes of a plant require the fax module license
                if (pp.getPlant() == null || (pp.getProcess().getID() != 28 && pp.getProcess().getID() != 26 && pp.getProcess().getID() != 27)) continue;
                boolean hasFaxLicense = false;
                try {
                    hasFaxLicense = hasModule(pp.getPlant().getCode(), "FAXMODULE");
                } catch (Exception ex) {
                    hasFaxLicense = false;
                }
                if (!hasFaxLicense) {
                    it.remove();
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgFail_to_load"), null, Locale.getDefault());
            al = null;
        }
        return al;
    }

	/**
	 * Applies one change to the local schedule. 'U' and 'D' cancel the process's executor; 'I' and
	 * 'U' schedule it again if it is active and assigned to this server or cluster. On a slave
	 * under the new scheduling, the master is asked to refresh instead. Example: 'U' for a process
	 * now inactive stops it and schedules nothing.
	 */
	public void refreshServerProcess(PlantProcess plantprocess, char op) throws ServerArchipelException {
		if(isNewSchedulingMechanism() && loadBalancer != null && !(loadBalancer instanceof IMasterAppServer)) {
			loadBalancer.informMasterForRefresh(true, false);
			return;
		}
		
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses==null) scheduledProcesses = new HashMap<Long, ScheduledProcess>();
			// Cancelling needs a non-empty map. Shutting down the old executor waits up to the
			// 30*1000 ms passed.
			if (((op=='U')||(op=='D'))&&(scheduledProcesses!=null)&&(scheduledProcesses.size()>0)) {
				ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
				ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
				if (oldExecutor!=null) {
					ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30*1000);
					scheduledProcesses.remove(plantprocess.getID());
				}
			}
			if ((op=='I')||(op=='U')) {
				//check if one application server (not a cluster) is involved
				if(!isNewSchedulingMechanism()) {
					if ( plantprocess.isActive() && plantprocess.getApplicationServer().getServerName().equals(getHostName())
						&& (plantprocess.getApplicationServer().getServerPort() == getPortNumber())) {
						createAndScheduleProcess(plantprocess);
					}
				}
				else {
					if (plantprocess.isActive() && plantprocess.getAppServerCluster().getID() == getAppServerClusterId()) {
						createAndScheduleProcess(plantprocess);
					}
				}
			}
		}		
	}

	
	/**
	 * Gives each process its own single-thread scheduled executor. A scheduled time still ahead is
	 * the first run; a past one is recomputed, stored, committed and logged as missed. The initial
	 * delay is first run minus now, and the period comes from the process frequency. Example: a
	 * first run 10 minutes ahead gives a 600,000 ms delay.
	 */
	private void createAndScheduleProcess(PlantProcess plantprocess) throws ServerArchipelException {
		TaskScheduledProcess process = new TaskScheduledProcess(plantprocess, loadBalancer, null, null);
		ScheduledExecutorService scheduledProcessExecutorService = Executors.newScheduledThreadPool(1);
		
		// Callers create the map before calling; null here counts as an internal error.
		if (scheduledProcesses==null) throw new RuntimeException("Internal error. createTimerScheduledProcess(scheduledProcesses==null,...).");				

		ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
		ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
		if (oldExecutor!=null) {
			ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30*1000);
			scheduledProcesses.remove(plantprocess.getID());
		}

		Timestamp firstRun = null; 
		if (plantprocess.getScheduledDateTime().after(new Timestamp(System.currentTimeMillis()))) {					
			firstRun = plantprocess.getScheduledDateTime();					
			ExceptionHandlerServer.addToLogOnly(
					"\n\t"+ 
					new Timestamp(System.currentTimeMillis()) + "\t" + "Process" + " " + plantprocess.getProcess().getDescription() + " " 
					+ plantprocess.toString() + " " + " " + "is scheduled on" + " " + firstRun + ".", 5);																		
		}
		else {
			Timestamp ts;
			Transaction trans = null;
			try {					
				trans = TransactionManager.getInstance().getTransaction(serverSession); 
				ts = plantprocess.getScheduledDateTime();
				firstRun = plantprocess.computeScheduledDateTime();
				pdPlantProcess.storeInfo(trans, plantprocess);
				trans.commit();

				ExceptionHandlerServer.addToLogOnly(
						"\n\t" +
						new Timestamp(System.currentTimeMillis()) + "\t" + "Process" + " " + plantprocess.getProcess().getDescription() + " " 
						+ plantprocess.toString() + " " + " " + "was not run on" + " " + ts + ". "
						+ "It will be rescheduled on" + " " + firstRun, 5);					
			
			} 
			catch (Exception ex) {
				trans.rollback();
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			} 
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}			
		}

		// After the first run, the task repeats every getMillisecondsScheduledProcessFrequency()
		// milliseconds at fixed rate.
		scheduledProcessExecutorService.scheduleAtFixedRate(process, firstRun.getTime() - System.currentTimeMillis(), plantprocess.getMillisecondsScheduledProcessFrequency(), TimeUnit.MILLISECONDS);

		scheduledProcesses.put(plantprocess.getID(), new ScheduledProcess(process, scheduledProcessExecutorService));
	}

	
	/**
	 * Syncs the database with a license. It adds the license language, deactivates unlicensed
	 * plants and dialogs, creates or reactivates licensed plants, creates or updates their
	 * dialogs, and logs what was added. Language and plant writes need release mode, where the
	 * handler is not in debug mode; dialogs are written in both modes. It ends by running the
	 * system settings script when a plant was created.
	 */
	public void storeAllFromLicFile(LicInfo licInfo) throws Exception {
		if( (licInfo == null) || (licInfo.getDatabaseCode() == null) )
		{
			return;
		}

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getServerTransaction();
			boolean release = !ExceptionHandlerBase.isDebugWorkingMode();
			boolean newPlantExist = false;
			String fileSystemSettings = null;
		
			int i, j, k, p;
			ArrayList addedObjectList = new ArrayList();
			SysUserProfile firstUserProfile = null;
			long firstUserID = 0;
			try
			{
				firstUserProfile = getFirstSysUserID(trans);
				firstUserID = firstUserProfile.getID();

				// Insert language from license
				Language langLic = new Language(0L);

				// Language code from the license: "EN" gives "EN_US", another code such as "DE"
				// gives "DE_DE", and none gives "".
				langLic.fillDefaultValues();
				if(licInfo.getLanguageCode() == null) {
					langLic.setCode("");
				}
				else {
					if(licInfo.getLanguageCode().equals("EN")) {
						langLic.setCode(licInfo.getLanguageCode() + "_US");
					} else {
						langLic.setCode(licInfo.getLanguageCode() + "_" +licInfo.getLanguageCode());
					}
				}
				if (release) {
					langLic.setDescription(licInfo.getLanguageCode());
					langLic.setTranslateDescription(true);
					try {
						// Switches to a transaction owned by the first system user for the
						// inserts. If the lookup or insert fails, the language is read again with
						// a null code.
						TransactionManager.getInstance().releaseTransaction(trans);	
						trans = TransactionManager.getInstance().getServerTransactionForSysUserID(firstUserID);
						Language lang = null;
						lang = getLanguage(trans, langLic.getCode());
						if (lang!=null) {
							langLic.setID(lang.getID());
						}
						else {
							langLic.setID( pdLanguage.createInfo(trans, langLic));
							trans.commit();
							addedObjectList.add(langLic);
						
						}
					}
					catch(Exception exc) {
						langLic = getLanguage(trans, null);
					}
				}
				if (release) {
					setInactivePlants(trans, licInfo);
					trans.commit();
				}
				if (release) {
					setInactiveDialogs(trans, licInfo);
					trans.commit();
				}
				
				// Snapshot of existing dialogs. allDlgsSaved tracks codes already written, so a
				// dialog shared by several modules or plants is stored only once.
				ArrayList<Dialogs> allDlgs = getAllDialogs(trans, pdDlg);
				ArrayList<String> allDlgsSaved = new ArrayList<String>(allDlgs.size());
				
				// Plants as they were before the loop, used when the plant insert fails.
				ArrayList<Plant> plants = pdPlant.getCollection(null);				
				
				// Insert plants and dialogs from license
				for(i = 0; i < licInfo.getPlants().size(); ++i)
				{
					PlantInfo plantInfo = (PlantInfo)licInfo.getPlants().get(i);

					Plant blPlant = new Plant(0L);
					blPlant.fillDefaultValues();
					blPlant.setCode(plantInfo.getCode());
					blPlant.setName(plantInfo.getName());

					try {
						// In debug mode the insert is skipped by jumping to the catch, which only
						// looks up the existing ID.
						if (!release)
							throw new Exception("exc disable insert/update Plant");
						Plant plant = getPlant(trans, blPlant.getCode());
						if (plant.getID()>0) {						
							blPlant.setID(plant.getID());
							plantInfo.setID(blPlant.getID());
						}
						else {
							// Unknown plants need confirmation through a Swing dialog on the
							// server's display. The first confirmed plant also locates the
							// System_Settings script, first in the create-database folder and then
							// in the SQL scripts folder. Without the script, no plant is created.
							int val = JOptionPane.showConfirmDialog(null, res.getString("msgAddPlant1")+" "+blPlant.getCode()+" "+res.getString("msgAddPlant2")+",\n"+res.getString("msgAddPlant3")+"?",
									res.getString("titleAddPlant4"),JOptionPane.YES_NO_OPTION);
							if(val == JOptionPane.YES_OPTION) {
								if (!newPlantExist) {
									File dirSqlScripts = getDirectoryName(false);								
									File dirCreateDatabase = getDirectoryName(true);
									String filename =  "System_Settings";
									try {
										fileSystemSettings = getFileName(dirCreateDatabase, filename);
										newPlantExist = true;
									}
									catch(Exception ex) {
										try {
											fileSystemSettings = getFileName(dirSqlScripts, filename);
											newPlantExist = true;
										}
										catch(Exception e) {
											JOptionPane.showMessageDialog( null, 
													"System_Settings.sql script not found in emptydatabase folder.\n"+
													"Plant can not be added in database.",
													"", JOptionPane.ERROR_MESSAGE);										
										}
									}
								}
								if (newPlantExist) {
									blPlant.setID(pdPlant.createPlantFromLicense(trans, blPlant, firstUserProfile));
									plantInfo.setID(blPlant.getID());
									trans.commit();
									addedObjectList.add(blPlant);
								}
							}
						}							
					}
					catch(Exception ex) {
						// Fallback: the plant is found in the snapshot by code. If it is not
						// found, that is logged and its dialogs are skipped; if found, it is
						// reactivated and renamed in release mode.
						if (release)
							trans.rollback();

						for (p=0; p<plants.size(); ++p) {
							Plant plant = plants.get(p);												
							if ( plant.getCode().equals(blPlant.getCode()))	{
								// Plant already inserted
								plantInfo.setID(plant.getID());
								break;
							}
						}

						if ( plantInfo.getID() == 0 ) {
							ExceptionHandlerServer.addToLogOnly("License module internal error or you run in DEBUG mode! Plant Code " + plantInfo.getCode() + " cannot be inserted. Retrieving existing ID failed." );
							continue;
						}
						{
							if (release) {
								Plant oldPlant = new Plant(plantInfo.getID());
								pdPlant.loadInfo(trans, oldPlant);
								oldPlant.setActive(true);
								oldPlant.setName(plantInfo.getName());
								pdPlant.storeInfo(trans, oldPlant);
								trans.commit();
							}
						}
					}

					for(j = 0; j < plantInfo.getModuleList().size(); ++j)
					{
						Module module = plantInfo.getModule(j);

						for(k = 0; k < module.getDialogList().size(); ++k)
						{
							Dialogs dlg = module.getDialog(k);										
							Dialogs oldDlg = findDialogByCode(allDlgs,dlg.getCode());

							// A dialog not yet in the database is created and added to the
							// snapshot. An existing one keeps its ID and report server cluster and
							// is updated once per code.
							if (oldDlg==null)
							{
								dlg.setID(pdDlg.createInfo(trans, dlg));
								trans.commit();
								addedObjectList.add(dlg);
								allDlgsSaved.add(dlg.getCode());
								allDlgs.add(dlg);
							}
							else { 															
								dlg.setID(oldDlg.getID());
								dlg.setReportServerCluster(oldDlg.getReportServerCluster());
								if (!allDlgsSaved.contains(dlg.getCode())) {									
									pdDlg.storeInfo(trans, dlg);
									trans.commit();
									allDlgsSaved.add(dlg.getCode());
								}
							}
						}
					}						
				}
			}
			catch ( Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
			
			ExceptionHandlerServer.addToLog(res.getString("msgServerLocale") +": "+ Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
			
			// Nothing added means no summary and no settings script.
			if(addedObjectList.size() == 0)
			{
				addedObjectList = null;
				return;
			}

			StringBuilder msgLanguage = new StringBuilder();
			StringBuilder msgPlants = new StringBuilder();
			StringBuilder msgDialogs = new StringBuilder();
			
			// Builds comma-separated code lists per kind; two plants P1 and P2 give " P1, P2".
			for(i = 0; i < addedObjectList.size(); ++i)
			{
				final Object obj = addedObjectList.get(i);

				if(obj instanceof Language)
				{
					if(msgLanguage.length() > 0) {
						ABSUtil.concatenateStringsToStringBuilder(msgLanguage, new String[] { "," });
					}
					ABSUtil.concatenateStringsToStringBuilder(msgLanguage, new String[] { " " + ((Language)obj).getCode() });
				}
				else if(obj instanceof Plant)
				{
					if(msgPlants.length() > 0) {
						ABSUtil.concatenateStringsToStringBuilder(msgPlants, new String[] { "," });
					}
					ABSUtil.concatenateStringsToStringBuilder(msgPlants, new String[] { " " + ((Plant)obj).getCode() });
				}				
				else if(obj instanceof Dialogs)
				{
					if(msgDialogs.length() > 0) {
						ABSUtil.concatenateStringsToStringBuilder(msgDialogs, new String[] { "," });
					}
					ABSUtil.concatenateStringsToStringBuilder(msgDialogs, new String[] { " " + ((Dialogs)obj).getCode() });
				}
			}

			if(msgLanguage.length()>0) { 
				ExceptionHandlerServer.addToLog("Added Language: "+msgLanguage.toString());
			}
			if(msgPlants.length()>0) {
				ExceptionHandlerServer.addToLog("Added Plants: "+msgPlants.toString());
			}
			if(msgDialogs.length()>0) {
				ExceptionHandlerServer.addToLog("Added Dialogs: "+msgDialogs.toString());
			}			

			addedObjectList.clear();
			addedObjectList = null;
			
			if (newPlantExist) {
				updateSystemSettingsForNewPlants(getDirectoryName(true).getAbsolutePath(), fileSystemSettings);
			}
		}
		finally {
			if (trans!=null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	
	/**
	 * Writes an 11-line sqlplus command file into the create-database folder. The file spools to
	 * insertnewplantsfromlicense.log and runs the given System_Settings script. Then sqlplus from
	 * the database home's bin folder runs it with the configured user, password and URL. Failures
	 * show a dialog.
	 */
	private void updateSystemSettingsForNewPlants(String dirCreateDatabase, String fileSystemSettings) {
		File f = null;
		OutputStreamWriter fileOutput=null;
		try {
			
			String line[] = new String[11];
			String logName = dirCreateDatabase+(File.separatorChar)+"insertnewplantsfromlicense.log";
			int i = 0;
			line[i++] = "whenever sqlerror exit sql.sqlcode\r\n";
			line[i++] = "set echo on\r\n";
			line[i++] = "set define off\r\n";
			line[i++] = "spool \""+logName+"\"\r\n"; // logLocationLine
			line[i++] = "clear sql;\r\n";
			line[i++] = "@\""+fileSystemSettings+"\"\r\n"; 
			line[i++] = "clear sql;\r\n";
			line[i++] = "set define on\r\n";
			line[i++] = "set echo off\r\n";
			line[i++] = "spool off\r\n";
			line[i++] = "exit\r\n";
			
			String commandFileName = "command.file";
			f = new File(dirCreateDatabase+File.separator+commandFileName);
			// command.file is deleted and created again, so no earlier content remains.
			boolean b = f.delete();
			b = f.createNewFile(); //recreate the command file
			fileOutput = new OutputStreamWriter(new FileOutputStream(f));  
			for (i=0; i<line.length ; ++i) {
				fileOutput.write(line[i]);
			}
			fileOutput.flush();
			fileOutput.close();

			String dbUrl = ServerMgr.getInstance().getDBConnectionURL(); 
			String selectedUserName = ServerMgr.getInstance().getDBUser();
			String selectedUserPassword = ServerMgr.getInstance().getDBPassword();			
			String command =  
				ServerMgr.getInstance().getDatabaseHomeDir()+File.separator+"bin"+File.separator+"sqlplus "+selectedUserName+"/"+selectedUserPassword+"@"+dbUrl+" "+
				"\""+"@"+dirCreateDatabase+File.separator+commandFileName+"\"";
			ABSUtil.executeCommand(ExceptionHandlerServer.getErrorLog(), command);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithDialog((Dialog) null, ex, "Failed to run System Settings script on new plants!");
		}
		finally {
			try {
				if (fileOutput!=null) {
					fileOutput.close();
				}
				fileOutput = null;
				f = null;
			} catch (IOException e) {				
			}
		}
	}

	
	/**
	 * Returns the create-database or SQL scripts folder. A missing folder is reported and its File
	 * is still returned; if the folder lookup itself fails, the empty path is returned.
	 */
	private File getDirectoryName(boolean forCreateDatabase) throws ServerArchipelException {
		File dir = new File("");
		try {			
			String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
			if ( forCreateDatabase == true ) { 
				dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
			}
			dir = new File(dirName);			
			if (!dir.isDirectory())  throw new ServerArchipelException("Directory "+dirName+" "+"not found.", "");				
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
		}		
		return dir;
	}

	
	/**
	 * Among names that start with the template (ignoring case) and end in .sql, picks the last
	 * entry returned by dir.list; the JDK does not define the order File.list returns names in.
	 * Null when nothing matches, after handling.
	 */
	private String getFileName(File dir, final String templateFileName) throws ServerArchipelException {
		String fileName=null;
		final String template = templateFileName;
		try {
			FilenameFilter ff = new FilenameFilter() {                              
				public boolean accept(File dir, String name) { 
					return ( name.toLowerCase().startsWith(template.toLowerCase()) && name.toLowerCase().endsWith(".sql"));
				}
			};
			String files[] = dir.list(ff);
			if ((files==null)||(files.length<=0)) throw new ServerArchipelException("No file starting with "+templateFileName+" "+"found.", "");
			fileName = dir+String.valueOf(File.separatorChar)+files[files.length-1];
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
		}
		return fileName;
	}

    private SysUserProfile getFirstSysUserID(Transaction trans) throws ServerArchipelException {
        return this.pdApplicationServer.getFirstSysUserID(trans);
    }

// getFirstSysUserID

    private Language getLanguage(Transaction trans, String code) throws ServerArchipelException {
        return this.pdApplicationServer.getLanguage(trans, code);
    }

// getLanguage

    private Plant getPlant(Transaction trans, String code) throws ServerArchipelException {
        return this.pdApplicationServer.getPlant(trans, code);
    }

// getPlant

    private void setInactivePlants(Transaction trans, LicInfo licInfo) throws Exception {
        this.pdApplicationServer.setInactivePlants(trans, licInfo);
    }

// setInactivePlants

    /**
     * Modify flagActive in DB setting them not active by plants/modules that have no license
     */
    private void setInactiveDialogs(Transaction trans, LicInfo licInfo) throws Exception {
        // Gathers every licensed dialog into one quoted, comma-separated list without duplicates.
        // pdApplicationServer then marks other dialogs inactive and deletes flag options. Example:
        // codes A, B, A become 'A','B'. With no licensed dialogs nothing changes.
        ArrayList<Dialogs> dlgs = new ArrayList<>();
        for (int i = 0; i < licInfo.getPlants().size(); i++) {
            PlantInfo plantInfo = (PlantInfo) licInfo.getPlants().get(i);
            for (int j = 0; j < plantInfo.getModuleList().size(); j++) {
                Module module = plantInfo.getModule(j);
                dlgs.addAll(module.getDialogList());
            }
        }
        if (dlgs.size() <= 0) {
            return;
        }

        /* Eliminate duplicates; note whether DeliveryNote is among the codes */
        boolean isDeliveryNote = false;
        StringBuilder strCodes = new StringBuilder();
        ABSUtil.concatenateStringsToStringBuilder(strCodes, new String[]{"'" + dlgs.get(0).getCode() + "'"});
        nextdlg:
        for (int i = 1; i < dlgs.size(); i++) {
            String dlgCode = dlgs.get(i).getCode();
            for (int j = 0; j < i; j++) {
                if (dlgCode.equals(dlgs.get(j).getCode())) {
                    continue nextdlg;
                }
            }
            ABSUtil.concatenateStringsToStringBuilder(strCodes, new String[]{",'" + dlgCode + "'"});
            if ( ! isDeliveryNote) {
                isDeliveryNote = dlgCode.equals("DeliveryNote");
            }
        }

        this.pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense(trans, isDeliveryNote, strCodes);
        this.pdApplicationServer.deleteFromFlagOptions(trans);
    }

 // setInactiveDialogs

    private ArrayList<Dialogs> getAllDialogs(Transaction trans, IPDDialogs pdDlg) {
        // Empty list on error.
        ArrayList<Dialogs> allDlgs = new ArrayList<Dialogs>();
        try {
            allDlgs = (ArrayList<Dialogs>) pdDlg.getCollection(trans, null);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return allDlgs;
    }

 // getAllDialogs

    private Dialogs findDialogByCode(ArrayList<Dialogs> allDlgs, String code) {
        // Linear search by code; null when absent.
        for (int i = 0; i < allDlgs.size(); i++) {
            Dialogs dlg = allDlgs.get(i);
            if (dlg.getCode().equals(code)) {
                return dlg;
            }
        }
        return null;
    }

 // findDialogByCode


    public String getDatabaseCode() {
        return ServerMgr.getInstance().getDatabaseCode();
    }

 // getDatabaseCode

    public ArrayList<Dialogs> getDialogsPerPlant(long plantID) throws RemoteException {
        return ServerMgr.getInstance().getDialogsPerPlant(plantID);
    }

    public ArrayList<Dialogs> getDialogsForAllPlants() throws RemoteException {
        return ServerMgr.getInstance().getDialogsForAllPlants();
    }

    public ArrayList<Module> getModulesPerPlant(long plantID) {
    	return ServerMgr.getInstance().getModulesPerPlant(plantID);
    }

    /**
     * Reconciles the running schedule with the database list. Unchanged processes stay as they
     * are, changed ones are rescheduled ('U'), vanished ones are cancelled ('D'), and new ones are
     * scheduled ('I'). A failed read (null) stops everything.
     */
    public void updateServerScheduledProcessesList() {
        try {
            ArrayList<PlantProcess> dbServerProcessesList = getAllServerProcesses();
            if (dbServerProcessesList == null) {
                stopScheduledProcesses();
                return;
            }
            // Marks database rows matched to a running schedule, so only unmatched rows are
            // inserted at the end.
            boolean[] dbServerProcessesListProcessed = new boolean[dbServerProcessesList.size()];
            for (int i = 0; i < dbServerProcessesList.size(); i++) {
                dbServerProcessesListProcessed[i] = false;
            }
            synchronized (this.flagSynchronizedScheduledProcesses) {
                if (this.scheduledProcesses != null && this.scheduledProcesses.size() > 0) {
                    // Iterates a clone because refreshServerProcess removes and adds entries in
                    // the real map. Java locks are reentrant, so refreshServerProcess taking the
                    // same lock does not block.
                    HashMap<Long, ScheduledProcess> copyOfScheduledProcesses =
                            (HashMap<Long, ScheduledProcess>) this.scheduledProcesses.clone();
                    copyOfScheduledProcesses.forEach((k, v) -> {
                        try {
                            TaskScheduledProcess oldTimerScheduledProcess = v.getTaskScheduledProcess();
                            PlantProcess oldPlantProcess = oldTimerScheduledProcess.getPlantProcess();
                            // A running process (status 1) still in the database is marked matched
                            // and left as is, even if its settings changed.
                            boolean inProgress = (oldPlantProcess.getStatus() == 1);
                            PlantProcess newPlantProcess1 = null;
                            boolean isDeletedProcess = true;
                            int j1 = 0;
                            for (j1 = 0; j1 < dbServerProcessesList.size(); j1++) {
                                if (!dbServerProcessesListProcessed[j1]) {
                                    newPlantProcess1 = dbServerProcessesList.get(j1);
                                    if (oldPlantProcess.getID() == newPlantProcess1.getID()) {
                                        isDeletedProcess = false;
                                        break;
                                    }
                                    newPlantProcess1 = null;
                                }
                            }
                            if (inProgress && newPlantProcess1 != null) {
                                /* skip processing */
                                dbServerProcessesListProcessed[j1] = true;
                                return; // continue with the next iteration
                            }
                            if (isDeletedProcess) {
                                refreshServerProcess(oldPlantProcess, 'D');
                            } else {
                                /* check if there any changes */
                                dbServerProcessesListProcessed[j1] = true;
                                // Unchanged means the same frequency and scheduled time, with
                                // start times both null or both equal. Example: a changed
                                // frequency triggers 'U'.
                                if (oldPlantProcess.getFrequency() == newPlantProcess1.getFrequency() &&
                                ((oldPlantProcess.getStartTime() == null && newPlantProcess1.getStartTime() == null &&
                                ABSUtil.compareTimestamps(oldPlantProcess.getScheduledDateTime(), newPlantProcess1.getScheduledDateTime(), false) == 0) ||
                                (oldPlantProcess.getStartTime() != null && newPlantProcess1.getStartTime() != null &&
                                ABSUtil.compareTimestamps(oldPlantProcess.getScheduledDateTime(), newPlantProcess1.getScheduledDateTime(), false) == 0 &&
                                ABSUtil.compareTimes(oldPlantProcess.getStartTime(), newPlantProcess1.getStartTime()) == 0))) {
                                    return; // continue with the next iteration
                                } else {
                                    refreshServerProcess(newPlantProcess1, 'U');
                                }
                            }
                        } catch (ServerArchipelException exc1) {
                            ExceptionHandlerServer.handleWithLogOnly(exc1, "Failed to updateServerScheduledProcessesList.");
                        }
                    });
                    copyOfScheduledProcesses.clear();
                    copyOfScheduledProcesses = null;
                }
                if (this.scheduledProcesses == null) {
                    this.scheduledProcesses = new HashMap<Long, ScheduledProcess>();
                }
                for (int j = 0; j < dbServerProcessesList.size(); j++) {
                    if (!dbServerProcessesListProcessed[j]) {
                        PlantProcess newPlantProcess = dbServerProcessesList.get(j);
                        refreshServerProcess(newPlantProcess, 'I');
                    }
                }
            }
        } catch (ServerArchipelException exc) {
            ExceptionHandlerServer.handleWithLogOnly(exc, "Failed to updateServerScheduledProcessesList.");
        }
    }

    @Override
    public Map<String, Map<String, String>> retrieveModuleLists() throws ServerArchipelException {
        return this.serverManager.cacheModuleLists();
    }

    @Override
    public boolean hasModule(String moduleCode) throws ServerArchipelException {
        // Uses the plant of the session bound to the calling thread.
        Session session = getCurrentSession();
        BusinessUnit businessUnit = session.getCurrentBusinessUnit();
        Plant plant = businessUnit.getPlant();
        return hasModule(plant.getCode(), moduleCode);
    }

    @Override
    public boolean hasModule(String plantCode, String moduleCode) throws ServerArchipelException {
        // The manager returns 0 for licensed and 1 for licensed but expired, which is logged;
        // anything else means not licensed.
        switch (this.serverManager.hasModule(plantCode, moduleCode)) {
            case 0:
                return true;
            case 1:
                // plant has module but it is expired
                ExceptionHandlerServer.addToLogOnly("Module " + moduleCode + " for plant " + plantCode + " is expired!");
                break;
        }
        return false;
    }

    @Override
    public boolean hasOneOfModules(String ... modules) {
        // Same result codes as hasModule, for the current session's plant and any of the given
        // modules.
        String plantCode = getCurrentSession().getCurrentBusinessUnit().getPlant().getCode();
        switch (this.serverManager.hasOneOfModules(plantCode, modules)) {
            case 0:
                return true;
            case 1:
                ExceptionHandlerServer.addToLogOnly("Modules " + Arrays.toString(modules) + " for plant " + plantCode + " is expired!");
                break;
        }
        return false;
    }

    @Override
    public int isExpiredModule(String plantCode, String moduleCode) throws ServerArchipelException {
        // Results of 0 or more are returned as given; any negative result becomes -1.
        int result = this.serverManager.hasModule(plantCode, moduleCode);
        if (result >= 0) {
            return result;
        }
        return -1;
    }

    @Override
    public String getModuleValue(String moduleCode) throws ServerArchipelException {
        return this.serverManager.getModuleValue(getCurrentSession().getCurrentBusinessUnit().getPlant().getCode(),
        		moduleCode);
    }

    @Override
    public String getModuleValue(String plantCode, String moduleCode) throws ServerArchipelException {
        return this.serverManager.getModuleValue(plantCode, moduleCode);
    }

    /**
     * Loaded through the delegate without a transaction argument.
     */
    public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
        doCheck();
        SoundConfiguration soundConfiguration = new SoundConfiguration(id);
        this.pdSoundConfiguration.load(soundConfiguration);
        return soundConfiguration;
    }
 // getSoundConfiguration



    /**
     * Store the fixed information for the Predefined reports
     *
     */
    @Override
    public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
        long systemUserID = -1;
        Transaction trans = null;
        // Flat array read five entries at a time by storeFixedInfo, so its length must stay a
        // multiple of 5. Some use case and report pairs appear twice, and both rows are processed
        // in order.
        String[] fixedInfo = new String[]{
                /*
                 * UseCase Name, report name, Dutch, English, German language
                 */
                "Batch", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
                "Batch", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "Batch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "Batch", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "BatchDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "BatchDeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "BulkDeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
                "BulkDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "BoxLabel", "DeliveryNote", "\u0092Doos Label", "Box Label", "Packung Label",
                "BundleSortScan", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
                "ComplenenessCheckScansAndCounts", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "ComplenenessCheckScansAndCounts", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "ComplenenessCheckScansAndCounts", "ContainerSticker", "Container stickers", "Container stickers", "Container Kleber",
                "ConfirmSterilization", "Sterilization", "Sterilisatie", "Sterilization", "Sterivorgang",

                "ConsolidatedInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "ConsolidatedInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "ConsolidatedInvoices", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
                "ConsolidatedInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "ConsolidatedInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
                "ConsolidatedInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

                "CorrectionTicket", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
                "CorrectionTicket", "WeightCorrectionTicket", "Weegcorrectie bon", "Weight Correction Ticket", "Korrektur Wiegezettel",
                "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "DeliveryNote", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
                "DeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
                "DeliveryNote", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
                "DeliveryNote", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "DeliveryNote", "BoxLabel", "Doos Label", "Box Label", "Packung Label",
                "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryVariations", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
                "DeliveryVariations", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
                "DeliveryVariations", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "GarmentBatch", "BatchCards", "Partij kaart", "Batch Card", "Charge Karte",
                "GarmentBatch", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
                "GeneratePackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",

                "GeneratePackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "GenerateStatements", "Statement", "Openstaande posten overzicht", "Statement", "Übersicht Offene Posten",
                "GenerateStatements", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
                "InScan", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
                "IssueGarmentsWODirect", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "IssueGarmentsWODirect", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
                "IssueGarmentsWOFromStock", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "IssueGarmentsWOFromStock", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
                "MaintainClientInvoices", "Invoice", "Cliënt faktuur", "Client invoice", "Bewohner Rechnung",
                "MaintainClientInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

                "MaintainDeliveryNotes", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "MaintainDeliveryNotes", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "MaintainDeliveryNotes", "CorrectionTicket", "Correctiebon", "Correction Tickets", "Korrekturzettel",
                "MaintainDeliveryNotes", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "MaintainDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "MaintainDeliveryNotes", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "MaintainDeliveryNotes", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
                "MaintainDeliveryNotes", "Invoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
                "MaintainInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "MaintainInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "MaintainInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "OutScan", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "OutScan", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "OutScan", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
                "OutscanSort", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
                "OutscanSort", "BoxLoad", "Vak inhoud", "Box Load", "Fach Inhalt",
                "OutscanSort", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "OutscanSort", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
                "OutscanSort", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "OutScanSortBatch", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "OutscanSort", "FinMethodSticker", "Afleverwijze sticker", "Finishing method sticker", "Auslieferungsart Etikett",
                "OutScanSortBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "PickListStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
                "PrintAppendixes", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
                "PrintAppendixes", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "PrintEUInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "PrintEUInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "PrintEUInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "PrintEUInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
                "PrintEUInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

                "ReportConsignmentNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
                "ReprintDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "ReprintDeliveryVariations", "DeliveryVariations", "Openstaande Mutaties", "Delivery Variations", "Offene Lieferungsvariationen",
                "ReprintPackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "ReprintPackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "ReprintWeighingTicket", "WeighingTicket", "Weegbrief", "Weighing ticket", "Wiegezettel",
                "RouteStatusControl", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "RouteStatusControl", "Bagtags", "Bagtags", "Bagtags", "Bagtags",
                "RouteStatusControl", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "RouteStatusControl", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "RouteStatusControl", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
                "RouteStatusControl", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen",
                "RouteStatusControl", "OrderForm", "Bestel formulier", "Order form", "Bestellschein",
                "RouteStatusControl", "RouteList", "Routelijst", "Route List", "Tourenliste",
                "RouteStatusControl", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
                "RouteStatusControl", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "RouteStatusControl", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
                "RouteStatusControl", "OnsiteSoilScan", "Op locatie vuil scan lijst", "Onsite Soil Scan List", "Am Standort Schmutzig Scan Liste",
                "RouteStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "RouteStatusControl", "SoilTicket", "Vuilontvangst bon", "Soil Ticket", "Abholzettel",
                "RouteStatusControl", "BulkPutUp", "Bulkaantallen", "Bulk Put Up", "Bulk aufstellen",
                "RouteStatusControl", "RouteStopPutUp", "Inpakdocument per route", "Route Stop Put Up", "Touren-Stopp Packliste",

                "SpecialOrders", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "SpecialOrders", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
                "SpecialOrders", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
                "SpecialOrders", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "StockCountOrderStatus", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "StockCountOrderStatus", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "StockCountOrderStatus", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "SortDeviceScan", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "UniqueBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
                "ReportPayByList", "PayByList", "Pay-By lijsten", "Pay-By Lists", "Pay-By Liste",
                "ReportPayByList", "AppendixAcceptGiroPayBy", "Pay-By Accept Giro", "Pay-By Accept Giro", "Pay-By Accept Giro",
                "ReportPayByList", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "ReportPayByList", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
                "ReportPayByList", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
                "ReportPayByList", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

                "GeneratePackingNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "StockCountOrderStatus", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "SoilReceiving", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "SoilReceiving", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
                "PrintContainerStickers", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "PrintContainerStickers", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "ReceiveItemsInStockNoPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "ReceiveItemsFromPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "ReturnToStock", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "UniqueItem", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "MoveStockWithinStockroom", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "ReceiveItemsFromSDOPush", "StockReceptionSticker", "Voorraad ontvangst stickers", "Stock Reception Stickers", "Lager Eingang Kleber",

                "WorkOrderStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
                "WorkOrderStatusControl", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
                "WorkOrderStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "SalesOrder", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "SalesOrder", "DirectInvoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
                "SalesOrder", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "ShipmentListStatusControl", "ShipmentList", "Verzendingslijst", "Shipment List", "Versand Liste",
                "ShipmentListStatusControl", "ReportTransportUnitSticker", "Transporteenheid Sticker", "Transport Unit Sticker", "Transporteinheit Aufkleber",
                "ShipmentListStatusControl", "ReportWOTransportSticker", "Inzetopdacht Transport Sticker", "Work Order Transport Sticker", "Kundenauftrag Transport Aufkleber",

                "StockRoomLocation", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
                "TSRouteCollection", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "ProductsPerPlant", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
                "TSPacking", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "TSCleanRoom", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "TSSorting", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "TSAssembleORPacks", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "LinenSmoothener", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
                "LinenSmoothener", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "MultireadShipment", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",

                "Batch", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
        };
        try {
            // Create a new transaction
            trans = TransactionManager.getInstance().getServerTransaction();

            // Get the first systemuser in SystemUser table
            systemUserID = getFirstSysUserID(trans).getID();

            // get actual time-stamp
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            // First insert general/common information in database for reports
            storeFixedInfo(trans, fixedInfo, systemUserID, timestamp);

            // Second insert additional information in database for reports per company
            // get company name and insert company-specific report names
            String companyCode = getCompanyShortName();
            // The company code comes from the database settings and is compared ignoring case.
            if (CustomerCode.SMG.getCode().equalsIgnoreCase(companyCode)) {
                // for SMG, add the report ContainerStickersInAdvance to the use case UniqueItem
                String[] fixedInfoSMG = new String[]{
                        // UseCase, report, Dutch, English, German language
                        "UniqueItem", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                };
                // Store information to related tables for SMG
                storeFixedInfo(trans, fixedInfoSMG, systemUserID, timestamp);

            }

            if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyCode)) {
                // for BDE, additional report ContainerStickersInAdvance for the work order use cases
                String[] fixedInfoBDE = new String[]{
                        // UseCase, report, Dutch, English, German language
                        "WorkOrderStatusControl", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",

                        "IssueGarmentsWODirect", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                        "IssueGarmentsWOFromStock", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                };
                // Store information to related tables for BDE
                storeFixedInfo(trans, fixedInfoBDE, systemUserID, timestamp);
            }

            if (CustomerCode.LLG.getCode().equalsIgnoreCase(companyCode)) {
                // for LLG, additional report Packingnote for the use case ReceiveBags
                String[] fixedInfoLLG = new String[]{
                        // UseCase, report, Dutch, English, German language
                        "ReceiveBags", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
                };
                // Store information to related tables for LLG
                storeFixedInfo(trans, fixedInfoLLG, systemUserID, timestamp);
            }



            // If all reached without exception, commit the changes
            trans.commit();

        } catch (Exception ex) {
            //
            // Handle exception
            //
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            // The exception is not rethrown to the caller.
        } finally {
            // Release the transaction
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * For each five-entry row, the dialog is found by use-case code; a missing one is logged and
     * the row skipped. Otherwise a report with that dialog and file name is searched: exactly one
     * match is updated, anything else creates a new one. One PredefinedReport object is reused, so
     * its ID is reset to -1 per row. Example: row i = 2 reads entries 10 to 14.
     */
    private void storeFixedInfo(
        Transaction trans,
        String[] fixedInfo,
        long systemUserID,
        Timestamp currentTime) throws ServerArchipelException {
        long dialogID = -1;
        long predefinedReportID = -1;
        ArrayList<PredefinedReport> list = null;
        PredefinedReport predefs = new PredefinedReport();
        predefs.setDialogs(new Dialogs(-1));
        predefs.setSystemUserID(systemUserID);
        predefs.setTimestamp(currentTime);
        SelectionCriteria sc = new SelectionCriteria();
        for (int i = 0; i < fixedInfo.length / 5; i++) {
            // set(Name,RptFileName,NLDescription,ENDescription,GEDescription)
            predefs.setRptFileName(fixedInfo[i * 5 + 1]);
            predefs.setNlDescription(fixedInfo[i * 5 + 2]);
            predefs.setEnDescription(fixedInfo[i * 5 + 3]);
            predefs.setGeDescription(fixedInfo[i * 5 + 4]);
            dialogID = pdDlg.getDialogID(trans, fixedInfo[i * 5 + 0]);
            if (dialogID < 0) {
                //Error dialog not found!
                String msg =
                    "Predefined report " + fixedInfo[i * 5 + 1]
                        + " " + "not inserted because dialog" + " "
                        + fixedInfo[i * 5 + 0] + " " + "not found" + ".";
                ExceptionHandlerServer.addToLogOnly(msg, 2);
            } else {
                predefs.getDialogs().setID(dialogID);
                predefs.setID(-1);
                try {
                    sc.resetConditions();
                    sc.addCondition(
                        "dialogs",
                        1,
                        dialogID,
                        9);
                    sc.addCondition(
                        "rptFileName",
                        1,
                        fixedInfo[i * 5 + 1],
                        9);
                    list = pdPredefinedReport.getCollection(trans, sc);
                    if (list.size() == 1) {
                        predefinedReportID = list.get(0).getID();
                        predefs.setID(predefinedReportID);
                    }
                } catch (NoDataFoundException ndf) {
                    // no existing report, a new one is created below
                }
                if (predefs.getID() > 0) {
                    pdPredefinedReport.storeInfo(trans, predefs);
                } else {
                    pdPredefinedReport.createInfo(trans, predefs);
                }
            }
        }
    }

    /**
     * Runs a caller-supplied count statement; errors propagate.
     */
    public long getResultSqlCount(String sqlCountStatement)
        throws ServerArchipelException {
        doCheck();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            return pdApplicationServer.getResult(trans, sqlCountStatement);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @return Returns the databaseSettingsLocale And Time Zone
     */
    public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() {
        // Two entries, locale first and time zone second; either may be null.
        ArrayList<String> result = new ArrayList<String>(2);
        result.add(databaseSettingsLocale);
        result.add(databaseSettingsTimeZone);
        return result;
    }

    /**
    * Adds the default time zone to the plant table
    *
    * @param timezone The time zone to set
    * @throws ServerArchipelException
    */
    @Override
    public void fillTimezoneInPlantTable(String timezone)
        throws ServerArchipelException {
        // On failure the transaction is rolled back and the error handled.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdApplicationServer.fillTimezoneInPlantTable(trans, timezone);
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            return;
        } finally {
            //This is when you are closing the database, it can happen that we cannot get
            //a transaction anymore, then do not release it
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Loads the databaseSettings into fields of AppServer.
     *
     */
    public void loadDatabaseSettings() throws ServerArchipelException {
        // Copies the database settings row into fields. On SQL or server errors the fields keep
        // their earlier values.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            DatabaseSettings databaseSettings =
                pdApplicationServer.getDatabaseSettings(trans);
            databaseSettingsCode = databaseSettings.getDatabaseSettingsCode();
            databaseSettingsServerLanCode =
                databaseSettings.getDatabaseSettingsServerLanCode();
            databaseSettingsMenuLanCode =
                databaseSettings.getDatabaseSettingsMenuLanCode();
            databaseSettingsReferenceYear =
                databaseSettings.getDatabaseSettingsReferenceYear();
            databaseSettingsReferenceWeek =
                databaseSettings.getDatabaseSettingsReferenceWeek();
            databaseSettingsABSHomePage =
                databaseSettings.getDatabaseSettingsABSHomePage();
            databaseSettingsOverAllUniqueGarmentID =
                databaseSettings.isDatabaseSettingsOverAllUniqueGarmentID();
            databaseSettingsLocale =
                databaseSettings.getDatabaseSettingsLocale();
            databaseSettingsTimeZone =
                databaseSettings.getDatabaseSettingsTimeZone();
            databaseSettingsEnvironment =
                databaseSettings.getDatabaseSettingsEnvironment();
            databaseSettingsTablespaceName =
                databaseSettings.getDatabaseSettingsTablespaceName();
            databaseSettingsDataTblspaceName =
                databaseSettings.getDatabaseSettingsDataTblspaceName();
            scansLoggingEnabled = databaseSettings.isScansLoggingEnabled();
            customerLocale = databaseSettings.getCustomerLocale();
        } catch (SQLException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    /**
     * Updates the DataBaseLoggingSetting for use by the Logger
     *
     */
    public void updateDBLoggingSettings() {
        // retrieveDatabaseLoggingSettings already publishes the settings; this sets them once
        // more.
        DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
        DatabaseLoggingInfo dli = DatabaseLoggingInfo.getInstance();
        dli.setDatabaseSettingsLoggingInfo(dsli);
    }

    /**
     * retrieves the databaseSettingsLoggingInfo and uses them for the DatabaseLogger
     *
     *
     *@return the Database(Logging)Settings
     */

    @Override
    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        // finally publishes the result to DatabaseLoggingInfo even when reading failed, so a
        // failed read installs null.
        Transaction trans = null;
        DatabaseSettingsLoggingInfo dsli = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            dsli = pdApplicationServer.retrieveDatabaseLoggingSettings(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(
                e,
                "Error reading Database(Logging)Settings!");
            return dsli;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            DatabaseLoggingInfo.getInstance().setDatabaseSettingsLoggingInfo(
                dsli);
        }
        return dsli;
    }

    /**
      * Updates the DatabaseSettings Logging info and update DatabaseLogger.
      *
      * @param dsli DatabaseSettingsLoggingInfo.
      *
      */

    @Override
    public void updateDatabaseLoggingSettings(
        DatabaseSettingsLoggingInfo dsli) {
        // The in-memory settings switch to dsli even when storing failed.
        Transaction trans = null;
        try {

            trans = TransactionManager.getInstance().getServerTransaction();
            pdApplicationServer.updateDatabaseLoggingSettings(trans, dsli);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(
                ex,
                "Error updating Database(Logging)Settings!");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        DatabaseLoggingInfo.getInstance().setDatabaseSettingsLoggingInfo(dsli);
    }

    /**
     * Returns the current selftest status.
     *
     * @return the selftest status of the server manager
     * @throws Exception
     */
    @Override
    public int getServerSelfTestStatus() throws Exception {
        return ServerMgr.getInstance().getSelfTestStatus();
    }

    /**
     * Basic test to check if the database connection is OK
     */
    @Override
    public void testDatabaseConnection() throws Exception {
        // Uses a nested server session, so it works whether or not a session is already bound.
        try {
            startNestedSession(serverSession);
            Transaction trans = null;
            try {
                trans =
                    TransactionManager.getInstance().getServerTransaction();
                pdApplicationServer.testDatabaseConnection(trans);
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        } finally {
            endNestedSession();
        }
    }

    /**
     * Returns the short company name in the database settings.
     */

    public String getCompanyShortName() {
        return databaseSettingsCode;
    }

    /**
     *
     * Returns the short company name and the language in the database settings.
     */
    @Override
    public String getCompanyCodeAndLanguage() throws ServerArchipelException {
        // Plain concatenation: code "AB" and menu language "EN" give "ABEN".
        return databaseSettingsCode + databaseSettingsMenuLanCode;
    }

    /* -----------------------------------------------------
     * cleans up the sysuser sessions
     * ----------------------------------------------------*/

    public void refreshSessions() throws RemoteException {
        cleanUpSessions();
    }

    /* -----------------------------------------------------
     * Create special server session
     *
     * @return the created server session
     * ----------------------------------------------------*/

    private Session createServerSession() throws ServerArchipelException {
        SysUserProfile serverSysUserProfile = new SysUserProfile();
        serverSysUserProfile.fillDefaultValues();
        serverSysUserProfile.setSingleTaskSysUser(false);
        serverSysUserProfile.setID(0);
        serverSysUserProfile.setName("Server");
        serverSysUserProfile.setServerSession(true);

        Session session = new Session(
            10001L,
            serverSysUserProfile,
            false,
            new Workstation(),
            "127.0.0.1",
            0);
        // Binds the new session when the thread has none, so the transaction below has a current
        // session; it stays bound afterwards.
        if (CURRENT_SESSION.get().size() == 0) {
            startSession(session);
        }
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            serverSysUserProfile.setID(getFirstSysUserID(trans).getID());

            session.setCurrentLanguage(getLanguageFromHiddenTable(trans));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return session;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return session;
    }

    /* -----------------------------------------------------
     * injects the persistence delegates and checks that
     * each of them has been instantiated
     * ----------------------------------------------------*/

    private void initPersistenceDelegates() {
        // Each check throws NullPointerException naming the delegate, so startup stops at the
        // first delegate DependencyInjector left unset.
        DependencyInjector.injectDependencies(this);
        if (pdLanguage == null) {
            throw new NullPointerException(
                "PDLanguage could not be instantiated");
        }
        if (pdSYSUser == null) {
            throw new NullPointerException(
                "PDSysUser could not be instantiated");
        }
        if (pdMobileDevice == null) {
            throw new NullPointerException(
                "PDMobileDevice could not be instantiated");
        }
        if (pdSystemSetting == null) {
            throw new NullPointerException(
                "PDSystemSetting could not be instantiated");
        }
        if (pdStay == null) {
            throw new NullPointerException("PDStay could not be instantiated");
        }
        if (pdStatus == null) {
            throw new NullPointerException(
                "PDStatus could not be instantiated");
        }
        if (pdTransactionType == null) {
            throw new NullPointerException(
                "PDTransactionType could not be instantiated");
        }
        if (pdAutomaticFlag == null) {
            throw new NullPointerException(
                "PDAutomaticFlag could not be instantiated");
        }
        if (pdPlantProcess == null) {
            throw new NullPointerException(
                "PDPlantProcess could not be instantiated");
        }
        if (pdPeakUsers == null) {
            throw new NullPointerException(
                "PDPeakUsers could not be instantiated");
        }
        if (pdWorkstation == null) {
            throw new NullPointerException(
                "PDWorkstation could not be instantiated");
        }
        if (pdPlant == null) {
            throw new NullPointerException(
                "PDPlant could not be instantiated");
        }
        if (pdDlg == null) {
            throw new NullPointerException(
                "PDDialogs could not be instantiated");
        }
        if (pdSoundConfiguration == null) {
            throw new NullPointerException(
                "PDSoundConfiguration could not be instantiated");
        }
        if (pdApplicationServer == null) {
            throw new NullPointerException(
                "PDApplicationServer could not be instantiated");
        }
        if (pdBusinessUnitPerUserGroup == null) {
            throw new NullPointerException(
                "PDBusinessUnitPerUserGroup could not be instantiated");
        }
        if (pdPredefinedReport == null) {
            throw new NullPointerException(
                "PDPredefinedReport could not be instantiated");
        }
        if (pdAbsLogProcessJobLine == null) {
            throw new NullPointerException(
                "PDAbsLogProcessJobLine could not be instantiated");
        }
        if (pdLDAPSettings == null) {
            throw new NullPointerException(
                "PDLDAPSettings could not be instantiated");
        }
        if (pdSysUserProfile == null) {
            throw new NullPointerException(
                "PDSysUserProfile could not be instantiated");
        }
    }

    /**
     * Throws an AppServerStoppedException when the app server has no context
     */
    private void doCheck() {
        // The context is set by setContext and is null before that and after shutDown.
        if (context == null) {
            throw new AppServerStoppedException();
        }
    }

    /**
     *
     * @param transactionForDBLogging the transactionForDBLogging to set
     */
    public void setTransactionForDBLogging(Transaction transactionForDBLogging) {
        this.transactionForDBLogging = transactionForDBLogging;
    }

    /**
     * @return the transactionForDBLogging
     */
    public Transaction getTransactionForDBLogging() {
        return transactionForDBLogging;
    }

    /**
     * Null unless the new scheduling is on and a load balancer exists.
     */
    @Override
    public IHeartBeat startProcess(
        Timestamp startedTime,
        IPlantProcess pp,
        boolean startedFromClient)
        throws ServerArchipelException {
        if (!isNewSchedulingMechanism()) {
            return null;
        }
        return loadBalancer != null
            ? loadBalancer.startProcess(startedTime, pp, startedFromClient)
            : null;
    }

    /**
     * After the kill, the process is reloaded and rescheduled with 'U'. Errors are logged, and the
     * heartbeat is still returned.
     */
    @Override
    public IHeartBeat killProcess(long plantProcessId) {
        if (!isNewSchedulingMechanism()) {
            return null;
        }
        IHeartBeat hb =
            loadBalancer != null
                ? loadBalancer.killProcess(plantProcessId)
                : null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            PlantProcess plantProcess = new PlantProcess(plantProcessId);
            pdPlantProcess.load(trans, plantProcess);
            refreshServerProcess(plantProcess, 'U');
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return hb;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return hb;
    }

    @Override
    public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat) {
        if (!isNewSchedulingMechanism()) {
            return null;
        }
        return loadBalancer != null
            ? loadBalancer.getSlaveHeartBeat(masterHeartBeat)
            : null;
    }

    /**
     * Replaces registeredDBObject with the current row for this host and port, keeping the server
     * key, so cluster membership is current. This wrapper only logs failures.
     */
    private void refreshAppicationServerInfo() {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            refreshAppicationServerInfo(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    private void refreshAppicationServerInfo(Transaction trans)
        throws ServerArchipelException {
        ApplicationServer as =
            pdApplicationServer.getRegisteredServer(
                trans,
                hostName.toUpperCase(),
                serverport);
        as.setServerName(hostName.toUpperCase());
        as.setServerPort(serverport);
        as.setServerKey(registeredDBObject.getServerKey());
        registeredDBObject = as;
    }

    /**
     * Tries to take the master role. The cluster row is locked with NOWAIT, so a lock held
     * elsewhere fails at once, and the catch returns false. After re-reading its own registration,
     * the server becomes master when the cluster still matches and the stored master is empty,
     * itself, or the master it last followed. Only a success commits.
     */
    @Override
    public boolean tryToBecomeMaster(long clusterId) {
        if (clusterId <= 0) {
            return false;
        }

        boolean masterOk = false;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            AppServerCluster appServerCluster = new AppServerCluster(clusterId);
            pdAppServerCluster.lockAndGetUpdateInfo(
                trans,
                appServerCluster,
                "NOWAIT");
            refreshAppicationServerInfo(trans);
            long newClusterId = getAppServerClusterId();
            if (clusterId == newClusterId) {
                pdAppServerCluster.loadInfo(trans, appServerCluster);
                if (appServerCluster.getMasterApplicationServer() != null) {
                    if (appServerCluster.getMasterApplicationServer().getID() == registeredDBObject.getID()
                        || previousMasterApplicationServerId == appServerCluster.getMasterApplicationServer().getID()) {
                        masterOk = true;
                    } else {
                        masterOk = false;
                    }
                } else {
                    masterOk = true;
                }
                if (masterOk) {
                    appServerCluster.setMasterApplicationServer(
                        getRegisteredDBObject());
                    pdAppServerCluster.storeInfo(trans, appServerCluster);
                    trans.commit();
                }
            } else {
                masterOk = false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return masterOk;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return masterOk;
    }

    public ISlaveAppServer getLoadBalancer() {
        return loadBalancer;
    }

    /**
     * Cache task. It updates the server timestamp on every run. Once five minutes have passed
     * since the last refresh, it also refreshes the UI, the caches and the license.
     * lastUseTimeMillis starts at 0, so the first run always refreshes; after a successful refresh
     * it moves to that run's time, and a failed refresh is retried on the next run.
     */
    private class TaskUpdateServerCache extends TimerTask {

        private final static long TIMEOUT = 5 * 60 * 1000;
        private long lastUseTimeMillis = 0;

        @Override
        public void run() {
            try {

                // Binds the server session for the run; endSession in finally unbinds it.
                AppServer.startSession(serverSession);

                ABSUtil.tryToRunGc();

                try {
                    updateServerTimestamp();
                } catch (Exception ex) {
                    try {
                        ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Server Timestamp " + ex.toString(), false, true, null, java.util.Locale.getDefault());
                    } catch (Exception e) {
                    }
                }

                long inactiveTimeMillis = (System.currentTimeMillis() - lastUseTimeMillis);

                if (inactiveTimeMillis >= TIMEOUT) {
                    try {
                        ServerMgr.getInstance().updateUI();
                        updateServerCache();
                        ServerMgr.getInstance().checkLicense();

                        lastUseTimeMillis += inactiveTimeMillis;
                    } catch (Exception ex) {
                        try {
                            ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Cached Lists thread " + ex.toString(), false, true, null, java.util.Locale.getDefault());
                        } catch (Exception e) {
                        }
                    }
                }
            } finally {
                AppServer.endSession();
            }

        }
    }

    /**
     * Also refreshes the field that login and load-balancer restarts read. Needs
     * registeredDBObject to be set.
     */
    public Timestamp getServerShutDownTime() {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            serverShutDownTime = pdAppServerCluster.getClusterShutDownTimeForServer(trans, registeredDBObject.getID());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return serverShutDownTime;
    }

    /**
     * Throws when another session has the same batch job open at a workstation other than the
     * job's use-at workstation; sessions at that workstation are allowed.
     */
    public void checkIfBatchJobIsLockedByAnotherSession(BatchJob bj, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();
            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getID() == bj.getID()) {
                    if (!session.getWorkstationCode().equals(bj.getUseAtWorkstation())) {
                        throw new ServerArchipelException(res.getString("msgBatchJobLocked") + " " + session.getObjectID() + " " + res.getString("msgErrUser") + session.getSysUserProfile().getName());
                    }
                }
            }
        }
    }

    /**
     * True when any other session has the batch job open, whatever its workstation.
     */
    public boolean isBatchJobLockedByAnotherSession(BatchJob bj, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();
            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getID() == bj.getID()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the current batch jobs of every other session.
     */
    public ArrayList<BatchJob> getBatchJobLockedByAnotherSession(Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        ArrayList<BatchJob> batches = new ArrayList<BatchJob>();
        while (it.hasNext()) {
            Session session = it.next();
            if (session.getObjectID() == excludeSession.getObjectID() || session.getCurrentBatchJob() == null) {
                continue;
            }
            batches.add(session.getCurrentBatchJob());
        }
        return batches;
    }

    public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
        return databaseSettingsOverAllUniqueGarmentID;
    }

    /**
     * True only with garment IDs unique over all plants, no BATCHJOB module, and the INTERNALCALC
     * module for the plant.
     */
    public boolean checkForInternalProcessingBU(String currentPlant) throws ServerArchipelException {
        if (isDatabaseSettingsOverAllUniqueGarmentID()
                && !getInstance().hasModule(currentPlant, "BATCHJOB")
                && getInstance().hasModule(currentPlant, "INTERNALCALC")) {
            return true;
        }
        return false;
    }

    /**
     * Logs form openings and closings; the number given is written after "SessionID".
     */
    public void registerFormName(long currentSysUserID, boolean register, String formName) {

        String msg = "" + Calendar.getInstance().getTime();
        msg += ": SessionID " + currentSysUserID;
        msg += (register ? ", opened form: " : ", closed form: ") + formName;
        ExceptionHandlerServer.addToLogOnly(msg);
    }

    public void setServerLogLevel(int level) {
        serverLogLevel = level;
    }

    public int getServerLogLevel() {
        return serverLogLevel;
    }

    /**
     * Skips only the excluded session itself, since that is the only one matching both its ID and
     * its business unit. Every other session is checked, whatever its business unit.
     */
    public boolean isBatchAddLocked(Batch masterBatch, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID() || session.getCurrentBusinessUnit().getID() != excludeSession.getCurrentBusinessUnit().getID()) {
                if (session.isLockedAddBatch()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setBatchAddLocked(Session session, Batch masterBatch, boolean lock) throws ServerArchipelException {
        session.setLockedAddBatch(masterBatch, lock);
    }

    public void setAddedBatch(Session session, Batch b, Batch mb) throws ServerArchipelException {
        session.setAddedBatch(b, mb);
    }

    public Batch getAddedBatchByAnotherSession(Session excludeSession) throws ServerArchipelException {
        return getAddedBatchByAnotherSession(excludeSession, null);
    }

    /**
     * With forBulkMaster null, any other session's added batch is returned. Otherwise only one
     * whose bulk master batch has that ID qualifies. The first match wins.
     */
    public Batch getAddedBatchByAnotherSession(Session excludeSession, Batch forBulkMaster) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.getAddedBatch() != null) {
                    if (forBulkMaster == null || (session.getAddedBatch().getBulkMasterBatch() != null && session.getAddedBatch().getBulkMasterBatch().getID() == forBulkMaster.getID())) {
                        return session.getAddedBatch();
                    }
                }
            }
        }
        return null;
    }

    public void setRptSoilLocked(Session session, boolean lockRpt) throws ServerArchipelException {
        session.setLockedRptSoil(lockRpt);
    }

    /**
     * True when any other session holds the soil report lock.
     */
    public boolean isRptSoilLocked(Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.isLockedRptSoil()) {
                    return true;
                }
            }
        }

        return false;
    }

    public ICallbackManager getCallbackManager() {
        return CallbackManager.getInstance();
    }

    public boolean hasInvoiceSubscriptions(String plantCode) throws ServerArchipelException {
        return (hasModule(plantCode, "BDE") || hasModule(plantCode, "CORRECTIONSINVOICESINADVANCE"));
    }

    /**
     * Runs the request under the session logged in at the request's workstation; null when there
     * is none.
     */
    @Override
    public WebServiceResponse processWebServiceRequest(WebServiceRequest webServiceRequest) throws RemoteException, ServerArchipelException, Exception {
        Session session = getSessionByWorkStation(webServiceRequest.getWorkStationNumber());
        if (session == null) {
            return null;
        }
        ProcessRequestHelper processRequestHelper = new ProcessRequestHelper(session, webServiceRequest);
        processRequestHelper.runWebService();
        return processRequestHelper.getWebServiceResponse();
    }

    /**
     * First desktop session whose workstation has this code.
     */
    public Session getSessionByWorkStation(String code) {
        for (Session session : allSessions) {
            if (session.getWorkstation() != null && session.getWorkstation().getCode().equals(code)) {
                return session;
            }
        }
        return null;
    }

    /**
     * True only for the database codes BNL and BDE.
     */
    public boolean isUseWebServices() {
        if (databaseSettingsCode != null && (databaseSettingsCode.equals("BNL") || databaseSettingsCode.equals("BDE"))) {
            return true;
        }
        return false;
    }

    /**
     * One import per business unit across all sessions, the caller's own included. A second
     * registration for the same unit throws ImportShuttleProcessException.
     */
    public void registerImportProcessForBusinessUnit(Session userSession, long businessUnitID) throws Exception {
        if (allSessions == null) {
            return;
        }

        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();
            if (session.getLockedImportBusinessUnitID() == businessUnitID) {
                throw new ImportShuttleProcessException("");
            }
        }

        userSession.setLockedImportBusinessUnitID(businessUnitID);
    }

    /**
     * Priority 1 and system user -1.
     */
    public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg) throws ServerArchipelException {
        writeAbsProcessLogLineToDB(absLogProcessJobPartID, msg, 1, -1);

    }

    public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg, long systemUser_ID) throws ServerArchipelException {
        writeAbsProcessLogLineToDB(absLogProcessJobPartID, msg, 1, systemUser_ID);
    }

    /**
     * Releases the logging transaction when its connection is still open or fails validation. It
     * then opens a new one for the server user and closes the cached logging statement. All
     * failures are only logged.
     */
    private void closeCreateTransactionForDBLogging() {
        try {
            ExceptionHandlerServer.addToLogOnly("recreate Transaction For DBLogging");


            try {
                if (transactionForDBLogging != null) {
                    ExceptionHandlerServer.addToLogOnly("transaction is releasable " + TransactionManager.getInstance().isReleasable(transactionForDBLogging));
                    if (transactionForDBLogging.getConnection() != null) {
                        if (!transactionForDBLogging.getConnection().isClosed() || !TransactionManager.getInstance().isValidConnection(transactionForDBLogging.getConnection())) {
                            TransactionManager.getInstance().releaseTransaction(transactionForDBLogging);
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }


            transactionForDBLogging = TransactionManager.getInstance().getTransactionForDBLogging(serverSession.getSysUserProfile().getID());
            AbsLogProcessJobLineSingleton.getInstance().closeDBLoggingStatement();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "error on method closeCreateTransactionForDBLogging");
        }
    }

    /**
     * Opens a new logging transaction when none exists or its connection is closed or invalid.
     * Every logging write calls this first.
     */
    private void recreateTransactionForDBLogging() {
        try {
            if (transactionForDBLogging == null
                    || transactionForDBLogging.getConnection() == null
                    || transactionForDBLogging.getConnection().isClosed()
                    || !TransactionManager.getInstance().isValidConnection(transactionForDBLogging.getConnection())) {
                closeCreateTransactionForDBLogging();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on method recreateTransactionForDBLogging");
        }
    }

    /**
     * Writes the message as log rows of at most 1,000 characters on the logging transaction, with
     * no commit here. Example: 2,500 characters give rows of 1,000, 1,000 and 500; exactly 1,000
     * gives one row. A remainder of only whitespace is not written. Part IDs of 0 or less and
     * empty messages are skipped, and priority -1 becomes 1.
     */
    public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg, int priority, long systemUser_ID) throws ServerArchipelException {
        recreateTransactionForDBLogging();

        if (absLogProcessJobPartID <= 0 || msg == null || msg.equals("")) {
            return;
        }

        if (priority == -1) {
            priority = 1;
        }

        try {
            AbsLogProcessJobLine absLogProcessJobLine = new AbsLogProcessJobLine();
            absLogProcessJobLine.setPriority(priority);
            absLogProcessJobLine.setAbsLogProcessJobPart(new AbsLogProcessJobPart(absLogProcessJobPartID));

            absLogProcessJobLine.setSystemUserID(systemUser_ID);


            String remaining = msg;
            int remainingLength = remaining.length();
            int maxLength = 1000;
            String chunk;
            boolean prevSplit = true;
            while (remainingLength > maxLength) {
                if (remainingLength > maxLength) {
                    //get the first 1000 chars
                    chunk = remaining.substring(0, maxLength);
                    remaining = remaining.substring(maxLength, remaining.length());
                    absLogProcessJobLine.setMessage(chunk);
                    prevSplit = true;
                } else {
                    if (!prevSplit) {
                        absLogProcessJobLine.setMessage("");
                    }
                    prevSplit = false;
                }
                pdAbsLogProcessJobLine.create(transactionForDBLogging, absLogProcessJobLine);
                remainingLength = remaining.length();
            }
            if (remaining != null && remaining.trim().length() > 0) {
                absLogProcessJobLine.setMessage(remaining);
                pdAbsLogProcessJobLine.create(transactionForDBLogging, absLogProcessJobLine);
            }
        } catch (Exception ex) {
            // With a closed connection this record is lost, and the logging transaction is rebuilt
            // for later writes.
            if (ex instanceof DbConnectionClose) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid , this record is not logged in database!");
                closeCreateTransactionForDBLogging();
            } else {
                ExceptionHandlerServer.handle(ex, " ", null, java.util.Locale.getDefault());
            }
        }
    }

    public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) throws ServerArchipelException {
        return createAbsLogProcessJobPart(absLogProcessJobPart, -1);
    }

    /**
     * Loads the job to copy its system user onto the part, then creates the part and sets its ID.
     * On failure the part is returned without a new ID; a closed connection also rebuilds the
     * logging transaction.
     */
    public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart, long systemUser_ID) throws ServerArchipelException {

        recreateTransactionForDBLogging();

        long absLogProcessJobPart_id = -1;
        try {
            try {
                pdAbsLogProcessJob.loadInfo(transactionForDBLogging, absLogProcessJobPart.getAbsLogProcessJob());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorDialogID"));
            }
            absLogProcessJobPart.setSystemUserID(absLogProcessJobPart.getAbsLogProcessJob().getSystemUserID());
            absLogProcessJobPart_id = pdAbsLogProcessJobPart.create(transactionForDBLogging, absLogProcessJobPart);
            absLogProcessJobPart.setID(absLogProcessJobPart_id);

        } catch (Exception ex) {
            absLogProcessJobPart_id = -1;
            if (ex instanceof DbConnectionClose) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid, this record is not logged in database!");
                closeCreateTransactionForDBLogging();
            } else {
                ExceptionHandlerServer.handle(ex, " ", null, java.util.Locale.getDefault());
            }
        }


        return absLogProcessJobPart;
    }

    /**
     * Sets the job's end timestamp; IDs of 0 or less are ignored.
     */
    public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID) {

        recreateTransactionForDBLogging();

        if (absLogProcessJobID <= 0) {
            return;
        }

        try {
            pdAbsLogProcessJob.updateAbsLogProcessJobForEndTimestamp(transactionForDBLogging, absLogProcessJobID);
        } catch (Exception ex) {
            if (ex instanceof DbConnectionClose) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid , this record is not logged in database!");
                closeCreateTransactionForDBLogging();
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            }
        }
    }

    /**
     * Shortcut with system user -1 and an empty mobile device code.
     */
    public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long workstation_id) {
        return createAbsLogProcessJobObject(dialogCode, plant_id, workstation_id, -1, "");
    }

  /***************************************************************************/
  /****************************** Database Logging ***************************/
  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(ContextAbsLogProcessJobCreation contextAbsLogProcessJob) {
    // Creates a job from the context. The dialog is resolved from its code when one is given, and
    // the start time comes from the context or is now. A workstation or plant process ID of -999
    // leaves that field unset. Returns the job with its new ID, or null on failure.
    recreateTransactionForDBLogging();
    AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob();
    try {
      if (contextAbsLogProcessJob.getDialogCode() != null) {
        long dialog_id = -1;
        try {
          dialog_id = pdDialogs.getDialogID(transactionForDBLogging, contextAbsLogProcessJob.getDialogCode());
        }
        catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorDialogID"));
        }
        if (dialog_id > -1) {
          absLogProcessJob.setDialog(new Dialogs(dialog_id));
        }
      }
      if (contextAbsLogProcessJob.getStartdate() != null) {
        absLogProcessJob.setStartTimestamp(contextAbsLogProcessJob.getStartdate());
      }
      else {
        absLogProcessJob.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
      }
      absLogProcessJob.setPlant(new Plant(contextAbsLogProcessJob.getPlant_id()));

      if (contextAbsLogProcessJob.getWorkstation_id() != -999) {
        absLogProcessJob.setWorkstation(new Workstation(contextAbsLogProcessJob.getWorkstation_id()));
      }
      absLogProcessJob.setSystemUserID(contextAbsLogProcessJob.getSystemUser_ID());

      if (contextAbsLogProcessJob.getPlantprocess_id() != -999) {
        absLogProcessJob.setPlantProcess(new PlantProcess(contextAbsLogProcessJob.getPlantprocess_id()));
      }
      long absLogProcessJob_id = pdAbsLogProcessJob.create(transactionForDBLogging, absLogProcessJob);
      absLogProcessJob.setID(absLogProcessJob_id);
    }
    catch (Exception ex) {
      absLogProcessJob = null;
      if ((Object) ex instanceof DbConnectionClose) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid , this record is not logged in database!");
        closeCreateTransactionForDBLogging();
      } else {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
    }
    return absLogProcessJob;
  }

  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long workstation_id, long systemUser_ID) {
    // No mobile device, so no device lookup runs.
    return createAbsLogProcessJobObject(dialogCode, plant_id, workstation_id, systemUser_ID, null);
  }

  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long workstation_id, long systemUser_ID, String mobileDeviceCode) {
    // No plant process (-1).
    return createAbsLogProcessJobObject(dialogCode, plant_id, -1, workstation_id, systemUser_ID, mobileDeviceCode);
  }

  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long plantProcess_id, long workstation_id, long systemUser_ID, String mobileDeviceCode) {
    // Same as the context version with explicit values. Plant process and workstation IDs above 0
    // are set, and a device code is resolved to its ID; an unknown code is only logged.
    recreateTransactionForDBLogging();
    AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob();
    try {
      if (dialogCode != null) {
        long dialog_id = -1;
        try {
          dialog_id = pdDialogs.getDialogID(transactionForDBLogging, dialogCode);
        }
        catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorDialogID"));
        }
        if (dialog_id > -1) {
          absLogProcessJob.setDialog(new Dialogs(dialog_id));
        }
      }

      long mobileDeviceID = -1;
      if (mobileDeviceCode != null) {
        try {
          mobileDeviceID = HelperService.getIDByCode(transactionForDBLogging, "MOBILEDEVICE", "CODE", "MOBILEDEVICE_ID", mobileDeviceCode);
        } catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, "MOBILE DEVICE CODE not found " + mobileDeviceCode);
        }
      }

      absLogProcessJob.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
      absLogProcessJob.setPlant(new Plant(plant_id));


      if (plantProcess_id > 0) {
        absLogProcessJob.setPlantProcess(new PlantProcess(plantProcess_id));
      }

      if (workstation_id > 0) {
        absLogProcessJob.setWorkstation(new Workstation(workstation_id));
      }
      absLogProcessJob.setSystemUserID(systemUser_ID);
      if (mobileDeviceID > 0) {
        absLogProcessJob.setMobileDevice(new MobileDevice(mobileDeviceID));
      }
      long absLogProcessJob_id = pdAbsLogProcessJob.create(transactionForDBLogging, absLogProcessJob);
      absLogProcessJob.setID(absLogProcessJob_id);
    }
    catch (Exception ex) {
      absLogProcessJob = null;
      if ((Object) ex instanceof DbConnectionClose) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid , this record is not logged in database!");
        closeCreateTransactionForDBLogging();
      } else {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
    }
    return absLogProcessJob;
  }

  /***************************************************************************/
  /***************************************************************************/
  public boolean isBUCodeFromLST(String buCode) {
    // Fixed list of business unit codes; any other code gives false.
    if (buCode.equals("2430")
       || buCode.equals("2440")
       || buCode.equals("3210")
       || buCode.equals("3610")
       || buCode.equals("3910")
       || buCode.equals("8600")
       || buCode.equals("8700")
       || buCode.equals("8900")
       || buCode.equals("8400")
       || buCode.equals("8300")
       || buCode.equals("7410"))
       return true;
    return false;
  }

  /***************************************************************************/
  /***************************************************************************/
  public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
    // Runs under a nested server session. Any failure is logged and reported as a generic load
    // error.
    Transaction trans = null;
    try {
      startNestedSession(serverSession);
      trans = TransactionManager.getInstance().getTransaction(serverSession);
      return buildListOfReportServers(trans);
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      throw new ServerArchipelException("", res.getString("msgFail_to_load_system"));
    } finally {
        try {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        } finally {
            endNestedSession();
        }
    }
  }

  /***************************************************************************/
  public HashMap<Long, ReportServerCluster> buildListOfReportServers(Transaction trans) throws ServerArchipelException {
    // init storage
    HashMap<Long, ReportServerCluster> allReportServerClustersByID = new HashMap<Long, ReportServerCluster>();

    // criteria for the active report servers of active clusters
    SelectionCriteria sc = new SelectionCriteria();
    // Groups active servers of active clusters by cluster ID. The default cluster with report type
    // 0 is added first with an empty server list, so it is present even without servers.
    sc.addCondition("reportserverclusteractive", 1, Boolean.TRUE, 9);
    sc.addCondition("active", 1, Boolean.TRUE, 9);
    
    //add default report server cluster
    SelectionCriteria sc2 = new SelectionCriteria();        
    sc2.addCondition("defaultservercluster", 1, Boolean.TRUE, 9);
    sc2.addCondition("reporttype", 1, 0, 9);
    ArrayList<ReportServerCluster> clusters = pdReportServerCluster.getCollection(trans, sc2);
    if (clusters != null && clusters.size() >= 1) {
      ReportServerCluster def = clusters.get(0);
      def.setAllReportServers(new ArrayList<ReportServer>());
      allReportServerClustersByID.put(def.getID(), def);
    }
    
    // build all report servers 
    ArrayList<ReportServer> rsList = pdReportServer.getCollection(trans, sc);
    Iterator<ReportServer> it = rsList.iterator();

    // assign servers to clusters
    while (it.hasNext()) {

      // get The next report server
      ReportServer rs = it.next();

      // get its cluster
      ReportServerCluster rsc = rs.getReportServerCluster();

      // if the report server cluster was not already created
      Long id = rsc.getID();
      // Servers of one cluster carry separate cluster objects. The first object seen becomes the
      // shared one, and later servers are pointed at it. Example: servers A and B in cluster 7 end
      // up in one list.
      ReportServerCluster aux = allReportServerClustersByID.get(id);
      if (aux == null) {
        // create list of report servers
        rsc.setAllReportServers(new ArrayList<ReportServer>());
        allReportServerClustersByID.put(id, rsc);
      } else {
        rsc = aux;
        // attach the report server to the cluster
        rs.setReportServerCluster(rsc);
      }
      rsc.getAllReportServers().add(rs);
    }

    // load cluster info
    Iterator<ReportServerCluster> it2 = allReportServerClustersByID.values().iterator();
    Random gen = new Random();
    while (it2.hasNext()) {
      ReportServerCluster rcs = it2.next();
      // compute round-robin index to be used in subsequent
      // round-robin steps on this cluster
      if (rcs.getAllReportServers().size() > 0) {
        // Random starting index from 0 to size - 1; with three servers it is 0, 1 or 2.
        rcs.setRoundRobin(gen.nextInt(rcs.getAllReportServers().size()));
      }
      pdReportServerCluster.loadInfo(trans, rcs);
    }
    return allReportServerClustersByID;
  }

  /**
   * Difference between two back-to-back clock reads, normally 0.
   */
  public long testOverhead() {
    long startTime = System.currentTimeMillis();
    long endTime = System.currentTimeMillis();
    return endTime - startTime;
  }

  /**********************************************************************/
  /*  SNMP AGENT  */
  /**********************************************************************/
  public boolean isSnmpAgentEnabled() {
    // Module flags read from ServerMgr; an exception is logged and gives false.
    boolean bool = false;
    try {
      bool = ServerMgr.getInstance().isSnmpAgentEnabled();
    }
    catch (Exception ex) {
       ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
       bool = false;
    }
    return bool;
  }

  /**********************************************************************/
  public boolean isEnterpriseModeEnabled() {
    boolean bool = false;
    try {
      bool = ServerMgr.getInstance().isEnterpriseModuleEnabled();
    }
    catch (Exception ex) {
       ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
       bool = false;
    }
    return bool;
  }

  /**********************************************************************/
  public boolean isLDAPModule() {
    boolean bool = false;
    try {
      bool = ServerMgr.getInstance().isLdapModule();
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      bool = false;
    }
    return bool;
  }

  /**********************************************************************/
  public boolean isUserGroupDialogAccessModuleEnabled() {
    boolean bool = false;
    try {
      bool = ServerMgr.getInstance().isUserGroupDialogAccessModuleEnabled();
    }
    catch (Exception ex) {
       ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
       bool = false;
    }
    return bool;
  }

  /**********************************************************************/

  public String getEnvironment() {
    return this.databaseSettingsEnvironment;
  }

  public String getTablespaceName() {
    return this.databaseSettingsTablespaceName;
  }

  public void setTablespaceName(String indxTS) {
    this.databaseSettingsTablespaceName = indxTS;
  }

  
  public String getDataTblspaceName() {
    return this.databaseSettingsDataTblspaceName;
  }

  public void setDataTblspaceName(String dataTS) {
    this.databaseSettingsDataTblspaceName = dataTS;
  }

  /**
   * Errors propagate; the transaction is released in finally.
   */
  public ArrayList<Integer> getCounterPendingContacts() throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(serverSession);
      return pdContact.getCountersPendingContacts(trans);
    }
    finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  /**********************************************************************/
  public void updateDatabaseEnvironmentSetting(String environment) {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      this.pdApplicationServer.updateDatabaseEnvironmentSetting(trans, environment);
      trans.commit();
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating DatabaseSettings!");
    }
    finally {
      if (trans != null) {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
  }

  /**
   * In memory only; not written to the database.
   */
  public void enableScansExtralogging(boolean enable) {
    scansLoggingEnabled = enable;
  }

  public boolean isScansExtraloggingEnabled() {
    return scansLoggingEnabled;
  }

  /**********************************************************************/

  public void checkDatabaseSettingsNlsTerritory() {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      this.pdApplicationServer.checkDatabaseSettingsNlsTerritory(trans);
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking DatabaseSettings!");
    }
    finally {
      if (trans != null) {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
  }

  /**
   * Empty list on error.
   */
  public ArrayList<String> getNLSTerritory() {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      return this.pdApplicationServer.getNLSTerritory(trans);
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, " ");
    }
    finally {
      if (trans != null) {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
    return new ArrayList<String>();
  }

  public String getMessageAtLogin() throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      return this.pdApplicationServer.getMessageAtLogin(trans);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, this.res.getString("msgCan_not_read_database"), null, Locale.getDefault());
      return null;
    } finally {
      if (trans != null) {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
  }

  /********************************************************************/
  public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
    Transaction trans = null;
    Workstation workstation = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      workstation = this.pdApplicationServer.getExistingWorkstation(trans, description);
      if (workstation != null)
        this.pdWorkstation.load(trans, workstation);
    }
    catch (Exception ex) {
      workstation = null;
      ExceptionHandlerServer.handle(ex, "", null, Locale.getDefault());
    }
    finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
    return workstation;
  }

  /********************************************************************/
  public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
    Transaction trans = null;
    ArrayList<DTOBusinessUnit> data = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      data = this.pdApplicationServer.getAllBusinessUnitsForLogin(trans);
    }
    catch (Exception ex) {
      data = null;
      ExceptionHandlerServer.handle(ex, "", null, Locale.getDefault());
    }
    finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
    return data;
  }

  /**
   * Returns the user's ID when the password matches, otherwise throws InvalidSysUserException.
   * With weightOvveride, getWeightOverride() must also be 1. Touch-screen passwords compare
   * ignoring case, so "abc" matches "ABC". Other errors are handled and give -1.
   */
  public long verifyIfUserExists(String username, String password, boolean touchScreen, boolean weightOvveride) throws RemoteException, InvalidSysUserException, ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, username);
      if (sysUserProfile == null)
        throw new InvalidSysUserException();
      if (weightOvveride) {
        if (!(sysUserProfile.getWeightOverride() == 1)) {
          throw new InvalidSysUserException();
        }
      }
      if (touchScreen == false) {
        sysUserProfile = pdSYSUser.findSysUser(trans, username, ABSCripto.decryptPassword(password));
        if (sysUserProfile == null)
          throw new InvalidSysUserException();
      }
      else {
        //passwords entered from the keypad are matched case-insensitively
        //against the database password
        String pwInput = ABSCripto.decryptPassword(password);
        if(pwInput != null){
            pwInput = pwInput.toUpperCase();
        }else{
            pwInput = "";
        }
        String pwDB = sysUserProfile.getPassword();
        if(pwDB != null){
            pwDB = pwDB.toUpperCase();
        }else{
            pwDB = "";
        }

        if(!pwInput.equals(pwDB)){
            throw new InvalidSysUserException();
        }
      }
      return sysUserProfile.getID();
    } catch (InvalidSysUserException iue) {
      // passed on to the caller without handling
      throw iue;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
    return -1;
  }

  /********************************************************************/
  public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
    // Loads the workstation and its plant. After an error and handling, the workstation comes back
    // null or only partly loaded.
    Transaction trans = null;
    Workstation ws = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      ws = pdWorkstation.getWorkstation(trans, stationNumber);
      pdPlant.load(trans, ws.getBusinessUnit().getPlant());
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
    return ws;
  }

  /**********************************************************************/
  public boolean isNoCommitParameterSet() {
    return ServerMgr.getInstance().isNoCommitParameterSet();
  }

  /**********************************************************************/
  public boolean isImportedSSForDebug() {
    return ServerMgr.getInstance().isImportSystemSettingsForDebug();
  }

  /**********************************************************************/
  public boolean isOracleVersionGreaterOrEqualWith(int major, int minor) {
    // Compares major, then minor. Example: a database at 11.2 checked against (12, 1) gives false,
    // and 12.2 gives true. A null version gives false.
    if (oracleVersion == null) {
      return false;
    }
    int oracleMajor = Integer.parseInt(oracleVersion.getMajor());
    int oracleMinor = Integer.parseInt(oracleVersion.getMinor());
    if (oracleMajor > major) {
      return true;
    }
    if (oracleMajor == major && oracleMinor >= minor) {
      return true;
    }
    return false;
  }

    /**
     * Forwards all options to the ServerDiagnostics singleton.
     */
    public void startDiagnostics(String id, String user, long duration, boolean threadStart,
        boolean serverHeapStart, boolean transactionLogStart, boolean scansLoggingStart,
        boolean exportSystemSettings, TransactionDebugParameters tdp) {
      ServerDiagnostics.getInstance().start(id, user, duration, threadStart, serverHeapStart, transactionLogStart,
          scansLoggingStart, exportSystemSettings, tdp);
    }

    public void stopDiagnostics() {
      ServerDiagnostics.getInstance().stop();
    }

    /**
     * returns the input stream for a file, from which the content of the file can be retrieved
     * @param fileName - the name of the file to be retrieved
     * @return RemoteInputStream - input stream to retrieve the content of the file
     * @throws Exception - any other type of exception - ex: if the file has not been found
     */
    @Override
    @SuppressWarnings("resource")
    public RemoteInputStream getFile(final String fileName) throws Exception {
      // Opens the file as a GZIP-compressed remote stream and exports it. The local reference is
      // nulled so finally does not close the exported stream. A missing file throws
      // FileNotFoundException to the caller.
      RemoteInputStreamServer istream = null;
      RemoteInputStream result = null;

      try {
        istream = new GZIPRemoteInputStream(new BufferedInputStream(new FileInputStream(fileName)));
        result = istream.export();
        istream = null; //set to null as the istream is returned to the caller
        return result;
      } catch (final Exception e) {
        throw e;
      } finally {
        if (istream != null) {
          istream.close();
        }
      }
    }

    /**
     * it removed a file, given its name
     * @param fileName - the name of the file to be deleted
     * @return true if the file existed and has been deleted, false otherwise
     */
    @Override
    public boolean removeFile(final String fileName) {
      // True only when the file existed and was deleted.
      final File file = new File(fileName);
      if (file.exists()) {
        return file.delete();
      }
      return false;
    }

    /**
     * return the name of the log foolder on the server
     * @return String - the name of the log folder
     */
    @Override
    public String getLogFolder() {
      return ABSFolders.getInstance().getLogFolder();
    }

    /**
     * checks if another user(different from the excludeSession) is doing receipting of goods on this server
     *
     * @param excludeSession - the session of the user that wants to receipt the pkls into the new batch
     * @return an empty DTOCode if no other session has the add batch locked; otherwise a DTOCode with the
     * name of the user and the workstation code of that session
     * @throws ServerArchipelException - if has been any error
     */
    @Override
    public DTOCode getBatchLockedInfo(final Session excludeSession) throws ServerArchipelException {
      // Reports the first other session holding the add-batch lock by user name and workstation
      // code; with none, returns DTOCode("").
      final Iterator<Session> it = allSessions.iterator();

      while (it.hasNext()) {
        final Session crtSession = it.next();
        if ((crtSession.getObjectID() != excludeSession.getObjectID()) && crtSession.isLockedAddBatch()) {
          return new DTOCode(-1L, crtSession.getSysUserProfile().getName(), crtSession.getWorkstationCode());
        }
      }

      return new DTOCode("");
    }

    /**
     * returns true if the new scheduling mechanism is enabled (ABSUtil.newSchedulingMechanism)
     * @return boolean
     */
    @Override
    public boolean isNewSchedulingMechanism() {
      return ABSUtil.newSchedulingMechanism;
    }

    @Override
    public synchronized void registerPackingNoteLinePerSession(final Session session, final long packingNoteLineId) {
      // One line per session: registering again replaces the previous line.
      packingNoteLineProcessedBySession.put(session.getObjectID(), packingNoteLineId);
    }

    @Override
    public synchronized void unregisterPackingNoteLinePerSession(final Session session) {
      try {
        packingNoteLineProcessedBySession.remove(session.getObjectID()); //remove the packing note line for the current session
      } catch (final Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, "");
      }
    }

    @Override
    public synchronized boolean isPackingNoteLineProcessedByOtherSession(final Session excludedSession, final long packingNoteLined) {
      // Only sessions still in allSessions count. The Long value is unboxed for the comparison, so
      // equal numbers match whatever the object identity.
      if (allSessions != null) {
        final Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) { //searches for an other user beside excludedSession
          Session s = null;
          s = it.next();
          if (excludedSession != null) {
            if (s.getObjectID() == excludedSession.getObjectID()) {
              //we don't want the current session
              continue;
            }
          }
          final Long value = packingNoteLineProcessedBySession.get(s.getObjectID());
          if (value != null) {
            if (value == packingNoteLined) {
              //there is an other user
              return true;
            }
          }
        }
      }

      return false;
    }

    /**
     * Always null.
     */
    public UserSession getUserSession() {
      return null;
    }

    /**
     * Static helpers that read a setting for the plant of the calling thread's current session.
     */
    public static boolean getBooleanSettingValue(final String settingName) throws ServerArchipelException {
      return getInstance().getBooleanSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
    }

    public static int getIntSettingValue(final String settingName) throws ServerArchipelException {
      return getInstance().getIntSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
    }

    public static String getStringSettingValue(final String settingName) throws ServerArchipelException {
      return getInstance().getStringSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
    }

    public static Float getFloatSettingValue(final String settingName) throws ServerArchipelException {
      return getInstance().getFloatSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
    }

    public static char getCharSettingValue(final String settingName) throws ServerArchipelException {
      return getInstance().getCharSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
    }

    /**
     * gets from BusinessUnit the first BusinessUnit of the plant
     * received in params
     * @return BusinessUnit
     */
    @Override
    public BusinessUnit getFirstBusinessUnitOfPlant(final PlantProcess plantprocess) throws ServerArchipelException {
      // Uses a server-session transaction; errors propagate.
      Transaction trans = null;

      try {
        trans = TransactionManager.getInstance().getTransaction(getServerSession());

        return pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
      } finally {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }

    /**
     * @return the localization&formatter settings for the current customer.
     */
    @Override
    public Locale getCustomerLocale() {
      // Caches the JVM default on the first call when the database gave no locale.
      doCheck();

      if (customerLocale != null) {
        return customerLocale;
      }

      //fall back to the default locale
      customerLocale = Locale.getDefault();
      return customerLocale;
    }

    @Override
    public boolean checkIfCanLoginToAppServer(final String systemuser, final String password, final String workstation) throws RemoteException, Exception {
      // Checks user, password and workstation and returns true when all pass. A wrong password is
      // counted without lockout, as no plant is passed. Every failure is handled and rethrown.
      final String userName = systemuser;
      final String passwordDecrypted = password;
      boolean valid = true;
      doCheck();
      Transaction trans = null;

      try {
        trans = TransactionManager.getInstance().getServerTransaction();
        SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);

        try {
          sysUserProfile = pdSYSUser.findSysUser(trans, userName, passwordDecrypted);
        } catch (final InvalidSysUserException iue) {
          invalidLogin(trans, null, userName); //handle the error
          valid = false;
          throw iue;
        }

        Workstation ws = null;
        ws = pdWorkstation.getWorkstation(trans, workstation, false);
        pdPlant.loadInfo(trans, ws.getBusinessUnit().getPlant());
      } catch (final Exception ex) {
        valid = false;
        ExceptionHandlerServer.handle(ex, "Invalid login. Please check system user, password and workstation in configuration.", null);
        throw ex;
      } finally {
        if (trans != null) {
          TransactionManager.getInstance().releaseTransaction(trans);
        }
      }

      return valid;
    }

    @Override
    public ArrayList<LDAPSettings> getLDAPSettings(final SelectionCriteria sc) throws ServerArchipelException {
      // Selection criteria go straight to the delegate.
      return pdLDAPSettings.getCollection(sc);
    }

    @Override
    public SysUserProfile getUserCredentialsForDomainLoginOrSSO(final String domainUserName) throws ServerArchipelException {
      // Domain user names are matched in upper case. The first match is returned, or null when
      // none.
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("DomainUser", 1, domainUserName.toUpperCase(), 9);

      ArrayList<SysUserProfile> userList = pdSysUserProfile.getCollection(sc);
      if (userList != null && userList.size() != 0) {
        return userList.get(0);
      }

      return null;
    }

    @Override
    public synchronized boolean isLogoutWebMobileUser(final UserSession userSession) throws ServerArchipelException {
      // Null counts as logged out. Otherwise the user is logged out unless the UUID is still in
      // allMobileUserSessions.
      if (userSession == null) {
        return true;
      }

      //control if the session is in the currentSession server session list
      final Iterator<Session> it = allMobileUserSessions.iterator();

      while (it.hasNext()) {
        final Session sessionNext = it.next();

        if (userSession.getSessionUUID().equals(sessionNext.getSessionUUID())) {
          return false;
        }
      }

      return true;
    }

    @Override
    public InternalImage getImage(final long plantID) throws ServerArchipelException {
      // Null on error after handling.
      Transaction trans = null;

      try {
        trans = TransactionManager.getInstance().getServerTransaction();

        return pdPlant.getImage(trans, plantID);
      } catch (final Exception ex) {
        ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        return null;
      } finally {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }

    /**
     * @return List<String> - files to be exported
     */
    @Override
    public List<String> exportSystemSettings(final String fileName) throws ServerArchipelException {
      // Writes one ISO-8859-1 CSV per cached plant, named fileName +
      // "DebugSystemSettings_PlantCode_" + plant code + ".csv". A file name is listed even when
      // writing it failed. Without a cache the list is empty.
      final List<String> files = new ArrayList<String>();

      if (systemSettingsHT != null) {
        for (final Map.Entry<Plant, Hashtable<String, SystemSettingMin>> entry : systemSettingsHT.entrySet()) {
          final Hashtable<String, SystemSettingMin> systemSettingPerPlant = entry.getValue();
          final String plantCode = getPlantCodeByID(entry.getKey().getID());

          final String fileToExport = fileName + "DebugSystemSettings_PlantCode_" + plantCode + ".csv";
          final Path path = Paths.get(fileToExport);

          try (BufferedWriter fileOutput = Files.newBufferedWriter(path, Charset.forName("ISO-8859-1"))) {
            new SystemSettingDebugProcessing()
                .exportSystemSettingsPerPlant(fileOutput, systemSettingPerPlant);
          } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
          }

          files.add(fileToExport);
        }
      }

      return files;
    }

    /**
     * Build a list with system settings that will be debugged
     */
    public void buildDebugSystemSettingsList() throws ServerArchipelException {
      // Runs only when debug import is enabled. It picks the first DebugSystemSettings*.csv in the
      // folder listing and imports it. Every plant's settings are then replaced with that same
      // imported table, so all plants see identical values.
      if (!isImportedSSForDebug()) {
        return;
      }

      try {
        final File directoryForScans = new File(ServerMgr.getInstance().getPathForDebugSystemSettings());
        final File[] listOfScanFiles = directoryForScans.listFiles();
        String fileToImportFrom = "";

        if (listOfScanFiles != null && listOfScanFiles.length != 0) {
          for (final File scanFile : listOfScanFiles) {
            if (scanFile.isFile()) {
              final String scanFileName = scanFile.getName();
              if (scanFileName.startsWith("DebugSystemSettings") && scanFileName.endsWith(".csv")) {
                //the first file from the directory to import
                fileToImportFrom = scanFileName;
                break;
              }
            }
          }
        }

        if (!"".equals(fileToImportFrom)) {
          final Map<String, SystemSettingMin> debugSystemSettingHT =
              new SystemSettingDebugProcessing().importSystemSettingsPerPlantForDebug(fileToImportFrom);

          if (systemSettingsHT != null) {
            synchronized (flagSynchronizedSystemSettingsHT) {
              final Hashtable<Plant, Hashtable<String, SystemSettingMin>> tempSysSettingHT = new Hashtable<>();

              for (final Map.Entry<Plant, Hashtable<String, SystemSettingMin>> entryHT : systemSettingsHT.entrySet()) {
                final Hashtable<String, SystemSettingMin> tempHT = new Hashtable<>();

                //for each plant, the settings are replaced by the ones from debugSystemSettingHT
                for (final Map.Entry<String, SystemSettingMin> entry : debugSystemSettingHT.entrySet()) {
                  tempHT.put(entry.getKey(), entry.getValue());
                }

                tempSysSettingHT.put(entryHT.getKey(), tempHT);
              }

              systemSettingsHT = tempSysSettingHT;
            }

          }
        }
      } catch (final IOException e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    /**
     * Null on error after handling.
     */
    private String getPlantCodeByID(final long plant_ID) throws ServerArchipelException {
      Transaction trans = null;
      try {
        trans = TransactionManager.getInstance().getTransaction(serverSession);

        return pdPlant.getPlantCodeByID(trans, plant_ID);
      } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
        return null;
      } finally {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
}
