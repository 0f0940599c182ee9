package obvatia.forms.garment;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.OrderPriority;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.scan.IssuedItemsTable;
import obvatia.forms.scan.ReplacedItemsTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class JWorkOrder extends JABSPresentationObject{

  transient ABSResourceBundle res;
  
  
  protected JLabel lblWorkOrder;
  protected JABSWorkOrderSearchField srfWorkOrder;
  protected JLabel lblWorkOrderType;
  protected JABSOptionsComboBox cmbWorkOrderType;
  protected JLabel lblCustomerReference;
  protected JABSStringTextField txtCustomerReference;
  protected JLabel lblCreditForSalesNote;
  protected JABSWorkOrderSearchField srfCreditForSalesNote;
  protected JLabel lblCustomer;
  protected JABSCustomerSearchField srfCustomer;
  protected JLabel lblWearer;
  protected JABSWearerEmploymentSearchField srfWearerEmployment;
  protected JLabel lblEmployeeNr;
  protected JABSSpinField sfEmployeeNr;
  protected JLabel lblAdminNr;
  protected JABSRedisplayField txtAdminNr;
  protected JLabel lblDepartment;
  protected JABSRedisplayField txtDepartment;
  protected JLabel lblFunction;
  protected JABSRedisplayField txtFunction;
  protected JLabel lblBankLocker;
  protected JABSRedisplayField txtBank;
  protected JABSRedisplayField txtLocker;
  protected JLabel lblReasonCode;
  protected ReasonCodeComboBox cmbReasonCode;
  protected JABSTextArea txtRemark;
  protected JABSFaddingLabel titleRemark;
  protected ABSGridBagPanel panelRemark;
  protected JLabel lblStatus;
  protected JABSRedisplayField txtStatus;
  protected JLabel lblStockRoom;
  protected StockRoomComboBox cmbStockRoom;
  protected JLabel lblOrderedByCustomer;
  protected JABSDateField dfOrderedByCustomer;
  protected JLabel lblDeliveryDate;
  protected JABSDateField dfDeliveryDate;
  protected JLabel lblExpectedFullfillmentDate;
  protected JABSDateField dfExpectedFullfillmentDate;
  protected JLabel lblFullfillmentDate;
  protected JABSDateField dfFullfillmentDate;
  protected JLabel lblDeliveryFrom;
  protected ABSRBBtnGroup rbType;
  protected  JABSCheckBox cbAllowPhasedDelivery;
  private JLabel lblOpportunity;
  private JABSStringTextField txtOpportunity;

  JABSCheckBox cbDirectInvoice;
  
  
  // Department and distribution point combo boxes
  JLabel lblDepartment2;
  JLabel lblDistributionPoint;
  DepartmentComboBox cmbDepartment;
  DistributionPointComboBox cmbDistributionPoint;
  // Search field for the external consumption point.
  // Route and Delivery Point are read-only.
  protected JABSConsumptionPointSearchField srfConsumptionPoint;
  // Display delivery point.
  protected JABSRedisplayField txtDeliveryPoint;
  // Display address
  protected JABSRedisplayField  txtStreet;
  protected JABSRedisplayField  txtZipCode;
  protected JABSRedisplayField  txtCity;
  protected JLabel lblDeliveryPoint;
  JLabel lblRoute;
  RouteComboBox cmbRoute;
  
  protected WorkOrderLinesTable linesTable;
  
  ABSGridBagPanel panelGeneral;
  boolean hasAxapta;
  int extConsumpPointSelection;
  
  JLabel lblStartRent;
  JABSOptionsComboBox cmbStartRent;
  
  JLabel lblStartDateRent;
  JABSDateField dfStartDateRent;

  protected JABSFaddingLabel titleAdditionalInformation;
  
  protected JTabbedPane workPanel;

  protected JABSFaddingLabel titleProdInformation;
  protected JABSFaddingLabel titleProdPrintInformation;

  protected JLabel lblPackingDepartment;
  protected JLabel lblExecutedBy;
  protected JABSRedisplayField txtPackingDept;
  protected JABSRedisplayField txtExecutedBy;
  protected JABSCheckBox cbReplacement;
  protected JABSCheckBox cbOrdered;
  
  protected JABSCheckBox cbPickListPrinted;
  protected JABSCheckBox cbEmblemPickList;
  protected JABSCheckBox cbLabels;
  protected JABSCheckBox cbWO;
  
  protected JLabel lblPickListNumber;
  protected JABSRedisplayField txtPickListNumber;
  
  protected boolean hasCentralStock;
  
  protected JABSCheckBox cbFixedStockroom;
  
  protected JLabel lblInternalShippingDate;
  protected JABSDateField dfInternalShippingDate;
  
  private JABSCheckBox cbExpressOrder;
  
  private JLabel lblTotalNetAmount;
  
  JABSRealTextField txtTotalNetAmount;
  
  protected JLabel lblPriority;
  protected OrderPriorityComboBox cmbPriority;
  private boolean mayChargePriorityWO;
  
  private JLabel lblWOReferenceNumber;
  private JABSComboBox cmbWOReferenceNumber;
  
  JPanel replacementInfoPanel;
  
  ReplacedItemsTable replacementForTable;
  IssuedItemsTable replacedWithTable;
  private boolean hasSalesForce; 
  private boolean hasExtendedCustomerService;
  private boolean hasWEBORDERSUPERVISORAPPROVAL;
  
//------------------------------------------------------------------------------
  protected void setPriorityBgColor(){
//------------------------------------------------------------------------------

   if (cmbPriority.getSelectedItem() != null)
     cmbPriority.setBackGroundColor(
	                           ABSUtil.getColorFromHexaValue( 
				                         ( (OrderPriority) cmbPriority.getSelectedItem()).getPriorityColor()
				                               )
                                 );
  
  }
//------------------------------------------------------------------------------
   protected boolean isEnablePriority( int accessMode){
//------------------------------------------------------------------------------
   // Only in access mode 1 and for these work order types
   return (accessMode == 1)  &&
	             (
                  (cmbWorkOrderType.getSelectedOption() == 3)  ||
	              (cmbWorkOrderType.getSelectedOption() == 2) 		||
    			  (cmbWorkOrderType.getSelectedOption() == 8)  ||
    			  (cmbWorkOrderType.getSelectedOption() == 5) ||
    			  (cmbWorkOrderType.getSelectedOption() == 2L) ||
    			  (cmbWorkOrderType.getSelectedOption() == 4)
 			     ) &&		 			     
			     mayChargePriorityWO;
   }


//------------------------------------------------------------------------------
  protected OrderPriority getDefaultPriority() {
//------------------------------------------------------------------------------
  ArrayList array=null;
  OrderPriority orderPriority;

        // With no priority combo, array stays null and the method returns null below.
        if (cmbPriority != null)
              array =((ABSCodeDescriptionTableModel)
	                                    cmbPriority.getModel()
	                                ). getDataArray();

		// An empty model also yields null, so callers must handle a missing default.
		if ( (array == null) || (array.size() == 0)) return null;

		for ( Iterator it = array.iterator(); it.hasNext(); ) {
          // Every model entry is cast to OrderPriority, so the combo model must hold only
          // OrderPriority rows.
          orderPriority = (OrderPriority) it.next();
          if ((orderPriority.getOrderType() == OrderPriority.OrderType.WORKORDER)
              && (orderPriority.isStandardPriority()))
                      return orderPriority;
		  }
              return null;
 } // end getDefaultPriority

//------------------------------------------------------------------------------
  protected void displayDeliveryPointInfo(){
//------------------------------------------------------------------------------
    DistributionPoint distrPoint=null;
    
    // 1: the distribution point comes from the consumption point search field
    if (extConsumpPointSelection == 1)
      distrPoint = (DistributionPoint) srfConsumptionPoint.getPersistentObject();
    else
      distrPoint = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
    
    // No distribution point selected: all four display fields are cleared so no stale values
    // remain.
    if (distrPoint == null) {
      txtDeliveryPoint.setText("");
      txtStreet.setText("");
      txtZipCode.setText("");
      txtCity.setText("");
      return;
    }
    
    // A distribution point without a delivery point returns here, so the four fields keep whatever
    // they showed before.
    DeliveryPoint dp = distrPoint.getDeliveryPoint();
    if (dp == null) {
      return;
    }
    // The delivery point is reloaded by ID from the delivery manager before its code, description
    // and address are read.
    try {
      dp = (DeliveryPoint) ProxyAppServer.getInstance().getDeliveryMgr().
          genericLoad(dp.getID(), DeliveryPoint.class);
    }
    catch (Exception ex) {
      // A failed load is reported through ExceptionHandler and the method carries on with the
      // delivery point it already had.
      ExceptionHandler.handle(ex);
    }
    // Shown as "code | description", for example "DP01 | Main entrance".
    txtDeliveryPoint.setText(dp.getCode() + " | " + dp.getDescription());

    Customer customer = srfCustomer.getSelectedCustomer();
    // Without a selected customer the street, zip code and city fields are left as they were; only
    // the delivery point text is updated.
    if (customer == null) {
      return;
    }
    
    Address address = null;
    try {
      // The customer's address of kind "mail" is the fallback source for each address field below.
      address = ProxyAppServer.getInstance().getCustomerMgr().getAddressForCustomer(customer.getID(), "mail");
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    // The delivery address of the delivery point has priority over the customer's mail address
    if (dp.getDeliveryAddress() != null) {
      txtStreet.setText(dp.getDeliveryAddress().getStreet());
    }
    else {
      // Each of street, zip code and city is chosen separately by the same rule, so all three
      // always come from one source for a given delivery point.
      txtStreet.setText(address.getStreet());
    }
    if (dp.getDeliveryAddress() != null) {
      txtZipCode.setText(dp.getDeliveryAddress().getZipCode());
    }
    else {
      txtZipCode.setText(address.getZipCode());
    }
    if (dp.getDeliveryAddress() != null) {
      txtCity.setText(dp.getDeliveryAddress().getCity());
    }
    else {
      txtCity.setText(address.getCity());
    }

  }

//------------------------------------------------------------------------------
  protected void jbInit() {
//------------------------------------------------------------------------------

  if (getParentDataEntryForm() != null)
                     ((WorkOrderForm) getParentDataEntryForm()).initToolBar();

  // Runs after the parent form's toolbar is set up and before any layout below, since the
  // components placed here are used from this point on.
  initialize();

  // Grid row counter; the last component of each row uses line++ so the next call starts on a new
  // row.
  int line=1;
  //------------------------------------------
  // General panel
  //------------------------------------------

  panelGeneral = new ABSGridBagPanel();
  // Column layout of the general panel: labels in columns 1 and 4, fields in columns 2 and 5,
  // column 3 for the fixed stockroom box, column 6 for the locker.
  panelGeneral.addComponent(lblWorkOrderType, line, 1,    1, 1);
  panelGeneral.addFilledComponent(cmbWorkOrderType, line, 2,    1, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblStatus, line, 4);
  panelGeneral.addFilledComponent(txtStatus, line++, 5, 2,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblWorkOrder, line, 1);
  panelGeneral.addFilledComponent(srfWorkOrder, line, 2,   1, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblCreditForSalesNote, line, 4);
  panelGeneral.addFilledComponent(srfCreditForSalesNote, line++, 5, 2, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblCustomer, line, 1);
  panelGeneral.addFilledComponent(srfCustomer, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addComponent(lblWearer, line, 1);
  panelGeneral.addFilledComponent(srfWearerEmployment, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblAdminNr, line, 4);
  panelGeneral.addFilledComponent( txtAdminNr,line++, 5, 2,1 , GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblEmployeeNr, line, 1, 1, 1);
  panelGeneral.addFilledComponent(sfEmployeeNr, line, 2,   1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblFunction, line, 4);
  panelGeneral.addFilledComponent(txtFunction, line++, 5, 2,1, GridBagConstraints.HORIZONTAL);

  // Row holding the department combo (left) and the delivery point display (right).
  panelGeneral.addComponent(lblDepartment2, line, 1);
  panelGeneral.addFilledComponent( cmbDepartment,line, 2,1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblDeliveryPoint, line, 4);
  panelGeneral.addFilledComponent( txtDeliveryPoint, line++, 5, 1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblDepartment, line, 1);
  panelGeneral.addFilledComponent(txtDepartment, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addComponent(lblDistributionPoint, line, 1);
  // The distribution point combo and the consumption point search field are placed in the same
  // cell, row line, column 2.
  panelGeneral.addFilledComponent( cmbDistributionPoint,line, 2,  1,1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addFilledComponent( srfConsumptionPoint,line, 2,  1,1, GridBagConstraints.HORIZONTAL);
  // Bank and locker share one label; bank sits in column 5 and locker in column 6.
  panelGeneral.addComponent(lblBankLocker, line, 4);
  panelGeneral.addFilledComponent(txtBank, line, 5, 1, 1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addFilledComponent(txtLocker,line++, 6,  1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblStockRoom, line, 1);
  panelGeneral.addFilledComponent(cmbStockRoom,line, 2,  1,1, GridBagConstraints.HORIZONTAL);

  // The fixed stockroom checkbox is only placed when central stock is enabled, leaving column 3 of
  // this row empty otherwise.
  if (hasCentralStock)
    panelGeneral.addComponent(cbFixedStockroom, line, 3,  1,1);

  // The route row does not advance line, so the counter still points at it when the remark panel
  // below starts using it.
  panelGeneral.addComponent(lblRoute, line, 4);
  panelGeneral.addFilledComponent(cmbRoute, line, 5, 1, 1, GridBagConstraints.HORIZONTAL);

  workPanel = new JTabbedPane();
  
 
  
  replacementForTable = new ReplacedItemsTable();
  replacementForTable.setTitle(res.getString("titleReplacementFor"));
  replacedWithTable= new IssuedItemsTable();
  replacedWithTable.setTitle(res.getString("titleReplacedWith"));
  replacementInfoPanel = new JPanel();
  // Stacks the replaced-items table above the issued-items table vertically.
  replacementInfoPanel.setLayout( new BoxLayout(replacementInfoPanel, BoxLayout.Y_AXIS));
  replacementInfoPanel.add(replacementForTable);
  replacementInfoPanel.add(replacedWithTable);
  
  //------------------- Additional Info Tab
    
   JPanel  additionalInfoPanel = new JPanel();
   additionalInfoPanel.setLayout(new BorderLayout() );
   // Each tab grid is added at NORTH of a BorderLayout panel so it keeps its preferred height and
   // stays at the top of the tab.
   ABSGridBagPanel gridBagPanelAdditionalInfo = jbInitAdditionalInfoTab();

   additionalInfoPanel.add(gridBagPanelAdditionalInfo, BorderLayout.NORTH  );

  //------------------ Production Information Tab

   JPanel panelProd = new JPanel();
   panelProd.setLayout(new BorderLayout());
   ABSGridBagPanel gridBagPanel_ProdInformation = jbInitProductionInfoTab();
   panelProd.add(gridBagPanel_ProdInformation, BorderLayout.NORTH);

  //------------------ Remark Tab
  initializeTabRemark();

  JPanel dummyPanelRemark = new JPanel();

  // Row numbering continues from the general panel's counter; the title spans two columns and the
  // scroll pane goes on the next row.
  panelRemark.addFilledComponent(titleRemark, line++, 1, 2,1 ,GridBagConstraints.HORIZONTAL );

  JScrollPane scrollPane = new JScrollPane(txtRemark);
  // Fixes the preferred size of the remark area at 450 by 350 pixels; BOTH lets it fill its cell.
  scrollPane.setPreferredSize(new Dimension(450, 350));
  panelRemark.addFilledComponent(scrollPane, line, 1, 2,1, GridBagConstraints.BOTH);

  dummyPanelRemark.setLayout(new BorderLayout() );	
  dummyPanelRemark.add(panelRemark, BorderLayout.NORTH);
  
  //------------------ Representatives Tab
  
  JPanel representativesPanel = new JPanel();
  representativesPanel.setLayout(new BorderLayout());
  ABSGridBagPanel gridBagPanelRepresentatives = jbInitRepresentativesTab();
  representativesPanel.add(gridBagPanelRepresentatives, BorderLayout.NORTH);

  // The Axapta panel is always created but only laid out and added as a tab when hasAxapta is set.
  JPanel panelAxapta = new JPanel();
  if (hasAxapta) {
    panelAxapta.setLayout(new BorderLayout());
    ABSGridBagPanel gridBagPanelAxapta = jbInitAxaptaTab();
    panelAxapta.add(gridBagPanelAxapta, BorderLayout.NORTH);

  }
  //------------------ Supervisor Tab
  
  JPanel supervisorPanel= new JPanel();
  supervisorPanel.setLayout(new BorderLayout());
  ABSGridBagPanel gridBagPanelSupervisor= jbInitSupervisorTab();
  supervisorPanel.add(gridBagPanelSupervisor, BorderLayout.NORTH);
    
  
  // Tab order: additional info, ordered items, production info, remark, representatives, then the
  // optional Axapta and supervisor tabs.
  workPanel.add(res.getString("titleAdditionalInfo")  , additionalInfoPanel);
  workPanel.add(res.getString("titleOrdered_Items") , linesTable );
  
  workPanel.add(res.getString("titleProdInformation") , panelProd );

  workPanel.add(res.getString("lblRemark")  , dummyPanelRemark);
  workPanel.add(res.getString("titleRepresentatives")  ,  representativesPanel);


  if (hasAxapta)
    	                     workPanel.add(res.getString("tabAxapta") , panelAxapta);

  if (hasWEBORDERSUPERVISORAPPROVAL ){
	  workPanel.add(res.getString("titleSupervision_Text"), supervisorPanel);
	  
  }
  JPanel panel1 = new JPanel(new BorderLayout());
  // Placing the general panel at WEST keeps it at its preferred width instead of stretching across
  // the form.
  panel1.add(panelGeneral, BorderLayout.WEST);

  this.setLayout(new BorderLayout());
  this.add(panel1, BorderLayout.NORTH);
  // The tabbed pane at CENTER takes all remaining space below the general panel.
  this.add(workPanel, BorderLayout.CENTER);


}

  //------------------------------------------------------------------------------
   protected ABSGridBagPanel jbInitProductionInfoTab( ){
  //------------------------------------------------------------------------------
     ABSGridBagPanel gridBagPanel_ProdInformation = new ABSGridBagPanel();
      
     int line =1;
     // The two section titles share the first row: production information over columns 1 to 2,
     // print information over columns 3 to 5.
     gridBagPanel_ProdInformation.addFilledComponent(titleProdInformation, line, 1, 2, 1, GridBagConstraints.HORIZONTAL);
     gridBagPanel_ProdInformation.addFilledComponent(titleProdPrintInformation, line++, 3, 3, 1, GridBagConstraints.HORIZONTAL);
     gridBagPanel_ProdInformation.addComponent( lblPackingDepartment, line, 1);
     gridBagPanel_ProdInformation.addFilledComponent(txtPackingDept, line, 2,1,1, GridBagConstraints.HORIZONTAL);

     // Print-related checkboxes stay in column 3 on every row, one per row from here down.
     gridBagPanel_ProdInformation.addComponent( cbPickListPrinted, line, 3);
     gridBagPanel_ProdInformation.addComponent(lblPickListNumber, line, 4);
     gridBagPanel_ProdInformation.addFilledComponent(txtPickListNumber, line++, 5, 1,1, GridBagConstraints. NONE);

     gridBagPanel_ProdInformation.addComponent( lblExecutedBy, line, 1);
     gridBagPanel_ProdInformation.addFilledComponent(txtExecutedBy, line, 2,1,1, GridBagConstraints. NONE);

     gridBagPanel_ProdInformation.addComponent( cbEmblemPickList, line++, 3);

     gridBagPanel_ProdInformation.addComponent( cbLabels, line++, 3);
     gridBagPanel_ProdInformation.addComponent( cbWO, line++, 3);
     return gridBagPanel_ProdInformation;
}
  
  

 //------------------------------------------------------------------------------
    protected ABSGridBagPanel jbInitAdditionalInfoTab( ){
  //------------------------------------------------------------------------------

    ABSGridBagPanel gridBagPanelAdditionalInfo = new ABSGridBagPanel();
      
    int line=1;
    // The title spans all six columns used by the rows below.
    gridBagPanelAdditionalInfo.addFilledComponent(titleAdditionalInformation, line++, 1, 6 ,1 , GridBagConstraints.HORIZONTAL);

    gridBagPanelAdditionalInfo.addComponent(lblReasonCode, line, 1);
    gridBagPanelAdditionalInfo.addFilledComponent(cmbReasonCode,line ,2,1,1, GridBagConstraints.HORIZONTAL);
    gridBagPanelAdditionalInfo.addComponent(lblCustomerReference, line, 3,1,1);
    gridBagPanelAdditionalInfo.addFilledComponent(txtCustomerReference,line++ ,4,3,1, GridBagConstraints.HORIZONTAL);
   
    gridBagPanelAdditionalInfo.addComponent(lblPriority, line, 1);
    gridBagPanelAdditionalInfo.addFilledComponent(cmbPriority, line ,2,1,1, GridBagConstraints.HORIZONTAL);

    gridBagPanelAdditionalInfo.addComponent(lblWOReferenceNumber, line, 3,1,1);
    gridBagPanelAdditionalInfo.addFilledComponent(cmbWOReferenceNumber, line++,4,1,1, GridBagConstraints.HORIZONTAL);
    
    gridBagPanelAdditionalInfo.addComponent(lblOrderedByCustomer, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfOrderedByCustomer, line, 2);

    
    gridBagPanelAdditionalInfo.addComponent(lblDeliveryFrom, line, 3);

    // The three delivery-from radio buttons sit side by side in columns 4 to 6, after the label in
    // column 3.
    gridBagPanelAdditionalInfo.addComponent(rbType.getRBButton(1),  line, 4,1,1);
    gridBagPanelAdditionalInfo.addComponent(rbType.getRBButton(2),  line, 5, 1, 1);
    gridBagPanelAdditionalInfo.addComponent(rbType.getRBButton(3),  line++, 6, 1, 1);

    
    gridBagPanelAdditionalInfo.addComponent(lblDeliveryDate, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfDeliveryDate, line, 2);
    gridBagPanelAdditionalInfo.addComponent( cbAllowPhasedDelivery, line++, 3,1,1);
        
    gridBagPanelAdditionalInfo.addComponent(lblExpectedFullfillmentDate, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfExpectedFullfillmentDate, line, 2 );
    gridBagPanelAdditionalInfo.addComponent(cbDirectInvoice,line++,3,1,1);

    // Optional rows: when a feature flag is off, its row is skipped and the following rows move up
    // by one.
    if (hasExtendedCustomerService) {
      gridBagPanelAdditionalInfo.addComponent(lblInternalShippingDate, line, 1);
      gridBagPanelAdditionalInfo.addComponent(dfInternalShippingDate, line++, 2);
    }
    if (hasCentralStock)
      gridBagPanelAdditionalInfo.addComponent(cbExpressOrder, line++, 3);
    gridBagPanelAdditionalInfo.addComponent(lblFullfillmentDate, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfFullfillmentDate, line,2 );
    gridBagPanelAdditionalInfo.addComponent(cbReplacement, line++, 3);
    gridBagPanelAdditionalInfo.addComponent(lblStartRent,line, 1);
    gridBagPanelAdditionalInfo.addComponent(cmbStartRent, line, 2);
    gridBagPanelAdditionalInfo.addComponent(cbOrdered, line++, 3);
    gridBagPanelAdditionalInfo.addComponent(lblStartDateRent , line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfStartDateRent, line++, 2,1,1);
    if (hasSalesForce) {
      gridBagPanelAdditionalInfo.addComponent(lblOpportunity, line, 1);
      gridBagPanelAdditionalInfo.addComponent(txtOpportunity, line++, 2);
    }
    // Always the very last row
    gridBagPanelAdditionalInfo.addComponent(lblTotalNetAmount, line, 1);
    gridBagPanelAdditionalInfo.addComponent(txtTotalNetAmount,line++, 2);

    return gridBagPanelAdditionalInfo;
  }  


}
