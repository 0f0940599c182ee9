package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.JABSPriceTable;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;

/**
 * Swing form for per-customer billing settings: createBillingPanel builds one card per billing
 * method (keys "1" to "5"), and several parts appear or not depending on system settings read at
 * build time.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {
	transient ABSResourceBundle res;

	private Customer cust = null;

	private boolean settlementActive;

	private JABSFaddingLabel titleBilling;
	private JLabel lblBillingMethod;
	private JABSOptionsComboBox cmbBillingMethod;

	private JLabel lblResidualValueScheme;
	private ResidualValueSchemeComboBox cmbResidualValueScheme;

	private JABSCheckBox cbResetRvUponReissue;
	private JABSPriceField txtCustomerReissuePrice;
	private JLabel lblEndRentDateMethod;
	private JABSOptionsComboBox cmbEndRentDateMethod;
	private JABSCheckBox cbMinResidualValueAmount;
	private JGenericPriceField minResValueAmountField;

	private JLabel lblDepreciationLossScheme;
	private ResidualValueSchemeComboBox cmbDepreciationLossScheme;

	private JButton btnPerReasonCode;

	private JPanel cardPanel;
	private CardLayout cardLayout;

	private JLabel lblCircInventory1;
	private JABSRentalQtysField dfCircInventory1;
	private JABSRadioButton rbFixedQty;
	private JABSRedisplayField txtFixedQty;
	private JABSRadioButton rbChangesPerWeek;
	private JABSCheckBox cbChargeOveruse1;
	private JABSCheckBox cbDelFreqRelatedPricing;
	private JABSCheckBox cbChargeWashesOnlyCOG1;
	private JABSCheckBox cbChargeWash;
	private ButtonGroup btnGroup1;
	private JABSCheckBox cbUserFixedNumbersOfWearers;
	private JABSRedisplayField txtNumberOfWearer;
	private JABSRedisplayField txtNumberOfChanges;
	private JLabel lblOfChanges;
	private JABSButton btnFixedWearersChanges;

	private ABSRBBtnGroup btnGroupInvBillingTypeBM2;
	private JABSRentalQtysField dfCircInventory2;
	private JABSRealQtyInCircField dfRealCirc;
	private JLabel lblChargeBasedOn2;
	private JABSRadioButton rbMinTurnArround;
	private JABSSpinField spMinTurnArround;
	private JABSRealTextField txtMinTurnAround;
	private JLabel lblPercentage2;
	private JLabel lblMinTurnAround;
	private JABSRadioButton rbMinQuantity;
	private JABSSpinField spMinQuantity;
	private JLabel lblCalcRentEvery;
	private JABSOptionsComboBox cmbCalcRentEvery;
	private JABSCheckBox cbAutoReplacementDifference;
	private JLabel lblChargeExcess;
	private ABSRBBtnGroup rbChargeExcess;
	private JABSCheckBox cbChargeLossForPool;
	private JLabel lblPriceUsage;
	private ABSRBBtnGroup rbPriceUsage;

	private ABSRBBtnGroup btnGroupInvBillingType;
	private JABSCheckBox cbChargeLossForNotReturnedPool;
	private JABSRentalQtysField dfCircInventory3;
	private JABSCheckBox cbChargeOveruse3;
	private JLabel lblAfterDeprecCharge;
	private JABSSpinField spAfterDeprecCharge;
	private JLabel lblPercentage3;
	private JLabel lblChargeWashesFor3;
	private JABSCheckBox cbChargeWashesOnlyCOG3;
	private JABSOptionsComboBox cmbChargeWashesFor3;
	private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
	private JABSCheckBox cbInvWashBasedOnSoil;
	private JLabel lblAfterWeeks;
	private JLabel lblAfterDays;
	private JLabel lblAfterDaysBM2;
	private JLabel lblChargeRentNotReturned;
	private JABSSpinField spAfterWeeks;
	private JABSSpinField spAfterDays;
	private JABSSpinField spAfterDaysBM2;
	private JABSOptionsComboBox cmbChargeRentNotReturned;

	private JABSCheckBox cbFreeCleanChange;
	private boolean hasFreeCleanChange;

	private JLabel lblCircInventory4;
	private JABSRentalQtysField dfCircInventory4;
	private JLabel lblChargeWashesFor4;
	private JABSOptionsComboBox cmbChargeWashesFor4;
	private JLabel lblChargeWashesOnlyCOG4;
	private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
	private JABSCheckBox cbChargeLossForNotReturnedPoolCOG4;
	private JLabel lblChargeLossForNotReturnedPoolCOG4;
	private JLabel lblAfterDaysCOG4;
	private JABSSpinField spAfterDaysCOG4;

	private JLabel lblRealQty;
	private JABSRadioButton rbRealQty5;
	private JABSRadioButton rbChangesPerWeek5;

	private JABSCheckBox cbChargeOveruse5;
	private JABSCheckBox cbChargeWashesOnlyCOG5;
	private JABSCheckBox cbReturnStockAllowed5;

	private JButton btnBuyOut;

	private transient ChargeWashesRBGroup chargeWashesRBGroup;

	/**
	 * Builds every billing control and the five-card panel. Settings are read first because they
	 * decide which controls exist at all: the checkboxes made only under settlementActive,
	 * hasFreeCleanChange or bill3PriceType != 0 stay null otherwise, so any later use of them must
	 * check the same flag.
	 */
	private void createBillingPanel() {
		recOnSiteInv = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDONSITEINVENTORY");

		try {
			// If reading this setting throws, bill3PriceType and isFixedBill3PriceType keep their
			// previous values and building goes on; the price-usage row of card 3 then follows
			// whatever bill3PriceType already held.
			bill3PriceType = ProxyAppServer.getInstance().getIntegerSettingValue("BILL3PRICETYPE");
			isFixedBill3PriceType = !ProxyAppServer.getInstance().isSettingUsedAsDefault("BILL3PRICETYPE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			// A failure here is only logged, not reported to the user, and lossForPoolMethod keeps
			// its prior value. The texts of the two not-returned-pool controls below switch on
			// this value being 2.
			lossForPoolMethod = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLMETHOD");
		} catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
		}

		settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");

		// Both groups are created before the combo boxes that are built from them. Cards 3 and 4
		// each get their own combo box from the same chargeWashesRBGroup.
		chargeWashesRBGroup = new ChargeWashesRBGroup();
		chargeRentNotReturnedRBGroup = new ChargeRentNotReturnedRBGroup();

		// Create Billing panel
		// Title Label Graphic
		titleBilling = new JABSFaddingLabel();
		titleBilling.setText(res.getString("titleBilling_Text"));

		lblBillingMethod = new JLabel();
		lblBillingMethod.setText(res.getString("lblBillingMethod_Text"));

		cmbBillingMethod = ProductListPerCustomerTableModel.createBillingMethodRBGroupModel().createComboBox();
		cmbBillingMethod.setNotNull(true);
		// The billing method starts with no selection, so getSelectedOption() further down in this
		// method is read before any customer is loaded.
		cmbBillingMethod.setSelectedItem(null);
		lblBillingMethod.setLabelFor(cmbBillingMethod);

		lblResidualValueScheme = new JLabel();
		lblResidualValueScheme.setText(res.getString("lblResidualValueScheme_Text"));

		cmbResidualValueScheme = ResidualValueSchemeComboBox.createEmptyComboBox();

		cmbResidualValueScheme.setNotNull(true);
		// Both residual-value schemes take their entries from element 0 of comboFixedInfo, which
		// must be filled before this method runs.
		cmbResidualValueScheme.setModelData((ArrayList)comboFixedInfo.get(0));
		lblResidualValueScheme.setLabelFor(cmbResidualValueScheme);
		cmbResidualValueScheme.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The minimum-residual-value checkbox is enabled only when a scheme is picked, a
				// customer is loaded, and that customer charges residual value. With no customer
				// it stays disabled.
				cbMinResidualValueAmount.setEnabled(
						cmbResidualValueScheme.getSelectedItem() != null
								&& cust != null
								&& cust.isChargeResidualValue());
			}
		});

		cbResetRvUponReissue = new JABSCheckBox(res.getString("cbResetRvUponReissue"));
		cbResetRvUponReissue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionResetRvUponReissu();
			}
		});
		minResValueAmountField = new JGenericPriceField( 108 );
		minResValueAmountField.setNumberFormat(NumberFormat.getInstance());
		minResValueAmountField.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		minResValueAmountField.setTitle(res.getString("CustomerMinResValueAmount_History"));
		cbMinResidualValueAmount = new JABSCheckBox(res.getString("cbMinResidualValueAmount"));
		cbMinResidualValueAmount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionMinResValueAmount();
			}
		});

		// The end-rent-date controls exist only when this setting is 1. Otherwise both fields stay
		// null and are not placed on any card.
		if (settingPLPCDETERMINEENDRENTDATE == 1){
			lblEndRentDateMethod = new JLabel(res.getString("lblEndRentDateMethod"));
			cmbEndRentDateMethod = new ProductListPerCustomerTableModel.EndRentDateMethodRBBtnGroup().createComboBox();
		}

		txtCustomerReissuePrice = new JABSPriceField(this);
		txtCustomerReissuePrice.setOptimizePriceField(true);
		txtCustomerReissuePrice.setPreferredSize(new Dimension(75, 19));
		txtCustomerReissuePrice.setPriceType("CUSTOMERREISSUEPRICE");
		txtCustomerReissuePrice.setTitle(res.getString("titleCustomerReissuePrices"));
		// Four fraction digits, the same as the service-costs price field below.
		txtCustomerReissuePrice.setFractionDigits( 4 );

		lblDepreciationLossScheme = new JLabel();
		lblDepreciationLossScheme.setText(res.getString("lblDepreciationLossScheme_Text"));

		cmbDepreciationLossScheme = ResidualValueSchemeComboBox.createEmptyComboBox();
		cmbDepreciationLossScheme.setModelData((ArrayList)comboFixedInfo.get(0));
		lblDepreciationLossScheme.setLabelFor(cmbDepreciationLossScheme);

		btnPerReasonCode = new JButton();
		btnPerReasonCode.setText(res.getString("btnPerReasonCode_Text"));
		btnPerReasonCode.setVisible(isBNLCustomer);
		btnPerReasonCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPerReasonCode();
			}
		});

		// Card layout
		lblCircInventory1 = new JLabel();
		lblCircInventory1.setText(res.getString("lblCircInventory1_Text"));

		dfCircInventory1 = new JABSRentalQtysField(1);
		dfCircInventory1.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		dfCircInventory1.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));

		rbFixedQty = new JABSRadioButton();
		rbFixedQty.setText(res.getString("rbFixedQty_Text"));

		txtFixedQty = new JABSRedisplayField();
		txtFixedQty.setHorizontalAlignment(SwingConstants.RIGHT);
		txtFixedQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		rbChangesPerWeek = new JABSRadioButton();
		rbChangesPerWeek.setText(res.getString("trbChangesPerWeek_Text"));

		if (settlementActive){
			cbChargeOveruse1 = new JABSCheckBox();
			cbChargeOveruse1.setText(res.getString("cbChargeOveruse_Text"));
		}

		// btnGroup1 is not created here, so it must already be set before this method runs, or
		// these calls throw. Adding both buttons to it makes fixed quantity and changes per week
		// mutually exclusive.
		btnGroup1.add(rbFixedQty);
		btnGroup1.add(rbChangesPerWeek);

		cbDelFreqRelatedPricing = new JABSCheckBox();
		cbDelFreqRelatedPricing.setText(res.getString("cbDelFreqRelatedPricing_Text"));

		cbChargeWashesOnlyCOG1 = new JABSCheckBox();
		cbChargeWashesOnlyCOG1.setText(res.getString("cbChargeWashesOnlyCOG_Text"));

		cbChargeWash = new JABSCheckBox();
		cbChargeWash.setText(res.getString("cbChargeWash_Text"));

		// create checkbox fixed number of wearers
		cbUserFixedNumbersOfWearers = new JABSCheckBox();
		cbUserFixedNumbersOfWearers.setText(res.getString("cbUserFixedNumberOfWearers"));

		// create fields number of wearer
		txtNumberOfWearer = new JABSRedisplayField();
		txtNumberOfWearer.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		// create fields number of changes
		txtNumberOfChanges = new JABSRedisplayField();
		txtNumberOfChanges.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblOfChanges = new JLabel(res.getString("lblNumberOfChanges"));

		// create button to open additional configuration dialog for fixed wearers and changes
		btnFixedWearersChanges = new JABSButton("...");
		// Opens the extra dialog for fixed wearers and changes. The button is placed on card 1
		// only when systemSettingFixedWearersChanges > 0.
		btnFixedWearersChanges.addActionListener(ev -> openFixedWearersDialog());

		btnGroupInvBillingTypeBM2 = ProductListPerCustomerTableModel.createInvBillingTypeBM2RBGroupModel()
				.createABSRBBtnGroup();

		dfCircInventory2 = new JABSRentalQtysField(1);
		dfCircInventory2.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		dfCircInventory2.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));

		// getParentFrame() is read now, so the frame has to be known by the time the panel is
		// built.
		dfRealCirc = new JABSRealQtyInCircField(getParentFrame());
		dfRealCirc.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		lblChargeBasedOn2 = new JLabel();
		lblChargeBasedOn2.setText(res.getString("lblChargeBasedOn"));

		rbMinTurnArround = new JABSRadioButton();
		rbMinTurnArround.setText(res.getString("rbMinTurnArround_Text"));

		spMinTurnArround = new JABSSpinField();
		spMinTurnArround.setMinMaxValues(0, 9999);

		lblMinTurnAround = new JLabel();
		lblMinTurnAround.setText(res.getString("rbMinTurnArround_Text"));

		// Minimum turnaround as a percentage: positive, two decimals, capped at 100. For example,
		// 12.5 is accepted and 150 is not.
		txtMinTurnAround = new JABSRealTextField(6, 2);
		txtMinTurnAround.setFractionDigits(2);
		txtMinTurnAround.setPositive(true);
		txtMinTurnAround.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblMinTurnAround.setLabelFor(txtMinTurnAround);
		txtMinTurnAround.setMaxValue(100D);

		lblChargeExcess = new JLabel();
		lblChargeExcess.setText(res.getString("lblChargeExcess"));

		rbChargeExcess = new ProductListPerCustomerTableModel.ChargeExcessRBBtnGroup().createABSRBBtnGroup();
		lblChargeExcess.setLabelFor(rbChargeExcess);

		cbChargeLossForPool = new JABSCheckBox();

		// This text is chosen only once, while building. Since the billing method has no selection
		// yet (see above), the label follows that initial state and does not change later in this
		// method.
		cbChargeLossForPool.setText(res
				.getString(
						cmbBillingMethod.getSelectedOption() == 2 && hasLossForPool ? "cbChargeLossForPool" : "cbChargeLossForPool2"
				));

		cbChargeLossForPool.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// spAfterDaysBM2 is only assigned a few lines further down. That works because the
				// listener runs later, on a click, after the field exists.
				spAfterDaysBM2.setEnabled(cbChargeLossForPool.isSelected());
			}
		});

		spAfterDaysBM2 = new JABSSpinField();
		// The day count starts at 1, not 0, the same as spAfterDays and spAfterDaysCOG4.
		spAfterDaysBM2.setMinMaxValues(1, 999);
		// Shown only for billing method 2 with loss-for-pool. As with the label text, this is
		// decided from the selection at build time.
		spAfterDaysBM2.setVisible(cmbBillingMethod.getSelectedOption() == 2 && hasLossForPool);
		spAfterDaysBM2.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblAfterDaysBM2 = new JLabel();
		lblAfterDaysBM2.setText(res.getString("lblAfterDays"));
		lblAfterDaysBM2.setVisible(cmbBillingMethod.getSelectedOption() == 2 && hasLossForPool);

		lblPercentage2 = new JLabel("%");

		rbMinQuantity = new JABSRadioButton();
		rbMinQuantity.setText(res.getString("rbMinQuantity_Text"));

		spMinQuantity = new JABSSpinField();
		spMinQuantity.setMinMaxValues(0, 9999);

		lblCalcRentEvery = new JLabel();
		lblCalcRentEvery.setText(res.getString("lblCalcRentEvery_Text"));

		cmbCalcRentEvery = ProductListPerCustomerTableModel.createCalcRentEveryRBGroupModel().createComboBox();
		lblCalcRentEvery.setLabelFor(cmbCalcRentEvery);

		// A local group that makes minimum turnaround and minimum quantity mutually exclusive on
		// card 2.
		ButtonGroup btnGroup2 = new ButtonGroup();
		btnGroup2.add(rbMinTurnArround);
		btnGroup2.add(rbMinQuantity);

		cbAutoReplacementDifference = new JABSCheckBox();
		cbAutoReplacementDifference.setText(res.getString("cbAutomReplForDiff"));
		if (bill3PriceType != 0) {
			lblPriceUsage = new JLabel();
			lblPriceUsage.setText(res.getString("lblPriceUsage"));
			rbPriceUsage = new ProductListPerCustomerTableModel.PriceUsageRBBtnGroup().createABSRBBtnGroup();
			lblPriceUsage.setLabelFor(rbPriceUsage);
		}

		btnGroupInvBillingType = ProductListPerCustomerTableModel.createInvBillingTypeRBGroupModel().createABSRBBtnGroup();

		cbChargeLossForNotReturnedPool = new JABSCheckBox();
		// Only method 2 uses the "cbNotRetAfterDays" text. Any other value, including a failed
		// read, uses the "2" variant.
		if (lossForPoolMethod == 2) {
			cbChargeLossForNotReturnedPool.setText(res.getString("cbNotRetAfterDays"));
		} else {
			cbChargeLossForNotReturnedPool.setText(res.getString("cbNotRetAfterDays2"));
		}

		dfCircInventory3 = new JABSRentalQtysField(1);
		dfCircInventory3.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		dfCircInventory3.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));

		if (settlementActive){
			cbChargeOveruse3 = new JABSCheckBox();
			cbChargeOveruse3.setText(res.getString("cbChargeOveruse_Text"));
		}

		lblAfterDeprecCharge = new JLabel();
		lblAfterDeprecCharge.setText(res.getString("lblAfterDeprecCharge_Text"));

		spAfterDeprecCharge = new JABSSpinField();
		spAfterDeprecCharge.setMinMaxValues(0, 100);

		lblPercentage3 = new JLabel("%");

		lblAfterWeeks = new JLabel();
		lblAfterWeeks.setText(res.getString("lblAfterWeeks"));

		spAfterWeeks = new JABSSpinField();
		spAfterWeeks.setMinMaxValues(0, 999);
		spAfterWeeks.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblAfterDays = new JLabel();
		lblAfterDays.setText(res.getString("lblAfterDays"));
		lblAfterDays.setVisible(hasLossForPool);

		spAfterDays = new JABSSpinField();
		spAfterDays.setMinMaxValues(1, 999);
		// The days spinner and its label show only with loss-for-pool. The checkbox next to them
		// on card 3 is hidden in all cases further down.
		spAfterDays.setVisible(hasLossForPool);
		spAfterDays.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblChargeWashesFor3 = new JLabel();
		lblChargeWashesFor3.setText(res.getString("lblChargeWashesFor3_Text"));

		cmbChargeWashesFor3 = chargeWashesRBGroup.createComboBox();
		cmbChargeWashesFor3.setNotNull(true);
		lblChargeWashesFor3.setLabelFor(cmbChargeWashesFor3);

		lblChargeRentNotReturned = new JLabel();
		lblChargeRentNotReturned.setText(res.getString("lblChargeRentNotReturned"));

		cmbChargeRentNotReturned = chargeRentNotReturnedRBGroup.createComboBox();
		lblChargeRentNotReturned.setLabelFor(cmbChargeRentNotReturned);

		cbChargeWashesOnlyCOG3 = new JABSCheckBox();
		cbChargeWashesOnlyCOG3.setText(res.getString("cbSeparateWash"));
		cbInvoiceFrequencyRelatedRentPrice = new JABSCheckBox();
		cbInvoiceFrequencyRelatedRentPrice.setText(res.getString("cbInvoiceFrequencyRelatedRentPrice"));
		cbInvWashBasedOnSoil = new JABSCheckBox();
		cbInvWashBasedOnSoil.setText(res.getString("cbInvWashBasedOnSoil"));

		lblChargeServiceCosts = new JLabel();
		lblChargeServiceCosts.setText(res.getString("lblServiceCosts"));

		rbChargeServiceCosts = new ProductListPerCustomerTableModel.ChargeServiceCostsRBGroup().createABSRBBtnGroup();
		lblChargeServiceCosts.setLabelFor(rbChargeServiceCosts);

		lblChargeServiceCostsFor = new JLabel();
		lblChargeServiceCostsFor.setText(res.getString("lblServiceCostsBasedOn"));

		rbChargeServiceCostsFor = new ProductListPerCustomerTableModel.ChargeServiceCostsForRBGroup().createABSRBBtnGroup();
		lblChargeServiceCostsFor.setLabelFor(rbChargeServiceCostsFor);

		// This anonymous subclass changes how the service-costs price is displayed. If there is no
		// price or an empty list, the field and its tooltip are cleared. If the prices mix COG and
		// non-COG types, the field shows "Multiple" with an HTML table of all prices as the
		// tooltip. If every price is the same type, it shows the field's value and no tooltip.
		txtCustomerServiceCostsPrice = new JABSPriceField(this) {
			public JABSPriceTable createDialog() {
				// Uses the dialog variant whose delete button has no link action. The argument 1
				// is passed through as it stands.
				return super.createDialogWithNoLinkActionToButtonDelete(1);
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void refresh() {
				super.refresh();

				if (getAllPrices() == null || getAllPrices().size() == 0) {
					setToolTipText("");
					clearField();
				} else {
					// This local res is a different bundle ("Prices_Res") from the form's own res
					// field, and it hides that field inside this method.
					ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
					String priceList = res.getString("Price_List");
					String cogOnly = res.getString("colCOGOnly");
					String price = res.getString("Price1");
					String priceListDesc = "";
					String tooltipText = "<HTML><head><title></title><style type=\"text/css\"><!-- td { font-size : 10pt;font-family : Arial;}//--></style></head><body>   <table border=\"0\" width=\"100%\"><tr> <td>" + priceList + "</td><td align=\"center\">" + cogOnly + "</td><td align=\"right\">" + price + "</td></tr>";
					Iterator it = getAllPrices().iterator();
					String type = "";
					boolean isMultiple = false;
					StringBuilder buf = new StringBuilder();

					while(it.hasNext()) {
						PlpcServiceCostsPrice poPrice = (PlpcServiceCostsPrice) it.next();

						// The first price fixes the reference type: type 1 means "COG", anything
						// else means "LOG".
						if (type.isEmpty()) {
							type = (poPrice.getPriceType() == 1) ? "COG" : "LOG";
						}

						// A later price of the other type sets isMultiple. For example, types 1,
						// 1, 0 give true, while 1, 1 give false. A type that is neither 0 nor 1
						// never sets it.
						if ((poPrice.getPriceType() == 1 && type.equals("LOG")) || (poPrice.getPriceType() == 0 && type.equals("COG"))) {
							isMultiple = true; //show "Multiple" in the price
						}

						priceListDesc = res.getString("Customer_specific");
						String strCOG = " ";
						if (poPrice.getPriceType() == 1) {
							strCOG = "X";
						}
						ABSUtil.concatenateStringsToStringBuilder(buf,
								new String[]{"<tr> <td>" + priceListDesc + "</td><td align=\"center\">" + strCOG + "</td><td align=\"right\">" + priceField.getFormatter().format(poPrice.getPrice()) + "</td></tr>"});
					}

					tooltipText += buf.toString() + "</table></body></html>";

					//set either the list prices or "Multiple"
					if (isMultiple) {
						setToolTipText(tooltipText);
						setText(res.getString("_multiple_1")); //Multiple
					} else {
						setToolTipText("");
						// With a single type, the text comes from priceField's value rather than
						// from the listed prices.
						setText(priceField.getFormatter().format(priceField.getValue()));
					}
				}
			}
		};
		txtCustomerServiceCostsPrice.setOptimizePriceField(true);
		txtCustomerServiceCostsPrice.setPreferredSize(new Dimension(75, 19));
		txtCustomerServiceCostsPrice.setPriceType("PLPCSERVICECOSTSPRICE");
		txtCustomerServiceCostsPrice.setTitle(res.getString("titleServiceCosts"));
		txtCustomerServiceCostsPrice.setFractionDigits(4);

		if (hasFreeCleanChange) {
			cbFreeCleanChange = new JABSCheckBox();
			cbFreeCleanChange.setText(res.getString("cbFreeCleanChange"));
		}

		lblCircInventory4 = new JLabel();
		lblCircInventory4.setText(res.getString("lblCircInventory1_Text"));

		dfCircInventory4 = new JABSRentalQtysField(1);
		dfCircInventory4.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));
		dfCircInventory4.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		lblChargeWashesFor4 = new JLabel();
		lblChargeWashesFor4.setText(res.getString("lblChargeWashesFor3_Text"));

		cmbChargeWashesFor4 = chargeWashesRBGroup.createComboBox();
		cmbChargeWashesFor4.setNotNull(true);
		lblChargeWashesFor4.setLabelFor(cmbChargeWashesFor4);

		lblChargeWashesOnlyCOG4 = new JLabel();
		lblChargeWashesOnlyCOG4.setText(res.getString("lblChargeWashesOnlyCOG4"));

		btnChargeWashesOnlyCOG4 = ProductListPerCustomerTableModel.createChargeWashPriceTypesRBGroupModel().createABSRBBtnGroup();

		cbChargeLossForNotReturnedPoolCOG4 = new JABSCheckBox();
		cbChargeLossForNotReturnedPoolCOG4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spAfterDaysCOG4.setEnabled(cbChargeLossForNotReturnedPoolCOG4.isSelected());
				// Toggling the not-returned-pool option on card 4 also enables the days spinner
				// and calls updatePrices(true).
				updatePrices(true);
			}
		});

		lblChargeLossForNotReturnedPoolCOG4 = new JLabel();
		if (lossForPoolMethod==2) {
			lblChargeLossForNotReturnedPoolCOG4.setText(res.getString("cbNotRetAfterDays"));
		} else {
			lblChargeLossForNotReturnedPoolCOG4.setText(res.getString("cbNotRetAfterDays2"));
		}

		spAfterDaysCOG4 = new JABSSpinField();
		// The initial value 1 is set before the range 1 to 999, so the start value already lies
		// inside it.
		spAfterDaysCOG4.setIntValue(1);
		spAfterDaysCOG4.setMinMaxValues(1, 999);

		lblAfterDaysCOG4 = new JLabel();
		lblAfterDaysCOG4.setText(res.getString("lblAfterDays"));

		lblRealQty = new JLabel();
		lblRealQty.setText(res.getString("lblChargeWashes_Text"));

		rbRealQty5 = new JABSRadioButton();
		rbRealQty5.setText(res.getString("rbRealQuantities_Text"));

		rbChangesPerWeek5 = new JABSRadioButton();
		rbChangesPerWeek5.setText(res.getString("trbChangesPerWeek_Text"));

		cbChargeOveruse5 = new JABSCheckBox();
		cbChargeOveruse5.setText(res.getString("cbChargeOveruse_Text"));

		cbChargeWashesOnlyCOG5 = new JABSCheckBox();
		cbChargeWashesOnlyCOG5.setText(res.getString("cbChargeWashesOnlyCOG_Text"));

		cbReturnStockAllowed5 = new JABSCheckBox();
		cbReturnStockAllowed5.setText(res.getString("cbReturnStockAllowed_Text"));

		btnBuyOut = new JButton();
		btnBuyOut.setText(res.getString("btnBuyOut_Text"));

		boolean enableLeaseBuyBack = false;
		try {
			// If reading the user-group flag fails, it stays false and the buy-out button stays
			// hidden.
			enableLeaseBuyBack = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isEnableLeaseBuyBack();
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		btnBuyOut.setVisible( enableLeaseBuyBack );
		btnBuyOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Buy-out runs only if the user confirms. showConfirmDialog returns 0 for Yes.
				if (0 == JOptionPane.showConfirmDialog(thisObj, res.getString("msgBuyOut"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					actionBuyOut();
				}
			}
		});

		ButtonGroup btnGroup5 = new ButtonGroup();
		btnGroup5.add(rbRealQty5);
		btnGroup5.add(rbChangesPerWeek5);

		// Card Panel
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);

		// Card 1
		ABSGridBagPanel gridBagPanel1 = new ABSGridBagPanel();
		gridBagPanel1.addComponent(lblCircInventory1, 1, 1, 2, 1);
		gridBagPanel1.addAnchoredComponent(dfCircInventory1, 1, 3, GridBagConstraints.EAST);

		gridBagPanel1.addComponent(rbFixedQty, 2, 1, 2, 1);
		gridBagPanel1.addAnchoredComponent(txtFixedQty, 2, 3, GridBagConstraints.EAST);

		gridBagPanel1.addComponent(rbChangesPerWeek, 3, 1, 2, 1);
		// Optional rows are counted with line so that card 1 leaves no gaps whichever checkboxes
		// are present. Rows 1 to 3 are fixed.
		int line = 4;
		if (settlementActive) {
			gridBagPanel1.addAnchoredComponent(cbChargeOveruse1, line++, 2, GridBagConstraints.EAST);
		}
		gridBagPanel1.addComponent(cbDelFreqRelatedPricing, line++, 2, 3, 1);
		// The charge-wash checkbox replaces the COG-only checkbox: at most one of the two is
		// added, and the COG one needs cogEnabled.
		if (systemSettingChargeWashChGPerWeek) {
			gridBagPanel1.addComponent(cbChargeWash, line++, 2, 3, 1);
		}
		else if (cogEnabled && !systemSettingChargeWashChGPerWeek) {
			gridBagPanel1.addComponent(cbChargeWashesOnlyCOG1, line++, 2, 3, 1);
		}

		if (systemSettingFixedWearersChanges > 0) {
			gridBagPanel1.addComponent(cbUserFixedNumbersOfWearers, line, 2, 1, 1);
			gridBagPanel1.addComponent(txtNumberOfWearer, line, 3, 1, 1);
			gridBagPanel1.addComponent(lblOfChanges, line, 4, 1, 1);
			gridBagPanel1.addComponent(txtNumberOfChanges, line, 5, 1, 1);
			// All five fixed-wearer controls share one row, so line only moves on with the last of
			// them.
			gridBagPanel1.addComponent(btnFixedWearersChanges, line++, 6, 1, 1);
		}

		// Card 2
		ABSGridBagPanel gridBagPanel2 = new ABSGridBagPanel();
		int rowBM2 = 1;
		gridBagPanel2.addComponent(btnGroupInvBillingTypeBM2.getRBButton(0), rowBM2, 1, 2, 1);
		gridBagPanel2.addAnchoredComponent(dfCircInventory2, rowBM2++, 2, 2, 1, GridBagConstraints.EAST);
		gridBagPanel2.addComponent(btnGroupInvBillingTypeBM2.getRBButton(1),
				rowBM2, 1, 2, 1);
		gridBagPanel2.addAnchoredComponent(dfRealCirc, rowBM2++, 2, 2, 1, GridBagConstraints.EAST);
		gridBagPanel2.addComponent(lblChargeBasedOn2, rowBM2++, 1, 2, 1);
		
		gridBagPanel2.addComponent(rbMinTurnArround, rowBM2, 1, 2, 1);
		// The turnaround text field and spinner sit in the same cell, so the code elsewhere is
		// expected to make only one of them visible.
		gridBagPanel2.addAnchoredComponent(txtMinTurnAround, rowBM2, 3, GridBagConstraints.EAST);
		gridBagPanel2.addAnchoredComponent(spMinTurnArround, rowBM2, 3, GridBagConstraints.EAST);
		gridBagPanel2.addAnchoredComponent(lblPercentage2, rowBM2++, 4, GridBagConstraints.WEST);
		gridBagPanel2.addComponent(rbMinQuantity, rowBM2, 1, 2, 1);
		gridBagPanel2.addAnchoredComponent(spMinQuantity, rowBM2++, 3, GridBagConstraints.EAST);
		gridBagPanel2.addComponent(lblCalcRentEvery, rowBM2, 1);
		gridBagPanel2.addFilledComponent(cmbCalcRentEvery, rowBM2++, 2, 4, 1,
				GridBagConstraints.HORIZONTAL);

		if (hasAutoReplaceDifference) {
			gridBagPanel2.addFilledComponent(cbAutoReplacementDifference, rowBM2++, 1, 4, 1,
					GridBagConstraints.HORIZONTAL);
		}
		gridBagPanel2.addComponent(lblChargeExcess, rowBM2, 1);
		gridBagPanel2.addComponent(rbChargeExcess.getRBButton(0), rowBM2++, 2, 2, 1);
		gridBagPanel2.addComponent(rbChargeExcess.getRBButton(1), rowBM2++, 2, 2, 1);
		gridBagPanel2.addComponent(rbChargeExcess.getRBButton(2), rowBM2++, 2, 2, 1);
		gridBagPanel2.addFilledComponent(cbChargeLossForPool, rowBM2, 1, 2, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel2.addComponent(spAfterDaysBM2, rowBM2, 3, 1, 1);
		gridBagPanel2.addComponent(lblAfterDaysBM2, rowBM2++, 4, 1, 1);

		// Card 3
		ABSGridBagPanel gridBagPanel3 = new ABSGridBagPanel();
		JPanel northPanelBM3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		int rowBM3 = 1;
		int colBM3 = 1;
		if (bill3PriceType != 0) {
			northPanelBM3.add(lblPriceUsage);
			northPanelBM3.add(rbPriceUsage.getRBButton(1));
			northPanelBM3.add(rbPriceUsage.getRBButton(2));
			northPanelBM3.add(rbPriceUsage.getRBButton(3));
			// The price-usage row appears only when bill3PriceType is not 0. It shows buttons 1 to
			// 3, and button 0 is never placed here.
			gridBagPanel3.addComponent(northPanelBM3, rowBM3++, colBM3);
		}
		gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(0), rowBM3, colBM3,
				1, 1);
		gridBagPanel3.addAnchoredComponent(dfCircInventory3, rowBM3++, colBM3 + 1, 1, 1, GridBagConstraints.EAST);
		gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(1), rowBM3++, colBM3, 3,
				1);
		gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(2), rowBM3++,
				colBM3, 3, 1);
		// Buttons 3 and 4 of the inventory billing type, the after-weeks spinner and the
		// not-returned rent combo need on-site inventory recording. Button 4 and what follows it
		// are also left out when settlement is active.
		if (recOnSiteInv) {
			gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(3), rowBM3++,
					colBM3, 3, 1);
			if (!settlementActive) {
				gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(4),
						rowBM3, colBM3, 3, 1);
				gridBagPanel3.addAnchoredComponent(spAfterWeeks, rowBM3, colBM3 + 3, 1, 1,
						GridBagConstraints.EAST);
				gridBagPanel3.addAnchoredComponent(lblAfterWeeks, rowBM3++, colBM3 + 4, GridBagConstraints.WEST);

				gridBagPanel3.addAnchoredComponent(lblChargeRentNotReturned, rowBM3, colBM3, GridBagConstraints.EAST);
				gridBagPanel3.addFilledComponent(cmbChargeRentNotReturned, rowBM3++, colBM3 + 1, 4, 1,
						GridBagConstraints.HORIZONTAL);
			}
		}
		gridBagPanel3.addComponent(cbChargeLossForNotReturnedPool, rowBM3, colBM3, 3, 1);
		// The checkbox takes its grid cell but is hidden here. The days spinner and label in the
		// same row follow hasLossForPool on their own.
		cbChargeLossForNotReturnedPool.setVisible(false);
		gridBagPanel3.addAnchoredComponent(spAfterDays, rowBM3, colBM3 + 3, 1, 1, GridBagConstraints.EAST);
		gridBagPanel3.addAnchoredComponent(lblAfterDays, rowBM3++, colBM3 + 4, GridBagConstraints.WEST);

		if (settlementActive) {
			gridBagPanel3.addComponent(cbChargeOveruse3, rowBM3++, colBM3, 2, 1);
		}
		gridBagPanel3.addComponent(cbChargeWashesOnlyCOG3, rowBM3++, colBM3, 2, 1);
		gridBagPanel3.addComponent(lblAfterDeprecCharge, rowBM3, colBM3, 1, 1);
		gridBagPanel3.addAnchoredComponent(spAfterDeprecCharge, rowBM3, colBM3 + 1, 1, 1, GridBagConstraints.EAST);
		gridBagPanel3.addAnchoredComponent(lblPercentage3, rowBM3++, colBM3 + 2, GridBagConstraints.WEST);
		gridBagPanel3.addComponent(lblChargeWashesFor3, rowBM3, colBM3);
		// The combo box is put in the same column as its label and anchored east, so the two share
		// the cell width.
		gridBagPanel3.addAnchoredComponent(cmbChargeWashesFor3, rowBM3++, colBM3, 2, 1, GridBagConstraints.EAST);
		if (hasInvoicePerActivity) {
			gridBagPanel3.addComponent(cbInvoiceFrequencyRelatedRentPrice, rowBM3++, colBM3, 2, 1);
		}
		if (!invWashBasedOnSoilCountFixed) {
			gridBagPanel3.addComponent(cbInvWashBasedOnSoil, rowBM3++, colBM3, 1, 1);
		}
		if (hasFreeCleanChange) {
			gridBagPanel3.addComponent(cbFreeCleanChange, rowBM3++, colBM3, 1, 1);
		}
		// Service-costs rows: the "based on" choices sit next to service-costs buttons 1 and 2,
		// and the price field sits next to button 2.
		if (hasServiceCosts) {
			gridBagPanel3.addComponent(lblChargeServiceCosts, rowBM3++, 1);
			gridBagPanel3.addComponent(rbChargeServiceCosts.getRBButton(0), rowBM3++, colBM3);
			gridBagPanel3.addComponent(rbChargeServiceCosts.getRBButton(1), rowBM3, colBM3);
			gridBagPanel3.addAnchoredComponent(lblChargeServiceCostsFor, rowBM3, colBM3 + 1, 1, 1, GridBagConstraints.EAST);
			gridBagPanel3.addComponent(rbChargeServiceCostsFor.getRBButton(0), rowBM3++, colBM3 + 2);
			gridBagPanel3.addComponent(rbChargeServiceCosts.getRBButton(2), rowBM3, colBM3);
			gridBagPanel3.addAnchoredComponent(txtCustomerServiceCostsPrice, rowBM3, colBM3 + 1, 1, 1, GridBagConstraints.WEST);
			gridBagPanel3.addComponent(rbChargeServiceCostsFor.getRBButton(1), rowBM3++, colBM3 + 2);
		}

		// Card 4
		ABSGridBagPanel gridBagPanel4 = new ABSGridBagPanel();
		gridBagPanel4.addComponent(lblCircInventory4, 1, 1, 2, 1);
		gridBagPanel4.addAnchoredComponent(dfCircInventory4, 1, 3, 2, 1, GridBagConstraints.EAST);

		gridBagPanel4.addComponent(lblChargeWashesFor4, 2, 1, 2, 1);
		gridBagPanel4.addAnchoredComponent(cmbChargeWashesFor4, 2, 3, 2, 1, GridBagConstraints.EAST);

		gridBagPanel4.addComponent(lblChargeWashesOnlyCOG4, 3, 1, 3, 1);
		// The five wash price-type buttons are indented by 10 pixels under their label, one per
		// row from 4 to 8.
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(0), 4, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(1), 5, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(2), 6, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(3), 7, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(4), 8, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));

		gridBagPanel4.addAnchoredComponent(cbChargeLossForNotReturnedPoolCOG4, 9, 1, 1, 1, GridBagConstraints.EAST);
		gridBagPanel4.addComponent(lblChargeLossForNotReturnedPoolCOG4, 9, 2, 2, 1);
		gridBagPanel4.addComponent(spAfterDaysCOG4, 9, 4, 1, 1);
		gridBagPanel4.addComponent(lblAfterDaysCOG4, 9, 5, 1, 1);

		// Card 5
		ABSGridBagPanel gridBagPanel5 = new ABSGridBagPanel();
		gridBagPanel5.addComponent(lblRealQty, 1, 1, 1, 1);
		gridBagPanel5.addComponent(rbRealQty5, 1, 2, 1, 1);
		gridBagPanel5.addComponent(rbChangesPerWeek5, 2, 2, 1, 1);
		gridBagPanel5.addComponent(cbChargeOveruse5, 3, 2, 1, 1);
		gridBagPanel5.addComponent(cbChargeWashesOnlyCOG5, 4, 1, 2, 1);
		gridBagPanel5.addComponent(cbReturnStockAllowed5, 5, 1, 2, 1);
		gridBagPanel5.addComponent(btnBuyOut, 6, 1, 2, 1);

		// Card names "1" to "5" are the keys that CardLayout.show uses to switch cards. They have
		// to match whatever value selects the billing method card.
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel1), "1");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel2), "2");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel3), "3");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel4), "4");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel5), "5");
	}
}
