/*
 * Runs a touch-screen sort-device scanning station. The operator selects a sort session in the
 * session table and then scans item codes. Each scan is resolved on the application server against
 * that session and shown in the detail fields; when accepted, its row and position are pushed to
 * the sort device through a control buffer on a command port and the item is recorded on the
 * server. Codes matching no configured code format are handled as count codes, for which the
 * operator picks a client and a product through short-code dialogs. scanPerformed shares state
 * with the buttons: currentSession from the table, the last accepted, previous and rejected scan
 * infos, prevIDCode and the cancelScan flag. After each scan a timer keeps the result colour
 * visible, then clearIDCode reopens the field and reloads the session table.
 */
package obvatia.ts.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.bl.pwb.PWBException;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.comm.PortManager;
import obvatia.comm.SortDeviceCommandPort;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JFlagPane;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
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
import obvatia.util.ABSFolders;
import obvatia.util.ABSLights;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class ScreenSortDeviceScan extends JPanel implements IScanListener, ActionListener,
        WindowListener, KeyEventDispatcher, IScreenTS {

    /**
     * Texts for labels, buttons and messages come from this bundle; processException looks up its
     * own bundle instead.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");

    protected static final int NO_OF_GROUPS = 4;

    /**
     * Upper bound that processCountCode applies to both the client short code and the product
     * short code cut from a count code; a count code of this length or longer without an exact
     * client match is rejected.
     */
    public static final int MAX_SHORT_CODE_LENGTH = 6;

    /**
     * Stored by setScreenNumber and passed as callingScreen when generateLabel opens the label
     * screen.
     */
    protected int screenNumber;

    protected IMainApplicationTS mainAppTS;

    protected JPanel contentPanel;
    private JABSFaddingLabel titleScan;
    protected JPanel IDCodePanel;
    protected JIDCodeLabel IDCodeLabel;
    protected JIDCodeField IDCodeField;
    private JLabel lblRowPosition;
    private JLabel lblRowPositionValue;
    private JTextPane txtMessageArea;

    /**
     * Both selection dialogs are created on first use in processCountCode and reused for every
     * later count code, with customer, client and short code set again each time.
     */
    private DialogSelectClientSortDevice dialogSelectClient;
    private DialogSelectProductSizeFinMethodSortDevice dialogSelectProductSizeFinMethod;
    
    /**
     * Set on each scan that reaches the lookup, true when the code equals prevIDCode ignoring
     * case; processURI then resends the location to the device but does not record the item on the
     * server again.
     */
    private boolean isRescan;

    private JABSFaddingLabel titleScanDetails;
    private JLabel lblClient;
    private JABSRedisplayField txtClient;
    private JLabel lblDeptRoom;
    private JABSRedisplayField txtDept;
    private JABSRedisplayField txtRoom;
    private JLabel lblProduct;
    private JABSRedisplayField txtProduct;
    private JLabel lblFinishingMethod;
    private JABSRedisplayField txtFinishingMethod;
    private ButtonTS btnModify;
    private AbstractAction actionModify;
    private ButtonTS btnFlag;
    private AbstractAction actionFlag;
    private ButtonTS btnNewLocation;
    private AbstractAction actionNewLocation;
    private ButtonTS btnCancelScan;
    private AbstractAction actionCancelScan;
    private ButtonTS btnReLabel;
    private AbstractAction actionReLabel;
    private ButtonTS btnNewLabel;
    private AbstractAction actionNewLabel;
    private ButtonTS btnMoveToLocation;
    private AbstractAction actionMoveToLocation;
    
    private ButtonTS btnCount;
    private AbstractAction actionCount;

    private JABSFaddingLabel titlePreviousScan;
    private JLabel lblPreviousRowPos;
    private JABSRedisplayField txtPreviousRowPos;
    private JLabel lblPreviousClient;
    private JABSRedisplayField txtPreviousClient;

    protected JFlagPane selectFlagPane;
    protected ArrayList showFlagsOptions;
    protected ArrayList flagSounds;
    /**
     * Flags offered in the put-flag dialog, loaded once in the constructor.
     */
    protected ArrayList selectableFlags = null;

    /**
     * Scan info of the last scan that passed validateURI; cancel scan, offload and, when no
     * rejected item is held, Modify, Flag and ReLabel act on it.
     */
    protected URIScanInfo uniqueItemScanInfo;
    /**
     * Value of uniqueItemScanInfo before the current scan. It is left unchanged across a cancelled
     * scan, so it still names the item before the cancelled one; actionCancelScan restores
     * lastIDCode and the previous client from it.
     */
    protected URIScanInfo prevUniqueItemScanInfo = null;
    /**
     * Cleared at the start of each lookup; while set, Modify, Flag and ReLabel act on it in place
     * of uniqueItemScanInfo.
     */
    protected URIScanInfo rejectedUniqueItemScanInfo = null; // info of an CUIL received from devices which was rejected

    /**
     * Last code scanned, updated on accepted scans and on rejected ones that carry scan info; used
     * for rescan detection, for the previous-scan title and as the code shown in the modify
     * dialog.
     */
    protected String prevIDCode;
    /**
     * Row code at index 0 and position code at index 1 of the last accepted item;
     * actionIDCodeScanned reads both whenever the list is not empty.
     */
    private ArrayList<String> prevRosPos;
    /**
     * Number and name of the last accepted item's client, shown in the previous-client field on
     * the next different scan.
     */
    private Client prevClient;

    /**
     * Panel background captured after layout; clearIDCode restores it after the OK or error
     * colour.
     */
    protected Color savColor;
    /**
     * Fires after scanMessageTime ms; its first tick stops it and clears the scan result, so it
     * works as a one-shot delay.
     */
    protected Timer timer;

    /**
     * Milliseconds the scan result stays visible; falls back to 800 when the server setting cannot
     * be read.
     */
    private int scanMessageTime;
    /**
     * Server setting; the Modify button is visible only when it is 3 or 4, and it falls back to 0.
     */
    private int allowModify;
    /**
     * Server setting read by setGenLabel, where values 3 and 5 lead to the invoicing question; it
     * falls back to 1.
     */
    private int chargeResidentialLabels;
    private String title;
    private int dialogType;
    private int mode;

    /**
     * True while scanPerformed runs, so a timer tick arriving meanwhile does not clear the field
     * under it.
     */
    protected boolean processing = false;

    /**
     * Created on the first Flag action and reused after that.
     */
    protected DialogPutFlag dlgPutFlag = null;

    /**
     * Static, so every instance of this screen shares one assign-product dialog, created on first
     * use by setGenLabel, assignItem or the Modify action.
     */
    protected static DialogAssignProduct dlgAssignProduct = null;
    
    
    /**
     * Turned off by processCountCode so that a count-code scan ending without a result produces no
     * error colour or sound; scanPerformed turns it back on in its finally block.
     */
    private boolean showErrorMessage = true;

    private boolean validConfig;

    private ButtonTS btnNewSession;
    private AbstractAction actionNewSession;
    private ButtonTS btnQuit;
    private AbstractAction actionQuit;
    private ButtonTS btnStartOffload;
    private AbstractAction actionStartOffload;
    private ButtonTS btnCompleteness;
    private AbstractAction actionCompleteness;
    private ButtonTS btnReleaseUnused;
    private AbstractAction actionReleaseUnused;
    private ButtonTS btnCancelSession;
    private AbstractAction actionCancelSession;
    private ButtonTS btnDevice;
    private AbstractAction actionDevice;
    private SortSessionTable sortSessionTable;
    /**
     * Full session loaded from the server whenever the table reports a new current session. It is
     * null until then, and getURI, processCountCode, generateLabel and the session actions
     * dereference it.
     */
    private LTXSortSession currentSession;
    
    /**
     * Static and public, so every instance shares it; the constructor opens it and the Quit action
     * closes it.
     */
    public static SortDeviceCommandPort sortDeviceCommandPort;
    /**
     * Holds locations for the sort device; processURI feeds it and the Move-to-location action
     * asks it for the next one.
     */
    private SortDeviceControlBuffer currentControlBuffer;
    
    /**
     * Set by actionCancelScan before its server call and read by the next scanPerformed, whose
     * finally block clears it again.
     */
    private boolean cancelScan = false; // if the last done action was cancel scan
    
    /**
     * Replaced by a new dialog each time offloading starts.
     */
    private DialogOffLoadSession dialogOffLoadSession;
    
    public ScreenSortDeviceScan() throws Exception {
        dialogType=dialogType;
        readSystemSettings();
        PWBSettings.initialize(34);
        initControls();
        layoutControls();
        prevIDCode = "";
        selectFlagPane = null;
        savColor = IDCodePanel.getBackground();
        txtMessageArea.setBackground(savColor);
        // Timer ticks are delivered to actionPerformed on this panel.
        timer = new Timer(scanMessageTime, this);
        ABSSettings.enableEnterOnOptionPane(false);
        // Looks up this workstation's sorting station ID and stores it in the workstation
        // settings, which refreshTable and processURI read later.
        mapObjectToScreen(null);
        // Loaded once; a failure here propagates out of the constructor.
        selectableFlags = getSelectableFlags();
        // Runs last, once the controls exist; a failure opening the port is reported but does not
        // stop construction.
        initializeDeviceCommunicationPort();
    }

    /**
     * Searches for the command port that matches the workstation settings and starts its thread.
     * Any failure is reported through ExceptionHandler, and the control buffer is still created
     * with whatever the static port field then holds.
     */
    private void initializeDeviceCommunicationPort() {
    	PortManager portMgr = new PortManager();
		try {
			sortDeviceCommandPort = portMgr.searchSortDeviceCommandPort(ABSSettings.getWorkstationSettings());
			sortDeviceCommandPort.openPortAndStartThread();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		currentControlBuffer = new SortDeviceControlBuffer(sortDeviceCommandPort);
	}

    public void selectNextField() {
    }

    @Override
    public void setScreenNumber(int screenNumber) {
        this.screenNumber = screenNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    /**
     * Reads three integer settings from the server. Each one logs and falls back to its own
     * default on failure, so one failed read does not affect the others.
     */
    private void readSystemSettings() {
        try {
            scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            scanMessageTime = 800;
        }
        try {
            chargeResidentialLabels = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGERESIDENTIALLABELS");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            chargeResidentialLabels = 1;
        }
        try {
            allowModify = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWMODIFYITEMPROPERTIES");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            allowModify = 0;
        }
    }

    /**
     * Builds every control. Most buttons carry their function-key text in front of the label, e.g.
     * the key text of F10 followed by the quit label.
     */
    protected void initControls() {
        titleScan = new JABSFaddingLabel();
        titleScan.setText(res.getString("titleScan"));
        IDCodeLabel = new JIDCodeLabel();
        // The ID field accepts the four listed code types and reports completed scans to
        // scanPerformed through the listener registered below.
        IDCodeField = new JIDCodeField(false, new String[]{"BAR", "CHP", "MAT", "PRN"});
        IDCodeField.setUniqueIdConfigurations(PWBSettings.uiConfigurations);
        IDCodeField.addScanListener(this);
        IDCodeField.setEditable(true);
        lblRowPosition = new JLabel();
        lblRowPosition.setText(res.getString("lblRowPosition"));
        lblRowPosition.setFont(ABSScanSettings.IDCODE_FONT);
        lblRowPositionValue = new JLabel();
        lblRowPositionValue.setFont(new Font(ABSSettings.getABSFontName(), Font.BOLD, 30));
        lblRowPositionValue.setForeground(Color.WHITE);

        JPanel innerPanel = new JPanel();
        innerPanel.setOpaque(false);
        innerPanel.add(IDCodeLabel);
        innerPanel.add(IDCodeField);
        innerPanel.add(lblRowPosition);
        innerPanel.add(lblRowPositionValue);

        IDCodePanel = new JPanel();
        IDCodePanel.setLayout(new BorderLayout());
        IDCodePanel.add(innerPanel, BorderLayout.WEST);

        txtMessageArea = new JTextPane();
        txtMessageArea.setEditable(false);
        txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);

        // Centred, bold paragraph style with the message font and 10 points above, applied to the
        // whole message pane so error texts appear centred.
        SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
        txtMessageArea.getStyledDocument();
        StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
        StyleConstants.setBold(set, true);
        StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
        StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
        StyleConstants.setSpaceAbove(set, 10);

        txtMessageArea.setParagraphAttributes(set, true);

        IDCodePanel.add(txtMessageArea, BorderLayout.SOUTH);

        btnQuit = new ButtonTS();
        actionQuit = new ActionQuit(res.getString("btnQuit"));
        btnQuit.setAction(actionQuit);
        btnQuit.setText(KeyEvent.getKeyText(KeyEvent.VK_F10) + " " + res.getString("btnQuit"));
        btnQuit.setMargin(new Insets(5, 3, 5, 3));

        contentPanel = new JPanel();
        
        btnNewSession = new ButtonTS();
        actionNewSession = new ActionNewSession(res.getString("btnNewSession"));
        btnNewSession.setAction(actionNewSession);
        btnNewSession.setText(KeyEvent.getKeyText(KeyEvent.VK_F1) + " " + res.getString("btnNewSession"));
        btnNewSession.setMargin(new Insets(5, 3, 5, 3));
        
        btnStartOffload = new ButtonTS();
        actionStartOffload = new ActionStartOffload(res.getString("btnStartOffload"));
        btnStartOffload.setAction(actionStartOffload);
        btnStartOffload.setText(KeyEvent.getKeyText(KeyEvent.VK_F12) + " " + res.getString("btnStartOffload"));
        btnStartOffload.setMargin(new Insets(5, 3, 5, 3));
        
        btnCompleteness = new ButtonTS();
        actionCompleteness = new ActionCompleteness(res.getString("btnCompleteness"));
        btnCompleteness.setAction(actionCompleteness);
        btnCompleteness.setText(KeyEvent.getKeyText(KeyEvent.VK_F9) + " " + res.getString("btnCompleteness"));
        btnCompleteness.setMargin(new Insets(5, 3, 5, 3));
        
        btnReleaseUnused = new ButtonTS();
        actionReleaseUnused = new ActionReleaseUnused(res.getString("btnReleaseUnused"));
        btnReleaseUnused.setAction(actionReleaseUnused);
        btnReleaseUnused.setMargin(new Insets(5, 3, 5, 3));
        
        btnCancelSession = new ButtonTS();
        actionCancelSession = new ActionCancelSession(res.getString("btnCancelSession"));
        btnCancelSession.setAction(actionCancelSession);
        btnCancelSession.setMargin(new Insets(5, 3, 5, 3));
        
        btnDevice = new ButtonTS();
        actionDevice = new ActionDevice(res.getString("btnDevice"));
        btnDevice.setAction(actionDevice);
        btnDevice.setMargin(new Insets(5, 3, 5, 3));

        titleScanDetails = new JABSFaddingLabel();
        titleScanDetails.setText(res.getString("titleScanDetails"));
        lblClient = new JLabel();
        lblClient.setText(res.getString("lblClient"));
        txtClient = new JABSRedisplayField();
        txtClient.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDeptRoom = new JLabel();
        lblDeptRoom.setText(res.getString("lblDeptRoom"));
        txtDept = new JABSRedisplayField();
        Dimension size = new Dimension();
        size.setSize(ABSGridBagPanel.LONG_FIELD.getWidth() - ABSGridBagPanel.SHORT_FIELD.getWidth(),
                ABSGridBagPanel.SHORT_FIELD.getHeight());
        txtDept.setPreferredSize(size);
        txtRoom = new JABSRedisplayField();
        txtRoom.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct"));
        txtProduct = new JABSRedisplayField();
        txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblFinishingMethod = new JLabel();
        lblFinishingMethod.setText(res.getString("lblFinishingMethod"));
        txtFinishingMethod = new JABSRedisplayField();
        txtFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        titlePreviousScan = new JABSFaddingLabel();
        titlePreviousScan.setText(res.getString("titlePreviousScan"));
        lblPreviousRowPos = new JLabel();
        lblPreviousRowPos.setText(res.getString("lblPreviousRowPos"));
        txtPreviousRowPos = new JABSRedisplayField();
        txtPreviousRowPos.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblPreviousClient = new JLabel();
        lblPreviousClient.setText(res.getString("lblPreviousClient"));
        txtPreviousClient = new JABSRedisplayField();
        txtPreviousClient.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        btnModify = new ButtonTS();
        actionModify = new ActionModify(res.getString("btnModify"));
        btnModify.setAction(actionModify);
        btnModify.setText(KeyEvent.getKeyText(KeyEvent.VK_F2) + " " + res.getString("btnModify"));
        btnModify.setMargin(new Insets(5, 3, 5, 3));
        btnModify.setVisible(allowModify == 3 || allowModify == 4);

        btnFlag = new ButtonTS();
        actionFlag = new ActionFlag(res.getString("btnFlag"));
        btnFlag.setAction(actionFlag);
        btnFlag.setText(KeyEvent.getKeyText(KeyEvent.VK_F3) + " " + res.getString("btnFlag"));
        btnFlag.setMargin(new Insets(5, 3, 5, 3));
        
        btnNewLocation = new ButtonTS();
        actionNewLocation = new ActionNewLocation(res.getString("btnNewLocation"));
        btnNewLocation.setAction(actionNewLocation);
        btnNewLocation.setText(KeyEvent.getKeyText(KeyEvent.VK_F5) + " " + res.getString("btnNewLocation"));
        btnNewLocation.setMargin(new Insets(5, 3, 5, 3));
        
        btnCancelScan = new ButtonTS();
        actionCancelScan = new ActionCancelScan(res.getString("btnCancelScan"));
        btnCancelScan.setAction(actionCancelScan);
        btnCancelScan.setText(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE) + " " + res.getString("btnCancelScan"));
        btnCancelScan.setMargin(new Insets(5, 3, 5, 3));
        
        btnReLabel = new ButtonTS();
        actionReLabel = new ActionReLabel(res.getString("btnReLabel"));
        btnReLabel.setAction(actionReLabel);
        btnReLabel.setText(KeyEvent.getKeyText(KeyEvent.VK_F6) + " " + res.getString("btnReLabel"));
        btnReLabel.setMargin(new Insets(5, 3, 5, 3));
        // The label buttons are visible only when a label printer is configured; ActionReLabel
        // uses that printer's ID.
        btnReLabel.setVisible(PWBSettings.labelPrinter != null);
        
        btnNewLabel = new ButtonTS();
        actionNewLabel = new ActionNewLabel(res.getString("btnNewLabel"));
        btnNewLabel.setAction(actionNewLabel);
        btnNewLabel.setText(KeyEvent.getKeyText(KeyEvent.VK_F8) + " " + res.getString("btnNewLabel"));
        btnNewLabel.setMargin(new Insets(5, 3, 5, 3));
        btnNewLabel.setVisible(PWBSettings.labelPrinter != null);
        
        btnMoveToLocation = new ButtonTS();
        actionMoveToLocation = new ActionMoveToLocation(res.getString("btnMoveToLocation"));
        btnMoveToLocation.setAction(actionMoveToLocation);
        btnMoveToLocation.setText(KeyEvent.getKeyText(KeyEvent.VK_F7) + " " + res.getString("btnMoveToLocation"));
        btnMoveToLocation.setMargin(new Insets(5, 3, 5, 3));
        
        btnCount = new ButtonTS();
        actionCount = new ActionCount(res.getString("btnCount"));
        btnCount.setAction(actionCount);
        btnCount.setMargin(new Insets(5, 3, 5, 3));
        btnCount.setVisible(false);
        
        // The table reports selection changes through setCurrentSession. The override loads the
        // full session by ID; on a failure it only logs, leaving currentSession at its previous
        // value.
        sortSessionTable = new SortSessionTable(){
        	protected void setCurrentSession(long currentSessionID){
        		try {
					currentSession = (LTXSortSession) ProxyAppServer.getInstance().getPWBMgr().genericGet(currentSessionID, LTXSortSession.class);
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, e.getMessage());
				}
        	}
        };
        sortSessionTable.setPreferredSize(new Dimension(550, 250));
        // All scan buttons start disabled. The next line then enables New label again when the ID
        // field has a code generation configuration, so these two calls must stay in this order.
        setEnabledButtons(false);
        btnNewLabel.setEnabled(IDCodeField.isAnyGenerationConfiguration());
    }
    
    /**
     * Switches the scan-detail buttons as a group; the constructor path calls it with false, so no
     * scan action is available before a scan.
     */
    private void setEnabledButtons(boolean enable){
    	btnModify.setEnabled(enable);
    	btnFlag.setEnabled(enable);
    	btnNewLocation.setEnabled(enable);
    	btnCancelScan.setEnabled(enable);
    	btnReLabel.setEnabled(enable);
    	btnNewLabel.setEnabled(enable);
    	btnMoveToLocation.setEnabled(false);
    	btnCount.setEnabled(enable);
    }
    
    /**
     * Called by refreshTable with whether any session exists. It also switches New location and
     * New label, which sit in the footer, so those follow session availability too; New session
     * and Quit are not touched and stay usable.
     */
    private void setEnabledButtonsHeader(boolean enable){
    	btnStartOffload.setEnabled(enable);
    	btnCompleteness.setEnabled(enable);
    	btnNewLocation.setEnabled(enable);
    	btnReleaseUnused.setEnabled(enable);
    	btnCancelSession.setEnabled(enable);
    	btnDevice.setEnabled(enable);
    	btnNewLabel.setEnabled(enable);
    }

    /**
     * Hook for subclasses: layoutControls adds a non-null result east of the ID code panel.
     */
    protected Component getComponentNextToIdCode() {
        return null;
    }

    /**
     * Stacks the session table and header buttons at the top, the scan area in the centre, and the
     * detail fields with their buttons at the bottom.
     */
    protected void layoutControls() {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(sortSessionTable, BorderLayout.WEST);
        headerPanel.add(layoutHeaderControls(), BorderLayout.EAST);
        
        JPanel middlePanel = new JPanel();
        middlePanel.setLayout(new BorderLayout());
        middlePanel.add(titleScan, BorderLayout.NORTH);
        middlePanel.add(IDCodePanel, BorderLayout.CENTER);
        Component rigthComponent = getComponentNextToIdCode();
        if (rigthComponent != null) {
            middlePanel.add(rigthComponent, BorderLayout.EAST);
        }

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(new BorderLayout());
        footerPanel.add(layoutFooterControls(), BorderLayout.CENTER);
        
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.NORTH);
        add(middlePanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * The 4 by 2 grid fills row by row, so buttons pair up left and right; the empty label keeps
     * Device in the right-hand cell of the last row.
     */
    private ABSGridBagPanel layoutHeaderControls() {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        JPanel buttonsPanel = new JPanel(new GridLayout(4, 2));
        // line 1
        int lineButtons = 1;
        buttonsPanel.add(btnNewSession);
        buttonsPanel.add(btnQuit);
        buttonsPanel.add(btnStartOffload);
        buttonsPanel.add(btnCompleteness);
        buttonsPanel.add(btnReleaseUnused);
        buttonsPanel.add(btnCancelSession); 
        buttonsPanel.add(new JLabel()); // empty
        buttonsPanel.add(btnDevice);
        
        panel.add(buttonsPanel);
        return panel;
    }

    /**
     * Rows are counted with lineNo, which the last component of each row increments; the
     * scan-button grid is added on the client line in the fourth column.
     */
    private ABSGridBagPanel layoutFooterControls() {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        // line 1
        int lineNo = 1;
        panel.addFilledComponent(titleScanDetails, lineNo++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(lblClient, lineNo, 1);
        panel.addComponent(txtClient, lineNo, 2, 2, 1);
        JPanel buttonsPanel = new JPanel(new GridLayout(4, 2));
        buttonsPanel.add(btnModify);
        buttonsPanel.add(btnReLabel);
        buttonsPanel.add(btnFlag);
        buttonsPanel.add(btnNewLabel);
        buttonsPanel.add(btnNewLocation);
        buttonsPanel.add(btnMoveToLocation);
        buttonsPanel.add(btnCancelScan);        
        buttonsPanel.add(btnCount);
        panel.addComponent(buttonsPanel, lineNo++, 4, 1, 7);
        // line 2
        panel.addComponent(lblDeptRoom, lineNo, 1);
        panel.addComponent(txtDept, lineNo, 2);
        panel.addComponent(txtRoom, lineNo++, 3);
        // line 3
        panel.addComponent(lblProduct, lineNo, 1);
        panel.addComponent(txtProduct, lineNo++, 2, 2, 1);
        // line 4
        panel.addComponent(lblFinishingMethod, lineNo, 1);
        panel.addComponent(txtFinishingMethod, lineNo++, 2, 2, 1);
        // line ...
        panel.addFilledComponent(titlePreviousScan, lineNo++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
        // line ...
        panel.addComponent(lblPreviousRowPos, lineNo, 1);
        panel.addComponent(txtPreviousRowPos, lineNo++, 2, 2, 1);
        // line ...
        panel.addAnchoredComponent(lblPreviousClient, lineNo, 1, GridBagConstraints.NORTHWEST);
        panel.addAnchoredComponent(txtPreviousClient, lineNo++, 2, 2, 1, GridBagConstraints.NORTHWEST);

        return panel;
    }
    
    /**
     * Needs currentSession and its batch to be set, which scanPerformed checks before calling; the
     * server resolves the code within this session's batch and ID.
     */
    protected URIScanInfo getURI(String IDCode) throws Exception {        
		return ProxyAppServer.getInstance().getPWBMgr().getURIforOUTSCANSORTDEVICE(IDCode, currentSession.getBatch().getID(), false, false, PWBSettings.presortNumber, currentSession.getID());
	}
    
    /**
     * Hook that accepts every result here; a subclass returning false makes scanPerformed treat
     * the scan as failed without updating uniqueItemScanInfo.
     */
    protected boolean validateURI(URIScanInfo uri) throws Exception {              
    	return true;       
	}
    
    /**
     * Sends the item's row, position, customer, client, department, room and product to the device
     * buffer first, then records the scan on the server unless it is a rescan, and finally enables
     * the detail buttons by whether the flags were accepted. Only codes matching a configuration
     * reach this; processCountCode records count codes itself.
     */
    protected void processURI(URIScanInfo uri, boolean accepted, ArrayList scanFlags,
            boolean updateLabel) throws Exception {
    	this.currentControlBuffer.sendLocationToDevice(new SortDeviceControlBuffer.Location(
    		uri.getRowCode(), uri.getPositionCode(), 
    		uri.getCustomerNumber(), uri.getCustomerName(), 
    		uri.getClientNumber(), uri.getClientName(), 
    		uri.getDepartmentNo(), uri.getRoomNo(), uri.getProductCode(), 1));
    	if(!isRescan){
    		// The server records a product item wrapping the scan's ID against the batch, client,
    		// session and this workstation's sorting station.
    		UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItemProduct(uri.getId());
    		ProxyAppServer.getInstance().getPWBMgr().processURIforSortDeviceScan(uniqueResidentialItem, PWBSettings.batch.getID(), uri.getClientID(), currentSession.getID(), ABSSettings.getWorkstationSettings().getLtxSortingStationID());
    	}
    	actionsAfterProcessURI(accepted);
    }
    
    /**
     * Modify, Flag, ReLabel and Cancel scan become usable only for an accepted item.
     */
    protected void actionsAfterProcessURI(boolean accepted){
    	btnModify.setEnabled(accepted);
    	btnFlag.setEnabled(accepted);
    	btnReLabel.setEnabled(accepted);
    	btnCancelScan.setEnabled(accepted);    	
	}
    
    /**
     * Fills the detail fields from a scan info; a null info changes nothing.
     */
    protected void actionIDCodeScanned(URIScanInfo uri) {

        if (uri == null) {
            return;
        }

        titleScanDetails.setText(res.getString("titleScanDetails") + " "
                + (uri.getUriPrimaryID() != null ? uri.getUriPrimaryID() : ""));
        txtClient.setText(String.valueOf(uri.getClientNumber()), uri.getClientName());
        txtDept.setText(String.valueOf(uri.getDepartmentNo()),
                uri.getDepartmentDescription());
        txtRoom.setText(uri.getRoomNo());
        txtProduct.setText(uri.getProductCode(), uri.getProductDescription());
        txtFinishingMethod.setText(uri.getFinishingMethodCode(), uri.getFinishingMethodDescr());
        // e.g. row code A3 and position code 12 show as "A3 - 12"; if either is null the label is
        // cleared.
        lblRowPositionValue.setText((uri.getRowCode() != null && uri.getPositionCode() != null)
                ? uri.getRowCode() + " - " + uri.getPositionCode() : "");

        // The previous-scan fields change only when the shown code differs, ignoring case, from
        // the last accepted one, so rescanning an item keeps them. scanPerformed calls this before
        // it updates prevRosPos and prevClient, so those still describe the item accepted before
        // this one.
        if (PWBSettings.lastIDCode != null && !PWBSettings.lastIDCode.equalsIgnoreCase(uri.getUriPrimaryID())) {
            if (prevRosPos != null && prevRosPos.size() > 0) {
                txtPreviousRowPos.setText(prevRosPos.get(0), prevRosPos.get(1));
            }
            if (prevClient != null) {
                txtPreviousClient.setText(String.valueOf(prevClient.getClientNumber()), prevClient.getName());
            }
        }
    }
    
    /**
     * Hook called on failed scans; empty here.
     */
    protected void disableBottomToolBar(){
    }

    /**
     * Clears every redisplay field, descending only into child JPanels; labels and other
     * components keep their content.
     */
    protected void clearAllFields(JPanel panel) {
        Component[] controls = panel.getComponents();
        int nr = panel.getComponentCount();
        for (int i = 0; i < nr; i++) {
            Component component = controls[i];
            if (component instanceof JPanel) {
                clearAllFields((JPanel) component);
            }
            if (component instanceof JABSRedisplayField) {
                JABSRedisplayField field = (JABSRedisplayField) component;
                field.clearField();
            }
        }
    }

    /**
     * Scans from the ID field pass updateLabel as false; setGenLabel calls the two-argument form
     * with true.
     */
    @Override
    public void scanPerformed(ScanEvent se) {
    	scanPerformed(se, false);
    }

    /**
     * Classifies the code, resolves it to a scan info and updates the display. On success it
     * confirms flags and processes the item; on failure it gives error feedback. The result colour
     * stays until the timer clears it.
     */
    public void scanPerformed(ScanEvent se, boolean updateLabel) {
    	URIScanInfo uisi = null;

        // After a cancel, prevUniqueItemScanInfo is left pointing at the item before the cancelled
        // one.
        if(!cancelScan){
        	prevUniqueItemScanInfo = uniqueItemScanInfo;
        }
    	boolean display = false;
        try {
            txtMessageArea.setText("");
            processing = true;

            scanStart();
            
            // While the field is not editable, dispatchKeyEvent swallows Enter, so no second scan
            // starts mid-processing.
            IDCodeField.setEditable(false);
            if (PWBSettings.messageFlagPane != null){
                PWBSettings.messageFlagPane.setVisible(false);
            }
            
            boolean scanOk = se.isScanOk();
            // False for codes matching no configured format; those are taken as count codes.
            boolean validConfig = IDCodeField.isInValidCodeConfiguration(se.getIDCode());
            

            // The branch runs for good scans and for every count code, even one the scanner
            // flagged. A configured code that the scanner flagged skips it and goes straight to
            // error feedback.
            if (scanOk || !validConfig) {
                try {
                    rejectedUniqueItemScanInfo = null;
                    if (validConfig) {    
                    	// Without a selected session and batch no lookup is possible, so the event
                    	// itself carries the error text that the error branch shows.
                    	if(currentSession != null && currentSession.getBatch() != null){
                    		uisi = getURI(se.getIDCode());
                    	}else{
                    		se.setErrorMessage(res.getString("errorNoSessionOrBatch"));
                    		scanOk = false;
                    		se.setScanOk(false);		
                    	}
                    } else {
                    	uisi = processCountCode(se.getIDCode());
                    	if(uisi != null)
                    		actionsAfterProcessCountCode();
                    	else
                    		scanOk = false;
                    }
                    // e.g. prevIDCode "AB12" followed by a scan of "ab12" counts as a rescan. It
                    // is computed before processURI runs, so processURI sees the value for this
                    // scan.
                    isRescan = (prevIDCode != null && prevIDCode.equalsIgnoreCase(se.getIDCode()));
                    // In the no-session case uisi is null, validateURI still accepts it,
                    // uniqueItemScanInfo becomes null and actionIDCodeScanned returns at once.
                    if (validateURI(uisi)) {
                        uniqueItemScanInfo = uisi;
                        actionIDCodeScanned(uniqueItemScanInfo);
                    } else {
                        scanOk = false;
                    }

                } catch (PWBException e) {
                    // A rejection carrying scan info still shows the item and keeps it as
                    // rejectedUniqueItemScanInfo, so Modify, Flag and ReLabel can act on it;
                    // display then stops the error branch from clearing the fields.
                    if (e.getURIScanInfo() != null) {
                        
                        // After a cancel scan, prevUniqueItemScanInfo can be null if nothing was
                        // accepted before. The title then shows no previous code.
                        titlePreviousScan.setText(res.getString("titlePreviousScan") + " " + (cancelScan ? (prevUniqueItemScanInfo != null ? prevUniqueItemScanInfo.getUriPrimaryID() : "") : prevIDCode));
                        prevIDCode = se.getIDCode();                        
                    	rejectedUniqueItemScanInfo = e.getURIScanInfo();
                        actionIDCodeScanned(e.getURIScanInfo());
                        if (e.getURIScanInfo().getFlags() != null && (dialogType == 19 || dialogType == 20)) {
                            PWBSettings.showAllFlags((Frame) getTSParent(), e.getURIScanInfo().getFlags());
                        }
                        display = true;
                    }
                    // processException writes the message into the message pane and logs it;
                    // scanOk set to false then routes to the error branch.
                    if (!processException(e, se)){
                        return;
                    }
                    scanOk = false;
                } catch (Exception ex) {
                    if (!processException(ex, se)){
                        return;
                    }
                    scanOk = false;
                }
            }

            if (scanOk) {
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound(false));
                IDCodePanel.setBackground(ABSScanSettings.COLOR_OK);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                
                // After a cancel the title shows lastIDCode, which actionCancelScan reset to the
                // item before the cancelled one; otherwise it shows the code scanned before this
                // one.
                titlePreviousScan.setText(res.getString("titlePreviousScan") + " " + (cancelScan ? PWBSettings.lastIDCode : prevIDCode));
                prevIDCode = se.getIDCode();
                
                // lastIDCode is what actionIDCodeScanned compares against on the next scan and
                // what generateLabel's later scans build on.
                PWBSettings.lastIDCode = prevIDCode;
                prevRosPos = new ArrayList<String>();
                // uisi is not null here, because a cancelled count-code dialog sets scanOk to
                // false.
                prevRosPos.add(uisi.getRowCode());
                prevRosPos.add(uisi.getPositionCode());
                prevClient = new Client();
                prevClient.setClientNumber(uisi.getClientNumber());
                prevClient.setName(uisi.getClientName());

                // When confirmFlags returns false nothing more happens. When the confirm pane was
                // accepted, the remaining flags are shown and configured codes are processed; when
                // it was declined, the previous title is cleared and error feedback given. Count
                // codes skip processURI because processCountCode already recorded them.
                if (PWBSettings.confirmFlags((Frame) getTSParent(),  uniqueItemScanInfo.getFlags())) {
                    try {
                        if (PWBSettings.confirmFlagPane.isAccepted()) {
                            PWBSettings.showNotConfirmedFlags((Frame) getTSParent(), uniqueItemScanInfo.getFlags());
                            if (validConfig) {
                                processURI(uisi, PWBSettings.confirmFlagPane.isAccepted(),
                                        PWBSettings.confirmFlagPane.getScanFlags(), updateLabel);
                            }
                        } else {
                        	titlePreviousScan.setText("");
                        	SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                            IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                        }
                    } catch (Exception ex) {
                        // A failure while processing turns the result into error feedback even
                        // though the lookup succeeded.
                        processException(ex);
                        SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                        IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                        txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                }
            } else if (showErrorMessage) {
                if (!display) {
                    clearAllFields(this);
                }
                disableBottomToolBar();
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                if(!se.isScanOk()){
                	txtMessageArea.setText(se.getErrorMessage());                	
                }
            }
            // Started on both paths; it keeps the colour and message visible for scanMessageTime
            // ms before clearIDCode runs.
            timer.start();
        } finally {
            // These flags are always reset, even on an early return, so a later timer tick can
            // clear the field and the next scan is not treated as following a cancel.
            processing = false;
            cancelScan = false;
            showErrorMessage = true;
            // When the timer is running, its tick clears the field later instead.
            if (!timer.isRunning()) {
                clearIDCode();
            }
        }
    }
    /**
     * Resolves a count code. The first six characters at most select a client, by exact match
     * first and otherwise through a list dialog; the rest selects a product, size and finishing
     * method the same way. e.g. "1234560789" gives short code "123456", and a client whose short
     * count code is "123456" leaves "0789" for the product. Returns null when no client is chosen
     * or the participant warning is answered with 1.
     */
    private URIScanInfo processCountCode(String IDCode) throws Exception {
    	// This is reset only in scanPerformed's finally block, so a count-code scan that fails, by
    	// returning null or by throwing, gets no error colour or sound, only the message text
    	// where one is set.
    	showErrorMessage = false;
    	
    	if(dialogSelectClient==null){
    		dialogSelectClient = new DialogSelectClientSortDevice((MainApplicationTS1) this.getTSParent());
    	}
    	
    	dialogSelectClient.setCustomer(currentSession.getCustomer());
    	String shortCode = IDCode.substring(0, Math.min(IDCode.length(), MAX_SHORT_CODE_LENGTH));
    	dialogSelectClient.setShortCode(shortCode);
    	DTOSelectClient client = dialogSelectClient.getClientForExactMatchingShortCode();
    	if (client != null){
    		if(!client.isClientResidentServicesParticipant()){
	    		int option = OptionPaneTS.showConfirmDialog((MainApplicationTS1) this.getTSParent(), 
	    				res.getString("NotLaundryServicesParticipant"), res.getString("Warning"), 
	    				0, 2);
	    		if (option == 1){
	    			return null;
	    		}
    		}
    	}else{
    		// Without an exact match, a code of six or more characters is rejected; shorter codes
    		// open the client list filtered to clients starting with that prefix.
    		if (IDCode.length() >= MAX_SHORT_CODE_LENGTH){
    			throw new Exception(res.getString("InvalidCode"));
    		}
    		dialogSelectClient.refreshAllClientsStartingWithShortCode();
    		dialogSelectClient.setVisible(true);
    		client = dialogSelectClient.getSelectedClient();
    	}
    	String prodCode = "";
    	if(client != null){    		
    		// A product part exists only when the code is longer than the client's short count
    		// code; e.g. short code "1234" and scan "1234" leave prodCode empty. replaceFirst
    		// removes the first match and treats the short code as a regular expression.
    		if (client.getShortCountCode() != null && client.getShortCountCode().length() < IDCode.length()){
    			prodCode = IDCode.replaceFirst(client.getShortCountCode(), "");
    			prodCode = prodCode.substring(0, Math.min(prodCode.length(), MAX_SHORT_CODE_LENGTH));
    		}
    		if(dialogSelectProductSizeFinMethod == null){
    			dialogSelectProductSizeFinMethod = new DialogSelectProductSizeFinMethodSortDevice((MainApplicationTS1) this.getTSParent());
    		}
    		dialogSelectProductSizeFinMethod.setCustomer(currentSession.getCustomer());
    		dialogSelectProductSizeFinMethod.setClient(client);
    		dialogSelectProductSizeFinMethod.setShortCode(prodCode);
    		// A flag set on the client is handed to the product dialog as a one-element list.
    		if(client.getFlag() != null){
    			ArrayList wrapFlagList = new ArrayList();
    			wrapFlagList.add(client.getFlag());
    			dialogSelectProductSizeFinMethod.setFlags(wrapFlagList);
    		}
    		DTOSelectProductSizeFinMethod selectedPSFM = dialogSelectProductSizeFinMethod.getPSFMForExactMatchingShortCode();
    		if (selectedPSFM == null){
    			dialogSelectProductSizeFinMethod.refreshAllPSFMStartingWithShortCode();
    			dialogSelectProductSizeFinMethod.setVisible(true);
    			selectedPSFM = dialogSelectProductSizeFinMethod.getSelectedObject();
    		}
    		// A chosen product is recorded on the server as a new item with ID -1. Without a
    		// selection nothing is recorded, yet the scan info below is still built with empty
    		// product fields and returned.
    		if (selectedPSFM != null){
    			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(-1);
    			urip.setProduct(new Product(selectedPSFM.getProductID()));
    			urip.setSizeDefinition(new SizeDefinition(selectedPSFM.getSizeID()));
    			urip.setFinishingMethod(new FinishingMethod(selectedPSFM.getFinishingMethodID()));
    			ProxyAppServer.getInstance().getPWBMgr().processURIforSortDeviceScan(urip, PWBSettings.batch.getID(), client.getID(), currentSession.getID(), ABSSettings.getWorkstationSettings().getLtxSortingStationID());
    		}
    		// The scan info carries the client and the selection; the server call below completes
    		// it for this session, and its result replaces usi.
    		URIScanInfo usi = new URIScanInfo();
    		usi.setClientNumber(client.getClientNumber());
    		usi.setClientName(client.getClientName());
    		usi.setClientID(client.getID());
    		usi.setDepartmentNo((int) client.getDepartmentNo());
    		usi.setDepartmentDescription(client.getDepartmentDescription());
    		usi.setRoomNo(client.getRoomNo());    		
    		usi.setProductCode(selectedPSFM != null ? selectedPSFM.getProductCode() : null);
    		usi.setProductDescription(selectedPSFM != null ? selectedPSFM.getProductDescription() : null);
    		usi.setFinishingMethodCode(selectedPSFM != null ? selectedPSFM.getFinishingMethodCode() : null);
    		usi.setFinishingMethodDescr(selectedPSFM != null ? selectedPSFM.getFinishingMethodDescription() : null);
    		
    		usi = ProxyAppServer.getInstance().getPWBMgr().getURIforOUTSCANSORTDEVICEProcessCount(usi,currentSession.getID());
    		    		
    		return usi;
    	}    	
    	return null;
    }

    /**
     * Count-code items cannot be modified, flagged or relabelled; Cancel scan keeps whatever state
     * it had.
     */
    protected void actionsAfterProcessCountCode(){
    	btnModify.setEnabled(false);
    	btnFlag.setEnabled(false);
    	btnReLabel.setEnabled(false);    	
    }
    
    /**
     * Cancels the last accepted item on the server and rolls the previous-scan state back.
     * lastIDCode and prevClient come from prevUniqueItemScanInfo and prevRosPos from the
     * previous-row field; the detail fields are cleared while the previous-scan fields stay.
     */
    protected void actionCancelScan() {
        try {
        	            	
        	// Set before the server call, so it stays set for the next scan even when the cancel
        	// fails.
        	cancelScan = true;
        	
            ProxyAppServer.getInstance().getPWBMgr().cancelSortDeviceScan(uniqueItemScanInfo.getId());

            // With no earlier accepted item, lastIDCode becomes empty.
            PWBSettings.lastIDCode = prevUniqueItemScanInfo != null ? prevUniqueItemScanInfo.getUriPrimaryID() : "";

            prevRosPos = new ArrayList<String>();

            String s = txtPreviousRowPos.getText();
            // e.g. field text "A3 | 12" gives ["A3", "12"] once spaces are removed; text without
            // "|" leaves the list empty, and actionIDCodeScanned then skips the previous-row
            // field.
            if (s != null && s.contains("|")){

                prevRosPos = new ArrayList<String>();
                prevRosPos.add(s.substring(0, s.indexOf("|")).replaceAll(" ", ""));
                prevRosPos.add(s.substring(s.indexOf("|") + 1).replaceAll(" ", ""));
            }
            prevClient = new Client();
            prevClient.setClientNumber(prevUniqueItemScanInfo != null ? prevUniqueItemScanInfo.getClientNumber() : null);
            prevClient.setName(prevUniqueItemScanInfo != null ? prevUniqueItemScanInfo.getClientName() : null);

            titleScanDetails.setText(res.getString("titleScanDetails"));
            txtClient.setText("");
            txtDept.setText("");
            txtRoom.setText("");
            txtProduct.setText("");
            txtFinishingMethod.setText("");
            lblRowPositionValue.setText("");

        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
    }
    /**
     * Nothing is released when the used and unused counts are equal or nothing is unused; e.g.
     * used 5 and unused 5 only shows the warning and returns without refreshing the table.
     * Otherwise the server releases the unused locations and the table is refreshed even when that
     * fails.
     */
    private void actionReleaseUnused(){
    	try{
	    	
	    	if(currentSession.getUsed() == currentSession.getUnused() || currentSession.getUnused() == 0){
	    		OptionPaneTS.showMessageDialog((MainApplicationTS1) this.getTSParent(), res.getString("MsgUnusedLocations"), res.getString("Warning"), 2);
	    		return;
	    	}
	    
	    	ProxyAppServer.getInstance().getPWBMgr().releaseUnusedForSortDeviceScan(this.currentSession.getID());
	    
    	}catch (Exception e) {
    		ExceptionHandler.handleWithDialog(e, e.getMessage());
		}
    	refreshTable();
    }
    
    /**
     * Asks for confirmation only when the session has used locations, and an answer of 1 keeps the
     * session. The session is then deleted on the server, and the table is refreshed whether or
     * not the delete succeeded.
     */
    private void actionCancelSession(){    	
    	if(currentSession.getUsed() > 0){
    		int option = OptionPaneTS.showConfirmDialog((MainApplicationTS1) this.getTSParent(), res.getString("MsgAreYouSure"), res.getString("Warning"), 0, 2);
    		if (option == 1){    			
    			return;
    		}
    	  
    	}
    	try {
			ProxyAppServer.getInstance().getPWBMgr().genericDelete(currentSession.getID(), LTXSortSession.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
    	refreshTable();
    }
    
    /**
     * A new offload dialog is built each time. It gets the current field text, the session, the
     * last accepted scan info and the shown row-position text, and the table is refreshed after it
     * returns or fails.
     */
    private void actionStartOffload(){
    	try {
    		dialogOffLoadSession = new DialogOffLoadSession((MainApplicationTS1) this.getTSParent());
			dialogOffLoadSession.showDialog(IDCodeField != null ? IDCodeField.getText() : null, currentSession, uniqueItemScanInfo, lblRowPositionValue.getText());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
    	refreshTable();
    }
    /**
     * Places the dialog so its bottom edge meets the component's top: a component at y 500 and a
     * dialog 200 high give y 300. getLocationOnScreen needs the component to be showing.
     */
    private void setLocationAbove(JDialog dialog, JComponent comp) {
        Point p = comp.getLocationOnScreen();
        dialog.setLocation(((int) p.getX()), (int) (p.getY() - dialog.getHeight()));
    }

    protected boolean processException(Throwable thr) {
        return processException(thr, null);
    }

    protected boolean processException(Throwable thr, ScanEvent se) {
        return processException(thr, se, txtMessageArea);
    }

    /**
     * Picks the message by exception type: fixed texts for missing data and remote failures, the
     * exception's own message for server exceptions, and otherwise the message or, when that is
     * null, toString. It always logs and returns true. The local bundle shadows the screen's
     * bundle.
     */
    public boolean processException(Throwable thr, ScanEvent se, JTextPane txtError) {

        ABSResourceBundle res = ABSResourceBundle.getBundle("Scan_Res");
        if (thr instanceof NoDataFoundException) {
            txtError.setText(res.getString("txtMessageArea_Text"));
        } else if (thr instanceof RemoteException) {
            txtError.setText(res.getString("txtMessageArea_Text1"));
        } else if (thr instanceof ServerArchipelException) {
            String message = ((ServerArchipelException) thr).getMessage();
            txtError.setText(message);
        } else {
            txtError.setText((thr.getMessage() != null ? thr.getMessage() : thr.toString()));
        }
        ExceptionHandler.handleWithLogOnly(thr, "Scan Dialog ");

        return true;
    }

    /**
     * A Swing timer repeats by default, so stopping it on its first tick makes it a one-shot
     * delay. The field is cleared only when no scan is in progress; otherwise scanPerformed's
     * finally block finds the timer stopped and clears it.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        if (e.getSource() == timer) {
            if (timer.isRunning()) {
                timer.stop();
            }
            if (!processing) {
                clearIDCode();
            }
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Each time the window is activated, focus returns to the ID field so the next scan lands
     * there.
     */
    @Override
    public void windowActivated(WindowEvent e) {
        IDCodeField.requestFocus();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Ends a scan: turns the scan signal lights off, makes the field editable, restores the saved
     * colours, empties the field and reloads the session table through scanEnd. mainAppTS must be
     * a Frame for the focus call below.
     */
    protected void clearIDCode() {
        ABSLights.getInstance(ABSFolders.getInstance().getBinFolder(), false).sendEventSignalLightScanALLOff();
        IDCodeField.setEditable(true);
        IDCodePanel.setBackground(savColor);
        txtMessageArea.setBackground(savColor);
        IDCodeField.setText("");
        scanEnd();
        ((Frame) mainAppTS).requestFocus();
        IDCodeField.requestFocus();
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
    
    protected void scanStart() {
    }
    
    /**
     * Each cleared scan reloads the session table from the server.
     */
    protected void scanEnd() {
        refreshTable();
    }

    /**
     * Returning true consumes the event. Only Enter while the ID field is not editable, that is
     * during processing, is swallowed; every other key passes on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // stops Enter key propagation
        if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getKeyCode() == KeyEvent.VK_ENTER && !IDCodeField.isEditable()) {
            return true;
        }
        return false;
    }

    @Override
    public void setTSParent(IMainApplicationTS mainAppTS) {
        this.mainAppTS = mainAppTS;
    }

    public IMainApplicationTS getTSParent() {
        return mainAppTS;
    }

    @Override
    public void addKeyadNumeric(KeypadNumeric keypad) {
    }

    @Override
    public void removeKeyadNumeric(KeypadNumeric keypad) {
    }

    @Override
    public void stateChanged(ChangeEvent e) {
    }

    public void keypadTextEntered(String keypadText) {
    }

    @Override
    public Box getToolBar() {
        return null;
    }

    /**
     * Runs when the screen becomes current. It clears the fields, shows the COM devices panel and
     * opens the ID field's ports, then reloads the table while keeping the selected row index;
     * after the reload that index may belong to a different session if the list changed.
     */
    @Override
    public void setInitialMode() {
        clearAllFields(this);
        mainAppTS.setWeighUnitVersionVisible(false);
        mainAppTS.setCOMPanel(IDCodeField.getCOMDevicesPanel());
        try {
            IDCodeField.openComPorts();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error " + ex.getMessage());
        }
        int crtRow = sortSessionTable.getTable().getSelectedRow();
        refreshTable();
        if (crtRow > -1){
            sortSessionTable.getTable().setRowSelectionInterval(crtRow, crtRow);
        }
    }

    /**
     * Closes the ID field's ports and removes their panel; the sort device command port stays open
     * until the Quit action closes it.
     */
    @Override
    public void close() {
        try {
            IDCodeField.closeComPorts();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
        if (PWBSettings.messageFlagPane != null){
            PWBSettings.messageFlagPane.setVisible(false);
        }
        mainAppTS.removeCOMPanel(IDCodeField.getCOMDevicesPanel());
    }

    /**
     * Opens the label-generation screen with the calling screen, the mode and a customer number.
     * That number is the last scan's customer when positive, otherwise the current session's
     * customer, which then must be set.
     */
    private void generateLabel() {
        HashMap params = new HashMap();
        params.put("callingScreen", screenNumber);
        params.put("callingScreenMode", getMode());
        if (uniqueItemScanInfo != null && uniqueItemScanInfo.getCustomerNumber() > 0) {
            params.put("customerNumber", uniqueItemScanInfo.getCustomerNumber());
        } else {
            params.put("customerNumber", currentSession.getCustomer().getNumber());
        }

        getTSParent().showScreen(2, 4, params);
    }
    

    /**
     * Creates a label for PWBSettings.client through the assign-product dialog and prints it when
     * the server returns a print queue. It then runs the new code through scanPerformed as if
     * scanned, with updateLabel true.
     */
    public void setGenLabel(boolean generate) {
        if (dlgAssignProduct == null) {
            dlgAssignProduct = new DialogAssignProduct((Frame) getTSParent());
        }
        String IDCode = null;
        dlgAssignProduct.showDialog(null, PWBSettings.client.getCustomer(), PWBSettings.client, null, DialogAssignProduct.MODE_NEW_LABEL);
        if (!dlgAssignProduct.isOkPressed()) {
            showErrorMessage = true;
            return;
        }
        boolean userSaysToInvoice = false;
        try {
            // Invoicing is asked about only for charge settings 3 and 5 when the client has no
            // free-of-charge labels left; otherwise userSaysToInvoice stays false.
            if ((chargeResidentialLabels == 3 || chargeResidentialLabels == 5)
                    && !ProxyAppServer.getInstance().getPWBMgr().existsFreeChargeLabels(PWBSettings.client.getID())) {
                int answer = OptionPaneTS.showOptionsDialog(this, res.getString("txtLabelsInvoiced"), res.getString("titleQuestion"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                //0 - button yes, 1 - button no
                userSaysToInvoice = (answer == 0);
            }
            // An absent washing process, colour, printer or delivery note is sent as -1.
            long wpID = dlgAssignProduct.getWashingProcess() == null ? -1 : dlgAssignProduct.getWashingProcess().getID();
            long colorID = dlgAssignProduct.getColor() == null ? -1 : dlgAssignProduct.getColor().getID();
            ArrayList IDCodeAndPrintQueue = ProxyAppServer.getInstance().getPWBMgr().generateLabel(
                    PWBSettings.labelPrinter != null ? PWBSettings.labelPrinter.getID() : -1,
                    PWBSettings.client.getID(), dlgAssignProduct.getProduct().getID(), dlgAssignProduct.getSizeDefinition().getID(),
                    dlgAssignProduct.getFinishingMethod().getID(), wpID, colorID,
                    PWBSettings.clientDeliveryNote == null ? -1 : PWBSettings.clientDeliveryNote.getID(),
                    userSaysToInvoice, null, 34);
            // The server result holds the new code at index 0 and optionally a print queue at
            // index 1; null ends the method without a scan.
            if (IDCodeAndPrintQueue == null){
                return;
            }
            IDCode = (String) IDCodeAndPrintQueue.get(0);

            if (IDCodeAndPrintQueue.size() == 2) {
                IPrintQueue printQueue = (IPrintQueue) IDCodeAndPrintQueue.get(1);
                ArrayList data = new ArrayList(1);
                data.add(printQueue);
                ProxyAppServer.getInstance().printLabelDirectly(data);
            }

            scanPerformed(new ScanEvent(IDCode, true, null), true);

            // The scan info is fetched again and redisplayed after the simulated scan. This needs
            // currentSession and its batch; otherwise the exception is shown in a dialog.
            URIScanInfo uri = ProxyAppServer.getInstance().getPWBMgr().getURIforOUTSCANSORTDEVICE(IDCode, currentSession.getBatch().getID(), false, false, PWBSettings.presortNumber, currentSession.getID());
            actionIDCodeScanned(uri);

        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
    }

    /**
     * Flags selectable in this screen's put-flag dialog.
     */
    private ArrayList getSelectableFlags() throws Exception {
        return ProxyAppServer.getInstance().getGarmentMgr().getAllSelectableFlagsForDialog(
                (short) 4, "SortDeviceScan", true,false);
    }
    
    /**
     * Shows dialog Assign Product
     * @param uri
     * @return <code>true</code> if user made a selection and pressed Ok and
     * the transfer was successful, <code>false</code> otherwise.
     */
    public boolean assignItem(URIScanInfo uri) {
        if (dlgAssignProduct == null) {
            dlgAssignProduct = new DialogAssignProduct((Frame) getTSParent());
        }
        // The customer and client passed to the dialog carry only the IDs, numbers and names from
        // the scan info; the ID field's current text is the code being assigned.
        Customer cust = new Customer(uri.getCustomerID());
        cust.setNumber(uri.getCustomerNumber());
        cust.setName(uri.getCustomerName());
        Client c = new Client(uri.getClientID());
        c.setClientNumber(uri.getClientNumber());
        c.setName(uri.getClientName());
        c.setCustomer(cust);
        dlgAssignProduct.showDialog(IDCodeField.getText(), cust, c, null, DialogAssignProduct.MODE_ASSIGN);
        if (!dlgAssignProduct.isOkPressed()) {
            return false;
        }
        if (!PWBSettings.assignProduct(IDCodeField.getText(), uri, dlgAssignProduct.getProduct(),
                dlgAssignProduct.getSizeDefinition(), dlgAssignProduct.getFinishingMethod(),
                dlgAssignProduct.getWashingProcess(), dlgAssignProduct.getColor())) {
            return false;
        }

        return true;
    }

    /**
     * looks up the sorting station of this workstation and stores its ID in the workstation settings
     */
    protected void mapObjectToScreen(PersistentObject po){
    	LTXSortingStation ltxSortingStation = (LTXSortingStation)po;
    	// Stays -1 when the lookup fails, and that value is stored anyway; refreshTable then lists
    	// sessions without a station filter, and processURI passes -1 as the station.
    	long ltxSortingStationID = -1;
		// get ltxSortingStationID from db an update the WorkstationSettings
		try{
			ltxSortingStationID = ProxyAppServer.getInstance().getHelperMgr().
					getFirstID("LTXSORTINGSTATION", "LTXSORTINGSTATION_ID", 
							"WORKSTATION_ID", Long.valueOf(ABSSettings.getWorkstationSettings().getID()));
		}catch (Exception ex2){
			ExceptionHandler.handleWithLogOnly(ex2 , ex2.getMessage());
		}
		ABSSettings.getWorkstationSettings().setLtxSortingStationID(ltxSortingStationID);
    }

    /**
     * Reloads the sessions into the table, filtered to this workstation's sorting station when one
     * is known. On a load failure the finally block still runs with a null list, disabling the
     * session buttons and table navigation, and the table keeps its old rows.
     */
    public void refreshTable() {
        ArrayList sessionList = null;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            if (ABSSettings.getWorkstationSettings().getLtxSortingStationID() != -1) {
                sc.addCondition("ltxsortingstation_id", 1,
                        Long.valueOf(ABSSettings.getWorkstationSettings().getLtxSortingStationID()), 9);
            }
            sessionList = ProxyAppServer.getInstance().getPWBMgr().genericGetAll(sc, LTXSortSession.class);
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            return;
        } finally {
            // session actions and navigation are only usable when sessions exist
            boolean enableAllowed = sessionList != null && sessionList.size() > 0;
            setEnabledButtonsHeader(enableAllowed);
            sortSessionTable.btnFirst.setEnabled(enableAllowed);
            sortSessionTable.btnLast.setEnabled(enableAllowed);
            sortSessionTable.btnNext.setEnabled(enableAllowed);
            sortSessionTable.btnPrevious.setEnabled(enableAllowed);
        }
        sortSessionTable.populate(sessionList);
    }
    
    private class ActionQuit extends ActionTS {

        ActionQuit(String description) {
            super(description, KeyEvent.VK_F10, "/obvatia/ts/icons/Cancel.gif");
        }

        /**
         * Asks for confirmation, and an answer of 1 cancels. Otherwise the shared command port is
         * closed and the application shut down; the shutdown also happens when the dialog or the
         * close throws.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
            	int option = OptionPaneTS.showConfirmDialog((MainApplicationTS1) ScreenSortDeviceScan.this.getTSParent(), res.getString("MsgAreYouSure"), res.getString("Warning"), 0, 2);
    			if (option == 1){    			
    				return;
    			}
            	if(sortDeviceCommandPort != null){
            		sortDeviceCommandPort.close();
            	}
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }
            ScreenSortDeviceScan.this.getTSParent().shoutDown();
        }
    }

    private class ActionModify extends ActionTS {

        ActionModify(String description) {
            super(description, KeyEvent.VK_F2, "/obvatia/ts/icons/Modify.gif");
        }

        /**
         * Acts on the rejected item when the last lookup produced one, otherwise on the last
         * accepted item. It changes product, size, finishing method, washing process and colour on
         * the server and refreshes the product and finishing-method fields in the current
         * language; cancelling only returns focus.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            URIScanInfo uniqueItemScanInfoSel = rejectedUniqueItemScanInfo != null ? rejectedUniqueItemScanInfo : uniqueItemScanInfo;

            if (dlgAssignProduct == null) {
                dlgAssignProduct = new DialogAssignProduct((Frame) getTSParent());
            }
            Customer cust = new Customer(uniqueItemScanInfoSel.getCustomerID());
            cust.setNumber(uniqueItemScanInfoSel.getCustomerNumber());
            cust.setName(uniqueItemScanInfoSel.getCustomerName());
            Client client = new Client(uniqueItemScanInfoSel.getClientID());
            client.setClientNumber(uniqueItemScanInfoSel.getClientNumber());
            client.setName(uniqueItemScanInfoSel.getClientName());
            client.setCustomer(cust);
            // prevIDCode is the last scanned code, accepted or rejected, so it matches the item
            // chosen above.
            dlgAssignProduct.showDialog(prevIDCode, cust, client, uniqueItemScanInfoSel, DialogAssignProduct.MODE_MODIFY);
            if (!dlgAssignProduct.isOkPressed()) {
                IDCodeField.grabFocus();
                return;
            }
            try {
                long wpID = dlgAssignProduct.getWashingProcess() == null ? -1 : dlgAssignProduct.getWashingProcess().getID();
                long colorID = dlgAssignProduct.getColor() == null ? -1 : dlgAssignProduct.getColor().getID();
                ProxyAppServer.getInstance().getPWBMgr().modifyProduct(uniqueItemScanInfoSel.getId(),
                        dlgAssignProduct.getProduct().getID(), dlgAssignProduct.getSizeDefinition().getID(),
                        dlgAssignProduct.getFinishingMethod().getID(), wpID, colorID, -1, true);

                DescriptionObject dObj = dlgAssignProduct.getProduct().getDescription(ABSSettings.getCurrentLanguage());
                txtProduct.setText(dlgAssignProduct.getProduct().getCode(), dObj == null ? null : dObj.getDescription());

                dObj = dlgAssignProduct.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage());
                txtFinishingMethod.setText(dlgAssignProduct.getFinishingMethod().getCode(), dObj == null ? null : dObj.getDescription());
                IDCodeField.grabFocus();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
            }
        }
    }

    private class ActionFlag extends ActionTS {

        ActionFlag(String description) {
            super(description, KeyEvent.VK_F3, "/obvatia/icons/placeflag.gif");
        }

        /**
         * Opens the flag dialog for the rejected item when one exists, otherwise for the last
         * accepted one; the dialog is built once, with the flags loaded at construction.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                URIScanInfo uniqueItemScanInfoSel = rejectedUniqueItemScanInfo != null ? rejectedUniqueItemScanInfo : uniqueItemScanInfo;
                if(dlgPutFlag == null){
                	dlgPutFlag = new DialogPutFlag((Frame) getTSParent(), selectableFlags);
                	dlgPutFlag.setTitle(getTitle());
                	dlgPutFlag.setLocationRelativeTo((Frame) getTSParent());
                }
                dlgPutFlag.showSelectFlags(uniqueItemScanInfoSel.getId());
                IDCodeField.requestFocus();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);

            }
        }
    }

    private class ActionReLabel extends ActionTS {

        ActionReLabel(String description) {
            super(description, KeyEvent.VK_F6, "/obvatia/icons/labelprinter4.gif");
        }

        /**
         * Reprints the label of the rejected or last accepted item on the configured printer; the
         * label is sent directly only when the returned queue's printer has its
         * generate-print-file value at 1.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            URIScanInfo uniqueItemScanInfoSel = rejectedUniqueItemScanInfo != null ? rejectedUniqueItemScanInfo : uniqueItemScanInfo;

            try {
                IPrintQueue printQueue = ProxyAppServer.getInstance().getPWBMgr().reprintLabel(
                        uniqueItemScanInfoSel.getId(), PWBSettings.labelPrinter.getID(),
                        PWBSettings.clientDeliveryNote == null ? -1 : PWBSettings.clientDeliveryNote.getID());
                if (printQueue != null && printQueue.getLabelPrinter() != null && printQueue.getLabelPrinter().getGeneratePrintFile() == 1) {
                    ProxyAppServer.getInstance().getApplicationAccessHelperMgr().printLabelDirectly(
                            printQueue.getStringBufferToPrint(), printQueue);
                }
                IDCodeField.grabFocus();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_reprint"));
            }
        }
    }

    private class ActionNewLabel extends ActionTS {

        ActionNewLabel(String description) {
            super(description, KeyEvent.VK_F8, "/obvatia/icons/labelprinter4.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            generateLabel();
        }
    }
    
    private class ActionMoveToLocation extends ActionTS {

        ActionMoveToLocation(String description) {
            super(description, KeyEvent.VK_F7, "/obvatia/ts/icons/MoveDown.gif");
        }

        /**
         * Asks the control buffer to send the next buffered location to the device; nothing
         * happens when no buffer exists.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        	if(currentControlBuffer != null)
        		currentControlBuffer.processNextLocationFromBuffer();
        }
    }
    
    private class ActionCount extends ActionTS {

        ActionCount(String description) {
            super(description, KeyEvent.VK_F3, "/obvatia/icons/autoorder.gif");
        }

        /**
         * Empty, so the hidden Count button triggers nothing.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    private class ActionCancelScan extends ActionTS {

        ActionCancelScan(String description) {
            super(description, KeyEvent.VK_ESCAPE, "/obvatia/ts/icons/Delete.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            actionCancelScan();
        }
    }

    private class ActionNewLocation extends ActionTS {

        ActionNewLocation(String description) {
            super(description, KeyEvent.VK_F5, "/obvatia/icons/Export.gif");
        }

        /**
         * The chosen location gets the new status through a direct column update, and the operator
         * is shown its row and position.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
            	ArrayList<LTXSortSessionLocContents> listLocations = null;
            	LTXSortSessionLocContents currentLTXsortsessionloccontents = null;
            		// Only the first location returned is updated, if it is open (the closed ones come
            		// after the open ones). If none is open, nothing changes.
            		listLocations = ProxyAppServer.getInstance().getPWBMgr().offLoadGetLocationsForSortDeviceScan(currentSession.getID());
                	if(listLocations != null && !listLocations.isEmpty() && listLocations.get(0).getLtxSortSessionLocation().getStatus() == 0){
                		currentLTXsortsessionloccontents = listLocations.get(0);
                	}
                	if(currentLTXsortsessionloccontents != null){
                		ProxyAppServer.getInstance().getBillingMgr().updateColumn("LTXSORTSESSIONLOCATION", "STATUS", currentLTXsortsessionloccontents.getLtxSortSessionLocation().getID(), 1, 4);
                		OptionPaneTS.showMessageDialog((MainApplicationTS1) ScreenSortDeviceScan.this.getTSParent(), res.getString("msgNewLocation") + " "
                				+ currentLTXsortsessionloccontents.getLtxSortSessionLocation().getRowCode() + " - "
                				+ currentLTXsortsessionloccontents.getLtxSortSessionLocation().getPositionCode(), res.getString("btnNewLocation"), 1);
                	}
            } catch (Exception exc) {
                ExceptionHandler.handleWithLogOnly(exc, exc.getMessage());
            }
        }
    }
        
    private class ActionNewSession extends ActionTS {

        ActionNewSession(String description) {
            super(description, KeyEvent.VK_F1, "/obvatia/ts/icons/container.gif");
        }

        /**
         * Switches to screen 13 and, when that is the new-session screen, reloads its table with a
         * null argument.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        	ScreenSortDeviceScan.this.getTSParent().showScreen(13);
        	if(ScreenSortDeviceScan.this.getTSParent().getCurrentScreen() instanceof ScreenSortDeviceScanNewSession )
        		((ScreenSortDeviceScanNewSession)ScreenSortDeviceScan.this.getTSParent().getCurrentScreen()).refreshTable(null);
        }
    }
    
private class ActionCompleteness extends ActionTS {
    	
    	ActionCompleteness(String description) {
            super(description, KeyEvent.VK_F9, "/obvatia/ts/icons/completeness.gif");
        }

        /**
         * The dialog is built on every press and returns focus to the ID field when disposed, so
         * scanning can continue.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
	       CompletenessDialog dlg = new CompletenessDialog((JFrame)ScreenSortDeviceScan.this.getTSParent()) {
		           @Override
		           public void dispose() {
		               super.dispose();
		               IDCodeField.requestFocus();
		           } 
	       };   		
	       dlg.setVisible(true);
       }
    }

    private class ActionStartOffload extends ActionTS {

    	ActionStartOffload(String description) {
            super(description, KeyEvent.VK_F12, "/obvatia/icons/Process.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	actionStartOffload();
        }
    }
    
    private class ActionReleaseUnused extends ActionTS {

    	ActionReleaseUnused(String description) {
            super(description, 0, "/obvatia/icons/CancelExport.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	actionReleaseUnused();
        }
    }
    
    private class ActionCancelSession extends ActionTS {

    	ActionCancelSession(String description) {
            super(description, 0, "/obvatia/ts/icons/No.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	actionCancelSession();
        }
    }
    
    private class ActionDevice extends ActionTS {

    	ActionDevice(String description) {
            super(description, 0, "/obvatia/icons/info.gif");
        }

        /**
         * Switches to screen 14.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        	ScreenSortDeviceScan.this.getTSParent().showScreen(14);
        }
    }    
}
