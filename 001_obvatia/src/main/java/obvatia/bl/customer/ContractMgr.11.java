package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractAmendment;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractPriceList;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business manager for contracts, their price lists, amendments, purchase orders and customer
 * links. Each method that takes a transaction releases it in a finally block, so the release runs
 * even when the data call throws or the transaction was never obtained.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr{

 	//Delivery Scheme
	private transient IPDDeliveryScheme pdDeliveryScheme = null;
	//General Price List
	private transient IPDGeneralPriceList pdGeneralPriceList = null;
	//Price list per Customer
	private transient IPDPriceListPerCustomer pdPriceListPerCustomer = null;
	//Contract Amendment
	private transient IPDContractAmendment pdContractAmendment = null;
    //CustomerContracts
	private transient IPDContractCustomer pdCustomerContracts = null;
	//Contract
	private transient IPDContract pdContract = null;
	//Address
	private transient IPDAddress pdAddress = null;
	//Contract PriceList
	private transient IPDContractPriceList pdContractPriceList = null;
	//Status
	private transient IPDStatus pdStatus = null;
	//ContractPurchaseOrder
	private transient IPDContractPurchaseOrder pdContractPurchaseOrder = null;

	public ArrayList loadAllContractCustomers(long customerID)throws ServerArchipelException{
		return this.pdCustomerContracts.loadAll(customerID);
	}

	public ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdCustomerContracts.loadAll(trans,customerID, onlyShowActive);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * If loading fails, the exception handler runs and null is returned.
	 */
	public java.util.ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID,long linkedToCustID)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdCustomerContracts.loadAllAvailableContracts(trans, sc, select, containsValue, custID,linkedToCustID);
		}
		catch (Exception e){
			 ExceptionHandlerServer.handle(e);
			 return null;
		 }
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	/**
	 * Stores all the customer's contract links and then commits. An exception skips the commit,
	 * and no explicit rollback is done here.
	 */
	public void storeAllContractCustomer(long customerID,ArrayList contracts) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdCustomerContracts.storeContractCustomer(trans,customerID,contracts);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Errors are rolled back and passed to the exception handler instead of being propagated
	 * directly.
	 */
	public void putEndDateOnCustPriceLists (ContractCustomer contractCust,boolean putEndDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdCustomerContracts.putEndDateOnCustPriceLists(trans, contractCust, putEndDate);
			trans.commit();
		}
		catch (Exception e){
			if (trans != null) trans.rollback();
			 ExceptionHandlerServer.handle(e);

		 }
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public java.util.ArrayList getAllContractsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdContract.getCollectionForSearchField(pl,trans,sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public ArrayList getAllContractsForSearchFieldTable(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			ContractTablePDHelper pdContractTableHelper = new ContractTablePDHelper();
			return pdContractTableHelper.dynamicGetCollectionForSearchField(pl,trans,sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public long addContract(PersistentObject obj) throws ServerArchipelException{
		return this.pdContract.create((Contract)obj);
	}

	public PersistentObject getContract(long id) throws ServerArchipelException{
		Contract contract = new Contract();
		contract.setID(id);
		this.pdContract.load(contract);
		return contract;
	}



	public ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdGeneralPriceList.getCollectionForCombo_MAManagement(trans,sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public java.util.ArrayList getAllContractPriceLists(long generalPriceListID)throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdContractPriceList.getAllContractPriceLists(trans ,generalPriceListID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public boolean isProductDefinedInCustomerContract(long productID, long customerID)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdContractPriceList.isProductDefinedInCustomerContract(trans ,productID,customerID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer(trans, customerID, productID, sizeDefinitionID, finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public PersistentObject getContractAndBothPricelists(long id) throws ServerArchipelException{
		// Passing -1 as the customer link ID skips the customer link lookup, so the contract is
		// loaded directly by its ID.
		return this.getContractAndBothPricelists(-1L,id);
	}

	/**
	 * Any failure is only logged and the method returns null, so callers must expect null as well
	 * as an empty list.
	 */
	public ArrayList getContractPriceLists(SelectionCriteria sc, long contractID )throws ServerArchipelException{
		Transaction trans = null;
		ArrayList priceLists=null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			priceLists = pdGeneralPriceList.loadBothPricelists(trans,sc,contractID);
		}catch(Exception ex){
			 ExceptionHandlerServer.handleWithLogOnly(ex, "");
			 priceLists=null;
			 return priceLists;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return priceLists;
	}
	/**
	 * Loads the contract with its details, address, employee data, price lists, amendments and
	 * purchase orders in one transaction. A positive contractCustID replaces contractID with the
	 * contract ID of that customer link. If loading that link fails, the method returns null.
	 */
	public PersistentObject getContractAndBothPricelists(long contractCustID,long contractID) throws ServerArchipelException{
		Transaction trans = null;
	   	Contract contract =  new Contract();
	   	ContractCustomer contractC=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			 if (contractCustID > 0){
				 contractC=new ContractCustomer();
				 contractC.setID(contractCustID);
				 try{
				 this.pdCustomerContracts.loadInfo(trans,contractC);
				 contractID=contractC.getContractID();
				 }catch(Exception e){
					 ExceptionHandlerServer.handle(e);
					 return null;
				 }
			 }
 			contract.setID(contractID);
 			this.pdContract.loadInfo(trans,contract);
      		this.pdContract.loadDetails(trans,contract);
      		contract.setContractGeneralPricelist(this.pdGeneralPriceList.loadBothPricelists(trans, new SelectionCriteria(), contract.getID()));
      		if (contract.getAddress() != null)
      			this.pdAddress.load(trans, contract.getAddress());
      		this.pdContract.loadEmployeeData(trans, contract);

            SelectionCriteria sc = new SelectionCriteria();
           	sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contract.getID()), 9);
            contract.setContractAmendments(this.pdContractAmendment.getCollection(trans, sc));

            sc = new SelectionCriteria();
            sc.addCondition("code", 1, contract.getCode(), 9);
            //keep the customer contract that was loaded
            if(contractC!=null)
            	contract.setCustomerContractCache(contractC);
            sc = new SelectionCriteria();
            sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contract.getID()), 9);
            contract.setContractPurchaseOrderList(this.pdContractPurchaseOrder.getCollection(trans, sc));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return contract;
	}

	/**
	 * The date arrives as a long and is converted to a SQL date before the active contract lookup.
	 */
	public ContractCustomer getActiveCustomerContract(long customerID, long lDate)throws ServerArchipelException{
		Transaction trans = null;
		Date dDate=ABSUtil.fromLongToDate(lDate);
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdCustomerContracts.getActiveContractCustomer(trans, customerID,dDate);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	/**
	 * Stores the contract and its address, then commits once at the end. Any exception from the
	 * store calls skips the commit.
	 */
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			if (contract.getAddress() != null){
				// An address ID of -1 means a new address that must be created. Any other ID is
				// stored as an update.
				if (contract.getAddress().getID() == -1){
					this.pdAddress.create(trans, contract.getAddress());
				}else{
				this.pdAddress.store(trans, contract.getAddress());
			}
			}

			// A status with no positive ID is resolved through its unique index before the
			// contract is stored, so the contract refers to an existing status row.
			if((contract.getStatus() != null) && (contract.getStatus().getID()<=0))
				this.pdStatus.loadByUniqueIndex(trans, contract.getStatus());


			this.pdContract.store(trans, contract);

			//In case the contract was made Inactive (the termination date is different to the max date).
			if (ABSUtil.compareSQLDates(contract.getTerminationDate(),ABSUtil.getABSMaxDate()) != 0)
				this.pdContract.terminateContractReferences(trans,contract);

			// link the contract to its customer if not linked yet
			if (contract.getCustomer() != null){
				try {
					SelectionCriteria sc = new SelectionCriteria();
		            sc.addCondition("contract", 1, Long.valueOf(contract.getID()), 9);
		            sc.addCondition("customerID", 1, Long.valueOf(contract.getCustomer().getID()), 9);
		            ArrayList list = this.pdCustomerContracts.getCollection(trans,sc);

		            // This creates the missing contract-customer link. A unique constraint clash
		            // here means the link already exists, so it is ignored and the commit still
		            // happens.
		            if (list == null || list.size() <= 0){
		            	ContractCustomer cc = new ContractCustomer(contract.getID());
		            	cc.setContractID(contract.getID());
		            	cc.setCustomerID(contract.getCustomer().getID());
		            	cc.setCustomer(contract.getCustomer());
		            	cc.setCode(contract.getCode());
		            	cc.setDescription(contract.getDescription());
		            	cc.setStartDateCustomerContract(contract.getStartDate());
		            	cc.setEndDateCustomerContract(contract.getTerminationDate());
		            	cc.setDbFlag('I');
		            	this.pdCustomerContracts.create(trans,cc);
		            }
				}
				catch (UniqueConstrainedException e){}
			}

			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
 	   	 }
	/**
	 * Creates the contract with its address, status, general and contract price lists, amendments,
	 * purchase orders and customer link in one transaction.
	 */
	public long addContractAndBothPricelists(PersistentObject obj) throws ServerArchipelException
	{
		// If any general price list code had to be changed, the caller learns this through a
		// PriceListCodeChangedException. That exception is thrown only after the commit, so the
		// data is already saved when it arrives.
		ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");
		Contract contract=(Contract)obj;
		long id = 0;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			if (contract.getAddress() != null){
				if (contract.getAddress().getID() == -1)
					this.pdAddress.create(trans, contract.getAddress());
			}

			if((((Contract)obj).getStatus() != null) && (((Contract)obj).getStatus().getID()<=0))
				pdStatus.loadByUniqueIndex(trans, ((Contract)obj).getStatus());

			// Child records are written only when the contract create returned a positive ID.
			id = this.pdContract.create(trans,(Contract)obj);
			Iterator it;
			 ContractPriceList cpl;
			 GeneralPriceList gpl;
			String message="";
			 StringBuilder sb = new StringBuilder("");
			 if (id >0) {


				 it = ((Contract)obj).getContractGeneralPricelist().iterator();

				 while (it.hasNext()){
					boolean saved = false;
					gpl = (GeneralPriceList) it.next();
					cpl = gpl.getContractPriceList();

					// The flag 'V' marks an existing general price list, which is stored as it is.
					// Any other flag creates a new one, retrying with the highest numeric code for
					// its price type until the insert succeeds. That retry has no attempt limit.
					if (cpl.getDbFlag()!='V')
					{
					String oldCode = gpl.getCode();
					while (!saved){
						try{
							this.pdGeneralPriceList.create(trans,gpl);
							saved=true;
						}catch(UniqueConstrainedException uce){
							gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(trans, gpl.getPriceType()));
						} catch(Exception e){
							if (trans != null) trans.rollback();
							 ExceptionHandlerServer.handle(e);
							 // On any other error the transaction is rolled back and the loop is
							 // left. The contract price list below is still created for this
							 // entry.
							 break;
						}
					}
					// One line is recorded per renamed list, for example "A1 <txtSavedAs> 17". The
					// message is built from the code before and after the retries.
					if (!oldCode.equals(gpl.getCode()))
						sb = sb.append(oldCode + " " + resContract.getString("txtSavedAs") + " " + gpl.getCode() + "\n");
					}else
					{
						this.pdGeneralPriceList.store(trans, gpl);
					}
					cpl.setGeneralPriceList(gpl);
					cpl.setContract((Contract)obj);
					this.pdContractPriceList.create(trans, cpl);
					// Each persisted item is removed from the contract's in-memory collection, so
					// on return these lists are empty.
					it.remove();
				 }

				 //contract amendments
				  it = ((Contract)obj).getContractAmendments().iterator();
				  ContractAmendment ca;
				  while (it.hasNext()){
					ca = (ContractAmendment)it.next();
					ca.setContract((Contract)obj);
					this.pdContractAmendment.create(trans,ca);
					it.remove();
				  }
				 //purchase orders
				  it = ((Contract)obj).getContractPurchaseOrderList().iterator();
				  ContractPurchaseOrder cpo;
				  while (it.hasNext()){
					  cpo = (ContractPurchaseOrder)it.next();
					  cpo.setContract((Contract)obj);
					  this.pdContractPurchaseOrder.create(trans, cpo);
					  it.remove();
				  }
			 }

				//if the contract has a customer that is not linked yet, then create
				//a link to that customer.

         if(contract.getCustomer()!=null){
        	 SelectionCriteria sc = new SelectionCriteria();
             sc.addCondition("contract", 1, Long.valueOf(contract.getID()), 9);
             sc.addCondition("customer", 1, Long.valueOf(contract.getCustomer().getID()), 9);

             ArrayList list = this.pdCustomerContracts.getCollection(trans,sc);

             // The customer link is created only if no row already ties this contract to this
             // customer. Here the link's end date comes from getEndDate, while
             // updateContractAndBothPricelists uses getTerminationDate.
             if (list == null || list.size() <= 0){
            	 ContractCustomer cc = new ContractCustomer(contract.getID());
            	 cc.setContractID(contract.getID());
            	 cc.setCustomerID(contract.getCustomer().getID());
            	 cc.setCustomer(contract.getCustomer());
            	 cc.setCode(contract.getCode());
            	 cc.setDescription(contract.getDescription());
            	 cc.setStartDateCustomerContract(contract.getStartDate());
            	 cc.setEndDateCustomerContract(contract.getEndDate());
            	 cc.setDbFlag('I');
            	 this.pdCustomerContracts.create(trans,cc);
             }
         }

				message = String.valueOf(sb);
			trans.commit();
			if (!message.equals("")) throw new PriceListCodeChangedException(message);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return id;
	}

	public PersistentObject getContractAmendment(long id) throws ServerArchipelException{
		ContractAmendment obj=new ContractAmendment(id);
		this.pdContractAmendment.load(obj);
		return obj;
	}
	public void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException{
		this.pdContractAmendment.store(obj);
	}
	public long addContractAmendment(ContractAmendment obj)throws ServerArchipelException{
		return this.pdContractAmendment.create(obj);
	}
	public void deleteContractAmendment(long id) throws ServerArchipelException{
		this.pdContractAmendment.remove(id);
	}
	public ArrayList getAllContractAmendments(SelectionCriteria sc)throws ServerArchipelException{
		return this.pdContractAmendment.getCollection(sc);
	}
	public void updatePLPCContainer(PersistentObject obj){
		AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer", obj);
	}

	/*CONTRACTPRICELIST*/

	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException{
		Transaction trans = null;
		try{
		trans = TransactionManager.getInstance().getTransaction(this.getSession());
		return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(trans,priceType,contractID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public  long addContractPriceList(ContractPriceList obj) throws ServerArchipelException{
		return this.pdContractPriceList.create(obj);
	}

	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdGeneralPriceList.getMaxNumericCodeForType(trans,priceType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	/**
	 * Inactivation runs in one transaction. On ServerArchipelException it is rolled back and the
	 * exception is rethrown to the caller.
	 */
	public void inactivateContractPriceList(ContractPriceList cpl,boolean putEndDateOnCustomerPriceList)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans= TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdGeneralPriceList.inactivateContractPriceList(trans,cpl.getID(), cpl.getContract().getID(),cpl.getGeneralPriceList().getID(), cpl.getEndDate(),putEndDateOnCustomerPriceList);
			trans.commit();
		}catch (ServerArchipelException ex) {
			if (trans != null) trans.rollback();
			throw ex;
		 }
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		 }
	}
	/**
	 * Attaching a general price list to a contract resets its usage to 0, storing it only if it
	 * was non-zero. Both writes are rolled back together if either fails.
	 */
	public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException{
		Transaction trans = null;
		long id = -1;
		try{
			trans= TransactionManager.getInstance().getTransaction(this.getSession());
			GeneralPriceList gpl = new GeneralPriceList(gplID);
			pdGeneralPriceList.loadInfo(trans, gpl);
			if (gpl.getUsage() !=0){
				gpl.setUsage(0);
				pdGeneralPriceList.store(trans, gpl);
			}
			id = pdContractPriceList.create(trans, cpl);
			trans.commit();
		}catch(ServerArchipelException ex){
			if (trans != null) trans.rollback();
			throw ex;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return id;
	}

	/**
	 * The old contract price list is loaded before the new one is stored, so the start dates can
	 * be compared. Price lists per customer are updated only when the start date actually changed.
	 */
	public void updateGeneralAndContractPriceList(PersistentObject obj)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			GeneralPriceList gpl = (GeneralPriceList)obj;
			ContractPriceList cpl = gpl.getContractPriceList();
			pdGeneralPriceList.store(trans, gpl);
			if (cpl != null){
				cpl.setGeneralPriceList(gpl);
				ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
				this.pdContractPriceList.load(trans, oldCpl, false);
				pdContractPriceList.store(trans, cpl);
				if (ABSUtil.compareSQLDates(oldCpl.getStartDate(),cpl.getStartDate()) !=0)
					pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(trans, gpl.getID(),cpl.getStartDate());
			}
			trans.commit();
		}
		finally  {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	/**
	 * Creates a general price list and, if it has one, its contract price list in one transaction.
	 * It returns the new general price list ID, or 0 when the create never succeeded.
	 */
	public long addGeneralAndContractPriceList(PersistentObject obj)throws ServerArchipelException{
		Transaction trans = null;
		int currentSaveNr=0;
		boolean saved = false;
		long id = 0;

		 boolean hasMasterAccountManagementModule =false;
		 try {
				hasMasterAccountManagementModule = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
		 }

		// This caps the number of create attempts. With the MASTERACCOUNTMANAGEMENT module there
		// are 10 attempts, so the code is replaced up to 9 times before giving up. Without the
		// module there is 1 attempt, so the first code clash ends the loop unsaved. If the module
		// check throws, the flag stays false and the limit is 1.
		int saveMaxNR= (hasMasterAccountManagementModule? 10 : 1);

		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			GeneralPriceList gpl = (GeneralPriceList)obj;
			while (!saved)
		  	{
				try{
					id = this.pdGeneralPriceList.create(trans,gpl);
					saved = true;
				}
				catch (UniqueConstrainedException ex){
					// The counter is compared with != rather than <, so it must start at 0 and
					// rise by exactly one per clash to reach saveMaxNR.
					currentSaveNr++;
		   			// The rollback comes before the new code is fetched, so the next attempt
		   			// starts clean. getMaxNumericCodeForType opens its own transaction through
		   			// this manager rather than using trans.
		   			if (trans != null) trans.rollback();
					if (currentSaveNr != saveMaxNR){
						gpl.setCode(this.getMaxNumericCodeForType(gpl.getPriceType()));
					}
					else{
						 ExceptionHandlerServer.handle(ex);
						 break;
					 }
	 			}
	 			catch(Exception ex){
	 				if (trans != null) trans.rollback();
	 				ExceptionHandlerServer.handle(ex);
	 				break;
	 			}
	 		}
			// On failure the handler has already been called and id still holds its initial 0, so
			// callers must treat 0 as "not saved".
			if ( !saved )
				return id;
			gpl.setID(id);
			ContractPriceList cpl = gpl.getContractPriceList();
			if ( cpl != null ){
				cpl.setGeneralPriceList(gpl);
				this.pdContractPriceList.create(trans, cpl);
				// Price lists per customer are aligned to the new contract price list start date.
				// This runs only when a contract price list is attached.
				this.pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(trans,gpl.getID(), cpl.getStartDate());
			}
			trans.commit();
			return gpl.getID();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}


 	   /**
 	    * This is a general matchDeliveryScheme.
 	    * @param dScheme1
 	    * @param dScheme2
 	    */
 	   public boolean matchDeliveryScheme(DeliveryScheme dScheme1,DeliveryScheme dScheme2) throws ServerArchipelException
 	   {
 		   return pdDeliveryScheme.matchDeliveryScheme(dScheme1,dScheme2);
 	   }
 }
