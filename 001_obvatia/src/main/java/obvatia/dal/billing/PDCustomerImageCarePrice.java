/*
 * Maps image care prices, set per customer, product and size with a start date, to the
 * CUSTOMERIMAGECAREPRICE table. Customer, product and size are all nullable references: bindFields
 * writes NULL for them and loadInfo reads them back as null through wasNull.
 * getAllCustomerImageCarePrices takes a customer product list line but filters on that line's
 * customer, product and size rather than on the line itself. It collects the matching keys first
 * and then loads each record in start date order.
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
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCustomerImageCarePrice
 */
@Repository
public final class PDCustomerImageCarePrice extends PersistenceDelegate<CustomerImageCarePrice> implements IPDCustomerImageCarePrice {

    public PDCustomerImageCarePrice() {
        // All statements list customer, price, product, size, start date, user and timestamp in
        // the same order after the key, and bindFields and loadInfo depend on that order.
        TABLE_FIELDS = "customerimagecareprice_id, customer_id, price, product_id, sizedefinition_id, startdate, systemuser_id, timestamp";
        CREATE = "insert into CUSTOMERIMAGECAREPRICE (CUSTOMERIMAGECAREPRICE_ID, CUSTOMER_ID, PRICE, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CUSTOMERIMAGECAREPRICE set CUSTOMER_ID = ?, PRICE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERIMAGECAREPRICE_ID = ?";
        LOAD = "select CUSTOMERIMAGECAREPRICE_ID, CUSTOMER_ID, PRICE, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ?";
        REMOVE = "delete from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CustomerImageCarePrice obj, long sysUserID) throws Exception {
        // The fresh key is set on the object before the insert, so the caller's object carries it
        // too.
        long id = getTableNextID(conn, "CUSTOMERIMAGECAREPRICE");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key goes to parameter 1 and the seven fields to parameters 2 to 8.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CustomerImageCarePrice obj, long sysUserID) throws Exception {
        // The fields take parameters 1 to 7, and the key goes to 8 for the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero rows updated means no record with that ID, which is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CustomerImageCarePrice obj, int idx, long sysUserID) throws SQLException {
        // Each reference column is bound as NULL when the object has no such reference, so an
        // object without a customer, product or size can still be written.
        if (obj.getCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomer().getID());
        }
        stmt.setDouble(idx++, obj.getPrice());
        if (obj.getProduct() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProduct().getID());
        }
        if (obj.getSizeDefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSizeDefinition().getID());
        }
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setLong(idx++, sysUserID);
        // The stored timestamp is the time of binding and the user is the caller's, not the
        // object's.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CustomerImageCarePrice obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            // Every nullable ID is followed by wasNull, because getLong returns 0 for NULL. A NULL
            // therefore comes back as a null reference, not as an object with ID 0.
            long customerID = rs.getLong(idx++);
            obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
            obj.setPrice(rs.getDouble(idx++));
            long productID = rs.getLong(idx++);
            obj.setProduct(rs.wasNull() ? null : new Product(productID));
            long sizeDefinitionID = rs.getLong(idx++);
            obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
            obj.setStartDate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The image care prices of the customer for the product and size of the product list line, by start date. */
    public ArrayList getAllCustomerImageCarePrices(Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList prices = new ArrayList();
        try {
            // Equality on all three columns means rows with a NULL customer, product or size never
            // match.
            stmt = trans.getConnection().prepareStatement("select CUSTOMERIMAGECAREPRICE_ID from CUSTOMERIMAGECAREPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? order by STARTDATE");
            stmt.setLong(1, plpc.getCustomerID());
            // plpc must have a product and a size definition. Otherwise the NullPointerException
            // is caught below and passed to the handler like a database error.
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            // The key cursor is closed and nulled before the per-record loads, so finally does not
            // close it again.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object id : ids) {
                CustomerImageCarePrice price = new CustomerImageCarePrice(((Long) id).longValue());
                loadInfo(trans, price);
                prices.add(price);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; the list as filled so far is returned
            // only if that call returns.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return prices;
    }
}
