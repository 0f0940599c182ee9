package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDFlagOptions;
import obvatia.dal.product.IPDSortingColor;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Scan procedures shared by all scan dialogs. Module flags, setting lookups, flag options per
 * dialog and the plant department are cached once per instance, for the plant of the plant process
 * or, when there is none, the plant of the session's business unit.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures
{
    protected ABSResourceBundle res;
    protected HelperService helperService;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDRoute pdRoute;
    protected IPDStatus pdStatus;
    protected IPDFlagOptions pdFlagOptions;
    protected IPricesPDHelper pdPrices;
    protected IPDBatchJob pdBatchJob;
    protected IPDSortingColor pdSortingColor;
    protected IPDCustomerProcessList pdCustomerProcessList;
    protected Session session;
    protected PlantProcess plantProcess;
    protected ArrayList scanStatuses;
    protected HashMap<String, ArrayList<FlagOptions>> flagOptionsPerDialog;
    protected long plantDepID;
    String companyName;
    boolean useMatStorage;
    boolean useSortingSystem;
    boolean useDVTSortingSystem;
    boolean useBatchInscan;
    boolean usePrintCrSticker;
    boolean useMultiPlantSetting;
    public static final int BATCH_MODE_GARMENTSORT = 2;
    public static final int BATCH_MODE_CLEANROOMBATCHES  = 5;
    String batchnumber;
    String companyCode;
    
    boolean useBatchJob; // true when the BATCHJOB module is active
    
    Date m_planneddeliverydate;
    Timestamp m_lastoutscandate;
    boolean m_increaseWashes;
    
    // usedSortingColors holds the last defined color number and any color
    // that is still in the production.
    List<SortingColor> sortingColors;
    List<SortingColor> usedSortingColors;
    SortingColor lastSortingColor;
    
    long savPlantDepID;
    protected Hashtable currentUniqueItems;
   	protected Hashtable<PackingNote,java.util.Date> currentPackingNotes;
   	boolean useWsp;
   	
   	// Initialized to the current date in initializeDelegates.
	protected Date m_inscanDate;
	protected boolean m_bIsSetInscanDate=false;
    protected boolean bDelayInCirc;
    protected Logger logger = Logger.getLogger(getClass());
    
    
    protected boolean hasCustomerConversionProduct;
    protected boolean hasModuleNODELIVERYREASONS;
    protected boolean hasGarmentBatchSort;
    boolean hasSortingSupport;
    private long specialReplFlagID;
    boolean hasUniqueBundlesMultiRead;
    
    boolean checkForInternalProcessingBU;
   	boolean hasInternalCalc;
    boolean isOverAllUniqueGarmentID;
    
    GarmentBatch currentGarmentBatch;
    private ScanProcedures scanProcedures;
    boolean hasCGPWorkSpots;
    
    protected static ScanException scanExceptionScannedContainingUIPackStatus;
  
    public GenericScanProcedures(Session session, PlantProcess plantProcess, Transaction trans)  throws ServerArchipelException
    {
        super();
        this.session = session;
        this.plantProcess = plantProcess;
        this.currentUniqueItems = new Hashtable();
        this.currentPackingNotes = new Hashtable();
        setABSResourceBundle(ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale()));
        // The field is static, so all instances share it, and each construction replaces it with a
        // message in this session's locale. It must come after the resource bundle is set on the
        // line above.
        scanExceptionScannedContainingUIPackStatus = new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));
        // The constructor only releases a transaction it borrowed itself. A transaction passed in
        // by the caller stays open and belongs to the caller.
        boolean releaseTransaction = false;
        try
        {
        	if (trans == null) {
        		releaseTransaction = true;
        		trans = TransactionManager.getInstance().getTransaction(session);
        	}
        	initializeDelegates(trans);
        }
        catch (Exception ex)
        {
        	// Errors during initialization are only logged and construction still succeeds. Fields
        	// not reached yet keep their defaults, or the values set before the failure.
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing scan procedures !");
        }
        finally
        {
    		if (trans != null && releaseTransaction) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
        }
    }
    
    /**
     * Rebuilds the color lists only when BATCHJOB is active. Otherwise both lists keep their
     * previous contents, which may be null.
     */
    protected void synchronizeSortingColorsForBatchJob(Transaction trans) throws ServerArchipelException {
        if(useBatchJob){
        	usedSortingColors = new ArrayList<SortingColor>();
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("orderedByColorNumber", 1, null, 9);
            sortingColors = pdSortingColor.getCollection(trans,sc);
            if(sortingColors == null)
                sortingColors = new ArrayList<SortingColor>();
            if(!sortingColors.isEmpty())
            {
                // Takes the last entry of the list ordered by color number. With no colors
                // defined, only the in-production colors are added.
                usedSortingColors.add(sortingColors.get(sortingColors.size()-1));
            }
                
            // Get a list of all colors that have last been assigned and are still in the production!
            List<SortingColor> used = pdCustomerProcessList.getUsedSortingColors(trans);
            if(used != null && !used.isEmpty()){
            	// This is not deduplicated. The last color can appear twice if it is also still in
            	// production.
            	usedSortingColors.addAll(used);
            }
        }
    }
    
    protected void initializeDelegates(Transaction trans) throws ServerArchipelException
    {
        if (plantProcess != null) {
    		pdProductListPerCustomer.setPlantProcess(plantProcess);
        }

        // A new helper is created on every initialization, replacing any earlier one.
        pdPrices = new PricesPDHelper();
        	
        if (plantProcess != null && plantProcess.getPlant() != null) {
        	pdBatchJob.setPlantID(plantProcess.getPlant().getID());
        	pdRoute.setPlantID(plantProcess.getPlant().getID());
        }

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("type", 1, "UI", 1);
        flagOptionsPerDialog = new HashMap<String, ArrayList<FlagOptions>>();
        
        // Lots of caching
        boolean releaseTransaction = false;
        try
        {
        	// The constructor passes a transaction it already holds, so this only borrows one when
        	// called directly with null.
        	if (trans == null) {
        		releaseTransaction = true;
        		trans = TransactionManager.getInstance().getTransaction(session);
        	}
	        scanStatuses = pdStatus.getCollection(trans,sc);
	        
	        // Get all at once
	        ArrayList<String> dialogCodes = new ArrayList<String>();
	        dialogCodes.add("InScan");
	        dialogCodes.add("OutScan");
	        dialogCodes.add("RepairScan");
	        dialogCodes.add("CheckPointScan");
	        dialogCodes.add("ReturnToStock");
	        dialogCodes.add("DepositStockScan");
	        dialogCodes.add("SoilReceiving");
	        dialogCodes.add("Presort");
	        dialogCodes.add("SortDeviceScan");
	        // All dialog flags are read in one query. A dialog code missing from the result maps
	        // to null, so callers of flagOptionsPerDialog can get null for a known dialog.
	        HashMap<String, ArrayList<FlagOptions>> cachedFlagsForDialogs = pdFlagOptions.getFlagsForMultipleDialogs(trans,dialogCodes);
	        // And set up
	        flagOptionsPerDialog.put("InScan", cachedFlagsForDialogs.get("InScan"));
	        flagOptionsPerDialog.put("OutScan", cachedFlagsForDialogs.get("OutScan"));
	        flagOptionsPerDialog.put("RepairScan", cachedFlagsForDialogs.get("RepairScan"));
	        flagOptionsPerDialog.put("CheckPointScan", cachedFlagsForDialogs.get("CheckPointScan"));
	        flagOptionsPerDialog.put("ReturnToStock", cachedFlagsForDialogs.get("ReturnToStock"));
	        flagOptionsPerDialog.put("DepositStockScan", cachedFlagsForDialogs.get("DepositStockScan"));
	        flagOptionsPerDialog.put("SoilReceiving", cachedFlagsForDialogs.get("SoilReceiving"));
	        flagOptionsPerDialog.put("Presort", cachedFlagsForDialogs.get("Presort"));
	        flagOptionsPerDialog.put("SortDeviceScan", cachedFlagsForDialogs.get("SortDeviceScan"));
	        
			// The server session and a session without a workstation leave plantDepID unchanged. A
			// workstation without a department falls back to the first department of the business
			// unit's plant, or to -1 when there is no plant.
			if (plantProcess == null) {
				if (!session.equals(AppServer.getInstance().getServerSession())) {
					if (session.getWorkstation() != null) {
						if (session.getWorkstation().getPlantDepartment() == null) {
							// Try to retrieve any valid one at this point of time to make sure we have not-null
							if (session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) {
								plantDepID = helperService.getFirstID(trans,"PLANTDEPARTMENT","PLANTDEPARTMENT_ID","PLANT_ID",session.getCurrentBusinessUnit().getPlant().getID());
							} else {
								plantDepID = -1;
							}
						} else {
							plantDepID = session.getWorkstation().getPlantDepartment().getID();
						}
					}
				}
			} else {
				plantDepID = helperService.getFirstID(trans,"PLANTDEPARTMENT","PLANTDEPARTMENT_ID","PLANT_ID",plantProcess.getPlant().getID());
			}

	        // This keeps a copy of the department found here, so it can be restored after
	        // plantDepID is changed.
	        savPlantDepID=plantDepID;
	        
	    	// Defaults are reset before the early return below, so a session without a plant gets
	    	// every one of these features switched off.
	    	companyName = "";
	        useMatStorage = false;
	        useSortingSystem = false;
	        useBatchJob = false;
	        String dvt = "";
	        // dvt is "" at this point, so this is false until the module value is read below.
	        useDVTSortingSystem = dvt != null && dvt.equals("DVT");
	        useBatchInscan = false;
	        useWsp = false;
	        useMultiPlantSetting = false;
	        usePrintCrSticker = false;
	        hasUniqueBundlesMultiRead = false;
	        
			// Early exit when no plant can be found. Only the inscan date is set here, and the
			// flags above stay false. hasCustomerConversionProduct and the flags after it are not
			// reset on this path and keep whatever value they had before.
			if (plantProcess == null && (session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null)) {
		        setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
            	return;
	        }
				        
	    	try {
	    		// The MATSTORAGE module value is stored as companyName. It stays "" if the lookup
	    		// fails.
	    		companyName = AppServer.getInstance().getModuleValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"MATSTORAGE");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
	        }
	    	
	        try
	        {
	        	useMatStorage = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"MATSTORAGE");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }

	        try
	        {
	        	useSortingSystem = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"SORTINGSYSTEM");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try
	        {
	        	useMultiPlantSetting = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"MULTIPLANTSETTINGS");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try {
	            dvt = AppServer.getInstance().getModuleValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"SORTINGSYSTEM");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            // Reset so that a failed lookup means no DVT sorting system.
	            dvt = "";
	        }
	        
	        // A null or different module value gives false.
	        useDVTSortingSystem = (dvt != null) && dvt.equals("DVT");
	        
	        try
	        {
	            useBatchInscan = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"BATCHINSCAN");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try {
	            companyCode = AppServer.getInstance().getCompanyShortName();
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try
	        {
	            useBatchJob = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"BATCHJOB");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        // This must run after useBatchJob is read above, because the color lists are only
	        // rebuilt when that flag is true.
	        synchronizeSortingColorsForBatchJob(trans);
	        
	        try
	        {
	        	useWsp = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"WSP");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try
	        {
	            // Without a workstation the flag stays false. The && on the next line then
	            // short-circuits, so isPrintCrSticker is never called on a null workstation.
	            if(session.getWorkstation() != null){
	            	usePrintCrSticker = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"PRINTCRSTICKER");
	            }
	            usePrintCrSticker =  usePrintCrSticker && session.getWorkstation().isPrintCrSticker();
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        // Today's date, built from the current time in milliseconds.
	        setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
	        hasCustomerConversionProduct = false;
	        try
	        {
	        	hasCustomerConversionProduct = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"PHASEINOUTPLPC");

	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }

	        hasModuleNODELIVERYREASONS = false;
	        
	        try
	        {
	        	hasModuleNODELIVERYREASONS = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"NODELIVERYREASONS");

	        } catch (Exception e) {
            	// Do not raise any errors. Just handle internal.
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module NODELIVERYREASONS");
            	// This keeps the flag false explicitly, whatever the failed call left behind.
            	hasModuleNODELIVERYREASONS = false;
	        }

	        hasGarmentBatchSort = false;
	        
	        try {
	        	hasGarmentBatchSort = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"GARMENTBATCHSORT");

	        } catch (Exception e) {
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module GARMENTBATCHSORT");
            	hasGarmentBatchSort = false;
	        }
	        
	        hasSortingSupport = false;
	        
	        try
	        {
	        	hasSortingSupport = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"SORTINGSUPPORT");
	        } catch (Exception e) {
	        	// Do not raise any errors. Just handle internal.
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module SORTINGSUPPORT");
            	hasSortingSupport = false;
	        }
	        
	        // This uses the business unit's plant even when a plant process is set, and passes -1
	        // when none is known. specialReplFlagID becomes -2 when no flag is returned.
	        Flag flag = AppServer.getInstance().getAutoFlag(trans, 20, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null)? session.getCurrentBusinessUnit().getPlant().getID() : -1);
            specialReplFlagID = (flag != null? flag.getID() : -2);
            
            try
            {
                hasUniqueBundlesMultiRead = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"UNIQUEBUNDLESMULTIREAD");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            checkForInternalProcessingBU = false;
	        hasInternalCalc = false;
            isOverAllUniqueGarmentID = false;

            try
	        {
            	isOverAllUniqueGarmentID = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
            	hasInternalCalc = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"INTERNALCALC");
            	// Requires overall unique garment IDs, INTERNALCALC, and no BATCHJOB on the same
            	// plant. If any lookup fails, all three values are reset to false together.
            	checkForInternalProcessingBU = isOverAllUniqueGarmentID && (!AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"BATCHJOB")) && hasInternalCalc;
	        } catch (Exception e) {
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module INTERNALCALC");
            	hasInternalCalc = false;
                isOverAllUniqueGarmentID = false;
                checkForInternalProcessingBU = false;
	        }
          
	        hasCGPWorkSpots = false;
	        try
	        {
	        	hasCGPWorkSpots = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"CGPWORKSPOTS");
	        } catch (Exception e) {
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module CGPWORKSPOTS");
            	hasCGPWorkSpots = false;
	        }
        }
		finally
		{
    		if (trans != null && releaseTransaction) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
		}
    }

	/**
	 * Only replaces the reference. Module flags, plantDepID and cached lists still reflect the
	 * plant used when the delegates were initialized.
	 */
	public void setPlantProcess(PlantProcess pp) {
		plantProcess = pp;
	}

	/***********************************************************************/
	/***********************************************************************/
	/**** START DIFFERENT SYSTEM SETTINGS & MODULE VALUES                  */
    /***********************************************************************/

    public int getOutscanAllowHourInterval() throws ServerArchipelException
    {
        int ret = 0;
        
        try
        {
            // Returns 0 when the setting cannot be read, after the error is passed to the handler.
            ret = AppServer.getInstance().getIntSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "OUTSCANALLOWHOURINTERVAL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "OUTSCANALLOWHOURINTERVAL" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    public int getUseTreatmentCheck() throws ServerArchipelException
    {
        int ret = 0;
        
        try
        {
            // This always uses the business unit's plant, even when a plant process is set, and
            // throws inside the try when the session has no business unit. That case ends in the
            // handler and returns 0.
            ret = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "USETREATMENTCHECK" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    public boolean isScanByRoute() throws ServerArchipelException
    {
        boolean ret = false;
        
        try
        {
            // Falls back to false on any failure.
            ret = AppServer.getInstance().getBooleanSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "SCANBYROUTE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "SCANBYROUTE" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    protected boolean isOutscanConfirmChangeRoute() throws ServerArchipelException
    {
        boolean ret = false;
        
        try
        {
            // Like the treatment check, this ignores the plant process and reads the setting for
            // the business unit's plant.
            ret = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTSCANCONFIRMROUTECHANGE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "OUTSCANCONFIRMROUTECHANGE" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    protected int getInscanAllowHourInterval() throws ServerArchipelException
    {
        int ret = 0;
        
        try
        {
            // Returns 0 when the setting cannot be read.
            ret = AppServer.getInstance().getIntSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "INSCANALLOWHOURINTERVAL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "INSCANALLOWHOURINTERVAL" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    protected boolean isCreateRouteControl() throws ServerArchipelException
    {
        boolean ret = false;
        
        try
        {
            int val = AppServer.getInstance().getIntSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ROUTECONTROLCREATION");
            // Only the values 3 and 4 switch route control creation on. Every other value, and a
            // failed read, gives false.
            ret = (val == 3 || val == 4);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting2"), false, true,session,null);
        }
        return ret;
    }

	/***********************************************************************/
	/***********************************************************************/
	/**** END DIFFERENT SYSTEM SETTINGS & MODULE VALUES                    */
    /***********************************************************************/

}
