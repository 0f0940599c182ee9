package obvatia.forms.customer;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.applicationaccess.LabelPrinterComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.pwb.WebPortalUsersTable;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class JCustomerBasic extends JCustomerInner {

	protected transient ABSResourceBundle res;
	protected ABSGridBagPanel webPortalTab;
	protected JABSFaddingLabel titleDelayedEvenExchange;
	protected JABSFaddingLabel titleStandardQuantities;
	protected JABSCheckBox cbSoilCount;
	protected JLabel lblStandardQuantities;
	protected JLabel lblStandardsBasedOn;
	protected JLabel lblReturnLinen;
	protected ABSRBBtnGroup rbStandardQuantities;
	protected JABSOptionsComboBox cmbReturnLinen;
	protected JABSOptionsComboBox cmbStandardsBasedOn;
	protected JLabel lblCommunicationMethod;
	protected CommunicationMethodComboBox cmbCommunicationMethod;
	protected JABSCheckBox cbLinenOrderingMethod;
	protected JABSFaddingLabel titleStockCounting;
	protected JABSCheckBox cbImportOccupancyHHT;
	protected JABSCheckBox cbAllowNegativeStockCount;
	protected JABSCheckBox cbInscanBasedForecast;
	protected JLabel lblStockRoom;
	protected StockRoomComboBox cmbOrderingStockRoom;
	protected JLabel lblCleanReturns;
	protected JABSCheckBox cbCleanReturnsFreeOfCharge;
	protected JLabel lblSecondLanguage;
	protected LanguageComboBox cmbSecondLanguage;
	protected JABSCheckBox cbAllowRecalcPlannedData;
	protected boolean useLinenSmoothener;
	protected JABSCheckBox cbLinenReduceFactor;
	protected JABSOptionsComboBox cmbLinenReduceFactor;
	protected JABSCheckBox cbInternetOrdering;
	protected JABSCheckBox cbStockCountWebPortal;
	protected JABSCheckBox cbOrderByDateWebPortal;
	protected JABSCheckBox cbMaintainStockLevels;
	protected JABSCheckBox cbMaintainStandardDelivery;
	protected JABSCheckBox cbOrderLinen;
	protected JABSCheckBox cbOrderGarments;
	protected JABSCheckBox cbOrderSalesItems;
	protected JABSCheckBox cbGarmentsWebPortal;
	protected JABSCheckBox cbGarmentsUseFunctions;
	protected JABSCheckBox cbResidentialWebPortal;
	protected JABSCheckBox cbShowWebPortalBilling;
	protected JABSCheckBox cbShowWebPortalDelayedPieces;
	protected JABSCheckBox cbAutoApproveWebWorkOrder;
	protected JABSCheckBox cbWearerWebPortal;
	protected JABSFaddingLabel titleOrdering;
	protected JABSFaddingLabel titleProductFilter;
	protected JABSFaddingLabel titleGarmentWearerServices;
	protected JABSFaddingLabel titleResidentialServices;
	protected JABSFaddingLabel titleShipmentCheckScans;
	protected JLabel lblCustomerUses;
	protected JLabel lblCustomerMaintains;
	protected JLabel lblAllow;
	protected JLabel lblCustomerUses2;
	protected JLabel lblCustomerUses3;
	protected JLabel lblShow;
	protected JLabel lblLabels;
	protected JLabel lblLabelPrinter;
	protected JLabel lblEmailAddress;
	protected JLabel lblPassword;
	protected JLabel lblCustomerScans;
	protected ABSRBBtnGroup rbLabels;
	protected WebPortalUsersTable tableWebUsers;
	protected LabelPrinterComboBox cmbLabelPrinter;
	/**
	 * Both tab builders share one grid-bag layout rule: `indx` is the current row, and only the
	 * last component placed on a row increments it (`indx++`). Components placed with plain `indx`
	 * share that row, so reordering calls moves widgets between rows.
	 */
	protected JABSPasswordField txtPassword;
	protected JABSCheckBox cbApproveSupervisorRequired;
	protected JLabel lblCustomerRelated;
	protected JABSOptionsComboBox cmbCustomerRelated;
	protected JLabel lblOtherCustomer;
	protected JABSCustomerSearchField srfOtherCustomer;
	protected boolean useLvmInternet;
	protected boolean useBklInternet;
	protected boolean useWearerWeb;
	protected boolean usePwbInternet;
	protected boolean useShipmentCheckScan;
	protected boolean hasWEBORDERSUPERVISORAPPROVAL;
	protected boolean useSortingSystemDVT;
	protected boolean useModuleAvgBasedStd;
	protected boolean hasLinenDeliveryStabilizer;
	protected boolean useMAG;
	protected boolean hasORS;
	protected boolean hasWebPlannedData;
	protected boolean hasBM2Excess;
	protected JABSCheckBox cbItemsReceivedFromLaundry;
	protected JABSCheckBox cbItemsToSendToLaundry;
	protected JABSButton btnViewWebAndAppUsers;
	protected transient GenericEmailAddressPanel emailAddressForWebTabPanel;

	/**
	 * Builds the Ordering tab. The rows each optional feature flag adds are appended in a fixed
	 * order, so a disabled flag shifts every later row up rather than leaving a gap.
	 */
	protected ABSGridBagPanel buildTabOrdering() {
		int indx = 1;
		ABSGridBagPanel orderingTab = new ABSGridBagPanel();
		// The title in columns 1 to 4 and the title in columns 5 to 7 sit on the same first row.
		// Only the second call advances `indx`.
		orderingTab.addFilledComponent(titleDelayedEvenExchange, indx, 1, 4, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addFilledComponent(titleStockCounting, indx++, 5, 3, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addComponent(cbSoilCount, indx, 2, 3, 1);

		// This local label shadows the `lblAllow` field, so the Ordering tab gets a freshly
		// created label. The Web Portal tab places the field `lblAllow`, which this method never
		// assigns.
		JLabel lblAllow = new JLabel();
		lblAllow.setText(res.getString("lblAllow"));
		orderingTab.addComponent(lblAllow, indx, 5);
		orderingTab.addComponent(cbImportOccupancyHHT, indx++, 6);
		orderingTab.addComponent(lblReturnLinen, indx, 1);
		orderingTab.addComponent(cmbReturnLinen, indx, 2, 2, 1);
		orderingTab.addComponent(cbAllowNegativeStockCount, indx++, 6);
		orderingTab.addFilledComponent(titleStandardQuantities, indx++, 1, 7, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addComponent(lblStandardQuantities, indx, 1);
		orderingTab.addComponent(rbStandardQuantities.getRBButton(1), indx++, 2);

		// The reduce-factor checkbox and combo share a row with the first standard-quantities
		// radio button. They are placed before the `indx++` call for that button, so the row has
		// not advanced yet.
		if (this.useLinenSmoothener) {
			orderingTab.addComponent(cbLinenReduceFactor, indx, 6);
			orderingTab.addComponent(cmbLinenReduceFactor, indx, 7);
		}
		// The second radio button takes its own row regardless of `useLinenSmoothener`. With the
		// flag off, columns 6 and 7 of the previous row stay empty.
		orderingTab.addComponent(rbStandardQuantities.getRBButton(2), indx++, 2,
				2, 1);

		if (this.useModuleAvgBasedStd) {
			orderingTab.addComponent(lblStandardsBasedOn, indx, 1);
			orderingTab.addFilledComponent(cmbStandardsBasedOn, indx++, 2, 3, 1,
					GridBagConstraints.HORIZONTAL);
		}
		orderingTab.addComponent(lblCommunicationMethod, indx, 1);
		orderingTab.addFilledComponent(cmbCommunicationMethod, indx++, 2, 3, 1,
				GridBagConstraints.HORIZONTAL);
		if (this.hasLinenDeliveryStabilizer)
			orderingTab.addComponent(cbLinenOrderingMethod, indx++, 2, 3, 1);

		JABSFaddingLabel titleMiscellaneous2 = new JABSFaddingLabel();
		titleMiscellaneous2.setText(res.getString("titleMiscellaneous_Text"));
		orderingTab.addFilledComponent(titleMiscellaneous2, indx++, 1, 7, 1,
				GridBagConstraints.HORIZONTAL);

		orderingTab.addComponent(lblCustomerRelated, indx, 1);
		orderingTab.addFilledComponent(cmbCustomerRelated, indx++, 2, 3, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addComponent(lblOtherCustomer, indx, 1);
		orderingTab.addFilledComponent(srfOtherCustomer, indx++, 2, 3, 1,
				GridBagConstraints.HORIZONTAL);

		if (this.useSortingSystemDVT) {
			orderingTab.addComponent(cbInscanBasedForecast, indx++, 2, 3, 1);
		}

		if (this.useMAG) {
			orderingTab.addComponent(lblStockRoom, indx, 1);
			orderingTab.addFilledComponent(cmbOrderingStockRoom, indx++, 2, 3,
					1, GridBagConstraints.HORIZONTAL);
		}

		if (this.hasBM2Excess) {
			orderingTab.addComponent(lblCleanReturns, indx, 1);
			orderingTab.addComponent(cbCleanReturnsFreeOfCharge, indx++, 2, 3, 1);
		}

		if (this.hasORS) {
			orderingTab.addComponent(lblSecondLanguage, indx, 1);
			orderingTab.addComponent(cmbSecondLanguage, indx++, 2, 3, 1);
		}
		if (this.hasWebPlannedData)
			orderingTab.addComponent(cbAllowRecalcPlannedData, indx++, 2, 3, 1);

		return orderingTab;
	}

	/**
	 * Builds the Web Portal tab and also stores it in `webPortalTab`. `useShipmentCheckScan`
	 * decides both the first row and the closing section: either the web users table or the
	 * shipment check scan options.
	 */
	protected ABSGridBagPanel buildTabWebPortal() {
		int indx = 1;
		webPortalTab = new ABSGridBagPanel();
		if (this.useShipmentCheckScan) {
			// With shipment check scans enabled, the internet-ordering checkbox shares row 1 with
			// a right-aligned panel holding the users button. Without them, the checkbox takes row
			// 1 alone.
			webPortalTab.addComponent(cbInternetOrdering, indx, 1, 2, 1);

			JPanel panelTop = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			panelTop.add(this.btnViewWebAndAppUsers);

			webPortalTab.addFilledComponent(panelTop, indx++, 3, 3, 1,
					GridBagConstraints.HORIZONTAL);
		} else
			webPortalTab.addComponent(cbInternetOrdering, indx++, 1, 2, 1);

		if (this.useLvmInternet) {
			webPortalTab.addFilledComponent(titleOrdering, indx, 1, 3, 1,
					GridBagConstraints.HORIZONTAL);
			webPortalTab.addFilledComponent(titleProductFilter, indx++, 4, 4, 1,
					GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerUses, indx, 1, 1, 1);

			webPortalTab.addComponent(cbStockCountWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(lblAllow, indx, 4, 1, 1);
			webPortalTab.addComponent(cbOrderLinen, indx++, 5, 1, 1);

			webPortalTab.addComponent(cbOrderByDateWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(cbOrderGarments, indx++, 5, 1, 1);

			webPortalTab.addComponent(lblCustomerMaintains, indx, 1, 1, 1);
			webPortalTab.addComponent(cbMaintainStockLevels, indx, 2, 2, 1);
			webPortalTab.addComponent(cbOrderSalesItems, indx++, 5, 1, 1);
			webPortalTab.addComponent(cbMaintainStandardDelivery, indx++, 2, 2,
					1);
		}
		if (useBklInternet) {
			webPortalTab.addFilledComponent(titleGarmentWearerServices, indx++,
					1, 7, 1, GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerUses2, indx, 1, 1, 1);

			webPortalTab.addComponent(cbGarmentsWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(cbGarmentsUseFunctions, indx++, 5, 3, 1);

			// The wearer checkbox and the auto-approve checkbox share one row. Only auto-approve
			// advances `indx`, so when `useWearerWeb` is false, column 2 of that row stays blank.
			if (this.useWearerWeb)
				webPortalTab.addComponent(cbWearerWebPortal, indx, 2, 2, 1);

			webPortalTab
					.addComponent(cbAutoApproveWebWorkOrder, indx++, 5, 3, 1);

			if (this.hasWEBORDERSUPERVISORAPPROVAL)
				webPortalTab.addComponent(cbApproveSupervisorRequired, indx++,
						5, 3, 1);
			if (this.useWearerWeb) {
				webPortalTab.addComponent(lblEmailAddress, indx, 2, 1, 1);

				// `setComponentsOnPanel` places the e-mail components itself, starting at column 3
				// of the current row. The row is advanced here, so that method must not advance it
				// again.
				emailAddressForWebTabPanel.setComponentsOnPanel(webPortalTab,
						indx++, 3);

				webPortalTab.addComponent(lblPassword, indx, 2, 1, 1);
				webPortalTab.addFilledComponent(txtPassword, indx++, 3, 5, 1,
						GridBagConstraints.HORIZONTAL);
			}
		}
		if (usePwbInternet) {
			webPortalTab.addFilledComponent(titleResidentialServices, indx++, 1,
					7, 1, GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerUses3, indx, 1, 1, 1);

			webPortalTab.addComponent(cbResidentialWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(lblLabels, indx, 4, 1, 1);

			// The three `rbLabels` buttons stack in column 5 on consecutive rows, next to the
			// label-printer and "show" items in other columns of the same rows.
			webPortalTab.addComponent(rbLabels.getRBButton(1), indx++, 5, 1, 1);

			webPortalTab.addComponent(lblShow, indx, 2, 1, 1);
			webPortalTab.addComponent(cbShowWebPortalBilling, indx, 3, 1, 1);
			webPortalTab.addComponent(rbLabels.getRBButton(2), indx, 5, 1, 1);

			webPortalTab.addComponent(lblLabelPrinter, indx, 6, 1, 1);
			webPortalTab.addComponent(cmbLabelPrinter, indx++, 7, 1, 1);

			webPortalTab.addComponent(cbShowWebPortalDelayedPieces, indx, 3, 1,
					1);
			webPortalTab.addComponent(rbLabels.getRBButton(3), indx++, 5, 1, 1);
		}

		if (!this.useShipmentCheckScan) {
			// The table's preferred height is one third of the screen height. For example, a
			// 1080-pixel screen gives 360. The width keeps its current value, which is 0 if the
			// table has not been laid out yet.
			int screenHeight = (int) Toolkit.getDefaultToolkit()
					.getScreenSize().getHeight();
			this.tableWebUsers.setPreferredSize(new Dimension(tableWebUsers
					.getWidth(), screenHeight / 3));
			// The table spans 7 columns and 17 rows and fills in both directions, so it takes the
			// rest of the tab below the feature sections.
			webPortalTab.addFilledComponent(tableWebUsers, indx++, 1, 7, 17,
					GridBagConstraints.BOTH);
		} else {
			// Shipment Check Message
			webPortalTab.addFilledComponent(titleShipmentCheckScans, indx++, 1,
					7, 1, GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerScans, indx, 1, 1, 1);
			// Each scan checkbox gets its own row in column 2. The first one shares its row with
			// `lblCustomerScans`.
			webPortalTab.addComponent(cbItemsReceivedFromLaundry, indx++, 2, 1,
					1);
			webPortalTab.addComponent(cbItemsToSendToLaundry, indx++, 2, 1, 1);
		}

		return webPortalTab;
	}

}
