/*
 * Shows a customer dashboard: a filterable, paged customer table whose header controls are turned
 * into selection criteria by createSelectionCriteriaFromFilters and sent to the customer manager
 * from getCollection. Selecting a row loads the Customer into currentCust, enables the footer
 * buttons, and decides read-only or modify mode from the user group and the SWITCHBOARDRESTRICTION
 * setting. Each footer button, also bound to a function key, opens one per-customer child window
 * after checkPosibleOpen asks before the dashboard switches to another customer. Filter choices
 * are written to a properties file in actionDestroy and read back during construction. The inner
 * CustomerDialog shows one customer's details and steps through the table rows, skipping customers
 * the user group may not modify while the restriction is active.
 */
package obvatia.forms.customer;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.MainFrame;
import obvatia.forms.billing.JMaintainInvoices;
import obvatia.forms.billing.MaintainInvoicesForm;
import obvatia.forms.delivery.DeliveryVariationsForm;
import obvatia.forms.delivery.JDeliveryVariations;
import obvatia.forms.delivery.JMaintainDeliveryNotes;
import obvatia.forms.delivery.MaintainDeliveryNotesForm;
import obvatia.forms.garment.JWearers;
import obvatia.forms.garment.JWorkOrderStatusControl;
import obvatia.forms.garment.WearerForm;
import obvatia.forms.garment.WorkOrderStatusControlForm;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.models.customer.CustomerDetailsTableModel;
import obvatia.models.customer.CustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSFindButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Registered as its own table's selection listener in the constructor, so every row change reloads
 * currentCust and recomputes the access modes that the child windows and the detail dialog
 * receive.
 */
public class DashboardTable extends JABSTablePanel implements ListSelectionListener, ActionListener
{
	/**
	 * Loaded from the Customer_Res bundle by whichever of createHeaderPanel or createAddToolPanel
	 * runs first; both test for null, so their call order does not matter. It is transient and is
	 * not serialized with the panel.
	 */
	protected transient ABSResourceBundle res;

	/**
	 * When checked together with a non-null cmbFromBU selection, the chosen business unit limits
	 * the query; cmbBUFunction decides which customer column it is matched against.
	 */
	protected JABSCheckBox cbOnlyCustFrom;

	protected BusinessUnitComboBox cmbFromBU;

	protected JLabel lblBUFunction;
	
	protected JABSFaddingLabel lblSearchCustomer;

	/**
	 * Options 0, 1 and 2 match the business unit against businessunit_id, processedbu_id and
	 * invoicedbu_id. Any other option adds no business unit condition.
	 */
	protected JABSOptionsComboBox cmbBUFunction;

	protected JABSButton btnProductList;

	protected JABSButton btnCPL;

	protected JABSButton btnDelVar;

	protected JABSButton btnDelNotes;

	protected JABSButton btnWearers;

	protected JABSButton btnWorkOrder;

	protected JABSButton btnPriceList;

	protected JABSButton btnInvoices;

	/**
	 * Its selected option decides which property the search text is matched against (see
	 * getSearchString) and whether the text field accepts digits only.
	 */
	protected JABSOptionsComboBox cmbSearchCustomer;

	/**
	 * Its selected option is passed as the comparison argument of the search condition. Option 1
	 * keeps the typed text as it is; every other option passes it through
	 * ABSUtil.getUpperValueSpecialCasing.
	 */
	protected JABSOptionsComboBox cmbSearchOption;

	/**
	 * Enables the rbShowOnly buttons; while it is unchecked, rbShowOnly adds no condition.
	 */
	protected JABSCheckBox cbShowOnly;

	/**
	 * The values GARMENT_CUSTOMER and RESIDENTIAL_CUSTOMER each add one extra condition; other
	 * values add none.
	 */
	protected ABSRBBtnGroup rbSelectCust;

	protected ABSRBBtnGroup rbShowOnly;

	protected JLabel lblSelect;

	protected JABSStringTextField txtSearchField;

	protected JABSFindButton btnFind;

	protected JABSButton btnReloadSelection;
	
	/**
	 * Drives onlyActive through MyItemListener and is printed as the only row of the print header.
	 */
	protected JCheckBox cbOnlyShowActive;	
	
	/**
	 * Values compared with rbShowOnly.getSelectedValue() in createSelectionCriteriaFromFilters.
	 */
	protected final static int DELTOACCOUNTS   = 1;
	protected final static int BILLTOACCOUNTS  = 2;
	protected final static int MASTERTOACCOUNTS= 3;
	
	/**
	 * Appended to the user config folder by getSaveSelFileName.
	 */
	protected final static String saveSelFileName = "Dashboard.properties";
	
	/**
	 * Values of rbSelectCust that add the garment or residential condition to the query.
	 */
	protected final static int GARMENT_CUSTOMER = 2;
	protected final static int RESIDENTIAL_CUSTOMER = 3;
	
	/**
	 * Set in createFooterPanel from the plant's modules. They control whether the wearers button
	 * and rbSelectCust buttons 2 and 3 are visible, so they are computed before setDefaultValues
	 * reads them.
	 */
	protected boolean moduleBKLBASIS;
	protected boolean modulePWBBASIS;

	/**
	 * Mirrors cbOnlyShowActive via MyItemListener; while true, the query gets an active_YN
	 * condition.
	 */
	private boolean onlyActive;
	/**
	 * Used as the parent component of the "no records" warning shown from getCollection.
	 */
	private JABSTablePanel instance;

	/**
	 * Loaded in setDefaultValues; valueChanged and CustomerDialog.actionMove read its user group
	 * to check access per customer.
	 */
	private SysUserProfile currentUser;
	/**
	 * Set by valueChanged and passed to openDialogFromExistingRow and to the wearer and work order
	 * presentations.
	 */
	private int openModeDlg; // 3 -> read-only, 2 -> modify
	private int openModeForm; // 1 -> read-only, 0 -> modify

	/**
	 * Customer of the selected row. It is reloaded only when the row's ID differs from
	 * cachedCurrentCustID and is handed to every child window.
	 */
	private Customer currentCust;

	/**
	 * A non-null form means its child window is open; checkPosibleOpen tests all eight fields to
	 * decide whether a customer switch needs confirmation.
	 */
	private ProductListPerCustomerForm plpcForm;
	private StandardDeliveryTable cplTable;
	private DeliveryVariationsForm delVarForm;
	private MaintainDeliveryNotesForm maintainDeliveryNotesForm;
	private WearerForm wearerForm;
	private WorkOrderStatusControlForm workOrderForm;
	private PriceListPerCustomerForm priceForm;
	private MaintainInvoicesForm invForm;
	
	/**
	 * Frames that host the child forms. They are recreated on each open and disposed by the
	 * matching close method or by their own window-closing handler.
	 */
	private JFrame plpcFrame;
	private JFrame cplFrame; 
	private JFrame delVarFrame;
	private JFrame packingAndDeliveryNotesFrame;
	private JFrame wearersFrame; 
	private JFrame workOrderFrame;
	private JFrame priceFrame;
	private JFrame invFrame;

	private long lastDefPLANTID;

	/**
	 * Background captured from btnProductList before any button is marked; restoreOpenedBtn puts
	 * it back.
	 */
	private Color saveBtnColor;

	/**
	 * Customer whose child windows are currently open. It is compared with currentCust by customer
	 * number, not by object identity.
	 */
	private Customer lastOpenCust;

	private Frame parentFrame;

	/**
	 * Dark grey background (100,100,100) that setOpenedBtn gives to the button of each open child
	 * window.
	 */
	private Color markOpened;

	/**
	 * Placed in the east panel of the search title label; updateCounters always writes the record
	 * count here.
	 */
	private JLabel lblCount;

  /**
   * Set by getButtonsToolBarSpecial. refreshToolbar only touches btnTransparency when it is true,
   * because the button exists only then.
   */
  private boolean hasBDE;   
  protected JABSButton btnTransparency;
  
  /**
   * Starts at -1 so that the first selection always loads; afterwards a reselected row with the
   * same ID skips the server load.
   */
  private long cachedCurrentCustID = -1;
  
  protected TransparencyOverviewDialog dlgTransparency;
  /**
   * Font captured from btnProductList before any button is made bold; restoreOpenedBtn puts it
   * back.
   */
  private Font saveFont;
  
  /**
   * True only while the Find button runs populate. getCollection then warns when the result is
   * empty; Enter, reload and paging loads never warn.
   */
  private boolean fromActionFind = false;
  
  /**
   * Static, so every dashboard instance shares the last value read from the SWITCHBOARDRESTRICTION
   * setting. Value 2 adds a business unit list condition and restricts the business unit combo.
   * Any non-zero value disables the buttons for customers the user may not modify and makes
   * actionMove skip them.
   */
  protected static int switchBoardRestriction = 0;  
  
  /**
   * Stays false until a row has been selected. Until then openDialog, openDialogReadOnly and
   * btnModify do nothing.
   */
  private boolean openDialogCustomer = false;
	/**
	 * @param owner Frame
	 */
	public DashboardTable(Frame owner)
  {
		super(true, 114,	false, false, false, true);
		
		// Tells the base panel not to use a remote data container, matching
		// isNoRemoteDataContainer. Footer buttons are then disabled until a row is selected; this
		// relies on them already existing.
		setNoRemoteDataContainer(true);
		refreshButtons(false);
		loadAllColumnsNoMatterVisibleOnes(true);
		instance = this;
		
	  // Row selection changes go to valueChanged, which loads the customer and sets the access
	  // modes.
	  this.getTable().getSelectionModel().addListSelectionListener(this);
	  this.setInnerFaddingLabelText(res.getString("titleDashBoard"));

	  // Must run after the header controls exist. Defaults are set first, then the saved file
	  // overrides them when it can be read.
	  loadDefaultValues();
	  
	  cbOnlyCustFrom.requestFocus();
	  // The count goes to lblCount (see updateCounters) instead of the inner title.
	  showCounterOnInnerTitleLabel(false); // no counter on the inner title label
	  parentFrame = owner;
	  
	  markOpened = new Color(100,100,100);
	  
	  setTitle(res.getString("titleDashBoard"));
	  	  
	  this.setTitleVisible(false);
	  
	  // Read again here so the static value reflects the server setting at construction time. On
	  // failure the error is reported and the earlier value stays.
	  try {
      switchBoardRestriction = ProxyAppServer.getInstance().getIntegerSettingValue("SWITCHBOARDRESTRICTION");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }	  
  }
  
  /**
   * Always true, consistent with setNoRemoteDataContainer(true) in the constructor.
   */
  public boolean isNoRemoteDataContainer() {
  	return true;
  }
  
  /**
   * Applies fixed defaults and then the stored criteria and saved selections. Because
   * loadSelections runs last, a readable Dashboard.properties wins over every default set here.
   */
  private void loadDefaultValues()
  {
  	// The business unit preset is only applied while those controls are shown; it preselects the
  	// session's current business unit with option 0 (businessunit_id).
  	if (cbOnlyCustFrom.isVisible()) {
	  	cbOnlyCustFrom.setSelected(true);
	  	cmbFromBU.setEnabled(cbOnlyCustFrom.isSelected());
	  	cmbFromBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
	  	cmbBUFunction.setEnabled(cbOnlyCustFrom.isSelected());
	  	cmbBUFunction.setSelectedOption(0);
		}
  	
    // Unchecking and then calling clickOnOnlyShow clears and disables all three show-only buttons,
    // so no show-only condition is active by default.
    cbShowOnly.setSelected(false);
    clickOnOnlyShow();
    rbSelectCust.setSelectedValue(0);
    
    cmbSearchCustomer.setSelectedOption(0);
    cmbSearchOption.setSelectedIndex(0);
    
    restoreLastSelectionCriteriaFromDB();
    loadSelections();
  }
  
  /**
   * Closes all eight child windows. It is called when the user confirms a customer switch and when
   * the dashboard is destroyed.
   */
  public void canCloseChildDialogs()
  {
    closePLPC();
    closeWearers();
    closeCPL();
    closeDelVar();
    closeDelNotes();
    closeWorkOrders();
    closePriceList();
    closeInvoices();
  }
  
  /**
   * Works on a copy of the given criteria, or on new criteria when it is null, so the caller's
   * object is never changed. Each active filter appends one condition, and RowHelperForDashBoard
   * is always appended.
   */
  private SelectionCriteria createSelectionCriteriaFromFilters(SelectionCriteria conditions) 
  {
  	SelectionCriteria sc = conditions == null? new SelectionCriteria():(SelectionCriteria) conditions.makeCopy();
  	
  	// Example: with "Only active" checked, active_YN is compared with true.
  	if (onlyActive)
  	  sc.addCondition("active_YN", 1, Boolean.valueOf(true), 9);
    
  	BusinessUnit bu = (BusinessUnit) cmbFromBU.getSelectedItem();
    
    // A checked box with no business unit chosen adds nothing here; the switchboard block below
    // then applies if the restriction is 2.
    if (cbOnlyCustFrom.isSelected() && bu != null) {
      if (cmbBUFunction.getSelectedOption() == 0)
      	sc.addCondition("businessunit_id", 1, Long.valueOf(bu.getID()), 9); 
      if (cmbBUFunction.getSelectedOption() == 1)
        sc.addCondition("processedbu_id", 1, Long.valueOf(bu.getID()), 9);
      if (cmbBUFunction.getSelectedOption() == 2)
      	sc.addCondition("invoicedbu_id", 1, Long.valueOf(bu.getID()), 9);				
    } 
    
    // Only DELTOACCOUNTS and MASTERTOACCOUNTS add a condition; MASTERTOACCOUNTS matches
    // masteraccount against 2.
    if (cbShowOnly.isSelected()) {
    	if (rbShowOnly.getSelectedValue() == DELTOACCOUNTS)
        sc.addCondition("filterForNotDebtors", 2, null, 9);
      
      if (rbShowOnly.getSelectedValue() == MASTERTOACCOUNTS)
      	sc.addCondition("masteraccount", 1, Long.valueOf(2L), 9);
		}
    
    
    if (rbSelectCust.getSelectedValue() == GARMENT_CUSTOMER)
    {
      sc.addCondition("selectgarmentcustomers", 1, null, 9);                                      
    }	
    
    if (rbSelectCust.getSelectedValue() == RESIDENTIAL_CUSTOMER)
    {
      sc.addCondition("filterForPWB", 1, Boolean.valueOf(true), 9);
    }
    
    // Empty text and a lone "?" are treated as no search.
    if (!txtSearchField.getText().equals("") && !txtSearchField.getText().equals("?"))
    {
      // The search property comes from getSearchString. Example: search option 0 with "abc" passes
      // the converted text, while option 1 passes "abc" unchanged.
      sc.addCondition(getSearchString(), cmbSearchOption.getSelectedOption(), cmbSearchOption.getSelectedOption() != 1 ? ABSUtil.getUpperValueSpecialCasing(txtSearchField.getText()) : txtSearchField.getText(), 9);
    
      // Searching by master account number (option 10) additionally adds a masteraccount condition
      // with value 1.
      if (this.cmbSearchCustomer.getSelectedOption() == 10)
        sc.addCondition("masteraccount", 3, Integer.valueOf(1), 9);
    }
     
     sc.addCondition("RowHelperForDashBoard", 1, Boolean.valueOf(true), 9);
     
     
     // Applies only when restriction 2 is set and no business unit filter is in effect. The query
     // is then limited to the business units of the user's group.
     if (switchBoardRestriction == 2 && (!cbOnlyCustFrom.isSelected() || bu == null))
     {
       try
       {
          UserGroup ug = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup();      
    	    // Example: business units with IDs 3, 7 and 12 give the text "3,7,12"; the comma is
    	    // written only between IDs. If loading fails, the error is reported and the condition
    	    // is left out.
    	    ArrayList<BusinessUnit> businessUnits = ProxyAppServer.getInstance().getApplicationAccessMgr().getAllBusinessUnitPerUserGroup(ug.getID());
    	    StringBuffer sb = new StringBuffer();
    	    Iterator it = businessUnits.iterator();
    	    while (it.hasNext()) {
    	      BusinessUnit buRes = (BusinessUnit) it.next();
    	      sb.append(buRes.getID());
    	      if (it.hasNext())
    	        sb.append(",");
    	    }
    			
    	   sc.addCondition("sitchBoardRestriction", 1, sb, 9);   	    	    
      } catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
	 }    
  	return sc;
  }
  
  /**
   * Options 0–7, 10, 12 and 15–19 map to fixed property names. Any other option (for example 9)
   * asks the table model for the property of the column at that index. Example: option 4 searches
   * deliveryaddress.zipcode.
   */
  private String getSearchString()
  {
  	switch(cmbSearchCustomer.getSelectedOption()) {
  	  case 0: return "customernumber";
  	  case 1: return "name";
  	  case 2: return "searchname";
  	  case 3: return "deliveryaddress.street";  	  
  	  case 4: return "deliveryaddress.zipcode"; 
  	  case 5: return "deliveryaddress.city";
  	  case 6: return "phoneno";
  	  case 7: return "debtor";
  	  case 10: return "masteraccountnumber";
  	  case 12: return "COC#";
  	  case 15: return "COMMONCUSTOMERNUMBER";
  	  case 16: return "paybycustomer";
  	  case 17: return "contactpersonname";
  	  case 18: return "contactpersonphone";
  	  case 19: return "OTHERCUSTOMERNUMBER"; 
  	  default: return tableModel.getColumnProperty(cmbSearchCustomer.getSelectedOption());
  	}
  }
  
  /**
   * @see obvatia.swing.JABSTablePanel#actionsAfterShowColumns()
   */
  public void actionsAfterShowColumns() {
  	populate();
  }
  
  /**
   * Ignores the label passed in and always updates lblCount in the search title.
   */
  protected void updateCounters(JLabel countingLabel)
  {
  	super.updateCounters(lblCount);
  }
  
  /**
   * Delegates with 0 as the third argument.
   */
  public boolean isProcessCompleted(boolean oneCycleComplete, int totalNumberOfRecords)
  {  
    return isProcessCompleted(oneCycleComplete, totalNumberOfRecords, 0);
  }
   
  /**
   * Rebuilds the criteria from the DB-stored criteria plus the current filters. Only the visible
   * columns, row range and column order are taken from the caller's conditions. The result size
   * becomes totalNoOfRecords, and sorting is switched back on through doAfterUpdateGrid. Any
   * exception is reported and null is returned.
   */
  public Collection getCollection(SelectionCriteria conditions) throws Exception
  {
   try
   {
    SelectionCriteria sc = conditions == null? null : (SelectionCriteria) conditions.makeCopy();
    sc = createSelectionCriteriaFromFilters(getSelectionCriteriaFromDB());
    sc.setVisibleColumns(conditions == null? sc.getVisibleColumns() : conditions.getVisibleColumns());
    sc.setBeginRow(conditions == null? sc.getBeginRow() : conditions.getBeginRow());
    sc.setEndRow(conditions == null? sc.getEndRow() : conditions.getEndRow());
    sc.setOrderedColumns(conditions == null? sc.getOrderedColumns() : conditions.getOrderedColumns());
    
    Collection c = ProxyAppServer.getInstance().getCustomerMgr().getCustomerDetailsDataContainer(sc);
    totalNoOfRecords = c!= null? c.size():0;
    refreshLoadAllBtn();
    // An empty result disables the buttons and warns only when the Find button started the load.
    // Otherwise the buttons are enabled even for an empty result.
    if ((c != null && c.size() != 0)  || (fromActionFind == false))
    	refreshButtons(true);
    else
    {
    	JOptionPane.showMessageDialog(instance, res.getString("msgNo_records_found"), 
	  	                          res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
	  	refreshButtons(false);
    }
    
    getTable().requestFocus();
    
    doAfterUpdateGrid();   
    return c;
   }
   catch(Exception ex)
   {
   	ExceptionHandler.handle(ex);
   	return null;
   }
  }

  
  
  /**
   * Clears fromActionFind so that loading the remaining rows never shows the "no records" warning.
   */
  public void addRemainingRowsToModel() throws Exception
  {
  	fromActionFind = false;
  	
  	super.addRemainingRowsToModel();
  }
  
  public void deleteRecord(long id) throws Exception {}

  public void actionPerformed(ActionEvent e) {
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    catch(Exception ex) {
      ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
      return;
    }
    finally {
      setCursor(Cursor.getDefaultCursor());
    }
  }
  
  /**
   * The detail dialog shares this panel's table model, so CustomerDialog can navigate the
   * dashboard's rows.
   */
  protected DataEntryFormIC createDataEntryDialog() throws Exception
  {
  	return new CustomerDialog(getAccessLevel(), tableModel);
  }
  
  
	/**
	 * Ignored until a row has been selected (openDialogCustomer is set in valueChanged).
	 */
	protected void openDialog(int mode) throws Exception {		
		if(openDialogCustomer){
		super.openDialog(mode);
		}
	}

	protected void openDialogReadOnly(boolean activeMode, int mode) throws Exception {
		if(openDialogCustomer){
		super.openDialogReadOnly(activeMode, mode);
		}
	}

  protected IABSTableModel initTableModel() {
    return new CustomerDetailsTableModel((byte) 2);
  }

  /**
   * Six columns for model indices 0–5 with preferred widths 75, 160, 100, 160, 100 and 70.
   */
  protected TableColumnModel initTableColumnModel() {
    TableColumnModel tcm = new DefaultTableColumnModel();
    
    tcm.addColumn(new TableColumn(0, 75));
    tcm.addColumn(new TableColumn(1, 160));
    
    tcm.addColumn(new TableColumn(2, 100));
    tcm.addColumn(new TableColumn(3, 160));
    tcm.addColumn(new TableColumn(4, 100));
    tcm.addColumn(new TableColumn(5, 70));
    
    return tcm;
  }

  /**
   * One print header row showing whether only active customers are listed.
   */
  public ArrayList getHeaderForPrint()
  {
    ArrayList header = new ArrayList();
    header.add(new ABSPrintGridHeaderRow(res.getString("lblOnly_active"), Boolean.valueOf(this.cbOnlyShowActive.isSelected())));
    return header;
  }
  
  /**
   * Selecting the checkbox after its listener is attached fires MyItemListener, so onlyActive
   * starts as true.
   */
  protected void createAddToolPanel() {
  	 if (res == null)
       res = ABSResourceBundle.getBundle("Customer_Res");
  	 
   addToolPanel = new JPanel();
   cbOnlyShowActive = new JCheckBox(res.getString("lblOnly_active"));
   cbOnlyShowActive.addItemListener(new MyItemListener());
   cbOnlyShowActive.setSelected(true);
   addToolPanel.add(cbOnlyShowActive);
  	 
  	}
  
  /**
   * Returns a list holding only the transparency button when the current plant has the BDE module.
   * It returns null otherwise, and also when the module check throws.
   */
  protected ArrayList getButtonsToolBarSpecial() {
    hasBDE = false;
  	try
  	{
  	 hasBDE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
  	}
  	catch (Exception e)
  	{
  		hasBDE = false;
  	}
  	
  	if (hasBDE)
  	{
  	ArrayList list = new ArrayList();
  	  
  	btnTransparency = new JABSButton(true);
	btnTransparency.setText(res.getString("btnTransparency_Overview"));
	btnTransparency.setTABTraverseable(false);
	btnTransparency.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/details.gif"));
	btnTransparency.addActionListener(
		new ActionListener(){
			public void actionPerformed(ActionEvent e) {
			 actionTransparencyOverView();
			}
		});
	list.add(btnTransparency);
	return list;
  	}
  	return null;
  }

  
  private void actionTransparencyOverView()
  {
  	// Opens the transparency overview for the current customer
    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      // Any earlier overview is destroyed and disposed first, so at most one is held in
      // dlgTransparency at a time.
      if (dlgTransparency != null){
      	dlgTransparency.actionDestroy();
      	dlgTransparency.dispose();
      }
      
      dlgTransparency = new TransparencyOverviewDialog(this.getAccessLevel(), tableModel);
      
      // The overview receives the dashboard's selected customer both as its selected customer and
      // as its parent object.
      dlgTransparency.setSelectedCustomer(currentCust);
      dlgTransparency.setParentObject(currentCust);
      dlgTransparency.setAccessLevel(getAccessLevel());
      dlgTransparency.actionOpen(3, this, (JABSPresentationObjectGeneric)this.getParentPresentationObject());
    
    }catch (Exception ex) {
      ExceptionHandler.handle(ex, ex.toString());
      return;
    } finally {
    	  this.setCursor(Cursor.getDefaultCursor());	
    }  
  }

  
  /**
   * Beyond the base refresh, the transparency button is enabled only while rows are shown.
   * btnModify follows openDialogCustomer, overriding whatever the base set.
   */
  protected void refreshToolbar()
  {
  	super.refreshToolbar();
  	
  	if (hasBDE)
  	  btnTransparency.setEnabled(tableModel.getRowCount() != 0);
  	
  	btnModify.setEnabled(openDialogCustomer);
  }

  /**
   * Keeps onlyActive in step with the "Only active" checkbox. It repopulates only once the panel
   * has a parent object or frame, so the change made during construction does not query.
   */
  private class MyItemListener implements ItemListener
  {
  	public void itemStateChanged(ItemEvent ie)
  	{
  		if (ie.getStateChange() == ItemEvent.SELECTED)
  			onlyActive = true;
  		else
  			onlyActive = false;
  		
  		if ((getParentObject() != null) || (getParentFrame() != null))
  		{
  			setCursor(new Cursor(Cursor.WAIT_CURSOR));
  			populateLastSelectionCriteria();
  			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  		}
  	}
  }
  

  
  
  /**
   * Does nothing without a parent object or frame. When bit 0x10 of currentConfig is set, the base
   * re-run of the last criteria is used; otherwise a fresh populate builds the criteria from the
   * filters.
   */
  public void populateLastSelectionCriteria() {
   if ((getParentObject() != null) || (getParentFrame() != null) )
   {  
    if ((this.currentConfig & 0x10) != 0)
    {  
  	 super.populateLastSelectionCriteria();
    }
    else
    {
     populate();
    }	
     requestFocus();
   }
  }
  
  /**
   * Clears all three show-only buttons, then preselects button 2 when the checkbox is checked. All
   * three are enabled only while it is checked.
   */
  private void clickOnOnlyShow()
  {
  	rbShowOnly.getRBButton(1).setSelected(false);
  	rbShowOnly.getRBButton(2).setSelected(false);
  	rbShowOnly.getRBButton(3).setSelected(false);
  	if (cbShowOnly.isSelected())
  		rbShowOnly.getRBButton(2).setSelected(true);
  	rbShowOnly.getRBButton(1).setEnabled(cbShowOnly.isSelected());
    rbShowOnly.getRBButton(2).setEnabled(cbShowOnly.isSelected());
    rbShowOnly.getRBButton(3).setEnabled(cbShowOnly.isSelected());
  }   	
  
  /**
   * Unchecking also clears the business unit selection (index -1), so a later query cannot use a
   * stale unit.
   */
  private void clickOnOnlyCustFrom()
  {
    cmbFromBU.setEnabled(cbOnlyCustFrom.isSelected());
    cmbBUFunction.setEnabled(cbOnlyCustFrom.isSelected());
    if (!cbOnlyCustFrom.isSelected())
    	cmbFromBU.setSelectedIndex(-1);
  }
  
  /**
   * Builds the search header. The business unit combo lists only the current user group's units
   * when the switchboard restriction is 2, and all units otherwise.
   */
  protected void createHeaderPanel() 
  {
  	if (res == null)
      res = ABSResourceBundle.getBundle("Customer_Res");
  
    headerPanel = new JPanel();
    headerPanel.setLayout(new BorderLayout());
    
    cbOnlyCustFrom = new JABSCheckBox();
    cbOnlyCustFrom.setText(res.getString("lblOnlyFromCust"));
    cbOnlyCustFrom.addActionListener(new ActionListener(){
		                              public void actionPerformed(ActionEvent e) {clickOnOnlyCustFrom();}
		                             });
        	
    cmbFromBU = new BusinessUnitComboBox();
    // The same 165×19 size is reused for cmbSearchOption further down.
    Dimension dim = new Dimension(165, 19);
    cmbFromBU.setPreferredSize(dim);
    
    try
    {
      switchBoardRestriction = ProxyAppServer.getInstance().getIntegerSettingValue("SWITCHBOARDRESTRICTION");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    
    SelectionCriteria sc = new SelectionCriteria();
    if (switchBoardRestriction == 2)
    	cmbFromBU.refreshForCurrentUserGroup(-1L);
    else
      cmbFromBU.refresh(sc);
    
    lblBUFunction = new JLabel();
    lblBUFunction.setText(res.getString("lblBUFunction"));
    
    cmbBUFunction = new CustomerTableModel.BUFunctionCmbModel().createComboBox();
    cmbBUFunction.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    
    lblSearchCustomer = new JABSFaddingLabel();
    lblSearchCustomer.setText(res.getString("titleSearch_Customer"));
    
    lblCount = new JLabel();
    lblCount.setText(res.getString("lblCount"));
    lblCount.setForeground(Color.white);
    
    lblSearchCustomer.getEastPanel().add(lblCount);
    
    cmbSearchCustomer = new CustomerTableModel.SearchCustomerCmbModel().createComboBox();
    cmbSearchCustomer.setPreferredSize(new Dimension(175, 19));
    // Digit-only input is turned on for options 0, 7, 10, 15 and 16 (customernumber, debtor,
    // masteraccountnumber, COMMONCUSTOMERNUMBER, paybycustomer) and off for every other option.
    // Upper-casing is always turned off.
    cmbSearchCustomer.addActionListener(new ActionListener() {
    	                                    public void actionPerformed(ActionEvent e) {
    	                                      txtSearchField.setUppercase(false);
    	                                      if ((cmbSearchCustomer.getSelectedOption() == 0) || (cmbSearchCustomer.getSelectedOption() == 7)
    	                                      		|| (cmbSearchCustomer.getSelectedOption() == 10) ||  (cmbSearchCustomer.getSelectedOption() == 15)
    	                                      		|| (cmbSearchCustomer.getSelectedOption() == 16))
    	                                      	txtSearchField.setAllowOnlyDigits(true);
    	                                      else
    	                                      	txtSearchField.setAllowOnlyDigits(false);
    	                                    }
    	                                  });
    
    cmbSearchOption = new CustomerTableModel.SearchOptionCmbModel().createComboBox();
    cmbSearchOption.setPreferredSize(dim);
    
    txtSearchField = new JABSStringTextField();
    txtSearchField.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    txtSearchField.setNoOfChars(40);
    txtSearchField.setNotNull(true);
    
    // Releasing Enter in the search field repopulates without setting fromActionFind, so an empty
    // result shows no warning.
    txtSearchField.addKeyListener(new KeyAdapter()
                                  {
    	                              public void keyReleased(KeyEvent e)
    	                                     {
    	                                    	 e.consume();
    	                                  if(e.getKeyCode() == KeyEvent.VK_ENTER)
    	                                    populate();
    	                                     }
    	                             });
    
    btnFind = new JABSFindButton();
    btnFind.setPreferredSize(new Dimension(118,70));
    
    // fromActionFind is true only around this populate call, so only a Find click can trigger the
    // empty-result warning in getCollection.
    btnFind.addActionListener(new ActionListener() 
    		                      {
		                         public void actionPerformed(ActionEvent e)
		                         {
		                        	 fromActionFind = true;
		                        	 populate();
		                        	 fromActionFind = false;
		                         }
    		                     });
    
    
    cbShowOnly = new JABSCheckBox();
    cbShowOnly.setText(res.getString("lblOnlyShow"));
    cbShowOnly.addActionListener(new ActionListener(){
        												public void actionPerformed(ActionEvent e) {clickOnOnlyShow();}
    						           });
    
    // Re-runs the query with the filters currently shown.
    btnReloadSelection = new JABSButton(false);
    btnReloadSelection.setText(res.getString("btnReloadLast"));
    btnReloadSelection.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/RptOpen.gif"));
    btnReloadSelection.addActionListener(new ActionListener() {
                                                               public void actionPerformed(ActionEvent e)
                                                               {
                                                               	populate();
                                                               }
                                                              });
    
    cbShowOnly = new JABSCheckBox();
    cbShowOnly.setText(res.getString("lblOnlyShow"));
    cbShowOnly.addActionListener(new ActionListener(){
                                   public void actionPerformed(ActionEvent e) {clickOnOnlyShow();}
    						           });
    
    // Only buttons 2 and 3 of this group are placed in the layout below.
    rbShowOnly = new CustomerTableModel.ShowOnlyRBBtnGroup().createABSRBBtnGroup();
    
    lblSelect = new JLabel();
    lblSelect.setText(res.getString("lblSelect"));
    
    rbSelectCust = new CustomerTableModel.SelectCustRBBtnGroup().createABSRBBtnGroup();
    
    // Business unit filter on row 1, title on row 2, search fields on row 3, and show-only and
    // customer type choices on rows 4–6. btnFind spans three rows.
    ABSGridBagPanel panel = new ABSGridBagPanel();
    
    panel.addComponent(  cbOnlyCustFrom          , 1       , 1,  2,  1); 
    panel.addComponent(  cmbFromBU               , 1       , 3,  2,  1);
    panel.addComponent(  lblBUFunction           , 1       , 5);
    panel.addFilledComponent(cmbBUFunction       , 1       , 6,  2,  1,  2);
    panel.addFilledComponent(lblSearchCustomer,               2,	1, 12,  1, GridBagConstraints.HORIZONTAL);
    
    panel.addComponent(  cmbSearchCustomer       , 3       , 1,  2,  1);        
    panel.addComponent(  cmbSearchOption         , 3       , 3,  2,  1); 
    panel.addComponent(  txtSearchField          , 3       , 5,  2,  1);
    panel.addComponent(  btnFind                 , 3       , 7,  1,  3);    
    panel.addComponent(  btnReloadSelection      , 6       , 7,  1,  1);
        
    panel.addComponent(  cbShowOnly              , 4       , 1);    
    panel.addComponent(  rbShowOnly.getRBButton(2), 5       , 1,  1,  1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2,  2));    
    panel.addComponent(  rbShowOnly.getRBButton(3), 6       , 1,  1,  1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2,  2));    
    
    panel.addAnchoredComponent(lblSelect     , 4  , 4, GridBagConstraints.EAST);         
    panel.addComponent(  rbSelectCust.getRBButton(1), 4, 5);                 
    panel.addComponent(  rbSelectCust.getRBButton(2), 5, 5);
    panel.addComponent(  rbSelectCust.getRBButton(3), 6, 5);
    
    headerPanel.add(panel);
  }
  
  /**
   * Makes the business unit controls visible, then loads the logged-in user's profile. If that
   * load fails, a dialog is shown and the method returns before the module-based visibility and
   * the details button text are applied. Other exceptions in the first block are swallowed and the
   * rest still runs.
   */
  private void setDefaultValues()
  {
  	try
  	{
  	 boolean visibleBU = true;
  	 cbOnlyCustFrom.setVisible(visibleBU);
   cmbFromBU.setVisible(visibleBU);
   lblBUFunction.setVisible(visibleBU);
   cmbBUFunction.setVisible(visibleBU);
   if (lastDefPLANTID != ABSSettings.getCurrentBusinessUnit().getPlant().getID())
     cmbFromBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
    
   currentUser = null;
   try
   {
   	currentUser = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class); 
   }
   catch(Exception ex)
   {
   	ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_load_user"));
   	return;
   }
   
  	}
  	catch (Exception e)
  	{
  	}	
  	
   // Garment and residential customer choices appear only when the plant has the BKLBASIS and
   // PWBBASIS modules.
   rbSelectCust.getRBButton(2).setVisible(moduleBKLBASIS);
   rbSelectCust.getRBButton(3).setVisible(modulePWBBASIS);
   // The modify button is relabelled as a details button, and its tooltip names Enter as its key.
   btnModify.setText(res.getString("btnDetails_Text"));
   btnModify.setABSText();
   btnModify.setToolTipText(res.getString("btnDetails_Text") + "(ENTER)");
  }
   
  /**
   * Builds eight footer buttons. Each one runs its open method both on click and on release of its
   * function key, bound WHEN_IN_FOCUSED_WINDOW so the key works anywhere in the window. Button
   * visibility is then set from the plant's modules, and setDefaultValues finishes the setup.
   */
  protected void createFooterPanel() {
    footerPanel = new JPanel();
    footerPanel.setLayout(new BorderLayout());
    ABSGridBagPanel panel = new ABSGridBagPanel();

    this.btnProductList = new JABSButton();
    btnProductList.setText("F2 " + res.getString("btnProductList"));
    
    AbstractAction productListAction = new AbstractAction("productListAction")
                                           {
                                            	public void actionPerformed(ActionEvent e)
                                            	{
                                            		openPLPC();
                                            	}
                                           };
    
    btnProductList.setTABTraverseable(false);
    // The third argument true binds the key release rather than the key press.
    btnProductList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true), "productListAction");
    btnProductList.getActionMap().put(productListAction.getValue(Action.NAME), productListAction);
    
    btnProductList.addActionListener(new ActionListener(){
                                            public void actionPerformed(ActionEvent e) 
                                            {
                                            	openPLPC(); 
                                            }
                                     }
                                    );
    
    this.btnCPL = new JABSButton();
    btnCPL.setText("F3 " + res.getString("btnCPL"));
    AbstractAction cplAction = new AbstractAction("cplAction") 
                                 {
                                   public void actionPerformed(ActionEvent e)
                                   {
                                     openCPL();
                                   }
                                 };
    btnCPL.setTABTraverseable(false);
    btnCPL.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true), "cplAction");
    btnCPL.getActionMap().put(cplAction.getValue(Action.NAME), cplAction);
    
    btnCPL.addActionListener(new ActionListener(){
                                   public void actionPerformed(ActionEvent e) 
                                   {
                                   	openCPL();                                 	 
                                   }
                             }
                            );
    
    this.btnDelVar = new JABSButton();
    btnDelVar.setText("F4 " + res.getString("btnDelVar"));
    AbstractAction delVarAction = new AbstractAction("delVarAction") 
                                    {
    	                              public void actionPerformed(ActionEvent e)
    	                              {
    	                              	openDelVar();
    	                              }
    	                            };
    
    btnDelVar.setTABTraverseable(false);
    btnDelVar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true), "delVarAction");
    btnDelVar.getActionMap().put(delVarAction.getValue(Action.NAME), delVarAction);
    
    btnDelVar.addActionListener(new ActionListener(){
                                       public void actionPerformed(ActionEvent e) 
                                       {
                                          openDelVar();
                                       }
                                 }
                               );
    
    this.btnDelNotes = new JABSButton();
    btnDelNotes.setText("F6 " + res.getString("btnDelNotes"));
    AbstractAction delNotesAction = new AbstractAction("delNotesAction") 
                                      {
    	                                public void actionPerformed(ActionEvent e)
    	                                {
    	                                	openDelNotes();
    	                                }
    	                              };
    
    btnDelNotes.setTABTraverseable(false);
    btnDelNotes.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true), "delNotesAction");
    btnDelNotes.getActionMap().put(delNotesAction.getValue(Action.NAME), delNotesAction);
    
    btnDelNotes.addActionListener(new ActionListener(){
                                         public void actionPerformed(ActionEvent e) 
                                         {
                                         	openDelNotes();
                                         }
                                   }
                             );
    
    this.btnWearers = new JABSButton();
    btnWearers.setText("F7 " + res.getString("btnWearers"));
    AbstractAction wearersAction = new AbstractAction("wearersAction") 
                                     {
                                       public void actionPerformed(ActionEvent e)
                                       {
                                         openWearers();
                                       }
                                     };
                                     
    btnWearers.setTABTraverseable(false);
    btnWearers.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), "wearersAction");
    btnWearers.getActionMap().put(wearersAction.getValue(Action.NAME), wearersAction);
    
    btnWearers.addActionListener(new ActionListener(){
                                         public void actionPerformed(ActionEvent e)
                                         {
                                         	openWearers();
                                         }
                                });
    
    this.btnWorkOrder = new JABSButton();
    btnWorkOrder.setText("F8 " + res.getString("btnWorkOrders") );
    AbstractAction workOrdersAction = new AbstractAction("workOrdersAction") 
                                        {
                                           public void actionPerformed(ActionEvent e)
                                           {
                                             openWorkOrders();                                           
                                           }
                                        };
                                        
    btnWorkOrder.setTABTraverseable(false);
    btnWorkOrder.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true), "workOrdersAction");
    btnWorkOrder.getActionMap().put(workOrdersAction.getValue(Action.NAME), workOrdersAction);
    
    btnWorkOrder.addActionListener(new ActionListener(){
                                         public void actionPerformed(ActionEvent e)
                                         {
                                         	openWorkOrders();
                                         }
                                     }
                              );
    
    this.btnPriceList = new JABSButton();
    btnPriceList.setText("F9 " + res.getString("btnPriceLists"));
    AbstractAction priceListsAction = new AbstractAction("priceListsAction") 
                                        {
                                          public void actionPerformed(ActionEvent e)
                                          {
                                             openPriceList();
                                          }
                                        };
                                        
    btnPriceList.setTABTraverseable(false);
    btnPriceList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true), "priceListsAction");
    btnPriceList.getActionMap().put(priceListsAction.getValue(Action.NAME), priceListsAction);
    
    btnPriceList.addActionListener(new ActionListener(){
                                        public void actionPerformed(ActionEvent e)
                                        {
                                        	openPriceList();
                                        }
                                  }
                                );
    
    this.btnInvoices = new JABSButton();
    btnInvoices.setText("F10 " + res.getString("btnInvoices"));
    AbstractAction invoicesAction = new AbstractAction("invoicesAction") 
                                        {
                                          public void actionPerformed(ActionEvent e)
                                          {
                                            openInvoices();
                                          }
                                        };
                                        
    btnInvoices.setTABTraverseable(false);
    btnInvoices.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true), "invoicesAction");
    btnInvoices.getActionMap().put(invoicesAction.getValue(Action.NAME), invoicesAction);
    
    btnInvoices.addActionListener(new ActionListener(){
                                                       public void actionPerformed(ActionEvent e)
                                                       {
                                                          openInvoices();
                                                       }
                                                      });
    

    // Captured here, before any setOpenedBtn call, so restoreOpenedBtn can return every button to
    // its unmarked look.
    saveBtnColor = btnProductList.getBackground();    
    saveFont = btnProductList.getFont();
    
    panel.addComponent(  btnProductList     , 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2); 
    panel.addComponent(  btnCPL             , 1, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);
    panel.addComponent(  btnDelVar          , 1, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);
    panel.addComponent(  btnDelNotes        , 1, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);    
    panel.addComponent(  btnWearers         , 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);
    panel.addComponent(  btnWorkOrder       , 2, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);
    panel.addComponent(  btnPriceList       , 2, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);
    panel.addComponent(  btnInvoices        , 2, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2, 0.2);
    
    
    footerPanel.add(panel, BorderLayout.SOUTH);
    
    
    // Flags not yet assigned when a module check throws stay false, so the matching buttons stay
    // hidden.
    boolean moduleWISBASIS = false;
    boolean moduleMAG      = false;
    boolean moduleRAS_FAKT = false;
 
    
    // See which modules are available
    try {
    	moduleWISBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WISBASIS");
    	moduleMAG 		 = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");  
    	moduleRAS_FAKT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RAS");
    	// Invoicing counts as present when either the RAS or the FAKT module is available.
    	if (!moduleRAS_FAKT)
    		moduleRAS_FAKT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAKT");
    	moduleBKLBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLBASIS"); 
    	modulePWBBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
      }
    catch (Exception ex) {
    }
    
    // Product list, delivery notes and price list buttons are always visible; the others depend on
    // the modules.
    btnCPL.setVisible(moduleWISBASIS);
    btnDelVar.setVisible(moduleWISBASIS);
    btnWearers.setVisible(moduleBKLBASIS);
    btnWorkOrder.setVisible(moduleMAG);
    btnInvoices.setVisible(moduleRAS_FAKT);
    setDefaultValues();
  }
  
  /**
   * Destroys and hides the form, clears the field so checkPosibleOpen sees the window as closed,
   * then disposes its frame.
   */
  private void closeWorkOrders()
  {
    if (workOrderForm != null)
    {
      workOrderForm.actionDestroy();
      workOrderForm.setVisible(false);
      workOrderForm = null;
      workOrderFrame.dispose();
    }
    
  }
  
  /**
   * Opens the work order status window for currentCust, replacing any earlier one after the
   * customer-switch check.
   */
  private void openWorkOrders()
  {
    if (!checkPosibleOpen())
      return;
    closeWorkOrders();  
    workOrderFrame = new JFrame(res.getString("btnWorkOrders"))
    {
      // Closing the window is cancelled when the form's actionDestroy returns false. Otherwise the
      // form is cleared, the frame disposed and the button unmarked, which also re-enables the
      // filter controls.
      protected void processWindowEvent(WindowEvent e)
      {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
        	if (workOrderForm != null)
        	{
            if (!workOrderForm.actionDestroy())
    	        return;
        	}	
    	      
        	setVisible(false);
        	workOrderForm = null;
          dispose();
        	restoreOpenedBtn(btnWorkOrder, true);
        }
      }  
    };
    
    setOpenedBtn(btnWorkOrder);
    workOrderFrame.setIconImage(MainFrame.getInstance().getIconImage());
    JPanel contentPane = (JPanel) workOrderFrame.getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
    contentPane.setLayout(new BorderLayout());
    
    workOrderForm = new WorkOrderStatusControlForm(this.openModeForm, workOrderFrame) {
      
      protected JABSPresentationObject createPresentationObject() {
        // The presentation reports that it was opened from the switchboard. Access level 1 gives
        // mode 3, and any other level gives mode 2.
        presentation = new JWorkOrderStatusControl(openModeDlg, openModeForm) {
        	protected boolean isOpenFromSwitchboard() {
            return true;
          }
        };
        presentation.setParentPresentationObject(this);
        if (this.getAccessLevel() == 1)
        	presentation.setMode(3);
        else
          presentation.setMode(2);
        return presentation;
      }
    };
    
    // When the form rejects the customer, the window is closed and the button unmarked before
    // anything is shown.
    if (!workOrderForm.setCustomer(currentCust, false))
    {
    	closeWorkOrders();
    	restoreOpenedBtn(btnWorkOrder, true);	
    	return;
    }
    
    ((JWorkOrderStatusControl)workOrderForm.getPresentationObject()).populateCustomerTable();                            
    // The dashboard frame is made visible first so the child window can be placed relative to it.
    parentFrame.setVisible(true);
    contentPane.add(workOrderForm);
    workOrderFrame.pack();
    workOrderFrame.setLocationRelativeTo(parentFrame);
    workOrderFrame.setVisible(true);
  }
  
  private void closePLPC()
  {
  	if (plpcForm != null)
  	{
  		plpcForm.actionDestroy();
  		plpcForm.setVisible(false);
  		plpcForm = null;
  		plpcFrame.dispose();
  	}
  }
   
  /**
   * With no child window open, this records currentCust and allows the open. With windows open for
   * a different customer number, it asks the user: Yes (0) closes all windows, unmarks all buttons
   * and allows; No refuses. The same customer is always allowed. Example: windows open for number
   * 1001 and row 1002 selected leads to the question.
   */
  private boolean checkPosibleOpen()
  {  
  	if ((plpcForm == null) && (wearerForm == null) && (cplTable == null) && (delVarForm == null) && (workOrderForm == null) &&
        (maintainDeliveryNotesForm == null) && (priceForm == null) && (invForm == null))
    {
      lastOpenCust = currentCust;
      return true;
    }

  	if ((lastOpenCust != null) && (lastOpenCust.getNumber() != currentCust.getNumber()))
  	{
  		if (0 == JOptionPane.showConfirmDialog(this, res.getString("msgChangeCust"), res.getString("msgQuestion"), 
  				                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
  		{
  			canCloseChildDialogs();
  			restoreAllBtn();
  			lastOpenCust = currentCust;
  			return true;
  		}
  		else
  			return false;
  	}
  	else
  	{
  		lastOpenCust = currentCust;
  		return true;
  	}	
  }
  
  /**
   * Opens the product list window for currentCust; customer selection inside it is disabled so it
   * stays on the dashboard's customer.
   */
  private void openPLPC()
  {
  	if (!checkPosibleOpen())
  		return;
  	closePLPC();
  	
  	plpcFrame = new JFrame(res.getString("titleProductListPerCustomer"))
    {
    	protected void processWindowEvent(WindowEvent e)
    	{
    		super.processWindowEvent(e);
    		if (e.getID() == WindowEvent.WINDOW_CLOSING)
    		{
          // A form that refuses actionDestroy keeps the window open.
          if (plpcForm != null)
    		  {
    		    if (!plpcForm.actionDestroy())
    		    	return;
    		  }	
    		  plpcForm = null;
    		  setVisible(false);
    		  dispose();
    		  restoreOpenedBtn(btnProductList, true);
    		}
    	}  
    };
    
    setOpenedBtn(btnProductList);
    plpcFrame.setIconImage(MainFrame.getInstance().getIconImage());
    JPanel contentPane = (JPanel)plpcFrame.getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
  	contentPane.setLayout(new BorderLayout());
  	
  	plpcForm = new ProductListPerCustomerForm(openModeForm, plpcFrame) {
      
      protected JABSPresentationObject createPresentationObject() {
        
        presentation = new MyPresentation(this) {
          // buFilter is overridden to do nothing inside windows opened from the dashboard.
          protected void buFilter() {
          }
        };
        
        presentation.setParentPresentationObject(this);
        
        // Pressing Enter in the customer field reruns the form's load with argument true.
        presentation.srfCustomer.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            actionEnterPressed(true);
          }
        });
        return presentation;
      }  
    };
    
    // A customer the form rejects closes the window before it is shown.
    if (!plpcForm.isValidCust(currentCust))
    {
     closePLPC();
     restoreOpenedBtn(btnProductList, true);
     return;
    }
    
    plpcForm.fillCustomerFromAdjustInvoiceHeader(currentCust, false);
    plpcForm.setCustomerSelectionEnabled(false);
    // Fixed preferred size of 1500×600, applied before pack sizes the frame.
    plpcForm.setPreferredSize(new Dimension(1500,600));
    parentFrame.setVisible(true);
    contentPane.add(plpcForm);
    plpcFrame.pack();
    plpcFrame.setLocationRelativeTo(parentFrame);
    plpcFrame.setVisible(true);
  }
   
  private void closeCPL()
  {
    if (cplTable != null)
    {
    	cplTable.actionDestroy();
    	cplTable.setVisible(false);
    	cplTable = null;
    	cplFrame.dispose();
    }	
  }
  
  /**
   * Opens the standard delivery table for currentCust. Both access level and level come from
   * openModeForm, so they follow the read-only or modify decision made in valueChanged.
   */
  private void openCPL()
  {
    if (!checkPosibleOpen())
      return;
    closeCPL();  
    cplFrame = new JFrame(res.getString("btnCPL"))
    {
      protected void processWindowEvent(WindowEvent e)
      {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
        	if (cplTable != null)
        	{
        		if (!cplTable.actionDestroy())
                return;
        	}
          setVisible(false);
          cplTable = null;
          dispose();
          restoreOpenedBtn(btnCPL, true);
        }
      }  
    };
    
    setOpenedBtn(btnCPL);
    cplFrame.setIconImage(MainFrame.getInstance().getIconImage());
    JPanel contentPane = (JPanel)cplFrame.getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
    contentPane.setLayout(new BorderLayout());
    
    cplTable = new StandardDeliveryTable(cplFrame) {
    	
      protected void buFilter() {      	
      }
      
      // Marks the table as opened from the switchboard.
      protected boolean isFromSwitch(){
      	return true;
      }    
    };
    
    if (!cplTable.isValidCust(currentCust))
    {
    	closeCPL();
    	restoreOpenedBtn(btnCPL, true);	
    	return;
    }
    
    cplTable.setAccessLevel(openModeForm);
    cplTable.setLevel(openModeForm);
    cplTable.setCustomer(false, currentCust);
    
  	// Loads the customer's rows before the table is added and shown.
  	cplTable.populate(currentCust, true);
            
    contentPane.add(cplTable);
      
    parentFrame.setVisible(true);
    cplFrame.pack();                            
    cplFrame.setLocationRelativeTo(parentFrame);
    cplFrame.setVisible(true);
  }
  
  /**
   * Same teardown order as closeWorkOrders, for the delivery variations window.
   */
  private void closeDelVar()
  {
  	if (delVarForm != null)
  	{
  		delVarForm.actionDestroy();
  		delVarForm.setVisible(false);
  		delVarForm = null;
  		delVarFrame.dispose();
  	}	
  }
  
  /**
   * Marks a button as having an open window: grey background and a bold copy of btnCPL's font name
   * and size.
   */
  private void setOpenedBtn(JABSButton btn)
  {
  	btn.setBackground(markOpened);
  	Font font = btnCPL.getFont();
  	btn.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
  }
  
  /**
   * Puts back the saved background and font. With enabled true, the filter controls are
   * re-enabled; restoreAllBtn passes false and re-enables them once at the end.
   */
  private void restoreOpenedBtn(JABSButton btn, boolean enabled)
  {
  	btn.setBackground(saveBtnColor);
  	btn.setFont(saveFont);
    if (enabled)
    	setChildEnabled(true);
  }  	
  
  /**
   * Opens the delivery variations window for currentCust. The presentation starts with an empty
   * DistributionPoint as its current object and a listener added by addListener.
   */
  private void openDelVar()
  {
    if (!checkPosibleOpen())
      return;
    closeDelVar();  
    delVarFrame = new JFrame(res.getString("btnDelVar"))
    		{
          protected void processWindowEvent(WindowEvent e)
          {
          	super.processWindowEvent(e);
          	if (e.getID() == WindowEvent.WINDOW_CLOSING)
            {
          	  if (delVarForm != null)
          	  {
          	  	if (!delVarForm.actionDestroy())
    	              return;
          	  }  
    	        setVisible(false);
    	        dispose();
    	        delVarForm = null;
          	  restoreOpenedBtn(btnDelVar, true);
          	}
    	    }  
    		};
    		
    		setOpenedBtn(btnDelVar);
        delVarFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)delVarFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
        contentPane.setLayout(new BorderLayout());
        
        delVarForm = new DeliveryVariationsForm(this.openModeForm, delVarFrame) {
          
          protected JABSPresentationObject createPresentationObject() {
            presentation = new JDeliveryVariations() {
              
            	protected void buFilter() {
              }  
            };
            
            presentation.setParentPresentationObject(this);
            addListener();
    				presentation.setCurrentObject(new DistributionPoint());
            return presentation;
          }  
        };
        
        // When the customer is rejected, the window is closed before it is shown.
        if (!delVarForm.setCustomer(currentCust, false))
        {
      	  closeDelVar();
      	  restoreOpenedBtn(btnDelVar, true);	
      	  return;
        }
            
        ((JDeliveryVariations)delVarForm.getPresentationObject()).actionCustomerSelected(false);
        parentFrame.setVisible(true);
        contentPane.add(delVarForm);
        delVarFrame.pack();
        delVarFrame.setLocationRelativeTo(parentFrame);
        // Records the opened form name in ABSSettings before the frame becomes visible.
        ABSSettings.setCurrentOpenedForm("DeliveryVariations");
        delVarFrame.setVisible(true);
  }
  
  /**
   * Disposes the frame and destroys the form, each only when present.
   */
  private void closeDelNotes()
  {
    if (packingAndDeliveryNotesFrame != null)
      packingAndDeliveryNotesFrame.dispose();                         
    if (maintainDeliveryNotesForm != null)
      maintainDeliveryNotesForm.actionDestroy();
  }
  
  /**
   * Opens packing and delivery notes for currentCust in read mode, then switches to modify mode
   * (2) when the user group's dashboard right is inquiry-and-modify and either the switchboard
   * restriction is 2 or the customer is processed or invoiced by the filtered business unit for
   * the group. With no business unit filter, -1 is sent as its ID.
   */
  private void openDelNotes()
  {
    if (!checkPosibleOpen())
      return;
    closeDelNotes();
    
    packingAndDeliveryNotesFrame = new JFrame(res.getString("titleMaintainPackingAndDelivery")) 
    		{
          // Closing always succeeds here; the form is cleared without asking it first.
          protected void processWindowEvent(WindowEvent e)
          {
            super.processWindowEvent(e);
            if (e.getID() == WindowEvent.WINDOW_CLOSING)
            {
              setVisible(false);
              dispose();
              maintainDeliveryNotesForm = null;
              restoreOpenedBtn(btnDelNotes, true);
          	}
    	    }  
    		};
    		
    		setOpenedBtn(btnDelNotes);
    		packingAndDeliveryNotesFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)packingAndDeliveryNotesFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
        contentPane.setLayout(new BorderLayout());
        
        maintainDeliveryNotesForm = new MaintainDeliveryNotesForm(this.openModeForm, packingAndDeliveryNotesFrame) {
          
          protected JABSPresentationObject createPresentationObject() {
            presentation = new JMaintainDeliveryNotes(2){  
            	protected void buFilter() {
            	}
            
            };
            presentation.setParentPresentationObject(this);
            // The presentation is told to check business units.
            presentation.setCheckBU(true);
            return presentation;
          }  
        };
        
        // The form is added and the customer tab set before the mode decision, so a rejected
        // customer ends the open early.
        this.dialogOpened();
        contentPane.add(maintainDeliveryNotesForm);
        if (!maintainDeliveryNotesForm.setCustomerTab(currentCust))
        {
      	  closeDelNotes();
      	  restoreOpenedBtn(btnDelNotes, true);	
      	  return;
        }
        ((JMaintainDeliveryNotes)maintainDeliveryNotesForm.getPresentationObject()).publicPopulate();
        
        
        try {
          boolean modifyMode = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getDashboard() == UserGroup.DASHBOARD_INQUIRY_AND_MODIFY;
          
          if (modifyMode) {
          	BusinessUnit bu = (cbOnlyCustFrom.isSelected() && cmbFromBU.getSelectedItem() != null) ? (BusinessUnit)cmbFromBU.getSelectedItem(): null;
          	long buId = bu == null? -1: bu.getID();
          	modifyMode = switchBoardRestriction == 2 || ProxyAppServer.getInstance().getCustomerMgr().isCustomerProcessedOrInvoicedByBUPerUserGroup(currentCust.getID(), buId); 
          }
          
          if (modifyMode)
            maintainDeliveryNotesForm.getPresentationObject().setMode(2);
          
        } catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
                
        parentFrame.setVisible(true);
        packingAndDeliveryNotesFrame.pack();
        packingAndDeliveryNotesFrame.setLocationRelativeTo(parentFrame);
        ABSSettings.setCurrentOpenedForm("MaintainDeliveryNotes");
        packingAndDeliveryNotesFrame.setVisible(true);
  }
  
  /**
   * Disposes the frame and destroys the form, each only when present.
   */
  private void closeWearers()
  {
    if (wearersFrame != null)
      wearersFrame.dispose();                                
    if (wearerForm != null)
    	wearerForm.actionDestroy();
  }
  
  /**
   * Opens the wearers window for currentCust, passing openModeDlg as the mode so it follows the
   * access decision from valueChanged.
   */
  private void openWearers()
  {
  	if (!checkPosibleOpen())
  		return;
    closeWearers();
        
    wearersFrame = new JFrame(res.getString("btnWearers"))
                    {
                      protected void processWindowEvent(WindowEvent e)
                      {
                      	super.processWindowEvent(e);
                      	if (e.getID() == WindowEvent.WINDOW_CLOSING)
                    	  {
                      		setVisible(false);
                          dispose();
                          wearerForm = null;
                          restoreOpenedBtn(btnWearers, true);
                      	}
                      }  
                    };
                    
    		setOpenedBtn(btnWearers);
    		wearersFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)wearersFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
        contentPane.setLayout(new BorderLayout());
        
        wearerForm = new WearerForm(this.openModeForm, wearersFrame) {
          
          protected JABSPresentationObject createPresentationObject() {
          	// When the form was not opened from the main frame, the static JWearers.master flag is
          	// set to false before the presentation is built.
          	if (!fromMainFrame)
          		JWearers.master = false;
              
          	presentation = new JWearers(openModeForm) {
              protected void buFilter() {
              }  
            };
            presentation.setParentPresentationObject(this);
            prepareSrfCustomer();
            return presentation;
          }  
        };
        
        // A customer the form rejects closes the window before it is shown.
        if (!wearerForm.setSelectedCustomer(currentCust, false, openModeDlg))
        {
        	closeWearers();
        	restoreOpenedBtn(btnWearers, true);
        	return;
        }
        
        parentFrame.setVisible(true);
        contentPane.add(wearerForm);
        wearersFrame.pack();
        wearersFrame.setLocationRelativeTo(parentFrame);
        wearersFrame.setVisible(true);
  }
  
  private void closePriceList()
  {
  	if (priceForm != null)
  	{
  		priceForm.actionDestroy();
  		priceForm.setVisible(false);
  		priceForm = null;
  		priceFrame.dispose();
  	}
  }
 
  /**
   * Opens the price list window for currentCust. After the customer is accepted, the Enter action
   * runs and the customer is set once more before the frame is shown.
   */
  private void openPriceList()
  {
    if (!checkPosibleOpen())
      return;
    closePriceList();  
    priceFrame = new JFrame(res.getString("btnPriceLists"))          
    		         {
              		   protected void processWindowEvent(WindowEvent e)
              		   {
              		     super.processWindowEvent(e);
              		     if (e.getID() == WindowEvent.WINDOW_CLOSING)
              		     {
              		     	if (priceForm != null)
              		     	{
              		     		if (!priceForm.actionDestroy())
              		     			return;
              		     		}	
              		     	setVisible(false);
              		       dispose();
              		       priceForm = null;
              		     	 restoreOpenedBtn(btnPriceList, true);
              		     }
              		   }  
    		         };
    		         
    		setOpenedBtn(btnPriceList);
        priceFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)priceFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
        contentPane.setLayout(new BorderLayout());
        priceForm = new PriceListPerCustomerForm(this.openModeForm, priceFrame) {
        	
        	protected JABSPresentationObject createPresentationObject() {
            presentation = new JPriceListPerCustomer() {
            	
              protected void buFilter() {
              }  
            };
            presentation.setParentPresentationObject(this);
            // Enter in the customer field reruns the form's Enter action.
            presentation.srfCustomer.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                actionEnterPressed();
              }
            });
            return presentation;
          }  
        };
        
        // When the customer is rejected, the window is closed and the button unmarked.
        if (!priceForm.setCustomer(false, currentCust))
        {
      	  closePriceList();
      	  restoreOpenedBtn(btnPriceList, true);	
      	  return;
        }
         
        priceForm.actionEnterPressed();  
        priceForm.setCustomer(false, currentCust);         
        parentFrame.setVisible(true);
        contentPane.add(priceForm);
        priceFrame.pack();
        priceFrame.setLocationRelativeTo(parentFrame);
        priceFrame.setVisible(true);
  }
  
  private void closeInvoices()
  {
  	if (invForm != null)
  	{
  		invForm.actionDestroy();
  		invForm.setVisible(false);
  		invForm = null;
  		invFrame.dispose();
  	}
  }
    
  /**
   * Opens the invoices window for currentCust. The presentation is flagged as called from the
   * dashboard, gets mode 3 when the form's access level is 1 and mode 2 otherwise, and takes
   * openModeForm as its access level.
   */
  private void openInvoices()
  {
    if (!checkPosibleOpen())
      return;
    closeInvoices();  
  	invFrame = new JFrame(res.getString("btnInvoices"))
             {
                protected void processWindowEvent(WindowEvent e) 
                {
      	           super.processWindowEvent(e);
                   if (e.getID() == WindowEvent.WINDOW_CLOSING)
                   {
      	             if (invForm != null)
      	             {
      	             	 if (!invForm.actionDestroy())
      	             	   return;
      	             	}	
      	             setVisible(false);
      	             dispose();
      	             invForm = null;
      	             restoreOpenedBtn(btnInvoices, true);
      	          }
               }  
             };
             
      setOpenedBtn(btnInvoices);                
		  invFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel) invFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
        contentPane.setLayout(new BorderLayout());
        
        invForm = new MaintainInvoicesForm(this.openModeForm, invFrame) {
          protected JABSPresentationObject createPresentationObject() {
            presentation = new JMaintainInvoices() {
              protected void buFilter() {
              }  
            };
            presentation.setCallFromDashBoard(true);
            presentation.setParentPresentationObject(this);
            if (this.getAccessLevel() == 1)
            	presentation.setMode(3);
            else
              presentation.setMode(2);
            presentation.setAccessLevel(openModeForm);
            return presentation;
          }  
        };
      
        // When the customer is rejected, the window is closed and the button unmarked.
        if (!invForm.setCustomer(currentCust))
        {
        	closeInvoices();
        	restoreOpenedBtn(btnInvoices, true);	
        	return;
        }
        
        parentFrame.setVisible(true);
        contentPane.add(invForm);
        invFrame.pack();
        invFrame.setLocationRelativeTo(parentFrame);
        ABSSettings.setCurrentOpenedForm("MaintainInvoices");
        invFrame.setVisible(true);
  }
  
  /**
   * Enables or disables the search and filter controls together. The show-only buttons also need
   * cbShowOnly checked, and the two business unit controls always end up following cbOnlyCustFrom,
   * whatever setEnabled is.
   */
  private void setChildEnabled(boolean setEnabled)
  {
    btnFind.setEnabled(setEnabled);
    btnReloadSelection.setEnabled(setEnabled);
    cmbSearchCustomer.setEnabled(setEnabled);
    rbSelectCust.setEnabled(setEnabled);
    cmbSearchOption.setEnabled(setEnabled);
    txtSearchField.setEnabled(setEnabled);
    cbOnlyShowActive.setEnabled(setEnabled);
    cbOnlyCustFrom.setEnabled(setEnabled);
    cmbFromBU.setEnabled(setEnabled);
    cbShowOnly.setEnabled(setEnabled);
    rbShowOnly.getRBButton(2).setEnabled(setEnabled && cbShowOnly.isSelected());
    rbShowOnly.getRBButton(3).setEnabled(setEnabled && cbShowOnly.isSelected());
    cmbBUFunction.setEnabled(cbOnlyCustFrom.isSelected());
    cmbFromBU.setEnabled(cbOnlyCustFrom.isSelected());
  }
  
  /**
   * Enables or disables all footer buttons and btnModify; the transparency button is touched only
   * when it was created.
   */
  private void refreshButtons(boolean enable)
  {
  	btnProductList.setEnabled(enable);
  	btnCPL.setEnabled(enable);
    btnDelVar.setEnabled(enable);
    btnDelNotes.setEnabled(enable);
  	btnWearers.setEnabled(enable);
  	btnWorkOrder.setEnabled(enable);
  	btnPriceList.setEnabled(enable);
  	btnInvoices.setEnabled(enable);
  	btnModify.setEnabled(enable);
    if (btnTransparency != null)
  	  btnTransparency.setEnabled(enable);
  }
  
  /**
   * Unmarks every footer button without re-enabling the filters each time, then re-enables them
   * once.
   */
  private void restoreAllBtn()
  {
  	restoreOpenedBtn(btnProductList, false);
  	restoreOpenedBtn(btnCPL, false);
  	restoreOpenedBtn(btnDelVar, false);
  	restoreOpenedBtn(btnDelNotes, false);
  	restoreOpenedBtn(btnWearers, false);
  	restoreOpenedBtn(btnWorkOrder, false);
  	restoreOpenedBtn(btnPriceList, false);
  	restoreOpenedBtn(btnInvoices, false);
  	setChildEnabled(true);
  }
  
  /**
   * Loads the selected row's customer, enables the buttons, then decides access. The mode starts
   * read-only (3 and 1) and becomes modify (2 and 0) only when the customer is accessible for the
   * user's group and the group has the inquiry-and-modify dashboard right. Otherwise, with any
   * switchboard restriction, all buttons are disabled again.
   */
  public void valueChanged(ListSelectionEvent e) 
  {
    // A cleared selection gives -1, and the method returns without changing state.
    int row = getTable().convertViewRowToModelRow(getTable().getSelectedRow());
  	if (row < 0) {
  		return;
  	}	
  	
  	// Column 0 of each model row holds the customer ID as a Long.
  	long custID = ((Long)((ArrayList)getTableModel().getObjectAt(row)).get(0)).longValue();
  	
  	try {
  		if (currentCust == null || cachedCurrentCustID != custID) {	
  		  currentCust = (Customer)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(custID, Customer.class);
  		  cachedCurrentCustID = currentCust.getID();
  		}
  	} catch(Exception ex) {
  		ExceptionHandler.handle(ex);
  	}
  	refreshButtons(true);
  	boolean isCustGarment = false;
  	// With the garment filter active, every listed row is a garment customer, so no server call is
  	// needed; otherwise the server is asked, and a failed check counts as not garment.
  	if (rbSelectCust.getSelectedValue() == GARMENT_CUSTOMER) {
  		isCustGarment = true;
  	} else {
 	     try {
 	    	  isCustGarment = ProxyAppServer.getInstance().getCustomerMgr().isGarmentCust(custID);
 	     	} catch (Exception ex) {
 	     	 isCustGarment = false;
 	     }
  	}
    // Only garment customers can open the wearers window.
    btnWearers.setEnabled(isCustGarment);
    // From now on openDialog works and refreshToolbar enables btnModify.
    openDialogCustomer = true; 
    refreshToolbar();
    
    
    // read-only unless the user group may modify this customer
    openModeDlg = 3;
    openModeForm   = 1;
    
    boolean isCustomerDefaultBuAccessibleForUserGroup = false;
    
    try {
      // A failed access check counts as not accessible, which keeps the read-only mode.
      isCustomerDefaultBuAccessibleForUserGroup = ProxyAppServer.getInstance().getCustomerMgr().isCustomerAccesibleForUserGroup(custID, currentUser.getUserGroup().getID(), true, true);
    } catch (Exception ex) {
    	isCustomerDefaultBuAccessibleForUserGroup = false;
    }
    
    boolean modifyMode = isCustomerDefaultBuAccessibleForUserGroup && currentUser.getUserGroup().getDashboard() == UserGroup.DASHBOARD_INQUIRY_AND_MODIFY;  
    
    if (modifyMode) {
      openModeDlg = 2;
      openModeForm   = 0;	
    }
    else if (switchBoardRestriction != 0)
    {
      refreshButtons(false);
    }	
  }
  

	/**
	 * Destroys any earlier detail dialog so each open builds a new one. Read-only mode 3 maps to
	 * access level 1, and anything else to 0. openModeDlg is then passed as the dialog mode.
	 */
	protected void openDialogFromExistingRow(int mode) throws Exception {
		if (dataEntryDialog != null){
			dataEntryDialog.actionDestroy();
			dataEntryDialog = null;
		}
		if (openModeDlg == 3)
		    setAccessLevel(1);
		else
		    setAccessLevel(0);
			
		super.openDialogFromExistingRow(openModeDlg);
	}  
 
  /**
   * Detail dialog for one customer, sized 1000×650, that pages through the dashboard's own rows
   * and sets read-only or modify mode per customer.
   */
  public class CustomerDialog extends JDataEntryDialog 
  {
  	
    private JCustomer myJCustomer;
    
    public CustomerDialog(int accessLevel, IABSTableModel myModel) throws Exception
    {
      super(accessLevel, myModel);
      //create dialog
      this.setTitleForm(DashboardTable.this.res.getString("titleCustomer"));
      this.setSize(1000, 650);
    }

    /**
     * Business unit filtering is switched off on the presentation while the dialog exists;
     * actionDestroy switches it back on.
     */
    protected JABSPresentationObject createPresentationObject()  {
      myJCustomer = new JCustomer();
      myJCustomer.buFilter(false);
      myJCustomer.srfCustomer.setShowInstructions(true, this, true, "Customer");
      return myJCustomer;
    }

    /**
     * The presentation is restored and released only when the base destroy succeeds; otherwise the
     * dialog stays as it is.
     */
    public boolean actionDestroy() {
      if (super.actionDestroy()) {
        myJCustomer.buFilter(true);
        myJCustomer = null;
        return true;
      }
      return false;
    }
    
    public boolean actionClose() {
      return super.actionClose();
    }
    
    /**
     * Each navigation action maps to a move code for actionMove.
     */
    public synchronized  boolean actionNext() {
      return actionMove(0);
    }
    
    public synchronized boolean actionPrevious() {
      return actionMove(1);
    }
    
    public synchronized boolean actionFirst() {
      return actionMove(2);
    }
    
    public synchronized boolean actionLast() {
      return actionMove(3);
    }
    
    // move: 0 = next, 1 = previous, 2 = first, 3 = last
    public boolean actionMove(int move) 
    {
      int nextCustomerIndex = 0;
      boolean isCustomerProcessedOrInvoicedByBUPerUserGroup = false;
      try {
      	while (true) {
      	  // The loop stops when the current record may not change or when the iterator has no rows
      	  // on either side.
      	  if (canChangeRecord() && (iterator.hasNext() || iterator.hasPrevious()))
        		getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      		else
      			return false;
        
        if (move == 0)
          nextCustomerIndex = DashboardTable.this.getTable().convertViewRowToModelRow(iterator.getNextIndex());
   	    else if (move == 1)
          nextCustomerIndex = DashboardTable.this.getTable().convertViewRowToModelRow(iterator.getPreviousIndex());
        else if (move == 2)
          nextCustomerIndex = DashboardTable.this.getTable().convertViewRowToModelRow(iterator.getFirstIndex());
        else if (move == 3)
          nextCustomerIndex = DashboardTable.this.getTable().convertViewRowToModelRow(iterator.getLastIndex());
  
        
        // A negative model index means no target row, and the move fails.
        if (nextCustomerIndex < 0)
          return false;

      	long custID = ((Long)((ArrayList)getTableModel().getObjectAt(nextCustomerIndex)).get(0)).longValue();
        
      	isCustomerProcessedOrInvoicedByBUPerUserGroup = ProxyAppServer.getInstance().getCustomerMgr().isCustomerAccesibleForUserGroup(custID, currentUser.getUserGroup().getID(), true, true);
       
	      // Records visited indexes so the first/last search cannot revisit a row and loop
	      // forever.
	      HashMap<Long, Boolean> customerIndexes = new HashMap<Long, Boolean>();
	        
	      if (move == 2 || move == 3)
	        while (!isCustomerProcessedOrInvoicedByBUPerUserGroup && nextCustomerIndex >=0 && (customerIndexes.get(Long.valueOf(nextCustomerIndex)) == null || !customerIndexes.get(Long.valueOf(nextCustomerIndex)).booleanValue()))  {
	          if (move == 2)
	            nextCustomerIndex = DashboardTable.this.getTable().convertViewRowToModelRow(iterator.getNextIndex());
	          if (move == 3)
	            nextCustomerIndex = DashboardTable.this.getTable().convertViewRowToModelRow(iterator.getPreviousIndex());
	            
	          custID = ((Long)((ArrayList)getTableModel().getObjectAt(nextCustomerIndex)).get(0)).longValue();
	          isCustomerProcessedOrInvoicedByBUPerUserGroup = ProxyAppServer.getInstance().getCustomerMgr().isCustomerAccesibleForUserGroup(custID, currentUser.getUserGroup().getID(), true, true);
	          if (nextCustomerIndex < 0)
	            return false;
	          customerIndexes.put(Long.valueOf(nextCustomerIndex), true);
	        }
	      
	        if (!isCustomerProcessedOrInvoicedByBUPerUserGroup && switchBoardRestriction != 0)
	          continue; // skip inaccessible customers without showing them
	        updateNavigationButtons();
	        absPresentationObject.setSomethingChanged(false);
	        updatePresentationObject(nextCustomerIndex);
	        
	        // An accessible customer switches both the presentation and the dialog to modify mode
	        // (access 0, mode 2) and enables the buttons.
	        if (isCustomerProcessedOrInvoicedByBUPerUserGroup) 
	        {
	        	 myJCustomer.setAccessLevel(0);
	         	 myJCustomer.setMode(2);
	         	 myJCustomer.setSomethingChanged(false);
	         	 setAccessLevel(0);
	         	 setMode(2);
	         	 refreshButtons(true);
	         	 return true;
	        }
	      
	        if (switchBoardRestriction != 0)
	          continue; // keep moving until an accessible customer is found
	         else  {
	        	// With no restriction, an inaccessible customer is still shown, but read-only
	        	// (access 1, mode 3).
	        	myJCustomer.setAccessLevel(1);
             myJCustomer.setMode(3);
             myJCustomer.setSomethingChanged(false);
             setAccessLevel(1);
             setMode(3);
             refreshButtons(true);
	         }
	        return true;
      	}
      } catch (Exception e) {
        e.printStackTrace();
        ExceptionHandler.handleWithDialog(e, e.getMessage());
        return false;
      } finally {
        getRootPane().setCursor(Cursor.getDefaultCursor());
        MainFrame.getInstance().updateClientMemoryUsageInformation();
      }
    }
  } // CustomerDialog
  
  /**
   * Saves the current filter choices first, then destroys without pooling.
   */
  public boolean actionDestroy() {
  	saveSelections();
  	return actionDestroy(false);
  }
  
  /**
   * Closes every child window before hiding the panel and handing over to the base destroy.
   */
  public boolean actionDestroy(boolean poolJPO)
  {
    canCloseChildDialogs();
    this.setVisible(false);
    return super.actionDestroy(poolJPO);
  }
  
  /**
   * Sorting is off while the table loads, with a sort criterion registered on column 0;
   * doAfterUpdateGrid switches it back on after each getCollection.
   */
  protected void configureTable() {
    table.setSortingAllowed(false);
    table.addSortCriteria(0, true, false);
  }
  
  protected void doAfterUpdateGrid() {
    table.setSortingAllowed(true);
  }
  
  /**
   * The user config folder string is joined directly with the file name.
   */
  private String getSaveSelFileName() {
    return MainFrame.getFolders().getUserConfigFolder() + saveSelFileName;
  }
  
  /**
   * Writes each control as a string: checkboxes as "1" or "0", combos as their selected index,
   * radio groups as their selected value, and the search text as typed. Example: a third business
   * unit entry is stored as "2". Because the business unit is stored by position, restoring
   * depends on the combo listing units in the same order. Write failures are printed, and close
   * failures are logged.
   */
  private void saveSelections() {
    Properties props = new Properties();
    
    props.setProperty("cbOnlyCustFrom", cbOnlyCustFrom.isSelected() ? "1" : "0");
    props.setProperty("cmbFromBU", String.valueOf(cmbFromBU.getSelectedIndex()));
    props.setProperty("cmbBUFunction", String.valueOf( cmbBUFunction.getSelectedIndex()));
    props.setProperty("cmbSearchCustomer", String.valueOf(cmbSearchCustomer.getSelectedIndex()));
    props.setProperty("cmbSearchOption", String.valueOf(cmbSearchOption.getSelectedIndex()));
    props.setProperty("txtSearchField", txtSearchField.getText());
    props.setProperty("cbShowOnly", cbShowOnly.isSelected() ? "1" : "0");
    props.setProperty("rbShowOnly", String.valueOf(rbShowOnly.getSelectedValue()));
    props.setProperty("rbSelectCust", String.valueOf(rbSelectCust.getSelectedValue()));
     
    FileOutputStream fos = null;                        
                      
    try {
      fos = new FileOutputStream(getSaveSelFileName());
      props.store(fos, null);
      props = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
    	try {
      		if(fos != null)
      			fos.close();
      		fos = null;
    	} catch (IOException ioe) {
      		ExceptionHandler.handleWithLogOnly(ioe, "Input/Output Exception");
    	}
  	}
  }
  
  /**
   * Returns false when the file is missing or cannot be read, leaving the defaults in place.
   * Otherwise it applies the saved values and returns true. Missing keys for checkboxes and combos
   * fall back to "0".
   */
  private boolean loadSelections() {
  	File file = new File(getSaveSelFileName());
  	boolean exists =  file.isFile() && file.exists();
  	file = null;
  	if (exists == false) 
  	  return false;
  	
  	Properties props = new Properties(); 
  	FileInputStream fio=null;
  	try	{
    		fio = new FileInputStream(getSaveSelFileName());
    		props.load(fio);
    	} catch(Exception e) {
    		ExceptionHandler.handleWithLogOnly(e, "Exception when loading selections");
    		return false;
    	} finally {
    		try {
      			if(fio != null)
      				fio.close();
      		  fio = null;
    		} catch (IOException ioe) {
      		ExceptionHandler.handleWithLogOnly(ioe, "Input/Output Exception");
    	  }
  		}
    
    cbOnlyCustFrom.setSelected(props.getProperty("cbOnlyCustFrom", "0").equals("1"));
    int buIndex = Integer.parseInt(props.getProperty("cmbFromBU", "0"));
    // A saved index beyond the current list is replaced by -1 (no selection). Example: index 5
    // with 4 business units selects nothing.
    cmbFromBU.setSelectedIndex(buIndex < cmbFromBU.getItemCount() ? buIndex : -1);
    cmbBUFunction.setSelectedIndex(Integer.parseInt(props.getProperty("cmbBUFunction" , "0")));
    cmbSearchCustomer.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchCustomer", "0")));
    cmbSearchOption.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchOption", "0")));
    txtSearchField.setText(props.getProperty("txtSearchField"));
    cbShowOnly.setSelected(props.getProperty("cbShowOnly", "0").equals("1"));
    // The show-only group is enabled only when the restored checkbox is checked.
    if (cbShowOnly.isSelected())
    	rbShowOnly.setEnabled(true);
    rbShowOnly.setSelectedValue(Integer.parseInt(props.getProperty("rbShowOnly")));
    rbSelectCust.setSelectedValue(Integer.parseInt(props.getProperty("rbSelectCust")));
    
    props = null;
    
    return true;
  }
  
}
