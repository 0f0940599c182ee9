package obvatia.forms.garment;
import obvatia.forms.customer.CommunicationMethodComboBox;
import obvatia.forms.customer.ContactPersonComboBox;
import obvatia.forms.customer.JABSContactPersonSearchFields;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import java.awt.Dimension;
import javax.swing.JLabel;

/**
 * Sales-order form built on JWorkOrder; the init methods below create only the controls this
 * subclass adds, while inherited controls (sales persons, priority, customer reference, phased
 * delivery, direct invoice, pick list, rbType) are only relabelled, sized or wired here.
 */
public class JSalesOrder
	extends JWorkOrder {
	
	private JABSFaddingLabel titleAdditionalInfo;

	private JLabel lblResponsibleEmployee;
	private JABSEmployeeSearchField srfResponsibleEmployee;

	private JLabel lblContactPerson;
	private ContactPersonComboBox cmbContactPerson;

	private JABSContactPersonSearchFields srfContactPerson;

	private JLabel lblCommunicationMethod;
	private CommunicationMethodComboBox cmbCommunicationMethod;

	// Customer-related information
	private JLabel lblDeliverFrom;
	private JABSCheckBox cbCustomerRelatedStock;
	private JABSCheckBox cbOffer;
	private JABSCheckBox cbBlocked;
	private JABSCheckBox cbBlockedForInvoice;
	private JABSCheckBox cbPartialInvoicing;
	private JABSFaddingLabel titlePrinted;

	private JABSCheckBox cbEmblemPickList;
	private JABSCheckBox cbLabels;

        private JABSFaddingLabel titleRepresentatives;
	private JLabel lblWebUser;
	private JABSRedisplayDate dfWebUser;

	
	private JLabel lblTimestamp;	
	private JLabel lblEmployee;
	private JLabel lblCreated;
	private JABSRedisplayDate dfCreationTime;
	private JLabel lblApprove;
	private JABSRedisplayDate dfApproveTime;
	private JLabel lblLastModified;
	private JABSRedisplayDate dfLastModified;
	
	private JLabel lblPackingDepartment;
	private JABSRedisplayField txtPackingDepartment;


	
        // footer textfields
        private JABSRedisplayField txtCreationUser;
        private JABSRedisplayField txtWebUser;
        private JABSRedisplayField txtApprovalUser;
        private JABSRedisplayField txtSystemUser;


	private JABSFaddingLabel titleInternalRemark;
	private JABSTextArea txtInternalRemark;
	private JABSFaddingLabel titleExternalRemark;
	private JABSTextArea txtExternalRemark;
	
	
        // financial tab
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

        // displays
        private JABSRedisplayField txtSubtotal1Currency;
        private JABSRedisplayField txtSubtotal2Currency;
        private JABSRedisplayField txtAmountCurrency;
        private JABSRedisplayField txtGrossAmountCurrency;        
        
        /**
         * Read by initializeAdditionalTab to choose the compulsory contact-person control, so it
         * has to be set before that method runs; left at its default of 0, the combo box becomes
         * the required one.
         */
        private int settingExtContPersonSelection;
	
	
	/**
	 * Create the Financial  Tab.
	 */
	private void initializeFinancialTab() {

            /////////////////////////////////////////////////////////////////////////////////////////////////
            // FINANCIAL DETAILS
            titleFinancialDetails = new JABSFaddingLabel();
            titleFinancialDetails.setText(res.getString("titleFinancialDetails"));

            lblAccumulatedAllSales = new javax.swing.JLabel();
            lblAccumulatedAllSales.setText(res.getString("lblAccumulatedAllSales"));
            // Each amount field takes the arguments 10, 2, the same pair used for every amount on
            // this tab; disabling it leaves the value for the form to fill in, not the user.
            txtAccumulatedAllSales = new JABSRealRedisplayField(10, 2);
            txtAccumulatedAllSales.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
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
            // The percentage is held to the range 0 to 100 and, unlike the calculated amounts
            // around it, stays editable.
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
            // Transport cost is one of the editable inputs on this tab; its listener receives the
            // form, so a change can feed the amounts shown below it.
            txtTransportCost.addActionListener(new TransportCostActionListener(this));

            lblWeight = new javax.swing.JLabel();
            lblWeight.setText(res.getString("lblWeight"));
            txtWeight = new JABSRealTextField(10, 2);
            txtWeight.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Weight is a JABSRealTextField like the editable inputs but is disabled here, so it
            // only displays a value.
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

            // srfSalesPerson1 and srfSalesPerson2 are inherited controls and must already exist
            // when this runs, since this method configures them but never creates them.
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
            // Every timestamp field below is created with the same argument 3.
            dfCreationTime = new JABSRedisplayDate(3);
            dfCreationTime.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            // setLabelFor links each label to its field, so the label serves as the field's
            // accessible name and mnemonic target.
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

            // The inherited customer reference label is given the text from the customer order
            // number resource key.
            lblCustomerReference.setText(res.getString("lblCustomerOrderNo_Text"));
            txtCustomerReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            lblPriority.setText(res.getString("lblPriority_Text"));
            cmbPriority.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            lblResponsibleEmployee = new javax.swing.JLabel();
            lblResponsibleEmployee.setText(res.getString("lblResponsibleEmployee_Text"));
            // The "SalesOrder" argument is passed to the search field so it can tell this form
            // apart from its other users.
            srfResponsibleEmployee = new JABSEmployeeSearchField("SalesOrder");
            // This restricts the employees offered to the active plant and dialog.
            srfResponsibleEmployee.setFilterForActivePlantAndDialog(true);
            srfResponsibleEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // The responsible employee is compulsory.
            srfResponsibleEmployee.setNotNull(true);
            // The search field has no setLabelFor link, so its accessible name is copied from the
            // label text, which must therefore be set first.
            srfResponsibleEmployee.getAccessibleContext().setAccessibleName(lblResponsibleEmployee.getText());
            srfResponsibleEmployee.setChangeBackgroundColorOnInactive(true);

            lblContactPerson = new javax.swing.JLabel();
            lblContactPerson.setText(res.getString("lblContactPerson_Text"));
            srfContactPerson = new JABSContactPersonSearchFields();
            srfContactPerson.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // The accessible name is copied from the label at 329, so that label's text has to be
            // set before this line.
            srfContactPerson.getAccessibleContext().setAccessibleName(lblContactPerson.getText());
            
            cmbContactPerson = ContactPersonComboBox.createComboBox(false);
            cmbContactPerson.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // The setOptimiseCombo(false) call applies only to this combo box.
            cmbContactPerson.setOptimiseCombo(false);
            // The label points at the combo box, even when the search field is the compulsory
            // control.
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
            // A communication method is always required, whatever the contact-person setting.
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
            cbAllowPhasedDelivery.setText(res.getString("cbAllowPhasedDelivery_Text"));
            cbDirectInvoice.setText(res.getString("cbDirectInvoice_Text"));
            cbBlockedForInvoice = new JABSCheckBox();
            cbBlockedForInvoice.setText(res.getString("cbBlockedForInvoice_Text"));
            // The listener receives the whole form, so ticking this box can affect other controls
            // and not only its own state.
            cbBlockedForInvoice.addActionListener(new BlockedForInvoiceActionListener(this));

            cbPartialInvoicing = new JABSCheckBox();
            cbPartialInvoicing.setText(res.getString("cbPartialInvoicing_Text"));

            titlePrinted = new JABSFaddingLabel();
            titlePrinted.setText(res.getString("titlePrinting_Text"));
            cbPickListPrinted.setText(res.getString("cbPicklist_Text"));
            // The printed-status boxes (pick list, emblem pick list, labels) are disabled and only
            // show status; the user cannot tick them here.
            cbPickListPrinted.setEnabled(false);
            cbEmblemPickList = new JABSCheckBox();
            cbEmblemPickList.setText(res.getString("cbEmblemPickList"));
            cbEmblemPickList.setEnabled(false);
            cbLabels = new JABSCheckBox();
            cbLabels.setText(res.getString("cbLabels_Text"));
            cbLabels.setEnabled(false);
            
            // rbType is inherited; the listener is added here, so the type change is handled only
            // once this method has run.
            rbType.addActionListener(new RbTypeActionListener(this));            
                		
	}
	
	
	/**
	 * Initializes all fields in the dialogs remark panel.
	 */
	private void initializeRemarkTab() {
			
            titleInternalRemark = new JABSFaddingLabel();
            titleInternalRemark.setText(res.getString("titleInternalRemark_Text"));
            txtInternalRemark = new JABSTextArea();
            // The 1000 by 1000 preferred size is independent of the character limit, so the area
            // keeps this size whether 80 or 1000 characters are allowed.
            txtInternalRemark.setPreferredSize(new Dimension(1000, 1000));
            // The remark limit comes from extendedRemarkSalesNote: 0 keeps 80 characters, any
            // other value allows 1000; the external remark at 401 uses the same rule, so both text
            // areas always share one limit.
            txtInternalRemark.setNoOfChars(this.extendedRemarkSalesNote == 0 ? 80 : 1000);
            titleExternalRemark = new JABSFaddingLabel();
            titleExternalRemark.setText(res.getString("titleExternalRemark_Text"));
            txtExternalRemark = new JABSTextArea();
            txtExternalRemark.setPreferredSize(new Dimension(1000, 1000));
            txtExternalRemark.setNoOfChars(this.extendedRemarkSalesNote == 0 ? 80 : 1000);
		
	}
}
