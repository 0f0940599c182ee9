/*
 * Shows regions in a two-column combo box. Every region is loaded from the plant manager when the
 * box is created and again on each refresh, and each load replaces all rows.
 */
package obvatia.forms.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.Region;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of regions: code and description.
 */
public class RegionComboBox extends JABSComboBox {

	/**
	 * Kept typed so refresh can replace the rows without casting the box's model.
	 */
	private RegionComboModel cmbModel;

	private RegionComboBox(RegionComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every region. */
	public static RegionComboBox createComboBox() {
		RegionComboBox cmb = new RegionComboBox(new RegionComboModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads every region. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, Region.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load is reported through ExceptionHandler and leaves the box empty, so
			// regions from an earlier load are not still offered.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box. */
	static class RegionComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Region obj = (Region) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			if (column == 0) {
				return obj.getCode();
			}
			// Column 1 is the description in the current language; a region with no description in
			// that language yields null there.
			DescriptionObject description = obj.getDescription(ABSSettings.getCurrentLanguage());
			return description == null ? null : description.getDescription();
		}
	}
}
