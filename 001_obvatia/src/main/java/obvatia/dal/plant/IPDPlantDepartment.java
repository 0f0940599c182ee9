/*
 * Declares PlantDepartment persistence with per-plant loads and two helpers that work on other
 * queries.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of PlantDepartment (table PLANTDEPARTMENT).
 */
public interface IPDPlantDepartment extends IPersistenceDelegate<PlantDepartment>
{
	public ArrayList<PlantDepartment> loadAll(Transaction trans, long plantID) throws ServerArchipelException;

	public PlantDepartment getDefaultPlantDepartment(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Neither this method nor readDataIntoObject takes a Transaction; they work on query text and
	 * on an already open ResultSet.
	 */
	public String getTableFields(String alias);

	/**
	 * Returns an int alongside the start index it receives.
	 */
	public int readDataIntoObject(ResultSet rs, PlantDepartment o, int index) throws SQLException;
}
