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

	private Object row;
	private Object position;

	public Object getRow() {
		return row;
	}

	public void setRow(Object row) {
		this.row = row;
	}

	public Object getPosition() {
		return position;
	}

	public void setPosition(Object position) {
		this.position = position;
	}

}
