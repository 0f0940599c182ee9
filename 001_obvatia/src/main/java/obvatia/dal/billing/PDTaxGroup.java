/*
 * Maps TAXGROUP rows to TaxGroup objects and finds which tax group applies to a product, weighing
 * category, invoice line type, special charge, state or customer. create and store share
 * bindFields, so CREATE, STORE and LOAD must keep one column order. The lookups first select tax
 * group keys and then load each key in full through loadTaxGroups. A search therefore returns
 * complete objects, and a single-group search simply takes the first one. Failures in the lookups
 * go to ExceptionHandlerServer.handle, and the auto-replacement lookup chains the customer,
 * product and line type lookups into one fallback order.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDTaxGroup
 */
@Repository
public final class PDTaxGroup extends PersistenceDelegate<TaxGroup> implements IPDTaxGroup {

    public PDTaxGroup() {
        TABLE_FIELDS = "taxgroup_id, code, country_id, description, exportcode, notallocatableturnovergroup_id, oldtaxrate, startdatetaxrate, taxrate, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into TAXGROUP (TAXGROUP_ID, CODE, COUNTRY_ID, DESCRIPTION, EXPORTCODE, NOTALLOCATABLETURNOVERGROUP_ID, OLDTAXRATE, STARTDATETAXRATE, TAXRATE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update TAXGROUP set CODE = ?, COUNTRY_ID = ?, DESCRIPTION = ?, EXPORTCODE = ?, NOTALLOCATABLETURNOVERGROUP_ID = ?, OLDTAXRATE = ?, STARTDATETAXRATE = ?, TAXRATE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TAXGROUP_ID = ?";
        LOAD = "select TAXGROUP_ID, CODE, COUNTRY_ID, DESCRIPTION, EXPORTCODE, NOTALLOCATABLETURNOVERGROUP_ID, OLDTAXRATE, STARTDATETAXRATE, TAXRATE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from TAXGROUP where TAXGROUP_ID = ?";
        REMOVE = "delete from TAXGROUP where TAXGROUP_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, TaxGroup obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "TAXGROUP");
        obj.setID(id);
        stmt.setLong(1, id);
        // Fields fill columns 2 to 12 after the key: code, country, description, export code, not
        // allocatable turnover group, old rate, rate start date, rate, turnover group, user,
        // timestamp.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, TaxGroup obj, long sysUserID) throws Exception {
        // Fields fill columns 1 to 11, leaving 12 for the key in the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means the key is gone, reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, TaxGroup obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getCode());
        if (obj.getCountry() == null) {
            // Each missing reference is written as SQL NULL; loadInfo checks wasNull to turn it
            // back into null.
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCountry().getID());
        }
        stmt.setString(idx++, obj.getDescription());
        stmt.setString(idx++, obj.getExportCode());
        if (obj.getNotAllocatableTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getNotAllocatableTurnoverGroup().getID());
        }
        // The rates are primitive doubles, so a number is always stored here, never NULL.
        stmt.setDouble(idx++, obj.getOldTaxRate());
        stmt.setDate(idx++, obj.getStartDateTaxRate());
        stmt.setDouble(idx++, obj.getTaxRate());
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // The user is the one passed in and the timestamp is always the time of this write.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, TaxGroup obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, already on the object, so reading starts at 2.
            int idx = 2;
            obj.setCode(rs.getString(idx++));
            long countryID = rs.getLong(idx++);
            // getLong gives 0 for NULL, so wasNull tells a missing country from key 0; the same
            // check guards both turnover groups.
            obj.setCountry(rs.wasNull() ? null : new Country(countryID));
            obj.setDescription(rs.getString(idx++));
            obj.setExportCode(rs.getString(idx++));
            long notAllocatableTurnoverGroupID = rs.getLong(idx++);
            obj.setNotAllocatableTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(notAllocatableTurnoverGroupID));
            obj.setOldTaxRate(rs.getDouble(idx++));
            obj.setStartDateTaxRate(rs.getDate(idx++));
            obj.setTaxRate(rs.getDouble(idx++));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The tax group links per kind of parent: 2 product, 3 weighing category, 4 invoice line type, 5 special charge. */
    private static String relatedTaxTable(int type) {
        // Each fragment names its link table L and ends with the parent placeholder, so a caller
        // appends further conditions with "and" and binds the parent first.
        switch (type) {
        case 2:
            return "PRODUCTTAX L where L.PRODUCT_ID = ?";
        case 3:
            return "WEIGHINGCATEGORYTAX L where L.WEIGHINGCATEGORY_ID = ?";
        case 4:
            return "INVOICELINETYPETAX L where L.INVOICELINETYPE_ID = ?";
        case 5:
            return "SPECIALCHARGETAX L where L.SPECIALCHARGE_ID = ?";
        default:
            // Other types have no link table; getRelatedTaxGroup then returns null without running
            // a query.
            return null;
        }
    }

    /** The tax groups whose keys the query selects (first column), each loaded. */
    private ArrayList loadTaxGroups(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList taxGroups = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Parameters bind in order with setObject, starting at index 1.
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            // All keys are read and the query closed before any group is loaded; the fields are
            // set to null so the finally block does not close them a second time.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object id : ids) {
                TaxGroup tg = new TaxGroup(((Long) id).longValue());
                // One full load per key, keeping the query's order.
                loadInfo(trans, tg);
                taxGroups.add(tg);
            }
        } catch (Exception e) {
            // What the caller gets on failure depends on the handler; if it returns normally, the
            // groups loaded so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return taxGroups;
    }

    /** The tax group of the country linked to the product, weighing category, invoice line type or special charge; null when none is. */
    public TaxGroup getRelatedTaxGroup(int type, Transaction trans, long parentID, long countryID) throws ServerArchipelException {
        String links = relatedTaxTable(type);
        if (links == null) {
            return null;
        }
        // With type 2 this runs "select L.TAXGROUP_ID from PRODUCTTAX L where L.PRODUCT_ID = ? and
        // L.COUNTRY_ID = ?", bound with the parent and then the country.
        ArrayList al = loadTaxGroups(trans, "select L.TAXGROUP_ID from " + links + " and L.COUNTRY_ID = ?", parentID, countryID);
        // The query sets no order, so when several links exist for one parent and country, the
        // first row read wins.
        return al.isEmpty() ? null : (TaxGroup) al.get(0);
    }

    public TaxGroup getTaxGroupForCode(Transaction trans, String code, long countryID) throws ServerArchipelException {
        // The first group with the code in the country, or null when none exists.
        ArrayList al = loadTaxGroups(trans, "select TAXGROUP_ID from TAXGROUP where CODE = ? and COUNTRY_ID = ?", code, countryID);
        return al.isEmpty() ? null : (TaxGroup) al.get(0);
    }

    public ArrayList loadTaxGroupsForCountry(Transaction trans, long countryID) throws ServerArchipelException {
        return loadTaxGroups(trans, "select TAXGROUP_ID from TAXGROUP where COUNTRY_ID = ? order by CODE", countryID);
    }

    public ArrayList loadTaxGroupsForAllCountries(Transaction trans) throws ServerArchipelException {
        return loadTaxGroups(trans, "select TAXGROUP_ID from TAXGROUP order by COUNTRY_ID, CODE");
    }

    /** The tax groups of the country that defines the taxes. */
    public ArrayList loadDefaultTaxGroups(Transaction trans) throws ServerArchipelException {
        // Groups of every country flagged DEFINETAX 'Y', merged and ordered by code.
        return loadTaxGroups(trans, "select TG.TAXGROUP_ID from TAXGROUP TG, COUNTRY C where TG.COUNTRY_ID = C.COUNTRY_ID and C.DEFINETAX = 'Y' order by TG.CODE");
    }

    /** The tax groups that the state allows for the invoice line type. */
    public ArrayList loadStatesTaxGroups(Transaction trans, long statesID, long invoiceLineTypeID) throws ServerArchipelException {
        return loadTaxGroups(trans, "select TAXGROUP_ID from STATETAXGROUP where STATES_ID = ? and INVOICELINETYPE_ID = ? order by TAXGROUP_ID",
                statesID, invoiceLineTypeID);
    }

    public boolean existsTaxGroupForStateAndInvLineType(Transaction trans, long statesID, long taxGroupID, long invoiceLineTypeID) throws ServerArchipelException {
        // True when at least one STATETAXGROUP row matches all three keys; the matching groups are
        // loaded only to be counted.
        return !loadTaxGroups(trans, "select TAXGROUP_ID from STATETAXGROUP where STATES_ID = ? and TAXGROUP_ID = ? and INVOICELINETYPE_ID = ?",
                statesID, taxGroupID, invoiceLineTypeID).isEmpty();
    }

    /** Removes the tax groups with the code of the countries that do not define the taxes. */
    public void deleteTaxGroupsOfForeignCountries(Transaction trans, String code) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // nvl counts a country with no DEFINETAX value as not defining taxes, so its groups
            // with the code are deleted too; only countries flagged 'Y' keep theirs.
            stmt = trans.getConnection().prepareStatement("delete from TAXGROUP where CODE = ? and COUNTRY_ID in "
                    + "(select COUNTRY_ID from COUNTRY where nvl(DEFINETAX, 'N') <> 'Y')");
            stmt.setString(1, code);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The tax groups of the country per invoice line subtype, keyed "invoice line type id*subtype".
     */
    public Hashtable getTaxGroupPerInvoiceLineSubType(Transaction trans, long countryID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable keys = new Hashtable();
        Hashtable taxGroups = new Hashtable();
        try {
            stmt = trans.getConnection().prepareStatement("select S.INVOICELINETYPE_ID, S.SUBTYPE, T.TAXGROUP_ID from INVOICELINESUBTYPETAX T, INVOICELINESUBTYPE S "
                    + "where T.INVOICELINESUBTYPE_ID = S.INVOICELINESUBTYPE_ID and T.COUNTRY_ID = ?");
            stmt.setLong(1, countryID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Line type 12 with subtype 3 gives the key "12*3"; when two rows give the same
                // key, the later row's group replaces the earlier one.
                keys.put(rs.getLong(1) + "*" + rs.getLong(2), Long.valueOf(rs.getLong(3)));
            }
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            // Each key's group is loaded after the query is closed; the Hashtable keeps no order.
            for (Object key : keys.keySet()) {
                TaxGroup tg = new TaxGroup(((Long) keys.get(key)).longValue());
                loadInfo(trans, tg);
                taxGroups.put(key, tg);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return taxGroups;
    }

    /**
     * The turnover group of the tax group with the code among the given ones: its allocatable one
     * (allocatable), or else the one for amounts that cannot be allocated; null when none fits.
     */
    public TurnoverGroup getTurnoverForTax(ArrayList taxes, String code, boolean allocatable) throws ServerArchipelException {
        // Works on the given list alone, without the database; the first group with the code wins.
        if (taxes == null || code == null) {
            return null;
        }
        for (Object o : taxes) {
            TaxGroup tg = (TaxGroup) o;
            if (code.equals(tg.getCode())) {
                return allocatable ? tg.getTurnoverGroup() : tg.getNotAllocatableTurnoverGroup();
            }
        }
        return null;
    }

    /**
     * The tax group the customer has for the parent (2 product, 3 weighing category, 4 invoice line
     * type, 5 special charge) and tax type, the one with the latest start date on or before the end
     * date; null when the customer has none.
     */
    public TaxGroup getRelatedTaxGroupPerCustomer(int type, Transaction trans, long parentID, long customerID, int taxType, Date endDate) throws ServerArchipelException {
        // Sorting by start date descending with nulls last puts the latest start on or before the
        // end date first, so a row without a start date is used only when no dated row qualifies.
        // With start dates d1 < d2 and an end date between them, d1's group is returned.
        ArrayList al = loadTaxGroups(trans, "select TAXGROUP_ID from CUSTOMERTAXGROUP where PARENTTYPE = ? and PARENT_ID = ? and CUSTOMER_ID = ? "
                + "and TAXTYPE = ? and (STARTDATE is null or STARTDATE <= ?) order by STARTDATE desc nulls last",
                type, parentID, customerID, taxType, endDate);
        return al.isEmpty() ? null : (TaxGroup) al.get(0);
    }

    /**
     * The tax group of a line that replaces a product automatically: the customer's own group for
     * the invoice line type first, then the product's group in the country, then the invoice line
     * type's group in the country.
     */
    public TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType(Transaction trans, long customerID, long productID, long countryID, long invoiceLineTypeID) throws ServerArchipelException {
        // The customer lookup uses tax type 0 and today as the end date.
        TaxGroup tg = getRelatedTaxGroupPerCustomer(4, trans, invoiceLineTypeID, customerID, 0, new Date(System.currentTimeMillis()));
        if (tg == null) {
            tg = getRelatedTaxGroup(2, trans, productID, countryID);
        }
        if (tg == null) {
            tg = getRelatedTaxGroup(4, trans, invoiceLineTypeID, countryID);
        }
        return tg;
    }
}
