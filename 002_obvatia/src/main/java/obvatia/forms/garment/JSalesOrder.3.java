package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;

public class JSalesOrder extends JWorkOrder{

    /* SEARCHABLE CUSTOMER COMBO BOX */
    protected JABSCustomerSearchField srfDebtor;
  
  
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
  
  
  private ShipmentTypeComboBox cmbShipmentType;
  private DeliveryTermComboBox cmbDeliveryTerms;  
  private JABSRedisplayField txtPaymentTerms;
  private JABSRedisplayField txtBankInstitution;
  private JABSRedisplayField txtLaundryBankInstitution;

  /* Representatives Tab */
  private JABSRedisplayDate dfCreationTime;
  private JABSRedisplayDate dfWebUser;
  private JABSRedisplayDate dfApproveTime;
  private JABSRedisplayDate dfLastModified;
  private JABSRedisplayField txtPackingDepartment;  
  private JABSRedisplayField txtCreationUser;  
  private JABSRedisplayField txtWebUser;  
  private JABSRedisplayField txtApprovalUser;
  private JABSRedisplayField txtSystemUser;  
  
  /**
   * Shared across all instances; see mapObjectToScreenRepresentatives.
   */
  private static boolean plantDepartmentLoaded;
  private static PlantDepartment plantDepartment;
  private PlantDepartment initialPlantDepartment=null;
  
  
  
	// data members
	boolean internalCustomer;
	
  /**
   * Builds the customer and debtor detail sections with the same labels and field sizes, so the
   * two blocks line up side by side. The debtor labels reuse the customer resource keys.
   */
  private void initializeDetailsTab() {
	  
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
   * Fills the terms fields from a WorkOrder. Mode 1 (new order) computes default dates and terms;
   * other modes show the values stored on the order. Does nothing for null.
   */
  protected void mapObjectToScreenTerms(PersistentObject p_po) {
	  if(p_po == null)
	      return;

	  WorkOrder wo = (WorkOrder)p_po;
	  Date startDate = new Date(System.currentTimeMillis());
	  // Reset on every call so a previous customer's type does not carry over. Internal customers
	  // take currency and delivery terms from the debtor instead of the customer.
	  internalCustomer = false;
	  // customer type 1: internal customer
	  if(srfCustomer.getSelectedCustomer() != null)
			internalCustomer = srfCustomer.getSelectedCustomer().getCustomerType() == 1;
	  // mode 1: adding a new order
	  if(getMode() == 1) {
	      // For a new order, the search for a delivery date starts this many days after today.
	      // With 3 days and today the 10th, the search starts on the 13th; with zero or fewer days
	      // it starts today.
	      if(defaultRequestedDeliveryDays > 0) {
		    startDate = ABSUtil.getDatePlusDays(startDate, defaultRequestedDeliveryDays);
	      }
	      if(srfCustomer.getSelectedCustomer() != null) {
	        try {
                  // Asks the contract manager for the customer's next delivery date on or after
                  // the start date. The -1L, 2 and true are passed as given. Dates cross the proxy
                  // as long values, so they are converted both ways.
                  dfDeliveryDate.setDate(ABSUtil.fromLongToDate(
                      ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(ABSUtil.fromDateToLong(startDate),
                      srfCustomer.getSelectedCustomer().getID(), -1L, 2, true)));
                } catch (Exception ex) {
                  // If the lookup fails, the error is reported and the delivery date falls back to
                  // today rather than the computed start date.
                  ExceptionHandler.handle(ex);
                  dfDeliveryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
                }
              }
	      else
	        dfDeliveryDate.setDate(new java.sql.Date(System.currentTimeMillis()));

	      dfEntryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
	      dfOrderedByCustomer.setDate(new java.sql.Date(System.currentTimeMillis()));
	      // Fulfillment dates start at the application's maximum date, which marks them as not yet
	      // reached for a new order.
	      dfFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
	      dfExpectedFullfillmentDate.setDate(ABSUtil.getABSMaxDate());

	      if(internalCustomer) {
			  if(wo.getDebtor() != null && wo.getDebtor().getCurrency() != null)
			    cmbDeliveryTerms.refreshCurency(wo.getDebtor().getCurrency().getID());
	      } else {
			  if(wo.getCustomer() != null && wo.getCustomer().getCurrency() != null)
			    cmbDeliveryTerms.refreshCurency(wo.getCustomer().getCurrency().getID());
	      }
	      // For work order type 5, the shipment type and delivery terms already on the order are
	      // kept instead of the defaults.
	      if(cmbWorkOrderType.getSelectedOption() == 5) {
	          cmbDeliveryTerms.refreshExtraObjectAndSelect(wo.getDeliveryTerms());
	          cmbShipmentType.refreshExtraObjectAndSelect(wo.getShipmentType());
	      } else {
	          cmbShipmentType.setSelectedItem(getDefaultShipmentType());
	          // The delivery term comes from the debtor for internal customers and from the
	          // customer otherwise. Both sides must be selected and have a term before either is
	          // used; if not, the default term is used even when the relevant side alone would
	          // have one.
	          if (srfDebtor.getSelectedCustomer() != null && srfDebtor.getSelectedCustomer().getDeliveryTerm() != null 
	        		  && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getDeliveryTerm() != null )
	        	  cmbDeliveryTerms.refreshExtraObjectAndSelect(internalCustomer ? srfDebtor.getSelectedCustomer().getDeliveryTerm() : srfCustomer.getSelectedCustomer().getDeliveryTerm());
	          else cmbDeliveryTerms.refreshExtraObjectAndSelect(getDefaultDeliveryTerm()); 
	      }
	  } else {
	      dfEntryDate.setDate(wo.getEntryDate());
	      dfOrderedByCustomer.setDate(wo.getRequestDate());
	      cmbShipmentType.refreshExtraObjectAndSelect(wo.getShipmentType());
	      dfDeliveryDate.setDate(wo.getNeededDate());
	      dfFullfillmentDate.setDate(wo.getCompletionDate());
	      dfExpectedFullfillmentDate.setDate(wo.getExpectedCompleteDate());
	      // Existing orders refresh the currency only when the debtor has a currency and the
	      // customer also has one, whichever side is then used.
	      if (wo.getDebtor() != null && wo.getDebtor().getCurrency() != null && wo.getCustomer().getCurrency() != null) { 
	    	  cmbDeliveryTerms.refreshCurency(internalCustomer?wo.getDebtor().getCurrency().getID():wo.getCustomer().getCurrency().getID());
	      }
	      // Existing orders always show their stored delivery terms, even if a currency refresh
	      // was skipped above.
	      cmbDeliveryTerms.refreshExtraObjectAndSelect(((WorkOrder)wo).getDeliveryTerms());
	  }
	  
	  // Payment terms, bank and laundry bank always come from the debtor's billing info, including
	  // for non-internal customers. Any missing link in the chain clears the field.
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
  
  /**
   * Fills the Representatives tab from a WorkOrder. In mode 1 the packing department comes from
   * the workstation; otherwise it comes from the order. Does nothing for null.
   */
  protected void mapObjectToScreenRepresentatives(PersistentObject p_po) {
	if(p_po == null)
	  return;

	  WorkOrder wo = (WorkOrder)p_po;
	  
	  // mode 1: adding a new order
	  if (getMode()==1) {
		  ArrayList list = null;
		  // The plant department is loaded once per JVM and kept in static fields, so every
		  // JSalesOrder form shares it. The flag is set only when the workstation has a
		  // department, so a workstation without one re-reads the settings on each new order.
		  if(!JSalesOrder.plantDepartmentLoaded) {
		        JSalesOrder.plantDepartment = ABSSettings.getWorkstationSettings().getPlantDepartment();
		        if(JSalesOrder.plantDepartment != null) {
		            try{
		              // The workstation copy is replaced by a full load from the plant manager. If
		              // that load throws, the workstation copy stays in place and the flag is
		              // still set, so no retry happens later.
		              JSalesOrder.plantDepartment = (PlantDepartment)ProxyAppServer.
		                  getInstance().getPlantMgr().genericLoad(JSalesOrder.plantDepartment.getID(), PlantDepartment.class);
		            }catch(Exception e) {
		            }
		            JSalesOrder.plantDepartmentLoaded = true;
		       }
		  }

		  if(JSalesOrder.plantDepartment!=null)
		      txtPackingDepartment.setText(JSalesOrder.plantDepartment.getCode() + " | " + JSalesOrder.plantDepartment.getDescription());
		  else txtPackingDepartment.setText("");
	  } else {
		  if (wo.getPlantDepartment()!=null) {
			  // Remembers the department the order had when it was shown. It is reset to null when
			  // the order has none, so a previously shown order's value does not carry over.
			  initialPlantDepartment=wo.getPlantDepartment();
			  txtPackingDepartment.setText(wo.getPlantDepartment().getCode() + " | " + wo.getPlantDepartment().getDescription()); 
		  } else {
			  txtPackingDepartment.setText(""); 
			  initialPlantDepartment=null;
		  }
	  }
	  
	  SysUserProfile currentUser = null;
	  
      dfCreationTime.setDate(wo.getCreationTimestamp());
      // The creation user is shown from the system-user employee when one is attached. Otherwise
      // it is loaded by ID, and an ID of zero or less leaves the field empty.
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
      
      if (wo.getWebUserEmployee()!=null) {
        txtWebUser.setText(wo.getWebUserEmployee().getEmployeeNumber() + " | " + wo.getWebUserEmployee().getName());
        // A web-entered order takes the creation timestamp as its web time. Without a web
        // employee, only the stored web user name is shown and the date is cleared.
        dfWebUser.setDate(wo.getCreationTimestamp());
      } else {
          txtWebUser.setText(wo.getWebUserName());
          dfWebUser.setDate(null);
      }	 
      dfApproveTime.setDate(wo.getApprovalTimestamp());
      
      // The approval user is shown as employee number and name when an employee is attached.
      // Otherwise the profile is loaded and shown as login name and full name.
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
   
      dfLastModified.setDate(wo.getTimestamp());
      // The last-modified user follows the same order as the creation user: the employee first,
      // then a profile loaded by system user ID, then empty.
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
  
}
