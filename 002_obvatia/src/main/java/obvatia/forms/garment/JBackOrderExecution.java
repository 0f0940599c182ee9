/*
 * Builds a Swing panel that shows one back-order execution: a header with work-order, product,
 * modification, grade, quantity and date fields, and three tabs for supplier, ship-to and bill-to
 * details. jbInit drives construction in a fixed order. First, initialize() creates every label
 * and field and loads the WorkOrder_Res bundle; then two server settings are read; then the
 * jbInit* methods lay the components out in grid-bag panels, so creation must come before layout.
 * Listeners on the ship-to radio group, the other-stockroom combo, the bill-to radio group and the
 * supplier button call protected hooks that are empty here, while delivery-point selection refills
 * the shipping address. Helper methods fill or clear the ship-to and bill-to fields from a
 * stockroom, delivery point or legal entity, and pick a delivery point from a work order.
 */
package obvatia.forms.garment;

import obvatia.forms.product.SupplierPerProductSizesDialog;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.DTOStockReservationPerGradeForProductsInStock;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Backorder Execution base panel
 */

public class JBackOrderExecution extends JABSPresentationObject {

    /**
     * Bundle behind every label text. It is assigned in initializeHeader, which initialize() runs
     * before the tab initializers, so every later getString call relies on that order. transient
     * keeps it out of Java serialization.
     */
    protected transient ABSResourceBundle res;

    protected JABSFaddingLabel titleWorkOrderInformation;
    protected JLabel lblWorkOrderNumber;
    protected JABSRedisplayField txtWorkOrderNumber;
    protected JLabel lblWOType;
    protected JABSRedisplayField txtWOType;
    protected JABSFaddingLabel titleProductDetails;
    protected JLabel lblTypeOfMerchandize;
    protected JABSRedisplayField txtTypeOfMerchandize;
    protected JLabel lblProduct;
    protected JABSRedisplayField txtProduct;
    protected JLabel lblSize;
    protected JABSRedisplayField txtSize;
    protected JABSCheckBox cbPreWash;
    protected JABSCheckBox cbUniquelyCoded;
    protected JABSFaddingLabel titleModifications;
    protected JLabel lblModification1;
    protected JABSRedisplayField txtModification1;
    protected JLabel lblModification2;
    protected JABSRedisplayField txtModification2;
    protected JLabel lblModification3;
    protected JABSRedisplayField txtModification3;
    protected JLabel lblExecutedBy;
    protected JABSRedisplayField txtExecutedBy;
    protected JABSFaddingLabel titleBackOrderInformation;
    protected JLabel lblQualityGrade;
    protected JABSRedisplayField txtQualityGrade;
    protected JLabel lblTotalQty;
    protected JABSRedisplayField txtTotalQty;
    protected JABSFaddingLabel titleDates;
    protected JLabel lblRequestedDeliveryDate;
    protected JABSDateField dfRequestedDeliveryDate;
    protected JABSFaddingLabel titleSupplierInformation;
    protected JLabel lblSupplier;
    protected JABSRedisplayField txtSupplier;
    protected JABSButton btnSupplier;
    protected JLabel lblSupplierModel;
    protected JABSRedisplayField txtSupplierModel;
    protected JLabel lblSupplierProduct;
    protected JABSRedisplayField txtSupplierProduct;
    protected JABSCheckBox cbPrewashedBySupplier;
    protected JABSCheckBox cbUniquelyCodedBySupplier;
    protected JLabel lblSupplierSize;
    protected JABSRedisplayField txtSupplierSize;
    protected JLabel lblBackOrderQty;
    protected JABSSpinField spBackOrderQty;

    protected JABSFaddingLabel titleShipToInformation;
    protected JLabel lblShipTo;
    protected ABSRBBtnGroup rbShipTo;
    protected StockRoomComboBox cmbOtherStockRoom;
    protected JABSRedisplayField txtCurrentStockroom;
    protected JABSRedisplayField txtOrderingCustomer;
    protected JLabel lblDeliveryPoint;
    protected DeliveryPointComboBox cmbDeliveryPoint;

    protected JABSFaddingLabel titleShippingAddress;
    protected JLabel lblShipToStreet1;
    protected JABSRedisplayField txtShipToStreet1;
    protected JLabel lblShipToStreet2;
    protected JABSRedisplayField txtShipToStreet2;
    protected JLabel lblShipToZipCode;
    protected JABSRedisplayField txtShipToZipCode;
    protected JLabel lblShipToCity;
    protected JABSRedisplayField txtShipToCity;
    protected JLabel lblShipToCounty;
    protected JABSRedisplayField txtShipToCounty;
    protected JLabel lblShipToState;
    protected JABSRedisplayField txtShipToState;

    protected JABSFaddingLabel titleBillToInformation;
    protected JLabel lblBillTo;
    protected ABSRBBtnGroup rbBillToCompany;
    protected JABSRedisplayField txtBilltoCompany;
    protected JABSFaddingLabel titleBillToAddress;
    protected JLabel lblBillToStreet1;
    protected JABSRedisplayField txtBillToStreet1;
    protected JLabel lblBillToStreet2;
    protected JABSRedisplayField txtBillToStreet2;
    protected JLabel lblBillToZipCode;
    protected JABSStringTextField txtBillToZipCode;
    protected JLabel lblBillToCity;
    protected JABSStringTextField txtBillToCity;
    protected JLabel lblBillToCounty;
    protected JABSStringTextField txtBillToCounty;
    protected JLabel lblBillToState;
    protected JABSStringTextField txtBillToState;

    protected ABSGridBagPanel headerPanel;
    protected ABSGridBagPanel supplierInformationPanel;
    protected ABSGridBagPanel shipToInformationPanel;
    protected ABSGridBagPanel billToInformationPanel;
    protected JTabbedPane tabbedPane;

    /**
     * Integer setting read from the server in jbInit; only the value 1 adds the supplier-model row
     * to the supplier tab. It stays 0 if the settings call throws.
     */
    protected int ssUseSupplierModels;
    /**
     * Boolean setting read from the server in jbInit; it stays false if the settings call throws.
     */
    protected boolean ssAllowAlternativeSizes;
    /**
     * Set only by the constructors; the no-argument constructor passes true.
     */
    protected boolean showAllocations;
    protected SupplierPerProductSizesDialog formSuppPerProdSize;
    protected DTOSupplierPerProductSizes dtoSupplierPerProductSizes;
    protected AggSupplierProductSize aggsps;
    protected AggSupplierProduct aggsp;
    protected ProductSize productSize;
    protected Supplier supplier;
    protected ShowProductsInStockDialog formProductsInStock;
    protected long productID;
    protected SizeDefinition sizeDefinition;
    protected QualityGrade qualityGrade;
    protected DTOStockReservationPerGradeForProductsInStock dtoStockReservationPerGradeForProductsInStock;
	/**
	 * Written by getDeliveryPointForWorkOrder and returned from it; a call where no branch assigns
	 * it returns whatever an earlier call left, or null before any assignment.
	 */
	protected DeliveryPoint woDeliveryPoint;
	protected boolean boeHasAllocationMsgAlreadyShown;

    /**
     * Delegates with showAllocations set to true; no component exists until jbInit is called.
     */
    public JBackOrderExecution() {
        this(true);
    }

    /**
     * Only stores the flag; every field is null until jbInit runs, so callers must call jbInit
     * before showing or filling the panel.
     */
    public JBackOrderExecution(boolean showAllocations) {
        this.showAllocations = showAllocations;
    }

    public void jbInit() {

        // Must run first: it creates every component and loads res, which the tab titles below and
        // all jbInit* layout methods read; without it the layout calls would place null
        // components.
        initialize();

        // The settings are read before jbInitTabSupplierInformation because that method checks
        // ssUseSupplierModels to decide whether the model row exists.
        try {
            ssUseSupplierModels = ProxyAppServer.getInstance().getIntegerSettingValue("USESUPPLIERMODELS");
            ssAllowAlternativeSizes = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWALTERNATIVESIZES");

        } catch (Exception e) {
            // The error goes to ExceptionHandler and construction continues with the field
            // defaults, 0 and false, so the supplier-model row is then left out.
            ExceptionHandler.handle(e);
        }

        headerPanel = jbInitHeaderPanel();
        supplierInformationPanel = jbInitTabSupplierInformation();
        shipToInformationPanel = jbInitTabShipToInformation();
        billToInformationPanel = jbInitTabBillToInformation();

        // Each tab grid sits in the NORTH slot of a BorderLayout panel, so it keeps its preferred
        // height at the top of the tab instead of stretching to fill it.
        JPanel panelSupplier = new JPanel(new BorderLayout());
        JPanel panelShipTo = new JPanel(new BorderLayout());
        JPanel panelBillTo = new JPanel(new BorderLayout());

        panelSupplier.add(supplierInformationPanel, BorderLayout.NORTH);
        panelShipTo.add(shipToInformationPanel, BorderLayout.NORTH);
        panelBillTo.add(billToInformationPanel, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane();
        // Tab captions reuse the same keys as the fading title labels shown inside each tab.
        tabbedPane.addTab(res.getString("titleSupplierInformation"), panelSupplier); //$NON-NLS-1$
        tabbedPane.addTab(res.getString("titleShipToInformation"), panelShipTo); //$NON-NLS-1$
        tabbedPane.addTab(res.getString("titleBillToInformation"), panelBillTo);//$NON-NLS-1$

        // The header keeps its preferred height at the top and the tabbed pane takes all remaining
        // space in the center.
        this.setLayout(new BorderLayout());
        this.add(headerPanel, BorderLayout.NORTH);
        this.add(tabbedPane, BorderLayout.CENTER);
    }

    public ABSGridBagPanel jbInitHeaderPanel() {

        headerPanel = new ABSGridBagPanel();
        // Row counter: writing line++ as an argument places that component on the current row and
        // then advances, so only the last component of a row carries the increment. For example,
        // the title goes on row 1 and line becomes 2; the number label, number field and type
        // label share row 2, and the type field moves line on to 3.
        int line = 1;

        // ROW 1: WO Info
        headerPanel.addFilledComponent(titleWorkOrderInformation, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblWorkOrderNumber, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtWorkOrderNumber, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblWOType, line, 3, 1, 1);
        headerPanel.addFilledComponent(txtWOType, line++, 4, 1, 1, GridBagConstraints.HORIZONTAL);

        // ROW 2: Product Info
        headerPanel.addFilledComponent(titleProductDetails, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblTypeOfMerchandize, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtTypeOfMerchandize, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);

        headerPanel.addComponent(lblProduct, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtProduct, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        headerPanel.addComponent(lblSize, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtSize, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(cbPreWash, line, 3, 1, 1);
        headerPanel.addComponent(cbUniquelyCoded, line++, 4, 1, 1);

        // ROW 3: Modifications
        headerPanel.addFilledComponent(titleModifications, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblModification1, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtModification1, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblModification2, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtModification2, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblModification3, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtModification3, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblExecutedBy, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtExecutedBy, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);

        // row 4: WO Info and dates fields
        headerPanel.addFilledComponent(titleBackOrderInformation, line, 1, 3, 1, GridBagConstraints.HORIZONTAL);
        // Both section titles share one row; only titleDates advances line, so the quality-grade
        // and date fields start on the next row.
        headerPanel.addFilledComponent(titleDates, line++, 3, 3, 1, GridBagConstraints.HORIZONTAL);

        // ROW 5: Quality Grade, Requested Delivery Date
        headerPanel.addComponent(lblQualityGrade, line, 1, 1, 1);
        headerPanel.addFilledComponent(txtQualityGrade, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        headerPanel.addComponent(lblRequestedDeliveryDate, line, 3, 1, 1);
        headerPanel.addComponent(dfRequestedDeliveryDate, line++, 4, 1, 1);

        // Row 6: Quantities Information
        headerPanel.addComponent(lblTotalQty, line, 1, 1, 1);
        // Last row of the header: line is not advanced since nothing is placed after it.
        headerPanel.addComponent(txtTotalQty, line, 2, 1, 1);

    return headerPanel;
    }

    protected ABSGridBagPanel jbInitTabSupplierInformation() {

        // Same row-counter pattern as the header, starting again at 1 in a new panel.
        supplierInformationPanel = new ABSGridBagPanel();
        int line = 1;

        // ROW 1: Supplier Title
        supplierInformationPanel.addFilledComponent(titleSupplierInformation, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);

        // ROW 2: Supplier info
        supplierInformationPanel.addComponent(lblSupplier, line, 1, 1, 1);
        supplierInformationPanel.addFilledComponent(txtSupplier, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        supplierInformationPanel.addFilledComponent(btnSupplier, line++, 4, 1, 1, GridBagConstraints.HORIZONTAL);

        // ROW 3: Supplier models and Supplier product
        if (ssUseSupplierModels == 1) {

            // if supplier models are enabled, add the model fields
            supplierInformationPanel.addComponent(lblSupplierModel, line, 1, 1, 1);
            supplierInformationPanel.addFilledComponent(txtSupplierModel, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }

        supplierInformationPanel.addComponent(lblSupplierProduct, line, 1, 1, 1);
        supplierInformationPanel.addFilledComponent(txtSupplierProduct, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        supplierInformationPanel.addComponent(cbPrewashedBySupplier, line++, 4, 1, 1);

        // ROW 4: Supplie size and uniquely coded
        supplierInformationPanel.addComponent(lblSupplierSize, line, 1, 1, 1);
        supplierInformationPanel.addFilledComponent(txtSupplierSize, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        supplierInformationPanel.addComponent(cbUniquelyCodedBySupplier, line++, 4, 1, 1);

        // ROW 5, 6: BO qty
        supplierInformationPanel.addComponent(lblBackOrderQty, line, 1, 1, 1);
        // The quantity spinner is placed without a fill constant, so it keeps the TINY_FIELD
        // preferred size set in initializeTabSupplierInformation.
        supplierInformationPanel.addComponent(spBackOrderQty, line++, 2, 1, 1);

    return supplierInformationPanel;
    }

    protected ABSGridBagPanel jbInitTabShipToInformation() {

        shipToInformationPanel = new ABSGridBagPanel();
        int line = 1;

        // ROW 1: Ship To Title Information
        shipToInformationPanel.addFilledComponent(titleShipToInformation, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);

        // ROW 2: ShipTo info
        shipToInformationPanel.addComponent(lblShipTo, line, 1, 1, 1); // label
        // Buttons 0, 1 and 2 of the ship-to group go on three consecutive rows, each next to its
        // own control: the current-stockroom field, the other-stockroom combo, then the
        // ordering-customer field.
        shipToInformationPanel.addFilledComponent(rbShipTo.getRBButton(0), line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addFilledComponent(txtCurrentStockroom, line++, 3, 2, 1, GridBagConstraints.HORIZONTAL);

        shipToInformationPanel.addFilledComponent(rbShipTo.getRBButton(1), line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addFilledComponent(cmbOtherStockRoom, line++, 3, 2, 1, GridBagConstraints.HORIZONTAL);

        shipToInformationPanel.addFilledComponent(rbShipTo.getRBButton(2), line,2,1,1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addFilledComponent(txtOrderingCustomer, line++,3,2,1, GridBagConstraints.HORIZONTAL);

        // The delivery-point row goes directly under the ordering-customer option and holds no
        // radio button of its own.
        shipToInformationPanel.addComponent(lblDeliveryPoint, line, 2, 2, 1);
        shipToInformationPanel.addFilledComponent(cmbDeliveryPoint,line++, 3, 2, 1, GridBagConstraints.HORIZONTAL);

        // ROW 3: Shipping Address Title
        shipToInformationPanel.addFilledComponent(titleShippingAddress, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);

        // ROW 4: Shipping Address
        shipToInformationPanel.addComponent(lblShipToStreet1, line, 1, 1, 1);
        shipToInformationPanel.addFilledComponent(txtShipToStreet1, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addComponent(lblShipToStreet2, line, 1, 1, 1);
        shipToInformationPanel.addFilledComponent(txtShipToStreet2, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addComponent(lblShipToZipCode, line, 1, 1, 1);
        shipToInformationPanel.addFilledComponent(txtShipToZipCode, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addComponent(lblShipToCity, line, 3, 1, 1);
        shipToInformationPanel.addFilledComponent(txtShipToCity, line++, 4, 1, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addComponent(lblShipToCounty, line, 1, 1, 1);
        shipToInformationPanel.addFilledComponent(txtShipToCounty, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        shipToInformationPanel.addComponent(lblShipToState, line, 1, 1, 1);
        shipToInformationPanel.addFilledComponent(txtShipToState, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

    return shipToInformationPanel;
    }

    protected ABSGridBagPanel jbInitTabBillToInformation() {

        billToInformationPanel = new ABSGridBagPanel();
        int line = 1;

        // ROW 1: Bill To Title Information
        billToInformationPanel.addFilledComponent(titleBillToInformation, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);

        // ROW 2: BillTo info
        billToInformationPanel.addComponent(lblBillTo, line, 1, 1, 1);
        // Both bill-to radio buttons share one row; only the second advances line, and the company
        // field then gets its own row spanning columns 2 to 4.
        billToInformationPanel.addFilledComponent(rbBillToCompany.getRBButton(0), line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addFilledComponent(rbBillToCompany.getRBButton(1), line++, 3, 1, 1, GridBagConstraints.HORIZONTAL);

        billToInformationPanel.addFilledComponent(txtBilltoCompany, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        // ROW 3: Bill To Address Fields
        billToInformationPanel.addFilledComponent(titleBillToAddress, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addComponent(lblBillToStreet1, line, 1, 1, 1);
        billToInformationPanel.addFilledComponent(txtBillToStreet1, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addComponent(lblBillToStreet2, line, 1, 1, 1);
        billToInformationPanel.addFilledComponent(txtBillToStreet2, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addComponent(lblBillToZipCode, line, 1, 1, 1);
        billToInformationPanel.addFilledComponent(txtBillToZipCode, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addComponent(lblBillToCity, line, 3, 1, 1);
        billToInformationPanel.addFilledComponent(txtBillToCity, line++, 4, 1, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addComponent(lblBillToCounty, line, 1, 1, 1);
        billToInformationPanel.addFilledComponent(txtBillToCounty, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billToInformationPanel.addComponent(lblBillToState, line, 1, 1, 1);
        billToInformationPanel.addFilledComponent(txtBillToState, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

    return billToInformationPanel;
    }

    protected void initialize() {
        // The header runs first because initializeHeader assigns res, which the three tab
        // initializers read; calling them earlier would make res null at their first getString.
        initializeHeader();
        initializeTabSupplierInformation();
        initializeTabShipToInformation();
        initializeTabBillToInformation();
    }

    protected void initializeHeader() {
        // res is loaded here rather than in initialize(), so a subclass that overrides
        // initializeHeader must still set it before the tab initializers run.
        res = ABSResourceBundle.getBundle("WorkOrder_Res"); //$NON-NLS-1$
        initializeWorkOrderInformation();
        initializeProductDetails();
        initializeModificationsInfo();
        initializeDatesInfo();
        initializeBackOrderExecutionsInfo();
    }

    protected void initializeWorkOrderInformation() {

        titleWorkOrderInformation = new JABSFaddingLabel();
        titleWorkOrderInformation.setText(res.getString("lblWorkOrderInformation_Text")); //$NON-NLS-1$
        titleWorkOrderInformation.setName("lblWorkOrderInformation"); //$NON-NLS-1$

        lblWorkOrderNumber = new JLabel();
        lblWorkOrderNumber.setText(res.getString("lblWONumber")); //$NON-NLS-1$
        txtWorkOrderNumber = new JABSRedisplayField();
        // Only the work-order number gets an explicit preferred width; the type field keeps its
        // default size.
        txtWorkOrderNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

        // setLabelFor ties the label to the field for accessibility and keyboard mnemonics; the
        // same pairing is repeated for most label and field pairs below.
        lblWorkOrderNumber.setLabelFor(txtWorkOrderNumber);

        lblWOType = new JLabel();
        lblWOType.setText(res.getString("lblWorkOrderTypeSO_Text"));//$NON-NLS-1$
        txtWOType = new JABSRedisplayField();
        lblWOType.setLabelFor(txtWOType);
    }

    protected void initializeProductDetails() {
        titleProductDetails = new JABSFaddingLabel();
        titleProductDetails.setText(res.getString("titleProductDetails"));

        lblTypeOfMerchandize = new JLabel();
        lblTypeOfMerchandize.setText(res.getString("lblTypeOfMerchandize_Text"));//$NON-NLS-1$
        txtTypeOfMerchandize = new JABSRedisplayField();
        lblTypeOfMerchandize.setLabelFor(txtTypeOfMerchandize);

        lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct"));//$NON-NLS-1$
        txtProduct = new JABSRedisplayField();
        lblProduct.setLabelFor(txtProduct);

        lblSize = new JLabel();
        lblSize.setText(res.getString("lblSize")); //$NON-NLS-1$
        txtSize = new JABSRedisplayField();
        lblSize.setLabelFor(txtSize);

        // Both product checkboxes are disabled, so they only display values and the user cannot
        // toggle them.
        cbPreWash = new JABSCheckBox();
        cbPreWash.setText(res.getString("cbPreWash"));
        cbPreWash.setEnabled(false);
        cbUniquelyCoded = new JABSCheckBox();
        cbUniquelyCoded.setText(res.getString("cbCodeUniquely_Text"));//$NON-NLS-1$
        cbUniquelyCoded.setEnabled(false);
    }

    protected void initializeModificationsInfo() {

        titleModifications = new JABSFaddingLabel();
        titleModifications.setText(res.getString("titleModifications"));

        lblModification1 = new JLabel();
        lblModification1.setText(res.getString("lblModification1"));
        txtModification1 = new JABSRedisplayField();
        lblModification1.setLabelFor(txtModification1);

        lblModification2 = new JLabel();
        lblModification2.setText(res.getString("lblModification2"));
        txtModification2 = new JABSRedisplayField();
        lblModification2.setLabelFor(txtModification2);

        lblModification3 = new JLabel();
        lblModification3.setText(res.getString("lblModification3"));
        txtModification3 = new JABSRedisplayField();
        lblModification3.setLabelFor(txtModification3);

        lblExecutedBy = new JLabel();
        lblExecutedBy.setText(res.getString("lblExecutedBy"));
        txtExecutedBy = new JABSRedisplayField();
        lblExecutedBy.setLabelFor(txtExecutedBy);
    }

    protected void initializeDatesInfo() {

        titleDates = new JABSFaddingLabel();
        titleDates.setText(res.getString("titleDates"));

        lblRequestedDeliveryDate = new JLabel();
        lblRequestedDeliveryDate.setText(res.getString("lblRequestedDeliveryDate"));

        dfRequestedDeliveryDate = new JABSDateField();
        // Disabled, so the requested delivery date is display-only in this panel.
        dfRequestedDeliveryDate.setEnabled(false);
    }

    protected void initializeBackOrderExecutionsInfo() {
        titleBackOrderInformation = new JABSFaddingLabel();
        titleBackOrderInformation.setText(res.getString("titleBackOrderExecution"));

        lblQualityGrade = new JLabel();
        lblQualityGrade.setText(res.getString("lblQualityGrade"));
        txtQualityGrade = new JABSRedisplayField();
        lblQualityGrade.setLabelFor(txtQualityGrade);

        lblTotalQty = new JLabel();
        lblTotalQty.setText(res.getString("lblTotalQtyInBackOrder"));
        txtTotalQty = new JABSRedisplayField();
        // Quantity field is narrow and right-aligned so digits line up as numbers do.
        txtTotalQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtTotalQty.setHorizontalAlignment(SwingConstants.RIGHT);
        lblTotalQty.setLabelFor(txtTotalQty);
    }

    protected void initializeTabSupplierInformation() {

        titleSupplierInformation = new JABSFaddingLabel();
        titleSupplierInformation.setText(res.getString("titleSupplierInformation"));

        lblSupplier = new JLabel();
        lblSupplier.setText(res.getString("lblSupplier"));
        txtSupplier = new JABSRedisplayField();
        lblSupplier.setLabelFor(txtSupplier);

        btnSupplier = new JABSButton();
        btnSupplier.setText(res.getString("btnSupplier"));
        // Clicking calls actionSupplier, which is empty in this class.
        btnSupplier.addActionListener(e -> actionSupplier());

        lblSupplierModel = new JLabel();
        lblSupplierModel.setText(res.getString("lblSupplierModel"));
        txtSupplierModel = new JABSRedisplayField();
        lblSupplierModel.setLabelFor(txtSupplierModel);

        lblSupplierProduct = new JLabel();
        lblSupplierProduct.setText(res.getString("lblSupplierProduct"));
        txtSupplierProduct = new JABSRedisplayField();
        lblSupplierProduct.setLabelFor(txtSupplierProduct);

        cbPrewashedBySupplier = new JABSCheckBox();
        cbPrewashedBySupplier.setText(res.getString("cbPrewashedBySupplier"));
        // Supplier checkboxes are disabled like the product ones, so they only display values.
        cbPrewashedBySupplier.setEnabled(false);

        cbUniquelyCodedBySupplier = new JABSCheckBox();
        cbUniquelyCodedBySupplier.setText(res.getString("cbUniquelyCodedBySupplier"));
        cbUniquelyCodedBySupplier.setEnabled(false);

        lblSupplierSize = new JLabel();
        lblSupplierSize.setText(res.getString("lblSupplierSize"));
        txtSupplierSize = new JABSRedisplayField();

        lblBackOrderQty = new JLabel();
        lblBackOrderQty.setText(res.getString("lblBackOrderQty"));
        spBackOrderQty = new JABSSpinField();
        // The spinner is narrow; it is the only editable quantity control in the supplier tab.
        spBackOrderQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
    }

    protected void initializeTabShipToInformation() {

        titleShipToInformation = new JABSFaddingLabel();
        titleShipToInformation.setText(res.getString("titleShipToInformation"));

        lblShipTo = new JLabel();
        lblShipTo.setText(res.getString("lblShipTo")); //$NON-NLS-1$
        // The radio group is built by ShipToRBtnModel from this panel, and an action on it calls
        // actionStockroomSelection.
        rbShipTo = new ShipToRBtnModel(this).createABSRBBtnGroup();
        rbShipTo.addActionListener(e -> actionStockroomSelection());

        // Its choices are loaded later by refreshShipToOtherStockroom; each selection calls
        // actionOtherStockroomSelection.
        cmbOtherStockRoom = StockRoomComboBox.createComboBox();
        cmbOtherStockRoom.addActionListener(e -> actionOtherStockroomSelection());

        txtCurrentStockroom = new JABSRedisplayField();
        txtOrderingCustomer = new JABSRedisplayField();
        lblDeliveryPoint = new JLabel();
        lblDeliveryPoint.setText(res.getString("lblDeliveryPoint"));
        // Each selection calls actionDeliveryPointSelection, which replaces the shipping address
        // shown below.
        cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
        cmbDeliveryPoint.addActionListener(e -> actionDeliveryPointSelection());
        lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);

        titleShippingAddress = new JABSFaddingLabel();
        titleShippingAddress.setText(res.getString("titleShippingAddress"));

        lblShipToStreet1 = new JLabel();
        lblShipToStreet1.setText(res.getString("lblStreet1"));
        txtShipToStreet1 = new JABSRedisplayField();
        lblShipToStreet1.setLabelFor(txtShipToStreet1);
        lblShipToStreet2 = new JLabel();
        lblShipToStreet2.setText(res.getString("lblStreet2")); //$NON-NLS-1$
        txtShipToStreet2 = new JABSRedisplayField();
        lblShipToStreet2.setLabelFor(txtShipToStreet2);
        lblShipToZipCode = new JLabel();
        lblShipToZipCode.setText(res.getString("lblZipCode")); //$NON-NLS-1$
        txtShipToZipCode = new JABSRedisplayField();
        lblShipToZipCode.setLabelFor(txtShipToZipCode);
        lblShipToCity = new JLabel();
        lblShipToCity.setText(res.getString("lblCity")); //$NON-NLS-1$
        txtShipToCity = new JABSRedisplayField();
        lblShipToCity.setLabelFor(txtShipToCity);
        lblShipToCounty = new JLabel();
        lblShipToCounty.setText(res.getString("lblCounty")); //$NON-NLS-1$
        txtShipToCounty = new JABSRedisplayField();
        lblShipToCounty.setLabelFor(txtShipToCounty);
        lblShipToState = new JLabel();
        lblShipToState.setText(res.getString("lblState")); //$NON-NLS-1$
        txtShipToState = new JABSRedisplayField();
        lblShipToState.setLabelFor(txtShipToState);
    }

    protected void initializeTabBillToInformation() {

        titleBillToInformation = new JABSFaddingLabel();
        titleBillToInformation.setText(res.getString("titleBillToInformation"));

        lblBillTo = new JLabel();
        lblBillTo.setText(res.getString("lblBillTo")); //$NON-NLS-1$
        // The group is built by BillToRBtnModel from this panel; an action on it calls
        // actionBillToSelection, which is empty here.
        rbBillToCompany = new BillToRBtnModel(this).createABSRBBtnGroup();
        rbBillToCompany.addActionListener(e -> actionBillToSelection());

        txtBilltoCompany = new JABSRedisplayField();
        titleBillToAddress = new JABSFaddingLabel();
        titleBillToAddress.setText(res.getString("titleBillToAddress"));

        lblBillToStreet1 = new JLabel();
        lblBillToStreet1.setText(res.getString("lblStreet1"));
        txtBillToStreet1 = new JABSRedisplayField();
        lblBillToStreet1.setLabelFor(txtBillToStreet1);
        lblBillToStreet2 = new JLabel();
        lblBillToStreet2.setText(res.getString("lblStreet2")); //$NON-NLS-1$
        txtBillToStreet2 = new JABSRedisplayField();
        lblBillToStreet2.setLabelFor(txtBillToStreet2);
        lblBillToZipCode = new JLabel();
        lblBillToZipCode.setText(res.getString("lblZipCode")); //$NON-NLS-1$
        // Zip, city, county and state for bill-to are JABSStringTextField instances, while the
        // bill-to streets and all ship-to address fields are redisplay fields.
        txtBillToZipCode = new JABSStringTextField();
        lblBillToZipCode.setLabelFor(txtBillToZipCode);
        lblBillToCity = new JLabel();
        lblBillToCity.setText(res.getString("lblCity")); //$NON-NLS-1$
        txtBillToCity = new JABSStringTextField();
        lblBillToCity.setLabelFor(txtBillToCity);
        lblBillToCounty = new JLabel();
        lblBillToCounty.setText(res.getString("lblCounty")); //$NON-NLS-1$
        txtBillToCounty = new JABSStringTextField();
        lblBillToCounty.setLabelFor(txtBillToCounty);
        lblBillToState = new JLabel();
        lblBillToState.setText(res.getString("lblState")); //$NON-NLS-1$
        txtBillToState = new JABSStringTextField();
        lblBillToState.setLabelFor(txtBillToState);
    }

    /**
     * Does nothing in this class; it is protected, so a subclass can override it to react to the
     * ship-to radio buttons.
     */
    protected void actionStockroomSelection() {
    }

    /**
     * Does nothing in this class; a subclass can override it to react to the other-stockroom
     * combo.
     */
    protected void actionOtherStockroomSelection() {
    }

    /**
     * Does nothing in this class; a subclass can override it to react to the bill-to radio
     * buttons.
     */
    protected void actionBillToSelection() {
    }

    /**
     * Does nothing in this class; a subclass can override it to handle the supplier button.
     */
    protected void actionSupplier() {
    }

    protected void actionDeliveryPointSelection( ) {
    	// The address is cleared first because populateDeliveryAddressFields returns early on a
    	// null point or missing address. Without the clear, the previous point's address would
    	// stay on screen.
    	emptyDeliveryAddressFields();
    	// getSelectedItem gives null when the combo is empty, for example after removeAllItems;
    	// casting null is allowed, and the populate call then leaves the cleared fields empty.
    	DeliveryPoint deliveryPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
        populateDeliveryAddressFields(deliveryPoint);
    }

    protected DeliveryPoint getDeliveryPointForWorkOrder(WorkOrder wo) {
        // For origins 1, 3 or 4 with a wearer employment, the first non-null delivery point wins,
        // checked in order: the employment's own, then its garment dispenser's, then its locker's.
        if ((wo.getOrigin() == 1 || wo.getOrigin() == 3 || wo.getOrigin() == 4) &&
            wo.getWearerEmployment() != null) {

            if (wo.getWearerEmployment().getDeliveryPoint() != null) {
                woDeliveryPoint = wo.getWearerEmployment().getDeliveryPoint();
            } else if (wo.getWearerEmployment().getGarmentDispenser() != null &&
                       wo.getWearerEmployment().getGarmentDispenser().getDeliveryPoint() != null) {
                woDeliveryPoint = wo.getWearerEmployment().getGarmentDispenser().getDeliveryPoint();
            } else if (wo.getWearerEmployment().getLocker() != null &&
                       wo.getWearerEmployment().getLocker().getDeliveryPoint() != null) {
                woDeliveryPoint = wo.getWearerEmployment().getLocker().getDeliveryPoint();
            }
        }
        // && binds tighter than ||, so this reads as origin 2 with a customer, or origin 6, and
        // either case also needs a distribution point. For example, origin 6 with no customer but
        // with a distribution point assigns that point's delivery point, even when it is null.
        // Origin 2 with a null customer skips the block. The two origin sets don't overlap, so at
        // most one block assigns.
        if ((wo.getOrigin() == 2 && wo.getCustomer() != null ||
             wo.getOrigin() == 6) &&
            wo.getDistributionPoint() != null) {
            woDeliveryPoint = wo.getDistributionPoint().getDeliveryPoint();
        }

        // Returns the field, not a local, so a work order that matches no branch yields the value
        // from an earlier call.
        return woDeliveryPoint;
    }

    /**
     * Maps the code to a label: 1 gives the lblInternal text, 2 gives the lblExternal text, and
     * any other value, such as 0, gives an empty string.
     */
    protected String getExecutedBy(int executedBy) {
        String executedByStr = "";
        switch (executedBy) {
            case 1:
                executedByStr = res.getString("lblInternal");
                break;
            case 2:
                executedByStr = res.getString("lblExternal");
                break;
            default:
                executedByStr = "";
        }
        return executedByStr;
    }

    /**
     * Returns null in this class; callers must handle a null result unless a subclass overrides
     * it.
     */
    public StockReservationPerGrade getSRG() {
        return null;
    }

    /**
     * Each flag clears one ship-to option. The other-stockroom combo is enabled and required
     * exactly when emptyOtherStockroom is false. For example, (true, false, true) clears the
     * current-stockroom text, leaves the combo's selection but enables and requires it, then
     * clears the customer and disables the delivery-point combo.
     */
    protected void emptyOtherShipToOptions(boolean emptyOrderingStockroom, boolean emptyOtherStockroom, boolean emptyCustomer) {
        if (emptyOrderingStockroom) {
            txtCurrentStockroom.setText(""); //$NON-NLS-1$
        }

        if (emptyOtherStockroom) {
            cmbOtherStockRoom.setSelectedItem(null);
        }

        // Runs whatever the flag, so passing false re-enables the combo and makes it required
        // again.
        cmbOtherStockRoom.setEnabled(!emptyOtherStockroom);
        cmbOtherStockRoom.setNotNull(!emptyOtherStockroom);

        if (emptyCustomer) {
            txtOrderingCustomer.setText(""); //$NON-NLS-1$
            cmbDeliveryPoint.removeAllItems();
            cmbDeliveryPoint.setEnabled(false);
            cmbDeliveryPoint.setNotNull(false);
        } else {
        	cmbDeliveryPoint.setEnabled(true);
        	cmbDeliveryPoint.setNotNull(true);
        }
    }

    /**
     * Returns without touching the fields when the stockroom or its address is null, so callers
     * that want blank fields must call emptyDeliveryAddressFields first.
     */
    protected void populateDeliveryAddressFields(StockRoom stockroom) {
        if (stockroom == null || stockroom.getDeliveryAddress() == null) {
            return;
        }
        txtShipToStreet1.setText(stockroom.getDeliveryAddress().getStreet());
        txtShipToStreet2.setText(stockroom.getDeliveryAddress().getStreet2());
        txtShipToZipCode.setText(stockroom.getDeliveryAddress().getZipCode());
        txtShipToCity.setText(stockroom.getDeliveryAddress().getCity());
        txtShipToCounty.setText(stockroom.getDeliveryAddress().getCounty());
        txtShipToState.setText(stockroom.getDeliveryAddress().getState());
    }

    /**
     * Same mapping for a delivery point. Java picks this overload or the StockRoom one by the
     * argument's static type, as actionDeliveryPointSelection does with its DeliveryPoint
     * variable.
     */
    protected void populateDeliveryAddressFields(DeliveryPoint deliveryPoint) {
        if (deliveryPoint == null || deliveryPoint.getDeliveryAddress() == null ) {
            return;
        }

        txtShipToStreet1.setText(deliveryPoint.getDeliveryAddress().getStreet());
        txtShipToStreet2.setText(deliveryPoint.getDeliveryAddress().getStreet2());
        txtShipToZipCode.setText(deliveryPoint.getDeliveryAddress().getZipCode());
        txtShipToCity.setText(deliveryPoint.getDeliveryAddress().getCity());
        txtShipToCounty.setText(deliveryPoint.getDeliveryAddress().getCounty());
        txtShipToState.setText(deliveryPoint.getDeliveryAddress().getState());
    }

    /**
     * Performs the same steps as the emptyCustomer branch of emptyOtherShipToOptions and leaves
     * the address fields as they are.
     */
    protected void emptyDeliveryPointFields() {
        txtOrderingCustomer.setText(""); //$NON-NLS-1$
        cmbDeliveryPoint.removeAllItems();
        cmbDeliveryPoint.setEnabled(false);
        cmbDeliveryPoint.setNotNull(false);
    }

    protected void emptyDeliveryAddressFields() {
        // Clears only the six ship-to address fields; the customer text and delivery-point combo
        // are untouched.
        txtShipToStreet1.setText(""); //$NON-NLS-1$
        txtShipToStreet2.setText(""); //$NON-NLS-1$
        txtShipToZipCode.setText(""); //$NON-NLS-1$
        txtShipToCity.setText(""); //$NON-NLS-1$
        txtShipToCounty.setText(""); //$NON-NLS-1$
        txtShipToState.setText(""); //$NON-NLS-1$
    }

    protected void refreshShipToOtherStockroom(WorkOrder wo) {
        // The combo is enabled unless getMode() returns 3. wo and its processing stockroom must be
        // non-null, since the next lines read its ID.
        cmbOtherStockRoom.setEnabled(getMode() != 3);
        SelectionCriteria sc = new SelectionCriteria();
        // exclude the work order's processing stockroom
        sc.addCondition("stockroom_id", 2, Long.valueOf(wo.getProcessingStockRoom().getID()), 9); //$NON-NLS-1$
        // Reloads the combo's choices from the criteria, so a call with another work order
        // replaces the earlier exclusion.
        cmbOtherStockRoom.refresh(sc);
    }

    protected void populateBillToAddressFields(StockRoom stockroom) {
        // Only the stockroom and its legal entity are checked for null, so the entity's address
        // must be non-null when this is reached.
        if (stockroom == null || stockroom.getLegalEntity() == null) {
            return;
        }

        LegalEntity le = stockroom.getLegalEntity();
        // The company field is given both the legal entity's code and name in one call.
        txtBilltoCompany.setText(le.getCode(), le.getName());
        txtBillToStreet1.setText(le.getAddress().getStreet());
        txtBillToStreet2.setText(le.getAddress().getStreet2());
        txtBillToZipCode.setText(le.getAddress().getZipCode());
        txtBillToCity.setText(le.getAddress().getCity());
        txtBillToCounty.setText(le.getAddress().getCounty());
        txtBillToState.setText(le.getAddress().getState());
    }

    protected void emptyBillToAddressFields() {
        // Clears the company field as well as every bill-to address field; the radio selection is
        // left unchanged.
        txtBilltoCompany.setText(""); //$NON-NLS-1$
        txtBillToStreet1.setText(""); //$NON-NLS-1$
        txtBillToStreet2.setText(""); //$NON-NLS-1$
        txtBillToZipCode.setText(""); //$NON-NLS-1$
        txtBillToCity.setText(""); //$NON-NLS-1$
        txtBillToCounty.setText(""); //$NON-NLS-1$
        txtBillToState.setText(""); //$NON-NLS-1$
    }
}
