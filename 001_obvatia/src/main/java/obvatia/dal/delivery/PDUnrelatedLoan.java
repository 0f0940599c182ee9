/*
 * Persists UnrelatedLoan objects in UNRELATEDLOAN through the PersistenceDelegate cycle and
 * answers the loan lookups for delivery, loss charges and soil tickets. Every query goes through
 * select, which takes the FIELDS columns, a where clause with placeholders and an order, and
 * builds the loans with readFields. create and store share bindFields. Open quantity is computed
 * in SQL by OPEN_QTY for filtering and again in Java by processUnrelatedLoan when booking, so the
 * two formulas must agree. Booking changes the loans one at a time in start-date order and writes
 * each one back through storeInfo with the caller's transaction.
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

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Loans of articles that are not in the customer's product list (UNRELATEDLOAN): delivered
 * quantity, what came back (returned, corrected) and what was billed as lost. The open quantity
 * of a loan is delivered - returned - corrected returned - billed for loss.
 *
 * @see obvatia.dal.delivery.IPDUnrelatedLoan
 */
@Repository
public final class PDUnrelatedLoan extends PersistenceDelegate<UnrelatedLoan> implements IPDUnrelatedLoan {

    /**
     * The column order fixes the placeholder positions in CREATE and the column positions read by
     * readFields and select, and the key must stay first.
     */
    private static final String FIELDS = "UNRELATEDLOAN_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PACKINGNOTELINE_ID, REFERENCENUMBER, STARTDATE, "
            + "EXPECTEDRETURNDATE, RETURNDATE, DELIVEREDQTY, RETURNEDQTY, CORRECTEDRETURNEDQTY, BILLEDFORLOSSQTY, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * nvl makes each NULL quantity count as 0. For example, a loan with 10 delivered, returned
     * NULL, 2 corrected and 3 billed has 5 open.
     */
    private static final String OPEN_QTY = "(nvl(DELIVEREDQTY, 0) - nvl(RETURNEDQTY, 0) - nvl(CORRECTEDRETURNEDQTY, 0) - nvl(BILLEDFORLOSSQTY, 0))";

    /**
     * TABLE_FIELDS is FIELDS in lower case. STORE repeats the same columns without the key and
     * puts the key last.
     */
    public PDUnrelatedLoan() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        CREATE = "insert into UNRELATEDLOAN (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update UNRELATEDLOAN set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PACKINGNOTELINE_ID = ?, REFERENCENUMBER = ?, STARTDATE = ?, "
                + "EXPECTEDRETURNDATE = ?, RETURNDATE = ?, DELIVEREDQTY = ?, RETURNEDQTY = ?, CORRECTEDRETURNEDQTY = ?, BILLEDFORLOSSQTY = ?, SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ? where UNRELATEDLOAN_ID = ?";
        LOAD = "select " + FIELDS + " from UNRELATEDLOAN where UNRELATEDLOAN_ID = ?";
        REMOVE = "delete from UNRELATEDLOAN where UNRELATEDLOAN_ID = ?";
    }

    /**
     * The key comes from getTableNextID and is set on the object before the insert; the fourteen
     * other columns follow from position 2 to 15.
     */
    public long create(Connection conn, PreparedStatement stmt, UnrelatedLoan obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "UNRELATEDLOAN");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * STORE puts the key last: the fourteen columns take positions 1 to 14 and bindFields returns
     * 15 for UNRELATEDLOAN_ID. If no row is updated, this is reported as NO_DATA_FOUND.
     */
    public void store(Connection conn, PreparedStatement stmt, UnrelatedLoan obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static void setKey(PreparedStatement stmt, int idx, Object po) throws SQLException {
        // Reduces null, a Long, or otherwise a PersistentObject (by cast) to an ID; null gives -1.
        long id = po == null ? -1L : po instanceof Long ? ((Long) po).longValue() : ((obvatia.bl.PersistentObject) po).getID();
        // Only positive IDs are bound. 0, negative IDs and null become SQL NULL, so an object with
        // ID 0 is stored as no reference.
        if (id > 0) {
            stmt.setLong(idx, id);
        } else {
            stmt.setNull(idx, Types.NUMERIC);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, UnrelatedLoan obj, int idx, long sysUserID) throws SQLException {
        setKey(stmt, idx++, obj.getCustomer());
        setKey(stmt, idx++, obj.getProduct());
        setKey(stmt, idx++, obj.getSizeDefinition());
        // The packing note line is kept as a Long ID, not as an object, and follows the same null
        // rule.
        setKey(stmt, idx++, obj.getPackingNoteLineID());
        stmt.setString(idx++, obj.getReferenceNumber());
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setDate(idx++, obj.getExpectedReturnDate());
        stmt.setDate(idx++, obj.getReturnDate());
        // Quantities are ints and are written as they stand; the timestamp below is always the
        // time of the write.
        stmt.setInt(idx++, obj.getDeliveredQty());
        stmt.setInt(idx++, obj.getReturnedQty());
        stmt.setInt(idx++, obj.getCorrectedReturnedQty());
        stmt.setInt(idx++, obj.getBilledForLossQty());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, UnrelatedLoan obj) throws Exception {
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

    /** Reads the columns of FIELDS after the key. */
    private static void readFields(ResultSet rs, UnrelatedLoan obj) throws SQLException {
        // Column 1 is the key that is already in the object, so reading starts at 2 in FIELDS
        // order.
        int idx = 2;
        long id = rs.getLong(idx++);
        // Calling wasNull after each getLong keeps a NULL reference as null instead of a stub with
        // ID 0, matching what setKey does on the way in.
        obj.setCustomer(rs.wasNull() ? null : new Customer(id));
        id = rs.getLong(idx++);
        obj.setProduct(rs.wasNull() ? null : new Product(id));
        id = rs.getLong(idx++);
        obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
        id = rs.getLong(idx++);
        obj.setPackingNoteLineID(rs.wasNull() ? null : Long.valueOf(id));
        obj.setReferenceNumber(rs.getString(idx++));
        obj.setStartDate(rs.getDate(idx++));
        obj.setExpectedReturnDate(rs.getDate(idx++));
        obj.setReturnDate(rs.getDate(idx++));
        obj.setDeliveredQty(rs.getInt(idx++));
        obj.setReturnedQty(rs.getInt(idx++));
        obj.setCorrectedReturnedQty(rs.getInt(idx++));
        obj.setBilledForLossQty(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /** The loans the condition selects (columns of UNRELATEDLOAN), in the order given. */
    private ArrayList<UnrelatedLoan> select(Transaction trans, String where, String orderBy, Object... params) throws ServerArchipelException {
        ArrayList<UnrelatedLoan> loans = new ArrayList<UnrelatedLoan>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where and order texts are joined into the SQL as given, and params are bound by
            // position with setObject in the order the placeholders appear.
            stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from UNRELATEDLOAN where " + where + " order by " + orderBy);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                UnrelatedLoan loan = new UnrelatedLoan(rs.getLong(1));
                readFields(rs, loan);
                loans.add(loan);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the loans read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return loans;
    }

    /** Deletes the customer's loans started on the delivery date under the reference number; returns them. */
    public ArrayList deleteUnrelatedLoans(Transaction trans, Date deliveryDate, String referenceNumber, long customerID) throws ServerArchipelException {
        // The loans are selected first so they can be returned to the caller after each one is
        // deleted by key through remove.
        ArrayList<UnrelatedLoan> loans = select(trans, "CUSTOMER_ID = ? and STARTDATE = ? and REFERENCENUMBER = ?", "UNRELATEDLOAN_ID", customerID, deliveryDate,
                referenceNumber);
        for (UnrelatedLoan loan : loans) {
            remove(trans, loan.getID());
        }
        return loans;
    }

    public boolean existsOutstandingUnrelatedLoans(Transaction trans, long customerID) throws ServerArchipelException {
        // Loads the full matching rows only to test whether any exist.
        return !select(trans, "CUSTOMER_ID = ? and " + OPEN_QTY + " > 0", "UNRELATEDLOAN_ID", customerID).isEmpty();
    }

    /** The customer's loans still open whose expected return date lies before the invoice date: to be charged as lost. */
    public ArrayList getCollectionForLossCharges(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException {
        // The test is strictly before the invoice date, so a loan due on that very date is not yet
        // charged.
        return select(trans, "CUSTOMER_ID = ? and " + OPEN_QTY + " > 0 and EXPECTEDRETURNDATE < ?", "STARTDATE, UNRELATEDLOAN_ID", customerID, invoiceDate);
    }

    /**
     * The customer's loans still open started by the date, for the soil ticket; with
     * onlyDueLoans only those whose expected return date has come.
     */
    public ArrayList getCollectionForSoilTicket(Transaction trans, long customerID, Date date, boolean onlyDueLoans) throws ServerArchipelException {
        if (onlyDueLoans) {
            // Both bounds use the same date with <=, so a loan that starts and is due on that date
            // is included.
            return select(trans, "CUSTOMER_ID = ? and " + OPEN_QTY + " > 0 and STARTDATE <= ? and EXPECTEDRETURNDATE <= ?", "STARTDATE, UNRELATEDLOAN_ID",
                    customerID, date, date);
        }
        return select(trans, "CUSTOMER_ID = ? and " + OPEN_QTY + " > 0 and STARTDATE <= ?", "STARTDATE, UNRELATEDLOAN_ID", customerID, date);
    }

    /** The loan of the packing note line, or null. */
    public UnrelatedLoan getUnrelatedLoanForPackingNoteLine(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        ArrayList<UnrelatedLoan> loans = select(trans, "PACKINGNOTELINE_ID = ?", "UNRELATEDLOAN_ID", packingNoteLineID);
        // If more than one loan has the packing note line, the one with the lowest key is
        // returned.
        return loans.isEmpty() ? null : loans.get(0);
    }

    /**
     * The customer's loans started from the date (null: any), only the open ones when
     * isPendingOnly, with a reference number containing the text (null or empty: any).
     */
    public ArrayList getCollection(Transaction trans, long customerID, boolean isPendingOnly, Date fromDate, String referenceNumber) throws ServerArchipelException {
        // params grows in step with the placeholders appended, so the positions match whichever
        // filters are used; the customer is always first.
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder("CUSTOMER_ID = ?");
        params.add(customerID);
        if (isPendingOnly) {
            where.append(" and ").append(OPEN_QTY).append(" > 0");
        }
        if (fromDate != null) {
            where.append(" and STARTDATE >= ?");
            params.add(fromDate);
        }
        if (referenceNumber != null && referenceNumber.length() > 0) {
            where.append(" and REFERENCENUMBER like ?");
            // The text is wrapped in % on both sides, so AB matches any reference that contains
            // AB.
            params.add("%" + referenceNumber + "%");
        }
        return select(trans, where.toString(), "STARTDATE, UNRELATEDLOAN_ID", params.toArray());
    }

    public double processUnrelatedLoan(Transaction trans, long customerID, long productID, long sizeID, double quantity, String referenceNumber,
            String quantityColumn, boolean flag) throws ServerArchipelException {
        // Without a date, no loan gets a return date.
        return processUnrelatedLoan(trans, customerID, productID, sizeID, quantity, referenceNumber, quantityColumn, flag, null);
    }

    /**
     * Books the quantity on the customer's open loans of the product and size (of the reference
     * number, when given), oldest first, in the column given ("returnedqty" or
     * "billedforlossqty"), each up to its open quantity; a loan that is fully returned gets the
     * date as return date. With overbook, what is left after the open loans goes to the last
     * of them. Returns the quantity that could not be booked.
     */
    public double processUnrelatedLoan(Transaction trans, long customerID, long productID, long sizeID, double quantity, String referenceNumber,
            String quantityColumn, boolean overbook, Date date) throws ServerArchipelException {
        // The column name is checked case-insensitively before any query, and any other name
        // throws.
        String column = quantityColumn.toUpperCase();
        if (!column.equals("RETURNEDQTY") && !column.equals("BILLEDFORLOSSQTY")) {
            throw new ServerArchipelException("No quantity column of an unrelated loan: " + quantityColumn);
        }
        String where = "CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " + OPEN_QTY + " > 0";
        // Loans are ordered by start date and then by key, so the oldest are served first. Without
        // a reference number, loans of every reference are used.
        ArrayList<UnrelatedLoan> loans = referenceNumber == null ? select(trans, where, "STARTDATE, UNRELATEDLOAN_ID", customerID, productID, sizeID)
                : select(trans, where + " and REFERENCENUMBER = ?", "STARTDATE, UNRELATEDLOAN_ID", customerID, productID, sizeID, referenceNumber);
        double remaining = quantity;
        // The loop stops as soon as nothing is left. Every loan here has open > 0 because of the
        // select, so take is at least 1.
        for (int i = 0; i < loans.size() && remaining > 0; i++) {
            UnrelatedLoan loan = loans.get(i);
            int open = loan.getDeliveredQty() - loan.getReturnedQty() - loan.getCorrectedReturnedQty() - loan.getBilledForLossQty();
            // Fractional quantities are rounded up: with 2.5 left and 5 open, take is 3 and
            // remaining becomes -0.5, which the final max turns into 0.
            int take = (int) Math.min(open, Math.ceil(remaining));
            // With overbook, the last loan takes everything left, even beyond its open quantity.
            // For example, 9 on loans open 3 and 4 books 3 then 6 and leaves 0; without overbook
            // it books 3 then 4 and returns 2.
            if (overbook && i == loans.size() - 1) {
                take = (int) Math.ceil(remaining);
            }
            if (column.equals("RETURNEDQTY")) {
                loan.setReturnedQty(loan.getReturnedQty() + take);
                // take >= open means the loan is now fully returned. Only RETURNEDQTY bookings set
                // the return date; billing for loss never does.
                if (take >= open && date != null) {
                    loan.setReturnDate(date);
                }
            } else {
                loan.setBilledForLossQty(loan.getBilledForLossQty() + take);
            }
            // storeInfo gets the transaction, so each loan is written back inside it as soon as it
            // is booked.
            storeInfo(trans, loan);
            remaining -= take;
        }
        // Returns the unbooked rest, never negative. It is 0 whenever overbook reaches a loan, and
        // a quantity of 0 or less books nothing and returns 0.
        return Math.max(remaining, 0);
    }
}
