package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDBatchColor;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDReserveBoxesInBatch;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dto.DTOCode;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service bean behind a target-class scoped proxy; every method takes a transaction from
 * TransactionManager for the current session and releases it in finally, so a transaction is never
 * held past one call, even when the call throws.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

    /**
     * The data-access fields are transient, so they are not carried through serialization of this
     * manager.
     */
    private transient IPDClient pdClient;
    private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
    private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private transient IPDClientContactPerson pdClientContactPerson;
    private transient IPDCustomer pdCustomer;
    private transient IPDResidentialItemScan pdResidentialItemScan;
    private transient IPDWorkstation pdWorkstation;
    private transient IPDBatchColor pdBatchColor;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDBatch pdBatch;
    private transient IPDPresortBatch pdPresortBatch;
    private transient IPDDay pdDay;
    private transient IPDFinishingMethod pdFinishingMethod;
    private transient IPDReserveBoxesInBatch pdReserveBoxesInBatch;

    
    /**
     * Read-only: no commit is issued, and any exception from the data layer reaches the caller
     * unchanged.
     */
    @Override
	public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
  	Transaction trans = null;
	try {
		trans = TransactionManager.getInstance().getTransaction(getSession()); 
		return pdClientDeliveryNote.getResidentialDeliveryNotesForBatch(trans, batchID,presortNumber); 
	} 
	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }    
    
    @Override
	public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
  	Transaction trans = null;
	try {
		trans = TransactionManager.getInstance().getTransaction(getSession()); 
		// The date read for the closed presort batch is returned as a long through
		// ABSUtil.fromDateToLong.
		return ABSUtil.fromDateToLong(pdPresortBatch.getDeliveryDateForClosedPresortBatch(trans, batchID)); 
	} 
	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }  

    @Override
    public ArrayList<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
      	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		return pdResidentialItemScan.getOutscanWorkstationsCodes(trans, clientDelNoteID); 
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }
    
    
    @Override
    public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException {
      	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// The batch is first loaded with its base data, then with its extra info;
    		// loadExtraInfo runs against the already loaded object.
    		Batch batch = new Batch(batchID); 
    		pdBatch.load(trans, batch); 
    		pdBatch.loadExtraInfo(trans, batch);
    		return batch;
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }
    
    @Override
    public int existsPresortNotClosedWithRDNGenerated(long batchID, int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		return pdPresortBatch.existsPresortNotClosedWithRDNGenerated(trans, batchID, presortNumber); 
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }
    
    @Override
    public int getBatchStatus(long batchID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Filters on batch_id; the query text starts with "where 0 = 0" so the criteria can be
    		// appended as extra conditions.
    		SelectionCriteria sc = new SelectionCriteria(); sc.addCondition("batch_id",1,batchID,9);
    		BigDecimal result = (BigDecimal)pdBatch.selectOneColumnGeneric(trans, "select status from batch where 0 = 0", sc);
    		// A missing batch or null status comes back as 0, so callers cannot tell "no row" from
    		// status 0.
    		return result == null ? 0 : result.intValue(); 
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }
    
    /**
     * Exceptions go to ExceptionHandlerServer; if handle returns instead of rethrowing, the caller
     * receives -999.
     */
    @Override
    public long getNextDeliveryDateAtOutscan(Customer customer, Batch batch) throws ServerArchipelException {
	  	Transaction trans = null;
	    try {
	      	trans = TransactionManager.getInstance().getTransaction(getSession()); 
	      	PWBProcedures pwbProcedures = new PWBProcedures(getSession());
	      	return ABSUtil.fromDateToLong(pwbProcedures.getNextDeliveryDateAtOutscan(trans, customer, batch, null));
	    } catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
	    finally { TransactionManager.getInstance().releaseTransaction(trans); } 
	    return -999;	    
    }
    
    /**
     * Loads the batch and the given customer, attaches the customer, then sets the route from
     * pwbService; the customer must be set before getRouteForBatch, which receives the batch.
     */
    @Override
    public Batch updateRouteForBatch(long batchID,long customerID) throws ServerArchipelException 
    {
    	Batch b = null;
    	Transaction trans = null;
        try 
        {
        	trans = TransactionManager.getInstance().getTransaction(getSession()); 
        	b = new Batch(batchID);
      	  	pdBatch.load(trans, b);
      	  	Customer cust = new Customer(customerID);
      	  	pdCustomer.load(trans,cust);
      	  	b.setCustomer(cust);
      	  	Route r = pwbService.getRouteForBatch(trans, b);
      	  	b.setRoute(r);
      	  	// Commit is only reached when every load and the route lookup succeed; on an exception
      	  	// the transaction is released uncommitted and b may be null or partly filled.
      	  	trans.commit();
        } 
        catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
        finally { TransactionManager.getInstance().releaseTransaction(trans); } 
        return b; 
    	
    }
    
    /**
     * Returns the note even when loading fails and the handler does not rethrow, so the caller may
     * get an object holding only its ID.
     */
    @Override
    public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException 
    {
    	Transaction trans = null;
        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        try 
        {
        	trans = TransactionManager.getInstance().getTransaction(getSession()); 
        	pdClientDeliveryNote.load(trans, cdn);
        	// Batch color and day are loaded only when the note has a batch; a note without a
        	// batch still gets its lines.
        	if (cdn.getBatch() != null)
        	{
        		pdBatchColor.load(trans, cdn.getBatch().getBatchColor());
        		pdDay.load(trans, cdn.getBatch().getDay());
        	}
        	// The lines are read through getAllClientDeliveryNoteLines with the note ID, outside
        	// the trans passed to the loads above.
        	cdn.setClientDeliveryNoteLines(getAllClientDeliveryNoteLines(cdn.getID()));
        } 
        catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
        finally { TransactionManager.getInstance().releaseTransaction(trans); } 
        return cdn; 
    	
    }
    
    @Override
    public void reopenPresortBatch(long batchID,int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
      	  	// Reopening calls closePresortBatch with the last flag true; the same data call
      	  	// handles both closing and reopening.
      	  	pdPresortBatch.closePresortBatch(trans, batchID, presortNumber, true);
    	  	trans.commit();
    	} 
    	catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }
    
    /**
     * Returns null when an exception is handled without rethrowing.
     */
    @Override
    public ArrayList getPresortBatchDetails(long batchID) throws ServerArchipelException 
    {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ArrayList a = pdPresortBatch.getPresortBatchDetails(trans, batchID);
    		trans.commit();
    		return a;
    	} 
    	catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    	return null;
    }
    
    /**
     * Returns -1 when an exception is handled without rethrowing.
     */
    @Override
    public long getUniquePresortBatch(long batchID,int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
     		return pdPresortBatch.getUniquePresortBatch(trans, batchID,presortNumber);
    	} catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    	return -1;
    }
    
    /**
     * Returns null when an exception is handled without rethrowing.
     */
    @Override
    public HashMap getWorkstationBoxPosition(long workstationID,int boxNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
     		return pdWorkstation.getWorkstationBoxPosition(trans, workstationID,boxNumber);
    	} catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    	return null;
    }
    
    /**
     * Handles a web scan of a unique residential item: stores a scan record of transaction type 6,
     * moves the item to the current stay, and returns a list whose element 0 is the DTO and
     * element 1 is the flag list.
     */
    @Override
    public ArrayList processURIScanFromWebAndGetURIAndFlags(long clientID,String scannedID, long languageID, String webUser) throws ServerArchipelException 
    {
	  	Transaction trans = null;
	    // One timestamp taken at entry serves as the last-stay date for this scan.
	    Date today = new Date(System.currentTimeMillis());
	    try 
	    {
	      	trans = TransactionManager.getInstance().getTransaction(getSession()); 
	      	long uniqueResidentialItemID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, scannedID);
	      	// Current stay ID comes from AppServer for the arguments 5 and 30 and the session
	      	// locale.
	      	long currentStayID = AppServer.getInstance().getStayID(5,30,getSession().getLocale());
	      	
	      	ArrayList<UniqueResidentialItemFlag> flagList = loadResidentialFlagsForWeb(uniqueResidentialItemID, languageID);
	      	ResidentialItemScan residentialItemScan = null;  
	      	UniqueResidentialItem urip = null;
	      	// Any failure inside this block is only logged; processing goes on with whatever urip
	      	// holds, so the DTO is still built and returned.
	      	try 
	      	{
	             urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
	             try 
	             {
	                // If the product row is missing, a fresh product object with only the ID
	                // replaces the partly filled one, so the base item load below starts clean.
	                pdUniqueResidentialItemProduct.load(trans, (UniqueResidentialItemProduct)urip,false);
	             }
	             catch (NoDataFoundException ndfe)
	             {
	              urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
	             }
	             try 
	             {
                    pdUniqueResidentialItem.load(trans, urip);
                    
                    // Order matters: the previous stay is saved as last stay before the current
                    // stay is set.
                    urip.setLastStay(urip.getStay());
                    urip.setStay(new Stay(currentStayID));
                    urip.setLastStayDate(new Timestamp(today.getTime()));
                    
                    // The scan is made from the item after its stay changed, so it records the new
                    // stay; its ID is set from the created row.
                    residentialItemScan = ((UniqueResidentialItemProduct)urip).makeScan(getSession().toUserSession(), new TransactionType(Long.parseLong("6")));
                    // The scan station holds at most 12 characters of the web user; longer names
                    // are cut, e.g. a 15-character user keeps its first 12.
                    residentialItemScan.setScanStation(webUser.length() > 12 ?  webUser.substring(0,12) :  webUser);
                    residentialItemScan.setID(pdResidentialItemScan.create(trans, residentialItemScan));
 
	                // The item is stored only after the scan row is created; if the item row is
	                // missing, neither the scan nor the store happen and only a log entry is
	                // written.
	                pdUniqueResidentialItem.store(trans, urip);            
	             }
	             catch (NoDataFoundException ndfe)
	             {
	               ExceptionHandlerServer.handleWithLogOnly(ndfe, "");
	             }
	             pdCustomer.load(trans, urip.getClient().getCustomer());
	        }
	        catch (Exception e)  { ExceptionHandlerServer.handleWithLogOnly(e, ""); } 	      	
		    ArrayList uniqueResidentialItemAndFlags = new ArrayList();
		    // If the item could not be loaded, residentialItemScan stays null and the scan date
		    // lookup below throws.
		    DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(urip.getID());
		    dto.setPrimaryID(urip.getPrimaryid());
		      
		    if (((UniqueResidentialItemProduct)urip).getProduct() != null)
		      dto.setProductDesc(((UniqueResidentialItemProduct)urip).getProduct().getDescription());
		    if (((UniqueResidentialItemProduct)urip).getFinishingMethod() != null) 
		      dto.setFinishingMethodDesc(((UniqueResidentialItemProduct)urip).getFinishingMethod().getDescription());
		    int flagCount = flagList.size();
		    // Exactly one flag shows its code and description; more than one shows the localized
		    // "Multiple" text as code with no description; none leaves the code null.
		    if (flagCount == 1) 
		    {
		      dto.setFlagCode((flagList.get(0)).getCode());
		      dto.setFlagDesc(flagList.get(0).getDescription());
		    } 
		    else if (flagCount > 1) 
		    {
		      dto.setFlagCode(getResourceBundle().getString("Multiple"));
		    } 
		    else 
		    {
		      dto.setFlagCode(null);
		    }
		    dto.setStayDesc(urip.getStay().getDescription());
		    dto.setLastInScanDate(urip.getLastInScanDate());
		    dto.setLastOutScanDate(urip.getLastOutScanDate());
		    if (((UniqueResidentialItemProduct)urip).getProduct() != null)
		      dto.setProductCode(((UniqueResidentialItemProduct)urip).getProduct().getCode());
		    
		    if (((UniqueResidentialItemProduct)urip).getSizeDefinition() != null)
		      dto.setSizeDefinitionDesc(((UniqueResidentialItemProduct)urip).getSizeDefinition().getDescription());
		      
		    dto.setNumberOfWashes(urip.getNumberOfWashes());
		    dto.setPrice(urip.getPrice());
		    
		    dto.setCurrency(urip.getClient().getCustomer().getCurrency().getCode());
		    
		    Color specificColor = ((UniqueResidentialItemProduct)urip).getSpecificColor();
		    WashingProcess specificWashingProcess = ((UniqueResidentialItemProduct)urip).getSpecificWashingProcess();
		    Product product = ((UniqueResidentialItemProduct)urip).getProduct();
		    Language language = new  Language (languageID);	    
		    // Color and washing process descriptions are set only when the item has a product.
		    // Each prefers the item's specific value in the given language, then the product's
		    // value in that language, then the product's default description.
		    if (product != null)
		    {
			    dto.setColorDesc((specificColor != null) ? 
			    		       (((specificColor.getDescription(language)).getDescription() != null) ? specificColor.getDescription(language).getDescription() :
				    		      (product.getColor() != null) ? product.getColor().getDescription(language).getDescription() : 
				    			  product.getColor().getDescription()):
				    		   ((product.getColor() != null && product.getColor().getDescription(language) != null) ?
				    	    		  product.getColor().getDescription(language).getDescription() : product.getColor().getDescription()));
			    dto.setWashingProcessDesc((specificWashingProcess != null && specificWashingProcess.getDescription(language) != null) ? 
			     		    (specificWashingProcess.getDescription(language).getDescription() != null) ? specificWashingProcess.getDescription(language).getDescription()  :  
				     		    (product.getWashingProcess() != null ? product.getWashingProcess().getDescription(language).getDescription() : 
				     			 product.getWashingProcess().getDescription()) :
				     			 (product.getWashingProcess() != null && product.getWashingProcess().getDescription(language) != null) ?	
				     			 product.getWashingProcess().getDescription(language).getDescription() : product.getWashingProcess().getDescription());
		    }
		    dto.setClientName(urip.getClient().getName());
		    dto.setRoomNumber(urip.getDepRoomNumber());
		    dto.setNumberOfRewashes(urip.getNumberOfRewashes());
		    dto.setAssignDate(((UniqueResidentialItemProduct)urip).getAssignDate());
		    dto.setScanDate(residentialItemScan.getScanTimestamp());
		    dto.setStayID(residentialItemScan.getStay().getID());
		    dto.setClientNumber(urip.getClient().getClientNumber());
		    dto.setRemark(urip.getRemark());
		    // Weeks in use is whole weeks since the assign date, e.g. 20 days gives 2.
		    dto.setWeeksInUse(ABSUtil.getDaysBetween(new Date(System.currentTimeMillis()), dto.getAssignDate()) / 7);
		    
		    uniqueResidentialItemAndFlags.add(dto);
		    uniqueResidentialItemAndFlags.add(flagList);
		    // Commit happens only after the DTO is built, so the scan row and stay change become
		    // permanent together.
		    trans.commit();
		    return uniqueResidentialItemAndFlags;
	      }
	      catch (ServerArchipelException e)  { ExceptionHandlerServer.handle(e);  }
	      finally { TransactionManager.getInstance().releaseTransaction(trans);  }
	      // Reached only when a ServerArchipelException is handled without rethrowing.
	      return null;        
	}
    
    @Override
    public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException {
        // Creates the item without a transaction from this manager, unlike the other methods.
        return pdUniqueResidentialItem.create(uri);
    }
    
    @Override
    public DTOCode getBatchLockedInfo() throws ServerArchipelException {
      return AppServer.getInstance().getBatchLockedInfo(getSession());
    }
    
    @Override
    public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
       		return pdClientDeliveryNote.existMultipleDeliveryDatesInBatch(trans, batchID); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
    }

    @Override
    public boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
      		return pdClient.clientsHaveSameDepartment(trans, cdnIDs); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
    }

	@Override
	public String getFMColor(long fmID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		return pdFinishingMethod.getFMColor(trans, fmID);}
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}
	
	@Override
    public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		return pdBatch.shouldPrintCustomerStickersForClientDeliveryNote(trans, batchID, deliveryNoteIDs); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}
	
	@Override
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		return pdUniqueResidentialItem.getAllResidentialSpecialScansForBatch(trans, batchID, outscan); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}
	
	@Override
	public ClientContactPerson getContactPersonForType(long clientID) throws ServerArchipelException {
	  	Transaction trans = null;
	  	ClientContactPerson clientContactPerson = null;
	  	try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        // -1 is passed as the contact type argument to the data call.
	        clientContactPerson = pdClientContactPerson.getContactPersonForType(trans, clientID, -1);
	  	} catch (Exception e) { ExceptionHandlerServer.handle(e); } 
	  	finally { TransactionManager.getInstance().releaseTransaction(trans); }	    
	  	return clientContactPerson;
	}
	
	@Override
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource) throws ServerArchipelException {
	  	Transaction trans = null;
	  	int noBoxes = 0;
	  	try {
	          trans = TransactionManager.getInstance().getTransaction(getSession());
	          // Screen source 0 counts notes without reservations plus reserved boxes; any other
	          // value counts all client delivery notes in the batch, with -1 passed as the last
	          // argument.
	          if (screenSource == 0) {
	        	  noBoxes = pdReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations(trans, batchID) +
	        			    pdReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch(trans, batchID); 
	          }
	          else {
	        	  noBoxes = pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(trans, batchID, -1);
	          }          
	  	} 
	  	finally { TransactionManager.getInstance().releaseTransaction(trans); }	    
	  	return noBoxes;
	}
	
	@Override
	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		return pdUniqueResidentialItem.existsResidentialSpecialScansForBatch(trans, batchID); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}
	
	/**
	 * Creates one client delivery note, with box number 0, per client for every customer that
	 * needs at least one box, all in one transaction; one commit after the loop means a failure
	 * for any client rolls back all of them.
	 */
	@Override 
    public void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> dtoToProcess) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
       	  	PWBProcedures pwbProcedures = new PWBProcedures(getSession());
    		Batch batch = new Batch(batchID);
    		pdBatch.loadInfo(trans, batch);
       		for (DTOCustomerSpecialScansOnBatch dtoCustomerSpecialScansOnBatch : dtoToProcess) {
				// Customers needing zero or fewer boxes are skipped whole, their clients included.
				if (dtoCustomerSpecialScansOnBatch.getNeededBoxes() > 0) {
	    			Customer customer = new Customer(dtoCustomerSpecialScansOnBatch.getID()); 
	    			pdCustomer.loadInfo(trans, customer);
	    			// Delivery days are loaded before the residential settings; both are set on
	    			// the customer ahead of note creation, which reads the presort setting.
	    			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
	    			customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
	    			pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
	    			for (Long clientID : dtoCustomerSpecialScansOnBatch.getClientsSpecialScans()) {
						Client client = pdClient.getClientByID(trans, clientID);
						// The client gets the loaded customer so note creation sees its settings
						// and delivery days.
						client.setCustomer(customer);
						ClientDeliveryNote cdn = pwbProcedures.createClientDeliveryNote(trans, batch, client, null, null, null, null,
								0.0, 0.0,0, null, null, null, 4,
			      	  	        customer.getCustomerResidentialSettings().isPresortCustomer(), false, false,
			      	  	        getSession().getCurrentBusinessUnit(), false);
						cdn.setBoxNumber(0);
						pdClientDeliveryNote.create(trans, cdn);
	    			}
				}
			}
    		trans.commit();
    	}
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}
	
	@Override
	public ArrayList<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException {
	  	Transaction trans = null;
	  	try {
	  		trans = TransactionManager.getInstance().getTransaction(getSession()); 
	  		return pdClient.getAllClientsForCustomer(trans, cust_id);
	  	} finally {
	  		TransactionManager.getInstance().releaseTransaction(trans);
	  	}
	}

}
