package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.CommunicationMethodComboBox;
import obvatia.forms.customer.ContactPersonComboBox;
import obvatia.forms.customer.JABSContactPersonSearchFields;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import java.awt.Dimension;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class JSalesOrder extends JWorkOrder {

	private JABSFaddingLabel titleAdditionalInfo,
	 						titlePrinted,

	 						titleCustomerDetails,
	 						titleDebtorDetails,
	 						titleDeliveryDetails,
	 						titlePaymentDetails,
	 						titleRepresentatives,
	 						titleInternalRemark,
	 						titleExternalRemark;
	// fields for Customer tab
	private JLabel 			lblCustomerCust,
	                        lblStreet1Customer,
							lblStreet2Customer,
	 						lblZipCodeCustomer,
	 						lblCityCustomer,
	 						lblCountryCustomer,
	 						lblRankingCustomer,
	 						lblMarketSegmentCustomer,
	 						lblSalesAreaCustomer,
	 						lblRemarkCustomer;
	
	private JABSRedisplayField txtCustomerCust,
							  txtStreet1Customer,
	                          txtStreet2Customer,
		 					  txtZipCodeCustomer,
		 					  txtCityCustomer,
		 					  txtCountryCustomer,
		 					  txtRankingCustomer,
		 					  txtMarketSegmentCustomer,
		 					  txtSalesAreaCustomer;
	private JABSTextArea 	txtRemarkCustomer;
					
	
	// fields for Debtor tab
	private JLabel 			lblCustomerDebtor,
	                        lblStreet1Debtor,
							lblStreet2Debtor,
	 						lblZipCodeDebtor,
	 						lblCityDebtor,
	 						lblCountryDebtor,
	 						lblRankingDebtor,
	 						lblMarketSegmentDebtor,
	 						lblSalesAreaDebtor,
	 						lblRemarkDebtor;
	
	private JABSRedisplayField txtCustomerDebtor,
							  txtStreet1Debtor,
	                          txtStreet2Debtor,
		 					  txtZipCodeDebtor,
		 					  txtCityDebtor,
		 					  txtCountryDebtor,
		 					  txtRankingDebtor,
		 					  txtMarketSegmentDebtor,
		 					  txtSalesAreaDebtor;
	private JABSTextArea 	txtRemarkDebtor;
	
	
	private JLabel 			lblResponsibleEmployee,
	                        lblContactPerson,
							lblCommunicationMethod,
							lblDeliverFrom,	
							lblShipmentType,
							lblDeliveryTerm,
							lblPaymentTerm,
							lblCustomerBank,
							lblLaundryBank,
							lblPackingDepartment;

	// labels for representatives tab	
	private JLabel			lblTimestamp,
							lblEmployee,
							lblCreated,
							lblWebUser,
							lblApprove,
							lblLastModified;
	
	private JABSRedisplayDate dfCreationTime,
							dfWebUser,
							dfApproveTime,
							dfLastModified;

	private JABSCheckBox 	cbCustomerRelatedStock,
 							cbOffer,
 							cbBlocked,
 							cbBlockedForInvoice,
 							cbPartialInvoicing,
 							cbEmblemPickList,
 							cbLabels;
	
	private JABSRedisplayField txtPaymentTerms,
							   txtBankInstitution,
							   txtLaundryBankInstitution,
							   txtPackingDepartment,
							   txtCreationUser,
							   txtWebUser,
							   txtApprovalUser,
							   txtSystemUser;
	
	private JABSTextArea 	txtInternalRemark,
							txtExternalRemark;

	private JABSEmployeeSearchField srfResponsibleEmployee;
	private JABSContactPersonSearchFields srfContactPerson;
	private ContactPersonComboBox cmbContactPerson;
	private CommunicationMethodComboBox cmbCommunicationMethod;
	private ShipmentTypeComboBox cmbShipmentType;
	private DeliveryTermComboBox cmbDeliveryTerms;
	/**
	 * Chooses the contact person control: 0 reads the combo box when saving, and 1 places the
	 * search field on the additional info tab. The layout and the save step must agree on each
	 * value, or the saved contact comes from a control the user never sees.
	 */
	private int settingExtContPersonSelection; // show selection of combobox or search field

	/**
	 * Discount percentage
	 */
    private JABSRealTextField txtPercentage;
    
    /**
	 * transport cost
	 */
    private JABSRealTextField txtTransportCost;
    
    /**
	 * theoretical weight
	 */
    private JABSRealTextField txtWeight;
    
	/**
	 * Each mapScreenToObject step returns at once on a null object, so a missing record leaves the
	 * form untouched instead of throwing. Each then casts to WorkOrder and fails on any other
	 * PersistentObject.
	 */
	protected void mapScreenToObjectAxapta(PersistentObject po)
	{
        if (po==null)
			return;
		WorkOrder wo = (WorkOrder)po;
		wo.setExported(cbExported.isSelected());
	}
	
	/**
	 * Copies the five date fields as SQL dates, then the selected shipment type and delivery term.
	 * A combo box with no selection passes null to the order.
	 */
	protected void mapScreenToObjectTerms(PersistentObject po)
	{
		if (po==null)
			return;
		WorkOrder wo = (WorkOrder)po;
		//date						
		wo.setEntryDate(dfEntryDate.getSQLDate());
		wo.setRequestDate(dfOrderedByCustomer.getSQLDate());
		wo.setNeededDate(dfDeliveryDate.getSQLDate());
		wo.setExpectedCompleteDate(dfExpectedFullfillmentDate.getSQLDate());
		wo.setCompletionDate(dfFullfillmentDate.getSQLDate());

		//delivery from combobox
		wo.setShipmentType((ShipmentType)cmbShipmentType.getSelectedItem());
		wo.setDeliveryTerms((DeliveryTerm) cmbDeliveryTerms.getSelectedItem());		
	}
	
	/**
	 * This is static, so every instance of this form shares one value. A new order takes whatever
	 * was stored here last, not a value owned by this form.
	 */
	private static PlantDepartment plantDepartment= null;
	/**
	 * Holds the department the record had when it was loaded. Saving an order that is not new
	 * writes it back, so the screen never changes the department of an order that already exists.
	 */
	private PlantDepartment initialPlantDepartment= null;
	/**
	 * Sets the plant department from the form state rather than from a screen control, then copies
	 * both sales person search fields. Either may be null if none is chosen.
	 */
	protected void mapScreenToObjectRepresentaives(PersistentObject po)
	{
		if (po==null)
			return;
		WorkOrder wo = (WorkOrder) po;
		
		// mode 1: new entry
		if (getMode()==1) {
			wo.setPlantDepartment(plantDepartment);
			}
			else {
			// Every mode other than 1 lands here, not only editing.
			wo.setPlantDepartment(initialPlantDepartment);
				}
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
	/**
	 * Copies the reference number, the priority and the responsible employee, then the contact
	 * person from the control picked by settingExtContPersonSelection, and finally every flag
	 * checkbox and the deliver-from choice.
	 */
	protected void mapScreenToObjectAdditionalInfo(PersistentObject po)
	{
		
		if (po==null)
			 return;
		
			WorkOrder wo = (WorkOrder) po;
			wo.setReferenceNumber(txtCustomerReference.getText());
			wo.setOrderPriority((OrderPriority)cmbPriority.getSelectedItem());
			wo.setRespLaundryEmployee(srfResponsibleEmployee.getSelectedEmployee());
		 	
		// Only 0 selects the combo box, so any other value saves from the search field. The layout
		// shows the search field only for 1, so a value such as 2 shows the combo box but saves
		// from the search field.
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
			 	// The deliver-from value comes from the radio group whose buttons 1 and 2 fill
			 	// rows 6 and 7 of the additional info tab.
			 	wo.setDeliverFrom(rbType.getSelectedValue());
	}
	/**
	 * The three numeric fields are written in the order discount, weight, transport cost. No step
	 * depends on another.
	 */
	protected void mapScreenToObjectFinancial(PersistentObject po)
	{
				if (po==null)
					return;
	WorkOrder wo = (WorkOrder)po;
		wo.setDiscountPercentage(txtPercentage.getValue());
		
		wo.setTheoreticalWeight(txtWeight.getValue()); 
	wo.setTransportCosts(txtTransportCost.getValue());
	}
	
    /**
     * initiates Customer and Debtor Tabs
     * @return tabbed Panel with Customer and Debtor Details
     */
    private JTabbedPane jbInitDetails()
	{
		  
		  // Rows start at 1, and each line++ moves to the next grid row after the last component
		  // of a row. Row 1 holds the title, so address rows start at 2.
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
		  panelDetails.addComponent(txtCustomerCust, line++,2,3,1);
		
		  // line 2
		  panelDetails.addComponent(lblStreet1Customer,line,1);
		  panelDetails.addComponent(txtStreet1Customer, line++,2,3,1);
		  
		  // line 3
		  panelDetails.addComponent(lblStreet2Customer,line,1);
		  panelDetails.addComponent(txtStreet2Customer, line++,2,3,1);
		  
		  // line 4
		  panelDetails.addComponent(lblZipCodeCustomer,line,1);
		  // Zip code and city share one row. The zip takes column 2 and the city label and field
		  // take columns 3 and 4, so only the city call moves to the next row.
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
		  // The remark area spans four columns, one wider than the single-line fields, so it
		  // reaches column 5 under the title.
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
		  
		  // The tabs appear in the order they are added here: customer first, then debtor.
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
    	 // This check must stay in step with the one in mapScreenToObjectAdditionalInfo. Only one
    	 // of the two contact controls is added to the panel, and both take the same grid cell.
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
    	// Radio button 1 shares its row with the customer-related stock checkbox in column 3.
    	// Button 2 sits alone on the next row under it.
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

		return additionalTabPanel;
	}
	
    private ABSGridBagPanel jbInitTerms()
	{
		  
		  int line = 1;
		
		  ABSGridBagPanel panelTerms =    new ABSGridBagPanel();
		  
		  
		  panelTerms.addFilledComponent(titleDeliveryDetails, line++, 1,5,1,2);
		  
		  panelTerms.addComponent(lblEntryDate,line,1);
		  panelTerms.addComponent(dfEntryDate,line++,2,1,1);
		  
		  panelTerms.addComponent(lblOrderedByCustomer,line,1);
		  // The ordered and expected fulfilment dates share a row. The label in column 3 and the
		  // field in column 4 finish the row.
		  panelTerms.addComponent(dfOrderedByCustomer,line,2,1,1);
	
		  panelTerms.addComponent(lblExpectedFullfillmentDate, line,3);
			
		  panelTerms.addComponent(dfExpectedFullfillmentDate,line++,4,1,1);
		
		  panelTerms.addComponent(lblDeliveryDate,line,1);
		  panelTerms.addComponent(dfDeliveryDate,line,2,1,1);
		  
		  panelTerms.addComponent(lblFullfillmentDate, line,3);
		  panelTerms.addComponent(dfFullfillmentDate,line++,4,1,1);
		  
  	      panelTerms.addComponent(lblShipmentType,line,1);
  	      panelTerms.addComponent(cmbShipmentType, line++,2,3,1);
  	   
  	      // This extra increment leaves an empty row between shipment type and delivery term.
  	      line++;

  	      panelTerms.addComponent(lblDeliveryTerm, line, 1);
  	      panelTerms.addComponent(cmbDeliveryTerms, line++, 2, 3, 1);
  	      
  	     // This leaves another empty row before the payment block.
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
	  
	  // The header row has no label in column 1, so the timestamp and employee headings line up
	  // over the date column 2 and the user column 3 of the rows below.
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
	
	  // The packing department and sales person fields span two columns, since these rows hold no
	  // timestamp.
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
	  scrollPaneInt.setPreferredSize(new Dimension(450,250));
	  
	  panelInternalRemark.addFilledComponent(titleInternalRemark, line++, 1,5,1,2);
	  
	  // The last argument here is 1 but it is 2 for the external scroll pane, so the two remark
	  // tabs use different fill settings.
	  panelInternalRemark.addFilledComponent( scrollPaneInt,line++,1,2,1,1);
 
	  // The external tab has its own grid, so its rows start again at 1.
	  line = 1; 
	  // external remark tab
	  JScrollPane scrollPaneExt = new JScrollPane(txtExternalRemark);
	  scrollPaneExt.setPreferredSize(new Dimension(450,250));
	  
	  panelExternalRemark.addFilledComponent(titleExternalRemark, line++, 1,5,1,2);

	  panelExternalRemark.addFilledComponent( scrollPaneExt,line++,1,2,1,2);
	  
	remarkTabPanel.addTab(res.getString("InternalRemarkTab"),panelInternalRemark);
	remarkTabPanel.addTab(res.getString("ExternalRemarkTab"),panelExternalRemark);
	
	 return remarkTabPanel;
	  
	}

	

	
}
