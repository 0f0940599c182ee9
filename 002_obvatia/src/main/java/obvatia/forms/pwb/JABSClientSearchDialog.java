/*
 * Adds a filter panel to the exclusive client search dialog. One check box with a customer field
 * limits the clients to one customer, and another check box keeps only the active clients. The
 * controls start from the search field's current customer and active settings. The getters read
 * the live state of the controls back for the field.
 */
package obvatia.forms.pwb;

import obvatia.bl.customer.Customer;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExclusiveSearchDialog;
import obvatia.util.ABSResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The search dialog of the client search field: besides the search on a column it lets the user
 * limit the clients to those of one customer and to the active ones. JABSClientSearchField reads
 * both choices when it builds its criteria.
 */
public class JABSClientSearchDialog extends JABSExclusiveSearchDialog {

    // Built in createAddToolPanel, which the base constructor calls before the field
    // initializers of this class run; so no initializers here.
    private JABSCheckBox cbFilterForCustomer;
    private JABSCustomerSearchField srfCustomerFilter;
    private JABSCheckBox cbFilterForActive;

    public JABSClientSearchDialog(JABSClientSearchField sf, JFrame mainFrame) {
        super(sf, mainFrame);
    }

    protected void createAddToolPanel() {
        JABSClientSearchField clientField = (JABSClientSearchField) searchField;
        ABSResourceBundle resClient = ABSResourceBundle.getBundle("Client_Res");
        ABSResourceBundle resCust = ABSResourceBundle.getBundle("Customer_Res");

        cbFilterForCustomer = new JABSCheckBox(resClient.getString("Customer"));
        srfCustomerFilter = new JABSCustomerSearchField();
        srfCustomerFilter.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cbFilterForActive = new JABSCheckBox(resCust.getString("lblOnly_active"));

        // A preset customer turns the customer filter on and fills the field; without one the
        // field stays empty and disabled until the check box is ticked.
        Customer preset = clientField.getCustomerToFilterFor();
        cbFilterForCustomer.setSelected(preset != null);
        srfCustomerFilter.setPersistentObject(preset);
        srfCustomerFilter.setEnabled(preset != null);
        // Only the field's enabled state follows the check box, and its chosen customer is kept
        // when the box is unticked, so callers check isFilterForCustomer before trusting
        // getCustomerFilter.
        cbFilterForCustomer.addActionListener(e -> srfCustomerFilter.setEnabled(cbFilterForCustomer.isSelected()));
        cbFilterForActive.setSelected(clientField.isFilterForActive());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(cbFilterForCustomer, 1, 1);
        panel.addComponent(srfCustomerFilter, 1, 2);
        panel.addComponent(cbFilterForActive, 2, 1);
        // addToolPanel belongs to the base dialog, which shows whatever panel is stored here.
        addToolPanel = new JPanel();
        addToolPanel.add(panel);
    }

    /** Whether the clients are limited to the customer chosen in the dialog. */
    public boolean isFilterForCustomer() {
        return cbFilterForCustomer.isSelected();
    }

    /**
     * Read from the field at call time, so it reflects any customer picked in the dialog, even
     * with the filter check box off.
     */
    public Customer getCustomerFilter() {
        return srfCustomerFilter.getSelectedCustomer();
    }

    /** Whether only the active clients are searched. */
    public boolean isFilterForActive() {
        return cbFilterForActive.isSelected();
    }
}
