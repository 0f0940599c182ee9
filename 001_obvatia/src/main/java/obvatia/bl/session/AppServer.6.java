package obvatia.bl.session;

import obvatia.api.ManifestApiDummy;
import obvatia.bl.IABSServer;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.common.ManifestCommonDummy;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSVersions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class AppServer extends ABSUnicastRemoteObject implements
		IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr{
	private static final Logger log = Logger.getLogger(AppServer.class);
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	// synchronized containers to store all opened sessions
	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
	private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());

	//session for server
	private static transient Session serverSession = null;
	
	//maximal time (min) for nonused applications (clients) (connections)
	//after that time client will be disconnected
	//if appConnTimeoutMin == 0 then clients connections will not be clear
	
	private int appConnTimeoutMin;
	private IABSServer serverManager = null ;

	// db version
	private VersionDto dbVersion = null;
	// server version
	private VersionDto serverApiVersion = null;
	private VersionDto patchServerApiVersion = null;
	private VersionDto serverCommonVersion = null;
	private VersionDto patchServerCommonVersion = null;

	private VersionDto serverImplVersion = null;
	private VersionDto patchServerImplVersion = null;
	// resources version
	private VersionDto resourcesVersion = null;
	// snmp version - base version and optional patch version
	private ArrayList<VersionDto> snmpVersion;
	private ArrayList<VersionDto> faxApiVersion = null;
	private ArrayList<VersionDto> mailApiVersion = null;
	private ArrayList<VersionDto> toolsVersion = null;
	// Oracle version
	private VersionDto oracleVersion = null;

	// Informacije o korisnicima u obliku UserId-User name
	private Hashtable<Long, String> sysUsersInfo = null;
	private final transient Object flagSynchronizedSysUsersInfo = new Object();

	private String databaseSettingsABSHomePage = "www.homepage.example";
	

	/**
	 * Drops client sessions idle longer than appConnTimeoutMin minutes, skipping the server's own
	 * session. Any exception stops the rest of the sweep and is only logged.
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
				// Integer arithmetic on the minutes value: a timeout of 30 gives 30 * 60 * 1000 =
				// 1800000 ms. The product is computed as int before widening to long, so values
				// above about 35791 minutes would overflow.
				long appConnTimeoutMinMilles = appConnTimeoutMin * 60 * 1000;
				
				// previse dugo neaktivna konekcija se brise
				if (inactiveTimeMillis > appConnTimeoutMinMilles) {
					// da se vidi koji je obrisan
					userName = session.getSysUserProfile().getName();
					log.info("Clean up sessions " + session.toString());
					// Logout happens before the session leaves the list, so it is still findable
					// while it is being logged out.
					this.logout(session);
					// Removal goes through the iterator so the loop can continue over the
					// synchronized list; removing through allSessions directly would break the
					// iteration.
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

	public long getActiveConnectionsCount() {
		doCheck();
		try {
			// The refresh runs inside a nested session for the server, and endNestedSession is
			// always called in finally, even when refresh fails; a failure is only logged and the
			// counts are still returned.
			startNestedSession(serverSession);
			serverManager.refresh();
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly( e , "" );
		}finally {
			endNestedSession();
		}
		// Sum of single-task and full-task live sessions; logged-out sessions are excluded by both
		// counts.
		return getConnectionsSingleCount() + getConnectionsFullCount();
	}

	public long getConnectionsSingleCount() {
		long nSingleConnections = 0;
		// Iteration by index on a synchronized list must hold the list's lock so the size cannot
		// change between size() and get().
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

		// Only the read of the reference is guarded; the returned table itself is shared, not a
		// copy.
		synchronized (flagSynchronizedSysUsersInfo) {
			return sysUsersInfo;
		}
	}

	public String getSysUserName(long sysUserID) {
		// Returns null until the user table has been loaded, and also for an unknown ID.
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
	
	public String getCandidateWorkstationIdentifier() {
		doCheck();
		
		try {
			// Next identifier is one above the last stored one; on any failure "0" is returned
			// instead of an exception.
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

	public void retrieveDBVersions() throws ServerArchipelException{
		dbVersion = fillDatabaseVersion();
		oracleVersion = fillOracleVersion();
	}

	public void retrieveVersions()throws ServerArchipelException
	{
		// Without a manual version argument, the base and optional patch versions are read for
		// impl, API and common; index 0 is the base, index 1 the patch when present. With a manual
		// argument only the impl version is set, and the API and common versions stay null.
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

	public void  checkVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException {
		// load a jbcl class before reading the jbcl version
		String jarJbclVersion;
		// A failure to load the class is ignored on purpose; a missing jar then shows up as a null
		// version and is reported below.
		try {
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

		// Each present patch must fit its own base version and agree with the other two patches.
		// checkBetweenPatchVersions throws when the other patch is null, so once any patch exists,
		// all three must be present.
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


		// Impl base version plus its patch if there is one; this list is what SNMP, tools, fax and
		// mail versions are compared against.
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
				// Patch lines are only shown when both sides have a patch, because
				// patchServerImplVersion is only non-null in that case.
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
	 * Throws if version2 is missing, is incompatible with version1, or, when noRevision is false,
	 * has a non-null hash that differs from version1's hash.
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

	public void checkFaxApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException, ServerArchipelException {
		// Loaded lazily on first use and cached for later calls.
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

	public String getFaxApiVersion() throws ServerArchipelException{
		if(faxApiVersion == null){
			faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);

		}
		return faxApiVersion.get(0).toString();

	}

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

	public String getServerVersion(boolean checkPatch, boolean addHash, boolean shortHash) {
		// The patch version is reported only when one exists and checkPatch is set; otherwise the
		// base impl version is reported.
		if (patchServerImplVersion != null && checkPatch) {
			return patchServerImplVersion.toString(true, addHash, shortHash);
		}
		else {
			return serverImplVersion.toString(true, addHash, shortHash);
		}
	}
	
	public String getServerVersion() {
		return getServerVersion(true, true);
	}
}
