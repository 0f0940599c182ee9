package obvatia.forms.product;
import obvatia.bl.product.WashingProcess;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.models.product.ProductTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class JProduct extends JABSPresentationObject {
	
	
	transient ABSResourceBundle res;
			
	private WashingProcessComboBox cmbWashingProcess;
	private JLabel lblExchangeMethod;
	private JABSOptionsComboBox cmbExchangeMethod;
	private JLabel lblSoilCountMethod;
	private JABSOptionsComboBox cmbSoilCountMethod;
	private JLabel lblFinishingCode;
	private FinishingCodeComboBox cmbFinishingCode;
	private JLabel lblFulfillmentGroup;
	private JABSNumberTextField txtFulfillmentGroup;
	private JABSCheckBox cbUniquePoolAllowed;
	private JABSCheckBox cbChargeLoss; 
	private JABSFaddingLabel lblLogistics;
	private JLabel lblPackSequence;
	private JABSSpinField spPackSequence;
	private JLabel lblPackAmount;
	private JABSSpinField spPackAmount;
	private JLabel lblVolumeUnits;
	private JABSSpinField spVolumeUnits;
	private JABSCheckBox cbOccupancyRelated;
	private JABSCheckBox cbRecordPassiveStock;
	private JABSCheckBox cbMaxWashes;
	private JABSSpinField spMaxWashes;
	private JLabel lblPutUpType;
	private JABSOptionsComboBox cmbPutUpType;
	private JABSCheckBox cbStoreInActiveStockLocation;
	private JABSCheckBox cbConfirmProductOnPda;	
	private JABSCheckBox cbAllowPreWash;
	private ABSRBBtnGroup btnGroupAllowPreWash;
	private ProductFinishingMethodTable finishingMethodTable;
	private ProductWashingProcessTable washingProcessTable;
	private transient MyCBListener cbListener;
	private transient MyItemListener myItemListener;
	
	
	
	boolean useMatStorage;
	boolean hasBDE;
	
	
	private JABSCheckBox cbMountingProduct;
	private JABSCheckBox cbShowOnMountingOrder;
	private JABSCheckBox cbShowOnDismountingOrder;
	private JABSCheckBox cbShowOnPicklistRsc;
	private JABSCheckBox cbUseGradeCategoryDefect;
	private JLabel lblDefaultReturnGrade;
	QualityGradeComboBox cmbQualityGrade;
	protected boolean hasWashRoom;
	private JLabel lblFirstDelivery;
	private JLabel lblDefaultSalesGrade;
	private JLabel lblDefaultMountingGrade;
	private JLabel lblPercent;
	private JABSSpinField spFirstDelivery;
	private QualityGradeComboBox cmbSalesGrade;
	private QualityGradeComboBox cmbMountingGrade;
	
	private JLabel lblPackingNoteDeliverFrom;
	private JABSOptionsComboBox cmbPackingNoteDeliverFrom;
	private JLabel lblMountingDeliverFrom;
	private JABSOptionsComboBox cmbMountingDeliverFrom;
	private JLabel lblSalesNoteDeliverFrom;
	private JABSOptionsComboBox cmbSalesNoteDeliverFrom;
	
	private JLabel lblRemark;
	private JABSTextArea txtRemark;
	private JABSFaddingLabel lblAdditionalInfo;
	private JABSCheckBox cbDocument;
	private JABSStringTextField txtDocumentName;
	private String documentPath;
	private ABSFileChooserButton btnChooseDocument;
	private JABSOpenButton btnOpenDocument;
	
	private JLabel lblRemarkForWeb;
	private JABSTextArea txtRemarkForWeb;
	
	private TreatmentCheckComboBox cmbTreatmentCheckScheme;	
	private JABSCheckBox cbTreatmentCheckScheme;
	
	private ProductCatalogueTable productCatalogTable;
	
	
	
	private class MyFocusAdapterChooserBtn extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			// Focus on the chooser button opens the file search at once; focus on the text field
			// only marks the form as changed.
			if(e.getSource()!=txtDocumentName)
				findDocument(true);
			
			setSomethingChanged(true);
		}
	}	
	
	/**
	 * Option values 1 (default) and 2 (fixed) are also the keys used by getRBButton on the group.
	 */
	private class RBAllowPreWash extends ABSRBBtnGroupModel{
		
		public RBAllowPreWash(){
			super();
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0]=1;
			optionText[0]=res.getString("rbAllowPreWashDefault");
			optionValues[1]=2;
			optionText[1]=res.getString("rbAllowPreWashFixed");
		}
		
	}
	
	private class DeliverFromGroupModel extends ABSRBBtnGroupModel {
		public DeliverFromGroupModel() {
			super();
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0]=0;
			optionText[0]=res.getString("rbDeliverFrom_ActiveStock");
			optionValues[1]=1;
			optionText[1]=res.getString("rbDeliverFrom_PassiveStock");
		}
	}
	
		
	private void initializeRemark(){
		
		// Desc"Bemerkung"
		lblRemark = new JLabel();
		lblRemark.setText(res.getString("lblRemark"));
		
		// Text field for remark
		txtRemark = new JABSTextArea(50, 50);
		// Both remark fields take up to 5000 characters and may be left empty.
		txtRemark.setNoOfChars(5000);
		txtRemark.setNotNull(false);
		txtRemark.setEnabled(true);
		txtRemark.setPreferredSize(new Dimension(275, 80));
		
		
		lblAdditionalInfo = new JABSFaddingLabel();
		lblAdditionalInfo.setText(res.getString("lblAdditionalInfo_Text"));
		
		cbDocument = new JABSCheckBox();
		cbDocument.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Clearing the document box also empties the file name, so no stale path is saved,
				// and hides the choose and open buttons.
				txtDocumentName.setEnabled(cbDocument.isSelected());
				if(!cbDocument.isSelected()){
					txtDocumentName.setText("");
				}
				btnChooseDocument.setVisible(cbDocument.isSelected());
				btnOpenDocument.setVisible(cbDocument.isSelected());
				
				setSomethingChanged(true);
			}
		});
		
		
		txtDocumentName = new JABSStringTextField();
		txtDocumentName.setEnabled(false);
		txtDocumentName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtDocumentName.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				setSomethingChanged(true);
			}
		});
		
		btnChooseDocument=new ABSFileChooserButton(){
			public void actionPerformed(ActionEvent e) {
				if(findDocument(true)){
					setSomethingChanged(true);
				}
			}
		};
		
		btnChooseDocument.setTitle(res.getString("btnChooseSizeChart_Title"));
		
		MyFocusAdapterChooserBtn faBtn = new MyFocusAdapterChooserBtn();
		// The chooser starts at documentPath as it stands when this method runs; it is not updated
		// later here.
		btnChooseDocument.setStartedLocation(documentPath);
		// The chooser writes the picked file into txtDocumentName, and the open button reads its
		// file from that same field.
		btnChooseDocument.setSyncronizeTextField(txtDocumentName);
		btnChooseDocument.setNoFilter();
		btnChooseDocument.addFocusListener(faBtn);
		btnChooseDocument.setPreferredSize(new Dimension(20, 20));
		
		btnOpenDocument = new JABSOpenButton();
		btnOpenDocument.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif")); //$NON-NLS-1$
		btnOpenDocument.setTextFieldForFile(txtDocumentName);
		btnOpenDocument.setPreferredSize(new Dimension(20, 20));
		btnOpenDocument.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSomethingChanged(true);
			}
		});
	}
	
	
	private void initializeRemarkForWeb() {
		
		// Desc"Bemerkung f√ºr Web Bestellung"
		lblRemarkForWeb = new JLabel();
		lblRemarkForWeb.setText(res.getString("lblRemarkForWeb"));
		
		// Text field for remark
		txtRemarkForWeb = new JABSTextArea(50, 50);
		txtRemarkForWeb.setNoOfChars(5000);
		txtRemarkForWeb.setNotNull(false);
		txtRemarkForWeb.setEnabled(true);
		txtRemarkForWeb.setPreferredSize(new Dimension(275, 80));		
	}
	
	
	protected void initializeFinishingMethod() {
		
		finishingMethodTable = new ProductFinishingMethodTable(this);
		finishingMethodTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
	}
	
	
	protected void initializeProductCatalog() {
		
		
		productCatalogTable = new ProductCatalogueTable(this);
		productCatalogTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
	}
	
	
	protected void initializeWashingProcess() {
		
		washingProcessTable = new ProductWashingProcessTable(this);
		washingProcessTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
	}
	
	/**
	 * Returns null when no washing process is selected; the cast assumes the combo holds only
	 * WashingProcess items.
	 */
	public WashingProcess getDefaultWashingProcess() {
		
		return (WashingProcess) cmbWashingProcess.getSelectedItem();
	}
	
	private boolean hasCentralStock=false;
	private JABSFaddingLabel lblStockroom;
	private JABSCheckBox cbStockroom;
	private JABSCheckBox cbFixedStockroom;
	private StockRoomComboBox cmbStockroom;
	private JLabel lblStockroomDefault;
	
	protected void initializeLogistics() {
		
		lblLogistics = new JABSFaddingLabel(res.getString("titleLogistics"),UIManager.getFont("FaddingLabel.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Desc "Packlistennummer"
		lblPackSequence = new JLabel();
		lblPackSequence.setText(res.getString("lblPackSequence_Text")); //$NON-NLS-1$
		//Spinner Ast Area/Box 
		spPackSequence = new JABSSpinField();
		spPackSequence.setNotNull(true);
		// Pack sequence allows 0 to 999999, while pack amount below must be at least 1, with at
		// most 999 per box.
		spPackSequence.setMinMaxValues(0, 999999);
		lblPackSequence.setLabelFor(spPackSequence);
		spPackSequence.setLabel(lblPackSequence.getName());
		spPackSequence.setLabel(res.getString("lblPackSequence_Text"));
		
		//Desc "Anzahl Art/Kasten"
		lblPackAmount = new JLabel();
		lblPackAmount.setText(res.getString("lblPackAmount_Text")); //$NON-NLS-1$
		//Spinner Packs 
		spPackAmount = new JABSSpinField();
		spPackAmount.setNotNull(true);
		spPackAmount.setMinMaxValues(1, 999);
		lblPackAmount.setLabelFor(spPackAmount);
		spPackAmount.setLabel(lblPackAmount.getName());
		spPackAmount.setLabel(res.getString("lblPackAmount_Text")); //$NON-NLS-1$
		
		// check box max Washes
		cbMaxWashes = new JABSCheckBox(res.getString("cbMaxWashes")); //$NON-NLS-1$
		cbMaxWashes.addItemListener(myItemListener);
		
		//spinner for max washes
		spMaxWashes = new JABSSpinField();
		// Max washes has no not-null flag, so it may be blank when cbMaxWashes is cleared;
		// myItemListener handles the link between them.
		spMaxWashes.setMinMaxValues(0,999);
		spMaxWashes.setLabel(res.getString("cbMaxWashes"));
		
		//cbTreatmentCkeck
		cbTreatmentCheckScheme = new JABSCheckBox(res.getString("lblTreatmentCheckScheme"));
		cbTreatmentCheckScheme.addItemListener(myItemListener);
		cmbTreatmentCheckScheme = TreatmentCheckComboBox.createComboBox();
		
		
		lblExchangeMethod = new JLabel();
		lblExchangeMethod.setText(res.getString("cmbExchangeMethod"));
		// The exchange method, soil count and put-up type combos are built from ProductTableModel
		// option models, so their values match what that model stores.
		cmbExchangeMethod = ProductTableModel.createExchangeMethodRBGroupModel().createComboBox();
		cmbExchangeMethod.setNotNull(true);
		lblExchangeMethod.setLabelFor(cmbExchangeMethod);
		
		lblSoilCountMethod = new JLabel();
		lblSoilCountMethod.setText(res.getString("cmbSoilCountMethod")); //$NON-NLS-1$
		cmbSoilCountMethod = ProductTableModel.createProductSoilCountedRBGroupModel().createComboBox();
		lblSoilCountMethod.setLabelFor(cmbSoilCountMethod);
		cmbSoilCountMethod.setNotNull(true);
		
	
		
		lblFinishingCode = new JLabel();
		lblFinishingCode.setText(res.getString("lblFinishingCode"));
		cmbFinishingCode=FinishingCodeComboBox.createComboBox();
		cmbFinishingCode.refresh(true); 
		cmbFinishingCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblFinishingCode.setLabelFor(cmbFinishingCode);
		
		lblFulfillmentGroup = new JLabel();
		lblFulfillmentGroup.setText(res.getString("lblFulfillmentGroup"));
		txtFulfillmentGroup = new JABSNumberTextField();
		// Fulfillment group takes only positive numbers and may be left empty, since no not-null
		// flag is set.
		txtFulfillmentGroup.setPositive(true);
		txtFulfillmentGroup.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblFulfillmentGroup.setLabelFor(txtFulfillmentGroup);
		
		// Desc "Usage Related to"
		cbOccupancyRelated= new JABSCheckBox(res.getString("cbUsage_Related_to")); //$NON-NLS-1$
		
		// Desc "Record Passive Stock"
		cbRecordPassiveStock= new JABSCheckBox(res.getString("cbRecord_Passive_Stock")); //$NON-NLS-1$
		cbRecordPassiveStock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Passive-stock recording excludes mounting and picklist use; the null checks
				// cover clicks that come before those boxes are built further down.
				if(cbMountingProduct != null)
					cbMountingProduct.setEnabled(!cbRecordPassiveStock.isSelected());
				if(cbShowOnPicklistRsc != null)
					cbShowOnPicklistRsc.setEnabled(!cbRecordPassiveStock.isSelected());
			}
		});
		

		
		cbUniquePoolAllowed = new JABSCheckBox(res.getString("cbUniquePoolAllowed")); //$NON-NLS-1$
		cbUniquePoolAllowed.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				// The charge-loss check box only makes sense for unique-pool products, so it
				// follows that box and stays locked in inquiry mode.
				cbChargeLoss.setEnabled(  
						((JABSCheckBox)e.getSource()).isSelected() && !isInquiryMode());
				// The provision group controls exist only when hasBDE was true in initializeSizes,
				// hence the null checks; they also need hasBDE, unique pool and edit mode
				// together.
				if(lblDefaultProvisionGroup!=null) lblDefaultProvisionGroup.setEnabled(  
						((JABSCheckBox)e.getSource()).isSelected() && hasBDE && !isInquiryMode());
				if(cmbDefaultProvisionGroup!=null) cmbDefaultProvisionGroup.setEnabled(  
						((JABSCheckBox)e.getSource()).isSelected() && hasBDE && !isInquiryMode() );
			}
			
		});
		
		cbChargeLoss= new JABSCheckBox(res.getString("cbChargeLoss")); //$NON-NLS-1$
		// Sets the first enabled state to match cbUniquePoolAllowed, since the listener above only
		// runs on a later click.
		cbChargeLoss.setEnabled( cbUniquePoolAllowed.isSelected() && !isInquiryMode());
		
		//cmbPutUpType
		lblPutUpType = new JLabel();
		lblPutUpType.setText(res.getString("cmbPutUpType"));
		cmbPutUpType = ProductTableModel.createPutUpTypeRBGroupModel().createComboBox();
		// Option value 4 of the put-up type list is hidden unless material storage is in use;
		// useMatStorage must be set before this method runs, because the check is made only once
		// here.
		if(!useMatStorage)
			cmbPutUpType.setOptionVisible(4, false);
		cmbPutUpType.setNotNull(true);
		lblPutUpType.setLabelFor(cmbPutUpType);
		
		//cbStoreInActiveLocation
		cbStoreInActiveStockLocation= new JABSCheckBox(res.getString("cbStoreInActiveStockLocation")); //$NON-NLS-1$
		
		
		//cbConfirmProductPda
		cbConfirmProductOnPda=new JABSCheckBox(res.getString("cbConfirmProductOnPda"));	 //$NON-NLS-1$
		
		//cbMountingProduct
		cbMountingProduct =  new JABSCheckBox(res.getString("lblMountingOrder")); //$NON-NLS-1$
		
		//cbShowOnMountingOrder
		cbShowOnMountingOrder =  new JABSCheckBox(res.getString("showOnMountingOrder")); //$NON-NLS-1$
		
		//cbShowOnDismountingOrder
		cbShowOnDismountingOrder =  new JABSCheckBox(res.getString("showOnDismountingOrder")); //$NON-NLS-1$
		
		//cbShowOnPicklistRsc
		cbShowOnPicklistRsc =  new JABSCheckBox(res.getString("showOnPicklistRsc")); //$NON-NLS-1$
		
		cbUseGradeCategoryDefect = new JABSCheckBox(res.getString("lblUseGrade"));
		cbUseGradeCategoryDefect.addItemListener(cbListener);
		

		// cbListener must already be set when this method runs; a null listener here would leave
		// these boxes without change handling.
		cbShowOnPicklistRsc.addItemListener(cbListener);
		cbUniquePoolAllowed.addItemListener(cbListener);

		lblDefaultReturnGrade = new JLabel();
		lblDefaultReturnGrade.setText(res.getString("lblDefaultReturnGrade")); //$NON-NLS-1$
		cmbQualityGrade = QualityGradeComboBox.createComboBox();
		lblDefaultReturnGrade.setLabelFor(cmbQualityGrade);
		cmbQualityGrade.setNotNull(false);
			
		
		// The wash-room boxes are always built but shown only with a wash room; the first-delivery
		// and grade widgets below are built only then, so they stay null otherwise and callers
		// must check for null.
		cbMountingProduct.setVisible(hasWashRoom);
		cbShowOnMountingOrder.setVisible(hasWashRoom);
		cbShowOnDismountingOrder.setVisible(hasWashRoom);
		cbShowOnPicklistRsc.setVisible(hasWashRoom);
		cbUseGradeCategoryDefect.setVisible(hasWashRoom);
		
		if(hasWashRoom){
			
			lblFirstDelivery = new JLabel();
			lblFirstDelivery.setText(res.getString("lblMountedDelivery"));
			spFirstDelivery = new JABSSpinField();
			spFirstDelivery.setNotNull(true);
			// First delivery is a percentage from 1 to 100 and starts at 100, shown with the "%"
			// label.
			spFirstDelivery.setMinMaxValues(1, 100);
			spFirstDelivery.setIntValue(100);
			lblFirstDelivery.setLabelFor(spFirstDelivery);
			// The first setLabel call is replaced at once by the resource text on the next line;
			// the same happens for the other spin fields.
			spFirstDelivery.setLabel(lblPackSequence.getName());
			spFirstDelivery.setLabel(res.getString("lblMountedDelivery"));

			lblDefaultSalesGrade = new JLabel();
			lblDefaultSalesGrade.setText(res.getString("lblDefaultSalesGrade"));
			cmbSalesGrade = QualityGradeComboBox.createComboBox();

			lblDefaultMountingGrade = new JLabel();
			lblDefaultMountingGrade.setText(res.getString("lblDefaultMountingGrade"));		
			
			lblPercent = new JLabel();
			lblPercent.setText("%");
			
			cmbMountingGrade = QualityGradeComboBox.createComboBox();
		}
		
		lblPackingNoteDeliverFrom = new JLabel();
		lblPackingNoteDeliverFrom.setText(res.getString("lblPackingNoteDeliverFrom"));	
		// Each deliver-from combo gets its own model with values 0 (active stock) and 1 (passive
		// stock).
		cmbPackingNoteDeliverFrom = (new DeliverFromGroupModel()).createComboBox();
			
		lblMountingDeliverFrom = new JLabel();
		lblMountingDeliverFrom.setText(res.getString("lblMountingDeliverFrom"));	
		cmbMountingDeliverFrom = (new DeliverFromGroupModel()).createComboBox();
		
		lblSalesNoteDeliverFrom = new JLabel();
		lblSalesNoteDeliverFrom.setText(res.getString("lblSalesNoteDeliverFrom"));	
		cmbSalesNoteDeliverFrom = (new DeliverFromGroupModel()).createComboBox();
		

		
		// Reset before the server check so that a failed lookup counts as having no central stock;
		// the error is only logged and the form still opens.
		hasCentralStock=false;		
		try {
			// The module check uses the plant of the current business unit, so the stockroom
			// widgets below exist only for plants with CENTRALSTOCK; otherwise all of them stay
			// null.
			hasCentralStock=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK"); //$NON-NLS-1$
		} catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e,e.getMessage());
		}
		
		if (hasCentralStock) {
			
			lblStockroom = new JABSFaddingLabel();
			lblStockroom.setText(res.getString("lblDefStockroom_Text"));
			
			cbStockroom = new JABSCheckBox();
			cbStockroom.setText(res.getString("cbDefStockroom_Text"));
			cbStockroom.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					// Turning the default stockroom on or off enables the label, the "fixed" flag
					// and the combo box together.
					lblStockroomDefault.setEnabled(cbStockroom.isSelected());
					cbFixedStockroom.setEnabled(cbStockroom.isSelected());
					cmbStockroom.setEnabled(cbStockroom.isSelected());
					
				}
			});
			
					
			cmbStockroom = StockRoomComboBox.createComboBox();
			cmbStockroom.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					// The "fixed" flag is set only while a stockroom is chosen; clearing the combo
					// box also clears the flag.
					cbFixedStockroom.setSelected(cmbStockroom.getSelectedCodeable()!=null);
					
				}
			});
			cmbStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			
			lblStockroomDefault = new JLabel();
			lblStockroomDefault.setText(res.getString("lblDefStockroom_Text"));
			lblStockroomDefault.setLabelFor(cmbStockroom);
			
			cbFixedStockroom = new JABSCheckBox();
			cbFixedStockroom.setText(res.getString("lblFixed_Text"));
			
	
		}
		
		cbAllowPreWash=new JABSCheckBox(res.getString("cbAllowPreWash"));
		cbAllowPreWash.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Button keys 1 and 2 match the option values set in RBAllowPreWash, not array
				// indexes; both radio buttons follow the check box and stay disabled in inquiry
				// mode.
				btnGroupAllowPreWash.getRBButton(1).setEnabled(cbAllowPreWash.isSelected() && !isInquiryMode());
				btnGroupAllowPreWash.getRBButton(2).setEnabled(cbAllowPreWash.isSelected() && !isInquiryMode());
			}
		});
		
		// The button group is built after the listener above is attached, so a click on
		// cbAllowPreWash before this line would fail; this method must finish before the form can
		// be used.
		btnGroupAllowPreWash = (new RBAllowPreWash()).createABSRBBtnGroup();
		
		// Only the "fixed" option (value 2) marks the form as changed when picked; picking the
		// default option alone does not call setSomethingChanged.
		btnGroupAllowPreWash.getRBButton(2).addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				setSomethingChanged(true);
			}
		});
	}

	protected void initializeSizes() {
				
		// Desc "Sizes"
		lblSizeTitle = new JABSFaddingLabel(res.getString("titleSize"),UIManager.getFont("FaddingLabel.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Desc "Size type combo"
		lblSizeType = new JLabel();
		lblSizeType.setText(res.getString("cmbSizeType_Text")); //$NON-NLS-1$
		cmbSizeType = SizeTypeComboBox.createComboBox();
		cmbSizeType.refresh(1);
		cmbSizeType.setNotNull(true);
		cmbSizeType.addActionListener(myActionListener);
		cmbSizeType.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
		lblSizeType.setLabelFor(cmbSizeType);
	
		cbAllowSpecialSize= new JABSCheckBox(res.getString("cbAllow_Special_Sizes")); //$NON-NLS-1$
		cbAllowAlternativeSizeReservation= new JABSCheckBox(res.getString("cbAllow_AlternativeSizeReservation")); //$NON-NLS-1$
		
		
		lblModificationGroup = new JLabel[3];
		cmbModificationGroup =  new ModificationGroupComboBox[3];
		// Builds three modification groups numbered 1 to 3 in their labels; none of them is
		// required.
		for(int i=0; i<cmbModificationGroup.length; i++) {
			lblModificationGroup[i] = new JLabel();
			lblModificationGroup[i].setText(res.getString("cmbModificationGroup_Text")+" "+String.valueOf(i+1)); //$NON-NLS-1$ //$NON-NLS-2$
			cmbModificationGroup[i] = ModificationGroupComboBox.createComboBox();
			cmbModificationGroup[i].refresh();
			cmbModificationGroup[i].setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			cmbModificationGroup[i].setNotNull(false);
			lblModificationGroup[i].setLabelFor(cmbModificationGroup[i]);
		}
		
		
		lblVolumeUnits = new JLabel();
		// With LEANLIFT the volume field is used as the maximum number per location, so its label
		// and validation text change while the 1 to 999 range stays the same.
		lblVolumeUnits.setText(hasLEANLIFT?res.getString("spMaxNumberPerLocation"):res.getString("lblVolumeUnits_Text")); //$NON-NLS-1$ //$NON-NLS-2$
		spVolumeUnits = new JABSSpinField();
		spVolumeUnits.setNotNull(true);
		spVolumeUnits.setMinMaxValues(1, 999);
		spVolumeUnits.setLabel(lblVolumeUnits.getName());
		lblVolumeUnits.setLabelFor(spVolumeUnits);
		spVolumeUnits.setLabel(hasLEANLIFT?res.getString("spMaxNumberPerLocation"):res.getString("lblVolumeUnits_Text")); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		//theoretical weight label
		lblTheoreticalWeight = new JLabel();
		lblTheoreticalWeight.setText(res.getString("lblTheoreticalWeight_Text")); //$NON-NLS-1$
	
		//theoretical weight field
		txtTheoreticalWeight = new JABSRealTextField(15,4);
		txtTheoreticalWeight.setPositive(true);
		txtTheoreticalWeight.setNotNull(true);
		lblTheoreticalWeight.setLabelFor(txtTheoreticalWeight);
		
		 //Size Table Model 
		sizeTable = new ProductSizeTable(this);
		sizeTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
		sizeTable.getTableModel().addTableModelListener(new MyTableModelListener());
		
		
		// The provision group widgets are built only with BDE and show active groups only; the
		// unique-pool listener relies on them being null otherwise.
		if(hasBDE) {
			lblDefaultProvisionGroup=new JLabel();
			lblDefaultProvisionGroup.setText(res.getString("cmbDefaultProvisionGroup_Text")); //$NON-NLS-1$			
			cmbDefaultProvisionGroup=ProvisionGroupComboBox.createComboBox();
			cmbDefaultProvisionGroup.refreshForActive();
			cmbDefaultProvisionGroup.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
			lblDefaultProvisionGroup.setLabelFor(cmbDefaultProvisionGroup);
		}
		
		
		// Square meters appear only for LST, with 8 digits and 3 decimals; the field stays null
		// otherwise.
		if(isLST){
			lblSquareMeters = new JLabel();
			lblSquareMeters.setText(res.getString("lblSquareMeters_Text")); //$NON-NLS-1$
			txtSquareMeters = new JABSRealTextField(8, 3);
			txtSquareMeters.setPositive(true);
			lblSquareMeters.setLabelFor(txtSquareMeters);
			
		}
		
	}
	
}
