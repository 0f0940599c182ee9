package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDRaggedResidentialItem;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidItemImage;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

	private transient IPDClient pdClient;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDRaggedResidentialItem pdRaggedResidentialItem;
	private transient IPDUniqueResidItemImage pdUniqueResidItemImage;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDLabelPrinter pdLabelPrinter;
	private transient IPDLabelLayout pdLabelLayout;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDFlag pdFlag;

	
	/**
	 * Looks the code up as a unique residential item first and falls back to a ragged item only
	 * when that lookup returns -1. Any failure, including "not found", is only logged and yields
	 * null, so callers must handle a null result.
	 */
	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
    	Transaction trans = null;
    	long itemID = -1;
    	// Module and database settings are read once, before the transaction is opened, and apply
    	// to both item kinds below.
    	boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
    	boolean isOverAllUniqueGarmentID = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
    	boolean hasImageViewer = AppServer.getInstance().hasModule("IMAGEVIEWER");
    	
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		itemID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCodeStr);
    		if(itemID != -1){
        		UniqueResidentialItemProduct uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
    			// If product info cannot be loaded the item is rebuilt empty from its ID, so an
    			// item with no product assigned still loads through the base item fields.
    			try {
            		pdUniqueResidentialItemProduct.loadInfo(trans, uniqueResidentialItem, false);
					pdUniqueResidentialItemProduct.loadDetails(trans, uniqueResidentialItem);
				} catch (Exception e) {
					uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
				}
    			pdUniqueResidentialItem.load(trans, uniqueResidentialItem);
				ArrayList<UniqueResidentialItemFlag> activeAndNonActiveFlags = pdUniqueResidentialItemFlag.loadAllActiveAndNonActiveForUniqueItemResidentailScan(trans, uniqueResidentialItem.getID());
				if(activeAndNonActiveFlags != null){
					for(UniqueResidentialItemFlag f : activeAndNonActiveFlags)
						pdFlag.loadInfo(trans, f);
				}
				uniqueResidentialItem.setAllUniqueResidentialItemFlags(activeAndNonActiveFlags);
				pdClient.loadClientExtraInfoForMaintainScreen(trans, uniqueResidentialItem.getClient());
				ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(trans, itemID);
				uniqueResidentialItem.setClientDeliveryNoteLineScan(ls);
				// Business unit details and the internal processing unit are resolved only when
				// both the INTERNALCALC module and the overall unique garment ID setting are on;
				// without a product, the customer's PWB-level unit is used.
				if(hasInternalCalc && isOverAllUniqueGarmentID){
					uniqueResidentialItem.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, uniqueResidentialItem.getBusinessunit().getID()));
					if(uniqueResidentialItem.getProduct()!=null){
						uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalBUForProduct(trans, uniqueResidentialItem.getClient().getCustomer().getID(), uniqueResidentialItem.getProduct().getID()));
					}
					else{
						uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(trans, uniqueResidentialItem.getClient().getCustomer().getID()));
					}
				}
				if(hasImageViewer)
					uniqueResidentialItem.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(trans, uniqueResidentialItem.getID()));
				return uniqueResidentialItem;
    		}
    		else{
    			itemID = pdRaggedResidentialItem.getRaggedResidentialItemID(trans, idCodeStr);
        		if(itemID == -1)
        			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
        		RaggedResidentialItem raggedResidentialItem = new RaggedResidentialItem(itemID);
        		pdRaggedResidentialItem.load(trans, raggedResidentialItem);
        		pdClient.loadClientExtraInfoForMaintainScreen(trans, raggedResidentialItem.getClient());
        		// Production information is fetched through the unique item accessor even for a
        		// ragged item, using the ragged item's ID.
        		ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(trans, itemID);
        		raggedResidentialItem.setClientDeliveryNoteLineScan(ls);
        		if(hasInternalCalc && isOverAllUniqueGarmentID){
        			raggedResidentialItem.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, raggedResidentialItem.getBusinessunit().getID()));
        			if(raggedResidentialItem.getProduct()!=null){
        				raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalBUForProduct(trans, raggedResidentialItem.getClient().getCustomer().getID(), raggedResidentialItem.getProduct().getID()));
        			}
        			else{
        				raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(trans, raggedResidentialItem.getClient().getCustomer().getID()));
        			}
        		}
    			if(hasImageViewer)
    				raggedResidentialItem.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(trans, raggedResidentialItem.getID()));
        		return raggedResidentialItem;
    		}
    			
    	} catch (Exception ex) {
		    ExceptionHandlerServer.handleWithLogOnly(ex, ""); 
		    return null;
		} finally {
			// The transaction is released only when it was obtained; if getting it failed, trans
			// stays null.
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    
    public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdUniqueResidentialItem.getAllProductsPerCustomerForResidentialItems(trans, customerID);
    	} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    public ArrayList getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdUniqueResidentialItem.getAllProductsPerClientForResidentialItems(trans, clientID);
    	} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    
    /**
     * Creates "times" items by reusing the same object: each pass clears its ID, gives it a fresh
     * primary ID and inserts it, so every queue record refers to the same object whose fields end
     * up holding the last item created. All items, queue records and scans commit together or not
     * at all; on failure the result is null.
     */
    public ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		ArrayList posToPrint = new ArrayList();
    		ArrayList al = new ArrayList();
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		long clientDeliveryNoteID = -1;
            ClientDeliveryNote cdn = null;
    		Batch batch = null;
    		// One batch and one delivery note are shared by every item created in this call.
    		if (createClientDeliveryNote) {
    			batch = pwbService.getNextBatchForLabels(trans, urip.getBusinessunit().getID());
    			if (batch == null)
    				throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
                cdn = pwbService.getClientDeliveryNoteForLabels(trans, batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());                                
                clientDeliveryNoteID = cdn.getID();	
    		}    		
    		
    		LabelLayout codeLabelLayout= null;  		
    		LabelPrinter codeLabelPrinter= null; 
    		//WHEN A LABEL LAYOUT ID IS SENT
    		//IT IS USED INSTEAD OF THE CUSTOMER SETTINGS ONE
    		if(labelLayoutID>0){
    			codeLabelLayout = new LabelLayout(labelLayoutID);
    			pdLabelLayout.loadInfo(trans, codeLabelLayout);
    			
    			if(getSession().getWorkstation() == null)
        			throw new InvalidWorkstationException();
        		codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, codeLabelLayout.getID(), getSession().getWorkstation().getID());    		
    		}
    		
    		
    		
    		for(int i = 0; i < times; i++) {
    			// The business unit is reloaded on every pass so its code is current for
    			// generating the primary ID.
    			urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, urip.getBusinessunit().getID()));
    			String primaryID = scanService.generateIdCodeBU(trans, 5, urip.getBusinessunit().getID(), urip.getBusinessunit().getCode());
            	urip.setPrimaryid(primaryID);
            	urip.setID(-1);
            	urip.setID(pdUniqueResidentialItem.create(trans, urip));
            	al.clear();
            	al.add(urip);
            	for(int j = 0; j < al.size(); j++) 
            	{
            		UniqueResidentialItem uniqueItem = (UniqueResidentialItem)al.get(j);
            		
            		if(labelLayoutID<=0){
                		codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, uniqueItem.getID(), false);
                		// This path reads the workstation without the null check done for an
                		// explicit layout.
                		codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, codeLabelLayout.getID(), getSession().getWorkstation().getID());    		
                	}
            		
	        		posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(trans, uniqueItem, codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, false, userSaysToInvoice, userSaysToChargePatching));
	            	if(urip.getProduct()!=null){
	                	// A scan of transaction type "34" is recorded only for items with a
	                	// product; it carries the batch and note number only when a delivery note
	                	// was created.
	                	ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn!=null?cdn.getRoute():null, new TransactionType(AppServer.getInstance().getTransactionTypeID("34", getSession().getLocale())));
	            		if (createClientDeliveryNote) {
	    	                ris.setBatch(batch);
	    	                ris.setBatchNumber(batch.getBatchNumber());
	    	                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
	    	            }
	                    pdResidentialItemScan.create(trans, ris);
	            	}
            	} 
            }
            trans.commit();
            return posToPrint;
          
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (trans != null)  
                trans.rollback();
            return null;
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * Web variant: the printer comes from the caller, and a layout ID of -1 means the customer's
     * layout is used. It is resolved from the first item and then reused for the rest, because
     * labelLayoutID is overwritten.
     */
    public ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber) throws ServerArchipelException {
    	Transaction trans = null;
        ArrayList posToPrint = null;
    	try {
            // The business unit code is taken once from the incoming object and is not reloaded
            // per item.
            String BUCODE = urip.getBusinessunit().getCode();
    		posToPrint = new ArrayList();
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		long clientDeliveryNoteID = -1;
            ClientDeliveryNote cdn = null;
    		Batch batch = null;
    		if (createClientDeliveryNote) {
    			batch = pwbService.getNextBatchForLabels(trans, urip.getBusinessunit().getID());
    			if (batch == null)
    				throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
                cdn = pwbService.getClientDeliveryNoteForLabels(trans, batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
                clientDeliveryNoteID = cdn.getID();	
    		}    		
    		
    		LabelLayout codeLabelLayout= null;
    		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
    		pdLabelPrinter.load(labelPrinter);
    		
    		
    		
    		for(int i = 0; i < times; i++) {
    			String primaryID = scanService.generateIdCodeBU(trans, 5, urip.getBusinessunit().getID(), BUCODE);
    			urip.setPrimaryid(primaryID);
    			urip.setID(-1);
    			urip.setID(pdUniqueResidentialItem.create(trans, urip));            	
        		UniqueResidentialItem uniqueItem = urip;
        		
        		if(labelLayoutID==-1){
            		codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, uniqueItem.getID(), false);
            		labelLayoutID = codeLabelLayout.getID();
            	}
           		
        		posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecordFromWeb(trans, uniqueItem, labelPrinter.getID(), labelLayoutID, clientDeliveryNoteID, 1, stationNumber));
            	if(urip.getProduct()!=null){
                	ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn!=null?cdn.getRoute():null, new TransactionType(AppServer.getInstance().getTransactionTypeID("34", getSession().getLocale())));
            		if (createClientDeliveryNote) {
    	                ris.setBatch(batch);
    	                ris.setBatchNumber(batch.getBatchNumber());
    	                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
    	            }
                    pdResidentialItemScan.create(trans, ris);
            	}
            }
            trans.commit();
          
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (trans != null)  
                trans.rollback();
            return null;
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Returned only after a successful commit; the catch block returns null first.
        return posToPrint;

    }
    
    public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException {
    	Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Date today = new Date(System.currentTimeMillis());
            UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct)obj;

            // Reloaded separately so the stored product, size and finishing method can be compared
            // with the incoming values; a failed load is treated as "no product assigned yet",
            // which later selects create instead of store.
            UniqueResidentialItemProduct oldurip = new UniqueResidentialItemProduct(obj.getID());
            try {
            	pdUniqueResidentialItemProduct.loadInfo(trans, oldurip, false);
            } catch (Exception ex) {
                //if it fails, then product is null!
            	oldurip = null;
            }
            
            boolean productChanged = false;
            boolean sizeChanged = false;
            
            //from null to something means change
            if (oldurip == null) {
            	if (uri.getProduct() == null) productChanged = false;
            	else productChanged = true;
            	
            	if (uri.getSizeDefinition() == null) sizeChanged = false;
            	else sizeChanged = true;            	 
            } else {
            	// Assumes that when the old record loaded, its product and size definition are
            	// non-null; a loaded record with a null product or size would throw here and roll
            	// back the whole update.
            	if (uri.getProduct() == null) productChanged = true;  // from something to null means change
            	else productChanged = oldurip.getProduct().getID() != uri.getProduct().getID(); //else compare
            	
            	if (uri.getSizeDefinition() == null) sizeChanged = true; // from something to null means change
            	else sizeChanged = oldurip.getSizeDefinition().getID() != uri.getSizeDefinition().getID();
            }
            
            boolean updateClientDeliveryNoteLine = false;
            
            //if user not select product, size or finishing method then the delivery note line is not updated
            if (uri.getProduct() == null || uri.getSizeDefinition() == null || uri.getFinishingMethod()==null){
            	updateClientDeliveryNoteLine = false;
            }
            else {
            	if (productChanged || sizeChanged) updateClientDeliveryNoteLine = true; 
            	else{ 
            		if (oldurip != null)
            			//if product and size haven't changed, check by finishing method
            			updateClientDeliveryNoteLine = (oldurip.getFinishingMethod() != null)?uri.getFinishingMethod().getID() != oldurip.getFinishingMethod().getID():true;
            		else //if old unique item was null and new product is set, then update pdn
            			updateClientDeliveryNoteLine = true;
            	}
            }
            
            // The product row is written before the item row and before the production info
            // update, so the procedure that rebuilds the delivery note line sees the new
            // assignment in the same transaction.
            if (uri.getProduct() != null) {
            	if (oldurip == null) {
            		uri.setAssignDate(today);
            		pdUniqueResidentialItemProduct.create(trans, uri);
            	} else {
            		pdUniqueResidentialItemProduct.store(trans, uri);
            	}
            }
            
            uri.setLastChangeDate(today);
            
            // Status code "20" moves to "10" as soon as any of product, size or finishing method
            // is set; the previous status is kept as the last status before switching.
            if (uri.getStatus().getCode().equals("20") && (uri.getProduct() != null || uri.getSizeDefinition() != null || uri.getFinishingMethod()!=null)) {
            	//if item is assigned lets change status to IN CIRCULATION
            	Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UR", "10", getSession().getLocale()));
            	uri.setLastStatus(uri.getStatus());
            	uri.setStatus(statusInCirc);
            	uri.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
            }
            
                        
            pdUniqueResidentialItem.store(trans, uri);
            
            ClientDeliveryNoteLine cdnl = null;
            if (updateClientDeliveryNoteLine) {
            	PWBProcedures pwbProcedures = new PWBProcedures(getSession());
	            cdnl = pwbProcedures.updateProductionInfoForResidentialItem(trans, uri.getID(), uri.getProduct(), uri.getSizeDefinition(), uri.getFinishingMethod());
            }
            
            // A scan is recorded only when both product and size are set; product change takes
            // priority over size change when picking the transaction type, and "80" is used when
            // neither changed.
            if (uri.getProduct() != null && uri.getSizeDefinition() != null) {
            	long transactionTypeID = -1;
            	if (productChanged) transactionTypeID = AppServer.getInstance().getTransactionTypeID("81", getSession().getLocale());
            	else if (sizeChanged) transactionTypeID = AppServer.getInstance().getTransactionTypeID("82", getSession().getLocale());
            	else transactionTypeID = AppServer.getInstance().getTransactionTypeID("80", getSession().getLocale());
            	
            	ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
    			
            	if (cdnl != null) {
            		// Reads the batch before the null check on the delivery note two lines below,
            		// so a line without a delivery note throws here and the update rolls back.
            		scan.setBatchNumber(cdnl.getClientDeliveryNote().getBatch().getBatchNumber());
            		scan.setClientDeliveryNoteNumber((cdnl.getClientDeliveryNote() != null) ? Long.valueOf(cdnl.getClientDeliveryNote().getNoteNumber()) : null);
            		scan.setBatch(cdnl.getClientDeliveryNote().getBatch());
            		scan.setClientDeliveryNoteLine(cdnl);
            	} else {
            		scan.setBatchNumber(null);
            		scan.setClientDeliveryNoteNumber(null);
            		scan.setBatch(null);
            		scan.setClientDeliveryNoteLine(null);
            	}

            	pdResidentialItemScan.create(trans, scan);
            }

            // Everything above, including the scan row, is committed together; any failure rolls
            // back all writes and is reported through the exception handler instead of being
            // thrown to the caller.
            trans.commit();
        } catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
            if (trans != null)  
                trans.rollback();
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public ArrayList getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdUniqueResidentialItem.getAllFinishingMethods(trans, product_ID, sizeDefinition_ID, client_ID);
    	} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    
    /**
     * No catch block here, so errors reach the caller; the transaction is still released.
     */
    public ArrayList getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    			return pdUniqueResidentialItemFlag.loadAll(trans, uniqueResidentialItemID, justActive);
    		
    	} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    
    public boolean areFlagsForWebAvailable() throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdFlag.areFlagsForWebAvailable(trans);
    		
    	} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    
    /**
     * Stores the whole flag list in one transaction; a failure rolls it back and is reported
     * through the handler rather than thrown to the caller.
     */
    public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, ArrayList flags) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdUniqueResidentialItemFlag.storeAll(trans, uniqueResidentialItemID, flags);
    		trans.commit();
    	} catch (Exception e) {
    		if (trans != null)  
                trans.rollback();
    		ExceptionHandlerServer.handle(e);
    	} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }




}
