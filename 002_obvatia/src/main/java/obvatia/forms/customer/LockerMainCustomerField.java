/*
 * A panel pairing a combo box of the three locker sharing types with a customer search field that
 * only matters for a sub customer. Changing the type runs typeChanged, which clears, requires and
 * enables the search field according to whether the type is TYPE_SUB_CUSTOMER. Choosing a customer
 * runs mainCustomerChosen, which rejects unsuitable choices with a warning. setParentCustomerId
 * must be given the shown customer's ID for the self-check to work.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The locker sharing of a customer: its main customer type (1 no sharing, 2 main customer whose
 * lockers other customers share, 3 sub customer sharing the lockers of a main customer) and, for
 * a sub customer, its main customer (the customer's sort customer).
 */
public class LockerMainCustomerField extends JPanel {

    public static final int TYPE_NONE = 1;
    public static final int TYPE_MAIN_CUSTOMER = 2;
    public static final int TYPE_SUB_CUSTOMER = 3;

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private Component owner;
    private JABSOptionsComboBox cmbType;
    private JABSCustomerSearchField srfMainCustomer;

    /** The customer shown on the screen; it cannot be its own main customer. -1 when none. */
    private long parentCustomerId = -1L;

    public LockerMainCustomerField(Component owner) {
        super(new BorderLayout(5, 0));
        this.owner = owner;
        cmbType = new LockerCustomerTypeComboModel().createComboBox();
        cmbType.setNotNull(true);
        srfMainCustomer = new JABSCustomerSearchField();
        cmbType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                typeChanged();
            }
        });
        srfMainCustomer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mainCustomerChosen();
            }
        });
        add(cmbType, BorderLayout.WEST);
        add(srfMainCustomer, BorderLayout.CENTER);
        setValue(TYPE_NONE);
    }

    public void setParentCustomerId(long parentCustomerId) {
        this.parentCustomerId = parentCustomerId;
    }

    /** The main customer type chosen. */
    public int getValue() {
        return cmbType.getSelectedOption();
    }

    /** The main customer of a sub customer; null for the other types. */
    public Customer getMainLockerCustomer() {
        return getValue() == TYPE_SUB_CUSTOMER ? srfMainCustomer.getSelectedCustomer() : null;
    }

    public void setValue(int mainCustomerType) {
        setValue(mainCustomerType, null);
    }

    public void setValue(int mainCustomerType, Customer mainCustomer) {
        // A type of 0 or less is shown as TYPE_NONE. For example, 0 selects option 1 and, not
        // being 3, empties and disables the search field. A passed main customer is ignored unless
        // the type is 3.
        cmbType.setSelectedOption(mainCustomerType <= 0 ? TYPE_NONE : mainCustomerType);
        srfMainCustomer.setPersistentObject(mainCustomerType == TYPE_SUB_CUSTOMER ? mainCustomer : null);
        srfMainCustomer.setNotNull(mainCustomerType == TYPE_SUB_CUSTOMER);
        // The search field stays disabled while the whole panel is disabled, whatever the type.
        srfMainCustomer.setEnabled(isEnabled() && mainCustomerType == TYPE_SUB_CUSTOMER);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cmbType.setEnabled(enabled);
        // Re-enabling the panel enables the search field only if the current type is sub customer.
        srfMainCustomer.setEnabled(enabled && getValue() == TYPE_SUB_CUSTOMER);
    }

    private void typeChanged() {
        boolean sub = getValue() == TYPE_SUB_CUSTOMER;
        if (!sub) {
            // Leaving the sub customer type drops any chosen main customer, so the search field
            // never keeps a value for types 1 and 2.
            srfMainCustomer.setPersistentObject(null);
        }
        srfMainCustomer.setNotNull(sub);
        srfMainCustomer.setEnabled(isEnabled() && sub);
    }

    /** Only a main customer other than the customer itself can be chosen. */
    private void mainCustomerChosen() {
        Customer main = srfMainCustomer.getSelectedCustomer();
        if (main == null) {
            return;
        }
        // A choice is accepted only if it is not the shown customer and is itself of type 2. For
        // example, picking a customer of type 1 or 3 shows the warning and empties the field.
        if (main.getID() == parentCustomerId || main.getMainCustomerType() != TYPE_MAIN_CUSTOMER) {
            JOptionPane.showMessageDialog(owner, res.getString("msgNoLockerMainCustomer"), res.getString("msgWarning"),
                    JOptionPane.WARNING_MESSAGE);
            srfMainCustomer.setPersistentObject(null);
        }
    }

    /** The main customer types. */
    static class LockerCustomerTypeComboModel extends ABSRBBtnGroupModel {

        LockerCustomerTypeComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {TYPE_NONE, TYPE_MAIN_CUSTOMER, TYPE_SUB_CUSTOMER};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                // The label keys are built from the option values, optLockerCustomerType1 to
                // optLockerCustomerType3, so adding a type needs a matching resource key.
                optionText[i] = res.getString("optLockerCustomerType" + optionValues[i]);
            }
        }
    }
}
