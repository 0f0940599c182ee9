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

/**
 * Persistence of stock room location (table STOCKROOMLOCATION).
 */
@Repository
public final class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> implements IPDStockRoomLocation {

	public PDStockRoomLocation() {
		CREATE = "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, AREACODE, LOCATIONCODE, LOCATIONTYPE_ID, ROWCODE, STOCKROOM_ID, NOOFITEMSSTOCKED, OVERFLOWLOCATION, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, STANDARDWMSOVERFLOWLOCATION, VOLUME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKROOMLOCATION set AREACODE = ?, LOCATIONCODE = ?, LOCATIONTYPE_ID = ?, ROWCODE = ?, STOCKROOM_ID = ?, NOOFITEMSSTOCKED = ?, OVERFLOWLOCATION = ?, STANDARDCHECKINLOCATION = ?, STANDARDPREWASHLOCATION = ?, STANDARDWMSOVERFLOWLOCATION = ?, VOLUME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOMLOCATION_ID = ?";
		LOAD = "select STOCKROOMLOCATION_ID, AREACODE, LOCATIONCODE, LOCATIONTYPE_ID, ROWCODE, STOCKROOM_ID, NOOFITEMSSTOCKED, OVERFLOWLOCATION, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, STANDARDWMSOVERFLOWLOCATION, VOLUME, DATELASTINVCHECK, SYSTEMUSER_ID, TIMESTAMP from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
		REMOVE = "delete from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockRoomLocation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKROOMLOCATION");
		int col = 1;
		stmt.setLong(col++, id);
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
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoomLocation obj, long sysUserID) throws Exception {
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
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockRoomLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setAreaCode(rs.getString(col++));
			obj.setLocationCode(rs.getString(col++));
			long locationTypeID = rs.getLong(col++);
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
			obj.setDateLastInvCheck(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	private ArrayList loadIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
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
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StockRoomLocation srl = new StockRoomLocation(((Long) id).longValue());
			loadInfo(trans, srl);
			result.add(srl);
		}
		return result;
	}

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
		return selectLong(tr, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and ROWCODE = ? and LOCATIONCODE = ?", stockRoomID, rowCode, locationCode);
	}

	/**
	 * The location of the stock room with the row and location code; null when none.
	 */
	@Override
	public StockRoomLocation getStockRoomLocation(Transaction trans, long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException {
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
		ArrayList result = loadIDs(trans, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and " + locationTypeColumn + " = 'Y' "
				+ "order by STOCKROOMLOCATION_ID", stockroomID);
		return result.isEmpty() ? null : (StockRoomLocation) result.get(0);
	}

	/**
	 * The check-in, prewash and WMS overflow standard locations of the stock room.
	 */
	@Override
	public ArrayList getStandardStockLocationsCheckInPrewashWMS(Transaction trans, long stockRoomID) throws ServerArchipelException {
		return loadIDs(trans, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and (STANDARDCHECKINLOCATION = 'Y' "
				+ "or STANDARDPREWASHLOCATION = 'Y' or STANDARDWMSOVERFLOWLOCATION = 'Y') order by STOCKROOMLOCATION_ID", stockRoomID);
	}

	/**
	 * The locations where the reservation row has stock.
	 */
	@Override
	public ArrayList getStockRoomLocationsWithQty(Transaction trans, long stockRoomID, long srpgID) throws ServerArchipelException {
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
		long used = selectLong(trans, "select nvl(sum((nvl(SQ.QTYUNIQUE, 0)" + (alsoNonUnique ? " + nvl(SQ.QTYNONUNIQUE, 0)" : "") + ") * nvl(PR.VOLUMEUNITS, 0)), 0) "
				+ "from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT PR where SQ.STOCKROOMLOCATION_ID = ? "
				+ "and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
				+ "and SDI.PRODUCT_ID = PR.PRODUCT_ID", stockroomLocationID);
		return used < 0 ? 0 : used;
	}

	/**
	 * The volume that the garments without an ID code at the location take.
	 */
	@Override
	public long getUsedVolumNonUniqueSQ(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		return getUsedVolum(trans, stockRoomLocationID, true) - getUsedVolum(trans, stockRoomLocationID, false);
	}

	/**
	 * Whether the location may be removed: 0 when it holds no garments and is no standard
	 * location of a product, 1 when it holds garments, 2 when it is a standard location.
	 */
	@Override
	public int canDeleteStockRoomLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		long garments = selectLong(trans, "select nvl(sum(nvl(QTYUNIQUE, 0) + nvl(QTYNONUNIQUE, 0)), 0) from STOCKQUANTITY where STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		if (garments > 0) {
			return 1;
		}
		long standard = selectLong(trans, "select count(*) from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		return standard > 0 ? 2 : 0;
	}

	/**
	 * The location is no longer the standard location of any product.
	 */
	@Override
	public void disconnectProductsFromLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERPRODUCT_ID in "
					+ "(select STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?)");
			stmt.setLong(1, stockRoomLocationID);
			stmt.executeUpdate();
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

	private ArrayList selectDistinct(Transaction trans, String column, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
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
		return selectOneColumnGeneric(trans.getConnection(), sql, sc);
	}

	/**
	 * The location in the stock room of the unique item with the ID code; null when the item is
	 * not at a location of that stock room.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationFromUniqueID(Transaction trans, long stockRoomID, String uniqueIDCode) throws ServerArchipelException {
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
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
		String gradeCondition = "U".equals(newCode) ? "QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'N'"
				: "D".equals(newCode) ? "QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'Y'" : "QG.NEWGARMENT = 'Y'";
		ArrayList result = loadIDs(trans, "select SQ.STOCKROOMLOCATION_ID from STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG, STOCKQUANTITY SQ "
				+ "where SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SDI.STOCKROOM_ID = ? and SDI.CUSTOMEROWNED = ? and nvl(SDI.CUSTOMER_ID, -1) = ? "
				+ "and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID and " + gradeCondition + " "
				+ "and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
				+ "group by SQ.STOCKROOMLOCATION_ID order by sum(nvl(SQ.QTYUNIQUE, 0) + nvl(SQ.QTYNONUNIQUE, 0)) desc, SQ.STOCKROOMLOCATION_ID",
				productID, sizeID, stockroomID, customerOwned ? "Y" : "N", customerRelatedID > 0 ? customerRelatedID : -1L);
		if (result.isEmpty()) {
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
			stmt = trans.getConnection().prepareStatement("select SD.SIZEDEFINITION_ID, SD.CODE, " + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ " from SIZEDEFINITION SD where exists (select 1 from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
					+ "where SQ.STOCKROOMLOCATION_ID = ? and SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
					+ "and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ (productID > 0 ? "and SDI.PRODUCT_ID = ? " : "") + "and (nvl(SQ.QTYUNIQUE, 0) > 0 or nvl(SQ.QTYNONUNIQUE, 0) > 0)) order by SD.CODE");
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
		if (truckID > 0) {
			return loadIDs(trans, "select SRL.STOCKROOMLOCATION_ID from TRUCK T, STOCKROOMLOCATION SRL where T.TRUCK_ID = ? "
					+ "and SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ?", truckID, stockroomID);
		}
		return loadIDs(trans, "select distinct SRL.STOCKROOMLOCATION_ID from TRUCK T, STOCKROOMLOCATION SRL "
				+ "where SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ? order by SRL.STOCKROOMLOCATION_ID", stockroomID);
	}
}
