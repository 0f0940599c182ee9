/*
 * Holds one location used in a sort session as a persistent record: the session, the sorting
 * station location behind it, how many items it holds, its sort string, row and position codes,
 * and a status. It has only getters and setters. The ID constructor sets just the ID, so every
 * other field keeps its default (null or 0) until the caller fills it.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortSessionLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortSessionLocation() {
		super();
	}

	public LTXSortSessionLocation(long id) {
		this();
		setID(id);
	}

	private LTXSortSession ltxSortSession;
	private LTXSortingStationLocation ltxSortingStationLocation;
	/**
	 * A plain counter that nothing in this class raises or lowers, so callers must keep it in step
	 * with the items they place.
	 */
	private int itemsInLocation;
	private String sortString;
	private String rowCode;
	private String positionCode;
	// 0 open, 1 closed by New location, 4 offloaded
	private int status;

	public LTXSortSession getLtxSortSession() {
		return ltxSortSession;
	}

	public void setLtxSortSession(LTXSortSession ltxSortSession) {
		this.ltxSortSession = ltxSortSession;
	}

	public LTXSortingStationLocation getLtxSortingStationLocation() {
		return ltxSortingStationLocation;
	}

	public void setLtxSortingStationLocation(LTXSortingStationLocation ltxSortingStationLocation) {
		this.ltxSortingStationLocation = ltxSortingStationLocation;
	}

	public int getItemsInLocation() {
		return itemsInLocation;
	}

	public void setItemsInLocation(int itemsInLocation) {
		this.itemsInLocation = itemsInLocation;
	}

	public String getSortString() {
		return sortString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any int is taken; the values listed at the field are not checked here.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

}
