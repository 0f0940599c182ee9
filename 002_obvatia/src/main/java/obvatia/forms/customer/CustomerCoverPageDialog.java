/*
 * Builds a modeless dialog that edits the cover-page name and address held in the customer
 * screen's coverPageInfo field, first reading that object from the server when the customer
 * already exists and the screen holds none yet. One shared document listener turns every edit in
 * the name or address fields into a set somethingModified flag. OK copies the fields into the
 * object, then either creates or updates it on the server or only flags the screen as changed,
 * then clears the flag and disposes. The title-bar close button only hides the dialog, so the
 * instance and its flag stay for the caller to query.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.forms.GenericAddressPanel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The addressee and address of the cover page of the customer's invoices (CustomerCoverPageInfo
 * of the customer screen). OK saves them at once for a saved customer, or puts them on the screen,
 * which saves them with a new customer; closing the window keeps the edits for the next opening
 * (isSomethingModified); Cancel drops them.
 */
public class CustomerCoverPageDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private final JCustomerAction parentScreen;
    private final JABSStringTextField txtName = new JABSStringTextField(60);
    private final GenericAddressPanel addressPanel;
    /**
     * Set by any document change and cleared only by Cancel or by a successful OK; hiding the
     * window leaves it set.
     */
    private boolean somethingModified;
    /** A saved customer's cover page is saved at once; a new customer's goes with the customer. */
    private boolean saveAtOnce;

    public CustomerCoverPageDialog(Frame owner, JCustomerBasic parentScreen) {
        super(owner, false);
        this.parentScreen = (JCustomerAction) parentScreen;
        setTitle(res.getString("titleCoverPageAddress"));
        // The address panel is built for the country selected on the screen when the dialog opens.
        addressPanel = new GenericAddressPanel((Country) parentScreen.cmbCountry.getSelectedItem());

        Customer customer = (Customer) parentScreen.getCurrentObject();
        // Saving at once needs a current customer with a positive ID and a screen mode other than
        // 1 or 4; in every other case the object lives only in the screen's coverPageInfo.
        saveAtOnce = customer != null && customer.getID() > 0 && parentScreen.getMode() != 1 && parentScreen.getMode() != 4;
        // The server is asked only while the screen holds no object, so edits kept in
        // coverPageInfo from an earlier opening win over the stored copy; a null result means it
        // is asked again next time.
        if (saveAtOnce && this.parentScreen.coverPageInfo == null) {
            this.parentScreen.coverPageInfo = loadCoverPageInfo(customer.getID());
        }
        CustomerCoverPageInfo info = this.parentScreen.coverPageInfo;
        if (info != null) {
            txtName.setText(info.getName());
            if (info.getAddress() != null) {
                addressPanel.mapObjectToPanel(info.getAddress());
            }
        }
        // Fields and OK are enabled only at access level 0 and outside mode 3; Cancel stays
        // enabled so a read-only dialog can still be closed.
        boolean editable = parentScreen.getAccessLevel() == 0 && parentScreen.getMode() != 3;
        txtName.setEnabled(editable);
        addressPanel.setEnabled(editable);

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("lblCoverPageName")), 1, 1);
        panel.addComponent(txtName, 1, 2, 3, 1);
        addressPanel.setComponentsOnPanel(panel, 2, 1, 4);

        // One listener serves the name field and every address field, so any insert, removal or
        // attribute change marks the dialog modified.
        DocumentListener changes = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                somethingModified = true;
            }

            public void removeUpdate(DocumentEvent e) {
                somethingModified = true;
            }

            public void changedUpdate(DocumentEvent e) {
                somethingModified = true;
            }
        };
        txtName.getDocument().addDocumentListener(changes);
        addressPanel.addDocumentListener(changes);

        JButton btnOk = new JButton(res.getString("btnOK"));
        btnOk.setEnabled(editable);
        btnOk.addActionListener(e -> actionOk());
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.addActionListener(e -> {
            // The flag is cleared before disposing, so a caller asking isSomethingModified
            // afterwards sees no pending edits.
            somethingModified = false;
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        // closing the window only hides it, so unsaved edits are shown again
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Whether the dialog holds edits not put on the customer screen yet. */
    public boolean isSomethingModified() {
        return somethingModified;
    }

    /** The cover page saved for the customer, with its address; null when it has none. */
    private static CustomerCoverPageInfo loadCoverPageInfo(long customerID) {
        // The cover page is looked up with the customer's ID as its own ID, matching actionOk,
        // which gives a new one that ID. The address is loaded separately and replaces the
        // reference only when its ID is positive. NoDataFoundException means the customer has no
        // cover page and yields null quietly; any other failure is reported through
        // ExceptionHandler and also yields null.
        try {
            CustomerCoverPageInfo info = (CustomerCoverPageInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(customerID,
                    CustomerCoverPageInfo.class, false);
            if (info != null && info.getAddress() != null && info.getAddress().getID() > 0) {
                info.setAddress((Address) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(info.getAddress().getID(), Address.class));
            }
            return info;
        } catch (NoDataFoundException ex) {
            return null;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return null;
        }
    }

    private void actionOk() {
        // Reuses the object already on the screen and its address, so an update keeps their IDs
        // and timestamps; only the first OK builds new ones.
        CustomerCoverPageInfo info = parentScreen.coverPageInfo;
        if (info == null) {
            info = new CustomerCoverPageInfo();
        }
        Address address = info.getAddress() == null ? new Address() : info.getAddress();
        addressPanel.mapPanelToObject(address);
        info.setAddress(address);
        info.setName(txtName.getText());
        if (saveAtOnce) {
            Customer customer = (Customer) parentScreen.getCurrentObject();
            try {
                // A null timestamp marks a cover page never stored: it takes the customer's ID and
                // is created; otherwise it is updated.
                if (info.getTimestamp() == null) {
                    info.setID(customer.getID());
                    ProxyAppServer.getInstance().getCustomerMgr().genericCreate(info);
                } else {
                    ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(info);
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                // On a server failure it returns before touching coverPageInfo or the flag, so the
                // dialog stays open with its edits.
                return;
            }
        } else {
            // Nothing goes to the server here; the screen is only flagged as changed, and the
            // object is put on the screen below.
            parentScreen.setSomethingChanged(true);
        }
        parentScreen.coverPageInfo = info;
        somethingModified = false;
        dispose();
    }
}
