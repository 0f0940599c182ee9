package obvatia.dal.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items: counts, finishing method updates
 * and existence checks.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDScan pdScan;
	private IPDWearerEmployment pdWearerEmployment;
	
	/**
	 * Returns the modification id of the first matching row the database yields; no ordering is
	 * applied. Yields 0 when nothing matches or when the handler does not rethrow.
	 */
	public long getFirstModification( Transaction trans,
											  long weareremployment_id,
											  long product_id,
											  long size_id ) throws ServerArchipelException
	{
		 Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		
		 try {
			  String sqlStatement = 
				"select uniqueitemmodification.modification_id " +
				  "from uniqueitem,uniqueitemnonpool,uniqueitemmodification " +
				 "where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id " +
				   "and uniqueitem.uniqueitem_id = uniqueitemmodification.uniqueitem_id " +
				   "and uniqueitemnonpool.weareremployment_id = ? " +
				   "and uniqueitem.product_id = ? " +
				   "and uniqueitem.sizedefinition_id = ? ";
			  
			  stmt = con.prepareStatement(sqlStatement);
			  stmt.setLong(1, weareremployment_id);
			  stmt.setLong(2, product_id);
			  stmt.setLong(3, size_id);
			  
			  rs = stmt.executeQuery();
			  if (rs.next())
			  {
					return rs.getLong(1);
			  } else
			  {
					return 0;
			  }
		 } catch (Exception e)
		 {
			  ExceptionHandlerServer.handle(e);
		 } finally
		 {
			  DbUtils.close(rs,stmt);
		 }
		 return 0;
	}
	
	/**
	 * Total items of a wearer inventory: unique non-pool items not marked as free extra garments,
	 * plus all non-unique items. For example, 5 chargeable unique items and 3 non-unique items
	 * give 8.
	 */
	public long getMaxInventoryFromUniqueItem( Transaction trans, long wearereinventory_id) throws ServerArchipelException
	{
		 Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 
		 long result = 0;
		 try {
			  String sqlStatement = "select count(*) " +
											  "from uniqueitem ui, uniqueitemnonpool uinp " +
											  "where ui.uniqueitem_id = uinp.uniqueitem_id " +
											  "       and uinp.wearerinventory_id = ? " +
											  "       and uinp.freeextragarment <> 'Y' ";
			  stmt = con.prepareStatement(sqlStatement);
			  stmt.setLong(1, wearereinventory_id);
			  
			  rs = stmt.executeQuery();
			  
			  if (rs.next())
			  {                                   
					result = rs.getLong(1);
			  }
			  
			  // The first statement is closed before stmt and rs are reassigned, because the
			  // finally block only closes the second pair.
			  DbUtils.close(rs, stmt);
			  
			  //count also all nonuniqueitem for the wearerinventory
			  sqlStatement = "select count(*) " +
								  "from nonuniqueitem nui " +
								  "where nui.wearerinventory_id = ? ";
			  stmt = con.prepareStatement(sqlStatement);
			  stmt.setLong(1, wearereinventory_id);
			  
			  rs = stmt.executeQuery();
			  
			  if (rs.next())
			  {                                   
					result += rs.getLong(1);
			  }
			  

		 } catch (Exception e)
		 {
			  ExceptionHandlerServer.handle(e);
		 } finally
		 {
			  DbUtils.close(rs,stmt);
		 }
		 
		 return result;
	}
	
	/**
	 * Counts only unique non-pool items flagged as free extra garments. Returns 0 when none exist
	 * or when the handler does not rethrow.
	 */
	public long getMaxFreeOfChargeFromUniqueItem( Transaction trans, long wearereinventory_id) throws ServerArchipelException
	{
		 Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 
		 try {
			  String sqlStatement = "select count(*) " +
											  "from uniqueitem ui, uniqueitemnonpool uinp " +
											  "where ui.uniqueitem_id = uinp.uniqueitem_id " +
											  "       and uinp.wearerinventory_id = ? " +
											  "       and uinp.freeextragarment = 'Y' ";
			  stmt = con.prepareStatement(sqlStatement);
			  stmt.setLong(1, wearereinventory_id);
			  
			  rs = stmt.executeQuery();
			  
			  if (rs.next())
			  {                                   
					return rs.getLong(1);
			  } else
			  {
					return 0;
			  }
		 } catch (Exception e)
		 {
			  ExceptionHandlerServer.handle(e);
		 } finally
		 {
			  DbUtils.close(rs,stmt);
		 }
		 return 0;
	}
	
	
	public int updateFinishingMethodForWearerEmployment (Transaction trans, long wearerEmployment_id,                                                  
	                                                     long product_id, long size_id,
	                                                     long finishingMethod_id, long flagID) throws ServerArchipelException
	{
		// Passing -1 as sizeStar_id means the size filter is always applied unless size_id is
		// itself -1.
		return updateFinishingMethodForWearerEmployment (trans, wearerEmployment_id,
		                                                 product_id, size_id, -1,
		                                                 finishingMethod_id, flagID);
	}
	
	public int updateFinishingMethodForWearerInv (Transaction trans, long wearerEmpl_id, long wearerInv_id,
	                                              long product_id,   long size_id, long newsize_id, 
	                                              long newFinMethod_ID, long flagID, long reasoncode_id) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtSel = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		
		try {
			String sqlStatement = null;
			java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			ArrayList itemIds = new ArrayList();
			
			/* GET ALL UNIQUE ITEM OF one wearerinventory */
			sqlStatement = "select u.uniqueitem_id " +
				"from uniqueitem u, uniqueitemnonpool p " +
				"where p.wearerinventory_id = ? and " +
				"u.uniqueitem_id = p.uniqueitem_id and " +
				"u.product_id = ? ";
			
			
			stmtSel = con.prepareStatement(sqlStatement);
			stmtSel.setLong(1, wearerInv_id);
			stmtSel.setLong(2, product_id);
			
			rs = stmtSel.executeQuery();
			
			while (rs.next())
			{
				itemIds.add(Long.valueOf(rs.getLong(1)));
			}
			
			/* SET THE NEW FINISHINGMETHOD AND THE NEW SIZE DEFINITION AND THE DATE TO THE UNIQUE ITEM */
			if (itemIds.size() > 0) {
				// The update repeats the selection criteria instead of listing ids, so it touches
				// the same rows the select returned within this transaction.
				stmtUpd = con.prepareStatement ("update uniqueitem set finishingmethod_id = ?, sizedefinition_id = ?, " +
				              " iteminfoupdatedate=?, " + 
				              "systemuser_id = ?, timestamp = ? " +
					" where  uniqueitem.product_id = ? and " +
					"exists (select p.uniqueitem_id " +
					"                from uniqueitemnonpool p " +
					"                where p.wearerinventory_id = ? and " +
					"                       p.uniqueitem_id = uniqueitem.uniqueitem_id " +
					" )");
				stmtUpd.setLong (1, newFinMethod_ID);
				stmtUpd.setLong (2, newsize_id);
				stmtUpd.setDate (3, currentDate );
				stmtUpd.setLong (4, trans.getSysUserID());
				stmtUpd.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
				stmtUpd.setLong (6, product_id);
				stmtUpd.setLong (7, wearerInv_id);
				stmtUpd.executeUpdate();
				
			}
			
			countUpdated =  itemIds.size();
			
			/* NOW I CREATE A SCAN FOR EVERY UNIQUE ITEM AND
			UPDATE THE FLAG AND JOURNAL */
			
			Iterator it = itemIds.iterator();
			long transactionTypeID = 0;
			
			// The transaction type depends on whether the size changes: "82" when newsize_id
			// differs from size_id, otherwise "80".
			if (newsize_id != size_id)
				transactionTypeID =AppServer.getInstance().getTransactionTypeID
				("82", getSession().getLocale());
			else
				transactionTypeID = AppServer.getInstance().getTransactionTypeID
				("80", getSession().getLocale());
			
			WearerEmployment we = new WearerEmployment(wearerEmpl_id);
			pdWearerEmployment.loadRelatedInfo(trans,we);
			
			while (it.hasNext())
			{
				long id = (Long) it.next();
				UniqueItemNonPool ui = new UniqueItemNonPool (id);
				this.loadInfo(trans, ui);
				pdUniqueItemNonPool.loadInfo(trans, ui);
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo (id);
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				// The reason code is set before store, so the stored fixed info carries
				// reasoncode_id for each item.
				uif.setReasonCode(new ReasonCode(reasoncode_id));
				ui.setUniqueItemFixedInfo(uif);
				ui.setWearerEmployment(we);
				
				//after the update of the uniqueItem I need to update it in the db
				pdUniqueItemFixedInfo.store(trans, uif);
				
				// A flagID of -1 skips both flag steps. Failures in either step are swallowed
				// without affecting the journal write.
				if (flagID != -1)
				{
					try
					{
						UniqueItemFlag uiflag = new UniqueItemFlag(flagID);
						uiflag.setUniqueItemID(id);
						uiflag.setStartDate(today);
						
						pdUniqueItemFlag.create(trans, uiflag);
						
					} catch (Exception e) {
					}
					
					//UPDATE THE FLAG FOR THE NON UNIQUE ITEMS
					try
					{
						// This call is inside the per-item loop, so it runs once for every unique
						// item, each time with the same wearerInv_id.
						pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(trans, flagID,reasoncode_id,
						today, wearerInv_id);
						
					} catch (Exception e) {
					}
				}
				
				//UPDATE JOURNAL
				try
				{
					Scan scan = ui.makeScan(getSession().toUserSession(),transactionTypeID);
					scan.setReasonCode(new ReasonCode(reasoncode_id));
					pdScan.create (trans, scan, false);
					
				} catch (Exception ex) {
					try
					{
						Thread.sleep(1000);
					}catch (Exception e) {}
					Scan scan = ui.makeScan(getSession().toUserSession(),transactionTypeID);
					scan.setReasonCode(new ReasonCode(reasoncode_id));
					pdScan.create (trans, scan);
				}
			}
			
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			try
			{
				DbUtils.close(rs,stmtSel);
				DbUtils.close(stmtUpd);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return countUpdated;
	}
	
	/**
	* Update the FinishingMethod of the Uniqueitems, finds the UNIQUEITEMS
	* by the WearerEmployment
	* @param trans          : The transaction object
	* @param wearerEmployment_id: The wearerEmployment id
	* @param product_id     : The product_id
	* @param size_id        : The size_id
	* @param finishingMethod_id : the new finishingMethod
	* @return int: how often updated
	* @exception if an error occurs
	*/
	public int updateFinishingMethodForWearerEmployment(Transaction trans, long wearerEmployment_id,
	                                                    long product_id, long size_id, long sizeStar_id,
	                                                    long finishingMethod_id, long flagID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmtSel = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		
		try {
			String sqlStatement = null;
			ArrayList itemIds = new ArrayList();
			
			/* GET ALL UNIQUE ITEM OF one weareremploment_id */
			sqlStatement = "select u.uniqueitem_id " +
				"from uniqueitem u, uniqueitemnonpool p " +
				"where p.weareremployment_id = ? and " +
				"u.uniqueitem_id = p.uniqueitem_id and " +
				"u.product_id = ? " + 
				(size_id != sizeStar_id ?
				   "  and u.sizedefinition_id = ? " : "");
			
			
			stmtSel = con.prepareStatement(sqlStatement);
			stmtSel.setLong(1, wearerEmployment_id);
			stmtSel.setLong(2, product_id);
			
			if (size_id != sizeStar_id) {
				stmtSel.setLong(3, size_id);
			}
			
			rs = stmtSel.executeQuery();
			
			while (rs.next())
			{
				itemIds.add(Long.valueOf(rs.getLong(1)));
			}
			
			/* SET THE NEW FINISHINGMETHOD TO THE UNIQUE ITEM */
			if (itemIds.size() > 0)
			{
				stmtUpd = con.prepareStatement ("update uniqueitem set finishingmethod_id = ?, " +
				              "systemuser_id = ?, timestamp = ? " +
					" where exists (select u.uniqueitem_id " +
					                 "                from uniqueitem u, uniqueitemnonpool p " +
					                 "                where p.weareremployment_id = ? and " +
					                        "                       u.uniqueitem_id = p.uniqueitem_id and " +
					                        "                       u.uniqueitem_id = uniqueitem.uniqueitem_id and " +
					                        "                       u.product_id = ?                        " +
					                        (size_id != sizeStar_id ?
					                         "  and u.sizedefinition_id = ? " : "") +
					")");
					
					stmtUpd.setLong (1, finishingMethod_id);
					stmtUpd.setLong (2, trans.getSysUserID());
					stmtUpd.setTimestamp (3, new java.sql.Timestamp(System.currentTimeMillis()));
					stmtUpd.setLong (4, wearerEmployment_id);
					stmtUpd.setLong (5, product_id);
					if (size_id != sizeStar_id) {
						stmtUpd.setLong (6, size_id);
					}
					stmtUpd.executeUpdate();
					
			}
			
			// Returns how many items were selected, and this stays 0 when none match.
			countUpdated =  itemIds.size();
			
			/* NOW I CREATE A SCAN FOR EVERY UNIQUE ITEM AND
			UPDATE THE FLAG AND JOURNAL */
			
			Iterator it = itemIds.iterator();
			// This method always journals with transaction type "80", because the size is never
			// changed here.
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID
				("80", getSession().getLocale());
			WearerEmployment we = new WearerEmployment(wearerEmployment_id);
			pdWearerEmployment.loadRelatedInfo(trans, we);
			
			while (it.hasNext())
			{
				long id = (Long) it.next();
				UniqueItemNonPool ui = new UniqueItemNonPool (id);
				this.loadInfo(trans, ui);
				pdUniqueItemNonPool.loadInfo(trans, ui);
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo (id);
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				ui.setUniqueItemFixedInfo(uif);
				ui.setWearerEmployment(we);
				
				// A flagID of -1 means no flag is created. Any failure while creating the flag is
				// swallowed, so the item is still journalled.
				if (flagID != -1) try
				{
					UniqueItemFlag uiflag = new UniqueItemFlag(flagID);
					uiflag.setUniqueItemID(id);
					uiflag.setStartDate(today);
					
					pdUniqueItemFlag.create(trans, uiflag);
					
				} catch (Exception e) {
				}
				
				//UPDATE JOURNAL
				try
				{
					Scan scan = ui.makeScan(getSession().toUserSession(),transactionTypeID);
					scan.setReasonCode(null);
					pdScan.create (trans, scan, false);
					
				} catch (Exception ex) {
					try
					{
						Thread.sleep(1000);
					}catch (Exception e) {}
					Scan scan = ui.makeScan(getSession().toUserSession(),transactionTypeID);
					scan.setReasonCode(null);
					pdScan.create (trans, scan);
				}
			}
			
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			try
			{
				DbUtils.close(rs,stmtSel);
				DbUtils.close(stmtUpd);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return countUpdated;
	}

	/**
	* Update the FinishingMethod of all UNIQUE ITEM POOL items
	* by the params:<br>
	* distributionPoint_id
	* product_id
	* size_id
	* customerRelated_id
	*
	* @param trans          : The transaction object
	* @param finishingMethod_id : the new finishingMethod
	* @return int: how often updated
	* @exception if an error occurs
	*/
	public int updateFinishingMethodFoUniqueItemPool(Transaction trans,
		long distributionPoint_id,
		long product_id,
		long size_id,
		long sizeStar_id,
		long finishingMethod_id,
		long customerRelated_id) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtSel = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;

		try
		{
			String sqlStatement = null;

			ArrayList uniqueItemIds = new ArrayList();

			/* Get all the UniqueItem_IDs which have to be updated */
			sqlStatement = new StringBuilder()
				.append("select ui.uniqueitem_id\n")
				.append("  from uniqueitem ui\n")
				.append(" where ui.distributionpoint_id = ?\n")              // distributionpoint_id
				.append("   and ui.poolitem = ?\n")                          // poolitem
				.append("   and ui.product_id = ?\n")                        // product_id
				.append(size_id != sizeStar_id ?
			                  "   and ui.sizedefinition_id = ?\n" : "")            // sizedefinition_id
			        .append("   and (ui.status_id = ?\n")                        // status_id
			        .append("    or ui.status_id = ? )\n")                       // status_id
			        .append("   and ui.relatedcustomer_id is not null\n")
			        .append(customerRelated_id > 0 ?
			                  "   and ui.relatedcustomer_id = ?" : "")         // customer_id
			        .toString();
			        
			        stmtSel = con.prepareStatement(sqlStatement);

			// Placeholder positions depend on which optional filters were appended, so a running
			// index keeps them in step with the SQL built above.
			int index = 1;
			stmtSel.setLong(index++, distributionPoint_id);
			// Only rows with poolitem = 1 are selected.
			stmtSel.setInt(index++, 1);
			stmtSel.setLong(index++, product_id);

			if (size_id != sizeStar_id) {
				stmtSel.setLong(index++, size_id);
			}

			// Items in either of the two statuses looked up here are selected, and the codes are
			// resolved through AppServer for the session locale.
			stmtSel.setLong(index++, AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale()));
			stmtSel.setLong(index++, AppServer.getInstance().getStatusID("UI", "30", getSession().getLocale()));

			if (customerRelated_id > 0) {
				stmtSel.setLong(index++, customerRelated_id);
			}

			rs = stmtSel.executeQuery();

			while (rs.next())
			{
				uniqueItemIds.add(Long.valueOf(rs.getLong(1)));
			}

			/* SET THE NEW FINISHINGMETHOD TO ALL UNIQUEITEMS */
			/* THE IDS ARE UPDATED IN BATCHES OF AT MOST 999 ENTRIES IN THE IN-CLAUSE */

			if (uniqueItemIds.size() > 0)
			{
				// Batches cover half-open ranges [lowerBound, upperBound) of at most 999 ids, so
				// each IN list stays below 1000 entries. For 2500 ids the ranges are 0-999,
				// 999-1998 and 1998-2500; for exactly 1000 ids they are 0-999 and 999-1000.
				int lowerBound = 0;
				int upperBound = uniqueItemIds.size() >= 1000 ? 999 : uniqueItemIds.size();
				boolean finished = false;

				do
				{
					sqlStatement = new String ("update uniqueitem set finishingmethod_id = ?, " +
						"systemuser_id = ?, timestamp = ? " + "where uniqueitem_id in (");
					StringBuffer sb = new StringBuffer (sqlStatement);

					for (int k = lowerBound; k < upperBound; k++)
					{
						sb.append("?, ");
					}

					// Strips the trailing ", " left by the loop above. The list is never empty
					// here, because the ids are checked to be non-empty before batching starts.
					sqlStatement = sb.toString().substring(0, sb.toString().length() - 2) + ")";

					stmtUpd = con.prepareStatement(sqlStatement);

					// The first three placeholders are the SET values, so the id placeholders
					// start at index 4 in every batch.
					index = 1;
					stmtUpd.setLong(index++, finishingMethod_id);
					stmtUpd.setLong(index++, trans.getSysUserID());
					stmtUpd.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

					for (int k = lowerBound; k < upperBound; k++)
					{
						stmtUpd.setLong(index++, ((Long) uniqueItemIds.get(k)).longValue());
					}

					stmtUpd.executeUpdate();

					if (upperBound == uniqueItemIds.size())
					{
						finished = true;
					} else
					{
						lowerBound = upperBound;
						// The same rule as the first batch: a full 999 more if at least 1000 ids
						// remain past lowerBound, otherwise the rest. The loop ends once
						// upperBound reaches the list size.
						upperBound = uniqueItemIds.size() >= (lowerBound + 1000) ? (lowerBound + 999) : uniqueItemIds.size();
					}
				}
				while (!finished);
			}

			// The count is the number of ids selected, not the row count reported by
			// executeUpdate.
			countUpdated =  uniqueItemIds.size();

			/* NOW I CREATE A SCAN FOR EVERY UNIQUE ITEM AND
			UPDATE THE JOURNAL */

			Iterator it = uniqueItemIds.iterator();
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID
				("80", getSession().getLocale());

			while (it.hasNext())
			{
				long id = (Long) it.next();
				UniqueItemPool ui = new UniqueItemPool (id);
				this.loadInfo(trans, ui);
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo (id);
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				ui.setUniqueItemFixedInfo(uif);
				ui.setDistributionPoint(new DistributionPoint(distributionPoint_id));

				//UPDATE JOURNAL
				try
				{
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setReasonCode(null);
					pdScan.create (trans, scan, false);
				} catch (Exception ex) {
					try
					{
						Thread.sleep(1000);
					}catch (Exception e) {}
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setReasonCode(null);
					pdScan.create (trans, scan);
				}
			}
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			try
			{
				DbUtils.close(rs,stmtSel);
				DbUtils.close(stmtUpd);
			}catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		return countUpdated;
	}	

	/**
	* Check if the uniqueitem exist.
	*/
	public boolean uniqueItemNonPoolExists (Transaction trans, long uniqueItemID) throws ServerArchipelException
	{
		// Passing -1 for both numbers checks existence by item id alone.
		return uniqueItemNonPoolExists (trans, uniqueItemID, -1, -1);
	}
	
	/**
	* Check if the UniqueItemNonPool exists. If customerNumber and wearerNumber
	* are both not -1, the item must also belong to that wearer and customer.
	*
	**/
	public boolean uniqueItemNonPoolExists (Transaction trans, long uniqueItemID,
		long customerNumber, long wearerNumber) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sql =
				  "SELECT UNIQUEITEM_ID " +
				    "FROM UNIQUEITEMNONPOOL UINP ";

			// The join is used only when both numbers are given. If just one is -1, both are
			// ignored.
			if (customerNumber != -1 && wearerNumber != -1 )
			{
				sql = sql + " ,\n" +
				             "       WEAREREMPLOYMENT  WE,\n" +
				             "       WEARER            W,\n" +
				             "       CUSTOMER_LINK     CL\n" +

				             " WHERE UINP.UNIQUEITEM_ID = ?\n" +
				             "   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
				             "   AND WE.WEARER_ID = W.WEARER_ID\n" +
				             "   AND W.WEARERNUMBER = ?\n" +
				             "   AND CL.CUSTOMER_ID = W.CUSTOMER_ID\n" +
				             "   AND CL.CUSTOMERNUMBER = ? ";
			} else
			{
				sql = sql + " WHERE  UINP.UNIQUEITEM_ID = ? ";
			}

			stmt = con.prepareStatement(sql);

			stmt.setLong(1, uniqueItemID);

			if (customerNumber != -1 && wearerNumber != -1 )
			{
				// The order matches the SQL: the wearer number is placeholder 2 and the customer
				// number is placeholder 3.
				stmt.setLong(2, wearerNumber);
				stmt.setLong(3, customerNumber);
			}

			rs = stmt.executeQuery();

			if (rs.next())
			{
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally
		{
			DbUtils.close(rs,stmt);
		}

		// Also reached when the handler does not rethrow, so false can mean either that no row was
		// found or that the query failed.
		return false;
	}

	public long getUniqueItemID( Transaction trans, String barcodeStr ) throws ServerArchipelException
	{
		// Defaults to checking the business unit.
		return getUniqueItemID(trans, barcodeStr, true);
	}
	public long getUniqueItemID( Transaction trans, String barcodeStr, boolean checkBusinessUnit) throws ServerArchipelException
	{
		// The three trailing flags are fixed at false, true, true for both short overloads.
		return getUniqueItemID(trans, barcodeStr, checkBusinessUnit, false, true, true);
	}
		
}
