/*
 * A combo box of AggSupplierProductSize rows with two text columns: size code, then supplier
 * product code. Either refresh method replaces all rows from the product manager, one for a manual
 * purchase requisition keyed by IDs, the other by the criteria of a purchase order line. A null
 * result gives an empty box, and a failure is reported and also empties it.
 */
package obvatia.forms.garment;

import obvatia.bl.product.AggSupplierProductSize;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Combo box of the sizes of a supplier product (aggregated supplier product sizes): size code and
 * supplier product code.
 */
public class AggSupplierProductSizeComboBox extends JABSComboBox {

	private AggSupplierProductSizeComboModel cmbModel;

	/**
	 * Private, so instances come only from createComboBox.
	 */
	private AggSupplierProductSizeComboBox(AggSupplierProductSizeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refresh fills it. */
	public static AggSupplierProductSizeComboBox createComboBox() {
		return new AggSupplierProductSizeComboBox(new AggSupplierProductSizeComboModel());
	}

	/** The sizes of the supplier product that are linked to the laundry product and size. */
	public void refresh(long aggSupplierProductID, long laundryProductID, long laundrySizeID) {
		try {
			List sizes = ProxyAppServer.getInstance().getProductMgr().getAggSupplierProductSizesForManualPREQ(aggSupplierProductID,
					laundryProductID, laundrySizeID);
			// The returned List is copied into a new ArrayList; null becomes an empty one.
			cmbModel.setDataArray(sizes == null ? new ArrayList() : new ArrayList(sizes));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** The supplier product sizes that meet the criteria of a purchase order line. */
	public void refreshForPurchaseOrderLine(SelectionCriteria sc) {
		try {
			ArrayList sizes = ProxyAppServer.getInstance().getProductMgr().getAggSupplierProductSizeCollectionForPurchaseOrderLine(sc);
			// Here the returned ArrayList is used as it is.
			cmbModel.setDataArray(sizes == null ? new ArrayList() : sizes);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class AggSupplierProductSizeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			AggSupplierProductSize size = (AggSupplierProductSize) getObjectAt(row);
			if (size == null) {
				return null;
			}
			switch (column) {
			case 0:
				// A missing size or supplier product shows an empty cell instead of failing.
				return size.getSize() != null ? size.getSize().getCode() : null;
			case 1:
				return size.getAggSupplierProduct() != null ? size.getAggSupplierProduct().getCode() : null;
			default:
				// Any column beyond 1 is empty.
				return null;
			}
		}
	}
}
