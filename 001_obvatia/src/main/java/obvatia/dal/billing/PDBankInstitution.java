/*
 * Persists BankInstitution rows of BANKINSTITUTION and finds the laundry's own banks. The
 * constructor's SQL, bindFields and loadInfo share one column order: create and store bind the
 * eleven non-key columns through bindFields, and loadInfo reads them back, giving stub Address and
 * Country objects for non-null keys and booleans for the Y/N flags.
 * getDefaultLaundryBankInstitution relies on the private list of banks flagged LAUNDRYBANK = 'Y'.
 * getCollectionForCombo passes its selection criteria straight to the inherited getCollection.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDBankInstitution
 */
@Repository
public final class PDBankInstitution extends PersistenceDelegate<BankInstitution> implements IPDBankInstitution {

    /**
     * Each of CREATE, STORE and LOAD carries twelve columns, the key plus eleven others; a column
     * added to one must go into all of them and into both the bind and read code at the same
     * position.
     */
    public PDBankInstitution() {
        TABLE_FIELDS = "bankinstitution_id, address_id, country_id, description, elevenproof, ibanno, idcode, internalidcode, laundrybank, laundrybankaccount, systemuser_id, timestamp";
        CREATE = "insert into BANKINSTITUTION (BANKINSTITUTION_ID, ADDRESS_ID, COUNTRY_ID, DESCRIPTION, ELEVENPROOF, IBANNO, IDCODE, INTERNALIDCODE, LAUNDRYBANK, LAUNDRYBANKACCOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update BANKINSTITUTION set ADDRESS_ID = ?, COUNTRY_ID = ?, DESCRIPTION = ?, ELEVENPROOF = ?, IBANNO = ?, IDCODE = ?, INTERNALIDCODE = ?, LAUNDRYBANK = ?, LAUNDRYBANKACCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BANKINSTITUTION_ID = ?";
        LOAD = "select BANKINSTITUTION_ID, ADDRESS_ID, COUNTRY_ID, DESCRIPTION, ELEVENPROOF, IBANNO, IDCODE, INTERNALIDCODE, LAUNDRYBANK, LAUNDRYBANKACCOUNT, SYSTEMUSER_ID, TIMESTAMP from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
        REMOVE = "delete from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, BankInstitution obj, long sysUserID) throws Exception {
        // The new key is set on obj before the insert, so obj keeps it even when executeUpdate
        // throws.
        long id = getTableNextID(conn, "BANKINSTITUTION");
        obj.setID(id);
        stmt.setLong(1, id);
        // With the key at 1, the fields take indexes 2 to 12.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, BankInstitution obj, long sysUserID) throws Exception {
        // The fields take indexes 1 to 11, and the returned 12 binds the key in the where clause;
        // zero updated rows raises NO_DATA_FOUND.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, BankInstitution obj, int idx, long sysUserID) throws SQLException {
        // A missing address or country is written as SQL NULL rather than an ID.
        if (obj.getAddress() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getAddress().getID());
        }
        if (obj.getCountry() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCountry().getID());
        }
        stmt.setString(idx++, obj.getDescription());
        // Flags are written as Y or N, and the laundry-bank query below matches the literal Y
        // written here.
        stmt.setString(idx++, obj.isElevenProof() ? "Y" : "N");
        stmt.setString(idx++, obj.getIbanno());
        stmt.setString(idx++, obj.getIdCode());
        stmt.setString(idx++, obj.getInternalIdCode());
        stmt.setString(idx++, obj.isLaundryBank() ? "Y" : "N");
        stmt.setString(idx++, obj.getLaundryBankAccount());
        // The caller's sysUserID and the server's current time are stored, not the values held on
        // obj.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, BankInstitution obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which obj already holds.
            int idx = 2;
            // wasNull is read right after each getLong, because a NULL key comes back as 0 and
            // must become null, not a stub with ID 0.
            long addressID = rs.getLong(idx++);
            obj.setAddress(rs.wasNull() ? null : new Address(addressID));
            long countryID = rs.getLong(idx++);
            obj.setCountry(rs.wasNull() ? null : new Country(countryID));
            obj.setDescription(rs.getString(idx++));
            // Any value other than Y, including NULL, loads as false.
            obj.setElevenProof("Y".equals(rs.getString(idx++)));
            obj.setIbanno(rs.getString(idx++));
            obj.setIdCode(rs.getString(idx++));
            obj.setInternalIdCode(rs.getString(idx++));
            obj.setLaundryBank("Y".equals(rs.getString(idx++)));
            obj.setLaundryBankAccount(rs.getString(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Collects the keys of banks flagged Y in ascending ID order and closes that statement, then
     * loads each bank in full through the inherited loadInfo. If handle returns rather than
     * throwing, the keys read before the failure are still loaded.
     */
    private ArrayList getLaundryBankInstitutions(Transaction trans) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList al = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement("select BANKINSTITUTION_ID from BANKINSTITUTION where LAUNDRYBANK = 'Y' order by BANKINSTITUTION_ID");
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        for (Object id : ids) {
            BankInstitution obj = new BankInstitution(((Long) id).longValue());
            loadInfo(trans, obj);
            al.add(obj);
        }
        return al;
    }

    /**
     * This only passes the same criteria on to the inherited getCollection; no filtering is added
     * here.
     */
    public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(trans, sc);
    }

    /**
     * The first bank institution marked as the laundry's own bank, or null.
     */
    public BankInstitution getDefaultLaundryBankInstitution(Transaction trans) throws ServerArchipelException {
        // Every laundry bank is loaded in full even though only the lowest-ID one is returned;
        // when none is flagged, the result is null.
        ArrayList al = getLaundryBankInstitutions(trans);
        return al.isEmpty() ? null : (BankInstitution) al.get(0);
    }
}
