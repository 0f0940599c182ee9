package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.forms.billing.GenerateDirectInvoiceAllServicesDeliveryNoteThread;
import obvatia.forms.billing.GenerateDirectInvoicesFromDeliveryNoteThread;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.forms.scan.PrintContainerStickersDialog;
import obvatia.newprintingengine.JReportPreviewFrameNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {
    transient ABSResourceBundle res;

    public JABSDeliveryNoteSearchField srfNumber;
    private WeighingCategoryComboBox cmbWeighingCategory;
    public ContainerTypeComboBox cmbContainerType;
    public JABSMoveOneButton btnNextScreen;
    public JABSPrintInvoiceButton btnPrint;
    public JABSButton btnNextNote;
    private PrintContainerStickersDialog printContainerStickerDialog;
    private LinkedNotesDialog linkedNotesDialog;
    private CopyDeliveryNoteForm copyDeliveryNoteDialog;
    private boolean calledFromProcessing = false;
    protected DeliveryNoteLinesTable deliveryNoteLinesTable;
    private boolean recordWeight;

    private boolean isReprint = false;
    boolean outscanPool;


    private PackingNoteLine pnl = null;
    boolean bulkForm = false;

    protected JIDCodeField txtContainer;
    boolean containerRecording;

    public PackingNoteContainerTable weightsTable;
    private ReasonCodeComboBox cmbFreeOfChargeReason;
    private ReasonCode initialReasonCode;
    private boolean calledFromGrid;
    private Status cancelStatus;
    private Status inProgressStatus;
    boolean weighingCertification;
    String weighingSequencenr;
    boolean usePointOfSale;
    private boolean fromCopyDeliveryNote = false;
    private boolean isDirectInvoiceAllServices;
    private int allowDeliveryBeforeCutOff;
    private int finalizeDNwithoutLines;


    private AcceptMessageDialog dialog;


    public void enableControlsAfterSave() {
        btnNextNote.setEnabled(true);
        btnPrint.setEnabled(false);
        btnNextScreen.setEnabled(false);
        // After a save or cancel the form returns to its first screen so the next note starts
        // there.
        if (!isFirstScreenVisible())
            actionGoToPreviousScreen(true);
    }

    public void enableControlsAfterCancel() {
        btnNextNote.setEnabled(true);
        btnNextScreen.setEnabled(true);
        if (!isFirstScreenVisible())
            actionGoToPreviousScreen(true);
    }

    /**
     * Returns false after showing a message when the lines disagree with the note's reason. A null
     * line list passes.
     */
    public boolean checkForReasonFreeOfCharge() {
        // When the free of charge reason can be edited, the lines must agree with the note:
        // a note without a reason may have no line with a reason, and a note with a reason
        // may have no line without one.
        if (initialReasonCode == null
                && cmbFreeOfChargeReason.isVisible()
                && cmbFreeOfChargeReason.isEnabled()) {
            boolean findReasonCode = false;
            if (deliveryNoteLinesTable.getTableModel().getDataArray() != null) {
                Iterator it = deliveryNoteLinesTable.getTableModel().getDataArray().iterator();
                while (it.hasNext() && !findReasonCode) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    if (pnl.getFreeOfChargeReason() != null) findReasonCode = true;
                }
                if (findReasonCode) {
                    JOptionPane.showMessageDialog(this, res.getString("msgLinesFreeOfCharge"));
                    return false;
                }
            }
        }

        if (initialReasonCode != null
                && cmbFreeOfChargeReason.isVisible()
                && cmbFreeOfChargeReason.isEnabled()) {
            boolean findReasonCodeNull = false;
            if (deliveryNoteLinesTable.getTableModel().getDataArray() != null) {
                Iterator it = deliveryNoteLinesTable.getTableModel().getDataArray().iterator();
                while (it.hasNext() && !findReasonCodeNull) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    if (pnl.getFreeOfChargeReason() == null) findReasonCodeNull = true;
                }
                if (findReasonCodeNull) {
                    JOptionPane.showMessageDialog(this, res.getString("msgLinesNoFreeOfCharge"));
                    return false;
                }
            }
        }

        return true;
    }

    public void setFocusFieldsForBulk() {
        // Container scanning takes focus first when it is in use. Otherwise the container type
        // editor gets it when weights are recorded.
        if (containerRecording && txtContainer != null)
            txtContainer.requestFocus();
        else if (recordWeight) {
            cmbContainerType.getEditor().getEditorComponent().requestFocus();
        }
    }

    public void actionOutScanPoolForBulk() {
        if (outscanPool)
            actionOutScanPool();
    }

    public void setInitialReasonCode(ReasonCode initialReasonCode) {
        this.initialReasonCode = initialReasonCode;
    }

    public boolean actionPrintPressed() {
        return actionPrintPressed(false);
    }

    public boolean actionPrintPressed(boolean processAlways) {
        return actionPrintPressed(processAlways, null);
    }

    public boolean actionPrintPressed(boolean processAlways, Integer noOfCopiesDeliveryNote_Int) {
        return actionPrintPressed(processAlways, noOfCopiesDeliveryNote_Int, false);
    }

    /**
     * Saves, processes and prints the current delivery note, or adds and prints the given
     * number of copies of it when a number of copies is passed.
     */
    public boolean actionPrintPressed(boolean processAlways, Integer noOfCopiesDeliveryNote_Int, boolean ignoreDeliveryBeforeCutOffSystemSetting) {
        JABSTable table = deliveryNoteLinesTable.getTable();
        // A non-null number of copies switches the whole method into copy mode, which adds new
        // notes instead of saving this one.
        fromCopyDeliveryNote = (noOfCopiesDeliveryNote_Int != null);
        // finish a pending edit in the lines table before the note is read
        if (table.isEditing() &&
                table.convertColumnIndexToModel(table.getSelectedColumn()) == 5) {
            table.editingStopped(new ChangeEvent(table));
        }
        PackingNote pn = (PackingNote) getCurrentObject();
        // The delivery date is taken from the note on screen before the note is reloaded from the
        // server, so the cut-off check uses the date being edited.
        java.sql.Date deliveryDate = pn.getDeliveryDate();
        try {
            // Reloads the stored note. If the lookup fails the exception is reported and the note
            // stays the form's object. A null result stops printing.
            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        if (pn == null) {
            return false;
        }
        if (!ignoreDeliveryBeforeCutOffSystemSetting && allowDeliveryBeforeCutOff > 0) {
            java.sql.Date oldestCutoffDate = null;
            try {
                oldestCutoffDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getDeliveryMgr().getOldestCutoffDate(pn.getID()));
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            // The warning applies only when the delivery date is on or before the oldest cut-off
            // date returned for this note. Mode 1 asks before continuing, and mode 2 refuses, both
            // only for customers without direct invoice deliveries. Mode 3 refuses for those
            // customers and asks for direct invoice customers. Direct invoice customers under
            // modes 1 and 2 pass without a prompt.
            if (allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSUtil.compareSQLDates(deliveryDate, oldestCutoffDate) <= 0) {
                if (allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()) {
                    int r = JOptionPane.showConfirmDialog(this, res.getString("msgCutOffDate") + " "
                            + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + ". " + res.getString("msgContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                    if (r == JOptionPane.NO_OPTION)
                        return false;
                } else if (allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgErrorCutOffDate") + " "
                            + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + "!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                } else if (allowDeliveryBeforeCutOff == 3) {
                    if (!pn.getCustomer().isDirectInvDeliveries()) {
                        JOptionPane.showMessageDialog(this, res.getString("msgErrorCutOffDate") + " "
                                + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + "!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else {
                        int r = JOptionPane.showConfirmDialog(this, res.getString("msgCutOffDate") + " "
                                + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate)
                                + ". " + res.getString("msgContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                        if (r == JOptionPane.NO_OPTION)
                            return false;
                    }
                }
            }
        }

        // In copy mode with processAlways the copies are treated as new prints. Otherwise a note
        // whose status code is "30" counts as a reprint.
        if (fromCopyDeliveryNote && processAlways == true)
            setReprint(false);
        else {
            setReprint(pn.getStatus().getCode().equals("30"));
            setSomethingChanged(false);
        }
        boolean weight = false;
        if (!bulkForm) {
            if (weightsTable != null && weightsTable.getTableModel().getRowCount() > 0)
                weight = true;
        } else {
            if (cmbWeighingCategory != null && cmbWeighingCategory.getSelectedItem() != null)
                weight = true;
        }
        // The no-lines dialog only appears when this is not a copy run, the lines table is empty,
        // no weight was recorded and the status code is not "30". With finalizeDNwithoutLines set
        // to 2, it is also skipped when a negative delivery variation is linked to the note and no
        // amount is still to be delivered.
        if (!fromCopyDeliveryNote && isPackingNoteEmpty() && !weight && !pn.getStatus().getCode().equals("30") && !(finalizeDNwithoutLines == 2 && isNegativeDeliveryVariationLinkedToPN(pn.getID()) && !packingNoteHasToBeDeliveredAmount())) {
            Object[] options = null;
            // Options per finalizeDNwithoutLines: 0 offers print, cancel note and abort, while 1
            // and 2 offer only cancel note and abort. Any other value leaves options null, and
            // options[0] below would then throw.
            switch (finalizeDNwithoutLines) {
                case 0:
                    options = new Object[]{res.getString("lblPrint1"), res.getString("lblCancel_Note1"), res.getString("lblCancel_Print")};
                    break;
                case 1:
                    options = new Object[]{res.getString("lblCancel_Note1"), res.getString("lblCancel_Print")};
                    break;
                case 2:
                    options = new Object[]{res.getString("lblCancel_Note1"), res.getString("lblCancel_Print")};
                    break;
                default:
                    break;
            }
            JABSCheckBox cbShowOnAppendix = new JABSCheckBox();
            cbShowOnAppendix.setText(res.getString("cbShowOnAppendix_Text"));
            final JOptionPane pane = new JOptionPane(res.getString("msgNo_products"), JOptionPane.WARNING_MESSAGE, (finalizeDNwithoutLines == 0) ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
            final JDialog dialog = pane.createDialog(this, res.getString("titlePrint_Delivery_Note"));
            JPanel sp = new JPanel(new FlowLayout(FlowLayout.LEFT));
            sp.add(cbShowOnAppendix);
            dialog.getContentPane().add(sp, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setVisible(true);
            dialog.dispose();
            // Closing the dialog, or leaving it without a choice, aborts. The last option is
            // always the abort choice, whatever the option set.
            if (pane.getValue() == null || (pane.getValue() instanceof Integer && ((Integer) pane.getValue()).intValue() == JOptionPane.CLOSED_OPTION))
                return false;
            else if (options[options.length - 1].equals(pane.getValue()))
                return false;
            else if (options[(finalizeDNwithoutLines == 0) ? 1 : 0].equals(pane.getValue())) {
                pn.setStatus(cancelStatus);
                ((PackingNote) getCurrentObject()).setStatus(cancelStatus);
            }
            pn.setShowOnInvoiceAppendix(cbShowOnAppendix.isSelected());
        }
        setPrintConsignmentNote(false);
        try {
            if (!pn.getStatus().getCode().equals("30")) {
                if (!bulkForm) {
                    if (pn.getOrigin() == 0 || pn.getOrigin() == 2) {
                        if (!ProxyAppServer.getInstance().getDeliveryMgr().existOtherPNNotCompleted(pn.getID(), null)) {
                            int r = JOptionPane.showConfirmDialog(this, res.getString("msgThis_is_the_last"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                            if (r == JOptionPane.YES_OPTION) {
                                setPrintConsignmentNote(true);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        long id = pn.getID();
        String status = pn.getStatus().getCode();
        boolean b = status.equals("30");
        DataEntryFormIC defIC = getParentDataEntryForm();
        if (defIC instanceof DeliveryNoteForm) ((DeliveryNoteForm) defIC).setPrinting(true);
        try {
            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Copy mode marks every line from the table with flag 'I' and resets the note number to 0
        // before each add. This lets the server create a separate note per iteration. For example,
        // a count of 3 calls addPackingNote three times. A failed add is reported and that copy is
        // skipped.
        if (fromCopyDeliveryNote) {
            int noOfCopiesDeliveryNote = noOfCopiesDeliveryNote_Int.intValue();
            pn.setAllPackingNoteLines(deliveryNoteLinesTable != null ? deliveryNoteLinesTable.getTableModel().getDataArray() : null);
            if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
                Iterator itLines = pn.getAllPackingNoteLines().iterator();
                while (itLines.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) itLines.next();
                    pnl.setDbFlag('I');
                }
            }
            // Each copy gets the in-progress status locally before it is processed and printed.
            for (int copyIt = 0; copyIt < noOfCopiesDeliveryNote; copyIt++) {
                PackingNote pnCopy = null;
                try {
                    pn.setNoteNumber(0L);
                    pnCopy = (PackingNote) ProxyAppServer.getInstance().getDeliveryMgr().addPackingNote(pn, true);
                    pnCopy.setStatus(inProgressStatus);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (pnCopy != null)
                    actionProcessAndPrintDeliveryNote(status.equals("40"), pnCopy, processAlways);
            }
        } else {
            if (!b) {
                // For a status "10" note on the normal form, with point of sale enabled and
                // workstation print-and-processing setting 3, the note is moved to in progress
                // before the save.
                if (!bulkForm && status.equals("10") &&
                        usePointOfSale && ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 3) {
                    pn.setStatus(inProgressStatus);
                }
                // calledFromProcessing is set only for the duration of the save, so code reacting
                // to the save can tell it was triggered by printing.
                calledFromProcessing = true;
                // A save is only done when the status code is not "30". A note with that status
                // goes straight to printing, and b stays true for it.
                b = defIC.actionSave();
                calledFromProcessing = false;
                if (defIC instanceof DeliveryNoteForm) ((DeliveryNoteForm) defIC).setPrinting(false);
            }
            if (b) {
                if (!bulkForm) {
                    if (defIC instanceof DeliveryNoteForm) {
                        // Reloads the saved note into the form through the number field before
                        // processing, then fetches it again so the printed note matches what the
                        // form shows.
                        srfNumber.setPersistentObject(new PackingNote(id));
                        ((DeliveryNoteForm) defIC).actionEnterPressed();
                        try {
                            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                    }
                    // The form is cleared only when processing and printing report success.
                    if (actionProcessAndPrintDeliveryNote(status.equals("40"), pn, processAlways)) {
                        defIC.actionCancel();
                        JReportPreviewFrameNew.getInstance().requestFocus();
                    }
                } else {
                    setCurrentObject(pn);
                    setSomethingChanged(false);
                    // For a first print on the bulk form, a weight outside tolerance that the user
                    // rejects returns to editing the row instead of printing. The method still
                    // returns true in that case.
                    if (!isReprint()) {
                        try {
                            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                        if (!JDeliveryNote.checkWeights(pn, recordWeight, this)) {
                            ((BinDeliveryNotesTable) (Object) ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel()).actionModify();
                            return true;
                        }
                    }
                    actionProcessAndPrintDeliveryNote(status.equals("40"), pn, processAlways);
                }
            }
        }
        return true;
    }

    /**
     * Returns true unless the user rejects a weight outside tolerance. Checks are skipped when
     * weights are not recorded or the WEIGHTDEVIATIONPERC setting is zero or less. Errors are
     * reported and treated as accepted.
     */
    public static boolean checkWeights(PackingNote pn, boolean recordWeight, JPanel parentPanel) {
        ABSResourceBundle res1 = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");

        if (!recordWeight)
            return true;
        try {
            double weightDeviationPerc = ProxyAppServer.getInstance().getFloatSettingValue("WEIGHTDEVIATIONPERC").doubleValue();
            if (weightDeviationPerc <= 0)
                return true;
            // Only the first container is weighed. Net weight is gross minus tare.
            double weight = ((PackingNoteContainer) pn.getAllPNContainers().get(0)).getGrossWeight() - ((PackingNoteContainer) pn.getAllPNContainers().get(0)).getTareWeight();
            double theoretWeight = ProxyAppServer.getInstance().getDeliveryMgr().getTheoreticalWeightOfPackingNote(pn.getID(), false);
            // Deviation is a percentage of the theoretical weight. For example, a net weight of
            // 110 against a theoretical 100 gives +10, which with a setting of 5 triggers the
            // "more" warning.
            double perc = (weight - theoretWeight) * 100 / theoretWeight;
            if (Math.abs(perc) > weightDeviationPerc) {
                boolean more = (perc > 0);
                int ret = JOptionPane.showConfirmDialog(parentPanel, res1.getString("msgActualWeight") + " " + (more ? res1.getString("more") : res1.getString("less")) + " " + res1.getString("than") + " " + weightDeviationPerc + "%." + res1.getString("TheoretWeight") + " = " + theoretWeight + " lb." + res1.getString("ActualWeight") + " = " + weight + " lb." + res1.getString("msgThere_are") + " " + ABSUtil.round(Math.abs(weight - theoretWeight), 1) + " lb " + (more ? res1.getString("too_much") : res1.getString("too_less")) + "." + "\n" + res1.getString("msgContinue"), res1.getString("Warning"), JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION)
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return true;
    }

    private boolean canEnableWeightButton() {
        // In mode 2 with weighing certification, an existing weighing sequence number blocks the
        // weight button. A null or empty number does not.
        if (getMode() == 2 && weighingCertification && weighingSequencenr != null && !weighingSequencenr.equals(""))
            return false;
        return true;

    }


    public boolean isCalledFromGrid() {
        return calledFromGrid;
    }


    protected void actionGenerateAndPrintInvoices() {
        PackingNote pn = (PackingNote) getCurrentObject();
        if (pn == null) return;
        // A note that does not have status code "30" is first saved, processed and printed with
        // processAlways. If that step is refused, no invoice is generated.
        if (pn.getStatus() != null && !pn.getStatus().getCode().equals("30")) {
            boolean checkDirectInv = actionPrintPressed(true);
            if (!checkDirectInv) return;
        }
        ArrayList notes = new ArrayList();
        notes.add(pn);
        try {
            // The all-services invoice works per customer, frequency, date and stop. The stop
            // number is copied from the note onto its stop first. The other path invoices just
            // this note.
            if (isDirectInvoiceAllServices) {
                if (pn.getStop() != null)
                    pn.getStop().setStopNumber(pn.getStopNumber());
                RouteStop routeStop = new RouteStop();
                routeStop.setRoute(pn.getRoute());
                new GenerateDirectInvoiceAllServicesDeliveryNoteThread(this, "DeliveryNote", pn.getCustomer().getNumber(), pn.getCustomer().getInvoiceFrequency(), pn.getDeliveryDate(), pn.getInvoiceBU(), pn.getRouteControl(), routeStop, pn.getStop()).start();
            } else
                new GenerateDirectInvoicesFromDeliveryNoteThread(this, getParentFrame(), notes, true, pn.getDeliveryDate(), "DeliveryNote", -1, -999L, true).start();
        } catch (RemoteException e) {
            ExceptionHandler.handleWithDialog(e, "Error");
        }

    }

    protected void printContainerStickers() {
        // Only one stickers dialog is kept open. The previous one is disposed before a new one is
        // made.
        if (printContainerStickerDialog != null)
            printContainerStickerDialog.dispose();
        PackingNote po = (PackingNote) getCurrentObject();
        if (po == null) return;
        // A note without a department passes -1 as the department id.
        printContainerStickerDialog = new PrintContainerStickersDialog(getParentFrame(), po.getRoute(), po.getCustomer(), po.getStop(), po.getDeliveryDate(), po.getDistributionPoint(), po.getID(), po.getDepartment() != null ? po.getDepartment().getID() : -1L);
        printContainerStickerDialog.setRunContainerStickerReport(true);
    }


    protected void linkedNotes() {
        // Only one linked notes dialog is kept open at a time.
        if (linkedNotesDialog != null)
            linkedNotesDialog.dispose();
        PackingNote po = (PackingNote) getCurrentObject();
        if (po == null) return;
        linkedNotesDialog = new LinkedNotesDialog(this, po);

    }

    protected void actionCopyDeliveryNote() {
        // Any earlier copy dialog is disposed before a new one opens.
        if (copyDeliveryNoteDialog != null)
            copyDeliveryNoteDialog.dispose();
        copyDeliveryNoteDialog = new CopyDeliveryNoteForm(getParentFrame(), this);
    }
}
