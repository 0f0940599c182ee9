/*
 * Maps emblem template lines to and from EMBLEMTEMPLATELINE. Each line links a template, a product
 * and a size definition, and carries three lettering lines, an emblem type, a lettering flag, a
 * quantity per garment and a placement. create binds thirteen parameters with the new ID first.
 * store binds the same twelve data columns and then the ID for the where clause, both in the
 * column order of their SQL texts. loadInfo reads them back in select order, turning NULL or 0
 * keys into absent references and the "Y"/"N" flag into a boolean.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of emblem template line (table EMBLEMTEMPLATELINE).
 */
@Repository
public final class PDEmblemTemplateLine extends PersistenceDelegate<EmblemTemplateLine> implements IPDEmblemTemplateLine {

	public PDEmblemTemplateLine() {
		CREATE = "insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, PRODUCT_ID, SIZEDEFINITION_ID, EMBLEMTYPE, EMBROIDERYLETTERING, QTYPERGARMENT, PLACEMENT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update EMBLEMTEMPLATELINE set EMBLEMTEMPLATE_ID = ?, EMBROIDERYLETTERINGLINE1 = ?, EMBROIDERYLETTERINGLINE2 = ?, EMBROIDERYLETTERINGLINE3 = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, EMBLEMTYPE = ?, EMBROIDERYLETTERING = ?, QTYPERGARMENT = ?, PLACEMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATELINE_ID = ?";
		LOAD = "select EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, PRODUCT_ID, SIZEDEFINITION_ID, EMBLEMTYPE, EMBROIDERYLETTERING, QTYPERGARMENT, PLACEMENT, SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATELINE where EMBLEMTEMPLATELINE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATELINE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, EmblemTemplateLine obj, long sysUserID) throws Exception {
		// The new ID is drawn before binding because it is parameter 1 and the returned value.
		long id = getTableNextID(conn, "EMBLEMTEMPLATELINE");
		int col = 1;
		stmt.setLong(col++, id);
		// Each optional reference here and below is written as SQL NULL when absent instead of
		// being dereferenced.
		if (obj.getEmblemTemplate() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplate().getID());
		}
		stmt.setString(col++, obj.getEmbroideryLetteringLine1());
		stmt.setString(col++, obj.getEmbroideryLetteringLine2());
		stmt.setString(col++, obj.getEmbroideryLetteringLine3());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		// Emblem type and quantity are plain ints, so they are never written as NULL.
		stmt.setInt(col++, obj.getEmblemType());
		// The lettering flag is stored as "Y" or "N".
		stmt.setString(col++, obj.isEmbroideryLettering() ? "Y" : "N");
		stmt.setInt(col++, obj.getQtyPerGarment());
		stmt.setString(col++, obj.getPlacement());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, EmblemTemplateLine obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getEmblemTemplate() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplate().getID());
		}
		stmt.setString(col++, obj.getEmbroideryLetteringLine1());
		stmt.setString(col++, obj.getEmbroideryLetteringLine2());
		stmt.setString(col++, obj.getEmbroideryLetteringLine3());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setInt(col++, obj.getEmblemType());
		stmt.setString(col++, obj.isEmbroideryLettering() ? "Y" : "N");
		stmt.setInt(col++, obj.getQtyPerGarment());
		stmt.setString(col++, obj.getPlacement());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID is the thirteenth parameter, filling the where clause after the twelve set
		// columns.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no line has this ID, reported with the NO_DATA_FOUND vendor
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EmblemTemplateLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID already on the object.
			int col = 2;
			long emblemTemplateID = rs.getLong(col++);
			// NULL or 0 means no template; the product and size definition below follow the same
			// rule.
			obj.setEmblemTemplate((rs.wasNull() || emblemTemplateID == 0) ? null : new EmblemTemplate(emblemTemplateID));
			obj.setEmbroideryLetteringLine1(rs.getString(col++));
			obj.setEmbroideryLetteringLine2(rs.getString(col++));
			obj.setEmbroideryLetteringLine3(rs.getString(col++));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			// getInt returns 0 for SQL NULL, so a NULL emblem type or quantity reads back as 0.
			obj.setEmblemType(rs.getInt(col++));
			// Any value other than exactly "Y", including NULL, reads as false.
			obj.setEmbroideryLettering("Y".equals(rs.getString(col++)));
			obj.setQtyPerGarment(rs.getInt(col++));
			obj.setPlacement(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
