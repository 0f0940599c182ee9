/*
 * Edits one purchase order line in a header panel above a set of tabs. jbInit drives construction.
 * initialize loads the bundle and the module flags, then creates every field through the
 * initialize* methods, and the jbInit* methods lay those fields out. A subclass can override
 * either step. mapObjectToScreen reads the parent purchase order and the line into the fields.
 * mapScreenToObject writes the editable fields back before create or store send the line to the
 * garment manager. The received-items and work-order tables are inner classes whose populate
 * methods build criteria from the line and the order held in po.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.customer.MarketSegmentComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JABSTextArea;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Purchase order line form: the product, size and grade ordered, the quantities, the supplier's
 * ordering information, the remark, the items received and the work orders of the line.
 */
public class JPurchaseOrderLine extends JABSPresentationObject {

	/**
	 * Loaded in initialize. Every other initialize* and jbInit* method, and
	 * SupplierTypeRBBtnGroup, reads it, so initialize must run before them.
	 */
	protected ABSResourceBundle res;

	/** The purchase order the line belongs to (the parent object of the line dialog). */
	protected PurchaseOrderHeader po;
	/**
	 * Copied from the parent JPurchaseOrder each time the screen is mapped.
	 */
	protected boolean confirmMode;
	/**
	 * Read in initializeModules from the USESUPPLIERMODELS setting. It stays 0 when that read
	 * fails.
	 */
	protected int ssUseSupplierModels;
	/**
	 * Set in initializeModules from the plant's SMG module. It stays false when the module checks
	 * throw.
	 */
	protected boolean isCustomerSMG;
	/**
	 * Decides in jbInit whether the financial export tab is added. It stays false when the module
	 * checks throw.
	 */
	protected boolean moduleFININTERFACEPOS;

	protected JTabbedPane tabbedPanel;

	/* Header */
	protected JABSFaddingLabel titlePurchaseOrderInformation;
	protected JLabel lblOrderingStockroom;
	protected JABSRedisplayField txtOrderingStockroom;
	protected JLabel lblSupplier;
	protected JABSRedisplayField txtSupplier;
	protected ABSRBBtnGroup rbSupplierType;
	protected JLabel lblOrderNumber;
	protected JABSRedisplayField txtOrderNumber;
	protected JLabel lblPriority;
	protected JABSRedisplayField txtPriority;
	protected JLabel lblOrderStatus;
	protected JABSRedisplayField txtOrderStatus;
	protected JLabel lblPriorityCategory;
	protected JABSRedisplayField txtPriorityCategory;

	/* Laundry details */
	protected JABSFaddingLabel titleProduct;
	protected JLabel lblProduct;
	protected JABSProductSearchField srfProduct;
	protected JLabel lblSize;
	protected SizeDefinitionComboBox cmbSize;
	protected JLabel lblQualityGrade;
	protected QualityGradeComboBox cmbQualityGrade;
	protected JLabel lblMarketSegment;
	protected MarketSegmentComboBox cmbMarketSegment;

	/* Ordering quantities */
	protected JABSFaddingLabel titleOrderingQuantities;
	protected JLabel lblRequestedStock;
	protected JABSSpinField sfRequestedStock;
	protected JLabel lblCancelled;
	protected JABSSpinField sfCancelled;
	protected JLabel lblTotalRequested;
	protected JABSRedisplayField txtTotalRequested;
	protected JLabel lblRequestedDeliveryDate;
	protected JABSDateField dfRequestedDeliveryDate;

	/* Ordering information */
	protected JABSFaddingLabel titleOrderingInfo;
	protected JLabel lblSupplierProductCode;
	protected JABSRedisplayField txtSupplierProductCode;
	protected JLabel lblSupplierSizeCode;
	protected JABSRedisplayField txtSupplierSizeCode;
	protected JLabel lblPurchasePrice;
	protected JABSRealTextField txtPurchasePrice;
	protected JLabel lblSupplierDeliveryDays;
	protected JABSSpinField sfSupplierDeliveryDays;
	protected JABSCheckBox cbUniqueItem;
	protected JABSCheckBox cbPrewash;

	/* Remark */
	protected JABSTextArea txtRemark;

	/* Export of financial information */
	protected JLabel lblFinExpDate;
	protected JABSDateField dfFinExpDate;
	protected JLabel lblFinExpQtyOrdered;
	protected JABSNumberTextField txtFinExpQtyOrdered;
	protected JLabel lblFinExpQtyCancelled;
	protected JABSNumberTextField txtFinExpQtyCancelled;

	protected ReceivedItemsTable receivedTable;
	protected WorkOrdersForLineTable workOrdersTable;

	public JPurchaseOrderLine() {
		// Starts with a fresh PurchaseOrderLine as the current object, which create and store
		// later fill from the screen.
		this.setCurrentObject(new PurchaseOrderLine());
	}

	protected void jbInit() {
		// All fields must exist before the tabs and header panel below place them.
		initialize();

		tabbedPanel = new JTabbedPane();
		tabbedPanel.addTab(res.getString("titleLaundryDetails"), jbInitLaundryDetailsPanel());
		tabbedPanel.addTab(res.getString("titleOrderingDetails"), jbInitOrderingInfoPanel());
		tabbedPanel.addTab(res.getString("titleRemark"), jbInitRemarkPanel());
		// The export tab exists only with the module. When it is present, the tabs after it move
		// one position along.
		if (moduleFININTERFACEPOS) {
			tabbedPanel.addTab(res.getString("titleExportFinantialInfo"), jbInitExportFinancialInfo());
		}
		tabbedPanel.addTab(res.getString("tabReceptions"), receivedTable);
		tabbedPanel.addTab(res.getString("tabWork_Orders"), workOrdersTable);

		this.setLayout(new BorderLayout());
		this.add(jbInitHeaderPanel(), BorderLayout.NORTH);
		this.add(tabbedPanel, BorderLayout.CENTER);
	}

	protected ABSGridBagPanel jbInitHeaderPanel() {
		ABSGridBagPanel headerPanel = new ABSGridBagPanel();
		int line = 1;
		// Grid rows are counted in line. The post-increment on the last component of each row
		// moves the next components to a new row.
		headerPanel.addFilledComponent(titlePurchaseOrderInformation, line++, 1, 6, 1, GridBagConstraints.HORIZONTAL);
		headerPanel.addComponent(lblOrderingStockroom, line, 1);
		headerPanel.addFilledComponent(txtOrderingStockroom, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		headerPanel.addComponent(lblSupplier, line, 1);
		headerPanel.addFilledComponent(txtSupplier, line, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		// The two supplier-type radio buttons sit in columns 5 and 6 on the supplier's row.
		headerPanel.addComponent(rbSupplierType.getRBButton(0), line, 5);
		headerPanel.addFilledComponent(rbSupplierType.getRBButton(1), line++, 6, 1, 1, GridBagConstraints.HORIZONTAL);
		headerPanel.addComponent(lblOrderNumber, line, 1);
		headerPanel.addComponent(txtOrderNumber, line, 2, 3, 1);
		headerPanel.addComponent(lblPriority, line, 5);
		headerPanel.addFilledComponent(txtPriority, line++, 6, 1, 1, GridBagConstraints.HORIZONTAL);
		headerPanel.addComponent(lblOrderStatus, line, 1);
		headerPanel.addComponent(txtOrderStatus, line, 2, 3, 1);
		headerPanel.addComponent(lblPriorityCategory, line, 5);
		headerPanel.addFilledComponent(txtPriorityCategory, line++, 6, 1, 1, GridBagConstraints.HORIZONTAL);
		return headerPanel;
	}

	protected JPanel jbInitLaundryDetailsPanel() {
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		panel.addFilledComponent(titleProduct, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblProduct, line, 1);
		panel.addFilledComponent(srfProduct, line++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblSize, line, 1);
		panel.addFilledComponent(cmbSize, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblQualityGrade, line, 1);
		panel.addFilledComponent(cmbQualityGrade, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblMarketSegment, line, 1);
		panel.addFilledComponent(cmbMarketSegment, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);

		panel.addFilledComponent(titleOrderingQuantities, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblRequestedStock, line, 1);
		panel.addComponent(sfRequestedStock, line, 2);
		panel.addComponent(lblRequestedDeliveryDate, line, 3);
		panel.addComponent(dfRequestedDeliveryDate, line++, 4);
		panel.addComponent(lblCancelled, line, 1);
		panel.addComponent(sfCancelled, line++, 2);
		panel.addComponent(lblTotalRequested, line, 1);
		panel.addComponent(txtTotalRequested, line++, 2);

		// Placing the grid at BorderLayout.NORTH keeps it at its preferred height at the top of
		// the tab instead of stretching it.
		JPanel dummyPanel = new JPanel(new BorderLayout());
		dummyPanel.add(panel, BorderLayout.NORTH);
		return dummyPanel;
	}

	protected JPanel jbInitOrderingInfoPanel() {
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		panel.addFilledComponent(titleOrderingInfo, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblSupplierProductCode, line, 1);
		panel.addComponent(txtSupplierProductCode, line, 2);
		panel.addComponent(lblSupplierSizeCode, line, 3);
		panel.addComponent(txtSupplierSizeCode, line++, 4);
		panel.addComponent(lblPurchasePrice, line, 1);
		panel.addComponent(txtPurchasePrice, line, 2);
		panel.addComponent(lblSupplierDeliveryDays, line, 3);
		panel.addComponent(sfSupplierDeliveryDays, line++, 4);
		panel.addComponent(cbUniqueItem, line, 2);
		panel.addComponent(cbPrewash, line++, 4);

		JPanel dummyPanel = new JPanel(new BorderLayout());
		dummyPanel.add(panel, BorderLayout.NORTH);
		return dummyPanel;
	}

	protected JPanel jbInitRemarkPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(txtRemark), BorderLayout.CENTER);
		return panel;
	}

	protected JPanel jbInitExportFinancialInfo() {
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		panel.addComponent(lblFinExpDate, line, 1);
		panel.addComponent(dfFinExpDate, line++, 2);
		panel.addComponent(lblFinExpQtyOrdered, line, 1);
		panel.addComponent(txtFinExpQtyOrdered, line++, 2);
		panel.addComponent(lblFinExpQtyCancelled, line, 1);
		panel.addComponent(txtFinExpQtyCancelled, line++, 2);

		JPanel dummyPanel = new JPanel(new BorderLayout());
		dummyPanel.add(panel, BorderLayout.NORTH);
		return dummyPanel;
	}

	protected void initialize() {
		res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		// Order matters. The module flags must be set before jbInit tests moduleFININTERFACEPOS.
		// srfProduct and cmbSize must exist before initializeLaundryDetailsPanel attaches its
		// listener.
		initializeModules();
		initializeHeaderPanel();
		initializeOrderingQuantitiesPanel();
		initializeLaundryDetailsPanel();
		initializeSupplierProductInfoPanel();
		initializeOrderingInfoPanel();
		initializeRemarkPanel();
		initializeReceivedTablePanel();
		initializeWorkOrdersTablePanel();
	}

	protected void initializeModules() {
		try {
			// Both module checks share one try. If the first throws, both flags stay false.
			String plantCode = ABSSettings.getCurrentBusinessUnit().getPlant().getCode();
			moduleFININTERFACEPOS = ProxyAppServer.getInstance().hasModule(plantCode, "FININTERFACEPOS");
			isCustomerSMG = ProxyAppServer.getInstance().hasModule(plantCode, "SMG");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			// This read is separate so a failing setting is only logged and cannot reset the
			// module flags.
			ssUseSupplierModels = ProxyAppServer.getInstance().getIntegerSettingValue("USESUPPLIERMODELS");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Error loading system setting USESUPPLIERMODELS");
		}
	}

	protected void initializeHeaderPanel() {
		titlePurchaseOrderInformation = new JABSFaddingLabel();
		titlePurchaseOrderInformation.setText(res.getString("titleGeneralInformation"));

		lblOrderingStockroom = new JLabel(res.getString("lblOrderingStockroom"));
		txtOrderingStockroom = new JABSRedisplayField();
		txtOrderingStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblOrderingStockroom.setLabelFor(txtOrderingStockroom);

		lblSupplier = new JLabel(res.getString("lblSupplier_Text"));
		txtSupplier = new JABSRedisplayField();
		txtSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblSupplier.setLabelFor(txtSupplier);

		rbSupplierType = new SupplierTypeRBBtnGroup().createABSRBBtnGroup();
		// Disabled, because the supplier type only reflects the order's type here.
		rbSupplierType.setEnabled(false);

		lblOrderNumber = new JLabel(res.getString("lblPurchaseOrderNumber"));
		txtOrderNumber = new JABSRedisplayField();
		txtOrderNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblOrderNumber.setLabelFor(txtOrderNumber);

		lblPriority = new JLabel(res.getString("lblPriority"));
		txtPriority = new JABSRedisplayField();
		txtPriority.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblPriority.setLabelFor(txtPriority);

		lblOrderStatus = new JLabel(res.getString("lblStatus_Text"));
		txtOrderStatus = new JABSRedisplayField();
		txtOrderStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblOrderStatus.setLabelFor(txtOrderStatus);

		lblPriorityCategory = new JLabel(res.getString("lblPriorityCategory"));
		txtPriorityCategory = new JABSRedisplayField();
		txtPriorityCategory.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblPriorityCategory.setLabelFor(txtPriorityCategory);
	}

	protected void initializeOrderingQuantitiesPanel() {
		// the product, size and grade fields are made here; forms deriving from this one lay them out
		titleProduct = new JABSFaddingLabel();
		titleProduct.setText(res.getString("titleOrderedItems"));

		lblProduct = new JLabel(res.getString("colProductCode"));
		srfProduct = new JABSProductSearchField();
		// Product, size and grade are marked not null. validateObject enforces the same three
		// fields.
		srfProduct.setNotNull(true);
		lblProduct.setLabelFor(srfProduct);

		lblSize = new JLabel(res.getString("colSize"));
		cmbSize = SizeDefinitionComboBox.createComboBox();
		cmbSize.setNotNull(true);
		lblSize.setLabelFor(cmbSize);

		lblQualityGrade = new JLabel(res.getString("colQualityGrade"));
		cmbQualityGrade = QualityGradeComboBox.createComboBox();
		cmbQualityGrade.setNotNull(true);
		lblQualityGrade.setLabelFor(cmbQualityGrade);

		lblMarketSegment = new JLabel(res.getString("lblMarketSegment"));
		// The combo starts empty and is filled with all market segments. On failure the error is
		// reported and the combo stays empty.
		cmbMarketSegment = MarketSegmentComboBox.createEmptyComboBox();
		try {
			cmbMarketSegment.setModelData(ProxyAppServer.getInstance().getCustomerMgr()
					.genericGetAll(new SelectionCriteria(), MarketSegment.class));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		lblMarketSegment.setLabelFor(cmbMarketSegment);

		titleOrderingQuantities = new JABSFaddingLabel();
		titleOrderingQuantities.setText(res.getString("titleQuantities"));

		lblRequestedStock = new JLabel(res.getString("colQtyOrdered"));
		sfRequestedStock = new JABSSpinField();
		sfRequestedStock.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// Ordered and cancelled both range from 0 to 999999, so the shown total can range from
		// -999999 to 999999.
		sfRequestedStock.setMinMaxValues(0, 999999);
		// Every change of the ordered or cancelled quantity recomputes the total shown.
		sfRequestedStock.addChangeListener(e -> recalculateTotalRequested());
		lblRequestedStock.setLabelFor(sfRequestedStock);

		lblCancelled = new JLabel(res.getString("colQtyCancelled"));
		sfCancelled = new JABSSpinField();
		sfCancelled.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		sfCancelled.setMinMaxValues(0, 999999);
		sfCancelled.addChangeListener(e -> recalculateTotalRequested());
		lblCancelled.setLabelFor(sfCancelled);

		lblTotalRequested = new JLabel(res.getString("lblQuantityToOrder"));
		txtTotalRequested = new JABSRedisplayField();
		txtTotalRequested.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtTotalRequested.setHorizontalAlignment(SwingConstants.RIGHT);
		lblTotalRequested.setLabelFor(txtTotalRequested);

		lblRequestedDeliveryDate = new JLabel(res.getString("lblRequestedDeliveryDate"));
		dfRequestedDeliveryDate = new JABSDateField();
		lblRequestedDeliveryDate.setLabelFor(dfRequestedDeliveryDate);
	}

	protected void initializeLaundryDetailsPanel() {
		// Choosing a product reloads the size list, and clearing the product clears the size.
		srfProduct.addActionListener(e -> refreshSizeForProductSelected((Product) srfProduct.getPersistentObject()));
	}

	protected void initializeSupplierProductInfoPanel() {
		titleOrderingInfo = new JABSFaddingLabel();
		titleOrderingInfo.setText(res.getString("titleSupplierProductInformation"));

		lblSupplierProductCode = new JLabel(res.getString("colSupplierProductCode"));
		txtSupplierProductCode = new JABSRedisplayField();
		txtSupplierProductCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblSupplierSizeCode = new JLabel(res.getString("colSupplierSizeCode"));
		txtSupplierSizeCode = new JABSRedisplayField();
		txtSupplierSizeCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	}

	protected void initializeOrderingInfoPanel() {
		lblPurchasePrice = new JLabel(res.getString("lblPurchasePrice"));
		txtPurchasePrice = new JABSRealTextField();
		txtPurchasePrice.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblPurchasePrice.setLabelFor(txtPurchasePrice);

		lblSupplierDeliveryDays = new JLabel(res.getString("lblSupplierServiceDays"));
		sfSupplierDeliveryDays = new JABSSpinField();
		sfSupplierDeliveryDays.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// Delivery days are limited to 0 through 999.
		sfSupplierDeliveryDays.setMinMaxValues(0, 999);
		lblSupplierDeliveryDays.setLabelFor(sfSupplierDeliveryDays);

		cbUniqueItem = new JABSCheckBox();
		cbUniqueItem.setText(res.getString("colUniqueItem"));
		cbPrewash = new JABSCheckBox();
		cbPrewash.setText(res.getString("colPrewashBySupplier"));
	}

	protected void initializeRemarkPanel() {
		txtRemark = new JABSTextArea();
		txtRemark.setLineWrap(true);
		txtRemark.setWrapStyleWord(true);

		lblFinExpDate = new JLabel(res.getString("lblExportDateToFinanceSystem"));
		dfFinExpDate = new JABSDateField();
		// The financial export fields are disabled and mapScreenToObject never reads them, so they
		// are only displayed.
		dfFinExpDate.setEnabled(false);
		lblFinExpQtyOrdered = new JLabel(res.getString("colQtyOrdered"));
		txtFinExpQtyOrdered = new JABSNumberTextField();
		txtFinExpQtyOrdered.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtFinExpQtyOrdered.setEnabled(false);
		lblFinExpQtyCancelled = new JLabel(res.getString("colQtyCancelled"));
		txtFinExpQtyCancelled = new JABSNumberTextField();
		txtFinExpQtyCancelled.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtFinExpQtyCancelled.setEnabled(false);
	}

	protected void initializeReceivedTablePanel() {
		receivedTable = new ReceivedItemsTable();
	}

	protected void initializeWorkOrdersTablePanel() {
		workOrdersTable = new WorkOrdersForLineTable();
	}

	/** Reloads the sizes of the chosen product. */
	protected void refreshSizeForProductSelected(Product product) {
		if (product != null) {
			cmbSize.refreshWithoutStar(product.getID());
		} else {
			cmbSize.clearField();
		}
	}

	private void recalculateTotalRequested() {
		// Example: ordered 10 and cancelled 3 shows 7. Cancelled above ordered shows a negative
		// number, which validateObject rejects.
		txtTotalRequested.setText(String.valueOf(sfRequestedStock.getIntValue() - sfCancelled.getIntValue()));
	}

	@Override
	protected void mapObjectToScreen(PersistentObject obj) {
		// The parent order is read again on each mapping. The inner tables build their criteria
		// from po, so they must be populated after this assignment.
		po = (PurchaseOrderHeader) getParentObject();
		if (getParentPresentationObject() instanceof JPurchaseOrder) {
			confirmMode = ((JPurchaseOrder) getParentPresentationObject()).confirmMode;
		}
		PurchaseOrderLine pol = (PurchaseOrderLine) obj;
		// Without an order or a line nothing is mapped, and the fields keep their previous values.
		if (po == null || pol == null) {
			return;
		}

		if (po.getStockRoom() != null) {
			// Without a stock room this field keeps its previous text. The supplier below is
			// cleared instead.
			txtOrderingStockroom.setText(po.getStockRoom().getCode(), po.getStockRoom().getName());
		}
		if (po.getSupplier() != null) {
			// The supplier number and name are passed as two parts to the redisplay field.
			txtSupplier.setText(String.valueOf(po.getSupplier().getSupplierNumber()), po.getSupplier().getName());
		} else {
			txtSupplier.setText("");
		}
		// The order type is used as the button index, so only 0 and 1, the two options of
		// SupplierTypeRBBtnGroup, select a button.
		rbSupplierType.getRBButton(po.getPurchaseorderType()).setSelected(true);
		txtOrderNumber.setText(String.valueOf(po.getPurchaseOrderNumber()));
		// Shows the priority object's code, or the numeric priority when no priority object is
		// set.
		txtPriority.setText(po.getOrderPriority() != null ? po.getOrderPriority().getCode() : String.valueOf(po.getPriority()));
		txtOrderStatus.setText(po.getStatus() != null ? po.getStatus().getCode() : "");
		// A split value of 0 or less shows as empty text.
		txtPriorityCategory.setText(po.getPoSplitAdditionalInfo() > 0 ? String.valueOf(po.getPoSplitAdditionalInfo()) : "");

		srfProduct.setPersistentObject(pol.getProduct());
		// Sizes are loaded for the line's product before the size is selected, so the line's size
		// can be found in the list.
		if (pol.getProduct() != null) {
			cmbSize.refreshWithoutStar(pol.getProduct().getID());
		}
		cmbSize.setSelectedItem(pol.getSizeDefinition());
		cmbQualityGrade.setSelectedItem(pol.getQualityGrade());
		cmbMarketSegment.setSelectedItem(pol.getMarketSegment());

		sfRequestedStock.setIntValue(pol.getQuantityOrdered());
		sfCancelled.setIntValue(pol.getQuantityCancelled());
		// Recomputed here so the total matches the loaded quantities whether or not the setters
		// above fired the change listeners.
		recalculateTotalRequested();
		// The requested delivery date comes from the order, not the line, and is disabled below.
		dfRequestedDeliveryDate.setDate(po.getRequestedDate());

		txtSupplierProductCode.setText(pol.getSupplierProductCode() != null ? pol.getSupplierProductCode() : "");
		txtSupplierSizeCode.setText(pol.getSupplierSizeCode() != null ? pol.getSupplierSizeCode() : "");
		txtPurchasePrice.setValue(pol.getPurchasePrice());
		sfSupplierDeliveryDays.setIntValue(pol.getSupplierDeliveryDays());
		cbUniqueItem.setSelected(pol.isUniqueitem());
		// Prewash is stored as an int. A value of 1 ticks the box and any other value leaves it
		// clear. mapScreenToObject writes back 1 or 0.
		cbPrewash.setSelected(pol.getPrewashBySupplier() == 1);

		txtRemark.setText(pol.getRemark() != null ? pol.getRemark() : "");
		dfFinExpDate.setDate(pol.getFinExpDate());
		txtFinExpQtyOrdered.setValue(pol.getFinExpQtyOrdered());
		txtFinExpQtyCancelled.setValue(pol.getFinExpQtyCancelled());

		// Only a line with an ID above 0 is queried for receptions and work orders. Otherwise both
		// tables are emptied.
		if (pol.getID() > 0) {
			receivedTable.populate(pol);
			workOrdersTable.populate(pol);
		} else {
			receivedTable.clearTable();
			workOrdersTable.clearTable();
		}

		// Access level 1 disables product, size, grade and price. A mode of 2 also disables
		// product, size and grade. The requested delivery date is always disabled.
		boolean notReadOnly = getAccessLevel() != 1;
		srfProduct.setEnabled(notReadOnly && getMode() != 2);
		cmbSize.setEnabled(notReadOnly && getMode() != 2);
		cmbQualityGrade.setEnabled(notReadOnly && getMode() != 2);
		dfRequestedDeliveryDate.setEnabled(false);
		txtPurchasePrice.setEnabled(notReadOnly);
	}

	@Override
	protected void mapScreenToObject(PersistentObject obj) {
		PurchaseOrderLine pol = (PurchaseOrderLine) obj;
		// The line is linked to the current parent order on every write, so a new line is saved
		// under that order.
		po = (PurchaseOrderHeader) getParentObject();
		pol.setPurchaseOrderHeader(po);
		// Supplier product and size codes, the delivery date and the financial export values are
		// not written back here.
		pol.setProduct((Product) srfProduct.getPersistentObject());
		pol.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
		pol.setQualityGrade((QualityGrade) cmbQualityGrade.getSelectedItem());
		pol.setMarketSegment((MarketSegment) cmbMarketSegment.getSelectedItem());
		pol.setQuantityOrdered(sfRequestedStock.getIntValue());
		pol.setQuantityCancelled(sfCancelled.getIntValue());
		pol.setPurchasePrice(txtPurchasePrice.getValue());
		pol.setSupplierDeliveryDays(sfSupplierDeliveryDays.getIntValue());
		pol.setUniqueitem(cbUniqueItem.isSelected());
		pol.setPrewashBySupplier(cbPrewash.isSelected() ? 1 : 0);
		pol.setRemark(txtRemark.getText());
	}

	@Override
	protected boolean validateObject() {
		// This check runs before the quantity rule. Each failure shows its own message and returns
		// false.
		if (srfProduct.getPersistentObject() == null || cmbSize.getSelectedItem() == null
				|| cmbQualityGrade.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgCannotSaveRecord"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Equal quantities pass and give a total of 0.
		if (sfCancelled.getIntValue() > sfRequestedStock.getIntValue()) {
			JOptionPane.showMessageDialog(this, res.getString("msgErrorQtyCancelled"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public void create() throws Exception {
		// create and store differ only in the manager call. Both first copy the screen into the
		// current object, and any exception goes to the caller.
		PurchaseOrderLine pol = (PurchaseOrderLine) getCurrentObject();
		mapScreenToObject(pol);
		ProxyAppServer.getInstance().getGarmentMgr().genericCreate(pol);
	}

	@Override
	public void store() throws Exception {
		PurchaseOrderLine pol = (PurchaseOrderLine) getCurrentObject();
		mapScreenToObject(pol);
		ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(pol);
	}

	private class SupplierTypeRBBtnGroup extends ABSRBBtnGroupModel {
		/** Option values 0 (external) and 1 (internal), the purchase order types. */
		SupplierTypeRBBtnGroup() {
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 0;
			// Reads the outer form's res, so this model must be built after initialize has loaded
			// it.
			optionText[0] = JPurchaseOrderLine.this.res.getString("rbExternalSupplier");
			optionValues[1] = 1;
			optionText[1] = JPurchaseOrderLine.this.res.getString("rbInternalSupplier");
		}
	}

	/**
	 * The items received into stock for the line: the receive history of the order's number,
	 * ordering stock room, product and size.
	 */
	protected class ReceivedItemsTable extends JABSTablePanel {

		public ReceivedItemsTable() {
			super(false, 0);
		}

		/**
		 * Reads the outer po, so it gives correct criteria only after mapObjectToScreen has set
		 * po. The stock room condition is left out when the order has none.
		 */
		public void populate(PurchaseOrderLine pol) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("purchaseordernumber", 1, Long.valueOf(po.getPurchaseOrderNumber()), 9);
			if (po.getStockRoom() != null) {
				sc.addCondition("stockRoom", 1, Long.valueOf(po.getStockRoom().getID()), 9);
			}
			sc.addCondition("product", 1, Long.valueOf(pol.getProduct().getID()), 9);
			sc.addCondition("sizeDefinition", 1, Long.valueOf(pol.getSizeDefinition().getID()), 9);
			populate(sc);
		}

		@Override
		public Collection getCollection(SelectionCriteria sc) throws Exception {
			// Rows are the receive history records returned by the stock room manager for the
			// criteria.
			return ProxyAppServer.getInstance().getStockRoomMgr().getAllReceiveInStockHistorys(sc);
		}

		@Override
		protected IABSTableModel initTableModel() {
			return new ABSDefaultTableModel() {
				{
					ABSResourceBundle r = ABSResourceBundle.getBundle("PurchaseOrder_Res");
					// The row values from mapObjectToRow follow this column order: ID, receive
					// date, quantity, grade code, primary id.
					addColumn("COLUMN_0", "ID", Long.class, false, "id");
					addColumn("COLUMN_1", r.getString("colLastReceiveDate"), Timestamp.class, true, null);
					addColumn("COLUMN_2", r.getString("Quantity_Received"), Long.class, true, null);
					addColumn("COLUMN_3", r.getString("colQualityGrade"), String.class, true, null);
					addColumn("COLUMN_4", r.getString("Remark"), String.class, true, null);
				}

				@Override
				protected ArrayList mapObjectToRow(Object obj) {
					ReceiveInStockHistory rsh = (ReceiveInStockHistory) obj;
					ArrayList row = new ArrayList();
					row.add(Long.valueOf(rsh.getID()));
					row.add(rsh.getReceiveDate());
					row.add(Long.valueOf(rsh.getQuantity()));
					row.add(rsh.getQualityGrade() != null ? rsh.getQualityGrade().getCode() : "");
					// The last column shows the history's primary id, or empty text when it is
					// null.
					row.add(rsh.getPrimaryId() != null ? rsh.getPrimaryId() : "");
					return row;
				}
			};
		}

		@Override
		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// Returning null means no data entry dialog is created for these rows.
			return null;
		}
	}

	/** The work orders that the line supplies. */
	protected class WorkOrdersForLineTable extends JABSTablePanel {

		public WorkOrdersForLineTable() {
			super(false, 0);
		}

		public void populate(PurchaseOrderLine pol) {
			SelectionCriteria sc = new SelectionCriteria();
			// Filters on the line's ID. mapObjectToScreen calls this only for lines with an ID
			// above 0.
			sc.addCondition("purchaseOrderLine", 1, Long.valueOf(pol.getID()), 9);
			populate(sc);
		}

		@Override
		public Collection getCollection(SelectionCriteria sc) throws Exception {
			// Rows are the work orders returned by the garment manager for the criteria.
			return ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrders(sc);
		}

		@Override
		protected IABSTableModel initTableModel() {
			return new ABSDefaultTableModel() {
				{
					ABSResourceBundle r = ABSResourceBundle.getBundle("PurchaseOrder_Res");
					addColumn("COLUMN_0", "ID", Long.class, false, "id");
					addColumn("COLUMN_1", r.getString("Order_number"), Long.class, true, null);
					addColumn("COLUMN_2", r.getString("colCustomer"), String.class, true, null);
					addColumn("COLUMN_3", r.getString("Status"), String.class, true, null);
				}

				@Override
				protected ArrayList mapObjectToRow(Object obj) {
					WorkOrder wo = (WorkOrder) obj;
					ArrayList row = new ArrayList();
					row.add(Long.valueOf(wo.getID()));
					row.add(Long.valueOf(wo.getWorkOrderNumber()));
					// The customer name and status code fall back to empty text when missing.
					row.add(wo.getCustomer() != null ? wo.getCustomer().getName() : "");
					row.add(wo.getStatus() != null ? wo.getStatus().getCode() : "");
					return row;
				}
			};
		}

		@Override
		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}
}
