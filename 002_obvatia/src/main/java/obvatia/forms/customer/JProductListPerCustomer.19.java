package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Swing panel for one customer product line. It listens to the shared
 * StandardDeliveryHistoryTableModel and re-derives control states whenever its rows change, so it
 * must be removed as a listener in actionDestroy.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {
	private Customer cust = null;
	private boolean	hasStdDelLines;
	private boolean	normalSize;
	private int		noOfConsPoints;
	private ViewDeliveryQuantitiesDialog dlgViewDeliveryQuantities;

	private JABSProductSearchField		srfProduct;
	private ProductComboBox				cmbProduct;
	private SizeDefinitionComboBox		cmbSizeDefinition;
	private FinishingMethodComboBox		cmbFinishingMethod;
	private JABSOptionsComboBox			cmbBillingMethod;
	private ResidualValueSchemeComboBox	cmbResidualValueScheme;
	private JABSRentalQtysField			dfCircInventory1;

	//fixed
	private JABSRadioButton			rbFixedQty;
	private JABSRedisplayField			txtFixedQty;
	private JABSRadioButton			rbChangesPerWeek;
	private JABSCheckBox				cbDelFreqRelatedPricing;
	private JABSCheckBox				cbChargeWashesOnlyCOG1;
	private JABSCheckBox				cbChargeWash;
	private JABSCheckBox				cbUserFixedNumbersOfWearers;

	//circ2
	private JABSRentalQtysField dfCircInventory2;
	private JABSRadioButton rbMinTurnArround;
	private JABSRadioButton rbMinQuantity;
	private JABSOptionsComboBox cmbCalcRentEvery;
	private JABSCheckBox cbAutoReplacementDifference;

	//circ3
	private JABSRentalQtysField dfCircInventory3;
	private JABSCheckBox cbChargeWashesOnlyCOG3;

	//circ4
	private JABSRentalQtysField dfCircInventory4;

	//circ5
	private JABSRadioButton rbRealQty5;
	private JABSRadioButton rbChangesPerWeek5;
	private JABSCheckBox cbChargeOveruse5;
	private JABSCheckBox cbChargeWashesOnlyCOG5;

	private transient PricesContainer pricesContainer;
	
	private JABSRadioButton rbDelayedEvenExchange;
	private JABSRadioButton rbFixedDeliveryScheme;
	private JABSOptionsComboBox cmbReturnMerchandise;
	
	//field for seasonal related
	private JABSCheckBox cbSeasonRelated;
	private SeasonTypeComboBox cmbSeasonType;
	
	//field for fixed delivery scheme
	private JABSRedisplayField txtDeliveryScheme;
	private DeliverySchemeComboBox cmbDeliveryScheme;
	private JProductDeliveryDays dfAllWeek;
	
	//variable for (Define Delivery Quantities)
	private JButton btnDefineDeliveryQuantity;

	//general stuff
	private JABSCheckBox cbSoilCounted;
	private JABSOptionsComboBox cmbSoilCountMethod;
	
	//field for rentable
	private JABSRentalQtysField dfOnSiteInventory;
	
	private JABSCheckBox cbCodeUniquely;
	
    private JABSCheckBox cbCustomerRelated;
    
	private JABSCheckBox cbAllowSales;
	
	transient private CBRBGroup cbrbSystematicReplacement;  
	private JABSCheckBox cbSystematicReplacement;
	private ABSRBBtnGroup btnGroupSystematicReplacement;
	
	private JABSCheckBox cbDeliverReplaceQty;

	/**
	Field for specific bundle size
	*/
	private JABSCheckBox cbSpecificBundleSize;

	/**
	Field for max initial wears.
	*/
	private JABSCheckBox cbMaxWashes;

	//Field for Bulk Put-up
	private JABSCheckBox cbBulkPutUp;
	/**
	Washing process control.
	*/
	private JABSCheckBox cbWashingProcess;
	
	/**
	Field for finishing code
	*/
	private JABSCheckBox cbFinishingCode;

	/**
	Field for washes with special treatment
	*/
	private JABSCheckBox cbWashesSpecialTreatment;
	
	/**
	Mat Ordering info dialog.
	*/
	private MatOrderingInfoDialog dialogMatOrderingInfo;
	
	//Field for Allow Deposit Stock
	private JABSCheckBox cbAllowDepositStock;

	private ABSGridBagPanel panelGeneral;
	
	transient private MyItemListener myItemListener;
	transient private MyPropertyChangeListener rbGroupListener;
	transient private MyCBListener cbListener;
	transient private MyProductListener myProductListener;
	transient private MyProductActionListener myProductActionListener;
	transient private MySizeFinishingMethodListener mySizeFinishingMethodListener;
	transient private ViewDeliveryQuantitiesListener myViewDeliveryQtysListener;
	transient private ChargeWashesRBGroup chargeWashesRBGroup;
	transient private ChargeRentNotReturnedRBGroup chargeRentNotReturnedRBGroup;
	
	private ProductListPerCustomer parentPLPC;
	private boolean isORPack = false;
	private int useTreatmentCheck;
	private RentalQtysTableModel rentalQtysTableModel;
	private boolean isGarmentProduct = false;
	private boolean hasRelatedLoanBilling;

	/**
	Determines the automatic soil calculation.
	*/
	private int autoSoilSystemSetting;
	
	private boolean isDefaultAutoSoilSystemSetting;

	transient private CBRBAutoSoilGroup cbrbAutoSoil;
    private ABSRBBtnGroup btnGroupAutoSoil;
	private JABSRealTextField dfAutoSoilPercentage;
	
	private void setDefaultControlsForLease() {
		pricesContainer.changeRentPriceTitle(false);
		cbCodeUniquely.setEnabled(false);
		cbCustomerRelated.setEnabled(false);
		cmbResidualValueScheme.setEnabled(false);
		
		// Lease products are always coded uniquely and customer related unless this is an OR pack.
		// Both boxes are disabled so the user cannot change that.
		cbCodeUniquely.setSelected(!isORPack);
		cbCustomerRelated.setSelected(!isORPack);
		
		// In mode 1 the residual value scheme combo must not stay empty, so it defaults to the
		// first entry.
		if (getMode() == 1 && cmbResidualValueScheme.getSelectedIndex() == -1) {
            cmbResidualValueScheme.setSelectedIndex(0);
        }
				
		// Check if overuse can be registered for this product
		if (rbChangesPerWeek5.isSelected()) {
			cbChargeOveruse5.setEnabled(getAccessLevel() == 0);
		} else {
			cbChargeOveruse5.setEnabled(false);
		}
	}
	
	// change view on the change of accessLevel
	public void setAccessLevel(int accessLevel) {
		super.setAccessLevel(accessLevel);
		pricesContainer.setAccessLevel(accessLevel);
		
		//set the delivery period all the week
		dfAllWeek.setEnabled(accessLevel == 0);
	}
	
	/**
	 * Finds the default residual value scheme in two steps. The product's own scheme wins.
	 * Otherwise, the customer's market segment scheme whose product group matches the product's
	 * group is used. Returns null when product is null, when nothing matches, or when loading
	 * fails, in which case the exception goes to ExceptionHandler.
	 */
	private DefResidualValueScheme getDefaultResidualValueScheme(Product product) {
		try {
			if (product != null) {
				// The product passed in may be only partly loaded. A null scheme triggers a full
				// reload before concluding that there is none.
				if (product.getDefaultResidualValueScheme() == null) {
					product = (Product)ProxyAppServer.getInstance().getProductMgr().getProductInfo(product.getID());
				}
				ResidualValueScheme rvs = product.getDefaultResidualValueScheme();
				if (rvs != null) {
					DefResidualValueScheme obj = new DefResidualValueScheme();
					obj.setResidualValueScheme(rvs);
					return obj;
				} else {
					MarketSegment ms = cust.getMarketSegment();
	
					if (ms != null) {
						// The segment is reloaded so its residual value scheme list is present.
						ms = (MarketSegment)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ms.getID(), MarketSegment.class);
	
						// A missing group or a group id of -1 means the group was not loaded.
						// Reloading makes the id comparison below meaningful.
						if (product.getProductGroup() == null || product.getProductGroup().getID() == -1) {
							product = (Product)ProxyAppServer.getInstance().getProductMgr().getProductInfo(product.getID());
						}
						ArrayList all = ms.getAllResidualValueSchemes();
						if (all != null) {
							Iterator it = all.iterator();
							DefResidualValueScheme obj;
							while (it.hasNext()) {
								obj = (DefResidualValueScheme)it.next();
								// The first scheme with a matching group id is returned, so list
								// order decides between duplicates.
								if (obj.getProductGroup().getID() == product.getProductGroup().getID()) {
									return obj;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		return null;
	}

	/**
	 * Unregisters every listener before the references are nulled. The conditions here must match
	 * the ones under which the listeners were added, so that no form instance stays reachable from
	 * shared models.
	 */
	public void actionDestroy() {
		super.actionDestroy();

		StandardDeliveryHistoryTableModel.getInstance().removeTableModelListener(this);
		srfProduct.removePropertyChangeListener(myProductListener);
		cmbProduct.removeActionListener(myProductActionListener);
		cmbSizeDefinition.removeItemListener(mySizeFinishingMethodListener);
		cmbFinishingMethod.removeItemListener(mySizeFinishingMethodListener);
		btnGroupSystematicReplacement.removePropertyChangeListener(rbGroupListener);
		cbDeliverReplaceQty.removeItemListener(cbListener);
		cbSpecificBundleSize.removeItemListener(cbListener);
		// The max washes, washing process and special treatment boxes carry the listener only when
		// useTreatmentCheck is 0.
		if (useTreatmentCheck == 0)
			cbMaxWashes.removeItemListener(cbListener);
		cbSoilCounted.removeItemListener(cbListener);
		if (hasRelatedLoanBilling)
			cbAllowSales.removeItemListener(cbListener);
		cbSystematicReplacement.removeItemListener(cbListener);
		cbBulkPutUp.removeItemListener(cbListener);
		if (useTreatmentCheck == 0)
			cbWashingProcess.removeItemListener(cbListener);
		cbFinishingCode.removeItemListener(cbListener);
		if (useTreatmentCheck == 0)
			cbWashesSpecialTreatment.removeItemListener(cbListener);
		cbSeasonRelated.removeItemListener(cbListener);
		cbDelFreqRelatedPricing.removeItemListener(cbListener);
		cbAllowDepositStock.removeItemListener(cbListener);
		cbCodeUniquely.removeItemListener(cbListener);
		cbChargeWashesOnlyCOG1.removeItemListener(cbListener);
		cbChargeWash.removeItemListener(cbListener);
		cbChargeWashesOnlyCOG3.removeItemListener(cbListener);
		cbChargeWashesOnlyCOG5.removeItemListener(cbListener);
		cbAutoReplacementDifference.removeItemListener(cbListener);
		cbUserFixedNumbersOfWearers.removeItemListener(cbListener);
		cmbBillingMethod.removeItemListener(myItemListener);
		rbFixedQty.removeItemListener(myItemListener);
		rbChangesPerWeek.removeItemListener(myItemListener);
		rbRealQty5.removeItemListener(myItemListener);
		rbChangesPerWeek5.removeItemListener(myItemListener);
		rbMinTurnArround.removeItemListener(myItemListener);
		rbMinQuantity.removeItemListener(myItemListener);
		rbDelayedEvenExchange.removeItemListener(myItemListener);
		rbFixedDeliveryScheme.removeItemListener(myItemListener);
		cmbSeasonType.removeItemListener(myItemListener);
		cmbReturnMerchandise.removeItemListener(myItemListener);
		cmbDeliveryScheme.removeItemListener(myItemListener);
		cmbCalcRentEvery.removeItemListener(myItemListener);
		cmbSoilCountMethod.removePropertyChangeListener(rbGroupListener);
		// This reduces to: autoSoilSystemSetting is nonzero, or isDefaultAutoSoilSystemSetting is
		// true. The auto soil controls exist only in that case.
		if ((autoSoilSystemSetting != 0) || ((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting)) {
			btnGroupAutoSoil.removePropertyChangeListener(rbGroupListener);
			dfAutoSoilPercentage.removePropertyChangeListener(rbGroupListener);
		}

		btnDefineDeliveryQuantity.removeActionListener(myViewDeliveryQtysListener);
		
		myProductListener = null;
		mySizeFinishingMethodListener = null;
		rbGroupListener = null;
		cbListener = null;
		myItemListener = null;
		myViewDeliveryQtysListener = null;

		if (cbrbSystematicReplacement != null)  cbrbSystematicReplacement.destroy();
		cbrbSystematicReplacement = null;
		
		if (pricesContainer != null) pricesContainer.destroy();
		pricesContainer = null;
		
		panelGeneral = null;
		
		if (dfOnSiteInventory != null) dfOnSiteInventory.actionDestroy();
		dfOnSiteInventory = null;
		
		if (dfCircInventory1 != null) dfCircInventory1.actionDestroy();
		dfCircInventory1 = null;

		if (dfCircInventory2 != null) dfCircInventory2.actionDestroy();
		dfCircInventory2 = null;

		if (dfCircInventory3 != null) dfCircInventory3.actionDestroy();
		dfCircInventory3 = null;

		if (dfCircInventory4 != null) dfCircInventory4.actionDestroy();
		dfCircInventory4 = null;
		
		chargeWashesRBGroup = null;
		chargeRentNotReturnedRBGroup = null;
		
		dfAllWeek = null;
		
		//refresh the transient instance 
		StandardDeliveryHistoryTableModel.getInstance().destroy();
		
		if (dlgViewDeliveryQuantities != null) {
			dlgViewDeliveryQuantities.actionDestroy();
			dlgViewDeliveryQuantities = null;
		}
		
		if (dialogMatOrderingInfo != null) {
			dialogMatOrderingInfo.actionDestroy();
			dialogMatOrderingInfo.dispose();
		}
		
		if ((autoSoilSystemSetting != 0) ||
			((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting)) {
			if (cbrbAutoSoil != null) cbrbAutoSoil.destroy();
			cbrbAutoSoil = null;
		}
	}
	
	private boolean isSpecialSize() {
		SizeDefinition sdef = (SizeDefinition)cmbSizeDefinition.getSelectedItem();

		// The size code "*" marks a special size. A null selection counts as a normal size.
		return sdef != null && sdef.getCode().equals("*");
	}
	
	/**
	 * Fixed quantity is disabled for special sizes and garment products, and for any access level
	 * other than 0.
	 */
	private void checkFixedQty(boolean isSpecialSize) {
		rbFixedQty.setEnabled(!isSpecialSize && !isGarmentProduct && getAccessLevel() == 0);
	}

	//****************************************************************************************
	//TableModelListener interface
	//****************************************************************************************
	public void tableChanged(TableModelEvent e) {
		// Once any standard delivery line exists, the product identity fields and changes-per-week
		// are locked below, because the lines refer to the chosen product.
		hasStdDelLines = StandardDeliveryHistoryTableModel.getInstance().getRowCount() > 0;
		rbDelayedEvenExchange.setEnabled(getAccessLevel() == 0);
		// The fixed delivery scheme option is offered only when normalSize is set and the access
		// level is 0.
		rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0);
		cbSeasonRelated.setEnabled(getAccessLevel() == 0);
		cmbSeasonType.setEnabled(cbSeasonRelated.isSelected());
		boolean specialSize = isSpecialSize();
		checkFixedQty(specialSize);
		// if standard delivery lines exist, changes per week cannot be used
		rbChangesPerWeek.setEnabled(!hasStdDelLines && !specialSize && getAccessLevel() == 0);
		if (rbFixedDeliveryScheme.isSelected()) {
			displayDeliveryScheme();
		} else {
			txtDeliveryScheme.setText("");
		}
		// The fixed quantity shown is always the model's sum, recomputed on every table event. For
		// example, lines of 3 and 5 display "8".
		txtFixedQty.setText("" + StandardDeliveryHistoryTableModel.getInstance().getSumFixRentQty());
		// The product, size and finishing fields share one rule: no standard delivery lines, mode
		// not 2, and access level 0. Keep the four conditions identical.
		srfProduct.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		cmbProduct.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		cmbSizeDefinition.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		cmbFinishingMethod.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		// The editor background takes the finishing method's hex colour. When there is no
		// finishing method or it has no colour, it falls back to "FFFFFF", so the field never
		// keeps a stale colour from a previous selection.
		cmbFinishingMethod.getEditor().getEditorComponent().setBackground(parentPLPC.getFinishingMethod() != null ? (parentPLPC.getFinishingMethod().getColor() != null ? ABSUtil.getColorFromHexaValue(parentPLPC.getFinishingMethod().getColor()) : ABSUtil.getColorFromHexaValue("FFFFFF")) : ABSUtil.getColorFromHexaValue("FFFFFF"));

		// Rental quantity fields are refreshed only when the customer has consumption points and a
		// rental table model exists.
		if (noOfConsPoints != 0) {
			ArrayList plpds = StandardDeliveryHistoryTableModel.getInstance().getProductListPerDistributionPoint();
			if (rentalQtysTableModel != null) {
				rentalQtysTableModel.setDataArray(plpds);
				int index = cmbBillingMethod.getSelectedOption();
				// Only the inventory field that matches the selected billing option (1 to 4) is
				// refreshed. Any other option leaves them all untouched.
				switch (index) {
					case 1:
						// Outside mode 2, and when not hosted in the products-in-service dialog,
						// the field reloads from the current distribution point lines. Otherwise
						// it only redraws what it already has.
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory1 != null) dfCircInventory1.refresh(plpds);
						} else {
							if (dfCircInventory1 != null) dfCircInventory1.refresh();
						}
						if (dfCircInventory1 != null) dfCircInventory1.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
					case 2:
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory2 != null) dfCircInventory2.refresh(plpds);
						} else {
							if (dfCircInventory2 != null) dfCircInventory2.refresh();
						}
						if (dfCircInventory2 != null) dfCircInventory2.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
					case 3:
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory3 != null) dfCircInventory3.refresh(plpds);
						} else {
							if (dfCircInventory3 != null) dfCircInventory3.refresh();
						}
						if (dfCircInventory3 != null) dfCircInventory3.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
					case 4:
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory4 != null) dfCircInventory4.refresh(plpds);
						} else {
							if (dfCircInventory4 != null) dfCircInventory4.refresh();
						}
						if (dfCircInventory4 != null) dfCircInventory4.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
				}
			}
		}
	}
}
