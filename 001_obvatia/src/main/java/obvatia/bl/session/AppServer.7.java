package obvatia.bl.session;
import obvatia.bl.HelperService;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDPeakUsers;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/** application server object */
public class AppServer
        extends ABSUnicastRemoteObject
        implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr{

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    private static transient Session serverSession = null;
    private String hostName;
    private int serverport; //port to connect to application server
    private ApplicationServer registeredDBObject;

    private VersionDto dbVersion = null; //database version
    private VersionDto serverImplVersion = null; //version of this server
    private VersionDto patchServerImplVersion = null; //patch version of this server
    private VersionDto resourcesVersion = null; //resources version
    private VersionDto oracleVersion = null; //oracle version
    private int referenceYear = -1;
    private int referenceWeek = -1;
    /** Lock for synchronizing access to system settings */
    private final transient Object flagSynchronizedSystemSettingsHT = new Object();

    /** Settings read from the database */
    private String databaseSettingsServerLanCode = null;
    private int databaseSettingsReferenceYear = 0;
    private int databaseSettingsReferenceWeek = 0;

    /**
     * Persistence Delegates for this class
     */
    private transient IPDApplicationServer pdApplicationServer;
    private transient IPDPeakUsers pdPeakUsers;
    private transient IPDPlantProcess pdPlantProcess;
    private transient IPDSystemSetting pdSystemSetting;
    private transient IPDSysUserProfile pdSYSUser;

    /** ********************** Getters *********************** */
    public String getResourcesVersion() {
        // Throws NullPointerException while the resources version is still null.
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
        // Throws NullPointerException while the oracle version is still null.
        return this.oracleVersion.toString();
    }

    /** reads database version from database */
    private VersionDto fillDatabaseVersion() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            // The transaction is released in finally on every path, including when the handler
            // throws.
            return pdApplicationServer.fillDatabaseVersion(trans);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"), null, Locale.getDefault());
            // null is returned when the handler does not throw, so the stored version may stay
            // null.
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
            // Any failure to read the package version is reported as a missing Jbcl.jar.
            return ABSUtil.getVersionPackage("com.borland.jbcl.layout", false);
        } catch (Exception ex) {
            throw new JarNotFoundException("Jbcl.jar");
        }
    }

    /** ********************** System Settings ********************************** */
    public synchronized long getSSNextVal(Transaction trans, Plant plant, String settingName, Locale locale) throws ServerArchipelException {
        try {
            SystemSetting ss = new SystemSetting();
            ss.setPlant(plant);
            ss.setName(settingName);
            pdSystemSetting.loadInfo(trans, ss);
            // The stored value must parse as a long; a non-numeric value raises
            // NumberFormatException, which is handled below and yields -1.
            long val = Long.parseLong(ss.getValue());
            val += 1;
            // The maximum is checked after incrementing, so a setting at value 9 with max 10
            // returns 10, and the next call fails without storing 11.
            if (val > ss.getMaxValue()) {
                ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
                throw
                        new ServerArchipelException(settingName + ": " + res.getString("msgMaxValueReached"),
                        settingName + ": " + res.getString("msgMaxValueReached"));
            }
            // The new value is stored and committed before returning, so every successful call
            // consumes a number even if the caller later fails.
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
            // -1 is returned after the handler when it does not throw, so callers must treat -1 as
            // failure.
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
        doCheck();
        Plant plant = new Plant(plantID);
        SystemSettingMin ss = null;
        // Reads of system settings go through the shared lock so they never interleave with other
        // access guarded by it.
        synchronized (flagSynchronizedSystemSettingsHT) {
            ss = getSystemSetting(plant, settingName);
        }
        // A setting that is not found counts as not used as default.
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
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return false;
        }
        boolean b = false;
        try {
            // The cast fails for values stored as another type; the handler is called and false is
            // returned.
            b = (Boolean) obj;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not boolean", null, Locale.getDefault());
            return b;
        }
        return b;
    }

    @Override
    public char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException {
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            // A missing setting gives a blank space, not a null character.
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
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            // A missing setting gives -1, so -1 cannot be told apart from a stored -1.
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
        Object obj = getSettingValue(plant, settingName);
        if (obj == null) {
            return null;
        }
        String s = null;
        try {
            // String.valueOf accepts any object, so every non-null setting is returned as its
            // string form.
            s = String.valueOf(obj);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, settingName + " is not string", null, Locale.getDefault());
            return s;
        }
        return s;
    }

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

    public boolean isSettlementActive(Session session) throws ServerArchipelException {
        // Conversion sessions always report settlement as inactive without reading the setting.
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

    public boolean isTaxDefinitionUS(Session session) {
        if (session.isConversion()) {
            return false;
        }
        // A session without a business unit or plant reports false rather than failing.
        if (session.getCurrentBusinessUnit() != null) {
            if (session.getCurrentBusinessUnit().getPlant() != null) {
                try {
                    // Only the exact value "US" counts; a missing setting gives null and returns
                    // false.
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
        long plantDepID = 0;
        try {
            // The default department is the row of the plant whose DEFAULTPLANTDEPARTMENT flag is
            // "Y".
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
        synchronized (flagSynchronizedSystemSettingsHT) {
            try {
                SystemSettingMin ssMin = getSystemSetting(plant, settingName);
                // A missing setting makes ssMin null; the resulting exception goes through the
                // handler and the result is false.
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
        // The language comes from the code read from the database settings, which is null until
        // those settings are loaded.
        String lanCode = databaseSettingsServerLanCode;
        return pdApplicationServer.getLanguageFromHiddenTable(trans, lanCode);
    }

    /**
     * Returns current server language code.
     */
    public String getServerLanguageCode() {
        // Requires the static server session to be set; before that this throws
        // NullPointerException.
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
        // Only positive values count as set; the initial -1 or 0 falls back to the value read from
        // the database settings.
        if (referenceYear > 0) {
            return referenceYear;
        }
        return databaseSettingsReferenceYear;
    }

    public int getReferenceWeek() {
        doCheck();
        // Same rule as the year: a week of 0 or less uses the database setting.
        if (referenceWeek > 0) {
            return referenceWeek;
        }
        return databaseSettingsReferenceWeek;
    }

    @Override
    public long getSequenceNextVal(String seqName)
            throws RemoteException, Exception {
        doCheck();
        return pdSYSUser.getSequenceNextVal(seqName);
    }

    @Override
    public void storeLicenses(long stl, long ftl, Transaction trans)
            throws Exception {
        try {
            pdPeakUsers.storeLicenses(trans, stl, ftl);
            // This commit happens inside the caller's transaction; the two-argument overload
            // commits again afterward.
            trans.commit();
        } catch (Exception ex) {
            //do not show exception, should be presented in Event Log
            throw ex;
        }

    }

    @Override
    public void storeLicenses(long stl, long ftl)
            throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            // The server transaction is released in finally whether the store succeeds or fails.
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
        Transaction trans = null;
        ApplicationServer as = new ApplicationServer(0);
        as.setServerName(hostName.toUpperCase());
        as.setServerPort(serverport);
        as.setServerKey(hardwareKey);
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdApplicationServer.getRegisteredServer(trans, as);
            // The key is set again after the lookup, so the key passed in wins over the one loaded
            // from the database.
            as.setServerKey(hardwareKey);
            // getRegisteredServer fills the id of an existing row; an id above 0 means the server
            // is already known and is updated instead of inserted.
            if (as.getID() > 0) {
                pdApplicationServer.store(trans, as);
            } else {
                pdApplicationServer.create(trans, as);
            }
            trans.commit();
            // The registered object is kept only after a successful commit; on failure it keeps
            // its previous value.
            this.registeredDBObject = as;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"), null, Locale.getDefault());
            return;
        } finally {
            // Release is called even when no transaction was obtained, so trans may be null here.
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
            // The lookup uses the upper-cased host name, the same form that is stored below, so
            // the match does not depend on case.
            ApplicationServer as = pdApplicationServer.getRegisteredServer(trans, hostName.toUpperCase(), serverport);
            if (as == null) {
                as = new ApplicationServer();
            }
            as.setServerName(hostName.toUpperCase());
            as.setServerPort(serverport);
            as.setServerKey(hardwareKey);
            // A loaded row has an id above 0 and is updated; a fresh ApplicationServer is created
            // as a new row.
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
        // -1 means no cluster: the server is not registered, the registered object is not cluster
        // content, or it has no cluster.
        if (registeredDBObject == null
                || (registeredDBObject instanceof AppServerClusterContent) == false
                || ((AppServerClusterContent) registeredDBObject).getAppServerCluster() == null) {
            return -1;
        }
        return ((AppServerClusterContent) registeredDBObject).getAppServerCluster().getID();
    }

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
            // Rolling back first keeps a partial status update from staying in the transaction
            // before it is released.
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

    public ArrayList<PlantProcess> getAllServerProcesses() throws ServerArchipelException {
        Transaction trans = null;
        try {
            // This transaction belongs to the server session, unlike the server transactions used
            // elsewhere in this class.
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            return getAllServerProcesses(trans);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    public ArrayList<PlantProcess> getAllServerProcesses(Transaction trans) throws ServerArchipelException {
        ArrayList<PlantProcess> al = null;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // The filter differs by mechanism: the cluster id is used under the new scheduling,
            // otherwise the host name and port of this server.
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
                    // A failed license lookup counts as no license, so the process is dropped
                    // rather than the whole load failing.
                    hasFaxLicense = false;
                }
                if (!hasFaxLicense) {
                    // Removal goes through the iterator, because removing from the list directly
                    // while iterating would throw ConcurrentModificationException.
                    it.remove();
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgFail_to_load"), null, Locale.getDefault());
            // On any failure the caller receives null, not an empty list, so callers must check
            // for null.
            al = null;
        }
        return al;
    }
}
