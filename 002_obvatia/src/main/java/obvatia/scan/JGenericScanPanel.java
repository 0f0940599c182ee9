/*
 * Provides the shared Swing screen behind the scan forms: a header with an ID-code field fed by
 * COM-port or TCP/IP readers, a content area that subclasses fill, and a footer with a coloured
 * message area and a toolbar. Each read arrives in scanPerformed, which asks the application
 * server for the item's scan info and lets the subclass validate and display it. It then merges
 * and confirms flags in the two flag panes, sends the scan for processing and prints the label
 * queues the server returns. The result colour stays until a Swing timer of scanMessageTime
 * milliseconds clears and unlocks the field; scanPerformed and the timer handler are both
 * synchronized on the panel and coordinate through the processing flag. Toolbar actions reuse
 * uniqueItemScanInfo and prevIDCode from the last scan, and actionDestroy undoes what the
 * constructor set up: UIManager fonts, ports, dialogs and the stored count info.
 */
package obvatia.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.MainFrame;
import obvatia.forms.applicationaccess.PrintLabelPreviewDialog;
import obvatia.forms.scan.JResidualValue;
import obvatia.forms.scan.LastTreatmentBatchContainer;
import obvatia.forms.scan.OutScanForm;
import obvatia.forms.scan.RepairScanForm;
import obvatia.forms.scan.TSAppServiceChargeRegistrationDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSHelpKeysGenerator;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSSettingsEvent;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.IToolTipEnabledForm;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSScrollTablePane;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.SwingUtils;
import obvatia.ts.pwb.DialogImageViewerAndRecorder;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Subclasses must supply actionIDCodeScanned, validateUniqueItem, scanStart and scanEnd. They may
 * override the hooks that return fixed values here, such as isDifferentInscanRoute,
 * validateSortingUniqueItem, getComponentNextToIdCode, isAssignChipScan and isUHFSingleRead, to
 * change the scan path without rewriting scanPerformed.
 */
public abstract class JGenericScanPanel extends JPanel
        implements EmbeddedPanelIC, IScanListener, ActionListener, WindowListener,  
                KeyEventDispatcher, IToolTipEnabledForm, 
                IParentOfImageViewerAndRecorderDialog {

    /**
     * Kept only for the IToolTipEnabledForm accessors below; initPO passes the workstation's
     * field-help setting to JABSPresentationObject together with this panel.
     */
    private boolean helpFieldActivated = false;

    protected static final int NO_OF_GROUPS = 4;
    
    protected Frame parentFrame;
    protected JPanel contentPanel;
    protected JPanel IDCodePanel;
    protected JIDCodeLabel IDCodeLabel;
    public JIDCodeField IDCodeField;
    protected JLabel lblTime;
   
    protected JTextPane txtMessageArea;
    protected JABSFaddingLabel titleLabel;
    protected JABSFaddingLabel titlePreviousScan;
    protected JABSFaddingLabel msgAreaPanel;
   
    protected JPanel toolBar;
   
    protected JConfirmFlagPane confirmFlagPane;
    protected JMessageFlagPane messageFlagPane; 
    private JFlagPane selectFlagPane;
    /**
     * Passed to the server on most lookups and tested throughout: it selects the ID
     * configurations, the count info row, the flag options and sounds, the treatment-check and
     * washes-flag branches, and whether TCP/IP is used.
     */
    protected int dialogType;
    private PersistentObject parentObject;
    /**
     * ID code of the last read that reached display, empty until then; reprintLabel, RepairAction
     * and the previous-scan title all use it.
     */
    protected String prevIDCode;
    /**
     * showFlagsOptions holds FlagOptions rows that filterFlags and showFlags find with
     * indexOf(flag); flagSounds is null when its lookup failed, and both are handed to every flag
     * pane built.
     */
    protected ArrayList showFlagsOptions, flagSounds;
    /**
     * Item currently shown; set after validation or from a ScanException that carried scan info,
     * and set to null by clearAllFields on an error scan.
     */
    protected UniqueItemScanInfo uniqueItemScanInfo;
    /**
     * Set only for reads that passed validateUniqueItem, and unlike uniqueItemScanInfo never
     * cleared by clearAllFields.
     */
    protected UniqueItemScanInfo lastItemScanned;
    /**
     * Counters for this workstation and dialog type, loaded in the constructor, raised by
     * incrementCountInfo on each validated read while countScans is true, and written back in
     * actionDestroy.
     */
    protected CountInfo countInfo;
    /**
     * Header background captured after layout; clearIDCode restores it after an OK or error
     * colour.
     */
    protected Color savColor;
    /**
     * Delay in milliseconds before the timer clears a result; 800 when the SCANMESSAGETIME setting
     * cannot be read.
     */
    protected int scanMessageTime;
    protected Timer timer;
  
    /**
     * True from just before scanStart until the finally block of scanPerformed; the timer tick and
     * the invokeLater lock check it so that neither acts on the field in the middle of a scan.
     */
    protected boolean processing = false;
    /**
     * When false, validated reads do not raise the batch and day totals.
     */
    protected boolean countScans = true;
    
    /**
     * UIManager fonts in force before the constructor replaced them; actionDestroy puts these
     * back.
     */
    private Font savOptionPaneFont = null;
    private Font savButtonFont = null;

    private JResidualValue dlgResidualValue;
    private Date m_inscanDate;
    /**
     * Stored through setMode and getMode only; nothing in this class reads it.
     */
    private int mode = 2;

    private ABSResourceBundle res = ABSResourceBundle.getBundle("Scan_Res");
    private ABSResourceBundle resForErr = ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res"); 
    /**
     * With show, remembers the last layout previewed by reprintLabel; show turns false when the
     * next reprint uses a layout with the same ID, and that value goes to PrintLabelPreviewDialog.
     */
    protected LabelLayout oldLabelLayout = null;
    protected boolean show;
    /**
     * Both stay -1 until set and are sent with every processScan call; pickListID also goes with
     * the first item lookup.
     */
    protected long qualityTestType_ID = -1;
    protected long pickListID = -1;
    /**
     * Sent to processScan as a long through ABSUtil.fromDateToLong, like the inscan date.
     */
    protected Date m_outscanDate = null;

    private TSAppServiceChargeRegistrationDialog dlgServiceCharge;
    private String formName;

    /**
     * Set by showFlags when a displayed flag's options ask to be shown; openComports then makes
     * messageFlagPane visible, and each new scan and actionDestroy reset it.
     */
    private boolean showMessageFlagPane;
    
    protected long currentRouteControlID;

    private DialogImageViewerAndRecorder dlgImageViewerAndRecorder;
    
    /**
     * True only when the server's database code equals CustomerCode.AUS ignoring case; it enables
     * the extra server call for dialog type 2 in the ScanException path.
     */
    private boolean isCustomerAUS;

    protected boolean isNormalInscan = false;

    public JGenericScanPanel(Frame parentFrame, int dialogType) throws Exception {
        super();
        this.parentFrame = parentFrame;
        this.dialogType = dialogType;
        
        ABSSettings.setDeliveryNoteFont();
         
        // OptionPane and Button fonts are global UIManager values, so every option pane in the
        // application uses the scan fonts while this panel lives; a failure here is only logged.
        try {
            //get panel font settings
            savOptionPaneFont = UIManager.getFont("OptionPane.font");
            savButtonFont = UIManager.getFont("Button.font");
            //set custom panel font
            UIManager.put("OptionPane.font", ABSScanSettings.OPTIONPANE_FONT);
            UIManager.put("Button.font", ABSScanSettings.IDCODE_FONT);
        }catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex,"Error");
        }
        // initControls creates the components that layoutControls places, and both must run before
        // the lines below use IDCodeField, IDCodePanel and txtMessageArea.
        initControls();
        layoutControls();
        //get configuration objects
        ArrayList uniqueIdConfigurations = null;
        if (dialogType == 40) {
                // accept any code of up to 35 characters
                UniqueIdConfiguration uid = new UniqueIdConfiguration();
                uid.setFormat(4);
                uid.setLength(35);
                uid.setMinimumRange(ABSUtil.fillWithChars(" ",35));
                uid.setMaximumRange(ABSUtil.fillWithChars("z", 35));
                uid.setType(3);
                uniqueIdConfigurations = new ArrayList();
                uniqueIdConfigurations.add(uid);    
        } else {
            // For every dialog type other than 40, the accepted code formats are the current
            // business unit's ID configurations of kind 1.
            uniqueIdConfigurations= ProxyAppServer.getInstance().
                    getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.
                            getCurrentBusinessUnit().getID(), 1);
        }
        
        // Dialog type 1 with the ORS module appends the kind-6 configurations to that list; dialog
        // type 33 replaces it with kind 8 only.
        if (dialogType == 1 && hasORS()) {
            //get all other configurations
            uniqueIdConfigurations.addAll(ProxyAppServer.getInstance().
                    getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.
                            getCurrentBusinessUnit().getID(), 6));
     

        } else if  (dialogType == 33) {
                uniqueIdConfigurations = ProxyAppServer.getInstance().
                    getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.
                            getCurrentBusinessUnit().getID(), 8);
           
        } 
        // The field checks each read against these configurations, and scan events from it reach
        // scanPerformed through the listener added next.
        IDCodeField.setUniqueIdConfigurations(uniqueIdConfigurations);        
        IDCodeField.addScanListener(this);
        countInfo = ProxyAppServer.getInstance().getConfigurationMgr().getCountInfo(ABSSettings.getWorkstationSettings().getID(), dialogType);       
        
		// When the stored count date is not today, initializeCountInfo stamps today's date and
		// zeroes the batch total; the day total stays as loaded.
		if(ABSUtil.compareSQLDates(countInfo.getCountDate(),new java.sql.Date(System.currentTimeMillis()))!=0){
                    initializeCountInfo();;
		}
        prevIDCode = "";
        // The flag options for this dialog type decide later which flags show, which need
        // confirmation and which open the message pane.
        showFlagsOptions = ProxyAppServer.getInstance().getScanMgr().
                getShowFlagsPerDialog(dialogType);
        try{
            flagSounds = ProxyAppServer.getInstance().getScanMgr().
                        getFlagSoundsForDialog(dialogType);
        }catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e,"Error");
            flagSounds = null;
        }
        // Both panes start with the same options and sounds; confirmFlagPane is rebuilt on every
        // confirmFlags call, while messageFlagPane is kept until actionDestroy disposes it.
        confirmFlagPane = new JConfirmFlagPane(parentFrame, showFlagsOptions, flagSounds);
        messageFlagPane = new JMessageFlagPane(parentFrame, showFlagsOptions, flagSounds);
        selectFlagPane = null;
        // The header background is read only after layoutControls, so savColor is the colour the
        // panel actually showed before any scan.
        savColor = IDCodePanel.getBackground();
        txtMessageArea.setBackground(savColor);
        // White text on the neutral background until the first scan; clearIDCode later switches to
        // black.
        changeMessageColor(txtMessageArea, Color.WHITE);

        try{
            scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
        }catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex,"Error");
            scanMessageTime = 800;
        }

        // Reader ports are opened at construction; any failure is ignored so the panel is still
        // built, and the field is made editable below either way.
        try {
            openComports();
        }catch (Exception e) {
        }

        IDCodeField.setEditable(true);
        
        // A Swing timer repeats by default; actionPerformed stops it on its first tick, so each
        // timer.start in scanPerformed gives exactly one clear after scanMessageTime milliseconds.
        timer = new Timer(scanMessageTime,this);  

        addKeyListener(
                new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent e) {
                        // Ctrl+F1 is handled on key release and consumed before the context help
                        // opens.
                        if ((e.getKeyCode() == KeyEvent.VK_F1) && e.isControlDown()) {
                            e.consume();
                            startContextHelp();
                        }
                    }
                });

        // The final true binds Ctrl+W to key release, and WHEN_IN_FOCUSED_WINDOW lets it close the
        // tab whichever child holds the focus.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK,true), "closeTab");
        getActionMap().put("closeTab", new AbstractAction(){
            
            @Override
            public void actionPerformed(ActionEvent ae) {
                MainFrame.getInstance().actionCloseTab(ae);
            }
        });
   
           // Registered so windowActivated can return focus to the ID field; actionDestroy removes
           // it again.
           if(parentFrame!=null){
                 parentFrame.addWindowListener(this);;
           }
           // Switched off for the panel's lifetime and switched back on in actionDestroy.
           ABSSettings.enableEnterOnOptionPane(false);
           
           isCustomerAUS = false;
           
           // Any failure reading the database code leaves the flag false, so the extra server call
           // is skipped.
           try{
               isCustomerAUS = CustomerCode.AUS.getCode().
                   equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
           }catch(Exception e){
               isCustomerAUS = false;
           }
        
       }     
    
    private void startContextHelp() {
        MainFrame.getInstance().helpContext();
    }   

    public void initializeTooltips() {
        initPO();
    }
    
    
    /**
     * Tooltips are keyed by the class name that getClassNoDollar and getClassNameNoPackage derive;
     * a NullPointerException while creating them is ignored and the field-help setting is applied
     * anyway.
     */
    private void initPO() {
        Class panelClass = JABSPresentationObject.getClassNoDollar(this.getClass());
        String className = ABSHelpKeysGenerator.getClassNameNoPackage(panelClass);
        try{
            JABSPresentationObject.createToolTips(MainFrame.getInstance().getHelpContextFileForDialogs(className), this);
        }catch(NullPointerException e){
        }
        JABSPresentationObject.setHelpFieldActivated(ABSSettings.isShowFieldHelp(), this);
    }
    
    public void setHelpFieldActivated(boolean helpFieldActivated) {
        this.helpFieldActivated = helpFieldActivated;
    }

    public boolean isHelpFieldActivated() {
        return this.helpFieldActivated;
    }  
    
    /**
     * Returns only the direct children of the panel, in layout order; components nested inside
     * them are not listed.
     */
    public ArrayList getControls(){
        ArrayList controls = new ArrayList(getComponentCount());
        for(int i=0; i< getComponentCount(); i++){
            controls.add(getComponent(i));
        }
        return controls;
    }
    
    public Frame getParentFrame(){
        return parentFrame;
    }

    public void setDateForInscan(Date inscanDate) {
        m_inscanDate = inscanDate;
    }

    public Date getDateForInscan() {
        return m_inscanDate;
    }
    
    /**
     * Besides the ports, this reopens messageFlagPane when the last showFlags asked for it. TCP/IP
     * is used only when isTCPIPCommunication holds and the panel is not an assign-chip scan;
     * otherwise the field opens its COM ports. Focus returns to the field only while it is
     * unlocked.
     */
    @Override
    public void openComports()throws Exception{
        if(messageFlagPane != null && showMessageFlagPane)
            messageFlagPane.setVisible(true);
        
        ABSSettings.setDeliveryNoteFont();
        Workstation ws = null;
        
        ws = ABSSettings.getWorkstationSettings();
        if(isTCPIPCommunication() && !isAssignChipScan()){
            
            IDCodeField.openTCPPort(ws.getIPAddress(), ws.getPortNumber());
            IDCodeField.initReader();          
        }
        else {
            
            IDCodeField.openComPorts();
        }
        if(IDCodeField.isEditable()){
            IDCodeField.requestFocus();
        }
        
    }
    
    
    /**
     * Hides the message pane and restores the default font before closing the reader. The TCP/IP
     * branch follows isTCPIPCommunication alone, and errors are passed to ExceptionHandler.handle
     * instead of being thrown.
     */
    @Override
    public void closeComports() {
        if(messageFlagPane != null)
            messageFlagPane.setVisible(false);
        
        ABSSettings.setDefaultFont();
        try{
            if(isTCPIPCommunication())
                IDCodeField.closeTCPPort();
            else
                IDCodeField.closeComPorts();
                
        }catch(Exception e){
            ExceptionHandler.handle(e);
        }
    }
    
    /**
     * Fixed to true here, so initControls builds a JIDCodeFieldSingleRead and the timer tick casts
     * IDCodeField to that type; an override returning false must keep both places consistent.
     */
    protected boolean isUHFSingleRead(){
        return true;
    }
    
    /**
     * The title is copied to both flag panes so their windows show the form's title.
     */
    @Override
    public void setTitle(String title) {
        titleLabel.setText(title);
        confirmFlagPane.setTitle(title);
        messageFlagPane.setTitle(title);
    }
    
    @Override
    public String getTitle() {
        return titleLabel.getText();
    }
    
    protected void addToToolBar(Component comp){
        toolBar.add(comp);
    }
    
    protected void removeFromToolBar(Component comp){
        toolBar.remove(comp);
    }
    
    /**
     * Overridable and called from the constructor before layoutControls. The reader field's class
     * follows isUHFSingleRead, and its TCP/IP mode is fixed at creation from isTCPIPCommunication,
     * which is why dialogType is assigned before this runs.
     */
    protected void initControls(){
        titleLabel = new JABSFaddingLabel();
        titleLabel.setFont(UIManager.getFont("ABSTitleLabel.font"));
        
        IDCodeLabel = new JIDCodeLabel();
        if (isUHFSingleRead()) {
            IDCodeField = new JIDCodeFieldSingleRead(isTCPIPCommunication(), isAssignChipScan());
        }
        else {
            IDCodeField = new JIDCodeField(isTCPIPCommunication());
        }

        lblTime = new JLabel();
       
        JPanel innerPanel=new JPanel();
        innerPanel.setOpaque(false);
        innerPanel.add(IDCodeLabel);
        innerPanel.add(IDCodeField);
        
        IDCodePanel = new JPanel();
        IDCodePanel.setLayout(new BorderLayout());
        IDCodePanel.add(innerPanel,BorderLayout.WEST);
        IDCodePanel.add(lblTime,BorderLayout.EAST);

        contentPanel = new JPanel();

        titlePreviousScan=new JABSFaddingLabel();
        titlePreviousScan.setText(res.getString("titlePreviousScan_Text"));
       
        txtMessageArea = new JTextPane();
        txtMessageArea.setEditable(false);
        txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);
     
        // The message area gets centred, bold paragraphs in the message font with 10 points of
        // space above, applied to the whole document.
        SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
        StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
        StyleConstants.setBold(set, true);
        StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
        StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
        StyleConstants.setSpaceAbove(set, 10.0f);
        txtMessageArea.setParagraphAttributes(set, true);
        
        toolBar = new JPanel();
        // With the row count fixed at one, GridLayout ignores the 7 and gives each added component
        // an equal-width column, with 3-pixel horizontal gaps.
        toolBar.setLayout(new GridLayout(1,7,3,1));     
    }

    /**
     * Returning null leaves the east side of the header empty; a subclass returns a component to
     * place beside the ID code panel.
     */
    protected Component getComponentNextToIdCode(){
        return null;
    }
    
    /**
     * Title on top and ID code panel in the centre; the optional component from
     * getComponentNextToIdCode goes to the east.
     */
    protected JPanel getHeaderPanel(){
        JPanel hPanel = new JPanel();
        hPanel.setLayout(new BorderLayout());

        hPanel.add(titleLabel,BorderLayout.NORTH);
        hPanel.add(IDCodePanel,BorderLayout.CENTER);
        Component rigthComponent=getComponentNextToIdCode();
        if(rigthComponent!=null)
        hPanel.add(rigthComponent,BorderLayout.EAST);
        return hPanel;
    }
    
    protected void addComDevicesPanel(){
        titleLabel.add(getCOMDevicesPanel(), BorderLayout.EAST);       
    }
    
    /**
     * The COM devices panel comes from the reader field, so it reflects whichever field class
     * initControls created.
     */
    public JPanel getCOMDevicesPanel(){
        return IDCodeField.getCOMDevicesPanel();
    }
    
    /**
     * Children end up as header at index 0, content at 1 and footer at 2; clearIDCode moves focus
     * through index 1. The message area is held at 100 pixels high, between 10 and 5000 wide,
     * preferring 700.
     */
    protected void layoutControls(){
        JPanel headerPanel = getHeaderPanel();  
        addComDevicesPanel();

        msgAreaPanel = new JABSFaddingLabel();
        msgAreaPanel.setMinimumSize(new Dimension(10,100));
        msgAreaPanel.setMaximumSize(new Dimension(5000,100));
        msgAreaPanel.setPreferredSize(new Dimension(700,100));
        msgAreaPanel.setLayout(new BorderLayout());

        msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.NORTH);
        msgAreaPanel.add(txtMessageArea, BorderLayout.CENTER);
        msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(new BorderLayout());
            
        footerPanel.add(msgAreaPanel, BorderLayout.CENTER);
        footerPanel.add(toolBar, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Flags chosen in the most recent confirm pane, the same list processScan sends to the server.
     */
    public ArrayList getScanFlags(){
        return confirmFlagPane.getScanFlags();
    }

    public void setQualityTestType_ID(long id){
        qualityTestType_ID = id;
    }

    /**
     * Always false here, so getUniqueItemForScan never makes its second lookup unless a subclass
     * overrides this.
     */
    public boolean isDifferentInscanRoute(UniqueItemScanInfo uisi){
        return false;
    }
    
    /**
     * Method used for retrieving the UniqueItemScanInfo with all available data for the scanned uhf chip
     * @param se - the ScanEvent that holds the scanned RFID
     * @return the UniqueItemScanInfo object which is needed for further processing
     * @throws Exception 
     */
    public UniqueItemScanInfo getUniqueItemForScan(ScanEvent se) throws Exception{
        UniqueItemScanInfo uisi = null;
        boolean isScansLoggingEnabled=ClientDiagnostics.isScansLoggingEnabled();
        DateTimeFormatter formatter=DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
        if(isScansLoggingEnabled)
            ExceptionHandler.addToLog(">>> before getUniqueItemForScan-1: "+se.getIDCode()+" dialogType: "+ dialogType+" time: "+LocalDateTime.now().format(formatter));
        
        // The first lookup carries the inscan date and pickListID. For dialog type 1, when
        // isDifferentInscanRoute says the route differs, the item is fetched again with the same
        // code and date but without pickListID, and that second result is returned. Log lines
        // carry a millisecond timestamp when scan logging is on.
        uisi = ProxyAppServer.getInstance().getScanMgr().getUniqueItemInfoForScan(se.getIDCode(), dialogType , 
                    ABSUtil.fromDateToLong(m_inscanDate), pickListID);
        if(isScansLoggingEnabled)
            ExceptionHandler.addToLog(">>> after getUniqueItemForScan-1: "+se.getIDCode()+" dialogType: "+ dialogType+" time: "+LocalDateTime.now().format(formatter));
        if(dialogType == 1 && isDifferentInscanRoute(uisi)){
            if(isScansLoggingEnabled)
                ExceptionHandler.addToLog(">>> before getUniqueItemForScan-2: "+se.getIDCode()+" dialogType: "+ dialogType+" time: "+LocalDateTime.now().format(formatter));
            uisi = ProxyAppServer.getInstance().getScanMgr().
            getUniqueItemInfoForScan(se.getIDCode(), dialogType , ABSUtil.fromDateToLong(m_inscanDate));
            if(isScansLoggingEnabled)
                ExceptionHandler.addToLog(">>> after getUniqueItemForScan-2: "+se.getIDCode()+" dialogType: "+ dialogType+" time: "+LocalDateTime.now().format(formatter));
        }
        return uisi;
        
    }
    
    /**
     * Used to get uisi for OUTSCAN_EXTRA
     * @param idCode - corresponds to RFID
     * @return uisi object for further processing
     * @throws Exception 
     */
    public UniqueItemScanInfo getUniqueItemForOutScanExtra(String idCode) throws Exception{
        // Lookup by code and dialog type only, without inscan date or pick list.
        return ProxyAppServer.getInstance().getScanMgr().
            getUniqueItemInfoForScan(idCode, dialogType);
    }
    
    /**
     * Runs once per read and holds the panel's lock, so a timer tick waits until the scan
     * finishes. Order of work: reset the message, mark processing and call scanStart, lock the
     * field, fetch and validate the item, merge flags, then on success confirm and show flags,
     * check prohibit-delivery, process the scan and call actionsAfterProcess; on failure show the
     * error. Finally the timer is started to clear the field later.
     */
    @Override
    public synchronized void scanPerformed(ScanEvent se) {
        // Set when a ScanException carried scan info that was shown, so actionsScanError keeps the
        // content fields instead of clearing them.
        boolean display=false;

        long beginTime=System.currentTimeMillis();
        DateTimeFormatter formatter=DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
        try{
            boolean isScansLoggingEnabled=ClientDiagnostics.isScansLoggingEnabled();
            if(isScansLoggingEnabled)
                ExceptionHandler.addToLog(ABSUtil._getHeaderForExtralogging(se.getIDCode()));
            
            txtMessageArea.setText("");

            changeMessageColor(txtMessageArea, Color.WHITE);

            // Set before scanStart so that the invokeLater lock below and the timer tick both see
            // a scan in progress.
            processing = true;
            scanStart();
            
            if(isScansLoggingEnabled)
                ExceptionHandler.addToLog("2. AFTER SCAN START "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
            
            // scanPerformed can arrive on a reader thread as well as on the event dispatch thread,
            // so the field lock is applied directly on the EDT and through invokeLater
            // otherwise; waiting for the EDT here could block against a timer tick that is
            // waiting for this lock, which is why the two paths are split.
            if (SwingUtilities.isEventDispatchThread()) {
                    IDCodeField.setEditable(false);
            } else {
                SwingUtilities.invokeLater(() -> {
                    // A scan already finished (its timer tick may have cleared the field) leaves
                    // the field as it is.
                    if (processing) {
                        IDCodeField.setEditable(false);
                    }
                });
            }

            // Applies only when a flag-screen position is stored (the two coordinates are not both
            // zero) and the message pane is hidden: it moves there and takes the stored width and
            // height, or 602 by 203 pixels when either stored size is not positive.
            if ((ABSSettings.getFlagScreenXCoordinate() == 0 && ABSSettings.getFlagScreenYCoordinate() == 0) == false) {
                if (messageFlagPane.isVisible() == false) {
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    if(ABSSettings.getFlagScreenHeight() > 0 && ABSSettings.getFlagScreenWidth() > 0 ) {
                          screenSize = new Dimension(ABSSettings.getFlagScreenWidth(), ABSSettings.getFlagScreenHeight());
                    } else {
                        screenSize = new Dimension(602, 203);
                    }
                    int x = ABSSettings.getFlagScreenXCoordinate();
                    int y = ABSSettings.getFlagScreenYCoordinate(); 
                    ABSSettings.setFlagScreenXCoordinate(x);  
                    ABSSettings.setFlagScreenYCoordinate(y);

                    messageFlagPane.setLocation(x, y);
                    messageFlagPane.setSize(screenSize);

                }
            }
            // The message pane is hidden for every new read, and clearing showMessageFlagPane
            // stops openComports from reopening it until showFlags sets it again.
            messageFlagPane.setVisible(false);
            showMessageFlagPane = false;
            // A read the field already rejected skips the lookup and goes straight to
            // actionsScanError, which shows the event's own error message.
            boolean scanOk = se.isScanOk();
            long diffTime=0;
            if(scanOk){
                long ctime=System.currentTimeMillis();
                try{
                    if(isScansLoggingEnabled)
                        ExceptionHandler.addToLog("3. BEFORE GET UNIQUE ITEM: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                    
                    UniqueItemScanInfo uisi = getUniqueItemForScan(se);
                    
                    if(isScansLoggingEnabled){
                        ExceptionHandler.addToLog("4. AFTER GET UNIQUE ITEM: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                        ExceptionHandler.addToLog("5. BEFORE VALIDATE UNIQUE ITEM: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                    }
                    // When validateUniqueItem returns false the read fails with no exception, so
                    // any message comes from the subclass.
                    if(validateUniqueItem(uisi)){
                        
                        if(isScansLoggingEnabled){
                            ExceptionHandler.addToLog("5. AFTER VALIDATE UNIQUE ITEM: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                        }
                        // Stored before actionIDCodeScanned and attachMaxXXWashesFlag, since both
                        // work on uniqueItemScanInfo.
                        uniqueItemScanInfo = uisi;
                        lastItemScanned = uisi;
                        if(countScans)
                            incrementCountInfo();
                        actionIDCodeScanned(uniqueItemScanInfo);
                        // USETREATMENTCHECK, or -1 when it cannot be read, in which case neither
                        // the washes flag for dialog types 1 and 2 nor the treatment check below
                        // runs.
                        int useTreatmentCheck = getUseTreatmentCheck();
                        // For an item with an ID, any dialog type other than 1 and 2 gets the
                        // washes flag check; types 1 and 2 get it only when the setting is 0.
                        // Example: type 4 with the setting 1 still passes through the first
                        // clause, while type 1 with the setting 1 does not.
                        if(uniqueItemScanInfo.getId() > 0 && (
                                (dialogType != 2 &&
                                 dialogType != 1) ||
                                 (dialogType == 2 ||
                                 dialogType == 1 ||
                                 dialogType == 4) && useTreatmentCheck == 0))
                            attachMaxXXWashesFlag();    
                        
                        //Flag list
                        if((dialogType == 22 || dialogType == 2 ||
                                dialogType == 1 || dialogType == 4) && useTreatmentCheck == 1) {
                                // Only with the setting equal to 1 and dialog type 22, 2, 1 or 4:
                                // the server decides whether a treatment check is needed, a
                                // nonzero answer fetches all of the item's flags, and any failure
                                // is reported while the scan continues with the flags it already
                                // had.
                                ArrayList flagList = null;
                                int treatmentCheckNeeded = 0;
                                try {
                                if(isScansLoggingEnabled)
                                    ExceptionHandler.addToLog("6. TREATMENT CHECK NEEDED START: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                                    
                                treatmentCheckNeeded = ProxyAppServer.getInstance().getScanMgr().
                                                treatmentCheckNeeded(dialogType,uisi);
                                    
                                     if(isScansLoggingEnabled){    
                                         ExceptionHandler.addToLog("7. TREATMENT CHECK NEEDED END: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                                        
                                         ExceptionHandler.addToLog("8. FLAGS START: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                                     }
                                    if(treatmentCheckNeeded != 0) {
                                        flagList = ProxyAppServer.getInstance().getScanMgr().
                                                getAllUniqueItemFlags(uisi.getId(), true);
                                    }
                                
                                } catch (Exception e) {
                                        ExceptionHandler.handle(e);	 
                            }

                            // Server flags come first and the item's other flags follow. Example:
                            // server [A, B] and item [B, C] leave [A, B, C]. The merged list is
                            // sorted against the dialog's allowed flags, an empty list when none
                            // are returned. removeAll changes the item's old list, which setFlags
                            // then replaces.
                            if(flagList != null && flagList.size() > 0){
                                ArrayList oldlist=uisi.getFlags();
                                if(oldlist!=null && oldlist.size()>0){
                                    oldlist.removeAll(flagList);
                                    flagList.addAll(oldlist);
                                }
                                ArrayList allowedFlags = ProxyAppServer.getInstance().getScanMgr().
                                getShowFlagsPerDialog(dialogType);
                                if (allowedFlags == null) {
                                    allowedFlags = new ArrayList();
                                }
                                Collections.sort(flagList, new ABSUtil.MyFlagComparator(allowedFlags));
                                
                                uisi.setFlags(flagList);
                                
                            }
                             if(isScansLoggingEnabled)
                                ExceptionHandler.addToLog("9. FLAGS END: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                        }
                    }else{
                        scanOk = false;
                    }
                }catch(ScanException ex){
                    // A ScanException that still carries scan info is shown as the previous scan
                    // and, when validateSortingUniqueItem agrees (always here), passed to
                    // actionIDCodeScanned; the read still counts as failed below.
                    if(ex.getUiScanInfo() != null){
                        try{
                            prevIDCode = se.getIDCode();
                            titlePreviousScan.setText(res.getString("titlePreviousScan_Text") + " " + prevIDCode);
                            if(validateSortingUniqueItem(ex.getUiScanInfo())){
                                actionIDCodeScanned(ex.getUiScanInfo());
                            }                   
                            display = true;
                            uniqueItemScanInfo = ex.getUiScanInfo();
                        }catch(Exception e){
                            if(!processException(e, se))
                                return;
                            scanOk = false;
                        }
                    }
                    // In this class processException returns true on every path, so this return
                    // only happens when a subclass override returns false; timer.start is then
                    // skipped and the finally block clears the field at once.
                    if(!processException(ex, se))
                        return;
                    scanOk = false;
                    
                    try {
                        // For dialog type 2 under the AUS database code, the server is also told
                        // about the rejected item; a failure here is only logged.
                        if(dialogType == 2 && isCustomerAUS) {
                            ProxyAppServer.getInstance().getScanMgr().handleUniqueItemAtCustomer(se.getIDCode());
                        }
                    } catch (Exception exception) {
                        ExceptionHandler.handleWithLogOnly(exception, "An exception has occurred while handling unique item"
                                + " at customer with prohibit delivery flag: "+exception.getMessage());
                    }
                    
                }catch(Exception ex){
                    if(!processException(ex, se))
                        return;
                    scanOk = false;
                }
                // Measures only the lookup, validation and flag merge; the figure is shown beside
                // the ID field in debug mode.
                diffTime=System.currentTimeMillis()-ctime;
            }      
            if(ExceptionHandler.isDebugWorkingMode())
                lblTime.setText("Time="+diffTime+" ms");

            if(scanOk){
                if(isScansLoggingEnabled)
                    ExceptionHandler.addToLog("WAIT FOR CONFIRM FLAGS: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                
                // OK sound and colour are applied before any flag panes open, and the code is
                // recorded as the previous scan.
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound(), true);
                IDCodePanel.setBackground(ABSScanSettings.COLOR_OK);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                changeMessageColor(txtMessageArea, Color.WHITE);
                prevIDCode = se.getIDCode();
                titlePreviousScan.setText(res.getString("titlePreviousScan_Text") + " " + prevIDCode);
                // confirmFlags always returns true in this class, also for null flags. The message
                // pane is shown only when the confirm pane reports acceptance and the item has
                // flags.
                if(confirmFlags(uniqueItemScanInfo.getFlags())){
                    try{
                        if(confirmFlagPane.isAccepted()){
                            if(uniqueItemScanInfo.getFlags() != null){
                                showFlags(uniqueItemScanInfo.getFlags());
                                checkAdditionalChecks();
                            }
                        }

                        // For dialog types 2 and 22, the first flag that prohibits delivery ends
                        // the scan as an error; with stay number 20 the server's stay status is
                        // updated first, and the loop stops so the error is raised once.
                        if (dialogType == 2 ||
                            dialogType == 22) {
                            if (uniqueItemScanInfo != null && uniqueItemScanInfo.getFlags() != null) {
                            Iterator flagIterator = uniqueItemScanInfo.getFlags().iterator();
                                Flag flag;
                                while (flagIterator.hasNext()) {
                                    flag = (Flag)flagIterator.next();
                                    if (flag.isProhibitDelivery()) {
                                        if (uniqueItemScanInfo.getStayNr() == 20) {
                                            ProxyAppServer.getInstance().getScanMgr().updateStayStatus(uniqueItemScanInfo.getId());
                                        }
                                        txtMessageArea.setText(res.getString("msgRejectProhibitDelivery"));
                                        scanOk=false;
                                        actionsScanError(display, se);
                                        break;
                                    }
                                }
                            }
                        }
                        if(isScansLoggingEnabled)
                                ExceptionHandler.addToLog("END WAIT FOR CONFIRM FLAGS: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                        // processScan and actionsAfterProcess run only when no prohibit-delivery
                        // flag turned the scan into an error.
                        if(scanOk){
                             if(isScansLoggingEnabled)
                                 ExceptionHandler.addToLog("10. BEFORE PROCESS SCAN: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                                    processScan();
                             if(isScansLoggingEnabled)
                                 ExceptionHandler.addToLog("11. AFTER PROCESS SCAN: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                            
                            
                            actionsAfterProcess(confirmFlagPane.isAccepted());
                             if(isScansLoggingEnabled)
                                ExceptionHandler.addToLog("12. AFTER ACTIONS AFTER PROCESS SCAN: "+se.getIDCode()+" TIME: "+LocalDateTime.now().format(formatter));
                        }                    

                    }catch(Exception ex){
                        // A failure while confirming or processing shows its message and the error
                        // sound and colour, but keeps the content fields and leaves the toolbar
                        // enabled, unlike actionsScanError.
                        processException(ex);
                        SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(), true);
                        IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                        txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                        changeMessageColor(txtMessageArea, Color.WHITE);
                    }                
                }
                
            }else{
                actionsScanError(display, se);              
            }
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog("Dialog/Scan type was: "+dialogType);
                ExceptionHandler.addToLog(ABSUtil._getFooterForExtralogging(se.getIDCode(), beginTime));
            }
            // From here the field stays locked and coloured until the timer tick calls
            // clearIDCode.
            timer.start(); 
        }finally{
            // The field is cleared right away only when the timer is not running, which happens
            // when the method leaves before timer.start.
            processing = false;
            if (!timer.isRunning()) {
                clearIDCode();
            }
        }
    }

    /**
     * Error display shared by failed reads and prohibit-delivery rejections. Content fields are
     * cleared unless display is set, toolbar buttons are disabled, and the event's message
     * replaces the text only when the reader itself rejected the read; otherwise the text set
     * earlier stays.
     */
    protected void actionsScanError(boolean display, ScanEvent se) {
        if (!display) {
            clearAllFields(contentPanel);
        }
        disableBottomToolBar();
        SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
        IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
        txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
        changeMessageColor(txtMessageArea, Color.WHITE);
        if(!se.isScanOk()) {
            txtMessageArea.setText( se.getErrorMessage());
        }
    }
    
    protected void changeMessageColor(JTextPane txtMessageArea,Color color){
        StyleContext sc = StyleContext.getDefaultStyleContext();
        // All character attributes are replaced by one holding only the foreground colour.
        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        txtMessageArea.setCharacterAttributes(aset, true);
        txtMessageArea.setText(txtMessageArea.getText()); // Calling the late SetText, the new attribute is applied.
        txtMessageArea.repaint();
    }

    protected void processScan()throws Exception{
        ArrayList printQueues = null;

        // Sends the confirm pane's flags and acceptance, cleanroom batch, inscan and outscan
        // dates, quality test type, pick list, last treatment batch, customer container and
        // product weight. Route, route date and stop come from the planned fields when the
        // outgoing route is planned, otherwise from the actual ones.
        printQueues = ProxyAppServer.getInstance().getScanMgr().
                      processScan(uniqueItemScanInfo.getId(), confirmFlagPane.getScanFlags(),
                                  dialogType, confirmFlagPane.isAccepted(),
                                  ABSSettings.getCleanroomBatchNumber(),
                                  ABSUtil.fromDateToLong(getDateForInscan()),qualityTestType_ID, pickListID,
                                  ABSUtil.fromDateToLong(m_outscanDate),
                                  uniqueItemScanInfo.isOutgoingRouteIsPlanned() ? uniqueItemScanInfo.getPlannedOutRouteID() : uniqueItemScanInfo.getOutRouteID(),
                                  ABSUtil.fromDateToLong(uniqueItemScanInfo.isOutgoingRouteIsPlanned() ? uniqueItemScanInfo.getPlannedOutDate() : uniqueItemScanInfo.getOutRouteDate()),
                                  uniqueItemScanInfo.isOutgoingRouteIsPlanned() ? uniqueItemScanInfo.getPlannedOutStopID() : uniqueItemScanInfo.getOutStopID(),
                                  LastTreatmentBatchContainer.getInstance().getBatch(),
                                  countInfo.getCustomerContainer(), uniqueItemScanInfo.getProductWeight()
                                  );

        // The returned print queues are printed without a preview.
        ProxyAppServer.getInstance().printLabelDirectly(printQueues);
    }
    
    /**
     * Returns at once when the server has no automatic flag for 6. Otherwise the server attaches
     * the flag if needed, and only then are the item's flags reloaded for this dialog. A
     * ScanException goes back to scanPerformed's ScanException handler; other failures show a
     * dialog and the scan goes on.
     */
    protected void attachMaxXXWashesFlag()throws ScanException{
        try{
            Flag flagMaxXXWashes = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(6);
            if(flagMaxXXWashes == null)
                return;
            boolean maxXXWashesFlagAttached = ProxyAppServer.getInstance().getScanMgr().
                                              attachMaxXXWashesFlag(uniqueItemScanInfo.getId(),
                                              dialogType);
            if(maxXXWashesFlagAttached){
                uniqueItemScanInfo.setFlags(ProxyAppServer.getInstance().getScanMgr().
                        getAndRefreshUniqueItemFlagsPerDialog(uniqueItemScanInfo.getId(),
                        dialogType));
            }
        } catch (ScanException e){
            throw e;
        } catch (Exception e){
            ExceptionHandler.handleWithDialog(e, "");
        }
    }
    
    protected void disableBottomToolBar() {
        Component comp;
        JButton btn;
        // Only JButton children directly on the toolbar are disabled; other components and nested
        // buttons keep their state.
        Component[] controls = toolBar.getComponents();
        int nr = toolBar.getComponentCount();
        for(int i=0; i<nr; i++) {
            comp = controls[i];
            if(comp instanceof JButton) {
                btn = (JButton)comp;
                btn.setEnabled(false);
            }
        }
    }
    
    /**
     * Builds a new confirm pane on every call, disposing the previous one, and marks it as an
     * outscan screen for dialog type 2. The flags are sorted in place, so the item's own list is
     * reordered, and only the first-priority flags plus show-always flags whose options require
     * confirmation are shown.
     */
    protected boolean confirmFlags(ArrayList flags){
        if(flags == null) 
            return true;
        if(confirmFlagPane != null){
            if ((ABSSettings.getFlagScreenXCoordinate() == 0 && ABSSettings.getFlagScreenYCoordinate() == 0) == false) {
                confirmFlagPane.setLocation(ABSSettings.getFlagScreenXCoordinate(), 
                                            ABSSettings.getFlagScreenYCoordinate());  
                confirmFlagPane.setSize(ABSSettings.getFlagScreenHeight() > 0 && ABSSettings.getFlagScreenWidth() > 0
                        ? new Dimension(ABSSettings.getFlagScreenWidth(), ABSSettings.getFlagScreenHeight()) : new Dimension(602, 203));
            }
            confirmFlagPane.dispose();
        }
        confirmFlagPane = new JConfirmFlagPane(parentFrame, showFlagsOptions, flagSounds);
        if(dialogType == 2)
            confirmFlagPane.setOutscanScreen(true);
        setLocationAbove(confirmFlagPane, txtMessageArea);
        Collections.sort(flags, new FlagPriorityComparator());
        confirmFlagPane.showFlags(filterFlags(flags, true));
        return true;
    }
    
    /**
     * Keeps every flag of the first priority group and, after that group, only flags marked
     * show-always; then drops flags whose options disagree with onlyConfirm. Flags with no options
     * stay in both modes. Example with priorities 1, 1, 2 (show-always), 3: the first three
     * survive the first pass.
     */
    private ArrayList filterFlags(ArrayList flags, boolean onlyConfirm){
        ArrayList result = new ArrayList();
        ListIterator it = flags.listIterator();
        Flag flag;
        FlagOptions fo;
        int index;
        int priority=0;
        boolean firstPrio = true;
        while(it.hasNext()){
            flag = (Flag)it.next();
            if(result.size()==0)
                priority= flag.getPriority();
            
            // Once the priority changes, firstPrio stays false for the rest of the list, even if a
            // later flag returns to the first priority.
            if(firstPrio && priority != flag.getPriority()){
                firstPrio = false;
            }
            if(firstPrio)
                result.add(flag);
            else if(flag.isShowAlways()){
                result.add(flag);
            }
            priority = flag.getPriority();
        }
        it = result.listIterator();
        while (it.hasNext()) {
            flag = (Flag) it.next();
            index = showFlagsOptions.indexOf(flag);
            if (index != -1) {
                fo = (FlagOptions) showFlagsOptions.get(index);
            }else
                fo = null;

            if (fo != null && fo.isConfirm() != onlyConfirm) {
                it.remove();
            }
        }
        return result;
    }
    
    /**
     * Sorts the flags in place, positions the message pane at the stored coordinates or above the
     * message area, and shows the non-confirm flags. showMessageFlagPane is set when any shown
     * flag's options ask to be shown, so openComports reopens the pane later. Always returns true.
     */
    protected boolean showFlags(ArrayList flags){
        Collections.sort(flags, new FlagPriorityComparator());
       
        if(messageFlagPane != null && (ABSSettings.getFlagScreenXCoordinate() == 0 && 
           ABSSettings.getFlagScreenYCoordinate() == 0) == false) {
             
             messageFlagPane.setLocation(ABSSettings.getFlagScreenXCoordinate(), 
                                         ABSSettings.getFlagScreenYCoordinate());  
             messageFlagPane.setSize(ABSSettings.getFlagScreenHeight() > 0 && ABSSettings.getFlagScreenWidth() > 0
                     ? new Dimension(ABSSettings.getFlagScreenWidth(), ABSSettings.getFlagScreenHeight()) : new Dimension(602, 203));
        }
        setLocationAbove(messageFlagPane, txtMessageArea);
        messageFlagPane.setAlwaysOnTop(true);

        ArrayList filteredFlags = filterFlags(flags, false);
        messageFlagPane.showFlags(filteredFlags);
        
        FlagOptions fo;
        int foIndex;
        Iterator it = filteredFlags.iterator();
        while (it.hasNext()) {
            Flag flag = (Flag)it.next();
            foIndex = showFlagsOptions.indexOf(flag);
            if (foIndex == -1) {
                continue;
            }
            fo = (FlagOptions)showFlagsOptions.get(foIndex);
            if(fo.isShow()) {
                showMessageFlagPane = true;
                break;
            }
        }
        return true;
    }
    
    public JTextPane getTxtMessageArea(){
        return txtMessageArea;
    }
    
    public void setOutscanDate(Date m_outscanDate) {
        this.m_outscanDate = m_outscanDate;
    }

    public Date getOutscanDate() {
        return m_outscanDate;
    }
    
    /**
     * Orders flags by priority and then by timestamp, both through ABSUtil helpers; any pair that
     * is not two flags compares as 1.
     */
    private static class FlagPriorityComparator implements Comparator {
        @Override
        public int compare(Object first, Object second){
            if(first instanceof Flag && second instanceof Flag){
                int comp1;
                Flag flag1 = (Flag)first;
                Flag flag2 = (Flag)second;
                comp1 = ABSUtil.compareIntegers(flag1.getPriority(),flag2.getPriority());
                if(comp1 == 0)
                    return ABSUtil.compareSQLDates(flag1.getTimestamp(), flag2.getTimestamp());
                else 
                    return comp1;
            }else
                return 1;
        }
    }

    /**
     * Uses the stored flag-screen coordinates unless both are zero; then the dialog's bottom edge
     * meets the top of comp. Example: comp at screen (100, 600) and a dialog 203 high give (100,
     * 397).
     */
    private void setLocationAbove(JDialog dialog, JComponent comp) {
        Point p = comp.getLocationOnScreen();
        int x = ABSSettings.getFlagScreenXCoordinate();
        int y = ABSSettings.getFlagScreenYCoordinate();
        if (x == 0 && y == 0) {
            y = (int)p.getY() - dialog.getHeight();
            x = (int)p.getX();
        }
        dialog.setLocation(x, y);
    }
    
    protected boolean processException(Throwable thr){
        return processException(thr, null);
    }
    
    /**
     * Puts a message in the message area and always returns true here. NoDataFound and
     * ScanException use fixed handling without logging; a ServerArchipelException shows only the
     * first line of its original message and skips logging when that equals the resource text
     * msgItemIsRag; all other throwables are logged.
     */
    protected boolean processException(Throwable thr, ScanEvent se){
        if(thr instanceof NoDataFoundException){
            txtMessageArea.setText(res.getString("txtMessageArea_Text"));
            return true;
        }        
        if(thr instanceof RemoteException) {     
            txtMessageArea.setText(res.getString("txtMessageArea_Text1"));
        } else if(thr instanceof ServerArchipelException ){
            if(((ServerArchipelException)thr).getOriginalMessage() != null)
            txtMessageArea.setText(((ServerArchipelException)thr).getOriginalMessage().split("\n")[0]);
            else {
              txtMessageArea.setText(thr.getMessage());
                }
            if(resForErr.getString("msgItemIsRag").equals(txtMessageArea.getText())) {
                return true;
            }
        } else if(thr instanceof ScanException){
           
           txtMessageArea.setText(thr.getMessage()!=null?thr.getMessage():thr.toString());
           return true;
        } else {
            txtMessageArea.setText(thr.getMessage()!=null?thr.getMessage():thr.toString());
        }
        ExceptionHandler.handleWithLogOnly(thr ,"Scan Dialog ");
        return true;
    }
    
    /**
     * Maps the dialog type to the flag set name the garment manager expects; an unknown type
     * throws, is caught below and shown through processException, leaving selectFlagPane null. The
     * pane's fourth argument is true for dialog types 15 and 16, and saved flags reach
     * actionAfterSavingFlags.
     */
    private void createSelectFlagPane() {
        String dialogTypeStr = "";
        try{
            switch (dialogType) {
                case 1:
                    dialogTypeStr = "InScan";
                    break;
                case 2:
                    dialogTypeStr = "OutScan";
                    break;
                case 3:
                    dialogTypeStr = "RepairScan";
                    break;
                case 4:
                    dialogTypeStr = "RewashScan";
                    break;
                case 5:
                    dialogTypeStr = "OutScan";
                    break;
                case 6:
                    dialogTypeStr = "CheckPointScan";
                    break;
                case 15:
                    dialogTypeStr = "OutScan";
                    break;
                case 16:
                    dialogTypeStr = "OutScan";
                    break;
                case 18:
                    dialogTypeStr = "DepositStockScan";
                    break;
                case 22:
                    dialogTypeStr = "OutScanSortBatch";
                    break;
                case 24:
                    dialogTypeStr = "PickingScan";
                    break;
                default:
                    throw new IllegalArgumentException("dialogType " + dialogType + " unknown in JGenericScanPanel.createSelectFlagPane()");
            }
            selectFlagPane = new JFlagPane(parentFrame, ProxyAppServer.getInstance().getGarmentMgr().
                    getAllSelectableFlagsForDialog((short)1, dialogTypeStr, true, false), dialogType == 15 || dialogType == 16) {

                protected void actionAfterSavingFlag(ArrayList uiFlags) {
                    JGenericScanPanel.this.actionAfterSavingFlags(uiFlags);
                }
            };
            selectFlagPane.setTitle(titleLabel.getText());
        } catch (Throwable thr) {
            processException(thr);
        }
    }

    
    /**
     * Timer ticks only. The timer is stopped so it fires once per scan; the field is cleared only
     * when no scan is in progress, and the single-read field's RFID and barcode states are reset
     * so the next read is accepted.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        if(e.getSource() == timer){
            if (timer.isRunning()) {
                timer.stop();
            }
            if (!processing) {
                clearIDCode();
            }
            if (isUHFSingleRead()) {
                ((JIDCodeFieldSingleRead)IDCodeField).resetRFIDBarcodeScanned();
                ((JIDCodeFieldSingleRead)IDCodeField).resetBarcodeScanned();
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
     * Each time the parent window is activated, focus goes back to the ID field.
     */
    @Override
    public void windowActivated(WindowEvent e) {
       IDCodeField.requestFocus();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        
    }
    
    /**
     * Unlocks and empties the field, restores the neutral colours with black text, switches the
     * scan signal lights off (errors ignored), and calls the subclass's scanEnd. Focus goes to
     * child 1, the content panel in the base layout, and then back to the field.
     */
    protected void clearIDCode(){
        IDCodeField.setEditable(true);
        IDCodePanel.setBackground(savColor);
        txtMessageArea.setBackground(savColor);
        changeMessageColor(txtMessageArea, Color.BLACK);
        IDCodeField.setText("");
        try{
            ABSSettings.sendEventSignalLightScanALLOff();
        }catch(Exception e){
            
        }
        scanEnd();
        getComponent(1).requestFocus();
        IDCodeField.requestFocus();
    }
    
    /**
     * Undoes the constructor: stops the timer, removes the window listener, restores the saved
     * UIManager fonts, disposes the dialogs, saves the count info (a failure is only logged),
     * closes the reader and re-enables Enter on option panes. The result is whatever actionClose
     * returns, true here.
     */
    @Override
    public boolean actionDestroy(){
        if(timer.isRunning())
            timer.stop();
        parentFrame.removeWindowListener(this);
        UIManager.put("OptionPane.font", savOptionPaneFont);
        UIManager.put("Button.font", savButtonFont);
        ABSSettings.setDefaultFont();
        if(dlgResidualValue!=null)
            dlgResidualValue.dispose();
        if (dlgImageViewerAndRecorder != null) {
            dlgImageViewerAndRecorder.dispose();
        }
        showMessageFlagPane = false;
        messageFlagPane.dispose();
        if(confirmFlagPane!=null)
            confirmFlagPane.dispose();
        try{
            ProxyAppServer.getInstance().getConfigurationMgr().updateCountInfo(countInfo);
        }catch(Exception ex){
            ExceptionHandler.handleWithLogOnly(ex,"Cannot save count info !");
        }
        closeComports();
        ABSSettings.enableEnterOnOptionPane(true);        
        return actionClose();
    }
    
    public boolean actionClose(){
        return true;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
    
    @Override
    public void setAccessLevel(int accessLevel){
        // Only access level 0 is accepted; any other level throws.
        if(accessLevel != 0){
            throw new UnsupportedOperationException("Scan forms cannot have READONLY access !");
        }
    }

    public int getAccessLevel(){
        return 0;
    }
    
    @Override
    public void setFocusFields(){
      IDCodeField.requestFocus();
    }
    

    public PersistentObject getParentObject() {
        return parentObject;
    }
    
    public void setParentObject(PersistentObject parentObject) {
        this.parentObject = parentObject;
    }   
          
    public JABSTablePanel getTableToExport(){
        return null;
    }

    public void displayCounter() {
        
    }

    public void settingChanged(ABSSettingsEvent sev) {

    }

    public void setDialogType(int type){
        dialogType = type;
    }

    public void setCountScans(boolean count) {
        countScans = count;
    }


    /**
     * Walks the panel recursively and empties each known field, table or grid type. Because the
     * JPanel test comes first, a component that is a JPanel is recursed into rather than matched
     * by a later branch. JSortInfo fields are cleared only when they allow it, taking this panel's
     * background.
     */
    protected void clearAllFields(JPanel panel){
        Component component;
        uniqueItemScanInfo = null;
        Component[] controls = panel.getComponents();
        int nr = panel.getComponentCount();
        for(int i=0; i<nr; i++) {
               component = controls[i];
               if(component instanceof JPanel) {
                    clearAllFields((JPanel)component);
               }else if(component instanceof JABSTable) {
                    ((JABSTable)component).removeAll();
               }else if(component instanceof JABSTablePanel) {
                    ((JABSTablePanel)component).clearTable();
               }else if(component instanceof JABSDescriptionsGrid) {
                   JABSDescriptionsGrid descrGrid = (JABSDescriptionsGrid)component;
                   descrGrid.setAllDescriptions(null);
               }else if(component instanceof JABSScrollTablePane) {
                   JABSTable table = ((JABSScrollTablePane)component).table;
                   table.removeAll();
               }else if(ABSDataEntryField.class.isAssignableFrom(component.getClass())){
                   ABSDataEntryField field = (ABSDataEntryField)component;
                   field.clearField();
               }else if(component instanceof JABSRedisplayField) {
                   JABSRedisplayField field = (JABSRedisplayField)component;
                   field.clearField();
               }else if(component instanceof JABSRedisplayDate) {
                   JABSRedisplayDate field = (JABSRedisplayDate)component;
                   field.clearField();
               }else if(component instanceof JSortInfo && 
                       ((JSortInfo)component).isCanBeCleared()){
                   JSortInfo field = (JSortInfo)component;
                   field.setText(null);
                   field.setBackground(getBackground());     
               }
        }
        controls = null;
    }
    
    /**
     * Locks the field, loads the item by prevIDCode and the label layout of the current scan info,
     * and opens a preview; the field is unlocked and refocused in finally, also when there is no
     * scan info. Failures show the Cannot_retrieve_label message.
     */
    public void reprintLabel(){
        LabelPrinter labelPrinter = null;
        try{
            IDCodeField.setEditable(false);
            if(uniqueItemScanInfo == null)
                return;
            UniqueItem uniqueItem = ProxyAppServer.getInstance().
                                    getScanMgr().getUniqueItem(prevIDCode, "AMM".equalsIgnoreCase(getDatabaseCode()), hasInternalcalcAndOverallUnique());
            //printLabel
            LabelLayout labelLayout = (LabelLayout)ProxyAppServer.getInstance().getGarmentMgr().
                        genericLoad(uniqueItemScanInfo.getLabelLayoutID(),LabelLayout.class);
            if(oldLabelLayout != null && oldLabelLayout.getID() == labelLayout.getID())
                show = false;
            else{
                oldLabelLayout = labelLayout;
                show = true;
            }
            PrintLabelPreviewDialog dlg = new PrintLabelPreviewDialog(parentFrame, uniqueItem, 1, labelPrinter, labelLayout, 1, show);
        }catch(Exception ex){
            ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve_label"));
        }
        finally{
            IDCodeField.setEditable(true);
            IDCodeField.requestFocusInWindow();
        }
    }
    
    protected void actionAfterSavingFlags(ArrayList uiFlags){
        
    }
    
    /**
     * Builds the selection pane on first use. For dialog types 15 and 16 the reader ports are
     * closed while the pane is visible and reopened in finally; other types show the selectable
     * flags for the current item's ID. Errors are shown through processException.
     */
    public void putFlags(){
        try{
            if(selectFlagPane == null) {
                createSelectFlagPane();          
                selectFlagPane.setLocationRelativeTo(parentFrame);
            }
            IDCodeField.setEditable(false);
            if(dialogType == 15||dialogType == 16){
                IDCodeField.closeComPorts();
                selectFlagPane.setVisible(true);
            }else
                selectFlagPane.showSelectFlags(uniqueItemScanInfo.getId());
            IDCodeField.setEditable(true);
            parentFrame.repaint();
        }catch(Exception ex){
            processException(ex);
        }finally{
         try{
             if(dialogType == 15||dialogType == 16){
                 openComports();
             }
         }catch (Exception ex) {
                processException(ex);
            }
        } 
    }
    
    protected abstract void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo)throws Exception;
    protected abstract boolean validateUniqueItem(UniqueItemScanInfo uniqueItemScanInfo)throws Exception;
    /**
     * Runs only with the INTERNALCALC module and over-all unique garment IDs. Pool items not tied
     * to a customer must belong to the current business unit unless they are OR pack contents;
     * other items fail only when both their internal and their own business unit differ from the
     * current one. Example: current 7, item 9, internal 7 passes. Failures show an error dialog,
     * then throw ScanException.
     */
    protected void validateCurrentBusinessUnit(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception{
        if(hasInternalcalcAndOverallUnique()){
            if(newUniqueItemScanInfo.getPoolItemValue() == 1){
                if(newUniqueItemScanInfo.getRelatedCustomerID() < 0 && 
                     newUniqueItemScanInfo.getBusinessUnitID() != ABSSettings.getCurrentBusinessUnit().getID()){
                    // check to see if not ORPack contents
                    if (ProxyAppServer.getInstance().getOrsMgr().isORPackContents(newUniqueItemScanInfo.getId(), true) == null) {
                        String message = res.getString("msgProcessInBU") + " " + 
                                     newUniqueItemScanInfo.getProcessingBUCode() + " " + 
                                     newUniqueItemScanInfo.getProcessingBUDescription();
                        SwingUtils.showErrorDialogWithNoDefaultSelection(parentFrame, message, res.getString("msgError"));
                        throw new ScanException(message);
                    } 
                } 
            }else{
                if(newUniqueItemScanInfo.getInternalBUID() > 0 && 
                     ABSSettings.getCurrentBusinessUnit().getID() != newUniqueItemScanInfo.getInternalBUID() &&
                     newUniqueItemScanInfo.getBusinessUnitID() != ABSSettings.getCurrentBusinessUnit().getID()){
                    String message = res.getString("msgProcessInBU") + " " + newUniqueItemScanInfo.getInternalBUCode() + " " + 
                                 newUniqueItemScanInfo.getInternalBUDescription() + res.getString("msgOR")  + " " +
                                 newUniqueItemScanInfo.getProcessingBUCode() + " " + 
                                 newUniqueItemScanInfo.getProcessingBUDescription();
                    SwingUtils.showErrorDialogWithNoDefaultSelection(parentFrame, message, res.getString("msgError"));
                    throw new ScanException(message);
                }
            }
        }
    }
    
    /**
     * Always true here, so every ScanException that carries scan info is passed on to
     * actionIDCodeScanned.
     */
    protected boolean validateSortingUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception{
        return true;
     }
    protected abstract void scanStart();
    protected abstract void scanEnd();
    
    @Override
    public void setParentTabbedPane(JTabbedPane tabPane, int index){
		//no implementation
    }
    
    public void selectParentTab(){
		//no implementation
    }
    
    public void parentTabSelected(){
		//no implementation
    }
    
    /**
     * Toolbar action that opens the flag selection pane through putFlags.
     */
    public class PutFlagAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            putFlags();
        }
    }
    
    /**
     * editable decides whether the repair pointer dialog accepts input; only then are the reader
     * COM ports closed while it is open, otherwise the dialog just lists the repairs for
     * prevIDCode.
     */
    public class RepairAction extends AbstractAction {
        private JRepairPointerDialog dlg = null;
        private boolean editable;
        
        public RepairAction(boolean editable) {
            this.editable = editable;
        }
        
        @Override
        public void actionPerformed(ActionEvent e)  {
            try{
                // The action works only when the current plant has the REPA module; otherwise an
                // information message is shown.
                if(ProxyAppServer.getInstance().hasModule(ABSSettings.
                   getCurrentBusinessUnit().getPlant().getCode(), "REPA")){
                    // Items with an image open the repair pointer dialog; items without one open a
                    // flag pane limited to automatic flag 3, or an empty pane if that flag is not
                    // found.
                    if(uniqueItemScanInfo.isHasImage()) {
                        dlg = new JRepairPointerDialog(parentFrame, editable, getOutScanForm(), prevIDCode, false);
                        dlg.setLocationRelativeTo(parentFrame);
                        if (editable) {
                            IDCodeField.closeComPorts();
                        }

                        dlg.prepareToScan();
                        if (!editable)
                            dlg.showRepairs(prevIDCode);
                        dlg.setVisible(true);
                    }
                    else {
                        boolean openFlagPane = true;
                        //check if the item was already repaired
                        if (uniqueItemScanInfo.getStayNr() == 32) {
                            // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so choosing
                            // OK continues, while Cancel or closing the dialog stops before the
                            // flag pane.
                            if (JOptionPane.showConfirmDialog(parentFrame,
                                    res.getString("msgAlreadyRepair"),
                                    res.getString("titleWarning"),
                                    JOptionPane.OK_CANCEL_OPTION) !=
                                    JOptionPane.YES_OPTION) {
                                openFlagPane = false;
                            }
                        }
                        
                        if(openFlagPane) {
                            ArrayList flagList = new ArrayList();
                            Flag flag = ProxyAppServer.getInstance().getGarmentMgr().getFlagForAutomaticFlagID(3L);
                            if(flag != null) {
                                flagList.add(flag);
                            }
                            JFlagPane flagPane = new JFlagPane(parentFrame, flagList, false);
                            flagPane.setLocationRelativeTo(parentFrame);
                            flagPane.showSelectFlags(uniqueItemScanInfo.getId());
                        }
                    }
                } else {
                    showMessageDialog(parentFrame, res.getString("msgRepairModule"));
                }
            }catch(Exception ex){
                processException(ex);
            }
        }         
    }
    
    /**
     * Null here; RepairAction passes the result to the repair pointer dialog, so a subclass
     * returns its form when it has one.
     */
    protected OutScanForm getOutScanForm(){
        return null;
    }

    /** The scan info of the garment scanned last, null when none is scanned. */
    public UniqueItemScanInfo getUniqueItemScanInfo() {
        return uniqueItemScanInfo;
    }
    
    /**
     * Toolbar action that reprints the label of the last scanned item.
     */
    public class ReprintAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            reprintLabel();
        }
    }
    
    /**
     * Toolbar action that opens the image viewer and recorder for the current item.
     */
    public class ImageAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            openImageDialog();
        }
    }

    public void updateNumberOfImagesPerItem(int numberOfImages) {
    }
    
    /**
     * Replaces any open viewer and does nothing without a current item. The customer is filled in
     * only for customer IDs above 1, and the wearer-or-consumer number becomes a distribution
     * point for pool items or a wearer otherwise, when it is positive. Product and size carry
     * their descriptions in the current language; the field is unlocked in finally.
     */
    public void openImageDialog() {
        try {
            if (dlgImageViewerAndRecorder != null) {
                dlgImageViewerAndRecorder.dispose();
                dlgImageViewerAndRecorder = null;
            }
            if(uniqueItemScanInfo == null)
                return;
            IDCodeField.setEditable(false);
            dlgImageViewerAndRecorder = new DialogImageViewerAndRecorder(
                    this.getParentFrame(),
                    this, 
                    DialogImageViewerAndRecorder.Mode.VIEW_AND_RECORDER, 
                    DialogImageViewerAndRecorder.ScreenMode.NORMAL_CLIENT, 
                    DialogImageViewerAndRecorder.PackageType.GARMENT, 
                    uniqueItemScanInfo.getId());

            Customer customer = null;
            if (uniqueItemScanInfo.getCustomerID() > 1) {         
                customer = new Customer(uniqueItemScanInfo.getCustomerID());
                customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
                customer.setName(uniqueItemScanInfo.getCustomerName());
                customer.setDefaultBU(new BusinessUnit(uniqueItemScanInfo.getCustomerDefaultBUID()));
            }

            DistributionPoint distributionPoint = null;
            if (uniqueItemScanInfo.getWearerConsNumber() > 0 && uniqueItemScanInfo.isPoolItem()) {
                distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(uniqueItemScanInfo.getWearerConsNumber());
                distributionPoint.setDescription(uniqueItemScanInfo.getWearerConsDescription());
            }
            
            Wearer wearer = null;
            if (uniqueItemScanInfo.getWearerConsNumber() > 0 && !uniqueItemScanInfo.isPoolItem()) {
                wearer = new Wearer();
                wearer.setWearerNumber(uniqueItemScanInfo.getWearerConsNumber());
                wearer.setFullName(uniqueItemScanInfo.getWearerConsDescription());
            }
            
            Product product = new Product(uniqueItemScanInfo.getProductID());
            product.setCode(uniqueItemScanInfo.getProductCode());
            product.addDescription(new DescriptionObject('X',
                                ABSSettings.getCurrentLanguage(), 
                                uniqueItemScanInfo.getProductDescription()));
            
            SizeDefinition size = new SizeDefinition(uniqueItemScanInfo.getSizeID());
            size.setCode(uniqueItemScanInfo.getSizeCodeCrSticker());
            size.addDescription(new DescriptionObject('X', 
                                ABSSettings.getCurrentLanguage(), 
                                uniqueItemScanInfo.getSizeDescription()));
            
            dlgImageViewerAndRecorder.showDialog(
                                uniqueItemScanInfo.getPrimaryID(), 
                                customer, 
                                uniqueItemScanInfo.isPoolItem(), 
                                distributionPoint, 
                                wearer, 
                                null, 
                                product, 
                                size);
        } catch (Exception ex) {
                processException(ex);
        } finally {
            try {
                IDCodeField.setEditable(true);
                parentFrame.repaint();
            } catch (Exception ex) {
                processException(ex);
            }
        }
    }
    
    /**
     * Toolbar action that calls the actionReplace hook, empty in this class.
     */
    public class ReplaceAction extends AbstractAction{
        
        @Override
        public void actionPerformed(ActionEvent e) {
            actionReplace();
        }
    }
    
    /**
     * Toolbar action that shows the residual value dialog.
     */
    public class ResidualValueAction extends AbstractAction {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            actionShowResidualValue();
        }
    }
    
    public void actionReplace() {
        
    }
    
    /**
     * The previous dialog is disposed, and a new one is built each time from the current scan
     * info, which may be null.
     */
    public void actionShowResidualValue(){
        if(dlgResidualValue!=null)
            dlgResidualValue.dispose();
        dlgResidualValue = new JResidualValue(parentFrame, uniqueItemScanInfo);
        dlgResidualValue.setVisible(true);
    }
    
    // swallow Enter while the ID code field is locked
    @Override
	public boolean dispatchKeyEvent(KeyEvent e){
		// Returning true marks the event as dispatched, so no component receives it; Enter while
		// the field is editable and every other key return false and are handled as usual.
		if(e.getKeyCode() == KeyEvent.VK_ENTER && e.getKeyCode() == KeyEvent.VK_ENTER &&
			!IDCodeField.isEditable())
			return true;
		return false;
	}
   
    /**
     * Each validated read adds one to both totals; example: batch 41 and day 120 become 42 and
     * 121.
     */
    public void incrementCountInfo(){
        countInfo.setBatchTotal(countInfo.getBatchTotal() +1);
        countInfo.setDayTotal(countInfo.getDayTotal() +1);
    }
    
    /**
     * Stamps today's date and zeroes only the batch total; the day total is left unchanged.
     */
    public void initializeCountInfo(){
        countInfo.setCountDate(new java.sql.Date(System.currentTimeMillis()));
        countInfo.setBatchTotal(0);
    }
	
    /**
     * Empty hook, called after the message pane shows the flags of an accepted scan.
     */
    public void checkAdditionalChecks() throws Exception{
    }
	
	/**
	 * Empty hook, called after processScan with the confirm pane's acceptance.
	 */
	public void actionsAfterProcess(boolean accept) {
		
	}
    
    /**
     * Installs shared OptionPane key bindings in UIManager: Escape closes, Y and N answer, and
     * Left or Right select the first or second option only while no initial selection is set.
     * Because the action map and window bindings are global, they apply to every option pane
     * created afterwards; failures are only logged.
     */
    private void assignActionPane(){
        try{
            AbstractAction CloseAction = new AbstractAction("close") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JOptionPane optionPane = (JOptionPane) e.getSource();
                    optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
                    optionPane.setVisible(false);
                }
            };
            AbstractAction YesAction = new AbstractAction("yes") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JOptionPane optionPane = (JOptionPane) e.getSource();
                    optionPane.setValue(new Integer(JOptionPane.YES_OPTION));
                    optionPane.setVisible(false);
                }
            };

            AbstractAction NoAction = new AbstractAction("no") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JOptionPane optionPane = (JOptionPane) e.getSource();
                    optionPane.setValue(new Integer(JOptionPane.NO_OPTION));
                    optionPane.setVisible(false);
                }
            };
            
            AbstractAction LeftAction = new AbstractAction("left") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JOptionPane optionPane = (JOptionPane) e.getSource();
                    if (optionPane.getInitialSelectionValue() == null) {
                        optionPane.setInitialSelectionValue(0);
                        optionPane.selectInitialValue();
                    }
                }
            };

            AbstractAction RightAction = new AbstractAction("right") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JOptionPane optionPane = (JOptionPane) e.getSource();
                    if (optionPane.getInitialSelectionValue() == null) {
                        optionPane.setInitialSelectionValue(1);
                        optionPane.selectInitialValue();
                    }
                }
            };
            ActionMap map = (ActionMap) UIManager.get("OptionPane.actionMap");
            if (map == null) {
                map = new ActionMap();
                UIManager.put("OptionPane.actionMap", map);
            }
            map.put(CloseAction.getValue(Action.NAME), CloseAction);
            map.put(YesAction.getValue(Action.NAME), YesAction);
            map.put(NoAction.getValue(Action.NAME), NoAction);
            map.put(LeftAction.getValue(Action.NAME), LeftAction);
            map.put(RightAction.getValue(Action.NAME), RightAction);
            UIManager.put("OptionPane.windowBindings", new Object[]{"ESCAPE", "close", KeyStroke.getKeyStroke(KeyEvent.VK_Y, 0), "yes", KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), "no", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right"});
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e,"Error");
        }
    }
    
    protected boolean showConfirmDialog(String message, String title, int optionType, int messageType){
        return showConfirmDialog(message, title, optionType, messageType, false);
    }
    
    /**
     * optionType -1 gives a message-only pane; isNOSelectedByDefault gives Yes and No text buttons
     * with No preselected. The chosen position is stored as the flag-screen position whenever it
     * is not (0, 0). True only for YES_OPTION or a string equal, ignoring case and spaces, to the
     * Yes text; closing the dialog gives false.
     */
    protected boolean showConfirmDialog(String message, String title, int optionType, int messageType, 
            boolean isNOSelectedByDefault){
        // Zero-sized button with no listener; with a keyboard scanner attached it becomes the
        // default button, so an Enter press activates it and does not answer the dialog.
        JButton cb = new JButton();
        cb.setPreferredSize(new Dimension(0,0));
        cb.setMinimumSize(new Dimension(0,0));
        cb.setMaximumSize(new Dimension(0,0));
        assignActionPane();
        JOptionPane pane = null;
        if(optionType == -1)
            pane = new JOptionPane(message, messageType);
        else if(isNOSelectedByDefault){
            pane = new JOptionPane(message, messageType,
                optionType, null, new Object[]{
                        res.getString("btnYes_Text"),
                        res.getString("btnNo_Text")},
                        res.getString("btnNo_Text"));
        }
        else
            pane = new JOptionPane(message, messageType,optionType);
        JDialog dialog = pane.createDialog(JGenericScanPanel.this, title);
        if(ABSSettings.getWorkstationSettings().isKeyboardScannerAttached()){
            JPanel sp = new JPanel();
            sp.add(cb);
            dialog.getContentPane().add(sp, BorderLayout.WEST);
            dialog.getRootPane().setDefaultButton(cb);
            cb.requestFocusInWindow();
        }
        dialog.pack();
        dialog.setVisible(true);
        if (dialog.getX() != 0 || dialog.getY() != 0) {
            ABSSettings.setFlagScreenXCoordinate(dialog.getX());
            ABSSettings.setFlagScreenYCoordinate(dialog.getY());
        }
        dialog.dispose();
        Object selectedValue = pane.getValue();
        if (selectedValue instanceof Integer) {
            int op = (Integer)selectedValue;
            if (op == JOptionPane.YES_OPTION)
                return true;
        }else if(selectedValue instanceof String){
            return ((String)selectedValue).trim().equalsIgnoreCase(res.getString("btnYes_Text").trim());
        }
        return false;
    }
    /**
     * Same hidden default button and position saving as showConfirmDialog, for a plain information
     * message with the standard title; always returns true.
     */
    protected boolean showMessageDialog(Component parentDialog, String message){
        JButton cb = new JButton();
        cb.setPreferredSize(new Dimension(0,0));
        cb.setMinimumSize(new Dimension(0,0));
        cb.setMaximumSize(new Dimension(0,0));
        assignActionPane();
        JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(parentDialog, UIManager.getString("OptionPane.messageDialogTitle"));
        if(ABSSettings.getWorkstationSettings().isKeyboardScannerAttached()){
            JPanel sp = new JPanel();
            sp.add(cb);
            dialog.getContentPane().add(sp, BorderLayout.WEST);
            dialog.getRootPane().setDefaultButton(cb);
            cb.requestFocusInWindow();
        }
        
        dialog.setVisible(true);
        if (dialog.getX() != 0 || dialog.getY() != 0) {
            ABSSettings.setFlagScreenXCoordinate(dialog.getX());
            ABSSettings.setFlagScreenYCoordinate(dialog.getY());
        }
        dialog.dispose();
        return true;
    }
	
	/**
	 * Components are removed only when the panel is already detached from any parent; otherwise
	 * nothing changes and false is returned.
	 */
	@Override
	public boolean cleanUpAllComponents(){
		if(getParent() == null) {
            removeAll();		
            return true;
		} else
		   return false;
	}

    /**
     * True only with a multi-read scanner attached, a non-empty IP address, a nonzero port and
     * dialog type 1, 2, 3 or 26; any failure is reported and gives false.
     */
    protected boolean isTCPIPCommunication(){
        Workstation ws = null;
        try{
            ws = ABSSettings.getWorkstationSettings();
            boolean isMultiReadScannerAttached = ABSSettings.getWorkstationSettings().isMultiReadScannerAttached();
            if(isMultiReadScannerAttached && 
                ws.getIPAddress()!=null && !ws.getIPAddress().equals("") &&
                ws.getPortNumber() != 0 &&
                (dialogType == 1 ||
                 dialogType == 2||
                 dialogType == 3||
                 dialogType == 26))
                    return true;
            return false;
        }catch(Exception e){
            ExceptionHandler.handle(e);
        }
        return false;
    }
    
    /**
     * Returns -1 when the setting cannot be read, after reporting the failure.
     */
    private int getUseTreatmentCheck() {
        int ret = -1;
        try {
            ret = ProxyAppServer.getInstance().getIntegerSettingValue("USETREATMENTCHECK");
        }catch(Exception e) {
            ExceptionHandler.handle(e);	
        }
        return ret;
    }
    
    /**
     * False when the module lookup fails; the failure is reported.
     */
    private boolean hasORS() {
        boolean hasORS = false;
        try { 
            hasORS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"ORS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return hasORS;
        
    }

     /**
      * The form name is fetched from ABSSettings on the first call and cached, but every call
      * writes a log line.
      */
     public String getFormName(){
       if(formName == null){
           formName = ABSSettings.getOpenedFormForReportEngine();           
       }
       ExceptionHandler.addToLog("set ABSTablePanel formName = "+formName+" class name "+this.getClass().getName());
       return formName;
    }

    /**
     * Both the INTERNALCALC module and the over-all unique garment ID setting must hold; any
     * failure is reported and gives false.
     */
    protected boolean hasInternalcalcAndOverallUnique() {
        try{
        return ProxyAppServer.getInstance().hasModule(ABSSettings.
                   getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") 
                   && ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
        }catch(Exception e){
            ExceptionHandler.handle(e);
            return false;
        }
    }

    /**
     * Null when the database code cannot be read.
     */
    protected String getDatabaseCode() {
        String code = null;
        try{
            code = ProxyAppServer.getInstance().getDatabaseCode();
        }catch(Exception e){
            ExceptionHandler.handle(e);
        }
        return code;
    }

    /**
     * False here, so openComports may use TCP/IP; an assign-chip scan overrides it to keep the COM
     * ports.
     */
    protected boolean isAssignChipScan(){
        return false;
    }
    
    /**
     * Loads the full item to get its product and distribution point, storing that point's ID in
     * the scan info as the wearer-or-consumer ID. For a repair scan form, repairs shown in the
     * grid that are neither in the database nor already in the not-saved list are collected first.
     * The service charge dialog then opens with -1 or null for missing item data.
     */
    public class VariableChargesAction extends AbstractAction {
        WearerEmployment wearerEmployment;
        Product product;
        UniqueItem uniqueItem;
        @Override
        public void actionPerformed(ActionEvent e) {
            if(uniqueItemScanInfo != null) {
                try {
                    uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(uniqueItemScanInfo.getId());
                    product = uniqueItem.getProduct();
                    if(!uniqueItemScanInfo.isPoolItem()) {
                        wearerEmployment = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
                        if(wearerEmployment != null && wearerEmployment.getDistributionPoint() != null) {
                            uniqueItemScanInfo.setWearerConsID(wearerEmployment.getDistributionPoint().getID());
                        }
                    } else {
                        if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
                            uniqueItemScanInfo.setWearerConsID(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
                        }
                    }
                  } catch (Exception ex) {
                    processException(ex);
                    }
            }
            try {
                RepairScanForm repairForm = null; 
                ArrayList<RepairHistory> list = null;
                if (JGenericScanPanel.this instanceof RepairScanForm) {
                    repairForm = (RepairScanForm)JGenericScanPanel.this;
                    list = repairForm.getRepairTablePanel().getNotSavedRepairHistoryList();
                    
                    ArrayList gridContent = repairForm.getRepairTablePanel().getTableModel().getDataArray();
                    ArrayList databaseContent = ProxyAppServer.getInstance().getScanMgr().getRepairsForUniqueItem(ABSSettings.getCurrentBusinessUnit().getID(), uniqueItemScanInfo.getId(), ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));
                    
                    // Example: grid rows A, B and C, database A, not-saved list B: only C is added
                    // to the not-saved list.
                    Iterator gridContentIterator = gridContent.iterator();
                    while (gridContentIterator.hasNext()) {
                        boolean found = false;
                        RepairHistory repairHistoryGrid = (RepairHistory)gridContentIterator.next();
                        Iterator databaseContentIterator = databaseContent.iterator();
                        while (databaseContentIterator.hasNext() && !found) {
                            RepairHistory repairHistoryDatabase = (RepairHistory)databaseContentIterator.next();
                            if (repairHistoryGrid.equals(repairHistoryDatabase)) {
                                found = true;
                            }
                        }
                        if (!found) {
                           Iterator notSavedRepairHistoryListIterator = list.iterator();
                           while (notSavedRepairHistoryListIterator.hasNext() && !found) {
                               RepairHistory repairHistoryNotSavedRepairHistoryList = (RepairHistory)notSavedRepairHistoryListIterator.next();
                               if (repairHistoryGrid.equals(repairHistoryNotSavedRepairHistoryList)) {
                                   found = true;
                               }
                           }
                           if (!found) {
                              list.add(repairHistoryGrid);
                           }
                        }
                        
                    }
                }
                // Created on first use and reused for later charges.
                if(dlgServiceCharge == null)
                    dlgServiceCharge = new TSAppServiceChargeRegistrationDialog(null);
                dlgServiceCharge.showScreens(null, 
                        uniqueItemScanInfo != null ? uniqueItemScanInfo.getCustomerID() : -1, 
                        uniqueItemScanInfo != null ? uniqueItemScanInfo.getDepartmentID() : -1, 
                        uniqueItemScanInfo != null ? uniqueItemScanInfo.getWearerConsID() : -1, 
                        new java.sql.Date(System.currentTimeMillis()), 
                        uniqueItemScanInfo != null ? Boolean.valueOf(uniqueItemScanInfo.isCustomerOwned()) : null, 
                        wearerEmployment, product, uniqueItem, list);
                // After the dialog closes, the repair table is reloaded and the collected repair
                // list is added back to it.
                if (JGenericScanPanel.this instanceof RepairScanForm) {
                    repairForm = (RepairScanForm)JGenericScanPanel.this;
                    repairForm.getRepairTablePanel().populate();
                    repairForm.getRepairTablePanel().getTableModel().addObjects(list);  
                }
            } catch (Exception ex) {
                processException(ex);
            }
            
        }
   }

}
