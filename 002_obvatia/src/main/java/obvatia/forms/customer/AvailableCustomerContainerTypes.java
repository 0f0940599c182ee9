/*
 * Drives an available/selected chooser for a customer's allowed container types. The available
 * side is every ContainerType from the server, minus those already present in the parent table.
 * The selected side is the parent table's rows that are not flagged 'D'. Moving a ContainerType
 * into the selection wraps it in a new CustomerContainerType stamped with the current user, the
 * time and the parent customer. A successful save marks the parent presentation object as changed,
 * so the customer itself gets saved.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.delivery.ContainerType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.customer.AvailableCustomerContainerTypesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AvailableCustomerContainerTypes  extends JABSAvailableOptions {
    ABSResourceBundle res = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");
    private JLabel lblCustomer;
    private JABSRedisplayField txtCustomer;
	
	public AvailableCustomerContainerTypes(int accessLevel,JABSTablePanel tablePanel, boolean dbAccessEnabled) {
		super(accessLevel,tablePanel, dbAccessEnabled);
		setTitleForm(res.getString("titleMaintain_ContainerTypes"));
        setTitleAvailable(res.getString("titleAvailable_ContainerTypes"));
        setTitleSelected(res.getString("titleSelected_ContainerTypes"));
	}

	@Override
	public PersistentObject selectedObject2TableObject(PersistentObject po) {
      	//fromAll->table moves ContainerType into CustomerContainerType
		//fromTable->all moves po to itself
		if (po instanceof CustomerContainerType) return po;
		ContainerType containerType = (ContainerType) (Object) po;
		CustomerContainerType customerContainerType = new CustomerContainerType();
		customerContainerType.setContainerType(containerType);
		customerContainerType.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
		customerContainerType.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// Links the new row to the customer shown in the header; getParentObject must return a
		// Customer here.
		customerContainerType.setCustomer((Customer) getParentObject());
		return customerContainerType;
	}

	@Override
	public ArrayList<CustomerContainerType> getCollectionSelected() {
		List<CustomerContainerType> data = parentTablePanel.getTableModel().getDataArray();
		// Rows flagged 'D' stay in the parent model but are left out here, so pending deletions do
		// not show as selected.
		return data.stream().filter(d->d.getDbFlag()!='D').collect(Collectors.toCollection(ArrayList::new));
	}

	@Override
	public ArrayList<ContainerType> getInitialCollectionAvailable() {
        try {
            ArrayList<ContainerType> containerTypes = ProxyAppServer.getInstance().getHelperMgr().genericGetAll(null,ContainerType.class);
            
            List<CustomerContainerType> selectedContainerTypes = parentTablePanel.getTableModel().getDataArray();
            
            Predicate<ContainerType> filterContainerTypePredicate = ct->!selectedContainerTypes.stream().map(cct->cct.getContainerType()).collect(Collectors.toList()).contains(ct);
            
            return containerTypes.stream().filter(filterContainerTypePredicate).collect(Collectors.toCollection(ArrayList::new));
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
            return new ArrayList<ContainerType>();
        }
	}

	@Override
	protected IABSTableModel initTableModel() {
		return new AvailableCustomerContainerTypesTableModel();
	}

	@Override
	protected TableColumnModel initTableColumnModel() {
	    TableColumnModel tcm = new DefaultTableColumnModel();
	    // Two columns in model order 0 and 1, with widths of 75 and 100.
	    tcm.addColumn(new TableColumn(0, 75));
	    tcm.addColumn(new TableColumn(1, 100));
	    return tcm;
	}

	 /**
     * Fills the controls in the headerPanel.
     */
    @Override
    public void fillHeaderPanelControls() {
        // Shows the customer's number and name, or clears the field when there is no parent
        // customer.
        Customer customer = (Customer) getParentObject();
        if (customer != null) {
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
        } else {
            txtCustomer.setText("");
        }
    }

    /**
     * Creates the headerPanel showing the customer.
     */    
    @Override
    protected void createHeaderPanel() {
        res = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");
        headerPanel = new JPanel();
        
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        
        lblCustomer.setLabelFor(txtCustomer);
 
        // Filled before the controls are added, so the header appears with the customer already
        // shown.
        fillHeaderPanelControls();

        headerPanel.add(lblCustomer);
        headerPanel.add(txtCustomer);
        
    }

    @Override
    public boolean  actionSave(){
    	// The parent is marked changed only when the superclass save reports success.
    	boolean result = super.actionSave();
    	//mark the parent form as changed so it saves the customer
    	if (result) {
    		getParentPresentationObject().setSomethingChanged(true);
    	}
    	return result;
    }
	

}
