/*
 * Declares persistence for StandardDeliveryAmntDetails rows grouped under an sdlID. Unlike most
 * sibling delegates, these methods take a JDBC Connection or ResultSet directly, and two of them
 * throw SQLException rather than ServerArchipelException.
 */
package obvatia.dal.customer;

import java.sql.SQLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDStandardDeliveryAmntDetails extends IPersistenceDelegate<StandardDeliveryAmntDetails>
{
	// generated members
	public void createAll(Connection connection, long sdlID, ArrayList<StandardDeliveryAmntDetails> allAmountsDetails) throws SQLException;

	public ArrayList loadAll(Connection con, long sdlID) throws ServerArchipelException;

	/**
	 * Fills the object passed in from rs, starting from the int idx, and returns nothing;
	 * SQLException is passed straight to the caller.
	 */
	public void readDataIntoObject(ResultSet rs, StandardDeliveryAmntDetails obj, int idx) throws SQLException;
}
