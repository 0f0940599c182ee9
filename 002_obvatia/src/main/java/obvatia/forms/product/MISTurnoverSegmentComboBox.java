/*
 * Combo box that shows MIS turnover segments by code. The constructor is private, and
 * createEmptyComboBox returns a box with no rows; the rows have to be supplied afterwards.
 */
package obvatia.forms.product;

import obvatia.bl.product.MISTurnoverSegment;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box of the MIS turnover segments: code.
 */
public class MISTurnoverSegmentComboBox extends JABSComboBox {

	/**
	 * Kept so that the box holds on to its own model.
	 */
	private MISTurnoverSegmentComboModel cmbModel;

	private MISTurnoverSegmentComboBox(MISTurnoverSegmentComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; setModelData fills it. */
	public static MISTurnoverSegmentComboBox createEmptyComboBox() {
		return new MISTurnoverSegmentComboBox(new MISTurnoverSegmentComboModel());
	}

	/** Rows of the box: code. */
	static class MISTurnoverSegmentComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			MISTurnoverSegment obj = (MISTurnoverSegment) getObjectAt(row);
			// The box has one column, so the code is returned whatever column is asked for, and an
			// empty row shows as null.
			return obj == null ? null : obj.getCode();
		}
	}
}
