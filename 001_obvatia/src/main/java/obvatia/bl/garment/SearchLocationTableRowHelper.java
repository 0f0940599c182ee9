/*
 * Turns a StockRoomLocation into one list of cell values for the search table. The column count
 * follows the constructor flag, so the table's headers must use the same flag.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.util.ITableRowHelper;

/**
 * The rows of the stock room location search: ID, stock room code, area code (only when the
 * stock room locations have areas), row code, location code, location type code, volume and the
 * number of items stocked.
 */
public class SearchLocationTableRowHelper implements ITableRowHelper {

	/**
	 * Only the value 1 adds the area column; 0 or any other value leaves it out.
	 */
	private final int useStockRoomLocationArea;

	public SearchLocationTableRowHelper(int useStockRoomLocationArea) {
		this.useStockRoomLocationArea = useStockRoomLocationArea;
	}

	/**
	 * Casts without a check, so an object of another type throws ClassCastException; a missing
	 * stock room or location type gives a null cell instead.
	 */
	public ArrayList mapObjectToRow(Object object) {
		StockRoomLocation location = (StockRoomLocation) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(location.getID()));
		row.add(location.getStockRoom() != null ? location.getStockRoom().getCode() : null);
		if (useStockRoomLocationArea == 1) {
			row.add(location.getAreaCode());
		}
		row.add(location.getRowCode());
		row.add(location.getLocationCode());
		row.add(location.getLocationType() != null ? location.getLocationType().getCode() : null);
		row.add(Long.valueOf(location.getVolume()));
		row.add(Long.valueOf(location.getNoOfItemsStocked()));
		return row;
	}
}
