package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.models.garment.BankComboModel;
import obvatia.models.garment.LockerComboModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class JWearer extends JABSPresentationObject implements ABSProcessListener {

    ABSResourceBundle res;

    public JABSNumberTextField  txtWearerNumber;
    public JABSStringTextField  txtFullName;
    private JABSStringTextField txtSearchName;
    private JABSStringTextField txtEmblemName;
    private JABSStringTextField txtFirstName;
    private JABSCheckBox        cbDummyForPool;
    private JABSButton          btnGenerateInsetOrder;
    AbstractAction              actionWebSettings;
    protected WearerInventoryTable wearerInventoryTable;
    protected JTabbedPane       employmentPanel;
    private int                 currentSeq     = 0;
    private Customer            customer;
    protected Wearer      wearer         = null;
    protected ArrayList employmentList;
    private HashMap             inventoryList;
    private HashMap<String, ArrayList<?>> stdInventoryList;
    private int defaultEmblemName;
    private ArrayList           lockerList;
    private boolean             lockerManagement = false;

    protected ArrayList panels;

    WearerWorkOrdersDialog        dialogShowWorkOrders;
    BudgetInfoDialog            dialogBudgetInfo;
    WebSettingsDialog           dialogWebSettings;
    GenerateWorkOrderForm   dialogGenerateWorkOrder;
    boolean                     generateFreeInventory;
    boolean                     generateNotFreeInventory;
    boolean                     allowFreeInventorySetting;
    private int                 ssWearerNameDefinition;
    private JABSOptionsComboBox cmbEmblemOption;

    private class WearerWorkOrdersDialog extends WorkOrdersDialog {

        public WearerWorkOrdersDialog(Frame parent, JABSPresentationObject parentDataEntryForm, Wearer wearer){
            super(parent, parentDataEntryForm, wearer);
        }

        @Override
        public boolean actionsBeforeClosing(){
            try {
                // The changed flag is read before reloading so that a reload after the dialog
                // closes does not mark the form as edited; the reload happens only when there are
                // no pending edits, so user changes are never overwritten.
                boolean somethingChanged = JWearer.this.isSomethingChanged();
                if (!somethingChanged){
                    JWearer.this.mapObjectToScreen(JWearer.this.load(JWearer.this.getObject().getID()));
                }
                // Restores the flag the reload would otherwise have reset or set.
                JWearer.this.setSomethingChanged(somethingChanged);
            }catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            return super.actionsBeforeClosing();
        }
    }
    
    /**
     * Enables or disables the dispenser fields of the employment panels
     * depending on whether the Wearer is marked as dummy for pool or not
     * 
     * @param isDummyPool : Whether the Wearer is marked as dummy for pool or not
     */
    private void actionDummyForPoolSelected(boolean isDummyPool) {
    	
        // Access level 1 keeps the checkbox read-only; later steps may also disable it but never
        // re-enable it.
        cbDummyForPool.setEnabled(getAccessLevel() != 1);

        // Assumes panels holds one EmploymentPanel per tab in the same order, so tab index i is
        // also the key of that employment's inventory list.
        for(int i=0; i < employmentPanel.getTabCount(); i++){
            EmploymentPanel ep = (EmploymentPanel)panels.get(i);
            
            // Only employments whose wearer-use option is 2 are touched; the other panels keep
            // their dispenser state.
            if (ep.cmbWearerUses.getSelectedOption() == 2) {
                if (isDummyPool){
                    ep.txtDispenseCredit.setEnabled(false);
                    // A dummy pool wearer always gets zero dispense credit, not just a locked
                    // field.
                    ep.txtDispenseCredit.setIntValue(0);
                }else{
	
                    if (getAccessLevel() == 1) {
                       ep.txtDispenseCredit.setEnabled(false);
                    } else {
                       ep.txtDispenseCredit.setEnabled(true);
                    }
                    
                    ep.actionWearerFunctionSelected(false);
                }

                // With a dummy pool wearer the dispenser stays editable only while nothing is
                // chosen yet, so an existing choice cannot be changed.
                ep.cmbGarmentDispenser.setEnabled( !isDummyPool || ep.cmbGarmentDispenser.getSelectedItem() == null );
                
                //prevents selecting "Dummy" once the employment has any inventory
                if ((inventoryList.get(Integer.toString(i)) != null) && ((ArrayList)inventoryList.get(Integer.toString(i))).size() > 0){
                	cbDummyForPool.setEnabled(false);
                }
            }
        }
    }

    /**
     * Hides or shows the correct fields in the EmploymentPanel for the given delivery group
     * using a switch statement
     *   
     * @param we : Employment panel (it represents every Wearer's delivery group tab)
     * @param deliveryGroupID : Delivery group ID
     */
	private void setDeliveryGroup(EmploymentPanel we, int number, int deliveryGroupID) {

        // Keeps the changed flag as it was before the fields are refreshed
        boolean somethingChanged = isSomethingChanged();

        // All the dispenser and card number fields start hidden
        we.lblDispenserCredit.setVisible(false);
        // Every call starts from all dispenser and card fields hidden; each case below only shows
        // what its group needs.
        we.cmbGarmentDispenser.setVisible(false);
        we.txtDispenseCredit.setVisible(false);
        we.lblCardNumber.setVisible(false);
        we.txtCardNumber.setVisible(false);
        
        // The selected delivery point decides what can be refreshed
        DeliveryPoint dp = (DeliveryPoint)we.cmbDeliveryPoint.getSelectedItem();
        
        // Without a delivery point nothing is refreshed, only the cupboard/locker visibility is set
        if(dp == null){
            // The fields 'Cupboard/Locker' will be visible only for 'Cupboard/Locker' or 'Cupboard/Area' delivery groups
        	if (((deliveryGroupID == 1)) || ((deliveryGroupID == 4))){
        		// Groups 1 and 4 keep the cupboard/locker fields visible even before a delivery
        		// point is chosen.
        		we.lblCupboardLocker.setVisible(true);
                we.cmbBank.setVisible(true);
                we.cmbLocker.setVisible(true);
        	}else{     
                we.lblCupboardLocker.setVisible(false);
                we.cmbBank.setVisible(false);
                we.cmbLocker.setVisible(false);
        	}

            // Returning here skips the changed-flag restore at the end, which is safe only because
            // nothing above alters field values.
            return;
        }

        // Obtains the ID of the selected delivery point
        long deliveryPointId = dp.getID();
        
        // Previous selections, restored after the refresh when still available
        Object prevBank = null;
        // Both remain null for groups 2 and 3, which never read them.
        Object prevLocker = null;

        // Resets the colour of the cupboard/locker renderers
        ((BankComboBox.BankComboBoxRenderer)we.cmbBank.getRenderer()).setColor(null);
        ((LockerComboBox.LockerComboBoxRenderer)we.cmbLocker.getRenderer()).setColor(null);
        
        // An empty combo can still show stale edited text, so the selection and the editor text
        // are both cleared.
        if (we.cmbBank.getItemCount() == 0){
        	we.cmbBank.setSelectedItem(null);
        	
        	// Clears the text of the cmbBank ComboBox, otherwise this one would remember and still show, when changing a delivery group, the
        	// value of the cmbBank ComboBox (edit) even though is not anything available on this combo
            ((JTextField)we.cmbBank.getEditor().getEditorComponent()).setText(null);
        }
        
        if (we.cmbLocker.getItemCount() == 0){
        	we.cmbLocker.setSelectedItem(null);
        	
    	    	// Clears the text of the cmbLocker ComboBox, otherwise this one would remember and still show, when changing a delivery group, the
    	    	// value of the cmbLocker ComboBox (edit) even though is not anything available on this combo
         ((JTextField)we.cmbLocker.getEditor().getEditorComponent()).setText(null);
        }    
   
        // Group IDs: 1 cupboard/locker, 2 garment dispenser, 3 delivery point, 4 cupboard/area
        // from the sort centre; any other ID leaves everything hidden.
        switch(deliveryGroupID){
	        
	    	// The fields 'Cupboard/Locker' will be visible only for 'Cupboard/Locker' delivery groups
			case 1:

				// 'Cupboard/Locker' sections will be visible
			    we.lblCupboardLocker.setVisible(true);
			    we.cmbBank.setVisible(true);
			    we.cmbLocker.setVisible(true);
			    
			    // Cupboard panel (cmbBank) is mandatory
				we.cmbBank.setNotNull(true);
				
				// Auxiliary prev... var for local use
				prevBank = we.cmbBank.getSelectedItem();
				// Captured before the refresh so the user's choice survives if the new list still
				// contains it.
				prevLocker = we.cmbLocker.getSelectedItem();

				// Without a customer no refresh runs and the combos keep their old contents.
				if(customer != null){
					// If the Wearer exists and it's not a new/unsaved one
					if(wearer != null){

					    // We obtain the list of the cupboards available for this Wearer, customer and delivery point
                        we.cmbBank.refresh(customer.getID(), wearer.getID(), !lockerManagement, deliveryPointId);
						
						// Marks the cupboard/locker in red for main customer type 3
						if (customer.getMainCustomerType() == 3){

							// If there's a delivery point, also a value in the combo box has to be selected
							if (we.cmbMainCustDeliveryPoint != null && we.cmbMainCustDeliveryPoint.getSelectedItem() != null){


                                // Adds the red colour to the panels of the cupboard and locker
								((BankComboBox.BankComboBoxRenderer)we.cmbBank.getRenderer()).setColor(ABSStyleProperties.NEW_RED_COLOR);
								((LockerComboBox.LockerComboBoxRenderer)we.cmbLocker.getRenderer()).setColor(ABSStyleProperties.NEW_RED_COLOR);
							}
						}

					}
					// It's a new unsaved Wearer (doesn't exist in the DDBB yet)
					else {

					    // Same statement to refresh if it's a new Wearer (ID -1)
					    we.cmbBank.refresh(customer.getID(), !lockerManagement, deliveryPointId);
					}

				    // Keeps the old cupboard if still offered, otherwise falls back to the first
				    // entry; an empty list leaves no selection.
				    if(((BankComboModel)we.cmbBank.getModel()).getIndexOf(prevBank) != -1 ){
				    	we.cmbBank.setSelectedItem(prevBank);
				    } else if (we.cmbBank.getItemCount() > 0){
				    	we.cmbBank.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of cupboard/banks available to choose, it's automatically selected
				if (we.cmbBank.getItemCount()==1){
				    we.cmbBank.setSelectedIndex(0);
				}
				
				// Cupboard Locker's combo box is mandatory (as being a 'Cupboard/Locker' delivery group)
				we.cmbLocker.setNotNull(true);
				
			    // Refresh cmbLocker field ONLY if there's a cupboard/bank selected and the locker selection differs from the previous one
				if((we.cmbBank.getSelectedItem() != null)  && (!((String)we.cmbBank.getSelectedItem()).isEmpty()) && ((prevLocker == null) || !prevLocker.equals(we.cmbLocker.getSelectedItem()))){

				    // If the Wearer exists and it's not a new/unsaved one
				    if (wearer != null){

                        // We obtain the list of the lockers available for this Wearer for the selected cupboard/bank combo box, Customer ID and Delivery Point ID
                        we.cmbLocker.refresh(customer.getID(), (String)we.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, deliveryPointId, (String)(prevLocker));
					}
				    else{//For a new Wearer (ID == -1)
				        // We obtain the list of the lockers available for this Wearer for the selected cupboard/bank combo box, Customer ID and Delivery Point ID
				        we.cmbLocker.refresh(customer.getID(), (String)we.cmbBank.getSelectedItem(), !lockerManagement, deliveryPointId);
				    }
				    
				    // Same restore-or-first rule as for the cupboard.
				    if(((LockerComboModel)we.cmbLocker.getModel()).getIndexOf(prevLocker) != -1 ){
				    	we.cmbLocker.setSelectedItem(prevLocker);
				    } else if (we.cmbLocker.getItemCount() > 0){
				    	we.cmbLocker.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of lockers available to choose, it's automatically selected
				if (we.cmbLocker.getItemCount()==1){
				    we.cmbLocker.setSelectedIndex(0);
				}
				
				// If the cupboard/bank combo box has no selected item, the locker's previous bank is cleared
				if (we.cmbBank.getSelectedItem() == null){
					// Clearing the remembered cupboard makes the next cupboard choice count as a
					// change for the locker combo.
					we.cmbLocker.prevBank = null;
				}

				// Garment Dispenser and Card Number are not mandatory
				we.cmbGarmentDispenser.setNotNull(false);
				we.txtCardNumber.setNotNull(false);

				break;

			// The fields 'Garment Dispenser panel (lblGarmentDispenser/cmbGarmentDispenser) and Card Number (txtCardNumber) will be visible only for 'Garment Dispenser' delivery groups
			case 2:

				// 'Garment Dispenser' fields will be visible
			    we.lblDispenserCredit.setVisible(true);
			    we.cmbGarmentDispenser.setVisible(true);
			    we.txtDispenseCredit.setVisible(true);
			    
			    // 'Cupboard/Locker' fields are hidden
			    we.lblCupboardLocker.setVisible(false);
			    we.cmbBank.setVisible(false);
			    we.cmbLocker.setVisible(false);

			    // Card number field will be visible
			    we.lblCardNumber.setVisible(true);
	            we.txtCardNumber.setVisible(true);
	            
	            // Cupboard panel (cmbBank) is not mandatory
	            we.cmbBank.setNotNull(false);
	            we.cmbLocker.setNotNull(false);  

	            // The Garment Dispenser Panel is mandatory when there are dispensers
			    if (we.cmbGarmentDispenser.getItemCount()>0){
			    	we.cmbGarmentDispenser.setNotNull(true);

			    	// If there's only one choice of dispensers available to choose, it's automatically selected
			    	if (we.cmbGarmentDispenser.getItemCount()==1){
					    we.cmbGarmentDispenser.setSelectedIndex(0);
					}
			    	
			        // The dispenser credit field is not editable when the Wearer is dummy for pool
			        if (!wearer.isDummyForPool()){
			            we.txtDispenseCredit.setEnabled(true);
			            we.actionWearerFunctionSelected(true);
			        }else{
			            we.txtDispenseCredit.setEnabled(false);
			        }
			    }
		    
	            // Auxiliary var, to hold the selection during the refresh
                Object lockerSelected = we.cmbGarmentDispenser.getSelectedItem();
                
                // We obtain the list of the garment dispensers available for this Wearer for the combo box (Customer ID and Delivery Point ID)
                we.cmbGarmentDispenser.refresh(customer.getID(), deliveryPointId);
			    
			    // If there aren't any available Garment Dispensers to choose combo box is disabled...
				if (we.cmbGarmentDispenser.getItemCount() == 0){
				    we.cmbGarmentDispenser.setEnabled(false);
				}
				// ... but if there are, it's editable in add mode or when the Wearer is not dummy for pool
				else{
				    // In add mode (1) the dispenser is always editable, whatever the dummy
				    // checkbox says.
				    we.cmbGarmentDispenser.setEnabled(getMode() == 1 || !cbDummyForPool.isSelected());
				}
				
				// We assign again the reference to the selected item that we stored
		        we.cmbGarmentDispenser.setSelectedItem(lockerSelected);
				
				break;

			// The field 'Delivery Point panel (lblDeliveryPoint/cmbDeliveryPoint) will be visible only for 'Delivery Point' delivery groups
			case 3:

				// 'Delivery Point' field will be visible
			    we.lblDeliveryPoint.setVisible(true);
			    we.cmbDeliveryPoint.setVisible(true);
			    
			    // Cupboard panel (cmbBank) is not mandatory
	            we.cmbBank.setNotNull(false);
			    we.cmbLocker.setNotNull(false);
				
				// 'Cupboard/Locker' fields are hidden
			    we.lblCupboardLocker.setVisible(false);
			    we.cmbBank.setVisible(false);
			    we.cmbLocker.setVisible(false);

			    // Garment Dispenser panel (and Card Number) will be not mandatory
			    we.cmbGarmentDispenser.setNotNull(false);
				we.txtCardNumber.setNotNull(false);
			    
                // Combo box is mandatory
			    we.cmbDeliveryPoint.setNotNull(true);
			    
			    // If there's only one choice of delivery point available to choose, it's automatically selected
			    if (we.cmbDeliveryPoint.getItemCount()==1){
			    	we.cmbDeliveryPoint.setSelectedIndex(0);
			    }
			    
			    break;
			    
			// The cupboard/locker fields, filled from the sort centre, will be visible for 'Cupboard/Area' delivery groups
			case 4:

				// 'Cupboard/Locker' sections will be visible
			    we.lblCupboardLocker.setVisible(true);
			    we.cmbBank.setVisible(true);
			    // Group 4 lists come from the sort centre, so both combos are pick-only and free
			    // text is not allowed.
			    we.cmbBank.setEditable(false);
			    we.cmbLocker.setVisible(true);
			    
			 // We use always the Sort Centre as origin for retrieving the cupboards/lockers, not the customer (for delivery group 'Cupboard/Area')
				we.cmbLocker.setEditable(false);
			    
			    // Cupboard panel is mandatory
				we.cmbBank.setNotNull(true);
				
				// For this group the delivery point comes from the main customer's combo, not the
				// panel's own one; -1 means none is chosen.
				if (we.cmbMainCustDeliveryPoint.getSelectedItem() != null){
					deliveryPointId = ((DeliveryPoint)we.cmbMainCustDeliveryPoint.getSelectedItem()).getID();
				}else{
					deliveryPointId = -1L;
				}
				
				// Auxiliary prev... var for local use
				prevBank = we.cmbBank.getSelectedItem();
				prevLocker = we.cmbLocker.getSelectedItem();

				if(customer != null){

					// A customer without a sort centre gets no refresh, and the combos keep their
					// previous lists.
					if (customer.getSortCustomer() != null){
						
						// If the Wearer exists and it's not a new/unsaved one
						if(wearer != null){ 
	
							// We obtain the list of the cupboards available for this Wearer for the combo box 'Cupboard'
							we.cmbBank.refresh(customer.getSortCustomer().getID(), wearer.getID(), !lockerManagement, deliveryPointId, true);
						    	
						}
						// It's a new unsaved wearer (doesn't exist in the DDBB yet)
						else{
							// Same statement to refresh if it's a new Wearer (ID -1)
							we.cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, deliveryPointId);
						}
					}

				    if(((BankComboModel)we.cmbBank.getModel()).getIndexOf(prevBank) != -1 ){
				    	we.cmbBank.setSelectedItem(prevBank);
				    } else if (we.cmbBank.getItemCount() > 0){
				    	we.cmbBank.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of cupboard/banks available to choose, it's automatically selected
				if (we.cmbBank.getItemCount()==1){
				    we.cmbBank.setSelectedIndex(0);
				}
				
				// Cupboard Locker's combo box is mandatory (as being a 'Cupboard/Area' delivery group)
				we.cmbLocker.setNotNull(true);
				
			    // Refresh the cmbLocker panel ONLY if there's a cupboard/bank selected
				if((we.cmbBank.getSelectedItem() != null)  && (!((String)we.cmbBank.getSelectedItem()).isEmpty())){
					
					if (customer.getSortCustomer() != null){
					
						// If the Wearer exists and it's not a new/unsaved one
					   if (wearer != null){

							// We obtain the list of the lockers of the sort centre available for this Wearer
					    	we.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)we.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, deliveryPointId, (String)(we.cmbLocker.getSelectedItem()), true);
						}
					   else{ //It's a new unsaved wearer (doesn't exist in the DDBB yet)
						   
						    // Same statement to refresh if it's a new Wearer (ID -1)
						    we.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)we.cmbBank.getSelectedItem(), !lockerManagement, deliveryPointId);   
					   }
					}
				    
				    if(((LockerComboModel)we.cmbLocker.getModel()).getIndexOf(prevLocker) != -1 ){
				    	we.cmbLocker.setSelectedItem(prevLocker);
				    } else if (we.cmbLocker.getItemCount() > 0){
				    	we.cmbLocker.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of lockers available to choose, it's automatically selected
				if (we.cmbLocker.getItemCount()==1){
				    we.cmbLocker.setSelectedIndex(0);
				}
				
				// If the cupboard/bank combo box has no selected item, the locker's previous bank is cleared
				if (we.cmbBank.getSelectedItem() == null){
					we.cmbLocker.prevBank = null;
				}
				
				// Garment Dispenser panel (and Card Number) will be not mandatory
			    we.cmbGarmentDispenser.setNotNull(false);
				we.txtCardNumber.setNotNull(false);

				break;

			default:
				break;
        }
        // Restores the flag saved on entry so that refreshing the panel never counts as an edit by
        // the user.
        setSomethingChanged(somethingChanged);
    }

    /**
     * Sets the current employment as the form's object and clears the cached lists
     */
    private void setMyObject(){

        // When currentSeq is past the end of the list, a fresh employment is used instead, so the
        // form always has a current object.
        if(employmentList.size() <= currentSeq){
            // The size call above already needs employmentList, so this null check can never be
            // false.
            if(employmentList != null)
                employmentList.clear();
            if(lockerList != null)
                lockerList.clear();
            if(inventoryList != null)
                inventoryList.clear();
            if(stdInventoryList != null)
                stdInventoryList.clear();
            wearerInventoryTable.clearInventory();

            WearerEmployment we = new WearerEmployment();
            we.setWearer(wearer);
            setCurrentObject(we);

            return;
        }

        // The chosen employment is taken before the list is cleared; clearing first would lose it.
        WearerEmployment we = (WearerEmployment)employmentList.get(currentSeq);
        we.setWearer(wearer);
        setCurrentObject(we);

        if(employmentList != null)
            employmentList.clear();
        if(lockerList != null)
            lockerList.clear();
        if(inventoryList != null)
            inventoryList.clear();
        if(stdInventoryList != null)
            stdInventoryList.clear();
        wearerInventoryTable.clearInventory();
    }

    private void somethingChanged(){
        setSomethingChanged(true);
    }

    /**
     * Uses a "First Name" and "Last Name" logic if the wearer name definition parameter is set to '0'
     * 
     */
    private void setSearchName() {

        // Mode 1 is add mode: only a new wearer gets its derived names and a new temporary object.
        if (getMode() == 1){

            String fullName = txtFullName.getText();

            if (fullName!=null){
                // Splits on the first space: "Ann Marie Lee" gives first name "Ann"; with no
                // space, or a leading space, the whole text is used.
                int i = fullName.indexOf(" ");

                // Definition 0 always overwrites the emblem name; other definitions fill it only
                // when it is blank or "?" and emblem option 7 (manual) is not chosen.
                if (ssWearerNameDefinition == 0) {
                    if (i > 0) {
                        txtFirstName.setText(fullName.substring(0,i));
                    } else {
                        txtFirstName.setText(fullName);
                    }

                    if (defaultEmblemName == 1){

                        if (i > 0) {
                            txtEmblemName.setText(fullName.substring(0,i));
                        } else {
                            txtEmblemName.setText(fullName);
                        }

                    } else if (defaultEmblemName == 2){
                        txtEmblemName.setText(fullName);
                    } else if (defaultEmblemName == 3){
                        if (i > 0) {
                            // Last name here means everything after the first space: "Ann Marie
                            // Lee" gives "Marie Lee".
                            txtEmblemName.setText(fullName.substring(i + 1));
                        } else {
                            txtEmblemName.setText(fullName);
                        }
                    }

                } else {
                    //Default Emblem Name Parameter = Full First Name
                    if (defaultEmblemName == 1){
                        if (isEmptyEmblem() && !isManualEmblem()){
                            if (i > 0) {
                                txtEmblemName.setText(fullName.substring(0,i));
                            } else {
                                txtEmblemName.setText(fullName);
                            }
                        }
                    } else if (defaultEmblemName == 2){
                     	//Default Emblem Name Parameter = Full Name
                        if (isEmptyEmblem() && !isManualEmblem()){
                            txtEmblemName.setText(fullName);
                        }
                    }

                    //Default Emblem Name Parameter = Full Last Name
                    if (defaultEmblemName == 3){
                        if (isEmptyEmblem() && !isManualEmblem()){
                            if (i > 0) {
                                txtEmblemName.setText(fullName.substring(i + 1));
                            } else {
                                txtEmblemName.setText(fullName);
                            }
                        }
                    }
                }

                // The search name is the last word: "Ann Marie Lee" ends as "Lee". A leading space
                // stops the loop at once, keeping the whole text.
                while(i > 0){
                    fullName = fullName.substring(i + 1);
                    i = fullName.indexOf(" ");
                }

                txtSearchName.setText(fullName);
            }

            if(wearer == null){
                wearer = new Wearer();
            }
            
            // ID -1 marks the wearer as not yet saved.
            wearer.setID(-1L);
            wearer.setWearerNumber(txtWearerNumber.getValue());
            wearer.setFullName(txtFullName.getText());
            wearer.setDummyForPool(false);

            // Only the first tab gets the temporary employment (sequence 1) so that customer
            // inventory can load before anything is saved.
            if(employmentPanel.getSelectedIndex() == 0 ){
                // when first created, we need the first pane to load the customer items correctly
                wearer.setWearerNumber(txtWearerNumber.getValue());
                wearer.setFullName(txtFullName.getText());

                WearerEmployment we = new WearerEmployment(-1L);
                we.setSequenceNumber((short)1);
                we.setWearer(wearer);
                wearerInventoryTable.setRedisplayFields(customer, we);
            }
        } else {
            wearer.setFullName(txtFullName.getText());
        }
    }
    
    private boolean isManualEmblem(){
        // Option 7 means the emblem name is typed by hand and is never filled in automatically.
        return cmbEmblemOption != null && cmbEmblemOption.getSelectedOption() == 7;
    }
    
    private boolean isEmptyEmblem(){
        return 
            txtEmblemName.getText() == null ||
            txtEmblemName.getText().isEmpty() || 
            "?".equals(txtEmblemName.getText());
    }


    protected void actionShowWorkOrders() {
        // The dialog is reused only for the same wearer; otherwise the old one is destroyed so
        // that it does not keep showing another wearer's orders.
        if (dialogShowWorkOrders == null || dialogShowWorkOrders.wearer.getID()!=wearer.getID()){
            
            if (dialogShowWorkOrders != null){
                dialogShowWorkOrders.actionDestroy();
                dialogShowWorkOrders.dispose();
            }
            
            dialogShowWorkOrders = new WearerWorkOrdersDialog((Frame)getParentDataEntryForm(), this, wearer);
        }else{
            dialogShowWorkOrders.repopulateTable();
        }

        dialogShowWorkOrders.setVisible(true);
        dialogShowWorkOrders.requestFocus();
    }

    protected void actionBudgetInfo() {

        // Assumes the selected tab index also indexes employmentList.
        WearerEmployment we = (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex());
        if (dialogBudgetInfo == null || dialogBudgetInfo.we == null ||dialogBudgetInfo.we.getID()!=we.getID()){
            
            if (dialogBudgetInfo != null){
                dialogBudgetInfo.actionDestroy();
                dialogBudgetInfo.dispose();
            }
            
            dialogBudgetInfo = new BudgetInfoDialog( (Frame)getParentDataEntryForm(), this, wearer, we );
            
        }else{
            
            // Copies the name from the form so that a reused dialog shows the current, possibly
            // unsaved, name.
            we.getWearer().setFullName(wearer.getFullName());
            dialogBudgetInfo.setWe(we);
            dialogBudgetInfo.repopulateTable(null);
            dialogBudgetInfo.refreshFields();
        }

        dialogBudgetInfo.setVisible(true);
        dialogBudgetInfo.requestFocus();
    }

    protected void actionWebSettings() {
        // Web settings always use the first employment, whichever tab is selected.
        WearerEmployment we = (WearerEmployment)employmentList.get(0);

        if (dialogWebSettings != null){
            dialogWebSettings.actionDestroy();
            dialogWebSettings.dispose();
        }

        // The customer is set on the wearer first because the dialog gets only the wearer.
        wearer.setCustomer(customer);
        dialogWebSettings = new WebSettingsDialog((Frame)getParentDataEntryForm(), this, wearer, we,
            getMode() == 1 || getMode() == 4);
        
        dialogWebSettings.setVisible(true);
        dialogWebSettings.requestFocus();
        
        // Opening the dialog always marks the form as changed, even if nothing is edited.
        somethingChanged();
    }


    public void processStarted() {
        // Blocks a second generation while one is running; processFinished sets the button again.
        btnGenerateInsetOrder.setEnabled(false);
    }


    public void processFinished() {
        // Update button status
        checkConditionsGenerateWorkOrders(true);
        checkConditionsShowWorkOrders();
    }

    boolean actionWorkOrder;
    ArrayList wearerInventories;
    ArrayList wearerInventoriesValidToGenerateWorkOrder;
    boolean isWearerInventorySelection;

    protected void actionGenerateWorkOrders(){
        
        // In add (1) or mode 4 the record is saved first; actionWorkOrder is true only while that
        // save runs, and a failed save cancels generation.
        if (getMode() == 1 || getMode() == 4){
            actionWorkOrder = true;
            if (!((JDataEntryDialog)getParentDataEntryForm()).actionSaveDontClose()){
                actionWorkOrder = false;
                return;
            }
            actionWorkOrder = false;
            setMode(2);
        }
        
        //check if employment is saved!
        for(Iterator i = employmentList.iterator(); i.hasNext();){
            WearerEmployment we = (WearerEmployment)i.next();
            // Flag 'I' marks an employment not yet saved; generating is refused until it is.
            if (we.getDbFlag() == 'I'){
                JOptionPane.showMessageDialog(this, res.getString("msgSave"));
                return;
            }
        }

        ArrayList currentWearerInventories = null;

        // Without a selection, the current employment's inventory is used; if there is none it
        // falls back to wearerInventories.
        if (!isWearerInventorySelection){
            // we do not have a selection, so retrieve the
            // available inventory for the selected employment
            currentWearerInventories = ((ArrayList)inventoryList.get(Integer.toString(currentSeq)));
        }

        try{
            // Any earlier dialog is disposed so only one generate dialog exists.
            if (dialogGenerateWorkOrder != null){
                dialogGenerateWorkOrder.dispose();
            }

            wearerInventoriesValidToGenerateWorkOrder = filterWearerInventoriesByPlpcActive((currentWearerInventories != null ? currentWearerInventories : wearerInventories));

            dialogGenerateWorkOrder = new GenerateWorkOrderForm(
                (Frame)getParentDataEntryForm(),
                wearer,
                this,
                generateNotFreeInventory,
                generateFreeInventory,
                allowFreeInventorySetting,
                false,
                true,
                null,
                wearerInventoriesValidToGenerateWorkOrder,
                false,
                null,
                false,
                null,
                true,
                false,
                true,
                false);

            dialogGenerateWorkOrder.setLogForScreen("Wearer");
            dialogGenerateWorkOrder.displayActualStock(false);
            // The requested date is set in advance only when the parent dialog's own form is a
            // JWearer.
            if(getParentDataEntryForm() instanceof WearerDialog &&
               ((WearerDialog)getParentDataEntryForm()).getPresentationObject() instanceof JWearer){
                //When it is coming from the wearer form then get the currently selected employment
                //and pre-set the requested date in the generate work order dialog
                dialogGenerateWorkOrder.setAttributesForRequestedDate(((JWearer)((WearerDialog)getParentDataEntryForm())
                            .getPresentationObject()).getCurrentWearerEmployment());
                dialogGenerateWorkOrder.resetReasonCode(false);
            }

        }catch (Exception ex){
            ExceptionHandler.handle(ex);
        }
    }
}
