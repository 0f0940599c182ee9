/*
 * Shows one supplier product size read-only, with its supplier product, its size, and the level
 * each kind of term is kept on. The three TermsTable tabs load their rows from the level chosen in
 * the matching radio group. getLevelParentID maps that level to the key of the owning object, and
 * LEVEL_PARENTS maps it to the property used in the criteria. mapObjectToScreen must select the
 * levels before the tables populate, because the tables read the selection while they load.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Shows a size of a supplier product: the supplier product and size, on which level (supplier
 * model, supplier product or size) its ordering and price terms are kept, and those terms: the
 * ordering terms, the price per piece and the volume prices (prices from an order quantity on).
 */
public class JAggSupplierProductSize extends JABSPresentationObject {

	/** The levels terms are kept on: 1 supplier model, 2 supplier product, 3 supplier product size. */
	static final String[] LEVEL_PARENTS = {null, "SUPPLIERMODEL", "AGGSUPPLIERPRODUCT", "AGGSUPPLIERPRODUCTSIZE"};

	private transient ABSResourceBundle res;
	private JABSRedisplayField txtSupplierProduct;
	private JABSRedisplayField txtSize;
	protected ABSRBBtnGroup rbOrderTermsLevel;
	protected ABSRBBtnGroup rbPriceTermsLevel;
	protected TermsTable supplierModelOrderingTermsTable;
	protected TermsTable supplierModelPiecesPerItemTable;
	protected TermsTable supplierModelVolumePricesTable;

	public JAggSupplierProductSize(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	/** Runs from the base constructor, before the field initializers of this class. */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("ModelsPerSupplier_Res");
		txtSupplierProduct = new JABSRedisplayField();
		txtSupplierProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtSize = new JABSRedisplayField();
		txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		rbOrderTermsLevel = new TermsLevelRBBtnGroup(res).createABSRBBtnGroup();
		rbPriceTermsLevel = new TermsLevelRBBtnGroup(res).createABSRBBtnGroup();
		// Both groups start disabled; enableTermsLevel switches them on depending on the mode.
		rbOrderTermsLevel.setEnabled(false);
		rbPriceTermsLevel.setEnabled(false);
		supplierModelOrderingTermsTable = new TermsTable(this, TermsTable.ORDERING_TERMS);
		supplierModelPiecesPerItemTable = new TermsTable(this, TermsTable.PIECE_PRICES);
		supplierModelVolumePricesTable = new TermsTable(this, TermsTable.VOLUME_PRICES);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		// The row number advances after each value component. The last row keeps its number
		// because nothing follows it.
		int row = 1;
		panel.addComponent(new JLabel(res.getString("lblSupplierProduct")), row, 1);
		panel.addComponent(txtSupplierProduct, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblSize")), row, 1);
		panel.addComponent(txtSize, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblOrderTermsLevel")), row, 1);
		JPanel orderLevels = new JPanel();
		// Buttons are fetched by option value 1 to 3, the values TermsLevelRBBtnGroup defines.
		for (int level = 1; level <= 3; level++) {
			orderLevels.add(rbOrderTermsLevel.getRBButton(level));
		}
		panel.addComponent(orderLevels, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblPriceTermsLevel")), row, 1);
		JPanel priceLevels = new JPanel();
		for (int level = 1; level <= 3; level++) {
			priceLevels.add(rbPriceTermsLevel.getRBButton(level));
		}
		panel.addComponent(priceLevels, row, 2);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(res.getString("tabOrderingTerms"), supplierModelOrderingTermsTable);
		tabs.addTab(res.getString("tabPiecesPerItem"), supplierModelPiecesPerItemTable);
		tabs.addTab(res.getString("tabVolumePrices"), supplierModelVolumePricesTable);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(tabs, BorderLayout.CENTER);
	}

	public PersistentObject load(long oID) throws Exception {
		return ProxyAppServer.getInstance().getProductMgr().genericLoad(oID, AggSupplierProductSize.class);
	}

	/** Shows on which levels the terms are kept; the screens using this one limit the choice here. */
	public void enableTermsLevel(int levelOrderTerms, int levelPriceTerms) {
		// The enabled state depends only on the mode: enabled in every mode except 3, whatever
		// levels are passed.
		rbOrderTermsLevel.setEnabled(getMode() != 3);
		rbPriceTermsLevel.setEnabled(getMode() != 3);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		AggSupplierProductSize size = (AggSupplierProductSize) po;
		// A null object returns early, leaving whatever was shown before.
		if (size == null) {
			return;
		}
		AggSupplierProduct product = size.getAggSupplierProduct();
		txtSupplierProduct.setText(product == null ? null : product.getCode(), product == null ? null : product.getDescription());
		txtSize.setText(size.getSize() == null ? null : size.getSize().getCode(), size.getSize() == null ? null : size.getSize().getDescription());
		// The levels are selected before the tables populate, because each table reads its group's
		// selected value to decide what to load.
		rbOrderTermsLevel.setSelectedValue(size.getOrderTermsLevel());
		rbPriceTermsLevel.setSelectedValue(size.getPriceTermsLevel());
		enableTermsLevel(size.getOrderTermsLevel(), size.getPriceTermsLevel());
		supplierModelOrderingTermsTable.populate();
		supplierModelPiecesPerItemTable.populate();
		supplierModelVolumePricesTable.populate();
	}

	/** The key of the parent the terms of the level are kept on. */
	long getLevelParentID(int level) {
		AggSupplierProductSize size = (AggSupplierProductSize) getCurrentObject();
		// -1 stands for "no parent"; TermsTable.getCollection treats any id of 0 or less as
		// nothing to load.
		if (size == null) {
			return -1;
		}
		switch (level) {
		case 1:
			// Example: level 1 with a supplier product that has no supplier model gives -1, so
			// that tab stays empty.
			return size.getAggSupplierProduct() == null || size.getAggSupplierProduct().getSupplierModel() == null ? -1
					: size.getAggSupplierProduct().getSupplierModel().getID();
		case 2:
			return size.getAggSupplierProduct() == null ? -1 : size.getAggSupplierProduct().getID();
		// Level 3 and any other value give the size's own id.
		default:
			return size.getID();
		}
	}

	/** The levels of the terms. */
	static class TermsLevelRBBtnGroup extends ABSRBBtnGroupModel {
		TermsLevelRBBtnGroup(ABSResourceBundle res) {
			// The values 1 to 3 match the indexes of LEVEL_PARENTS and the cases of
			// getLevelParentID.
			optionValues = new int[] {1, 2, 3};
			optionText = new String[] {res.getString("optLevelSupplierModel"), res.getString("optLevelSupplierProduct"),
					res.getString("optLevelSupplierProductSize")};
		}
	}

	/** The ordering terms, the piece prices or the volume prices on the level chosen for them. */
	static class TermsTable extends JABSTablePanel {

		static final int ORDERING_TERMS = 1;
		static final int PIECE_PRICES = 2;
		static final int VOLUME_PRICES = 3;

		private int kind;
		private JAggSupplierProductSize screen;

		TermsTable(JAggSupplierProductSize screen, int kind) {
			// The base constructor creates the table model through initTableModel.
			super(false, 111);
			this.screen = screen;
			this.kind = kind;
			((TermsTableModel) getTableModel()).kind = kind;
			setParentPresentationObject((JABSPresentationObjectGeneric) screen);
			setAccessLevel(1);
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// Ordering terms follow the order-terms group, and both price tabs follow the
			// price-terms group.
			int level = kind == ORDERING_TERMS ? screen.rbOrderTermsLevel.getSelectedValue() : screen.rbPriceTermsLevel.getSelectedValue();
			// Returns an empty list when no valid level is selected or the level has no parent
			// object, so nothing is queried on the server.
			if (level < 1 || level > 3 || screen.getLevelParentID(level) <= 0) {
				return new ArrayList();
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition(LEVEL_PARENTS[level], 1, Long.valueOf(screen.getLevelParentID(level)), 9);
			if (kind == ORDERING_TERMS) {
				return ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, AggSupplierOrderingTerms.class);
			}
			ArrayList terms = new ArrayList();
			// Both price tabs load the same price terms and split them by order quantity.
			for (Object o : ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, AggSupplierPriceTerms.class)) {
				Object quantity = ((AggSupplierPriceTerms) o).getOrderQuantity();
				// Example: an order quantity of 10 goes to the volume tab; 1, a null value or a
				// non-number goes to the piece-price tab.
				boolean volume = quantity instanceof Number && ((Number) quantity).doubleValue() > 1;
				if (volume == (kind == VOLUME_PRICES)) {
					terms.add(o);
				}
			}
			return terms;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}

		protected IABSTableModel initTableModel() {
			return new TermsTableModel();
		}
	}

	/** Rows: start date and the terms (delivery days, quantities) or the prices. */
	static class TermsTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ModelsPerSupplier_Res");
		/**
		 * Set by TermsTable right after the model is created; the headers depend on it.
		 */
		int kind;

		public int getColumnCount() {
			return 4;
		}

		public String getColumnName(int column) {
			if (kind == TermsTable.ORDERING_TERMS) {
				// The column must be 0 to 3; any other index fails on the array.
				return res.getString(new String[] {"colStartDate", "colDeliveryDays", "colMinOrderQuantity", "colPackageQuantity"}[column]);
			}
			return res.getString(new String[] {"colStartDate", "colDeliveryDays", "colOrderQuantity", "colPurchasePrice"}[column]);
		}

		public Object getValueAt(int row, int column) {
			Object o = getObjectAt(row);
			// Cells are chosen by the row object's class, not by kind, so a price-terms row always
			// shows price columns.
			if (o instanceof AggSupplierOrderingTerms) {
				AggSupplierOrderingTerms t = (AggSupplierOrderingTerms) o;
				switch (column) {
				case 0:
					return t.getStartDate();
				case 1:
					return Integer.valueOf(t.getDeliveryDays());
				case 2:
					return Integer.valueOf(t.getMinOrderQuantity());
				default:
					return Integer.valueOf(t.getPackageQuantity());
				}
			}
			if (o instanceof AggSupplierPriceTerms) {
				AggSupplierPriceTerms t = (AggSupplierPriceTerms) o;
				switch (column) {
				case 0:
					return t.getStartDate();
				case 1:
					return Integer.valueOf(t.getDeliveryDays());
				case 2:
					// Returned as stored, because the volume split in getCollection also accepts
					// values that are not numbers.
					return t.getOrderQuantity();
				default:
					return Double.valueOf(t.getPurchasePrice());
				}
			}
			// Rows of any other type show as empty cells.
			return null;
		}
	}
}
