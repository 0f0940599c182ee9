package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient 
{
	@Override
	public void store(Connection conn, PreparedStatement stmt, Client po, long sysUserID) throws Exception 
	{
		// The shared CLIENT row is written first and any exception from it propagates; failures in
		// the subtype row below are passed to ExceptionHandlerServer instead.
		this.createOrStore(conn, stmt, po, sysUserID, false);
		
		PreparedStatement stmt1 = null;
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		try 
		{
			// Both checks run independently, so an object that is both a resident and a private
			// person would update both subtype tables, each with its own statement; the first
			// statement would then not be closed in finally because stmt1 is overwritten.
			if (po instanceof ClientResident)
			{
				stmt1 = conn.prepareStatement(PDClient.getSQLUpdateResident());
				this.createOrStoreResident(conn, stmt1, po, sysUserID, false);		
			}
			if (po instanceof ClientPrivatePerson)
			{
				stmt1 = conn.prepareStatement(PDClient.getSQLUpdatePrivatePerson());
				this.createOrStorePrivatePerson(conn, stmt1, po, sysUserID, false);		
			}			
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
			return;
		} 
		finally 
		{
			if (stmt1 != null) stmt1.close();
		}
	}
	
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		
		// Note that pointing to a specific parameter in a prepared statement can be done 
		// specifying a number, here the integer 'index' is used as the parameter number.
		// Every time this parameter is used to set a value, its value has to be incremented
		// to set the exact location of the parameter in the statement.
		int index = 1;
		
		Client client = (Client) po;
		
		if (createOperation)
		{
			try
			{
				// Any failure to obtain the next ID is replaced by a generic message, so the
				// underlying cause is not kept in the thrown exception.
				id = this.getTableNextID(conn, "CLIENT");
			}
			catch (Exception ex)
			{
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			client.setID(id);					
			// On create the new ID is bound as parameter 1, so every later parameter sits one
			// position further than in the update statement; the two SQL texts must keep the same
			// column order apart from this leading ID.
			stmt.setLong(index++, client.getID());
		}

		// The timestamp is set on the object before binding, so the subtype writes that follow
		// read this same value through getTimestamp().
		client.setTimestamp(new Timestamp(System.currentTimeMillis()));

		stmt.setLong(index++, client.getCustomer().getID());
		stmt.setLong(index++, client.getClientNumber());
		stmt.setString(index++, client.getLegacyCode());
		stmt.setString(index++, client.getName());
		stmt.setString(index++, client.getSearchName());
		stmt.setString(index++, client.getFirstName());
		stmt.setByte(index++, client.getGender());
		stmt.setString(index++, client.getEmail());
		stmt.setString(index++, client.getPhoneNumber());
		stmt.setString(index++, client.getMobilePhoneNumber());
		if (client.getFlag() == null)
		{
			// The null and non-null branches both bind at the same position and the increment
			// happens once below, so the parameter count stays identical whichever branch runs.
			stmt.setNull(index, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index, client.getFlag().getID());
		}
		index++;
		stmt.setDate(index++, client.getFlagStartDate());
		stmt.setDate(index++, client.getDateActive());
		stmt.setDate(index++, client.getDateInactive());
		stmt.setString(index++, client.getRemark());
		stmt.setInt(index++, client.getClientType());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, client.getTimestamp());
        stmt.setInt(index++, client.getPresortNumber());
        stmt.setString(index++, client.getShortCountCode());
        stmt.setString(index++, client.getPublicServiceNumber());

        stmt.setInt(index++, client.getBudgetClient());
        stmt.setInt(index++, client.getAllowOneTimeCharge());
        stmt.setInt(index++, client.getOneTimeCharge());
        
        stmt.setString(index++, client.getAdminNumber());

        // On update the client ID is the last parameter, matching a trailing WHERE clause; it is
        // bound only when no ID was bound first.
        if (!createOperation) 
		{
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no rows means the client no longer exists under this ID; this is
		// reported as NO_DATA_FOUND instead of silently succeeding. Inserts are not checked
		// because a failed insert throws on its own.
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Returns 0 for updates, since an ID is only generated when creating.
		return id;
	}

	private long createOrStoreResident(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		// Note that pointing to a specific parameter in a prepared statement can be done 
		// specifying a number, here the integer 'index' is used as the parameter number.
		// Every time this parameter is used to set a value, its value has to be incremented
		// to set the exact location of the parameter in the statement.
		int index = 1;
		
		ClientResident clientresident = (ClientResident) po;

		if (createOperation)
		{
			// Parameter 1 is the ID already assigned to the client by createOrStore, so the
			// subtype row shares the CLIENT primary key.
			stmt.setLong(1, clientresident.getID());					
			index++;
		}
		
		stmt.setString(index++, clientresident.getLabelName());
		stmt.setDate(index++, clientresident.getBirthDate());
		stmt.setDate(index++, clientresident.getDeceseadDate());
		// getDepartmentRoom() must not be null here, unlike the client category just below, which
		// is bound as SQL NULL when absent.
		stmt.setLong(index++, clientresident.getDepartmentRoom().getID());
		if (clientresident.getClientCategory() == null)
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, clientresident.getClientCategory().getID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, clientresident.getTimestamp());
		
		// The participant flag is stored as the character Y or N, not as a boolean column.
		if (clientresident.isLaundryServicesParticipant())
		{
			stmt.setString(index++, "Y");
		}
		else
		{
			stmt.setString(index++, "N");
		}
		
		stmt.setInt(index++, clientresident.getNumberOfLocations());
		if (!createOperation) 
		{
				stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return clientresident.getID();
	}
	
	private long createOrStorePrivatePerson(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		// Note that pointing to a specific parameter in a prepared statement can be done 
		// specifying a number, here the integer 'index' is used as the parameter number.
		// Every time this parameter is used to set a value, its value has to be incremented
		// to set the exact location of the parameter in the statement.
		int index = 1;
		
		ClientPrivatePerson clientprivateperson = (ClientPrivatePerson) po;

		if (createOperation)
		{
			stmt.setLong(1, clientprivateperson.getID());					
			index++;
		}
		// The distribution point is required; only the delivery point may be absent and is then
		// bound as SQL NULL.
		stmt.setLong(index++, clientprivateperson.getDistributionPoint().getID());
		if (clientprivateperson.getDeliveryPoint() != null)
		{
			stmt.setLong(index++, clientprivateperson.getDeliveryPoint().getID());
		}
		else
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, clientprivateperson.getTimestamp());
		if (!createOperation) 
		{
				stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return clientprivateperson.getID();
	}	
	
	
	@Override
	public PersistentObject getMinClient(long customer_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.getMinMaxClient(trans, true, customer_id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	@Override
	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.getMinMaxClient(trans, false, customer_id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Finds the client holding the lowest or highest client number, optionally restricted to one
	 * customer. A customerID of -1 means all customers.
	 */
	public Client getMinMaxClient(Transaction trans, boolean min, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		
		try 
		{
			// Make the select
	        String sqlStatement = "select CLIENT.CLIENT_ID from CLIENT where CLIENTNUMBER = ";
	        String sqlAddit = "";
	        if (min)
	        	sqlAddit = "select min(CLIENT.CLIENTNUMBER) ";
	        else
	        	sqlAddit = "select max(CLIENT.CLIENTNUMBER) ";
			String sqlWhere2 = "";
	        String sqlTables = "from CLIENT ";
			String sqlWhere = null;
			
			// Parameters
			if (customerID!=-1) 
			{
			
				sqlWhere = "where ";
				sqlWhere = sqlWhere.concat(" CLIENT.CUSTOMER_ID = ? ");
				// The customer filter appears twice, once inside the min/max subquery and once on
				// the outer query, so two parameters are bound with the same value below. Without
				// the outer filter, a client number shared across customers could match a client
				// of another customer.
				sqlWhere2 = sqlWhere2.concat(" and CUSTOMER_ID = ? ");
			}

			if (sqlWhere != null)
				sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + sqlWhere + ")" + sqlWhere2;
			else
				sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + ")";
			
			stmt = con.prepareStatement(sqlStatement);

			if (customerID!=-1) 
			{
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, customerID);
			}
			int i = 1;
			rs = stmt.executeQuery();

			// Extract row(s) retrieved
			if (!rs.next())
			{
				throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
			}
			
			long id = rs.getLong(1);
			Client client = this.getClientByID(trans, id);

			return client;
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the client number of another client of the same customer that already uses this
	 * short count code, or -1 when none exists. The current client is excluded by ID so that
	 * saving a client does not conflict with itself.
	 */
	@Override
	public long getClientSameShortCountCode(Transaction trans, long customerID, long clientID, String shortCountCode) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			// Make the select
	        String sqlStatement = "select cl.clientnumber\n" + 
	        		              "from client cl\n" + 
	        		              "where cl.client_id <> ? \n" + 
	        		              "and cl.customer_id =  ? \n" + 
	        		              "and cl.shortcountcode = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, clientID);
			stmt.setLong(index++, customerID);
			stmt.setString(index++, shortCountCode);
			
			rs = stmt.executeQuery();

			// Extract row(s) retrieved
			if (!rs.next())
			{
				// Only the first matching row is read; if several clients share the code, which
				// one is returned depends on the database's row order.
				return -1;
			}
			
			return rs.getLong(1);
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public long getMaxClientNumber(Transaction trans, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			// Make the select
	        String sqlStatement = "select max(clientnumber) from client where customer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();

			// Extract row(s) retrieved
			rs.next();
			
			return rs.getLong(1);
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return 0L;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}
	

	private static String getSQLSelectAll()
	{
	    return "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE," +
	    " C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER," +
	    " C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.presortnumber," +
	    " c.budgetclient, C.ADMINNUMBER, CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID," +
	    " CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP," +
	    " CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP," +
	    " F.CODE, DR.ROOMNUMBER, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION," +
		" CC.CATEGORYCODE, CC.DESCRIPTION," +
		" DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION" +
		" from CLIENT C left outer join" +
		" (CLIENTRESIDENT CR left outer join" +
		" (DEPARTMENTROOM DR left outer join DEPARTMENT DEP on DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID)" +
		" on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID" +
		" left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID)" +
	    " on C.CLIENT_ID = CR.CLIENT_ID left outer join" +
		" (CLIENTPRIVATEPERSON CPP left outer join DISTRIBUTIONPOINT DIP on CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
		" left outer join DELIVERYPOINT DELP on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID)" +
		" on C.CLIENT_ID = CPP.CLIENT_ID" +
		" left outer join FLAG F on C.FLAG_ID = F.FLAG_ID" +
		" where 0 = 0";
	}
	private static String getSQLSelectAllPrivatePersons()
	{
	    return "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE," +
	    " C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER," +
	    " C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber,C.SHORTCOUNTCODE," +
	    " C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER," +
	    " CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP," +
	    " F.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG") + ", " +
		"DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION, " +
		"DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION " +
        ", CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION, CIC.ACTIVE " +
		"from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, " +
		"CLIENTPRIVATEPERSON CPP left outer join DELIVERYPOINT DELP on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID, " +
		"DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
		", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON " + 
		"                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID " +
		"where C.CLIENT_ID = CPP.CLIENT_ID and " +
		"CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
		"DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		"CB.CLIENT_ID = C.CLIENT_ID ";
	}
	
	private static String getSQLSelectAllResidents()
	{
	    return "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE," +
	    " C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER," +
	    " C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE," +
	    " C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ONETIMECHARGED, C.budgetclient,C.ADMINNUMBER, CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE," +
	    " CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP, CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS," +
	    " F.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG") + ", " +
		"DR.ROOMNUMBER,DR.ACTIVE, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, CC.CATEGORYCODE, CC.DESCRIPTION  " +
        ", CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION,CIC.ACTIVE " +
		"from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, " +
	    "CLIENTRESIDENT CR left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID," +
		" DEPARTMENTROOM DR, DEPARTMENT DEP " +
	    ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON " + 
		"                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID " +
		"where C.CLIENT_ID = CR.CLIENT_ID and " +
		"CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID and " +
		"DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		"CB.CLIENT_ID = C.CLIENT_ID ";
	}	
	
	private static String getSQLSelectAllResidentsCountOnly()
	{
	    // No space follows the closing parenthesis before "from"; this still parses as
	    // count(...)from. The FROM and WHERE must stay in step with getSQLSelectAllResidents so
	    // counts match the rows returned.
	    return "select count(C.CLIENT_ID)" +
	    "from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID," +
	    " CLIENTRESIDENT CR left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID," +
		" DEPARTMENTROOM DR, DEPARTMENT DEP " +
	    ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON " + 
		"                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID " +
		"where C.CLIENT_ID = CR.CLIENT_ID and " +
		"CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID and " +
		"DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		"CB.CLIENT_ID = C.CLIENT_ID ";
	}		
}
