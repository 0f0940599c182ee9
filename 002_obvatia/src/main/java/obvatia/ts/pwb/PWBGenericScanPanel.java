/*
 * Runs the scan cycle shared by the residential station screens. The constructor reads two server
 * settings, builds and lays out the controls, asks the subclass for its tool bar, loads the
 * workstation's scan counters and selectable flags, and registers as scan listener and global key
 * dispatcher. Each scan reaches scanPerformed, which calls the subclass's getURI, validateURI and
 * processURI in that order, counts the scan, shows the item, colours the panel and starts a timer.
 * The timer tick returns the screen to idle through clearIDCode. The nested F-key actions act on
 * getSelectedScanInfo, the item refused last or else the one accepted last. setInitialMode opens
 * the readers and close shuts them and saves the counters.
 */
package obvatia.ts.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.PWBException;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.scan.UniqueItem;
import obvatia.comm.BarCodeReader;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.JSortInfo;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.ts.ActionTS;
import obvatia.ts.ButtonTS;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.ts.TextFieldTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Base of the scan screens of the residential (PWB) station programs: the ID code field and its readers,
 * the message area, the fields of the item scanned last, the flags, the scan counters and the actions on
 * the scanned item (modify, flag, relabel, new label). A subclass looks the scanned code up (getURI),
 * validates it, processes it and supplies its own tool bar.
 */
public abstract class PWBGenericScanPanel extends JPanel implements IScreenTS, IScanListener, ActionListener,
        KeyEventDispatcher {

    /**
     * The generic residential texts; processException reads its messages from the separate scan
     * bundle.
     */
    private ABSResourceBundle resGeneric = ABSResourceBundle.getBundle("TSPWB_Res");

    /**
     * Sent as callingScreen to the client selection screen that generateLabel opens.
     */
    protected int screenNumber;
    protected IMainApplicationTS mainAppTS;
    protected int dialogType;
    /**
     * Sent as callingScreenMode together with the screen number.
     */
    private int mode;
    private String title;
    /**
     * Built once in the constructor and returned by getToolBar.
     */
    private Box toolBar;
    /**
     * Fixed at construction and handed to the ID code field in initControls; no setter changes it
     * later.
     */
    private boolean communicationTCPIP;

    protected JPanel contentPanel;
    protected JPanel IDCodePanel;
    protected JPanel innerPanel;
    protected JIDCodeLabel IDCodeLabel;
    protected JIDCodeField IDCodeField;
    /** the component that takes the typed input (the ID code field) */
    protected JComponent inputField;
    /** processes the ID code typed in the field; disabled, the field takes no input */
    protected AbstractAction actionIDCode;
    protected JTextPane txtMessageArea;
    protected JABSFaddingLabel msgAreaPanel;
    protected JABSFaddingLabel titlePreviousScan;

    protected JLabel lblCustomer;
    protected JABSRedisplayCustomer txtCustomer2;
    protected ButtonTS btnInstructions;
    protected JLabel lblClient;
    protected JABSRedisplayField txtClient;
    protected JLabel lblProduct;
    protected JABSRedisplayField txtProduct;
    protected JLabel lblSize;
    protected JABSRedisplayField txtSize;
    protected JLabel lblFinishingMethod;
    protected JABSRedisplayField txtFinishingMethod;
    protected JLabel lblStatus;
    protected JABSRedisplayField txtStatus;
    protected JLabel lblLastStay;
    protected JABSRedisplayField txtLastStay;
    protected JLabel lblSince;
    protected JABSRedisplayField txtSince;
    protected JLabel lblBatchTotal;
    protected TextFieldTS txtBatchTotal;
    protected JLabel lblDayTotal;
    protected TextFieldTS txtDayTotal;
    protected ButtonTS btnResetCounters;
    protected JSortInfo txtWashingProcess;

    /**
     * Null when the constructor was told not to load counters; counting, resetting and saving then
     * do nothing.
     */
    protected CountInfo countInfo;
    /**
     * When false, accepted scans are not added to the counters.
     */
    protected boolean countScans = true;
    /** module CARBUS of the plant */
    protected boolean hasCarbus;

    /**
     * The last item that passed validateURI; a later failed scan does not clear it.
     */
    protected URIScanInfo uniqueItemScanInfo;
    /** the item of the last scan that the server refused (its fields are shown) */
    protected URIScanInfo rejectedUniqueItemScanInfo;
    /** the last scan was refused because the item was already scanned out */
    protected boolean itemAlreadyScannedOut;
    /** the last scan was not processed (error, or its flags were not accepted) */
    protected boolean scanNotProcessed;
    /**
     * Null when loading failed; handed to the put-flag dialog when that dialog is first created.
     */
    protected ArrayList selectableFlags;

    /**
     * Code of the last accepted scan or of the last refused scan that carried an item. It is
     * compared case-insensitively to detect a rescan of the refused item and is shown in the
     * previous-scan title.
     */
    protected String prevIDCode;
    /**
     * The ID code panel's background right after layout; clearIDCode restores it after the green
     * or red result colour.
     */
    protected Color savColor;
    /**
     * Fires after scanMessageTime milliseconds; actionPerformed stops it on the first tick, so it
     * acts once per start.
     */
    protected Timer timer;
    /**
     * In milliseconds; 800 when the setting cannot be read.
     */
    protected int scanMessageTime;
    /**
     * True only while scanPerformed runs, so a timer tick in that window does not clear the screen
     * mid-scan.
     */
    protected boolean processing = false;

    /**
     * Created by ActionPutFlag on first use and reused afterwards.
     */
    protected DialogPutFlag dlgPutFlag;
    /**
     * Static, so one product dialog is shared by all scan screens and their actions; it is created
     * on first use with the parent frame of whichever screen asks first.
     */
    protected static DialogAssignProduct dlgAssignProduct;
    /**
     * Read from CHARGERESIDENTIALLABELS, default 1; setGenLabel asks about invoicing only for 3 or
     * 5.
     */
    private int chargeResidentialLabels;

    /**
     * @param dialogType scan dialog type of the screen
     * @param parentTS the station frame
     * @param loadCountInfo whether the scan counters of the workstation for the dialog type are read
     */
    public PWBGenericScanPanel(int dialogType, MainApplicationTS1 parentTS, boolean loadCountInfo) throws Exception {
        // Without the TCP/IP flag, the ID codes come from the serial readers.
        this(dialogType, parentTS, loadCountInfo, false);
    }

    /**
     * @param communicationTCPIP whether the ID codes come over TCP/IP instead of the serial readers
     */
    public PWBGenericScanPanel(int dialogType, MainApplicationTS1 parentTS, boolean loadCountInfo,
            boolean communicationTCPIP) throws Exception {
        super();
        this.dialogType = dialogType;
        this.mainAppTS = parentTS;
        this.communicationTCPIP = communicationTCPIP;
        // Must run before the timer is created below, because the timer takes scanMessageTime as
        // its delay.
        readSystemSettings();
        initControls();
        layoutControls();
        // initControls, layoutControls and createToolBar run inside this constructor, before a
        // subclass's own field initialisers. Overrides must not rely on subclass fields set at
        // their declaration.
        toolBar = createToolBar();
        if (loadCountInfo) {
            // The counters are selected by this workstation's ID and the dialog type.
            countInfo = ProxyAppServer.getInstance().getConfigurationMgr().getCountInfo(
                    ABSSettings.getWorkstationSettings().getID(), dialogType);
            // a count of an earlier day starts again today
            if (ABSUtil.compareSQLDates(countInfo.getCountDate(), new java.sql.Date(System.currentTimeMillis())) != 0) {
                // Example: counters saved on an earlier day with batch 12 and day 140 become
                // today's date with 0 and 0. Any non-zero comparison resets, so a stored date
                // after today resets too.
                countInfo.setCountDate(new java.sql.Date(System.currentTimeMillis()));
                countInfo.setBatchTotal(0);
                countInfo.setDayTotal(0);
            }
        }
        // The panel receives every scan of the field through scanPerformed.
        IDCodeField.addScanListener(this);
        prevIDCode = "";
        // Read after layout, so it is the default background the panel returns to.
        savColor = IDCodePanel.getBackground();
        txtMessageArea.setBackground(savColor);
        // The panel itself handles the tick in actionPerformed.
        timer = new Timer(scanMessageTime, this);
        try {
            // If loading fails, the flags are null and the screen still works; the put-flag dialog
            // then gets null.
            selectableFlags = ProxyAppServer.getInstance().getGarmentMgr().getAllSelectableFlagsForDialog(
                    (short) 4, UniqueItem.getDialogCodeForScanType(dialogType), true, false);
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            selectableFlags = null;
        }
        // Registered with the global focus manager, so dispatchKeyEvent sees every key event of
        // the application while registered.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        ABSSettings.enableEnterOnOptionPane(false);
    }

    private void readSystemSettings() {
        try {
            // Missing or unreadable settings are only logged and replaced by defaults, so
            // construction never fails on them.
            scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error");
            scanMessageTime = 800;
        }
        try {
            chargeResidentialLabels = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGERESIDENTIALLABELS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error");
            chargeResidentialLabels = 1;
        }
    }

    //**************************************
    //  ABSTRACT METHODS
    //**************************************

    /**
     * Looks the scanned code up.
     */
    protected abstract URIScanInfo getURI(String IDCode) throws Exception;

    /**
     * @return false when the scanned item may not be processed
     */
    protected abstract boolean validateURI(URIScanInfo uri) throws Exception;

    /**
     * Processes the scanned item once its flags are confirmed.
     */
    protected abstract void processURI(URIScanInfo uri, boolean accepted, ArrayList flags, boolean updateLabel)
            throws Exception;

    /**
     * The screen's own buttons, shown at the bottom of the frame.
     */
    protected abstract Box createToolBar();

    //**************************************
    //  CONTROLS
    //**************************************

    protected void initControls() {
        contentPanel = new JPanel();
        IDCodeLabel = new JIDCodeLabel();
        // The anonymous subclass lets a screen choose per reader whether its scans reach it,
        // through shouldAddScanListenerToReader.
        IDCodeField = new JIDCodeField(communicationTCPIP, false) {
            protected boolean shouldAddScanListener(BarCodeReader reader) {
                return shouldAddScanListenerToReader(reader);
            }
        };
        IDCodeField.setUniqueIdConfigurations(PWBSettings.uiConfigurations);
        IDCodeField.setEditable(true);
        // Subclasses that read inputField get the ID code field.
        inputField = IDCodeField;
        // Does nothing itself; only its enabled state matters, copied onto the field by the
        // listener below.
        actionIDCode = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // the field itself turns the typed code into a scan
            }
        };
        // Disabling the action disables the field, so a subclass blocks typed input by switching
        // actionIDCode off.
        actionIDCode.addPropertyChangeListener(evt -> {
            if ("enabled".equals(evt.getPropertyName())) {
                IDCodeField.setEnabled(actionIDCode.isEnabled());
            }
        });

        innerPanel = new JPanel();
        innerPanel.setOpaque(false);
        innerPanel.add(IDCodeLabel);
        innerPanel.add(IDCodeField);

        IDCodePanel = new JPanel();
        IDCodePanel.setLayout(new BorderLayout());
        IDCodePanel.add(innerPanel, BorderLayout.WEST);

        txtMessageArea = new JTextPane();
        txtMessageArea.setEditable(false);
        txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);
        // The attribute set starts from the pane's current character attributes, so only
        // alignment, weight, font and spacing change.
        SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
        StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
        StyleConstants.setBold(set, true);
        StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
        StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
        StyleConstants.setSpaceAbove(set, 10);
        // Applied to paragraph attributes so every message, set later with setText, is centred and
        // bold.
        txtMessageArea.setParagraphAttributes(set, true);

        titlePreviousScan = new JABSFaddingLabel();
        titlePreviousScan.setText(resGeneric.getString("titlePreviousScan"));

        lblCustomer = new JLabel(resGeneric.getString("lblCustomer"));
        // The customer field gets the station frame when mainAppTS is a Frame, otherwise null,
        // plus the dialog code of this scan type.
        txtCustomer2 = new JABSRedisplayCustomer(mainAppTS instanceof Frame ? (Frame) mainAppTS : null,
                UniqueItem.getDialogCodeForScanType(dialogType));
        btnInstructions = new ButtonTS();
        btnInstructions.setText(resGeneric.getString("btnInstructions"));
        // Enabled only by actionIDCodeScanned, when the customer field shows the user-info colour.
        btnInstructions.setEnabled(false);
        lblClient = new JLabel(resGeneric.getString("lblClient"));
        txtClient = new JABSRedisplayField();
        lblProduct = new JLabel(resGeneric.getString("lblProduct"));
        txtProduct = new JABSRedisplayField();
        lblSize = new JLabel(resGeneric.getString("lblSize"));
        txtSize = new JABSRedisplayField();
        lblFinishingMethod = new JLabel(resGeneric.getString("lblFinishingMethod"));
        txtFinishingMethod = new JABSRedisplayField();
        lblStatus = new JLabel(resGeneric.getString("lblStatus"));
        txtStatus = new JABSRedisplayField();
        lblLastStay = new JLabel(resGeneric.getString("lblLastStay"));
        txtLastStay = new JABSRedisplayField();
        lblSince = new JLabel(resGeneric.getString("lblSince"));
        txtSince = new JABSRedisplayField();
        lblBatchTotal = new JLabel(resGeneric.getString("lblBatchTotal"));
        txtBatchTotal = new TextFieldTS();
        // Both counter fields are display only.
        txtBatchTotal.setEnabled(false);
        lblDayTotal = new JLabel(resGeneric.getString("lblDayTotal"));
        txtDayTotal = new TextFieldTS();
        txtDayTotal.setEnabled(false);
        btnResetCounters = new ButtonTS();
        btnResetCounters.setText(resGeneric.getString("btnResetCounters"));
        btnResetCounters.setPreferredSize(new Dimension(105, 40));
        btnResetCounters.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetCounters();
            }
        });
        txtWashingProcess = new JSortInfo();
    }

    protected void layoutControls() {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(IDCodePanel, BorderLayout.CENTER);
        // Subclasses place an extra component to the right of the ID code by overriding
        // getComponentNextToIdCode.
        Component rightComponent = getComponentNextToIdCode();
        if (rightComponent != null) {
            headerPanel.add(rightComponent, BorderLayout.EAST);
        }

        msgAreaPanel = new JABSFaddingLabel();
        // Minimum, maximum and preferred height are all 65, so the message area keeps one height
        // however long the message is.
        msgAreaPanel.setMinimumSize(new Dimension(10, 65));
        msgAreaPanel.setMaximumSize(new Dimension(5000, 65));
        msgAreaPanel.setPreferredSize(new Dimension(700, 65));
        msgAreaPanel.setLayout(new BorderLayout());
        msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.NORTH);
        msgAreaPanel.add(txtMessageArea, BorderLayout.CENTER);
        msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(new BorderLayout());
        footerPanel.add(msgAreaPanel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * @return a component shown to the right of the ID code; null for none
     */
    protected Component getComponentNextToIdCode() {
        return null;
    }

    /**
     * @return whether the scans of the reader reach this screen
     */
    protected boolean shouldAddScanListenerToReader(BarCodeReader reader) {
        return true;
    }

    //**************************************
    //  SCANNING
    //**************************************

    /**
     * Looks the code up, validates it, confirms its flags and processes it; then shows the result.
     */
    public void scanPerformed(ScanEvent se) {
        // Scans from the readers do not ask for a label update; only setGenLabel passes true.
        scanPerformed(se, false);
    }

    public void scanPerformed(ScanEvent se, boolean updateLabel) {
        URIScanInfo uisi = null;
        boolean display = false;
        // Both flags are reset per scan, so a subclass reading them after processing sees only
        // this scan.
        scanNotProcessed = false;
        itemAlreadyScannedOut = false;
        try {
            txtMessageArea.setText("");
            // Set before any work, so a timer left running from the previous scan cannot clear the
            // field during this one.
            processing = true;
            scanStart();
            // With the field not editable, dispatchKeyEvent also swallows Enter until clearIDCode
            // makes it editable again.
            IDCodeField.setEditable(false);
            if (PWBSettings.messageFlagPane != null) {
                PWBSettings.messageFlagPane.setVisible(false);
            }
            // A reader error skips the lookup and goes straight to the error branch, which shows
            // the event's own message.
            boolean scanOk = se.isScanOk();
            if (scanOk) {
                try {
                    // the item refused last and scanned again counts as a rescan of it
                    if (rejectedUniqueItemScanInfo != null && prevIDCode != null
                            && prevIDCode.equalsIgnoreCase(se.getIDCode())) {
                        rejectedUniqueItemScanInfo.setRescanned(true);
                    } else {
                        // Any other code forgets the refused item, so the actions fall back to the
                        // last accepted one.
                        rejectedUniqueItemScanInfo = null;
                    }
                    // getURI and validateURI may throw; a PWBException that carries an item gets
                    // special handling below.
                    uisi = getURI(se.getIDCode());
                    if (validateURI(uisi)) {
                        uniqueItemScanInfo = uisi;
                        // Counted before processURI, so a scan whose flags are then refused or
                        // whose processing fails still counts.
                        if (countScans && countInfo != null) {
                            countInfo.setBatchTotal(countInfo.getBatchTotal() + 1);
                            countInfo.setDayTotal(countInfo.getDayTotal() + 1);
                        }
                        actionIDCodeScanned(uniqueItemScanInfo);
                    } else {
                        // A refusal by validateURI clears the fields in the error branch;
                        // subclasses set their own message.
                        scanOk = false;
                    }
                } catch (PWBException e) {
                    // the item was found but refused: its fields are shown and the actions act on it
                    if (e.getURIScanInfo() != null) {
                        // The title gets the code before this one, then this code becomes
                        // prevIDCode, so scanning it again is seen as a rescan.
                        titlePreviousScan.setText(resGeneric.getString("titlePreviousScan") + " " + prevIDCode);
                        prevIDCode = se.getIDCode();
                        rejectedUniqueItemScanInfo = e.getURIScanInfo();
                        // Set whenever the exception carries an item, whatever the server's
                        // reason.
                        itemAlreadyScannedOut = true;
                        actionIDCodeScanned(e.getURIScanInfo());
                        if (e.getURIScanInfo().getFlags() != null) {
                            PWBSettings.showAllFlags((Frame) getTSParent(), e.getURIScanInfo().getFlags());
                        }
                        // display keeps the refused item's fields on screen; the error branch then
                        // skips clearAllFields.
                        display = true;
                    }
                    // processException here always returns true. An override returning false ends
                    // the scan at once without starting the timer, so the finally block clears the
                    // field right away.
                    if (!processException(e, se)) {
                        return;
                    }
                    scanOk = false;
                } catch (Exception ex) {
                    if (!processException(ex, se)) {
                        return;
                    }
                    scanOk = false;
                }
            }

            if (scanOk) {
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound(false));
                IDCodePanel.setBackground(ABSScanSettings.COLOR_OK);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                // Same previous-scan bookkeeping as for a refused item, and the new code is also
                // kept in PWBSettings.lastIDCode.
                titlePreviousScan.setText(resGeneric.getString("titlePreviousScan") + " " + prevIDCode);
                prevIDCode = se.getIDCode();
                PWBSettings.lastIDCode = prevIDCode;
                ArrayList flags = uniqueItemScanInfo.getFlags();
                // When confirmFlags returns false, neither branch runs: processURI is not called
                // and the panel keeps the good colour.
                if (PWBSettings.confirmFlags((Frame) getTSParent(), flags)) {
                    try {
                        // Processed when there are no flags, no confirm pane, or the pane was
                        // accepted. processURI gets the pane's scan flags only when both the flags
                        // and the pane exist, otherwise null.
                        if (flags == null || PWBSettings.confirmFlagPane == null || PWBSettings.confirmFlagPane.isAccepted()) {
                            PWBSettings.showNotConfirmedFlags((Frame) getTSParent(), flags);
                            processURI(uisi, true,
                                    flags == null || PWBSettings.confirmFlagPane == null ? null : PWBSettings.confirmFlagPane.getScanFlags(),
                                    updateLabel);
                        } else {
                            // Flags not accepted: the item is counted and shown but not processed,
                            // and the panel turns red.
                            scanNotProcessed = true;
                            SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                            IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                        }
                    } catch (Exception ex) {
                        // processException writes the message; its return value is ignored here
                        // because the error colour and sound follow anyway.
                        scanNotProcessed = true;
                        processException(ex, se);
                        SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                        IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                        txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                }
            } else {
                scanNotProcessed = true;
                if (!display) {
                    // Fields are cleared unless a refused item's fields are being shown.
                    clearAllFields(this);
                }
                // Hook for subclasses to disable their tool bar after a failed scan.
                disableBottomToolBar();
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                // Only a reader error overwrites the message; lookup and validation errors keep
                // the text processException set.
                if (!se.isScanOk()) {
                    txtMessageArea.setText(se.getErrorMessage());
                }
            }
            // Started on every path that reaches here; the finally block then sees it running and
            // leaves the result on screen until the tick.
            timer.start();
        } finally {
            processing = false;
            // Only when the timer is not running, i.e. after an early return, is the field cleared
            // at once.
            if (!timer.isRunning()) {
                clearIDCode();
            }
        }
    }

    /**
     * Shows the fields of the scanned item.
     */
    protected void actionIDCodeScanned(URIScanInfo uri) {
        if (uri == null) {
            return;
        }
        // The customer field works on a Customer built from the scan info alone: ID, number and
        // name.
        Customer customer = new Customer(uri.getCustomerID());
        customer.setNumber(uri.getCustomerNumber());
        customer.setName(uri.getCustomerName());
        txtCustomer2.setCustomer(customer, true);
        // Compares by identity with the user-info colour that setCustomer may have given the
        // field.
        btnInstructions.setEnabled(txtCustomer2.getBackground() == ABSSettings.COLOR_USERINFO);
        txtCustomer2.setText(String.valueOf(uri.getCustomerNumber()), uri.getCustomerName());
        txtClient.setText(String.valueOf(uri.getClientNumber()), uri.getClientName());
        txtProduct.setText(uri.getProductCode(), uri.getProductDescription());
        txtSize.setText(uri.getSizeDescription());
        txtFinishingMethod.setText(uri.getFinishingMethodCode(), uri.getFinishingMethodDescr());
        txtStatus.setText(uri.getStatusDescription());
        txtLastStay.setText(uri.getStayDescription());
        // An item without a stay change date shows empty text.
        txtSince.setText(uri.getStayChangeDate() == null ? "" : String.valueOf(uri.getStayChangeDate()));
    }

    /**
     * Shows the product dialog for an item without a product and gives the item the choice.
     *
     * @return false when the user cancelled or the server refused it
     */
    public boolean assignItem(URIScanInfo uri) {
        // Created lazily and shared through the static field.
        if (dlgAssignProduct == null) {
            dlgAssignProduct = new DialogAssignProduct((Frame) getTSParent());
        }
        Customer cust = new Customer(uri.getCustomerID());
        cust.setNumber(uri.getCustomerNumber());
        cust.setName(uri.getCustomerName());
        Client c = new Client(uri.getClientID());
        c.setClientNumber(uri.getClientNumber());
        c.setName(uri.getClientName());
        c.setCustomer(cust);
        // The code in the field is the label being assigned; no item info is passed in assign
        // mode.
        dlgAssignProduct.showDialog(IDCodeField.getText(), cust, c, null, DialogAssignProduct.MODE_ASSIGN);
        if (!dlgAssignProduct.isOkPressed()) {
            return false;
        }
        // The final result is whatever PWBSettings.assignProduct returns for the dialog's choices.
        return PWBSettings.assignProduct(IDCodeField.getText(), uri, dlgAssignProduct.getProduct(),
                dlgAssignProduct.getSizeDefinition(), dlgAssignProduct.getFinishingMethod(),
                dlgAssignProduct.getWashingProcess(), dlgAssignProduct.getColor());
    }

    protected void scanStart() {
    }

    protected void scanEnd() {
    }

    /**
     * Called after a failed scan.
     */
    protected void disableBottomToolBar() {
    }

    protected boolean processException(Throwable thr, ScanEvent se) {
        // Messages come from the scan bundle: not found, then remote error, then the server's own
        // message, else the exception text or its toString.
        ABSResourceBundle res = ABSResourceBundle.getBundle("Scan_Res");
        if (thr instanceof NoDataFoundException) {
            txtMessageArea.setText(res.getString("txtMessageArea_Text"));
        } else if (thr instanceof RemoteException) {
            txtMessageArea.setText(res.getString("txtMessageArea_Text1"));
        } else if (thr instanceof ServerArchipelException) {
            txtMessageArea.setText(((ServerArchipelException) thr).getMessage());
        } else {
            txtMessageArea.setText(thr.getMessage() != null ? thr.getMessage() : thr.toString());
        }
        // Every exception is logged as well; the method always returns true here.
        ExceptionHandler.handleWithLogOnly(thr, "Scan Dialog ");
        return true;
    }

    /**
     * Restores the idle state: the field editable and empty, the default colours and the focus on it.
     */
    protected void clearIDCode() {
        // Editable first, so the Enter filter in dispatchKeyEvent stops swallowing Enter.
        IDCodeField.setEditable(true);
        IDCodePanel.setBackground(savColor);
        txtMessageArea.setBackground(savColor);
        IDCodeField.setText("");
        // scanEnd runs after the field is empty, as the subclass hook for the end of a scan.
        scanEnd();
        // The frame takes focus before the field so the field's request is honoured in the active
        // window.
        if (mainAppTS instanceof Frame) {
            ((Frame) mainAppTS).requestFocus();
        }
        IDCodeField.requestFocus();
    }

    protected void clearAllFields(JPanel panel) {
        // Walks nested panels depth first. Sort info fields are cleared only when they allow it,
        // and redisplay fields are always cleared.
        Component[] controls = panel.getComponents();
        for (int i = 0; i < controls.length; i++) {
            Component component = controls[i];
            if (component instanceof JSortInfo) {
                if (((JSortInfo) component).isCanBeCleared()) {
                    ((JSortInfo) component).clearField();
                }
            } else if (component instanceof JPanel) {
                clearAllFields((JPanel) component);
            }
            if (component instanceof JABSRedisplayField) {
                ((JABSRedisplayField) component).clearField();
            }
        }
    }

    public void selectNextField() {
        IDCodeField.requestFocus();
    }

    public void setEditable(boolean editable) {
        IDCodeField.setEditable(editable);
    }

    public void addScanListener() {
        IDCodeField.addScanListener(this);
    }

    public void removeScanListener() {
        IDCodeField.removeScanListener(this);
    }

    public void setCountScans(boolean countScans) {
        this.countScans = countScans;
    }

    /**
     * Sets both scan counters back to 0 and saves them.
     */
    protected void resetCounters() {
        if (countInfo == null) {
            return;
        }
        countInfo.setBatchTotal(0);
        countInfo.setDayTotal(0);
        // Saved before the fields are updated, so a failed save is only logged and the display
        // still shows 0.
        saveCountInfo();
        txtBatchTotal.setText(String.valueOf(countInfo.getBatchTotal()));
        txtDayTotal.setText(String.valueOf(countInfo.getDayTotal()));
        IDCodeField.requestFocus();
    }

    private void saveCountInfo() {
        if (countInfo == null) {
            return;
        }
        try {
            ProxyAppServer.getInstance().getConfigurationMgr().updateCountInfo(countInfo);
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot save count info !");
        }
    }

    //**************************************
    //  LABELS
    //**************************************

    /**
     * Opens the client selection; the client chosen comes back through setGenLabel.
     */
    protected void generateLabel() {
        HashMap params = new HashMap();
        // The client selection screen gets the calling screen and its mode, and, when known, a
        // customer number to start from.
        params.put("callingScreen", screenNumber);
        params.put("callingScreenMode", getMode());
        // The last accepted item's customer wins when its number is above 0; otherwise the
        // customer in PWBSettings is used, and with neither none is sent.
        if (uniqueItemScanInfo != null && uniqueItemScanInfo.getCustomerNumber() > 0) {
            params.put("customerNumber", uniqueItemScanInfo.getCustomerNumber());
        } else if (PWBSettings.customer != null) {
            params.put("customerNumber", PWBSettings.customer.getNumber());
        }
        getTSParent().showScreen(2, 4, params);
    }

    /**
     * Generates and prints a new label for PWBSettings.client and scans it.
     */
    public void setGenLabel(boolean generate) {
        // Called with false, or without a client in PWBSettings, nothing happens.
        if (!generate || PWBSettings.client == null) {
            return;
        }
        if (dlgAssignProduct == null) {
            dlgAssignProduct = new DialogAssignProduct((Frame) getTSParent());
        }
        // New label mode passes no code and no item, only the customer and client.
        dlgAssignProduct.showDialog(null, PWBSettings.client.getCustomer(), PWBSettings.client, null, DialogAssignProduct.MODE_NEW_LABEL);
        if (!dlgAssignProduct.isOkPressed()) {
            return;
        }
        try {
            boolean userSaysToInvoice = false;
            // The server is asked about free labels only when the setting is 3 or 5.
            if ((chargeResidentialLabels == 3 || chargeResidentialLabels == 5)
                    && !ProxyAppServer.getInstance().getPWBMgr().existsFreeChargeLabels(PWBSettings.client.getID())) {
                int answer = OptionPaneTS.showOptionsDialog(this, resGeneric.getString("txtLabelsInvoiced"),
                        resGeneric.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                // Answer 0, the first option, counts as yes; any other answer or closing the
                // question means no.
                userSaysToInvoice = (answer == 0);
            }
            // -1 is sent for no washing process, no colour, no label printer and no client
            // delivery note.
            long wpID = dlgAssignProduct.getWashingProcess() == null ? -1 : dlgAssignProduct.getWashingProcess().getID();
            long colorID = dlgAssignProduct.getColor() == null ? -1 : dlgAssignProduct.getColor().getID();
            ArrayList IDCodeAndPrintQueue = ProxyAppServer.getInstance().getPWBMgr().generateLabel(
                    PWBSettings.labelPrinter != null ? PWBSettings.labelPrinter.getID() : -1,
                    PWBSettings.client.getID(), dlgAssignProduct.getProduct().getID(),
                    dlgAssignProduct.getSizeDefinition().getID(), dlgAssignProduct.getFinishingMethod().getID(), wpID,
                    colorID, PWBSettings.clientDeliveryNote == null ? -1 : PWBSettings.clientDeliveryNote.getID(),
                    userSaysToInvoice, null, dialogType);
            // A null answer means no label came back, and nothing is scanned.
            if (IDCodeAndPrintQueue == null) {
                return;
            }
            // The first element is the new ID code.
            String IDCode = (String) IDCodeAndPrintQueue.get(0);
            // a print queue comes back when the label is printed here
            if (IDCodeAndPrintQueue.size() == 2) {
                ArrayList data = new ArrayList(1);
                data.add((IPrintQueue) IDCodeAndPrintQueue.get(1));
                ProxyAppServer.getInstance().printLabelDirectly(data);
            }
            // The new label is then scanned as if read, with updateLabel true, so it goes through
            // the whole cycle: lookup, validation, counting and processing.
            IDCodeField.setText(IDCode);
            scanPerformed(new ScanEvent(IDCode, true, null), true);
        } catch (Exception ex) {
            // Any failure in the check, generation or print is shown in a dialog and no scan
            // follows.
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
    }

    /**
     * @return the item the actions work on: the one refused last, else the one scanned last
     */
    protected URIScanInfo getSelectedScanInfo() {
        // The refused item stays selected until a different code is scanned or setInitialMode
        // clears it.
        return rejectedUniqueItemScanInfo != null ? rejectedUniqueItemScanInfo : uniqueItemScanInfo;
    }

    //**************************************
    //  TIMER, KEYS
    //**************************************

    public synchronized void actionPerformed(ActionEvent e) {
        // Only the timer's own events are handled; the method is synchronized with itself.
        if (e.getSource() == timer) {
            if (timer.isRunning()) {
                timer.stop();
            }
            // A tick during a scan only stops the timer; that scan's own timer.start then governs
            // clearing.
            if (!processing) {
                clearIDCode();
            }
        }
    }

    /**
     * Stops the Enter key while a scan is processed.
     */
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Returning true consumes the event, so Enter reaches no component while this screen is
        // shown and a scan is in progress.
        return e.getKeyCode() == KeyEvent.VK_ENTER && isShowing() && !IDCodeField.isEditable();
    }

    //**************************************
    //  IScreenTS
    //**************************************

    public void setTSParent(IMainApplicationTS mainAppTS) {
        this.mainAppTS = mainAppTS;
    }

    public IMainApplicationTS getTSParent() {
        return mainAppTS;
    }

    public void setScreenNumber(int screenNumber) {
        this.screenNumber = screenNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Box getToolBar() {
        return toolBar;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setInitialMode() {
        // Clears every field and forgets both items and the previous code before the readers are
        // opened.
        clearAllFields(this);
        uniqueItemScanInfo = null;
        rejectedUniqueItemScanInfo = null;
        prevIDCode = "";
        titlePreviousScan.setText(resGeneric.getString("titlePreviousScan"));
        btnInstructions.setEnabled(false);
        mainAppTS.setWeighUnitVersionVisible(false);
        // The field's COM device panel is handed to the frame, which close removes again.
        mainAppTS.setCOMPanel(IDCodeField.getCOMDevicesPanel());
        try {
            // A failure to open the ports is shown, but the screen still opens.
            IDCodeField.openComPorts();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error " + ex.getMessage());
        }
        IDCodeField.requestFocus();
    }

    public void close() {
        try {
            // A failure to close the ports is shown; the counters are still saved and the panel
            // removed.
            IDCodeField.closeComPorts();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
        if (PWBSettings.messageFlagPane != null) {
            PWBSettings.messageFlagPane.setVisible(false);
        }
        // The counters are written only here and in resetCounters; scans alone change them in
        // memory.
        saveCountInfo();
        mainAppTS.removeCOMPanel(IDCodeField.getCOMDevicesPanel());
    }

    public void addKeyadNumeric(KeypadNumeric keypad) {
    }

    public void removeKeyadNumeric(KeypadNumeric keypad) {
    }

    public void keypadTextEntered(String keypadText) {
    }

    public void stateChanged(ChangeEvent e) {
    }

    //**************************************
    //  ACTIONS
    //**************************************

    /**
     * Changes the product, size, finishing method, washing process and colour of the item.
     */
    public static class ActionModify extends ActionTS {
        private PWBGenericScanPanel panel;
        /**
         * Passed to modifyProduct as its last argument.
         */
        private boolean outscan;

        public ActionModify(PWBGenericScanPanel panel, String description) {
            super(description, KeyEvent.VK_F2, "/obvatia/ts/icons/Modify.gif");
            this.panel = panel;
        }

        /**
         * @param outscan whether the change is made at the outscan
         */
        public void setOutscan(boolean outscan) {
            this.outscan = outscan;
        }

        public void actionPerformed(ActionEvent e) {
            // Works on the refused item if there is one, else on the last accepted item; with
            // neither, it does nothing.
            URIScanInfo uri = panel.getSelectedScanInfo();
            if (uri == null) {
                return;
            }
            if (dlgAssignProduct == null) {
                dlgAssignProduct = new DialogAssignProduct((Frame) panel.getTSParent());
            }
            Customer cust = new Customer(uri.getCustomerID());
            cust.setNumber(uri.getCustomerNumber());
            cust.setName(uri.getCustomerName());
            Client client = new Client(uri.getClientID());
            client.setClientNumber(uri.getClientNumber());
            client.setName(uri.getClientName());
            client.setCustomer(cust);
            // The code shown is prevIDCode, which is the code of the item returned by
            // getSelectedScanInfo.
            dlgAssignProduct.showDialog(panel.prevIDCode, cust, client, uri, DialogAssignProduct.MODE_MODIFY);
            if (!dlgAssignProduct.isOkPressed()) {
                panel.IDCodeField.grabFocus();
                return;
            }
            try {
                long wpID = dlgAssignProduct.getWashingProcess() == null ? -1 : dlgAssignProduct.getWashingProcess().getID();
                long colorID = dlgAssignProduct.getColor() == null ? -1 : dlgAssignProduct.getColor().getID();
                // The item ID and the chosen product, size and finishing method are sent, with -1
                // for no washing process, colour or client delivery note.
                ProxyAppServer.getInstance().getPWBMgr().modifyProduct(uri.getId(),
                        dlgAssignProduct.getProduct().getID(), dlgAssignProduct.getSizeDefinition().getID(),
                        dlgAssignProduct.getFinishingMethod().getID(), wpID, colorID,
                        PWBSettings.clientDeliveryNote == null ? -1 : PWBSettings.clientDeliveryNote.getID(), outscan);
                // Only the product and finishing method fields are refreshed, in the current
                // language; the other fields keep their values until the next scan.
                DescriptionObject dObj = dlgAssignProduct.getProduct().getDescription(ABSSettings.getCurrentLanguage());
                panel.txtProduct.setText(dlgAssignProduct.getProduct().getCode(), dObj == null ? null : dObj.getDescription());
                dObj = dlgAssignProduct.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage());
                panel.txtFinishingMethod.setText(dlgAssignProduct.getFinishingMethod().getCode(),
                        dObj == null ? null : dObj.getDescription());
                panel.IDCodeField.grabFocus();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, ex.getMessage());
            }
        }
    }

    /**
     * Puts flags on the item.
     */
    public static class ActionPutFlag extends ActionTS {
        private PWBGenericScanPanel panel;

        public ActionPutFlag(PWBGenericScanPanel panel, String description) {
            super(description, KeyEvent.VK_F3, "/obvatia/icons/placeflag.gif");
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            URIScanInfo uri = panel.getSelectedScanInfo();
            if (uri == null) {
                return;
            }
            try {
                // Created once with the flags loaded by the constructor, titled like the screen
                // and placed over the frame.
                if (panel.dlgPutFlag == null) {
                    panel.dlgPutFlag = new DialogPutFlag((Frame) panel.getTSParent(), panel.selectableFlags);
                    panel.dlgPutFlag.setTitle(panel.getTitle());
                    panel.dlgPutFlag.setLocationRelativeTo((Frame) panel.getTSParent());
                }
                // The pane reads, edits and stores the flags of this item through DialogPutFlag.
                panel.dlgPutFlag.showSelectFlags(uri.getId());
                panel.IDCodeField.requestFocus();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Prints the label of the item again.
     */
    public static class ActionReLabel extends ActionTS {
        private PWBGenericScanPanel panel;

        public ActionReLabel(PWBGenericScanPanel panel, String description) {
            super(description, KeyEvent.VK_F6, "/obvatia/icons/labelprinter4.gif");
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            URIScanInfo uri = panel.getSelectedScanInfo();
            // Without a label printer in PWBSettings, nothing is reprinted.
            if (uri == null || PWBSettings.labelPrinter == null) {
                return;
            }
            try {
                IPrintQueue printQueue = ProxyAppServer.getInstance().getPWBMgr().reprintLabel(uri.getId(),
                        PWBSettings.labelPrinter.getID(),
                        PWBSettings.clientDeliveryNote == null ? -1 : PWBSettings.clientDeliveryNote.getID());
                // The label is printed from this station only when the returned printer generates
                // a print file (value 1).
                if (printQueue != null && printQueue.getLabelPrinter() != null
                        && printQueue.getLabelPrinter().getGeneratePrintFile() == 1) {
                    ProxyAppServer.getInstance().getApplicationAccessHelperMgr().printLabelDirectly(
                            printQueue.getStringBufferToPrint(), printQueue);
                }
                panel.IDCodeField.grabFocus();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, ex.getMessage());
            }
        }
    }

    /**
     * Generates a new label: for a client chosen first, or for the client worked on.
     */
    public static class ActionNewLabel extends ActionTS {
        private PWBGenericScanPanel panel;
        private boolean shouldSelectClient;

        public ActionNewLabel(PWBGenericScanPanel panel, String description) {
            super(description, KeyEvent.VK_F8, "/obvatia/icons/labelprinter4.gif");
            this.panel = panel;
        }

        public void setShouldSelectClient(boolean shouldSelectClient) {
            this.shouldSelectClient = shouldSelectClient;
        }

        public void actionPerformed(ActionEvent e) {
            // The client is chosen first when this action is set to ask, or when PWBSettings has
            // no client; otherwise the label goes straight to the current client.
            if (shouldSelectClient || PWBSettings.client == null) {
                panel.generateLabel();
            } else {
                panel.setGenLabel(true);
            }
        }
    }
}
