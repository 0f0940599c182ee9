package obvatia.forms.product;

import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of modifications: all of them, those of a modification group, or those a product
 * offers at one of its three modification places.
 */
public class ModificationComboBox extends JABSComboBox {

	private ModificationComboModel cmbModel;

	private ModificationComboBox(ModificationComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; one of the refresh methods fills it. */
	public static ModificationComboBox createComboBox() {
		return new ModificationComboBox(new ModificationComboModel());
	}

	/** Loads every modification. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Modification.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads the modifications of the modification group. */
	public void refresh(long modificationGroupID) {
		try {
			ModificationGroup group = (ModificationGroup) ProxyAppServer.getInstance().getProductMgr().genericLoad(modificationGroupID, ModificationGroup.class);
			cmbModel.setDataArray(group == null || group.getModifications() == null ? new ArrayList() : group.getModifications());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads the active modifications of the product at the place (1 to 3). */
	public void refreshFromProduct(long productID, int sequenceNumber) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().getModificationsOfProduct(productID, sequenceNumber, false));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/**
	 * Loads the active modifications of the product at the place (1 to 3); the one the unique item
	 * carries there stays in the list even when no longer active.
	 */
	public void refreshFromProduct(long uniqueItemID, long productID, int sequenceNumber) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().getModificationsOfProduct(productID, sequenceNumber, false, uniqueItemID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads the modifications a work order line of the product may carry at the place (1 to 3). */
	public void refreshForWorkOrderLine(long productID, int sequenceNumber) {
		refreshFromProduct(productID, sequenceNumber);
	}

	/** Rows of the box: code and description. */
	static class ModificationComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Modification obj = (Modification) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? obj.getCode() : obj.getDescription(ABSSettings.getCurrentLanguage()) == null ? obj.getDescription() : obj.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
		}
	}
}
