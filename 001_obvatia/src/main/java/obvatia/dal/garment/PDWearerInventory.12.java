package obvatia.dal.garment;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
final public class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductConversion pdProductConversion;

	/** Method to update qty for wearer inventory*/
	@Override
	public void updateWearerInventoryForIssueWO(Transaction trans, long wearerInventoryID, int quantity, boolean itemFreeOfCharge, boolean customerSwingSuitDelivery, long workOrderLineID, Date requestedDate, boolean increaseMaxInventory, boolean updateWearerInventoryForReplacementWO)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date today = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = null;
			int noOfIssued = 0;
			Date dateInactive = null;
			int circInventory = 0;
			int maxInventory = 0;
			int swingsuitstatus = 0;
			// Looks up the conversion for the star size; a null result means no conversion, and
			// the MERGE step is skipped.
			ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(trans, wearerInventoryID, pdSizeDefinition.getSizeStarID(trans), true);
			int noUpdatedConversion = 0;
			if (pc!=null)
			{
				// For a converted product, copies the largest changesperweek among the inventories
				// replaced by this work order line onto the target inventory. This only happens
				// while the target still has zero.
				sqlStatement = "MERGE INTO wearerinventory wi_upd\n" + 
								"USING (select wearerinventory_id, max(wi.changesperweek) changesperweek\n" +
								"         from wearerinventory wi\n" + 
							    "        where wi.wearerinventory_id in\n" + 
								"              (select uniqueitemnonpool.wearerinventory_id\n" +
								"                 from uniqueitemnonpool\n" + 
								"                where replacementworkorderline_id = ?\n" +
								"               union all\n" + 
								"               select nonuniqueitem.wearerinventory_id\n" + 
								"                 from nonuniqueitem\n" +
								"                where replacementworkorderline_id = ?\n" +
								"               union all\n" +
								"               select wi.wearerinventory_id\n" +
								"                 from uniqueitem            ui,\n" +
								"                      workorderline         wol,\n" +
								"                      workorder             wo,\n" +
								"                      wearerinventory       wi,\n" +
								"                      weareremployment_link wel\n" +
								"                where wo.weareremployment_link_id =\n" +
								"                      wel.weareremployment_link_id\n" +
								"                  and wel.weareremployment_id = wi.weareremployment_id\n" +
								"                  and wi.product_id = ui.product_id\n" +
								"                  and wi.sizedefinition_id = ui.sizedefinition_id\n" +
								"                  and wol.workorder_id = wo.workorder_id\n" +
								"                  and ui.replacementworkorder_id = wo.workorder_id\n" +
								"                  and wol.workorderline_id = ?\n" +
								"               union all\n"+
								"               select wol_old.oldwearerinventory_id\n"+
								"                 from workorderline wol_old\n"+
								"                where wol_old.workorderline_id = ?)\n"+
								"        group by wi.wearerinventory_id\n"+ 
								"       \n"+ 
								"       ) MERGE_SUBQUERY\n"+
								"ON ( wi_upd.wearerinventory_id = ? )\n"+
								"\n"+
								"WHEN MATCHED THEN\n"+
								"  update\n"+
								"     set wi_upd.changesperweek = MERGE_SUBQUERY.CHANGESPERWEEK,\n"+
								"         wi_upd.SYSTEMUSER_ID  = ?,\n"+
								"         wi_upd.TIMESTAMP      = ?\n"+
								"     WHERE  wi_upd.changesperweek = 0\n";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				// The first four placeholders are the same work order line, one for each branch of
				// the UNION ALL; the fifth is the target inventory used in the ON clause.
				int index = 1;
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, wearerInventoryID);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				noUpdatedConversion = stmt.executeUpdate();
			}
			// Runs when no conversion exists, or when a conversion exists and the MERGE updated a
			// row. A conversion whose MERGE matched nothing skips the reset of the old
			// inventories.
			if ((noUpdatedConversion!=0 && pc!=null) || pc==null)
			{
				// Sets changesperweek to zero on every other inventory replaced by this line,
				// leaving the target untouched. With a conversion, this runs only after the MERGE
				// has carried the value over to the target.
				sqlStatement = "update wearerinventory\n" + 
								"set    changesperweek = ?, systemuser_id = ?, timestamp = ? \n" + 
								"where  wearerinventory_id <> ? and changesperweek > 0 and \n" + 
								"       wearerinventory_id in (select uniqueitemnonpool.wearerinventory_id \n" + 
								"                               from   uniqueitemnonpool \n" + 
								"                               where  replacementworkorderline_id = ?  \n" + 
								"                               union all                                select nonuniqueitem.wearerinventory_id \n" + 
								"                               from   nonuniqueitem \n" + 
								"                               where  replacementworkorderline_id = ? \n" + 
								"\t\t\t                          union all \t\t\t                          select wi.wearerinventory_id \n" + 
								"\t\t\t                          from uniqueitem ui, workorderline wol, workorder wo, wearerinventory wi, weareremployment_link wel \n" + 
								"\t\t\t                          where wo.weareremployment_link_id = wel.weareremployment_link_id \n" + 
								"\t\t\t                          and wel.weareremployment_id = wi.weareremployment_id \n" + 
								"\t\t\t                          and wi.product_id = ui.product_id \n" + 
								"\t\t\t                          and wi.sizedefinition_id = ui.sizedefinition_id \n" + 
								"\t\t\t                          and wol.workorder_id = wo.workorder_id \n" + 
								"\t\t\t                          and ui.replacementworkorder_id = wo.workorder_id \n" + 
								"\t\t\t                          and wol.workorderline_id = ?                 "+
								"\t\t\t\t\t\t\t\tunion all\n"+
								"               \t\t\t\t\t\t\t\tselect wol_old.oldwearerinventory_id\n"+
								"                 \t\t\t\t\t\t\tfrom workorderline wol_old\n"+
								"                \t\t\t\t\t\t\t\twhere wol_old.workorderline_id = ?)\n";
				
				DbUtils.close(stmt);				
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, 0);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, wearerInventoryID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				int rowsUpdated = stmt.executeUpdate();
				logger.debug("updateWearerInventoryForIssueWO update wearerinventory where wearerinventory_id != " + wearerInventoryID + " , #rows updated:" + rowsUpdated);
			}
			
			// Re-reads the row after the changesperweek updates and holds it locked until the
			// transaction ends (FOR UPDATE on Oracle, HOLDLOCK/ROWLOCK otherwise), so the counts
			// read here stay valid for the update below.
			sqlStatement = "SELECT CIRCINVENTORY + FREEOFCHARGEQTY, DATEINACTIVE,  CIRCINVENTORY, MAXINVENTORY, swingsuitstatus  FROM WEARERINVENTORY "+(isOracleServer()?"":" with (holdlock,rowlock) ")+" WHERE WEARERINVENTORY_ID = ? "+(isOracleServer()?"for update ":"");
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				noOfIssued = rs.getInt(1);
				dateInactive = rs.getDate(2);
				circInventory = rs.getInt(3);
				maxInventory = rs.getInt(4);
				swingsuitstatus = rs.getInt(5);
			}
			if (itemFreeOfCharge)
			{
				sqlStatement =
					"UPDATE WEARERINVENTORY "
						+ " SET "
						+ (updateWearerInventoryForReplacementWO?" FREEOFCHARGEQTY = FREEOFCHARGEQTY + ?, ":" ")
						+ (increaseMaxInventory?" MAXFREEOFCHARGE = MAXFREEOFCHARGE + ?, ":" ")
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
				// A row with nothing issued yet, whether circulating or free of charge, gets
				// activated today; its inactive date moves to today only if it already lies in the
				// past.
				if (noOfIssued == 0)
				{
					sqlStatement = sqlStatement + ", DATEACTIVE = ? ";
					// dateInactive comes straight from the selected row; if the row is missing or
					// DATEINACTIVE is null this throws, and the handler at the end of the method
					// receives the exception.
					if (dateInactive.before(today))
						sqlStatement = sqlStatement + ", DATEINACTIVE = ? ";
				}
				sqlStatement = sqlStatement + " WHERE WEARERINVENTORY_ID = ?";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				// Parameter order must match the order in which the optional SET clauses were
				// appended: quantity for the first flag, quantity for the second, user, timestamp,
				// then the dates, then the ID.
				int i = 1;
				if (updateWearerInventoryForReplacementWO)
					stmt.setInt(i++, quantity);
				if (increaseMaxInventory)
					stmt.setInt(i++, quantity);
				stmt.setLong(i++, trans.getSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				if (noOfIssued == 0)
				{
					stmt.setDate(i++, today);
					if (dateInactive.before(today))
						stmt.setDate(i++, today);
				}
				stmt.setLong(i++, wearerInventoryID);
				stmt.executeUpdate();
			}
			else
			{
				sqlStatement =
					"UPDATE WEARERINVENTORY "
						+ "  SET "
						+ (updateWearerInventoryForReplacementWO?" CIRCINVENTORY = CIRCINVENTORY + ?, ":" ")
						+ (increaseMaxInventory?" MAXINVENTORY = MAXINVENTORY + ?, ":" ")
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
				if (noOfIssued == 0)
				{
					sqlStatement = sqlStatement + ", DATEACTIVE = ? ";
					if (dateInactive.before(new java.sql.Date(System.currentTimeMillis())))
						sqlStatement = sqlStatement + ", DATEINACTIVE = ? ";
				}
				if (customerSwingSuitDelivery)
				{
					// The swing suit status is set to 1 once the new circulating count goes past
					// half the maximum. Integer division applies: with maxInventory 5, half is 2,
					// so circInventory 1 plus quantity 2 gives 3 and the status is set. Status 2
					// is never overwritten.
					if ((circInventory + quantity) > (maxInventory/2))
					{
						if (swingsuitstatus != 2)
							sqlStatement = sqlStatement + " , SWINGSUITSTATUS = ? ";
					}
				}
				sqlStatement = sqlStatement + " WHERE WEARERINVENTORY_ID = ?";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				// The binds repeat the same conditions used to build the SQL above, so each
				// placeholder lines up; changing a condition in one place and not the other breaks
				// the positional binding.
				int i = 1;
				if (updateWearerInventoryForReplacementWO)
					stmt.setInt(i++, quantity);
				if (increaseMaxInventory)
					stmt.setInt(i++, quantity);
				stmt.setLong(i++, trans.getSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

				if (noOfIssued == 0)
				{
					stmt.setDate(i++, today);
					if (dateInactive.before(today))
						stmt.setDate(i++, today);
				}
				if (customerSwingSuitDelivery)
				{
					if ((circInventory + quantity) > (maxInventory/2))
					{
						if (swingsuitstatus != 2)
							stmt.setShort(i++, (short) 1);
					}
				}
				stmt.setLong(i++, wearerInventoryID);
				stmt.executeUpdate();
			}
			
			// Deactivate the other replaced inventories whose circulating items all carry automatic flag 4
			if (updateWearerInventoryForReplacementWO) 
			{	
				sqlStatement = "UPDATE WEARERINVENTORY WI "
								+"SET DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
								+"WHERE CIRCINVENTORY = "
								+"(SELECT COUNT(UINP.UNIQUEITEM_ID)\n"
								 +"  FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF\n"
								+" WHERE UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n"
								  +"   AND UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"
								  +"   AND UIF.FLAG_ID = "
								    +"(SELECT AF.FLAG_ID\n"
								       +"                        FROM AUTOMATICFLAG AF\n"
								      +"                       WHERE AF.AUTOMATICFLAG_ID = ?)) "
								+"AND  DATEINACTIVE > ? "
								+"AND  wearerinventory_id <> ? and  \n" + 
								" wearerinventory_id in (select uniqueitemnonpool.wearerinventory_id \n" + 
								"                              from   uniqueitemnonpool \n" + 
								"                              where  replacementworkorderline_id = ? \n" + 
								"                              union all \n" + 
								"                              select nonuniqueitem.wearerinventory_id \n" + 
								"                              from   nonuniqueitem \n" + 
								"                              where  replacementworkorderline_id = ?)";
				
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setDate(index++, today);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				// Automatic flag ID bound to the inner subquery; DATEINACTIVE > today follows it
				// in the same positional order.
				stmt.setInt(index++, 4);
				stmt.setDate(index++, today);
				stmt.setLong(index++, wearerInventoryID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.execute();
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return;
	}

	@Override
	public void updateSwingSuitSetCharged(Transaction trans, ArrayList wearerInventories, short fromStatus, short toStatus) throws ServerArchipelException
	{
		// A null or empty list is a no-op, so no statement is prepared.
		if (wearerInventories == null || wearerInventories.size() == 0)
			return;
			
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// One timestamp is shared by all rows updated in this call.
			java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
				
			Iterator it = wearerInventories.iterator();
			while (it.hasNext())
			{
				WearerInventory wInv = (WearerInventory) it.next();
				// Only inventories whose in-memory status equals fromStatus are changed; the
				// database value is not re-checked.
				if (wInv.getSwingSuitStatus() == fromStatus)
				{
					stmt.clearParameters();
					stmt.setShort(1, toStatus);
					stmt.setLong(2, trans.getSysUserID());
					stmt.setTimestamp(3, timestamp);
					stmt.setLong(4, wInv.getID());
					stmt.executeUpdate();
				}
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(stmt);
		}
		return;
	}
	private WorkOrder getReplacementWorkOrder(Transaction trans, long wearerInventoryID) 
	throws ServerArchipelException
	{
		return getReplacementWorkOrder(trans, wearerInventoryID, false);
	}
	private WorkOrder getReplacementWorkOrder(Transaction trans, long wearerInventoryID, boolean filterOnStatus)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;
		try {
			String sqlStatement = null;
			sqlStatement = "select distinct b.workordernumber, b.entrydate from uniqueitemnonpool a , workorder b, workorderline c where a.wearerinventory_id = ? and a.replacementworkorderline_id = c.workorderline_id and c.workorder_id = b.workorder_id ";
			// The status filter is added to both UNION branches, so both halves exclude cancelled
			// and completed orders alike.
			if(filterOnStatus)
				sqlStatement += " and b.status_id not in (" + getStatusWOCancelled() + "," + getStatusWOCompleted() + ") ";
			sqlStatement += " union all select distinct c.workordernumber, c.entrydate from nonuniqueitem a , workorderline b, workorder c where a.wearerinventory_id = ? and a.replacementworkorderline_id = b.workorderline_id and b.workorder_id = c.workorder_id ";
			if(filterOnStatus)
				sqlStatement += " and c.status_id not in (" + getStatusWOCancelled() + "," + getStatusWOCompleted() + ") ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The first row supplies the number and entry date. Any further row sets the
				// number to -1 while keeping the first date, so callers see -1 when more than one
				// replacement work order exists.
				if (wo == null)
				{
					wo = new WorkOrder();
					wo.setWorkOrderNumber(rs.getLong(1));
					wo.setEntryDate(rs.getDate(2));
				}
				else
				{
					// more than one replacement work order found
					wo.setWorkOrderNumber(-1L);
				}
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
		return wo;
	}	
	
	/**
	 * Method to save temporary rent details for wearer inventories
	 */
	@Override
	public void updateWearerInventoryTemporaryRentStop(Transaction trans, ArrayList wearerInventories, Date startDate, Date endDate)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{

			String sqlStatement = "update wearerinventory "
			  + "  set temporaryrentstopstartdate = ? , temporaryrentstopenddate = ?, systemuser_id = ?, timestamp = ?, rentstopdeactivatedbyitem_id = ? "
			  + "where wearerinventory_id in (";
			String sqlWhere = "";
			StringBuilder result = new StringBuilder();
			// The list elements must be Long; the IDs are written into the IN list as literals. An
			// empty list yields "in ()", which is invalid SQL.
			Iterator it = wearerInventories.iterator();
			while (it.hasNext())
			{
				if (!"".equals(result.toString()))
					ABSUtil.concatenateStringsToStringBuilder(result, new String[]{","});
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{""+((Long) it.next()).longValue()});
			}
			sqlWhere = result.toString();
			sqlStatement += sqlWhere + ")";
			
			stmt = con.prepareStatement(sqlStatement);

			// A null start date clears both rent stop dates, whatever the end date is.
			if (startDate == null)
			{
				// removal
				stmt.setNull(1, java.sql.Types.DATE);
				stmt.setNull(2, java.sql.Types.DATE);
			}
			else
			{
				stmt.setDate(1, startDate);
				if (endDate == null)
					// set end date to far future
					endDate = ABSUtil.getABSMaxDate();
				stmt.setDate(2, endDate);
			}
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
			// Every call clears rentstopdeactivatedbyitem_id.
			stmt.setNull(5, java.sql.Types.NUMERIC);
			stmt.executeUpdate();
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(stmt);
		}
		return;
	}
	/**
	 * Loads the outscan info of a wearer inventory, retrying when the row is locked.
	 */
	@Override
	public WearerInventory loadInfoOutscanWearerInventory(
											Transaction trans,
											long wearerEmployment_id,
											long product_id,
											long size_id,
											long finishingMethod_id)
	throws ServerArchipelException {
		WearerInventory wi = null;
		// Up to three attempts, with a 10 second wait after each busy failure except the last.
		// That is at most about 20 seconds of waiting before the retry message is thrown.
		byte nTries = 0;
		boolean success = false;
		while (nTries < 3 && !success){
			try {
				nTries++;
				// Always passes noWait=true, so on Oracle a locked row fails fast instead of
				// blocking. Only a ResourceBusyException raised through this call triggers a
				// retry.
				wi =                 loadInfoOutscanWearerInventory(
						                                           trans,
						                                           wearerEmployment_id,
						                                           product_id,
						                                           size_id,
						                                           finishingMethod_id,
		                                                           true
		                                                           );
			      success =  true;
			}
		    catch (ResourceBusyException rbe) {
		    	success = false;
		        try {
		        	// No sleep after the third failed attempt, because the loop ends and the
		        	// exception is thrown at once.
		        	if (nTries < 3){
		        	    Thread.sleep(10000);
		        	}
				} 
		        catch (InterruptedException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		if (!success) {
			throw new ServerArchipelException(this.getResourceBundle().getString("msgRetryScan"));
		}		
		return wi;
	}
	
	public WearerInventory loadInfoOutscanWearerInventory(
			Transaction trans,
			long wearerEmployment_id,
			long product_id,
			long size_id,
			long finishingMethod_id,
			boolean noWait)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = null;
			// select with a row lock
			sqlStatement= new StringBuilder()
			.append("select a.wearerinventory_id,a.qtytobereturnedreplacement,a.qtytobereturneddecreasemax,a.losschargedate, a.qtytobereturneddecreasefree from wearerinventory a ")
			.append((isOracleServer()?"":" with (holdlock,rowlock) "))
			.append("where a.weareremployment_id = ? and ")
			.append("a.product_id = ? and ")
			.append("a.sizedefinition_id = ? ")
			.append((finishingMethod_id > 0 ? " and a.finishingmethod_id = ? ":""))
			.append((isOracleServer()?"for update of a.wearerinventory_id"+ (noWait?" NOWAIT ":""):""))
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmployment_id);
			stmt.setLong(2, product_id);
			stmt.setLong(3, size_id);
			if (finishingMethod_id > 0){
				stmt.setLong(4, finishingMethod_id);
			}
			rs =stmt.executeQuery();
			// No matching row returns null without raising any error.
			if (!rs.next()) {
				return null;
			}
			WearerInventory wi = new WearerInventory(rs.getLong(1));
			wi.setQtyToBeReturnedReplacement(rs.getInt(2));
			wi.setQtyToBeReturnedDecreaseMax(rs.getInt(3));
			wi.setLossChargeDate(rs.getDate(4));
			wi.setQtyToBeReturnedDecreaseFree(rs.getInt(5));
			return wi;
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@Override
	public void updateWearerInventoryForOutscan(Transaction trans, long wearerInventoryID, boolean replacement, Boolean forFree)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update wearerinventory  ";
			if (replacement)
			{
				// Each call decrements exactly one counter by one; nothing in this SQL stops the
				// counter from going below zero.
				sqlStatement += "set qtytobereturnedreplacement = qtytobereturnedreplacement -1, ";
			}
			else
			{
				// A null forFree is treated as false, so the decrease-max counter is decremented.
				sqlStatement += (forFree != null && forFree ? "set qtytobereturneddecreasefree = qtytobereturneddecreasefree - 1," : "set qtytobereturneddecreasemax = qtytobereturneddecreasemax - 1,");
			}
			sqlStatement += "systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, wearerInventoryID);
			stmt.executeUpdate();
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(stmt);
		}
		return;
	}
}
