/*
 * Swing table panel that lists packing and delivery notes on one of four tabs and runs the toolbar
 * actions on them: process, cancel, reprint, e-mail, proof of delivery, re-export, container
 * stickers and assignment to a route control. getButtonsToolBarSpecial first calls loadSettings,
 * which reads server settings and plant modules into boolean and int fields. Those fields then
 * decide which buttons exist and which branch each print path takes. Every selection change runs
 * refreshButtons, which rebuilds selectedRows as DTOs, and the action methods work from that list
 * rather than from the table. Long server calls run on daemon threads that report through a
 * JGenerationProgress dialog and a callback object, and their processFinished hooks update or
 * remove grid rows and refresh the buttons.
 */
package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.MainFrame;
import obvatia.forms.pwb.JMaintainClientDeliveryNote;
import obvatia.forms.pwb.MaintainClientDeliveryNoteForm;
import obvatia.forms.scan.PrintContainerStickersDialog;
import obvatia.models.delivery.PackingDeliveryNotesTableModel;
import obvatia.newprintingengine.AbstractPrintBatch;
import obvatia.newprintingengine.OnePrintJobBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.swing.table.BooleanCellEditor;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.util.ABSArrayList;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.LastUserProperties;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Acts as its own table selection listener, so every selection change rebuilds selectedRows and
 * the enabled state of every toolbar button before any action reads them.
 */
public class PackingDeliveryNotesTable extends JABSTablePanel implements ListSelectionListener {

	/**
	 * Bundle for the MaintainDeliveryNotes_Res texts. getButtonsToolBarSpecial assigns it, and
	 * populate loads it again when it is still null, because populate needs a header text from it.
	 */
	protected transient ABSResourceBundle res;
	/**
	 * Texts for switching btnModify between View and Modify. Because the field is transient it is
	 * null after deserialization, which is why refreshButtons reloads it when it finds null.
	 */
	transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");
    JABSButton btnReprintNote;
    JABSButton btnProcessDeliveryNote;
    JABSButton btnCancel;
    JABSButton btnAssignToRouteControl;
    
	/**
	 * Tab this panel serves, one of the TAB_ constants from 1 to 4. It picks the selection
	 * criteria in getCollection, hides buttons in the constructor, controls the invoice-appendix
	 * column in populate and enables the tab-specific checkboxes when printing.
	 */
	int tabNr;
	/**
	 * DTOs of the currently selected rows in selection order. refreshButtons replaces the whole
	 * list on every selection change. All areRowsSelectedFor checks and every action method read
	 * this list, so it must be refreshed before they run.
	 */
	protected ArrayList<DTOPackingNote> selectedRows;
	/**
	 * Value of the RECORDONSITEINVENTORY setting. When it is true, ProcessThread asks whether to
	 * correct on-site inventory, but only if origin 3 notes with soil count products are being
	 * processed.
	 */
	boolean recordOnSiteInventory;
	/**
	 * Set from outside through setRouteControl. A non-null value is what isRouteControlSelected
	 * checks, and actionAssignToRoute hands it to the assign dialog.
	 */
	protected RouteControl routeControl;
	/**
	 * Created on the first assign request and reused on later ones. actionDestroy destroys and
	 * disposes it.
	 */
	protected AvailableDeliveryNotes assignToRouteDlg;
	
    /**
     * Report used by actionPrintPackingNote, and the starting report name in
     * actionReprintNotePerOrigin before the first note's origin and status pick another one.
     */
    private static final String reportName = "Packingnote.rpt";
    
    /**
     * POINTOFSALE module of the plant. With it, status 20 notes may be cancelled, and status 20
     * notes reprint as delivery notes instead of packing notes.
     */
    protected boolean usePointOfSale;
    /**
     * Each isCustomer flag is true when the server database code equals the matching CustomerCode,
     * ignoring case. loadSettings sets each one to false first and leaves it false when the lookup
     * throws.
     */
    protected boolean isCustomerBNL;
    protected boolean isCustomerBDE;
	/**
	 * Unlike the other customer flags, this one is compared with the company short name instead of
	 * the database code.
	 */
	protected boolean isLST; 
	/**
	 * ORDEREDQTYEDITABLE setting. isViewNote reads it so that origin 6 notes in status 10 or 20
	 * open for modification instead of read-only.
	 */
	protected boolean settingOrderedQtyEditable;
    protected boolean isCustomerNAF;
    protected boolean isCustomerJWR;
    protected boolean isCustomerSMG;
    protected boolean isCustomerCBD;
    /**
     * Column whose header is the showOnInvoiceAppendix text. populate looks it up, or creates it,
     * on every call.
     */
    protected TableColumn tc;
    /**
     * Snapshot of the last criteria, compared by isSameCollection together with saveVisibleColumns
     * to detect a query that did not change.
     */
    private SelectionCriteria saveSC = new SelectionCriteria();
    private String saveVisibleColumns;
    /**
     * LOADOPTIMIZER module. It sends packing note printing through the split between the plain
     * packing note report and the optimized load document.
     */
    private boolean hasLoadOptimizer;
    
    protected JABSButton btnContainerSticker;
    /**
     * Only one sticker dialog is kept. A new request disposes the previous dialog before opening
     * another, and actionDestroy disposes the last one.
     */
    private PrintContainerStickersDialog printContainerStickerDialog;
    
    protected JABSButton btnViewClientDeliveryNotes;
    /**
     * RESIDENTDELNOTE module. Only with it is btnViewClientDeliveryNotes created.
     */
    private boolean hasRESIDENTDELNOTE;
    /**
     * Frame and form for the client delivery notes. closeClientDeliveryNotesDialog releases both,
     * and the frame's closing handler clears the form reference.
     */
    private JFrame clientDeliveryNotesFrame;
    private MaintainClientDeliveryNoteForm maintainClientDeliveryNotesForm;
    
    protected JABSButton btnReExportDeliveryNotes;
    /**
     * EXPORTDELNOTEINFO module. It creates btnReExportDeliveryNotes, so that button is null
     * without it.
     */
    protected boolean hasExportDelNoteInfo;
    
    /**
     * Starting tick of the restore-variation checkbox in actionCancelNote. It is applied only when
     * the selected notes actually have delivery variations.
     */
    protected boolean defaultValRestoreDelVar;
    /**
     * ALLOWDELIVERYBEFORECUTOFF. At 0 or below actionProcessNote skips the cut-off check. 1 asks
     * to continue and 2 refuses, both only for customers without direct inventory deliveries. 3
     * refuses for those customers and asks the other customers.
     */
    private int allowDeliveryBeforeCutOff;
    /**
     * FINALIZEDNWITHOUTLINES. It chooses the buttons of the prompt about notes with nothing to
     * deliver: 0 offers process, cancel note and cancel; 1 and 2 offer cancel note and cancel.
     * With 2, notes linked to a negative delivery variation and with no amount still to deliver
     * skip the prompt.
     */
    private int finalizeDNwithoutLines;
    
    /**
     * JVM temp directory, where actionProofOfDeliveryView writes proof-of-delivery PDFs that are
     * stored as bytes.
     */
    private final String tempFolder = System.getProperty("java.io.tmpdir");
    /**
     * Browser used by actionProofOfDeliveryView to open a document path that does not exist as a
     * local file.
     */
    private final String browserPath = MainFrame.getBrowserPath();    
    private JABSButton btnProofOfDeliveryEmail;
    private JABSButton btnProofOfDeliveryView;
    /**
     * OMDINTERFACE module. It creates the proof-of-delivery view button, and also the e-mail
     * button when hasPODEmailSettingsPOD is set.
     */
    private boolean hasOMDINTERFACE;
    /**
     * True only when exactly one EmailSetting exists for this plant with documentType 12. Zero or
     * several matches leave the proof-of-delivery e-mail button out.
     */
    private boolean hasPODEmailSettingsPOD;
	private boolean hasCustomerPackingNote;
    /**
     * Shared preview flag. setPrintConfig overwrites it on every call (true when no configuration
     * exists), actionProcessNote sets it before starting a run, and actionPrintConsignmentNote and
     * the setPreview path of actionPrintCorrectionTicket read it.
     */
    private boolean preview;
    JABSButton btnEmailDN;
    /**
     * Makes the nothing-to-deliver prompt in actionProcessNote appear once per run, so the first
     * answer applies to every later empty note. It is set back to true when the run starts a
     * ProcessThread or the user cancels the confirmation.
     */
    boolean firstShow = true;
    /**
     * BAGTAGS module. Together with isCustomerLLG it sends packing note printing to bag tags.
     */
    boolean hasBagTags;
    boolean isCustomerLLG;
    boolean isCustomerBUB;
    /**
     * BAGTRANSFER module. With it, ProcessThread prints the consignment notes that the server
     * returns after processing.
     */
    boolean hasBagTransfer;
	
	protected JABSUserInstructionButton btnUserInstruction;
	private AbstractAction actionUserInstruction = null;
	/**
	 * Created once in configureTable and shared by columns 5 and 43.
	 */
	protected UserInstructionsColorCellRenderer renderer; 
	

    private boolean hasRouteOptTcs;
	private boolean hasSoilToDeliveryNoteModule;
	/**
	 * Last dialog returned by createDataEntryDialog, destroyed in actionDestroy.
	 */
	private DataEntryFormIC deliveryNoteDlg;

	/**
	 * Tab identifiers stored in tabNr. Tabs 1 and 3 query all customers and tabs 2 and 4 one
	 * customer. Tabs 3 and 4 ask the parent for sales notes and tabs 1 and 2 do not.
	 */
	public static final int TAB_STANDARD_ALL = 1;
	public static final int TAB_STANDARD_CUSTOMER = 2;
	public static final int TAB_SALESORDER_ALL = 3;
	public static final int TAB_SALESORDER_CUSTOMER = 4;

	/**
	 * Defaults to tab 2, TAB_STANDARD_CUSTOMER.
	 */
	public PackingDeliveryNotesTable(JABSPresentationObject parentDataEntryForm) {
		this(parentDataEntryForm, 2);
	}

	/**
	 * Multi-interval selection lets the actions work on any set of rows, and the listener keeps
	 * selectedRows in step with the selection.
	 */
	public PackingDeliveryNotesTable(JABSPresentationObject parentDataEntryForm, int tabNr) {
		super(false, 114, true, true, false, true);
		setTitle(res.getString("titlePacking_and_Delivery"));
		setAccessLevel(parentDataEntryForm.getAccessLevel());
		setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
		this.tabNr = tabNr;
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		
		// The route-control button is hidden on the per-customer tabs. On tab 3 it stays visible
		// but refreshbtnAssignToRouteControl keeps it disabled there.
		if (tabNr == 2 || tabNr == 4) {
			btnAssignToRouteControl.setVisible(false);
		}

		// The null check is needed because the re-export button only exists with the
		// EXPORTDELNOTEINFO module. It is hidden on the sales note tabs.
		if ((btnReExportDeliveryNotes != null) && ((tabNr == 3) || (tabNr == 4))) {
			btnReExportDeliveryNotes.setVisible(false);
		}
		getFormName();
	}

	/**
	 * Binds renderers and editors to fixed model column indexes. Column 10 shows the note remark
	 * as a tooltip, column 24 shows the invoice number or the multiple text, column 49 gets a
	 * number editor and column 51 a boolean editor.
	 */
	protected void configureTable() {

		ToolTipCellRenderer myRenderer = new ToolTipCellRenderer();
		table.setCellRenderer(10, myRenderer);
		table.setCellRenderer(24, new InvoiceNumberCellRenderer());
		
	    NumberCellEditor nce = NumberCellEditor.createNumberCellEditor(5, true);
	    table.setCellEditor(49, nce);
	    
	    BooleanCellEditor bce = BooleanCellEditor.createBooleanCellEditor();
	    table.setCellEditor(51, bce);
	    
	    // The user-instruction renderer only runs when the button exists. It colours columns 5 and
	    // 43 for customers that have instructions, and it is created once and reused on later
	    // calls.
	    if (btnUserInstruction != null) {
	    	
	    	//Render user instructions on some columns
	    	if (renderer == null) {
	    		renderer = new UserInstructionsColorCellRenderer();	
	    	}
	    	table.setCellRenderer(5, renderer);
	    	table.setCellRenderer(43, renderer);
	    
	    }
	}

    public boolean isNoRemoteDataContainer() {
        return true;
	}
    
    /**
     * Reads every setting and module flag for the current business unit's plant into fields. Each
     * lookup has its own try, so one failure leaves only that value at its default. It must run
     * before the toolbar buttons are built, because getButtonsToolBarSpecial chooses which buttons
     * to create from these flags.
     */
    private void loadSettings() {
    	
        //Try to check if on site inventory has to be recorded
		try {
			// If this lookup fails, the error is reported and the flag keeps its previous value,
			// which is false on the first load.
			recordOnSiteInventory = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Default value
		usePointOfSale = false;
		
		//Try to check if we need to use Point of Sale
		try {
			usePointOfSale = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Default value
		isCustomerBNL = false;
		
		//Try to check if we're on BNL
		try {
			isCustomerBNL = (CustomerCode.BNL.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerBNL = false;
		}
		
		//Default value
		isCustomerBDE = false;
		
		//Try to check if we're on BDE
		try {
			isCustomerBDE = (CustomerCode.BDE.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerBDE = false;
		}

		//Default value
		isLST = false;
	
		//Try to check if we're on LST
		try {
			isLST = (CustomerCode.LST.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
		} catch (Exception ex) {
			isLST = false;
		}
		
		//Default value
		isCustomerNAF = false;
		
		//Try to check if we're on NAF
		try {
			isCustomerNAF = (CustomerCode.NAF.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerNAF = false;
		}

		//Default value
		isCustomerJWR = false;
		
		//Try to check if we're on JWR
		try {
			isCustomerJWR = (CustomerCode.JWR.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerJWR = false;
		}
		
		//Default value
		isCustomerSMG = false;
	
		//Try to check if we're on SMG
		try {
			isCustomerSMG = (CustomerCode.SMG.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerSMG = false;
		}
		
		//Default value
		isCustomerCBD = false; 
         
        //Try to check if we're on CBD
		try{
            isCustomerCBD = (CustomerCode.CBD.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        }catch (Exception e) {
        	isCustomerCBD = false;
		}
		
		//Default value
		settingOrderedQtyEditable = false;
         
        //Try to check the setting on ordered quantity
		try {
			settingOrderedQtyEditable = ProxyAppServer.getInstance().getBooleanSettingValue("ORDEREDQTYEDITABLE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} 
        
        try {
        	hasRESIDENTDELNOTE = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RESIDENTDELNOTE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

        // These three module checks share one try, so a failure in one of them leaves the later
        // ones unread. The catch resets the soil and route-option flags, and hasExportDelNoteInfo
        // keeps whatever it held before.
        try {
        	hasSoilToDeliveryNoteModule = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SOILTODELIVERYNOTE");
        	hasRouteOptTcs = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEOPTTCS");
        	hasExportDelNoteInfo = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTDELNOTEINFO");
		} catch (Exception ex) {
        	ExceptionHandler.handle(ex);
			hasSoilToDeliveryNoteModule = false;
			hasRouteOptTcs = false;
		}
		
		//Default value
		isCustomerBUB = false;
		
		//Try to check if we're on BUB
		try {
			isCustomerBUB = (CustomerCode.BUB.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerBUB = false;
		}
		
		//Default value
		defaultValRestoreDelVar = false;

		//Try to check the default value of Restore DV checkbox
		try {
			defaultValRestoreDelVar = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTVALRESTOREDELVAR");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Try to check the setting for processing the note before the cutoff date
		try {
			// If the lookup fails, the int keeps its previous value, which is 0 on the first load,
			// and 0 turns the cut-off check off.
			allowDeliveryBeforeCutOff = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWDELIVERYBEFORECUTOFF");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Try to check the setting for behavior of the system for finalizing the note without lines
		try {
			// If the lookup fails, the value stays at its previous value, which is 0 on the first
			// load, and 0 means the three-button prompt for notes with nothing to deliver.
			finalizeDNwithoutLines = ProxyAppServer.getInstance().getIntegerSettingValue("FINALIZEDNWITHOUTLINES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
			
		//Try to check if the system has LOAD OPTIMIZER module
		try {
			hasLoadOptimizer = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		//Try to check if the system has OMDINTERFACE module
		try {
			hasOMDINTERFACE = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "OMDINTERFACE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasOMDINTERFACE = false;
		}
		
		//Default value
		hasPODEmailSettingsPOD = false;
		
		//Try to check PODEmailsettings 
		try {
			// Counts the e-mail settings for this plant and document type 12. Only a single match
			// enables the proof-of-delivery e-mail button.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PLANT_ID", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);
    	    sc.addCondition("documentType", 1, Long.valueOf(12L), 9);
        
    	    ArrayList data = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, EmailSetting.class);
			if (data != null && data.size() == 1) {
				hasPODEmailSettingsPOD = true;
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Try to see if we have bag tags and bag transfer
		try {
			// Both flags are read in one try, so a failure on BAGTAGS leaves BAGTRANSFER unread.
			hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
			hasBagTransfer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTRANSFER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Default value
		isCustomerLLG = false;
		
		//Try to check if we're on LLG
		try {
			isCustomerLLG = (CustomerCode.LLG.getCode()).equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerLLG = false;
		}
	
		//Default value
		hasCustomerPackingNote = false;
		
		try {
			hasCustomerPackingNote = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CUSTOMERPACKINGNOTE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		//Get a language
		languageDefault = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
		if(languageDefault == null || !languageDefault.isTranslateDescription()) {
			languageDefault = ABSSettings.getCurrentLanguage();
		}
		
		try {
			languageDefault = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(languageDefault.getID(), Language.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
    }
    
	/**
	 * Number of stickers per note for printContainerStickers. It returns 0, so that method adds no
	 * report parameters unless an override returns a positive count.
	 */
	protected int getContainerStickersNo(){
		return 0;
	}
    
    /**
     * Builds one ReportParam per sticker, holding the note ID and an index from 1 to n, and stores
     * them on the server under a report-run ID. It then prints ContainerSticker.rpt through the
     * form's print configuration. With n = 3 the parameters are (id,1), (id,2) and (id,3). The
     * language is the user's when it translates descriptions, otherwise the plant's, reloaded by
     * ID.
     */
    private void printContainerStickers(PackingNote packingNote){
    	
        try {
        	
        	ReportEngineNew ren = new ReportEngineNew("ContainerSticker.rpt");
			
             Language language = null;
             if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
             	language = ABSSettings.getCurrentLanguage();
             } else {
             	language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
             }
             language = (Language)ProxyAppServer.getInstance().getCustomerMgr().
             	genericLoad(language.getID(), Language.class);
             
             ReportParam rp = null;
             ArrayList parameters = new ArrayList();
             int noOfStickers = getContainerStickersNo();
            
             for(int k=1; k<=noOfStickers; k++){
                rp = new ReportParam(packingNote.getID(),k); 
			    parameters.add(rp);
			 }
             
             ren.setParameter("{?PARAM_LANGUAGECODE}",language.getCode());
             long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
             ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
             
             PrintingEngineManager.getInstance().
           		doPrintConfigured(ren,null,0,"MaintainDeliveryNotes",true, 0,ABSSettings.getWorkstationSettings());
             
        }catch(Exception e) {
        	ExceptionHandler.handle(e);
        }
	}
	
	/**
	 * Works only when exactly one note is selected, and reloads that note from the server. SMG
	 * prints the stickers straight away. Other customers get a PrintContainerStickersDialog filled
	 * from the note's route, customer, stop, delivery date, distribution point and department. A
	 * failed load is only logged, and the method then does nothing.
	 */
	private void actionContainerSticker(){
		
		if (selectedRows == null) {
			return;
		}
		
		if (selectedRows.size() != 1) {
			return;
		}
		
		PackingNote pn = null;
		try{
		   pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(selectedRows.get(0).getID());
		}
		catch(Exception e){
            ExceptionHandler.handleWithLogOnly(e,"");
		}
		if(pn != null){
			
			if(isCustomerSMG){
				printContainerStickers(pn);
			}else{
				if (printContainerStickerDialog != null) {
					printContainerStickerDialog.dispose();
					printContainerStickerDialog = null;
				}
				printContainerStickerDialog = new PrintContainerStickersDialog(this.getParentFrame(),
							pn.getRoute(),
							pn.getCustomer(),
							pn.getStop(),
							pn.getDeliveryDate(),
							pn.getDistributionPoint(),
							pn.getDepartment().getID());
			}
		}
		
	 }
    
	/**
	 * Model column 64 is never offered as visible here, whatever the model's configuration says.
	 * initTableModel binds that column to salesNote on tab 3.
	 */
	public boolean isColumnSuposeToShow(int columnIndex) {
	   
		if (columnIndex == 64) {
			return false;
		}
		// check for other configuration
		return tableModel.isColumnSuposeToShow(columnIndex);
	}
    
    /**
     * Disposes the frame and destroys the form when they exist. The references themselves stay set
     * here, except that the frame's closing handler clears the form.
     */
    private void closeClientDeliveryNotesDialog() {
		if(clientDeliveryNotesFrame != null) {
			clientDeliveryNotesFrame.dispose();
		}
		if(maintainClientDeliveryNotesForm != null) {
			maintainClientDeliveryNotesForm.actionDestroy();
		}
	}
	
	/**
	 * Collects the IDs of all selected notes and replaces any open client-note frame with a new
	 * one. The new frame hosts a MaintainClientDeliveryNoteForm whose presentation runs in mode 2.
	 * If the form rejects the IDs, the frame is closed before it is ever shown. Otherwise it
	 * appears at 900x560, centred on the parent frame.
	 */
	private void openClientDeliveryNotesDialog() {
		if (   (selectedRows != null)
			&& (selectedRows.size() != 0) ) {
			
			ArrayList<Long> residentialPackingNoteIds = new ArrayList<Long>(selectedRows.size());
			for (int k=0; k<selectedRows.size(); k++) {
				residentialPackingNoteIds.add(Long.valueOf(selectedRows.get(k).getID()));
			}
			
			closeClientDeliveryNotesDialog();
			// On window closing the frame hides, disposes itself and clears the form reference, so
			// a later closeClientDeliveryNotesDialog does not call actionDestroy on that form
			// again.
			clientDeliveryNotesFrame = new JFrame(res.getString("titleMaintainClientDeliveryNotes")) {
				protected void processWindowEvent(WindowEvent e) {
					super.processWindowEvent(e);
					if (e.getID() == WindowEvent.WINDOW_CLOSING) {
						setVisible(false);
						dispose();
						maintainClientDeliveryNotesForm = null;
					}
				}
			};
			clientDeliveryNotesFrame.setIconImage(MainFrame.getInstance().getIconImage());

	        JPanel contentPane = (JPanel)clientDeliveryNotesFrame.getContentPane();
	        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
	        contentPane.setLayout(new BorderLayout());
			
			maintainClientDeliveryNotesForm =
				new MaintainClientDeliveryNoteForm(1, clientDeliveryNotesFrame) {			
				protected JABSPresentationObject createPresentationObject() {
					presentation = new JMaintainClientDeliveryNote();
					presentation.setMode(2);
					presentation.setParentPresentationObject(this);
					
					return presentation;
				}
			};

			dialogOpened();
			
        	contentPane.add(maintainClientDeliveryNotesForm);
        	// The form must be added to the content pane before the IDs are set; a false result
        	// means the form refused them.
        	if (!maintainClientDeliveryNotesForm.setResidentialPackingNoteId(residentialPackingNoteIds)) {
        		closeClientDeliveryNotesDialog();
        		return;
        	}
            // pack lays out the content first, then the fixed size replaces the packed size.
            clientDeliveryNotesFrame.pack();
            clientDeliveryNotesFrame.setSize(new Dimension(900,560));
            clientDeliveryNotesFrame.setLocationRelativeTo(getParentFrame());
			clientDeliveryNotesFrame.setVisible(true);
		}
	}
	
	  /**
	   * Re-exports every selected note on an ExportDeliveryNotesThread. The button is disabled
	   * when the thread reports that it has started, and the buttons and grid are refreshed when
	   * it reports that it has finished.
	   */
	  private void actionReExportDeliveryNotes(){
		    
		    try{		    	
		    	ArrayList<Long> IDs = new ArrayList<Long>();   
		    	for(Iterator it = selectedRows.iterator(); it.hasNext();){
					DTOPackingNote pn = (DTOPackingNote)it.next();
					IDs.add(pn.getID());
				}			    
		    	ExportDeliveryNotesThread exportThread = new ExportDeliveryNotesThread(IDs){
		    		public void processStarted() {
		    			btnReExportDeliveryNotes.setEnabled(false);		    			
		    		}
		    		public void processFinished() {
		    			refreshButtons();
		    			actionRefreshGrid();
		    		}		    		
		    	};
		    	exportThread.start();		    	
		    }catch(Exception e) {
		    	ExceptionHandler.handle(e);
		    }
	  }
	  
	  /**
	   * Flattens selectedRows into an array of note IDs in selection order. The array is never
	   * null and is empty when nothing is selected.
	   */
	  private long[] getSelectedIds() {		    
		    long[] selectedIds = new long[selectedRows.size()];
		    int cnt=0;
			for (Iterator iter=selectedRows.iterator(); iter.hasNext();) {
				DTOPackingNote pn = (DTOPackingNote)iter.next();
				selectedIds[cnt++] = pn.getID();
			}
			
			return selectedIds;
	  }
	  
	  /**
	   * Sends proof-of-delivery e-mails for all selected notes on a daemon thread, under the
	   * dialog code MaintainDeliveryNotes. The thread shows its own progress dialog.
	   */
	  private void actionProofOfDeliveryEmail() {		    
		    long[] pnIds = getSelectedIds();
		    
		    if (pnIds == null || pnIds.length == 0) {
		        return;
		    }

		    try {
				new EmailProofOfDeliveryThread(pnIds,"MaintainDeliveryNotes").start();
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}		    	
	  }
	  
	  /**
	   * Shows the proof of delivery of the first selected note only. Without stored bytes it opens
	   * the stored document path: as a local file when the path exists, otherwise in the browser.
	   * With bytes it writes them to a PDF in the temp folder and opens that file.
	   */
	  private void actionProofOfDeliveryView() {		    
		    long[] pnIds = getSelectedIds();

		    if (pnIds == null || pnIds.length == 0) {
		        return;
		    }
		    
		     long id = pnIds[0];
			 try {
				 // Wait cursor while loading. Both the catch and the finally restore the default
				 // cursor.
				 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				 PackingNotePod pnPod = (PackingNotePod) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(id, PackingNotePod.class);
				 byte[] data = pnPod.getBinaryContentData();

				 if (data == null || data.length == 0) {
					 String docPath = pnPod.getDocumentPath();
					 File temp = new File(docPath);
					 if (temp.exists()) {
						 ABSUtil.launchAssociatedApp(docPath);
					 } else {
			             ABSUtil.launchAssociatedWebApp(docPath,browserPath);
					 }
				 }  else {
				     String tempFileName = "pod_"+id+".pdf";
				     File f = new File(tempFolder, tempFileName);
				     // Picks a free file name: pod_<id>.pdf, then pod_<id>_0.pdf, pod_<id>_1.pdf
				     // and so on, until a name does not exist, so an existing file is not
				     // overwritten.
				     for (int counter=0; f.exists() && counter<Integer.MAX_VALUE; counter++) {
				    	 tempFileName = "pod_"+id+"_"+counter+".pdf";
				    	 f = new File(tempFolder, tempFileName);
				     }

	            	 String temporaryFileName = tempFolder + File.separator + tempFileName;
	            	 FileOutputStream outStream = null;
	            	 try {
	            		 File temp = new File(temporaryFileName);
	            		 outStream = new FileOutputStream(temp);
	            		 outStream.write(data);
	            		 outStream.flush();
	            	 } finally {
	            		 if (outStream != null) {
	            			 outStream.close();
	            		 }
	            	 }
	            	 
	                 ABSUtil.launchAssociatedApp(temporaryFileName);
				 }
		     } catch (Exception e) {
		    	 setCursor(Cursor.getDefaultCursor());
		    	 ExceptionHandler.handle(e);
		    	 return;
			 } finally {
				 setCursor(Cursor.getDefaultCursor());
			 }
	  }

	/**
	 * Any selection change re-derives selectedRows and all button states.
	 */
	public void valueChanged(ListSelectionEvent e) {
		refreshButtons();
	}

	/**
	 * Skipped when the button was not created. An access level of 0 is treated as full access.
	 */
	public void refreshbtnAssignToRouteControl() {
		if (btnAssignToRouteControl == null) {
			return;
		}
		boolean fullAccess = getAccessLevel() == 0;
		// Only enabled on the first tab, with a selected route control and full access
		btnAssignToRouteControl.setEnabled(tabNr == 1 && isRouteControlSelected() && fullAccess);
	}
	
	public void actionsAfterShowColumns(){
		populateLastSelectionCriteria();
		
	}

	/**
	 * Rebuilds selectedRows from the table's selected view rows. Each row is converted to its
	 * model row, and PackingNote objects are turned into DTOs in the current language. Every
	 * toolbar button's enabled state is then set from that list. Buttons that exist only with
	 * certain modules are null-checked.
	 */
	public void refreshButtons() {
		boolean fullAccess = getAccessLevel() == 0;

		selectedRows = new ArrayList<DTOPackingNote>();
		int[] selected = table.getSelectedRows();
		// E-mailing stays allowed only if every selected note has status 30, an origin other than
		// 6 and 7, and may be e-mailed. An empty selection also disables it.
		boolean sendByEmail = true;
		boolean onlyOriginResidential = true;
		for (int i = 0; i < selected.length; i++) {
			Object pn = tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));
			if (pn instanceof PackingNote) {
				pn = DTOPackingNoteAssembler.createDTOPackingNote((PackingNote) pn, ABSSettings.getCurrentLanguage()
						.getID());
			}
			if (pn != null) {
				DTOPackingNote dtoPn = (DTOPackingNote)pn;
				if (!(dtoPn.getStatusCode().equals("30") && (dtoPn.getOrigin() != 6) && 
						(dtoPn.getOrigin() != 7)) ||
						!dtoPn.isEmailMayBeSent()) {
					sendByEmail = false;
				}
				// Stays true only while every selected note has origin 13. It gates the
				// client-delivery-notes button.
				onlyOriginResidential = onlyOriginResidential && (dtoPn.getOrigin() == 13);
				selectedRows.add(dtoPn);
			}
		}
		if (selectedRows.size() == 0) {
			sendByEmail = false;
		}
		btnReprintNote.setEnabled(areRowsSelectedForReprint());
		btnProcessDeliveryNote.setEnabled(areRowsSelectedForProcess() && fullAccess);
	
		// A customer packing note selection overrides the general checks: reprint is turned on and
		// processing off.
		if(areRowsSelectedForCustomerPackingNote()){
			btnReprintNote.setEnabled(true);
			btnProcessDeliveryNote.setEnabled(false);
        }				
		
		// Cancelling also requires full access and no cleanroom batch anywhere in the selection.
		btnCancel.setEnabled(areRowsSelectedForCancel() && fullAccess && !areRowsSelectedWithCleanroomBatch());
		// Modify works on one note. Its icon and text switch to View when the user lacks full
		// access or isViewNote reports the note as read-only.
		btnModify.setEnabled(selectedRows.size() == 1);
		if (btnModify.isEnabled()) {
			if ((resButtons == null)) {
				resButtons = ABSResourceBundle.getBundle("Buttons_Res");
			}
			if (!fullAccess || (fullAccess && isViewNote(selectedRows.get(0)))) {
				btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
				btnModify.setText(resButtons.getString("btnView"));
				btnModify.setToolTipText(resButtons.getString("btnView_ToolTipText"));
				if (ABSSettings.isShowToolbarText()) {
					btnModify.setABSText();
				}
			} else {
				btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Modify.gif"));
				btnModify.setText(resButtons.getString("btnModify"));
				btnModify.setToolTipText(resButtons.getString("btnModify_ToolTipText"));
				if (ABSSettings.isShowToolbarText()) {
					btnModify.setABSText();
				}
			}
		}
		
		// Container stickers need exactly one selected note and a workstation that prints
		// container stickers.
		if(btnContainerSticker != null){
			btnContainerSticker.setEnabled((selectedRows != null) && (selectedRows.size() == 1) && 
					(ABSSettings.getWorkstationSettings().isPrintContainerSticker()));
		}
		refreshbtnAssignToRouteControl();		

		if (btnViewClientDeliveryNotes != null) {
			btnViewClientDeliveryNotes.setEnabled((selectedRows != null) && (selectedRows.size() >= 1) && onlyOriginResidential);
		}

		if (btnReExportDeliveryNotes != null) {
			btnReExportDeliveryNotes.setEnabled(areRowsSelectedForReExportDeliveryNotes() && fullAccess);
		}

		btnEmailDN.setEnabled(sendByEmail);
		// The proof-of-delivery buttons exist only with OMDINTERFACE. E-mail additionally needs
		// full access and the e-mail setting, while viewing needs only that every selected note
		// has a proof of delivery.
		if (hasOMDINTERFACE) {
			boolean hasPod = areRowsSelectedForProofOfDelivery();
			if(hasPODEmailSettingsPOD){
				btnProofOfDeliveryEmail.setEnabled(hasPod && fullAccess);
			}
			btnProofOfDeliveryView.setEnabled(hasPod);
		}
		
		// The user-instruction button needs rows in the grid and one customer across the selection
		// who has instructions. getSelectedCustomer returns null when the selection mixes
		// customers.
		boolean gridFilled = tableModel.getRowCount() != 0;
		// manually manage my user instructions button 
		if (btnUserInstruction != null) {
			btnUserInstruction.setEnabled(gridFilled && btnUserInstruction.hasUserInstruction(getSelectedCustomer()));
		}

	}

	/**
	 * Decides whether a note opens read-only. For origin 6 it is editable only in status 10 or 20
	 * with ORDEREDQTYEDITABLE on. For other origins a cleanroom batch is always read-only, and
	 * otherwise status 10 or 20 is editable. Examples: origin 0 in status 30 opens as view, and
	 * origin 6 in status 20 without the setting also opens as view.
	 */
	private boolean isViewNote(DTOPackingNote pn) {
		if (pn.getOrigin() == 6) {
			if ((pn.getStatusCode().equals("10") || pn.getStatusCode().equals("20"))
					&& settingOrderedQtyEditable) {
				return false;
			} else {
				return true;
			}
		} else {
			if (pn.isCleanroomBatch()) {
				return true;
			}
			if (pn.getStatusCode().equals("10") || 
					pn.getStatusCode().equals("20")) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * True only when every selected note is in status 10 or 20 and none has origin 6 or 13. An
	 * empty selection gives false.
	 */
	public boolean areRowsSelectedForProcess() {
		if (selectedRows.size() <= 0) {
			return false;
		}

		for (Iterator it = selectedRows.iterator(); it.hasNext();) {
			DTOPackingNote pn = (DTOPackingNote) it.next();

			if (   !pn.getStatusCode().equals("10") 
			    && !pn.getStatusCode().equals("20")) {
				return false;
			}
			
			if (   (pn.getOrigin() == 6)
			    || (pn.getOrigin() == 13) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Without point of sale only status 10 notes can be cancelled; with it, status 10 and 20 notes
	 * can. Origins 6, 11, 12 and 13 never can. Example: an origin 0 note in status 20 can be
	 * cancelled only when usePointOfSale is true. An empty selection gives false.
	 */
	public boolean areRowsSelectedForCancel() {
		if (selectedRows.size() <= 0) {
			return false;
		}

		for (Iterator it = selectedRows.iterator(); it.hasNext();) {
			DTOPackingNote pn = (DTOPackingNote) it.next();

			if (!pn.getStatusCode().equals("10") && !usePointOfSale) {
				return false;
			}

			if (usePointOfSale
					&& (!pn.getStatusCode().equals("20") && !pn.getStatusCode().equals("10"))) {
				return false;
			}
			
			if (   (pn.getOrigin() == 6) 
				|| (pn.getOrigin() == 13) ) {
				return false;
			}
			
			if(pn.getOrigin() == 11
			    || pn.getOrigin() == 12){
				return false;
			}
		}
		return true;
	}

	public boolean areRowsSelectedForReprint() {

		if (selectedRows.size() <= 0) {
			return false;
		}

		// Reprint is not allowed for cancelled notes and only for notes
		// that have the same status
		Iterator it = selectedRows.iterator();

		// The first note sets the status that every other note must match. origin holds the
		// previous note's origin, not the first note's, for the status 20 check.
		String status = "";
	    int origin = -1;

		while (it.hasNext()) {
			DTOPackingNote pn = (DTOPackingNote) it.next();

			if (pn.getStatusCode().equals("40")) {
				return false;
			}
			
			if (status.equals("")) {
				status = pn.getStatusCode();
			}
			if (!pn.getStatusCode().equals(status)) {
				return false;
			}
			
			if(origin == -1) {
				origin = pn.getOrigin();
			}
			
			// Traced with status 20, no point of sale and origins [2, 2, 0]: the third note
			// compares origin 0 with the previous origin 2 and the reprint is refused.
			if(status.equals("20") && !usePointOfSale && (pn.getOrigin() != origin) && 
			   (pn.getOrigin() == 2 || origin == 2)) {
				// Without point of sale, notes in progress of origin 2 can't be mixed with other origins
				return false;
			}
			
			origin = pn.getOrigin();

			// Origin 6 notes in status 30 are never reprinted from here.
			if (pn.getOrigin() == 6 && pn.getStatusCode().equals("30")) {
				return false;
			}

		}
		return true;
	}
	
	/**
	 * True only when every selected note has status 30 and none has origin 13. An empty selection
	 * gives false.
	 */
	public boolean areRowsSelectedForReExportDeliveryNotes() {
		if (selectedRows.size() <= 0) {
			return false;
		}
		for (Iterator it = selectedRows.iterator(); it.hasNext();) {
			DTOPackingNote pn = (DTOPackingNote) it.next();

			if (   !pn.getStatusCode().equals("30")
			    || (pn.getOrigin() == 13) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True only when every selected note carries a proof of delivery. An empty selection gives
	 * false.
	 */
	private boolean areRowsSelectedForProofOfDelivery() {
		if (selectedRows.size() <= 0) {
			return false;
		}
		
		DTOPackingNote pn = null;
		for (Iterator it = selectedRows.iterator(); it.hasNext();) {
			pn = (DTOPackingNote) it.next();
		    if (!pn.isProofOfDelivery()) {
		        return false;
		    }
		}
		return true;
	}
	
	protected boolean isRouteControlSelected() {
		return (routeControl != null);
	}

	/**
	 * The superclass toolbar refresh would not cover the buttons built here, so they are
	 * recomputed straight after it.
	 */
	@Override
	protected void refreshToolbar() {
		super.refreshToolbar();
		refreshButtons();
	}

	/**
	 * Each call makes a new dialog on the shared table model. The field keeps the latest one so
	 * that actionDestroy can release it.
	 */
	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		
		deliveryNoteDlg = new DeliveryNoteDialog(getAccessLevel(), tableModel);
		return deliveryNoteDlg;
	}

	@Override
	public void deleteRecord(long id) throws Exception {
		// Notes are not deleted from this table
	}

	/**
	 * Changes only column 64, and only on tab 3, where it shows the salesNote property. Every
	 * other column and tab keeps the model's default property.
	 */
	protected IABSTableModel initTableModel() {
		return new PackingDeliveryNotesTableModel() {
			public String getColumnProperty(int col) {
				if (col == 64 && tabNr == 3) {
					return "salesNote";
				}
				return super.getColumnProperty(col);
			}

		};
	}

	/**
	 * Initial visible columns in display order. Each TableColumn takes a model index and a width,
	 * so model columns 5 to 7 appear before 2 to 4, and 25 comes last.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 75));
		tcm.addColumn(new TableColumn(1,80));
		tcm.addColumn(new TableColumn(5,80));
		tcm.addColumn(new TableColumn(6,80));
		tcm.addColumn(new TableColumn(7,80));
		tcm.addColumn(new TableColumn(2,80));
		tcm.addColumn(new TableColumn(3,80));
		tcm.addColumn(new TableColumn(4,80));
		tcm.addColumn(new TableColumn(25,80));
		return tcm;
	}
	
	// Remembers the selection criteria and visible columns;
	// returns true if both are unchanged since the previous call
	private boolean isSameCollection(SelectionCriteria sc)
	{
		// A null snapshot or any difference resets saveSC, copies the conditions of sc into it and
		// stores the current column specification, then returns false. Only a call made with the
		// same criteria and columns as the previous call returns true.
		if (saveSC == null || saveVisibleColumns == null || !saveSC.equals(sc) ||
				!saveVisibleColumns.equals(table.getVisibleColumnsSpecification())) {
			if (saveSC == null) {
			   saveSC = new SelectionCriteria();
			}
			saveSC.resetConditions();
			saveSC.concatWithSC(sc);
			saveVisibleColumns = table.getVisibleColumnsSpecification();
			return false;
		}
		return true; 
	}

	@SuppressWarnings("unchecked")
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		if(getParentPresentationObject() == null){
			return null;
		}
		if (tabNr == 1) {
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getExtendedSelectionCriteriaPerAll(sc);
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getSelectionCriteriaForSalesNote(sc, false);
		} else if (tabNr == 2) {
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getExtendedSelectionCriteriaPerCustomer(sc);
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getSelectionCriteriaForSalesNote(sc, false);
		} else if (tabNr == 3) {
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getExtendedSelectionCriteriaPerAll(sc);
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getSelectionCriteriaForSalesNote(sc, true);
		} else if (tabNr == 4) {
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getExtendedSelectionCriteriaPerCustomer(sc);
			sc = ((JMaintainDeliveryNotes) getParentPresentationObject()).getSelectionCriteriaForSalesNote(sc, true);
		}
		
		if (sc != null) {
			if(getParentPresentationObject() instanceof JMaintainDeliveryNotes) {
				//Limit the history depending on the workstation setting
				if(ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() < 3) {
					Date refDate = new Date(Calendar.getInstance().getTime().getTime());
					if(ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() == 2) {
						refDate = ABSUtil.getDatePlusDays(refDate, -7);
					}
					sc.addCondition("filterForHistoryConsult", 4, refDate, 9);
				}
			}
		}
		
		if (sc == null) {
			remoteDataContainer = null;
			btnLoadMore.setEnabled(false);
			btnLoadAll.setEnabled(false);
			return null;
		}
		return ProxyAppServer.getInstance().getDeliveryMgr().getDetailsAllPackingAndDeliveryNotes(sc);
	}
	
	/**
	 * Linear search over all data-model columns, including hidden ones, by header text. A null
	 * header compares as an empty string, and the result is null when no header matches.
	 */
	protected TableColumn getTableColumn(String strHeaderColumn) {
		TableColumn tc = null;
		TableColumn[] dataModelColumns = table.getDataModelColumns();
		for (int i = 0; i < dataModelColumns.length; i++) {
			tc = dataModelColumns[i];
			String strValue = "";
			if(tc.getHeaderValue()!= null){
				strValue = tc.getHeaderValue().toString();				
			}
			if (strValue.equals(strHeaderColumn)) {
				return tc;
			}
		}
		return null;
	}
	
	@Override
	public void populate(SelectionCriteria sc) {
		if(res == null){

			res = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");
			
		}
		if(tabNr == 2){
			TableColumn[] dataModelColumns = table.getDataModelColumns();
			tc = getTableColumn(res.getString("showOnInvoiceAppendix"));		
			if (tc == null) {
				// Didn't find column, add it at the end
				tc = new TableColumn();	
				tableColumnModel.addColumn(tc);
				tc.setModelIndex(dataModelColumns.length - 1);			
			}
		}else {
			// remove column
			tc = getTableColumn(res.getString("showOnInvoiceAppendix"));
			if(tc != null){
				tableColumnModel.removeColumn(tc);
				tc.setModelIndex(-1);
			}
		}
		super.populate(sc);
	}

	/**
	 * Loads res and all settings first, because every optional button below depends on flags from
	 * loadSettings. It builds the buttons with their function-key bindings and returns them in
	 * toolbar order: reprint, process, cancel, assign, user instruction, then sticker, client
	 * notes and re-export when present, e-mail, and the proof-of-delivery buttons.
	 */
	protected ArrayList getButtonsToolBarSpecial() {
		res = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");
		loadSettings(); 
		btnReprintNote = new JABSButton(true);
		btnReprintNote.setText(res.getString("btnReprintNote_Text"));
		btnReprintNote.setToolTipText(res.getString("btnReprintNote_ToolTipText"));
		btnReprintNote.setTABTraverseable(false);
		btnReprintNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printinvoice.gif"));

		AbstractAction reprintAction = new AbstractAction("reprint") {
			
			public void actionPerformed(ActionEvent e) {
				actionReprintNote();
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes the key work anywhere in the window. The final true
		// argument makes it fire on key release.
		btnReprintNote.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true), "reprint");
		btnReprintNote.getActionMap().put(reprintAction.getValue(Action.NAME), reprintAction);

		btnReprintNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionReprintNote();
			}
		});

		btnProcessDeliveryNote = new JABSButton(true);
		btnProcessDeliveryNote.setText(res.getString("btnProcessDeliveryNote_Text"));
		btnProcessDeliveryNote.setToolTipText(res.getString("btnProcessDeliveryNote_ToolTipText"));
		btnProcessDeliveryNote.setTABTraverseable(false);
		btnProcessDeliveryNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));

		AbstractAction processAction = new AbstractAction("process") {
			public void actionPerformed(ActionEvent e) {
				actionProcessNote();
			}
		};

		btnProcessDeliveryNote.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), "process");
		btnProcessDeliveryNote.getActionMap().put(processAction.getValue(Action.NAME), processAction);

		btnProcessDeliveryNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionProcessNote();
			}
		});

		btnCancel = new JABSButton(true);
		btnCancel.setText(res.getString("btnCancelNote_Text"));
		btnCancel.setToolTipText(res.getString("btnCancelNote_ToolTipText"));
		btnCancel.setTABTraverseable(false);
		btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));

		AbstractAction cancelAction = new AbstractAction("cancel") {
			public void actionPerformed(ActionEvent e) {
				actionCancelNote();
			}
		};

		btnCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true), "cancel");
		btnCancel.getActionMap().put(cancelAction.getValue(Action.NAME), cancelAction);

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancelNote();
			}
		});

		btnAssignToRouteControl = new JABSButton(true);
		btnAssignToRouteControl.setText(res.getString("btnAssignToRouteControl"));
		btnAssignToRouteControl.setTABTraverseable(false);
		btnAssignToRouteControl.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveStop.gif"));

		AbstractAction assignToRouteAction = new AbstractAction("assignToRoute") {
			public void actionPerformed(ActionEvent e) {
				actionAssignToRoute();
			}
		};

		btnAssignToRouteControl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true), "assignToRoute");
		btnAssignToRouteControl.getActionMap().put(cancelAction.getValue(Action.NAME), assignToRouteAction);

		btnAssignToRouteControl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAssignToRoute();
			}
		});
		
		// Container stickers are offered only for these customer codes, and the button starts
		// disabled on workstations that do not print container stickers.
		if(isCustomerNAF || isCustomerBDE || isCustomerBNL || isCustomerJWR || isCustomerSMG){
			
			btnContainerSticker = new JABSButton(true);
			btnContainerSticker.setText("F6 " + res.getString("btnContainerSticker"));
			btnContainerSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
			AbstractAction actionContainerSticker = new AbstractAction("containerSticker") {
	            public void actionPerformed(ActionEvent e) {
	        	    actionContainerSticker();
	            }
			};
			
			linkActionToButton(actionContainerSticker, btnContainerSticker, 
					  KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));
			
			if (!ABSSettings.getWorkstationSettings().isPrintContainerSticker()){
				btnContainerSticker.setEnabled(false);
			}
		}
		if(hasRESIDENTDELNOTE) {
			btnViewClientDeliveryNotes = new JABSButton(true);
			btnViewClientDeliveryNotes.setText(res.getString("btnViewClientDeliveryNotes"));
			
			AbstractAction actionReExportDeliveryNotes = new AbstractAction("ViewClientDeliveryNotes") {
				public void actionPerformed(ActionEvent e) {
					openClientDeliveryNotesDialog();
				}
			};

			btnViewClientDeliveryNotes.addActionListener(actionReExportDeliveryNotes);
		}
		
		if (hasExportDelNoteInfo) {
			btnReExportDeliveryNotes = new JABSButton(true);
			btnReExportDeliveryNotes.setText("F11 " + res.getString("btnReExportDeliveryNotes"));
			
			AbstractAction actionReExportDeliveryNotes = new AbstractAction("ReExportDeliveryNotes") {
				public void actionPerformed(ActionEvent e) {
					actionReExportDeliveryNotes();
				}
			};

			linkActionToButton(actionReExportDeliveryNotes, btnReExportDeliveryNotes, 
					  KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true));
		}
		
		// Inside OMDINTERFACE the e-mail button needs the single matching e-mail setting, while
		// the view button is always created.
		if(hasOMDINTERFACE){
			if(hasPODEmailSettingsPOD){
				btnProofOfDeliveryEmail = new JABSButton(true);
				btnProofOfDeliveryEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/emailinvoice.gif"));
				btnProofOfDeliveryEmail.setText("F4 "+res.getString("btnProofOfDeliveryEmail_Text"));
				btnProofOfDeliveryEmail.setToolTipText("F4 "+res.getString("btnProofOfDeliveryEmail_Text"));
				
				AbstractAction actionProofOfDeliveryEmail = new AbstractAction("emailProofOfDelivery") {
					public void actionPerformed(ActionEvent e) {
						actionProofOfDeliveryEmail();
					}
				};
	
				linkActionToButton(actionProofOfDeliveryEmail, btnProofOfDeliveryEmail, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true));
			}  
			
			btnProofOfDeliveryView = new JABSButton(true);
			btnProofOfDeliveryView.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
			btnProofOfDeliveryView.setText("F10 "+res.getString("btnProofOfDeliveryView_Text"));
			btnProofOfDeliveryView.setToolTipText("F10 "+res.getString("btnProofOfDeliveryView_Text"));
			
			AbstractAction actionProofOfDeliveryView = new AbstractAction("viewProofOfDelivery") {
				public void actionPerformed(ActionEvent e) {
					actionProofOfDeliveryView();
				}
			};

			linkActionToButton(actionProofOfDeliveryView, btnProofOfDeliveryView, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true));
		}

		btnUserInstruction = new JABSUserInstructionButton(this.getParentFrame(), "MaintainDeliveryNotes");
		actionUserInstruction = new UserInstructionAction();
		this.linkActionToButton(actionUserInstruction, btnUserInstruction, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK, true));   // linking to parent
		this.linkActionToTable(actionUserInstruction, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK, false));  // linking to this.table
		
		ArrayList listToolBar = new ArrayList();
		listToolBar.add(btnReprintNote);
		listToolBar.add(btnProcessDeliveryNote);
		listToolBar.add(btnCancel);
		listToolBar.add(btnAssignToRouteControl);
		listToolBar.add(btnUserInstruction);

		if(btnContainerSticker != null) {
			listToolBar.add(btnContainerSticker);
		}
		if( btnViewClientDeliveryNotes != null) {
			listToolBar.add(btnViewClientDeliveryNotes);
		}
        if (btnReExportDeliveryNotes != null) {
            listToolBar.add(btnReExportDeliveryNotes);
        }
        // The e-mail button is created for every configuration and is enabled only by
        // refreshButtons.
        btnEmailDN = new JABSButton(true);
		btnEmailDN.setText("F3 "+res.getString("btnEmailDN"));
		btnEmailDN.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/emailinvoice.gif"));
		AbstractAction actionEmailDeliveryNote = new AbstractAction("EmailDeliveryNote ") {
		    public void actionPerformed(ActionEvent e) {
		    	actionEmailDN();
		    }
		};

		linkActionToButton(actionEmailDeliveryNote, btnEmailDN, 
						   KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));
		listToolBar.add(btnEmailDN);
		if(hasOMDINTERFACE){
			if(hasPODEmailSettingsPOD){
				listToolBar.add(btnProofOfDeliveryEmail);
			}  
			listToolBar.add(btnProofOfDeliveryView);
		}
		
		return listToolBar;
	}
	
	/**
	 * Reloads each selected note from the server and sorts it into the notes to process, the notes
	 * to cancel or the skipped notes. For a single selection it checks the cut-off date, then asks
	 * whether to print and hands both lists to a ProcessThread. Notes with nothing to deliver
	 * trigger the once-per-run prompt controlled by firstShow.
	 */
	public void actionProcessNote() {

        boolean oneCustomer = true;
        boolean isCustomerSuppressPrintDelNote = false;
        boolean isCustomerPN = false;
        long prevID = -1;
		
		ABSArrayList<PackingNote> notesForProcess  = new ABSArrayList( ExceptionHandler.getErrorLog() );
        ABSArrayList<PackingNote> notesForProcessWithStatusCancel = new ABSArrayList( ExceptionHandler.getErrorLog() );
		Iterator it = selectedRows.iterator();
		boolean checkNoDeliverables = true;
		int optionNoDeliverables = -1;
		Status cancelStatus = null;
		
		try {
			// Status 40 of PN is given to notes the user chooses to cancel from the prompt. If it
			// cannot be read, the error dialog appears and those notes get a null status.
			cancelStatus = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "40");
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgError_getting_status"));
		}

		while(it.hasNext()){
			
			checkNoDeliverables = true;
			PackingNote pn = null;
			try {
				pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(((DTOPackingNote)it.next()).getID(), true);
				// A note has nothing to deliver when it has no containers and either its line list
				// is null or isPackingNoteEmpty reports it empty. Any container, or a line with an
				// amount, clears the flag.
				if ((pn.getAllPNContainers() == null || pn.getAllPNContainers().size() == 0) 
						&& pn.getAllPackingNoteLines() != null){
					if (!isPackingNoteEmpty(pn)) {
						checkNoDeliverables = false;
					}
				} else if ((pn.getAllPNContainers() != null && pn.getAllPNContainers().size() > 0)){
					checkNoDeliverables = false;
				}

				// Origin 14 notes with the CUSTOMERPACKINGNOTE module later add the
				// print-linked-notes checkbox to the confirmation.
				if(hasCustomerPackingNote && pn.getOrigin() == 14) {
					isCustomerPN = true;
				} 
				
				// With setting 2, notes that are linked to a negative delivery variation and have
				// no amount still to deliver skip the prompt and are processed.
				if (checkNoDeliverables 
					&& ((finalizeDNwithoutLines != 2) || !isNegativeDeliveryVariationLinkedToPN(pn.getID()) || packingNoteHasToBeDeliveredAmount(pn))){
					if(firstShow){
						Object[] options = null;
						// The button labels depend on the setting, and so does their index in
						// options, which the decoding below relies on.
						switch(finalizeDNwithoutLines){
							case 0 : 
								options = new Object[] {
									res.getString("lblPrint1"),
									res.getString("lblCancel_Note1"),
									res.getString("lblCancel_Print")};
							break;
							case 1 : 
								options = new Object[] {
									res.getString("lblCancel_Note1"),
									res.getString("lblCancel_Print")};
							    break;
							case 2 : 
								options = new Object[] {
									res.getString("lblCancel_Note1"),
									res.getString("lblCancel_Print")};
							    break;
						}
						JOptionPane pane = new JOptionPane(res.getString("msgNo_products"),
									JOptionPane.WARNING_MESSAGE,
									(finalizeDNwithoutLines == 0 ? 
											JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.OK_CANCEL_OPTION),
									null,
									options,
									options[0]);
						JDialog dialog = pane.createDialog(this, res.getString("titlePrint_Delivery_Note"));
						dialog.pack();
						dialog.setVisible(true);
						dialog.dispose();
						// Maps the clicked label back to its index. Closing the dialog gives a
						// value that matches no option and leaves -1.
						for(int i=0; i<options.length; i++){
							if(options[i].equals(pane.getValue())){
								optionNoDeliverables = i;
								break;
							}
						}
						firstShow = false;
					}
					// Decoding: with setting 0, index 0 processes, 1 cancels the note and 2 skips
					// it. With settings 1 or 2, index 0 cancels and 1 skips. -1 skips. Example:
					// with setting 1 and cancel-note chosen (index 0), the note gets status 40 and
					// joins the cancel list.
					if(optionNoDeliverables == -1){
						continue;
					}else if((finalizeDNwithoutLines == 0 && optionNoDeliverables == 2) ||
							 (finalizeDNwithoutLines != 0 && optionNoDeliverables == 1)){
						continue;
					}else{
					   if((finalizeDNwithoutLines == 0 && optionNoDeliverables == 1) ||
					   (finalizeDNwithoutLines != 0 && optionNoDeliverables == 0)){
						   pn.setStatus(cancelStatus);
	                       notesForProcessWithStatusCancel.add(pn);
						   continue;
					   }
					}
				}				
				notesForProcess.add(pn);
			} catch (ServerArchipelException e1) {
			}
			if (pn == null) {
				continue;
			}
			
			// only when a single note is selected
			if (selectedRows.size() == 1) {
				if (allowDeliveryBeforeCutOff > 0) {
					Date oldestCutoffDate = null;
					try {
						oldestCutoffDate = ABSUtil.fromLongToDate(
							ProxyAppServer.getInstance().getDeliveryMgr().getOldestCutoffDate(pn.getID()));
					} catch (Exception e1) {
						ExceptionHandler.handle(e1);
					} 
					if (allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null) {
						// Triggers when the note's delivery date is on or before that oldest
						// cut-off date.
						if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {
							if ((allowDeliveryBeforeCutOff == 1) && (!pn.getCustomer().isDirectInvDeliveries())) {
								int r = JOptionPane.showConfirmDialog(
										this,
										res.getString("msgCutOffDate") + " "
										+ ABSUtil.getABSDateFormatted(Locale.getDefault(),oldestCutoffDate) + ". "
										+ res.getString("msgContinue"), 
										res.getString("msgWarning"),
										JOptionPane.YES_NO_OPTION);
								if (r == JOptionPane.NO_OPTION) {
									return;
								} 
							} else if((allowDeliveryBeforeCutOff == 2) && (!pn.getCustomer().isDirectInvDeliveries())) {
								JOptionPane.showMessageDialog(
									this,
									res.getString("msgErrorCutOffDate") + " " 
									+ ABSUtil.getABSDateFormatted(Locale.getDefault(),oldestCutoffDate) + "!",
									res.getString("msgError"),
									JOptionPane.ERROR_MESSAGE);
								return;
							} else if (allowDeliveryBeforeCutOff == 3) {
									// Without direct inventory deliveries this is an error,
									// otherwise the user is asked to continue
									if (!pn.getCustomer().isDirectInvDeliveries()) {
										JOptionPane.showMessageDialog(
											this,
											res.getString("msgErrorCutOffDate") + " " 
											+ ABSUtil.getABSDateFormatted(Locale.getDefault(),oldestCutoffDate) + "!",
											res.getString("msgError"),
											JOptionPane.ERROR_MESSAGE);
										return;
									} else {
										int r = JOptionPane.showConfirmDialog(
												this,
												res.getString("msgCutOffDate") + " "
												+ ABSUtil.getABSDateFormatted(Locale.getDefault(),oldestCutoffDate) + ". "
												+ res.getString("msgContinue"), 
												res.getString("msgWarning"),
												JOptionPane.YES_NO_OPTION);
										if (r == JOptionPane.NO_OPTION) {
											return;
										} 
									}
							}
						}
					}
				}
			}
			// Tracks whether every processed note belongs to one customer, and remembers the first
			// customer's suppress-print flag. Skipped and cancelled notes never reach this point
			// because they continue earlier.
			if (prevID == -1) {
				prevID = pn.getCustomer().getID();
				isCustomerSuppressPrintDelNote = pn.getCustomer().isSuppressPrintDelNote();
			} else if (pn.getCustomer().getID() != prevID) {
				oneCustomer = false;
			}
		}	
		try {
			boolean print = false;
			boolean printLinkedNotes = false;
			int noOfColli = -1;
			// LST workstations that print container stickers, on tabs 1 and 2, use the sticker
			// dialog instead of the normal confirmation. It returns the number of colli, and
			// action 3 aborts while action 2 prints.
			if(isLST && 
					(ABSSettings.getWorkstationSettings().isPrintContainerSticker()) && 
					 ((tabNr == 1) || (tabNr == 2))){
				 String hlp = res.getString("Process")+ " " + (notesForProcess.size() + notesForProcessWithStatusCancel.size()) +" "+res.getString("notes") + " "
				 + res.getString("to_Deliverynote_");
				 SelectContainerStickerReportDlg dlgContainerSticker =
					 new SelectContainerStickerReportDlg(MainFrame.getInstance(), 1) {
					 protected boolean isFromMaintainDeliveryNote() {
						 return true;
					 }
				 };
				 dlgContainerSticker.setTitle(res.getString("Process_notes_in"));
				 dlgContainerSticker.setTextForAdditionalLabel(hlp);
				 dlgContainerSticker.pack();
				 dlgContainerSticker.setVisible(true);
				 noOfColli = dlgContainerSticker.getSelectedNoOfColi();
				 int action = dlgContainerSticker.getSelectedAction();			
				 dlgContainerSticker = null;
				 if (action == 3) {
					 noOfColli = -1;
					 firstShow = true;
					 return;  
				 }else if(action == 2){
					 print = true;
				 }
			}else{
				// The confirmation only appears when there are notes to process. If only cancelled
				// notes remain, processing starts without printing.
				if(notesForProcess.size() > 0){
				   JABSCheckBox cbPrintLinkedNotes = new JABSCheckBox(res.getString("lblPrintLinkedNotes"));
                   Object[] options = {res.getString("OK"), 
								       res.getString("OK_Print"),
								       res.getString("Cancel")};
				   // The no-button icon is set before the pane and dialog are built and restored
				   // right after, so only this dialog's middle button, OK and print, shows it.
				   UIManager.put("OptionPane.noButtonIcon", ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Okplus.gif"));
				   JOptionPane pane = new JOptionPane(res.getString("Process")
						   + " " + notesForProcess.size()  +" "+res.getString("notes") + " "
						   + res.getString("to_Deliverynote_"),
							JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null, options, options[0]);
				   JDialog dialog = pane.createDialog(this, res.getString("Process_notes_in"));
				   UIManager.put("OptionPane.noButtonIcon", ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));
				   if(isCustomerPN){
                      pane.add(cbPrintLinkedNotes);
				   }
                   if(oneCustomer){
                       // Assumes component 1 of the option pane is the button panel. Its second
                       // button, OK and print, is disabled for one customer that suppresses
                       // printing, or when the workstation's print-and-processing setting is 2.
                       // The linked-notes checkbox follows that state.
                       JPanel p2 = (JPanel)pane.getComponent(1);
                       p2.getComponent(1).setEnabled(!isCustomerSuppressPrintDelNote && ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() != 2);
					   if(isCustomerPN){
						 cbPrintLinkedNotes.setEnabled(p2.getComponent(1).isEnabled());
					   }
                   }
				   dialog.pack();
				   dialog.setVisible(true);
				   dialog.dispose();
				   // a closed dialog counts as cancel
				   if (pane.getValue() == null || pane.getValue().toString().equals(options[2])) {
					   firstShow = true;
					   return;
				   }
				   // OK and print sets print, plain OK clears it, and the linked-notes checkbox
				   // only counts when printing.
				   if (pane.getValue().toString().equals(options[1])) {
					   print = true;
				   }
				   if (pane.getValue().toString().equals(options[0])) {
					   print = false;
				   }
				   
				   if(print && cbPrintLinkedNotes.isSelected()){
					   printLinkedNotes = true;
				   }
				}
			}
			
			// When printing, the form configuration for DeliveryNote.rpt can replace the default
			// preview of true. Its copy count then replaces noOfColli, including any value chosen
			// in the sticker dialog.
			if(print){
				FormPrintConfiguration hasConfig = null;
				preview = true;
		    	hasConfig =  PrintingEngineManager.getInstance().hasPrintConfiguration("MaintainDeliveryNotes", "DeliveryNote.rpt", ABSSettings.getWorkstationSettings());
		        if(hasConfig != null){
		        	preview = hasConfig.isPreview();
		        	noOfColli = hasConfig.getNumberOfCopies();
		        }
			} 
			// Cancelled-status notes go to the server together with the others, and ProcessThread
			// keeps their status 40.
			new ProcessThread(notesForProcess.union(notesForProcessWithStatusCancel), print, noOfColli, preview, printLinkedNotes).start();
			firstShow = true;
		} catch (Exception e1) {
			ExceptionHandler.handle(e1);
		}
	}
	
	/**
	 * Daemon thread that reloads the notes, asks about last-note consignment notes and on-site
	 * inventory, then calls processDeliveryNotes on the server with a callback that feeds the
	 * progress dialog. It registers itself as the dialog's process listener. processFinished
	 * prints the processed notes on a further thread and updates the grid rows.
	 */
	private class ProcessThread extends PNThread{

		ArrayList notesToProcess;
		JGenerationProgress progressDlg;
		boolean print;
		int noOfColli;
		boolean preview;
		boolean printLinkedNotes;
		ArrayList printConsNoteForCancelled;
		ArrayList<ConsignmentNote> consNotesToBePrinted;
		boolean printOnlyConsignmentNotes = false;
        ProcessThread(ArrayList notes, boolean print, int noOfColli, boolean preview, boolean printLinkedNotes) throws RemoteException {
        	setDaemon(true);
            this.notesToProcess = notes;
            this.print = print;
            this.noOfColli = noOfColli;
            this.preview = preview;
            this.printLinkedNotes = printLinkedNotes;
		    // The progress dialog is shown from the constructor, on the calling thread, before
		    // start is called.
		    progressDlg = new JGenerationProgress(res.getString("titleProcess_delivery"), false, true, true);
		    progressDlg.setSize(850,300);
	        progressDlg.setVisible(true);	        
			progressDlg.addABSProcessListener(this);
        }
        
        public void run(){
           try{
        	   boolean onSiteInventory = false;

			   Iterator it = notesToProcess.iterator();
			   ArrayList corrections = null;
			   
			   ArrayList PNforConsignmentFound = new ArrayList();
			   ArrayList notes = new ArrayList();
			   while(it.hasNext()){
				   PackingNote pnToProcess = (PackingNote)it.next();
				   Status prevStatus = pnToProcess.getStatus();
				   // Each note is reloaded so that processing works on the server's current state.
				   // Only the status chosen beforehand is carried over.
				   PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pnToProcess.getID());
				   //Keep the cancel status set before processing unless the note is already processed
				   if(!"30".equals(pn.getStatus().getCode()) && "40".equals(prevStatus.getCode())){
					   pn.setStatus(prevStatus);
				   }
				   notes.add(pn);
			   }

			   it = notes.iterator();
			   while(it.hasNext()){
				   PackingNote pn = (PackingNote)it.next();
				   // Origin 3 notes are collected as corrections for the on-site inventory
				   // question.
				   if (pn.getOrigin() == 3){
					   if (corrections == null){
						   corrections = new ArrayList();
					   }
					   corrections.add(pn);
				   }
				   
				   try {
					   // Only origins 0 and 2 take part in the last-note consignment question.
					   if (pn.getOrigin() != 0 && pn.getOrigin() != 2) {
						   continue;
					   }
					   // The IDs of notes for which another uncompleted note was found, as
					   // strings, go along on later calls. When none remains, the user decides
					   // whether this note prints its consignment note; a yes also marks the run
					   // as printing only consignment notes.
					   if(!ProxyAppServer.getInstance().getDeliveryMgr().existOtherPNNotCompleted(pn.getID(), PNforConsignmentFound)){
						  int r = JOptionPane.showConfirmDialog(null,
								  res.getString("msgThis_is_the_last1") + pn.getCustomer().getNumber()
								+ res.getString("msgThis_is_the_last2") + pn.getDeliveryDate().toString()
								+ res.getString("msgThis_is_the_last3"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
						  if(r == JOptionPane.YES_OPTION){
			        		  pn.setPrintConsignmentNote(true);
			        		  printOnlyConsignmentNotes = true;
							  if(printConsNoteForCancelled == null){
								  printConsNoteForCancelled = new ArrayList();
							  }
								 printConsNoteForCancelled.add(pn);
						  }
					   }else{
					      PNforConsignmentFound.add(Long.valueOf(pn.getID()).toString());
					   }
				   } catch (Exception e) {
					   ExceptionHandler.handle(e);
				   } 
			   }
			   
			   // The inventory question needs the setting, at least one correction note, and the
			   // server confirming soil count products on them.
			   if (recordOnSiteInventory && corrections != null &&
			       ProxyAppServer.getInstance().getDeliveryMgr().havePackingnotesSoilCountProducts(corrections)){
				   int ret = JOptionPane.showConfirmDialog(null, res.getString("msgCorrectOnSiteInventory"),
						   res.getString("Question"), JOptionPane.YES_NO_OPTION);
				   if (ret == JOptionPane.YES_OPTION){
					   onSiteInventory = true;
				   }
			   }
			   // The callback object is named after this thread's hash code. A CallbackThread
			   // started with it and the dialog connects server progress to the dialog.
			   CallbackObject callbackObj = new CallbackObject("" + hashCode());
			   progressDlg.setCallbackObject(callbackObj);
			   CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			   callbackThread.start();
	           consNotesToBePrinted = ProxyAppServer.getInstance().getDeliveryMgr().processDeliveryNotes(progressDlg.getCallbackObject(),notes,
	        		   ABSSettings.getCurrentBusinessUnit().getPlant(), onSiteInventory, "MaintainDeliveryNotes");
	       } catch (ServerArchipelException ex) {                  
	             // A server failure closes the progress dialog and shows the error with a
	             // process-failed text.
	             progressDlg.dispose();
	             ExceptionHandler.handleWithDialog(ex, res.getString("msgFailed_to_process"));
	       }
	    }
        
        /**
         * Printing and the grid update run on a new thread, so this method returns right away and
         * hands the processed objects to the parent class.
         */
        public void processFinished(){
            	       
        	Thread processThread = new Thread(){                   
                public void run() {
                	
    				ArrayList processed = progressDlg.getProcessedObjects();
    		
		    		if (processed != null) {

		    			// LST container stickers are printed for processed notes other than
		    			// origins 2, 3, 11 and 12, and only when a positive colli count was
		    			// chosen.
		    			if(noOfColli > 0) {	
		    				ArrayList pnIDs = new ArrayList();
		    				Iterator it = processed.iterator();
		    				while(it.hasNext()) {
		    					PackingNoteVO pn = (PackingNoteVO) it.next();
		    					if (pn.getOrigin() == 3
		    						|| pn.getOrigin() == 2 
		    						|| pn.getOrigin() == 11
		    						|| pn.getOrigin() == 12) {
		    						continue;
		    					}		    				
		    					pnIDs.add(Long.valueOf(pn.getID()));					
		    				}

		    				if(noOfColli > 0 && pnIDs != null && pnIDs.size() > 0)
		    				{
		    					// print the report
		    					PrintASCIIContainerStickerLSTClient p = new PrintASCIIContainerStickerLSTClient();
		    					p.printStickersWithinThread(pnIDs,noOfColli);			
		    				}
		    			}    			

		    			// Sorting: origin 3 notes become correction tickets; origin 14 notes print
		    			// as delivery notes, together with their linked notes when requested;
		    			// origin 2 notes are left out; every other origin is a delivery note.
		    			ArrayList deliveryNotes = new ArrayList();
		    			ArrayList corrections = new ArrayList();
		    			Iterator it = processed.iterator();
		    			while(it.hasNext()){
		    				PackingNoteVO pn = (PackingNoteVO)it.next();
		    				
		    				if(pn.getOrigin() == 3){
		    					corrections.add(pn);
		    				}
		    		     else {
		    			    if(pn.getOrigin() == 14){
			    				try{
			    					if (printLinkedNotes){
										   deliveryNotes.addAll(ProxyAppServer.getInstance().getDeliveryMgr().getAllLinkedNotes(pn.getID()));
									}
			    					deliveryNotes.add(pn);
			    				}catch(Exception e){			    					
			    					ExceptionHandler.handle(e);
			    				}
		    					
		    				}else{
			    				if (pn.getOrigin() != 2) {
			    					deliveryNotes.add(pn);
			    				}
		    			    }
			    		}
		    			}
		    			
		    			if (print) {
		    				if (corrections.size() > 0) {                                
		    					actionPrintCorrectionTicket(corrections, false, preview);
		    				}			    	
		    				if (deliveryNotes.size() > 0) {
		                        int printOrderFormSetting = 0;
		                        boolean hasCommMethodOrder = false;
		                        
		    					// The order form is considered only on tabs 1 and 2, and only when
		    					// at least one customer of the notes has the order communication
		    					// method. Setting 1 asks the user, and 2 means print.
		    					if ((tabNr == 1) || (tabNr == 2)) {
		    						printOrderFormSetting = ABSSettings.getWorkstationSettings().getPrintOrderForm();
		    					}
		    					if (printOrderFormSetting != 0) {
		                            ArrayList customers = new ArrayList();
		                            Iterator it2 = deliveryNotes.iterator();
		                            while (it2.hasNext()) {
		                                PackingNoteVO dn = (PackingNoteVO) it2.next();
		                                customers.add(Long.valueOf(dn.getCustID()));
		                            }
		                            try {
		                                hasCommMethodOrder = ProxyAppServer.getInstance()
		                                        .getCustomerMgr().isCustomerCommMethodOrder(customers);
		                            } catch (Exception e) {
		                                ExceptionHandler.handle(e);
		                            }
		                        }
		                        if (!hasCommMethodOrder) {
		                            printOrderFormSetting = 0;
		                        }
		    					if (printOrderFormSetting == 1) {
		    						Object[] options = {
		    								res.getString("btnYes"),
		    								res.getString("btnNo")
		    						};
		    						int nRet = JOptionPane.showOptionDialog(null,
		    								res.getString("msgPrintOrderFormRpt"), 
		    								res.getString("msgQuestion"),
		    								JOptionPane.YES_NO_OPTION, 
		    								JOptionPane.QUESTION_MESSAGE,
		    								null, 
		    								options, 
		    								options[1]);            								
		    						// Closing the question dialog counts as no.
		    						if (nRet == JOptionPane.NO_OPTION || nRet == JOptionPane.CLOSED_OPTION) {
		    							printOrderFormSetting = 0;
		    						} else {
		    							printOrderFormSetting = 2;
		    						}
		    					}

		    			     actionPrintDeliveryNote(deliveryNotes, false, preview, (printOrderFormSetting == 2), false, false);
		    				}
		    			} 
	    				// Selected rows that were processed get status 30. They are replaced with
	    				// the processed object when the tab's printed-filter checkbox is on, and
	    				// removed otherwise. On tabs 3 and 4 they are always removed.
	    				int[] selected = table.getSelectedRows();
	    	    		for(int i=0; i<selected.length; i++){	    			
	    	    		    DTOPackingNote pn = (DTOPackingNote)tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));
	    	    		    if(pn != null && processed.contains(pn)){
	    	    		        pn.setStatusCode("30");
	    	    		    	try{ 
	    	    		        	if(
	    	    		    		   ((tabNr == 1) && ((JMaintainDeliveryNotes) getParentPresentationObject()).cbPrinted[0].isSelected())
	    	    		    		   || ((tabNr == 2) && ((JMaintainDeliveryNotes) getParentPresentationObject()).cbPrinted[1].isSelected())	    	    		    		   
		    		    		   ) {
	    	    		    		tableModel.updateObject(table.convertViewRowToModelRow(selected[i]), processed.get(processed.indexOf(pn)));
		    		    		} else {
	    	    		    	    tableModel.removeRow(table.convertViewRowToModelRow(selected[i]));
	    	    		    	}
	    	    		        }catch(Exception e){
	    	    		        	ExceptionHandler.handle(e);
	    	    		        }
	    	    		    }
	    	    		}
		    		}
	    			
	                // With bag transfer, the consignment notes returned by the server are printed.
	                // The default language is rebuilt first if it is null.
	                if(hasBagTransfer && consNotesToBePrinted != null && consNotesToBePrinted.size() > 0){
	                	
	                	if(languageDefault == null){
	            			languageDefault = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
	            			if(languageDefault == null || !languageDefault.isTranslateDescription()) {
	            				languageDefault = ABSSettings.getCurrentLanguage();
	            			}
	            			
	            			try {
	    						languageDefault = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(languageDefault.getID(), Language.class);
	    					} catch (Exception e) {
	    						ExceptionHandler.handle(e);
	    					}
	                	}
	                	
	            		PrintDeliveryNoteThread.printConsignmentNoteReport(languageDefault.getCode(),consNotesToBePrinted);
	           		}
	                // Consignment notes chosen for last notes print on their own when nothing was
	                // processed, or when only consignment notes were asked for without printing.
	                if((processed == null || processed.isEmpty() ||
	                	(!print && printOnlyConsignmentNotes)) && 
	                	printConsNoteForCancelled != null && 
	                	printConsNoteForCancelled.size() != 0){
	                	actionPrintConsignmentNote(printConsNoteForCancelled);
	                }
	    			refreshButtons();
	    			actionRefreshGrid();
                }
            };
            processThread.start();
            
            super.processFinished(progressDlg.getProcessedObjects(), !isCustomerBNL, PackingDeliveryNotesTable.this.getFormName());
        }
        
        public void processStarted(){
        	btnProcessDeliveryNote.setEnabled(false);
        }
    }

	/**
	 * Asks the server whether any selected note has delivery variations, and assumes yes if the
	 * check fails. The restore-variation checkbox is shown only in that case and starts ticked
	 * when DEFAULTVALRESTOREDELVAR is on. On OK a CancelThread cancels the notes with the chosen
	 * option.
	 */
	public void actionCancelNote() {
		try {
			boolean doPNsHaveDV = true;
			try {
				List<Long> pnIDs = selectedRows.stream().map(pn -> pn.getID()).collect(Collectors.toList());
				doPNsHaveDV = ProxyAppServer.getInstance().getDeliveryMgr().doPackingNotesHaveDeliveryVariations(pnIDs);
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "Error in calculating if packing notes have delivery variations!");
			}
			Object[] options = new Object[2];
			JABSCheckBox cbRestoreDV = new JABSCheckBox(res.getString("lblRestoreDV"));
			if (defaultValRestoreDelVar && doPNsHaveDV) {
				cbRestoreDV.setSelected(true);
			} else {
				cbRestoreDV.setSelected(false);
			}
			cbRestoreDV.setVisible(doPNsHaveDV);
			options[0] = res.getString("Cancel") + " " + selectedRows.size() + " " + res.getString("notes") + " ?";
			options[1] = cbRestoreDV;
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(
					getParent(), options, res.getString("Cancel_notes"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				return;
			}
			new CancelThread(cbRestoreDV.isSelected(), selectedRows).start();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Daemon thread that cancels notes on the server. The constructor shows the progress dialog
	 * and starts the callback relay before start is called. processFinished marks the processed
	 * rows as status 40 and keeps or removes them according to the tab's cancelled-filter
	 * checkbox.
	 */
	private class CancelThread extends Thread implements ABSProcessListener {

		JGenerationProgress progressDlg;
		boolean restoreDV;
		/**
		 * The list passed in, which is either the panel's selectedRows at click time or a one-note
		 * list from DeliveryNoteDialog.
		 */
		ArrayList<DTOPackingNote> selectedRows;

		CancelThread(boolean restoreDV, ArrayList<DTOPackingNote> selectedRows) throws RemoteException {
			setDaemon(true);
			this.restoreDV = restoreDV;
			this.selectedRows = selectedRows;
			progressDlg = new JGenerationProgress(res.getString("titleCancel_notes"), false, true, true);
			progressDlg.setSize(600,300);
			progressDlg.setVisible(true);
			progressDlg.addABSProcessListener(this);
			CallbackObject callbackObj = new CallbackObject("" + hashCode());
			progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		public void run() {
			try {
				ProxyAppServer.getInstance().getDeliveryMgr().cancelPackingNotes(progressDlg.getCallbackObject(),
						selectedRows, restoreDV, "MaintainDeliveryNotes");
			} catch (Exception ex) {
				// A failure closes the progress dialog and shows the error with a cancel-failed
				// text.
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgFailed_to_cancel"));
			}
		}

		public void processFinished() {
			ArrayList processed = progressDlg.getProcessedObjects();
			if (processed != null) {
				int[] selected = table.getSelectedRows();
				for (int i = 0; i < selected.length; i++) {
					DTOPackingNote pn = null;
					Object pnObj = tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));
					// Grid rows may hold PackingNote objects. They are converted to DTOs before
					// being checked against the processed objects.
					if (pnObj instanceof PackingNote) {
						pn = DTOPackingNoteAssembler.createDTOPackingNote((PackingNote) pnObj,
								ABSSettings.getCurrentLanguage().getID());
					} else {
						pn = (DTOPackingNote) pnObj;
					}
					if (pn != null && processed.contains(pn)) {
						pn.setStatusCode("40");
						try {
							// Only tabs 1 and 2 have the cancelled filter, so on tabs 3 and 4 the
							// rows are always removed.
							if (((tabNr == 1) && ((JMaintainDeliveryNotes) getParentPresentationObject()).cbCancelled[0].isSelected())
									|| ((tabNr == 2) && ((JMaintainDeliveryNotes) getParentPresentationObject()).cbCancelled[1].isSelected())) {
								tableModel.updateObject(table.convertViewRowToModelRow(selected[i]), processed.get(processed.indexOf(pn)));
							} else {
								tableModel.removeRow(table.convertViewRowToModelRow(selected[i]));
							}
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
					}
				}
			}
			refreshButtons();
			actionRefreshGrid();
		}

		public void processStarted() {
			btnCancel.setEnabled(false);
		}
	}

	/**
	 * Splits the selection into consecutive runs so that correction tickets (origin 3) never share
	 * a run with other origins, then reprints each run on a background thread. Example: origins
	 * [0,1,3,3,0] give the runs [0,1], [3,3] and [0]. The iterator is taken before the thread
	 * starts, so a later refreshButtons, which makes a new list, does not affect it.
	 */
	public void actionReprintNote() {
		if (selectedRows != null && selectedRows.size() > 0) {
			final Iterator it = selectedRows.iterator();
			new Thread() {
				public void run() {
					
					int origin = -1;
					ArrayList selectedRowsPerOrigin = new ArrayList();
					while (it.hasNext()) {
						DTOPackingNote pn = (DTOPackingNote) it.next();
						if(origin == -1) {
							origin = pn.getOrigin();
						}
						
						if((pn.getOrigin() != origin) && 
						   (pn.getOrigin() == 3 || origin == 3)) {
							
							//Correction tickets are reprinted separately from other notes
							actionReprintNotePerOrigin(selectedRowsPerOrigin);
							selectedRowsPerOrigin = new ArrayList();
						}
						
						selectedRowsPerOrigin.add(pn); 
						
						origin = pn.getOrigin();
					}
					actionReprintNotePerOrigin(selectedRowsPerOrigin);
				}
			}.start();

		}
	}
	
	/**
	 * The first note decides the type and report for the whole run. Origin 3 uses correction
	 * tickets. Status 20 with point of sale uses delivery notes. A status other than 10, and
	 * either not 20 or origin 1 or 2, also uses delivery notes. Everything else uses packing
	 * notes. BUB uses AirplaneTag.rpt for delivery notes of origins other than 2.
	 */
	public void actionReprintNotePerOrigin(ArrayList selectedRows) {		
		if (selectedRows != null && selectedRows.size() > 0) {
			String type = "";
			boolean printDeliveryNotes = false;
			String reportSelectedName = reportName;
			DTOPackingNote pn = (DTOPackingNote)selectedRows.get(0);
			if (pn.getOrigin() == 3) {
				type = res.getString("correction_tickets");
				reportSelectedName = "CorrectionTicket.rpt";
			} else if (usePointOfSale && pn.getStatusCode().equals("20")) {
					type = res.getString("deliverynotes");
					printDeliveryNotes = true;
					if ((isCustomerBUB) && (pn.getOrigin() != 2)){
						reportSelectedName = "AirplaneTag.rpt";
					} else{
						reportSelectedName = "DeliveryNote.rpt";
					}
			} else if (!pn.getStatusCode().equals("10")
					&& (!pn.getStatusCode().equals("20")
							|| pn.getOrigin() == 2 || pn.getOrigin() == 1)) {
				type = res.getString("deliverynotes");
				printDeliveryNotes = true;
				if ((isCustomerBUB) && (pn.getOrigin() != 2)) {
					reportSelectedName = "AirplaneTag.rpt";
				} else {
					reportSelectedName = "DeliveryNote.rpt";
				}
			} else {
				type = res.getString("packingnotes");
			}
			// check if print order form must be printed only for tab 1 and 2
			int printOrderFormSetting = 0;
			boolean hasCommMethodOrder = false;
            int noOfColli = -1;
			if (printDeliveryNotes) {
                // LST workstations that print stickers, on tabs 1 and 2, choose a colli count. A
                // positive count prints LST stickers before the delivery notes.
                if(((tabNr == 1) || (tabNr == 2)) && isLST && 
                        (ABSSettings.getWorkstationSettings().isPrintContainerSticker())){
                   SelectContainerStickerReportDlg dlg = new SelectContainerStickerReportDlg(MainFrame.getInstance(), 1);
                    dlg.setVisible(true);
                    noOfColli = dlg.getSelectedNoOfColi();
                } 			
                printOrderFormSetting = ((tabNr == 1) || (tabNr == 2)) ?
						ABSSettings.getWorkstationSettings().getPrintOrderForm() : 0;
						
				if (printOrderFormSetting != 0) {
					ArrayList customers = new ArrayList();
					Iterator it = selectedRows.iterator();
					while (it.hasNext()) {
						DTOPackingNote dn = (DTOPackingNote) it.next();
						// A negative customer ID on the DTO is filled in from the server copy of
						// the note before the order-method check. Load failures are only logged.
						if(dn.getCustomerID()<0){
							try{
								PackingNote pnFromDb=ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(dn.getID());
								dn.setCustomerID(pnFromDb.getCustomer().getID());
							}
							catch(Exception e){
				            	ExceptionHandler.handleWithLogOnly(e,"");
							}							
						}
						customers.add(Long.valueOf(dn.getCustomerID()));
					}
					try {
						hasCommMethodOrder = ProxyAppServer.getInstance()
								.getCustomerMgr().isCustomerCommMethodOrder(
										customers);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				if (!hasCommMethodOrder) {
					printOrderFormSetting = 0;
				}
				if (printOrderFormSetting == 1) {
					Object[] options = { res.getString("btnYes"),
							res.getString("btnNo") };
					int nRet = JOptionPane.showOptionDialog(this, res
							.getString("msgPrintOrderFormRpt"), res
							.getString("msgQuestion"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options,
							options[1]);
					if (nRet == JOptionPane.NO_OPTION
							|| nRet == JOptionPane.CLOSED_OPTION) {
						printOrderFormSetting = 0;
					} else {
						printOrderFormSetting = 2;
					}
				}
			}
			int objIndex = 5;
			Object[] options = new Object[objIndex];
			JABSCheckBox cbMentionReprint = new JABSCheckBox(res.getString("lblMentionReprint"));
			JABSCheckBox cbPreview = new JABSCheckBox(res.getString("lblPreviewBeforePrint"));
			JABSCheckBox cbExcludeSuppressedNotes = new JABSCheckBox(res
					.getString("cbExcludeSuppress"));
			JABSCheckBox cbPrintConsignmentNotes = new JABSCheckBox(res
					.getString("cbPrintConsignment"));

			// Preview is forced off when order forms print for several notes. Otherwise the
			// checkbox starts from the preview flag in the print configuration of the chosen
			// report.
			if (printOrderFormSetting == 2 && selectedRows.size() > 1) {
				cbPreview.setSelected(false);
				cbPreview.setEnabled(false);
			} else {
				// always check if a preview is needed for this report
				// as condition to enable this checkbox
				FormPrintConfiguration fpc = PrintingEngineManager
						.getInstance().hasPrintConfiguration(getFormName(),
								reportSelectedName,
								ABSSettings.getWorkstationSettings());
				if (fpc != null) {
					cbPreview.setSelected(fpc.isPreview());
				} else {
					cbPreview.setSelected(false);
				}
			}
			int idx = 0;
			options[idx++] = res.getString("Reprint") + " "
					+ selectedRows.size() + " " + type + " ?";
			options[idx++] = cbMentionReprint;
			options[idx++] = cbPreview;
			options[idx++] = cbExcludeSuppressedNotes;
			// Excluding suppressed notes and printing consignment notes are offered only on tabs 1
			// and 2, and are unticked on tabs 3 and 4.
			cbExcludeSuppressedNotes.setEnabled(((tabNr == 1) || (tabNr == 2)));
			if ((tabNr == 3) || (tabNr == 4)) {
				cbExcludeSuppressedNotes.setSelected(false);
			}
			options[idx++] = cbPrintConsignmentNotes;
			cbPrintConsignmentNotes.setEnabled(((tabNr == 1) || (tabNr == 2)));
			if ((tabNr == 3) || (tabNr == 4)) {
				cbPrintConsignmentNotes.setSelected(false);
			}
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(
					getParent(), options, res.getString("Reprint_notes"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				return;
			}
			// The branches repeat the report choice made above for the first note. Packing notes
			// go through preparePackingNotesListForPrint.
			if (printDeliveryNotes && usePointOfSale) {
				if (noOfColli > 0) {
					printLSTStickers(selectedRows, noOfColli);
				}
				actionPrintDeliveryNote(selectedRows, cbMentionReprint.isSelected(),
						cbPreview.isSelected(), (printOrderFormSetting == 2),
						cbExcludeSuppressedNotes.isSelected(), true, cbPrintConsignmentNotes.isSelected());
			} else if (pn.getOrigin() == 3) {
				actionPrintCorrectionTicket(selectedRows, cbMentionReprint.isSelected(),
						cbPreview.isSelected());
			} else if (!pn.getStatusCode().equals("10")
					&& (!pn.getStatusCode().equals("20")
							|| pn.getOrigin() == 2 || pn.getOrigin() == 1)) {
				if (noOfColli > 0) {
					printLSTStickers(selectedRows, noOfColli);
				}
				actionPrintDeliveryNote(selectedRows, cbMentionReprint.isSelected(),
						cbPreview.isSelected(), (printOrderFormSetting == 2),
						cbExcludeSuppressedNotes.isSelected(), true, cbPrintConsignmentNotes.isSelected());
			} else {
				preparePackingNotesListForPrint(selectedRows, cbMentionReprint.isSelected(), 
						cbPreview.isSelected(), cbExcludeSuppressedNotes.isSelected());
			}
		}
	}

	/**
	 * Does nothing for a non-positive count or on tabs 3 and 4. Otherwise it sends all note IDs to
	 * the LST sticker printer.
	 */
	private void printLSTStickers(ArrayList selectedRows, int noOfColli) {
		
		if (noOfColli <= 0) {
			return;
		}
		if ((tabNr == 3) || (tabNr == 4)) {
			return;
		}

		ArrayList pnIDs = new ArrayList();
		Iterator it = selectedRows.iterator();
		while (it.hasNext()) {
			pnIDs.add(Long.valueOf(((DTOPackingNote) it.next()).getID()));
		}	
		// print the report
		PrintASCIIContainerStickerLSTClient p = new PrintASCIIContainerStickerLSTClient();
		p.printStickersWithinThread(pnIDs,noOfColli);
	}
	
	/**
	 * Public entry that prints the current selection.
	 */
	public void preparePackingNotesListForPrint(boolean mentionReprint, boolean preview, boolean excludeSuppressedNotes){
		preparePackingNotesListForPrint(selectedRows, mentionReprint, preview, excludeSuppressedNotes);
	}

	/**
	 * Three paths. With the load optimizer, unless LLG also has bag tags, notes are split between
	 * the packing note report and OptimizedLoadPackingDoc.rpt. LLG with bag tags prints the notes'
	 * bag tags. Every other case sends all notes to the packing note report. In the first and last
	 * paths each note is reloaded and marked with whether it has put-up lines.
	 */
	private void preparePackingNotesListForPrint(ArrayList selectedRows, boolean mentionReprint, boolean preview, boolean excludeSuppressedNotes){
		 try{ 
			Iterator it = selectedRows.iterator();
			ArrayList<PackingNote> packingNoteReportList = new ArrayList<PackingNote>();
			ArrayList<PackingNote> OptimizedLoadDocReportList = new ArrayList<PackingNote>();
			if(hasLoadOptimizer && (!isCustomerLLG || !hasBagTags)){
				while(it.hasNext()){
					PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(((DTOPackingNote)it.next()).getID(),true);
					pn.setHasLinesWithPutUp(ProxyAppServer.getInstance().getDeliveryMgr().hasLinesWithPutup(pn.getID()));
					// Origins 11 and 12, and customers without auto load packing or without load
					// optimizer document setting 1, use the plain report. For the rest the first
					// line's product decides: max cart quantity 0 or packing group 0 means plain,
					// otherwise optimized. A note with a null line list goes to neither report.
					if((pn.getOrigin() != 11) && (pn.getOrigin() != 12) &&
                            (pn.getCustomer().isAutoLoadPacking() && pn.getCustomer().getPrintLoadOptimizerDocument() == 1)){
						if(pn.getAllPackingNoteLines() != null){
						   PackingNoteLine pnl = pn.getAllPackingNoteLines().get(0);
						   if(pnl.getProduct().getMaxCartQty() == 0 || pnl.getProduct().getPackingGroup() == 0){
							   packingNoteReportList.add(pn);  
						   }else{
						     OptimizedLoadDocReportList.add(pn);
						   }
					    }
				    }else{
				      packingNoteReportList.add(pn);
			    	}
			    }
				actionPrintPackingNote(packingNoteReportList, mentionReprint, preview, excludeSuppressedNotes);
		        actionPrintOptimizedLoadPackingDocReport(OptimizedLoadDocReportList, mentionReprint, preview, excludeSuppressedNotes);
		    }else if(isCustomerLLG && hasBagTags){
		    	ArrayList packingNoteIDs = new ArrayList(selectedRows.size());
		    	while(it.hasNext()){
		    		packingNoteIDs.add(Long.valueOf(((DTOPackingNote)it.next()).getID()));
		    	}
		    	
		    	ArrayList bagTags = ProxyAppServer.getInstance().getDeliveryMgr().getBagTagsForPackingNotes(packingNoteIDs,false);
		    	actionPrintBagTag(bagTags, preview);
		    	
		    }else{
		    	while(it.hasNext()){
		    		PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(((DTOPackingNote)it.next()).getID());
		    		pn.setHasLinesWithPutUp(ProxyAppServer.getInstance().getDeliveryMgr().hasLinesWithPutup(pn.getID()));
		    		packingNoteReportList.add(pn);  
		    	}
		    	actionPrintPackingNote(packingNoteReportList, mentionReprint, preview, excludeSuppressedNotes);
		    }
		 }catch(Exception e){
			 ExceptionHandler.handle(e);
		 }
	}
		
    /**
     * Does nothing for an empty list. Each note with put-up lines or containers becomes one
     * parameter: its note number, its sequence within its department and that department's total.
     * BNL and BDE wiper notes print as wiper stickers instead. When nothing is left to print, a
     * warning replaces the report.
     */
    public void actionPrintPackingNote(ArrayList<PackingNote> packNotes, boolean mentionReprint, boolean preview, boolean excludeSuppressedNotes) {	
    	if(packNotes.size() == 0) {
    		return;
    	}
	    try{
	    	ReportEngineNew ren = new ReportEngineNew(reportName);
	        setPrintConfig(ren);

	        ArrayList wiperNotes = null;
	        
			ArrayList parameters = new ArrayList();
			ReportParam rp = null;
			boolean atLeastOne = false;
			Iterator<PackingNote> it = packNotes.iterator();   
			
			//Group by department per report
			HashMap<Long,Integer> noteTotalPerDepartment = calculateSequencePerDepartment(packNotes);
			long departmentID = 0;
			
			while(it.hasNext()) {
			    PackingNote pn = it.next();
			    // A note without a department reuses the previous note's department ID, just as
			    // calculateSequencePerDepartment does.
			    if(pn.getDepartment() != null){
			    	departmentID = pn.getDepartment().getID();
			    }
			    // Notes without containers or department are reloaded through the garment manager,
			    // and the sequence and put-up flag are copied over from the old object.
			    if(pn.getAllPNContainers() == null || pn.getDepartment() == null){
			    	int sequence = pn.getNoOfInvoiceHeaderIds();
			    	boolean hasLinesWithPutUp = pn.isHasLinesWithPutUp();
			    	pn=(PackingNote) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(pn.getID(), PackingNote.class);
			    	pn.setNoOfInvoiceHeaderIds(sequence);
			    	pn.setHasLinesWithPutUp(hasLinesWithPutUp);
			    }
			    if(pn.isHasLinesWithPutUp() || (pn.getAllPNContainers() != null && pn.getAllPNContainers().size() > 0)) {
				if ((pn.getOrigin() != 11)  
				     && (pn.getOrigin() != 12) && (isWiperNote(pn.getID()))){
					if (wiperNotes == null){
						wiperNotes = new ArrayList();
					}
					
				    if (!(wiperNotes.contains(pn.getID()))){
				    	wiperNotes.add(Long.valueOf(pn.getID()));
				    }
				} else{
					rp = new ReportParam(pn.getNoteNumber());

					//Add also sequence number by department
					int intSequence = pn.getNoOfInvoiceHeaderIds();
					rp.setNumber1Value(intSequence);
					
					// Total notes of this department in the list. Three notes of one department
					// give the pairs 1/3, 2/3 and 3/3.
					intSequence = noteTotalPerDepartment.get(departmentID);
					rp.setNumber2Value(intSequence);
			    // The suppression check comes after the parameter is built, so a skipped note
			    // keeps its place in the department numbering.
			    if(excludeSuppressedNotes && pn.getCustomer().isSuppressPrintDelNote()) {
					   continue;
				   }
				   parameters.add(rp);
				   atLeastOne = true;  
			    }
		    }
        }
	        if(wiperNotes != null && wiperNotes.size()>0){
	        	PrintWiperSticker pws= new PrintWiperSticker();
	        	pws.printStickers(wiperNotes, true);
	        } 

	        ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "false");
	        ren.setParameter("{?REPRINT}",String.valueOf(mentionReprint));
	        if (atLeastOne) {
		        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
	            ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
	            
               Language language = null;
               if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
            	 language = ABSSettings.getCurrentLanguage();
               } else {
            	 language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
               }
               language = (Language)ProxyAppServer.getInstance().getCustomerMgr().
            	genericLoad(language.getID(), Language.class);
               ren.setParameter("{?PARAM_LANGUAGECODE}",language.getCode());
	            
	            if (preview) {
	            	PrintingEngineManager.getInstance().printPreview(ren);
	            } else {
	            	PrintingEngineManager.getInstance().print(ren);
	            }
	        } else {
	        	javax.swing.JOptionPane.showMessageDialog(this.getParentFrame(),res.getString("NoPNPrinted"), res.getString("msgWarning") , javax.swing.JOptionPane.WARNING_MESSAGE);
	        }
	     }catch(Exception e) {
	    	 ExceptionHandler.handle(e);
	     }
	}
    
    /**
     * Numbers notes per department in list order, stores each number on its note and returns a map
     * from department ID to count. A note without a department counts under the last department
     * seen, or 0 before any. Example: departments [5,5,9,none,5] give sequences 1,2,1,2,3 and the
     * map {5:3, 9:2}.
     */
    private HashMap<Long,Integer> calculateSequencePerDepartment(ArrayList notes) {
		HashMap<Long,Integer> map = new HashMap<Long,Integer>();
    	
		PackingNote pn = null;
		int prio = 0;
		long departmentID = 0;
		for(int i=0;i<notes.size();i++) {
			pn = (PackingNote)notes.get(i);
			
			if(pn.getDepartment() != null)
			{
				departmentID = pn.getDepartment().getID();
			}
			
			if(map.get(departmentID) != null) {
				prio = map.get(departmentID).intValue();
				prio++;
				pn.setNoOfInvoiceHeaderIds(prio);
				map.put(departmentID, prio);
			} else {
				map.put(departmentID, 1);
				pn.setNoOfInvoiceHeaderIds(1);
			}
		}

   	 return map;
   }
    
	/**
	 * Like actionPrintPackingNote, but only notes with put-up lines count and no department
	 * sequence is added. The printer name is cleared and the copies set to 1 before setPrintConfig
	 * may override both.
	 */
	public void actionPrintOptimizedLoadPackingDocReport(ArrayList<PackingNote> packNotes, boolean mentionReprint, boolean preview, boolean excludeSuppressedNotes) {
	
		if(packNotes.size() == 0)
		   return;
			
	    try{

	       	ReportEngineNew ren = new ReportEngineNew("OptimizedLoadPackingDoc.rpt");
	    	ren.setPrinterName(null);
            ren.setNoOfCopies(1);
	    	setPrintConfig(ren);
	    	
	        ArrayList wiperNotes = null;
			ArrayList parameters = new ArrayList();
			ReportParam rp = null;
			boolean atLeastOne = false;
	    	Iterator<PackingNote> it = packNotes.iterator();    	
	    	while(it.hasNext()) {
			    PackingNote pn = it.next();
			    
		        if(pn.isHasLinesWithPutUp()) {
			
			             if (isWiperNote(pn.getID())){
					        if (wiperNotes == null){
						       wiperNotes = new ArrayList();
						    }
					             if (!(wiperNotes.contains(pn.getID()))){
						            wiperNotes.add(Long.valueOf(pn.getID()));
					             }
				         }else{
					            rp = new ReportParam(pn.getNoteNumber());
					   if(excludeSuppressedNotes && pn.getCustomer().isSuppressPrintDelNote()) {
						  continue;
					   }
					      parameters.add(rp);
					      atLeastOne = true;  
				        }
			  }
	      } 
	    	

	        if(wiperNotes != null && wiperNotes.size()>0){
	        	PrintWiperSticker pws= new PrintWiperSticker();
	        	pws.printStickers(wiperNotes, true);
	        } 

	        ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "false");
	        ren.setParameter("{?REPRINT}",String.valueOf(mentionReprint));
	        if (atLeastOne) {
		        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
	            ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
	            
               Language language = null;
               if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
            	 language = ABSSettings.getCurrentLanguage();
               } else {
            	 language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
               }
               language = (Language)ProxyAppServer.getInstance().getCustomerMgr().
            	genericLoad(language.getID(), Language.class);
               ren.setParameter("{?PARAM_LANGUAGECODE}",language.getCode());
	            
	            if (preview) {
	            	PrintingEngineManager.getInstance().printPreview(ren);
	            } else {
	            	PrintingEngineManager.getInstance().print(ren);
	            }
	        } else {
	        	javax.swing.JOptionPane.showMessageDialog(this.getParentFrame(),res.getString("NoPNPrinted"), res.getString("msgWarning") , javax.swing.JOptionPane.WARNING_MESSAGE);
	        }
	     }catch(Exception e) {
	    	 ExceptionHandler.handle(e);
	     }
	}

	/**
	 * Prints OrderForm.rpt for one note, and only when its customer has the order communication
	 * method. It fills in the stop, route stop and route from the server when they are missing,
	 * builds one parameter keyed by the customer ID, and limits the form to the note's own
	 * department and distribution point. The customer's language is used, falling back to the
	 * default language.
	 */
	private void printOrderFormReport(AbstractPrintBatch batch,
			PackingNote pn, boolean preview) {

		boolean hasCommMethodOrder = false;
        try {
            ArrayList customers = new ArrayList();
            customers.add(Long.valueOf(pn.getCustomer().getID()));
            hasCommMethodOrder = ProxyAppServer.getInstance()
                    .getCustomerMgr().isCustomerCommMethodOrder(customers);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        if (!hasCommMethodOrder) {
            return;
        }
		
		try {
			Language language = null;
			if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
				language = ABSSettings.getCurrentLanguage();
			}else{
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language)ProxyAppServer.getInstance()
							.getCustomerMgr().genericLoad(language.getID(),Language.class);

			ReportEngineNew ren = new ReportEngineNew("OrderForm.rpt");				
			ren.setPrintBatch(batch);
			setPrintConfig(ren);

			// Make sure the stop is fully loaded
			if (   (pn.getStop() != null)
				&& (pn.getStop().getRouteStop() == null)) {
				try {
					Stop s = (Stop)ProxyAppServer.getInstance().getBillingMgr().genericLoad(pn.getStop().getID(), Stop.class);
					pn.setStop(s);
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "Cannot obtain stop");
				}
			}
			
			ArrayList parameters = new ArrayList();
			ReportParam rp = new ReportParam(pn.getCustomer().getID());
			rp.setDateValue1(pn.getDeliveryDate());
			// Without a stop, the route number and description alone label the form.
			if(pn.getStop() == null &&  (pn.getRoute() != null)) {
				rp.setStringValue2(pn.getRoute().getRouteNumber() + " " + pn.getRoute().getDescription());
			}
			if (   (pn.getStop() != null)
				&& (pn.getStop().getRouteStop() != null)
				&& (pn.getStop().getRouteStop().getRoute() == null) ) {
				try {
					pn.getStop().getRouteStop().setRoute(ProxyAppServer.getInstance().getDeliveryMgr()
							.getRouteByRouteStop(pn.getStop().getRouteStop().getID()));
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "Cannot obtain route of route stop");
				}
			}
			if((pn.getStop() != null) && (pn.getStop().getRouteStop() != null)) {
				rp.setNumber1Value(pn.getStop().getRouteStop().getID());
				// The route ID is taken from the route stop but written only when the note has a
				// route; otherwise it is 0.
				rp.setNumber2Value((pn.getRoute() != null) ? pn.getStop().getRouteStop().getRoute().getID() : 0L);
				rp.setStringValue2(pn.getRoute() != null ? pn.getRoute().getRouteNumber() + " " + pn.getRoute().getDescription() : null);
			}
			
			if((pn.getStop() != null) && (pn.getStop().getDeliveryPoint() != null)){ 
				rp.setNumber4Value((pn.getDeliveryPoint() != null) ? pn.getDeliveryPoint().getID() : 0L);
			}
			
			rp.setNumber5Value(pn.getProcessBU().getID());				
			parameters.add(rp);
			
			//Use the language of the customer for the order form
			String lang2 = null;
			long idOneCust = pn.getCustomer().getID();
			try {
				Language oneLang = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(idOneCust);
				if (oneLang != null){
					lang2 = oneLang.getCode();
				}
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			}
			//Fall back to the default language
			if (lang2 == null) {
				lang2 = language.getCode();
			}
			
			// The minimum and maximum are the same department and distribution point, so the form
			// covers exactly this note's location.
			ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(pn.getDepartment().getNumber()));
			ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(pn.getDepartment().getNumber()));
			ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()));
			ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(lang2));
			ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}", String.valueOf(String.valueOf(pn.getDistributionPoint().getID())));
			
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

			Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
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
			
			ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));
			ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));
	         
	        // CBD waits LastUserProperties' printing timeout after each order form that is
	        // actually printed. An interrupted sleep is ignored.
	        if (!preview) {
	        	PrintingEngineManager.getInstance().
	        		doPrintConfigured(ren,
	    					null,
	    					0, 
	    					"MaintainDeliveryNotes",
	    					true, 
	    					0,
	    					ABSSettings.getWorkstationSettings());
	        	if(isCustomerCBD){
	        	   int timeoutPrintOF = LastUserProperties.getTimeoutPrinting();
					try {
						if (timeoutPrintOF > 0)
	        			    Thread.sleep(timeoutPrintOF);
					}
					catch (InterruptedException e) {
					}
	        	}
	        }else{
	            PrintingEngineManager.getInstance().printPreview(ren);
	        }
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Overload that always asks for consignment notes.
	 */
	public void actionPrintDeliveryNote(ArrayList notes, boolean mentionReprint,
			boolean preview, boolean printAlsoOrderForm,
			boolean excludeSuppressedNotes, boolean reprintNote) {
		actionPrintDeliveryNote(notes, mentionReprint, preview,
				printAlsoOrderForm, excludeSuppressedNotes, reprintNote, true);
	}
	
    /**
     * Prints delivery notes and, depending on the flags, order forms and consignment notes, all in
     * one print batch unless previewing. Notes are reloaded, and BNL and BDE wiper notes become
     * wiper stickers. With order forms each note prints on its own. Without them, consecutive
     * notes with the same consignment ID and customer language print together in one report.
     */
    public void actionPrintDeliveryNote(ArrayList notes, boolean mentionReprint, 
    		boolean preview, boolean printAlsoOrderForm, boolean excludeSuppressedNotes, boolean reprintNote, boolean printConsignmentNote) {    	
    	final long NULL_CONSIGNMENTNOTE_ID=-999;
    	AbstractPrintBatch batch=null;
		boolean useOnePrinterJob=false;
		String printerForOnePrinterJob=PrintingEngineManager.getInstance().getDefaultPrinterName();
		
		//get used printers. 
		LinkedHashSet<String> printers=new LinkedHashSet<String>();
		String printer1= PrintingEngineManager.getPrinterNameForReport("MaintainDeliveryNotes", "DeliveryNote.rpt", ABSSettings.getWorkstationSettings());
		if (printer1!=null) {
			printers.add(printer1);
		} else {
			printers.add(printerForOnePrinterJob);
		}
		
		String printer2= PrintingEngineManager.getPrinterNameForReport("MaintainDeliveryNotes", "OrderForm.rpt", ABSSettings.getWorkstationSettings());
		if (printer2!=null) {
			printers.add(printer2);
		} else {
			printers.add(printerForOnePrinterJob);
		}
		
		//determine if we can handle it with only one printer job
		if (printers.size()>1) {
			useOnePrinterJob=false;
		} else {
			useOnePrinterJob=true;
			for (String pn: printers) {
				printerForOnePrinterJob=pn;
			}
		}
		
		// Previewing leaves batch null, so the reports are shown one by one.
		if (!preview) {
			if (useOnePrinterJob) {
				batch=PrintingEngineManager.getInstance().startOnePrintJobBatch(printerForOnePrinterJob, "MaintainDeliveryNotes");
			} else {
				batch=PrintingEngineManager.getInstance().startBatch(printers);
			}
		}
    	ArrayList wiperNotes = null;
    	ArrayList otherNotes=null;
    	Iterator itnotes = notes.iterator();
    	while(itnotes.hasNext()){
    		Object pnObj = itnotes.next();
    		long id =0;
    		
    		// The list may hold DTOs, value objects or PackingNotes; only the ID is taken and the
    		// note is loaded fresh.
    		if(pnObj instanceof DTOPackingNote){
    			id = ((DTOPackingNote)pnObj).getID();
    		}
    		else if(pnObj instanceof PackingNoteVO){
    			id = ((PackingNoteVO)pnObj).getID();
    		}
    		else if(pnObj instanceof PackingNote){
    			id = ((PackingNote)pnObj).getID();
    		}
    		PackingNote pn=null;
    		try {
    			pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(id);
    		} catch (Exception e) {
    			ExceptionHandler.handle(e);
    		} 
    		if(pn == null){
    			continue;
    		}
    	   if ((pn.getOrigin() != 12) && (pn.getOrigin() != 11) && (isWiperNote(pn.getID()))){
    	    	   if (wiperNotes == null){
    				 wiperNotes = new ArrayList();
    			   }

			       if(!(wiperNotes.contains(pn.getID()))){
				      wiperNotes.add(Long.valueOf(pn.getID()));
			       }
    	   }else{
    		   if(otherNotes == null){
    			   otherNotes = new ArrayList();
    		   }
    		   otherNotes.add(pn);
    	   }
    	}
		if (wiperNotes != null && wiperNotes.size() > 0) {
			PrintWiperSticker pws = new PrintWiperSticker();
			pws.printStickers(wiperNotes, true);
		}
		if(otherNotes == null || otherNotes.size() == 0){
			return;
		}
		    // previousCNId is the consignment note waiting to print. It is printed once a later
		    // note has a different ID. NULL_CONSIGNMENTNOTE_ID marks notes whose consignment ID is
		    // 0 or -1.
		    long previousCNId = NULL_CONSIGNMENTNOTE_ID;
			Language previousCustomerLang = null;
			HashSet printedConsNotes = new HashSet();
		    if (printAlsoOrderForm) {
		    	
		    	PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(this.getFormName(), -1, 0, false);
		    	ReportEngineNew ren=new ReportEngineNew(null);
				ren.setPrintBatch(batch);
				    try {						
						Iterator it = otherNotes.iterator();
						HashMap hmDistribPoints = new HashMap();
				        boolean isLastCNSentByEmail = false;
				        while(it.hasNext()) {
						   PackingNote pn = null;
						   try{
							 pn=(PackingNote)it.next();
						   }
						   catch(Exception e){
							ExceptionHandler.handle(e);
						   }
						   boolean isCNSentByEmail=false;
                          //	if this is a reprint, do not modify the previous emailstatus of the consignmentnote
						   if(!reprintNote && pn != null && pn.getDeliveryPoint()!= null &&
                         	  pn.getDeliveryPoint().getCustomer() != null &&
                         	  ((pn.getDeliveryPoint().getCustomer().isConsignmentnoteToEmail() && pn.getDeliveryPoint().getCustomer().getConsignmentNoteLevel() == 1)
                         	  ||
                         	 (pn.getDeliveryPoint().isConsignmentnoteToEmail() && pn.getDeliveryPoint().getCustomer().getConsignmentNoteLevel() == 3)
                         	  ||
                         	 ((pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment() != null && 
                             pn.getDistributionPoint().getDepartment().isConsignmentnoteToEmail())
                          	&& pn.getDeliveryPoint().getCustomer().getConsignmentNoteLevel() == 2)))
                         	  {
                             isCNSentByEmail=true;
                         	  }
                         	  	isLastCNSentByEmail = isCNSentByEmail;
                         	  
                         	 // LLG never prints the delivery note itself on this path.
                         	 if((!excludeSuppressedNotes || !pn.getCustomer().isSuppressPrintDelNote()) && !isCustomerLLG){
						        pdr.printDeliveryNote(ren,pn,preview,mentionReprint);	  
						   }
						   //Print order form only once per distribution point
						   if(!isCNSentByEmail && !hmDistribPoints.containsKey(pn.getDistributionPoint().getID())){
							 printOrderFormReport(batch,pn,preview);    	   
						   }
						   hmDistribPoints.put(pn.getDistributionPoint().getID(), true);
						   
						 //process Consignment Notes
						   if(!isCNSentByEmail && printConsignmentNote){
						       long comparingPNConsignmentNoteID=pn.getConsignmentNoteID();
						       if (comparingPNConsignmentNoteID == 0 || comparingPNConsignmentNoteID==-1) {
						    	   comparingPNConsignmentNoteID=NULL_CONSIGNMENTNOTE_ID;
						       }
						       //process the last one
						       if (comparingPNConsignmentNoteID != previousCNId && previousCNId > 0 && !printedConsNotes.contains(previousCNId)) {
								   ren=new ReportEngineNew(null);
								   ren.setPrintBatch(batch);
								   if(isCustomerLLG && reprintNote){
									   preview = true;
								   }
								   pdr.printConsignmentNoteReport(ren,previousCNId, previousCustomerLang.getCode(), preview);
								   printedConsNotes.add(previousCNId);
						       }
							   // Only origins 0 and 2 of customers with a positive consignment
							   // level become pending.
							   if (pn.getConsignmentNoteID() > 0 && pn.getCustomer().getConsignmentNoteLevel()>0 &&
									   (pn.getOrigin()==0 || pn.getOrigin()==2)) {
								   previousCNId=pn.getConsignmentNoteID();
								   previousCustomerLang=getLanguageForConsignmentNote(pn.getCustomer());
							   } 
							   if (pn.getConsignmentNoteID() <= 0) {
								   previousCNId=NULL_CONSIGNMENTNOTE_ID;										   
							   }
						   }  
				        }
						// The last pending consignment note is skipped when the last note's
						// consignment note counts as e-mailed.
						if(!isLastCNSentByEmail && printConsignmentNote && previousCNId > 0 && !printedConsNotes.contains(previousCNId)){
							ren=new ReportEngineNew(null);
							ren.setPrintBatch(batch);
							 if(isCustomerLLG && reprintNote){
								   preview = true;
							   }
							pdr.printConsignmentNoteReport(ren, 
									previousCNId, previousCustomerLang.getCode(), preview);
						}
						// In a single-job batch every queued report is sent together here.
						if (!preview && useOnePrinterJob) {
							//print all reports together in one printerjob
							PrintingEngineManager.getInstance().printReportsInOnePrintJob((OnePrintJobBatch)batch);
						}
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					} finally {
						// The batch is ended in finally, after success or failure.
						PrintingEngineManager.getInstance().endBatch(batch);
					}
		     } else {	    
				// SMG uses sort order 1 for the combined delivery note report.
				int sortOrder = 0;
				if(isCustomerSMG){
					sortOrder = 1;
				}
				PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(this.getFormName(), -1, sortOrder, true);
				ReportEngineNew ren=new ReportEngineNew(null);
				ren.setPrintBatch(batch);
				// Notes of customers that suppress printing are removed up front, except for LLG.
				if(excludeSuppressedNotes && !isCustomerLLG){
					  Iterator it = otherNotes.iterator();
					  while (it.hasNext()) {
						PackingNote pn = (PackingNote)it.next();
						  if(pn.getCustomer().isSuppressPrintDelNote()) {
							it.remove();
						  }
					  }
				}		
				
				if(otherNotes.size() > 0){
					try {
						ArrayList notesToPrint = new ArrayList();
						Iterator it = otherNotes.iterator();
						boolean isLastCNSentByEmail = false;
						while (it.hasNext()) { 
							PackingNote pn = (PackingNote)it.next();
							 boolean isCNSentByEmail=false;
                          //	if this is a reprint, do not modify the previous emailstatus of the consignmentnote
							 if(!reprintNote && pn != null && pn.getDistributionPoint()!= null && 
                             pn.getDistributionPoint().getDepartment() != null && 
                             pn.getDistributionPoint().getDepartment().getCustomer() != null && 
                             ((pn.getDistributionPoint().getDepartment().getCustomer().isConsignmentnoteToEmail() && 
                        	 pn.getDistributionPoint().getDepartment().getCustomer().getConsignmentNoteLevel() == 1 )
                             ||
                             (pn.getDeliveryPoint().isConsignmentnoteToEmail() && pn.getDistributionPoint().getDepartment().getCustomer().getConsignmentNoteLevel() == 3)
                             ||
                             (pn.getDistributionPoint().getDepartment().isConsignmentnoteToEmail() && pn.getDistributionPoint().getDepartment().getCustomer().getConsignmentNoteLevel() == 2)))
                          	  {
                             	isCNSentByEmail=true;
                          	  }
                          	  isLastCNSentByEmail = isCNSentByEmail;
                          	  long comparingPNConsignmentNoteID=pn.getConsignmentNoteID();
						       if (comparingPNConsignmentNoteID == 0 || comparingPNConsignmentNoteID==-1) {
						    	   comparingPNConsignmentNoteID=NULL_CONSIGNMENTNOTE_ID;
						       }
						       Language customerLanguage = getLanguageForConsignmentNote(pn.getCustomer());
						       // A new group starts when the consignment ID or the customer's
						       // consignment language changes. The notes gathered so far print as
						       // one report, then the pending consignment note prints. Example:
						       // IDs [12,12,15] in one language print [n1,n2] with consignment
						       // note 12, then n3 and note 15 at the end.
						       if(comparingPNConsignmentNoteID != previousCNId || previousCustomerLang == null ||
						    	  customerLanguage.getID() != previousCustomerLang.getID()) {
						    	   if(notesToPrint.size() > 0 && !isCustomerLLG){
						    		   pdr.printDeliveryNotesRpt(ren, notesToPrint, preview, mentionReprint, reprintNote);
						    		   ren=new ReportEngineNew(null);
						    		   notesToPrint.clear();
						    	   }
								   //process the last one
								   if(!isCNSentByEmail && printConsignmentNote && previousCNId > 0 && !printedConsNotes.contains(previousCNId)){
									   ren=new ReportEngineNew(null);
									   ren.setPrintBatch(batch);
									   if(isCustomerLLG && reprintNote){
										   preview = true;
									   }
									   pdr.printConsignmentNoteReport(ren,previousCNId, previousCustomerLang.getCode(), preview);
									   printedConsNotes.add(previousCNId);
								   }
						       }
						       if (pn.getConsignmentNoteID() > 0 && pn.getCustomer().getConsignmentNoteLevel()>0 &&
										   (pn.getOrigin()==0 || pn.getOrigin()==2)) {
									   previousCNId=pn.getConsignmentNoteID();
								}
								 if (pn.getConsignmentNoteID() <= 0) {
									   previousCNId=NULL_CONSIGNMENTNOTE_ID;										   
								 }
								 // A copy of the language is kept so that the ID comparison on the
								 // next note uses the value seen here.
								 if (customerLanguage != null) {
									 previousCustomerLang=(Language)customerLanguage.makeCopy();
								 }
						       
						       if(excludeSuppressedNotes && pn.getCustomer().isSuppressPrintDelNote()) {
									   continue;
						       }
								 
						       notesToPrint.add(pn);   
						   }
						if (notesToPrint.size() > 0 && !isCustomerLLG) {
							ren=new ReportEngineNew(null);
							ren.setPrintBatch(batch);
							pdr.printDeliveryNotesRpt(ren, notesToPrint, preview, mentionReprint, reprintNote);
						}
                   if(!isLastCNSentByEmail && printConsignmentNote && previousCNId > 0 && !printedConsNotes.contains(previousCNId)){
							ren=new ReportEngineNew(null);
							ren.setPrintBatch(batch);
							if(isCustomerLLG && reprintNote){
								   preview = true;
							}
							pdr.printConsignmentNoteReport(ren, 
									previousCNId, previousCustomerLang.getCode(), preview);
						}
						if (!preview && useOnePrinterJob) {
							//print all reports together in one printerjob
							PrintingEngineManager.getInstance().printReportsInOnePrintJob((OnePrintJobBatch)batch);
						}
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					} finally {
						PrintingEngineManager.getInstance().endBatch(batch);
					}
				}
				
		     }
    }
    
	/**
	 * For each note of origin 0 or 2 whose customer uses consignment notes: a note with a
	 * consignment ID prints that note; otherwise every consignment note of the customer for the
	 * delivery date prints, once per run of the same customer. Uses the shared preview flag.
	 */
	public void actionPrintConsignmentNote(ArrayList notes) {
		PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(this
				.getFormName(), -1, 0, false);
		Iterator it = notes.iterator();
		PackingNote pn = null;
		ArrayList consNotes = null;
		long prevCustomerID = -1;
        Language language = null;
		while (it.hasNext()) {			
			pn = (PackingNote) it.next();
			  try{
			  if(prevCustomerID != pn.getCustomer().getID()){
				  language = getLanguageForConsignmentNote(pn.getCustomer());
			  }
			  }
			  catch (Exception ex) {
				 prevCustomerID = -1;
			  }
			if (pn != null && pn.getCustomer().getConsignmentNoteLevel()>0 &&
					(pn.getOrigin()==0 || pn.getOrigin()==2)) { 
				if (pn.getConsignmentNoteID() > 0) {
					pdr.printConsignmentNoteReport(null, pn.getConsignmentNoteID(), language.getCode(),
							preview);
				} else{ 
					if(prevCustomerID == -1 || prevCustomerID != pn.getCustomer().getID()){
					    prevCustomerID = pn.getCustomer().getID();
					    try {
						   consNotes = ProxyAppServer.getInstance().getDeliveryMgr()
											.getConsignmentNotesForCustomerAndDate(
													ABSUtil.fromDateToLong(pn.getDeliveryDate()), 
													pn.getCustomer().getID(), null, null);
					    } catch (Exception e) {
						   ExceptionHandler.handle(e);
					    }
					    if (consNotes != null && !consNotes.isEmpty()) {
					    	Iterator itCons = consNotes.iterator();
					    	while (itCons.hasNext()) {
					    		pdr.printConsignmentNoteReport(null, ((ConsignmentNote)itCons.next()).getID(), language.getCode(),
										preview);
					    	}
					    }
					}
				}
			}
		}
	}

	/**
	 * Applies the form's print configuration for this report. The local per-workstation printer is
	 * applied after the general printer, so it wins. The copies are set, and the shared preview
	 * field takes the configured value. Without a configuration, preview becomes true and the
	 * engine's printer and copies are left unchanged.
	 */
	private void setPrintConfig(ReportEngineNew ren)
	{
    	FormPrintConfiguration fpc =  PrintingEngineManager.getInstance().hasPrintConfiguration("MaintainDeliveryNotes", ren.getReportFileName(), ABSSettings.getWorkstationSettings());
        int noCopies = 1;
        preview = true;
        if(fpc != null){
        	preview = fpc.isPreview();
            Printer printer = fpc.getPrinter();
        	if(printer != null) {
        		ren.setPrinterName(printer.getName());
        	}

        	PrinterPerWorkstation printer2 = fpc.getLocalPrinter();
        	if(printer2 != null) {
        		ren.setPrinterName(printer2.getPrinterName());
        	}            	

        	noCopies = fpc.getNumberOfCopies(); 
            ren.setNoOfCopies(noCopies);
        }	
	}
	
	/**
	 * Overload that keeps the preview argument as given.
	 */
	public void actionPrintCorrectionTicket(ArrayList notes, boolean mentionReprint, boolean preview) {
		actionPrintCorrectionTicket(notes, mentionReprint, preview, false);
	}
	    
	/**
	 * Prints CorrectionTicket.rpt for a list of DTOs, value objects or PackingNotes. Missing note
	 * numbers are loaded, zero IDs are skipped and wiper notes print as stickers. With setPreview,
	 * the preview argument is replaced by the configured preview flag, which setPrintConfig has
	 * just refreshed.
	 */
	public void actionPrintCorrectionTicket(ArrayList notes, boolean mentionReprint, boolean preview, boolean setPreview) {
    	 try{
    		 ReportEngineNew ren = new ReportEngineNew("CorrectionTicket.rpt");
             //Get language
             Language language = null;
             if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
            	 language = ABSSettings.getCurrentLanguage();
             } else {
            	 language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
             }
             language = (Language)ProxyAppServer.getInstance().getCustomerMgr().
            	genericLoad(language.getID(), Language.class);

             ArrayList wiperNotes = null;            
             ArrayList parameters = new ArrayList();
  
        	 Iterator it = notes.iterator();
        	 long id = 0L;
        	 long noteNumber=0;
        	 while(it.hasNext()){
        		 Object pnObj = it.next();
        		 PackingNote pn=null;
        		 if(pnObj instanceof DTOPackingNote){
        			 id = ((DTOPackingNote)pnObj).getID();
        			 noteNumber = ((DTOPackingNote)pnObj).getNoteNumber();
        		 }
        		 else if(pnObj instanceof PackingNoteVO){ 
        			 id = ((PackingNoteVO)pnObj).getID();
        			 noteNumber = ((PackingNoteVO)pnObj).getNoteNumber();
        		 }
        		 else if(pnObj instanceof PackingNote){
        			 id = ((PackingNote)pnObj).getID();
        			 noteNumber = ((PackingNote)pnObj).getNoteNumber();
        		 }
        		
        		 if(id == 0L){
        			 continue;
        		 }
        		 // A note number of zero or less is fetched from the server. If the fetch fails,
        		 // the old value is used in the parameter.
        		 if(noteNumber <=0){
        		     try {
        			      pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(id);
        			      noteNumber=pn.getNoteNumber();
        		     } catch (Exception e) {
        			      ExceptionHandler.handle(e);
        		     }
        		 }
        		  if (isWiperNote(id)) {
        			
        			if (wiperNotes == null) {
        				wiperNotes = new ArrayList();
        			}

        			if (!(wiperNotes.contains(id))) {
        				wiperNotes.add(Long.valueOf(id));
        			}
        		} else {
            		ReportParam rp = new ReportParam(noteNumber);
               		
               		parameters.add(rp);
                 }
        	   
             }
        	 
        	 if (wiperNotes != null && wiperNotes.size() > 0) {
        			PrintWiperSticker pws = new PrintWiperSticker();
        			pws.printStickers(wiperNotes, true);
        	 } 
             long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
             ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
             ren.setParameter("{?REPRINT}",String.valueOf(mentionReprint));
             ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}","false");
             ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(language.getCode()));
             setPrintConfig(ren); 
             if (setPreview) {
            	 preview = this.preview;
             }
             if(!preview){
                 PrintingEngineManager.getInstance().print(ren);
             }else{
                 PrintingEngineManager.getInstance().printPreview(ren);
             }
    	}catch(Exception e) {
     	  ExceptionHandler.handle(e);
        }
	}
    
	public boolean actionDestroy() {
		return actionDestroy(false);
	}

	/**
	 * The extra cleanup runs only when the superclass agrees to destroy, and the result passes its
	 * answer on.
	 */
	public boolean actionDestroy(boolean poolJPO) {
		if (super.actionDestroy(poolJPO)) {
			if (assignToRouteDlg != null) {
				assignToRouteDlg.actionDestroy();
				assignToRouteDlg.dispose();
				assignToRouteDlg = null;
			}
			if (printContainerStickerDialog != null) {
				printContainerStickerDialog.dispose();
				printContainerStickerDialog = null;
			}
			
			if (deliveryNoteDlg != null) {
				deliveryNoteDlg.actionDestroy();
				deliveryNoteDlg = null;
			}
			closeClientDeliveryNotesDialog();
			
			
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * A note counts as empty when no line has a delivered amount, and for origin 14 also no actual
	 * delivery. A null or empty line list is empty. For BDE any line makes the note non-empty.
	 */
	private boolean isPackingNoteEmpty(PackingNote pn){
		if ( pn.getAllPackingNoteLines() == null){
			return true;
		}
		for (Iterator it = pn.getAllPackingNoteLines().iterator(); it.hasNext();){
			PackingNoteLine pnl = (PackingNoteLine)it.next();
			if(isCustomerBDE){ //For BDE a note with lines is never considered empty here
				return false;
			}
			if (pn.getOrigin() == 14){
				if (pnl.getActualDelivery() != 0){
				    return false;
			    }
			}

			if (pnl.getDeliveredAmount() != 0 ){
				return false;
			}	
		}
		return true;
	}
	
	/**
	 * True when any line still has an amount to be delivered. A null line list gives false.
	 */
	private boolean packingNoteHasToBeDeliveredAmount(PackingNote pn) 
	{
		if (pn.getAllPackingNoteLines() == null) {
			return false;
		}
		for (Iterator it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
			PackingNoteLine pnl = (PackingNoteLine)it.next();
			if (pnl.getToBeDeliveredAmount() != 0 ){
				return true;
			}	
		}
		return false;
	}
	
	/**
	 * Server check. A failure is reported and counts as false.
	 */
	private boolean isNegativeDeliveryVariationLinkedToPN(long id)
	{
	    boolean result = false;
	    try {
			result = ProxyAppServer.getInstance().getDeliveryMgr().isNegativeDeliveryVariationLinkedToPN(id);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	    
	    return result;
	}
	
	/**
	 * Data-entry dialog for one note opened from the grid. It hosts a JDeliveryNote that routes
	 * correction ticket printing back to this panel. Saving refreshes the grid.
	 */
	public class DeliveryNoteDialog extends JDataEntryDialog {

		JDeliveryNote jDeliveryNote;		
		
		
		public DeliveryNoteDialog(int accessLevel, IABSTableModel myModel) throws Exception {
			super(accessLevel, myModel, true);
			setTitleForm(res.getString("Delivery_Note"));
		} 

		/**
		 * Outside mode 1, when the note may be left empty, it checks whether there is any
		 * deliverable line. That check is made only while the next-screen button is visible,
		 * otherwise there is assumed to be none. With none, the user chooses to cancel the note,
		 * which starts a CancelThread that restores variations, or to leave it in progress. The
		 * dialog then cancels normally.
		 */
		public void actionCancel() {
			if (getMode() != 1) {
				if(jDeliveryNote.checkNoteEmptyForExit()){
					
					boolean hasNoDelLines = true;
					if (jDeliveryNote.btnNextScreen.isVisible()) {
						try {
							hasNoDelLines = !ProxyAppServer.getInstance().getDeliveryMgr().packingNoteHasDeliverableLine(
									jDeliveryNote.getObject().getID());
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
					}
					
					if (hasNoDelLines) {
						Object[] options = new Object[] {
								res.getString("lblCancel_Note"),
								res.getString("lblExit_LeaveInProgress") };
					
						int usersChoice = JOptionPane.showOptionDialog(
								this, res.getString("msgNo_products_on_note"),
								res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, options,
								options[1]);
					
						if (usersChoice == JOptionPane.YES_OPTION) {
							try {
								jDeliveryNote.setSomethingChanged(false);
								PackingNote pn = (PackingNote)jDeliveryNote.getObject();
								DTOPackingNote pnDto = DTOPackingNoteAssembler
									.createDTOPackingNote(pn, ABSSettings.getCurrentLanguage().getID());
								ArrayList<DTOPackingNote> pns = new ArrayList<DTOPackingNote>(1);
								pns.add(pnDto);
								new CancelThread(true, pns).start();
							} catch (Exception e) {
								ExceptionHandler.handle(e);
							}
						}
					}
				}
			} 
			super.actionCancel();
		}
		
		/**
		 * After a successful close, the note's before-destroy actions run.
		 */
		public synchronized boolean actionClose() {
			if(!super.actionClose()){
				return false;
			}
			if (jDeliveryNote != null) {
				jDeliveryNote.actionsBeforeDestroyDN();
			}
			return true;
		}

		protected boolean isParentInModifyMode() {
			return true;
		}

		public boolean saveCurrentRecord() {
			boolean superSaved = super.saveCurrentRecord();
			//store signed or parcel changes while modifying the note
			if( jDeliveryNote.getMode() == 3 && 
			   (jDeliveryNote.getSignedAction() || jDeliveryNote.isParcelChangedAction())) {
				try {
					jDeliveryNote.store();
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			// The grid row is updated whatever the save returned.
			updateCurrentRecordGrid();
			return superSaved;
		}

		
		public boolean actionSave() {
			if(!super.actionSave()){
				return false; 
			}
			// A successful save reloads the whole grid.
			actionRefreshGrid();
			return true;
		}
		
		public synchronized boolean actionOpen(int mode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
			boolean b = super.actionOpen(mode, tablePanel, parentPresentationObject);
			if (jDeliveryNote != null)
			{
				jDeliveryNote.enableDisableButtons((PackingNote)jDeliveryNote.getObject());
				// always start on the first screen
				if (!jDeliveryNote.isFirstScreenVisible()) {
					jDeliveryNote.actionGoToPreviousScreen();
				}
			}
			return b;
		}

		protected JABSPresentationObject createPresentationObject() {
			
			jDeliveryNote = new JDeliveryNote() {
				public boolean isExternalDataChanged() {
					return true;	
				}
				
				public void printReport(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print) {
					if( pn != null && 
						pn.getOrigin() == 3) {
		        		ArrayList notes = new ArrayList(1);
		        		notes.add(pn);
		        		actionPrintCorrectionTicket(notes, true, true, true);	
			        }	
					else {
					   super.printReport(pn, languageCode, filterOnLanguage, consNotes, print, "MaintainDeliveryNotes");
					}
				}
			};
			// Marks the presentation as opened from the grid.
			jDeliveryNote.setCalledFromGrid(true);
			return jDeliveryNote;
		}
		
	}

	/**
	 * The dialog is made once and reused. Each opening passes the current route control, and a
	 * successful save refreshes this panel.
	 */
	public void actionAssignToRoute() {
		if (assignToRouteDlg == null) {
			assignToRouteDlg = new AvailableDeliveryNotes(getAccessLevel(), this) {
				public boolean actionSave() {
					if (super.actionSave()) {
						actionRefresh();
						return true;
					}
					return false;
				}
			};
		}
		assignToRouteDlg.setRouteControl(routeControl);
		assignToRouteDlg.setVisible(true);
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	/**
	 * Only BNL and BDE ask the server; for every other customer code it returns false without a
	 * call. A failure is logged and counts as no wiper box.
	 */
	private boolean isWiperNote(long packingNoteID) {
		if (!isCustomerBNL && !isCustomerBDE) {
			return false;
		}
		boolean isWiper = false;
		try {
			isWiper = ProxyAppServer.getInstance().getDeliveryMgr().packingNoteContainsWiperBox(packingNoteID);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		return isWiper;
	}

	/**
	 * Shows the note remark as a tooltip. The tooltip is cleared for rows with no model row or no
	 * DTO, because Swing reuses one renderer for every cell.
	 */
	private class ToolTipCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			if (!(table instanceof JABSTable)) {
				return comp;
			}
			JABSTable absTable = (JABSTable) table;
			int modelRow = absTable.convertViewRowToModelRow(row);
			if (modelRow == -1) {
				setToolTipText(null);
				return comp;
			}
			Object obj = getTableModel().getObjectAt(modelRow);
			if (value != null && obj instanceof DTOPackingNote) {
				DTOPackingNote pn = (DTOPackingNote) obj;
				// show the remark of the note as tooltip
				setToolTipText(ABSUtil.prepareToolTipText(pn.getRemark()));
				return comp;
			}
			setToolTipText(null);
			return comp;
		}
	}

	/**
	 * A maximum invoice number of -999 renders an empty cell. A note with more than one invoice
	 * header shows the multiple text. Otherwise the value is shown right-aligned.
	 */
	private class InvoiceNumberCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			if (!(table instanceof JABSTable)) {
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			}
			JABSTable absTable = (JABSTable) table;
			int modelRow = absTable.convertViewRowToModelRow(row);
			if (modelRow == -1) {
				setToolTipText(null);
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			}
			Object obj = getTableModel().getObjectAt(modelRow);
			if (value != null && obj instanceof DTOPackingNote) {
				DTOPackingNote pn = (DTOPackingNote) obj;
				if (pn.getMaxInvoiceNumber() == -999L) {
					return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);
				}
				// more than one invoice for this note
				if (pn.getNoOfInvoiceHeaderIds() > 1) {
					return super.getTableCellRendererComponent(table, res.getString("multiple"), isSelected, hasFocus, row, col);
				}
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				if (c instanceof JLabel) {
					((JLabel) c).setHorizontalAlignment(JLabel.RIGHT);
				}
				return c;
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		}
	}

	@Override
	public void actionBeforeSort() {
		super.actionBeforeSort();
	}

	private void actionEmailDN() {
		try {
			new SendDeliveryNotesThread(selectedRows).start();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}

	/**
	 * Returns a Customer built only from the DTO's ID, number and name, when every selected row
	 * shares one customer ID. No selection or mixed customers give null.
	 */
	protected Customer getSelectedCustomer() {
		int no = table.getSelectedRowCount();
		if (no < 1) {
			return null;
		}
		int[] rows = table.getSelectedRows();
		int modelRow = table.convertViewRowToModelRow(rows[0]);
		DTOPackingNote pn = (DTOPackingNote) getTableModel().getObjectAt(modelRow);
		long custID = pn.getCustomerID();
		// all selected notes must belong to the same customer
		for (int i = 1; i < no; i++) {
			modelRow = table.convertViewRowToModelRow(rows[i]);
			pn = (DTOPackingNote) getTableModel().getObjectAt(modelRow);
			if (pn.getCustomerID() != custID) {
				return null;
			}
		}
		Customer cust = new Customer(custID);
		cust.setNumber(pn.getCustomerNumber());
		cust.setName(pn.getCustomerName());
		return cust;
	}
	
	protected class UserInstructionAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			btnUserInstruction.showManualInfo(getSelectedCustomer());				
		}
	}
	
	/**
	 * Exports each selected note to a PDF on the report server, then asks the server to mail them
	 * all. The constructor reads the report server RMI port from the client properties file and
	 * the PDFEXPORTPATH setting, and throws a RuntimeException if either cannot be used. The outer
	 * progress bar has three steps.
	 */
	public class SendDeliveryNotesThread extends Thread implements ABSProcessListener{
		
		private JGenerationProgress progressDlg = null;
		private Language language = null;
		private int rmiPortReportServer = 2004;
		private String pdfExportPath = null;
		private ArrayList deliveryNotes;
		
		SendDeliveryNotesThread(ArrayList deliveryNotes) throws Exception {
			this.deliveryNotes = deliveryNotes;
			setDaemon(true);
			Properties prop = new Properties();
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(MainFrame.getPropertyFileName());
				prop.load(fis);
			}
			catch(Exception ex){ throw new RuntimeException("Cannot Load absclient.properties."); }
			finally{  try{ if(fis != null) fis.close(); }catch(Exception e){ ExceptionHandler.handleWithLogOnly(e, ""); } }
			try{
				// Falls back to port 2004 when the property is missing. A value that does not
				// parse throws.
				rmiPortReportServer = Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty("NSReportServerRMIPort", "2004")));
			}
			catch(Exception ex){ throw new RuntimeException("Cannot Read NSReportServerRMIPort."); }
			pdfExportPath =  ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
			if(pdfExportPath == null || pdfExportPath.trim().length() == 0){
				throw new RuntimeException("PDFEXPORTPATH not found");
			}
            // Report language: the user's when it translates descriptions, otherwise the plant's,
            // reloaded by ID.
            if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
            	language = ABSSettings.getCurrentLanguage();
            } else {
            	language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().
            		genericLoad(language.getID(), Language.class);
			progressDlg = new JGenerationProgress(res.getString("Send_Delivery_Notes"), false, true, true);
			progressDlg.setSize(600,300);
			progressDlg.addABSProcessListener(this);
		    progressDlg.setVisible(true);
		    CallbackObject callbackObj = new CallbackObject("" + hashCode());
		    progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}
		
		public void run(){

			try {
				progressDlg.startProcess();
				progressDlg.setNoOfUnitsBar(3);
				progressDlg.incrementBar();
				ArrayList delveryNotesIds = new ArrayList(deliveryNotes.size());
				if(deliveryNotes.size() > 0)
				{
					progressDlg.setNoOfSubunitsBar(deliveryNotes.size());
               		String logName;
               		logName = null;
					String msg = "Prepare notes to e-mail..";
               		progressDlg.setMessage(msg);
               		boolean firstTime = true;
					// Stops early when the user cancels in the progress dialog. IDs are collected
					// for every attempted note, since exportDeliveryNote reports its own failures.
					for (Iterator it=deliveryNotes.iterator(); it.hasNext() && !progressDlg.isProcessCancelled(); ) {				
						DTOPackingNote po = (DTOPackingNote)it.next();
						exportDeliveryNote(po);
						progressDlg.incrementSubUnitsBar();
						delveryNotesIds.add(Long.valueOf(po.getID()));
							
					}		
				}	
				progressDlg.incrementBar(); 
				if (deliveryNotes.size() > 0) {
					ProxyAppServer.getInstance().getDeliveryMgr().sendDeliveryNotesByMail(progressDlg.getCallbackObject() , delveryNotesIds);
				}
				progressDlg.incrementBar();
				
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_send"));
			} finally {
				// Runs in finally, so the dialog closes and the grid and buttons refresh after
				// success or failure.
				progressDlg.dispose();
				processFinished();
			}
		}
		
		public void processStarted() {				
			
		}
		
		public void processFinished() {
			actionRefreshGrid();
			refreshButtons();
		}

		
		/**
		 * Origin 3 exports CorrectionTicket.rpt by note number, and other origins export
		 * DeliveryNote.rpt with note number, language and fixed extra values. A successful export
		 * updates the note's EMAILSTATUS column. A failure writes an error line to the progress
		 * dialog and the loop goes on.
		 */
		private void exportDeliveryNote(DTOPackingNote pn) {
			try {
				ReportEngineNew ren=null;
				ReportParam rp=null;
		        ArrayList parameters = new ArrayList();
		        
		        if (pn.getOrigin() == 3) {
					ren = new ReportEngineNew("CorrectionTicket.rpt");
					rp = new ReportParam(pn.getNoteNumber());
		        } else {
					ren = new ReportEngineNew("DeliveryNote.rpt");
					rp = new ReportParam(pn.getNoteNumber(), 1,  String.valueOf(language.getCode()));
					rp.setStringValue1("N");
					rp.setNumber1Value(0);
		        }		
				parameters.add(rp);
				long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
				long pnNumber = pn.getNoteNumber();
				long custNumber = pn.getCustomerNumber();
				ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(pnNumber, 4, custNumber));
				ren.setParameter("{?REPRINT}",String.valueOf(false));
				ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}",String.valueOf(true));
	            ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
	            ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(language.getCode()));
	            
	        	PrintingEngineManager.getInstance().setReportServerRMIport(rmiPortReportServer);
				ren.setPdfExportPath(pdfExportPath);
	            PrintingEngineManager.getInstance().connectReportServer();

				String exported = PrintingEngineManager.getInstance().exportReportOnServer(ren, ABSSettings.getWorkstationSettings().getCode(),false);
				if(exported != null) {
					ProxyAppServer.getInstance().getBillingMgr().updateColumn("PACKINGNOTE", 
							"EMAILSTATUS", pn.getID(), 1, 4);
				    progressDlg.setMessage(res.getString("lblNoteNumber") +" "+pn.getNoteNumber()+" "+res.getString("msgSuccessfully_exported"));
				}
			} catch(Exception e) {	
				progressDlg.setErrorMessage(res.getString("msgCannot_export_note") + " " + pn.getNoteNumber());     					
				ExceptionHandler.handle(e);
			}
		}
	}
	
	/**
	 * Static nested thread, so it loads its own resource bundle instead of using the panel's. The
	 * constructor shows the progress dialog and starts the callback relay before start is called.
	 */
	public static final class EmailProofOfDeliveryThread extends Thread {

        private long[] selectedPackingNoteIds;
        private String dialogCode;
        private JGenerationProgress progressEmailProofOfDelivery;
        private ABSResourceBundle res;
        
        public EmailProofOfDeliveryThread(long[] selectedPackingNoteIds, String dialogCode) throws Exception {
            this.selectedPackingNoteIds = selectedPackingNoteIds;
            this.dialogCode = dialogCode;
            setDaemon(true);

       	    res = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");
       	    
    	    progressEmailProofOfDelivery = new JGenerationProgress(res.getString("btnProofOfDeliveryEmail_Text"), false, true, true);
    	    progressEmailProofOfDelivery.setSize(600,300);
    	    progressEmailProofOfDelivery.setVisible(true);
			CallbackObject callbackObj = new CallbackObject(""+hashCode());
		    progressEmailProofOfDelivery.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressEmailProofOfDelivery, callbackObj);
			callbackThread.start();
        }

        public void run() {
            try {
                ProxyAppServer.getInstance().getApplicationAccessMgr().emailProofOfDelivery(progressEmailProofOfDelivery.getCallbackObject(),
                		selectedPackingNoteIds, dialogCode);
            }
            catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }
	
	/**
	 * One parameter per bag tag: the note number, the tag's primary ID, and Y or N for an extra
	 * bag. They print on Packingnote.rpt with the configured preview. An empty list does nothing.
	 */
	public void actionPrintBagTag(ArrayList<BagTag> bagTags, boolean preview) {
		 if(bagTags.size() == 0) {
	    		return;
	     }
		 try {
			 ReportEngineNew ren = new ReportEngineNew("Packingnote.rpt");
		     setPrintConfig(ren);
			 ArrayList parameters = new ArrayList();
			 ReportParam rp = null;
			 BagTag bt = null;
		     Iterator<BagTag> it = bagTags.iterator();
		             
		     while(it.hasNext()) {
		    	bt = it.next();
				rp = new ReportParam(bt.getPackingNote().getNoteNumber());
				parameters.add(rp);
				rp.setStringValue(bt.getPrimaryID());
				rp.setStringValue2(bt.isExtraBag()?"Y":"N");
		    }
				
		    long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
		           
	        Language language = null;
	        
	        if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
	              language = ABSSettings.getCurrentLanguage();
	        } else {
	              language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
	        }
	        language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
	        ren.setParameter("{?PARAM_LANGUAGECODE}",language.getCode());
	        if (preview) {
	           	PrintingEngineManager.getInstance().printPreview(ren);
	        } else {
	        	PrintingEngineManager.getInstance().print(ren);
	        }
		 }catch(Exception e) {
		     ExceptionHandler.handle(e);
		 }
	}
	
	/**
	 * Sets the background to the user-info colour for rows whose customer has instructions, or
	 * null otherwise. Calling super again afterwards makes DefaultTableCellRenderer use that
	 * background for unselected cells.
	 */
	public class UserInstructionsColorCellRenderer extends DefaultTableCellRenderer{

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			
			//Try to get user info from JABSTablePanel
			IABSTableModel model = getTableModel();
	 
			if (model != null) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				if(!(table instanceof JABSTable)){
					return comp;
				}

				int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);
				DTOPackingNote pn = (DTOPackingNote)model.getObjectAt(modelRow);
				Color color = null;
				long custId = pn != null ?pn.getCustomerID():-1;
				Customer customer = new Customer(custId);
				if (custId > 0 && btnUserInstruction != null && btnUserInstruction.hasUserInstruction(customer)){
		
					color = ABSSettings.COLOR_USERINFO;
				}
				this.setBackground(color);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		}
		
	}
	
	/**
	 * True only when every selected note is either an origin 14 customer packing note in status 40
	 * with processed linked notes (module on), or a linked note not in status 40. An empty
	 * selection gives false.
	 */
	public boolean areRowsSelectedForCustomerPackingNote() {
		if (selectedRows.size() <= 0) {
			return false;
		}

		Iterator it = selectedRows.iterator();
        DTOPackingNote pn = null;
		boolean found=false;
		while (it.hasNext()) {
			pn = (DTOPackingNote) it.next();
			
			boolean isPrintEnabledForCustomerPackingNote = (pn != null && 
				(((hasCustomerPackingNote && pn.getOrigin() == 14)
				&& pn.getStatusCode().equals("40") 
				&& pn.isCustomerPNWithProcessedLinkedNotes()) || (pn.isLinkedNote() && !pn.getStatusCode().equals("40"))));

			if(!isPrintEnabledForCustomerPackingNote){
				return false;
			}
			found=true; //at least one is CustomerPackingNote
		}
		return found;
	}
	
	/**
	 * True as soon as one selected note is a cleanroom batch. refreshButtons uses it to block
	 * cancelling.
	 */
	public boolean areRowsSelectedWithCleanroomBatch() {
		if (selectedRows.size() <= 0) {
			return false;
		}
		for (DTOPackingNote pn : selectedRows) {
			if (pn.isCleanroomBatch()) {
				return true;
			}
		}
		return false;
	}
	
	private Language languageDefault;
	/**
	 * Returns a copy of the customer's language when that language translates descriptions,
	 * otherwise languageDefault. Any failure while reading the customer's language also falls back
	 * to languageDefault.
	 */
	private Language getLanguageForConsignmentNote(Customer cust) {
		Language language=null;
		try {
			language=(Language)cust.getLanguage().makeCopy();
		} catch (Exception ex) {
			language=null;
		}
		if (language != null && language.isTranslateDescription()) {
			return language;
		} else {
			//get default language
			return languageDefault;
		}
	}
	
}
