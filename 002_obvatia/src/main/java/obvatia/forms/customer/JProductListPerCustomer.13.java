package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject
    implements TableModelListener {

  transient ABSResourceBundle res;
  private Customer cust = null;

  //main product info
  private JABSProductSearchField srfProduct;
  private ProductComboBox cmbProduct;
  private JABSDateField dfStartDate;
  public JABSDateField dfEndDate;
  private PlpcFixedWearersDialog fixedWearersDialog;
  private JABSFaddingLabel titleLogistics;
  private JABSRadioButton rbDelayedEvenExchange;
  private JABSRadioButton rbFixedDeliveryScheme;
  private JABSCheckBox cbStraightEvenExchange;
  private JLabel lblInclude;
  private JABSCheckBox cbDeeDeliveryFrequency;
  private JLabel lblReturnMerchandise;
  private JABSOptionsComboBox cmbReturnMerchandise;
  private JABSCheckBox cbSeasonRelated;
  private SeasonTypeComboBox cmbSeasonType;
  private JLabel lblSeasonalRent;
  private JABSOptionsComboBox cmbSeasonalRent;
  private JABSCheckBox cbChargeRentInactive;
  private JLabel lblDeliveryScheme;
  private JABSRedisplayField txtDeliveryScheme;
  private DeliverySchemeComboBox cmbDeliveryScheme;
  private JLabel lblDeliveryDays;
  private JProductDeliveryDays dfAllWeek;
  private JButton btnDefineDeliveryQuantity;
  private JABSFaddingLabel titleNewLogistics;
  private JABSCheckBox cbSoilCounted;
  private JLabel lblSoilCountMethod;
  private JABSOptionsComboBox cmbSoilCountMethod;
  private JLabel lblOnSiteInventory;
  private JABSRentalQtysField dfOnSiteInventory;
  private JABSCheckBox cbCleanCounted;
  private JABSCheckBox cbOnSiteInventoryCount;
  private JABSCheckBox cbSRCChargeRent;
  private JABSFaddingLabel titleCustSpecificDefinition;
  private JABSCheckBox cbChargeResValueNewOnly;
  private JABSCheckBox cbCodeUniquely;
  private JButton btnViewUI;
  private JABSCheckBox cbAutomaticSales;
  private JABSCheckBox cbCustomerRelated;
  private JABSCheckBox cbAutoReplAfterLifeTime;
  private JABSCheckBox cbAllowSales;
  private JABSFaddingLabel titleInventoryControl;
  private transient CBRBGroup cbrbSystematicReplacement;
  private JABSCheckBox cbSystematicReplacement;
  private ABSRBBtnGroup btnGroupSystematicReplacement;
  private JABSRealTextField dfPercOfSoilCount;
  private JABSRealTextField dfPercOfCircInv;
  private JABSNumberTextField dfFixedQtyInventory;
  private JABSRealTextField dfPercOfBilledQty;
  private JABSCheckBox cbDeliverReplaceQty;
  private JLabel lblCalculateEvery;
  private JABSOptionsComboBox cmbCalculateEvery;
  private JABSStringTextField txtLocation;
  private JABSCheckBox cbUniqueLocation;
  private boolean hasSRCRent = false;
  private boolean hasRAS = false;
  private boolean isBDECustomer = false;
  private String prevLoc;
  private boolean hasRelatedLoanBilling;

  private ArrayList comboFixedInfo = null;

  /**
   * A previous dialog is disposed first so only one wearers dialog exists at a time. The redisplay
   * text is refreshed after setVisible, which only waits for the user if the dialog is modal.
   */
  private void openFixedWearersDialog() {
    if (fixedWearersDialog != null) {
      fixedWearersDialog.dispose();
    }
    fixedWearersDialog = new PlpcFixedWearersDialog(this);
    fixedWearersDialog.setVisible(true);
    populateNumberOfWearersAndChangesRedisplayText();
  }

  /**
   * Wraps the panel so it sits at the top-left of its area with a 65 pixel left inset; NORTH stops
   * vertical stretching and WEST stops horizontal stretching.
   */
  private JPanel getRightTopAlignedPanel(JPanel initialPanel) {
    JPanel intermediatePanel = new JPanel();
    intermediatePanel.setBorder(new EmptyBorder(0, 65, 0, 0));
    intermediatePanel.setLayout(new BorderLayout());
    intermediatePanel.add(initialPanel, BorderLayout.NORTH);
    JPanel alignedPanel = new JPanel();
    alignedPanel.setLayout(new BorderLayout());
    alignedPanel.add(intermediatePanel, BorderLayout.WEST);
    return alignedPanel;
  }

  private void checkLocation() {
    // Location uniqueness only applies to BDE customers; for others the checkbox is left
    // untouched.
    if(!isBDECustomer) return;

    String loc = txtLocation.getText();
    if(loc == null || loc.trim().equals("")) {
      cbUniqueLocation.setSelected(false);
      cbUniqueLocation.setEnabled(false);
    }
    else {  // loc is not empty
      // A location counts as changed on the first check after prevLoc is cleared, and equals() is
      // case-sensitive, so "a" and "A" both trigger a server lookup.
      boolean locChanged = (prevLoc == null) || !loc.equals(prevLoc);
      if(locChanged) {
        // full access: access level 0 and not in mode 3
        boolean fullAccess = getAccessLevel() == 0 && getMode() != 3;
        // checkUnique is false here, so both dates stay null and the server is asked only whether
        // the location is used by another row, not whether the dates overlap.
        boolean b = existsAnotherLocationDefined(loc, false);
        // the location can only be marked unique if no other one is defined
        cbUniqueLocation.setEnabled(!b && fullAccess);
        // A disabled checkbox must never stay selected, otherwise a unique flag could be saved
        // that the user can no longer clear.
        if(!cbUniqueLocation.isEnabled()) {
          cbUniqueLocation.setSelected(false);
        }

        // prevLoc is only remembered after a lookup; an emptied field keeps the old prevLoc, so
        // retyping the same value later skips the server call and leaves the checkbox state as it
        // was.
        prevLoc = loc;
      }
    }
  }

  /**
   * Asks the customer manager whether this location is already used by a plpc or cpl entry other
   * than the current object. Returns false for a blank location, for no current object, or when
   * the server call fails, since the failure is only passed to the exception handler.
   */
  private boolean existsAnotherLocationDefined(String location,
                                               boolean checkUnique) {
    boolean b = false;
    if (location != null && !location.trim().equalsIgnoreCase("") &&
        getObject() != null) {
      try {
        // The null branch cannot be taken because the outer condition already requires a current
        // object; -1 would mean "no object".
        long objId = (getObject() == null) ? -1 : getObject().getID();
        long custID = -1;
        if (cust != null) {
          custID = cust.getID();
        }
        //use the selected product (for sec. account) or the one in the combo (for master account)
        Product prod = null;
        // The product comes from the search field unless the customer's master account restricts
        // products, in which case it comes from the combo; an unselected product is sent as -1.
        if(!hasMasterAccountRestrictOnProduct(cust)) {
          prod = srfProduct.getSelectedProduct();
        } else {
          prod = (Product) cmbProduct.getSelectedItem();
        }
        long prodID = -1;
        if (prod != null) {
          prodID = prod.getID();
        }
        Date date1 = null, date2 = null;
        // Dates are only sent for the uniqueness check; an empty date becomes the maximum date, so
        // an open-ended range reaches to the end of time rather than being skipped.
        if(checkUnique) {
          //an empty start date falls back to the max date
          if(dfStartDate.getSQLDate() != null)
            date1 = dfStartDate.getSQLDate();
          else
            date1 = ABSUtil.getABSMaxDate();

          //an empty end date falls back to the max date
          if(dfEndDate.getSQLDate() != null)
            date2 = dfEndDate.getSQLDate();
          else
            date2 = ABSUtil.getABSMaxDate();
        }
        b = ProxyAppServer.getInstance().getCustomerMgr().
            existsPlpcOrCplLocation(objId, custID, prodID, location,
                                    checkUnique, ABSUtil.fromDateToLong(date1),
                                    ABSUtil.fromDateToLong(date2));
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
    return b;
  }

  /**
   * Builds the logistics controls only; layout happens elsewhere. res and comboFixedInfo must be
   * set before this runs, and comboFixedInfo needs at least two entries because index 1 feeds the
   * season types.
   */
  private void createLogisticsPanel() {
    titleLogistics = new JABSFaddingLabel();
    titleLogistics.setText(res.getString("titleLogistics_Text"));

    rbDelayedEvenExchange = new JABSRadioButton();
    rbDelayedEvenExchange.setText(res.getString("rbDelayedEvenExchange_Text"));
    rbFixedDeliveryScheme = new JABSRadioButton();
    rbFixedDeliveryScheme.setText(res.getString("rbFixedDeliveryScheme_Text"));
    // Putting both radio buttons in one group makes delayed even exchange and fixed delivery
    // scheme mutually exclusive.
    ButtonGroup btnGroup = new ButtonGroup();
    btnGroup.add(rbDelayedEvenExchange);
    btnGroup.add(rbFixedDeliveryScheme);

    lblInclude = new JLabel();
    lblInclude.setText(res.getString("lblInclude_Text"));

    cbDeeDeliveryFrequency = new JABSCheckBox();
    cbDeeDeliveryFrequency.setText(res.getString("cbDeeDeliveryFrequency_Text"));

    cbStraightEvenExchange = new JABSCheckBox();
    cbStraightEvenExchange.setText(res.getString("cbStraightEvenExchange_Text"));

    lblReturnMerchandise = new JLabel();
    lblReturnMerchandise.setText(res.getString("lblReturnMerchandise_Text"));
    cmbReturnMerchandise = ProductListPerCustomerTableModel.createReturnMerchandiseRBGroupModel().createComboBox();
    lblReturnMerchandise.setLabelFor(cmbReturnMerchandise);

    cbSeasonRelated = new JABSCheckBox();
    cbSeasonRelated.setText(res.getString("cbSeasonRelated_Text"));

    cmbSeasonType = SeasonTypeComboBox.createEmptyComboBox();
    cmbSeasonType.getAccessibleContext().setAccessibleName(res.getString(")_AccessibleName"));
    cmbSeasonType.setModelData((ArrayList)comboFixedInfo.get(1));

    lblSeasonalRent = new JLabel(res.getString("cmbSeasonalRent"));
    // Sorting is turned off so the seasonal rent options keep the order the group defines.
    cmbSeasonalRent = new ProductListPerCustomerTableModel.SeasonalRentRBBtnGroup().createComboBox(false);
    cmbSeasonalRent.setSortingAllowed(false);

    cbChargeRentInactive = new JABSCheckBox();
    cbChargeRentInactive.setText(res.getString("cbChargeRentInactive_Text"));

    lblDeliveryScheme = new JLabel();
    lblDeliveryScheme.setText(res.getString("lblDeliveryScheme_Text"));
    //the scheme is shown as redisplayed text; the combo starts hidden
    txtDeliveryScheme = new JABSRedisplayField();
    txtDeliveryScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    cmbDeliveryScheme = DeliverySchemeComboBox.createEmptyComboBox();
    cmbDeliveryScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    cmbDeliveryScheme.setVisible(false);
    lblDeliveryScheme.setLabelFor(cmbDeliveryScheme);

    lblDeliveryDays = new JLabel();
    lblDeliveryDays.setText(res.getString("lblDeliveryDays_Text"));

    dfAllWeek = new JProductDeliveryDays();
    dfAllWeek.getAccessibleContext().setAccessibleName(lblDeliveryDays.getText());

    btnDefineDeliveryQuantity = new JButton();
    btnDefineDeliveryQuantity.setText(res.getString("btnDefineDeliveryQuantity_Text"));
  }

  /**
   * cbSRCChargeRent and cbAllowSales are only created when the matching feature flag is set, so
   * they stay null otherwise and every use of them has to check the same flag. The flags must be
   * set before this method runs.
   */
  private void createNewLogisticsPanel() {
    titleNewLogistics = new JABSFaddingLabel();
    titleNewLogistics.setText(res.getString("titleNewLogistics_Text"));

    cbSoilCounted = new JABSCheckBox();
    cbSoilCounted.setText(res.getString("cbSoilCounted_Text"));
    lblSoilCountMethod = new JLabel();
    lblSoilCountMethod.setText(res.getString("lblSoilCountMethod_Text"));
    cmbSoilCountMethod = ProductListPerCustomerTableModel.createSoilCountedRBGroupModel().createComboBox();
    lblSoilCountMethod.setLabelFor(cmbSoilCountMethod);

    lblOnSiteInventory = new JLabel();
    lblOnSiteInventory.setText(res.getString("lblOnSiteInventory"));
    dfOnSiteInventory = new JABSRentalQtysField(2);
    dfOnSiteInventory.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

    cbCleanCounted = new JABSCheckBox();
    cbCleanCounted.setText(res.getString("cbCleanCounted_Text"));

    cbOnSiteInventoryCount = new JABSCheckBox();
    cbOnSiteInventoryCount.setText(res.getString("cbOnSiteInventoryCount_Text"));

    if(hasSRCRent) {
      cbSRCChargeRent = new JABSCheckBox();
      cbSRCChargeRent.setText(res.getString("cbSRCChargeRent_Text"));
    }

    titleCustSpecificDefinition = new JABSFaddingLabel();
    titleCustSpecificDefinition.setText(res.getString("titleCustSpecDef"));

    cbChargeResValueNewOnly = new JABSCheckBox();
    cbChargeResValueNewOnly.setText(res.getString("cbApplyResValCharge"));

    cbCodeUniquely = new JABSCheckBox();
    cbCodeUniquely.setText(res.getString("cbCodeUniquely_Text"));

    btnViewUI = new JButton();
    btnViewUI.setText(res.getString("btnViewUI_Text"));
    btnViewUI.setPreferredSize(new Dimension(60, 15));
    // A null margin lets the button fall back to its border's default insets inside the small
    // fixed 60 by 15 size.
    btnViewUI.setMargin(null);
    btnViewUI.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionUniqueItemsInquiry();
      }
    });

    cbAutomaticSales = new JABSCheckBox();
    cbAutomaticSales.setText(res.getString("lblAutomatic_Sales"));
    // The listener only acts with related loan billing, which is also the only case where
    // cbAllowSales exists.
    cbAutomaticSales.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            if(hasRelatedLoanBilling)
              setAllowSalesField();
          }
    });
    cbCustomerRelated = new JABSCheckBox();
    cbCustomerRelated.setText(res.getString("lblCustomer_Related"));

    cbAutoReplAfterLifeTime = new JABSCheckBox();
    cbAutoReplAfterLifeTime.setText(res.getString("lblAuto_Repl_After_Life_Time"));

    if(hasRelatedLoanBilling) {
      cbAllowSales = new JABSCheckBox();
      cbAllowSales.setText(res.getString("lblAllowSales"));
    }

  }
  /**
   * Builds the inventory control fields. The percentage fields accept 0 to 100 with two fixed
   * decimals in six characters, so 12.5 is shown as 12.50. The billed quantity field only exists
   * when hasRAS is set.
   */
  private void createInvControlPanel() {
    titleInventoryControl = new JABSFaddingLabel();
    titleInventoryControl.setText(res.getString("titleInventoryControl_Text"));
    cbSystematicReplacement = new JABSCheckBox();
    cbSystematicReplacement.setText(res.getString("cbSystematicReplacement_Text"));
    btnGroupSystematicReplacement = ProductListPerCustomerTableModel.createSystematicReplacementRBGroupModel().createABSRBBtnGroup();
    btnGroupSystematicReplacement.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    dfPercOfSoilCount = new JABSRealTextField();
    dfPercOfSoilCount.setNoOfChars(6);
    dfPercOfSoilCount.setFractionDigits(2);
    dfPercOfSoilCount.useFixedFractionDigits(true);
    dfPercOfSoilCount.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
    dfPercOfSoilCount.setMaxValue(100);
    dfPercOfSoilCount.setMinValue(0);

    dfPercOfCircInv = new JABSRealTextField();
    dfPercOfCircInv.setNoOfChars(6);
    dfPercOfCircInv.setFractionDigits(2);
    dfPercOfCircInv.useFixedFractionDigits(true);
    dfPercOfCircInv.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
    dfPercOfCircInv.setMaxValue(100);
    dfPercOfCircInv.setMinValue(0);

    dfFixedQtyInventory = new JABSNumberTextField();
    dfFixedQtyInventory.setNoOfChars(6);
    dfFixedQtyInventory.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

    if(hasRAS) {
      dfPercOfBilledQty = new JABSRealTextField();
      dfPercOfBilledQty.setNoOfChars(6);
      dfPercOfBilledQty.setFractionDigits(2);
      dfPercOfBilledQty.useFixedFractionDigits(true);
      dfPercOfBilledQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      dfPercOfBilledQty.setMinValue(0);
      dfPercOfBilledQty.setMaxValue(100);
    }

    // This links the checkbox to the radio button group so the replacement options follow the
    // checkbox; the meaning of the final 1 is defined by CBRBGroup.
    cbrbSystematicReplacement = new CBRBGroup(cbSystematicReplacement, btnGroupSystematicReplacement, 1);
    cbDeliverReplaceQty = new JABSCheckBox();
    cbDeliverReplaceQty.setText(res.getString("cbDeliverReplaceQty_Text"));

    lblCalculateEvery = new JLabel();
    lblCalculateEvery.setText(res.getString("lblCalculateEvery_Text"));
    cmbCalculateEvery = ProductListPerCustomerTableModel.createSrcFrequencyRBGroupModel().createComboBox();
    cmbCalculateEvery.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
  }
}
