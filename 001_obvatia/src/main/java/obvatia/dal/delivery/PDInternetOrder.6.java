package obvatia.dal.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for internet orders and their lines.
 */
@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder>
implements IPDInternetOrder {

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartment pdDepartment;

    private IPDCustomer pdCustomer;

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    private IPDProduct pdProduct;

    private final String CREATE_LINE;

    private final String STORE_LINE2;

    //----------------------------------------------------
    //---------IPD INTERNET ORDER LINE
    //----------------------------------------------------

    /**
     * @param trans
     * @param headerID - already generated internet order's id
     * @param line - line to create or store; on create it gets a new id
     * @param createOperation
     * @return - id of the line
     */
    @Override
    public long createOrStoreLine(Transaction trans, long headerID, InternetOrderLine line, boolean createOperation) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            int idx = 1;
            if (createOperation) {
                stmt = con.prepareStatement(CREATE_LINE);
                // The id is taken from the table sequence and written back into the line before
                // binding, so the caller's object carries the new id even if the insert later
                // fails.
                long id = this.getTableNextID(con, "INTERNETORDERLINE");
                line.setID(id);
                stmt.setLong(idx++, line.getID());
            } else
                stmt = con.prepareStatement(STORE_LINE2);

            stmt.setInt(idx++, line.getQuantity());
            stmt.setInt(idx++, line.getType());
            stmt.setString(idx++, line.isFixedAmount() ? "Y" : "N");
            stmt.setLong(idx++, headerID);
            stmt.setLong(idx++, line.getProduct().getID());
            stmt.setLong(idx++, line.getSizeDefinition().getID());
            //we use -999 instead of null, will convert to null here
            if (line.getDeliveryVariationID() == -999) stmt.setNull(idx++, java.sql.Types.NUMERIC);
            else    stmt.setLong(idx++, line.getDeliveryVariationID());
            stmt.setLong(idx++, line.getFinishingMethod().getID());

            stmt.setString(idx++, line.getProduct().getCode());
            // The stored description prefers the product's string description and falls back to
            // the plain description when it is null.
            stmt.setString(idx++, line.getProduct().getStrDescription()!=null?line.getProduct().getStrDescription():line.getProduct().getDescription());
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

            // A null amount must be bound with setNull; unboxing it for setInt would throw.
            if (line.getNormStockAmount() == null)stmt.setNull(idx++, java.sql.Types.INTEGER);
            else  stmt.setInt(idx++, line.getNormStockAmount());
            if (line.getStandardDeliveryAmount() == null)stmt.setNull(idx++, java.sql.Types.INTEGER);
            else  stmt.setInt(idx++, line.getStandardDeliveryAmount());

            // On store the id is the last parameter, after all value columns; on create it was the
            // first, so the two statements bind the same middle columns at shifted positions.
            if (!createOperation)
                stmt.setLong(idx++, line.getID());

            // On store, zero affected rows means no line has this id; it is raised as
            // NO_DATA_FOUND rather than returning the id silently.
            int rows = stmt.executeUpdate();
            if (!createOperation && rows == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        // Returned even when the statement failed and the handler did not rethrow, so on create it
        // may be an id with no row behind it.
        return line.getID();
    }

    private ArrayList getLinesInfo(Transaction trans, long orderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
                    "select IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, IOLINE.SIZEDEFINITION_LINK_ID, IOLINE.FINISHINGMETHOD_ID, " +
                    "IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, IOLINE.DELIVERYVARIATIONS_ID, IOLINE.SYSTEMUSER_ID, " +
                    "IOLINE.TIMESTAMP, IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT " +
                    "from INTERNETORDERLINE IOLINE " +
                    "where IOLINE.INTERNETORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, orderID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                InternetOrderLine ioLine = new InternetOrderLine(rs.getLong(1));
                ioLine.setProduct(new Product(rs.getLong(2)));
                ioLine.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                ioLine.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                ioLine.setType(rs.getInt(5));
                ioLine.setQuantity(rs.getInt(6));
                // FIXEDAMOUNT is compared against "Y"; any other value, including "N", reads as
                // false. A NULL column would throw here.
                ioLine.setFixedAmount(rs.getString(7).equals("Y"));
                //delivery variation is not taken over, -999 stands for none
                ioLine.setDeliveryVariationID(-999L);
                ioLine.setSystemUserID(rs.getLong(9));
                ioLine.setTimestamp(rs.getTimestamp(10));
                // getInt returns 0 for SQL NULL, so wasNull is checked to keep NULL distinct from
                // a real zero.
                int amt = rs.getInt(11);
                if (rs.wasNull()) ioLine.setNormStockAmount(null);
                else ioLine.setNormStockAmount(amt);
                amt = rs.getInt(12);
                if (rs.wasNull()) ioLine.setStandardDeliveryAmount(null);
                else ioLine.setStandardDeliveryAmount(amt);
                al.add(ioLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null rather than an empty list when loading fails and the handler
            // returns.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void deleteObsoleteData(Transaction trans,long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // Only lines with a NULL quantity on status-2 orders of this customer are removed.
            String deleteStatement =
                    "delete from INTERNETORDERLINE " +
                    " where INTERNETORDER_ID in (select INTERNETORDER_ID from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                    "where IO.STATUS = 2 and IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ?) "+
                    "and INTERNETORDERLINE.QUANTITY is null ";

            stmt = con.prepareStatement(deleteStatement);
            stmt.setLong(1, customerID);
            stmt.execute();
            // The first statement is closed here because the variable is reused; only the second
            // one is closed in finally.
            stmt.close();

            //deleting orders that have no lines left
            deleteStatement =
                    "delete " +
                            "-- + index(internetorder XIF3INTERNETORDER) \n" +
                            "from INTERNETORDER " +
                            " where not exists " +
                            " (select 1 " +
                            "          from INTERNETORDERLINE IOLINE " +
                            "         where IOLINE.INTERNETORDER_ID = INTERNETORDER.INTERNETORDER_ID) " +
                            "   and INTERNETORDER.STATUS in (1,2) "+

                            "  and internetorder.distributionpoint_link_id in " +
                            "       (select dip.distributionpoint_id " +
                            "          from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                            "         where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = " +
                            "               DIP.DISTRIBUTIONPOINT_ID " +
                            "           and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                            "           and DEP.CUSTOMER_ID = ?) ";

            stmt = con.prepareStatement(deleteStatement);
            stmt.setLong(1, customerID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Maps a sortable or filterable property name to its column; any unknown name throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("date"))
            return "orderdate";
        else if (property.equals("distributionPoint"))
            return "distributionpoint_link_id";
        else if (property.equals("WEBUSER_ID"))
            return "WEBUSER_ID";
        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Both forms read the audit columns while holding a row lock until the transaction ends, the
     * Oracle one with FOR UPDATE and the other with lock hints.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer())
            return "select systemuser_id, timestamp from INTERNETORDER where internetorder_id = ? for update";
        else
            return "select systemuser_id, timestamp from INTERNETORDER with (holdlock,rowlock) where internetorder_id = ?";
    }

    /**
     *
     * @return ArrayList containing mumber of changed lines and number of lines which can't be changed because this will violate non-duplicating rules
     */
    @Override
    public ArrayList changeFinishingMethod(Transaction trans, long dipID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        ArrayList result = null;

        try {
            //#1 creating statements
            StringBuilder stmtLinesStr = new StringBuilder("select il.internetorderline_id ")
                    .append("\tfrom internetorder i, internetorderline il ")
                    .append("\twhere i.internetorder_id = il.internetorder_id and ")
                    .append("\t\t\t\ti.distributionpoint_link_id = ? and ")
                    .append("\t\t\t\til.product_link_id = ? and ")
                    .append(sizeID != sizeStarID ? "\t\t\t\til.sizedefinition_link_id = ? and " : "")
                    .append("\t\t\t\til.finishingmethod_id = ? and ")
                    .append("\t\t\t\ti.status in (1, 2) ");

            stmt = conn.prepareStatement(stmtLinesStr.toString());

            String stmtUpdStr =
                    "update internetorderline " +
                            "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
                            "\twhere internetorderline_id = ?";

            stmtUpd = conn.prepareStatement(stmtUpdStr);

            //#2 setting parameters
            int i = 1;
            stmt.setLong(i++, dipID);
            stmt.setLong(i++, productID);
            // Parameter binding must follow the same condition as the size clause above, or
            // positions shift.
            if (sizeID != sizeStarID)
                stmt.setLong(i++, sizeID);
            stmt.setLong(i++, sourceFinMethID);
            rs = stmt.executeQuery();
            // Each matching line is updated separately so that a duplicate-key clash on one line
            // skips only that line.
            while (rs.next()) {
                try {
                    stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, rs.getLong(1));
                    stmtUpd.executeUpdate();
                    countUpdated++;
                } catch (Exception ex) {
                    // A duplicate-index error means a line with the destination finishing method
                    // already exists; it is counted and the loop continues. Any other error closes
                    // the statements and ends the loop.
                    if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                        countNotUpdated++;
                    } else {
                        DbUtils.close(rs, stmt);
                        if (stmtUpd != null) stmtUpd.close();
                        throw ex;
                    }
                }
            }

            //#3 creating result arraylist
            result = new ArrayList(2);
            result.add(Integer.valueOf(countUpdated));
            result.add(Integer.valueOf(countNotUpdated));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }
        return result;
    }

    public int getNormStockAmountForLine(Transaction trans, long distribPointID, long productID, long sizeID, long finMethID, int ioLineType, java.sql.Date orderDate, int ioLineQuantity, int ioLineStdQuantity, boolean isFixedAmount) throws ServerArchipelException {
        return getNormStockAmountForLine(trans, distribPointID, productID, sizeID, finMethID, ioLineType, orderDate, ioLineQuantity, ioLineStdQuantity, isFixedAmount, null);
    }

    public int getNormStockAmountForLine(Transaction trans, long distribPointID, long productID, long sizeID, long finMethID, int ioLineType, java.sql.Date orderDate, int ioLineQuantity, int ioLineStdQuantity, boolean isFixedAmount, ProductListPerDistributionPoint plpd) throws ServerArchipelException {
        // Without a supplied product list entry, one is looked up; an id of 0 or below means none
        // exists and the norm stock stays 0.
        if (plpd == null) {
            long plpdID = pdProductListPerDistributionPoint.getPLPDPID(trans, distribPointID, productID, sizeID, finMethID);
            if (plpdID > 0) {
                plpd = new ProductListPerDistributionPoint(plpdID);
                pdProductListPerDistributionPoint.loadInfo(trans, plpd);
            }
        }
        // Only line type 1 has a norm stock amount; every other type yields 0.
        if (ioLineType == 1) {
            int normStockLevel = 0;
            if (plpd != null) {
                int dayID = ABSUtil.getABSDayOfWeek(orderDate);
                ArrayList stockLevels = plpd.getAllAmounts();
                if (stockLevels != null && stockLevels.size() > 0) {
                    Iterator it = stockLevels.iterator();
                    while (it.hasNext()) {
                        AmountPerDay nsa = (AmountPerDay) it.next();
                        // The last entry whose day number matches the order's day of week wins; no
                        // match gives 0.
                        if (nsa.getDayNumber() == dayID)
                            normStockLevel = nsa.getAmount();
                    }
                }
            }
            return normStockLevel;
        } else {
            return 0;
        }
    }

    /**
     * Expects the distribution point to arrive with its department and delivery days already
     * loaded; only the product is loaded here, on request.
     */
    public int getStandardAmountQuantityForLine(Transaction trans, DistributionPoint dip, java.sql.Date orderDate, ProductListPerDistributionPoint plpd, boolean loadProduct) throws ServerArchipelException {
        //creating a new dummy io
        InternetOrder io = new InternetOrder();
        io.setDate(orderDate);
        io.setDistributionPoint(dip);
        InternetOrderLine iol = new InternetOrderLine();
        iol.setProduct(plpd.getProduct());
        if (loadProduct) pdProduct.loadInfo(trans, iol.getProduct());
        iol.setSizeDefinition(plpd.getSizeDefinition());
        iol.setFinishingMethod(plpd.getFinishingMethod());

        iol.setStdQuantity(0);

        // Without delivery days no standard quantity can be derived, so 0 is returned.
        if (io.getDistributionPoint().getDepartment().getAllDeliveryDays() != null && io.getDistributionPoint().getDepartment().getAllDeliveryDays().size() != 0) {
            return getInternetOrderLineStandardQty(trans, io, iol, true);
        } else
            return 0;
    }

    public int getStandardAmountQuantityForLine(Transaction trans, long distribPointID, java.sql.Date orderDate, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        //creating a new dummy io
        InternetOrder io = new InternetOrder();
        io.setDate(orderDate);
        io.setDistributionPoint(new DistributionPoint(distribPointID));

        //have to load department, customer and all delivery days as well
        pdDistributionPoint.loadInfo(trans, io.getDistributionPoint());
        pdDepartment.loadInfo(trans, io.getDistributionPoint().getDepartment());
        pdCustomer.loadInfo(trans, io.getDistributionPoint().getDepartment().getCustomer());
        ArrayList days = pdDepartment.loadDeliveryDays(trans, io.getDistributionPoint().getDepartment().getID());
        io.getDistributionPoint().getDepartment().setAllDeliveryDays(days);

        //getting product
        //and have to load product as well cause the order line only holds the product id
        InternetOrderLine iol = new InternetOrderLine();
        iol.setProduct(new Product(productID));
        pdProduct.loadInfo(trans, iol.getProduct());
        iol.setSizeDefinition(new SizeDefinition(sizeID));
        iol.setFinishingMethod(new FinishingMethod(finMethID));
        iol.setStdQuantity(0);

        if (io.getDistributionPoint().getDepartment().getAllDeliveryDays() != null && io.getDistributionPoint().getDepartment().getAllDeliveryDays().size() != 0) {
            return getInternetOrderLineStandardQty(trans, io, iol);
        } else
            return 0;
    }

    public ArrayList<Department> getAllDepartmentsForInternetOrderDate(Transaction trans, long customerId, long webUserId, Date countDate) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Department> data = null;
        try {
            String sqlStatement =
                        "SELECT DISTINCT d.department_id, d.departmentnumber, d.description \n" +
                        "FROM internetorder io, distributionpoint dp, department d \n" +
                        "WHERE io.distributionpoint_link_id = dp.distributionpoint_id \n" +
                        "      AND dp.department_id = d.department_id \n" +
                        "      AND d.active = 'Y' \n" +
                        "      AND d.customer_id = ? \n"+
                        "      AND io.orderdate = ? \n";

              // The web user filter and its parameter are added only for ids above 0, and the
              // binding below uses the same test.
              if (webUserId > 0) sqlStatement+=
                    "      AND EXISTS (SELECT 1 FROM webuserdepartment wd, webusercustomer wcus \n" +
                    "                   WHERE wd.webusercustomer_id = wcus.webusercustomer_id \n" +
                    "                         AND wcus.webuser_id = ? \n" +
                    "                         AND wd.department_id = d.department_id) ";

            // Departments qualify only through orders that are not status 1 and have at least one
            // line with a quantity.
            sqlStatement += " AND IO.STATUS != " + 1 +
                    " AND EXISTS (SELECT 1 FROM INTERNETORDERLINE IOL " +
                    "             WHERE IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID AND " +
                    "                   IOL.QUANTITY is not null) ";
            sqlStatement+= " ORDER BY d.departmentnumber ";

            stmt = conn.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setDate(idx++, countDate);
            if (webUserId > 0) stmt.setLong(idx++, webUserId);

            rs = stmt.executeQuery();
            data = new ArrayList<Department>(rs.getFetchSize());
            Department d = null;
            while (rs.next()) {
                idx = 1;
                d = new Department(rs.getLong(idx++));
                d.setNumber(rs.getLong(idx++));
                d.setDescription(rs.getString(idx++));
                data.add(d);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    public ArrayList getInternetOrders(Transaction trans, long custid, ArrayList dates, long stockCountScheduleID,long webUserID, long fromDepartmentNo,long toDepartmentNo) throws ServerArchipelException {
        // Null or no dates return null, not an empty list.
        if (dates == null || dates.size() == 0)
            return null;

        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList a = new ArrayList();
        try {
            String sqlStatement =
                    "select i.internetorder_id " +
                            "  from internetorder i, department dept, customer c, distributionpoint dip " +
                            (stockCountScheduleID == -1 ? " " : ",STOCKCOUNTSCHEDULEDIST SCSDEP ") +
                            " where i.orderdate in ( " + getParams(dates.size()) + ") " +
                            "   and i.distributionpoint_link_id = dip.distributionpoint_id " +
                            "   and dip.department_id = dept.department_id " +
                            "   and dept.customer_id = c.customer_id " +
                            "   and c.customer_id = ? " +
                            (fromDepartmentNo == -1 ? " " : "and dept.departmentnumber >= ? " +"   and dept.departmentnumber <= ? ") +
                            (stockCountScheduleID == -1 ? " " : "and SCSDEP.STOCKCOUNTSCHEDULE_ID = ? " +
                                    "   and dip.DISTRIBUTIONPOINT_ID = SCSDEP.DISTRIBUTIONPOINT_ID ") +
                            (webUserID == -1 ? " " : "and exists (select 1 " +
                                    "              from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
                                    "              where WDEP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID " +
                                    "                    and WCUST.WEBUSER_ID = ? " +
                                    "                    and WCUST.CUSTOMER_ID = DEPT.CUSTOMER_ID " +
                                    "                    and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ");

            stmt = conn.prepareStatement(sqlStatement);
            int idx = 1;
            // Dates are bound first, in list order, to fill the IN placeholders built from the
            // list size.
            Iterator it = dates.iterator();
            while (it.hasNext())
                stmt.setDate(idx++, (Date) it.next());

            stmt.setLong(idx++, custid);
            if(fromDepartmentNo > -1){
                stmt.setLong(idx++, fromDepartmentNo);
                stmt.setLong(idx++, toDepartmentNo);
            }
            if (stockCountScheduleID > -1)
                stmt.setLong(idx++, stockCountScheduleID);
            if (webUserID > -1)
                stmt.setLong(idx++, webUserID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                InternetOrder io = new InternetOrder(rs.getLong(1));

                // Each order is fully loaded with its distribution point chain and lines, one
                // round of queries per order.
                this.loadInfo(trans, io);
                pdDistributionPoint.loadInfo(trans, io.getDistributionPoint());
                pdDepartment.loadInfo(trans, io.getDistributionPoint().getDepartment());
                pdCustomer.loadInfo(trans, io.getDistributionPoint().getDepartment().getCustomer());

                io.setInternetOrderLines(this.getLines(trans, io, true, true, true, false, false));
                a.add(io);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return a;
    }


}
