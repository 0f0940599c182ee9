package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Class that represents a JWearer form
 * which extends from JABSPresentationObject, which is a standard form.
 * 
 */
public class JWearer extends JABSPresentationObject implements ABSProcessListener	
{
	ABSResourceBundle res;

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
		
	//Initial wearer textfields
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
	private int initialEmployments;

	private FlagComboBox cmbFlag;
	private JABSButton btnShowAllGarments;
	private JABSButton btnShowInsetOrders;
	private JABSButton btnBudgetInfo;
	private JABSButton btnWebSettings;
	AbstractAction actionBudget;
	
	protected WearerInventoryTable wearerInventoryTable;
	protected JTabbedPane employmentPanel;
		
	private int no = 1;
	private int currentSeq = 0;
	
	private Customer customer;
		
	protected Wearer wearer = null;
	public Date currentDate;
	
	private ArrayList emplID;
	protected ArrayList employmentList; // list vocabulary is wrong - actually contains wearer employments!
	private HashMap inventoryList;
	private HashMap<String, ArrayList<?>> stdInventoryList;
	private int defaultWearerNr;
	private ArrayList lockerList;
	private boolean lockerManagement = false;
	private boolean lockerManagementObligated = false;
	private boolean allowPrice = false;
	private boolean changeTab = false;
	private boolean mapobjtoscreen = false;
	private boolean showGarments = false;
	
	private boolean hasEMBROIDERY;
	
	protected ArrayList panels;
		
	boolean enableWearerFunction;
	String prevName;
	String prevCardNumber;
	String prevWearerFunction;
	String prevFirstName;
	int prevDispenseCredit;
	long prevDeptNumber;
	char prevWearerSex;
	Date prevDateInactive;
	Date prevDateActive;
	
	boolean calledFromUniqueItem = false;
	boolean hasWearerGarmentsBudget;
	
	private long prevWearerFuncID= -1;
	
	
	private boolean prevAddMode = false; 
	private String bankSelected;
	
	String prevGarmentDispenser;
		
	ArrayList dataDep = null;
    ArrayList dataCC = null;
    ArrayList dataWF = null;
    ArrayList dataDelp = null;
    
	private boolean useBklInternet;
	private boolean useWearerWeb;
	private int ssWearerNameDefinition;
	private int ssEmblemNameDefinition;
	private JABSOptionsComboBox cmbEmblemOption;
	
	private boolean isDefaultValue;
	boolean somethingChangedOnLoading = false;
	/**
	 * Fills the form from the wearer held in this form, not from the po argument; po is only
	 * checked for null. Order matters: the tabs are reset first, then the shared combo data is
	 * loaded, then either the add-mode defaults or one tab per stored employment are built. The
	 * snapshot of initial values is taken last, after every field is filled.
	 */
	protected void mapObjectToScreen(PersistentObject po)
	{
		// modes: 1 add, 2 modify, 3 view, 4 duplicate
		if (((!calledFromUniqueItem && getMode() == 3) && getAccessLevel() != 1) || po == null)
		{
			return;
		}
		
		cmbEmblemOption.setEnabled(isDefaultValue);		
		
		if(getMode() == 1 || getMode() == 4)
		{
			cmbEmblemOption.setSelectedOption(ssEmblemNameDefinition);
		}
		txtEmblemName.setEnabled((ssWearerNameDefinition==0) || (ssEmblemNameDefinition == 7) || isDefaultValue);
		if(getMode() != 2)
		{
			calculateEmblem();
		}
		prevName = "";
		prevCardNumber = null;
		prevWearerFunction = null;
		prevDeptNumber = 0;
		prevDateInactive = null;
		prevDateActive = null;
		prevDispenseCredit = -1;
		prevFirstName = "";
		prevGarmentDispenser = "";
		prevWearerSex = 'M';	
		somethingChangedOnLoading = false;

		// Empty table
		wearerInventoryTable.clearTable();
	
		if( (calledFromUniqueItem || getMode() == 1 || getMode() == 4))
		{
			btnShowAllGarments.setEnabled(false);
			btnShowInsetOrders.setEnabled(false);
		}
		else
		{
			btnShowAllGarments.setEnabled(true);
			btnShowInsetOrders.setEnabled(true);
		}

		// Without a customer the method stops after only clearing the table and setting the
		// buttons. Everything below reads the customer without a null check.
		if(this.customer == null)
		{
			return;
		}
		
		// A wearer function is required when the rent specification is 6 or the customer's
		// dispenser interface type is 6. This flag sets the not-null rule on every panel's
		// function combo.
		boolean weForWalkAndCloset = getGarmentDispenserInterfaceTypeForCustomer(customer.getID()) == 6;
		
		if(customer.getGarmentRentSpecification() == 6 || weForWalkAndCloset)
		{
			enableWearerFunction = true;
		}
		else
		{
			enableWearerFunction = false;
		}
		
		refreshPanels(panels.size());
		reinitializePanels(panels.size());
		Iterator it2 = panels.iterator();
		while(it2.hasNext())
		{
			EmploymentPanel epanel = (EmploymentPanel) it2.next();
			epanel.cmbWearerFunction.setNotNull(enableWearerFunction); 
		}
		mapobjtoscreen = true;
		showGarments = false;
		if( wearer == null )
		{
			wearer = new Wearer();				
		}
		else
		{
        	if(this.getMode() == 1 ||
        	   this.getMode() == 4)
        	{
        		wearer.setID(-1);
        	}
		}
		
		// Update View
		if( getMode() != 1 )
		{
			dfDateActive.setDate(wearer.getDateActive());
			dfDateInactive.setDate(wearer.getDateInactive());
		    checkDateInactive();
		}
		int tabs = employmentPanel.getTabCount();
		
		try
		{
			// Every tab except the first is removed. The tabs for later employments are added
			// again in the loop over the wearer's employments.
			while (tabs > 1)
			{
				employmentPanel.removeTabAt(tabs - 1);
				tabs--;			
			}
			
			if (((WearerDialog) getParentDataEntryForm()).isUsingNavigationButtons)
			{
				((WearerDialog) getParentDataEntryForm()).isUsingNavigationButtons = false; 
			}				
		}
		catch(Exception ex) {}		
		
		int compNo = employmentPanel.getComponentCount();
		try
		{
			// Leftover child components past the first are removed too, so the pane holds only the
			// first panel before the tabs are rebuilt.
			while (compNo > 1)
			{
				employmentPanel.remove(employmentPanel.getComponent(compNo - 1));
				compNo--;
			}
		}
		catch(Exception ex) {}		
		
		changeTab = false;
	
     	EmploymentPanel ePanel =  (EmploymentPanel) panels.get(0);
					
		// customer was already checked for null above, so the wearer's customer is never used
		// here.
		long custID = customer != null ? customer.getID() : wearer.getCustomer().getID();
		Iterator its = panels.iterator();

		repopulateCombos(false);
		while(its.hasNext())
		{
			EmploymentPanel panel = (EmploymentPanel)its.next();
			
			// The department, cost center, function and delivery point lists are loaded from the
			// server only for the first panel. Later panels share the same arrays. The cache is
			// never cleared here, so they keep the data of the first customer loaded.
			if (dataDep == null)
			{
				panel.cmbDepartment.refresh(custID,true);
				dataDep = ((IABSTableModel)panel.cmbDepartment.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbDepartment.getModel()).setDataArray(dataDep);
			}

			if (dataCC == null)
			{
				panel.cmbCostCenter.refresh(custID);
				dataCC =  ((IABSTableModel)panel.cmbCostCenter.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbCostCenter.getModel()).setDataArray(dataCC);
			}

			if (dataWF == null)
			{
				panel.cmbWearerFunction.refresh(custID);
				dataWF = ((IABSTableModel)panel.cmbWearerFunction.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbWearerFunction.getModel()).setDataArray(dataWF);
			}

			if (dataDelp == null)
			{
				panel.cmbDeliveryPoint.refresh(custID);
				dataDelp = ((IABSTableModel)panel.cmbDeliveryPoint.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbDeliveryPoint.getModel()).setDataArray(dataDelp);
			}
		}
				
			if( this.getMode() == 1 )
			{
		        cmbFlag.removeAutoFlags();
				btnGroupSex.setSelectedValue(1);				
				dfFlagStartDate.setEnabled(false);
				dfFlagStartDate.setDate(null);
				
				if(ePanel.cmbDepartment.getItemCount() > 1)
				{
					ePanel.cmbDepartment.refreshExtraObjectAndSelect(null);
				}
				ePanel.cmbDistributionPoint.removeAllItems();
				ePanel.cmbDistributionPoint.refreshExtraObjectAndSelect(null);
								
				if(ePanel.cmbDepartment.getItemCount() == 1)
				{
					ePanel.cmbDistributionPoint.refresh( ((Department)ePanel.cmbDepartment.getSelectedItem()).getID());
				}
				
				if(ePanel.cmbDeliveryPoint.getItemCount() == 1)
				{
					ePanel.cmbDeliveryPoint.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbDeliveryPoint.setSelectedItem(null);
				}
				ePanel.cmbMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && ePanel.cmbWearerUses.getSelectedOption() == 4);
				ePanel.cmbMainCustDeliveryPoint.setEnabled(false);
				ePanel.lblMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && ePanel.cmbWearerUses.getSelectedOption() == 4);
				if(customer.getMainCustomerType() == 3)
				{
					if(ePanel.cmbDeliveryPoint.getSelectedItem() != null)
					{	
						ePanel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint(((DeliveryPoint)ePanel.cmbDeliveryPoint.getSelectedItem()).getID());
					}
					else
					{
						ePanel.cmbMainCustDeliveryPoint.removeAllItems();
						ePanel.cmbMainCustDeliveryPoint.setSelectedItem(null);
						ePanel.cmbBank.removeAllItems();
					}
				}
				
				if(ePanel.cmbMainCustDeliveryPoint.getItemCount() == 1)
				{
					ePanel.cmbMainCustDeliveryPoint.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbMainCustDeliveryPoint.setSelectedItem(null);
				}
				
				if(ePanel.cmbCostCenter.getItemCount() == 1)
				{
					ePanel.cmbCostCenter.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbCostCenter.setSelectedItem(null);
				}
				ePanel.cmbWearerFunction.setSelectedNullItem();
				
				if(ePanel.cmbWearerFunction.getItemCount() == 0)
				{
					ePanel.cmbWearerFunction.setEnabled(enableWearerFunction);
				}
				else
				{
					ePanel.cmbWearerFunction.setEnabled(true);
				}
				ePanel.cmbGarmentDispenser.refresh(customer.getID());
				if(ePanel.cmbGarmentDispenser.getItemCount() == 0)
				{
					ePanel.cmbGarmentDispenser.setEnabled(false);
				}
				else
				{
					ePanel.cmbGarmentDispenser.setEnabled(true);
				}
				if(ePanel.cmbGarmentDispenser.getItemCount() > 1)
				{
					ePanel.cmbGarmentDispenser.setSelectedItem(null);
				}
				
				ePanel.txtDispenseCredit.setIntValue(1);
				ePanel.txtCardNumber.setText(null);
				ePanel.cmbLocker.removeAllItems();
				ePanel.cmbLocker.setSelectedItem(null);
				((JTextField)ePanel.cmbLocker.getEditor().getEditorComponent()).setText(null);
				if(customer.getMainCustomerType() != 3)
				{
					
					ePanel.cmbBank.refresh(customer.getID(), !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{
						ePanel.cmbLocker.refresh(customer.getID(), (String)ePanel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
					}
				}
				else
				{
					ePanel.cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{
						ePanel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)ePanel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
					}
				}

				
				ePanel.cmbFlagEmpl.setSelectedItem(null);
				ePanel.dfFlagStartDate.setEnabled(false);
				ePanel.dfFlagStartDate.setDate(null);				
				refreshDeliveryGroup(ePanel, 0);
				
				// 1 proposes the first free wearer number and 2 the current maximum. If the server
				// fails the value stays 1, and a result of 0 is also turned into 1, so the field
				// is never left at 0 in these modes.
				if(this.defaultWearerNr == 1)// first free 
				{
					long no = 1;
					try
					{
						no = ProxyAppServer.getInstance().getGarmentMgr().getFirstFreeWearerNumber(customer.getID());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					if(no == 0) no = 1;
					txtWearerNumber.setValue(no);
				}
				else if(this.defaultWearerNr == 2)
				{
					long no = 1;
					try
					{
						no = ProxyAppServer.getInstance().getGarmentMgr().getMaxWearerNumber(customer.getID());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					if(no == 0) no = 1;
					txtWearerNumber.setValue(no);
				}
				else
				{
					txtWearerNumber.setText(null);
				}
				
				txtWearerNumber.setEnabled(true);
				txtFullName.setText("");
				txtSearchName.setText("");
				txtCustomerEmployeeNumber.setText("");
				txtEmblemName.setText("");
				txtFirstName.setText("");
				txtRemark.setText("");
				dfDateActive.setDate(currentDate);
				dfDateInactive.setDate(null);
				if(isAddMode())
				{
					dfDateInactive.setBackground(Color.white);
				}
				cmbFlag.setSelectedItem(null);
				cbDummyForPool.setSelected(false);
				cbDummyForPool.setEnabled(true);
				disableFlag();
				// A new wearer starts with exactly one employment: sequence 1, flagged 'I' for
				// insert, at index 0 of the list.
				WearerEmployment we = new WearerEmployment();
				we.setDbFlag('I');
				we.setSequenceNumber((short)1);
				we.setWearer(wearer);
				
				if(employmentList == null)
				{
					employmentList = new ArrayList(5);
				}
				else
				{
					employmentList.clear();
				}
				if(lockerList == null)
				{
					lockerList = new ArrayList(5);
				}
				else
				{
					lockerList.clear();
				}
				if(inventoryList == null)
				{
					inventoryList = new HashMap(5);
				}
				else
				{
					inventoryList.clear();
				}
				if(stdInventoryList == null)
				{
					stdInventoryList = new HashMap(5);
				}
				else
				{
					stdInventoryList.clear();
				}
			
				wearerInventoryTable.clearInventory();
				if(emplID != null)
				emplID.clear();
				else emplID = new ArrayList(5);
				employmentList.add(0, we);
				// This assigns the field no, since the local no from the branches above is out of
				// scope here.
				no = 1;
				ePanel.txtPrice.setCustomer(customer);
				ePanel.txtPrice.refresh(we.getActualPrice(),we.getDefaultPrices());
				ePanel.txtPrice.setParentPO(we);
				ePanel.txtPrice.setMode(1);
				if(allowPrice)
				{
					ePanel.txtPrice.setVisible(true);
					ePanel.lblPrice.setVisible(true);
				}
				else
				{
					ePanel.txtPrice.setVisible(false);
					ePanel.lblPrice.setVisible(false);
				}
					
					ePanel.disableFlag();
				
					wearerInventoryTable.clearTable();
					if(ePanel.cmbWearerFunction.getSelectedItem() != null)
					{
						wearerInventoryTable.btnWizard.setEnabled(enableWizard(currentSeq));
						wearerInventoryTable.setShowWizardButton(enableWizard(currentSeq));
					}
				wearerInventoryTable.clearInventory();
				
				wearerInventoryTable.setShowOnly(false);
				wearerInventoryTable.setWearerMode(-1);
				currentSeq = 0;

				mapobjtoscreen = false;
				setSearchName();
				prevWearerFuncID = -1;
				
				if(hasEMBROIDERY)
				{
					ePanel.btnEmbroideryLettering.setWearer(wearer);
					ePanel.btnEmbroideryLettering.setCustomer(customer);
					ePanel.btnEmbroideryLettering.setLetteringLine1(null);
					ePanel.btnEmbroideryLettering.setLetteringLine2(null);
					ePanel.btnEmbroideryLettering.setLetteringLine3(null);
				}
				if(ePanel.cmbDeliveryPoint.getItemCount() == 1)
				{
					ePanel.cmbDeliveryPoint.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbDeliveryPoint.setSelectedItem(null);
				}
			}			
			 		
			if(getMode() == 4)
			{
				wearerInventoryTable.setShowOnly(false);
				wearerInventoryTable.setMode(4);
				wearerInventoryTable.setWearerMode(4);
			}
			else
			{
				wearerInventoryTable.setShowOnly(true);
				wearerInventoryTable.setWearerMode(-1);
			}
			if( getMode() != 1 )
			{
				txtWearerNumber.setValue(wearer.getWearerNumber());
				
		
				prevName = wearer.getFullName();
				prevFirstName = wearer.getFirstName();
				wearer.setPrevCustomerEmployeeNumber(wearer.getCustomerEmployeeNumber());
				txtFullName.setText(wearer.getFullName());
				txtSearchName.setText(wearer.getSearchName());
				txtFirstName.setText(wearer.getFirstName());
				txtEmblemName.setText(wearer.getEmblemName());
				txtCustomerEmployeeNumber.setText(wearer.getCustomerEmployeeNumber());
				cbDummyForPool.setSelected(wearer.isDummyForPool());
				txtRemark.setText(wearer.getRemark());
				cmbEmblemOption.setSelectedOption(wearer.getEmblemNameOption()> 0 ? wearer.getEmblemNameOption() : ssEmblemNameDefinition);
				
				if(customer.getMainCustomerType() != 3)
				{
					ePanel.cmbBank.refresh(customer.getID(), !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{						
						ePanel.bankSelected();
					}
				}
				else
				{
					ePanel.cmbBank.refresh(customer.getSortCustomer().getID(),  !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{
						ePanel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)ePanel.cmbBank.getSelectedItem(), !lockerManagement, 0L);		
					}
				}
				
			}
		
			prevDateActive = wearer.getDateActive();
			prevDateInactive = wearer.getDateInactive();
			// Ask dfDateInactive for its date only if it can return a non-null date even when
			// empty. In add mode the date is set to null just above.
			if ((dfDateInactive.getSQLDate().before(currentDate)) && !calledFromUniqueItem) {
				enableButtonsForDateInactive(false);
				wearerInventoryTable.changeModifyBtnTOViewBtn(true);
			} else if (dfDateInactive.getSQLDate().after(currentDate)) {				 
				wearerInventoryTable.changeModifyBtnTOViewBtn(false);
			}
			// if view
			if(getMode() == 3) {
				wearerInventoryTable.changeModifyBtnTOViewBtn(true);
			}

			if (!isAddMode()) {
				if (wearer.getSex() == 'M') {
					btnGroupSex.setSelectedValue(1);
				} else {
					btnGroupSex.setSelectedValue(2);
				}
			}
			
			cmbFlag.removeAutoFlags();
			if(wearer.getFlag() != null && !isAddMode())
			{
				cmbFlag.setSelectedItem(wearer.getFlag());
				if(wearer.getFlag().isAutoFlag() && getMode() != 4)
				{
					ArrayList cmbFlagList = ((POCodeMLDescriptionTableModel)cmbFlag.getModel()).getDataArray();
					if(! cmbFlagList.contains(wearer.getFlag()))
					{
						((POCodeMLDescriptionTableModel)cmbFlag.getModel()).addObject(wearer.getFlag());						
					}				
					cmbFlag.setSelectedItem(wearer.getFlag());
				}
			}
			else
			{
				cmbFlag.setSelectedItem(null);
			}				
			
			if(wearer.getFlagStartDate() != null && !isAddMode() && !isDuplicateMode())
			{
				dfFlagStartDate.setDate(wearer.getFlagStartDate());
			}
			else
			{
				dfFlagStartDate.setDate(null);
			}
				
			disableFlag();
			
			if(wearer.getFlagStartDate() != null && !isAddMode())
			{
				dfFlagStartDate.setEnabled(true);
			}
			else
			{
				dfFlagStartDate.setEnabled(false);
			}
			
			if(getMode() != 1)
			{
				ArrayList employments = wearer.getWearerEmployments();
				
				if(employmentList != null)
				{
					employmentList.clear();
				}
				if(lockerList == null)
				{
					lockerList = new ArrayList(5);
				}
				else
				{
					lockerList.clear();
				}
				if(inventoryList != null)
				{
					inventoryList.clear();
				}
				if(stdInventoryList != null)
				{
					stdInventoryList.clear();
				}
				wearerInventoryTable.clearInventory();
				
				if(emplID != null)
				{
					emplID.clear();
				}
				
				boolean hasGarmentDispenser = false;

				if(employments != null && employments.size() != 0)
				{
					no = 0;
					
					// employmentList now refers to the wearer's own list, not a copy, so later
					// edits in the form act on the wearer's employments directly.
					employmentList = employments;
					Iterator it = employments.iterator();
					WearerEmployment we = new WearerEmployment();
					// At most panels.size() employments are shown; any further ones in the list
					// get no tab. The switch below only labels tabs 2 to 5, so a sixth panel would
					// be added without a tab.
					while(it.hasNext() && no < panels.size())
					{
						++no;
						we = (WearerEmployment)it.next();
						we.setWearer(wearer);
						// Loaded employments are flagged 'U', while the new one in add mode is
						// flagged 'I'.
						we.setDbFlag('U');
						// emplID holds the IDs in tab order, from index 0. It is filled only in
						// modes other than add.
						emplID.add(no-1, Long.valueOf(we.getID()));
						EmploymentPanel panel = ePanel; 
						if(no>1)
						{
							panel = (EmploymentPanel)panels.get(no-1);
							panel.setNoOfTab(no-1);
							switch (no)
							{
								case 2:
									employmentPanel.addTab(res.getString("Employment_2"), panel);break;
								case 3:
									employmentPanel.addTab(res.getString("Employment_3"), panel);break;
								case 4:
									employmentPanel.addTab(res.getString("Employment_4"), panel);break;
								case 5:
									employmentPanel.addTab(res.getString("Employment_5"), panel);break;
							}
						}
						((EmploymentPanel)panels.get(no-1)).initialDepID = we.getDistributionPoint().getDepartment().getID();
						((EmploymentPanel)panels.get(no-1)).initialDistributionPointID = we.getDistributionPoint().getID();
						((EmploymentPanel)panels.get(no-1)).initialCostCenterID = we.getDistributionPoint().getCostCenter() != null ? we.getDistributionPoint().getCostCenter().getID() : we.getDistributionPoint().getDepartment().getCostCenter().getID();
						((EmploymentPanel)panels.get(no-1)).initialWearerFunctionID = we.getWearerFunction() != null ? we.getWearerFunction().getID() : -1;
						((EmploymentPanel)panels.get(no-1)).initialBank = we.getLocker() != null ? we.getLocker().getBank() : null;
						((EmploymentPanel)panels.get(no-1)).initialLocker = we.getLocker() != null ? we.getLocker().getLocker() : null;
						((EmploymentPanel)panels.get(no-1)).initialGarmentDispenserID = we.getGarmentDispenser() != null ? we.getGarmentDispenser().getID() : -1;
						((EmploymentPanel)panels.get(no-1)).initialDispencerCredit = we.getDispenseCredit();
						((EmploymentPanel)panels.get(no-1)).initialCardNumber = we.getCardNumber() == null ? "" : we.getCardNumber();
						((EmploymentPanel)panels.get(no-1)).initialDeliveryPointID = we.getDeliveryPoint() != null ? we.getDeliveryPoint().getID() :
																						we.getDistributionPoint().getDeliveryPoint() != null ? we.getDistributionPoint().getDeliveryPoint().getID() :
																						we.getLocker() != null ? we.getLocker().getDeliveryPoint().getID() :
																						we.getGarmentDispenser() != null ? we.getGarmentDispenser().getDeliveryPoint().getID() : -1;
						((EmploymentPanel)panels.get(no-1)).prevDelPointId = ((EmploymentPanel)panels.get(no-1)).initialDeliveryPointID;
						// wearer uses: 1 locker, 2 garment dispenser, 3 delivery point
						((EmploymentPanel)panels.get(no-1)).initialWearerUses = we.getLocker()!=null ? 1 :
																						we.getGarmentDispenser()!= null? 2 :
																						3;
						if(hasEMBROIDERY)
						{
							((EmploymentPanel)panels.get(no-1)).initialEmbroideryLettering1 = we.getEmbroideryLetteringLine1() == null ? "" : we.getEmbroideryLetteringLine1();
							((EmploymentPanel)panels.get(no-1)).initialEmbroideryLettering2 = we.getEmbroideryLetteringLine2() == null ? "" : we.getEmbroideryLetteringLine2();
							((EmploymentPanel)panels.get(no-1)).initialEmbroideryLettering3 = we.getEmbroideryLetteringLine3() == null ? "" : we.getEmbroideryLetteringLine3();
						}
						
				        if(wearer.getCustomer() != null)
						{	
				            panel.setInitialGarmentDispenser(null);
				            	
				            if (panel.cmbDeliveryPoint.getItemCount() == 1)
				            	panel.cmbDeliveryPoint.setSelectedIndex(0);
				            
							panel.cmbGarmentDispenser.refresh(wearer.getCustomer().getID());
							
							if(panel.cmbGarmentDispenser.getItemCount() == 0)
							{
								panel.cmbGarmentDispenser.setEnabled(false);
							}
							else
							{
								panel.cmbGarmentDispenser.setEnabled(!wearer.isDummyForPool() || !we.isExistUniqueItemNonPool());
							}
							
							if(panel.cmbWearerFunction.getItemCount() == 0)
							{
								panel.cmbWearerFunction.setEnabled(enableWearerFunction);
							}
							else
							{
								panel.cmbWearerFunction.setEnabled(true);
							}
															
							if(we.getDistributionPoint() != null)
							{
								panel.cmbDepartment.refreshExtraObjectAndSelect(we.getDistributionPoint().getDepartment());
								if (we.getDistributionPoint().getDepartment() != null)
								{
									panel.cmbDistributionPoint.refresh(we.getDistributionPoint().getDepartment().getID());
								}
								panel.cmbDistributionPoint.refreshExtraObjectAndSelect(we.getDistributionPoint());
							}
							else
							{
								panel.cmbDepartment.refreshExtraObjectAndSelect(null);
								panel.cmbDistributionPoint.refreshExtraObjectAndSelect(null);		
							}
							if(we.getWearerFunction() != null)
							{
								panel.cmbWearerFunction.setSelectedItem(we.getWearerFunction());
								wearerInventoryTable.setShowWizardButton(true); 
							}
							else
							{
								panel.cmbWearerFunction.setSelectedItem(null);
								wearerInventoryTable.setShowWizardButton(false);
							}
														
							if(we.getFlag() != null)
							{
								panel.cmbFlagEmpl.setSelectedItem(we.getFlag());
							}
							else
							{
								panel.cmbFlagEmpl.setSelectedItem(null);
							}
							panel.cmbFlagEmpl.setEnabled(true);
							panel.dfFlagStartDate.setDate(we.getFlagStartDate());
							panel.disableFlag();
							
							if(we.getFlagStartDate() == null)
							{
								panel.dfFlagStartDate.setEnabled(false);
							}
							else
							{
								panel.dfFlagStartDate.setEnabled(true);
							}
							
							refreshDeliveryGroup(panel, no-1);
																				
							// An employment counts as using a locker only when it has a locker and
							// no external locker. One with an external locker is handled in the
							// main customer type 3 branch below.
							if(we.getLocker() != null && we.getExternalLocker() == null)
							{
								panel.cmbWearerUses.setSelectedOption(1);
								if(we.getLocker() != null)
								{
									panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getLocker().getDeliveryPoint());
								}
								setDeliveryGroup(panel, no, 1);
								String bank = we.getLocker().getBank();
								// A null bank is turned into a single space so that the bank combo
								// can still select an entry for it.
								if(bank == null) bank = " ";
								panel.cmbBank.setSelectedItem(bank);
								if(panel.cmbBank.getSelectedItem() != null)
								{
									bank = (String)panel.cmbBank.getSelectedItem();						
									panel.bankSelected();
									panel.cmbLocker.refreshAndSelectExtraObj(we.getLocker().getLocker());
								}
							}
							else
							{
								panel.cmbLocker.removeAllItems();
								((JTextField)panel.cmbLocker.getEditor().getEditorComponent()).setText(null);
								if(customer.getMainCustomerType() != 3)
								{
									panel.cmbBank.refresh(wearer.getCustomer().getID(), wearer.getID(), !lockerManagement, 0L);
								}
								else
								{
									panel.cmbBank.removeAllItems();
								}
								panel.cmbBank.setSelectedItem(null);
								panel.cmbLocker.setSelectedItem(null);
								((JTextField)panel.cmbLocker.getEditor().getEditorComponent()).setText(null);
							}
							// main customer type 3: sorting customer
							int mainCustomerType = customer.getMainCustomerType();
							final Customer cust = this.customer;
							if(mainCustomerType == 3)
							{
								if(this.getMode() == 1)
								{
									panel.cmbWearerUses.setSelectedOption(4);
								}
								else
								{
									if(we.getLocker() != null)
									{
										panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getLocker().getDeliveryPoint());
									}
									panel.cmbWearerUses.setSelectedOption(we.getLocker() != null && we.getExternalLocker() == null? 1 : 4 );
									if(we.getExternalLocker() != null)
									{
										panel.cmbBank.refreshAndSelectExtraObj(we.getExternalLocker().getBank());
										panel.cmbLocker.refreshAndSelectExtraObj(we.getExternalLocker().getLocker());
										panel.cmbLocker.setSelectedItem(we.getExternalLocker().getLocker());
									}
								}
								setDeliveryGroup(panel, no,  we.getLocker()!=null && we.getExternalLocker() == null? 1 : 4);
							}
								// This check runs for every employment, not only when the main
								// customer type is 3. A garment dispenser overrides the
								// wearer-uses option set above; a delivery point set afterwards
								// overrides it again.
								if(we.getGarmentDispenser() != null)
									{
										panel.cmbWearerUses.setSelectedOption(2);
										if(we.getGarmentDispenser() != null)
										{
											panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getGarmentDispenser().getDeliveryPoint());
										}
										setDeliveryGroup(panel, no,  2);
										
										panel.cmbGarmentDispenser.setSelectedItem(we.getGarmentDispenser());
										if(panel.cmbDepartment.getSelectedItem() != null)
										{
											prevDeptNumber = ((Department)panel.cmbDepartment.getSelectedItem()).getNumber();
										}
										prevCardNumber = we.getCardNumber();
										prevDispenseCredit = we.getDispenseCredit();
										if (panel.cmbGarmentDispenser.getSelectedItem() != null)
											prevGarmentDispenser =  ((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem()).getCode();
										else
											prevGarmentDispenser = "";
										we.setPrevGarmentDispenser((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem());
										if (panel.cmbWearerFunction.getSelectedItem() != null)
											prevWearerFunction =  ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getCode();
										else
											prevWearerFunction = "";	
										hasGarmentDispenser = true;
										if(btnGroupSex.getSelectedValue() == 1)
										{
											prevWearerSex = 'M';
										}
										else
										{
											prevWearerSex = 'F';
										}
										panel.setInitialGarmentDispenser(we.getGarmentDispenser());
									}
									else
									{
										panel.cmbGarmentDispenser.setSelectedItem(null);
									}
								
									if(we.getDeliveryPoint() != null)
									{
										panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getDeliveryPoint());
										// When locker management is obligated, a bare delivery
										// point is not kept as the wearer-uses choice. The bank
										// and locker are cleared, and somethingChangedOnLoading
										// marks the record as changed before the user edits
										// anything.
										if(!lockerManagementObligated)
										{
										panel.cmbWearerUses.setSelectedOption(3);
										setDeliveryGroup(panel, no,  3);
										}
										else 
										{
											panel.cmbBank.refresh(customer.getID(), wearer.getID(), !lockerManagement, we.getDeliveryPoint().getID());
											panel.cmbBank.setSelectedItem(null);
											panel.cmbLocker.setSelectedItem(null);
											somethingChangedOnLoading=true;
										}
									}
									panel.cmbMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
									panel.lblMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
									panel.cmbMainCustDeliveryPoint.setEnabled(false);
									if(customer.getMainCustomerType() == 3)
									{
										if(getMode() == 2)
										{
											if(we.getLocker() != null)
											{
												panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getLocker().getDeliveryPoint());
											}
											if(panel.cmbDeliveryPoint.getSelectedItem() != null)
											{	
												panel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint(((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()).getID());
												panel.cmbMainCustDeliveryPoint.setSelectedIndex(0);
								
											}										
											else
											{
												panel.cmbMainCustDeliveryPoint.removeAllItems();
												panel.cmbMainCustDeliveryPoint.setSelectedItem(null);												
											}
											
											if(we.getLocker() != null)
											{
												panel.cmbBank.setSelectedItem(we.getLocker().getBank());
												panel.cmbLocker.setSelectedItem(we.getLocker().getLocker());
											}
											else
											{
												panel.cmbBank.setSelectedItem(null);
												panel.cmbLocker.setSelectedItem(null);
											}
											
											// Because && binds tighter than ||, the locker option
											// stays visible either when the employment has an
											// internal locker plus a main-customer delivery point,
											// or when it has no main-customer delivery point at
											// all.
											if((we.getLocker() != null && we.getExternalLocker() == null) && (we.getMainCustDeliveryPoint() != null) && (customer.getMainCustomerType() == 3) ||
													(we.getMainCustDeliveryPoint() == null && customer.getMainCustomerType() == 3))
											{
												panel.cmbWearerUses.setOptionVisible(1, true);
											}
											else
												panel.cmbWearerUses.setOptionVisible(1, false);
											
											
											if(we.getLocker() != null && we.getExternalLocker() == null)
											{
												panel.cmbLocker.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);
												panel.cmbBank.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);												
											}
											
											if(we.getExternalLocker() != null)											
											{												
												panel.cmbBank.refreshAndSelectExtraObj(we.getExternalLocker().getBank());
												panel.cmbLocker.refreshAndSelectExtraObj(we.getExternalLocker().getLocker());
											}
										}
										panel.prevWearerUsesOption = panel.cmbWearerUses.getSelectedOption();
									}
									panel.fillCostCenter();
									
									panel.txtCardNumber.setText(we.getCardNumber());
									panel.txtDispenseCredit.setIntValue(we.getDispenseCredit());
									
									panel.txtPrice.setParentPO(we);
									panel.txtPrice.setMode(2);
									panel.txtPrice.setCustomer(customer);
									panel.txtPrice.refresh();
									if(allowPrice)
									{
										panel.txtPrice.setVisible(true);
										panel.lblPrice.setVisible(true);
									}
									else
									{
										panel.txtPrice.setVisible(false);
										panel.lblPrice.setVisible(false);
									}
									// Access level 1 makes every employment field read-only.
									// Together with the check at the top, this is also the only
									// view-mode case that gets filled in.
									if(getAccessLevel() == 1  )
									{
										panel.cmbWearerFunction.setEnabled(false);
										panel.cmbGarmentDispenser.setEnabled(false);
										panel.txtDispenseCredit.setEnabled(false);
										panel.cmbWearerUses.setEnabled(false);										
										panel.cmbBank.setEnabled(false);
										panel.cmbLocker.setEnabled(false);
										panel.cmbDeliveryPoint.setEnabled(false);										
										panel.txtPrice.setEnabled(false);
										panel.cmbDepartment.setEnabled(false);
										panel.cmbDistributionPoint.setEnabled(false);
										panel.cmbFlagEmpl.setEnabled(false);
										panel.dfFlagStartDate.setEnabled(false);
									}
							}
				        if(hasEMBROIDERY)
				        {
							panel.btnEmbroideryLettering.setLetteringLine1( we.getEmbroideryLetteringLine1());
							panel.btnEmbroideryLettering.setLetteringLine2( we.getEmbroideryLetteringLine2());
							panel.btnEmbroideryLettering.setLetteringLine3( we.getEmbroideryLetteringLine3());
				        	panel.btnEmbroideryLettering.setCustomer(this.customer);
				        	panel.btnEmbroideryLettering.setWearer(we.getWearer());
							panel.btnEmbroideryLettering.setEmploymentNumber(we.getSequenceNumber());
				        }
						
						// Collect the inventory of this wearer employment
						try
						{
							ArrayList a = we.getWearerInventories();
							if(a != null && a.size() > 0)
							{
								ArrayList<Long> productIDs = new ArrayList<Long>();
								WearerInventory wi = null;
								Long key = null;
								
								//calculates the list of products for call next method
								for(Iterator it1 = a.iterator(); it1.hasNext(); )
								{									
									wi = (WearerInventory) it1.next();
									// Entries without a product are skipped here only. The second
									// pass below reads getProduct() with no check, so such an
									// entry would fail there.
									if (wi == null || wi.getProduct() == null) continue;
									
									key = wi.getProduct().getID();
									if (!productIDs.contains(key)) { productIDs.add(key); }
								}
								// One server call fetches the modification groups for all products
								// in this employment, instead of one call per inventory line. Each
								// product ID is requested only once.
								HashMap<Long, ArrayList> allModifications = null;

								if (productIDs != null && productIDs.size() > 0) {
									allModifications = ProxyAppServer.getInstance()
											.getProductMgr().getAllModificationGroupsForW(
													productIDs);

								}
								// avoid null lookups below
								if (allModifications == null) {
									allModifications = new HashMap<Long, ArrayList>();
								}

								for(Iterator it1 = a.iterator(); it1.hasNext(); )
								{
									
									wi = (WearerInventory) it1.next();
									wi.setWearerEmployment(we);
							    	if(getMode() == 4)
									{
										setValuesForDuplicateMode(wi);
									}
									key = wi.getProduct().getID();
									ArrayList modificationGroups = allModifications.get(key);
									wi.getProduct().setAllModificationGroups(modificationGroups);									
									
									// The "show all garments" button is enabled further down only
									// if at least one employment holds circulating or
									// free-of-charge stock.
									if(!showGarments && (wi.getCircInventory() > 0 || wi.getFreeOfChargerQty() > 0))
									{
										showGarments = true;										
									}
								}
							}
							// The key is the sequence number minus one as a string, so the
							// employment with sequence 1 is stored under "0". The lookup by
							// currentSeq relies on this offset.
							inventoryList.put( Integer.toString(we.getSequenceNumber()-1), a);
							wearerInventoryTable.addInventory(we.getSequenceNumber()-1, a);
							
							if(we.getWearerFunction() != null)
							{
								ArrayList std = null;
								try
								{
									WearerFunction wef = we.getWearerFunction();
							    	std = wef.getDefaultInventories();
									stdInventoryList.put( Integer.toString(we.getSequenceNumber()-1), std);
								}
								catch(Exception ex) {}
							}	
						}
						catch(ServerArchipelException ex)
						{}
					}
	
					if(currentSeq == -1) currentSeq = 0;
						// currentSeq indexes both inventoryList (keyed by the sequence number
						// minus one, as text) and employmentList. It is assumed to stay inside
						// employmentList; get() throws for an index past its end.
						if(inventoryList.containsKey(Integer.toString(currentSeq)) && employmentList.get(currentSeq) != null)
						{
							wearerInventoryTable.getTableModel().populate((ArrayList)inventoryList.get(Integer.toString(currentSeq)));
						}
						else
						{
							try
							{
							WearerEmployment wempl = (WearerEmployment) employmentList.get(currentSeq);
							  ArrayList a = wempl.getWearerInventories();
							  
							  if(a != null && a.size() > 0)
								{
									WearerInventory wi = null;
									for(Iterator it1 = a.iterator(); it1.hasNext(); )
									{										
										wi = (WearerInventory) it1.next();
										wi.setWearerEmployment(wempl);
										if(getMode() == 4)
										{
											setValuesForDuplicateMode(wi);
										}
									}
								}
								wearerInventoryTable.getTableModel().populate(a);
							}
							catch(Exception ex)
							{
								wearerInventoryTable.clearTable();								
							}
						}
					// The redisplay fields use the employment in the current tab. The switch below
					// only handles tabs 0 to 4.
					wearerInventoryTable.setRedisplayFields(customer,(WearerEmployment) employmentList.get(currentSeq));
					switch (currentSeq)
					{
					case 0: employmentPanel.setSelectedIndex(0);break;
					case 1: employmentPanel.setSelectedIndex(1);break;
					case 2: employmentPanel.setSelectedIndex(2);break;
					case 3: employmentPanel.setSelectedIndex(3);break;
					case 4: employmentPanel.setSelectedIndex(4);break;
					}
			}



			// The wearer number can be edited only at access level 0, and only in add or duplicate
			// mode or when no employment uses a garment dispenser.
			txtWearerNumber.setEnabled(getAccessLevel() == 0 && ((!hasGarmentDispenser) || getMode()==4 || getMode() == 1));
			actionDummyForPoolSelected(wearer.isDummyForPool());				
			
				if(currentSeq == -1) currentSeq = 0;
				EmploymentPanel panel = (EmploymentPanel)	panels.get(currentSeq);
				// In add mode employmentList always holds the new employment. In other modes it
				// can be empty or null when the wearer has no employments; a null list would fail
				// here.
				if (employmentList.size() > 0)
				{
					WearerEmployment wem = (WearerEmployment)employmentList.get(currentSeq);
					panel.txtPrice.setParentPO(wem);
					if(wem.getID() > 0)
					{
					panel.txtPrice.setMode(2);
					}
					else
					{
						panel.txtPrice.setMode(1);
					}
					
					if(wem.getWearerFunction() != null)
					{
						wearerInventoryTable.setWearerFunctionID(wem.getWearerFunction().getID());
						if(getAccessLevel() == 1 )
						{
							wearerInventoryTable.btnWizard.setEnabled(false);
							wearerInventoryTable.setShowWizardButton(false);
						}
						else
						{
							if(enableWizard(currentSeq))
							{
								wearerInventoryTable.btnWizard.setEnabled(true);
								wearerInventoryTable.setShowWizardButton(true);
							}
							else
							{
								wearerInventoryTable.btnWizard.setEnabled(false);
								wearerInventoryTable.setShowWizardButton(false);
							}
						}
					}
					else
					{
						wearerInventoryTable.setWearerFunctionID(-1);
						wearerInventoryTable.btnWizard.setEnabled(false);
						wearerInventoryTable.setShowWizardButton(false);
					}
				}
			}
			
		if(calledFromUniqueItem || !showGarments)
		{
			btnShowAllGarments.setEnabled(false);
		}
		else
		{
			btnShowAllGarments.setEnabled(true);
		}
			
			checkConditionsShowWorkOrders();
			wearerInventoryTable.setNrEmployments(employmentList == null ? 0 : employmentList.size());
			
			if(calledFromUniqueItem && getAccessLevel() == 0)
			{
				wearerInventoryTable.setAccessLevel(0);
			}
			
    			// Wearer Budget
				if(hasWearerGarmentsBudget)
				{
					if(customer.isWearerGarmentsBudget())
					{														
						btnBudgetInfo.setVisible(true);
						// F9 is bound to the budget action on key release. The action is stored
						// under its class name, and the same key is used to remove it.
						getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true), actionBudget.getClass().getName());
						getActionMap().put(actionBudget.getClass().getName(), actionBudget);
					}
					else
					{
						btnBudgetInfo.setVisible(false);
						getActionMap().remove(actionBudget.getClass().getName());						
					}
				}
			
			if(useBklInternet && useWearerWeb)
			{
				CustomerInternetOptions cio = null;
				try
				{
					cio  = (CustomerInternetOptions)(Object)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInternetOptionsForCustomer(customer.getID());
				}
				catch(Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				ArrayList<WEBUser> webUsers = null;
				try
				{
					webUsers = ProxyAppServer.getInstance().getApplicationAccessMgr().getWebUsersPerCustomer(customer.getID());
				}
				catch(Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				boolean hasUseForWearerWeb = false;
				if(webUsers != null)
				{
					for(WEBUser webUser: webUsers)
					{
						if(webUser.getUseForWearerWeb() == 1)
						{
							hasUseForWearerWeb = true;
						}
					}
				}
				btnWebSettings.setEnabled(btnWebSettings.isVisible() && customer.isInternetOrdering() && cio != null && cio.isGarmentsWebPortal() && cio.isWearerWebPortal() && hasUseForWearerWeb);
				// A converted password is copied into the password and then cleared. The wearer is
				// saved right away during loading, but only when the web settings button is
				// enabled.
				if(wearer.getConvertedPassword() != null && btnWebSettings.isEnabled())
				{
					wearer.setPassword(wearer.getConvertedPassword());
					wearer.setConvertedPassword(null);
					try
					{
						ProxyAppServer.getInstance().getGarmentMgr().updateWearerAndLocker(wearer, false, false);
					}
					catch(Exception ex)
					{
						ExceptionHandler.handle(ex);
					}			
				}
			}
			ePanel = (EmploymentPanel) panels.get(0);
			// The function ID of the first employment is stored, or -1 when none is selected. It
			// is used later to tell whether the function has changed.
			prevWearerFuncID = (((WearerFunction)ePanel.cmbWearerFunction.getSelectedItem()) != null ? ((WearerFunction)ePanel.cmbWearerFunction.getSelectedItem()).getID() : -1);
			mapobjtoscreen = false;
			// These initial values are compared later to detect changes. Null strings are stored
			// as "" and the gender as 1 for 'M' and 2 otherwise. In add mode they are not set
			// here.
			if( getMode() != 1 )
			{
				this.initialWearerNumber = wearer.getWearerNumber();
				this.initialWearerName = wearer.getFullName();
				this.initialFirstName = wearer.getFirstName();
				initialCustomerEmployeeNumber = wearer.getCustomerEmployeeNumber() == null ? "" : wearer.getCustomerEmployeeNumber();
				this.initialWearerSearchName = wearer.getSearchName();
				this.initialEmblemName = wearer.getEmblemName() == null ? "" : wearer.getEmblemName();
				this.initialDummyForPool = wearer.isDummyForPool();
				this.initialDateActive = wearer.getDateActive();
				this.initialDateInactive = wearer.getDateInactive();
				this.initialRemark = wearer.getRemark() == null ? "" : wearer.getRemark();
				this.initialWearerGender = wearer.getSex() == 'M' ? 1 : 2;
				this.initialEmployments = wearer.getWearerEmployments().size();
				prevAddMode = false;
			}
	}

}
