/*
 * Hosts a MultiRead scanning component inside a modal dialog whose buttons, title and closing
 * rules depend on the integer screen type it was opened with. The constructor reads two server
 * settings, builds the print and close buttons, then creates an anonymous MultiRead subclass whose
 * overrides call back into this dialog for button state, assign handling and closing. Every
 * closing path goes through actionClose, which hides the dialog, destroys the MultiRead and
 * reopens the parent form's COM ports. The shouldCleanUpParentDialog flag records, for the caller,
 * whether the parent screen should be cleared after the dialog returns.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.bl.scan.UniqueItemScanInfoMultiRead;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JScanButton;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class MultiReadScanDialog extends JDialog {
    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

    protected final int parentScreenType;
    private JPanel parentPanel;
    private JABSFaddingLabel titleInscanMultiReadScanner;
    protected transient MultiRead multiRead;
    protected JScanButton btnPrintProcessNote;
    protected JScanButton btnClose;
    protected int allowOverDelivMultiRead;
    private boolean settingConfirmAssignMultiread;
    private boolean shouldCleanUpParentDialog;
    private MultiReadShipmentAdjustmentsDialog multiReadShipmentAdjustementsDialog;


    /**
     * Always uses screen type 2 and shows the dialog from inside the constructor; because
     * showDialog makes it modal, construction does not return until the dialog is hidden. The
     * inscan date must be set before showDialog so that scans registered while the dialog is open
     * carry it.
     */
    public MultiReadScanDialog(Frame f, JPanel parentPanel, CountInfo countInfo, Date inscanDate) {
        this(f, parentPanel, countInfo, 2);
        multiRead.setInscanDate(inscanDate);
        showDialog(f);
    }

    public MultiReadScanDialog(Frame f, JPanel parentPanel, CountInfo countInfo) {
        this(f, parentPanel, countInfo, 2);
        showDialog(f);
    }

    /**
     * Unlike the two constructors above, this one and the next do not show the dialog, so the
     * caller must call showDialog afterwards.
     */
    public MultiReadScanDialog(Frame f, JPanel parentPanel, CountInfo countInfo, int screenType) {
        this(f, parentPanel, countInfo, screenType, true);
    }

    public MultiReadScanDialog(Frame f, JPanel parentPanel, CountInfo countInfo, int screenType, boolean openComPorts) {
        super(f);
        this.parentScreenType = screenType;
        this.parentPanel = parentPanel;
        // Both buttons are created before multiRead because the overrides below read
        // btnPrintProcessNote and btnClose.
        this.btnPrintProcessNote = new JScanButton(KeyEvent.VK_F8, res.getString("lblPrint"), new PrintProcessAction());
        this.btnPrintProcessNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deliverynote.gif"));
        this.btnPrintProcessNote.setEnabled(false);
        this.btnClose = new JScanButton(KeyEvent.VK_F10, res.getString("Close"), new CloseAction());
        this.btnClose.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/close.gif"));
        this.btnClose.setFocusable(false);

        ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
        setIconImage(iconlogo.getImage());

        try{
            // If the setting cannot be read, the error is handled and the field keeps its default
            // of 0, so the over-delivery check in actionPerformedAssign, which needs the value 2,
            // stays off.
            allowOverDelivMultiRead = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWOVERDELIVMULTIREAD");
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }

        settingConfirmAssignMultiread = false;
        try {
            // A failed lookup silently falls back to false, so only MultiRead's own confirm flag
            // can then require confirmation.
            settingConfirmAssignMultiread = ProxyAppServer.getInstance().getBooleanSettingValue("CONFIRMASSIGNMULTIREAD");
        } catch(Exception e) {
            settingConfirmAssignMultiread = false;
        }

        this.multiRead = new MultiRead(this, screenType, openComPorts) {
            @Override
            public int registerScannedTags(int screenType, List<String> IDCodes,
                                           long multiReadScanBatchID, int subBatchNumber,
                                           int operationOnIDCodes, boolean isContainer) throws Exception {
                HashMap<String,String> params = new HashMap<String,String>();
                // The inscan date travels to the server as a string holding its long value under
                // the INSCANDATE key, alongside the batch, sub-batch and operation arguments.
                params.put("INSCANDATE", String.valueOf(ABSUtil.fromDateToLong(getInscanDate())));
                return ProxyAppServer.getInstance().getScanMgr().
                        registerScannedTagsForMultiRead(screenType, IDCodes, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params, isContainer, shouldDisplayVirtualBundles());
            }
            @Override
            protected ArrayList<JScanButton> getAddtitionalButtons() {
                ArrayList<JScanButton> addBtns = new ArrayList<JScanButton>();
                addBtns.add(btnPrintProcessNote); addBtns.add(btnClose);
                return addBtns;
            }
            @Override
            protected void disableButtonsWhenReading() {
                super.disableButtonsWhenReading();
                if(btnClose != null) btnClose.setEnabled(false);
                if(btnPrintProcessNote != null) btnPrintProcessNote.setEnabled(false);
            }
            @Override
            protected void enableButtonsWhenDone() {
                super.enableButtonsWhenDone();
                // shouldEnablePrintButton returns false in this class, so this branch only enables
                // printing when a subclass overrides it.
                if(btnPrintProcessNote != null && shouldEnablePrintButton())
                    btnPrintProcessNote.setEnabled(true);
                if((parentScreenType == 6 || 
                		parentScreenType == 8 ||
                		parentScreenType == 7) && btnClose != null) {
                    btnClose.setEnabled(true);
                }
            }
            @Override
            protected void enableButtonsAfterProcessing() {
                super.enableButtonsAfterProcessing();
                // Printing is enabled after processing only for screen types 3 and 15 and only
                // while currentTransition is 0; any other screen type leaves it as it was.
                if(btnPrintProcessNote != null && (parentScreenType == 3 || parentScreenType == 15 ) && currentTransition.get() == 0)
                    btnPrintProcessNote.setEnabled(true);
                if(btnClose != null) {
                    // For every screen type other than 3 and 15 the close button is always
                    // re-enabled; types 3 and 15 re-enable it only for transition 0 or 3.
                    if(parentScreenType != 3 && parentScreenType != 15 )
                        btnClose.setEnabled(true);
                    else {                                                                  //outscan
                        if (currentTransition.get() == 0 ||
                                currentTransition.get() == 3)
                            btnClose.setEnabled(true);
                    }
                }
            }

            @Override
            public void actionPerformedAssign() {
                // When this guard fires, for example with screen type 3, the setting at 2 and a
                // line with balance 2 against 10 ordered, the assign in super is skipped but the
                // dialog still runs its closing steps and closes.
                if((parentScreenType == 3 ) && allowOverDelivMultiRead == 2 && !isCheckOverDeliveriesOK()) {
                    multiRead.actionBeforeClosingWithAssign();
                    MultiReadScanDialog.this.actionClose();
                    return;
                }

                super.actionPerformedAssign();
                multiRead.actionBeforeClosingWithAssign();
                MultiReadScanDialog.this.actionClose();

                if ( parentScreenType == 15) {
                    // Any adjustments dialog left from an earlier assign is disposed before a new
                    // one replaces it.
                    if (multiReadShipmentAdjustementsDialog != null)
                        multiReadShipmentAdjustementsDialog.dispose();
                    // The bulk packing note is preferred; without one, the first note from the
                    // container's full list is used.
                    PackingNote packingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote();
                    if (packingNote == null)
                        packingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes().get(0);
                    multiReadShipmentAdjustementsDialog = new MultiReadShipmentAdjustmentsDialog(packingNote,
                            PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes());
                    multiReadShipmentAdjustementsDialog.showDialog();
                    // Overwrites the cleanup flag with the adjustments dialog's answer, so it can
                    // be set to false even if it was true before.
                    shouldCleanUpParentDialog = multiReadShipmentAdjustementsDialog.isShouldClearMainScreen();
                }
            }

            @Override
            public boolean getSizeAccordingToScreenResolution() {
                    return false;
            }

            @Override
            protected void actionPerformedCancel() {
                // For screen type 15, cancel closes the dialog directly instead of running
                // MultiRead's own cancel handling.
                if ( parentScreenType == 15)
                    MultiReadScanDialog.this.actionClose();
                else
                    super.actionPerformedCancel();
            }

            @Override
            public void assignMultiReadShipment(){
                super.actionPerformedAssign();
                multiRead.actionBeforeClosingWithAssign();
                MultiReadScanDialog.this.actionClose();
            }
        };
        // Only screen type 15 gets the function-key listener.
        if(parentScreenType == 15 )
            this.addKeyListener(new MultiReadDialogKeyListener());
        multiRead.enlargeButton(btnPrintProcessNote);
        multiRead.enlargeButton(btnClose);
        jbInit();
    }

    /**
     * Runs only when confirmation applies to this screen type and returns true otherwise. The
     * first batch line with a positive balance and a non-zero ordered quantity shows an error and
     * returns false; a line with balance 5 and 0 ordered is ignored.
     */
    public boolean isCheckOverDeliveriesOK() {
        if(isConfirmMultiReadScans(parentScreenType)) {
            ArrayList<MultiReadOutscanPoolBatchContents> dataArray = multiRead.getBatchContentsTable().getTableModel().getDataArray();
            for(MultiReadOutscanPoolBatchContents line : dataArray) {
                if(line.getBalance() > 0L && line.getQuantityOrdered() != 0L) {
                    JOptionPane.showMessageDialog(this, res.getString("msgScansExceedPackingQTY"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Confirmation is required if MultiRead asks for it, or if the CONFIRMASSIGNMULTIREAD setting
     * is on and the screen type is 6 or 8.
     */
    public boolean isConfirmMultiReadScans(int screenType) {
        return multiRead.isConfirmMultiReadScans() ||
                (settingConfirmAssignMultiread && isAssignScreen(screenType));
    }

    private boolean isAssignScreen(int screenType) {
        if(screenType == 6)
            return true;
        else if(screenType == 8)
            return true;
        else
            return false;
    }

    private void jbInit() {
        String title = null;
        // A screen type not listed here, such as 4, leaves the title null for both the window and
        // the label.
        switch (parentScreenType) {
            case 1:
            case 3:
            case 15:
                title = res.getString("Outscan_Multi_Read"); break;
            case 2:
                title = res.getString("Inscan_Multi_Read"); break;
            case 6:
                title = res.getString("Direct_Issue_Pool_Multi_Read"); break;
            case 7:
                title = res.getString("Receive_items_In_Stock_PO_Multi_Read"); break;
            case 8:
                title = res.getString("Issue_Pool_Items_From_Stock_Multi_Read"); break;
            case 13:
                title = res.getString("titleOutscanBulkPutUpByRoute"); break;
            case 14:
                title = res.getString("titleIssueStockDelivery"); break;
        }

        setTitle(title);

        titleInscanMultiReadScanner = new JABSFaddingLabel();
        titleInscanMultiReadScanner.setText(title);
        titleInscanMultiReadScanner.setFont(UIManager.getFont("ABSTitleLabel.font"));
        multiRead.setTitleFaddingLabel(titleInscanMultiReadScanner);

        // MultiRead builds its panels directly into this dialog's content pane.
        multiRead.addPanelsToParentPanel(this.getContentPane());
    }

    public int getParentScreenType() {
        return this.parentScreenType;
    }

    /**
     * Empty hook that subclasses can override; this class never calls it.
     */
    protected void actionAfterValidateMultipleItemsDlg(UniqueItemScanInfoMultiRead[] items, boolean processItemsDuringValidation) {
    }

    protected void actionAfterProcessMultipleItemsDlg(UniqueItemScanInfoMultiRead[] items, boolean processItemsDuringValidation) {
    }

    /**
     * Returns the items unchanged unless a subclass overrides it.
     */
    protected UniqueItemScanInfoMultiRead[] transformCollectionDlg(UniqueItemScanInfoMultiRead[] items) {
        return items;
    }


    @Override
    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Returning before super.processWindowEvent swallows the closing event, so the dialog
            // stays open when MultiRead vetoes the close. Unlike the close button, this path does
            // not set shouldCleanUpParentDialog.
            if(!multiRead.actionBeforeClosing())
                return;
            actionClose();
        }
        super.processWindowEvent(e);
    }

    public void showDialog(Frame f) {
        pack();
        // The size set after pack wins, leaving a 100-pixel margin in each dimension; on a
        // 1920x1080 screen the dialog is 1820x980.
        setSize((int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - 100, (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 100);
        setLocationRelativeTo(f);
        // Modality is set before setVisible, so setVisible blocks the caller until actionClose
        // hides the dialog.
        setModal(true);
        setVisible(true);
    }

    public MultiRead getMultiRead() {
        return multiRead;
    }

    private class CloseAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            closeActionPerformed();
        }
    }

    private void closeActionPerformed() {
        if(!multiRead.actionBeforeClosing())
            return;
        actionClose();
        // The cleanup flag is set only after a close that MultiRead allowed, because
        // actionBeforeClosing returning false exits earlier.
        shouldCleanUpParentDialog = true;
    }

    private class PrintProcessAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) { actionPrintProcess(); }
    }

    public void actionClose() {
        // Hiding first releases the modal setVisible call in showDialog; MultiRead is then marked
        // as closed by a dialog button and destroyed.
        setVisible(false);
        multiRead.setClosedByDialogButton(true);
        multiRead.actionDestroy();
        // The parent form's COM ports are reopened only for InScanForm and OutScanForm; InScanForm
        // also refreshes its counts, and any failure is reported in an error dialog.
        if (parentPanel != null) {
            try {
                if (parentPanel instanceof InScanForm) {
                    ((InScanForm) parentPanel).IDCodeField.openComPorts();
                    ((InScanForm) parentPanel).refreshCountInfo();
                }
                else if (parentPanel instanceof OutScanForm)
                    ((OutScanForm) parentPanel).IDCodeField.openComPorts();
            } catch (Exception e) {
                ExceptionHandler.handleWithDialog(e, res.getString("Error_opening"));
            }
        }
    }

    protected boolean shouldEnablePrintButton() {
        return false;
    }

    /**
     * The base print action only marks the parent screen for cleanup; subclasses supply the
     * printing itself.
     */
    protected void actionPrintProcess() { shouldCleanUpParentDialog = true; }

    public boolean shouldCleanUpParentDialog() { return shouldCleanUpParentDialog; }

    private class  MultiReadDialogKeyListener extends KeyAdapter {
        /**
         * Keys act on release: F8 prints and F10 closes, matching the button shortcuts, and F7
         * runs MultiRead's assign through the overridden actionPerformedAssign.
         */
        public void keyReleased(KeyEvent ev){
            if(ev.getKeyCode() == KeyEvent.VK_F8)
                actionPrintProcess();
            if(ev.getKeyCode() == KeyEvent.VK_F10)
                closeActionPerformed();
            if(ev.getKeyCode() == KeyEvent.VK_F7)
                multiRead.actionPerformedAssign();
        }
    }

}
