/*
 * Every variant ends in setModelData with a list of Route objects fetched from the delivery
 * manager, shown through RouteComboModel as number and description. The day-based variants differ
 * in which plants the server filters on, while the depot variant filters the loaded list on the
 * client. Load errors go to ExceptionHandler and leave the box empty, either through removeAllRows
 * or through an empty list from loadRoutesForDay. The model is kept in a field so the box can
 * clear and read its rows directly.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of routes: route number and description. The refresh variants load the routes of a
 * driving day (of the current plant, of a plant, of every plant, of a system user), of a customer
 * or of the route controls of a date. Every failed load clears the rows.
 */
public class RouteComboBox extends JABSComboBox {

	private RouteComboModel cmbModel;

	/**
	 * Private: boxes are made through createComboBox, which gives each one its own model.
	 */
	private RouteComboBox(RouteComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static RouteComboBox createComboBox() {
		return new RouteComboBox(new RouteComboModel());
	}

	/** The routes of the driving day in the plant of the current business unit; none without a day. */
	public void refresh(Day day) {
		// Without a day there is nothing to ask the server for, so the rows are cleared.
		if (day == null) {
			cmbModel.removeAllRows();
			return;
		}
		try {
			setModelData(ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesForDay(day.getID(),
					ABSSettings.getCurrentBusinessUnit().getPlant().getID(), (String) null));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** As refresh(day); with isPackingDay the day is the packing day of the routes. */
	public void refresh(Day day, boolean isPackingDay) {
		// loadRoutesForDay never gives null: failures and null answers both become an empty list.
		setModelData(loadRoutesForDay(day, isPackingDay));
	}

	/** As refresh(day, isPackingDay), only the routes of the depot. */
	public void refresh(Day day, long depotID, boolean isPackingDay) {
		ArrayList routes = loadRoutesForDay(day, isPackingDay);
		// Filters in place through the iterator, which allows removal while walking; e.g. depotID
		// 4 over routes with depots 4, 5 and none keeps only the first.
		for (Iterator it = routes.iterator(); it.hasNext();) {
			Route route = (Route) it.next();
			if (route.getDepot() == null || route.getDepot().getID() != depotID) {
				it.remove();
			}
		}
		setModelData(routes);
	}

	/** The routes of the driving day in every plant. */
	public void refreshAllPlants(Day day) {
		try {
			// The same call without a plant ID, so routes of every plant come back.
			setModelData(ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesForDay(day.getID(), (String) null));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** The routes of the driving day in the plant. */
	public void refreshOnDayPlant(Day day, long plantID) {
		try {
			setModelData(ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesForDay(day.getID(), plantID, (String) null));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** The routes of the driving day in the plants of the system user. */
	public void refreshOnDaySysUser(Day day, long sysUserID) {
		try {
			// Here the server filters by the system user, not by a plant.
			setModelData(ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesForDayAndSystemUser(day.getID(), sysUserID,
					(String) null));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** The routes of the customer in the plant of the current business unit. */
	public void refreshForDeliveryNote(long customerID, long dayID, long deliveryPointID, boolean isOrderByDayNo,
			java.sql.Date drivingDate) {
		// The plant is read from the current business unit at call time.
		refreshForDeliveryNote(customerID, dayID, deliveryPointID, isOrderByDayNo, drivingDate,
				ABSSettings.getCurrentBusinessUnit().getPlant().getID());
	}

	/** The routes that stop at the customer (and delivery point, if not -1) on the day, in the plant. */
	public void refreshForDeliveryNote(long customerID, long dayID, long deliveryPointID, boolean isOrderByDayNo,
			java.sql.Date drivingDate, long plantID) {
		try {
			// The driving date goes to the server as a long, through ABSUtil.fromDateToLong.
			setModelData(ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesForCustomerForDay(customerID, dayID,
					plantID, deliveryPointID, isOrderByDayNo, ABSUtil.fromDateToLong(drivingDate)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** The routes having a route control on the driving date in the plant (every plant when not above zero). */
	public void refreshForRouteControls(java.sql.Date drivingDate, long plantID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("drivingDate", 1, drivingDate, 9);
		// Zero or below adds no plant condition, so routes of every plant on that date are
		// returned.
		if (plantID > 0) {
			sc.addCondition("PLANT", 1, Long.valueOf(plantID), 9);
		}
		try {
			setModelData(ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesFromRouteControls(sc));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Selects the first route of the rows, if there is one. */
	public void setFirstRouteUsingDummy() {
		// An empty box keeps its selection as it is.
		if (getItemCount() > 0) {
			setSelectedItem(cmbModel.getObjectAt(0));
		}
	}

	private ArrayList loadRoutesForDay(Day day, boolean isPackingDay) {
		try {
			ArrayList routes = ProxyAppServer.getInstance().getDeliveryMgr().getAllRoutesForDay(day.getID(),
					ABSSettings.getCurrentBusinessUnit().getPlant().getID(), (String) null, isPackingDay);
			// A null answer from the server becomes an empty list, so the depot filter can iterate
			// over it.
			return routes == null ? new ArrayList() : routes;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return new ArrayList();
		}
	}

	/** Rows of the box: number and description of a route. */
	static class RouteComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			// Rows hold Route objects; a missing one shows nothing in either column.
			Route route = (Route) getObjectAt(row);
			if (route == null) {
				return null;
			}
			// Column 0 is the route number as text; any other column is the description.
			return column == 0 ? String.valueOf(route.getRouteNumber()) : route.getDescription();
		}
	}
}
