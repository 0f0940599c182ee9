/*
 * Static fields hold the one client instance and the server list. startClientApplication must run
 * first, since getInstance throws until a connection exists. A login stores the session and the
 * login arguments and drops the cached manager proxies; getManager then creates each proxy when it
 * is first asked for. Every proxied call goes through invokeOnServer, which stamps the current
 * session into the invocation; on a lost connection it reconnects and logs on again before one
 * resend. The setting and module getters turn server faults into defaults.
 */
package obvatia.proxy;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import obvatia.bl.IConfigurationMgr;
import obvatia.bl.IHelperMgr;
import obvatia.bl.IVersionCheckEnabled;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.ISelectionCriteriaMgr;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.customer.IContractMgr;
import obvatia.bl.customer.ICustomerMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.IGarmentMgr;
import obvatia.bl.garment.IStockCountingMgr;
import obvatia.bl.garment.IStockRoomMgr;
import obvatia.bl.ors.IOrsMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.IPlantMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.IProductMgr;
import obvatia.bl.pwb.IPWBMgr;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.ServerConfiguration;

/**
 * The client's view of the application server. The client reaches the server only through the
 * remote bridge of the server (IRemoteBridge.invoke): each manager interface is a dynamic proxy
 * whose calls become RemoteInvocations carrying the session of the logged on user, and whose
 * answers (value or exception) come back as RemoteInvocationResults. Calls of the server itself
 * (login, settings, versions: IAppServerMgr) go without session.
 *
 * When the connection to the server breaks, the proxy connects again (to the first server of
 * the list that answers), logs on again with the same user, checks the versions again through
 * the client application, and repeats the call.
 */
public class ProxyAppServer extends ProxyAppServerCommon {

	private static final Logger log = Logger.getLogger(ProxyAppServer.class);

	/**
	 * This is set only after connect succeeds, so a failed start leaves any earlier instance in
	 * place.
	 */
	private static ProxyAppServer instance;
	/**
	 * A copy of the list given to startClientApplication. connect tries its entries in order, on
	 * start and on every reconnect.
	 */
	private static ArrayList<ServerConfiguration> availableServers = new ArrayList<ServerConfiguration>();
	/**
	 * Static so it can be set before the instance exists; reconnect reads it after logging on
	 * again.
	 */
	private static IVersionCheckEnabled clientApp;

	/**
	 * Replaced by each successful connect. The first try and the resend both use the current
	 * value.
	 */
	private IRemoteBridge remoteBridge;
	private ServerConfiguration connectedServer;
	/**
	 * Routes every proxy made here through invokeOnServer, which ties them to this object's
	 * connection and session.
	 */
	private final IRemoteBridgeClientInvoker invoker = new IRemoteBridgeClientInvoker() {
		public RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception {
			return invokeOnServer(remoteInvocation);
		}
	};
	/**
	 * Made with a null session UUID, so invokeOnServer never stamps a session into its calls, and
	 * it keeps working across login and logout.
	 */
	private final IAppServerMgr appServerMgr;
	/**
	 * Manager proxies by interface. login and logout empty the map, so getManager builds new ones.
	 * A proxy held elsewhere still works, because invokeOnServer puts the current session (null
	 * after logout) into each of its calls.
	 */
	private final HashMap<Class<?>, Object> managers = new HashMap<Class<?>, Object>();
	private ConfigurationMgrHelper configurationMgrHelper;
	private ApplicationAccessHelperMgr applicationAccessHelperMgr;

	// the logged on user (kept for a new login after a reconnect)
	private String sessionUUID;
	/**
	 * -1 while nobody is logged on. setStationName tells the server only when this is 0 or more.
	 */
	private long sessionID = -1L;
	private SysUserProfile sysUserProfile;
	private Workstation workstation;
	private String loginUser;
	/**
	 * Kept with the other login fields so that reconnect can log on again with the same arguments.
	 * logout clears the user and password but not the other login fields.
	 */
	private String loginPassword;
	private boolean loginOnlySysAdmin;
	private int loginPortClient;
	private boolean loginIsConversion;
	private boolean loginSearchWSByName;
	private boolean loginTouchScreen;

	private Component mainFrame;
	/**
	 * Also the station number sent by a reconnect login. setStationName changes it.
	 */
	private String stationName;
	private Language currentLanguage;
	/**
	 * Chosen by the user, or taken from the first session that has one. getCurrentPlant prefers it
	 * to the workstation's unit.
	 */
	private BusinessUnit currentBusinessUnit;

	/**
	 * Only startClientApplication creates instances. The appServerMgr proxy exists before connect
	 * runs but cannot be used until remoteBridge is set.
	 */
	private ProxyAppServer() {
		appServerMgr = (IAppServerMgr) createProxy(IAppServerMgr.class, invoker, null);
	}

	/** The proxy of the client; startClientApplication makes it. */
	public static synchronized ProxyAppServer getInstance() {
		if (instance == null)
			throw new IllegalStateException("The client is not connected to an application server");
		return instance;
	}

	/** Connects the client to the first of the servers that answers. */
	public static synchronized void startClientApplication(ArrayList<ServerConfiguration> servers) throws ServerArchipelException {
		// A null list becomes an empty one, so connect fails at once with no server to try.
		availableServers = servers == null ? new ArrayList<ServerConfiguration>() : new ArrayList<ServerConfiguration>(servers);
		ProxyAppServer proxy = new ProxyAppServer();
		proxy.connect();
		instance = proxy;
	}

	/** The client application whose version check runs again after a reconnect. */
	public static void setClientApp(IVersionCheckEnabled app) {
		clientApp = app;
	}

	/** Logs the user off and forgets the connection. */
	public static synchronized void shutdown() {
		if (instance == null)
			return;
		try {
			// A RuntimeException from logout is only logged, so the instance is still dropped.
			// logout's finally block has already cleared the local session.
			instance.logout();
		}
		catch (RuntimeException e) {
			ExceptionHandler.handleWithLogOnly(e, "Logout at shutdown failed");
		}
		instance = null;
	}

	/**
	 * Writes to the health check file whether each application server and the report server can
	 * be reached from this machine.
	 */
	public static void logApplicationServers(String healthCheckFileName, ArrayList<ServerConfiguration> servers, ReportServer reportServer) {
		File file = new File(healthCheckFileName);
		// Missing parent folders are created. The file is overwritten on every run, because append
		// is false.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(file, false))) {
			out.println("Health check " + new java.sql.Timestamp(System.currentTimeMillis()));
			if (servers != null) {
				for (ServerConfiguration sc : servers) {
					String state;
					try {
						// The returned bridge is discarded. A NamingException or RuntimeException
						// marks the server as not reachable and adds the exception message.
						retreiveRemoteBridge(false, sc.getHostName(), sc.getPort());
						state = "reachable";
					}
					catch (NamingException | RuntimeException e) {
						state = "not reachable (" + e.getMessage() + ")";
					}
					out.println("Application server " + sc.getHostName() + ":" + sc.getPort() + " " + state);
				}
			}
			// The report server is tested only by a TCP connect to its RMI port, through
			// isReachable.
			if (reportServer != null)
				out.println("Report server " + reportServer.getHostName() + " HTTP port " + reportServer.getPortNumber() + " RMI port " + reportServer.getRMIPortNumber() + " "
						+ (isReachable(reportServer.getHostName(), reportServer.getRMIPortNumber()) ? "reachable" : "not reachable"));
		}
		catch (IOException e) {
			ExceptionHandler.handleWithLogOnly(e, "Health check file " + healthCheckFileName + " could not be written");
		}
	}

	/**
	 * Opens and closes a plain socket with a 3000 ms connect limit. Any IO or runtime failure, an
	 * unknown host or a timeout included, counts as unreachable.
	 */
	private static boolean isReachable(String host, int port) {
		try (java.net.Socket s = new java.net.Socket()) {
			s.connect(new java.net.InetSocketAddress(host, port), 3000);
			return true;
		}
		catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * A proxy of the server interface whose calls go through the invoker as RemoteInvocations for
	 * the given session (null: calls of the server itself). The exception the server method threw
	 * is thrown again by the proxy.
	 */
	public static Object createProxy(final Class<?> targetInterface, final IRemoteBridgeClientInvoker invoker, final String sessionUUID) {
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Methods declared by Object are answered locally and never sent: equals compares
				// identity, hashCode is the identity hash, and toString is a fixed text naming the
				// interface.
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals"))
						return proxy == args[0];
					if (method.getName().equals("hashCode"))
						return System.identityHashCode(proxy);
					return "Proxy of " + targetInterface.getName();
				}
				// The invocation carries the session fixed at creation. invokeOnServer replaces it
				// with the current session whenever it is not null.
				RemoteInvocation invocation = new RemoteInvocation(sessionUUID, targetInterface, method, args);
				RemoteInvocationResult result = invoker.invoke(invocation);
				return result.recreate();
			}
		};
		// Uses the interface's class loader and implements only that one interface.
		return Proxy.newProxyInstance(targetInterface.getClassLoader(), new Class<?>[] { targetInterface }, handler);
	}

	// ------------------------------------------------------------------ connection

	private void connect() throws ServerArchipelException {
		// Gathers one line per failed server, "server: message", as the original text of the
		// exception thrown at the end.
		StringBuilder failures = new StringBuilder();
		// The first server whose lookup succeeds wins and later entries are not tried, so the list
		// order is the order of preference on every reconnect too.
		for (ServerConfiguration sc : availableServers) {
			try {
				remoteBridge = retreiveRemoteBridge(true, sc.getHostName(), sc.getPort());
				connectedServer = sc;
				ExceptionHandler.addToLog("Connected to application server " + sc);
				return;
			}
			catch (NamingException | RuntimeException e) {
				failures.append("\n").append(sc).append(": ").append(e.getMessage());
			}
		}
		throw new ServerArchipelException("No application server can be reached", failures.toString());
	}

	/** Sends the invocation with the current session; after a broken connection it connects and logs on again, then sends it once more. */
	private RemoteInvocationResult invokeOnServer(RemoteInvocation invocation) throws Exception {
		// A null session marks a call without a session, and it stays null. Any other call gets
		// the current session, so proxies made before a new login use the new one.
		if (invocation.getSessionUUID() != null)
			invocation.setSessionUUID(sessionUUID);
		try {
			return remoteBridge.invoke(invocation);
		}
		catch (ConnectException | ConnectIOException | NoSuchObjectException | UnmarshalException e) {
			log.warn("Connection to " + connectedServer + " lost: " + e);
			reconnect();
			// reconnect has logged on again, so the session UUID is new. It is stamped again here,
			// or the resend would carry the old session.
			if (invocation.getSessionUUID() != null)
				invocation.setSessionUUID(sessionUUID);
			// The invocation is resent only once; a second failure reaches the caller.
			return remoteBridge.invoke(invocation);
		}
	}

	/**
	 * Synchronized, so several calls failing together reconnect one after another, and each caller
	 * still runs its own connect and login in turn.
	 */
	private synchronized void reconnect() throws Exception {
		try {
			connect();
		}
		catch (ServerArchipelException e) {
			// A message is shown only when there is a main frame and the environment is not
			// headless. Either way the exception goes back to the caller of the failed invocation.
			if (mainFrame != null && !java.awt.GraphicsEnvironment.isHeadless())
				javax.swing.JOptionPane.showMessageDialog(mainFrame, e.getMessage() + e.getOriginalMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
			throw e;
		}
		// Nobody was logged on, so the new connection is enough.
		if (loginUser == null)
			return;
		// Logs on with the stored arguments, with isAutoLogin and checkChangePassword false and
		// isReconnect true. This call itself goes through appServerMgr and invokeOnServer.
		login(loginUser, loginPassword, loginOnlySysAdmin, stationName, loginPortClient, loginIsConversion, loginSearchWSByName, false, false, loginTouchScreen, true);
		if (clientApp != null) {
			try {
				// A failing version check goes to the client application's handler and does not
				// stop the resend.
				clientApp.fillAndCheckVersion();
			}
			catch (Exception e) {
				clientApp.handleException(e, true, false);
			}
		}
	}

	// ------------------------------------------------------------------ login

	public void login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient, boolean isConversion, boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword)
			throws RemoteException, ServerArchipelException {
		login(userName, password, onlySysAdmin, stationNumber, portClient, isConversion, searchWSByName, isAutoLogin, checkChangePassword, false);
	}

	public void login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient, boolean isConversion, boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword,
			boolean touchScreen) throws RemoteException, ServerArchipelException {
		// The public logins always pass isReconnect as false.
		login(userName, password, onlySysAdmin, stationNumber, portClient, isConversion, searchWSByName, isAutoLogin, checkChangePassword, touchScreen, false);
	}

	private void login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient, boolean isConversion, boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword,
			boolean touchScreen, boolean isReconnect) throws RemoteException, ServerArchipelException {
		String ipAddress;
		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			ipAddress = InetAddress.getLoopbackAddress().getHostAddress();
		}
		// If the server rejects the login, its exception leaves this method before any field
		// changes, so the previous session state stays.
		UserSession us = appServerMgr.login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, Version.getInstance().getClientVersion(), isConversion, searchWSByName, isAutoLogin, checkChangePassword,
				touchScreen, -1L, isReconnect);
		sessionUUID = us.getSessionUUID();
		sessionID = us.getObjectID();
		sysUserProfile = us.getSysUserProfile();
		loginUser = userName;
		loginPassword = password;
		loginOnlySysAdmin = onlySysAdmin;
		loginPortClient = portClient;
		loginIsConversion = isConversion;
		loginSearchWSByName = searchWSByName;
		loginTouchScreen = touchScreen;
		stationName = stationNumber;
		workstation = us.getWorkstation();
		// This only fills a missing business unit, so one the user chose survives later logins.
		if (currentBusinessUnit == null && us.getBusinessUnit() != null)
			currentBusinessUnit = us.getBusinessUnit();
		// The cached proxies were made with the old session, so they are dropped and getManager
		// builds new ones.
		managers.clear();
	}

	/** Logs the user off the server. */
	public void logout() {
		// With nobody logged on, no server call is made.
		if (sessionUUID == null)
			return;
		try {
			appServerMgr.logout(sessionUUID);
		}
		finally {
			// Local state is cleared even when the server logout fails, so the client counts as
			// logged off either way. stationName, workstation and the other login fields stay.
			sessionUUID = null;
			sessionID = -1L;
			sysUserProfile = null;
			// With loginUser null, a later reconnect only connects and does not log on again.
			loginUser = null;
			loginPassword = null;
			managers.clear();
		}
	}

	/** The session of the logged on user, or null. */
	public String getLocalSessionUUID() {
		return sessionUUID;
	}

	public SysUserProfile getSysUserProfile() {
		return sysUserProfile;
	}

	public String getUserName() {
		return sysUserProfile == null ? null : sysUserProfile.getName();
	}

	public long getCurrentSysUserID() {
		// -1 when nobody is logged on.
		return sysUserProfile == null ? -1L : sysUserProfile.getID();
	}

	/** The name of the user with the given ID. */
	public String getSysUserName(long sysUserID) {
		return appServerMgr.getSysUserName(sysUserID);
	}

	public long getWorkstationID() {
		return workstation == null ? -1L : workstation.getID();
	}

	/** The window the client shows; messages about the connection appear over it. */
	public void setMainFrame(Component mainFrame) {
		this.mainFrame = mainFrame;
	}

	/** Moves the session to another workstation. */
	public void setStationName(String stationName) throws ServerArchipelException {
		// The name is stored first, so even if the server call fails, a later reconnect logs on
		// with the new station.
		this.stationName = stationName;
		// Without a session (ID -1) only the local workstation is looked up.
		if (sessionID >= 0)
			appServerMgr.setStationName(sessionID, stationName);
		workstation = appServerMgr.getWsInfoForLogin(stationName);
	}

	public void setCurrentLanguage(Language language) {
		this.currentLanguage = language;
	}

	public void setCurrentBusinessUnit(BusinessUnit businessUnit) {
		this.currentBusinessUnit = businessUnit;
	}

	/** The plant of the current business unit (of the workstation until one is chosen). */
	public Plant getCurrentPlant() {
		// Example: after a login whose session had business unit B, the plant is B's even when the
		// workstation belongs to another unit.
		if (currentBusinessUnit != null)
			return currentBusinessUnit.getPlant();
		if (workstation != null && workstation.getBusinessUnit() != null)
			return workstation.getBusinessUnit().getPlant();
		return null;
	}

	public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
		return appServerMgr.getExistingWorkstation(description);
	}

	// ------------------------------------------------------------------ settings and modules
	// A fault while reading a setting is shown to the user and the setting counts as not set.

	public Object getSettingValue(String settingName) {
		// The current plant may be null when neither a business unit nor the workstation gives
		// one.
		return getSettingValue(getCurrentPlant(), settingName);
	}

	public Object getSettingValue(Plant plant, String settingName) {
		try {
			return appServerMgr.getSettingValue(plant, settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e, "System setting " + settingName);
			return null;
		}
	}

	/**
	 * A fault and a setting that is false both give false, so callers cannot tell them apart.
	 */
	public boolean getBooleanSettingValue(String settingName) {
		try {
			return appServerMgr.getBooleanSettingValue(getCurrentPlant(), settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e, "System setting " + settingName);
			return false;
		}
	}

	/**
	 * This calls getIntSettingValue. A fault gives 0, the same as a setting of 0.
	 */
	public int getIntegerSettingValue(String settingName) {
		try {
			return appServerMgr.getIntSettingValue(getCurrentPlant(), settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e, "System setting " + settingName);
			return 0;
		}
	}

	/**
	 * Null means a fault as well as a setting the server returns as null.
	 */
	public String getStringSettingValue(String settingName) {
		try {
			return appServerMgr.getStringSettingValue(getCurrentPlant(), settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e, "System setting " + settingName);
			return null;
		}
	}

	/**
	 * Null on a fault, as with the string read.
	 */
	public Float getFloatSettingValue(String settingName) {
		try {
			return appServerMgr.getFloatSettingValue(getCurrentPlant(), settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e, "System setting " + settingName);
			return null;
		}
	}

	public boolean isSettingUsedAsDefault(String settingName) {
		try {
			return appServerMgr.isSettingUsedAsDefault(getCurrentPlant(), settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e, "System setting " + settingName);
			return false;
		}
	}

	/** As isSettingUsedAsDefault, but a fault is only logged. */
	public boolean isSettingUsedAsDefaultNoMsg(String settingName) {
		return isSettingUsedAsDefaultNoMsg(getCurrentPlant(), settingName);
	}

	/** As isSettingUsedAsDefault for the plant, but a fault is only logged. */
	public boolean isSettingUsedAsDefaultNoMsg(Plant plant, String settingName) {
		try {
			return appServerMgr.isSettingUsedAsDefault(plant, settingName);
		}
		catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "System setting " + settingName);
			return false;
		}
	}

	/** Whether settlement is active in the current plant (a missing setting counts as not active). */
	public boolean isSettlementActive() {
		// Reads with the current plant and only logs a fault, unlike getBooleanSettingValue, which
		// shows it.
		try {
			return appServerMgr.getBooleanSettingValue(getCurrentPlant(), "SETTLEMENTACTIVE");
		}
		catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "System setting SETTLEMENTACTIVE not found!");
			return false;
		}
	}

	/** Whether the licence of the plant holds the module (a fault counts as no). */
	public boolean hasModule(String plantCode, String moduleCode) {
		try {
			return appServerMgr.hasModule(plantCode, moduleCode);
		}
		catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Module " + moduleCode);
			return false;
		}
	}

	/** The value of the module in the licence of the plant (empty when it has no such module), or null when the server cannot be asked. */
	public String getModuleValue(String plantCode, String moduleCode) {
		try {
			return appServerMgr.getModuleValue(plantCode, moduleCode);
		}
		catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Module " + moduleCode);
			return null;
		}
	}

	/**
	 * Not wrapped: a server fault reaches the caller as a runtime exception. The same holds for
	 * getDatabaseCode below.
	 */
	public String getCompanyShortName() {
		return appServerMgr.getCompanyShortName();
	}

	public String getDatabaseCode() {
		return appServerMgr.getDatabaseCode();
	}

	/** The automatic flag of the type for the plant, or null. */
	public Flag getAutoFlag(int autoFlagType, long plantID) {
		try {
			return appServerMgr.getAutoFlag(autoFlagType, plantID);
		}
		catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Automatic flag " + autoFlagType);
			return null;
		}
	}

	// ------------------------------------------------------------------ data on the server

	/** The next rows of the data container the server keeps under uuid for this session. */
	public ArrayList getRows(String uuid, String visibleColumns, String sortedColumns, int chunkSize) throws ServerArchipelException {
		// Goes through the helper manager proxy, so it needs a logged-on session; getManager
		// throws otherwise.
		return getHelperMgr().getRows(uuid, visibleColumns, sortedColumns, chunkSize);
	}

	/** Whether every row of the data container has been read. */
	public boolean isFetchAllDone(String uuid) throws ServerArchipelException {
		return getHelperMgr().isFetchAllDone(uuid);
	}

	/** Copies a file of the server to the local file. */
	public void getFile(String serverFileName, String localFileName) throws Exception {
		// The server's file arrives as a remote stream, which is copied in 8192-byte blocks.
		RemoteInputStream ris = appServerMgr.getFile(serverFileName);
		File local = new File(localFileName);
		// Missing parent folders are created, and an existing local file is overwritten.
		if (local.getParentFile() != null)
			local.getParentFile().mkdirs();
		try (InputStream in = new BufferedInputStream(RemoteInputStreamClient.wrap(ris)); OutputStream out = new FileOutputStream(local)) {
			byte[] buf = new byte[8192];
			int n;
			// read on this buffer returns at least one byte until the end of the stream, so the
			// loop ends only at the end.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
	}

	/** The work orders of the given number, for receiving a purchase order by work order. */
	public Collection searchWorkOrdersForReceivePO(Component parent, String workOrderNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		try {
			// Surrounding blanks are trimmed. A value that is not a whole number, for example
			// "A12", gives an empty list without asking the server, while a null number throws.
			sc.addCondition("workOrderNumber", 1, Long.valueOf(workOrderNumber.trim()), 9);
		}
		catch (NumberFormatException e) {
			return new ArrayList();
		}
		return getGarmentMgr().getAllWorkOrders(sc);
	}

	/** Prints the labels of the print queues that go straight to their printer. */
	public void printLabelDirectly(ArrayList printQueues) {
		// A null list does nothing, and entries that are not print queues are skipped.
		if (printQueues == null)
			return;
		for (Object o : printQueues) {
			if (!(o instanceof IPrintQueue))
				continue;
			IPrintQueue pq = (IPrintQueue) o;
			// only the printers that print directly; the others get their labels from the server
			if (pq.getLabelPrinter() != null && Integer.valueOf(1).equals(pq.getLabelPrinter().getGeneratePrintFile()) && pq.getStringBufferToPrint() != null)
				getApplicationAccessHelperMgr().printLabelDirectly(pq.getStringBufferToPrint(), pq);
		}
	}

	// ------------------------------------------------------------------ managers

	@SuppressWarnings("unchecked")
	private synchronized <T> T getManager(Class<T> managerInterface) {
		// A proxy is made once per interface until login or logout empties the map.
		Object mgr = managers.get(managerInterface);
		if (mgr == null) {
			// Without a login no proxy can be made, so every session-bound manager getter throws
			// here.
			if (sessionUUID == null)
				throw new IllegalStateException("Not logged on");
			mgr = createProxy(managerInterface, invoker, sessionUUID);
			managers.put(managerInterface, mgr);
		}
		return (T) mgr;
	}

	public IAppServerMgr getAppServerMgr() {
		// Works without a login, because its proxy carries no session.
		return appServerMgr;
	}

	public ICustomerMgr getCustomerMgr() {
		return getManager(ICustomerMgr.class);
	}

	public IContractMgr getContractMgr() {
		return getManager(IContractMgr.class);
	}

	public IDeliveryMgr getDeliveryMgr() {
		return getManager(IDeliveryMgr.class);
	}

	public IGarmentMgr getGarmentMgr() {
		return getManager(IGarmentMgr.class);
	}

	public IScanMgr getScanMgr() {
		return getManager(IScanMgr.class);
	}

	public IApplicationAccessMgr getApplicationAccessMgr() {
		return getManager(IApplicationAccessMgr.class);
	}

	public IBillingMgr getBillingMgr() {
		return getManager(IBillingMgr.class);
	}

	public IProductMgr getProductMgr() {
		return getManager(IProductMgr.class);
	}

	public IStockRoomMgr getStockRoomMgr() {
		return getManager(IStockRoomMgr.class);
	}

	public IStockCountingMgr getStockCountingMgr() {
		return getManager(IStockCountingMgr.class);
	}

	public IPWBMgr getPWBMgr() {
		return getManager(IPWBMgr.class);
	}

	public IOrsMgr getOrsMgr() {
		return getManager(IOrsMgr.class);
	}

	public IHelperMgr getHelperMgr() {
		return getManager(IHelperMgr.class);
	}

	public IConfigurationMgr getConfigurationMgr() {
		return getManager(IConfigurationMgr.class);
	}

	public IPlantMgr getPlantMgr() {
		return getManager(IPlantMgr.class);
	}

	public ISelectionCriteriaMgr getSelectionCriteriaMgr() {
		return getManager(ISelectionCriteriaMgr.class);
	}

	/** The unique ID configurations of the client, read once for each business unit and kind. */
	public synchronized ConfigurationMgrHelper getConfigurationMgrHelper() {
		// Made once per ProxyAppServer and kept across logins, so its cached configurations
		// outlive a change of user.
		if (configurationMgrHelper == null)
			configurationMgrHelper = new ConfigurationMgrHelper(this);
		return configurationMgrHelper;
	}

	/** The printing of labels on the printers of this workstation. */
	public synchronized ApplicationAccessHelperMgr getApplicationAccessHelperMgr() {
		if (applicationAccessHelperMgr == null)
			applicationAccessHelperMgr = new ApplicationAccessHelperMgr(this);
		return applicationAccessHelperMgr;
	}
}
