/*
 * Offers plants in a combo box through a two-column model of code and name. Each refresh method
 * loads every plant from the server and filters the list on the client before handing it to the
 * model. When loading fails, the error is reported and the box is emptied.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of plants: code and name.
 */
public class PlantComboBox extends JABSComboBox {

	private PlantComboModel cmbModel;

	private PlantComboBox(PlantComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every plant, or only the active ones. */
	public static PlantComboBox createComboBox(boolean onlyActive) {
		// refresh runs once here; the box is not reloaded later unless a refresh method is called
		// again.
		PlantComboBox cmb = createEmptyComboBox();
		cmb.refresh(onlyActive);
		return cmb;
	}

	/** An empty box; one of the refresh methods fills it. */
	public static PlantComboBox createEmptyComboBox() {
		return new PlantComboBox(new PlantComboModel());
	}

	/** Loads every plant, or only the active ones. */
	public void refresh(boolean onlyActive) {
		try {
			ArrayList plants = ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, Plant.class);
			if (onlyActive) {
				Iterator it = plants.iterator();
				while (it.hasNext()) {
					if (!((Plant) it.next()).isActive()) {
						it.remove();
					}
				}
			}
			cmbModel.setDataArray(plants);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads the active plants the user may choose from, without the given one (none left out with -1). */
	public void refreshForSystemUserExceptPlant(long plantID) {
		try {
			ArrayList plants = ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, Plant.class);
			Iterator it = plants.iterator();
			while (it.hasNext()) {
				Plant p = (Plant) it.next();
				// Example: plants 5 active, 6 inactive and 7 active, with plantID 5, leave only
				// plant 7.
				if (!p.isActive() || p.getID() == plantID) {
					it.remove();
				}
			}
			cmbModel.setDataArray(plants);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and name. */
	static class PlantComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Plant obj = (Plant) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// Column 0 is the code; any other column gives the name.
			return column == 0 ? obj.getCode() : obj.getName();
		}
	}
}
