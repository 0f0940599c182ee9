/*
 * Maps Status objects to rows of the STATUS table and back through JDBC, with each status's
 * descriptions kept through a shared DescriptionObjectPDHelper. The constructor fills the
 * inherited CREATE, LOAD, STORE and REMOVE statements, and create, store and loadInfo bind values
 * into a statement the caller prepares from them, so placeholder order and setter indices must
 * stay aligned. The other query methods open their own statements on the Transaction's connection,
 * close them in finally, and pass caught exceptions to ExceptionHandlerServer. create, store,
 * loadInfo, getCollection and loadByUniqueIndex also write or read the descriptions by the status
 * ID.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.StatusDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStatus extends PersistenceDelegate<Status> implements IPDStatus {
    /**
     * Shared by every description read and write in this class, all of which address descriptions
     * only by status ID.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("STATUS_DESC");

    public PDStatus() {
        // Column order here fixes the parameter indices used in create: 1 is the new ID, 6 the
        // system user and 7 the current time.
        CREATE ="insert into STATUS "  +
                "(status_id, statustype, code, legacystatuscode, factorydescription, systemuser_id , timestamp)"  +
                " values"  +
                " (?, ?, ?, ?, ?, ?, ?)";

        // loadInfo reads columns 2 to 7 by position; column 1 is the ID the object already holds
        // and is not read back.
        LOAD ="select status_id, statustype, code, legacystatuscode, factorydescription, systemuser_id , timestamp"  +
                " from STATUS where status_id = ? ";

        // status_id is bound in SET at index 1 and in WHERE at index 8, so store passes the same
        // ID twice and the key does not change.
        STORE ="update STATUS set status_id = ?, statustype = ?, code = ?, legacystatuscode = ?, factorydescription = ?, "  +
                " systemuser_id = ?, timestamp = ? " +
                "  where status_id = ?";

        REMOVE = "delete from STATUS where status_id = ?";

    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, Status obj, long sysUserID)  throws Exception {
        Status status = obj;
        long id = 0;

        id = getTableNextID(conn, "STATUS");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setString(2, status.getStatusType());
        stmt.setString(3, status.getCode());
        stmt.setString(4, status.getLegacyStatusCode());
        stmt.setString(5, status.getFactoryDescription());
        stmt.setLong(6, sysUserID);
        // The timestamp is the server's current time, not a value taken from the object; store
        // does the same.
        stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));

        stmt.execute();

        pdDescriptionObject.storeDescriptions(conn,id,sysUserID,status.getAllDescriptions());

        return id;
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, Status obj, long sysUserID)  throws Exception {
        Status status = obj;
        stmt.setLong(1, status.getID());
        stmt.setString(2, status.getStatusType());
        stmt.setString(3, status.getCode());
        stmt.setString(4, status.getLegacyStatusCode());
        stmt.setString(5, status.getFactoryDescription());
        stmt.setLong(6, sysUserID);
        stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(8, obj.getID());

        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        pdDescriptionObject.storeDescriptions(conn,status.getID(),sysUserID,status.getAllDescriptions());
    }

    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, Status obj)  throws Exception {
        ResultSet rs = null;
        try {
            Status status = obj;

            stmt.setLong(1, status.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            status.setStatusType(rs.getString(2));
            status.setCode(rs.getString(3));
            status.setLegacyStatusCode(rs.getString(4));
            status.setFactoryDescription(rs.getString(5));
            status.setSystemUserID(rs.getLong(6));
            status.setTimestamp(rs.getTimestamp(7));

            status.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn,status.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = "SELECT STATUS_ID, STATUSTYPE, CODE, LEGACYSTATUSCODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP  " +
                    "FROM STATUS ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
            }
            stmt = conn.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the list's initial capacity; the list grows past it as rows
            // are added.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                Status status = new Status(rs.getLong(1));
                status.setStatusType(rs.getString(2));
                status.setCode(rs.getString(3));
                status.setLegacyStatusCode(rs.getString(4));
                status.setFactoryDescription(rs.getString(5));
                status.setSystemUserID(rs.getLong(6));
                status.setTimestamp(rs.getTimestamp(7));
                status.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,status.getID()));
                al.add(status);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadByUniqueIndex(Transaction trans, PersistentObject po)
     throws ServerArchipelException {
        Status status = (Status) po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            String sqlStatement = "select STATUS_ID, FACTORYDESCRIPTION, legacystatuscode, systemuser_id , timestamp from STATUS " +
                    "where STATUSTYPE = ? and CODE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, status.getStatusType());
            stmt.setString(2, status.getCode());

            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new NoDataFoundException(
                        getResourceBundle().getString("Status_type_")
                        + " " + status.getStatusType() + " " +
                        getResourceBundle().getString("_code_")
                        + " " + status.getCode() + " " +
                        getResourceBundle().getString("not_found_1"),
                        getResourceBundle().getString("Status_type_")
                        + " " + status.getStatusType() + " " +
                        getResourceBundle().getString("_code_")
                        + " " + status.getCode() + " " +
                        getResourceBundle().getString("not_found_1"));
            }
            status.setID(rs.getLong(1));
            status.setFactoryDescription(rs.getString(2));
            status.setLegacyStatusCode(rs.getString(3));
            status.setSystemUserID(rs.getLong(4));
            status.setTimestamp(rs.getTimestamp(5));

            status.setAllDescriptions(pdDescriptionObject.loadDescriptions(con,status.getID()));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    /**
     * <p>Method getDBColumnByProperty.
     * <p>Returns the DB column of the STATUS table that belongs to the given property.</p>
     *
     * @param property a {java.lang.String} object.
     * @return a {java.lang.String} object.
     */
    public String getDBColumnByProperty(String property)
     {
        if (property.equals("type")) {
            return "STATUSTYPE";
        }else if (property.equals("code")){
            return "CODE";
		}
		
    	throw new IllegalArgumentException ("Wrong property : " + property + " in PDStatus");
    }
/**
 * <p> Retrieve both STATUS_ID and CODE by STATUSTYPE loaded in a Hashtable
 * with key STATUSTYPE and as value a Hashtable with key CODE and value STATUS_ID
 *
 * @param trans a {obvatia.dal.Transaction}
 * @return a Hashtable<String, Hashtable<String,Long>>
 * with key STATUSTYPE and as value a Hashtable with key CODE and value STATUS_ID
 *
 * @exception obvatia.exceptions.ServerArchipelException
*/
    @Override
    public Hashtable<String, Hashtable<String, Long>> getInnitialCollection(Transaction trans)
             throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable<String, Hashtable<String, Long>> hashtable=null;
        Hashtable<String, Long> innerHT=null;
        String statusType = "";

        try {
            stmt = conn.prepareStatement("SELECT STATUS_ID, STATUSTYPE, CODE "+
            "FROM STATUS ORDER BY STATUSTYPE, CODE ");

            rs = stmt.executeQuery();
            hashtable = new Hashtable<>(0);
            innerHT = new Hashtable<>(0);
            while (rs.next()) {
                // Rows (3,PO,X), (1,WO,A), (2,WO,B) yield {PO={X=3}, WO={A=1, B=2}}: the switch to
                // WO stores the PO table, and the check after the loop stores WO.
                if(!statusType.equals(rs.getString(2))){
                    // Skips storing the table that exists before any type has been seen.
                    if(!statusType.toString().equals(""))
                        hashtable.put(statusType, innerHT);
                    innerHT = new Hashtable<>(0);
                    statusType = rs.getString(2);
                }
                innerHT.put(rs.getString(3), rs.getLong(1));
            }
            if(!statusType.toString().equals(""))
                hashtable.put(statusType, innerHT);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hashtable;
    }
    
	@Override
	public ArrayList<Long> getAllStatusesNotIncluded(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer codeCondition= new StringBuffer("");
		List<Object> codeValues = new ArrayList<Object>();
		ArrayList<Long> idCodes=new ArrayList<Long>();

		try {
			String sqlStatement = "select status.status_id from status status ";
			
			while (sc.getConditionForField("code") != null) {
				SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
				co = sc.getConditionForField("code");
				if(codeCondition.toString().equals(""))
					codeCondition.append("?");
				else
					codeCondition.append(", ").append("?");
				codeValues.add(co.value);
				// Removing the condition is what ends the loop; each pass takes one code value.
				sc.removeCondition(co);
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}
			
			// An empty code list matches no status. The IN clause is appended with AND after a
			// built WHERE, or starts the WHERE itself.
			if (codeValues.isEmpty()) {
				return idCodes;
			}
			// With sqlWhere "X = ?" and codes A and B this gives "... WHERE X = ? AND status.CODE
			// in (?, ?)"; with no other criteria it gives "... WHERE status.CODE in (?, ?)".
			sqlStatement = sqlStatement.concat((sqlWhere != null ? " AND" : " WHERE") + " status.CODE in (" + codeCondition.toString() +")");
			
			stmt = conn.prepareStatement(sqlStatement);
			int paramIndex = 1;
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
				// Code values are bound after as many indices as sqlWhere has '?' marks; with one
				// '?', codes A and B bind at 2 and 3.
				paramIndex += countParameters(sqlWhere);
			}
			for (Object codeValue : codeValues) {
				stmt.setObject(paramIndex++, codeValue);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				idCodes.add(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return idCodes;
	}

	/**
	 * Counts each '?' character in sql; an empty string gives 0.
	 */
	private static int countParameters(String sql) {
		int count = 0;
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '?') {
				count++;
			}
		}
		return count;
	}

	@Override
	public List<StatusDTO> retrieveStatusListForRA(Transaction trans, Plant plant) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StatusDTO> statusList = new ArrayList<StatusDTO>();

		try {
			String sqlStatement = "select s.status_id,\r\n" + 
					"       s.code,\r\n" + 
					"       nvl(" + getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", (plant != null && plant.getLanguage() != null ? plant.getLanguage().getID() + "" : "")) + ", s.code) description\r\n" + 
					"\tfrom status s\r\n" + 
					"\t\twhere s.statustype = ?\r\n";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, "WO");

			rs = stmt.executeQuery();
			while (rs.next()) {
				StatusDTO s = new StatusDTO();
				s.setId(rs.getInt(1));
				s.setStatusCode(rs.getString(2));
				s.setStatusDescription(rs.getString(3));
				statusList.add(s);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return statusList;
	}

}
