/*
 * Combo box whose ORDeliverBusinessUnitComboModel holds ORDeliverBusinessUnit links and shows the
 * business unit each one delivers to. refresh fills the model either from one loaded business unit
 * or from all links. addNotify calls the addNotify1 hook whenever the box gets its native peer,
 * which gives a screen a place to load it.
 */
package obvatia.models.plant;

import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the business units an OR business unit delivers to (ORDeliverBusinessUnit rows): code and
 * description of the business unit delivered to.
 */
public class ORDeliverBusinessUnitComboBox extends JABSComboBox {

	private ORDeliverBusinessUnitComboModel cmbModel;

	public ORDeliverBusinessUnitComboBox() {
		this(new ORDeliverBusinessUnitComboModel());
	}

	private ORDeliverBusinessUnitComboBox(ORDeliverBusinessUnitComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public ORDeliverBusinessUnitComboModel getCmbModel() {
		return cmbModel;
	}

	/**
	 * Called once the box is shown; a screen loads the box here.
	 */
	public void addNotify1() {
	}

	public void addNotify() {
		super.addNotify();
		// The hook runs after super.addNotify(), so the box is already attached when a screen
		// loads it.
		addNotify1();
	}

	/**
	 * Loads the business units the OR business unit delivers to; every delivery of every OR business
	 * unit for an ID of -1 or less.
	 */
	public void refresh(long orBusinessUnitID) {
		try {
			// Only an ID above 0 loads one business unit; 0 and negative IDs both go to loading
			// every link.
			if (orBusinessUnitID > 0) {
				BusinessUnit bu = (BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().genericLoad(orBusinessUnitID,
						BusinessUnit.class);
				// When no business unit is found for the ID, the data array is set to null.
				cmbModel.setDataArray(bu == null ? null : bu.getAllOrDeliverToBU());
			} else {
				cmbModel.setDataArray(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null,
						ORDeliverBusinessUnit.class));
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After a failure the rows are cleared, so nothing from an earlier load remains in the
			// box.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description of the business unit delivered to. */
	public static class ORDeliverBusinessUnitComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			ORDeliverBusinessUnit obu = (ORDeliverBusinessUnit) getObjectAt(row);
			// The instanceof test is also false for a null target, so a link without a business
			// unit to deliver to gives empty cells.
			if (obu == null || !(obu.getDeliverToBU() instanceof BusinessUnit)) {
				return null;
			}
			BusinessUnit bu = obu.getDeliverToBU();
			return column == 0 ? bu.getCode() : bu.getDescription();
		}
	}
}
