package obvatia.forms.scan;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

@SuppressWarnings("serial")
public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener
{
	private transient ABSResourceBundle res ;
	JIDCodeLabel lblPrimaryID;
	public JIDCodeField txtPrimaryID;
	JABSFaddingLabel titleItemDetails ;
	JABSFaddingLabel titleModifications;
	JLabel lblProductSize;
	JABSRedisplayField txtProduct ;
	JABSRedisplayField txtSize ;
	JLabel lblSupplier ;
	JABSRedisplayField txtSupplier;
	JLabel lblCustomerU;
	JABSRedisplayCustomer txtCustomerU;
	JLabel lblWearerU;
	JABSRedisplayField txtWearerU;
	JLabel lblLastScanDate;
	JABSDateField txtLastScanDate ;
	JTextField txtCustomerOwned;
	JLabel lblAgeInWeeks;
	JABSRedisplayField txtAgeInWeeks ;
	JLabel lblNoWashes;
	JABSRedisplayField txtNoWashes ;
	JABSRedisplayField txtModification1 ;
	JABSRedisplayField txtModification2;
	JABSRedisplayField txtModification3 ;
	JLabel lblThereticalGrade1,lblThereticalGrade2 ;
	JABSRedisplayField txtQualityGrade1,txtQualityGrade2 ;
	JABSFaddingLabel titleReason;
	JABSFaddingLabel titleValue;
	JLabel lblReason ;
	JABSButton btnReason;
	ReasonCodeComboBox cmbReason ;
	JLabel lblResidualValue;
	JABSRealTextField txtResidualValue;
	JLabel lblCalculatedValue ;
	JABSRealTextField txtCalculatedValue ;
	JLabel lblAction ;
	ABSRBBtnGroup btnAction ;
	JABSFaddingLabel titleReturn ;
	JABSFaddingLabel titleRag ;
	ABSRBBtnGroup btnReturnToStock ;
	JLabel lblGrade ;
	JABSCheckBox cbRelatedToCustomer ;
	QualityGradeComboBox cmbStockGrade ;
	JLabel lblStockGrade;
	JLabel lblSize ;
	SizeDefinitionComboBox cmbSize ;
	JLabel lblWaist ;
	JABSComboBox cmbWaist;
	JLabel lblLength ;
	JABSComboBox cmbLength;
	JLabel lblRagReason ;
	JABSButton btnRagReason ;
	RagReasonComboBox cmbRagReason ;
	JABSCheckBox cbLinearDepreciation ;
	JABSOKButton btnReturn ;
	JABSCancelButton btnCancel ;
	JABSButton btnClearModifications;
	JABSButton btnWorkOrder;
	JLabel lblRowLocation ;
	JABSRedisplayField txtRow ;
	JABSRedisplayField txtLocation ;
	JABSRedisplayField txtArea ;
	RowLocationButton btnRowLocation ;
	ArrayList<UniqueIdConfiguration> allConfigurations ;
	UniqueItem uniqueitem ;
	JLabel lblReplacePrice ;
	JABSRealTextField txtReplacePrice ;
	JABSRedisplayField txtCurrency ;
	JLabel lblActualStock;
	JABSRedisplayField txtActualStock ;
	JLabel lblRoute ;
	JABSRedisplayField txtRoute;
	int iEditModifications ;
	
	private JABSRedisplayField txtCurrentGrade ;
	private JLabel lblCurrentGrade ;
	private JGenericScanPanel scanParentPanel ;
	private int settingRECEIVESTOCKROOMSELECTION;
	JLabel lblQtyOrdered ;
	JABSRedisplayField txtQtyOrdered;
	private int useStockRoomLocationArea;
	private boolean hasEasyCare;
	private boolean hasCustomerRagReason;
	private JLabel lblEasyCareResidualValueU;
	private OOSRestriction oosRestriction;
	private boolean isOutOfService = false;

	public static class ActionReturnToStockModel extends ABSRBBtnGroupModel
	{
		private ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res") ;
		public ActionReturnToStockModel()
		{
			// optionValues and optionText are parallel arrays. Index i of each describes the same
			// radio option.
			optionValues = new int[2] ;
			optionText = new String[2] ;
			optionValues[0] = 1 ;
			optionText[0] = res.getString("lblReturn_To_Stock") ;
			optionValues[1] = 2 ;
			optionText[1] = res.getString("lblRecord_as_Rag") ;
		}
	}
	
	public static class ActionModel extends ABSRBBtnGroupModel
	{
		private ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res") ;
		public ActionModel()
		{
			optionValues = new int[3] ;
			optionText = new String[3] ;
			optionValues[0] = 1 ;
			optionText[0] = res.getString("lblNo_action") ;
			optionValues[1] = 2 ;
			optionText[1] = res.getString("lblDecrease_max") ;
			optionValues[2] = 3 ;
			optionText[2] = res.getString("lblGenerate_wo") ;
		}
	}
	
	protected void initializeUnique()
	{
		res = ABSResourceBundle.getBundle("ReturnToStock_Res") ;
		try {
			 // A value of 0 (also used when the lookup fails) shows the row/location label. Any
			 // other value shows the area/row/location label, and the area field is created only
			 // for exactly 1.
			 useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex,res.getString("Error")) ;
			useStockRoomLocationArea = 0; //In case of exception or not having the setting we choose 0 as the default value.
		} 
		// The module flags are preset to false so that a failed module lookup leaves the feature
		// off rather than unset.
		hasEasyCare = false;
		try {
			hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
		}
		catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Cannot check module EASYCARE") ;
		}
		hasCustomerRagReason = false;
		try {
			hasCustomerRagReason = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERRAGREASON");
		}
		catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Cannot check module CUSTOMERRAGREASON") ;
		}
		lblEasyCareResidualValueU = new JLabel();
		lblEasyCareResidualValueU.setText("") ;
		lblPrimaryID = new JIDCodeLabel() ;
		lblPrimaryID.setText(res.getString("lblPrimaryID_Text")) ;
		
		// Single-read ID field. Errors are not shown by the field itself, and it accepts only IDs
		// matching the unique-ID configurations loaded below.
		txtPrimaryID = new JIDCodeFieldSingleRead(JIDCodeField.isTCPIPCommunication()) ;
		txtPrimaryID.setShowErrorMsg(false) ;
		allConfigurations = getUniqueIdConfigurations() ;
		txtPrimaryID.setUniqueIdConfigurations(allConfigurations) ;
		lblPrimaryID.setLabelFor(txtPrimaryID) ;
		txtPrimaryID.setEditable(true) ;
		
		titleItemDetails =  new JABSFaddingLabel() ;
		titleItemDetails.setText(res.getString("titleItemDetails_Text")) ;
		
		titleModifications =  new JABSFaddingLabel() ;
		titleModifications.setText(res.getString("titleModifications_Text")) ;
		
		lblProductSize = new JLabel() ;
		lblProductSize.setText(res.getString("lblProductSize_Text")) ;
		txtProduct = new JABSRedisplayField() ;
		txtProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblProductSize.setLabelFor(txtProduct) ;
		txtSize = new JABSRedisplayField() ;
		txtSize.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		
		lblSupplier = new JLabel() ;
		lblSupplier.setText(res.getString("lblSupplier_Text")) ;
		txtSupplier = new JABSRedisplayField() ;
		txtSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblSupplier.setLabelFor(txtSupplier) ;
		
		lblCustomerU = new JLabel(res.getString("lblCustomer")) ;
		txtCustomerU = new JABSRedisplayCustomer(getParentFrame(),"ReturnToStock") ;
		txtCustomerU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblCustomerU.setLabelFor(txtCustomerU) ;
		
		lblWearerU = new JLabel(res.getString("lblWearer")) ;
		txtWearerU = new JABSRedisplayField() ;
		txtWearerU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblWearerU.setLabelFor(txtWearerU) ;
		
		lblLastScanDate = new JLabel() ;
		lblLastScanDate.setText(res.getString("lblLastScanDate_Text"))  ;
		txtLastScanDate = new JABSDateField() ;
		lblLastScanDate.setLabelFor(txtLastScanDate) ;
		
		txtCustomerOwned = new JTextField() ;
		txtCustomerOwned.setEditable(false) ;
		// A red, read-only field marks customer-owned items.
		txtCustomerOwned.setBackground(ABSStyleProperties.NEW_RED_COLOR) ;
		txtCustomerOwned.setForeground(Color.white) ;
		lblRoute = new JLabel() ;
		lblRoute.setText(res.getString("lblRoute_Text"))  ;
		txtRoute = new JABSRedisplayField() ;
		txtRoute.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD) ;
		lblRoute.setLabelFor(txtRoute) ;
		
		lblAgeInWeeks = new JLabel() ;
		lblAgeInWeeks .setText(res.getString("lblAgeInWeeks_Text"))  ;
		txtAgeInWeeks = new JABSRedisplayField() ;
		txtAgeInWeeks.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		lblAgeInWeeks.setLabelFor(txtAgeInWeeks) ;
		
		lblNoWashes = new JLabel() ;
		lblNoWashes.setText(res.getString("lblNoWashes_Text"))  ;
		txtNoWashes = new JABSRedisplayField() ;
		txtNoWashes.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		lblNoWashes.setLabelFor(txtNoWashes) ;
		
		// Clearing a modification field also disables it, so an emptied modification cannot be
		// edited until it is filled and enabled again.
		txtModification1 = new JABSRedisplayField()
		{
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtModification1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		txtModification2 = new JABSRedisplayField()
		{
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtModification2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		txtModification3 = new JABSRedisplayField()
		{
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtModification3.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblThereticalGrade1 = new JLabel() ;
		lblThereticalGrade1.setText(res.getString("lblThereticalGrade1_Text"))  ;
		txtQualityGrade1 = new JABSRedisplayField() ;
		txtQualityGrade1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblThereticalGrade1.setLabelFor(txtQualityGrade1) ;
		
		lblThereticalGrade2 = new JLabel() ;
		lblThereticalGrade2.setText(res.getString("lblThereticalGrade1_Text"))  ;
		txtQualityGrade2 = new JABSRedisplayField() ;
		txtQualityGrade2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblThereticalGrade2.setLabelFor(txtQualityGrade2) ;
		
		titleReason = new JABSFaddingLabel() ;
		titleReason.setText(res.getString("titleReason_Text")) ;
		
		titleValue = new JABSFaddingLabel() ;
		titleValue.setText(res.getString("titleValue_Text")) ;
		
		lblReason = new JLabel() ;
		lblReason.setText(res.getString("lblReason_Text"))  ;
		SelectionCriteria scRC = new SelectionCriteria() ;
		// These conditions are applied to the initial load only, before the narrower refresh
		// further down.
		scRC.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9) ;
		scRC.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9) ;
		cmbReason = ReasonCodeComboBox.createComboBox(true, "ReturnToStock", false, scRC) ; 
		cmbReason.setNotNull(true) ;
		cmbReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		btnReason = new JABSButton(res.getString("lblReason_Text")) ;
		btnReason.setEnabled(false) ;
		btnReason.setPreferredSize(new Dimension(120,40)) ;
		btnReason.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Pane 0 is the reason pane for cmbReason. The rag-reason button opens pane 1.
				openReasonPane(0) ;
			}
		}) ;
		// Touch-screen workstations show a button that opens the reason pane in place of the plain
		// label. Exactly one of the two is visible.
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblReason.setVisible(false) ;
			btnReason.setVisible(true) ;
		}
		else
		{
			lblReason.setVisible(true) ;
			btnReason.setVisible(false) ;
		}
		
		SelectionCriteria sc = new SelectionCriteria() ;
		sc.addCondition("garmentReason", 1, "Y", 9) ;
		sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9) ;
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9) ;
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(7), 9) ;
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(8), 9) ;
		sc.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9) ;
		sc.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9) ;
		// The criteria passed at creation only govern the first load. This refresh replaces the
		// list with reason codes filtered by garment reason, invoice adjustment and inventory
		// triggers 4, 7 and 8.
		cmbReason.refresh(sc) ;
		cmbReason.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A null selection (a cleared combo) leaves the residual, calculated and
				// replacement values untouched. Otherwise the calculated value is seeded from the
				// residual value just set, so the two start equal after every reason change.
				if (cmbReason.getSelectedItem() != null)
				{
					// This uses whatever uniqueitem holds at event time, which may be null if no
					// item has been scanned yet.
					double resVal = determineResidualValue(uniqueitem) ;
					txtResidualValue.setValue(resVal) ;
					txtCalculatedValue.setValue(txtResidualValue.getValue()) ;
					displayReplacementPrice() ;
					}
				}
		}) ;
		
		lblResidualValue = new JLabel() ; 
		lblResidualValue.setText(res.getString("lblResidualValue_Text")) ;
		// Residual value: up to seven characters, three decimals, never negative and capped at
		// 100.0.
		txtResidualValue= new JABSRealTextField(7) ;
		txtResidualValue.setPreferredSize(new Dimension(40,19)) ;
		txtResidualValue.setFractionDigits(3) ;
		txtResidualValue.setMaxValue(100.0) ;
		txtResidualValue.setPositive(true) ;
		lblResidualValue.setLabelFor(txtResidualValue) ;
		
		lblCalculatedValue = new JLabel() ;
		lblCalculatedValue.setText(res.getString("lblCalculatedValue_Text")) ;
		// The calculated value has no maximum or positive-only limit, unlike the residual value.
		txtCalculatedValue= new JABSRealTextField(7) ;
		txtCalculatedValue.setFractionDigits(3) ;
		txtCalculatedValue.setPreferredSize(new Dimension(40,19)) ;
		lblCalculatedValue.setLabelFor(txtCalculatedValue) ;
		
		lblAction = new JLabel() ;
		lblAction.setText(res.getString("lblAction_Text")) ;
		// Action options map to values 1 (no action), 2 (decrease max) and 3 (generate work
		// order).
		btnAction = (new ActionModel()).createABSRBBtnGroup() ;
		// Both radio groups share one listener class, each with its own instance, so a change in
		// either group goes through the same handling.
		btnAction.addPropertyChangeListener(new ActionChangeListener()) ;
		
		titleReturn = new JABSFaddingLabel() ;
		titleReturn.setText(res.getString("titleReturn_Text")) ;
		
		titleRag = new JABSFaddingLabel() ;
		titleRag.setText(res.getString("titleRag_Text")) ;
		
		// Values 1 and 2 select returning to stock or recording as rag.
		btnReturnToStock = (new ActionReturnToStockModel()).createABSRBBtnGroup() ;
		btnReturnToStock.addPropertyChangeListener(new ActionChangeListener()) ;
		
		cbRelatedToCustomer = new JABSCheckBox() ;
		cbRelatedToCustomer.setText(res.getString("cbRelatedToCustomer_Text")) ;
		cbRelatedToCustomer.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The order matters: the customer-related state is applied first, then the default
				// location is reselected for it, and only then is available stock recalculated for
				// that location.
				actionCheckRelatedToCustomer() ;
				reselectDefaultLocation(true) ;
				calculateAvailableStock() ;
			}
		}) ;
		
		lblGrade = new JLabel() ;
		lblGrade.setText(res.getString("lblReturnGrade")) ;
		lblCurrentGrade = new JLabel() ;
		lblCurrentGrade.setText(res.getString("lblCurrentGrade")) ;
		cmbStockGrade = QualityGradeComboBox.createComboBox() ;
		cmbStockGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		cmbStockGrade.setNotNull(true) ;
		lblGrade.setLabelFor(cmbStockGrade) ;
		
		// Same clear-and-disable rule as the modification fields, applied to the displayed current
		// grade.
		txtCurrentGrade = new JABSRedisplayField(){
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtCurrentGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblCurrentGrade.setLabelFor(txtCurrentGrade) ;

		lblWaist = new JLabel() ;
		lblWaist.setText(res.getString("lblWaist_Text")) ;
		cmbWaist = new JABSComboBox(new WaistLengthComboModel(true)) ;
		cmbWaist.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		cmbWaist.setNotNull(true) ;
		cmbWaist.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The length combo depends on the waist: it is rebuilt from the size combo's rows
				// for the selected waist width. With no waist selected, its data is set to null,
				// so no length can be picked.
				if (cmbWaist.getSelectedItem() != null)
				{
					((WaistLengthComboModel)cmbLength.getModel()).refresh(((SizeDefinition)cmbWaist.getSelectedItem()).getWidth(), ((ABSPOTableModel)cmbSize.getModel()).getDataArray()) ;
				}
				else
				{
					((WaistLengthComboModel)cmbLength.getModel()).setDataArray(null) ;
				}
			}
		}) ;
		lblWaist.setLabelFor(cmbWaist) ;
		
		lblLength = new JLabel() ;
		lblLength.setText(res.getString("lblLength_Text")) ;
		cmbLength = new JABSComboBox(new WaistLengthComboModel(false)) ;
		cmbLength.setNotNull(true) ;
		cmbLength.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A length change alters the size being returned, so the suggested default
				// location is looked up again.
				reselectDefaultLocation(true) ;
			}
		}) ;
		cmbLength.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		lblLength.setLabelFor(cmbLength) ;
		
		lblSize = new JLabel() ;
		lblSize.setText(res.getString("lblSize_Text")) ;
		cmbSize = SizeDefinitionComboBox.createComboBox() ;
		cmbSize.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		cmbSize.setNotNull(true) ;
		// This panel also listens for property changes from the size combo, next to the action
		// listener below.
		cmbSize.addPropertyChangeListener(this) ;
		cmbSize.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A size change can move the item into or out of an out-of-service restriction,
				// which checkOOS evaluates after the location is re-chosen.
				reselectDefaultLocation(true) ;
				checkOOS();
			}
		}) ;
		
		lblSize.setLabelFor(cmbSize) ;
		
		lblRagReason = new JLabel() ;
		lblRagReason.setText(res.getString("lblRagReason_Text")) ;
		cmbRagReason = RagReasonComboBox.createComboBox(true, "ReturnToStock", false) ;
		cmbRagReason.setPreferredSize(new Dimension(150, 19)) ;
		cmbRagReason.setNotNull(true) ;
		
		lblRagReason.setLabelFor(cmbRagReason) ;
		SelectionCriteria scRagReason = new SelectionCriteria() ;
		scRagReason.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9) ;
		// -1L is passed as given. Descriptions are not loaded for rag reasons.
		cmbRagReason.refresh(true, "ReturnToStock", -1L, scRagReason) ;
		
		btnRagReason= new JABSButton(res.getString("lblRagReason_Text")) ;
		btnRagReason.setEnabled(false) ;
		btnRagReason.setPreferredSize(new Dimension(120,40)) ;
		btnRagReason.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openReasonPane(1) ;
			}
		}) ;
		// Same touch-screen rule as the reason button: either the rag-reason label or its button
		// is visible, never both.
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblRagReason.setVisible(false) ;
			btnRagReason.setVisible(true) ;
		}
		else
		{
			lblRagReason.setVisible(true) ;
			btnRagReason.setVisible(false) ;
		}
		
		cbLinearDepreciation = new JABSCheckBox() ;
		cbLinearDepreciation.setText(res.getString("cbLinearDepreciation")) ;
		cbLinearDepreciation.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionLinearDepreciation() ;
			}
		}) ;
		
		lblReplacePrice = new JLabel() ;
		lblReplacePrice.setText(res.getString("lblReplacePrice")) ;
		txtReplacePrice = new JABSRealTextField() ;
		txtReplacePrice.setNoOfChars(10) ;
		txtCurrency = new JABSRedisplayField() ;
		txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		lblStockGrade = new JLabel() ;
		Font font = lblStockGrade.getFont() ;
		lblStockGrade.setFont(font.deriveFont(Font.BOLD)) ;
		lblStockGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		
		btnReturn = new JABSOKButton()
		{
			// The block is re-checked on every call, so an enable request arriving later cannot
			// turn the button back on for a blocked item. A call with true still leaves it
			// disabled while isOutOfService is set and the restriction ID is 2. A null restriction
			// or any other ID lets the request through unchanged.
			public void setEnabled(boolean b)
			{
				// Out-of-service items with restriction 2 can never be returned
				super.setEnabled(b && (!isOutOfService || oosRestriction == null || oosRestriction.getID() != 2L) );
			}
		};
		
		btnReturn.setText(res.getString("btnReturn_Text")) ;
		btnReturn.setFont(ABSScanSettings.IDCODE_FONT) ;
		btnReturn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Emblem detaching takes precedence: when the item carries emblems, the return or
				// rag action is not run from this click.
				if (hasUniqueItemEmblems())
				{
					actionDetachEmblems();
				}
				else
				{
					actionReturnToStockOrRagReason();
				}
				// This runs after either branch, so a CheckPointScanForm parent is told itemRagged
				// whether the item was detached, returned or ragged. Without a scan parent, only
				// the local action happens.
				if (scanParentPanel != null && scanParentPanel instanceof CheckPointScanForm)
				{
					((CheckPointScanForm)scanParentPanel).itemRagged(uniqueitem);
				}
			}
		}) ;
		
		btnCancel = new JABSCancelButton() ;
		btnCancel.setFont(ABSScanSettings.IDCODE_FONT) ;
		btnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionBtnCancel() ;
			}
		}) ;
		
		// Add key action to close
		AbstractAction closeAction = new AbstractAction("close") {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Will consume escape key
				actionBtnCancel() ;
			}
		} ;
		btnCancel.setTABTraverseable(false) ;
		// Escape is bound while the window is focused, on key release, so it cancels from any
		// field. The button itself is kept out of tab traversal.
		btnCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "close");
		// The action is keyed by its name "close", which must match the input-map entry above.
		btnCancel.getActionMap().put(closeAction.getValue(Action.NAME), closeAction);
		btnClearModifications = new JABSButton() ;
		// The caption is read once at construction. A later change to iEditModifications does not
		// relabel the button.
		btnClearModifications.setText(iEditModifications == 1? res.getString("titleClear_Edit_Modifications") : res.getString("btnClearModifications_Text")) ;
		btnClearModifications.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionClearModifications() ;
			}
		}) ;
		btnClearModifications.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		btnWorkOrder = new JABSButton() ;
		btnWorkOrder.setText(res.getString("titleWorkOrder")) ;
		btnWorkOrder.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionWorkOrder() ;
			}
		}) ;
		
		// The label text follows the stock-room setting: 0 means row/location, anything else means
		// area/row/location.
		if(useStockRoomLocationArea == 0) {
			lblRowLocation = new JLabel(res.getString("lblRow_Location")) ;
		}
		else {
			lblRowLocation = new JLabel(res.getString("lblArea_Row_Location"));
		}
		txtRow = new JABSRedisplayField() ;
		txtRow.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		txtLocation = new JABSRedisplayField() ;
		txtLocation.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		
		// txtArea stays null for every setting other than 1, so code that touches it must check
		// the same setting.
		if(useStockRoomLocationArea == 1) {
			txtArea = new JABSRedisplayField();
			txtArea.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
		
		btnRowLocation = new RowLocationButton(this, MainFrame.getInstance())
		{
			public SelectionCriteria getSelectionCriteriaForStockRoomCombo()
			{
				SelectionCriteria sc = new SelectionCriteria() ;
				// Setting 0 limits stock rooms to those managed or serviced by the current
				// business unit. Setting 1 limits them to those managed by it. Any other value
				// adds no condition.
				if (settingRECEIVESTOCKROOMSELECTION == 0)
				{
					sc.addCondition("MANAGEDBYBUorSERVICINGBU", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9) ;
				}
				else if (settingRECEIVESTOCKROOMSELECTION == 1)
				{
					sc.addCondition("managedByBU", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9) ;
				}
				return sc ;
			}
		} ;
		// Selections are reported under the property name "rowLocation", which listeners on this
		// form rely on.
		btnRowLocation.setFirePropertyName("rowLocation") ;
		// Only a single row/location can be chosen.
		btnRowLocation.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
		btnRowLocation.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		lblActualStock = new JLabel() ;
		lblActualStock.setText(res.getString("lblActualStock")) ;
		txtActualStock = new JABSRedisplayField() ;
		txtActualStock.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD) ;
		
		lblQtyOrdered = new JLabel() ;
		lblQtyOrdered.setText(res.getString("lblQtyOrdered"));
		txtQtyOrdered = new JABSRedisplayField() ;
		txtQtyOrdered.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD) ;

	}

}
