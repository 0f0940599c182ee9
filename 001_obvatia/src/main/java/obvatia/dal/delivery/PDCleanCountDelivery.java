/*
 * Reads and writes rows of the CLEANCOUNTDELIVERY table over JDBC and builds the per-product table
 * that merges clean counts with delivery variations, standard deliveries and customer product
 * lists. The constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO
 * strings, and loadInfo and createOrStore bind and read parameters in the same column order as
 * those strings. getAllRecordsForCleanCountTable first calls
 * getAllDeliveryVariationsAndCleanCounts, then runs a second query from
 * getSqlForDeliveryVariationsAndCleanCounts, merges both results on a product_size_finishing key
 * and finally calls calculateAmountsForDisplayInTable. Most other methods link rows to a packing
 * note, unlink them, or sum and look up open rows (packingnote_id NULL or 0). Every query runs on
 * the Transaction's connection and routes SQL errors to ExceptionHandlerServer.handle.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for clean-count deliveries; final, so the SQL and binding order below
 * cannot be changed by a subclass.
 */
@Repository
public final class PDCleanCountDelivery extends PersistenceDelegate<CleanCountDelivery> implements IPDCleanCountDelivery {

    /**
     * Used to find the customer that owns a distribution point; that customer ID feeds the
     * customer-activity filters and the unrelated-loan lookup.
     */
    private IPDDistributionPoint pdDistributionPoint;
    /**
     * Supplies the unrelated-loan amount that getAllRecordsForCleanCountTable subtracts from
     * positive soil counts.
     */
    private IPDDeliveryVariations pdDeliveryVariations;
    /**
     * Turns a processing or internal business unit into its plant ID, which is bound when no plant
     * department is given.
     */
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * The insert and update strings each have 13 placeholders; createOrStore binds them in the
     * same order, so adding a column means changing the SQL text and the binder together.
     */
    public PDCleanCountDelivery() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // Picked once here through isOracleServer, so the locking syntax follows the server type
        // seen at construction.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Runs the joined select-all query, optionally narrowed by the selection criteria, and maps
     * each row to a CleanCountDelivery with ID-only references plus product code, product
     * description, size code and finishing-method code.
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CleanCountDelivery> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            // getSQLSelectAll already ends with a WHERE clause holding the join conditions, so
            // extra criteria must be added with AND rather than WHERE.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria produced a WHERE fragment; otherwise the
            // statement has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint here; the list grows as rows are added.
            al = new ArrayList<CleanCountDelivery>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // index starts at the ID column and is bumped past it, so the first read below is
                // column 2, DISTRIBUTIONPOINT_ID.
                int index = 1;
                index++;
                CleanCountDelivery cleanCountDelivery = new CleanCountDelivery(id);
                long distributionPointId = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // reference from an ID of 0.
                if (rs.wasNull()) {
                    cleanCountDelivery.setDistributionPoint((DistributionPoint) null);
                } else {
                    cleanCountDelivery.setDistributionPoint(new DistributionPoint(distributionPointId));
                }
                long productId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setProduct((Product) null);
                } else {
                    cleanCountDelivery.setProduct(new Product(productId));
                }
                long sizeDefinitionId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setSizeDefinition((SizeDefinition) null);
                } else {
                    cleanCountDelivery.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                }
                long finishingMethodId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setFinishingMethod((FinishingMethod) null);
                } else {
                    cleanCountDelivery.setFinishingMethod(new FinishingMethod(finishingMethodId));
                }
                long packingNoteId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setPackingNote((PackingNote) null);
                } else {
                    cleanCountDelivery.setPackingNote(new PackingNote(packingNoteId));
                }
                cleanCountDelivery.setQuantity(rs.getInt(index++));
                cleanCountDelivery.setQuantityCOG(rs.getInt(index++));
                cleanCountDelivery.setDeliveryDate(rs.getDate(index++));
                long workstationId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setWorkstation((Workstation) null);
                } else {
                    cleanCountDelivery.setWorkstation(new Workstation(workstationId));
                }
                long cleanroomBatchId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setCleanroomBatch((CleanroomBatch) null);
                } else {
                    cleanCountDelivery.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
                }
                cleanCountDelivery.setSystemUserID(rs.getLong(index++));
                cleanCountDelivery.setTimestamp(rs.getTimestamp(index++));
                // Columns 14 to 17 come from the joined PRODUCT, the description sub-select,
                // SIZEDEFINITION and FINISHINGMETHOD. The inner joins drop rows whose product,
                // size or finishing ID is NULL, so the objects reached here were created from the
                // ID columns above.
                cleanCountDelivery.getProduct().setCode(rs.getString(index++));
                cleanCountDelivery.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                cleanCountDelivery.getSizeDefinition().setCode(rs.getString(index++));
                cleanCountDelivery.getFinishingMethod().setCode(rs.getString(index++));
                al.add(cleanCountDelivery);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement whether mapping finished or an SQLException was
            // handled.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing object from the single-record select: binds its ID as parameter 1 and
     * reads the 13 table columns, without the joined codes that getCollection adds. The caller
     * owns stmt; only the result set is closed here.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, CleanCountDelivery po) throws Exception {
        int index = 1;
        ResultSet rs = null;
        try {
            CleanCountDelivery cleanCountDelivery = po;
            stmt.setLong(1, cleanCountDelivery.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is the ID already held by the object, so reading starts at column 2.
                index = 2;
                long distributionPointId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setDistributionPoint((DistributionPoint) null);
                } else {
                    cleanCountDelivery.setDistributionPoint(new DistributionPoint(distributionPointId));
                }
                long productId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setProduct((Product) null);
                } else {
                    cleanCountDelivery.setProduct(new Product(productId));
                }
                long sizeDefinitionId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setSizeDefinition((SizeDefinition) null);
                } else {
                    cleanCountDelivery.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                }
                long finishingMethodId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setFinishingMethod((FinishingMethod) null);
                } else {
                    cleanCountDelivery.setFinishingMethod(new FinishingMethod(finishingMethodId));
                }
                long packingNoteId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setPackingNote((PackingNote) null);
                } else {
                    cleanCountDelivery.setPackingNote(new PackingNote(packingNoteId));
                }
                cleanCountDelivery.setQuantity(rs.getInt(index++));
                cleanCountDelivery.setQuantityCOG(rs.getInt(index++));
                cleanCountDelivery.setDeliveryDate(rs.getDate(index++));
                long workstationId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setWorkstation((Workstation) null);
                } else {
                    cleanCountDelivery.setWorkstation(new Workstation(workstationId));
                }
                long cleanroomBatchId = rs.getLong(index++);
                if (rs.wasNull()) {
                    cleanCountDelivery.setCleanroomBatch((CleanroomBatch) null);
                } else {
                    cleanCountDelivery.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
                }
                cleanCountDelivery.setSystemUserID(rs.getLong(index++));
                cleanCountDelivery.setTimestamp(rs.getTimestamp(index++));
            } else {
                // An empty message and SQL state with the NO_DATA_FOUND code lets
                // ExceptionHandlerServer classify a missing row like other not-found cases.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Nothing beyond the columns read by loadInfo is loaded for this type.
     */
    @Override
    public void loadDetails(Transaction trans, CleanCountDelivery po) throws ServerArchipelException {
    }

    /**
     * Binds one object into the insert or update statement. On create, a new ID from the table's
     * sequence is set on the object and bound first, so the order is 1 ID, 2 distribution point, 3
     * product, 4 size, 5 finishing method, 6 packing note, 7 quantity, 8 quantityCOG, 9 date, 10
     * workstation, 11 cleanroom batch, 12 user, 13 timestamp. On store, the same fields take 1 to
     * 12 and the ID goes to 13 for the WHERE clause. The result is the new ID on create and 0 on
     * store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        CleanCountDelivery cleanCountDelivery = (CleanCountDelivery) po;
        if (createOperation) {
            try {
                // Any failure while fetching the next ID becomes an SQLException with a localized
                // message; the original exception is not kept.
                id = getTableNextID(conn, "CLEANCOUNTDELIVERY");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            cleanCountDelivery.setID(id);
            stmt.setLong(1, cleanCountDelivery.getID());
            index++;
        }
        if (cleanCountDelivery.getDistributionPoint() == null) {
            // A missing reference is written as a NUMERIC NULL so each foreign-key column can stay
            // empty.
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getDistributionPoint().getID());
        }
        index++;
        if (cleanCountDelivery.getProduct() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getProduct().getID());
        }
        index++;
        if (cleanCountDelivery.getSizeDefinition() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getSizeDefinition().getID());
        }
        index++;
        if (cleanCountDelivery.getFinishingMethod() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getFinishingMethod().getID());
        }
        index++;
        if (cleanCountDelivery.getPackingNote() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getPackingNote().getID());
        }
        index++;
        stmt.setInt(index++, cleanCountDelivery.getQuantity());
        stmt.setInt(index++, cleanCountDelivery.getQuantityCOG());
        stmt.setDate(index++, cleanCountDelivery.getDeliveryDate());
        if (cleanCountDelivery.getWorkstation() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getWorkstation().getID());
        }
        index++;
        if (cleanCountDelivery.getCleanroomBatch() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, cleanCountDelivery.getCleanroomBatch().getID());
        }
        index++;
        stmt.setLong(index++, sysUserID);
        // The row timestamp is taken from the application server's clock at bind time, not from
        // the database.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row means the record no longer exists, so it is reported as
        // NO_DATA_FOUND; an insert failure surfaces from executeUpdate itself.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, CleanCountDelivery po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, CleanCountDelivery po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Not static, because the description sub-select depends on the session's current language; it
     * is therefore built on each getCollection call rather than once in the constructor.
     */
    private String getSQLSelectAll() {
        return "select A.CLEANCOUNTDELIVERY_ID, A.DISTRIBUTIONPOINT_ID, A.PRODUCT_ID, "
                + "A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, A.PACKINGNOTE_ID, A.QUANTITY, A.QUANTITYCOG, "
                + "A.DELIVERYDATE, A.WORKSTATION_ID, A.CLEANROOMBATCH_ID, "
                + "A.SYSTEMUSER_ID, A.TIMESTAMP, P.CODE, "
                + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
                + ",S.CODE,F.CODE "
                + "from CLEANCOUNTDELIVERY A, PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F "
                + "where A.PRODUCT_ID = P.PRODUCT_ID AND A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID "
                + "AND A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID ";
    }

    /**
     * Column order here is the order loadInfo reads, starting at column 2 after the ID.
     */
    private static String getSQLSelectOneRecord() {
        return "select CLEANCOUNTDELIVERY_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, " +
                "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGNOTE_ID, QUANTITY, QUANTITYCOG, " +
                "DELIVERYDATE, WORKSTATION_ID, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP from " +
                "CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ?";
    }

    /**
     * The column list must stay in the order createOrStore binds with createOperation true.
     */
    private static String getSQLInsert() {
        return "insert into CLEANCOUNTDELIVERY (CLEANCOUNTDELIVERY_ID, " +
                "DISTRIBUTIONPOINT_ID, PRODUCT_ID, " +
                "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGNOTE_ID, " +
                "QUANTITY, QUANTITYCOG, DELIVERYDATE, WORKSTATION_ID, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
                "values ( " + getParams(13) + " )";
    }

    /**
     * Parameters follow createOrStore's update order, with the ID as the 13th and last
     * placeholder.
     */
    private static String getSQLUpdate() {
        return "update CLEANCOUNTDELIVERY set " +
                "DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, " +
                "FINISHINGMETHOD_ID = ?, PACKINGNOTE_ID = ?, QUANTITY = ?, QUANTITYCOG = ?, " +
                "DELIVERYDATE = ?, WORKSTATION_ID = ?,  CLEANROOMBATCH_ID = ?, " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CLEANCOUNTDELIVERY_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ? ";
    }

    /**
     * On Oracle the row lock comes from FOR UPDATE; the other branch uses the holdlock and rowlock
     * table hints instead.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from CLEANCOUNTDELIVERY with (holdlock,rowlock) where CLEANCOUNTDELIVERY_ID = ? ";
        }
    }

    /**
     * Maps the three selection-criteria properties this class accepts to columns. The A. prefix
     * matches the alias in getSQLSelectAll, so the result only fits that query; any other name
     * throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("distributionPoint")) {
            return "A.DISTRIBUTIONPOINT_ID";
        } else if (property.equals("deliveryDate")) {
            return "A.DELIVERYDATE";
        } else if (property.equals("packingNote") ){
            return "A.PACKINGNOTE_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Builds one CleanCountDelivery per product, size and finishing method. Each carries soil
     * count (variation sum), summed quantity, codes and a flag in systemUserID telling whether the
     * source row came from a packing note. The SQL comes from
     * getSqlForDeliveryVariationsAndCleanCounts with showAllInOutscanSort false, and the binds
     * below must follow its placeholders exactly. For example, with a business unit and no
     * internal calculation there are 26 placeholders: 5, 6, 10 and 5 in the four blocks. Without a
     * business unit there are 18.
     */
    @Override
    public ArrayList getAllDeliveryVariationsAndCleanCounts(Transaction trans, long distributionPointID, Date deliveryDate, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long statusPackingNoteInProgress = -1;
        try {
            // Looks up the packing-note status the log text calls in progress; if the lookup fails
            // it is only logged, -1 stays as the bound status and the query still runs.
            statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }
        try {
            boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
            long customerId = pdDistributionPoint.getCustomerOfDistributionPoint(trans, distributionPointID);
            long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitId);
            // The internal plant is only fetched when the INTERNALCALC module exists; otherwise -1
            // is kept and the binds below never use it.
            long internalPlantID = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitId) : -1;
            String sqlStatement = getSqlForDeliveryVariationsAndCleanCounts(false, hasInternalCalc, processingBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Block 1, the soil-count sub-select: distribution point, date upper bound,
            // packing-note status and packing-note delivery date, then at most one plant or
            // department value.
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, statusPackingNoteInProgress);
            stmt.setDate(idx++, deliveryDate);
            // Without internal calculation the processing department wins over the processing
            // plant; with it, the internal department wins over the internal plant. This is the
            // same choice the SQL builder made when it picked the matching clause.
            if (processingBusinessUnitId > 0) {
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentId > 0) {
                        stmt.setLong(idx++, processingPlantDepartmentId);
                    } else {
                        stmt.setLong(idx++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentId > 0) {
                        stmt.setLong(idx++, internalPlantDepartmentId);
                    } else {
                        stmt.setLong(idx++, internalPlantID);
                    }
                }
            }
            // Block 2, the outer clean-count select: the same four values, then customer,
            // processing business unit and, with internal calculation, the internal business unit.
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, statusPackingNoteInProgress);
            stmt.setDate(idx++, deliveryDate);
            if (processingBusinessUnitId > 0) {
                stmt.setLong(idx++, customerId);
                stmt.setLong(idx++, processingBusinessUnitId);
                if (hasInternalCalc) {
                    stmt.setLong(idx++, internalBusinessUnitId);
                }
            }
            // Block 3, variations without clean counts: four values for the variation filter and
            // three more for the NOT EXISTS check on clean counts, then the activity filter and
            // one plant or department value.
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, statusPackingNoteInProgress);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, statusPackingNoteInProgress);
            stmt.setDate(idx++, deliveryDate);
            if (processingBusinessUnitId > 0) {
                stmt.setLong(idx++, customerId);
                stmt.setLong(idx++, processingBusinessUnitId);
                if (hasInternalCalc) {
                    stmt.setLong(idx++, internalBusinessUnitId);
                }
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentId > 0) {
                        stmt.setLong(idx++, processingPlantDepartmentId);
                    } else {
                        stmt.setLong(idx++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentId > 0) {
                        stmt.setLong(idx++, internalPlantDepartmentId);
                    } else {
                        stmt.setLong(idx++, internalPlantID);
                    }
                }
            }
            // Block 4, the customer product list: customer and the date twice for the active
            // window, then the activity filter.
            stmt.setLong(idx++, customerId);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            if (processingBusinessUnitId > 0) {
                stmt.setLong(idx++, customerId);
                stmt.setLong(idx++, processingBusinessUnitId);
                if (hasInternalCalc) {
                    stmt.setLong(idx++, internalBusinessUnitId);
                }
            }
            rs = stmt.executeQuery();
            // gather the amounts
            al = new ArrayList<CleanCountDelivery>(rs.getFetchSize());
            // These prev* variables are declared but not read in the loop below.
            long prevProductID = 0;
            long prevSizeID = 0;
            long prevFinishingID = 0;
            long id = 0;
            long packingNoteId = 0;
            HashMap ccdHashSet = new HashMap();
            String ccdHashKey = null;
            CleanCountDelivery ccd = null;
            CleanCountDelivery oldCcd = null;
            while (rs.next()) {
                idx = 1;
                // Column 1 is the largest clean-count ID of the group, or 0 for rows from the
                // variation-only and product-list parts.
                id = rs.getLong(idx++);
                ccd = new CleanCountDelivery(id);
                ccd.setDistributionPoint(new DistributionPoint(distributionPointID));
                ccd.setProduct(new Product(rs.getLong(idx++)));
                ccd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ccd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                ccd.setSoilCount(rs.getInt(idx++));
                ccd.setQuantity(rs.getInt(idx++));
                ccd.setQuantityCOG(rs.getInt(idx++));
                ccd.getProduct().setCode(rs.getString(idx++));
                ccd.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ccd.getSizeDefinition().setCode(rs.getString(idx++));
                ccd.getFinishingMethod().setCode(rs.getString(idx++));
                packingNoteId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    packingNoteId = 0;
                }
                // A row tied to a packing note gets ID 0 and systemUserID -1, an open row keeps
                // its ID and gets systemUserID 1; the merge below reads these two fields to decide
                // what to add.
                if (packingNoteId > 0) {  // if pn is set
                    ccd.setID(0);
                    ccd.setSystemUserID(-1);
                } else {
                    ccd.setSystemUserID(1);
                }
                // hashing
                ccdHashKey = ccd.getProduct().getID() + "_" + ccd.getSizeDefinition().getID() + "_" + ccd.getFinishingMethod().getID();
                // The SQL orders rows by product, size, finishing method and then ID descending,
                // so the entry kept for a key is the first row of that key. Later rows are folded
                // into it.
                Object existingObject = ccdHashSet.get(ccdHashKey);
                if (existingObject == null) {
                    ccdHashSet.put(ccdHashKey, ccd);
                } else {
                    CleanCountDelivery existingProduct = (CleanCountDelivery) existingObject;
                    // The soil sub-select is correlated on the key only, so every clean-count row
                    // of a key repeats the same soil sum. That sum is added only for rows with ID
                    // 0 and a positive flag, such as variation-only rows. Example: an open row
                    // with ID 55, soil 8 and quantity 5, then a packing-note row with soil 8 and
                    // quantity 3, gives soil 8 and quantity 8.
                    int newSoilCount = existingProduct.getSoilCount() + ccd.getSoilCount();
                    if ((ccd.getID() > 0) || (ccd.getID() == 0 && ccd.getSystemUserID() < 0)) { // then it is not included in the new calculation for display
                        newSoilCount = existingProduct.getSoilCount();
                    }
                    existingProduct.setSoilCount(newSoilCount);
                    existingProduct.setQuantity(existingProduct.getQuantity() + ccd.getQuantity());
                    // When the current row carries a negative packing-note value and the kept
                    // entry came from a packing-note row, the kept entry takes this row's ID.
                    if (packingNoteId < 0 && existingProduct.getSystemUserID() < 0) {
                        existingProduct.setID(ccd.getID());
                    }
                }
            } //while
            // The result is rebuilt from the map values, so its order is the HashMap's and not the
            // SQL order.
            al = new ArrayList<CleanCountDelivery>();
            al.addAll(ccdHashSet.values());
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Produces the rows of the clean-count table. It takes the merged list from
     * getAllDeliveryVariationsAndCleanCounts and lowers each positive soil count by the
     * unrelated-loan amount. It then runs the showAllInOutscanSort query, whose column 1 marks
     * delivery variations (1) or standard deliveries (2), and copies those counts onto matching
     * keys or adds new entries. Finally it lets calculateAmountsForDisplayInTable consume the
     * delivered quantity.
     */
    @Override
    public ArrayList getAllRecordsForCleanCountTable(Transaction trans, long distributionPointID, Date deliveryDate, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        // Clean counts and delivery variations; soil counts are reduced by the unrelated loan amounts
        ArrayList firstList = getAllDeliveryVariationsAndCleanCounts(trans, distributionPointID, deliveryDate, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
        long customer_id = pdDistributionPoint.getCustomerOfDistributionPoint(trans, distributionPointID);
        // when creating hashkeys - order prod-sizedef-findmeth is applied!
        HashMap hash = new HashMap(firstList.size());
        for (int i = 0; i < firstList.size(); i++) {
            CleanCountDelivery ccd = (CleanCountDelivery) firstList.get(i);
            long prod_id = ccd.getProduct().getID();
            long size_id = ccd.getSizeDefinition().getID();
            // Only positive soil counts are reduced; the result may drop below zero if the loan
            // amount is larger.
            if (ccd.getSoilCount() > 0) {
                int unrelatedLoan = pdDeliveryVariations.getDeliveryAmountFromUnrelatedLoan(trans, deliveryDate, prod_id, size_id, customer_id, distributionPointID);
                ccd.setSoilCount(ccd.getSoilCount() - unrelatedLoan);
            }
            // The key is built as product_size_finishing so that it matches the keys built for the
            // second query's rows below.
            hash.put(prod_id + "_" + size_id + "_" + ccd.getFinishingMethod().getID(), ccd);
        }
        long statusPackingNoteInProgress = -1;
        try {
            statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }
        // The weekday number selects the standard-delivery amounts for that day through
        // SVA.Day_Id.
        int day_id = ABSUtil.getABSDayOfWeek(deliveryDate);
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null; // returne list
        try {
            String sqlStatement = getSqlForDeliveryVariationsAndCleanCounts(true, hasInternalCalc, processingBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            /* DeliveryVariations */
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, statusPackingNoteInProgress);
            stmt.setDate(idx++, deliveryDate);
            if (processingBusinessUnitId > 0) {
                stmt.setLong(idx++, customer_id);
                stmt.setLong(idx++, processingBusinessUnitId);
                if (hasInternalCalc) {
                    stmt.setLong(idx++, internalBusinessUnitId);
                }
            }
            /* Standard deliveries */
            stmt.setLong(idx++, distributionPointID);
            stmt.setInt(idx++, day_id);
            // This date is for the NOT EXISTS check on packing-note lines already created for the
            // same distribution point and delivery date.
            stmt.setDate(idx++, deliveryDate);
            // These three week numbers fill the week-range stop test. One is for "between start
            // and end" when the range stays in one year. The other two are for "week >= start or
            // week <= end" when the range wraps over the year end. For example, a stop from week 50
            // to week 3 excludes week 52 and week 2.
            stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));

            stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
            stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
            // Next come six values for the year-aware stop test. A line is excluded when the
            // week-year is after the stop's start (same year and week at or after the start week,
            // or a later year) and before its end. Example: a stop from week 50 of year Y to week
            // 3 of year Y+1 excludes week 2 of Y+1, since Y+1 > Y and week 2 <= 3 in the end year.
            stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));

            stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
            stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
            stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));

            stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
            stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));

            // Date-range stop: the line is excluded when the delivery date falls between the
            // stop's start and end dates, both inclusive.
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            // The standard line must be active on the date: active from DATEACTIVE inclusive to
            // DATEINACTIVE exclusive.
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            if (processingBusinessUnitId > 0) {
                stmt.setLong(idx++, customer_id);
                stmt.setLong(idx++, processingBusinessUnitId);
                if (hasInternalCalc) {
                    stmt.setLong(idx++, internalBusinessUnitId);
                }
            }
            // Copy rows from DataBase, received as result of SQL statements
            // to ArrayList containing corresponding objects
            rs = stmt.executeQuery();
            int origin = 0;
            CleanCountDelivery ccd = null;
            while (rs.next()) {
                int indx = 1;
                // Column 1 is the origin literal from the SQL (1 for variations, 2 for standard
                // deliveries), so every other column is read one position later than in the first
                // query.
                origin = rs.getInt(indx++);
                // -1 marks an entry that did not come from the first list; entries from the first
                // list keep their own ID.
                ccd = new CleanCountDelivery(-1);
                ccd.setDistributionPoint(new DistributionPoint(distributionPointID));
                ccd.setProduct(new Product(rs.getLong(indx++)));
                ccd.setSizeDefinition(new SizeDefinition(rs.getLong(indx++)));
                ccd.setFinishingMethod(new FinishingMethod(rs.getLong(indx++)));
                ccd.setSoilCount(rs.getInt(indx++));
                ccd.setQuantity(rs.getInt(indx++));
                ccd.setQuantityCOG(rs.getInt(indx++));
                ccd.getProduct().setCode(rs.getString(indx++));
                ccd.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(indx++)));
                ccd.getSizeDefinition().setCode(rs.getString(indx++));
                ccd.getFinishingMethod().setCode(rs.getString(indx++));
                ccd.setNotSoilCount(rs.getInt(indx++));
                ccd.setStandardCount(rs.getInt(indx++));
                String hashKey = ccd.getProduct().getID() + "_" + ccd.getSizeDefinition().getID() + "_" + ccd.getFinishingMethod().getID();
                Object existingObject = hash.get(hashKey);
                // A key missing from the first list is added with this row's counts. A later row
                // of the other origin for the same key then merges into it.
                if (existingObject == null) {
                    hash.put(hashKey, ccd);
                } else {
                    CleanCountDelivery existingProduct = (CleanCountDelivery) existingObject;
                    // Only the matching count is copied onto an existing entry; the zero soil and
                    // quantity columns of this row are not applied, so the first list's values
                    // stay intact.
                    if (origin == 1) { // notsoil count Variations
                        existingProduct.setNotSoilCount(ccd.getNotSoilCount());
                    } else if (origin == 2) { // Standard deliveries
                        existingProduct.setStandardCount(ccd.getStandardCount());
                    }
                }
            } //while
            al = new ArrayList();
            al.addAll(hash.values());
            // Runs after the merge, so the consumption works on combined counts per key.
            calculateAmountsForDisplayInTable(al);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Consumes each entry's delivered quantity in place, taking it first from the standard count,
     * then from the soil count, then from the not-soil count. Examples: standard 10, quantity 6
     * gives standard 4. Standard 3, soil 5, quantity 6 gives standard 0, soil 2. Standard 3, soil
     * 2, not-soil 4, quantity 6 gives 0, 0 and 3. With quantity 12 all three become 0.
     */
    public void calculateAmountsForDisplayInTable(ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            CleanCountDelivery ccd = (CleanCountDelivery) list.get(i);
            int toBeDel = 0;
            // If standard count are enough than first of all we decrease this amount
            // then decrease other counts
            // Calculation is based on quantity and not on quantityCOG
            int qty = ccd.getQuantity();
            if (ccd.getStandardCount() >= qty) {
                ccd.setStandardCount(ccd.getStandardCount() - qty);
            } else if (ccd.getStandardCount() + ccd.getSoilCount() >= qty) {
                ccd.setSoilCount(ccd.getStandardCount() + ccd.getSoilCount() - qty);
                ccd.setStandardCount(0);
            } else {
                // Here the standard and soil counts together cannot cover the quantity, so all
                // three counts are pooled and the remainder, if any, is left in the not-soil
                // count.
                toBeDel = ccd.getStandardCount() + ccd.getSoilCount() + ccd.getNotSoilCount();
                if (qty >= toBeDel) {
                    ccd.setStandardCount(0);
                    ccd.setSoilCount(0);
                    ccd.setNotSoilCount(0);
                } else {
                    ccd.setStandardCount(0);
                    ccd.setSoilCount(0);
                    ccd.setNotSoilCount(toBeDel - qty);
                }
            }
        }
    }

    /**
     * Builds one of two queries. With showAllInOutscanSort false it is a union of three parts:
     * grouped clean counts with a correlated soil sum, delivery variations with no clean count for
     * the key, and clean-count products from the customer's product list. With true it is a union
     * of delivery variations (origin 1) and standard deliveries (origin 2). The boolean and ID
     * arguments decide which optional clauses are added, and the callers bind placeholders in
     * exactly that order.
     */
    private String getSqlForDeliveryVariationsAndCleanCounts(boolean showAllInOutscanSort, boolean hasInternalCalc, long processingBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) {
        String sqlStatement = null;
        if (!showAllInOutscanSort) {
            String sqlCommand = "select max(a.cleancountdelivery_id), a.product_id, a.sizedefinition_id, a.finishingmethod_id, \n"
                    + "       ( select sum(b.amount) from deliveryvariations b \n"
                    + "         where b.distributionpoint_id = ? \n"
                    + "               and b.deliverydate <= ? \n"
                    // If origin = 5, then it has to be included only if it is positive amount
                    + "               and (b.origin = 1 OR (b.ORIGIN = 5 and b.amount > 0)) \n"
                    + "               and ( nvl(b.packingnote_id, 0) IN \n"
                    + "                     (select 0 from dual \n"
                    + "                       UNION ALL \n"
                    + "                      SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
                    + "                      WHERE PN2.STATUS_ID = ? \n"
                    + "                           AND PN2.ORIGIN = 2 \n"
                    + "                           AND PN2.DISTRIBUTIONPOINT_ID = b.distributionpoint_id \n"
                    + "                           AND PN2.DELIVERYDATE = ?) \n"
                    + "                   ) \n"
                    + "               and b.product_id = a.product_id \n"
                    + "               and b.sizedefinition_id = a.sizedefinition_id \n"
                    + "               and b.finishingmethod_id = a.finishingmethod_id \n";
            // Without internal calculation a variation without a plant department is counted, as
            // is one whose department or department's plant matches. With internal calculation the
            // department or its plant must match, and a variation without a department does not
            // pass.
            if (processingBusinessUnitId > 0) {
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentId > 0) {
                        sqlCommand += "               AND (NVL(b.PLANTDEPARTMENT_ID, 0) = 0 OR (b.PLANTDEPARTMENT_ID = ?) ) \n";
                    } else {
                        sqlCommand += " AND ( \n"
                                       + "  NVL(b.PLANTDEPARTMENT_ID, 0) = 0 \n"
                                       + "    OR \n"
                                       + "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = b.PLANTDEPARTMENT_ID)) \n"
                                       + "     )\n ";
                    }
                } else {
                    if (internalPlantDepartmentId > 0) {
                        sqlCommand += "       AND b.PLANTDEPARTMENT_ID = ? \n";
                    } else {
                        sqlCommand += " AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = b.PLANTDEPARTMENT_ID)) \n";
                    }
                }
            }
            // The outer query sums quantities of the clean-count rows that pass the same
            // packing-note filter, grouped by key and by packing note, so one key can yield one
            // row per packing note.
            sqlCommand += "       ), \n"
                        + "       sum(a.quantity), sum(a.quantityCOG), \n"
                        + "       p.code, " + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(getSession().getCurrentLanguage().getID())) + " \n"
                        + "       ,s.code, f.code, a.packingnote_id \n"
                        + "from cleancountdelivery a, product p, sizedefinition s, finishingmethod f \n"
                        + "where a.distributionpoint_id = ? \n"
                        + "      and a.deliverydate <= ? \n"
                        + "      and (nvl(a.packingnote_id, 0) IN \n"
                        + "           (select 0 from dual \n"
                        + "             UNION ALL \n"
                         // Union to also include the clean count deliveries related to PNs that have the status In Progress
                        + "            SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
                        + "                 AND PN2.ORIGIN = 2 \n"
                        + "                 AND PN2.DISTRIBUTIONPOINT_ID = a.distributionpoint_id \n"
                        + "                 AND PN2.DELIVERYDATE = ?) \n"
                        + "          ) \n"
                        + "     and a.product_id = p.product_id \n"
                        + "     and a.sizedefinition_id = s.sizedefinition_id \n"
                        + "     AND a.finishingmethod_id = f.finishingmethod_id \n";
            if (processingBusinessUnitId > 0) {
                // Keeps only products whose product-group activity is registered for the customer
                // at the processing business unit, and also at the internal business unit when
                // internal calculation is on.
                sqlCommand += "     AND EXISTS (SELECT 1 FROM customeractivities ca, productgroup pg WHERE ca.customer_id = ? \n"
                            + "                 AND pg.productgroup_id = p.PRODUCTGROUP_ID AND ca.activity_id = pg.activity_id \n"
                            + "                 AND ca.processbusinessunit_id = ? \n"
                            + (hasInternalCalc ? "                 AND ca.internalprocessingbu_id = ? \n" : " ")
                            + "                ) \n";
            }

            sqlCommand += "group by a.product_id, a.sizedefinition_id, a.finishingmethod_id , p.code, s.code, f.code, a.packingnote_id \n";
            /* Delivery variations without clean count deliveries */
            sqlCommand += "union all \n"
                        + "select 0, c.product_id, c.sizedefinition_id, c.finishingmethod_id, sum(c.amount), \n"
                        + "       0, 0, \n"
                        + "       p.code, " + getCFsDescriptionSubSelect("c.product_id", "product", String.valueOf(getSession().getCurrentLanguage().getID())) + " \n"
                        + "       ,s.code, f.code, 0 \n"
                        + "from deliveryvariations c, product p, sizedefinition s, finishingmethod f \n"
                        + "where c.distributionpoint_id = ? \n"
                        + "      and c.deliverydate <= ? \n"
                                 // If origin = 5, then it has to be included only if it is positive amount
                        + "      and (c.origin = 1 OR (c.ORIGIN = 5 and c.amount > 0)) \n"
                        + "      and (nvl(c.packingnote_id, 0) IN \n"
                        + "           (select 0 from dual \n"
                        + "             UNION ALL \n"
                                     // Also include the delivery variations related to PNs that have the status In Progress
                        + "            SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
                        + "                 AND PN2.ORIGIN = 2 \n"
                        + "                 AND PN2.DISTRIBUTIONPOINT_ID = c.distributionpoint_id \n"
                        + "                 AND PN2.DELIVERYDATE = ?) \n"
                        + "          ) \n"
                        + "      and not exists ( select 1 from cleancountdelivery d \n"
                        + "                       where d.deliverydate <= ? \n"
                        + "                             and d.distributionpoint_id = c.distributionpoint_id \n"
                        + "                             and d.product_id = c.product_id \n"
                        + "                             and d.sizedefinition_id = c.sizedefinition_id \n"
                        + "                             and d.finishingmethod_id = c.finishingmethod_id \n"
                        + "                             and ( nvl(d.packingnote_id, 0) IN \n"
                        + "                                   (select 0 from dual \n"
                        + "                                     UNION ALL \n"
                        + "                                    SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
                        + "                                         AND PN2.ORIGIN = 2 \n"
                        + "                                         AND PN2.DISTRIBUTIONPOINT_ID = d.distributionpoint_id \n"
                        + "                                         AND PN2.DELIVERYDATE = ?) \n"
                        + "                                  ) \n"
                        + "                      ) \n"
                        + "      and c.product_id = p.product_id \n"
                        + "      and c.sizedefinition_id = s.sizedefinition_id \n"
                        + "      and c.finishingmethod_id = f.finishingmethod_id \n";
            if (processingBusinessUnitId > 0) {
                sqlCommand += "      AND EXISTS (SELECT 1 FROM customeractivities ca, productgroup pg WHERE ca.customer_id = ? \n"
                            + "                  AND pg.productgroup_id = p.PRODUCTGROUP_ID AND ca.activity_id = pg.activity_id \n"
                            + "                  AND ca.processbusinessunit_id = ? \n"
                            + (hasInternalCalc ? "      AND ca.internalprocessingbu_id = ? \n" : " ")
                            + "                  )\n";
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentId > 0) {
                        sqlCommand += "       AND (NVL(c.PLANTDEPARTMENT_ID, 0) = 0 OR (c.PLANTDEPARTMENT_ID = ?) ) ";
                    } else {
                        sqlCommand += " AND ( \n"
                                    + "  NVL (c.PLANTDEPARTMENT_ID, 0) = 0 \n"
                                    + "    OR \n"
                                    + "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = c.PLANTDEPARTMENT_ID)) \n"
                                    + "     )";
                    }
                } else {
                    if (internalPlantDepartmentId > 0) {
                        sqlCommand += "       AND c.PLANTDEPARTMENT_ID = ? ";
                    } else {
                        sqlCommand += " AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = c.PLANTDEPARTMENT_ID)) \n";
                    }
                }
            }
            sqlCommand += "group by c.product_id, c.sizedefinition_id, c.finishingmethod_id , p.code, s.code, f.code \n";
            /* CleanCount themes*/
            sqlCommand += "union \n"
                        + "select 0, c.product_id, c.sizedefinition_id, c.finishingmethod_id, 0, \n"
                        + "       0, 0, \n"
                        + "       p.code, " + getCFsDescriptionSubSelect("c.product_id", "product", String.valueOf(getSession().getCurrentLanguage().getID())) + " \n"
                        + "       ,s.code, f.code, 0 \n"
                        + "from productlistpercustomer c, product p, sizedefinition s, finishingmethod f \n"
                        + "where c.customer_id = ? \n"
                        + "      and c.dateactive <= ? \n"
                        + "      and c.dateinactive >= ? \n"
                        + "      and c.cleancount = 'Y' \n"
                        + "      and c.codeuniquely = 'N' \n"
                        + "      and c.product_id = p.product_id \n"
                        + "      and c.sizedefinition_id = s.sizedefinition_id \n"
                        + "      and c.finishingmethod_id = f.finishingmethod_id \n";
            if (processingBusinessUnitId > 0) {
                sqlCommand += "      AND EXISTS (SELECT 1 FROM customeractivities ca, productgroup pg WHERE ca.customer_id = ? \n"
                            + "                  AND pg.productgroup_id = p.PRODUCTGROUP_ID AND ca.activity_id = pg.activity_id \n"
                            + "                  AND ca.processbusinessunit_id = ? \n"
                            + (hasInternalCalc ? "      AND ca.internalprocessingbu_id = ? \n" : " ")
                            + "                  ) \n";
            }
            sqlCommand += "group by c.product_id, c.sizedefinition_id, c.finishingmethod_id, p.code, s.code, f.code ";
            // Sorting by key and then ID descending puts the row with the largest clean-count ID
            // first for each key, and that row is the one the caller keeps in its map.
            sqlStatement = sqlCommand + " order by 2, 3, 4, 1 desc, 5 desc";
        } else/*INOUTSCANNING SORT*/ {
            // Origin 1 rows: variation sums go to column 12 (not-soil count), for origins 2 to 8
            // except negative amounts with UpdateRentQty 'Y'. Origin 5 passes with any amount.
            String deliveryVariations = "select 1, c.product_id, c.sizedefinition_id, c.finishingmethod_id, 0, \n"
                        + "       0, 0, \n"
                        + "       p.code, " + getCFsDescriptionSubSelect("c.product_id", "product", String.valueOf(getSession().getCurrentLanguage().getID())) + " \n"
                        + "       , s.code, f.code, sum(c.amount), 0 \n"
                        + "from deliveryvariations c, product p, sizedefinition s, finishingmethod f \n"
                        + "where c.distributionpoint_id = ? \n"
                        + "      and c.deliverydate <= ? \n"
                        + "      and (nvl(c.packingnote_id, 0) IN \n"
                        + "           (select 0 from dual \n"
                        + "             UNION ALL \n"
                        + "            SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
                        + "                 AND PN2.ORIGIN = 2 \n"
                        + "                 AND PN2.DISTRIBUTIONPOINT_ID = c.distributionpoint_id \n"
                        + "                 AND PN2.DELIVERYDATE = ?) \n"
                        + "          ) \n"
                        + "      and ( \n"
                        + "            ( (c.origin between 2 and 8) and not (c.Amount < 0 AND c.UpdateRentQty='Y') ) \n"
                        + "            OR \n"
                        + "            (c.ORIGIN = 5) \n"
                        + "          ) \n"
                        + "      and c.product_id = p.product_id \n"
                        + "      and c.sizedefinition_id = s.sizedefinition_id \n"
                        + "      and c.finishingmethod_id = f.finishingmethod_id \n";
            if (processingBusinessUnitId > 0) {
                deliveryVariations += "      AND EXISTS (SELECT 1 FROM customeractivities ca, productgroup pg WHERE ca.customer_id = ? \n"
                                    + "                  AND pg.productgroup_id = p.PRODUCTGROUP_ID AND ca.activity_id = pg.activity_id \n"
                                    + "                  AND ca.processbusinessunit_id = ? \n"
                                    + (hasInternalCalc ? "                  AND ca.internalprocessingbu_id = ? \n" : " ")
                                    + "                 ) \n";
            }
            deliveryVariations += " group by c.product_id, c.sizedefinition_id, c.finishingmethod_id, p.code, s.code, f.code ";
            String standardDeliveries = "select 2, pd.product_id, pd.sizedefinition_id, pd.finishingmethod_id, 0, \n"
                    + "       0, 0, \n"
                    + "       p.code, " + getCFsDescriptionSubSelect("pd.product_id", "product", String.valueOf(getSession().getCurrentLanguage().getID())) + " \n"
                    + "       , s.code, f.code, 0, sum(SVA.amount) \n"
                    + "from product p, sizedefinition s, finishingmethod f, \n"
                    + "     standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV,PRODUCTLISTPERDISTRIBPOINT pd \n"
                    + "where SV.distributionpoint_id = ? \n"
                    + "      AND SVA.Day_Id = ? \n"
                    + "      AND svl.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID \n"
                    + "      AND PD.DISTRIBUTIONPOINT_ID = SV.distributionpoint_id \n"
                    + "      AND SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID "
                    + "      AND SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID \n"
                                  // checking on packingnotes, if already there are standard variation packingnote added for this date, according prod,sizedef,finishingmeth
                    + "      AND not exists (select /*+index(PN XIE13PACKINGNOTE)*/ PN.Packingnote_Id from packingnote PN \n"
                    + "                      where exists \n"
                    + "                            (select /*+index(PNL XAK2PACKINGNOTELINE)*/ PNL.PACKINGNOTELINE_ID from Packingnoteline PNL \n"
                    + "                             where PNL.Product_Id = PD.PRODUCT_ID \n"
                    + "                                   AND (PNL.STANDARDAMOUNT > 0 OR PNL.VARIATIONAMOUNT > 0) \n"
                    + "                                   AND PNL.Sizedefinition_Id = PD.Sizedefinition_Id \n"
                    + "                                   AND PNL.FINISHINGMETHOD_ID = PD.FINISHINGMETHOD_ID \n"
                    + "                                   AND PNL.Packingnote_Id = PN.Packingnote_Id \n"
                    + "                             ) \n"
                    + "                            AND PN.Deliverydate = ? \n"
                    + "                            AND PN.Distributionpoint_Id = SV.Distributionpoint_Id \n"
                    + "                     ) \n"
                    // standard lines with a temporary stop for this week, year or date are excluded
                    + "      and not exists (select 1 from temporarydeliverystop ws \n"
                    + "                      where ws.standarddeliveryline_id = svl.standarddeliveryline_id \n"
                    + "                            and ((ws.temporarystopstartweek <= ws.temporarystopendweek and ? between ws.temporarystopstartweek and ws.temporarystopendweek) \n"
                    + "                                  or \n"
                    + "                                 (ws.temporarystopstartweek > ws.temporarystopendweek and (? >= ws.temporarystopstartweek or ? <= ws.temporarystopendweek)) \n"
                    + "                                ) \n"
                    + "                     ) \n"
                    + "      and not exists (select 1 from temporarydeliverystop yws \n"
                    + "                      where yws.standarddeliveryline_id = svl.standarddeliveryline_id \n"
                    + "                            and ( (? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) \n"
                    + "                            and ( (? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear) \n"
                    + "                      ) \n"
                    + "      and not exists (select 1 from temporarydeliverystop ws \n"
                    + "                      where ws.standarddeliveryline_id = svl.standarddeliveryline_id \n"
                    + "                            and ws.startdate <= ? \n"
                    + "                            and ws.enddate >= ?) \n"
                    + "      and PD.product_id = p.product_id \n"
                    + "      and PD.sizedefinition_id = s.sizedefinition_id \n"
                    + "      and PD.finishingmethod_id = f.finishingmethod_id \n"
                    + "      and SVL.DATEACTIVE <=  ? \n"
                    + "      and SVL.Dateinactive >  ? \n";
            if (processingBusinessUnitId > 0) {
                standardDeliveries += "      AND EXISTS (SELECT 1 FROM customeractivities ca, productgroup pg WHERE ca.customer_id = ? \n"
                                    + "                  AND pg.productgroup_id = p.PRODUCTGROUP_ID AND ca.activity_id = pg.activity_id \n"
                                    + "                  AND ca.processbusinessunit_id = ? \n"
                                    + (hasInternalCalc ? "                  AND ca.internalprocessingbu_id = ? \n" : " ")
                                    + "                  ) \n";
            }
            standardDeliveries += " group by PD.product_id, PD.sizedefinition_id, PD.finishingmethod_id, p.code, s.code, f.code ";
            // UNION ALL keeps both origins for a key, and the order by key then origin gives the
            // variation row before the standard row.
            sqlStatement = deliveryVariations + " \n"
                         + " union all \n"
                         + standardDeliveries
                         + "\n order by 2, 3, 4, 1";
        }
        return sqlStatement;
    }

    /**
     * Returns the open clean-count rows (no packing note) for one key at the distribution point up
     * to the given date, locking them for update. The result holds ID, quantity and quantityCOG
     * plus the given key, and each object's delivery date is set to the parameter even when the
     * row is earlier.
     */
    @Override
    public ArrayList getAmountForCleanCount(Transaction trans, long distributionPointID, Date date, boolean calledFromScansAndCountsDialog, boolean hasInternalCalc, long processingBusinessUnitID, long internalBusinessUnitId, long productID, long sizeID, long finishingMethodID,long cleanroombatchId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            String sqlStatement = "select a.cleancountdelivery_id, a.quantity, a.quantityCOG \n" +
                                                      "from cleancountdelivery a "+(isOracleServer()?"":" with (holdlock,rowlock) ")+"where a.distributionpoint_id = ? \n" +
                                                      "      and nvl(a.packingnote_id, 0) = 0 \n" +
                                                      "      and a.deliverydate <= ? \n" +
                                                      "      and a.product_id = ? \n" +
                                                      "      and a.sizedefinition_id = ? \n" +
                                                      "      and a.finishingmethod_id = ? \n";
            // A cleanroom batch filter is added only for a positive batch ID, and the bind below
            // uses the same test so the placeholder count stays in step.
            if (cleanroombatchId > 0)
                sqlStatement +="                         AND a.cleanroombatch_id = ? \n";
            // The business-unit check goes from the row's distribution point through department to
            // customer, then to that customer's activities for the product's group.
            if (calledFromScansAndCountsDialog) {
                sqlStatement += "      AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                                "                  FROM customeractivities ca, product p, productgroup pg, distributionpoint dp, department d \n" +
                                "                  WHERE ca.activity_id = pg.activity_id \n" +
                                "                        AND pg.productgroup_id = p.productgroup_id \n" +
                                "                        AND p.product_id = a.product_id \n" +
                                "                        AND a.distributionpoint_id = dp.distributionpoint_id \n" +
                                "                        AND dp.department_id = d.department_id \n" +
                                "                        AND ca.customer_id = d.customer_id \n" +
                                "                        AND ca.processbusinessunit_id = ? \n";

                if (hasInternalCalc) {
                    sqlStatement += "                         AND ca.internalprocessingbu_id = ? \n";
                }
                sqlStatement += "                 ) \n";
            }
            sqlStatement += isOracleServer()?" for update":"";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingMethodID);
            if (cleanroombatchId > 0)
                stmt.setLong(idx++,  cleanroombatchId);
            if (calledFromScansAndCountsDialog) {
                stmt.setLong(idx++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt.setLong(idx++, internalBusinessUnitId);
                }
            }
            rs = stmt.executeQuery();
            CleanCountDelivery ccv = null;
            while (rs.next()) {
                idx = 1;
                ccv = new CleanCountDelivery(rs.getLong(idx++));
                ccv.setQuantity(rs.getInt(idx++));
                ccv.setQuantityCOG(rs.getInt(idx++));
                ccv.setDistributionPoint(new DistributionPoint(distributionPointID));
                ccv.setDeliveryDate(date);
                ccv.setProduct(new Product(productID));
                ccv.setSizeDefinition(new SizeDefinition(sizeID));
                ccv.setFinishingMethod(new FinishingMethod(finishingMethodID));
                all.add(ccv);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Links each clean count that has a positive packing-note ID to that packing note. Each entry
     * must carry a packing-note object, because its ID is read before anything else. A
     * unique-index violation means a row with the same distribution point, key, packing note and
     * date already exists. In that case this row's quantity is added to that row and this row is
     * deleted.
     */
    @Override
    public void updateCleanCounts(Transaction trans, ArrayList cleanCounts) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update cleancountdelivery set packingnote_id = ?, systemuser_id = ?, TIMESTAMP = ? where cleancountdelivery_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            sqlStatement = "update cleancountdelivery c SET c.quantity = c.quantity + ?, c.systemuser_id = ?, c.timestamp = ? \n"+
                            "where c.DISTRIBUTIONPOINT_ID = ? \n"+
                            "      AND c.PRODUCT_ID = ? \n"+
                            "      AND c.SIZEDEFINITION_ID = ? \n"+
                            "      AND c.FINISHINGMETHOD_ID = ? \n"+
                            "      AND c.PACKINGNOTE_ID = ? \n"+
                            "      AND c.DELIVERYDATE = ? \n";
            stmt2 = con.prepareStatement(sqlStatement);
            CleanCountDelivery cleanCount = null;
            int idx = 1;
            // One timestamp is shared by every row updated in this call.
            Timestamp sysDate = new Timestamp(System.currentTimeMillis());
            Iterator it = cleanCounts.iterator();
            while (it.hasNext()) {
                cleanCount = (CleanCountDelivery) it.next();
                // Entries without a positive packing-note ID are skipped and left unlinked.
                if (cleanCount.getPackingNote().getID() <= 0) {
                    continue;
                }
                try {
                    idx = 1;
                    stmt.setLong(idx++, cleanCount.getPackingNote().getID());
                    stmt.setLong(idx++, trans.getSysUserID());
                    stmt.setTimestamp(idx++, sysDate);
                    stmt.setLong(idx++, cleanCount.getID());
                    stmt.executeUpdate();
                } catch (SQLException sqlException) {
                    // Only the DUP_VAL_ON_INDEX code takes the merge path; any other SQL error is
                    // rethrown and reaches ExceptionHandlerServer.handle below.
                    if (sqlException.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                        // another cleancountdelivery with the same combination already exists
                        // - update it and delete this
                        idx = 1;
                        // Only QUANTITY is added to the surviving row; the duplicate is found
                        // through all the unique columns, including the delivery date of this
                        // entry.
                        stmt2.setInt(idx++, cleanCount.getQuantity());
                        stmt2.setLong(idx++, trans.getSysUserID());
                        stmt2.setTimestamp(idx++, sysDate);
                        stmt2.setLong(idx++, cleanCount.getDistributionPoint().getID());
                        stmt2.setLong(idx++, cleanCount.getProduct().getID());
                        stmt2.setLong(idx++, cleanCount.getSizeDefinition().getID());
                        stmt2.setLong(idx++, cleanCount.getFinishingMethod().getID());
                        stmt2.setLong(idx++, cleanCount.getPackingNote().getID());
                        stmt2.setDate(idx++, cleanCount.getDeliveryDate());
                        int rows = stmt2.executeUpdate();
                        // This row is deleted only when the surviving row was actually updated, so
                        // its quantity is not lost if no match is found.
                        if (rows > 0) {
                            remove(trans, cleanCount.getID());
                        }
                    }
                    else {
                        throw sqlException;
                    }
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Sums the quantity of open clean counts for every distribution point of the department up to
     * the date. SUM over no rows gives NULL, which getInt returns as 0, and the early return still
     * runs the finally block.
     */
    @Override
    public int getAllCleanCountSumForMakeDeliveryNote(Transaction trans, Date date, long department_id) throws ServerArchipelException {
        String sql = "select sum(CCD.Quantity) from cleancountdelivery CCD ,DISTRIBUTIONPOINT, DEPARTMENT  where CCD.Distributionpoint_ID = DISTRIBUTIONPOINT.distributionpoint_id and DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id  AND DEPARTMENT.department_id = ? and nvl(CCD.PackingNote_ID, 0) = 0 and CCD.Deliverydate <= ?";
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, department_id);
            stmt.setDate(2, date);
            rs = stmt.executeQuery();
            if (rs.next()) {
                amount = rs.getInt(1);
                if (amount == 0) {
                    return amount;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return amount;
    }

    /**
     * Returns true if any clean count exists for the distribution point on that exact date,
     * whatever its packing-note state. Otherwise it checks for a packing note on that date with
     * either of the two statuses looked up below, and returns false if neither query finds a row.
     */
    @Override
    public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(Transaction trans, Date date, long distribution_id) throws ServerArchipelException {
        String sqlCCD = " select CCD.CLEANCOUNTDELIVERY_ID from cleancountdelivery CCD"
                    +" where CCD.Distributionpoint_Id = ?"
                    +" AND   CCD.Deliverydate         = ? ";
        String sqlDV = "select PN.PACKINGNOTE_ID from packingnote PN "
                    + "where PN.Distributionpoint_ID = ? "
                    + "and   PN.DeliveryDate         = ? "
                    + "and   PN.STATUS_ID in (?, ?)";
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlCCD);
            stmt.setLong(1, distribution_id);
            stmt.setDate(2, date);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                // The first result set and statement are closed before the statement variable is
                // reused, because the finally block only closes the last pair.
                rs.close();
                stmt.close();
                stmt = con.prepareStatement(sqlDV);
                stmt.setLong(1, distribution_id);
                stmt.setDate(2, date);
                stmt.setLong(3, AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale())); // InProgress
                // The second status code is looked up the same way as the in-progress one above.
                stmt.setLong(4, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return false;
    }

    /**
     * Clears the packing-note link on every clean count tied to the packing note, making them open
     * again. Rows merged and deleted by updateCleanCounts are not recreated.
     */
    @Override
    public void restoreCleanCounts(Transaction trans, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update cleancountdelivery set packingnote_id = null, systemuser_id = ?, TIMESTAMP = ? where packingnote_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            Timestamp sysDate = new Timestamp(System.currentTimeMillis());
            idx = 1;
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, sysDate);
            stmt.setLong(idx++, packingNoteID);
            long rows = stmt.executeUpdate();
            logger.debug("restoreCleanCounts, restored " + rows + " lines.");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Sums quantity for one key at the distribution point on the exact date. With checkOnPN,
     * processed keeps rows linked to a packing note and unprocessed keeps open ones; without
     * checkOnPN both count. A NULL sum reads as 0.
     */
    @Override
    public int getSumForDP(Transaction trans, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, Date deliveryDate, boolean checkOnPN, boolean processed) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select sum(ccd.quantity)\n" +
                              "  from cleancountdelivery ccd\n" +
                              " where ccd.distributionpoint_id = ?\n" +
                              "   and ccd.product_id = ?\n" +
                              "   and ccd.sizedefinition_id = ?\n" +
                              "   and ccd.finishingmethod_id = ?\n" +
                              "   and ccd.deliverydate = ?\n";
        if (checkOnPN) {
            if (processed) {
                sqlStatement += " and nvl(ccd.packingnote_id, 0) <> 0 ";
            } else {
                sqlStatement += " and nvl(ccd.packingnote_id, 0) = 0 ";
            }
        }
        int amount = 0;
        int i = 1;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, distributionPointId);
            stmt.setLong(i++, productId);
            stmt.setLong(i++, sizeDefinitionId);
            stmt.setLong(i++, finishingMethodId);
            stmt.setDate(i++, deliveryDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                amount = rs.getInt(1);
                if (amount == 0) {
                    return amount;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return amount;
    }

    /**
     * Finds the ID of a row with the same distribution point, key and exact date, and the same
     * packing note and workstation; a missing packing note or workstation matches only rows where
     * that column is NULL or 0. Returns the first ID found, or -1 for a null argument or no match.
     */
    @Override
    public long getUnique(Transaction trans, CleanCountDelivery po) throws ServerArchipelException {
        if (po == null) {
            return -1;
        }
        CleanCountDelivery cleanCountDelivery = po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ccd.cleancountdelivery_id\n" +
                                    "  from cleancountdelivery ccd\n" +
                                    "where ccd.distributionpoint_id = ?\n" +
                                    "   and ccd.product_id = ?\n" +
                                    "   and ccd.sizedefinition_id = ?\n" +
                                    "   and ccd.finishingmethod_id = ?\n" +
                                    "   and ccd.deliverydate = ?\n";
            if (cleanCountDelivery.getPackingNote() == null) {
                sqlStatement += " and nvl(ccd.packingnote_id, 0) = 0 ";
            } else {
                sqlStatement += " and ccd.packingnote_id = ? ";
            }
            if (cleanCountDelivery.getWorkstation() == null) {
                sqlStatement += " and nvl(ccd.workstation_id, 0) = 0 ";
            } else {
                sqlStatement += " and ccd.workstation_id = ? ";
            }
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, cleanCountDelivery.getDistributionPoint().getID());
            stmt.setLong(i++, cleanCountDelivery.getProduct().getID());
            stmt.setLong(i++, cleanCountDelivery.getSizeDefinition().getID());
            stmt.setLong(i++, cleanCountDelivery.getFinishingMethod().getID());
            stmt.setDate(i++, cleanCountDelivery.getDeliveryDate());
            // The optional binds follow the same null tests as the SQL above, so the placeholder
            // count always matches.
            if (cleanCountDelivery.getPackingNote() != null) {
                stmt.setLong(i++, cleanCountDelivery.getPackingNote().getID());
            }
            if (cleanCountDelivery.getWorkstation() != null) {
                stmt.setLong(i++, cleanCountDelivery.getWorkstation().getID());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Lists the open clean counts of a workstation on the exact date, narrowed to one distribution
     * point when its ID is positive. Each row is reloaded in full by ID through the inherited
     * load, and its cleanroom batch is then cleared on the returned object.
     */
    @Override
    public List<CleanCountDelivery> getCleanCountDeliveriesForWorkstation(Transaction trans, long distributionPointID, long workstationID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CleanCountDelivery> all = new ArrayList<CleanCountDelivery>();
        try {
            String sqlStatement = "select ccd.cleancountdelivery_id\n" +
                                    "  from cleancountdelivery ccd\n" +
                                    " where ccd.workstation_id = ?\n" +
                                    "   and ccd.deliverydate = ?\n" +
                                    "   and nvl(ccd.packingnote_id, 0) = 0\n";
            if (distributionPointID > 0) {
            sqlStatement += "   and ccd.distributionpoint_id = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workstationID);
            stmt.setDate(idx++, deliveryDate);
            if (distributionPointID > 0) {
            stmt.setLong(idx++, distributionPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CleanCountDelivery ccd = new CleanCountDelivery(rs.getLong(1));
                load(ccd);
                ccd.setCleanroomBatch((CleanroomBatch) null);
                all.add(ccd);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Links the open rows of one cleanroom batch, matching the given object's distribution point,
     * key and date, to the packing note. Rows already linked are left as they are because of the
     * nvl test.
     */
    @Override
    public void updateCleanCountWithPNForCleanroomBatch(Transaction trans, long packingNoteID, long cleanroomBatchID, CleanCountDelivery cleanCountDelivery) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update cleancountdelivery ccd \n" +
                                  "   set ccd.packingnote_id = ? \n" +
                                  " where ccd.cleanroombatch_id = ? " +
                                  " and ccd.distributionpoint_id = ? " +
                                  " and ccd.product_id = ? " +
                                  " and ccd.sizedefinition_id = ? " +
                                  " and ccd.finishingmethod_id = ? " +
                                  " and ccd.deliverydate = ? " +
                                  " and nvl(ccd.packingnote_id, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, packingNoteID);
            stmt.setLong(idx++, cleanroomBatchID);
            stmt.setLong(idx++, cleanCountDelivery.getDistributionPoint().getID());
            stmt.setLong(idx++, cleanCountDelivery.getProduct().getID());
            stmt.setLong(idx++, cleanCountDelivery.getSizeDefinition().getID());
            stmt.setLong(idx++, cleanCountDelivery.getFinishingMethod().getID());
            stmt.setDate(idx++, cleanCountDelivery.getDeliveryDate());
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Sums open quantities per key for a cleanroom batch on the exact date, filtered by
     * distribution point only when its ID is positive. Each result carries the given batch, date
     * and distribution-point ID, even when that ID is 0 and no filter was applied.
     */
    @Override
    public List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(Transaction trans, long distributionPointID, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CleanCountDelivery> all = new ArrayList<CleanCountDelivery>();
        try {
            String sqlStatement = " select CCD.PRODUCT_ID, " +
                                  "       CCD.SIZEDEFINITION_ID, " +
                                  "       CCD.FINISHINGMETHOD_ID, " +
                                  "       sum(CCD.QUANTITY) " +
                                  "  from CLEANCOUNTDELIVERY CCD " +
                                  " where CCD.CLEANROOMBATCH_ID = ? " +
                                  "   and CCD.DELIVERYDATE = ? " +
                                  "   and nvl(CCD.PACKINGNOTE_ID, 0) = 0\n" +
                                  (distributionPointID > 0 ? "   and CCD.DISTRIBUTIONPOINT_ID = ?" : "") +
                                  "     group by CCD.PRODUCT_ID, " +
                                  "         CCD.SIZEDEFINITION_ID, " +
                                  "         CCD.FINISHINGMETHOD_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, cleanroomBatchID);
            stmt.setDate(idx++, deliveryDate);
            if (distributionPointID > 0) {
                stmt.setLong(idx++, distributionPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CleanCountDelivery ccd = new CleanCountDelivery();
                ccd.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
                ccd.setDistributionPoint(new DistributionPoint(distributionPointID));
                ccd.setDeliveryDate(deliveryDate);
                ccd.setProduct(new Product(rs.getLong(1)));
                ccd.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                ccd.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                ccd.setQuantity(rs.getInt(4));
                all.add(ccd);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Returns the distribution point, delivery point, customer and department details for open
     * clean counts of a batch at one distribution point on the date. The GROUP BY has no
     * aggregates, so it acts as DISTINCT and yields one DTO per combination; with no open rows the
     * list is empty.
     */
    @Override
    public List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(Transaction trans, long distributionPointId, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCleanCountsForPackingNote> all = new ArrayList<DTOCleanCountsForPackingNote>();
        try {
            String sqlStatement = "select CCD.DISTRIBUTIONPOINT_ID, DP.DELIVERYPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.REMARKONDELIVERYNOTE, C.CUSTOMER_ID, C.CUSTOMERNUMBER, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION from CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT  DP, CUSTOMER           C, DEPARTMENT         D where NVL(CCD.PACKINGNOTE_ID, 0) = 0 and CCD.CLEANROOMBATCH_ID = ? and CCD.DISTRIBUTIONPOINT_ID = ? and CCD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID  and D.CUSTOMER_ID = C.CUSTOMER_ID and CCD.DELIVERYDATE = ? group by CCD.DISTRIBUTIONPOINT_ID, DP.DELIVERYPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.REMARKONDELIVERYNOTE, C.CUSTOMER_ID, C.CUSTOMERNUMBER, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, cleanroomBatchID);
            stmt.setLong(idx++, distributionPointId);
            stmt.setDate(idx++, deliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                DTOCleanCountsForPackingNote dto = new DTOCleanCountsForPackingNote();
                dto.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                dto.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                dto.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                dto.getDistributionPoint().setDescription(rs.getString(idx++));
                dto.getDistributionPoint().setRemarkOnPackingNote(rs.getString(idx++));
                dto.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(idx++));
                dto.setCustomer(new Customer(rs.getLong(idx++)));
                dto.getCustomer().setNumber(rs.getLong(idx++));
                dto.setDepartment(new Department(rs.getLong(idx++)));
                dto.getDepartment().setNumber(rs.getLong(idx++));
                dto.getDepartment().setDescription(rs.getString(idx++));
                all.add(dto);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Links a single clean count to the packing note if it is still open; if it is already linked,
     * no row changes and no error is raised.
     */
    @Override
    public void updateCleanCountWithPN(Transaction trans, long packingNoteID, long ccdID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update cleancountdelivery ccd \n" +
                                  "   set ccd.packingnote_id = ? \n" +
                                  " where ccd.cleancountdelivery_id = ? " +
                                  " and nvl(ccd.packingnote_id, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, packingNoteID);
            stmt.setLong(idx++, ccdID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
}
