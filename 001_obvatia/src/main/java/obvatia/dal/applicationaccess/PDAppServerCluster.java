/*
 * Reads and writes application server clusters in the APPSERVERCLUSTER table and the shutdown
 * messages kept per language in SHUTDOWNAPPSERVERCLMSG. The constructor fills the inherited
 * CREATE, STORE, REMOVE, LOAD and lock statements, and loadInfo and createOrStore bind and read
 * their columns by position. Once a cluster row is created or stored, its member rows are written
 * through the cluster-content delegate. A store also moves the shutdown schedule: it stamps this
 * cluster's shutdown time onto its members and clears it from other clusters of type 1.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DummyAppServerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDAppServerCluster extends PersistenceDelegate<AppServerCluster> implements IPDAppServerCluster
{
	/**
	 * Delegate for the cluster's member rows, used by loadDetails, both after-save hooks and
	 * updateClustersShutDown.
	 */
	private IPDAppServerClusterContent pdAppServerClusterContent;
	
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	public PDAppServerCluster()
	{
		// Six placeholders in the column order that createOrStore binds; CLUSTERTYPE and
		// TIMETOSHUTDOWN are not written here.
		CREATE = " insert into APPSERVERCLUSTER \n" +
							" (APPSERVERCLUSTER_ID, CODE, DESCRIPTION, MASTERAPPSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) \n" +
							" values ( " + getParams(6) + " )";
			
			// The key is the last placeholder, which is why createOrStore binds the ID after the
			// other columns when it is not creating.
			STORE = " update APPSERVERCLUSTER \n" +
							 " set CODE = ?, DESCRIPTION = ?, MASTERAPPSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
							 " where APPSERVERCLUSTER_ID = ? ";
	
	 REMOVE = " delete from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ? ";
	 
	 // Column order must stay as loadInfo and getCollection read it by position.
	 LOAD = " select APPSERVERCLUSTER_ID, CODE, DESCRIPTION, MASTERAPPSERVER_ID, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP, TIMETOSHUTDOWN \n" +
						" from APPSERVERCLUSTER \n" + 
						" where APPSERVERCLUSTER_ID = ? ";
				
	 LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	 
	 // Helper over the message table; both message methods pass it the fixed key -1.
	 pdDescriptionObject = new DescriptionObjectPDHelper("SHUTDOWNAPPSERVERCLMSG", false, "SHUTDOWNMESSAGE");
	}
	
	public ArrayList<AppServerCluster> getCollection(Transaction trans, SelectionCriteria sc) throws	ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AppServerCluster> clusters = null;
		
		try
		{
			// "where 0 = 0" lets an optional criteria clause always be appended with AND.
			String sqlStatement = " select APPSERVERCLUSTER_ID, CODE, DESCRIPTION, MASTERAPPSERVER_ID, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP, TIMETOSHUTDOWN \n" +
            " from APPSERVERCLUSTER \n" + 
            " where 0 = 0 \n";
			String sqlWhere = getSQLWhere(sc);
			
			// in case there's a where clause
			if  (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size only sizes the initial list; rows are still added one by one.
			clusters = new ArrayList<AppServerCluster>(rs.getFetchSize());

			AppServerCluster appServerCluster = null;

			while (rs.next())
			{
				int index = 1;
				// Columns are read by position in select order: ID, code, description, master,
				// type, user, timestamp, shutdown time.
				appServerCluster = new AppServerCluster(rs.getLong(index++));
				appServerCluster.setCode(rs.getString(index++));
				appServerCluster.setDescription(rs.getString(index++));

				long masterAppServerId = rs.getLong(index++);

				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing master from
				// ID 0.
				if (rs.wasNull())
					appServerCluster.setMasterApplicationServer(null);
				else
				{
					// The master server is created with its ID only; its other fields are not
					// loaded here.
					appServerCluster.setMasterApplicationServer(new ApplicationServer(masterAppServerId));
				}

				appServerCluster.setType(rs.getInt(index++));
				appServerCluster.setSystemUserID(rs.getLong(index++));
				appServerCluster.setTimestamp(rs.getTimestamp(index++));
				appServerCluster.setTimeToShutDown(rs.getTimestamp(index++));

				clusters.add(appServerCluster);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		// If handle returns instead of throwing, the caller gets null or the rows read before the
		// failure.
		return clusters;
	}
	
	public DummyAppServerCluster loadAllShutDownClusterMessages(Transaction trans) throws ServerArchipelException
	{
		DummyAppServerCluster dummyCluster = new DummyAppServerCluster();

		try
		{
			// Loads the messages of every language stored under the key -1, the same key the store
			// method writes.
			dummyCluster.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, -1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		
		return dummyCluster;
	}

	public void storeAllShutDownClusterMessages(Transaction trans, DummyAppServerCluster dummyCluster)	throws ServerArchipelException
	{
		try
		{
			pdDescriptionObject.storeDescriptions(trans, -1, dummyCluster.getAllDescriptions());
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
	
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AppServerCluster po) throws Exception
	{
		int index = 1;
		AppServerCluster appServerCluster = po;
		ResultSet rs = null;
		
		try
		{
			// The caller supplies the prepared LOAD statement; only the cluster ID is bound.
			stmt.setLong(1, appServerCluster.getID());
			rs = stmt.executeQuery();
	
			// there is one row
			if (rs.next())
			{
				// Reading starts at column 2 because column 1 is the ID the object already holds.
				index = 2;
				appServerCluster.setCode(rs.getString(index++));
				appServerCluster.setDescription(rs.getString(index++));
				
				long masterAppServerId = rs.getLong(index++);
				
				if (rs.wasNull())
					appServerCluster.setMasterApplicationServer(null);
				else
					appServerCluster.setMasterApplicationServer(new ApplicationServer(masterAppServerId));
	
				appServerCluster.setType(rs.getInt(index++));
				appServerCluster.setSystemUserID(rs.getLong(index++));
				appServerCluster.setTimestamp(rs.getTimestamp(index++));
				appServerCluster.setTimeToShutDown(rs.getTimestamp(index++));
			}
			// no row found
			else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		finally
		{
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Transaction trans, AppServerCluster po) throws ServerArchipelException
	{
		AppServerCluster appServerCluster = po;
		
		//load the content
		appServerCluster.setAllApplicationServers(pdAppServerClusterContent.loadAll(trans, appServerCluster.getID()));
	}
	
	
	// Function used as helper for create & store
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		// Stays 0 on a store, so only create returns a real new ID.
		long id = 0;
		int index = 1;
		AppServerCluster appServerCluster = (AppServerCluster)po;
	
		if (createOperation)
		{
			try
			{
				id = getTableNextID(conn, "APPSERVERCLUSTER");
			}
			catch (Exception ex)
			{
				// The cause is dropped and replaced by a localized message.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
	
			appServerCluster.setID(id);
			// With a create, columns bind as ID 1, code 2, description 3, master 4, user 5,
			// timestamp 6; with a store, code 1 through timestamp 5 and ID 6.
			stmt.setLong(1, appServerCluster.getID());
			index++;
		}
		stmt.setString(index++, appServerCluster.getCode());
		stmt.setString(index++, appServerCluster.getDescription());
		
		// A missing master is written as SQL NULL of NUMERIC type.
		if (appServerCluster.getMasterApplicationServer() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, appServerCluster.getMasterApplicationServer().getID());
	
		// Advanced after the branch so both paths move past the master column.
		index++;
		stmt.setLong(index++, sysUserID);
		// The row gets the current server time, not the timestamp held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	
		if (!createOperation)
			stmt.setLong(index++, po.getID());
	
		int rows = stmt.executeUpdate();
	
		// An update that matches no row means the ID is gone, and it is reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
			
		return id;
	}
	
	@Override
	public long create(Connection conn, PreparedStatement stmt, AppServerCluster po, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AppServerCluster po, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, po, sysUserID, false);
	}
	
	@Override
	protected void actionsAfterCreatePO(Transaction trans, AppServerCluster obj) throws ServerArchipelException
	{
		// Runs after the insert, so the member rows can carry the newly assigned cluster ID.
		AppServerCluster appServerCluster = obj;

		//store the content
		pdAppServerClusterContent.storeAll(trans, appServerCluster.getID(), appServerCluster.getAllApplicationServers());
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, AppServerCluster obj) throws ServerArchipelException
	{
		AppServerCluster appServerCluster = obj;

		//store the content
		pdAppServerClusterContent.storeAll(trans, appServerCluster.getID(), appServerCluster.getAllApplicationServers());
		
		//update the cluster and clustercontent statuses
		updateClustersShutDown(trans, appServerCluster);
		
	}

	private static String getLockAndGetUpdateInfo()
	{
		// Oracle locks the row with FOR UPDATE; other servers get the same effect from the
		// holdlock and rowlock table hints.
		if (isOracleServer())
			return 
					" select SYSTEMUSER_ID, TIMESTAMP from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ? for update ";
		else
			return 
					" select SYSTEMUSER_ID, TIMESTAMP from APPSERVERCLUSTER with (holdlock,rowlock) where APPSERVERCLUSTER_ID = ? ";
	}
	
	/**
	 * Only the two properties used by updateClustersShutDown map to columns; anything else throws.
	 */
	public String getDBColumnByProperty(String property)
	{
	    if (property.equals("TYPE"))
	      return "CLUSTERTYPE";
	    if (property.equals("APPSERVERCLUSTER_ID"))
	      return "APPSERVERCLUSTER_ID";
	
	    throw new IllegalArgumentException("Wrong property : " + property);
	  }

	public void updateClustersShutDown(Transaction trans, AppServerCluster appServerCluster) throws ServerArchipelException
	{
		try
		{
			// With a shutdown time set, it is written to this cluster, and status 6 goes onto
			// every content row that shares a server with one of its members.
			if(appServerCluster.getTimeToShutDown() != null)
			{
				//	update the cluster under consideration
				updateColumn(trans, "APPSERVERCLUSTER", "TIMETOSHUTDOWN",
							 appServerCluster.getID(), appServerCluster.getTimeToShutDown());
				//update the content of the cluster
				//update clustercontent
				ArrayList<AppServerClusterContent> appServerClusterContentList = appServerCluster.getAllApplicationServers();
				if(appServerClusterContentList != null)
				{
					for(AppServerClusterContent appServerClusterContent:appServerClusterContentList)
					{
						// set status 6 on every cluster content entry of this application server
						ArrayList<AppServerClusterContent> appServerClusterContentListToBeUpdated = pdAppServerClusterContent.getAllAppServerClusterContentByAppServerID(trans, appServerClusterContent.getID());
						for(AppServerClusterContent appServerClusterContentToBeUpdated:appServerClusterContentListToBeUpdated)
						{
							appServerClusterContentToBeUpdated.setActualStatus(6);
							pdAppServerClusterContent.store(trans, appServerClusterContentToBeUpdated);
						}
					}
				}
			}

			// The query is narrowed to clusters of type 1, and the ID condition switches from
			// operator code 1 to 2 depending on whether this cluster has a shutdown time.
			SelectionCriteria sc = new SelectionCriteria();

			sc.addCondition("TYPE",
					1,
					1,
					9);
				
			sc.addCondition("APPSERVERCLUSTER_ID",
					(appServerCluster.getTimeToShutDown() != null) ? 2 : 1,
					appServerCluster.getID(),
					9);

			ArrayList<AppServerCluster> appserverClusterList = new ArrayList<AppServerCluster>();

			// Replaces the empty list built just above with the query result.
			appserverClusterList = getCollection(trans, sc);
			for(AppServerCluster cluster:appserverClusterList)
			{
				if(cluster.getTimeToShutDown() != null)
				{
					// getCollection does not load members, so they are loaded here before their
					// statuses can be reset.
					loadDetails(trans,cluster);
					ArrayList<AppServerClusterContent> clusterContentList = cluster.getAllApplicationServers();
					if(clusterContentList != null)
					{
						for(AppServerClusterContent appServerClusterContent:clusterContentList)
						{
							// reset status to 0 on every cluster content entry of this application server
							ArrayList<AppServerClusterContent> appServerClusterContentListToBeUpdated = pdAppServerClusterContent.getAllAppServerClusterContentByAppServerID(trans, appServerClusterContent.getID());
							for(AppServerClusterContent appServerClusterContentToBeUpdated:appServerClusterContentListToBeUpdated)
							{
								// Status 0 undoes the 6 set when that cluster's shutdown time was
								// scheduled.
								appServerClusterContentToBeUpdated.setActualStatus(0);
								pdAppServerClusterContent.store(trans, appServerClusterContentToBeUpdated);
							}
						}
					}
				}
				//	update the cluster under consideration
				updateColumn(trans, "APPSERVERCLUSTER", "TIMETOSHUTDOWN",
							 cluster.getID(), null, Types.TIMESTAMP);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	
	}

	@Override
	public Timestamp getClusterShutDownTimeForServer(Transaction trans, long applicationServerId) throws	ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Joins clusters to their members to find the shutdown time of the type-1 cluster
			// containing the given server; only the first matching row is used.
			String sqlStatement = "select apsc.timetoshutdown from appservercluster apsc, appserverclustercontent apscc where apsc.appservercluster_id = apscc.appservercluster_id and apsc.clustertype = ? and apscc.applicationserver_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);
			stmt.setLong(2, applicationServerId);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// May be null when that cluster has no shutdown scheduled, which matches the
				// no-row result.
				return rs.getTimestamp(1);
			}
			else
				return null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public boolean isClusterUp(Transaction trans, long appServerClusterID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// A cluster counts as up only while its FAILOVERMASTER row's timestamp stays recent.
			String sqlStatement = "select fm.TIMESTAMP " + 
								  " from FAILOVERMASTER fm " + 
								  "   where fm.APPSERVERCLUSTER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, appServerClusterID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				Timestamp lastUpdated = rs.getTimestamp(1);
				
				//diff is in milliseconds
				long diff = System.currentTimeMillis() - lastUpdated.getTime();
				// Integer division truncates, so 89,900 ms gives 89 seconds and counts as up,
				// while 90,000 ms gives 90 and does not.
				long diffSeconds = diff/1000;
				
				// the cluster counts as up if the master updated within the last 90 seconds
				return (diffSeconds < 90);
			}
			else
				return false;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public String getShutdownMessage(Transaction trans, long languageID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Only the first row for the language is used; with none, or after a handled failure,
			// the result is the empty string.
			String sqlStatement = "select sm.shutdownmessage\n" + 
								  "  from shutdownappserverclmsg sm\n" + 
								  "  where sm.language_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getString(1);
			}
			else
				return "";
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return "";
	}
}
