package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStandardLocationPerSize;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {
	
	private transient IPDStockRoom pdStockRoom;
	private transient IPDStockRoomLocation pdStockRoomLocation;
	private transient IPDStockQuantity pdStockQuantity;
	private transient IPDStockReservationPerGrade pdStockReservationPerGrade;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDReceiveInStockHistory pdReceiveInStockHistory;
	private transient IPDStandardLocationPerProduct pdStandardLocationPerProduct;
	private transient IPDStandardLocationPerSize	   pdStandardLocationPerSize;
	private transient IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private transient IPDPurchaseOrderLine pdPurchaseOrderLine;
	
	
	/**
	 * Errors are passed to the exception handler; if it returns without throwing, 0 is returned.
	 */
	public long getNUQuantityOnStock(long productID,
            long sizeID,
            long customerID,
            int priorityGrade,
            long unfinishedSizeID,
            boolean addAlternativeSizes,
            long stockroomId) throws ServerArchipelException{
		
    	Transaction trans = null;
		try{
            // Every method fetches a transaction for the current session and releases it in
            // finally so it is returned on all paths.
            trans =  TransactionManager.getInstance().getTransaction(getSession());
            return pdStockReservationPerGrade.getNUQuantityOnStock(trans, productID, sizeID, customerID, priorityGrade, unfinishedSizeID, addAlternativeSizes, stockroomId);
	    }catch(Exception e){
            ExceptionHandlerServer.handle(e);
	    }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return 0 ;
	}


		
	
	/**
	 * Returns null when the exception handler does not rethrow.
	 */
	public StockRoom getStockRoomWithHigherPriorityForWOL(long buID, long workOrderLineID)throws ServerArchipelException{
		
    	Transaction trans = null;
		try{
            trans =  TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getStockRoomWithHigherPriorityForWOL(trans, buID, workOrderLineID);
	    }catch(Exception e){
            ExceptionHandlerServer.handle(e);
	    }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return null;
	}
	
	/**
	 * The store-non-unique-per-location setting is read from the stock room service on every call
	 * and passed on to the lookup.
	 */
	public long getActualStock(long stockRoomID, 
							  long productID,
							  long sizeDefinitionID,
							  long qualityGradeID,
							  boolean onlyNotUnique )throws ServerArchipelException{
		
    	Transaction trans = null;
		try{
            trans =  TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getActualStock(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, stockRoomService.isStoreNonUniquePerLocation(), onlyNotUnique);
	    }catch(Exception e){
            ExceptionHandlerServer.handle(e);
	    }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return 0 ;		
	}


	
	/**
	 * No catch here, unlike the lookups above: exceptions reach the caller directly while the
	 * transaction is still released.
	 */
	public int getAvailableNUQuantityForWO(long workOrderLineID) throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getAvailableNUQuantityForWO (trans, workOrderLineID)	;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	/**
	 * True only when a stock quantity record exists and its real quantity minus reserved quantity
	 * is zero or less.
	 */
	public boolean stockReservationExists(long stockRoomID, 
										  long productID,
										  long sizeDefinitionID,
										  long qualityGradeID,
										  long relatedCustomerID,
										  boolean customerOwned,
										  boolean qtyWithModifications) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			try{ 
				int sumOfQtyRealMinusReserved = pdStockQuantity.getAvailableStockQuantityIfExists(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, true);
				// A record with zero or negative available quantity counts as an existing
				// reservation; a positive remainder means free stock, so false.
				if( sumOfQtyRealMinusReserved <=0 )return true;
			}catch(NoDataFoundException ndfe){
				// No stock quantity record at all means no reservation.
				return false;
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
		return false;
	}

	/**
	 * These combo lookups return null when the exception handler does not rethrow, so callers must
	 * handle a null list.
	 */
	public ArrayList getAllStockRoomsServiceOneBUForCombo(BusinessUnit bu) throws ServerArchipelException{
		
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsServiceOneBUForCombo(trans, bu);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;
	}
	
	public ArrayList getAllStockRoomsServicedByBUForCombo(BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsServicedByBUForCombo(trans, bu, serviceEmblems, fromWorkOrder);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
		
	}
	
	
	public ArrayList getAllStockRoomsManagedByBU(BusinessUnit bu) throws ServerArchipelException{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsManagedByBU(trans, bu);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}

	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(long userID) throws ServerArchipelException
	{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsServicedByUserGroupForCombo(trans, userID);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}
	
	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(long userID, BusinessUnit bu) throws ServerArchipelException
	{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsServicedByUserGroupForCombo(trans, userID, bu);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}

	
	public ArrayList getAllStockRoomsServicedByOrManagedByBU(long userID, BusinessUnit bu) throws ServerArchipelException{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsServicedByOrManagedByBU(trans, userID, bu);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;				
	}

	public ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(long userID, long stockRoomID) throws ServerArchipelException
	{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 ArrayList stockrooms = pdStockRoom.getAllStockRoomsServicedByUserGroupAndStockroomForCombo(trans, userID, stockRoomID);
			 return stockrooms;
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}
	
	
	
	public boolean areLocationsStillValid(SelectionCriteria sc, ArrayList alreadySelectedSRL) throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.areLocationsStillValid(trans, sc, alreadySelectedSRL)	;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
		
		
	}

	
	public ArrayList getSizesReserved(long stockRoomID, 
				  					  long productID, 
				  					  boolean customerOwned,
				  					  long customerID,
				  					  boolean storeNonUniqueLoc,
				  					  boolean notEmptyOnly)throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getSizesReserved(trans, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, notEmptyOnly);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	public ArrayList getSizesReserved(SelectionCriteria sc,
									   long stockRoomID, 
	  					  			   long productID, 
	  					  			   boolean customerOwned,
	  					  			   long customerID,
				  					   boolean storeNonUniqueLoc,
				  					   boolean notEmptyOnly)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getSizesReserved(trans, sc, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, notEmptyOnly);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	
	}

	
	public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.isPriorityFound(trans, workOrderLineID, priorityID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException{

		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.getHighestPriorityReserved(trans, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
		
	}

	
	public long getActualStockPerStandardLocation(long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException{
	
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getActualStockPerStandardLocation(trans, stockRoomLocationID, productID, customerOwned, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	

	}
	

	/**
	 * A standard location per product takes precedence over the stock type stored for the
	 * stockroom location; only the first such location is inspected.
	 */
	public String getStockType(long stockRoomLocationID) throws ServerArchipelException {
		
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			// first check if there is a standard location per product
			ArrayList stdLocations = pdStandardLocationPerProduct.loadAll(trans, stockRoomLocationID);
			if ( stdLocations != null && stdLocations.size()>0) {
				StandardLocationPerProduct loc = (StandardLocationPerProduct) stdLocations.get(0);
				// Encoding: empty for general stock, "N" plus the customer ID for non-owned stock
				// tied to a customer, "Y" plus the customer ID for customer-owned stock;
				// customer-owned without a customer also yields empty.
				if (!loc.isCustomerOwned() && loc.getCustomer() == null)
					return "";
				else if (!loc.isCustomerOwned() && loc.getCustomer() != null)
					return "N"+String.valueOf(loc.getCustomer().getID());
				else if (loc.isCustomerOwned() && loc.getCustomer() != null)
					return "Y"+String.valueOf(loc.getCustomer().getID());
				else
					return "";
			} else {
				// get the type of stock allowed for the stockroom location
				return pdStockRoom.getStockType(trans, stockRoomLocationID);
			}
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	
	/**
	 * Removes and commits in its own transaction; nothing else is written.
	 */
	public void deleteStandardLocationPerSize(long standardLocationPerProductID, long sizeID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			pdStandardLocationPerSize.remove(trans, standardLocationPerProductID, sizeID);
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	
	public ArrayList getAvailableStandardLocations(long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty) throws ServerArchipelException {
		
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAvailableStandardLocations(trans, stockRoomID, customerOwned, customerID, onlyEmpty);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	
	/**
	 * The list must not be null; the iterator call would fail before any change is made.
	 */
	public void storeAllStandardLocationsPerProduct(ArrayList locations) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			Iterator it = locations.iterator();
			while (it.hasNext()) {
				StandardLocationPerProduct loc = (StandardLocationPerProduct) it.next();
				// Only flags 'I' and 'D' are acted on; any other flag leaves the entry untouched,
				// and all changes commit together after the loop.
				if (loc.getDbFlag() == 'I')
					pdStandardLocationPerProduct.create(trans, loc);
				else if (loc.getDbFlag() == 'D') {
					pdStandardLocationPerProduct.remove(trans, loc.getID());
				}
			}
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * The removal is not guarded by canDeleteStockRoomSupplier here; callers must check first if
	 * that is required.
	 */
	public void deleteStockRoomSupplier(long stockroomID, long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoom.removeSupplier(trans, stockroomID, supplierID);
			// finally commit
			trans.commit();
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}
	
	
	public int canDeleteStockRoomSupplier(long stockRoomID, long supplierID) throws ServerArchipelException {
		// check whether the supplier can be deleted from the stockroom
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.canDeleteStockRoomSupplier(trans, stockRoomID, supplierID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	
	/**
	 * The whole list of items is updated and committed as one unit.
	 */
	public void updateStockDefinitionItems( long supplierID, ArrayList stockdefinitionItems) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.updateStockDefinitionItems(trans, supplierID, stockdefinitionItems);
			// finally commit
			trans.commit();
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	
	public ArrayList getStockRoomSuppliersPerProduct(long stockRoomID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getStockRoomSuppliersPerProduct(trans, stockRoomID, productID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
		
	}
	
	public ArrayList getStockRoomPurchaseOrders(long stockDefinitionPerItemID, long customerID, boolean onlyInProgress) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderHeader.getStockRoomCollection(trans, stockDefinitionPerItemID, customerID, onlyInProgress);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}
	
	
	/**
	 * Inserts in one transaction and returns the list produced by the stock room service; nothing
	 * is returned if the commit fails.
	 */
	public ArrayList<Long> insertStockDefinitionPerItems(ArrayList stockdefinitions) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList<Long> stockDefintionPerItemList= null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			stockDefintionPerItemList = stockRoomService.insertStockDefinitionPerItems(trans, stockdefinitions);
			trans.commit();
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
		return stockDefintionPerItemList;
	}
	
	/**
	 * Runs without a transaction from this manager, unlike the other lookups.
	 */
	public ArrayList<ReceiveInStockHistory> getAllReceiveInStockHistorys(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdReceiveInStockHistory.getCollection(sc);
	}

	/**
	 * Validates and/or receives the given ID codes into stock for a purchase order line.
	 * @param validate whether each ID code is validated first
	 * @param process whether the (valid) ID codes are received into stock
	 * @return the validation results, or null when an error occurred
	 * @throws ServerArchipelException
	 */
	public ArrayList receiveIdCodesIntoStockPO(boolean forUnique,
											   boolean isGenerate,
											   long stockRoomID,
											   long productID,
											   long sizeDefinitionID,
											   long qualityGradeID, 
											   long reasonCodeID,
											   boolean customerOwned,
											   long customerID,
											   ArrayList stockRoomLocations,
										 	   ArrayList quantities,
										 	   boolean isTemporaryID,
										 	   LabelLayout labelLayout,
										 	   long supplierID,
										 	   boolean recordPasiveStock,
										 	   long purchaseOrderID,
										 	   long lineID,
										 	   boolean isUpdatingTransferStock,
										 	   String lotNumber,
										 	   ArrayList<String> idCodesList, boolean validate, boolean process)throws ServerArchipelException{	
		
		ArrayList<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
		MultiReadDirectIssuePoolBatchContents validatedItem = null;
		Transaction trans = null;
		try {
			
	        trans =  TransactionManager.getInstance().getTransaction( getSession());
			// Looked up once before the loop because the line's uniqueness is the same for every
			// ID code.
			boolean isPOLunique = pdPurchaseOrderLine.isPOlineUnique(trans, lineID);
			
			for(String IDCode : idCodesList){
				
				if(validate) {
					
					validatedItem = new MultiReadDirectIssuePoolBatchContents();
					validatedItem.setIDCode(IDCode);
					// An ID code is valid only when no unique item with that code already exists
					// in the current business unit.
					validatedItem.setValidatedOK(!scanService.uniqueItemExists(trans,  IDCode,  getSession().getCurrentBusinessUnit().getID(), false));
					if(!validatedItem.isValidatedOK())
						validatedItem.setErrorMessage("IDCodeAlreadyExists");
					
					// The transfer check runs only after the existence check passed, so an item
					// carries at most one error message, the first failure found.
					if (validatedItem.isValidatedOK()) {
						if(isUpdatingTransferStock){
							// A purchase order line that is not unique accepts any code here; only
							// a unique line requires the code to be valid for transfer against
							// this purchase order.
							validatedItem.setValidatedOK(!isPOLunique || scanService.isValidForStockTransfer(trans, purchaseOrderID, IDCode));					
							if(!validatedItem.isValidatedOK())
								validatedItem.setErrorMessage("IDCodeNotForThisPO");
						}
					}
					validated.add(validatedItem);
				}
				
				// Without validation every ID code is received; with it only codes that passed
				// both checks are received, so one bad code does not stop the others in the same
				// transaction.
				if (process && (!validate || ( validatedItem != null && validatedItem.isValidatedOK())) )	{	
					stockRoomService.receiveItemIntoStockPO(trans, forUnique, false, IDCode, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, 
							reasonCodeID, customerOwned, customerID, stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, 
							recordPasiveStock, purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, null, false);
				}
			}
			trans.commit();
		
		} catch(Exception ex){
			// Any failure rolls back the whole batch, so either all processed codes are received
			// or none are, and null is returned instead of the partial validation list.
			if(trans != null)trans.rollback();
            ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			if(trans != null)TransactionManager.getInstance().releaseTransaction(trans);
		}
		return validated;
	}
	

	/**
	 * Receives every ID code without validation, reporting progress through the callback, and
	 * returns the combined list collected from each receive call for printing.
	 */
	public ArrayList receiveIdCodesIntoStockPO(CallbackObject pl, 
											   boolean forUnique,
											   boolean isGenerate,
											   long stockRoomID,
											   long productID,
											   long sizeDefinitionID,
											   long qualityGradeID, 
											   long reasonCodeID,
											   boolean customerOwned,
											   long customerID,
											   ArrayList stockRoomLocations,
										 	   ArrayList quantities,
										 	   boolean isTemporaryID,
										 	   LabelLayout labelLayout,
										 	   long supplierID,
										 	   boolean recordPasiveStock,
										 	   long purchaseOrderID,
										 	   long lineID,
										 	   boolean isUpdatingTransferStock,
										 	   String lotNumber,
										 	   ArrayList<String> idCodesList)throws ServerArchipelException{	
		
    	Transaction trans = null;		
    	ArrayList posToPrint = new ArrayList();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(idCodesList.size());
			int nrRec = 0; 
			ArrayList list = null;
			for(int i = 0; i < idCodesList.size(); i++){
				String IDCode = idCodesList.get(i);
				list = stockRoomService.receiveItemIntoStockPO(trans, forUnique, false, IDCode, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, 
						reasonCodeID, customerOwned, customerID, stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, 
						recordPasiveStock, purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, null, false);
				posToPrint.addAll(list);
				
				proxyPL.setMessage("IDcode " + IDCode);
                proxyPL.incrementBar();
                // commit in batches
                if(nrRec++ == 500) {
                	trans.commit();
                	nrRec = 0;
                }
			}
			trans.commit();
            proxyPL.setMessage(" Process finished successfully.  ");
            proxyPL.endProcess(getSession());
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any failure the caller gets null rather than the partial print list, although
			// earlier batches may already be committed.
			posToPrint = null;
        } finally{
        	// The rollback always runs, even after a successful commit; with nothing pending it
        	// only discards work not yet committed, so a failure mid-loop drops just the current
        	// batch.
        	if(trans != null)
        		trans.rollback();
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
		return posToPrint;
	}

}
