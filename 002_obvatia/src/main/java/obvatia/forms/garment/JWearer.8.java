package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class JWearer extends JABSPresentationObject implements ABSProcessListener
{
	ABSResourceBundle res;
	public JABSDateField dfDateInactive;
	private JABSDateField dfFlagStartDate;
	private JABSCheckBox cbDummyForPool;
	private FlagComboBox cmbFlag;
	private JABSButton btnGenerateInsetOrder;
	
	protected WearerInventoryTable wearerInventoryTable;
	protected JTabbedPane employmentPanel;

	private int no = 1;
	private int currentSeq = 0;
	protected long idRemoved = -1;

	private Customer customer;
	protected Wearer wearer = null;
	private ArrayList emplID;
	protected ArrayList employmentList;	
	private HashMap inventoryList;
	private HashMap<String, ArrayList<?>> stdInventoryList;
	private ArrayList lockerList;

	private boolean useGarmentDispenser = false;
	private boolean lockerManagement = false;
	private boolean lockerManagementObligated = false; 
	private boolean allowPrice = false; 
	
	protected ArrayList panels;
	private ArrayList removedPanels;

	boolean enableWearerFunction;
	boolean hasStockRoom;
    boolean actionWorkOrder;
    private String bankSelected, lockerSelected;
    boolean addEmploymentTab = false;
    private int lockerNumberNumericSS = 0;
    private ArrayList standardInventoriesList;

      /**
       * Copies the active and inactive dates of the given inventory to the matching
       * inventory in the list (same ID, or same product and size) and marks it for update.
       * @param wiList
       * @param wi
       */
      private void synchronizeWearerInventory(ArrayList wiList, WearerInventory wi){
          if( wiList == null || wiList.size() == 0 )  
              return;
          
          //get inventory from list, when found update it
          Iterator it = wiList.iterator();
          WearerInventory wi_fromList = null;
          while(it.hasNext()){
              wi_fromList = (WearerInventory) it.next();
              // A match is either the same stored ID (only IDs > 0 count) or the same product
              // together with the same size. Only the first match is updated.
              if( ( wi_fromList.getID() > 0 && wi_fromList.getID() == wi.getID() )
                      || (  wi_fromList.getProduct().getID() == wi.getProduct().getID() &&
                              wi_fromList.getSizeDefinition().getID() == wi.getSizeDefinition().getID() ) ){
                  wi_fromList.setDateInActive( wi.getDateInActive() );
                  wi_fromList.setDateActive(wi.getDateActive());
                  // The match is flagged 'U' so that it is written as an update.
                  wi_fromList.setDbFlag('U');
                  return;
              }
          }
      }

	public boolean canCreateWorkOrder(){
		// Without a stock room, or at access level 1, the user is never asked.
		if( hasStockRoom == false || getAccessLevel() == 1  ){
			return true;
		}

		if( getParentDataEntryForm() != null && getParentDataEntryForm().isVisible() &&
		    btnGenerateInsetOrder.isEnabled() && !actionWorkOrder &&
		    ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate() ) == 0 )
		{
			int answer = JOptionPane.showConfirmDialog(this, res.getString("msgWorkordercanbecreated"), res.getString("Warning"), JOptionPane.YES_NO_OPTION);
			if( answer == JOptionPane.NO_OPTION){
				return false;
			}
		}
		return true;
	}

	protected void restoreList(int seq){
		ArrayList returned = (ArrayList)inventoryList.get(Integer.toString(seq));
		if( returned != null && returned.size() > 0 ){
			WearerEmployment employment = (WearerEmployment)employmentList.get(seq);

			Iterator returnedIt;
			WearerInventory returnedInv;
			// Inventories are rebound only when the employment has a negative ID, meaning it was
			// never committed.
			if( employment.getID() < 0 ){
				//can restore because no commit
				returnedIt = returned.iterator();
				returnedInv = null;
				while(returnedIt.hasNext() ){
					returnedInv = (WearerInventory)returnedIt.next();
					returnedInv.setWearerEmployment(employment);
				}
			}
		}
	}

	protected boolean addEmploymentTab(){
		addEmploymentTab = true;
		wearerInventoryTable.setShowOnly(false);
		// The current tab's fields are mapped into its employment before tabs shift, so user edits
		// are not lost.
		mapEmployment(employmentPanel.getSelectedIndex(), (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex()), true); //mapped until the moment of adding/removing of employment
		// <commit to inventory list>
		if( inventoryList.containsKey( Integer.toString(currentSeq-1) ) ){
			restoreList(currentSeq-1);
		}
		try
		{
			no++;
			EmploymentPanel panel = null;
			// no has already been incremented here, so it is always above 1 and this branch always
			// runs.
			if(no > 1)
			{
				// maintain the data when tabbing
				if(removedPanels != null && removedPanels.size() > 0){
					panel = (EmploymentPanel)removedPanels.get(0);
					removedPanels.remove(0);
					panels.add(no-1, panel);
				}else{
				  panel = (EmploymentPanel)panels.get(no-1); 
				}
				switch (no)
				{
					case 2: employmentPanel.addTab(res.getString("Employment_2"), panel); break;
					case 3: employmentPanel.addTab(res.getString("Employment_3"), panel); break;
					case 4: employmentPanel.addTab(res.getString("Employment_4"), panel); break;
					case 5: employmentPanel.addTab(res.getString("Employment_5"), panel); break;
				}
			}
			if (customer != null)
			{
				// The main-customer delivery point is shown only with locker management, main
				// customer type 3, and wearer-uses option 4.
				panel.cmbMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
				panel.lblMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
				panel.cmbMainCustDeliveryPoint.setEnabled(false);
				if (panel.cmbDepartment.getItemCount() == 1)
				{
					panel.cmbDistributionPoint.refresh(((Department)panel.cmbDepartment.getSelectedItem()).getID());
				}
				if (panel.cmbDeliveryPoint.getItemCount() == 1){
					panel.cmbDeliveryPoint.setSelectedIndex(0);
				} else{
					panel.cmbDeliveryPoint.setSelectedItem(null);
				}
				if(customer.getMainCustomerType() == 3)
                                {
                                    // take over the delivery point of the first employment
                                    panel.cmbDeliveryPoint.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getDeliveryPoint() );

                                    if( ((WearerEmployment)employmentList.get(0)).getDeliveryPoint() != null )
                                        panel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint( ((WearerEmployment)employmentList.get(0)).getDeliveryPoint().getID() );

                                    panel.cmbMainCustDeliveryPoint.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getMainCustDeliveryPoint() );
                                }
				panel.cmbGarmentDispenser.refresh(customer.getID());
				panel.cmbLocker.removeAllItems();
				panel.cmbLocker.setSelectedItem(null);
				((JTextField)panel.cmbLocker.getEditor().getEditorComponent()).setText(null);
				if( wearer != null )
				{
				  if ( customer.getMainCustomerType() != 3 )
					{
					  panel.cmbBank.refresh(customer.getID(), wearer.getID(), !lockerManagement, 0L);
					  if (panel.cmbBank.getSelectedItem() != null) {
					    panel.cmbLocker.refresh(customer.getID(), (String)panel.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, 0L, (String)panel.cmbLocker.getSelectedItem());
					  }
					}
					else
					{
						if( customer.getSortCustomer() != null ){
							panel.cmbBank.refresh(customer.getSortCustomer().getID(), wearer.getID(), !lockerManagement, 0L, true);
						}
						if(employmentList.get(0) != null){ // take over the locker bank of the first employment
  						if( ((WearerEmployment)employmentList.get(0)).getLocker() != null ){
  		                  String bankSelection = ((JTextField)panel.cmbBank.getEditor().getEditorComponent()).getText().toString(); 
  		                  if( bankSelected != null &&  !bankSelected.equals(bankSelection) ){
  		                      if( panel.cmbBank.isEditable()){
  		                          panel.cmbBank.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getLocker().getBank() );
  		                      }
  		                  }
  						}
						}
						if (panel.cmbBank.getSelectedItem() != null) {
							if( customer.getSortCustomer() != null ){
								panel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)panel.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, 0L, (String)panel.cmbLocker.getSelectedItem(), true);
							}
							if(employmentList.get(0) != null && ((WearerEmployment)employmentList.get(0)).getLocker() != null ){
							    panel.cmbLocker.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getLocker().getLocker() );                                              
                            }
						}
					}
				}
				else
				{
					if ( customer.getMainCustomerType() != 3 )
					{
					  panel.cmbBank.refresh(customer.getID(), !lockerManagement, 0L);
					  if (panel.cmbBank.getSelectedItem() != null) {
						panel.cmbLocker.refresh(customer.getID(), (String)panel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
					  }
					}
					else
					{						
                        if (customer.getSortCustomer() != null) {
                            panel.cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, 0L);
                            if (panel.cmbBank.getSelectedItem() != null) {
                                panel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)panel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
                            }
                        }
					}
				}
                // A bank the user chose earlier (bankSelected) takes precedence over the refreshed
                // text, but only while the bank box is editable.
                String bankSelection = ((JTextField)panel.cmbBank.getEditor().getEditorComponent()).getText().toString(); 
                if( bankSelected != null &&  !bankSelected.equals(bankSelection) ){
                    if( panel.cmbBank.isEditable()){
                           panel.cmbBank.setSelectedItem( bankSelected );
                    }                        
                }	
				panel.cmbLocker.setSelectedItem(lockerSelected);
				if (panel.cmbWearerFunction.getItemCount() == 0)
				{
					panel.cmbWearerFunction.setEnabled(enableWearerFunction);
				}
				else
				{
					panel.cmbWearerFunction.setEnabled(true);
				}
				
				if (panel.cmbGarmentDispenser.getItemCount() == 0)
					panel.cmbGarmentDispenser.setEnabled(false);
				else
					panel.cmbGarmentDispenser.setEnabled(wearer == null || !wearer.isDummyForPool());
				refreshDeliveryGroup(panel, no-1, (customer.getMainCustomerType() == 3) );
				// A dummy-for-pool wearer has its dispense credit fixed at 1.
				if (cbDummyForPool.isSelected())
				{
					panel.txtDispenseCredit.setEnabled(false);
					panel.txtDispenseCredit.setIntValue(1);
				}
				else
					panel.txtDispenseCredit.setEnabled(true);
				panel.cmbFlagEmpl.setEnabled(true);
				panel.disableFlag();
			}

			WearerEmployment we = new WearerEmployment();
			// New employments get a negative ID (-2 for the second tab, and so on); code that
			// checks getID() > 0 or < 0 treats them as not yet stored in the database.
			we.setID(-no);
			we.setDbFlag('I');
			we.setWearer(wearer);
			we.setSequenceNumber((short)no);
			if( employmentList == null ) {
			  employmentList = new ArrayList(5);
			}
			if( lockerList == null ) {
			  lockerList = new ArrayList(5);
			}
			if( inventoryList == null ) {
			  inventoryList = new HashMap(5);
			}
			if( stdInventoryList == null ) {
			  stdInventoryList = new HashMap(5);
			}
			// The employment is inserted at position no-1, so employmentList index, tab index and
			// panel index always refer to the same employment.
			employmentList.add(no-1, we);
            panel.txtPrice.setParentPO(we);
			panel.txtPrice.setMode(1);
			panel.txtPrice.setCustomer(customer);
			panel.txtPrice.refresh(we.getActualPrice(), we.getDefaultPrices());			
			if( allowPrice ){
			    panel.txtPrice.setVisible(true);
			}else{
			    panel.txtPrice.setVisible(false);
			}
			wearerInventoryTable.btnWizard.setEnabled( false );
			wearerInventoryTable.setShowWizardButton(false);
			employmentPanel.setSelectedIndex(no-1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		wearerInventoryTable.setNrEmployments(employmentList == null ? 0 : employmentList.size());
		// The return value is true once five employments exist, since the tab titles only go up to
		// Employment_5.
		return (no == 5);
	}

	protected boolean removeEmploymentTab(){
		int index = employmentPanel.getSelectedIndex();

		// no deletion while inventory is still in circulation
		if( getMode() != 1 ){

			ArrayList dataArray = wearerInventoryTable.getTableModel().getDataArray();
			if( dataArray != null && dataArray.size() > 0 ){
				Iterator it = dataArray.iterator();
				WearerInventory wi =  null;
				while(it.hasNext()){
					wi = (WearerInventory) it.next();
					// Removal is refused if any shown inventory still has items in circulation
					// (circInventory > 0).
					if( wi.getCircInventory() > 0 ){
						JOptionPane.showMessageDialog(this,
								res.getString("There_are_still1"),
								res.getString("Warning1"),
								JOptionPane.WARNING_MESSAGE);
						idRemoved = -1;
						return false;
					}
				}
			}

			// verify if there are open work orders, if so prohibit the deletion
			long id = ((PersistentObject)employmentList.get(index)).getID();
			ArrayList workOrders = null;
			try{

				SelectionCriteria sc = new SelectionCriteria();
				// The query looks for work orders of this employment with code 40 or code 30. Any
				// match blocks the deletion.
				sc.addCondition("wearerEmployment", 1, Long.valueOf(id), 9);
				sc.addCondition("code", 2, "40", 9);
				sc.addCondition("code", 2, "30", 9);
				workOrders = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrders(sc);
			}catch (Exception e) {
				ExceptionHandler.handleWithDialog(e, res.getString("Error"));
				return false;
			}

                        if (workOrders != null && workOrders.size() > 0) {
                            JOptionPane.showMessageDialog(this,
                                    res.getString("msgNot_allowed_to_delete"),
                                    res.getString("Warning"),
                                    JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
			// The confirmation shows currentSeq+1, so a zero-based sequence is presented to the
			// user as one-based.
			int opt = JOptionPane.showConfirmDialog(this, res.getString("Are_you_sure_to")+ Integer.toString(currentSeq+1) + "?", res.getString("Warning1"), JOptionPane.YES_NO_OPTION);
			if( opt == JOptionPane.NO_OPTION ){
				idRemoved = -1;
				return false;
			}
		}
	
		try {
			// idRemoved stays -1 when the removal was refused or failed; otherwise it holds the ID
			// of the removed employment, which may be negative when it was never stored.
			idRemoved = ((PersistentObject)employmentList.get(index)).getID();
			// Only stored employments are deleted on the server, and never in duplicate mode (mode
			// 4). When this is the last employment, the wearer is deleted along with it.
			if( idRemoved > 0 && getMode() != 4){

				if( employmentList.size() <= 1  ){
					ProxyAppServer.getInstance().getGarmentMgr().deleteWearerEmploymentAndWearer( idRemoved );
				}else{
					ProxyAppServer.getInstance().getGarmentMgr().deleteWearerEmployment( idRemoved );
				}
			}

			// The tab, the panel, the employment, the stored ID and both inventory maps are
			// removed at the same index, so they stay aligned position by position.
			employmentPanel.removeTabAt(index);
			// The removed panel is parked for reuse, and addEmploymentTab takes it back before it
			// falls back to the preallocated panels.
			removedPanels.add(panels.get(index));
			panels.remove(index);
			for( int i=index ; i < employmentPanel.getTabCount(); i++ ){
				employmentPanel.setTitleAt(i, res.getString(" employmentPanel_TitleAt")+String.valueOf(i+1));
			}
			employmentList.remove(index);
			// emplID only holds IDs of stored employments, so it is only shortened when the
			// removed employment had a positive ID.
			if(idRemoved > 0)
				emplID.remove(index);
				
			// <remove list from wearerInventory list>
			inventoryList.remove( Integer.toString(index) );
			// remove the standard inventory list of the wizard
			stdInventoryList.remove( Integer.toString(index) );

			wearerInventoryTable.removeInventory(index, employmentPanel.getTabCount());
			// move all lists that are above this index 1 step downwards
			ArrayList inventories = null;
			ArrayList stdInventories = null;
			// Keys above the removed index are shifted down by one so that key "i" again matches
			// tab i; with three tabs and index 0 removed, "1" becomes "0" and "2" becomes "1", and
			// the loop reads up to the old last key because the tab count has already dropped by
			// one.
			for( int i=index+1 ; i <= employmentPanel.getTabCount() ; i++){
				inventories = (ArrayList)inventoryList.remove(Integer.toString(i));
				inventoryList.put(Integer.toString(i-1), inventories);
				stdInventories = (ArrayList)stdInventoryList.remove(Integer.toString(i));
				stdInventoryList.put(Integer.toString(i-1), stdInventories);				
			}

			// If emplID still covers the now-selected tab, the inventories are reloaded from the
			// server. Otherwise the unsaved list kept under that tab's key is shown instead.
			if(emplID.size() > employmentPanel.getSelectedIndex()){
				try{
					wearerInventoryTable.setRedisplayFields(customer, (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex() ));
					WearerEmployment we = (WearerEmployment)ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment( ((Long)emplID.get(employmentPanel.getSelectedIndex())).longValue() );
					ArrayList inventoriesOfEmployment = we.getWearerInventories();
					if( inventoriesOfEmployment != null && inventoriesOfEmployment.size() > 0 ){
						WearerInventory wi = null;
						Iterator it = inventoriesOfEmployment.iterator();
						while( it.hasNext() ){
							wi = (WearerInventory)it.next();
							// In duplicate mode the loaded inventories are first prepared with
							// setValuesForDuplicateMode before they are rebound to the employment.
							if( getMode() == 4) {
								setValuesForDuplicateMode(wi);
							}								
							wi.setWearerEmployment(we);
						}
					}

					wearerInventoryTable.getTableModel().populate(inventoriesOfEmployment);
				}catch (Exception ex){
					wearerInventoryTable.clearTable();
					ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_populate"));
				}

			}else{
				// wearer stays in add mode & no inventory is added to database yet

				wearerInventoryTable.setRedisplayFields(customer, (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex() ));
				ArrayList list = (ArrayList)inventoryList.get(Integer.toString(employmentPanel.getSelectedIndex()));

				if( list != null && list.size() != 0 ){
					WearerEmployment we = (WearerEmployment) employmentList.get( employmentPanel.getSelectedIndex() );
					Iterator it = list.iterator();
					WearerInventory wi = null;
					while( it.hasNext() ) {
						wi = (WearerInventory)it.next();
						wi.setWearerEmployment(we);
					}
					wearerInventoryTable.getTableModel().populate(list);						
				}
			}
			// The counter is decremented only after all the lists have been realigned, because
			// earlier steps index with the old positions.
			no--;
			WearerEmployment we = null;
			// map panels to updated employment list.
			for(int i=index; i < employmentList.size(); i++){
				we = (WearerEmployment) employmentList.get(i);
				if( i == index ) {
					EmploymentPanel panel = (EmploymentPanel)panels.get(index);
					panel.txtPrice.setParentPO(we);
					panel.txtPrice.setCustomer(customer);
					// A panel that now shows a stored employment loads its price from the database
					// in mode 2; an unsaved employment shows the price held in memory in mode 1.
					if( we.getID() > 0 ) { //exists in database
						panel.txtPrice.setMode(2);
						panel.txtPrice.refresh();
					}else{
						panel.txtPrice.setMode(1);
						panel.txtPrice.refresh(we.getActualPrice(), we.getDefaultPrices());
					}
				}
				// Every employment after the removed one moves down one sequence number, which
				// keeps the sequence numbers matching tab order.
				we.setSequenceNumber( (short) (we.getSequenceNumber() - 1) );
			}
		} catch (Exception ex) {
			idRemoved = -1;
			ExceptionHandler.handleWithDialog(ex, res.getString("Employment_could_not"));
		}
		if(enableWizard(employmentPanel.getSelectedIndex())) {
		    wearerInventoryTable.btnWizard.setEnabled(true);
		    wearerInventoryTable.setShowWizardButton(true);
		}else{
		    wearerInventoryTable.btnWizard.setEnabled( false );
		    wearerInventoryTable.setShowWizardButton(false);
		}
		wearerInventoryTable.setNrEmployments(employmentList == null ? 0 : employmentList.size());
		// In duplicate mode idRemoved is reset to -1 because nothing was deleted on the server.
		if( getMode() == 4) {
			idRemoved = -1;
		}
		// The return value is true once a single employment remains.
		return (no == 1);
	}

   /**
    * Refreshes the delivery group, not for a newly added employment.
    * @param panel
    * @param no
    */
    private void refreshDeliveryGroup(EmploymentPanel panel, int no){
        this.refreshDeliveryGroup(panel, no, false);
    }
     
	/**
	 * refreshes the wearer delivery group when creating the wearerEmployment;
	 * depending on the settings the delivery options get adjusted.
	 * @param panel
	 * @param no
	 * @param addNewEmp
	 */
	private void refreshDeliveryGroup(EmploymentPanel panel, int no, boolean addNewEmp)
	{
	  panel.cmbWearerUses.setEnabled(true);
	  panel.cmbWearerUses.setOptionVisible(1, true);
	  panel.cmbWearerUses.setOptionVisible(2, true);
	  panel.cmbWearerUses.setOptionVisible(3, true);
	
      // With locker management and no main delivery point chosen, the first delivery point is
      // selected when one is missing, except while a tab is being added. The main delivery points
      // are then refreshed for that point.
      if( lockerManagement && panel.cmbMainCustDeliveryPoint != null && panel.cmbMainCustDeliveryPoint.getSelectedItem() == null ){
          if(!addEmploymentTab && panel.cmbDeliveryPoint != null &&  panel.cmbDeliveryPoint.getSelectedItem() == null  ){
              panel.cmbDeliveryPoint.setSelectedIndex(0);                                                
          }
        if( panel.cmbDeliveryPoint != null && panel.cmbDeliveryPoint.getSelectedItem() != null ){
		    panel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint( ((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()).getID() );
		    panel.cmbMainCustDeliveryPoint.setSelectedIndex(0);
	    }
      }
		//external cupboard locker is only available for main customer type 3 if a main customer delivery point has been selected
		boolean usesExternalCupboardLocker = customer.getMainCustomerType() == 3 && panel.cmbMainCustDeliveryPoint != null && panel.cmbMainCustDeliveryPoint.getSelectedItem() != null;
		panel.cmbWearerUses.setOptionVisible(4,usesExternalCupboardLocker);

        panel.cmbBank.setEditable(true);
	    panel.cmbLocker.setEditable(true);
	    if(lockerNumberNumericSS == 1) {
             panel.cmbLocker.setAllowOnlyDigits();
	    }

		if (lockerManagement) {
			// Option 4 (external cupboard locker) is only selected when a main delivery point
			// exists; otherwise option 1 is used. Bank and locker become read-only under locker
			// management.
			int lockerSelectedOption = usesExternalCupboardLocker ? 4 : 1;
			setDeliveryGroup(panel, no, lockerSelectedOption);
			panel.cmbWearerUses.setSelectedOption(lockerSelectedOption);
			panel.cmbWearerUses.setOptionVisible(2, (useGarmentDispenser && !lockerManagementObligated) );
			panel.cmbWearerUses.setOptionVisible(3, !lockerManagementObligated);
			if (customer.getMainCustomerType() == 3) {
					if (getMode() == 1) {
						setDeliveryGroup(panel, no, lockerSelectedOption);
						panel.cmbWearerUses.setOptionVisible(lockerSelectedOption, true);
						panel.cmbWearerUses.setOptionVisible(lockerSelectedOption == 1 ? 4 : 1, false);
						panel.cmbWearerUses.setSelectedOption(lockerSelectedOption);
					} else if (getMode() == 2) {
					        // In mode 2, option 4 is selected if external lockers are attached or
					        // if this is a newly added employment.
					        panel.cmbWearerUses.setSelectedOption(areExternalLockersAttached()  || addNewEmp ? 4 : 1);
					}
			}
			panel.cmbBank.setEditable(false);
			panel.cmbLocker.setEditable(false);

		} else {
			// Without locker management, option 2 is used when dispensers exist, and option 3
			// otherwise.
			if (useGarmentDispenser) {
				if (panel.cmbGarmentDispenser.getItemCount() > 0) {
					setDeliveryGroup(panel, no, 2);
					panel.cmbWearerUses.setSelectedOption(2);
				} else {
					setDeliveryGroup(panel, no, 3);
					panel.cmbWearerUses.setSelectedOption(3);
				}
			} else {
				panel.cmbWearerUses.setOptionVisible(2, false);
				setDeliveryGroup(panel, no, 3);
				panel.cmbWearerUses.setSelectedOption(3);
			}
		}
	}
	
    public void setStandardInventoriesList(ArrayList wearerInventoriesList){
        this.standardInventoriesList = wearerInventoriesList;
    }
	
    public ArrayList getStandardInventoriesList(){
        return this.standardInventoriesList;
    }	
    
	private void disableFlag() {
		  if( cmbFlag.getItemCount() < 1 ){
			  cmbFlag.setEnabled(false);
			  dfFlagStartDate.setEnabled(false);
		  }
	}

	private boolean enableWizard(int no) {

	    // A negative index, such as -1 when no tab is selected, or an empty list, disables the
	    // wizard.
	    if( employmentList.isEmpty() || no < 0 )
	        return false;
	    
	    WearerEmployment wempl = (WearerEmployment) employmentList.get(no);
	    
        if( wempl == null ) {
		        return false;
		}        
		// The wizard stays enabled until all standard products have been added.
		return(!wempl.isAllStdProductsAdded());

	} 
}
