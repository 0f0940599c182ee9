/*
 * Shows container types as code and description in a combo box. createComboBox builds an empty box
 * over its own table model, refreshForActive loads every container type from the application
 * server into that model, and the model hands each row's code and description to the box.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the container types: code and description.
 */
public class ContainerTypeComboBox extends JABSComboBox {

	private ContainerTypeComboModel cmbModel;

	/**
	 * Private, so a box is only made through createComboBox, which keeps cmbModel the same model
	 * the box shows.
	 */
	private ContainerTypeComboBox(ContainerTypeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/**
	 * An empty box; refreshForActive fills it.
	 */
	public static ContainerTypeComboBox createComboBox() {
		return new ContainerTypeComboBox(new ContainerTypeComboModel());
	}

	/**
	 * Fills the box with the container types in use (all of them: a container type has no
	 * inactive state). A failed load leaves the box empty.
	 */
	public void refreshForActive() {
		try {
			setModelData(ProxyAppServer.getInstance().getHelperMgr().genericGetAll(null, ContainerType.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing the rows keeps an earlier list from staying on show after a failed reload.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description of a container type. */
	static class ContainerTypeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		@Override
		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			ContainerType obj = (ContainerType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? obj.getCode() : obj.getDescription();
		}
	}
}
