/*
 * Lists WashingProcess objects by code and description in a combo box. The factory creates the box
 * empty; the refresh variants fill it with all processes or with those of a plant's active
 * machines, and empty it on failure. It also narrows the property-change events that outside
 * listeners hear.
 */
package obvatia.forms.product;

import java.beans.PropertyChangeListener;

import obvatia.bl.product.WashingProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of washing processes: code and description.
 */
public class WashingProcessComboBox extends JABSComboBox {

	private WashingProcessComboModel cmbModel;

	private WashingProcessComboBox(WashingProcessComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/**
	 * The screens listen to this box for a change of the washing process (the "selectedItem"
	 * property that JABSComboBox fires) and act on every event they hear, also while their fields
	 * are still being built; the look and feel's own listeners still hear of every property.
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners whose class lives in a javax.swing package keep hearing every property, and so
		// does a null argument. Every other listener is registered for "selectedItem" only.
		if (listener == null || listener.getClass().getName().startsWith("javax.swing.")) {
			super.addPropertyChangeListener(listener);
		} else {
			super.addPropertyChangeListener("selectedItem", listener);
		}
	}

	/** An empty box; one of the refresh methods (or setModelData) fills it. */
	public static WashingProcessComboBox createComboBox() {
		return new WashingProcessComboBox(new WashingProcessComboModel());
	}

	/** Loads every washing process. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, WashingProcess.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/**
	 * Loads the washing processes for a product of another merchandise type than the one of option 5;
	 * washing processes have no kind of their own, so every one is offered.
	 */
	public void refresh(byte merchandiseFilter) {
		// The filter value is ignored, so the result is the same as refresh() for any byte passed.
		refresh();
	}

	/** Loads the washing processes the active machines of the plant run. */
	public void refreshForActiveMachinesOfPlant(long plantID) {
		try {
			// The manager decides which processes belong to the plant's active machines; an
			// unknown plant ID simply gives what it returns.
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().getWashingProcessesForActiveMachinesOfPlant(plantID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class WashingProcessComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			WashingProcess obj = (WashingProcess) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? obj.getCode() : obj.getDescription();
		}
	}
}
