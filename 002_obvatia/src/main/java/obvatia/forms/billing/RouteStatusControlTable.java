/*
 * Shows the current plant's route controls in a sortable table, one row per route and driving
 * date. Status columns are coloured and labelled by MyColorCellRenderer. Four popup buttons in a
 * bottom row group the actions by stage: soil count, packing, route preparation and route close.
 * On every selection or model change, refreshButtons fetches the selected route controls from the
 * billing manager by ID and enables each action from their status codes. Actions open child frames
 * or dialogs held in fields, and each replaces any earlier instance first. Closing those windows,
 * finished background threads and the optional repeating timer all lead to refreshAll, which saves
 * the selected IDs, repopulates the table and selects the same rows again. Settings and module
 * flags read from the application server decide which buttons exist, so code that uses a
 * flag-dependent button must check the same flag.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.delivery.ExternalRouteOptimizingForm;
import obvatia.forms.delivery.MaintainDeliveryNotesForm;
import obvatia.forms.delivery.ProcessExportPDSForm;
import obvatia.forms.delivery.ReportPlantMerchandiseRequirementForm;
import obvatia.forms.delivery.RouteControlContainersPickedUpDialog;
import obvatia.forms.delivery.StraightEvenReturnForm;
import obvatia.forms.garment.MaintainSalesNotesForm;
import obvatia.forms.garment.MountingOrderStatusControlForm;
import obvatia.forms.pwb.MaintainClientDeliveryNoteForm;
import obvatia.forms.scan.CompletnessCheckDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import obvatia.forms.MainFrame;
import obvatia.util.ABSUtil;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.sql.Date;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import obvatia.bl.billing.Stop;
import obvatia.forms.delivery.JBagTagStatusControl;
import obvatia.util.ABSIconProvider;
import obvatia.util.SelectionCriteria;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.WindowConstants;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import obvatia.bl.customer.Country;
import obvatia.models.billing.RouteStatusControlTableModel;
import obvatia.swing.BooleanColorRenderer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import obvatia.forms.ABSSelectionDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.util.ABSStyleProperties;
import java.awt.Font;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import java.awt.Component;
import java.rmi.RemoteException;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table panel that listens to its own row selection through valueChanged and to finished
 * background work through processFinished. Button fields tied to a module flag stay null when the
 * module is absent. Every use of such a button must therefore sit under the same flag test that
 * jbInit used to create it.
 */
public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener, ListSelectionListener
{
	// Button that keeps an attached menu item's enabled state in sync
	private class MyABSButton extends JABSButton {
		/**
		 * Set by SpecialPopupButton.addPopupMenuButton when the button is added to a popup. It
		 * stays null for buttons that were never added, and then setEnabled only changes the
		 * button itself.
		 */
		JMenuItem menuItem;

		public MyABSButton() {
			super();
		}

		public void setMenuItem(JMenuItem mi) {
			this.menuItem = mi;
		}

		/**
		 * Each popup entry forwards its click to this button through doClick, and refreshButtons
		 * only ever enables or disables the buttons. Mirroring the state here keeps the popup
		 * entry greyed out exactly when its button is disabled.
		 */
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);

			if (menuItem != null)
				menuItem.setEnabled(b);
		}
	};

    /**
     * Assigned only in getButtonsToolBarSpecial, from the bundle named there. The constructor
     * body, jbInit and the inner dialog classes all read it, so that method must have run before
     * any of them.
     */
    private transient ABSResourceBundle res;
    
    JABSButton btnMarkAll;
    JABSButton btnUnMarkAll;    
    /**
     * Stage actions shown as items of the four popup buttons rather than directly on screen. Bag
     * tag, PDA transfer, route follow-up, the two mat-sort exports and the view-notes buttons
     * exist only under their module flags or settings; the others are always created in jbInit.
     */
    MyABSButton btnStartSoilCountEntry;
    MyABSButton btnReasonabilityReport;    
    MyABSButton btnGeneratePutUpDoc; 
    MyABSButton btnCompletenessCheck;
    MyABSButton btnRouteOptimization;
    MyABSButton btnGenerateDelDocs;
    MyABSButton btnStraightEvenReturnEntry;
    MyABSButton btnStartSettlement;
    MyABSButton btnRouteList;
    MyABSButton btnMarkCompleted;
    MyABSButton btnContainersPickedUp;
    MyABSButton btnBagTagsPickUp;
    MyABSButton btnPrintPutUpDoc;
    MyABSButton btnMerchRequirement;
    MyABSButton btnSummarySettlement;
    MyABSButton btnReprintMatScanlist;
    MyABSButton btnReprintScanPerRoute;
    MyABSButton btnBagTagsReturn;
    MyABSButton btnMarkReadyForTransferToPDA;
    MyABSButton btnExportMatSortInfo;
    MyABSButton btnExportMatSortInfoPositek;
    MyABSButton btnRouteFollowUp;
    /**
     * Toolbar buttons built in getButtonsToolBarSpecial. The route collection button exists only
     * when the CGPWORKSPOTS module is present, hence the null checks in refreshButtons.
     */
    JABSButton btnStops;
	JABSButton btnRouteCollectionAssign;
	
    /**
     * Created and started only when ROUTECONTROLREFRESH is above zero; otherwise it stays null,
     * which is why actionClose and actionDestroy test it first.
     */
    Timer timer;
    // Settings
	boolean settingUseHandHeldForRa;
    boolean settingSettlementActive;
    boolean settingFullUseDeliveryNote;
    boolean settingASCIIOrderForm;
    /**
     * Refresh interval in minutes. Zero, a negative value or a failed read leaves the timer
     * uncreated.
     */
    int settingRouteControlRefresh;

	/**
	 * Child frames opened by the view and entry actions. Each action disposes its previous frame
	 * before building a new one, so this screen holds at most one frame of each kind.
	 */
	private JFrame settlementFrame;
	private JFrame soilCountEntryFrame;
    private JFrame straightEvenReturnEntryFrame;
	private JFrame packingAndDeliveryNotesFrame;
	private JFrame clientDeliveryNotesFrame;
	private JFrame salesNoteFrame;
	private JFrame mountingOrdersFrame;
	
	/**
	 * Forms hosted in those frames. Only the settlement form's and the straight-even-return form's
	 * actionDestroy results are checked, in actionDestroy(boolean); a false there stops this
	 * screen's own teardown.
	 */
	private SettlementForm settlementForm;
	private MaintainDeliveryNotesForm maintainDeliveryNotesForm;
    private MaintainClientDeliveryNoteForm maintainClientDeliveryNotesForm;    
	private MaintainSalesNotesForm salesNoteForm;
    
    private MountingOrderStatusControlForm mountingOrderStatusControlForm;
	private StraightEvenReturnForm straightEvenReturnEntryForm;

    /**
     * IDs (as Long) of the rows selected before a repopulate, captured by getSelectedRoutesID and
     * matched again by reselectRoutes. The same list object is reused and cleared on each capture.
     */
    ArrayList selectedRoutes;

    /**
     * Shared by both soil threads and by the skipped-routes message in actionRouteList. Each of
     * them overwrites this field with a new dialog.
     */
    private JGenerationProgress progressDlg;

    /**
     * Value of ROUTELISTPRINTALLDELNOTES, false when missing or failing. It is passed to the route
     * list report as a text parameter.
     */
    private boolean allNotes;
    private CompletnessCheckDialog completnessCheckDialog;
    private GenerateRCInvoicesForm dlgGenerateRCInvoices;
    private GeneratePutUpDocumentsForm dlgGeneratePutUpDocuments;
    private PrintPutUpDocForm dlgPrintPutUpDoc;
    private SoilCountEntryForm soilCountEntryForm;
    ReportSoilReasonability reasonabilityForm;
    ReportPlantMerchandiseRequirementForm plantMerchandiseForm;
    
    /**
     * Used by areRowsSelectedForGenerateDelDocs when not every selected row is already invoiced.
     * The constructor forces it to true if its block of setting reads fails.
     */
    boolean settingPackingnoteObligated;      

	/**
	 * Route assistant module flags read in jbInit. hasRouteAssistant is true when either of two
	 * module codes is present. Any of the three flags creates the PDA transfer and follow-up
	 * buttons.
	 */
	boolean hasRouteAssistant;    
	boolean hasRouteAssistantEU;   
	boolean hasRouteAssistantPDS;
    /**
     * Kept in a field so actionDestroy can detach the very listener it registered on the timer.
     */
    transient ActionListener timerActionListener;
    
    /**
     * Created lazily on the first actionRouteAssistant call and reused afterwards. actionDestroy
     * disposes both and sets them to null.
     */
    JFrame frameRouteAssistant = null;                                   
    RouteAssistantForm rsa = null;  
    
    /**
     * Set only by refreshAll, to true and the current row count, for the length of its repopulate
     * call.
     */
    boolean refreshAll = false;
    int linesToRefresh = 0;
    
    /**
     * The four stage popup buttons. Each sits on the east side of its fading label. tableChanged
     * enables them for full access or when the AMMCUSTOM module is present.
     */
    SpecialPopupButton btnSoilCount;
    SpecialPopupButton btnPacking;
    SpecialPopupButton btnRoutePreparation;
    SpecialPopupButton btnRouteClose;
    
	/**
	 * Set and unset signature buttons, created only when ROSCALLOWDNSIGNATURERESET is 1. Every use
	 * is guarded by the same test.
	 */
	private MyABSButton btnSetAllDNToSigned;
	private MyABSButton btnSetAllDNToSigned_NOT;
    MyABSButton btnViewPackingAndDeliveryNotes;
	MyABSButton btnViewClientDeliveryNotes;
	MyABSButton btnViewSalesNotes;
	MyABSButton btnViewMountingOrders;
    
    /**
     * Stage captions in the bottom row. A mouse click on a caption opens its stage popup through
     * doClick on the popup button.
     */
    JABSFaddingLabel lblSoilCount;
    JABSFaddingLabel lblPacking;
    JABSFaddingLabel lblRoutePreparation;
    JABSFaddingLabel lblRouteClose;

    /**
     * True when the MATSTORAGE module is present. It adds the two reprint buttons to the route
     * preparation popup.
     */
    boolean hasMat;
    
    /**
     * One listener shared by most stage buttons; it dispatches on the event source. actionDestroy
     * removes it from each button it was added to.
     */
    transient ActionListener buttonActionListener;

	/**
	 * SCANBYROUTE setting. It enables the completeness check for a single selected row and allows
	 * the delivery-scan relink in actionRouteList.
	 */
	boolean settingScanByRoute;

    boolean hasExtRouteOptimizing;
    
	private MarkReadyForTransferToPDAForm dlgMarkReadyForTransferToPDA;
    private ExternalRouteOptimizingForm externalRouteOptimizingDlg;
    private ExportMatSortInfoForm dlgExportMatSortInfo;
    private ExportMatSortInfoPositekForm dlgExportMatSortInfoPositek;

    private ReportRouteFollowUpForm dlgReportRouteFollowUp;
    private boolean hasMatSortInterface;
    private boolean hasMatSortInterfacePositek;
    boolean hasWashRoom;
    /**
     * DELETENOTVISITEDSTOPS. 0 skips the step, 2 asks before deleting, 1 and 3 delete without
     * asking. Any other nonzero value collects the stops but deletes none.
     */
    private int deleteNotVisitedStops;
    private boolean isAUJ;
    private boolean hasScrutinyModule;
    /**
     * The delivery-scan relink after a route list print runs only when this is 0 and
     * settingScanByRoute is on.
     */
    private int settingDeliveryScanOnRoutePrint;
	MyABSButton btnMarkReadyForTransferToMetric;

	/**
	 * True only when the SORTINGSYSTEM module exists and its module value equals "Routebased",
	 * ignoring case.
	 */
	boolean moduleSORTINGSYSTEM_Routebased;

	private MarkReadyForTransferToMetricForm dlgMarkReadyForTransferToMetric;
	boolean isRecordPassiveTruckStock;
    private ProcessExportPDSForm processExportPDSDlg;
	private static final String SPACE = " ";
	private static final String NEWLINE = "\n";
    /**
     * When true, refreshButtons returns at once and leaves every button as it is. Other code sets
     * it through setNotRefreshButtons.
     */
    private boolean notRefreshBtns=false;
    /**
     * ACTIONFORBRINGSTOPS. Any nonzero value has the server process bring stops with no delivery
     * when a route list is printed. Value 3 also asks about each returned stop in a
     * J3ButtonDialog.
     */
    private int settingActionForBringStops;
    /**
     * Read in jbInit. Only the value 1 creates the signature buttons, adds them to the route close
     * popup and lets the listener and refreshButtons handle them.
     */
    private int settingROSCALLOWDNSIGNATURERESET;
    private boolean hasBagTags;
    private boolean hasCleanroomBatches;
    private boolean hasCGPWORKSPOTS;
    private boolean hasPWBBASIS;
    private boolean ssPWBSCANBYROUTE;
	private RouteCollectionAssign routeCollectionAssign;
	private RouteControlContainersPickedUpDialog routeControlContainersPickedUpDialog;
    /**
     * SOILCOUNTCONFIRMCOMPLETE. 0 marks soil counts complete without asking. 1 asks with No
     * preselected, and any value above 1 asks with Yes preselected.
     */
    private int iSOILCOUNTCONFIRMCOMPLETE;
	private boolean hasModuleAMMCUSTOM;

    /**
     * Reads settings and module flags, starts the refresh timer, sets the first button states and
     * shows the last selection's route controls. The body relies on res and the stage buttons
     * already existing; they are created in getButtonsToolBarSpecial and jbInit.
     */
    public RouteStatusControlTable(Frame parent){
    	super(true, 127, false, false, true, true);
    	
        setTitle(res.getString("titleRouteStatusControl"));
        
		// Defaults are set before the try so that a failed read leaves a defined value instead of
		// one half-set.
		this.settingRouteControlRefresh = 0;
		this.settingDeliveryScanOnRoutePrint = 0;
        this.settingActionForBringStops = 0;
		
		// All of these reads share one try. The first failure skips every read after it, those
		// fields keep their defaults, and the packing-note obligation is forced on.
		try{
    		settingUseHandHeldForRa = ProxyAppServer.getInstance().getBooleanSettingValue("USEHANDHELDFORRA");
    		settingRouteControlRefresh = ProxyAppServer.getInstance().getIntegerSettingValue("ROUTECONTROLREFRESH");
			settingSettlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
			settingFullUseDeliveryNote = ProxyAppServer.getInstance().getBooleanSettingValue("FULLUSEDELIVERYNOTE");
            settingPackingnoteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("PACKINGNOTEOBLIGATED");
            settingDeliveryScanOnRoutePrint=ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYSCANONROUTEPRINT");
			String compName = ProxyAppServer.getInstance().getCompanyShortName();
            deleteNotVisitedStops=ProxyAppServer.getInstance().getIntegerSettingValue("DELETENOTVISITEDSTOPS");
            isAUJ = CustomerCode.AUJ.getCode().equalsIgnoreCase(compName);
			isRecordPassiveTruckStock = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDPASSIVETRUCKSTOCK");
            settingActionForBringStops = ProxyAppServer.getInstance().getIntegerSettingValue("ACTIONFORBRINGSTOPS");

            // When true, tableChanged enables the stage popups even for users without full access.
            hasModuleAMMCUSTOM = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AMMCUSTOM");
		}catch(Exception e){
			// Choosing the stricter value on failure means generate-delivery-documents stays
			// disabled unless all selected rows are already invoiced.
			settingPackingnoteObligated = true;
			ExceptionHandler.handle(e);
		}
		
		this.settingScanByRoute = false;
		try {
			// Read in its own try so that a failure here only logs and leaves scan-by-route off.
			settingScanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
		} catch (Exception ex) {
			 ExceptionHandler.handleWithLogOnly(ex, res.getString("txtMessageArea_Text") 
			 + " " +"SCANBYROUTE" 
			 + " " +res.getString("txtMessageArea_Text1"));
		}
		
		this.settingASCIIOrderForm = false;
        try {
        	this.settingASCIIOrderForm = ProxyAppServer.getInstance().getBooleanSettingValue("ASCIIPRINTORDERFORM");
        } catch (Exception ex) {
        	this.settingASCIIOrderForm = false;
        }
		
        this.allNotes = false;
        try {
        this.allNotes = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTELISTPRINTALLDELNOTES");
		} catch (Exception ex) {
			this.allNotes = false;
		}
		
        // The timer's tick calls the inherited refreshTable, not refreshAll, so the
        // saved-selection handling of refreshAll does not run on a tick.
        timerActionListener = new ActionListener() 
		{
            public void actionPerformed(ActionEvent e) 
			{
                refreshTable();
            }
        };
        // Refresh interval setting is given in minutes
        if(settingRouteControlRefresh>0){
	        // Minutes converted to milliseconds: a setting of 5 gives 5 × 60000 = 300000 ms. A
	        // Swing Timer repeats by default, so the refresh fires every five minutes until it is
	        // stopped.
	        timer = new Timer(settingRouteControlRefresh*60000,timerActionListener);
	        timer.start();
        }

		try {
			// The same module is read again in jbInit. Both reads use the same plant code and
			// module name.
			this.hasExtRouteOptimizing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTROUTEOPTIMIZING");
		} catch (Exception e) {
			this.hasExtRouteOptimizing = false;
			ExceptionHandler.handle(e);
		}
		
		try {
			this.hasCGPWORKSPOTS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CGPWORKSPOTS");
		} catch (Exception e) {
			this.hasCGPWORKSPOTS = false;
			ExceptionHandler.handle(e);
		}
		
		try {
		    // On failure the value falls back to 0, so marking completed runs without a
		    // confirmation.
		    this.iSOILCOUNTCONFIRMCOMPLETE = ProxyAppServer.getInstance().getIntegerSettingValue("SOILCOUNTCONFIRMCOMPLETE");
		} catch (Exception e) {
		    this.iSOILCOUNTCONFIRMCOMPLETE = 0;
		    ExceptionHandler.handle(e);
		}

        // With no rows selected yet, this disables every stage action. The stage buttons must
        // already exist here.
        refreshButtons();
		btnDuplicate.setVisible(false);
        // Several rows at once, in separate ranges, so the multi-row branches of refreshButtons
        // and the batch actions can apply.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Makes valueChanged run on each selection change. actionDestroy removes this
		// registration.
		table.getSelectionModel().addListSelectionListener(this);
		// the route controls of the last selection show at once, as the refresh shows them again
		populateLastSelectionCriteria();
    }

	@Override
	public void valueChanged( ListSelectionEvent e ){
        refreshButtons();
    }

    /**
     * Decides whether delivery documents may be generated and sets the button text to generate or
     * reprint. Example with settlement active and full delivery-note use off: a row with packing 3
     * and invoice status 1 returns true at once. If every row has invoice status 3, allCompleted
     * stays true, the text becomes reprint and the result is true. A row with packing 1 and
     * invoice status 1 clears allCompleted, so the result is the inverse of
     * settingPackingnoteObligated.
     */
    public boolean areRowsSelectedForGenerateDelDocs(ArrayList selectedRows){

		// A read-only user gets false before the text reset, so the button keeps whatever text the
		// last call gave it.
		if(this.getAccessLevel() == 1)
		    return false;
		
		// Resets the label on every call so a reprint label from an earlier selection does not
		// stick. actionGenerateDelDocs compares this text to choose print-only mode.
		btnGenerateDelDocs.setText(res.getString("btnGenerateDelDocs_Text"));
		
		// With settlement inactive, any nonempty selection qualifies and the text stays generate.
		if(!settingSettlementActive)
		    return true;
			
	    Iterator it = selectedRows.iterator();
	    boolean allCompleted = true;
	    
	    while(it.hasNext()){
		    RouteControl rc = (RouteControl)it.next();
		    
		    // Only with settlement active and full delivery-note use off does the packing status
		    // matter. Otherwise any row not yet invoiced (status other than 3) qualifies on its
		    // own.
		    if(settingSettlementActive && !settingFullUseDeliveryNote){
				if((rc.getPackingstatus()==2 || rc.getPackingstatus()==3 || rc.getPackingstatus()==4) 
				&& rc.getInvoicesGenStatus()!=3 ){
					return true;
				}
				else if(rc.getInvoicesGenStatus()!=3)
				    allCompleted = false;
		    }
		    else if(rc.getInvoicesGenStatus()!=3)
			    return true;
	    }
	    
	    if(allCompleted){
			btnGenerateDelDocs.setText(res.getString("btnReprintDelDocs_Text"));
		    return true;
	    }
		else if(!settingPackingnoteObligated){
			return true;
		}
	    return false;
    }

    /**
     * True when some row is not yet invoiced (invoice status other than 3). With the scrutiny
     * module, rows at scrutiny status 10 are passed over. Example: rows (invoice 3) and (invoice
     * 1, scrutiny 10) give false with the module and true without it. A read-only user always gets
     * false.
     */
    public boolean areRowsSelectedForGeneratePutUpDocs(ArrayList selectedRows){

		if(this.getAccessLevel() == 1)
		   return false;
		   
	    Iterator it = selectedRows.iterator();
	    
	    while(it.hasNext()){
		    RouteControl rc = (RouteControl)it.next();
			
			if(rc.getInvoicesGenStatus()!=3){
			    
				if(hasScrutinyModule){
					if(rc.getScrutinyStatus() == 10){
						continue;
					}
				}
				
				return true;
			}
	    }
	    
	    return false;
    }

    /**
     * Any row still at soil count status 1 blocks marking. For an empty list the loop never runs
     * and the result is true, but refreshButtons never calls this with an empty list.
     */
    public boolean areRowsSelectedForMarkCompleted(ArrayList selectedRows){

		if(this.getAccessLevel() == 1)
		    return false;
	    
	    Iterator it = selectedRows.iterator();
	    
	    while(it.hasNext()){
		    RouteControl rc = (RouteControl)it.next();
			
			if(rc.getSoilcountstatus()==1)
			   return false;
	    }
		
	    return true;
    }

    /**
     * True as soon as one row has packing status 2, 3 or 4; rows at other statuses do not block
     * it.
     */
    public boolean areRowsSelectedForPrintPutUpDoc(ArrayList selectedRows){

		Iterator it = selectedRows.iterator();
	    
	    while(it.hasNext()){
		    RouteControl rc = (RouteControl)it.next();
			
			if((rc.getPackingstatus()==2 || rc.getPackingstatus()==3 || rc.getPackingstatus()==4)) // Packing is written OR completed OR error
			   return true;
	    }
		
	    return false;
    }

    /**
     * True as soon as one row has packing status 2 or higher.
     */
    public boolean areRowsSelectedForStraightEvenReturn(ArrayList selectedRows){

		Iterator it = selectedRows.iterator();

		while(it.hasNext()){
			RouteControl rc = (RouteControl)it.next();

			if(rc.getPackingstatus()>=2) // Packing is more then not active
				return true;
		}

		return false;
	}

	/**
	 * Only one row, and its packing must be at least 2; the signature reset acts on a single route
	 * control.
	 */
	private boolean areRowsSelectedForSetAllDNToSigned(ArrayList selectedRows)
	{
		return selectedRows.size() == 1	&& ((RouteControl)selectedRows.get(0)).getPackingstatus() >= 2;
	}
	
	/**
	 * Any row with a finished or confirmed soil count (2 or 3) enables the reasonability report.
	 */
	public boolean areRowsSelectedForSoilReasonability(ArrayList selectedRows){
	 
		Iterator it = selectedRows.iterator();
		 
		while(it.hasNext()){
			RouteControl rc = (RouteControl)it.next();
		
			if(rc.getSoilcountstatus()==2 || rc.getSoilcountstatus()==3) // Soilcount is finish OR confirmed
				return true;
		}
		
		return false;
	}
	  
	/**
	 * Any row with pocket PC status 2 enables the follow-up report; actionRouteFollowUp passes
	 * only those rows on.
	 */
	public boolean areRowsSelectedForReportFollowUp(ArrayList selectedRows){
	 
		Iterator it = selectedRows.iterator();
		 
		while(it.hasNext()){
			RouteControl rc = (RouteControl)it.next();
		
			if(rc.getPocketPCStatus()==2) 
				return true;
		}
		
		return false;
	}

    /**
     * Unlike the other checks, every row must qualify: packing 2 to 4 and optimizing status 0.
     * Example: rows (packing 3, optimizing 0) and (packing 3, optimizing 1) give false.
     */
    public boolean areRowsSelectedForOptimizationRoute(ArrayList selectedRows){
    	
		Iterator it = selectedRows.iterator();
        
		while(it.hasNext()){
			RouteControl rc = (RouteControl)it.next();
			
			if((rc.getPackingstatus()==2 || rc.getPackingstatus()==3 || rc.getPackingstatus()==4) 
			&& rc.getOptimizingStatus()==0 ) // Packing is written OR completed OR error
				continue;
			else
				return false;
		}
		
		return true;
    }
    
	public boolean areRowsSelectedForRouteList(ArrayList selectedRows){
		return true;
    }
	
	/**
	 * The order matters. IDs are saved before the repopulate replaces the rows, and rows are
	 * selected again after it. Then the open data entry dialog gets the new row order for its
	 * navigation, and buttons are recomputed for the restored selection.
	 */
	public void refreshAll()
	{
		this.linesToRefresh = tableModel.getRowCount();
		this.refreshAll = true;
		
		getSelectedRoutesID();
		
		populateLastSelectionCriteria();
		
		this.refreshAll = false;
		
		reselectRoutes();
		
		if (dataEntryDialog != null) {
			dataEntryDialog.updateIterator(getTable().getModelIndexIterator());
		}
		
		refreshButtons();
	}
	
	/**
	 * A row counts as valid when its packing is 2 or more and its pocket PC status is not 2. The
	 * method reports whether some row's validity equals the given condition. Example: rows
	 * (packing 3, pocket 0) and (packing 1, pocket 0) make both isAnyRouteValid and
	 * isAnyRouteInvalid true.
	 */
	public boolean atLeastOneWithCond(ArrayList selectedRows, boolean condition) {
		Iterator it = selectedRows.iterator();

		while (it.hasNext()) {
			RouteControl rc = (RouteControl) it.next();

			if (((rc.getPackingstatus() >= 2 && rc.getPocketPCStatus() != 2) == condition)) 
				return true;
		}

		return false;
	}
	
	/**
	 * Used to enable the PDA transfer button.
	 */
	public boolean isAnyRouteValid(ArrayList selectedRows) {
		return atLeastOneWithCond(selectedRows, true);
	}
	
	/**
	 * Used by actionExportToPDA, which refuses the export when any selected route is invalid.
	 */
	public boolean isAnyRouteInvalid(ArrayList selectedRows) {
		return atLeastOneWithCond(selectedRows, false);
	}
	
	/**
	 * The parameter means suppress: passing true stops refreshButtons from changing any button
	 * until false is passed again.
	 */
	public void setNotRefreshButtons(boolean setRefreshBtns){
		this.notRefreshBtns=setRefreshBtns;
	}

	/**
	 * The null checks make a call before jbInit has built the popup buttons a no-op.
	 */
	public void enableSpecialPopUpButtons(boolean enable){
		if(btnSoilCount!=null)
			btnSoilCount.setEnabled(enable);
		if(btnPacking!=null)
			btnPacking.setEnabled(enable);
		if(btnRoutePreparation!=null)
			btnRoutePreparation.setEnabled(enable);
		if(btnRouteClose!=null)
			btnRouteClose.setEnabled(enable);
	}
	
    

  // 0 - neaktivní

    public void refreshButtons()
    {    	
    	// Lets callers freeze the button states, for example while they change the table
    	// themselves.
    	if(notRefreshBtns)
    		return;
    	
        // Only access level 0 counts as full access; level 1 is treated as read-only elsewhere in
        // this class.
        boolean fullAccess = getAccessLevel() == 0;

        tableModel.getRowCount();
        ArrayList selectedRows = new ArrayList();
        int[] selected;

        selected = table.getSelectedRows();

        ArrayList selectedRowsRC = new ArrayList();
        RouteControl rc;

        // Each selected view row is mapped to its model row, so sorting does not change which
        // route control is read. Rows whose object is null or whose ID is negative are left out.
        for (int i = 0; i < selected.length ; i++)
        {
            rc = (RouteControl)tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));
            if (rc != null && rc.getID() >= 0)
            {
                try
                {
                    selectedRowsRC.add(Long.valueOf(rc.getID()));
                }
                catch (Exception ex)
                {
                   ExceptionHandler.handleWithLogOnly(ex,ex.getMessage());
                }
            }
        }

        // Statuses come from freshly fetched copies, not from the table's own objects, so buttons
        // follow the server's current state. If the fetch fails, the list stays empty and every
        // action is disabled, as when nothing is selected.
        if (selectedRowsRC != null && selectedRowsRC.size() > 0)
        {
            try
            {
                selectedRows = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(selectedRowsRC);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleWithLogOnly(ex,ex.getMessage());
            }
        }

        // These buttons are first disabled unconditionally. Only the branches below enable them,
        // most of them only for a single selected row.
        btnStops.setEnabled(false);
		
		if(hasCGPWORKSPOTS && btnRouteCollectionAssign != null)
			btnRouteCollectionAssign.setEnabled(false);
		
        btnViewPackingAndDeliveryNotes.setEnabled(false);
        // Flag guards are needed because these buttons are null when their module is absent.
        if (hasPWBBASIS) {
        	btnViewClientDeliveryNotes.setEnabled(false);
        }
        if (hasWashRoom) {
	        btnViewSalesNotes.setEnabled(false);
	        btnViewMountingOrders.setEnabled(false);
        }
        if (moduleSORTINGSYSTEM_Routebased)
        {
        	btnMarkReadyForTransferToMetric.setEnabled(false);
        }
        // Nothing usable is selected: every stage action is disabled and the status checks are
        // skipped.
        if (selectedRows.size() == 0)
        {
            btnStartSoilCountEntry.setEnabled(false);
            btnReasonabilityReport.setEnabled(false);
            btnMarkCompleted.setEnabled(false);
            btnContainersPickedUp.setEnabled(false);
            if (hasBagTags) {
	            btnBagTagsPickUp.setEnabled(false);
	            btnBagTagsReturn.setEnabled(false);
            }
            btnGeneratePutUpDoc.setEnabled(false);
            btnCompletenessCheck.setEnabled(false);
            btnRouteOptimization.setEnabled(false);
            btnGenerateDelDocs.setEnabled(false);
            btnStraightEvenReturnEntry.setEnabled(false);
            btnStartSettlement.setEnabled(false);
            btnPrintPutUpDoc.setEnabled(false);
            btnRouteList.setEnabled(false);
            btnSummarySettlement.setEnabled(false);
            btnReprintMatScanlist.setEnabled(false);
            btnReprintScanPerRoute.setEnabled(false);
            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS)
                btnMarkReadyForTransferToPDA.setEnabled(false);
            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
            	btnRouteFollowUp.setEnabled(false);
            if (hasMatSortInterface)
                btnExportMatSortInfo.setEnabled(false);
            if (hasMatSortInterfacePositek)
                btnExportMatSortInfoPositek.setEnabled(false);
			if(hasCGPWORKSPOTS && btnRouteCollectionAssign != null)
				btnRouteCollectionAssign.setEnabled(false);
            return ; //nothing selected, don't check for statuses.
        }
        
        // The two mat reprints accept any nonempty selection.
        btnReprintMatScanlist.setEnabled(true);
        btnReprintScanPerRoute.setEnabled(true);

        // Several rows: actions that open one route control's own form or dialog stay disabled,
        // and the batch actions ask the check methods above.
        if (selectedRows.size() > 1)
        {
            btnStartSoilCountEntry.setEnabled(false);
            btnReasonabilityReport.setEnabled(areRowsSelectedForSoilReasonability(selectedRows));
            btnCompletenessCheck.setEnabled(false);
            btnRouteOptimization.setEnabled(areRowsSelectedForOptimizationRoute(selectedRows));
            btnStraightEvenReturnEntry.setEnabled(areRowsSelectedForStraightEvenReturn(selectedRows));
            btnStartSettlement.setEnabled(false);
            btnMarkCompleted.setEnabled(areRowsSelectedForMarkCompleted(selectedRows));
            btnContainersPickedUp.setEnabled(false);
            if (hasBagTags) {
	            btnBagTagsPickUp.setEnabled(false);
	            btnBagTagsReturn.setEnabled(false);
            }
            btnGeneratePutUpDoc.setEnabled(areRowsSelectedForGeneratePutUpDocs(selectedRows));
            btnGenerateDelDocs.setEnabled(areRowsSelectedForGenerateDelDocs(selectedRows));
            btnPrintPutUpDoc.setEnabled(areRowsSelectedForPrintPutUpDoc(selectedRows));
            btnRouteList.setEnabled(true);
            btnSummarySettlement.setEnabled(areRowsSelectedForSummarySettlement(selectedRows));
            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS)
                btnMarkReadyForTransferToPDA.setEnabled(!hasRouteAssistantPDS || isAnyRouteValid(selectedRows));
            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
            	btnRouteFollowUp.setEnabled((hasRouteAssistantEU || hasRouteAssistantPDS) && areRowsSelectedForReportFollowUp(selectedRows)
            	                            || hasRouteAssistant && !settingSettlementActive);
            // One row still at packing status 1 disables both mat-sort exports for the whole
            // selection.
            if (hasMatSortInterface || hasMatSortInterfacePositek)
            {
                Iterator it = selectedRows.iterator();
                boolean enabled = true;
                while(it.hasNext())
                {
                	rc = (RouteControl)it.next();
                	if (rc.getPackingstatus() == 1)
                	{
                		enabled = false;
                		break;
                	}
                }
                if (hasMatSortInterface)
                    btnExportMatSortInfo.setEnabled(enabled);
                if (hasMatSortInterfacePositek)
                    btnExportMatSortInfoPositek.setEnabled(enabled);
            }
            if (hasRouteAssistant)
            {
                Iterator it = selectedRows.iterator();
                boolean enabled = false;
                while(!enabled && it.hasNext())
                {
                	rc = (RouteControl)it.next();
                	enabled = rc.getDTODriver() == null || (rc.getDTODriver().getDTOMobile() == null);
                }
            }
            if (hasWashRoom && isRecordPassiveTruckStock)
            {
                Iterator it = selectedRows.iterator();
                boolean enabled = true;
                while(it.hasNext())
                {
                	rc = (RouteControl)it.next();
                	if (rc.getPackingstatus() < 2 || rc.isTruckReloadCalculated())
                	{
                		enabled = false;
                		break;
                	}
                }
            }
            // Transfer to the sorting system is allowed for any selection of two or more rows.
            if (moduleSORTINGSYSTEM_Routebased)
            {
            	btnMarkReadyForTransferToMetric.setEnabled(true);
            }
            if(hasCGPWORKSPOTS)
				btnRouteCollectionAssign.setEnabled(true);
        }

        // Exactly one row: each button follows this route control's own statuses.
        if (selectedRows.size() == 1)
        {
            rc = (RouteControl)selectedRows.get(0);

            btnContainersPickedUp.setEnabled(true);
            // The completeness check is only offered when scanning is done by route.
            if (settingScanByRoute)
            	btnCompletenessCheck.setEnabled(true);
            else
            	btnCompletenessCheck.setEnabled(false);            
            // The same rule as areRowsSelectedForOptimizationRoute, applied to the single row.
            btnRouteOptimization.setEnabled((rc.getPackingstatus() == 2
                || rc.getPackingstatus() == 3
                || rc.getPackingstatus() == 4) && rc.getOptimizingStatus() == 0);
            // Soil count entry needs a printed soil ticket and a count not yet confirmed (status
            // 3).
            if (rc.getSoilcountstatus() != 3 && rc.isSoilTicketPrinted())
            {
                btnStartSoilCountEntry.setEnabled(true);
            }
            else
            {
                btnStartSoilCountEntry.setEnabled(false);
            }
            if (rc.getSoilcountstatus() == 2 || rc.getSoilcountstatus() == 3)
            {
                btnReasonabilityReport.setEnabled(true);
            }
            else
            {
                btnReasonabilityReport.setEnabled(false);
            }
            // Settlement may start once the route list is printed, or at once for a spare route.
            if (rc.isRouteListPrinted() || rc.getRoute().isSpareRoute())
                btnStartSettlement.setEnabled(true);
            else
                btnStartSettlement.setEnabled(false);
            // Only a finished, unconfirmed count (status 2) can be marked completed, and only with
            // full access.
            if (rc.getSoilcountstatus() == 2)
            {
                btnMarkCompleted.setEnabled(fullAccess);
            }
            else
            {
                btnMarkCompleted.setEnabled(false);
            }
            if (hasBagTags) {
	            btnBagTagsPickUp.setEnabled(fullAccess);
	            btnBagTagsReturn.setEnabled(fullAccess);
            }
            // Generation is blocked for invoiced rows and, with the scrutiny module, for scrutiny
            // status 10.
            if ((rc.getInvoicesGenStatus() == 3) || (hasScrutinyModule && (rc.getScrutinyStatus() == 10)))
                btnGeneratePutUpDoc.setEnabled(false);
            else
                btnGeneratePutUpDoc.setEnabled(fullAccess);
            // Also sets the button's generate or reprint text for this row.
            btnGenerateDelDocs.setEnabled(areRowsSelectedForGenerateDelDocs(selectedRows));
            if(rc.getPackingstatus() == 2 || rc.getPackingstatus() == 3 || rc.getPackingstatus() == 4)
                btnPrintPutUpDoc.setEnabled(true);
            else
                btnPrintPutUpDoc.setEnabled(false);
            btnStops.setEnabled(true);
            // The route list is always allowed for one row; straight even return needs packing 2
            // or higher.
            if (rc.getPackingstatus() >= 2)
            {
                btnRouteList.setEnabled(true);
                btnStraightEvenReturnEntry.setEnabled(true);
            }
            else
            {
                btnRouteList.setEnabled(true);
            	btnStraightEvenReturnEntry.setEnabled(false);
            }
            btnViewPackingAndDeliveryNotes.setEnabled(true);
            if (hasPWBBASIS) {
            	// The client delivery note view follows the PWBSCANBYROUTE setting, not a row
            	// status.
            	btnViewClientDeliveryNotes.setEnabled(ssPWBSCANBYROUTE);
            }
            // The summary is only for route controls whose settlement status is 3.
            btnSummarySettlement.setEnabled(rc.getSettlementstatus() == 3);
            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS)
            {
                // With the PDS module, only route validity counts. Without it, a driver with a
                // mobile device also enables the transfer even when the route is not valid.
                boolean isTransferViaWebServices = rc.getDriver() != null
                                                  && rc.getDriver().getMobileDevice() != null;
                btnMarkReadyForTransferToPDA.setEnabled(!hasRouteAssistantPDS && isTransferViaWebServices
                        || isAnyRouteValid(selectedRows));
            }
            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
                btnRouteFollowUp.setEnabled((hasRouteAssistantEU || hasRouteAssistantPDS)
                                            && rc.getPocketPCStatus() == 2
                                            || hasRouteAssistant && !settingSettlementActive);
            if (hasMatSortInterface)
            {
            	if (rc.getPackingstatus() == 1)
                    btnExportMatSortInfo.setEnabled(false);
            	else
                    btnExportMatSortInfo.setEnabled(true);
            }
            if (hasMatSortInterfacePositek)
            {
            	if (rc.getPackingstatus() == 1)
                    btnExportMatSortInfoPositek.setEnabled(false);
            	else
                    btnExportMatSortInfoPositek.setEnabled(true);
            }
            if (hasWashRoom)
            {
                btnViewSalesNotes.setEnabled(rc.getPackingstatus() >= 2);
                btnViewMountingOrders.setEnabled(rc.getPackingstatus() >= 2);
            }
            if (moduleSORTINGSYSTEM_Routebased)
            {
            	btnMarkReadyForTransferToMetric.setEnabled(true);
            }
            if(hasCGPWORKSPOTS)
				btnRouteCollectionAssign.setEnabled(true);
        }
        
        // Signature reset is allowed for exactly one row with packing 2 or more; the multi-row
        // branch never gets here with a size of one.
        if(settingROSCALLOWDNSIGNATURERESET == 1)
        {
        	btnSetAllDNToSigned.setEnabled(areRowsSelectedForSetAllDNToSigned(selectedRows));
        	btnSetAllDNToSigned_NOT.setEnabled(areRowsSelectedForSetAllDNToSigned(selectedRows));        	
        }

        // Delete is enabled when at least one selected row is still untouched. actionsBeforeDelete
        // checks each row again before it is deleted.
        Iterator it = selectedRows.iterator();
        RouteControl tempRC;
        boolean enabled = false;
        while (it.hasNext())
        {
        	tempRC = (RouteControl)it.next();
        	if (isEligibleToDeleteRouteControl(tempRC))
        	{
        		enabled = true;
        		break;
        	}
        }
        btnDelete.setEnabled(enabled);        
    }

    /**
     * Untouched means every stage is at its starting code: soil count 1, packing 1, invoices 1,
     * pocket PC 0, straight even return 0 and settlement 1. Any other value in any of them blocks
     * deletion.
     */
    private boolean isEligibleToDeleteRouteControl(RouteControl rc)
    {
    	if (rc.getSoilcountstatus() == 1 && rc.getPackingstatus() == 1 && rc.getInvoicesGenStatus() == 1 
    			&& rc.getPocketPCStatus() == 0 && rc.getStraightEvenReturnStatus() == 0 	
    			&& rc.getSettlementstatus() == 1)
    			return true;
    	return false;
    }

    
    /**
     * Stops the periodic refresh before the inherited close runs.
     */
    @Override
    public boolean actionClose()
    {
        if (timer != null)
            timer.stop();
        return super.actionClose();
    }

    /**
     * Select-all and unselect-all need full access and at least one row. Load-all follows
     * load-more, so both are available in the same cases.
     */
    @Override
    public void refreshToolbar()
    {
    	super.refreshToolbar();
	
		boolean fullAccess = getAccessLevel() == 0;
		boolean gridFilled = tableModel.getRowCount() != 0;

        btnMarkAll.setEnabled(fullAccess && gridFilled);
        btnUnMarkAll.setEnabled(fullAccess && gridFilled);
        btnShowColumns.setEnabled(true);
		btnLoadAll.setEnabled(btnLoadMore.isEnabled());
    }

    /**
     * Disposing an older frame runs its dispose override, which destroys the old form and
     * refreshes the table, before the new frame is built. The toolbar stays disabled until this
     * frame is disposed.
     */
    public void actionSoilCountEntry()
    {
        if (soilCountEntryFrame != null)
            soilCountEntryFrame.dispose();
        if (soilCountEntryForm != null)
            soilCountEntryForm.actionDestroy();
        soilCountEntryFrame = new JFrame(res.getString("titleSoil_Count_Entry"))
        {
            // Runs on every dispose, including the window close through DISPOSE_ON_CLOSE, so the
            // form is destroyed and the table refreshed however the window goes away.
            public void dispose()
            {
                soilCountEntryForm.actionDestroy();
                btnStartSoilCountEntry.setEnabled(true);
                toolBar.setEnableAllButtons(true);
                dialogClosed();
                super.dispose();
                // the counts saved moved the route controls' soil count status on (Mark completed goes by the grid's rows)
                refreshAll();
            }
        };
        soilCountEntryFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        btnStartSoilCountEntry.setEnabled(false);
        toolBar.setEnableAllButtons(false);
        soilCountEntryFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)soilCountEntryFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        // Uses the first fetched route control; the button is enabled only for a single row.
        soilCountEntryForm = new SoilCountEntryForm((RouteControl)getSelectedRoutes().get(0), getAccessLevel(),
                                                           soilCountEntryFrame);
        dialogOpened();
        contentPane.add(soilCountEntryForm);
        soilCountEntryFrame.pack();
        soilCountEntryFrame.setVisible(true);
    }

    /**
     * Only route controls with soil count status 2 or 3 go into the report; other selected rows
     * are left out.
     */
    public void actionReasonabilityReport()
    {
        try
        {
            if (reasonabilityForm != null)
            {
                reasonabilityForm.dispose();
            }

            ArrayList routes = getSelectedRoutes();
            RouteControl rc;

            ArrayList newRoutes = new ArrayList();
            Iterator it = routes.iterator();

            while (it.hasNext())
            {
                rc = (RouteControl)it.next();
                if (rc.getSoilcountstatus() == 2 || rc.getSoilcountstatus() == 3)
                {
                    newRoutes.add(rc);
                }
            }

            if (reasonabilityForm != null)
                reasonabilityForm.dispose();
            reasonabilityForm = new ReportSoilReasonability(this.getParentFrame(), newRoutes);
            reasonabilityForm.setVisible(true);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Every selected row with packing 2 to 4 must share one driving date. The first such row sets
     * the date. Example: rows driving on two different days show msgAllRoutesSameDeliveryDate and
     * the dialog is not opened.
     */
    public void actionPrintPutUpDoc()
    {

        ArrayList routes = getSelectedRoutes();
        RouteControl rc;
        Iterator it = routes.iterator();
        ArrayList newRoutes = new ArrayList();

        Date deliveryDate = null;

        while (it.hasNext())
        {
            rc = (RouteControl)it.next();
            if (rc.getPackingstatus() == 2 || rc.getPackingstatus() == 3 || rc.getPackingstatus() == 4)
            {
                if (deliveryDate == null)
                    deliveryDate = rc.getDrivingDate();
                if (ABSUtil.compareSQLDates(deliveryDate, rc.getDrivingDate()) != 0)
                {
                    JOptionPane.showMessageDialog(this, res.getString("msgAllRoutesSameDeliveryDate"));
                    return;
                }
                newRoutes.add(rc);
            }
        }

        try
        {
            if (dlgPrintPutUpDoc != null)
                dlgPrintPutUpDoc.dispose();
            dlgPrintPutUpDoc = new PrintPutUpDocForm(this.getParentFrame(), getSelectedRoutes())
            {
                // Closing the dialog refreshes the toolbar and the stage buttons, since printing
                // may have moved packing statuses.
                public void dispose()
                {
                    RouteStatusControlTable.this.refreshToolbar();
                    RouteStatusControlTable.this.refreshButtons();
                    super.dispose();
                }
            };
            dlgPrintPutUpDoc.setVisible(true);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Asks for confirmation if configured, then completes soil counts in a SoilThread for the
     * selected rows at soil count status 2. When the thread reports it has finished,
     * processFinished refreshes the table.
     */
    public void actionMarkCompleted()
    {
    	if(iSOILCOUNTCONFIRMCOMPLETE>0)
    	{
            // The dialog returns the index of the chosen option, so 0 is Yes. Closing the dialog
            // returns -1 and, like No, cancels.
            Object[] options = {res.getString("optionYes"), res.getString("optionNo")};
            int usersChoice;
            // Values above 1 preselect Yes; the value 1 preselects No.
            if (iSOILCOUNTCONFIRMCOMPLETE> 1)
            {
             	usersChoice = JOptionPane.showOptionDialog(this,res.getString("msgMarkComplete"), res.getString("msgWarning"),
                           JOptionPane.OK_CANCEL_OPTION,
                           JOptionPane.WARNING_MESSAGE
                           ,null, options, options[0]);
            }
            else
            {
             	usersChoice = JOptionPane.showOptionDialog(this,res.getString("msgMarkComplete"), res.getString("msgWarning"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE
                            ,null, options, options[1]);
            }
            if (usersChoice != 0)   // uživatel zruší operaci
            	return;
    	}
    	
        getParentFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        tableModel.getRowCount();
        int[] selected = table.getSelectedRows();
        ArrayList routes = new ArrayList();
        // Rows come from the table's own objects, not refetched from the server, and only those at
        // soil count status 2 are passed on.
        for (int i = 0; i < selected.length ; i++)
        {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));

            if (rc.getSoilcountstatus() == 2)
                routes.add(rc);
        }
        try
        {
            // The thread's constructor shows the progress dialog on this thread; the server call
            // runs in the thread.
            new SoilThread(routes).start();
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }

        // Saves the selected IDs now, while the selection is still in place.
        getSelectedRoutesID();

        // The wait cursor only covers starting the thread, not the completion itself.
        getParentFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

	/**
	 * 1 is passed as the route-for value for pick-up; actionBagTagsReturn passes 0.
	 */
	public void actionBagTagsPickUp(){
		openBagTagStatusControl(1);
	}

	public void actionBagTagsReturn(){
		openBagTagStatusControl(0);
	}

    /**
     * The frame is 700×580, clamped to the screen and centred. On a 1280×1024 screen it sits at
     * (290, 222). It is only shown when exactly one row is selected; otherwise it is built but
     * never made visible.
     */
    private void openBagTagStatusControl(int routeFor) {
        JFrame frame = new JFrame(res.getString("BagTagStatusControl"));
        frame.setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setSize(new Dimension(700, 580));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);


        // dialogOpened runs when the window first opens and dialogClosed when the user closes it,
        // keeping the two calls paired.
        frame.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent evt) {
                dialogClosed();
            }
            public void windowOpened(WindowEvent e) {
                dialogOpened();
            }
        });

        ArrayList selectedRows = getSelectedRows();
        if (selectedRows != null && selectedRows.size() == 1) {
            RouteControl routeControl = (RouteControl) selectedRows.get(0);

            JBagTagStatusControl bagTagPresentation = new JBagTagStatusControl(true, routeControl.getRoute(),
                    routeControl.getDrivingDate(), null, routeFor);
            frame.setContentPane(bagTagPresentation);
            bagTagPresentation.externalTriggeredPopulate();

            frame.setVisible(true);
        }
    }

    /**
     * Get selected routes
     */
    public ArrayList getSelectedRoutes() {
        // Fetches fresh copies of the selected route controls from the server by ID. Unlike
        // getSelectedRows it does not skip null objects or negative IDs. On failure it returns an
        // empty list, so callers that take get(0) need a selection the server can return.
        ArrayList selRoutes = new ArrayList();

        int[] selected = table.getSelectedRows();
        ArrayList rcList = new ArrayList();
        for (int i = 0; i < selected.length; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(
                        table.convertViewRowToModelRow(selected[i]));

            rcList.add(Long.valueOf(rc.getID()));
        }

        try {
            selRoutes = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(rcList);
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        return selRoutes;
    }

    /**
     * Read selected routes id
     */
    public void getSelectedRoutesID() {
        // Keeps the same list object and clears it, so an earlier capture is replaced rather than
        // added to.
        if (selectedRoutes == null)
            selectedRoutes = new ArrayList();

        selectedRoutes.clear();
        int[] selected = table.getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(
                        table.convertViewRowToModelRow(selected[i]));

            selectedRoutes.add(Long.valueOf(rc.getID()));
        }
    }

    /**
     * Set selection for selected routes id
     */
    public void reselectRoutes() {
        // Model rows whose ID was saved are selected again through their view index, so the
        // current sort order does not matter.
        table.removeRowSelectionInterval(0, 0);
        int rows = tableModel.getRowCount();
        for (int i=0; i<rows; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(i);
            if (selectedRoutes != null && selectedRoutes.contains(rc.getID())) {
                table.addRowSelectionInterval(table.convertModelRowToViewRow(i), table.convertModelRowToViewRow(i));
            }
        }
        table.repaint();
    }

    /**
     * The entry of this screen: the screen and the application frame of its own it is shown in
     * (none in the main window, which holds every screen of the client).
     */
    public Object getFormEntry() {
        // The ancestor window is the screen's own frame only when it is a JFrame other than the
        // main window; otherwise the entry carries null.
        java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(this);
        return new RouteStatusControlEntry(this, window instanceof JFrame && window != MainFrame.getInstance() ? (JFrame) window : null);
    }

    /**
     * Opens the generation dialog for the fetched selection, with this screen as process listener.
     * When the form is ready, and the fixEndlessLoop property is not true, the screen's own
     * application frame is disposed.
     */
    public void actionGeneratePutUpDoc() {
        try {
            if (dlgGeneratePutUpDocuments != null)
                dlgGeneratePutUpDocuments.dispose();

            dlgGeneratePutUpDocuments =
                new GeneratePutUpDocumentsForm(getParentFrame(),
                                              getSelectedRoutes(),
                                              this) {
                public void onFormReady() {
                    /* Modal dialog so we need to unregistrate refreshing mechanism */
                    JFrame applicationFrame = ((RouteStatusControlEntry)RouteStatusControlTable.this.getFormEntry()).getApplicationFrame();
                    if (!ABSSettings.getPropertyBoolean("fixEndlessLoop", false) && applicationFrame != null)
                        applicationFrame.dispose();
                }
            };
            dlgGeneratePutUpDocuments.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public void actionCompletenessCheck() {
        try {
            // Only the first selected route control is checked; the button is enabled only for one
            // row.
            RouteControl rc = (RouteControl)getSelectedRoutes().get(0);

            ABSSettings.setDeliveryNoteFont();

            if(completnessCheckDialog != null)
            	completnessCheckDialog.dispose();

            // The dialog's onFormReady reverses the steps below: it calls dialogClosed, enables
            // the button and enables the table again.
            completnessCheckDialog = new CompletnessCheckDialog(MainFrame.getInstance(), "RouteStatusControl", null, null, rc.getRoute(), false, false, true, rc.getOriginalDrivingDate(), false, false, null, 0, ABSSettings.getCurrentBusinessUnit().getID(), -1L, -1L, -1L, true, 3) {
                public void onFormReady() {
                    dialogClosed();
                    btnCompletenessCheck.setEnabled(true);
                    setEnableTable(true);
                }
            };
            dialogOpened();
            btnCompletenessCheck.setEnabled(false);
            // The table and toolbar stay disabled until onFormReady runs.
            setEnableTable(false);

        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCompleteness"));
        }
    }

    /**
     * Like getSelectedRoutes, but skips null objects and negative IDs and makes no server call
     * when none remain. The result is then an empty list.
     */
    private ArrayList getSelectedRows() {
        ArrayList selectedRows = new ArrayList();

        int[] selected = table.getSelectedRows();
        ArrayList rcList = new ArrayList();
        for (int i = 0; i < selected.length; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(
                        table.convertViewRowToModelRow(selected[i]));
            if (rc != null && rc.getID() >= 0)
                rcList.add(Long.valueOf(rc.getID()));
        }

        if (rcList != null && rcList.size() > 0) {
            try {
                selectedRows = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(rcList);
            } catch(Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }
        }

        return selectedRows;
    }

    /**
     * Returns the one driving date shared by all selected rows, or null when they differ or
     * nothing is selected. Example: two rows on the same day return that day; a third row on
     * another day makes the result null.
     */
    private Date getDrivingDate() {
        Date drivingDate = null;
        ArrayList selectedRows = getSelectedRows();
        Iterator it = selectedRows.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();
            if (drivingDate == null)
                drivingDate = rc.getDrivingDate();
            else {
                if (drivingDate.compareTo(rc.getDrivingDate()) != 0) {
                    return null;
                }
            }
        }

        return drivingDate;
    }

    public void actionRouteOptimization() {
        try {
            // The first route control is read before the route ID check. An empty selection throws
            // here and is reported through the catch.
            RouteControl rc = (RouteControl)getSelectedRoutes().get(0);

            if(externalRouteOptimizingDlg != null)
            	externalRouteOptimizingDlg.dispose();

            externalRouteOptimizingDlg = new ExternalRouteOptimizingForm(MainFrame.getInstance()) {
                public void onFormReady() {
                    dialogClosed();
                    btnRouteOptimization.setEnabled(true);
                    setEnableTable(true);
                }
            };

            // The route ID is passed only when exactly one row is selected; otherwise -1 goes with
            // the shared driving date.
            long paramRouteId = -1;
            if (getSelectedRoutes() != null && getSelectedRoutes().size() == 1)
                paramRouteId = rc.getRoute().getID();

            externalRouteOptimizingDlg.setParameters(
                getDrivingDate(),
                paramRouteId
            );

            dialogOpened();
            btnRouteOptimization.setEnabled(false);
            setEnableTable(false);

        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCompleteness"));
        }
    }

    /**
     * With external route optimizing, the user is asked once, at the first route still at
     * optimizing status 1. No cancels the whole action.
     */
    public void actionGenerateDelDocs() {
        ArrayList routeList = getSelectedRoutes();
        Iterator itRoute = routeList.iterator();
        boolean showMsg = false;
        while (itRoute.hasNext()) {
            RouteControl rc = (RouteControl)itRoute.next();
            if (!showMsg && hasExtRouteOptimizing && rc.getOptimizingStatus() == 1) {
                int val = JOptionPane.showConfirmDialog(this,
                        res.getString("lblValidStatusOpt"),
                        res.getString("Question"),
                        JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION != val) {
                    return;
                }
                showMsg = true;
            }
        }

        try {
            if (dlgGenerateRCInvoices != null)
                dlgGenerateRCInvoices.dispose();

            dlgGenerateRCInvoices =
                new GenerateRCInvoicesForm(getParentFrame(),
                                              getSelectedRoutes(),
                                              this);
            dlgGenerateRCInvoices.setVisible(true);

            // The label set by areRowsSelectedForGenerateDelDocs decides print-only mode.
            if (btnGenerateDelDocs.getText().equals(res.getString("btnReprintDelDocs_Text"))) {
                dlgGenerateRCInvoices.setPrintOnlyMode();
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Same single confirmation as for delivery documents, then the transfer dialog gets this
     * screen as parent form and as process listener.
     */
    public void actionMarkReadyForTransferToPDA() {
        ArrayList rcList = getSelectedRoutes();
        Iterator itList = rcList.iterator();
        boolean showMsg = false;
        while (itList.hasNext()) {
            RouteControl rc = (RouteControl)itList.next();
            if (!showMsg && hasExtRouteOptimizing && rc.getOptimizingStatus() == 1) {
                int val = JOptionPane.showConfirmDialog(this,
                        res.getString("lblValidStatusOpt"),
                        res.getString("Question"),
                        JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION != val) {
                    return;
                }
                showMsg = true;
            }
        }

        try {
            if (dlgMarkReadyForTransferToPDA != null)
                dlgMarkReadyForTransferToPDA.dispose();

            dlgMarkReadyForTransferToPDA =
                new MarkReadyForTransferToPDAForm(getParentFrame(),
                                              this,
                                              getSelectedRoutes(),
                                              this);
            dlgMarkReadyForTransferToPDA.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public void actionExportMatSortInfo() {
        ArrayList rcList = getSelectedRoutes();
        // The dialog below fetches the selection again by itself.
        rcList.iterator();

        try {
            if (dlgExportMatSortInfo != null)
                dlgExportMatSortInfo.dispose();

            dlgExportMatSortInfo =
                new ExportMatSortInfoForm(getParentFrame(),
                                              this,
                                              getSelectedRoutes(),
                                              this);
            dlgExportMatSortInfo.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public void actionExportMatSortInfoPositek() {
        ArrayList rcList = getSelectedRoutes();
        rcList.iterator();

        try {
            if (dlgExportMatSortInfoPositek != null)
                dlgExportMatSortInfoPositek.dispose();

            dlgExportMatSortInfoPositek =
                new ExportMatSortInfoPositekForm(getParentFrame(),
                                              this,
                                              getSelectedRoutes(),
                                              this);
            dlgExportMatSortInfoPositek.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Open straight even return entry form
     */
    public void actionStraightEvenReturnEntry() {
        // An open entry form is destroyed and its frame disposed before a new pair is built. The
        // frame's dispose override runs dialogClosed.
        if (straightEvenReturnEntryForm != null) {
            straightEvenReturnEntryForm.actionDestroy();
            straightEvenReturnEntryForm.setVisible(false);
            straightEvenReturnEntryForm = null;
            straightEvenReturnEntryFrame.dispose();
        }

        straightEvenReturnEntryFrame = new JFrame(res.getString("titleStraightEvenReturnEntry")) {
            public void dispose() {
                dialogClosed();
                super.dispose();
            }
        };

        // Disables the entry button and the table. The frame's dispose does not enable them again;
        // setEnableControlsForStraightEvenReturn(true) does that.
        setEnableControlsForStraightEvenReturn(false);
        straightEvenReturnEntryFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)straightEvenReturnEntryFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        straightEvenReturnEntryForm = new StraightEvenReturnForm(this, getAccessLevel(), straightEvenReturnEntryFrame);
        straightEvenReturnEntryForm.setIndependentForm(false);
        // The form is filled with freshly fetched copies of all selected route controls.
        straightEvenReturnEntryForm.fillRouteControls(getSelectedRoutes());
        dialogOpened();
        contentPane.add(straightEvenReturnEntryForm);
        straightEvenReturnEntryFrame.pack();

        straightEvenReturnEntryFrame.setLocationRelativeTo(getParentFrame());

        straightEvenReturnEntryFrame.setVisible(true);
    }

    public void actionRouteFollowUp() {
        ArrayList rcList = getSelectedRoutes();
        Iterator itList = rcList.iterator();
        ArrayList routeControlList = new ArrayList();
        while (itList.hasNext()) {
            RouteControl rc = (RouteControl)itList.next();
            // Only route controls with pocket PC status 2 go to the report.
            if (rc.getPocketPCStatus() == 2) {
                routeControlList.add(rc);
            }
        }

        try {
            if(dlgReportRouteFollowUp != null)
            	dlgReportRouteFollowUp.dispose();

            dlgReportRouteFollowUp = new ReportRouteFollowUpForm(getParentFrame(), routeControlList);

            dlgReportRouteFollowUp.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Launches route assistant dialog
     */
    public void actionRouteAssistant() {
        // With no row selected the row is -1, the driver check is skipped and the assistant opens
        // without an employee.
        int row = table.convertViewRowToModelRow(table.getSelectedRow());
        RouteControl rc = null;
        if (row != -1) {
            rc = (RouteControl)tableModel.getObjectAt(row);

            // The expression is true exactly when the DTO driver is non-null, so the message
            // appears only for a route control without a driver.
            if ((rc.getDTODriver() != null || (rc.getDTODriver() != null && rc.getDTODriver().getID() > 0)) == false) {
                JOptionPane.showMessageDialog(this, res.getString("msgOpenRouteAssistant"));
                return;
            }
        }

        // read-only access level
        if (getAccessLevel() == 1)
            return;
        // Built once at 730×300 and reused. Later calls only change the employee shown.
        if (frameRouteAssistant == null) {
            frameRouteAssistant = new JFrame();
            frameRouteAssistant.setSize(730, 300);
            rsa = new RouteAssistantForm(frameRouteAssistant);
            frameRouteAssistant.setTitle(rsa.getTitle());
            rsa.setAccessLevel(getAccessLevel());
            frameRouteAssistant.setContentPane(rsa);
            frameRouteAssistant.setIconImage(getParentFrame().getIconImage());
            frameRouteAssistant.setLocationRelativeTo(this);
        }

        if (row != -1) {
            // Clearing the employee and refreshing before selecting the driver forces the tables
            // to reload even when the driver is the same as before.
            rsa.selectEmployee(null);
            rsa.refreshTables();
            rsa.selectEmployee(rc.getDriver());
            rsa.refreshTables();
        }

        frameRouteAssistant.setVisible(true);
    }

    /**
     * Prints route lists for the selected routes in stages: confirm optimization, handle stops
     * numbered 0, delete unvisited stops, handle bring stops, mark each list as printed, print,
     * link straight even returns, relink scans, list skipped routes and create soil tickets. A
     * failure while checking or deleting stops ends the whole action before anything is printed.
     */
    public void actionRouteList() {
        ArrayList routeControlsToBePrinted = new ArrayList();

        ArrayList routeControls = getSelectedRoutes();
        String listOfRoutes = "";

        Iterator it = routeControls.iterator();
        boolean showMessage = false;
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();

            if (!showMessage && hasExtRouteOptimizing && rc.getOptimizingStatus() == 1) {
                int val = JOptionPane.showConfirmDialog(this,
                        res.getString("lblValidStatusOpt"),
                        res.getString("Question"),
                        JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION != val) {
                    return;
                }
                showMessage = true;
            }
        }

        // For each route, counts the stops with stop number 0. The user decides whether such a
        // route is printed anyway; a route that is not printed is added to listOfRoutes for the
        // report at the end.
        it = routeControls.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
            try {
                ArrayList stops = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, Stop.class);

                Iterator it2 = stops.iterator();
                int nrStopsZero = 0;
                while (it2.hasNext()) {
                    Stop stop = (Stop)it2.next();
                    if (stop.getStopNumber() == 0)
                        nrStopsZero++;
                }
                if (nrStopsZero > 0) {
                    int ret = JOptionPane.showConfirmDialog(this, res.getString("msgStopsWithZero") + " " + nrStopsZero + " " + res.getString("msgStopsWithZero2") , res.getString("Question"), JOptionPane.YES_NO_OPTION);
                    if (ret == JOptionPane.YES_OPTION)
                        routeControlsToBePrinted.add(rc);
                    else
                        listOfRoutes = listOfRoutes.concat(res.getString("msgRouteNumber") + " " + rc.getRoute().getRouteNumber() + " " + res.getString("msgContains") + " " + nrStopsZero + " " + res.getString("NotCreated") + "\n");
                    /* skip the next part for this route */
                    continue;
                }
                routeControlsToBePrinted.add(rc);
            } catch(Exception e) {
                ExceptionHandler.handle(e);
                // One failed stop lookup ends the whole action, even for routes already checked.
                return;
            }
        }

        it = routeControlsToBePrinted.iterator();

        // If stops not visited should be deleted do that
        if (deleteNotVisitedStops != 0) {
            ArrayList allStops = new ArrayList();
            try {
                while (it.hasNext()) {
                    RouteControl rc = (RouteControl)it.next();

                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
                    sc.addCondition("routeStopType", 2, Integer.valueOf(1), 9);
                    ArrayList stops = ProxyAppServer.getInstance().getBillingMgr().getAllStops(sc, true, rc.getID(), false);
                    allStops.addAll(stops);
                }
                if (allStops.size() > 0) {
                    if (deleteNotVisitedStops == 2) {
                        int ret = JOptionPane.showConfirmDialog(this, res.getString("msgStopsNotVisited"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
                        if (ret == JOptionPane.YES_OPTION) {
                            ThreadRemoveNotVisitedStops thread = new ThreadRemoveNotVisitedStops(allStops);
                            thread.start();
                            thread.join();
                        }
                    } else if (deleteNotVisitedStops == 1 || deleteNotVisitedStops == 3) {
                        ThreadRemoveNotVisitedStops thread = new ThreadRemoveNotVisitedStops(allStops);
                        thread.start();
                        thread.join();
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return;
            }
        }

        try {
            if (settingActionForBringStops != 0) {
                // The server handles the bring stops with no delivery for all routes at once and
                // returns the stops still open.
                ArrayList stopList = ProxyAppServer.getInstance().getBillingMgr().cancelBringStopNoDelivery(routeControlsToBePrinted, res.getString("wrgStop"), res.getString("wrgForCustomer"), res.getString("wrgMessage"), settingActionForBringStops);
                if (settingActionForBringStops == 3 && stopList != null && stopList.size() > 0) {
                    ArrayList temp = (ArrayList)stopList.clone();
                    it = temp.iterator();
                    J3ButtonDialog dlg = null;
                    // The loop always shows the first stop, then goes on while stops remain and
                    // the user has not ticked apply to all. Each stop the dialog handled is
                    // removed from stopList. Example: three stops, the first answered with option
                    // 2 and apply to all ticked, leaves two stops; they are then cancelled or
                    // deleted with false, as option 2 means.
                    while ((it.hasNext() && dlg!=null && !dlg.isSelected()) || dlg == null) {
                        Stop stop = (Stop)it.next();
                        if (dlg == null)
                            dlg = new J3ButtonDialog(this.getParentFrame());
                        dlg.setSize(600,180);
                        dlg.setStop(stop);
                        dlg.setVisible(true);
                        stopList.remove(stop);
                    }
                    // Option 0 leaves the remaining stops as they are; option 1 passes true and
                    // option 2 passes false to the server.
                    if (stopList.size() > 0 && dlg.getOption() != 0)
                        ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(stopList, dlg.getOption() == 1);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        // Printing starts here
        it = routeControlsToBePrinted.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();
            // The printed flag is stored before printing, so the settlement button becomes
            // available for these routes. An update failure is reported for that route only and
            // does not stop the others.
            rc.setRouteListPrinted(true);

            try {
                ProxyAppServer.getInstance().getBillingMgr().updateRouteControl(rc);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }

        doPrintRouteList(routeControlsToBePrinted);
        linkStraigthEvenReturnRecords(routeControlsToBePrinted);

        // Printing finished here

        if (settingScanByRoute && settingDeliveryScanOnRoutePrint == 0) {
            try {
                // Relinks outstanding delivery scans for the printed routes when scanning by route
                // is on and relinking at route print is not turned off.
                ProxyAppServer.getInstance().getDeliveryMgr().relinkOutStandingDelScansForAllRoutes(routeControlsToBePrinted);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }

        // Soil tickets are made only for routes whose route is set to print them.
        ArrayList routeControlsWithPrintSoil = new ArrayList();
        it = routeControlsToBePrinted.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();

            if (rc.getRoute().isPrintSoilTicket())
                routeControlsWithPrintSoil.add(rc);
        }

        if (listOfRoutes != null && listOfRoutes.length() > 0) {
            // The progress dialog is used as a message window listing the routes skipped for stops
            // numbered 0.
            progressDlg = new JGenerationProgress(res.getString("msgProcessingOfRoutes"), false, false, false);
            progressDlg.setSize(600, 250);
            progressDlg.startProcess();
            progressDlg.setMessage("\n");
            progressDlg.setMessage(res.getString("msgProcessingOfRoutes"));
            progressDlg.setMessage("------------------------------------------------");
            progressDlg.setMessage(listOfRoutes);
            progressDlg.endProcess();
            progressDlg.setVisible(true);
            progressDlg.setAlwaysOnTop(true);
        }

        if (routeControlsWithPrintSoil != null && routeControlsWithPrintSoil.size() > 0) {
            try {
                // The thread shows its own progress. When it finishes, processFinished refreshes
                // the table and prints the tickets.
                CreateSoilTicketThread thread = new CreateSoilTicketThread(routeControlsWithPrintSoil);
                thread.start();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    //Prints the route list and, where configured, the order forms of the given route controls
    private void doPrintRouteList(ArrayList routeControlsToBePrinted) {
        // Prints the route list report for all given route controls, then order forms for those
        // whose route asks for one, if the workstation allows it. Any failure shows one error
        // dialog and stops the rest.
        try {
            String path = ""; 
            //this is the base path that must be appended with the name of the report
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            
            String compName = ProxyAppServer.getInstance().getCompanyShortName();
            boolean isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(compName);
            boolean isNAF = CustomerCode.NAF.getCode().equalsIgnoreCase(compName);
            boolean isLST = CustomerCode.LST.getCode().equalsIgnoreCase(compName);
            String plantCode = ABSSettings.getCurrentBusinessUnit().getPlant().getCode();
            

            // One plant code combined with one company code selects a different route list report
            // file.
            boolean isEDE_BNL = false;
            if (plantCode.equals("161") && isBNL) {
                isEDE_BNL = true;
            }
            // The user's language is used when it translates descriptions; otherwise the plant's
            // language. Either way it is loaded again from the server by ID.
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

            ReportEngineNew ren = null;
            if (isEDE_BNL) {
                ren = new ReportEngineNew("RouteList.EDE.rpt");
            } else {
                ren = new ReportEngineNew("RouteList.rpt");
            }
            
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;

            boolean atLeastOne = false;

            ArrayList routeControlsForOrderForm = new ArrayList();
            //Create report parameter rows for each RouteControl
            Iterator ite = routeControlsToBePrinted.iterator();
            // One report parameter row per route control ID. createReportParams stores the rows on
            // the server and returns a run ID, which the report receives so it reads exactly these
            // rows.
            while (ite.hasNext()) {
                RouteControl rc = (RouteControl) ite.next();
                rp = new ReportParam(rc.getID());
                parameters.add(rp);
                atLeastOne = true;
                
                if (rc.getRoute().getPrintOrderForm() != 0) {
                    //add the route control for which the order form have to be printed
                    routeControlsForOrderForm.add(rc);
                }
            }


            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));

                ren.setParameter("{?PARAM_PRINT_ALL_DELNOTES}", String.valueOf(allNotes));

      
                // For one company code the print call's arguments depend on whether a single route
                // is printed.
                if (isLST) {
                    if (routeControlsToBePrinted.size() == 1) {
                        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 2, "RouteStatusControl", false, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
                    } else {
                        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", false, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
                    }
                } else {
                    PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
                }
            }
            
            //Print the order form for the routes.
            Workstation ws = ABSSettings.getWorkstationSettings();
            // Order forms need at least one route with a nonzero print-order-form value and a
            // workstation setting that is not 0. They print as ASCII through the server, as a
            // report, or for one company code as XML through the server.
            if (routeControlsForOrderForm.size() > 0 && ws.getPrintOrderForm() != 0) {
                //there are route controls with a route for which we have to print an order form.
                if (settingASCIIOrderForm) {
                    ProxyAppServer.getInstance().getCustomerMgr().printASCIIOrderForm(routeControlsForOrderForm);
                } else if (!isNAF) {
                    Iterator orderRouteIterator = routeControlsForOrderForm.iterator();
                    ArrayList customers = new ArrayList();
                    ArrayList customersForThisRC = null;
                    RouteControl orderRouteControl = null;

                    parameters = new ArrayList();
                    int paramCounter = 1;
                    atLeastOne = false;

                    // One parameter row per customer returned for each route control, numbered
                    // from 1 across all route controls. Each row carries the driving date,
                    // customer codes, route ID and business unit ID.
                    while (orderRouteIterator.hasNext()) {
                        orderRouteControl = (RouteControl) orderRouteIterator.next();
                        customersForThisRC = ProxyAppServer.getInstance().getCustomerMgr().getCustomersToPrintOrderForm(orderRouteControl);
                        customers.addAll(customersForThisRC);

                        rp = null;
                        Iterator it = customersForThisRC.iterator();
                        Customer c = null;
                        while (it.hasNext()) {
                            c = (Customer) it.next();
                            long id = c.getID();

                            rp = new ReportParam(id, paramCounter++);
                            rp.setDateValue1(orderRouteControl.getDrivingDate());
                            rp.setNumber1Value(c.getTdcCode());
                            rp.setNumber2Value(orderRouteControl.getRoute().getID());
                            rp.setNumber4Value(c.getIlnNumber());
                            rp.setStringValue2(c.getExtraname1());
                            rp.setNumber5Value(ABSSettings.getCurrentBusinessUnit().getID());

                            parameters.add(rp);
                            atLeastOne = true;
                        }// Loop about Customer
                    }// Loop about the Route controls


                    //Get language; set Format if atLeastOne
                    String customerLangCode = null;
                    long idOneCust = 0;
                    Customer singleCustomer = null;
                    // A single customer over all routes sets the report language from that
                    // customer. Example: two route controls with one customer each give two
                    // customers, so the language chosen above is used.
                    if (customers != null && customers.size() == 1) { //Find single customer
                        singleCustomer = (Customer) customers.get(0);
                        idOneCust = singleCustomer.getID();
                        try {
                            Language oneLang = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(idOneCust);
                            if (oneLang != null) // may be null (return null)
                            {
                                customerLangCode = oneLang.getCode();
                            }
                        } catch (Exception ex) {
                            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
                        }

                    }
                    if (customerLangCode == null) {// no customers (or single customer without language) , may be mupltiple customers (from several different RouteControls)
                        customerLangCode = language.getCode();
                    }

                    if (atLeastOne) {
                        ren = new ReportEngineNew("OrderForm.rpt");
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
                        // Missing plant fields are blanked on the plant object itself, so later
                        // reads in this session see empty strings instead of null.
                        if (plant.getAddress().getStreet() == null) {
                            plant.getAddress().setStreet("");
                        }
                        if (plant.getPhoneNo() == null) {
                            plant.setPhoneNo("");
                        }
                        if (plant.getFaxNo() == null) {
                            plant.setFaxNo("");
                        }

                        ren.setParameter("{?PARAM_PLANT}", plant.getName());
                        ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress().getCity());
                        ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress().getZipCode());
                        ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress().getState());
                        String hlpStr = "";
                        if (plant.getAddress().getStreet() != null) {
                            hlpStr = plant.getAddress().getStreet();
                        }
                        ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);

                        hlpStr = "";
                        if (plant.getPhoneNo() != null) {
                            hlpStr = plant.getPhoneNo();
                        }
                        ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);

                        hlpStr = "";
                        if (plant.getFaxNo() != null) {
                            hlpStr = plant.getFaxNo();
                        }
                        ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);

                        // Fixed department and distribution point ranges from 0 to 999999, with
                        // distribution point ID -1, are passed with every order form print.
                        ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
                        ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));

                        ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(0));
                        ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(999999));

                        ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));

                        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(customerLangCode));
                        ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}", String.valueOf(-1));

                        ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));

                        PrintingEngineManager.getInstance().doPrintConfigured(ren, "OrderForm.rpt", 0, "RouteStatusControl", false, ren.getNoOfCopies(), ws);
                    }
                } else { //print XML orderform
                    //the XML order forms are printed by the server to the configured printer
                    ren = new ReportEngineNew("OrderForm.rpt");
                    // The printer name comes from the workstation's print configuration for the
                    // order form report; the server then prints the XML forms to it.
                    PrintingEngineManager.getInstance().setPrintConfiguration(ren, ren.getReportFileName(), ws);
                    String printerLocation = ren.getPrinterName();
                     
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().printXMLOrderForm(routeControlsForOrderForm, printerLocation);
                    } catch (ServerArchipelException e) {
                        JOptionPane.showMessageDialog(this, e.getMessage(), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch(Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    public void actionMerchRequirementReport() {
        // An open report form is cancelled and disposed before a new one is made.
        if (plantMerchandiseForm != null) {
            plantMerchandiseForm.actionCancel();
            plantMerchandiseForm.dispose();
        }

        try {
            RouteControl rc = (RouteControl) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
            // Defaults to today. The driving date of the selected row replaces it when the row has
            // a route control.
            Date date = new Date(System.currentTimeMillis());
            if (rc != null) {
                date = rc.getDrivingDate();
            }
            plantMerchandiseForm = new ReportPlantMerchandiseRequirementForm(getParentFrame(), date);
            plantMerchandiseForm.setVisible(true);
        } catch(Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

     public void actionStartSettlement() {
        // An older settlement frame is disposed and its form destroyed before the new frame is
        // built.
        if (settlementFrame != null) {
            settlementFrame.dispose();
        }

        if (settlementForm != null) {
            settlementForm.actionDestroy();
        }

        settlementFrame = new JFrame(res.getString("titleSettlement")) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    // If the settlement form refuses to close, the window stays open and the table
                    // stays disabled. The frame's default close operation does nothing, so the
                    // window is only hidden and disposed here.
                    if (settlementForm != null && !settlementForm.actionDestroy()) {
                        return;
                    }
                    setVisible(false);
                    setEnableControlsForStartSettlement(true);
                    dispose();
                    processFinished();
                    refreshAll();
                }
            }
        };
        // The settlement button and the table stay disabled until the close handling in
        // processWindowEvent enables them again.
        setEnableControlsForStartSettlement(false);
        settlementFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        settlementFrame.setIconImage(MainFrame.getInstance().getIconImage());

        JPanel contentPane = (JPanel) settlementFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        settlementForm = new SettlementForm(this, getAccessLevel(), settlementFrame);
        // Uses the first fetched route control; the start button is enabled only for a single row.
        RouteControl rc = (RouteControl) getSelectedRoutes().get(0);
        settlementForm.setIndependentForm(false);
        settlementForm.fillRouteControl(rc);
        dialogOpened();
        contentPane.add(settlementForm);
        settlementFrame.pack();
        settlementFrame.setLocationRelativeTo(getParentFrame());
        settlementFrame.setVisible(true);
    }

    /**
     * Switches the toolbar, the selection chooser and the panel together.
     */
    private void setEnableTable(boolean enable) {
        toolBar.setEnableAllButtons(enable);
        btnChooseSelection.setEnabled(enable);
        setEnabled(enable);
    }

    
    public void setEnableControlsForStartSettlement(boolean enable) {
        btnStartSettlement.setEnabled(enable);
        setEnableTable(enable);
    }

    public void setEnableControlsForStraightEvenReturn(boolean enable) {
        btnStraightEvenReturnEntry.setEnabled(enable);
        setEnableTable(enable);
    }

    // ---------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------
    /**
     * dispose all forms to destroy whole Dialog
     *
     * @return boolean
     */
    @Override
    public boolean actionDestroy() {
        // Runs the full teardown with the flag false.
        return actionDestroy(false);
    }

    /*
     * Closes all open child frames and dialogs and detaches the listeners.
     */
    @Override
    public boolean actionDestroy(boolean poolJPO) {
        // The route assistant is closed even when the inherited teardown then refuses. Its content
        // pane is replaced so the frame no longer holds the form.
        if (frameRouteAssistant != null) {
            frameRouteAssistant.dispose();
            frameRouteAssistant.setContentPane(new JPanel());
            frameRouteAssistant = null;
        }
        if (rsa != null) {
            rsa.actionDestroy();
            rsa = null;
        }

        // Nothing else is torn down when the inherited teardown refuses. After it succeeds, a
        // refusal from the settlement or straight-even-return form returns false at that point,
        // and the windows checked after it stay open.
        if (super.actionDestroy(poolJPO)) {
            if (timer != null) {
                timer.stop();
                timer.removeActionListener(timerActionListener);
            }
            timer = null;

            table.getSelectionModel().removeListSelectionListener(this);

            if (settlementForm != null && !settlementForm.actionDestroy()) {
                return false;
            }
            if (settlementFrame != null) {
                settlementFrame.dispose();
            }

            if (straightEvenReturnEntryForm != null && !straightEvenReturnEntryForm.actionDestroy()) {
                return false;
            }
            if (straightEvenReturnEntryFrame != null) {
                straightEvenReturnEntryFrame.dispose();
            }
            if (completnessCheckDialog != null) {
                completnessCheckDialog.dispose();
            }
            if (dlgGenerateRCInvoices != null) {
                dlgGenerateRCInvoices.dispose();
            }
            if (dlgGeneratePutUpDocuments != null) {
                dlgGeneratePutUpDocuments.dispose();
                dlgGeneratePutUpDocuments = null;
            }
            if (dlgPrintPutUpDoc != null) {
                dlgPrintPutUpDoc.dispose();
            }
            if (soilCountEntryFrame != null) {
                soilCountEntryFrame.dispose();
            }
            if (soilCountEntryForm != null) {
                soilCountEntryForm.actionDestroy();
            }
            if (reasonabilityForm != null) {
                reasonabilityForm.dispose();
            }
            if (frameRouteAssistant != null) {
                frameRouteAssistant.dispose();
            }
            if (rsa != null) {
                rsa.actionDestroy();
            }
            if (plantMerchandiseForm != null) {
                plantMerchandiseForm.actionCancel();
                plantMerchandiseForm.dispose();
            }
            if (packingAndDeliveryNotesFrame != null) {
                packingAndDeliveryNotesFrame.dispose();
            }
            if (maintainDeliveryNotesForm != null) {
                maintainDeliveryNotesForm.actionDestroy();
            }
            if (salesNoteFrame != null) {
                salesNoteFrame.dispose();
            }
            if (salesNoteForm != null) {
                salesNoteForm.actionDestroy();
            }
            if (mountingOrdersFrame != null) {
                mountingOrdersFrame.dispose();
            }
            if (mountingOrderStatusControlForm != null) {
                mountingOrderStatusControlForm.actionDestroy();
            }

            // Detaches the shared listener from every button it was added to, using the same flag
            // guards that decided whether those buttons exist.
            btnStartSoilCountEntry.removeActionListener(buttonActionListener);
            btnReasonabilityReport.removeActionListener(buttonActionListener);
            btnMarkCompleted.removeActionListener(buttonActionListener);
            if (hasBagTags) {
                btnBagTagsPickUp.removeActionListener(buttonActionListener);
                btnBagTagsReturn.removeActionListener(buttonActionListener);
            }
            btnGeneratePutUpDoc.removeActionListener(buttonActionListener);
            btnCompletenessCheck.removeActionListener(buttonActionListener);
            btnRouteOptimization.removeActionListener(buttonActionListener);
            btnGenerateDelDocs.removeActionListener(buttonActionListener);
            btnStraightEvenReturnEntry.removeActionListener(buttonActionListener);
            btnStartSettlement.removeActionListener(buttonActionListener);
            btnPrintPutUpDoc.removeActionListener(buttonActionListener);
            btnMerchRequirement.removeActionListener(buttonActionListener);
            btnRouteList.removeActionListener(buttonActionListener);

            btnViewPackingAndDeliveryNotes.removeActionListener(buttonActionListener);
            if (hasPWBBASIS) {
            btnViewClientDeliveryNotes.removeActionListener(buttonActionListener);
            }
            btnSummarySettlement.removeActionListener(buttonActionListener);
            btnReprintMatScanlist.removeActionListener(buttonActionListener);
            btnReprintScanPerRoute.removeActionListener(buttonActionListener);

            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS) {
                btnMarkReadyForTransferToPDA.removeActionListener(buttonActionListener);
            }

            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant) {
                btnRouteFollowUp.removeActionListener(buttonActionListener);
            }

            if (hasMatSortInterface) {
            btnExportMatSortInfo.removeActionListener(buttonActionListener);
            }
            if (hasMatSortInterfacePositek) {
            btnExportMatSortInfoPositek.removeActionListener(buttonActionListener);
            }
            if (hasWashRoom) {
            btnViewSalesNotes.removeActionListener(buttonActionListener);
            btnViewMountingOrders.removeActionListener(buttonActionListener);
            }
            if (dlgMarkReadyForTransferToPDA != null) {
                dlgMarkReadyForTransferToPDA.dispose();
            }
            if (dlgExportMatSortInfo != null) {
                dlgExportMatSortInfo.dispose();
            }

            if (dlgExportMatSortInfoPositek != null) {
                dlgExportMatSortInfoPositek.dispose();
            }

            if (dlgMarkReadyForTransferToMetric != null) {
                dlgMarkReadyForTransferToMetric.dispose();
            }
            
             if (processExportPDSDlg != null) {
                processExportPDSDlg.dispose();
            }

            // The data entry dialog is destroyed last and the field cleared so no later call
            // reaches it.
            if (dataEntryDialog != null) {
                dataEntryDialog.actionDestroy();
                dataEntryDialog = null;
            }
        } else {
            return false;
        }
        return true;
    }

	
	/**
	 * Builds the inherited layout first, then reads the module flags, and only then creates the
	 * buttons, since which buttons exist depends on those flags. Finally it assembles the four
	 * stage popups and docks them with the toolbar at the bottom.
	 */
	protected void jbInit() {
		super.jbInit();
		try{
			// One try covers three modules. If the first read fails, bag tags and cleanroom
			// batches stay false.
			hasRouteAssistantEU = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU");
			
			hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
			hasCleanroomBatches = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		}catch(Exception e){ExceptionHandler.handle(e);} 
		
		try{
			// Either module code turns on the plain route assistant.
			hasRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") ||
			 ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
		}catch(Exception e){ExceptionHandler.handle(e);} 
		try{
			hasRouteAssistantPDS= ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTPDS");
		}catch(Exception e){ExceptionHandler.handle(e);} 
		
		try{
			hasExtRouteOptimizing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTROUTEOPTIMIZING");
		}catch(Exception e){ hasExtRouteOptimizing=false; ExceptionHandler.handle(e);} 
		
		try{
			hasMatSortInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSORTINTERFACE");
		}catch(Exception e){ hasMatSortInterface=false; ExceptionHandler.handle(e);} 
		try{
			hasMatSortInterfacePositek = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSORTINTERFACEPOSITEK");
		}catch(Exception e){ hasMatSortInterfacePositek=false; ExceptionHandler.handle(e);} 
		
		try{
			hasWashRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM");
		}catch(Exception e){ hasWashRoom=false; ExceptionHandler.handle(e);} 
		
		try{
			if(ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM")){
				// The module value is read only when the module exists; otherwise the flag stays
				// false.
				moduleSORTINGSYSTEM_Routebased = (ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM").equalsIgnoreCase("Routebased")) ;
			 }
		}catch(Exception e){ moduleSORTINGSYSTEM_Routebased = false; ExceptionHandler.handle(e);} 
		
		try{
			hasScrutinyModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
		}catch(Exception e){ hasScrutinyModule=false; ExceptionHandler.handle(e);} 
		
		try{
			// A failure leaves the field at 0, so the signature buttons are not created.
			settingROSCALLOWDNSIGNATURERESET = ProxyAppServer.getInstance().getIntegerSettingValue("ROSCALLOWDNSIGNATURERESET");
		}catch(Exception e){ExceptionHandler.handle(e);}
		
		ssPWBSCANBYROUTE = false;
		try{
			ssPWBSCANBYROUTE = ProxyAppServer.getInstance().getBooleanSettingValue("PWBSCANBYROUTE");
		}catch(Exception ex){
			ssPWBSCANBYROUTE = false;
		}
		
		try{
			hasPWBBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		}catch(Exception e){ hasPWBBASIS=false; ExceptionHandler.handle(e);} 
		
		
		// Core buttons are matched in one else-if chain. Flag-dependent buttons are tested
		// afterwards under their flags. Under the PDS module the transfer button runs the PDA
		// export; otherwise it marks routes ready for transfer.
		buttonActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
	           if (e.getSource() == btnStartSoilCountEntry) {
	        	   actionSoilCountEntry();
	           } else if (e.getSource() == btnReasonabilityReport) {
	        	   actionReasonabilityReport();
	           } else if (e.getSource() == btnMarkCompleted) {
	        	   actionMarkCompleted();
	           } else if (e.getSource() == btnBagTagsPickUp) {
	        	   actionBagTagsPickUp();
	           } else if (e.getSource() == btnBagTagsReturn) {
	        	   actionBagTagsReturn();
	           } else if(e.getSource()==btnGeneratePutUpDoc){
	        	   actionGeneratePutUpDoc();
	           } else if (e.getSource() == btnCompletenessCheck) {
	        	   actionCompletenessCheck();
	           } else if (e.getSource() == btnRouteOptimization) {
	        	   actionRouteOptimization();
	           } else if (e.getSource() == btnGenerateDelDocs) {
	        	   actionGenerateDelDocs();
	           } else if (e.getSource() == btnStraightEvenReturnEntry) {
	        	   actionStraightEvenReturnEntry();
	           } else if (e.getSource() == btnStartSettlement) {
	        	   actionStartSettlement();
	           } else if (e.getSource() == btnPrintPutUpDoc) {
	        	   actionPrintPutUpDoc();
	           } else if (e.getSource() == btnMerchRequirement) {
	        	   actionMerchRequirementReport();
	           } else if (e.getSource() == btnRouteList) {
	        	   actionRouteList();
	           } else if (e.getSource() == btnViewPackingAndDeliveryNotes) {
	        	   actionViewPackingAndDeliveryNotes();
	           } else if (e.getSource() == btnViewClientDeliveryNotes) {
	        	   actionViewClientDeliveryNotes();
	           } else if (e.getSource() == btnSummarySettlement) {
	        	   actionSummarySettlement();
	           } else if (e.getSource() == btnReprintMatScanlist) {
	        	   actionReprintMatScanlist();
	           } else if (e.getSource() == btnReprintScanPerRoute) {
	        	   actionReprintScanPerRoute();
	           } 
	           
	           if( ( hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS) && e.getSource() == btnMarkReadyForTransferToPDA){
	        	   if(hasRouteAssistantPDS)
	        		   actionExportToPDA();
	        	   else
	        		   actionMarkReadyForTransferToPDA();
	           }
	           if( ( hasRouteAssistantEU || hasRouteAssistantPDS|| hasRouteAssistant) && e.getSource() == btnRouteFollowUp){
	        	   actionRouteFollowUp();
	           }
	           if(hasMatSortInterface){
	        	   if(e.getSource()==btnExportMatSortInfo){
	        		   actionExportMatSortInfo();
	        	   }
	           }
	           if(hasMatSortInterfacePositek){
	        	   if(e.getSource()==btnExportMatSortInfoPositek){
	        		   actionExportMatSortInfoPositek();
	        	   }
	           }
	           if(hasWashRoom){
		           if (e.getSource() == btnViewSalesNotes) {
		        	   actionViewSalesNotes();
		           } 
		           if (e.getSource() == btnViewMountingOrders) {
		        	   actionViewMountingOrders();
		           } 
	           }
	           if(moduleSORTINGSYSTEM_Routebased){
	        	   if(e.getSource()==btnMarkReadyForTransferToMetric){
	        		   actionMarkReadyForTransferToMetric();
	        	   }
	           }
	           if(settingROSCALLOWDNSIGNATURERESET==1){
		           if (e.getSource() == btnSetAllDNToSigned) {
		        	   actionSetAllDeiveryNotesToSigned(Boolean.TRUE);
		           } 
		           if (e.getSource() == btnSetAllDNToSigned_NOT) {
		        	   actionSetAllDeiveryNotesToSigned(Boolean.FALSE);
		           } 
	           }
			}
		};
		
		// One row of four equal cells, one per stage, each showing a caption with its popup button
		// on the east side.
		JPanel southPanel = new JPanel(new GridLayout(1,4));
		
		JABSFaddingLabel titleSoilCount =  new JABSFaddingLabel();
		titleSoilCount.setText(res.getString("titleSoilCount_Text"));
		JABSFaddingLabel titlePacking =  new JABSFaddingLabel();
		titlePacking.setText(res.getString("titlePacking_Text"));
		JABSFaddingLabel titleRoutePreparation =  new JABSFaddingLabel();
		titleRoutePreparation.setText(res.getString("titleRoutePreparation_Text"));
		JABSFaddingLabel titleRouteClose =  new JABSFaddingLabel();
		titleRouteClose.setText(res.getString("titleRouteClose_Text"));

		// Each stage button gets zero margins, a 130×30 preferred size and the shared listener.
		btnStartSoilCountEntry = new MyABSButton();
		btnStartSoilCountEntry.setMargin(new Insets(0, 0, 0, 0));
		btnStartSoilCountEntry.setText(res.getString("btnStartSoilCountEntry_Text"));
		btnStartSoilCountEntry.setPreferredSize(new Dimension(130, 30));
		btnStartSoilCountEntry.addActionListener(buttonActionListener);

		btnReasonabilityReport = new MyABSButton();
		btnReasonabilityReport.setMargin(new Insets(0, 0, 0, 0));
		btnReasonabilityReport.setText(res.getString("btnReasonabilityReport_Text"));
		btnReasonabilityReport.setPreferredSize(new Dimension(130, 30));
		btnReasonabilityReport.addActionListener(buttonActionListener);

		btnMarkCompleted = new MyABSButton();
		btnMarkCompleted.setMargin(new Insets(0, 0, 0, 0));
		btnMarkCompleted.setText(res.getString("btnMarkCompleted_Text"));
		btnMarkCompleted.setPreferredSize(new Dimension(130, 30));
		btnMarkCompleted.addActionListener(buttonActionListener);
		
		btnContainersPickedUp = new MyABSButton();
		btnContainersPickedUp.setMargin(new Insets(0, 0, 0, 0));
		btnContainersPickedUp.setText(res.getString("btnContainersPickedUp"));
		btnContainersPickedUp.setPreferredSize(new Dimension(130, 30));
		// Wired with its own lambda instead of the shared listener, so actionDestroy does not
		// detach it.
		btnContainersPickedUp.addActionListener(e -> actionContainersPickedUp());

		if(hasBagTags){
		btnBagTagsPickUp = new MyABSButton();
		btnBagTagsPickUp.setMargin(new Insets(0, 0, 0, 0));
		btnBagTagsPickUp.setText(res.getString("btnBagTagsPickUp"));
		btnBagTagsPickUp.setPreferredSize(new Dimension(130, 30));
		btnBagTagsPickUp.addActionListener(buttonActionListener);
		
		btnBagTagsReturn = new MyABSButton();
		btnBagTagsReturn.setMargin(new Insets(0, 0, 0, 0));
		btnBagTagsReturn.setText(res.getString("btnBagTagsReturn"));
		btnBagTagsReturn.setPreferredSize(new Dimension(130, 30));
		btnBagTagsReturn.addActionListener(buttonActionListener);
		}
		
		
		btnGeneratePutUpDoc = new MyABSButton();
		btnGeneratePutUpDoc.setMargin(new Insets(0, 0, 0, 0));
		btnGeneratePutUpDoc.setText(res.getString("btnGeneratePutUpDoc_Text"));
		btnGeneratePutUpDoc.setPreferredSize(new Dimension(130, 30));
		btnGeneratePutUpDoc.addActionListener(buttonActionListener);
		
		btnCompletenessCheck = new MyABSButton();
		btnCompletenessCheck.setMargin(new Insets(0, 0, 0, 0));
		btnCompletenessCheck.setText(res.getString("btnCompletenessCheck_Text"));
		btnCompletenessCheck.setPreferredSize(new Dimension(130, 30));
		btnCompletenessCheck.addActionListener(buttonActionListener);
		
		btnRouteOptimization = new MyABSButton();
		btnRouteOptimization.setMargin(new Insets(0, 0, 0, 0));
		btnRouteOptimization.setText(res.getString("btnRouteOptimization_Text"));
		btnRouteOptimization.setPreferredSize(new Dimension(130, 30));
		btnRouteOptimization.addActionListener(buttonActionListener);

		btnGenerateDelDocs = new MyABSButton();
		btnGenerateDelDocs.setMargin(new Insets(0, 0, 0, 0));
		btnGenerateDelDocs.setText(res.getString("btnGenerateDelDocs_Text"));
		btnGenerateDelDocs.setPreferredSize(new Dimension(130, 30));
		btnGenerateDelDocs.addActionListener(buttonActionListener);
		
		btnStraightEvenReturnEntry = new MyABSButton();
		btnStraightEvenReturnEntry.setMargin(new Insets(0, 0, 0, 0));
		btnStraightEvenReturnEntry.setText(res.getString("btnStraightEvenReturn_Text"));
		btnStraightEvenReturnEntry.setPreferredSize(new Dimension(130, 30));
		btnStraightEvenReturnEntry.addActionListener(buttonActionListener);

		
		// Created only for setting value 1; refreshButtons and the listener test the same value
		// before using these buttons.
		if(settingROSCALLOWDNSIGNATURERESET==1){
			btnSetAllDNToSigned = new MyABSButton();
			btnSetAllDNToSigned.setMargin(new Insets(0, 0, 0, 0));
			btnSetAllDNToSigned.setText(res.getString("btnSetAllDNToSigned_Text"));
			btnSetAllDNToSigned.setPreferredSize(new Dimension(130, 30));
			btnSetAllDNToSigned.addActionListener(buttonActionListener);
			
			btnSetAllDNToSigned_NOT = new MyABSButton();
			btnSetAllDNToSigned_NOT.setMargin(new Insets(0, 0, 0, 0));
			btnSetAllDNToSigned_NOT.setText(res.getString("bbtnSetAllDNToSigned_NOT_Text"));
			btnSetAllDNToSigned_NOT.setPreferredSize(new Dimension(130, 30));
			btnSetAllDNToSigned_NOT.addActionListener(buttonActionListener);
		}
		
		btnStartSettlement = new MyABSButton();
		btnStartSettlement.setMargin(new Insets(0, 0, 0, 0));
		btnStartSettlement.setText(res.getString("btnStartSettlement_Text"));
		btnStartSettlement.setPreferredSize(new Dimension(130, 30));
		btnStartSettlement.addActionListener(buttonActionListener);

		btnPrintPutUpDoc = new MyABSButton();
		btnPrintPutUpDoc.setMargin(new Insets(0, 0, 0, 0));
		btnPrintPutUpDoc.setText(res.getString("btnPrintPutUpDoc_Text"));
		btnPrintPutUpDoc.setPreferredSize(new Dimension(130, 30));
		btnPrintPutUpDoc.addActionListener(buttonActionListener);

		
		btnMerchRequirement = new MyABSButton();
		btnMerchRequirement.setMargin(new Insets(0, 0, 0, 0));
		btnMerchRequirement.setText(res.getString("btnMerchRequirement_Text"));
		btnMerchRequirement.setPreferredSize(new Dimension(130, 30));
		btnMerchRequirement.addActionListener(buttonActionListener);

		
		btnRouteList = new MyABSButton();
		btnRouteList.setMargin(new Insets(0, 0, 0, 0));
		btnRouteList.setText(res.getString("btnRouteList_Text"));
		btnRouteList.setPreferredSize(new Dimension(130, 30));
		btnRouteList.addActionListener(buttonActionListener);


		btnViewPackingAndDeliveryNotes = new MyABSButton();
		btnViewPackingAndDeliveryNotes.setMargin(new Insets(0, 0, 0, 0));
		btnViewPackingAndDeliveryNotes.setText(res.getString("btnViewPackingDeliveryNotes_Text"));
		btnViewPackingAndDeliveryNotes.setPreferredSize(new Dimension(130, 30));
		btnViewPackingAndDeliveryNotes.addActionListener(buttonActionListener);
		
		if(hasPWBBASIS){
			btnViewClientDeliveryNotes = new MyABSButton();
			btnViewClientDeliveryNotes.setMargin(new Insets(0, 0, 0, 0));
			btnViewClientDeliveryNotes.setText(res.getString("btnViewClientDeliveryNotes_Text"));
			btnViewClientDeliveryNotes.setPreferredSize(new Dimension(130, 30));
			btnViewClientDeliveryNotes.addActionListener(buttonActionListener);
		}
		
		if(hasWashRoom){
			btnViewSalesNotes = new MyABSButton();
			btnViewSalesNotes.setMargin(new Insets(0, 0, 0, 0));
			btnViewSalesNotes.setText(res.getString("btnViewSalesNotes_Text"));
			btnViewSalesNotes.setPreferredSize(new Dimension(130, 30));
			btnViewSalesNotes.addActionListener(buttonActionListener);
			btnViewMountingOrders = new MyABSButton();
			btnViewMountingOrders.setMargin(new Insets(0, 0, 0, 0));
			btnViewMountingOrders.setText(res.getString("btnViewMountingOrders_Text"));
			btnViewMountingOrders.setPreferredSize(new Dimension(130, 30));
			btnViewMountingOrders.addActionListener(buttonActionListener);
		}
		if(moduleSORTINGSYSTEM_Routebased){
			btnMarkReadyForTransferToMetric = new MyABSButton();
			btnMarkReadyForTransferToMetric.setMargin(new Insets(0, 0, 0, 0));
			btnMarkReadyForTransferToMetric.setText(res.getString("btnMarkReadyForTransferToMetric"));
			btnMarkReadyForTransferToMetric.setPreferredSize(new Dimension(130, 30));
			btnMarkReadyForTransferToMetric.addActionListener(buttonActionListener);
		}
	
		
		btnSummarySettlement = new MyABSButton();
		btnSummarySettlement.setMargin(new Insets(0, 0, 0, 0));
		btnSummarySettlement.setText(res.getString("btnSummarySettlement_Text"));
		btnSummarySettlement.setPreferredSize(new Dimension(130, 30));
		btnSummarySettlement.addActionListener(buttonActionListener);
		
		btnReprintMatScanlist = new MyABSButton();
		btnReprintMatScanlist.setMargin(new Insets(0, 0, 0, 0));
		btnReprintMatScanlist.setText(res.getString("btnReprintMatScanlist_Text"));
		btnReprintMatScanlist.setPreferredSize(new Dimension(130, 30));
		btnReprintMatScanlist.addActionListener(buttonActionListener);
		
		btnReprintScanPerRoute = new MyABSButton();
		btnReprintScanPerRoute.setMargin(new Insets(0, 0, 0, 0));
		btnReprintScanPerRoute.setText(res.getString("btnReprintScanPerRoute_Text"));
		btnReprintScanPerRoute.setPreferredSize(new Dimension(130, 30));
		btnReprintScanPerRoute.addActionListener(buttonActionListener);
		
	
		// Soil count stage: entry, reasonability report, mark completed, plus containers picked up
		// with cleanroom batches and bag tag pick-up with bag tags.
		btnSoilCount = new SpecialPopupButton(res.getString("titleSoilCount_Text"));
		btnSoilCount.addPopupMenuButton(btnStartSoilCountEntry);
		btnSoilCount.addPopupMenuButton(btnReasonabilityReport);
		btnSoilCount.addPopupMenuButton(btnMarkCompleted);
		
		if(hasCleanroomBatches)
			btnSoilCount.addPopupMenuButton(btnContainersPickedUp);
		
		if(hasBagTags)
			btnSoilCount.addPopupMenuButton(btnBagTagsPickUp);
		
		
		lblSoilCount = new JABSFaddingLabel();
		lblSoilCount.setText(res.getString("titleSoilCount_Text"));
		lblSoilCount.setBorder(
		        BorderFactory.createMatteBorder(0, 0, 0, 2, Color.WHITE));
		lblSoilCount.setFont(lblSoilCount.getFont().deriveFont(14f));
		// Clicking the caption opens the same popup as its arrow button.
		lblSoilCount.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				btnSoilCount.doClick();
			}public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		
		// Packing stage: generate and print put-up documents, merchandise requirement and notes
		// views, plus module-dependent entries.
		btnPacking = new SpecialPopupButton(res.getString("titlePacking_Text"));
		btnPacking.addPopupMenuButton(btnGeneratePutUpDoc);
		btnPacking.addPopupMenuButton(btnPrintPutUpDoc);
		btnPacking.addPopupMenuButton(btnMerchRequirement);
		btnPacking.addPopupMenuButton(btnViewPackingAndDeliveryNotes);
		if(hasPWBBASIS)
		btnPacking.addPopupMenuButton(btnViewClientDeliveryNotes);
		if(hasBagTags)
			btnPacking.addPopupMenuButton(btnBagTagsReturn);
		if(hasWashRoom){
		btnPacking.addPopupMenuButton(btnViewSalesNotes);
		btnPacking.addPopupMenuButton(btnViewMountingOrders);
		}
		if(moduleSORTINGSYSTEM_Routebased){
			btnPacking.addPopupMenuButton(btnMarkReadyForTransferToMetric);
		}
		lblPacking = new JABSFaddingLabel();
		lblPacking.setText(res.getString("titlePacking_Text"));
		lblPacking.setBorder(
		        BorderFactory.createMatteBorder(0, 0, 0, 2, Color.WHITE));
		lblPacking.setFont(lblPacking.getFont().deriveFont(14f));
		lblPacking.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				btnPacking.doClick();
			}public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		
		// Route optimization is added after the caption is built; only the position of the entry
		// in the popup is affected.
		if(hasExtRouteOptimizing)
			btnPacking.addPopupMenuButton(btnRouteOptimization);
		
		if(hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS){
			btnMarkReadyForTransferToPDA = new MyABSButton();
			btnMarkReadyForTransferToPDA.setMargin(new Insets(0, 0, 0, 0));
			// With the PDS module the button is labelled as an export, matching the listener's
			// routing to actionExportToPDA.
			if(hasRouteAssistantPDS)
				btnMarkReadyForTransferToPDA.setText(res.getString("btnExportToPDA_Text"));
			else
			btnMarkReadyForTransferToPDA.setText(res.getString("btnMarkReadyForTransferToPDA_Text"));
			btnMarkReadyForTransferToPDA.setPreferredSize(new Dimension(130, 30));
			btnMarkReadyForTransferToPDA.addActionListener(buttonActionListener);
		}
		if(hasRouteAssistantEU || hasRouteAssistantPDS||hasRouteAssistant){
			btnRouteFollowUp = new MyABSButton();
			btnRouteFollowUp.setMargin(new Insets(0, 0, 0, 0));
			btnRouteFollowUp.setText(res.getString("btnRouteFollowUp_Text"));
			btnRouteFollowUp.setPreferredSize(new Dimension(130, 30));
			btnRouteFollowUp.addActionListener(buttonActionListener);
		}
		
		if(hasMatSortInterface){
			btnExportMatSortInfo = new MyABSButton();
			btnExportMatSortInfo.setMargin(new Insets(0, 0, 0, 0));
			btnExportMatSortInfo.setText(res.getString("btnExportMatSortInfo_Text"));
			btnExportMatSortInfo.setPreferredSize(new Dimension(130, 30));
			btnExportMatSortInfo.addActionListener(buttonActionListener);
		}
		
		if(hasMatSortInterfacePositek){
			btnExportMatSortInfoPositek = new MyABSButton();
			btnExportMatSortInfoPositek.setMargin(new Insets(0, 0, 0, 0));
			btnExportMatSortInfoPositek.setText(res.getString("btnExportMatSortInfoPositek_Text"));
			btnExportMatSortInfoPositek.setPreferredSize(new Dimension(130, 30));
			btnExportMatSortInfoPositek.addActionListener(buttonActionListener);
		}
	
		// Route preparation stage: delivery documents, completeness check and route list, plus
		// module-dependent transfer, reprint and export entries.
		btnRoutePreparation = new SpecialPopupButton(res.getString("titleRoutePreparation_Text"));
		btnRoutePreparation.addPopupMenuButton(btnGenerateDelDocs);
		btnRoutePreparation.addPopupMenuButton(btnCompletenessCheck);
		btnRoutePreparation.addPopupMenuButton(btnRouteList);
		if(hasRouteAssistantEU || hasRouteAssistant|| hasRouteAssistantPDS){
			btnRoutePreparation.addPopupMenuButton(btnMarkReadyForTransferToPDA);
		}
		hasMat = false;
		try{
			// Read just before it is needed; a failure leaves the reprint entries out.
			hasMat = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
		}catch(Exception e){ExceptionHandler.handle(e);} 

		if(hasMat){
			btnRoutePreparation.addPopupMenuButton(btnReprintMatScanlist);
			btnRoutePreparation.addPopupMenuButton(btnReprintScanPerRoute);
		}
		if(hasMatSortInterface){
			btnRoutePreparation.addPopupMenuButton(btnExportMatSortInfo);
		}
		if(hasMatSortInterfacePositek){
			btnRoutePreparation.addPopupMenuButton(btnExportMatSortInfoPositek);
		}
		lblRoutePreparation = new JABSFaddingLabel();
		lblRoutePreparation.setText(res.getString("titleRoutePreparation_Text"));
		lblRoutePreparation.setBorder(
		        BorderFactory.createMatteBorder(0, 0, 0, 2, Color.WHITE));
		lblRoutePreparation.setFont(lblRoutePreparation.getFont().deriveFont(14f));
		lblRoutePreparation.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				
				btnRoutePreparation.doClick();
				}public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		
		// Route close stage: settlement, straight even return, follow-up if present, summary and
		// the signature reset buttons.
		btnRouteClose = new SpecialPopupButton(res.getString("titleRouteClose_Text"));
		btnRouteClose.addPopupMenuButton(btnStartSettlement);
		btnRouteClose.addPopupMenuButton(btnStraightEvenReturnEntry);
		if(hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
			btnRouteClose.addPopupMenuButton(btnRouteFollowUp);
		
		btnRouteClose.addPopupMenuButton(btnSummarySettlement);
		
		if(settingROSCALLOWDNSIGNATURERESET==1){
			btnRouteClose.addPopupMenuButton(btnSetAllDNToSigned);
			btnRouteClose.addPopupMenuButton(btnSetAllDNToSigned_NOT);
		}
		
		lblRouteClose = new JABSFaddingLabel();
		lblRouteClose.setText(res.getString("titleRouteClose_Text"));
		lblRouteClose.setFont(lblRoutePreparation.getFont().deriveFont(14f));
		lblRouteClose.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				btnRouteClose.doClick();
				}public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});

		lblSoilCount.add(btnSoilCount,BorderLayout.EAST);
		southPanel.add(lblSoilCount);

		lblPacking.add(btnPacking,BorderLayout.EAST);
		southPanel.add(lblPacking);
		lblRoutePreparation.add(btnRoutePreparation,BorderLayout.EAST);
		southPanel.add(lblRoutePreparation);
		lblRouteClose.add(btnRouteClose,BorderLayout.EAST);
		
		
		southPanel.add(lblRouteClose);
		// The finished row is docked at the bottom of the table panel, above its tool bar (Add makes a route control).
		JPanel bottomPanel = new JPanel(new BorderLayout());
		// The toolbar is moved into this panel below the stage row. A Swing component has one
		// parent, so it leaves its earlier container.
		bottomPanel.add(southPanel, BorderLayout.NORTH);
		bottomPanel.add(toolBar, BorderLayout.SOUTH);
		this.add(bottomPanel, BorderLayout.SOUTH);

	}

  /**
   * Stops maintenance dialog for the shared table model. It sizes itself to 700×580, centres
   * itself and becomes visible inside its constructor.
   */
  public class RouteStopsDialog extends JDataEntryDialog{

    public RouteStopsDialog(int accessLevel, IABSTableModel myModel) throws Exception{
      super(accessLevel, myModel, false);
      setTitleForm(RouteStatusControlTable.this.res.getString("titleMaintainStops"));
      setSize(new Dimension(700,580));
      centerDialog();
      setVisible(true);
    }

    protected JABSPresentationObject createPresentationObject(){
      return new JRouteStops();
    }
  }

  /**
   * Status dialog over the shared table model. Unlike the stops dialog it does not show itself in
   * its constructor.
   */
  public class RouteStatusControlDialog extends JDataEntryDialog{

    public RouteStatusControlDialog(int accessLevel, IABSTableModel myModel) throws Exception{
      super(accessLevel, myModel, true);
      setTitleForm(RouteStatusControlTable.this.res.getString("msgRoute_one_time_not"));
    }

    protected JABSPresentationObject createPresentationObject(){
      return new JRouteStatusControl();
    }
  }

  /**
   * Opens the picked-up containers dialog for the first selected row, after disposing any earlier
   * one.
   */
  private void actionContainersPickedUp(){
    if(routeControlContainersPickedUpDialog != null){
      routeControlContainersPickedUpDialog.dispose();
      routeControlContainersPickedUpDialog = null;
    }
    int row = table.convertViewRowToModelRow(table.getSelectedRow());
    RouteControl rc = (RouteControl)tableModel.getObjectAt(row);
    routeControlContainersPickedUpDialog = new RouteControlContainersPickedUpDialog(rc);
    routeControlContainersPickedUpDialog.setVisible(true);
  }

  protected DataEntryFormIC createDataEntryDialog() throws Exception{
    // Returns null because openDialog and openDialogStops create the data entry dialogs
    // themselves.
    return null;
  }

  /**
   * Mode 1 opens the available routes dialog and mode 2 the status dialog. For other modes the
   * field stays null before the inherited openDialog runs.
   */
  protected void openDialog(int mode) throws Exception{
    if(dataEntryDialog != null){
      dataEntryDialog.actionDestroy();
      dataEntryDialog = null;
    }
    if(mode == 1)
      dataEntryDialog = new AvailableRoutesStatusControl(getAccessLevel(),this);
    if(mode == 2)
      dataEntryDialog = new RouteStatusControlDialog(getAccessLevel(),tableModel);
    super.openDialog(mode);
  }

  /**
   * Deletion is allowed only for untouched route controls with no straight even returns and no
   * moved stops; the server is asked about the last two. Any exception counts as a refusal, so a
   * failed check never deletes.
   */
  protected boolean actionsBeforeDelete(Object obj) throws Exception{
    try{
      RouteControl rc = (RouteControl) obj;
      if (!isEligibleToDeleteRouteControl(rc))
        return false;
      boolean bExists=ProxyAppServer.getInstance().getDeliveryMgr().existsStraightEvenReturnsForRouteControl(rc.getID());
      if(bExists){
        JOptionPane.showMessageDialog(this, res.getString("msgCanNotDelete"),res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
        return false;
      }
      bExists=ProxyAppServer.getInstance().getDeliveryMgr().existsMovedStopsForRouteControl(rc.getID());
      if(bExists){
        JOptionPane.showMessageDialog(this, res.getString("msgCannotDeleteExistsMovedStops")+ rc.getDTORoute().getRouteNumber() + " " +res.getString("msgCannotDeleteExistsMovedStops2"),
                            res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
        return false;
      }
      return true;
    }catch(Exception ex){
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
      return false;
    }
  }

  public void deleteRecord(long id) throws Exception{
    ProxyAppServer.getInstance().getBillingMgr().deleteRouteControl(id);
  }

  protected IABSTableModel initTableModel(){
    return new RouteStatusControlTableModel();
  }

  /**
   * Reads the bag tag module again here. Columns 0 to 13 are added at width 80, except 4 and 7
   * with bag tags, giving 12 columns with bag tags and 14 without.
   */
  protected TableColumnModel initTableColumnModel(){

    try{
      hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BAGTAGS");
    }catch(Exception e){
      ExceptionHandler.handle(e);
    }

    TableColumnModel tcm = new DefaultTableColumnModel();
    tcm.addColumn(new TableColumn(0, 80));
    tcm.addColumn(new TableColumn(1, 80));
    tcm.addColumn(new TableColumn(2, 80));
    tcm.addColumn(new TableColumn(3, 80));
    // plants using bag tags do not show columns 4 and 7
    if(!hasBagTags){
      tcm.addColumn(new TableColumn(4, 80)); // Column Index - 4
    }
    tcm.addColumn(new TableColumn(5, 80)); // Column Index - 5
    tcm.addColumn(new TableColumn(6, 80)); // Column Index - 6
    if(!hasBagTags){
      tcm.addColumn(new TableColumn(7, 80)); // Column Index - 7
    }
    tcm.addColumn(new TableColumn(8, 80)); // Column Index - 8
    tcm.addColumn(new TableColumn(9, 80)); // Column Index - 9
    tcm.addColumn(new TableColumn(10, 80)); // Column Index - 10
    tcm.addColumn(new TableColumn(11, 80)); // Column Index - 11
    tcm.addColumn(new TableColumn(12, 80)); // Column Index - 12
    tcm.addColumn(new TableColumn(13, 80)); // Column Index - 13
    return tcm;
  }

  public Collection getCollection(SelectionCriteria sc) throws Exception{

    if (sc==null) sc= new SelectionCriteria();
    // Adds the current plant to the caller's criteria object, or to a new one when none is given.
    sc.addCondition("plant", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);

    return ProxyAppServer.getInstance().getBillingMgr().getDetailsAllRouteControls(sc);
  }

  public void actionMarkAll(){
    // Selects from the first to the last row. The button is enabled only when the grid has rows.
    table.setRowSelectionInterval(0,tableModel.getRowCount()-1);
    refreshButtons();
  }

  public void actionUnMarkAll(){
    // Leaves only the first row selected.
    table.setRowSelectionInterval(0,0);
    refreshButtons();
  }

  /**
   * Loads the resource bundle used everywhere in this class, then builds select all (Ctrl+A),
   * unselect all (Ctrl+U), stops (F3) and, with CGPWORKSPOTS, route collection assignment. The
   * keystrokes act on key release while the window has focus.
   */
  protected ArrayList getButtonsToolBarSpecial(){
    ArrayList listToolBar = new ArrayList();

    res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

   //--- SelectAll Button ---//
    btnMarkAll = new JABSButton(true);
    btnMarkAll.setText(res.getString("btnMarkAll_Text"));
    btnMarkAll.setToolTipText(res.getString("btnMarkAll_ToolTipText"));
    btnMarkAll.setTABTraverseable(false);
    btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/selectall.gif"));

    final AbstractAction markAllAction = new AbstractAction("markall"){
      public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionMarkAll();}
    };

    btnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_MASK, true), markAllAction.getValue(Action.NAME));
    btnMarkAll.getActionMap().put(markAllAction.getValue(Action.NAME), markAllAction);

    btnMarkAll.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionMarkAll();}});
    listToolBar.add(btnMarkAll);

    //--- UnSelectAll Button ---//
    btnUnMarkAll = new JABSButton(true);
    btnUnMarkAll.setText(res.getString("btnUnMarkAll_Text"));
    btnUnMarkAll.setToolTipText(res.getString("btnUnMarkAll_ToolTipText"));
    btnUnMarkAll.setTABTraverseable(false);
    btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deselectall.gif"));

    final AbstractAction unmarkAllAction = new AbstractAction("unmarkall"){
      public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionUnMarkAll();}
    };

    btnUnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_U,InputEvent.CTRL_MASK, true), unmarkAllAction.getValue(Action.NAME));
    btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue(Action.NAME), unmarkAllAction);

    btnUnMarkAll.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionUnMarkAll();}});
    listToolBar.add(btnUnMarkAll);

    //--- Stops Button ---//
    btnStops = new JABSButton(true);
    btnStops.setText(res.getString("btnStops_Text"));
    btnStops.setToolTipText(res.getString("btnStops_ToolTipText"));
    btnStops.setTABTraverseable(false);
    btnStops.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/details.gif"));

    final AbstractAction stopsAction = new AbstractAction("stops"){
      public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionStops();}
    };

    btnStops.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0, true), stopsAction.getValue(Action.NAME));
    btnStops.getActionMap().put(stopsAction.getValue(Action.NAME), stopsAction);

    btnStops.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionStops();}});
    listToolBar.add(btnStops);
    
    try {
		// The same module is read again in the constructor.
		hasCGPWORKSPOTS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CGPWORKSPOTS");
	} catch (Exception e) {
		hasCGPWORKSPOTS = false;
		ExceptionHandler.handle(e);
	}
    if (hasCGPWORKSPOTS){
    	btnRouteCollectionAssign = new JABSButton(true);
    	btnRouteCollectionAssign.setText(res.getString("btnRouteCollectionAssign"));
    	btnRouteCollectionAssign.setTABTraverseable(false);
    	btnRouteCollectionAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mobiledevice4.gif"));
    	btnRouteCollectionAssign.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionCollectionAssign();}
    	});
		listToolBar.add(btnRouteCollectionAssign);
    }

    return listToolBar;
  }

  protected void configureTable(){

    // Sorts by model column 0 and then column 2 before the first display.
    table.addSortCriteria(0, false, false);
    table.addSortCriteria(2, true, true);
    table.sort();

    // Amount decimals come from the plant country's default currency; any failure keeps 2.
    int decimals = 2;
    try{
      Country country = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry();
      country = (Country)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(country.getID(),Country.class);
      decimals=country.getDefaultCurrency().getInvoiceAmountDecimals();
    }catch(Exception e){}

    AmountCellRenderer renderer = new AmountCellRenderer();
    renderer.setFractionDigits(decimals);
    // Amount renderer for model columns 16 to 29, that is 14 columns.
    for (int i = 16; i < 30; i++){
      table.setCellRenderer(i,renderer);
    }

    // Status colour renderers. The default branch of MyColorCellRenderer handles columns 6, 7 and
    // 8; the others have their own cases.
    table.setCellRenderer(4, new MyColorCellRenderer());
    table.setCellRenderer(6, new MyColorCellRenderer());
    table.setCellRenderer(7, new MyColorCellRenderer());
    table.setCellRenderer(8, new MyColorCellRenderer());
    table.setCellRenderer(36, new MyColorCellRenderer());
    table.setCellRenderer(37, new MyColorCellRenderer());
    table.setCellRenderer(67, new MyColorCellRenderer());
    table.setCellRenderer(68, new MyColorCellRenderer());

    AmountCellRenderer rendererfordecimal = new AmountCellRenderer(1);
    table.setCellRenderer(34, rendererfordecimal);
    table.setCellRenderer(35, rendererfordecimal);

    // The sorting status column gets a colour renderer only when the model reports an index above
    // 0.
    if (((RouteStatusControlTableModel)tableModel).getIndexOfSortingStatus() > 0)
      table.setCellRenderer(((RouteStatusControlTableModel)tableModel).getIndexOfSortingStatus(), new MyColorCellRenderer()); //sorting status.

    table.setCellRenderer(81, new BooleanColorRenderer());
  }

  public void processFinished(){
  	// Called by the dialogs and threads given this screen as listener, once their work is done.
  	refreshAll();
  }

  public void processStarted(){
  }

  /**
   * Any model change recomputes the stage buttons and enables the popups for full access or the
   * AMMCUSTOM module.
   */
  public void tableChanged(TableModelEvent e){
    super.tableChanged(e);
    refreshButtons();
    enableSpecialPopUpButtons(getAccessLevel()==0 || hasModuleAMMCUSTOM);
  }

  /**
   * Replaces any open data entry dialog with the stops dialog, which has already shown itself by
   * the time the inherited openDialog runs.
   */
  protected void openDialogStops(int mode) throws Exception{
    if (dataEntryDialog!=null){
      dataEntryDialog.actionDestroy();
      dataEntryDialog=null;
    }
    dataEntryDialog = new RouteStopsDialog(getAccessLevel(),tableModel);
    super.openDialog(mode);
  }

  /**
   * Full access opens the stops in mode 2, anyone else in mode 3. When the first selected route is
   * still at optimizing status 1 the user must confirm. The finally block restores the cursor even
   * after that early return.
   */
  public void actionStops(){
    try{
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      int mode = (getAccessLevel()==0 ? 2: 3);

      int row = table.getSelectedRow();
      if (row >=0 && tableModel.getRowCount()>0){
        ArrayList listRC = getSelectedRows();
        if (listRC!=null && listRC.size()>0){
          RouteControl rc = (RouteControl)listRC.get(0);
          if (rc.getOptimizingStatus()==1){
            if (0!=JOptionPane.showConfirmDialog(this,  res.getString("lblValidStatusOpt"),res.getString("Question"), JOptionPane.YES_NO_OPTION)){
              return;
            }
          }
        }
        openDialogStops(mode);
      }else{
        JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_row"),res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
      }

    }catch(Exception ex){
      ExceptionHandler.handleWithDialog(ex, ex.toString(),getParentFrame());
    }finally{
      setCursor(Cursor.getDefaultCursor());
    }
  }

  
  /**
   * Collects the selected IDs straight from the table's objects and refreshes the table once
   * setVisible returns.
   */
  public void actionCollectionAssign(){
  	if(dataEntryDialog != null){
      dataEntryDialog.actionDestroy();
      dataEntryDialog = null;
    }
  	int[] selectedRows = table.getSelectedRows();
  	ArrayList routeControls = new ArrayList();
  	for (int i = 0; i < selectedRows.length; i++){
  		routeControls.add(Long.valueOf(((RouteControl)tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]))).getID()));
  	}
    routeCollectionAssign = new RouteCollectionAssign(getParentFrame(), res.getString("titleRouteCollectionAssign"), true, routeControls);
    routeCollectionAssign.setVisible(true);
    refreshAll();
  }

  
  /**
   * Errors are reported without stopping the rest of the route list print.
   */
  protected void linkStraigthEvenReturnRecords(ArrayList all){
  	try{
  		ProxyAppServer.getInstance().getDeliveryMgr().updateStraightEvenReturnRecordsForAllRoutes(all);
  	}catch(Exception e){
  		ExceptionHandler.handle(e, "");
  	}
  }

  
  /**
   * Runs the soil ticket thread for one route control when its route prints soil tickets;
   * otherwise does nothing.
   */
  protected void createSoilTickets(RouteControl rc){
	  if (!rc.getRoute().isPrintSoilTicket()){
		  return;
	  }
	  try{
		  ArrayList routeControlsWithPrintSoil = new ArrayList();
		  routeControlsWithPrintSoil.add(rc);
		  new CreateSoilTicketThread(routeControlsWithPrintSoil).start();
	  }catch(Exception e){
		  ExceptionHandler.handle(e);
	  }
  }

  /**
   * Opens packing and delivery notes for the first selected route control. populateOnOpen returns
   * false so the form waits until its route is set, and populateGrids runs after pack. Closing
   * restores the button and toolbar and refreshes the table.
   */
  public void actionViewPackingAndDeliveryNotes(){
    if(packingAndDeliveryNotesFrame != null){
     packingAndDeliveryNotesFrame.dispose(); 
    }
    if(maintainDeliveryNotesForm != null){
      maintainDeliveryNotesForm.actionDestroy(); 
    }
    packingAndDeliveryNotesFrame = new JFrame(res.getString("titleMaintainPackingAndDelivery"))
    {
      protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSING) 
        {        
          setVisible(false);
          btnViewPackingAndDeliveryNotes.setEnabled(true);
          toolBar.setEnableAllButtons(true);
          btnChooseSelection.setEnabled(true);
          dispose();
          refreshAll();
        }
      }
    };
    btnViewPackingAndDeliveryNotes.setEnabled(false);
    toolBar.setEnableAllButtons(false);
    packingAndDeliveryNotesFrame.setIconImage(MainFrame.getInstance().getIconImage());
    JPanel contentPane = (JPanel)packingAndDeliveryNotesFrame.getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
    contentPane.setLayout(new BorderLayout());

    maintainDeliveryNotesForm = new MaintainDeliveryNotesForm(getAccessLevel(),packingAndDeliveryNotesFrame) {
      protected boolean populateOnOpen() {
        return false;
      }
    };
    dialogOpened();
    contentPane.add(maintainDeliveryNotesForm);
    maintainDeliveryNotesForm.setRoute((RouteControl)getSelectedRoutes().get(0));
    maintainDeliveryNotesForm.setAccessLevel(getAccessLevel());
    packingAndDeliveryNotesFrame.pack();
    maintainDeliveryNotesForm.populateGrids();
    packingAndDeliveryNotesFrame.setVisible(true);
  }

  
  /**
   * Runs only with the PWBBASIS module. Closing sets the button back to the PWBSCANBYROUTE value,
   * matching the single-row rule in refreshButtons.
   */
  public void actionViewClientDeliveryNotes(){
  	if (!hasPWBBASIS){return;}
  	if(clientDeliveryNotesFrame != null){
  		clientDeliveryNotesFrame.dispose(); 
  	}
  	if(maintainClientDeliveryNotesForm != null){
  		maintainClientDeliveryNotesForm.actionDestroy(); 
  	}
  	clientDeliveryNotesFrame = new JFrame(res.getString("titleClientDeliveryNotes"))
  	{
  		protected void processWindowEvent(WindowEvent e) {
  			super.processWindowEvent(e);
  			if(e.getID() == WindowEvent.WINDOW_CLOSING) 
  			{        
  				setVisible(false);
  				btnViewClientDeliveryNotes.setEnabled(ssPWBSCANBYROUTE);
  				toolBar.setEnableAllButtons(true);
  				btnChooseSelection.setEnabled(true);
  				dispose();
  				refreshAll();
  			}
  		}
  	};
  	btnViewClientDeliveryNotes.setEnabled(false);
  	toolBar.setEnableAllButtons(false);
  	clientDeliveryNotesFrame.setIconImage(MainFrame.getInstance().getIconImage());
  	JPanel contentPane = (JPanel)clientDeliveryNotesFrame.getContentPane();
  	contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
  	contentPane.setLayout(new BorderLayout());

  	maintainClientDeliveryNotesForm = new MaintainClientDeliveryNoteForm(getAccessLevel(),clientDeliveryNotesFrame) {
  		protected boolean populateOnOpen() {
  			return false;
  		}
  	};
  	dialogOpened();
  	contentPane.add(maintainClientDeliveryNotesForm);
  	maintainClientDeliveryNotesForm.setAccessLevel(getAccessLevel());
  	maintainClientDeliveryNotesForm.setRouteControl((RouteControl)getSelectedRoutes().get(0));
  	clientDeliveryNotesFrame.pack();
	clientDeliveryNotesFrame.setVisible(true);
  }

    /**
     * Open MountingOrderStatusForm
     */
    public void actionViewMountingOrders() {
        // Same pattern as the sales notes view: dispose the earlier frame and form, disable the
        // button and toolbar until closing, then refresh the table.
        if (mountingOrdersFrame != null) {
            mountingOrdersFrame.dispose();
        }
        if (mountingOrderStatusControlForm != null) {
            mountingOrderStatusControlForm.actionDestroy();
        }

        mountingOrdersFrame = new JFrame(res.getString("titleMaintainMountingOrders")) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    setVisible(false);
                    btnViewMountingOrders.setEnabled(true);
                    toolBar.setEnableAllButtons(true);
                    btnChooseSelection.setEnabled(true);
                    dispose();
                    refreshAll();
                }
            }
        };
        btnViewMountingOrders.setEnabled(false);
        toolBar.setEnableAllButtons(false);
        mountingOrdersFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel) mountingOrdersFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        mountingOrderStatusControlForm = new MountingOrderStatusControlForm(getAccessLevel(), mountingOrdersFrame);
        dialogOpened();
        contentPane.add(mountingOrderStatusControlForm);
        mountingOrderStatusControlForm.setParamRouteControl((RouteControl) getSelectedRoutes().get(0));
        mountingOrderStatusControlForm.setAccessLevel(getAccessLevel());
        mountingOrdersFrame.pack();
        centerFrame(mountingOrdersFrame);
        mountingOrdersFrame.setVisible(true);
        // The local table shadows this class's field; it belongs to the mounting order form. Focus
        // goes to its grid once the frame is visible.
        JABSTablePanel table = mountingOrderStatusControlForm.getTableToExport();
        if (table != null) {
            table.getTable().requestFocus();
        }
    }

    /**
     * open Maintain Sales Notes form
     */
    public void actionViewSalesNotes() {
        // Opens the sales notes of the first selected route control; closing restores the controls
        // and refreshes the table.
        if (salesNoteFrame != null) {
            salesNoteFrame.dispose();
        }
        if (salesNoteForm != null) {
            salesNoteForm.actionDestroy();
        }

        salesNoteFrame = new JFrame(res.getString("titleMaintainSalesNotes")) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    setVisible(false);
                    btnViewSalesNotes.setEnabled(true);
                    toolBar.setEnableAllButtons(true);
                    btnChooseSelection.setEnabled(true);
                    dispose();
                    refreshAll();
                }
            }
        };
        btnViewSalesNotes.setEnabled(false);
        toolBar.setEnableAllButtons(false);
        salesNoteFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel) salesNoteFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        salesNoteForm = new MaintainSalesNotesForm(getAccessLevel(), salesNoteFrame);
        dialogOpened();
        contentPane.add(salesNoteForm);
        salesNoteForm.setParamRouteControl((RouteControl) getSelectedRoutes().get(0));
        salesNoteForm.setAccessLevel(getAccessLevel());
        salesNoteFrame.pack();
        centerFrame(salesNoteFrame);
        salesNoteFrame.setVisible(true);
    }

    /**
     * Centres using the size clamped to the screen. Example: a 900×700 frame on a 1280×1024 screen
     * lands at (190, 162).
     */
    private void centerFrame(Frame f) {
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = f.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }

        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        f.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    /*
     * Checks if the user has picked any rows with summary settlement status
     */
    public boolean areRowsSelectedForSummarySettlement(ArrayList selectedRows) {
        // True as soon as one row has settlement status 3.
        for (Iterator it = selectedRows.iterator(); it.hasNext();) {
            RouteControl rc = (RouteControl) it.next();
            if (rc.getSettlementstatus() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Settlement Sheet Summary
     */
    public void actionSummarySettlement() {
        // Previews one summary covering only the selected route controls with settlement status 3.
        // If none qualify, nothing is shown.
        try {
            String path = "";
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportEngineNew ren = new ReportEngineNew("SummaryOfSettlementSheets.rpt");

            //create a report parameter for every selected route
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            boolean atLeastOne = false;
            for (Iterator it = getSelectedRoutes().iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                if (rc.getSettlementstatus() == 3) {
                    rp = new ReportParam(rc.getID());
                    parameters.add(rp);
                    atLeastOne = true;
                }
            }

            // pass the run ID of the stored parameters to the report
            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                PrintingEngineManager.getInstance().printPreview(ren);
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    /**
     * After confirmation, the server sets every packing note of the first selected route control
     * to signed or not signed. Any other selected rows are not affected.
     */
    private void actionSetAllDeiveryNotesToSigned(boolean signed) {
        if (JOptionPane.showConfirmDialog(this, res.getString("msgAllDNConnectedWillBeSetTo")
                + " " + (signed ? res.getString("msgSigned") : res.getString("msgNotSigned"))
                + res.getString("msgAreYouSure"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            RouteControl rc = (RouteControl) getSelectedRoutes().get(0);
            ProxyAppServer.getInstance().getDeliveryMgr().setPackingNotesForRouteToSigned(rc.getID(), signed);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Reprint mat scan list
     */
    public void actionReprintMatScanlist() {
        // Previews the mat scan list for all selected route controls, with the plant name as a
        // parameter.
        try {
            String path = "";
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportEngineNew ren = new ReportEngineNew("MatsScan.rpt");

            //create a report parameter for every selected route
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            boolean atLeastOne = false;
            ArrayList routes = getSelectedRoutes();
            for (Iterator it = routes.iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                rp = new ReportParam(rc.getID());
                parameters.add(rp);
                atLeastOne = true;
            }

            // pass the run ID of the stored parameters to the report
            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                PrintingEngineManager.getInstance().printPreview(ren);
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    /**
     * Previews outscan completeness per route for all selected route controls.
     */
    public void actionReprintScanPerRoute() {
        try {
            String path = "";
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportEngineNew ren = new ReportEngineNew("OutscanPerRouteCompletness.rpt");

            //create a report parameter for every selected route
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            boolean atLeastOne = false;
            ArrayList routes = getSelectedRoutes();
            for (Iterator it = routes.iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                rp = new ReportParam(rc.getID());
                parameters.add(rp);
                atLeastOne = true;
            }


            // pass the run ID of the stored parameters to the report
            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                PrintingEngineManager.getInstance().printPreview(ren);
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    /**
     * Mark Routes ready for Metric synchronisation
     */
    private void actionMarkReadyForTransferToMetric() {
        // The local list shadows the selectedRoutes field. An empty selection returns without
        // opening the dialog.
        ArrayList selectedRoutes = this.getSelectedRoutes();
        if (selectedRoutes == null || selectedRoutes.size() == 0) {
            return;
        }
        try {
            if (dlgMarkReadyForTransferToMetric != null) {
                dlgMarkReadyForTransferToMetric.dispose();
            }
            dlgMarkReadyForTransferToMetric = new MarkReadyForTransferToMetricForm(this.getParentFrame(), this, selectedRoutes, this);
            dlgMarkReadyForTransferToMetric.setVisible(true);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Export data for PDA
     */
    public void actionExportToPDA() {
        // Every selected route must be valid in the sense of atLeastOneWithCond; one invalid route
        // blocks the whole export with an error message.
        ArrayList rcList = getSelectedRoutes();
        if (rcList == null || rcList.size() == 0) {
            return;
        }
        if (isAnyRouteInvalid(rcList)) {
            JOptionPane.showMessageDialog(this, res.getString("msgAllRoutes1") + "\n" + res.getString("msgAllRoutes2"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            if (processExportPDSDlg != null) {
                processExportPDSDlg.dispose();
            }
            processExportPDSDlg = new ProcessExportPDSForm(this.getParentFrame(), rcList, this);
            processExportPDSDlg.setVisible(true);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    public void actionsAfterShowColumns() {
        // A column layout change rebuilds the table with the saved selection.
        refreshAll();
    }

    public boolean isNoRemoteDataContainer() {
        return true;
    }

    /**
     * Asks about one bring stop at a time. Option 0 leaves the stop as it is, option 1 passes true
     * to cancelOrDeleteStop and option 2 passes false. The apply-to-all checkbox tells
     * actionRouteList to stop asking and apply the last option to the remaining stops.
     */
    class J3ButtonDialog extends ABSSelectionDialog {

        private JABSButton btnVisitStop;
        private JLabel lblMessage;
        private JABSCheckBox cbApply;
        private Stop stop;
        private boolean isSelected;
        private int option;
        ABSResourceBundle res1;

        public J3ButtonDialog(Frame f) {
            super(f, false, true, "", false);

        }

        /**
         * Handles the shown stop with true, records option 1 and hides the dialog so the calling
         * loop can go on.
         */
        public boolean actionOk() {
            try {
                ArrayList list = new ArrayList();
                list.add(stop);
                ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(list, true);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            setOption(1);
            setVisible(false);
            return true;
        }

        /**
         * Handles the shown stop with false and records option 2.
         */
        public void myActionCancelStop() {
            try {
                ArrayList list = new ArrayList();
                list.add(stop);
                ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(list, false);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            setOption(2);
            setVisible(false);
        }

        private void actionApplySelected() {
            isSelected = cbApply.isSelected();
        }

        /**
         * Leaves the stop unchanged and records option 0, which also stops actionRouteList from
         * handling the remaining stops.
         */
        private void actionVisitStop() {
            setOption(0);
            setVisible(false);
        }

        /**
         * The message text is rebuilt for every stop. The empty title marks the first call, when
         * the title is set and the message label is placed in the panel once.
         */
        public void setStop(Stop stop) {
            this.stop = stop;
            lblMessage.setText(RouteStatusControlTable.this.res.getString("wrgStop")
                    + " " + stop.getStopNumber() + " "
                    + RouteStatusControlTable.this.res.getString("wrgForCustomer")
                    + " " + stop.getCustomer().getNumber() + " "
                    + RouteStatusControlTable.this.res.getString("wrgMessage"));

            if (this.getTitle().isEmpty()) {
                this.setTitle(res1.getString("titleBringStopWithoutDelivery"));
                mainPanel.addFilledComponent(lblMessage, 1, 1, 1, 1, 2);
            }
        }

        /**
         * Loads res1, which setStop needs. The main panel is replaced by a new one with the
         * checkbox in grid row 2; the first setStop puts the message in row 1.
         */
        public void initializeMainPanel() {
            res1 = ABSResourceBundle.getBundle("RouteStatusControl_Res");
            lblMessage = new JLabel();
            lblMessage.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Warning.gif"));
            lblMessage.setFont(lblMessage.getFont().deriveFont(Font.BOLD));

            cbApply = new JABSCheckBox();
            cbApply = new JABSCheckBox(RouteStatusControlTable.this.res.getString("txtApplayToAll"));
            cbApply.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionApplySelected();
                }
            });

            // The OK button is labelled with the cancel text, while the base class's cancel button
            // is labelled remove and also runs myActionCancelStop.
            btnOk.setText(res1.getString("btnCancel"));
            btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
            btnOk.setToolTipText(res1.getString("btnCancel"));

            btnCancel.setText(res1.getString("btnRemove"));
            btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));
            btnCancel.setToolTipText(res1.getString("btnRemove"));
            btnCancel.setPreferredSize(new Dimension(130, 35));
            btnCancel.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    myActionCancelStop();
                }
            });

            btnVisitStop = new JABSButton(false);
            btnVisitStop.setText(res1.getString("btnVisitStop"));

            btnVisitStop.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
            // Inserted at index 0, so the visit button comes first in the button panel.
            this.getButtonPanel().add(btnVisitStop, 0);
            btnVisitStop.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionVisitStop();
                }
            });

            int idx = 1;
            mainPanel = new ABSGridBagPanel();
            idx++;
            mainPanel.addFilledComponent(cbApply, idx++, 1, 1, 1, 1);
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setOption(int option) {
            this.option = option;
        }

        public int getOption() {
            return option;
        }
    }

    /**
     * Flat icon button that opens its popup above and to the left of itself.
     */
    private class SpecialPopupButton extends JButton {

        private JPopupMenu popupMenu = new JPopupMenu();
        int nrButtons = 0;

        public SpecialPopupButton(String text) {
            this.setForeground(Color.white);
            this.setBackground(ABSStyleProperties.getFaddingBaseColor());
            this.setOpaque(true);
            this.setBorderPainted(false);
            this.setContentAreaFilled(false);
            this.setBorder(null);
            this.setFocusable(false);
            this.setFocusTraversalKeysEnabled(false);
            this.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/chooseselection.gif"));
            this.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The popup is lifted 21 pixels per item. Example: 5 items open it at (-120,
                    // -105) relative to the button.
                    popupMenu.show((JButton) e.getSource(), -120, -(nrButtons * 21));
                }

            });
        }

        /**
         * Makes a menu item with the button's current text, forwards its clicks to the button, and
         * lets the button keep the item's enabled state in step. Text changes made later to the
         * button, such as the reprint label, do not reach the item.
         */
        private void addPopupMenuButton(MyABSButton button) {
            popupMenu.getSubElements();
            JMenuItem item = new JMenuItem();
            item.setText(button.getText());
            final JButton btn = (JButton) button;
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    btn.doClick();
                }
            });
            button.setMenuItem(item);
            popupMenu.add(item);
            nrButtons++;
        }
    }

  /**
   * Creates soil tickets on the server in a daemon thread. The constructor, run on the caller's
   * thread, shows the progress dialog in the shared field and starts a callback thread feeding it.
   * processFinished then refreshes the table and prints the tickets.
   */
  private class CreateSoilTicketThread extends Thread implements ABSProcessListener {
    ArrayList routeControls;
      CreateSoilTicketThread(ArrayList routeControls)throws RemoteException {
        setDaemon(true);
        this.routeControls = routeControls;
        progressDlg = new JGenerationProgress(res.getString("titleCreateSoilCount"),
                                                        false, true,true);
        
        progressDlg.setSize(600, 300);
        progressDlg.setVisible(true);
        progressDlg.addABSProcessListener(this);
        // The callback object is named after this thread's hash code.
        CallbackObject callbackObj = new CallbackObject("" + hashCode());

        progressDlg.setCallbackObject(callbackObj);
        CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
        callbackThread.start();
      }

      public void processStarted() {

      }

      public void run() {
        try {
          ProxyAppServer.getInstance().getBillingMgr().createSoilTickets(progressDlg.getCallbackObject(), routeControls, 
                                                                      ABSSettings.getCurrentOpenedForm());
          
        } catch (Exception ex) {
          // A server failure closes the progress dialog and reports the error; processFinished is
          // not called from here.
          progressDlg.dispose();
          ExceptionHandler.handle(ex, res.getString("msgCannotCreateSoilTicket"));
        }
      }

      public void processFinished() {
       refreshAll();
       GenerateRCInvoicesForm.doPrintSoilTickets(getParentFrame(), routeControls, true);
      }
     }

    /**
     * Completes soil counts on the server for a copy of the given list, with the same progress and
     * callback setup as CreateSoilTicketThread. processFinished only refreshes the table.
     */
    private class SoilThread extends Thread implements ABSProcessListener {
    ArrayList routes=new ArrayList();
      SoilThread(ArrayList rcs)throws RemoteException {
        setDaemon(true);

        routes.addAll(rcs);


        progressDlg = new JGenerationProgress(res.getString("msgComplete_Soil_Count"),
                                                        false, true,true);

        progressDlg.setSize(600, 300);
        progressDlg.setVisible(true);
        progressDlg.addABSProcessListener(this);
        CallbackObject callbackObj = new CallbackObject("" + hashCode());

        progressDlg.setCallbackObject(callbackObj);
        CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
        callbackThread.start();
      }

      public void processStarted() {

      }

      public void run() {
        try {
          // The server is called only when at least one route was handed over.
          if (routes!=null && routes.size()>0)
          ProxyAppServer.getInstance().getBillingMgr().completeSoilTicket(progressDlg.getCallbackObject(), routes,
                                                                      ABSSettings.getCurrentOpenedForm());

        } catch (Exception ex) {
          progressDlg.dispose();
          ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_complete_soil"));
        }
      }

      public void processFinished() {
       refreshAll();
      }
     }

     
		 /**
		  * Turns integer status cells into coloured text. The colours and labels depend on the
		  * model column. Values not listed keep the table's foreground and their original text.
		  */
		 private class MyColorCellRenderer extends DefaultTableCellRenderer {
        private ABSResourceBundle res=ABSResourceBundle.getBundle("RouteStatusControl_Res");
       public MyColorCellRenderer() {
         super();
        
       }
		 
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, 
																				  int row, int col) {
			Color color = getForeground();
      
      
      // Cells with no value, or tables that are not a JABSTable, are drawn with the default look.
      if(value!=null && table instanceof JABSTable){
        int column = ((JABSTable)table).convertColumnIndexToModel(col);
        
        int _row = ((JABSTable)table).convertViewRowToModelRow(row);
        RouteControl routeControl = (RouteControl)((ABSPOTableModel)getTableModel()).getObjectAt(_row);
        int _value;
        // columns 67, 68 and 37 take their status from the route control, the others from the cell value
        if(column!=67 && column!=68 && column!=37)
          _value=((Integer)value).intValue();
        else if(column==67)
          _value=routeControl.getScrutinyStatus();
        else
          _value=routeControl.getPackingNoteGeneration();
        // Column 4 maps 1 to 4 to four labels and colours. Column 36 maps 0 to 2. Column 37
        // matches the cell's text against known labels. Column 67 shows scrutiny status 10, 20 or
        // 30, and column 68 colours 0 to 2 without changing the text. Every other column,
        // including the sorting status, maps 1 to 4 to not started, in progress, completed and
        // settlement done.
        switch(column){
          case 4 :
           if(_value==1) { 
             color=ABSStyleProperties.NEW_RED_COLOR; //not print
             value=res.getString("lblNo_Put_Up_Printed");
           }
           if(_value==2) {
             color=new Color(255,0,255); 
             value=res.getString("lblPut_Up_Printed");
           }
           if(_value==3) {
             color=Color.blue; //print 
             value=res.getString("lblIn_Progress");
           }
           if(_value==4){
             color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed 
             value=res.getString("lblCompleted");
           } 
          break;
        case 36:
        if (_value==0)
            { 
            color=ABSStyleProperties.NEW_RED_COLOR; //not started
           value=res.getString("lblNot_Started");
            }
if (_value==1)
            { 
            color=Color.blue; //in-progress
           value=res.getString("lblIn_Progress");
            }
  if (_value==2)
            { 
           color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed
          value=res.getString("lblCompleted");
            }
          break;

        case 37 :
          if(value.equals(res.getString("lblNot_Exported")))
           color=ABSStyleProperties.NEW_RED_COLOR; //not exported
            else
           if(value.equals(res.getString("lblExported")))
            color=Color.blue; //exported
             else
           if(value.equals(res.getString("lblImported")))
            color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed
              else
           if(value.equals(res.getString("lblNot_Ready_For_Transfer")))
            color=ABSStyleProperties.NEW_RED_COLOR; //not ready for transfer
             else
           if(value.equals(res.getString("lblTransferred_To_PDA")))
            color=Color.blue; //transferred to pda
            else
           if(value.equals(res.getString("lblCompleted")))
            color=ABSStyleProperties.NEW_GREEN_COLOR.darker(); //completed
            else
           if(value.equals(res.getString("lblReady_For_Transfer")))
            color=new Color(255,0,255); 

          break;

          case 67 :
            Color backgroundCol=Color.white;
            if(_value==10) color=ABSStyleProperties.NEW_RED_COLOR;
            if(_value==20){
                   color=Color.white;
                   backgroundCol=ABSStyleProperties.NEW_RED_COLOR;
             }
            if(_value==30) {
              color=Color.black;
              backgroundCol=ABSStyleProperties.NEW_GREEN_COLOR;
            }

            // Column 67 sets the background on every call, white unless the status is 20 or 30, so
            // an earlier cell's background does not carry over.
            setBackground(backgroundCol);
          break;
          case 68 :
           if(_value==0) color=ABSStyleProperties.NEW_RED_COLOR; //not started
           if(_value==1) color=Color.blue; //in-progress
           if(_value==2) color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed
          break;
          
          default:
          if(_value==1){ 
            color=ABSStyleProperties.NEW_RED_COLOR;
            value=res.getString("lblNot_Started");
          }
          if(_value==2) {
            color=Color.blue;
            value=res.getString("lblIn_Progress");
          }
          if(_value==3) {
            color=ABSStyleProperties.NEW_GREEN_COLOR.darker();
            value=res.getString("lblCompleted");
          }
          if(_value==4){
            color=Color.green.darker();
            value=res.getString("lblSettlementDone");
         }

          }
        // For route-based sorting, the sorting status column's values 0 to 2 are relabelled after
        // the default case has run.
        if(moduleSORTINGSYSTEM_Routebased && column ==((RouteStatusControlTableModel)tableModel).getIndexOfSortingStatus()){
          
          if (_value==0)
            { 
            color=ABSStyleProperties.NEW_RED_COLOR; //not ready for transfer
           value=res.getString("lblNot_Ready_For_Transfer");
            }if (_value==1)
            { 
           color=new Color(255,0,255); //ready for transfer 
          value=res.getString("lblReady_For_Transfer");
            }
  if (_value==2)
            {                    
           color=Color.blue; //transferred
          value=res.getString("lblTransferred");
            }
          
        }
          if(hasCGPWORKSPOTS && column ==70){

          }
        // DefaultTableCellRenderer uses this colour only for unselected cells; selected rows take
        // the table's selection colours.
        setForeground(color);
      }
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col); 
		}
    }
}
