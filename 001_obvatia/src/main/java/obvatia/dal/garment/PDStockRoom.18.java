package obvatia.dal.garment;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {
    @Override
	public ArrayList getAllSizesPerStockPerNewUsedDefSupp(Transaction trans,
			ArrayList stockDefinitionItems) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		long languageID = getSession().getCurrentLanguage().getID();
		
		boolean hasAdvancedPurchasing = false;
		try {
			// If the module lookup fails, the error is handled and the flag stays false, so
			// supplier columns are selected.
			hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		try {
			String sqlStatement = 				"select d.sizedefinition_id,  d.code, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("d.sizedefinition_id","SIZEDEFINITION") + ", "
					+ " a.product_id, "
					+ " qualitygrade.newgarment, qualitygrade.defectitem,"
					+ " b.qtynonunique, b.qtynonuniquereserved + b.qtyuniquereserved + b.qtyuniquewiithmodifreserved, "
					+ " b.qtyuniqueordered + b.qtynonuniqueordered, "
					+ " (select sum(qtyunique+qtyuniquewithmodifications+qtynonunique) from "
					+ " stockquantity where stockquantity.stockreservationpergrade_id = b.stockreservationpergrade_id), a.stockdefinitionperitem_id, a.supplychaindefinition ";
			// Supplier columns and the join are added only without the advanced purchasing module.
			// The read loop below must check the same flag so column indexes stay aligned.
			if (!hasAdvancedPurchasing) {
				sqlStatement += " ,supplier.name names, "
						+ "supplier.suppliernumber suppliernumber, supplier.supplier_id, "
						+ "supplier.suppliertype suppliertype  ";
			}
			sqlStatement += " from stockdefinitionperitem a";
			if (!hasAdvancedPurchasing) {
				sqlStatement += " inner join supplier on a.defaultsupplier_id = supplier.supplier_id ";
			}
			
			sqlStatement += ", stockreservationpergrade b, "
					+ " sizedefinition d, qualitygrade "
					+ " where a.sizedefinition_id = d.sizedefinition_id"
					+ " and  a.stockdefinitionperitem_id = b.stockdefinitionperitem_id"
					+ " and  b.qualitygrade_id = qualitygrade.qualitygrade_id"
					+ " and  a.stockdefinitionperitem_id in (";

			Iterator it = stockDefinitionItems.iterator();
			StringBuffer sqlWhere = new StringBuffer("");
			while(it.hasNext()){
				// A comma goes before every ID except the first, e.g. 3, 8 gives "3,8". Each
				// element must be a Long, or the cast fails.
				if(!sqlWhere.toString().equals(""))
					sqlWhere.append(",");
				sqlWhere.append(((Long) it.next()).longValue());
			}
			
			sqlStatement += sqlWhere.toString() + ")";
			
			sqlStatement += " order by d.code, qualitygrade.newgarment, qualitygrade.defectitem";

			
			stmt = con.prepareStatement(sqlStatement);
			// The only bind parameter comes from the description subselect, so index 1 takes the
			// language ID.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			long prevSizeID = 0;
			long sizeID = 0;
			long qtyInStock = 0l;
			long notCustomerRelated = 0l;
			long customerRelated = 0l;
			long qtyNew = 0l;
			long qtyUsed = 0l;
			long qtyNewReserved = 0l;
			long qtyUsedReserved = 0l;
			long qtyNewOrdered = 0l;
			long qtyUsedOrdered = 0l;
			ProductPerStock pps = null;
			while (rs.next()) {
				int idx = 1;
				sizeID = rs.getLong(idx++);
				// Rows are grouped into one ProductPerStock per size ID by watching for a change
				// of ID. This only works while the ORDER BY keeps rows of one size together;
				// d.code ordering does that as long as each size ID has a single code.
				if (prevSizeID != sizeID) {
					// Before starting a new size, the finished group gets its totals; prevSizeID 0
					// means no group exists yet.
					if (prevSizeID != 0) {
						pps.setTotalQtyInStock(qtyInStock);
						pps.setNotCustomerRelated(notCustomerRelated);
						pps.setCustomerRelated(customerRelated);
						pps.setQtyNew(qtyNew);
						pps.setQtyUsed(qtyUsed);
						pps.setQtyNewReserved(qtyNewReserved);
						pps.setQtyUsedReserved(qtyUsedReserved);
						pps.setQtyNewOrdered(qtyNewOrdered);
						pps.setQtyUsedOrdered(qtyUsedOrdered);
					}
					pps = new ProductPerStock();
					prevSizeID = sizeID;
					qtyInStock = 0l;
					notCustomerRelated = 0l;
					customerRelated = 0l;
					qtyNew = 0l;
					qtyUsed = 0l;
					qtyNewReserved = 0l;
					qtyUsedReserved = 0l;
					qtyNewOrdered = 0l;
					qtyUsedOrdered = 0l;
					al.add(pps);
				}
				pps.setSizeID(sizeID);
				pps.setSizeCode(rs.getString(idx++));
				pps.setSizeDescription(rs.getString(idx++));
				pps.setProductID(rs.getLong(idx++));
				
				// A null new-garment flag counts as new, so rows without a grade flag go to the
				// new totals.
				boolean newGarment = "Y".equals(rs.getString(idx++)) || rs.wasNull();
				boolean defectGarment = "Y".equals(rs.getString(idx++));
				long qtyTotal = rs.getLong(idx++);
				long qtyReserved = rs.getLong(idx++);
				long qtyOrdered = rs.getLong(idx++);
				
				// The summed stockquantity column is added to qtynonunique, so qtyTotal covers
				// both the non-unique count and the unique quantities per grade.
				qtyTotal+= rs.getLong(idx++);
				
				qtyInStock += qtyTotal;
								
				if (newGarment){					
					qtyNew += qtyTotal;
					qtyNewReserved += qtyReserved;
					qtyNewOrdered += qtyOrdered;
				}else{
					// Defect rows that are not new land in neither the new nor the used totals,
					// though they still count in qtyInStock.
					if(!newGarment && !defectGarment){
						qtyUsed += qtyTotal;
						qtyUsedReserved += qtyReserved;
						qtyUsedOrdered += qtyOrdered;
					}
				}				
				pps.setNewGarment(newGarment);
				pps.setSdiID(rs.getLong(idx++));
				pps.setSupplyChainDefinition(rs.getInt(idx++) > 0);
								
				// Column order must match the supplier select: name, number, ID, type.
				if (!hasAdvancedPurchasing) {
					pps.setSupplierName(rs.getString(idx++));
					pps.setSupplierNumber(rs.getLong(idx++));
					pps.setSupplier(new Supplier(rs.getLong(idx++)));
					pps.getSupplier().setSupplierType(rs.getInt(idx++));
				} else {
					pps.setSupplier(null);
				}
			
				// Totals are written to the current object on every row, so the last group is
				// complete when the loop ends without a separate flush after it.
				if (pps != null) {
					pps.setTotalQtyInStock(qtyInStock);
					pps.setQtyNew(qtyNew);
					pps.setQtyUsed(qtyUsed);
					pps.setQtyNewReserved(qtyNewReserved);
					pps.setQtyUsedReserved(qtyUsedReserved);
					pps.setQtyNewOrdered(qtyNewOrdered);
					pps.setQtyUsedOrdered(qtyUsedOrdered);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns true as soon as any requested grade with a higher priority value than the given one
	 * has more reserved than physical stock; otherwise false, also when an error is handled.
	 */
	@Override
	public boolean existsLowerGradeRequest(Transaction trans, long customerID, boolean customerOwned, 
			long productID, long sizeDefinitionID, int priority, boolean addUnique,long processingStockRoomID, long workorderLineID, ArrayList workOrderIds) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String woList = "";
		
		// IDs are joined as ", x" and the first two characters are cut, e.g. 5 and 7 give "5, 7".
		// With no IDs, the work order filter is left out entirely.
		if (workOrderIds != null && workOrderIds.size()>0){
			StringBuffer woIdsList = new StringBuffer();
			for(int i = 0; i< workOrderIds.size(); i++){
				woIdsList.append(", "+workOrderIds.get(i));			
			}
			woList = woIdsList.substring(2);
		}
		
		try {
			String sqlStatement = 				
					"select qg.priority " +
					"  from qualitygrade qg, workorderline wol " +
					" where " + (woList.length()>0 ? " wol.workorder_id in ("+woList+") and " : "") 
				    + "   wol.requestedgrade_id = qg.qualitygrade_id " +
					"   and qg.priority > ? " +
					"   and wol.product_link_id = ? " +
					"   and wol.sizedefinition_link_id = ? order by qg.priority";
						
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setInt(1, priority);
			stmt.setLong(2,productID);
			stmt.setLong(3,sizeDefinitionID);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				int prio = rs.getInt(1);
				
				// One stock lookup runs per matching priority row; index 0 is physical and index 1
				// is reserved quantity.
				ArrayList physicalAndReserverQty = getPhysicalAndReservedStock(trans, customerID, customerOwned,productID, 
																				sizeDefinitionID, prio,addUnique,
																				processingStockRoomID, workorderLineID);
			
				long physicalQty = ((Long)physicalAndReserverQty.get(0)).longValue();
				long reservedQty = ((Long)physicalAndReserverQty.get(1)).longValue();
				if (reservedQty > physicalQty)
					return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	@Override
	public ArrayList<StockroomOOSActions> getAllStockroomOOSActions(Transaction trans, long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement =
				"select soos.stockroomoosactions_id, "+
				"soos.stockroom_id, \n"+
				"soos.oosaction_id, \n"+					
				"nvl("+getCFsDescriptionSubSelect("soos.oosaction_id","OOSACTION")+", "+
					"oosa.factorydescription) action_desc, \n"+
				"soos.oosrestriction_id, \n"+
				"nvl("+getCFsDescriptionSubSelect("soos.oosrestriction_id","OOSRESTRICTION")+", "+
					"oosr.factorydescription) restriction_desc, \n"+
				"soos.systemuser_id, "+
				"soos.timestamp \n"+
				"from stockroomoosactions soos \n"+
				"left outer join oosaction oosa on oosa.oosaction_id = soos.oosaction_id \n"+
				"left outer join oosrestriction oosr on oosr.oosrestriction_id = soos.oosrestriction_id \n"+
				"where soos.stockroom_id = ?";
			// The two description subselects each hold one placeholder, so parameters 1 and 2 are
			// the language ID and 3 is the stockroom.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, stockRoomID);
			rs = stmt.executeQuery();
			StockroomOOSActions soosaction = null;
			// The list is sized from the fetch size hint, not the row count.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx=1;
				long id = rs.getLong(idx++);
				soosaction = new StockroomOOSActions(id);
				soosaction.setStockRoom(new StockRoom(rs.getLong(idx++)));
				long actId = rs.getLong(idx++);
				soosaction.setOOSAction(new OOSAction(actId));
				soosaction.getOOSAction().setDescription(rs.getString(idx++));
				long resId = rs.getLong(idx++);
				soosaction.setOOSRestriction(new OOSRestriction(resId));
				soosaction.getOOSRestriction().setDescription(rs.getString(idx++));
				soosaction.setSystemUserID(rs.getLong(idx++));
				soosaction.setTimestamp(rs.getTimestamp(idx++));
				// 'X' marks rows read from the database; updateStockroomOOSActions skips them in
				// update mode.
				soosaction.setDbFlag('X');
				al.add(soosaction);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds unsaved entries for the stockroom: every OOS action paired with restriction ID 1,
	 * since the two tables are cross joined. Each has ID -1 and flag 'I' for insert.
	 */
	@Override
	public ArrayList getEmptyStockroomOOSActions(Transaction trans, long stockRoomID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList list = new ArrayList();
	
		try{
			String sqlStmt = "select  oosa.oosaction_id, nvl("+getCFsDescriptionSubSelect("oosa.oosaction_id","OOSACTION")+", oosa.factorydescription) action_desc,\n"+
					"oosr.oosrestriction_id, nvl("+getCFsDescriptionSubSelect("oosr.oosrestriction_id","OOSRESTRICTION")+", oosr.factorydescription) restriction_desc\n"+
					"from oosaction oosa, oosrestriction oosr\n"+
					"where oosr.oosrestriction_id = ?\n";
			
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			// Restriction ID 1 is the one every new entry starts with.
			stmt.setLong(3, 1L);
			rs = stmt.executeQuery();
			StockroomOOSActions soosaction = null;
			while(rs.next()){
				int idx =1;
				soosaction = new StockroomOOSActions(-1L);
				soosaction.setStockRoom(new StockRoom(stockRoomID));
				long actId = rs.getLong(idx++);
				soosaction.setOOSAction(new OOSAction(actId));
				soosaction.getOOSAction().setDescription(rs.getString(idx++));
				long resId = rs.getLong(idx++);
				soosaction.setOOSRestriction(new OOSRestriction(resId));
				soosaction.getOOSRestriction().setDescription(rs.getString(idx++));
				soosaction.setSystemUserID(trans.getSysUserID());
				soosaction.setTimestamp(new Timestamp(System.currentTimeMillis()));
				soosaction.setDbFlag('I');
				
				list.add(soosaction);
			}			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}	
	
	
	@Override
	public ArrayList<OOSRestriction> getAllRestrictions(Transaction trans, long actionID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		
		try{
			String sqlStmt = "select oosar.oosrestriction_id, \nnvl("+getCFsDescriptionSubSelect("oosr.oosrestriction_id","OOSRESTRICTION")+", oosr.factorydescription) restriction_desc\n"+
					"from oosactionrestriction oosar, oosrestriction oosr\n"+
					"where oosar.oosaction_id = ? and oosar.oosrestriction_id = oosr.oosrestriction_id";
			
			// Parameter 1 is the language ID for the description subselect; parameter 2 is the
			// action.
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, actionID);
			rs = stmt.executeQuery();
			OOSRestriction oosrestriction = null;
			while(rs.next()){
				long id = rs.getLong(1);
				oosrestriction = new OOSRestriction(id);
				oosrestriction.setDescription(rs.getString(2));
				list.add(oosrestriction);
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	/**
	 * In add mode every element is inserted with a fresh table ID, whatever its flag. In update
	 * mode only the restriction, user and timestamp change, and rows flagged 'X' are skipped.
	 */
	@Override
	public void updateStockroomOOSActions(Transaction trans, ArrayList stockOOSActions, boolean addMode ) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		
		try{
			String sqlStmt;
			if(addMode){
				sqlStmt = "INSERT INTO STOCKROOMOOSACTIONS (STOCKROOMOOSACTIONS_ID, STOCKROOM_ID, OOSACTION_ID, OOSRESTRICTION_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "VALUES(?, ?, ?, ?, ?, ?)";
			}else{
				sqlStmt = "UPDATE STOCKROOMOOSACTIONS SET OOSRESTRICTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE STOCKROOMOOSACTIONS_ID = ?";
			}
			stmt = con.prepareStatement(sqlStmt);
			
			Iterator it = stockOOSActions.iterator();
			StockroomOOSActions soosa;
			while(it.hasNext()){
				soosa = (StockroomOOSActions) it.next();
				int idx=1;
				if(addMode){
					// A new ID is drawn per row, inside the same transaction.
					stmt.setLong(idx++, getTableNextID(trans,"STOCKROOMOOSACTIONS"));
					stmt.setLong(idx++, soosa.getStockRoom().getID());
					stmt.setLong(idx++, soosa.getOOSAction().getID());
					stmt.setLong(idx++, soosa.getOOSRestriction().getID());
					stmt.setLong(idx++, trans.getSysUserID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				}else{
					// Unchanged rows loaded from the database are not written again.
					if(soosa.getDbFlag() == 'X') continue;
					stmt.setLong(idx++, soosa.getOOSRestriction().getID());
					stmt.setLong(idx++, trans.getSysUserID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(idx++, soosa.getID());
				}				
				// Each row runs on its own; an error stops the rest of the list and is passed to
				// the handler.
				stmt.execute();
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Returns 0 when the stockroom does not service the business unit or when an error is handled.
	 */
	public int getServiceDaysForWO(Transaction trans, long stockroomID, long businessUnitID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs = null;
		int serviceDays = 0;
		
		try{
			String sqlStatement = 
					"\tselect sbu.servicedays "+
					" from stockroomsservicingbu sbu "+
					" where sbu.stockroom_id = ? "+
			   		" and sbu.businessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockroomID);
			stmt.setLong(2,businessUnitID);


			rs = stmt.executeQuery();
			
			if(!rs.next())
				return serviceDays;
			else
				return rs.getInt(1);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return serviceDays;
	}
	
	/**
	 * Errors from the stored procedure reach the caller as SQLException; only a failure while
	 * closing the statement is merely logged.
	 */
	@Override
	public void resetPOBoxQuantityCorrections(Transaction trans, long stockRoom_id)
			 throws SQLException {		
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		try {
			String sqlStatement = "{call aus_export_dc_workorders.reset_po_boxqty_corrections(?)}";	
			stmt = conn.prepareCall(sqlStatement);
			stmt.setLong(1, stockRoom_id);
			stmt.execute();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	@Override
	public void recalculatePrWoLinks(Transaction trans) throws SQLException 
	{
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		try {
			String sqlStatement = "{call aus_export_dc_workorders.recalculateprwolinks()}";	
			stmt = conn.prepareCall(sqlStatement);
			stmt.execute();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
			
	}
	
	/**
	 * Output parameter 1 holds the function result and 2 its input. SQL errors go to the caller
	 * without the exception handler.
	 */
	public double determineCurrentAveragePurchasePrice(Transaction trans, long srpgId) throws SQLException
	{
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;   
		try {
	        String sqlStmt = "{? = call f_getavgpurchaseprice( ? )}";
	        stmt = conn.prepareCall(sqlStmt);
	        stmt.registerOutParameter(1, Types.DOUBLE);
	        stmt.setLong(2, srpgId);
	        stmt.execute();
	        return stmt.getDouble(1);
	    } finally {
	        DbUtils.close(stmt);
	    }
	}

	/**
	 * Returns -1 when no row matches; if several match, the last row read wins.
	 */
	@Override
	public long getStockroomOOSRestrictionForOOSAction(Transaction trans, long stockRoomID, long oosActionID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long oosRestrictionID = -1;
		
		try {
			String sqlStatement =
				" SELECT SOOSA.OOSRESTRICTION_ID " +
				"   FROM STOCKROOMOOSACTIONS SOOSA " +
				"  WHERE SOOSA.STOCKROOM_ID = ? " + 
				"    AND SOOSA.OOSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, oosActionID);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				oosRestrictionID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return oosRestrictionID;
	}

}
