/*
 * Persists each quantity of a delivery note line packed in a numbered box, and answers two queries
 * over these rows. create, store and loadInfo bind the statement they are given, whose
 * placeholders follow CREATE, STORE and LOAD. bindFields and loadInfo's indexes follow that same
 * column order, so the SQL strings and both methods must change together.
 * getPackingNoteBoxQuantitySum totals one line across all boxes.
 * loadAllDeliveryBoxesForDeliveryNote joins every line of a note with its row for one chosen box
 * and with the balance still to be boxed.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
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
 * The quantities of delivery note lines packed in the numbered boxes of the note
 * (PACKINGNOTEBOXQUANTITY).
 *
 * @see obvatia.dal.delivery.IPDPackingNoteBoxQuantity
 */
@Repository
public final class PDPackingNoteBoxQuantity extends PersistenceDelegate<PackingNoteBoxQuantity> implements IPDPackingNoteBoxQuantity {

    /**
     * CREATE and STORE list the columns in the order bindFields binds them, and LOAD in the order
     * loadInfo reads them; the key is first in CREATE and LOAD and last in STORE.
     */
    public PDPackingNoteBoxQuantity() {
        TABLE_FIELDS = "packingnoteboxquantity_id, packingnoteline_id, boxnumber, deliveredquantity, systemuser_id, timestamp";
        CREATE = "insert into PACKINGNOTEBOXQUANTITY (PACKINGNOTEBOXQUANTITY_ID, PACKINGNOTELINE_ID, BOXNUMBER, DELIVEREDQUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?)";
        STORE = "update PACKINGNOTEBOXQUANTITY set PACKINGNOTELINE_ID = ?, BOXNUMBER = ?, DELIVEREDQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where PACKINGNOTEBOXQUANTITY_ID = ?";
        LOAD = "select PACKINGNOTEBOXQUANTITY_ID, PACKINGNOTELINE_ID, BOXNUMBER, DELIVEREDQUANTITY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTEBOXQUANTITY "
                + "where PACKINGNOTEBOXQUANTITY_ID = ?";
        REMOVE = "delete from PACKINGNOTEBOXQUANTITY where PACKINGNOTEBOXQUANTITY_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
        // The new key is set on the object before binding, so the caller's object holds its ID
        // once the insert has run.
        long id = getTableNextID(conn, "PACKINGNOTEBOXQUANTITY");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
        // The fields take placeholders 1 to 5 and bindFields returns 6, the index of the key in
        // the WHERE clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the key is not in the table, which is reported as a no-data-found
        // SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PackingNoteBoxQuantity obj, int idx, long sysUserID) throws SQLException {
        // The box quantity must carry a packing note line, as its ID is bound without a null
        // check.
        stmt.setLong(idx++, obj.getPackingNoteLine().getID());
        stmt.setInt(idx++, obj.getBoxNumber());
        stmt.setLong(idx++, obj.getDeliveredQuantity());
        stmt.setLong(idx++, sysUserID);
        // Every write stamps the current time, not the timestamp held by the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PackingNoteBoxQuantity obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which the object already holds.
            int idx = 2;
            // Only the line's ID is read, so the line is a reference object without its other
            // fields.
            obj.setPackingNoteLine(new PackingNoteLine(rs.getLong(idx++)));
            obj.setBoxNumber(rs.getInt(idx++));
            obj.setDeliveredQuantity(rs.getLong(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The quantity of the packing note line packed in all boxes. */
    public double getPackingNoteBoxQuantitySum(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nvl makes a line without box rows sum to 0 instead of NULL.
            stmt = trans.getConnection().prepareStatement("select nvl(sum(DELIVEREDQUANTITY), 0) from PACKINGNOTEBOXQUANTITY where PACKINGNOTELINE_ID = ?");
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * A row per line of the delivery note with what box boxNumber holds of it (a new row with 0
     * when the box has none yet), what is left to put in boxes (as the line's price) and the line's
     * product, size and finishing method. With the
     * condition showOnlyOutstanding only lines not fully packed in boxes; with box labels usage 1
     * only lines that deliver something.
     */
    public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(Transaction trans, long packingNoteID, int boxNumber,
            SelectionCriteria conditions, int boxLabelsUsage) throws ServerArchipelException {
        // Only a condition named showOnlyOutstanding whose value is Boolean.TRUE switches the
        // filter on; other conditions are ignored, and null criteria leave every line in.
        boolean onlyOutstanding = false;
        if (conditions != null && conditions.getConditions() != null) {
            for (SelectionCriteria.ConditionObject co : conditions.getConditions()) {
                if ("showOnlyOutstanding".equals(co.field) && Boolean.TRUE.equals(co.value)) {
                    onlyOutstanding = true;
                }
            }
        }
        ArrayList<PackingNoteBoxQuantity> boxes = new ArrayList<PackingNoteBoxQuantity>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The box row is left-outer-joined on both line and box number, so each line of the
            // note comes back for the chosen box even when that box holds none of it. The balance
            // subquery sums every box of the line, the chosen one included: delivered 10 with 4 in
            // box 1 and 3 in box 2 gives 7, and with showOnlyOutstanding that line stays because
            // 10 > 7.
            stmt = trans.getConnection().prepareStatement("select PNL.PACKINGNOTELINE_ID, PNL.AMOUNT, PNL.DELIVEREDAMOUNT, nvl(PNL.DELIVEREDAMOUNT, 0) - "
                    + "(select nvl(sum(B3.DELIVEREDQUANTITY), 0) from PACKINGNOTEBOXQUANTITY B3 where B3.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID), "
                    + "P.PRODUCT_ID, P.CODE, P.ABCCODE, P.PACKTYPE, SD.SIZEDEFINITION_ID, SD.CODE, SD.LEGACYSIZECODE, FM.FINISHINGMETHOD_ID, FM.CODE, FM.CREDITFOAPALCODE, "
                    + "B.PACKINGNOTEBOXQUANTITY_ID, B.DELIVEREDQUANTITY, B.SYSTEMUSER_ID, B.TIMESTAMP "
                    + "from PACKINGNOTELINE PNL join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID "
                    + "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID "
                    + "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID "
                    + "left outer join PACKINGNOTEBOXQUANTITY B on B.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID and B.BOXNUMBER = ? "
                    + "where PNL.PACKINGNOTE_ID = ?"
                    + (boxLabelsUsage == 1 ? " and nvl(PNL.DELIVEREDAMOUNT, 0) > 0" : "")
                    + (onlyOutstanding ? " and nvl(PNL.DELIVEREDAMOUNT, 0) > (select nvl(sum(B2.DELIVEREDQUANTITY), 0) from PACKINGNOTEBOXQUANTITY B2 "
                            + "where B2.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)" : "")
                    + " order by PNL.PACKINGSEQUENCE, P.CODE, SD.CODE");
            // The box number is the first placeholder because it sits in the join, ahead of the
            // note key in WHERE.
            stmt.setInt(1, boxNumber);
            stmt.setLong(2, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setAmount(rs.getDouble(idx++));
                // The delivered amount is read as an int, so any fractional part is dropped.
                pnl.setDeliveredAmount(rs.getInt(idx++));
                // the balance column of the box table: delivered, less what the note's boxes hold
                pnl.setPrice(rs.getDouble(idx++));
                Product product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.setABCCode(rs.getString(idx++));
                product.setPackType(rs.getInt(idx++));
                pnl.setProduct(product);
                // Size and finishing method are outer-joined, so a line without them still gets
                // both objects, with ID 0 and null codes.
                SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
                size.setCode(rs.getString(idx++));
                size.setLegacySizeCode(rs.getString(idx++));
                pnl.setSizeDefinition(size);
                FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
                fm.setCode(rs.getString(idx++));
                fm.setCreditFoapalCode(rs.getString(idx++));
                pnl.setFinishingMethod(fm);
                // A NULL box key means the box has no row for this line yet; the object then gets
                // no ID, and its quantity, user and timestamp read as 0, 0 and null.
                long boxID = rs.getLong(idx++);
                PackingNoteBoxQuantity box = rs.wasNull() ? new PackingNoteBoxQuantity() : new PackingNoteBoxQuantity(boxID);
                box.setDeliveredQuantity(rs.getLong(idx++));
                box.setSystemUserID(rs.getLong(idx++));
                box.setTimestamp(rs.getTimestamp(idx++));
                // The box number comes from the parameter, because a missing box row supplies
                // none.
                box.setBoxNumber(boxNumber);
                box.setPackingNoteLine(pnl);
                boxes.add(box);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return boxes;
    }
}
