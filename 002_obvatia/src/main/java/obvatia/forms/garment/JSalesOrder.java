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

public class JSalesOrder extends JWorkOrder {
  private JABSUserInstructionButton btnInstructionsCustomer;
  private JABSUserInstructionButton btnInstructionsDebtor;
  
  protected AbstractAction actionUserInstructionCustomer = null;
  protected AbstractAction actionUserInstructionDebtor = null;
  
	//additional tab
  protected JLabel lblDebtor;
  protected JABSCustomerSearchField srfDebtor;

 	//additional info
  private JABSFaddingLabel titleAdditionalInfo;
  private JLabel lblResponsibleEmployee;
  private JABSEmployeeSearchField srfResponsibleEmployee;
  private JLabel lblContactPerson;
  private ContactPersonComboBox cmbContactPerson;
  private JABSContactPersonSearchFields srfContactPerson;
  private JLabel lblCommunicationMethod;
  private CommunicationMethodComboBox cmbCommunicationMethod;
  private JLabel lblDeliverFrom;
  private JABSCheckBox cbCustomerRelatedStock;
  private JABSCheckBox cbOffer;
  
  private JABSCheckBox cbBlocked;
  
  private JABSCheckBox cbBlockedForInvoice;
  
  private JABSCheckBox cbPartialInvoicing;
  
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
  private JABSRedisplayField txtPaymentTerms;
  private JLabel lblCustomerBank;
  private JABSRedisplayField txtBankInstitution;
  private JLabel lblLaundryBank;
  private JABSRedisplayField txtLaundryBankInstitution;
  
  
	//representatives
  private JABSFaddingLabel titleRepresentatives;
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
  private JABSRealTextField txtPercentage;
  private JLabel lblSubtotal2; 
  private JABSRealRedisplayField txtSubtotal2;
  private JLabel lblTransportCost;
  private JABSRealTextField txtTransportCost;
  private JLabel lblWeight;
  private JABSRealTextField txtWeight;
  private JLabel lblNetOrderAmount;
  private JABSRealRedisplayField txtNetOrderAmount;
  private JLabel lblVAT;
  private JABSRealRedisplayField txtVAT;
  private JLabel lblGrossOrderAmount;
  private JABSRealRedisplayField txtGrossOrderAmount;
  private JABSRedisplayField txtSubtotal1Currency;
  private JABSRedisplayField txtSubtotal2Currency;
  private JABSRedisplayField txtAmountCurrency;
  private JABSRedisplayField txtGrossAmountCurrency;

  private int settingExtContPersonSelection;
  private int settingEmblemsOnSalesNote;

  DeliveriesTable deliveriesTable;
  
  private boolean modifyHeaderAllow;
  //cache plant department
  private static boolean plantDepartmentLoaded = false;
  private static PlantDepartment plantDepartment = null;
  /**
   * This holds the department the form started with, kept per instance and separate from the
   * shared cache.
   */
  private PlantDepartment initialPlantDepartment = null;
  JTabbedPane mainPanel;
  protected boolean workorderChanged;
  /**
   * The tab that is selected first, taken from the constructor and 0 by default.
   */
  private int calledFromTabNumber;
  boolean internalCustomer;
  double subTotal2;
  double totalVAT;
  private boolean hasTrade;


  /**
   * Constructor
   */  
  public JSalesOrder(){
  	// Delegates with start source 0, which does not count as work order status control.
  	this(0);
  }


  /**
   * Constructor (to initialize where the form comes from and therefore which tab is default selected)
   */  
  public JSalesOrder(int startedFrom) {
		
  	// The default tab number is 0.
  	this(startedFrom, 0);
  	
  }

  /**
   * Constructor
   */  
  public JSalesOrder(int startedFrom, int tabNumber) {
  	super();
  	this.startedFrom = startedFrom;
  	// Only the value 1 marks a start from work order status control. Every other value, including
  	// the default 0, does not.
  	fromWorkOrderStatusControl = (startedFrom == 1); 
  	  
  	calledFromTabNumber = tabNumber;  	
  }


  /**
   * Initialize GUI
   */
  @Override
  protected void initialize() {
  		super.initialize();
  		
      srfWorkOrder.setFilterForNotSalesAndCreditNotes(false);
      
  		try {
  			settingExtContPersonSelection = ProxyAppServer.getInstance().getIntegerSettingValue("EXTCONTPERSONSELECTION");    		
  		} catch (Exception e) {
  			ExceptionHandler.handle(e);
  			// If reading the setting fails, it falls back to 0 so the form can still open.
  			settingExtContPersonSelection = 0;
  		}

  		try {
  			settingEmblemsOnSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("EMBLEMSONSALESNOTE");    		
  		} catch (Exception e) {
  			// If reading fails, the field keeps its int default of 0.
  			ExceptionHandler.handle(e);
  		}

      try {
        hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"TRADE");
      } catch (Exception ex) {
        // If the check fails, it is only logged and hasTrade stays false, so the TRADE module is
        // treated as absent.
        ExceptionHandler.handleWithLogOnly(ex, "Fail to check TRADE module!");  
      }

      srfCreditForSalesNote.setFilterForSalesOnly(true);

  		// Create button for customer instructions and its actions
      btnInstructionsCustomer = new JABSUserInstructionButton(getParentFrame(), "SalesOrder");
      btnInstructionsCustomer.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
      actionUserInstructionCustomer = new UserInstructionActionCustomer(this);
      btnInstructionsCustomer.addActionListener(actionUserInstructionCustomer);
      // Both instruction buttons start disabled. They are meant to be enabled once a customer or
      // debtor is chosen.
      btnInstructionsCustomer.setEnabled(false);
      
      // Create button for debtor instructions and its actions
      btnInstructionsDebtor = new JABSUserInstructionButton(getParentFrame(), "SalesOrder");
      btnInstructionsDebtor.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
      actionUserInstructionDebtor = new UserInstructionActionDebtor(this);
      btnInstructionsDebtor.addActionListener(actionUserInstructionDebtor);
      btnInstructionsDebtor.setEnabled(false);
  		
			lblWorkOrderType.setText(res.getString("lblWorkOrderTypeSO_Text"));
  		lblWorkOrder.setText(res.getString("lblWorkOrderNo_Text"));
      lblCreditForSalesNote.setText(res.getString("lblSalesNoteReference_Text"));

      srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(ABSSettings.getCurrentBusinessUnit().getID());       
      srfCustomer.setFilterForRegularOrInternalCustomersOnly(true);
      srfCustomer.setShowInstructions(true, "SalesOrder");
      // Instructions are shown through the dedicated buttons rather than as a pop-up on selection.
      srfCustomer.setSupressInstructionsPopUp(true);

      lblDebtor = new JLabel();
      lblDebtor.setText(res.getString("lblDebtor_Text"));
      
      srfDebtor = new JABSCustomerSearchField();
      srfDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfDebtor.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            srfDebtorActionPerformed();
          }
      });      
      srfDebtor.setSearchForDebtor(true);
      srfDebtor.getAccessibleContext().setAccessibleName(lblDebtor.getText());

      srfDebtor.setShowInstructions(true, "SalesOrder");
      srfDebtor.setSupressInstructionsPopUp(true);


      cmbWorkOrderType.setNotNull(true);
      // replace default combo model in order to enable/disable some options
      cmbWorkOrderType = new WorkOrderTypeComboModel(this).createComboBox();
      cmbWorkOrderType.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            actionWorkOrderTypeSelected();
          }
      });
      
      // The field is cleared before extra options are made visible, so no option is preselected.
      cmbWorkOrderType.clearField();
      // show the additional sales order types
      cmbWorkOrderType.setOptionVisible(4, true);
      cmbWorkOrderType.setOptionVisible(5, true);
      cmbWorkOrderType.setOptionVisible(12, true);
      cmbWorkOrderType.setPreferredSize(new Dimension(130,19));// change preferred size for supporting different label than ComboModel ones
      
  		//link to credit for sales note
      srfCreditForSalesNote.addActionListener(new ActionListener(){  
  			public void actionPerformed(ActionEvent e) {
  				actionSalesNoteSelected();
  			}       	 
       });
  		
      // The business unit filter is turned off in favour of a filter for the business unit or
      // stockrooms it manages, so orders from those stockrooms can be found.
      srfWorkOrder.setFilterForBusinessUnit(false);      
      srfWorkOrder.setFilterForBUorStockroomManagedByBU(true);
      srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
      srfWorkOrder.getAccessibleContext().setAccessibleName(res.getString("lblWorkOrder_Text"));
      // Together with the filter set at the start of initialize, this limits the search to sales
      // and credit notes only.
      srfWorkOrder.setFilterForOnlySalesAndCreditNotes(true);

      
      cmbDepartment.setNotNull(true);
  		// This replaces the inherited reason code combo, so the not-null flag and label link are
  		// set on the new instance.
  		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "SalesOrder");
  		cmbReasonCode.setNotNull(true);
  		lblReasonCode.setLabelFor(cmbReasonCode);  		
  		
  		cmbStockRoom.refreshCurrentBU();
  		cmbStockRoom.refreshServicedByBU(ABSSettings.getCurrentBusinessUnit());
      
      
	    //manage table with order lines
      linesTable = new OrderLinesTable(this){
	    		//fill in combos and mailcodetable after line is added automatically on ENTER
    	       protected void setRowValues(int row){
    	        	super.setRowValues(row);    	
           	        	// After the base class fills the row, the combos and the mail code table
           	        	// are refreshed for the line that was added on ENTER.
           	        	JSalesOrder.this.modifyItemsDuringWorkorderLineEntry();
      		  }

    		  public boolean stopCellEditing() {
    		    	
	    		      boolean wasEditing = super.stopCellEditing();
	    		      
	    		      // Header fields are only re-evaluated when an edit was actually committed. A
	    		      // cancelled edit leaves them as they were.
	    		      if (wasEditing) {
	            		// If no new work order item keys are pending, the header is locked only
	            		// when header changes are allowed, and then only as far as
	            		// isQuantityToUpdate decides. Once any new item key exists, the header is
	            		// always locked.
	            		if (newWorkOrderItemKeys == null || newWorkOrderItemKeys.size() == 0) {
	            			if (isOrderHeaderModificationAllowed()) {
	            					disableModificationHeaderFields(isQuantityToUpdate());
	            			}
	            		} else {
	            			disableModificationHeaderFields(true);
	            		}      
	    
	    		      }
	    		      
	    		      return wasEditing;
	    		}

    		  
    		  protected void createRow(int line) {
  	            super.createRow(line);
  	            // Adding a row always locks the header fields, whatever the current item keys are.
  	            disableModificationHeaderFields(true);
    		  }

    		  /**
    		   * Used for removing order lines when a replacement work order is created
    		   */ 
    		  public void removeWorkOrderLines(String replAWORecKeys){
  	    	  
    		      MailCode mc = null;
    		      Item itm = null;
    		      int itemIndex = -1;
    		      int lowerIndex;
    		      BigDecimal qty;
    		      boolean upDatingWOItemList = false;
    	    	  
    		      Object keyVals[] = linesPersitentObjectCollections.keySet().toArray();
  	    	  
    		      for (int i = 0; i < keyVals.length; i++) {
    		    	  
  		    	  	  JSalesOrderLine rowData = (JSalesOrderLine)(this.vecLinesData.get(getRowVector(i)));
  		    	  	  // The tokenizer is rebuilt for every row, so each row is checked against the
  		    	  	  // whole key list. A row is removed only when both its AWO record key and its
  		    	  	  // work order item key match the same token.
  		    	  	  StringTokenizer token = new StringTokenizer(replAWORecKeys,";");

  	    	          while (token.hasMoreTokens()){
  	    	        	  String listValue = token.nextToken();
  	    	        	  // Each token of replAWORecKeys must look like "woRecKey#aWORecKey", and
  	    	        	  // tokens are separated by ';'. For example, "12#345;13#346" gives the
  	    	        	  // pairs (12, 345) and (13, 346). A token without '#' makes indexOf
  	    	        	  // return -1, so substring throws StringIndexOutOfBoundsException. A
  	    	        	  // non-numeric part makes the Long constructor throw
  	    	        	  // NumberFormatException.
  	    	        	  String woRecKey = new String(listValue.substring(0,listValue.indexOf("#")));
  	    	        	  Long aWORecKey = new Long(listValue.substring(listValue.indexOf("#")+1 ,listValue.length()));
  	    	        	  
  	    	        	  if (rowData.hasAWORecKey(aWORecKey) && rowData.hasWorkOrderItemKey(new Long(woRecKey))) {
	    	        		  qty = (BigDecimal)rowData.getValueAt(NO_OF_A_ART_COL);
	    	        		  // A row counts as not removable when the row itself forbids removal
	    	        		  // or when its quantity is below one. Such rows are kept, and one
	    	        		  // warning is shown after the loop, not one per row.
	    	        		  if (!rowData.getRemovable() || !BigDecimalUtilities.isGE(qty, BigDecimal.ONE)) {
	    	        			  //Workorder line can't be removed
	    	        			  //put info message after all removing was done
	  	    	        		  upDatingWOItemList = true;
	    	        			  // The continue moves on to the next token only, so later tokens
	    	        			  // are still checked against this row.
	    	        			  continue;
	    	        		  }
	    	        		  
	    	        		  if(qty.signum() == 0){
	    	                      try {
									// Any failure while updating accumulated quantities is only
									// printed. The mail code and item lines are still removed
									// afterwards.
									updateAccumulatedQuantities(false, rowData);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
	    	        		  }
	    	        		  
	    	        		  mc = rowData.getMailCode();
	    	        		  itm = rowData.getItem();
	    	        		  itemIndex = rowData.findItemAndColorCodeIndex();
	    	        		  // The lower bound index depends on qty, so it must be computed
	    	        		  // before the mail code and item lines are removed.
	    	        		  lowerIndex = rowData.findLowerBoundIndex(qty); 
            		    
	    	        		  this.mailcodeTable.removeMailCodeLines(lowerIndex, mc);
	    	        		  this.itemTable.removeItemLines(mc, itm, qty, rowData.getItemAndColor(), itemIndex ,rowData.getValueAt(NO_OF_ART_COL)); 
    		    	                  
  		    	        		  // The mail code and item tables are updated before the row is
  		    	        		  // removed, because they are fed from this row's data.
  		    	        		  this.removeRow(i);
  	    	        	  }
  	    	          }  	    	          
    		      }  
  	    	  
	    		  // display info message if needed
	    		  if (upDatingWOItemList) {
	    			  // This is shown once, and only if at least one matching line had to be kept.
	    			  JABSInfoBox infoBox = new JABSInfoBox(res.getString("titleWarning"),
                          res.getString("msgCannotRemoveWorkOrderLine"));
	    			  infoBox.showMessage();
	    		  }
	    	  }

	    	  /**
	    	   * Data validation, compares DR/SPR Code of AWO with DR/SPR code in RDM String
	    	   */
	    	  protected void validateDRSPRGroups(AWORecord awoRecord, String drSprCode) throws Exception{
	    		  // A null or empty DR/SPR code skips validation entirely, so no comparison
	    		  // against the AWO is made.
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
	    		  // Lines use the customer order date as "today" instead of the system date. If
	    		  // the order date field is empty, this returns whatever getOrderedByCustomerDate
	    		  // gives for an empty field.
	    		  return JSalesOrder.this.getOrderedByCustomerDate();
	    	  }

      };      
      
      linesTable.setPreferredSize(new Dimension(400,200));      
      
      // The tab builders run after linesTable exists and after the labels and search fields above
      // are set up.
      initializeAdditionalTab();
      
      initializeDetailsTab();

      initializeTermsTab();
      
      initializeRepresentaivesTab();

      initializeRemarkTab();

      // The Axapta tab is built only when hasAxapta is set. Otherwise titleAxapta stays null.
      if  (hasAxapta) {      
        initializeAxaptaTab();
      }

      initializeFinancialTab();
      
  	  deliveriesTable = new DeliveriesTable();
	  linesTable.setPreferredSize(new Dimension(400,200));
  }

  /**
   * Takes over the discount percentage of the selected sales note for credit notes
   */
  private void actionSalesNoteSelected() {

    // The discount percentage is only copied for order type option 5. Nothing happens if no sales
    // note is selected or the financial tab field does not exist yet.
    WorkOrder wo = (WorkOrder)srfCreditForSalesNote.getPersistentObject();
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
  	// The bundle is loaded lazily, so this check also works when it runs before initialize has
  	// loaded res.
  	if (res == null) {
  		res = ABSResourceBundle.getBundle("WorkOrder_Res");
  	}  
  	
  	// The date is compared against the current instant. A date equal to today is therefore
  	// accepted, and only later days are rejected. An empty date is also accepted.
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
  	// The base class clears the field values. Distribution point and department choices are
  	// emptied here too, because they depend on the selected customer and would otherwise remain.
  	super.clearAllFields();
  	  	
  	cmbDistributionPoint.removeAllItems();
  	cmbDepartment.removeAllItems();
  }
  
  /**
   * axapta tab
   */
  private void initializeAxaptaTab(){
  	titleAxapta = new JABSFaddingLabel(); 
		titleAxapta.setText(res.getString("titleAxapta_Text"));
    cbExported.setText(res.getString("cbExported"));
    txtVkoNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
  }    


  /**
   * terms tab
   */
  private void initializeTermsTab(){
  	// The listener is registered but does nothing on a date change.
  	dfOrderedByCustomer.addDateChangeListener(new DateChangedActionListener(){
            public void dateChanged(DateChangedEvent e){
            }
        });

    titleDeliveryDetails = new JABSFaddingLabel(); 
    titleDeliveryDetails.setText(res.getString("titleDeliveryDetails_Text"));
    lblEntryDate.setText(res.getString("lblEntryDate"));
    lblFullfillmentDate.setText(res.getString("lblFullfillmentDate"));

    //Payment details
    titlePaymentDetails = new JABSFaddingLabel(); 
    titlePaymentDetails.setText(res.getString("titlePaymentDetails_Text"));

    lblShipmentType = new JLabel(); 
    lblShipmentType.setText(res.getString("lblShipmentType_Text"));
    cmbShipmentType = ShipmentTypeComboBox.createComboBox(true, true);
    cmbShipmentType.setNotNull(true);
    cmbShipmentType.setHighlightUnavailableObject(true);
		cmbShipmentType.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				// Temporary focus loss, such as switching to another window or opening a pop-up,
				// is ignored. The consistency check only runs when focus really moves to another
				// component.
				if (!e.isTemporary()) {
					checkDeliveryTermsVsShipmentType();
				}
			}
		});  
    cmbShipmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblShipmentType.setLabelFor(cmbShipmentType);
    
    lblDeliveryTerm = new JLabel(); 
    lblDeliveryTerm.setText(res.getString("lblDeliveryTerm_Text"));
    // Delivery terms start empty. Their consistency with the shipment type is checked when either
    // combo permanently loses focus.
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

}
