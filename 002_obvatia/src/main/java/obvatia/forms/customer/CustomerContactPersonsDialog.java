/*
 * Shows the contact persons of the customer on the customer screen, in a non-modal dialog around a
 * ContactPersonTable. The table is set up with the screen's phone and fax masks and the customer.
 * For an unsaved customer, the table gets the screen's in-memory list and is told not to delete
 * from the database. Closing the window through its close button sends the table's current rows
 * back to the screen.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;

/**
 * The contact persons of the customer shown in the customer screen (ContactPersonTable). A saved
 * customer's contact persons are read and stored by the table itself; those of a customer not
 * saved yet are kept in the list the screen passes and are stored with the customer. Closing the
 * dialog hands the list back to the screen (JCustomerBasic.setContactPersons).
 */
public class CustomerContactPersonsDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactPerson_Res");

    /**
     * The customer screen that receives the rows when the window closes.
     */
    private JCustomerBasic parent;
    private ContactPersonTable table;

    public CustomerContactPersonsDialog(Frame owner, Customer customer, JCustomerBasic parent,
            ArrayList contactPersons, String phoneFaxMask, ArrayList pfdList, boolean useNationalMask) {
        // Non-modal, so the customer screen stays usable while the dialog is open.
        super(owner, false);
        this.parent = parent;
        setTitle(res.getString("titleContact_Persons"));

        table = new ContactPersonTable(owner, parent);
        table.setMaskPhoneFax(phoneFaxMask);
        table.setListOfMasks(pfdList);
        table.setUseNationalMask(useNationalMask);
        table.setCustomer(customer);
        // A null customer or an ID of 0 or less counts as not saved.
        if (customer == null || customer.getID() <= 0) {
            // not saved yet: the rows live in the screen's list until the customer is created
            table.setDelFromDatabase(false);
            // With no list given, the table keeps whatever rows it already has.
            if (contactPersons != null) {
                ((ABSPOTableModel) table.getTableModel()).setDataArray(contactPersons);
            }
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        setPreferredSize(new Dimension(800, 400));
        pack();
        setLocationRelativeTo(owner);

        addWindowListener(new WindowAdapter() {
            // Only the window's close event hands the rows back; disposing the dialog in another
            // way does not call actionClose.
            public void windowClosing(WindowEvent e) {
                actionClose();
            }
        });
    }

    /** Hands the contact persons shown back to the customer screen. */
    protected void actionClose() {
        parent.setContactPersons(((ABSPOTableModel) table.getTableModel()).getDataArray());
    }

    public void actionDestroy() {
        // Skipped when the table is null; otherwise the table does its own cleanup.
        if (table != null) {
            table.actionDestroy();
        }
    }
}
