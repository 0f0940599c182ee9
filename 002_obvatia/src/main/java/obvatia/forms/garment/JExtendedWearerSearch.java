/*
 * Builds a Swing search form whose filter widgets (business unit, customer, department, delivery
 * point, one field/operator/value search and several wearer checkboxes) become a SelectionCriteria
 * through createSelectionCriteriaFromFilters, which returns null when no filter applies. Listeners
 * chain into each other: business-unit choices rebuild the customer search field's extra criteria
 * and clear the customer. That recomputes which customer-function options are visible, which in
 * turn enables or resets the department and delivery-point filters. Find fills only the table on
 * the selected tab. fillDefaults sets defaults and then overlays selections that saveSelections
 * wrote to a per-user properties file.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSExitButton;
import obvatia.swing.button.JABSFindButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Query-only presentation object: the persistence hooks do nothing, and the mode is fixed at 2 by
 * getMode and setMode.
 */
public class JExtendedWearerSearch extends JABSPresentationObject 
{
   /**
    * Resource bundle for every label; each inner combo model loads it again if it is still null
    * when that model is built.
    */
   private transient ABSResourceBundle res;
   
   JABSCheckBox cbSelectOnlyBU;
   BusinessUnitComboBox cmbSelectOnlyBU;
   JLabel lblBUFunction;
   JABSOptionsComboBox cmbBUFunction;
   
   JABSCheckBox cbSelectOnlyCustomer;
   JABSCustomerSearchField srfSelectOnlyCustomer;
   JLabel lblCustomerFunction;
   JABSOptionsComboBox cmbCustomerFunction;
   
   JABSCheckBox cbDepartment;
   DepartmentComboBox cmbDepartment;

   JABSCheckBox cbDeliveryPoint;
   DeliveryPointComboBox cmbDeliveryPoint;

   JABSFaddingLabel titleSearchWearer;
   JABSOptionsComboBox cmbSearchField; 
   JABSOptionsComboBox cmbSearchOptionStr; 
   JABSOptionsComboBox cmbSearchOptionDate;   
   JABSStringTextField txtValue;
   JABSDateField dfValue;
   
   JLabel lblSelectOnly;
   JABSCheckBox cbWearersActive;
   JABSCheckBox cbWearersWithFlag;
   FlagComboBox cmbFlag;
   JABSCheckBox cbWearersWithWorkOrders;

   JABSFindButton btnFind; 
   JABSExitButton btnExit; 


   JTabbedPane tabPane;
   ExtendedWearerSearchWearersTable wearersTable;
   ExtendedWearerSearchWearerInventoriesTable wearerInventoriesTable;

   /**
    * Set in jbInit and stays false if the module lookup throws; checkCustomerSelected uses it to
    * decide whether customer-function option 4 is shown.
    */
   private boolean isLicenseBDE;
   /**
    * ID of the customer whose departments and delivery points were last loaded into both combos.
    * It starts at -1 so the first enabled check refreshes them, and loadSelections overwrites it
    * with the saved customer ID.
    */
   private long prevCustID = -1;
   
   /**
    * Only affects whether the exit button is visible.
    */
   private boolean calledFromDashboard;

   /** Properties filename */
   protected final static String saveSelFileName = "WearerDashboard.properties";

   /**
    * fillDefaults reads and sets the widgets created in jbInit, so those widgets must already
    * exist when it runs right after super().
    */
   public JExtendedWearerSearch()
   {
      super();
      fillDefaults();
   }
   
   /**
    * No backing object exists, so this mapping hook and the load/store/create/remove hooks below
    * do nothing; load always returns null.
    */
   protected void mapObjectToScreen(PersistentObject po)
   {
      //no persistent object to map to the screen   
   }

   protected void mapScreenToObject(PersistentObject po)
   {
      //no persistent object to map screen into
   }
   
   public PersistentObject load(long oID) throws Exception
   {
      return null;
   }
   
   public void store() throws Exception
   {
      //no persistent object to store
   }
   
   public void create() throws Exception
   {
      //no persistent object to create
   }

   public void remove() throws Exception
   {
      //no persistent object to delete
   }
   
   
   /**
    * Creates every widget, wires the listeners that drive the enable/clear cascade, and lays out a
    * filter panel above a two-tab result pane.
    */
   protected void jbInit() 
   {
      res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
      
      isLicenseBDE = false;
      // Any failure while asking for the module is logged only, and the form carries on with the
      // module treated as unlicensed.
      try
      {
         //check if the BDE module is licensed - which implicates CommonCustomers!
         isLicenseBDE = ProxyAppServer.getInstance().hasModule( ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");       
      } catch (Exception ex){ExceptionHandler.handleWithLogOnly(ex, "");}
      
      // One preferred size shared by most combos and fields, so the filter columns line up.
      Dimension dim = new Dimension(170,19);
      
      cbSelectOnlyBU = new JABSCheckBox();
      cbSelectOnlyBU.setText(res.getString("cbSelectOnlyBU"));
      cbSelectOnlyBU.addActionListener(new java.awt.event.ActionListener()
         { public void actionPerformed(ActionEvent e)
              { checkSelectOnlyBU(); }
         });
      
      cmbSelectOnlyBU = new BusinessUnitComboBox();
      cmbSelectOnlyBU.setPreferredSize(dim);
      // An empty SelectionCriteria is passed, so no condition narrows the business-unit list.
      SelectionCriteria sc = new SelectionCriteria();
      cmbSelectOnlyBU.refresh(sc);
      // Picking another business unit rebuilds the customer field's filter, which also clears any
      // chosen customer.
      cmbSelectOnlyBU.addActionListener(new java.awt.event.ActionListener()
         { public void actionPerformed(ActionEvent e)
              { reNewCustomerFilter();}
         });

      lblBUFunction = new JLabel();
      lblBUFunction.setText(res.getString("lblBUFunction"));

      cmbBUFunction = (new BUFunctionComboModel()).createComboBox();
      cmbBUFunction.setPreferredSize(dim);      
      cmbBUFunction.addItemListener(new ItemListener()
         { public void itemStateChanged(ItemEvent e)
                { reNewCustomerFilter(); }
         });     

      cbSelectOnlyCustomer = new JABSCheckBox();
      cbSelectOnlyCustomer.setText(res.getString("cbSelectOnlyCustomer"));
      cbSelectOnlyCustomer.addActionListener(new java.awt.event.ActionListener()
         { public void actionPerformed(ActionEvent e)
              { checkSelectOnlyCustomer(); }
         });

      srfSelectOnlyCustomer = new JABSCustomerSearchField();
      srfSelectOnlyCustomer.setPreferredSize(dim);
      // The customer search is not limited by the active filter.
      srfSelectOnlyCustomer.setFilterForActive(false);
      srfSelectOnlyCustomer.addActionListener(new java.awt.event.ActionListener()
         { public void actionPerformed(ActionEvent e)
              { checkCustomerSelected(); }
         });
      
      lblCustomerFunction = new JLabel();
      lblCustomerFunction.setText(res.getString("lblCustomerFunction"));

      cmbCustomerFunction = (new CustomerFunctionComboModel()).createComboBox();
      cmbCustomerFunction.setPreferredSize(dim);
      cmbCustomerFunction.addItemListener(new ItemListener()
         { public void itemStateChanged(ItemEvent e)
                { checkCustomerFunction(); }
         });
      
      cbDepartment = new JABSCheckBox();
      cbDepartment.setText(res.getString("cbDepartment"));
      cbDepartment.addActionListener(new java.awt.event.ActionListener()
           {public void actionPerformed(ActionEvent e)
               {checkDepartment(); }
      });
      // Department and delivery-point combos start empty; they are filled for the selected
      // customer in checkDepartment and checkDeliveryPoint.
      cmbDepartment = DepartmentComboBox.createComboBox();
      cmbDepartment.setPreferredSize(dim);
      
      cbDeliveryPoint = new JABSCheckBox();
      cbDeliveryPoint.setText(res.getString("cbDeliveryPoint"));
      cbDeliveryPoint.addActionListener(new java.awt.event.ActionListener()
          {public void actionPerformed(ActionEvent e)
              {checkDeliveryPoint(); }
      });
      cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
      cmbDeliveryPoint.setPreferredSize(dim);
    
      titleSearchWearer = new JABSFaddingLabel();
      titleSearchWearer.setText(res.getString("titleSearchWearer"));
      
      // Changing the search field swaps the text editors for the date editors and adjusts the text
      // rules.
      cmbSearchField = (new SearchFieldComboModel()).createComboBox();
      cmbSearchField.setPreferredSize(dim);
      cmbSearchField.addItemListener(new ItemListener()
         { public void itemStateChanged(ItemEvent e)
                { checkSearchField(); }
         });
      
      // Text and date operator combos share one grid cell, as do the two value editors;
      // checkSearchField keeps exactly one pair visible.
      cmbSearchOptionStr = (new SearchOptionComboModel()).createComboBox();
      cmbSearchOptionStr.setPreferredSize(dim);
      cmbSearchOptionDate = (new SearchOptionDateComboModel()).createComboBox();
      cmbSearchOptionDate.setPreferredSize(dim);
      
      txtValue = new JABSStringTextField();
      txtValue.setNoOfChars(40);
      txtValue.setPreferredSize(dim);
      
      dfValue = new JABSDateField();
      
      // Enter in either value editor runs the same search as the Find button; consuming the event
      // stops the key from being handled further.
      KeyAdapter keyEnter = new KeyAdapter()
	      { public void keyPressed(KeyEvent e)
	            { if (e.getKeyCode() == KeyEvent.VK_ENTER)
	                   { btnFind_actionPerformed();
	                     e.consume();
	                   }
	             }
	       }; 
	   txtValue.addKeyListener(keyEnter);
	   dfValue.addKeyListener(keyEnter);
	   
      lblSelectOnly = new JLabel();
      lblSelectOnly.setText(res.getString("lblSelectOnly"));
      
      cbWearersActive = new JABSCheckBox();
      cbWearersActive.setText(res.getString("cbWearersActive"));   



      cbWearersWithFlag = new JABSCheckBox();
      cbWearersWithFlag.setText(res.getString("cbWearersWithFlag"));   
      cbWearersWithFlag.addActionListener(new java.awt.event.ActionListener()
         { public void actionPerformed(ActionEvent e)
              { checkWearersWithFlag(); }
         });
      
      cmbFlag = FlagComboBox.createComboBox();
      cmbFlag.setPreferredSize(dim);
      // The flag list is loaded once here; the chosen flag only counts in the criteria while its
      // checkbox is ticked.
      cmbFlag.refresh(1);
      
      cbWearersWithWorkOrders = new JABSCheckBox();
      cbWearersWithWorkOrders.setText(res.getString("cbWearersWithWorkOrders"));   
      
      btnFind = new JABSFindButton();
      btnExit = new JABSExitButton();
      // Bound to F10 on key release through linkActionToButton, as well as to the button itself.
      AbstractAction findAction = 
	      new AbstractAction("find")
	         { public void actionPerformed(ActionEvent e){btnFind_actionPerformed();}};
	         
      // Escape on key release runs btnExit_actionPerformed, which is empty here, so Escape does
      // nothing unless a subclass overrides that method.
      AbstractAction exitAction = 
		      new AbstractAction("find")
		         { public void actionPerformed(ActionEvent e){btnExit_actionPerformed();}};

	  JABSTablePanel.linkActionToButton(findAction, btnFind, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true));
	  JABSTablePanel.linkActionToButton(exitAction, btnExit, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true));
	  
	  // Both anonymous table subclasses route canChangeRecords to canChangeRecords1, so one
	  // override in a subclass of this form controls editing in both tables.
	  wearersTable = new ExtendedWearerSearchWearersTable(this)
         { protected boolean canChangeRecords()
        		 { return canChangeRecords1();}
         };
      
      wearersTable.setPreferredSize(new Dimension(300, 300));

      wearerInventoriesTable = new ExtendedWearerSearchWearerInventoriesTable(this)
        { protected boolean canChangeRecords()
        		 { return canChangeRecords1();}
         };
      
      wearerInventoriesTable.setPreferredSize(new Dimension(300, 300));

      addChildObject(wearersTable);
      addChildObject(wearerInventoriesTable);
      
      // Rows 1–3 of the outer grid hold the business-unit, customer and department/delivery-point
      // filters, each in four columns.
      int idx = 1;
		ABSGridBagPanel panel = new ABSGridBagPanel();
		
		idx = 1;
		panel.addComponent(cbSelectOnlyBU, idx, 1, 1, 1);
		panel.addComponent(cmbSelectOnlyBU, idx, 2, 1, 1);
		panel.addComponent(lblBUFunction, idx, 3, 1, 1);
		panel.addComponent(cmbBUFunction, idx, 4, 1, 1);

		idx++;
		panel.addComponent(cbSelectOnlyCustomer, idx, 1, 1, 1);
		panel.addComponent(srfSelectOnlyCustomer, idx, 2, 1, 1);
		panel.addComponent(lblCustomerFunction, idx, 3, 1, 1);
		panel.addComponent(cmbCustomerFunction, idx, 4, 1, 1);
		
		idx++;
		panel.addAnchoredComponent(cbDepartment, idx, 1, 1, 1, GridBagConstraints.EAST );
		panel.addComponent(cmbDepartment, idx, 2, 1, 1);
		panel.addAnchoredComponent(cbDeliveryPoint, idx, 3, 1, 1, GridBagConstraints.EAST );
		panel.addComponent(cmbDeliveryPoint, idx, 4, 1, 1);
		
		idx++;
		
      ABSGridBagPanel panel2 = new ABSGridBagPanel();
      
      int idx2 = 1;
      // The title spans all five columns of the inner grid in row 1.
      panel2.addFilledComponent(titleSearchWearer, idx2, 1, 5, 1, 2);
      idx2++;
      
      // Remembers the search row (2) so the buttons can be placed in column 4 starting there: Find
      // covers rows 2–3 and Exit covers rows 4–5, each spanning two rows.
      int savBtnIdx = idx2;
      panel2.addComponent(cmbSearchField, idx2, 1, 1, 1);
      panel2.addComponent(cmbSearchOptionStr, idx2, 2, 1, 1);
      // Placed in the same cell as the text operator combo; visibility decides which one the user
      // sees.
      panel2.addComponent(cmbSearchOptionDate, idx2, 2, 1, 1);
      panel2.addComponent(txtValue, idx2, 3, 1, 1);
      panel2.addComponent(dfValue, idx2, 3, 1, 1);
      idx2++;
      
      panel2.addComponent(lblSelectOnly, idx2, 1, 1, 1);
      panel2.addComponent(cbWearersActive, idx2, 2, 1, 1);
      
      idx2++;
      
      panel2.addComponent(cbWearersWithFlag, idx2, 2, 1, 1);
      panel2.addComponent(cmbFlag, idx2, 3, 1, 1);

      idx2++;
      
      panel2.addComponent(cbWearersWithWorkOrders, idx2, 2, 2, 1);
      
      idx2++;
      
      panel2.addComponent(btnFind, savBtnIdx, 4, 2, 2);
      savBtnIdx = savBtnIdx + 2;
      panel2.addComponent(btnExit, savBtnIdx, 4, 2, 2);
      savBtnIdx = savBtnIdx + 2;
      
      // After the inner rows, idx2 is 6, so the inner panel sits at outer row 4, spans 4 columns
      // and 6 rows. idx becomes 10 and is not used afterwards.
      panel.addFilledComponent(panel2, idx, 1,  4, idx2, 1); 
      idx = idx + idx2;
      
      // Tab index 0 is wearers and 1 is inventories; btnFind_actionPerformed relies on these
      // indices.
      tabPane = new JTabbedPane();
      tabPane.addTab(res.getString("tabWearers"), wearersTable);
      tabPane.addTab(res.getString("tabWearerInventories"), wearerInventoriesTable);
   
      this.setLayout(new BorderLayout());
      this.add(panel, BorderLayout.NORTH);
      this.add(tabPane, BorderLayout.CENTER);
            
   }

   
   /**
    * Order matters here: the business unit is set first so the customer filter exists, then the
    * customer is cleared and the function options are reduced to the default. Search field option
    * 1 sets the text rules, saved selections overwrite everything, and the changed flag is reset
    * last so these programmatic changes do not count as user edits.
    */
   public void fillDefaults()
   {
      cbSelectOnlyBU.setSelected(true);
      checkSelectOnlyBU();
      
      cbSelectOnlyCustomer.setSelected(false);
      checkSelectOnlyCustomer();
      checkCustomerSelected(); //when customer is not selected, only default is available
      
      cmbSearchField.setSelectedOption(1);
      checkSearchField();
     
      cbWearersActive.setSelected(true);
      cbWearersWithFlag.setSelected(false);
      checkWearersWithFlag();
      cbWearersWithWorkOrders.setSelected(false);
      loadSelections();
      super.setSomethingChanged(false);
   }
   
   /**
    * Always true here, so both result tables allow changes unless a subclass overrides this
    * method.
    */
   protected boolean canChangeRecords1()
   {
	return true;
   }
   
   public boolean isCalledFromDashboard() 
   {
		return calledFromDashboard;
   }

   /**
    * May be called before jbInit has built the button; the flag is still stored, and the
    * visibility is then applied only if the button exists.
    */
   public void setCalledFromDashboard(boolean called) 
   {
		calledFromDashboard = called;
		if (btnExit == null)
			return;
		btnExit.setVisible(called);
   }
   
   /**
    * Empty hook for the Escape/Exit action; subclasses can give it behaviour.
    */
   protected void btnExit_actionPerformed()
   {
   }
   
   /**
    * Only the table on the selected tab is populated. An empty wearers result shows an information
    * dialog, while an empty inventories result shows none.
    */
   private void btnFind_actionPerformed()
   {
      if (tabPane.getSelectedIndex() == 0)
      {
        wearersTable.populate(null);
        if (wearersTable.getTableModel().getRowCount() == 0)
        {
            JOptionPane.showMessageDialog(this, res.getString("msgNoWearerFound"), res.getString("msgMessage"), JOptionPane.INFORMATION_MESSAGE);
        }
      }
      
      if (tabPane.getSelectedIndex() == 1)
         wearerInventoriesTable.populate(null);
   }
   
   /**
    * Adds one condition per active filter; a filter whose checkbox is ticked but that has no
    * selection adds nothing. The function value sent for the business unit or customer is that
    * combo's option value, not its index.
    */
   public SelectionCriteria createSelectionCriteriaFromFilters()
   {
      SelectionCriteria sc = new SelectionCriteria();
      BusinessUnit bu = null;
      Customer cust;
      Department dep;
      DeliveryPoint dp;
      
      if (cbSelectOnlyBU.isSelected() && (cmbSelectOnlyBU.getSelectedItem() != null))
      {
         bu = (BusinessUnit) cmbSelectOnlyBU.getSelectedItem();
         sc.addCondition("EXTSRCH_BUSINESSUNIT", 
                         1, 
                         Long.valueOf(bu.getID()),  
                         9);
         
         sc.addCondition("EXTSRCH_BUSINESSUNIT_FUNCTION", 
                         1, 
                         Integer.valueOf(cmbBUFunction.getSelectedOption()),  
                         9);
      }
      
      if (cbSelectOnlyCustomer.isSelected() && (srfSelectOnlyCustomer.getSelectedCustomer() != null))
      {
         cust = srfSelectOnlyCustomer.getSelectedCustomer();
         sc.addCondition("EXTSRCH_CUSTOMER", 
                         1, 
                         Long.valueOf(cust.getID()),  
                         9);
         
         sc.addCondition("EXTSRCH_CUSTOMER_FUNCTION", 
                         1, 
                         Integer.valueOf(cmbCustomerFunction.getSelectedOption()),  
                         9);
         
         
         // Department and delivery-point conditions apply only for customer function option 1,
         // matching checkCustomerFunction, which enables those checkboxes only for that option.
         if (cmbCustomerFunction.getSelectedOption() == 1)
         {
            if (cbDepartment.isSelected() && cmbDepartment.getSelectedItem() != null)
            {
               dep = (Department) cmbDepartment.getSelectedItem();
               sc.addCondition("EXTSRCH_DEPARTMENT", 
                     1, 
                     Long.valueOf(dep.getID()),  
                     9);
            }
            
            if (cbDeliveryPoint.isSelected() && cmbDeliveryPoint.getSelectedItem() != null)
            {
               dp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();
               sc.addCondition("EXTSRCH_DELIVERYPOINT", 
                     1, 
                     Long.valueOf(dp.getID()),  
                     9);
            }
         }
      }
      
		int sf = cmbSearchField.getSelectedOption();
		// The chosen search option is mapped to a criteria field name; a null name means no field
		// condition is added, whatever value was entered.
		String fieldName = ExtendedWearerSearch.getSelectionCriteriaFieldName(sf);
		String str = txtValue.getText();
		// Blank or whitespace-only text counts as no value.
		Object value = (str == null || str.trim().equals("")) ? null : str;
		
		int relOption = cmbSearchOptionStr.getSelectedOption();
		
		// Option 9 is the date search: the value comes from the date editor, the operator from the
		// date combo, and the typed text is ignored.
		if (sf == 9)
		{
			value = dfValue.getSQLDate();
			relOption = cmbSearchOptionDate.getSelectedOption(); 
		}
		else if (sf == 2 
				&&  str != null && !str.trim().equals(""))
			value = Long.parseLong(txtValue.getText());
		
		// A field condition is added only when both a value and a mapped field name exist, with
		// the operator option value (for example 11 for the "lblBeginsWith" entry) as the
		// relation.
		if (value != null && fieldName != null) 
		{			
			sc.addCondition(fieldName, relOption, 
						value, 9);
		}
		
		if (cbWearersActive.isSelected()) 
         sc.addCondition("EXTSRCH_ACTIVEWEARERS", 
               1, 
               Boolean.valueOf(true),  
               9);
		
		if (cbWearersWithFlag.isSelected() && (cmbFlag.getSelectedItem() != null) )
		{
			Flag f = (Flag) cmbFlag.getSelectedItem();
			sc.addCondition("EXTSRCH_WEARERFLAG", 
					1, 
		               Long.valueOf(f.getID()),  
		               9);			
		}
		
		if (cbWearersWithWorkOrders.isSelected()) 
         sc.addCondition("EXTSRCH_OUTSTANDING_WORKORDERS", 
               1, 
               Boolean.valueOf(true),  
               9);
		
		// Returns null instead of an empty criteria, for example when every checkbox is cleared
		// and no search value is given.
		if (sc.getConditions() == null || sc.getConditions().size() == 0)
			sc = null;
      
      return sc;
   }
	  
	/**
	 * Unticking also clears the chosen flag, so re-ticking starts with no flag selected.
	 */
	private void checkWearersWithFlag() 
	{
		cmbFlag.setEnabled(cbWearersWithFlag.isSelected());
		if (!cmbFlag.isEnabled()) 
		{
			cmbFlag.clearField();
		}
	}


	/**
	 * Option 9 shows the date editors and returns early; every other option shows the text editors
	 * and then sets the text rules. Options 1, 5, 6, 7, 11 and 13 force uppercase, option 2 allows
	 * digits only and leaves the uppercase setting unchanged, and any other option allows free
	 * text.
	 */
	private void checkSearchField() 
	{
		int sf = cmbSearchField.getSelectedOption();
		if (sf == 9) 
		{
			cmbSearchOptionDate.setVisible(true);
			dfValue.setVisible(true);
			cmbSearchOptionStr.setVisible(false);
			txtValue.setVisible(false);
			return;
		} 
		
		cmbSearchOptionDate.setVisible(false);
		dfValue.setVisible(false);
		cmbSearchOptionStr.setVisible(true);
		txtValue.setVisible(true);

		switch (sf) 
		{
			case 1:
			case 5:
			case 6:
			case 7:
			case 11:
			case 13:
				txtValue.setUppercase(true);
				txtValue.setAllowOnlyDigits(false);
				break;
				
		    case 2: 
		    	txtValue.setAllowOnlyDigits(true);
		    	// Setting the text again applies the new digits-only rule to text already in the
		    	// field.
		    	txtValue.setText(txtValue.getText()); // to make effect
		        break;
		    default:
				txtValue.setUppercase(false);
				txtValue.setAllowOnlyDigits(false);
				break;
		}
	}


	/**
	 * Ticking resets the business unit to the current one and its function to option 1; unticking
	 * clears both. Either way the customer filter is then rebuilt.
	 */
	private void checkSelectOnlyBU() 
	{
		cmbSelectOnlyBU.setEnabled(cbSelectOnlyBU.isSelected());
		cmbBUFunction.setEnabled(cbSelectOnlyBU.isSelected());
		
		if (cmbSelectOnlyBU.isEnabled()) 
		{
			cmbSelectOnlyBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
		} 
		else 
		{
			cmbSelectOnlyBU.clearField();
		} 
		
		if (cmbBUFunction.isEnabled())
		  cmbBUFunction.setSelectedOption(1);
		else 
		  cmbBUFunction.clearField(); 
		
		checkBUFunction();
	}

   private void checkBUFunction() 
   {
      reNewCustomerFilter();
   }


   /**
    * Unticking clears the customer. reNewCustomerFilter returns early while the field is disabled,
    * so it clears and re-filters only when ticked.
    */
   private void checkSelectOnlyCustomer() 
   {
      srfSelectOnlyCustomer.setEnabled(cbSelectOnlyCustomer.isSelected());
      cmbCustomerFunction.setEnabled(cbSelectOnlyCustomer.isSelected());
      
      if (!srfSelectOnlyCustomer.isEnabled()) 
      {
         srfSelectOnlyCustomer.clearField();
      }  
      reNewCustomerFilter();
      
      // By this point, checkCustomerSelected, called through reNewCustomerFilter, has already
      // enabled or disabled the function combo according to the selected customer.
      if (cmbCustomerFunction.isEnabled())
        cmbCustomerFunction.setSelectedOption(1);

   }


	/**
	 * Does nothing while the customer field is disabled. Otherwise it drops the current customer
	 * and rebuilds the extra criteria from the business unit. BU function 1 filters on
	 * PIbusinessunit_id, 2 on processedbu_id, and any other value on invoicedbu_id. With the
	 * business-unit filter off or empty, null is passed.
	 */
	private void reNewCustomerFilter() 
	{
		if (!srfSelectOnlyCustomer.isEnabled()) 
			return;
		
		srfSelectOnlyCustomer.clearField();
		
		SelectionCriteria sc = null;
		if (cbSelectOnlyBU.isSelected() && (cmbSelectOnlyBU.getSelectedItem() != null)) 
		{
			long buID = ((BusinessUnit) cmbSelectOnlyBU.getSelectedItem()).getID();
			sc = new SelectionCriteria();
			if (cmbBUFunction.getSelectedOption() == 1) 
			{
				sc.addCondition("PIbusinessunit_id", 1, Long.valueOf(buID), 9);
			} 
			else if (cmbBUFunction.getSelectedOption() == 2) 
			{
				sc.addCondition("processedbu_id", 1, Long.valueOf(buID), 9);
			} 
			else 
			{
				sc.addCondition("invoicedbu_id", 1, Long.valueOf(buID), 9);
			}
		}
		srfSelectOnlyCustomer.setAdditionalSelectionCriteria(sc);
		checkCustomerSelected();
	}

	/**
	 * Resets the function to option 1, then shows option 2 only if the customer is its own debtor
	 * (for example customer ID 50 with debtor ID 50), option 3 only if getUseMasterAccount()
	 * returns 2, and option 4 only if the module is licensed and the customer has no common
	 * customer. With no customer, or none of these cases, the combo is disabled.
	 */
	private void checkCustomerSelected() 
	{
		cmbCustomerFunction.setSelectedOption(1);
		
		boolean isDebtor = false, isMA = false, isCC = false;
		Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
		if (cust != null) 
		{
			isDebtor = (cust.getID() == cust.getDebtor().getID());
			isMA = (cust.getUseMasterAccount() == 2);
			isCC = (isLicenseBDE && (cust.getCommonCustomer() == null));
		}
		
		cmbCustomerFunction.setOptionVisible(2, isDebtor);
		cmbCustomerFunction.setOptionVisible(3, isMA );
		cmbCustomerFunction.setOptionVisible(4, isCC);

		if (!(isDebtor || isMA ||  isCC) ) {
			cmbCustomerFunction.setEnabled(false);
		} else { 
			cmbCustomerFunction.setEnabled(true);
		}
		
		checkCustomerFunction();
		
	}

	/**
	 * The department and delivery-point checkboxes are enabled only for a ticked, selected
	 * customer with function option 1, and are always unticked. The two check methods then disable
	 * and clear their combos.
	 */
	private void checkCustomerFunction() 
	{
		boolean enab = (
			cbSelectOnlyCustomer.isSelected() &&  srfSelectOnlyCustomer.getSelectedCustomer() != null 
			&& cmbCustomerFunction.getSelectedOption() == 1);
		cbDepartment.setEnabled(enab);
		cbDepartment.setSelected(false);
		checkDepartment();
		cbDeliveryPoint.setEnabled(enab);
		cbDeliveryPoint.setSelected(false);
		checkDeliveryPoint();
	}

	/**
	 * Dereferences the selected customer while ticked; checkCustomerFunction enables the checkbox
	 * only when a customer is selected. Both combos are reloaded together, and only when the
	 * customer differs from prevCustID. For example, prevCustID 42 with customer 57 refreshes both
	 * and stores 57, so ticking delivery point afterwards skips the reload. A single entry is
	 * selected automatically.
	 */
	private void checkDepartment() 
	{
		Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
		cmbDepartment.setEnabled(cbDepartment.isSelected());
		if (cmbDepartment.isEnabled()) 
		{
			if (prevCustID != cust.getID())
			{
			   cmbDepartment.refresh(cust.getID());
			   cmbDeliveryPoint.refresh(cust.getID());
            prevCustID = cust.getID();
			}
			
			if (cmbDepartment.getModel().getSize() == 1)
   			  cmbDepartment.setSelectedIndex(0);
		} 
		else
		   cmbDepartment.clearField();
	}

	/**
	 * Mirrors checkDepartment and shares prevCustID with it, so whichever checkbox is ticked first
	 * loads both combos for the customer.
	 */
	private void checkDeliveryPoint() 
	{
		Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
		cmbDeliveryPoint.setEnabled(cbDeliveryPoint.isSelected());
		if (cmbDeliveryPoint.isEnabled()) 
		{
			if (prevCustID != cust.getID())
			{
			   cmbDeliveryPoint.refresh(cust.getID());
			   cmbDepartment.refresh(cust.getID());

			   prevCustID = cust.getID();
			}
			   
			if (cmbDeliveryPoint.getModel().getSize() == 1)
            cmbDeliveryPoint.setSelectedIndex(0);
		} 
		else
	      cmbDeliveryPoint.clearField();
	}

    public int getMode()
    {
    	return 2;
    }
   
    /**
     * Always passes 0 to the superclass. Only when the argument is 1, the wearers table exists and
     * a parent form is present do both tables take the parent form's access level.
     */
    public void setAccessLevel(int accessLevel)
    {
    	super.setAccessLevel(0);
        if (accessLevel == 1 && wearersTable != null && getParentDataEntryForm() != null)
        {
           wearersTable.setAccessLevel(getParentDataEntryForm().getAccessLevel());
           wearerInventoriesTable.setAccessLevel(getParentDataEntryForm().getAccessLevel());
        }
    }
    
    /**
     * Ignores the requested mode and always passes 2 to the superclass.
     */
    public void setMode(int mode)
    {    
    	super.setMode(2);
    }

    
   /**
    * Option values 1–3 select the customer filter column in reNewCustomerFilter and are sent as
    * EXTSRCH_BUSINESSUNIT_FUNCTION.
    */
   public class BUFunctionComboModel extends ABSRBBtnGroupModel
   {
      public BUFunctionComboModel()
      {
         optionValues = new int[3];
         optionText = new String[3];

         if (res == null)
        	 res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
         
         optionValues[0] = 1;  
	      optionText[0] = res.getString("rbBUFunction1");

	      optionValues[1] = 2;
	      optionText[1] = res.getString("rbBUFunction2");
         
	      optionValues[2] = 3;  
	      optionText[2] = res.getString("rbBUFunction3");
      }
   }
   
   
   /**
    * Option values 1–4; options 2–4 are shown or hidden per customer by checkCustomerSelected, and
    * only option 1 enables the department and delivery-point filters.
    */
   public class CustomerFunctionComboModel extends ABSRBBtnGroupModel
   {
      public CustomerFunctionComboModel()
      {
         optionValues = new int[4];
         optionText = new String[4];

         if (res == null)
         	 res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
         
         optionValues[0] = 1;
         optionText[0] = res.getString("rbCustomerFuntion1");

         optionValues[1] = 2;
         optionText[1] = res.getString("rbCustomerFuntion2");

         optionValues[2] = 3;
         optionText[2] = res.getString("rbCustomerFuntion3");

         optionValues[3] = 4;
         optionText[3] = res.getString("rbCustomerFuntion4");
      }
   }
   
   
   /**
    * Thirteen search options whose values are passed to
    * ExtendedWearerSearch.getSelectionCriteriaFieldName. Value 2 is parsed as a number, value 9
    * switches to the date editors, and several others force uppercase in checkSearchField.
    */
   public class SearchFieldComboModel extends ABSRBBtnGroupModel
   {
      public SearchFieldComboModel()
      {
    	 if (res == null)
         	 res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");

         optionValues = new int[13];
         optionText = new String[13];
         
         optionValues[0] =  1;
         optionText[0] = res.getString("rbSearchField1");
         
         optionValues[1] =  2;
         optionText[1] = res.getString("rbSearchField2");
         
         optionValues[2] =  3;
         optionText[2] = res.getString("rbSearchField3");
         
         optionValues[3] =  4;
         optionText[3] = res.getString("rbSearchField4");
         
         optionValues[4] =  5;
         optionText[4] = res.getString("rbSearchField5");
         
         optionValues[5] =  6;
         optionText[5] = res.getString("rbSearchField6");
         
         optionValues[6] =  7;
         optionText[6] = res.getString("rbSearchField7");

         optionValues[7] =  8;
         optionText[7] = res.getString("rbSearchField8");

         optionValues[8] =  9;
         optionText[8] = res.getString("rbSearchField9");
       
         optionValues[9] =  10;
         optionText[9] = res.getString("rbSearchField10");

         optionValues[10] =  11;
         optionText[10] = res.getString("rbSearchField11");

         optionValues[11] =  12;
         optionText[11] = res.getString("rbSearchField12");
         
         optionValues[12] =  13;
         optionText[12] = res.getString("rbSearchField13");
       }
   }
   
   /**
    * Operator values 11, 12 and 1 are used as the relation argument of the text search condition.
    */
   public class SearchOptionComboModel extends ABSRBBtnGroupModel
   {
      public SearchOptionComboModel()
      {
    	 if (res == null)
         	 res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");

         optionValues = new int[3];
         optionText = new String[3];
         
         optionValues[0] =  11;
         optionText[0] = res.getString("lblBeginsWith");

         optionValues[1] =  12;
         optionText[1] = res.getString("lblContains");

         optionValues[2] =  1;
         optionText[2] = res.getString("lblEqualTo");
      }
   }

 /**
  * Operator values 5, 4 and 1 are used as the relation for the date search (search option 9).
  */
 public class SearchOptionDateComboModel extends ABSRBBtnGroupModel
   {
      public SearchOptionDateComboModel()
      {
    	 if (res == null)
         	 res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");

         optionValues = new int[3];
         optionText = new String[3];
         
         optionValues[0] =  5;
         optionText[0] = res.getString("lblBefore");

         optionValues[1] =  4;
         optionText[1] = res.getString("lblAfter");

         optionValues[2] =  1;
         optionText[2] = res.getString("lblEqualTo");
      }
   }
   
   
	/**
	 * Only a false argument reaches the superclass; a call with true changes nothing.
	 */
	public void setEnabled(boolean enabled) 
	{
	  if (!enabled) 
             super.setEnabled(enabled);
	}
	
	
	/**
	 * No separator is inserted, so the config folder string must end with one for the file to land
	 * inside that folder.
	 */
	private String getSaveSelFileName()
	{
		return MainFrame.getFolders().getUserConfigFolder() + saveSelFileName;
	}

	/**
	 * Writes checkboxes as "1"/"0", the customer as its ID (-1 when none) and other combos as list
	 * indices, so a restored combo points at whatever entry is at that index when loading. A write
	 * failure is printed, and a close failure is logged.
	 */
	public void saveSelections() 
	{
		Properties props = new Properties();

		props.setProperty("cbSelectOnlyBU", (cbSelectOnlyBU.isSelected() ? "1" : "0"));
		props.setProperty("cmbSelectOnlyBU", String.valueOf(cmbSelectOnlyBU.getSelectedIndex()));  
		
		props.setProperty("cbSelectOnlyCustomer", (cbSelectOnlyCustomer.isSelected() ? "1" : "0")); 
		props.setProperty("srfSelectOnlyCustomer", (srfSelectOnlyCustomer.getSelectedCustomer() != null ? 
				                                               String.valueOf(srfSelectOnlyCustomer.getSelectedCustomer().getID()) : 
						                                         String.valueOf(-1)));	
		
		props.setProperty("cbDepartment", (cbDepartment.isSelected() ? "1" : "0"));
	   props.setProperty("cmbDepartment", String.valueOf(cmbDepartment.getSelectedIndex()));
	   
	   props.setProperty("cbDeliveryPoint", (cbDeliveryPoint.isSelected() ? "1" : "0"));
      props.setProperty("cmbDeliveryPoint", String.valueOf(cmbDeliveryPoint.getSelectedIndex()));
		props.setProperty("cmbBUFunction", String.valueOf(cmbBUFunction.getSelectedIndex()));
		props.setProperty("cmbCustomerFunction", String.valueOf(cmbCustomerFunction.getSelectedIndex()));
		
		props.setProperty("cmbSearchField", String.valueOf(cmbSearchField.getSelectedIndex()));
		props.setProperty("cmbSearchOptionStr", String.valueOf(cmbSearchOptionStr.getSelectedIndex()));
		props.setProperty("cmbSearchOptionDate", String.valueOf(cmbSearchOptionDate.getSelectedIndex()));
		props.setProperty("txtValue", txtValue.getText());
		// Uses the default locale's month abbreviations; loadSelections parses with the same
		// pattern and falls back if parsing fails.
		props.setProperty("dfValue", String.valueOf(new SimpleDateFormat("dd-MMM-yyyy").format(dfValue.getDate())));
		
		props.setProperty("cbWearersActive", (cbWearersActive.isSelected() ? "1" : "0"));
		props.setProperty("cbWearersWithFlag", (cbWearersWithFlag.isSelected() ? "1" : "0"));
		props.setProperty("cmbFlag", String.valueOf(cmbFlag.getSelectedIndex()));
		props.setProperty("cbWearersWithWorkOrders", (cbWearersWithWorkOrders.isSelected() ? "1" : "0"));
		
		FileOutputStream fos = null;
		try 
		{
			fos = new FileOutputStream(getSaveSelFileName());
			props.store(fos, null);
			props = null;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				if (fos != null)
					fos.close();
				fos = null;
			} 
			catch (IOException ioe) 
			{
				ExceptionHandler.handleWithLogOnly(ioe, "Input/Output Exception");
			}
		}
	}

	/**
	 * Returns false, leaving the defaults in place, when the file is missing or cannot be read.
	 * Otherwise values are applied directly, mostly bypassing the check methods, and a missing key
	 * falls back to "0", which means unticked or index 0.
	 */
	private boolean loadSelections() 
	{
		// check if we have properties stored for this screen
		File f = new File(getSaveSelFileName());
		boolean exists = f.isFile() && f.exists();
		f = null;
		if (!exists)
			return false;

		Properties props = new Properties();
		FileInputStream fio = null;
		try {
			fio = new FileInputStream(getSaveSelFileName());
			props.load(fio);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Exception when loading selections");
			return false;
		} finally {
			try {
				if (fio != null)
					fio.close();
				fio = null;
			} catch (IOException ioe) {
				ExceptionHandler.handleWithLogOnly(ioe, "Input/Output Exception");
			}
		}

		cbSelectOnlyBU.setSelected((props.getProperty("cbSelectOnlyBU", "0")).equals("1"));
		cmbSelectOnlyBU.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSelectOnlyBU", "0")));		
		cmbBUFunction.setSelectedIndex(Integer.parseInt(props.getProperty("cmbBUFunction", "0")));	
		
		cbSelectOnlyCustomer.setSelected((props.getProperty("cbSelectOnlyCustomer", "0")).equals("1"));
		
		// Storing the saved ID here keeps checkDepartment and checkDeliveryPoint from reloading
		// the combos for the same customer; a missing key gives 0.
		prevCustID = Long.parseLong(props.getProperty("srfSelectOnlyCustomer", "0"));
		Customer cust = null;
		try
		{
		  // A lookup failure is passed to ExceptionHandler.handle and leaves cust null, so no
		  // customer is restored.
		  cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(prevCustID);
		} catch (Exception e)
		{
 		  ExceptionHandler.handle(e);
		}
 		  
		// The customer is reinstated only if its checkbox was saved ticked and the lookup found
		// it. checkCustomerSelected then resets the function to option 1 and unticks department
		// and delivery point, which is why those values are restored after this block.
		if (cbSelectOnlyCustomer.isSelected())
      {
         srfSelectOnlyCustomer.setEnabled(true);
         if (cust != null) 
         {
            srfSelectOnlyCustomer.setPersistentObject(cust);
            cbDepartment.setEnabled(true);
            cbDeliveryPoint.setEnabled(true);
            cmbDepartment.refresh(cust.getID());
            cmbDeliveryPoint.refresh(cust.getID());
            cmbCustomerFunction.setEnabled(true);
            checkCustomerSelected();
         } 
      }
	
		   cbDepartment.setSelected((props.getProperty("cbDepartment", "0")).equals("1"));
	      if (cbDepartment.isSelected())
	         cmbDepartment.setEnabled(true);
	      cmbDepartment.setSelectedIndex(Integer.parseInt(props.getProperty("cmbDepartment", "0")));

	      cbDeliveryPoint.setSelected((props.getProperty("cbDeliveryPoint", "0")).equals("1"));
	      if (cbDeliveryPoint.isSelected())
	         cmbDeliveryPoint.setEnabled(true);
	      cmbDeliveryPoint.setSelectedIndex(Integer.parseInt(props.getProperty("cmbDeliveryPoint", "0")));
	      
		// Restored after checkCustomerSelected, which would otherwise reset the function to option
		// 1.
		cmbCustomerFunction.setSelectedIndex(Integer.parseInt(props.getProperty("cmbCustomerFunction", "0")));
		
		cmbSearchField.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchField", "0")));
		cmbSearchOptionStr.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchOptionStr", "0")));
		cmbSearchOptionDate.setSelectedIndex(Integer.parseInt(props.getProperty("cmbSearchOptionDate", "0")));
		
		// A missing or unparsable saved date leaves the date editor at its current value.
		try 
		{
			dfValue.setDate(new Date((
					new SimpleDateFormat("dd-MMM-yyyy")).parse((props.getProperty("dfValue"))).getTime()));
		} catch (Exception ex) 
		{
			dfValue.setDate(dfValue.getSQLDate());
		}
		// The text is restored after the search field index but without calling checkSearchField,
		// so the text rules from fillDefaults stay in force.
		txtValue.setText(props.getProperty("txtValue"));		
		
		cbWearersActive.setSelected((props.getProperty("cbWearersActive", "0")).equals("1"));
		cbWearersWithFlag.setSelected((props.getProperty("cbWearersWithFlag", "0")).equals("1"));
		cmbFlag.setSelectedIndex(Integer.parseInt(props.getProperty("cmbFlag", "0")));
		cbWearersWithWorkOrders.setSelected((props.getProperty("cbWearersWithWorkOrders", "0")).equals("1"));
		
		props = null;
		return true;
	}

	
}
