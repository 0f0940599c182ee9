/*
 * Reads and writes subcontractor rows in the SUBCONTRACTOR table and their linked address and
 * treatment-type rows. The constructor fills the inherited statement fields with the SQL built
 * below. loadInfo, create and store bind or read those statements by column position, so each
 * statement's column order and each method's index order must stay in step. The address and
 * treatment links go through the delegate fields: actionsBeforeCreatePO creates the address, and
 * the after-create and after-store hooks write the treatment links. Query methods fetch IDs first
 * and then load each subcontractor or treatment one at a time inside the caller's transaction.
 */
package obvatia.dal.product;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSubcontractor extends PersistenceDelegate<Subcontractor> implements IPDSubcontractor {

    /**
     * Delegates for the address, country, treatment-type and treatment-link rows; they are
     * dereferenced without null checks, so each must be set before any load, store or query that
     * reaches it.
     */
    private IPDAddress pdAddress;
    private IPDCountry pdCountry;
    private IPDTreatmentType pdTreatmentType;
    private IPDTreatmentsPerSubcontractor pdTreatmentsPerSubcontractor;

    public PDSubcontractor() {

        // The SQL is built once per instance; the order of columns in these strings is the order
        // the index counters in loadInfo and createOrStore rely on.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns every subcontractor, or, when the criterion "onlyactive" is true, only those whose
     * active window contains today; each matching ID triggers its own full load, so N rows cost N
     * extra lookups.
     */
    public ArrayList<Subcontractor> getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Subcontractor> al = null; // matching records only
        boolean onlyActive = false;
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            long id;

            String sqlStatement = getSQLSelectAll();
            SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyactive");
            if (co != null) {
                // The criterion value must be a Boolean; any other type fails the cast and goes to
                // the exception handler like any SQL error.
                onlyActive = (Boolean) co.value;
            }

            //Add the condition
            if (onlyActive) {
                // Appending with "and" works because the base query ends in "where 0=0"; both
                // bounds are inclusive, so a row with DATEACTIVE equal to today and DATEINACTIVE
                // equal to today still matches.
                sqlStatement = sqlStatement + " and SUBCONTRACTOR.DATEACTIVE <= ? and  SUBCONTRACTOR.DATEINACTIVE >= ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            if (onlyActive) {
                // The same date fills both placeholders, in the order they appear in the appended
                // clause.
                stmt.setDate(i++, currentDate);
                stmt.setDate(i++, currentDate);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint used here as the initial capacity; the list
            // still grows past it.
            al = new ArrayList<Subcontractor>(rs.getFetchSize());
            Subcontractor subcontractor;
            while (rs.next()) {
                // Only the ID column is used; load re-reads the full record, so the other selected
                // columns of this row are ignored.
                id = rs.getLong(1);
                subcontractor = new Subcontractor(id);
                load(trans, subcontractor);
                al.add(subcontractor);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, Subcontractor subcontractor) throws Exception {

        // Expects stmt to have the ID as its only parameter and to return columns in the order of
        // getSQLSelectOneRecord.
        int index = 1;
        ResultSet rs = null;

        try {
            stmt.setLong(1, subcontractor.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, so
                // callers can tell it apart from other SQL failures.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the ID the object already holds, so reading starts at column 2.
            index = 2;

            subcontractor.setName(rs.getString(index++));
            subcontractor.setFax(rs.getString(index++));
            subcontractor.setPhone(rs.getString(index++));
            subcontractor.setEMail(rs.getString(index++));
            subcontractor.setWebSite(rs.getString(index++));
            // Address and country get ID-only objects here; loadDetails fills in their fields. A
            // NULL foreign key reads as ID 0 through getLong.
            subcontractor.setAddress(new Address(rs.getLong(index++)));
            subcontractor.setCountry(new Country(rs.getLong(index++)));
            subcontractor.setDateActive(rs.getDate(index++));
            subcontractor.setDateInactive(rs.getDate(index++));
            // getInt returns 0 for a NULL number.
            subcontractor.setNumber(rs.getInt(index++));

            subcontractor.setSystemUserID(rs.getLong(index++));
            subcontractor.setTimestamp(rs.getTimestamp(index++));

        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(Transaction trans, Subcontractor subcontractor) throws ServerArchipelException {

        // Fills the ID-only address and country objects that loadInfo created.
        pdAddress.loadInfo(trans, subcontractor.getAddress());
        pdCountry.loadInfo(trans, subcontractor.getCountry());
    }

    @Override
    protected void actionsAfterStorePO(Transaction trans, Subcontractor subcontractor) throws ServerArchipelException {

        // The address is stored first; then links flagged 'D' are checked, and if any product-list
        // row still points at one, the whole save fails with a localized message before any link
        // is written. Example: two flagged links, one used by one PRODUCTLISTPERCUSTOMER row, give
        // a count of 1 and the exception.
        pdAddress.store(trans, subcontractor.getAddress());
        List<TreatmentsPerSubcontractor> treatmentsToDeleteList = new ArrayList<TreatmentsPerSubcontractor>();
        int numberOfLinkedRecords = 0;

        treatmentsToDeleteList = subcontractor.getAllTreatmentsType().stream()
                .filter(e -> e.getDbFlag() == 'D')
                .collect(Collectors.toCollection(ArrayList::new));

        // Skipping the count on an empty list is required, since getAllLinkedTreatmentsType cannot
        // build its IN clause from zero entries.
        if (!treatmentsToDeleteList.isEmpty()) {
            numberOfLinkedRecords = getAllLinkedTreatmentsType(trans, treatmentsToDeleteList);
        }
        if (numberOfLinkedRecords > 0) {
            throw new ServerArchipelException(getResourceBundle().getString(("msgErrorLinkedTreatmentsPerSubcontractor")));
        }

        // The full link list, flagged entries included, is passed on together with the
        // subcontractor's ID.
        pdTreatmentsPerSubcontractor.storeAll(trans, subcontractor.getID(), subcontractor.getAllTreatmentsType());



    }

    /**
     * Shared binder for insert and update: the insert takes the ID first, the update takes it last
     * in the WHERE clause, and both take the same ten data values, user ID and timestamp in
     * between, 13 parameters either way. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, Subcontractor subcontractor,
            long sysUserID, boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                // Any failure getting the next ID is replaced by an SQLException with a localized
                // message; the original exception is not attached.
                id = getTableNextID(conn, "SUBCONTRACTOR");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            //Object is modified in memory for later use after creating record
            subcontractor.setID(id);
            stmt.setLong(index++, subcontractor.getID());
        }
        stmt.setString(index++, subcontractor.getName());
        stmt.setString(index++, subcontractor.getFax());
        stmt.setString(index++, subcontractor.getPhone());
        stmt.setString(index++, subcontractor.getEMail());
        stmt.setString(index++, subcontractor.getWebSite());
        // A null address or country here throws before the statement runs.
        stmt.setLong(index++, subcontractor.getAddress().getID());
        stmt.setLong(index++, subcontractor.getCountry().getID());
        stmt.setDate(index++, subcontractor.getDateActive());
        stmt.setDate(index++, subcontractor.getDateInactive());
        stmt.setInt(index++, subcontractor.getNumber());

        stmt.setLong(index++, sysUserID);
        // The timestamp written is the current time at write, not the value held on the object,
        // and the object's own timestamp is not updated.
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, subcontractor.getID());
        }
        int rows = stmt.executeUpdate();
        // Zero updated rows means the record no longer exists for that ID, reported as
        // NO_DATA_FOUND; inserts are not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    protected void actionsBeforeCreatePO(Transaction trans, Subcontractor subcontractor) throws ServerArchipelException {
        // The address row is created before the subcontractor row.
        Address address = subcontractor.getAddress();
        pdAddress.create(trans, address);
    }

    @Override
    protected void actionsAfterCreatePO(Transaction trans, Subcontractor subcontractor) throws ServerArchipelException {
        // Links are written after the insert, using the ID that createOrStore has just set on the
        // object.
        pdTreatmentsPerSubcontractor.storeAll(trans, subcontractor.getID(), subcontractor.getAllTreatmentsType());
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, Subcontractor subcontractor, long sysUserID) throws Exception {

        // Create passes true so createOrStore allocates and binds a new ID first.
        return createOrStore(conn, stmt, subcontractor, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, Subcontractor subcontractor, long sysUserID) throws Exception {

        // Store passes false; the returned 0 is discarded.
        createOrStore(conn, stmt, subcontractor, sysUserID, false);
    }

    /**
     * The trailing "where 0=0" lets getCollection append conditions with "and" without checking
     * whether a WHERE exists.
     */
    private static String getSQLSelectAll() {
        return " select SUBCONTRACTOR_ID, "
                + "NAME, "
                + "FAX, "
                + "PHONE, "
                + "EMAIL, "
                + "WEBSITE, "
                + "ADDRESS_ID, "
                + "COUNTRY_ID,"
                + " DATEACTIVE, "
                + "DATEINACTIVE, "
                + "SUBCONTRACTORNUMBER, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + " from SUBCONTRACTOR "
                + " where 0=0";
    }

    /**
     * Same 13 columns as the select-all query, in the order loadInfo reads them.
     */
    private static String getSQLSelectOneRecord() {
        return " select SUBCONTRACTOR_ID, "
                + "NAME, "
                + "FAX, "
                + "PHONE, "
                + "EMAIL, "
                + "WEBSITE, "
                + "ADDRESS_ID, COUNTRY_ID, "
                + " DATEACTIVE, "
                + "DATEINACTIVE, "
                + "SUBCONTRACTORNUMBER, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + " from SUBCONTRACTOR "
                + " where SUBCONTRACTOR_ID = ? ";
    }

    /**
     * The 13 passed to getParams must equal the number of listed columns; adding a column means
     * changing this count and the binding in createOrStore.
     */
    private static String getSQLInsert() {
        return " insert into SUBCONTRACTOR  (SUBCONTRACTOR_ID, "
                + "NAME, "
                + "FAX, "
                + "PHONE, "
                + "EMAIL, "
                + "WEBSITE, "
                + "ADDRESS_ID, COUNTRY_ID, "
                + " DATEACTIVE, "
                + "DATEINACTIVE, "
                + "SUBCONTRACTORNUMBER, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + ")  values ( "
                + getParams(13) + " )";
    }

    /**
     * Twelve SET placeholders followed by the ID in the WHERE clause, which createOrStore binds
     * last.
     */
    private static String getSQLUpdate() {
        return " update SUBCONTRACTOR  set "
                + " NAME = ?, "
                + "FAX = ?, "
                + "PHONE = ?, "
                + "EMAIL = ?, "
                + "WEBSITE = ?, "
                + " ADDRESS_ID = ?, COUNTRY_ID = ?, DATEACTIVE = ?, "
                + "DATEINACTIVE = ?, "
                + "SUBCONTRACTORNUMBER = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ? "
                + " where SUBCONTRACTOR_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from SUBCONTRACTOR where SUBCONTRACTOR_ID = ? ";
    }

    /**
     * Reads the row's last user and timestamp while locking it: Oracle uses FOR UPDATE, every
     * other server gets the SQL Server hints holdlock and rowlock.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return " select SYSTEMUSER_ID, TIMESTAMP from SUBCONTRACTOR where SUBCONTRACTOR_ID = ? for update ";
        } else { //MS SQL. Other vendors?
            return " select SYSTEMUSER_ID, TIMESTAMP from SUBCONTRACTOR with (holdlock,rowlock) where SUBCONTRACTOR_ID = ? ";
        }
    }

    /**
     * Returns the link rows of one subcontractor; each link gets an ID-only treatment type before
     * its own loadInfo, and that treatment type is then loaded fully.
     */
    @Override
    public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(Transaction trans, long subcontractorID)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TreatmentsPerSubcontractor> treatmentsTypeList = new ArrayList<TreatmentsPerSubcontractor>();

        try {
            Connection con = trans.getConnection();
            String sqlStatement = "SELECT TSCP.TREATMENTSPERSUBCONTRACTOR_ID, TSCP.TREATMENTTYPE_ID \n"
                    + "  FROM  "
                    + "TREATMENTSPERSUBCONTRACTOR" + " TSCP\n"
                    + "   WHERE TSCP.SUBCONTRACTOR_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, subcontractorID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                TreatmentsPerSubcontractor treatmentTypePerSubcontractor = new TreatmentsPerSubcontractor(rs.getLong(1));
                TreatmentType treatmentType = new TreatmentType(rs.getLong(2));
                treatmentTypePerSubcontractor.setTreatmentType(treatmentType);
                pdTreatmentsPerSubcontractor.loadInfo(trans, treatmentTypePerSubcontractor);
                pdTreatmentType.load(trans, treatmentTypePerSubcontractor.getTreatmentType());
                treatmentsTypeList.add(treatmentTypePerSubcontractor);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return treatmentsTypeList;
    }

    /**
     * Lists treatment types flagged external and active with 'Y' that this subcontractor is not
     * yet linked to, each filled through loadInfo.
     */
    @Override
    public List<TreatmentType> getAllExternalAvailableTreatmentsType(Transaction trans, long subcontractorID) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TreatmentType> treatmentsTypeList = new ArrayList<TreatmentType>();

        try {
            Connection con = trans.getConnection();
            String sqlStatement = "SELECT TT.TREATMENTTYPE_ID \n"
                    + "  FROM  "
                    + "TREATMENTTYPE" + " TT\n"
                    + "   WHERE TT.EXTERNAL = 'Y'"
                    + "    AND TT.ACTIVE = 'Y'"
                    + " \tAND TT.TREATMENTTYPE_ID NOT IN ( "
                    + "select TPSC.TREATMENTTYPE_ID from  "
                    + "TREATMENTSPERSUBCONTRACTOR" + " TPSC"
                    + " where TPSC.SUBCONTRACTOR_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, subcontractorID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                TreatmentType treatmentType = new TreatmentType(rs.getLong(1));
                pdTreatmentType.loadInfo(trans, treatmentType);
                treatmentsTypeList.add(treatmentType);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return treatmentsTypeList;
    }

    /*
     * Get all subcontractors available for the current plant associated to system user
     */
    @Override
    public List<Subcontractor> getAllSubcontractorsForCurrentPlant(Transaction trans) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Subcontractor> subcontractorList = new ArrayList<Subcontractor>();
        Date currentDate  = new Date(System.currentTimeMillis());

        try {
            Connection con = trans.getConnection();
            String sqlStatement = "SELECT DISTINCT(S.SUBCONTRACTOR_ID) \n"
                    + "  FROM  "
                    + "SUBCONTRACTOR" + " S, "
                    + "TREATMENTSPERSUBCONTRACTOR" + " TSCP\n"
                    + "   WHERE TSCP.SUBCONTRACTOR_ID = S.SUBCONTRACTOR_ID " 
                    + "\t\tAND S.DATEACTIVE <= ? AND  S.DATEINACTIVE >= ? "
                    + "\t\tAND TSCP.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, currentDate);
            stmt.setDate(i++, currentDate);
            // The plant comes from the current session's business unit, so the result depends on
            // who is logged in.
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getPlant().getID());
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                Subcontractor subcontractor = new Subcontractor(rs.getLong(1));
                load(trans, subcontractor);
                subcontractorList.add(subcontractor);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return subcontractorList;
    }

    /*
     * Get the number of product list records linked to the treatments marked for deletion
     */
    public int getAllLinkedTreatmentsType(Transaction trans, List<TreatmentsPerSubcontractor> treatmentsToDeleteList)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TreatmentType> treatmentsTypeList = new ArrayList<TreatmentType>();
        int linkedRecords = 0;

        try {
            Connection con = trans.getConnection();

            // Builds one placeholder per entry and trims the final ", ". Example: three entries
            // give " ?,  ?,  ?, ", trimmed to " ?,  ?,  ?". With no entries the substring end is
            // -2 and an exception goes to the handler.
            StringBuilder treatmentsPerSubcontractorID = new StringBuilder();
            for (TreatmentsPerSubcontractor treatment : treatmentsToDeleteList) {
                treatmentsPerSubcontractorID.append(" ?, ");
            }
            String list = treatmentsPerSubcontractorID.substring(0, treatmentsPerSubcontractorID.length() - 2); // to remove the last ','

            String sqlStatement = "SELECT COUNT(1) \n"
                    + "  FROM  "
                    + "PRODUCTLISTPERCUSTOMER" + " PLPC, "
                    + "TREATMENTSPERSUBCONTRACTOR" + " TSCP, "
                    + "TREATMENTTYPE" + " TT\n"
                    + "    WHERE TSCP.TREATMENTSPERSUBCONTRACTOR_ID = PLPC.TREATMENTSPERSUBCONTRACTOR_ID "
                    + "   AND TSCP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID " + "\tAND  TSCP.TREATMENTSPERSUBCONTRACTOR_ID in ( "
                    + list + " )";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // IDs are bound in list order, matching the placeholders built above.
            for (TreatmentsPerSubcontractor treatmentID : treatmentsToDeleteList) {
                stmt.setLong(index++, treatmentID.getID());
            }
            rs = stmt.executeQuery();

            // COUNT always returns one row, giving 0 when no product-list row references the
            // flagged links; the join to TREATMENTTYPE counts only links whose treatment type row
            // exists.
            if (rs.next()) {
                linkedRecords = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return linkedRecords;
    }
}
