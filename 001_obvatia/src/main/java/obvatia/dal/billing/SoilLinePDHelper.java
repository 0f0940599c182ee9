/*
 * Binds and reads the columns that soil count lines and soil ticket lines share, so the
 * persistence delegates of both tables can place this shared block anywhere in their statements.
 * Each method starts at a given index and returns the next one, so the caller binds or reads its
 * own columns before and after the block. bindSoilLine and readSoilLine walk the same 19 columns
 * in the same order; a column added to one must be added to the other and to both tables'
 * statements. loadDisplayInfo adds the codes and descriptions that the lines' grid shows.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The columns that the lines of the soil counts and of the soil tickets share (SoilLine), in the
 * order of both tables' CREATE, STORE and LOAD.
 */
final class SoilLinePDHelper {

    /**
     * All members are static, so the class is never instantiated.
     */
    private SoilLinePDHelper() {
    }

    /** Binds the shared columns from idx on; returns the next index. */
    static int bindSoilLine(PreparedStatement stmt, SoilLine obj, int idx) throws SQLException {
        // The block has 19 columns: started at 2, the method returns 21.
        stmt.setInt(idx++, obj.getAbused());
        stmt.setInt(idx++, obj.getAbusedTyped());
        stmt.setInt(idx++, obj.getCleanReturn());
        stmt.setInt(idx++, obj.getCountAbused());
        stmt.setInt(idx++, obj.getCountCleanReturn());
        stmt.setInt(idx++, obj.getCountConverted());
        stmt.setInt(idx++, obj.getCountHeavySoil());
        stmt.setInt(idx++, obj.getCountKeyPad());
        stmt.setInt(idx++, obj.getCountLightFrame());
        stmt.setInt(idx++, obj.getCounted());
        stmt.setInt(idx++, obj.getCountedTyped());
        stmt.setInt(idx++, obj.getDelayedEvenExchange());
        // The three references are optional: a null object is stored as NULL, and readSoilLine
        // turns NULL back into null.
        if (obj.getFinishingMethod() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getFinishingMethod().getID());
        }
        stmt.setInt(idx++, obj.getHeavySoil());
        if (obj.getProduct() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProduct().getID());
        }
        stmt.setInt(idx++, obj.getRejectedTyped());
        stmt.setInt(idx++, obj.getShortageTyped());
        if (obj.getSizeDefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSizeDefinition().getID());
        }
        // The flag is stored as "Y"/"N"; readSoilLine reads anything but "Y" as false.
        stmt.setString(idx++, obj.isUnrelatedLoan() ? "Y" : "N");
        return idx;
    }

    /** Reads the shared columns from idx on; returns the next index. */
    static int readSoilLine(ResultSet rs, SoilLine obj, int idx) throws SQLException {
        // The columns are read in bindSoilLine's order, so started at the same index, both methods
        // return the same next index.
        obj.setAbused(rs.getInt(idx++));
        obj.setAbusedTyped(rs.getInt(idx++));
        obj.setCleanReturn(rs.getInt(idx++));
        obj.setCountAbused(rs.getInt(idx++));
        obj.setCountCleanReturn(rs.getInt(idx++));
        obj.setCountConverted(rs.getInt(idx++));
        obj.setCountHeavySoil(rs.getInt(idx++));
        obj.setCountKeyPad(rs.getInt(idx++));
        obj.setCountLightFrame(rs.getInt(idx++));
        obj.setCounted(rs.getInt(idx++));
        obj.setCountedTyped(rs.getInt(idx++));
        obj.setDelayedEvenExchange(rs.getInt(idx++));
        // getLong gives 0 for NULL, so the wasNull check right after decides whether a reference
        // object is made.
        long finishingMethodID = rs.getLong(idx++);
        obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
        obj.setHeavySoil(rs.getInt(idx++));
        long productID = rs.getLong(idx++);
        obj.setProduct(rs.wasNull() ? null : new Product(productID));
        obj.setRejectedTyped(rs.getInt(idx++));
        obj.setShortageTyped(rs.getInt(idx++));
        long sizeDefinitionID = rs.getLong(idx++);
        obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
        obj.setUnrelatedLoan("Y".equals(rs.getString(idx++)));
        return idx;
    }

    /**
     * What the lines' grid shows of the line: its product's group, code and description, its size
     * code and the description of its finishing method (in the language given).
     */
    static void loadDisplayInfo(Transaction trans, SoilLine line, String table, long languageID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The same statement serves both line tables: table names the table, its key column is
            // that name plus "_ID", and the line is aliased SCL. PRODUCT is an inner join, so a
            // line without a product returns no row and nothing is filled in; the other tables are
            // outer joins.
            stmt = trans.getConnection().prepareStatement("select PG.PRODUCTGROUP_ID, PG.CODE, P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
                    + ", SD.CODE, FM.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                    + " from " + table + " SCL join PRODUCT P on P.PRODUCT_ID = SCL.PRODUCT_ID left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID"
                    + " left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SCL.SIZEDEFINITION_ID"
                    + " left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = SCL.FINISHINGMETHOD_ID where SCL." + table + "_ID = ?");
            // The two description sub-selects come before the line id in the statement text, so
            // the language fills parameters 1 and 2 and the line id fills parameter 3.
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, line.getID());
            rs = stmt.executeQuery();
            // The line's product, and its size and finishing method when it has them, must already
            // be set, as readSoilLine sets them; only their display fields are added here.
            if (rs.next()) {
                // The product group is an outer join, so a null code means the product has no
                // group, and the product's group is then left unchanged.
                if (rs.getString(2) != null) {
                    obvatia.bl.product.ProductGroup group = new obvatia.bl.product.ProductGroup(rs.getLong(1));
                    group.setCode(rs.getString(2));
                    line.getProduct().setProductGroup(group);
                }
                line.getProduct().setCode(rs.getString(3));
                line.getProduct().setDescription(rs.getString(4));
                if (line.getSizeDefinition() != null) {
                    line.getSizeDefinition().setCode(rs.getString(5));
                }
                if (line.getFinishingMethod() != null) {
                    line.getFinishingMethod().setCode(rs.getString(6));
                    line.getFinishingMethod().setDescription(rs.getString(7));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
