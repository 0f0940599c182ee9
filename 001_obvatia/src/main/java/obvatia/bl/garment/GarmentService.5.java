package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDPackContents;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.exceptions.DeleteProductConversionException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDPackContents pdPackContents;
	private IPDProductConversionCPL pdProductConversionCPL;

    
	public void createOrUpdateDeliveryHistory(Transaction trans, Date deliveryDate,
            												  Customer customer,
                                                              Department department,
                                                              DistributionPoint distribPoint,
                                                              PackingNoteLine pnl,
                                                              ProductListPerCustomer plpc,
                                                              boolean isActivePLPC,
                                                              int pnlOrigin)throws ServerArchipelException{

	   String company = AppServer.getInstance().getCompanyShortName();
	   boolean isANG = company != null && CustomerCode.ANG.getCode().equalsIgnoreCase(company);
	    	
	    short packIndication = 1;
	    if(pnl.getProduct().isPack()){
	    	packIndication = 3;
	    }

	    boolean updateExistingRecord = true;
	    
	    if (logger.isInfoEnabled()) {
		    logger.info("createOrUpdateDeliveryHistory: isANG="+isANG+". Look for DH: "+
		    		 " cust/dep/dip/prod/size/fm/date/bu/parentProd/packIndication: \n" +
		    		customer.getID()+"/"+
		    		department.getID()+"/"+
		    		distribPoint.getID()+"/"+
		    		pnl.getProduct().getID()+"/"+
		    		pnl.getSizeDefinition().getID()+"/"+
		    		pnl.getFinishingMethod().getID()+"/"+
		    		deliveryDate+"/"+
		    		pnl.getPackingNote().getProcessBU().getID()+"/"+
		    		pnl.getProduct().getID()+"/"+
		    		packIndication
		    		);
	    }
	    		    	
	    // The product ID is passed twice, as product and as parent product, matching the parent
	    // product ID set on a new record below; pack products are kept apart by packIndication 3
	    // against 1 for single items.
	    DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans, customer.getID(), 
	    																		department.getID(), 
	    																		distribPoint.getID(),
	    																		pnl.getProduct().getID(), 
	    																		pnl.getSizeDefinition().getID(),
																		 	pnl.getFinishingMethod().getID(),
																		 	deliveryDate,
																		 	pnl.getPackingNote().getProcessBU().getID(),
																		 	pnl.getProduct().getID(),
																		 	packIndication);
	    if (dh == null) {    	
	    	if (logger.isInfoEnabled()) {
	    		logger.info("DH not found, create a new one");
	    	}
			updateExistingRecord=false;    	
		    dh = new DeliveryHistory();
		    dh.setCustomerLink(new CustomerLink(customer.getID()));
		    dh.setDepartmentLink(new DepartmentLink(department.getID()));
		    dh.setDistributionPointLink(new DistributionPointLink(distribPoint.getID()));
		    dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
		    dh.getProductLink().setProduct(pnl.getProduct());
		    dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
		    dh.setFinishingMethod(pnl.getFinishingMethod());    	
		    dh.setCurrency(customer.getCurrency());
		    dh.setDeliveryDate(deliveryDate);
		    dh.setDayNumber(ABSUtil.getABSDayOfWeek(deliveryDate));
		    dh.setWeek(ABSUtil.getWeekNumber(deliveryDate));
		    dh.setYear(ABSUtil.getYearNumberOfWeek(deliveryDate));
		    dh.setPrice(0.0);
		    dh.setDiscount(0.0);
		    dh.setInternalPrice(0.0);
		    dh.setProcessBusinessUnit(pnl.getPackingNote().getProcessBU());
		    dh.setInvoiceBusinessUnit(pnl.getPackingNote().getInvoiceBU());
		    dh.setPackIndication(packIndication);
		    dh.setParentProductID(pnl.getProduct().getID());
		    dh.setParentPackProductID(pnl.getProduct().getID());
		    // Piece weight is only set for the ANG company: the soil weight of an active PLPC if
		    // given, else the theoretical product weight; it is set only on creation, never
		    // updated.
		    if(isANG){
		      if(plpc != null && isActivePLPC){
		   	     dh.setPieceWeight(plpc.getSoilWeight());
		      }else{
		   	     dh.setPieceWeight(pnl.getProduct().getTheoreticalWeight());
		   	  }
		    }else{
		   	  dh.setPieceWeight(0.0);
		    }
		    dh.setAmountOrdered(0L);
		    dh.setAmountDelivered(0L);
		    dh.setAmountShortage(0L);
		    dh.setAmountStandard(0L);    	
	    }

		// Amounts add up on a record found for the same key, so several packing note lines on one
		// day and key sum into one history row.
		dh.setAmountOrdered(dh.getAmountOrdered()+pnl.getStandardAmount()+pnl.getVariationAmount());
		dh.setAmountDelivered(dh.getAmountDelivered()+pnl.getDeliveredAmount());
		// Lines of origin 12 add no shortage; for other origins only an undelivered remainder
		// counts, an overdelivery never reduces the shortage.
		if (pnlOrigin != 12) {
	        if(pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()){
	      		dh.setAmountShortage(dh.getAmountShortage()+pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmount());
	 	    }else{
	 		   dh.setAmountShortage(dh.getAmountShortage()+0L);
	 	    }
		}
		dh.setAmountStandard(dh.getAmountStandard()+pnl.getStandardAmount());

		// Only the last packing note line that touched this record is kept as its reference.
		dh.setPackingNoteLineID(pnl.getID());

	    // store for a record that was found, create for a new one; calling the other would fail or
	    // duplicate the row.
	    if(updateExistingRecord){
	      pdDeliveryHistory.store(trans,dh);
	    }else{
	      pdDeliveryHistory.create(trans,dh);
	    }

	}
	  
	public void updateMountingOrderInDataContainer(Transaction trans, long workOrderID)throws ServerArchipelException{

		// Nothing to refresh when no remote data container for mounting order status is
		// registered.
		if(AppServer.retrieveRemoteDataContainer("mountingOrderStatusDataContainer") == null){
			return;
		}

	    //Look for the workorder in the resultset; if it isn't there, load the workorder
	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("WORKORDER_ID", 1, Long.valueOf(workOrderID), 9);
	
	    ArrayList data = pdWorkOrder.getMountingOrdersForStatusControl(trans, sc);
	    WorkOrder wo = new WorkOrder(workOrderID);
	    // Only a single row found for the ID is taken as the work order; otherwise it is loaded by
	    // ID, so the container always gets an object for workOrderID.
	    if(data != null && data.size() == 1){
	      wo = (WorkOrder)data.get(0);
	    }else{
		  pdWorkOrder.load(trans, wo);
	    }

	    AppServer.updateObjectInRemoteDataContainer(
	                 "mountingOrderStatusDataContainer",
	                 wo);
	  }
    
	public void createSalesNoteForConfirmMountingOrder(Transaction trans, Date date, WorkOrder mountingOrder)throws ServerArchipelException{
	 
		    ArrayList linesForSalesNote = pdWorkOrder.getLinesForSalesNoteConfirmMountingOrder(trans, mountingOrder.getID());
	
		    if (logger.isInfoEnabled()) {
		    	logger.info("SalesNote for workOrderID:"+mountingOrder.getID()+", linesForSalesNote size="+(linesForSalesNote!=null?linesForSalesNote.size():-1));
		    }
			if(linesForSalesNote != null && linesForSalesNote.size() > 0){
					  
			  String reasonCode = null;
		      long reasonCodeID = -1;
		          
			  try{
				  reasonCode = AppServer.getStringSettingValue("REASONCODEFORMOSALES");
			  }catch(Exception ex){
				  ExceptionHandlerServer.addToLog("Error when determine reasoncode based on REASONCODEFORMOSALES system setting for plantID = "+getSession().getCurrentBusinessUnit().getPlant().getID()+" please check !");
	              ExceptionHandlerServer.handle(ex);
				  reasonCode = null;
			  }
	
			  try{
				 if(reasonCode != null){
					 reasonCodeID = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
				 }
			  }catch(Exception ex){
				  ExceptionHandlerServer.addToLog(ex.getMessage());
			      reasonCodeID = -1;
		      }
		    
		      // Both a missing setting and an unknown reason code end here with error 7, as their
		      // failures above only log and leave the ID at -1.
		      if(reasonCodeID <= 0){
		    	  throw new ConfirmMountingOrderException("","",7, mountingOrder.getWorkOrderNumber());
		      }
		      
			  if (logger.isInfoEnabled()) {
				  logger.info("use ReasonCode code/id: "+reasonCode+"/"+reasonCodeID);
			  }

			  AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
			  			  
			  //create SalesNote
		      WorkOrder sn = new WorkOrder();
		      // Placeholder number for the new sales note; the exception at 309 reports this
		      // value.
		      sn.setWorkOrderNumber(-999);
			  sn.setMountingOrder(mountingOrder);
			  sn.setBusinessUnit(mountingOrder.getBusinessUnit());
			  sn.setOrigin(6); 
			  sn.setDeliverFrom(2L);
			  
		      if(mountingOrder.getCustomer().isDirectInvSalesNotes()){			
		        sn.setDirectInvoice(true);
			  }else{
				sn.setDirectInvoice(AppServer.getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE"));
			  }

		      sn.setStatus(new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())));		 
			  sn.setCompletionDate(date);
			  sn.setRequestDate(date);
			  sn.setEntryDate(new Date(System.currentTimeMillis()));
			  sn.setNeededDate(date);
			  sn.setExpectedMountingDate(mountingOrder.getExpectedMountingDate());       
			  sn.setExpectedCompleteDate(date);
			  sn.setConfirmationDate(mountingOrder.getConfirmationDate());
			  sn.setMountingDate(mountingOrder.getMountingDate());
			  sn.setCustomer(mountingOrder.getCustomer());
			  sn.setCustomerOwned(mountingOrder.isCustomerOwned());
			  sn.setDistributionPoint(mountingOrder.getDistributionPoint());
			  sn.setProcessingStockRoom(mountingOrder.getProcessingStockRoom());
			  sn.setReasonCode(new ReasonCode(reasonCodeID));
			  sn.setOrderPriority(mountingOrder.getOrderPriority());
			  sn.setDriverSales(false);
			  sn.setMountingOrderSales(true);
			  sn.setInvoiceBusinessUnit(mountingOrder.getBusinessUnit());
			  sn.setAllWorkOrderLines(new ArrayList());

			  WorkOrderLine snl = null; //sales note line
			  WorkOrderLine wol = null; //workoder(mounting)line				
			  Iterator it = linesForSalesNote.iterator();
			  ProductListPerCustomer plpc = null;
			  long prevProductID = -1;
			  long prevSizeID = -1;
			  long prevFinMethID = -1;
			  StandardDeliveryLine sdl = null;
			  while(it.hasNext()){				
				  wol = (WorkOrderLine)it.next(); 

				  if (logger.isInfoEnabled()) {
		       	      logger.info("process wol ID: "+wol.getID());
				  }
				  
				  //not necessary to query every loop for the plpc if the parameters are the same
		          if((prevProductID != wol.getProduct().getID()) 
				    || (prevSizeID != wol.getSizeDefinition().getID())
				    || (prevFinMethID != wol.getFinishingMethod().getID())){
		        	  
						if (logger.isInfoEnabled()) {
				       	    logger.info("prod/size/finMeth changed look for plpc ");
					    }
	
				      // An active PLPC for today is preferred; a null date then looks for an
				      // inactive one. Without either the whole confirmation stops with error 2.
				      plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
				                                                                new Date(System.currentTimeMillis()),
				                                                                sn.getCustomer().getID(),
				                                                                wol.getProduct().getID(),
				                                                                wol.getSizeDefinition().getID(),
				                                                                wol.getFinishingMethod().getID());
				      if(plpc == null){

							if (logger.isInfoEnabled()) {
					       	    logger.info("active plpc not found, loog for inactive plpc");
						    }

				    	  //no active plpc found, check for an inactive plpc
						  plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
						           													null,
						           													sn.getCustomer().getID(),
						           													wol.getProduct().getID(),
						           													wol.getSizeDefinition().getID(),
						           													wol.getFinishingMethod().getID());
					   }
				       if(plpc == null){
					      throw new ConfirmMountingOrderException("","",2,sn.getWorkOrderNumber(), wol.getProduct().getCode(), wol.getSizeDefinition().getCode(),wol.getFinishingMethod().getCode());				      
				       }

				       prevProductID = wol.getProduct().getID();			    
				       prevSizeID = wol.getSizeDefinition().getID();
				       prevFinMethID = wol.getFinishingMethod().getID();
			      }
				  
	              snl = new WorkOrderLine();
	              snl.setWorkOrder(sn);
	              snl.setDbFlag('I');
	              snl.setProduct(wol.getProduct());
	              snl.setSizeDefinition(wol.getSizeDefinition());
	              snl.setFinishingMethod(wol.getFinishingMethod());
	              snl.setRequestedGrade(wol.getRequestedGrade());
	              snl.setReasonCode(wol.getReasonCode());
	              snl.setQuantityOrdered(wol.getQuantityOrdered());
	              snl.setCompletionDate(mountingOrder.getCompletionDate());
	              snl.setSalesItem(wol.isSalesItem());
	              snl.setSalesPrice(wol.getSalesPrice());
				  snl.setStartService(wol.isStartService());
				  snl.setToBeMounted(wol.isToBeMounted());
				  snl.setQtyFirstDelivery(wol.getQtyFirstDelivery());
				  snl.setQtyMounted(wol.getQtyMounted());
				  snl.setRentalQuantityAdjustment(wol.getRentalQuantityAdjustment());
				  // The filled quantity is set to the ordered quantity, so the sales note counts
				  // as fully filled.
				  snl.setQuantityFilled(wol.getQuantityOrdered());
				  snl.setSalesEmployee1(wol.getSalesEmployee1());
				  snl.setSalesEmployee2(wol.getSalesEmployee2());

		 	      sn.getAllWorkOrderLines().add(snl);
				}
			  	  
			  if (logger.isInfoEnabled()) {
		       	  logger.info("create SalesNote and lines");
			  }
			  // Header and all lines are created together; when no line qualifies no sales note is
			  // made at all.
			  pdWorkOrder.create(trans, sn);
		  }
	  }
	  
	  public void updateRentalQuantitiesForConfirmMountingOrder(Transaction trans, long workOrderID, Date mountingDate, long workOrderNumber, boolean isDismountingOrder)throws ServerArchipelException{

		  if (logger.isInfoEnabled()) {
		  	logger.info("determine RQA records to update"+(isDismountingOrder?" for dismounting order":" for mounting order")+" ID:"+workOrderID);
		  }
		  ArrayList rqaList = pdRentalQuantityAdjustment.getRentalQuantitiesForConfirmMountingOrder(trans, workOrderID);

		  if(rqaList != null && rqaList.size() > 0){
	    	
			  RentalQuantityAdjustment rqa = null;
			  WorkOrderLine wol = null;
			  int qty = 0;
	    	
			  Iterator it = rqaList.iterator();
			  long prevPlpdID= -1;
			  int qtyRQAPLPD = 0;//when dismounting this variable will contain the quantity of all RQA records for a PLPD
			  while(it.hasNext()){
				  rqa = (RentalQuantityAdjustment)it.next();

				  // For dismounting orders the RQA list is walked group by group per PLPD; the
				  // total for a group is only checked when the next PLPD starts, so the list must
				  // arrive ordered by PLPD for each group to be checked once.
				  if(isDismountingOrder && rqa.getProductListPerDistributionPoint().getID() != prevPlpdID){
					// The first record has no previous PLPD yet, so nothing is queried; qtyRQAPLPD
					// keeps its start value 0 and the check below passes.
					if (prevPlpdID != -1){
						qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(trans, prevPlpdID, mountingDate);
					}
					if(isDismountingOrder && qtyRQAPLPD < 0){
						ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("","",8);
						// The exception carries the adjustment date of the record that starts the
						// next PLPD, not of the PLPD whose total went negative.
						cfEx.setDate(rqa.getAdjustmentDate());
						throw cfEx;
					}
					prevPlpdID = rqa.getProductListPerDistributionPoint().getID();
				  }
	    		
			      wol = pdWorkOrderLine.getWorkOrderLineForRentalQuantityAdjustment(trans, workOrderID,rqa.getID());
        
				  if (logger.isInfoEnabled()) {
				 	logger.info("processing RQA id:"+rqa.getID()+", isStartService:"+rqa.isStartService()+", wol ID="+(wol==null?-1L:wol.getID()));
				  }
			    	
				  if (wol != null) {
			    	// Integer division, truncated toward zero: 100 * (mounted - firstDelivery) /
			    	// percentageFirstDelivery, e.g. 100*(12-8)/50 = 8. A product whose percentage
			    	// first delivery is 0 throws ArithmeticException here, and a negative
			    	// difference gives a negative qty that lowers the RQA quantity.
			    	qty = 100*(wol.getQtyMounted()-wol.getQtyFirstDelivery())/wol.getProduct().getPercentageFirstDelivery();
				  }else{
					qty = 0;
				  }
			    
				  //start service records get the mounting date as adjustment date
				  if(rqa.isStartService()){
					  // Start service records are moved to the mounting date before storing, so
					  // their SDL start date below and the RQA agree.
					  rqa.setAdjustmentDate(mountingDate); 
				  }

				  rqa.setQuantity(rqa.getQuantity() + qty);
				  // Without a matching work order line the first delivery quantity is reset to 0
				  // and the quantity is left unchanged.
				  rqa.setQuantityFirstDelivery(wol!=null?wol.getQtyMounted():0);
				  pdRentalQuantityAdjustment.store(trans,rqa);
			    
				  // The SDL start dates are only moved for mounting orders; dismounting leaves
				  // them as they are.
				  if(rqa.isStartService() && !isDismountingOrder) {
					  //update start service date in SDL's
					  if (logger.isInfoEnabled()) {
					  	logger.info("updateStartDateForConfirmMountingOrder for PLPD id:"+rqa.getProductListPerDistributionPoint().getID());
					  }
					  pdStandardDeliveryLine.updateStartDateForConfirmMountingOrder(trans, rqa.getProductListPerDistributionPoint().getID(), mountingDate);
				  }
			  }
			  
			  // The last PLPD group never meets a change of PLPD inside the loop, so its total is
			  // only checked here, after all its RQA records have already been stored.
			  if (isDismountingOrder){
				  //for the last PLPD_ID in the loop, the qty of the RQA records is not yet determined
				  //so let's do that now and check if we need to stop!
				  if (prevPlpdID != -1){
					qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(trans, prevPlpdID, mountingDate);
				  }
				  if(isDismountingOrder && qtyRQAPLPD < 0){
					ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("","",8);
					// rqa is the last record of the loop here; the list was non-empty, so it is
					// never null.
					cfEx.setDate(rqa.getAdjustmentDate());
					throw cfEx;
				  }
			  }
		  }else{
			  // An order that yields no RQA records at all cannot be confirmed, whether mounting
			  // or dismounting.
			  throw new ConfirmMountingOrderException("","",1, workOrderNumber);	  
		  }
	  }
	
	  public void updateOnSiteInventoryForDismountingOrder(Transaction trans, WorkOrder wo, Date mountingDate)throws ServerArchipelException{
		
      	  // The on-site inventory is only adjusted when the RECORDONSITEINVENTORY setting is on.
      	  boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
		  if(recordOnSiteInventory){
	    	
			  ArrayList woLines = pdWorkOrder.getLinesForUpdatingOnSiteInventory(trans, wo.getID());

			  if(woLines == null || woLines.size() == 0){
				  return;
			  }
	    	 			
			  Iterator it = woLines.iterator();			
			  WorkOrderLine wol = null;
			  while(it.hasNext()){
			    wol = (WorkOrderLine)it.next();

		   		if (logger.isInfoEnabled()) {
		  			logger.info("processing WOL id="+wol.getID()+", qtyMounted="+wol.getQtyMounted());
			    }
		  		
			    //when qty mounted > 0, process onSiteIV
			    if(wol.getQtyMounted() > 0){
			    	
			   		if (logger.isInfoEnabled()) {
			  			logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: "+mountingDate+"/"+wo.getCustomer().getID()+"/"+wo.getDistributionPoint().getID()+"/"+wol.getProduct().getID()+"/"+wol.getSizeDefinition().getID()+"/"+wol.getFinishingMethod().getID()+"/"+String.valueOf(wo.getWorkOrderNumber())+"/"+(-1)*wol.getQtyMounted());
				    }

	                // Dismounting takes the mounted quantity off the on-site inventory, hence the
	                // negative amount, with the work order number as reference.
	                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
	                                                                           mountingDate,
	                                                                           wo.getCustomer().getID(),
	                                                                           wo.getDistributionPoint().getID(),
	                                                                           wol.getProduct().getID(),
	                                                                           wol.getSizeDefinition().getID(),
	                                                                           wol.getFinishingMethod().getID(),
	                                                                           1,
	                                                                           String.valueOf(wo.getWorkOrderNumber()),
	                                                                           (-1*wol.getQtyMounted()),
	                                                                           false,
	                                                                           null);    	

	                //pack contents
	                ArrayList pnlc = pdPackContents.getAggregateContent(trans, wol.getProduct().getID(), mountingDate);

	                if (pnlc != null && pnlc.size() > 0){
	                	Iterator itc = pnlc.iterator();
	                	while (itc.hasNext()){
	                		PackContents pc = (PackContents)itc.next(); 

	                		if (logger.isInfoEnabled()) {
	                			logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: "+mountingDate+"/"+wo.getCustomer().getID()+"/"+wo.getDistributionPoint().getID()+"/"+wol.getProduct().getID()+"/"+wol.getSizeDefinition().getID()+"/"+wol.getFinishingMethod().getID()+"/"+String.valueOf(wo.getWorkOrderNumber())+"/"+(-1*wol.getQtyMounted()*pc.getAmount()));
	                		}

	                		// For a pack each content item is reduced by mounted quantity times
	                		// its amount per pack, e.g. 5 packs of 3 give -15.
	                		pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
	                				mountingDate,
	                				wo.getCustomer().getID(),
	                				wo.getDistributionPoint().getID(),
	                				pc.getProduct().getID(),
	                				pc.getSizeDefinition().getID(),
	                				pc.getFinishingMethod().getID(),
	                				1,
	                				String.valueOf(wo.getWorkOrderNumber()),
	                				(-1*wol.getQtyMounted()*pc.getAmount()),
	                				false,
	                				null);    	
	                	}
	                }
	                
	            }
			    // Processed lines are removed from the list returned by the query, emptying it as
			    // the loop runs.
			    it.remove();
			  }
		  }
	  }
    
	  /**
	   * <b>Notice the following specifics about phase in/out products for garments:
	   * <ul>
	   * <li> No RentalQuantityAdjustment's should exist.</li>
	   * <li> <i>this check is done in the datamodule</i><br>
	   * <u>No delivery amounts can exist for an timeperiod assigned to a transfer from one product conversion.</u><br>
	   * As a result, the DIP's, SDL's and SDLU's linked to a product conversion all have empty amounts during the timeperiod assigned to a product conversion.
	   * <u>It does not matter if it have a from or to product.<u>
	   * </ul>
	   * </b>
	   * 
	   * @param productConversionId
	   * @throws ServerArchipelException
	   */
	  public void checksForPhaseInProductsThatAreNotGarments(Transaction trans, long productConversionId) throws ServerArchipelException {
		  
			// 1. Checks no RentalQuantityAdjustment's should exist.
			boolean hasRQA = pdProductConversionCPL.existsRQAForPhaseInProducts(trans, productConversionId);
			// Any RQA for the phase-in products blocks deleting the product conversion with error
			// 1.
			if (hasRQA){
				throw new DeleteProductConversionException(1);
			}
			
			// 2. <i>this check is done in the datamodule</i><br>
			// <u>No delivery amounts can exist for an timeperiod assigned to a transfer from one product conversion.</u><br>
			// As a result, the DIP's, SDL's and SDLU's linked to a product conversion all have empty amounts during the timeperiod assigned to a product conversion.
			// <u>It does not matter if it have a from or to product.<u>
			boolean hasSDLAmount = pdProductConversionCPL.existsSDLAmountForPhaseInProducts(trans, productConversionId);
			// Any SDL amount in the conversion period blocks the delete with error 4; this check
			// only runs when there are no RQAs.
			if (hasSDLAmount){
				throw new DeleteProductConversionException(4);
			}			

		}  	
    
}
