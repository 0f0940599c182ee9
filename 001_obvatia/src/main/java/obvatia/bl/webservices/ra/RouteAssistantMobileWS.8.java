package obvatia.bl.webservices.ra;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.Transaction;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {



  /**
   * Imports garment flag transactions from the device. Each DTO gets its own RouteTransaction
   * record. Process status starts at 0 and becomes 2 on success or 3 on failure. Approval is set
   * to 1 with the importing user's ID.
   */
  public void processAllGarmentFlagTransactions (Transaction trans, List<TransactionDTO> allGarmentTrans) throws Exception {
    if(allGarmentTrans!= null && allGarmentTrans.size()>0) {
      RouteTransaction rt = null;
      for (TransactionDTO garmentTrans : allGarmentTrans) {
        rt = new RouteTransaction();
        Timestamp nowTS = new Timestamp(System.currentTimeMillis());
        rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
        rt.setRouteControl(new RouteControl(garmentTrans.getRouteID().longValue()));
        rt.setMobileDevice(mobileDevice);
        rt.setStop(new Stop(garmentTrans.getStopID().longValue()));
        rt.setWearer(new Wearer(garmentTrans.getWearerID().longValue()));
        rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID().longValue()));
        rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
        rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
        rt.setImportedTimestamp(nowTS);
        rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
        rt.setReasonCode(null);
        rt.setStringValue1(garmentTrans.getString1());
        rt.setStringValue2(garmentTrans.getString2());
        rt.setApprovalStatus(1);
        rt.setApprovalTimestamp(nowTS);
        rt.setApprovedBySystemUserID(trans.getSysUserID());
        rt.setProcessStatus(0);
        rt.setTimestamp(nowTS);
        rt.setProcessErrorMessage(null);
        // Create RouteTransaction record for this dto flag transaction
        try {
          // If creating the record fails, the error is logged and processing goes on. The record's
          // ID is then left unset for the later load and store.
          rt.setID(pdRouteTransaction.create(trans, rt));
        } catch (Exception ex) {
          writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
        }
        // Place the flag on the unique item
        Flag flag = new Flag(garmentTrans.getLong1());
        // A flag that cannot be loaded marks the transaction failed (3), and no unique item lookup
        // is attempted.
        try {
          pdFlag.load(trans, flag);
        } catch (Exception ex) {
          writeError("Error placing flag on" + rt.getStringValue1() + "  flag with ID " +
              garmentTrans.getLong1() + " deleted from flag table.", ex);
          flag = null;
          rt.setProcessStatus(3);
        }
        if (flag != null) {
          // place flag on item
          UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans,
                  session.getCurrentBusinessUnit().getID(),
                  garmentTrans.getString1());
          if (ui != null) {
            long time = System.currentTimeMillis();
            try {
    			// An exception here is reported as the flag already being on the item, and the
    			// status becomes 3.
    			pdUniqueItemFlag.addUniqueItemFlagRA(trans, ui.getID(),
                    flag.getID(), new Date(time),rt.getStringValue2());
              
              rt.setProcessStatus(2);
            } catch (Exception e) {
              writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Flag already put.", e);
              rt.setProcessStatus(3);
            }
          } else {
            writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Unique item not found.", null);
            rt.setProcessStatus(3);
          }

        }
        // Update the rt with the information about error process
        pdRouteTransaction.load(trans, rt);
        rt.setProcessedTimestamp(nowTS);
        pdRouteTransaction.store(trans, rt);
      }
    }
    else {
      writeMessage("No Garment Flag Transactions found to import!", 1);
    }
  }

  /**
   * Imports garment replace transactions. Only non-pool items with no replacement work order line
   * in progress are replaced. Pool items, items not found and items already being replaced get
   * status 3.
   */
  public void processAllGarmentReplaceTransactions (Transaction trans, List<TransactionDTO> allGarmentTrans) throws Exception {
    if(allGarmentTrans!= null && allGarmentTrans.size()>0) {
      RouteTransaction rt = null;
      for (TransactionDTO garmentTrans : allGarmentTrans) {
        rt = new RouteTransaction();
        Timestamp nowTS = new Timestamp(System.currentTimeMillis());
        rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
        rt.setRouteControl(new RouteControl(garmentTrans.getRouteID().longValue()));
        rt.setMobileDevice(mobileDevice);
        rt.setStop(new Stop(garmentTrans.getStopID().longValue()));
        rt.setWearer(new Wearer(garmentTrans.getWearerID().longValue()));
        rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID().longValue()));
        rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
        rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
        rt.setImportedTimestamp(nowTS);
        rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
        rt.setReasonCode(null);
        rt.setStringValue1(garmentTrans.getString1());
        rt.setStringValue2(garmentTrans.getString2());
        rt.setApprovalStatus(1);
        rt.setApprovalTimestamp(nowTS);
        rt.setApprovedBySystemUserID(trans.getSysUserID());
        rt.setProcessStatus(0);
        rt.setTimestamp(nowTS);
        rt.setProcessErrorMessage(null);

        // Create RouteTransaction record for this dto Garment replace transaction
        try {
          rt.setID(pdRouteTransaction.create(trans, rt));
        } catch (Exception ex) {
          writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_REPLACE_ITEM ", ex);
        }

        // Replace the unique item with the given reason code
        ReasonCode reasonCode = new ReasonCode(garmentTrans.getLong1().longValue());
        // Only RuntimeException is caught in this block. A checked exception from these calls
        // leaves the method and skips the remaining DTOs.
        try {
          pdReasonCode.load(reasonCode);
          UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans,
                  session.getCurrentBusinessUnit().getID(),
                  garmentTrans.getString1());
          pdUniqueItem.load(trans, ui);
          pdRouteControl.loadInfo(trans,rt.getRouteControl());
          if (ui != null) {
            if (ui instanceof UniqueItemNonPool) {
              //item is a non pool item
              UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
              pdUniqueItemNonPool.load(trans, uip);
              
              // A non-null replacement work order line means a replacement is already running, so
              // no second one is started.
              if(uip.getReplacementWorkOrderLine() ==null){
	              pdWearerEmployment.loadRelatedInfo(trans, uip.getWearerEmployment());
	              // Do replacement
	              ArrayList selections = new ArrayList();
	              Wearer wearer = uip.getWearerEmployment().getWearer();
	              ReplacementRenewal rr = new ReplacementRenewal();
	              rr.setWearerEmployment(uip.getWearerEmployment());
	              rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
	              rr.setProduct(ui.getProduct());
	              rr.setSize(ui.getSizeDefinition());
	              rr.setFinishingMethod(ui.getFinishingMethod());
	              rr.addUniqueID(uip.getID());
	
	              selections.add(rr);
	
	              ReplacementRenewalProcedure replren = new ReplacementRenewalProcedure(session);
	              // The requested date defaults to the route's driving date plus one day. It is
	              // replaced by the customer's next delivery date for the employment's delivery
	              // point when that lookup succeeds. On failure the plus-one-day value is kept and
	              // only a debug line is written.
	              Date requestedDate = ABSUtil.getDatePlusDays(rt.getRouteControl().getDrivingDate(), 1);
	              try{
	               long dpID = pdWearer.getDeliveryPointOfEmployment(trans , wearer.getID() ,uip.getWearerEmployment().getSequenceNumber());
	               requestedDate =  contractService.getNextDeliveryDateWithRouteStop(trans, requestedDate, uip.getWearerEmployment().getWearer().getCustomer().getID(), -1L, 2, true ,dpID);
	              }catch(Exception ex){
	            	  writeDebug("Error getting requestedDate "  + ex.getMessage());
	              }
	              OrderPriority orderPriority = null;
	              orderPriority = pdOrderPriority.getDefaultPriority(trans, OrderPriority.OrderType.WORKORDER, true);
	              // When there is no default work order priority, a priority built from the
	              // WORKORDER type value is used instead.
	              if (orderPriority == null) {
	                orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
	              }
	              // The request date passed is the route's driving date, converted to
	              // java.sql.Date.
	              replren.replaceSelectionsOnTrans(null, trans, false, uip.getWearerEmployment().getWearer().getCustomer().getID(), selections, false, garmentTrans.getString2(), new Date(rt.getRouteControl().getDrivingDate().getTime()), requestedDate, reasonCode, 2, false, false, settingActivateReplacementFlag, "", false, null, -1L, uip.getWearerEmployment().getWearer().getID(), false, null, false, 4, orderPriority.getID(), -1L, ABSUtil.getABSMaxDate());
	              rt.setProcessStatus(2);
              }else{
            	  rt.setProcessStatus(3);
            	  writeError("Error replacing " + rt.getStringValue1() + " . Replacement already in progress.", null);
              }
            } else {
              //item is pool item
              rt.setProcessStatus(3);
              writeError("Error replacing " + rt.getStringValue1() + " . Replace not allowed for pool items.", null);
            }

          } else {
            //item not found
            rt.setProcessStatus(3);
            writeError("If not found then store error message" + "\n\t\t" + "Error replacing " + rt.getStringValue1() + " . Unique item not found." + "\n", null);
          }

        } catch (RuntimeException ex) {
          rt.setProcessStatus(3);
          writeError("Error replacing " + rt.getStringValue1() + ".  reasoncode with ID " + rt.getNumberValue1() + " deleted from flag table.", ex);
        }


        // Update the rt with the information about error process
        pdRouteTransaction.load(trans, rt);
        rt.setProcessedTimestamp(nowTS);
        pdRouteTransaction.store(trans, rt);
      }
    }
    else {
      writeMessage("No Garment Replace Transactions found to import!", 1);
    }
  }

  
  /**
   * Modify the Wearer record from a route transaction
   * 
   * @param trans
   *          properly initialized Transaction object
   * @param routeTrans
   *          route transaction holding the modified wearer data
   * @throws Exception
   */
  public void processModifyWearerTransaction(Transaction trans,
          RouteTransaction routeTrans) throws Exception {
   
	  Stop stop = null;
	  Customer customer= null;
	  Locker locker= null;
	  DistributionPoint dp= null;
	  long dpID = -1;

   
     try {
      // Customer stays null when the route transaction has no stop or a stop ID of 0 or less.
      if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
        stop = pdStop.getCustomerForStop(trans, routeTrans.getStop().getID());

        customer = stop.getCustomer();
      }
    } catch (ServerArchipelException e) {
    	 writeError("Error while searching stop for stopID " +  routeTrans.getStop().getID());
    	 return;
    }
    
     String msgError ="Error on creating modify wearer method";
    // here check if wearer can be edited
     msgError =checkValidEditWearerInvTrans(trans, routeTrans, customer);
     // An empty message from the check means the wearer may be edited.
     if(!msgError.equals("")){
    	 writeError(msgError, null);
    	 return;
     }
     
    // edit Wearer Record and save,WearEmployment save, using data from RouteTransaction
      
         if (routeTrans.getWearer() != null){
        	 Wearer wearer=routeTrans.getWearer();         	 
        	 pdWearer.load(trans, wearer);
        	 long oldWearerNumber =wearer.getWearerNumber();
        	 
        	 // check if new wear id is free, check existing in db
        	 if(oldWearerNumber != routeTrans.getNumberValue7()){
        		 try{
        			 // A default wearer number of 0 is treated as 1 before the lookup.
        			 if(defaultWearerNr==0)
        				 defaultWearerNr =1;
        			 long wearerNr = -1;
        			 // Set before the call so the catch block logs this text.
        			 msgError= "Check in the new wearer number if free for " + routeTrans.getNumberValue7() + " check for errors in server log !!";
        			 wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(trans,customer.getID() , routeTrans.getNumberValue7(), defaultWearerNr,null);
        			 if(wearerNr != routeTrans.getNumberValue7()){
            			 writeError("The wearer from PDA with number " + routeTrans.getNumberValue7() + " already exists! The modify wearer process in stopped! ");	            			
            			   return;
        			 } 
        		 }catch(Exception ex){
        			 writeError(msgError);        					
        			 return;
        		 }        		
        	 }        	
        	 // started to change the record
        	 wearer.setWearerNumber(routeTrans.getNumberValue7());
        	 wearer.setCustomer(customer);
        	 wearer.setFullName(routeTrans.getStringValue1());
        	 wearer.setFirstName(routeTrans.getStringValue4());
        	 wearer.setEmblemName(routeTrans.getStringValue2());
        	 wearer.setSearchName(routeTrans.getStringValue3());
        	 wearer.setRemark(routeTrans.getStringValue5());
        	 // Sex is always set to 'M' here, whatever the device sent.
        	 wearer.setSex('M');
        	 wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
        	
        	   // save wearer
        	   try{        		 
        		   pdWearer.store(trans, wearer);
                   
        	   }catch(ServerArchipelException e){
        		   writeError("Error when modify  wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName());        					
        		   return;
        	   }        			          	   
        	  
        	   //load wearer employment list
                 ArrayList wearerEmployments = wearer.getWearerEmployments();
	             Iterator it = wearerEmployments.iterator();
	             
	             while(it.hasNext()){
	            	 
	            	WearerEmployment we = (WearerEmployment)it.next();
	            	pdWearerEmployment.load(trans, we);
	            	// take distribution point from department ID from route trans
	            	//check if locker is used
	            	String bankStr = routeTrans.getStringValue9();
	            	String lockerStr=routeTrans.getStringValue10();            	
	            	try{
	            		// Message prepared in advance for the catch block below.
	            		msgError= "First Distribution point record for wearer " + routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8() + " can not be found.";
	            		// The distribution point is the first one of the department in
	            		// numberValue8.
	            		dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, routeTrans.getNumberValue8());
	            		dp = new DistributionPoint(dpID);
	            		pdDistributionPoint.load(trans, dp);
	            		we.setDistributionPoint(dp);
	            		// set delivery point if not used lockers if used then set null !!!
		            	if(!(bankStr!=null&&!bankStr.equals(""))&&!(lockerStr!=null&&!lockerStr.equals(""))&&!(routeTrans.getDoubleValue2()>0)){            		
		            		we.setDeliveryPoint(dp.getDeliveryPoint());
		            	}
		            	else
		            		we.setDeliveryPoint(null);
	            	}catch(Exception e){
	            		writeError(msgError);
	            		return;
	            		
	            	}
	            	
	            	// set wearer function
	            	if(routeTrans.getNumberValue10() > 0){
	            		// check if wearer function corresponds with the modify wearer trans wearer function
	            		if(we.getWearerFunction()!=null &&we.getWearerFunction().getID()!=routeTrans.getNumberValue10() )
	            			we.setWearerFunction(new WearerFunction(routeTrans.getNumberValue10()));
	            		
	            	}
	            	// check if locker or Bank
	            	// we have the information in route trans for locker or bank!
	            	if(routeTrans.getDoubleValue2() > 0){
	            		// try to locate Locker from DB
	            		try{
	            			
	            			msgError= "Error when load locker ID record " + routeTrans.getDoubleValue2() + " for wearer " + routeTrans.getNumberValue7() + " : Please check, locker does not exits ";
	            			locker = new Locker();
	            			locker.setID((long)routeTrans.getDoubleValue2());
	            			
	            			pdLocker.load(trans, locker);
	            			locker.setLockerStatus((short) 2);
	            			msgError= "Error when update locker record with status occupied  : locker/ bank  " + locker.getLocker() + "/ " + locker.getBank() + " for wearer " + routeTrans.getNumberValue7();
	            			pdLocker.store(trans, locker);
	            			
	            			
	            		}catch(Exception e){
	            			writeError(e.getMessage(), e);
	            			return;
	            		}
	            	}else if(routeTrans.getStringValue10()!=null&&!routeTrans.getStringValue10().equals("")){
	            		// insert new locker in table
	            		try{
	              			 locker = new Locker();
	              			 locker.setLocker(routeTrans.getStringValue10());
	              			 locker.setLockerStatus((short) 2);
	              			 locker.setCustomer(customer);
	              			 locker.setBank(routeTrans.getStringValue9());
	              			 locker.setDeliveryPoint(dp.getDeliveryPoint());
	              			
	              			  pdLocker.create(trans, locker);
	              		 
	              		 }catch(Exception e){
	              			 writeError(e.getMessage(),e );
	              			 return;
	              		 }
	            	}
	            	// locker is declared outside the loop. If neither branch runs, an employment
	            	// gets the locker set for the previous one, or null for the first.
	            	we.setLocker(locker);
	            	//save Employment 
	            	we.setWearer(wearer);
	            	try{
	            		 msgError= "Error when modify wearer employment record for wearer " + routeTrans.getNumberValue7() + ", customer " + customer.getName() + "! Please check error logs!";
	            		 pdWearerEmployment.store(trans,we);
	            	 }catch(Exception e){
	            		 writeError(msgError);	            		
	            		 return;
	            	 }
	             }
         }
  }

  /**
   * Imports soil transactions and runs one onsite soil scan per stop. Each scan entry holds the
   * RFID number and the HHmmss time string.
   */
  public void processAllGarmentSoilTransactions (Transaction trans, List<TransactionDTO> allGarmentSoilTrans,String mobileDeviceCode) throws Exception {
    if(allGarmentSoilTrans!= null && allGarmentSoilTrans.size()>0){
    	// The plant is put on the current business unit before any scan runs, so the scan
    	// processing sees it.
    	if (session.getCurrentBusinessUnit()!= null){
	 		session.getCurrentBusinessUnit().setPlant(this.plant);
	 	}
      Map allSoilTransHMPerStop = null;
      for (TransactionDTO soilTrans : allGarmentSoilTrans) {
        // Create Hashmap with key stopID and for each one put all of the soiltransactions in a list
        if(allSoilTransHMPerStop==null){
          allSoilTransHMPerStop = new HashMap();
        }
        // Soil transactions are grouped by stop ID so that one onsite soil scan runs per stop.
        // Each stop's list keeps the input order, but the order of stops follows HashMap iteration
        // and is not defined.
        List soilTransactionsPerStop = (ArrayList)allSoilTransHMPerStop.get(soilTrans.getStopID());
        if(soilTransactionsPerStop == null){
          soilTransactionsPerStop = new ArrayList();
        }
        soilTransactionsPerStop.add(soilTrans);
        allSoilTransHMPerStop.put(soilTrans.getStopID(), soilTransactionsPerStop);
      }
      // Create Onsite Soil scan for each stop
      Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
      Map.Entry pairsHash = null;
      long stopID = -1l;
      List soilScansListPerStopList = null;
      while(itHash.hasNext()){
        pairsHash = (Map.Entry)itHash.next();
        // The map keys come from getStopID(), so they are Long objects, which the cast unboxes
        // here.
        stopID = (Long)pairsHash.getKey();  // Stop ID
        writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
        soilScansListPerStopList = (List)pairsHash.getValue(); // List with all of the soil transactions to be marked to soil scan
        ListIterator<TransactionDTO> itTransPerStopList = soilScansListPerStopList.listIterator();
        ArrayList soilScans = new ArrayList();
        while (itTransPerStopList.hasNext()) {
          TransactionDTO soilTrans = itTransPerStopList.next();
          // Create the list that will be sent to the ScanProcesses.processOnSiteSoilScan
          ArrayList soilScanValues = new ArrayList();
          soilScanValues.add(soilTrans.getString1()); // Rfid number
          // The creation timestamp is a long whose decimal form is read as yyyyMMddHHmmss.
          // Characters 8 to 13 give HHmmss, so 20140101140930 becomes "140930". Fewer than 14
          // digits throws StringIndexOutOfBoundsException.
          soilScanValues.add(String.valueOf(soilTrans.getCreationTimestamp()).substring(8,14)); //Create a string with time from timestamp Ex. 140930
          soilScans.add(soilScanValues);

        }
        // Process the Onsite Soiled Scan for this stopID
        if(soilScans != null){
          ScanProcesses scanProcesses = new ScanProcesses(session, null, trans);
          try {
              // A ServerArchipelException for one stop is logged and the remaining stops are still
              // processed. Other exceptions propagate out of the method.
              scanProcesses.processOnSiteSoilScan(trans, raLog,  soilScans,  stopID,mobileDeviceCode);
          } catch (ServerArchipelException sae) {
              writeError("Error while processing on site soil scans." + sae);
          }
        }
      }
    }
    else {
      writeMessage("No Garment Soil Transactions found to import!", 1);
    }
  }

  
}
