package obvatia.bl.session;

import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDReportServer;
import obvatia.dal.applicationaccess.IPDReportServerCluster;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.DbConnectionClose;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
  private static transient Session serverSession = null;

  private String databaseSettingsEnvironment = null;
  private String databaseSettingsTablespaceName = null;
  private String databaseSettingsDataTblspaceName = null;

  private transient IPDApplicationServer pdApplicationServer;
  private transient IPDContact pdContact;
  private transient IPDPlant pdPlant;
  private transient IPDSysUserProfile pdSYSUser;
  private transient IPDWorkstation pdWorkstation;

  private transient IPDAbsLogProcessJob pdAbsLogProcessJob;
  private transient IPDDialogs pdDialogs;
  private transient IPDReportServer pdReportServer;
  private transient IPDReportServerCluster pdReportServerCluster;
  private transient Transaction transactionForDBLogging;


  /***************************************************************************/
  /****************************** Database Logging ***************************/
  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(ContextAbsLogProcessJobCreation contextAbsLogProcessJob) {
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
    return createAbsLogProcessJobObject(dialogCode, plant_id, workstation_id, systemUser_ID, null);
  }

  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long workstation_id, long systemUser_ID, String mobileDeviceCode) {
    return createAbsLogProcessJobObject(dialogCode, plant_id, -1, workstation_id, systemUser_ID, mobileDeviceCode);
  }

  /***************************************************************************/
  public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long plantProcess_id, long workstation_id, long systemUser_ID, String mobileDeviceCode) {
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
        rcs.setRoundRobin(gen.nextInt(rcs.getAllReportServers().size()));
      }
      pdReportServerCluster.loadInfo(trans, rcs);
    }
    return allReportServerClustersByID;
  }

  public long testOverhead() {
    long startTime = System.currentTimeMillis();
    long endTime = System.currentTimeMillis();
    return endTime - startTime;
  }

  /**********************************************************************/
  /*  SNMP AGENT  */
  /**********************************************************************/
  public boolean isSnmpAgentEnabled() {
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

  /**********************************************************************/
  private boolean scansLoggingEnabled = false;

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
    Transaction trans = null;
    Workstation ws = null;
    try {
      trans = TransactionManager.getInstance().getServerTransaction();
      ws = (Workstation) pdWorkstation.getWorkstation(trans, stationNumber);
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
  private VersionDto oracleVersion = null;
  /**********************************************************************/
  public boolean isOracleVersionGreaterOrEqualWith(int major, int minor) {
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
}
