/*
 * A persistent location of a sorting station, given by a row number and a position number; both
 * are plain ints with no range checks, and nothing else is held.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingStationLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortingStationLocation() {
		super();
	}

	public LTXSortingStationLocation(long id) {
		this();
		setID(id);
	}

	private int row;
	private int position;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
