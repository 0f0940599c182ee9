/*
 * Persists StraightEvenReturn records: quantities a distribution point must give back of an
 * article by a pick-up date. It also answers queries and bulk updates over them. Status is never
 * stored by code: every filter goes through the STATUS subselect, which turns a code such as
 * OUTSTANDING into a STATUS_ID. Queries are assembled as strings whose placeholders are bound in
 * list order by the private helpers execute, count and getRecords. getAllDeliveriesAndPickUps and
 * getAllDeliveriesAndPickUpsForRAImport build DeliveryOrPickUp lines with linked records.
 * mixArrayListsSC merges soil counts into those lines, and updateAllDeliveriesAndPickUps writes
 * the returned quantities back by spreading them over the linked records.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.LinkedStrEvenReturn;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The straight even returns (STRAIGHTEVENRETURN): what a distribution point has to give back of an
 * article delivered on a packing note line, by a pick-up date, at a stop; status type SR: 10
 * outstanding, 20 processed, 30 cancelled.
 *
 * @see obvatia.dal.delivery.IPDStraightEvenReturn
 */
@Repository
public final class PDStraightEvenReturn extends PersistenceDelegate<StraightEvenReturn> implements IPDStraightEvenReturn {

    /**
     * Column order here is the contract for readFields: the key comes first, then the sixteen
     * fields in exactly the order readFields reads them. Any added column must be inserted in the
     * same place in both.
     */
    private static final String SELECT = "select SER.STRAIGHTEVENRETURN_ID, SER.DISTRIBUTIONPOINT_ID, SER.PRODUCT_ID, SER.SIZEDEFINITION_ID, SER.FINISHINGMETHOD_ID, SER.DELIVERYSCHEME_ID, SER.PACKINGNOTELINE_ID, SER.STOP_ID, SER.STATUS_ID, SER.PROCESSBUSINESSUNIT_ID, SER.PICKUPDATE, SER.QTYEXPECTED, SER.QTYRETURNED, SER.ENDCONTRACT, SER.INYEARLYSTOP, SER.SYSTEMUSER_ID, SER.TIMESTAMP from STRAIGHTEVENRETURN SER ";

    public PDStraightEvenReturn() {
        // These statements are set on inherited fields. Their placeholder order must match
        // bindFields: the key is first in CREATE, and the key is last, in the where clause, in
        // STORE.
        TABLE_FIELDS = "straightevenreturn_id, distributionpoint_id, product_id, sizedefinition_id, finishingmethod_id, deliveryscheme_id, packingnoteline_id, stop_id, status_id, processbusinessunit_id, pickupdate, qtyexpected, qtyreturned, endcontract, inyearlystop, systemuser_id, timestamp";
        CREATE = "insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, PACKINGNOTELINE_ID, STOP_ID, STATUS_ID, PROCESSBUSINESSUNIT_ID, PICKUPDATE, QTYEXPECTED, QTYRETURNED, ENDCONTRACT, INYEARLYSTOP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update STRAIGHTEVENRETURN set DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DELIVERYSCHEME_ID = ?, PACKINGNOTELINE_ID = ?, STOP_ID = ?, STATUS_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PICKUPDATE = ?, QTYEXPECTED = ?, QTYRETURNED = ?, ENDCONTRACT = ?, INYEARLYSTOP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STRAIGHTEVENRETURN_ID = ?";
        LOAD = SELECT + "where SER.STRAIGHTEVENRETURN_ID = ?";
        REMOVE = "delete from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
        // The new key is written into the object before binding, so the caller's object carries
        // its database key after the insert.
        long id = getTableNextID(conn, "STRAIGHTEVENRETURN");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
        // bindFields starts at index 1 and fills the sixteen set columns (1–16). It returns 17,
        // which is the where-clause key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // When no row has the key, the SQLException with the NO_DATA_FOUND code signals a missing
        // record instead of silently doing nothing.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, StraightEvenReturn obj, int idx, long sysUserID) throws SQLException {
        // The nine reference columns come first. A missing reference, or one with a negative key,
        // is stored as NULL through setID.
        setID(stmt, idx++, obj.getDistributionPoint());
        setID(stmt, idx++, obj.getProduct());
        setID(stmt, idx++, obj.getSizeDefinition());
        setID(stmt, idx++, obj.getFinishingMethod());
        setID(stmt, idx++, obj.getDeliveryScheme());
        setID(stmt, idx++, obj.getPackingNoteLine());
        setID(stmt, idx++, obj.getStop());
        setID(stmt, idx++, obj.getStatus());
        setID(stmt, idx++, obj.getProcessBusinessUnit());
        stmt.setDate(idx++, obj.getPickUpDate());
        stmt.setInt(idx++, obj.getQtyExpected());
        stmt.setInt(idx++, obj.getQtyReturned());
        // Booleans are stored as the single characters Y and N. readFields treats anything other
        // than Y, including NULL, as false.
        stmt.setString(idx++, obj.getEndContract() ? "Y" : "N");
        stmt.setString(idx++, obj.getInYearlyStop() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        // Example: create starts at 2, fills indices 2–17 and gets 18 back; store starts at 1 and
        // gets 17 back for the key.
        return idx;
    }

    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // A negative key, such as the -1 this class uses for "none", binds NULL rather than a key
        // that could not exist.
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, StraightEvenReturn obj) throws Exception {
        ResultSet rs = null;
        try {
            // The statement is expected to have the key as its only placeholder, as LOAD does.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of SELECT after the key. */
    static void readFields(ResultSet rs, StraightEvenReturn obj) throws SQLException {
        // Reading starts at column 2, because column 1 is the key, which the caller has already
        // used to build the object.
        int idx = 2;
        long id;
        // The wasNull check after getLong is what tells a NULL reference apart from key 0. Without
        // it, every missing reference would become an object with key 0.
        id = rs.getLong(idx++);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
        id = rs.getLong(idx++);
        obj.setProduct(rs.wasNull() ? null : new Product(id));
        id = rs.getLong(idx++);
        obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
        id = rs.getLong(idx++);
        obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
        id = rs.getLong(idx++);
        obj.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(id));
        id = rs.getLong(idx++);
        obj.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(id));
        id = rs.getLong(idx++);
        obj.setStop(rs.wasNull() ? null : new Stop(id));
        id = rs.getLong(idx++);
        obj.setStatus(rs.wasNull() ? null : new Status(id));
        id = rs.getLong(idx++);
        obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        obj.setPickUpDate(rs.getDate(idx++));
        obj.setQtyExpected(rs.getInt(idx++));
        obj.setQtyReturned(rs.getInt(idx++));
        obj.setEndContract("Y".equals(rs.getString(idx++)));
        obj.setInYearlyStop("Y".equals(rs.getString(idx++)));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    private static final String OUTSTANDING = "10";
    private static final String PROCESSED = "20";
    private static final String CANCELLED = "30";

    /** The records of the lines of the packing note. */
    private static final String OF_NOTE = "PACKINGNOTELINE_ID in (select PNL.PACKINGNOTELINE_ID from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?)";

    /** The distribution points of a customer. */
    private static final String DP_OF_CUSTOMER = "DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D "
            + "where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)";

    /** True when the lines of the packing note still have outstanding records. */
    public boolean checkForOutstandingRecords(Transaction trans, long iD) throws ServerArchipelException {
        // The bind order follows the placeholders: the packing note key for OF_NOTE, then the
        // status code for STATUS.
        return count(trans, "select count(*) from STRAIGHTEVENRETURN where " + OF_NOTE + " and STATUS_ID = " + STATUS, iD, OUTSTANDING) > 0;
    }

    /**
     * The records to pick up from to the date, of the customers, departments and distribution points
     * numbered in the ranges, with the status of the code.
     */
    public ArrayList cleanUpPickUpQuantities(Transaction trans, Date fromPickUpDate, Date toPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo,
            long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode) throws ServerArchipelException {
        // All ranges are inclusive (between), and the status code is supplied by the caller rather
        // than fixed to outstanding. The bind values follow the placeholder order: two dates,
        // three number ranges, then the code.
        return getRecords(trans, SELECT + "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SER.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
                + "join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where SER.PICKUPDATE between ? and ? and C.CUSTOMERNUMBER between ? and ? "
                + "and D.DEPARTMENTNUMBER between ? and ? and DP.DISTRIBUTIONPOINTNUMBER between ? and ? and SER.STATUS_ID = " + STATUS
                + " order by SER.PICKUPDATE, C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", fromPickUpDate, toPickUpDate, Long.valueOf(minCustomerNo),
                Long.valueOf(maxCustomerNo), Long.valueOf(minDepartmentNo), Long.valueOf(maxDepartmentNo), Long.valueOf(minDistributionPointNo),
                Long.valueOf(maxDistributionPointNo), statusCode);
    }

    public boolean existsOutstandingStraightEvenReturns(Transaction trans, long customerID) throws ServerArchipelException {
        // This is true when any distribution point of the customer has at least one outstanding
        // record.
        return count(trans, "select count(*) from STRAIGHTEVENRETURN where " + DP_OF_CUSTOMER + " and STATUS_ID = " + STATUS, customerID, OUTSTANDING) > 0;
    }

    /** True when the customer (id) has outstanding records at the distribution point (id2). */
    public boolean existsOutstandingStraightEvenReturns(Transaction trans, long id, long id2) throws ServerArchipelException {
        return count(trans, "select count(*) from STRAIGHTEVENRETURN where " + DP_OF_CUSTOMER + " and DISTRIBUTIONPOINT_ID = ? and STATUS_ID = " + STATUS,
                Long.valueOf(id), Long.valueOf(id2), OUTSTANDING) > 0;
    }

    /** True when the customer (id) has outstanding records of the article (id4, id5, id6) at the department (id2) and distribution point (id3). */
    public boolean existsOutstandingStraightEvenReturns(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6) throws ServerArchipelException {
        // The department, distribution point and article conditions are all anded together. A
        // distribution point that is not in the given department therefore always gives false.
        return count(trans, "select count(*) from STRAIGHTEVENRETURN where " + DP_OF_CUSTOMER + " and DISTRIBUTIONPOINT_ID in (select DP2.DISTRIBUTIONPOINT_ID "
                + "from DISTRIBUTIONPOINT DP2 where DP2.DEPARTMENT_ID = ?) and DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                + "and FINISHINGMETHOD_ID = ? and STATUS_ID = " + STATUS, Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), Long.valueOf(id5),
                Long.valueOf(id6), OUTSTANDING) > 0;
    }

    /** True when the customer has outstanding records kept for a yearly stop, due by the driving date, at the delivery point. */
    public boolean existsRecordsInYearlyStop(Transaction trans, long customerID, Date drivingDate, DeliveryPoint deliveryPoint) throws ServerArchipelException {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(customerID));
        values.add(drivingDate);
        values.add(OUTSTANDING);
        // Prefixing with SER. turns the DP_OF_CUSTOMER fragment into a condition on the aliased
        // column. Its placeholder takes the customer key added first.
        String sql = "select count(*) from STRAIGHTEVENRETURN SER where SER." + DP_OF_CUSTOMER + " and SER.INYEARLYSTOP = 'Y' and SER.PICKUPDATE <= ? and SER.STATUS_ID = "
                + STATUS;
        // The delivery-point filter is appended last because its value is added to the list last.
        // Placeholders and values must stay in the same order.
        if (deliveryPoint != null) {
            sql += " and SER.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP where DP.DELIVERYPOINT_ID = ?)";
            values.add(Long.valueOf(deliveryPoint.getID()));
        }
        return count(trans, sql, values.toArray()) > 0;
    }

    public boolean existsStraightEvenReturnsForRouteControl(Transaction trans, long id) throws ServerArchipelException {
        // Records of any status count, not only outstanding ones.
        return count(trans, "select count(*) from STRAIGHTEVENRETURN where STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?)", Long.valueOf(id)) > 0;
    }

    /**
     * What is delivered and to pick up at the stops of the route control (only the stop and the
     * distribution point given, when > 0): one line per stop, distribution point and article with
     * the amount delivered by the stop's packing notes, and what its outstanding records expect and
     * return, those records linked to it. Lines only delivered have the key -1. With
     * checkOnPLPCEndDate the records of articles whose customer product line has ended by the
     * driving date are left out.
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop,
            boolean checkOnPLPCEndDate) throws ServerArchipelException {
        // Lines are kept by stop, distribution point and article. The insertion-ordered map
        // returns lines from records first, in query order, followed by lines that are only
        // delivered.
        LinkedHashMap<String, DeliveryOrPickUp> lines = new LinkedHashMap<String, DeliveryOrPickUp>();
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(routeControl.getID()));
        values.add(OUTSTANDING);
        // The inner join to STOP leaves out records that have no stop, so getStop() is never null
        // in the loop below.
        StringBuilder sql = new StringBuilder(SELECT + "join STOP S on S.STOP_ID = SER.STOP_ID where S.ROUTECONTROL_ID = ? and SER.STATUS_ID = " + STATUS);
        if (stop_id > 0) {
            sql.append(" and SER.STOP_ID = ?");
            values.add(Long.valueOf(stop_id));
        }
        if (distributionPoint_id > 0) {
            sql.append(" and SER.DISTRIBUTIONPOINT_ID = ?");
            values.add(Long.valueOf(distributionPoint_id));
        }
        // A record is dropped when its customer's product list entry for the same product, size
        // and finishing method became inactive on or before the route control's driving date.
        if (checkOnPLPCEndDate) {
            sql.append(" and not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT D, ROUTECONTROL RC "
                    + "where DP.DISTRIBUTIONPOINT_ID = SER.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and PLPC.CUSTOMER_ID = D.CUSTOMER_ID "
                    + "and PLPC.PRODUCT_ID = SER.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = SER.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = SER.FINISHINGMETHOD_ID "
                    + "and RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID and PLPC.DATEINACTIVE <= RC.DRIVINGDATE)");
        }
        // Sorting by pick-up date last means the first record met for a line is its earliest one.
        // That record supplies the line's key and details, and the linked records stay in date
        // order.
        sql.append(" order by SER.STOP_ID, SER.DISTRIBUTIONPOINT_ID, SER.PRODUCT_ID, SER.SIZEDEFINITION_ID, SER.FINISHINGMETHOD_ID, SER.PICKUPDATE");
        ArrayList records = getRecords(trans, sql.toString(), values.toArray());
        for (Iterator it = records.iterator(); it.hasNext();) {
            StraightEvenReturn ser = (StraightEvenReturn) it.next();
            DeliveryOrPickUp line = getLine(lines, routeControl, ser.getStop().getID(), ser.getDistributionPoint(), ser.getProduct(), ser.getSizeDefinition(),
                    ser.getFinishingMethod());
            // Only the first record of a line fills these fields; later records only add to the
            // quantities. Example: records expecting 3 and 2 for the same stop, distribution point
            // and article give one line expecting 5, with two linked records.
            if (line.getID() == -1) {
                line.setID(ser.getID());
                line.setPickUpDate(ser.getPickUpDate());
                line.setDeliveryScheme(ser.getDeliveryScheme());
                line.setProcessBusinessUnit(ser.getProcessBusinessUnit());
                line.setPackingNoteLine(ser.getPackingNoteLine());
            }
            line.setQtyExpected(line.getQtyExpected() + ser.getQtyExpected());
            line.setQtyReturned(line.getQtyReturned() + ser.getQtyReturned());
            LinkedStrEvenReturn linked = new LinkedStrEvenReturn();
            linked.setStraightEvenReturnID(ser.getID());
            linked.setPickUpDate(ser.getPickUpDate());
            linked.setQtyExpected(ser.getQtyExpected());
            linked.setQtyReturned(ser.getQtyReturned());
            linked.setPackingNoteLineID(ser.getPackingNoteLine() == null ? -1 : ser.getPackingNoteLine().getID());
            line.getLinkedStrEvenReturnRecords().add(linked);
        }
        // what the packing notes of the stops deliver
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The value list is reused for the second query. It is cleared so that only the route
            // control key and the optional filters are bound.
            values.clear();
            values.add(Long.valueOf(routeControl.getID()));
            sql = new StringBuilder("select PN.STOP_ID, PN.DISTRIBUTIONPOINT_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PNL.PACKINGNOTELINE_ID, "
                    + "PNL.DELIVEREDAMOUNT, PN.PROCESSBUSINESSUNIT_ID from PACKINGNOTE PN, PACKINGNOTELINE PNL, STOP S where S.ROUTECONTROL_ID = ? "
                    + "and PN.STOP_ID = S.STOP_ID and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID");
            if (stop_id > 0) {
                sql.append(" and PN.STOP_ID = ?");
                values.add(Long.valueOf(stop_id));
            }
            if (distributionPoint_id > 0) {
                sql.append(" and PN.DISTRIBUTIONPOINT_ID = ?");
                values.add(Long.valueOf(distributionPoint_id));
            }
            sql.append(" order by PN.STOP_ID, PN.DISTRIBUTIONPOINT_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID");
            stmt = trans.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // A delivered row with no matching record line creates a new line whose key stays
                // -1. A matching line only gains the delivered amount.
                DeliveryOrPickUp line = getLine(lines, routeControl, rs.getLong(1), new DistributionPoint(rs.getLong(2)), new Product(rs.getLong(3)),
                        new SizeDefinition(rs.getLong(4)), new FinishingMethod(rs.getLong(5)));
                // Existing values from the record take precedence. The packing note line and
                // business unit from the delivery only fill gaps, and the first delivery row for a
                // line sets them.
                if (line.getPackingNoteLine() == null) {
                    line.setPackingNoteLine(new PackingNoteLine(rs.getLong(6)));
                }
                // Several packing note lines for the same stop, distribution point and article add
                // up. Example: delivered amounts of 4 and 6 give a line with 10 delivered.
                line.setQtyDelivered(line.getQtyDelivered() + rs.getInt(7));
                if (line.getProcessBusinessUnit() == null) {
                    long buID = rs.getLong(8);
                    line.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList(lines.values());
    }

    /** The line of the stop, distribution point and article, made (key -1) when there is none yet. */
    private static DeliveryOrPickUp getLine(LinkedHashMap<String, DeliveryOrPickUp> lines, RouteControl routeControl, long stopID, DistributionPoint dp, Product product,
            SizeDefinition size, FinishingMethod fm) {
        // Example key: stop 12, distribution point 5, product 40, size 3, finishing method 1 give
        // "12/5/40/3/1". A missing part appears as -1.
        String key = stopID + "/" + id(dp) + "/" + id(product) + "/" + id(size) + "/" + id(fm);
        DeliveryOrPickUp line = lines.get(key);
        if (line == null) {
            line = new DeliveryOrPickUp();
            line.setID(-1);
            line.setRouteControl(routeControl);
            line.setStop(new Stop(stopID));
            line.setDistributionPoint(dp);
            line.setProduct(product);
            line.setSizeDefinition(size);
            line.setFinishingMethod(fm);
            lines.put(key, line);
        }
        return line;
    }

    private static long id(PersistentObject po) {
        // Returns -1 for null, so that null references can be compared and used in keys like real
        // keys.
        return po == null ? -1L : po.getID();
    }

    /**
     * The outstanding records of the article for the stop's customer, due by the invoice date, with
     * the quantity picked up (pickUpQty) spread over them in order of their pick-up date.
     */
    public ArrayList getAllDeliveriesAndPickUpsForRAImport(Transaction trans, long customerID, long stopID, long productID, long sizeDefinitionID,
            long finishingMethodID, Date invoiceDate, int pickUpQty) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Records with no stop yet are included alongside those of this stop. The bind values
        // follow the placeholders: customer, article, invoice date, stop, then status code.
        ArrayList records = getRecords(trans, SELECT + "where SER." + DP_OF_CUSTOMER + " and SER.PRODUCT_ID = ? and SER.SIZEDEFINITION_ID = ? and SER.FINISHINGMETHOD_ID = ? "
                + "and SER.PICKUPDATE <= ? and (SER.STOP_ID = ? or SER.STOP_ID is null) and SER.STATUS_ID = " + STATUS + " order by SER.PICKUPDATE",
                Long.valueOf(customerID), Long.valueOf(productID), Long.valueOf(sizeDefinitionID), Long.valueOf(finishingMethodID), invoiceDate, Long.valueOf(stopID),
                OUTSTANDING);
        int left = pickUpQty;
        for (Iterator it = records.iterator(); it.hasNext();) {
            StraightEvenReturn ser = (StraightEvenReturn) it.next();
            DeliveryOrPickUp line = new DeliveryOrPickUp();
            line.setID(ser.getID());
            // Every line is tied to the given stop, even when its record has no stop yet.
            line.setStop(new Stop(stopID));
            line.setDistributionPoint(ser.getDistributionPoint());
            line.setProduct(ser.getProduct());
            line.setSizeDefinition(ser.getSizeDefinition());
            line.setFinishingMethod(ser.getFinishingMethod());
            line.setDeliveryScheme(ser.getDeliveryScheme());
            line.setPackingNoteLine(ser.getPackingNoteLine());
            line.setProcessBusinessUnit(ser.getProcessBusinessUnit());
            line.setPickUpDate(ser.getPickUpDate());
            line.setQtyExpected(ser.getQtyExpected());
            // the last record takes what is left
            int returned = it.hasNext() ? Math.min(left, ser.getQtyExpected()) : left;
            line.setQtyReturned(returned);
            left -= returned;
            LinkedStrEvenReturn linked = new LinkedStrEvenReturn();
            linked.setStraightEvenReturnID(ser.getID());
            linked.setPickUpDate(ser.getPickUpDate());
            linked.setQtyExpected(ser.getQtyExpected());
            linked.setQtyReturned(returned);
            linked.setPackingNoteLineID(ser.getPackingNoteLine() == null ? -1 : ser.getPackingNoteLine().getID());
            line.getLinkedStrEvenReturnRecords().add(linked);
            result.add(line);
        }
        return result;
    }

    /** What the customer still has to give back of the article at the stop (or at no stop yet), due by the date. */
    public long getQtyToPick(Transaction trans, long custID, long stopID, long productID, long sizeDefID, long finMethodID, Date invoiceDate) throws ServerArchipelException {
        // The count helper reads the single sum. When no record matches, the SQL sum is NULL,
        // which getLong turns into 0.
        return count(trans, "select sum(QTYEXPECTED) from STRAIGHTEVENRETURN where " + DP_OF_CUSTOMER + " and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                + "and FINISHINGMETHOD_ID = ? and PICKUPDATE <= ? and (STOP_ID = ? or STOP_ID is null) and STATUS_ID = " + STATUS, Long.valueOf(custID),
                Long.valueOf(productID), Long.valueOf(sizeDefID), Long.valueOf(finMethodID), invoiceDate, Long.valueOf(stopID), OUTSTANDING);
    }

    /** The stop with its customer, route control, delivery point and number, or null. */
    public Stop getStopMinInfo(Transaction trans, long stopID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The customer is read from CUSTOMER_LINK_ID. A NULL in any reference column leaves
            // that reference null on the stop.
            stmt = trans.getConnection().prepareStatement("select S.CUSTOMER_LINK_ID, S.ROUTECONTROL_ID, S.DELIVERYPOINT_ID, S.STOPNUMBER from STOP S where S.STOP_ID = ?");
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(stopID);
            long id = rs.getLong(1);
            stop.setCustomer(rs.wasNull() ? null : new Customer(id));
            id = rs.getLong(2);
            stop.setRouteControl(rs.wasNull() ? null : new RouteControl(id));
            id = rs.getLong(3);
            stop.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(id));
            stop.setStopNumber(rs.getInt(4));
            return stop;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This line is reached only when the exception handler returns without throwing.
        return null;
    }

    /** The key of the record with the same line, distribution point, article and pick-up date, or -1. */
    public long getUnique(Transaction trans, StraightEvenReturn straightEvenReturn) throws ServerArchipelException {
        ArrayList<Object> values = new ArrayList<Object>();
        // The pick-up date is always compared by equality. Each reference is then added by
        // appendKey, with its value in the same order as its placeholder.
        StringBuilder sql = new StringBuilder("select STRAIGHTEVENRETURN_ID from STRAIGHTEVENRETURN where PICKUPDATE = ?");
        values.add(straightEvenReturn.getPickUpDate());
        appendKey(sql, values, "PACKINGNOTELINE_ID", straightEvenReturn.getPackingNoteLine());
        appendKey(sql, values, "DISTRIBUTIONPOINT_ID", straightEvenReturn.getDistributionPoint());
        appendKey(sql, values, "PRODUCT_ID", straightEvenReturn.getProduct());
        appendKey(sql, values, "SIZEDEFINITION_ID", straightEvenReturn.getSizeDefinition());
        appendKey(sql, values, "FINISHINGMETHOD_ID", straightEvenReturn.getFinishingMethod());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            rs = stmt.executeQuery();
            // Only the first matching key is returned, and -1 means no record matched.
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    private static void appendKey(StringBuilder sql, ArrayList<Object> values, String column, PersistentObject po) {
        // A null reference is matched with is null, because in SQL a comparison with = against
        // NULL never matches any row.
        if (po == null) {
            sql.append(" and ").append(column).append(" is null");
        } else {
            sql.append(" and ").append(column).append(" = ?");
            values.add(Long.valueOf(po.getID()));
        }
    }

    /**
     * The soil count lines (of the soil counts' distribution points) go into the lines of their
     * distribution point and article; a soil count line without one becomes a line of its own (key -1).
     */
    public ArrayList mixArrayListsSC(ArrayList lines, ArrayList soilCounts) throws ServerArchipelException {
        // The given list is filled in place and returned. A null list is replaced by a new one.
        ArrayList result = lines == null ? new ArrayList() : lines;
        if (soilCounts == null) {
            return result;
        }
        for (Iterator it = soilCounts.iterator(); it.hasNext();) {
            SoilCountLine scl = (SoilCountLine) it.next();
            ProductListPerCustomer plpc = scl.getPlpc();
            DistributionPoint dp = scl.getSoilCount() == null ? null : scl.getSoilCount().getDistributionPoint();
            DeliveryOrPickUp match = null;
            for (Iterator itLines = result.iterator(); itLines.hasNext() && match == null;) {
                DeliveryOrPickUp line = (DeliveryOrPickUp) itLines.next();
                // Only lines that do not yet have a soil count line can match. The loop stops at
                // the first match, so each line takes at most one soil count line, and a second
                // soil count line for the same distribution point and article gets a new line.
                if (line.getSoilCountLine() == null && id(line.getDistributionPoint()) == id(dp) && id(line.getProduct()) == id(plpc.getProduct())
                        && id(line.getSizeDefinition()) == id(plpc.getSizeDefinition()) && id(line.getFinishingMethod()) == id(plpc.getFinishingMethod())) {
                    match = line;
                }
            }
            // A new line gets key -1, like lines that are only delivered. Its stop is taken from
            // the soil count, when there is one.
            if (match == null) {
                match = new DeliveryOrPickUp();
                match.setID(-1);
                match.setDistributionPoint(dp);
                match.setStop(scl.getSoilCount() == null ? null : scl.getSoilCount().getStop());
                match.setProduct(plpc.getProduct());
                match.setSizeDefinition(plpc.getSizeDefinition());
                match.setFinishingMethod(plpc.getFinishingMethod());
                result.add(match);
            }
            match.setSoilCountLine(scl);
        }
        return result;
    }

    /**
     * The returned quantities of the lines go into their linked records (each up to what it
     * expects, the last one the rest), which are tied to the line's stop.
     */
    public void updateAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList aStraightEvenReturn) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // One prepared update is reused for every linked record. Each record's returned
            // quantity and its stop are rewritten.
            stmt = trans.getConnection().prepareStatement("update STRAIGHTEVENRETURN set QTYRETURNED = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where STRAIGHTEVENRETURN_ID = ?");
            for (Iterator it = aStraightEvenReturn.iterator(); it.hasNext();) {
                DeliveryOrPickUp line = (DeliveryOrPickUp) it.next();
                int left = line.getQtyReturned();
                for (Iterator itLinked = line.getLinkedStrEvenReturnRecords().iterator(); itLinked.hasNext();) {
                    LinkedStrEvenReturn linked = (LinkedStrEvenReturn) itLinked.next();
                    // Example: a line that returned 6, with linked records expecting 4 and 3,
                    // writes 4 and then 2. A return of 9 writes 4 and then 5, with the last record
                    // taking the rest. A line without linked records writes nothing.
                    int returned = itLinked.hasNext() ? Math.min(left, linked.getQtyExpected()) : left;
                    left -= returned;
                    // The in-memory linked record is updated too, so the caller sees the same
                    // split that was stored.
                    linked.setQtyReturned(returned);
                    stmt.setInt(1, returned);
                    // Every linked record is moved to the line's stop, and a line without a stop
                    // clears it to NULL.
                    setID(stmt, 2, line.getStop());
                    stmt.setLong(3, trans.getSysUserID());
                    stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(5, linked.getStraightEvenReturnID());
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** For deliveries without a pick-up scheme the line keeps what was delivered and not picked up. */
    public void updateAllPNLs(Transaction trans, ArrayList recordsNoDS) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update PACKINGNOTELINE set DELIVEREDAMOUNTNOPICKUP = ? where PACKINGNOTELINE_ID = ?");
            for (Iterator it = recordsNoDS.iterator(); it.hasNext();) {
                DeliveryOrPickUp line = (DeliveryOrPickUp) it.next();
                // Example: 10 delivered and 4 returned stores 6. Each line must have a packing
                // note line.
                stmt.setInt(1, line.getQtyDelivered() - line.getQtyReturned());
                stmt.setLong(2, line.getPackingNoteLine().getID());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The outstanding records of the cancelled packing note's lines are cancelled. */
    public void updateRecordsForCancelPackingNote(Transaction trans, long iD) throws ServerArchipelException {
        // The binds follow the placeholders in order: the cancelled code for the new status, the
        // packing note key, then the outstanding code for the filter.
        execute(trans, "update STRAIGHTEVENRETURN set STATUS_ID = " + STATUS + " where " + OF_NOTE + " and STATUS_ID = " + STATUS, CANCELLED, Long.valueOf(iD), OUTSTANDING);
    }

    /** The outstanding records of the cancelled stop are free for a later stop. */
    public void updateRecordsForCancelStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Only outstanding records are released; processed or cancelled ones keep the stop.
        execute(trans, "update STRAIGHTEVENRETURN set STOP_ID = null where STOP_ID = ? and STATUS_ID = " + STATUS, Long.valueOf(stopID), OUTSTANDING);
    }

    public void updateRecordsForCancelStop(Transaction trans, ArrayList stops) throws ServerArchipelException {
        if (stops == null) {
            return;
        }
        for (Iterator it = stops.iterator(); it.hasNext();) {
            Object stop = it.next();
            // The list may hold domain objects or bare numeric keys, handled the same way as in
            // the mobile device links.
            updateRecordsForCancelStop(trans, stop instanceof PersistentObject ? ((PersistentObject) stop).getID() : ((Number) stop).longValue());
        }
    }

    /** The records of the deleted packing note's lines go with it. */
    public void updateRecordsForDeletedPackingNote(Transaction trans, long iD) throws ServerArchipelException {
        // Records of every status are deleted.
        execute(trans, "delete from STRAIGHTEVENRETURN where " + OF_NOTE, Long.valueOf(iD));
    }

    /** The records of the deleted stop are free for a later stop. */
    public void updateRecordsForDeletedStop(Transaction trans, long id) throws ServerArchipelException {
        // Unlike a cancellation, records of every status are released from the stop.
        execute(trans, "update STRAIGHTEVENRETURN set STOP_ID = null where STOP_ID = ?", Long.valueOf(id));
    }

    public void updateRecordsForMoveStop(Transaction trans, long stopID, long iD) throws ServerArchipelException {
        // The new stop is bound first for the set clause, and the old stop second for the where
        // clause.
        execute(trans, "update STRAIGHTEVENRETURN set STOP_ID = ? where STOP_ID = ?", Long.valueOf(iD), Long.valueOf(stopID));
    }

    /** The row of the table (str) with the key takes the status. */
    public void updateStatus(Transaction trans, String str, long iD, long srStatusProcessedID) throws ServerArchipelException {
        // The status is written as a number through the inherited updateColumn, to the row of the
        // given table with the key iD.
        updateColumn(trans, str, "STATUS_ID", iD, Long.valueOf(srStatusProcessedID), Types.NUMERIC);
    }

    /** The outstanding records of the stop that could not be delivered wait for a later stop. */
    public void updateStraightEvenReturnForUndeliverableStop(Transaction trans, long iD) throws ServerArchipelException {
        updateRecordsForCancelStop(trans, iD);
    }

    /**
     * The outstanding records of the article (id3, id4, id5) at the distribution point (id2) under
     * the old delivery scheme (id7) move to the new scheme (id6) and pick-up date, for the process
     * business unit (id).
     */
    public void updateOutstandingStraightEvenReturns(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6, long id7, Date date) throws ServerArchipelException {
        execute(trans, "update STRAIGHTEVENRETURN set DELIVERYSCHEME_ID = ?, PICKUPDATE = ?, PROCESSBUSINESSUNIT_ID = ? where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
                + "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DELIVERYSCHEME_ID = ? and STATUS_ID = " + STATUS, Long.valueOf(id6), date, Long.valueOf(id),
                Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), Long.valueOf(id5), Long.valueOf(id7), OUTSTANDING);
    }

    /**
     * The customer's (id) outstanding records without stop, due by the driving date, at the
     * distribution points of the delivery point (any when null), go to the stop; returns the stop.
     */
    public Stop updateRecordsForStop(Transaction trans, long id, Date drivingDate, long iD, DeliveryPoint deliveryPoint, long id2) throws ServerArchipelException {
        // Records that already have a stop keep it, and the stop is read back after the update.
        assignToStop(trans, id, drivingDate, iD, deliveryPoint, null, null);
        return getStopMinInfo(trans, iD);
    }

    /**
     * As updateRecordsForStop, only for the articles packed by the plant departments coded from
     * min to max (either null: no bound); returns the plant department of the stop's records, or null.
     */
    public PlantDepartment updateRecordsForStopPerPlantDepartment(Transaction trans, long id, Date drivingDate, long iD, Object object, long id2,
            String minPackingDepartmentCode, String maxPackingDepartmentCode) throws ServerArchipelException {
        assignToStop(trans, id, drivingDate, iD, (DeliveryPoint) object, minPackingDepartmentCode, maxPackingDepartmentCode);
        // The lowest plant department key among the products of all records now on the stop is
        // looked up. This includes records that were on it before this call.
        Object plantDepartmentID = selectOneColumnGeneric(trans, "select min(P.PLANTDEPARTMENT_ID) from STRAIGHTEVENRETURN SER, PRODUCT P "
                + "where P.PRODUCT_ID = SER.PRODUCT_ID", stopCriteria(iD));
        return plantDepartmentID == null ? null : new PlantDepartment(((Number) plantDepartmentID).longValue());
    }

    private static SelectionCriteria stopCriteria(long stopID) {
        SelectionCriteria sc = new SelectionCriteria();
        // The selection criteria filter the records on the stop's key.
        sc.addCondition("SER.STOP_ID", 1, Long.valueOf(stopID), 9);
        return sc;
    }

    private void assignToStop(Transaction trans, long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, String minPD, String maxPD)
            throws ServerArchipelException {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(stopID));
        values.add(Long.valueOf(customerID));
        values.add(drivingDate);
        values.add(OUTSTANDING);
        // The first placeholder is the new stop, and every filter value after it follows in the
        // order the fragments are appended.
        StringBuilder sql = new StringBuilder("update STRAIGHTEVENRETURN set STOP_ID = ? where " + DP_OF_CUSTOMER + " and STOP_ID is null and PICKUPDATE <= ? "
                + "and STATUS_ID = " + STATUS);
        if (deliveryPoint != null) {
            sql.append(" and DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP where DP.DELIVERYPOINT_ID = ?)");
            values.add(Long.valueOf(deliveryPoint.getID()));
        }
        // A code range on the plant department that packs the product limits the articles. The
        // range is inclusive, and a missing bound leaves that side open.
        if (minPD != null || maxPD != null) {
            sql.append(" and PRODUCT_ID in (select P.PRODUCT_ID from PRODUCT P, PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID");
            if (minPD != null) {
                sql.append(" and PD.CODE >= ?");
                values.add(minPD);
            }
            if (maxPD != null) {
                sql.append(" and PD.CODE <= ?");
                values.add(maxPD);
            }
            sql.append(")");
        }
        execute(trans, sql.toString(), values.toArray());
    }

    /** The straight even return status of the code bound after it. */
    private static final String STATUS = "(select STATUS_ID from STATUS where STATUSTYPE = 'SR' and CODE = ?)";

    private void execute(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // setObject binds each value by its Java type, such as Long, Date or String. The
                // number of values must equal the number of placeholders in the SQL.
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private long count(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            // Only the first column of the first row is read, so this helper serves both count(*)
            // and sum queries.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This line is reached only when the exception handler returns without throwing, and it
        // reports 0.
        return 0L;
    }

    private ArrayList getRecords(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        ArrayList list = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row becomes a record with its key from column 1 and the remaining columns
                // read by readFields. The SQL must therefore start with SELECT.
                StraightEvenReturn ser = new StraightEvenReturn(rs.getLong(1));
                readFields(rs, ser);
                list.add(ser);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
