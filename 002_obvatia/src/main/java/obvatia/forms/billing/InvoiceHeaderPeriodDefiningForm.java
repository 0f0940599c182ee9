/*
 * Lets the user choose how a manual invoice's period is defined and writes the period into the
 * InvoiceHeader passed in. The constructor reads the customer's invoice frequency to decide
 * whether option 3 counts months or weeks and whether option 3 and the rent option are available.
 * It then fills every field from the header, selects the option the invoice form passed and shows
 * the dialog. actionOk checks the input of the chosen option, writes the header, reports the
 * option to the invoice form and closes. Every exit, OK or cancel, runs close, which re-enables
 * the invoice form's controls.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

/**
 * Defines the period a manual invoice covers: a period of dates (1), a rent period whose next
 * period starts with the invoice date (2), or weeks or months of a year (3) for customers
 * invoiced weekly or monthly. OK writes the period into the invoice header; closing the window
 * gives the invoice form its fields back.
 */
public class InvoiceHeaderPeriodDefiningForm extends JDialog {

    /**
     * Option values shared with the invoice form through selectedRBBtnValue and
     * setDefaultSelectedRBBtnValue.
     */
    private static final int PERIOD_DATES = 1;
    private static final int PERIOD_RENT = 2;
    private static final int PERIOD_WEEKS_MONTHS = 3;

    private ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

    private JMaintainInvoiceHeader invoiceHeaderForm;
    private InvoiceHeader invoiceHeader;
    /**
     * Fixed at construction from the customer's frequency: true means option 3 uses months (1 to
     * 12), false means weeks (1 to 53).
     */
    private boolean monthly;

    private JRadioButton rbDates;
    private JRadioButton rbRent;
    private JRadioButton rbWeeksMonths;
    private JABSDateField dfStartDate;
    private JABSDateField dfEndDate;
    private JABSNumberTextField txtStartYear;
    private JABSNumberTextField txtStartPeriod;
    private JABSNumberTextField txtEndYear;
    private JABSNumberTextField txtEndPeriod;

    public InvoiceHeaderPeriodDefiningForm(JDataEntryDialog owner, JMaintainInvoiceHeader invoiceHeaderForm, InvoiceHeader invoiceHeader, int selectedRBBtnValue) {
        super(owner);
        this.invoiceHeaderForm = invoiceHeaderForm;
        this.invoiceHeader = invoiceHeader;
        Customer customer = invoiceHeader.getCustomer();
        // No customer or no frequency counts as not monthly and disables option 3.
        monthly = customer != null && customer.getInvoiceFrequency() != null && customer.getInvoiceFrequency().isMonthly();
        boolean weeklyOrMonthly = customer != null && customer.getInvoiceFrequency() != null
                && (customer.getInvoiceFrequency().isWeekly() || customer.getInvoiceFrequency().isMonthly());
        setTitle(res.getString("titleDefinePeriod"));
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionCancel();
            }
        });

        rbDates = new JRadioButton(res.getString("rbPeriodDates"));
        rbRent = new JRadioButton(res.getString("rbPeriodRent"));
        // A customer without a rent period cannot use the rent option.
        rbRent.setEnabled(customer != null && customer.getRentPeriod() != 0);
        // Only the label changes with monthly; the same year and period fields serve both weeks
        // and months.
        rbWeeksMonths = new JRadioButton(res.getString(monthly ? "rbPeriodMonths" : "rbPeriodWeeks"));
        rbWeeksMonths.setEnabled(weeklyOrMonthly);
        ButtonGroup group = new ButtonGroup();
        group.add(rbDates);
        group.add(rbRent);
        group.add(rbWeeksMonths);
        ActionListener optionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableFields();
            }
        };
        rbDates.addActionListener(optionListener);
        rbRent.addActionListener(optionListener);
        rbWeeksMonths.addActionListener(optionListener);

        dfStartDate = new JABSDateField();
        dfStartDate.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
        // All fields are filled from the header whatever option is chosen, so switching options
        // shows the stored values.
        dfStartDate.setDate(invoiceHeader.getStartDate());
        dfEndDate = new JABSDateField();
        dfEndDate.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
        dfEndDate.setDate(invoiceHeader.getEndDate());
        txtStartYear = new JABSNumberTextField(4);
        txtStartYear.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
        txtStartYear.setValue(invoiceHeader.getStartYear());
        txtStartPeriod = new JABSNumberTextField(2);
        txtStartPeriod.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        // The period fields show months when monthly and weeks otherwise; the unit not in use is
        // ignored.
        txtStartPeriod.setValue(monthly ? invoiceHeader.getStartMonth() : invoiceHeader.getStartWeek());
        txtEndYear = new JABSNumberTextField(4);
        txtEndYear.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
        txtEndYear.setValue(invoiceHeader.getEndYear());
        txtEndPeriod = new JABSNumberTextField(2);
        txtEndPeriod.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtEndPeriod.setValue(monthly ? invoiceHeader.getEndMonth() : invoiceHeader.getEndWeek());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(rbDates, 1, 1);
        panel.addComponent(new JLabel(res.getString("lblFromDate_Text")), 2, 1);
        panel.addComponent(dfStartDate, 2, 2);
        panel.addComponent(new JLabel(res.getString("lblTo_Text")), 2, 3);
        panel.addComponent(dfEndDate, 2, 4);
        panel.addComponent(rbRent, 3, 1);
        panel.addComponent(rbWeeksMonths, 4, 1);
        panel.addComponent(new JLabel(res.getString("lblFromYearPeriod")), 5, 1);
        panel.addComponent(txtStartYear, 5, 2);
        panel.addComponent(txtStartPeriod, 5, 3);
        panel.addComponent(new JLabel(res.getString("lblToYearPeriod")), 6, 1);
        panel.addComponent(txtEndYear, 6, 2);
        panel.addComponent(txtEndPeriod, 6, 3);

        JButton btnOk = new JButton(res.getString("btnOk"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionOk();
            }
        });
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionCancel();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Any value other than 2 or 3 opens on dates. A chosen option that is disabled for this
        // customer also falls back to dates, for example 3 for a customer invoiced neither weekly
        // nor monthly.
        JRadioButton selected = selectedRBBtnValue == PERIOD_RENT ? rbRent : selectedRBBtnValue == PERIOD_WEEKS_MONTHS ? rbWeeksMonths : rbDates;
        if (!selected.isEnabled()) {
            selected = rbDates;
        }
        selected.setSelected(true);
        // Must run after the selection so the fields match the option before the dialog appears.
        enableFields();
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private int getSelectedOption() {
        return rbRent.isSelected() ? PERIOD_RENT : rbWeeksMonths.isSelected() ? PERIOD_WEEKS_MONTHS : PERIOD_DATES;
    }

    private void enableFields() {
        // Date fields are enabled only for option 1 and the year and period fields only for option
        // 3; the rent option needs no input, so it disables both groups.
        boolean dates = rbDates.isSelected();
        boolean periods = rbWeeksMonths.isSelected();
        dfStartDate.setEnabled(dates);
        dfEndDate.setEnabled(dates);
        txtStartYear.setEnabled(periods);
        txtStartPeriod.setEnabled(periods);
        txtEndYear.setEnabled(periods);
        txtEndPeriod.setEnabled(periods);
    }

    private void showError(String key) {
        JOptionPane.showMessageDialog(this, res.getString(key), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
    }

    /** Checks the period and writes it into the invoice header. */
    private void actionOk() {
        int option = getSelectedOption();
        java.sql.Date invDate = invoiceHeader.getInvoiceDate();
        if (option == PERIOD_DATES) {
            // Each failed check shows a message and returns, leaving the dialog open and the
            // header untouched. Both dates are required.
            if (dfStartDate.getSQLDate() == null || dfEndDate.getSQLDate() == null) {
                showError("msgPeriodNotFilled");
                return;
            }
            // A start after the end is rejected; equal dates pass.
            if (dfStartDate.getSQLDate().compareTo(dfEndDate.getSQLDate()) > 0) {
                showError("msgMaxDate1");
                return;
            }
            invoiceHeader.setStartDate(dfStartDate.getSQLDate());
            invoiceHeader.setEndDate(dfEndDate.getSQLDate());
            // The year, week and month fields are zeroed so that only the dates describe the
            // period.
            invoiceHeader.setStartYear(0);
            invoiceHeader.setEndYear(0);
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
        } else if (option == PERIOD_RENT) {
            // the rent period ends the day before the invoice date; the next one starts with it
            java.sql.Date yesterday = ABSUtil.getDatePlusDays(invDate, -1);
            invoiceHeader.setStartDate(yesterday);
            invoiceHeader.setEndDate(yesterday);
            invoiceHeader.setNextPeriodStartDate(invDate);
            invoiceHeader.setNextPeriodEndDate(invDate);
            // The next period is marked as one week long.
            invoiceHeader.setNextPeriodNoWeeks(1);
        } else {
            int startYear = (int) txtStartYear.getValue();
            int endYear = (int) txtEndYear.getValue();
            int startPeriod = (int) txtStartPeriod.getValue();
            int endPeriod = (int) txtEndPeriod.getValue();
            int maxPeriod = monthly ? 12 : 53;
            // Years must be positive and periods must lie within 1 to 12 for months or 1 to 53 for
            // weeks; for example, week 54 or month 0 is rejected as not filled.
            if (startYear <= 0 || endYear <= 0 || startPeriod < 1 || endPeriod < 1 || startPeriod > maxPeriod || endPeriod > maxPeriod) {
                showError("msgPeriodNotFilled");
                return;
            }
            // Year and period are joined as year*100+period so one comparison orders them, since
            // periods never exceed 99. Year Y week 52 gives Y*100+52, which is smaller than
            // (Y+1)*100+1, so that range passes, while the reversed range fails.
            if (startYear * 100 + startPeriod > endYear * 100 + endPeriod) {
                showError("msgMaxDate1");
                return;
            }
            invoiceHeader.setStartYear(startYear);
            invoiceHeader.setEndYear(endYear);
            // Only the unit in use is stored; the other unit is set to 0.
            invoiceHeader.setStartWeek(monthly ? 0 : startPeriod);
            invoiceHeader.setEndWeek(monthly ? 0 : endPeriod);
            invoiceHeader.setStartMonth(monthly ? startPeriod : 0);
            invoiceHeader.setEndMonth(monthly ? endPeriod : 0);
        }
        // Hands the chosen option back to the invoice form and marks its data changed before
        // closing.
        invoiceHeaderForm.setDefaultSelectedRBBtnValue(option);
        invoiceHeaderForm.setSomethingChanged(true);
        close();
    }

    private void actionCancel() {
        // Leaves the header untouched.
        close();
    }

    private void close() {
        // Every exit passes here; skipping this step would leave the invoice form without its
        // fields back.
        invoiceHeaderForm.enableControlsForInvoicePeriodDlg(true);
        setVisible(false);
        dispose();
    }
}
