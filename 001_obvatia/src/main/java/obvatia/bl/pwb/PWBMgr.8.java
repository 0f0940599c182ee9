package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDTouchScreenPage;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr{
	private transient IPDClient pdClient;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDCustomer pdCustomer;
	private transient IPDTouchScreenPage pdTouchScreenPage;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;	
	private transient IPDBatch pdBatch;
	private transient IPDProduct pdProduct;
	private transient IPDClientInvoiceCategory pdClientInvoiceCategory;
	private transient IPDProductListPerCustomer pDProductListPerCustomer;
	private transient IPDDeliveryHistory pdDeliveryHistory;
	private transient IPDWeighingHistory pdWeighingHistory;	
	
	/**
	 * Returns the number of delivery notes in the batch
	 * @param batchID		ID of the batch
	 * @throws ServerArchipelException
	 */
	public int getCountDelNote(long batchID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBatch.getCountDelNote(trans, batchID); 				
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Returns true if there is delivery history for the invoice line ID
	 * @param invoiceLine		ID of the invoice line
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.existsDeliveryHistory(trans, invoiceLine); 				
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}
		
	/**
	 * Retrieves a client delivery note (any) from the batch
	 * @param customerID	ID of the customer
	 * @param batchID		ID of the batch
	 * @throws ServerArchipelException
	 */
	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// -1 is passed as the last argument of the lookup.
			return pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(trans, customerID, batchID, -1); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	/**
	 * Returns the batch another session added, as kept by the application server.
	 */
	public Batch getAddedBatch() throws ServerArchipelException {
		return AppServer.getInstance().getAddedBatchByAnotherSession(getSession());
	}
	
	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException {
		return AppServer.getInstance().getAddedBatchByAnotherSession(getSession(), forBulkMaster);
	}	
	
	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException {
		AppServer.getInstance().setAddedBatch(getSession(), b, mb);
	}
	
	/**
	 * Asks whether adding to this master batch is locked for this session.
	 */
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException {
		return AppServer.getInstance().isBatchAddLocked(masterBatch, getSession());
	}
	
	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException {
		AppServer.getInstance().setBatchAddLocked(getSession(), masterBatch, lock);
	}
		
	/**
	 * Adds unique residential item and returns the ID of the newly created label as output
	 * If necessary, generates the client delivery note
	 * @param urip							Urip object, not saved yet
	 * @param generateClientDeliveryNote	true = check client delivery note existence, and generate if necessary.
	 *  									the created delivery note ID is not returned, use only to put the label in the batch
	 * 	@param labelLayoutID				ID of the label layout
	 * @throws ServerArchipelException
	 *  
	 */
	public long addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip, boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException {
		
		// Stays -1 if the item cannot be created, and that is what the caller receives on failure.
		long id = -1;		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			id = pdUniqueResidentialItem.create(trans, urip);
			urip.setID(id);
			
			long clientDeliveryNoteID = -1;			
			// The new note's ID is only passed to the label reprint so the label lands in the
			// batch; it is not returned.
			if (generateClientDeliveryNote){				
				//check client delivery note existence and generate if necessary
				Batch batch = pwbService.getNextBatchForLabels(trans, urip.getBusinessunit().getID());
				// Without a batch for labels the whole call fails and the created item is rolled
				// back.
				if (batch == null){			
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}else{				
					ClientDeliveryNote cdn = pwbService.getClientDeliveryNoteForLabels(trans, batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());												
					clientDeliveryNoteID = cdn.getID();				
				}				
			}							
			
			ArrayList al = new ArrayList();
			al.add(urip);				
			// A note ID of -1 is passed when no note was requested.
			pwbService.reprintLabels(trans, al, getSession().getWorkstation().getID(), clientDeliveryNoteID, labelLayoutID);			
					
			trans.commit();
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			if (trans != null){
				trans.rollback();
			}
			return id;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
		return id;			
	}
	
	
	/**
	 * Adds client delivery note lines for counting. If the note already exists,
	 * its timestamp is checked first.
	 * @param customerID	ID of the customer
	 * @param clientId		ID of the client
	 * @throws ServerArchipelException
	 */
	public ArrayList addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Timestamp cdnTimestamp, long deliveryDate) throws ServerArchipelException{		
		ArrayList data = null;		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// A positive ID means an existing note: its timestamp is checked and the record locked
			// before lines are added, so a concurrent change ends the call instead of adding
			// lines.
			if (clientDeliveryNoteID > 0){
				try{
					ClientDeliveryNote cn = new ClientDeliveryNote(clientDeliveryNoteID);
					cn.setTimestamp(cdnTimestamp);
					pdClientDeliveryNote.checkTimestamp(trans, cn); //check the time stamp, update it if necessary and lock the record		
				}catch(RecordChangedException ex){
					// Rethrown with the lock message for the user, keeping the update info of the
					// original exception.
					throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle("PWB_Res").getString("ClientDeliveryNote_is_locked"));
				}
			}
						
			data = pdClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting(trans, customerID, clientId, clientDeliveryNoteID, ABSUtil.fromLongToDate(deliveryDate));
			
			// Commits only when an existing note was checked; for a new note (0 or less) the
			// transaction is released without commit.
			if (clientDeliveryNoteID > 0){
				trans.commit();
			}					
						
		}finally{			
			TransactionManager.getInstance().releaseTransaction(trans);
		}					
		return data;
	}
	
	/**
	 * Checks the export path for the LCT sort
	 * @param path
	 * @throws ServerArchipelException
	 */	
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException{
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		return pwbProcedures.checkExportPathForLCTSort(path);
	}	
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException{
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		pwbProcedures.exportLCTSort(po, path, charset);
	}
	public void deleteOldLCTFiles(File parent) throws ServerArchipelException{
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		pwbProcedures.deleteFiles(parent);
	}
	
	/**
	 * Checks if there is a client delivery note in the batch
	 * with another delivery date than the minimum.
	 * @param batchId
	 * @throws ServerArchipelException
	 */
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.getChangeDelDateInBatch(trans, batchId);				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Moves the delivery notes of the batch to a new delivery date and books
	 * the delivery and weighing history of closed notes onto that date.
	 */
	public void updateDelDateInBatch(long batchID, long date, ArrayList<Long> selCDNIDs) throws ServerArchipelException{
		// Writes everything in one transaction, committed once at the end; a failure releases it
		// without commit, so no history or date change from a partial run is kept.
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			ArrayList<DTOClientDeliveryNote> list = pdClientDeliveryNote.getClientDelNotesInBatch(trans, batchID);
						
			int isResidentOrPrivatePerson = 0;
			Customer cust=null;

			Date dhDate=null;
			Date newDate = ABSUtil.fromLongToDate(date);		
			int clientInvoicedBasedOn = AppServer.getIntSettingValue("CLIENTINVOICEDBASEDON");
			boolean pwbScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = null;
			if (pwbScanByRoute){
				clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
			}
			if (list != null){	
				Set<Long> rdnSet = new HashSet<Long>();					
				for (int i=0;i<list.size();i++){
					DTOClientDeliveryNote note = (DTOClientDeliveryNote)list.get(i);
					cust = new Customer(note.getCustomerID());
					pdCustomer.loadInfo(trans, cust);
															
					// Only closed notes have booked delivery and weighing history, so only they
					// have history to move; open notes get only the date or route update below.
					if (note.getClosingDate() != null){
						// Setting 0 books history on the note's delivery date, any other value on
						// the batch date; the same setting picks out-quantities or in-quantities
						// further down.
						if (clientInvoicedBasedOn == 0) 
							dhDate = note.getDeliveryDate();
						else 
							dhDate = note.getBatchDate();
													
						// 1 and 2 call different history updates for the client; any other value
						// leaves client-level history untouched.
						isResidentOrPrivatePerson = pdClient.isClientResidentOrPrivatePerson(trans, note.getClientID());
						if(isResidentOrPrivatePerson == 1){
							pdDeliveryHistory.updateForClientDeliveryNotesClientResident(trans, note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
							// Weighing history is moved only when the note has a weighing category
							// and a non-zero gross weight; the same test guards the customer-level
							// weighing booking below.
							if(note.getWeighingCategoryID() >0 && note.getGrossWeight()!= 0)									
								pdWeighingHistory.updateWeighingHistoryForClientResident(trans, note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}else if (isResidentOrPrivatePerson == 2){
							pdDeliveryHistory.updateForClientDeliveryNotesClientPrivatePerson(trans, note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
							if(note.getWeighingCategoryID() >0 && note.getGrossWeight()!= 0)									
								pdWeighingHistory.updateWeighingHistoryForClientPrivatePerson(trans, note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}

						DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, note.getID());
						DeliveryHistory dh = null;
						
						for (int j=0;j<note.getNoteLines().size();j++){
							ClientDeliveryNoteLine line = (ClientDeliveryNoteLine)note.getNoteLines().get(j);																							
							pdProduct.loadInfo(trans, line.getProduct());
							// Looks up the row on the new date for this customer, department,
							// distribution point, product, size, finishing method and process
							// unit; pack products use indication 3, others 1, and new rows are
							// given the same indication.
							dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans, 
									note.getCustomerID(), 
									dp.getDepartment().getID(), 
									dp.getID(), 
									line.getProduct().getID(), 
									line.getSizeDefinition().getID(), 
									line.getFinishingMethod().getID(), 
									newDate, 
									note.getProcessBussinesUnitID(), 
									line.getProduct().getID(),
									line.getProduct().isPack() ? (short) 3 : (short) 1);				
														
							// No row yet on the new date, so one is created with this line's
							// quantity; ordered amount starts at 0 because only deliveries are
							// booked here.
							if (dh == null){
								long parentID = pdProduct.getParentProductId(trans, line.getProduct().getID());
								dh = new DeliveryHistory();						
								dh.setCustomerLink(new CustomerLink(note.getCustomerID()));
								dh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
								dh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
								dh.setProductLink(new ProductLink(line.getProduct().getID()));
								dh.setParentPackProductID(line.getProduct().getID());
								dh.setParentProductID(parentID);
								dh.setSizeDefinitionLink(new SizeDefinitionLink(line.getSizeDefinition().getID()));
								dh.setFinishingMethod(new FinishingMethod(line.getFinishingMethod().getID()));													
								dh.setCurrency(new Currency(cust.getCurrency().getID()));
								dh.setDeliveryDate(newDate);
								// Day, week and year are derived from the new date so that the
								// row's calendar fields match its delivery date.
								dh.setDayNumber(ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
								dh.setWeek(ABSUtil.getWeekNumber(dh.getDeliveryDate()));
								dh.setYear(ABSUtil.getYearNumberOfWeek(dh.getDeliveryDate()));											
								dh.setAmountOrdered(0);
								if (clientInvoicedBasedOn == 0) 
									dh.setAmountDelivered(line.getQtyScannedOut()+ line.getQtyCountedOut());
								else 
									dh.setAmountDelivered(line.getQtyScannedIn()+ line.getQtyCountedIn());										
								
								if (line.getProduct().isPack())
									dh.setPackIndication((short) 3);
								else
									dh.setPackIndication((short) 1);	
								dh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));	
								// A note without an invoice unit (0 or less) takes the one the
								// product lookup returns for this customer and product.
								if (note.getInvoiceBussinesUnitID() > 0){
									dh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID()));
								}
								else{
									dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, note.getCustomerID(), line.getProduct().getID()));
								}
								pdDeliveryHistory.create(trans, dh);
							}else{ 
								// An existing row on the new date gets this line's quantity added,
								// so several lines or notes can fold into one row; e.g. 10 already
								// booked plus 3 scanned and 1 counted gives 14.
								if (clientInvoicedBasedOn == 0) 
									dh.setAmountDelivered(dh.getAmountDelivered()+ line.getQtyScannedOut()+ line.getQtyCountedOut());
								else 
									dh.setAmountDelivered(dh.getAmountDelivered()+ line.getQtyScannedIn()+ line.getQtyCountedIn());												
								pdDeliveryHistory.store(trans,dh);
							}		
							// This sits inside the line loop, so a note with several lines adds
							// its weight once per line.
							if(note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0){
							WeighingHistory wh = (WeighingHistory)pdWeighingHistory.getUnique(trans, note.getCustomerID(), dp.getDepartment().getID(), dp.getID(), note.getWeighingCategoryID(), newDate, note.getProcessBussinesUnitID());
								if (wh == null){	
									wh = new WeighingHistory();
									wh.setCustomerLink(new CustomerLink(note.getCustomerID()));
									wh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
									wh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
									wh.setWeighingCategoryLink(new WeighingCategoryLink(note.getWeighingCategoryID()));
									wh.setWeighingDate(newDate);
									wh.setDayNumber(ABSUtil.getABSDayOfWeek(wh.getWeighingDate()));
									wh.setWeek(ABSUtil.getWeekNumber(wh.getWeighingDate()));
									wh.setYear(ABSUtil.getYearNumberOfWeek(wh.getWeighingDate()));
									
									// Soil weight is gross minus tare, e.g. 120.5 - 20.5 = 100.0;
									// clean weight starts at 0.
									wh.setSoilWeight(note.getGrossWeight()- note.getTareWeight());
									wh.setCleanWeight(0.0d);		
									wh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));	
									// Falls back to the process unit when the note has no invoice
									// unit.
									wh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID() > 0 ? note.getInvoiceBussinesUnitID() : note.getProcessBussinesUnitID()));	
									pdWeighingHistory.create(trans, wh);			
								}else{
									 // Adds this note's net weight to the weight already booked on
									 // the new date.
									 wh.setSoilWeight(wh.getSoilWeight()+ note.getGrossWeight()- note.getTareWeight());												
									 pdWeighingHistory.store(trans, wh);
								}
							}
						}
					}
					// With route scanning, a null selection updates every note in the batch,
					// otherwise only the selected IDs; rdnSet is shared across all notes of the
					// loop.
					if (pwbScanByRoute && ((selCDNIDs == null) || (selCDNIDs.contains(note.getID())))){
						clientDeliveryNoteProcessing.updateDeliveryDateAndRouteInfoOnCDN(trans, note.getID(), 
								newDate, cust.getID(), note.getClientID(), note.getProcessBussinesUnitID(), 
								note.getPackingNoteID(), rdnSet, false, true, null);
					}								
				}
			}		
			// Without route scanning, the whole batch is moved with one update; with it, only the
			// per-note updates above change the date.
			if (!pwbScanByRoute){
				pdClientDeliveryNote.updateDelDateInBatch(trans, batchID, newDate);
			}
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	public long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The earliest delivery date of the batch, converted to the long form the other date
			// methods take.
			return ABSUtil.fromDateToLong(pdClientDeliveryNote.getMinDeliveryDateInBatch(trans, batchID));				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	

	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdTouchScreenPage.existsTouchScreenPageForApplication(trans, application_id);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.existsURIForCustomerScreenOutscan(trans, customer_id, mode);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException{
		// Without the FAKT module, free labels never apply and the database is not queried.
		boolean hasModuleFakt = AppServer.getInstance().hasModule("FAKT");
		if (!hasModuleFakt) return false;
		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());		
			Client client = pdClient.getClientByID(trans, clientID);
			// A missing client or one without billing info has no free labels.
			if ((client == null) || (client.getBillingInfo() == null)) return false;			
										
			pdClient.loadDetails(trans, client);			
			// True when more than zero labels are free of charge after the details are loaded.
			return (client.getBillingInfo().getLabelsFreeOfCharge() > 0);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getClientSameShortCountCode(trans, customerID, clientID, shortCountCode);	
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Start: LTXSortingMethod
	public ArrayList getAllLTXSortingMethods(SelectionCriteria sc) throws Exception {
		return genericGetAll(sc, LTXSortingMethod.class);
	}
	
    public PersistentObject getLTXSortingMethod(long id) throws Exception {
    	return genericLoad(id, LTXSortingMethod.class);
    }	
    
    public long addLTXSortingMethod(PersistentObject obj) throws Exception {
    	return genericCreate(obj);
	}
    
    public void updateLTXSortingMethod(PersistentObject obj) throws Exception {    	
    	genericUpdate(obj);
	}
    
    public void deleteLTXSortingMethod(long id) throws Exception {
    	genericDelete(id, LTXSortingMethod.class);
	}
    // Stop: LTXSortingMethod
	
	// Start: ClientInvoiceCategory
    public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientInvoiceCategory.getAllClientInvoiceCategoryForWeb(trans, customerID, onlyDefault);				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	// Stop: ClientInvoiceCategory
    
	// Start: ProductListPerCustomer
    public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getClientForExactMatchingShortCode(trans, customerID, code); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    public ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllClientsForShortCode(trans, customerID, code, showParticipantsOnly); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}    	
    }    
    public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pDProductListPerCustomer.getPSFMForExactMatchingShortCode(trans, customerID, shortCode); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}  
    }   
    public ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pDProductListPerCustomer.getAllPSFMForShortCode(trans, customerID, shortCode);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}  
    }
    // Stop: ProductListPerCustomer					
}
