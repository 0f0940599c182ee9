package obvatia.forms.scan;
import obvatia.forms.ors.ORHistoryTable;
import obvatia.forms.product.ModificationComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {

    transient ABSResourceBundle res;

    /** UI Fields */
    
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
 	private JABSRedisplayField txtThisIssueWeeks;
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
 	private boolean scanByRoute;
 	private boolean hasPrintCrStickerLicense;
 	private boolean hasUniqueBundleLicense;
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
    private JABSFaddingLabel lblModification1;
    private JABSFaddingLabel lblModification2;
    private JABSFaddingLabel lblModification3;
    private ModificationComboBox[] cmbModifications;
    private JABSFaddingLabel lblGeneralStockInfo;
    private JLabel lblPurchaseDate;
    private JABSRedisplayDate dfPurchaseDate;
    private JLabel lblOrderNo;
    private JABSRedisplayField txtOrderNo;
    private JLabel lblPurchasePrice;
    private JABSRealTextField txtPurchasePrice;
    private JABSRedisplayField txtPurchasePriceCurrency;
    private JLabel lblSupplier;
    private JABSRedisplayField txtSupplier;
    private JLabel lblTotalWeeksOnStock;
    private JABSRedisplayField txtTotalWeeksOnStock;
    private JLabel lblExtReference;
    private JABSRedisplayField txtExtReference;   
    private JABSFaddingLabel lblLastUser2;
	private JLabel lblLastCustomer2;
	private JABSRedisplayField txtLastCustomer2;
	private JLabel lblLastDepartment2;
	private JABSRedisplayField txtLastDepartment2;
	private JLabel lblLastWearer2;
	private JABSRedisplayField txtLastWearer2;
	private JLabel lblLastConsumptionPoint2;
	
    /** end of UI Fields */
    
 
    private ABSGridBagPanel additionalInfoPanel;
 	private boolean hasResidualValueHistory;
 	private boolean hasModuleSORTINGSYSTEM;
 	private boolean hasModuleUHFBUFFER;
 	
	private JLabel lblPreviousBuffer;
	private JABSRedisplayField txtPreviousBuffer;
	private JLabel lblLastReasonAdditional;
	private JABSRedisplayField txtLastReasonAdditional;
	private JABSButton btnRepairHistory;	
		
 	/**
 	 * Builds the additional-info grid. The module and setting flags must be read first, because
 	 * they decide which rows exist. If a lookup throws, its flag stays false, the matching
 	 * optional rows are left out, and the exception goes to ExceptionHandler.
 	 */
 	protected void jbInitAdditionalInfo() {
        scanByRoute = false;
        try {
            scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }   		
	         	
  		hasResidualValueHistory = false;
  		try {
  			hasResidualValueHistory=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
  		} catch (Exception e) { ExceptionHandler.handle(e); }
  		  	         	
		hasModuleUHFBUFFER = false;
		try {
			hasModuleUHFBUFFER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFBUFFER");
		} catch (Exception e) { ExceptionHandler.handle(e); }
				
 		// Two column groups share one grid: columns 1-5 carry usage history and counters, columns
 		// 6-10 carry miscellaneous and last-user data. Each group keeps its own row counter
 		// starting at 1, so rows line up side by side.
 		int index = 1;
 		additionalInfoPanel = new ABSGridBagPanel();

 		additionalInfoPanel.addFilledComponent(lblUsageHistory, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblFirstIssue, index, 1);
 		additionalInfoPanel.addFilledComponent(dfFirstIssue, index, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblNoOfIssues, index, 4, 1, 1);
 		additionalInfoPanel.addComponent(txtNoOfIssues, index++, 5, 1, 1);
 		additionalInfoPanel.addComponent(lblLastIssue, index, 1);
 		additionalInfoPanel.addFilledComponent(dfLastIssue, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastScan, index, 1);
 		additionalInfoPanel.addFilledComponent(dfLastScan, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
  		additionalInfoPanel.addComponent(lblPreviousStay, index, 1);
 		additionalInfoPanel.addFilledComponent(txtPreviousStay, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
	    if (hasModuleUHFBUFFER) {
	    	additionalInfoPanel.addComponent(lblPreviousBuffer, index, 1);
	    	additionalInfoPanel.addFilledComponent(txtPreviousBuffer, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
	    }
 		additionalInfoPanel.addComponent(lblPreviousStatus, index, 1);
 		additionalInfoPanel.addFilledComponent(txtPreviousStatus, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastOutScan, index, 1);
 		additionalInfoPanel.addFilledComponent(dfLastOutScan, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);

 		additionalInfoPanel.addFilledComponent(lblCounters, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblThisIssue, index, 2);
 		additionalInfoPanel.addComponent(lblTotal, index++, 3);
 		additionalInfoPanel.addComponent(lblWeeksInCirculation, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueWeeks, index, 2);
 		additionalInfoPanel.addComponent(txtTotalWeeks, index++, 3);
 		additionalInfoPanel.addComponent(lblNoOfWashes, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueWashes, index, 2);
 		additionalInfoPanel.addComponent(txtTotalIssueWashes, index++, 3);
 		additionalInfoPanel.addComponent(lblNoOfRewashes, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueRewashes, index, 2);
 		additionalInfoPanel.addComponent(txtTotalIssueRewashes, index++, 3);
 		additionalInfoPanel.addComponent(lblNoOfRepairs, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueRepairs, index, 2);
 		// Index is not incremented after this row. Nothing else is placed in columns 1-5 below it,
 		// and the modification rows take their position from the right-hand counter at the end.
 		additionalInfoPanel.addComponent(txtTotalIssueRepairs, index, 3);
 		additionalInfoPanel.addComponent(btnRepairHistory, index, 4);
 		
 		// Resets the row counter for the right-hand column group. The left group ends on the
 		// repairs row without advancing index, but its last row is not reused here because this
 		// group uses different columns.
 		index = 1;
 		additionalInfoPanel.addFilledComponent(lblMiscellaneous, index++, 6, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblFixedInfoRemark, index, 6);
 		additionalInfoPanel.addFilledComponent(txtFixedInfoRemark, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblWashProcess, index, 6);
 		additionalInfoPanel.addFilledComponent(txtWashProcess, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addFilledComponent(lblResidualValue, index, 6);
 		additionalInfoPanel.addFilledComponent(txtResidualValuePercentage, index, 7);
 		additionalInfoPanel.addFilledComponent(txtResidualValue, index, 8);
 		additionalInfoPanel.addFilledComponent(txtResidualValueCurrency, index, 9);
 		additionalInfoPanel.addFilledComponent(btnDetails, index++, 10, 1, 1, GridBagConstraints.BOTH);
 		additionalInfoPanel.addComponent(lblLastWorkOrder, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastWorkOrder, index, 7, 1, 1, GridBagConstraints.HORIZONTAL);
 		// hasModuleSORTINGSYSTEM is never set in this method, so it must already hold its value
 		// before this runs. Otherwise it is false by default and the sort address is hidden.
 		if (hasModuleSORTINGSYSTEM) {
 			additionalInfoPanel.addAnchoredComponent(lblSortAdress, index, 8, 1, 1, GridBagConstraints.EAST);
 			additionalInfoPanel.addFilledComponent(txtSortAdress, index++, 9, 2, 1, GridBagConstraints.HORIZONTAL);
 		} else {
 			index++;
 		}
		additionalInfoPanel.addComponent(lblRagReason, index, 6);
		additionalInfoPanel.addFilledComponent(txtRagReason, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
		if (hasModuleUHFBUFFER) {
			additionalInfoPanel.addComponent(lblLastReasonAdditional, index, 6);
			additionalInfoPanel.addFilledComponent(txtLastReasonAdditional, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
		}
 		additionalInfoPanel.addComponent(lblLastDeliveryNote, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastDeliveryNote, index, 7, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblDeliveryDate, index, 9);
 		additionalInfoPanel.addFilledComponent(dfDeliveryDate, index++, 10, 1, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addFilledComponent(lblLastUser, index++, 6, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastCustomer, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastCustomer, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastDepartment, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastDepartment, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastConsumptionPoint, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastConsumptionPoint, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastWearer, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastWearer, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		hasPrintCrStickerLicense = hasPrintCrSticker();
		hasUniqueBundleLicense = hasUniqueBundleLicense();
       	// With the sticker license alone, the bundle row is relabelled as batch and expiration
       	// date. With both licenses the bundle labels stay as they are.
       	if (hasPrintCrStickerLicense && !hasUniqueBundleLicense) {
       		lblLastBundle.setText(res.getString("lblCrSticker_Batch"));
       		lblBundleDate.setText(res.getString("lblCrSticker_ExpirationDate"));
       	}
 		// The bundle/batch row is added under either license. When it is skipped, index does not
 		// advance.
 		if (hasUniqueBundleLicense || hasPrintCrStickerLicense) {	
 			additionalInfoPanel.addComponent(lblLastBundle, index, 6);
 			additionalInfoPanel.addFilledComponent(txtLastBundle, index, 7, 2, 1, GridBagConstraints.HORIZONTAL);
 			additionalInfoPanel.addComponent(lblBundleDate, index, 9);
 			additionalInfoPanel.addFilledComponent(dfBundleDate, index++, 10, 1, 1, GridBagConstraints.HORIZONTAL);
 		}
		
 		// Leaves one empty row after whichever block ended last, then starts the three-wide
 		// modification section. It spans both column groups (1-4, 5-7, 8-10) and starts at the row
 		// count of the right-hand group.
 		index++;
 		additionalInfoPanel.addComponent(lblModification1, index, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblModification2, index, 5, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addFilledComponent(lblModification3, index++, 8, 3, 1, GridBagConstraints.HORIZONTAL);
 		// Expects cmbModifications to hold at least three combo boxes by this point. A shorter or
 		// null array throws here.
 		additionalInfoPanel.addComponent(cmbModifications[0], index, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(cmbModifications[1], index, 5, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(cmbModifications[2], index++, 8, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 	}

	/**
	 * Builds the stock-room grid with fixed row numbers. Optional rows (deposit stock at 12,
	 * MATSTORAGE at 13-14, sticker button at 9/4) leave gaps when they are absent instead of
	 * shifting the rows below. Columns 5-6 hold the last-user block and reuse rows 1-5.
	 */
	protected void jbInitStockRoom() {
		// The catch block resets the flag to false on failure and only logs the exception, so a
		// failed lookup hides the material-storage rows without telling the user.
		hasMATSTORAGE = false;
		try {
			hasMATSTORAGE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
		} catch (Exception e) { 
			hasMATSTORAGE = false;
			ExceptionHandler.handleWithLogOnly(e, "Cannot determine existence of MAGMODULE");
		}
		// The setting defaults to 0, and a failed read keeps it at 0. That hides the external
		// reference field below, because it is shown only for values greater than 0.
		settingSUPPLDELNOENTRYRECEIVEPO = 0;
		try {
			settingSUPPLDELNOENTRYRECEIVEPO = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPLDELNOENTRYRECEIVEPO");
		} catch (Exception e) { 
			ExceptionHandler.handleWithLogOnly(e,"");
		}
 		stockRoomPanel = new ABSGridBagPanel();
 		stockRoomPanel.addFilledComponent(lblGeneralStockInfo, 1, 1, 4, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblPurchaseDate, 2, 1);
 		stockRoomPanel.addFilledComponent(dfPurchaseDate, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addAnchoredComponent(lblOrderNo, 2, 3, GridBagConstraints.EAST);
 		stockRoomPanel.addFilledComponent(txtOrderNo, 2, 4, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblPurchasePrice, 3, 1);
 		stockRoomPanel.addComponent(txtPurchasePrice, 3, 2);
 		stockRoomPanel.addComponent(txtPurchasePriceCurrency, 3, 3);
 		stockRoomPanel.addComponent(lblSupplier, 4, 1);
 		stockRoomPanel.addComponent(txtSupplier, 4, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 		stockRoomPanel.addComponent(lblTotalWeeksOnStock, 5, 1);
 		stockRoomPanel.addComponent(txtTotalWeeksOnStock, 5, 2);
 		
 		// SUPPLDELNOENTRYRECEIVEPO
 		stockRoomPanel.addAnchoredComponent(lblExtReference, 5, 3, GridBagConstraints.EAST);
 		stockRoomPanel.addFilledComponent(txtExtReference, 5, 4, 1, 1, GridBagConstraints.HORIZONTAL);	
 		lblExtReference.setVisible(settingSUPPLDELNOENTRYRECEIVEPO > 0);
 		txtExtReference.setVisible(settingSUPPLDELNOENTRYRECEIVEPO > 0);
 		// SUPPLDELNOENTRYRECEIVEPO
 		
 		if (useStockRoomLocationArea == 0) {
 			stockRoomPanel.addFilledComponent(lblActualStockInfo, 6, 1, 4, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblStockRoom, 7, 1);
 			stockRoomPanel.addFilledComponent(cmbStockRoom, 7, 2, 3, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblRow, 8, 1);
 			stockRoomPanel.addComponent(txtRow, 8, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addComponent(txtLocation, 8, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addFilledComponent(btnRowLocation, 9, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		} else {
 			stockRoomPanel.addFilledComponent(lblActualStockInfo, 6, 1, 4, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblStockRoom, 7, 1);
 			stockRoomPanel.addFilledComponent(cmbStockRoom, 7, 2, 3, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblRow, 8, 1);
 			stockRoomPanel.addComponent(txtArea, 8, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addComponent(txtRow, 8, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addComponent(txtLocation, 8, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addFilledComponent(btnRowLocation, 9, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		} 
		
		// If the module check fails, the sticker print button is silently omitted. Nothing is
		// logged here, unlike the other lookups.
		boolean hasPRINTSTOCKRECEPTIONSTICKERS = false;
		try {
			hasPRINTSTOCKRECEPTIONSTICKERS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"PRINTSTOCKRECEPTIONSTICKERS");
		} catch (Exception ex) {
			hasPRINTSTOCKRECEPTIONSTICKERS = false;
		}
		// This shares row 9 with btnRowLocation, which spans columns 2-3, so column 4 is free for
		// it.
		if (hasPRINTSTOCKRECEPTIONSTICKERS) {
			stockRoomPanel.addFilledComponent(btnPrintStockReceptionSticker, 9, 4, 1, 1, GridBagConstraints.HORIZONTAL);
		}
				
 		stockRoomPanel.addComponent(lblOnStockSince, 10, 1);
 		stockRoomPanel.addFilledComponent(dfOnStockSince, 10, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblWeeksOnStock, 11, 1);
 		stockRoomPanel.addFilledComponent(txtWeeksOnStock, 11, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		// deposit stock location
 		if (hasDepositStockModule()) {
 			stockRoomPanel.addComponent(lblDepositStockLocation, 12, 1);
 			stockRoomPanel.addFilledComponent(txtDepositStockLocation, 12, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		}
 		if (hasMATSTORAGE) {
 			stockRoomPanel.addComponent(lblActiveStockUniqueID, 13, 1);
 			stockRoomPanel.addFilledComponent(txtActiveStockUniqueID, 13, 2, 3, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblSectionLocation, 14, 1);
 			stockRoomPanel.addFilledComponent(txtSection, 14, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addFilledComponent(txtActiveLocation, 14, 4, 1, 1, GridBagConstraints.HORIZONTAL);
 		}
 		
 		stockRoomPanel.addFilledComponent(lblLastUser2, 1, 5, 2, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblLastCustomer2, 2, 5);
 		stockRoomPanel.addFilledComponent(txtLastCustomer2, 2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblLastDepartment2, 3, 5);
 		stockRoomPanel.addFilledComponent(txtLastDepartment2, 3, 6, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblLastConsumptionPoint2, 4, 5);
 		stockRoomPanel.addComponent(txtLastConsumptionPoint2, 4, 6, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 		stockRoomPanel.addComponent(lblLastWearer2, 5, 5);
 		stockRoomPanel.addFilledComponent(txtLastWearer2, 5, 6, 1, 1, GridBagConstraints.HORIZONTAL);
	}

 	/**
 	 * Pack info in a grid with a seven-column header. The OR history table is placed separately
 	 * into its own BorderLayout panel, which fills all available space.
 	 */
 	protected void jbInitORS(){
 		ORSPanel = new ABSGridBagPanel();
 		ORSPanel.addFilledComponent(lblPackInfo, 1, 1, 7, 1, GridBagConstraints.HORIZONTAL);
 		ORSPanel.addComponent(lblLastPack, 2, 1);
 		ORSPanel.addComponent(txtPackID, 2, 2);
 		ORSPanel.addComponent(txtPackCodeDesc, 2, 3);
 		ORSPanel.addComponent(btnORDetails, 2, 6, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0.0, 0.0);

 		ORSPanel.addComponent(lblPackStay, 3, 1);
 		ORSPanel.addComponent(txtPackStayCodeDesc, 3, 2, 2, 1);
 		ORSPanel.addComponent(lblORStatus, 3, 4, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0.0, 0.0);
 		ORSPanel.addComponent(txtStatusCodeDesc, 3, 5, 2, 1);
 	
 		historyPanel = new JPanel(new BorderLayout());
	 	historyPanel.add(ORHistoryTable, BorderLayout.CENTER);
	}

	/**
	 * The scan table fills the whole panel through BorderLayout.CENTER.
	 */
	protected void jbInitScanHistory() {
 		scanPanel = new JPanel(new BorderLayout());
		scanPanel.add(scanTable, BorderLayout.CENTER);
	}	
	
	/**
	 * The emblem table fills the whole panel through BorderLayout.CENTER.
	 */
	protected void jbInitEmblems(){
		emblemPanel = new JPanel(new BorderLayout());
		emblemPanel.add(emblemTable, BorderLayout.CENTER);
	}

}
