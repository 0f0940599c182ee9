/*
 * Serves unattended UHF reader work on the server: creating and removing multi-read scan batches,
 * recording scanned items, updating reader statuses, and supplying concentrator configuration,
 * license checks and monitor data. Most methods follow one pattern: build a dummy session for a
 * plant (and, through createDummySession, a business unit), start it as a nested session, take a
 * transaction for getSession(), call the persistence objects or scanService/uhfService, commit,
 * then release the transaction and end the nested session in finally blocks. Errors are passed to
 * ExceptionHandlerServer, after which a method reaches its default result such as null, -1 or a
 * partly filled map. getWorkstationsForTransactionTypes and getPlantByCode start no nested session
 * and use whatever session getSession() returns.
 */
package obvatia.bl.uhf;

import obvatia.bl.GenericManager;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.TransactionTypeComparatorForUhfMonitor;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDTransactionType;
import obvatia.dal.uhf.IPDUHFConcentrator;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dal.uhf.IPDUHFTagFilter;
import obvatia.dal.uhf.IPDUhfReaderConfiguration;
import obvatia.dal.uhf.IPDUhfRegion;
import obvatia.dal.uhf.IPDWorkstationUHFReader;
import obvatia.dto.uhf.ConcentratorConfigurationDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.dto.uhf.UhfDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; TARGET_CLASS proxy mode makes Spring proxy the class itself by
 * subclassing rather than only the IUhfMgr interface.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UhfMgr extends GenericManager implements IUhfMgr {

    /**
     * Persistence objects used by the methods below; marked transient so they are left out if the
     * manager is serialized.
     */
    private transient IPDWorkstation pdWorkstation;
    private transient IPDMultiReadScanBatch pdMultiReadScanBatch;
    private transient IPDWorkstationUHFReader pdWorkstationUHFReader;
    private transient IPDUhfReaderConfiguration pdUhfReaderConfiguration;
    private transient IPDPlant pdPlant;
    private transient IPDTransactionType pdTransactionType;
    private transient IPDUHFConcentrator pdUHFConcentrator;
    private transient IPDUhfRegion pdUhfRegion;
    private transient IPDUHFTagFilter pdUhfTagFilter;
    private transient IPDUHFReaderStatus pdUhfReaderStatus;
    private transient IPDSystemSetting pdSystemSetting;

    /**
     * Builds a session for the DTO's plant and business unit. A NullPointerException while
     * creating it is reported as AppServerStoppedException, and a SessionLockedException from
     * setting the business unit is wrapped in an unchecked RuntimeException, so callers do not see
     * it as SessionLockedException.
     */
    private Session createDummySession(UhfDTO uhfDTO) throws SessionLockedException {

        Session s;
        try {
            s = AppServer.getInstance().createDummySession(new Plant(uhfDTO.getPlantID()));
        } catch (java.lang.NullPointerException npe) {
            throw new AppServerStoppedException();
        }
        try {
            s.setBusinessUnit(new BusinessUnit(uhfDTO.getBusinessUnitID()));
        } catch (SessionLockedException e) {
            throw new RuntimeException(e);
        }

        return s;
    }

    @Override
    public boolean serverIsUpAndRunning() throws ServerArchipelException {
        // The server counts as running only when its state is exactly 0; any other state gives
        // false.
        return ServerMgr.getInstance().getServerState() == 0;
    }

    @Override
    public MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException {

        // The nested session is started before the transaction is requested, so the transaction is
        // obtained while the dummy session is in effect.
        Session session = createDummySession(uhfDTO);

        try {
            AppServer.startNestedSession(session);

            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                // The generated ID is written back into the caller's batch object, and that same
                // object is returned.
                long multiReadScanBatchID = pdMultiReadScanBatch.create(trans, batch);
                batch.setID(multiReadScanBatchID);
                trans.commit();
                return batch;

            } catch (Exception thr) {
                // If the handler returns instead of throwing, control leaves the try and the
                // method ends with the null result at its end.
                ExceptionHandlerServer.handle(thr);
            } finally {
                // trans is still null when getTransaction itself failed, so release is only
                // attempted for a transaction that was obtained.
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        } finally {
            // Runs on the success return too, so every startNestedSession is paired with an end.
            AppServer.endNestedSession();
        }

        return null;
    }

    @Override
    public void deleteMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException {
        Session session = createDummySession(uhfDTO);
        try {
            AppServer.startNestedSession(session);

            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                // Only the batch ID is used to remove the record.
                pdMultiReadScanBatch.remove(trans, batch.getID());
                trans.commit();

            } catch (Exception thr) {
                ExceptionHandlerServer.handle(thr);
            } finally {
                if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            }
        } finally {
            AppServer.endNestedSession();
        }    
    }

    @Override
    public void registerScannedItems(UhfDTO uhfDTO, final long batch, final int subatch, final Set<UniqueItemDTO> itemsScanned) throws ServerArchipelException {
        // Each scanned item is inserted under the given batch and sub-batch; an empty set inserts
        // nothing but the procedure still runs.
        Session session = createDummySession(uhfDTO);
        try {
            AppServer.startNestedSession(session);

            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                for (UniqueItemDTO item : itemsScanned) {
                    scanService.createMultiReadScanBatchUnattended(trans, batch, subatch, item);
                }
                // Committing here makes the inserted items durable before the procedure runs, so a
                // later failure does not undo them.
                trans.commit();

                int res = scanService.doMultiReadProcedureUnattended(trans, batch, subatch);
                // A positive procedure result is only logged, not thrown, and the second commit
                // still runs.
                if (res > 0) {
                    ExceptionHandlerServer.handleWithLogOnly(
                            new Exception("Problem when calling procedure from pack_multiread"),
                            "Problem when calling procedure from pack_multiread. Result " + res);
                }
                trans.commit();
            } catch (Exception thr) {
                ExceptionHandlerServer.handle(thr);
            } finally {
                    if (trans != null) {
                        TransactionManager.getInstance().releaseTransaction(trans);
                    }
                }
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Override
    public Map<TransactionType, List<MonitorWorkstationDTO>> getWorkstationsForTransactionTypes(long plantID) throws ServerArchipelException {
        // LinkedHashMap keeps insertion order, so entries added while walking the sorted
        // transaction types stay in that order when the map is read.
        Map<TransactionType, List<MonitorWorkstationDTO>> map = new LinkedHashMap<>();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Transaction type names are looked up in the current session's language.
            List<TransactionType> transactionTypes = pdTransactionType.findTransactionTypesForUHFScans(trans, plantID, getSession().getCurrentLanguage().getID());
            Collections.sort(transactionTypes, new TransactionTypeComparatorForUhfMonitor());
            for (TransactionType tt : transactionTypes) {
                scanService.defineWorkstationsByTransactionTypeForUHFMonitor(trans, map, tt, plantID);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the map built so far is returned, possibly empty or partly filled.
            return map;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return map;
    }

    @Override
    public Plant getPlantByCode(String plantCode) throws ServerArchipelException {
        Transaction trans = null;
        Plant plant = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            plant = pdPlant.getPlantByCode(trans, plantCode);         
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
            // plant is still null when the lookup failed before assignment; null is also returned
            // when no plant matches, if pdPlant returns null for that case.
            return plant;
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        
        return plant;
    }

    @Override
    public void updateStatusForUnattendedUhfReaderConfiguration(Map<Long, UhfDTO> uhfReaderConfigurations, int status) throws ServerArchipelException {
        
        // Each reader configuration gets its own session and transaction, so a failure on one
        // entry is logged and the loop moves on to the next.
        for (Map.Entry<Long, UhfDTO> readerConfigEntry : uhfReaderConfigurations.entrySet()) {
            // -999 marks an unknown previous status
            int previousStatus = -999;
            Long uhfReaderConfigurationId = readerConfigEntry.getKey();
            UhfDTO uhfDTO = readerConfigEntry.getValue();
            Session session = createDummySession(uhfDTO);
            try {
                AppServer.startNestedSession(session);
                Transaction trans = null;
                UHFReaderStatus uhfReaderStatus = null;
                try {                                        
                    trans = TransactionManager.getInstance().getTransaction(getSession());                    
                    // With no stored status row, previousStatus stays -999, and no email can
                    // follow.
                    uhfReaderStatus = pdUhfReaderStatus.findUHFReaderStatus(trans, uhfReaderConfigurationId);
                    if (uhfReaderStatus != null) {
                        previousStatus = uhfReaderStatus.getStatus();
                    }
                    // uhfReaderStatus may be null here; uhfService receives the configuration ID
                    // and new status so it can act without an existing row.
                    uhfService.updateStatusForUhfReaderConfiguration(trans, uhfReaderStatus, uhfReaderConfigurationId, status);

                    trans.commit();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    // continue skips the email check for this entry, but the finally blocks still
                    // release the transaction and end the nested session.
                    continue;
                } finally {
                    TransactionManager.getInstance().releaseTransaction(trans);                    
                }
                
                // An email goes out only for a transition between 1 and -1, e.g. previous 1 and
                // new -1 gives failure=true, previous -1 and new 1 gives connected, while previous
                // -999 and new 1 sends nothing.
                boolean statusChangedToFailure = previousStatus == 1 && status == -1;
                boolean statusChangedToConnected = previousStatus == -1 && status == 1;
                if (statusChangedToFailure || statusChangedToConnected) {
                    uhfService.sendEmailForUhfReaderStatusChange(uhfReaderConfigurationId, statusChangedToFailure);
                }     
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());            
            } finally {
                AppServer.endNestedSession();
            } 
        }        
    }

    @Override
    public ConcentratorConfigurationDTO getConcentratorConfiguration(String concentratorCode) throws ServerArchipelException {
        
        ConcentratorConfigurationDTO config = null;
        // Uses a session for plant ID -1 with no business unit, created directly rather than
        // through createDummySession.
        Session session = AppServer.getInstance().createDummySession(new Plant(-1L));
        try {
            AppServer.startNestedSession(session);
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                SelectionCriteria sc = new SelectionCriteria();
                // Filters concentrators on their code.
                sc.addCondition("UHFConcentrator.code", 1, concentratorCode, 9);
                List<UHFConcentrator> concentrator = pdUHFConcentrator.getCollection(trans, sc);               
                // No matching concentrator yields null; the finally blocks still run before
                // returning.
                if(concentrator == null || concentrator.isEmpty()) {
                    return config;
                }
                config = new ConcentratorConfigurationDTO();
                // Only the first matching concentrator supplies plant, port and description.
                config.setPlantCode(concentrator.get(0).getPlant().getCode());
                config.setPlantName(concentrator.get(0).getPlant().getName());
                config.setPort(concentrator.get(0).getHttpPortNumber());
                // Tag filters and regions are read with a null transaction argument rather than
                // trans.
                config.setUhfTagFilters(pdUhfTagFilter.getCollection(null));
                config.setUhfRegions(pdUhfRegion.getCollection(null));
                config.setConcentratorDescription(concentrator.get(0).getDescription());
                
                // Each reader is filled in with its own details, its workstation and its reader
                // configuration within the same transaction before the list is attached.
                List<WorkstationUHFReader> uhfReaders = pdWorkstationUHFReader.findWorkstationUHFReaderForConcentratorCode(trans, concentratorCode);
                for(WorkstationUHFReader wur : uhfReaders) {
                    pdWorkstationUHFReader.loadInfo(trans, wur);
                    pdWorkstation.loadInfo(trans, wur.getWorkstation());
                    pdUhfReaderConfiguration.load(trans, wur.getUhfReaderConfiguration());
                }
                config.setUhfReaders(uhfReaders);
               
            } catch (Exception e) {
                // After an error the partly filled config, or null, is returned.
                ExceptionHandlerServer.handle(e);
            }
            finally {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        } finally {
          AppServer.endNestedSession();
        }
        return config;
    }

    @Override
    public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(UhfDTO uhfDTO, String plantCode) throws ServerArchipelException {
        
        Session session = createDummySession(uhfDTO);
        try {
            AppServer.startNestedSession(session);
            Transaction trans = null;
            try {
                // An empty UHFREADER module value skips the check, and the method returns null.
                if(!AppServer.getInstance().getModuleValue(plantCode, "UHFREADER").isEmpty()){                                 
                    trans = TransactionManager.getInstance().getTransaction(getSession());
                    final int numberOfConcentratorOnDB = pdUHFConcentrator.getNumberOfConcentratorOnPlant(trans, plantCode);
                    // A non-numeric module value makes parseInt throw NumberFormatException, which
                    // goes to the handler and leads to null.
                    final int numberOfConcentratorOnLicense = Integer.parseInt(AppServer.getInstance().getModuleValue(plantCode, "UHFREADER"));
                   
                    // A result is built only when the database holds more concentrators than
                    // licensed, e.g. 5 on the database and 3 licensed gives exceeded 2 and max 3;
                    // 3 or fewer gives null.
                    if(numberOfConcentratorOnDB>numberOfConcentratorOnLicense){
                        LicenseCheckerUHFConcentratorDTO licenceCheckerValues = new LicenseCheckerUHFConcentratorDTO();
                        licenceCheckerValues.setLicenseExceededValue(numberOfConcentratorOnDB-numberOfConcentratorOnLicense);
                        licenceCheckerValues.setLicenseMaxValue(numberOfConcentratorOnLicense);
                        return licenceCheckerValues;
                    }     
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        } finally {
            AppServer.endNestedSession();
        } 
        return null;
    }

    @Override
    public int getNumberOfHoursForGraphDisplay(long plantID) throws ServerArchipelException {
        
        // The session carries only the plant, with no business unit.
        Session session = AppServer.getInstance().createDummySession(new Plant(plantID));
        try {
            AppServer.startNestedSession(session);
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                return pdSystemSetting.getNumberOfHoursForGraphDisplay(trans, plantID);
              
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        } finally {
            AppServer.endNestedSession();           
        }
        // -1 is the result when reading the setting failed and the handler did not throw.
        return -1;
    }

    @Override
    public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {       
        // trans is declared outside the outer try, but it is still released in the inner finally.
        Session session = AppServer.getInstance().createDummySession(new Plant(plantID));
        Transaction trans = null;
        
        try {
            AppServer.startNestedSession(session);
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                return uhfService.findProductionProcessBuffersPerPlant(trans, plantID, filterOptions); 
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        } finally {
            AppServer.endNestedSession();           
        }
        // null is returned only when the service call failed and the handler did not throw.
        return null;
    }    
}
