/*
 * Wraps a StockRoomComboModel in a combo box and fills it from the stock room manager on the
 * application server. Most refresh variants build a SelectionCriteria with one condition and pass
 * it to refresh, which asks genericGetAll for StockRoom objects. The serviced-by variants go
 * through loadServicedByBU, which turns a null or failed answer into an empty list. The model is
 * kept in a field so that failure paths can empty it and getStockRoomsHighestPriority can scan its
 * rows.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.models.garment.StockRoomComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of stock rooms. The refresh variants load the stock rooms of one purpose (serviced
 * by a business unit, managed by one, of a user group, ...). Every failed load clears the rows.
 */
public class StockRoomComboBox extends JABSComboBox {

	private StockRoomComboModel cmbModel;

	/**
	 * The constructor is private: instances come from createComboBox, which supplies the model
	 * kept in cmbModel.
	 */
	private StockRoomComboBox(StockRoomComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static StockRoomComboBox createComboBox() {
		return new StockRoomComboBox(new StockRoomComboModel());
	}

	/** The stock rooms the criteria select (PDStockRoom.getCollection); every stock room when null. */
	public void refresh(SelectionCriteria sc) {
		try {
			setModelData(ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, StockRoom.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** The stock rooms managed by or servicing the current business unit. */
	public void refreshCurrentBU() {
		SelectionCriteria sc = new SelectionCriteria();
		// The business unit is read from the current settings at call time, so the list follows
		// the unit that is active when the method runs.
		sc.addCondition("MANAGEDBYBUorSERVICINGBU", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		refresh(sc);
	}

	/** The stock rooms managed by the business unit. */
	public void refreshForManagedBU(long businessUnitID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("managedBU", 1, Long.valueOf(businessUnitID), 9);
		refresh(sc);
	}

	/**
	 * The stock rooms managed by the business unit; with notLinkedToOtherIntCust, without those
	 * that are the ordering stock room of another internal customer than the one given.
	 */
	public void refreshForManagedBUInternalCust(long customerID, long businessUnitID, boolean notLinkedToOtherIntCust) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("managedBU", 1, Long.valueOf(businessUnitID), 9);
		// Without the flag only the managed-unit condition applies, and customerID is not used.
		if (notLinkedToOtherIntCust) {
			sc.addCondition("notLinkedToIntCust", 1, Long.valueOf(customerID), 9);
		}
		refresh(sc);
	}

	/** The stock rooms managed by the business units of the user group. */
	public void refreshManagedBuForUserGroup(long userGroupID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("filterOnBU", 1, Long.valueOf(userGroupID), 9);
		refresh(sc);
	}

	/** The stock rooms servicing the business unit. */
	public void refreshServicedByBU(BusinessUnit bu) {
		refreshServicedByBU(bu, false);
	}

	/** The stock rooms servicing the business unit; with serviceEmblems only those servicing emblems. */
	public void refreshServicedByBU(BusinessUnit bu, boolean serviceEmblems) {
		setModelData(loadServicedByBU(bu, serviceEmblems, false));
	}

	/** Of the stock rooms servicing the business unit only the one given, which is selected. */
	public void refreshServicedByBU(BusinessUnit bu, boolean serviceEmblems, long stockRoomID, boolean fromWorkOrder) {
		ArrayList stockRooms = loadServicedByBU(bu, serviceEmblems, fromWorkOrder);
		// Every stock room with a different ID is removed, so the box holds at most the given one.
		// If that stock room does not service the unit, the box ends up empty.
		for (Iterator it = stockRooms.iterator(); it.hasNext();) {
			if (((StockRoom) it.next()).getID() != stockRoomID) {
				it.remove();
			}
		}
		setModelData(stockRooms);
		setSelectedItemByID(stockRoomID);
	}

	/** The stock rooms servicing the business unit, as a work order offers them. */
	public void refreshServicedByBUFromWO(BusinessUnit bu) {
		setModelData(loadServicedByBU(bu, false, true));
	}

	/** The stock rooms servicing the processing business units of the customer's activities for the product. */
	public void refreshServicedByBUForCustomerProduct(long customerID, long productID) {
		try {
			setModelData(ProxyAppServer.getInstance().getStockRoomMgr().getAllStockRoomsServicedByBUForCustomerProduct(customerID,
					productID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Of the rows, the stock room with the highest priority (lowest number) for the business unit; null if none. */
	public StockRoom getStockRoomsHighestPriority() {
		StockRoom highest = null;
		ArrayList stockRooms = cmbModel.getDataArray();
		// A null data array gives null. Strict less-than keeps the first of several equal
		// priorities: with priorities 3, 1, 1, the second row is returned.
		for (int i = 0; stockRooms != null && i < stockRooms.size(); i++) {
			StockRoom sr = (StockRoom) stockRooms.get(i);
			if (highest == null || sr.getPriorityPerBu() < highest.getPriorityPerBu()) {
				highest = sr;
			}
		}
		return highest;
	}

	public StockRoom getSelectedCodeable() {
		return (StockRoom) getSelectedItem();
	}

	private ArrayList loadServicedByBU(BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) {
		try {
			ArrayList stockRooms = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockRoomsServicedByBUForCombo(bu,
					serviceEmblems, fromWorkOrder);
			// Callers always get a list, never null, so they can pass it straight to setModelData.
			return stockRooms == null ? new ArrayList() : stockRooms;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return new ArrayList();
		}
	}
}
