package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Contains 
 *  <p>
 *  <ul>
 *    <li>
 *		the products available for issue for a given customer, respectively per distribution point product list
 *    </li>
 *    <li>
 *		the contracts of a customer and their adjustments
 *    </li>
 *    <li>
 *      the lookup of delivery dates and route stops for a customer
 *    </li>
 *  </ul>
 *  </p>
 */
@Service
@Scope( proxyMode=ScopedProxyMode.TARGET_CLASS )
public class ContractMgr extends GenericManager implements IContractMgr {
	
	// specific data providers
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * These data providers are transient, so they are not part of any serialized state of this
	 * manager.
	 */
	private transient IPDResidualValueScheme pdResidualValueScheme;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDContractsPerCustomer pdContractsPerCustomer;
	private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDStatus pdStatus;
	
	public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate)
    	throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	// Declared outside the try so the finally block can release whatever was obtained.
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomerForIssue(trans, date, customerID, productID,
    				                                                                                     sizeDefinitionID, finishingMethodID);
    		// The residual value scheme is loaded only when a product list was found and refers to
    		// one. Otherwise plpc is returned as found, possibly null.
    		if(plpc != null && plpc.getResidualValueScheme() != null){
    			this.pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());
    		}
    		return plpc;
    	} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			// The release runs on every path, including after an error was handled and null was
			// returned.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
    
    public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo)
    	throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return this.pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, date, customerID, productID,
    				                                                                    sizeDefinitionID, finishingMethodID, weekNo);
    	} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On any failure the answer is true, so callers treat the product as in an active
			// season with charged washings.
			return true;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    public int getFirstDeliveryWeekForYear( int year, int frequency, int offset ) throws ServerArchipelException {
        // This is computed against the application server instance and needs no transaction.
        return DeliverySchemeProceduresUtil.getFirstDeliveryWeekForYear( AppServer.getInstance(), year, frequency, offset);
    }// end of getFirstDeliveryWeekForYear

    public boolean isWeekDeliveryWeek( int year, int week, int frequency, int offset ) throws ServerArchipelException {
    	// This is computed from the arguments only, without a transaction.
    	return DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, frequency, offset);
    }// end of isWeekDeliveryWeek

    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
    		                        boolean lookForStopMovedin, long addNrDays) throws ServerArchipelException {
        // Forwards -2 as the delivery point id and keeps the given stop and day options.
        return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
            lookForStopMovedin, addNrDays, -2 );
    }// end of getNextDeliveryDate

    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
        throws ServerArchipelException {
        // Forwards false for lookForStopMovedin, 0 for addNrDays and -2 as the delivery point id.
        return getNextDeliveryDate( date, customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays, false, 0, -2 );
    }// end of getNextDeliveryDate

    /*
	*	@param long date - actual delivery date expected, if it can't be serviced, moved to next possible date
    *   @param long customerID
    *   @param long departmentID
    *   @param int typeOfMerchandise MS_ProductsHelper
	*	@param boolean checkNonBusinessDays, considers collection date if true, does not consider it if false
	*	@param boolean lookForStopMovedin - true, look only for stop moved in, false otherwise
	*	@param int addNrDays, zero by default, number of days to add at actual date expected
	*	@param deliveryPointID - id of point wich is serviced from this stopp
    *   @return next delivery date as long
    */
    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
    		                        boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException {
        Date nextDeliveryDate = null;
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		nextDeliveryDate = this.contractService.getNextDeliveryDateWithinTrans(trans, ABSUtil.fromLongToDate(date), customerID, departmentID, 
    				                 typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
    	} catch(Exception ex) {
    		// On failure the date stays null, and that null is what gets converted to the long
    		// result below.
    		nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
        // The Date is converted back to the long form used by this interface, matching the
        // conversion done on the way in.
        return ABSUtil.fromDateToLong(nextDeliveryDate);

    }


    /*
 	 *	@param long date - actual delivery date expected, if it can't be serviced, moved to next possible date
     *   @param long customerID
     *   @param long departmentID
     *   @param int typeOfMerchandise MS_ProductsHelper
 	 *	@param boolean checkNonBusinessDays, considers collection date if true, does not consider it if false
 	 *	@param deliveryPointID - id of point wich is serviced from this stopp
     *   @return routeStop
     */
    public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise,
                                                 boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// A fresh DeliverySchemeProcedures is created per call, using this call's transaction.
    		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
    		return deliverySchemesProcedures.getNextRouteStopForCustomer(trans, ABSUtil.fromLongToDate(date), customerID, departmentID,
    				                 typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    /*
	*	@param long lvisitDate - visit date
    *   @param long customerID
    *   @param long deliveryPointID - id of point wich is serviced from this stopp
    *   @return routeStop
    */
   	public RouteStop getRouteStopForCustomer(long lvisitDate, long customerID, long deliveryPointID) throws ServerArchipelException {
   		Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        Transaction trans = null;
   		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// A fresh DeliverySchemeProcedures is created per call, using this call's transaction.
    		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
    		return deliverySchemesProcedures.getRouteStopForCustomer(trans, visitDate, customerID, deliveryPointID);
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
   	}

   	public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The ID must be set before loading, since the data provider loads by the object's ID.
    		rqa.setID(id);
    		this.pdRentalQuantityAdjustment.load(trans, rqa);
    		// The mounting order is optional. Its status is loaded after the work order because
    		// the status object is reached through the loaded order.
    		if (rqa.getMountingOrder() != null) {
	    		this.pdWorkOrder.load(trans, rqa.getMountingOrder());
	    		this.pdStatus.load(trans, rqa.getMountingOrder().getStatus());
    		}
    		return rqa;
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
   	
   	public long addRentalQuantityAdjustment( PersistentObject obj, long routeAssistantTransaction_ID ) throws ServerArchipelException {
		Transaction trans = null;
		long id = -1;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The adjustment is created through contractService and committed here only when
    		// creation succeeds. On failure -1 is returned.
    		id = this.contractService.addRentalQuantityAdjustment(trans, obj, routeAssistantTransaction_ID);
    		trans.commit();
    	} catch(Exception ex) {
	        trans.rollback();
	        id = -1;
            ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	    // The result is -1 whenever the add or the commit threw.
	    return id;
	}
   	
   	public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException {
		FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The ID must be set before loading, since the data provider loads by the object's ID.
    		fca.setID(id);
    		this.pdFreeOfChargeAdjustment.load(trans, fca);
    		return fca;
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
   	
   	/**
	 * Loads all {@link ProductListPerDistributionPoint} for the given {@link ProductListPerCustomer}.
	 * 
	 *  @param customerID - the {@link Customer}'s id
	 *  @param productID - the id of the {@link Product} for which the {@link ProductListPerCustomer} will be searched 
	 *  @param sizeDefinitionID - the id of the {@link SizeDefinition} chosen for the desired {@link ProductListPerCustomer}
	 *  @param finishingMethodID - the id of the {@link FinishingMethod} chosen for the desired {@link ProductListPerCustomer}
	 *  @return an {@link ArrayList} with the loaded {@link ProductListPerDistributionPoint}. 
	 */
   	public ArrayList getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) 
   		throws ServerArchipelException {
   		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return this.pdProductListPerDistributionPoint.getAllPLPDP(trans, customerID, productID, sizeDefinitionID, finishingMethodID);
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
   	}
   	
   	   	/**
    	 * Swap the two PLPDP based on ther CountSequence.
    	 * @param plpdpID1 The ID of the first plpdp.
    	 * @param plpdpID2 The ID of the second plpdp.
    	 */
    public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2)
    	throws ServerArchipelException {
    	// No transaction is opened here; the data provider's own swapRows variant is used.
    	return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
    }
    
   	/**
   	 * Swap the order of a list of plpdp items by executing one swap db operation for each plpdp item moved.
   	 * All swaps are done within one transaction.
   	 * 
   	 * Demo:
   	 * Let's take a list of 5 plpdp ids, in this specified order:
   	 * 1, 2, 3, 4, 5
   	 * Now we want to move teh elements in this order:
   	 * 3, 1, 5, 4, 2
   	 * To do this, the following DB operations will be done:
   	 * swap plpdp id 1 with 3: 3, 2, 1, 4, 5
   	 * swap plpdp id 2 with 1: 3, 1, 2, 4, 5
   	 * swap plpdp id 2 with 5: 3, 1, 5, 4, 2
   	 * no swap with 4 and 4
   	 * no swap with 2 and 2
   	 * 
   	 * @param originalPlpdpIdOrder Array with plpdp ids, ordered in the original order. This order will be modified to reflect each swap.
   	 * @param newPlpdpIdOrder Array with plpdp ids, ordered to represent the new desired order. This array will not be modified.
   	 * @param webUserId The id of the web user who makes this changes.
   	 */
       public void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId)
       	throws ServerArchipelException {
       	Transaction trans = null;
       	try{
       		trans = TransactionManager.getInstance().getTransaction( getSession() );
      		// A null or empty original order does no swaps, but the transaction is still
      		// committed.
      		if (originalPlpdpIdOrder != null && originalPlpdpIdOrder.length > 0) {
	       		// Invariant: after step i, positions 0..i of originalPlpdpIdOrder equal those of
	       		// newPlpdpIdOrder, so later steps only touch the tail. With 1,2,3,4,5 to
	       		// 3,1,5,4,2, step 0 swaps 1 and 3 (giving 3,2,1,4,5) and step 1 swaps 2 and 1
	       		// (giving 3,1,2,4,5).
	       		for (int i = 0; i < originalPlpdpIdOrder.length; i++) {
	       			long plpdpId1 = originalPlpdpIdOrder[i];
	       			// The two arrays are read in parallel by index i, so newPlpdpIdOrder is read
	       			// at the same positions as the original order.
	       			long plpdpId2 = newPlpdpIdOrder[i];
	       			
	       			// check if a swap needs to be done
	       			if (plpdpId1 != plpdpId2) {
	       				// The swap runs in the shared transaction, so all swaps commit together at
	       				// the end or none do.
	       				this.pdProductListPerDistributionPoint.swapRows(trans, plpdpId1, plpdpId2, webUserId);
	       				// update original order. This is needed for next iterations, because the ordering of ids will change with each swap down in the table.
	       				int idx = -1;
	       				// This looks up where plpdpId2 sits now, not where it started, because
	       				// earlier swaps may have moved it. For example, at step 1 of the demo id 1
	       				// is at index 2.
	       				for (int j = 0; j < originalPlpdpIdOrder.length; j++) {
	       					if (originalPlpdpIdOrder[j] == plpdpId2) {
	       						idx = j;
	       						break;
	       					}
	       				}
	       				// Mirror the row swap in the working array so it keeps matching the table
	       				// for the next iterations. The caller sees this array changed.
	       				originalPlpdpIdOrder[i] = plpdpId2;
	       				originalPlpdpIdOrder[idx] = plpdpId1;
	       			}
	       		}
      		}
       		// Commit only after every swap, so the new order is stored as a whole.
       		trans.commit();
       	} catch(Exception ex) {
       		// The rollback is guarded because an exception may come from getTransaction itself,
       		// leaving trans null.
       		if (trans != null) 
       			trans.rollback();
           ExceptionHandlerServer.handle(ex);
       	} finally {
   			TransactionManager.getInstance().releaseTransaction(trans);
   		}
       }

   	public ArrayList getAllProductListPerDistributionPoints(SelectionCriteria sc) throws ServerArchipelException {
   		// Delegates directly without a transaction, and exceptions propagate to the caller.
   		return this.pdProductListPerDistributionPoint.getCollection(sc);
   	}

   	public PersistentObject getProductListPerDistributionPoint(long id) throws ServerArchipelException {
   		ProductListPerDistributionPoint po = new ProductListPerDistributionPoint();
		// This runs without a transaction from this manager, and exceptions from the load are not
		// caught here.
		po.setID(id);
		this.pdProductListPerDistributionPoint.load(po);
        return po;
	}
   	
   	public long addProductListPerDistributionPoint(ProductListPerDistributionPoint obj) throws ServerArchipelException {
		// Delegates directly without a transaction. The returned id comes from the data provider.
		return this.pdProductListPerDistributionPoint.create(obj);
	}

	public void updateProductListPerDistributionPoint(ProductListPerDistributionPoint obj) throws ServerArchipelException {
		// Delegates directly without a transaction, and nothing is committed here.
		this.pdProductListPerDistributionPoint.store(obj);
	}

	@Override
	public int getMaxSequenceForDistributionPoint(long distributionpoint_id) throws ServerArchipelException {
		// Delegates directly without a transaction.
		return this.pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(distributionpoint_id);
	}
	
	@Override
	public ProductListPerDistributionPoint getLastPLPDP(long customerID, long productID, long sizeDefID, long finMethID)
			throws ServerArchipelException {
		 Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return this.pdProductListPerDistributionPoint.getLastPLPDP(trans, customerID, productID, sizeDefID, finMethID);
    	}  catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    		// On failure null is returned, the same as when nothing is found.
    		return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	@Override
    public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefID, long finMethID)
			throws ServerArchipelException {
		 Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return this.pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, customerID, productID, sizeDefID, finMethID);
    	}  catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    		// On failure 0 is returned, so callers cannot tell an error from a zero rent amount.
    		return 0;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    public ArrayList getAllContractsPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
    	// Always returns null, whatever the selection criteria.
    	return null;
    }   

    /**
     * Unlike most methods here there is no catch: exceptions reach the caller, and the finally
     * still releases the transaction.
     */
    public ArrayList getAllContractsPerCustomers(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return this.pdContractsPerCustomer.loadAll(trans, customerID);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    /**
     * The same applies here: exceptions propagate to the caller, and the transaction is still
     * released in finally.
     */
    public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
    	// The date is converted once before the transaction, so a bad value fails before any
    	// transaction is taken.
    	Date dDate = ABSUtil.fromLongToDate(lDate);
    	Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return this.pdContractsPerCustomer.getActiveContract(trans, customerID, dDate);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }
        
    public void recordLostBusiness(CallbackObject pl, Customer customer, boolean lostCompleteCustomer, Activity activity, long linactiveDate,
    	                           GainLostReason lostReason, Competitor competitor, boolean markAllWearersAsInactive, long flagStartDate)
    	throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The whole lost-business recording runs in one transaction and is committed only if
    		// contractService finishes without throwing.
    		this.contractService.recordLostBusiness(trans, pl, customer, lostCompleteCustomer, activity, linactiveDate, lostReason, competitor,
    				                                markAllWearersAsInactive, flagStartDate);
    		trans.commit();
    	} catch (Exception ex){
    		ExceptionHandlerServer.handle(ex);
    		// The rollback is guarded because an exception may come from getTransaction itself,
    		// leaving trans null.
    		if(trans != null){
    			trans.rollback();
    		}
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }
    
}
