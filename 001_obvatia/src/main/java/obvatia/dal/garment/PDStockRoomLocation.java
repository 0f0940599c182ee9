/*
 * Maps stock room locations to and from the STOCKROOMLOCATION table and answers questions about
 * them: lookups by code, standard and overflow flags, stock held, volume used, truck locations,
 * and where a garment can be put. The base class runs create, store, loadInfo and remove with the
 * four SQL templates set in the constructor, and each of those methods binds or reads columns by
 * position in the order those templates give. Most lookups go through loadIDs, which first
 * collects the matching keys, then loads each location in full, including its location type.
 * selectLong gives -1 when there is no row or the value is NULL, and its callers turn that into 0,
 * null or a flag. All work runs on the connection of the Transaction passed in.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.StockRoom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.DescriptionObject;
import java.util.List;

/**
 * Persistence of stock room location (table STOCKROOMLOCATION).
 */
@Repository
public final class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> implements IPDStockRoomLocation {

	/**
	 * The column lists here fix the positions that create, store and loadInfo bind and read, so
	 * adding a column means changing the template and the matching method together. LOAD also
	 * reads DATELASTINVCHECK, which neither CREATE nor STORE writes.
	 */
	public PDStockRoomLocation() {
		CREATE = "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, AREACODE, LOCATIONCODE, LOCATIONTYPE_ID, ROWCODE, STOCKROOM_ID, NOOFITEMSSTOCKED, OVERFLOWLOCATION, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, STANDARDWMSOVERFLOWLOCATION, VOLUME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKROOMLOCATION set AREACODE = ?, LOCATIONCODE = ?, LOCATIONTYPE_ID = ?, ROWCODE = ?, STOCKROOM_ID = ?, NOOFITEMSSTOCKED = ?, OVERFLOWLOCATION = ?, STANDARDCHECKINLOCATION = ?, STANDARDPREWASHLOCATION = ?, STANDARDWMSOVERFLOWLOCATION = ?, VOLUME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOMLOCATION_ID = ?";
		LOAD = "select STOCKROOMLOCATION_ID, AREACODE, LOCATIONCODE, LOCATIONTYPE_ID, ROWCODE, STOCKROOM_ID, NOOFITEMSSTOCKED, OVERFLOWLOCATION, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, STANDARDWMSOVERFLOWLOCATION, VOLUME, DATELASTINVCHECK, SYSTEMUSER_ID, TIMESTAMP from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
		REMOVE = "delete from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockRoomLocation obj, long sysUserID) throws Exception {
		// The key is taken from getTableNextID before the insert and bound as parameter 1, so the
		// caller gets the new key without reading the row back.
		long id = getTableNextID(conn, "STOCKROOMLOCATION");
		// col walks the 14 placeholders of CREATE from left to right; each setter below must stay
		// in the same order as the column list.
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getAreaCode());
		stmt.setString(col++, obj.getLocationCode());
		// A missing location type or stock room is bound as SQL NULL, not 0; loadInfo turns both
		// NULL and 0 back into null.
		if (obj.getLocationType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLocationType().getID());
		}
		stmt.setString(col++, obj.getRowCode());
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		stmt.setLong(col++, obj.getNoOfItemsStocked());
		// Flags are stored as 'Y' or 'N'; loadInfo treats any other value, NULL included, as
		// false.
		stmt.setString(col++, obj.isOverflowLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardCheckinLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardPrewashLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardWMSOverflowLocation() ? "Y" : "N");
		stmt.setLong(col++, obj.getVolume());
		stmt.setLong(col++, sysUserID);
		// The timestamp is the server clock at the moment of writing and the user is the sysUserID
		// argument, not values held by obj.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoomLocation obj, long sysUserID) throws Exception {
		// Same binding order as create without the key; the key is bound last, as parameter 14,
		// for the where clause.
		int col = 1;
		stmt.setString(col++, obj.getAreaCode());
		stmt.setString(col++, obj.getLocationCode());
		if (obj.getLocationType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLocationType().getID());
		}
		stmt.setString(col++, obj.getRowCode());
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		stmt.setLong(col++, obj.getNoOfItemsStocked());
		stmt.setString(col++, obj.isOverflowLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardCheckinLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardPrewashLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardWMSOverflowLocation() ? "Y" : "N");
		stmt.setLong(col++, obj.getVolume());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means no row has that key; this is raised as an SQLException carrying
		// NO_DATA_FOUND rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockRoomLocation obj) throws Exception {
		// The statement is LOAD, whose only placeholder is the key.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key, which obj already holds.
			int col = 2;
			obj.setAreaCode(rs.getString(col++));
			obj.setLocationCode(rs.getString(col++));
			long locationTypeID = rs.getLong(col++);
			// getLong gives 0 for NULL, and wasNull must be asked straight after it; both NULL and
			// 0 give no type. The LocationType made here holds only its key.
			obj.setLocationType((rs.wasNull() || locationTypeID == 0) ? null : new LocationType(locationTypeID));
			obj.setRowCode(rs.getString(col++));
			long stockRoomID = rs.getLong(col++);
			obj.setStockRoom((rs.wasNull() || stockRoomID == 0) ? null : new StockRoom(stockRoomID));
			obj.setNoOfItemsStocked(rs.getLong(col++));
			obj.setOverflowLocation("Y".equals(rs.getString(col++)));
			obj.setStandardCheckinLocation("Y".equals(rs.getString(col++)));
			obj.setStandardPrewashLocation("Y".equals(rs.getString(col++)));
			obj.setStandardWMSOverflowLocation("Y".equals(rs.getString(col++)));
			obj.setVolume(rs.getLong(col++));
			// getDate keeps only the date part of the column value.
			obj.setDateLastInvCheck(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The location with its location type (code, picking flag), as the screens show and test it. */
	@Override
	public void loadInfo(Transaction trans, StockRoomLocation obj) throws ServerArchipelException {
		// The base class loads the row first; only then is the location type's key known, so the
		// type's code and flags can be loaded on the same transaction on top of the bare key.
		super.loadInfo(trans, obj);
		if (obj.getLocationType() != null) {
			new PDLocationType().loadInfo(trans, obj.getLocationType());
		}
	}

	/**
	 * Runs a query whose first column is a location key and returns the locations in query order,
	 * each loaded in full. Keys are collected and the statement closed before any location is
	 * loaded, so no result set stays open while loadInfo runs its own queries.
	 */
	private ArrayList loadIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameter i goes to placeholder i + 1: Strings are bound as strings, everything else
			// is cast to Number and bound as a long. For example, (stockRoomID, rowCode,
			// locationCode) binds long, string, string to placeholders 1, 2 and 3.
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof String) {
					stmt.setString(i + 1, (String) params[i]);
				} else {
					stmt.setLong(i + 1, ((Number) params[i]).longValue());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The finally block closes the result set and statement whether the query succeeded or
			// not.
			DbUtils.close(rs, stmt);
		}
		// Each key costs one load of the row plus one of its location type, so a query that
		// matches n locations runs about 2n further queries.
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StockRoomLocation srl = new StockRoomLocation(((Long) id).longValue());
			loadInfo(trans, srl);
			result.add(srl);
		}
		return result;
	}

	/**
	 * Gives the first column of the first row as a long, binding parameters the same way as
	 * loadIDs. A stored value of -1 cannot be told apart from "no row", so it is used only for
	 * keys, counts and sums.
	 */
	private long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof String) {
					stmt.setString(i + 1, (String) params[i]);
				} else {
					stmt.setLong(i + 1, ((Number) params[i]).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
				// An aggregate such as min over no rows still gives one row with a NULL value;
				// wasNull makes that -1 instead of the 0 that getLong gives.
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The key of the location of the stock room with the row and location code; -1 when none.
	 */
	@Override
	public long getStockRoomLocationID(Transaction tr, long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException {
		// The query has no order by, so if several locations share these codes, whichever row the
		// database gives first is used.
		return selectLong(tr, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and ROWCODE = ? and LOCATIONCODE = ?", stockRoomID, rowCode, locationCode);
	}

	/**
	 * The location of the stock room with the row and location code; null when none.
	 */
	@Override
	public StockRoomLocation getStockRoomLocation(Transaction trans, long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException {
		// Same condition as getStockRoomLocationID, but every match is loaded in full before the
		// first one is returned.
		ArrayList result = loadIDs(trans, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and ROWCODE = ? and LOCATIONCODE = ?",
				stockRoomID, rowCode, locationCode);
		return result.isEmpty() ? null : (StockRoomLocation) result.get(0);
	}

	/**
	 * The same within an area of the stock room.
	 */
	@Override
	public StockRoomLocation getStockRoomLocation(Transaction trans, long stockroomID, String rowCode, String locationCode, String areaCode) throws ServerArchipelException {
		ArrayList result = loadIDs(trans, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and ROWCODE = ? and LOCATIONCODE = ? and AREACODE = ?",
				stockroomID, rowCode, locationCode, areaCode);
		return result.isEmpty() ? null : (StockRoomLocation) result.get(0);
	}

	/**
	 * The standard location of the stock room of a kind (the flag column given, for example
	 * STANDARDCHECKINLOCATION); null when it has none.
	 */
	@Override
	public StockRoomLocation getStandardStockRoomLocation(Transaction trans, long stockroomID, String locationTypeColumn) throws ServerArchipelException {
		// A column name cannot be a bind parameter, so it is put into the SQL text as given; it
		// must be one of the flag columns of STOCKROOMLOCATION. Ordering by key makes the lowest
		// key win when several locations carry the flag.
		ArrayList result = loadIDs(trans, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and " + locationTypeColumn + " = 'Y' "
				+ "order by STOCKROOMLOCATION_ID", stockroomID);
		return result.isEmpty() ? null : (StockRoomLocation) result.get(0);
	}

	/**
	 * The check-in, prewash and WMS overflow standard locations of the stock room.
	 */
	@Override
	public ArrayList getStandardStockLocationsCheckInPrewashWMS(Transaction trans, long stockRoomID) throws ServerArchipelException {
		// A location carrying two or three of these flags appears once, since each location row is
		// matched only once.
		return loadIDs(trans, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and (STANDARDCHECKINLOCATION = 'Y' "
				+ "or STANDARDPREWASHLOCATION = 'Y' or STANDARDWMSOVERFLOWLOCATION = 'Y') order by STOCKROOMLOCATION_ID", stockRoomID);
	}

	/**
	 * The locations where the reservation row has stock.
	 */
	@Override
	public ArrayList getStockRoomLocationsWithQty(Transaction trans, long stockRoomID, long srpgID) throws ServerArchipelException {
		// A location counts when either quantity is above zero, with NULL quantities read as 0.
		// Locations come by row code and then location code.
		return loadIDs(trans, "select SRL.STOCKROOMLOCATION_ID from STOCKROOMLOCATION SRL, STOCKQUANTITY SQ where SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID "
				+ "and SRL.STOCKROOM_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = ? and (nvl(SQ.QTYNONUNIQUE, 0) > 0 or nvl(SQ.QTYUNIQUE, 0) > 0) "
				+ "order by SRL.ROWCODE, SRL.LOCATIONCODE", stockRoomID, srpgID);
	}

	/**
	 * The volume that the garments at the location take (unique ones, and without an ID code
	 * when asked), in volume units of their products.
	 */
	@Override
	public long getUsedVolum(Transaction trans, long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException {
		// Sums (unique [+ non-unique]) × VOLUMEUNITS over the stock quantities at the location,
		// joining quantity to reservation, definition and product. For 3 unique and 2 non-unique
		// garments of a product with 4 units this gives 12, or 20 with alsoNonUnique; the outer
		// nvl gives 0 when no rows join.
		long used = selectLong(trans, "select nvl(sum((nvl(SQ.QTYUNIQUE, 0)" + (alsoNonUnique ? " + nvl(SQ.QTYNONUNIQUE, 0)" : "") + ") * nvl(PR.VOLUMEUNITS, 0)), 0) "
				+ "from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT PR where SQ.STOCKROOMLOCATION_ID = ? "
				+ "and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
				+ "and SDI.PRODUCT_ID = PR.PRODUCT_ID", stockroomLocationID);
		// The -1 that selectLong gives for a missing result becomes 0, so callers can add the
		// value to other volumes.
		return used < 0 ? 0 : used;
	}

	/**
	 * The volume that the garments without an ID code at the location take.
	 */
	@Override
	public long getUsedVolumNonUniqueSQ(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		// Two separate sums subtracted: in the example above 20 - 12 = 8, which is 2 non-unique
		// garments × 4 units.
		return getUsedVolum(trans, stockRoomLocationID, true) - getUsedVolum(trans, stockRoomLocationID, false);
	}

	/**
	 * Whether the location may be removed: 0 when it holds no garments and is no standard
	 * location of a product, 1 when it holds garments, 2 when it is a standard location.
	 */
	@Override
	public int canDeleteStockRoomLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		// Garments are checked first, so a location that both holds garments and is a standard
		// location gives 1, not 2.
		long garments = selectLong(trans, "select nvl(sum(nvl(QTYUNIQUE, 0) + nvl(QTYNONUNIQUE, 0)), 0) from STOCKQUANTITY where STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		if (garments > 0) {
			return 1;
		}
		long standard = selectLong(trans, "select count(*) from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		// count(*) always returns one row, so selectLong never gives -1 here.
		return standard > 0 ? 2 : 0;
	}

	/**
	 * The location is no longer the standard location of any product.
	 */
	@Override
	public void disconnectProductsFromLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The per-size rows are found through the product rows that point at this location, so
			// they have to be deleted while those product rows still exist.
			stmt = trans.getConnection().prepareStatement("delete from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERPRODUCT_ID in "
					+ "(select STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?)");
			stmt.setLong(1, stockRoomLocationID);
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused; the finally block
			// closes only the second one.
			DbUtils.close(stmt);
			stmt = trans.getConnection().prepareStatement("delete from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?");
			stmt.setLong(1, stockRoomLocationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The stock definition of the garments at the location (the first one); null when empty.
	 */
	@Override
	public StockDefinitionPerItem getSDIFromStockRoomLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		// min picks one definition when the location holds several; no matching rows give NULL,
		// which selectLong turns into -1 and the check turns into null. The returned object holds
		// only the key.
		long sdiID = selectLong(trans, "select min(SRG.STOCKDEFINITIONPERITEM_ID) from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG "
				+ "where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SQ.STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		return sdiID > 0 ? new StockDefinitionPerItem(sdiID) : null;
	}

	/**
	 * The standard locations of the stock room for stock of the kind given (owned by the
	 * customer or not, of the customer or general); only empty ones when asked.
	 */
	@Override
	public ArrayList getAvailableStandardLocations(Transaction trans, long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty) throws ServerArchipelException {
		// A customer key of 0 or less becomes -1, and nvl turns a NULL CUSTOMER_ID into -1, so
		// without a customer only general locations match. distinct is needed because one location
		// can be the standard location of several products; "empty" means no stock quantity row
		// with a positive quantity.
		return loadIDs(trans, "select distinct SRL.STOCKROOMLOCATION_ID from STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP "
				+ "where SLPP.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ? and SLPP.CUSTOMEROWNED = ? and nvl(SLPP.CUSTOMER_ID, -1) = ?"
				+ (onlyEmpty ? " and not exists (select 1 from STOCKQUANTITY SQ where SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID "
						+ "and (nvl(SQ.QTYUNIQUE, 0) > 0 or nvl(SQ.QTYNONUNIQUE, 0) > 0))" : ""),
				stockRoomID, customerOwned ? "Y" : "N", customerID > 0 ? customerID : -1L);
	}

	/**
	 * The different row codes of the stock room locations that meet the criteria, in order.
	 */
	@Override
	public ArrayList getAllStockRoomLocationRows(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return selectDistinct(trans, "ROWCODE", sc);
	}

	/**
	 * The different location codes of the stock room locations that meet the criteria, in order.
	 */
	@Override
	public ArrayList getAllStockRoomLocationLocations(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return selectDistinct(trans, "LOCATIONCODE", sc);
	}

	/**
	 * The different area codes of the stock room locations that meet the criteria, in order.
	 */
	@Override
	public ArrayList getAllAreasForStockRoomLocation(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return selectDistinct(trans, "AREACODE", sc);
	}

	/**
	 * The column of a criteria field: the stock room screen names the stock room by its property
	 * and the location type with the alias of its own queries; MoveStockWithinStockroomForm names
	 * the location type by its property and the area with the alias "sl".
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Any property not named here is returned unchanged and used as a column name as it
		// stands.
		if (property.equals("stockRoom")) return "STOCKROOM_ID";
		if (property.equals("A.LOCATIONTYPE_ID") || property.equals("locationType")) return "LOCATIONTYPE_ID";
		if (property.equals("sl.areacode")) return "AREACODE";
		return property;
	}

	/**
	 * Gives the distinct non-NULL values of one column as strings, sorted by the database. The
	 * column name goes into the SQL text; criteria from getSQLWhere are added with "and", and a
	 * null sc selects over all locations.
	 */
	private ArrayList selectDistinct(Transaction trans, String column, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With no criteria or an empty where clause the statement has no placeholders, so
			// binding is skipped to match.
			String sqlWhere = (sc == null) ? null : getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select distinct " + column + " from STOCKROOMLOCATION where " + column + " is not null"
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by " + column);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The first column of the first row of the query, with the criteria (on columns) added.
	 */
	@Override
	public Object selectOneColumnGeneric(Transaction trans, String sql, SelectionCriteria sc) throws ServerArchipelException {
		// Hands the transaction's connection to the base class overload that takes a connection.
		return selectOneColumnGeneric(trans.getConnection(), sql, sc);
	}

	/**
	 * The location in the stock room of the unique item with the ID code; null when the item is
	 * not at a location of that stock room.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationFromUniqueID(Transaction trans, long stockRoomID, String uniqueIDCode) throws ServerArchipelException {
		// -1 marks "no row found" and is checked after the statement is closed.
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The item is found by PRIMARYID, and its location through UNIQUEITEMFIXEDINFO; the
			// stock room condition gives null for an item held at a location of another stock
			// room.
			stmt = trans.getConnection().prepareStatement("select SRL.STOCKROOMLOCATION_ID from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, STOCKROOMLOCATION SRL "
					+ "where UI.PRIMARYID = ? and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIFI.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ?");
			stmt.setString(1, uniqueIDCode);
			stmt.setLong(2, stockRoomID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id < 0) {
			return null;
		}
		StockRoomLocation location = new StockRoomLocation(id);
		// Loaded through the base class's load rather than the two-argument loadInfo that the
		// other lookups use.
		load(trans, location);
		return location;
	}

	/**
	 * The location of the stock room where a garment of the product and size goes: the location
	 * that holds most of that stock (owned by the customer or not, of the related customer or
	 * general) of a grade of the condition given (N new, U used, D used and defective); else the
	 * product's standard location; null when neither is there.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationsUI(Transaction trans, long productID, long stockroomID, long sizeID, long customerRelatedID, boolean customerOwned, String newCode) throws ServerArchipelException {
		// "U" chooses used and not defective, "D" used and defective, and any other code, null
		// included, new garments. Only these fixed SQL fragments reach the query text.
		String gradeCondition = "U".equals(newCode) ? "QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'N'"
				: "D".equals(newCode) ? "QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'Y'" : "QG.NEWGARMENT = 'Y'";
		// Groups the stock per location and orders by total quantity, highest first, with the key
		// breaking ties. For example, location 3 with 8 garments comes before locations 2 and 7
		// with 5 each, and 2 before 7. Every match is loaded in full though only the first is
		// used.
		ArrayList result = loadIDs(trans, "select SQ.STOCKROOMLOCATION_ID from STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG, STOCKQUANTITY SQ "
				+ "where SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SDI.STOCKROOM_ID = ? and SDI.CUSTOMEROWNED = ? and nvl(SDI.CUSTOMER_ID, -1) = ? "
				+ "and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID and " + gradeCondition + " "
				+ "and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
				+ "group by SQ.STOCKROOMLOCATION_ID order by sum(nvl(SQ.QTYUNIQUE, 0) + nvl(SQ.QTYNONUNIQUE, 0)) desc, SQ.STOCKROOMLOCATION_ID",
				productID, sizeID, stockroomID, customerOwned ? "Y" : "N", customerRelatedID > 0 ? customerRelatedID : -1L);
		if (result.isEmpty()) {
			// Fallback: standard locations that are active (NULL counts as active) and either not
			// defined per size or listing this size, by priority and then key. sizeID is bound
			// last because its placeholder sits in the subquery at the end of the text.
			result = loadIDs(trans, "select SLPP.STOCKROOMLOCATION_ID from STANDARDLOCATIONPERPRODUCT SLPP, STOCKROOMLOCATION SRL "
					+ "where SLPP.PRODUCT_ID = ? and SLPP.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ? "
					+ "and SLPP.CUSTOMEROWNED = ? and nvl(SLPP.CUSTOMER_ID, -1) = ? and nvl(SLPP.ACTIVE, 'Y') = 'Y' "
					+ "and (nvl(SLPP.DEFINEPERSIZE, 'N') = 'N' or exists (select 1 from STANDARDLOCATIONPERSIZE SLPS "
					+ "where SLPS.STANDARDLOCATIONPERPRODUCT_ID = SLPP.STANDARDLOCATIONPERPRODUCT_ID and SLPS.SIZEDEFINITION_ID = ?)) "
					+ "order by SLPP.PRIORITY, SLPP.STANDARDLOCATIONPERPRODUCT_ID",
					productID, stockroomID, customerOwned ? "Y" : "N", customerRelatedID > 0 ? customerRelatedID : -1L, sizeID);
		}
		return result.isEmpty() ? null : (StockRoomLocation) result.get(0);
	}

	/**
	 * Whether the location is of the location type with the code.
	 */
	@Override
	public boolean checkLocationTypeForStockRoomLocation(Transaction trans, long stockRoomLocationID, String locationTypeCode) throws ServerArchipelException {
		// A location without a location type joins no LOCATIONTYPE row and so gives false.
		return selectLong(trans, "select count(*) from STOCKROOMLOCATION SRL, LOCATIONTYPE LT where SRL.STOCKROOMLOCATION_ID = ? "
				+ "and LT.LOCATIONTYPE_ID = SRL.LOCATIONTYPE_ID and LT.CODE = ?", stockRoomLocationID, locationTypeCode) > 0;
	}

	/**
	 * The products stored at the location (with stock, or also without when asked), with code
	 * and description in the session's language, by code.
	 */
	@Override
	public ArrayList getAllProductsPerStockRoomLocation(Transaction trans, long stockroomLocationID, boolean showZeroQty) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The description subselect stands before the where clause in the text, so its
			// language placeholder is bound first and the location second.
			stmt = trans.getConnection().prepareStatement("select PR.PRODUCT_ID, PR.CODE, " + getCFsDescriptionSubSelect("PR.PRODUCT_ID", "PRODUCT")
					+ " from PRODUCT PR where exists (select 1 from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
					+ "where SQ.STOCKROOMLOCATION_ID = ? and SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
					+ "and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and SDI.PRODUCT_ID = PR.PRODUCT_ID"
					+ (showZeroQty ? "" : " and (nvl(SQ.QTYUNIQUE, 0) > 0 or nvl(SQ.QTYNONUNIQUE, 0) > 0)") + ") order by PR.CODE");
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, stockroomLocationID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				// Only the key, code and one description in the current language are set on each
				// product.
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				result.add(product);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The sizes in stock at the location (of the product, or of any product with -1), with code
	 * and description in the session's language, by code.
	 */
	@Override
	public ArrayList getAllSizesPerStockRoomLocation(Transaction trans, long stockroomLocationID, long productID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike the product query, sizes held only with zero quantities are always left out;
			// the product filter is added only for a key above 0.
			stmt = trans.getConnection().prepareStatement("select SD.SIZEDEFINITION_ID, SD.CODE, " + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ " from SIZEDEFINITION SD where exists (select 1 from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
					+ "where SQ.STOCKROOMLOCATION_ID = ? and SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
					+ "and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ (productID > 0 ? "and SDI.PRODUCT_ID = ? " : "") + "and (nvl(SQ.QTYUNIQUE, 0) > 0 or nvl(SQ.QTYNONUNIQUE, 0) > 0)) order by SD.CODE");
			// idx follows the placeholders: language, location, and the product only when its
			// filter was added.
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, stockroomLocationID);
			if (productID > 0) {
				stmt.setLong(idx++, productID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SizeDefinition size = new SizeDefinition(rs.getLong(1));
				size.setCode(rs.getString(2));
				size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				result.add(size);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The stock location of the truck that drives the route of the route control; null when the
	 * route has no truck or the truck no location.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException {
		// Route control leads to its route and the route to its truck; a control whose route has
		// no truck, or whose truck has no location, joins no row and gives null.
		ArrayList result = loadIDs(trans, "select T.STOCKROOMLOCATION_ID from ROUTECONTROL RC, ROUTE R, TRUCK T where RC.ROUTECONTROL_ID = ? "
				+ "and R.ROUTE_ID = RC.ROUTE_ID and T.TRUCK_ID = R.TRUCK_ID and T.STOCKROOMLOCATION_ID is not null", routeControlID);
		return result.isEmpty() ? null : (StockRoomLocation) result.get(0);
	}

	/**
	 * The locations of the stock room that are truck locations: of the truck given, or of every
	 * truck with -1.
	 */
	@Override
	public ArrayList getStockRoomLocationTruck(Transaction trans, long stockroomID, long truckID) throws ServerArchipelException {
		// With a truck key the result holds that truck's location only if it lies in this stock
		// room; otherwise every truck location of the stock room, distinct because trucks may
		// share a location.
		if (truckID > 0) {
			return loadIDs(trans, "select SRL.STOCKROOMLOCATION_ID from TRUCK T, STOCKROOMLOCATION SRL where T.TRUCK_ID = ? "
					+ "and SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ?", truckID, stockroomID);
		}
		return loadIDs(trans, "select distinct SRL.STOCKROOMLOCATION_ID from TRUCK T, STOCKROOMLOCATION SRL "
				+ "where SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ? order by SRL.STOCKROOMLOCATION_ID", stockroomID);
	}


	/**
	 * The locations of the stock room where a garment can be put (fields of the criteria:
	 * stockRoomID, productID, sizeDefinitionID, customerRelatedID, customerOwned, isGradeNew or
	 * gradeAllowed, standardVSOverflow, volumeCheck, productVolumeUnits, noBlock, noService);
	 * see the five-argument form.
	 */
	@Override
	public ArrayList getAvailableLocations(Transaction trans, SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
		// No locations are excluded and receiveItems is false, so a volume check counts only
		// garments with an ID code.
		return getAvailableLocations(trans, sc, selectJustNeeded, null, false);
	}

	/**
	 * Standard locations of the product (and size, customer, ownership and grade) unless
	 * standardVSOverflow is false, then the overflow locations of the stock room; noBlock and
	 * noService exclude location types. With volumeCheck only locations with room for the
	 * garment's volume count (garments without an ID code too when items are received).
	 * Locations already selected are left out; with selectJustNeeded only the first one found
	 * is given. In order of priority and location code.
	 */
	@Override
	public ArrayList getAvailableLocations(Transaction trans, SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems)
			throws ServerArchipelException {
		// With no standardVSOverflow condition standard locations are searched; any value other
		// than Boolean TRUE switches to overflow locations.
		Object standardValue = criteriaValue(sc, "standardVSOverflow");
		boolean standard = standardValue == null || Boolean.TRUE.equals(standardValue);
		// params gathers the bind values in the order their placeholders are appended to sql; the
		// two must stay in step.
		ArrayList params = new ArrayList();
		StringBuilder sql = new StringBuilder();
		if (standard) {
			// A location can be the standard location of several product rows, so its lowest
			// priority is taken; the grouping for this is added further down.
			sql.append("select SRL.STOCKROOMLOCATION_ID, min(nvl(SLPP.PRIORITY, 0)) PRIO, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE from STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP "
					+ "where SLPP.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SLPP.ACTIVE = 'Y'");
			Object productID = criteriaValue(sc, "productID");
			if (productID != null) {
				sql.append(" and SLPP.PRODUCT_ID = ?");
				params.add(productID);
			}
			Object sizeID = criteriaValue(sc, "sizeDefinitionID");
			if (sizeID != null) {
				sql.append(" and (nvl(SLPP.DEFINEPERSIZE, 'N') = 'N' or exists (select 1 from STANDARDLOCATIONPERSIZE SLS "
						+ "where SLS.STANDARDLOCATIONPERPRODUCT_ID = SLPP.STANDARDLOCATIONPERPRODUCT_ID and SLS.SIZEDEFINITION_ID = ?))");
				params.add(sizeID);
			}
			Object customerID = criteriaValue(sc, "customerRelatedID");
			// The customer condition is always added: without customerRelatedID it binds -1, which
			// matches only general standard locations.
			sql.append(" and nvl(SLPP.CUSTOMER_ID, -1) = ?");
			params.add(customerID == null ? Long.valueOf(-1) : customerID);
			Object customerOwned = criteriaValue(sc, "customerOwned");
			if (customerOwned != null) {
				sql.append(" and SLPP.CUSTOMEROWNED = ?");
				params.add(Boolean.TRUE.equals(customerOwned) ? "Y" : "N");
			}
			Object grade = criteriaValue(sc, "gradeAllowed");
			Object gradeNew = criteriaValue(sc, "isGradeNew");
			// gradeAllowed wins over isGradeNew; isGradeNew TRUE gives "N", any other value "U".
			// Locations whose ALLOWEDGRADE is NULL or 'B' accept any grade.
			if (grade == null && gradeNew != null) {
				grade = Boolean.TRUE.equals(gradeNew) ? "N" : "U";
			}
			if (grade != null) {
				sql.append(" and (nvl(SLPP.ALLOWEDGRADE, 'B') = 'B' or SLPP.ALLOWEDGRADE = ?)");
				params.add(grade.toString());
			}
		} else {
			// Overflow locations all get priority 0 and no product, size, customer or grade
			// filter, so the order is by area, row and location code.
			sql.append("select SRL.STOCKROOMLOCATION_ID, 0 PRIO, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE from STOCKROOMLOCATION SRL where SRL.OVERFLOWLOCATION = 'Y'");
		}
		Object stockRoomID = criteriaValue(sc, "stockRoomID");
		if (stockRoomID != null) {
			sql.append(" and SRL.STOCKROOM_ID = ?");
			params.add(stockRoomID);
		}
		// For each of these fields the condition's own operator is turned into SQL by
		// getRelationalOperator and applied to the location type key, with a location without a
		// type read as -1.
		for (String field : new String[] { "noBlock", "noService" }) {
			SelectionCriteria.ConditionObject co = (sc == null) ? null : sc.getConditionForField(field);
			if (co != null && co.value != null) {
				sql.append(" and nvl(SRL.LOCATIONTYPE_ID, -1) ").append(getRelationalOperator(co.relOperator)).append(" ?");
				params.add(co.value);
			}
		}
		// Only the standard query uses min(), so only it needs the group by.
		if (standard) {
			sql.append(" group by SRL.STOCKROOMLOCATION_ID, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE");
		}
		sql.append(" order by PRIO, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE");

		// The volume check is switched on by the mere presence of the condition, whatever its
		// value.
		boolean volumeCheck = sc != null && sc.getConditionForField("volumeCheck") != null;
		long volumeUnits = 0;
		if (volumeCheck) {
			Object units = criteriaValue(sc, "productVolumeUnits");
			Object productID = criteriaValue(sc, "productID");
			if (units != null) {
				// Fractional volume is rounded up, so 2.3 units counts as 3 and a garment is never
				// taken as smaller than it is.
				volumeUnits = (long) Math.ceil(((Number) units).doubleValue());
			} else if (productID != null) {
				volumeUnits = selectLong(trans, "select nvl(VOLUMEUNITS, 0) from PRODUCT where PRODUCT_ID = ?", productID);
			}
		}
		// Excluded keys are built as Long whether a location or a number is given, because
		// contains compares with equals against the Long keys read below.
		List<Long> excluded = new ArrayList<Long>();
		if (alreadySelectedSRL != null) {
			for (Object o : alreadySelectedSRL) {
				excluded.add(Long.valueOf(o instanceof StockRoomLocation ? ((StockRoomLocation) o).getID() : ((Number) o).longValue()));
			}
		}

		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				Object p = params.get(i);
				if (p instanceof String) {
					stmt.setString(i + 1, (String) p);
				} else {
					stmt.setLong(i + 1, ((Number) p).longValue());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Exclusion and volume are checked in Java after the query, so every key is read, but with
		// selectJustNeeded loading stops at the first location kept.
		for (Object id : ids) {
			if (excluded.contains(id)) {
				continue;
			}
			StockRoomLocation srl = new StockRoomLocation(((Long) id).longValue());
			loadInfo(trans, srl);
			// A location volume of 0 or less means no limit. With 20 units used, a garment of 4
			// and a volume of 22, 24 > 22 skips the location; receiveItems decides whether
			// garments without an ID code count as used.
			if (volumeCheck && srl.getVolume() > 0 && getUsedVolum(trans, srl.getID(), receiveItems) + volumeUnits > srl.getVolume()) {
				continue;
			}
			result.add(srl);
			if (selectJustNeeded) {
				break;
			}
		}
		return result;
	}

	/**
	 * Gives null when there are no criteria, no condition for the field, or a condition without a
	 * value.
	 */
	private static Object criteriaValue(SelectionCriteria sc, String field) {
		if (sc == null) {
			return null;
		}
		SelectionCriteria.ConditionObject co = sc.getConditionForField(field);
		return co == null ? null : co.value;
	}

	/**
	 * Whether every location already selected is still one where the garment can be put.
	 */
	@Override
	public boolean areLocationsStillValid(Transaction trans, SelectionCriteria sc, ArrayList alreadySelectedSRL) throws ServerArchipelException {
		// Nothing selected means nothing can have become invalid.
		if (alreadySelectedSRL == null || alreadySelectedSRL.isEmpty()) {
			return true;
		}
		// The full list is asked for with no exclusions and no stop after the first, so a selected
		// location stays valid exactly when the criteria would still offer it; its volume check
		// counts only unique garments.
		ArrayList available = getAvailableLocations(trans, sc, false, null, false);
		for (Object o : alreadySelectedSRL) {
			// Each selected entry may be a location or a numeric key; the search runs through the
			// whole available list for each one.
			long id = o instanceof StockRoomLocation ? ((StockRoomLocation) o).getID() : ((Number) o).longValue();
			boolean found = false;
			for (Object a : available) {
				if (((StockRoomLocation) a).getID() == id) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The stock room locations that the criteria (on columns) select and that are standard
	 * location of a product, by area, row and location code.
	 */
	@Override
	public ArrayList getAllStockRoomLocationWithSPL(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			String sqlWhere = (sc == null) ? null : getSQLWhere(sc);
			// The outer table has no alias so that the criteria's plain column names fit; the
			// subquery reaches it by its full name STOCKROOMLOCATION.
			stmt = trans.getConnection().prepareStatement("select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where exists (select 1 from STANDARDLOCATIONPERPRODUCT SLPP "
					+ "where SLPP.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID)" + (sqlWhere != null ? " and " + sqlWhere : "")
					+ " order by AREACODE, ROWCODE, LOCATIONCODE");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		// As in loadIDs, keys are read and the statement closed before each location is loaded in
		// full.
		for (Object id : ids) {
			StockRoomLocation srl = new StockRoomLocation(((Long) id).longValue());
			loadInfo(trans, srl);
			result.add(srl);
		}
		return result;
	}

	/**
	 * The locations of the stock room that stock can be moved to from another location: of the
	 * location type and area when given, not the location moved from; overflow locations, or the
	 * standard locations of every product moved (for the size when given, and for the customer
	 * and ownership of the stock). By area, row and location code.
	 */
	@Override
	public ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(Transaction trans, long stockroomID, long locationTypeID, String area, boolean overflowLocations,
			long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID)
			throws ServerArchipelException {
		ArrayList params = new ArrayList();
		// The stock room and the location moved from are always the first two parameters.
		StringBuilder sql = new StringBuilder("select SRL.STOCKROOMLOCATION_ID from STOCKROOMLOCATION SRL where SRL.STOCKROOM_ID = ? and SRL.STOCKROOMLOCATION_ID <> ?");
		params.add(Long.valueOf(stockroomID));
		params.add(Long.valueOf(exceptingStockRoomLocationID));
		if (locationTypeID > 0) {
			sql.append(" and SRL.LOCATIONTYPE_ID = ?");
			params.add(Long.valueOf(locationTypeID));
		}
		// A blank or whitespace-only area adds no condition.
		if (area != null && area.trim().length() > 0) {
			sql.append(" and SRL.AREACODE = ?");
			params.add(area);
		}
		// Overflow wins over products; without overflow and with no product list, no flag or
		// standard condition is added at all.
		if (overflowLocations) {
			sql.append(" and SRL.OVERFLOWLOCATION = 'Y'");
		} else if (productIDs != null) {
			// One exists clause per product, joined by "and", so a location must be a standard
			// location of every product moved; for products 10 and 11 two clauses with their own
			// parameters are added.
			for (Object productID : productIDs) {
				sql.append(" and exists (select 1 from STANDARDLOCATIONPERPRODUCT SLPP where SLPP.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SLPP.ACTIVE = 'Y' "
						+ "and SLPP.PRODUCT_ID = ? and nvl(SLPP.CUSTOMER_ID, -1) = ? and SLPP.CUSTOMEROWNED = ?");
				// The list may hold Product objects or keys; a key is passed on as it is, so it
				// must be a Number or a String for loadIDs to bind it.
				params.add(productID instanceof Product ? Long.valueOf(((Product) productID).getID()) : productID);
				// The customer counts only when the stock is customer related and the key is above
				// 0; otherwise -1 matches general standard locations.
				params.add(Long.valueOf(stockCustomerRelated && relatedCustomerID > 0 ? relatedCustomerID : -1));
				params.add(stockCustomerOwned ? "Y" : "N");
				if (selectedSizeID > 0) {
					sql.append(" and (nvl(SLPP.DEFINEPERSIZE, 'N') = 'N' or exists (select 1 from STANDARDLOCATIONPERSIZE SLS "
							+ "where SLS.STANDARDLOCATIONPERPRODUCT_ID = SLPP.STANDARDLOCATIONPERPRODUCT_ID and SLS.SIZEDEFINITION_ID = ?))");
					params.add(Long.valueOf(selectedSizeID));
				}
				// Closes the exists clause after the optional size condition.
				sql.append(")");
			}
		}
		sql.append(" order by SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE");
		// params becomes the varargs array of loadIDs, which binds it in placeholder order.
		return loadIDs(trans, sql.toString(), params.toArray());
	}
}
