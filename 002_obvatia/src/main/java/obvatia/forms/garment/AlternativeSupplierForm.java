/*
 * Lets the user pick another supplier for one purchase request. The inner table asks the garment
 * manager for the supplier products that match the request's product, size and stock room, and its
 * model shows one supplier product per row with the preferred flag. On OK the selected supplier
 * product is passed with the request to changePurchaseRequestSupplier, and then the purchasing
 * screen is told the process finished; Cancel instead tells it to enable its controls again. The
 * constructor needs initializeMainPanel to have run first, because res and the table are only
 * assigned there.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.product.SupplierProduct;
import obvatia.forms.ABSSelectionDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Another supplier for a purchase request (purchasing screen): the supplier products of the
 * product and size of the request (of the suppliers of its stock room) are shown, the preferred
 * supplier marked; the one chosen becomes the supplier of the request, whose quantity to order
 * is then calculated again.
 */
public class AlternativeSupplierForm extends ABSSelectionDialog {

	/**
	 * Assigned only in initializeMainPanel; the constructor, actionOk and the column headers all
	 * read it.
	 */
	private transient ABSResourceBundle res;

	private SupplierProductsTable supplierProductsTable;

	/**
	 * May be null: both OK and Cancel check it before calling back.
	 */
	private JPurchasing parent;
	private PurchaseRequest purchaseRequest;

	public AlternativeSupplierForm(Frame frame, JPurchasing parent, PurchaseRequest purchaseRequest) {
		super(frame, false, false, "");
		this.parent = parent;
		this.purchaseRequest = purchaseRequest;
		// The title is the button text plus the product code and, when a size is set, the size
		// code; product P100 with size XL gives "<text> - P100/XL", and without a product the
		// title is the button text alone.
		String title = res.getString("btnAlternativeSupplier");
		if (purchaseRequest.getProduct() != null) {
			title += " - " + purchaseRequest.getProduct().getCode()
					+ (purchaseRequest.getSizeDefinition() != null ? "/" + purchaseRequest.getSizeDefinition().getCode() : "");
		}
		setTitle(title);
		// The rows are loaded once, when the dialog opens; nothing here reloads them later.
		supplierProductsTable.populate();
		pack();
		setLocationRelativeTo(frame);
	}

	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("Purchasing_Res");
		supplierProductsTable = new SupplierProductsTable();
		// A fixed preferred size of 650 by 250, so pack in the constructor sizes the dialog around
		// the table.
		supplierProductsTable.setPreferredSize(new Dimension(650, 250));
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(supplierProductsTable, BorderLayout.CENTER);
	}

	public boolean actionOk() {
		int viewRow = supplierProductsTable.getTable().getSelectedRow();
		// With no selected row the user is warned and false is returned, and the request is not
		// touched.
		if (viewRow < 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_row"), res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// The selected view row is converted to a model row first, so the right supplier product
		// is taken even when the view order differs from the model.
		SupplierProduct supplierProduct = (SupplierProduct) supplierProductsTable.getTableModel().getObjectAt(
				supplierProductsTable.getTable().convertViewRowToModelRow(viewRow));
		try {
			ProxyAppServer.getInstance().getGarmentMgr().changePurchaseRequestSupplier(purchaseRequest, supplierProduct);
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "");
			return false;
		}
		if (parent != null) {
			parent.processFinished();
		}
		return true;
	}

	public void actionCancel() {
		super.actionCancel();
		if (parent != null) {
			parent.enableControlsWhenReturnToForm();
		}
	}

	/**
	 * The supplier products of the product and size of the request.
	 */
	private class SupplierProductsTable extends JABSTablePanel {

		SupplierProductsTable() {
			super(false, 0);
			setNoToolBar();
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// Without a request or product no query is made and the table stays empty.
			if (purchaseRequest == null || purchaseRequest.getProduct() == null) {
				return new ArrayList();
			}
			// The product is always a condition; the size and stock room conditions are added only
			// when the request has them.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("selectForProductID", 1, Long.valueOf(purchaseRequest.getProduct().getID()), 9);
			if (purchaseRequest.getSizeDefinition() != null) {
				sc.addCondition("selectForSizeDefinitionID", 1, Long.valueOf(purchaseRequest.getSizeDefinition().getID()), 9);
			}
			if (purchaseRequest.getStockRoom() != null) {
				sc.addCondition("selectForStockRoomID", 1, Long.valueOf(purchaseRequest.getStockRoom().getID()), 9);
			}
			ArrayList supplierProducts = ProxyAppServer.getInstance().getGarmentMgr().getSupplierProductsPreferedFilled(sc,
					purchaseRequest.getStockRoom(), purchaseRequest.getCustomer(), purchaseRequest.getProduct(),
					purchaseRequest.getSizeDefinition());
			// A null answer becomes an empty list, so the table never gets null.
			return supplierProducts != null ? supplierProducts : new ArrayList();
		}

		protected IABSTableModel initTableModel() {
			return new SupplierProductsTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Seven widths, one per model column in the same order: supplier, code, minimum order,
			// box quantity, delivery days, price, preferred.
			int[] widths = {180, 110, 80, 80, 70, 80, 70};
			for (int i = 0; i < widths.length; i++) {
				tcm.addColumn(new TableColumn(i, widths[i]));
			}
			return tcm;
		}

		/**
		 * No data-entry dialog: rows are only chosen here, never edited.
		 */
		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}

	/**
	 * A supplier product: the supplier, its code, the minimum order and box quantities, the
	 * delivery days, the price and whether the supplier is the preferred one.
	 */
	private class SupplierProductsTableModel extends ABSPOTableModel {

		/**
		 * Resource keys of the headers; their index order must match columnClasses and the cases
		 * in getValueAt.
		 */
		private final String[] columnKeys = {"colSupplier", "colSupplierProductCode", "colMinOrderQuantity", "colBoxQuantity",
				"colDeliveryDays", "colPurchasePrice", "colPreferredSupplier"};

		private final Class[] columnClasses = {String.class, String.class, Long.class, Long.class, Integer.class, Double.class,
				Boolean.class};

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int column) {
			return res.getString(columnKeys[column]);
		}

		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		public Object getValueAt(int row, int column) {
			SupplierProduct sp = (SupplierProduct) getObjectAt(row);
			if (sp == null) {
				return null;
			}
			switch (column) {
			case 0:
				return sp.getSupplier() != null ? sp.getSupplier().getName() : null;
			case 1:
				return sp.getSupplierProductCode();
			case 2:
				return Long.valueOf(sp.getMinOrderQty());
			case 3:
				return Long.valueOf(sp.getBoxQuantity());
			case 4:
				return Integer.valueOf(sp.getDeliveryDays());
			case 5:
				// The price cell is empty when the supplier product has no actual price.
				return sp.getActualPrice() != null ? Double.valueOf(sp.getActualPrice().getPrice()) : null;
			case 6:
				return Boolean.valueOf(sp.isPreferedSupplier());
			default:
				return null;
			}
		}
	}
}
