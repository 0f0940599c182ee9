/*
 * Builds and drives a Swing form for one purchase order line, extending the base line form with
 * modification, date, quantity, supplier product, confirmation and reception tabs. jbInit calls
 * initialize to create the components first and only then lays them out, so each initialize method
 * must run before its matching jbInit layout method. mapObjectToScreen fills the tabs from the
 * line and its header po, and mapScreenToObject copies the edited values back, rebuilding the
 * line's confirmations from the confirmations table. Most displayed totals are summed from the
 * detail, confirmation and reception tables, not read from the line. validateObject runs
 * duplicate, supplier, price and quantity checks before create or store also saves the detail
 * rows.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.DTOPOLineConfimation;
import obvatia.bl.garment.POLineConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.product.ModificationComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Purchase order line form used for advanced purchasing.
 */
public class JPurchaseOrderLineForAdvancedPurchasing extends JPurchaseOrderLine {

	protected JABSFaddingLabel titleModifications;

	protected JLabel lblModificationGroup1;
	/**
	 * Read-only display of the product's modification group 1 as its code plus its description in
	 * the current language. populateModification1 fills it and emptyModification1 clears it;
	 * groups 2 and 3 below use their own slot numbers in the same way.
	 */
	protected JABSRedisplayField txtModificationGroup1;

	protected JLabel lblModificationGroup2;
	protected JABSRedisplayField txtModificationGroup2;

	protected JLabel lblModificationGroup3;
	protected JABSRedisplayField txtModificationGroup3;

	protected JLabel lblModification1;
	/**
	 * Offers the modifications of group 1 once refresh has run with that group's ID. It is
	 * disabled when the product has no group 1, and after mapping it is editable only in screen
	 * mode 1. mapScreenToObject copies its selection to the line's modification1.
	 */
	protected ModificationComboBox cmbModification1;

	protected JLabel lblModification2;
	protected ModificationComboBox cmbModification2;

	protected JLabel lblModification3;
	protected ModificationComboBox cmbModification3;

	/* Dates */
	protected JABSFaddingLabel titleDates;

	protected JLabel lblOrderingDate;
	/**
	 * Date fields on this tab are display only: setDisabledFields disables all four after each
	 * mapping, and mapScreenToObject copies none of them back to the line.
	 */
	protected JABSDateField dfOrderingDate;

	protected JLabel lblExpectedDeliveryDate;
	protected JABSDateField dfExpectedDeliveryDate;

	protected JLabel lblLastReceptionDate;
	protected JABSDateField dfLastReceptionDate;

	/* Quantities */
	protected JABSFaddingLabel titleQuantities;

	/**
	 * Labels the inherited spin field sfRequestedStock, which on this form shows the sum of the
	 * detail rows' ordered quantities rather than a typed value.
	 */
	protected JLabel lblTotalQuantityOrdered;

	protected JLabel lblTotalQuantityCancelled;
	/**
	 * Shows the summed cancelled quantity of the detail rows. mapScreenToObject parses its text
	 * with Integer.parseInt, so the text must stay a plain integer or saving throws
	 * NumberFormatException.
	 */
	protected JABSNumberTextField txtTotalQuantityCancelled;

	protected JLabel lblTotalQuantityReceived;
	protected JABSNumberTextField txtTotalQuantityReceived;

	protected JLabel lblTotalQuantityToBeReceived;
	/**
	 * Shows total ordered minus total cancelled from the detail rows; the received quantity is not
	 * subtracted, so the value does not drop as receptions are recorded.
	 */
	protected JABSNumberTextField txtTotalQuantityToBeReceived;

	/* Ordering Tables */
	protected PurchaseOrderLineDetailTable purchaseOrderLineDetailTable;

	/*
	 * Supplier product information tab
	 */
	/* Product Information for Supplier */
	protected JABSFaddingLabel titleSupplierProdInfo;
	protected JABSFaddingLabel titleSupplierServices;

	protected JLabel lblSupplierModel;
	/**
	 * Visible only when ssUseSupplierModels equals 1. Its selection supplies the SUPPLIERMODEL key
	 * for model-level term searches and is written onto the selected supplier product by
	 * mapScreenToObject.
	 */
	protected SupplierModelComboBox cmbSupplierModel;

	/**
	 * Saved as the line's unique-item flag. Choosing a supplier product presets it from that
	 * product's code-uniquely value and leaves it enabled only when that value is 1, though later
	 * enabling rules may change this.
	 */
	protected JABSCheckBox cbCodeUniquelyBySupplier;

	protected JLabel lblSupplierProduct;
	/**
	 * A selection triggers actionSupplierProduct, which narrows the supplier size list to this
	 * product. The selected product's allow-modifications value of 1 is also what
	 * isModificationOnPOL requires.
	 */
	protected AggSupplierProductComboBox cmbSupplierProduct;

	/**
	 * Saved on the line as 1 or 0; that value is a condition of the price-term search and one of
	 * the fields compared in the duplicate-line check.
	 */
	protected JABSCheckBox cbPrewashBySupplier;

	protected JLabel lblSupplierProductSize;
	/**
	 * A selection triggers actionSupplierProductSize, which stores the size on the current line,
	 * loads its ordering terms and refreshes the service days, package and minimum fields.
	 */
	protected AggSupplierProductSizeComboBox cmbSupplierProductSize;

	protected JABSFaddingLabel titleSupplierPriceDetails;
	protected JABSFaddingLabel titlePricingDetails;
	protected JLabel lblSupplierServiceDays;
	/**
	 * Shows the ordering terms' delivery days, or the header supplier's default delivery days when
	 * the line has no terms; in mode 4 it shows the line's stored supplier delivery days instead.
	 */
	protected JABSSpinField sfSupplierServiceDays;
	protected JLabel lblDefaultDeliveryDays;
	/**
	 * Mirrors the ordering terms' delivery days as text, or shows "1" when the line has no
	 * ordering terms.
	 */
	protected JABSRedisplayField txtDefaultDeliveryDays;

	/* Price Information for Supplier */
	protected JLabel lblSupplierPurchasePrice;
	/**
	 * Pressing Enter or leaving the field stores the typed price on the current line and
	 * redisplays it and the amount rounded to the header currency's decimals, so tabbing away is
	 * enough to update the amount.
	 */
	protected JABSRealTextField txtSupplierPurchasePrice;
	protected JABSRedisplayField txtCurrency;
	protected JLabel lblQuantityRequested;
	protected JABSRedisplayField txtQuantityRequested;
	protected JLabel lblMinimumOrderQuantity;
	protected JABSRedisplayField txtMinimumOrderQuantity;
	protected JLabel lblPurchaseAmount;
	/**
	 * Purchase price times the line's ordered minus cancelled quantity, rounded to the currency's
	 * decimals; it shows 0.0 when the header has no currency.
	 */
	protected JABSRealRedisplayField txtPurchaseAmount;
	protected JLabel lblPackageQuantity;
	protected JABSRedisplayField txtPackageQuantity;
	protected JLabel lblTotalOrderQuantity;
	/**
	 * Shows the open quantity summed over lines sharing this line's ordering terms. Its background
	 * is coloured against the minimum and package quantities, and validateOrderedItems parses this
	 * text back as that total, so the displayed value is what gets validated.
	 */
	protected JABSRedisplayField txtTotalOrderQuantity;
	protected JLabel lblQuantityToOrder;
	/**
	 * Set to the same non-deleted ordered total as txtQuantityRequested whenever the ordering tab
	 * is mapped or the ordered quantity is recalculated.
	 */
	protected JABSRedisplayField txtQuantityToOrder;

	/*
	 * Purchase Order Confirmations tab
	 */
	protected JABSFaddingLabel titlePurchaseOrderConfirmations;

	protected JLabel lblTotalQtyPOLines;
	/**
	 * Ordered minus cancelled over every detail row; this is the figure the confirmed total is
	 * compared with to get the difference.
	 */
	protected JABSRedisplayField txtTotalQtyPOLines;
	protected JLabel lblTotalQtyPOLinesFormula;

	protected JLabel lblTotalQtyConfirmedBySupplier;
	/**
	 * Sum of quantityConfirmed over every row of the confirmations table; mapScreenToObject parses
	 * this text into the line's confirmed quantity.
	 */
	protected JABSRedisplayField txtTotalQtyConfirmedBySupplier;
	protected JLabel lblTotalQtyConfirmedBySupplierFormula;

	protected JLabel lblDifference;
	/**
	 * Ordered minus confirmed, with a background colour picked by sign in
	 * mapObjectToScreenConfirmationsTab.
	 */
	protected JABSRedisplayField txtDifference;

	/**
	 * Holds confirmation rows as DTOPOLineConfimation objects. Their sum gives the confirmed
	 * total, mapScreenToObject turns them into POLineConfirmation objects, and validateObject
	 * refuses to save while the table's Save button is enabled.
	 */
	protected POLineConfirmationForPOLTable confirmationsTable;

	/*
	 * Purchase Order Receptions tab
	 */

	protected JABSFaddingLabel titlePurchaseOrderReceptions;

	protected JLabel lblTotalQtyForPOL;
	/**
	 * Same detail-based ordered total as the confirmations tab, repeated here as the basis of the
	 * received difference.
	 */
	protected JABSRedisplayField txtTotalQtyForPOL;
	protected JLabel lblTotalQtyForPOLFormula;

	protected JLabel lblTotalQtyReceived;
	/**
	 * Sum of the quantities of the ReceiveInStockHistory rows held by receivedTable.
	 */
	protected JABSRedisplayField txtTotalQtyReceived;
	protected JLabel lblTotalQtyReceivedFormula;

	protected JLabel lblReceivedDifference;
	/**
	 * Ordered minus received, coloured red, yellow or green by sign like the confirmations
	 * difference.
	 */
	protected JABSRedisplayField txtReceivedDifference;

	/**
	 * Creates every component through initialize before any layout method runs, because the jbInit
	 * panel builders only place components that must already exist. mapObjectToScreen selects tab
	 * index 0, so the laundry details tab added first is the one shown after a line is mapped.
	 */
	protected void jbInit() {
		initialize();
		ABSGridBagPanel headerPanel = jbInitHeaderPanel();
		JPanel laundryDetailsPanel = jbInitLaundryDetailsPanel();
		JPanel orderingDetailsPanel = jbInitOrderingDetailsPanel();
		JPanel remarkPanel = jbInitRemarkPanel();
		JPanel confirmationsPanel = jbInitConfirmationsTab();
		JPanel receptionsPanel = jbInitReceivedTab();

		tabbedPanel = new JTabbedPane();
		tabbedPanel.addTab(res.getString("titleLaundryDetails"),
				laundryDetailsPanel);
		tabbedPanel.addTab(res.getString("titleOrderingDetails"),
				orderingDetailsPanel);
		tabbedPanel.addTab(res.getString("titleRemark"), remarkPanel);
		tabbedPanel.addTab(res.getString("tabConfirmations"), confirmationsPanel);
		tabbedPanel.addTab(res.getString("tabReceptions"), receptionsPanel);
		// workOrdersTable is inherited and is built by initializeWorkOrdersTablePanel during
		// initialize, so it exists by the time it is added here.
		tabbedPanel.addTab(res.getString("tabWork_Orders"), workOrdersTable);

		this.setLayout(new BorderLayout());
		this.add(headerPanel, BorderLayout.NORTH);
		this.add(tabbedPanel, BorderLayout.CENTER);
	}

	/* Custom tab panels */
	protected ABSGridBagPanel jbInitHeaderPanel() {
		// Only the last component of each grid row increments line, so every component placed
		// before it shares that row: the title takes row 1, stockroom row 2, supplier and the two
		// supplier type buttons row 3, and so on.
		ABSGridBagPanel headerPanel = new ABSGridBagPanel();

		int line = 1;
		headerPanel.addFilledComponent(titlePurchaseOrderInformation, line++, 1, 6, 1, 2);
		headerPanel.addComponent(lblOrderingStockroom, line, 1);
		headerPanel.addFilledComponent(txtOrderingStockroom, line++, 2, 3, 1, 2);
		headerPanel.addComponent(lblSupplier, line, 1);
		headerPanel.addFilledComponent(txtSupplier, line, 2, 3, 1, 2);
		headerPanel.addComponent(rbSupplierType.getRBButton(0), line, 5);
		headerPanel.addFilledComponent(rbSupplierType.getRBButton(1), line++, 6, 1, 1, 2);
		headerPanel.addComponent(lblOrderNumber, line, 1);
		headerPanel.addComponent(txtOrderNumber, line, 2, 3, 1);
		headerPanel.addComponent(lblPriority, line, 5);
		headerPanel.addFilledComponent(txtPriority, line++, 6, 1, 1, 2);
		headerPanel.addComponent(lblOrderStatus, line, 1);
		headerPanel.addComponent(txtOrderStatus, line, 2, 3, 1);
		headerPanel.addComponent(lblPriorityCategory, line, 5);
		headerPanel.addFilledComponent(txtPriorityCategory, line++, 6, 1, 1, 2);

		return headerPanel;
	}

	/**
	 * Places product, modification, date and quantity components on one grid, then puts that grid
	 * at NORTH of a BorderLayout panel so the rows keep their preferred height instead of
	 * stretching over the whole tab.
	 */
	protected JPanel jbInitLaundryDetailsPanel() {
		ABSGridBagPanel laundryDetailsPanel = new ABSGridBagPanel();

		// Product
		int line = 1;
		laundryDetailsPanel.addFilledComponent(titleProduct, line++, 1, 4, 1, 2);
		laundryDetailsPanel.addFilledComponent(lblProduct, line, 1, 1, 1, 2);
		laundryDetailsPanel.addFilledComponent(srfProduct, line++, 2, 1, 1, 2);
		laundryDetailsPanel.addComponent(lblSize, line, 1);
		laundryDetailsPanel.addFilledComponent(cmbSize, line++, 2, 1, 1, 2);
		laundryDetailsPanel.addComponent(lblQualityGrade, line, 1);
		laundryDetailsPanel.addFilledComponent(cmbQualityGrade, line++, 2, 1, 1, 2);
		laundryDetailsPanel.addComponent(lblMarketSegment, line, 1);
		laundryDetailsPanel.addFilledComponent(cmbMarketSegment, line++, 2, 1, 1, 2);

		// Modifications
		laundryDetailsPanel.addFilledComponent(titleModifications, line++, 1, 4, 1, 2);
		laundryDetailsPanel.addComponent(lblModificationGroup1, line, 1);
		laundryDetailsPanel.addFilledComponent(txtModificationGroup1, line, 2, 1, 1, 2);
		laundryDetailsPanel.addComponent(lblModification1, line, 3);
		laundryDetailsPanel.addComponent(cmbModification1, line++, 4);

		laundryDetailsPanel.addComponent(lblModificationGroup2, line, 1);
		laundryDetailsPanel.addFilledComponent(txtModificationGroup2, line, 2, 1, 1, 2);
		laundryDetailsPanel.addComponent(lblModification2, line, 3);
		laundryDetailsPanel.addComponent(cmbModification2, line++, 4);

		laundryDetailsPanel.addComponent(lblModificationGroup3, line, 1);
		laundryDetailsPanel.addFilledComponent(txtModificationGroup3, line, 2, 1, 1, 2);
		laundryDetailsPanel.addComponent(lblModification3, line, 3);
		laundryDetailsPanel.addComponent(cmbModification3, line++, 4);

		// Dates title
		laundryDetailsPanel.addFilledComponent(titleDates, line, 1, 2, 1, 2);
		// The dates and quantities titles share one row, dates over columns 1-2 and quantities
		// over columns 3-4; each following row pairs one date with one quantity.
		laundryDetailsPanel.addFilledComponent(titleQuantities, line++, 3, 2, 1, 2);

		// Dates
		laundryDetailsPanel.addComponent(lblOrderingDate, line, 1);
		laundryDetailsPanel.addComponent(dfOrderingDate, line, 2);
		laundryDetailsPanel.addComponent(lblTotalQuantityOrdered, line, 3);
		// sfRequestedStock is inherited; here it sits under the total-ordered label because it
		// shows the ordered total.
		laundryDetailsPanel.addComponent(sfRequestedStock, line++, 4);

		laundryDetailsPanel.addComponent(lblRequestedDeliveryDate, line, 1);
		laundryDetailsPanel.addComponent(dfRequestedDeliveryDate, line, 2);
		laundryDetailsPanel.addComponent(lblTotalQuantityCancelled, line, 3);
		laundryDetailsPanel.addComponent(txtTotalQuantityCancelled, line++, 4);

		laundryDetailsPanel.addComponent(lblExpectedDeliveryDate, line, 1);
		laundryDetailsPanel.addComponent(dfExpectedDeliveryDate, line, 2);
		laundryDetailsPanel.addComponent(lblTotalQuantityReceived, line, 3);
		laundryDetailsPanel.addComponent(txtTotalQuantityReceived, line++, 4);

		laundryDetailsPanel.addComponent(lblLastReceptionDate, line, 1);
		laundryDetailsPanel.addComponent(dfLastReceptionDate, line, 2);
		laundryDetailsPanel.addComponent(lblTotalQuantityToBeReceived, line, 3);
		laundryDetailsPanel.addComponent(txtTotalQuantityToBeReceived, line++, 4);

		// Add to the main panel
		JPanel dummyPanel = new JPanel(new BorderLayout());
		// Same NORTH wrapping as the other tabs, keeping the grid at the top at its preferred
		// height.
		dummyPanel.add(laundryDetailsPanel, BorderLayout.NORTH);

		return dummyPanel;
	}

	/**
	 * Builds a nested tab pane whose first tab is the detail table. The export financial panel is
	 * always built but is added as a tab only when moduleFININTERFACEPOS is true.
	 */
	protected JPanel jbInitOrderingDetailsPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		JTabbedPane orderingDetailsPane = new JTabbedPane();

		// The detail table is created here rather than in initialize and receives this form; it
		// must exist before mapObjectToScreen or any calculate method reads its table model.
		purchaseOrderLineDetailTable = new PurchaseOrderLineDetailTable(this);
		JPanel supplierProductInfoPanel = jbInitSupplierProductInfoPanel();
		JPanel exportFinancialInfoPanel = jbInitExportFinancialInfo();

		orderingDetailsPane.add(res.getString("titleOrderLineDetails"), purchaseOrderLineDetailTable);
		orderingDetailsPane.add(res.getString("titleSupplierProductInformation"), supplierProductInfoPanel);
		// Without the module flag, the export financial panel built above is simply not added to
		// the pane.
		if (moduleFININTERFACEPOS)
			orderingDetailsPane.add(res.getString("titleExportFinantialInfo"), exportFinancialInfoPanel);

		panel.add(orderingDetailsPane, BorderLayout.CENTER);
		return panel;
	}
	

	protected JPanel jbInitSupplierProductInfoPanel() {
		ABSGridBagPanel supplierProductInfoPanel = new ABSGridBagPanel();

		int line = 1;
		// Products information title
		supplierProductInfoPanel.addFilledComponent(titleSupplierProdInfo, line, 1, 4, 1, 2);
		// Columns 1-4 carry the supplier product selectors and service days, columns 5-7 the
		// supplier flags and price fields, with the currency code in column 7 beside the price.
		supplierProductInfoPanel.addFilledComponent(titleSupplierServices, line++, 5, 3, 1, 2);

		// Supplier Model
		supplierProductInfoPanel.addComponent(lblSupplierModel, line, 1);
		supplierProductInfoPanel.addFilledComponent(cmbSupplierModel, line, 2, 3, 1, 2);
		supplierProductInfoPanel.addComponent(cbCodeUniquelyBySupplier, line++, 5);

		// Aggregated Supplier Product Information
		supplierProductInfoPanel.addComponent(lblSupplierProduct, line, 1);
		supplierProductInfoPanel.addFilledComponent(cmbSupplierProduct, line, 2, 3, 1, 2);
		supplierProductInfoPanel.addComponent(cbPrewashBySupplier, line++, 5);

		// Aggregated Supplier Product Size Information
		supplierProductInfoPanel.addComponent(lblSupplierProductSize, line, 1);
		supplierProductInfoPanel.addFilledComponent(cmbSupplierProductSize, line++, 2, 3, 1, 2);

		// Prices title
		supplierProductInfoPanel.addFilledComponent(titleSupplierPriceDetails, line, 1, 4, 1, 2);
		supplierProductInfoPanel.addFilledComponent(titlePricingDetails, line++, 5, 3, 1, 2);

		// Service details
		supplierProductInfoPanel.addComponent(lblSupplierServiceDays, line, 1);
		// Service days, default delivery days and the purchase price with its currency share one
		// grid row; line is incremented only after the currency field.
		supplierProductInfoPanel.addComponent(sfSupplierServiceDays, line, 2, 1, 1);
		supplierProductInfoPanel.addComponent(lblDefaultDeliveryDays, line, 3);
		supplierProductInfoPanel.addComponent(txtDefaultDeliveryDays, line, 4, 1, 1);

		// Prices Information
		supplierProductInfoPanel.addComponent(lblSupplierPurchasePrice, line, 5);
		// The price field takes column 6 and the read-only currency code column 7, so the price
		// appears with the header currency.
		supplierProductInfoPanel.addComponent(txtSupplierPurchasePrice, line, 6, 1, 1);
		supplierProductInfoPanel.addComponent(txtCurrency, line++, 7);

		supplierProductInfoPanel.addComponent(lblQuantityRequested, line, 1);
		supplierProductInfoPanel.addComponent(txtQuantityRequested, line, 2, 1, 1);
		supplierProductInfoPanel.addComponent(lblMinimumOrderQuantity, line, 3);
		supplierProductInfoPanel.addComponent(txtMinimumOrderQuantity, line, 4, 1, 1);
		supplierProductInfoPanel.addComponent(lblPurchaseAmount, line, 5);
		supplierProductInfoPanel.addComponent(txtPurchaseAmount, line++, 6, 1, 1);

		supplierProductInfoPanel.addComponent(lblPackageQuantity, line, 1);
		supplierProductInfoPanel.addComponent(txtPackageQuantity, line, 2, 1, 1);
		supplierProductInfoPanel.addComponent(lblTotalOrderQuantity, line, 3);
		supplierProductInfoPanel.addComponent(txtTotalOrderQuantity, line++, 4, 1, 1);

		supplierProductInfoPanel.addComponent(lblQuantityToOrder, line, 1);
		supplierProductInfoPanel.addComponent(txtQuantityToOrder, line++, 2, 1, 1);

		// Add to the main panel
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(supplierProductInfoPanel, BorderLayout.NORTH);

		return panel;
	}
	

	/**
	 * Stacks the summary grid at NORTH and the confirmations table in CENTER so the table takes
	 * the remaining height. confirmationsTable must already exist, which
	 * initializeConfirmationsTab ensures during initialize.
	 */
	private JPanel jbInitConfirmationsTab() {
		ABSGridBagPanel panelConfirmations = new ABSGridBagPanel();

		JPanel panel = new JPanel();
		int line = 1;
		panelConfirmations.addFilledComponent(titlePurchaseOrderConfirmations, line++, 1, 3, 1, 2);
		panelConfirmations.addComponent(lblTotalQtyPOLines, line, 1, 1, 1);
		panelConfirmations.addComponent(txtTotalQtyPOLines, line, 2, 1, 1);
		panelConfirmations.addComponent(lblTotalQtyPOLinesFormula, line++, 3, 1, 1);

		panelConfirmations.addComponent(lblTotalQtyConfirmedBySupplier, line, 1, 1, 1);
		panelConfirmations.addComponent(txtTotalQtyConfirmedBySupplier, line, 2, 1, 1);
		panelConfirmations.addComponent(lblTotalQtyConfirmedBySupplierFormula, line++, 3, 1, 1);

		panelConfirmations.addComponent(lblDifference, line, 1, 1, 1);
		panelConfirmations.addComponent(txtDifference, line, 2, 1, 1);

		panel.setLayout(new BorderLayout());
		panel.add(panelConfirmations, BorderLayout.NORTH);
		// Adding the table directly makes it fill all space below the three summary rows.
		panel.add(confirmationsTable, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Same layout as the confirmations tab, with the inherited receivedTable in CENTER;
	 * initializeReceivedTab must have created that table first.
	 */
	private JPanel jbInitReceivedTab() {
		ABSGridBagPanel panelReceived = new ABSGridBagPanel();

		JPanel panel = new JPanel();
		int line = 1;
		panelReceived.addFilledComponent(titlePurchaseOrderReceptions, line++, 1, 3, 1, 2);
		panelReceived.addComponent(lblTotalQtyForPOL, line, 1, 1, 1);
		panelReceived.addComponent(txtTotalQtyForPOL, line, 2, 1, 1);
		panelReceived.addComponent(lblTotalQtyForPOLFormula, line++, 3, 1, 1);

		panelReceived.addComponent(lblTotalQtyReceived, line, 1, 1, 1);
		panelReceived.addComponent(txtTotalQtyReceived, line, 2, 1, 1);
		panelReceived.addComponent(lblTotalQtyReceivedFormula, line++, 3, 1, 1);

		panelReceived.addComponent(lblReceivedDifference, line, 1, 1, 1);
		panelReceived.addComponent(txtReceivedDifference, line, 2, 1, 1);

		panel.setLayout(new BorderLayout());
		panel.add(panelReceived, BorderLayout.NORTH);
		// receivedTable comes from the inherited initializeReceivedTablePanel that
		// initializeReceivedTab calls.
		panel.add(receivedTable, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Loads the PurchaseOrder_Res bundle first because every following initializer reads its texts
	 * from res. The other initializers run in a fixed order before jbInit places anything, and
	 * initializeReceivedTab calls the inherited received table initializer itself.
	 */
	protected void initialize() {
		res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		initializeModules();
		initializeHeaderPanel();
		initializeOrderingQuantitiesPanel();
		initializeLaundryDetailsPanel();
		initializeSupplierProductInfoPanel();
		initializeOrderingInfoPanel();
		initializeRemarkPanel();
		initializeConfirmationsTab();
		initializeReceivedTab();
		initializeWorkOrdersTablePanel();
	}

	/**
	 * Besides building the first tab's components, this wires the product search field: choosing a
	 * product reloads the three modification slots and the size list, clears size and quality
	 * grade, and refreshes the supplier model, product and size selectors for the new product.
	 */
	protected void initializeLaundryDetailsPanel() {
		titleModifications = new JABSFaddingLabel();
		titleModifications.setText(res.getString("titleModifications"));

		srfProduct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The current line is passed so that modifications already set on it are
				// reselected in the refreshed modification lists.
				actionModificationsForProductSelected((Product) srfProduct
						.getPersistentObject(), (PurchaseOrderLine) currentObject);
				refreshSizeForProductSelected((Product) srfProduct
						.getPersistentObject());
				// Clearing happens after the size list reload and before determineSupplierProduct,
				// so the supplier lookups read the size selection as it stands after clearing
				// rather than a size of the previous product.
				cmbSize.clearField();
				cmbQualityGrade.clearField();
				determineSupplierProduct((Product) srfProduct
						.getPersistentObject(), (SizeDefinition) cmbSize
						.getSelectedItem());
				
			}
		});

		lblModificationGroup1 = new JLabel();
		lblModificationGroup1.setText(res.getString("lblModificationGroup1"));
		lblModificationGroup1.setName(res
				.getString("lblModificationGroup1_Name"));

		txtModificationGroup1 = new JABSRedisplayField();
		txtModificationGroup1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblModificationGroup1.setLabelFor(txtModificationGroup1);

		lblModificationGroup2 = new JLabel();
		lblModificationGroup2.setText(res.getString("lblModificationGroup2"));
		lblModificationGroup2.setName(res
				.getString("lblModificationGroup2_Name"));

		txtModificationGroup2 = new JABSRedisplayField();
		txtModificationGroup2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblModificationGroup2.setLabelFor(txtModificationGroup2);

		lblModificationGroup3 = new JLabel();
		lblModificationGroup3.setText(res.getString("lblModificationGroup3"));
		lblModificationGroup3.setName(res
				.getString("lblModificationGroup3_Name"));

		txtModificationGroup3 = new JABSRedisplayField();
		txtModificationGroup3.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblModificationGroup3.setLabelFor(txtModificationGroup3);

		lblModification1 = new JLabel();
		lblModification1.setText(res.getString("lblModification1"));
		lblModification1.setName(res.getString("lblModification1_Name"));

		// Each modification combo box comes from the ModificationComboBox factory and stays empty
		// until refresh is called with a group ID.
		cmbModification1 = ModificationComboBox.createComboBox();
		lblModification1.setLabelFor(cmbModification1);

		lblModification2 = new JLabel();
		lblModification2.setText(res.getString("lblModification2"));
		lblModification2.setName(res.getString("lblModification2_Name"));

		cmbModification2 = ModificationComboBox.createComboBox();
		lblModification2.setLabelFor(cmbModification2);

		lblModification3 = new JLabel();
		lblModification3.setText(res.getString("lblModification3"));
		lblModification3.setName(res.getString("lblModification3_Name"));

		cmbModification3 = ModificationComboBox.createComboBox();
		lblModification3.setLabelFor(cmbModification3);

		titleDates = new JABSFaddingLabel();
		titleDates.setText(res.getString("titleDates"));

		lblOrderingDate = new JLabel();
		lblOrderingDate.setText(res.getString("lblOrderingDate"));
		lblOrderingDate.setName(res.getString("lblOrderingDate_Name"));

		dfOrderingDate = new JABSDateField();
		lblOrderingDate.setLabelFor(dfOrderingDate);

		lblExpectedDeliveryDate = new JLabel();
		lblExpectedDeliveryDate.setText(res.getString("lblExpectedDeliveryDate"));
		lblExpectedDeliveryDate.setName(res.getString("lblExpectedDeliveryDate_Name"));

		dfExpectedDeliveryDate = new JABSDateField();
		lblExpectedDeliveryDate.setLabelFor(dfExpectedDeliveryDate);

		lblLastReceptionDate = new JLabel();
		lblLastReceptionDate.setText(res.getString("lblLastReceptionDate"));
		lblLastReceptionDate.setName(res.getString("lblLastReceptionDate_Name"));

		dfLastReceptionDate = new JABSDateField();
		lblLastReceptionDate.setLabelFor(dfLastReceptionDate);

		titleQuantities = new JABSFaddingLabel();
		titleQuantities.setText(res.getString("titleQuantities"));

		lblTotalQuantityOrdered = new JLabel();
		lblTotalQuantityOrdered.setText(res.getString("lblTotalQuantityOrdered"));
		lblTotalQuantityOrdered.setName(res.getString("lblTotalQuantityOrdered_Name"));
		// sfRequestedStock is an inherited component, so it must already exist when this method
		// runs; only its preferred size is set here.
		sfRequestedStock.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblTotalQuantityCancelled = new JLabel();
		lblTotalQuantityCancelled.setText(res.getString("lblTotalQuantityCancelled"));
		lblTotalQuantityCancelled.setName(res.getString("lblTotalQuantityCancelled_Name"));

		txtTotalQuantityCancelled = new JABSNumberTextField();
		txtTotalQuantityCancelled.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblTotalQuantityCancelled.setLabelFor(txtTotalQuantityCancelled);

		lblTotalQuantityReceived = new JLabel();
		lblTotalQuantityReceived.setText(res.getString("lblTotalQuantityReceived"));
		lblTotalQuantityReceived.setName(res.getString("lblTotalQuantityReceived_Name"));

		txtTotalQuantityReceived = new JABSNumberTextField();
		txtTotalQuantityReceived.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblTotalQuantityReceived.setLabelFor(txtTotalQuantityReceived);

		lblTotalQuantityToBeReceived = new JLabel();
		lblTotalQuantityToBeReceived.setText(res.getString("lblTotalQuantityToBeReceived"));
		lblTotalQuantityToBeReceived.setName(res.getString("lblTotalQuantityToBeReceived_Name"));

		txtTotalQuantityToBeReceived = new JABSNumberTextField();
		txtTotalQuantityToBeReceived.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblTotalQuantityToBeReceived.setLabelFor(txtTotalQuantityToBeReceived);

	}

	/**
	 * Runs the inherited initializer first, then creates the supplier product, service and price
	 * components and attaches the listeners on the supplier product, supplier size and price
	 * fields.
	 */
	@Override
	protected void initializeSupplierProductInfoPanel() {
		super.initializeSupplierProductInfoPanel();
		titleSupplierProdInfo = new JABSFaddingLabel();
		titleSupplierProdInfo.setText(res.getString("titleSupplierProdInfo"));

		titleSupplierServices = new JABSFaddingLabel();
		titleSupplierServices.setText(res.getString("titleSupplierServices"));

		lblSupplierModel = new JLabel();
		lblSupplierModel.setText(res.getString("lblSupplierModel"));

		cmbSupplierModel = SupplierModelComboBox.createComboBox();
		cmbSupplierModel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblSupplierModel.setLabelFor(cmbSupplierModel);

		cbCodeUniquelyBySupplier = new JABSCheckBox();
		cbCodeUniquelyBySupplier.setText(res.getString("cbCodeUniquelyBySupplier"));

		lblSupplierProduct = new JLabel();
		lblSupplierProduct.setText(res.getString("lblSupplierProduct"));

		cmbSupplierProduct = AggSupplierProductComboBox.createComboBox();
		cmbSupplierProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblSupplierProduct.setLabelFor(cmbSupplierProduct);
		// actionSupplierProduct returns at once when nothing is selected, so events with a null
		// selection change nothing.
		cmbSupplierProduct.addActionListener(e -> actionSupplierProduct());

		cbPrewashBySupplier = new JABSCheckBox();
		cbPrewashBySupplier.setText(res.getString("cbPrewashBySupplier"));

		lblSupplierProductSize = new JLabel();
		lblSupplierProductSize.setText(res.getString("lblSupplierProductSize"));

		cmbSupplierProductSize = AggSupplierProductSizeComboBox.createComboBox();
		cmbSupplierProductSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblSupplierProductSize.setLabelFor(cmbSupplierProductSize);
		cmbSupplierProductSize.addActionListener(e -> actionSupplierProductSize());

		titleSupplierPriceDetails = new JABSFaddingLabel();
		titleSupplierPriceDetails.setText(res.getString("titleSupplierPriceDetails"));

		titlePricingDetails = new JABSFaddingLabel();
		titlePricingDetails.setText(res.getString("titlePricingDetails"));

		lblSupplierServiceDays = new JLabel();
		lblSupplierServiceDays.setText(res.getString("lblSupplierServiceDays"));

		sfSupplierServiceDays = new JABSSpinField();
		sfSupplierServiceDays.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// Service days are limited to the range 0 through 999 and step by 1.
		sfSupplierServiceDays.setMinMaxValues(0, 999);
		sfSupplierServiceDays.setSpinStep(1);

		lblDefaultDeliveryDays = new JLabel();
		lblDefaultDeliveryDays.setText(res.getString("lblDefaultDeliveryDays"));

		txtDefaultDeliveryDays = new JABSRedisplayField();
		txtDefaultDeliveryDays.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtDefaultDeliveryDays.setHorizontalAlignment(SwingConstants.RIGHT);

		lblSupplierPurchasePrice = new JLabel();
		lblSupplierPurchasePrice.setText(res.getString("lblPurchasePrice"));

		txtSupplierPurchasePrice = new JABSRealTextField();
		txtSupplierPurchasePrice.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Enter and focus loss both call actionSupplierPurchasePrice, so the line price and amount
		// are updated however editing ends.
		txtSupplierPurchasePrice.addActionListener(e -> actionSupplierPurchasePrice());
		txtSupplierPurchasePrice.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent fe) {
				actionSupplierPurchasePrice();
			}
		});

		
		txtCurrency = new JABSRedisplayField();
		txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblQuantityRequested = new JLabel();
		lblQuantityRequested.setText(res.getString("lblQuantityRequested"));

		txtQuantityRequested = new JABSRedisplayField();
		txtQuantityRequested.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtQuantityRequested.setHorizontalAlignment(SwingConstants.RIGHT);

		lblMinimumOrderQuantity = new JLabel();
		lblMinimumOrderQuantity.setText(res.getString("lblMinimumOrderQuantity"));

		txtMinimumOrderQuantity = new JABSRedisplayField();
		txtMinimumOrderQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtMinimumOrderQuantity.setHorizontalAlignment(SwingConstants.RIGHT);

		lblPurchaseAmount = new JLabel();
		lblPurchaseAmount.setText(res.getString("lblPurchaseAmount"));

		txtPurchaseAmount = new JABSRealRedisplayField();
		txtPurchaseAmount.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblPackageQuantity = new JLabel();
		lblPackageQuantity.setText(res.getString("lblPackageQuantity"));

		txtPackageQuantity = new JABSRedisplayField();
		txtPackageQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtPackageQuantity.setHorizontalAlignment(SwingConstants.RIGHT);

		lblTotalOrderQuantity = new JLabel();
		lblTotalOrderQuantity.setText(res.getString("lblTotalOrderQuantity"));

		txtTotalOrderQuantity = new JABSRedisplayField();
		txtTotalOrderQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtTotalOrderQuantity.setHorizontalAlignment(SwingConstants.RIGHT);

		lblQuantityToOrder = new JLabel();
		lblQuantityToOrder.setText(res.getString("lblQuantityToOrder"));

		txtQuantityToOrder = new JABSRedisplayField();
		txtQuantityToOrder.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtQuantityToOrder.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * Builds the confirmations summary labels and fields, then the confirmations table that
	 * jbInitConfirmationsTab places below them.
	 */
	private void initializeConfirmationsTab() {
		titlePurchaseOrderConfirmations = new JABSFaddingLabel();
		titlePurchaseOrderConfirmations.setText(res.getString("titlePurchaseOrderConfirmations"));

		lblTotalQtyPOLines = new JLabel();
		lblTotalQtyPOLines.setText(res.getString("lblTotalQtyPOLines"));

		txtTotalQtyPOLines = new JABSRedisplayField();
		txtTotalQtyPOLines.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtTotalQtyPOLines.setHorizontalAlignment(SwingConstants.RIGHT);

		lblTotalQtyPOLinesFormula = new JLabel();
		lblTotalQtyPOLinesFormula.setText(res.getString("lblTotalQtyPOLinesFormula"));

		lblTotalQtyConfirmedBySupplier = new JLabel();
		lblTotalQtyConfirmedBySupplier.setText(res
				.getString("lblTotalQtyConfirmedBySupplier"));

		txtTotalQtyConfirmedBySupplier = new JABSRedisplayField();
		txtTotalQtyConfirmedBySupplier.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtTotalQtyConfirmedBySupplier.setHorizontalAlignment(SwingConstants.RIGHT);

		lblTotalQtyConfirmedBySupplierFormula = new JLabel();
		lblTotalQtyConfirmedBySupplierFormula.setText(res
				.getString("lblTotalQtyConfirmedBySupplierFormula"));

		lblDifference = new JLabel();
		lblDifference.setText(res.getString("lblDifference"));

		txtDifference = new JABSRedisplayField();
		txtDifference.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtDifference.setHorizontalAlignment(SwingConstants.RIGHT);

		// The table receives this form, so it is tied to the line currently shown here.
		confirmationsTable = new POLineConfirmationForPOLTable(this);
	}

	/**
	 * Calls the inherited received table initializer first, because jbInitReceivedTab adds
	 * receivedTable to its panel and it must exist by then.
	 */
	private void initializeReceivedTab() {
		super.initializeReceivedTablePanel();

		titlePurchaseOrderReceptions = new JABSFaddingLabel();
		titlePurchaseOrderReceptions.setText(res.getString("titlePurchaseOrderReceptions"));

		lblTotalQtyForPOL = new JLabel();
		lblTotalQtyForPOL.setText(res.getString("lblTotalQtyForPOL"));

		txtTotalQtyForPOL = new JABSRedisplayField();
		txtTotalQtyForPOL.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtTotalQtyForPOL.setHorizontalAlignment(SwingConstants.RIGHT);

		lblTotalQtyForPOLFormula = new JLabel();
		lblTotalQtyForPOLFormula.setText(res.getString("lblTotalQtyForPOLFormula"));

		lblTotalQtyReceived = new JLabel();
		lblTotalQtyReceived.setText(res.getString("lblTotalQtyReceived"));

		txtTotalQtyReceived = new JABSRedisplayField();
		txtTotalQtyReceived.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtTotalQtyReceived.setHorizontalAlignment(SwingConstants.RIGHT);

		lblTotalQtyReceivedFormula = new JLabel();
		lblTotalQtyReceivedFormula.setText(res.getString("lblTotalQtyReceivedFormula"));

		lblReceivedDifference = new JLabel();
		lblReceivedDifference.setText(res.getString("lblReceivedDifference"));

		txtReceivedDifference = new JABSRedisplayField();
		txtReceivedDifference.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtReceivedDifference.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * Lets the base form map the shared fields, then stops when either the header po or the line
	 * is null, leaving the added tabs untouched. Otherwise the ordering tab is mapped first
	 * because it populates the detail table that the laundry, confirmations and received tabs then
	 * sum; disabling and mode-based enabling run last so they override enabled states set while
	 * mapping.
	 */
	@Override
	protected void mapObjectToScreen(PersistentObject obj) {
		super.mapObjectToScreen(obj);
		PurchaseOrderLine pol = (PurchaseOrderLine) obj;

		if (po == null || pol == null) {
			return;
		}

		// Selects the first tab, the laundry details, each time a line is mapped.
		tabbedPanel.setSelectedIndex(0);

		mapObjectToScreenOrderingTab(pol);
		mapObjectToScreenLaundryTab(pol);
		mapObjectToScreenConfirmationsTab(pol);
		mapObjectToScreenReceivedTab(pol);

		setDisabledFields();

		enableScreenControlsOnMode(getMode());
	}

	/**
	 * Sets the product search filters from the header, then shows product, size list, quality
	 * grade, modifications, dates and totals. The size list uses supplier product sizes only when
	 * the header supplier has type 0 and a buyer code other than AC, compared ignoring case;
	 * otherwise all sizes of the product are listed.
	 */
	protected void mapObjectToScreenLaundryTab(PurchaseOrderLine pol) {
		// Product information
		mapObjectToScreenSearchProductControl(po);
		// Filters are set before the product so the search field already reflects the header's
		// supplier and order type.
		srfProduct.setPersistentObject(pol.getProduct());

		// The size list is refreshed only when the line has a product; both refresh calls then
		// read the product's ID, and the first also the line's size ID, so that size must be set.
		if (pol.getProduct() != null) {
			if (po.getSupplier() != null
					&& po.getSupplier().getSupplierType() == 0
					&& po.getSupplier().getBuyerCode() != null
					&& !po.getSupplier().getBuyerCode().equalsIgnoreCase("AC")) {
				cmbSize.refreshForAggSupplierProductSize(pol.getProduct().getID(),
						pol.getSizeDefinition().getID());
			} else {
				cmbSize.refreshWithoutStar(pol.getProduct().getID());
			}
		}
		// Size and quality grade are selected even when there is no product, in which case the
		// size list keeps whatever it held before.
		cmbSize.setSelectedItem(pol.getSizeDefinition());
		cmbQualityGrade.setSelectedItem(pol.getQualityGrade());

		// Modifications
		actionModificationsForProductSelected(pol.getProduct(), pol);

		// Dates
		dfOrderingDate.setDate(po.getOrderDate());
		// Ordering and requested dates come from the header, while expected delivery and last
		// reception dates come from the line itself.
		dfRequestedDeliveryDate.setDate(po.getRequestedDate());

		dfExpectedDeliveryDate.setDate(pol.getConfirmedDate());
		dfLastReceptionDate.setDate(pol.getLastReceiveDate());

		// Quantities
		sfRequestedStock.setIntValue(calculateTotalOrderedQty());
		// Totals are recomputed from the detail table: rows ordering 10 and 5 with 2 cancelled
		// show 15 ordered, 2 cancelled and 13 to be received; rows flagged D are left out of the
		// ordered sum.
		sfRequestedStock.setEnabled(false);
		txtTotalQuantityCancelled.setText(String.valueOf(calculateTotalCancelledQty()));
		// Received quantity is the line's own stored value, not the sum from receivedTable used on
		// the receptions tab.
		txtTotalQuantityReceived.setValue(pol.getQuantityReceived());
		txtTotalQuantityToBeReceived.setValue(calculateTotalOrderedQty()
				- calculateTotalCancelledQty());
	}

	/**
	 * Sets the product search filters from the header's supplier and purchase order type. Type 0
	 * limits search to this supplier's aggregated supplier product sizes and turns off the stock
	 * flags; type 1 turns the stock flags on and drops the supplier filter by passing -1; any
	 * other type leaves the filters as they were.
	 */
	protected void mapObjectToScreenSearchProductControl(PurchaseOrderHeader po) {
		if (po.getSupplier() != null) {
			txtSupplier.setText(String.valueOf(po.getSupplier().getSupplierNumber()),
					po.getSupplier().getName());
			if (po.getPurchaseorderType() == 0) {
				srfProduct.setFilterForProdSizeAggSupplProdSize(true);
				srfProduct.setFilterForSupplierForAggSupplierProduct(po.getSupplier().getID());
				srfProduct.setFilterForActiveOnStockProduct(false);
				srfProduct.setSearchForRecordPassiveStock(false);
			} else if (po.getPurchaseorderType() == 1) {
				// Type 1 searches by the active-on-stock and passive-stock flags instead of
				// supplier product sizes, so the supplier filter is reset.
				srfProduct.setFilterForActiveOnStockProduct(true);
				srfProduct.setSearchForRecordPassiveStock(true);
				srfProduct.setFilterForProdSizeAggSupplProdSize(false);
				srfProduct.setFilterForSupplierForAggSupplierProduct(-1L);
			}
		} else {
			// Without a supplier, the supplier text is emptied, a supplier product filter of 0 is
			// set and a modal message is shown.
			txtSupplier.setText("");
			srfProduct.setFilterForSupplierProduct(0L);
			JOptionPane.showMessageDialog(this, res.getString("msgStockroomSupplier"));
		}
	}

	/**
	 * Loads the detail rows and the supplier product selection, sets the supplier flags and
	 * service days by mode, then fills the requested, shared-terms, confirmed and price fields.
	 */
	protected void mapObjectToScreenOrderingTab(PurchaseOrderLine pol) {
		// Ordering table
		if (pol.getID() > 0) {
			// Only a saved line, whose ID is above 0, can have detail rows, and they are fetched
			// by its ID under the purchaseorderline condition.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("purchaseorderline", 1, pol.getID(), 9);
			purchaseOrderLineDetailTable.populate(sc);
		} else if (getMode() == 1) {
			// In mode 1 an unsaved line starts with an empty detail table; in other modes an
			// unsaved line keeps the rows already in the table.
			purchaseOrderLineDetailTable.clearTable();
		}

		// The supplier model selector is shown only when ssUseSupplierModels equals 1.
		cmbSupplierModel.setVisible(ssUseSupplierModels == 1);
		// Selections are restored only for saved lines whose supplier size links to a supplier
		// product; model, product and size are all set from that one chain, so the three selectors
		// agree.
		if (pol.getID() > 0 && pol.getAggSupplierProductSize() != null
				&& pol.getAggSupplierProductSize().getAggSupplierProduct() != null) {
			cmbSupplierModel.setSelectedItem(pol.getAggSupplierProductSize()
					.getAggSupplierProduct().getSupplierModel());
			cmbSupplierProduct.setSelectedItem(pol.getAggSupplierProductSize()
					.getAggSupplierProduct());
			cmbSupplierProductSize.setSelectedItem(pol.getAggSupplierProductSize());
		}
		// In mode 1 both flags come from the linked supplier product, and code-uniquely stays
		// enabled only when set; in mode 4 only prewash is taken from the line and code-uniquely
		// keeps its prior state.
		if (getMode() == 1) {
			if (pol.getAggSupplierProductSize() != null) {
				cbCodeUniquelyBySupplier.setSelected(pol.getAggSupplierProductSize()
						.getAggSupplierProduct().getCodeUniquely() == 1);
				cbCodeUniquelyBySupplier.setEnabled(cbCodeUniquelyBySupplier.isSelected());
				cbPrewashBySupplier.setSelected(pol.getAggSupplierProductSize()
						.getAggSupplierProduct().getPreWash() == 1);
			}
		} else if (getMode() == 4) {
			cbPrewashBySupplier.setSelected(pol.getPrewashBySupplier() == 1);
		}
		
		if (pol.getProduct() != null) {
			// A product with type of merchandise 4 clears and disables both flags; the status
			// check below and enableScreenControlsOnMode may still enable them again, but the
			// cleared selection stays.
			if (pol.getProduct().getTypeOfMerchandise() == 4) {
				cbCodeUniquelyBySupplier.setSelected(false);
				cbCodeUniquelyBySupplier.setEnabled(false);
				cbPrewashBySupplier.setSelected(false);
				cbPrewashBySupplier.setEnabled(false);
			}
		}
		
		// For header type 0 when isCustomerSMG is set, both flags are enabled unless the status
		// code is 40 or 50. The header must carry a status, since its code is read without a null
		// check.
		if (isCustomerSMG && po.getPurchaseorderType() == 0) {
			boolean enable = !po.getStatus().getCode().equals("40") &&
					!po.getStatus().getCode().equals("50") ;
			cbCodeUniquelyBySupplier.setEnabled(enable);
			cbPrewashBySupplier.setEnabled(enable);
		}

		// Mode 1 fills service days, package and minimum from the ordering terms; mode 4 only
		// copies the line's stored supplier delivery days into the spin field.
		if (getMode() == 1) {
			populateSupplierOrderingDetails(pol);
		} else if (getMode() == 4) {
			sfSupplierServiceDays.setValue(pol.getSupplierDeliveryDays());
		}

		// Requested and to-order fields both show the ordered total of the detail rows not flagged
		// D.
		txtQuantityRequested.setText(String.valueOf(calculateTotalOrderedQty()));
		txtQuantityToOrder.setText(String.valueOf(calculateTotalOrderedQty()));

		// Without ordering terms the minimum and package quantities default to 1, so any total of
		// at least 1 is coloured green.
		int poTotalOrderQtySameOT = calculatePOTotalOrderedQtyForSameOrderingTerm();
		int minimumOrderQty = pol.getSupplierOrderingTerms() != null ? pol
				.getSupplierOrderingTerms().getMinOrderQuantity() : 1;
		int packageQty = pol.getSupplierOrderingTerms() != null ? pol
				.getSupplierOrderingTerms().getPackageQuantity() : 1;
		setTotalOrderQuantity(pol, poTotalOrderQtySameOT, minimumOrderQty, packageQty);

		// mapObjectToScreenConfirmationsTab runs later in mapObjectToScreen, repopulates the
		// confirmations table and sets this field again.
		txtTotalQtyConfirmedBySupplier.setText(String.valueOf(calculateTotalConfirmedQty()));

		// Price and amount are shown from the line's stored price and quantities, rounded to the
		// header currency.
		populateSupplierPriceDetails(pol);
	}

	/**
	 * Shows the shared-terms total and colours it green when it reaches the minimum and is a
	 * multiple of the package quantity, else red. With minimum 12 and package 6, 24 is green, 25
	 * is red as not a multiple, and 6 is red as below the minimum. When isModificationOnPOL is
	 * true only the text changes and the colours stay as they were.
	 */
	private void setTotalOrderQuantity(PurchaseOrderLine pol, int poTotalOrderQtySameOT,
			int minimumOrderQty, int packageQty) {
		txtTotalOrderQuantity.setText(String.valueOf(poTotalOrderQtySameOT));
		if (!isModificationOnPOL(pol)) {
			if (poTotalOrderQtySameOT >= minimumOrderQty
					&& poTotalOrderQtySameOT % packageQty == 0) {
				txtTotalOrderQuantity.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
			} else {
				txtTotalOrderQuantity.setBackground(ABSStyleProperties.NEW_RED_COLOR);
			}
			txtTotalOrderQuantity.setForeground(Color.WHITE);
		}
	}

	/**
	 * Returns null when the line has no supplier product size. Otherwise it asks for active terms
	 * plus one key picked by the size's order terms level: 3 adds the selected supplier product
	 * size, 2 a key chosen by the supplier product's own level, 1 the selected supplier model. Any
	 * other level leaves only the active condition.
	 */
	private SelectionCriteria getSelectionCriteriaForOrderingTerms(PurchaseOrderLine pol) {
		if (pol.getAggSupplierProductSize() == null) {
			return null;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// Each criterion reads the current combo box selections, not the stored line, so the
		// result follows what the user has chosen on screen.
		sc.addCondition("onlyActive", 1, true, 9);
		if (pol.getAggSupplierProductSize().getOrderTermsLevel() == 3) {
			sc = getSelectionCriteriaForTermsSizeLevel(sc);
		}
		if (pol.getAggSupplierProductSize().getOrderTermsLevel() == 2) {
			sc = getSelectionCriteriaForTermsProductLevel(sc, pol);
		}
		if (pol.getAggSupplierProductSize().getOrderTermsLevel() == 1) {
			sc = getSelectionCriteriaForTermsModelLevel(sc);
		}
		return sc;
	}
	
	/**
	 * Returns null unless the line has both a supplier product size and ordering terms. The search
	 * fixes the purchasing flag, active terms, the ordering terms' delivery days, the open
	 * quantity and the prewash and code-uniquely flags, then adds the same level-based key as the
	 * ordering terms search, chosen by the price terms level.
	 */
	private SelectionCriteria getSelectionCriteriaForPriceTerms(PurchaseOrderLine pol) {
		if (pol.getAggSupplierProductSize() == null ||
				pol.getSupplierOrderingTerms() == null) {
			return null;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ORDERQUANTITYFORPURCHASING", 1, true, 9);
		sc.addCondition("onlyActive", 1, true, 9);
		sc.addCondition("DELIVERYDAYS", 1, pol.getSupplierOrderingTerms().getDeliveryDays(), 9);
		// Open quantity is the inherited txtTotalRequested text minus sfCancelled, so 20 requested
		// and 5 cancelled search for terms matching 15; non-integer text makes parseInt throw
		// NumberFormatException.
		sc.addCondition("ORDERQUANTITY", 1, Integer.parseInt(txtTotalRequested.getText()) - sfCancelled.getIntValue(), 9);
		sc.addCondition("PREWASH", 1, pol.getPrewashBySupplier(), 9);
		sc.addCondition("CODEUNIQUELY", 1, pol.isUniqueitem() ? 1 : 0, 9);
		if (pol.getAggSupplierProductSize().getPriceTermsLevel() == 3) {
			sc = getSelectionCriteriaForTermsSizeLevel(sc);
		}
		if (pol.getAggSupplierProductSize().getPriceTermsLevel() == 2) {
			sc = getSelectionCriteriaForTermsProductLevel(sc, pol);
		}
		if (pol.getAggSupplierProductSize().getPriceTermsLevel() == 1) {
			sc = getSelectionCriteriaForTermsModelLevel(sc);
		}
		return sc;
	}

	/**
	 * Adds the selected supplier product size ID, or -1 when nothing is selected.
	 */
	private SelectionCriteria getSelectionCriteriaForTermsSizeLevel(SelectionCriteria sc) {
		sc.addCondition("AGGSUPPLIERPRODUCTSIZE", 1,
				(cmbSupplierProductSize.getSelectedItem() != null ? ((AggSupplierProductSize) cmbSupplierProductSize
						.getSelectedItem()).getID() : -1L), 9);
		return sc;
	}

	/**
	 * Branches on the supplier product's order terms level: 1 filters by the selected supplier
	 * model, 2 by the selected supplier product, and any other level adds nothing. The line's size
	 * must link to a supplier product, because that link is read without a null check.
	 */
	private SelectionCriteria getSelectionCriteriaForTermsProductLevel(SelectionCriteria sc,
			PurchaseOrderLine pol) {
		if (pol.getAggSupplierProductSize().getAggSupplierProduct().getOrderTermsLevel() == 1) {
			sc.addCondition("SUPPLIERMODEL", 1,
					(cmbSupplierModel.getSelectedItem() != null ? ((SupplierModel) cmbSupplierModel
							.getSelectedItem()).getID() : -1L), 9);

		} else if (pol.getAggSupplierProductSize().getAggSupplierProduct().getOrderTermsLevel() == 2) {
			sc.addCondition("AGGSUPPLIERPRODUCT", 1,
					(cmbSupplierProduct.getSelectedItem() != null ? ((AggSupplierProduct) cmbSupplierProduct
							.getSelectedItem()).getID() : -1L), 9);
		}
		return sc;
	}

	/**
	 * Model level filters by the selected supplier model ID, or -1 when no model is selected.
	 */
	private SelectionCriteria getSelectionCriteriaForTermsModelLevel(SelectionCriteria sc) {

		sc.addCondition("SUPPLIERMODEL", 1,
				(cmbSupplierModel.getSelectedItem() != null ? ((SupplierModel) cmbSupplierModel
						.getSelectedItem()).getID() : -1L), 9);

		return sc;
	}

	/**
	 * Fetches all matching ordering terms through the product manager and returns the first in the
	 * returned order, or null when none match. A failing call is passed to ExceptionHandler and
	 * also yields null, so callers cannot tell a failure from no match.
	 */
	private AggSupplierOrderingTerms getSupplierOrderingTerm(SelectionCriteria sc) {
		AggSupplierOrderingTerms sot = null;
		try {
			List<AggSupplierOrderingTerms> orderingTerms = ProxyAppServer.getInstance()
					.getProductMgr().genericGetAll(sc, AggSupplierOrderingTerms.class);
			if (orderingTerms != null && !orderingTerms.isEmpty()) {
				sot = orderingTerms.get(0);
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return sot;
	}
	
	/**
	 * Same pattern as getSupplierOrderingTerm for price terms: the first match, or null when none
	 * match or the call fails after ExceptionHandler has handled the exception.
	 */
	private AggSupplierPriceTerms getSupplierPriceTerm(SelectionCriteria sc) {
		AggSupplierPriceTerms spt = null;
		try {
			ArrayList<AggSupplierPriceTerms> priceTerms = ProxyAppServer.getInstance()
					.getProductMgr()
					.genericGetAll(sc, AggSupplierPriceTerms.class);
			if (priceTerms != null && !priceTerms.isEmpty()) {
				spt = priceTerms.get(0);
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return spt;
	}

	/**
	 * Reloads confirmation rows for this header and line, then sets the table's access: outside
	 * confirm mode it gets level 1, the value this form treats as read-only, otherwise the form's
	 * own level. The toolbar refresh comes after so the buttons reflect that level.
	 */
	private void mapObjectToScreenConfirmationsTab(PurchaseOrderLine pol) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PURCHASEORDERHEADER", 1,
				po.getID(), 9);
		sc.addCondition("PURCHASEORDERLINE", 1,
				pol.getID(), 9);

		confirmationsTable.populate(sc);
		// Confirm mode is passed on before the access level and toolbar are set, so the table is
		// configured before its buttons refresh.
		confirmationsTable.setConfirmationMode(confirmMode);
		if (!confirmMode) {
			confirmationsTable.setAccessLevel(1);
		} else {
			confirmationsTable.setAccessLevel(getAccessLevel());
		}
		confirmationsTable.refreshToolbar();

		int totalOrderedQty = calculateTotalOrderedQtyForConfirmationTab();
		int totalConfirmedQty = calculateTotalConfirmedQty();

		txtTotalQtyPOLines.setText(String.valueOf(totalOrderedQty));
		txtTotalQtyConfirmedBySupplier.setText(String.valueOf(totalConfirmedQty));

		// Ordered minus confirmed: 100 ordered and 80 confirmed gives 20 with a yellow background,
		// 110 confirmed gives -10 with red, and equal totals give 0 with green; the text is white
		// in every case.
		int differenceQty = totalOrderedQty - totalConfirmedQty;
		txtDifference.setText(String.valueOf(differenceQty));

		if (differenceQty < 0) {
			txtDifference.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		} else if (differenceQty > 0) {
			txtDifference.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
		} else {
			txtDifference.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
		}
		txtDifference.setForeground(Color.WHITE);
	}

	/**
	 * Uses the same detail-based ordered total as the confirmations tab and subtracts the received
	 * total, then colours the difference by sign and loads the line's receptions into
	 * receivedTable.
	 */
	private void mapObjectToScreenReceivedTab(PurchaseOrderLine pol) {
		int totalOrderedQty = calculateTotalOrderedQtyForConfirmationTab();
		long totalReceivedQty = calculateTotalReceivedQty();

		txtTotalQtyForPOL.setText(String.valueOf(totalOrderedQty));
		txtTotalQtyReceived.setText(String.valueOf(totalReceivedQty));

		// Computed in long because the received total is summed as long, so the int ordered total
		// is widened before the subtraction.
		long differenceQty = totalOrderedQty - totalReceivedQty;
		txtReceivedDifference.setText(String.valueOf(differenceQty));

		if (differenceQty < 0) {
			txtReceivedDifference.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		} else if (differenceQty > 0) {
			txtReceivedDifference.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
		} else {
			txtReceivedDifference.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
		}
		txtReceivedDifference.setForeground(Color.WHITE);

		// receivedTable is populated only for a non-null line.
		if (pol != null) {
			receivedTable.populate(pol);
		}
	}

	/**
	 * After the base mapping, copies modifications, supplier flags, supplier selections,
	 * quantities, price and detail rows onto the line, then rebuilds its confirmation list from
	 * the confirmations table.
	 */
	@Override
	protected void mapScreenToObject(PersistentObject obj) {
		super.mapScreenToObject(obj);
		PurchaseOrderLine line = (PurchaseOrderLine) obj;

		line.setModification1((Modification) cmbModification1.getSelectedItem());
		line.setModification2((Modification) cmbModification2.getSelectedItem());
		line.setModification3((Modification) cmbModification3.getSelectedItem());

		line.setUniqueitem(cbCodeUniquelyBySupplier.isSelected());
		line.setPrewashBySupplier(cbPrewashBySupplier.isSelected() ? 1 : 0);

		// The selected supplier product and model are written into the selected size object
		// itself, linking size, product and model exactly as the three selectors show them.
		line.setAggSupplierProductSize((AggSupplierProductSize) cmbSupplierProductSize
				.getSelectedItem());
		if (line.getAggSupplierProductSize() != null) {
			line.getAggSupplierProductSize().setAggSupplierProduct(
					(AggSupplierProduct) cmbSupplierProduct.getSelectedItem());
			if (line.getAggSupplierProductSize().getAggSupplierProduct() != null) {
				line.getAggSupplierProductSize().getAggSupplierProduct().setSupplierModel(
						(SupplierModel) cmbSupplierModel.getSelectedItem());
			}
		}

		// Both quantities are parsed from field text, so empty or non-integer text throws
		// NumberFormatException and ends the mapping.
		line.setQuantityOrdered(Integer.parseInt(sfRequestedStock.getText()));
		line.setQuantityCancelled(Integer.parseInt(txtTotalQuantityCancelled.getText()));
		line.setPurchasePrice(txtSupplierPurchasePrice.getValue());
		line.setAllPurchaseOrderLineDetail(purchaseOrderLineDetailTable.getTableModel()
				.getDataArray());

		ArrayList<DTOPOLineConfimation> dtoList = confirmationsTable.getTableModel()
				.getDataArray();
		ArrayList<POLineConfirmation> poLineConfirmations = new ArrayList<POLineConfirmation>();
		POLineConfirmation polc = null;
		for (DTOPOLineConfimation dto : dtoList) {
			polc = new POLineConfirmation(dto.getPoLineConfirmationID());
			polc.setPurchaseOrderLine(line);
			polc.setConfirmationTimestamp(dto.getConfirmationDate());
			polc.setConfirmedDeliveryDate(dto.getConfirmedDeliveryDate());
			polc.setConfirmationUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
			polc.setOrigin(0);
			polc.setQuantityConfirmed(dto.getQuantityConfirmed());
			// Rows flagged D are skipped when adding to the line's confirmed quantity but are
			// still kept in the list with their D flag.
			if (dto.getDbFlag() != 'D') {
				line.setQuantityConfirmed(line.getQuantityConfirmed()
							+ polc.getQuantityConfirmed());
			}
			if (dto.getDbFlag() == 'D') {
				polc.setDbFlag('D');
			} else {
				if (polc.getID() > 0) {
					polc.setDbFlag('U');
				} else {
					polc.setDbFlag('I');
				}	
			}
			poLineConfirmations.add(polc);
		}
		line.setPoLineConfirmations(poLineConfirmations);
		// The confirmed quantity finally stored is the total shown in the confirmations tab,
		// replacing the sum built in the loop above.
		line.setQuantityConfirmed(Integer.parseInt(txtTotalQtyConfirmedBySupplier.getText()));
	}

	/**
	 * Sums ordered minus cancelled over every row in the detail table model whatever its db flag;
	 * rows (10, 2) and (5, 0) give 13.
	 */
	private int calculateTotalOrderedQtyForConfirmationTab() {
		int qty = 0;
		ArrayList<PurchaseOrderLineDetail> poDetailLines = purchaseOrderLineDetailTable
				.getTableModel().getDataArray();
		for (PurchaseOrderLineDetail pold : poDetailLines) {
			qty += pold.getQuantityOrdered() - pold.getQuantityCancelled();
		}
		return qty;
	}

	/**
	 * Sums quantityConfirmed over every row in the confirmations table model, including rows
	 * flagged D.
	 */
	private int calculateTotalConfirmedQty() {
		int qty = 0;
		ArrayList<DTOPOLineConfimation> polConfirmations = confirmationsTable.getTableModel()
				.getDataArray();
		for (DTOPOLineConfimation polc : polConfirmations) {
			qty += polc.getQuantityConfirmed();
		}
		return qty;
	}

	/**
	 * Sums reception quantities as long; a null or empty table model gives 0.
	 */
	private long calculateTotalReceivedQty() {
		long qty = 0;

		ArrayList rih = receivedTable.getTableModel().getDataArray();
		if (rih != null && rih.size() > 0) {
			Iterator it = rih.iterator();
			while (it.hasNext()) {
				ReceiveInStockHistory receiveInStockHistory = (ReceiveInStockHistory) it.next();
				qty += receiveInStockHistory.getQuantity();
			}
		}

		return qty;
	}

	/**
	 * Rows flagged D are skipped, so a row deleted in the table stops counting toward the ordered
	 * total straight away.
	 */
	private int calculateTotalOrderedQty() {
		int qty = 0;
		ArrayList<PurchaseOrderLineDetail> poDetailLines = purchaseOrderLineDetailTable
				.getTableModel().getDataArray();
		for (PurchaseOrderLineDetail pold : poDetailLines) {
			if (pold.getDbFlag() != 'D') {
				qty += pold.getQuantityOrdered();
			}
		}
		return qty;
	}

	/**
	 * Sums the cancelled quantity of every row in the detail table model.
	 */
	private int calculateTotalCancelledQty() {
		int qty = 0;
		ArrayList<PurchaseOrderLineDetail> poDetailLines = purchaseOrderLineDetailTable
				.getTableModel().getDataArray();
		for (PurchaseOrderLineDetail pold : poDetailLines) {
			qty += pold.getQuantityCancelled();
		}
		return qty;
	}

	/**
	 * Derives flags from access level and screen mode: access level 1 counts as read-only, and
	 * modes 1, 2 and 4 are what the code calls add, modify and duplicate. enableNotApprovedPO is
	 * true for a writable form in mode 1 or 4, or in mode 2 when the header status code is 05;
	 * mode 2 with status 10 gives false.
	 */
	private void enableScreenControlsOnMode(int screenMode) {
		boolean notReadOnly = getAccessLevel() != 1;
		boolean addMode = (screenMode == 1);
		boolean modifyMode = (screenMode == 2);
		boolean duplicateMode = (screenMode == 4);
		boolean modifyWaitingForApprovalPO = (modifyMode && po != null
				&& po.getStatus().getCode()
						.equals("05"));
		boolean enableNotApprovedPO = notReadOnly
				&& (addMode || duplicateMode || modifyWaitingForApprovalPO);

		enableProductInfoControls(notReadOnly, addMode, modifyMode);
		enableSupplierProductControls(notReadOnly, addMode, duplicateMode, enableNotApprovedPO);
		enablePOLDTable(enableNotApprovedPO);
	}

	/**
	 * Product, size and quality grade can change in every writable mode except mode 2, the
	 * modifications only in mode 1. This runs after the populateModification methods, so it
	 * overrides the enabling they set.
	 */
	private void enableProductInfoControls(boolean notReadOnly, boolean addMode, boolean modifyMode) {
		srfProduct.setEnabled(notReadOnly && !modifyMode);
		cmbSize.setEnabled(notReadOnly && !modifyMode);
		cmbQualityGrade.setEnabled(notReadOnly && !modifyMode);

		cmbModification1.setEnabled(notReadOnly && addMode);
		cmbModification2.setEnabled(notReadOnly && addMode);
		cmbModification3.setEnabled(notReadOnly && addMode);
	}

	private void enableSupplierProductControls(boolean notReadOnly, boolean addMode,
			boolean duplicateMode, boolean enableNotApprovePO) {
		// the purchase price is editable only in confirm mode, for sent or
		// confirmed orders
		boolean isSendPO = po != null && po.getStatus().getCode().equals("20");
		// The flags and service days follow enableNotApprovePO, and the three supplier selectors
		// are editable only on a writable form in mode 1 or 4; the price field ignores the access
		// level.
		boolean isConfirmedPO = po != null && po.getStatus().getCode().equals("25");

		txtSupplierPurchasePrice.setEnabled(this.confirmMode && (isSendPO || isConfirmedPO));
		cbCodeUniquelyBySupplier.setEnabled(enableNotApprovePO);
		cbPrewashBySupplier.setEnabled(enableNotApprovePO);
		sfSupplierServiceDays.setEnabled(enableNotApprovePO);

		cmbSupplierModel.setEnabled(notReadOnly && (addMode || duplicateMode));
		cmbSupplierProduct.setEnabled(notReadOnly && (addMode || duplicateMode));
		cmbSupplierProductSize.setEnabled(notReadOnly && (addMode || duplicateMode));
	}

	/**
	 * Only the toolbar buttons for options 1 and 4 are switched together; the table's other
	 * buttons keep their state.
	 */
	private void enablePOLDTable(boolean enableNotApprovePO) {
		// enable table modification only while the order is not approved
		purchaseOrderLineDetailTable.getButtonForOption(1)
				.setEnabled(enableNotApprovePO);
		purchaseOrderLineDetailTable.getButtonForOption(4)
				.setEnabled(enableNotApprovePO);
	}

	/**
	 * Dates and quantity totals are display only in every mode, since they are taken from the
	 * header, the line and the detail table.
	 */
	private void setDisabledFields() {
		dfOrderingDate.setEnabled(false);
		dfRequestedDeliveryDate.setEnabled(false);
		dfExpectedDeliveryDate.setEnabled(false);
		dfLastReceptionDate.setEnabled(false);

		sfRequestedStock.setEnabled(false);
		txtTotalQuantityCancelled.setEnabled(false);
		txtTotalQuantityReceived.setEnabled(false);
		txtTotalQuantityToBeReceived.setEnabled(false);
	}

	/**
	 * Stops at the first failing check and shows an error dialog for it: base validation, a
	 * duplicate line, modifications the supplier does not accept, minimum and package quantities
	 * while the status code is 05, and unsaved confirmations. A missing price only warns and does
	 * not block saving.
	 */
	@Override
	protected boolean validateObject() {
		boolean ret = super.validateObject();

		if (!ret) {
			return false;
		}

		// Compares against every line in the parent dialog's table; getParentDataEntryForm must
		// return a JDataEntryDialog or the cast throws ClassCastException.
		PurchaseOrderLine currentPOLine = (PurchaseOrderLine) currentObject;
		JABSTablePanel tablePanel = ((JDataEntryDialog) getParentDataEntryForm())
				.getTablePanel();
		ArrayList<PurchaseOrderLine> allPOLines = tablePanel.getTableModel()
				.getDataArray();

		// reject a line that duplicates another line's product, size, quality
		// grade, modifications, code uniquely and prewash settings
		if (allPOLines != null && !allPOLines.isEmpty()) {
			// Each table line must have product, size and quality grade set, since equals is
			// called on them without null checks.
			for (PurchaseOrderLine pol : allPOLines) {
				boolean isSameProduct = pol.getProduct().equals(currentPOLine.getProduct())
						&& pol.getSizeDefinition().equals(currentPOLine.getSizeDefinition())
						&& pol.getQualityGrade().equals(currentPOLine.getQualityGrade());

				boolean hasSameModifications = (pol.getModification1() != null && pol
						.getModification1().equals(currentPOLine.getModification1()))
						&& (pol.getModification2() != null && pol.getModification2().equals(
								currentPOLine.getModification2()))
						&& (pol.getModification3() != null && pol.getModification3().equals(
								currentPOLine.getModification3()));

				boolean differentPOL;
				// In mode 1 the line being edited is new, so every table line counts as another
				// line; in other modes the line with the same ID is the current one and is
				// skipped.
				if (getMode() == 1) {
					differentPOL = true;
				} else {
					differentPOL = pol.getID() != currentPOLine.getID();
				}

				// A clash needs all of product, size, quality grade, the three modifications, the
				// unique-item flag and the prewash value to match.
				if (differentPOL && isSameProduct && hasSameModifications
						&& pol.isUniqueitem() == currentPOLine.isUniqueitem()
						&& pol.getPrewashBySupplier() == currentPOLine.getPrewashBySupplier()) {

					JOptionPane.showMessageDialog(this, res
							.getString("msgCannotSaveRecord"), res.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}

		// Modifications are only allowed when the supplier accepts them,
		// else show an error
		try {
			// Reloads the supplier from the server so its current modifications setting is read. A
			// ServerArchipelException is handled by ExceptionHandler and this check is then
			// skipped instead of blocking the save.
			if (po.getSupplier() != null) {
				Supplier supplier = (Supplier) ProxyAppServer.getInstance()
						.getCustomerMgr().genericLoad(po.getSupplier().getID(), Supplier.class);
				if ((currentPOLine.getModification1() != null
						|| currentPOLine.getModification2() != null || currentPOLine
						.getModification3() != null)
						&& supplier.getModificationsBySupplier() == 0 &&
						po.getPurchaseorderType() == 0) {

					JOptionPane.showMessageDialog(this, res
							.getString("msgCannotSaveModifications"), res
							.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		
		// Type 0 orders warn on a price of 0 or less, type 1 orders only on a negative price, so a
		// price of 0.0 warns for type 0 but not for type 1.
		boolean noPriceForExternalPO = (po.getPurchaseorderType() == 0 && txtSupplierPurchasePrice
				.getValue() <= 0.0);
		boolean noPriceForInternalPO = (po.getPurchaseorderType() == 1 && txtSupplierPurchasePrice
				.getValue() < 0.0);
		// check if the purchase price is 0, show warning and allow keep on
		// editing
		if (noPriceForExternalPO || noPriceForInternalPO) {
			JOptionPane.showMessageDialog(this, res.getString("msgPurchase_Price_should"),
					res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
		}

		// while the purchase order is waiting for approval the order quantity
		// must meet the minimum order quantity and the package quantity
		if (po.getStatus().getCode().equals("05")) {
			// validateOrderedItems reads its total from txtTotalOrderQuantity, so it relies on
			// that field having been filled by mapping or recalculation.
			if (validateOrderedItems(currentPOLine) == false) {
				return false;
			}
		}

		// confirmations must be saved first
		if (confirmationsTable.btnSave.isEnabled()) {
			// An enabled Save button on the confirmations table is taken as unsaved confirmation
			// edits, which block saving the line.
			JOptionPane.showMessageDialog(this, res.getString("msgConfirmationsNotSaved"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Skips all checks when isModificationOnPOL is true. A total below the terms' minimum fails
	 * with a message for the model, product or product size, chosen by the terms' order terms
	 * level 1, 2 or 3; any other level falls through. At level 3 the total must then also be a
	 * multiple of the package quantity. Lines without a supplier size or ordering terms pass.
	 */
	private boolean validateOrderedItems(PurchaseOrderLine currentPOLine) {
		int poTotalOrderQtySameOT = Integer.parseInt(txtTotalOrderQuantity.getText());

		if (isModificationOnPOL(currentPOLine)) {
			return true;
		}

		if (currentPOLine.getAggSupplierProductSize() != null
				&& currentPOLine.getSupplierOrderingTerms() != null
				&& currentPOLine.getSupplierOrderingTerms().getMinOrderQuantity() > poTotalOrderQtySameOT) {

			switch (currentPOLine.getSupplierOrderingTerms().getOrderTermsLevel()) {
				case 1 :
					return validateOrderedItemsForSupplierModel(currentPOLine,
							poTotalOrderQtySameOT);
				case 2 :
					return validateOrderedItemsForSupplierProduct(currentPOLine,
							poTotalOrderQtySameOT);
				case 3 :
					return validateOrderedItemsForSupplierProductSize(currentPOLine,
							poTotalOrderQtySameOT);
			}
		}
		if (currentPOLine.getAggSupplierProductSize() != null
				&& currentPOLine.getSupplierOrderingTerms() != null
				&& currentPOLine.getSupplierOrderingTerms().getOrderTermsLevel() == 3) {

			return validatePackageQtyForSupplierProductSize(currentPOLine, poTotalOrderQtySameOT);
		}

		return true;
	}

	/**
	 * Missing items are the package quantity minus the remainder: a total of 25 with package 6
	 * leaves 1, so 5 more are needed to reach 30. The message gets total, package quantity,
	 * supplier product code, size code and missing count as arguments 0 to 4.
	 */
	private boolean validatePackageQtyForSupplierProductSize(PurchaseOrderLine currentPOLine,
			int poTotalOrderQtySameOT) {
		int packageQty = currentPOLine.getSupplierOrderingTerms().getPackageQuantity();
		if (poTotalOrderQtySameOT % packageQty != 0) {
			int missingItems = packageQty - (poTotalOrderQtySameOT % packageQty);

			String pattern = res.getString("msgNotMultipleOfPackageQtyForSupplierProductSize");
			MessageFormat messageForm = new MessageFormat("");
			messageForm.applyPattern(pattern);
			Object[] messageArguments = { String.valueOf(poTotalOrderQtySameOT),
					String.valueOf(currentPOLine.getSupplierOrderingTerms()
							.getPackageQuantity()),
					String.valueOf(currentPOLine.getAggSupplierProductSize()
							.getAggSupplierProduct().getCode()),
					String.valueOf(currentPOLine.getAggSupplierProductSize().getSize().getCode()),
					String.valueOf(missingItems) };
			String messageProductSize = messageForm.format(messageArguments);

			JOptionPane.showMessageDialog(this, messageProductSize, res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Shows the message and returns false in every case; its arguments are total, minimum and the
	 * supplier model code, so the line's supplier product must have a model set.
	 */
	private boolean validateOrderedItemsForSupplierModel(PurchaseOrderLine currentPOLine,
			int poTotalOrderQtySameOT) {
		String pattern = res.getString("msgNotEnoughOrderedItemsForSupplierModel");
		MessageFormat messageForm = new MessageFormat("");
		messageForm.applyPattern(pattern);
		Object[] messageArguments = {
				String.valueOf(poTotalOrderQtySameOT),
				String.valueOf(currentPOLine.getSupplierOrderingTerms()
						.getMinOrderQuantity()),
				String.valueOf(currentPOLine.getAggSupplierProductSize()
						.getAggSupplierProduct().getSupplierModel().getCode()) };
		String messageModel = messageForm.format(messageArguments);

		JOptionPane.showMessageDialog(this, messageModel, res.getString("msgError"),
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Shows the message and returns false in every case; its arguments are total, minimum and the
	 * supplier product code.
	 */
	private boolean validateOrderedItemsForSupplierProduct(PurchaseOrderLine currentPOLine,
			int poTotalOrderQtySameOT) {
		String pattern = res.getString("msgNotEnoughOrderedItemsForSupplierProduct");
		MessageFormat messageForm = new MessageFormat("");
		messageForm.applyPattern(pattern);
		Object[] messageArguments = {
				String.valueOf(poTotalOrderQtySameOT),
				String.valueOf(currentPOLine.getSupplierOrderingTerms()
						.getMinOrderQuantity()),
				String.valueOf(currentPOLine.getAggSupplierProductSize()
						.getAggSupplierProduct().getCode()) };
		String messageProduct = messageForm.format(messageArguments);

		JOptionPane.showMessageDialog(this, messageProduct, res.getString("msgError"),
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Shows the message and returns false in every case; its arguments are total, minimum,
	 * supplier product code and size code, so the size must link to a supplier product and a size.
	 */
	private boolean validateOrderedItemsForSupplierProductSize(PurchaseOrderLine currentPOLine,
			int poTotalOrderQtySameOT) {
		String pattern = res.getString("msgNotEnoughOrderedItemsForSupplierProductSize");
		MessageFormat messageForm = new MessageFormat("");
		messageForm.applyPattern(pattern);
		Object[] messageArguments = {
				String.valueOf(poTotalOrderQtySameOT),
				String.valueOf(currentPOLine.getSupplierOrderingTerms()
						.getMinOrderQuantity()),
				String.valueOf(currentPOLine.getAggSupplierProductSize()
						.getAggSupplierProduct().getCode()),
				String.valueOf(currentPOLine.getAggSupplierProductSize().getSize().getCode()) };
		String messageProductSize = messageForm.format(messageArguments);

		JOptionPane.showMessageDialog(this, messageProductSize, res.getString("msgError"),
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * With a product, each of the three slots is filled from the product's group with the same
	 * number; with no product, all three are emptied and disabled.
	 */
	private void actionModificationsForProductSelected(Product selectedProduct,
			PurchaseOrderLine pol) {
		if (selectedProduct != null) {
			populateModification1(selectedProduct, pol);
			populateModification2(selectedProduct, pol);
			populateModification3(selectedProduct, pol);
		} else {
			emptyAllModifications();
		}
	}

	/**
	 * Slot 1 is enabled when the product has group 1; then its code and current-language
	 * description are shown, with empty text when that description is missing, the choices are
	 * reloaded for the group ID and the line's modification1 is reselected if set.
	 */
	private void populateModification1(Product selectedProduct, PurchaseOrderLine pol) {
		ProductModificationGroup pmg1 = selectedProduct
				.getModificationGroup((short) 1);
		cmbModification1.setEnabled(pmg1 != null);
		if (pmg1 != null) {
			txtModificationGroup1.setText(pmg1.getCode(),
					pmg1.getDescription(ABSSettings.getCurrentLanguage()) != null ? pmg1
							.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
							: "");
			cmbModification1.refresh(pmg1.getID());
			if (pol.getModification1() != null) {
				cmbModification1.setSelectedItem(pol.getModification1());
			}
		} else {
			emptyModification1();
		}
	}

	/**
	 * Same steps as populateModification1 for group 2 and the line's modification2.
	 */
	private void populateModification2(Product selectedProduct, PurchaseOrderLine pol) {
		ProductModificationGroup pmg2 = selectedProduct
				.getModificationGroup((short) 2);
		cmbModification2.setEnabled(pmg2 != null);
		if (pmg2 != null) {
			txtModificationGroup2.setText(pmg2.getCode(),
					pmg2.getDescription(ABSSettings.getCurrentLanguage()) != null ? pmg2
							.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
							: "");
			cmbModification2.refresh(pmg2.getID());
			if (pol.getModification2() != null) {
				cmbModification2.setSelectedItem(pol.getModification2());
			}
		} else {
			emptyModification2();
		}
	}

	/**
	 * Same steps as populateModification1 for group 3 and the line's modification3.
	 */
	private void populateModification3(Product selectedProduct, PurchaseOrderLine pol) {
		ProductModificationGroup pmg3 = selectedProduct
				.getModificationGroup((short) 3);
		cmbModification3.setEnabled(pmg3 != null);
		if (pmg3 != null) {
			txtModificationGroup3.setText(pmg3.getCode(),
					pmg3.getDescription(ABSSettings.getCurrentLanguage()) != null ? pmg3
							.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
							: "");
			cmbModification3.refresh(pmg3.getID());
			if (pol.getModification3() != null) {
				cmbModification3.setSelectedItem(pol.getModification3());
			}
		} else {
			emptyModification3();
		}
	}

	/**
	 * Clears the group text and the selection and disables the slot, so mapScreenToObject reads
	 * the cleared selection rather than a choice made for an earlier product.
	 */
	private void emptyModification1() {
		txtModificationGroup1.setText("");
		cmbModification1.clearField();
		cmbModification1.setEnabled(false);
	}

	private void emptyModification2() {
		txtModificationGroup2.setText("");
		cmbModification2.clearField();
		cmbModification2.setEnabled(false);
	}

	private void emptyModification3() {
		txtModificationGroup3.setText("");
		cmbModification3.clearField();
		cmbModification3.setEnabled(false);
	}

	/**
	 * Used when no product is selected, so all three slots become empty and disabled together.
	 */
	private void emptyAllModifications() {
		emptyModification1();
		emptyModification2();
		emptyModification3();
	}

	/**
	 * Reads the supplier type from po but the supplier ID from getParentObject cast to
	 * PurchaseOrderHeader. Type 0 restricts sizes by that supplier, any other type lists all sizes
	 * of the product; product and supplier must both be non-null.
	 */
	protected void refreshSizeForProductSelected(Product product) {
		if (po.getSupplier().getSupplierType() == 0) {
			cmbSize.refreshWithoutStarForExternalSupplierAdvancedPurchasing(product.getID(), ((PurchaseOrderHeader) 
					getParentObject()).getSupplier().getID());
		} else {
			cmbSize.refreshWithoutStar(product.getID());
		}
	}

	/**
	 * Refreshes the supplier model, supplier product and supplier size selectors in that order,
	 * each with the same product and size filters.
	 */
	protected void determineSupplierProduct(Product product, SizeDefinition size) {
		populateSupplierModel(product, size);
		populateAggSupplierProduct(product, size);
		populateAggSupplierProductSize(product, size);
	}

	/**
	 * Lists supplier models active today: the current date is compared with DATEACTIVE and
	 * DATEINACTIVE using operators 5 and 3. The supplier condition uses -1 when the header has
	 * none, and product and size conditions are added only when given.
	 */
	protected void populateSupplierModel(Product product, SizeDefinition size) {
		cmbSupplierModel.setVisible(ssUseSupplierModels == 1);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("DATEACTIVE", 5, new Date(System
				.currentTimeMillis()), 9);
		sc.addCondition("DATEINACTIVE", 3, new Date(System
				.currentTimeMillis()), 9);

		sc.addCondition("SUPPLIER", 1,
				(po.getSupplier() != null ? po.getSupplier().getID() : -1L),
				9);
		if (product != null) {
			sc.addCondition("LAUNDRYPRODUCT", 1, product.getID(),
					9);
		}
		if (size != null) {
			sc.addCondition("LAUNDRYPRODUCTSIZE", 1, size.getID(),
					9);
		}

		cmbSupplierModel.refresh(sc);

		// if only one value, automatically display
		if (cmbSupplierModel.getModel().getSize() == 1) {
			// setSelectedIndex(0) is used only when the refreshed list holds exactly one entry;
			// with more, nothing is preselected.
			cmbSupplierModel.setSelectedIndex(0);
		}
	}

	/**
	 * Uses the same date, supplier, product and size filters as populateSupplierModel, then
	 * auto-selects a single result.
	 */
	protected void populateAggSupplierProduct(Product product, SizeDefinition size) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("DATEACTIVE", 5, new Date(System
				.currentTimeMillis()), 9);
		sc.addCondition("DATEINACTIVE", 3, new Date(System
				.currentTimeMillis()), 9);

		sc.addCondition("SUPPLIER", 1,
				(po.getSupplier() != null ? po.getSupplier().getID() : -1L),
				9);
		if (product != null) {
			sc.addCondition("LAUNDRYPRODUCT", 1, product.getID(),
					9);
		}
		if (size != null) {
			sc.addCondition("LAUNDRYPRODUCTSIZE", 1, size.getID(),
					9);
		}
		cmbSupplierProduct.refresh(sc);
		// if only one value, automatically display
		if (cmbSupplierProduct.getModel().getSize() == 1) {
			cmbSupplierProduct.setSelectedIndex(0);
		}
		// A supplier product becomes mandatory for header type 0 and optional otherwise.
		cmbSupplierProduct.setNotNull(po.getPurchaseorderType() == 0);
	}

	/**
	 * Lists supplier sizes without restricting them to one supplier product.
	 */
	protected void populateAggSupplierProductSize(Product product, SizeDefinition size) {
		populateAggSupplierProductSize(product, size, null);
	}

	/**
	 * Builds the supplier size search from the supplier, product, size and, when given, one
	 * supplier product, without the date conditions used for models and products; a single result
	 * is auto-selected and the field is mandatory for header type 0.
	 */
	protected void populateAggSupplierProductSize(Product product, SizeDefinition size,
			AggSupplierProduct supplierProduct) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SUPPLIER", 1,
				(po.getSupplier() != null ? po.getSupplier().getID() : -1L),
				9);
		if (product != null) {
			sc.addCondition("LAUNDRYPRODUCT", 1, product.getID(),
					9);
		}
		if (size != null) {
			sc.addCondition("LAUNDRYPRODUCTSIZE", 1, size.getID(),
					9);
		}
		// Narrows the sizes to the chosen supplier product when one is passed, as
		// actionSupplierProduct does.
		if (supplierProduct != null) {
			sc.addCondition("AGGSUPPLIERPRODUCT", 1, supplierProduct.getID(),
					9);
		}
		cmbSupplierProductSize.refreshForPurchaseOrderLine(sc);
		// if only one value, automatically display
		if (cmbSupplierProductSize.getModel().getSize() == 1) {
			cmbSupplierProductSize.setSelectedIndex(0);
		}
		cmbSupplierProductSize.setNotNull(po.getPurchaseorderType() == 0);
	}

	/**
	 * On a supplier product choice, reloads the supplier sizes for the current product, size and
	 * that supplier product, then presets both flags from it; code-uniquely stays enabled only
	 * when it is set.
	 */
	private void actionSupplierProduct() {
		AggSupplierProduct selectedSupplierProduct = (AggSupplierProduct) cmbSupplierProduct
				.getSelectedItem();
		if (selectedSupplierProduct == null) {
			return;
		}
		populateAggSupplierProductSize((Product) srfProduct.getPersistentObject(),
				(SizeDefinition) cmbSize.getSelectedItem(), selectedSupplierProduct);

		// Presets code-uniquely when the supplier product's code-uniquely value is 1; the next
		// line leaves it enabled only in that case.
		cbCodeUniquelyBySupplier
				.setSelected(selectedSupplierProduct.getCodeUniquely() == 1);
		cbCodeUniquelyBySupplier.setEnabled(cbCodeUniquelyBySupplier.isSelected());
		cbPrewashBySupplier.setSelected(selectedSupplierProduct.getPreWash() == 1);
	}

	/**
	 * Stores the chosen supplier size on the current line, even when it is null. For a non-null
	 * choice it looks up the first matching ordering terms and shows them; a null choice leaves
	 * the line's previous ordering terms in place.
	 */
	private void actionSupplierProductSize() {
		PurchaseOrderLine pol = (PurchaseOrderLine) currentObject;
		AggSupplierProductSize selectedSupplierProductSize = (AggSupplierProductSize) cmbSupplierProductSize
				.getSelectedItem();

		pol.setAggSupplierProductSize(selectedSupplierProductSize);
		if (pol.getAggSupplierProductSize() != null) {
			SelectionCriteria sc = getSelectionCriteriaForOrderingTerms(pol);
			pol.setSupplierOrderingTerms(getSupplierOrderingTerm(sc));

			populateSupplierOrderingDetails(pol);
		}
	}

	/**
	 * Stores the typed price on the current line before redisplaying it, so the amount is computed
	 * from the new price.
	 */
	private void actionSupplierPurchasePrice() {
		PurchaseOrderLine pol = (PurchaseOrderLine) currentObject;
		pol.setPurchasePrice(txtSupplierPurchasePrice.getValue());
		populateSupplierPriceDetails(pol);
	}

	/**
	 * Without ordering terms, service days fall back to the header supplier's default delivery
	 * days, or 0 with no supplier, and the other three fields show 1, matching the defaults of 1
	 * used for minimum and package in the colour check. With terms, service days and default days
	 * both show the terms' delivery days.
	 */
	private void populateSupplierOrderingDetails(PurchaseOrderLine pol) {
		if (pol.getSupplierOrderingTerms() == null) {
			sfSupplierServiceDays.setIntValue(pol.getPurchaseOrderHeader().getSupplier() != null ? pol
					.getPurchaseOrderHeader().getSupplier().getDefaultDeliveryDays()
					: 0);
			
			
			
			txtDefaultDeliveryDays.setText("1");
			txtPackageQuantity.setText("1");
			txtMinimumOrderQuantity.setText("1");
		} else {
			sfSupplierServiceDays.setIntValue(pol.getSupplierOrderingTerms().getDeliveryDays());
			txtDefaultDeliveryDays.setText(String.valueOf(pol.getSupplierOrderingTerms()
					.getDeliveryDays()));
			txtPackageQuantity.setText(String.valueOf(pol.getSupplierOrderingTerms()
					.getPackageQuantity()));
			txtMinimumOrderQuantity.setText(String.valueOf(pol.getSupplierOrderingTerms()
					.getMinOrderQuantity()));
		}
	}

	/**
	 * Rounds the line price to the header currency's decimals, then multiplies the rounded price
	 * by ordered minus cancelled: a price of 4.5 with 10 ordered and 2 cancelled gives 36.0.
	 * Without a currency both fields show 0.0 and the currency code is empty.
	 */
	private void populateSupplierPriceDetails(PurchaseOrderLine pol) {
		Currency currency = po.getCurrency();
		if (currency != null) {
			double purchasePrice = ABSUtil.round(pol.getPurchasePrice(), po.getCurrency()
					.getDecimals());
			txtSupplierPurchasePrice.setValue(purchasePrice);

			double purchaseAmount = ABSUtil.round(purchasePrice
					* (pol.getQuantityOrdered() - pol.getQuantityCancelled()), po.getCurrency()
					.getDecimals());
			txtPurchaseAmount.setValue(purchaseAmount);
		} else {
			txtSupplierPurchasePrice.setValue(0.0);
			txtPurchaseAmount.setValue(0.0);
		}
		txtCurrency.setText(currency != null ? po.getCurrency().getCode() : "");
	}

	/**
	 * Recalculates the ordered quantity from the detail lines and refreshes
	 * the quantity and price fields.
	 */
	public void recalculateOrderedQty() {
		// Pushes the detail total into the line and the quantity fields before the shared-terms
		// total is computed, because that total reads the current line's ordered quantity. With
		// status 05 or 10 and a supplier size, the first matching price terms replace the line
		// price; otherwise the existing price is kept.
		PurchaseOrderLine pol = (PurchaseOrderLine) currentObject;
		int orderedQty = calculateTotalOrderedQty();

		pol.setQuantityOrdered(orderedQty);
		sfRequestedStock.setIntValue(orderedQty);
		txtQuantityRequested.setText(String.valueOf(orderedQty));
		txtQuantityToOrder.setText(String.valueOf(orderedQty));

		int poTotalOrderQtySameOT = calculatePOTotalOrderedQtyForSameOrderingTerm();
		int minimumOrderQty = pol.getSupplierOrderingTerms() != null ? pol
				.getSupplierOrderingTerms().getMinOrderQuantity() : 1;
		int packageQty = pol.getSupplierOrderingTerms() != null ? pol
				.getSupplierOrderingTerms().getPackageQuantity() : 1;
		setTotalOrderQuantity(pol, poTotalOrderQtySameOT, minimumOrderQty, packageQty);

		// The header must carry a status, since its code is read without a null check.
		boolean isWaitingForApprovalPO = po.getStatus().getCode().equals("05");
		boolean isNewPO = po.getStatus().getCode().equals("10");
		
		// When no price terms match, the line keeps its previous price.
		if ((isWaitingForApprovalPO || isNewPO) &&  pol.getAggSupplierProductSize() != null) {
				SelectionCriteria sc = getSelectionCriteriaForPriceTerms(pol);
				pol.setSupplierPriceTerms(getSupplierPriceTerm(sc));
				if (pol.getSupplierPriceTerms() != null) {
					pol.setPurchasePrice(pol.getSupplierPriceTerms().getPurchasePrice());
				}
		}
		populateSupplierPriceDetails(pol);
	}

	/**
	 * Recalculates the cancelled quantity from the detail lines.
	 */
	public void recalculateCancelledQty() {
		// Only the line and the cancelled field are updated here; the to-be-received field, the
		// shared-terms total and the amount are not recomputed.
		PurchaseOrderLine pol = (PurchaseOrderLine) currentObject;
		int cancelledQty = calculateTotalCancelledQty();

		pol.setQuantityCancelled(cancelledQty);
		txtTotalQuantityCancelled.setText(String.valueOf(cancelledQty));
	}

	/**
	 * Starts from the current line's ordered minus cancelled and adds the open quantity of lines
	 * in the parent table that have another ID and ordering terms with the same ID, or that, like
	 * the current line, have no ordering terms. Current 10 minus 0 plus another line at 8 minus 2
	 * with the same terms gives 16.
	 */
	private int calculatePOTotalOrderedQtyForSameOrderingTerm() {
		PurchaseOrderLine currentPOL = (PurchaseOrderLine) currentObject;
		int qty = currentPOL.getQuantityOrdered() - currentPOL.getQuantityCancelled();

		JABSTablePanel poLinesTable = ((JDataEntryDialog) getParentDataEntryForm())
				.getTablePanel();
		ArrayList<PurchaseOrderLine> allPOLines = poLinesTable.getTableModel()
				.getDataArray();
		if (allPOLines != null && !allPOLines.isEmpty()) {
			for (PurchaseOrderLine pol : allPOLines) {
				// Terms are matched by ID, not by object identity, so lines loaded separately with
				// the same terms still count together.
				if ((pol.getID() != currentPOL.getID() && (pol.getSupplierOrderingTerms() != null
						&& currentPOL.getSupplierOrderingTerms() != null && pol.getSupplierOrderingTerms()
						.getID() == currentPOL.getSupplierOrderingTerms().getID()))
						|| (pol.getSupplierOrderingTerms() == null
								&& currentPOL.getSupplierOrderingTerms() == null)) {
					qty += pol.getQuantityOrdered() - pol.getQuantityCancelled();
				}
			}
		}

		return qty;
	}

	/**
	 * True only when a supplier product is selected, that product's allow-modifications value is
	 * 1, and at least one modification slot has a selection.
	 */
	private boolean isModificationOnPOL(PurchaseOrderLine pol) {
		return cmbSupplierProduct.getSelectedItem() != null
				&& ((AggSupplierProduct) cmbSupplierProduct.getSelectedItem())
						.getAllowSupplierModifications() == 1
				&& ((cmbModification1.getSelectedItem() != null
						|| cmbModification2.getSelectedItem() != null || cmbModification3
						.getSelectedItem() != null));
	}

	/**
	 * Runs the base create first, then sends all rows of the detail table model to
	 * savePurchaseOrderLineDetails; an exception from either step propagates to the caller.
	 */
	@Override
	public void create() throws Exception {
		super.create();
		ArrayList<PurchaseOrderLineDetail> allPOLines = purchaseOrderLineDetailTable.getTableModel()
				.getDataArray();
		ProxyAppServer.getInstance().getGarmentMgr().savePurchaseOrderLineDetails(allPOLines);
	}

	/**
	 * Same as create, after the base store: all detail table rows are saved, and any exception
	 * propagates to the caller.
	 */
	@Override
	public void store() throws Exception {
		super.store();
		ArrayList<PurchaseOrderLineDetail> allPOLines = purchaseOrderLineDetailTable.getTableModel()
				.getDataArray();
		ProxyAppServer.getInstance().getGarmentMgr().savePurchaseOrderLineDetails(allPOLines);
	}
}
