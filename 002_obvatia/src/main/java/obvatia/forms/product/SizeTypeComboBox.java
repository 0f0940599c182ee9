/*
 * Shows every size type in a two-column combo box, code first and description second. The factory
 * builds an empty box around its own row model, and nothing is loaded until refresh is called.
 * Refresh fetches all size types from the product manager, sorts them on the chosen column and
 * hands the list to the model. The model answers each cell by casting the row back to a size type.
 * On any failure the error goes to the exception handler and the box is emptied, so no rows from
 * an earlier load stay visible.
 */
package obvatia.forms.product;

import obvatia.bl.product.SizeType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Combo box of the size types: code and description.
 */
public class SizeTypeComboBox extends JABSComboBox {

	private SizeTypeComboModel cmbModel;

	private SizeTypeComboBox(SizeTypeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static SizeTypeComboBox createComboBox() {
		return new SizeTypeComboBox(new SizeTypeComboModel());
	}

	/** Loads every size type, ordered on the column given (0 code, 1 description). */
	public void refresh(final int sortColumn) {
		try {
			ArrayList types = ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, SizeType.class);
			Collections.sort(types, new Comparator() {
				public int compare(Object o1, Object o2) {
					String s1 = sortColumn == 0 ? ((SizeType) o1).getCode() : ((SizeType) o1).getDescription();
					String s2 = sortColumn == 0 ? ((SizeType) o2).getCode() : ((SizeType) o2).getDescription();
					// String.valueOf turns a null code or description into the text "null", so a
					// missing value sorts among the other strings instead of throwing a
					// NullPointerException.
					return String.valueOf(s1).compareTo(String.valueOf(s2));
				}
			});
			cmbModel.setDataArray(types);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class SizeTypeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			SizeType obj = (SizeType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
