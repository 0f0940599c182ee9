/*
 * Provides a department search screen: filter controls for business unit, chain, customer,
 * delivery point, distribution point and a free-text field sit in a grid above a
 * DepartmentSwichBoardTable that shows the results. The check handlers cascade through the
 * filters, so changing one filter enables, disables, clears or reloads the filters below it.
 * createSelectionCriteriaFromFilters turns the ticked filters into a SelectionCriteria, or returns
 * null when nothing is set. The filter state is written to a properties file in the user config
 * folder when the screen is destroyed, and read back by fillDefaults and by the reload button.
 * fillDefaults dereferences the components that jbInit builds, so jbInit must have run before it.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.MainFrame;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSContainerOrderFocusTraversalPolicy;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSScrollTablePane;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSFindButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import javax.swing.plaf.basic.BasicSplitPaneDivider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

/**
 * A presentation object whose load, store, create and remove hooks do nothing; it forces mode 2,
 * access level 0 and an unchanged state on itself, whatever values callers pass in.
 */
public class JDepartmentSwitchBoard extends JABSPresentationObject {

	/**
	 * Loaded in jbInit; the inner combo models load it themselves if it is still null when they
	 * are built.
	 */
	private transient ABSResourceBundle res;
	JABSCheckBox cbSelectCustForBU;
	BusinessUnitComboBox cmbSelectOnlyBU;
	JABSCheckBox cbSelectDepartmentForChain;
	ChainComboBox cmbChain;
	JABSCheckBox cbSelectDepartmentForCustomer;
	JABSCustomerSearchField srfSelectOnlyCustomer;
	JABSCheckBox cbDeliveryPoint;
	DeliveryPointComboBox cmbDeliveryPoint;
	JABSCheckBox cbDistributionPoint;
	DistributionPointComboBox cmbDistributionPoint;
	JABSFaddingLabel titleSearchDepartment;
	JABSOptionsComboBox cmbSearchField;
	JABSOptionsComboBox cmbSearchOptionStr;
	JABSStringTextField txtValue;
	JABSFindButton btnFind;
	JABSButton btnReloadSelection;
	DepartmentSwichBoardTable departmentTable;
	/**
	 * Appended directly to the user config folder path by getSaveSelFileName.
	 */
	protected static final String saveSelFileName = "departmentdashboard.properties";
	/**
	 * Only read and written through its accessors; no other code in this class branches on it.
	 */
	private boolean calledFromDashboard;
	/**
	 * Set by loadSelections from the saved customer ID. The saved value is -1 when no customer was
	 * chosen and 0 when the key is missing.
	 */
	private long lastCustID=-1;
	/** Constructor. */
	public JDepartmentSwitchBoard() {
		// fillDefaults sets the defaults and then calls loadSelections, so a saved file overrides
		// the defaults as soon as the object is built.
		super();
		fillDefaults();
	}
	/** mapObjectToScreen.
	 * Not Used. */
	protected void mapObjectToScreen(PersistentObject po) {
		// Not Used
	}
	/** mapScreenToObject.
	 * Not Used. */
	protected void mapScreenToObject(PersistentObject po) {
		// Not Used
	}
	/** load.
	 * Not Used. */
	public PersistentObject load(long oID) throws Exception {
		// Not Used
		return null;
	}
	/** store.
	 * Not Used. */
	public void store() throws Exception {
		// Not Used
	}
	/** create.
	 * Not Used. */
	public void create() throws Exception {
		// Not Used
	}
	/** remove.
	 * Not Used. */
	public void remove() throws Exception {
		// Not Used
	}
	/** jbInit. */
	protected void jbInit() {
		// The same bundle supplies the labels here and the titles and text of the message dialogs.
		res = ABSResourceBundle.getBundle("DepartmentSwitchBoard_Res");
		// A shared preferred size for most filter inputs; the checkboxes for delivery and
		// distribution points and the find button get their own sizes.
		Dimension dim = new Dimension(200, 19);
		cbSelectCustForBU = new JABSCheckBox();
		cbSelectCustForBU.setText(res.getString("cbSelectCustForBU"));
		cbSelectCustForBU.addActionListener(new java.awt.event.ActionListener() {
			// Ticking or unticking the BU box enables or clears the BU combo, and then resets
			// every dependent filter through checkBU.
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkSelectOnlyBU();}});	
		cmbSelectOnlyBU = new BusinessUnitComboBox();
		cmbSelectOnlyBU.setPreferredSize(dim);
		// Fills the combo before the item listener is attached, so this first fill does not run
		// checkBU.
		cmbSelectOnlyBU.refresh(null);
		cmbSelectOnlyBU.addItemListener(new java.awt.event.ItemListener() {
			// Any BU change resets the chain, customer, delivery point and distribution point
			// filters and re-scopes the customer search to the new BU.
			public void itemStateChanged(ItemEvent e) {JDepartmentSwitchBoard.this.checkBU();}});
		cbSelectDepartmentForChain = new JABSCheckBox();
		cbSelectDepartmentForChain.setText(res.getString("cbSelectDepartmentForChain")); 
		cbSelectDepartmentForChain.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkChain();}});	
		cmbChain = ChainComboBox.createComboBox();
		cmbChain.setPreferredSize(dim);
		cbSelectDepartmentForCustomer = new JABSCheckBox();
		cbSelectDepartmentForCustomer.setText(res.getString("cbSelectDepartmentForCustomer")); 
		cbSelectDepartmentForCustomer.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkSelectOnlyCustomer();}});	
		srfSelectOnlyCustomer = new JABSCustomerSearchField();
		srfSelectOnlyCustomer.setPreferredSize(dim);
		// Inactive customers stay selectable in the search field.
		srfSelectOnlyCustomer.setFilterForActive(false);
		srfSelectOnlyCustomer.addActionListener(new ActionListener(){				
			// Choosing or clearing a customer enables or disables the delivery and distribution
			// checkboxes and reloads their combos.
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkCustomerSelected();}});	
		cbDeliveryPoint = new JABSCheckBox();
		cbDeliveryPoint.setText(res.getString("cbDeliveryPoint")); 
		cbDeliveryPoint.addActionListener(new java.awt.event.ActionListener(){
			// The checkbox and the combo share this handler, so picking a delivery point also
			// re-scopes the distribution point list to it.
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkDepartmentDeliveryPoint();}});	
		cbDeliveryPoint.setPreferredSize(new Dimension(150,19));
		cmbDeliveryPoint =  DeliveryPointComboBox.createComboBox();
		cmbDeliveryPoint.setPreferredSize(dim);
		cmbDeliveryPoint.addActionListener(new java.awt.event.ActionListener() {
			// Runs again on every selection change in the combo, and each run unticks and clears
			// the distribution point filter.
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkDepartmentDeliveryPoint();}});	
		cbDistributionPoint = new JABSCheckBox();
		cbDistributionPoint.setText(res.getString("cbDistributionPoint")); 
		cbDistributionPoint.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {JDepartmentSwitchBoard.this.checkDepartment();}	});	
		cbDistributionPoint.setPreferredSize(new Dimension(150,19));
		cmbDistributionPoint = DistributionPointComboBox.createComboBox();
		cmbDistributionPoint.setPreferredSize(dim);
		titleSearchDepartment = new JABSFaddingLabel();
		titleSearchDepartment.setText(res.getString("titleSearchDepartment"));
		// Option values 1 to 13, as built in SearchFieldComboModel; checkSearchField adapts the
		// operator combo and the text input to the chosen field.
		cmbSearchField = (new SearchFieldComboModel()).createComboBox();
		cmbSearchField.setPreferredSize(dim);
		cmbSearchField.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e) {JDepartmentSwitchBoard.this.checkSearchField();}});
		// Operator values are 11 (begins with), 12 (contains) and 1 (equal to);
		// createSelectionCriteriaFromFilters adds the wildcards from this value.
		cmbSearchOptionStr = (new SearchOptionComboModel()).createComboBox();
		cmbSearchOptionStr.setPreferredSize(dim);
		txtValue = new JABSStringTextField();
		txtValue.setNoOfChars(40);
		txtValue.setPreferredSize(dim);
		// Enter in the value field runs the same search as the find button; the event is consumed
		// so the key is not processed any further.
		KeyAdapter keyEnter = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnFind_actionPerformed();
					e.consume();
				}
			}};
		txtValue.addKeyListener(keyEnter);		
		btnFind = new JABSFindButton(); 
		btnFind.setText(res.getString("btnSearch"));
		btnFind.setPreferredSize(new Dimension(118,70));
		AbstractAction findAction =(new AbstractAction("find"){ public void actionPerformed(ActionEvent e){ btnFind_actionPerformed(); }});
		btnReloadSelection = new JABSButton(false);
		btnReloadSelection.setText(res.getString("btnReloadLast")); 
		btnReloadSelection.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/RptOpen.gif"));
		AbstractAction reloadAction =(new AbstractAction("reload"){ public void actionPerformed(ActionEvent e){ btnReload_actionPerformed(); }});
		// F10 runs the search and F5 reloads the saved selections; both key strokes fire on key
		// release (the final true).
		JABSTablePanel.linkActionToButton(findAction, btnFind, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true));
		JABSTablePanel.linkActionToButton(reloadAction, btnReloadSelection, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true));
		// The table asks the anonymous subclass whether records may change, and the subclass
		// delegates to canChangeRecords1, which subclasses of this screen can override.
		departmentTable = new DepartmentSwichBoardTable(this){
			protected boolean canChangeRecords() {
				return JDepartmentSwitchBoard.this.canChangeRecords1();}};
		departmentTable.setPreferredSize(new Dimension(300,300));
		// Registers the table as a child object of this presentation object.
		addChildObject(departmentTable); 
		int idx = 1;
		ABSGridBagPanel panel = new ABSGridBagPanel();
		setFocusCycleRoot(true);  
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());
		idx=1;panel.addComponent(cbSelectCustForBU,1,1,2,1);panel.addComponent(cmbSelectOnlyBU,1,3,1,1);
		idx++;panel.addComponent(cbSelectDepartmentForChain,2,1,2,1);panel.addComponent(cmbChain,2,3,1,1);
		idx++;panel.addComponent(cbSelectDepartmentForCustomer,3,1,2,1);panel.addComponent(srfSelectOnlyCustomer,3,3,1,1);
		idx++;panel.addAnchoredComponent(cbDeliveryPoint,4,2,1,1,GridBagConstraints.EAST);
		panel.addComponent(cmbDeliveryPoint,4,3,3,1);
		idx++;panel.addAnchoredComponent(cbDistributionPoint,5,2,1,1,GridBagConstraints.EAST);panel.addComponent(cmbDistributionPoint,5,3,3,1);
		ABSGridBagPanel panel2 = new ABSGridBagPanel();
		int idx2;
		idx2=idx++;panel2.addFilledComponent(titleSearchDepartment,6,1,5,1,GridBagConstraints.HORIZONTAL);
		idx2++;panel2.addComponent(cmbSearchField,7,1,1,1);
		panel2.addComponent(cmbSearchOptionStr,7,2,1,1);
		panel2.addComponent(txtValue,7,3,1,1);
		// The free-text row is built in its own grid panel and then placed in the main panel,
		// filling both directions.
		panel.addFilledComponent(panel2,8,1,5,1,GridBagConstraints.BOTH);
		panel.addComponent(btnFind,1,4,2,2);
		panel.addComponent(btnReloadSelection,3,4,2,2);
		// This container-order policy replaces the MyFocusTraversalPolicy set above and is the one
		// in effect once jbInit returns.
		setFocusTraversalPolicy(new ABSContainerOrderFocusTraversalPolicy());  
		idx+=idx2;
		setLayout(new BorderLayout());
		add(panel,BorderLayout.NORTH);
		add(departmentTable,BorderLayout.CENTER);
		// Typed values are uppercased from the start; checkSearchField later switches this per
		// search field.
		txtValue.setUppercase(true);
	}
	/** fillDefaults. */
	public void fillDefaults() {
		// By default the search is limited to the current business unit and the chain combo stays
		// disabled until its box is ticked.
		cbSelectCustForBU.setSelected(true);
		cmbSelectOnlyBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
		cmbChain.setEnabled(false);
		// Returns false and leaves these defaults in place when no saved file exists or it cannot
		// be read.
		loadSelections();
	}
	/**
	 * Always true; the table's canChangeRecords returns this value.
	 */
	protected boolean canChangeRecords1() { return true;}
	public boolean isCalledFromDashboard() {
		return calledFromDashboard;
	}
	public void setCalledFromDashboard(boolean called) {
		this.calledFromDashboard = called;
	}
	/** btnReload_actionPerformed. */
	protected void btnReload_actionPerformed() {
		// Restores the saved filters first, so the repopulated table reflects the file rather than
		// what is on screen.
		loadSelections();
		this.departmentTable.populate(null);
	}
	/** btnFind_actionPerformed. */
	private void btnFind_actionPerformed() {
		// Each ticked filter must have a value; on the first empty one an info dialog is shown and
		// no query runs.
		if(cbSelectDepartmentForChain.isSelected() && (cmbChain.getSelectedItem() == null)){
			JOptionPane.showMessageDialog(this, res.getString("msgChainNotFilled"), res.getString("msgMessage"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if(cbSelectDepartmentForCustomer.isSelected() && (srfSelectOnlyCustomer.getSelectedCustomer() == null)){
			JOptionPane.showMessageDialog(this, res.getString("msgCustomerNotFilled"), res.getString("msgMessage"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if(cbDeliveryPoint.isSelected() && cmbDeliveryPoint.getSelectedItem() == null){
			JOptionPane.showMessageDialog(this, res.getString("msgDeliveryPointNotFilled"), res.getString("msgMessage"), JOptionPane.INFORMATION_MESSAGE);
			return;	
		}
		if(cbDistributionPoint.isSelected() && cmbDistributionPoint.getSelectedItem() == null){
			JOptionPane.showMessageDialog(this, res.getString("msgDistributionPointNotFilled"), res.getString("msgMessage"), JOptionPane.INFORMATION_MESSAGE);
			return;	
		}
		// The result count is checked after populating; an empty result shows a message but keeps
		// the empty table.
		departmentTable.populate(null);
		if(this.departmentTable.getTableModel().getRowCount() == 0){
			JOptionPane.showMessageDialog(this, res.getString("msgNoDepartmentFound"), res.getString("msgMessage"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	/** createSelectionCriteriaFromFilters. */
	public SelectionCriteria createSelectionCriteriaFromFilters() {
		// Adds one condition for each ticked filter that has a value. Each condition uses operator
		// 1 and the selected object's ID, and every condition passes 9 as its last argument.
		SelectionCriteria sc = new SelectionCriteria();
		if (cbSelectCustForBU.isSelected() && cmbSelectOnlyBU.getSelectedItem() != null) {
			BusinessUnit bu = (BusinessUnit)cmbSelectOnlyBU.getSelectedItem();
			sc.addCondition("SRCH_BUSINESSUNIT", 1, bu.getID(), 9);
		}
		if (cbSelectDepartmentForCustomer.isSelected() && srfSelectOnlyCustomer.getSelectedCustomer() != null) {
			Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
			sc.addCondition("SRCH_CUSTOMER", 1, cust.getID(), 9);
		}
		if (cbSelectDepartmentForChain.isSelected() && cmbChain.getSelectedItem() != null) {
			Chain chain = (Chain)cmbChain.getSelectedItem();
			sc.addCondition("SRCH_CHAIN", 1, chain.getID(), 9);
		}
		if (cbDeliveryPoint.isSelected() && cmbDeliveryPoint.getSelectedItem() != null) {
			DeliveryPoint dp = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
			sc.addCondition("SRCH_DELIVERYPOINT", 1, dp.getID(), 9);
		}
		if (cbDistributionPoint.isSelected() && cmbDistributionPoint.getSelectedItem() != null) {
			DistributionPoint dip = (DistributionPoint)cmbDistributionPoint.getSelectedItem();
			sc.addCondition("SRCH_DISTRIBUTIONPOINT", 1, dip.getID(), 9);
		}

		// The active-only filter is read from the table's own checkbox, not from this panel's
		// filters.
		if(departmentTable.cbOnlyShowActive.isSelected()) {
			sc.addCondition("active_department", 1, Boolean.valueOf(true), 9);
		}


		// Wildcards are added before the blank check. For example, "ABC" with option 11 becomes
		// "ABC%" and with option 12 becomes "%ABC%". With option 12 an empty text becomes "%%",
		// which is not blank, so it is kept as a condition.
		int sf = this.cmbSearchField.getSelectedOption();
		// A null field name means the chosen field has no criteria mapping, and no text condition
		// is added.
		String fieldName = Department.getSelectionCriteriaFieldName(sf);
		String str = txtValue.getText();
		int so = cmbSearchOptionStr.getSelectedOption();
		// 11 = begins with, 12 = contains
		if (so == 11) str += '%';
		else if (so == 12) str = '%' + str + '%';
		Object value = (str==null || str.trim().equals("")) ? null : str;
		if(value != null && fieldName != null) sc.addCondition(fieldName, so, value, 9);
		// Returns null instead of an empty criteria when no condition was added, so callers must
		// treat null as "no filter".
		if(sc.getConditions() == null || sc.getConditions().size()==0)
			sc = null;
		return sc;
	}
	/** checkSearchField. */
	private void checkSearchField() {
		// Both the operator combo and the text field are made visible again on every field change.
		int sf = cmbSearchField.getSelectedOption();
		cmbSearchOptionStr.setVisible(true);
		txtValue.setVisible(true);
		// Fields 1 and 3 default to equal-to (1). Every other field shows all three operators and
		// defaults to begins-with (11).
		if (sf == 1 || sf == 3) {
			cmbSearchOptionStr.setOptionVisible(11, true);
			cmbSearchOptionStr.setOptionVisible(12, true);
			cmbSearchOptionStr.setSelectedOption(1);
		} else {
			cmbSearchOptionStr.setOptionVisible(11, true);
			cmbSearchOptionStr.setOptionVisible(12, true);
			cmbSearchOptionStr.setOptionVisible(1, true);
			cmbSearchOptionStr.setSelectedOption(11);
		}
		// Fields 1 and 3 take digits only. The listed text fields get 40 uppercase characters.
		// Field 9, the only unlisted value, falls to the default: mixed case, any characters.
		switch (sf) {
		case 1: case 3: txtValue.setAllowOnlyDigits(true); txtValue.setText(txtValue.getText()); break;
		case 2: case 4: case 5:
		case 6: case 7:
		case 8: case 10:
		case 11: case 12: 
		case 13: txtValue.setNoOfChars(40); txtValue.setAllowOnlyDigits(false); txtValue.setUppercase(true); break;
		default:  txtValue.setUppercase(false); txtValue.setAllowOnlyDigits(false); break;
		}
	}
	/** checkSelectOnlyBU. */
	private void checkSelectOnlyBU(){
		// Enabling the combo puts the current business unit back, disabling it clears the combo;
		// either way checkBU then resets the dependent filters.
		cmbSelectOnlyBU.setEnabled(cbSelectCustForBU.isSelected());	
		if(cmbSelectOnlyBU.isEnabled()){
			cmbSelectOnlyBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
		}else {
			cmbSelectOnlyBU.clearField();
		}	
		checkBU();	
	}
	/** checkChain. */
	private void checkChain() {
		// The combo is enabled, cleared and marked required in step with the chain checkbox.
		cmbChain.setEnabled(cbSelectDepartmentForChain.isSelected());
		if(!cbSelectDepartmentForChain.isSelected())
			cmbChain.clearField();
		cmbChain.setNotNull(cbSelectDepartmentForChain.isSelected());
	}
	/** checkBU. */
	private void checkBU() {
		// Resets all dependent filters to unticked, disabled and empty, leaving only the chain
		// checkbox enabled.
		BusinessUnit bu = (BusinessUnit)cmbSelectOnlyBU.getSelectedItem();
		cbSelectDepartmentForChain.setSelected(false);
		cbSelectDepartmentForChain.setEnabled(true);
		srfSelectOnlyCustomer.setEnabled(false);
		srfSelectOnlyCustomer.clearField();
		cbSelectDepartmentForCustomer.setSelected(false);
		cbDeliveryPoint.setEnabled(false);
		cbDeliveryPoint.setSelected(false);
		cmbDeliveryPoint.setEnabled(false);
		cmbDeliveryPoint.clearField();
		cbDistributionPoint.setEnabled(false);
		cbDistributionPoint.setSelected(false);
		cmbDistributionPoint.setEnabled(false);
		cmbDistributionPoint.clearField();
		cmbChain.clearField();
		// The chain box was unticked just above, so setNotNull always receives false here.
		cmbChain.setNotNull(cbSelectDepartmentForChain.isSelected());
		cbSelectDepartmentForChain.setSelected(false);
		// With no BU selected, the customer search filter is given 0 instead of a BU ID.
		if(bu != null) {
			srfSelectOnlyCustomer.setFilterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID(bu.getID());
		} else {
			srfSelectOnlyCustomer.setFilterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID(0L);
		}
	}
	/** checkSelectOnlyCustomer. */
	private void checkSelectOnlyCustomer() {
		// The search field follows the checkbox; when it is unticked the field is cleared and no
		// longer required.
		srfSelectOnlyCustomer.setEnabled(cbSelectDepartmentForCustomer.isSelected());
		if(!srfSelectOnlyCustomer.isEnabled())
			srfSelectOnlyCustomer.clearField();
		srfSelectOnlyCustomer.setNotNull(cbSelectDepartmentForCustomer.isSelected());
		// Unticking the customer filter also unticks, disables and clears both point filters,
		// since their lists are loaded per customer.
		if(!cbSelectDepartmentForCustomer.isSelected()){
			cbDeliveryPoint.setSelected(false);
			cbDeliveryPoint.setEnabled(false);
			cmbDeliveryPoint.clearField();
			cmbDeliveryPoint.setNotNull(false);
			cbDistributionPoint.setSelected(false);
			cbDistributionPoint.setEnabled(false);
			cmbDistributionPoint.clearField();
			cmbDistributionPoint.setNotNull(false);
		}
	}
	/** checkCustomerSelected. */
	private void checkCustomerSelected() {
		// The point checkboxes are usable only while a customer is selected.
		Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
		cbDeliveryPoint.setEnabled(cust != null);
		cbDistributionPoint.setEnabled(cust != null);
		// Loads the delivery points and distribution points for the customer and passes the
		// customer to the table.
		if(cust != null) {
			cmbDeliveryPoint.refresh(cust.getID());
			cmbDistributionPoint.refreshForCustomer(cust.getID());
			departmentTable.setCustomer(cust);
		} else {
			cbDeliveryPoint.setSelected(false);
			cbDistributionPoint.setSelected(false);
			cmbDeliveryPoint.clearField();
			cmbDistributionPoint.clearField();
		}
		// Both point combos end up disabled whether or not a customer was found; they are enabled
		// only by ticking their checkboxes.
		cmbDeliveryPoint.setEnabled(false);
		cmbDistributionPoint.setEnabled(false);
	}
	/** checkDepartmentDeliveryPoint. */
	private void checkDepartmentDeliveryPoint() {
		// The distribution list is scoped to the selected delivery point if there is one,
		// otherwise to the customer; with neither, it is not reloaded.
		DeliveryPoint delivPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
		if(delivPoint != null) {
			cmbDistributionPoint.refreshDeliveryPoint(delivPoint.getID());
		} else {
			Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
			if(cust != null)
				cmbDistributionPoint.refreshForCustomer(cust.getID());
		}
		// The delivery combo follows its checkbox and is required only while the box is ticked.
		cmbDeliveryPoint.setEnabled(cbDeliveryPoint.isSelected());
		if(!cbDeliveryPoint.isSelected())
			cmbDeliveryPoint.clearField();
		cmbDeliveryPoint.setNotNull(cbDeliveryPoint.isSelected());
		// Any change to the delivery filter resets the distribution filter, which must then be
		// re-ticked.
		cbDistributionPoint.setSelected(false);
		cmbDistributionPoint.clearField();
		cmbDistributionPoint.setEnabled(false);
	}
	/** checkDepartment. */
	private void checkDepartment() {
		// Loads the distribution list with the same scoping as checkDepartmentDeliveryPoint before
		// its combo is enabled.
		DeliveryPoint delivPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
		if(delivPoint != null) {
			cmbDistributionPoint.refreshDeliveryPoint(delivPoint.getID());
		} else {
			Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
			if(cust != null)
				cmbDistributionPoint.refreshForCustomer(cust.getID());
		}
		// Enablement and the required flag follow the distribution checkbox; the delivery combo is
		// synced to its own box as well.
		cmbDistributionPoint.setEnabled(cbDistributionPoint.isSelected());
		cmbDistributionPoint.setNotNull(cbDistributionPoint.isSelected());
		cmbDeliveryPoint.setEnabled(cbDeliveryPoint.isSelected());
		if(!cbDeliveryPoint.isSelected())
			cmbDeliveryPoint.clearField();
		// Unticked filters are cleared so no stale selection stays in a disabled combo.
		if(!cbDistributionPoint.isSelected()) 
			cmbDistributionPoint.clearField();
	}
	/** getMode. */
	public int getMode() {
		// Always 2; setMode ignores its argument and passes 2 to the superclass.
		return 2;
	}
	/** setSomethingChanged. */
	public void setSomethingChanged(boolean somethingChanged) {
		// Always reports no change, so the screen never holds unsaved edits.
		super.setSomethingChanged(false);
	}
	/** setAccessLevel. */
	public void setAccessLevel(int accessLevel) {
		// This panel itself always gets access level 0.
		super.setAccessLevel(0);
		// Only when the requested level is 1, and the table and parent form exist, does the table
		// take the parent form's access level.
		if ((accessLevel == 1) && (departmentTable != null) && (getParentDataEntryForm() != null))
			departmentTable.setAccessLevel(getParentDataEntryForm().getAccessLevel());
	}
	/** setMode. */
	public void setMode(int mode) {
		super.setMode(2);
	}
	/** actionDestroy. */
	public void actionDestroy() {
		// Selections are saved before the panel is hidden and torn down, while the components
		// still hold the user's values.
		this.canCloseChildDialogs();
		// Writes the current filters so the next construction or reload restores them.
		saveSelections();
		setVisible(false);
		super.actionDestroy();
	}
	/** SearchFieldComboModel. */
	public class SearchFieldComboModel extends ABSRBBtnGroupModel {
		/**
		 * Builds 13 options whose values 1 to 13 match the rbSearchField1 to rbSearchField13 text
		 * keys.
		 */
		public SearchFieldComboModel() {
			if (res == null) res = ABSResourceBundle.getBundle("DepartmentSwitchBoard_Res");
			optionValues = new int[13];
			optionText = new String[13];
			optionValues[0] = 1;
			optionText[0] = res.getString("rbSearchField1");
			optionValues[1] = 2;
			optionText[1] = res.getString("rbSearchField2");
			optionValues[2] = 3;
			optionText[2] = res.getString("rbSearchField3");
			optionValues[3] = 4;
			optionText[3] = res.getString("rbSearchField4");
			optionValues[4] = 5;
			optionText[4] = res.getString("rbSearchField5");
			optionValues[5] = 6;
			optionText[5] = res.getString("rbSearchField6");
			optionValues[6] = 7;
			optionText[6] = res.getString("rbSearchField7");
			optionValues[7] = 8;
			optionText[7] = res.getString("rbSearchField8");
			optionValues[8] = 9;
			optionText[8] = res.getString("rbSearchField9");
			optionValues[9] = 10;
			optionText[9] = res.getString("rbSearchField10");
			optionValues[10] = 11;
			optionText[10] = res.getString("rbSearchField11");
			optionValues[11] = 12;
			optionText[11] = res.getString("rbSearchField12");
			optionValues[12] = 13;
			optionText[12] = res.getString("rbSearchField13");
		}
	}
	/** SearchOptionComboModel. */
	public class SearchOptionComboModel extends ABSRBBtnGroupModel {
		/**
		 * Option order is begins-with, contains, equal-to; the saved cmbSearchOptionStr index
		 * refers to these positions.
		 */
		public SearchOptionComboModel() {
			if (res == null) res = ABSResourceBundle.getBundle("DepartmentSwitchBoard_Res");
			optionValues = new int[3];
			optionText = new String[3];
			optionValues[0] = 11;
			optionText[0] = res.getString("lblBeginsWith");
			optionValues[1] = 12;
			optionText[1] = res.getString("lblContains");
			optionValues[2] = 1;
			optionText[2] = res.getString("lblEqualTo");
		}
	}
	public class SearchOptionDateComboModel extends ABSRBBtnGroupModel {
		/**
		 * Operator values here are 5 for before, 4 for after and 1 for equal-to.
		 */
		public SearchOptionDateComboModel() {
			// The date bundle is loaded only if res is still null; otherwise these keys are read
			// from the department bundle.
			if (res == null) res = ABSResourceBundle.getBundle("ClientDashBoard_Res");
			optionValues = new int[3];
			optionText = new String[3];
			optionValues[0] = 5;
			optionText[0] = res.getString("lblBefore");
			optionValues[1] = 4;
			optionText[1] = res.getString("lblAfter");
			optionValues[2] = 1;
			optionText[2] = res.getString("lblEqualTo");
		}
	}
	/**
	 * Only disabling is passed to the superclass, so calls with true have no effect through this
	 * method.
	 */
	public void setEnabled(boolean enabled){
		if (!enabled) super.setEnabled(enabled);
	}
	private String getSaveSelFileName() {
		// No separator is inserted, so the config folder string must end with one for the file to
		// land inside it.
		return MainFrame.getFolders().getUserConfigFolder() + saveSelFileName;
	}
	private boolean loadSelections(){
		// Returns false, changing nothing, when the file is missing or cannot be read; otherwise
		// it applies each saved value and returns true.
		File f = new File(getSaveSelFileName());
		boolean exists =  (f.isFile() && f.exists());
		f = null;
		if (!exists) return false;
		Properties props = new Properties();
		FileInputStream fio = null;
		// The stream is closed in finally on both paths; a close failure is only logged.
		try {
			fio = new FileInputStream(getSaveSelFileName());
			props.load(fio);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e,"Exception when loading selections");
			return false;
		} finally{
			try{
				if (fio != null) fio.close();
				fio = null;
			}catch(IOException ioe){
				ExceptionHandler.handleWithLogOnly(ioe,"Input/Output Exception");
			}
		}
		//"cbSelectCustForBU" - select department only for BU ;
		cbSelectCustForBU.setSelected(props.getProperty("cbSelectCustForBU","0").equals("1"));
		// Combos are restored by list index, not by object, so a changed list selects whatever
		// item now sits at that position. A missing key selects index 0.
		cmbSelectOnlyBU.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSelectOnlyBU","0")));

		// Select Department only for Chain
		cbSelectDepartmentForChain.setSelected(props.getProperty("cbSelectDepartmentForChain","0").equals("1"));
		cmbChain.setSelectedIndex(Integer.parseInt(props.getProperty("cmbChain","0")));
		// Select Department only for Customer
		cbSelectDepartmentForCustomer.setSelected(props.getProperty("cbSelectDepartmentForCustomer","0").equals("1"));

		// The customer is looked up by its saved ID; on failure the error is handled and cust
		// stays null, which leaves the search field empty.
		lastCustID = Long.parseLong(props.getProperty("srfSelectOnlyCustomer","0"));
		Customer cust = null;
		try {
			cust =  (Customer)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(lastCustID);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// The search field is enabled only when the customer filter was saved as ticked.
		if(cbSelectDepartmentForCustomer.isSelected()) srfSelectOnlyCustomer.setEnabled(true);
		srfSelectOnlyCustomer.setPersistentObject(cust);
		// Filling the point combos for the customer first gives the index restores below items to
		// select.
		if(cust != null){
			checkCustomerSelected();
			cbDeliveryPoint.setEnabled(true);
			cbDistributionPoint.setEnabled(true);
			checkDepartmentDeliveryPoint();

		}
		//Delivery Point
		cbDeliveryPoint.setSelected(props.getProperty("cbDeliveryPoint","0").equals("1"));	
		if(cbDeliveryPoint.isSelected()) cmbDeliveryPoint.setEnabled(true);
		// Only restored after the customer branch has loaded the list; with no customer the combo
		// has no customer-specific items.
		cmbDeliveryPoint.setSelectedIndex(Integer.parseInt(props.getProperty("cmbDeliveryPoint","0")));
		//Distribution Point
		cbDistributionPoint.setSelected(props.getProperty("cbDistributionPoint","0").equals("1"));
		if(cbDistributionPoint.isSelected()) cmbDistributionPoint.setEnabled(true);
		cmbDistributionPoint.setSelectedIndex(Integer.parseInt(props.getProperty("cmbDistributionPoint","0")));
		// Department Options
		cmbSearchField.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchField","0")));
		cmbSearchOptionStr.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchOptionStr","0")));
		// getProperty returns null when the key is missing.
		this.txtValue.setText(props.getProperty("txtValue"));
		props = null;
		return true;
	}
	private void saveSelections(){
		// Uses the same keys as loadSelections: booleans as "1" or "0", combos as selected
		// indices, and the customer as its ID or -1.
		Properties props = new Properties();
		//"cbSelectCustForBU" - select department only for BU ;
		props.setProperty("cbSelectCustForBU",cbSelectCustForBU.isSelected() ? "1" : "0");
		props.setProperty("cmbSelectOnlyBU", String.valueOf(cmbSelectOnlyBU.getSelectedIndex()));
		
		// Select Department only for Chain
		props.setProperty("cbSelectDepartmentForChain",cbSelectDepartmentForChain.isSelected() ? "1" : "0");
		props.setProperty("cmbChain", String.valueOf(cmbChain.getSelectedIndex()));
		
		// Select Department only for Customer
		props.setProperty("cbSelectDepartmentForCustomer",cbSelectDepartmentForCustomer.isSelected() ? "1" : "0");
		// -1 is written when no customer is selected; on load, that ID is passed to the customer
		// lookup.
		props.setProperty("srfSelectOnlyCustomer",
				(srfSelectOnlyCustomer.getSelectedCustomer()!=null ? String.valueOf(srfSelectOnlyCustomer.getSelectedCustomer().getID()) :String.valueOf(-1)));

		//Delivery Point
		props.setProperty("cbDeliveryPoint",cbDeliveryPoint.isSelected() ? "1" : "0");
		props.setProperty("cmbDeliveryPoint", String.valueOf(cmbDeliveryPoint.getSelectedIndex()));
		//Distribution Point
		props.setProperty("cbDistributionPoint",cbDistributionPoint.isSelected() ? "1" : "0");
		props.setProperty("cmbDistributionPoint", String.valueOf(cmbDistributionPoint.getSelectedIndex()));

		// Department Options
		props.setProperty("cmbSearchField", String.valueOf(cmbSearchField.getSelectedIndex()));
		props.setProperty("cmbSearchOptionStr", String.valueOf(cmbSearchOptionStr.getSelectedIndex()));
		props.setProperty("txtValue",txtValue.getText());
		FileOutputStream fos =null;
		try{
			// Opening the stream overwrites the whole file each time.
			fos = new FileOutputStream(getSaveSelFileName());
			// A write failure is only printed, and closing still runs in finally.
			props.store(fos, null);
			props = null;
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			try{
				if (fos!=null) fos.close();
				fos = null;
			}catch(IOException ioe){
				ExceptionHandler.handleWithLogOnly(ioe,"Input/Output Exception");
			}
		}
	}

	// Nested Class MyFocusTraversalPolicy

	class MyFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy{
		/**
		 * Returns true only for the listed component types, and for a text field whose parent is a
		 * JABSExternalField; any other component, such as a button or a standalone text field, is
		 * rejected by this policy.
		 */
		protected boolean accept(Component aComponent){
			if (aComponent instanceof JLabel
					|| aComponent instanceof JABSCheckBox
					|| aComponent instanceof JPanel
					|| aComponent instanceof JRootPane
					|| aComponent instanceof JLayeredPane
					|| aComponent instanceof JDialog
					|| aComponent instanceof JABSSearchField
					|| aComponent instanceof JABSComboBox
					|| aComponent instanceof JScrollPane
					|| aComponent instanceof JViewport
					|| aComponent instanceof JToolBar
					|| aComponent instanceof JABSScrollTablePane
					|| aComponent instanceof JFrame
					|| aComponent instanceof JABSMenuBar
					|| aComponent instanceof JScrollPane
					|| aComponent instanceof JScrollBar
					|| aComponent instanceof JMenu
					|| aComponent instanceof JSplitPane
					|| aComponent instanceof BasicSplitPaneDivider
					|| (aComponent instanceof JTextField && aComponent.getParent()!=null && aComponent.getParent() instanceof JABSExternalField)
					|| aComponent instanceof Box.Filler
			) return true;
			else return false;
		}
	}
}
