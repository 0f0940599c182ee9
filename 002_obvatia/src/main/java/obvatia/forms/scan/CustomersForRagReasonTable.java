/*
 * Shows customers with their rag reasons in a table and lets the user narrow the list with a
 * filter in the header. The table loads its rows from the application server's scan manager
 * through getCollection. When Load is clicked, populate(SelectionCriteria) calls
 * createExtendedSelectionCriteria, which reads the field combo, condition combo and value field
 * into the criteria before the base table loads. The filter is therefore rebuilt from the current
 * widget state on each such load. Opening a row goes through the inner dialog, which gives the
 * selected Customer to its JCustomerRagReason form before the base dialog opens it.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.models.customer.CustomerTableModel;
import obvatia.models.scan.CustomersForRagReasonTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSLoadButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CustomersForRagReasonTable extends JABSTablePanel{

    /**
     * Field initializers run only after the superclass constructor returns, so code reached during
     * super construction would see res as null. createHeaderPanel and SearchFieldComboModel reload
     * the bundle to cover that case.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RagReason_Res");
    /**
     * The header widgets have no initializers, so values assigned to them while the superclass is
     * still being constructed are not overwritten afterwards.
     */
    protected JABSOptionsComboBox cmbSearchField;
    protected JABSOptionsComboBox cmbSearchOption;
    protected JABSStringTextField txtSearchValue;
    protected JABSLoadButton btnLoad;
    
    /**
     * Sets the title from the rag reason bundle and loads the table once during construction
     * through the inherited populate().
     */
    public CustomersForRagReasonTable(JABSPresentationObject parentDataEntryForm) {
        super(true, 114);
        setTitle(res.getString("titleCustomerRag_Reasons"));
        populate();
    }
    
    /**
     * Passes the criteria straight to the scan manager of the application server, with any filter
     * conditions that createExtendedSelectionCriteria added to it.
     */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        return ProxyAppServer.getInstance().getScanMgr().getAllCustomersForRagReason(conditions);
    }
    
    public void deleteRecord(long id) throws Exception {
    }
    
    
    /**
     * Each call builds a new dialog bound to this panel's table model and the current access
     * level.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new CustomerRagReasonDialog(getAccessLevel(), tableModel);
    }
    
    protected IABSTableModel initTableModel() {
        return new CustomersForRagReasonTableModel();
    }
    
    /**
     * Three model columns, 0 to 2, with preferred widths of 200, 300 and 200 pixels.
     */
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 200));
        tcm.addColumn(new TableColumn(1, 300));
        tcm.addColumn(new TableColumn(2, 200));
        
        return tcm;
    }

    
    /**
     * Edit dialog for one customer row, which it shows in a JCustomerRagReason form.
     */
    private class CustomerRagReasonDialog extends JDataEntryDialog
    {
        public CustomerRagReasonDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel);
            setTitleForm(res.getString("titleCustomerRag_Reasons"));
        }
        
        protected JABSPresentationObject createPresentationObject() {
        	return new JCustomerRagReason();
        }

        
        public synchronized boolean actionOpen(int mode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
            int row = tablePanel.getTable().convertViewRowToModelRow(tablePanel.getTable().getSelectedRow());
            // A negative model row aborts the open and returns false without touching the form.
            if (row < 0)
                return false;
            
            // The customer is set on the form before super.actionOpen runs, so the form already
            // holds it when the base dialog opens.
            Customer c = (Customer)getTableModel().getObjectAt(row);
            ((JCustomerRagReason)absPresentationObject).setCustomer(c);
            
            return super.actionOpen(mode, tablePanel, parentPresentationObject);
        }
        
        /**
         * Loads the row at the given model index into the form as its current object; the row must
         * be a PersistentObject or the cast fails.
         */
        protected void updatePresentationObject(int modelIndex) throws Exception {
            absPresentationObject.setCurrentObject((PersistentObject)tableModel.getObjectAt(modelIndex));
        }
        
        
    }

    // header panel with the search filters
    protected void createHeaderPanel() {
    	
		// Reloads the bundle because this method may run before the field initializer has assigned
		// res.
		res = ABSResourceBundle.getBundle("RagReason_Res");
		
		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		// The combo starts enabled and empty; the all-customers selection is set further down,
		// once the other two widgets exist.
		cmbSearchField = new SearchFieldComboModel().createComboBox();
		cmbSearchField.setEnabled(true);
		cmbSearchField.clearField();
		cmbSearchField.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		// Choosing all customers disables the condition combo, makes the value read-only and
		// clears both; any other field enables them again.
		cmbSearchField.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Ignores events that arrive while the combo or its selection is not set.
				if(cmbSearchField == null || cmbSearchField.getSelectedItem() == null){
					return;
				}
				if (cmbSearchField.getSelectedOption() == SearchFieldComboModel.OPT_SEARCH_BY_ALL) {
					cmbSearchOption.setEnabled(false);
				} else {
					cmbSearchOption.setEnabled(true);
				}

				if (cmbSearchField.getSelectedOption() == SearchFieldComboModel.OPT_SEARCH_BY_ALL) {
					txtSearchValue.setEditable(false);
				} else {
					txtSearchValue.setEditable(true);
				}
				if (cmbSearchField.getSelectedOption() == SearchFieldComboModel.OPT_SEARCH_BY_ALL) {
					cmbSearchOption.clearField();
					txtSearchValue.clearField();
				} 
			}
		});
		
		// The condition choices come from the customer table model, and the selected option
		// becomes the condition code in createExtendedSelectionCriteria.
		cmbSearchOption = new CustomerTableModel.SearchOptionCmbModel().createComboBox();
		cmbSearchOption.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbSearchOption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		txtSearchValue = new JABSStringTextField();
		txtSearchValue.setEditable(false);
		txtSearchValue.clearField();
		// The value is limited to 40 characters and forced to upper case, so text filters are
		// entered in upper case.
		txtSearchValue.setNoOfChars(40);
		txtSearchValue.setUppercase(true);
		txtSearchValue.setPreferredSize(new Dimension(130, 19));
		// This must stay after cmbSearchOption and txtSearchValue are created, because any item
		// event it fires reaches the listener above, which dereferences both.
		cmbSearchField.setSelectedOption(SearchFieldComboModel.OPT_SEARCH_BY_ALL);

		btnLoad = new JABSLoadButton();
		btnLoad.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/LoadAll.gif"));
		btnLoad.setPreferredSize(new Dimension(100, 20));
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// first check if mandatory field is completed
				if ((cmbSearchField.getSelectedOption()) != SearchFieldComboModel.OPT_SEARCH_BY_ALL 
						&& (cmbSearchOption.getSelectedItem() == null || txtSearchValue == null	|| txtSearchValue.getText().trim().equals("")) ) {
					JOptionPane.showMessageDialog(null,	res.getString("msgSelectFieldsAreMandatory"));
					return;
				}
				// For customer, bill-to and master account numbers the value must parse as a
				// number: 10452 passes, while 10452A stops the load with a message.
				if (txtSearchValue != null
						&& !txtSearchValue.getText().trim().equals("")
						&& (cmbSearchField.getSelectedOption() == SearchFieldComboModel.OPT_SEARCH_BY_CUSTOMER_MASTER_ACCT_NUM
								|| cmbSearchField.getSelectedOption() == SearchFieldComboModel.OPT_SEARCH_BY_CUSTOMER_BILL_TO_NUM || 
								cmbSearchField.getSelectedOption() == SearchFieldComboModel.OPT_SEARCH_BY_CUST_NUMBER)) {
					try {
						Double.parseDouble(txtSearchValue.getText());
					} catch (NumberFormatException nfe) {
						JOptionPane.showMessageDialog(null, res.getString("msgValueMustBeANumber"));
						return;
					}
				}

				// Each load uses a fresh criteria object; populate(SelectionCriteria) adds the
				// header filter to it before the base table loads.
				SelectionCriteria sc = new SelectionCriteria();
				populate(sc);
			}
		});

		ABSGridBagPanel myPanel = new ABSGridBagPanel();
		myPanel.addComponent(cmbSearchField, 1, 2, 1, 1);
		myPanel.addComponent(cmbSearchOption, 1, 3, 2, 1);
		myPanel.addFilledComponent(txtSearchValue, 1, 5, 1, 1, GridBagConstraints.HORIZONTAL);
		myPanel.addFilledComponent(btnLoad, 1, 6, 4, 2, GridBagConstraints.BOTH);
        headerPanel.add(myPanel);
       
	}//createHeaderPanel
    
    /**
     * Options of the search field combo. optionValues and optionText are parallel arrays, and
     * because entries are filled in constant order, each index equals its option value: 0 for all
     * customers up to 9 for master account number.
     */
    public class SearchFieldComboModel extends ABSRBBtnGroupModel {
		static final int OPT_SEARCH_BY_ALL = 0;
		static final int OPT_SEARCH_BY_CUST_SEARCH_NAME = 1;
	    static final int OPT_SEARCH_BY_CUST_NUMBER = 2;
	    static final int OPT_SEARCH_BY_ZIP_CODE = 3;
	    static final int OPT_SEARCH_BY_CITY = 4;
	    static final int OPT_SEARCH_BY_PHONE_NUMBER = 5;
	    static final int OPT_SEARCH_BY_CUST_ADDRESS = 6;
	    static final int OPT_SEARCH_BY_CUST_NAME = 7;
	    static final int OPT_SEARCH_BY_CUSTOMER_BILL_TO_NUM = 8;
	    static final int OPT_SEARCH_BY_CUSTOMER_MASTER_ACCT_NUM = 9;
		  
        public SearchFieldComboModel()
        {
            

            if(res == null)
                res = ABSResourceBundle.getBundle("RagReason_Res");

            // This count must match the number of entries filled below; adding an option without
            // raising it overflows the arrays.
            int noOfOptions = 10;

            optionValues = new int[noOfOptions];
            optionText = new String[noOfOptions];
            

            int idx = 0;
            optionValues[idx] = OPT_SEARCH_BY_ALL;
            optionText[idx] = res.getString("sfAllCustomers");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_CUST_SEARCH_NAME;
            optionText[idx] = res.getString("sfCustSearchName");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_CUST_NUMBER;
            optionText[idx] = res.getString("sfCustNumber");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_ZIP_CODE;
            optionText[idx] = res.getString("sfZipCode");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_CITY;
            optionText[idx] = res.getString("sfCity");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_PHONE_NUMBER;
            optionText[idx] = res.getString("sfPhoneNumber");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_CUST_ADDRESS;
            optionText[idx] = res.getString("sfDeliveryAddress");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_CUST_NAME;
            optionText[idx] = res.getString("sfCustName");
            idx++;

            optionValues[idx] = OPT_SEARCH_BY_CUSTOMER_BILL_TO_NUM;
            optionText[idx] = res.getString("sfBillToCustNumber");
            idx++;
            optionValues[idx] = OPT_SEARCH_BY_CUSTOMER_MASTER_ACCT_NUM;
            optionText[idx] = res.getString("sfMasterAccountNumber");
            idx++;
         
        }
    }
	    
	    /**
	     * Reads the three header widgets and adds at most one condition. A negative field or
	     * condition, or an empty value, adds nothing, which covers the all-customers case once its
	     * value field has been cleared.
	     */
	    public void createExtendedSelectionCriteria(SelectionCriteria sc)
		{
			int srcField = cmbSearchField.getSelectedOption();
	    	int srcCond  = cmbSearchOption.getSelectedOption();
	    	String srcVal   = txtSearchValue.getText();
	    	
	        if (srcField < 0 || srcCond < 0 || srcVal == null || "".equals(srcVal))
	            return;
	        
	        String condString = null;
	        // Maps the chosen field to the condition name passed to addCondition; for example,
	        // option 4 (city) gives "city".
	        switch(srcField)
	        {
	            case SearchFieldComboModel.OPT_SEARCH_BY_CUST_SEARCH_NAME:
	            {
	            	condString = "searchname";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_CUST_NUMBER:
	            {
	            	condString = "customernumber";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_ZIP_CODE:
	            {
	            	condString = "zipcode";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_CITY:
	            {
	            	condString = "city";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_PHONE_NUMBER:
	            {
	            	condString = "phoneno";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_CUST_ADDRESS:
	            {
	            	condString = "street";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_CUST_NAME:
	            {
	            	condString = "name";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_CUSTOMER_BILL_TO_NUM:
	            {
	            	condString = "billto";
	            	break;
	            }
	            case SearchFieldComboModel.OPT_SEARCH_BY_CUSTOMER_MASTER_ACCT_NUM:
	            {
	            	condString = "masteraccount";
	            	break;
	            }
	        }//switch
	        
	        sc.addCondition(condString, srcCond, srcVal, 9);
	    	
	    	
		}
  
	/**
	 * Each load run through here, including every Load click, first adds the header filter to the
	 * criteria and only then calls the base populate.
	 */
	public void populate(SelectionCriteria selectionCriteria) 
	{
		createExtendedSelectionCriteria(selectionCriteria);
		super.populate(selectionCriteria);
	}

}
