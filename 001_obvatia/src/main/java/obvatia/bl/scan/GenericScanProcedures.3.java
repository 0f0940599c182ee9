package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDFlagOptions;
import obvatia.dal.garment.IPDSound;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Scan helpers bound to one session. They read plant settings and keep short-lived caches of
 * recently scanned packing notes and unique items, each stored with the time it was last added;
 * all cache access goes through synchronized methods of this instance.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures
{
	protected ABSResourceBundle res;
	
	// Persistence Delegates
	protected IPDUniqueItem pdUniqueItem;
	protected IPDFlagOptions pdFlagOptions;
	protected IPDSound pdSound;
	
	//DataMembers
	protected Session session;
	protected PlantProcess plantProcess;
	/**
	 * Dialog name to flag list, filled one dialog at a time by refreshFlagList, so a key is absent
	 * until its scan type has been requested.
	 */
	protected HashMap<String, ArrayList<FlagOptions>> flagOptionsPerDialog;
	
	/**
	 * Raw table mapping each cached UniqueItem to the Date it was last added; callers cast keys
	 * and values on read.
	 */
	protected Hashtable currentUniqueItems;
	/**
	 * Maps each cached PackingNote to the Date it was last added; entries older than 30 minutes
	 * are dropped only on the next addPN.
	 */
	protected Hashtable<PackingNote,java.util.Date> currentPackingNotes;
	boolean isOverAllUniqueGarmentID;
	
	public char getCountWashesAt() throws ServerArchipelException
	{
		try
			{
				// The plant of the plant process wins; the current business unit's plant is used
				// only when no process is set. An empty setting makes charAt(0) throw, which lands
				// in the catch below.
				return  AppServer.getInstance().getStringSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "COUNTWASHESAT").charAt(0);
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
											  res.getString("Error_getting1") +
											  " " +
											  "COUNTWASHESAT" +
											  " " +
											  res.getString("systemsetting_"),
											  false,
											  true,
											  session,
											  null);
				// Fallback used only if the handler returns instead of throwing.
				return ' ';
			}		
	}
	
	/**
	 * liest Wert von systemsetting CHARGERESVALUEFORGRADE
	 */
	protected int getChargeResValueForGrade() throws ServerArchipelException
	{
		try
			{
				return  AppServer.getInstance().getIntSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "CHARGERESVALUEFORGRADE");
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
											  res.getString("Error_getting1") +
											  " " +
											  "CHARGERESVALUEFORGRADE" +
											  " " +
											  res.getString("systemsetting_"),
											  false,
											  true,
											  session,
											  null);
				// Fallback used only if the handler returns instead of throwing.
				return 0;
			}		
		
	}
	
		
	/**
	 * liest Wert von systemsetting DELIVERYDETERMINATION
	 * @throws ServerArchipelException
	 */
	public int getDeliveryDetermination() throws ServerArchipelException
	{
	    try
	    {
		return  AppServer.getInstance().getIntSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "DELIVERYDETERMINATION");
	    }
	    catch(Exception ex)
	    {
		ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
			res.getString("Error_getting1") +
			" " +
			"DELIVERYDETERMINATION" +
			" " +
			res.getString("systemsetting_"),
			false,
			true,
			session,
			null);
		// Fallback used only if the handler returns instead of throwing.
		return 0;
	    }		
	}
	/**
	 * liest Wert von systemsetting RETURNDELIVERYSCAN
	 * @return int aus systemsetting
	 * @throws ServerArchipelException
	 */
	public int getReturnDeliveryScan() throws ServerArchipelException
	{
	    try
	    {
		return  AppServer.getInstance().getIntSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "RETURNDELIVERYSCAN");
	    }
	    catch(Exception ex)
	    {
		ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
			res.getString("Error_getting1") +
			" " +
			"RETURNDELIVERYSCAN" +
			" " +
			res.getString("systemsetting_"),
			false,
			true,
			session,
			null);
		// Fallback used only if the handler returns instead of throwing.
		return 0;
	    }		
	}
	
	/**
	 * adds PackingNote to current PackingNotes 
	 * 
	 * @param pn PackingNote that should be added to list 
	 */
	public synchronized void addPN(PackingNote pn) {
		// iteration over all listed PN's and remove pn when older than 30 mins
	    Enumeration<PackingNote> it = currentPackingNotes.keys();
	    // Removing entries while walking keys() does not throw here, because a Hashtable
	    // Enumeration is not fail-fast.
	    while (it.hasMoreElements()) {
		PackingNote pn1 = it.nextElement(); 
		java.util.Date date = currentPackingNotes.get(pn1);
		// 60*30*1000 = 1,800,000 ms, i.e. 30 minutes since the entry was last added.
		if ((System.currentTimeMillis() - date.getTime()) > 60*30*1000 )
		    currentPackingNotes.remove(pn1);
	    }
		
		// remove this packing note from list to avoid multiple entries
		currentPackingNotes.remove(pn);
		// and add packing note to list
		currentPackingNotes.put(pn, new java.util.Date());
		
	}
	

	/**
	 * removes PackingNote from current PackingNotes 
	 */
	public synchronized void removePN(PackingNote pn) {
		// No-op if the note is not cached.
		currentPackingNotes.remove(pn);
	}

	/**
	 * Removes only the first note found with this ID; enumeration order is unspecified, so with
	 * duplicate IDs the choice is arbitrary.
	 */
	public synchronized void removePN(long id) {
	    Enumeration<PackingNote> it = currentPackingNotes.keys();
	    while (it.hasMoreElements()) {
		PackingNote nex = it.nextElement();
		if (nex.getID()==id) {
		    currentPackingNotes.remove(nex);
		    return;
		}
	    }
	}

	/**
	 * Linear search by ID; returns null when no cached note matches.
	 */
	public synchronized PackingNote getCurrentPackingNote(long id) {
		Enumeration<PackingNote> it = currentPackingNotes.keys();
	    while (it.hasMoreElements()) {
		PackingNote nexEle = it.nextElement();
		if (nexEle.getID()==id) 
		    return nexEle;
	    }
		return null;
	}

	
	/**
     * adds the unique item to the internal list of unique items
     */
    public synchronized void addUI(UniqueItem ui) {
		// iteration over all listed UI's and remove UI when older than 1 hour
	    Enumeration it = currentUniqueItems.keys();
	    // Expired entries are pruned only here, so they stay visible to the lookups until the next
	    // addUI.
	    while (it.hasMoreElements()) {
		UniqueItem ui1 = (UniqueItem)it.nextElement(); 
		java.util.Date date = (java.util.Date)currentUniqueItems.get(ui1);
		// 60*60*1000 = 3,600,000 ms, i.e. one hour since the entry was last added.
		if ((System.currentTimeMillis() - date.getTime()) > 60*60*1000 )
		    currentUniqueItems.remove(ui1);
	    }
	    
		// Hashtable.put on an existing key keeps the old key object, so removing first makes the
		// passed instance the one returned by the ID lookups. A null item makes put throw
		// NullPointerException.
		currentUniqueItems.remove(ui);
		currentUniqueItems.put(ui, new java.util.Date());
    }
	

    public synchronized void removeUI(UniqueItem ui) {
		currentUniqueItems.remove(ui);
    }

    /**
     * Removes only the first item found with this ID.
     */
    public synchronized void removeUI(long id) {
    	
	    Enumeration it = currentUniqueItems.keys();
	    while (it.hasMoreElements()) {
		UniqueItem nex = (UniqueItem)it.nextElement();
		if (nex.getID()==id) {
		    currentUniqueItems.remove(nex);
		    return;
		}
	    }
    }

    /**
     * Linear search by ID; returns null when nothing matches.
     */
    public synchronized UniqueItem getCurrentUniqueItem(long id) {
		Enumeration it = currentUniqueItems.keys();
	    while (it.hasMoreElements()) {
		UniqueItem nexEle = (UniqueItem)it.nextElement();
		if (nexEle.getID()==id) 
		    return nexEle;
	    }
	    return null;
    }


    
    
    /**
     * Two passes: a primary ID match on any cached item wins over a secondary ID match on another.
     */
    public synchronized UniqueItem getCurrentUniqueItem(String IDCode) {
		Enumeration it = currentUniqueItems.keys();
		while (it.hasMoreElements())
		{
			UniqueItem nexEle = (UniqueItem)it.nextElement();
			if (nexEle.getPrimaryID().equals(IDCode))
			    return nexEle;
		}
		it = currentUniqueItems.keys();
		while (it.hasMoreElements())
		{
			UniqueItem nexEle = (UniqueItem)it.nextElement();
			// Written as IDCode.equals(...) so items without a secondary ID do not throw.
			if (IDCode.equals(nexEle.getSecondaryID()))
			    return nexEle;
		}
		// Null means neither ID matched; no database lookup is made here.
		return null;
    }
    
//  ============================================================

    /**
     * Liest ein UniqueItem auf Grund des IDCodes ein
     * 
     * @return UniqueItem
     * @throws ServerArchipelException
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans,
	    long businessUnitID,
	    String IDCode,
	    boolean checkRag,
	    boolean checkForORBU)
    throws ServerArchipelException {
        // Default overload: items in stock are allowed.
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, checkForORBU, true);
    }
    
    /**
     * Liest ein UniqueItem auf Grund des IDCodes ein
     * 
     * @return UniqueItem
     * @throws ServerArchipelException
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans,
	    long businessUnitID,
	    String IDCode,
	    boolean checkRag,
	    boolean checkForORBU,
	    boolean allowUniqueItemsInStock)
    throws ServerArchipelException {

    	String currentPlant = null;
    	// -1 means the current plant is not an internal processing business unit.
    	long internalBusinessUnitID = -1;
    	// get current businessUnit and check if it is internal processing business unit
    	currentPlant =  session.getCurrentBusinessUnit().getPlant().getCode();
    	if (AppServer.getInstance().checkForInternalProcessingBU(currentPlant))
    		internalBusinessUnitID = session.getCurrentBusinessUnit().getID();
    	
    	boolean hasCentralStock = false;
        try 
        {
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } 
        catch (Exception ex) 
        {
            // A failed module check is logged and treated as no central stock, so the lookup still
            // runs.
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        boolean checkForCurrentBU = true;
    	// With an overall unique garment ID or a central stock, an item can belong to another
    	// business unit, so the lookup is not restricted to the current one.
    	if (isOverAllUniqueGarmentID || hasCentralStock)
    	{
    		checkForCurrentBU = false;
    	}
    	
		// Uses the field isOverAllUniqueGarmentID, not a parameter; every found item is cached via
		// addUI.
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, true, checkForORBU, -1L, false, null, internalBusinessUnitID, hasCentralStock, checkForCurrentBU, allowUniqueItemsInStock);
		addUI(ui);
		return ui;
    }
    
    
    
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException
    {
    	// Defaults isOverAllUniqueGarmentID to false.
    	return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, false);
    }
    
    /**
     * The isOverAllUniqueGarmentID parameter shadows the field of the same name in this overload
     * chain.
     */
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException
    {
    	// Defaults checkForOrBU to false.
    	return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false);
    }
    
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForOrBU) throws ServerArchipelException
    {
    	UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForOrBU);
		addUI(ui);
		return ui;
    }


    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean checkForOrBU) throws ServerArchipelException
    {
    	// Defaults loadAlsoStatusCode to false.
    	return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false, checkForOrBU);
    }
    
    //  ============================================================
    
    /**
     * refreshes and returns the flag options of the dialog belonging to the scan type
     */
    public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException
    {
	// Reloads first so the list returned is the current database state; an unknown scan type
	// already throws inside refreshFlagList.
	refreshFlagList(scanType);
	switch(scanType)
	{
	    // Several scan types share one dialog key (15, 16 and 17 use OutScan; 21 and 37 use
	    // Presort), and refreshing any of them reloads the shared entry.
	    case 1:
		return (ArrayList)flagOptionsPerDialog.get("InScan");
	    case 2:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 3:
		return (ArrayList)flagOptionsPerDialog.get("RepairScan");
	    case 4:
		return (ArrayList)flagOptionsPerDialog.get("RewashScan");
	    case 6:
		return (ArrayList)flagOptionsPerDialog.get("CheckPointScan");
	    case 7:
		return (ArrayList)flagOptionsPerDialog.get("ReturnToStock");
	    case 13:
		return (ArrayList)flagOptionsPerDialog.get("ContainerInScan");
	    case 14:
		return (ArrayList)flagOptionsPerDialog.get("CheckPointScan");
	    case 15:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 16:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 17:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 18:
		return (ArrayList)flagOptionsPerDialog.get("DepositStockScan");
	    case 19:
		return (ArrayList)flagOptionsPerDialog.get("SoilReceiving");
	    case 20:
		return (ArrayList)flagOptionsPerDialog.get("OutscanSort");
	    case 21:
		return (ArrayList)flagOptionsPerDialog.get("Presort");
	    case 37:
		return (ArrayList)flagOptionsPerDialog.get("Presort");
	    case 22:
		return (ArrayList)flagOptionsPerDialog.get("OutScanSortBatch");
	    case 23:
		// Scan types without a flag dialog return null, so callers must handle null.
		return (ArrayList)null;
	    case 24:
		return (ArrayList)flagOptionsPerDialog.get("PickingScan");
	    case 25:
		return (ArrayList)flagOptionsPerDialog.get("TreatmentScan");
	    case 26:
	    	return (ArrayList)null;	    	
	    case 27:
	    	return (ArrayList)null;	    	
	    case 32:
		return (ArrayList)flagOptionsPerDialog.get("AssemblePackScan");
	    case 33:
		return (ArrayList)null;
	    case 34:
		return (ArrayList)flagOptionsPerDialog.get("SortDeviceScan");
	    case 35:
	    	return (ArrayList)null;	    
	    case 36:
		return (ArrayList)null;
	    case 38:
		return (ArrayList)null;	    
	    case 39:
		return (ArrayList)null;	    
	    case 40:
	    	return (ArrayList)null;	    	
	    case 47:
	    	return (ArrayList)null;	    	
	    default:
	    // Unknown scan types throw rather than returning an empty list.
	    throw new IllegalArgumentException("Scan Type "+scanType+" not known !!!");
	}
    }
 
    /**
     * fills flagOptionsPerDialog from Database
     * @param scanType
     */
    protected void refreshFlagList(int scanType) throws ServerArchipelException
    {
        // Null until obtained, so the finally block can still release it if getTransaction throws.
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(session);
            
            // Only the entry for the requested scan type is reloaded; other entries keep their
            // earlier contents.
            switch(scanType)
            {
                case 1:
                    flagOptionsPerDialog.put("InScan",pdFlagOptions.getFlagsForDialog(trans, "InScan"));
                    break;
                case 2:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 3:
                    flagOptionsPerDialog.put("RepairScan",pdFlagOptions.getFlagsForDialog(trans, "RepairScan"));
                    break;
                case 4:
                    flagOptionsPerDialog.put("RewashScan",pdFlagOptions.getFlagsForDialog(trans, "RewashScan"));
                    break;
                case 6:
                    flagOptionsPerDialog.put("CheckPointScan",pdFlagOptions.getFlagsForDialog(trans, "CheckPointScan"));
                    break;
                case 7:
                    flagOptionsPerDialog.put("ReturnToStock",pdFlagOptions.getFlagsForDialog(trans, "ReturnToStock"));
                    break;
                case 13:
                    flagOptionsPerDialog.put("ContainerInScan",pdFlagOptions.getFlagsForDialog(trans, "ContainerInScan"));
                    break;
                case 14:
                    flagOptionsPerDialog.put("StorageScan",pdFlagOptions.getFlagsForDialog(trans, "CheckPointScan"));
                    break;
                case 15:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 16:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 17:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 18:
                    flagOptionsPerDialog.put("DepositStockScan",pdFlagOptions.getFlagsForDialog(trans, "DepositStockScan"));
                    break;
                case 19:
                    flagOptionsPerDialog.put("SoilReceiving",pdFlagOptions.getFlagsForDialog(trans, "SoilReceiving"));
                    break;
                case 20:
                    flagOptionsPerDialog.put("OutscanSort",pdFlagOptions.getFlagsForDialog(trans, "OutscanSort"));
                    break;
                case 21:
                    flagOptionsPerDialog.put("Presort",pdFlagOptions.getFlagsForDialog(trans, "Presort"));
                    break;
                case 37:
                    flagOptionsPerDialog.put("Presort",pdFlagOptions.getFlagsForDialog(trans, "Presort"));
                    break;
                case 22:
                    flagOptionsPerDialog.put("OutScanSortBatch",pdFlagOptions.getFlagsForDialog(trans, "OutScanSortBatch"));
                    break;
                case 23:
                    break;
                case 24:
                	flagOptionsPerDialog.put("PickingScan",pdFlagOptions.getFlagsForDialog(trans, "PickingScan"));
                break;
                case 25:
                	flagOptionsPerDialog.put("TreatmentScan",pdFlagOptions.getFlagsForDialog(trans, "TreatmentScan"));
                break;
                case 26:
                	break;
                case 27:
                	break;
                case 32:
                	flagOptionsPerDialog.put("AssemblePackScan",pdFlagOptions.getFlagsForDialog(trans, "AssemblePackScan"));
                break;
                case 33:
                	break;
                case 34:
                	flagOptionsPerDialog.put("SortDeviceScan",pdFlagOptions.getFlagsForDialog(trans, "SortDeviceScan"));
                	break;
                case 35:
                    	break;
                case 36:
                	flagOptionsPerDialog.put("BagTagSortScan",pdFlagOptions.getFlagsForDialog(trans, "BagTagSortScan"));
                	break;
                case 38:
                	break;
                case 39:
                	break;
                case 40:
                    	break;
                default:
                    // Thrown after the transaction is obtained; the finally block still releases
                    // it.
                    throw new IllegalArgumentException("Scan Type "+scanType+" not known !!!");
            }
        }
        finally
        {
            // Transaction auf alle Fälle freigeben
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    
    /**
     * loads the flag sounds of the dialog belonging to the scan type
     */
    public ArrayList getFlagSoundsForDialog(Transaction trans,
    										int scantype)
    	throws ServerArchipelException
    {
        // Uses the caller's transaction and does not release it; the caller keeps ownership.
        switch(scantype)
        {
            case 1:
                return pdSound.getAllFlagSoundsForDialog(trans, "InScan");
            case 2:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 3:
                return pdSound.getAllFlagSoundsForDialog(trans, "RepairScan");
            case 4:
                return pdSound.getAllFlagSoundsForDialog(trans, "RewashScan");
            case 6:
                return pdSound.getAllFlagSoundsForDialog(trans, "CheckPointScan");
            case 7:
                return pdSound.getAllFlagSoundsForDialog(trans, "ReturnToStock");
            case 13:
                return pdSound.getAllFlagSoundsForDialog(trans, "ContainerInScan");
            case 14:
                return pdSound.getAllFlagSoundsForDialog(trans, "CheckPointScan");
            case 15:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 16:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 17:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 18:
                return pdSound.getAllFlagSoundsForDialog(trans, "DepositStockScan");
            case 19:
                return pdSound.getAllFlagSoundsForDialog(trans, "SoilReceiving");
            case 20:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutscanSort");
            case 21:
        	return pdSound.getAllFlagSoundsForDialog(trans, "Presort");
            case 37:
        	return pdSound.getAllFlagSoundsForDialog(trans, "Presort");
            case 22:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScanSortBatch");
            case 23:
                // No sounds for this scan type; callers must handle null.
                return null;
            case 24:
                return pdSound.getAllFlagSoundsForDialog(trans, "PickingScan");
            case 25:
                return pdSound.getAllFlagSoundsForDialog(trans, "TreatmentScan");
            case 26:
            	return null;
            case 32:
        	return pdSound.getAllFlagSoundsForDialog(trans, "AssemblePackScan");
            case 33:
        	return pdSound.getAllFlagSoundsForDialog(trans, "IssuebagContentsScan");
            case 34:
        	return pdSound.getAllFlagSoundsForDialog(trans, "SortDeviceScan");
            case 35:
        	return null;
            case 36:
        	return null;
            case 38:
        	return null;
            case 39:
                return null;
            case 40:
            	return null;
            default:
                // Unknown scan types throw instead of returning an empty list.
                throw new IllegalArgumentException("Scan Type "+scantype+" not known !!!");
        }
    }
}
