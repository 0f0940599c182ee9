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

public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener, ListSelectionListener
{
	// Button that keeps an attached menu item's enabled state in sync
	private class MyABSButton extends JABSButton {
		JMenuItem menuItem;

		public MyABSButton() {
			super();
		}

		public void setMenuItem(JMenuItem mi) {
			this.menuItem = mi;
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);

			// A button without a menu item only changes its own state.
			if (menuItem != null)
				menuItem.setEnabled(b);
		}
	};

    private transient ABSResourceBundle res;
    
    JABSButton btnMarkAll;
    JABSButton btnUnMarkAll;    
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
    JABSButton btnStops;
	JABSButton btnRouteCollectionAssign;
	
    Timer timer;
    // Settings
	boolean settingUseHandHeldForRa;
    boolean settingSettlementActive;
    boolean settingFullUseDeliveryNote;
    boolean settingASCIIOrderForm;
    int settingRouteControlRefresh;

	private JFrame settlementFrame;
	private JFrame soilCountEntryFrame;
    private JFrame straightEvenReturnEntryFrame;
	private JFrame packingAndDeliveryNotesFrame;
	private JFrame clientDeliveryNotesFrame;
	private JFrame salesNoteFrame;
	private JFrame mountingOrdersFrame;
	
	private SettlementForm settlementForm;
	private MaintainDeliveryNotesForm maintainDeliveryNotesForm;
    private MaintainClientDeliveryNoteForm maintainClientDeliveryNotesForm;    
	private MaintainSalesNotesForm salesNoteForm;
    
    private MountingOrderStatusControlForm mountingOrderStatusControlForm;
	private StraightEvenReturnForm straightEvenReturnEntryForm;

    ArrayList selectedRoutes;

    private JGenerationProgress progressDlg;

    private boolean allNotes;
    private CompletnessCheckDialog completnessCheckDialog;
    private GenerateRCInvoicesForm dlgGenerateRCInvoices;
    private GeneratePutUpDocumentsForm dlgGeneratePutUpDocuments;
    private PrintPutUpDocForm dlgPrintPutUpDoc;
    private SoilCountEntryForm soilCountEntryForm;
    ReportSoilReasonability reasonabilityForm;
    ReportPlantMerchandiseRequirementForm plantMerchandiseForm;
    
    boolean settingPackingnoteObligated;      

	boolean hasRouteAssistant;    
	boolean hasRouteAssistantEU;   
	boolean hasRouteAssistantPDS;
    transient ActionListener timerActionListener;
    
    JFrame frameRouteAssistant = null;                                   
    RouteAssistantForm rsa = null;  
    
    boolean refreshAll = false;
    int linesToRefresh = 0;
    
    SpecialPopupButton btnSoilCount;
    SpecialPopupButton btnPacking;
    SpecialPopupButton btnRoutePreparation;
    SpecialPopupButton btnRouteClose;
    
	private MyABSButton btnSetAllDNToSigned;
	private MyABSButton btnSetAllDNToSigned_NOT;
    MyABSButton btnViewPackingAndDeliveryNotes;
	MyABSButton btnViewClientDeliveryNotes;
	MyABSButton btnViewSalesNotes;
	MyABSButton btnViewMountingOrders;
    
    JABSFaddingLabel lblSoilCount;
    JABSFaddingLabel lblPacking;
    JABSFaddingLabel lblRoutePreparation;
    JABSFaddingLabel lblRouteClose;

    boolean hasMat;
    
    transient ActionListener buttonActionListener;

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
    private int deleteNotVisitedStops;
    private boolean isAUJ;
    private boolean hasScrutinyModule;
    private int settingDeliveryScanOnRoutePrint;
	MyABSButton btnMarkReadyForTransferToMetric;

	boolean moduleSORTINGSYSTEM_Routebased;

	private MarkReadyForTransferToMetricForm dlgMarkReadyForTransferToMetric;
	boolean isRecordPassiveTruckStock;
    private ProcessExportPDSForm processExportPDSDlg;
	private static final String SPACE = " ";
	private static final String NEWLINE = "\n";
    private boolean notRefreshBtns=false;
    private int settingActionForBringStops;
    private int settingROSCALLOWDNSIGNATURERESET;
    private boolean hasBagTags;
    private boolean hasCleanroomBatches;
    private boolean hasCGPWORKSPOTS;
    private boolean hasPWBBASIS;
    private boolean ssPWBSCANBYROUTE;
	private RouteCollectionAssign routeCollectionAssign;
	private RouteControlContainersPickedUpDialog routeControlContainersPickedUpDialog;
    private int iSOILCOUNTCONFIRMCOMPLETE;
	private boolean hasModuleAMMCUSTOM;

    public RouteStatusControlTable(Frame parent){
    	super(true, 127, false, false, true, true);
    	
        setTitle(res.getString("titleRouteStatusControl"));
        
		this.settingRouteControlRefresh = 0;
		this.settingDeliveryScanOnRoutePrint = 0;
        this.settingActionForBringStops = 0;
		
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

            hasModuleAMMCUSTOM = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AMMCUSTOM");
		}catch(Exception e){
			settingPackingnoteObligated = true;
			ExceptionHandler.handle(e);
		}
		
		this.settingScanByRoute = false;
		// A failure here is only logged and scan by route stays false.
		try {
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
		
        timerActionListener = new ActionListener() 
		{
            public void actionPerformed(ActionEvent e) 
			{
                refreshTable();
            }
        };
        // Refresh interval setting is given in minutes
        if(settingRouteControlRefresh>0){
	        timer = new Timer(settingRouteControlRefresh*60000,timerActionListener);
	        timer.start();
        }

		try {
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
		    this.iSOILCOUNTCONFIRMCOMPLETE = ProxyAppServer.getInstance().getIntegerSettingValue("SOILCOUNTCONFIRMCOMPLETE");
		} catch (Exception e) {
		    this.iSOILCOUNTCONFIRMCOMPLETE = 0;
		    ExceptionHandler.handle(e);
		}

        // The buttons are refreshed before the selection listener is attached. After that, every
        // selection change refreshes them again through valueChanged.
        refreshButtons();
		btnDuplicate.setVisible(false);
        // Multiple interval selection is needed because the enable checks work on lists of
        // selected routes.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
    }

	@Override
	public void valueChanged( ListSelectionEvent e ){
        refreshButtons();
    }

    /**
     * Decides whether the generate delivery documents button is enabled, and relabels it as a
     * reprint when every selected route already has invoice status 3. Access level 1 always
     * disables it, and with settlement inactive it is always enabled. The label is reset before
     * each check so an earlier reprint label does not remain.
     */
    public boolean areRowsSelectedForGenerateDelDocs(ArrayList selectedRows){

		if(this.getAccessLevel() == 1)
		    return false;
		
		btnGenerateDelDocs.setText(res.getString("btnGenerateDelDocs_Text"));
		
		if(!settingSettlementActive)
		    return true;
			
	    Iterator it = selectedRows.iterator();
	    boolean allCompleted = true;
	    
	    // With settlement active but no full delivery note use, a route with packing status 2, 3
	    // or 4 and invoice status other than 3 enables the button at once. Any other route with
	    // invoice status other than 3 clears allCompleted. With full delivery note use, any route
	    // with invoice status other than 3 enables it.
	    while(it.hasNext()){
		    RouteControl rc = (RouteControl)it.next();
		    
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
	    
	    // An empty selection leaves allCompleted true, so it also gets the reprint label and is
	    // enabled.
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
     * Enabled as soon as one route has invoice status other than 3. With the scrutiny module, a
     * route with scrutiny status 10 is skipped and does not count. Access level 1 always disables
     * it.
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
     * Any route with soil count status 1 blocks marking the selection as completed. An empty
     * selection is allowed, but access level 1 is not.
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
     * Enabled when at least one route has packing status 2 or higher.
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
	 * Only a single selected route whose packing status is at least 2 qualifies. Multiple
	 * selection disables the button.
	 */
	private boolean areRowsSelectedForSetAllDNToSigned(ArrayList selectedRows)
	{
		return selectedRows.size() == 1	&& ((RouteControl)selectedRows.get(0)).getPackingstatus() >= 2;
	}
	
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
	 * Enabled when at least one route has PocketPC status 2.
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
     * All selected routes must have packing status 2, 3 or 4 and optimizing status 0. One other
     * route disables the button, while an empty selection enables it.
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
    
	/**
	 * Always enabled, whatever the selection.
	 */
	public boolean areRowsSelectedForRouteList(ArrayList selectedRows){
		return true;
    }
	
	/**
	 * Rebuilds the whole table and keeps the user's selection. The selected route ids must be
	 * captured before the reload, and the reselection must come after refreshAll is reset, so the
	 * reload sees the full row count captured beforehand.
	 */
	public void refreshAll()
	{
		this.linesToRefresh = tableModel.getRowCount();
		this.refreshAll = true;
		
		getSelectedRoutesID();
		
		populateLastSelectionCriteria();
		
		this.refreshAll = false;
		
		reselectRoutes();
		
		// The open data entry dialog iterates over model indices, which the reload replaces, so it
		// is handed the new iterator.
		if (dataEntryDialog != null) {
			dataEntryDialog.updateIterator(getTable().getModelIndexIterator());
		}
		
		refreshButtons();
	}
	
	/**
	 * Returns true if at least one route's test (packing status at least 2 and PocketPC status not
	 * 2) equals condition. Passing true finds a route that passes the test and false finds one
	 * that fails, so both can be true for a mixed selection. An empty list gives false either way.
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
	
	public boolean isAnyRouteValid(ArrayList selectedRows) {
		return atLeastOneWithCond(selectedRows, true);
	}
	
	public boolean isAnyRouteInvalid(ArrayList selectedRows) {
		return atLeastOneWithCond(selectedRows, false);
	}
	
	/**
	 * Stores the flag that suppresses button refreshing.
	 */
	public void setNotRefreshButtons(boolean setRefreshBtns){
		this.notRefreshBtns=setRefreshBtns;
	}

	/**
	 * Special popup buttons that were never created stay null and are skipped.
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
	
    
}
