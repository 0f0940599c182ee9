package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.InactivateWearerDlg;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JOptionPane;

public class JWearer extends JABSPresentationObject
  implements ABSProcessListener{

  ABSResourceBundle res;
  public JABSNumberTextField txtWearerNumber;
  
  private JABSStringTextField txtCustomerEmployeeNumber;
  public JABSDateField dfDateActive;
  public JABSDateField dfDateInactive;

  private JABSDateField dfFlagStartDate;
  private JABSCheckBox cbDummyForPool;  
   
  private String initialCustomerEmployeeNumber;
  private java.sql.Date initialDateInactive;  
  private int initialEmployments;

  private FlagComboBox cmbFlag;
  private Customer customer;                        
  protected Wearer wearer = null;
  
  public Date currentDate;

  protected ArrayList employmentList;
  
  private HashMap inventoryList;
  private ArrayList lockerList;
   
  private boolean useGarmentDispenser = false;
  private boolean useUnimat = false;
  private boolean useDispenserObligated = false;
  private boolean useKannegiesserWithAdminNumber;
  private boolean lockerManagement = false;
  private boolean hasEMBROIDERY;

  protected ArrayList panels;
  
  Date prevDateInactive;
  Date prevDateActive;
  
  boolean calledFromUniqueItem = false;
  boolean hasWearerGarmentsBudget;
  boolean cancelWorkOrders;
  
 protected InactivateWearerDlg dlgInactivateWearer;
 private boolean prevAddMode = false;
 
 private FlagChangeWearerDataForm dialogFlagAttached;
  
  
  protected boolean validateObject(){
	  
	 if(!super.validateObject()){
		 return false;
	 }
	  
    ArrayList connectGD = new ArrayList();

	 //Validate that object can be saved.
    if( txtWearerNumber.getValue() == 0 ){
      JOptionPane.showMessageDialog( this, res.getString("Wearer_Number_must_be"),
                                    res.getString("Error"), JOptionPane.ERROR_MESSAGE );
      return false;
    }
    
    if(cmbFlag.getSelectedItem() != null && dfFlagStartDate.getSQLDate() == null){
        JOptionPane.showMessageDialog( this, res.getString("Flag_Start_Date_of"),
                res.getString("Error"), JOptionPane.ERROR_MESSAGE );
        return false;
    }

    //Check date active, date inactive.
    if(ABSUtil.compareSQLDates(dfDateActive.getSQLDate(), dfDateInactive.getSQLDate()) > 0){
       JOptionPane.showMessageDialog( this, res.getString("msgDateActive"),
                                     res.getString("Error"), JOptionPane.ERROR_MESSAGE );
       return false;
    }

    //Get inventory and check it
    ArrayList inventories = null;
    WearerInventory wi = null;
    
    // Day distances between the previous and the edited dates are made absolute just below, so
    // only "changed or not" and the size of the shift matter. A null previous date counts as zero,
    // so a wearer without stored dates skips the inventory adjustment further down.
    int daysInactive = prevDateInactive == null ? 0 : ABSUtil.getNoDaysInBetween(dfDateInactive.getSQLDate(), prevDateInactive);
    int daysActive = prevDateActive == null ? 0 : (int)ABSUtil.getNoDaysInBetween(prevDateActive, dfDateActive.getSQLDate());
    
    if(daysInactive < 0) daysInactive = -daysInactive;
    if(daysActive < 0) daysActive = -daysActive;    
    
	 if (employmentList != null && employmentList.size() > 0) {

		 //Check values in employments.
		 WearerEmployment we = new WearerEmployment();
	    Iterator it = employmentList.iterator();
	    int index = 0;
	    int sequence = 1;
	    boolean findGarmentDispenser = false;
	    
	    ArrayList IDsToCheck = new ArrayList();

	    while (it.hasNext()) {
	      we = (WearerEmployment)it.next();
	      //index is the number of the employment. The wearer employments (we)
	      //have sequence numbers (1 .. ...) that's why each sequence is
	      //corresponding with an index Number (0 ... ...)
	      index = we.getSequenceNumber() - 1; 

         //The wearerGarmentsBudgetChangeDate is set for the main wearerEmployment and for joint employments
         if(hasWearerGarmentsBudget){
            // The main employment (sequence 1) takes the wearer's active date. Other employments
            // take whichever is later, today or the active date. For example, if the wearer
            // becomes active next month, next month's date is stored.
            if(index == 0){
               if(we.getGarmentsBudgetChangeDate() ==  null){
                  we.setGarmentsBudgetChangeDate(wearer.getDateActive());
               }
            }
            else{
               //if the wearerGarmentsBudgetChangeDate is not found in the db, the current date is used
               if(we.getGarmentsBudgetChangeDate() == null){               
                  java.util.Date d = new java.util.Date();
                  if(d.compareTo(wearer.getDateActive()) > 0){                     
                     we.setGarmentsBudgetChangeDate(new java.sql.Date(d.getTime()));                     
                  }
                  else{
                     we.setGarmentsBudgetChangeDate(wearer.getDateActive());                     
                  }
               }
            }
         }

	      EmploymentPanel panel = (EmploymentPanel)panels.get(index);
         
         //Refresh the department when it has been changed
         if(panel.departamentHasBeenChanged()){
           panel.actionDepartment();
         }

         if(panel.cmbFlagEmpl.getSelectedItem() != null && panel.dfFlagStartDate.getSQLDate() == null){
            JOptionPane.showMessageDialog( this, res.getString("Flag_Start_Date_for")+String.valueOf(index+1)+res.getString("must_be_filled_"),
                    res.getString("Error"), JOptionPane.ERROR_MESSAGE );
            return false;
         }

	      //Check distribution point
	      if( (DistributionPoint) panel.cmbDistributionPoint.getSelectedItem() == null ){
	        JOptionPane.showMessageDialog( this, res.getString("Distribution_point")+ String.valueOf(index+1),
	                                      res.getString("Error"), JOptionPane.ERROR_MESSAGE );
	        return false;
	      }
         
         //Check for Department
         if((Department)panel.cmbDepartment.getSelectedItem() == null ){
            JOptionPane.showMessageDialog( this, res.getString("Department_not_filled")+ String.valueOf(index+1),
                                          res.getString("Error"), JOptionPane.ERROR_MESSAGE );
            return false;
         }
	      
	      //Check the selected accessibility value
	      if( lockerManagement && useGarmentDispenser &&
              panel.cmbWearerUses.getSelectedOption() == 3){
	        JOptionPane.showMessageDialog( this, res.getString("Choose_a_Locker_or")+ String.valueOf(index+1),
	                                       res.getString("Error"), JOptionPane.ERROR_MESSAGE );
	        return false;
	      }
	      else if (!lockerManagement && !useGarmentDispenser &&
                 panel.cmbWearerUses.getSelectedOption() == 2){
	        JOptionPane.showMessageDialog( this, res.getString("Choose_a_Locker_or1")+ String.valueOf(index+1),
	                                       res.getString("Error"), JOptionPane.ERROR_MESSAGE );
	        return false;
	      }

         
         //Wearer uses Delivery Point
         if(panel.cmbWearerUses.getSelectedOption() == 3){
            if(panel.cmbDeliveryPoint.getSelectedItem() == null ){
               JOptionPane.showMessageDialog( this, res.getString("Delivery_Point_not")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
            }
           
            //Check the locker data
            
            //Locker will not be used, so its value is set to null.
            lockerList.add(index, null);
           
            if( panel.cmbBank.getSelectedItem()   != null &&
                 panel.cmbLocker.getSelectedItem() != null ){
               //...The wearerEmployment won't be linked with a locker
               we.setLocker(null);
            }
            
         }
         //Wearer uses a garment dispenser
         else if(panel.cmbWearerUses.getSelectedOption() == 2){
           //Check garment dispensers for all the employments of the wearer
           
           if( panel.cmbGarmentDispenser.getSelectedItem() == null ){
               JOptionPane.showMessageDialog( this, res.getString("Garment_Dispenser_not")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
           }

           //The garment dispenser must be one of those connected to the
           //dummy for pool wearer of the wearer function
           if(useUnimat && !cbDummyForPool.isSelected() &&
                 panel.cmbWearerFunction.getSelectedItem() != null && ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getDummyForPoolWearer() != null){
              try{
                 ArrayList garmentdispensers = ProxyAppServer.getInstance().getGarmentMgr().getGarmentDispensersConnectedToWearer(((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getDummyForPoolWearer().getID());
                 if(garmentdispensers != null && garmentdispensers.size() > 0){
                   if(!garmentdispensers.contains(panel.cmbGarmentDispenser.getSelectedItem())){
                    JOptionPane.showMessageDialog( this, res.getString("msgGarmentDispenser")+" "+ String.valueOf(index+1)+" "+
                                                   res.getString("msgGarmentDispenserOfWearerFunction")+" "+((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getCode(),
                                                   res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                    return false; 
                   }
                 }
              }
              catch(Exception e){
                 ExceptionHandler.handle(e);
              }
              
           }
           
           //Only one garment dispenser is allowed, unless UNIMAT is used
           //for a wearer that is not a dummy for pool
           if(findGarmentDispenser){
            if(!useUnimat || cbDummyForPool.isSelected()){
              JOptionPane.showMessageDialog( this, res.getString("msgOnlyOneGarmentDispenser"),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;
            }
            //The same garment dispenser cannot be selected again
            //for different WearerEmployments
            else if(connectGD.contains(panel.cmbGarmentDispenser.getSelectedItem())){
              JOptionPane.showMessageDialog( this, res.getString("msgSameGarmentDispenser"),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;             
            }
           }
           
           connectGD.add(panel.cmbGarmentDispenser.getSelectedItem());
           
           if(!findGarmentDispenser){
              findGarmentDispenser = true;
           }
           
           //No locker will be used when a wearer is linked with a garment dispenser
           lockerList.add(index, null);
         }
         //Wearer uses a locker;
         else if (panel.cmbWearerUses.getSelectedOption() == 1 ||
                  panel.cmbWearerUses.getSelectedOption() == 4){
           //Check the locker data
           //Locker is optional. When the wearer is active, locker is required
           java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
           // The wearer counts as active when the active date is on or before today and the
           // inactive date is on or after today. Only then are bank and locker mandatory.
           boolean isActive = (ABSUtil.compareSQLDates(dfDateActive.getSQLDate(), currentDate) <= 0) &&
                              (ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), currentDate) >= 0);
           if (isActive){
             if (!panel.cmbBank.isFilled()){
               JOptionPane.showMessageDialog( this, res.getString("Bank_not_filled_for")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
             }
             // The locker selection is cast to String, so the locker combo is expected to hold
             // plain strings here. An empty string is treated as not filled.
             if (!panel.cmbLocker.isFilled() || ((String)panel.cmbLocker.getSelectedItem()).equals("")){
               JOptionPane.showMessageDialog( this, res.getString("Locker_not_filled_for")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
             }
           }
           String bank = (String)panel.cmbBank.getSelectedItem();
           String locker = (String)panel.cmbLocker.getSelectedItem();
           
           if(locker == null || locker.equals("")){
              //don't search for locker
           }
           else{
		     // Locker and bank codes longer than 6 characters are rejected before any server
		     // lookup.
		     if(locker.length() > 6){
               JOptionPane.showMessageDialog( this, res.getString("Locker_length")+ String.valueOf(index+1),
                                                res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
		     }
		     if(bank.length() > 6){
                JOptionPane.showMessageDialog( this, res.getString("Bank_length")+ String.valueOf(index+1),
                                                 res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                return false;
		     }
                          
           try{
		     DeliveryPoint dp = (DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem();
		     // Without a delivery point, ID 0 is passed to the locker lookup.
		     long dpID = 0;
		     if(dp != null){
				dpID = dp.getID();
		     }
             
             
		     Locker loc = (Locker)(Object)ProxyAppServer.getInstance().getGarmentMgr().getLocker(bank, locker, customer.getID(), dpID);
            
              
              Locker locMainCust = null;
              //check for the Main Customer for dummy locker               
              //Locker for Sort Customers 
              if(panel.cmbWearerUses.getSelectedOption() == 4 && 
                 customer.getMainCustomerType() == 3 &&
                 customer.getSortCustomer() != null &&
                 panel.cmbMainCustDeliveryPoint.getSelectedItem() != null){
                 
                 // Under option 4 for a sort customer (main customer type 3), the same bank/locker
                 // is also looked up at the sort customer under the main customer's delivery
                 // point. The result later supplies address, remark, key combination and the dummy
                 // external locker ID.
                 locMainCust = (Locker)(Object)ProxyAppServer.getInstance().getGarmentMgr().getLocker(bank, locker, customer.getSortCustomer().getID(), ((DeliveryPoint)panel.cmbMainCustDeliveryPoint.getSelectedItem()).getID());
              }
              
		     if(loc == null ){		
             
               // An unknown locker is an error only under locker management, and only when no
               // matching locker of the sort customer covers it. Otherwise a new locker is built
               // below.
               if(lockerManagement && 
                  (customer.getMainCustomerType() != 3 || locMainCust == null)){
                 JOptionPane.showMessageDialog( this, res.getString("Bank_Locker_not_found")+ String.valueOf(index+1) + " "+
                                                   res.getString("Bank_Locker_not_found2"), 
                                                   res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                 return false;
				}                   
                
             // ID -1 marks a locker that does not yet exist in storage. Bank and locker codes are
             // trimmed before they are kept.
             loc = new Locker(-1);
             loc.setLocker(locker.trim());
             loc.setBank(bank.trim());
             loc.setCustomer(customer);
             loc.setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem());

             //Address, remark, key combination from dummy locker for sort customer
             if(customer.getMainCustomerType() == 3 && locMainCust != null){
                loc.setSortAddress(locMainCust.getSortAddress());
                loc.setRemark(locMainCust.getRemark());
                loc.setKeyCombination(locMainCust.getKeyCombination());
             }
             
		     }
		     else{
                
		       loc.setDeliveryPoint(dp);
             
			   //Check if a locker is already connected to a wearer
               WearerEmployment wemp = ProxyAppServer.getInstance().getGarmentMgr().getConnectedWearerEmp(loc.getID());
			   Wearer w = null;
			    if(wemp != null){
				  w = wemp.getWearer();
			    }
			    
			    //On update mode the current wearer is allowed to use the locker
			    if(w != null && getMode() == 2){
			      if(w.getID() == wearer.getID()){
			        w = null;
			      }			      
			    }
			    
		    if(w != null  && lockerManagement && customer.getMainCustomerType() != 3){
              // A locker held by another wearer is refused only when this wearer's inactive date
              // is unchanged or still open (the ABS max date). Moving the end date lets the save
              // go on.
              if(ABSUtil.compareSQLDates(prevDateInactive, wearer.getDateInactive()) == 0 ||
                 ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0){
                 JOptionPane.showMessageDialog( this, res.getString("Bank_Locker_for")+ String.valueOf(index+1) + " "+
                                                   res.getString("is_used_by_wearer") + " "+ w.getFullName() + "!",
                                                   res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                  return false;
              }
		    }
			    
            }			   
            
            if(customer.getMainCustomerType() == 3 && locMainCust != null){               
               loc.setDummyExternalLockerID(locMainCust.getID());
            }	
            
		    lockerList.add(index, loc);
		     
           }
           catch (Exception ex){
               // Any exception in the locker lookup is shown as "locker not found" for the
               // one-based employment number.
               int ind = index + 1;
              ExceptionHandler.handleWithDialog(ex, res.getString("Bank_Locker_not_found") + ind );
                return false;
           }  
           
		  }
	    }
		//*****************************************************************************************************
		//Wearer Inventory
		
	   //Check wearer inventory ONLY when inactive date or active date has changed            
	    if(daysInactive != 0 || daysActive != 0){
	    	inventories = we.getWearerInventories();	
	      if( inventories != null && inventories.size() > 0 ){
	          Iterator itinv = inventories.iterator();
	          while(itinv.hasNext()){
	            wi = (WearerInventory)itinv.next();
	            
	            // A previous inactive date that is null or equal to the max date counts as
	            // open-ended. Inventory then follows the new end date when it lies beyond it;
	            // otherwise only inventory ending exactly on the old end date follows.
	            boolean prevEndDateWasNull = (prevDateInactive == null || (ABSUtil.compareSQLDates(prevDateInactive, ABSUtil.getABSMaxDate()) == 0));
	            if(daysInactive != 0 && (((prevEndDateWasNull) && (ABSUtil.compareSQLDates(wi.getDateInActive(), dfDateInactive.getSQLDate()) > 0)) ||
			              					       ((!prevEndDateWasNull) && (ABSUtil.compareSQLDates(wi.getDateInActive(), prevDateInactive) == 0)))){

	              int days = ABSUtil.getNoDaysInBetween(prevDateInactive, wi.getDateInActive());
	              if(days < 0) days = -days;
	              // Only inventory whose end date lies within the shift of the wearer's inactive
	              // date is moved. It is flagged 'U' so the change gets stored.
	              if(days <= daysInactive){
	                
	                //Set dbFlag of inventory for update
	                wi.setDbFlag('U');
	                
	          			  // Inventory that had already ended before today is marked for
	          			  // reactivation when the new inactive date lies in the future.
	          			  if((ABSUtil.compareSQLDates(wi.getDateInActive(), currentDate) < 0) && 
	          			     (ABSUtil.compareSQLDates(currentDate, dfDateInactive.getSQLDate()) < 0)){
	          				     wi.setReactivate(true);
	          			  }
	              
	                //If connected to a newer inactive date, change this inactive date for
	                //ALL the inventories
	                wi.setDateInActive(dfDateInactive.getSQLDate());	              	              	              	             

	                //The changed inactive date is also applied to the inventory list of this employment
	                synchronizeWearerInventory((ArrayList)inventoryList.get(Integer.toString(index)), wi);     
	              }
	            }
	            
	            if(daysActive != 0){
	              // Inventory starts are moved to the new active date when they lie within the
	              // shift of the wearer's active date.
	              int days = (int)ABSUtil.getNoDaysInBetween(wi.getDateActive(), prevDateActive);
	              if(days < 0) days = -days;
	              if(days <= daysActive){
	                
	                //Set dbFlag of inventory for update
	                wi.setDbFlag('U');

	              	
	                //If connected to a newer active date, change this active date for
	                //ALL the inventories
	                wi.setDateActive(dfDateActive.getSQLDate());
	              }
	            }
	          }
	      }
	    }
		   
		   //UNIMAT = CHECKED --> Check if wearerFunction has dummyForPoolWearer connected
		   if(useUnimat && (panel.cmbWearerFunction.getSelectedItem() != null) &&  ((WearerFunction) panel.cmbWearerFunction.getSelectedItem()).getDummyForPoolWearer() == null){

              JOptionPane.showMessageDialog( this, res.getString("msgWearerFunction")+" "+ String.valueOf(index+1)+" "+
                                             res.getString("isNotConnectedToDummyForPoolWearer"),                                             
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;
		   
		   }   
		
			//Wearer function is required with a garments budget or garment rent specification 6
			if( (hasWearerGarmentsBudget && customer.isWearerGarmentsBudget()) || customer.getGarmentRentSpecification() == 6){
                if (!panel.cmbWearerFunction.isEnabled()){
				 panel.cmbWearerFunction.setEnabled(true);
			    }
			  if(panel.cmbWearerFunction.getSelectedItem() == null){
	             JOptionPane.showMessageDialog( this, res.getString("msgAccessibleName2")+" "+ String.valueOf(index+1)+res.getString("must_be_filled_"),
                 res.getString("Error"), JOptionPane.ERROR_MESSAGE );
     			  return false;
			  }
			}

		  //Garment dispenser interface type 6 requires a wearer function
         if( panel.cmbWearerUses.getSelectedOption() == 2){

        	if( ( getGarmentDispenserInterfaceTypeForCustomer(customer.getID()) ==  6) &&
        	    panel.cmbWearerFunction.getSelectedItem() == null){
        	    		JOptionPane.showMessageDialog( this, res.getString("msgAccessibleName2")+" "+ String.valueOf(index+1)+res.getString("must_be_filled_"),
                        res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                        		return false;
                    	}
         	}
			//Collect the emblem templates of employments without lettering line
		    ArrayList inventoryPerEmpl = null;
		    Iterator iterator;
			// Only employments without lettering line 1 collect emblem template IDs. The server
			// then reports which of those templates need lettering.
			if (hasEMBROIDERY &&
			   (panel.btnEmbroideryLettering.getLetteringLine1() == null ||
                panel.btnEmbroideryLettering.getLetteringLine1().trim().length() == 0) ) {
				inventoryPerEmpl = (ArrayList)inventoryList.get(Integer.toString(index));
					 if(inventoryPerEmpl != null) {
					    iterator = inventoryPerEmpl.iterator();
					    while (iterator.hasNext()) {
		                    WearerInventory wearerInventory = (WearerInventory)iterator.next();
		                    if(wearerInventory.getEmblemTemplate() != null) {
								IDsToCheck.add(wearerInventory.getEmblemTemplate().getID());
		                    }
						}
		            }
				}
			sequence++;
	     }
	     //Emblem templates that need an embroidery lettering
	     if(IDsToCheck.size() > 0) {
				try {
					ArrayList badIDs = ProxyAppServer.getInstance().getGarmentMgr().checkForEmbroideryLettering(IDsToCheck);
					if (badIDs != null && badIDs.size() > 0) {
						for(int idx = 0; idx < employmentList.size(); idx++){
							ArrayList inventoryPerEmpl = (ArrayList)inventoryList.get(Integer.toString(idx));
				            // Every employment's inventory list is read here. The loop relies on
				            // inventoryList holding an entry for each index from 0 to size-1.
				            Iterator iterator = inventoryPerEmpl.iterator();
				            while (iterator.hasNext()) {
			                    WearerInventory wearerInventory = (WearerInventory)iterator.next();
			                    if (wearerInventory.getEmblemTemplate() != null && badIDs.contains(wearerInventory.getEmblemTemplate().getID())){
			                    	String message = res.getString("Employment_"+(idx+1)) + " : "+
                                                        res.getString("msgLetteringLineMandatory");
									JOptionPane.showMessageDialog( this,message,
										res.getString("Warning"),
										JOptionPane.WARNING_MESSAGE );
									return false;
								}
							}
					 	}
					}
				}
				catch(Exception ex){
					ExceptionHandler.handle(ex);
					return false;
				}
		     }
	    if(useDispenserObligated && !findGarmentDispenser){
	      JOptionPane.showMessageDialog( this, res.getString("msgOneGarmentDispenser"),
                                        res.getString("Error"), JOptionPane.ERROR_MESSAGE );
        return false;
       }
      }
       	  	    	  
		  //Check if there are any work orders for this wearer
		  //Not checked when called from the unique item form
      if(!calledFromUniqueItem){
          if(!canCreateWorkOrder()){
            return false;
          }
      }
      
      // A wearer with a fixed inactive date is checked for new or in-progress work orders. Answer
      // 3 aborts the save. Answers 1 and 2 return true at once, skipping the admin number and flag
      // checks below; answer 2 also sets cancelWorkOrders.
      if(ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) != 0){
         try{
            cancelWorkOrders = false;
            ArrayList wolist = ProxyAppServer.getInstance().getGarmentMgr().getNewWorkOrdersForWearer(wearer.getID());
            boolean inProgressWO = ProxyAppServer.getInstance().getGarmentMgr().existsInProgressWorkOrdersForWearer(wearer.getID());  
            if(inProgressWO || (wolist != null &&  wolist.size() > 0)){
               boolean pickedWO = false;
               if(wolist != null && wolist.size() > 0){
                   Iterator it = wolist.iterator();
                   while (it.hasNext()) {
                   WorkOrder wo = (WorkOrder) it.next();
                   if(wo.isPickListPrinted() && !wo.isWorkOrderPicked()){
                      pickedWO = true;
                      break;
                   }                            
                 }
               }
               dlgInactivateWearer = new InactivateWearerDlg(getParentFrame(),inProgressWO,pickedWO);
               int answer = dlgInactivateWearer.getAnswer();
                if(answer == 3){
                  return false;
                }
               if(answer == 2){
                    cancelWorkOrders = true;
                    return true;
               }
                if(answer == 1){
                    return true;
                }
            }
         }
         catch (Exception e){
            ExceptionHandler.handle(e);
         }
      }

     //The admin number must be unique for the customer
     if(useGarmentDispenser && 
        useKannegiesserWithAdminNumber && 
        (   (getMode() == 1)
           ||
            (getMode() == 4)
           ||
            (txtCustomerEmployeeNumber.getText() != null && 
             !txtCustomerEmployeeNumber.getText().equals(initialCustomerEmployeeNumber)
            )
        ) 
       ) {
        try {
           Wearer wearerWithSameAdminNumber = ProxyAppServer.getInstance().getCustomerMgr().getWearerByAdminNumber(customer.getNumber(),txtCustomerEmployeeNumber.getText());
           if(wearerWithSameAdminNumber != null) {
              String msg = res.getString("msgAdminNumberMustBeUnique") + "\n" +
                           res.getString("lblWearer2_Text") + " " + wearerWithSameAdminNumber.getWearerNumber() + " " +
                           res.getString("msgSameAdminNumber"); 
              JOptionPane.showMessageDialog( this, msg,
                                        res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;
           }
        } catch (ServerArchipelException e) {
          ExceptionHandler.handle(e);
        }  
     }      
      // prevAddMode is set in add mode and cleared only at the end of the update branch. The first
      // update after an add therefore puts no flag on unique items.
      if(getMode() == 1){
        //Need add this flag the first time
        prevAddMode = true;
      }
      //A flag will be placed on the selected unique items when there is an update of information in Wearer.Management
      //This means following actions:
      //When a wearer is updated in the following cases
      //1. change the wearer's termination date (or date inactive) to a date less than the current date (into the past)
      //2. change an employment detail. For instance size, distribution point, shifttimes etc.
      if(getMode() == 2){
         Flag flag = null;
         try{ 
             // Without automatic flag 21 no unique-item flag can be placed, so the save goes on.
             flag = ProxyAppServer.getInstance().getGarmentMgr().getFlagForAutomaticFlagID(21L);
         }
         catch(Exception ex){
             ExceptionHandler.handle(ex);
         }
         //Only if the automatic flag for changed wearer data exists
         if(flag == null){
            return true;
         }
         
         boolean changedGeneralData = checkSomethingChanged();
         
         //No flag when the wearer was just added, or when the number of employments
         //changed without a change of the general data
         if(prevAddMode || (employmentList.size() != initialEmployments && !changedGeneralData)){
           return true;
         }
           ArrayList changedEmployments = null;
           // Changed employments are only worked out when the general data is unchanged. The flag
           // form receives them only then; otherwise it receives null.
           if(!changedGeneralData){
              changedEmployments = changedEmployments();
           }
            int noOfUniqueGarments = 0;
            try{
               noOfUniqueGarments = ProxyAppServer.getInstance().getGarmentMgr().getNoOfUniqueGarmentsPerWearer(wearer.getID());
            }
            catch(Exception ex){
               ExceptionHandler.handle(ex);
            }
            if(noOfUniqueGarments > 0){
               // Employment changes trigger the flag only if the inactive date is unchanged or
               // open-ended.
               if(changedGeneralData || 
                  (changedEmployments != null && changedEmployments.size() > 0  &&
                   (ABSUtil.compareSQLDates(initialDateInactive, dfDateInactive.getSQLDate()) == 0 || 
                    ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate()) == 0))){
                  int option = JOptionPane.showConfirmDialog(this,
                                                             res.getString("msgPutFlagUniqueItems"),
                                                             res.getString("Warning"),
                                                             JOptionPane.YES_NO_OPTION);
                  // OK_OPTION and YES_OPTION share the same value, so this is the "yes" answer.
                  if(option == JOptionPane.OK_OPTION){
                     //The unique garments will be shown for the user to select and attach the flag
                     if(dialogFlagAttached != null) dialogFlagAttached.dispose();
                     dialogFlagAttached = new FlagChangeWearerDataForm(wearer, (changedGeneralData ? null : (changedEmployments != null && changedEmployments.size() > 0 ? changedEmployments : null)));
                     dialogFlagAttached.setVisible(true);
                     // If the flags could not be attached, the save is refused.
                     if(!dialogFlagAttached.isAttachedFlagOK()){
                        //The flags could not be attached to the unique garments
                        return false;
                     }
                  }
               }
            }
         prevAddMode = false;

      } 
     
	    return true;
	  }

}
