/*
 * Shows a customer's allowed container types as a single line of text and opens a dialog to edit
 * them. setCustomer stores the customer and refreshes the text. openDialog builds a new
 * CustomerAllowedContainerTypesDialog, fills its table from the customer's list and shows it. When
 * that dialog is disposed, the text is refreshed again, so the summary follows whatever the dialog
 * left in the customer's list.
 */
package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.delivery.ContainerType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AllowedContainerTypesExternalField extends JABSExternalField {
    ABSResourceBundle res = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");
	private Customer customer;
	private JABSPresentationObject parentPresentation;
    /**
     * The last dialog opened by this field; destroyDialog closes it before a new one is created
     * and when the field itself is destroyed.
     */
    private CustomerAllowedContainerTypesDialog customerAllowedContainerTypesDialog;

	public AllowedContainerTypesExternalField(JABSPresentationObject parentPresentation) {
		super();
		this.parentPresentation = parentPresentation;
	}
	
    private void destroyDialog(){
        if (customerAllowedContainerTypesDialog!=null) {
            customerAllowedContainerTypesDialog.actionDestroy();
            customerAllowedContainerTypesDialog.dispose();
        }
    }

    public void actionDestroy(){
        actionDestroy(false);
    }
    
    @Override
    public void actionDestroy(boolean jpoPool) {
        destroyDialog();
        super.actionDestroy(jpoPool);
    }	

    protected void actionCustomerAllowedContainerTypes() {
        destroyDialog();  //a previously opened dialog may still be open
        Frame frame =getParentFrame();
        // The anonymous subclass overrides dispose so that closing the dialog, whichever way it
        // happens, refreshes the field text, but only once a customer has been set.
        customerAllowedContainerTypesDialog = new CustomerAllowedContainerTypesDialog(frame,parentPresentation) {
            @Override
            public void dispose() {
                super.dispose();
                //refresh the field text once the dialog is closed
                if (customer!=null) {
                    redisplayFieldText();
                }
            }
        };
        if (this.customer!=null && customer.getCustomerContainerTypes()!=null) {
        	// The table receives a new ArrayList holding the same elements as the customer's list.
        	// With no customer, or a null list, the dialog opens with an empty table.
        	customerAllowedContainerTypesDialog.populateTable(customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
        customerAllowedContainerTypesDialog.setSize(800,600);
        customerAllowedContainerTypesDialog.setLocationRelativeTo(frame);
        customerAllowedContainerTypesDialog.setVisible(true);
        customerAllowedContainerTypesDialog.requestFocus();
    }
    
	@Override
	public void openDialog() {
        actionCustomerAllowedContainerTypes(); 
	}
	
	public void setCustomer(Customer cust) {
		this.customer = cust;
		redisplayFieldText();
	}
	
	/**
	 * Rows flagged 'D' are ignored. A null list or no remaining rows shows All_text. One row shows
	 * "code | description". With several rows the count is compared with the server's full set of
	 * container types. For example, 3 rows with one flagged 'D' leave 2, which shows All_text if
	 * the server returns 2 types and multiple_text otherwise.
	 */
	private void redisplayFieldText() {
		if (this.customer==null) return;
		List<CustomerContainerType> containerTypes = customer.getCustomerContainerTypes();
		if (containerTypes==null) {
			setText(res.getString("All_text"));
			return;
		}
		containerTypes = customer.getCustomerContainerTypes().stream().filter(cct->cct.getDbFlag()!='D').collect(Collectors.toList());
		if (containerTypes.isEmpty()) {
			setText(res.getString("All_text"));
			return;
		}
		if (containerTypes.size()==1) {
			CustomerContainerType c = containerTypes.get(0);
			String containerTypeDescriptionString = getContainerTypeDescription(c);
			setText(c.getContainerType().getCode() + " | " + containerTypeDescriptionString);
			return;
		}
		//all container types?
		ArrayList<ContainerType> allContainerTypes = null; 
		try {
			allContainerTypes = ProxyAppServer.getInstance().getHelperMgr().genericGetAll(null, ContainerType.class);
		} catch (ServerArchipelException e) {
			allContainerTypes = null;
		}
		if (allContainerTypes!=null && allContainerTypes.size()==containerTypes.size()) {
			setText(res.getString("All_text"));
			return;
		} 
		setText(res.getString("multiple_text"));
	}

	/**
	 * Uses the description in the current UI language. If that is missing or has no text, it falls
	 * back to the container type's default description.
	 */
	private String getContainerTypeDescription(CustomerContainerType c) {
		DescriptionObject containerTypeDescription = c.getContainerType().getDescription(ABSSettings.getCurrentLanguage());
		String containerTypeDescriptionString = null;
		if (containerTypeDescription!=null) {
			containerTypeDescriptionString = containerTypeDescription.getDescription();
		} 
		if (containerTypeDescriptionString==null) {
			containerTypeDescriptionString = c.getContainerType().getDescription();
		}
		return containerTypeDescriptionString;
	}
}
