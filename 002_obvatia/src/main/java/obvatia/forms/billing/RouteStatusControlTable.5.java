package obvatia.forms.billing;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that groups the route workflow actions into four popup buttons: soil count, packing, route
 * preparation and route close. Each button sits on a title label along the bottom edge.
 */
public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener,
		ListSelectionListener {

	private transient ABSResourceBundle res;
	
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
	boolean hasRouteAssistant;
	boolean hasRouteAssistantEU;
	boolean hasRouteAssistantPDS;
	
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

	// Button that keeps the enabled state of its attached menu item in sync
	private class MyABSButton extends JABSButton {
		JMenuItem menuItem;
		
		public MyABSButton(){ super();}
		
		/**
		 * The menu item is attached after construction. Until then setEnabled only affects the
		 * button itself.
		 */
		public void setMenuItem(JMenuItem mi) {
			menuItem = mi;
		}
		
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			
			// Buttons that are never added to a popup have no menu item, so the null check is
			// required.
			if(menuItem!=null)
				menuItem.setEnabled(b);
		}
	};

	transient ActionListener buttonActionListener;
	boolean hasExtRouteOptimizing;
	private boolean hasMatSortInterface;
	private boolean hasMatSortInterfacePositek;
	boolean hasWashRoom;
	private boolean hasScrutinyModule;
	MyABSButton btnMarkReadyForTransferToMetric;
	boolean moduleSORTINGSYSTEM_Routebased;
	/**
	 * Only the value 1 enables the delivery note signature buttons. If the setting cannot be read,
	 * the int stays at 0 and those buttons are neither built nor dispatched.
	 */
	private int settingROSCALLOWDNSIGNATURERESET;
	private boolean hasBagTags;
	private boolean hasCleanroomBatches;
	private boolean hasPWBBASIS;
	private boolean ssPWBSCANBYROUTE;
	
	/**
	 * The res field is used below without a null check, so it must be set before this method runs.
	 * The module flags are read first because they decide which buttons are built and which popup
	 * entries exist.
	 */
	protected void jbInit() {
		super.jbInit();
		try{
			// These three flags share one try block. If an earlier call throws, the later flags
			// keep whatever value they already had.
			hasRouteAssistantEU = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU");
			
			hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
			hasCleanroomBatches = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		}catch(Exception e){ExceptionHandler.handle(e);} 
		
		try{
			// Either of the two route assistant module codes turns the plain route assistant flag
			// on.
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
			// The sorting system value is only asked for when the module exists. Only a value of
			// "Routebased", in any letter case, sets the flag. A null value throws inside the try
			// and leaves the flag false.
			if(ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM")){
				moduleSORTINGSYSTEM_Routebased = (ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM").equalsIgnoreCase("Routebased")) ;
			 }
		}catch(Exception e){ moduleSORTINGSYSTEM_Routebased = false; ExceptionHandler.handle(e);} 
		
		try{
			hasScrutinyModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
		}catch(Exception e){ hasScrutinyModule=false; ExceptionHandler.handle(e);} 
		
		try{
			settingROSCALLOWDNSIGNATURERESET = ProxyAppServer.getInstance().getIntegerSettingValue("ROSCALLOWDNSIGNATURERESET");
		}catch(Exception e){ExceptionHandler.handle(e);}
		
		// A failure reading this setting is swallowed without going through the exception handler,
		// and the flag falls back to false.
		ssPWBSCANBYROUTE = false;
		try{
			ssPWBSCANBYROUTE = ProxyAppServer.getInstance().getBooleanSettingValue("PWBSCANBYROUTE");
		}catch(Exception ex){
			ssPWBSCANBYROUTE = false;
		}
		
		try{
			hasPWBBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		}catch(Exception e){ hasPWBBASIS=false; ExceptionHandler.handle(e);} 
		
		
		// One shared listener dispatches on the event source. The button fields are read when a
		// click happens, so creating the listener before the buttons is fine. Buttons that were
		// never built stay null and can never match a real source.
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
	           
	           // The PDA button gets its text and its action from the same rule. The PDS module
	           // takes precedence over the other two route assistant modules, so the label and the
	           // action stay consistent.
	           if( ( hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS) && e.getSource() == btnMarkReadyForTransferToPDA){
	        	   if(hasRouteAssistantPDS)
	        		   actionExportToPDA();
	        	   else
	        		   actionMarkReadyForTransferToPDA();
	           }
	           if( ( hasRouteAssistantEU || hasRouteAssistantPDS|| hasRouteAssistant) && e.getSource() == btnRouteFollowUp){
	        	   actionRouteFollowUp();
	           }
	           // Each optional action is checked against its module flag as well as the source. A
	           // click can only reach it if the flag was true when the button was built.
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
	           // This uses the same rule of value 1 that decides whether both signature buttons
	           // exist.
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
		
		// One row with four equal cells. The four labels are added at the end in workflow order:
		// soil count, packing, route preparation, route close.
		JPanel southPanel = new JPanel(new GridLayout(1,4));
		
		JABSFaddingLabel titleSoilCount =  new JABSFaddingLabel();
		titleSoilCount.setText(res.getString("titleSoilCount_Text"));
		JABSFaddingLabel titlePacking =  new JABSFaddingLabel();
		titlePacking.setText(res.getString("titlePacking_Text"));
		JABSFaddingLabel titleRoutePreparation =  new JABSFaddingLabel();
		titleRoutePreparation.setText(res.getString("titleRoutePreparation_Text"));
		JABSFaddingLabel titleRouteClose =  new JABSFaddingLabel();
		titleRouteClose.setText(res.getString("titleRouteClose_Text"));

		// Every action button uses a zero margin and a 130 by 30 preferred size, so all entries in
		// a popup render at the same size.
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
		
		// This button is always created but only placed in the soil count popup when cleanroom
		// batches are enabled. It uses its own lambda instead of the shared listener.
		btnContainersPickedUp = new MyABSButton();
		btnContainersPickedUp.setMargin(new Insets(0, 0, 0, 0));
		btnContainersPickedUp.setText(res.getString("btnContainersPickedUp"));
		btnContainersPickedUp.setPreferredSize(new Dimension(130, 30));
		btnContainersPickedUp.addActionListener(e -> actionContainersPickedUp());

		// The bag tag buttons stay null without the module. Every later use of them is guarded by
		// the same flag.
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

		
		// Both signature buttons exist only when the setting equals 1. The route close popup
		// checks the same value before adding them, so no null entry is added.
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
		
		// The client delivery notes button is only built with the module. The packing popup adds
		// it under the same flag.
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
		// This flag is only true when the sorting system value is route based. The same flag
		// guards adding the button to the packing popup and dispatching its click.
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
		
	
		// The order of the addPopupMenuButton calls is the order of the entries in each popup.
		btnSoilCount = new SpecialPopupButton(res.getString("titleSoilCount_Text"));
		btnSoilCount.addPopupMenuButton(btnStartSoilCountEntry);
		btnSoilCount.addPopupMenuButton(btnReasonabilityReport);
		btnSoilCount.addPopupMenuButton(btnMarkCompleted);
		
		if(hasCleanroomBatches)
			btnSoilCount.addPopupMenuButton(btnContainersPickedUp);
		
		if(hasBagTags)
			btnSoilCount.addPopupMenuButton(btnBagTagsPickUp);
		
		
		// The right white matte border separates this cell from the next one in the grid.
		lblSoilCount = new JABSFaddingLabel();
		lblSoilCount.setText(res.getString("titleSoilCount_Text"));
		lblSoilCount.setBorder(
		        BorderFactory.createMatteBorder(0, 0, 0, 2, Color.WHITE));
		lblSoilCount.setFont(lblSoilCount.getFont().deriveFont(14f));
		// Clicking anywhere on the label forwards to the popup button, so the whole cell opens the
		// menu.
		lblSoilCount.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				btnSoilCount.doClick();
			}public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		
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
		
		// Route optimization is appended to the packing popup after the label is set up. It
		// therefore appears after every other packing entry.
		if(hasExtRouteOptimizing)
			btnPacking.addPopupMenuButton(btnRouteOptimization);
		
		// The PDA and follow-up buttons must be built before the route preparation and route close
		// popups add them. Those popups test the same three flags.
		if(hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS){
			btnMarkReadyForTransferToPDA = new MyABSButton();
			btnMarkReadyForTransferToPDA.setMargin(new Insets(0, 0, 0, 0));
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
	
		btnRoutePreparation = new SpecialPopupButton(res.getString("titleRoutePreparation_Text"));
		btnRoutePreparation.addPopupMenuButton(btnGenerateDelDocs);
		btnRoutePreparation.addPopupMenuButton(btnCompletenessCheck);
		btnRoutePreparation.addPopupMenuButton(btnRouteList);
		if(hasRouteAssistantEU || hasRouteAssistant|| hasRouteAssistantPDS){
			btnRoutePreparation.addPopupMenuButton(btnMarkReadyForTransferToPDA);
		}
		// The storage module is read here, late, because it only decides popup entries. Both
		// reprint buttons were already built unconditionally.
		hasMat = false;
		try{
			hasMat = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
		}catch(Exception e){ExceptionHandler.handle(e);} 

		if(hasMat){
			btnRoutePreparation.addPopupMenuButton(btnReprintMatScanlist);
			btnRoutePreparation.addPopupMenuButton(btnReprintScanPerRoute);
		}
		// The export buttons were built under the same flags, so these additions never receive
		// null.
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
		
		// Route follow-up is inserted between the return entry and the summary settlement whenever
		// any route assistant module is present.
		btnRouteClose = new SpecialPopupButton(res.getString("titleRouteClose_Text"));
		btnRouteClose.addPopupMenuButton(btnStartSettlement);
		btnRouteClose.addPopupMenuButton(btnStraightEvenReturnEntry);
		if(hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
			btnRouteClose.addPopupMenuButton(btnRouteFollowUp);
		
		btnRouteClose.addPopupMenuButton(btnSummarySettlement);
		
		// This test must stay in sync with the one that builds the two signature buttons.
		// Otherwise null would be added to the popup.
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

		// Each popup button sits on the east side of its title label, and the label is added to
		// the grid afterwards.
		lblSoilCount.add(btnSoilCount,BorderLayout.EAST);
		southPanel.add(lblSoilCount);

		lblPacking.add(btnPacking,BorderLayout.EAST);
		southPanel.add(lblPacking);
		lblRoutePreparation.add(btnRoutePreparation,BorderLayout.EAST);
		southPanel.add(lblRoutePreparation);
		lblRouteClose.add(btnRouteClose,BorderLayout.EAST);
		
		
		southPanel.add(lblRouteClose);
		// The finished row is docked at the bottom of the table panel.
		this.add(southPanel, BorderLayout.SOUTH);

	}

}
