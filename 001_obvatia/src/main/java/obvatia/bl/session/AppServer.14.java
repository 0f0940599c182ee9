package obvatia.bl.session;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSettingDebugProcessing;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.ldap.IPDLDAPSettings;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

  public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {
    private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
    private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());
    private static transient Session serverSession = null;
    private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;
    private final transient Object flagSynchronizedSystemSettingsHT = new Object();
    private Locale customerLocale = null;
    //business classes - process data
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDPlant pdPlant;
    private transient IPDSysUserProfile pdSYSUser;
    private transient IPDWorkstation pdWorkstation;

    private transient IPDLDAPSettings pdLDAPSettings;

    private transient IPDSysUserProfile pdSysUserProfile;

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
      RemoteInputStreamServer istream = null;
      RemoteInputStream result = null;

      try {
        istream = new GZIPRemoteInputStream(new BufferedInputStream(new FileInputStream(fileName)));
        result = (RemoteInputStream) istream.export();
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
    /*
     * HashMap: sessionID -> IDPackingNoteLine being picked by that session
     */
    private transient HashMap<Long, Long> packingNoteLineProcessedBySession = new HashMap<Long, Long>();

    @Override
    public synchronized void registerPackingNoteLinePerSession(final Session session, final long packingNoteLineId) {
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

    public UserSession getUserSession() {
      return null;
    }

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
        ws = (Workstation) pdWorkstation.getWorkstation(trans, workstation, false);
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
      return pdLDAPSettings.getCollection(sc);
    }

    @Override
    public SysUserProfile getUserCredentialsForDomainLoginOrSSO(final String domainUserName) throws ServerArchipelException {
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

    private static class ScheduledProcess {
      private TaskScheduledProcess process;
      private ScheduledExecutorService executor;

      public ScheduledProcess(final TaskScheduledProcess process, final ScheduledExecutorService executor) {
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
  }
