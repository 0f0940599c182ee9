package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order line emblem (table WORKORDERLINEEMBLEM).
 */
@Repository
public final class PDWorkOrderLineEmblem extends PersistenceDelegate<WorkOrderLineEmblem> implements IPDWorkOrderLineEmblem {

	public PDWorkOrderLineEmblem() {
		CREATE = "insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, PRODUCT_ID, QTYISSUED, QTYREQUESTED, SALESPRICE, SIZEDEFINITION_ID, EMBLEMTEMPLATELINE_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINEEMBLEM set PRODUCT_ID = ?, QTYISSUED = ?, QTYREQUESTED = ?, SALESPRICE = ?, SIZEDEFINITION_ID = ?, EMBLEMTEMPLATELINE_ID = ?, WORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEEMBLEM_ID = ?";
		LOAD = "select WORKORDERLINEEMBLEM_ID, PRODUCT_ID, QTYISSUED, QTYREQUESTED, SALESPRICE, SIZEDEFINITION_ID, EMBLEMTEMPLATELINE_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
		REMOVE = "delete from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLineEmblem obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WORKORDERLINEEMBLEM");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQtyIssued());
		stmt.setInt(col++, obj.getQtyRequested());
		stmt.setDouble(col++, obj.getSalesPrice());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getEmblemTemplateLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplateLine().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderLineEmblem obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQtyIssued());
		stmt.setInt(col++, obj.getQtyRequested());
		stmt.setDouble(col++, obj.getSalesPrice());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getEmblemTemplateLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplateLine().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderLineEmblem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setQtyIssued(rs.getInt(col++));
			obj.setQtyRequested(rs.getInt(col++));
			obj.setSalesPrice(rs.getDouble(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			long emblemTemplateLineID = rs.getLong(col++);
			obj.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(workOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
