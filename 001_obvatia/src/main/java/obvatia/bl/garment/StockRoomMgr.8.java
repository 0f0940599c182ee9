package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Country;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.garment.GeneratePurchaseOrdersFromPurchaseRequisitions;
import obvatia.dal.garment.IPDBackOrderAllocationWOL;
import obvatia.dal.garment.IPDInternalSupplyChain;
import obvatia.dal.garment.IPDOOSAction;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDPOLineConfirmation;
import obvatia.dal.garment.IPDPurchaseOrderApproval;
import obvatia.dal.garment.IPDPurchaseOrderStockTransaction;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.PurchaseRequisitionProcessing;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr{
	
	private transient IPDStockRoom pdStockRoom;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDSupplier pdSupplier;
	private transient IPDInternalSupplyChain pdInternalSupplyChain;
	private transient IPDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDOOSAction pdOOSAction;
	private transient IPDPurchaseOrderStockTransaction pdPurchaseOrderStockTransaction;
	private transient IPDEmployee pdEmployee;
	private transient IPDPurchaseOrderApproval pdPurchaseOrderApproval;
	private transient IPDOrderPriority pdOrderPriority;
	private transient IPDCountry pdCountry;
	private transient IPDPOLineConfirmation pdPOLineConfirmation;
	
	/**
	 * Returns the quantity pickable for a customer-related work order line: the summed
	 * reservations plus, when advanced purchasing is on, the back-order allocation. It reads only
	 * and never commits; the transaction is released in every case.
	 */
	public long getQuantityPickableForCustomerRelatedWOL(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID, boolean nonUnique) throws ServerArchipelException {
		Transaction trans = null;
		long availableStock = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A null or empty result leaves the reservation total at 0.
			ArrayList result = pdWorkOrderLine.getReservationsPerWorkOrderLine(trans,workOrderLineID,billToCustomerRelated,customerID,stockRoomService.isStoreNonUniquePerLocation(), productID, sizeID);
			
	        if (result!=null){
	        	if (result.size()>0){
	        		//sum the quantities of all reservations
					Iterator it = result.iterator();
		            while (it.hasNext()){
		            	ArrayList record = (ArrayList)it.next();
		            	// Each record is a reservation row read by position: index 12 is always
		            	// added, and index 2 is added too unless only non-unique stock is wanted.
		            	// Adding a column to the query before index 12 would shift these indexes
		            	// and change the total.
		            	availableStock+=nonUnique?(Long)record.get(12):((Long)record.get(2))+((Long)record.get(12));
		            }
	        	}
	        }
	        boolean hasADVANCEDPURCHASING = false;
	        try{
	        	// If the module check fails for any reason, for example when the session has no
	        	// current business unit, it is logged and treated as off. The reservation total is
	        	// then returned without the allocation part.
	        	hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
	        }
	        catch(Exception ex) { hasADVANCEDPURCHASING=false; ExceptionHandlerServer.handleWithLogOnly(ex,""); }
	       	if(hasADVANCEDPURCHASING) {
	       		ArrayList<Long> allocatedQuantities = pdBackOrderAllocationWOL.getAllocatedQuantityForWOL(trans, workOrderLineID,nonUnique);
				if(allocatedQuantities!=null && allocatedQuantities.size()>0){
					// For a customer-related line the back-order allocation is added to the
					// reservations, because allocated stock is already held for this line. Index 1
					// is read only when nonUnique is false, so a list of one element is enough in
					// the non-unique case.
					availableStock+=nonUnique?allocatedQuantities.get(0):allocatedQuantities.get(0)+allocatedQuantities.get(1);
		        }
	       	}	
	        return availableStock;
		} 
		finally {
        	 TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/** Compute Quantity Pickable for Work Order Line **/
	public long getQuantityPickableForWOL(long wolID,long customerID,boolean customerOwned,long productID,long sizeDefinitionID,int priority,boolean onlyNonUnique,boolean addModif, long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException{
		Transaction trans = null;
		long availableStock=0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Available stock is computed by a helper and not read through trans. Only the
			// allocation lookup below uses the transaction opened here.
			availableStock = getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique,addModif,debtorOrMasterAccountID,isBillToCustomer, prefferedStockroomID, woForWearers);
				
			//check if advanced purchasing module is on
			boolean hasADVANCEDPURCHASING = false;
	        try{
	        	hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
	        }
	        catch(Exception ex) { hasADVANCEDPURCHASING=false; ExceptionHandlerServer.handleWithLogOnly(ex,""); }
	       	if(hasADVANCEDPURCHASING) {
	       		ArrayList<Long> allocatedQuantities = pdBackOrderAllocationWOL.getAllocatedQuantityForWOL(trans, wolID,onlyNonUnique);
				if(allocatedQuantities!=null && allocatedQuantities.size()>0){
		        	//the quantity pickable is just the quantity minus the allocated quantity
					availableStock-=allocatedQuantities.get(0)+allocatedQuantities.get(1);
				}
	       	}	
	        	
	        return availableStock;
		} 
		finally {
        	 TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** Get ALL STOCKROOMS  in a plant for a stock room manager **/
	@SuppressWarnings({ "rawtypes" })
	public ArrayList getAllStockRoomsManagedByPlant(long plant_id)
			throws ServerArchipelException {
		ArrayList stockrooms = new ArrayList();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			ArrayList dataArray = pdBusinessUnit.getAllBusinessUnitsOfPlant(
					trans, plant_id);
			Iterator it = dataArray.iterator();
			while (it.hasNext()) {
				BusinessUnit bu = (BusinessUnit) it.next();
				// Only business units whose plant matches plant_id contribute stockrooms, even if
				// the query returns others.
				if (bu.getPlant().getID() == plant_id)
					stockrooms.addAll(pdStockRoom.getAllStockRoomsManagedByBU(
							trans, bu));
			}
			// Returns null instead of a list when the lookup fails after the error has been
			// handled, so callers must check for null.
			return stockrooms;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	/** Generate Purchase Request **/
	public void generatePurchaseRequisitions(CallbackObject pl,SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PurchaseRequisitionProcessing prg = new PurchaseRequisitionProcessing();
			// The callback receives progress while the requisitions are generated. The commit runs
			// only if generation completes, so a failure leaves nothing written by this call.
			prg.generatePurchaseRequisitions(pl, trans, sc);
			
			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/** Get the Internal Supplier for a given StockRoom code **/
	public Supplier getInternalSupplierForStockroomCode(String stockroomCode) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplier.getInternalSupplierForStockroomCode(trans, stockroomCode);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	/** Retrieves All OOSAction 's **/
	public ArrayList<OOSAction> getAllOOSActions() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasADVANCEDPURCHASING = false;
	        try{
	        	hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
	        }
	        catch(Exception ex) { hasADVANCEDPURCHASING=false; ExceptionHandlerServer.handleWithLogOnly(ex,""); }
	       	// Which OOS actions are returned depends on whether advanced purchasing is on; a
	       	// failed module check counts as off.
	       	return pdOOSAction.getAllOOSActions(trans,hasADVANCEDPURCHASING);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	//manual creation of purchase Requisition
	public void saveManualPurchaseRequisition(PurchaseRequisition pr,boolean isUpdate,boolean updatePricesForOtherUsers) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PurchaseRequisitionProcessing prProcessing = new PurchaseRequisitionProcessing();
			// Saves or updates the requisition and commits in one transaction. On an exception
			// nothing is committed and the error goes to the handler.
			prProcessing.saveManualPurchaseRequisition(trans,  pr, isUpdate,updatePricesForOtherUsers);

			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/** Delete Supply Chain for StockRoom and ItemMaster **/
	public void deleteInternalSupplyChains(long stockRoomID,long stockDefinitionPerItemID, int gradeCategory) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Deletion is committed only when it succeeds. A failure is passed to the handler and
			// does not roll back explicitly; releasing the transaction ends it.
			pdInternalSupplyChain.deleteInternalSupplyChains(trans, stockRoomID, stockDefinitionPerItemID, gradeCategory);
			trans.commit();
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/** Retrieve All Suppliers for a Stockroom **/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getAllSuppliers(long stockroomID) throws ServerArchipelException{
		ArrayList<StockRoomSupplier> stockRoomSuppliers = new ArrayList<StockRoomSupplier>();
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// If the query fails, the empty list created above is replaced only on success, so
			// callers get an empty list and not null.
			stockRoomSuppliers = pdStockRoom.getAllSuppliers(trans,stockroomID);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return stockRoomSuppliers;
	}
	
	/**
	 * Describes a system user as "employeeNumber | name" when an employee is linked to the user,
	 * otherwise as the plain system user name.
	 */
	public String getUserDescriptionForPurchaseOrderRepresentatives(long systemUserID) throws ServerArchipelException{
		String description=null;
		Employee employee = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		} catch (Exception e) {
			// On failure the transaction is rolled back here, and then the finally block still
			// calls commit on the same transaction before releasing it.
			if (trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}
	
	public String getFirstReceptionUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The first reception is found by its earliest timestamp, and the user is then looked
			// up for that timestamp. With no reception, or with a negative user id, an empty
			// string is returned and not null.
			Timestamp transactionTimestamp = pdPurchaseOrderStockTransaction.getFirstReceptionTimestampForPO(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPurchaseOrderStockTransaction.getFirstReceptionSystemUserForPO(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}
	
	public String getLastReceptionUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same flow as the first reception, using the latest reception timestamp instead. An
			// empty string means no reception or no user was found.
			Timestamp transactionTimestamp = pdPurchaseOrderStockTransaction.getLastReceptionTimestampForPO(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPurchaseOrderStockTransaction.getLastReceptionSystemUserForPO(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	public List<DTOPurchaseOrderApproval> getPurchaseOrderApprovalCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException{
		// On failure the initial empty list is returned, so callers never get null from this
		// method.
		List<DTOPurchaseOrderApproval> poApprovals = new ArrayList<DTOPurchaseOrderApproval>();
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			poApprovals = pdPurchaseOrderApproval.getPurchaseOrderApprovalCollectionForPO(trans,conditions);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return poApprovals;
	}
	
	public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException{
		Transaction trans = null;
		Employee employee = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			employee = pdEmployee.getEmployeeForNumberAndPlantOfBU ( trans,  employeeNumber,  businessUnitID,  checkActive);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return employee;
	}
	
	public OrderPriority getDefaultPriorityForPurchaseOrderCategory(int orderCategory) throws ServerArchipelException{
		Transaction trans = null;
		OrderPriority orderPriority = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			orderPriority = pdOrderPriority.getDefaultPriorityForPurchaseOrderCategory (trans, orderCategory);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return orderPriority;
	}
	
	public Country getCountryForStockroom(long stockroomID) throws ServerArchipelException{
		Transaction trans = null;
		Country country = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			country = pdCountry.getCountryForStockroom (trans, stockroomID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return country;
	}
	
	public Country getCountryOfCustomer(long customerID) throws ServerArchipelException{
		Transaction trans = null;
		Country country = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			country = pdCountry.getCountryOfCustomer (trans, customerID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return country;
	}
	
	public List<DTOPOLineConfimation> getPOLineConfimationsCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException{
		// As with approvals, an empty list is returned on error and not null.
		List<DTOPOLineConfimation> poLineConfirmations = new ArrayList<DTOPOLineConfimation>();
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			poLineConfirmations = pdPOLineConfirmation.getPOLineConfimationsCollectionForPO(trans,conditions);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return poLineConfirmations;
	}
	
	public Timestamp getFirstConfirmationDate(long purchaseOrderID)  throws ServerArchipelException{
		Transaction trans = null;
		Timestamp transactionTimestamp = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			transactionTimestamp = pdPOLineConfirmation.getFirstConfirmationDate(trans,purchaseOrderID);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return transactionTimestamp;
	}
	
	public String getFirstConfirmationUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Finds the confirming user of the earliest PO line confirmation. An empty string is
			// returned when there is no confirmation date or the user id is negative.
			Timestamp transactionTimestamp = pdPOLineConfirmation.getFirstConfirmationDate(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPOLineConfirmation.getFirstConfirmationSystemUser(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}
	
	public  Timestamp getLastConfirmationDate(long purchaseOrderID)  throws ServerArchipelException{
		Transaction trans = null;
		Timestamp transactionTimestamp = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			transactionTimestamp = pdPOLineConfirmation.getLastConfirmationDate(trans,purchaseOrderID);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return transactionTimestamp;
	}
	
	public String getLastConfirmationUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same flow for the latest confirmation date.
			Timestamp transactionTimestamp = pdPOLineConfirmation.getLastConfirmationDate(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPOLineConfirmation.getLastConfirmationSystemUser(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	public ArrayList<PurchaseOrderHeader> generatePurchaseOrdersFromPRequisions(ArrayList<PurchaseRequisition> preqList, boolean allowCombinationOfPurchaseCategories) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList<PurchaseOrderHeader> result = new ArrayList<PurchaseOrderHeader>();
		// The setting defaults to 0 when it cannot be read. The replenishment step then stays off,
		// and PO generation goes ahead anyway.
		int useAutomProcIntPO = 0;
		try {
			useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			GeneratePurchaseOrdersFromPurchaseRequisitions prg = new GeneratePurchaseOrdersFromPurchaseRequisitions();
			PurchaseOrderProcessing purchaseOrderProcessing = new PurchaseOrderProcessing();
			result = prg.generatePurchaseOrdersFromPRequisions(trans, preqList, allowCombinationOfPurchaseCategories);
			// Only the value 2 triggers the replenishment step. It runs inside the same
			// transaction before the commit, so a failure on any order also discards the generated
			// purchase orders.
			if(useAutomProcIntPO==2 && result!=null && !result.isEmpty()) {
				//put the generated difference in purchase order quantity on replenishment
				// for all generated Purchase Orders
				for (PurchaseOrderHeader poh : result) {
					purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(trans,poh.getID());
				}
			}
			trans.commit();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the handled error leaves nothing committed. The list returned is still
			// the empty one unless generation had already returned its orders.
			return result;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
}
