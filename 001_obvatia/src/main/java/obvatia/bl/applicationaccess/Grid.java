/*
 * A grid with only the inherited persistent fields; each GridView points to one.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class Grid extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public Grid() {
		super();
	}

	public Grid(long id) {
		this();
		setID(id);
	}

}
