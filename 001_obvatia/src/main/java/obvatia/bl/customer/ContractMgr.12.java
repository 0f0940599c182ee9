package obvatia.bl.customer;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCompetitor;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractType;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service() 
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr  {
  private transient IPDCompetitor pdCompetitor;
  private transient IPDStandardDelivery pdStandardDelivery;
  private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
  private transient IPDProductListPerCustomer pdProductListPerCustomer;
  private transient IPDGainLostReason pdGainLostReason;
  private transient IPDResidualValueScheme pdResidualValueScheme;
  private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
  private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
  private transient IPDSeasonType pdSeasonType;
  private transient IPDWorkOrderLine pdWorkOrderLine;
  private transient IPDWorkOrder pdWorkOrder;
  private transient IPDStop pdStop;
  private transient IPDContractType pdContractType;
  private transient IPDContractCustomer pdCustomerContracts;
  private transient IPDWashingProcess pdWashingProcess;
  private transient IPDFinishingCode pdFinishingCode;
  private transient IPDTreatmentCheckScheme pdTreatmentCheckScheme;
  private transient IPDLabelLayout pdLabelLayout;
  
  /**
   * Returns the status from the stops of the given distribution point and customer in the given year.
   * @param distributionPointID
   * @param customerIDOfDistribPoint
   * @param year
   * @param processingBusinessUnitID
   * @throws ServerArchipelException
   */
    public java.util.ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStop.getStatusFromStopsForDateField(trans, distributionPointID, customerIDOfDistribPoint,year,  processingBusinessUnitID);
    	}finally{
 		   	TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }
    
    /**
     * Returns the status from the stops of the given distribution point and customer in the given year,
     * optionally also checking stops without a distribution point.
     * @param distributionPointID
     * @param customerIDOfDistribPoint
     * @param year
     * @param checkStopsWihtoutDistributionPoint
     * @param processingBusinessUnitID
     * @throws ServerArchipelException
     */
      public java.util.ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException{
      	Transaction trans = null;
      	try {
      		trans = TransactionManager.getInstance().getTransaction(getSession());
      		return pdStop.getStatusFromStopsForDateField(trans, distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint, processingBusinessUnitID);
 		   	} finally {
 		   		TransactionManager.getInstance().releaseTransaction(trans);
 		   	}
      }
  
    /**
     * Checks whether the customer has a stop on the given driving date.
     */
    public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Only whether a stop exists is returned; the Stop itself is discarded.
    		Stop stopOnDate = pdStop.getStopForCustomerForDate(trans, customerID, ABSUtil.fromLongToDate(drivingDate), checkRouteStop);
    		if(stopOnDate == null)
    			return false;
    		return true;
 		   } finally {
 		   		TransactionManager.getInstance().releaseTransaction(trans);
 		   }
    }
    
	public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
	  	Transaction trans = null;
	  	try {
	  		trans = TransactionManager.getInstance().getTransaction(getSession());
	  		return pdPriceListPerCustomer.getPriceListsPerContractCustomer(trans, sc);  
	  	} finally {
	  		TransactionManager.getInstance().releaseTransaction(trans);
		}
 }
 
    /**
     * Progress and errors go to the optional callback and to a log file; exceptions are logged and
     * not rethrown, so callers see no failure apart from the callback's error message.
     */
    public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID,
  		  boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode,
				boolean nonGarments,boolean garments, boolean sales, boolean emblems, boolean residential,
  		  long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID,
  		  boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID,
  		  int createOrCopy, boolean customerSpecificPrices,boolean canCommit) throws ServerArchipelException {
	  	FileWriter logProcessing = null;
		ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}

		Transaction trans = null;
		try {
  			if (proxyPL != null) {
  				proxyPL.startProcess();
  			}
  			trans = TransactionManager.getInstance().getTransaction(getSession());

  			// The log file is opened after the transaction is taken, and the finally block closes
  			// it before the transaction is released.
  			logProcessing = new FileWriter(createLogFile("CopyProductListPerCustomer", "Processes"));
  			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
  			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime") + ": "
  					+ new Timestamp(System.currentTimeMillis()));
  			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser") + ": "
  					+ getSession().getSysUserProfile().getName());

  			new ProductListPerCustomerAdditional(getSession()).copyProductListPerCustomer(trans, proxyPL, logProcessing, fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode, 
  					nonGarments,garments, sales, emblems, residential, minCustomerNo, maxCustomerNo, onlyChain, chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID,
  					createOrCopy, customerSpecificPrices, canCommit);
  		} catch (Exception e) {
  			// Update our logging screen. 
  			if (proxyPL != null) {
  				// For a ServerArchipelException only the first line of the original message is
  				// shown; for other exceptions the full getMessage text is used.
  				String errStr = "Error: ";
  				if (e instanceof ServerArchipelException) {
  					try {
	  					errStr = new BufferedReader(new StringReader(
	  						((ServerArchipelException)e).getOriginalMessage())).readLine();   				
  					} catch (IOException e1) {
  						// DO nothing. 
  					}
  				} else {
  					errStr = e.getMessage();
  				}
  				proxyPL.setErrorMessage("Error: " + errStr);
  			}
  			ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
  		} finally {
  			try {
  				if (logProcessing != null) {
  					logProcessing.close();
  				}
  			} catch (Exception ex) {
  				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
  			}
  			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
  			}
  			// endProcess runs on both success and failure, so the client progress display is
  			// always closed when a callback was given.
  			if (proxyPL != null) {
  				proxyPL.endProcess(getSession());
  			}
		}
	} 

    /**
     * Creates the report parameters for the customer prices and returns their ID, or -1 on error.
     */
    public long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID
    								) throws ServerArchipelException {
	  	// proxyPL is built from progressBar without a null check, unlike
	  	// copyProductListPerCustomer.
	  	Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date forDate = ABSUtil.fromLongToDate(forDateLongValue);  
			proxyPL.startProcess();
			long reportParamID = pdProductListPerCustomer.createReportParamsForCustomerPrices(proxyPL, trans, forDate, minCustomerNumber, maxCustomerNumber, buID);
			// The created report parameters must be committed before the ID is returned, or the
			// report would not find them.
			trans.commit();
			return reportParamID;
		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	        trans.rollback();
		} finally {
		   	if (trans != null){
		   		TransactionManager.getInstance().releaseTransaction(trans);
		   	}
			if (proxyPL != null) {
  				proxyPL.endProcess(getSession());
  			}
		}
		
		// Reached only after an exception was handled and rolled back.
		return -1;
	}
	
  	
  
   /**
	* Checks if there is at least one work order for the purchase order headers in the arraylist
	* @param purchaseOrderHeaders
	* @throws ServerArchipelException
    */
    public boolean existsWOsForPurchaseOrderHeaders(java.util.ArrayList purchaseOrderHeaders) throws ServerArchipelException{
   	 Transaction trans = null;
   	 try {
   		 trans = TransactionManager.getInstance().getTransaction(getSession());
		 return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(trans, purchaseOrderHeaders);
	  } finally {
		  TransactionManager.getInstance().releaseTransaction(trans);
	  }
   }
	
 

  /**
   * Checks whether the customer has any contract defined.
   * @param customerID
   * @throws ServerArchipelException 
  **/
   public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException{
	     Transaction trans = null;			
		 try{
			 trans = TransactionManager.getInstance().getTransaction(getSession());
			 return pdCustomerContracts.hasCustomerDefinedAnyContract(trans, customerID);
		 } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);

		 } finally {
		   	   TransactionManager.getInstance().releaseTransaction(trans);
		 }
		  return false;
   }
   
  /**
   * True when at least one active price list exists; a null or empty result and any exception all
   * give false.
   */
  public boolean getAllActivePriceLists(Customer customer, int priceType, long date, boolean price) throws ServerArchipelException {
  	 Transaction trans = null;			
	 try{
		 trans = TransactionManager.getInstance().getTransaction(getSession());
		 ArrayList ar = this.getPdPrices().getAllActivePriceLists(trans, customer, priceType, ABSUtil.fromLongToDate(date), price);
		 return ar != null && ar.size() > 0;
	 } catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	 } finally {
		TransactionManager.getInstance().releaseTransaction(trans);
	 }
	  return false;

  }
  

  public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException{
		 Transaction trans = null;			
		 try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findCustomerChangesPerWeekFrequency(trans, plpc, ABSUtil.fromLongToDate(date));
		 }catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
		 }finally{
		   	if (trans != null){
		   		TransactionManager.getInstance().releaseTransaction(trans);
		   	}
		 }
		return null;
  }

	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, int changesPerWeek) throws ServerArchipelException {
		return this.findPricePerPLPCAndFrequency(plpc, date, changesPerWeek, null);
	}

  	/**
  	 * A null findBestFitPriceForGivenNoOfChanges falls back to the inverse of the
  	 * SETPRICEPERCHANGE setting; an explicit value overrides the setting.
  	 */
  	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date,
  			int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException{
  		Transaction trans = null;			
	 	GenericRentPrice gPrice = null;
	 	boolean useSysSettingSetPricePerChange = false;
	 	
	 	// A setting that cannot be read counts as false, so a lookup failure never stops the price
	 	// search.
	 	try {
	 		useSysSettingSetPricePerChange = AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
	 	}
	 	catch (Exception e) {
	 		useSysSettingSetPricePerChange = false;
	 	}
	 	
	 	try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean findBestFitPriceForGivenNoOfChangesPerWeek = findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange
																													: findBestFitPriceForGivenNoOfChanges.booleanValue(); 
			gPrice = getPdPrices().findChangesPerWeekPrice(trans,plpc.getRentType(false),
					changesPerWeek, plpc.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.fromLongToDate(date), 
					findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange);
			return gPrice;
		}catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
		}finally{
		   	if (trans != null){
		   		TransactionManager.getInstance().releaseTransaction(trans);
		   	}
		}
		// Returned after an exception has been passed to ExceptionHandlerServer.handle, so callers
		// must allow for null.
		return null;
  	}

/**
 * The list is positional: user groups, contract type, country, reasons gained, competitors,
 * reasons lost, price index. A failed lookup is logged and adds null, so every later entry keeps
 * its index.
 */
public ArrayList getFixedInfoForCombosInContractScreen() throws ServerArchipelException {
	ArrayList info = new ArrayList(13);
  	Transaction trans = null;
    SelectionCriteria sc = new SelectionCriteria();
  	try {
        trans = TransactionManager.getInstance().getTransaction(getSession());
    	//user groups
       	try {
            sc.addCondition("ACTIVE", 1, "Y", 9);
            sc.addCondition("AUTHRIGHTSCONTRACT", 1, "Y", 9);
       	    info.add(helperService.genericGetAll(trans, sc, UserGroup.class));
       	} catch (ServerArchipelException ex) { 
       		obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage());
       		info.add(null); 
       	}	
    	
     	//contract type
       	try { info.add(pdContractType.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
     	//country 
       	try { info.add(contractService.genericGetAll(trans, null, Country.class)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
     	//reasons gained
       	try { 
            // The same SelectionCriteria is reused, so the user group conditions must be cleared
            // before the gain reason filter is added.
            sc.resetConditions();
            sc.addCondition("gainreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
       	//competitors		
       	try { info.add(pdCompetitor.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//reasons lost
       	try { 
            // Clears the gain reason condition so that only lost reasons are selected.
            sc.resetConditions();
            sc.addCondition("lostreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//price index
       	try { info.add(customerService.genericGetAll(trans, null, PriceIndex.class)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	

	} finally {
	  	 TransactionManager.getInstance().releaseTransaction(trans);
	}
	return info;
}

/**
 * The list is positional: residual value scheme, season, washing procedure, finishing code,
 * treatment checking scheme, reasons gained, competitors, reasons lost, labels. Each failure adds
 * null in its slot.
 */
public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
	ArrayList info = new ArrayList(9);
  	Transaction trans = null;
    SelectionCriteria sc = new SelectionCriteria();
  	try {
        trans = TransactionManager.getInstance().getTransaction(getSession());
       	//residual value scheme
       	try { info.add(pdResidualValueScheme.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
     	//season
       	try {
            sc.addCondition("active", 1, "Y", 9);
       		info.add(pdSeasonType.getCollection(trans, sc)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
       	//washing procedure
       	sc.resetConditions();
       	try { 
       	    sc.addCondition("type", 1, Integer.valueOf(0), 9);
       		info.add(pdWashingProcess.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
       	
       	// finishing code
       	sc.resetConditions();       	
       	try {
		  	sc.addCondition("active", 1, "Y", 9);
       		info.add(pdFinishingCode.getCollection(trans, sc)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
      
     	//treatment checking scheme
       	sc.resetConditions();
       	try { 
          	sc.addCondition("active_YN", 1, Boolean.TRUE, 9);
       		info.add(pdTreatmentCheckScheme.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//reasons gained
       	sc.resetConditions();
       	try { 
            sc.addCondition("gainreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
       	
       	//competitors
       	try { info.add(pdCompetitor.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//reasons lost
       	sc.resetConditions();
       	try { 
            sc.addCondition("lostreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//labels
       	sc.resetConditions();
       	try { 
          	sc.addCondition("labelType", 1, Integer.valueOf(5), 9);
       		info.add(pdLabelLayout.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
	} finally {
	  	 TransactionManager.getInstance().releaseTransaction(trans);
	}
	return info;
}


  	/**
  	 * -1 signals that the lookup failed and the exception was handled.
  	 */
  	public long getDeliveryStandardForDistributionPoint(long distributionpointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDelivery.getDeliveryStandardForDistributionPoint(trans, distributionpointID);
		} catch (Exception e) {
  	        ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
  		return -1;
  	}

	/**
	 * Returns false on an exception as well as when no incomplete work orders are found.
	 */
	public boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList list = pdWorkOrder.existsNotCompletedWorkOrders(trans, wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
			return list.size() > 0;
		} catch (Exception e) {
  	        ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return false;
}

	/**
	 * The first element of overlappingTempDelStop_ids must be a Boolean flag and is removed from
	 * the caller's list here, so the list holds only IDs afterwards; an empty non-null list fails
	 * on get(0).
	 */
	public void addTempDelStops (PersistentObject obj, long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException {
		Transaction trans = null;
		try {
			TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) obj;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			//remove temp del stops overlapping with the new dates
			boolean mustReplaceOverlappingStops = true;
			if(overlappingTempDelStop_ids != null){
				// the first element tells whether the overlapping stops must be replaced
				mustReplaceOverlappingStops = (Boolean)overlappingTempDelStop_ids.get(0);
				overlappingTempDelStop_ids.remove(0);
				if (mustReplaceOverlappingStops)
					pdTemporaryDeliveryStop.removeOverlappingTempStops(trans, overlappingTempDelStop_ids);
			}
			//get all standard delivery lines on which the new temporary delivery stop should be added/ created.
			ArrayList standardDeliveryLines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(trans, customerID, productID, sizeID, fmID, 
					ABSUtil.fromLongToDate(tempDelStopStartDate), ABSUtil.fromLongToDate(tempDelStopEndDate), mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids);
			//link the new temporary delivery stop to one standard delivery line an create it
			StandardDeliveryLine sdl = null;
			// One temporary delivery stop is created per returned standard delivery line by
			// reusing the same object, so each pass resets the ID to -1 and the flag to 'I' to
			// make create insert a new row.
			Iterator it = standardDeliveryLines.iterator();
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				tempDelStop.setStandardDeliveryLine(sdl);
				tempDelStop.setID(-1L);
				tempDelStop.setDbFlag('I');
				pdTemporaryDeliveryStop.create(trans, tempDelStop);
			}
			// Only in the keep-overlapping case are the remaining IDs given the new start and end
			// dates; in the replace case they were already removed above.
			if(!mustReplaceOverlappingStops){
				if(overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.size() > 0){
					pdTemporaryDeliveryStop.updateOverlappingTempDelStops(trans, overlappingTempDelStop_ids, ABSUtil.fromLongToDate(tempDelStopStartDate), ABSUtil.fromLongToDate(tempDelStopEndDate));
				}
			}
			// Removal, creation and update are committed together here; on an exception nothing is
			// committed and the error goes to ExceptionHandlerServer.handle.
			trans.commit();
  		} catch (Exception e) {
  	        ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

}
