/*
 * Modal dialog that shows a contract customer's code and start date read-only and asks for an end
 * date, which defaults to the stored end date or else today. OK requires a date that is not before
 * the start date, stores it on the contract customer, saves it through the contract manager and
 * reloads the purchase order table before closing. The constructor builds, packs and shows the
 * dialog, and setVisible on a modal dialog blocks, so creating the form waits until the user
 * closes it.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Ends a customer's participation in a contract whose purchase order has already started: the end
 * date is asked (not before the start date), stored on the contract customer, and the purchase order
 * table is read again. The form shows itself when made.
 */
public class ContractCustomerEndForm extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private PONumbersTable poNumbersTable;
    private ContractCustomer contractCustomer;
    private JABSDateField dfEndDate;

    public ContractCustomerEndForm(PONumbersTable poNumbersTable, ContractCustomer contractCustomer) {
        // The owner is the Frame that holds the table; the second argument makes the dialog modal.
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, poNumbersTable), true);
        this.poNumbersTable = poNumbersTable;
        this.contractCustomer = contractCustomer;
        setTitle(res.getString("titleContractCustomerEnd"));
        // The components must exist before pack sizes the dialog, and setVisible comes last
        // because the modal call does not return until the dialog is closed.
        jbInit();
        pack();
        setLocationRelativeTo(poNumbersTable);
        setVisible(true);
    }

    private void jbInit() {
        JABSRedisplayField txtCode = new JABSRedisplayField();
        txtCode.setText(contractCustomer.getCode());
        txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        JABSRedisplayField txtStartDate = new JABSRedisplayField();
        // A missing start date is shown as empty text instead of "null".
        txtStartDate.setText(contractCustomer.getStartDateCustomerContract() == null ? ""
                : contractCustomer.getStartDateCustomerContract().toString());
        txtStartDate.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
        dfEndDate = new JABSDateField();
        // The field may not be left empty, and it opens on the stored end date, or on today when
        // none is stored.
        dfEndDate.setNotNull(true);
        dfEndDate.setDate(contractCustomer.getEndDateCustomerContract() != null ? contractCustomer.getEndDateCustomerContract()
                : new Date(System.currentTimeMillis()));

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("lblCode")), 1, 1);
        panel.addComponent(txtCode, 1, 2);
        panel.addComponent(new JLabel(res.getString("lblStartDate")), 2, 1);
        panel.addComponent(txtStartDate, 2, 2);
        panel.addComponent(new JLabel(res.getString("lblEndDate")), 3, 1);
        panel.addComponent(dfEndDate, 3, 2);

        // The OK label comes from the look and feel, while Cancel comes from the application's
        // button bundle.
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

    /** Stores the end date and reads the purchase orders of the table again. */
    protected void actionOK() {
        Date endDate = dfEndDate.getSQLDate();
        // && binds tighter than ||, so this reads as "no date, or (a start date exists and the end
        // is before it)"; an end date on the same day as the start compares 0 and is accepted, and
        // the day before compares below 0 and is refused.
        if (endDate == null || contractCustomer.getStartDateCustomerContract() != null
                && ABSUtil.compareSQLDates(endDate, contractCustomer.getStartDateCustomerContract()) < 0) {
            // The same warning is shown for an empty end date.
            JOptionPane.showMessageDialog(this, res.getString("msgEndDateBeforeStartDate"), res.getString("msgWarning"),
                    JOptionPane.WARNING_MESSAGE);
            dfEndDate.requestFocus();
            return;
        }
        try {
            // The date is set on the object before the save, and a failed save goes to
            // ExceptionHandler while the dialog stays open for another try or Cancel.
            contractCustomer.setEndDateCustomerContract(endDate);
            ProxyAppServer.getInstance().getContractMgr().genericUpdate(contractCustomer);
            // The table is reloaded so that its rows show the new end date.
            poNumbersTable.populate();
            dispose();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }
}
