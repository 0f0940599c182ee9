package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * The columns that the lines of the soil counts and of the soil tickets share (SoilLine), in the
 * order of both tables' CREATE, STORE and LOAD.
 */
final class SoilLinePDHelper {

    private SoilLinePDHelper() {
    }

    /** Binds the shared columns from idx on; returns the next index. */
    static int bindSoilLine(PreparedStatement stmt, SoilLine obj, int idx) throws SQLException {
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
        stmt.setString(idx++, obj.isUnrelatedLoan() ? "Y" : "N");
        return idx;
    }

    /** Reads the shared columns from idx on; returns the next index. */
    static int readSoilLine(ResultSet rs, SoilLine obj, int idx) throws SQLException {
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
}
