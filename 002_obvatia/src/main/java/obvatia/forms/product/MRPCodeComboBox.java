/*
 * Fills a combo box with MRP codes read from the product manager and shows each code. The factory
 * builds an empty box, and refresh loads it, keeping only active codes when asked. A failed load
 * is reported and leaves the box empty.
 */
package obvatia.forms.product;

import obvatia.bl.product.MRPCode;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the MRP codes.
 */
public class MRPCodeComboBox extends JABSComboBox {

	private MRPCodeComboModel cmbModel;

	private MRPCodeComboBox(MRPCodeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static MRPCodeComboBox createComboBox() {
		return new MRPCodeComboBox(new MRPCodeComboModel());
	}

	/** Loads the MRP codes, only the active ones if asked. */
	public void refresh(boolean onlyActive) {
		try {
			ArrayList codes = new ArrayList();
			// Reads every code with no criteria. A code is kept when filtering is off or the code
			// is active: of three codes with one inactive, refresh(true) shows two and
			// refresh(false) shows all three.
			for (Object o : ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, MRPCode.class)) {
				if (!onlyActive || ((MRPCode) o).isActive()) {
					codes.add(o);
				}
			}
			cmbModel.setDataArray(codes);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code. */
	static class MRPCodeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			MRPCode obj = (MRPCode) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return obj.getCode();
		}
	}
}
