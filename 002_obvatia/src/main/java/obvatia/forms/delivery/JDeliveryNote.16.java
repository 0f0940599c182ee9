package obvatia.forms.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {

    transient ABSResourceBundle res;

    private JABSRedisplayField txtStatus;
    public JABSDeliveryNoteSearchField srfNumber;
    public JABSCustomerSearchField srfCustomer;
    private DepartmentComboBox cmbDepartment;
    private JABSRedisplayField txtOccupation;
    public DistributionPointComboBox cmbDistributionPoint;
    private DeliveryPointComboBox cmbDeliveryPoint;
    public JABSDateFieldDelivery dfDeliveryDate;
    private java.sql.Date
            prevDeliveryDate; //previous value of the delivery date

    protected JABSStringTextField txtPNRemark;
    private JABSExternalField efPNRemark;
    private WeighingCategoryComboBox cmbWeighingCategory;

    public ContainerTypeComboBox cmbContainerType;
    private JABSWeightTextField txtGross;
    private JABSRealTextField txtTare;
    private JABSRealTextField txtNeto;

    public JABSMoveOneButton btnNextScreen;
    public JABSPrintInvoiceButton btnPrint;
    public JABSButton btnNextNote;
    public JABSButton btnOutScanPool;

    private MyJABSRedisplayField txtNoteNumber;
    private MyJABSRedisplayField txtDeliveryDate2;
    private MyJABSRedisplayField txtCustomer;
    private MyJABSRedisplayField txtDepartment;
    private MyJABSRedisplayField txtDisPoint;
    private MyJABSRedisplayField txtDeliveryPoint2;
    private MyJABSRedisplayField txtWeight;

    private boolean calledFromProcessing = false;

    protected DeliveryNoteLinesTable deliveryNoteLinesTable;

    private Date currentDate = null;
    private boolean recordWeight;
    private boolean isReprint = false;

    boolean outscanPool;

    private Customer pnCustomer = null;

    private PackingNoteLine pnl = null;

    boolean bulkForm = false;
    protected JIDCodeField txtContainer;
    boolean containerRecording;
    private Container container;

    public PackingNoteContainerTable weightsTable;

    boolean usePointOfSale;

    boolean printConsignmentNote;
    boolean isCustomerSuppressPrintDelNote;

    int isExtendedRemark;
    private JABSCheckBox cbFinishedPacking;
    boolean isBDE;

    private boolean fromCopyDeliveryNote = false;

    private boolean hasExportDelNoteInfo;

    private boolean hasLCTTransactions;
    protected JABSStringTextField txtPNRemark2;
    private JABSExternalField efPNRemark2;

    private JABSRedisplayField txtRoute;

    private int finalizeDNwithoutLines;

    private class PrintConsNotesThread extends Thread {
        String languageCode;
        ArrayList consNotes;

        PrintConsNotesThread(String languageCode, ArrayList consNotes) {
            this.languageCode = languageCode;
            this.consNotes = consNotes;
        }

        public void run() {
            PrintDeliveryNoteThread.printConsignmentNoteReport(languageCode, consNotes);
        }
    }

    //<editor-fold defaultstate="collapsed" desc=" actionProcessAndPrintDeliveryNote(boolean cancelledNote, PackingNote pn, boolean alwaysProcess)">
    /**
     * Process and print delivery note.
     */
    public boolean actionProcessAndPrintDeliveryNote(boolean cancelledNote, PackingNote pn,
                                                     boolean alwaysProcess) {
        boolean result = false;
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // Processing is skipped only when the workstation print-and-processing setting is 3
            // and the form is not a bulk form; the Point of Sale and alwaysProcess checks below
            // can still turn it back on.
            boolean process = bulkForm ||
                    ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing()
                            != 3;
            // The note is shown on the invoice appendix unless both flags are set: the customer
            // suppresses delivery note printing and the form is in BDE mode.
            pn.setShowOnInvoiceAppendix(!isCustomerSuppressPrintDelNote || !isBDE);

            // Origins 11 and 12 count as sales orders, which skip the exports and the consignment
            // note generation further down.
            boolean isSalesOrder = pn.getOrigin() == 11
                    || pn.getOrigin() == 12;

            //always process if Point of Sale flag is not active
            if (!usePointOfSale) {
                process = true;
            }

            if (alwaysProcess) {
                process = true;
            }

            ArrayList consNotes = null;

            // Status "30" notes and cancelled notes are never sent to the server for processing,
            // even when alwaysProcess is true.
            if (!pn.getStatus().getCode().equals("30") && !cancelledNote &&
                    process) {
                updatePoInfo(pn);

                Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();

                //use the plant of the processing business unit when it is not loaded
                if (pn.getProcessBU().getPlant() == null) {
                    // If the plant ID lookup fails, the error is only printed and processing goes
                    // on with the current business unit's plant.
                    try {
                        long idPlant = ProxyAppServer.getInstance().getHelperMgr().
                                getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID",
                                        "PLANT_ID", pn.getProcessBU().getID());
                        plant = new Plant(idPlant);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Origin 14 uses the customer delivery note call, which always passes false for
                // the third argument; every other origin passes whether the origin is 3.
                if (pn.getOrigin() == 14) {
                    ProxyAppServer.getInstance().getDeliveryMgr().processCustomerDeliveryNote(pn, plant,
                            false, !cancelledNote);
                } else {
                    ProxyAppServer.getInstance().getDeliveryMgr().processDeliveryNote(pn, plant,
                            pn.getOrigin() == 3, !cancelledNote);
                }

                if (!isSalesOrder && hasExportDelNoteInfo) {
                    /* Export delivery note info */
                    if (srfCustomer.getSelectedCustomer() != null &&
                            srfCustomer.getSelectedCustomer().isExportDelNoteInfo()) {
                        ArrayList auxList = new ArrayList();
                        auxList.add(Long.valueOf(pn.getID()));
                        // The export runs on its own thread, so failures there do not reach the
                        // catch block of this method.
                        ExportDeliveryNotesThread edt = new ExportDeliveryNotesThread(auxList);
                        edt.start();
                    }
                }

                if (!isSalesOrder && hasLCTTransactions) {
                    // LCT transactions are exported only when the selected customer's search name
                    // matches "KLM", ignoring case.
                    if (srfCustomer.getSelectedCustomer() != null &&
                            srfCustomer.getSelectedCustomer()
                                    .getSearchName()
                                    .equalsIgnoreCase("KLM")) {
                        ProxyAppServer.getInstance().getDeliveryMgr().exportLCTTransactions(pn.getID());
                    }
                }

            }

            // Consignment notes are generated only under the same status and process conditions as
            // processing, and never for sales orders. When this is skipped, consNotes stays null
            // and is handed to the print calls as null.
            if (!pn.getStatus().getCode().equals("30") && process &&
                    !isSalesOrder) {
                if (printConsignmentNote) {
                    consNotes = ProxyAppServer.getInstance().getDeliveryMgr()
                            .generateConsignmentNoteForCustomer(null,
                                    (long) ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                                    (long) srfCustomer.getSelectedCustomer().getID(), -1, -1, null, null,
                                    null, true);
                }
            }
            // Printing is skipped only when the workstation setting is 2 and the form is not bulk,
            // which is the mirror of the processing rule above.
            boolean print = bulkForm ||
                    ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing()
                            != 2;
            boolean print2 = !isCustomerSuppressPrintDelNote;
            Language language = null;
            try {
                // A missing or failing language lookup is treated as "no language", so the plant
                // language is used instead.
                language = ProxyAppServer.getInstance().getCustomerMgr()
                        .getLanguageForCustomer(pnCustomer.getID());
            } catch (Exception ex) {
                //no language for customer
                language = null;
            }
            boolean filterOnLanguage = true;
            // Without a customer language that translates descriptions, the plant's language is
            // reloaded in full and the report is not filtered on language.
            if (language == null || !language.isTranslateDescription()) {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                language = (Language) ProxyAppServer.getInstance().getCustomerMgr()
                        .genericLoad(language.getID(), Language.class);
                filterOnLanguage = false;
            }

            String languageCode = language.getCode();

            if (isReprint || print) {
                // For cancelled notes only the consignment notes are printed. The exception is a
                // customer packing note (origin 14) with processed linked notes and status "40",
                // which gets the full report instead.
                if (cancelledNote &&
                        (pn.getOrigin() != 14 || !pn.isCustomerPNWithProcessedLinkedNotes() || !pn.getStatus()
                                .getCode()
                                .equals("40"))) {

                    //consignment notes are printed in their own thread
                    if (isPrintConsignmentNote()) {
                        new PrintConsNotesThread(languageCode, consNotes).start();
                    }
                } else {
                    printReport(pn, languageCode, filterOnLanguage, consNotes, print2);
                }

            } else {
                // When nothing is printed, container stickers are still printed for
                // non-sales-order notes that have at least one collo.
                if (!isSalesOrder) {
                    int coli = getNumberOfColli(getNoOfContainers(pn.getID()));
                    if (coli > 0) {
                        PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(
                                ABSSettings.getCurrentOpenedForm(), -1);
                        pdr.printContainerStickerReport(null, languageCode, pn.getID(), coli);
                    }

                    refreshScreen();
                }

            }
            // The result is true once processing and printing get through without an exception;
            // the PNThread started next does not affect it.
            result = true;

            PNThread pnthread = new PNThread(pn);
            pnthread.start();

        } catch (Exception ex) {
            // An exact class match is used here, so subclasses of IntegrityConstraintException
            // take the generic branch. An integrity exception whose message names neither product
            // list constraint shows no dialog at all.
            if (ex.getClass() == IntegrityConstraintException.class) {
                String errOriginalMessage =
                        ((IntegrityConstraintException) ex).getOriginalMessage();
                if (errOriginalMessage != null && (errOriginalMessage.indexOf(
                        "RENTQTYADJ_PRODUCTLISTPERDISTR") != -1 ||
                        errOriginalMessage.indexOf(
                                "STDDELLINE_PRODUCTLISTPERDISTR") != -1)) {
                    ExceptionHandler.handleWithDialog(ex,
                            res.getString("msgPackingnote_ProductNotInCPL"));
                }
            } else {
                ExceptionHandler.handleWithDialog(ex, res.getString("msgDelivery_note_not"));
            }
            // The lines table is reloaded after a failure so the screen shows what the server
            // actually holds.
            populateDeliveryNoteLinesTable();
        } finally {
            // The cursor is reset in finally so it never stays as the wait cursor after an
            // exception.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        return result;
    }
    //</editor-fold>

    public void setReprint(boolean reprint) {
        isReprint = reprint;
    }

    public boolean isReprint() {
        return isReprint;
    }

    public void setPrintConsignmentNote(boolean print) {
        printConsignmentNote = print;
    }

    public boolean isPrintConsignmentNote() {
        return printConsignmentNote;
    }

    //<editor-fold defaultstate="collapsed" desc=" setEnabled">
    public void setEnabled(boolean enabled) {
        //check for access level
        if (getAccessLevel() == 1) {
            // Only at access level 1 does the whole panel follow the enabled flag; the print
            // button is disabled first and then set again by enablePrintButton below.
            super.setEnabled(enabled);
            btnPrint.setEnabled(false);
        }

        txtStatus.setEnabled(false);
        txtOccupation.setEnabled(false);

        if (recordWeight) {
            txtTare.setEnabled(false);
            txtNeto.setEnabled(false);
            txtWeight.setEnabled(false);

            ContainerType ct = (ContainerType) cmbContainerType.getSelectedItem();
            // Tare can be typed only when the container type has no default tare (0.0), access
            // level is 0 and mode is not 3.
            if (ct != null && ct.getDefaultTareWeight() == 0.0) {
                txtTare.setEnabled(getAccessLevel() == 0 &&
                        getMode() != 3);
            }
        }
        txtNoteNumber.setEnabled(false);
        txtDeliveryDate2.setEnabled(false);
        txtCustomer.setEnabled(false);
        txtDepartment.setEnabled(false);
        txtDisPoint.setEnabled(false);
        txtDeliveryPoint2.setEnabled(false);
        txtRoute.setEnabled(false);
        btnNextNote.setEnabled(false);
        enablePrintButton();
        btnNextScreen.setEnabled(false);
        // Only the remark widgets in use are disabled: the text fields when isExtendedRemark is 0,
        // the external fields otherwise.
        if (isExtendedRemark == 0) {
            txtPNRemark.setEnabled(false);
            txtPNRemark2.setEnabled(false);
        } else {
            efPNRemark.setEnabled(false);
            efPNRemark2.setEnabled(false);
        }
    }

    private void enablePrintButton() {
        // Above access level 0, the button stays enabled unless its caption is the F8 process-only
        // text.
        boolean shoudBtnPrintBeEnabled = (getAccessLevel() == 0) ||
                (btnPrint.getText() != null && !btnPrint.getText()
                        .equals("F8 " + res.getString("txtPrintButtonProcess")));

        PackingNote pn = (PackingNote) getObject();
        // Printing is allowed for customer packing notes in status 10 or 20, or in status 40 with
        // processed linked notes, and for linked notes in status 30.
        boolean isPrintEnabledForCustomerPackingNote = (pn != null && pn.getStatus() != null &&
                ((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") &&
                        pn.isCustomerPNWithProcessedLinkedNotes()) ||
                        (isCustomerPackingNote() &&
                                (pn.getStatus().getCode().equals("10") ||
                                        pn.getStatus().getCode().equals("20"))) ||
                        (pn.isLinkedNote() && pn.getStatus()
                                .getCode()
                                .equals("30"))));

        // Customer, linked and cleanroom notes must pass the status rule above; all other notes
        // depend only on access level and caption.
        if (pn != null && (isCustomerPackingNote() || pn.isLinkedNote() || isCleanroomPN(pn))) {
            if (isPrintEnabledForCustomerPackingNote || isCleanroomPN(pn)) {
                btnPrint.setEnabled(shoudBtnPrintBeEnabled);
            } else {
                btnPrint.setEnabled(false);
            }
        } else {
            btnPrint.setEnabled(shoudBtnPrintBeEnabled);
        }
        // Status 40 blocks printing unless the customer or linked rule above or the cleanroom case
        // allows it.
        if (pn != null && pn.getStatus() != null &&
                pn.getStatus().getCode().equals("40") &&
                !isPrintEnabledForCustomerPackingNote &&
                !isCleanroomPN(pn)) {
            btnPrint.setEnabled(false);
        }

        //no printing for status 60
        if (pn != null && pn.getStatus() != null &&
                "60".equals(pn.getStatus().getCode())) {
            btnPrint.setEnabled(false);
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" deliveryNoteTableChanged">
    public void deliveryNoteTableChanged() {
        // This only ever turns a disabled print button on or off; an already enabled button is
        // left alone.
        if (!btnPrint.isEnabled()) {
            if (getAccessLevel() != 1) {
                if (btnOutScanPool.isVisible() && outscanPool) {
                    // we do not want the buttons to be enabled if we are in outscan pool mode
                } else if (deliveryNoteLinesTable.getTableModel().getRowCount() > 0) {
                    PackingNote pn = (PackingNote) getObject();
                    // Client-side forms enable print as soon as rows exist, before the status
                    // checks. The status checks can still disable it, but a null note or status
                    // returns early and leaves it enabled.
                    if (isFromClient()) {
                        btnPrint.setEnabled(true);
                    }

                    if (pn == null || pn.getStatus() == null) {
                        return;
                    }

                    boolean isPrintEnabledForCustomerPackingNote = (isCustomerPackingNote() &&
                            pn.getStatus().getCode().equals("40") &&
                            pn.isCustomerPNWithProcessedLinkedNotes()) ||
                            (isCustomerPackingNote() &&
                                    (pn.getStatus().getCode().equals("10") ||
                                            pn.getStatus().getCode().equals("20"))) ||
                            (pn.isLinkedNote() && pn.getStatus()
                                    .getCode()
                                    .equals("30"));

                    if (isCustomerPackingNote() || pn.isLinkedNote()) {
                        if (isPrintEnabledForCustomerPackingNote) {
                            btnPrint.setEnabled(true);
                        } else {
                            btnPrint.setEnabled(false);
                        }
                    }
                    //no printing for status 60
                    if (pn.getStatus().getCode().equals("60")) {
                        btnPrint.setEnabled(false);
                    }
                }
            }
        }
        boolean hasDNLines = deliveryNoteLinesTable.getTableModel().getRowCount() > 0;
        boolean hasWeighingLines = false;
        if (weightsTable != null) {
            hasWeighingLines = weightsTable.getTableModel().getRowCount() > 0;
        }

        // Customer, department, distribution point and delivery point stay locked once the note
        // has lines or weighings, because the lines depend on them.
        cmbDeliveryPoint.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
        srfCustomer.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
        cmbDepartment.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
        cmbDistributionPoint.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
    }
    //</editor-fold>

    public boolean isSomethingChanged() {
        return super.isSomethingChanged();
    }

    public boolean hasDeliveryNoteLines() {
        // This throws if no note is selected. A server error is reported as "no lines".
        long pnID = srfNumber.getSelectedNote().getID();
        boolean hasPackingNoteLines = false;
        try {
            hasPackingNoteLines = ProxyAppServer.getInstance().getDeliveryMgr().hasPackingNoteLines(pnID);
        } catch (Exception ex) {
            return false;
        }
        return hasPackingNoteLines;
    }

    /**
     * A note counts as empty when no line has a delivered amount, or an actual delivery for
     * customer packing notes. In BDE mode any row at all makes it non-empty.
     */
    private boolean isPackingNoteEmpty() {
        // iterate over the deliverynotelines
        Iterator it = deliveryNoteLinesTable.getTableModel()
                .getDataArray().iterator();
        while (it.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            if (isBDE) {//for bde if some row in table than continue with validation
                return false;
            }
            if (isCustomerPackingNote() && pnl.getActualDelivery() != 0) {
                return false;
            }

            if (pnl.getDeliveredAmount() != 0) {
                return false;
            }
        }

        return true;
    }

    private boolean packingNoteHasToBeDeliveredAmount() {
        // iterate over the deliverynotelines
        Iterator it = deliveryNoteLinesTable.getTableModel()
                .getDataArray().iterator();
        while (it.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            if (pnl.getToBeDeliveredAmount() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * For bulk forms a selected weighing category counts as weight; otherwise at least one
     * container weighing row is needed.
     */
    private boolean packingNoteHasWeigths() {
        boolean weight = false;
        if (!bulkForm) {
            //check if there are packingnotecontainerlines, if yes than pn has weight
            if (weightsTable != null && weightsTable.getTableModel().getRowCount() > 0) {
                weight = true;
            }
        } else { // bulk form
            if (cmbWeighingCategory != null && cmbWeighingCategory.getSelectedItem() != null) {
                weight = true;
            }
        }
        return weight;
    }

    //<editor-fold defaultstate="collapsed" desc=" fillDefaultValues">
    public void fillDefaultValues() {
        srfNumber.setPersistentObject(new PackingNote(0));
        dfDeliveryDate.setDate(currentDate);
        // The previous date is kept in step so later date-change checks compare against the
        // default date.
        prevDeliveryDate = currentDate;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="validateObject">
    public boolean validateObject() {
        return validateObject(false);
    }

    public boolean validateObject(boolean fromMultiread) {
        if (!super.validateObject()) {
            return false;
        }

        PackingNote pn = (PackingNote) getCurrentObject();

        // Finished packing is set to 2 without asking when called from processing; otherwise it is
        // set only if the user does not answer No.
        if (isBDE && verifyFinishedPacking()) {
            if (!calledFromProcessing &&
                    JOptionPane.showConfirmDialog(cbFinishedPacking.getParent(),
                            res.getString("msgSet_del_note_to_finished"), res.getString("msgWarning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
            } else {
                pn.setFinishedPacking(2);
                cbFinishedPacking.setEnabled(false);
                cbFinishedPacking.setSelected(true);
            }
        }

        if (bulkForm) {
            if (containerRecording && (container == null || txtContainer.getText().equals(""))) {
                JOptionPane.showMessageDialog(this, res.getString("msgYou_should_scan_a1"),
                        res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // A container type is required unless the weighing category has weighting use 1.
            if (recordWeight && cmbContainerType.isEnabled() &&
                    cmbContainerType.getSelectedItem() == null &&
                    (cmbWeighingCategory.getSelectedItem() == null ||
                            ((WeighingCategory) cmbWeighingCategory.getSelectedItem()).getWeightingUse() !=
                                    1)) {
                JOptionPane.showMessageDialog(this, res.getString("msgContainerType_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (recordWeight && cmbWeighingCategory.getSelectedItem() != null &&
                    txtGross.isEnabled() && txtTare.getValue() > txtGross.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgGross_weight_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (recordWeight && !containerRecording && cmbWeighingCategory.isEnabled() &&
                    cmbWeighingCategory.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgWeighingcategory_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (recordWeight && cmbWeighingCategory.isEnabled() &&
                    cmbWeighingCategory.getSelectedItem() == null && txtGross.isEnabled() &&
                    txtGross.getValue() > 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgWeighingcategory_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // This check runs for every form, not just bulk ones, and uses the entered delivery date.
        if (isWorkstationNotAllowAddModifyWeigths(dfDeliveryDate.getDate())) {
            JOptionPane.showMessageDialog(this, res.getString("msgYou_are_not_allowed"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The dates are compared as strings in the java.sql.Date text format (yyyy-mm-dd), so
        // string order matches date order; for example "2023-01-05" sorts before "2023-01-10". The
        // past-date notice is only a warning and does not stop validation.
        if (dfDeliveryDate.getSQLDate().toString().compareTo(currentDate.toString()) < 0) {

            if (pn.getStatus() != null && !"30".equals(pn.getStatus()
                    .getCode()) && !"40".equals(pn.getStatus().getCode())) {
                JOptionPane.showMessageDialog(this, res.getString("msgDelivery_date_is_in"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);

            }
        }
        try {
            // A customer not delivered on this date gets only a warning, but a failing check
            // blocks saving.
            if (!ProxyAppServer.getInstance().getCustomerMgr().isCustomerDeliveredOnDate(srfCustomer.getSelectedCustomer().getID(),
                            ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()))) {
                JOptionPane.showMessageDialog(this, res.getString("msgCustomer_is_not"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCheck_on_customer"));
            return false;
        }

        //validation: in case new packing note and no packing note lines (including no to be delivered amounts)
        if (!fromMultiread && (getMode() == 2) &&
                !fromCopyDeliveryNote && isPackingNoteEmpty() && !packingNoteHasWeigths() &&
                !pn.getStatus().getCode().equals("30") &&
                !pn.getStatus().getCode().equals("40") &&
                !(finalizeDNwithoutLines == 2 &&
                        isNegativeDeliveryVariationLinkedToPN(pn.getID()) &&
                        !packingNoteHasToBeDeliveredAmount())) {
            JOptionPane.showMessageDialog(this, res.getString("msgNo_products"),
                    res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
        }

        if ((isCustomerPackingNote() || pn.isLinkedNote()) && pn.getAllPackingNoteLines() != null &&
                pn.getAllPackingNoteLines().size() > 0) {
            ArrayList<PackingNoteLine> list = pn.getAllPackingNoteLines();
            for (PackingNoteLine pnl : list) {
                // The bundle check applies only when the department uses standard pack amounts and
                // the bundle size is greater than 1.
                if (pnl.getBundleQty() > 1 && pn.getDistributionPoint()
                        .getDepartment()
                        .isStandardPackAmount() && (pn.isLinkedNote() || pnl.isSameBundleQtyOnAllLinkedNotes())) {
                    // The actual delivery must be a whole number of bundles, for example 25 with a
                    // bundle of 12 leaves 1 and is rejected.
                    int remainder = pnl.getActualDelivery() % pnl.getBundleQty();
                    if (remainder > 0) {
                        JOptionPane.showMessageDialog(this,
                                res.getString("lblProduct") + " " + pnl.getProduct().getCode() + " " +
                                        res.getString("msgActualDelivery_should"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    //</editor-fold>
}
