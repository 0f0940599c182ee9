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

/** The application server exposes interfaces for the remote sessions and delegates the work
 to the implementation toolbox, aka. ServerMgr.

 This class has two main responsibilities:
 * provide local server methods ala start, stop, shutdown, etc.
 * provide methods for remote sessions.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

	private class TaskCleanUpReportParam extends TimerTask {
		public void run() {
			Transaction trans = null;

			try {
				startSession(serverSession);

				trans = TransactionManager.getInstance().getServerTransaction();

				pdReportParam.cleanUpReportParam(trans);
				trans.commit();
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			}
			finally {
				if (trans != null)
					TransactionManager.getInstance().releaseTransaction(trans);
				endSession();
			}
		}
	}

	private class TaskUpdateServerShutDownTime extends TimerTask {
		public void run() {
			Transaction trans = null;
			try {
				trans = TransactionManager.getInstance().getServerTransaction();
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
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	// this is a reference to the one and only version of the server.
	private static AppServer appServer = null;

	private final static long MAX_SESSION_NUMBER = 10000L; // limit for session number

	private transient Context context = null;

	// sessions which are still open for the user
	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
	private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());
	private static transient Session serverSession = null;

	// information for this application server.
	private String hostName;
	private int serverport;
	private int appConnTimeoutMin;

	// information of the application server which is also reside in the database
	private ApplicationServer registeredDBObject;

	private transient Timer timerServer = null;
	private transient TaskUpdateServerCache timerUpdateServerCache = null;
	private transient TaskUpdateServerShutDownTime timerUpdateServerShutDownTime = null;
	private transient TaskCleanUpReportParam timerCleanUpReportParam = null;
	private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo = null;
	private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;

	private IABSServer serverManager;

	private transient ISlaveAppServer loadBalancer;
	private long previousMasterApplicationServerId;
	private transient UpdateFailoverProcesses updateFailoverProcesses;
	private transient Thread updateFailoverProcessesThread;

	private Timestamp serverShutDownTime = null;

	// Data dictionary version of the database.
	private VersionDto dbVersion = null;

	private VersionDto serverApiVersion = null;
	private VersionDto patchServerApiVersion = null;
	private VersionDto serverCommonVersion = null;
	private VersionDto patchServerCommonVersion = null;
	private VersionDto serverImplVersion = null;
	private VersionDto patchServerImplVersion = null;
	private VersionDto resourcesVersion = null;
	private ArrayList<VersionDto> snmpVersion;
	private ArrayList<VersionDto> faxApiVersion;
	private ArrayList<VersionDto> mailApiVersion;
	private ArrayList<VersionDto> toolsVersion;
	private VersionDto oracleVersion = null;

	private int referenceYear = -1;
	private int referenceWeek = -1;

	// Hashtable with ABS users, key is ID, value is name
	private Hashtable<Long, String> sysUsersInfo = null;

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

	private Flag[] automticFlags = null;

	private final transient Object flagSynchronizedSysUsersInfo = new Object();
	private final transient Object flagSynchronizedSystemSettingsHT = new Object();
	private final transient Object flagSynchronizedAutomticFlags = new Object();
	private final transient Object flagSynchronizedScheduledProcesses = new Object();

	private String databaseSettingsCode = null;
	private String databaseSettingsServerLanCode = null;
	private String databaseSettingsMenuLanCode = null;
	private int databaseSettingsReferenceYear = 0;
	private int databaseSettingsReferenceWeek = 0;
	private String databaseSettingsABSHomePage = "www.absll.com";

	private boolean databaseSettingsOverAllUniqueGarmentID = false;

	private String databaseSettingsLocale = null;

	private String databaseSettingsTimeZone = null;

	private String databaseSettingsEnvironment = null;

	private String databaseSettingsTablespaceName = null;
	private String databaseSettingsDataTblspaceName = null;

	private boolean scansLoggingEnabled = false;

	private Locale customerLocale = null;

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

	private static int serverLogLevel = 0;

	private transient HashMap<Long, Long> packingNoteLineProcessedBySession = new HashMap<Long, Long>();

	// transaction used for db logging
	private transient Transaction transactionForDBLogging;

	private static final ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION = new ThreadLocal<LinkedList<Holder<Session>>>() {
		@Override
		protected LinkedList<Holder<Session>> initialValue() {
			return new LinkedList<Holder<Session>>();
		}
	};

	public static void registerRemoteDataContainer(String uuid, Object value) {
		getCurrentSession().registerRemoteDataContainer(uuid, value);
	}

	public static IRemoteDataContainer<PersistentObject> retrieveRemoteDataContainer(String uuid) {
		return getCurrentSession().retrieveRemoteDataContainer(uuid);
	}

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

	public static void destroyRemoteDataContainer(String key) {
		IRemoteDataContainer<PersistentObject> rdc = retrieveRemoteDataContainer(key);
		if (rdc != null) {
			rdc.releaseMemory();
			rdc = null;
			registerRemoteDataContainer(key, null);
		}
	}

	public static Session getCurrentSession() {
		return CURRENT_SESSION.get().getFirst().value;
	}

	private HashMap<Long, Integer> invalidLoginCounter;

	public static void startSession(Session session) {
		if (CURRENT_SESSION.get().size() > 0)
			throw new IllegalStateException("Session already bound to current thread");
		CURRENT_SESSION.get().push(new Holder<Session>(session));
	}

	public static void endSession() {
		if (CURRENT_SESSION.get().size() != 1)
			// if different from 1, then it indicates error in session handling
			// (incorrect start/end of sessions, etc.), so this situation shall no way happen
			throw new IllegalStateException("No unique session bound to current thread");
		CURRENT_SESSION.get().pop();
	}

	public static void startNestedSession(Session session) {
		CURRENT_SESSION.get().push(new Holder<Session>(session));
	}

	public static void endNestedSession() {
		CURRENT_SESSION.get().pop();
	}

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
			allSessions.add(serverSession);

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

	public static Session createTestSession() {
		return new Session();
	}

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

	public static AppServer getInstance() {
		if (appServer == null)
			throw new NullPointerException("AppServer not created");
		return appServer;
	}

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

		if (log.isDebugEnabled()) {
			log.debug(String.format(Thread.currentThread().getName() + " - invoking %s.%s [client sessionId: %s, matched sessionId: %s] with arguments: %s",
					remoteInvocation.getLocalMethod().getDeclaringClass().getSimpleName(),
					remoteInvocation.getLocalMethod().getName(),
					remoteInvocation.getSessionUUID(),
					session == null ? -123 : session.getObjectID(),
					getArguementsAsString(remoteInvocation.getArguments())));
		}

		 CURRENT_SESSION.set(new LinkedList<Holder<Session>>());
		 CURRENT_SESSION.get().push(new Holder<Session>(session));
		 try {
			 return tryInvokeTargetMethod(target, remoteInvocation.getLocalMethod(),remoteInvocation.getArguments());
		 }
		 finally {
			 CURRENT_SESSION.remove();
		 }
	}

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
		if (IAppServerMgr.class.equals(targetClass))
			return (T) this;
		if (IAppServer.class.equals(targetClass))
			return (T) this;
		if (IServerMgr.class.equals(targetClass))
			return (T) ServerMgr.getInstance();
		if (IUhfMgr.class.equals(targetClass))
			return (T) Main.applicationContext.getBean(targetClass);


		throw new UserDisconnectedException("Could not locate target instance! " + targetClass);
	}

	@SuppressWarnings("unchecked")
	public <T> T getTarget(Class<T> targetClass, Session session) {
		try {
			if(log.isDebugEnabled()){
				log.debug("Get target4session; " + targetClass);
			}
			session.checkLogin();
			return (T) Main.applicationContext.getBean(targetClass);
		}
		catch (NoSuchBeanDefinitionException e) {
			e.printStackTrace();
			throw e;
		}
	}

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

}
