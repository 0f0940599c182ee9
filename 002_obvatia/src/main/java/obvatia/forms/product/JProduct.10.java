package obvatia.forms.product;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLegacyCodeTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JFlexComponent;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class JProduct extends JABSPresentationObject
{
    // This class extends the object JABSPresentationObject
    // Screen items:
    
    transient ABSResourceBundle res;
	protected JLabel lblCode;
	protected JLabel lblDescription;
	protected JABSDescriptionField txtDescription;
	private JLabel lblLegacyCode;
    private JABSLegacyCodeTextField txtLegacyCode;
    public JABSProductSearchField srfProduct;
        
    private JLabel lblLongDescription;
    public JABSDescriptionField txtLongDescription;
    private JLabel lblEANNumber;
    private JABSRedisplayField txtILNNumber;
    private JABSStringTextField dfEANNumber;
    protected JABSRedisplayField dfCheckDigit;
    private JLabel lblShortDescription;
    private JABSStringTextField txtShortDescription;
    private JLabel lblProductGroup;
    private ProductGroupComboBox cmbProductGroup;
    private JLabel lblWeighingCategory;
    private WeighingCategoryComboBox cmbWeighingCategory;
    private JABSRedisplayField txtParentProduct;
    private JLabel lblRegistrationUnit;
    private RegistrationUnitComboBox cmbRegistrationUnit;
    private JLabel lblMerchandiseType;
    private JABSOptionsComboBox cmbMerchandiseType;
    private JABSCheckBox cbActive;
    private JABSFaddingLabel lblSpecification;
    private JABSFaddingLabel lblBilling;
    private JLabel lblColor;
    private ColorComboBox cmbColor;
    private JLabel lblFabric;
    private FabricComboBox cmbFabric;
    private JLabel lblWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;
    private JLabel lblEmblemSpecification;
    private EmblemSpecificationField txtEmblemSpecification;
    private JLabel lblTaxGroup;
    private TaxGroupComboBox cmbTaxGroup;
    private JLabel lblExchangeMethod;
    private JABSOptionsComboBox cmbExchangeMethod;
    private JLabel lblSoilCountMethod;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private JLabel lblFinishingCode;
    private FinishingCodeComboBox cmbFinishingCode;
    private JABSCheckBox cbUniquePoolAllowed;
    private JABSCheckBox cbChargeLoss;
    private JABSCheckBox cbAutoReplacement;
    private JABSRealTextField txtAutoReplacement;
    private JLabel lblMinTurnAround;
    private JABSRealTextField txtMinTurnAround;
    private JABSCheckBox cbInvoiceAdjustment;
    private JLabel lblInvoiceColumn;
    private InvoiceColumnComboBox cmbInvoiceColumn;
    
    private JABSFaddingLabel lblLogistics;
    private JLabel lblPackSequence;
    private JABSSpinField spPackSequence;
    private JLabel lblVolumeUnits;
    private JABSSpinField spVolumeUnits;
    
    private JABSFaddingLabel lblGeneralTitle;
    private ProductFinishingMethodTable finishingMethodTable;
    private ProductWashingProcessTable washingProcessTable;
    private boolean useInvoiceColumn;
    private boolean settlementActive;
    private JTabbedPane tabbedPane;
    private ABSGridBagPanel panelGeneral;
    private ABSGridBagPanel panelLogistics;
    private ABSGridBagPanel panelSizes;
    private JPanel panelPackComplete;
    private JPanel panelImage;
    private ABSGridBagPanel panelDescriptions;
    private ABSGridBagPanel panelHeader;
    boolean useApparelInterface;
    boolean useMatStorage;
    boolean hasMisInterface;
    private boolean hasINTRASTAT;
    private boolean hasLOADOPTIMIZER;
    boolean hasAMTSort;
    boolean hasBATCHJOB;
    boolean isCustomerBNL;
    private boolean hasBudgetBenchmark;
    private boolean hasMicross;
    private JPanel specialPanel;
    private boolean hasEdiFakt;
	private boolean hasModulePWBBASIS;
	private boolean hasModuleSortingSystem;
	private JPanel remarkPanel;
	private boolean bShowRemark;
	private JPanel remarkForWebPanel;
	private boolean bShowRemarkForWeb;
	private JLabel lblProductRanking;
	private ProductRankingComboBox cmbProductRanking;
    private ProductCatalogueTable productCatalogTable;
    private JTabbedPane tabbedPaneInGeneral;
    private int minMaxQtyToDeliverSetting = 0;
    private boolean hasModuleBKLINTERNET;
    private int noOfWashesNoCheckpoint;
	private int erpProductIntegration;

    private boolean hasFlexFields;
	protected JFlexComponent jFlexComp;
	
	private class MyPanel extends ABSGridBagPanel
	{
		public MyPanel()
		{
			// Default insets (top 2, left 1, bottom 2, right 0) for every cell not in column 5.
			super(new Insets(2, 1, 2, 0));
		}
		
		public void addComponent(JComponent component, int row, int col, int width, int height, int anchor, int fill, double weightx,
				double weighty)
		{
			// Column 5 starts the right-hand group on the general tab. It gets a wider left inset
			// (8 instead of 1) to separate it visually. This overload then uses the insets
			// variant, so the weightx and weighty passed in are not forwarded for that column.
			if (col == 5)
			{
				super.addComponent(component, row, col, width, height, anchor, fill,new Insets(2, 8, 2, 0));
			} else
			{
				super.addComponent(component, row, col, width, height, anchor,  fill, weightx, weighty);
			}
		}
	}
    /**
     * Initialization of the GUI components.
     */
  
    protected void jbInit()
    {
    	// Builds each panel before tabbedPane is assembled, because the tabs below add these
    	// panels by reference. The special, remark and web-remark panels are only built when their
    	// tab will be shown, so the same checks guard both places.
    	initialize();
    	jbInitHeader();
        jbInitGeneral();
        jbInitLogistics();
        jbInitSizes();        
        jbInitPack();
        jbInitPicture(); 
        jbInitForeignDescription();
        
        if(showSpecialTab()){
	        jbInitSpecial();
        }
        if(showRemarkTab()){
	        jbInitRemark();
        }
        if(showRemarkForWebTab()){
	        jbInitRemarkForWeb();
        }
        tabbedPane = new JTabbedPane ();
        
        JPanel generalBorderLayoutPanel = new JPanel(new BorderLayout());
        generalBorderLayoutPanel.add(panelGeneral, BorderLayout.CENTER);
        
        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(generalBorderLayoutPanel, BorderLayout.NORTH);
        tabbedPane.add(p1, res.getString("tabGeneral"));
        
        JPanel logisticBorderLayoutPanel = new JPanel(new BorderLayout());
        logisticBorderLayoutPanel.add(panelLogistics, BorderLayout.CENTER);
        
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(logisticBorderLayoutPanel, BorderLayout.NORTH);
        tabbedPane.add(p2, res.getString("titleLogistics"));        
        
        tabbedPane.addTab(res.getString("tabSizes"), panelSizes);
        tabbedPane.addTab(res.getString("tabPack"), panelPackComplete);
        tabbedPane.addTab(res.getString("tabImage"), panelImage);
        // The foreign-descriptions tab is only useful when more than one language is configured.
        // The panel is still built above in every case.
        if(ABSSettings.getAllConfiguredLanguages().size() > 1){
        	tabbedPane.addTab(res.getString("tabForeign_descriptions"), panelDescriptions);
        }
        
        if(showSpecialTab()){ //hide special tab if there is nothing to display.
	        tabbedPane.addTab(res.getString("Special"), specialPanel);
        }
        
        if(showRemarkTab()){ //hide remark tab
	        tabbedPane.addTab(res.getString("lblRemark"), remarkPanel);
        }
        
        if(showRemarkForWebTab()){ //hide remark tab
	        tabbedPane.addTab(res.getString("lblRemarkForWeb"), remarkForWebPanel);
        }
        
        // The flex-field tab is only added when initialize returns a panel. A null result leaves
        // the tab out.
        if (hasFlexFields){
			JPanel p = jFlexComp.initialize();
			if (p != null){
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(p, java.awt.BorderLayout.NORTH);
				tabbedPane.addTab(res.getString("titleFlexFields"), panel);
			}
        }
 		setLayout(new BorderLayout());
		JPanel panelDummy = new JPanel();
		panelDummy.setLayout(new BorderLayout());

        // WEST keeps the header at its preferred width instead of stretching across the form.
        panelDummy.add(panelHeader, BorderLayout.WEST);        
		add(panelDummy, BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.CENTER);
    }
    
    /**
     * The special tab appears if any listed module or setting is active. The min/max setting
     * counts only at exactly 1, and the wash count only when positive.
     */
    protected boolean showSpecialTab(){
    	return minMaxQtyToDeliverSetting == 1 || hasMisInterface || hasINTRASTAT || hasBudgetBenchmark || hasMicross || hasLOADOPTIMIZER || hasAMTSort ||  hasBATCHJOB 
    	|| isCustomerBNL || useApparelInterface || hasModuleSortingSystem || hasModuleBKLINTERNET || noOfWashesNoCheckpoint > 0;
    }
    
    protected boolean showRemarkTab(){
    	return bShowRemark;
    }
    
    protected boolean showRemarkForWebTab(){
    	return bShowRemarkForWeb;
    }

    
    protected void jbInitHeader()
    {
    	panelHeader =  new ABSGridBagPanel();

        // The header uses only rows 1 and 2. The EAN row is added at row 2 beside the description
        // by the pre-increment below.
        int idx = 1;
        panelHeader.addComponent(lblCode, idx, 1);
        panelHeader.addComponent(srfProduct, idx, 2);
        panelHeader.addAnchoredComponent(cbActive, idx, 3, GridBagConstraints.EAST);
        // Blank, non-focusable text field used only to reserve width in column 3 of the second
        // row.
        JTextField dumJTextField = new JTextField("             ");
        dumJTextField.setBorder(null);
        dumJTextField.setRequestFocusEnabled(false);
        panelHeader.addComponent(dumJTextField, idx+1, 3);        
        
        panelHeader.addComponent(lblDescription, idx+1, 1);
        panelHeader.addComponent(txtDescription, idx+1, 2, 2, 1);
        // Spacer label that widens column 3 on the first row, pushing the legacy-code fields to
        // the right.
        panelHeader.addComponent(new JLabel("                                              "), idx, 3);        
        
        panelHeader.addFilledComponent(lblLegacyCode, idx, 4, GridBagConstraints.EAST);
        panelHeader.addFilledComponent(txtLegacyCode, idx, 5, GridBagConstraints.EAST);
        
        if (hasEdiFakt){
            panelHeader.addComponent(lblEANNumber, ++idx, 4);
            
            // With ERP product integration the EAN is read-only and shown alone in one long field.
            // Otherwise the ILN, EAN and check digit sit side by side in columns 5 to 7.
            if(erpProductIntegration != 0){
            	dfEANNumber.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            	dfEANNumber.setEditable(false);
            	dfEANNumber.setEnabled(false);
            	panelHeader.addComponent(dfEANNumber, idx, 5);
            	
            }else{
            	 panelHeader.addComponent(txtILNNumber, idx, 5);
            	 panelHeader.addComponent(dfEANNumber, idx, 6);
            	 panelHeader.addComponent(dfCheckDigit, idx, 7);
            }
           
        }

    }
    
    protected void jbInitGeneral()
    {
        panelGeneral = new MyPanel();
        int idx = 1;
        // idx++ after each finished row moves the next components to a new grid row. Calls that
        // pass idx without ++ stay on the same row.
        panelGeneral.addFilledComponent(lblGeneralTitle, idx++, 1, 8,1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(lblLongDescription, idx, 1);
        panelGeneral.addFilledComponent(txtLongDescription, idx++, 2, 8, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(lblShortDescription, idx, 1);
        panelGeneral.addComponent(txtShortDescription, idx, 2);
        panelGeneral.addComponent(lblRegistrationUnit, idx, 3);
        panelGeneral.addFilledComponent(cmbRegistrationUnit, idx, 4, 1,1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(lblMerchandiseType, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(cmbMerchandiseType, idx++, 6, 3, 1, GridBagConstraints.HORIZONTAL);

        panelGeneral.addComponent(lblProductGroup, idx, 1);
        panelGeneral.addFilledComponent(cmbProductGroup, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);        
        panelGeneral.addComponent(lblWeighingCategory, idx, 5);
        // The parent-product field and the weighing-category combo are both placed at the same
        // cell (row, column 6, span 3).
        panelGeneral.addFilledComponent(txtParentProduct, idx, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(cmbWeighingCategory, idx++, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addFilledComponent(lblSpecification, idx, 1, 4, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(lblBilling, idx++, 5, 4, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(lblColor, idx, 1);
        panelGeneral.addFilledComponent(cmbColor, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addFilledComponent(cbAutoReplacement, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addComponent(txtAutoReplacement, idx, 6);
        panelGeneral.addAnchoredComponent(new JLabel("%"), idx++, 7,GridBagConstraints.WEST);
        
        panelGeneral.addComponent(lblFabric, idx, 1);
        panelGeneral.addFilledComponent(cmbFabric, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addFilledComponent(lblMinTurnAround, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(txtMinTurnAround, idx, 6);
        panelGeneral.addAnchoredComponent(new JLabel("%"), idx++, 7,GridBagConstraints.WEST);
        
        panelGeneral.addComponent(lblWashingProcess, idx, 1);
        panelGeneral.addFilledComponent(cmbWashingProcess, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addComponent(lblProductRanking, idx, 5); 
        panelGeneral.addFilledComponent(cmbProductRanking, idx, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        
        // The invoice-adjustment box takes an extra row of its own only when settlement is active.
        // Otherwise the emblem row follows the ranking row directly.
        if(settlementActive){
        	++idx;
        	panelGeneral.addFilledComponent(cbInvoiceAdjustment, idx, 6,3, 1,GridBagConstraints.HORIZONTAL);
        }
        idx++;
        panelGeneral.addFilledComponent(lblEmblemSpecification, idx, 1,1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(txtEmblemSpecification, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        panelGeneral.addFilledComponent(lblTaxGroup, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(cmbTaxGroup, idx++, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        
        if(useInvoiceColumn){
	        panelGeneral.addFilledComponent(lblInvoiceColumn, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
	        panelGeneral.addFilledComponent(cmbInvoiceColumn, idx++, 6, 3, 1, GridBagConstraints.HORIZONTAL);
        }else{
        	// Keeps a blank row when the invoice column is not used, so the tab pane below starts
        	// at the same row in both cases.
        	idx++;	//no invoice column
        }
        
    	tabbedPaneInGeneral = new JTabbedPane ();
        tabbedPaneInGeneral.addTab(res.getString("tabFinishing_Methods"), finishingMethodTable);
    	tabbedPaneInGeneral.addTab(res.getString("tabCatalogue"), productCatalogTable);
    	// The washing-process tab is only offered with the module; the other two tabs are always
    	// present.
    	if (hasModulePWBBASIS){
    		tabbedPaneInGeneral.addTab(res.getString("tabWashingProcesses"), washingProcessTable);
	}
    	// Spans all 8 columns and 2 rows and fills both directions, so the tables take the
    	// remaining space of the general tab.
    	panelGeneral.addFilledComponent(tabbedPaneInGeneral, idx, 1, 8, 2, GridBagConstraints.BOTH);
    }
    protected void jbInitLogistics()
    {        
        panelLogistics = new ABSGridBagPanel();        
        int idx = 1;
        // The washroom layout uses columns up to 9 (fields starting at column 6 span 4), so the
        // full-width headings must span 10 columns instead of 8.
        int nrCols = hasWashRoom ? 10 : 8;
        panelLogistics.addFilledComponent(lblLogistics, idx, 1, nrCols, 1, GridBagConstraints.HORIZONTAL);
        
        idx++;
        panelLogistics.addComponent(lblPackSequence, idx, 1);

        panelLogistics.addComponent(spPackSequence, idx, 2);
        panelLogistics.addComponent(lblVolumeUnits, idx, 3);
        panelLogistics.addAnchoredComponent(spVolumeUnits, idx, 4,GridBagConstraints.EAST);        
        // Only values 0 and 1 add a control in columns 5 and 6. Any other value leaves that part
        // of the row empty.
        if(useTreatmentCheck == 0){	        
	        panelLogistics.addComponent(cbMaxWashes, idx, 5);
	        panelLogistics.addComponent(spMaxWashes, idx, 6);
        }else if(useTreatmentCheck == 1){
	        panelLogistics.addComponent(cbTreatmentCheckScheme, idx, 5);
	        panelLogistics.addFilledComponent(cmbTreatmentCheckScheme, idx, 6, 4, 1,GridBagConstraints.HORIZONTAL);
        }
        idx++;
        panelLogistics.addComponent(lblExchangeMethod, idx, 1);
        panelLogistics.addFilledComponent(cmbExchangeMethod, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        panelLogistics.addComponent(cbRecordPassiveStock, idx, 5, 3, 1);
        idx++;
        panelLogistics.addComponent(lblSoilCountMethod, idx, 1);
        panelLogistics.addFilledComponent(cmbSoilCountMethod, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        panelLogistics.addComponent(cbOccupancyRelated, idx, 5, 3, 1);
        
        idx++;
        panelLogistics.addComponent(lblFinishingCode, idx, 1);
        panelLogistics.addFilledComponent(cmbFinishingCode, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        // With the loss check box present, the unique-pool box shrinks to one column so both fit
        // in columns 5 to 7.
        if (useLossForPool){
        	panelLogistics.addComponent(cbUniquePoolAllowed, idx, 5, 1, 1);
        	panelLogistics.addComponent(cbChargeLoss, idx, 6, 2, 1);
        } else{
        	panelLogistics.addComponent(cbUniquePoolAllowed, idx, 5, 3, 1);
        }
        idx++;
        panelLogistics.addComponent(lblPutUpType, idx, 1);
        panelLogistics.addFilledComponent(cmbPutUpType, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        // Both optional rows use columns 5 to 7 only and advance idx themselves. When neither
        // applies, the pre-wash controls share the put-up-type row.
        if (useMatStorage){
        	panelLogistics.addComponent(cbStoreInActiveStockLocation, idx, 5, 3, 1);
            idx++;
        }
    if(hasRouteAssistant) {
    	panelLogistics.addComponent(cbConfirmProductOnPda, idx, 5, 3, 1);
        idx++;
    }
    // Runs whether or not the two optional rows above were added, so the pre-wash row always lands
    // directly under the last row actually used.
    panelLogistics.addComponent(cbAllowPreWash, idx, 5, 1, 1);  
    panelLogistics.addComponent(btnGroupAllowPreWash.getRBButton(1), idx, 6, 1, 1);
    panelLogistics.addComponent(btnGroupAllowPreWash.getRBButton(2), idx, 7, 1, 1);
    ++idx;
        
        lblMountingOrderCharacteristics  = new JABSFaddingLabel(res.getString("lblMountingOrder"), UIManager.getFont("FaddingLabel.font"));
        lblQualityGradeCharacteristics  = new JABSFaddingLabel(res.getString("lblQualityGrade"), UIManager.getFont("FaddingLabel.font"));
        
        
        // The quality-grade heading spans from column 5 to the last column, so it covers 5 columns
        // (5 to 9) with the washroom block and 3 columns (5 to 7) without it.
        panelLogistics.addFilledComponent(lblQualityGradeCharacteristics, idx, 5, nrCols - 5, 1, GridBagConstraints.HORIZONTAL);
        // Default start row for the return-grade line, directly below the quality-grade heading.
        // The washroom branch overrides it.
        int lineQualityGrade = idx + 1;
        // Fixed row where the stockroom section starts when no washroom block is shown. Unlike
        // idx, this value does not follow the optional rows above.
        int lineAll = 11;
               
        if (hasWashRoom){
        	panelLogistics.addFilledComponent(lblMountingOrderCharacteristics, idx, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		
			idx++;
			panelLogistics.addComponent(cbMountingProduct, idx, 1, 2, 1);
			panelLogistics.addComponent(cbShowOnDismountingOrder, idx, 3, 2, 1);
			panelLogistics.addComponent(cbUseGradeCategoryDefect, idx++, 5, 3, 1);
			
			panelLogistics.addComponent(cbShowOnPicklistRsc, idx, 1, 2, 1);
			panelLogistics.addComponent(cbShowOnMountingOrder, idx++, 3, 2, 1);
			
			panelLogistics.addComponent(lblPackingNoteDeliverFrom, idx, 1, 1, 1);
			panelLogistics.addFilledComponent(cmbPackingNoteDeliverFrom, idx++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			panelLogistics.addComponent(lblMountingDeliverFrom, idx, 1, 1, 1);
			panelLogistics.addFilledComponent(cmbMountingDeliverFrom, idx++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			panelLogistics.addComponent(lblSalesNoteDeliverFrom, idx, 1, 1, 1);
			panelLogistics.addFilledComponent(cmbSalesNoteDeliverFrom, idx++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			
			panelLogistics.addComponent(lblFirstDelivery, idx, 1, 3, 1);			
			panelLogistics.addComponent(spFirstDelivery, idx, 3, 1, 1);			
			panelLogistics.addComponent(lblPercent, idx++, 4, 1, 1);
			
			// Sales and mounting grades use fixed rows 10 and 11 rather than idx. They sit in
			// columns 5 and up, beside the washroom rows in columns 1 to 4.
			panelLogistics.addComponent(lblDefaultSalesGrade, 10, 5);
	        panelLogistics.addFilledComponent(cmbSalesGrade, 10, 6, 4, 1, GridBagConstraints.HORIZONTAL);
	        
	        panelLogistics.addComponent(lblDefaultMountingGrade, 11, 5);
	        panelLogistics.addFilledComponent(cmbMountingGrade, 11, 6, 4, 1, GridBagConstraints.HORIZONTAL);
	        
	        // Moves the return-grade and stockroom lines below the fixed rows 10 and 11 used just
	        // above. Changing those rows means changing these two values too.
	        lineQualityGrade = 12;
	        lineAll = 13;
		}
		
		panelLogistics.addFilledComponent(lblPurchasingCharacteristics, idx++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		
		panelLogistics.addComponent(lblMRPCode, idx, 1);              
        panelLogistics.addFilledComponent(cmbMRPCode, idx++, 2, 3, 1,GridBagConstraints.HORIZONTAL);        
		  
        // Placed on the right-hand column group by its own row counter, independent of idx, which
        // keeps advancing the left-hand purchasing rows.
        panelLogistics.addComponent(lblDefaultReturnGrade, lineQualityGrade, 5);
        panelLogistics.addFilledComponent(cmbQualityGrade, lineQualityGrade++, 6, 4, 1, GridBagConstraints.HORIZONTAL);
        
        panelLogistics.addComponent(lblSupplier, idx, 1);
        panelLogistics.addFilledComponent(cmbSupplier, idx++, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        if(hasCentralStock){
			//add Stockroom section
	        panelLogistics.addFilledComponent(lblStockroom, lineAll++, 5, 3, 1, GridBagConstraints.HORIZONTAL);
	        panelLogistics.addComponent(cbStockroom, lineAll++, 5);
	        
	        panelLogistics.addComponent(cmbStockroom, lineAll, 5);
	        panelLogistics.addComponent(cbFixedStockroom, lineAll++, 6);
		}
    }
}
