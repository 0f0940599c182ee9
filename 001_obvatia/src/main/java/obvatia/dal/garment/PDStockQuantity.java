/*
 * Reads and writes the STOCKQUANTITY rows, each holding the item counts of one stock reservation
 * row at one stock room location, and derives stock totals from them. The four statements set in
 * the constructor are bound by create, store and loadInfo in the same column order. The
 * Transaction-taking methods build on them: getStockQuantity finds a row by its reservation row
 * and location, then loads it. Most totals go through the private sums query, which returns the
 * row count and three quantity sums for any WHERE clause. processWorkOrderToMove chains lookup,
 * decrease, and create or add to move picked garments between two locations.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockQuantity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.util.SelectionCriteria;
import java.util.List;

/**
 * Persistence of stock quantity (table STOCKQUANTITY).
 */
@Repository
public final class PDStockQuantity extends PersistenceDelegate<StockQuantity> implements IPDStockQuantity {

	/**
	 * The CREATE, STORE, LOAD and REMOVE strings are used by the inherited persistence code. Their
	 * placeholder order is the order in which create, store and loadInfo bind values, so a column
	 * added to one must be added to the matching method at the same position.
	 */
	public PDStockQuantity() {
		CREATE = "insert into STOCKQUANTITY (STOCKQUANTITY_ID, QTYNONUNIQUE, QTYSCANNED, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYCOUNTED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKQUANTITY set QTYNONUNIQUE = ?, QTYSCANNED = ?, QTYUNIQUE = ?, QTYUNIQUEWITHMODIFICATIONS = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKROOMLOCATION_ID = ?, QTYCOUNTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKQUANTITY_ID = ?";
		LOAD = "select STOCKQUANTITY_ID, QTYNONUNIQUE, QTYSCANNED, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYCOUNTED, SYSTEMUSER_ID, TIMESTAMP from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
		REMOVE = "delete from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
	}

	/**
	 * Inserts a new row and returns its key. The key is drawn from the table sequence before
	 * binding because it is the first placeholder and is also the value returned. Null references
	 * to the reservation row or the location are written as NULL rather than as key 0.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, StockQuantity obj, long sysUserID) throws Exception {
		// getTableNextID is the inherited helper that supplies the next key for this table.
		long id = getTableNextID(conn, "STOCKQUANTITY");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getQtyNonUnique());
		// setObject with NUMERIC is used so that, if the getter gives null, the column gets SQL
		// NULL; the counted quantity below is bound the same way.
		stmt.setObject(col++, obj.getQtyScanned(), Types.NUMERIC);
		stmt.setLong(col++, obj.getQtyUnique());
		stmt.setLong(col++, obj.getQtyUniqueWithModifications());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setObject(col++, obj.getQtyCounted(), Types.NUMERIC);
		// The two audit columns hold the calling user and the current time, not values from the
		// object.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/**
	 * Updates every column of an existing row from the object and restamps its audit columns with
	 * the given user and the current time. The key is bound last because it fills the WHERE
	 * placeholder at the end of STORE.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, StockQuantity obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, obj.getQtyNonUnique());
		stmt.setObject(col++, obj.getQtyScanned(), Types.NUMERIC);
		stmt.setLong(col++, obj.getQtyUnique());
		stmt.setLong(col++, obj.getQtyUniqueWithModifications());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setObject(col++, obj.getQtyCounted(), Types.NUMERIC);
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// An update that touches no rows means no row has this key. It is reported as a
		// NO_DATA_FOUND SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Fills the object from its row. When the object has no key yet but carries both references,
	 * the key is first looked up from the reservation row and location pair. If that lookup finds
	 * nothing, the key stays at or below zero and the LOAD query below fails with NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockQuantity obj) throws Exception {
		// without its key the row is the one of its reservation row at its location (as PickListGenerator and the scan procedures load it)
		if (obj.getID() <= 0 && obj.getStockReservationPerGrade() != null && obj.getStockRoomLocation() != null) {
			try (PreparedStatement find = conn.prepareStatement("select STOCKQUANTITY_ID from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?")) {
				find.setLong(1, obj.getStockReservationPerGrade().getID());
				find.setLong(2, obj.getStockRoomLocation().getID());
				try (ResultSet found = find.executeQuery()) {
					if (found.next())
						obj.setID(found.getLong(1));
				}
			}
		}
		// The key comes from the object, so the lookup above has to run first for objects built
		// from references only.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key, which the object already has, so reading starts at column 2.
			int col = 2;
			obj.setQtyNonUnique(rs.getLong(col++));
			// JDBC getLong returns 0 for SQL NULL, so a NULL scanned or counted quantity is loaded
			// as 0.
			obj.setQtyScanned(rs.getLong(col++));
			obj.setQtyUnique(rs.getLong(col++));
			obj.setQtyUniqueWithModifications(rs.getLong(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			// A NULL or 0 foreign key both become a null reference. This mirrors create and store,
			// which write NULL for a null reference.
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			long stockRoomLocationID = rs.getLong(col++);
			obj.setStockRoomLocation((rs.wasNull() || stockRoomLocationID == 0) ? null : new StockRoomLocation(stockRoomLocationID));
			obj.setQtyCounted(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The quantity row of the reservation row at the location, or null.
	 */
	@Override
	public StockQuantity getStockQuantity(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
		// Only the key is read here. The full row is then loaded through the inherited loadInfo
		// once this statement is closed, so the two statements are never open together.
		StockQuantity sq = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select STOCKQUANTITY_ID from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setLong(2, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sq = new StockQuantity(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (sq != null) {
			loadInfo(trans, sq);
		}
		return sq;
	}

	/**
	 * Removes the quantity row of the reservation row at the location.
	 */
	@Override
	public void remove(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
		// Removes every row matching the pair. Deleting a pair that has no row is not an error.
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setLong(2, stockRoomLocationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The items without an ID code of the reservation row, over all its locations.
	 */
	@Override
	public long getSumQtyNonUnique(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		// nvl turns the NULL sum of a reservation row without rows into 0. Example: rows with 4
		// and 6 non-unique items at two locations give 10.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QTYNONUNIQUE), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Runs one aggregate over STOCKQUANTITY, aliased SQ, filtered by the given WHERE text. It
	 * returns {row count, unique items, unique items with modifications, items without an ID
	 * code}. Parameters bind in order: Strings as strings, everything else as a Number turned into
	 * a long. An aggregate without GROUP BY always yields one row, so null comes back only when
	 * the query did not complete; every caller treats null as no stock.
	 */
	private long[] sums(Transaction trans, String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long[] result = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*), nvl(sum(SQ.QTYUNIQUE), 0), nvl(sum(SQ.QTYUNIQUEWITHMODIFICATIONS), 0), nvl(sum(SQ.QTYNONUNIQUE), 0) "
					+ "from STOCKQUANTITY SQ " + where);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof String) {
					stmt.setString(i + 1, (String) params[i]);
				} else {
					stmt.setLong(i + 1, ((Number) params[i]).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Each nvl keeps a sum at 0 when no row matches, so {0, 0, 0, 0} means no rows
				// rather than NULLs.
				result = new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) };
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * What the reservation row has on stock, in the form the reservation reads it: unique items
	 * (qtyUniqueOrdered), unique items with modifications (qtyNonUnique) and items without an ID
	 * code over the locations (qtyNonUniqueOrdered); null when it has no stock quantity at all.
	 * With useLocations only locations that are not overflow locations count.
	 */
	@Override
	public StockReservationPerGrade getAvailableStockQuantity(Transaction trans, long srgID, boolean useLocations) throws ServerArchipelException {
		// With useLocations, the NOT EXISTS drops only rows whose location is flagged
		// OVERFLOWLOCATION = 'Y'. Rows whose location has no STOCKROOMLOCATION row still count.
		long[] s = sums(trans, "where SQ.STOCKRESERVATIONPERGRADE_ID = ?" + (useLocations
				? " and not exists (select 1 from STOCKROOMLOCATION SRL where SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID and SRL.OVERFLOWLOCATION = 'Y')" : ""), srgID);
		// A count of 0 means the reservation row has no stock quantity at all, which is reported
		// as null instead of a row of zeros.
		if (s == null || s[0] == 0) {
			return null;
		}
		StockReservationPerGrade srg = new StockReservationPerGrade(srgID);
		// The three sums are carried in fields of the reservation object as its javadoc maps them:
		// unique sum into qtyUniqueOrdered, with-modifications sum into qtyNonUnique, non-unique
		// sum into qtyNonUniqueOrdered.
		srg.setQtyUniqueOrdered(s[1]);
		srg.setQtyNonUnique(s[2]);
		srg.setQtyNonUniqueOrdered(s[3]);
		return srg;
	}

	/**
	 * The same for the emblems of work orders (items without an ID code).
	 */
	@Override
	public StockReservationPerGrade getAvailableStockQuantityForEmblemReservations(Transaction trans, long srpgID) throws ServerArchipelException {
		// Always counts every location, overflow locations included.
		return getAvailableStockQuantity(trans, srpgID, false);
	}

	/**
	 * Subquery selecting the reservation rows of a stock room, product, size, grade, owned flag
	 * and customer; it has six placeholders in that order. A customer of -1 matches item
	 * definitions without a customer, through nvl(CUSTOMER_ID, -1).
	 */
	private static final String SRG_OF = "where SQ.STOCKRESERVATIONPERGRADE_ID in (select SRG.STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
			+ "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
			+ "and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and nvl(SDI.CUSTOMER_ID, -1) = ?)";

	/**
	 * Shared body of both getAvailableStockQuantity variants over unique items. mustExist decides
	 * whether a selection with no rows returns -1 or falls through to a computed result.
	 */
	private int available(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
			long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved, boolean mustExist) throws ServerArchipelException {
		// A related customer of 0 or less becomes -1 so it matches definitions with a NULL
		// customer. Example: 0 selects the stock that belongs to no customer.
		long customer = relatedCustomerID > 0 ? relatedCustomerID : -1L;
		long[] s = sums(trans, SRG_OF, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned ? "Y" : "N", customer);
		if (s == null || (mustExist && s[0] == 0)) {
			// When rows are not required, a selection without rows goes on with zero sums, so the
			// result is 0 minus anything reserved.
			return mustExist ? -1 : 0;
		}
		// Without modifications, the modified unique items are taken out of the unique total.
		// Example: sums {3, 10, 2, 5} give 10 with modifications and 8 without.
		long quantity = qtyWithModifications ? s[1] : s[1] - s[2];
		if (subtractReserved) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// The reserved unique items are summed over the same reservation rows as SRG_OF,
				// with the same six parameters bound in the same order.
				stmt = trans.getConnection().prepareStatement("select nvl(sum(SRG.QTYUNIQUERESERVED), 0) from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
						+ "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
						+ "and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and nvl(SDI.CUSTOMER_ID, -1) = ?");
				stmt.setLong(1, stockRoomID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefinitionID);
				stmt.setLong(4, qualityGradeID);
				stmt.setString(5, customerOwned ? "Y" : "N");
				stmt.setLong(6, customer);
				rs = stmt.executeQuery();
				if (rs.next()) {
					// Continuing the example: 8 available less 3 reserved gives 5. The result can
					// go below zero when more is reserved than is on stock.
					quantity -= rs.getLong(1);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		// The arithmetic runs in long and is narrowed to int only on return.
		return (int) quantity;
	}

	/**
	 * The unique items on stock of the product, size and grade in the stock room (with or
	 * without those with modifications), less the reserved ones when asked.
	 */
	@Override
	public int getAvailableStockQuantity(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
			long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {
		return available(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, subtractReserved, false);
	}

	/**
	 * The same; -1 when the stock room has no stock quantity of them at all.
	 */
	@Override
	public int getAvailableStockQuantityIfExists(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID,
			boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {
		return available(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, subtractReserved, true);
	}

	/**
	 * The garments (unique and without an ID code) of the product and size in the stock room of a
	 * mounting order that are not reserved, over the grades of the priority given or better: the
	 * general stock, and the stock of the customer when the order is customer owned or customer
	 * related (of that kind only when it is one of both).
	 */
	@Override
	public int getAvailableStockQuantityForMounting(Transaction trans, long productID, long sizeDefinitionID, int priority, boolean customerOwned,
			long customerID, boolean customerRelated, long stockRoomID) throws ServerArchipelException {
		// Builds the parameter list for srgOf and its customer filter. The same list then serves
		// both the stock sums and the reserved sum, so its order has to match the placeholders:
		// stock room, product, size, priority, then the customer values.
		String customerFilter = "";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(stockRoomID);
		params.add(productID);
		params.add(sizeDefinitionID);
		params.add((long) priority);
		// Owned and related together: every stock of the customer counts, whatever its owned flag.
		// Only one of them: the customer's stock counts only with the matching flag, Y for owned
		// and N for related. Neither: only stock without a customer counts.
		if (customerOwned && customerRelated) {
			customerFilter = " or SDI.CUSTOMER_ID = ?";
			params.add(customerID);
		} else if (customerOwned || customerRelated) {
			customerFilter = " or (SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ?)";
			params.add(customerID);
			params.add(customerOwned ? "Y" : "N");
		}
		// QG.PRIORITY <= ? takes the given grade priority and every lower number. Example:
		// priority 2 covers grades of priority 1 and 2.
		String srgOf = "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG "
				+ "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
				+ "and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and QG.PRIORITY <= ? "
				+ "and (nvl(SDI.CUSTOMER_ID, 0) = 0" + customerFilter + ")";
		long[] s = sums(trans, "where SQ.STOCKRESERVATIONPERGRADE_ID in (select SRG.STOCKRESERVATIONPERGRADE_ID " + srgOf + ")", params.toArray());
		// Unique items and items without an ID code are added together; the unique items with
		// modifications are not counted separately.
		long quantity = (s == null) ? 0 : s[1] + s[3];
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The reserved unique and non-unique quantities of the same reservation rows are taken
			// off. Example: 10 unique plus 4 non-unique, less 3 and 1 reserved, gives 10.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(nvl(SRG.QTYUNIQUERESERVED, 0) + nvl(SRG.QTYNONUNIQUERESERVED, 0)), 0) " + srgOf);
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i) instanceof String) {
					stmt.setString(i + 1, (String) params.get(i));
				} else {
					stmt.setLong(i + 1, ((Number) params.get(i)).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				quantity -= rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return (int) quantity;
	}

	/**
	 * The garments (unique and without an ID code) of the product, size and grade at the
	 * location.
	 */
	@Override
	public int getStockQuantityPerLocation(Transaction tr, long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID,
			boolean customerOwned, long customerID) throws ServerArchipelException {
		// The customer is normalised to -1 as in available, so 0 selects stock without a customer.
		// Only rows at the given location count.
		long[] s = sums(tr, "where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID in (select SRG.STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE SRG, "
				+ "STOCKDEFINITIONPERITEM SDI where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
				+ "and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and nvl(SDI.CUSTOMER_ID, -1) = ?)", stockRoomLocationID, productID, sizeDefinitionID,
				qualityGradeID, customerOwned ? "Y" : "N", customerID > 0 ? customerID : -1L);
		// The total is unique items plus items without an ID code.
		return s == null ? 0 : (int) (s[1] + s[3]);
	}

	/**
	 * All garments at the location (of one reservation row when given, > 0).
	 */
	@Override
	public int getAllStockQuantityPerLocation(Transaction trans, long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException {
		// A reservation row of 0 or less means all rows at the location are counted.
		long[] s = stockReservationPerGradeID > 0
				? sums(trans, "where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = ?", stockRoomLocationID, stockReservationPerGradeID)
				: sums(trans, "where SQ.STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		return s == null ? 0 : (int) (s[1] + s[3]);
	}

	/**
	 * Whether the reservation row has a stock quantity at the location.
	 */
	@Override
	public boolean existsStockQuantityPerLocation(Transaction trans, long srlID, long srgID) throws ServerArchipelException {
		// Uses only the row count, so a row whose quantities are all 0 still counts as existing.
		long[] s = sums(trans, "where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = ?", srlID, srgID);
		return s != null && s[0] > 0;
	}

	/**
	 * Whether the reservation row of the stock quantity has stock quantities at other locations.
	 */
	@Override
	public boolean existAnotherStockQuantityForReservation(Transaction tr, StockQuantity stockQuantity) throws ServerArchipelException {
		// The quantity's own key is excluded, so only other rows of its reservation row are
		// counted. The quantity must carry a reservation row reference.
		long[] s = sums(tr, "where SQ.STOCKRESERVATIONPERGRADE_ID = ? and SQ.STOCKQUANTITY_ID <> ?", stockQuantity.getStockReservationPerGrade().getID(),
				stockQuantity.getID());
		return s != null && s[0] > 0;
	}

	/**
	 * The counted quantity of an inventory check becomes the quantity on stock; the difference
	 * is kept.
	 */
	@Override
	public void correctStockQty(Transaction tr, StockQuantity stockQuantity) throws ServerArchipelException {
		// The stored row is loaded into a fresh object so the difference is taken against the
		// database value, not against the caller's possibly edited copy.
		StockQuantity stored = new StockQuantity(stockQuantity.getID());
		loadInfo(tr, stored);
		long counted = stockQuantity.getQtyCounted();
		// Example: 12 counted against 15 stored gives a difference of -3, and 12 becomes the
		// non-unique quantity that store writes.
		stockQuantity.setStockDifference(Long.valueOf(counted - stored.getQtyNonUnique()));
		stockQuantity.setQtyNonUnique(counted);
		store(tr, stockQuantity);
	}

	/**
	 * Records the difference found for the stock quantity.
	 */
	@Override
	public void updateStockDifference(Transaction trans, StockQuantity stockQuantity, long difference) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The object's difference is set only after the update has run, so a failed update
			// leaves the object as it was.
			stmt = trans.getConnection().prepareStatement("update STOCKQUANTITY set STOCKDIFFERENCE = ? where STOCKQUANTITY_ID = ?");
			stmt.setLong(1, difference);
			stmt.setLong(2, stockQuantity.getID());
			stmt.executeUpdate();
			stockQuantity.setStockDifference(Long.valueOf(difference));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Takes the quantity out of the stock quantity of the reservation row at the location: unique
	 * items or items without an ID code.
	 */
	@Override
	public void decreaseQtyUniqueOrNotUnique(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID, long quantity, boolean unique)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The flag picks the column. nvl treats a NULL quantity as 0 before subtracting.
			String column = unique ? "QTYUNIQUE" : "QTYNONUNIQUE";
			// The SQL subtracts without a lower bound; processWorkOrderToMove caps the amount at
			// what the source holds before calling this. The audit columns take the transaction's
			// user and the current time.
			stmt = trans.getConnection().prepareStatement("update STOCKQUANTITY set " + column + " = nvl(" + column + ", 0) - ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?");
			stmt.setLong(1, quantity);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, stockReservationPerGradeID);
			stmt.setLong(5, stockRoomLocationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Adds items without an ID code to the stock quantities of the reservation row (its first
	 * location).
	 */
	@Override
	public void updateQtyNONUniqueSQ(Transaction trans, long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only the row with the smallest key of the reservation row is changed. A reservation
			// row without rows updates nothing. A negative quantity subtracts.
			stmt = trans.getConnection().prepareStatement("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKQUANTITY_ID = "
					+ "(select min(X.STOCKQUANTITY_ID) from STOCKQUANTITY X where X.STOCKRESERVATIONPERGRADE_ID = ?)");
			stmt.setInt(1, quantity);
			stmt.setLong(2, stockReservationPerGradeID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Items without an ID code at a location of the reservation row: added when add is set,
	 * otherwise the quantity is set to the value given.
	 */
	@Override
	public void updateQtyNONUniqueSQ(Transaction trans, long stockResPerGradeID, int qtyNonUnique, long locationID, boolean add) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// add chooses between increasing the stored value (NULL counted as 0) and overwriting
			// it. A missing row for the pair is not created here.
			stmt = trans.getConnection().prepareStatement("update STOCKQUANTITY set QTYNONUNIQUE = " + (add ? "nvl(QTYNONUNIQUE, 0) + ?" : "?")
					+ " where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?");
			stmt.setInt(1, qtyNonUnique);
			stmt.setLong(2, stockResPerGradeID);
			stmt.setLong(3, locationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Criteria fields are the properties of the stock quantity.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// The two reference properties map to their foreign key columns; all other properties are
		// left to the inherited mapping.
		if ("stockReservationPerGrade".equals(property)) {
			return "STOCKRESERVATIONPERGRADE_ID";
		}
		if ("stockRoomLocation".equals(property)) {
			return "STOCKROOMLOCATION_ID";
		}
		return super.getDBColumnByProperty(property);
	}

	/**
	 * The stock quantities the criteria select.
	 */
	@Override
	public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Delegates to the inherited criteria query, which resolves columns through
		// getDBColumnByProperty.
		return getCollection(trans, sc);
	}

	/**
	 * The stock quantities the criteria select, for a correction after counting.
	 */
	@Override
	public ArrayList getCollectionForCorrection(Transaction tr, SelectionCriteria sc) throws ServerArchipelException {
		// Same query as dynamicGetCollection.
		return getCollection(tr, sc);
	}


	/**
	 * The lines of the check-in monitor of the stock room: per purchase order line and stock
	 * reservation what was checked in at the check-in location, with the quantity prepared for work
	 * orders (emblem preparations too for merchandise type 4). Lines whose check-ins were all checked
	 * out completely come only with showCompletedLines.
	 */
	@Override
	public ArrayList getCheckinMonitorLines(Transaction trans, long stockroomID, boolean showCompletedLines, long stockroomLocationID) throws ServerArchipelException {
		ArrayList<DTOCheckinMonitor> lines = new ArrayList<DTOCheckinMonitor>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner query lists the check-ins at the location that belong to a purchase order
			// line, with the quantities prepared from each. The outer query groups them per
			// purchase order line and reservation row within the stock room. The location is bound
			// before the stock room because its placeholder comes first in the text.
			stmt = trans.getConnection().prepareStatement("select RIS.PURCHASEORDERLINE_ID, RIS.STOCKRESERVATIONPERGRADE_ID, max(RIS.PURCHASEORDERNUMBER), "
					+ "P.PRODUCT_ID, P.CODE, P.TYPEOFMERCHANDISE, SD.SIZEDEFINITION_ID, SD.CODE, QG.QUALITYGRADE_ID, QG.CODE, POL.QUANTITYORDERED, "
					+ "sum(nvl(RIS.QUANTITY, 0)), sum(RIS.QTYPREPARED) + case when P.TYPEOFMERCHANDISE = 4 then sum(RIS.QTYEMBLEMPREPARED) else 0 end, max(RIS.RECEIVEDATE), min(nvl(RIS.CHECKEDOUTCOMPLETELY, 0)) "
					+ "from (select R.PURCHASEORDERLINE_ID, R.STOCKRESERVATIONPERGRADE_ID, R.PURCHASEORDERNUMBER, R.QUANTITY, R.RECEIVEDATE, R.CHECKEDOUTCOMPLETELY, "
					+ "nvl((select sum(WOLP.QTYPREPARED) from WORKORDERLINEPREPARATION WOLP where WOLP.RECEIVEINSTOCKHISTORY_ID = R.RECEIVEINSTOCKHISTORY_ID), 0) QTYPREPARED, "
					+ "nvl((select sum(WOLEP.QTYPREPARED) from WORKORDERLINEEMBLEMPREP WOLEP where WOLEP.RECEIVEINSTOCKHISTORY_ID = R.RECEIVEINSTOCKHISTORY_ID), 0) QTYEMBLEMPREPARED "
					+ "from RECEIVEINSTOCKHISTORY R where R.STOCKROOMLOCATION_ID = ? and R.PURCHASEORDERLINE_ID is not null) RIS "
					+ "join PURCHASEORDERLINE POL on POL.PURCHASEORDERLINE_ID = RIS.PURCHASEORDERLINE_ID "
					+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = RIS.STOCKRESERVATIONPERGRADE_ID "
					+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
					+ "join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
					+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID "
					+ "left outer join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID "
					+ "where SDI.STOCKROOM_ID = ? "
					+ "group by RIS.PURCHASEORDERLINE_ID, RIS.STOCKRESERVATIONPERGRADE_ID, P.PRODUCT_ID, P.CODE, P.TYPEOFMERCHANDISE, SD.SIZEDEFINITION_ID, SD.CODE, "
					+ "QG.QUALITYGRADE_ID, QG.CODE, POL.QUANTITYORDERED "
					+ (showCompletedLines ? "" : "having min(nvl(RIS.CHECKEDOUTCOMPLETELY, 0)) = 0 ")
					+ "order by 3, P.CODE, SD.CODE");
			// Order by 3 sorts by the purchase order number, then by product and size code.
			stmt.setLong(1, stockroomLocationID);
			stmt.setLong(2, stockroomID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				DTOCheckinMonitor line = new DTOCheckinMonitor();
				line.setPurchaseOrderLineID(rs.getLong(col++));
				line.setStockReservationPerGradeID(rs.getLong(col++));
				line.setPurchaseOrderNumber(rs.getLong(col++));
				long productID = rs.getLong(col++);
				line.setProduct(new DTOCode(productID, rs.getString(col++)));
				line.setTypeOfMerchandise(rs.getInt(col++));
				long sizeID = rs.getLong(col++);
				line.setSize(new DTOCode(sizeID, rs.getString(col++)));
				long gradeID = rs.getLong(col++);
				String gradeCode = rs.getString(col++);
				// The grade is joined with an outer join, so a reservation row without a matching
				// grade gives a NULL code and no grade.
				line.setPutAwayGrade(gradeCode == null ? null : new DTOCode(gradeID, gradeCode));
				line.setQTYOrdered(rs.getInt(col++));
				line.setQTYCheckedIn(rs.getInt(col++));
				line.setQTYPrepared(rs.getInt(col++));
				Timestamp lastCheckin = rs.getTimestamp(col++);
				line.setLastCheckinDate(lastCheckin == null ? null : new java.util.Date(lastCheckin.getTime()));
				// The minimum of the check-out flags is non-zero only when every check-in of the
				// line was checked out completely. Without showCompletedLines the HAVING clause
				// drops exactly those lines.
				line.setCompleted(rs.getInt(col++) != 0);
				lines.add(line);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}


	/**
	 * Moves the picked garments of a work order (of the origin) or of a delivery note (packingNote,
	 * woID being the note) from the stock room location they were loaded on to the other one:
	 * per reservation row the picked quantity, at most what the source location holds.
	 */
	@Override
	public void processWorkOrderToMove(Transaction trans, long woID, int origin, long sourceStockroomLocID, long targetStockromLocID, boolean packingNote, Date destDate)
			throws ServerArchipelException {
		// The picked quantities are read in full and the statement closed before any row is
		// changed, because each move runs further statements on the same connection.
		List<long[]> picked = new ArrayList<long[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(packingNote
					? "select PLL.STOCKRESERVATIONPERGRADE_ID, sum(nvl(PLLO.QTYPICKED, 0)) from PICKLISTLINEORIGIN PLLO, PICKLISTLINE PLL, PACKINGNOTELINE PNL "
							+ "where PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and PLLO.BASELINETABLE = 'PACKINGNOTELINE' and PLLO.BASELINETABLE_LINK_ID = PNL.PACKINGNOTELINE_ID "
							+ "and PNL.PACKINGNOTE_ID = ? group by PLL.STOCKRESERVATIONPERGRADE_ID"
					: "select PLL.STOCKRESERVATIONPERGRADE_ID, sum(nvl(PLLO.QTYPICKED, 0)) from PICKLISTLINEORIGIN PLLO, PICKLISTLINE PLL, WORKORDERLINE WOL "
							+ "where PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and PLLO.BASELINETABLE = 'WORKORDERLINE' and PLLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
							+ "and WOL.WORKORDER_ID = ? and PLLO.BASELINETYPE = ? group by PLL.STOCKRESERVATIONPERGRADE_ID");
			// The delivery note query has one placeholder; the work order query has a second one
			// for the origin.
			stmt.setLong(1, woID);
			if (!packingNote) {
				stmt.setInt(2, origin);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				picked.add(new long[] { rs.getLong(1), rs.getLong(2) });
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (long[] p : picked) {
			// The source row is loaded through getStockQuantity, which looks it up by reservation
			// row and location.
			StockQuantity source = getStockQuantity(trans, p[0], sourceStockroomLocID);
			// Only items without an ID code are moved, capped at what the source row holds.
			// Example: 7 picked with 5 at the source moves 5. Nothing is moved when there is no
			// source row or the cap is 0.
			long quantity = (source == null) ? 0 : Math.min(p[1], source.getQtyNonUnique());
			if (quantity <= 0) {
				continue;
			}
			// The source is decreased before the target is touched. If the target step fails, the
			// source has already been reduced within this transaction.
			decreaseQtyUniqueOrNotUnique(trans, p[0], sourceStockroomLocID, quantity, false);
			StockQuantity target = getStockQuantity(trans, p[0], targetStockromLocID);
			// With no row for the pair at the target, a new one is created holding the moved
			// quantity. Otherwise the quantity is added to the existing row.
			if (target == null) {
				target = new StockQuantity();
				target.setStockReservationPerGrade(new StockReservationPerGrade(p[0]));
				target.setStockRoomLocation(new StockRoomLocation(targetStockromLocID));
				target.setQtyNonUnique(quantity);
				create(trans, target);
			} else {
				updateQtyNONUniqueSQ(trans, p[0], (int) quantity, targetStockromLocID, true);
			}
		}
	}
}
