/*
 * Implements the Swing form for entering and maintaining sales orders and credit notes for them.
 * It builds on the inherited JWorkOrder header fields, order-line grid and mode and access rules.
 * initialize creates the extra widgets and swaps in an order-line grid of its own, and jbInit,
 * which calls initialize first, lays them out as a header panel above a tabbed pane. Loading runs
 * through load and then mapObjectToScreen, which fills the header, then each tab through its
 * mapObjectToScreen* helper, and finally the enable* methods with a flag from isModifyAllowed;
 * saving goes the other way through mapScreenToObject and its mapScreenToObject* helpers.
 * Selection handlers such as customerSelected, debtorSelected and actionWorkOrderTypeSelected,
 * plus the small listener classes at the end, keep dependent fields in step. The fields
 * internalCustomer, subTotal2 and totalVAT carry state between these handlers.
 */
package obvatia.forms.garment;
import obvatia.bl.garment.AWORecord;
import obvatia.bl.garment.Item;
import obvatia.bl.garment.MailCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.CommunicationMethodComboBox;
import obvatia.forms.customer.ContactPersonComboBox;
import obvatia.forms.customer.JABSContactPersonSearchFields;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DateChangedActionListener;
import obvatia.swing.DateChangedEvent;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSInfoBox;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.BigDecimalUtilities;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.plant.Employee;
import javax.swing.JScrollPane;
import javax.swing.JPanel;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.SelectionCriteria;
import java.util.Iterator;

/**
 * Mode 1 is the add mode, as the comments below say. The checks in this class treat mode 3 as one
 * in which nothing may be changed, and give mode 2 most of the editing rules. Work order type
 * options 4, 5 and 12 are the ones this form maps to an origin and sub type in mapScreenToObject.
 */
public class JSalesOrder extends JWorkOrder {
  /**
   * The instruction buttons sit next to the customer and debtor search fields. enableHeader and
   * the selection handlers enable each button only while its customer or debtor has user
   * instructions, which hasUserInstruction checks.
   */
  private JABSUserInstructionButton btnInstructionsCustomer;
  private JABSUserInstructionButton btnInstructionsDebtor;
  
  /**
   * Created in initialize from the nested UserInstructionAction classes and attached to the two
   * instruction buttons, so a click shows the instructions of whatever customer or debtor is
   * selected at that moment.
   */
  protected AbstractAction actionUserInstructionCustomer = null;
  protected AbstractAction actionUserInstructionDebtor = null;
  
	//additional tab
  protected JLabel lblDebtor;
  /**
   * Restricted to debtors by setSearchForDebtor, and its action listener runs debtorSelected. For
   * an internal customer (type 1) the debtor, not the customer, supplies the currency, delivery
   * term, contact persons and the phased-delivery and partial-invoicing defaults.
   */
  protected JABSCustomerSearchField srfDebtor;

 	//additional info
  private JABSFaddingLabel titleAdditionalInfo;
  private JLabel lblResponsibleEmployee;
  private JABSEmployeeSearchField srfResponsibleEmployee;
  private JLabel lblContactPerson;
  /**
   * Only one of the two contact-person widgets is used for reading and writing the order, chosen
   * by settingExtContPersonSelection: 0 uses this combo box, and the other values use
   * srfContactPerson.
   */
  private ContactPersonComboBox cmbContactPerson;
  /**
   * Used when settingExtContPersonSelection is not 0. customerSelected and debtorSelected give it
   * the customer whose contact persons it searches, and preselect the only contact person when a
   * customer has exactly one.
   */
  private JABSContactPersonSearchFields srfContactPerson;
  private JLabel lblCommunicationMethod;
  private CommunicationMethodComboBox cmbCommunicationMethod;
  private JLabel lblDeliverFrom;
  /**
   * Can only be ticked for type option 4, deliver-from value 2 and a customer whose
   * customer-related value is above 0. actionDeliverType clears it whenever deliver-from value 1
   * is chosen.
   */
  private JABSCheckBox cbCustomerRelatedStock;
  private JABSCheckBox cbOffer;
  
  /**
   * Editable for non-driver orders that are not option 5, in mode 1 or in mode 2 while the status
   * code is 05, 10, 15, 20 or 25 (see enableAdditionalTab).
   */
  private JABSCheckBox cbBlocked;
  
  private JABSCheckBox cbBlockedForInvoice;
  
  private JABSCheckBox cbPartialInvoicing;
  
  /**
   * Title above the three printing checkboxes. These boxes only show flags loaded from the order
   * and are disabled in every path of this class.
   */
  private JABSFaddingLabel titlePrinted;
  
  private JABSCheckBox cbEmblemPickList;
  
  private JABSCheckBox cbLabels;
  
	//customer details
  private JABSFaddingLabel titleCustomerDetails;
  private JLabel lblCustomerCust;
  private JABSRedisplayField txtCustomerCust;
  private JLabel lblStreet1Customer;
  private JABSRedisplayField txtStreet1Customer;
  private JLabel lblStreet2Customer;
  private JABSRedisplayField txtStreet2Customer;
  private JLabel lblZipCodeCustomer;
  private JABSRedisplayField txtZipCodeCustomer;
  private JLabel lblCityCustomer;
  private JABSRedisplayField txtCityCustomer;
  private JLabel lblCountryCustomer;
  private JABSRedisplayField txtCountryCustomer;
  private JLabel lblRankingCustomer;
  private JABSRedisplayField txtRankingCustomer;
  private JLabel lblMarketSegmentCustomer;
  private JABSRedisplayField txtMarketSegmentCustomer;
  private JLabel lblSalesAreaCustomer;
  private JABSRedisplayField txtSalesAreaCustomer;
  private JLabel lblRemarkCustomer;
  private JABSTextArea txtRemarkCustomer;
  
	//debtor details
  private JABSFaddingLabel titleDebtorDetails;
  private JLabel lblCustomerDebtor;
  private JABSRedisplayField txtCustomerDebtor;
  private JLabel lblStreet1Debtor;
  private JABSRedisplayField txtStreet1Debtor;
  private JLabel lblStreet2Debtor;
  private JABSRedisplayField txtStreet2Debtor;
  private JLabel lblZipCodeDebtor;
  private JABSRedisplayField txtZipCodeDebtor;
  private JLabel lblCityDebtor;
  private JABSRedisplayField txtCityDebtor;
  private JLabel lblCountryDebtor;
  private JABSRedisplayField txtCountryDebtor;
  private JLabel lblRankingDebtor;
  private JABSRedisplayField txtRankingDebtor;
  private JLabel lblMarketSegmentDebtor;
  private JABSRedisplayField txtMarketSegmentDebtor;
  private JLabel lblSalesAreaDebtor;
  private JABSRedisplayField txtSalesAreaDebtor;
  private JLabel lblRemarkDebtor;
  private JABSTextArea txtRemarkDebtor;
  
	//Delivery details
  private JABSFaddingLabel titleDeliveryDetails;
  private JLabel lblShipmentType;
  private ShipmentTypeComboBox cmbShipmentType;
  private JLabel lblDeliveryTerm;
  private DeliveryTermComboBox cmbDeliveryTerms;
  
	//payment details
  private JABSFaddingLabel titlePaymentDetails;
  private JLabel lblPaymentTerm;
  /**
   * The three terms-tab text fields are display-only and show the debtor's billing info as "code |
   * description", or stay empty when the debtor, its billing info or the entry is missing.
   */
  private JABSRedisplayField txtPaymentTerms;
  private JLabel lblCustomerBank;
  private JABSRedisplayField txtBankInstitution;
  private JLabel lblLaundryBank;
  private JABSRedisplayField txtLaundryBankInstitution;
  
  
	//representatives
  private JABSFaddingLabel titleRepresentatives;
  /**
   * The representatives tab is a small grid. Each row pairs a timestamp with the user shown as
   * "number | name", taken from an employee when the order has one and otherwise from a loaded
   * SysUserProfile.
   */
  private JLabel lblTimestamp;
  private JLabel lblEmployee;
  private JLabel lblCreated;
  private JABSRedisplayDate dfCreationTime;
  private JLabel lblWebUser;
  private JABSRedisplayDate dfWebUser;
  private JLabel lblApprove;
  private JABSRedisplayDate dfApproveTime;
  private JLabel lblLastModified;
  private JABSRedisplayDate dfLastModified;
  private JLabel lblPackingDepartment;
  private JABSRedisplayField txtPackingDepartment;
  private JABSRedisplayField txtCreationUser;
  private JABSRedisplayField txtWebUser;
  private JABSRedisplayField txtApprovalUser;
  private JABSRedisplayField txtSystemUser;
  
	//internal remark
  private JABSFaddingLabel titleInternalRemark;
  private JABSTextArea txtInternalRemark;
  
	//external remark
  private JABSFaddingLabel titleExternalRemark;
  private JABSTextArea txtExternalRemark;

	//Axapta
  private JABSFaddingLabel titleAxapta;

// financial details 
  private JABSFaddingLabel titleFinancialDetails;
  private JLabel lblAccumulatedAllSales;
  private JABSRealRedisplayField txtAccumulatedAllSales;
  private JLabel lblAccumulatedDiscountAllSales;
  private JABSRealRedisplayField txtAccumulatedDiscountAllSales;
  private JLabel lblAccumulatedAllEmblems;
  private JABSRealRedisplayField txtAccumulatedAllEmblems;
  private JLabel lblAccumulatedDiscountAllEmblems;
  private JABSRealRedisplayField txtAccumulatedDiscountAllEmblems;
  private JLabel lblSubtotal1;
  private JABSRealRedisplayField txtSubtotal1;
  private JLabel lblGeneralOrderDiscount;
  private JABSRealRedisplayField txtGeneralOrderDiscount;
  private JLabel lblPercentage;
  private JLabel lblPercentageSign;
  /**
   * The only editable amount that feeds the totals, limited to 0..100. mapScreenToObjectFinancial
   * stores it as the order's discount percentage, and mapObjectToScreenFinancial applies it to
   * subtotal 1.
   */
  private JABSRealTextField txtPercentage;
  private JLabel lblSubtotal2; 
  private JABSRealRedisplayField txtSubtotal2;
  private JLabel lblTransportCost;
  /**
   * Editable in mode 2. Its action listener recomputes net and gross from the cached subTotal2 and
   * totalVAT without calling the server again.
   */
  private JABSRealTextField txtTransportCost;
  private JLabel lblWeight;
  /**
   * Shows either the weight stored on the order or, when the stored value is -999, the weight the
   * server computes from the lines. Either way the shown value is written back on save.
   */
  private JABSRealTextField txtWeight;
  private JLabel lblNetOrderAmount;
  private JABSRealRedisplayField txtNetOrderAmount;
  private JLabel lblVAT;
  private JABSRealRedisplayField txtVAT;
  private JLabel lblGrossOrderAmount;
  private JABSRealRedisplayField txtGrossOrderAmount;
  /**
   * The four currency fields show the debtor currency code next to the subtotals, net and gross
   * amounts; they stay empty when the debtor has no currency.
   */
  private JABSRedisplayField txtSubtotal1Currency;
  private JABSRedisplayField txtSubtotal2Currency;
  private JABSRedisplayField txtAmountCurrency;
  private JABSRedisplayField txtGrossAmountCurrency;

  /**
   * Read once in initialize, before initializeAdditionalTab uses it to decide which contact-person
   * widget is required. It falls back to 0, the combo box, when the setting cannot be read.
   */
  private int settingExtContPersonSelection;
  /**
   * Read in initialize. When the read fails it stays at the int default of 0. Only the value 1
   * adds the emblem discount row to the financial tab in jbInitFinancial.
   */
  private int settingEmblemsOnSalesNote;

  /**
   * Deliveries grid shown as its own tab. mapObjectToScreen hands it each loaded order, and
   * actionPerformed hands it the customer.
   */
  DeliveriesTable deliveriesTable;
  
  /**
   * Set as a side effect of isModifyAllowed through setModifyHeaderAllow, and read through
   * isOrderHeaderModificationAllowed when the grid decides whether the header may be unlocked
   * again.
   */
  private boolean modifyHeaderAllow;
  //cache plant department
  private static boolean plantDepartmentLoaded = false;
  /**
   * These two static fields form a cache shared by every instance of the form. The flag is set
   * only after a workstation plant department was found, so while the workstation has none the
   * lookup is repeated for each new order.
   */
  private static PlantDepartment plantDepartment = null;
  /**
   * The packing department of the loaded order. mapScreenToObjectRepresentaives writes it back
   * unchanged for any order not in mode 1, because the tab shows it but cannot edit it.
   */
  private PlantDepartment initialPlantDepartment = null;
  /**
   * Tabs in the order jbInit adds them: additional info, customer details, terms, representatives,
   * deliveries, remarks, financial, ordered items, then Axapta when hasAxapta is set.
   */
  JTabbedPane mainPanel;
  /**
   * When true, mapObjectToScreen empties the deliveries grid before giving it the new order, just
   * as it does in mode 1 or when started from sales notes.
   */
  protected boolean workorderChanged;
  /**
   * Read only when the form was started from sales notes in mode 1. Tab 1 takes the customer from
   * the parent JMaintainSalesNotes and locks it, and tab 2 clears the customer and delivery point
   * fields after mapping.
   */
  private int calledFromTabNumber;
  /**
   * True when the selected customer has customer type 1. customerSelected, debtorSelected,
   * mapObjectToScreenTerms and mapObjectToScreen recompute it, and the other handlers read it to
   * choose between debtor and customer values.
   */
  boolean internalCustomer;
  /**
   * subTotal2 and totalVAT are kept from the last mapObjectToScreenFinancial run with an order id
   * above 0, so that actionTransportCostChanged can recompute the net and gross amounts on its
   * own.
   */
  double subTotal2;
  double totalVAT;
  /**
   * Result of the TRADE module check for the current plant. It stays false when the check fails,
   * and then the generate-delivery-notes button stays hidden.
   */
  private boolean hasTrade;


  /**
   * Constructor
   */  
  public JSalesOrder(){
  	this(0);
  }


  /**
   * Constructor (to initialize where the form comes from and therefore which tab is default selected)
   */  
  public JSalesOrder(int startedFrom) {
		
  	this(startedFrom, 0);
  	
  }

  /**
   * Constructor
   */  
  public JSalesOrder(int startedFrom, int tabNumber) {
  	super();
  	// startedFrom selects the sales-notes branches in mapObjectToScreen, mapObjectToScreenDetails,
  	// enableHeader and canChangeDeliveryFrom. The flag for work order status control is derived
  	// from it here once.
  	this.startedFrom = startedFrom;
  	fromWorkOrderStatusControl = (startedFrom == STARTED_FROM_WOSC); 
  	  
  	// Kept for mapObjectToScreen and enableHeader. It has an effect only together with
  	// STARTED_FROM_SN in mode 1.
  	calledFromTabNumber = tabNumber;  	
  }


  /**
   * Initialize GUI
   */
  @Override
  protected void initialize() {
  		// The base class must run first, because the inherited widgets reconfigured below
  		// (srfWorkOrder, cmbWorkOrderType, srfCreditForSalesNote, cmbStockRoom and others) are
  		// created there.
  		super.initialize();
  		
      // Turns off the inherited filter that hides sales and credit notes. Further down the
      // opposite filter is switched on, so the order search lists only sales and credit notes.
      srfWorkOrder.setFilterForNotSalesAndCreditNotes(false);
      
  		try {
  			// A failing read is reported and replaced by 0, so the contact-person combo box
  			// becomes the required widget.
  			settingExtContPersonSelection = ProxyAppServer.getInstance().getIntegerSettingValue("EXTCONTPERSONSELECTION");    		
  		} catch (Exception e) {
  			ExceptionHandler.handle(e);
  			settingExtContPersonSelection = 0;
  		}

  		try {
  			// Unlike the setting above, no fallback is assigned, so the field keeps its default of
  			// 0 and the emblem discount row is left out of the layout.
  			settingEmblemsOnSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("EMBLEMSONSALESNOTE");    		
  		} catch (Exception e) {
  			ExceptionHandler.handle(e);
  		}

      try {
        // The module check asks for the plant of the current business unit. A failure is only
        // logged, and hasTrade stays false.
        hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"TRADE");
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "Fail to check TRADE module!");  
      }

      // Only sales orders can be picked as the order a credit note refers to.
      srfCreditForSalesNote.setFilterForSalesOnly(true);

  		// Create button for customer instructions and its actions
      btnInstructionsCustomer = new JABSUserInstructionButton(getParentFrame(), "SalesOrder");
      // Both instruction buttons start disabled. They are enabled later by enableHeader,
      // customerSelected or debtorSelected once a customer with instructions is shown.
      btnInstructionsCustomer.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
      actionUserInstructionCustomer = new UserInstructionActionCustomer(this);
      btnInstructionsCustomer.addActionListener(actionUserInstructionCustomer);
      btnInstructionsCustomer.setEnabled(false);
      
      // Create button for debtor instructions and its actions
      btnInstructionsDebtor = new JABSUserInstructionButton(getParentFrame(), "SalesOrder");
      btnInstructionsDebtor.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
      actionUserInstructionDebtor = new UserInstructionActionDebtor(this);
      btnInstructionsDebtor.addActionListener(actionUserInstructionDebtor);
      btnInstructionsDebtor.setEnabled(false);
  		
			// The inherited labels are renamed for sales orders; the resource keys come from the
			// bundle in res.
			lblWorkOrderType.setText(res.getString("lblWorkOrderTypeSO_Text"));
  		lblWorkOrder.setText(res.getString("lblWorkOrderNo_Text"));
      lblCreditForSalesNote.setText(res.getString("lblSalesNoteReference_Text"));

      // The customer search is limited to the current business unit or to customers whose
      // activities it processes, and only to regular or internal customers.
      srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(ABSSettings.getCurrentBusinessUnit().getID());       
      srfCustomer.setFilterForRegularOrInternalCustomersOnly(true);
      srfCustomer.setShowInstructions(true, "SalesOrder");
      // The pop-up that would show instructions on selection is suppressed for both search fields.
      // The instructions are reached through the two buttons instead.
      srfCustomer.setSupressInstructionsPopUp(true);

      lblDebtor = new JLabel();
      lblDebtor.setText(res.getString("lblDebtor_Text"));
      
      srfDebtor = new JABSCustomerSearchField();
      srfDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      // Every debtor chosen in the field runs debtorSelected, which refreshes departments,
      // currency, contact persons and defaults from the new debtor.
      srfDebtor.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            debtorSelected();
          }
      });      
      srfDebtor.setSearchForDebtor(true);
      srfDebtor.getAccessibleContext().setAccessibleName(lblDebtor.getText());

      srfDebtor.setShowInstructions(true, "SalesOrder");
      srfDebtor.setSupressInstructionsPopUp(true);


      cmbWorkOrderType.setNotNull(true);
      // replace default combo model in order to enable/disable some options
      cmbWorkOrderType = new WorkOrderTypeComboModel().createComboBox();
      // The listener has to be attached to the new combo box. Anything registered on the replaced
      // inherited instance would not hear type changes.
      cmbWorkOrderType.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            actionWorkOrderTypeSelected();
          }
      });
      
      // Cleared before the extra options are made visible, so no option is selected until
      // mapObjectToScreen or the user picks one.
      cmbWorkOrderType.clearField();
      // show the additional sales order types
      cmbWorkOrderType.setOptionVisible(4, true);
      // Options 4, 5 and 12 are the types this form maps: 4 and 12 give origin 6 with sub type 0
      // and 2, and 5 gives origin 7 with a reference to the credited order.
      cmbWorkOrderType.setOptionVisible(5, true);
      cmbWorkOrderType.setOptionVisible(12, true);
      cmbWorkOrderType.setPreferredSize(new Dimension(130,19));// change preferred size for supporting different label than ComboModel ones
      
  		//link to credit for sales note
      srfCreditForSalesNote.addActionListener(new ActionListener(){  
  			// Picking the order to credit copies its discount percentage, but only while option 5
  			// is selected (see actionSalesNoteSelected).
  			public void actionPerformed(ActionEvent e) {
  				actionSalesNoteSelected();
  			}       	 
       });
  		
      // The order search no longer filters by business unit alone, but by business unit or by a
      // stock room that the business unit manages.
      srfWorkOrder.setFilterForBusinessUnit(false);      
      srfWorkOrder.setFilterForBUorStockroomManagedByBU(true);
      srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
      srfWorkOrder.getAccessibleContext().setAccessibleName(res.getString("lblWorkOrder_Text"));
      srfWorkOrder.setFilterForOnlySalesAndCreditNotes(true);

      
      // Department and reason code are required. The reason code combo box is replaced by one
      // built for sales orders, and the label is pointed at the new instance.
      cmbDepartment.setNotNull(true);
  		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "SalesOrder");
  		cmbReasonCode.setNotNull(true);
  		lblReasonCode.setLabelFor(cmbReasonCode);  		
  		
  		// The stock room list holds the rooms of the current business unit and those it services.
  		cmbStockRoom.refreshCurrentBU();
  		cmbStockRoom.refreshServicedByBU(ABSSettings.getCurrentBusinessUnit());
      
      
	    //manage table with order lines
      linesTable = new OrderLinesTable(this){
	    		//fill in combos and mailcodetable after line is added automatically on ENTER
    	       protected void setRowValues(int row){
    	        	// After the base class fills a new row, the form copies the grid lines into
    	        	// the order and refreshes the financial tab and the dates that depend on the
    	        	// lines.
    	        	super.setRowValues(row);    	
           	        	JSalesOrder.this.modifyItemsDuringWorkorderLineEntry();
      		  }

    		  // After an edit ends, the header is locked or unlocked. With no new item keys it
    		  // follows isQuantityToUpdate, but only when header changes are allowed at all; with
    		  // new item keys it stays locked.
    		  public boolean stopCellEditing() {
    		    	
	    		      boolean wasEditing = super.stopCellEditing();
	    		      
	    		      // Nothing happens when no cell was being edited, so the header state is left
	    		      // as it was.
	    		      if (wasEditing) {
	            		if (newWorkOrderItemKeys == null || newWorkOrderItemKeys.size() == 0) {
	            			if (isOrderHeaderModificationAllowed()) {
	            					// disableModificationHeaderFields(false) re-enables the header
	            					// only as far as isOrderHeaderModificationAllowed permits, so
	            					// a false result here never unlocks a header that the order's
	            					// status keeps locked.
	            					disableModificationHeaderFields(isQuantityToUpdate());
	            			}
	            		} else {
	            			// New lines exist, so the header fields that the lines depend on stay
	            			// locked.
	            			disableModificationHeaderFields(true);
	            		}      
	    
	    		      }
	    		      
	    		      return wasEditing;
	    		}

    		  
    		  protected void createRow(int line) {
  	            // Adding a row always locks the header, even before any value is typed.
  	            super.createRow(line);
  	            disableModificationHeaderFields(true);
    		  }

    		  /**
    		   * Used for removing order lines when a replacement work order is created
    		   */ 
    		  public void removeWorkOrderLines(String replAWORecKeys){
  	    	  
    		      // replAWORecKeys is a ';'-separated list of "workOrderKey#aWORecordKey" pairs,
    		      // for example "12#34;56#78". A row is removed when both of its keys match one
    		      // pair.
    		      MailCode mc = null;
    		      Item itm = null;
    		      int itemIndex = -1;
    		      int lowerIndex;
    		      BigDecimal qty;
    		      boolean upDatingWOItemList = false;
    	    	  
    		      // The key set is used only to count rows; rows are read from vecLinesData by
    		      // index.
    		      Object keyVals[] = linesPersitentObjectCollections.keySet().toArray();
  	    	  
    		      // Walks from the last row to the first, so removeRow(i) never shifts rows that
    		      // are still to be visited.
    		      for (int i = keyVals.length - 1; i >= 0; i--) {
    		    	  
  		    	  	  JSalesOrderLine rowData = (JSalesOrderLine)(this.vecLinesData.get(getRowVector(i)));
  		    	  	  // A fresh tokenizer is needed for every row, because a StringTokenizer
  		    	  	  // cannot be rewound after it is used up.
  		    	  	  StringTokenizer token = new StringTokenizer(replAWORecKeys,";");

  	    	          while (token.hasMoreTokens()){
  	    	        	  String listValue = token.nextToken();
  	    	        	  // The pair is split at the first '#': "12#34" gives woRecKey "12" and
  	    	        	  // aWORecKey 34. A pair without '#' or with a non-numeric part throws out
  	    	        	  // of the method.
  	    	        	  String woRecKey = new String(listValue.substring(0,listValue.indexOf("#")));
  	    	        	  Long aWORecKey = new Long(listValue.substring(listValue.indexOf("#")+1 ,listValue.length()));
  	    	        	  
  	    	        	  // Both keys must match. The same AWO record on a row of another work
  	    	        	  // order item is left alone.
  	    	        	  if (rowData.hasAWORecKey(aWORecKey) && rowData.hasWorkOrderItemKey(new Long(woRecKey))) {
	    	        		  qty = (BigDecimal)rowData.getValueAt(NO_OF_A_ART_COL);
	    	        		  // Rows marked not removable or with a quantity below 1 are kept.
	    	        		  // continue only goes on to the next pair, and the warning is shown
	    	        		  // once after the loop.
	    	        		  if (!rowData.getRemovable() || !BigDecimalUtilities.isGE(qty, BigDecimal.ONE)) {
	    	        			  //Workorder line can't be removed
	    	        			  //put info message after all removing was done
	  	    	        		  upDatingWOItemList = true;
	    	        			  continue;
	    	        		  }
	    	        		  
	    	        		  if(qty.signum() == 0){
	    	                      try {
									updateAccumulatedQuantities(false, rowData);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
	    	        		  }
	    	        		  
	    	        		  // The mail code and item tables are updated first, from the row's
	    	        		  // own data and its quantity, because the row holding that data is
	    	        		  // removed right after.
	    	        		  mc = rowData.getMailCode();
	    	        		  itm = rowData.getItem();
	    	        		  itemIndex = rowData.findItemAndColorCodeIndex();
	    	        		  lowerIndex = rowData.findLowerBoundIndex(qty); 
            		    
	    	        		  this.mailcodeTable.removeMailCodeLines(lowerIndex, mc);
	    	        		  this.itemTable.removeItemLines(mc, itm, qty, rowData.getItemAndColor(), itemIndex ,rowData.getValueAt(NO_OF_ART_COL)); 
    		    	                  
  		    	        		  this.removeRow(i);
  		    	        		  // At most one removal per row: once the row is gone the
  		    	        		  // remaining pairs are not checked against it.
  		    	        		  break;
  	    	        	  }
  	    	          }  	    	          
    		      }  
  	    	  
	    		  // display info message if needed
	    		  if (upDatingWOItemList) {
	    			  // A single warning covers every kept row, however many there were.
	    			  JABSInfoBox infoBox = new JABSInfoBox(res.getString("titleWarning"),
                          res.getString("msgCannotRemoveWorkOrderLine"));
	    			  infoBox.showMessage();
	    		  }
	    	  }

	    	  /**
	    	   * Data validation, compares DR/SPR Code of AWO with DR/SPR code in RDM String
	    	   */
	    	  protected void validateDRSPRGroups(AWORecord awoRecord, String drSprCode) throws Exception{
	    		  // A null or empty code skips the check; otherwise the AWO record key is passed
	    		  // to validateAWODRSPRGroups, which may throw to reject the line.
	    		  if (drSprCode != null && !drSprCode.isEmpty()){
	    			  validateAWODRSPRGroups(awoRecord.getRecKey(), drSprCode);
	    		  }	    		  
	    	  }

	    	  /**
	    	   * Uses the customer's order date as the reference date
	    	   *
	    	   * @return java.sql.Date
	    	   */
	    	  protected java.sql.Date getTodayDate(){
	    		  // The grid takes the ordered-by-customer date as its date of today, so dates
	    		  // that depend on the lines follow the order date rather than the clock.
	    		  return JSalesOrder.this.getOrderedByCustomerDate();
	    	  }

      };      
      
      linesTable.setPreferredSize(new Dimension(400,200));      
      
      // The tabs are built after the settings reads above. initializeAdditionalTab needs
      // settingExtContPersonSelection to decide which contact-person widget is required.
      initializeAdditionalTab();
      
      initializeDetailsTab();

      initializeTermsTab();
      
      initializeRepresentaivesTab();

      initializeRemarkTab();

      // The Axapta widgets are configured only when hasAxapta is set. jbInit and the mapping and
      // enable methods check the same flag before they touch them.
      if  (hasAxapta) {      
        initializeAxaptaTab();
      }

      // The financial tab comes after the credit-for-sales-note listener was registered.
      // actionSalesNoteSelected therefore checks txtPercentage for null before using it.
      initializeFinancialTab();
      
  	  // Created last. jbInit adds it as the deliveries tab, and mapObjectToScreen populates it for
  	  // each order.
  	  deliveriesTable = new DeliveriesTable();
	  linesTable.setPreferredSize(new Dimension(400,200));
  }

  /**
   * Takes over the discount percentage of the selected sales note for credit notes
   */
  private void actionSalesNoteSelected() {

    // The search field may hold no order, in which case nothing is copied.
    WorkOrder wo = (WorkOrder)srfCreditForSalesNote.getPersistentObject();
  		// Only option 5 takes over the discount. For other types the percentage comes from the
  		// customer (see customerSelected and mapObjectToScreenFinancial).
  		if (cmbWorkOrderType.getSelectedOption()==5) {	
	
	        if (txtPercentage!=null && wo!=null) {
	        	txtPercentage.setValue(wo.getDiscountPercentage());
	        }
  		}
  }

  /**
   * Checks that the order date is not in the future
   */
  private boolean isDateAllowed() {
  	// The bundle is loaded lazily here, so the messages work even when res has not been set yet.
  	if (res == null) {
  		res = ABSResourceBundle.getBundle("WorkOrder_Res");
  	}  
  	
  	// Only a date after the current instant is refused, and a missing date passes. For example, a
  	// date for tomorrow shows the error and returns false.
  	if (dfOrderedByCustomer.getDate()!=null && dfOrderedByCustomer.getDate().after(new java.sql.Date(System.currentTimeMillis()))) {
		  JOptionPane.showMessageDialog(this,
		  		res.getString("msgErrorFurureDate"),
	        res.getString("Error"),        
				  JOptionPane.ERROR_MESSAGE);
		  return false; 
  	}
    
    return true;
  }   
  
  /**
   * clears all fields, including distribution point and department choices
   */
  @Override
  public void clearAllFields() {
  	// The two combo boxes hold items for the previous customer and department, so they are emptied
  	// as well as cleared, which the base class does not do.
  	super.clearAllFields();
  	  	
  	cmbDistributionPoint.removeAllItems();
  	cmbDepartment.removeAllItems();
  }
  
  /**
   * axapta tab
   */
  private void initializeAxaptaTab(){
  	// Only the title and the VKO field size are set here; the other Axapta widgets come from the
  	// base class.
  	titleAxapta = new JABSFaddingLabel(); 
		titleAxapta.setText(res.getString("titleAxapta_Text"));
    cbExported.setText(res.getString("cbExported"));
    txtVkoNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
  }    


  /**
   * terms tab
   */
  private void initializeTermsTab(){
  	dfOrderedByCustomer.addDateChangeListener(new DateChangedActionListener(){
            public void dateChanged(DateChangedEvent e){
            }
        });

    titleDeliveryDetails = new JABSFaddingLabel(); 
    // The delivery details title and the payment details title below split the terms tab into two
    // sections, and jbInitTerms places the fields under them.
    titleDeliveryDetails.setText(res.getString("titleDeliveryDetails_Text"));
    lblEntryDate.setText(res.getString("lblEntryDate"));
    lblFullfillmentDate.setText(res.getString("lblFullfillmentDate"));

    //Payment details
    titlePaymentDetails = new JABSFaddingLabel(); 
    titlePaymentDetails.setText(res.getString("titlePaymentDetails_Text"));

    lblShipmentType = new JLabel(); 
    lblShipmentType.setText(res.getString("lblShipmentType_Text"));
    // The shipment type is required, and a selected type that is not available is highlighted
    // instead of being dropped.
    cmbShipmentType = ShipmentTypeComboBox.createComboBox(true, true);
    cmbShipmentType.setNotNull(true);
    cmbShipmentType.setHighlightUnavailableObject(true);
		// The check runs only on permanent focus loss, so switching to another window does not
		// bring up the dialog.
		cmbShipmentType.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					checkDeliveryTermsVsShipmentType();
				}
			}
		});  
    cmbShipmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblShipmentType.setLabelFor(cmbShipmentType);
    
    lblDeliveryTerm = new JLabel(); 
    lblDeliveryTerm.setText(res.getString("lblDeliveryTerm_Text"));
    // Starts empty. refreshCurency fills it with the terms for the debtor's or customer's currency
    // once a customer is known.
    cmbDeliveryTerms = DeliveryTermComboBox.createEmptyComboBox(true);
    cmbDeliveryTerms.setHighlightUnavailableObject(true);
		cmbDeliveryTerms.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					checkDeliveryTermsVsShipmentType();
				}
			}
		});    
    cmbDeliveryTerms.setNotNull(true);
    cmbDeliveryTerms.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDeliveryTerm.setLabelFor(cmbDeliveryTerms);
    
    
    lblPaymentTerm = new JLabel(); 
    lblPaymentTerm.setText(res.getString("lblPaymentTerm_Text"));
    // The payment fields are redisplay fields and are never written back to the order.
    txtPaymentTerms = new JABSRedisplayField();
    txtPaymentTerms.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblCustomerBank = new JLabel(); 
    lblCustomerBank.setText(res.getString("lblCustomerBank_Text"));
    txtBankInstitution = new JABSRedisplayField();
    txtBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    
    lblLaundryBank = new JLabel(); 
    lblLaundryBank.setText(res.getString("lblLaundryBank_Text"));
    txtLaundryBankInstitution = new JABSRedisplayField();
    txtLaundryBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
  }


	
	
	/**
	 * Create the Financial  Tab.
	 */
	private void initializeFinancialTab() {

            /////////////////////////////////////////////////////////////////////////////////////////////////
            // FINANCIAL DETAILS
            titleFinancialDetails = new JABSFaddingLabel();
            // Each amount gets a label and a disabled redisplay field. mapObjectToScreenFinancial
            // later sets the number of fraction digits from the debtor currency.
            titleFinancialDetails.setText(res.getString("titleFinancialDetails"));

            lblAccumulatedAllSales = new javax.swing.JLabel();
            lblAccumulatedAllSales.setText(res.getString("lblAccumulatedAllSales"));
            txtAccumulatedAllSales = new JABSRealRedisplayField(10, 2);
            txtAccumulatedAllSales.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Disabled because the value is computed from the server totals and cannot be typed
            // in.
            txtAccumulatedAllSales.setEnabled(false);

            lblAccumulatedDiscountAllSales = new javax.swing.JLabel();
            lblAccumulatedDiscountAllSales.setText(res.getString("lblAccumulatedDiscountAllSales"));
            txtAccumulatedDiscountAllSales = new JABSRealRedisplayField(10, 2);
            txtAccumulatedDiscountAllSales.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtAccumulatedDiscountAllSales.setEnabled(false);

            lblAccumulatedAllEmblems = new javax.swing.JLabel();
            lblAccumulatedAllEmblems.setText(res.getString("lblAccumulatedAllEmblems"));
            txtAccumulatedAllEmblems = new JABSRealRedisplayField(10, 2);
            txtAccumulatedAllEmblems.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtAccumulatedAllEmblems.setEnabled(false);

            lblAccumulatedDiscountAllEmblems = new javax.swing.JLabel();
            lblAccumulatedDiscountAllEmblems.setText(res.getString("lblAccumulatedDiscountAllEmblems"));
            txtAccumulatedDiscountAllEmblems = new JABSRealRedisplayField(10, 2);
            txtAccumulatedDiscountAllEmblems.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtAccumulatedDiscountAllEmblems.setEnabled(false);

            lblSubtotal1 = new javax.swing.JLabel();
            lblSubtotal1.setText(res.getString("lblSubtotal1"));
            txtSubtotal1 = new JABSRealRedisplayField(10, 2);
            txtSubtotal1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtSubtotal1.setEnabled(false);

            lblGeneralOrderDiscount = new javax.swing.JLabel();
            lblGeneralOrderDiscount.setText(res.getString("lblGeneralOrderDiscount"));
            txtGeneralOrderDiscount = new JABSRealRedisplayField(10, 2);
            txtGeneralOrderDiscount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtGeneralOrderDiscount.setEnabled(false);

            lblPercentage = new javax.swing.JLabel();
            lblPercentage.setText(res.getString("lblPercentage"));
            lblPercentageSign = new javax.swing.JLabel();
            lblPercentageSign.setText(res.getString("lblPercentageSign"));
            txtPercentage = new JABSRealTextField(10, 2);
            // The percentage field refuses values outside 0..100, so the discount can never exceed
            // subtotal 1.
            txtPercentage.setMinValue(0.0);
            txtPercentage.setMaxValue(100.0);
            txtPercentage.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            
            lblSubtotal2 = new javax.swing.JLabel();
            lblSubtotal2.setText(res.getString("lblSubtotal2"));
            txtSubtotal2 = new JABSRealRedisplayField(10, 2);
            txtSubtotal2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtSubtotal2.setEnabled(false);

            lblTransportCost = new javax.swing.JLabel();
            lblTransportCost.setText(res.getString("lblTransportCost"));
            txtTransportCost = new JABSRealTextField(10, 2);
            txtTransportCost.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // An action event on the field, such as pressing Enter, recomputes the net and gross
            // amounts.
            txtTransportCost.addActionListener(new TransportCostActionListener(this));

            lblWeight = new javax.swing.JLabel();
            lblWeight.setText(res.getString("lblWeight"));
            txtWeight = new JABSRealTextField(10, 2);
            txtWeight.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Disabled here; enableFinancialTab enables it in mode 2 when the tab may be changed.
            txtWeight.setEnabled(false);

            lblNetOrderAmount = new javax.swing.JLabel();
            lblNetOrderAmount.setText(res.getString("lblNetOrderAmount"));
            txtNetOrderAmount = new JABSRealRedisplayField(10, 2);
            txtNetOrderAmount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtNetOrderAmount.setEnabled(false);

            lblVAT = new javax.swing.JLabel();
            lblVAT.setText(res.getString("lblVAT"));
            txtVAT = new JABSRealRedisplayField(10, 2);
            txtVAT.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtVAT.setEnabled(false);

            lblGrossOrderAmount = new javax.swing.JLabel();
            lblGrossOrderAmount.setText(res.getString("lblGrossOrderAmount"));
            txtGrossOrderAmount = new JABSRealRedisplayField(10, 2);
            txtGrossOrderAmount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtGrossOrderAmount.setEnabled(false);

            // currencies displays initialise
            txtSubtotal1Currency = new JABSRedisplayField();
            // The currency fields are disabled redisplay fields. mapObjectToScreenFinancial fills
            // them with the debtor currency code or clears them.
            txtSubtotal1Currency.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
            txtSubtotal1Currency.setEnabled(false);
            
            txtSubtotal2Currency = new JABSRedisplayField();
            txtSubtotal2Currency.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
            txtSubtotal2Currency.setEnabled(false);
            
            txtAmountCurrency = new JABSRedisplayField();
            txtAmountCurrency.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
            txtAmountCurrency.setEnabled(false);
            
            txtGrossAmountCurrency = new JABSRedisplayField();
            txtGrossAmountCurrency.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
            txtGrossAmountCurrency.setEnabled(false);

    }

        

	/**
	 * Initializes all fields in the panel dealing with participating users and dates.
	 */
	private void initializeRepresentaivesTab() {

            // The two inherited salesperson search fields change their background when inactive.
            // enableRepresentaivesTab decides whether they are visible and enabled.
            this.srfSalesPerson1.setChangeBackgroundColorOnInactive(true);
            this.srfSalesPerson2.setChangeBackgroundColorOnInactive(true);

            titleRepresentatives = new JABSFaddingLabel();
            titleRepresentatives.setText(res.getString("titleRepresentatives_Text"));

            // timestamps
            lblTimestamp = new javax.swing.JLabel();
            lblTimestamp.setText(res.getString("lblTimestamp_Text"));
            lblEmployee = new javax.swing.JLabel();
            lblEmployee.setText(res.getString("lblEmployee_Text"));
            lblCreated = new javax.swing.JLabel();
            lblCreated.setText(res.getString("lblCreated_Text"));
            // The four timestamp fields are redisplay fields filled by
            // mapObjectToScreenRepresentatives; they have no matching setter in mapScreenToObject.
            dfCreationTime = new JABSRedisplayDate(3);
            dfCreationTime.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblCreated.setLabelFor(dfCreationTime);
            lblWebUser = new javax.swing.JLabel();
            lblWebUser.setText(res.getString("lblWebUser_Text"));
            dfWebUser = new JABSRedisplayDate(3);
            dfWebUser.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblWebUser.setLabelFor(dfWebUser);
            lblApprove = new javax.swing.JLabel();
            lblApprove.setText(res.getString("lblApprove_Text"));
            dfApproveTime = new JABSRedisplayDate(3);
            dfApproveTime.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            this.lblApprove.setLabelFor(this.dfApproveTime);
            lblLastModified = new javax.swing.JLabel();
            lblLastModified.setText(res.getString("lblLastModified_Text"));
            dfLastModified = new JABSRedisplayDate(3);
            dfLastModified.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblLastModified.setLabelFor(dfLastModified);
            // representatives
            lblSalesPerson1.setText(res.getString("lblSalesEmployee1"));
            // The salesperson fields are inherited; here they are only relabelled and sized.
            srfSalesPerson1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblSalesPerson2.setText(res.getString("lblSalesEmployee2"));
            srfSalesPerson2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblPackingDepartment = new javax.swing.JLabel();
            lblPackingDepartment.setText(res.getString("lblPackingDepartment_Text"));
            txtPackingDepartment = new JABSRedisplayField();
            txtPackingDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            // user
            // creation user
            txtCreationUser = new JABSRedisplayField();
            // The creation, web, approval and system user fields are display-only, each showing
            // "number | name" or a profile's name and full name.
            txtCreationUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            // web user
            txtWebUser = new JABSRedisplayField();
            txtWebUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            // approval user
            txtApprovalUser = new JABSRedisplayField();
            txtApprovalUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            txtSystemUser = new JABSRedisplayField();
            txtSystemUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

	}

	
	
	/**
	 * Initializes all fields in the panel with the additional order information.
	 */
	private void initializeAdditionalTab() {

            titleAdditionalInfo	= new JABSFaddingLabel();	
            titleAdditionalInfo.setText(res.getString("titleAdditionalInfo_Text"));

            lblCustomerReference.setText(res.getString("lblCustomerOrderNo_Text"));
            txtCustomerReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            lblPriority.setText(res.getString("lblPriority_Text"));
            cmbPriority.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            lblResponsibleEmployee = new javax.swing.JLabel();
            lblResponsibleEmployee.setText(res.getString("lblResponsibleEmployee_Text"));
            // The responsible employee is required and filtered to the active plant.
            // mapScreenToObjectAdditionalInfo stores it as the laundry employee responsible for
            // the order.
            srfResponsibleEmployee = new JABSEmployeeSearchField("SalesOrder");
            srfResponsibleEmployee.setFilterForActivePlantAndDialog(true);
            srfResponsibleEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            srfResponsibleEmployee.setNotNull(true);
            srfResponsibleEmployee.getAccessibleContext().setAccessibleName(lblResponsibleEmployee.getText());
            srfResponsibleEmployee.setChangeBackgroundColorOnInactive(true);

            lblContactPerson = new javax.swing.JLabel();
            lblContactPerson.setText(res.getString("lblContactPerson_Text"));
            srfContactPerson = new JABSContactPersonSearchFields();
            srfContactPerson.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            srfContactPerson.getAccessibleContext().setAccessibleName(lblContactPerson.getText());
            
            // The combo box is filled per customer by refresh in customerSelected, debtorSelected
            // and mapObjectToScreenAdditionalInfo.
            cmbContactPerson = ContactPersonComboBox.createComboBox(false);
            cmbContactPerson.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbContactPerson.setOptimiseCombo(false);
            lblContactPerson.setLabelFor(cmbContactPerson);
            // the setting decides whether the combo box or the search field is compulsory
            if (this.settingExtContPersonSelection == 0) {
                cmbContactPerson.setNotNull(true);
            } else {
                this.srfContactPerson.setNotNull(true);
            }
            
            lblCommunicationMethod = new javax.swing.JLabel();
            lblCommunicationMethod.setText(res.getString("lblCommunicationMethod_Text"));
            cmbCommunicationMethod = CommunicationMethodComboBox.createComboBox();
            // The communication method is required and is disabled for option 5 (see
            // enableAdditionalTab).
            cmbCommunicationMethod.setNotNull(true);
            cmbCommunicationMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblCommunicationMethod.setLabelFor(cmbCommunicationMethod);	
            
            lblDeliverFrom = new javax.swing.JLabel();
            lblDeliverFrom.setText(res.getString("lblDeliverFrom_Text"));
            cbCustomerRelatedStock = new JABSCheckBox();
            // the 1st check-box
            cbCustomerRelatedStock.setText(res.getString("cbCustomerRelatedStock_Text"));
            cbOffer = new JABSCheckBox();
            // the 2nd check-box
            cbOffer.setText(res.getString("cbOffer_Text"));
            cbBlocked = new JABSCheckBox();
            cbBlocked.setText(res.getString("cbBlocked_Text"));	
            // These two checkboxes come from the base class and are only relabelled here.
            cbAllowPhasedDelivery.setText(res.getString("cbAllowPhasedDelivery_Text"));
            cbDirectInvoice.setText(res.getString("cbDirectInvoice_Text"));
            cbBlockedForInvoice = new JABSCheckBox();
            cbBlockedForInvoice.setText(res.getString("cbBlockedForInvoice_Text"));
            // Unticking this box on an option 12 order asks for confirmation (see
            // actionBlockedForInvoice).
            cbBlockedForInvoice.addActionListener(new BlockedForInvoiceActionListener(this));

            cbPartialInvoicing = new JABSCheckBox();
            cbPartialInvoicing.setText(res.getString("cbPartialInvoicing_Text"));

            titlePrinted = new JABSFaddingLabel();
            titlePrinted.setText(res.getString("titlePrinting_Text"));
            cbPickListPrinted.setText(res.getString("cbPicklist_Text"));
            // The printed flags are only shown; every enable path in this class keeps them
            // disabled.
            cbPickListPrinted.setEnabled(false);
            cbEmblemPickList = new JABSCheckBox();
            cbEmblemPickList.setText(res.getString("cbEmblemPickList"));
            cbEmblemPickList.setEnabled(false);
            cbLabels = new JABSCheckBox();
            cbLabels.setText(res.getString("cbLabels_Text"));
            cbLabels.setEnabled(false);
            
            // Changing the deliver-from buttons runs actionDeliverType, which keeps the
            // customer-related stock box consistent.
            rbType.addActionListener(new RbTypeActionListener(this));            
                		
	}

	
	
	/**
	 * Initializes all fields in the dialogs remark panel.
	 */
	private void initializeRemarkTab() {
			
            titleInternalRemark = new JABSFaddingLabel();
            titleInternalRemark.setText(res.getString("titleInternalRemark_Text"));
            txtInternalRemark = new JABSTextArea();
            txtInternalRemark.setPreferredSize(new Dimension(1000, 1000));
            // Both remark areas accept 80 characters when extendedRemarkSalesNote is 0 and 1000
            // otherwise.
            txtInternalRemark.setNoOfChars(this.extendedRemarkSalesNote == 0 ? 80 : 1000);
            titleExternalRemark = new JABSFaddingLabel();
            titleExternalRemark.setText(res.getString("titleExternalRemark_Text"));
            txtExternalRemark = new JABSTextArea();
            txtExternalRemark.setPreferredSize(new Dimension(1000, 1000));
            txtExternalRemark.setNoOfChars(this.extendedRemarkSalesNote == 0 ? 80 : 1000);
		
	}

	
  private void initializeDetailsTab() {
	  
	    // The customer and debtor detail sets are built the same way and share resource keys. Only
	    // the fields differ, and they are filled from different sources.
	    titleCustomerDetails = new JABSFaddingLabel();
	    titleCustomerDetails.setText(res.getString("titleCustomerDetails_Text"));

	    lblCustomerCust = new JLabel();
	    lblCustomerCust.setText(res.getString("lblCustomer_Text"));
	    txtCustomerCust = new JABSRedisplayField();
	    txtCustomerCust.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    
	    lblStreet1Customer = new JLabel();
	    lblStreet1Customer.setText(res.getString("lblStreet1Customer_Text"));
	    txtStreet1Customer = new JABSRedisplayField();
	    txtStreet1Customer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    
		lblStreet2Customer = new JLabel();
		lblStreet2Customer.setText(res.getString("lblStreet2Customer_Text"));
		txtStreet2Customer = new JABSRedisplayField();
		txtStreet2Customer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblZipCodeCustomer = new JLabel();
		lblZipCodeCustomer.setText(res.getString("lblZipCodeCustomer_Text"));
		txtZipCodeCustomer = new JABSRedisplayField();
		txtZipCodeCustomer.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);

		lblCityCustomer = new JLabel();
		lblCityCustomer.setText(res.getString("lblCityCustomer_Text"));
		txtCityCustomer = new JABSRedisplayField();
		txtCityCustomer.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);

		lblCountryCustomer = new JLabel();
		lblCountryCustomer.setText(res.getString("lblCountryCustomer_Text"));
		txtCountryCustomer = new JABSRedisplayField();
		txtCountryCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblRankingCustomer = new JLabel();
		lblRankingCustomer.setText(res.getString("lblRankingCustomer_Text"));
		txtRankingCustomer = new JABSRedisplayField();
		txtRankingCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblMarketSegmentCustomer = new JLabel();
		lblMarketSegmentCustomer.setText(res
				.getString("lblMarketSegment_Text"));
		txtMarketSegmentCustomer = new JABSRedisplayField();
		txtMarketSegmentCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblSalesAreaCustomer = new JLabel();
		lblSalesAreaCustomer.setText(res.getString("lblSalesArea_Text"));
		txtSalesAreaCustomer = new JABSRedisplayField();
		txtSalesAreaCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblRemarkCustomer = new JLabel();
		lblRemarkCustomer = new JLabel();
		lblRemarkCustomer.setText(res.getString("lblRemarkCustomer_Text"));
		txtRemarkCustomer = new JABSTextArea();
		txtRemarkCustomer.setPreferredSize(new Dimension(1000, 100));
		lblRemarkCustomer.setLabelFor(txtRemarkCustomer);
	
	    titleDebtorDetails = new JABSFaddingLabel();
	    titleDebtorDetails.setText(res.getString("titleDebtorDetails_Text"));

	    lblCustomerDebtor = new JLabel();
	    lblCustomerDebtor.setText(res.getString("lblCustomer_Text"));
	    txtCustomerDebtor = new JABSRedisplayField();
	    txtCustomerDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    
	    lblStreet1Debtor = new JLabel();
	    lblStreet1Debtor.setText(res.getString("lblStreet1Customer_Text"));
	    txtStreet1Debtor = new JABSRedisplayField();
	    txtStreet1Debtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    
		lblStreet2Debtor = new JLabel();
		lblStreet2Debtor.setText(res.getString("lblStreet2Customer_Text"));
		txtStreet2Debtor = new JABSRedisplayField();
		txtStreet2Debtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblZipCodeDebtor = new JLabel();
		lblZipCodeDebtor.setText(res.getString("lblZipCodeCustomer_Text"));
		txtZipCodeDebtor = new JABSRedisplayField();
		txtZipCodeDebtor.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);

		lblCityDebtor = new JLabel();
		lblCityDebtor.setText(res.getString("lblCityCustomer_Text"));
		txtCityDebtor = new JABSRedisplayField();
		txtCityDebtor.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);

		lblCountryDebtor = new JLabel();
		lblCountryDebtor.setText(res.getString("lblCountryCustomer_Text"));
		txtCountryDebtor = new JABSRedisplayField();
		txtCountryDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblRankingDebtor = new JLabel();
		lblRankingDebtor.setText(res.getString("lblRankingCustomer_Text"));
		txtRankingDebtor = new JABSRedisplayField();
		txtRankingDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblMarketSegmentDebtor = new JLabel();
		lblMarketSegmentDebtor.setText(res
				.getString("lblMarketSegment_Text"));
		txtMarketSegmentDebtor = new JABSRedisplayField();
		txtMarketSegmentDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblSalesAreaDebtor = new JLabel();
		lblSalesAreaDebtor.setText(res.getString("lblSalesArea_Text"));
		txtSalesAreaDebtor = new JABSRedisplayField();
		txtSalesAreaDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblRemarkDebtor = new JLabel();
		lblRemarkDebtor = new JLabel();
		lblRemarkDebtor.setText(res.getString("lblRemarkCustomer_Text"));
		txtRemarkDebtor = new JABSTextArea();
		txtRemarkDebtor.setPreferredSize(new Dimension(1000, 100));
		lblRemarkDebtor.setLabelFor(txtRemarkDebtor);
  }

  
  /**
   * A null object is ignored, and the dates and terms shown stay as they were.
   */
  protected void mapObjectToScreenTerms(PersistentObject p_po) {
	  if(p_po == null)
	      return;

	  WorkOrder wo = (WorkOrder)p_po;
	  // Starting point for the next-delivery-date lookup: today, moved forward by the default
	  // number of requested delivery days.
	  Date startDate = new Date(System.currentTimeMillis());
	  // Recomputed from the customer field rather than from the order, so a customer picked but
	  // not yet saved is taken into account.
	  internalCustomer = false;
	  // customer type 1: internal customer
	  if(srfCustomer.getSelectedCustomer() != null)
			internalCustomer = srfCustomer.getSelectedCustomer().getCustomerType() == 1;
	  // mode 1: adding a new order
	  if(getMode() == 1) {
	      // For example, with defaultRequestedDeliveryDays 3 the contract manager is asked for the
	      // first delivery date from three days after today.
	      if(defaultRequestedDeliveryDays > 0) {
		    startDate = ABSUtil.getDatePlusDays(startDate, defaultRequestedDeliveryDays);
	      }
	      if(srfCustomer.getSelectedCustomer() != null) {
	        try {
                  // The server's next delivery date for the customer is used. If the lookup fails,
                  // the error is reported and today is shown instead.
                  dfDeliveryDate.setDate(ABSUtil.fromLongToDate(
                      ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(ABSUtil.fromDateToLong(startDate),
                      srfCustomer.getSelectedCustomer().getID(), -1L, 2, true)));
                } catch (Exception ex) {
                  ExceptionHandler.handle(ex);
                  dfDeliveryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
                }
              }
	      else
	        dfDeliveryDate.setDate(new java.sql.Date(System.currentTimeMillis()));

	      // A new order is entered and ordered today. Both fulfilment dates start at
	      // ABSUtil.getABSMaxDate() rather than at today.
	      dfEntryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
	      dfOrderedByCustomer.setDate(new java.sql.Date(System.currentTimeMillis()));
	      dfFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
	      dfExpectedFullfillmentDate.setDate(ABSUtil.getABSMaxDate());

	      // The delivery term list is limited to one currency: the debtor's for an internal
	      // customer and the customer's otherwise. Without that currency the list is not
	      // refreshed.
	      if(internalCustomer) {
			  if(wo.getDebtor() != null && wo.getDebtor().getCurrency() != null)
			    cmbDeliveryTerms.refreshCurency(wo.getDebtor().getCurrency().getID());
	      } else {
			  if(wo.getCustomer() != null && wo.getCustomer().getCurrency() != null)
			    cmbDeliveryTerms.refreshCurency(wo.getCustomer().getCurrency().getID());
	      }
	      // For option 5 the order's own delivery terms and shipment type are selected, even if
	      // they are no longer in the list.
	      if(cmbWorkOrderType.getSelectedOption() == 5) {
	          cmbDeliveryTerms.refreshExtraObjectAndSelect(wo.getDeliveryTerms());
	          cmbShipmentType.refreshExtraObjectAndSelect(wo.getShipmentType());
	      } else {
	          cmbShipmentType.setSelectedItem(getDefaultShipmentType());
	          // The customer's or debtor's delivery term is used only when both customer and
	          // debtor have one; otherwise the combo box's default term is used.
	          if (srfDebtor.getSelectedCustomer() != null && srfDebtor.getSelectedCustomer().getDeliveryTerm() != null 
	        		  && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getDeliveryTerm() != null )
	        	  cmbDeliveryTerms.refreshExtraObjectAndSelect(internalCustomer ? srfDebtor.getSelectedCustomer().getDeliveryTerm() : srfCustomer.getSelectedCustomer().getDeliveryTerm());
	          else cmbDeliveryTerms.refreshExtraObjectAndSelect(getDefaultDeliveryTerm()); 
	      }
	  } else {
	      // An existing order shows its stored dates and terms.
	      dfEntryDate.setDate(wo.getEntryDate());
	      dfOrderedByCustomer.setDate(wo.getRequestDate());
	      cmbShipmentType.refreshExtraObjectAndSelect(wo.getShipmentType());
	      dfDeliveryDate.setDate(wo.getNeededDate());
	      dfFullfillmentDate.setDate(wo.getCompletionDate());
	      dfExpectedFullfillmentDate.setDate(wo.getExpectedCompleteDate());
	      // The currency is refreshed only when the debtor and both currencies are present, and
	      // then comes from the debtor or the customer as internalCustomer decides.
	      if (wo.getDebtor() != null && wo.getDebtor().getCurrency() != null && wo.getCustomer().getCurrency() != null) { 
	    	  cmbDeliveryTerms.refreshCurency(internalCustomer?wo.getDebtor().getCurrency().getID():wo.getCustomer().getCurrency().getID());
	      }
	      cmbDeliveryTerms.refreshExtraObjectAndSelect(wo.getDeliveryTerms());
	  }
	  
	  // The three billing fields are rebuilt from the order's debtor each time, and cleared when
	  // any link of the chain is missing.
	  if (wo.getDebtor()!=null && wo.getDebtor().getCustomerBillingInfo() != null && wo.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null) 
		          txtPaymentTerms.setText(wo.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode() + " | "+wo.getDebtor().getCustomerBillingInfo().getPaymentTerms()
				  .getDescription(ABSSettings.getCurrentLanguage()));
	  else txtPaymentTerms.setText("");
	  if (wo.getDebtor()!=null && wo.getDebtor().getCustomerBillingInfo() != null && wo.getDebtor().getCustomerBillingInfo().getBankInstitution()!= null) 
		          txtBankInstitution.setText(wo.getDebtor().getCustomerBillingInfo().getBankInstitution().getIdCode() + " | "+wo.getDebtor().getCustomerBillingInfo().getBankInstitution().getDescription());
	  else txtBankInstitution.setText("");
	  if (wo.getDebtor()!=null && wo.getDebtor().getCustomerBillingInfo() != null && wo.getDebtor().getCustomerBillingInfo().getLaundryBankInstitution()!= null) 
		          txtLaundryBankInstitution.setText(wo.getDebtor().getCustomerBillingInfo().getLaundryBankInstitution().getIdCode() + " | "+wo.getDebtor().getCustomerBillingInfo().getLaundryBankInstitution().getDescription());
	  else txtLaundryBankInstitution.setText("");
	  
  }

  
  protected void mapObjectToScreenRepresentatives(PersistentObject p_po) {
	if(p_po == null)
	  return;

	  WorkOrder wo = (WorkOrder)p_po;
	  
	  // mode 1: adding a new order
	  if (getMode()==1) {
		  ArrayList list = null;
		  // The packing department is looked up once per JVM: the workstation's department is
		  // reloaded in full from the plant manager and then cached in the static fields.
		  if(!JSalesOrder.plantDepartmentLoaded) {
		        JSalesOrder.plantDepartment = ABSSettings.getWorkstationSettings().getPlantDepartment();
		        if(JSalesOrder.plantDepartment != null) {
		            try{
		              // If the reload fails, the workstation's own object is kept and still marked
		              // as loaded.
		              JSalesOrder.plantDepartment = (PlantDepartment)ProxyAppServer.
		                  getInstance().getPlantMgr().genericLoad(JSalesOrder.plantDepartment.getID(), PlantDepartment.class);
		            }catch(Exception e) {
		            }
		            JSalesOrder.plantDepartmentLoaded = true;
		       }
		  }

		  // A new order shows the cached department, or nothing when the workstation has none.
		  if(JSalesOrder.plantDepartment!=null)
		      txtPackingDepartment.setText(JSalesOrder.plantDepartment.getCode() + " | " + JSalesOrder.plantDepartment.getDescription());
		  else txtPackingDepartment.setText("");
	  } else {
		  // An existing order shows its own department and remembers it, so saving writes the same
		  // department back.
		  if (wo.getPlantDepartment()!=null) {
			  initialPlantDepartment=wo.getPlantDepartment();
			  txtPackingDepartment.setText(wo.getPlantDepartment().getCode() + " | " + wo.getPlantDepartment().getDescription()); 
		  } else {
			  txtPackingDepartment.setText(""); 
			  initialPlantDepartment=null;
		  }
	  }
	  
	  SysUserProfile currentUser = null;
	  
      // The creation row shows the order's system-user employee when there is one, else the
      // profile loaded by creation user id when that id is above 0, else nothing.
      dfCreationTime.setDate(wo.getCreationTimestamp());
      if (wo.getSystemUserEmployee()!=null)
  	  	txtCreationUser.setText(wo.getSystemUserEmployee().getEmployeeNumber() + " | " + wo.getSystemUserEmployee().getName());
      else if(wo.getCreationUserID() > 0) {
  	    try {
          currentUser = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(wo.getCreationUserID(), SysUserProfile.class);
        } catch(Exception ex) {
          ExceptionHandler.handleWithDialog(ex, "");
        }
        txtCreationUser.setText(currentUser.getName() + " | " + currentUser.getFullName());
	  } else txtCreationUser.setText(null);
      
      // With a web user employee, the web user's date is the creation timestamp. Otherwise only
      // the web user name is shown and the date is cleared.
      if (wo.getWebUserEmployee()!=null) {
        txtWebUser.setText(wo.getWebUserEmployee().getEmployeeNumber() + " | " + wo.getWebUserEmployee().getName());
        dfWebUser.setDate(wo.getCreationTimestamp());
      } else {
          txtWebUser.setText(wo.getWebUserName());
          dfWebUser.setDate(null);
      }	 
      dfApproveTime.setDate(wo.getApprovalTimestamp());
      
      // The approval row shows the approval employee, else the profile of the approval user, else
      // nothing.
      if (wo.getApprovalUserEmployee()!=null)
	  	txtApprovalUser.setText(wo.getApprovalUserEmployee().getEmployeeNumber() + " | " + wo.getApprovalUserEmployee().getName());
      else if(wo.getApprovalUser() != null) {
    	    try {
              currentUser = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(wo.getApprovalUser().getID(), SysUserProfile.class);
            } catch(Exception ex) {
              ExceptionHandler.handleWithDialog(ex, "");
            }
            txtApprovalUser.setText(currentUser.getName() + " | " + currentUser.getFullName());
      } else txtApprovalUser.setText(null);
   
      // The last-modified row uses the order timestamp together with the system user or the
      // profile loaded by system user id.
      dfLastModified.setDate(wo.getTimestamp());
      if (wo.getSystemUserEmployee()!=null)
	  	txtSystemUser.setText(wo.getSystemUserEmployee().getEmployeeNumber() + " | " + wo.getSystemUserEmployee().getName());
      else if(wo.getSystemUserID() > 0) {
	    try {
          currentUser = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(wo.getSystemUserID(), SysUserProfile.class);
        } catch(Exception ex) {
          ExceptionHandler.handleWithDialog(ex, "");
        }
        txtSystemUser.setText(currentUser.getName() + " | " + currentUser.getFullName());
      } else txtSystemUser.setText(null);
  }

  
  /***************************************************************************
   * SCREEN MAPPING
   **************************************************************************/
  protected void mapObjectToScreenFinancial(PersistentObject po) {
    // A null object leaves every amount as it was.
    if (po == null)
      return;
    WorkOrder wo = (WorkOrder) po;
    // Amounts exist on the server only for a saved order (id above 0); an unsaved order gets every
    // amount and currency field cleared.
    if (wo.getID() > 0) {
      double salesOrderLinesTotalAmount = 0;
      double salesOrderLinesTotalDiscount = 0;
      double salesOrderLinesEmblemTotalAmount = 0;
      double salesOrderLinesEmblemTotalDiscount = 0;
      double mGeneralOrderDiscount = 0;
      double subTotal1 = 0;
      subTotal2 = 0;
      double weight = 0;
      double transportCost = 0;
      double totalNetAmount = 0;
      totalVAT = 0;
      double totalGrossAmount = 0;
      int decimals = 2;

      // A new order with origin 6 starts from a 0 percent discount before the customer's discount
      // may be applied at the end.
      if (getMode() == 1
        && wo.getOrigin() == 6)
        txtPercentage.setValue(0.0);

      // The percentage keeps 2 fraction digits. The debtor's currency decimals set below apply
      // only to the amount fields.
      txtPercentage.setFractionDigits(decimals);
      txtPercentage.requestFocus();

      // use the decimals and currency code of the debtor's currency
      if (wo.getDebtor() != null && wo.getDebtor().getCurrency() != null) {
        // For example, a debtor currency with 0 decimals shows every amount, weight and transport
        // cost as a whole number.
        decimals = wo.getDebtor().getCurrency().getDecimals();
        txtAccumulatedAllSales.setFractionDigits(decimals);
        txtAccumulatedDiscountAllSales.setFractionDigits(decimals);
        txtAccumulatedAllEmblems.setFractionDigits(decimals);
        txtAccumulatedDiscountAllEmblems.setFractionDigits(decimals);
        txtSubtotal1.setFractionDigits(decimals);
        txtSubtotal2.setFractionDigits(decimals);
        txtGeneralOrderDiscount.setFractionDigits(decimals);
        txtWeight.setFractionDigits(decimals);
        txtTransportCost.setFractionDigits(decimals);
        txtNetOrderAmount.setFractionDigits(decimals);
        txtVAT.setFractionDigits(decimals);
        txtGrossOrderAmount.setFractionDigits(decimals);
        txtSubtotal1Currency.setText(wo.getDebtor().getCurrency().getCode());
        txtSubtotal2Currency.setText(wo.getDebtor().getCurrency().getCode());
        txtAmountCurrency.setText(wo.getDebtor().getCurrency().getCode());
        txtGrossAmountCurrency.setText(wo.getDebtor().getCurrency().getCode());
      }

      // Each total is a separate server call. A call that fails is ignored and leaves its total at
      // 0, so the other totals are still shown.
      try {
        salesOrderLinesTotalAmount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesTotalAmount(wo.getID());
      } catch (Exception ex) {
      }
      try {
        salesOrderLinesTotalDiscount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesTotalDiscount(wo.getID());
      } catch (Exception ex) {
      }
      try {
        salesOrderLinesEmblemTotalAmount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesEmblemTotalAmount(wo.getID());
      } catch (Exception ex) {
      }
      try {
        salesOrderLinesEmblemTotalDiscount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesEmblemTotalDiscount(wo.getID(), -1);
      } catch (Exception ex) {
      }
      try {
        weight = ProxyAppServer.getInstance().getGarmentMgr().getSalesOrderLinesWeight(wo.getID());
      } catch (Exception ex) {
      }
      try {
        transportCost = ProxyAppServer.getInstance().getGarmentMgr().getSalesOrderTransportCosts(wo.getID(), -1);
      } catch (Exception ex) {
      }
      try {
        totalVAT = ProxyAppServer.getInstance().getGarmentMgr().getSalesOrderTotalVAT(wo.getID(), -1);
      } catch (Exception ex) {
      }
      // Example: sales 1000, sales discount 100, emblems 200 and emblem discount 20 give subtotal
      // 1 = 1000 - 100 + 200 - 20 = 1080.
      subTotal1 = salesOrderLinesTotalAmount - salesOrderLinesTotalDiscount + salesOrderLinesEmblemTotalAmount
        - salesOrderLinesEmblemTotalDiscount;
      
      // Get discount from WorkOrder percentage
      
      // get is a %
      mGeneralOrderDiscount = subTotal1 * wo.getDiscountPercentage() / 100;

      // object discount to JFormat object and display it
      subTotal2 = subTotal1 - mGeneralOrderDiscount;
      // Continuing the example with a 10 percent discount: general discount 108 and subtotal 2 =
      // 972. subTotal2 is a field so actionTransportCostChanged can reuse it.
      txtAccumulatedAllSales.setValue(salesOrderLinesTotalAmount);
      txtAccumulatedDiscountAllSales.setValue(salesOrderLinesTotalDiscount);
      txtAccumulatedAllEmblems.setValue(salesOrderLinesEmblemTotalAmount);
      txtAccumulatedDiscountAllEmblems.setValue(salesOrderLinesEmblemTotalDiscount);
      txtSubtotal1.setValue(subTotal1);
      txtSubtotal2.setValue(subTotal2);

      txtGeneralOrderDiscount.setValue(mGeneralOrderDiscount); 
      
      // The stored value -999 selects the weight computed by the server; any other stored value is
      // shown as it is.
      if (wo.getTheoreticalWeight() == -999) {
        txtWeight.setValue(weight);
      } else {
        txtWeight.setValue(wo.getTheoreticalWeight());
      }
      // Transport cost follows the same rule as the weight, and the value shown then feeds the net
      // amount below.
      if (wo.getTransportCosts() == -999) {
        txtTransportCost.setValue(transportCost);
      } else {
        txtTransportCost.setValue(wo.getTransportCosts());
      }
      // The field value is read back rather than a local variable, so the net amount uses
      // whichever transport cost was just put into the field. Example: 972 + 28 = 1000.
      totalNetAmount = subTotal2 + txtTransportCost.getValue();
      txtNetOrderAmount.setValue(totalNetAmount);
      txtVAT.setValue(totalVAT);
      // Gross = net + VAT from the server. Example: 1000 + 210 = 1210.
      totalGrossAmount = totalNetAmount + totalVAT;
      txtGrossOrderAmount.setValue(totalGrossAmount);

      // set % to JFormat object and display it
      txtPercentage.setValue(wo.getDiscountPercentage()); 
    } else {
      // Unsaved order: every amount and currency field is emptied, including the percentage.
      txtAccumulatedAllSales.clearField();
      txtAccumulatedDiscountAllSales.clearField();
      txtAccumulatedAllEmblems.clearField();
      txtAccumulatedDiscountAllEmblems.clearField();
      txtSubtotal1.clearField();
      txtGeneralOrderDiscount.clearField();
      txtPercentage.clearField();
      txtSubtotal2.clearField();
      txtTransportCost.clearField();
      txtWeight.clearField();
      txtNetOrderAmount.clearField();
      txtVAT.clearField();
      txtGrossOrderAmount.clearField();
      txtSubtotal1Currency.clearField();
      txtSubtotal2Currency.clearField();
      txtAmountCurrency.clearField();
      txtGrossAmountCurrency.clearField();
    }

    // In mode 1 the percentage becomes the customer's sales order discount, except for option 5,
    // where actionSalesNoteSelected copies the percentage of the credited sales note instead.
    if (getMode() == 1) {
      customer = srfCustomer.getSelectedCustomer();
      if (customer != null && cmbWorkOrderType.getSelectedOption() != 5)
        txtPercentage.setValue(customer.getSalesOrderDisc());
      actionSalesNoteSelected();
    }

  }

  @Override
  protected void mapObjectToScreen(PersistentObject po) {
    // A null object leaves the whole screen unchanged.
    if (po == null)
      return;

    WorkOrder wo = (WorkOrder) po;

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    // Set while mapping so actionWorkOrderLinesChanged does not recompute dates during populate;
    // it is reset at the end of this method.
    fromMapObjectToScreen = true;

    // When true, every tab is enabled with false and the line grid gets access level 1, whatever
    // the status allows.
    boolean isInProgressAtWorkStation = !checkIssueAtWorkstation(wo);

    // With full access in mode 2, updateIssueAtWorkstation is called with release false for the
    // loaded order.
    if (getAccessLevel() == 0 && getMode() == 2) {
    	updateIssueAtWorkstation(wo, false);
    }

    // A status matches only when both the code and the status type "WO" match. The three flags
    // control the generate-delivery-notes button below.
    boolean isWoStatusWaitingForApproval = (wo.getStatus() != null && "05".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));
    boolean isWoStatusCancelled = (wo.getStatus() != null && "40".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));
    boolean isWoStatusNew = (wo.getStatus() != null && "10".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));
    // A sales order counts here when its origin is 6 and it is not a driver sale.
    boolean isSalesWo = wo.getOrigin() == 6 && !wo.isDriverSales();

    boolean isWoStatusCompleted = (wo.getStatus() != null && "30".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));

    // The exact class of the parent form decides which buttons are set: getClass() == means a
    // subclass of these forms matches no branch. The generate-delivery-notes button is shown with
    // the TRADE module for statuses other than 05, 40 and 10, on origin 6 non-driver or origin 7
    // orders, and is enabled outside mode 1.
    if (getParentDataEntryForm() == null) {
    } else if (getParentDataEntryForm().getClass() == SalesOrderForm.class) {

    	((WorkOrderForm) getParentDataEntryForm()).setSplitButtonVisible(false);

    	((WorkOrderForm) getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible(
    			hasTrade && !isWoStatusWaitingForApproval && !isWoStatusCancelled && !isWoStatusNew &&
    			(isSalesWo || wo.getOrigin() == 7));

    	((WorkOrderForm) getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled(getMode() != 1, wo.getID());

    } else if (getParentDataEntryForm().getClass() == SalesNotesTable.WorkOrderDialog.class) {

    	((SalesNotesTable.WorkOrderDialog) getParentDataEntryForm()).setSplitButtonVisible(false);

    	((SalesNotesTable.WorkOrderDialog) getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible(
    			hasTrade && !isWoStatusWaitingForApproval && !isWoStatusCancelled && !isWoStatusNew &&
    			(isSalesWo || wo.getOrigin() == 7));

    	((SalesNotesTable.WorkOrderDialog) getParentDataEntryForm())
    	.setGenerateDeliveryNotesBtnEnabled(getMode() != 1, wo.getID());

    } else if (getParentDataEntryForm().getClass() == WorkOrdersStatusControlTable.WOSCWorkOrderDialog.class) {

    	((WorkOrdersStatusControlTable.WOSCWorkOrderDialog) getParentDataEntryForm())
    	.setGenerateDeliveryNotesBtnVisible(
    			hasTrade && !isWoStatusWaitingForApproval && !isWoStatusCancelled && !isWoStatusNew &&
    			(isSalesWo || wo.getOrigin() == 7));

    	((WorkOrdersStatusControlTable.WOSCWorkOrderDialog) getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled(getMode() != 1, wo.getID());
    }

    // Defaults when adding
    if (getMode() == 1) {

      // when adding, set set businessunit
      wo.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
      // default needed date is today, may be editted at any time
      wo.setNeededDate(today);
      // when adding a salesnote by default status is hardcoded on initial status
      // and origin 'SalesNote'
      wo.setOrigin(6);
      // In mode 1 the status does not look at the type here: reservation setting 1 or 2, or 0 when
      // opened from the wizard, gives statusWaitApprove; for example setting 0 outside the wizard
      // gives statusNew.
      wo.setStatus((salesNoteReservationSetting == 1 || salesNoteReservationSetting == 2
        || (salesNoteReservationSetting == 0 && callFromWizz)) 
          ? statusWaitApprove : statusNew);
      // New orders start as option 4; the origin 6 set above then keeps option 4 or 12 in the type
      // mapping below.
      cmbWorkOrderType.setSelectedOption(4);
    }
    if (wo.getStatus() != null) {

      try {
        // Shows the status description in the current language. A NullPointerException in that
        // chain falls back to the bare status code.
        txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      } catch (NullPointerException ne) {
	txtStatus.setText(wo.getStatus().getCode());
      }
    }
    // The order search shows the loaded order in modes 2 and 3 and is empty while adding.
    if (getMode() == 2 || getMode() == 3)
      srfWorkOrder.setPersistentObject(wo);
    else
      srfWorkOrder.setPersistentObject(null);

    if (wo.getOrigin() == 6) {
      
      // Origin 6 maps to option 12 for sub type 2 and to option 4 otherwise. Any other origin maps
      // to option 5 and shows the credited order.
      cmbWorkOrderType.setSelectedOption(wo.getSubType() == 2 ? 12 : 4);

      srfCreditForSalesNote.setPersistentObject(null);
    } else {
      cmbWorkOrderType.setSelectedOption(5);

      srfCreditForSalesNote.setPersistentObject(wo.getCreditWorkOrder());
    }
    // Run after the type was set, so the reason codes, the credit reference field and, in mode 1,
    // the status match the selected type.
    actionWorkOrderTypeSelected();
    
    // The credit reference is required only for origin 5.
    srfCreditForSalesNote.setNotNull(wo.getOrigin() == 5);
    // When called from the first tab of the parent form, take over its customer.
    if (startedFrom == STARTED_FROM_SN && getMode() == 1) {
      // From the first tab of the sales notes form the parent's customer is taken over and locked.
      // From the other tabs the customer field stays open.
      if (calledFromTabNumber == 1) {
        if (getParentPresObj() != null && getParentPresObj() instanceof JMaintainSalesNotes) {
          Customer cust = ((JMaintainSalesNotes) getParentPresObj()).getCustomer();
          if (cust != null) {
            srfCustomer.setPersistentObject(cust);
            customerSelected();
            try {
              // The order stores the customer's minimal info for work orders. If that load fails,
              // the object from the parent form is stored instead.
              cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(cust.getID());
            } catch (Exception ex) {
            }
            wo.setCustomer(cust);
          }
          srfCustomer.setEnabled(false);
        }
      } else {
        srfCustomer.setEnabled(true);
      }
    } else {
      // In every other case the customer and debtor come straight from the order.
      srfCustomer.setPersistentObject(wo.getCustomer());
      srfDebtor.setPersistentObject(wo.getDebtor());
    }

    if (wo.getCustomer() != null)
      internalCustomer = (wo.getCustomer().getCustomerType() == 1);
    // Customer and debtor are required only for origin 6.
    srfCustomer.setNotNull(wo.getOrigin() == 6);
    srfDebtor.setNotNull(wo.getOrigin() == 6);

    // oldProcessingStockroomID is -1 when the order has no processing stock room.
    if (wo.getProcessingStockRoom() != null) {
      cmbStockRoom.setSelectedItem(wo.getProcessingStockRoom());
      oldProcessingStockroomID = wo.getProcessingStockRoom().getID();
    } else {
      cmbStockRoom.setSelectedItem(null);
      oldProcessingStockroomID = -1;
    }
    cbFixedStockroom.setSelected(wo.isFixedStockRoom());

    // Department choices are reloaded for the order's customer, or the selection is cleared when
    // there is no customer.
    if (wo.getCustomer() != null) {
      cmbDepartment
        .refresh(wo.getCustomer().getID(), true);
    } else {
      cmbDepartment.setSelectedItem(null); 
    }
    cmbReasonCode.setSelectedItem(wo.getReasonCode());

    // The department is taken from the distribution point. With extConsumpPointSelection 0 the
    // point combo box is reloaded for that department; otherwise the search field gets customer
    // and department first, so it can show the point.
    if (wo.getDistributionPoint() != null) {
      cmbDepartment.setSelectedItem(wo.getDistributionPoint().getDepartment()); 

      if (extConsumpPointSelection == 0) {
        if (wo.getDistributionPoint().getDepartment() != null) {
          cmbDistributionPoint.refresh(wo.getDistributionPoint().getDepartment().getID(),
            true, true, true);
        }
        cmbDistributionPoint.setSelectedItem(wo.getDistributionPoint()); 
      } else {
        srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
        srfConsumptionPoint.setDepartment((Department) cmbDepartment.getSelectedItem());
        srfConsumptionPoint.setPersistentObject(wo.getDistributionPoint());
      }
    } else {
      cmbDistributionPoint.setSelectedItem(null);
    }
    
    // Shows the delivery point address for the distribution point just selected.
    displayDeliveryPointInfo(); 
    // Route: calculate at new situation during ADD.
    if (getMode() == 1) {
      // A new order gets its route calculated from the current customer, point and delivery date.
      calculateRoute();
    } else {
      // For an existing order with an empty route list, the stored route is added to the list so
      // it can still be selected and shown.
      if (cmbRoute.getModel() != null
        && ((ABSPOTableModel) cmbRoute.getModel()).getDataArray() != null
        && ((ABSPOTableModel) cmbRoute.getModel()).getDataArray().size() == 0 && wo.getRoute() != null) {
        ((ABSPOTableModel) cmbRoute.getModel()).getDataArray().add(wo.getRoute());
      } 
      cmbRoute.setSelectedItem(wo.getRoute());
    }
    // The tab helpers run after the header is filled. Additional info needs internalCustomer from
    // above, and financial comes last because in mode 1 it reads the selected customer and type
    // set earlier.
    mapObjectToScreenAdditionalInfo(wo);
    mapObjectToScreenDetails(wo);
    mapObjectToScreenTerms(wo);
    mapObjectToScreenRepresentatives(wo);
    mapObjectToScreenRemark(wo);
    if (hasAxapta) {
      mapObjectToScreenAxapta(wo);
    }
    mapObjectToScreenFinancial(wo);

    // isModifyAllowed is called once per tab. Each call also sets the header and line-change
    // permissions and may switch the grid to mode 3, so its side effects are repeated each time.
    enableHeader(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableAdditionalTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableRepresentaivesTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableTermsTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableRemarkTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableFinancialTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    if (hasAxapta) {
      enableAxaptaTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);
    }
    // When called from the second tab, clear customer and delivery point fields.
    if (startedFrom == STARTED_FROM_SN && getMode() == 1
      && calledFromTabNumber == 2) {
      // Opened from the second tab of the sales notes form in mode 1, the customer, debtor,
      // department, point and address fields are cleared after the other mapping, so the user
      // starts from an empty header.
      srfCustomer.setPersistentObject(null);
      srfDebtor.setPersistentObject(null);
      cmbDepartment.removeAllItems();
      cmbDepartment.setSelectedItem(null);
      if (extConsumpPointSelection == 0) {
        cmbDistributionPoint.removeAllItems();
        cmbDistributionPoint.setSelectedItem(null); 
      } else  {
        srfConsumptionPoint.setPersistentObject(null);
      }
      txtDeliveryPoint.setText("");
      txtStreet.setText("");
      txtZipCode.setText("");
      txtCity.setText("");
    }
    // the lines of a loaded order carry only the order's key: they show the stock room that processes the order, as
    // the work order screen's lines do
    if (wo.getAllWorkOrderLines() != null && wo.getProcessingStockRoom() != null) {
      try {
        // A stock room without a name is treated as a bare reference and loaded from the server
        // once; that one object is then given to every line order that has no stock room.
        StockRoom processing = wo.getProcessingStockRoom().getName() != null ? wo.getProcessingStockRoom()
            : (StockRoom) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(wo.getProcessingStockRoom().getID(), StockRoom.class);
        for (Object line : wo.getAllWorkOrderLines()) {
          WorkOrder lineOrder = ((obvatia.bl.garment.WorkOrderLine) line).getWorkOrder();
          if (lineOrder != null && lineOrder.getProcessingStockRoom() == null)
            lineOrder.setProcessingStockRoom(processing);
        }
      } catch (Exception e) {
        // A failed load is only logged, and the lines are shown without a stock room.
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }
    }
    // Populate the perentity table with linked lines
    linesTable.setParentObject(wo); // a deleted line's new order version goes onto it
    // setParentObject must come before populate so the grid knows the order while it builds its
    // rows.
    linesTable.populate(wo.getAllWorkOrderLines());
    // Clear the deliveriesTable if you change WO in one form.
    if (workorderChanged || getMode() == 1 || startedFrom == STARTED_FROM_SN) {
      // The deliveries grid keeps its rows between orders unless the order changed, the form is
      // adding, or it was started from sales notes.
      deliveriesTable.clearTable();
    }
    deliveriesTable.setWorkOrder(wo);
    deliveriesTable.populate();

    // With WORKORDERACCESSRIGHTS at 1 or more, an order whose stock room is managed by another
    // business unit becomes read-only. For example, an order of unit 7 viewed from unit 3 is
    // read-only.
    int woAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
    boolean makeReadOnly = (woAccessRights >= 1 && wo.getProcessingStockRoom() != null
      && wo.getProcessingStockRoom().getManagedByBU() != null
      && wo.getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID());
    if (makeReadOnly) {
      setEnabled(false);
      // Only the order search stays enabled on a read-only order, so the user can still move to
      // another order.
      srfWorkOrder.setEnabled(true);
    }
    // The grid gets access level 1 when the order is read-only or in progress at a workstation,
    // and the form's own access level otherwise.
    linesTable.setAccessLevel(
        makeReadOnly || isInProgressAtWorkStation ? 1 : getAccessLevel());
    // For origin 5 the debtor tab shows the debtor of the credited order.
    if (wo.getCreditWorkOrder() != null && wo.getOrigin() == 5)
      mapObjectToScreenDebtorDetails(wo.getCreditWorkOrder().getDebtor());
    // While the responsible employee still shows its not-null text, show it in the not-null color.
    if (getMode() == 1
        && srfResponsibleEmployee.getNotNullText() != null
        && srfResponsibleEmployee.getNotNullText().equals(srfResponsibleEmployee.getText())
        && srfResponsibleEmployee.isNotNull() ) {
      // Colours the responsible employee field while it still shows its not-null placeholder text
      // in a new order.
      srfResponsibleEmployee.setEditorForegroundColor(srfResponsibleEmployee.getNotNullColor());
    }
    // A new order that already has lines, for example one taken over with lines, gets its expected
    // delivery and internal shipping dates recomputed from them.
    if (getMode() == 1 && !ABSUtil.isEmpty(wo.getAllWorkOrderLines())) {
      refreshExpectedDeliveryDate(); 
      setMaxExpectedDeliveryDate();
      
            refreshInternalShippingDate();  
      setMaxInternalShippingDate(); 
    }
    // The direct invoice box is set from the grid's default, which depends on the type, the fixed
    // and setting flags for normal, MO and DR sales notes, and the mode.
    cbDirectInvoice.setEnabledSelected(
      linesTable.getDirectInvoiceCheckboxDefaultStatus(
        cmbWorkOrderType.getSelectedOption(),
        fixedSalesNotDirectInvoice,
        fixedMoSalesNoteDirectInvoice,
        fixedDrSalesNoteDirectInvoice,
        settingSalesNoteDirectInvoice,
        drSalesNoteDirectInvoice, 
        moSalesNoteDirectInvoice,
        getMode()
      )
    );
  
    // Mapping is finished, so line changes recompute dates again.
    fromMapObjectToScreen = false;
  }

  private void mapObjectToScreenRemark(PersistentObject po) {
    if (po == null)
      return;

    WorkOrder wo = (WorkOrder) po;

    // The internal and external remark areas are filled without any check on length.
    txtInternalRemark.setText(wo.getRemark());
    txtExternalRemark.setText(wo.getExternalRemark());
  }

    
    private void mapObjectToScreenAdditionalInfo(PersistentObject po) {
        if (po == null) {
            return;
        }
        WorkOrder wo = (WorkOrder) po;
        // A new order gets defaults rather than the order's own values: the default priority,
        // cleared print flags, and settings taken from the customer or debtor.
        if (this.getMode() == 1) {
            cmbPriority.setSelectedItem(super.getDefaultPriority());
            setPriorityBgColor();
            cbLabels.setSelected(false);
            cbEmblemPickList.setSelected(false);
            cbPickListPrinted.setSelected(false);
            // Option 12 starts blocked for invoicing, and every other option starts unblocked.
            cbBlockedForInvoice.setSelected(cmbWorkOrderType.getSelectedOption() == 12);
            cbDirectInvoice.setSelected(settingSalesNoteDirectInvoice);

            // For an internal customer, phased delivery and partial invoicing follow the debtor,
            // otherwise the customer. Phased delivery is ticked only for value 1 and never for
            // option 5.
            if (internalCustomer) {
                cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5 && srfDebtor.getSelectedCustomer() != null && srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
                cbPartialInvoicing.setSelected(srfDebtor.getSelectedCustomer() != null && srfDebtor.getSelectedCustomer().isAllowPartialInvoicing());
            } else {
                cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5 && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
                cbPartialInvoicing.setSelected(srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().isAllowPartialInvoicing());
            }
            // The deliver-from buttons start from settingDeliveryFrom.
            rbType.setSelectedValue(settingDeliveryFrom);
        } else {
            // An existing order shows its stored priority and that priority's colour, converted
            // from its hexadecimal value.
            if (wo.getOrderPriority() != null) {
                cmbPriority.setSelectedItem(wo.getOrderPriority());
                cmbPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue(wo.getOrderPriority().getPriorityColor()));
            }
            // The stored deliver-from value is cast to int to select the matching radio button.
            rbType.setSelectedValue((int)wo.getDeliverFrom());
            cbOffer.setSelected(wo.isOffer());
            cbBlocked.setSelected(wo.isBlocked());
            cbAllowPhasedDelivery.setSelected(wo.isAllowPhasedDelivery());
            cbDirectInvoice.setSelected(wo.isDirectInvoice());
            cbBlockedForInvoice.setSelected(wo.isBlockedForInvoicing());
            cbPartialInvoicing.setSelected(wo.isAllowPartialInvoicing());
            cbPickListPrinted.setSelected(wo.isPickListPrinted());
            cbEmblemPickList.setSelected(wo.isEmblemPickListPrinted());
            cbLabels.setSelected(wo.isLabelsPrinted());
            cbCustomerRelatedStock.setSelected(wo.isBillToCustomerRelated());
        }

        // These fields are copied in every mode, so a new order shows whatever its object already
        // carries.
        srfContactPerson.setPersistentObject(wo.getContactPerson());
        txtCustomerReference.setText(wo.getReferenceNumber());
        cmbCommunicationMethod.setSelectedItem(wo.getCommunicationMethod());
        srfResponsibleEmployee.setPersistentObject(wo.getRespLaundryEmployee());

        // Whether a priority is required depends on isEnablePriority for the current mode, the
        // same test that enables the combo box.
        cmbPriority.setNotNull(isEnablePriority(getMode()));

        //hook up people in contact person combo box..
        if (settingExtContPersonSelection == 0) {
            // The contact-person list is reloaded only when the order has both a customer and a
            // debtor, for the debtor when the customer is internal.
            if ((wo.getCustomer() != null) && (wo.getDebtor() != null)) {
                cmbContactPerson.refresh(internalCustomer ? wo.getDebtor().getID():wo.getCustomer().getID(), true);
            }
            if (wo.getContactPerson() != null) {
                cmbContactPerson.setSelectedItem(wo.getContactPerson());
            }
        }
    }

    @Override
    protected void calculateRoute() {
        // Routes are calculated only for option 4. For other types the route combo box is left as
        // it is.
        if (cmbWorkOrderType.getSelectedOption() != 4) {
            return;
        }

        if (((WorkOrder)getObject()).getRoute() != null) {
        }

        // The shared customer field is refreshed from the search field, because the route lookup
        // below needs the customer's id.
        customer = srfCustomer.getSelectedCustomer();

        DeliveryPoint delPoint = null;
        try {
            // With no point selected the cast or call throws a NullPointerException, which is
            // swallowed; delPoint then stays null and -1 is passed as point id.
            try {
                if (cmbWorkOrderType.getSelectedOption() == 4 && extConsumpPointSelection == 1) {
                    delPoint = ((DistributionPoint)srfConsumptionPoint.getPersistentObject()).getDeliveryPoint();
                } else {
                    delPoint = ((DistributionPoint)cmbDistributionPoint.getSelectedItem()).getDeliveryPoint();
                }
            } catch (NullPointerException e) {}
            
            // The day of the delivery date selects the routes; the Day id equals the week day
            // number.
            long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()); //ID is the same as week day

            // The current selection is kept and reselected after the refresh, when the refreshed
            // list still holds it.
            Object prevObj = cmbRoute.getSelectedItem();
            // With a wash room, routes come from the weekday alone. Otherwise they come from the
            // delivery-note lookup for customer, day, point and delivery date.
            if (hasWashRoom && cmbWorkOrderType.getSelectedOption() == 4) {
                cmbRoute.refresh(new Day(dayID));
            } else {
                cmbRoute.refreshForDeliveryNote(customer.getID(), dayID, delPoint == null ? -1 : delPoint.getID(), false, dfDeliveryDate.getSQLDate());
            }
            cmbRoute.setSelectedItem(prevObj);
        } catch (Exception e) {
            // Any failure, including a missing customer, clears the route selection.
            cmbRoute.setSelectedItem(null);
        }
    }

    public void displayAdditionalInfo() {
        // The customer and debtor tabs are filled from fresh minimal info. A failed load keeps the
        // object already selected in the search field.
        Customer cust = srfCustomer.getSelectedCustomer();
        if (cust != null) {
            try {
                    cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(cust.getID());
            } catch (Exception ex) {
                //do nothing
            }
            // Only the fields whose source exists are overwritten, so a customer without, for
            // example, a visit address keeps the previous customer's street text.
            txtCustomerCust.setText(String.valueOf(cust.getNumber()), cust.getName());
            if (cust.getVisitAddress() != null) {
                txtStreet1Customer.setText(cust.getVisitAddress().getStreet());
                txtStreet2Customer.setText(cust.getVisitAddress().getStreet2());
                txtZipCodeCustomer.setText(cust.getVisitAddress().getZipCode());
                txtCityCustomer.setText(cust.getVisitAddress().getCity());
            }
            if (cust.getCountry() != null) {
                txtCountryCustomer.setText(cust.getCountry().getCode() + " | " + cust.getCountry().getDescription());
            }
            if (cust.getCustomerRanking() != null) {
                txtRankingCustomer.setText(cust.getCustomerRanking().getRanking());
            }
            if (cust.getMarketSegment() != null) {
                txtMarketSegmentCustomer.setText(cust.getMarketSegment().getCode() + " | " + cust.getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
            }
            if (cust.getSalesArea() != null) {
                txtSalesAreaCustomer.setText(cust.getSalesArea().getCode() + " | " + cust.getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
            }
            txtRemarkCustomer.setText(cust.getRemark());
        }

        // The debtor is handled the same way, and also refreshes the three billing fields on the
        // terms tab.
        Customer debtor = srfDebtor.getSelectedCustomer();
        if (debtor != null) {
            try {
                debtor = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(debtor.getID()); //Minimal Info
            } catch (Exception ex) {}
            txtCustomerDebtor.setText(String.valueOf(debtor.getNumber()), debtor.getName());
            if (debtor.getVisitAddress() != null) {
                txtStreet1Debtor.setText(debtor.getVisitAddress().getStreet());
                txtStreet2Debtor.setText(debtor.getVisitAddress().getStreet2());
                txtZipCodeDebtor.setText(debtor.getVisitAddress().getZipCode());
                txtCityDebtor.setText(debtor.getVisitAddress().getCity());
            }
            if (debtor.getCountry() != null) {
                txtCountryDebtor.setText(debtor.getCountry().getCode() + " | " + debtor.getCountry().getDescription());
            }
            if (debtor.getCustomerRanking() != null) {
                txtRankingDebtor.setText(debtor.getCustomerRanking().getRanking());
            }
            if (debtor.getMarketSegment() != null) {
                txtMarketSegmentDebtor.setText(debtor.getMarketSegment().getCode() + " | " + debtor.getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
            }
            if (debtor.getSalesArea() != null) {
                txtSalesAreaDebtor.setText(debtor.getSalesArea().getCode() + " | " + debtor.getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
            }
            txtRemarkDebtor.setText(debtor.getRemark());
            // The billing fields are updated only when the debtor has billing info; a missing
            // entry keeps the earlier text.
            if(debtor.getCustomerBillingInfo() != null ) {
                if(debtor.getCustomerBillingInfo().getPaymentTerms() != null) {
                    txtPaymentTerms.setText(debtor.getCustomerBillingInfo().getPaymentTerms().getCode() + " | " + debtor.getCustomerBillingInfo().getPaymentTerms().getDescription(ABSSettings.getCurrentLanguage()));
                }
                if(debtor.getCustomerBillingInfo().getBankInstitution() != null ) {
                    txtBankInstitution.setText(debtor.getCustomerBillingInfo().getBankInstitution().getIdCode(), debtor.getCustomerBillingInfo().getBankInstitution().getDescription());
                }
                if(debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null ) {
                    txtLaundryBankInstitution.setText(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getIdCode(), debtor.getCustomerBillingInfo().getLaundryBankInstitution().getDescription());
                }
            }
        }
    }

    private void mapObjectToScreenDebtorDetails(Customer debtor) {
        // A null debtor clears all debtor fields.
        if (debtor == null) {
            txtCustomerDebtor.setText("");
            txtStreet1Debtor.setText("");
            txtStreet2Debtor.setText("");
            txtZipCodeDebtor.setText("");
            txtCityDebtor.setText("");
            txtCountryDebtor.setText("");
            txtRankingDebtor.setText("");
            txtMarketSegmentDebtor.setText("");
            txtSalesAreaDebtor.setText("");
            txtRemarkDebtor.setText("");
        } else {
        txtCustomerDebtor.setText(String.valueOf(debtor.getNumber()), debtor.getName());
        // Country, ranking, market segment, sales area and remark are set only when the debtor has
        // a visit address; without one, those fields keep their earlier text.
        if (debtor.getVisitAddress() != null) {
            txtStreet1Debtor.setText(debtor.getVisitAddress().getStreet());
            txtStreet2Debtor.setText(debtor.getVisitAddress().getStreet2());
            txtZipCodeDebtor.setText(debtor.getVisitAddress().getZipCode());
            txtCityDebtor.setText(debtor.getVisitAddress().getCity());
            if (debtor.getCountry() != null) {
                txtCountryDebtor.setText(debtor.getCountry().getCode() + " | " + debtor.getCountry().getDescription());
            }
            if (debtor.getCustomerRanking() != null) {
                txtRankingDebtor.setText(debtor.getCustomerRanking().getRanking());
            }
            if (debtor.getMarketSegment() != null) {
                txtMarketSegmentDebtor.setText(debtor.getMarketSegment().getCode() + " | " + debtor.getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
            }
            if (debtor.getSalesArea() != null) {
                txtSalesAreaDebtor.setText(debtor.getSalesArea().getCode() + " | " + debtor.getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
            }
            txtRemarkDebtor.setText(debtor.getRemark());
        }
        }
    }

   
    private void mapObjectToScreenDetails(PersistentObject po) {
        if (po == null) {
            return;
        }
        //in case displayed from reference, only the objective type label and order number should be displayed
        //the others will not be filled
        WorkOrder wo = (WorkOrder) po;
        // Started from sales notes in mode 1, the details are left to customerSelected and
        // displayAdditionalInfo, so nothing is filled here.
        if (startedFrom == STARTED_FROM_SN && getMode() == 1) {
            return;
        }
        // Without a customer both detail tabs are cleared and the debtor is not looked at.
        if (wo.getCustomer() == null) {
            txtCustomerCust.setText("");
            txtStreet1Customer.setText("");
            txtStreet2Customer.setText("");
            txtZipCodeCustomer.setText("");
            txtCityCustomer.setText("");
            txtCountryCustomer.setText("");
            txtRankingCustomer.setText("");
            txtMarketSegmentCustomer.setText("");
            txtSalesAreaCustomer.setText("");
            txtRemarkCustomer.setText("");
            txtCustomerDebtor.setText("");
            txtStreet1Debtor.setText("");
            txtStreet2Debtor.setText("");
            txtZipCodeDebtor.setText("");
            txtCityDebtor.setText("");
            txtCountryDebtor.setText("");
            txtRankingDebtor.setText("");
            txtMarketSegmentDebtor.setText("");
            txtSalesAreaDebtor.setText("");
            txtRemarkDebtor.setText("");
            return;
        }
        txtCustomerCust.setText(String.valueOf(wo.getCustomer().getNumber()), wo.getCustomer().getName());
        if (wo.getCustomer().getVisitAddress() != null) {
            txtStreet1Customer.setText(wo.getCustomer().getVisitAddress().getStreet());
            txtStreet2Customer.setText(wo.getCustomer().getVisitAddress().getStreet2());
            txtZipCodeCustomer.setText(wo.getCustomer().getVisitAddress().getZipCode());
            txtCityCustomer.setText(wo.getCustomer().getVisitAddress().getCity());
        }
        if (wo.getCustomer().getCountry() != null) {
            txtCountryCustomer.setText(wo.getCustomer().getCountry().getCode() + " | " + wo.getCustomer().getCountry().getDescription());
        }
        if (wo.getCustomer().getCustomerRanking() != null) {
            txtRankingCustomer.setText(wo.getCustomer().getCustomerRanking().getRanking());
        }
        if (wo.getCustomer().getMarketSegment() != null) {
            txtMarketSegmentCustomer.setText(wo.getCustomer().getMarketSegment().getCode() + " | " + wo.getCustomer().getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
        }
        if (wo.getCustomer().getSalesArea() != null) {
            txtSalesAreaCustomer.setText(wo.getCustomer().getSalesArea().getCode() + " | " + wo.getCustomer().getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
        }
        txtRemarkCustomer.setText(wo.getCustomer().getRemark());

        // Without a debtor the debtor tab is left as it was, while the customer tab has just been
        // refreshed.
        if (wo.getDebtor() == null) {
            return;
        }

        txtCustomerDebtor.setText(String.valueOf(wo.getDebtor().getNumber()), wo.getDebtor().getName());
        if (wo.getDebtor().getVisitAddress() != null) {
            txtStreet1Debtor.setText(wo.getDebtor().getVisitAddress().getStreet());
            txtStreet2Debtor.setText(wo.getDebtor().getVisitAddress().getStreet2());
            txtZipCodeDebtor.setText(wo.getDebtor().getVisitAddress().getZipCode());
            txtCityDebtor.setText(wo.getDebtor().getVisitAddress().getCity());
        }
        if (wo.getDebtor().getCountry() != null) {
            txtCountryDebtor.setText(wo.getDebtor().getCountry().getCode() + " | " + wo.getDebtor().getCountry().getDescription());
        }
        if (wo.getDebtor().getCustomerRanking() != null) {
            txtRankingDebtor.setText(wo.getDebtor().getCustomerRanking().getRanking());
        }
        if (wo.getDebtor().getMarketSegment() != null) {
            txtMarketSegmentDebtor.setText(wo.getDebtor().getMarketSegment().getCode() + " | " + wo.getDebtor().getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
        }
        if (wo.getDebtor().getSalesArea() != null) {
            txtSalesAreaDebtor.setText(wo.getDebtor().getSalesArea().getCode() + " | " + wo.getDebtor().getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
        }
        txtRemarkDebtor.setText(wo.getDebtor().getRemark());
    }

    private void mapObjectToScreenAxapta(PersistentObject po) {

        if (po == null) {
            return;
        }
        WorkOrder wo = (WorkOrder) po;

        cbExported.setSelected(wo.isExported());
        txtExportDate.setDate(wo.getExportDate());
        // "-999" and null both show an empty VKO number. The null test runs after the
        // concatenation, because null + "" would otherwise show the text "null".
        if (wo.getAxaptaVKONr() != null && wo.getAxaptaVKONr().equals("-999")) {
            txtVkoNumber.setText("");
        } else {
            txtVkoNumber.setText(wo.getAxaptaVKONr() + "");
        }
        if (wo.getAxaptaVKONr() == null) {
            txtVkoNumber.setText("");
        }

        // The export date and SLA delivery date are shown only; enableAxaptaTab keeps them
        // disabled.
        txtSlaDeliveryDate.setDate(wo.getSLADeliveryDate());
    }

    /**
     * Maps screen data to WorkOrder object.
     *
     * @param po PersistentObject to fill with the screen data
     */
    @Override
    protected void mapScreenToObject(PersistentObject po) {
        // A null object is ignored, and nothing is copied into an order.
        if (po == null) {
            return;
        }
        WorkOrder wo = (WorkOrder) po;
        // Type to origin: option 12 gives origin 6 with sub type 2, option 4 gives origin 6 with
        // sub type 0, and any other option gives origin 7.
        if (cmbWorkOrderType.getSelectedOption() == 12) {
            wo.setOrigin(6);
            wo.setSubType(2);
        } else if(cmbWorkOrderType.getSelectedOption() == 4) {
			wo.setOrigin(6);
            wo.setSubType(0);
		} else {
            wo.setOrigin(7);
            //go to parent and copy business unit
            if (srfCreditForSalesNote.getPersistentObject() != null) {
                // A credit note takes the invoice business unit of the order it credits.
                wo.setInvoiceBusinessUnit((((WorkOrder) srfCreditForSalesNote.getPersistentObject()).getInvoiceBusinessUnit()));
            }

        }
        wo.setWorkOrderType(cmbWorkOrderType.getSelectedOption());
        wo.setCreditWorkOrder((WorkOrder) srfCreditForSalesNote.getPersistentObject());

        //If new assignment of customer...
        if ((wo.getCustomer() != null && srfCustomer.getSelectedCustomer() != null && wo.getCustomer().getID() != srfCustomer.getSelectedCustomer().getID()) || (wo.getCustomer() == null && srfCustomer.getSelectedCustomer() != null)) {
            // The customer is replaced only when a different one or a first one is selected.
            // Emptying the search field keeps the order's customer.
            wo.setCustomer(srfCustomer.getSelectedCustomer());
        }

        // The debtor is always copied, so an empty debtor field clears it on the order.
        wo.setDebtor(srfDebtor.getSelectedCustomer());

        // The point comes from the search field when extConsumpPointSelection is 1, and from the
        // combo box otherwise.
        if (extConsumpPointSelection == 1) {
            wo.setDistributionPoint((DistributionPoint)srfConsumptionPoint.getPersistentObject());
        } else {
            wo.setDistributionPoint((DistributionPoint) cmbDistributionPoint.getSelectedItem());
        }
        
        if(wo.getDistributionPoint() != null) {
            // The selected department is written onto the distribution point object itself.
            wo.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
        }

        wo.setRoute((Route) cmbRoute.getSelectedItem());
        // A route without a driving day gets the day of the delivery date. When that Day cannot be
        // loaded, a bare Day with the same id is used.
        if (wo.getRoute() != null && wo.getRoute().getDrivingDay() == null) {
            long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()); //ID is the same as week day
            Day day = null;
            try {
                day = (Day)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(dayID, Day.class);
            } catch (Exception ex) {
                day = new Day(dayID);
            }
            wo.getRoute().setDrivingDay(day);
        }

        // Reason code and stock room are copied from their combo boxes as selected, including
        // null.
        wo.setReasonCode((ReasonCode) cmbReasonCode.getSelectedItem());
        wo.setProcessingStockRoom((StockRoom) cmbStockRoom.getSelectedItem());
        wo.setFixedStockRoom(cbFixedStockroom.isSelected());
        // The tab helpers run after the header, so each one works on an order that already has its
        // customer, debtor and type.
        mapScreenToObjectAdditionalInfo(wo);
        mapScreenToObjectTerms(wo);
        mapScreenToObjectRepresentaives(wo);
        mapScreenToObjectRemark(wo);
        mapScreenToObjectFinancial(wo);
        if (hasAxapta) {
            mapScreenToObjectAxapta(wo);
        }
    }



	

					
	

	

	
	


	


	

	

    
	protected void mapScreenToObjectAxapta(PersistentObject po)
	{
        if (po==null)
			return;
		WorkOrder wo = (WorkOrder)po;
		// Only the exported flag is written back; the other Axapta fields are display-only.
		wo.setExported(cbExported.isSelected());
	}

	
	protected void mapScreenToObjectTerms(PersistentObject po)
	{
		if (po==null)
			return;
		WorkOrder wo = (WorkOrder)po;
		//date						
		wo.setEntryDate(dfEntryDate.getSQLDate());
		// All five dates are written back, including those whose fields are disabled, so loaded
		// values are saved unchanged.
		wo.setRequestDate(dfOrderedByCustomer.getSQLDate());
		wo.setNeededDate(dfDeliveryDate.getSQLDate());
		wo.setExpectedCompleteDate(dfExpectedFullfillmentDate.getSQLDate());
		wo.setCompletionDate(dfFullfillmentDate.getSQLDate());

		//delivery from combobox
		wo.setShipmentType((ShipmentType)cmbShipmentType.getSelectedItem());
		// Shipment type and delivery terms are stored as selected; validateObject has already
		// checked their active state and currency.
		wo.setDeliveryTerms((DeliveryTerm) cmbDeliveryTerms.getSelectedItem());		
	}

	protected void mapScreenToObjectRepresentaives(PersistentObject po)
	{
		if (po==null)
			return;
		WorkOrder wo = (WorkOrder) po;
		
		// mode 1: new entry
		if (getMode()==1) {
			// A new order gets the cached workstation department, which may be null; an existing
			// order keeps the department it was loaded with.
			wo.setPlantDepartment(plantDepartment);
			}
			else {
			wo.setPlantDepartment(initialPlantDepartment);
				}
		// The salespersons are stored as shown, even when their fields are hidden or disabled.
		wo.setSalesEmployee1((Employee)srfSalesPerson1.getPersistentObject());
		wo.setSalesEmployee2((Employee)srfSalesPerson2.getPersistentObject());
	}

	protected void mapScreenToObjectRemark(PersistentObject po)
	{
		if (po==null)
			return;
		WorkOrder wo = (WorkOrder) po;
		wo.setRemark(txtInternalRemark.getText());
		wo.setExternalRemark(txtExternalRemark.getText());
	}

	protected void mapScreenToObjectAdditionalInfo(PersistentObject po)
	{
		
		if (po==null)
			 return;
		
			WorkOrder wo = (WorkOrder) po;
			// The reference, priority and responsible employee are written first; the contact
			// person then comes from whichever widget the setting selects.
			wo.setReferenceNumber(txtCustomerReference.getText());
			wo.setOrderPriority((OrderPriority)cmbPriority.getSelectedItem());
			wo.setRespLaundryEmployee(srfResponsibleEmployee.getSelectedEmployee());
		 	
		// 0 reads the contact person from the combo box; any other value reads it from the search
		// field.
		if (settingExtContPersonSelection == 0){
		wo.setContactPerson((ContactPerson) cmbContactPerson.getSelectedItem());
		}
		else
		        wo.setContactPerson( (ContactPerson) srfContactPerson.getPersistentObject());
		wo.setCommunicationMethod((CommunicationMethod)cmbCommunicationMethod.getSelectedItem());
			 	wo.setOffer(cbOffer.isSelected());
			 	wo.setBlocked(cbBlocked.isSelected());	
			 		
			 	wo.setAllowPhasedDelivery(cbAllowPhasedDelivery.isSelected());
			 	wo.setDirectInvoice(cbDirectInvoice.isSelected());
			 	wo.setBlockedForInvoicing(cbBlockedForInvoice.isSelected());
			 	wo.setAllowPartialInvoicing(cbPartialInvoicing.isSelected());
			 	wo.setPickListPrinted(cbPickListPrinted.isSelected());
			 	wo.setEmblemPickListPrinted(cbEmblemPickList.isSelected());
			 	wo.setLabelsPrinted(cbLabels.isSelected());
			 	wo.setBillToCustomerRelated(cbCustomerRelatedStock.isSelected());
			 	// The deliver-from value of the radio buttons is stored as it is.
			 	wo.setDeliverFrom(rbType.getSelectedValue());
	}

	protected void mapScreenToObjectFinancial(PersistentObject po)
	{
				if (po==null)
					return;
	WorkOrder wo = (WorkOrder)po;
		// The percentage is stored as shown, including a value copied from a credited sales note.
		wo.setDiscountPercentage(txtPercentage.getValue());
		
		// The shown weight and transport cost are saved. A value shown from the server because the
		// stored one was -999 is therefore stored as an explicit number.
		wo.setTheoreticalWeight(txtWeight.getValue()); 
	wo.setTransportCosts(txtTransportCost.getValue());
	}

	
    /**
     * initiates Customer and Debtor Tabs
     * @return tabbed Panel with Customer and Debtor Details
     */
    private JTabbedPane jbInitDetails()
	{
		  
		  // line counts grid rows and restarts at 1 for the second tab. Zip code and city share
		  // one row.
		  int line = 1;
		  ABSGridBagPanel panelDetails = new ABSGridBagPanel();
		  ABSGridBagPanel panelDetailsDebtor = new ABSGridBagPanel();
		  JTabbedPane detailsTabPanel = new JTabbedPane();
		  
		  //*****************************
		  // Tab 1 
		  //*****************************
		  // Customer
		  
		  panelDetails.addFilledComponent(titleCustomerDetails, line++, 1,5,1,2);
		  
		  // line 1
		  panelDetails.addComponent(lblCustomerCust,line,1);
		  // The label goes in column 1 and the value spans from column 2, so the values line up
		  // under each other.
		  panelDetails.addComponent(txtCustomerCust, line++,2,3,1);
		
		  // line 2
		  panelDetails.addComponent(lblStreet1Customer,line,1);
		  panelDetails.addComponent(txtStreet1Customer, line++,2,3,1);
		  
		  // line 3
		  panelDetails.addComponent(lblStreet2Customer,line,1);
		  panelDetails.addComponent(txtStreet2Customer, line++,2,3,1);
		  
		  // line 4
		  panelDetails.addComponent(lblZipCodeCustomer,line,1);
		  panelDetails.addComponent(txtZipCodeCustomer, line,2,1,1);
		  
		  panelDetails.addComponent(lblCityCustomer,line,3,1,1);
		  panelDetails.addComponent(txtCityCustomer, line++,4,1,1);
		  
		  // line 5
		  panelDetails.addComponent(lblCountryCustomer,line,1);
		  panelDetails.addComponent(txtCountryCustomer, line++,2,3,1);
		  
		  // line 6
		  panelDetails.addComponent(lblRankingCustomer,line,1);
		  panelDetails.addComponent(txtRankingCustomer, line++,2,3,1);
		  
		  // line 7
		  panelDetails.addComponent(lblMarketSegmentCustomer,line,1);
		  panelDetails.addComponent(txtMarketSegmentCustomer, line++,2,3,1);
		  
		  // line 8
		  panelDetails.addComponent(lblSalesAreaCustomer,line,1);
		  panelDetails.addComponent(txtSalesAreaCustomer, line++,2,3,1);
		  
		  // line 9
		  panelDetails.addComponent(lblRemarkCustomer,line,1);
		  // The remark area spans more columns than the single-line fields and is added filled.
		  panelDetails.addFilledComponent(txtRemarkCustomer, line++,2,4,1,2);
		  
		  //******************************************
		  // Tab 2 
		  //******************************************
		
		  line = 1;
		  // Debtor
		  panelDetailsDebtor.addFilledComponent(titleDebtorDetails, line++, 1,5,1,2);
		  
		  // line 1
		  panelDetailsDebtor.addComponent(lblCustomerDebtor,line,1);
		  panelDetailsDebtor.addComponent(txtCustomerDebtor, line++,2,3,1);
		  // line 2
		  panelDetailsDebtor.addComponent(lblStreet1Debtor,line,1);
		  panelDetailsDebtor.addComponent(txtStreet1Debtor, line++,2,3,1);
		  
		  // line 3
		  panelDetailsDebtor.addComponent(lblStreet2Debtor,line,1);
		  panelDetailsDebtor.addComponent(txtStreet2Debtor, line++,2,3,1);
		  
		  // line 4
		  panelDetailsDebtor.addComponent(lblZipCodeDebtor,line,1);
		  panelDetailsDebtor.addComponent(txtZipCodeDebtor, line,2,1,1);
		  
		  panelDetailsDebtor.addComponent(lblCityDebtor,line,3,1,1);
		  panelDetailsDebtor.addComponent(txtCityDebtor, line++,4,1,1);
		  
		  // line 5
		  panelDetailsDebtor.addComponent(lblCountryDebtor,line,1);
		  panelDetailsDebtor.addComponent(txtCountryDebtor, line++,2,3,1);
		  
		  // line 6
		  panelDetailsDebtor.addComponent(lblRankingDebtor,line,1);
		  panelDetailsDebtor.addComponent(txtRankingDebtor, line++,2,3,1);
		  
		  // line 7
		  panelDetailsDebtor.addComponent(lblMarketSegmentDebtor,line,1);
		  panelDetailsDebtor.addComponent(txtMarketSegmentDebtor, line++,2,3,1);
		  
		  // line 8
		  panelDetailsDebtor.addComponent(lblSalesAreaDebtor,line,1);
		  panelDetailsDebtor.addComponent(txtSalesAreaDebtor, line++,2,3,1);
		  
		  // line 9
		  panelDetailsDebtor.addComponent(lblRemarkDebtor,line,1);
		  panelDetailsDebtor.addFilledComponent(txtRemarkDebtor, line++,2,4,1,2);
		  
		  // Two sub-tabs: customer details first, then debtor details.
		  detailsTabPanel.addTab(res.getString("CustomerDetailsTab"), panelDetails);
		  detailsTabPanel.addTab(res.getString("DebtorDetailsTab"), panelDetailsDebtor);
		  
		  
		  return detailsTabPanel;
	}

	
    
    /**
     * initiates Additional Tab
     * @return panel with additional info
     */
    private ABSGridBagPanel jbInitAdditionalInfo(){
		
    	int line = 1;
    	
    	ABSGridBagPanel additionalTabPanel = new ABSGridBagPanel();
    	
    	// Each row is a label in column 1 and a widget from column 2. The title spans the full
    	// width.
    	additionalTabPanel.addFilledComponent(titleAdditionalInfo, line++, 1,4,1,2);
    	
    	//  line 1
    	additionalTabPanel.addComponent(lblCustomerReference,line,1);
    	additionalTabPanel.addComponent(txtCustomerReference,line++,2,2,1);
	
    	//  line 2
    	additionalTabPanel.addComponent(lblPriority,line,1);
    	additionalTabPanel.addComponent(cmbPriority, line++,2,2,1);
    	
    	// line 3
    		    	
    	additionalTabPanel.addComponent(lblResponsibleEmployee,line,1);
    	additionalTabPanel.addComponent(srfResponsibleEmployee,line++, 2, 2, 1);
    	
    	      	  	        	
    	// line 4

		additionalTabPanel.addComponent(lblContactPerson, line, 1);
    	 // Only the contact-person widget that the setting selects is laid out: 1 places the
    	 // search field and any other value the combo box.
    	 if (settingExtContPersonSelection == 1) {
    	 	additionalTabPanel.addComponent(srfContactPerson, line++, 2, 2, 1);
    	 } else {
    	 	additionalTabPanel.addComponent(cmbContactPerson, line++, 2, 2, 1);
    	 } 	
    	
    	//  line 5
    	additionalTabPanel.addComponent(lblCommunicationMethod,line,1);
    	  	 additionalTabPanel.addComponent(cmbCommunicationMethod,line++,2,2,1);
	
		//  line 6
    	additionalTabPanel.addComponent(lblDeliverFrom,line,1);
    	// Deliver-from buttons 1 and 2 are on two rows in column 2. The customer-related stock box
    	// sits to the right of button 1.
    	additionalTabPanel.addComponent(rbType.getRBButton(1),line,2,1,1);
    	additionalTabPanel.addFilledComponent(cbCustomerRelatedStock,line++,3,1,1,2);
    	
    	// line 7
		additionalTabPanel.addComponent(rbType.getRBButton(2),line++,2,1,1);
    	
    	//  line 8
    	additionalTabPanel.addFilledComponent(cbOffer,line,1,1,1,2);
    	additionalTabPanel.addFilledComponent(cbDirectInvoice,line++,3,1,1,2);
    	
    	//  line 9
    	additionalTabPanel.addFilledComponent(cbBlocked,line,1,1,1,2);
    	additionalTabPanel.addFilledComponent(cbBlockedForInvoice,line++,3,1,1,2);
    	
    	//  line 10
    	additionalTabPanel.addFilledComponent(cbAllowPhasedDelivery,line,1,1,1,2);
    	additionalTabPanel.addFilledComponent(cbPartialInvoicing,line++,3,1,1,2);
    	
    	
   		//line 11
    	additionalTabPanel.addFilledComponent(titlePrinted, line++, 1,4,1,2);
    	
    	//line 12
    	additionalTabPanel.addComponent(cbPickListPrinted, line++, 1);
    	
    	//line 13
    	additionalTabPanel.addComponent(cbEmblemPickList, line++, 1);
    	
    	//line 14
    	additionalTabPanel.addComponent(cbLabels, line++, 1);

		// The panel is returned without a scroll pane; jbInit pins it to the top of a BorderLayout
		// panel.
		return additionalTabPanel;
	}

	
    private ABSGridBagPanel jbInitTerms()
	{
		  
		  int line = 1;
		
		  ABSGridBagPanel panelTerms =    new ABSGridBagPanel();
		  
		  
		  // Delivery details first, then payment details. The blank rows added with line++
		  // separate the combo boxes.
		  panelTerms.addFilledComponent(titleDeliveryDetails, line++, 1,5,1,2);
		  
		  panelTerms.addComponent(lblEntryDate,line,1);
		  panelTerms.addComponent(dfEntryDate,line++,2,1,1);
		  
		  panelTerms.addComponent(lblOrderedByCustomer,line,1);
		  panelTerms.addComponent(dfOrderedByCustomer,line,2,1,1);
	
		  panelTerms.addComponent(lblExpectedFullfillmentDate, line,3);
			
		  panelTerms.addComponent(dfExpectedFullfillmentDate,line++,4,1,1);
		
		  panelTerms.addComponent(lblDeliveryDate,line,1);
		  panelTerms.addComponent(dfDeliveryDate,line,2,1,1);
		  
		  panelTerms.addComponent(lblFullfillmentDate, line,3);
		  panelTerms.addComponent(dfFullfillmentDate,line++,4,1,1);
		  
  	      panelTerms.addComponent(lblShipmentType,line,1);
  	      panelTerms.addComponent(cmbShipmentType, line++,2,3,1);
  	   
  	      // An empty row is left between the shipment type and the delivery term.
  	      line++;

  	      panelTerms.addComponent(lblDeliveryTerm, line, 1);
  	      panelTerms.addComponent(cmbDeliveryTerms, line++, 2, 3, 1);
  	      
  	     line++;
  	      
		  panelTerms.addFilledComponent(titlePaymentDetails, line++, 1,5,1,2);
		  
		  panelTerms.addComponent(lblPaymentTerm,line,1);
		  panelTerms.addComponent(txtPaymentTerms,line++,2,1,1);
		  
		  panelTerms.addComponent(lblCustomerBank,line,1);
		  panelTerms.addComponent(txtBankInstitution,line++,2,1,1);
		  
		  panelTerms.addComponent(lblLaundryBank,line,1);
		  panelTerms.addComponent(txtLaundryBankInstitution,line++,2,1,1);
		
		  
		  return panelTerms;
	
	}

	
    
    
private ABSGridBagPanel jbInitRepresentatives()
	{
	int line = 1;
		
	  ABSGridBagPanel panelRep =    new ABSGridBagPanel();
	  
	  	
	  panelRep.addFilledComponent(titleRepresentatives, line++, 1,5,1,2);
	  
	  // The header row labels the timestamp and employee columns of the four user rows below.
	  panelRep.addComponent(lblTimestamp,line,2);
	
	  panelRep.addComponent(lblEmployee,line++,3,1,1);
	
	  panelRep.addComponent(lblCreated,line,1);
	  panelRep.addComponent(dfCreationTime,line,2,1,1);
	  panelRep.addComponent(txtCreationUser,line++,3,1,1);

	  panelRep.addComponent(lblWebUser,line,1);
	  panelRep.addComponent(dfWebUser,line,2,1,1);
	  panelRep.addComponent(txtWebUser,line++,3,1,1);
	 	 
	  panelRep.addComponent(lblApprove,line,1);
	  panelRep.addComponent(dfApproveTime,line,2,1,1);
	  panelRep.addComponent(txtApprovalUser,line++,3,1,1);
	
	  panelRep.addComponent(lblLastModified,line,1);
	  panelRep.addComponent(dfLastModified,line,2,1,1);
	  panelRep.addComponent(txtSystemUser,line++,3,1,1);
	
	  panelRep.addComponent(lblPackingDepartment,line,1);
	  panelRep.addComponent(txtPackingDepartment,line++,2,2,1);
	  
	  panelRep.addComponent(lblSalesPerson1,line,1);
	  panelRep.addComponent(srfSalesPerson1,line++,2,2,1);
	     
	  panelRep.addComponent(lblSalesPerson2,line,1);
	  panelRep.addComponent(srfSalesPerson2,line++,2,2,1);
	  
	  
	  return panelRep;
	 
	}

private JTabbedPane jbInitRemark(){
		
	  	  	  	  
	  int line = 1;
	  ABSGridBagPanel panelInternalRemark = new ABSGridBagPanel();
	  ABSGridBagPanel panelExternalRemark = new ABSGridBagPanel();
	  JTabbedPane remarkTabPanel = new JTabbedPane();	  
	  // internal remark tab
	  JScrollPane scrollPaneInt = new JScrollPane(txtInternalRemark); 
	  // Both remark areas are wrapped in 450 by 250 scroll panes, which keeps the 1000 by 1000
	  // preferred size of the text areas from stretching the tab.
	  scrollPaneInt.setPreferredSize(new Dimension(450,250));
	  
	  panelInternalRemark.addFilledComponent(titleInternalRemark, line++, 1,5,1,2);
	  
	  panelInternalRemark.addFilledComponent( scrollPaneInt,line++,1,2,1,1);
 
	  line = 1; 
	  // external remark tab
	  JScrollPane scrollPaneExt = new JScrollPane(txtExternalRemark);
	  scrollPaneExt.setPreferredSize(new Dimension(450,250));
	  
	  panelExternalRemark.addFilledComponent(titleExternalRemark, line++, 1,5,1,2);

	  panelExternalRemark.addFilledComponent( scrollPaneExt,line++,1,2,1,2);
	  
	// Internal remark first, then external remark.
	remarkTabPanel.addTab(res.getString("InternalRemarkTab"),panelInternalRemark);
	remarkTabPanel.addTab(res.getString("ExternalRemarkTab"),panelExternalRemark);
	
	 return remarkTabPanel;
	  
	}

    private ABSGridBagPanel jbInitAxapta() {
        int line = 1;
        ABSGridBagPanel panelAxapta = new ABSGridBagPanel();
        // Line 1:
        panelAxapta.addFilledComponent(titleAxapta, line++, 1, 5, 1, 2);

        // Line 2:
        panelAxapta.addComponent(cbExported, line, 1);
        // The exported checkbox acts as the row label, with the export date next to it.
        panelAxapta.addComponent(txtExportDate, line++, 2, 2, 1);

        // Line 3:
        panelAxapta.addComponent(lblVkoNumber, line, 1);
        panelAxapta.addComponent(txtVkoNumber, line++, 2, 2, 1);

        // Line 4:
        panelAxapta.addComponent(lblSlaDeliveryDate, line, 1);
        panelAxapta.addComponent(txtSlaDeliveryDate, line++, 2, 2, 1);

        return panelAxapta;
    }

    private ABSGridBagPanel jbInitFinancial() {
        int line = 1;
        ABSGridBagPanel panelFinancial = new ABSGridBagPanel();
        // Line 1:
        panelFinancial.addFilledComponent(titleFinancialDetails, line++, 1, 8, 1, 2);

        // Accumulated totals
        JLabel lbldummy = new JLabel();
        // The empty label with a fixed width keeps column 6 open, so the amounts in column 8 line
        // up to the right.
        lbldummy.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        // Line 2:
        panelFinancial.addComponent(lblAccumulatedAllSales, line, 1, 2, 1);
        panelFinancial.addComponent(lbldummy, line, 6, 1, 1);
        panelFinancial.addComponent(txtAccumulatedAllSales, line++, 8, 1, 1);

        // Line 3:
        panelFinancial.addComponent(lblAccumulatedDiscountAllSales, line, 1, 2, 1);
        panelFinancial.addComponent(txtAccumulatedDiscountAllSales, line++, 8, 1, 1);

        // Line 4:
        panelFinancial.addComponent(lblAccumulatedAllEmblems, line, 1, 2, 1);
        panelFinancial.addComponent(txtAccumulatedAllEmblems, line++, 8, 1, 1);

        // The emblem discount row exists only when settingEmblemsOnSalesNote is 1; otherwise the
        // later rows move up by one line.
        if (settingEmblemsOnSalesNote == 1) {
            // Line 5:
            panelFinancial.addComponent(lblAccumulatedDiscountAllEmblems, line, 1, 2, 1);
            panelFinancial.addComponent(txtAccumulatedDiscountAllEmblems, line++, 8, 1, 1);
        }

        // Line 6:
        panelFinancial.addComponent(lblSubtotal1, line, 1, 1, 1);
        panelFinancial.addComponent(txtSubtotal1Currency, line, 7, 1, 1);
        panelFinancial.addComponent(txtSubtotal1, line++, 8, 1, 1);

        // Line 7:
        panelFinancial.addComponent(lblGeneralOrderDiscount, line, 1, 1, 1);
        // The percentage input and its sign sit in the middle of the discount row, and the
        // computed discount is in column 8.
        panelFinancial.addComponent(lblPercentage, line, 3, 1, 1);
        panelFinancial.addComponent(txtPercentage, line, 4, 1, 1);
        panelFinancial.addComponent(lblPercentageSign, line, 5, 2, 1);
        panelFinancial.addComponent(txtGeneralOrderDiscount, line++, 8, 1, 1);

        // Line 8
        panelFinancial.addComponent(lblSubtotal2, line, 1, 1, 1);
        panelFinancial.addComponent(txtSubtotal2Currency, line, 7, 1, 1);
        panelFinancial.addComponent(txtSubtotal2, line++, 8, 1, 1);

        // Line 9:
        panelFinancial.addComponent(lblTransportCost, line, 1, 1, 1);
        panelFinancial.addComponent(lblWeight, line, 3, 1, 1);
        panelFinancial.addComponent(txtWeight, line, 4, 1, 1);

        // The weight is on the transport cost row as an input of its own; it does not enter the
        // amounts.
        panelFinancial.addComponent(txtTransportCost, line++, 8, 1, 1);

        // Line 10:
        panelFinancial.addComponent(lblNetOrderAmount, line, 1, 1, 1);
        panelFinancial.addComponent(txtAmountCurrency, line, 7, 1, 1);
        panelFinancial.addComponent(txtNetOrderAmount, line++, 8, 1, 1);

        // Line 11:
        panelFinancial.addComponent(lblVAT, line, 1, 1, 1);
        panelFinancial.addComponent(txtVAT, line++, 8, 1, 1);

        // Line 12:
        panelFinancial.addComponent(lblGrossOrderAmount, line, 1, 1, 1);
        panelFinancial.addComponent(txtGrossAmountCurrency, line, 7, 1, 1);
        panelFinancial.addComponent(txtGrossOrderAmount, line++, 8, 1, 1);

        return panelFinancial;
    }

    /**
     * Decides in a fixed order of rules whether the order may be changed. It also sets, as side
     * effects, whether the header and the sales lines may change and sometimes puts the grid into
     * mode 3.
     */
    private boolean isModifyAllowed(WorkOrder wo) {
        // Without an order or a status nothing may be changed, and the flags are left as they
        // were.
        if (wo == null) {
            return false;
        }
        if (wo.getStatus() == null) {
            return false;
        }

        // First rule: a printed pick list whose stock room does not register picking for sales
        // notes allows every change, whatever the status, even 40.
        if (wo.isPickListPrinted() && wo.getProcessingStockRoom() != null && !wo.getProcessingStockRoom().isRegisterPickingForSalesNote()) {
            linesTable.setModifySalesLineAllow(true);
            setModifyHeaderAllow(true);
            return (getMode() != 3 && getAccessLevel() == 0);
        }
        // Status 05 without a printed pick list allows header and line changes.
        if (wo.getStatus().getCode().equals("05")
                && !wo.isPickListPrinted()) {
            linesTable.setModifySalesLineAllow(true);
            setModifyHeaderAllow(true);
            return (getMode() != 3 && getAccessLevel() == 0);
        }
        // Status 40 allows nothing, and both permissions are switched off.
        if (wo.getStatus().getCode().equals("40")) {
            setModifyHeaderAllow(false);
            linesTable.setModifySalesLineAllow(false);
            return false;
        }
        // Statuses outside 10, 15, 20, 25 and 30 are changeable only when the pick list is printed
        // at a stock room that registers picking, or an external print timestamp exists; then
        // lines and header stay locked.
        if (!wo.getStatus().getCode().equals("10")
                && !wo.getStatus().getCode().equals("20")
                && !wo.getStatus().getCode().equals("25")
                && !wo.getStatus().getCode().equals("15")
                && !wo.getStatus().getCode().equals("30")) {

            StockRoom stockRoom = wo.getProcessingStockRoom();
            // Without a processing stock room, the business unit's stock room with the highest
            // priority is judged instead. A failed lookup is reported and treated as no stock
            // room.
            if (stockRoom == null) {
                try {
                    stockRoom = ProxyAppServer.getInstance().getStockRoomMgr().
                            getStockRoomWithHighestPriorityForBusinessUnit(wo.getBusinessUnit().getID());
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                    stockRoom = null;
                }
            }
            if (!((wo.isPickListPrinted() && stockRoom != null && stockRoom.isRegisterPickingForSalesNote())
                    || wo.getExternalPrintTimestamp() != null)) {
                return false;
            } else {
                linesTable.setModifySalesLineAllow(false);
                // The grid goes to mode 3 so its lines are read-only, while the rest of the form
                // may still be enabled.
                linesTable.setMode(3);
                setModifyHeaderAllow(false);
                return (getMode() != 3 && getAccessLevel() == 0);
            }


        } else {
            // Statuses 10, 15, 20, 25 and 30 with reservation setting 0 or 2 allow header and line
            // changes.
            if (salesNoteReservationSetting == 0 || salesNoteReservationSetting == 2) {
                linesTable.setModifySalesLineAllow(true);
                setModifyHeaderAllow(true);
                return (getMode() != 3 && getAccessLevel() == 0);
            } else {
                // With any other reservation setting, origin 7 locks header and lines. Other
                // origins lock the lines (grid mode 3) but keep the header changeable.
                if (wo.getOrigin() == 7) {
                    linesTable.setModifySalesLineAllow(false);
                    setModifyHeaderAllow(false);
                    return (getMode() != 3 && getAccessLevel() == 0);
                } else {
                    linesTable.setModifySalesLineAllow(false);
                    linesTable.setMode(3);
                    setModifyHeaderAllow(true);
                    return (getMode() != 3 && getAccessLevel() == 0);
                }
            }
        }
    }

    /**
     * Without an order or status the salesperson fields keep their state.
     */
    private void enableRepresentaivesTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }

        // Visibility:
        srfSalesPerson1.setVisible(zipSalesEmployee || (keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        // Each salesperson row is shown with zipSalesEmployee, or when its keep setting is above 0
        // on an origin 6 order.
        lblSalesPerson1.setVisible(zipSalesEmployee || (keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        // Only in that second case can the field be edited: in mode 1 it follows enabled, and
        // otherwise it also requires the order to have no invoice header yet.
        if (keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6 && !zipSalesEmployee) {
            if (getMode() == 1) {
                srfSalesPerson1.setEnabled(enabled);
            } else {
                srfSalesPerson1.setPersistentObject(wo.getSalesEmployee1());
                srfSalesPerson1.setEnabled(enabled && wo.getInvoiceHeader() == null);
            }
            // Keep setting 2 makes the salesperson required; 1 only shows it.
            srfSalesPerson1.setNotNull(keep1SalesPersonSalesNote == 2);
        } else {
            srfSalesPerson1.setEnabled(false);
        }
        // With zipSalesEmployee the field shows the employee from redisplayEmployeeForZIPSales and
        // is disabled by the else branch above.
        if (zipSalesEmployee && getMode() != 1) {
            srfSalesPerson1.setPersistentObject(redisplayEmployeeForZIPSales(wo, 1));
        }
        // The second salesperson follows the same rules with keep2SalesPersonSalesNote.
        srfSalesPerson2.setVisible(zipSalesEmployee || (keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        lblSalesPerson2.setVisible(zipSalesEmployee || (keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        if (keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6 && !zipSalesEmployee) {
            if (getMode() == 1) {
                srfSalesPerson2.setEnabled(enabled);
            } else {
                srfSalesPerson2.setPersistentObject(wo.getSalesEmployee2());
                srfSalesPerson2.setEnabled(enabled && wo.getInvoiceHeader() == null);
            }
            srfSalesPerson2.setNotNull(keep2SalesPersonSalesNote == 2);
        } else {
            srfSalesPerson2.setEnabled(false);
        }
        if (zipSalesEmployee && getMode() != 1) {
            srfSalesPerson2.setPersistentObject(redisplayEmployeeForZIPSales(wo, 2));
        }

    }

    private void enableTermsTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        // Entry date, expected fulfilment and fulfilment are never editable here; only the
        // ordered-by-customer date follows enabled without conditions.
        dfEntryDate.setEnabled(false);
        dfOrderedByCustomer.setEnabled(enabled);
        // In mode 1 a driver sale locks the delivery date, the shipment type and the delivery
        // terms; option 5 locks the two combo boxes in every mode.
        dfDeliveryDate.setEnabled(enabled && (!wo.isDriverSales() || getMode() != 1));
        dfExpectedFullfillmentDate.setEnabled(false);
        dfFullfillmentDate.setEnabled(false);
        cmbShipmentType.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5
                && (!wo.isDriverSales() || getMode() != 1));
        cmbDeliveryTerms.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5
                && (!wo.isDriverSales() || getMode() != 1));
    }

    private void enableAxaptaTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        // Only the exported flag can be edited; the export date, VKO number and SLA date stay
        // disabled.
        cbExported.setEnabled(enabled);
        txtExportDate.setEnabled(false);
        txtVkoNumber.setEnabled(false);
        txtSlaDeliveryDate.setEnabled(false);
    }

    private void enableRemarkTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }

        // Both remark areas follow the shared flag and have no status rules of their own.
        txtInternalRemark.setEnabled(enabled);
        txtExternalRemark.setEnabled(enabled);
    }

    private void enableAdditionalTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        // The customer reference, responsible employee and both contact widgets follow the shared
        // flag directly.
        txtCustomerReference.setEnabled(enabled);

        // The priority combo box ignores the shared flag and follows isEnablePriority for the
        // mode, then its colour is refreshed.
        cmbPriority.setEnabled(isEnablePriority(getMode()));
        setPriorityBgColor();

        srfResponsibleEmployee.setEnabled(enabled);
        cmbContactPerson.setEnabled(enabled);
        srfContactPerson.setEnabled(enabled);
        // The communication method is locked for option 5.
        cmbCommunicationMethod.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
        if (getMode() == 1) {
            // In mode 1 a fixed deliver-from setting locks both buttons. Otherwise they follow the
            // flag and are locked for option 5.
            if (fixedSettingDeliveryFrom) {
                rbType.getRBButton(1).setEnabled(false);
                rbType.getRBButton(2).setEnabled(false);
            } else {
                rbType.getRBButton(1).setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
                rbType.getRBButton(2).setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
            }
        } else {
            // Outside mode 1 the buttons need full access, a mode other than 3, and
            // canChangeDeliveryFrom.
            rbType.getRBButton(1).setEnabled(getMode() != 3 && getAccessLevel() == 0 && canChangeDeliveryFrom(wo));
            rbType.getRBButton(2).setEnabled(getMode() != 3 && getAccessLevel() == 0 && canChangeDeliveryFrom(wo));
        }
        if (cmbWorkOrderType.getSelectedOption() == 4) {
            // Customer-related stock can be ticked only for option 4, deliver-from 2, and a
            // customer whose customer-related value is above 0, in mode 1 or in mode 2 at status
            // 05.
            if (rbType.getSelectedValue() == 2 && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCustomerRelated() > 0) {
                cbCustomerRelatedStock.setEnabled((getMode() == 1) || (getMode() == 2 && wo.getStatus().getCode().equals("05")));
            } else {
                cbCustomerRelatedStock.setEnabled(false);
            }
        } else {
            cbCustomerRelatedStock.setEnabled(false);
        }
        // Offer can be changed for non-driver orders that are not option 5, in mode 1 or in mode 2
        // at status 05.
        cbOffer.setEnabled(enabled && !wo.isDriverSales() && cmbWorkOrderType.getSelectedOption() != 5
                && ((getMode() == 1) || (getMode() == 2 && wo.getStatus().getCode().equals("05"))));
        // Blocked has the same rules, but also allows the statuses 10, 15, 20 and 25 in any mode.
        cbBlocked.setEnabled(enabled && !wo.isDriverSales() && cmbWorkOrderType.getSelectedOption() != 5
                && ((getMode() == 1) || (getMode() == 2 && wo.getStatus().getCode().equals("05")) || (wo.getStatus().getCode().equals("10")) || (wo.getStatus().getCode().equals("20")) || (wo.getStatus().getCode().equals("25")) || (wo.getStatus().getCode().equals("15"))));
        // Direct invoice is locked by the fixed flag that matches the order: the MO one for
        // mounting order sales, and the sales note one otherwise.
        cbDirectInvoice.setEnabled(enabled && (wo.isMountingOrderSales() ? !fixedMoSalesNoteDirectInvoice : !fixedSalesNotDirectInvoice));
        // Phased delivery stays locked when the selected customer's phased-delivery value is 2,
        // for driver sales, and for option 5.
        cbAllowPhasedDelivery.setEnabled(enabled && !wo.isDriverSales() && cmbWorkOrderType.getSelectedOption() != 5 && srfCustomer.getSelectedCustomer() != null
                && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);
        // Partial invoicing and blocked-for-invoice are editable in mode 1, or in mode 2 unless
        // the status is 40.
        cbPartialInvoicing.setEnabled(enabled && ((getMode() == 1) || (getMode() == 2 && !wo.getStatus().getCode().equals("40"))));
        cbBlockedForInvoice.setEnabled(enabled && ((getMode() == 1) || (getMode() == 2 && !wo.getStatus().getCode().equals("40"))));

        cbLabels.setEnabled(false);
        cbEmblemPickList.setEnabled(false);
        cbPickListPrinted.setEnabled(false);
    }

    private void enableHeader(boolean enabled, WorkOrder wo) {

        // The buttons are switched off before the guards, so they are off even when no order or
        // status is given.
        btnInstructionsCustomer.setEnabled(false);
        btnInstructionsDebtor.setEnabled(false);
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        // The type can be chosen only while adding. The order search is enabled outside mode 1,
        // even when the rest of the header is locked.
        cmbWorkOrderType.setEnabled(enabled && (getMode() == 1));
        txtStatus.setEnabled(false);
        srfWorkOrder.setEnabled(getMode() != 1);
        // The credit reference is editable only for option 5. Customer, department, points and
        // route are locked for option 5, because those come from the credited order.
        srfCreditForSalesNote.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() == 5);
        // The customer is also locked when the form was started from the first tab of the sales
        // notes form, which supplied the customer.
        srfCustomer.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5 && (startedFrom != STARTED_FROM_SN || calledFromTabNumber != 1));
        btnInstructionsCustomer.setEnabled(btnInstructionsCustomer.hasUserInstruction((Customer) srfCustomer.getPersistentObject()));
        // A debtor can be chosen only in mode 1 for an internal customer (type 1).
        srfDebtor.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5 && (getMode() == 1) && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCustomerType() == 1);
        btnInstructionsDebtor.setEnabled(btnInstructionsDebtor.hasUserInstruction((Customer) srfDebtor.getPersistentObject()));
        cmbDepartment.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
        srfConsumptionPoint.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
        cmbDistributionPoint.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);

        // The delivery point address fields are always display-only.
        txtDeliveryPoint.setEnabled(false);
        txtStreet.setEnabled(false);
        txtZipCode.setEnabled(false);
        txtCity.setEnabled(false);
        // The reason code can be changed only in mode 1.
        cmbReasonCode.setEnabled(enabled && (getMode() == 1));
        cbFixedStockroom.setEnabled(false);
        cmbRoute.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);


        // The stock room has rules of its own, which do not depend on enabled.
        enableStockRoom(wo);

    }

    protected void enableStockRoom(WorkOrder wo) {
        // In mode 1 the stock room can be chosen only for option 4.
        if (getMode() == 1) {
            cmbStockRoom.setEnabled(cmbWorkOrderType.getSelectedOption() == 4);
        }
        // In mode 2 the stock room starts locked and is unlocked by one of the two rules below.
        if (getMode() == 2 && wo.getStatus() != null) {
            cmbStockRoom.setEnabled(false);

            boolean isConnectedToAPicklist = false;
            // Whether a pick list exists is asked only with central stock. A failure is logged and
            // counts as no pick list.
            if (hasCentralStock) {
                try {
                    isConnectedToAPicklist = ProxyAppServer.getInstance().getGarmentMgr().pickListCreatedForWorkOrder(wo.getID());
                } catch (Exception e) {
                    ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving pickListCreatedForWorkOrder..." + e.getMessage());
                }
            }
            // Unlocked for non-driver orders at status 05, or at 10, 20 or 25 with central stock,
            // when the origin is not 7, the room is not fixed, there is no pick list, and the user
            // may change stock rooms or there is no central stock.
            if (!wo.isDriverSales() && ((wo.getStatus().getCode().equals("05"))
                    || ((wo.getStatus().getCode().equals("10"))
                    || (wo.getStatus().getCode().equals("20")) || (wo.getStatus().getCode().equals("25"))) && hasCentralStock && !wo.getStatus().getCode().equals("15"))
                    && wo.getOrigin() != 7 && !wo.isFixedStockRoom() && !isConnectedToAPicklist && (userMayChangeStockroomWO || !hasCentralStock)) {
                cmbStockRoom.setEnabled(true);
            }
            // An order at status 10, 15, 20 or 25 that has no stock room is always unlocked, so a
            // room can be assigned.
            if (wo.getProcessingStockRoom() == null &&
                    (wo.getStatus().getCode().equals("10")
                            || wo.getStatus().getCode().equals("15")
                            || wo.getStatus().getCode().equals("20")
                            || wo.getStatus().getCode().equals("25")))
            {
                cmbStockRoom.setEnabled(true);
            }


        }

    }

    private void enableFinancialTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        // The percentage can be edited only in mode 2, not for origin 7 or driver sales, and not
        // at status 40.
        txtPercentage.setEnabled(enabled && wo.getOrigin() != 7
                && !wo.isDriverSales() && getMode() == 2 && !wo.getStatus().getCode().equals("40"));
        // Weight and transport cost can be changed in mode 2 whenever the tab may be changed.
        txtWeight.setEnabled(enabled && getMode() == 2);
        txtTransportCost.setEnabled(enabled && getMode() == 2);
    }

		public PersistentObject load(long id) throws Exception {
			WorkOrder wo = null;
			PersistentObject po = null;

			// The order is fetched from the garment manager. setDTOObjects then prepares it before
			// the deliver-from value and the origin are read.
			po = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(id);
			wo = (WorkOrder)po;
			setDTOObjects(wo);
			// prevDeliverFrom remembers the loaded deliver-from value, so a later change can be
			// compared with it.
			prevDeliverFrom = wo.getDeliverFrom();
      // loadedSalesNote is true when the loaded order has origin 6.
      loadedSalesNote = (wo.getOrigin() == 6);
			return po;
		}

	protected void jbInit() {
		// initialize must run first, because every widget laid out below is created or replaced
		// there.
		initialize();
		int line = 1;
		panelGeneral = new obvatia.swing.ABSGridBagPanel();

		// general panel
		panelGeneral.addComponent(lblWorkOrderType, line, 1);
		panelGeneral.addFilledComponent(cmbWorkOrderType, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblStatus, line, 4);
		panelGeneral.addFilledComponent(txtStatus, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblWorkOrder, line, 1);
		panelGeneral.addFilledComponent(srfWorkOrder, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblCreditForSalesNote, line, 4, 1, 1);
		panelGeneral.addFilledComponent(srfCreditForSalesNote, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblCustomer, line, 1);
		panelGeneral.addFilledComponent(srfCustomer, line, 2, 1, 1, 2);
		panelGeneral.addComponent(btnInstructionsCustomer, line, 3);
		panelGeneral.addComponent(lblDebtor, line, 4);
		panelGeneral.addFilledComponent(srfDebtor, line, 5, 3, 1, 2);
		panelGeneral.addFilledComponent(btnInstructionsDebtor, line++, 8, 1, 1, 2);
		panelGeneral.addComponent(lblDepartment, line, 1);
		panelGeneral.addFilledComponent(cmbDepartment, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblDeliveryPoint, line, 4);
		panelGeneral.addFilledComponent(txtDeliveryPoint, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblDistributionPoint, line, 1);
		// Only one of the two point widgets is laid out, chosen by extConsumpPointSelection.
		panelGeneral.addFilledComponent(extConsumpPointSelection == 1 ? srfConsumptionPoint : cmbDistributionPoint, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblStreet, line, 4);
		panelGeneral.addFilledComponent(txtStreet, line++, 5, 3, 1, 2);

		panelGeneral.addComponent(lblReasonCode, line, 1);
		panelGeneral.addFilledComponent(cmbReasonCode, line, 2, 1, 1, 2);
		panelGeneral.addComponent(lblZipCode, line, 4);
		panelGeneral.addFilledComponent(txtZipCode, line, 5, 1, 1, 2);
		panelGeneral.addComponent(lblCity, line, 6);
		panelGeneral.addFilledComponent(txtCity, line++, 7, 1, 1, 2);

		panelGeneral.addComponent(lblStockRoom, line, 1);
		panelGeneral.addFilledComponent(cmbStockRoom, line, 2, 1, 1, 2);
    // The fixed stock room box is placed only with central stock.
    if (hasCentralStock) {
      panelGeneral.addFilledComponent(cbFixedStockroom, line, 3, 1, 1, 2);
    }
		panelGeneral.addComponent(lblRoute, line, 4);
		panelGeneral.addFilledComponent(cmbRoute, line++, 5, 3, 1, 2);

    // The header panel sits on the west side of the north panel, so it keeps its preferred width.
    javax.swing.JPanel panelNorth = new javax.swing.JPanel(new java.awt.BorderLayout());
    panelNorth.add(panelGeneral, java.awt.BorderLayout.WEST);

    mainPanel = new javax.swing.JTabbedPane();
    obvatia.swing.ABSGridBagPanel additionalTabPanel;
    JTabbedPane customerDetails;

    additionalTabPanel = jbInitAdditionalInfo();
    customerDetails = jbInitDetails();

    obvatia.swing.ABSGridBagPanel termsPanel = jbInitTerms();
		obvatia.swing.ABSGridBagPanel representativesPanel = jbInitRepresentatives();
		javax.swing.JTabbedPane remark = jbInitRemark();
		javax.swing.JPanel panelNorthAxapta = null;
		obvatia.swing.ABSGridBagPanel axaptaPanel;
		if (hasAxapta) {
			axaptaPanel = jbInitAxapta();
			panelNorthAxapta = new javax.swing.JPanel();
			panelNorthAxapta.setLayout(new java.awt.BorderLayout());
			panelNorthAxapta.add(axaptaPanel, java.awt.BorderLayout.NORTH);
		}
		obvatia.swing.ABSGridBagPanel financialPanel = jbInitFinancial();

		// Each tab is pinned to the top of a BorderLayout panel, so its content keeps its
		// preferred height rather than stretching.
		javax.swing.JPanel panelNorthAdditionalTabPanel = new javax.swing.JPanel();
		panelNorthAdditionalTabPanel.setLayout(new java.awt.BorderLayout());
		panelNorthAdditionalTabPanel.add(additionalTabPanel, java.awt.BorderLayout.NORTH);

		javax.swing.JPanel panelNorthCustomerDetails = new javax.swing.JPanel();
		panelNorthCustomerDetails.setLayout(new java.awt.BorderLayout());
		panelNorthCustomerDetails.add(customerDetails, java.awt.BorderLayout.NORTH);

		JPanel panelNorthTermsPanel = new JPanel();
		panelNorthTermsPanel.setLayout(new java.awt.BorderLayout());
		panelNorthTermsPanel.add(termsPanel, java.awt.BorderLayout.NORTH);

		JPanel panelNorthRepresentatives = new JPanel();
		panelNorthRepresentatives.setLayout(new java.awt.BorderLayout());
		panelNorthRepresentatives.add(representativesPanel, java.awt.BorderLayout.NORTH);

		JPanel panelNorthRemark = new JPanel();
		panelNorthRemark.setLayout(new java.awt.BorderLayout());
		panelNorthRemark.add(remark, java.awt.BorderLayout.NORTH);

		JPanel panelNorthFinancialPanel = new JPanel();
		panelNorthFinancialPanel.setLayout(new java.awt.BorderLayout());
		panelNorthFinancialPanel.add(financialPanel, java.awt.BorderLayout.NORTH);

		// The tab order sets the indexes: 0 additional info, 1 customer details, 2 terms, 3
		// representatives, 4 deliveries, 5 remarks, 6 financial, 7 ordered items, 8 Axapta when
		// present.
		mainPanel.addTab(res.getString("tabAdditionalOrderInformation"), panelNorthAdditionalTabPanel);
		mainPanel.addTab(res.getString("tabCustomerDetails"), panelNorthCustomerDetails);
		mainPanel.addTab(res.getString("tabTerms"), panelNorthTermsPanel);
		mainPanel.addTab(res.getString("tabRepresentatives"), panelNorthRepresentatives);
		mainPanel.addTab(res.getString("tabDeliveries"), deliveriesTable);
		mainPanel.addTab(res.getString("tabRemarks"), panelNorthRemark);
		mainPanel.addTab(res.getString("tabFinancialDetails"), panelNorthFinancialPanel);
		mainPanel.addTab(res.getString("tabOrderedItems"), linesTable);
		if (hasAxapta) {
			mainPanel.addTab(res.getString("tabAxapta"), panelNorthAxapta);
		}

		// The header goes north and the tabs take the remaining space.
		setLayout(new java.awt.BorderLayout());
		add(panelNorth, java.awt.BorderLayout.NORTH);
		add(mainPanel, java.awt.BorderLayout.CENTER);
	}

	public void create() throws Exception {
		// The base class saves the order first. After that the current object has the id that the
		// server needs for the next call.
		super.create();

    PersistentObject po = getCurrentObject();
    WorkOrder wo = (WorkOrder)po;
    // The server recomputes the transport cost and weight for the saved order; the screen is not
    // refreshed here.
    ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderTransportCostAndWeight(wo.getID());
  }

  protected void checkFixedSalesStockroom(boolean actionOnWOType) {
    // For option 4 the fixed box is ticked exactly when the selected stock room registers picking
    // for sales notes. Other options leave the box as it is.
    if (cmbWorkOrderType.getSelectedOption() == 4) {
      if (cmbStockRoom.getSelectedItem() != null && ((StockRoom)cmbStockRoom.getSelectedItem()).isRegisterPickingForSalesNote())
        cbFixedStockroom.setSelected(true);
      else
        cbFixedStockroom.setSelected(false);
    }
  }

	public void customerSelected() {
		customer = srfCustomer.getSelectedCustomer();
		// Reset first, so that an empty customer field counts as not internal.
		internalCustomer = false;

		if (customer != null) {
			internalCustomer = (customer.getCustomerType() == 1 ? true : false);
			// In mode 1 a new customer sets the delivery date from the contract manager. A failure
			// is reported and the previous date is kept.
			if (getMode() == 1) {
				Date startDate = new java.sql.Date(System.currentTimeMillis());
				if (defaultRequestedDeliveryDays > 0) {
					startDate = obvatia.util.ABSUtil.getDatePlusDays(startDate, defaultRequestedDeliveryDays);
				}
				try {
					dfDeliveryDate.setDate(obvatia.util.ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(obvatia.util.ABSUtil.fromDateToLong(startDate), customer.getID(), -1l, 2, true)));
				} catch (Exception ex) {
					obvatia.util.ExceptionHandler.handle(ex);
				}

				// The customer's sales order discount is taken over, except for option 5.
				if (cmbWorkOrderType.getSelectedOption() != 5) {
					txtPercentage.setValue(customer.getSalesOrderDisc());
				}
			}
			cmbDepartment.refresh(customer.getID(), true);
			btnInstructionsCustomer.setEnabled(btnInstructionsCustomer.hasUserInstruction((Customer)srfCustomer.getPersistentObject()));
			// A customer that is its own debtor becomes the debtor directly. Otherwise the debtor
			// is asked from the server, and a failure is logged and leaves the debtor field as it
			// was.
			if (customer.getDebtor() != null && (customer.getID() == customer.getDebtor().getID())) {
				srfDebtor.setPersistentObject(customer);
			} else {
				try {
					srfDebtor.setPersistentObject(ProxyAppServer.getInstance().getCustomerMgr().getDebtorForCustomer(customer.getID()));
				} catch (Exception ex) {
					obvatia.util.ExceptionHandler.handleWithLogOnly(ex, "Error on loading Debtor.");
				}
			}

			btnInstructionsDebtor.setEnabled(btnInstructionsDebtor.hasUserInstruction((Customer)srfDebtor.getPersistentObject()));

			// an internal customer requires a debtor
			srfDebtor.setNotNull(customer.getCustomerType() == 1);

			// the rule is the same now : if the customer is internal, we obtain value from debtor
			// and if the customer is external, we obtain the value from the customer
			if (internalCustomer)
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																		&& srfDebtor.getSelectedCustomer() != null
																		&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);
			else
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																		&& srfCustomer.getSelectedCustomer() != null
																		&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);

			// For option 4 the customer-related stock box follows deliver-from 2 and the
			// customer's customer-related value, as in enableAdditionalTab.
			if (cmbWorkOrderType.getSelectedOption() == 4) {
        if (rbType.getSelectedValue() == 2 && srfCustomer.getSelectedCustomer().getCustomerRelated() > 0)
				  cbCustomerRelatedStock.setEnabled(getMode() == 1
                                      || (getMode() == 2 && ((WorkOrder)getObject()).getStatus().getCode().equals("05")));
        else
          cbCustomerRelatedStock.setEnabled(false);
      }
			else
				cbCustomerRelatedStock.setEnabled(false);
		}

		// Runs even without a customer. The percentage is editable only in mode 2 and not at
		// status 40 of the current object.
		txtPercentage.setEnabled(cmbWorkOrderType.getSelectedOption() != 7
				&& getMode() == 2
				&& !(((WorkOrder)getObject()).getStatus().getCode().equals("40")));

		// A debtor can be chosen only in mode 1 for an internal customer, and not for option 5.
		srfDebtor.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
				&& getMode() == 1
				&& customer != null
				&& srfCustomer.getSelectedCustomer().getCustomerType() == 1);

		// The delivery term list is refreshed only when both currencies are known: the debtor's is
		// used for an internal customer, the customer's otherwise.
		if (srfDebtor.getSelectedCustomer() != null
				&& srfDebtor.getSelectedCustomer().getCurrency() != null
				&& customer != null
				&& customer.getCurrency() != null) {
			cmbDeliveryTerms.refreshCurency(internalCustomer ? srfDebtor.getSelectedCustomer().getCurrency().getID() : customer.getCurrency().getID());
		}

		// The contact-person combo box is loaded for the debtor of an internal customer, otherwise
		// for the customer, with -1 when that one is missing.
		if (settingExtContPersonSelection == 0) {
			cmbContactPerson.refresh(internalCustomer ?
				(srfDebtor.getSelectedCustomer() != null ? srfDebtor.getSelectedCustomer().getID() : -1L)
					: (customer == null) ? -1L : customer.getID(),
				true);
		} else {
			srfContactPerson.setCurrentCustomer(internalCustomer ? srfDebtor.getSelectedCustomer() : customer);
		}

		if (getMode() == 1) {

			// In mode 1 a new customer resets the header fields that belong to the old one, except
			// for option 5, where they come from the credited order.
			if (cmbWorkOrderType.getSelectedOption() != 5) {
				cmbDistributionPoint.setSelectedItem(null);
				srfConsumptionPoint.setPersistentObject(null);
				cmbDepartment.setSelectedItem(null);
				cmbStockRoom.setSelectedItem(null);
				cmbReasonCode.setSelectedItem(null);
				cmbCommunicationMethod.setSelectedItem(null);
				srfResponsibleEmployee.setPersistentObject(null);
			}
			txtCustomerReference.setText(null);

			if (settingExtContPersonSelection == 0) {
				// When the customer has exactly one contact person it is preselected; otherwise
				// the selection is cleared.
				if (((obvatia.models.customer.ContactPersonComboModel)cmbContactPerson.getModel()).getDataArray() != null
						&& ((obvatia.models.customer.ContactPersonComboModel)cmbContactPerson.getModel()).getDataArray().size() == 1)
					cmbContactPerson.setSelectedItem(((obvatia.models.customer.ContactPersonComboModel)cmbContactPerson.getModel()).getDataArray().get(0));
				else cmbContactPerson.setSelectedItem(null);
			}
			srfContactPerson.setPersistentObject(null);

			// Priority, print flags, offer and blocked go back to their defaults, as in
			// mapObjectToScreenAdditionalInfo for a new order.
			cmbPriority.setSelectedItem(super.getDefaultPriority());
			setPriorityBgColor();

      cbLabels.setSelected(false);
      cbEmblemPickList.setSelected(false);
      cbPickListPrinted.setSelected(false);
      cbOffer.setSelected(false);
			cbBlocked.setSelected(false);
			// Option 12 starts blocked for invoicing.
			cbBlockedForInvoice.setSelected(cmbWorkOrderType.getSelectedOption() == 12);
			cbDirectInvoice.setSelected(settingSalesNoteDirectInvoice);

			if (internalCustomer)
				cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfDebtor.getSelectedCustomer() != null
																				&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
			else
				cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfCustomer.getSelectedCustomer() != null
																				&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);

			rbType.setSelectedValue(settingDeliveryFrom);

			// Partial invoicing is copied only when both customer and debtor are selected, from
			// the debtor of an internal customer.
			if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
				cbPartialInvoicing.setSelected(internalCustomer ? srfDebtor.getSelectedCustomer().isAllowPartialInvoicing() : srfCustomer.getSelectedCustomer().isAllowPartialInvoicing());

			// The term is taken from the debtor or customer only when the debtor has a term;
			// otherwise the combo box's default term is selected.
			if (srfDebtor.getSelectedCustomer() != null &&
					srfDebtor.getSelectedCustomer().getDeliveryTerm() != null) {
				cmbDeliveryTerms.refreshExtraObjectAndSelect(internalCustomer ? srfDebtor.getSelectedCustomer().getDeliveryTerm() : srfCustomer.getSelectedCustomer().getDeliveryTerm());
			} else {
				cmbDeliveryTerms.refreshExtraObjectAndSelect(getDefaultDeliveryTerm());
			}

			cmbShipmentType.setSelectedItem(getDefaultShipmentType());
		} else {
			// Outside mode 1 the order's stored delivery terms are reselected after the currency
			// refresh above.
			cmbDeliveryTerms.refreshExtraObjectAndSelect(((WorkOrder)getObject()).getDeliveryTerms());
		}

		// departmentChanged runs after the department was cleared, so in mode 1 it empties the
		// point choices before the address and details are shown.
		departmentChanged();
		displayDeliveryPointInfo();

    displayAdditionalInfo();

		// The route is recalculated last, from the new customer and the cleared point.
		calculateRoute();

		ArrayList list = null;
		// In search-field mode the only contact person of the customer or debtor is preselected; a
		// lookup failure is ignored.
		if (settingExtContPersonSelection == 1) {
			try {
				if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
					list = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(internalCustomer ? srfDebtor.getSelectedCustomer().getID() : srfCustomer.getSelectedCustomer().getID(), true);
				} catch (Exception ex) {}

				if (list != null && list.size() == 1) {
					srfContactPerson.setPersistentObject((ContactPerson)list.get(0));
				}
			}
}

	protected void debtorSelected() {

		// Clearing the debtor does nothing; the customer field must hold a customer whenever a
		// debtor is chosen.
		if (srfDebtor.getSelectedCustomer() != null) {
			internalCustomer = (srfCustomer.getSelectedCustomer().getCustomerType() == 1 ? true : false);
			// Departments are reloaded for the customer, not for the debtor.
			cmbDepartment.refresh(srfCustomer.getSelectedCustomer().getID(), true);
			// The debtor's instructions button needs full access and a mode other than 3.
			btnInstructionsDebtor.setEnabled((getAccessLevel() == 0)
                                       && (getMode() != 3)
                                       && btnInstructionsDebtor.hasUserInstruction((Customer)srfDebtor.getPersistentObject()));
			// The details tabs and billing fields are refreshed for the new debtor.
			displayAdditionalInfo();

			if (internalCustomer)
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfDebtor.getSelectedCustomer() != null
																				&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);
			else
				cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5
																				&& srfCustomer.getSelectedCustomer() != null
																				&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);

			if (srfDebtor.getSelectedCustomer() != null
					&& srfDebtor.getSelectedCustomer().getCurrency() != null
					&& srfCustomer.getSelectedCustomer() != null
					&& srfCustomer.getSelectedCustomer().getCurrency() != null) {
				cmbDeliveryTerms.refreshCurency(internalCustomer ? srfDebtor.getSelectedCustomer().getCurrency().getID() : srfCustomer.getSelectedCustomer().getCurrency().getID());
			}

			// Contact persons come from the debtor for an internal customer, otherwise from the
			// customer.
			if (settingExtContPersonSelection == 0) {
				cmbContactPerson.refresh(internalCustomer ? srfDebtor.getSelectedCustomer().getID() : srfCustomer.getSelectedCustomer().getID(), true);
			} else {
				srfContactPerson.setCurrentCustomer(internalCustomer ? srfDebtor.getSelectedCustomer() : srfCustomer.getSelectedCustomer());
			}

			// Only in mode 1 does a new debtor reset the delivery term, the phased delivery and
			// partial invoicing boxes, and the single contact person.
			if (getMode() == 1) {

				if (srfDebtor.getSelectedCustomer() != null
						&& srfDebtor.getSelectedCustomer().getDeliveryTerm() != null) {
					cmbDeliveryTerms.refreshExtraObjectAndSelect(internalCustomer ? srfDebtor.getSelectedCustomer().getDeliveryTerm() : srfCustomer.getSelectedCustomer().getDeliveryTerm());
				} else {
					cmbDeliveryTerms.refreshExtraObjectAndSelect(getDefaultDeliveryTerm());
				}

				if (internalCustomer)
					cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																					&& srfDebtor.getSelectedCustomer() != null
																					&& srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
				else
					cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5
																					&& srfCustomer.getSelectedCustomer() != null
																					&& srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);

				if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
					cbPartialInvoicing.setSelected(internalCustomer ? srfDebtor.getSelectedCustomer().isAllowPartialInvoicing() : srfCustomer.getSelectedCustomer().isAllowPartialInvoicing());

				ArrayList list = null;
				if (settingExtContPersonSelection == 1) {
					try {
						if (srfDebtor.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null)
							list = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(internalCustomer ? srfDebtor.getSelectedCustomer().getID() : srfCustomer.getSelectedCustomer().getID(), true);
					} catch (Exception ex) {
					}
					// With exactly one contact person found, it is preselected.
					if (list != null && list.size() == 1) {
						srfContactPerson.setPersistentObject((ContactPerson)list.get(0));
					}
				}
			}
		}
	}

    
    @Override
    protected void departmentChanged() {
        // A department selection reloads the points for it. Without a department, both point
        // widgets are emptied.
        if (cmbDepartment.getSelectedItem() != null) {
	        if (extConsumpPointSelection == 0) {
	            // The previous point is kept outside mode 1, when the reloaded list still has it.
	            // In mode 1 the point is cleared so the user chooses again.
	            Object prevObj = cmbDistributionPoint.getSelectedItem();
	            cmbDistributionPoint.refresh(
	                    ((Department) cmbDepartment.getSelectedItem()).getID(),
	                    true, true, true);
	            if (getMode() != 1) {
		            cmbDistributionPoint.setSelectedItem(prevObj);
                    } else {
		            cmbDistributionPoint.setSelectedItem(null);
                    }
            } else {
	            // The search field gets customer and department, then getAndSelectPoIfOneDIP runs
	            // on them.
	            srfConsumptionPoint.setCustomer(
	                    ((Customer) srfCustomer.getSelectedCustomer()));
	            srfConsumptionPoint.setDepartment(
	                    (Department) cmbDepartment.getSelectedItem());
	            srfConsumptionPoint.getAndSelectPoIfOneDIP();
	            
            }
        } else {
            srfConsumptionPoint.setPersistentObject(null);
            cmbDistributionPoint.removeAllItems();
        }
    }

	private void actionBlockedForInvoice() {
		// Only unticking on an option 12 order asks. Answering No ticks the box again, while
		// closing the dialog returns CLOSED_OPTION and leaves it unticked.
		if ((!cbBlockedForInvoice.isSelected()) &&
			(cmbWorkOrderType.getSelectedOption() == 12)) {
			int answer = JOptionPane.showConfirmDialog(this,
			                    res.getString("msgBlockedForInvoice"),
			                    res.getString("msgWarning"),
			                    JOptionPane.YES_NO_OPTION);
			if (JOptionPane.NO_OPTION == answer) {
				cbBlockedForInvoice.setSelected(true);
			}
		}
	}

	private void actionDeliverType() {
		// wo is read only in mode 2; mapObjectToScreen puts the order into srfWorkOrder there,
		// while in mode 1 the search holds nothing.
		WorkOrder wo = (WorkOrder) srfWorkOrder.getPersistentObject();

		// collecting (1) never uses customer related stock
        if (rbType.getSelectedValue() == 1) {
            cbCustomerRelatedStock.setSelected(false);
        }
        		
		// Outside option 5, customer-related stock is possible only for deliver-from 2 and a
		// customer whose customer-related value is above 0, in mode 1 or in mode 2 at status 05.
		if (cmbWorkOrderType.getSelectedOption() != 5) {
			if (rbType.getSelectedValue() == 2 &&
				srfCustomer.getSelectedCustomer() != null &&
				(((Customer) srfCustomer.getSelectedCustomer()).getCustomerRelated() > 0)
			) {
				cbCustomerRelatedStock.setEnabled(((getMode() == 1) || 
					((getMode() == 2) && (wo.getStatus() != null) && wo.getStatus().getCode().equals("05"))
					));
			} else {
				cbCustomerRelatedStock.setEnabled(false);
			}
		} else {
			cbCustomerRelatedStock.setEnabled(false);
		}
	}

	@Override
	public void actionCreditForSalesNoteSelected() {
	    // Nothing happens when no order to credit is selected.
	    WorkOrder creditWo = (WorkOrder) srfCreditForSalesNote.getPersistentObject();
        if (creditWo != null) {
            // The full order is loaded from the server. When that fails, the object from the
            // search field is used.
            try {
                creditWo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(creditWo.getID());
            } catch (Exception e) {
            }
            
            srfCustomer.setPersistentObject(creditWo.getCustomer());
            
            // customerSelected runs first. In mode 1 it clears department, point, stock room and
            // more, so these are copied from the credited order afterwards.
            customerSelected();
            
            if (cmbDepartment != null && creditWo.getDistributionPoint() != null) {
                cmbDepartment.setSelectedItem(creditWo.getDistributionPoint().getDepartment()); 
            }
            
            // With the point combo box, the points of the credited order's department are reloaded
            // before its point is selected.
            if (extConsumpPointSelection == 0) {
                if (cmbDistributionPoint != null && creditWo.getDistributionPoint() != null) {
                    cmbDistributionPoint.refresh(creditWo.getDistributionPoint().getDepartment().getID(),
                            true, true, true);
                }
                cmbDistributionPoint.setSelectedItem(creditWo.getDistributionPoint());
            } else {
                if (creditWo.getDistributionPoint() != null) {
                    srfConsumptionPoint.setCustomer(
                            ((Customer) srfCustomer.getSelectedCustomer()));
                    srfConsumptionPoint.setDepartment(
                            (Department) cmbDepartment.getSelectedItem());
                    srfConsumptionPoint.setPersistentObject(creditWo.getDistributionPoint());
                }
            }
            
            if (creditWo.getProcessingStockRoom() != null) {
                cmbStockRoom.setSelectedItem(creditWo.getProcessingStockRoom());
            }
            
            displayDeliveryPointInfo();
            
            // The debtor comes from the credited order and is locked.
            srfDebtor.setPersistentObject(creditWo.getDebtor());
            srfDebtor.setEnabled(false);
            cbFixedStockroom.setSelected(creditWo.isFixedStockRoom());            

            // Routes are reloaded for the weekday of the credited order's needed date, and its
            // route is selected.
            long dayID = ABSUtil.getABSDayOfWeek(creditWo.getNeededDate());
            cmbRoute.refresh(new Day(dayID));
            cmbRoute.setSelectedItem(creditWo.getRoute());
        
            // The additional info, representatives, terms and debtor details show the credited
            // order's values.
            mapObjectToScreenAdditionalInfo(creditWo);
            mapObjectToScreenRepresentatives(creditWo);
            mapObjectToScreenTerms(creditWo);
            mapObjectToScreenDebtorDetails(creditWo.getDebtor());

            // The header and tabs are enabled for the current object, not for the credited one.
            enableHeader(true, (WorkOrder) getCurrentObject());
            enableAdditionalTab(true, (WorkOrder) getCurrentObject());
            enableTermsTab(true, (WorkOrder) getCurrentObject());

            // Sets origin 5 on the loaded credited-order object held by the search field.
            creditWo.setOrigin(5);

            // The grid toolbar is refreshed for the new header.
            linesTable.refreshToolbarWO();
        }
	}

	
	@Override
	protected boolean validateObject() {
        
	    // The base checks run first, and their failure ends validation.
	    boolean ret = super.validateObject();
        if (!ret) return false;
        
		// An inactive shipment type must be confirmed. Any answer other than Yes (0) puts the
		// focus on the combo box and refuses the save.
		if (cmbShipmentType.getSelectedItem() != null && !((ShipmentType)cmbShipmentType.getSelectedItem()).isActive() && 
			(0 != JOptionPane.showConfirmDialog(this,
					res.getString("msgShipment"),
					res.getString("msgWarning"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE))){
				cmbShipmentType.requestFocus();
				return false;
		}
		
        // delivery term must be active
        if ((cmbDeliveryTerms.getSelectedItem() != null) && 
            !((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).isActive()) {
            
            // An inactive delivery term refuses the save, except for option 5.
            if (cmbWorkOrderType.getSelectedOption() != 5) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgDeliveryTermNotActive"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                cmbDeliveryTerms.requestFocus();
                return false;
            }
        }
		
		// The term's currency must match the debtor's for an internal customer and the customer's
		// otherwise. For example, a term in currency 1 and a debtor in currency 2 refuses the
		// save. Missing currencies skip the check.
		if(((Customer) srfCustomer.getSelectedCustomer()) != null) {
        	if((((Customer) srfCustomer.getSelectedCustomer()).getCustomerType() == 1)){
                //check delivery term and debtor currency
                if(cmbDeliveryTerms.getSelectedItem() != null && 
                        ((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency() != null && 
                        (srfDebtor.getSelectedCustomer() != null && ((Customer)srfDebtor.getSelectedCustomer()).getCurrency() != null)){
                    if(((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency().getID() != ((Customer) srfDebtor.getSelectedCustomer()).getCurrency().getID()){
                        JOptionPane.showMessageDialog(this, res.getString("msgDeliveryTermCurrency"), 
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        cmbDeliveryTerms.requestFocus ();
                        return false;
                    }
                }
                
            } else if(cmbDeliveryTerms.getSelectedItem() != null && 
                    ((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency() != null && 
                    (srfCustomer.getSelectedCustomer() != null && ((Customer)srfCustomer.getSelectedCustomer()).getCurrency() != null)){
                if(((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency().getID() != ((Customer) srfCustomer.getSelectedCustomer()).getCurrency().getID()){
                    JOptionPane.showMessageDialog(this, res.getString("msgDeliveryTermCurrency"), 
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    cmbDeliveryTerms.requestFocus ();
                    return false;
                }
            }
        }
		
		//check twin sales persons
		if ((!allowDuplicateSalesPerson) && (keep1SalesPersonSalesNote > 0) && (keep2SalesPersonSalesNote > 0) &&
			!zipSalesEmployee &&
			(srfSalesPerson1.getPersistentObject() != null) &&
			(srfSalesPerson2.getPersistentObject() != null) &&
			(srfSalesPerson1.getPersistentObject().getID() ==
			 srfSalesPerson2.getPersistentObject().getID())) {
			// Refused when both salesperson settings are above 0, without zipSalesEmployee or
			// permission for duplicates, and both fields hold the same employee.
			JOptionPane.showMessageDialog(this, res.getString("msgSalesPersons"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// All checks passed, so the save may go on.
		return true;
	}

     @Override
     protected void consumptionPointChanged() {
         // The department follows the chosen consumption point, and the address fields are
         // refreshed for it.
         cmbDepartment.setSelectedItem(srfConsumptionPoint.getDepartment());
        displayDeliveryPointInfo();
	}

    @Override
    public void actionWorkOrderLinesChanged() {
        // While mapping, the line changes come from populate and the dates are set by
        // mapObjectToScreen itself.
        if (!fromMapObjectToScreen) {
            setMaxExpectedDeliveryDate();
            setMaxInternalShippingDate();
        }
    }

	
	public void actionShipmentType(){
		if ((cmbShipmentType != null) &&
			(cmbShipmentType.getSelectedItem() != null) &&
			(!((ShipmentType) cmbShipmentType.getSelectedItem()).isActive())) {
			// Only an inactive type asks. The answer changes nothing, and validateObject asks
			// again on save.
			boolean ok = (0 == JOptionPane.showConfirmDialog(this,
										res.getString("msgShipment"),
										res.getString("msgWarning"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE));
			if (!ok) {
				return;
			}
		}
	}

	protected ShipmentType getDefaultShipmentType() {
		ArrayList array = null;
		// Reads the shipment types already loaded in the combo box. It returns null when the combo
		// box is missing or empty, or when no type is the default; otherwise the first default
		// type found.
		if (cmbShipmentType != null) {
			array = ((ABSCodeDescriptionTableModel) cmbShipmentType.getModel()).getDataArray(); 
		}
		if (array == null || array.size() == 0) {
			return null;	
		}
		Iterator it = array.iterator();
		while (it.hasNext()) {
			ShipmentType shipmentType = (ShipmentType) it.next();
			if (shipmentType.isDefaultShipmentType()) {
				return shipmentType;
			}
		}
		return null;	}

	
	public static boolean isWorkOrderProcessByOtherWorkStation(DTOWorkOrderSalesNotesTable workOrder) {
        try {
        	// A null DTO counts as not in process.
        	if (workOrder == null) {
        		return false;
        	}
        	// The workstation id is read from the work order row by its order number.
        	long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
                    "workorder", "workordernumber","inprocessatworkstation_id", Long.valueOf(workOrder.getWorkOrderNumber()));
        	// An id of 0 or less means no workstation holds the order.
        	if (inProcessatworkstationID <= 0 ) {
        		return false;
        	}
        	// The holding workstation is recorded on the DTO, and true means it is a workstation
        	// other than this one.
        	workOrder.setInProcessAtWorkStationID(inProcessatworkstationID);
            return inProcessatworkstationID != ABSSettings.getWorkstationSettings().getID();
        } catch (Exception e) {
            // A failure is only logged and returns false.
            ExceptionHandler.handleWithLogOnly(e , "Fail to to get Workorder.InProcessAtWorkstation");
        }
		
		return false;
	}

	
	public static boolean updateIssueAtWorkstation(DTOWorkOrderSalesNotesTable workOrder, boolean release) {
        boolean updateOK = true;
        try {
        	// Fails without a DTO or when the order number is 0 or less.
        	if (workOrder == null || workOrder.getWorkOrderNumber() <= 0)  {
        		return false;
        	}
        	long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
                    "workorder", "workordernumber","inprocessatworkstation_id", Long.valueOf(workOrder.getWorkOrderNumber()));
        	// An order held by another workstation returns false and is not updated; one held by
        	// this workstation, or by none, goes on.
        	if (inProcessatworkstationID > 0 ) {
        		workOrder.setInProcessAtWorkStationID(inProcessatworkstationID);
	            if (inProcessatworkstationID !=  ABSSettings.getWorkstationSettings().getID()) {
	            	return false;
	            }
        	}
        	// A release clears the holder on the DTO (-1) before the server update.
        	if (release) {
        		workOrder.setInProcessAtWorkStationID(-1L);
        	}
        	ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(workOrder.getID(),release, false);
        } catch (Exception e) {
            // A failing server call is only logged, so the method still returns true.
            ExceptionHandler.handleWithLogOnly(e , "Fail to update Workorder.InProcessAtWorkstation");
        }
		return updateOK;
	}

	
	/**
	 * Same pattern as getDefaultShipmentType: the first term in the loaded list flagged as
	 * default, or null.
	 */
	protected DeliveryTerm getDefaultDeliveryTerm() {
		ArrayList array = null;
		if (cmbDeliveryTerms != null) {
			array = ((ABSCodeDescriptionTableModel) cmbDeliveryTerms.getModel()).getDataArray(); 
		}
		if (array == null || array.size() == 0) {
			return null;	
		}
		Iterator it = array.iterator();
		while (it.hasNext()) {
			DeliveryTerm deliveryTerm = (DeliveryTerm) it.next();
			if (deliveryTerm.isDefaultDeliveryTerm()) {
				return deliveryTerm;
			}
		}
		return null;
	}

	@Override
	public void actionWorkOrderTypeSelected() {
		// The type drives the phased-delivery box, the status of a new order and the credit
		// reference fields.
		int option = cmbWorkOrderType.getSelectedOption();
		// The phased-delivery box is enabled from the debtor for an internal customer, otherwise
		// from the customer, and never for option 5.
		if (((Customer) srfCustomer.getSelectedCustomer()) != null && (((Customer) srfCustomer.getSelectedCustomer()).getCustomerType() == 1)) {
		    cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5 && 
		                srfDebtor.getSelectedCustomer() != null &&
		                ((Customer) srfDebtor.getSelectedCustomer()).getPhasedDeliverySalesNotes() != 2);
		} else {
		    cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5 && 
		                srfCustomer.getSelectedCustomer() != null &&
		                ((Customer) srfCustomer.getSelectedCustomer()).getPhasedDeliverySalesNotes() != 2);
		    
		}

        // A new order (mode 1) starts as waiting for approval when it is not type 5 and the
        // reservation setting is 1 or 2, or is 0 and the form was opened from the wizard; otherwise
        // it starts as new.
        if (getMode() == 1) {
            ((WorkOrder) getObject()).setStatus((option != 5) && 
	               (
                       (salesNoteReservationSetting == 1) ||
                       (salesNoteReservationSetting == 2) ||
                       (salesNoteReservationSetting == 0 && callFromWizz)
                   )
                   ? statusWaitApprove : statusNew);
            // The status field is refreshed with the localized description, or with the code when
            // that chain throws a NullPointerException.
            if (((WorkOrder) getObject()).getStatus() != null) {
                try {
        	            txtStatus.setText(((WorkOrder) getObject()).getStatus().getDescription(
                        ABSSettings.getCurrentLanguage()).getDescription());
                } catch (NullPointerException e) {
                    txtStatus.setText(((WorkOrder) getObject()).getStatus().getCode());
                }
            }
        }

        switch (option) {
			// Option 4 turns the credit reference off and empties it; its reason codes are not
			// refreshed here.
			case  4:srfCreditForSalesNote.setEnabled(false);
					srfCreditForSalesNote.setNotNull(false);
					srfCreditForSalesNote.clearField();
				break;
			// Option 5 loads the credit-note reason codes, requires the credit reference and
			// disables offer. The blocked-for-invoice box is unticked, as the option is not 12.
			case  5:refreshReasonCodeCreditNote();
	              	srfCreditForSalesNote.setEnabled(true);
					srfCreditForSalesNote.setNotNull(true);
					
					cbOffer.setEnabled(false);
					cbBlockedForInvoice.setSelected ((cmbWorkOrderType.getSelectedOption() == 12) );	
				break;
			// Option 12 ticks blocked for invoicing and disables offer.
			case  12:cbBlockedForInvoice.setSelected ((cmbWorkOrderType.getSelectedOption() == 12) );
				cbOffer.setEnabled(false);
				break;
			// Any other option loads the sales reason codes, drops the credit requirement, enables
			// offer and unticks blocked for invoicing.
			default:refreshReasonCodeSales();
	                srfCreditForSalesNote.setNotNull(false);
				
					cbOffer.setEnabled(true);
					cbBlockedForInvoice.setSelected ((cmbWorkOrderType.getSelectedOption() == 12) );	
			break;
		}
	}

		
    @Override
    protected void refreshReasonCodeSales() {
        // The selection is remembered so that the refreshed list can keep it.
        Object prevRc = cmbReasonCode.getSelectedItem();
        
        // Reason codes are filtered on their inventory trigger, and with central stock also on
        // forCentralStockRoom.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("inventoryTrigger", 1, Integer.valueOf(9),
                9);
        if (hasCentralStock) {
            sc.addCondition("forCentralStockRoom", 1, "",
                    9);
        }
        cmbReasonCode.refresh(sc);
        cmbReasonCode.setSelectedItem(prevRc);
        // A previous reason code that the filter drops is added back to the model, so an order
        // keeps showing its code.
        if (cmbReasonCode.getSelectedItem() == null && prevRc != null) {
                ((ABSPOTableModel) cmbReasonCode.getModel()).addObject(prevRc);
                cmbReasonCode.setSelectedItem(prevRc);
        }
    }

    
    @Override
    protected boolean canChangeDeliveryFrom(WorkOrder wo) {
        if (wo != null && wo.getStatus() != null) {
            // Origin 7 never allows a change of deliver-from.
            if (wo.getOrigin() == 7) {
                return false;
            }
            // Status 05 always allows it.
            if (wo.getStatus().getCode().equals("05")) {
                return true;
            } else if ((startedFrom == STARTED_FROM_WOSC || startedFrom == STARTED_FROM_SN) &&
                     hasCentralStock &&  userMayChangeSN && wo.getStatus().getCode().equals("10") &&!wo.isDriverSales() 
                     && !wo.isMountingOrderSales() && !wo.isPickListPrinted()) {
                return true;
            } else {
                // Statuses 10, 15, 20 and 25 allow it with central stock and the user right, for
                // orders that are not driver sales, not mounting order sales, and have no printed
                // pick list.
                if ((wo.getStatus().getCode().equals("10") || wo.getStatus().getCode().equals("15") ||
                     wo.getStatus().getCode().equals("20") || wo.getStatus().getCode().equals("25")) && 
                     hasCentralStock &&  userMayChangeSN && !wo.isDriverSales() 
                     && !wo.isMountingOrderSales() && !wo.isPickListPrinted()) {
                    return true;
                }
            }
        } 
        return false;
    }

	
	/**
	 * Set only as a side effect of isModifyAllowed; read by isOrderHeaderModificationAllowed.
	 */
	public void setModifyHeaderAllow(boolean modifyHeaderAllow) {
		this.modifyHeaderAllow = modifyHeaderAllow;
	}

	
	public boolean isModifyHeaderAllow() {
		return this.modifyHeaderAllow;
	}

	
	public void actionPerformed( ActionEvent e ) {
		
		// Events that arrive before jbInit has built the tabs are ignored.
		if(mainPanel == null) return;
			
			
		// Acts only while the tab at index 5 is selected, and only for events coming from the
		// customer field with a customer selected.
		if ( mainPanel.getSelectedIndex() == 5 ) {
			
			if ( e != null && e.getSource() == srfCustomer && srfCustomer.getSelectedCustomer() != null ) {
				
				try {
					// The deliveries grid gets the full customer info. A failure is reported with
					// a dialog.
					Customer customer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(srfCustomer.getSelectedCustomer().getID());
					deliveriesTable.setCustomer(customer);
				} catch ( Exception ex ) {
					ExceptionHandler.handleWithDialog(ex, "Cannot find customer!");
				}
			}
		}
	}

	
	@Override
	public void actionDestroy() {
		// The deliveries grid stores its column layout before the form is destroyed.
		if ( deliveriesTable != null ) {
			deliveriesTable.storeDefaultGridInfo();
		}
		
		super.actionDestroy();
	}

	
	private void actionTransportCostChanged() {
	    // Only runs with a positive subtotal 2. Example: subtotal 2 972 and transport 50 give net
	    // 1022, and with VAT 210, gross 1232.
	    if (subTotal2 > 0) {
	        txtNetOrderAmount.setValue(subTotal2 + txtTransportCost.getValue());
	        txtGrossOrderAmount.setValue(txtNetOrderAmount.getValue() + totalVAT);
	    }
	}

	/**
	 * Checked when the shipment type or the delivery term is left: an inactive shipment type is
	 * to be confirmed (actionShipmentType), an inactive delivery term is shown (saving refuses it,
	 * except on credit notes).
	 */
	private void checkDeliveryTermsVsShipmentType() {
		actionShipmentType();
		// Shown as a warning only; the save itself refuses the term in validateObject.
		if ((cmbDeliveryTerms != null) && (cmbDeliveryTerms.getSelectedItem() != null)
				&& !((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).isActive()
				&& (cmbWorkOrderType.getSelectedOption() != 5)) {
			JOptionPane.showMessageDialog(this, res.getString("msgDeliveryTermNotActive"),
					res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * The date the customer ordered on; the order lines take it as their date of today.
	 */
	protected java.sql.Date getOrderedByCustomerDate() {
		return dfOrderedByCustomer.getSQLDate();
	}

	/**
	 * Whether the header of the order may still be changed: full access, not read only, and
	 * header changes allowed for the order.
	 */
	protected boolean isOrderHeaderModificationAllowed() {
		return (getAccessLevel() == 0) && (getMode() != 3) && isModifyHeaderAllow();
	}

	/**
	 * Locks (true) the header fields the order lines depend on (type, customer, debtor,
	 * department, consumption point, route, stock room) once lines are entered, or unlocks them
	 * as far as the header may be changed.
	 */
	protected void disableModificationHeaderFields(boolean disable) {
		// The current object is passed on, so enableHeader's guard for a missing order or status
		// also applies here.
		enableHeader(!disable && isOrderHeaderModificationAllowed(), (WorkOrder) getCurrentObject());
	}

	/**
	 * After a line was entered in the grid: the lines go into the order, the amounts of the
	 * financial tab and the dates that depend on the lines are shown again.
	 */
	public void modifyItemsDuringWorkorderLineEntry() {
		WorkOrder wo = (WorkOrder) getCurrentObject();
		if (wo != null) {
			// The grid's data array becomes the order's lines before the financial tab is
			// recomputed.
			wo.setAllWorkOrderLines(linesTable.getTableModel().getDataArray());
			// mapObjectToScreenFinancial takes its totals from the server by order id, and only
			// for an id above 0.
			mapObjectToScreenFinancial(wo);
		}
		// Runs the date updates as well, unless mapping is in progress.
		actionWorkOrderLinesChanged();
	}

	/**
	 * Shows the instructions of the customer of the order (its instructions button).
	 */
	static class UserInstructionActionCustomer extends AbstractAction {

		/**
		 * A static nested class can read private members of its enclosing class, so holding the
		 * form is enough to reach the button and search field.
		 */
		private final JSalesOrder form;

		UserInstructionActionCustomer(JSalesOrder form) {
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Shows the instructions of the customer currently in the search field.
			form.btnInstructionsCustomer.showManualInfo((Customer) form.srfCustomer.getPersistentObject());
		}
	}

	/**
	 * Shows the instructions of the debtor of the order (its instructions button).
	 */
	static class UserInstructionActionDebtor extends AbstractAction {

		/**
		 * Holds the form to reach its debtor button and field.
		 */
		private final JSalesOrder form;

		UserInstructionActionDebtor(JSalesOrder form) {
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.btnInstructionsDebtor.showManualInfo((Customer) form.srfDebtor.getPersistentObject());
		}
	}

	/**
	 * The transport cost was entered: the net and gross amounts follow.
	 */
	static class TransportCostActionListener implements ActionListener {

		private final JSalesOrder form;

		TransportCostActionListener(JSalesOrder form) {
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Delegates to the private recomputation of the net and gross amounts.
			form.actionTransportCostChanged();
		}
	}

	/**
	 * The blocked for invoicing box was changed.
	 */
	static class BlockedForInvoiceActionListener implements ActionListener {

		private final JSalesOrder form;

		BlockedForInvoiceActionListener(JSalesOrder form) {
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Delegates to actionBlockedForInvoice, which may tick the box again.
			form.actionBlockedForInvoice();
		}
	}

	/**
	 * Another way of delivering (collecting or delivering) was chosen.
	 */
	static class RbTypeActionListener implements ActionListener {

		private final JSalesOrder form;

		RbTypeActionListener(JSalesOrder form) {
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Delegates to actionDeliverType, which checks the customer-related stock box again.
			form.actionDeliverType();
		}
	}
}
