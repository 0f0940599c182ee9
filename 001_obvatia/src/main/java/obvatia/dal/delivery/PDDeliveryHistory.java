/*
 * Stores DELIVERYHISTORY rows and runs the set-based updates built on them. Single rows go through
 * create, store and loadInfo, using bindFields and readFields in the column order of SELECT. The
 * finders append their where clause to SELECT and pass their values to getRows, which binds them
 * in order and builds one DeliveryHistory per row. Other methods update rows in place: they move a
 * stop's deliveries to a new date, take a client delivery note's quantities off, add to a bulk
 * delivery's standard amount and store a reallocation. The plant-wide methods write delivered
 * amounts into PRODUCTLISTPERDISTRIBPOINT, NORMSTOCKAMOUNT and STANDARDDELIVERYAMOUNT.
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
import java.util.Calendar;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The delivery history (DELIVERYHISTORY): per customer, department, distribution point, article and
 * delivery date the amounts of standard, ordered, delivered and short, with price and the business
 * units; PACKINGNOTELINE_ID is the delivery note line that delivered it.
 *
 * @see obvatia.dal.delivery.IPDDeliveryHistory
 */
@Repository
public final class PDDeliveryHistory extends PersistenceDelegate<DeliveryHistory> implements IPDDeliveryHistory {

    /**
     * There are twenty-eight columns with the key first. CREATE, STORE, TABLE_FIELDS, bindFields
     * and readFields all follow this order, so a new column must go in at the same place in each.
     */
    private static final String SELECT = "select DH.DELIVERYHISTORY_ID, DH.CUSTOMER_LINK_ID, DH.DEPARTMENT_LINK_ID, DH.DISTRIBUTIONPOINT_LINK_ID, DH.PRODUCT_LINK_ID, DH.SIZEDEFINITION_LINK_ID, DH.FINISHINGMETHOD_ID, DH.DELIVERYDATE, DH.DAYNUMBER, DH.WEEK, DH.YEAR, DH.AMOUNTSTANDARD, DH.AMOUNTORDERED, DH.AMOUNTDELIVERED, DH.AMOUNTSHORTAGE, DH.PACKINDICATION, DH.PACKINGNOTELINE_ID, DH.PARENTPACKPRODUCT_ID, DH.PARENTPRODUCT_ID, DH.CURRENCY_ID, DH.PRICE, DH.INTERNALPRICE, DH.DISCOUNT, DH.PIECEWEIGHT, DH.PROCESSBUSINESSUNIT_ID, DH.INVOICEBUSINESSUNIT_ID, DH.SYSTEMUSER_ID, DH.TIMESTAMP from DELIVERYHISTORY DH ";

    public PDDeliveryHistory() {
        TABLE_FIELDS = "deliveryhistory_id, customer_link_id, department_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, deliverydate, daynumber, week, year, amountstandard, amountordered, amountdelivered, amountshortage, packindication, packingnoteline_id, parentpackproduct_id, parentproduct_id, currency_id, price, internalprice, discount, pieceweight, processbusinessunit_id, invoicebusinessunit_id, systemuser_id, timestamp";
        CREATE = "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DELIVERYDATE, DAYNUMBER, WEEK, YEAR, AMOUNTSTANDARD, AMOUNTORDERED, AMOUNTDELIVERED, AMOUNTSHORTAGE, PACKINDICATION, PACKINGNOTELINE_ID, PARENTPACKPRODUCT_ID, PARENTPRODUCT_ID, CURRENCY_ID, PRICE, INTERNALPRICE, DISCOUNT, PIECEWEIGHT, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update DELIVERYHISTORY set CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, DELIVERYDATE = ?, DAYNUMBER = ?, WEEK = ?, YEAR = ?, AMOUNTSTANDARD = ?, AMOUNTORDERED = ?, AMOUNTDELIVERED = ?, AMOUNTSHORTAGE = ?, PACKINDICATION = ?, PACKINGNOTELINE_ID = ?, PARENTPACKPRODUCT_ID = ?, PARENTPRODUCT_ID = ?, CURRENCY_ID = ?, PRICE = ?, INTERNALPRICE = ?, DISCOUNT = ?, PIECEWEIGHT = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYHISTORY_ID = ?";
        LOAD = SELECT + "where DH.DELIVERYHISTORY_ID = ?";
        REMOVE = "delete from DELIVERYHISTORY where DELIVERYHISTORY_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
        // The key is set on the object before binding, so the caller's object holds its new ID
        // after the insert.
        long id = getTableNextID(conn, "DELIVERYHISTORY");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
        // bindFields fills parameters 1 to 27 and returns 28, the key placeholder in STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, DeliveryHistory obj, int idx, long sysUserID) throws SQLException {
        setID(stmt, idx++, obj.getCustomerLink());
        setID(stmt, idx++, obj.getDepartmentLink());
        setID(stmt, idx++, obj.getDistributionPointLink());
        setID(stmt, idx++, obj.getProductLink());
        setID(stmt, idx++, obj.getSizeDefinitionLink());
        setID(stmt, idx++, obj.getFinishingMethod());
        stmt.setDate(idx++, obj.getDeliveryDate());
        stmt.setInt(idx++, obj.getDayNumber());
        stmt.setInt(idx++, obj.getWeek());
        stmt.setInt(idx++, obj.getYear());
        stmt.setLong(idx++, obj.getAmountStandard());
        stmt.setLong(idx++, obj.getAmountOrdered());
        stmt.setLong(idx++, obj.getAmountDelivered());
        stmt.setDouble(idx++, obj.getAmountShortage());
        stmt.setShort(idx++, obj.getPackIndication());
        // These three IDs are plain numbers, not references through setID. A zero or negative
        // value is written as it is instead of NULL, and NULL reads back as 0.
        stmt.setLong(idx++, obj.getPackingNoteLineID());
        stmt.setLong(idx++, obj.getParentPackProductID());
        stmt.setLong(idx++, obj.getParentProductID());
        setID(stmt, idx++, obj.getCurrency());
        stmt.setDouble(idx++, obj.getPrice());
        stmt.setDouble(idx++, obj.getInternalPrice());
        stmt.setDouble(idx++, obj.getDiscount());
        stmt.setDouble(idx++, obj.getPieceWeight());
        setID(stmt, idx++, obj.getProcessBusinessUnit());
        setID(stmt, idx++, obj.getInvoiceBusinessUnit());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // NULL is written for a missing object or a negative ID. An ID of 0 is stored as a real
        // key.
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryHistory obj) throws Exception {
        ResultSet rs = null;
        try {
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
    static void readFields(ResultSet rs, DeliveryHistory obj) throws SQLException {
        // Reading starts at column 2. Column 1 goes to the constructor in getRows, or is already
        // on the object in loadInfo.
        int idx = 2;
        long id;
        id = rs.getLong(idx++);
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(id));
        id = rs.getLong(idx++);
        obj.setDepartmentLink(rs.wasNull() ? null : new DepartmentLink(id));
        id = rs.getLong(idx++);
        obj.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(id));
        id = rs.getLong(idx++);
        obj.setProductLink(rs.wasNull() ? null : new ProductLink(id));
        id = rs.getLong(idx++);
        obj.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(id));
        id = rs.getLong(idx++);
        obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
        // The day number, week and year are read as stored, and nothing here checks them against
        // the delivery date.
        obj.setDeliveryDate(rs.getDate(idx++));
        obj.setDayNumber(rs.getInt(idx++));
        obj.setWeek(rs.getInt(idx++));
        obj.setYear(rs.getInt(idx++));
        obj.setAmountStandard(rs.getLong(idx++));
        obj.setAmountOrdered(rs.getLong(idx++));
        obj.setAmountDelivered(rs.getLong(idx++));
        obj.setAmountShortage(rs.getDouble(idx++));
        obj.setPackIndication(rs.getShort(idx++));
        obj.setPackingNoteLineID(rs.getLong(idx++));
        obj.setParentPackProductID(rs.getLong(idx++));
        obj.setParentProductID(rs.getLong(idx++));
        id = rs.getLong(idx++);
        obj.setCurrency(rs.wasNull() ? null : new Currency(id));
        obj.setPrice(rs.getDouble(idx++));
        obj.setInternalPrice(rs.getDouble(idx++));
        obj.setDiscount(rs.getDouble(idx++));
        obj.setPieceWeight(rs.getDouble(idx++));
        id = rs.getLong(idx++);
        obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(idx++);
        obj.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /**
     * The article condition shared by the finders. It takes three parameters in this order:
     * product, size definition and finishing method.
     */
    private static final String ARTICLE = "DH.PRODUCT_LINK_ID = ? and DH.SIZEDEFINITION_LINK_ID = ? and DH.FINISHINGMETHOD_ID = ?";

    public boolean existsDHForFinMethod(Transaction trans, long finMethodID) throws ServerArchipelException {
        // rownum = 1 ends the query at the first matching row, so the check reads at most one row.
        return !getRows(trans, SELECT + "where DH.FINISHINGMETHOD_ID = ? and rownum = 1", Long.valueOf(finMethodID)).isEmpty();
    }

    /** The last delivery to the customer (id), department, distribution point of the article (id4, id5, id6), or null. */
    public DeliveryHistory findLastDelivery(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6) throws ServerArchipelException {
        // Rows that delivered zero are skipped, and among equal dates the higher ID counts as
        // later. The parameters are the customer, department and distribution point, then the
        // three article IDs.
        ArrayList rows = getRows(trans, SELECT + "where DH.CUSTOMER_LINK_ID = ? and DH.DEPARTMENT_LINK_ID = ? and DH.DISTRIBUTIONPOINT_LINK_ID = ? and " + ARTICLE
                + " and DH.AMOUNTDELIVERED <> 0 order by DH.DELIVERYDATE desc, DH.DELIVERYHISTORY_ID desc", Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3),
                Long.valueOf(id4), Long.valueOf(id5), Long.valueOf(id6));
        return rows.isEmpty() ? null : (DeliveryHistory) rows.get(0);
    }

    /** The average amount delivered in the last deliveries (value: how many) of the article to the distribution point, rounded. */
    public int getAverageAmount(Transaction trans, long distributionPointID, long id, long id2, long id3, int value) throws ServerArchipelException {
        ArrayList rows = getRows(trans, SELECT + "where DH.DISTRIBUTIONPOINT_LINK_ID = ? and " + ARTICLE + " and DH.AMOUNTDELIVERED <> 0 "
                + "order by DH.DELIVERYDATE desc", Long.valueOf(distributionPointID), Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3));
        // Only the newest rows, up to value of them, count. With value 3 and deliveries of 10, 12
        // and 15, the total is 37 and 37 / 3 = 12.33 rounds to 12. With value 5 and only two rows,
        // of 4 and 7, the divisor is 2 and 5.5 rounds to 6.
        int n = Math.min(value, rows.size());
        // An empty result, or a value of zero or less, returns 0 before any division by zero.
        if (n <= 0) {
            return 0;
        }
        // The sum is a long so that many large amounts do not overflow before the division.
        long total = 0;
        for (int i = 0; i < n; i++) {
            total += ((DeliveryHistory) rows.get(i)).getAmountDelivered();
        }
        return (int) Math.round((double) total / n);
    }

    /** The deliveries of the customer on the date, by distribution point and article. */
    public ArrayList getDeliveriesToAllocate(Transaction trans, long customerID, Date date, long languageID) throws ServerArchipelException {
        // The sort groups the rows per distribution point and then per article.
        return getRows(trans, SELECT + "where DH.CUSTOMER_LINK_ID = ? and DH.DELIVERYDATE = ? order by DH.DISTRIBUTIONPOINT_LINK_ID, DH.PRODUCT_LINK_ID, "
                + "DH.SIZEDEFINITION_LINK_ID, DH.FINISHINGMETHOD_ID", Long.valueOf(customerID), date);
    }

    /** The deliveries of the article (id2, id3, id4) to the customer (id) on the date, by distribution point. */
    public ArrayList getDeliveriesToAllocate(Transaction trans, long id, long id2, long id3, long id4, Date date) throws ServerArchipelException {
        return getRows(trans, SELECT + "where DH.CUSTOMER_LINK_ID = ? and " + ARTICLE + " and DH.DELIVERYDATE = ? order by DH.DISTRIBUTIONPOINT_LINK_ID",
                Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), date);
    }

    /**
     * The deliveries of the article (id3, id4, id5) to the customer (id2) on the date, at the
     * departments of the web user (id).
     */
    public ArrayList getDeliveriesToAllocate(Transaction trans, long id, long id2, long id3, long id4, long id5, Date date) throws ServerArchipelException {
        // Values are bound in placeholder order, so the web user ID, the first argument, is bound
        // last after the date.
        return getRows(trans, SELECT + "where DH.CUSTOMER_LINK_ID = ? and " + ARTICLE + " and DH.DELIVERYDATE = ? and DH.DEPARTMENT_LINK_ID in "
                + "(select WUD.DEPARTMENT_ID from WEBUSERDEPARTMENT WUD, WEBUSERCUSTOMER WUC where WUC.WEBUSERCUSTOMER_ID = WUD.WEBUSERCUSTOMER_ID "
                + "and WUC.WEBUSER_ID = ?) order by DH.DISTRIBUTIONPOINT_LINK_ID",
                Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), Long.valueOf(id5), date, Long.valueOf(id));
    }

    /**
     * The deliveries of the customer (id) on the date to the distribution points numbered from
     * id3 to id4 (-1: no bound); with a replenishment schedule (id5 > 0) only the articles of the
     * distribution points' product lines on it.
     */
    public ArrayList getDeliveriesToAllocate(Transaction trans, long id, long id2, Date date, long id3, long id4, long id5, boolean flag) throws ServerArchipelException {
        // values grows in step with the placeholders added to sql. Each optional condition appends
        // its text and its value together, and getRows binds them in list order.
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(id));
        values.add(date);
        StringBuilder sql = new StringBuilder(SELECT + "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = DH.DISTRIBUTIONPOINT_LINK_ID "
                + "where DH.CUSTOMER_LINK_ID = ? and DH.DELIVERYDATE = ?");
        // A bound of zero or less is left out. With id3 10 and id4 -1, distribution points
        // numbered 10 and up are included, with no upper limit.
        if (id3 > 0) {
            sql.append(" and DP.DISTRIBUTIONPOINTNUMBER >= ?");
            values.add(Long.valueOf(id3));
        }
        if (id4 > 0) {
            sql.append(" and DP.DISTRIBUTIONPOINTNUMBER <= ?");
            values.add(Long.valueOf(id4));
        }
        // A row is kept only when its distribution point's product line entry for the same article
        // names this replenishment schedule.
        if (id5 > 0) {
            sql.append(" and exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLPDP where PLPDP.DISTRIBUTIONPOINT_ID = DH.DISTRIBUTIONPOINT_LINK_ID "
                    + "and PLPDP.PRODUCT_ID = DH.PRODUCT_LINK_ID and PLPDP.SIZEDEFINITION_ID = DH.SIZEDEFINITION_LINK_ID "
                    + "and PLPDP.FINISHINGMETHOD_ID = DH.FINISHINGMETHOD_ID and PLPDP.REPLENISHMENTSCHEDULE_ID = ?)");
            values.add(Long.valueOf(id5));
        }
        sql.append(" order by DP.DISTRIBUTIONPOINTNUMBER, DH.PRODUCT_LINK_ID, DH.SIZEDEFINITION_LINK_ID, DH.FINISHINGMETHOD_ID");
        return getRows(trans, sql.toString(), values.toArray());
    }

    public DeliveryHistory getUnique(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6, Date date, long id7, long id8, short value) throws ServerArchipelException {
        return getUnique(trans, false, id, id2, id3, id4, id5, id6, date, id7, id8, value);
    }

    /**
     * The delivery row of the unique key: customer, department, distribution point, article (id4,
     * id5, id6), date, process business unit (id7), parent pack product (id8) and pack indication;
     * null when there is none. With flag the row is locked for the update that follows.
     */
    public DeliveryHistory getUnique(Transaction trans, boolean flag, long id, long id2, long id3, long id4, long id5, long id6, Date date, long id7, long id8, short value) throws ServerArchipelException {
        // Ten parameters, bound in the order the where clause names them. With flag, for update
        // locks the row until the transaction ends, so a later update of it is not overwritten by
        // a concurrent change. The first row is returned.
        ArrayList rows = getRows(trans, SELECT + "where DH.CUSTOMER_LINK_ID = ? and DH.DEPARTMENT_LINK_ID = ? and DH.DISTRIBUTIONPOINT_LINK_ID = ? and " + ARTICLE
                + " and DH.DELIVERYDATE = ? and DH.PROCESSBUSINESSUNIT_ID = ? and DH.PARENTPACKPRODUCT_ID = ? and DH.PACKINDICATION = ?" + (flag ? " for update" : ""),
                Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), Long.valueOf(id5), Long.valueOf(id6), date, Long.valueOf(id7),
                Long.valueOf(id8), Short.valueOf(value));
        return rows.isEmpty() ? null : (DeliveryHistory) rows.get(0);
    }

    /**
     * Fills the planned data of the product lines of the plant's customers with the quantities
     * delivered in the previous year.
     */
    public void processDeliveredQuantitiesPlannedData(Transaction trans, long plantId, long plantProcessId, long systemUserId) throws SQLException {
        // The year from the server clock minus one: in year Y, both PREVYEAR and the DH.YEAR
        // filter get Y - 1.
        int prevYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        PreparedStatement stmt = null;
        try {
            // coalesce gives a line with no deliveries in that year 0 instead of NULL. Only lines
            // of distribution points whose customer's plant department belongs to the plant are
            // updated.
            stmt = trans.getConnection().prepareStatement("update PRODUCTLISTPERDISTRIBPOINT PLPDP set PREVYEAR = ?, DELQTYPREVYEAR = "
                    + "(select coalesce(sum(DH.AMOUNTDELIVERED), 0) from DELIVERYHISTORY DH where DH.DISTRIBUTIONPOINT_LINK_ID = PLPDP.DISTRIBUTIONPOINT_ID "
                    + "and DH.PRODUCT_LINK_ID = PLPDP.PRODUCT_ID and DH.SIZEDEFINITION_LINK_ID = PLPDP.SIZEDEFINITION_ID and DH.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID "
                    + "and DH.YEAR = ?), SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPDP.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, "
                    + "DEPARTMENT D, CUSTOMER C where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and (select P.PLANT_ID from PLANTDEPARTMENT P where P.PLANTDEPARTMENT_ID = C.PLANTDEPARTMENT_ID) = ?)");
            stmt.setInt(1, prevYear);
            stmt.setInt(2, prevYear);
            stmt.setLong(3, systemUserId);
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, plantId);
            stmt.executeUpdate();
        } finally {
            // There is no catch here, so a failure reaches the caller as SQLException, unlike the
            // other update methods.
            DbUtils.close(stmt);
        }
    }

    /**
     * The norm stock of the average based product lines of the plant's customers: per week day the
     * average delivered on that day in the last weeks (setting WEEKAVGCALCPER); the amount before
     * is kept as previous amount.
     */
    public void processRecalculateNormStockLevels(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
        // The text is built from AVERAGE_OF_DAY and OF_PLANT. Its seven placeholders come in the
        // order recalculateAmounts binds them: start date, weeks, user, time, today twice, plant.
        // Only amounts of active average-based standard delivery lines change, and AMOUNT is
        // copied to PREVIOUSAMOUNT before it is replaced.
        recalculateAmounts(trans, plantprocess, "update NORMSTOCKAMOUNT NA set PREVIOUSAMOUNT = AMOUNT, AMOUNT = " + AVERAGE_OF_DAY
                + "from PRODUCTLISTPERDISTRIBPOINT PLPDP, DAY where PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = NA.PRODUCTLISTPERDISTRIBPOINT_ID and DAY.DAY_ID = NA.DAY_ID), "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where NA.PRODUCTLISTPERDISTRIBPOINT_ID in (select SDL.PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE SDL "
                + "where SDL.AVERAGEBASEDSTANDARD = 'Y' and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?)) and NA.PRODUCTLISTPERDISTRIBPOINT_ID in "
                + "(select PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP where " + OF_PLANT + ")");
    }

    /** The standard deliveries of the average based lines of the plant's customers, as processRecalculateNormStockLevels does for the norm stock. */
    public void processRecalculateStandardDeliveries(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
        // The structure and bind order match the norm stock update. Here the amount is reached
        // through its standard delivery line, which must itself be active, average based and of
        // the plant.
        recalculateAmounts(trans, plantprocess, "update STANDARDDELIVERYAMOUNT SA set PREVIOUSAMOUNT = AMOUNT, AMOUNT = " + AVERAGE_OF_DAY
                + "from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DAY where SDL.STANDARDDELIVERYLINE_ID = SA.STANDARDDELIVERYLINE_ID "
                + "and PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID and DAY.DAY_ID = SA.DAY_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where SA.STANDARDDELIVERYLINE_ID in (select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL where SDL.AVERAGEBASEDSTANDARD = 'Y' "
                + "and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?) and SDL.PRODUCTLISTPERDISTRIBPOINT_ID in "
                + "(select PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP where " + OF_PLANT + "))");
    }

    /** The rounded average delivered per delivery day of the product line's article on the week day since the first bind date. */
    private static final String AVERAGE_OF_DAY = "(select coalesce(round((select sum(DH.AMOUNTDELIVERED) from DELIVERYHISTORY DH "
            + "where DH.DISTRIBUTIONPOINT_LINK_ID = PLPDP.DISTRIBUTIONPOINT_ID and DH.PRODUCT_LINK_ID = PLPDP.PRODUCT_ID "
            + "and DH.SIZEDEFINITION_LINK_ID = PLPDP.SIZEDEFINITION_ID and DH.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID and DH.DAYNUMBER = DAY.DAYNUMBER "
            + "and DH.DELIVERYDATE >= ?) / ?), 0) ";

    /**
     * Limits PLPDP to distribution points whose department's customer has a plant department of
     * the plant given by the last parameter.
     */
    private static final String OF_PLANT = "PLPDP.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C "
            + "where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and (select P.PLANT_ID from PLANTDEPARTMENT P where P.PLANTDEPARTMENT_ID = C.PLANTDEPARTMENT_ID) = ?)";

    private void recalculateAmounts(Transaction trans, PlantProcess plantprocess, String sql) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // A setting below 1 is raised to 1, which keeps the divisor positive. With 4,
            // deliveries from 28 days back on that weekday are summed and divided by 4. Mondays
            // with 8, 0, 10 and 6 give 24 / 4 = 6, and a week with no delivery still counts in the
            // divisor.
            int weeks = Math.max(1, AppServer.getIntSettingValue("WEEKAVGCALCPER"));
            Date today = new Date(System.currentTimeMillis());
            stmt = trans.getConnection().prepareStatement(sql);
            // The start date is inclusive because the query compares with >=.
            stmt.setDate(1, ABSUtil.getDatePlusDays(today, -7 * weeks));
            stmt.setInt(2, weeks);
            stmt.setLong(3, plantprocess.getSystemUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            // Today is bound for DATEACTIVE <= and for DATEINACTIVE >, so a line that ends today
            // no longer counts.
            stmt.setDate(5, today);
            stmt.setDate(6, today);
            stmt.setLong(7, plantprocess.getPlant().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Adds the amount (id5) to the standard amount of the customer's (id) bulk delivery of the
     * article (id2, id3, id4) on the date: the row that came with the bulk delivery note. Returns its
     * key, or -1 when there is none.
     */
    public long updateBulkDeliveries(Transaction trans, long id, Date date, long id2, long id3, long id4, long id5) throws ServerArchipelException {
        // Only rows whose packing note line belongs to a packing note that some other packing note
        // refers to through BULKPACKINGNOTE_ID are found. If there are several, the lowest ID is
        // used.
        ArrayList rows = getRows(trans, SELECT + "where DH.CUSTOMER_LINK_ID = ? and " + ARTICLE + " and DH.DELIVERYDATE = ? and DH.PACKINGNOTELINE_ID in "
                + "(select PNL.PACKINGNOTELINE_ID from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
                + "and exists (select 1 from PACKINGNOTE BPN where BPN.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID)) order by DH.DELIVERYHISTORY_ID",
                Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), date);
        if (rows.isEmpty()) {
            // -1 means no such row was found and nothing is updated.
            return -1L;
        }
        DeliveryHistory bulk = (DeliveryHistory) rows.get(0);
        // updateByAddingToColumn gets the row's key, the AMOUNTSTANDARD column and the amount id5.
        updateByAddingToColumn(trans, "DELIVERYHISTORY", "DELIVERYHISTORY_ID", bulk.getID(), "AMOUNTSTANDARD", id5);
        return bulk.getID();
    }

    /**
     * The deliveries of the packing notes of the stop move to the date (day, week and year with it);
     * returns the keys of those notes.
     */
    public ArrayList<Long> updateDeliveryHistoryForRouteStop(Transaction trans, long iD, Date destDate) throws ServerArchipelException {
        ArrayList<Long> packingNotes = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection conn = trans.getConnection();
            // The keys of the notes are collected before the update, each note once, as long as at
            // least one of its lines has a delivery row.
            stmt = conn.prepareStatement("select distinct PNL.PACKINGNOTE_ID from DELIVERYHISTORY DH, PACKINGNOTELINE PNL, PACKINGNOTE PN "
                    + "where PNL.PACKINGNOTELINE_ID = DH.PACKINGNOTELINE_ID and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.STOP_ID = ?");
            stmt.setLong(1, iD);
            rs = stmt.executeQuery();
            while (rs.next()) {
                packingNotes.add(Long.valueOf(rs.getLong(1)));
            }
            // rs is cleared so that finally does not touch the closed result set. finally then
            // closes only the update statement assigned next.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            stmt = conn.prepareStatement("update DELIVERYHISTORY set DELIVERYDATE = ?, DAYNUMBER = ?, WEEK = ?, YEAR = ? where PACKINGNOTELINE_ID in "
                    + "(select PNL.PACKINGNOTELINE_ID from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.STOP_ID = ?)");
            stmt.setDate(1, destDate);
            // The day number, week and year are recomputed from destDate with ABSUtil so that they
            // match the new date.
            stmt.setInt(2, ABSUtil.getABSDayOfWeek(destDate));
            stmt.setInt(3, ABSUtil.getWeekNumber(destDate));
            stmt.setInt(4, ABSUtil.getYearNumberOfWeek(destDate));
            stmt.setLong(5, iD);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNotes;
    }

    public void updateForClientDeliveryNotesClientPrivatePerson(Transaction trans, long clientID, long iD, long customerID, Date dhDate, Date newDate) throws ServerArchipelException {
        // Private person and resident notes take the same path; the distribution point lookup
        // covers both kinds of client.
        removeClientDeliveryNoteQuantities(trans, iD, customerID, dhDate);
    }

    public void updateForClientDeliveryNotesClientResident(Transaction trans, long clientID, long iD, long customerID, Date dhDate, Date newDate) throws ServerArchipelException {
        removeClientDeliveryNoteQuantities(trans, iD, customerID, dhDate);
    }

    /**
     * The quantities of the client delivery note's lines (scanned and counted out) leave the
     * customer's deliveries of the old date at the note's distribution point (its client's); the caller books them
     * on the new date.
     */
    private void removeClientDeliveryNoteQuantities(Transaction trans, long clientDeliveryNoteID, long customerID, Date dhDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Each row at the old date loses the sum of scanned-out and counted-out quantities for
            // its article. nvl counts a missing quantity as 0, and coalesce gives 0 when the note
            // has no line for the article, so those rows stay unchanged. The distribution point is
            // the private person's, or otherwise the one of the resident's room.
            stmt = trans.getConnection().prepareStatement("update DELIVERYHISTORY DH set AMOUNTDELIVERED = AMOUNTDELIVERED - (select coalesce(sum(nvl(CDNL.QTYSCANNEDOUT, 0) "
                    + "+ nvl(CDNL.QTYCOUNTEDOUT, 0)), 0) from CLIENTDELIVERYNOTELINE CDNL where CDNL.CLIENTDELIVERINOTE_ID = ? and CDNL.PRODUCT_LINK_ID = DH.PRODUCT_LINK_ID "
                    + "and CDNL.SIZEDEFINITION_LINK_ID = DH.SIZEDEFINITION_LINK_ID and CDNL.FINISHINGMETHOD_ID = DH.FINISHINGMETHOD_ID) "
                    + "where DH.CUSTOMER_LINK_ID = ? and DH.DELIVERYDATE = ? and DH.DISTRIBUTIONPOINT_LINK_ID = (select nvl(CPP.DISTRIBUTIONPOINT_ID, DR.DISTRIBUTIONPOINT_ID) "
                    + "from CLIENTDELIVERYNOTE CDN left outer join (CLIENTRESIDENT CR left outer join DEPARTMENTROOM DR on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) "
                    + "on CDN.CLIENT_LINK_ID = CR.CLIENT_ID left outer join CLIENTPRIVATEPERSON CPP on CDN.CLIENT_LINK_ID = CPP.CLIENT_ID "
                    + "where CDN.CLIENTDELIVERYNOTE_ID = ?)");
            // The note ID is bound twice: at 1 for the quantity sum and at 4 for the distribution
            // point lookup.
            stmt.setLong(1, clientDeliveryNoteID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, dhDate);
            stmt.setLong(4, clientDeliveryNoteID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The delivery (re)allocated: its distribution point, date and amounts. */
    public void updateRellocatedDelivery(Transaction trans, DeliveryHistory dh) throws ServerArchipelException {
        updateRellocated(trans, dh, false);
    }

    /** As updateRellocatedDelivery; with flag the delivery's department changes too. */
    public void updateRellocatedDeliveryDepartment(Transaction trans, DeliveryHistory dh, boolean flag) throws ServerArchipelException {
        updateRellocated(trans, dh, flag);
    }

    private void updateRellocated(Transaction trans, DeliveryHistory dh, boolean withDepartment) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update DELIVERYHISTORY set DISTRIBUTIONPOINT_LINK_ID = ?, DELIVERYDATE = ?, DAYNUMBER = ?, AMOUNTSTANDARD = ?, "
                    + "AMOUNTORDERED = ?, AMOUNTDELIVERED = ?, AMOUNTSHORTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + (withDepartment ? ", DEPARTMENT_LINK_ID = ?" : "") + " where DELIVERYHISTORY_ID = ?");
            int idx = 1;
            setID(stmt, idx++, dh.getDistributionPointLink());
            stmt.setDate(idx++, dh.getDeliveryDate());
            // The day number follows the date. With no date the object's own day number is kept.
            // WEEK and YEAR are not part of this update.
            stmt.setInt(idx++, dh.getDeliveryDate() == null ? dh.getDayNumber() : ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
            stmt.setLong(idx++, dh.getAmountStandard());
            stmt.setLong(idx++, dh.getAmountOrdered());
            stmt.setLong(idx++, dh.getAmountDelivered());
            stmt.setDouble(idx++, dh.getAmountShortage());
            // The user comes from the transaction, not from the row.
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            // The department placeholder sits before the key, so the key is parameter 11 with the
            // department and 10 without it.
            if (withDepartment) {
                setID(stmt, idx++, dh.getDepartmentLink());
            }
            stmt.setLong(idx++, dh.getID());
            // No updated row is raised as the no-data-found SQLException.
            if (stmt.executeUpdate() == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Values are bound by position with setObject, so the varargs must follow the placeholder
     * order, and each value's Java type (Long, Short, Date) decides how it is sent.
     */
    private ArrayList getRows(Transaction trans, String sql, Object... values) throws ServerArchipelException {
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
                // The key comes from column 1 through the constructor, and readFields fills the
                // rest from column 2.
                DeliveryHistory dh = new DeliveryHistory(rs.getLong(1));
                readFields(rs, dh);
                list.add(dh);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
