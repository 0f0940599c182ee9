package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueItemEmblem: the rows of table UNIQUEITEMEMBLEM.
 */
@Repository
public class PDUniqueItemEmblem extends PersistenceDelegate<UniqueItemEmblem> implements IPDUniqueItemEmblem
{
	public PDUniqueItemEmblem()
	{
		TABLENAME = "UNIQUEITEMEMBLEM";
		TABLENAME_ID = "UNIQUEITEMEMBLEM_ID";
		CREATE = "insert into UNIQUEITEMEMBLEM (UNIQUEITEMEMBLEM_ID, ATTACHEDBEFOREQTY, EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, PRODUCT_ID, QUANTITY, REQUESTEDQTY, RETURNSTOCKROOM_ID, SIZEDEFINITION_ID, STOCKROOMLOCATION_ID, WOEMBLEMLINE_ID, FROMSTOCK, EMBROIDERYLETTERING, PLACEMENT, UNIQUEITEMLINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		LOAD = "select UNIQUEITEMEMBLEM_ID, ATTACHEDBEFOREQTY, EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, PRODUCT_ID, QUANTITY, REQUESTEDQTY, RETURNSTOCKROOM_ID, SIZEDEFINITION_ID, STOCKROOMLOCATION_ID, WOEMBLEMLINE_ID, FROMSTOCK, EMBROIDERYLETTERING, PLACEMENT, UNIQUEITEMLINK_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
		STORE = "update UNIQUEITEMEMBLEM set ATTACHEDBEFOREQTY = ?, EMBLEMTEMPLATELINE_ID = ?, EMBLEMTEMPLATELINE_ID = ?, EMBLEMTYPE = ?, PRODUCT_ID = ?, QUANTITY = ?, REQUESTEDQTY = ?, RETURNSTOCKROOM_ID = ?, SIZEDEFINITION_ID = ?, STOCKROOMLOCATION_ID = ?, WOEMBLEMLINE_ID = ?, FROMSTOCK = ?, EMBROIDERYLETTERING = ?, PLACEMENT = ?, UNIQUEITEMLINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMEMBLEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItemEmblem obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setAttachedBeforeQty(rs.getLong(index++));
			long emblemTemplateLineID = rs.getLong(index++);
			obj.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
			obj.setEmblemTemplateLineID(rs.getLong(index++));
			obj.setEmblemType(rs.getLong(index++));
			long productID = rs.getLong(index++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			obj.setQuantity(rs.getLong(index++));
			obj.setRequestedQty(rs.getLong(index++));
			long returnStockRoomID = rs.getLong(index++);
			obj.setReturnStockRoom(rs.wasNull() ? null : new StockRoom(returnStockRoomID));
			long sizeDefinitionID = rs.getLong(index++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long stockRoomLocationID = rs.getLong(index++);
			obj.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockRoomLocationID));
			obj.setWoEmblemLineID(rs.getLong(index++));
			obj.setFromStock("Y".equals(rs.getString(index++)));
			obj.setEmbroideryLettering("Y".equals(rs.getString(index++)));
			obj.setPlacement(rs.getString(index++));
			long uniqueItemLinkID = rs.getLong(index++);
			obj.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(uniqueItemLinkID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "UNIQUEITEMEMBLEM");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, obj.getAttachedBeforeQty());
		if (obj.getEmblemTemplateLine() != null)
			stmt.setLong(index++, obj.getEmblemTemplateLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getEmblemTemplateLineID());
		stmt.setLong(index++, obj.getEmblemType());
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getQuantity());
		stmt.setLong(index++, obj.getRequestedQty());
		if (obj.getReturnStockRoom() != null)
			stmt.setLong(index++, obj.getReturnStockRoom().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSizeDefinition() != null)
			stmt.setLong(index++, obj.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getStockRoomLocation() != null)
			stmt.setLong(index++, obj.getStockRoomLocation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getWoEmblemLineID());
		stmt.setString(index++, obj.isFromStock() ? "Y" : "N");
		stmt.setString(index++, obj.isEmbroideryLettering() ? "Y" : "N");
		stmt.setString(index++, obj.getPlacement());
		if (obj.getUniqueItemLink() != null)
			stmt.setLong(index++, obj.getUniqueItemLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}
}
