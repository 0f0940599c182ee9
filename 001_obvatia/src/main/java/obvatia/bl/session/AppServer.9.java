package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.garment.IPDSoundConfiguration;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
* Implements the remote methods that the RMI clients can call.
*
*/
@SuppressWarnings("serial" )
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

    /** Scheduled server processes by ID */
    private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;
    private final transient Object flagSynchronizedScheduledProcesses = new Object();

    /** DAL */
    transient private IPDApplicationServer pdApplicationServer;
    private transient IPDSoundConfiguration pdSoundConfiguration;

    private static class ScheduledProcess {
        private TaskScheduledProcess process;
        private ScheduledExecutorService executor;

        public ScheduledProcess(TaskScheduledProcess process, ScheduledExecutorService executor) {
            this.process = process;
            this.executor = executor;
        }

        public ScheduledExecutorService getScheduledExecutorService() {
            return this.executor;
        }

        public TaskScheduledProcess getTaskScheduledProcess() {
            return this.process;
        }
    }

    private SysUserProfile getFirstSysUserID(Transaction trans) throws ServerArchipelException {
        return this.pdApplicationServer.getFirstSysUserID(trans);
    }// getFirstSysUserID

    private Language getLanguage(Transaction trans, String code) throws ServerArchipelException {
        return this.pdApplicationServer.getLanguage(trans, code);
    }// getLanguage

    private Plant getPlant(Transaction trans, String code) throws ServerArchipelException {
        return this.pdApplicationServer.getPlant(trans, code);
    }// getPlant

    private void setInactivePlants(Transaction trans, LicInfo licInfo) throws Exception {
        this.pdApplicationServer.setInactivePlants(trans, licInfo);
    }// setInactivePlants

    /**
     * Modify flagActive in DB setting them not active by plants/modules that have no license
     */
    private void setInactiveDialogs(Transaction trans, LicInfo licInfo) throws Exception {
        ArrayList<Dialogs> dlgs = new ArrayList<>();
        for (int i = 0; i < licInfo.getPlants().size(); i++) {
            PlantInfo plantInfo = (PlantInfo) licInfo.getPlants().get(i);
            for (int j = 0; j < plantInfo.getModuleList().size(); j++) {
                Module module = plantInfo.getModule(j);
                dlgs.addAll(module.getDialogList());
            }
        }
        // With no licensed dialogs, nothing is updated or deleted in the database.
        if (dlgs.size() <= 0) {
            return;
        }

        /* Eliminate duplicates; note whether DeliveryNote is among the codes */
        boolean isDeliveryNote = false;
        StringBuilder strCodes = new StringBuilder();
        // The first code seeds the list without a leading comma; later codes are prefixed with
        // ",".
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
            // Once DeliveryNote has been seen the flag stays true.
            if ( ! isDeliveryNote) {
                isDeliveryNote = dlgCode.equals("DeliveryNote");
            }
        }

        // The flag options are deleted after the dialogs update, within the same transaction.
        this.pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense(trans, isDeliveryNote, strCodes);
        this.pdApplicationServer.deleteFromFlagOptions(trans);
    } // setInactiveDialogs

    /**
     * Any failure in loading is logged, and the result is then an empty list, never null.
     */
    private ArrayList<Dialogs> getAllDialogs(Transaction trans, IPDDialogs pdDlg) {
        ArrayList<Dialogs> allDlgs = new ArrayList<Dialogs>();
        try {
            allDlgs = (ArrayList<Dialogs>) pdDlg.getCollection(trans, null);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return allDlgs;
    } // getAllDialogs

    /**
     * Returns null when no dialog has the given code.
     */
    private Dialogs findDialogByCode(ArrayList<Dialogs> allDlgs, String code) {
        for (int i = 0; i < allDlgs.size(); i++) {
            Dialogs dlg = allDlgs.get(i);
            if (dlg.getCode().equals(code)) {
                return dlg;
            }
        }
        return null;
    } // findDialogByCode


    public String getDatabaseCode() {
        return ServerMgr.getInstance().getDatabaseCode();
    } // getDatabaseCode

    public ArrayList<Dialogs> getDialogsPerPlant(long plantID) throws RemoteException {
        return ServerMgr.getInstance().getDialogsPerPlant(plantID);
    }

    public ArrayList<Dialogs> getDialogsForAllPlants() throws RemoteException {
        return ServerMgr.getInstance().getDialogsForAllPlants();
    }
    public ArrayList<Module> getModulesPerPlant(long plantID) {
    	return ServerMgr.getInstance().getModulesPerPlant(plantID);
    }

    /** Holding modules of plants */
    private IABSServer serverManager;

    /**
     * Reconciles the running scheduled processes with the list from the database. Each running
     * entry is either kept as it is, refreshed with 'D' when its ID is gone from the list, or
     * refreshed with 'U' when its frequency, scheduled time or start time changed. Every list
     * entry that no running entry claimed is then refreshed with 'I'.
     */
    public void updateServerScheduledProcessesList() {
        try {
            ArrayList<PlantProcess> dbServerProcessesList = getAllServerProcesses();
            // A null list means no server processes exist, so every scheduled process is stopped
            // rather than reconciled.
            if (dbServerProcessesList == null) {
                stopScheduledProcesses();
                return;
            }
            // One flag per database entry, set once a running process has claimed it; entries
            // still false after the loop become inserts.
            boolean[] dbServerProcessesListProcessed = new boolean[dbServerProcessesList.size()];
            for (int i = 0; i < dbServerProcessesList.size(); i++) {
                dbServerProcessesListProcessed[i] = false;
            }
            // The whole reconcile runs under the lock, so two concurrent calls cannot both insert
            // the same new process.
            synchronized (this.flagSynchronizedScheduledProcesses) {
                if (this.scheduledProcesses != null && this.scheduledProcesses.size() > 0) {
                    // The loop runs over a clone because refreshServerProcess may add to or remove
                    // from scheduledProcesses during iteration.
                    HashMap<Long, ScheduledProcess> copyOfScheduledProcesses =
                            (HashMap<Long, ScheduledProcess>) this.scheduledProcesses.clone();
                    copyOfScheduledProcesses.forEach((k, v) -> {
                        try {
                            TaskScheduledProcess oldTimerScheduledProcess = v.getTaskScheduledProcess();
                            PlantProcess oldPlantProcess = oldTimerScheduledProcess.getPlantProcess();
                            // Status 1 is treated as in progress; such a process is left running
                            // untouched while its database entry still exists.
                            boolean inProgress = (oldPlantProcess.getStatus() == 1);
                            PlantProcess newPlantProcess1 = null;
                            boolean isDeletedProcess = true;
                            int j1 = 0;
                            for (j1 = 0; j1 < dbServerProcessesList.size(); j1++) {
                                // Entries already claimed are skipped, so a duplicate ID in the
                                // list can match at most one running process.
                                if (!dbServerProcessesListProcessed[j1]) {
                                    newPlantProcess1 = dbServerProcessesList.get(j1);
                                    if (oldPlantProcess.getID() == newPlantProcess1.getID()) {
                                        isDeletedProcess = false;
                                        break;
                                    }
                                    // Reset so that after a full scan without a match
                                    // newPlantProcess1 is null and j1 equals the list size; j1 is
                                    // only used as an index when a match was found.
                                    newPlantProcess1 = null;
                                }
                            }
                            if (inProgress && newPlantProcess1 != null) {
                                /* skip processing */
                                dbServerProcessesListProcessed[j1] = true;
                                // Returning from the lambda only moves forEach on to the next
                                // entry. The matched entry is already flagged, so it is not
                                // inserted again.
                                return; // continue with the next iteration
                            }
                            if (isDeletedProcess) {
                                refreshServerProcess(oldPlantProcess, 'D');
                            } else {
                                /* check if there any changes */
                                dbServerProcessesListProcessed[j1] = true;
                                // A process counts as unchanged only when the frequencies match
                                // and the scheduled timestamps compare equal. The start times must
                                // also be both null, or both set and equal. A start time set on
                                // only one side counts as a change.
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
                    // The clone only served the iteration and is discarded before the inserts.
                    copyOfScheduledProcesses.clear();
                    copyOfScheduledProcesses = null;
                }
                // The map is created lazily on the first reconcile so the insert step always has a
                // target.
                if (this.scheduledProcesses == null) {
                    this.scheduledProcesses = new HashMap<Long, ScheduledProcess>();
                }
                // Entries not claimed by any running process are new and get scheduled with 'I'.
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
        Session session = getCurrentSession();
        BusinessUnit businessUnit = session.getCurrentBusinessUnit();
        Plant plant = businessUnit.getPlant();
        return hasModule(plant.getCode(), moduleCode);
    }

    @Override
    public boolean hasModule(String plantCode, String moduleCode) throws ServerArchipelException {
        // Result 0 means the plant has the module, and 1 means it has it but it is expired; any
        // other value yields false with nothing logged.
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
     * doCheck runs before the configuration is built and loaded by ID.
     */
    public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
        doCheck();
        SoundConfiguration soundConfiguration = new SoundConfiguration(id);
        this.pdSoundConfiguration.load(soundConfiguration);
        return soundConfiguration;
    } // getSoundConfiguration

}
