/*
 * Reads and writes the PACKCONTENTS rows that list what a pack product holds: product, size,
 * finishing method, amount, sequence, row and position. It also builds packing note line contents
 * and reads unique OR pack quantities. Single-row persistence runs through the superclass: the
 * constructor hands it the insert, update and delete SQL, create and store bind parameters in
 * exactly that column order, and the actionsBefore/After hooks fill a missing pack sequence and
 * save the alternatives list after each write. Query methods each prepare their own statement on
 * the transaction's connection, map rows into id-based PackContents, Product, SizeDefinition and
 * FinishingMethod objects, and close resources in finally. Most read methods report failures
 * through ExceptionHandlerServer and then return null, false or 0 rather than throwing.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.ors.IPDPackContentsAlternative;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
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
 * Registered as a Spring repository bean; it implements IPDPackContents on top of the
 * sequence-aware PDPOSequence base, which drives create, store and the hooks below.
 */
@Repository
public class PDPackContents extends PDPOSequence<PackContents> implements IPDPackContents {

    /**
     * Supplies the star size id that getPackContentsWithNoPLPC accepts as a wildcard size when
     * matching the customer's product list.
     */
    private IPDSizeDefinition pdSizeDefinition;
    /**
     * Loads the alternatives of each content in loadAllPackContents and writes them back in
     * actionsAfterStore and actionsAfterCreate.
     */
    private IPDPackContentsAlternative pdPackContentsAlternative;
    /**
     * Used only to load the pack type onto an OR pack content's product before
     * createPNLContentForORPack decides whether to expand an inner pack.
     */
    private IPDProduct pdProduct;
    /**
     * Each helper is bound to one description table and loads the descriptions of a given id; the
     * assemble, group-by-product and label printing queries call them for every row instead of
     * using the single-language description column they select.
     */
    private final DescriptionObjectPDHelper pdDescriptionObjectProduct;
    private final DescriptionObjectPDHelper pdDescriptionObjectSize;
    private final DescriptionObjectPDHelper pdDescriptionObjectFm;

    /**
     * The insert has 17 placeholders in column order, and the update has the same 17 columns plus
     * the id in its where clause as parameter 18. create and store bind in exactly these orders,
     * so a column added to either statement must be bound at the same position in the matching
     * method.
     */
    public PDPackContents() {
        super("insert into PACKCONTENTS (packcontents_id, pack_id, packsequence, product_id, sizedefinition_id, amount "
                + "\t, remark, location, systemuser_id, timestamp, finishingmethod_id, uniquelycoded, dateactive, dateinactive, allowPackContents, rownumber, positionnumber) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "update PACKCONTENTS set packcontents_id = ?, pack_id = ?, packsequence = ?, product_id = ?, sizedefinition_id = ?,  "
                + "\tamount = ?, remark = ?, location = ?, systemuser_id = ?, timestamp = ?, finishingmethod_id = ?, "
                + " uniquelycoded = ?, dateactive = ?, dateinactive = ?, allowPackContents = ?, rownumber = ?, positionnumber = ? "
                + "  where packcontents_id = ?", "delete from PACKCONTENTS where packcontents_id = ?");
        // LOAD is set here rather than passed to super; it selects one row by id, and loadInfo
        // binds that id and reads from column 2 onward in this column order.
        LOAD = "select packcontents_id, pack_id, packsequence, product_id, sizedefinition_id, amount "
                + "\t, remark, location, systemuser_id, timestamp, finishingmethod_id, uniquelycoded, dateactive, dateinactive, allowPackContents, rownumber, positionnumber "
                + "from PACKCONTENTS where packcontents_id = ? ";
        // Each helper receives the table name it reads descriptions from.
        pdDescriptionObjectProduct = new DescriptionObjectPDHelper("PRODUCT_DESC");
        pdDescriptionObjectSize = new DescriptionObjectPDHelper("SIZEDEFINITION_DESC");
        pdDescriptionObjectFm = new DescriptionObjectPDHelper("FINISHINGMETHOD_DESC");
    }

    /**
     * A pack sequence of -1 means the object arrived without one. Because store() writes NULL for
     * any sequence of 0 or below, the stored sequence of the same id is first reloaded into a
     * fresh PackContents and copied onto pc, so an update keeps the existing value; the rest of pc
     * is left as the caller set it.
     */
    @Override
    protected void actionsBeforeStorePO(Transaction trans, PackContents pc) throws ServerArchipelException {
        if (pc.getPackSequence() == -1) {
            PackContents pcNew = new PackContents(pc.getID());
            loadInfo(trans, pcNew);
            pc.setPackSequence(pcNew.getPackSequence());
        }
    }

    /**
     * Binds the update in column order and then the id again for the where clause. Product, size
     * definition and finishing method must be non-null, because their ids are read
     * unconditionally.
     */
    @Override
    protected void store(PreparedStatement stmt, long parentID, PackContents pc, long sysUserID) throws SQLException {
        int index = 1;
        stmt.setLong(index++, pc.getID());
        stmt.setLong(index++, parentID);
        // Sequence, row and position use the same rule: a value above 0 is written, while 0 or a
        // negative value is written as NULL.
        if (pc.getPackSequence() > 0) {
            stmt.setShort(index++, pc.getPackSequence());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setLong(index++, pc.getProduct().getID());
        stmt.setLong(index++, pc.getSizeDefinition().getID());
        stmt.setDouble(index++, pc.getAmount());
        stmt.setString(index++, pc.getRemark());
        stmt.setString(index++, pc.getLocation());
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the server's current time, not a value carried by pc.
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, pc.getFinishingMethod().getID());
        // The flag is stored as the text Y or N; every reader in this class treats only Y as true.
        stmt.setString(index++, pc.isUniquelyCoded() ? "Y" : "N");
        stmt.setDate(index++, pc.getDateActive());
        // A null inactive date is replaced by ABSUtil.getABSMaxDate() rather than stored as NULL,
        // since the active-date filters below compare this column with a date.
        stmt.setDate(index++, pc.getDateInactive() != null ? pc.getDateInactive() : ABSUtil.getABSMaxDate());
        stmt.setByte(index++, pc.getAllowPackContents());
        if (pc.getRowNumber() > 0) {
            stmt.setInt(index++, pc.getRowNumber());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (pc.getPositionNumber() > 0) {
            stmt.setInt(index++, pc.getPositionNumber());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setLong(index++, pc.getID());
        // An update that touches no row means the id is not in the table; it is raised as an
        // SQLException carrying NO_DATA_FOUND instead of passing as a successful save.
        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Passes no reference date and pack type 0, so the query gets no ORDER BY and the weight
     * lookups receive a null date.
     */
    @Override
    public ArrayList<PackContents> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
        return loadAllPackContents(trans, parentID, null, 0);
    }

    /**
     * Loads every content of a pack regardless of its active dates, joined with product, size and
     * finishing method codes, current-language descriptions and several product flags, then
     * attaches each content's alternatives and theoretical weight. Returns an empty list for a
     * pack without contents and null after any SQL or application error, so callers must test the
     * two cases separately.
     */
    @Override
    public ArrayList<PackContents> loadAllPackContents(Transaction trans, long parentID,
            Date mReferenceDate, int packType) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        PackContents pc = null;
        ArrayList<PackContents> objectList2 = null;
        try {
            // The PACKCONTENTSEQUENCE setting matters only for pack type 2: 0 keeps the normal
            // PACKSEQUENCE order and any other value orders by row and then position. Pack type 1
            // orders by sequence, and any other pack type adds no ORDER BY, so rows come in
            // database order.
            int ssPackContentSequence = AppServer.getIntSettingValue("PACKCONTENTSEQUENCE");
            String sqlStatement = "select PACKCONTENTS_ID, PACK_ID, PACKSEQUENCE, AMOUNT, PC.REMARK, "
                    + " LOCATION, PC.SYSTEMUSER_ID, PC.TIMESTAMP, PC.PRODUCT_ID, PRODUCT.CODE,  "
                    + getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") + ", "
                    + " PC.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, "
                    + " " + getCFsDescriptionSubSelect("PC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
                    + " PC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, "
                    + " " + getCFsDescriptionSubSelect("PC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", FINISHINGMETHOD.COLOR, "
                    + " PC.UNIQUELYCODED, DATEACTIVE, DATEINACTIVE, PRODUCT.ORPACKCONTENTSALLOWED, PC.ALLOWPACKCONTENTS,"
                    + " PC.ROWNUMBER, PC.POSITIONNUMBER, PRODUCT.TYPEOFMERCHANDISE, PRODUCT.UNIQUEPOOLITEM "
                    + " from PACKCONTENTS PC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD "
                    + " where PACK_ID = ? and PC.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + " and SIZEDEFINITION.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID "
                    + " and FINISHINGMETHOD.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID ";
            if (packType == 1) {
                sqlStatement = sqlStatement + "order by PACKSEQUENCE asc";
            } else if (packType == 2) {
                if (ssPackContentSequence == 0) {
                    sqlStatement = sqlStatement + "order by PACKSEQUENCE "; //la fel ca pack tip normal
                } else {
                    sqlStatement = sqlStatement + "order by PC.ROWNUMBER, PC.POSITIONNUMBER asc";
                }
            }
            stmt = con.prepareStatement(sqlStatement);
            // The three language bindings fill the placeholders of the three description
            // sub-selects, which sit in the select list before the where clause; that is why
            // PACK_ID is parameter 4.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, parentID);

            rs = stmt.executeQuery();
            // The driver's fetch size serves only as the initial list capacity.
            ArrayList<PackContents> objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read strictly in select order with an index reset for every row, so
                // a column added to the select must be read at the same position here.
                index = 1;
                pc = new PackContents(rs.getLong(index++));
                pc.setPack(new Product(rs.getLong(index++)));
                pc.setPackSequence(rs.getShort(index++));
                pc.setAmount(rs.getInt(index++));
                pc.setRemark(rs.getString(index++));
                pc.setLocation(rs.getString(index++));
                pc.setSystemUserID(rs.getLong(index++));
                pc.setTimestamp(rs.getTimestamp(index++));
                Product product = new Product(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                // Only the description in the current session language is attached, taken from the
                // sub-select column.
                product.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                pc.setProduct(product);
                SizeDefinition sd = new SizeDefinition(rs.getLong(index++));
                sd.setCode(rs.getString(index++));
                sd.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                pc.setSizeDefinition(sd);
                FinishingMethod fm = new FinishingMethod(rs.getLong(index++));
                fm.setCode(rs.getString(index++));
                fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                fm.setColor(rs.getString(index++));
                pc.setFinishingMethod(fm);
                pc.setUniquelyCoded("Y".equals(rs.getString(index++)));
                pc.setDateActive(rs.getDate(index++));
                pc.setDateInactive(rs.getDate(index++));
                pc.setDbFlag('X');
                // These product flags are read only by this loader; loadAllActive does not select
                // them.
                pc.getProduct().setOrPackContentsAllowed(rs.getInt(index++));
                pc.setAllowPackContents(rs.getByte(index++));
                pc.setRowNumber(rs.getInt(index++));
                pc.setPositionNumber(rs.getInt(index++));
                pc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                pc.getProduct().setUniquePoolItem("Y".equals(rs.getString(index++)));
                // Alternatives are loaded while this result set is still open, so each row runs a
                // further query on the same connection inside the loop.
                pc.setAllPackContentsAlternative(pdPackContentsAlternative.loadAll(trans, pc.getID()));
                objectList.add(pc);
            }
            // The list stays empty when the pack has no contents, and the weight pass below is
            // skipped.
            objectList2 = new ArrayList();
            if (objectList.size() > 0) {
                // The main result set and statement are closed here, before the weight queries for
                // each content start, and not only in finally.
                DbUtils.close(rs, stmt);
                Iterator iter = objectList.iterator();

                while (iter.hasNext()) {
                    pc = (PackContents) iter.next();
                    // The weight uses the reference date passed by the caller;
                    // getMTheoreticalWeightForPack explains how a plain product and a pack differ.
                    pc.setMTheoreticalWeight(getMTheoreticalWeightForPack(trans, pc.getID(), pc.getProduct().getID(), pc.getSizeDefinition().getID(), mReferenceDate));
                    objectList2.add(pc);
                }
            }
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return objectList2;
    }

    @Override
    public void loadInfo(Connection con, PreparedStatement stmt, PackContents pc) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            stmt.setLong(index++, pc.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                pc.setPack(new Product(rs.getLong(index++)));
                pc.setPackSequence(rs.getShort(index++));
                pc.setProduct(new Product(rs.getLong(index++)));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pc.setAmount(rs.getInt(index++));
                pc.setRemark(rs.getString(index++));
                pc.setLocation(rs.getString(index++));
                pc.setSystemUserID(rs.getLong(index++));
                pc.setTimestamp(rs.getTimestamp(index++));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                pc.setUniquelyCoded("Y".equals(rs.getString(index++)));
                pc.setDateActive(rs.getDate(index++));
                pc.setDateInactive(rs.getDate(index++));
                pc.setAllowPackContents(rs.getByte(index++));
                pc.setRowNumber(rs.getInt(index++));
                pc.setPositionNumber(rs.getInt(index++));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * For a new content without a sequence (-1), the next PACKSEQUENCE value is requested for the
     * table, parent column and sequence column, scoped to this content's pack through getParentID.
     * The int is narrowed to short because setPackSequence takes a short.
     */
    @Override
    protected void actionsBeforeCreatePO(Transaction trans, PackContents pc) throws ServerArchipelException {
        if (pc.getPackSequence() == -1) {
            pc.setPackSequence((short) (int) getNextSequenceColumnValue("PACKCONTENTS", "PACK_ID", "PACKSEQUENCE", getParentID(pc)));
        }
    }

    /**
     * Alternatives are written only when the list is non-null. A null list leaves the stored
     * alternatives as they are, while an empty list is still passed to storeAll.
     */
    @Override
    protected void actionsAfterStore(Transaction trans, PackContents pc) throws ServerArchipelException {
        if (pc.getAllPackContentsAlternative() != null) {
            pdPackContentsAlternative.storeAll(trans, pc.getID(), pc.getAllPackContentsAlternative());
        }
    }

    /**
     * Runs after create, when pc already carries the id assigned there, so the alternatives are
     * saved under the new content id.
     */
    @Override
    protected void actionsAfterCreate(Transaction trans, PackContents pc) throws ServerArchipelException {
        if (pc.getAllPackContentsAlternative() != null) {
            pdPackContentsAlternative.storeAll(trans, pc.getID(), pc.getAllPackContentsAlternative());
        }
    }

    /**
     * Takes a new id from the PACKCONTENTS id source and binds the insert in column order, with
     * the same NULL and max-date substitutions as store(). Any failure while getting the id
     * becomes an SQLException with a resource bundle message, so the insert is never attempted
     * without an id.
     */
    @Override
    protected long create(PreparedStatement stmt, long parentID, PackContents pc, long sysUserID) throws SQLException {
        long id = 0;
        try {
            id = getTableNextID(stmt.getConnection(), "PACKCONTENTS");
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        int index = 1;
        stmt.setLong(index++, id);
        // Set before any further binding, so pc carries the new id even if execute fails
        // afterwards.
        pc.setID(id);
        stmt.setLong(index++, parentID);
        if (pc.getPackSequence() > 0) {
            stmt.setShort(index++, pc.getPackSequence());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setLong(index++, pc.getProduct().getID());
        stmt.setLong(index++, pc.getSizeDefinition().getID());
        stmt.setDouble(index++, pc.getAmount());
        stmt.setString(index++, pc.getRemark());
        stmt.setString(index++, pc.getLocation());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, pc.getFinishingMethod().getID());
        stmt.setString(index++, pc.isUniquelyCoded() ? "Y" : "N");
        stmt.setDate(index++, pc.getDateActive());
        stmt.setDate(index++, pc.getDateInactive() != null ? pc.getDateInactive() : ABSUtil.getABSMaxDate());
        stmt.setByte(index++, pc.getAllowPackContents());
        if (pc.getRowNumber() > 0) {
            stmt.setInt(index++, pc.getRowNumber());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (pc.getPositionNumber() > 0) {
            stmt.setInt(index++, pc.getPositionNumber());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // Unlike store(), no row count is checked; execute either inserts the row or throws.
        stmt.execute();
        return id;
    }

    /**
     * Builds a save-failure text from three resource bundle entries, the content's product code
     * and the pack's code; a missing product or pack puts a blank in its place. po must be a
     * PackContents.
     */
    protected String getErrorMessage(PersistentObject po) {
        PackContents pc = (PackContents) po;
        return getResourceBundle().getString("Content") + " " + ((pc.getProduct() != null) ? pc.getProduct().getCode() : " ")
                + " " + getResourceBundle().getString("for_pack") + " " + ((pc.getPack() != null) ? pc.getPack().getCode() : " ") + " "
                + getResourceBundle().getString("cannot_be_saved_1");
    }

    /**
     * A content's parent is its pack product, so getPack() must be set; actionsBeforeCreatePO
     * relies on this for the sequence lookup.
     */
    protected long getParentID(PersistentObject po) {
        PackContents pc = (PackContents) po;
        return pc.getPack().getID();
    }

    /**
     * po is cast to Product and treated as the pack. Returns one more than the highest
     * PACKSEQUENCE in that pack: sequences 1, 2 and 5 give 6, while an empty pack gives MAX =
     * NULL, read as 0, so 1 is returned. Any exception is dropped by the empty handler and also
     * yields 1.
     */
    @Override
    public int getMaxSequenceNumber(Transaction trans, PersistentObject po) throws ServerArchipelException {
        Product pc = (Product) po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int seqNo = 0;
        try {
            String sqlStatement = "select max(PACKSEQUENCE) from PACKCONTENTS "
                    + "where PACK_ID = " + pc.getID();
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                seqNo = rs.getInt(1);
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            } else {
                // MAX without GROUP BY returns one row even when nothing matches, so this branch
                // is reached only if no row comes back; its exception is caught by the empty
                // handler, leaving seqNo at 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        seqNo++;
        return seqNo;
    }

    /**
     * True as soon as any PACKCONTENTS row in any pack references the product, whatever its dates;
     * only the first row is examined. A query failure is reported and yields false.
     */
    @Override
    public boolean isProductaPackContent(Transaction trans, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isProductInAPack = false;
        try {
            String sqlStatement = "select * from PACKCONTENTS "
                    + "where PRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                isProductInAPack = true;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return isProductInAPack;
    }

    /**
     * Generic selection is not offered for contents; every call throws
     * UnsupportedOperationException.
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria obj) throws ServerArchipelException {
        throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
    }

    /**
     * Sums amounts per product, size, finishing method, parent product and active date range
     * across the pack, whether or not the rows are active now. For example, two rows of one
     * product, size and finishing method with the same dates and amounts 2 and 3 become one entry
     * with amount 5, while different date ranges stay separate entries. The results carry no id
     * and no pack; an error returns null.
     */
    @Override
    public ArrayList getAggregateContent(Transaction trans, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select pc.PRODUCT_ID, pc.SIZEDEFINITION_ID, pc.FINISHINGMETHOD_ID, sum(pc.AMOUNT), p.parentproduct_id "
                    + "       ,pc.dateactive, pc.dateinactive "
                    + "  from PACKCONTENTS pc, product p "
                    + " where pc.PACK_ID = ? "
                    + "and p.product_id = pc.product_id "
                    + " group by pc.PRODUCT_ID, pc.SIZEDEFINITION_ID, pc.FINISHINGMETHOD_ID, p.parentproduct_id "
                    + "  ,pc.dateactive, pc.dateinactive ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents pc = new PackContents();
                pc.setProduct(new Product(rs.getLong(1)));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pc.setAmount(rs.getInt(4));
                pc.getProduct().setParentProduct(new Product(rs.getLong(5)));
                pc.setDateActive(rs.getDate(6));
                pc.setDateInactive(rs.getDate(7));
                objectList.add(pc);
            }
            return objectList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Keeps only rows active on deliveryDate, from dateactive inclusive up to dateinactive
     * exclusive, and leaves the dates out of the grouping, so rows that differ only in their date
     * range merge into one sum.
     */
    @Override
    public ArrayList getAggregateContent(Transaction trans, long productID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select pc.PRODUCT_ID,\n"
                    + "       pc.SIZEDEFINITION_ID,\n"
                    + "       pc.FINISHINGMETHOD_ID,\n"
                    + "       sum(pc.AMOUNT),\n"
                    + "       p.parentproduct_id\n"
                    + "  from PACKCONTENTS pc, product p\n"
                    + " where pc.PACK_ID = ?\n"
                    + "   and p.product_id = pc.product_id\n"
                    + "   and pc.dateactive <= ?\n"
                    + "   and pc.dateinactive > ?\n"
                    + " group by pc.PRODUCT_ID,\n"
                    + "          pc.SIZEDEFINITION_ID,\n"
                    + "          pc.FINISHINGMETHOD_ID,\n"
                    + "          p.parentproduct_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            // The same delivery date fills both bounds of the active range.
            stmt.setDate(2, deliveryDate);
            stmt.setDate(3, deliveryDate);
            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents pc = new PackContents();
                pc.setProduct(new Product(rs.getLong(1)));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pc.setAmount(rs.getInt(4));
                pc.getProduct().setParentProduct(new Product(rs.getLong(5)));
                objectList.add(pc);
            }
            return objectList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Writes packing note line contents for a scanned unique OR pack. Each stored content of the
     * unique item is added to the line, and contents whose product has pack type 1 or 2 are also
     * expanded one level into that inner pack's aggregated contents. Nothing happens when the
     * unique item has no OR pack contents, and an exception reaching this method's catch ends the
     * loop for the remaining contents.
     */
    @Override
    public void createPNLContentForORPack(Transaction trans, PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select count(upuc.uniqueitem_id) from uniqueorpackuniquecontents upuc \n"
                + "where upuc.uniqueorpackcontents_id = ?";
        ArrayList contents;
        try {
            // The unique item id is the key here, since getUniqueORPackContents matches its
            // argument against uniqueitem_id.
            contents = getUniqueORPackContents(trans, uniqueItem.getID());
            if (contents == null || contents.size() == 0) {
                return;
            }
            Iterator it1 = contents.iterator();
            Iterator it2;
            while (it1.hasNext()) {
                UniqueORPackContents upc = (UniqueORPackContents) it1.next();
                // A content recorded with no non-unique quantity takes its quantity from the
                // number of unique items scanned into it; a count of 0 leaves it at 0.
                if (upc.getQtyNonUnique() == 0) {
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, upc.getID());
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        if (rs.getInt(1) > 0) {
                            upc.setQtyNonUnique(rs.getInt(1));
                        }
                    }
                    // The statement is closed at the end of each iteration because a new one is
                    // prepared for the next zero-quantity content.
                    try {
                        stmt.close();
                        rs.close();
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
                // The outer content is written first; createPackingNoteLineContents decides what
                // happens when the line already has a row for the same product, size and finishing
                // method.
                createPackingNoteLineContents(trans, upc, pnl);
                // Loads the pack type onto upc's product, which otherwise carries only the id read
                // by getUniqueORPackContents.
                pdProduct.loadPackType(trans, upc.getProduct());
                // pack types 1 and 2: the contents of the inner pack are added as well
                if (upc.getProduct().getPackType() == 1 || upc.getProduct().getPackType() == 2) {
                    // The undated aggregate is used, so inner contents of every date range are
                    // included, each range as its own entry.
                    ArrayList innerPacks = getAggregateContent(trans, upc.getProduct().getID());
                    if (innerPacks == null || innerPacks.size() == 0) {
                        // An inner pack without contents adds nothing here; later outer contents
                        // are still processed.
                        continue;
                    }
                    it2 = innerPacks.iterator();
                    while (it2.hasNext()) {
                        PackContents pc = (PackContents) it2.next();
                        UniqueORPackContents pcHolder = new UniqueORPackContents();
                        pcHolder.setProduct(pc.getProduct());
                        pcHolder.setSizeDefinition(pc.getSizeDefinition());
                        pcHolder.setFinishingMethod(pc.getFinishingMethod());
                        // Inner quantities are scaled by the outer count: an inner amount of 3 in
                        // an outer content of quantity 2 adds 6. Only one level is expanded, and
                        // packs inside the inner pack are added as plain lines.
                        pcHolder.setQtyNonUnique(pc.getAmount() * upc.getQtyNonUnique());
                        createPackingNoteLineContents(trans, pcHolder, pnl);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Inserts one packingnotelinecontent row keyed by packing note line, product, size and
     * finishing method, with upc's non-unique quantity, the transaction's user and a timestamp
     * taken once on entry. If product X in size M was already added with quantity 2, a later call
     * for the same X, M and finishing method with 6 writes nothing and the line keeps 2. Errors
     * are reported here and not rethrown, so a caller's loop continues.
     */
    public void createPackingNoteLineContents(Transaction trans, UniqueORPackContents upc, PackingNoteLine pnl) throws ServerArchipelException {
        PreparedStatement stmtSelect = null;
        PreparedStatement stmtUpdate = null;
        PreparedStatement stmtInsert = null;
        ResultSet rs = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        String sqlStmtSelect = "select pnlc.quantity\n"
                + "  from packingnotelinecontent pnlc\n"
                + " where pnlc.packingnoteline_id = ?\n"
                + "   and pnlc.product_id = ?\n"
                + "   and pnlc.sizedefinition_id = ?\n"
                + "   and pnlc.finishingmethod_id = ?";

        String sqlStmtUpdate = "update packingnotelinecontent pnlc\n"
                + "   set pnlc.quantity = ?\n"
                + " where pnlc.packingnoteline_id = ?\n"
                + "   and pnlc.product_id = ?\n"
                + "   and pnlc.sizedefinition_id = ?\n"
                + "   and pnlc.finishingmethod_id = ?";

        String sqlStmtInsert = "insert into packingnotelinecontent\n"
                + "  (packingnoteline_id,\n"
                + "   product_id,\n"
                + "   sizedefinition_id,\n"
                + "   finishingmethod_id,\n"
                + "   quantity,\n"
                + "   systemuser_id,\n"
                + "   timestamp)\n"
                + "   values (?,?,?,?,?,?,?)";
        Connection con = trans.getConnection();
        try {
            // The select uses the same four keys as the insert, so at most one row per key
            // combination is created by this method.
            stmtSelect = con.prepareStatement(sqlStmtSelect);
            stmtSelect.setLong(1, pnl.getID());
            stmtSelect.setLong(2, upc.getProduct().getID());
            stmtSelect.setLong(3, upc.getSizeDefinition().getID());
            stmtSelect.setLong(4, upc.getFinishingMethod().getID());

            rs = stmtSelect.executeQuery();
            // an existing line is left unchanged; only missing lines are inserted
            if (!rs.next()) {
                stmtInsert = con.prepareStatement(sqlStmtInsert);
                stmtInsert.setLong(1, pnl.getID());
                stmtInsert.setLong(2, upc.getProduct().getID());
                stmtInsert.setLong(3, upc.getSizeDefinition().getID());
                stmtInsert.setLong(4, upc.getFinishingMethod().getID());
                stmtInsert.setLong(5, upc.getQtyNonUnique());
                stmtInsert.setLong(6, trans.getSysUserID());
                stmtInsert.setTimestamp(7, timestamp);
                stmtInsert.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Each statement is closed only if it was prepared; the insert statement exists only
            // when the select found no row.
            try {
                if (stmtSelect != null) {
                    stmtSelect.close();
                }
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
                if (stmtInsert != null) {
                    stmtInsert.close();
                }
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Deletes every content row of one packing note line. Because createPackingNoteLineContents
     * never changes an existing row, clearing the line first is what lets new quantities replace
     * old ones. Failures are reported, not thrown.
     */
    @Override
    public void removeAllPNLContents(Transaction trans, long packingnoteline_id) throws ServerArchipelException {
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        Connection con = trans.getConnection();
        String sqlStmtDelete = "delete from packingnotelinecontent pnlc\n"
                + "where pnlc.packingnoteline_id = ?\n";
        try {
            stmtUpdate = con.prepareStatement(sqlStmtDelete);
            stmtUpdate.setLong(1, packingnoteline_id);
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * The argument is matched against uniqueitem_id, so callers pass a unique item id, as
     * createPNLContentForORPack does. Each result keeps its UNIQUEORPACKCONTENTS id, which is
     * later used to count its unique contents. Returns an empty list when there are no rows and
     * null after an error.
     */
    @Override
    public ArrayList getUniqueORPackContents(Transaction trans, long packID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select upc.uniqueorpackcontents_id, upc.product_id,\n"
                    + "       upc.sizedefinition_id,\n"
                    + "       upc.finishingmethod_id,\n"
                    + "       upc.qtynonunique\n"
                    + "  from uniqueorpackcontents upc\n"
                    + " where upc.uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packID);
            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                UniqueORPackContents upc = new UniqueORPackContents(rs.getLong(1));
                upc.setProduct(new Product(rs.getLong(2)));
                upc.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                upc.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                upc.setQtyNonUnique(rs.getInt(5));
                objectList.add(upc);
            }
            return objectList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Lists a pack's contents in sequence order for a delivery note, with the product and its
     * registration unit described in the customer's language rather than the session language. No
     * active-date filter is applied, and size and finishing method carry ids only.
     */
    @Override
    public ArrayList getPackContentsForASCIIDeliveryNote(Transaction trans, long packID, long custLanguageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select pc.pack_id, pc.packcontents_id, pc.packsequence, pc.product_id, p.code, pc.sizedefinition_id, pc.finishingmethod_id, "
                    + "       pc.remark, pc.location, pc.amount, "
                    + "       p.registrationunit_id,  "
                    + getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") + ", "
                    + " " + getCFsDescriptionSubSelect("P.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT") + " "
                    + "from packcontents pc, product p "
                    + "where pc.product_id = p.product_id "
                    + "      and pc.pack_id = ? "
                    + "order by pc.packsequence";
            stmt = con.prepareStatement(sqlStatement);
            // Both language bindings come before packID because the two description sub-selects
            // sit in the select list, ahead of the where clause.
            stmt.setLong(1, custLanguageID);
            stmt.setLong(2, custLanguageID);
            stmt.setLong(3, packID);
            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents pc = new PackContents(rs.getLong(2));
                pc.setPack(new Product(rs.getLong(1)));
                pc.setPackSequence(rs.getShort(3));
                Product product = new Product(rs.getLong(4));
                product.setCode(rs.getString(5));
                SizeDefinition sd = new SizeDefinition(rs.getLong(6));
                pc.setSizeDefinition(sd);
                FinishingMethod fm = new FinishingMethod(rs.getLong(7));
                pc.setFinishingMethod(fm);
                pc.setRemark(rs.getString(8));
                pc.setLocation(rs.getString(9));
                pc.setAmount(rs.getInt(10));
                product.setRegistrationUnit(new RegistrationUnit(rs.getLong(11)));
                // Descriptions are attached under a Language built from the customer's language id
                // alone.
                product.addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(12)));
                product.getRegistrationUnit().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(13)));
                pc.setProduct(product);
                pc.setDbFlag('X');
                objectList.add(pc);
            }
            return objectList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Finds the contents of a pack that have no matching entry in the customer's product list. An
     * entry matches on product and finishing method and on either the same size or the star size,
     * so one star-size entry covers every size of that product and finishing method. Returns null,
     * not an empty list, when every content is covered or on error.
     */
    @Override
    public ArrayList getPackContentsWithNoPLPC(Transaction trans, long packID, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackContents pc = null;
        ArrayList noMatchingContent = null;
        try {
            String sqlStatement = "select pc.packcontents_id, pc.amount, pc.product_id, pc.sizedefinition_id, pc.finishingmethod_id, "
                    + "       p.code, " + getCFsDescriptionSubSelect("pc.product_id", "product") + ", s.code, f.code "
                    + "\tfrom packcontents pc, product p, sizedefinition s, finishingmethod f "
                    + "\twhere pc.pack_id = ? and "
                    + "\t\t\t\tpc.product_id = p.product_id and "
                    + "\t\t\t\tpc.sizedefinition_id = s.sizedefinition_id and "
                    + "\t\t\t\tpc.finishingmethod_id = f.finishingmethod_id and "
                    + "\t\t\t\tnot exists (select plpc.productlistpercustomer_id from productlistpercustomer plpc  "
                    + "\t\t\t\t\t\t\t\t\t\twhere plpc.customer_id = ? and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\tplpc.product_id = pc.product_id and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t(plpc.sizedefinition_id = pc.sizedefinition_id or plpc.sizedefinition_id = ?) and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\tplpc.finishingmethod_id = pc.finishingmethod_id) ";
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 is the product description sub-select's language, which comes before the
            // placeholders in the where clause.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, packID);
            stmt.setLong(3, customerID);
            // The star size id is fetched for each call, on the same transaction.
            stmt.setLong(4, pdSizeDefinition.getSizeStarID(trans));

            rs = stmt.executeQuery();
            while (rs.next()) {
                pc = new PackContents(rs.getLong(1));
                pc.setPack(new Product(packID));
                pc.setAmount(rs.getInt(2));
                pc.setProduct(new Product(rs.getLong(3)));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                pc.getProduct().setCode(rs.getString(6));
                pc.getProduct().addDescription(new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()),
                        rs.getString(7)));
                pc.getSizeDefinition().setCode(rs.getString(8));
                pc.getFinishingMethod().setCode(rs.getString(9));
                pc.setDbFlag('X');
                if (noMatchingContent == null) {
                    noMatchingContent = new ArrayList();
                }
                noMatchingContent.add(pc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noMatchingContent;
    }

    /**
     * Highest PACKSEQUENCE among the pack's contents with this product, size and finishing method,
     * without adding one. Returns 0 when there is none or when the query fails, since the catch is
     * empty.
     */
    @Override
    public int getMaxSequenceNumber(Transaction trans, long packID, long prodID, long sizeID, long finID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int seqNo = 0;
        try {
            String sqlStatement = "select max(PACKSEQUENCE) from PACKCONTENTS "
                    + "where pack_id = ? and product_id = ? and "
                    + "\tfinishingmethod_id = ? and sizedefinition_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packID);
            stmt.setLong(2, prodID);
            // The SQL names finishingmethod before sizedefinition, and the bind order follows the
            // SQL, not the parameter list.
            stmt.setLong(3, finID);
            stmt.setLong(4, sizeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                seqNo = rs.getInt(1);
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            }
        } catch (Exception e) {
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        return seqNo;
    }

    /**
     * Works like loadAllPackContents but keeps only contents active on mReferenceDate, inclusive
     * at both ends (dateactive <= date <= dateinactive), and reads row and position right after
     * the sequence. It loads no alternatives and none of the product flags read there. Ordering
     * follows the same pack-type and PACKCONTENTSEQUENCE rules.
     */
    @Override
    public ArrayList<PackContents> loadAllActive(Transaction trans, long parentID, Date mReferenceDate, int packType) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        PackContents pc = null;
        ArrayList<PackContents> objectList = null;
        ArrayList<PackContents> objectList2 = null;

        try {
            int ssPackContentSequence = AppServer.getIntSettingValue("PACKCONTENTSEQUENCE") ;
            String sqlStatement = "select PACKCONTENTS_ID, PACK_ID, PACKSEQUENCE, ROWNUMBER, POSITIONNUMBER, AMOUNT, PC.REMARK, "
                    + " LOCATION, PC.SYSTEMUSER_ID, PC.TIMESTAMP, PC.PRODUCT_ID, PRODUCT.CODE,  "
                    + getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") + ", "
                    + " PC.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, "
                    + " " + getCFsDescriptionSubSelect("PC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
                    + " PC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, "
                    + " " + getCFsDescriptionSubSelect("PC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", FINISHINGMETHOD.COLOR, "
                    + " UNIQUELYCODED, DATEACTIVE, DATEINACTIVE "
                    + " from PACKCONTENTS PC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD "
                    + " where PACK_ID = ? and PC.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + " and SIZEDEFINITION.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID "
                    + " and FINISHINGMETHOD.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID "
                    + " and DATEACTIVE <= ? and DATEINACTIVE >= ? ";
            if (packType == 1) {
                sqlStatement = sqlStatement + "order by PACKSEQUENCE asc";
            } else if (packType == 2) {
                if ( ssPackContentSequence == 0)
                  sqlStatement = sqlStatement + "order by PACKSEQUENCE ";    //la fel ca pack tip normal
                else   
                  sqlStatement = sqlStatement + "order by PC.ROWNUMBER, PC.POSITIONNUMBER asc";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, parentID);
            // Both date placeholders receive the same reference date; the three language
            // placeholders come first, as in loadAllPackContents.
            stmt.setDate(5, mReferenceDate);
            stmt.setDate(6, mReferenceDate);

            rs = stmt.executeQuery();
            objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                pc = new PackContents(rs.getLong(index++));
                pc.setPack(new Product(rs.getLong(index++)));
                pc.setPackSequence(rs.getShort(index++));
                pc.setRowNumber(rs.getInt(index++));
                pc.setPositionNumber(rs.getInt(index++));
                pc.setAmount(rs.getInt(index++));
                pc.setRemark(rs.getString(index++));
                pc.setLocation(rs.getString(index++));
                pc.setSystemUserID(rs.getLong(index++));
                pc.setTimestamp(rs.getTimestamp(index++));
                Product product = new Product(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                product.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                pc.setProduct(product);
                SizeDefinition sd = new SizeDefinition(rs.getLong(index++));
                sd.setCode(rs.getString(index++));
                sd.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                pc.setSizeDefinition(sd);
                FinishingMethod fm = new FinishingMethod(rs.getLong(index++));
                fm.setCode(rs.getString(index++));
                fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                fm.setColor(rs.getString(index++));
                pc.setFinishingMethod(fm);
                pc.setUniquelyCoded("Y".equals(rs.getString(index++)));
                pc.setDateActive(rs.getDate(index++));
                pc.setDateInactive(rs.getDate(index++));
                pc.setDbFlag('X');
                objectList.add(pc);
            }
            // The list stays empty when no content is active on the date; otherwise the main
            // result set is closed before the per-content weight queries run.
            objectList2 = new ArrayList();
            if (objectList.size() > 0) {
                DbUtils.close(rs, stmt);
                Iterator iter = objectList.iterator();
                while (iter.hasNext()) {
                    pc = (PackContents) iter.next();
                    pc.setMTheoreticalWeight(getMTheoreticalWeightForPack(trans, pc.getID(), pc.getProduct().getID(), pc.getSizeDefinition().getID(), mReferenceDate));
                    objectList2.add(pc);
                }
            }
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return objectList2;
    }

    /**
     * Keeps the sequence, row and position order, with no merging of rows.
     */
    @Override
    public ArrayList getCollectionForAssembleOrPack(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getCollectionForAssembleOrPack(trans, sc, false);
    }  

    /**
     * Returns the contents of a pack that are active now, each with the quantity already assembled
     * for one unique item. productID and uniqueItemID are taken out of sc and removed from it, so
     * the caller's criteria object is changed; a condition that is absent leaves its value at -1.
     */
    @Override
    public ArrayList getCollectionForAssembleOrPack(Transaction trans, SelectionCriteria sc, boolean sortPackContent) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackContents pc = null;
        long productID = -1, uniqueItemID = -1;
        SelectionCriteria.ConditionObject co = null;
        if (sc != null) {
            co = sc.getConditionForField("productID");
        }
        if (co != null) {
            // co.value must be a Long; any other type throws ClassCastException before the try
            // block is entered.
            productID = ((Long) co.value).longValue();
            sc.removeCondition(co);
        }

        if (sc != null) {
            co = sc.getConditionForField("uniqueItemID");
        }
        if (co != null) {
            uniqueItemID = ((Long) co.value).longValue();
            sc.removeCondition(co);
        }
        try {
            // QUANTITYASSEMBLED: for a uniquely coded content, counts unique items linked through
            // UNIQUEORPACKUNIQUECONTENTS to this unique item's OR pack content with the same
            // sequence, product, size and finishing method; otherwise sums the recorded non-unique
            // quantities for the same match. NVL turns 'nothing recorded' into 0. Active dates are
            // compared with the database's SYSDATE, not with a parameter.
            String sqlStatement = "SELECT PC.PACKCONTENTS_ID, "
                    + "\t\t\t\tPC.PACKSEQUENCE,"
                    + "       PC.PRODUCT_ID, PC.PACK_ID, "
                    + "       PR.CODE,"
                    + getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") + " PRDESC, "
                    + "       PC.SIZEDEFINITION_ID,"
                    + "       SD.CODE,"
                    + getCFsDescriptionSubSelect("PC.SIZEDEFINITION_ID", "SIZEDEFINITION") + " SIZEDESC, "
                    + "       PC.AMOUNT,"
                    + "       PC.REMARK,"
                    + "       NVL( CASE"
                    + "             WHEN PC.UNIQUELYCODED = 'Y' THEN"
                    + "              (SELECT COUNT(UPUC.UNIQUEITEM_ID)"
                    + "                 FROM UNIQUEORPACKCONTENTS UPC, UNIQUEORPACKUNIQUECONTENTS UPUC"
                    + "                WHERE UPUC.UNIQUEORPACKCONTENTS_ID = UPC.UNIQUEORPACKCONTENTS_ID"
                    + "                  AND UPC.UNIQUEITEM_ID = ?"
                    + "                  AND UPC.PACKSEQUENCE = PC.PACKSEQUENCE"
                    + "                  AND UPC.PRODUCT_ID = PC.PRODUCT_ID"
                    + "                  AND UPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID"
                    + "                  AND UPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID)"
                    + "             ELSE"
                    + "              (SELECT SUM(UPC.QTYNONUNIQUE)"
                    + "                 FROM UNIQUEORPACKCONTENTS UPC"
                    + "                WHERE UPC.UNIQUEITEM_ID = ?"
                    + "                  AND UPC.PACKSEQUENCE = PC.PACKSEQUENCE"
                    + "                  AND UPC.PRODUCT_ID = PC.PRODUCT_ID"
                    + "                  AND UPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID"
                    + "                  AND UPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID)"
                    + "           "
                    + "           END,"
                    + "           0) QUANTITYASSEMBLED,"
                    + "\t\t\t\t\tPC.UNIQUELYCODED, "
                    + "         PC.FINISHINGMETHOD_ID, "
                    + "\t\t\t\t\tPR.LOTNUMBERREQUIRED,"
                    + "\t\t\t\t\tPR.PACKTYPE, PR.ACTIVE, FM.CODE, "
                    + getCFsDescriptionSubSelect("PC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " FMDESC "
                    + "\t\t\t\t\t, PC.ALLOWPACKCONTENTS, PC.ROWNUMBER, PC.POSITIONNUMBER "
                    + "  FROM PACKCONTENTS PC, PRODUCT PR, SIZEDEFINITION SD, FINISHINGMETHOD FM"
                    + " WHERE PC.PRODUCT_ID = PR.PRODUCT_ID "
                    + "   AND PC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID"
                    + "   AND PC.PACK_ID = ?"
                    + "   AND PC.DATEACTIVE <= SYSDATE"
                    + "   AND PC.DATEINACTIVE > SYSDATE "
                    + "   AND FM.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID "
                    + (!sortPackContent ? " ORDER BY PC.PACKSEQUENCE, PC.ROWNUMBER, PC.POSITIONNUMBER" : " ORDER BY PRDESC DESC, SIZEDESC DESC, FMDESC DESC");

            stmt = con.prepareStatement(sqlStatement);
            // The binding order follows the statement text: product and size description
            // languages, then the two unique item placeholders in the CASE, then the finishing
            // method description language, then the pack id.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, uniqueItemID);
            stmt.setLong(4, uniqueItemID);
            stmt.setLong(5, getSession().getCurrentLanguage().getID());
            stmt.setLong(6, productID);

            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            int idx = 1;
            String prevProduct = "";
            String prevSize = "";
            String prevFin = "";
            PackContents prevPC = null;
            short rowNumber = 1;
            while (rs.next()) {
                idx = 1;
                pc = new PackContents(rs.getLong(idx++));
                pc.setPackSequence(rs.getShort(idx++));
                pc.setProduct(new Product(rs.getLong(idx++)));
                pc.setPack(new Product(rs.getLong(idx++)));
                pc.getProduct().setCode(rs.getString(idx++));
                // The single-language description column is skipped; descriptions are loaded
                // through the helper on the same connection instead.
                idx++; //descPro
                pc.getProduct().setAllDescriptions(pdDescriptionObjectProduct.loadDescriptions(con, pc.getProduct().getID()));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pc.getSizeDefinition().setCode(rs.getString(idx++));
                idx++; //descSize
                pc.getSizeDefinition().setAllDescriptions(pdDescriptionObjectSize.loadDescriptions(con, pc.getSizeDefinition().getID()));
                pc.setAmount(rs.getInt(idx++));
                pc.setRemark(rs.getString(idx++));
                pc.setQtyAssembled(rs.getInt(idx++));
                pc.setUniquelyCoded("Y".equals(rs.getString(idx++)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pc.getProduct().setLotNumberRequired("Y".equals(rs.getString(idx++)));
                pc.getProduct().setPackType(rs.getInt(idx++));
                pc.getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                pc.getFinishingMethod().setCode(rs.getString(idx++));
                pc.getFinishingMethod().setAllDescriptions(pdDescriptionObjectFm.loadDescriptions(con, pc.getFinishingMethod().getID()));
                idx++; //descFm
                pc.setAllowPackContents(rs.getByte(idx++));
                pc.setRowNumber(rs.getInt(idx++));
                pc.setPositionNumber(rs.getInt(idx++));
                // With sortPackContent, rows come ordered by descriptions, and a row whose
                // product, size and finishing method codes equal the previous row's is folded into
                // the last kept entry, adding its amount and assembled quantity. For example,
                // A/M/F amount 2, A/M/F amount 1 and B/M/F amount 4 give A with amount 3 and
                // sequence number 1, and B with amount 4 and sequence number 2. Only adjacent rows
                // are compared, so the ORDER BY is what brings equal rows together.
                if (sortPackContent) {
                    if (prevProduct.equals(pc.getProduct().getCode())
                            && prevSize.equals(pc.getSizeDefinition().getCode())
                            && prevFin.equals(pc.getFinishingMethod().getCode())) {
                        prevPC = (PackContents) (objectList.get(objectList.size() - 1));
                        prevPC.setAmount(prevPC.getAmount() + pc.getAmount());
                        prevPC.setQtyAssembled(prevPC.getQtyAssembled() + pc.getQtyAssembled());
                    } else {
                        pc.setSequenceNumber(rowNumber);
                        rowNumber++;
                        objectList.add(pc);
                    }
                    prevProduct = pc.getProduct().getCode();
                    prevSize = pc.getSizeDefinition().getCode();
                    prevFin = pc.getFinishingMethod().getCode();
                } else {
                    objectList.add(pc);
                }
            }
            return objectList;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Produces one entry per product for a pack and a unique item, using the packed quantities
     * when they exist. The left joins go from the unique pack item to its OR pack contents and
     * their unique contents; the COALESCE conditions tie each OR pack content to the pack content
     * with the same sequence, row and position, reading NULL as 1 on both sides. Only the product
     * and the pack are set on each entry.
     */
    @Override
    public ArrayList<PackContents> getCollectionForAssembleOrPackGroupByProduct(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackContents pc = null;
        long productID = -1, uniqueItemID = -1;
        SelectionCriteria.ConditionObject co = null;
        // As in getCollectionForAssembleOrPack, both conditions are removed from sc, and an absent
        // one stays -1.
        if (sc != null) {
            co = sc.getConditionForField("productID");
        }
        if (co != null) {
            productID = ((Long) co.value).longValue();
            sc.removeCondition(co);
        }

        if (sc != null) {
            co = sc.getConditionForField("uniqueItemID");
        }
        if (co != null) {
            uniqueItemID = ((Long) co.value).longValue();
            sc.removeCondition(co);
        }
        try {
            // AMOUNT takes the first non-zero source: the count of unique items, else the summed
            // non-unique quantity, else the summed pack amount. With a count of 0 and a quantity
            // sum of NULL or 0, the summed PC.AMOUNT (say 5) is used; a count of 3 gives 3
            // whatever the other sums are.
            String sqlStatement = "select PR.PRODUCT_ID,\n"
                    + "       PC.PACK_ID,\n"
                    + "       PR.CODE,\n"
                    + "       (select DESCRIPTION\n"
                    + "          from PRODUCT_DESC\n"
                    + "         where PRODUCT_DESC.PRODUCT_ID = PR.PRODUCT_ID\n"
                    + "           and LANGUAGE_ID = ?) PRDESC,\n"
                    + "       NVL(NULLIF(NVL(NULLIF(count(UIP.PRODUCT_ID), 0), sum(UOPC.QTYNONUNIQUE)), 0), sum(PC.AMOUNT)) AMOUNT,\n"
                    + "       PR.LOTNUMBERREQUIRED,\n"
                    + "       PR.PACKTYPE,\n"
                    + "       PR.ACTIVE\n"
                    + "  from PACKCONTENTS PC, PRODUCT PR, UNIQUEITEM UIPACK\n"
                    + "   left outer join UNIQUEORPACK UOP on UIPACK.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID\n"
                    + "  left outer join UNIQUEORPACKCONTENTS UOPC on UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID\n"
                    + "  left outer join UNIQUEORPACKUNIQUECONTENTS UOPUC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID\n"
                    + "  left outer join UNIQUEITEM UIP on UOPUC.UNIQUEITEM_ID = UIP.UNIQUEITEM_ID\n"
                    + "  where PC.PACK_ID = UIPACK.PRODUCT_ID\n"
                    + "  and COALESCE(UIP.PRODUCT_ID, UOPC.PRODUCT_ID, PC.PRODUCT_ID) = PR.PRODUCT_ID\n"
                    + "  and COALESCE(UOPC.PACKSEQUENCE, PC.PACKSEQUENCE, 1) = NVL(PC.PACKSEQUENCE, 1)\n"
                    + "   and COALESCE(UOPC.ROWNUMBER, PC.ROWNUMBER, 1) = NVL(PC.ROWNUMBER, 1)\n"
                    + "   and COALESCE(UOPC.POSITIONNUMBER, PC.POSITIONNUMBER, 1) = NVL(PC.POSITIONNUMBER, 1)\n"
                    + "  and PC.PACK_ID = ?\n"
                    + "  and PC.DATEACTIVE <= sysdate\n"
                    + "  and PC.DATEINACTIVE > sysdate\n"
                    + "  and UIPACK.UNIQUEITEM_ID = ?\n"
                    + " group by PR.PRODUCT_ID,\n"
                    + "          PC.PACK_ID,\n"
                    + "          PR.CODE,\n"
                    + "          PR.LOTNUMBERREQUIRED,\n"
                    + "          PR.PACKTYPE,\n"
                    + "          PR.ACTIVE\n"
                    + " order by PRDESC desc \n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The inline description sub-select's language is the first placeholder, followed by
            // the pack id and the unique item id.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, productID);
            stmt.setLong(index++, uniqueItemID);

            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            int idx = 1;
            // Entries are numbered 1, 2, ... in the PRDESC descending order of the result, and
            // this number is stored as the pack sequence; it is not read from PACKSEQUENCE, and
            // the entries have no content id.
            short nr = 1;
            while (rs.next()) {
                idx = 1;
                pc = new PackContents();
                pc.setPackSequence(nr);
                nr++;
                pc.setProduct(new Product(rs.getLong(idx++)));
                pc.setPack(new Product(rs.getLong(idx++)));
                pc.getProduct().setCode(rs.getString(idx++));
                pc.getProduct().setAllDescriptions(pdDescriptionObjectProduct.loadDescriptions(con, pc.getProduct().getID()));
                idx++; //descPro
                pc.setAmount(rs.getInt(idx++));
                pc.getProduct().setLotNumberRequired("Y".equals(rs.getString(idx++)));
                pc.getProduct().setPackType(rs.getInt(idx++));
                pc.getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                objectList.add(pc);
            }
            return objectList;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Finds the contents of the pack product of the unique item whose PRIMARYID equals the given
     * string, keeping only contents that are not uniquely coded and whose product does not require
     * a lot number. No active-date filter is applied. Returns null after an error.
     */
    @Override
    public ArrayList getCollectionForQuickLoad(Transaction trans, String firstUniqueItemID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "SELECT PC.PACKCONTENTS_ID,"
                    + "        PC.PACKSEQUENCE,"
                    + "       PC.PRODUCT_ID,"
                    + "       PC.SIZEDEFINITION_ID,"
                    + "       PC.FINISHINGMETHOD_ID,"
                    + "       PC.AMOUNT,"
                    + "\t\t\t\tPC.ALLOWPACKCONTENTS"
                    + "  FROM PACKCONTENTS PC, PRODUCT PR, UNIQUEITEM UI"
                    + "   WHERE PR.PRODUCT_ID = PC.PRODUCT_ID"
                    + "   AND PC.PACK_ID = UI.PRODUCT_ID"
                    + "   AND PC.UNIQUELYCODED = 'N'"
                    + "   AND PR.LOTNUMBERREQUIRED = 'N' "
                    + "   AND UI.PRIMARYID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, firstUniqueItemID);
            rs = stmt.executeQuery();
            ArrayList objectList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                PackContents pc = new PackContents(rs.getLong(idx++));
                pc.setPackSequence(rs.getShort(idx++));
                pc.setProduct(new Product(rs.getLong(idx++)));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pc.setAmount(rs.getInt(idx++));
                pc.setAllowPackContents(rs.getByte(idx++));
                objectList.add(pc);
            }
            return objectList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * True when the pack contains at least one product that is itself a pack, that is, a product
     * appearing as PACK_ID in some content row; dates are ignored. Errors are reported and yield
     * false.
     */
    @Override
    public boolean isParentPack(Transaction trans, long productID, long packID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "SELECT P.PACK_ID FROM PACKCONTENTS P WHERE "
                    + "P.PRODUCT_ID IN (SELECT P1.PACK_ID FROM PACKCONTENTS P1 ) AND P.PACK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Lists the pack's currently active, uniquely coded contents whose product, size and finishing
     * method equal those of the scanned unique item, in sequence order. The SQL contains line
     * comments, each ended by the newline in the string, so the following condition is still
     * parsed. Returns null when nothing matches or on error.
     */
    @Override
    public ArrayList getPackContentsForScanUniqueItemInGivenPack(Transaction trans,
            long packID, long uniqueItemID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackContents pc = null;
        ArrayList ar = null;
        try {
            String sqlStatement = "SELECT PC.PACKCONTENTS_ID, PC.PACKSEQUENCE, PC.AMOUNT, PC.Product_Id, PC.SIZEDEFINITION_ID, PC.Finishingmethod_Id, PC.Remark, PC.ALLOWPACKCONTENTS  \n"
                    + "  FROM PACKCONTENTS PC, UNIQUEITEM UI\n"
                    + " WHERE PC.PACK_ID = ?  -- pack.getProductID()\n"
                    + "   AND PC.DATEACTIVE <= SYSDATE\n"
                    + "   AND PC.DATEINACTIVE > SYSDATE\n"
                    + "   AND PC.UNIQUELYCODED = 'Y'\n"
                    + "      \n"
                    + "      -- unique item-ul scanat\n"
                    + "   AND PC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\n"
                    + "   AND PC.Product_Id = UI.Product_Id\n"
                    + "   AND PC.Finishingmethod_Id = UI.Finishingmethod_Id\n"
                    + "   AND UI.UNIQUEITEM_ID = ? --uniqueItem-ul scanat\n"
                    + " order by pc.packsequence asc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packID);
            stmt.setLong(2, uniqueItemID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (ar == null) {
                    ar = new ArrayList();
                }
                pc = new PackContents(rs.getLong(1));
                pc.setPackSequence(rs.getShort(2));
                pc.setAmount(rs.getInt(3));
                pc.setProduct(new Product(rs.getLong(4)));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
                pc.setRemark(rs.getString(7));
                pc.setAllowPackContents(rs.getByte(8));
                ar.add(pc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ar;
    }

    /**
     * Counts the contents whose flag is not Y; a count of zero gives true, so an empty pack also
     * counts as holding only uniquely coded items. Rows with a NULL flag are not counted, because
     * NULL <> 'Y' is never true in SQL. Errors yield false.
     */
    @Override
    public boolean packHasOnlyUniquelyCodedItems(Transaction trans, long productPackID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "SELECT count(PC.PACKCONTENTS_ID)\n"
                    + "    FROM PACKCONTENTS PC\n"
                    + "     WHERE PC.PACK_ID = ? \n"
                    + "       and PC.Uniquelycoded <> 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productPackID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int noOfNotUniquelyCoded = rs.getInt(1);
                if (noOfNotUniquelyCoded == 0) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Deletes every content of the pack in one statement, whatever its dates; this delete does
     * nothing with the alternatives handled through pdPackContentsAlternative. Failures are
     * reported, not thrown.
     */
    @Override
    public void removeAllContents(Transaction trans, long parentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "DELETE FROM PACKCONTENTS PC "
                    + " WHERE PC.PACK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the theoretical weight for a content's product and size. A product whose PACK flag
     * is not Y, or that has no row, uses its productsize weight directly, for example 1.5. For a
     * pack, the ERPPRODUCTINTEGRATION setting decides how the weight is found. A missing weight
     * row leaves 0.
     */
    @Override
    public double getMTheoreticalWeightForPack(Transaction trans, long packID, long prodID, long sizeID, Date mReferenceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double mTheoreticalWeight = 0;
        boolean isPack;
        try {
            String sqlStatement = "select p.pack from product p where p.product_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, prodID);
            rs = stmt.executeQuery();
            isPack = false;
            if (rs.next()) {
                isPack = "Y".equals(rs.getString(1));
            }
            // The first statement is closed before its variables are reused for the next query.
            rs.close();
            stmt.close();
            if (!isPack) {
                sqlStatement = "select ps.theoreticalweight\n"
                        + "  from productsize ps\n"
                        + " where ps.product_id = ?\n"
                        + "   and ps.sizedefinition_id = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, prodID);
                stmt.setLong(2, sizeID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    mTheoreticalWeight = rs.getDouble(1);
                }
                rs.close();
                stmt.close();
            } else {
                int ssERPProductIntegration = AppServer.getIntSettingValue("ERPPRODUCTINTEGRATION");
                if (ssERPProductIntegration == 0) {
                    // Sums, over packID's contents active on the reference date (both ends
                    // inclusive), each amount times the productsize weight of prodID and sizeID:
                    // amounts 2 and 3 with a weight of 1.5 give 7.5.
                    sqlStatement = "select sum(pc2.amount * (select ps.theoreticalweight\n"
                            + "                           from productsize ps\n"
                            + "                          where ps.product_id = ?\n"
                            + "                            and ps.sizedefinition_id = ?))\n"
                            + "  from packcontents pc2\n"
                            + " where pc2.pack_id = ?\n"
                            + "   and pc2.dateactive <= ?\n"
                            + "   and pc2.dateinactive >= ?";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, prodID);
                    stmt.setLong(2, sizeID);
                    stmt.setLong(3, packID);
                    stmt.setDate(4, mReferenceDate);
                    stmt.setDate(5, mReferenceDate);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        mTheoreticalWeight = rs.getDouble(1);
                    }
                    rs.close();
                    stmt.close();
                } else {
                    // with ERP product integration the total pack weight stored on the product is used
                    sqlStatement = "select nvl(pr.totalpackweight, 0) from product pr where pr.product_id = ?\n";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, prodID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        mTheoreticalWeight = rs.getDouble(1);
                    }
                    rs.close();
                    stmt.close();
                }
            }
        } catch (SQLException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        return mTheoreticalWeight;
    }

    /**
     * True when the unique item's product, size and finishing method all equal those of the given
     * content row; a difference in any one of them, or an error, gives false.
     */
    @Override
    public boolean isFMDefinedInPackContents(Transaction trans, long packContentsID, long uiID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement
                    = "SELECT 1\n"
                    + "  FROM UNIQUEITEM UI, PACKCONTENTS PC\n"
                    + " WHERE UI.PRODUCT_ID = PC.PRODUCT_ID\n"
                    + "   AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID\n"
                    + "   AND UI.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID\n"
                    + "   AND PC.PACKCONTENTS_ID = ?\n"
                    + "   AND UI.UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packContentsID);
            stmt.setLong(2, uiID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Like getCollectionForAssembleOrPack, but product, size and finishing method come from the
     * packed unique item or OR pack content where one exists (COALESCE) and fall back to the pack
     * content, so each entry shows what was actually packed. Rows are grouped per content and OR
     * pack content quantity. AMOUNT takes the unique item count, else that quantity, else
     * PC.AMOUNT, treating 0 as missing at each step.
     */
    @Override
    public ArrayList<PackContents> getPackContentForLabelPrinting(Transaction trans, SelectionCriteria sc, boolean sortPackContent) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackContents pc = null;
        long productID = -1, uniqueItemID = -1;
        SelectionCriteria.ConditionObject co = null;
        // Both conditions are removed from the caller's sc, and an absent one stays -1.
        if (sc != null) {
            co = sc.getConditionForField("productID");
        }
        if (co != null) {
            productID = ((Long) co.value).longValue();
            sc.removeCondition(co);
        }

        if (sc != null) {
            co = sc.getConditionForField("uniqueItemID");
        }
        if (co != null) {
            uniqueItemID = ((Long) co.value).longValue();
            sc.removeCondition(co);
        }
        try {
            String sqlStatement = "select PC.PACKCONTENTS_ID,\t"
                    + "PC.PACKSEQUENCE, PR.PRODUCT_ID,  PC.PACK_ID, PR.CODE,"
                    + getCFsDescriptionSubSelect("PR.PRODUCT_ID", "PRODUCT") + " PRDESC, "
                    + " SD.SIZEDEFINITION_ID,"
                    + " SD.CODE,"
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + " SIZEDESC, "
                    + " NVL(NULLIF(NVL(NULLIF(count(UIP.PRODUCT_ID), 0), UOPC.QTYNONUNIQUE), 0),PC.AMOUNT) AMOUNT,"
                    + " PC.REMARK,"
                    + " PC.UNIQUELYCODED,"
                    + " FM.FINISHINGMETHOD_ID, "
                    + "\tFM.CODE,"
                    + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " FMDESC, "
                    + "\tPR.LOTNUMBERREQUIRED, "
                    + "\tPC.ALLOWPACKCONTENTS, "
                    + " PC.ROWNUMBER,"
                    + " PC.POSITIONNUMBER "
                    + " from PACKCONTENTS PC, UNIQUEITEM UIPACK "
                    + " left outer join UNIQUEORPACK UOP on UIPACK.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
                    + " left outer join UNIQUEORPACKCONTENTS UOPC on UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID "
                    + " left outer join UNIQUEORPACKUNIQUECONTENTS UOPUC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID "
                    + " left outer join UNIQUEITEM UIP on UOPUC.UNIQUEITEM_ID = UIP.UNIQUEITEM_ID, "
                    + " PRODUCT PR, SIZEDEFINITION SD, FINISHINGMETHOD FM "
                    + "where PC.PACK_ID = UIPACK.PRODUCT_ID "
                    + " and COALESCE(UIP.PRODUCT_ID, UOPC.PRODUCT_ID, PC.PRODUCT_ID) = PR.PRODUCT_ID "
                    + " and COALESCE(UIP.SIZEDEFINITION_ID,UOPC.SIZEDEFINITION_ID,PC.SIZEDEFINITION_ID) = SD.SIZEDEFINITION_ID "
                    + " and COALESCE(UIP.FINISHINGMETHOD_ID,UOPC.FINISHINGMETHOD_ID,PC.FINISHINGMETHOD_ID) = FM.FINISHINGMETHOD_ID "
                    + " and PC.PACK_ID   = ? "
                    + " and PC.DATEACTIVE <= sysdate"
                    + " and PC.DATEINACTIVE > sysdate "
                    + " and UIPACK.UNIQUEITEM_ID = ? "
                    + " and COALESCE(UOPC.PACKSEQUENCE, PC.PACKSEQUENCE, 1) = NVL(PC.PACKSEQUENCE, 1) "
                    + " and COALESCE(UOPC.ROWNUMBER, PC.ROWNUMBER, 1) = NVL(PC.ROWNUMBER, 1) "
                    + " and COALESCE(UOPC.POSITIONNUMBER, PC.POSITIONNUMBER, 1) = NVL(PC.POSITIONNUMBER, 1)"
                    + "group by PC.PACKCONTENTS_ID,PC.PACKSEQUENCE,PR.PRODUCT_ID, PC.PACK_ID, PR.CODE, SD.SIZEDEFINITION_ID, SD.CODE,PC.REMARK, PC.UNIQUELYCODED, "
                    + " FM.FINISHINGMETHOD_ID, PR.ACTIVE, PC.AMOUNT, PR.LOTNUMBERREQUIRED, FM.CODE, PC.ALLOWPACKCONTENTS, PC.ROWNUMBER, PC.POSITIONNUMBER, UOPC.QTYNONUNIQUE "
                    + (!sortPackContent ? " ORDER BY PC.PACKSEQUENCE, PC.ROWNUMBER, PC.POSITIONNUMBER" :
                     " ORDER BY PRDESC DESC, SIZEDESC DESC, FMDESC DESC");
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // Three description languages (product, size and finishing method, in select order)
            // precede the pack id and the unique item id.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, productID);
            stmt.setLong(index++, uniqueItemID); 
            
            rs = stmt.executeQuery();
            ArrayList<PackContents> objectList = new ArrayList(rs.getFetchSize());
            int idx = 1;
            String prevProduct = "";
            String prevSize = "";
            String prevFin = "";
            PackContents prevPC = null;
            short rowNumber = 1;
            while (rs.next()) {
                idx = 1;
                pc = new PackContents(rs.getLong(idx++));
                pc.setPackSequence(rs.getShort(idx++));
                pc.setProduct(new Product(rs.getLong(idx++)));
                pc.setPack(new Product(rs.getLong(idx++)));
                pc.getProduct().setCode(rs.getString(idx++));
                idx++; //descPro
                pc.getProduct().setAllDescriptions(pdDescriptionObjectProduct.loadDescriptions(con, pc.getProduct().getID()));
                pc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pc.getSizeDefinition().setCode(rs.getString(idx++));
                idx++; //descSize
                pc.getSizeDefinition().setAllDescriptions(pdDescriptionObjectSize.loadDescriptions(con, pc.getSizeDefinition().getID()));
                pc.setAmount(rs.getInt(idx++));
                pc.setRemark(rs.getString(idx++));
                pc.setUniquelyCoded("Y".equals(rs.getString(idx++)));
                pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pc.getFinishingMethod().setCode(rs.getString(idx++));
                idx++; //descFm
                pc.getFinishingMethod().setAllDescriptions(pdDescriptionObjectFm.loadDescriptions(con, pc.getFinishingMethod().getID()));
                pc.getProduct().setLotNumberRequired("Y".equals(rs.getString(idx++)));
                pc.setAllowPackContents(rs.getByte(idx++));
                pc.setRowNumber(rs.getInt(idx++));
                pc.setPositionNumber(rs.getInt(idx++));

                // Merging works as in getCollectionForAssembleOrPack, but only amounts are summed,
                // since no assembled quantity is read here.
                if (sortPackContent) {
                    if (prevProduct.equals(pc.getProduct().getCode())
                            && prevSize.equals(pc.getSizeDefinition().getCode())
                            && prevFin.equals(pc.getFinishingMethod().getCode())) {
                        prevPC = objectList.get(objectList.size() - 1);
                        prevPC.setAmount(prevPC.getAmount() + pc.getAmount());
                    } else {
                        pc.setSequenceNumber(rowNumber);
                        rowNumber++;
                        objectList.add(pc);
                    }
                    prevProduct = pc.getProduct().getCode();
                    prevSize = pc.getSizeDefinition().getCode();
                    prevFin = pc.getFinishingMethod().getCode();
                } else {
                    objectList.add(pc);
                }
            }
            return objectList;
        } catch (SQLException e) { 
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null; 
    }
}
