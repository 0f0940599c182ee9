/*
 * Persists the contents lines of an OR pack in UNIQUEORPACKCONTENTS and runs the queries that pack
 * assembly uses. create and store share bind, which writes the ten FIELDS columns in order and
 * writes unset references and non-positive numbers as null. loadInfo reads the same columns back
 * and turns nulls into null references. assembleORPackContents records each scan either as a
 * UNIQUEORPACKUNIQUECONTENTS row or as one more QTYNONUNIQUE. getAllPackConetntsForAssemblePack
 * compares those counts with the PACKCONTENTS amounts, and stopAssembleORPackContents drops lines
 * left empty. The query helpers pass any SQLException to ExceptionHandlerServer.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * What is assembled in an OR pack (UNIQUEORPACKCONTENTS, one row per contents line of the pack):
 * the uniquely coded items in it (UNIQUEORPACKUNIQUECONTENTS) and the quantity of the others, with
 * their lot number.
 */
@Repository
public class PDUniqueORPackContents extends PersistenceDelegate<UniqueORPackContents> implements IPDUniqueORPackContents {

	/**
	 * The single column list that CREATE, LOAD, STORE and bind all follow. A column added here
	 * must also be bound in bind and read in loadInfo at the same position.
	 */
	private static final String FIELDS = "UNIQUEITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYNONUNIQUE, PACKSEQUENCE, ROWNUMBER, POSITIONNUMBER, REMARK, LOTNUMBER";

	public PDUniqueORPackContents() {
		// Thirteen placeholders: the key, the ten FIELDS, then user and time.
		CREATE = "insert into UNIQUEORPACKCONTENTS (UNIQUEORPACKCONTENTS_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKCONTENTS where UNIQUEORPACKCONTENTS_ID = ? ";
		// Each comma becomes " = ?," and the last column gets its " = ?" from the appended text,
		// so "A, B" turns into "A = ?, B = ?". For this to work, FIELDS may hold commas only
		// between column names.
		STORE = "update UNIQUEORPACKCONTENTS set " + FIELDS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKCONTENTS_ID = ? ";
		REMOVE = "delete from UNIQUEORPACKCONTENTS where UNIQUEORPACKCONTENTS_ID = ? ";
		TABLENAME = "UNIQUEORPACKCONTENTS";
		TABLENAME_ID = "UNIQUEORPACKCONTENTS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UniqueORPackContents obj, long sysUserID) throws Exception {
		// The key is placeholder 1 of CREATE, so bind starts at 2 and returns 12, the index for
		// the user, followed by the time at 13.
		long id = getTableNextID(con, "UNIQUEORPACKCONTENTS");
		stmt.setLong(1, id);
		int idx = bind(stmt, 2, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UniqueORPackContents obj, long sysUserID) throws Exception {
		// In STORE the ten fields take placeholders 1 to 10, so bind returns 11 for the user; the
		// time is at 12 and the WHERE key at 13.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Returns idx plus ten, so callers can go on binding after the field list. QTYNONUNIQUE is
	 * always written as a number, even 0, while the three position numbers go through
	 * setIntOrNull.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueORPackContents obj) throws SQLException {
		setID(stmt, idx++, obj.getUniqueItem());
		setID(stmt, idx++, obj.getProduct());
		setID(stmt, idx++, obj.getSizeDefinition());
		setID(stmt, idx++, obj.getFinishingMethod());
		stmt.setInt(idx++, obj.getQtyNonUnique());
		setIntOrNull(stmt, idx++, obj.getPackSequence());
		setIntOrNull(stmt, idx++, obj.getRowNumber());
		setIntOrNull(stmt, idx++, obj.getPositionNumber());
		stmt.setString(idx++, obj.getRemark());
		stmt.setString(idx++, obj.getLotNumber());
		return idx;
	}

	/**
	 * References that are absent or not yet stored (ID 0 or less) are written as SQL null rather
	 * than 0.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/** Zero or less is stored as empty, as the lookups of the contents rows expect. */
	private static void setIntOrNull(PreparedStatement stmt, int idx, int value) throws SQLException {
		if (value > 0)
			stmt.setInt(idx, value);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UniqueORPackContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// Each reference column is read with getLong and then checked with wasNull, because a
			// null reads as 0; a null column gives a null reference instead of an object with ID
			// 0.
			long id = rs.getLong(idx++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItemPool(id));
			id = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(id));
			id = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
			id = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
			obj.setQtyNonUnique(rs.getInt(idx++));
			// Numbers that setIntOrNull stored as null come back as 0 from getInt, so storing
			// again after a load writes them as null once more.
			obj.setPackSequence(rs.getInt(idx++));
			obj.setRowNumber(rs.getInt(idx++));
			obj.setPositionNumber(rs.getInt(idx++));
			obj.setRemark(rs.getString(idx++));
			obj.setLotNumber(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The number of packs with the pack sequence that the unique item is assembled in. */
	public int countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(Transaction trans, short packSequence, long uniqueItemID) throws ServerArchipelException {
		// Counts the unique contents rows for the item whose contents line has the given
		// PACKSEQUENCE. The short is widened to long for queryLong, and the count is narrowed back
		// to int.
		return (int) queryLong(trans, "select count(*) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C "
				+ " where UC.UNIQUEORPACKCONTENTS_ID = C.UNIQUEORPACKCONTENTS_ID and UC.UNIQUEITEM_ID = ? and C.PACKSEQUENCE = ? ", uniqueItemID, packSequence);
	}

	/**
	 * The scanned item goes into the contents line: a uniquely coded item as unique contents, any
	 * other as one more of the quantity.
	 */
	public void assembleORPackContents(Transaction trans, UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uisi) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// One time value serves whichever of the two statements runs.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// A scan info with a positive ID counts as a uniquely coded item. A null scan info, or
			// one with ID 0 or less, adds one to the quantity instead.
			if (uisi != null && uisi.getId() > 0) {
				stmt = trans.getConnection().prepareStatement("insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEORPACKUNIQUECONTENTS_ID, UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
				// The key comes from getTableNextID on the transaction. The row carries the
				// transaction's system user, as there is no user parameter.
				stmt.setLong(1, getTableNextID(trans, "UNIQUEORPACKUNIQUECONTENTS"));
				stmt.setLong(2, uniqueORPackContents.getID());
				stmt.setLong(3, uisi.getId());
				stmt.setLong(4, trans.getSysUserID());
				stmt.setTimestamp(5, now);
			}
			else {
				// The quantity is raised inside SQL from the stored value, so getQtyNonUnique of
				// the passed object is not changed by this call.
				stmt = trans.getConnection().prepareStatement("update UNIQUEORPACKCONTENTS set QTYNONUNIQUE = QTYNONUNIQUE + 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKCONTENTS_ID = ? ");
				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, now);
				stmt.setLong(3, uniqueORPackContents.getID());
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * This overload casts, so a PersistentObject that is not a UniqueORPackContents fails with
	 * ClassCastException before anything is written.
	 */
	public long addUniqueORPackContents(Transaction trans, PersistentObject uniqueORPackContents) throws ServerArchipelException {
		return create(trans, (UniqueORPackContents) uniqueORPackContents);
	}

	public long addUniqueORPackContents(Transaction trans, UniqueORPackContents uniqueORPackContents) throws ServerArchipelException {
		return create(trans, uniqueORPackContents);
	}

	/** The number of times the lot number is used for the product and size in the contents line. */
	public int lotNumberDefined(Transaction trans, long packContentsID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
		// The key condition matches at most one row, so the result is 0 or 1.
		return countLot(trans, "select count(*) from UNIQUEORPACKCONTENTS where UNIQUEORPACKCONTENTS_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and LOTNUMBER = ? ",
				packContentsID, productID, sizeDefinitionID, lotNumber);
	}

	/** The number of contents lines with the lot number for the product and size. */
	public int lotNumberDefinedForPackContent(Transaction trans, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
		// The first placeholder is bound to 0, so "-1 <> ?" always holds and the count runs over
		// all contents lines. The condition only lets this query share countLot's four bindings.
		return countLot(trans, "select count(*) from UNIQUEORPACKCONTENTS where -1 <> ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and LOTNUMBER = ? ",
				0, productID, sizeDefinitionID, lotNumber);
	}

	/**
	 * Binds p1, product, size and lot number in placeholder order. count(*) always returns one
	 * row; 0 comes back only if the handler returns after an SQLException.
	 */
	private int countLot(Transaction trans, String sql, long p1, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, p1);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setString(4, lotNumber);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/** The contents lines of the pack in which nothing was assembled are removed. */
	public void stopAssembleORPackContents(Transaction trans, long uniqueORPackID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The pack is matched on UNIQUEITEM_ID, so uniqueORPackID is taken as the pack's
			// unique item ID. A line is deleted only when its quantity is 0 or null and no unique
			// contents row points to it, so lines with anything assembled stay.
			stmt = trans.getConnection().prepareStatement("delete from UNIQUEORPACKCONTENTS C where C.UNIQUEITEM_ID = ? and coalesce(C.QTYNONUNIQUE, 0) = 0 "
					+ " and not exists (select 1 from UNIQUEORPACKUNIQUECONTENTS UC where UC.UNIQUEORPACKCONTENTS_ID = C.UNIQUEORPACKCONTENTS_ID)");
			stmt.setLong(1, uniqueORPackID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The contents lines of the pack product (active on the date) for the assembly of the pack:
	 * each tells whether the pack holds less of it than the line asks.
	 */
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(Transaction trans, long uniqueORPackID, long productID, java.util.Date deliveryDateSql) throws ServerArchipelException {
		ArrayList<DTOAssemblePackContents> al = new ArrayList<DTOAssemblePackContents>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// For each active PACKCONTENTS line of the pack product, the inner query adds the
			// summed QTYNONUNIQUE of this pack's lines with the same PACKSEQUENCE to the count of
			// unique contents rows of those lines. For example, lines at sequence 2 with
			// quantities 1 and 2, plus one unique item, give 4; with AMOUNT 5 that line is marked
			// not packed complete. coalesce makes a sequence without lines count as 0.
			stmt = trans.getConnection().prepareStatement("select PC.PRODUCT_ID, PC.SIZEDEFINITION_ID, PC.FINISHINGMETHOD_ID, PC.PACKSEQUENCE, PC.ROWNUMBER, PC.POSITIONNUMBER, PC.REMARK, PC.AMOUNT, "
					+ " (select coalesce(sum(C.QTYNONUNIQUE), 0) + (select count(*) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C2 "
					+ "     where UC.UNIQUEORPACKCONTENTS_ID = C2.UNIQUEORPACKCONTENTS_ID and C2.UNIQUEITEM_ID = ? and C2.PACKSEQUENCE = PC.PACKSEQUENCE) "
					+ "   from UNIQUEORPACKCONTENTS C where C.UNIQUEITEM_ID = ? and C.PACKSEQUENCE = PC.PACKSEQUENCE) "
					+ " from PACKCONTENTS PC where PC.PACK_ID = ? and (PC.DATEACTIVE is null or PC.DATEACTIVE <= ?) and (PC.DATEINACTIVE is null or PC.DATEINACTIVE > ?) "
					+ " order by PC.PACKSEQUENCE");
			// Without a delivery date the current date is used. The same date fills both activity
			// checks, so a line counts from its DATEACTIVE day and no longer counts on its
			// DATEINACTIVE day.
			java.sql.Date date = new java.sql.Date((deliveryDateSql != null ? deliveryDateSql : new java.util.Date()).getTime());
			stmt.setLong(1, uniqueORPackID);
			stmt.setLong(2, uniqueORPackID);
			stmt.setLong(3, productID);
			stmt.setDate(4, date);
			stmt.setDate(5, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				DTOAssemblePackContents dto = new DTOAssemblePackContents();
				dto.setProduct(new Product(rs.getLong(idx++)));
				long id = rs.getLong(idx++);
				dto.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
				id = rs.getLong(idx++);
				dto.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
				dto.setPackSequence(rs.getInt(idx++));
				dto.setRowNumber(rs.getInt(idx++));
				dto.setPositionNumber(rs.getInt(idx++));
				dto.setRemark(rs.getString(idx++));
				// A null AMOUNT reads as 0, and the assembled count is never negative, so such a
				// line is never marked incomplete.
				int amount = rs.getInt(idx++);
				int assembled = rs.getInt(idx++);
				dto.setNotPackedComplete(assembled < amount);
				al.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private long queryLong(Transaction trans, String sql, long p1, long p2) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, p1);
			stmt.setLong(2, p2);
			rs = stmt.executeQuery();
			// Both no row and a handled SQLException give 0. Unlike the helper in
			// PDUniqueORPackCart, this one does not turn a null into -1.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
