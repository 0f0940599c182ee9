package obvatia.dal.garment;
import obvatia.bl.garment.ProductSizePerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {
	
	public ArrayList getAllSizesPerStockRoomPerNewUsed(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		this.getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = 
					"select a.product_id,d.sizedefinition_id, d.code," +
					PersistenceDelegate.getCFsDescriptionSubSelect("d.sizedefinition_id", "SIZEDEFINITION") + ", "+
					"qualitygrade.newgarment," +
					"b.qtynonunique,b.qtynonuniquereserved, b.qtyuniquereserved, b.qtyuniquewiithmodifreserved, "+ // positions 7, 8 and 9 are used in the final calculation
					"b.qtyuniqueordered,b.qtynonuniqueordered, "+ // positions 10 and 11 are used in the final calculation
					"a.minqtynew,a.minqtyused, a.maxqtynew,a.maxqtyused, "+
					"(select sum(qtyunique+qtyuniquewithmodifications+qtynonunique) from " +
					"stockquantity where stockquantity.stockreservationpergrade_id = b.stockreservationpergrade_id),a.stockdefinitionperitem_id, " +
					"b.qtyuniqueordereddirectissue ,b.qtynonuniqueordereddirectissue " + // positions 18 and 19
					"  ,qualitygrade.stockvaluationmethod " +
					", (select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from " +  
					"stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 " + 
					"where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id " + 
					"and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id " + 
					"and c.stockroomlocation_id = sl.stockroomlocation_id " + 
					"and sl.locationtype_id =  "+ 11 + " " +
					"and srg1.qualitygrade_id = qualitygrade.qualitygrade_id), " +
					"(select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from " +  
					"stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 " + 
					"where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id " + 
					"and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id " + 
					"and c.stockroomlocation_id = sl.stockroomlocation_id " + 
					"and sl.locationtype_id =  "+ 8 + " " +
					"and srg1.qualitygrade_id = qualitygrade.qualitygrade_id) , "+ // positions 20, 21 and 22 are used in the final calculation
					"a.stockroom_id,qualitygrade.qualitygrade_id "
			;
			sqlStatement +=
					
			",qualitygrade.defectitem "+ // position 25 and will be used in the final calculation
					
			"," +
			"  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) " +
			"       FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH " +
			"       WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID  " +						
			"             AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID  " +
			"             AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  " +
			"             AND STH.TARGETSTOCKROOM_ID = A.STOCKROOM_ID" +
			"             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID " +
			"             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED " +
			"             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSIN, " + // 26
			"  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) " +
			"      FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH  " +
			"      WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID " +
			"            AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " + 
			"           AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  " +
			"           AND STH.SOURCESTOCKROOM_ID =A.STOCKROOM_ID" +
			"             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID " +
			"             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED " +
			"             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSOUT, " + // 27
			"  (SELECT SUM(PLL.QTYPICKED - (SELECT SUM(PLO.QTYPICKED + PLO.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO WHERE PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID)) " +
			"      FROM PICKLISTLINE PLL " +
			"      WHERE PLL.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID) SUMPICK, " + // 28
			"   a.productconsumptionranking "+ // 29
			" from stockdefinitionperitem a, stockreservationpergrade b," +
			" sizedefinition d,qualitygrade " +  
			" where a.sizedefinition_id = d.sizedefinition_id and " +
			" a.stockdefinitionperitem_id = b.stockdefinitionperitem_id and " +
			" b.qualitygrade_id = qualitygrade.qualitygrade_id and " +
			" a.stockdefinitionperitem_id in ("
			;
			
			Iterator it = stockDefinitionItems.iterator();
			StringBuffer sqlWhere = new StringBuffer("");
			while (it.hasNext()) {
					if (!sqlWhere.toString().equals("")) {
						sqlWhere.append(",");					
					}
					// Each element of stockDefinitionItems must be a Long; its value is written
					// straight into the IN list, comma separated.
					sqlWhere.append(((Long)it.next()).longValue());
			}	
			sqlStatement += sqlWhere.toString() + ")";			
			// Rows must arrive with each size, new/used flag and defect flag kept together,
			// because the loop below groups consecutive rows and starts a new ProductSizePerStock
			// whenever one of those three values changes.
			sqlStatement += " order by d.code, qualitygrade.newgarment, qualitygrade.defectitem";
			stmt = con.prepareStatement(sqlStatement);
			// The only bind placeholder in the statement is the language ID, so it must come from
			// the description sub-select built by getCFsDescriptionSubSelect; adding another "?"
			// before it would shift this index.
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			long prevSizeID = 0;
			long sizeID = 0;
			String prevGarment = "";
			String garment = "";		
			ProductSizePerStock pps = null;
			long qtyInStock = 0;
			long qtyReserved = 0;
			long qtyEconomic = 0;
			long minQty = 0;
			long maxQty = 0;
			long transitIn = 0;
			long transitOut = 0;
			long picked = 0;
			String prevDefectItem = "";
			String defectItem = "";
			while(rs.next()) {				
				sizeID = rs.getLong(2);
				garment = rs.getString(5);
				defectItem = rs.getString(25);
				// A change in size ID, new-garment flag or defect flag closes the current group;
				// rows sharing all three are summed into one object.
				if (prevSizeID != sizeID || !prevGarment.equals(garment) || !prevDefectItem.equals(defectItem)) {
				    // prevSizeID is still 0 only on the first row, when there is no group to store
				    // yet and pps is still null.
				    if (prevSizeID != 0) {				    									
						pps.setInStock(qtyInStock);
						pps.setReservedQty(qtyReserved);
						pps.setEconomicQty(qtyEconomic);
						pps.setMinQty(minQty);
						pps.setMaxQty(maxQty);
						pps.setTransitIn(transitIn);
						pps.setTransitOut(transitOut);
						pps.setPicked(picked);
						al.add(pps);									
					}					
					prevSizeID = sizeID;
					prevGarment = garment;
					prevDefectItem = defectItem;
					pps = new ProductSizePerStock();					
					qtyInStock = 0;
					qtyReserved = 0;
					qtyEconomic = 0;
					minQty = 0;
					maxQty = 0;
					transitIn = 0;
					transitOut = 0;
					picked = 0;
				}
				pps.setProductID(rs.getLong(1));
				pps.setSizeID(sizeID);
				pps.setSizeCode(rs.getString(3));
				pps.setSizeDescription(rs.getString(4));
				pps.setNewGarment(garment.equals("Y"));
				pps.setDefectItem(defectItem.equals("Y"));
				// Column 16 is the sum of unique, unique-with-modifications and non-unique
				// quantities over all stockquantity rows of this reservation line.
				qtyInStock += rs.getLong(16);						
				qtyReserved += (rs.getLong(7) + rs.getLong(8) + rs.getLong(9));
				// Economic quantity is stock plus ordered minus reserved minus ordered for direct
				// issue, e.g. stock 10, ordered 3 and 2, reserved 1, 0 and 1, direct issue 0 and 1
				// gives 10+3+2-1-0-1-0-1 = 12.
				qtyEconomic += (rs.getLong(16) +rs.getLong(10) + rs.getLong(11) - rs.getLong(7) - rs.getLong(8) - rs.getLong(9) - rs.getLong(18) - rs.getLong(19));
				// the calculation of the transit is made at the stockroom level
				transitIn += rs.getLong(26);
				transitOut += rs.getLong(27);
				picked += rs.getLong(28);
				
				// New garments take the "new" min/max columns (12 and 14) and used non-defect
				// garments the "used" ones (13 and 15); defect items keep min and max at 0.
				if (pps.isNewGarment()) {				
					minQty = rs.getLong(12);
					maxQty = rs.getLong(14);				
				} else if (!pps.isDefectItem()) {					
					minQty = rs.getLong(13);
					maxQty = rs.getLong(15);					
				}
				pps.setStockDefinitionPerItemID(rs.getLong(17));
				pps.setStockValMethod(rs.getInt(20));
				// Column 21 sums stock in locations of type 11 and column 22 in locations of type
				// 8, both limited to this reservation line and quality grade.
				pps.setBlocked(rs.getLong(21));
				pps.setTruck(rs.getLong(22));
				pps.setAvailable(pps.getInStock() - pps.getReservedQty() - pps.getBlocked());
				// this is the productconsumptionranking
				pps.setProductConsumptionRanking(rs.getInt(29));
			}
			// The last group is never closed by a key change inside the loop, so it is stored
			// here; with no rows pps stays null and the list is returned empty.
			if (pps != null) {										
				pps.setInStock(qtyInStock);
				pps.setReservedQty(qtyReserved);
				pps.setEconomicQty(qtyEconomic);
				pps.setMinQty(minQty);
				pps.setMaxQty(maxQty);
				pps.setTransitIn(transitIn);
				pps.setTransitOut(transitOut);
				pps.setPicked(picked);
				al.add(pps);
			}		
		} catch (Exception e) {
			// Any failure is passed to the handler and whatever groups were already collected are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return al;
	}
	
	@Override
	public long getActualStock(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean storeNonUniquePerLocation, boolean onlyNotUnique) throws ServerArchipelException {			
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		long actualStock = 0;
		long nonUniqueStock = 0;
		try {	
			// Returns the unique quantities (column 1) and non-unique quantities (column 2) held
			// in the locations of this stockroom for the product, size and grade.
			String sqlStatement = "SELECT sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS) , sum(SQ.QTYNONUNIQUE) FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, " +
				"STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ " +
				"WHERE SRL.STOCKROOM_ID = ? AND " +
				"SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID " +
				"AND        SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND " +
				"SRPG.QUALITYGRADE_ID = ? AND     SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND " + 
				" SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND " +
				"    SDPI.PRODUCT_ID = ? AND SDPI.SIZEDEFINITION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, qualityGradeID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				actualStock = rs.getLong(1);
				nonUniqueStock = rs.getLong(2);
			}
			// nettoyage ancien resultset
			sqlStatement = "SELECT  sum(SRPG.QTYNONUNIQUE) FROM STOCKDEFINITIONPERITEM SDPI, " +
				"STOCKRESERVATIONPERGRADE SRPG WHERE SDPI.STOCKROOM_ID = ? AND " +								
				"SRPG.QUALITYGRADE_ID = ? AND     SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND " + 
				"    SDPI.PRODUCT_ID = ? AND SDPI.SIZEDEFINITION_ID = ?";	
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, qualityGradeID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeDefinitionID);
			rs = stmt.executeQuery();
			// If this query returns no row, actualStock remains the unique location total from the
			// first query.
			if (rs.next()) {
				// When non-unique stock is stored per location, the location total from the first
				// query is used; otherwise the reservation-line total from this query is used.
				// onlyNotUnique returns just the non-unique part, else it is added to the unique
				// stock.
				if (storeNonUniquePerLocation) {
					actualStock = (onlyNotUnique) ? nonUniqueStock : actualStock + nonUniqueStock;
				} else {
					actualStock = (onlyNotUnique) ? rs.getLong(1) : actualStock + rs.getLong(1);
				}
			}		
			return actualStock;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	public int getHighestPriority(Transaction trans, long businessUnitID) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			// max() always yields one row; with no stockroom for the business unit it is null,
			// getInt returns 0 and the method returns 1.
			String sqlStatement = "SELECT max(priority) FROM STOCKROOMSSERVICINGBU WHERE BUSINESSUNIT_ID = ? ";						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			if (!rs.next()) {				
				return 1;				
			} else {
				// The result is the next free priority, one above the highest stored.
				return rs.getInt(1) + 1;
			}							
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 1;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	@Override
	public long getMinCustomerLinkID(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			// On an empty table min() still yields one null row, so getLong returns 0; -1 comes
			// only from a missing row or an error.
			String sqlStatement = "select min(customer_id) from customer_link";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (!rs.next()) {				
				return -1;				
			} else {
				return rs.getLong(1);
			}							
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	@Override
	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoom sr = null;		
		try {
			String sqlStatement = "select ssbu.stockroom_id \n" +
"from stockroomsservicingbu ssbu \n" +
"where ssbu.businessunit_id = ? \n" +
"order by ssbu.priority asc "
;						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			// Returns null when no stockroom serves the business unit.
			if (rs.next()) {
				// the first record has the highest priority
				sr = new StockRoom(rs.getLong(1));
				this.loadInfo(trans, sr);
			} 			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			sr = null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return sr;	
	}


	@Override
	public ArrayList getAllStockRoomsServiceOneBUForCombo(Transaction trans, BusinessUnit bu) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = "select s.stockroom_id, s.code, s.name, " +
					"(select count(businessunit_id) from stockroomsservicingbu sb " +
					"where sb.stockroom_id = s.stockroom_id) serv_all, " +
					"(select count(businessunit_id) from stockroomsservicingbu sb " +
					"where sb.stockroom_id = s.stockroom_id and sb.businessunit_id = ?) serv_bu," +
					
			"s.usegradecategorydefect " +
					
					"from stockroom s ";						
			stmt = con.prepareStatement(sqlStatement);
			// Without a business unit, -1 is bound so serv_bu counts no rows and only serv_all is
			// looked at.
			long businessUnitID = -1;
			if (bu != null) {
				businessUnitID = bu.getID();
			}
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockRoom sr = new StockRoom(rs.getLong(1),rs.getString(2),rs.getString(3));
				int serv_all = rs.getInt(4);
				int serv_bu = rs.getInt(5);
				
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(6)));
				
				// With no business unit, only stockrooms serving at most one business unit are
				// listed.
				if (bu == null) {					
					if (serv_all <= 1) {
						stockrooms.add(sr);
					} else {
						// on n ajoute pas les stockrooms qui servent plusieurs bu												
					}
				} else {
					// With a business unit, a stockroom is listed only if it serves exactly that
					// one business unit.
					if (serv_all <= 1 && serv_bu == 1) {
						stockrooms.add(sr);
					} else {
						// on n ajoute pas les stockrooms qui servent plusieurs bu 
						// ou s ils servent une bu cette bu est differente de la recue ici					
					}
				}
			} 
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the caller gets null rather than an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

}
