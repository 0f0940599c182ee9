/*
 * Shows machine types, supplied by the caller rather than read here, in a two-column combo box of
 * code and description. The class has no refresh, so other types need a new box.
 */
package obvatia.forms.product;

import obvatia.bl.product.MachineType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the machine types: code and description.
 */
public class MachineTypeComboBox extends JABSComboBox {

	private MachineTypeComboModel cmbModel;

	private MachineTypeComboBox(MachineTypeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding the machine types given (loaded once by the screen). */
	public static MachineTypeComboBox createComboBox(ArrayList machineTypes) {
		MachineTypeComboBox cmb = new MachineTypeComboBox(new MachineTypeComboModel());
		// A null list becomes an empty one, leaving an empty box.
		cmb.cmbModel.setDataArray(machineTypes == null ? new ArrayList() : machineTypes);
		return cmb;
	}

	/** Rows of the box: code and description. */
	static class MachineTypeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			MachineType obj = (MachineType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// Column 0 is the code; every other column gives the description.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
