/*
 * Builds a combo box over every product ranking, loaded from the product manager when the box is
 * created and again on each refresh. A failed load is reported and empties the box. Each row has
 * one column, the ranking.
 */
package obvatia.forms.product;

import obvatia.bl.product.ProductRanking;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the product rankings.
 */
public class ProductRankingComboBox extends JABSComboBox {

	private ProductRankingComboModel cmbModel;

	private ProductRankingComboBox(ProductRankingComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static ProductRankingComboBox createComboBox() {
		ProductRankingComboBox cmb = new ProductRankingComboBox(new ProductRankingComboModel());
		// The box is filled at once, so callers get a loaded box.
		cmb.refresh();
		return cmb;
	}

	/** Loads every product ranking. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, ProductRanking.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing on failure means a refresh never leaves rows from an earlier load.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: ranking. */
	static class ProductRankingComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			ProductRanking obj = (ProductRanking) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return obj.getRanking();
		}
	}
}
