/*
 * Reads and writes the APPLICATIONSERVER table and runs a set of startup and lookup queries over
 * database settings, languages, plants, licences and arbitrary tables, always through the JDBC
 * connection of the Transaction passed in. The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE statements; create, store and loadInfo receive an already prepared statement and bind
 * it in the column order of those strings. Every other method prepares, binds, runs and closes its
 * own statement, closing result sets and statements through DbUtils in finally blocks. Most
 * methods pass failures to ExceptionHandlerServer, either handle or log-only, and then return
 * whatever default or partly filled object they had built. The generic lookup helpers near the end
 * paste caller-supplied table and column names into the SQL text and bind only the non-null values
 * as parameters.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that acts as the persistence delegate for ApplicationServer objects and also
 * serves the server's startup and helper queries; it keeps no per-call state besides the cluster
 * delegate field.
 */
@Repository
public final class PDApplicationServer extends PersistenceDelegate<ApplicationServer> implements IPDApplicationServer {
	/**
	 * Delegate used only by getRegisteredServer(trans, name, port) to load cluster details; it
	 * must be non-null whenever that query returns a row that belongs to a cluster.
	 */
	private IPDAppServerCluster pdAppServerCluster;

	/**
	 * The parameter order here drives createOrStore and loadInfo: CREATE takes id, name, port,
	 * key, timestamp (1 to 5); STORE takes the same five and then the old id at 6, and because
	 * createOrStore binds the same id at 1 and 6 the key never changes.
	 */
	public PDApplicationServer() {
		CREATE = "insert into APPLICATIONSERVER (applicationserver_id, servername, serverport, serverkey,timestamp) values (?, ?, ?, ?, ?)";
		STORE = "update APPLICATIONSERVER set applicationserver_id = ?, servername = ?, serverport = ?, serverkey = ?,timestamp = ? where applicationserver_id = ? ";
		LOAD = "select applicationserver_id, servername, serverport, serverkey,timestamp from APPLICATIONSERVER where applicationserver_id = ? ";
		REMOVE = "delete from APPLICATIONSERVER where applicationserver_id = ? ";
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionHelper(trans, sc, false);
	}
	
	@Override
	public ArrayList getRegisteredServerNames(Transaction trans) throws ServerArchipelException {
		return getCollectionHelper(trans, null, true);
	}
	
	/**
	 * Shared body of getCollection and getRegisteredServerNames. With uniqueServerName only name
	 * and key are selected, so DISTINCT collapses servers that share a name and key (for example
	 * two ports on one host) into one row, and the objects come back without port or id.
	 */
	public ArrayList getCollectionHelper(Transaction trans, SelectionCriteria sc, boolean uniqueServerName)  throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement =
				"select distinct SERVERNAME, SERVERKEY ";
			if (! uniqueServerName) {
				sqlStatement += ",SERVERPORT ";
				sqlStatement += ",APPLICATIONSERVER_ID ";
			}
			// The always-true 0=0 lets an optional filter be appended with a plain " and " whether
			// or not a selection criteria produced one.
			sqlStatement += "from APPLICATIONSERVER where 0=0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" and " + sqlWhere); // add where
			
			sqlStatement += " order by SERVERKEY";
	
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound only when getSQLWhere returned text, so a null criteria object
			// yields an unfiltered query with nothing to bind.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The driver's fetch size serves only as the starting capacity of the list; the list
			// still grows to hold every row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				ApplicationServer applicationserver = new ApplicationServer();
				applicationserver.setServerName(rs.getString(index++));
				applicationserver.setServerKey(rs.getString(index++));
				// Column positions follow the select list built above: name 1, key 2, and port 3
				// and id 4 only when they were added.
				if (! uniqueServerName) {
					applicationserver.setServerPort(rs.getInt(index++));
					applicationserver.setID(rs.getLong(index++));
				}
				al.add(applicationserver);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(Transaction trans, int type)  throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ApplicationServer> al = null;

		try {
			String sqlStatement =
			"SELECT a.applicationserver_id, a.servername, a.serverport, a.serverkey, a.timestamp \n" +
    		"FROM applicationserver a \n" +
			"WHERE NOT EXISTS (SELECT 1 FROM appserverclustercontent ascc, appservercluster apsc " +
					                              "WHERE ascc.applicationserver_id = a.applicationserver_id        " +
					                                     "and apsc.clustertype = ? \n" +
					                                     "          and ascc.appservercluster_id = apsc.appservercluster_id) \n" +
			"order by a.servername \n";

			stmt = con.prepareStatement(sqlStatement);
			// The single parameter is the cluster type inside the NOT EXISTS subquery; a server
			// that sits in a cluster of another type still counts as available.
			stmt.setInt(1, type);
			
			rs = stmt.executeQuery();
			al = new ArrayList<ApplicationServer>(rs.getFetchSize());
			ApplicationServer applicationServer = null;
			while (rs.next()) {
				int index = 1;
				applicationServer = new ApplicationServer(rs.getLong(index++));
				applicationServer.setServerName(rs.getString(index++));
				applicationServer.setServerPort(rs.getInt(index++));
				applicationServer.setServerKey(rs.getString(index++));
				applicationServer.setTimestamp(rs.getTimestamp(index++));
				al.add(applicationServer);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ApplicationServer po) throws Exception {
		int index = 1;
		ApplicationServer applicationserver = po;
		stmt.setLong(1, applicationserver.getID());
		index++;

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);

			// Reading starts at column 2 because column 1 of LOAD is the id that was used as the
			// key.
			index = 2;
			applicationserver.setServerName(rs.getString(index++));
			applicationserver.setServerPort(rs.getInt(index++));
			applicationserver.setServerKey(rs.getString(index++));
			applicationserver.setTimestamp(rs.getTimestamp(index++));
			
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Transaction trans, ApplicationServer po) throws ServerArchipelException {
	}

	/**
	 * Binds the CREATE or STORE statement from the same code, because both list their columns in
	 * the same order. On create it draws the next id for APPLICATIONSERVER, writes it into the
	 * object and returns it; on store it returns 0.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0L;
		int index = 1;
		ApplicationServer applicationserver = (ApplicationServer) po;
		if (createOperation) {
			id = getTableNextID(conn, "APPLICATIONSERVER");
			stmt.setLong(1, id);
			// set the new id of "po"
			po.setID(id);
		} else {
			stmt.setLong(1, applicationserver.getID());
		}
		// Moves past the id slot so the remaining columns bind at 2 to 5 in either mode.
		index++;
		stmt.setString(index++, applicationserver.getServerName());
		stmt.setInt(index++, applicationserver.getServerPort());
		stmt.setString(index++, applicationserver.getServerKey());
		
		// The timestamp column is always set to the current time, so any timestamp held by the
		// object is not written.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// Only STORE has the sixth placeholder in its where clause; binding it on create would
		// exceed CREATE's five parameters.
		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// An update that touched no row means the id was not found, and it is reported with the
		// same NO_DATA_FOUND code that loadInfo uses.
		if (!createOperation && rows == 0)
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);

		// return the id
		return id;
	}
	@Override
	public long create(Connection conn, PreparedStatement stmt, ApplicationServer po, long sysUserID) throws Exception {
	return createOrStore( conn, stmt, po, sysUserID, true /*createOperation*/);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ApplicationServer po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false /*createOperation*/);
	}

	@Override
	public void getRegisteredServer(Transaction trans, PersistentObject po) throws ServerArchipelException { // bind info with same server name and port
		
		ApplicationServer as = (ApplicationServer) po;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
				"SELECT applicationserver_id, serverkey " +
				"FROM applicationserver " +
				"WHERE servername=? AND serverport=?";

			stmt = con.prepareStatement(sqlStatement);
			// The name is upper-cased before comparison, so the lookup matches only rows whose
			// stored name is in upper case.
			stmt.setString(1, as.getServerName().toUpperCase());
			stmt.setInt(2, as.getServerPort());
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				as.setID(rs.getLong(index++));
				as.setServerKey(rs.getString(index++));
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ApplicationServer getRegisteredServer(Transaction trans, String serverName, int port) throws ServerArchipelException { // bind info with same server name and port
		
		ApplicationServer as = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The inner join is bracketed inside the outer join, so the cluster type filter
			// narrows only which cluster rows are attached and never removes the server row
			// itself.
			String sqlStatement =
				"SELECT ascc.appservercluster_id, a.applicationserver_id, a.serverkey \n" +
				"FROM applicationserver a \n" +
					 "     LEFT OUTER JOIN (appserverclustercontent ascc \n" +
					                  "       join appservercluster ascl on ascl.appservercluster_id = ascc.appservercluster_id and ascl.clustertype = ?) \n" +
				     "     ON a.applicationserver_id = ascc.applicationserver_id \n" +
				"WHERE a.servername = ? \n" +
				      "      AND a.serverport = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			// Binds cluster type 0, the initial cluster type, into the join condition.
			stmt.setInt(1, 0); // initial cluster type
			stmt.setString(2, serverName.toUpperCase());
			stmt.setInt(3, port);
			rs = stmt.executeQuery();
			
			// Each row replaces the result built from the one before, so without the break below
			// the last row wins.
			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				// wasNull tells a null cluster id, meaning the server is in no cluster, apart from
				// a real id, since getLong alone returns 0 for both.
				if (! rs.wasNull()) {
					as = new AppServerClusterContent();
					AppServerCluster appServerCluster = new AppServerCluster(id);
					pdAppServerCluster.loadInfo(trans, appServerCluster);
					((AppServerClusterContent) as).setAppServerCluster(appServerCluster);
					as.setID(rs.getLong(index++));
					as.setServerKey(rs.getString(index++));
					// The type tested here comes from the cluster that loadInfo has just read, and
					// a match stops the scan so later rows cannot replace this result.
					if (appServerCluster.getType() == 0) // process only the initial cluster
						break;
				} else {
					as = new ApplicationServer();
					as.setID(rs.getLong(index++));
					as.setServerKey(rs.getString(index++));
				}
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return as;
	}
	
	@Override
	public long getResult(Transaction trans, String sqlCountStatement) throws ServerArchipelException{
		long id = 0L;
		Connection con = trans.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sqlCountStatement);
			// The result of next() is not checked; with no rows the following getLong raises an
			// SQLException, which goes to the handler, and the method returns 0.
			rs.next();
			id = rs.getLong(1);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	@Override
	public void updateServerTimestamp(Transaction trans, long server_id)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement =  " update  applicationserver set timestamp = ? WHERE ApplicationServer_ID = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2, server_id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement
			DbUtils.close( stmt);
		}
	}

	@Override
	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck(Transaction trans)
	throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTODBDatabaseConsistencyCheck> dbConsistency =   null;
		try {
			Connection conn = trans.getConnection();
			stmt = conn.prepareStatement( "select db.dbconsistencycheck_id, db.description, db.sqlstatement, " +
					"       db.errormessage, db.exactlyonerow, db.additionalerrormessage, " +
					"       (select count(*) from dbcheckonsystemsetting dbss where dbss.dbconsistencycheck_id = db.dbconsistencycheck_id)  " +
					"from dbconsistencycheck db " +
							" where db.active = 'Y' " +
							" order by db.dbconsistencycheck_id ");
			
			rs = stmt.executeQuery();
			dbConsistency = new ArrayList <DTODBDatabaseConsistencyCheck>();
			DTODBDatabaseConsistencyCheck dbConsistencyStr = new DTODBDatabaseConsistencyCheck(0, "All checks");
			dbConsistency.add(dbConsistencyStr);
			while (rs.next()){
				// Only id and description are read, even though the query also selects the SQL
				// text, messages and the count of system-setting links.
				dbConsistencyStr = new DTODBDatabaseConsistencyCheck(rs.getLong(1), rs.getString(2));
				dbConsistency.add(dbConsistencyStr);
			}
		}catch(Exception e) {
			// On any failure the list is dropped, so callers get null rather than a partial list
			// whenever the handler returns.
			dbConsistency = null;
			ExceptionHandlerServer.handle(e);
		}finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return dbConsistency;
	}

	@Override
	public VersionDto fillDatabaseVersion(Transaction trans)
	throws SQLException, ServerArchipelException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		ResultSetMetaData rsmd = null;
		VersionDto dbVersion = new VersionDto();
		try {
			conn = trans.getConnection();
			stmt = conn.createStatement();
			rset = stmt.executeQuery("select * from ABSSOLUTEDBVERSION");
			rsmd = rset.getMetaData();
			// A third column name is passed only when the table has exactly three columns; with
			// any other count null is passed instead.
			Version.getInstance().setDBVersion(dbVersion, rsmd.getColumnName(1), rsmd.getColumnName(2),
					rsmd.getColumnCount() == 3 ? rsmd.getColumnName(3) : null);
		} finally {
			// close the ResultSet
			if ( rset != null )
				rset.close();
			// close the Statement
			DbUtils.close( stmt);
		}
		return dbVersion;
	}

	@Override
	public VersionDto fillOracleVersion(Transaction trans)
	throws ServerArchipelException, SQLException {
		VersionDto oracleVersion = new VersionDto();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			conn = trans.getConnection();
			stmt = conn.createStatement();
			rset =
				stmt.executeQuery("select pc.version from product_component_version pc " +
						"where lower(pc.product) like 'oracle database %'");
			if ( rset.next() ) {
				Version.getInstance().setOracleVersion(oracleVersion, rset.getString(1));
			}
		} finally {
			// close the ResultSet and Statement
			DbUtils.close( rset, stmt);
		}
		return oracleVersion;
	}

	// Get the language from Languages table. This method does not use absessionmgr
	@Override
	public Language getLanguageFromHiddenTable(Transaction trans, String lanCode)
	throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = trans.getConnection();
			// Scans all languages in id order and stops at the first code that starts with
			// lanCode, so "EN" selects a code such as "EN_US" when it has the lowest id of the
			// matches.
			stmt = conn.prepareStatement("select l.language_id, l.code from  languages l order by l.language_id");
			rs = stmt.executeQuery();
			while (true) {
				// Running out of rows throws inside the try, so the catch below turns a missing
				// prefix match into the fallback rather than into an error for the caller.
				if (! rs.next())
					throw new ServerArchipelException("No languages defined!", "");
				if (rs.getString(2).startsWith(lanCode))
					break;
			}
			Language lan = new Language(rs.getLong(1)); // id
			lan.setCode(rs.getString(2)); // code
			return lan;
		} catch (Exception e) {
			try {
				// fall back to the language with the lowest id
				DbUtils.close(rs);
				// The same statement object is reused to run the fallback query, which returns the
				// language with the lowest id.
				rs = stmt.executeQuery("select language_id, code from languages where language_id = (select min(language_id) from languages)");
				if (! rs.next())
					throw new ExhaustedResultSetException("No data found !");
				Language lan = new Language(rs.getLong(1)); // id
				lan.setCode(rs.getString(2)); // code
				return lan;
			} catch (Exception ex) {}
			throw new ServerArchipelException("No languages defined!", "");
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns a Language with default values and only its id set: the id of the exact code, or the
	 * lowest id when code is null.
	 */
	@Override
	public Language getLanguage(Transaction trans, String code)
	throws ServerArchipelException {
		Language lang = new Language();
		lang.fillDefaultValues();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = trans.getConnection();
			// With a null code the query becomes select min(language_id), which on an empty table
			// still returns one row whose NULL getLong reads as 0.
			String sqlStatement = null;
			// search for the first language_id
			if (code == null)
				sqlStatement = "select min(language_id) from languages";	
			else
				sqlStatement = "select language_id from languages where code=?";	
			stmt = conn.prepareStatement(sqlStatement);
			if (code != null)
				stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new ExhaustedResultSetException("No language found !");
			lang.setID(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());			
		} finally {
			try{
				DbUtils.close(rs, stmt);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
		return lang;
	}

	/**
	 * Returns a Plant with default values and the requested code, plus the database id when the
	 * code exists.
	 */
	@Override
	public Plant getPlant(Transaction trans, String code)
	throws ServerArchipelException {
		Plant plant = new Plant();
		plant.fillDefaultValues();
		plant.setCode(code);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = trans.getConnection();
			String sqlStatement = null;
			sqlStatement = "select PLANT_ID from PLANT where CODE=?";	
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new ExhaustedResultSetException("No plant " + code + " found !");
			plant.setID(rs.getLong(1));
		} catch (Exception e) {
			// A plant that is not found is tolerated: an ExhaustedResultSetException thrown by the
			// handler is swallowed, and the caller receives the default plant without a database
			// id.
			try {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			} catch (ExhaustedResultSetException ee){//Plant not found
			}			
		} finally {
			try{
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
		return plant;
	}

	/**
	 * Returns an Address with default values and the lowest address id; on an empty table min()
	 * yields a single NULL row, so the id becomes 0.
	 */
	@Override
	public Address getFirstAddress(Transaction trans)
	throws ServerArchipelException {
		Address firstAddress = new Address(0);
		firstAddress.fillDefaultValues();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = trans.getConnection();
			// search for the first address_id
			stmt = conn.prepareStatement("select min(address_id) from address");	
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new ExhaustedResultSetException("No address found !");
			firstAddress.setID(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());			
		} finally {
			try{
				DbUtils.close(rs, stmt);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
		return firstAddress;
	}
	
	/**
	 * Returns a Country with default values and the lowest country id, found the same way as in
	 * getFirstAddress.
	 */
	@Override
	public Country getFirstCountry(Transaction trans)
	throws ServerArchipelException {
		Country firstCountry = new Country(0);
		firstCountry.fillDefaultValues();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement("select min(country_id) from country");	
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new ExhaustedResultSetException("No country found !");
			firstCountry.setID(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());			
		} finally {
			try{
				DbUtils.close(rs, stmt);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
		return firstCountry;
	}

	/**
	 * Deactivates every plant whose code is not among the licensed plants, stamping the current
	 * transaction user and time. An empty licence list returns before any SQL is built, so an
	 * empty NOT IN list is never produced.
	 */
	@Override
	public void setInactivePlants(Transaction trans, LicInfo licInfo)
	throws Exception {
		ArrayList plants = licInfo.getPlants();
		if (plants.size() <= 0)
			return;
		StringBuilder strCodes = new StringBuilder();
		// Builds one placeholder per licensed plant, for example "?,?,?" for three plants.
		ABSUtil.concatenateStringsToStringBuilder(strCodes, new String[] {"?"});
		for (int i = 1; i < plants.size(); i++)
			ABSUtil.concatenateStringsToStringBuilder(strCodes, new String[] {",?"});
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = trans.getConnection();
			// Parameters 1 and 2 are the user and the timestamp, so with three plants the codes
			// bind at 3, 4 and 5.
			String sqlStatement = "update Plant set Active='N', systemuser_id=?, timestamp=? where CODE not in (" + strCodes.toString() + ")";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setObject(1, trans.getSysUserID());
			stmt.setObject(2, new Timestamp(System.currentTimeMillis()));
			// plant codes are bound after the user id and the timestamp
			for (int i = 0; i < plants.size(); i++)
				stmt.setString(i + 3, ((PlantInfo)plants.get(i)).getCode());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
	}

	/**
	 * Finds the lowest system user id other than ABSADM and that user's group; the profile starts
	 * with id -1.
	 */
	@Override
	public SysUserProfile getFirstSysUserID(Transaction trans)
	throws ServerArchipelException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		SysUserProfile sysUserProfile = new SysUserProfile(-1);
		try {
			conn = trans.getConnection();
			stmt = conn.createStatement();
			// min() around both columns makes the query return exactly one row, and the subquery
			// already pins the user to a single id.
			rs = stmt.executeQuery("select min(systemuser_id), min(usergroup_id) from systemuser where systemuser_id = (select min(systemuser_id) from systemuser where username != 'ABSADM') ");
			if (!rs.next())
				throw new ExhaustedResultSetException("No sysuser found !");
			sysUserProfile.setID(rs.getLong(1));
			sysUserProfile.setUserGroup(new UserGroup(rs.getLong(2)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());			
		} finally {
			try{
				DbUtils.close(rs, stmt);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
		return sysUserProfile;
	}

/**
 * Compares the session's NLS_TERRITORY with the value stored in DATABASESETTINGS, stores the
 * session value when none is stored, and posts a warning when the two differ; every exception is
 * only logged.
 */
@Override
public void checkDatabaseSettingsNlsTerritory(Transaction trans) {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String nlsTerritory = null;
	String nlsTerritoryDS = null;
	String sid = null;
	try {
		conn = trans.getConnection();
		// One round trip reads the session territory, the stored territory and the session id from
		// dual.
		stmt = conn.prepareStatement( 
				 "select (select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_TERRITORY'), " +
				 " (select NLS_TERRITORY from DATABASESETTINGS), " +
				 "sys_context('USERENV', 'SID') from dual" );			
		rs = stmt.executeQuery();
		if ( rs.next() ) {
			nlsTerritory = rs.getString(1);
			nlsTerritoryDS = rs.getString(2);
			sid = rs.getString(3);
		} 
		// An empty or missing stored value is filled from the session, so the first run of a fresh
		// database takes on the session's territory and the comparison that follows cannot warn.
		if ( nlsTerritoryDS == null || nlsTerritoryDS.equals("") ) {
			DbUtils.close( rs, stmt);
			stmt = conn.prepareStatement(" UPDATE DATABASESETTINGS SET NLS_TERRITORY = ? ");
			stmt.setString(1, nlsTerritory);
			stmt.executeUpdate();
			// This commit also makes durable any other work still pending on the same transaction.
			trans.commit();
			nlsTerritoryDS = nlsTerritory;
		}
		// A mismatch does not stop anything; it goes to the server manager's messages and to the
		// log.
		if ( ! nlsTerritory.equals(nlsTerritoryDS) ) {
			String str = "WARNING!" + " Incompatible Databasesetting.NLS_TERRITORY value = " +
					nlsTerritoryDS + ". Session is using NLS_TERRITORY = " + nlsTerritory;
			ServerMgr.getInstance().addMessage(str);
			ExceptionHandlerServer.addToLogOnly(str, 1);
		}
	} catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking DatabaseSettings!");
	} finally {
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, " ");
		}
	}
}

/**
 * Returns two entries, the session territory and then the stored one; the list is empty when no
 * row came back or an error was logged.
 */
@Override
public ArrayList<String> getNLSTerritory(Transaction trans) {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<String> nlsTerritories = new ArrayList<String>();
	try {
		conn = trans.getConnection();
		stmt = conn.prepareStatement( 
				"select (select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_TERRITORY'),  (select NLS_TERRITORY from DATABASESETTINGS) from dual");			
		rs = stmt.executeQuery();
		if ( rs.next() ) {
			nlsTerritories.add(rs.getString(1));
			nlsTerritories.add(rs.getString(2));
		} 
	} catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, " ");
	} finally {
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, " ");
		}
	}
	return nlsTerritories;
}

/**
 * Returns the login message from the first DATABASESETTINGS row, or null when there is no row; SQL
 * errors go to the caller.
 */
@Override
public String getMessageAtLogin(Transaction trans)
throws ServerArchipelException, SQLException {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String s = null;
	try {
		conn = trans.getConnection();
		stmt = conn.prepareStatement( " SELECT messageatlogin FROM DATABASESETTINGS " );
		rs = stmt.executeQuery();
		if ( rs.next() )
			s = rs.getString(1);
	} finally {
		DbUtils.close(stmt);
		DbUtils.close(rs);
	}
	return s;
}

/**
 * Finds the workstation with this description that was used most recently and returns it with only
 * its id set, or null when none exists or an error occurs.
 */
@Override
public Workstation getExistingWorkstation(Transaction trans, String description)
throws ServerArchipelException {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	Workstation workstation = null;
	try {
		conn = trans.getConnection();
		String sqlStatement =
			" SELECT w.workstation_id FROM workstation w" +
			" WHERE w.description = ?" +
			" ORDER BY w.datelastused DESC ";

		stmt = conn.prepareStatement(sqlStatement);
		stmt.setString(1, description);
		rs = stmt.executeQuery();
		if (rs.next())
			workstation = new Workstation(rs.getLong(1));
	} catch (Exception ex) {
		workstation = null;
		ExceptionHandlerServer.handle(ex, "", null, Locale.getDefault());			
	} finally {
		try{
			DbUtils.close(stmt);
			DbUtils.close(rs);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "", null, Locale.getDefault());
		}			
	}
	return workstation;
}

/**
 * Lists every business unit ordered by description, for login selection; on failure the result is
 * null instead of a partial list.
 */
@Override
public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin(Transaction trans) 
throws ServerArchipelException {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<DTOBusinessUnit> data = null;
	try {
		conn = trans.getConnection();
		String sqlStatement =
			" SELECT bu.businessunit_id, bu.code, bu.description, bu.plant_id FROM businessunit bu" +
			" ORDER BY bu.description ";

		stmt = conn.prepareStatement(sqlStatement);
		rs = stmt.executeQuery();
		DTOBusinessUnit bu = null;
		data = new ArrayList<DTOBusinessUnit>();
		while (rs.next()) {
			int idx = 1;
			bu = new DTOBusinessUnit(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++), 
					rs.getLong(idx++));
			data.add(bu);
		}
	} catch (Exception ex) {
		data = null;
		ExceptionHandlerServer.handle(ex, "", null, Locale.getDefault());			
	} finally {
		try{
			DbUtils.close(stmt);
			DbUtils.close(rs);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "", null, Locale.getDefault());
		}			
	}
	return data;
}

@Override
public void updateDatabaseEnvironmentSetting(Transaction trans, String environment) {
	Connection conn = null;
 PreparedStatement stmt = null;
 try {
	 conn = trans.getConnection();
	 stmt = conn.prepareStatement(" UPDATE DATABASESETTINGS " +
	                              " SET ENVIRONMENT = ? " );
	 int idx = 1;
	 stmt.setString(idx++, environment);
	 stmt.executeUpdate();
 } catch (Exception ex) {
	 ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating DatabaseSettings!");
} finally {
	try {
		DbUtils.close(stmt);
	} catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, " ");
	}
}
}

@Override
public void testDatabaseConnection(Transaction trans)
throws Exception {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		conn = trans.getConnection();
		stmt = conn.prepareStatement(" SELECT CODE FROM DATABASESETTINGS ");
		rs = stmt.executeQuery();
		if (rs.next())  // just to check if database is alive and can be selected from
			rs.getString(1);
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public void updateDatabaseLoggingSettings(Transaction trans, DatabaseSettingsLoggingInfo dsli) {
	Connection conn = null;
 PreparedStatement stmt = null;
 try {
	 conn = trans.getConnection();
	 stmt = conn.prepareStatement(" UPDATE DATABASESETTINGS " +
	                              " SET LOGDBSESSIONAPPSERV = ?, LOGDBSESSIONREPSERV = ?," +
	                              "      LOGSTACKTRACEAPPSERV = ?, LOGSTACKTRACEREPSERV = ? " );
	 int idx = 1;
	 stmt.setString(idx++, dsli.isLogDBSessionAppServer() ? "Y" : "N");
	 stmt.setString(idx++, dsli.isLogDBSessionRepServer() ? "Y" : "N");
	 stmt.setString(idx++, dsli.isLogStackTraceAppServer() ? "Y" : "N");
	 stmt.setString(idx++, dsli.isLogStackTraceRepServer() ? "Y" : "N");
	 stmt.executeUpdate();
 } catch (Exception ex) {
	 ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating Database(Logging)Settings!");
} finally {
	try {
		DbUtils.close(stmt);
	} catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, " ");
	}
}
}

@Override
public void fillTimezoneInPlantTable(Transaction trans, String timezone)
throws ServerArchipelException, SQLException {
	Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = trans.getConnection();
		// nvl maps NULL to a single space, so the condition matches rows whose time zone is either
		// NULL or exactly one space.
		stmt = conn.prepareStatement("update plant set timezone = ? " +
				    "where nvl(timezone, ' ') = ' '");
		stmt.setString(1, timezone);
		stmt.executeUpdate();
	} finally {
		try {
			DbUtils.close(stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
		}
	}
}

@Override
public void updateWithInactiveDialogsThatDoNotHaveLicense(Transaction trans, boolean isDeliveryNote, StringBuilder strCodes)
throws ServerArchipelException, SQLException {
	Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = trans.getConnection();
		// strCodes is pasted in as literal SQL and not bound, so the caller must supply a
		// complete, correctly quoted list; only the user and the timestamp are parameters.
		String sqlStatement = "update Dialogs set Active='N', systemuser_id=?, timestamp=? where CODE not in (" + strCodes.toString() + ")";
		// When isDeliveryNote is false the generated statement is written to the log before it
		// runs, so it can be traced later.
		if (!isDeliveryNote)
			ExceptionHandlerServer.handleWithLogOnly(new Exception("AppServer.setInactiveDialogs() DeliveryNote is turned to INACTIVE sqlStatement=" + sqlStatement),
					"sqlStatement=" + sqlStatement);
		stmt = conn.prepareStatement(sqlStatement);
		stmt.setObject(1, trans.getSysUserID());
		stmt.setObject(2, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
	} finally {
		DbUtils.close(stmt);
	}
}

@Override
public void deleteFromFlagOptions(Transaction trans)
throws SQLException {
	Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = trans.getConnection();
		stmt = conn.prepareStatement("delete from flagoptions where dialog_id in (select Dialog_id from Dialogs where Active='N')");
		stmt.executeUpdate();
	} finally {
		if (stmt != null)
			stmt.close();
	}
}

@Override
public DatabaseSettings getDatabaseSettings(Transaction trans)
throws ServerArchipelException, SQLException {
	DatabaseSettings databaseSettings = new DatabaseSettings();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		conn = trans.getConnection();
		try {
			stmt = conn.prepareStatement("select code, lancode, menubaselanguage, referenceyear, referenceweek, " +
					       "       abshomepage, overalluniquegarmentid, locale, timezone, PRINTLABELSDIRECTLY, " +
					       "      environment, tablespacename, datatblspacename, nls_territory " +
					       "\tfrom databasesettings ");
			rs = stmt.executeQuery();
			// An empty settings table throws here, and the outer catch passes it to the handler.
			if ( !rs.next() )
				throw new ExhaustedResultSetException("No databasesettings found!");
			int i = 1;
			databaseSettings.setDatabaseSettingsCode(rs.getString(i++));
			databaseSettings.setDatabaseSettingsServerLanCode(rs.getString(i++));
			databaseSettings.setDatabaseSettingsMenuLanCode(rs.getString(i++));
			databaseSettings.setDatabaseSettingsReferenceYear(rs.getInt(i++));
			databaseSettings.setDatabaseSettingsReferenceWeek(rs.getInt(i++));
			databaseSettings.setDatabaseSettingsABSHomePage(rs.getString(i++));
			// getString is read before wasNull is checked, so a NULL flag becomes false and any
			// value other than "Y" also becomes false.
			String str = rs.getString(i++);
			if (rs.wasNull())
				databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID(false);
			else
				databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID(str.equals("Y"));
			databaseSettings.setDatabaseSettingsLocale(rs.getString(i++));
			databaseSettings.setDatabaseSettingsTimeZone(rs.getString(i++));
			str = rs.getString(i++);
			if (rs.wasNull())
				databaseSettings.setDatabaseSettingsPrintLabelsDirectly(false);
			else
				databaseSettings.setDatabaseSettingsPrintLabelsDirectly(str.equals("Y"));
			databaseSettings.setDatabaseSettingsEnvironment(rs.getString(i++));
			databaseSettings.setDatabaseSettingsTablespaceName(rs.getString(i++));
			databaseSettings.setDatabaseSettingsDataTblspaceName(rs.getString(i++));
			databaseSettings.setDatabaseSettingsNlsTerritory(rs.getString(i++));
		} catch (SQLException sqle) {
			// Oracle error 904 means a column in the select list is missing; only that error
			// triggers the fallback, and all other SQL errors are rethrown to the outer handler.
			if (sqle.getErrorCode() == 904) { // Invalid column name
				DbUtils.close(stmt);
				DbUtils.close(rs);
				boolean environmentMissing = false;
				// The fallback reads only the columns that older tables are assumed to have, then
				// tries each newer column in its own query so that one missing column does not
				// hide the others.
				stmt = conn.prepareStatement("select code, lancode, menubaselanguage, referenceyear, referenceweek, " +
				       "       abshomepage, overalluniquegarmentid, locale, timezone, PRINTLABELSDIRECTLY " +
				       "from databasesettings ");
				rs = stmt.executeQuery();
				if ( !rs.next() )
					throw new ExhaustedResultSetException("No databasesettings found!");
				int i = 1;
				databaseSettings.setDatabaseSettingsCode(rs.getString(i++));
				databaseSettings.setDatabaseSettingsServerLanCode(rs.getString(i++));
				databaseSettings.setDatabaseSettingsMenuLanCode(rs.getString(i++));
				databaseSettings.setDatabaseSettingsReferenceYear(rs.getInt(i++));
				databaseSettings.setDatabaseSettingsReferenceWeek(rs.getInt(i++));
				databaseSettings.setDatabaseSettingsABSHomePage(rs.getString(i++));
				String str = rs.getString(i++);
				if (rs.wasNull())
					databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID(false);
				else
					databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID(str.equals("Y"));
				databaseSettings.setDatabaseSettingsLocale(rs.getString(i++));
				databaseSettings.setDatabaseSettingsTimeZone(rs.getString(i++));
				str = rs.getString(i++);
				if (rs.wasNull())
					databaseSettings.setDatabaseSettingsPrintLabelsDirectly(false);
				else
					databaseSettings.setDatabaseSettingsPrintLabelsDirectly(str.equals("Y"));

				try {
					DbUtils.close(stmt);
					stmt = conn.prepareStatement("select environment from databasesettings ");
					rs = stmt.executeQuery();
					rs.next();
					databaseSettings.setDatabaseSettingsEnvironment(rs.getString(1));
				} catch (SQLException sqlex) {
					if (sqle.getErrorCode() == 904) // missing column
						databaseSettings.setDatabaseSettingsEnvironment(null);
				}

				try {
					DbUtils.close(stmt);
					stmt = conn.prepareStatement("select tablespacename from databasesettings ");
					rs = stmt.executeQuery();
					rs.next();
					databaseSettings.setDatabaseSettingsTablespaceName(rs.getString(1));
				} catch (SQLException sqlex) {
					if (sqle.getErrorCode() == 904) // missing column
						databaseSettings.setDatabaseSettingsTablespaceName(null);
				}

				try {
					DbUtils.close(stmt);
					stmt = conn.prepareStatement("select datatblspacename from databasesettings ");
					rs = stmt.executeQuery();
					rs.next();
					databaseSettings.setDatabaseSettingsDataTblspaceName(rs.getString(1));
				} catch (SQLException sqlex) {
					if (sqle.getErrorCode() == 904) // missing column
						databaseSettings.setDatabaseSettingsDataTblspaceName(null);
				}

				// When nls_territory cannot be read, the column is added to the table, so a later
				// call can read it.
				try {
					DbUtils.close(stmt);
					stmt = conn.prepareStatement("select nls_territory from databasesettings ");
					rs = stmt.executeQuery();
					rs.next();
					databaseSettings.setDatabaseSettingsNlsTerritory(rs.getString(1));
				} catch (SQLException sqlex) {
					if (sqle.getErrorCode() == 904) // missing column
						databaseSettings.setDatabaseSettingsNlsTerritory(null);
					try {
						stmt.close();
						stmt = conn.prepareStatement("ALTER TABLE DATABASESETTINGS ADD (NLS_TERRITORY VARCHAR2(160) NULL)");
						stmt.execute();
						} catch (Exception ex1) {
							ExceptionHandlerServer.handleWithLogOnly(ex1, "Error creating DatabaseSettings.nls_territory!");
						}
				}
			} else
				throw sqle;
		}
	} catch (SQLException|ServerArchipelException ex) {
		ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
	} finally {
		DbUtils.close(rs, stmt);
	}
	return databaseSettings;
}

/**
 * Reads the four logging switches; a missing row returns the object with its constructor defaults.
 */
@Override
public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings(Transaction trans)
throws SQLException {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	DatabaseSettingsLoggingInfo dsli = new DatabaseSettingsLoggingInfo();
	try {
		conn = trans.getConnection();
		stmt = conn.prepareStatement( " SELECT LOGDBSESSIONAPPSERV, LOGDBSESSIONREPSERV, LOGSTACKTRACEAPPSERV, LOGSTACKTRACEREPSERV " +
                                      " FROM DATABASESETTINGS " );
		rs = stmt.executeQuery();
		if ( !rs.next() )
		    return dsli;
		int idx = 1;
		// Each switch is true only for "Y" or "y"; NULL and any other value read as false.
		dsli.setLogDBSessionAppServer("Y".equalsIgnoreCase(rs.getString(idx++)));
		dsli.setLogDBSessionRepServer("Y".equalsIgnoreCase(rs.getString(idx++)));
		dsli.setLogStackTraceAppServer("Y".equalsIgnoreCase(rs.getString(idx++)));
		dsli.setLogStackTraceRepServer("Y".equalsIgnoreCase(rs.getString(idx++)));
	} catch (Exception ex) {
		// Error 904 means the logging columns do not exist yet, so they are added with defaults Y,
		// Y, N, N and Y/N check constraints. In that case this call still returns the constructor
		// defaults.
		if ( (ex instanceof SQLException) && ((SQLException)ex).getErrorCode() == 904 ) { // Invalid column name
			try {
				stmt.close();
				stmt = conn.prepareStatement("ALTER TABLE DATABASESETTINGS ADD (" +
						"LOGDBSESSIONAPPSERV  VARCHAR2(1) DEFAULT 'Y' NOT NULL\n" +
						"                                   CONSTRAINT YN_ValidationNew188 CHECK (LOGDBSESSIONAPPSERV IN ('Y', 'N')),\n" +
						"LOGDBSESSIONREPSERV  VARCHAR2(1) DEFAULT 'Y' NOT NULL\n" +
						"                                   CONSTRAINT YN_ValidationNew189 CHECK (LOGDBSESSIONREPSERV IN ('Y', 'N')),\n" +
						"LOGSTACKTRACEAPPSERV VARCHAR2(1) DEFAULT 'N' NOT NULL\n" +
						"                                   CONSTRAINT YN_ValidationNew190 CHECK (LOGSTACKTRACEAPPSERV IN ('Y', 'N')),\n" +
						"LOGSTACKTRACEREPSERV VARCHAR2(1) DEFAULT 'N' NOT NULL\n" +
						"                                   CONSTRAINT YN_ValidationNew191 CHECK (LOGSTACKTRACEREPSERV IN ('Y', 'N')))");
				stmt.execute();
			} catch (Exception ex1) {
				ExceptionHandlerServer.handleWithLogOnly(ex1, "Error reading Database(Logging)Settings!");
			}
		} else
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading Database(Logging)Settings!");
	} finally {
		DbUtils.close(rs, stmt);
	}
	return dsli;
}

/**
 * Counts the rows of tableName, or only those where fieldName equals value; a null value counts
 * the whole table and ignores fieldName.
 */
@Override
public long getNumberOfLines(Transaction trans,String tableName, String fieldName, Object value)
throws ServerArchipelException{
	long id = 0L;
	Connection con = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
		con = trans.getConnection();
		// Table and field names are pasted into the SQL text and must be valid identifiers; only
		// the value is bound as a parameter.
		String sqlStatement = "select count(1) from "+ tableName;

		if(value!=null)
			sqlStatement += " where "+ fieldName+" = ?";

		stmt = con.prepareStatement(sqlStatement);

		// Only String, Long, Integer, Timestamp and Date values can be bound; any other type
		// raises IllegalArgumentException, which the catch passes to the handler.
		if(value!=null) {
			if (value instanceof String)
				stmt.setString(1, (String)value);
			else if (value instanceof Long)
				stmt.setLong(1,((Long)value).longValue());
			else if (value instanceof Integer)
				stmt.setInt(1, ((Integer)value).intValue());
			else if (value instanceof Timestamp)
				stmt.setTimestamp(1, (Timestamp)value);
			else if (value instanceof Date)
				stmt.setDate(1, (Date)value);
			else
				throw new IllegalArgumentException("Wrong argument type: value ");
		}

		rs = stmt.executeQuery();
		if (!rs.next())
			throw new ExhaustedResultSetException("No data found !");
		id = rs.getLong(1);
	} catch(Exception sqle) {
		ExceptionHandlerServer.handle(sqle);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return id;
}
	@Override
	public long getIDByCode(Transaction trans,String tableName,String idFieldName, int pairs, String[] fieldNames, Object[] values, Object[] operators)throws ServerArchipelException{
		long id = 0L;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String  operator= "";

		try{

			String strSQL = "select "+idFieldName+" from "+tableName+" where ";
			for(int i=0;i<pairs;i++) {
				if(fieldNames[i] == null)
					throw new IllegalArgumentException("Wrong argument type: fieldNames["+i+"] contains an illegal null while calling getIDByCode().");
				operator = "";
				int op = ((Integer)operators[i]).intValue();
				// Codes 7, 8, 11, 12 and 16 all turn into LIKE; the value is bound as given, so
				// any wildcards must already be in it.
				switch(op) {
				case 1:
					operator = "=";
					break;
				case 2:
					operator = "<>";
					break;
				case 3:
					operator = ">";
					break;
				case 4:
					operator = ">=";
					break;
				case 5:
					operator = "<=";
					break;
				case 6:
					operator = "<";
					break;
				case 7:
					operator = "LIKE";
					break;
				case 8:
					operator = "LIKE";
					break;
				case 11:
					operator = "LIKE";
					break;
				case 12:
					operator = "LIKE";
					break;
				case 13:
					operator = "IS NULL";
					break;
				case 14:
					operator = "IS NOT NULL";
					break;
				case 16:
					operator = "LIKE";
					break;
				default:
					// Any other code throws IllegalArgumentException, which this method's catch
					// does not handle and so passes to the caller.
					throw new IllegalArgumentException("Wrong relational operator " + ((Integer)operators[i]).intValue());
				}

				// 11 and 12 compare case-insensitively, 13 and 14 take no value
				if(op == 11 || op == 12)
					strSQL += "UPPER("+fieldNames[i]+") "+operator+" ?";
				else if ( op == 14 || op == 13 )
					strSQL += fieldNames[i]+" "+operator;
				else    
				strSQL += fieldNames[i]+" "+operator+" ?";
				// Joins the conditions with " and ", for example fields CODE and NAME with codes 1
				// and 11 give "CODE = ? and UPPER(NAME) LIKE ?".
				if (i!=pairs-1)
					strSQL += " and ";
			}

			stmt = con.prepareStatement(strSQL);
			Object code = null;
			int j = 0;
			// Binding skips only null values, so every non-null value needs a placeholder in
			// order; a pair with code 13 or 14 writes no placeholder and so needs a null value
			// here.
			for(int i = 1; i <= pairs; i ++) {
				code=values[i-1];
				j++; //index in statement could be different from index in array
				// Example: values {"A", null, 5L} bind "A" at 1 and 5L at 2, because the null does
				// not advance the parameter index.
				if(code == null) {
					j--; //not in statement
					continue;
				}
				if (code instanceof String)
					stmt.setString(j,(String)code);
				else if (code instanceof Long)
					stmt.setLong(j,((Long)code).longValue());
				else if (code instanceof Integer)
					stmt.setInt(j, ((Integer)code).intValue());
				else if (code instanceof Timestamp)
					stmt.setTimestamp(j, (Timestamp)code);
				else if (code instanceof Date)
					stmt.setDate(j, (Date)code);
				else if (code instanceof Double)
					stmt.setDouble(j, ((Double)code).doubleValue());
				else {
					DbUtils.close(rs, stmt);
					throw new IllegalArgumentException("Wrong argument type: values["+i+"] while calling getIDbyCode()");
				}
			}

			rs = stmt.executeQuery();
			// No matching row throws ExhaustedResultSetException, which this catch does not cover
			// and so passes to the caller.
			if(!rs.next())
				throw new ExhaustedResultSetException("No data found !");
			id = rs.getLong(1);
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

/**
 * Returns the id column of the first row of tableName, filtered by fieldName = value when value is
 * not null.
 */
@Override
public long getFirstID(Transaction trans,String tableName,String idFieldName, String fieldName, Object value)
throws ServerArchipelException {
	long id = 0L;

	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
		// There is no ORDER BY, so when several rows match, the database decides which id comes
		// first.
		String sqlStatement = "select "+idFieldName+" from "+tableName;

		if(value!=null)
			sqlStatement += " where "+fieldName+" = ?";

		stmt = con.prepareStatement(sqlStatement);

		if(value!=null) {
			if (value instanceof String)
				stmt.setString(1,(String)value);
			else if (value instanceof Long)
				stmt.setLong(1,((Long)value).longValue());
			else if (value instanceof Integer)
				stmt.setInt(1, ((Integer)value).intValue());
			else if (value instanceof Timestamp)
				stmt.setTimestamp(1, (Timestamp)value);
			else if (value instanceof Date)
				stmt.setDate(1, (Date)value);
			else
				throw new IllegalArgumentException("Wrong argument type: value ");
		}

		rs = stmt.executeQuery();
		if (!rs.next())
			throw new ExhaustedResultSetException("No data found !");
		id = rs.getLong(1);
	} catch(Exception sqle) {
		ExceptionHandlerServer.handle(sqle);
	} finally {
		DbUtils.close(rs, stmt);
	}

	return id;
}

/**
 * Updates the given columns of the row whose idFieldName equals id and returns the number of rows
 * changed; an empty map returns 0 without touching the database.
 */
@Override
public int updateColumns(Transaction trans, String tableName, String idFieldName, long id, HashMap updatableFieldsHM)
throws ServerArchipelException {
	if (updatableFieldsHM.isEmpty())
		return 0;
	String COMMA = " , ";
	int rows = 0;
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	try {
		StringBuilder strSQL = new StringBuilder();
		ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {" update "+tableName+" set "});
		Collection c = updatableFieldsHM.keySet();
		Iterator<String> itr = c.iterator();
		while(itr.hasNext()) {
			String colName = itr.next();
			Object colValue =  updatableFieldsHM.get(colName);
			// A null value is written as the literal NULL and gets no placeholder, so the binding
			// loop below must skip the same keys.
			if (colValue == null)
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {colName +" = NULL "} );
			else
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {colName +" = ?"} );
			ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {COMMA});
		}
		String stringSQL = "";
		// Drops the trailing separator, for example "update T set A = ? , B = NULL , " becomes
		// "update T set A = ? , B = NULL".
		if(strSQL.lastIndexOf(COMMA) > 0)
			stringSQL = strSQL.substring(0,strSQL.lastIndexOf(COMMA));
		// The id is pasted in as a number rather than bound, so placeholders come only from the
		// map values.
		stringSQL += " where "+idFieldName+" = " +id;
		stmt = con.prepareStatement(stringSQL);

		int j = 1;
		// A second pass over the same unchanged key set yields the same order, which keeps
		// parameter positions in step with the placeholders written above.
		itr = c.iterator();
		while(itr.hasNext()) {
			String colName = itr.next();
			Object colValue =  updatableFieldsHM.get(colName);
			if(colValue == null)
				continue;
			if (colValue instanceof String)
				stmt.setString(j,(String)colValue);
			else if (colValue instanceof Long)
				stmt.setLong(j,((Long)colValue).longValue());
			else if (colValue instanceof Integer)
				stmt.setInt(j, ((Integer)colValue).intValue());
			else if (colValue instanceof Timestamp)
				stmt.setTimestamp(j, (Timestamp)colValue);
			else if (colValue instanceof Date)
				stmt.setDate(j, (Date)colValue);
			else if (colValue instanceof Double)
				stmt.setDouble(j, ((Double)colValue).doubleValue());
			else if (colValue instanceof Integer)
				stmt.setInt(j,((Integer)colValue).intValue());
			else if (colValue instanceof BigInteger)
				stmt.setInt(j,((BigInteger)colValue).intValue());
			else if (colValue instanceof Boolean) {
				// Booleans are stored as the Y/N flags used across these tables.
				stmt.setString(j, ((Boolean)colValue).booleanValue() ? "Y" : "N");
			} else {
				DbUtils.close(stmt);
				throw new IllegalArgumentException("Wrong argument type: names["+colName+"], values["+colValue+"] while calling getIDbyCode()");
			}
			j++;
		}
		rows = stmt.executeUpdate();
	}catch (Exception sqle) {
		ExceptionHandlerServer.handle(sqle);
	} finally {
		try {
			DbUtils.close(stmt);
		} catch (Exception sqle) {
			ExceptionHandlerServer.handleWithLogOnly(sqle, "Error on HelperMgr.updateColumns(), closing stmt: " + sqle.getMessage());
		}
	}
	return rows;
}

@Override
public long getIDByCode(Transaction trans, String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values, boolean servweb)
throws ServerArchipelException{
	long id = 0L;

	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try{
		StringBuilder strSQL = new StringBuilder();
		ABSUtil.concatenateStringsToStringBuilder(strSQL, new String []
		                                                              {"select "+idFieldName+" from "+tableName+" where "});
		for(int i=0;i<pairs;i++) {
			if(fieldNames[i] == null)
				throw new IllegalArgumentException("Wrong argument type: fieldNames["+i+"] contains an illegal null while calling getIDByCode().");
			// Example with fields CODE and PLANT_ID and values "A" and null: servweb false gives
			// "CODE = ? and PLANT_ID IS NULL ", servweb true gives "CODE = ? and  1=1 "; only "A"
			// is bound, at 1.
			if(values[i] == null) {
				if (!servweb)
					ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {fieldNames[i]+" IS NULL "});
				else // null values do not restrict the selection in Servweb
					ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {" 1=1 "});
			} else
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {fieldNames[i]+" = ?"});
			if (i != pairs-1)
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String [] {" and "});
		}
		stmt = con.prepareStatement(strSQL.toString());
		Object code = null;
		int j = 0;
		// Skipping nulls keeps the bind index in step with the placeholders, since null values
		// wrote none.
		for(int i = 1; i <= pairs; i ++) {
			code = values[i-1];
			j++; //index in statement could be different from index in array
			if(code == null) {
				j--; //not in statement
				continue;
			}
			if (code instanceof String)
				stmt.setString(j,(String)code);
			else if (code instanceof Long)
				stmt.setLong(j,((Long)code).longValue());
			else if (code instanceof Integer)
				stmt.setInt(j, ((Integer)code).intValue());
			else if (code instanceof Timestamp)
				stmt.setTimestamp(j, (Timestamp)code);
			else if (code instanceof Date)
				stmt.setDate(j, (Date)code);
			else if (code instanceof Double)
				stmt.setDouble(j, ((Double)code).doubleValue());
			else if (code instanceof Integer)
				stmt.setInt(j,((Integer)code).intValue());
			else if (code instanceof BigInteger)
				stmt.setInt(j,((BigInteger)code).intValue());
			else
				throw new IllegalArgumentException("Wrong argument type: values["+i+"] while calling getIDbyCode()");
		}

		rs = stmt.executeQuery();
		if(!rs.next())
			throw new ExhaustedResultSetException("No data found !");
		id = rs.getLong(1);
	}catch(SQLException sqle) {
		ExceptionHandlerServer.handle(sqle);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return id;
}
	@Override
	public long getIdByCodeWithinTrans(Transaction trans, String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values)
	throws ServerArchipelException{
		long id = 0L;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			StringBuilder strSQL =new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {"select "+idFieldName+" from "+tableName+" where "});
			for(int i=0;i<pairs;i++) {
				if(fieldNames[i] == null)
					throw new IllegalArgumentException("Wrong argument type: fieldNames["+i+"] contains an illegal null while calling getIDByCode().");
		  if(values[i] == null)
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {fieldNames[i]+" IS NULL"});
		  else
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {fieldNames[i]+" = ?"});
		  if (i != pairs-1)
				ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {" and "});
			}
			stmt = con.prepareStatement(strSQL.toString());
			Object code = null;
			int j = 0;
			for(int i = 1; i <= pairs; i ++) {
				code=values[i-1];
				j++; //index in statement could be different from index in array
				if(code == null) {
					j--; //not in statement
					continue;
				}
				if (code instanceof String)
					stmt.setString(j,(String)code);
				else if (code instanceof Long)
					stmt.setLong(j,((Long)code).longValue());
				else if (code instanceof Integer)
					stmt.setInt(j, ((Integer)code).intValue());
				else if (code instanceof Timestamp)
					stmt.setTimestamp(j, (Timestamp)code);
				else if (code instanceof Date)
					stmt.setDate(j, (Date)code);
				else if (code instanceof Double)
					stmt.setDouble(j, ((Double)code).doubleValue());
				else {
					DbUtils.close(rs, stmt);
					throw new IllegalArgumentException("Wrong argument type: values["+i+"] while calling getIDbyCode()");
				}
			}

			rs = stmt.executeQuery();
			if(!rs.next())
				throw new ExhaustedResultSetException("No data found !");
			id = rs.getLong(1);
		}catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return id;
	}
	@Override
	public Object getObjectByCode(Transaction trans, String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values)
	throws ServerArchipelException{
		Object obj = null;

		StringBuilder strSQL =new StringBuilder();
		ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {"select "+idFieldName+" from "+tableName+" where "});
		for(int i=0;i<pairs;i++) {
			if(fieldNames[i] == null)
				throw new IllegalArgumentException("Wrong argument type: fieldNames["+i+"] contains an illegal null while calling getIDByCode().");
	  if(values[i] == null)
			ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {fieldNames[i]+" IS NULL"});
	  else
			ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {fieldNames[i]+" = ?"});
	  if (i != pairs-1)
			ABSUtil.concatenateStringsToStringBuilder(strSQL, new String[] {" and "});
		}

		// The key is built from the table, the id field, the hash of the SQL text (the field names
		// and which values are null) and the bound values themselves.
		String cacheKey = tableName+"#"+idFieldName+"#" + strSQL.hashCode() + "#" + java.util.Arrays.toString(values);

		try {
     // Cache errors are only logged, so a faulty cache falls back to querying the database; a
     // cached null also leads to a query.
     if (trans.isCaching() && trans.getCacheManager().getCache(2).isCached(cacheKey)) {
     obj = trans.getCacheManager().getCache(2).get(cacheKey);
     if (obj != null)
     return obj;
     }
	} catch (Exception ex) {
		ExceptionHandlerServer.addToLogOnly(ex.toString());
	}

	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try{
		// The SQL text built before the cache check is reused, so the cache key and the query come
		// from the same string.
		stmt = con.prepareStatement(strSQL.toString());
		Object code = null;
		int j = 0;
		for(int i = 1; i <= pairs; i ++) {
			code=values[i-1];
			j++; //index in statement could be different from index in array
			if(code == null) {
				j--; //not in statement
				continue;
			}
			if (code instanceof String)
				stmt.setString(j,(String)code);
			else if (code instanceof Long)
				stmt.setLong(j,((Long)code).longValue());
			else if (code instanceof Integer)
				stmt.setInt(j, ((Integer)code).intValue());
			else if (code instanceof Timestamp)
				stmt.setTimestamp(j, (Timestamp)code);
			else if (code instanceof Date)
				stmt.setDate(j, (Date)code);
			else if (code instanceof Double)
				stmt.setDouble(j, ((Double)code).doubleValue());
			else {
				throw new IllegalArgumentException("Wrong argument type: values["+i+"] while calling getIDbyCode()");
			}
		}

		rs = stmt.executeQuery();
		if(!rs.next())
			throw new ExhaustedResultSetException("No data found !");
		// getObject returns the driver's own type for the column, so callers must cast the result
		// to that type.
		obj = rs.getObject(1);
	}catch(SQLException sqle) {
		ExceptionHandlerServer.handle(sqle);
	} finally {
		DbUtils.close(rs, stmt);
	}

	try {
		// Only non-null results are offered to the cache, so a lookup that found nothing is
		// repeated on the next call.
		if (trans.isCaching() && obj != null)
			trans.getCacheManager().getCache(2).addToCache(obj);
	} catch (Exception ex) {
		ExceptionHandlerServer.addToLogOnly(ex.toString());
	}

	return obj;
	}
}
