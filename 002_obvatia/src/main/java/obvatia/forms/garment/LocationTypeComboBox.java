/*
 * Fills a combo box with the location types linked to a stock room, loaded from the stock room
 * manager through a private loader. The box starts empty, and each refresh replaces all its rows
 * through the code/description model kept in cmbModel.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.LocationType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeMLDescriptionTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of the location types of a stock room: code and description in the user's language.
 */
public class LocationTypeComboBox extends JABSComboBox {

	/**
	 * Kept as the exact type so the refresh methods can call setDataArray without casting the
	 * model.
	 */
	private ABSCodeMLDescriptionTableModel cmbModel;

	private LocationTypeComboBox(ABSCodeMLDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refreshLocationTypesPerStockRoom fills it. */
	public static LocationTypeComboBox createComboBox() {
		return new LocationTypeComboBox(new ABSCodeMLDescriptionTableModel());
	}

	/** The location types linked to the stock room; none for stock room -1. */
	public void refreshLocationTypesPerStockRoom(long stockRoomID) {
		cmbModel.setDataArray(loadLocationTypes(stockRoomID));
	}

	/** The location types linked to the stock room, except the one with the code given. */
	public void refreshLocationTypesPerStockRoom(long stockRoomID, String excludedCode) {
		// The list is a fresh one whenever the loader had nothing to load, so removing from it
		// changes nothing elsewhere.
		ArrayList locationTypes = loadLocationTypes(stockRoomID);
		for (Iterator it = locationTypes.iterator(); it.hasNext();) {
			LocationType lt = (LocationType) it.next();
			// Codes match without regard to case, so "ab" removes a type with code "AB". A type
			// without a code is never removed, and a null excludedCode removes nothing.
			if (lt.getCode() != null && lt.getCode().equalsIgnoreCase(excludedCode)) {
				it.remove();
			}
		}
		cmbModel.setDataArray(locationTypes);
	}

	private ArrayList loadLocationTypes(long stockRoomID) {
		// -1 stands for no stock room, and no server call is made for it.
		if (stockRoomID == -1) {
			return new ArrayList();
		}
		try {
			ArrayList locationTypes = ProxyAppServer.getInstance().getStockRoomMgr().getAllLocationTypesPerStockroom(stockRoomID);
			// A server failure or a null answer both give an empty list, so the box is cleared and
			// no stale rows stay.
			return locationTypes == null ? new ArrayList() : locationTypes;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return new ArrayList();
		}
	}
}
