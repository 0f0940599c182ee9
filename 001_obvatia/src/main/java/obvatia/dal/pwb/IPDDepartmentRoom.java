/*
 * Adds to DepartmentRoom persistence one query that loads all rooms for a department ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.IPersistenceDelegate;

public interface IPDDepartmentRoom extends IPersistenceDelegate<DepartmentRoom> {

	/**
	 * Takes no Transaction, only the department ID.
	 */
	public ArrayList loadAll(long departmentID) throws ServerArchipelException;

}
