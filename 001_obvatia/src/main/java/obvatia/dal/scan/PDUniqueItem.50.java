package obvatia.dal.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	
	
	
	
	/**
	 * Returns the ID of the first matching, not yet accepted transfer item, or -1 if there is
	 * none. The current business unit must be both the transfer target and the item's own unit.
	 */
	@Override
	public long getUniqueItemForReceivePushOrder(Transaction trans, String IDCode, long targetStockroom) throws SQLException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long uniqueItemID = -1;
		try {
	
			String sqlStatement = 	
			  "select ui.uniqueitem_id"
					+ "\n  from stocktransferheader     sth,"
					+ "\n       workorder               wo,"
					+ "\n       stocktransferline       stl,"
					+ "\n       stocktransferuniqueitem stu,"
					+ "\n       uniqueitem              ui"
					+ "\n where sth.stockdeliveryworkorder_id = wo.workorder_id"
					+ "\n   and sth.stocktransferheader_id = stl.stocktransferheader_id"
					+ "\n   and stu.stocktransferline_id = stl.stocktransferline_id"
					+ "\n   and stu.uniqueitem_link_id = ui.uniqueitem_id"
					+ "\n   and ui.primaryid = ?"
					+ "\n   and sth.targetstockroom_id = ?"
					+ "\n   and sth.targetbusinessunit_id = ?"
					+ "\n   and stu.accepted = 'N'"	
					+ "\n   and ui.businessunit_id = ?";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);
			stmt.setLong(2, targetStockroom);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			// The same business unit ID is bound twice, once for the header and once for the
			// unique item.
			stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				uniqueItemID = rs.getLong(1);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemID;
	}

	
	
	
	/**
	 * Same lookup without the item's business unit filter, so items owned by another unit also
	 * match. Returns -1 when nothing matches.
	 */
	@Override
	public long getUniqueItemForReceivePushOrderAccepted(Transaction trans, String IDCode, long targetStockroom) throws SQLException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long uniqueItemID = -1;
		try {
	
			String sqlStatement = 	
			  "select ui.uniqueitem_id"
					+ "\n  from stocktransferheader     sth,"
					+ "\n       workorder               wo,"
					+ "\n       stocktransferline       stl,"
					+ "\n       stocktransferuniqueitem stu,"
					+ "\n       uniqueitem              ui"
					+ "\n where sth.stockdeliveryworkorder_id = wo.workorder_id"
					+ "\n   and sth.stocktransferheader_id = stl.stocktransferheader_id"
					+ "\n   and stu.stocktransferline_id = stl.stocktransferline_id"
					+ "\n   and stu.uniqueitem_link_id = ui.uniqueitem_id"
					+ "\n   and ui.primaryid = ?"
					+ "\n   and sth.targetstockroom_id = ?"
					+ "\n   and sth.targetbusinessunit_id = ?"
					+ "\n   and stu.accepted = 'N'\n";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);
			stmt.setLong(2, targetStockroom);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				uniqueItemID = rs.getLong(1);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemID;
	}

	
	
	
	@Override
	public void setActionTrigger(boolean actionTrigger) {
		this.setSessionVariable("actionTrigger", actionTrigger);
	}

	
	
	/**
	 * Session-scoped flags default to false, and the item type defaults to 0, when unset.
	 */
	private boolean isMakeOnlyOnce() {
		return this.getSessionVariableBooleanType("makeOnlyOnce", Boolean.FALSE);
	}

	
	
	private void setMakeOnlyOnce(boolean makeOnlyOnce) {
		this.setSessionVariable("makeOnlyOnce", makeOnlyOnce);
	}

	
	
	private boolean isActionTrigger() {
		return this.getSessionVariableBooleanType("actionTrigger", Boolean.FALSE);
	}

	
	
	private int getItemType() {
		return this.getSessionVariableIntegerType("itemType", 0);
	}

	
	
	private void setItemType(int itemType) {
		this.setSessionVariable("itemType", itemType);
	}

	
	
	/**
	 * Returns the poolitem value, or -1 when the ID is unknown or an exception was handled.
	 */
	@Override
	public int getPoolItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();
			String sqlStatement = 
					"select ui.poolitem"
					+ "\n  from uniqueitem ui "
					+ "\n where ui.uniqueitem_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1; 
	}




	@Override
	public void updateWashesTotal(Transaction trans, long ui_id, Timestamp scanTimestamp) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			long noOfPrevScans = 0;
			// Counts the scans of this item matching the timestamp condition. Washes are only
			// counted when exactly one such scan exists.
			String sqlString = " select count(1)"
							 + " from scan s"
							 + " where 1 = 1 ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("s.uniqueitem_link_id", 1, ui_id, 9);
			sc.addCondition("s.scantimestamp", 6, scanTimestamp, 9);
			noOfPrevScans = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), 0);
			
			if(noOfPrevScans == 1) {

				// nvl turns a null previous stay into 0, so only scans without a previous stay
				// increment the total.
				sqlString = " select nvl(s.prevstay_id, 0) from scan s "
						  + " where 1 = 1 ";
				sc = new SelectionCriteria();
				sc.addCondition("s.uniqueitem_link_id", 1, ui_id, 9);
				// -999 is the default when no value is read, so a missing result never triggers
				// the update.
				long prevstayID = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -999);
				if(prevstayID == 0) {
					con = trans.getConnection();
					String sqlStatement = 
							"UPDATE uniqueitem UI SET ui.washestotal = ui.washestotal + 1 where ui.uniqueitem_id=?";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, ui_id);
					stmt.executeUpdate();
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	
	
	@Override
	public ArrayList<GarmentIDDTO> getAllGartmentIDsPerWearerInvetoryForRA(Transaction trans, List<RouteControl> routeControlList) throws ServerArchipelException {
		
		// Returns null, not an empty list, for a null or empty route control list. The list is
		// also created only once a query has run.
		if(ABSUtil.isEmpty(routeControlList)) return null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GarmentIDDTO> idListForAllRc = null;
		String sqlStatement = null;
		try {
			long statusReturnedId = AppServer.getInstance().getStatusID("UI", "70", getSession().getLocale());
			long replaceFlagID = this.getAutoFlag(trans, 4).getID();
			
			for (RouteControl currentRc : routeControlList) {
				sqlStatement = getAllGarmentIDsPerWearerInvStatement();
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, currentRc.getID());
				stmt.setLong(2, replaceFlagID);
				stmt.setDate(3, currentRc.getDrivingDate());
				stmt.setLong(4, statusReturnedId);
				
				rs = stmt.executeQuery();
				// One list collects the DTOs of every route control in order, so the same
				// inventory can appear once per route control.
				if(idListForAllRc == null) {
					idListForAllRc = new ArrayList<GarmentIDDTO>();
				}
				long prevWearerInvID = -1;
				long currentWearerInvID = -1;
				GarmentIDDTO gIDDTOPerWearerInv = null;
				// Rows are ordered by wearer inventory; each inventory gets one DTO with a comma-separated code list
				StringBuilder dtoIDCode = new StringBuilder("");
				// Rows must arrive grouped by wearer inventory, which the statement's order by
				// customer and inventory provides. A change of inventory ID closes the previous
				// DTO and opens a new one, so a split group would produce two DTOs for one
				// inventory.
				while (rs.next()) {
					currentWearerInvID = rs.getLong(2);
					if (currentWearerInvID != prevWearerInvID) {
						// -1 marks that no group is open yet, so nothing is flushed before the
						// first row.
						if (prevWearerInvID != -1) {
							// Drops the trailing comma that every row appends. For example,
							// "A,B-2Y," becomes "A,B-2Y".
							dtoIDCode.setLength(dtoIDCode.length() - 1);
							gIDDTOPerWearerInv.setIdCode(dtoIDCode.toString());
							idListForAllRc.add(gIDDTOPerWearerInv);
						}
						gIDDTOPerWearerInv = new GarmentIDDTO();
						gIDDTOPerWearerInv.setCustomerID(rs.getLong(1));
						gIDDTOPerWearerInv.setWearerInventoryID(currentWearerInvID);
						dtoIDCode = new StringBuilder("");
					}
					String primaryID = rs.getString(3);
					dtoIDCode.append(primaryID);
					String secondIDCode = rs.getString(4);
					// A secondary ID is added as "-" plus the ID only when it is neither SQL null
					// nor empty. A row with primary A and secondary 7 gives "A-7".
					if(!rs.wasNull() && !"".equals(secondIDCode)) {
						dtoIDCode.append("-").append(secondIDCode);
					}
					long replacementFlagID = rs.getLong(5);
					// A positive replace flag marks the code with a trailing "Y". A null flag
					// reads as 0 from getLong, and wasNull guards that case.
					if(!rs.wasNull() && replacementFlagID > 0) {
						dtoIDCode.append("Y");
					}
					dtoIDCode.append(",");
					prevWearerInvID = currentWearerInvID;
				}
				// Flushes the last open group, which has no following row to close it. The builder
				// is non-empty only if this route control returned at least one row.
				if(dtoIDCode.length()>0) {
					dtoIDCode.setLength(dtoIDCode.length() - 1);
					gIDDTOPerWearerInv.setIdCode(dtoIDCode.toString());
					idListForAllRc.add(gIDDTOPerWearerInv);
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any failure the partial list is discarded and null is returned.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return idListForAllRc;
	}
	
	
	
	
	private String getAllGarmentIDsPerWearerInvStatement () {
		// There are four parameters, in this order: the route control ID, the automatic flag ID,
		// the driving date bound for the flag start date, and the excluded status ID. The column
		// order customer, inventory, primary ID, secondary ID, flag is read by position by the
		// caller.
		String sqlStatement = 
				"select x.customer_id,\r\n" + 
				"       x.wearerinventory_id,\r\n" + 
				"       y.id,\r\n" + 
				"       y.secondaryid y,\r\n" + 
				"       y.replaceflagid\r\n" + 
				"  from (select w.customer_id, un.wearerinventory_id, un.uniqueitem_id\r\n" + 
				"          from uniqueitemnonpool un\r\n" + 
				"          join weareremployment we\r\n" + 
				"            on we.weareremployment_id = un.weareremployment_id\r\n" + 
				"           and we.sequencenumber = 1\r\n" + 
				"          join wearer w\r\n" + 
				"            on w.wearer_id = we.wearer_id\r\n" + 
				"         where exists (select s.customer_link_id\r\n" + 
				"                  from stop s\r\n" + 
				"                 where s.routecontrol_id = ?" + 
				"    and s.customer_link_id = w.customer_id)) x\r\n" + 
				"  join (select u.uniqueitem_id,\r\n" + 
				"               u.primaryid id,\r\n" + 
				"               su.secondaryid secondaryid,\r\n" + 
				"               (select uif.flag_id\r\n" + 
				"                  from uniqueitemflag uif\r\n" + 
				"                 where uif.uniqueitem_id = u.uniqueitem_id\r\n" + 
				"                   and uif.flag_id =\r\n" + 
				"                       (select af.flag_id\r\n" + 
				"                          from automaticflag af\r\n" + 
				"                         where af.automaticflag_id = ?)\r\n" + 
				"                   and uif.startdate <= ?) replaceflagid\r\n" + 
				"          from uniqueitem u\r\n" + 
				"          left outer join secondaryuniqueitem su\r\n" + 
				"            on u.uniqueitem_id = su.uniqueitem_id\r\n" + 
				"         where u.status_id <> ?) y\r\n" + 
				"    on y.uniqueitem_id = x.uniqueitem_id\r\n" + 
				" order by x.customer_id, x.wearerinventory_id";
		return sqlStatement;
	}
	
	
	
	
	/**
	 * Returns -1 only when a failure was handled; a count query otherwise always yields a row.
	 */
	@Override
	public int getNumberOfUniqueItemsWithPrimaryID (Transaction trans, String primaryID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select count(1) from uniqueitem ui where ui.primaryid = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, primaryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return -1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	
	@Override
	public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(Transaction trans, SelectionCriteria sc)
	throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOUniqueItemForUndoOutScan> al = null;
		long languageID = getSession().getCurrentLanguage().getID();
		long packingNoteId = -1;
		// The packing note ID is taken out of the criteria and bound directly as the last
		// parameter. Without this condition the ID stays -1.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("packingnote_id");
		if (co != null) {
			packingNoteId = (Long) co.value;
			sc.removeCondition(co);
		}
		try {
			String sqlStatement = 
							new StringBuilder()
							.append("select ui.uniqueitem_id,  \n" )
							.append("       ui.primaryid,\n" )
							.append("       ui.product_id, \n" )
							.append("       p.code, \n")
							.append(getCFsDescriptionSubSelect("p.product_id", "product", String.valueOf("?")))
							.append(", ")
							.append("       ui.sizedefinition_id,\n" )
							.append("       s.code,\n")
							.append(getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition", String.valueOf("?")))
							.append(", ")
							.append("       ui.finishingmethod_id,\n")
							.append("       fm.code,\n")
							.append(getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", String.valueOf("?")))
							.append(", ")
							.append("       pnl.packingnoteline_id \n")
							.append("  from uniqueitem      ui\n")
							.append("  left outer join finishingmethod fm \n")
							.append("    on fm.finishingmethod_id = ui.finishingmethod_id, \n")
							.append("       product         p,\n")
							.append("       sizedefinition  s,\n")
							.append("       deliveryscan    ds,\n")
							.append("       packingnote     pn,\n")
							.append("       packingnoteline pnl \n")
							.append(" where pnl.product_id = p.product_id\n")
							.append("   and ds.uniqueitem_link_id = ui.uniqueitem_id\n")
							.append("   and ds.packingnote_id = pnl.packingnote_id\n")
							.append("   and pnl.packingnote_id = pn.packingnote_id\n")
							.append("   and ds.product_link_id=pnl.product_id\n")
							.append("   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n")
							.append("   and ds.finishingmethod_id=pnl.finishingmethod_id     \n")
							.append("   and p.product_id = ui.product_id " )
							.append("   and s.sizedefinition_id = ui.sizedefinition_id " )
							.append("   and (ui.poolitem = ? or ui.poolitem = ?) \n")
							.append("   and (p.packtype = ? or p.packtype = ?) \n")
							.append("   and pn.packingnote_id = ? " )
							.toString();

			// Binding order has to follow the SQL. The three language IDs feed the three
			// description sub-selects, then come the two poolitem values, the two packtype values,
			// and the packing note.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, 1L);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 0L);
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, packingNoteId);
			rs = stmt.executeQuery();
			DTOUniqueItemForUndoOutScan dto = null;
			al = new ArrayList<DTOUniqueItemForUndoOutScan>();
			while (rs.next()) {
				idx = 1;
				dto = new DTOUniqueItemForUndoOutScan(rs.getLong(idx++));
				dto.setUiPrimaryID(rs.getString(idx++));
				dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				long id = rs.getLong(idx++);
				// Finishing method is outer-joined and may be null. In that case its code and
				// description columns are skipped with idx += 2, so the packing note line is still
				// read from the right column.
				if (!rs.wasNull())
					dto.setFinishingMethod(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
				else
					idx += 2;
				DTONumber packingNoteLine = new DTONumber(rs.getLong(idx++), packingNoteId);
				dto.setPackingNoteLine(packingNoteLine);
				al.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null if the failure happened before the list was created. Otherwise the list holds the
		// rows read so far, possibly none.
		return al;
	}
	
	
			
	
	@Override
	public int getCountUniqueItemPoolOrNonPool(Transaction trans, long packingNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noOfUniqueItems = 0;
		
		try {
			
			// Uses the same joins and poolitem and packtype filters as
			// getCollectionUniqueItemPoolOrNonPool, without the size join, so the count and the
			// collection should stay in step when either changes.
			String sqlStatement = 
							"select count(ui.uniqueitem_id)" +
							"   from uniqueitem      ui,\n" +
							"       product         p,\n" +
							"       deliveryscan    ds,\n" +
							"       packingnote     pn,\n" +
							"       packingnoteline pnl\n" +
							" where pnl.product_id = p.product_id\n" +
							"   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
							"   and ds.packingnote_id = pnl.packingnote_id\n" +
							"   and pnl.packingnote_id = pn.packingnote_id\n" +
							"   and ds.product_link_id=pnl.product_id\n" +
							"   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n" +
							"   and ds.finishingmethod_id=pnl.finishingmethod_id     \n" +
							"   and p.product_id = ui.product_id     \n" +
							"   and (ui.poolitem = ? or ui.poolitem = ?) \n" +
							"   and (p.packtype = ? or p.packtype = ?) \n" +
							"   and pn.packingnote_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, 1L);
			stmt.setLong(2, 2L);
			stmt.setLong(3, 0L);
			stmt.setLong(4, 3L);
			stmt.setLong(5, packingNoteID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				noOfUniqueItems = rs.getInt(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// 0 when no row is returned or an exception was handled.
		return noOfUniqueItems;
	}
	
	


	/**
	 * Moves the item back to its last distribution point and stamps the current user and the
	 * server's current time.
	 */
	@Override
	public void updateUniqueItemLastDistributionPoint(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		long currentTime = System.currentTimeMillis();
		
		try {
			con = trans.getConnection();
			String sqlStatement =  
					"update uniqueitem ui"
					+ "    set ui.distributionpoint_id = ui.lastdistributionpoint_link_id, "
					+ "\t\t\t\tui.systemuser_id = ?, "
					+ "\t\t\t\tui.timestamp = ? "
					+ " where ui.uniqueitem_id = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			stmt.setLong(idx++, uniqueItem.getID());
			
			stmt.executeUpdate();
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}
	
	

	
}
