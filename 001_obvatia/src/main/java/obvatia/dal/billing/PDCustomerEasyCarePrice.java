/*
 * Maps easy care prices, each tied to one customer product list line and a start date, to the
 * CUSTOMEREASYCAREPRICE table. create and store share bindFields, and loadInfo reads the columns
 * back in LOAD order. All three must therefore keep the order PRICE, PRODUCTLISTPERCUSTOMER_ID,
 * STARTDATE, SYSTEMUSER_ID, TIMESTAMP after the key. getAllCustomerEasyCarePrices collects the
 * keys for one product list line, closes that cursor, and then loads each record through the
 * inherited per-record load.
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
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCustomerEasyCarePrice
 */
@Repository
public final class PDCustomerEasyCarePrice extends PersistenceDelegate<CustomerEasyCarePrice> implements IPDCustomerEasyCarePrice {

    /**
     * The key used by create comes from getTableNextID, called there with the table name written
     * as a literal.
     */
    public PDCustomerEasyCarePrice() {
        TABLE_FIELDS = "customereasycareprice_id, price, productlistpercustomer_id, startdate, systemuser_id, timestamp";
        CREATE = "insert into CUSTOMEREASYCAREPRICE (CUSTOMEREASYCAREPRICE_ID, PRICE, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update CUSTOMEREASYCAREPRICE set PRICE = ?, PRODUCTLISTPERCUSTOMER_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMEREASYCAREPRICE_ID = ?";
        LOAD = "select CUSTOMEREASYCAREPRICE_ID, PRICE, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREASYCAREPRICE where CUSTOMEREASYCAREPRICE_ID = ?";
        REMOVE = "delete from CUSTOMEREASYCAREPRICE where CUSTOMEREASYCAREPRICE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CustomerEasyCarePrice obj, long sysUserID) throws Exception {
        // The fresh key is set on the object first, so the caller's object carries it after the
        // insert.
        long id = getTableNextID(conn, "CUSTOMEREASYCAREPRICE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CustomerEasyCarePrice obj, long sysUserID) throws Exception {
        // The five fields go to parameters 1 to 5, and bindFields returns 6, the key placeholder
        // of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No row with the ID is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CustomerEasyCarePrice obj, int idx, long sysUserID) throws SQLException {
        stmt.setDouble(idx++, obj.getPrice());
        // A price with no product list line stores NULL, which loadInfo reads back as a null line.
        if (obj.getProductListPerCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
        }
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is the current time at binding and the user is the caller's, not the
        // object's.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CustomerEasyCarePrice obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setPrice(rs.getDouble(idx++));
            // wasNull separates NULL from an ID of 0, since getLong returns 0 for both.
            long productListPerCustomerID = rs.getLong(idx++);
            obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
            obj.setStartDate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The easy care prices of the customer's product list line, by start date. */
    public ArrayList getAllCustomerEasyCarePrices(Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList prices = new ArrayList();
        try {
            // Keys are ordered by start date, so the earliest price comes first; plpc must not be
            // null, since its ID is the only filter.
            stmt = trans.getConnection().prepareStatement("select CUSTOMEREASYCAREPRICE_ID from CUSTOMEREASYCAREPRICE where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE");
            stmt.setLong(1, plpc.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            // The key cursor is closed and both variables are nulled before loading. Each
            // per-record load then runs without this cursor open, and the finally block does not
            // close them a second time.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object id : ids) {
                CustomerEasyCarePrice price = new CustomerEasyCarePrice(((Long) id).longValue());
                loadInfo(trans, price);
                prices.add(price);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle; only if that call returns is the
            // list, as filled so far, returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return prices;
    }
}
