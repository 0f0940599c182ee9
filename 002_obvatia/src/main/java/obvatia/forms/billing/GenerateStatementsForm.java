/*
 * OK checks the entries, then either prints test statements directly or starts a background
 * thread. The action group (GENERATE, REPRINT and TEST, valued 1 to 3) drives the flow: TEST
 * prints on the calling thread and never generates, GENERATE runs the server generation under a
 * progress window and then prints, and REPRINT only prints. Both generate and reprint look up the
 * statements of the statement date in the customer range, then preview them or print them and
 * export them to PDF. Empty customer and frequency fields are mapped to default values by small
 * getters.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The statements screen (dialog code GenerateStatements): generates the statements of the debtors of a
 * customer number range as of a cut-off date (with the finance charges when asked for) and prints them
 * (Statement.rpt), reprints the statements of a statement date, or prints the test statements
 * (TestStatement.rpt) of the range before they are generated; previewed or sent to the printer.
 */
public class GenerateStatementsForm extends ABSSelectionDialog
{
    /**
     * Values of the action radio group; they match the 1-based values OptionsRBBtnGroup gives its
     * three keys in order.
     */
    private static final int GENERATE = 1;
    private static final int REPRINT = 2;
    private static final int TEST = 3;

    /**
     * Loaded in initializeMainPanel; all texts and messages, including those of MyThread, come
     * from it.
     */
    private ABSResourceBundle res;

    private ABSRBBtnGroup btnGroupAction;
    private JABSDateField dfStatementDate;
    private JABSDateField dfCutOffDate;
    private InvoiceFrequencyComboBox cmbFrequency;
    private JABSCustomerSearchField srfFromCustomer;
    private JABSCustomerSearchField srfToCustomer;
    private ABSRBBtnGroup btnGroupSortOn;
    private JABSCheckBox cbIncludeZeroAmount;
    private JABSCheckBox cbFinanceCharges;
    private JABSDateField dfCutOffDateFinance;
    private ABSRBBtnGroup btnGroupOutput;

    public GenerateStatementsForm(Frame f) throws Exception
    {
        super(f);
        setTitle(res.getString("titleGenerateStatements"));
    }

    public void initializeMainPanel() throws Exception
    {
        res = ABSResourceBundle.getBundle("GenerateStatements_Res");

        JLabel lblAction = new JLabel(res.getString("lblAction_Text"));
        // Generation is the default action, so a plain OK generates before printing.
        btnGroupAction = new OptionsRBBtnGroup(new String[] {"rbGenerate", "rbReprint", "rbTest"}).createABSRBBtnGroup();
        btnGroupAction.setSelectedValue(GENERATE);

        JLabel lblStatementDate = new JLabel(res.getString("lblStatementDate_Text"));
        dfStatementDate = new JABSDateField();
        // Required, and set to today; actionOk also rejects an empty value.
        dfStatementDate.setNotNull(true);
        dfStatementDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        dfStatementDate.setDate(new java.util.Date());

        JLabel lblCutOffDate = new JLabel(res.getString("lblCutOffDate_Text"));
        dfCutOffDate = new JABSDateField();
        dfCutOffDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        JLabel lblFrequency = new JLabel(res.getString("lblFrequency_Text"));
        cmbFrequency = InvoiceFrequencyComboBox.createComboBox();
        cmbFrequency.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFrequency.refreshStatement(ABSSettings.getCurrentBusinessUnit());
        // No frequency is preselected, so getFrequencyID yields -1 until one is chosen.
        cmbFrequency.setSelectedItem(null);

        JLabel lblFromCustomer = new JLabel(res.getString("lblFromCustomer_Text"));
        srfFromCustomer = new JABSCustomerSearchField();
        srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Both range fields search for debtors, and the numbers of the chosen customers bound the
        // range.
        srfFromCustomer.setSearchForDebtor(true);
        JLabel lblToCustomer = new JLabel(res.getString("lblToCustomer_Text"));
        srfToCustomer = new JABSCustomerSearchField();
        srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfToCustomer.setSearchForDebtor(true);
        linkFromToField(srfFromCustomer, srfToCustomer);

        JLabel lblSortOn = new JLabel(res.getString("lblSortOn_Text"));
        btnGroupSortOn = new OptionsRBBtnGroup(new String[] {"rbSortOnNumber", "rbSortOnName"}).createABSRBBtnGroup();
        // Value 1 is the first option, rbSortOnNumber.
        btnGroupSortOn.setSelectedValue(1);

        cbIncludeZeroAmount = new JABSCheckBox();
        cbIncludeZeroAmount.setText(res.getString("cbIncludeZeroAmount_Text"));

        cbFinanceCharges = new JABSCheckBox();
        cbFinanceCharges.setText(res.getString("cbFinanceCharges_Text"));
        JLabel lblCutOffDateFinance = new JLabel(res.getString("lblCutOffDateFinance_Text"));
        dfCutOffDateFinance = new JABSDateField();
        dfCutOffDateFinance.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        JLabel lblOutput = new JLabel(res.getString("lblOutput_Text"));
        btnGroupOutput = new OptionsRBBtnGroup(new String[] {"rbPreview", "rbPrint"}).createABSRBBtnGroup();
        // Preview is the default output; the selected value is handed to PrintStatementReport and
        // compared with its PREVIEW constant in MyThread.
        btnGroupOutput.setSelectedValue(PrintStatementReport.PREVIEW);

        mainPanel = new ABSGridBagPanel();
        mainPanel.addComponent(lblAction, 1, 1);
        mainPanel.addComponent(btnGroupAction, 1, 2, 3, 1);
        mainPanel.addComponent(lblStatementDate, 2, 1);
        mainPanel.addComponent(dfStatementDate, 2, 2);
        mainPanel.addComponent(lblCutOffDate, 3, 1);
        mainPanel.addComponent(dfCutOffDate, 3, 2);
        mainPanel.addComponent(lblFrequency, 4, 1);
        mainPanel.addComponent(cmbFrequency, 4, 2, 3, 1);
        mainPanel.addComponent(lblFromCustomer, 5, 1);
        mainPanel.addComponent(srfFromCustomer, 5, 2, 3, 1);
        mainPanel.addComponent(lblToCustomer, 6, 1);
        mainPanel.addComponent(srfToCustomer, 6, 2, 3, 1);
        mainPanel.addComponent(lblSortOn, 7, 1);
        mainPanel.addComponent(btnGroupSortOn, 7, 2, 3, 1);
        mainPanel.addComponent(cbIncludeZeroAmount, 8, 2, 3, 1);
        mainPanel.addComponent(cbFinanceCharges, 9, 2, 3, 1);
        mainPanel.addComponent(lblCutOffDateFinance, 10, 1);
        mainPanel.addComponent(dfCutOffDateFinance, 10, 2);
        mainPanel.addComponent(lblOutput, 11, 1);
        mainPanel.addComponent(btnGroupOutput, 11, 2, 3, 1);
    }

    public boolean actionOk()
    {
        // Checked for every action, because all three use the statement date.
        if (dfStatementDate.getDate() == null)
        {
            JOptionPane.showMessageDialog(this, res.getString("msgStatementDate"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The finance cut-off date is required only when generating with finance charges; reprint
        // and test never read the finance fields.
        if (btnGroupAction.getSelectedValue() == GENERATE && cbFinanceCharges.isSelected() && dfCutOffDateFinance.getDate() == null)
        {
            JOptionPane.showMessageDialog(this, res.getString("msgCutOffDateFinance"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (btnGroupAction.getSelectedValue() == TEST)
        {
            // Runs inside actionOk itself, unlike generate and reprint; nothing is generated and
            // the sort order is not used.
            new PrintStatementReport(getDialogName(), btnGroupOutput.getSelectedValue()).printTestStatements(dfCutOffDate.getSQLDate(),
                dfStatementDate.getSQLDate(), getMinCustomerNumber(), getMaxCustomerNumber(), getFrequencyID(), cbIncludeZeroAmount.isSelected(),
                null, null, -1, ABSSettings.getCurrentBusinessUnit().getID());
            return true;
        }
        // MyThread reads the dialog's controls when it runs, not when it is created.
        new MyThread().start();
        return true;
    }

    /**
     * First customer number of the range; 0 when no customer is chosen.
     */
    private long getMinCustomerNumber()
    {
        Customer c = srfFromCustomer.getSelectedCustomer();
        return c == null ? 0 : c.getNumber();
    }

    /** The last customer number of the range; 0 (no end) when none is chosen. */
    private long getMaxCustomerNumber()
    {
        Customer c = srfToCustomer.getSelectedCustomer();
        return c == null ? 0 : c.getNumber();
    }

    /**
     * Returns -1 when no frequency is selected; that value goes unchanged to the server calls and
     * to the test report.
     */
    private long getFrequencyID()
    {
        InvoiceFrequency f = (InvoiceFrequency) cmbFrequency.getSelectedItem();
        return f == null ? -1 : f.getID();
    }

    /**
     * Generates the statements (action 1) on the server with a progress dialog, then prints the statements of
     * the statement date in the range (actions 1 and 2).
     */
    private class MyThread extends Thread
    {
        /**
         * The action, sort order, statement date and business unit are read once at the start; the
         * range and frequency getters are called again at each server call, so they give the
         * controls' values at that moment.
         */
        public void run()
        {
            int action = btnGroupAction.getSelectedValue();
            int sortOn = btnGroupSortOn.getSelectedValue();
            long statementDate = ABSUtil.fromDateToLong(dfStatementDate.getSQLDate());
            long buID = ABSSettings.getCurrentBusinessUnit().getID();
            JGenerationProgress progressDlg = null;
            try
            {
                if (action == GENERATE)
                {
                    // The progress window is opened only for generation; a reprint goes straight
                    // to the lookup.
                    progressDlg = new JGenerationProgress(res.getString("titleGenerateStatements"), false, true, true);
                    progressDlg.setSize(600, 300);
                    progressDlg.setVisible(true);
                    // Inside MyThread, hashCode is the thread's own, not the dialog's.
                    CallbackObject callbackObj = new CallbackObject(hashCode() + "");
                    progressDlg.setCallbackObject(callbackObj);
                    new CallbackThread(progressDlg, callbackObj).start();
                    // The lookup below uses the same statement date, range, sort order, frequency
                    // and business unit as this call.
                    ProxyAppServer.getInstance().getBillingMgr().generateStatement(callbackObj, cbFinanceCharges.isSelected(),
                        ABSUtil.fromDateToLong(dfCutOffDateFinance.getSQLDate()), sortOn, ABSUtil.fromDateToLong(dfCutOffDate.getSQLDate()),
                        statementDate, getMinCustomerNumber(), getMaxCustomerNumber(), getFrequencyID(), cbIncludeZeroAmount.isSelected(),
                        null, null, -1, getDialogName(), buID);
                }
                ArrayList found = ProxyAppServer.getInstance().getBillingMgr().getStatementsForReprint(statementDate, getMinCustomerNumber(),
                    getMaxCustomerNumber(), sortOn, getFrequencyID(), null, null, -1, buID);
                ArrayList statements = new ArrayList();
                // Only the IDs of the found objects are kept, as Long values in the order found.
                for (Iterator it = found.iterator(); it.hasNext();)
                    statements.add(Long.valueOf(((PersistentObject) it.next()).getID()));
                // An empty lookup shows an information message and ends the thread; the finally
                // block still disposes the progress window.
                if (statements.isEmpty())
                {
                    JOptionPane.showMessageDialog(null, res.getString("msgNoStatements"), res.getString("titleGenerateStatements"),
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                PrintStatementReport report = new PrintStatementReport(getDialogName(), btnGroupOutput.getSelectedValue());
                // Preview only shows the statements; otherwise they are printed and exported to
                // PDF, and the last argument is true only for a reprint.
                if (btnGroupOutput.getSelectedValue() == PrintStatementReport.PREVIEW)
                    report.printStatements(statements, sortOn);
                else
                    report.printAndExportStatementsToPDF(statements, sortOn, null, 0, action == REPRINT);
            }
            catch (Exception ex)
            {
                // A failure in generation, lookup or printing ends in one error dialog with the
                // cannot-generate message.
                ExceptionHandler.handleWithDialog(ex, res.getString("msgCannotGenerate"));
            }
            finally
            {
                // Null for a reprint, where no progress window was opened.
                if (progressDlg != null)
                    progressDlg.dispose();
            }
        }
    }

    /** Radio buttons numbered from 1, their texts the given keys of the screen's bundle. */
    private class OptionsRBBtnGroup extends ABSRBBtnGroupModel
    {
        /**
         * Fills the model's two arrays in parallel: option i gets the value i + 1 and the text of
         * keys[i], so {"rbPreview", "rbPrint"} become 1 and 2.
         */
        OptionsRBBtnGroup(String[] keys)
        {
            optionValues = new int[keys.length];
            optionText = new String[keys.length];
            for (int i = 0; i < keys.length; i++)
            {
                optionValues[i] = i + 1;
                optionText[i] = res.getString(keys[i]);
            }
        }
    }
}
