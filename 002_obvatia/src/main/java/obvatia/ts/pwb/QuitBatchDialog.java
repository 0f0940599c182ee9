/*
 * Modal dialog for ending a sorting batch. The operator chooses whether to close the batch or only
 * print, may change the delivery date, and picks which reports and delivery documents to print.
 * Batch data comes from the static PWBSettings state and the workstation settings, and the
 * constructor builds the form through jbInit and checkButtonsVisibility before filling it. Choices
 * pass through enableDisableButtons, which enables and preselects the print groups, into actionOk,
 * which checks with the server, runs CloseBatchThread and waits for it, unloads the paternoster
 * when there is one, and starts a PrintThread. That thread calls actionPrint, which prints the
 * chosen documents, unlocks the count and outscan screens locked by actionOk, and switches the
 * main application to screen 6.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.Batch;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.delivery.PrintDeliveryNoteReport;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDatePick;
import obvatia.swing.JABSDatePickerDialogWrapper;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextField;
import obvatia.ts.ButtonTS;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Because the dialog is modal, a caller that shows it waits until OK or Cancel disposes it. Every
 * decision reads PWBSettings.batch, so the batch must be loaded before the dialog is constructed.
 */
public class QuitBatchDialog extends JDialog {

    /**
     * Holds the dialog's texts. The inner thread classes declare their own field with this name,
     * so inside them it refers to a different bundle.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

    /**
     * Used only for the error dialogs shown when creating a print thread throws RemoteException.
     */
    private transient ABSResourceBundle res1 = ABSResourceBundle.getBundle("TSGeneral_Res");

    JABSFaddingLabel titleQuitBatch;

    JABSFaddingLabel titlePrint;

    JLabel lblYearWeek;

    JABSRedisplayField txtYear;

    JABSRedisplayField txtWeek;

    JLabel lblBatch;

    JABSRedisplayField txtBatch;

    JLabel lblPresortNumber;

    JABSRedisplayField txtPresortNumber;

    JLabel lblCloseBatch;

    /**
     * The selected value drives actionOk. 1 closes the batch, for the current presort when one
     * applies. 2 leaves the batch open and only prints. 3 closes with presort number -1 instead of
     * the current presort. 0 means nothing is selected yet.
     */
    ButtonGroup btnCloseBatch;

    JLabel lblSortList;

    /**
     * In this and the other print groups, actionOk treats value 1 as "print" and every other
     * value, including 2 and unselected 0, as "do not print".
     */
    ButtonGroup btnSortList;

    JLabel lblDeliveryNotes;

    ButtonGroup btnDeliveryNotes;

    JLabel lblCompiledList;

    JLabel lblDelList;

    ButtonGroup btnCompiledDelList;

    ButtonTS btnOk;

    ButtonTS btnCancel;

    /**
     * While true, the next enableDisableButtons pass with a close choice applies the workstation's
     * default print selections. It is reset to true whenever the close choice is cleared, so the
     * defaults apply again when a choice is made.
     */
    boolean firstTime = true;

    /**
     * Stays 0 unless employee recording is switched on, in which case it comes from EmployeeDialog
     * and is handed to the server's closeBatch call.
     */
    long employeeID = 0L;

    /**
     * These print flags are a snapshot of the radio groups taken in actionOk. The close thread,
     * the print threads and actionPrint read the snapshot later, not the buttons.
     */
    boolean printSortList;

    boolean printDeliveryNotes;

    boolean printCompiledDelList;

    /**
     * Passed to the compiled delivery list report. It defaults to true whenever the customer's
     * residential settings cannot be read.
     */
    boolean printQtyReceived;

    IMainApplicationTS parentTS;

    /**
     * Owner window for client delivery note printing. It stays null when the parent is not a
     * Frame.
     */
    Frame parentTSAsFrame;

    JPanel parentDlg;

    /**
     * Either this or screenOutscan may be null. A non-null screen has its buttons locked while a
     * close or print runs, and they are unlocked afterwards.
     */
    CountProductsScreen countScreen;

    /**
     * Declared as the generic panel type but cast to ScreenOutscan wherever its buttons, scan
     * field or unload call are used.
     */
    PWBGenericScanPanel screenOutscan;

    /**
     * Print configuration key passed with every print call made from this dialog, so those calls
     * share one printer setup.
     */
    private String dialogCodeForPrintConfiguration = "OutscanSort";

    /**
     * True only when the server setting CHANGEDELIVERYDATE equals 2. Only then are the delivery
     * date label, field and button created, so they stay null otherwise and code that touches them
     * checks for that.
     */
    boolean changeDelDate;

    JLabel lblChangeDelDate;

    private JABSTextField tsChangeDelDate;

    /**
     * Date the operator picked and confirmed in the date picker. For non-presort batches
     * getSpecificDate prefers it over recalculatedDeliveryDate. It is reset to null in jbInit.
     */
    private Date newDelDate;

    ButtonTS btnChangeDelBatch;

    ButtonTS btnDetails;

    /**
     * When true, a successful close unloads the batch from the paternoster. actionPrint then skips
     * delivery notes and stickers unless the close choice was 2, because the unload step receives
     * those flags itself.
     */
    boolean hasPaterNoster;

    JLabel lblCustomerStickers;

    ButtonGroup btnCustomerStickers;

    boolean printCustomerStickers;

    boolean printResidentialDelNotes;

    /**
     * These show flags are set by checkButtonsVisibility before the layout is built. They decide
     * which print rows exist, and showBtnResidentialDelNotes also gates how enableDisableButtons
     * handles the residential group.
     */
    boolean showBtnSortList;

    boolean showBtnDeliveryNotes;

    boolean showBtnCompiledDelList;

    boolean showBtnCustomerStickers;

    boolean showBtnResidentialDelNotes;

    JLabel lblResidentialDelNotes;

    ButtonGroup btnResidentialDelNotes;

    /**
     * Filled from the closeBatch result only when the server returns exactly two lists.
     * actionPrintResidentialDelNotes uses it first and reloads from the server only when it is
     * null or empty.
     */
    ArrayList residentialDelNotes;

    /**
     * Second list from closeBatch, handed to client delivery note printing. It stays null when the
     * batch was not closed here or the result did not have two elements.
     */
    ArrayList clientDelNotes;

    /**
     * Delivery date the server reports for an already closed presort of this batch. It is only
     * looked up for presort batches that use residential delivery notes, and when it is non-null
     * it replaces the minimum-date proposal in jbInit.
     */
    private Date deliveryDateFromClosedPresortBatch;

    /**
     * Captured once in jbInit. Every comparison made while the dialog is open uses this same
     * moment.
     */
    private Date today;

    /**
     * Next outscan delivery date the server proposes when the stored date is not in the future.
     * getSpecificDate falls back to it when no date was picked.
     */
    private Date recalculatedDeliveryDate;

    /**
     * Marker shown in the date field when the batch holds several delivery dates. getSpecificDate
     * compares against it so the marker is never parsed as a date.
     */
    private String lblMultiple;

    public QuitBatchDialog(IMainApplicationTS parentTS, CountProductsScreen countScreen,
            PWBGenericScanPanel screenOutscan, boolean hasPaterNoster) {
        super((Frame) parentTS);

        this.parentTS = parentTS;
        if (parentTS instanceof Frame) {
            parentTSAsFrame = (Frame) parentTS;
        }
        this.countScreen = countScreen;
        this.screenOutscan = screenOutscan;
        this.hasPaterNoster = hasPaterNoster;
        // Built before jbInit because jbInit may write this marker into the date field.
        lblMultiple = "<" + res.getString("lblMultiple") + ">";

        setModal(true);

        // Creates every component used below. The button groups must exist before they are
        // disabled or preselected.
        jbInit();

        setTitle(res.getString("Sort_End_Batch1"));
        // Read from the static batch, so PWBSettings.batch must be non-null here.
        txtYear.setText(PWBSettings.batch.getYear() + "");
        txtWeek.setText(PWBSettings.batch.getWeek() + "");
        txtBatch.setText(PWBSettings.batch.getBatchProductionCode(PWBSettings.BATCH_USAGE));
        txtPresortNumber.setText(String.valueOf(PWBSettings.presortNumber));
        // All print groups and OK start disabled. enableDisableButtons enables them once a close
        // choice is selected.
        btnSortList.setEnabled(false);
        btnDeliveryNotes.setEnabled(false);
        btnCompiledDelList.setEnabled(false);
        btnCustomerStickers.setEnabled(false);
        btnResidentialDelNotes.setEnabled(false);
        btnOk.setEnabled(false);

        // A workstation value of 1 fixes the close choice at 2, so the batch cannot be closed from
        // this workstation. enableDisableButtons is then called directly so the print options
        // become usable without any click.
        if (ABSSettings.getWorkstationSettings().getCloseBatch() == 1) {
            btnCloseBatch.setEnabled(false);
            btnCloseBatch.setSelectedValue(2);
            enableDisableButtons();
        }

        // Packed after all content is added so the centred position matches the final size.
        pack();
        ABSTSApplication.centerApplication(this);
    }

    private void jbInit() {
        // One timestamp for all delivery date comparisons while the dialog is open.
        today = new Date(System.currentTimeMillis());

        titleQuitBatch = new JABSFaddingLabel();
        titleQuitBatch.setFont(TSSettings.TEXT_FIELD_FONT);
        titleQuitBatch.setText(res.getString("titleEndBatch_Text"));

        lblYearWeek = new JLabel();
        lblYearWeek.setFont(TSSettings.TEXT_FIELD_FONT);
        lblYearWeek.setText(res.getString("lblYearWeek_Text1"));

        txtYear = new JABSRedisplayField();
        txtYear.setPreferredSize(new Dimension(100, 35));

        txtWeek = new JABSRedisplayField();
        txtWeek.setPreferredSize(new Dimension(50, 35));

        lblBatch = new JLabel();
        lblBatch.setFont(TSSettings.TEXT_FIELD_FONT);
        lblBatch.setText(res.getString("lblBatch_Text2"));

        txtBatch = new JABSRedisplayField();
        txtBatch.setPreferredSize(new Dimension(150, 35));

        lblPresortNumber = new JLabel();
        lblPresortNumber.setFont(TSSettings.TEXT_FIELD_FONT);
        lblPresortNumber.setText(res.getString("lblPresortNumber"));

        txtPresortNumber = new JABSRedisplayField();
        txtPresortNumber.setPreferredSize(new Dimension(150, 35));

        lblCloseBatch = new JLabel();
        lblCloseBatch.setFont(TSSettings.TEXT_FIELD_FONT);

        if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()) {
            lblCloseBatch.setText(res.getString("lblClosePresort_Text"));
        }
        else {
            lblCloseBatch.setText(res.getString("lblCloseBatch_Text"));
        }

        // Presort batches with residential delivery notes get a three-choice group whose third
        // choice closes with presort number -1. The server flag for still-open presorts is passed
        // in; if the lookup fails it stays true and the failure is only logged.
        if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()) {
            boolean existPresortBatchesNotClosed = true;
            try {
                existPresortBatchesNotClosed = ProxyAppServer.getInstance().getPWBMgr()
                        .existPresortBatchesNotClosed(PWBSettings.batch.getID(), PWBSettings.presortNumber);
            }
            catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            btnCloseBatch = new ButtonGroupThree(this, true, existPresortBatchesNotClosed);
        }
        else {
            btnCloseBatch = new ButtonGroup(this, true);
        }

        titlePrint = new JABSFaddingLabel();
        titlePrint.setFont(TSSettings.TEXT_FIELD_FONT);
        titlePrint.setText(res.getString("titlePrint_Text"));

        lblSortList = new JLabel();
        lblSortList.setFont(TSSettings.TEXT_FIELD_FONT);
        lblSortList.setText(res.getString("lblSortList_Text"));

        btnSortList = new ButtonGroup(this, false);

        lblDeliveryNotes = new JLabel();
        lblDeliveryNotes.setFont(TSSettings.TEXT_FIELD_FONT);
        lblDeliveryNotes.setText(res.getString("lblDeliveryNotes_Text"));

        btnDeliveryNotes = new ButtonGroup(this, false);

        lblCompiledList = new JLabel();
        lblCompiledList.setFont(TSSettings.TEXT_FIELD_FONT);
        lblCompiledList.setText(res.getString("lblCompiledList_Text"));

        lblDelList = new JLabel();
        lblDelList.setFont(TSSettings.TEXT_FIELD_FONT);
        lblDelList.setText(res.getString("lblDelList_Text"));

        btnCompiledDelList = new ButtonGroup(this, false);

        lblCustomerStickers = new JLabel();
        lblCustomerStickers.setFont(TSSettings.TEXT_FIELD_FONT);
        lblCustomerStickers.setText(res.getString("lblCustomerStickers_Text"));

        btnCustomerStickers = new ButtonGroup(this, false);

        lblResidentialDelNotes = new JLabel();
        lblResidentialDelNotes.setFont(TSSettings.TEXT_FIELD_FONT);
        lblResidentialDelNotes.setText(res.getString("lblResidentialDelNotes"));

        btnResidentialDelNotes = new ButtonGroup(this, false);

        btnOk = new ButtonTS(4, 0);
        btnOk.setText("OK");
        btnOk.setFont(TSSettings.TEXT_FIELD_FONT);
        btnOk.setIconResource("/obvatia/ts/icons/Ok.gif");
        btnOk.setPreferredSize(new Dimension(150, 50));
        // All validation and closing happens in actionOk. The dialog stays open whenever actionOk
        // returns early.
        btnOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                actionOk();
            }
        });

        btnCancel = new ButtonTS(4, 0);
        btnCancel.setText(res.getString("btnCancel_Text"));
        btnCancel.setFont(TSSettings.TEXT_FIELD_FONT);
        btnCancel.setIconResource("/obvatia/ts/icons/Cancel.gif");
        btnCancel.setPreferredSize(new Dimension(150, 50));
        btnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel only disposes the dialog. No server call is made, no print flag is set,
                // and the screens are not locked.
                dispose();
            }
        });

        btnDetails = new ButtonTS(0, 3);
        btnDetails.setText(res.getString("btnDetailsCloseBatch"));
        btnDetails.setFont(TSSettings.TEXT_FIELD_FONT);
        btnDetails.setPreferredSize(new Dimension(90, 70));
        btnDetails.setIconResource("/obvatia/ts/icons/find.gif");

        // The details button is shown only for presort batches with residential delivery notes,
        // the same case that adds the presort row.
        btnDetails.setVisible(PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch());
        btnDetails.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                actionDetails();
            }
        });

        // Must run before the layout below, because the show flags it sets decide which print rows
        // are added.
        checkButtonsVisibility();

        // Grid row counter. Each index++ follows the last component of a row, so rows that are
        // skipped leave no gaps. For example, with no presort row the close choice lands directly
        // below the batch row.
        int index = 1;
        ABSGridBagPanel panel = new ABSGridBagPanel();

        panel.addFilledComponent(titleQuitBatch, index++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(lblYearWeek, index, 1);
        panel.addComponent(txtYear, index, 2);
        panel.addAnchoredComponent(txtWeek, index++, 3, GridBagConstraints.WEST);
        panel.addComponent(lblBatch, index, 1);
        panel.addFilledComponent(txtBatch, index, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(btnDetails, index++, 4, 1, 2);
        if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()) {
            panel.addComponent(lblPresortNumber, index, 1);
            panel.addFilledComponent(txtPresortNumber, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        panel.addComponent(lblCloseBatch, index, 1);
        panel.addComponent(btnCloseBatch, index++, 2, 4, 1);

        newDelDate = null;

        // Everything inside this block, including the button's date-picker listener, exists only
        // when delivery dates may be changed.
        changeDelDate = ProxyAppServer.getInstance().getIntegerSettingValue("CHANGEDELIVERYDATE") == 2;
        if (changeDelDate) {
            lblChangeDelDate = new JLabel();
            lblChangeDelDate.setFont(TSSettings.TEXT_FIELD_FONT);
            lblChangeDelDate.setText(res.getString("lblDeliveryDate"));

            tsChangeDelDate = new JABSTextField();

            deliveryDateFromClosedPresortBatch = null;
            recalculatedDeliveryDate = null;

            boolean existMultipleDeliveryDatesInBatch = false;
            // Several delivery dates are checked for only when scanning by route. Otherwise the
            // batch is treated as having one date, and a failed check also leaves it at one date.
            if (PWBSettings.SCAN_BY_ROUTE) {
                try {
                    existMultipleDeliveryDatesInBatch = ProxyAppServer.getInstance().getPWBMgr()
                            .existMultipleDeliveryDatesInBatch(PWBSettings.batch.getID());
                }
                catch (ServerArchipelException e) {
                    ExceptionHandler.handleWithLogOnly(e, "Error");
                }
            }

            // The field shows a proposed date in this order: the marker if the batch holds several
            // dates, then the date of a closed presort, then a date based on the batch's minimum
            // delivery date.
            if (existMultipleDeliveryDatesInBatch) {
                tsChangeDelDate.setText(lblMultiple);
            }
            else {
                if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()) {
                    try {
                        deliveryDateFromClosedPresortBatch = ABSUtil.fromLongToDate(ProxyAppServer.getInstance()
                                .getPWBMgr().getDeliveryDateForClosedPresortBatch(PWBSettings.batch.getID()));
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, "Error");
                    }

                    // A closed presort date after today is shown as it is. If it is today or
                    // earlier, the server's next outscan date is proposed instead and kept in
                    // recalculatedDeliveryDate, which getSpecificDate later uses.
                    if (deliveryDateFromClosedPresortBatch != null) {
                        if (ABSUtil.compareSQLDates(deliveryDateFromClosedPresortBatch, today) > 0) {
                            tsChangeDelDate.setText(deliveryDateFromClosedPresortBatch.toString());
                        }
                        else { // the date of the closed presort batch has passed,
                               // propose a new delivery date
                            try {
                                recalculatedDeliveryDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance()
                                        .getPWBMgr()
                                        .getNextDeliveryDateAtOutscan(PWBSettings.batch.getCustomer(), PWBSettings.batch));
                            }
                            catch (Exception e) {
                                ExceptionHandler.handleWithLogOnly(e, "Error");
                            }

                            if (recalculatedDeliveryDate != null) {
                                tsChangeDelDate.setText(recalculatedDeliveryDate.toString());
                            }
                        }
                    }
                }
                // Reached for non-presort batches, and for presort batches whose closed presort
                // date was missing or could not be read.
                if (deliveryDateFromClosedPresortBatch == null) {
                    Date dd = null;
                    try {
                        dd = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getPWBMgr()
                                .getMinDeliveryDateInBatch(PWBSettings.batch.getID()));
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
                    }
                    // A minimum date after today, or a batch without a customer, is shown as it
                    // is. A missing date with a customer is replaced by the next outscan date. If
                    // it is still missing, tomorrow is shown. None of these cases sets
                    // recalculatedDeliveryDate.
                    if (dd == null || ABSUtil.compareSQLDates(dd, today) > 0 || PWBSettings.batch.getCustomer() == null) {
                        if (dd == null && PWBSettings.batch.getCustomer() != null) {
                            try {
                                dd = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getPWBMgr()
                                        .getNextDeliveryDateAtOutscan(PWBSettings.batch.getCustomer(), PWBSettings.batch));
                            }
                            catch (Exception e) {
                                ExceptionHandler.handleWithLogOnly(e, res.getString("Error"));
                            }
                        }

                        tsChangeDelDate.setText(dd == null ? ABSUtil.getDatePlusDays(today, 1).toString() : dd
                                .toString());
                    }
                    else if (dd != null && ABSUtil.compareSQLDates(dd, today) <= 0
                            && PWBSettings.batch.getCustomer() != null) {
                        recalculatedDeliveryDate = null;
                        try {
                            recalculatedDeliveryDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getPWBMgr()
                                    .getNextDeliveryDateAtOutscan(PWBSettings.batch.getCustomer(), PWBSettings.batch));
                        }
                        catch (Exception e) {
                            ExceptionHandler.handleWithLogOnly(e, "Error");
                        }

                        if (recalculatedDeliveryDate != null) {
                            tsChangeDelDate.setText(recalculatedDeliveryDate.toString());
                        }
                    }
                }
            }

            // The field is display-only; the date can change only through the picker button.
            tsChangeDelDate.setEditable(false);
            tsChangeDelDate.setEnabled(false);

            btnChangeDelBatch = new ButtonTS(4, 0);
            btnChangeDelBatch.setText(res.getString("btnDeliveryDate"));
            btnChangeDelBatch.setFont(TSSettings.TEXT_FIELD_FONT);
            btnChangeDelBatch.setIconResource("/obvatia/ts/icons/DATPICK.gif");
            // The button starts disabled; enableDisableButtons enables it once a close choice
            // exists.
            btnChangeDelBatch.setEnabled(false);
            btnChangeDelBatch.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Date selectedDate = null;
                    try {
                        // The day offset is capped at 1, so the earliest date the picker allows is
                        // never later than tomorrow, whatever the batch's minimum date is. If the
                        // lookup fails, selectedDate stays null.
                        Date d = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getPWBMgr()
                                .getMinDeliveryDateInBatch(PWBSettings.batch.getID()));
                        int diff = Math.min(ABSUtil.diffInDays(d, today), 1);
                        selectedDate = ABSUtil.getDatePlusDays(today, diff);
                    }
                    catch (Exception ee) {
                        ExceptionHandler.handleWithDialog(ee, res.getString("Error1"));
                    }

                    String selectedDateString = JABSDatePick.getStringDate(selectedDate, 0);
                    // A null date string stops the action and sets the source button enabled,
                    // leaving both the field and newDelDate unchanged.
                    if (selectedDateString == null) {
                        ButtonTS btn = (ButtonTS) e.getSource();
                        btn.setEnabled(true);

                        return;
                    }

                    JABSDatePickerDialogWrapper datePickerDialog = new JABSDatePickerDialogWrapper(
                            (Frame) QuitBatchDialog.this.getOwner(), true);
                    datePickerDialog.setMinDate(ABSUtil.newDate(selectedDateString));
                    datePickerDialog.showDialog();
                    // Closing the picker without confirming leaves the previous date in place.
                    if (!datePickerDialog.isOk()) {
                        ButtonTS btn = (ButtonTS) e.getSource();
                        btn.setEnabled(true);

                        return;
                    }
                    selectedDate = datePickerDialog.getSelectedDate();

                    if (selectedDate != null) {
                        // If the operator declines a day on which the customer gets no delivery,
                        // the field falls back to the batch's stored delivery date, or tomorrow if
                        // it has none. newDelDate keeps its earlier value.
                        if (!checkDeliveryDateForCustomer(selectedDate)) {
                            tsChangeDelDate
                                    .setText(PWBSettings.batch.getDeliveryDate() == null ? ABSUtil.getDatePlusDays(
                                            ABSUtil.newDate(), 1).toString() : PWBSettings.batch.getDeliveryDate()
                                            .toString());
                            return;
                        }
                        tsChangeDelDate.setText(selectedDate.toString());
                        // Only a confirmed date reaches newDelDate, which getSpecificDate then
                        // prefers over any recalculated date.
                        newDelDate = selectedDate;
                    }
                }
            });

            panel.addComponent(lblChangeDelDate, index, 1);
            panel.addComponent(tsChangeDelDate, index, 2);
            panel.addComponent(btnChangeDelBatch, index++, 3, 2, 1);
        }

        // The print heading is added only when at least one print row will follow.
        if (showBtnSortList || showBtnDeliveryNotes || showBtnCompiledDelList || showBtnCustomerStickers
                || showBtnResidentialDelNotes) {
            panel.addFilledComponent(titlePrint, index++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
            if (showBtnSortList) {
                panel.addComponent(lblSortList, index, 1);
                panel.addComponent(btnSortList, index++, 2, 2, 1);
            }
            if (showBtnDeliveryNotes) {
                panel.addComponent(lblDeliveryNotes, index, 1);
                panel.addComponent(btnDeliveryNotes, index++, 2, 2, 1);
            }
            if (showBtnCompiledDelList) {
                panel.addComponent(lblCompiledList, index, 1, 1, 1);
                // The compiled list group sits beside two label rows, so the second label goes on
                // the next row without a group of its own.
                panel.addComponent(btnCompiledDelList, index++, 2, 2, 2);
                panel.addComponent(lblDelList, index++, 1, 1, 1);
            }
            if (showBtnCustomerStickers) {
                panel.addComponent(lblCustomerStickers, index, 1);
                panel.addComponent(btnCustomerStickers, index++, 2, 2, 1);
            }
            if (showBtnResidentialDelNotes) {
                panel.addComponent(lblResidentialDelNotes, index, 1);
                panel.addComponent(btnResidentialDelNotes, index++, 2, 2, 1);
            }
        }
        // Blank row that separates the OK and Cancel buttons from the options.
        JABSFaddingLabel dummy = new JABSFaddingLabel();
        dummy.setText("    ");
        panel.addFilledComponent(dummy, index++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(btnOk, index, 1, 2, 1);
        panel.addComponent(btnCancel, index++, 3, 1, 1);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
    }

    /**
     * Recomputes which option groups are enabled from the current close choice and server state,
     * and ends by refreshing OK. It runs from the constructor when the close choice is fixed, and
     * is given to every button group, which receives the dialog at construction.
     */
    public void enableDisableButtons() {
        // With no close choice, every print group is cleared and disabled. firstTime is reset so
        // the workstation defaults are applied again when a choice is made.
        if (!btnCloseBatch.isAnyButtonSelected()) {
            btnSortList.deselectButtons();
            btnSortList.setEnabled(false);

            btnDeliveryNotes.deselectButtons();
            btnDeliveryNotes.setEnabled(false);

            btnCompiledDelList.deselectButtons();
            btnCompiledDelList.setEnabled(false);

            if (changeDelDate) {
                btnChangeDelBatch.setEnabled(false);
            }

            btnCustomerStickers.deselectButtons();
            btnCustomerStickers.setEnabled(false);

            btnResidentialDelNotes.deselectButtons();
            btnResidentialDelNotes.setEnabled(false);

            firstTime = true;
        }
        else {
            boolean enableDelivNoteButtons = true;
            try {
                // Asks the server whether any customer in the batch qualifies for delivery note
                // printing, using the type array {1}. A failed lookup enables the delivery note
                // options rather than hiding them.
                enableDelivNoteButtons = ProxyAppServer.getInstance().getPWBMgr()
                        .existsCustomersInBatchForDeliveryNotePrinting(PWBSettings.batch.getID(),
                                new int[] { 1 });
            }
            catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Error");
                enableDelivNoteButtons = true;
            }

            btnSortList.setEnabled(true);
            btnDeliveryNotes.setEnabled(enableDelivNoteButtons);
            btnCompiledDelList.setEnabled(true);
            btnCustomerStickers.setEnabled(true);

            if (showBtnResidentialDelNotes) {
                // Choice 1 closes only the current presort. Residential notes can then be printed
                // only when no other presort of the batch is still open; otherwise the group is
                // disabled and cleared, and the reason is written to the log.
                if (btnCloseBatch.getSelectedValue() == 1) {
                    boolean existPresortBatchesNotClosed = true;
                    try {
                        existPresortBatchesNotClosed = ProxyAppServer.getInstance().getPWBMgr()
                                .existPresortBatchesNotClosed(PWBSettings.batch.getID(), getPresortNumber());
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, "");
                    }
                    if (existPresortBatchesNotClosed) {
                        btnResidentialDelNotes.setEnabled(false);
                        btnResidentialDelNotes.deselectButtons();
                        ExceptionHandler.addToLog(res.getString("msgExistsNotClosedPresort3"));
                    }
                    else {
                        btnResidentialDelNotes.setEnabled(enableDelivNoteButtons);

                        // An unselected residential group is set to 2, "do not print", so the
                        // operator must opt in to printing.
                        if (btnResidentialDelNotes.getSelectedValue() == 0) {
                            btnResidentialDelNotes.setSelectedValue(2);
                        }
                    }
                }
                else if (btnCloseBatch.getSelectedValue() == 2) {
                    btnResidentialDelNotes.setEnabled(false);
                    btnResidentialDelNotes.deselectButtons();
                }
                else if (btnCloseBatch.getSelectedValue() == 3) {
                    btnResidentialDelNotes.setEnabled(enableDelivNoteButtons);

                    if (btnResidentialDelNotes.getSelectedValue() == 0) {
                        btnResidentialDelNotes.setSelectedValue(2);
                    }
                }
            }

            // Workstation defaults apply once per close choice. A setting of 1 preselects print, 2
            // preselects no print, and 0 leaves the group unselected, and checkButtonsVisibility
            // has already hidden that row. The compiled list's value-2 branch does not check
            // showBtnCompiledDelList.
            if (firstTime) {
                if (ABSSettings.getWorkstationSettings().getPrintSortList() == 1) {
                    btnSortList.setSelectedValue(1);
                }
                else if (ABSSettings.getWorkstationSettings().getPrintSortList() == 2) {
                    btnSortList.setSelectedValue(2);
                }

                if (enableDelivNoteButtons
                        && ABSSettings.getWorkstationSettings().getPrintClientDeliveryNote() == 1) {
                    btnDeliveryNotes.setSelectedValue(1);
                }
                else if (enableDelivNoteButtons
                        && ABSSettings.getWorkstationSettings().getPrintClientDeliveryNote() == 2) {
                    btnDeliveryNotes.setSelectedValue(2);
                }

                if (showBtnCompiledDelList
                        && ABSSettings.getWorkstationSettings().getPrintCompiledDelList() == 1) {
                    btnCompiledDelList.setSelectedValue(1);
                }
                else if (ABSSettings.getWorkstationSettings().getPrintCompiledDelList() == 2) {
                    btnCompiledDelList.setSelectedValue(2);
                }

                if (showBtnCustomerStickers
                        && ABSSettings.getWorkstationSettings().getPrintCustomerSticker() == 1) {
                    btnCustomerStickers.setSelectedValue(1);
                }
                else if (showBtnCustomerStickers
                        && ABSSettings.getWorkstationSettings().getPrintCustomerSticker() == 2) {
                    btnCustomerStickers.setSelectedValue(2);
                }

                if (btnCloseBatch.getSelectedValue() == 1 && showBtnResidentialDelNotes
                        && btnResidentialDelNotes.isEnabled()) {
                    btnResidentialDelNotes.setSelectedValue(2);
                }
                firstTime = false;
            }

            // The date button is null when date changes are off. With the first button of the
            // close group selected it is enabled. Otherwise it is enabled only when residential
            // delivery notes are in use.
            if (btnCloseBatch.btnYes.isSelected() && btnChangeDelBatch != null) {
                btnChangeDelBatch.setEnabled(true);
            }
            else {
                if (btnChangeDelBatch != null) {
                    if (PWBSettings.hasResidentDelNote) {
                        btnChangeDelBatch.setEnabled(true);
                    }
                    else {
                        btnChangeDelBatch.setEnabled(false);
                    }
                }
            }
        }

        enableDisableOk();

    }

    /**
     * Copies the selections into the print flags, then either closes the batch (choice 1 or 3) or
     * only prints (choice 2). Each early return leaves the dialog open for another try, except the
     * missing-employee path.
     */
    public void actionOk() {
        printSortList = btnSortList.getSelectedValue() == 1;
        printDeliveryNotes = btnDeliveryNotes.getSelectedValue() == 1;
        printCompiledDelList = btnCompiledDelList.getSelectedValue() == 1;
        printQtyReceived = true;

        try {
            // Any exception here, including a null PWBSettings.customer, falls back to showing
            // received quantities.
            printQtyReceived = PWBSettings.customer.getCustomerResidentialSettings().isPrintQtyReceived();
        }
        catch (Exception e) {
            printQtyReceived = true;
        }
        printCustomerStickers = btnCustomerStickers.getSelectedValue() == 1;
        printResidentialDelNotes = btnResidentialDelNotes.getSelectedValue() == 1;

        // Residential printing is checked against the server again when OK is pressed. With choice
        // 1 and a presort still open, an error is shown, the group is disabled and cleared, and
        // nothing is closed.
        if (printResidentialDelNotes) {
            boolean existPresortBatchesNotClosed = true;
            try {
                existPresortBatchesNotClosed = ProxyAppServer.getInstance().getPWBMgr()
                        .existPresortBatchesNotClosed(PWBSettings.batch.getID(), getPresortNumber());
            }
            catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            if (btnCloseBatch.getSelectedValue() == 1 && existPresortBatchesNotClosed) {
                OptionPaneTS.showMessageDialog(this, res.getString("msgExistsNotClosedPresort3"),
                        res.getString("Error"), 0);
                btnResidentialDelNotes.setEnabled(false);
                btnResidentialDelNotes.deselectButtons();
                return;
            }
        }

        try {
            if (btnCloseBatch.getSelectedValue() == 1
                    || btnCloseBatch.getSelectedValue() == 3) {
                // Status 4 is rejected with the batch-closed message before any server close is
                // attempted.
                if (PWBSettings.batch.getStatus() == 4) {
                    OptionPaneTS.showMessageDialog(this, res.getString("msgBatchClosed"), res.getString("Error"),
                            0);
                    return;
                }

                try {
                    // Choice 3 asks with presort number -1. Choice 1 uses getPresortNumber, which
                    // is also -1 unless this is a presort batch with residential delivery notes.
                    int presortNumber = btnCloseBatch.getSelectedValue() == 3 ? -1
                            : getPresortNumber();
                    if (!ProxyAppServer.getInstance().getPWBMgr()
                            .canCloseBatch(PWBSettings.batch.getID(), presortNumber)) {
                        // Message choice, worked through: a presort number of 3 gives the presort
                        // message; choice 3 gives -1 and the close-all message; choice 1 on an
                        // ordinary batch gives -1 and the generic message.
                        String msg = presortNumber > 0 ? res.getString("Not_all_items_are_delivered_for_presort")
                                : btnCloseBatch.getSelectedValue() == 3 ? res
                                        .getString("Not_all_items_are_delivered_for_close_all") : res
                                        .getString("Not_all_items_are");

                        // Any answer other than 0 abandons the close and leaves the dialog open.
                        int ret = OptionPaneTS.showConfirmDialog(this, msg, res.getString("Warning"), 0, 2);
                        if (ret != 0) {
                            return;
                        }
                    }
                }
                catch (Exception e) {
                    // A failure of the check itself also aborts, after showing an error dialog.
                    ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
                    return;
                }

                // When employees must be recorded and no valid employee is entered, the batch is
                // not closed. The dialog is still disposed and a PrintThread runs with the chosen
                // print flags.
                if (PWBSettings.RECORDEMPLCLIENTDELNOTE > 0) {
                    EmployeeDialog dlg = new EmployeeDialog(this);
                    dlg.setVisible(true);

                    employeeID = dlg.getEmployeeID();
                    if (employeeID <= 0) {
                        OptionPaneTS.showMessageDialog(this, res.getString("msgEmpNotExist"),
                                res.getString("Error"), 0);

                        dispose();

                        new PrintThread().start();
                        return;
                    }
                }

                dispose();
                // Buttons of the count and outscan screens are switched off here and switched back on
                // by actionPrint, or below when the close fails, so every other path that reaches this
                // point must end in a PrintThread or the screens stay locked.
                if (countScreen != null) {
                    countScreen.enableAllButtons(false);
                    countScreen.tabPanel.disabledPanel();
                }
                if (screenOutscan != null) {
                    ((ScreenOutscan) screenOutscan).enableAllButtons(false);
                    ((ScreenOutscan) screenOutscan).IDCodeField.setEnabled(false);
                    ((ScreenOutscan) screenOutscan).IDCodeField.removeScanListener(screenOutscan);
                }

                // The join makes actionOk wait until the close thread has finished, so its closed
                // flag is settled before it is read below. The progress dialog is fed by the
                // separate callback thread started in CloseBatchThread's constructor.
                CloseBatchThread t = new CloseBatchThread();
                t.start();
                try {
                    t.join();
                }
                catch (InterruptedException e) {
                    // An interrupted wait is only printed, and the closed flag is then read as it
                    // stands.
                    e.printStackTrace();
                }
                // A failed or cancelled close leaves the batch open: nothing is unloaded or printed,
                // and the screens locked above are switched on again.
                if (!t.closed) {
                    if (countScreen != null) {
                        countScreen.enableAllButtons(true);
                    }
                    if (screenOutscan != null) {
                        ((ScreenOutscan) screenOutscan).enableAllButtons(true);
                        ((ScreenOutscan) screenOutscan).IDCodeField.setEnabled(true);
                        ((ScreenOutscan) screenOutscan).IDCodeField.addScanListener(screenOutscan);
                    }
                    return;
                }

                // Unload the closed batch from the paternoster
                if (hasPaterNoster) {

                    // Origin 4 batches have their client delivery notes sorted on the sort device
                    // first and are unloaded without inscan. The sort list prints at once on its
                    // own thread, which sets printSortList to false once its print call returns.
                    boolean bWithInscan = true;
                    if (PWBSettings.batch.getOrigin() == 4) {
                        try {
                            ProxyAppServer.getInstance().getPWBMgr()
                                    .sortClientDelNotesSortDevice(PWBSettings.batch.getID(), -1, -1,
                                            PWBSettings.presortNumber, 0);

                        }
                        catch (Exception e) {
                            ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
                        }

                        bWithInscan = false;
                        try {
                            new PrintSortListThread().start();
                        }
                        catch (RemoteException e) {
                            ExceptionHandler.handleWithDialog(e, res1.getString("Error1"));
                        }
                    }
                    // The unload step receives the delivery note and sticker flags. actionPrint
                    // later clears both flags for paternoster closes, so these documents are not
                    // printed twice.
                    if (screenOutscan != null) {
                        ((ScreenOutscan) screenOutscan).unload(PWBSettings.batch.getID(), printDeliveryNotes,
                                printCustomerStickers, bWithInscan);
                    }
                    if (countScreen != null) {
                        PaterNosterInterface.getInstance().unloadForCountScreen(countScreen, PWBSettings.batch.getID(),
                                printDeliveryNotes, printCustomerStickers, bWithInscan);
                    }
                }

                try {
                    // Prints whatever is still selected and unlocks the screens that were locked
                    // before the close.
                    new PrintThread().start();
                }
                catch (RemoteException e) {
                    ExceptionHandler.handleWithDialog(e, res1.getString("Error1"));
                }
            }
            else if (btnCloseBatch.getSelectedValue() == 2) {
                boolean printSomething = printSortList || printDeliveryNotes || printCompiledDelList
                        || printCustomerStickers || printResidentialDelNotes;
                try {
                    // For a presort batch with no other presort still open, printing without
                    // closing triggers a warning. Declining switches the close choice to 1 and
                    // leaves the dialog open.
                    if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()
                            && !ProxyAppServer.getInstance().getPWBMgr()
                                    .existPresortBatchesNotClosed(PWBSettings.batch.getID(), PWBSettings.presortNumber)
                            && printSomething) {
                        int ret = OptionPaneTS.showConfirmDialog(this,
                                res.getString("msgLastPresortBatchNotClosed"), res.getString("Warning"), 0, 2);
                        if (ret != 0) {
                            btnCloseBatch.deselectButtons();
                            btnCloseBatch.setSelectedValue(1);
                            return;
                        }
                    }
                    // Printing delivery notes generates the residential delivery notes with the
                    // chosen date, without a progress callback. Otherwise existing client delivery
                    // notes are only updated, and only when the batch is a presort or a date was
                    // picked or recalculated.
                    if (PWBSettings.hasResidentDelNote) {
                        int presortNumber = getPresortNumber();
                        Date specificDelDate = getSpecificDate();
                        if (printDeliveryNotes) {
                            ProxyAppServer.getInstance().getPWBMgr()
                                    .generateResidentialDeliveryNotesForBatch(null, PWBSettings.batch,
                                            presortNumber, ABSUtil.fromDateToLong(specificDelDate), false, true, false);
                        }
                        else if (PWBSettings.batch.isPresortBatch() || recalculatedDeliveryDate != null
                                || newDelDate != null) {
                            ProxyAppServer.getInstance().getPWBMgr()
                                    .updateClientDeliveryNotesForBatch(PWBSettings.batch, presortNumber,
                                            ABSUtil.fromDateToLong(specificDelDate));
                        }
                    }
                }
                catch (Exception e) {
                    // A server failure here leaves the dialog open and the screens unlocked,
                    // because disposing and locking happen only afterwards.
                    ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
                    return;
                }

                dispose();
                if (countScreen != null) {
                    countScreen.enableAllButtons(false);
                    countScreen.tabPanel.disabledPanel();
                }
                if (screenOutscan != null) {
                    ((ScreenOutscan) screenOutscan).enableAllButtons(false);
                    ((ScreenOutscan) screenOutscan).IDCodeField.setEnabled(false);
                    ((ScreenOutscan) screenOutscan).IDCodeField.removeScanListener(screenOutscan);
                }

                new PrintThread().start();
            }
        }
        catch (RemoteException e) {

            ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
        }
    }

    /**
     * Runs on a PrintThread, not the Swing event thread. It prints in a fixed order: sort list,
     * compiled list, client delivery notes and stickers, then residential notes. It then unlocks
     * the screens and switches the main application to screen 6.
     */
    public void actionPrint() {
        if (printSortList) {
            actionPrintSortList("BatchSortList.rpt");
        }

        if (printCompiledDelList) {
            actionPrintCompiledDelList("ClientDelivery.rpt");
        }

        if (screenOutscan != null || countScreen != null) {
            // Example: with a paternoster and close choice 1, both flags become false because the
            // unload step received them. With choice 2, or without a paternoster, they keep their
            // values. The flags are only adjusted when a screen is attached.
            printDeliveryNotes = ((!hasPaterNoster || (hasPaterNoster && btnCloseBatch.getSelectedValue() == 2)) && printDeliveryNotes);
            printCustomerStickers = ((!hasPaterNoster || (hasPaterNoster && btnCloseBatch.getSelectedValue() == 2)) && printCustomerStickers);
        }
        if (printDeliveryNotes || printCustomerStickers) {
            // clientDelNotes is non-null only after a close that returned two lists; the presort
            // number limits printing to the current presort when one applies.
            PrintClientDeliveryNoteUtil.printClientDeliveryNotes(PWBSettings.batch.getID(), parentTSAsFrame,
                    dialogCodeForPrintConfiguration, res.getString("Error1"), printDeliveryNotes,
                    printCustomerStickers, getPresortNumber(), clientDelNotes);
        }
        if (printResidentialDelNotes) {
            actionPrintResidentialDelNotes();
        }
        if (countScreen != null) {
            countScreen.enableAllButtons(true);
        }
        // The scan field is enabled again here, but the scan listener is re-added only on the
        // failed-close path in actionOk.
        if (screenOutscan != null) {
            ((ScreenOutscan) screenOutscan).enableAllButtons(true);
            ((ScreenOutscan) screenOutscan).IDCodeField.setEnabled(true);
        }

        // Switching screens touches Swing components, so it is handed to the event dispatch thread
        // from this worker thread.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                parentTS.showScreen(6);
            }
        };

        try {
            ABSUtil.executeOnEventDispatchThread(runnable);
        }
        catch (InvocationTargetException | InterruptedException e) {
           ExceptionHandler.handle(e);
        }
    }

    /**
     * Prints the batch sort list through the configured printer for this dialog. Any failure ends
     * in an error dialog.
     */
    public void actionPrintSortList(String reportName) {
        try {
            Language language = null;
            // The report language is the current language when it translates descriptions,
            // otherwise the plant's language. It is then reloaded from the server by ID so its
            // code is current.
            if (ABSSettings.getCurrentLanguage().isTranslateDescription())
                language = ABSSettings.getCurrentLanguage();
            else
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();

            language = (Language) ProxyAppServer.getInstance().getCustomerMgr()
                    .genericLoad(language.getID(), Language.class);

            ReportEngineNew ren = new ReportEngineNew(reportName);
            // The batch ID and language code are stored on the server as report parameters. The
            // report receives only the returned run ID and reads the rest through it.
            ReportParam rp = new ReportParam(PWBSettings.batch.getID());

            ArrayList params = new ArrayList();
            rp.setStringValue(language.getCode());
            params.add(rp);
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(params);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

            ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
            ren.setParameter("{?PARAM_BATCHCODEUSAGE}", String.valueOf(PWBSettings.BATCH_USAGE));
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
            PrintingEngineManager.getInstance().doPrintConfigured(ren,
                    ren.getReportFileName(),
                    1, dialogCodeForPrintConfiguration,
                    false, 0, ABSSettings.getWorkstationSettings());
        }
        catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
        }
    }

    /**
     * Prints the compiled client delivery list for this batch alone. Year, week and a batch number
     * range whose minimum equals its maximum pick the batch. Department, client, note and date
     * ranges are left wide open: numbers from 0 to a large bound, and text from a space to a run
     * of Z.
     */
    public void actionPrintCompiledDelList(String reportName) {
        try {
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription())
                language = ABSSettings.getCurrentLanguage();
            else
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();

            language = (Language) ProxyAppServer.getInstance().getCustomerMgr()
                    .genericLoad(language.getID(), Language.class);

            ReportEngineNew ren = new ReportEngineNew(reportName);
            ren.setParameter("{?PARAM_CUSTOMER}",
                    PWBSettings.customer != null ? String.valueOf(PWBSettings.customer.getNumber()) : "");
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999999999L));

            ren.setParameter("{?PARAM_MIN_CLIENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_CLIENT}", String.valueOf(999999999999L));

            ren.setParameter("{?PARAM_MIN_PRODUCT}", " ");
            ren.setParameter("{?PARAM_MAX_PRODUCT}", "ZZZZZZZZZZZZ");
            ren.setParameter("{?PARAM_MIN_SIZE}", " ");
            ren.setParameter("{?PARAM_MAX_SIZE}", "ZZZZZZ");
            ren.setParameter("{?PARAM_MIN_FINISHINGMETHOD}", " ");
            ren.setParameter("{?PARAM_MAX_FINISHINGMETHOD}", "ZZZZZZ");

            ren.setParameter("{?PARAM_SELECT}", String.valueOf(1));
            ren.setParameter("{?PARAM_YEAR}", String.valueOf(PWBSettings.batch.getYear()));
            ren.setParameter("{?PARAM_WEEK}", String.valueOf(PWBSettings.batch.getWeek()));
            ren.setParameter("{?PARAM_MIN_BATCHNR}", String.valueOf(PWBSettings.batch.getBatchNumber()));
            ren.setParameter("{?PARAM_MAX_BATCHNR}", String.valueOf(PWBSettings.batch.getBatchNumber()));
            ren.setParameter("{?PARAM_BATCH_STATUS}", String.valueOf(3));
            ren.setParameter("{?PARAM_MIN_NOTENR}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_NOTENR}", String.valueOf(99999999));
            ren.setParameter("{?PARAM_INVOICE_STATUS}", String.valueOf(3));
            ren.setParameter("{?PARAM_INVOICE_NUMBER}", String.valueOf(0));
            Date minDate = ABSUtil.getABSMinDate();
            Date maxDate = ABSUtil.getABSMaxDate();
            ren.setParameter("{?PARAM_MIN_DELIVERYDATE}", String.valueOf(minDate));
            ren.setParameter("{?PARAM_MAX_DELIVERYDATE}", String.valueOf(maxDate));
            ren.setParameter("{?PARAM_SHOW_LEVEL}", String.valueOf(1));
            ren.setParameter("{?PARAM_SHOW_SELECTIONS}", String.valueOf(true));
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
            ren.setParameter("{?PARAM_BUSINESSUNIT_ID}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
            ren.setParameter("{?PARAM_SHOWQTYIN}", String.valueOf(printQtyReceived));
            ren.setParameter("{?PARAM_SHOWINVOICEDTO}", String.valueOf(true));
            ren.setParameter("{?PARAM_PAGEBREAKPERCUSTOMER}", String.valueOf(true));
            // Printed directly, without the print configuration key used by the sort list. Errors
            // go to the general handler, not to a dialog.
            PrintingEngineManager.getInstance().print(ren);
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Prints residential delivery notes for the batch and current presort. It prefers the list
     * returned by closeBatch, loads the notes from the server when that list is missing or empty,
     * and returns without printing when none exist.
     */
    public void actionPrintResidentialDelNotes() {
        try {
            ArrayList<PackingNote> rdnsForPresort = residentialDelNotes;
            if (rdnsForPresort == null || rdnsForPresort.size() == 0) {
                rdnsForPresort = ProxyAppServer
                        .getInstance()
                        .getPWBMgr()
                        .getResidentialDeliveryNotesForBatch(PWBSettings.batch.getID(),
                                getPresortNumber());
                if (rdnsForPresort == null || rdnsForPresort.size() == 0)
                    return;
            }

            PrintDeliveryNoteReport pdnr = new PrintDeliveryNoteReport(dialogCodeForPrintConfiguration,
                    -1, 0, true);
            pdnr.printDeliveryNotes(null, rdnsForPresort, false);
        }
        catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "");
        }
    }

    /**
     * Sets the show flags from workstation settings: a value of 0 hides a group. The compiled list
     * is hidden whenever residential delivery notes are in use, and the residential group is shown
     * only then.
     */
    private void checkButtonsVisibility() {
        showBtnSortList = true;
        showBtnDeliveryNotes = true;
        showBtnCompiledDelList = true;
        showBtnCustomerStickers = true;
        showBtnResidentialDelNotes = PWBSettings.hasResidentDelNote;

        if (ABSSettings.getWorkstationSettings().getPrintSortList() == 0) {
            showBtnSortList = false;
        }

        if (ABSSettings.getWorkstationSettings().getPrintClientDeliveryNote() == 0) {
            showBtnDeliveryNotes = false;
        }

        if (ABSSettings.getWorkstationSettings().getPrintCompiledDelList() == 0
                || PWBSettings.hasResidentDelNote) {
            showBtnCompiledDelList = false;
        }

        boolean visiblePrintCustomerStickers = true;
        try {
            // Stickers are hidden when the server reports no customer in the batch that qualifies
            // for them. If that lookup fails they stay visible.
            visiblePrintCustomerStickers = ProxyAppServer.getInstance().getPWBMgr()
                    .existsCustomersInBatchForCustomerStickersPrinting(PWBSettings.batch.getID());
        }
        catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Error");
            visiblePrintCustomerStickers = true;
        }
        if (!visiblePrintCustomerStickers
                || ABSSettings.getWorkstationSettings().getPrintCustomerSticker() == 0) {
            showBtnCustomerStickers = false;
        }
    }

    /**
     * OK becomes usable as soon as any group has a selection, including a print group while the
     * close choice is still empty.
     */
    public void enableDisableOk() {
        btnOk.setEnabled((btnCloseBatch.isAnyButtonSelected() || btnSortList.isAnyButtonSelected()
                || btnDeliveryNotes.isAnyButtonSelected() || btnCompiledDelList.isAnyButtonSelected()
                || btnCustomerStickers.isAnyButtonSelected() || btnResidentialDelNotes.isAnyButtonSelected()));
    }

    /**
     * Returns -1 unless the batch is a presort batch with residential delivery notes. For example,
     * presort 2 of such a batch gives 2, while an ordinary batch gives -1 whatever
     * PWBSettings.presortNumber holds.
     */
    public int getPresortNumber() {
        int presortNumber = -1;
        if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()) {
            presortNumber = PWBSettings.presortNumber;
        }

        return presortNumber;
    }

    /**
     * Date sent to the server when closing or updating notes. For presort batches it is parsed
     * from the field, and is null for the multiple-dates marker or a missing field. For other
     * batches it is the picked date, then the recalculated one, otherwise null.
     */
    public Date getSpecificDate() {
        if (PWBSettings.hasResidentDelNote && PWBSettings.batch.isPresortBatch()) {
            // The field text comes from java.sql.Date.toString, so Date.valueOf reads it back in
            // the same yyyy-mm-dd form.
            return (tsChangeDelDate != null && tsChangeDelDate.getText() != null && !tsChangeDelDate.getText()
                    .equals(lblMultiple)) ? Date.valueOf(tsChangeDelDate.getText()) : null;
        }
        return newDelDate != null ? newDelDate : recalculatedDeliveryDate;
    }

    /**
     * Returns true when the date may be used: there is no customer, the customer is delivered on
     * that day, or the operator confirms with yes (0). A failure is reported and the date is
     * accepted.
     */
    public boolean checkDeliveryDateForCustomer(Date selectedDate) {
        try {
            if (PWBSettings.batch.getCustomer() == null)
                return true;
            Customer cust = PWBSettings.batch.getCustomer();
            // The customer's delivery days are loaded into the shared batch customer object before
            // the check. The argument 5 is passed to the server call as it stands.
            cust.setPwbDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr()
                    .getDeliveryDaysPerCustomer(cust.getID(), 5));
            if (cust.isDeliveredPWBOnDate(selectedDate)
                    || 0 == JOptionPane.showConfirmDialog(this, res.getString("msgNotResidentialDay") + "\n"
                            + res.getString("msgContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE))
                return true;
            return false;
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
            return true;
        }

    }

    private void actionDetails() {
        BatchDetailsDialog dlg = new BatchDetailsDialog(this);
        dlg.setVisible(true);
    }

    /**
     * Prints the sort list on its own thread during a paternoster unload, then clears
     * printSortList. Its constructor declares RemoteException, so creating it must be wrapped in a
     * catch.
     */
    private class PrintSortListThread extends Thread {

        PrintSortListThread() throws RemoteException {
            // empty
        }

        @Override
        public void run() {
            if (printSortList) {
                actionPrintSortList("BatchSortList.rpt");
            }
            printSortList = false;
        }
    }

    /**
     * Worker that runs actionPrint away from the Swing event thread. Like the sort-list thread,
     * its creation must handle RemoteException.
     */
    private class PrintThread extends Thread {

        PrintThread() throws RemoteException {
            // empty
        }

        @Override
        public void run() {
            actionPrint();
        }
    }

    /**
     * Generates residential delivery notes on the server while a progress dialog shows the work.
     * The constructor makes that dialog visible and starts a callback thread tied to it, so
     * progress is set up before run begins.
     */
    private class GenerateRDNThread extends Thread implements ABSProcessListener {

        /**
         * Shadows the dialog's bundle. Inside this class, res.getString reads texts from
         * Batch_Res.
         */
        ABSResourceBundle res = ABSResourceBundle.getBundle("Batch_Res");

        JGenerationProgress progressDlg = new JGenerationProgress(res.getString("Generate_RDN"), true, true, true);

        GenerateRDNThread() throws RemoteException {

            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);

            // The callback object is keyed by this thread's hash code and shared by the progress
            // dialog, the callback thread and the server call.
            CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void processFinished() {
            // empty
        }

        @Override
        public void processStarted() {
            // empty
        }

        @Override
        public void run() {
            try {
                // The date and presort are read when the thread runs, so they reflect the dialog's
                // state at that moment.
                Date specificDelDate = getSpecificDate();

                ProxyAppServer
                        .getInstance()
                        .getPWBMgr()
                        .generateResidentialDeliveryNotesForBatch(progressDlg.getCallbackObject(),
                                PWBSettings.batch, getPresortNumber(), ABSUtil.fromDateToLong(specificDelDate),
                                false, printDeliveryNotes, printResidentialDelNotes);
            }
            catch (ProcessCancelledException e) {
                // A cancel from the progress dialog ends the thread quietly, without an error
                // message.
                return;
            }
            catch (Exception ex) {
                // Other failures are logged, and their message is shown in the progress dialog
                // before it is ended.
                ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
                progressDlg.setErrorMessage(ex.getMessage());
                progressDlg.endProcess();
            }
        }

    }

    /**
     * Closes the batch on the server while a progress dialog shows the work. actionOk joins this
     * thread and checks closed to decide whether to unload and print.
     */
    private class CloseBatchThread extends Thread implements ABSProcessListener {

        /**
         * Shadows the dialog's bundle, so error texts in this thread come from Batch_Res.
         */
        ABSResourceBundle res = ABSResourceBundle.getBundle("Batch_Res");

        JGenerationProgress progressDlg = new JGenerationProgress(res.getString("Close_Batch"), true, true, true);

        /** Set when the server closed the batch; actionOk unloads and prints only then. */
        boolean closed;

        CloseBatchThread() throws RemoteException {
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);

            // The progress dialog, callback thread and server call share this callback object,
            // keyed by the thread's hash code.
            CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void processFinished() {
            // empty
        }

        @Override
        public void processStarted() {
            // empty
        }

        @Override
        public void run() {
            try {
                ArrayList objects = new ArrayList();
                // The server call takes a list of batches; only the current batch is sent.
                objects.add(PWBSettings.batch);

                // Residential delivery notes are generated during the close only when they are in
                // use and either delivery note type is to be printed.
                boolean generateRDN = PWBSettings.hasResidentDelNote
                        && (printDeliveryNotes || printResidentialDelNotes);
                // Same presort rule as actionOk: choice 3 sends -1, otherwise the current presort
                // or -1.
                int presortNumber = btnCloseBatch.getSelectedValue() == 3 ? -1
                        : getPresortNumber();

                objects = ProxyAppServer
                        .getInstance()
                        .getPWBMgr()
                        .closeBatch(progressDlg.getCallbackObject(), objects, employeeID, false,
                                ABSUtil.fromDateToLong(getSpecificDate()), generateRDN,
                                presortNumber, printDeliveryNotes, printResidentialDelNotes);
                // Set right after the server call returns, before the reload below, so a failed
                // reload still counts as closed.
                closed = true;

                // The batch is reloaded so later steps such as unloading and printing see its new
                // state.
                PWBSettings.batch = (Batch) ProxyAppServer
                        .getInstance()
                        .getPWBMgr()
                        .genericLoad(PWBSettings.batch.getID(), Batch.class);

                // Only a result of exactly two lists is taken as residential and client delivery
                // notes. Any other result leaves both fields as they were.
                if (objects != null && objects.size() == 2) {
                    residentialDelNotes = (ArrayList) objects.get(0);
                    clientDelNotes = (ArrayList) objects.get(1);
                }
            }
            catch (ProcessCancelledException e) {
                // A cancel from the progress dialog ends the thread quietly; closed stays false, so
                // actionOk neither unloads nor prints.
                return;
            }
            catch (Exception ex) {
                // An error thrown before the close returned leaves closed false. Its message is
                // shown in the progress dialog, which is then ended.
                ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
                progressDlg.setErrorMessage(ex.getMessage());
                progressDlg.endProcess();
            }
        }

    }

}
