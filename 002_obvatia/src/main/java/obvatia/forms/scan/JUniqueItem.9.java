package obvatia.forms.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.scan.InternalValueHistory;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.product.ModificationComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Swing panel showing the tracked history of one unique item: issue and scan dates, weeks in
 * circulation, wash, rewash and repair counters, residual value, the last user and bundle, and up
 * to three modifications. It also receives process events and acts as the parent of the image
 * viewer and recorder dialog.
 */
public class JUniqueItem 
	extends JABSPresentationObject 
	implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {		

	//Resourcen
	transient ABSResourceBundle res;
  
	private JLabel lblPreviousBuffer;
	private JABSRedisplayField txtPreviousBuffer;
	private JLabel lblLastReasonAdditional;
	private JABSRedisplayField txtLastReasonAdditional;
	private JABSFaddingLabel lblUsageHistory;
	private JLabel lblFirstIssue;
	private JABSRedisplayDate dfFirstIssue;
	private JLabel lblLastIssue;
	private JABSRedisplayDate dfLastIssue;
	private JLabel lblLastScan;
	private JABSRedisplayDate dfLastScan;
	private JLabel lblPreviousStatus;
	private JABSRedisplayField txtPreviousStatus;
	private JLabel lblPreviousStay;
	private JABSRedisplayField txtPreviousStay;
	private JLabel lblLastOutScan;
	private JABSRedisplayDate dfLastOutScan;
	private JABSFaddingLabel lblCounters;
	private JLabel lblNoOfIssues;
	private JABSRedisplayField txtNoOfIssues;
	private JLabel lblSortAdress;
	private JABSRedisplayField txtSortAdress;
	private JLabel lblWeeksInCirculation;

	private JLabel lblThisIssueWeeks;
	private JABSRedisplayField txtThisIssueWeeks;
	private JLabel lblTotalWeeks;
	private JABSRedisplayField txtTotalWeeks;

	private JLabel lblThisIssue;
	private JLabel lblTotal;

	private JLabel lblNoOfWashes;
	private JLabel lblNoOfRewashes;
	private JLabel lblNoOfRepairs;

	private JABSRedisplayField txtThisIssueWashes;
	private JABSRedisplayField txtThisIssueRewashes;
	private JABSRedisplayField txtThisIssueRepairs;

	private JABSRedisplayField txtTotalIssueWashes;
	private JABSRedisplayField txtTotalIssueRewashes;
	private JABSRedisplayField txtTotalIssueRepairs;

	private JABSFaddingLabel lblMiscellaneous;

	private JLabel lblFixedInfoRemark;
	private JABSStringTextField txtFixedInfoRemark;
	private JLabel lblWashProcess;
	private JABSRedisplayField txtWashProcess;
	
	private JLabel lblResidualValue;
	private JABSRedisplayField txtResidualValuePercentage;
	private JABSRealRedisplayField txtResidualValue;
	private JABSRedisplayField txtResidualValueCurrency;
	private JABSButton btnDetails;	

	private JLabel lblLastWorkOrder;
	private JABSRedisplayField txtLastWorkOrder;
	private JLabel lblRagReason;
	private JABSRedisplayField txtRagReason;
	private JLabel lblLastDeliveryNote;
	private JABSRedisplayField txtLastDeliveryNote;
	private JLabel lblDeliveryDate;
	private JABSRedisplayDate dfDeliveryDate;

	private JABSFaddingLabel lblLastUser;
	private JLabel lblLastCustomer;
	private JABSRedisplayField txtLastCustomer;
	private JLabel lblLastDepartment;
	private JABSRedisplayField txtLastDepartment;
	private JLabel lblLastWearer;
	private JABSRedisplayField txtLastWearer;
	private JLabel lblLastConsumptionPoint;
	private JABSRedisplayField txtLastConsumptionPoint;
	private JLabel lblLastBundle;
	private JABSRedisplayField txtLastBundle;
	private JLabel lblBundleDate;
	private JABSRedisplayDate dfBundleDate;

	private JABSFaddingLabel lblModifications;
	private JABSFaddingLabel lblModification1;
	private JABSFaddingLabel lblModification2;
	private JABSFaddingLabel lblModification3;
	private ModificationComboBox[] cmbModifications;

	private Date today;
	private int iItemValue;
	private boolean bcurrentUserAdmin;
	private boolean hasModuleSORTINGSYSTEM;
	private int confirmPickNoScan;


	/**
	 * Builds the extra info components. Field widths come from the ABSGridBagPanel size constants.
	 * Settings are read first because the ITEMVALUE result decides which residual value components
	 * are shown further down. res and hasModuleSORTINGSYSTEM must already be set before this runs.
	 */
	protected void initializeAdditionalInfo() {
		try {
			iItemValue = ProxyAppServer.getInstance().getIntegerSettingValue("ITEMVALUE"); 

			bcurrentUserAdmin = ProxyAppServer.getInstance().getSysUserProfile().isSysadmin();
					
		} catch (Exception e) { 
			iItemValue = 1;
			ExceptionHandler.handle(e); 
		} 
			
		try {
			confirmPickNoScan = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMPICKNOSCAN");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, 
					res.getString("Error"));
			confirmPickNoScan = 0;
		}
		
		// Created hidden. Nothing in this method makes it visible, so any other code that shows it
		// must also add it to a layout.
		lblLastReasonAdditional = new JLabel();
		lblLastReasonAdditional.setText(res.getString("lblLastReason_Text"));
		txtLastReasonAdditional = new JABSRedisplayField();
		txtLastReasonAdditional.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastReasonAdditional.setLabelFor(txtLastReasonAdditional);
		lblLastReasonAdditional.setVisible(false);
		txtLastReasonAdditional.setVisible(false);

		lblUsageHistory = new JABSFaddingLabel();
		lblUsageHistory.setText(res.getString("lblUsageHistory_Text"));

		lblFirstIssue = new JLabel();
		lblFirstIssue.setText(res.getString("lblFirstIssue_Text"));
		dfFirstIssue = new JABSRedisplayDate(4);
		dfFirstIssue.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblFirstIssue.setLabelFor(dfFirstIssue);

		lblLastIssue = new JLabel();
		lblLastIssue.setText(res.getString("lblLastIssue_Text"));
		dfLastIssue = new JABSRedisplayDate(4);
		dfLastIssue.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastIssue.setLabelFor(dfLastIssue);

		lblLastWorkOrder = new JLabel();
		lblLastWorkOrder.setText(res.getString("lblLastWorkOrder_Text"));
		txtLastWorkOrder = new JABSRedisplayField();
		txtLastWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastWorkOrder.setLabelFor(txtLastWorkOrder);

		lblLastScan = new JLabel();
		lblLastScan.setText(res.getString("lblLastScan_Text"));
		dfLastScan = new JABSRedisplayDate(3);
		dfLastScan.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastScan.setLabelFor(dfLastScan);

		lblLastOutScan = new JLabel();
		lblLastOutScan.setText(res.getString("lblLastOutScan_Text"));
		dfLastOutScan = new JABSRedisplayDate(3);
		dfLastOutScan.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastOutScan.setLabelFor(dfLastOutScan);

		lblPreviousStay = new JLabel();
		lblPreviousStay.setText(res.getString("lblPreviousStay_Text"));
		txtPreviousStay = new JABSRedisplayField();
		txtPreviousStay.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblPreviousStay.setLabelFor(txtPreviousStay);

		lblPreviousBuffer = new JLabel();
		lblPreviousBuffer.setText(res.getString("lblPreviousBuffer_Text"));
		txtPreviousBuffer = new JABSRedisplayField();
		txtPreviousBuffer.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblPreviousBuffer.setLabelFor(txtPreviousBuffer);

		lblPreviousStatus = new JLabel();
		lblPreviousStatus.setText(res.getString("lblPreviousStatus_Text"));
		txtPreviousStatus = new JABSRedisplayField();
		txtPreviousStatus.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblPreviousStatus.setLabelFor(txtPreviousStatus);		

		lblNoOfIssues = new JLabel();
		// The count labels get a "#" in front of the resource text. Washes, rewashes and repairs
		// below use the same prefix.
		lblNoOfIssues.setText("#"+res.getString("lblNoOfIssues_Text"));
		txtNoOfIssues = new JABSRedisplayField();
		txtNoOfIssues.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblNoOfIssues.setLabelFor(txtNoOfIssues);
		txtNoOfIssues.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// The sort address components exist only when the sorting system module is on. Without it
		// both fields stay null, so any code that lays them out or fills them has to check the
		// same flag.
		if (hasModuleSORTINGSYSTEM) {
			lblSortAdress = new JLabel();
			lblSortAdress.setText(res.getString("lblSortAdress_Text"));
			txtSortAdress = new JABSRedisplayField();
			txtSortAdress.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			lblSortAdress.setLabelFor(txtSortAdress);
		}

		lblWeeksInCirculation = new JLabel();
		lblWeeksInCirculation.setText(res.getString("lblWeeksInCirculation_Text"));

		lblThisIssueWeeks = new JLabel();
		lblThisIssueWeeks.setText(res.getString("lblThisIssueWeeks_Text"));
		txtThisIssueWeeks = new JABSRedisplayField();
		txtThisIssueWeeks.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		lblThisIssueWeeks.setLabelFor(txtThisIssueWeeks);

		lblTotalWeeks = new JLabel();
		lblTotalWeeks.setText(res.getString("lblTotalWeeks_Text"));
		txtTotalWeeks = new JABSRedisplayField();
		txtTotalWeeks.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		lblTotalWeeks.setLabelFor(txtTotalWeeks);

		txtThisIssueWeeks.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTotalWeeks.setHorizontalAlignment(SwingConstants.RIGHT);

		lblNoOfWashes = new JLabel();
		lblNoOfWashes.setText("#"+res.getString("lblNoOfWashes_Text"));
		lblNoOfRewashes = new JLabel();
		lblNoOfRewashes.setText("#"+res.getString("lblNoOfRewashes_Text"));
		lblNoOfRepairs = new JLabel();
		lblNoOfRepairs.setText("#"+res.getString("lblNoOfRepairs_Text"));
		lblThisIssue = new JLabel();
		// The column headers for the counters reuse the texts of the weeks labels, so the "this
		// issue" and "total" captions match across both rows.
		lblThisIssue.setText(res.getString("lblThisIssueWeeks_Text"));
		lblTotal = new JLabel();
		lblTotal.setText(res.getString("lblTotalWeeks_Text"));
		
		lblCounters = new JABSFaddingLabel();
		lblCounters.setText(res.getString("titleCounters"));

		txtThisIssueWashes = new JABSRedisplayField();
		txtThisIssueWashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtThisIssueWashes.setHorizontalAlignment(SwingConstants.RIGHT);

		txtThisIssueRewashes = new JABSRedisplayField();
		txtThisIssueRewashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtThisIssueRewashes.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtThisIssueRepairs = new JABSRedisplayField();
		txtThisIssueRepairs.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtThisIssueRepairs.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtTotalIssueWashes = new JABSRedisplayField();
		txtTotalIssueWashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtTotalIssueWashes.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtTotalIssueRewashes = new JABSRedisplayField();
		txtTotalIssueRewashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtTotalIssueRewashes.setHorizontalAlignment(SwingConstants.RIGHT);
				
		txtTotalIssueRepairs = new JABSRedisplayField();
		txtTotalIssueRepairs.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtTotalIssueRepairs.setHorizontalAlignment(SwingConstants.RIGHT);

		lblMiscellaneous = new JABSFaddingLabel();
		lblMiscellaneous.setText(res.getString("titleMiscellaneous"));
		
		lblWashProcess = new JLabel();
		lblWashProcess.setText(res.getString("lblWashProcess_Text"));

		txtWashProcess = new JABSRedisplayField();
		txtWashProcess.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblWashProcess.setLabelFor(txtWashProcess);
		
		lblResidualValue = new JLabel();
		lblResidualValue.setText(res.getString("lblResidualValue"));
		txtResidualValuePercentage = new JABSRedisplayField();
		txtResidualValuePercentage.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblResidualValue.setLabelFor(txtResidualValuePercentage);
		// Its arguments are 15 and 4, unlike the plain redisplay fields around it.
		txtResidualValue = new JABSRealRedisplayField(15, 4);
		txtResidualValue.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);		
		txtResidualValueCurrency = new JABSRedisplayField();
		txtResidualValueCurrency.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);		
				
		btnDetails = new JABSButton(true);
		btnDetails.setText(res.getString("btnDetails"));
		btnDetails.setABSText();
		btnDetails.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// The Details button opens the residual value breakdown.
		btnDetails.addActionListener(ev -> {
	    	showResidualValue();
		});				
		
		// Residual value amount, currency and Details are visible when ITEMVALUE is 1, or when it
		// is 2 and the current user is a sysadmin. Any other value, such as 0 or 3, hides them for
		// everyone. The percentage field is outside this check and always shows.
		if ((iItemValue == 1) || ((iItemValue == 2) && bcurrentUserAdmin)) {
			txtResidualValue.setVisible(true);		
			txtResidualValueCurrency.setVisible(true);
			btnDetails.setVisible(true);
		}
		else {
			txtResidualValue.setVisible(false);		
			txtResidualValueCurrency.setVisible(false);
			btnDetails.setVisible(false);
		}

		lblRagReason = new JLabel();
		lblRagReason.setText(res.getString("lblRagReason_Text"));
		txtRagReason = new JABSRedisplayField();
		txtRagReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblRagReason.setLabelFor(txtRagReason);

		lblLastDeliveryNote = new JLabel();
		lblLastDeliveryNote.setText(res.getString("lblLastDeliveryNote_Text"));
		txtLastDeliveryNote = new JABSRedisplayField();
		txtLastDeliveryNote.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastDeliveryNote.setLabelFor(txtLastDeliveryNote);

		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfDeliveryDate = new JABSRedisplayDate(6);
		dfDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		
		lblFixedInfoRemark = new JLabel();
		lblFixedInfoRemark.setText(res.getString("lblRemark_Text"));
		txtFixedInfoRemark = new JABSStringTextField(30);
		txtFixedInfoRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblFixedInfoRemark.setLabelFor(txtFixedInfoRemark);
		

		lblLastUser = new JABSFaddingLabel();
		lblLastUser.setText(res.getString("lblLastUser_Text"));

		lblLastCustomer = new JLabel();
		lblLastCustomer.setText(res.getString("lblCustomer_Text"));
		txtLastCustomer = new JABSRedisplayField();
		txtLastCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastCustomer.setLabelFor(txtLastCustomer);

		lblLastDepartment = new JLabel();
		lblLastDepartment.setText(res.getString("lblDepartment_Text"));
		txtLastDepartment = new JABSRedisplayField();
		txtLastDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastDepartment.setLabelFor(txtLastDepartment);

		lblLastWearer = new JLabel();
		lblLastWearer.setText(res.getString("lblWearer_Text"));
		txtLastWearer = new JABSRedisplayField();
		txtLastWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastWearer.setLabelFor(txtLastWearer);

		lblLastConsumptionPoint = new JLabel();
		lblLastConsumptionPoint.setText(res.getString("lblWearer_Text1"));
		txtLastConsumptionPoint = new JABSRedisplayField();
		txtLastConsumptionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastConsumptionPoint.setLabelFor(txtLastConsumptionPoint);

		lblLastBundle = new JLabel();
		lblLastBundle.setText(res.getString("lblLastBundle"));
		txtLastBundle = new JABSRedisplayField();
		txtLastBundle.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblLastBundle.setLabelFor(txtLastBundle);

		lblBundleDate = new JLabel();
		lblBundleDate.setText(res.getString("lblBundleDate"));
		dfBundleDate = new JABSRedisplayDate(4);
		dfBundleDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblBundleDate.setLabelFor(dfBundleDate);

		lblModifications = new JABSFaddingLabel();
		lblModifications.setText(res.getString("lblModifications_Text"));

		// Exactly three modification combo boxes. lblModification1 to lblModification3 below line
		// up with the indexes 0 to 2.
		cmbModifications = new ModificationComboBox[3];
		for (int i=0; i<3; i++){
			cmbModifications[i] = ModificationComboBox.createComboBox();
			cmbModifications[i].setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
			cmbModifications[i].setColoredStandard();
		}
		lblModification1 = new JABSFaddingLabel();
		// Each per-slot label copies the text of the group label, so it has to be set after
		// lblModifications has its text.
		lblModification1.setText(lblModifications.getText());
		lblModification2 = new JABSFaddingLabel();
		lblModification2.setText(lblModifications.getText());
		lblModification3 = new JABSFaddingLabel();
		lblModification3.setText(lblModifications.getText());
		
		// Kept last so the repair history button is built after every other component.
		createBtnRepairHistory();
	}
	
	/**
	 * Looks up the cost price list detail for the item's product, size and finishing method in the
	 * current business unit's plant, as of the field today. The last argument is passed as 1. If
	 * the item has no finishing method, -1L is sent in its place. Returns null when nothing
	 * matches or when the lookup fails, and the failure goes to ExceptionHandler, so callers must
	 * handle null.
	 */
	protected CostPriceListDetail getCostPriceListDetail(UniqueItem uniqueItem) {
		try {
			CostPriceListDetail costPriceListDetail = ProxyAppServer.getInstance().getPlantMgr().getCostPriceListDetail(ABSSettings.getCurrentBusinessUnit().getPlant().getID(),
																														uniqueItem.getProduct().getID(), 
																														uniqueItem.getSizeDefinition().getID(), 
																														uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L, 
																														ABSUtil.fromDateToLong(today), 
																														1);
			// The currency on the returned price list is swapped for one fully loaded through the
			// customer manager, using its ID, so callers can read every currency field. This is
			// skipped when no detail was found.
			if (costPriceListDetail != null) costPriceListDetail.getCostPriceList().setCurrency((Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(costPriceListDetail.getCostPriceList().getCurrency().getID(), Currency.class));
			
			return costPriceListDetail;
		}
		catch (Exception e) { 
			ExceptionHandler.handle(e); 
		} 			
		
		return null;
	}
	
	/**
	 * Returns the latest internal value history entry for this item, or null when the lookup
	 * throws. Errors go through ExceptionHandler.handle, just like the cost price lookup.
	 */
	protected InternalValueHistory getLastInternalValueHistory(UniqueItem uniqueItem) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// The only filter is this item's ID, stored as a Long. The numeric arguments 1 and 9
			// are passed to SelectionCriteria exactly as written.
			sc.addCondition("uniqueItem", 1, Long.valueOf(uniqueItem.getID()), 9);
			
			return ProxyAppServer.getInstance().getScanMgr().getLastInternalValueHistory(sc);
		}
		catch (Exception e) { 
			ExceptionHandler.handle(e); 
		} 		
		
		return null;
	}		
}
