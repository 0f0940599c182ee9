/*
 * Shows the contents of one cleanroom batch and drives its packing workflow: outscanning, a
 * completeness check, auto-completing open quantities and completing the batch. The constructor
 * calls initialize, which builds the components and loads the contents table by batch ID, then
 * jbInit, which lays out those components. When an outscan dialog closes, the table is reloaded,
 * the count-out values it held before the reload are put back, and the batch status is read again
 * from the server. Completing generates packing notes on a single background thread with a
 * progress dialog, and only a non-null result marks the batch completed and closes this dialog.
 * Disposing closes any open outscan dialog and repopulates the parent table.
 */
package obvatia.forms.ors;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.BatchJobContent;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog2;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.GenerationDeliveryNotes_ScansAndCountsForm;
import obvatia.forms.scan.OutscanDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSBackgroundTaskManager;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Save and cancel are relabelled as save-and-exit and exit.
 */
public class CleanroomBatchViewDetailsDialog extends ABSSelectionDialog2 {
    private ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");
    private CleanroomBatchPackingTable parentTable;

    private CleanroomBatchPackingDetailsTable contentsTable;
    /**
     * Its status is changed by refreshBatchStatus and autoComplete, and its ID and number are read
     * by every server call here.
     */
    public DTOCleanroomBatch cleanRoomBatch;
    private JABSRedisplayField txtBatchNumber;
    private JLabel lblBatchNumber;

    /**
     * At most one outscan dialog is kept; actionScan replaces it and dispose closes it.
     */
    protected OutscanDialog outScanDlg;

    private JScanButton btnScan;
    private JScanButton btnCompletenessCheck;
    private JScanButton btnAutoComplete;
    private JScanButton btnComplete;

    private SterilizationRunForAutocompleteCleanroomBatchDialog sterilizationRunDialog;
    private GenerationDeliveryNotes_ScansAndCountsForm genPackingNotesDlg;

    private transient ABSProcessListener progressListener;
    private long employee_id;
    /**
     * Set by the PackingNoteGenerationRunnable constructor and disposed when generation fails with
     * an exception.
     */
    private JGenerationProgress progressDlg;
    private BatchJobContent bjc;

    public CleanroomBatchViewDetailsDialog(Frame frame, CleanroomBatchPackingTable parentTable, DTOCleanroomBatch cleanRoomBatch) throws Exception {
        super(frame);
        this.cleanRoomBatch = cleanRoomBatch;
        this.parentTable = parentTable;
        // initialize must run before jbInit, which places the components it creates. Failures are
        // only reported, so the dialog is still sized and centred.
        try {
            initialize();
            jbInit();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        setWindowSize();
        centerDialog();
    }

    private void setWindowSize() {
        // The dialog is 100 pixels narrower than the screen and always 750 high; on a
        // 1920-pixel-wide screen it is 1820 by 750.
        int width = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        setSize(width - 100, 750);
    }

    @Override
    public void jbInit() throws Exception {
        super.jbInit();

        btnSave.setText(res.getString("btnSaveAndExit"));
        btnSave.setABSText();
        // Stays disabled until the contents table reports a nonzero difference.
        btnSave.setEnabled(false);
        btnCancel.setText(res.getString("btnExit"));
        btnCancel.setABSText();

        ABSGridBagPanel panel = new ABSGridBagPanel();
        setTitleDialog(res.getString("titleCleanRoomBatchDetails"));

        // The label and the field share the first layout row; the table takes the next.
        int lineNo = 1;
        panel.addComponent(lblBatchNumber, lineNo, 1);
        panel.addFilledComponent(txtBatchNumber, lineNo, 2);
        lineNo++;

        panel.addFilledComponent(contentsTable, lineNo, 1, 3, 1, 2);

        JPanel southToolBar = new JPanel();
        // With a nonzero row count GridLayout works out the columns from the component count, so
        // the four buttons share one row in four equal cells.
        southToolBar.setLayout(new GridLayout(1, 7, 3, 1));
        southToolBar.add(btnScan);
        southToolBar.add(btnCompletenessCheck);
        southToolBar.add(btnAutoComplete);
        southToolBar.add(btnComplete);

        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(southToolBar, BorderLayout.SOUTH);
    }

    private void initialize() {
        lblBatchNumber = new JLabel(res.getString("lblBatchNumber"));

        txtBatchNumber = new JABSRedisplayField();
        txtBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblBatchNumber.setLabelFor(txtBatchNumber);
        txtBatchNumber.setText(String.valueOf(cleanRoomBatch.getBatchNumber()));

        // A nonzero difference enables save, and the empty zero case leaves it as it is, so once
        // enabled save stays enabled.
        contentsTable = new CleanroomBatchPackingDetailsTable(cleanRoomBatch) {

            @Override
            protected void handleDiffNotZero() {
                btnSave.setEnabled(true);
            }

            @Override
            protected void handleDiffZero() {

            }
        };

        btnScan = new JScanButton(115, res.getString("btnOutscan"), new ScanAction());
        btnScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/inscan4.gif"));
        btnCompletenessCheck = new JScanButton(118, res.getString("btnCompletenessCheck"), new CompletenessCheckAction());
        btnCompletenessCheck.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/soilcountentry.gif"));
        btnAutoComplete = new JScanButton(119, res.getString("btnAutoComplete"), new AutoCompleteAction());
        btnAutoComplete.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/repairpointer.gif"));
        btnComplete = new JScanButton(121, res.getString("btnComplete"), new CompleteAction());
        btnComplete.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/newbatch.gif"));
        // enableCompleteButton enables the button unconditionally, so Complete is available from
        // the start.
        enableCompleteButton();

        // The table is filled here, before jbInit runs.
        populateContentsTable();
    }

    public void populateContentsTable() {
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the details to rows of this batch's ID.
        sc.addCondition("CLEANROOMBATCH_ID", 1, cleanRoomBatch.getID(), 10);
        contentsTable.populate(sc);
    }

    public void openOutscanAfterIdCodeScannedInPackingForm(String idCode) {
        // actionScan replaces any visible outscan dialog, and the ID code is passed on only if the
        // new dialog is showing, so nothing is set when opening it failed.
        actionScan();
        if (outScanDlg != null && outScanDlg.isVisible()) {
            outScanDlg.setIdCode(idCode);
        }
    }

    @Override
    public boolean actionSave() {
        // The contents table saves its own edits first; the base save then runs and its result is
        // returned.
        contentsTable.actionSave();
        return super.actionSave();
    }

    /**
     * Reads the status of the batch again, after the outscan may have changed it.
     */
    private void refreshBatchStatus() {
        try {
            // Reads the current status from the server by batch ID; on failure the old status is
            // kept and the button is still re-enabled below.
            cleanRoomBatch.setBatchStatus(ProxyAppServer.getInstance().getOrsMgr().getCleanroomBatchStatus(cleanRoomBatch.getID()));
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        enableCompleteButton();
    }

    public void enableCompleteButton() {
        btnComplete.setEnabled(true);
    }

    private class CompleteAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            completeBatch();
        }
    }

    private void completeBatch() {
        // The batch number fills the placeholder in the resource text.
        String message = MessageFormat.format(res.getString("msgBatchIsCompleted"), String.valueOf(cleanRoomBatch.getBatchNumber()));
        Object[] options = { res.getString("btnCompleteBatch"), res.getString("btnNotCompleteBatch") };
        // Only the first option, index 0, starts completion; the second option and closing the
        // window, which returns JOptionPane.CLOSED_OPTION, do nothing.
        int seletedOption = JOptionPane.showOptionDialog(null, message, res.getString("msgTitleBatchComplete"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options,
                options[0]);
        if (seletedOption == 0) {
            ExecutorService service = null;
            try {
                // The runnable is built on the calling thread, so its constructor shows the
                // progress dialog before the task is queued. Calling shutdown in finally lets the
                // queued task finish but accepts no further tasks.
                service = Executors.newSingleThreadScheduledExecutor();
                service.submit(new PackingNoteGenerationRunnable());
            } catch (Exception ex) {
                if (progressDlg != null) {
                    progressDlg.dispose();
                }
                ex.printStackTrace();
                ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
            } finally {
                if (service != null) {
                    service.shutdown();
                }
            }
        }
    }

    private class PackingNoteGenerationRunnable implements ABSProcessListener, Runnable {

        public PackingNoteGenerationRunnable() throws RemoteException {
            // The callback object, named from this runnable's hash code, is shared by the progress
            // dialog and the started CallbackThread; run later passes the same object to the
            // server through getCallbackObject.
            progressDlg = new JGenerationProgress(res.getString("titleGenerate_Delivery"), true, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            progressDlg.setCreateFinishedThread(true);
            CallbackObject callbackObj = new CallbackObject(String.valueOf(hashCode()));
            progressDlg.setCallbackObject(callbackObj);

            final CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void run() {
            try {
                // The batch is marked completed only when generation succeeded, since
                // generateDeliveryNotes handles its own errors and returns null.
                if (generateDeliveryNotes(progressDlg.getCallbackObject()) != null) {
                    updateBatchToCompletedAndDisableCompleteButton();
                }
            } catch (ProcessCancelledException pce) {
                // A cancel is logged only, with no error dialog.
                ExceptionHandler.handleWithLogOnly(pce, "Error");
            } catch (Exception ex) {
                if (progressDlg != null) {
                    progressDlg.dispose();
                }
                ExceptionHandler.handleWithDialog(ex, "Error");
            }
        }

        @Override
        public void processStarted() {
        }

        @Override
        public void processFinished() {
        }

    }

    private List<PackingNote> generateDeliveryNotes(CallbackObject progress) {
        try {
            // Cancellation is rethrown so run can tell it apart from a failure. Any other
            // exception is reported twice, as a handled error and as a message box, and yields
            // null.
            return ProxyAppServer.getInstance().getDeliveryMgr().generateDeliveryNoteForCleanroomBatch(progress, cleanRoomBatch.getID(), cleanRoomBatch.getBatchNumber());
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            ExceptionHandler.handle(e, res.getString("msgCannot_generate"));
            JOptionPane.showConfirmDialog(this, res.getString("msgPNNotGenerated"), res.getString("msgError"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
        // Null is returned on failure after the error has been shown.
        return null;
    }

    private void updateBatchToCompletedAndDisableCompleteButton() {
        try {
            // The status is updated before dispose, so closing this dialog also refreshes the
            // parent table. If the server throws a ServerArchipelException, the dialog stays open.
            ProxyAppServer.getInstance().getOrsMgr().updateBatchStatusToCompleted(cleanRoomBatch.getID());
            this.dispose();
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    private void actionScan() {
        try {
            // A visible outscan dialog is hidden and disposed; a hidden one is simply replaced by
            // the new instance.
            if (outScanDlg != null) {
                if (outScanDlg.isVisible()) {
                    outScanDlg.setVisible(false);
                    outScanDlg.dispose();
                }
            }
            // Loads the full batch object by ID for the outscan dialog.
            CleanroomBatch cb = (CleanroomBatch) ProxyAppServer.getInstance().getOrsMgr().genericLoad(cleanRoomBatch.getID(), CleanroomBatch.class);
            outScanDlg = new OutscanDialog(MainFrame.getInstance(), cb) {

                @Override
                public boolean actionsBeforeClosing() {
                    // The ports are closed before the form is destroyed; if destroying is refused,
                    // they are reopened and the dialog stays open.
                    outScanForm.closeComports();
                    if (!outScanForm.actionDestroy()) {
                        try {
                            outScanForm.openComports();
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                        return false;
                    }

                    // Runs only after a successful destroy: the table is reloaded with its
                    // count-out values kept, then the status is reread.
                    updateTableWithPreviousCounts();
                    refreshBatchStatus();
                    return true;
                }

                @Override
                public boolean actionCloseThis() {
                    // Unlike actionsBeforeClosing, this path leaves the ports alone and disposes
                    // the dialog before refreshing.
                    if (!outScanForm.actionDestroy()) {
                        return false;
                    }
                    dispose();
                    updateTableWithPreviousCounts();
                    refreshBatchStatus();
                    return true;
                }

                private void updateTableWithPreviousCounts() {
                    // The row objects are copied before the reload replaces them, so the count-out
                    // values can be carried over.
                    int tableRows = contentsTable.getTableModel().getRowCount();
                    List<DTOCleanroomBatchDetails> oldDtoCleanroomBatchDetailsTableContent = new ArrayList<>();
                    for (int row = 0; row < tableRows; row++) {
                        DTOCleanroomBatchDetails cleanroomBatchDetails = (DTOCleanroomBatchDetails) contentsTable.getTableModel().getObjectAt(row);
                        oldDtoCleanroomBatchDetailsTableContent.add(cleanroomBatchDetails);
                    }
                    contentsTable.populate();
                    updateBatchDetailsTableWithCachedCountOut(tableRows, oldDtoCleanroomBatchDetailsTableContent);
                }

                private void updateBatchDetailsTableWithCachedCountOut(int tableRows, List<DTOCleanroomBatchDetails> oldDtoCleanroomBatchDetailsTableContent) {
                    // Rows are matched by position, so the reload must return at least as many
                    // rows in the same order.
                    for (int row = 0; row < tableRows; row++) {
                        DTOCleanroomBatchDetails currentCleanroomBatchDetails = (DTOCleanroomBatchDetails) contentsTable.getTableModel().getObjectAt(row);
                        int cachedCountOut = oldDtoCleanroomBatchDetailsTableContent.get(row).getCountOut();
                        // Recomputes the difference from the cached count-out value: count in 10,
                        // cached count out 4, scan in 2 and scan out 3 give 10 - 4 + 2 - 3 = 5.
                        int newDiffCountOut = currentCleanroomBatchDetails.getCountIn() - cachedCountOut + currentCleanroomBatchDetails.getScanIn() - currentCleanroomBatchDetails.getScanOut();
                        currentCleanroomBatchDetails.setCountOut(cachedCountOut);
                        currentCleanroomBatchDetails.setDiff(newDiffCountOut);
                        try {
                            contentsTable.getTableModel().updateObject(row, currentCleanroomBatchDetails);
                        } catch (TableModelConstraintException e) {
                            ExceptionHandler.handle(e);
                        }
                    }
                }
            };

            // Here this is the details dialog, because these calls follow the anonymous class
            // body.
            outScanDlg.setParentCleanroom(this);
            outScanDlg.setLocationRelativeTo(this);
            outScanDlg.setVisible(true);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
    }

    private void autoComplete() {

        String message = res.getString("msgAutocomplete1") + " " + cleanRoomBatch.getBatchNumber() + " " + res.getString("msgAutocomplete2");
        int response = JOptionPane.showConfirmDialog(this, message, res.getString("titleAutocomplete"), JOptionPane.YES_NO_OPTION);

        if (response == JOptionPane.YES_OPTION) {
            ArrayList<DTOCleanroomBatchDetails> cleanroomBatchList = contentsTable.getTableModel().getDataArray();
            // Only rows with a positive difference are auto-completed; of these, the ones that
            // need sterilization are taken apart.
            ArrayList<DTOCleanroomBatchDetails> cleanroomBatchProductsToAutocomplete = cleanroomBatchList.stream().filter(e -> e.getDiff() > 0)
                    .collect(Collectors.toCollection(ArrayList::new));
            ArrayList<DTOCleanroomBatchDetails> productsForAutocompleteWithSterilizationRequired = cleanroomBatchProductsToAutocomplete.stream()
                    .filter(e -> e.isSterilizationRequired()).collect(Collectors.toCollection(ArrayList::new));
            // When no selected row needs sterilization, the server updates the counts directly and
            // the table is reloaded; otherwise a sterilization run dialog is opened and a new
            // entry is started in it.
            if (productsForAutocompleteWithSterilizationRequired == null || productsForAutocompleteWithSterilizationRequired.isEmpty()) {
                try {
                    ProxyAppServer.getInstance().getOrsMgr().updateCleanCountDeliveryForAutocomplete(cleanRoomBatch.getID(), cleanroomBatchProductsToAutocomplete);
                    populateContentsTable();
                } catch (Exception e1) {
                    ExceptionHandler.handleWithLogOnly(e1, "");
                }
            } else {

                openSterilizationRun(productsForAutocompleteWithSterilizationRequired, cleanroomBatchProductsToAutocomplete);
                // actionNew is called after the dialog has been shown.
                sterilizationRunDialog.actionNew();
            }
            // Both branches set the local batch status to 8 and re-enable Complete.
            cleanRoomBatch.setBatchStatus(8);
            enableCompleteButton();
        }
    }

    private void openSterilizationRun(ArrayList<DTOCleanroomBatchDetails> productsForAutocompleteWithSterilizationRequired,
            ArrayList<DTOCleanroomBatchDetails> cleanroomBatchProductsToAutocomplete) {
        // At most one sterilization dialog is kept; an earlier one is disposed first.
        if (sterilizationRunDialog != null) {
            sterilizationRunDialog.dispose();
        }
        // Disposing the run dialog reloads the contents table, so counts changed by the run are
        // shown.
        sterilizationRunDialog = new SterilizationRunForAutocompleteCleanroomBatchDialog(cleanRoomBatch.getID()) {
            @Override
            public void dispose() {
                super.dispose();
                populateContentsTable();
            }
        };

        sterilizationRunDialog.setProductsForAutocompleteWithSterilizationRequired(productsForAutocompleteWithSterilizationRequired);
        sterilizationRunDialog.setCleanroomBatchProductsToAutocomplete(cleanroomBatchProductsToAutocomplete);

        sterilizationRunDialog.setVisible(true);
    }

    private class ScanAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            actionScan();
        }
    }

    private class CompletenessCheckAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // A nonzero result counts the rows left open by the cell-editor check, and zero means
            // the batch is complete.
            int maxValueCellEditorInTable = contentsTable.checkMaxCellEditorValue();
            if (maxValueCellEditorInTable != 0) {
                String message = res.getString("msgBatchCompleteness1") + " " + cleanRoomBatch.getBatchNumber() + " " + res.getString("msgBatchCompleteness2_1") + " "
                        + maxValueCellEditorInTable + " " + res.getString("msgBatchCompleteness2_2");
                // A result of 1 uses the singular resource keys; 3, for example, produces the
                // plural message built from keys 2_1 and 2_2 around the number.
                if (maxValueCellEditorInTable == 1) {
                    message = res.getString("msgBatchCompleteness1") + " " + cleanRoomBatch.getBatchNumber() + " " + res.getString("msgBatchCompleteness2") + " "
                            + maxValueCellEditorInTable + " " + res.getString("msgBatchCompleteness2_3");
                }
                // An incomplete batch is reported both as a short toast and as a dialog.
                ABSBackgroundTaskManager.showToastMessage(message, ABSBackgroundTaskManager.LENGTH_SHORT);
                ExceptionHandler.handleWithDialog(message);
            } else {
                ABSBackgroundTaskManager.showToastMessage(res.getString("msgBatchCompletenessOk"), ABSBackgroundTaskManager.LENGTH_SHORT);
            }
        }

    }

    private class AutoCompleteAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            autoComplete();
        }

    }

    @Override
    public void dispose() {
        // The outscan dialog is closed first. After the base dispose, the parent list is
        // repopulated so status changes made here show there.
        if (outScanDlg != null) {
            outScanDlg.actionClose();
        }
        super.dispose();
        parentTable.populate();
    }
}
