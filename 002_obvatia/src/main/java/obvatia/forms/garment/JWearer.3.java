package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JWearer extends JABSPresentationObject implements ABSProcessListener
{
	private JABSRedisplayField txtCustomer;
	public JABSNumberTextField txtWearerNumber;
    public JABSStringTextField txtFullName;
    private JABSStringTextField txtSearchName;
    private JABSStringTextField txtCustomerEmployeeNumber;
    private JABSStringTextField txtEmblemName;
    private JABSStringTextField txtFirstName;
    public JABSDateField dfDateActive;
    public JABSDateField dfDateInactive;
    private JABSDateField dfFlagStartDate;
    private JABSCheckBox cbDummyForPool;
    private JABSRemarkExternalField txtRemark;
    private ABSRBBtnGroup btnGroupSex;
    
    private long initialWearerNumber;    
    private String initialWearerName;
    private String initialWearerSearchName;
    private String initialCustomerEmployeeNumber;
    private String initialEmblemName;
    private String initialFirstName;
    private Date initialDateActive;
    private Date initialDateInactive;
    private boolean initialDummyForPool;
    private String initialRemark;
    private int initialWearerGender;
    private FlagComboBox cmbFlag;
    private JABSButton btnShowInsetOrders;
	
    protected WearerInventoryTable wearerInventoryTable;
    private int currentSeq = 0;
    private int selectedSeq = 0;
        
    private Customer customer;    
    protected Wearer wearer = null;
    public Date currentDate;
    
    protected ArrayList employmentList;
    private HashMap inventoryList;
    private boolean mapso = false;
    private ArrayList lockerList;
    
    
    private boolean useGarmentDispenser = false; // Garmentdispenser 
    private boolean useUnimat = false; // Unimat 
    private boolean useDispenserObligated = false;
    private boolean useKannegiesserWithAdminNumber;
    
    private boolean lockerManagement = false; // Lockerbeheer
    private boolean lockerManagementObligated = false;
    private boolean allowPrice = false; // toon prijs in Concessie
	private boolean hasEMBROIDERY;
	
	protected ArrayList panels;
	EmploymentPanel garmentDispenserPanel;
	
    boolean hasStockRoom;
    boolean calledFromUniqueItem = false;
    
    private long prevWearerFuncID = -1;
    private String bankSelected;
    private String lockerSelected;
    
    ArrayList dataDep = null;
    ArrayList dataCC = null;
    ArrayList dataWF = null;
    ArrayList dataDelp = null;
    
    long prevCustomer = -1;
    
    private int ssWearerNameDefinition;
    private JABSOptionsComboBox cmbEmblemOption;
	
	/**
	 * Resets the quantities of a copied inventory line so that it is inserted as a new record.
	 * 
	 * @param wi	garderobe artikel.
	 */
	private void setValuesForDuplicateMode(WearerInventory wi) 
	{
        wi.setCircInventory(0);
        wi.setFreeOfChargerQty(0);
        wi.setCircInvCOG(0);
        wi.setCircInvLease(0);
		wi.setDeliveredQtyPerInventory(0);
		wi.setDispenseCredit(0);
        wi.setLossChargeDate(null);
        wi.setLossChargeInvoiceLine(null);
		wi.setQtyToBeReturnedDecreaseMax(0);
        wi.setQtyToBeReturnedReplacement(0);
		wi.setReturnedQty(0);
		if (wi.getSwingSuitStatus() == 2)
			wi.setSwingSuitStatus((short) 1);
		wi.setID(-1);
		wi.setDbFlag('I');
    }
	
	private boolean checkSomethingChanged() 
	{
		// only compare when the inactive date is unchanged or open-ended
		if (
			(ABSUtil.compareSQLDates(initialDateInactive, dfDateInactive.getSQLDate()) == 0) 
			||
			(ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate()) == 0)
			)
		{
			if(initialWearerNumber != txtWearerNumber.getValue())
				return true;
			else if(initialWearerName != null
				&& !initialWearerName.equals(txtFullName.getText()))
				return true;
			else if(initialFirstName != null
				&& !initialFirstName.equals(txtFirstName.getText()))
				return true;
			else if(initialCustomerEmployeeNumber != null
				&& !initialCustomerEmployeeNumber.equals(txtCustomerEmployeeNumber.getText() == null ? "" : txtCustomerEmployeeNumber.getText()))
				return true;
			else if(initialWearerSearchName != null
				&& !initialWearerSearchName.equals(txtSearchName.getText()))
				return true;
			else if(initialEmblemName != null
				&& !initialEmblemName.equals(txtEmblemName.getText() == null ? "" : txtEmblemName.getText()))
				return true;
			else if(initialDummyForPool != cbDummyForPool.isSelected())
				return true;
			else if(ABSUtil.compareSQLDates(initialDateActive, dfDateActive.getSQLDate()) != 0)
				return true;
			else if(initialRemark != null
				&& !initialRemark.equals(txtRemark.getText() == null ? "" : txtRemark.getText()))
				return true;
			else if(initialWearerGender != btnGroupSex.getSelectedValue())
				return true;
			else 
				return false;
		}
		else
			return false;
	}
	
	private boolean checkSomethinChangedOnEmployment(WearerEmployment we, EmploymentPanel panel) 
	{
		if(panel.cmbDepartment.getSelectedItem() != null
			&& panel.initialDepID != ((Department)panel.cmbDepartment.getSelectedItem()).getID())
			return true;
		else if(panel.cmbDistributionPoint.getSelectedItem() != null
			&& panel.initialDistributionPointID != ((DistributionPoint)panel.cmbDistributionPoint.getSelectedItem()).getID())
			return true;
		else if(panel.cmbCostCenter.getSelectedItem() != null
			&& panel.initialCostCenterID != ((CostCenter)panel.cmbCostCenter.getSelectedItem()).getID())
			return true;
		else if((panel.cmbWearerFunction.getSelectedItem() != null
			&& panel.initialWearerFunctionID != ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getID())
			|| (panel.cmbWearerFunction.getSelectedItem() == null
			&& panel.initialWearerFunctionID != -1))
			return true;
		else if(panel.initialBank != null 
			&& !panel.initialBank.equals(panel.cmbBank.getSelectedItem()))
			return true;
		else if(panel.initialBank == null
			&& panel.cmbBank.getSelectedItem() != null)
			return true;
		else if(panel.initialLocker != null 
			&& !panel.initialLocker.equals(panel.cmbLocker.getSelectedItem()))
			return true;
		else if(panel.initialLocker == null
			&& panel.cmbLocker.getSelectedItem() != null)
			return true;
		else if(panel.cmbGarmentDispenser.getSelectedItem() != null
			&& panel.initialGarmentDispenserID != ((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem()).getID())
			return true;
		else if(panel.initialDispencerCredit != Integer.parseInt(panel.txtDispenseCredit.getText()))
			return true;
		else if(panel.initialCardNumber != null
			&& !panel.initialCardNumber.equals(panel.txtCardNumber.getText() == null ? "" : panel.txtCardNumber.getText()))
			return true;
		else if(panel.cmbDeliveryPoint.getSelectedItem() != null
			&& panel.initialDeliveryPointID != ((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()).getID())
			return true;
		else if(panel.initialWearerUses != panel.cmbWearerUses.getSelectedOption())
			return true;
		else if(hasEMBROIDERY && panel.btnEmbroideryLettering != null)
		{
			if(panel.initialEmbroideryLettering1 != null 
				&& !panel.initialEmbroideryLettering1.equals(panel.btnEmbroideryLettering.getLetteringLine1() == null ? "" : panel.btnEmbroideryLettering.getLetteringLine1()))
				return true;
			else if(panel.initialEmbroideryLettering2 != null 
				&& !panel.initialEmbroideryLettering2.equals(panel.btnEmbroideryLettering.getLetteringLine2() == null ? "" : panel.btnEmbroideryLettering.getLetteringLine2()))
				return true;
			else if(panel.initialEmbroideryLettering3 != null 
				&& !panel.initialEmbroideryLettering3.equals(panel.btnEmbroideryLettering.getLetteringLine3() == null ? "" : panel.btnEmbroideryLettering.getLetteringLine3()))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the employments whose panel differs from its initial values, in employment order.
	 */
	private ArrayList changedEmployments() 
	{
		ArrayList changedEmployments = new ArrayList();
		ArrayList employments = wearer.getWearerEmployments();
		if (employments != null && employments.size() != 0) 
		{
			Iterator it = employments.iterator();
			int i = 0;
			while (it.hasNext()) 
			{
				// Relies on panels being in the same order as the wearer's employments; panel i
				// belongs to employment i, and fewer panels than employments throws.
				EmploymentPanel panel = (EmploymentPanel) panels.get(i);
				WearerEmployment we = (WearerEmployment) it.next();
				if (checkSomethinChangedOnEmployment(we, panel))
				changedEmployments.add(we);
				i++;
			}
		}
		return changedEmployments;
	}
	
	protected void checkConditionsShowWorkOrders() 
	{
		// Without a stock room the button keeps its current state and the server is not asked.
		if(!hasStockRoom) return;
		long nr = 0;
		try
		{
			// Unsaved wearers (ID 0 or below) are not counted, so the button is disabled for them.
			if(wearer.getID() > 0)			
				nr = ProxyAppServer.getInstance().getGarmentMgr().countWorkOrdersOnWearer(wearer.getID());
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
		// Mode 4 and opening from a unique item always disable the button.
		if (nr > 0 && !calledFromUniqueItem && getMode() != 4)
			btnShowInsetOrders.setEnabled(true);
		else
			btnShowInsetOrders.setEnabled(false);
	}
		
	protected void mapScreenToObject(PersistentObject po) 
	{
		
		// The screen is copied into the object only when mapso is set; otherwise the wearer and
		// employments stay as they are.
		if(!mapso)
			return;
		
        WearerEmployment wearerEmployment = (WearerEmployment)po;
        
        garmentDispenserPanel = null;
        
        if (wearer == null) 
        {
            wearer = new Wearer();
        }
        
        wearer.setWearerNumber(txtWearerNumber.getValue());
        wearer.setFullName(txtFullName.getText());
        wearer.setSearchName(txtSearchName.getText());
        wearer.setEmblemName(txtEmblemName.getText());
        wearer.setFirstName(txtFirstName.getText());
        wearer.setCustomerEmployeeNumber(txtCustomerEmployeeNumber.getText());
        wearer.setDummyForPool(cbDummyForPool.isSelected());
        wearer.setDateActive(dfDateActive.getSQLDate());
        wearer.setDateInactive(dfDateInactive.getSQLDate());
        wearer.setRemark(txtRemark.getText());
        wearer.setCustomer(customer);
        // Any value other than 1 is stored as 'F', including no selection.
        if (btnGroupSex.getSelectedValue() == 1)
            wearer.setSex('M');
        else
        	wearer.setSex('F');
        
        wearer.setFlag((Flag)cmbFlag.getSelectedItem());
        if (wearer.getFlag() != null)
			wearer.setFlagStartDate(dfFlagStartDate.getSQLDate());
		else
			wearer.setFlagStartDate(null);

        // Only name definition 1 lets the user choose the emblem option; otherwise 7 is stored.
        if (ssWearerNameDefinition == 1)
			wearer.setEmblemNameOption(cmbEmblemOption.getSelectedOption());
		else
			wearer.setEmblemNameOption(7);
        
        if(employmentList != null 
        	&& employmentList.size() > 0)
        { 
	        WearerEmployment we = new WearerEmployment();
	        int sequence = 1;
	        Iterator it = employmentList.iterator();
	        int index = 0;
	        while (it.hasNext()) 
	        {
	            we = (WearerEmployment) it.next();
	            // Sequence numbers are 1-based while panels, lockers and the inventory map are
	            // 0-based, so sequence 3 maps to index 2 and inventory key "2".
	            index = we.getSequenceNumber() - 1;
				mapEmployment(index, we, true);
				if(we.getID() < 0) // was nieuw?
				{
					ArrayList a = (ArrayList)inventoryList.get(Integer.toString(index));
					// Only new employments (negative ID) get their inventory lines forced to
					// insert; an empty or missing list is skipped, so an employment without
					// inventory keeps whatever it already had.
					if(a != null 
						&& a.size() > 0)
					{
						Iterator it1 = a.iterator();
						WearerInventory wi = null;
						while(it1.hasNext())
						{
							wi = (WearerInventory)it1.next();
							wi.setDbFlag('I');
						}
						
						we.setWearerInventories(a);
						// wi is the last line from the loop above; its employment's
						// product-conversion lines are merged into this employment and duplicates
						// removed, so repeated saves do not double them.
						if (wi.getWearerEmployment() != null 
							&& wi.getWearerEmployment().getWearerInventoriesForProductConversion() != null 
							&& wi.getWearerEmployment().getWearerInventoriesForProductConversion().size() > 0)
						{
							we.getWearerInventoriesForProductConversion().addAll(wi.getWearerEmployment().getWearerInventoriesForProductConversion());
							we.setWearerInventoriesForProductConversion(ABSUtil.removeDuplicates(we.getWearerInventoriesForProductConversion()));
						}
					}
				}
				else
				{
					// Existing employments take the cached list as is, which may be null when
					// nothing was loaded for this index.
					we.setWearerInventories((ArrayList)inventoryList.get(Integer.toString(index)));
				}
				sequence++;
			}
        }

		wearer.setWearerEmployments(employmentList);
		
        // password veld voor webwearer vullen
        if ((getMode() == 1) && (wearer.isWebWearer()) && (wearer.getPassword() == null || wearer.getPassword().equals(""))) 
        {
			customer = wearer.getCustomer();
			CustomerInternetOptions cio = null;
			try 
			{
				cio = (CustomerInternetOptions)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInternetOptionsForCustomer(customer.getID());
			}
			catch(Exception e)
			{
				ExceptionHandler.handle(e);
			}

			wearer.setPassword(cio != null ? (cio.getWebWearersPassword()!=null ? cio.getWebWearersPassword(): "" ): "");
		}
    }
    
    /**
     * Copies one panel, chosen by its 0-based index, into the employment and sets its sequence
     * number to index + 1.
     */
    public void mapEmployment(int index, WearerEmployment we, boolean addLocker) 
    {		
		EmploymentPanel panel = (EmploymentPanel) panels.get(index);
		// A delivery point is kept only for wearer-uses 3 and 4; other uses clear it.
		if(panel.cmbWearerUses.getSelectedOption() == 3
			|| panel.cmbWearerUses.getSelectedOption() == 4)
        	we.setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem());
        else
            we.setDeliveryPoint(null);

		we.setDistributionPoint((DistributionPoint)panel.cmbDistributionPoint.getSelectedItem());
		if (we.getDistributionPoint() != null)
		{
			we.getDistributionPoint().setDepartment((Department)panel.cmbDepartment.getSelectedItem());
		}
		we.setFlag((Flag)panel.cmbFlagEmpl.getSelectedItem());
		if (we.getFlag() != null)
			we.setFlagStartDate(panel.dfFlagStartDate.getSQLDate());
		else
			we.setFlagStartDate(null);
			
        // With use 2 the dispenser must be selected, since its delivery point is set straight
        // after; this panel is remembered in garmentDispenserPanel.
        if(panel.cmbWearerUses.getSelectedOption() == 2)
        {
        	we.setGarmentDispenser((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem());
        	we.setDispenseCredit(panel.txtDispenseCredit.getIntValue());
        	we.setCardNumber(panel.txtCardNumber.getText());
        	we.getGarmentDispenser().setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem());
        	garmentDispenserPanel = panel;
        }
        else
        {
        	we.setGarmentDispenser(null);	
        }
        	
        if(panel.cmbWearerUses.getSelectedOption() == 4) // deliverypoint main customer
        	we.setMainCustDeliveryPoint((DeliveryPoint)panel.cmbMainCustDeliveryPoint.getSelectedItem());
        
        // Lockers apply only to uses 1 and 4 and when addLocker is set; every other path clears
        // both the locker and the external locker.
        if(addLocker 
        	&& (panel.cmbWearerUses.getSelectedOption() == 1
            || panel.cmbWearerUses.getSelectedOption() == 4))
		{
			if(lockerList.size() > 0)
			{
				// lockerList must hold an entry, possibly null, for each index once it is
				// non-empty, or get(index) throws.
				if(lockerList.get(index) != null)
				{
					we.setLocker((Locker)lockerList.get(index));
					we.getLocker().setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()); 
                    // For main customer type 3 with use 4, an external locker is built from the
                    // locker's dummy external ID.
                    if(customer.getMainCustomerType() == 3 
                        && panel.cmbWearerUses.getSelectedOption() == 4) 
                    {
                        we.setExternalLocker(new Locker(we.getLocker().getDummyExternalLockerID()));
                    }
				}
				else
				{
					we.setLocker(null);
					we.setExternalLocker(null);
				}
			}
			else
			{
				we.setLocker(null);
				we.setExternalLocker(null);
			}
		}
        else
        {
            we.setLocker(null);
            we.setExternalLocker(null);
        }
			
		we.setSequenceNumber((short) (index+1));
		
		we.setWearer(wearer);
        we.setWearerFunction((WearerFunction)panel.cmbWearerFunction.getSelectedItem());
        
        we.setDefaultPrices(panel.txtPrice.getAllPrices());
        we.setActualPrice(panel.txtPrice.getPersistentObject());
        
		// Writes the wearer dates onto the shared wearer, so each mapped employment sets them
		// again to the same values.
		we.getWearer().setDateInactive(dfDateInactive.getSQLDate());
		we.getWearer().setDateActive(dfDateActive.getSQLDate());
		// Kept as -1 when no function is selected.
		prevWearerFuncID = panel.cmbWearerFunction.getSelectedItem() != null ? ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getID() : -1;
		
		if (hasEMBROIDERY)
		{
			we.setEmbroideryLetteringLine1(panel.btnEmbroideryLettering.getLetteringLine1());
			we.setEmbroideryLetteringLine2(panel.btnEmbroideryLettering.getLetteringLine2());
			we.setEmbroideryLetteringLine3(panel.btnEmbroideryLettering.getLetteringLine3());
		}
		
        // Bank and locker are stored as plain strings.
        bankSelected = (String) panel.cmbBank.getSelectedItem();
        lockerSelected = (String) panel.cmbLocker.getSelectedItem();
	}
	
    public void setCustomer(Customer customer)
    {
        // When the customer cannot be reloaded with dispenser and locker data, the given object is
        // used instead; the flags below are read from the given customer.
        if(customer != null)
        {
			try
			{
				this.customer = ProxyAppServer.getInstance().getCustomerMgr().loadCustomerGarmentDispenserAndLockerManagement(customer);
			}
			catch(Exception ex)
			{
				this.customer = customer;
			}
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName(), customer.isDisplayInactive());
            useDispenserObligated = false;
            useGarmentDispenser = customer.isUsesGarmentDispenser();
            lockerManagement = customer.isLockerManagement();
            allowPrice = customer.getGarmentRentSpecification() == 3 
            	|| customer.getGarmentRentSpecification() == 5;
            useUnimat = false;
            useKannegiesserWithAdminNumber = false;
            if(useGarmentDispenser)
            {
            	useDispenserObligated = customer.isUseDispenserObligated();
				// Charge-repairs 3 or 4 means Unimat; 2 with one no-prep-charge day means the
				// admin-number variant; both need a dispenser.
				useUnimat = customer.getChargeRepairs() >= 0 && (customer.getChargeRepairs() == 3 || customer.getChargeRepairs() == 4);
				useKannegiesserWithAdminNumber = customer.getChargeRepairs() == 2
					&& customer.getDaysNoPrepCharge() == 1;
            }
            
			lockerManagementObligated = false;
			if(lockerManagement)
			{
				lockerManagementObligated = this.customer.isUseLockerObligated();
			}
			
			// The employee number is required only when the dispenser is used with Unimat or the
			// admin-number variant.
			txtCustomerEmployeeNumber.setNotNull(useGarmentDispenser && (useUnimat || useKannegiesserWithAdminNumber));

        	if (this.customer != null)
        	{
	        	// Cached department, cost center, function and delivery point lists are dropped
	        	// only when the customer ID changes, so the same customer reuses them.
	        	if (this.customer.getID() != prevCustomer)
	        	{
					dataDep = null;
					dataCC = null;
					dataWF = null;
					dataDelp = null;

					prevCustomer = this.customer.getID();
	        	}
        	}

        }
        else
        {
			txtCustomer.setText("");            
            useDispenserObligated = false;
            useGarmentDispenser = false;
            lockerManagement = false;
            allowPrice = false;
            lockerManagementObligated = false;
            useUnimat = false;
            useKannegiesserWithAdminNumber = false;
        }
    }

	@Override
	public PersistentObject load(long oID) throws Exception
	{
        long t = System.currentTimeMillis();
        WearerEmployment we = ProxyAppServer.getInstance().getGarmentMgr().getDetailWearerEmployment(oID);
        // Sequence 0 is treated like 1 so the current index is never negative.
        currentSeq = we.getSequenceNumber() - 1;
        if (currentSeq == -1)
        	currentSeq = 0;
        wearerInventoryTable.setCurrentSequence(currentSeq);
        
        // selectedSeq is set only when opened from a WearerDialog and is otherwise left unchanged.
        if (getParentDataEntryForm() instanceof WearerDialog)
        	selectedSeq = ((WearerDialog)getParentDataEntryForm()).getTableModel().getIndexOf(we.getID());
        
        wearer = we.getWearer();
		
		if (we.getWearerFunction() != null)
		{
			WearerFunction wf = (WearerFunction)ProxyAppServer.getInstance().getGarmentMgr().getWearerFunctionInventoryAndPrice(we.getWearerFunction().getID());
			setStandardInventoriesList(wf.getDefaultInventories());
		}
		
		t = System.currentTimeMillis();
		try
		{
			if (wearer.getCustomer() != null)
			{
				setCustomer(wearer.getCustomer());
			}
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}
		
		// enable/disable buttons depending on the inactive date
		if (!calledFromUniqueItem)
		{
			// Assumes the wearer always has an inactive date; an open-ended wearer carries the
			// maximum date.
			if(wearer.getDateInactive().before(currentDate))
				enableButtonsForDateInactive(false);
			else
				enableButtonsForDateInactive(true);
		}
		
		return we;
	}
}
