package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionFM;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDProductConversionLine pdProductConversionLine;
	private transient IPDProductConversionFM pdProductConversionFM;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDCustomer pdCustomer;
	private transient IPDInternetOrder pdInternetOrder;
	private transient IPDFinishingMethod pdFinishingMethod;
	private transient IPDSizeDefinition pdSizeDefinition;
	private transient IPDCustomerWashPrice pdCustomerWashPrice;
	private transient IPDCustomerRentPrice pdCustomerRentPrice;
	private transient IPDCustomerWashDiscount pdCustomerWashDiscount;
	private transient IPDCustomerRentDiscount pdCustomerRentDiscount;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDSoilTicketLine pdSoilTicketLine;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDUniqueItem pdUniqueItem;
	
	/**
	 * SimpleDateFormat is not thread safe. It is only used inside the synchronized block on
	 * lastLogMask below, and format calls must stay there.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd'_'HH'h'mm");
	private static String lastLogMask = "";
	
	public void changeFinishingMethod(
			CallbackObject pl, 
			String dialogCode, 
			ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, int val,
			long minDepID, long maxDepID, long minDepCode, long maxDepCode,	
			long minDipID, long maxDipID, long minDipCode, long maxDipCode, 
			long minFunctionID, long maxFunctionID, String minFunctionCode,	String maxFunctionCode,
			long reasonCodeID, String reasonCode
			)  throws ServerArchipelException{

		Transaction trans = null;
		
		ScheduledProcessLogFile processingLog = null;
		int countUpdated = 0, countNotUpdated = 0, countUpdatedUI = 0;
		
		// Wearer function bounds are only printed for merchandise type 2.
		boolean showFunction = plpcOld.getProduct().getTypeOfMerchandise() == 2;
		
		long absLogProcessJobID = -1;
		ProxyCallbackProgressListener proxyPL = null;
		
		try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		
    		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
    		
    		AbsLogProcessJob absLogProcessJob = null;
    		// A process job record is created only for destinations above -1 other than 1.
    		// Otherwise absLogProcessJobID stays -1 for the log file.
    		if (settingLogDestination > -1 && settingLogDestination != 1){
    			absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(dialogCode, getSession().getCurrentBusinessUnit().getPlant().getID(), getSession().getWorkstation().getID(), getSession().getSysUserProfile().getID());
    			absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
    		}

    		ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    		// The new finishing method is loaded only when no code was passed in, because its code
    		// and description are printed in the header below.
    		if (plpcNew.getFinishingMethod().getCode() == null || plpcNew.getFinishingMethod().getCode().equals(""))
    			// get the new Finishing Method if it was not submitted to this function
    			pdFinishingMethod.loadInfo(trans, plpcNew.getFinishingMethod());
    		
    		proxyPL = new ProxyCallbackProgressListener(pl);

    		String logMask = "";
    		String folder = null;
    		
    		// Two runs started in the same minute would get the same log name. The mask is pushed
    		// forward one minute at a time until it differs from the last one issued, so each
    		// run's log file name stays distinct within this JVM.
    		synchronized(lastLogMask){
    		    Calendar cal = Calendar.getInstance();
    			logMask = sdf.format(cal.getTime());
    			// make the log mask differ from the previous one
    			while (logMask.equals(lastLogMask)){
    				cal.add(Calendar.MINUTE, 1);
    				logMask = sdf.format(cal.getTime());
    			}
    			// Reassigning lastLogMask changes the monitor object that later callers
    			// synchronize on. Exclusion only holds between callers that read the same String
    			// reference.
    			lastLogMask = logMask;
    			
   				if (ABSFolders.getInstance().getLogFolder().length() > 0)
   					folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "ChangeFinishingMethod";
   				else
   					folder = "ChangeFinishingMethod";
    		}

    		processingLog = new ScheduledProcessLogFile("ChangeFinishingMethod", logMask, absLogProcessJobID, settingLogDestination, folder);

    		proxyPL.startProcess();

			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ') + ": " + ABSUtil.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12, ' ') + " " + plpcOld.getCustomer().getName());
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getProduct().getCode(), 12, ' ') + " " + plpcOld.getProduct().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ') + " " + plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ""); 
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_17") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ') + " " + plpcOld.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_18") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ') + " " + plpcNew.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ""); 
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDepartment_Text"), 32, ' ') + ": " + minDepCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDepartment_Text"), 32, ' ') + ": " + maxDepCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ') + ": " + minDipCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ') + ": " + maxDipCode);
			if (showFunction){
				showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ') + ": " + minFunctionCode);
				showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToWearerFunction_Text"), 32, ' ') + ": " + maxFunctionCode);
			}
			showMessage(proxyPL, processingLog, ""); 
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblReasonCode_Text"), 32, ' ') + ": " + reasonCode);
			showMessage(proxyPL, processingLog, ""); 

			long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
			
			// val selects the mode. 0 creates a new PLPC carrying the new finishing method; 1
			// updates the PLPC passed as plpcNew in place. Other values change neither, but the
			// copy and distribution point steps below still run.
			if(val == 0){		// *********** a new PLPC is created ***************************
		    			// keep the chosen finishing method, loading the old PLPC overwrites it
						FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod();
						plpcNew.setID(plpcOld.getID());
		    			pdProductListPerCustomer.load(trans, plpcNew);
		    			
		    			// ID -1 after the load makes create insert a new record rather than store
		    			// over the old one.
		    			plpcNew.setID(-1);
		    			plpcNew.setDateActive(new Date(System.currentTimeMillis()));
		    			plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
		    			plpcNew.setFinishingMethod(destinationFinMeth);
		    
		    			if (plpcOld.getBudgetUsage() == 2){
		    				if (plpcOld.getAllPLPCDistribPointNoBudget() != null && plpcOld.getAllPLPCDistribPointNoBudget().size() > 0){
		    					plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<PLPCDistribPointNoBudget>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
		    					Iterator it2 = plpcOld.getAllPLPCDistribPointNoBudget().iterator();
		    					while (it2.hasNext()){
		    						PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget)it2.next();
		    						// Flag 'I' marks each copied no-budget entry for insertion
		    						// under the new PLPC. These are the same objects that are
		    						// still held in plpcOld's list.
		    						noBudget.setDbFlag('I');
		    						plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
		    					}
		    				}
		    			}
	
		    			pdProductListPerCustomer.create(trans, plpcNew);
		    			
		    			showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
		    } //endif
		    
			if(val == 1){		// *********** PLPC is updated directly with the new finishing Method  **************
		    			plpcNew.setDateActive(new Date(System.currentTimeMillis()));
		    			plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
		    			
		    			pdProductListPerCustomer.storeInfo(trans, plpcNew);
		    			showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
		    			
		    } // endif
		   
		    // check if departments or distribution points or wearer functions are selected
		    if(minDepID != -1 || maxDepID != -1 || minDipID != -1 || maxDipID != -1 || minFunctionID != -1 || maxFunctionID != -1){
		    	// in this case the old PLPC stays active
		    }else{
		    	// inactivate old PLPC
			    plpcOld.setDateInactive(new Date(System.currentTimeMillis()));
			    pdProductListPerCustomer.storeInfo(trans, plpcOld);	
			    showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
		    }
			    
		    if(val == 0 ){
		    	// Conversion lines are first looked up with the old PLPC as source. Only when none
		    	// exist are lines with it as destination searched, so a PLPC used as both only has
		    	// its source lines moved.
		    	List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(trans, plpcOld.getID(), -1L, -1L, -1);
		    	if(!pclList.isEmpty()) {
			    		for(ProductConversionLine pcl : pclList) {
			    			pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
			    		}
			    }else{
			    		pclList = pdProductConversionLine.getProductLineToConvertTo(trans, -1L, plpcOld.getID(), -1L, -1);
			    		for(ProductConversionLine pcl : pclList) {
			    			pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
			    		}
			    }
		
			    if(!pclList.isEmpty()) {
				    for(ProductConversionLine pcl : pclList) {
				    	// no selection: update the existing lines, otherwise create new ones
				    	if(minDepID == -1 && maxDepID == -1  && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
				    		pdProductConversionLine.store(trans, pcl);
				    	}else {
				    		pcl.setID(-1);
				    		pdProductConversionLine.create(trans, pcl);
				    	}
				    } 
			    }
			    
			    // Only the count from the last updateFinishingMethodID call is kept. Earlier
			    // conversions' counts are overwritten, so the message below depends on the last
			    // one.
			    int pcfmRecordCount = 0;
			    List<ProductConversion> pcList = pdProductConversion.getProductConversion(trans, plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), -1);
				for(ProductConversion pc : pcList) {
					pcfmRecordCount = pdProductConversionFM.updateFinishingMethodID(trans, pc.getID(), plpcOld.getFinishingMethod().getID(), -1, plpcNew.getFinishingMethod().getID());					
				}
			    
			    pcList = pdProductConversion.getProductConversion(trans, plpcOld.getCustomer().getID(), -1, plpcOld.getProduct().getID());
				for(ProductConversion pc : pcList) {
					pcfmRecordCount = pdProductConversionFM.updateFinishingMethodID(trans, pc.getID(), -1, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
				}
			    
				if(!pclList.isEmpty() || pcfmRecordCount > 0){
		    		showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
		    	}
		    	
		    } //END IF - ProductConversion
		    
		    // copy all prices to the new PLPC 
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
			// These copies run in both modes. In mode 1, if plpcNew is the same record as plpcOld,
			// the copy goes from the PLPC onto itself.
			pdCustomerRentPrice.copyCustomerRentPrice(trans, plpcOld.getID(), plpcNew.getID());
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
			pdCustomerWashPrice.copyCustomerWashPrice(trans, plpcOld.getID(), plpcNew.getID());
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
			pdCustomerRentDiscount.copyCustomerRentDiscount(trans, plpcOld.getID(), plpcNew.getID());
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
			pdCustomerWashDiscount.copyCustomerWashDiscount(trans, plpcOld.getID(), plpcNew.getID());
			
		    //********* Then convert all the product list per distribution point **************////////////////
		   	ArrayList dips = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, plpcOld.getCustomer().getID(), minDepID, maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode);

		   	// An empty selection aborts the whole change. The exception is caught below and the
		   	// transaction is rolled back, including the PLPC already created or updated.
		   	if(dips == null || dips.size() == 0)
		   		throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " " + plpcOld.getCustomer().getNumber());
		   	
			// Six units per distribution point, one per incrementBar call in the loop body. For
			// example, 4 distribution points give a bar of 24 units.
			proxyPL.setNoOfUnitsBar(dips.size() * 6);
			
			Iterator it = dips.iterator();
			while (it.hasNext()){
				DistributionPoint dip = (DistributionPoint)it.next();
				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " " + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " " + dip.getDepartment().getNumber());
				
				// Each DAO call returns counts in a list: element 0 is updated, element 1 is not
				// updated. For unique items, element 2 is a further updated count. These casts
				// assume those Integer entries are present.
				ArrayList r = pdProductListPerDistributionPoint.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getCode(), sizeStarID, 
						plpcOld.getID(), plpcNew.getID(), reasonCodeID);
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();
				
				r = pdDeliveryVariations.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				

				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();

				r = pdInternetOrder.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();
								
				r = pdUniqueItem.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID, 
						minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode);				
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				countUpdatedUI = ((Integer)r.get(2)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " " + resPLPC.getString("msgChangeFinishingMethod_29") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				proxyPL.incrementBar();

				r = pdWorkOrderLine.changeFinishingMethod(trans, dip.getID(), plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();
				
				// The customer related info does not depend on the distribution point, yet it is
				// loaded again on every iteration.
				Customer cust = pdCustomer.getCustomerRelatedInfo(trans, plpcOld.getCustomer().getID());
				if(cust != null) {
					long customerRelated_id = cust.getID();
					// getCustomerRelated chooses whose unique item pool is updated. 1 is the
					// customer itself, 2 the debtor, 3 the master account, 4 the common customer,
					// 5 the other customer. Any other value falls back to the customer's own ID.
					if(cust.getCustomerRelated() == 1) {
						customerRelated_id = cust.getID();
					} else if(cust.getCustomerRelated() == 2){
						customerRelated_id = cust.getDebtor().getID();
					} else if(cust.getCustomerRelated() == 3){
						customerRelated_id = cust.getMasterAccount().getID();
					}else if(cust.getCustomerRelated() == 4){
						customerRelated_id = cust.getCommonCustomer().getID();
					}else if(cust.getCustomerRelated() == 5){	
						customerRelated_id = cust.getOtherCustomer().getID();
					}
									
					int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(trans, dip.getID(), plpcOld.getProduct().getID(), 
							plpcOld.getSizeDefinition().getID(), sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelated_id);
					
					if(countUpdatedUIPool > 0){
						showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
					}
				}
					
				// Soil ticket lines are converted per customer, not per distribution point.
				// Without a department or distribution point range, this call repeats for every
				// distribution point in the loop.
				if (minDepID != -1 || maxDepID != -1 || minDipID != -1 || maxDipID != -1){
					// department or distribution point selected: soil ticket lines stay unchanged
				} else {
				
					// no department or distribution point selected: convert the soil ticket lines too
					r = pdSoilTicketLine.changeFinishingMethod(trans, plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), 
							plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				
					
					countUpdated = ((Integer)r.get(0)).intValue();
					countNotUpdated =((Integer)r.get(1)).intValue();
					showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
					if (countNotUpdated > 0){
						showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
					}	
				}
				// The sixth bar unit is counted even when soil ticket lines are skipped, so the
				// total set above is still reached.
				proxyPL.incrementBar();
			}
			
		    // All changes, including the created PLPC, converted lines and per distribution point
		    // updates, commit together only after every distribution point succeeded.
		    trans.commit();
		   	
    	} catch (ServerArchipelException ex) {
    		if (trans != null) {
	    		trans.rollback();
    		}
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		// The log and progress listener are closed in separate try blocks, so a failure
    		// closing one still lets the other close and the transaction be released.
    		try {
    			if (processingLog != null)
    				processingLog.end();
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}  
    		try {
	    		if (proxyPL != null)
	    			proxyPL.endProcess(getSession());
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}    			
    		TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
