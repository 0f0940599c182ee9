/*
 * Persists city and county records in CITYCOUNTY: a name, a tax authority code, an optional
 * turnover group and the audit columns. On load it also gathers the record's tax rates from
 * CITYCOUNTYTAXRATE. create and store bind by position through bindFields, in the order CREATE and
 * STORE share. loadInfo reads the main row first and the rate rows second. Rates are only read
 * here; create and store write only the CITYCOUNTY row.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCityCounty
 */
@Repository
public final class PDCityCounty extends PersistenceDelegate<CityCounty> implements IPDCityCounty {

    public PDCityCounty() {
        TABLE_FIELDS = "citycounty_id, name, taxauthoritycode, taxauthoritycodeorname, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into CITYCOUNTY (CITYCOUNTY_ID, NAME, TAXAUTHORITYCODE, TAXAUTHORITYCODEORNAME, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CITYCOUNTY set NAME = ?, TAXAUTHORITYCODE = ?, TAXAUTHORITYCODEORNAME = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CITYCOUNTY_ID = ?";
        LOAD = "select CITYCOUNTY_ID, NAME, TAXAUTHORITYCODE, TAXAUTHORITYCODEORNAME, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CITYCOUNTY where CITYCOUNTY_ID = ?";
        REMOVE = "delete from CITYCOUNTY where CITYCOUNTY_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CityCounty obj, long sysUserID) throws Exception {
        // The new key is set on the object and bound first, so the five other columns take
        // parameters 2 to 6.
        long id = getTableNextID(conn, "CITYCOUNTY");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CityCounty obj, long sysUserID) throws Exception {
        // The fields take 1 to 5 and the key takes 6 for the where clause. Zero updated rows means
        // the key is missing and raises NO_DATA_FOUND.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CityCounty obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getName());
        stmt.setString(idx++, obj.getTaxAuthorityCode());
        stmt.setString(idx++, obj.getTaxAuthorityCodeOrName());
        // A missing turnover group is written as a NUMERIC null; loadInfo maps a null column back
        // to a null reference.
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        // The audit columns come from sysUserID and the clock, not from the object.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CityCounty obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setName(rs.getString(idx++));
            obj.setTaxAuthorityCode(rs.getString(idx++));
            obj.setTaxAuthorityCodeOrName(rs.getString(idx++));
            // getLong gives 0 for a null column, so wasNull decides between null and a
            // TurnoverGroup.
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
        // The first result set was closed in the finally above before rs is reused for the rate
        // query.
        PreparedStatement rstmt = null;
        try {
            // the rates per tax type
            rstmt = conn.prepareStatement("select TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE from CITYCOUNTYTAXRATE where CITYCOUNTY_ID = ?");
            rstmt.setLong(1, obj.getID());
            rs = rstmt.executeQuery();
            // Each rate row becomes one setTaxRate call with the tax type, start date, old rate
            // and new rate. A record with no rate rows gets no calls. The statement is prepared on
            // the same connection as the LOAD statement.
            while (rs.next()) {
                obj.setTaxRate(rs.getInt(1), rs.getDate(2), rs.getDouble(3), rs.getDouble(4));
            }
        } finally {
            DbUtils.close(rs, rstmt);
        }
    }
}
