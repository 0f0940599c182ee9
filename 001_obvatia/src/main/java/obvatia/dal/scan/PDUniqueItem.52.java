package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOUniqueItemScanForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{
	@Override
	public boolean existsOverallPrimaryOrSecondary(Transaction trans, String IDCode) throws ServerArchipelException
	{
		Connection            con          = null;
		PreparedStatement     stmt         = null;
		String                sqlStatement = null;
		ResultSet             rs           = null;
		
		try
		{
			con = trans.getConnection();
			
			// first check the primaryID 
			sqlStatement = "select ui.uniqueitem_id from uniqueitem ui where ui.primaryID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);
			
			rs = stmt.executeQuery();
			
			if(rs.next()){
				return true;
			}
			
			// not exists? try if it exists as a secondary ID
			DbUtils.close(rs, stmt);
			
			sqlStatement = "select s.uniqueitem_id from secondaryuniqueitem s where s.secondaryid = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);
			rs = stmt.executeQuery();
			
			if(rs.next()){
				return true;
			}
			
			// Any exception is passed to the handler and the method then answers false, so a
			// failed query looks the same as an unknown code unless the handler rethrows.
			return false;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return false;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public void updateUniqueItemsForCleanroomBatch(Transaction trans, long cleanroomBatchID, boolean decreaseUniqueItemWashes) throws ServerArchipelException {
		Connection                conn         = null;
		PreparedStatement         stmt         = null;
		String                    sqlStatement = null;

		try{
			conn = trans.getConnection();
	        
			// Every item in the batch has its stay reset to the previous stay; optionally the
			// total wash count is lowered by one. Running this twice for one batch would apply the
			// change twice.
			sqlStatement = new StringBuilder()
	        	.append("update UNIQUEITEM UI")
	        	.append(" set UI.STAY_ID = UI.PREVSTAY_ID")
	        	.append(decreaseUniqueItemWashes ? " , UI.WASHESTOTAL = UI.WASHESTOTAL - 1  " : "")
	        	.append(" , UI.TIMESTAMP = ?, UI.SYSTEMUSER_ID = ?")
	        	.append(" where UI.UNIQUEITEM_ID in")
				.append("\t (select U.UNIQUEITEM_ID")
				.append("    from UNIQUEITEM U, CLEANROOMBATCHCONTENT CBCONT")
				.append("  where CBCONT.CLEANROOMBATCH_ID = ?")
				.append("   and CBCONT.UNIQUEITEM_ID = U.UNIQUEITEM_ID)").toString(); 
	            
	        stmt = conn.prepareStatement(sqlStatement);
	        
	        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(2, getSession().getSysUserProfile().getID());
	        stmt.setLong(3, cleanroomBatchID);
	        
	    	stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateUniqueItemNonPoolForCleanroomBatch(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection                conn         = null;
		PreparedStatement         stmt         = null;
		String                    sqlStatement = null;

		try{
			conn = trans.getConnection();
	        
			// Only items that have a non-pool row are touched; the wash count for the current
			// issue is always lowered by one, with no floor at zero.
			sqlStatement = "update UNIQUEITEMNONPOOL UINP " 
				         + " set UINP.WASHESTHISISSUE = UINP.WASHESTHISISSUE - 1, " 
				         + " UINP.TIMESTAMP = ?, UINP.SYSTEMUSER_ID = ? " 
						 + " where UINP.UNIQUEITEM_ID in"
						 + "  (select UINP.UNIQUEITEM_ID" 
						 + "   from UNIQUEITEM            U, " 
						 + "     CLEANROOMBATCHCONTENT CBCONT, " 
						 + "    UNIQUEITEMNONPOOL     UINP" 
						 + "  where CBCONT.CLEANROOMBATCH_ID = ? " 
						 + " and CBCONT.UNIQUEITEM_ID = U.UNIQUEITEM_ID " 
						 + " and UINP.UNIQUEITEM_ID = U.UNIQUEITEM_ID) ";
	            
	        stmt = conn.prepareStatement(sqlStatement);
	        
	        
	        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(2, getSession().getSysUserProfile().getID());
	        stmt.setLong(3, cleanroomBatchID);
	        
	    	stmt.execute();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public List<DTOUniqueItemScanForWeb> getScanHistoryForWeb(Transaction trans, long uniqueitemId, long webUserLanguageId, long plantLanguageId, Date minDate, Date maxDate) throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOUniqueItemScanForWeb> scans = new ArrayList<DTOUniqueItemScanForWeb>();
		
		try
		{
			long outscanTransactionTypeId = AppServer.getInstance().getTransactionTypeID("2", this.getSession().getLocale()); 
			con = trans.getConnection();
			
			// The outscan type id is bound twice below, once per CASE, so the parameter order must
			// match the placeholders exactly: web-user language, plant language, outscan, outscan,
			// item id, min date, max date.
			String sqlStatement = 
			"SELECT s.scan_id, s.scantimestamp, t.transactiontype_id, \r\n" + 
			"       COALESCE( \r\n" +
			"          (select ttd.description from transactiontype_desc ttd \r\n" +
			"           where ttd.transactiontype_id = s.transactiontype_id and ttd.language_id = ?), \r\n" +
			"          (select ttd.description from transactiontype_desc ttd \r\n" +
			"           where ttd.transactiontype_id = s.transactiontype_id and ttd.language_id = ?), \r\n" +
			"           t.factorydescription), \r\n" +
			"       (CASE WHEN s.transactiontype_id = ? THEN \r\n" + 
			"             COALESCE( \r\n" +
			"             (SELECT n.notenumber FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id \r\n" +
			"              WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND a.scantimestamp = s.scantimestamp), \r\n" +
			"             (SELECT MAX(n.notenumber) FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id \r\n" +
			"              WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND TRUNC(a.scantimestamp) = TRUNC(s.scantimestamp))) \r\n" +
			"         ELSE 0 END) deliverynotenumber, \r\n" +
			"       (CASE WHEN s.transactiontype_id = ? THEN \r\n" +
			"             COALESCE( \r\n" +
			"             (SELECT n.deliverydate FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id \r\n" +
			"              WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND a.scantimestamp = s.scantimestamp), \r\n" +
			"             (SELECT MAX(n.deliverydate) FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id \r\n" +
			"              WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND TRUNC(a.scantimestamp) = TRUNC(s.scantimestamp))) \r\n" +
			"         ELSE NULL END) deliveryDate \r\n" +
			"FROM scan s JOIN Transactiontype t ON s.transactiontype_id = t.transactiontype_id \r\n" + 
			"WHERE s.uniqueitem_link_id = ? \r\n" +
			"      and s.scantimestamp >= TRUNC(?) \r\n" +
			"      and s.scantimestamp < TRUNC(?) \r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// 1st inner select 
			stmt.setLong(idx++, webUserLanguageId);
			stmt.setLong(idx++, plantLanguageId);
			// 2nd case transactiontype 
			stmt.setLong(idx++, outscanTransactionTypeId);
			// 3rd case transactiontype
			stmt.setLong(idx++, outscanTransactionTypeId);
			// where
			stmt.setLong(idx++, uniqueitemId);
			
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				idx = 1;
				DTOUniqueItemScanForWeb dto = new DTOUniqueItemScanForWeb(rs.getLong(idx++));
				dto.setScanTimestamp(rs.getTimestamp(idx++));
				
				dto.setTransactionTypeId(rs.getLong(idx++));
				dto.setTransactionTypeDescription(rs.getString(idx++));
				
				// getLong returns 0 for a NULL note number, so "no matching delivery scan" and
				// "not an outscan" both arrive as 0.
				dto.setDeliveryNoteNumber(rs.getLong(idx++));
				dto.setDeliveryDate(rs.getDate(idx++));
				scans.add(dto);
			}
			
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} 
		finally 
        {
            DbUtils.close(rs, stmt);
        }
		
		return scans;
	}

	@Override
	public Map<Long, UniqueItem> getUniqueItemsForProcessingCleanAndSoilAssignments(Transaction trans, List<Long> uniqueItemIds)
		throws ServerArchipelException {

		Connection conn                        = null;
        PreparedStatement stmt                 = null;
        ResultSet rs                           = null;
        Map<Long, UniqueItem> uniqueItemMap = new HashMap<Long, UniqueItem>();
        
        try{
        	conn = trans.getConnection();

        	// The left join to secondary IDs means an item with several secondary IDs returns
        	// several rows; the map keeps only the last one read per item id, because later puts
        	// replace earlier ones.
        	String sqlStatement = new StringBuilder()
    			.append("select distinct UI.UNIQUEITEM_ID,\r\n")
    			.append("       UI.PRIMARYID,\r\n")
    			.append("       SUI.SECONDARYID,\r\n")
    			.append("       UI.BUSINESSUNIT_ID,\r\n")
    			.append("       UI.PRODUCT_ID,\r\n")
    			.append("       UI.SIZEDEFINITION_ID,\r\n")
    			.append("       UI.STAY_ID,\r\n")
    			.append("       UI.STATUS_ID,\r\n")
    			.append("       UI.PREVSTAY_ID,\r\n") 
    			.append("       UI.PREVSTATUS_ID,\r\n")
    			.append("       UI.STAYCHANGEDATE,\r\n")
    			.append("       UI.LASTSCANDATE,\r\n")
    			.append("       UI.CUSTOMEROWNED,\r\n")
    			.append("\t\t\t\tUI.RELATEDCUSTOMER_ID,\r\n ")
    			.append("\t\t\tUI.WASHESTOTAL,\r\n")
    			.append("       UIF.QUALITYGRADE_ID,\r\n")
    			.append("       UI.DISTRIBUTIONPOINT_ID\r\n")
    			.append("  from UNIQUEITEM UI\r\n")
    			.append("  left outer join SECONDARYUNIQUEITEM SUI\r\n")
    			.append("    on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID, UNIQUEITEMFIXEDINFO UIF\r\n")
    			.append(" where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n")
    			.append("    and ").append(ABSUtil.prepareConditionsForSqlInSplitted("UI.UNIQUEITEM_ID", uniqueItemIds,uniqueItemIds.size())).append("\r\n ")
    			.append(" order by UI.UNIQUEITEM_ID").toString();

            stmt = conn.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            
        	while(rs.next()){
        		int idx = 1;
        		
        		// Every item is built as a pool item here, so the cast used for the distribution
        		// point always holds for rows from this query.
        		UniqueItem ui = new UniqueItemPool(rs.getLong(idx++));
        		ui.setPrimaryID(rs.getString(idx++));
        		ui.setSecondaryID(rs.getString(idx++));
        		ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        		ui.setProduct(new Product(rs.getLong(idx++)));
        		ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        		ui.setStay(new Stay(rs.getLong(idx++)));
        		
        		ui.setStatus(new Status(rs.getLong(idx++)));
        		ui.setPrevStay(new Stay(rs.getLong(idx++)));
        		
        		ui.setPrevStatus(new Status(rs.getLong(idx++)));
        		ui.setStayChangeDate(rs.getTimestamp(idx++));
        		
        		ui.setLastScanDate(rs.getTimestamp(idx++));
        		
        		ui.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(idx++)));
        		// A NULL related customer, quality grade or distribution point reads as id 0 and
        		// is wrapped in an object with id 0, not left null.
        		ui.setRelatedCustomer(new Customer(rs.getLong(idx++)));
        		ui.setWashesTotal(rs.getInt(idx++));
        		
        		ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
        		ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
        	
        		((UniqueItemPool)ui).setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        		
        		uniqueItemMap.put(ui.getID(), ui);
        	}
        }			
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        
        return uniqueItemMap;
    
	}

	@Override
	public void updateUniqueItemForProcessingCleanAndSoilAssignments(
			Transaction trans, UniqueItem uniqueItem, boolean isInScan)
			throws ServerArchipelException {

        Connection                conn         = null;
        PreparedStatement         stmt         = null;
        
        long currentTime = System.currentTimeMillis();

        try
        {
        	conn = trans.getConnection();
        	
        	// Placeholders vary with the flags: stay fields appear only for an in-scan and the
        	// distribution point only for pool items, so the binding below must follow the same
        	// conditions in the same order.
        	String sqlStatement = new StringBuilder()
    			.append("update UNIQUEITEM UI\r\n")
    			.append("   set \r\n ")
    			.append(isInScan ? "\t\t\t\tUI.PREVSTAY_ID    = ?,\r\n" 
    					         + "       UI.STAY_ID        = ?,\r\n" 
    					         + "       UI.STAYCHANGEDATE = ?,\r\n" : "")
    			.append("\t\t\t\tUI.WASHESTOTAL\t\t\t\t\t= ?,\r\n")
                .append("       UI.LASTSCANDATE   \t\t\t= ?,\r\n")
                .append("       UI.SYSTEMUSER_ID  \t\t\t= ?,\r\n")
                .append("       UI.TIMESTAMP      \t\t\t= ?\r\n")
                .append(uniqueItem instanceof UniqueItemPool ? ",       UI.DISTRIBUTIONPOINT_ID\t= ?\r\n"
        				: "")
                .append(" where UI.UNIQUEITEM_ID = ?").toString();
            
            stmt = conn.prepareStatement(sqlStatement);
            
            int idx = 1;
            if(isInScan){
	            stmt.setLong     (idx++, uniqueItem.getPrevStay().getID());
	            stmt.setLong     (idx++, uniqueItem.getStay().getID());
	            stmt.setTimestamp(idx++, uniqueItem.getStayChangeDate());
            }

            stmt.setInt      (idx++, uniqueItem.getWashesTotal());
            stmt.setTimestamp(idx++, uniqueItem.getLastScanDate());
            stmt.setLong     (idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(currentTime));

            if(uniqueItem instanceof UniqueItemPool){
	        	// Throws if a pool item has no distribution point; the handler receives that
	        	// exception and no update is made.
	        	stmt.setLong(idx++,((UniqueItemPool) uniqueItem).getDistributionPoint().getID());
	        }
            
            stmt.setLong(idx++, uniqueItem.getID());
            
        	stmt.executeUpdate();
        	
        }
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	private boolean isRaggedItemFromInternalProcessingBU(Transaction trans, String idCode) throws ServerArchipelException {
		Connection            con          = null;
		PreparedStatement     stmt         = null;
		String                sqlStatement = null;
		ResultSet             rs           = null;
		
		try
		{
			con = trans.getConnection();
			
			sqlStatement = "select ri.raggeditem_id,\r\n" + 
					"       (select min(ca.internalprocessingbu_id)\r\n" + 
					"          from customeractivities ca,\r\n" + 
					"               activity           a,\r\n" + 
					"               distributionpoint  dp,\r\n" + 
					"               department         d,\r\n" + 
					"               product            p,\r\n" + 
					"               productgroup       pg\r\n" + 
					"         where ca.customer_id = d.customer_id\r\n" +
					"           and dp.distributionpoint_id = ri.distributionpoint_link_id\r\n" + 
					"           and d.department_id = dp.department_id\r\n" + 
					"           and ca.activity_id = a.activity_id\r\n" + 
					"           and ca.processbusinessunit_id = ri.businessunit_id\r\n" + 
					"           and ri.product_link_id = p.product_id\r\n" + 
					"           and p.productgroup_id = pg.productgroup_id\r\n" +
					"           and pg.activity_id = a.activity_id)\r\n" +
					"  from raggeditem ri\r\n" +
					" where ri.primaryid = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, idCode);
			
			rs = stmt.executeQuery();
			
			// Column 2 is the smallest internal processing business unit for the item's customer
			// and activity; getInt yields 0 when it is NULL, so a missing link or no matching row
			// both give false.
			if(rs.next() && rs.getInt(2) > 0){
				return true;
			}
			
			return false;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	@Override
	public boolean isCurrentBusinessUnitForUniqueItem(Transaction trans, String IDCode)
			throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
			
		// Union all of primary and secondary IDs, both restricted to the session's current
		// business unit; one row from either side is enough for true.
		String query = " select 1 " +
			     	   "  from UNIQUEITEM UI " +
					   " where UI.PRIMARYID = ? " +
					   "   and UI.BUSINESSUNIT_ID = ? " +
					   " union all " +
					   " select 1 " +
					   "  from SECONDARYUNIQUEITEM SUI " +
					   " where SUI.SECONDARYID = ? " +
					   "   and SUI.BUSINESSUNIT_ID = ?";
		
		
		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement(query);
			
			int index = 1;
			stmt.setString(index++,IDCode);
			stmt.setLong(index++,getSession().getCurrentBusinessUnit().getID());
			
			stmt.setString(index++,IDCode);
			stmt.setLong(index++,getSession().getCurrentBusinessUnit().getID());
			
			rs = stmt.executeQuery();
			
			if(rs.next()){
				result = true;
			}
			 
			return result;
		} 
		catch (SQLException sqlException) { 
			ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
		} 
		finally 
		{
			DbUtils.close(rs,stmt);
		}
		
		return result;
	
	}
	
	
	/**
	 * This method sets the data for example from scans in the unique item table.
	 * @param trans
	 * @param uis
	 * @throws ServerArchipelException
	 */
	@Override
	public void batchUpdate(Transaction trans, ArrayList<UniqueItem> uis) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	int count = 0;
    	// Statements are sent every 100 items to bound the size of a pending batch; the final
    	// executeBatch sends the remainder, and with an empty list it sends an empty batch.
    	int batchSize = 100;
    	try 
    	{
    		stmt = con.prepareStatement(STORE);

    		for (UniqueItem ui : uis)
    		{
    			// The same prepared statement is refilled for each item; the session user id is
    			// looked up again on every iteration.
    			createStatement(stmt,getSession().getSysUserProfile().getID(),false,1,ui);
    			stmt.addBatch();

    			count++;
    			
    			// Execute every 100 items.
    			if (count % batchSize == 0) {
    				stmt.executeBatch();
    				stmt.clearBatch();
    			}
    		}
    		
    		stmt.executeBatch();
    	} 
    	catch(Exception e)
    	{
    		ExceptionHandlerServer.handle(e);
    	}
    	finally 
    	{
    		try {
    			if (stmt!= null) {
    				stmt.close();
    			}
    		} catch (Exception e1) {
    			ExceptionHandlerServer.handle(e1);
    		}
    	}

	}
}
