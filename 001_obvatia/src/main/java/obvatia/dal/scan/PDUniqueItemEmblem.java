/*
 * Maps the emblems on a unique item to and from UNIQUEITEMEMBLEM, and works out which emblems an
 * item still needs. Loading and saving follow the same read and bind order as the other delegates,
 * with flags kept as Y or N and the template line held both as a stub and as a plain ID in one
 * column. The two getUniqueItemEmblemsToAttach methods build a query over either a work order
 * line's emblems or an emblem template's lines and pass it to getEmblemsToAttach. That method
 * turns each row into an unsaved UniqueItemEmblem carrying the quantity still to attach.
 * hasEmblemsNotIn checks the item's existing emblems against the same two sources.
 */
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
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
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
		// Seventeen columns, key first; EMBLEMTEMPLATELINE_ID appears once.
		CREATE = "insert into UNIQUEITEMEMBLEM (UNIQUEITEMEMBLEM_ID, ATTACHEDBEFOREQTY, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, PRODUCT_ID, QUANTITY, REQUESTEDQTY, RETURNSTOCKROOM_ID, SIZEDEFINITION_ID, STOCKROOMLOCATION_ID, WOEMBLEMLINE_ID, FROMSTOCK, EMBROIDERYLETTERING, PLACEMENT, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		// EMBLEMTEMPLATELINE_ID is selected twice so loadInfo can read it into both the template
		// line stub and the plain ID, giving eighteen columns for the seventeen stored.
		LOAD = "select UNIQUEITEMEMBLEM_ID, ATTACHEDBEFOREQTY, EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, PRODUCT_ID, QUANTITY, REQUESTEDQTY, RETURNSTOCKROOM_ID, SIZEDEFINITION_ID, STOCKROOMLOCATION_ID, WOEMBLEMLINE_ID, FROMSTOCK, EMBROIDERYLETTERING, PLACEMENT, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
		STORE = "update UNIQUEITEMEMBLEM set ATTACHEDBEFOREQTY = ?, EMBLEMTEMPLATELINE_ID = ?, EMBLEMTYPE = ?, PRODUCT_ID = ?, QUANTITY = ?, REQUESTEDQTY = ?, RETURNSTOCKROOM_ID = ?, SIZEDEFINITION_ID = ?, STOCKROOMLOCATION_ID = ?, WOEMBLEMLINE_ID = ?, FROMSTOCK = ?, EMBROIDERYLETTERING = ?, PLACEMENT = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMEMBLEM_ID = ?";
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
			// Quantities are read as primitives, so NULL becomes 0.
			obj.setAttachedBeforeQty(rs.getLong(index++));
			long emblemTemplateLineID = rs.getLong(index++);
			obj.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
			// Second copy of the template line column; unlike the stub above, it gives 0 rather
			// than null when the column is NULL.
			obj.setEmblemTemplateLineID(rs.getLong(index++));
			obj.setEmblemType(rs.getInt(index++));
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
			// Only Y reads as true; N, NULL or any other value reads as false.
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
		// the template line and its ID are the one column EMBLEMTEMPLATELINE_ID
		if (obj.getEmblemTemplateLine() != null)
			stmt.setLong(index++, obj.getEmblemTemplateLine().getID());
		else if (obj.getEmblemTemplateLineID() > 0)
			stmt.setLong(index++, obj.getEmblemTemplateLineID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The int emblem type is widened and bound as a number.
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
		// Bound as a number even when it is -1, the value getEmblemsToAttach sets for emblems from
		// a template.
		stmt.setLong(index++, obj.getWoEmblemLineID());
		// Booleans are written as Y or N, which loadInfo reads back.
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
		// An update that matched no row raises NO_DATA_FOUND.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Correlated subquery giving the quantity of this template line already attached to the item,
	 * 0 when none; it sits in the select list, so its placeholder comes before any in the where
	 * clause.
	 */
	private static final String ATTACHED_BEFORE = "(select nvl(sum(uie.QUANTITY), 0) from UNIQUEITEMEMBLEM uie where uie.UNIQUEITEM_LINK_ID = ? "
			+ "and uie.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID)";

	@Override
	public ArrayList getUniqueItemEmblemsToAttachForWorkOrderLine(Transaction trans, long workOrderLineID, long uniqueItemID) throws ServerArchipelException
	{
		// One row per emblem of the work order line, requested quantity from QTYREQUESTED; the
		// outer join keeps emblems with no template line, and for these the subquery compares
		// against NULL and yields 0.
		String sql = "select wole.WORKORDERLINEEMBLEM_ID, etl.EMBLEMTEMPLATELINE_ID, wole.PRODUCT_ID, wole.SIZEDEFINITION_ID, wole.QTYREQUESTED, "
				+ "etl.EMBLEMTYPE, etl.PLACEMENT, etl.EMBROIDERYLETTERING, " + ATTACHED_BEFORE + " "
				+ "from WORKORDERLINEEMBLEM wole left outer join EMBLEMTEMPLATELINE etl on wole.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID "
				+ "where wole.WORKORDERLINE_ID = ? order by wole.WORKORDERLINEEMBLEM_ID";
		// Work order emblems always come back, whether missing or not.
		return getEmblemsToAttach(trans, sql, uniqueItemID, workOrderLineID, true, false);
	}

	@Override
	public ArrayList getUniqueItemEmblemsToAttachForEmblemTemplate(Transaction trans, long emblemTemplateID, long uniqueItemID, boolean onlyMissing) throws ServerArchipelException
	{
		// One row per template line, requested quantity from QTYPERGARMENT; the leading -1 only
		// fills the first column so both queries share one reader.
		String sql = "select -1, etl.EMBLEMTEMPLATELINE_ID, etl.PRODUCT_ID, etl.SIZEDEFINITION_ID, etl.QTYPERGARMENT, "
				+ "etl.EMBLEMTYPE, etl.PLACEMENT, etl.EMBROIDERYLETTERING, " + ATTACHED_BEFORE + " "
				+ "from EMBLEMTEMPLATELINE etl where etl.EMBLEMTEMPLATE_ID = ? order by etl.EMBLEMTEMPLATELINE_ID";
		return getEmblemsToAttach(trans, sql, uniqueItemID, emblemTemplateID, false, onlyMissing);
	}

	private ArrayList getEmblemsToAttach(Transaction trans, String sql, long uniqueItemID, long parentID, boolean workOrderLine, boolean onlyMissing)
			throws ServerArchipelException
	{
		ArrayList emblems = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Parameter 1 is the item for the ATTACHED_BEFORE subquery, parameter 2 the work order
			// line or template for the where clause.
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, uniqueItemID);
			stmt.setLong(2, parentID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				UniqueItemEmblem uie = new UniqueItemEmblem();
				long woEmblemLineID = rs.getLong(index++);
				// -1 marks an emblem that comes from a template rather than a work order line.
				uie.setWoEmblemLineID(workOrderLine ? woEmblemLineID : -1);
				long emblemTemplateLineID = rs.getLong(index++);
				// A NULL template line leaves both the stub and the ID unset.
				if (!rs.wasNull())
				{
					uie.setEmblemTemplateLineID(emblemTemplateLineID);
					uie.setEmblemTemplateLine(new EmblemTemplateLine(emblemTemplateLineID));
				}
				long productID = rs.getLong(index++);
				uie.setProduct(rs.wasNull() ? null : new Product(productID));
				long sizeID = rs.getLong(index++);
				uie.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeID));
				long requested = rs.getLong(index++);
				uie.setEmblemType(rs.getInt(index++));
				uie.setPlacement(rs.getString(index++));
				uie.setEmbroideryLettering("Y".equals(rs.getString(index++)));
				long attachedBefore = rs.getLong(index++);
				// With onlyMissing, a fully attached line is skipped: requested 2 with 2 attached
				// drops the row, 1 attached keeps it.
				if (onlyMissing && attachedBefore >= requested)
					continue;
				uie.setRequestedQty(requested);
				uie.setAttachedBeforeQty(attachedBefore);
				// Quantity still to attach, never negative: requested 3 with 1 attached gives 2,
				// with 4 attached gives 0.
				uie.setQuantity(Math.max(0, requested - attachedBefore));
				// An item ID of 0 or less leaves the emblem without an item link.
				if (uniqueItemID > 0)
					uie.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
				emblems.add(uie);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return emblems;
	}

	@Override
	public boolean hasEmblemsNotIn(Transaction trans, long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException
	{
		// A positive template ID picks the template's lines, otherwise the work order line's
		// emblems that name one; the is not null filter matters because not in against a list
		// holding NULL is never true, which would hide every emblem that has a template line.
		String lines = emblemTemplateID > 0 ? "select etl.EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE etl where etl.EMBLEMTEMPLATE_ID = ?"
				: "select wole.EMBLEMTEMPLATELINE_ID from WORKORDERLINEEMBLEM wole where wole.WORKORDERLINE_ID = ? and wole.EMBLEMTEMPLATELINE_ID is not null";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counts the item's emblems that have no template line or one outside the chosen set;
			// any such emblem makes the result true.
			stmt = trans.getConnection().prepareStatement("select count(*) from UNIQUEITEMEMBLEM uie where uie.UNIQUEITEM_LINK_ID = ? "
					+ "and (uie.EMBLEMTEMPLATELINE_ID is null or uie.EMBLEMTEMPLATELINE_ID not in (" + lines + "))");
			stmt.setLong(1, uniqueItemID);
			// The same choice as above decides which ID fills the subquery's one placeholder.
			stmt.setLong(2, emblemTemplateID > 0 ? emblemTemplateID : workOrderLineID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
