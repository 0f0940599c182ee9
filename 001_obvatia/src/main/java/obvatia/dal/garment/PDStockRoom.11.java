package obvatia.dal.garment;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data-access delegate for stock rooms.
 */
@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {
	/**
	 * Check is there any reservation for criteria
	 * @param stockRoomID
	 * @param minProductCode
	 * @param maxProductCode
	 * @param minSizeCode
	 * @param maxSizeCode
	 * @param stockGrade
	 * @param bStockCustRelated
	 * @param bStockCustOwned
	 * @param stockCustomerNo
	 * @return true if a positive reservation exists
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean getReservationForStock(Transaction trans, long stockRoomID, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated,
			boolean bStockCustOwned, long stockCustomerNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {

				String sqlStatement = "select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved) " + " from "
						+ "stockreservationpergrade srg, " + "stockdefinitionperitem sdi, " + "qualitygrade q, product p, sizedefinition s "
						+ " where  " + " srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " + " sdi.stockroom_id = "
						+ String.valueOf(stockRoomID) + "  and " + "srg.qualitygrade_id = q.qualitygrade_id "
						+ "  and p.product_id = sdi.product_id " + "  and s.sizedefinition_id = sdi.sizedefinition_id ";

				// A single space as the minimum product code means no product filter; the max code
				// is then ignored and neither placeholder is added.
				if (!minProductCode.equals(" ")) {
					sqlStatement += " and  p.code >= ? and p.code <= ?";
				}

				if (!minSizeCode.equals(" ")) {
					sqlStatement += " and s.code >= ? and s.code <= ?";
				}

				// Grade 3 means all grades; 1 keeps only new garments, and any other value keeps
				// only used ones.
				if (stockGrade != 3) {
					if (stockGrade == 1) {
						sqlStatement += " and q.newgarment  ='Y'";
					} else {
						sqlStatement += " and q.newgarment  ='N'";
					}
				}

				if (bStockCustRelated) {
					sqlStatement += " and sdi.customer_id  = " + String.valueOf(stockCustomerNo);

					String stockCustOwned = "N";
					if (bStockCustOwned) {
						stockCustOwned = "Y";
					}
					sqlStatement += " and sdi.customerowned = '" + stockCustOwned + "'";

				} else {
					// Without customer stock, only rows with no customer (null or 0) and not
					// customer owned are counted.
					sqlStatement += " and nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N' ";
				}

				stmt = con.prepareStatement(sqlStatement);
				// Bind the code ranges in the order they were appended
				int paramIndex = 1;
				// These checks must mirror the string building above exactly, or the placeholder
				// indexes shift and the wrong codes bind to the wrong range.
				if (!minProductCode.equals(" ")) {
					stmt.setString(paramIndex++, minProductCode);
					stmt.setString(paramIndex++, maxProductCode);
				}
				if (!minSizeCode.equals(" ")) {
					stmt.setString(paramIndex++, minSizeCode);
					stmt.setString(paramIndex++, maxSizeCode);
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					// The sum is null when no rows match; getDouble then returns 0, so the result
					// is false.
					if (rs.getDouble(1) > 0.0) {
						return true;
					} else {
						return false;
					}
				}

				return false;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Decreases the unique stock of the given unique item (not as CWS)
	 *
	 */
	public StockQuantity decreaseUniqueStock(Transaction trans, long uiID) throws ServerArchipelException {
		// Same as the three-argument form with isCWS false.
		return decreaseUniqueStock(trans, uiID, false);
	}

	@Override
	public StockQuantity decreaseUniqueStock(Transaction trans, long uiID, boolean isCWS) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtUpdate1 = null;
		PreparedStatement stmtUpdate2 = null;
		PreparedStatement stmtDelete = null;
		// One timestamp is taken for all writes of this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStr = " select distinct sq.stockreservationpergrade_id, sq.stockroomlocation_id,"
					+ " sq.qtyuniquewithmodifications, sq.qtyunique, srg.qtynonunique," + "srg.qtyuniquewiithmodifreserved, "
					+ " (select min(m.modification_id) "
					+ "from uniqueitemmodification uim , modification m where uim.uniqueitem_id = ui.uniqueitem_id "
					+ " and " + " m.modification_id = uim.modification_id and m.stockwithstandardsize = 'N') "
					+ " from  uniqueitem ui, uniqueitemfixedinfo uif, "
					+ "stockquantity sq,  stockreservationpergrade srg , " + "stockdefinitionperitem sdi  " + " where "
					+ "sq.stockroomlocation_id = uif.stockroomlocation_id and " + " uif.uniqueitem_id = ui.uniqueitem_id "
					+ "and srg.qualitygrade_id = uif.qualitygrade_id and "
					+ "srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and "
					+ " sdi.product_id = ui.product_id and sdi.sizedefinition_id = ui.sizedefinition_id and (sdi.customer_id = ui.relatedcustomer_id "
					+ " or nvl(ui.relatedcustomer_id, 0) = 0 ) and  " + " sdi.customerowned = ui.customerowned "
					+ "and sq.stockreservationpergrade_id = srg.stockreservationpergrade_id "
					+ "and ui.uniqueItem_id = ?";

			stmt = con.prepareStatement(sqlStr);
			stmtUpdate1 = con.prepareStatement("update  stockquantity set qtyuniquewithmodifications = ? , "
					+ "SYSTEMUSER_ID = ? ," + "TIMESTAMP = ? " + "where stockreservationpergrade_id = ? "
					+ "and stockroomlocation_id = ? ");
			stmtUpdate2 = con.prepareStatement("update  stockquantity set qtyunique = ? , " + "SYSTEMUSER_ID = ? ,"
					+ "TIMESTAMP = ? " + "where stockreservationpergrade_id = ? " + "and stockroomlocation_id = ? ");

			stmtDelete = con.prepareStatement(
					"delete from stockquantity " + "where stockreservationpergrade_id = ? " + "and stockroomlocation_id = ? ");

			stmt.setLong(1, uiID);
			rs = stmt.executeQuery();

			/*
			 * Reduce the stockquantity
			 */
			if (rs.next()) {
				// Only the first matching row is used; the key it returns is the row that was
				// lowered or deleted.
				StockQuantity sq = new StockQuantity();

				sq.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
				sq.setStockRoomLocation(new StockRoomLocation(rs.getLong(2)));

				boolean update = false;
				// A non-null modification id means the item has modifications
				rs.getLong(7);
				// Column 7 is the lowest modification id whose stock is not kept at standard size;
				// only its nullness is used, via wasNull.
				if (!rs.wasNull()) {
					// A counter is lowered only when it holds at least one, so it never goes
					// negative; at zero nothing is updated.
					if (rs.getDouble(3) >= 1) {
						stmtUpdate1.setDouble(1, rs.getDouble(3) - 1);
						stmtUpdate1.setLong(2, trans.getSysUserID());
						stmtUpdate1.setTimestamp(3, timestamp);
						stmtUpdate1.setLong(4, rs.getLong(1));
						stmtUpdate1.setLong(5, rs.getLong(2));

						stmtUpdate1.executeUpdate();
						update = true;
					}
				} else {
					if (rs.getDouble(4) >= 1) {
						stmtUpdate2.setDouble(1, rs.getDouble(4) - 1);
						stmtUpdate2.setLong(2, trans.getSysUserID());
						stmtUpdate2.setTimestamp(3, timestamp);
						stmtUpdate2.setLong(4, rs.getLong(1));
						stmtUpdate2.setLong(5, rs.getLong(2));

						stmtUpdate2.executeUpdate();
						update = true;
					}
				}

				// When nothing was lowered and the reservation has no non-unique and no
				// modified-reserved quantity, the stockquantity row is deleted. For CWS, both
				// unique counters must also be zero.
				if (isCWS) {
					if (!update && rs.getDouble(6) == 0 && rs.getDouble(5) == 0 && rs.getDouble(4) == 0 && rs.getDouble(3) == 0) {
						stmtDelete.setLong(1, rs.getLong(1));
						stmtDelete.setLong(2, rs.getLong(2));
						stmtDelete.executeUpdate();
					}
				} else {
					if (!update && rs.getDouble(6) == 0 && rs.getDouble(5) == 0) {
						stmtDelete.setLong(1, rs.getLong(1));
						stmtDelete.setLong(2, rs.getLong(2));
						stmtDelete.executeUpdate();
					}
				}

				return sq;
			}

			// Null means the unique item matched no stock row; null is also returned after a
			// handled error.
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpdate1 != null) {
					stmtUpdate1.close();
				}

				if (stmtUpdate2 != null) {
					stmtUpdate2.close();
				}
				if (stmtDelete != null) {
					stmtDelete.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Check is it already stored to location
	 *
	 */
	public boolean isAlreadyStoredToLocation(Transaction trans, long fromStockRoomID, long toStockRoomID, long maxLocationTo)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {
				// Only a move within the same stock room can hit an already stored location;
				// otherwise the answer is false without a query.
				if (fromStockRoomID != toStockRoomID) {
					return false;
				}

				// True when any stockquantity row already uses the target location.
				String sqlStatement = " select sq.stockroomlocation_id from stockquantity sq "
						+ "where sq.stockroomlocation_id = " + String.valueOf(maxLocationTo);

				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();

				if (rs.next()) {
					return true;
				}

				return false;

			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean isStoredInMultipleLocation(Transaction trans, long prodID, long sizeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {

				String sqlStatement = "select sq.stockreservationpergrade_id, count(sq.stockroomlocation_id ) "
						+ " from stockdefinitionperitem sdi, qualitygrade q, stockreservationpergrade srg ,"
						+ " stockquantity sq  " + " where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and "
						+ " q.qualitygrade_id = srg.qualitygrade_id and  " + " sq.stockreservationpergrade_id = "
						+ "srg.stockreservationpergrade_id and  " + " sdi.product_id = " + String.valueOf(prodID)
						+ " and sdi.sizedefinition_id =  " + String.valueOf(sizeID) + " group by sq.stockreservationpergrade_id";

				stmt = con.prepareStatement(sqlStatement);

				rs = stmt.executeQuery();
				// Each row is one reservation per grade with its count of locations; true as soon
				// as one has more than one location.
				if (rs.next()) {
					do {
						rs.getLong(1);
						if (rs.getLong(2) > 1) {
							return true;
						}
					} while (rs.next());

					return false;
				} else {
					return false;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean isValidLocation(Transaction trans, long prodID, long sizeID, long maxLocationTo,
			boolean bChangeStockCustRelated, long changeCustomerNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {
				String sqlStatement = " select sdi.stockdefinitionperitem_id , srg.stockreservationpergrade_id, q.newgarment ";

				String sqlTables = "  from stockdefinitionperitem sdi, qualitygrade q, stockreservationpergrade srg  ";

				String sqlWhere = "  where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  "
						+ " q.qualitygrade_id = srg.qualitygrade_id and  " + " sdi.product_id = " + String.valueOf(prodID)
						+ " and sdi.sizedefinition_id =  " + String.valueOf(sizeID);

				// The CASE picks the standard-location subquery by grade. New garments need
				// allowedgrade N or B, used ones U or B. Either way, a location defined per size
				// must list this size.
				String sqlStringCase = ", case when q.newgarment ='Y' then ";

				String sqlString = " (select slp.standardlocationperproduct_id from standardlocationperproduct slp where  "
						+ "slp.stockroomlocation_id = " + String.valueOf(maxLocationTo) + " and slp.product_id =  sdi.product_id "
						+ " and slp.active = 'Y' ";

				// Customer related stock matches the given customer. The owned flag always becomes
				// 'Y' here, because the inner test repeats bChangeStockCustRelated.
				if (bChangeStockCustRelated) {
					sqlString += " and slp.customer_id = " + String.valueOf(changeCustomerNo);
					String custOwned = "N";
					if (bChangeStockCustRelated) {
						custOwned = "Y";
					}
					sqlString += " and slp.customerowned = '" + custOwned + "'";
				} else {
					// Otherwise the standard location must match the stock definition's own
					// customer and ownership.
					sqlString += " and slp.customer_id = sdi.customer_id and slp.customerowned = sdi.customerowned ";

				}

				String sqlStringCaseYes = " and (slp.allowedgrade = 'N' or slp.allowedgrade = 'B') ";

				String sqlStringCaseNo = " and (slp.allowedgrade = 'U' or slp.allowedgrade = 'B') ";

				String sqlStringSize = " and ( ( slp.definepersize = 'Y'  and exists "
						+ "(select * from   standardlocationpersize sls " + "where  slp.standardlocationperproduct_id = "
						+ "sls.standardlocationperproduct_id and " + "sls.sizedefinition_id = sdi.sizedefinition_id))   "
						+ "or (slp.definepersize = 'N') ) ) ";
				sqlString = sqlStringCase + sqlString + sqlStringCaseYes + sqlStringSize + " else " + sqlString + sqlStringCaseNo
						+ sqlStringSize + " end ";

				sqlStatement += sqlString + sqlTables + sqlWhere;

				stmt = con.prepareStatement(sqlStatement);

				rs = stmt.executeQuery();
				// Any stock definition row for the product and size is enough for true; the CASE
				// column is selected but never read.
				if (rs.next()) {
					return true;
				}

				return false;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Function to get stockdefinitionperitems for process non unique stock
	 *
	 */
	@Override
	public ArrayList getProductsForProcessNonUniqueStock(Transaction trans, long fromStockRoomID, long toStockRoomID,
			long minLocationID, long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode,
			String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,
			boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo,
			boolean isStoreNonUniqueQtyPerLocationSysSetting) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList aResult = new ArrayList();

		try {
			try {
				// With per-location non-unique quantity on, the quantity comes from the location
				// row. It must then also appear in GROUP BY, so one product and size can give
				// several rows.
				String sqlStatement = " select  sdi.product_id, sdi.sizedefinition_id, p.code, s.code, "
						+ "sum(srg.qtynonuniquereserved )," + (isStoreNonUniqueQtyPerLocationSysSetting ? " sq.qtynonunique " : " sum( srg.qtynonunique)");

				String sqlTables = "  from stockreservationpergrade srg, stockquantity sq , stockdefinitionperitem sdi, "
						+ "product p, sizedefinition s,   qualitygrade q ";

				String sqlWhere = "  where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  "
						+ " p.product_id = sdi.product_id and srg.qualitygrade_id = q.qualitygrade_id "
						+ "  and s.sizedefinition_id = sdi.sizedefinition_id and sq.stockreservationpergrade_id = "
						+ "srg.stockreservationpergrade_id and  sq.stockroomlocation_id = " + String.valueOf(minLocationID) + " and"
						+ "  sdi.stockroom_id =" + String.valueOf(fromStockRoomID);

				if (!minProductCode.equals(" ")) {
					sqlWhere += " and  p.code >= ? and p.code <= ?";
				}

				if (!minSizeCode.equals(" ")) {
					sqlWhere += " and s.code >= ? and s.code <= ?";
				}

				if (stockGrade != 3) {
					if (stockGrade == 1) {
						sqlWhere += " and q.newgarment  ='Y'";
					} else {
						sqlWhere += " and q.newgarment  ='N'";
					}
				}
				if (bStockCustRelated) {
					sqlWhere += " and sdi.customer_id  = " + String.valueOf(stockCustomerNo);
					String stockCustOwned = "N";
					if (bStockCustOwned) {
						stockCustOwned = "Y";
					}
					sqlWhere += " and sdi.customerowned = '" + stockCustOwned + "'";
				} else {
					// The positive-quantity filter is added only for stock with no customer;
					// customer stock rows are kept even when empty.
					sqlWhere += " and nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N' " +
							(isStoreNonUniqueQtyPerLocationSysSetting ? " and ( sq.qtynonunique + sq.qtyuniquewithmodifications ) > 0 " : " and( ( srg.qtynonunique + srg.qtyuniquewiithmodifreserved )> 0) " );
				}

				// Rows come ordered by product code then size code.
				sqlStatement = sqlStatement + sqlTables + sqlWhere
						+ " group by sdi.product_id, sdi.sizedefinition_id, p.code, s.code " 
						+ (isStoreNonUniqueQtyPerLocationSysSetting ? " , sq.qtynonunique " : "") + "order by p.code, s.code  ";

				stmt = con.prepareStatement(sqlStatement);
				// Bind the code ranges in the order they were appended
				int paramIndex = 1;
				if (!minProductCode.equals(" ")) {
					stmt.setString(paramIndex++, minProductCode);
					stmt.setString(paramIndex++, maxProductCode);
				}
				if (!minSizeCode.equals(" ")) {
					stmt.setString(paramIndex++, minSizeCode);
					stmt.setString(paramIndex++, maxSizeCode);
				}

				rs = stmt.executeQuery();

				Product p;
				SizeDefinition s;

				while (rs.next()) {
					StockDefinitionPerItem sdi = new StockDefinitionPerItem();

					p = new Product(rs.getLong(1));
					p.setCode(rs.getString(3));
					sdi.setProduct(p);

					s = new SizeDefinition(rs.getLong(2));
					s.setCode(rs.getString(4));
					sdi.setSizeDefinition(s);

					// Column 6 is the non-unique quantity and goes into max new; column 5 is the
					// reserved non-unique sum and goes into max used.
					sdi.setMaxQtyNew(rs.getLong(6));
					sdi.setMaxQtyUsed(rs.getLong(5));

					aResult.add(sdi);
				}

				return aResult;
			} catch (Exception e) {
				// Null, not an empty list, tells the caller the query failed; an empty list means
				// no matches.
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
