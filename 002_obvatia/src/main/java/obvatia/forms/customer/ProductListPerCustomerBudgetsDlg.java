/*
 * Shows and collects the wash, rent and sales budget definitions of one product list, keeping the
 * whole choice in three budget-definition boxes and a checkbox. The owner calls refresh with the
 * customer and period to load the boxes, then setParentPlpcAndSelect to select the product list's
 * current budgets, shows the dialog, and reads the three getters afterwards. The checkbox links
 * the boxes: while it is on, rent and sales are disabled and follow every change of wash. OK hides
 * the dialog only when actionSave accepts the choice; Cancel just hides it.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The budget definitions of a product list per customer, one for washing, one for rent and one for
 * sales, chosen among the customer's budget definitions of the period of the product list ("same
 * budget for all" sets the three to the wash budget). OK saves the choice (actionSave, which the form
 * extends to copy it to its product list) and closes; Cancel closes.
 */
public class ProductListPerCustomerBudgetsDlg extends JDialog {

    /**
     * Field initializers run before the constructor body, so res is already loaded when the title
     * is set in the constructor.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private CustomerBudgetDefinitionComboBox cmbWash;
    private CustomerBudgetDefinitionComboBox cmbRent;
    private CustomerBudgetDefinitionComboBox cmbSales;
    private JCheckBox cbSameForAll;

    /**
     * Kept only for getParentPlpc; the boxes get the same product list through their own
     * setParentPlpc.
     */
    private ProductListPerCustomer parentPlpc;

    public ProductListPerCustomerBudgetsDlg(Frame owner) {
        // Modal, so setVisible(true) blocks the caller until OK or Cancel hides the dialog, and
        // the caller can then read the boxes.
        super(owner, true);
        setTitle(res.getString("lblCustomerBudget"));
        jbInit();
        pack();
        setLocationRelativeTo(owner);
    }

    private void jbInit() {
        cmbWash = createCombo();
        cmbRent = createCombo();
        cmbSales = createCombo();
        cbSameForAll = new JCheckBox(res.getString("cbSameBudgetForAll"));
        // An item listener fires on both select and deselect, so unchecking the box enables rent
        // and sales again.
        cbSameForAll.addItemListener(e -> sameForAllChanged());
        // Without this, rent and sales would keep their old values while disabled once wash
        // changes under a checked box.
        cmbWash.addActionListener(e -> {
            if (cbSameForAll.isSelected()) {
                copyWashToOthers();
            }
        });

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("lblWashBudget")), 1, 1);
        panel.addComponent(cmbWash, 1, 2);
        panel.addComponent(new JLabel(res.getString("lblRentBudget")), 2, 1);
        panel.addComponent(cmbRent, 2, 2);
        panel.addComponent(new JLabel(res.getString("lblSalesBudget")), 3, 1);
        panel.addComponent(cmbSales, 3, 2);
        panel.addComponent(cbSameForAll, 4, 2);

        JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> {
            // When actionSave returns false the dialog stays open, and no message is shown here.
            if (actionSave()) {
                setVisible(false);
            }
        });
        JButton btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        btnCancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private static CustomerBudgetDefinitionComboBox createCombo() {
        CustomerBudgetDefinitionComboBox cmb = CustomerBudgetDefinitionComboBox.createComboBox(true);
        // The highlighted unavailable selection is what isFieldOrange and existsCustomerBudgetDef
        // detect through getUnavailableObjectID.
        cmb.setHighlightUnavailableObject(true);
        cmb.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        return cmb;
    }

    /**
     * Wash is copied before rent and sales are disabled, so the disabled boxes already show the
     * shared value.
     */
    private void sameForAllChanged() {
        boolean same = cbSameForAll.isSelected();
        if (same) {
            copyWashToOthers();
        }
        cmbRent.setEnabled(!same);
        cmbSales.setEnabled(!same);
    }

    private void copyWashToOthers() {
        cmbRent.refreshExtraObjectAndSelect(cmbWash.getSelectedItem());
        cmbSales.refreshExtraObjectAndSelect(cmbWash.getSelectedItem());
    }

    /** The choice is kept in the boxes, read back by the caller; true when it may be taken. */
    public boolean actionSave() {
        return canBeClosed();
    }

    /** Loads the customer's budget definitions of the period into the three boxes. */
    public void refresh(long customerID, Date startDate, Date endDate) {
        // The selections are read before the reload and restored after it, because refresh
        // replaces the contents of each box and would otherwise drop the choice.
        Object wash = cmbWash.getSelectedItem();
        Object rent = cmbRent.getSelectedItem();
        Object sales = cmbSales.getSelectedItem();
        cmbWash.refresh(customerID, startDate, endDate, true);
        cmbRent.refresh(customerID, startDate, endDate, true);
        cmbSales.refresh(customerID, startDate, endDate, true);
        cmbWash.refreshExtraObjectAndSelect(wash);
        cmbRent.refreshExtraObjectAndSelect(rent);
        cmbSales.refreshExtraObjectAndSelect(sales);
    }

    /** Whether the customer has budget definitions in the period loaded last. */
    public boolean existsCustomerBudgetDef() {
        // Only the wash box is counted, because refresh loads all three boxes with the same
        // customer and period.
        ArrayList data = ((obvatia.swing.table.IABSTableModel) cmbWash.getModel()).getDataArray();
        if (data == null) {
            return false;
        }
        // The unavailable selection is held in the data array too, so it is not counted. For
        // example, 3 entries with an unavailable wash selection leave 2, so the result is true; 1
        // entry with an unavailable selection leaves 0, so it is false.
        int available = data.size();
        if (cmbWash.getUnavailableObjectID() > 0) {
            available--;
        }
        return available > 0;
    }

    /** The product list the budgets are chosen for; its budgets are selected. */
    public void setParentPlpcAndSelect(ProductListPerCustomer plpc) {
        this.parentPlpc = plpc;
        // The boxes get the product list before anything is selected in them.
        cmbWash.setParentPlpc(plpc);
        cmbRent.setParentPlpc(plpc);
        cmbSales.setParentPlpc(plpc);
        setSelectedItems(plpc);
    }

    public ProductListPerCustomer getParentPlpc() {
        return parentPlpc;
    }

    /** Selects the wash, rent and sales budget definitions of the product list. */
    public void setSelectedItems(ProductListPerCustomer plpc) {
        if (plpc == null) {
            setSelectedNullItems();
            return;
        }
        cmbWash.refreshExtraObjectAndSelect(plpc.getCustomerBudegetDef());
        cmbRent.refreshExtraObjectAndSelect(plpc.getRentCustBudgetDefinition());
        cmbSales.refreshExtraObjectAndSelect(plpc.getSalesCustBudgetDefinition());
        // The checkbox is set last, after all three boxes hold their values; checking it then
        // copies wash to the others, which changes nothing. Definition 7 in all three boxes checks
        // it; all three null leaves it unchecked.
        cbSameForAll.setSelected(plpc.getCustomerBudegetDef() != null && isSameValueForAllFields());
    }

    public void setSelectedNullItems() {
        // The box is unchecked first, so its listener enables rent and sales again before they are
        // cleared.
        cbSameForAll.setSelected(false);
        cmbWash.setSelectedNullItem();
        cmbRent.setSelectedNullItem();
        cmbSales.setSelectedNullItem();
    }

    public CustomerBudgetDefinition getWashSelectedItem() {
        return (CustomerBudgetDefinition) cmbWash.getSelectedItem();
    }

    public CustomerBudgetDefinition getRentSelectedItem() {
        return (CustomerBudgetDefinition) cmbRent.getSelectedItem();
    }

    public CustomerBudgetDefinition getSalesSelectedItem() {
        return (CustomerBudgetDefinition) cmbSales.getSelectedItem();
    }

    /** Whether wash, rent and sales have the same budget definition. */
    public boolean isSameValueForAllFields() {
        return same(getWashSelectedItem(), getRentSelectedItem()) && same(getWashSelectedItem(), getSalesSelectedItem());
    }

    private static boolean same(CustomerBudgetDefinition a, CustomerBudgetDefinition b) {
        // Definitions are compared by getID, not by reference, so two objects of one definition
        // count as the same. Null with null gives true; ID 5 with null gives false.
        return a == null ? b == null : b != null && a.getID() == b.getID();
    }

    /** Whether a chosen budget definition lies outside the period (shown orange). */
    public boolean isFieldOrange() {
        // One box holding a selection outside the loaded period is enough to make the result true.
        return cmbWash.getUnavailableObjectID() > 0 || cmbRent.getUnavailableObjectID() > 0
                || cmbSales.getUnavailableObjectID() > 0;
    }

    /** The choice can be taken when some budget definition is chosen. */
    public boolean canBeClosed() {
        // Any one chosen definition is enough; wash and rent empty with sales chosen still lets OK
        // close the dialog.
        return getWashSelectedItem() != null || getRentSelectedItem() != null || getSalesSelectedItem() != null;
    }
}
