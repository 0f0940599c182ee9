/*
 * Combo box of sterilizers showing code and description, filled from the ORS manager.
 * createComboBox is the only way to build one, and it loads all sterilizers at once.
 * refreshPerPlant reloads all of them, keeps only those whose business unit belongs to the given
 * plant, and loads each business unit at most once to find its plant. A failed load leaves an
 * empty list.
 */
package obvatia.forms.ors;

import java.util.ArrayList;

import obvatia.bl.ors.Sterilizer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the sterilizers: their code and description; all of them, or those of a plant.
 */
public class SterilizerComboBox extends JABSComboBox {

	private SterilizerComboBoxModel cmbModel;

	/**
	 * Private, so every instance comes from createComboBox and starts filled.
	 */
	private SterilizerComboBox(SterilizerComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static SterilizerComboBox createComboBox() {
		SterilizerComboBox cmb = new SterilizerComboBox(new SterilizerComboBoxModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the rows again. */
	public void refresh() {
		SelectionCriteria sc = new SelectionCriteria();
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, Sterilizer.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On failure the model is emptied, so rows from an earlier load do not stay on show.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/**
	 * Loads the sterilizers of the business units of the plant.
	 * @param sorted by code when true
	 */
	public void refreshPerPlant(long plantID, boolean sorted) {
		// Always starts from the full list, so an earlier per-plant filter never narrows the
		// result.
		refresh();
		ArrayList rows = new ArrayList();
		// Caches the plant per business unit ID: for example, ten sterilizers spread over two
		// units cost two loads, not ten.
		java.util.HashMap<Long, Long> plantOfBusinessUnit = new java.util.HashMap<Long, Long>();
		try {
			for (Object o : cmbModel.getDataArray()) {
				Sterilizer s = (Sterilizer) o;
				if (s.getBusinessUnit() == null) {
					continue;
				}
				Long buID = Long.valueOf(s.getBusinessUnit().getID());
				if (!plantOfBusinessUnit.containsKey(buID)) {
					// the sterilizer holds its business unit by ID only
					BusinessUnit bu = (BusinessUnit) ProxyAppServer.getInstance().getHelperMgr().genericLoad(buID.longValue(), BusinessUnit.class);
					// A unit without a plant is stored as -1, which matches only when plantID is
					// -1.
					plantOfBusinessUnit.put(buID, Long.valueOf(bu.getPlant() == null ? -1 : bu.getPlant().getID()));
				}
				if (plantOfBusinessUnit.get(buID).longValue() == plantID) {
					rows.add(s);
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		if (sorted) {
			// Codes go through String.valueOf, so a null code sorts as the text "null" instead of
			// throwing.
			rows.sort((a, b) -> String.valueOf(((Sterilizer) a).getCode()).compareTo(String.valueOf(((Sterilizer) b).getCode())));
		}
		cmbModel.setDataArray(rows);
	}

	/** Rows of the box. */
	static class SterilizerComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {String.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			Sterilizer obj = (Sterilizer) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				return obj.getDescription();
			default:
				return null;
			}
		}
	}
}
