/*
 * A non-modal dialog that splits one ProductListPerCustomer line at a chosen date. jbInit builds
 * the fields from the line and loads the finishing methods to choose from through
 * otherFinishingMethods. actionOK checks the date, updates the old line, creates the new one and
 * has the table repopulate. The table's dialogClosed runs whenever the window is disposed, whether
 * by OK, Cancel or the close button.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Changes the finishing method of a product of the customer's product list from a date on: the
 * line ends the day before the date, and a copy of it with the new finishing method starts on the
 * date and ends when the line ended. The new finishing method is one of the other finishing methods
 * of the product (without special charge). The product list is read again afterwards.
 */
public class ChangeFinishingMethodForm extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    /**
     * The line being changed; actionOK edits it in place before sending the update.
     */
    private ProductListPerCustomer plpc;
    private ProductListPerCustomersTable table;
    private JABSComboBox cmbFinishingMethod;
    private JABSDateField dfChangeDate;

    public ChangeFinishingMethodForm(Frame owner, ProductListPerCustomer plpc, ProductListPerCustomersTable table) {
        // false makes the dialog non-modal, so the constructor returns at once and the caller
        // learns the outcome only through the table's populate and dialogClosed calls.
        super(owner, false);
        this.plpc = plpc;
        this.table = table;
        setTitle(res.getString("titleChangeFinMeth"));
        jbInit();
        pack();
        setLocationRelativeTo(owner);
        // windowClosed fires after dispose, which DISPOSE_ON_CLOSE also triggers for the close
        // button, so dialogClosed runs however the dialog ends.
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                ChangeFinishingMethodForm.this.table.dialogClosed();
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private void jbInit() {
        JABSRedisplayField txtProduct = new JABSRedisplayField();
        txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        if (plpc.getProduct() != null) {
            txtProduct.setText(plpc.getProduct().getCode(), plpc.getProduct().getDescription());
        }
        JABSRedisplayField txtFinishingMethod = new JABSRedisplayField();
        txtFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        if (plpc.getFinishingMethod() != null) {
            txtFinishingMethod.setText(plpc.getFinishingMethod().getCode(), plpc.getFinishingMethod().getDescription());
        }

        ABSCodeDescriptionTableModel model = new ABSCodeDescriptionTableModel();
        // With null not allowed and setNotNull on the box, the user must pick one of the other
        // methods; an empty list leaves the selection null, and actionOK then shows the warning.
        model.setNullAllowed(false);
        model.setDataArray(otherFinishingMethods());
        cmbFinishingMethod = new JABSComboBox(model);
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFinishingMethod.setNotNull(true);

        dfChangeDate = new JABSDateField();
        dfChangeDate.setNotNull(true);
        Date today = new Date(System.currentTimeMillis());
        // Defaults to today, or to the line's start date when that lies in the future.
        dfChangeDate.setDate(plpc.getDateActive() != null && plpc.getDateActive().after(today) ? plpc.getDateActive() : today);

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("lblProductFM")), 1, 1);
        panel.addComponent(txtProduct, 1, 2);
        panel.addComponent(new JLabel(res.getString("lblCurrentFinishingMethod")), 2, 1);
        panel.addComponent(txtFinishingMethod, 2, 2);
        panel.addComponent(new JLabel(res.getString("lblNewFinishingMethod")), 3, 1);
        panel.addComponent(cmbFinishingMethod, 3, 2);
        panel.addComponent(new JLabel(res.getString("lblChangeDate")), 4, 1);
        panel.addComponent(dfChangeDate, 4, 2);

        JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> actionOK());
        JButton btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** The finishing methods of the product without special charge, but the line's own. */
    private ArrayList otherFinishingMethods() {
        ArrayList result = new ArrayList();
        try {
            ArrayList all = ProxyAppServer.getInstance().getProductMgr()
                    .getAllFinishingMethodsForProductWithoutSpecialCharge(plpc.getProduct().getID());
            // A null answer is treated as an empty list.
            for (Iterator it = all == null ? new ArrayList().iterator() : all.iterator(); it.hasNext();) {
                FinishingMethod fm = (FinishingMethod) it.next();
                // Drops the line's current method by id; a line without a finishing method keeps
                // every method.
                if (plpc.getFinishingMethod() == null || fm.getID() != plpc.getFinishingMethod().getID()) {
                    result.add(fm);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return result;
    }

    /**
     * Ends the line the day before the change date and adds the line with the new finishing method
     * from the change date on.
     */
    protected void actionOK() {
        FinishingMethod fm = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
        Date changeDate = dfChangeDate.getSQLDate();
        // Both fields must be filled before anything is sent.
        if (fm == null || changeDate == null) {
            JOptionPane.showMessageDialog(this, res.getString("msgChangeFMNotFilled"), res.getString("Warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The date must fall strictly after the start and no later than the end; a missing start
        // or end sets no bound. For a line running day 1 to day 30, day 1 and day 31 are refused,
        // and day 2 to day 30 are accepted.
        if (plpc.getDateActive() != null && ABSUtil.compareSQLDates(changeDate, plpc.getDateActive()) <= 0
                || plpc.getDateInactive() != null && ABSUtil.compareSQLDates(changeDate, plpc.getDateInactive()) > 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgChangeFMDateNotInPeriod"), res.getString("Warning"),
                    JOptionPane.WARNING_MESSAGE);
            dfChangeDate.requestFocus();
            return;
        }
        try {
            ProductListPerCustomer newPlpc = (ProductListPerCustomer) plpc.makeCopy();
            // Without this, the copy would carry the id of the line it was copied from; the id
            // that genericCreate returns replaces it below.
            newPlpc.setID(-1);
            newPlpc.setFinishingMethod(fm);
            newPlpc.setDateActive(changeDate);
            // Taken before the old line's end is moved, so the new line ends where the old one
            // did.
            newPlpc.setDateInactive(plpc.getDateInactive());

            // A change date of day 15 on a line ending day 30 gives an old line up to day 14 and a
            // new line from day 15 to day 30.
            plpc.setDateInactive(ABSUtil.getDatePlusDays(changeDate, -1));
            // Sends the update before the create; if either call throws, the dialog stays open
            // with the error handled, and an update already sent is not undone here.
            ProxyAppServer.getInstance().getContractMgr().genericUpdate(plpc);
            newPlpc.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(newPlpc));
            // Reloads the table so it shows both lines before the dialog closes.
            table.populate();
            dispose();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }
}
