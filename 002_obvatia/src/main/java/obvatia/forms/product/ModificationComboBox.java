/*
 * Fills a combo box of modifications, shown by code and current-language description. The list
 * comes from one of several product-manager reads: all modifications, one group's, or a product's
 * at a place, optionally for a unique item. refreshForWorkOrder adds the work order line's own
 * modification when the place's list lacks it and signals this through its result, which a caller
 * can pass to setNeedsColoring to turn the editor orange. Every failed load is reported and leaves
 * the box empty.
 */
package obvatia.forms.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Combo box of modifications: all of them, those of a modification group, or those a product
 * offers at one of its three modification places.
 */
public class ModificationComboBox extends JABSComboBox {

	private ModificationComboModel cmbModel;

	/** Whether the modification shown is to be marked (inactive, moved from its group or not valid). */
	private boolean needsColoring;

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
			// A missing group, or one without modifications, shows an empty box.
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
		// Gives the same list as refreshFromProduct for the product and place.
		refreshFromProduct(productID, sequenceNumber);
	}

	/**
	 * Loads the modifications of the product at the place for a work order line and keeps the line's
	 * modification in the list; true when that modification is no longer one of the place's group
	 * (moved from its group).
	 */
	public boolean refreshForWorkOrder(long productID, short sequenceNumber, WorkOrderLineModification modification, int uniqueItemID) {
		refreshFromProduct(uniqueItemID, productID, sequenceNumber);
		if (modification == null) {
			return false;
		}
		// Matching is by key: if the line's modification is already offered, nothing is added and
		// false is returned.
		for (Object o : getValidLines()) {
			if (((Modification) o).getID() == modification.getID()) {
				return false;
			}
		}
		// Otherwise the line's modification is handed to refreshExtraObject and true is returned,
		// as when key 7 is not among offered keys 3 and 5.
		refreshExtraObject(modification);
		return true;
	}

	/** The modifications the box offers. */
	public ArrayList getValidLines() {
		// Returns the model's own list when present, else a new empty list, so callers never get
		// null.
		return cmbModel.getDataArray() == null ? new ArrayList() : cmbModel.getDataArray();
	}

	/** Selects the default modification of the place for a new work order line: the only one offered, if so. */
	public void setDefaultValueForWorkOrder(int sequenceNumber) {
		ArrayList lines = getValidLines();
		// With exactly one line, that line is selected; with none or several, the selection is
		// cleared, so two offered modifications leave the box empty.
		setSelectedItem(lines.size() == 1 ? lines.get(0) : null);
	}

	public void setNeedsColoring(boolean needsColoring) {
		// Takes effect only when backgroundColorForTextEditor or setColoredStandard runs next.
		this.needsColoring = needsColoring;
	}

	/** Colours the editor: orange for a marked modification, else as every box. */
	public void backgroundColorForTextEditor() {
		if (needsColoring) {
			// Colours the text editor directly; in every other case the superclass sets the
			// standard colour.
			comboBoxEditor.txtEditor.setBackground(Color.ORANGE);
		} else {
			super.backgroundColorForTextEditor();
		}
	}

	/** Brings the editor back to its colour after a change of the selection or of the mark. */
	public void setColoredStandard() {
		// Delegates so the needsColoring flag decides the colour again.
		backgroundColorForTextEditor();
	}

	/** Rows of the box: code and description. */
	static class ModificationComboModel extends POCodeMLDescriptionTableModel {

		public Object getValueAt(int row, int column) {
			Modification obj = (Modification) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			if (column == 0) {
				return obj.getCode();
			}
			// The description in the current language is preferred; without one, the plain
			// description is shown.
			DescriptionObject d = obj.getDescription(ABSSettings.getCurrentLanguage());
			return d == null ? obj.getDescription() : d.getDescription();
		}
	}
}
