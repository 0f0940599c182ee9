package obvatia.forms.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ScanMgrHelper;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JConfirmFlagPane;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JMessageFlagPane;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;

/**
 * Delivery-note form that turns ID-code scans into packing note lines. It has three scan modes
 * picked by the radio group: unique bundles (value 1), OR packs (value 3), and unique items
 * (anything else).
 */
public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {

    transient ABSResourceBundle res;

    // <editor-fold defaultstate="collapsed" desc="Declare components">
    private JABSRedisplayField txtStatus;

    public JABSCustomerSearchField srfCustomer;

    public JIDCodeField IDCodeField;
    private JPanel headerPanel;
    protected JTextPane txtMessageArea;

    private ABSRBBtnGroup rbScan;
    private boolean useUniqueBundles;
    private boolean useORPacks;
    // </editor-fold>

    protected DeliveryNoteLinesTable deliveryNoteLinesTable;
    private boolean statusLoaded = false;
    private Status status = null;
    private Customer pnCustomer = null;
    private JConfirmFlagPane confirmFlagPane;
    private ArrayList<FlagOptions> showFlagsOptions;
    private Timer timer;
    private boolean processing = false;
    private UniqueItemScanInfo uniqueItemScanInfo;
    private JMessageFlagPane messageFlagPane;

    private PackingNoteLine pnl = null;
    private static boolean newLine = false;
    UniqueItemScanInfo uisi;
    private boolean showMessageFlagPane;

    @Override
    public synchronized void scanPerformed(ScanEvent se) {
        txtMessageArea.setText("");
        PackingNote currentPN = (PackingNote) getCurrentObject();
        long beginTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

        boolean isScansLoggingEnabled = ClientDiagnostics.isScansLoggingEnabled();
        if (isScansLoggingEnabled) {
            ExceptionHandler.addToLog(ABSUtil._getHeaderForExtralogging(se.getIDCode()));
        }

        // Bundle mode is used only when unique bundles are turned on and the first radio option is
        // chosen.
        if (useUniqueBundles && rbScan.getSelectedValue() == 1) {
            //<BundleOut>
            boolean scanOk = false;
            try {
                processing = true;
                IDCodeField.setEditable(false);
                scanOk = se.isScanOk();
                if (scanOk) {
                    try {
                        long s = System.currentTimeMillis();

                        // The bundle is looked up for the customer on this packing note. A bundle
                        // that fails validation makes the scan fail without an error dialog.
                        UniqueBundle ub = ProxyAppServer.getInstance().getScanMgr().getUniqueBundleForPoolOutScan(se.getIDCode(), pnCustomer.getID());

                        if (validateUniqueBundle(ub)) {
                            uniqueItemScanInfo = new UniqueItemScanInfo();
                            uniqueItemScanInfo.setProductID(ub.getProduct().getID());
                            uniqueItemScanInfo.setSizeID(ub.getSizeDefinition().getID());
                            actionBundleScanned(ub);
                        } else {
                            scanOk = false;
                        }                        
                    } catch (Exception ex) {
                        errorScan();
                        processException(ex);
                        scanOk = false;
                    }
                }
                if (scanOk) {
                    SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());

                    this.headerPanel.setBackground(ABSScanSettings.COLOR_OK);
                    this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);

                    try {
                        // This must run before the server call. It decides whether the note status
                        // changes, and it sets up pnl, whose old ID is kept to find a newly
                        // created line.
                        boolean statusChanged = updatePackingNoteLineBeforeProcessing();
                        long prevID = pnl.getID();

                        ArrayList pnl_info = ProxyAppServer.getInstance().getScanMgr().processOutScanBundleOnDeliveryNote(srfCustomer.getSelectedCustomer().getID(), pnl, statusChanged);

                        // The server answers with a list in this order: line ID, bundles scanned
                        // so far, and finishing method ID.
                        long id = (long) pnl_info.get(0);
                        long scannedbundles = (long) pnl_info.get(1);
                        long fmId = (long) pnl_info.get(2);

                        pnl.setScannedBundles(scannedbundles);

                        // A finishing method already on the line is kept. The server's value is
                        // used only when the line has none.
                        if (pnl.getFinishingMethod() == null) {
                            pnl.setFinishingMethod(new FinishingMethod(fmId));
                        }

                        updateDeliveryNoteTableAfterProcessingScan(null, currentPN, statusChanged, prevID, id, scannedbundles);
                    } catch (Exception ex) {
                        errorScan();
                        scanOk = false;
                        // After a failed server call, the line from the backup is put back in the
                        // selected table row so the table does not show half-applied changes.
                        this.restorePNLAndUpdateTable();
                        ExceptionHandler.handleWithDialog(ex, res.getString("msgScan_Dialog"));
                    }

                    if (scanOk) {
                        this.txtMessageArea.setText(res.getString("msgScanOK"));
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                    } else {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                    // The current lines become the new original that later restores compare
                    // against. This runs whether the scan worked or not.
                    this.deliveryNoteLinesTable.updateOriginalPNLines();
                } else {
                    errorScan();
                    // The scanner's message is shown only when the scan event itself failed. A
                    // failed validation leaves whatever message the validation set.
                    if (!se.isScanOk()) {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                }
                // The timer clears the ID field later. In bundle mode the timer may be null, and
                // then the finally block does not clear the field either.
                if (timer != null) {
                    timer.start();
                }
            } finally {
                // The finally block always clears the processing flag. The ID field is cleared at
                // once only when the timer is not running.
                processing = false;
                if (timer != null) {
                    if (!timer.isRunning()) {
                        clearIDCode();
                    }
                }
            }
        } 
        else if (useORPacks && rbScan.getSelectedValue() == 3) {
            //<OR packOut>
            boolean scanOk = false;
            try {
                processing = true;
                // Flag panes left from the last scan are closed first, so their answers cannot be
                // mixed up with this scan's answers.
                if (confirmFlagPane != null) {
                    confirmFlagPane.dispose();
                }
                if (messageFlagPane != null) {
                    messageFlagPane.dispose();
                    showMessageFlagPane = false;
                }
                IDCodeField.setEditable(false);
                scanOk = se.isScanOk();
                if (scanOk) {
                    try {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("2. BEFORE VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        if (validateORPack(se.getIDCode())) {
                            // uisi is filled in by the validation call, so it must be read only
                            // after validateORPack returns true.
                            uniqueItemScanInfo = uisi;
                            actionIDCodeScanned(uniqueItemScanInfo);
                        } else {
                            scanOk = false;
                        }
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("3. AFTER VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                    } catch (Exception ex) {
                        errorScan();
                        processException(ex);
                        scanOk = false;
                    }
                }
                if (scanOk) {
                    SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());

                    this.headerPanel.setBackground(ABSScanSettings.COLOR_OK);
                    this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);

                    if (isScansLoggingEnabled) {
                        ExceptionHandler.addToLog("4. BEFORE CONFIRM FLAGS " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                    }

                    // If the user does not get past the flag prompt, nothing is processed, but
                    // scanOk stays true and the OK message is still shown.
                    if (confirmFlags(uniqueItemScanInfo.getFlags())) {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("5. AFTER CONFIRM FLAGS " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        try {
                            if (confirmFlagPane.isAccepted()) {
                                // attach messages on flags with no action when accepted
                                showFlags(uniqueItemScanInfo.getFlags());
                            }

                            boolean statusChanged = updatePackingNoteLineBeforeProcessing();

                            long prevID = pnl.getID();
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("6. BEFORE PROCESS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // The customer ID and packing note ID go with the line, so the server
                            // can tie the outscan to this delivery note. The flags and accepted
                            // state come from the confirm pane that confirmFlags just showed.
                            HashMap<Long, ArrayList> hm = ProxyAppServer.getInstance().getScanMgr().processOutScanOnDeliveryNote(uniqueItemScanInfo.getId(), confirmFlagPane.getScanFlags(), confirmFlagPane.isAccepted(), srfCustomer.getSelectedCustomer().getID(), pnl, statusChanged, currentPN.getID(), true);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("7. AFTER PROCESS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                                ExceptionHandler.addToLog("8. BEFORE PRINT LABELS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // The ID returned from printing is the line's server ID. Later steps
                            // compare it with prevID to spot a line that was just created.
                            long id = ScanMgrHelper.printLabelsOutscanOnDeliveryNote(hm);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("9. AFTER PRINT LABELS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // 'X' marks the line as saved, so it is not sent again as an insert.
                            pnl.setDbFlag('X');
                            // The assembled quantity is read back from the server using the line
                            // ID that printing returned.
                            pnl.setAssembledQuantity(ProxyAppServer.getInstance().getScanMgr().getAssembledQtyForPNL(id));

                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("10. BEFORE UPDATE DELIVERY NOTE TABLE AFTER PROCESSING SCAN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            updateDeliveryNoteTableAfterProcessingScan(confirmFlagPane, currentPN, statusChanged, prevID, id);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("11. AFTER UPDATE DELIVERY NOTE TABLE AFTER PROCESSING SCAN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }

                        } catch (Exception ex) {
                            errorScan();
                            scanOk = false;
                            this.restorePNLAndUpdateTable();
                            ExceptionHandler.handleWithDialog(ex, res.getString("msgScan_Dialog"));
                        }
                    } else if (isScansLoggingEnabled) {
                        ExceptionHandler.addToLog("5. AFTER CONFIRM FLAGS " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                    }

                    if (scanOk) {
                        this.txtMessageArea.setText(res.getString("msgScanOK"));
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                    } else {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                    this.deliveryNoteLinesTable.updateOriginalPNLines();
                } else {
                    errorScan();
                    if (!se.isScanOk()) {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                }

                if (isScansLoggingEnabled) {
                    ExceptionHandler.addToLog(ABSUtil._getFooterForExtralogging(se.getIDCode(), beginTime));
                }
                // In OR-pack and unique-item modes the timer must not be null, or this line throws
                // an exception.
                timer.start();
            } finally {
                processing = false;
                if (!timer.isRunning()) {
                    clearIDCode();
                }
            }
        } else {
            //<UniqueItemOut>
            boolean scanOk = false;
            try {
                processing = true;
                if (confirmFlagPane != null) {
                    confirmFlagPane.dispose();
                }
                if (messageFlagPane != null) {
                    messageFlagPane.dispose();
                    showMessageFlagPane = false;
                }
                IDCodeField.setEditable(false);
                scanOk = se.isScanOk();
                if (scanOk) {
                    try {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("2. BEFORE VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        if (validateUniqueItem(se.getIDCode())) {
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("3. AFTER VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // uisi is filled in by validateUniqueItem and is read only after that
                            // call succeeds.
                            uniqueItemScanInfo = uisi;
                            actionIDCodeScanned(uniqueItemScanInfo);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("4. BEFORE ATTACH MAX WASHES FLAG " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // The max-washes flag is added before processing, so confirmFlags
                            // inside processScanForOutscanPool sees it.
                            attachMaxXXWashesFlag(uniqueItemScanInfo);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("5. AFTER ATTACH MAX WASHES FLAG " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                        } else {
                            scanOk = false;
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("3. AFTER VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                        }
                    } catch (Exception ex) {
                        errorScan();
                        processException(ex);
                        scanOk = false;
                    }
                }
                if (scanOk) {
                    try {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("6. BEFORE PROCESS OUTSCAN FOR POOL " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        // pnl is sent as it is. processScanForOutscanPool throws an exception when
                        // there is no line, and the catch block here restores the line.
                        processScanForOutscanPool(false, uniqueItemScanInfo, pnl, scanOk);

                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("6. AFTER PROCESS OUTSCAN FOR POOL " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }

                    } catch (Exception ex) {
                        errorScan();
                        scanOk = false;
                        this.restorePNLAndUpdateTable();
                        ExceptionHandler.handleWithDialog(ex, res.getString("msgScan_Dialog"));
                    }
                }
                if (!scanOk) {
                    errorScan();
                    if (!se.isScanOk()) {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);

                    }
                }

                if (isScansLoggingEnabled) {
                    ExceptionHandler.addToLog(ABSUtil._getFooterForExtralogging(se.getIDCode(), beginTime));
                }
                timer.start();
            } finally {
                processing = false;
                if (!timer.isRunning()) {
                    clearIDCode();
                }
            }
        }
    }

    protected void restorePNLAndUpdateTable() {
        restorePNLFromBackup();
        // The selected view row is mapped to its model row, because the table may be sorted. If no
        // row is selected, only the backup is restored.
        int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
        if (vrow >= 0) {
            int row = this.deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
            try {
                this.deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            } catch (Exception e) {
                ExceptionHandler.handleWithDialog(e, res.getString("msgScan_Dialog"));
            }
        }

    }

    /**
     * Processes one unique-item outscan on a packing note line. fromMultiScan skips the sound, the
     * confirm pane and the null-line check. The scanOk argument is not read here.
     */
    public void processScanForOutscanPool(boolean fromMultiScan, UniqueItemScanInfo uniqueitemScan, PackingNoteLine pnLine, boolean scanOk) throws Exception {
        if (!fromMultiScan) {
            // In single-scan mode the good sound and green colours come before flag confirmation.
            // A multi-scan handles its own feedback.
            SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());
            this.headerPanel.setBackground(ABSScanSettings.COLOR_OK);
            this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
        }

        if (fromMultiScan || confirmFlags(uniqueitemScan.getFlags())) { // attach messages on flags that need confirmation

            if (!fromMultiScan && confirmFlagPane.isAccepted()) {
                // attach messages on flags with no action when accepted
                showFlags(uniqueitemScan.getFlags());
            }

            // Only a single scan is checked for a missing line. A multi-scan must always pass a
            // line that is not null.
            if (!fromMultiScan && pnLine == null) {// no packing note line available! Throw exception!
                throw new Exception(res.getString("msgPacking_Note_line"));
            }
            pnLine.setPackingNote((PackingNote) this.getCurrentObject());

            boolean statusChanged = false;
            // Status code "10" means the note has not been moved on yet. The first outscan moves
            // it to status "20", and statusChanged tells the server to change it.
            if(pnLine.getPackingNote().getStatus().getCode().equals("10")){
                // Status "20" is fetched once per form and then reused for later scans.
                if (!statusLoaded) {
                    status = (Status) (Object) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
                    statusLoaded = true;
                }
                statusChanged = true;
            }

            long prevID = pnLine.getID();
            PackingNote pn = pnLine.getPackingNote();
            long pnID = pn.getID();
            // The packing note is taken off the line before it is sent to the server. Its ID
            // travels separately as pnID.
            pnLine.setPackingNote(null);
            // A line counts as new only while it has no ID and is still flagged 'I'. This local
            // value hides the static field of the same name.
            boolean newLine = (pnLine.getID() == 0 && 'I' == pnLine.getDbFlag());

            // A multi-scan has no confirm pane. Its flags are built from the saved flag options
            // and are always treated as accepted.
            HashMap<Long, ArrayList> hm = ProxyAppServer.getInstance().getScanMgr().processOutScanOnDeliveryNote(uniqueitemScan.getId(), fromMultiScan ? makeScanFlags(uniqueitemScan.getFlags()) : this.confirmFlagPane.getScanFlags(), fromMultiScan ? true : this.confirmFlagPane.isAccepted(), srfCustomer.getSelectedCustomer().getID(), pnLine, statusChanged, pnID, true);

            long id = ScanMgrHelper.printLabelsOutscanOnDeliveryNote(hm);

            pnLine.setDbFlag('X');

            if (statusChanged) {
                this.txtStatus.setText(status.getDescription(ABSSettings.getCurrentLanguage()) == null ? null : status.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                // if the update was performed, the timestamp changed and we have to update the current object of this form with current timestamp
                try {
                    // Changing the status updates the stored packing note and so its timestamp.
                    // The form reloads that timestamp so a later save on the form does not clash
                    // with it. If the reload fails, the error is only logged.
                    PackingNote packNote = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pnID);
                    currentObject.setTimestamp(packNote.getTimestamp());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "Error refreshing packing note timestamp! ");
                }
            }

            // If the flags were rejected, the item is taken off the selected line again. A line
            // that was new just now is left alone.
            if (!fromMultiScan && !confirmFlagPane.isAccepted()) {
                if (!newLine) {
                    //only reverse last unique item added
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                    int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
                    if (vrow >= 0) {
                        int row = this.deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                        PackingNoteLine line = (PackingNoteLine) this.deliveryNoteLinesTable.getTableModel().getObjectAt(row);
                        this.deliveryNoteLinesTable.getTableModel().updateObject(row, line);
                    }
                }
            } else {
                // A new line is reported to scanEnd as new only for single scans.
                this.scanEnd(uniqueitemScan, newLine && !fromMultiScan ? true : false, pnLine);
            }

            // prevID of zero or less with a positive returned ID means the server created the
            // line. The selected row gets the new ID and is marked saved.
            if (prevID <= 0 && id > 0) {
                // it was a new line where we need to clear and update the last selected pn line
                int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
                if (vrow >= 0) {
                    int row = this.deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                    PackingNoteLine line = (PackingNoteLine) this.deliveryNoteLinesTable.getTableModel().getObjectAt(row);

                    line.setID(id);
                    line.setDbFlag('X');
                    this.deliveryNoteLinesTable.getTableModel().updateObject(row, line);
                }
            }
        }
    }

    /**
     * Builds the confirmed scan flags for a multi-scan, where no confirm pane asks the user. It
     * returns null when flags is null.
     */
    private ArrayList makeScanFlags(ArrayList flags) {
        if (flags == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < flags.size(); i++) {
            Flag flag = (Flag) flags.get(i);
            // Every flag must have an entry in showFlagsOptions. If it does not, indexOf returns
            // -1 and get fails.
            int iIndex = showFlagsOptions.indexOf(flag);
            FlagOptions options = showFlagsOptions.get(iIndex);
            boolean confirm = options.isConfirm();
            if (confirm) {
                // Only flags whose options need confirming go in, and they are confirmed as "Y".
                // Flags that need no confirming are left out.
                ScanFlag sf = new ScanFlag(flag, "Y");
                list.add(sf.createVO());
            }
        }
        return list;
    }

    /**
     * Finds the first line with the same product and size as the scanned item and selects it in
     * the view. The model index is turned into a view index before it is selected, because the
     * table may be sorted.
     */
    public boolean existsItemAndSelect(UniqueItemScanInfo uniqueitemScan) {
        boolean existItem = false;
        ArrayList lines = deliveryNoteLinesTable.getTableModel().getDataArray();
        if (lines != null && lines.size() > 0) {
            PackingNoteLine row = null;
            for (int i = 0; i < lines.size(); i++) {
                row = (PackingNoteLine) this.deliveryNoteLinesTable.getTableModel().getObjectAt(i);
                if (row.getProduct().getID() == uniqueitemScan.getProductID()
                        && row.getSizeDefinition().getID() == uniqueitemScan.getSizeID()) {
                    existItem = true;
                    i = this.deliveryNoteLinesTable.getTable().convertModelRowToViewRow(i);
                    this.deliveryNoteLinesTable.getTable().setRowSelectionInterval(i, i);
                    return existItem;
                }
            }
        }
        return existItem;
    }
    
}
