/*
 * Maps SQSETINCIRCULATION rows to SQSetInCirculation objects and back over JDBC, as a Spring
 * repository built on the PersistenceDelegate base. The constructor fills the CREATE, STORE, LOAD
 * and REMOVE statements. createOrStore and loadInfo bind and read those statements by position, so
 * the column order in the strings and in the binding code must stay aligned. The other methods
 * build their own SQL on the transaction's connection: a criteria-driven list load, invoice-line
 * selection joined to status quo headers and distribution points, a summed charge lookup shaped by
 * SQProcessHelper, and two yes/no checks over year/week ranges and wearer inventory. Each
 * Transaction-based method passes failures to ExceptionHandlerServer and closes its result set and
 * statement in a finally block.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * No method here opens, commits or rolls back anything. Each one works on the Connection or
 * PreparedStatement it is handed, or on the connection taken from the Transaction it is given.
 */
@Repository
public final class PDSQSetInCirculation extends PersistenceDelegate<SQSetInCirculation> implements IPDSQSetInCirculation {
    
    /**
     * Supplies the special size ID that getLinesToInvoiceForCustomer binds as its first marker,
     * whenever the textile controlling or budget invoicing module is active.
     */
    private IPDSizeDefinition pdSizeDefinition;
    
    /**
     * Only fills the inherited SQL strings. The marker positions in these strings are the contract
     * that createOrStore and loadInfo follow.
     */
    public PDSQSetInCirculation() {
        // getParams(28) yields one marker per listed column. createOrStore binds them 1 to 28 in
        // exactly this order, with the key first and weareremployment_link_id last.
        CREATE = "insert into SQSETINCIRCULATION (sqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, product_link_id " +
        "\t, sizedefinition_link_id, finishingmethod_id, changesperweek, numberemploymentscharge, numberemploymentsfree, maxinv " +
        "\t, totalcircinv, freemaxinv, freecircinv, variationemploymentscharge, variationemploymentsfree, variationmaxinv " +
        "\t, variationtotalcircinv, variationfreemaxinv, variationfreecircinv, systemuser_id, timestamp, numberemplcustrentstop " +
        "\t, variationemplcustrentstop, numberemploymentsrentstop, variationemploymentsrentstop, weareremployment_link_id) values (" + getParams(28) + ")";
        
        // Rewrites all 28 columns, the key included, and adds a 29th marker in the WHERE clause.
        // createOrStore binds that marker only when it is not creating.
        STORE = "update SQSETINCIRCULATION set sqsetincirculation_id = ?, statusquoheader_id = ?, customer_link_id = ?, department_link_id = ?, distributionpoint_link_id = ?, " +
        "\tproduct_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, changesperweek = ?, numberemploymentscharge = ?, numberemploymentsfree = ?, " +
        " \tmaxinv = ?, totalcircinv = ?, freemaxinv = ?, freecircinv = ?, variationemploymentscharge = ?, variationemploymentsfree = ?, " +
        " \tvariationmaxinv = ?, variationtotalcircinv = ?, variationfreemaxinv = ?, variationfreecircinv = ?, systemuser_id = ?, timestamp = ?, " +
        " \tnumberemplcustrentstop = ?, variationemplcustrentstop = ?, numberemploymentsrentstop = ?, variationemploymentsrentstop = ?, weareremployment_link_id = ? where sqsetincirculation_id = ? ";
        // Column 1 is the key the caller already holds, which is why loadInfo starts reading at
        // column 2. The other 27 columns follow the same order as CREATE.
        LOAD = "select sqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, product_link_id " +
        "\t, sizedefinition_link_id, finishingmethod_id, changesperweek, numberemploymentscharge, numberemploymentsfree, maxinv " +
        "\t, totalcircinv, freemaxinv, freecircinv, variationemploymentscharge, variationemploymentsfree, variationmaxinv " +
        "\t, variationtotalcircinv, variationfreemaxinv, variationfreecircinv, systemuser_id, timestamp, numberemplcustrentstop " +
        "\t, variationemplcustrentstop, numberemploymentsrentstop, variationemploymentsrentstop, weareremployment_link_id from SQSETINCIRCULATION where sqsetincirculation_id = ? ";
        // Takes the row ID as its single marker.
        REMOVE = "delete from SQSETINCIRCULATION where sqsetincirculation_id = ?";
    }
    
    
    /**
     * Loads every row matching the selection criteria into a list of fully populated
     * SQSetInCirculation objects. Reference columns become stub objects carrying only their ID, or
     * null when the column is NULL.
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            // The constant "WHERE 0=0" lets an optional filter be appended with a plain " AND "
            // without checking whether a WHERE already exists. With no criteria, the whole table
            // is returned.
            String sqlStatement = "SELECT SQSETINCIRCULATION_ID,STATUSQUOHEADER_ID,CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, "
            + "DISTRIBUTIONPOINT_LINK_ID,PRODUCT_LINK_ID,SIZEDEFINITION_LINK_ID,FINISHINGMETHOD_ID,"
            + "CHANGESPERWEEK,NUMBEREMPLOYMENTSCHARGE,NUMBEREMPLOYMENTSFREE,MAXINV,TOTALCIRCINV,FREEMAXINV,"
            + "FREECIRCINV,VARIATIONEMPLOYMENTSCHARGE,VARIATIONEMPLOYMENTSFREE,VARIATIONMAXINV,VARIATIONTOTALCIRCINV,"
            + " VARIATIONFREEMAXINV,VARIATIONFREECIRCINV,SYSTEMUSER_ID,TIMESTAMP, NUMBEREMPLCUSTRENTSTOP, "
            + "VARIATIONEMPLCUSTRENTSTOP, NUMBEREMPLOYMENTSRENTSTOP, VARIATIONEMPLOYMENTSRENTSTOP, "
            + "WEAREREMPLOYMENT_LINK_ID FROM SQSETINCIRCULATION WHERE 0=0 ";
            
            
            // A null result means the criteria produce no filter, so both the AND clause and the
            // variable binding are skipped.
            String sqlWhere = getSQLWhere(sc);
            
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            stmt = con.prepareStatement(sqlStatement);
            
            // Binding is tied to the same null check as the WHERE text, so markers are bound only
            // when getSQLWhere actually added them.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            
            
            rs = stmt.executeQuery();
            
            // The fetch size only sets the list's initial capacity. The list still grows to hold
            // every row.
            al = new ArrayList(rs.getFetchSize());
            
            while (rs.next()) {
                int columnIndex = 1;
                
                // The key is read without a NULL check, because it is the table's identifier.
                long sqSetInCirculationID = rs.getLong(columnIndex++);
                SQSetInCirculation sqsetincirculation = new SQSetInCirculation(sqSetInCirculationID);
                
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing link apart
                // from ID 0. A NULL foreign key becomes a null reference, not a stub with ID 0.
                // The same pattern repeats for each link column.
                long statusQuoHeaderID = rs.getLong(columnIndex++); // rs.getXXX(2)
                if (rs.wasNull()) {
                    sqsetincirculation.setStatusQuoHeader(null);
                } else {
                    sqsetincirculation.setStatusQuoHeader(new StatusQuoHeader(statusQuoHeaderID));
                }
                
                long customerID = rs.getLong(columnIndex++); // rs.getXXX(3)
                if (rs.wasNull()) {
                    sqsetincirculation.setCustomer(null);
                } else {
                    sqsetincirculation.setCustomer(new Customer(customerID));
                }
                
                
                long departmentID = rs.getLong(columnIndex++); // rs.getXXX(4)
                if (rs.wasNull()) {
                    sqsetincirculation.setDepartment(null);
                } else {
                    sqsetincirculation.setDepartment(new Department(departmentID));
                }
                
                long distributionPointID = rs.getLong(columnIndex++); // rs.getXXX(5)
                if (rs.wasNull()) {
                    sqsetincirculation.setDistributionPoint(null);
                } else {
                    sqsetincirculation.setDistributionPoint(new DistributionPoint(distributionPointID));
                }
                
                long productID = rs.getLong(columnIndex++); // rs.getXXX(6)
                if (rs.wasNull()) {
                    sqsetincirculation.setProduct(null);
                } else {
                    sqsetincirculation.setProduct(new Product(productID));
                }
                
                long sizeDefinitionID = rs.getLong(columnIndex++); // rs.getXXX(7)
                if (rs.wasNull()) {
                    sqsetincirculation.setSizeDefinition(null);
                } else {
                    sqsetincirculation.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                }
                
                long finishingMethodID = rs.getLong(columnIndex++); // rs.getXXX(8)
                if (rs.wasNull()) {
                    sqsetincirculation.setFinishingMethod(null);
                } else {
                    sqsetincirculation.setFinishingMethod(new FinishingMethod(finishingMethodID));
                }
                
                // Counts and inventory figures get no wasNull check, so a NULL in any of these
                // columns reaches the object as 0.
                sqsetincirculation.setChangesPerWeek(rs.getInt(columnIndex++)); // rs.getXXX(9)
                sqsetincirculation.setNumberEmploymentsCharge(rs.getLong(columnIndex++)); // rs.getXXX(10)
                sqsetincirculation.setNumberEmploymentsFree(rs.getLong(columnIndex++)); // rs.getXXX(11)
                
                sqsetincirculation.setMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(12)
                sqsetincirculation.setTotalCircInv(rs.getLong(columnIndex++)); // rs.getXXX(13)
                sqsetincirculation.setFreeMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(14)
                sqsetincirculation.setFreeCircInv(rs.getLong(columnIndex++)); // rs.getXXX(15)
                
                sqsetincirculation.setVariationEmploymentsCharge(rs.getLong(columnIndex++)); // rs.getXXX(16)
                sqsetincirculation.setVariationEmploymentsFree(rs.getLong(columnIndex++)); // rs.getXXX(17)
                sqsetincirculation.setVariationMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(18)
                sqsetincirculation.setVariationTotalCircInv(rs.getLong(columnIndex++)); // rs.getXXX(19)
                sqsetincirculation.setVariationFreeMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(20)
                sqsetincirculation.setVariationFreeCircInv(rs.getLong(columnIndex++)); // rs.getXXX(21)
                
                sqsetincirculation.setSystemUserID(rs.getLong(columnIndex++)); // rs.getXXX(22)
                // getTimestamp returns null for a NULL column, so the object's timestamp may be
                // null.
                sqsetincirculation.setTimestamp(rs.getTimestamp(columnIndex++)); // rs.getXXX(23)
                
                sqsetincirculation.setNumberEmplCustRentStop(rs.getLong(columnIndex++)); // rs.getXXX(24)
                sqsetincirculation.setVariationEmplCustRentStop(rs.getLong(columnIndex++)); // rs.getXXX(25)
                sqsetincirculation.setNumberEmploymentsRentStop(rs.getLong(columnIndex++)); // rs.getXXX(26)
                sqsetincirculation.setVariationEmploymentsRentStop(rs.getLong(columnIndex++)); // rs.getXXX(27)
                
                // Column 28 is the last one selected, so any column added to the SELECT must also
                // be read here in the same position.
                long wearerEmploymentID = rs.getLong(columnIndex++); // rs.getXXX(28)
                if (rs.wasNull()) {
                    sqsetincirculation.setWearerEmployment(null);
                } else {
                    sqsetincirculation.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
                }
                
                al.add(sqsetincirculation);
            }
        } catch (Exception e) {
            // The failure goes to the shared handler. If it returns instead of throwing, the
            // method returns whatever the list held at that moment, which is null if the failure
            // came before the list was created.
            ExceptionHandlerServer.handle((e));
            
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    
    /**
     * Fills an existing object in place from the LOAD statement the caller prepared. The object's
     * own ID is the only input.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, SQSetInCirculation po) throws Exception {
        SQSetInCirculation sqsetincirculation = po;
        stmt.setLong(1, sqsetincirculation.getID());
        ResultSet rs = null;
        
        try {
            rs = stmt.executeQuery();
            // A missing row becomes an SQLException whose vendor code is
            // ExceptionHandlerServer.NO_DATA_FOUND, so callers can tell "not found" apart from
            // other SQL errors.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                // Reading starts at column 2 because column 1 is the ID already set on the object.
                // The link columns follow the same NULL-to-null rule as in getCollection.
                int columnIndex = 2;
                
                long statusQuoHeaderID = rs.getLong(columnIndex++); // rs.getXXX(2)
                if (rs.wasNull()) {
                    sqsetincirculation.setStatusQuoHeader(null);
                } else {
                    sqsetincirculation.setStatusQuoHeader(new StatusQuoHeader(statusQuoHeaderID));
                }
                
                long customerID = rs.getLong(columnIndex++); // rs.getXXX(3)
                if (rs.wasNull()) {
                    sqsetincirculation.setCustomer(null);
                } else {
                    sqsetincirculation.setCustomer(new Customer(customerID));
                }
                
                
                long departmentID = rs.getLong(columnIndex++); // rs.getXXX(4)
                if (rs.wasNull()) {
                    sqsetincirculation.setDepartment(null);
                } else {
                    sqsetincirculation.setDepartment(new Department(departmentID));
                }
                
                long distributionPointID = rs.getLong(columnIndex++); // rs.getXXX(5)
                if (rs.wasNull()) {
                    sqsetincirculation.setDistributionPoint(null);
                } else {
                    sqsetincirculation.setDistributionPoint(new DistributionPoint(distributionPointID));
                }
                
                long productID = rs.getLong(columnIndex++); // rs.getXXX(6)
                if (rs.wasNull()) {
                    sqsetincirculation.setProduct(null);
                } else {
                    sqsetincirculation.setProduct(new Product(productID));
                }
                
                long sizeDefinitionID = rs.getLong(columnIndex++); // rs.getXXX(7)
                if (rs.wasNull()) {
                    sqsetincirculation.setSizeDefinition(null);
                } else {
                    sqsetincirculation.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                }
                
                long finishingMethodID = rs.getLong(columnIndex++); // rs.getXXX(8)
                if (rs.wasNull()) {
                    sqsetincirculation.setFinishingMethod(null);
                } else {
                    sqsetincirculation.setFinishingMethod(new FinishingMethod(finishingMethodID));
                }
                
                sqsetincirculation.setChangesPerWeek(rs.getInt(columnIndex++)); // rs.getXXX(9)
                sqsetincirculation.setNumberEmploymentsCharge(rs.getLong(columnIndex++)); // rs.getXXX(10)
                sqsetincirculation.setNumberEmploymentsFree(rs.getLong(columnIndex++)); // rs.getXXX(11)
                
                sqsetincirculation.setMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(12)
                sqsetincirculation.setTotalCircInv(rs.getLong(columnIndex++)); // rs.getXXX(13)
                sqsetincirculation.setFreeMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(14)
                sqsetincirculation.setFreeCircInv(rs.getLong(columnIndex++)); // rs.getXXX(15)
                
                sqsetincirculation.setVariationEmploymentsCharge(rs.getLong(columnIndex++)); // rs.getXXX(16)
                sqsetincirculation.setVariationEmploymentsFree(rs.getLong(columnIndex++)); // rs.getXXX(17)
                sqsetincirculation.setVariationMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(18)
                sqsetincirculation.setVariationTotalCircInv(rs.getLong(columnIndex++)); // rs.getXXX(19)
                sqsetincirculation.setVariationFreeMaxInv(rs.getLong(columnIndex++)); // rs.getXXX(20)
                sqsetincirculation.setVariationFreeCircInv(rs.getLong(columnIndex++)); // rs.getXXX(21)
                
                sqsetincirculation.setSystemUserID(rs.getLong(columnIndex++)); // rs.getXXX(22)
                sqsetincirculation.setTimestamp(rs.getTimestamp(columnIndex++)); // rs.getXXX(23)
                
                sqsetincirculation.setNumberEmplCustRentStop(rs.getLong(columnIndex++)); // rs.getXXX(24)
                sqsetincirculation.setVariationEmplCustRentStop(rs.getLong(columnIndex++)); // rs.getXXX(25)
                sqsetincirculation.setNumberEmploymentsRentStop(rs.getLong(columnIndex++)); // rs.getXXX(26)
                sqsetincirculation.setVariationEmploymentsRentStop(rs.getLong(columnIndex++)); // rs.getXXX(27)
                
                long wearerEmploymentID = rs.getLong(columnIndex++); // rs.getXXX(28)
                if (rs.wasNull()) {
                    sqsetincirculation.setWearerEmployment(null);
                } else {
                    sqsetincirculation.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
                }
            }
        } finally {
            // Only the result set is closed here. The statement belongs to the caller that
            // prepared it.
            DbUtils.close(rs);
        }
    }
    
    
    
    
    
    /**
     * Binds all CREATE or STORE markers from the object and runs the statement. The statement must
     * be prepared from CREATE when createOperation is true and from STORE otherwise, because only
     * STORE has the 29th marker. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        SQSetInCirculation sqsetincirculation = (SQSetInCirculation)po;
        if (createOperation) {
            // The next ID comes from the table's ID source and is set on the object before
            // executeUpdate runs. Callers therefore see the new ID on po as well as in the return
            // value.
            id = getTableNextID(conn, "SQSETINCIRCULATION");
            stmt.setLong(1, id);
            po.setID(id);
        } else {
            // On store, column 1 is rewritten with the object's current ID, so the key itself
            // stays unchanged.
            stmt.setLong(1, sqsetincirculation.getID());
        }
        
        // Each optional link is bound as NUMERIC NULL when the reference is absent; otherwise its
        // ID is bound. This mirrors the wasNull handling in the load methods.
        if (sqsetincirculation.getStatusQuoHeader() == null) {
            stmt.setNull(2, Types.NUMERIC);
        } else {
            stmt.setLong(2, sqsetincirculation.getStatusQuoHeader().getID());
        }
        
        
        if (sqsetincirculation.getCustomer() == null) {
            stmt.setNull(3, Types.NUMERIC);
        } else {
            stmt.setLong(3, sqsetincirculation.getCustomer().getID());
        }
        
        if (sqsetincirculation.getDepartment() == null) {
            stmt.setNull(4, Types.NUMERIC);
        } else {
            stmt.setLong(4, sqsetincirculation.getDepartment().getID());
        }
        
        if (sqsetincirculation.getDistributionPoint() == null) {
            stmt.setNull(5, Types.NUMERIC);
        } else {
            stmt.setLong(5, sqsetincirculation.getDistributionPoint().getID());
        }
        
        if (sqsetincirculation.getProduct() == null) {
            stmt.setNull(6, Types.NUMERIC);
        } else {
            stmt.setLong(6, sqsetincirculation.getProduct().getID());
        }
        
        
        if (sqsetincirculation.getSizeDefinition() == null) {
            stmt.setNull(7, Types.NUMERIC);
        } else {
            stmt.setLong(7, sqsetincirculation.getSizeDefinition().getID());
        }
        
        if (sqsetincirculation.getFinishingMethod() == null) {
            stmt.setNull(8, Types.NUMERIC);
        } else {
            stmt.setLong(8, sqsetincirculation.getFinishingMethod().getID());
        }
        
        // changesPerWeek is read back with getInt, so values bound here must fit in an int to
        // round-trip.
        stmt.setLong(9, sqsetincirculation.getChangesPerWeek());
        stmt.setLong(10, sqsetincirculation.getNumberEmploymentsCharge());
        stmt.setLong(11, sqsetincirculation.getNumberEmploymentsFree());
        stmt.setLong(12, sqsetincirculation.getMaxInv());
        stmt.setLong(13, sqsetincirculation.getTotalCircInv());
        stmt.setLong(14, sqsetincirculation.getFreeMaxInv());
        stmt.setLong(15, sqsetincirculation.getFreeCircInv());
        
        stmt.setLong(16, sqsetincirculation.getVariationEmploymentsCharge());
        stmt.setLong(17, sqsetincirculation.getVariationEmploymentsFree());
        stmt.setLong(18, sqsetincirculation.getVariationMaxInv());
        stmt.setLong(19, sqsetincirculation.getVariationTotalCircInv());
        stmt.setLong(20, sqsetincirculation.getVariationFreeMaxInv());
        stmt.setLong(21, sqsetincirculation.getVariationFreeCircInv());
        
        
        // The system user comes from the parameter, not from the object. The timestamp is the
        // server clock at bind time, so any timestamp already on the object is ignored when
        // writing.
        stmt.setLong(22, sysUserID);
        stmt.setTimestamp(23, new Timestamp(System.currentTimeMillis()));
        
        
        stmt.setLong(24, sqsetincirculation.getNumberEmplCustRentStop());
        stmt.setLong(25, sqsetincirculation.getVariationEmplCustRentStop());
        stmt.setLong(26, sqsetincirculation.getNumberEmploymentsRentStop());
        stmt.setLong(27, sqsetincirculation.getVariationEmploymentsRentStop());
        
        
        if (sqsetincirculation.getWearerEmployment() == null) {
            stmt.setNull(28, Types.NUMERIC);
        } else {
            stmt.setLong(28, sqsetincirculation.getWearerEmployment().getID());
        }
        
        
        // The WHERE marker gets the same ID as column 1, so the update targets the object's own
        // row.
        if (!createOperation) {
            stmt.setLong(29, po.getID());
        }
        
        int rows = stmt.executeUpdate();
        // Only updates are checked. For example, storing an object whose row has been deleted
        // updates 0 rows and raises NO_DATA_FOUND. Inserts are not checked this way.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        return id;
    }
    
    /**
     * Always inserts and returns the newly assigned ID.
     */
    public long create(Connection conn, PreparedStatement stmt, SQSetInCirculation po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }
    
    /**
     * Always updates; the 0 returned by createOrStore is discarded.
     */
    public void store(Connection conn, PreparedStatement stmt, SQSetInCirculation po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }
    
    
    /**
     * Translates a property name into its column. Only "statusQuoHeader" is mapped; any other name
     * raises IllegalArgumentException, and a null name raises NullPointerException from equals.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("statusQuoHeader")) {
            return "STATUSQUOHEADER_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
    
    
    
    
    /**
     * Same as the six-argument form with no activity list, so no activity filter is applied.
     */
    public ArrayList getLinesToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate)
    throws ServerArchipelException {
        return getLinesToInvoiceForCustomer(trans, customerID, invoiceBusinessUnitID, fromDate, toDate, null);
    }
    
    
    /**
     * True when either the TEXTILECONTROLLING or the BUDGETMGMTINVOICING module is present. Each
     * lookup is guarded on its own: a failure is only logged and counts as "module absent", so one
     * failing lookup does not hide the other.
     */
    private boolean hasTextileControlling() {
        
        boolean hasTextileControlling = false;
        try {
            hasTextileControlling = AppServer.getInstance().hasModule("TEXTILECONTROLLING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        boolean hasBUDGETMGMTINVOICING = false;
        try {
            hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule("BUDGETMGMTINVOICING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        // The two flags are combined with OR. For example, with only budget invoicing licensed the
        // result is still true.
        hasTextileControlling |= hasBUDGETMGMTINVOICING;
        
        return hasTextileControlling;
        
        
    }
    
    /**
     * Returns the status quo lines to invoice for one customer, each with its distribution point,
     * cost center, product, size, finishing method, charge counts, header year/week/date and a
     * no-department-budget flag. Markers are bound in the order they appear in the SQL: optional
     * special size, type, optional dates, customer, optional business unit, then the optional
     * activity IDs.
     */
    public ArrayList getLinesToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate,
    ArrayList customerActivities)
    throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null list and an empty list are treated alike: both mean no activity filter and no
        // join to PRODUCT/PRODUCTGROUP.
        boolean isInvoicedPerActivity = (customerActivities != null && customerActivities.size() > 0);
        int index = 1;
        
        try {
            // With either module active, the last column comes from a correlated subquery that
            // yields 1 when the line's department has a no-budget entry for the customer's product
            // list, matching either the line's own size or the special size. Its single marker
            // comes before all WHERE markers. Without the modules the column is the constant 0.
            String sqlStatement = "select SQSC.SQSETINCIRCULATION_ID, SQSC.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, " +
            "SQSC.PRODUCT_LINK_ID, SQSC.SIZEDEFINITION_LINK_ID, SQSC.FINISHINGMETHOD_ID, SQSC.CHANGESPERWEEK, " +
            "SQSC.NUMBEREMPLOYMENTSCHARGE, SQH.STATUSQUOHEADER_ID, SQH.YEAR, SQH.WEEK, SQH.STATUSQUODATE, SQSC.VARIATIONEMPLOYMENTSCHARGE, SQSC.WEAREREMPLOYMENT_LINK_ID " +
            (hasTextileControlling() ?
                " ,(select 1 from nobudgetdepartment nb, productlistpercustomer plpc \n" +
                "                                     where nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" +
                "                                      and plpc.product_id = SQSC.Product_Link_Id\n" +
                "                                      and plpc.customer_id = SQSC.Customer_Link_Id\n" +
                "                                      and plpc.finishingmethod_id = SQSC.Finishingmethod_Id\n" +
                "                                      and (plpc.sizedefinition_id = SQSC.Sizedefinition_Link_Id or plpc.sizedefinition_id = ?)\n" +
                "                                                                 and nb.department_id = SQSC.DEPARTMENT_LINK_ID)  ":
                ", 0 ")+
            "from SQSETINCIRCULATION SQSC, STATUSQUOHEADER SQH, DISTRIBUTIONPOINT DIP ";
            // The product and product group tables are joined only for activity filtering, to
            // reach PG.ACTIVITY_ID from the line's product.
            sqlStatement = sqlStatement + (isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ");
            // The date range is inclusive at both ends and is added only when fromDate is set. An
            // invoice business unit ID of -1 or lower means "any unit"; 0 or higher filters on it.
            sqlStatement = sqlStatement + " where SQSC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID and SQH.STATUSQUOTYPE = ? and " +
            (fromDate != null ? "SQH.STATUSQUODATE >= ? and SQH.STATUSQUODATE <= ? and " : "") +
            "SQSC.CUSTOMER_LINK_ID = ? and " + (invoiceBusinessUnitID > -1 ? "SQH.INVOICEBUSINESSUNIT_ID = ? and " : "") +
            "SQSC.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID ";
            // The IN list needs one marker per activity; the binding loop below binds exactly
            // customerActivities.size() IDs.
            sqlStatement = sqlStatement + (isInvoicedPerActivity ?
                " and SQSC.PRODUCT_LINK_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n PG.ACTIVITY_ID in " +
                ABSUtil.addMarksInSQLStatement(customerActivities.size())
                : " ");
            // The trailing " desc" applies only to STATUSQUODATE, the last sort key. Without a
            // date range, the latest date comes first within each group of the other keys.
            sqlStatement = sqlStatement + "order by SQH.INVOICEBUSINESSUNIT_ID, SQSC.DISTRIBUTIONPOINT_LINK_ID, " + "SQSC.PRODUCT_LINK_ID, SQSC.SIZEDEFINITION_LINK_ID, " +
            "SQSC.FINISHINGMETHOD_ID, SQSC.CHANGESPERWEEK, SQH.STATUSQUODATE " + (fromDate == null ? " desc" : "");
            
            
            
            stmt = con.prepareStatement(sqlStatement);
            
            
            ArrayList result = new ArrayList();
            
            // hasTextileControlling is evaluated again here. It must give the same answer as
            // during SQL construction, or the marker positions shift by one.
            if (hasTextileControlling()) {
                
                stmt.setLong(index++, this.pdSizeDefinition.getSpecialSizeID(trans));
            }
            
            // The literal 2 is bound to SQH.STATUSQUOTYPE; existInfoOnWearerLevel uses the same
            // value.
            stmt.setInt(index++, 2);
            
            if (fromDate != null) {
                // toDate is bound whenever fromDate is set, matching the two markers the range
                // clause adds.
                stmt.setDate(index++, fromDate);
                stmt.setDate(index++, toDate);
            }
            
            stmt.setLong(index++, customerID);
            
            if (invoiceBusinessUnitID > -1) {
                stmt.setLong(index++, invoiceBusinessUnitID);
            }
            
            // Activity IDs are bound in list order, each taken from the CustomerActivities entry's
            // activity.
            if (isInvoicedPerActivity) {
                for (Iterator activityIterator = customerActivities.iterator(); activityIterator.hasNext();
                ) {
                    CustomerActivities customerActivity = (CustomerActivities)activityIterator.next();
                    stmt.setLong(index++, customerActivity.getActivity().getID());
                }
            }
            
            
            rs = stmt.executeQuery();
            
            
            while (rs.next()) {
                
                
                int columnIndex = 1;
                
                // No wasNull checks are made here. A NULL link column, such as a missing
                // WEAREREMPLOYMENT_LINK_ID, becomes a stub with ID 0 rather than a null reference.
                SQSetInCirculation sqsc = new SQSetInCirculation(rs.getLong(columnIndex++));
                sqsc.setDistributionPoint(new DistributionPoint(rs.getLong(columnIndex++)));
                sqsc.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(columnIndex++)));
                
                sqsc.setProduct(new Product(rs.getLong(columnIndex++)));
                sqsc.setSizeDefinition(new SizeDefinition(rs.getLong(columnIndex++)));
                sqsc.setFinishingMethod(new FinishingMethod(rs.getLong(columnIndex++)));
                sqsc.setChangesPerWeek(rs.getInt(columnIndex++));
                sqsc.setNumberEmploymentsCharge(rs.getInt(columnIndex++));
                sqsc.setStatusQuoHeader(new StatusQuoHeader(rs.getLong(columnIndex++)));
                sqsc.getStatusQuoHeader().setYear(rs.getInt(columnIndex++));
                sqsc.getStatusQuoHeader().setWeek(rs.getInt(columnIndex++));
                
                sqsc.getStatusQuoHeader().setStatusQuoDate(rs.getDate(columnIndex++));
                
                sqsc.setVariationEmploymentsCharge(rs.getInt(columnIndex++));
                sqsc.setWearerEmployment(new WearerEmployment(rs.getLong(columnIndex++)));
                // The subquery yields 1 or NULL. getInt turns NULL into 0, so a missing no-budget
                // entry, or the constant-0 column when the modules are off, gives false.
                sqsc.setNoDepartmentBudget(rs.getInt(columnIndex++) == 1);
                
                
                result.add(sqsc);
                
                // Without a date range, only the first row in the sort order is kept, so the list
                // holds at most one line.
                if (fromDate == null) {
                    break; // Without a date range only the first (most recent) record is taken.
                }
            }
            return result;
        } catch (Exception e) {
            // On failure, null is returned if the handler does not throw, so callers must tell
            // null apart from an empty list.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        
    }
    
    
    
    
    /**
     * Sums NUMBEREMPLOYMENTSCHARGE per status quo header for one wearer employment, distribution
     * point, product, size, finishing method and change frequency. The headers are chosen by the
     * clause that SQProcessHelper builds from year, week, business unit and alsoCurrent. Returns
     * null when the invoice span holds no weeks or on failure.
     */
    public SQSetInCirculation getCurrentOrPreviousRecord(Transaction trans, SQProcessHelper sqProcessHelper, int year, int week, long wearerEmplID, long dipID, long productID,
    long sizeDefID, long finMethID, int changesPerWeek,
    boolean alsoCurrent, long invoiceBusinessUnitID, ArrayList sizesAlreadyInvoiced, Date invoiceStartDate, Date invoiceEndDate)
    throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // This default result, with charge 0 and no header, is both handed to the helper and
        // returned unchanged when the query finds no row.
        SQSetInCirculation sqSetInCirculation = new SQSetInCirculation();
        sqSetInCirculation.setNumberEmploymentsCharge(0L);
        
        try {
            String sqlStatement ="";
            
            // The helper returns either a ready SQSetInCirculation, which short-circuits the
            // query, or a String clause for the header table.
            Object sqHeaderInClauseOrSQSetInCirculation = sqProcessHelper.calculateSQHeaderInClause(sqSetInCirculation, trans, alsoCurrent, invoiceBusinessUnitID, year, week, false, false, null);
            
            // This check runs after the helper call, so the helper is invoked even when null is
            // returned. Zero or fewer weeks between the invoice dates yields null, not a
            // zero-charge record.
            if (ABSUtil.getNoWeeksInBetween(invoiceStartDate, invoiceEndDate) <= 0) {
                return null;
            }
            
            // A ready object from the helper gets header ID -1 to mark that it was not read from a
            // header row, and it is returned without querying.
            if (sqHeaderInClauseOrSQSetInCirculation instanceof SQSetInCirculation) {
                ((SQSetInCirculation)sqHeaderInClauseOrSQSetInCirculation).setStatusQuoHeader(new StatusQuoHeader(-1l));
                return (SQSetInCirculation)sqHeaderInClauseOrSQSetInCirculation;
            } else {
                // The clause is placed right after "SH." and directly before the distribution
                // point test. It must therefore start with a header column name, end with a
                // trailing conjunction and contain no bind markers, since binding starts with
                // dipID at marker 1.
                String sqHeaderInClause = (String)sqHeaderInClauseOrSQSetInCirculation;
                
                // A sizeDefID of -1 means "no single size". The filter then becomes the IN form
                // over sizes already invoiced, or no size filter at all when that list is null or
                // empty. Each matching header gives one summed row.
                sqlStatement = "select sum(NUMBEREMPLOYMENTSCHARGE), SH.STATUSQUOHEADER_ID, SH.YEAR, SH.WEEK from SQSETINCIRCULATION SQIC," +
                " STATUSQUOHEADER SH where SH." + sqHeaderInClause + "SQIC.DISTRIBUTIONPOINT_LINK_ID = ? and " +
                "SQIC.PRODUCT_LINK_ID = ? and  SH.STATUSQUOHEADER_ID = SQIC.STATUSQUOHEADER_ID  and " +
                
                (sizeDefID != -1 ?
                    "SQIC.SIZEDEFINITION_LINK_ID = ? and "
                    : (sizesAlreadyInvoiced != null && sizesAlreadyInvoiced.size() > 0) ? getEquivalentINStatement("SQIC.SIZEDEFINITION_LINK_ID", sizesAlreadyInvoiced, true, false) + " AND "
                : " ") + "SQIC.FINISHINGMETHOD_ID = ? and " +
                "SQIC.WEAREREMPLOYMENT_LINK_ID = ? and " + "SQIC.CHANGESPERWEEK = ?" +
                " group by  SH.STATUSQUOHEADER_ID, SH.YEAR, SH.WEEK";
            }
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, productID);
            
            // Size binding follows the same three cases as the SQL text. In the list case, the
            // binding assumes getEquivalentINStatement emits one marker per SizeDefinition, in
            // list order.
            if (sizeDefID != -1) {
                stmt.setLong(index++, sizeDefID);
            } else {
                if (sizesAlreadyInvoiced != null && sizesAlreadyInvoiced.size() > 0) {
                    for (int i = 0; i < sizesAlreadyInvoiced.size(); i++) {
                        stmt.setLong(index++, ((SizeDefinition)sizesAlreadyInvoiced.get(i)).getID());
                    }
                }
            }
            
            
            // These three markers follow any size markers, so their positions depend on how many
            // sizes were bound.
            stmt.setLong(index++, finMethID);
            stmt.setLong(index++, wearerEmplID);
            stmt.setInt(index++, changesPerWeek);
            
            rs = stmt.executeQuery();
            // Only the first grouped row is read. With no row, the default result keeps charge 0
            // and gets no header here.
            if (rs.next()) {
                sqSetInCirculation.setNumberEmploymentsCharge(rs.getLong(1));
                sqSetInCirculation.setStatusQuoHeader(new StatusQuoHeader(rs.getLong(2)));
                sqSetInCirculation.getStatusQuoHeader().setYear(rs.getInt(3));
                sqSetInCirculation.getStatusQuoHeader().setWeek(rs.getInt(4));
            }
            return sqSetInCirculation;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Closes the resources by hand instead of through DbUtils. A close failure also goes
            // to the shared handler.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    
    /**
     * Checks charged status quo rows (type 2, NUMBEREMPLOYMENTSCHARGE > 0) for a customer over an
     * inclusive year/week range. Returns true if any row is linked to a wearer employment, or if
     * there are no rows without such a link. Returns false only when charged rows exist but none
     * are at wearer level.
     */
    public boolean existInfoOnWearerLevel(Transaction trans, long customerID, int startYear, int startWeek, int endYear, int endWeek)
    throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The paired conditions make the range inclusive across a year boundary. For example,
            // start (Y, 50) and end (Y+1, 3) match weeks 50 onward of Y and weeks 1 to 3 of Y+1.
            String sqlStatement = "select SQH.STATUSQUOHEADER_ID from STATUSQUOHEADER SQH, SQSETINCIRCULATION SQS where " +
            "(SQH.YEAR > ? or (SQH.YEAR = ? and SQH.WEEK >= ?)) and (SQH.YEAR < ? or (SQH.YEAR = ? and SQH.WEEK <= ?)) and SQH.statusquotype = ? " +
            "AND SQS.NUMBEREMPLOYMENTSCHARGE > 0 and SQH.STATUSQUOHEADER_ID = SQS.STATUSQUOHEADER_ID AND SQS.CUSTOMER_LINK_ID = ? and " +
            "SQS.WEAREREMPLOYMENT_LINK_ID IS NOT NULL ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, startYear);
            stmt.setInt(2, startYear);
            stmt.setInt(3, startWeek);
            
            stmt.setInt(4, endYear);
            stmt.setInt(5, endYear);
            stmt.setInt(6, endWeek);
            stmt.setInt(7, 2);
            
            stmt.setLong(8, customerID);
            rs = stmt.executeQuery();
            // Any single wearer-level row settles the answer; the second query is skipped.
            if (rs.next()) {
                return true;
            } else {
                // The first statement is closed before the variable is reused for the second
                // query, because the finally block closes only the last statement held.
                stmt.close();
                sqlStatement = "select SQH.STATUSQUOHEADER_ID from STATUSQUOHEADER SQH, SQSETINCIRCULATION SQS where " +
                "(SQH.YEAR > ? or (SQH.YEAR = ? and SQH.WEEK >= ?)) and (SQH.YEAR < ? or (SQH.YEAR = ? and SQH.WEEK <= ?)) and SQH.statusquotype = ? " +
                "AND SQS.NUMBEREMPLOYMENTSCHARGE > 0 and SQH.STATUSQUOHEADER_ID = SQS.STATUSQUOHEADER_ID AND SQS.CUSTOMER_LINK_ID = ? and " +
                "nvl(SQS.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
                
                stmt = con.prepareStatement(sqlStatement);
                stmt.setInt(1, startYear);
                stmt.setInt(2, startYear);
                stmt.setInt(3, startWeek);
                
                stmt.setInt(4, endYear);
                stmt.setInt(5, endYear);
                stmt.setInt(6, endWeek);
                stmt.setInt(7, 2);
                
                stmt.setLong(8, customerID);
                
                rs = stmt.executeQuery();
                // Having no customer-level charged rows at all also returns true. An empty range
                // for the customer therefore gives true.
                if (!rs.next()) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached when the second query finds customer-level rows, meaning charged data exists
        // only without wearer links.
        return false;
    }
    
    
    /**
     * Compares the year/week of the wearer's latest inventory activation for a product, finishing
     * method and optional size with the given correction week. The correction is accepted when
     * that activation falls in the same or a later week, or when there is none.
     */
    public boolean checkValidityOfCorrection(Transaction trans, int year, int week, long wempID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        
        try {
            // MAX with no matching rows still returns one row holding NULL, so the else branch is
            // not reached by an empty match; a NULL date is therefore treated as no match.
            sqlStatement = "select distinct MAX(WI.DATEACTIVE)  from  WEAREREMPLOYMENT WE, WEARER W, WEARERINVENTORY WI  where  WE.WEAREREMPLOYMENT_ID = ?  " +
            "AND WE.WEARER_ID = W.WEARER_ID  AND WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID  AND WI.PRODUCT_ID = ?  AND WI.FINISHINGMETHOD_ID = ? " +
            (sizeID > 0 ? " AND (WI.SIZEDEFINITION_ID = ?)" : "");
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, wempID);
            stmt.setLong(2, productID);
            stmt.setLong(3, finishingMethodID);
            
            if (sizeID > 0) {
                stmt.setLong(4, sizeID);
            }
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                
                if (rs.getDate(1) == null) {
                    return true;
                }
                // Year and week come from ABSUtil, so their week numbering decides where a date
                // near a year end falls.
                int yearCorrection = ABSUtil.getYearNumber(rs.getDate(1));
                int weekCorrection = ABSUtil.getWeekNumber(rs.getDate(1));
                
                
                // With a target of (Y, 10): an activation in (Y-1, 40) gives false, (Y, 8) gives
                // false, (Y, 10) or (Y, 12) gives true, and (Y+1, 1) gives true.
                if (yearCorrection < year) {
                    return false;
                }
                if (yearCorrection != year || weekCorrection >= week) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any failure counts as an invalid correction when the handler returns instead of
            // throwing.
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
}
