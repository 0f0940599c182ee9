/*
 * Wraps the application-server delegate's generic column look-ups as static helpers that run in
 * the caller's transaction. Each getIDByCode form becomes the same delegate call, with parallel
 * column and value arrays and the matching equality operators built by equalOperators.
 */
package obvatia.bl;

import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;

import org.springframework.stereotype.Service;

/**
 * Small look-ups by column value in any table, inside the caller's transaction.
 */
@Service
public class HelperService extends GenericService
{
	public HelperService()
	{
		super();
	}

	private static IPDApplicationServer getPD()
	{
		// Fetched from the application context on every call, because static methods cannot reach
		// an injected field.
		return Main.applicationContext.getBean(IPDApplicationServer.class);
	}

	// "=" for each value, IS NULL (13) for a null one
	private static Object[] equalOperators(int pairs, Object[] values)
	{
		// Reads only the first pairs entries of values, which must have at least that many.
		Object[] ops = new Object[pairs];
		for (int i = 0; i < pairs; i++)
			ops[i] = Integer.valueOf(values[i] == null ? 13 : 1);
		return ops;
	}

	/**
	 * resultColumn of the row of table whose whereColumn holds value.
	 */
	public static long getIDByCode(Transaction trans, String table, String whereColumn, String resultColumn, Object value) throws ServerArchipelException
	{
		// A single column and value are wrapped into one-element arrays, with one operator to
		// match.
		return getPD().getIDByCode(trans, table, resultColumn, 1, new String[] { whereColumn }, new Object[] { value }, equalOperators(1, new Object[] { value }));
	}

	/**
	 * resultColumn of the row of table matching every (column, value) pair given after it.
	 */
	public static long getIDByCode(Transaction trans, String table, String resultColumn, Object... columnValuePairs) throws ServerArchipelException
	{
		// An odd trailing element is dropped, so five arguments give two pairs; ("CODE", "A1",
		// "PLANT_ID", 7) gives columns CODE and PLANT_ID with values A1 and 7.
		int pairs = columnValuePairs.length / 2;
		String[] columns = new String[pairs];
		Object[] values = new Object[pairs];
		for (int i = 0; i < pairs; i++)
		{
			// Each even position must hold a String, or the cast throws ClassCastException.
			columns[i] = (String) columnValuePairs[2 * i];
			values[i] = columnValuePairs[2 * i + 1];
		}
		return getPD().getIDByCode(trans, table, resultColumn, pairs, columns, values, equalOperators(pairs, values));
	}

	public static long getIDByCode(Transaction trans, String table, String resultColumn, int pairs, String[] columns, Object[] values) throws ServerArchipelException
	{
		return getPD().getIDByCode(trans, table, resultColumn, pairs, columns, values, equalOperators(pairs, values));
	}

	/**
	 * The value of resultColumn of the row matching the pairs, of whatever type.
	 */
	public static Object getObjectByCode(Transaction trans, String table, String resultColumn, int pairs, String[] columns, Object[] values) throws ServerArchipelException
	{
		return getPD().getObjectByCode(trans, table, resultColumn, pairs, columns, values);
	}

	/**
	 * The first (lowest) idColumn of the rows whose column holds value.
	 */
	public static long getFirstID(Transaction trans, String table, String idColumn, String column, long value) throws ServerArchipelException
	{
		return getPD().getFirstID(trans, table, idColumn, column, Long.valueOf(value));
	}

	/**
	 * Sets the columns named in the map (to their values) in the row whose idColumn is id.
	 */
	@SuppressWarnings("rawtypes")
	public static int updateColumns(Transaction trans, String table, String idColumn, long id, HashMap columns) throws ServerArchipelException
	{
		return getPD().updateColumns(trans, table, idColumn, id, columns);
	}
}
