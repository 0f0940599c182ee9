package obvatia.forms.customer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.garment.EmblemTemplateComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.JABSSupplierExternalField;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.forms.product.SubcontractorComboBox;
import obvatia.forms.product.TreatmentsPerSubcontractorComboBox;
import obvatia.forms.product.WashingProcessComboBox;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelListener;

/**
 * Detail form for one customer's product-list entry. Fields created here depend on the customer's
 * settings (EDI, BDE, treatment check, ORS, budgets, central stock, contract POs, supplier
 * setting), so many of them stay null when their setting is off. Code that touches an optional
 * field must test the same flag first.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener
{
	transient ABSResourceBundle res;
	transient ABSResourceBundle resStockRoom;
	private Customer cust = null;
	private Product product = null;
	private SizeDefinition sizeDefinition = null;
	private FinishingMethod finishingMethod = null;
	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSizeDefinition;
	private FinishingMethodComboBox cmbFinishingMethod;
	private JABSDateField dfStartDate;
	public JABSDateField dfEndDate;
  
	private JLabel lblCode;
	private JABSStringTextField txtCode;
	
	private JLabel lblNANNumber;
	private JABSNumberTextField txtNANNumber;

	private JLabel lblDescription;
	private JABSStringTextField txtDescription;
	private JLabel lblLocation;
	private JABSStringTextField txtLocation;
	private JABSCheckBox cbUniqueLocation;
	private JABSCheckBox cbSpecificBundleSize;
  	private JABSSpinField spSpecificBundleSize;
	private JABSCheckBox cbMaxWashes;
  	private JABSSpinField spMaxWashes;
	private JLabel lblAvgWeight;
  	private JABSRealTextField dfAvgWeight;
	private JLabel lblQtyFreeOfCharge;
	private JABSSpinField spQtyFreeOfCharge;
	private ABSRBBtnGroup btnGroupFreeOfChargeFreqency;
	private JLabel lblEmblemTemplate;
	private EmblemTemplateComboBox cmbEmblemTemplate;
	private JButton btnConnectTmpToWearer;
  	private JLabel lblBulkPutUp;
  	private JABSCheckBox cbBulkPutUp;
  	private JABSOptionsComboBox cmbBulkPutUp;

	private JABSCheckBox cbWashingProcess;
  	private JLabel lblWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;

	private JABSCheckBox cbFinishingCode;
	private JLabel lblFinishingCode;
	private FinishingCodeComboBox cmbFinishingCode;
 
	private JLabel lblWashesSpecialTreatment1;
	private JABSCheckBox cbWashesSpecialTreatment;
	private JABSSpinField spWashesSpecialTreatment;
	private JLabel lblWashesSpecialTreatment2;
  
	private JLabel lblSalesPerson;
	private JABSEmployeeSearchField srfSalesPerson;
	private JABSCheckBox cbCommissionPayable;
	private JLabel lblSalesEmployee2;
	private JABSEmployeeSearchField srfSalesEmployee2;
	private JButton btnCustomLogoMatDetails;
	private JLabel lblValueWearerBudget;
	private JLabel lblPoints;
  	private JABSSpinField spValueWearerBudget;
    private JABSCheckBox cbAllowModificationsForSales;
    private JABSCheckBox cbAllowModificationsForRent;
         
    /**
     * Preset count of washes without a checkpoint. When it is 0 or less, the bypass check box and
     * its spin field are never created.
     */
    private int  noOfWashesNoCheckpoint ; 
	private JLabel lblNoOfWashesNoCheckPoint2;
  	private JABSSpinField spNoOfWashesNoCheckPoint;
  	
  	private JABSCheckBox cbBypassCheckpoint;
  	
  	/**
  	 * Only the value 1 creates the default-supplier check box and search field. Any other value
  	 * leaves both null.
  	 */
  	private int  settingDEFINEDEFAULTSUPPLIERPLPC; 
  	private JABSCheckBox cbDefaultSupplier;
  	JABSSupplierExternalField srfDefaultSupplier;

  	private JABSFaddingLabel titleCustSpecDef;

  	private JABSFaddingLabel titleBudgetControl;
  	private JLabel lblBudgetControl;
    private JABSCheckBox cbBudgetRelevant;

  	private JLabel lblcostReportingPrice;
  	private JABSRealTextField totalPriceRedisplayInPLPC;
    private JButton costReportingButton;

	private JLabel lblEANNumber;
	private JABSRedisplayField txtILNNumber;
  	private JABSStringTextField dfEANNumber;
	protected JABSRedisplayField dfCheckDigit;
	
  	private ABSRBBtnGroup btnGroupBudgetUsage;
  	private JLabel lblBudgetUsage;
  	private CustomerBudgetDefinitionComboBox cmbCustomerBudgetDef;
    private JABSExternalField srfCustomerBudgetDefinition; 
  
	private boolean hasEdiFakt;
	private boolean useMatStorage;
	private boolean hasBudgetMGMInvoiceing;
	private boolean hasBudgetBI;
	private boolean isBDECustomer;
    private boolean useWearerGarmentsBudget;
    private boolean hasZipSalesEmployee;
    private int useTreatmentCheck;
    private boolean hasORS;
    
    private JABSCheckBox cbDeliveryLabelLayout;
    private LabelLayoutComboBox cmbDeliveryLabelLayout; 
    
    private JLabel lblTreatmentCheckScheme;
    private JABSCheckBox cbTreatmentCheckScheme;
    private TreatmentCheckComboBox cmbTreatmentCheckScheme;
    
    private JLabel lblAllowReturnToStock;
    private JABSOptionsComboBox cmbAllowReturnToStock;
    
    private JLabel lblMinQtyToDeliver;
    private JABSSpinField spMinQtyToDeliver;
    private JLabel lblMaxQtyToDeliver;
    
	/**
	 * Builds every component of the customer-specific section. Flags such as hasEdiFakt,
	 * isBDECustomer, useTreatmentCheck, hasORS and the budget flags, plus comboFixedInfo, must
	 * already be set before this runs. Fields are only created here, not placed in a layout.
	 */
	private void createCustSpecDefPanel()
  	{
    	titleCustSpecDef = new JABSFaddingLabel();
    	titleCustSpecDef.setText(res.getString("titleCustSpecDef_Text"));  

    	lblCode = new JLabel();
    	lblCode.setText(res.getString("lblCode_Text"));
    	txtCode = new JABSStringTextField();
    	txtCode.setNoOfChars(16);
    	txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    	lblCode.setLabelFor(txtCode);
		
		lblEANNumber = new JLabel();
		lblEANNumber.setText(res.getString("lblEAN"));
		txtILNNumber = new JABSRedisplayField();
		txtILNNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		dfEANNumber = new JABSStringTextField();
		dfEANNumber.setNoOfChars(5);
		dfEANNumber.setAllowOnlyDigits(true);
		dfEANNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		// The check digit is recomputed on every insert, remove or attribute change of the EAN
		// text, so it follows each keystroke. Without EDI the listener is never attached.
		if(hasEdiFakt)
		{
			dfEANNumber.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e)
			    {
			      updateCheckDigit();
			    }
				public void insertUpdate(DocumentEvent e)
			    {
			      updateCheckDigit();
			    }
			    public void removeUpdate(DocumentEvent e)
			    {
			      updateCheckDigit();
			    }
			  });
		
		}
		lblEANNumber.setLabelFor(dfEANNumber);
    	dfCheckDigit = new JABSRedisplayField();
	    // The check-digit box takes the width left over when SHORT_2_FIELD is cut from
	    // SHORT_FIELD, minus a 2 px gap. For example, 100 px and 60 px give 38 px.
	    int width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() - 2.0D);
	    int heigth = (int) ABSGridBagPanel.SHORT_FIELD.getHeight();
	    dfCheckDigit.setPreferredSize(new Dimension(width, heigth));
	    
	    // The NAN label and field exist only with EDI. Otherwise they stay null.
	    if(hasEdiFakt)
		{
	    	
	    	lblNANNumber = new JLabel();
	    	lblNANNumber.setText(res.getString("lblNAN"));	
	        lblNANNumber.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
	    	txtNANNumber = new JABSNumberTextField();
	    	txtNANNumber.setNoOfChars(13);
	    	txtNANNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
	    	lblNANNumber.setLabelFor(txtNANNumber);
    	}
    	
    	lblDescription = new JLabel();
    	lblDescription.setText(res.getString("lblDescription_Text"));
    	txtDescription = new JABSStringTextField();
    	txtDescription.setNoOfChars(30);
    	txtDescription.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    	lblDescription.setLabelFor(txtDescription);
    
    	lblLocation = new JLabel();
    	lblLocation.setText(res.getString("lblLocation"));
    	txtLocation = new JABSStringTextField();
    	txtLocation.setNoOfChars(6);
      	txtLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      	lblLocation.setLabelFor(txtLocation);
      	
    	cbUniqueLocation = new JABSCheckBox();
    	cbUniqueLocation.setText(res.getString("cbUniqueLocation_Text"));
    	
    	// Location is checked on focus loss only for BDE customers.
    	if(isBDECustomer)
    	{
    	  txtLocation.addFocusListener(new FocusAdapter()
		  {
		    public void focusLost(FocusEvent e)
		    {
		      checkLocation();
		    }
		  });	
    	} 
    	
    	cbSpecificBundleSize = new JABSCheckBox();
    	cbSpecificBundleSize.setText(res.getString("cbSpecificBundleSize_Text"));
    	spSpecificBundleSize = new JABSSpinField();
    	spSpecificBundleSize.setMinMaxValues(0,9999);
    	
    	// The max-washes and special-treatment fields belong to the case without a treatment check
    	// (0). Any other value builds the treatment-check scheme combo instead, so exactly one of
    	// the two sets is non-null.
    	if(useTreatmentCheck == 0)
    	{
    		cbMaxWashes = new JABSCheckBox();
    		cbMaxWashes.setText(res.getString("cbMaxWashes_Text"));
    		spMaxWashes = new JABSSpinField();
    		spMaxWashes.setMinMaxValues(0,9999);
    	}
    	
    	cbBulkPutUp = new JABSCheckBox();
    	cbBulkPutUp.setText(res.getString("cbWashingProcess_Text"));
    	lblBulkPutUp = new JLabel();
    	lblBulkPutUp.setText(res.getString("cbBulkPutUp_Text"));
    	cmbBulkPutUp = ProductListPerCustomerTableModel.createPutUpTypeGroupModel().createComboBox();
    	// Option 4 of the put-up type is hidden when material storage is off.
    	if (!useMatStorage) cmbBulkPutUp.setOptionVisible(4, false);
      	cmbBulkPutUp.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      	lblBulkPutUp.setLabelFor(cmbBulkPutUp);
      	
      	cbWashingProcess = new JABSCheckBox();
    	cbWashingProcess.setText(res.getString("cbWashingProcess_Text"));
    	lblWashingProcess = new JLabel();
    	lblWashingProcess.setText(res.getString("lblWashingProcess_Text"));
    	cmbWashingProcess = WashingProcessComboBox.createComboBox();
    	cmbWashingProcess.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
      	lblWashingProcess.setLabelFor(cmbWashingProcess);
        // comboFixedInfo is read by position: 2 is washing process, 3 is finishing code, 4 is
        // treatment-check scheme, 8 is delivery label layout. A change in that list's order
        // silently feeds the wrong data into these combos.
        cmbWashingProcess.setModelData(((ArrayList)comboFixedInfo.get(2)));
        
        if(hasORS)
        {
        	cbDeliveryLabelLayout = new JABSCheckBox();
        	cbDeliveryLabelLayout.setText(res.getString("cbDeliveryLabelLayout_Text"));
        	cmbDeliveryLabelLayout = LabelLayoutComboBox.createComboBox();
        	cmbDeliveryLabelLayout.setModelData((ArrayList)comboFixedInfo.get(8));
        	cmbDeliveryLabelLayout.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }
      	
      	cbFinishingCode = new JABSCheckBox();
    	cbFinishingCode.setText(res.getString("cbFinishingCode_Text"));
    	lblFinishingCode = new JLabel();
    	lblFinishingCode.setText(res.getString("lblFinishingCode_Text"));
    	cmbFinishingCode = FinishingCodeComboBox.createComboBox(true);
    	cmbFinishingCode.setHighlightUnavailableObject(true);
    	cmbFinishingCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
      	lblFinishingCode.setLabelFor(cmbFinishingCode);
      	cmbFinishingCode.setModelData(((ArrayList)comboFixedInfo.get(3)));
    	
      	if(useTreatmentCheck == 0)
      	{
      		lblWashesSpecialTreatment1 = new JLabel();
      		lblWashesSpecialTreatment1.setText(res.getString("lblWashesSpecialTreatment1_Text"));
      		cbWashesSpecialTreatment = new JABSCheckBox();
      		cbWashesSpecialTreatment.setText(res.getString("cbWashesSpecialTreatment_Text"));
      		lblWashesSpecialTreatment1.setLabelFor(cbWashesSpecialTreatment);
      		spWashesSpecialTreatment = new JABSSpinField();
      		spWashesSpecialTreatment.setMinMaxValues(0,9999);
      		lblWashesSpecialTreatment2 = new JLabel();
      		lblWashesSpecialTreatment2.setText(res.getString("lblWashesSpecialTreatment2_Text"));
      	}
      	else
      	{
      	    cbTreatmentCheckScheme = new JABSCheckBox();
    	    cbTreatmentCheckScheme.setText(res.getString("cbTreatmentCheckScheme_Text"));
    	    lblTreatmentCheckScheme = new JLabel();
    	    lblTreatmentCheckScheme.setText(res.getString("lblTreatmentCheckScheme_Text"));
    	    cmbTreatmentCheckScheme = TreatmentCheckComboBox.createComboBox();
    	    cmbTreatmentCheckScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
    	    cmbTreatmentCheckScheme.setModelData(((ArrayList)comboFixedInfo.get(4)));
          	lblTreatmentCheckScheme.setLabelFor(cmbTreatmentCheckScheme);
      	}
      	
      	if(hasCleanroomBatches)
      	{
      		lblSterilisationRequired = new JLabel();
        	lblSterilisationRequired.setText(res.getString("lblSterilisationRequired"));
        	cbSterilisationRequired = new JABSCheckBox();
        	lblSterilisationRequired.setLabelFor(cbSterilisationRequired);
      		
        	lblSubcontractor = new JLabel();
        	lblSubcontractor.setText(res.getString("lblSubcontractor"));
        	cmbSubcontractor = SubcontractorComboBox.createEmptyComboBox();
        	cmbSubcontractor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
          	lblSubcontractor.setLabelFor(cmbSubcontractor);
          	
          	lblTreatmentsPerSubcontractor = new JLabel();
        	lblTreatmentsPerSubcontractor.setText(res.getString("lblTreatmentsPerSubcontractor"));
        	cmbTreatmentsPerSubcontractor = TreatmentsPerSubcontractorComboBox.createEmptyComboBox();
        	cmbTreatmentsPerSubcontractor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
          	lblTreatmentsPerSubcontractor.setLabelFor(cmbTreatmentsPerSubcontractor);
      	}
      	
      	lblConfirmProductOnPda = new JLabel();
      	lblConfirmProductOnPda.setText(res.getString("lblConfirmOnPda_Text"));
      	cmbConfirmProductOnPda = ProductListPerCustomerTableModel.createConfirmProductOnPdaGroupModel().createComboBox();
      	cmbConfirmProductOnPda.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      	lblConfirmProductOnPda.setLabelFor(cmbConfirmProductOnPda);
      	
	    lblAvgWeight = new JLabel();
	    lblAvgWeight.setText(res.getString("lblAvgWeight_Text"));
	    dfAvgWeight = new JABSRealTextField();
	    dfAvgWeight.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	    lblAvgWeight.setLabelFor(dfAvgWeight);
	    dfAvgWeight.setNoOfChars(8);
	    dfAvgWeight.setFractionDigits(4);
	
	    lblQtyFreeOfCharge = new JLabel();
	    lblQtyFreeOfCharge.setText(res.getString("lblQtyFreeOfCharge_Text"));
	    spQtyFreeOfCharge = new JABSSpinField();
	    spQtyFreeOfCharge.setMinMaxValues(0, 99999);
	    lblQtyFreeOfCharge.setLabelFor(spQtyFreeOfCharge);
	    btnGroupFreeOfChargeFreqency = new FreeOfChargeFreqencyRBGroup().createABSRBBtnGroup();
	    
	    lblEmblemTemplate = new JLabel();
	    lblEmblemTemplate.setText(res.getString("lblEmblemTemplate_Text"));
	    cmbEmblemTemplate = EmblemTemplateComboBox.createComboBox(true);
	    cmbEmblemTemplate.setHighlightUnavailableObject(true);
	    cmbEmblemTemplate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
	    lblEmblemTemplate.setLabelFor(cmbEmblemTemplate);
	    btnConnectTmpToWearer = new JButton();
	    btnConnectTmpToWearer.setText(res.getString("btnConnectToWearer"));
	    btnConnectTmpToWearer.addActionListener(new java.awt.event.ActionListener()
		{
		  public void actionPerformed(java.awt.event.ActionEvent e)
		  {
		    actionConnectToWearer();
		  }
		});            
	    
	    lblSalesPerson = new JLabel();
	   	String labelNameStr = hasZipSalesEmployee ? res.getString("lblSalesEmployee1_Text") : res.getString("lblSalesPerson_Text");
	    lblSalesPerson.setText(labelNameStr);
	    srfSalesPerson = new JABSEmployeeSearchField("ProductListPerCustomer")
	    {
			protected boolean shouldDisplayInactive( Employee emp )
		    {
			  // An employee is shown as inactive only when one is set, employee numbers are
			  // allowed, and the employee does not correspond. The same rule is used for the
			  // second sales employee.
			  return emp != null && employeeNumberAllowed > 0 && employeeDoesNotCorespond;
		    }
	    };
	    srfSalesPerson.setChangeBackgroundColorOnInactive(true);
	    // The first sales person is mandatory only when the zip-based sales employee mode is off.
	    // The second sales employee is always optional.
	    srfSalesPerson.setNotNull(!hasZipSalesEmployee);
	    srfSalesPerson.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	    srfSalesPerson.setFilterForActivePlantAndDialog(true);
	    srfSalesPerson.getAccessibleContext().setAccessibleName(labelNameStr);
	    cbCommissionPayable = new JABSCheckBox(res.getString("cbCommissionPayable"));
	    
	    lblSalesEmployee2 = new JLabel();
	    lblSalesEmployee2.setText(res.getString("lblSalesEmployee2_Text"));
	    srfSalesEmployee2 = new JABSEmployeeSearchField("ProductListPerCustomer")
	    {
			protected boolean shouldDisplayInactive( Employee emp )
		    {
			  return emp != null && employeeNumberAllowed > 0 && employeeDoesNotCorespond;
		    }
	    };
	    srfSalesEmployee2.setChangeBackgroundColorOnInactive(true);
	    srfSalesEmployee2.setNotNull(false);
	    srfSalesEmployee2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	    srfSalesEmployee2.setFilterForActivePlantAndDialog(true);
	    srfSalesEmployee2.getAccessibleContext().setAccessibleName(res.getString("lblSalesEmployee2_Text"));
	    
	    
	    btnCustomLogoMatDetails = new JButton();
	    btnCustomLogoMatDetails.setText(res.getString("btnCustomLogoMatDetails"));
	    btnCustomLogoMatDetails.addActionListener(new java.awt.event.ActionListener()
		{
		  public void actionPerformed(java.awt.event.ActionEvent e)
		  {
		    actionCustomLogoMatDetails();
		  }
		});            
		titleBudgetControl = new JABSFaddingLabel();
		titleBudgetControl.setText(res.getString("budgetControlTitle"));

		lblBudgetControl = new JLabel();
		lblBudgetControl.setText(res.getString("lblBudgetControl_Text"));
		cbBudgetRelevant = new JABSCheckBox(res.getString("cbBudgetRelevant"));
		
		lblcostReportingPrice = new JLabel();
		lblcostReportingPrice.setText(res.getString("costReportPrice"));
		
		totalPriceRedisplayInPLPC = new JABSRealTextField(12);
		totalPriceRedisplayInPLPC.setFractionDigits(4);
		totalPriceRedisplayInPLPC.useFixedFractionDigits(true);
		totalPriceRedisplayInPLPC.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		totalPriceRedisplayInPLPC.setEditable(false);
		
		costReportingButton = new JButton("...");
		costReportingButton.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		costReportingButton.setRequestFocusEnabled(true);
		costReportingButton.setFocusPainted(false);
		costReportingButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCostReportingDetails();				
			}});

		if(hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)
		{
			lblBudgetUsage = new JLabel();
			lblBudgetUsage.setText(res.getString("lblProduct_in_Text"));
			btnGroupBudgetUsage = new BudgetUsageRBBtnGroup().createABSRBBtnGroup();
		 
			JLabel lblBudget = new JLabel();
			lblBudget.setText(res.getString("lblCustomerBudget"));

			// This reads as (neither textile controlling nor budget-MGM invoicing) or budget BI.
			// With BI, the budget is chosen through an external field with a dialog. Without BI
			// this branch builds nothing, so both budget widgets stay null. The else branch builds
			// a combo for textile controlling or MGM invoicing without BI.
			if(!hasTextileControlling && !hasBudgetMGMInvoiceing || hasBudgetBI)
			{
				if(hasBudgetBI)
				{
					srfCustomerBudgetDefinition = new JABSExternalField();
					srfCustomerBudgetDefinition.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
					srfCustomerBudgetDefinition.getEditor().setBorder(new EmptyBorder(0,4,0,0));
					ProductListPerCustomerBudgetsDlg dlg = new ProductListPerCustomerBudgetsDlg(getParentFrame())
					{
						@Override
						public boolean actionSave()
						{
							// Focus is requested first so that a pending edit in the dialog is
							// committed before canBeClosed is evaluated.
							requestFocus();
							// The save only goes through when the dialog can be closed and the
							// parent save succeeds. Only then are the wash, sales and rent
							// definitions copied to the object and the form marked changed. A
							// failed save shows a "must be filled" warning and keeps the dialog
							// open.
							boolean saveAction = ((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).canBeClosed() && super.actionSave();
							if (saveAction) 
							{
								JProductListPerCustomer.this.fillCustomerBudgetDefSrf();
								ProductListPerCustomer plc = (ProductListPerCustomer)JProductListPerCustomer.this.getObject();
								plc.setCustomerBudegetDef(((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).getWashSelectedItem());
								plc.setSalesCustBudgetDefinition(((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).getSalesSelectedItem());
								plc.setRentCustBudgetDefinition(((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).getRentSelectedItem());
								JProductListPerCustomer.this.setSomethingChanged(true);
							}
							else
							{
								JOptionPane.showMessageDialog(this,JProductListPerCustomer.this.res.getString("lblCustomerBudget") + " " + 
												JProductListPerCustomer.this.res.getString("msgshould_be_filled_"),JProductListPerCustomer.this.res.getString("msgWarning"),
													JOptionPane.WARNING_MESSAGE);
							}
							return saveAction;
						}
					};
					srfCustomerBudgetDefinition.setDialog(dlg);
					lblBudget.setLabelFor(srfCustomerBudgetDefinition);
					
					// Without a customer, the dialog or combo is not refreshed, and
					// existsCustomerBudgetDef keeps its previous value. The refresh uses the start
					// and end dates, so those fields must already exist.
					if(cust != null)
					{
						((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog())
						    .refresh(cust.getID(),dfStartDate.getSQLDate(),dfEndDate.getSQLDate());
						existsCustomerBudgetDef = ((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog())
						.existsCustomerBudgetDef();
					}
				}
			}
			else
			{
				cmbCustomerBudgetDef = CustomerBudgetDefinitionComboBox.createComboBox(true);
				cmbCustomerBudgetDef.setHighlightUnavailableObject(true);
				cmbCustomerBudgetDef.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
				
				lblBudget.setLabelFor(cmbCustomerBudgetDef);
				
				if(cust != null)
				{	
					cmbCustomerBudgetDef.refresh(cust.getID(),dfStartDate.getSQLDate(),dfEndDate.getSQLDate(),true);
				}
			}
			
			btnGroupBudgetUsage.addActionListener(new ActionListener() 
				{
		    	public void actionPerformed(ActionEvent e)
		        {
				 	checkBudgetUsage();
		      	}
		    });
		}
		
		if(useWearerGarmentsBudget)
		{
			lblValueWearerBudget = new JLabel();
			lblValueWearerBudget.setText(res.getString("lblValueWearerBudget_Text"));
			lblPoints = new JLabel();
			lblPoints.setText(res.getString("lblPoints_Text"));
		    spValueWearerBudget = new JABSSpinField();
		    spValueWearerBudget.setMinMaxValues(0, 9999);
		    cbAllowModificationsForSales = new JABSCheckBox();
		    cbAllowModificationsForSales.setText(res.getString("cbAllowModifForSales_Text"));
		    cbAllowModificationsForRent = new JABSCheckBox();
		    cbAllowModificationsForRent.setText(res.getString("cbAllowModifForRental_Text"));
		}
		
		lblAllowReturnToStock = new JLabel();
		lblAllowReturnToStock.setText(res.getString("lblAllowReturnToStock_Text"));
	 	cmbAllowReturnToStock = ProductListPerCustomerTableModel.createAllowReturnToStockRBGroup().createComboBox();
	 	cmbAllowReturnToStock.setNotNull(true);
	 	// The value is mandatory but starts empty, so the user must pick an option explicitly.
	 	cmbAllowReturnToStock.setSelectedItem(null);
	 	cmbAllowReturnToStock.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	 	lblAllowReturnToStock.setLabelFor(cmbAllowReturnToStock);
	 	
	 	// 1 labels these fields as quantities to deliver and any other positive value as
	 	// quantities to order. At 0 or below the fields are not created.
	 	if(minMaxQtyToDeliverSetting > 0)
	 	{
	 		
	 		lblMinQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMinQtyToDeliver" : "spMinQtyToOrder"));
	 		spMinQtyToDeliver = new JABSSpinField()
			{
				// When cleared, the field returns to range 0 to 999999 with value 0, not empty,
				// because it is mandatory.
				@Override
				public void clearField() 
				{
				   	setMinMaxValues(0, 999999);
			        setIntValue(0);
				}
			};
			spMinQtyToDeliver.setMinMaxValues(0,999999);
	 		spMinQtyToDeliver.setNotNull(true);
	 		spMinQtyToDeliver.setLabel(lblMinQtyToDeliver.getText());
	 		
	 		lblMaxQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMaxQtyToDeliver" : "spMaxQtyToOrder"));
	 		spMaxQtyToDeliver = new JABSSpinField()
			{
				@Override
				public void clearField() 
				{
				   	setMinMaxValues(0, 999999);
			        setIntValue(0);
				}
			};
			spMaxQtyToDeliver.setMinMaxValues(0,999999);
	 		spMaxQtyToDeliver.setNotNull(true);
	 		spMaxQtyToDeliver.setLabel(lblMaxQtyToDeliver.getText());
	 	}
	 	
	 	if(hasContractPo)
		 {
			lblPurchaseOrderNumber = new JLabel(res.getString("lblPurchaseOrderNumber"));
			cbSpecificPurchaseOrderNumber = new JABSCheckBox(res.getString("cbSpecific"));
			cbSpecificPurchaseOrderNumber.addActionListener(new ActionListener()
			{
			  public void actionPerformed(ActionEvent e)
			  {
				 actionSpecificPurchaseOrder();
				 actionSpecificPurchaseOrderShowMessage();
				 actionPurchaseOrderNumber();
			  }
			});

			cmbPurchaseOrderNumber = ContractPurchaseOrderComboBox.createEmptyComboBox(true);
			cmbPurchaseOrderNumber.setHighlightUnavailableObject(true);
			cmbPurchaseOrderNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			lblPurchaseOrderNumber.setLabelFor(cmbPurchaseOrderNumber);
			cmbPurchaseOrderNumber.addActionListener(new ActionListener()
			{ 
			  public void actionPerformed(ActionEvent e)
			  {
				// The purchase-order action runs only when the selection is cleared or the ID
				// differs from the last one handled. This stops repeated action events for the
				// same order from re-running it. -1 marks "none".
				if (cmbPurchaseOrderNumber.getSelectedItem() == null || ((ContractPurchaseOrder)cmbPurchaseOrderNumber.getSelectedItem()).getID() != oldContractPurchaseOrderID )
				{
				  actionPurchaseOrderNumber();
				  oldContractPurchaseOrderID = cmbPurchaseOrderNumber.getSelectedItem() != null ? ((ContractPurchaseOrder)cmbPurchaseOrderNumber.getSelectedItem()).getID() : -1L;					  
				}
			  }
			});
			
      		cmbPurchaseOrderLine = ContractPurchaseOrderLineComboBox.createEmptyComboBox();
			cmbPurchaseOrderLine.setHighlightUnavailableObject(true);
			cmbPurchaseOrderLine.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		 }
		 
	 	cbOrderViaWeb = new JABSCheckBox();
	 	cbOrderViaWeb.setText(res.getString("cbOrderViaWeb_Text"));
	 	
	 	if(hasCentralStock)
		 {
					cbStockroom = new JABSCheckBox();
					cbStockroom.setText(res.getString("cbStockroom"));
					cbStockroom.addItemListener(new ItemListener()
					{
						public void itemStateChanged(ItemEvent e)
					    {
							// The fixed-stockroom box is enabled only when a real stockroom is
							// chosen. Unticking clears both the stockroom and the fixed flag.
							cmbStockroom.setEnabled(cbStockroom.isSelected());
							cbFixedStockroom.setEnabled(cbStockroom.isSelected() && (cmbStockroom.getSelectedItem() != null) );
								
							if(!cbStockroom.isSelected())
							{
								cmbStockroom.setSelectedNullItem();
								cbFixedStockroom.setSelected(false);
							}
							else 
							{
								// The stockroom list is loaded from the server once per form. This
								// call needs a non-null cust and product.
								if(!cmbAlreadyLoad)
								{
									cmbStockroom.refreshServicedByBUForCustomerProduct(cust.getID(),product.getID());
									cmbAlreadyLoad=true;
								}
							}
							cmbStockroom.setVisible(cbStockroom.isSelected());
							cmbStockroom.setNotNull(cbStockroom.isSelected());
							// The selection is cleared on every toggle, even right after a load,
							// so the user always chooses again.
							cmbStockroom.setSelectedNullItem();
							cbFixedStockroom.setVisible(cbStockroom.isSelected());
							
							// The dummy combo and check box are read-only. They show the inherited
							// default stockroom while no specific one is chosen.
							cmbStockroomDummy.setVisible(!cbStockroom.isSelected());
							cbFixedStockroomDummy.setVisible(!cbStockroom.isSelected());
							cmbStockroomDummy.setEnabled(false);
							cbFixedStockroomDummy.setEnabled(false);
							txtStockroomDefinedAtLevel.setVisible(!cbStockroom.isSelected());
							
							Product currentProduct = null;	
							// Customers restricted on products pick the product from a combo. All
							// others use the search field.
							if(!hasMasterAccountRestrictOnProduct(cust))
							{
								currentProduct = (Product)srfProduct.getPersistentObject();
							}
							else
							{
								currentProduct = (Product)cmbProduct.getSelectedItem();
							}
							
							try 
							{
								// The default stockroom is fetched once, only when customer,
								// product, size and finishing are all known. Later toggles reuse
								// the cached stockroomDummy.
								if(!cmbDummyAlreadyLoad && cust != null && product != null && sizeDefinition != null && finishingMethod != null)
								{
									stockroomDummy = ProxyAppServer.getInstance().getStockRoomMgr().getDefaultStockroomForPLPC(cust.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID(),-1L,false,-1L);
									cmbDummyAlreadyLoad = true;
								}
								
								if(stockroomDummy != null && !cbStockroom.isSelected() && cust != null && currentProduct != null &&cmbSizeDefinition.getSelectedItem() != null && cmbFinishingMethod.getSelectedItem() != null)
								{
									cmbStockroomDummy.refreshExtraObjectAndSelect(stockroomDummy);
									cbFixedStockroomDummy.setSelected(stockroomDummy.isFixedStockroom());
									// The level number is appended to a resource key, so each
									// defined level needs a matching key.
									txtStockroomDefinedAtLevel.setText(resStockRoom.getString("defaultstockroomlevel"+stockroomDummy.getStockroomDefinedAtLevel()));
								}
								else 
								{
									cmbStockroomDummy.setSelectedNullItem();
									cbFixedStockroomDummy.setSelected(false);
									txtStockroomDefinedAtLevel.setText("");
								}
								
								if(!cbStockroom.isSelected() && stockroomDummy != null && cmbStockroom.getSelectedItem() == null)
								{
									((JComponent)cmbStockroom.getEditor().getEditorComponent()).setOpaque(true);
									/* Editor colour by defined level: red for level 1, green for higher levels,
									   white otherwise. */
								    
								    if (stockroomDummy.getStockroomDefinedAtLevel()==1)
									{
										cmbStockroomDummy.setForeground(Color.WHITE);
										cmbStockroomDummy.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);
									}
									else if (stockroomDummy.getStockroomDefinedAtLevel()>1)
									{
										cmbStockroomDummy.setForeground(Color.WHITE);
										cmbStockroomDummy.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
									}
									else
									{
										cmbStockroomDummy.setForeground(Color.WHITE);
										cmbStockroomDummy.getEditor().getEditorComponent().setBackground(Color.WHITE);
									}
								}
								
								if(cbStockroom.isSelected() && stockroomDummy != null && cmbStockroom.getSelectedItem() == null)
								{
									((JComponent)cmbStockroom.getEditor().getEditorComponent()).setOpaque(true);
									/* Editor colour by defined level: red for level 1, green for higher levels,
									   white otherwise. */
								    
								    if (stockroomDummy.getStockroomDefinedAtLevel()==1)
									{
								    	cmbStockroom.setForeground(Color.WHITE);
										cmbStockroom.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);
									}
									else if (stockroomDummy.getStockroomDefinedAtLevel()>1)
									{
										cmbStockroom.setForeground(Color.WHITE);
										cmbStockroom.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
									}
									else
									{	
										cmbStockroom.setForeground(Color.WHITE);
										cmbStockroom.getEditor().getEditorComponent().setBackground(Color.WHITE);
									}
								}
							} 
							catch (Exception ex) 
							{
								ExceptionHandler.handle(ex);
							}
					    }
				    });
					
					cmbStockroom = StockRoomComboBox.createComboBox();
					cmbStockroom.addItemListener(new ItemListener()
					{
				    	public void itemStateChanged(ItemEvent e)
				        {
				    		// Any real selection colours the editor blue, which overrides the red
				    		// or green inherited-level colouring set by the check box.
				    		if ( cmbStockroom.getSelectedItem() != null)
				    		{
				    			cbFixedStockroom.setEnabled(true);
				    			cmbStockroom.setForeground(Color.WHITE);
								cmbStockroom.getEditor().getEditorComponent().setBackground(Color.BLUE);
				    		}
				      	}
					});
					
					cmbStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
					lblDefStockroom = new JLabel(res.getString("colDefStockroom"));
					lblDefStockroom.setLabelFor(cmbStockroom);
					
					cbFixedStockroom = new JABSCheckBox();
		    	    cbFixedStockroom.setText(res.getString("cbFixedStockroom"));
		    	    
		    	    cmbStockroomDummy = StockRoomComboBox.createComboBox();
					cmbStockroomDummy.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
					cmbStockroomDummy.setEnabled(false);
					
					cbFixedStockroomDummy = new JABSCheckBox();
		    	    cbFixedStockroomDummy.setText(res.getString("cbFixedStockroom"));
		    	    cbFixedStockroomDummy.setEnabled(false);
					
		    	    txtStockroomDefinedAtLevel = new JABSRedisplayField();
		    	    txtStockroomDefinedAtLevel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		 }
	 	
	 	if(noOfWashesNoCheckpoint > 0)
		{
			cbBypassCheckpoint = new JABSCheckBox();
			cbBypassCheckpoint.setText(res.getString("spNoOfWashesNoCheckPoint1"));	
			cbBypassCheckpoint.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					if(cbBypassCheckpoint.isSelected())
					{
						// The count can be edited only at access level 0. In modes 1 and 4 it is
						// prefilled with the preset count.
						spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0);
						
						if(getMode() == 1 || getMode() == 4)
						{
							spNoOfWashesNoCheckPoint.setIntValue(noOfWashesNoCheckpoint);
						}
					}
					else
					{
						spNoOfWashesNoCheckPoint.setEnabled(false);
						spNoOfWashesNoCheckPoint.clearField();
					}
				}
			});
			lblNoOfWashesNoCheckPoint2 = new JLabel();
			lblNoOfWashesNoCheckPoint2.setText(res.getString("spNoOfWashesNoCheckPoint2"));
			spNoOfWashesNoCheckPoint = new JABSSpinField()
			{
				@Override
				public void clearField() 
				{
				    // Clearing resets to range 0 to 999 with value 0.
				    setMinMaxValues(0, 999);
			        setIntValue(0);
				}
			};
			spNoOfWashesNoCheckPoint.setMinMaxValues(0, 999);
			spNoOfWashesNoCheckPoint.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
	 	
	 	if(settingDEFINEDEFAULTSUPPLIERPLPC == 1)
		 {
			cbDefaultSupplier = new JABSCheckBox();
	 		cbDefaultSupplier.setText(res.getString("cbDefaultSupplier"));
	 		// Ticking makes the supplier mandatory. Unticking disables it, drops the supplier and
	 		// makes it optional again.
	 		cbDefaultSupplier.addItemListener(new ItemListener()
			{
		    	public void itemStateChanged(ItemEvent e)
		        {
		    		if (cbDefaultSupplier.isSelected())
		    		{
		    			srfDefaultSupplier.setEnabled(true);
		    			srfDefaultSupplier.setNotNull(true);
		    		}
		    		else
		    		{
		    			srfDefaultSupplier.setEnabled(false);
		    			srfDefaultSupplier.setSupplier(null);
		    			srfDefaultSupplier.setNotNull(false);
		    		}
		        }
	 		});
	 		srfDefaultSupplier = new JABSSupplierExternalField(this) 
			{
			    @Override
			    public void somethingChanged() 
			    {
					super.somethingChanged();
					JProductListPerCustomer.this.setSomethingChanged(true);				
			    }
			};
		    srfDefaultSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		    // Tab is not consumed by the field, so focus-lost logic drives the supplier lookup.
		    srfDefaultSupplier.setFocusTraversalKeysEnabled(false);
		    srfDefaultSupplier.setRequestedSupplierType(0);
		    srfDefaultSupplier.getEditor().addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e) 
				{
					// Entering the editor discards the current supplier. Leaving it looks up a
					// supplier again from the product and the selected size, and marks the form
					// changed even if nothing differs.
					srfDefaultSupplier.clearField();
					srfDefaultSupplier.setSupplier(null);
				}
				
				@Override
				public void focusLost(FocusEvent e) 
				{
					srfDefaultSupplier.populate((Product)srfProduct.getPersistentObject(), (SizeDefinition)cmbSizeDefinition.getSelectedItem());
					setSomethingChanged(true);
				}
			});
		 }
		 
		 cbShowFOCInv = new JABSCheckBox(res.getString("showFOCInv"));
		 
		 cbAllowPreWash = new JABSCheckBox(res.getString("cbAllowPreWash"));
  	}
  
  
}
