/*
 * Fills a two-column combo box with depots fetched from the plant manager of ProxyAppServer.
 * createComboBox gives an empty box. refresh(plantID) queries depots by plant, while refresh(day,
 * isPackingDay) queries routes of the current business unit's plant for that day and collects
 * their depots. DepotComboModel renders each row as code and description. Either refresh replaces
 * all rows, and on failure it reports the exception and leaves the box empty.
 */
package obvatia.forms.plant;

import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of depots: code and description; all of a plant, or those that routes of a day leave from.
 */
public class DepotComboBox extends JABSComboBox {

	/**
	 * The same model the superclass was built with, kept here so the refresh methods can replace
	 * its rows.
	 */
	private DepotComboModel cmbModel;

	private DepotComboBox(DepotComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; one of the refresh methods fills it. */
	public static DepotComboBox createComboBox() {
		return new DepotComboBox(new DepotComboModel());
	}

	/** Loads the depots of the plant. */
	public void refresh(long plantID) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PLANT_ID", 1, Long.valueOf(plantID), 9);
			cmbModel.setDataArray(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, Depot.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Emptied so rows from an earlier load don't stay on show after a failed one.
			cmbModel.removeAllRows();
		}
	}

	/**
	 * Loads the depots of the current plant's routes that drive (or, with isPackingDay, are packed)
	 * on the day.
	 */
	public void refresh(Day day, boolean isPackingDay) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PLANT", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);
			// The flag picks which day column of the route is matched; the day value is the same
			// either way.
			sc.addCondition(isPackingDay ? "packingday_id" : "drivingday_id", 1, Long.valueOf(day.getID()), 9);
			ArrayList routes = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, Route.class);
			ArrayList depots = new ArrayList();
			Iterator it = routes.iterator();
			while (it.hasNext()) {
				Depot depot = ((Route) it.next()).getDepot();
				// Routes without a depot are skipped, and contains (Depot equality) keeps each
				// depot once, in the order its first route came back; e.g. routes from depots A,
				// A, B give the rows A, B.
				if (depot != null && !depots.contains(depot)) {
					depots.add(depot);
				}
			}
			cmbModel.setDataArray(depots);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class DepotComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Depot obj = (Depot) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? obj.getCode() : obj.getDescription();
		}
	}
}
