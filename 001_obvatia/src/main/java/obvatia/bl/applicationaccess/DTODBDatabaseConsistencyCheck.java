/*
 * Serves as an entry in a selection list: toString returns the description, so a list that renders
 * items by toString shows the description directly.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * A database consistency check as offered for selection: its ID and description (ID 0 stands for
 * all checks).
 */
public class DTODBDatabaseConsistencyCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String description;

	public DTODBDatabaseConsistencyCheck(long id, String description) {
		this.id = id;
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}


	/**
	 * getID and setID sit beside getId and work on the same field, so both spellings read one
	 * value.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

}
