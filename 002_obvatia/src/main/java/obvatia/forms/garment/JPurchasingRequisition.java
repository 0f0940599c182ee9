/*
 * A Swing data-entry form for one purchase requisition, fed by the supplier ordering term selected
 * in the parent JMakeUpPurchaseRequisition table and by the stock room chosen on that table's
 * JPurchaseRequisition parent. mapObjectToScreen reads that term and the form mode, fills the
 * read-only term fields and hands off to the add (mode 1), modify (mode 2) or duplicate (mode 4)
 * filler. Listeners then cascade product, size definition, supplier product and supplier product
 * size, and fillPriceInfo fetches the matching price term from the garment manager and writes the
 * price into the current requisition. mapScreenToObject copies the choices back and, in add mode
 * only, fills supplier, stock room, terms and dates. validateObject checks package multiples,
 * duplicates and a nonzero price, and sets the flag that store and create pass to the stock room
 * manager.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.product.JABSAggSupplierProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The term's order level (1, 2 or 3) runs through the whole class. It picks which refresh method
 * fills the product and size combos, whether the supplier product is preset or searched, and
 * whether quantities step by package.
 */
public class JPurchasingRequisition extends JABSPresentationObject {
  /**
   * Loaded from the PurchaseRequisition_Res bundle in initialize and used for every label and
   * message. It is transient, so Java serialization of the panel skips it.
   */
  private transient ABSResourceBundle res;
  private ABSGridBagPanel mainPanel;
  private JABSFaddingLabel titlePurchaseRequisition;
  private JLabel lblSupplier;
  private JABSRedisplayField txtSupplier;
  private JABSFaddingLabel titleProductInformation;
  private JLabel lblLaundryProduct;
  private ProductComboBox cmbLaundryProduct;
  private JLabel lblLaundrySizeDefinition;
  private SizeDefinitionComboBox cmbLaundrySizeDefinition;
  private JLabel lblGrade;
  private QualityGradeComboBox cmbQualityGrade;
  private JABSFaddingLabel titleModifications;
  private JLabel lblModification1;
  private ModificationComboBox cmbModification1;
  private JLabel lblModification2;
  private ModificationComboBox cmbModification2;
  private JLabel lblModification3;
  private ModificationComboBox cmbModification3;
  private JABSFaddingLabel titleSupplierProductInformation;
  private JLabel lblSupplierModel;
  private JABSRedisplayField txtSupplierModel;
  private JLabel lblSupplierProduct;
  private JABSAggSupplierProductSearchField srfSupplierProduct;
  private JLabel lblSupplierProductSize;
  private AggSupplierProductSizeComboBox cmbAggSupplierProductSize;
  private JABSCheckBox cbCodeUniquelyBySupplier;
  private JABSCheckBox cbPreWashBySupplier;
  private JABSFaddingLabel titleSupplierServices;
  private JABSCheckBox cbCodeUniquely;
  private JABSCheckBox cbPreWash;
  private JABSFaddingLabel titleSupplierPricingAndOrderingDetails;
  private JLabel lblSupplierDeliveryDays;
  private JABSSpinField spDeliveryDays;
  private JLabel lblQtyRequested;
  private JABSRedisplayField txtQtyRequested;
  private JLabel lblPackageQty;
  private JABSRedisplayField txtPackageQty;
  private JLabel lblQtyToOrder;
  private JABSSpinField spQtyToOrder;
  private JLabel lblDefaultDeliveryDays;
  private JABSRedisplayField txtDefaultDeliveryDays;
  private JLabel lblMinOrderQty;
  private JABSRedisplayField txtMinOrderQty;
  private JLabel lblPurchasePrice;
  private JABSRedisplayField txtPurchasePrice;
  private JABSRedisplayField txtCurrency;
  private JLabel lblTotalOrderQty;
  private JABSRedisplayField txtTotalOrderQty;
  /**
   * Holds the integer setting USESUPPLIERMODELS, read in initialize. jbInit lays out the supplier
   * model row only when this is 1, and every later left-column row moves down by one.
   */
  private int settingUseSupplierModels;
  /**
   * The parent table's current row, reloaded at the start of each mapObjectToScreen. It stays null
   * until the first mapping, which is why the refresh helpers check it before use.
   */
  private DTOSupplierOrderingTerm dtoSupplierOrderingTerm;
  /**
   * Read from the JPurchaseRequisition parent's stock room combo during mapping. In add mode
   * mapScreenToObject assigns it to the requisition and takes the legal entity from it.
   */
  private StockRoom stockRoom;
  // This boolean indicates whether the price for this requisition needs to
  // be
  // recalculated for the other users just as well
  boolean updatePricesForOtherUsers;
  // Used to avoid running actions for components when we are adding an item
  // to the screen
  private boolean fromMapObjectToScreen;

  /**
   * Starts with an empty PurchaseRequisition so the form has a current object before any load or
   * mapping.
   */
  public JPurchasingRequisition() {
    this.setCurrentObject(new PurchaseRequisition());
  }

  /**
   * initialize must run first because it creates every component placed here. Rows come from a
   * running counter. The header takes row 1 and the supplier row 2. The section titles take row 3,
   * the product, size and grade rows with modifications beside them take rows 4 to 6, and the
   * supplier titles row 7.
   */
  protected void jbInit() {
    this.initialize();
    this.mainPanel = new ABSGridBagPanel();

    int line = 1;
    this.mainPanel.addFilledComponent(this.titlePurchaseRequisition, line++, 1, 6, 1, 2);
    this.mainPanel.addComponent(this.lblSupplier, line, 1, 1, 1);
    this.mainPanel.addComponent(this.txtSupplier, line++, 2, 2, 1);

    this.mainPanel.addFilledComponent(this.titleProductInformation, line, 1, 3, 1, 2);
    this.mainPanel.addFilledComponent(this.titleModifications, line++, 4, 3, 1, 2);
    this.mainPanel.addComponent(this.lblLaundryProduct, line, 1, 1, 1);
    this.mainPanel.addComponent(this.cmbLaundryProduct, line, 2, 2, 1);
    this.mainPanel.addComponent(this.lblModification1, line, 4, 1, 1);
    this.mainPanel.addComponent(this.cmbModification1, line++, 5, 2, 1);
    this.mainPanel.addComponent(this.lblLaundrySizeDefinition, line, 1, 1, 1);
    this.mainPanel.addComponent(this.cmbLaundrySizeDefinition, line, 2, 2, 1);
    this.mainPanel.addComponent(this.lblModification2, line, 4, 1, 1);
    this.mainPanel.addComponent(this.cmbModification2, line++, 5, 2, 1);
    this.mainPanel.addComponent(this.lblGrade, line, 1, 1, 1);
    this.mainPanel.addComponent(this.cmbQualityGrade, line, 2, 2, 1);
    this.mainPanel.addComponent(this.lblModification3, line, 4, 1, 1);
    this.mainPanel.addComponent(this.cmbModification3, line++, 5, 2, 1);

    this.mainPanel.addFilledComponent(this.titleSupplierProductInformation, line, 1, 3, 1, 2);
    this.mainPanel.addFilledComponent(this.titleSupplierServices, line++, 4, 3, 1, 2);
    // The left column may hold up to five rows (model, product, size, two supplier checkboxes)
    // while the right holds two, so each side keeps its own counter starting at row 8.
    int lineLeft = line;
    int lineRight = line;
    // With the setting at 1, the model sits at row 8, the product at row 9, the size at row 10 and
    // the checkboxes at rows 11 and 12, leaving lineLeft at 13. Without it everything moves up one
    // and lineLeft ends at 12.
    if (this.settingUseSupplierModels == 1) {
      this.mainPanel.addComponent(this.lblSupplierModel, lineLeft, 1, 1, 1);
      this.mainPanel.addComponent(this.txtSupplierModel, lineLeft++, 2, 2, 1);
    }
    this.mainPanel.addComponent(this.lblSupplierProduct, lineLeft, 1, 1, 1);
    this.mainPanel.addComponent(this.srfSupplierProduct, lineLeft++, 2, 2, 1);
    this.mainPanel.addComponent(this.lblSupplierProductSize, lineLeft, 1, 1, 1);
    this.mainPanel.addComponent(this.cmbAggSupplierProductSize, lineLeft++, 2, 2, 1);
    // Services and uniquely/prewash
    this.mainPanel.addComponent(this.cbCodeUniquelyBySupplier, lineLeft++, 2, 1, 1);
    this.mainPanel.addComponent(this.cbPreWashBySupplier, lineLeft++, 2, 1, 1);

    this.mainPanel.addComponent(this.cbCodeUniquely, lineRight++, 4, 1, 1);
    this.mainPanel.addComponent(this.cbPreWash, lineRight, 4, 1, 1);

    // The pricing section starts below the longer left column; the right column's two checkboxes
    // always end above it.
    line = lineLeft;
    this.mainPanel.addFilledComponent(this.titleSupplierPricingAndOrderingDetails, line++, 1, 6, 1, 2);
    this.mainPanel.addComponent(this.lblSupplierDeliveryDays, line, 1, 1, 1);
    this.mainPanel.addComponent(this.spDeliveryDays, line, 2, 1, 1);
    this.mainPanel.addComponent(this.lblDefaultDeliveryDays, line, 4, 1, 1);
    this.mainPanel.addComponent(this.txtDefaultDeliveryDays, line++, 5, 1, 1);
    this.mainPanel.addComponent(this.lblQtyRequested, line, 1, 1, 1);
    this.mainPanel.addComponent(this.txtQtyRequested, line, 2, 1, 1);
    this.mainPanel.addComponent(this.lblMinOrderQty, line, 4, 1, 1);
    this.mainPanel.addComponent(this.txtMinOrderQty, line++, 5, 1, 1);
    this.mainPanel.addComponent(this.lblPackageQty, line, 1, 1, 1);
    this.mainPanel.addComponent(this.txtPackageQty, line, 2, 1, 1);
    this.mainPanel.addComponent(this.lblPurchasePrice, line, 4, 1, 1);
    this.mainPanel.addComponent(this.txtPurchasePrice, line, 5, 1, 1);
    this.mainPanel.addComponent(this.txtCurrency, line++, 6, 1, 1);
    this.mainPanel.addComponent(this.lblQtyToOrder, line, 1, 1, 1);
    this.mainPanel.addComponent(this.spQtyToOrder, line, 2, 1, 1);
    this.mainPanel.addComponent(this.lblTotalOrderQty, line, 4, 1, 1);
    this.mainPanel.addComponent(this.txtTotalOrderQty, line, 5, 1, 1);

    // Placing the grid at NORTH of a BorderLayout keeps it at its preferred height at the top
    // instead of stretching over the dialog.
    this.setLayout(new BorderLayout());
    this.add(this.mainPanel, BorderLayout.NORTH);
  }

  /**
   * Builds and labels every component and wires the listeners. A failure reading the setting is
   * passed to ExceptionHandler and leaves settingUseSupplierModels at 0, so the model row is not
   * laid out.
   */
  protected void initialize() {
    this.res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
    try {
      this.settingUseSupplierModels = ProxyAppServer.getInstance().getIntegerSettingValue("USESUPPLIERMODELS");
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }

    this.titlePurchaseRequisition = new JABSFaddingLabel();
    this.titlePurchaseRequisition.setText(this.res.getString("titlePurchaseRequisition"));
    this.lblSupplier = new JLabel();
    this.lblSupplier.setText(this.res.getString("lblSupplier"));
    this.txtSupplier = new JABSRedisplayField();
    this.txtSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.lblSupplier.setLabelFor(this.txtSupplier);

    this.titleProductInformation = new JABSFaddingLabel();
    this.titleProductInformation.setText(this.res.getString("titleProductInformation"));
    this.lblLaundryProduct = new JLabel();
    this.lblLaundryProduct.setText(this.res.getString("lblLaundryProduct"));
    this.cmbLaundryProduct = ProductComboBox.createComboBox();
    // While no ordering term has been mapped, refreshLaundryProduct returns at once. The product
    // list is really filled later, in the mapping methods.
    this.refreshLaundryProduct();
    // Choosing a product refreshes the size list and, in add mode, may clear the supplier product
    // and size choices that depended on the old product.
    this.cmbLaundryProduct.addActionListener((ev) -> {
      this.actionLaundryProduct();
    });
    this.cmbLaundryProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.cmbLaundryProduct.setNotNull(true);
    this.lblLaundryProduct.setLabelFor(this.cmbLaundryProduct);
    this.lblLaundrySizeDefinition = new JLabel();
    this.lblLaundrySizeDefinition.setText(this.res.getString("lblLaundrySizeDefinition"));
    this.cmbLaundrySizeDefinition = SizeDefinitionComboBox.createComboBox();
    this.cmbLaundrySizeDefinition.addActionListener((ev) -> {
      this.actionLaundrySizeDefinition();
    });
    this.cmbLaundrySizeDefinition.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.cmbLaundrySizeDefinition.setNotNull(true);
    this.lblLaundrySizeDefinition.setLabelFor(this.cmbLaundrySizeDefinition);
    this.lblGrade = new JLabel();
    this.lblGrade.setText(this.res.getString("lblGrade"));
    this.cmbQualityGrade = QualityGradeComboBox.createComboBox();
    this.cmbQualityGrade.setNotNull(true);
    this.lblGrade.setLabelFor(this.cmbQualityGrade);
    this.cmbQualityGrade.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    this.titleModifications = new JABSFaddingLabel();
    this.titleModifications.setText(this.res.getString("titleModifications"));
    this.lblModification1 = new JLabel();
    this.lblModification1.setText(this.res.getString("lblModification1"));
    this.cmbModification1 = ModificationComboBox.createComboBox();
    // Each modification combo is refreshed once here. mapObjectToScreen then disables all three,
    // and mapScreenToObject sets them to null on the requisition in add mode.
    this.cmbModification1.refresh();
    this.cmbModification1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.lblModification1.setLabelFor(this.cmbModification1);
    this.lblModification2 = new JLabel();
    this.lblModification2.setText(this.res.getString("lblModification2"));
    this.cmbModification2 = ModificationComboBox.createComboBox();
    this.cmbModification2.refresh();
    this.cmbModification2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.lblModification2.setLabelFor(this.cmbModification2);
    this.lblModification3 = new JLabel();
    this.lblModification3.setText(this.res.getString("lblModification3"));
    this.cmbModification3 = ModificationComboBox.createComboBox();
    this.cmbModification3.refresh();
    this.cmbModification3.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.lblModification3.setLabelFor(this.cmbModification3);

    this.titleSupplierProductInformation = new JABSFaddingLabel();
    this.titleSupplierProductInformation.setText(this.res.getString("titleSupplierProductInformation"));
    this.lblSupplierModel = new JLabel();
    this.lblSupplierModel.setText(this.res.getString("lblSupplierModel"));
    this.txtSupplierModel = new JABSRedisplayField();
    this.txtSupplierModel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.lblSupplierModel.setLabelFor(this.txtSupplierModel);
    this.lblSupplierProduct = new JLabel();
    this.lblSupplierProduct.setText(this.res.getString("lblSupplierProduct"));
    this.srfSupplierProduct = new JABSAggSupplierProductSearchField();
    // Picking a supplier product refreshes the supplier product size combo and syncs the service
    // checkboxes to that product.
    this.srfSupplierProduct.addActionListener((ev) -> {
      this.actionAggSupplierProduct();
    });
    this.srfSupplierProduct.setNotNull(true);
    this.lblSupplierProduct.setLabelFor(this.srfSupplierProduct);
    this.srfSupplierProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.lblSupplierProductSize = new JLabel();
    this.lblSupplierProductSize.setText(this.res.getString("rbSupplierProductSize"));
    this.cmbAggSupplierProductSize = AggSupplierProductSizeComboBox.createComboBox();
    // The size combo, both by-supplier checkboxes and both spinners each call fillPriceInfo. Any
    // input that is part of the price term lookup therefore refreshes the shown price.
    this.cmbAggSupplierProductSize.addActionListener((ev) -> {
      this.fillPriceInfo();
    });
    this.cmbAggSupplierProductSize.setNotNull(true);
    this.lblSupplierProductSize.setLabelFor(this.cmbAggSupplierProductSize);
    this.cmbAggSupplierProductSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    this.cbCodeUniquelyBySupplier = new JABSCheckBox();
    this.cbCodeUniquelyBySupplier.addActionListener((ev) -> {
      this.fillPriceInfo();
    });
    this.cbCodeUniquelyBySupplier.setText(this.res.getString("cbUniquelyCodedBySupplier"));
    this.cbPreWashBySupplier = new JABSCheckBox();
    this.cbPreWashBySupplier.addActionListener((ev) -> {
      this.fillPriceInfo();
    });
    this.cbPreWashBySupplier.setText(this.res.getString("cbPrewashBySupplier"));

    this.titleSupplierServices = new JABSFaddingLabel();
    this.titleSupplierServices.setText(this.res.getString("titleSupplierServices"));
    this.cbCodeUniquely = new JABSCheckBox();
    this.cbCodeUniquely.setText(this.res.getString("lblUniquelyCoded"));
    this.cbPreWash = new JABSCheckBox();
    this.cbPreWash.setText(this.res.getString("lblPrewash"));

    this.titleSupplierPricingAndOrderingDetails = new JABSFaddingLabel();
    this.titleSupplierPricingAndOrderingDetails.setText(this.res.getString("titleSupplierPricingAndOrderingDetails"));
    this.lblSupplierDeliveryDays = new JLabel();
    this.lblSupplierDeliveryDays.setText(this.res.getString("lblSupplierDeliveryDays"));
    this.spDeliveryDays = new JABSSpinField();
    this.spDeliveryDays.addChangeListener((ev) -> {
      this.fillPriceInfo();
    });
    // Delivery days range from 0 to 999; quantity to order ranges from 0 to 9999999. In modify and
    // duplicate, the quantity's lower bound may be raised to the package quantity at order level
    // 3.
    this.spDeliveryDays.setMinMaxValues(0, 999);
    this.spDeliveryDays.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblSupplierDeliveryDays.setLabelFor(this.spDeliveryDays);
    this.lblQtyRequested = new JLabel();
    this.lblQtyRequested.setText(this.res.getString("lblQtyRequested"));
    this.txtQtyRequested = new JABSRedisplayField();
    this.txtQtyRequested.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblQtyRequested.setLabelFor(this.txtQtyRequested);
    this.lblPackageQty = new JLabel();
    this.lblPackageQty.setText(this.res.getString("lblPackageQty"));
    this.txtPackageQty = new JABSRedisplayField();
    this.txtPackageQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblPackageQty.setLabelFor(this.txtPackageQty);
    this.lblQtyToOrder = new JLabel();
    this.lblQtyToOrder.setText(this.res.getString("lblQtyToOrder"));
    this.spQtyToOrder = new JABSSpinField();
    this.spQtyToOrder.setMinMaxValues(0, 9999999);
    this.spQtyToOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.spQtyToOrder.addChangeListener((ev) -> {
      this.fillPriceInfo();
    });
    this.lblQtyToOrder.setLabelFor(this.spQtyToOrder);
    this.lblDefaultDeliveryDays = new JLabel();
    this.lblDefaultDeliveryDays.setText(this.res.getString("lblDefaultDeliveryDays"));
    this.txtDefaultDeliveryDays = new JABSRedisplayField();
    this.txtDefaultDeliveryDays.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblDefaultDeliveryDays.setLabelFor(this.spDeliveryDays);
    this.lblMinOrderQty = new JLabel();
    this.lblMinOrderQty.setText(this.res.getString("lblMinOrderQty"));
    this.txtMinOrderQty = new JABSRedisplayField();
    this.txtMinOrderQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblMinOrderQty.setLabelFor(this.txtMinOrderQty);
    this.lblPurchasePrice = new JLabel();
    this.lblPurchasePrice.setText(this.res.getString("lblPurchasePrice"));
    this.txtPurchasePrice = new JABSRedisplayField();
    this.txtPurchasePrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblPurchasePrice.setLabelFor(this.txtPurchasePrice);
    this.txtCurrency = new JABSRedisplayField();
    this.txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
    this.lblTotalOrderQty = new JLabel();
    this.lblTotalOrderQty.setText(this.res.getString("lblTotalOrderQty"));
    this.txtTotalOrderQty = new JABSRedisplayField();
    this.txtTotalOrderQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    this.lblTotalOrderQty.setLabelFor(this.txtTotalOrderQty);
  }

  /**
   * Reads the parent's ordering term and stock room, resets which fields are editable, fills the
   * read-only term fields and then dispatches on the mode. Modes other than 1, 2 and 4 get only
   * the common fields.
   */
  protected void mapObjectToScreen(PersistentObject po) {
    PurchaseRequisition pr = (PurchaseRequisition) po;
    // Set first so the listeners fired by the setText, setSelectedItem and setIntValue calls below
    // skip fillPriceInfo. Otherwise those calls would replace the requisition's price terms while
    // it is being loaded.
    this.fromMapObjectToScreen = true;
    if (this.getParentDataEntryForm() == null) {
      return;
    }
    // These casts assume the form sits in a JDataEntryDialog whose table panel is inside a
    // JMakeUpPurchaseRequisition, whose parent is a JPurchaseRequisition. Any other nesting throws
    // ClassCastException.
    JABSTablePanel tablePanel = ((JDataEntryDialog) this.getParentDataEntryForm()).getTablePanel();
    JMakeUpPurchaseRequisition parentScreen = (JMakeUpPurchaseRequisition) tablePanel.getParent();
    this.dtoSupplierOrderingTerm = (DTOSupplierOrderingTerm) parentScreen.getCurrentObject();
    this.stockRoom = (StockRoom) ((JPurchaseRequisition) parentScreen.getParentPresObj()).cmbStockRoom
        .getSelectedItem();
    parentScreen.getParentPresObjGeneric();
    if (this.dtoSupplierOrderingTerm == null) {
      return;
    }
    this.cmbLaundryProduct.setEnabled(true);
    this.cmbLaundrySizeDefinition.setEnabled(true);
    this.cbCodeUniquely.setEnabled(false);
    this.cbPreWash.setEnabled(false);
    this.cmbModification1.setEnabled(false);
    this.cmbModification2.setEnabled(false);
    this.cmbModification3.setEnabled(false);
    this.spDeliveryDays.setEnabled(true);
    this.txtQtyRequested.setEnabled(false);
    this.txtPackageQty.setEnabled(false);
    this.spQtyToOrder.setEnabled(true);
    // At order level 3 the spinner steps by whole packages. For example, a package quantity of 12
    // makes each click add or remove 12; other levels step by 1.
    if (this.dtoSupplierOrderingTerm.getOrderLevel() == 3) {
      this.spQtyToOrder.setSpinStep(this.dtoSupplierOrderingTerm.getPackageQuantity());
    } else {
      this.spQtyToOrder.setSpinStep(1);
    }
    this.txtDefaultDeliveryDays.setEnabled(false);
    this.txtMinOrderQty.setEnabled(false);
    this.txtPurchasePrice.setEnabled(false);
    this.txtCurrency.setEnabled(false);
    this.txtTotalOrderQty.setEnabled(false);
    // These term values show first in every mode. Modify later overwrites the price with the
    // requisition's own stored price.
    this.cbCodeUniquely.setSelected(this.dtoSupplierOrderingTerm.getCodeUniquely() == 1);
    this.cbPreWash.setSelected(this.dtoSupplierOrderingTerm.getPreWash() == 1);
    this.txtDefaultDeliveryDays.setText(String.valueOf(this.dtoSupplierOrderingTerm.getDeliveryDays()));
    this.txtMinOrderQty.setText(String.valueOf(this.dtoSupplierOrderingTerm.getMinOrderQuantity()));
    this.txtPurchasePrice.setText(String.valueOf(this.dtoSupplierOrderingTerm.getPurchasePrice()));
    this.txtCurrency.setText(this.dtoSupplierOrderingTerm.getSupplierCurrencyCode());
    this.txtTotalOrderQty.setText(String.valueOf(this.dtoSupplierOrderingTerm.getQtyOrdered()));
    switch (this.getMode()) {
      case 1:
        this.mapObjectToScreenAdd();
        break;
      case 2:
        // A modify on a requisition whose ID is negative stops here, before any
        // requisition-specific fields are filled.
        if (pr.getID() < 0) {
          return;
        }
        this.mapObjectToScreenModify(pr);
        break;
      case 4:
        this.mapObjectToScreenDuplicate(pr);
        break;
    }
    this.fromMapObjectToScreen = false;
  }

  /**
   * Fills the form from the stored requisition and locks its identity: the supplier comes from the
   * requisition, not the term, and the supplier product, product, size, grade and size combos are
   * disabled. Because fillPriceInfo is skipped during mapping, the price shown is the stored one,
   * not a fresh lookup.
   */
  protected void mapObjectToScreenModify(PurchaseRequisition pr) {
    this.txtSupplier.setText(String.valueOf(pr.getSupplier().getSupplierNumber()), pr.getSupplier().getName());
    this.srfSupplierProduct.setEnabled(false);
    this.cmbLaundryProduct.setEnabled(false);
    this.cmbLaundrySizeDefinition.setEnabled(false);
    this.cmbQualityGrade.setEnabled(false);
    // All product, quantity and price fields depend on the requisition having a supplier product
    // size. Without one, only the supplier and the locks are applied.
    if (pr.getAggSupplierProductSize() != null) {
      AggSupplierProduct supplierProduct = pr.getAggSupplierProductSize().getAggSupplierProduct();
      if (supplierProduct.getSupplierModel() != null) {
        this.txtSupplierModel.setText(supplierProduct.getSupplierModel().getCode(),
            supplierProduct.getSupplierModel().getDescription());
      }
      this.srfSupplierProduct.setPersistentObject(supplierProduct);

      // Order matters: the product list is refreshed for the term before selecting, and the size
      // list is refreshed for that product before the size is selected.
      this.refreshLaundryProduct();
      if (pr.getProduct() != null) {
        this.cmbLaundryProduct.setSelectedItem(pr.getProduct());
      }
      this.refreshLaundryProductSize(pr.getProduct());
      // The size is selected only when a product selection took hold, since the size list was
      // built for that product.
      if (pr.getSizeDefinition() != null && this.cmbLaundryProduct.getObjectSelected() != null) {
        this.cmbLaundrySizeDefinition.setSelectedItem(pr.getSizeDefinition());
      }
      Product product = (Product) this.cmbLaundryProduct.getSelectedItem();
      SizeDefinition size = (SizeDefinition) this.cmbLaundrySizeDefinition.getSelectedItem();
      // The size combo is rebuilt for the supplier product, product and size triple so the stored
      // size exists among its items before it is selected.
      if (product != null && size != null && supplierProduct != null) {
        this.cmbAggSupplierProductSize.refresh(supplierProduct.getID(), product.getID(), size.getID());
        this.cmbAggSupplierProductSize
            .setSelectedItem(pr.getAggSupplierProductSize());
      } else {
        this.cmbAggSupplierProductSize.removeAllItems();
      }
      this.cmbAggSupplierProductSize.setEnabled(false);

      if (pr.getRequestedGrade() != null) {
        this.cmbQualityGrade.setSelectedItem(pr.getRequestedGrade());
      }
      if (pr.getModification1() != null) {
        this.cmbModification1.setSelectedItem(pr.getModification1());
      }
      if (pr.getModification2() != null) {
        this.cmbModification2.setSelectedItem(pr.getModification2());
      }
      if (pr.getModification3() != null) {
        this.cmbModification3.setSelectedItem(pr.getModification3());
      }

      if (supplierProduct != null) {
        this.cbCodeUniquely.setSelected(supplierProduct.getCodeUniquely() == 1);
        this.cbPreWash.setSelected(supplierProduct.getPreWash() == 1);
      }
      // Each by-supplier checkbox is enabled only when the requisition had that service. In modify
      // a user can untick a chosen service but cannot add a new one.
      this.cbCodeUniquelyBySupplier.setEnabled(pr.getCodeUniquelyBySupplier() == 1);
      this.cbCodeUniquelyBySupplier.setSelected(pr.getCodeUniquelyBySupplier() == 1);
      this.cbPreWashBySupplier.setEnabled(pr.getPreWash() == 1);
      this.cbPreWashBySupplier.setSelected(pr.getPreWashBySupplier() == 1);

      this.txtQtyRequested.setText(String.valueOf(pr.getQtyRequested()));
      this.txtPackageQty.setText(String.valueOf(this.dtoSupplierOrderingTerm.getPackageQuantity()));
      // At order level 3 the quantity cannot go below one package. For example, a package quantity
      // of 12 raises the minimum to 12 while the maximum stays the same.
      if (this.dtoSupplierOrderingTerm.getOrderLevel() == 3) {
        this.spQtyToOrder.setMinMaxValues(this.dtoSupplierOrderingTerm.getPackageQuantity(), this.spQtyToOrder.getMaxValue());
      } else {
        this.spQtyToOrder.setMinMaxValues(this.spQtyToOrder.getMinValue(), this.spQtyToOrder.getMaxValue());
      }
      this.spQtyToOrder.setIntValue(pr.getQtyToOrder());
      this.txtTotalOrderQty.setText(String.valueOf(this.dtoSupplierOrderingTerm.getQtyOrdered()));
      this.spDeliveryDays.setIntValue(pr.getSupplierdeliverydays());
      // Replaces the term price written by mapObjectToScreen with the price stored on the
      // requisition.
      this.txtPurchasePrice.setText(String.valueOf(pr.getPurchasePrice()));
    }
  }

  /**
   * Fills a new requisition from the ordering term alone. The supplier field turns orange when
   * compareSQLDates returns a negative value for the supplier's inactive date against the current
   * date.
   */
  protected void mapObjectToScreenAdd() {
    this.txtSupplier.setText(String.valueOf(this.dtoSupplierOrderingTerm.getSupplierNumber()),
        this.dtoSupplierOrderingTerm.getSupplierName());
    if (ABSUtil.compareSQLDates(this.dtoSupplierOrderingTerm.getSupplierDateInactive(),
        new java.sql.Date(System.currentTimeMillis())) < 0) {
      this.txtSupplier.setBackground(Color.ORANGE);
    }
    this.txtSupplierModel.setText(this.dtoSupplierOrderingTerm.getSupplierModelCode(),
        this.dtoSupplierOrderingTerm.getSupplierModelDescription());
    // Restricts the supplier product search to the term's supplier and its supplier model.
    this.srfSupplierProduct.setSupplier(new Supplier(this.dtoSupplierOrderingTerm.getSupplierID()));
    this.srfSupplierProduct
        .setFilterForSupplierModel(this.dtoSupplierOrderingTerm.getSupplierModelID());
    // At order levels 2 and 3 the term already fixes the supplier product. A stub built from its
    // ID, code and description is preset, and the search field is locked. Only at level 1 does the
    // user search for one.
    if (this.dtoSupplierOrderingTerm.getSupplierProductID() > 0
        && this.dtoSupplierOrderingTerm.getOrderLevel() != 1) {
      AggSupplierProduct aggSupplierProduct = new AggSupplierProduct(
          this.dtoSupplierOrderingTerm.getSupplierProductID());
      aggSupplierProduct.setCode(this.dtoSupplierOrderingTerm.getSupplierProductCode());
      aggSupplierProduct
          .setDescription(this.dtoSupplierOrderingTerm.getSupplierProductDescription());
      this.srfSupplierProduct.setPersistentObject(aggSupplierProduct);
    } else {
      this.srfSupplierProduct.setPersistentObject(null);
    }
    this.srfSupplierProduct.setEnabled(this.dtoSupplierOrderingTerm.getOrderLevel() == 1);
    this.cbCodeUniquely.setSelected(this.dtoSupplierOrderingTerm.getCodeUniquely() == 1);
    this.cbPreWash.setSelected(this.dtoSupplierOrderingTerm.getPreWash() == 1);

    this.refreshLaundryProduct();
    this.cmbLaundrySizeDefinition.refresh(null);
    // At level 3 the supplier product size is fixed by the term, so its combo keeps its items and
    // is locked. At other levels it starts empty and editable, and is filled once product, size
    // and supplier product are known.
    if (this.dtoSupplierOrderingTerm.getOrderLevel() != 3) {
      this.cmbAggSupplierProductSize.removeAllItems();
    }
    this.cmbAggSupplierProductSize.setEnabled(this.dtoSupplierOrderingTerm.getOrderLevel() != 3);
    this.cmbQualityGrade.refresh();
    // The grade list is refreshed and getQualityGradeForHighPriority(true, false) supplies the
    // preselected grade.
    QualityGrade qg = this.cmbQualityGrade.getQualityGradeForHighPriority(true, false);
    this.cmbQualityGrade.setSelectedItem(qg);
    // A by-supplier checkbox starts enabled and ticked only when the term offers that service.
    this.cbCodeUniquelyBySupplier.setEnabled(this.dtoSupplierOrderingTerm.getCodeUniquely() == 1);
    this.cbCodeUniquelyBySupplier
        .setSelected(this.dtoSupplierOrderingTerm.getCodeUniquely() == 1);
    this.cbPreWashBySupplier.setEnabled(this.dtoSupplierOrderingTerm.getPreWash() == 1);
    this.cbPreWashBySupplier.setSelected(this.dtoSupplierOrderingTerm.getPreWash() == 1);
    this.spDeliveryDays.setIntValue(this.dtoSupplierOrderingTerm.getDeliveryDays());
    // The requested quantity is 0 for a manual requisition. The quantity to order starts at one
    // package at level 3 (for example 12, stepping by 12) and at 1 otherwise.
    this.txtQtyRequested.setText(String.valueOf(0));
    this.txtPackageQty.setText(String.valueOf(this.dtoSupplierOrderingTerm.getPackageQuantity()));
    if (this.dtoSupplierOrderingTerm.getOrderLevel() == 3) {
      this.spQtyToOrder.setIntValue(this.dtoSupplierOrderingTerm.getPackageQuantity());
      this.spQtyToOrder.setSpinStep(this.dtoSupplierOrderingTerm.getPackageQuantity());
    } else {
      this.spQtyToOrder.setIntValue(1);
      this.spQtyToOrder.setSpinStep(1);
    }
  }

  /**
   * Copies an existing requisition's choices onto a new one under the current term. The supplier
   * comes from the term, and product and size stay enabled as mapObjectToScreen left them. No
   * price is copied, so the term price from mapObjectToScreen remains displayed.
   */
  protected void mapObjectToScreenDuplicate(PurchaseRequisition pr) {
    this.txtSupplier.setText(String.valueOf(this.dtoSupplierOrderingTerm.getSupplierNumber()),
        this.dtoSupplierOrderingTerm.getSupplierName());
    if (ABSUtil.compareSQLDates(this.dtoSupplierOrderingTerm.getSupplierDateInactive(),
        new java.sql.Date(System.currentTimeMillis())) < 0) {
      this.txtSupplier.setBackground(Color.ORANGE);
    }
    // Product, size and supplier product are restored only when the source requisition has a
    // supplier product size; the grade, modifications and quantities below are copied either way.
    if (pr.getAggSupplierProductSize() != null) {
      AggSupplierProduct supplierProduct = pr.getAggSupplierProductSize().getAggSupplierProduct();
      if (supplierProduct.getSupplierModel() != null) {
        this.txtSupplierModel.setText(supplierProduct.getSupplierModel().getCode(),
            supplierProduct.getSupplierModel().getDescription());
      }
      this.srfSupplierProduct.setPersistentObject(supplierProduct);
      this.cbCodeUniquely.setSelected(supplierProduct.getCodeUniquely() == 1);
      this.cbPreWash.setSelected(supplierProduct.getPreWash() == 1);
      this.refreshLaundryProduct();
      if (pr.getProduct() != null) {
        this.cmbLaundryProduct.setSelectedItem(pr.getProduct());
      }
      this.refreshLaundryProductSize(pr.getProduct());
      if (pr.getSizeDefinition() != null) {
        this.cmbLaundrySizeDefinition.setSelectedItem(pr.getSizeDefinition());
      }
      Product product = (Product) this.cmbLaundryProduct.getSelectedItem();
      SizeDefinition size = (SizeDefinition) this.cmbLaundrySizeDefinition.getSelectedItem();
      if (product != null && size != null && supplierProduct != null) {
        this.cmbAggSupplierProductSize.refresh(supplierProduct.getID(), product.getID(), size.getID());
        this.cmbAggSupplierProductSize
            .setSelectedItem(pr.getAggSupplierProductSize());
      } else {
        this.cmbAggSupplierProductSize.removeAllItems();
      }
    }
    // The supplier product size combo is locked whether or not the source requisition had one.
    this.cmbAggSupplierProductSize.setEnabled(false);
    if (pr.getRequestedGrade() != null) {
      this.cmbQualityGrade.setSelectedItem(pr.getRequestedGrade());
    }
    if (pr.getModification1() != null) {
      this.cmbModification1.setSelectedItem(pr.getModification1());
    }
    if (pr.getModification2() != null) {
      this.cmbModification2.setSelectedItem(pr.getModification2());
    }
    if (pr.getModification3() != null) {
      this.cmbModification3.setSelectedItem(pr.getModification3());
    }
    this.cbCodeUniquelyBySupplier.setEnabled(pr.getCodeUniquelyBySupplier() == 1);
    this.cbCodeUniquelyBySupplier.setSelected(pr.getCodeUniquelyBySupplier() == 1);
    this.cbPreWashBySupplier.setEnabled(pr.getPreWashBySupplier() == 1);
    this.cbPreWashBySupplier.setSelected(pr.getPreWashBySupplier() == 1);
    this.txtQtyRequested.setText(String.valueOf(pr.getQtyRequested()));
    this.txtPackageQty.setText(String.valueOf(this.dtoSupplierOrderingTerm.getPackageQuantity()));
    if (this.dtoSupplierOrderingTerm.getOrderLevel() == 3) {
      this.spQtyToOrder.setMinMaxValues(this.dtoSupplierOrderingTerm.getPackageQuantity(), this.spQtyToOrder.getMaxValue());
    } else {
      this.spQtyToOrder.setMinMaxValues(this.spQtyToOrder.getMinValue(), this.spQtyToOrder.getMaxValue());
    }
    this.spDeliveryDays.setIntValue(pr.getSupplierdeliverydays());
  }

  /**
   * Copies the editable choices into the requisition in every mode. Add mode (1) also builds the
   * supplier stub, attaches the stock room, the ordering and price terms and their price, sets the
   * purchase category to 5 and derives the delivery dates.
   */
  protected void mapScreenToObject(PersistentObject po) {
    PurchaseRequisition pr = (PurchaseRequisition) po;
    pr.setCodeUniquely(this.cbCodeUniquely.isSelected());
    pr.setPreWash(this.cbPreWash.isSelected() ? 1 : 0);
    pr.setAggSupplierProductSize((AggSupplierProductSize) this.cmbAggSupplierProductSize
        .getObjectSelected());
    pr.setProduct((Product) this.cmbLaundryProduct.getObjectSelected());
    pr.setSizeDefinition((SizeDefinition) this.cmbLaundrySizeDefinition.getObjectSelected());
    pr.setRequestedGrade((QualityGrade) this.cmbQualityGrade.getObjectSelected());
    pr.setCodeUniquelyBySupplier(this.cbCodeUniquelyBySupplier.isSelected() ? 1 : 0);
    pr.setPreWashBySupplier(this.cbPreWashBySupplier.isSelected() ? 1 : 0);
    pr.setQtyToOrder(this.spQtyToOrder.getIntValue());
    pr.setSupplierdeliverydays(this.spDeliveryDays.getIntValue());
    if (this.getMode() == 1) {
      // The modification combos are disabled on this form, so a new requisition is saved without
      // modifications.
      pr.setModification1(null);
      pr.setModification2(null);
      pr.setModification3(null);
      pr.setStockRoom(this.stockRoom);
      // The legal entity always follows the stock room taken from the parent screen.
      pr.setLegalEntity(pr.getStockRoom().getLegalEntity());
      pr.setSupplier(new Supplier(this.dtoSupplierOrderingTerm.getSupplierID()));
      pr.getSupplier().setSupplierNumber(this.dtoSupplierOrderingTerm.getSupplierNumber());
      pr.getSupplier().setName(this.dtoSupplierOrderingTerm.getSupplierName());
      pr.getSupplier().setCurrency(new Currency(this.dtoSupplierOrderingTerm.getSupplierCurrencyID()));
      // Ordering terms are attached only when the term carries an ID above 0. Otherwise the
      // requisition has none, and validatePackageQuantity skips its level-3 check.
      if (this.dtoSupplierOrderingTerm.getAggSupplierOrderingTermsID() > 0) {
        pr.setSupplierOrderingTerms(new AggSupplierOrderingTerms(
            this.dtoSupplierOrderingTerm.getAggSupplierOrderingTermsID()));
        // The level defaults to 1. It is then read through getObjectByCode from table
        // AGGSUPPLIERORDERINGTERMS, column ORDERTERMSLEVEL, keyed by SUPPLIERORDERINGTERMS_ID, and
        // converted with ABSUtil.toInt using 0 as its second argument. A server failure is
        // reported and leaves the level at 1.
        int orderingTermLevel = 1;
        try {
          orderingTermLevel = ABSUtil.toInt(ProxyAppServer.getInstance().getHelperMgr().getObjectByCode(
              "AGGSUPPLIERORDERINGTERMS", "ORDERTERMSLEVEL", 1, new String[] { "SUPPLIERORDERINGTERMS_ID" },
              new Long[] { this.dtoSupplierOrderingTerm.getAggSupplierOrderingTermsID() }), 0);
        } catch (ServerArchipelException e) {
          ExceptionHandler.handle(e);
        }
        // This level, not the term's order level, is what validatePackageQuantity tests for 3.
        pr.getSupplierOrderingTerms().setOrderTermsLevel(orderingTermLevel);
      }
      // Price terms already set by fillPriceInfo take precedence. Only when none are set is a stub
      // built from the term's price terms ID.
      if (pr.getSupplierPriceTerms() == null
          && this.dtoSupplierOrderingTerm.getAggSupplierPriceTermsID() > 0) {
        pr.setSupplierPriceTerms(new AggSupplierPriceTerms(this.dtoSupplierOrderingTerm
            .getAggSupplierPriceTermsID()));
      }
      if (pr.getSupplierPriceTerms() != null) {
        pr.setPurchasePrice(pr.getSupplierPriceTerms().getPurchasePrice());
      }
      pr.setPurchaseCategory(5);
      // Both dates are today plus the chosen delivery days. For example, 14 days entered on the
      // first of a month gives the fifteenth for both the expected and the requested date.
      pr.setExpectedDeliveryDate(
          ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), pr.getSupplierdeliverydays()));
      pr.setRequestedDeliveryDate(pr.getExpectedDeliveryDate());
    }
  }

  /**
   * Runs the base validation first and then sets the other-users flag before any check that can
   * fail, so the flag is recomputed on every save attempt. A price of 0 is rejected; fillPriceInfo
   * sets 0.0 whenever no price term matches.
   */
  @Override
  public boolean validateObject() {
    if (!super.validateObject()) {
      return false;
    }
    PurchaseRequisition currentPreq = (PurchaseRequisition) this.getCurrentObject();
    this.determineShouldUpdatePricesForOtherUsers(currentPreq);
    if (!this.validatePackageQuantity(currentPreq)) {
      return false;
    }
    if (!this.validateUniquePREQ(currentPreq)) {
      return false;
    }
    if (currentPreq.getPurchasePrice() == 0) {
      JOptionPane.showMessageDialog(this, this.res.getString("msgNoPriceDefined"),
          this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Sets updatePricesForOtherUsers, which store and create pass to the server. It finds
   * requisitions with the same ordering terms (−1 when there are none), stock room and supplier
   * whose recalcNeeded is 2. Unless the current user's override value is nonzero, it asks once for
   * each such requisition created by another user. The first yes sets the flag and stops;
   * answering no to all leaves it false.
   */
  private void determineShouldUpdatePricesForOtherUsers(PurchaseRequisition currentPreq) {
    // Reset on every call, so a yes from an earlier save attempt does not carry over.
    this.updatePricesForOtherUsers = false;
    SysUserProfile currentUser = null;
    ArrayList<PurchaseRequisition> requisitionsRecalcNeeded = new ArrayList<>();
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("supplierOrderingTerms", 1,
        (currentPreq.getSupplierOrderingTerms() != null
            ? currentPreq.getSupplierOrderingTerms().getID()
            : -1L),
        9);
    sc.addCondition("stockRoom", 1, currentPreq.getStockRoom().getID(), 9);
    sc.addCondition("supplier", 1, currentPreq.getSupplier().getID(), 9);
    sc.addCondition("recalcNeeded", 1, Integer.valueOf(2), 9);
    try {
      currentUser = (SysUserProfile) (Object) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(
          ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
      requisitionsRecalcNeeded = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc,
          PurchaseRequisition.class);
    } catch (Exception ex) {
      // If the user or the requisitions fail to load, the error is reported and no question is
      // asked: a null user or the initial empty list skips the loop, leaving the flag false.
      ExceptionHandler.handle(ex);
    }
    if (currentUser != null && currentUser.getOverridePreqOtherUsers() == 0
        && !requisitionsRecalcNeeded.isEmpty()) {
      // Ask for each requisition of another user until the user agrees
      for (PurchaseRequisition purchaseRequisition : requisitionsRecalcNeeded) {
        if (purchaseRequisition.getCreationUser() != currentUser.getID()
            && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                this.res.getString("msgDifferentUser"), this.res.getString("msgWarning1"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
          this.updatePricesForOtherUsers = true;
          return;
        }
      }
    }
  }

  /**
   * Applies only when the requisition's ordering terms have level 3. The quantity to order must
   * then be a whole multiple of the package quantity shown. For example, with 12 per package, 36
   * passes but 30 leaves remainder 6, so an error is shown and the spinner resets to 12.
   */
  private boolean validatePackageQuantity(PurchaseRequisition currentPreq) {
    if (currentPreq.getSupplierOrderingTerms() != null
        && currentPreq.getSupplierOrderingTerms().getOrderTermsLevel() == 3 && (this.spQtyToOrder
            .getIntValue() % Integer.parseInt(this.txtPackageQty.getText())) != 0) {
      JOptionPane.showMessageDialog(this,
          this.res.getString("msgQuantityToBeOrderedNotMultipleOfPackageQty"),
          this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      this.spQtyToOrder.setIntValue(Integer.parseInt(this.txtPackageQty.getText()));
      return false;
    }
    return true;
  }

  /**
   * Loads every requisition in the same stock room and rejects the current one if another with a
   * different ID is equal to it under PurchaseRequisition.equals. If the load fails, the error is
   * reported and the check passes because the list stays empty.
   */
  private boolean validateUniquePREQ(PurchaseRequisition currentPreq) {
    ArrayList<PurchaseRequisition> allRequisitions = new ArrayList<>();
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("stockRoom", 1, currentPreq.getStockRoom().getID(), 9);
    try {
      allRequisitions = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc,
          PurchaseRequisition.class);
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    if (allRequisitions == null || allRequisitions.isEmpty()) {
      return true;
    }
    for (PurchaseRequisition preq : allRequisitions) {
      if (preq.getID() != currentPreq.getID() && preq.equals(currentPreq)) {
        JOptionPane.showMessageDialog(this, this.res.getString("msgPREQAlreadyExists"),
            this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    return true;
  }

  /**
   * Saves an existing requisition with true as the second argument and the other-users flag from
   * validateObject.
   */
  @Override
  public void store() throws Exception {
    ProxyAppServer.getInstance().getStockRoomMgr().saveManualPurchaseRequisition(
        (PurchaseRequisition) this.getObject(), true, this.updatePricesForOtherUsers);
  }

  @Override
  public void create() throws Exception {
    ProxyAppServer.getInstance().getStockRoomMgr().saveManualPurchaseRequisition(
        (PurchaseRequisition) this.getObject(), false, this.updatePricesForOtherUsers);
  }

  @Override
  public PersistentObject load(long id) throws Exception {
    return ProxyAppServer.getInstance().getGarmentMgr().getDetailedPurchaseRequisition(id);
  }

  /**
   * Fills the product combo from the term according to its order level: 1 uses the supplier model
   * ID, 2 the supplier product ID and 3 the supplier product size ID. Any other level leaves the
   * combo unchanged, and a null term does nothing.
   */
  private void refreshLaundryProduct() {
    if (this.dtoSupplierOrderingTerm == null) {
      return;
    }
    switch (this.dtoSupplierOrderingTerm.getOrderLevel()) {
      case 1:
        this.cmbLaundryProduct.refreshProductForProdSizeAggSupplModel(this.dtoSupplierOrderingTerm
            .getSupplierModelID());
        break;
      case 2:
        this.cmbLaundryProduct.refreshProductForProdSizeAggSupplProduct(this.dtoSupplierOrderingTerm
            .getSupplierProductID());
        break;
      case 3:
        this.cmbLaundryProduct.refreshProductForProdSizeAggSupplProductSize(this.dtoSupplierOrderingTerm
            .getSupplierProductSizeID());
        break;
    }
  }

  /**
   * Fills the size combo for the given product, keyed the same way as refreshLaundryProduct by
   * supplier model, supplier product or supplier product size. It does nothing for a null term or
   * product.
   */
  private void refreshLaundryProductSize(Product p) {
    if (this.dtoSupplierOrderingTerm == null || p == null) {
      return;
    }
    switch (this.dtoSupplierOrderingTerm.getOrderLevel()) {
      case 1:
        this.cmbLaundrySizeDefinition.refreshForSupplierModel(p.getID(),
            this.dtoSupplierOrderingTerm.getSupplierModelID());
        break;
      case 2:
        this.cmbLaundrySizeDefinition.refreshForAggSupplierProduct(p.getID(), this.dtoSupplierOrderingTerm
            .getSupplierProductID());
        break;
      case 3:
        this.cmbLaundrySizeDefinition.refreshForAggSupplierProductSize(p.getID(),
            this.dtoSupplierOrderingTerm.getSupplierProductSizeID());
        break;
    }
  }

  /**
   * In add mode, a new product invalidates choices made for the old one. At level 1 the searched
   * supplier product is cleared, and at levels 1 and 2 the supplier product size list is emptied.
   * Level 3 keeps its fixed size.
   */
  private void actionLaundryProduct() {
    this.refreshLaundryProductSize((Product) this.cmbLaundryProduct.getSelectedItem());
    if (this.dtoSupplierOrderingTerm.getOrderLevel() == 1 && this.getMode() == 1) {
      this.srfSupplierProduct.setPersistentObject(null);
    }
    if (this.dtoSupplierOrderingTerm.getOrderLevel() != 3 && this.getMode() == 1) {
      this.cmbAggSupplierProductSize.removeAllItems();
    }
  }

  /**
   * Narrows the supplier product search to the chosen product and size. In add mode at level 1 the
   * supplier product and its sizes are cleared so the user searches again. Otherwise the size list
   * is rebuilt for the current supplier product, or emptied if there is none.
   */
  private void actionLaundrySizeDefinition() {
    Product product = (Product) this.cmbLaundryProduct.getSelectedItem();
    SizeDefinition size = (SizeDefinition) this.cmbLaundrySizeDefinition.getSelectedItem();
    if (product == null || size == null) {
      return;
    }
    this.srfSupplierProduct.setFilterForLaundryProduct(product.getID());
    this.srfSupplierProduct.setFilterForLaundryProductSize(size.getID());
    if (this.dtoSupplierOrderingTerm.getOrderLevel() == 1 && this.getMode() == 1) {
      this.srfSupplierProduct.setPersistentObject(null);
      this.cmbAggSupplierProductSize.removeAllItems();
    } else {
      AggSupplierProduct supplierProduct = (AggSupplierProduct) this.srfSupplierProduct
          .getPersistentObject();
      if (supplierProduct != null) {
        this.cmbAggSupplierProductSize.refresh(supplierProduct.getID(), product.getID(), size.getID());
      } else {
        this.cmbAggSupplierProductSize.removeAllItems();
      }
    }
  }

  /**
   * Once product, size and supplier product are all chosen, the size list is rebuilt for that
   * triple and both pairs of service checkboxes follow the supplier product's flags. In add mode a
   * by-supplier box is enabled only when the product offers that service. With any part missing,
   * the size list is emptied.
   */
  private void actionAggSupplierProduct() {
    Product product = (Product) this.cmbLaundryProduct.getSelectedItem();
    SizeDefinition size = (SizeDefinition) this.cmbLaundrySizeDefinition.getSelectedItem();
    AggSupplierProduct supplierProduct = (AggSupplierProduct) this.srfSupplierProduct.getPersistentObject();
    if (product != null && size != null && supplierProduct != null) {
      this.cmbAggSupplierProductSize.refresh(supplierProduct.getID(), product.getID(), size.getID());
      this.cbCodeUniquelyBySupplier.setSelected(supplierProduct.getCodeUniquely() == 1);
      this.cbCodeUniquely.setSelected(supplierProduct.getCodeUniquely() == 1);
      this.cbPreWashBySupplier.setSelected(supplierProduct.getPreWash() == 1);
      this.cbPreWash.setSelected(supplierProduct.getPreWash() == 1);
      if (this.getMode() == 1) {
        this.cbCodeUniquelyBySupplier.setEnabled(supplierProduct.getCodeUniquely() == 1);
        this.cbPreWashBySupplier.setEnabled(supplierProduct.getPreWash() == 1);
      }
    } else {
      this.cmbAggSupplierProductSize.removeAllItems();
    }
  }

  /**
   * Does nothing during mapping or until size, product and supplier product size are all chosen.
   * It then asks the garment manager for the price term matching the size's price terms level and
   * parent. The lookup uses delivery days, quantity to order and the two by-supplier services, and
   * the term and its price are stored on the current requisition. A failed call is reported and
   * leaves the previous price untouched.
   */
  private void fillPriceInfo() {
    if (this.fromMapObjectToScreen) {
      return;
    }
    AggSupplierProductSize supplierProductSize = (AggSupplierProductSize) this.cmbAggSupplierProductSize
        .getSelectedItem();
    if (supplierProductSize == null) {
      return;
    }
    Product product = (Product) this.cmbLaundryProduct.getSelectedItem();
    if (product == null) {
      return;
    }
    SizeDefinition size = (SizeDefinition) this.cmbLaundrySizeDefinition.getSelectedItem();
    if (size == null) {
      return;
    }
    AggSupplierProduct supplierProduct = (AggSupplierProduct) this.srfSupplierProduct.getPersistentObject();
    int prewash = this.cbPreWashBySupplier.isSelected() ? 1 : 0;
    int codeUniquely = this.cbCodeUniquelyBySupplier.isSelected() ? 1 : 0;
    try {
      long priceTermsParentID = getPriceTermsParent(supplierProductSize, supplierProduct);
      AggSupplierPriceTerms currentPriceTerm = ProxyAppServer.getInstance().getGarmentMgr()
          .getPriceTermForPurchaseRequisition(supplierProductSize.getPriceTermsLevel(),
              priceTermsParentID, this.spDeliveryDays.getIntValue(), this.spQtyToOrder.getIntValue(),
              prewash, codeUniquely);
      ((PurchaseRequisition) this.currentObject).setSupplierPriceTerms(currentPriceTerm);
      // When no term matches, the price field is blanked and the requisition price becomes 0.0,
      // which validateObject then rejects.
      if (currentPriceTerm != null) {
        this.txtPurchasePrice.setText(String.valueOf(currentPriceTerm.getPurchasePrice()));
        ((PurchaseRequisition) this.currentObject).setPurchasePrice(currentPriceTerm.getPurchasePrice());
      } else {
        this.txtPurchasePrice.setText("");
        ((PurchaseRequisition) this.currentObject).setPurchasePrice(0.0);
      }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Chooses whose price terms apply from the size's price terms level. Level 2 uses the supplier
   * product when the product's own level is also 2, and otherwise its supplier model. Level 3 uses
   * the size itself, and any other level uses the supplier model. For example, size level 2 with
   * product level 1 returns the model's ID.
   */
  private long getPriceTermsParent(AggSupplierProductSize supplierProductSize,
      AggSupplierProduct supplierProduct) {
    long priceTermsParentID;
    switch (supplierProductSize.getPriceTermsLevel()) {
      case 2:
        // Aggregated supplier product
        if (supplierProduct.getPriceTermsLevel() == 2) {
          priceTermsParentID = supplierProduct.getID();
        } else {
          priceTermsParentID = supplierProduct.getSupplierModel().getID();
        }
        break;
      case 3:
        // Aggregated supplier product size
        priceTermsParentID = supplierProductSize.getID();
        break;
      default:
        // Default to supplier model price terms
        priceTermsParentID = supplierProduct.getSupplierModel().getID();
    }
    return priceTermsParentID;
  }
}
