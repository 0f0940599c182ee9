package obvatia.dal.garment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Implementation for the persistence layer interface
 */
@Repository	
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	/**
	 * Used only to load the details of the business unit found in getBUOfFirstInventoryLine.
	 */
	private IPDBusinessUnit pdBusinessUnit;

	/**
	 * Loads the wearer inventory lines affected by a mass update of emblems.
	 */
	public ArrayList getAllWearerInventoriesForUpdateEmblem(Transaction trans
			, long customerID
			, long productID
			, long sizedefinitionID
			, long finishingmethodID
			, long wearerfunctionID
			, boolean bOverwriteExistingEmblem
			, long minDepNo
			, long maxDepNo
			, boolean connectYN) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "";
			sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WINV.EMBLEMTEMPLATE_ID, WEMP.SEQUENCENUMBER "
										+ (sizedefinitionID == -1L?", SIZEDEFINITION.CODE ":"")
								+ "from WEARERINVENTORY WINV, DISTRIBUTIONPOINT D, DEPARTMENT DEP  " + (isOracleServer()?"":" with (holdlock,rowlock) ")
										+ ", WEARER,  "
										+ "  WEAREREMPLOYMENT WEMP   "
										+ (sizedefinitionID == -1L?", SIZEDEFINITION ":"")
								+ "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
								+ "WEMP.WEARER_ID = WEARER.WEARER_ID AND "
								+ "WEARER.CUSTOMER_ID = ? AND " + "WINV.PRODUCT_ID = ? AND "
								+ "WINV.FINISHINGMETHOD_ID = ? AND "
								+ "WINV.DATEACTIVE <= ? AND WINV.DATEINACTIVE >= ? "
								+ " AND WEMP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
								+ " AND D.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
								+ " AND DEP.DEPARTMENTNUMBER >= ? "
								+ " AND DEP.DEPARTMENTNUMBER <= ? ";
			if (sizedefinitionID != -1L)
				sqlStatement += " AND WINV.SIZEDEFINITION_ID = ? ";
			else
				sqlStatement += " AND WINV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";

			if (wearerfunctionID != -1L)
				sqlStatement += " AND WEMP.WEARERFUNCTION_ID = ? ";
			
			// Lines that already carry an emblem are left out only when connecting without
			// overwrite. A NULL template and a template id of 0 are both treated as "no emblem".
			if (! bOverwriteExistingEmblem && connectYN)										//connectYN = true-> Klikket på TILKOPLE
				sqlStatement += " AND nvl(WINV.EMBLEMTEMPLATE_ID, 0) = 0 ";						//null eller 0 er det samme.
			
			// The row order follows wearer number. On Oracle the rows are locked with "for update
			// of WINV.EMBLEMTEMPLATE_ID". On SQL Server the same effect comes from the
			// holdlock,rowlock hint on the FROM clause. Either way, the chosen lines stay locked
			// in the transaction until their emblem is updated.
			sqlStatement += " order by WEARER.WEARERNUMBER " + (isOracleServer()?"for update of WINV.EMBLEMTEMPLATE_ID ":"");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, finishingmethodID);
			stmt.setDate(4, ABSUtil.getTruncSysdate());
			stmt.setDate(5, ABSUtil.getTruncSysdate());
			stmt.setLong(6, minDepNo);
			stmt.setLong(7, maxDepNo);
			// Parameters 1 to 7 are always bound. The optional ones follow in the same order their
			// conditions were appended: size definition first, then wearer function. If the
			// appends at 68 and 73 are reordered, this binding must be reordered too.
			int index = 8;

			if (sizedefinitionID != -1L)
				stmt.setLong(index++, sizedefinitionID);
				
			if (wearerfunctionID != -1L)
				stmt.setLong(index++, wearerfunctionID);
			
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList();
			WearerEmployment wEmp = null;
			
			while (rs.next()) {
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				long wEmpID = rs.getLong(2);
				wEmp = new WearerEmployment(wEmpID);
				wEmp.setWearer(new Wearer(rs.getLong(3)));
				wEmp.getWearer().setWearerNumber(rs.getLong(4));
				wEmp.getWearer().setFullName(rs.getString(5));
				long wEmbID = rs.getLong(6);
				// getLong returns 0 for a NULL column, so wasNull is what tells a missing template
				// apart from id 0.
				if (rs.wasNull()) 
					wInv.setEmblemTemplate(null);
				else
					wInv.setEmblemTemplate(new EmblemTemplate(wEmbID ));
				
				wEmp.setSequenceNumber(rs.getShort(7));
				wInv.setWearerEmployment(wEmp);
				
				// Column 8 exists only when the SIZEDEFINITION join was added, which happens when
				// sizedefinitionID is -1. Reading it in any other case would fail.
				if (sizedefinitionID == -1L) {
					wInv.setSizeDefinition(new SizeDefinition());
					wInv.getSizeDefinition().setCode(rs.getString(8));
				}
				al.add(wInv);
			}
			return al;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
			}
	}

	/**
	 * Sets or clears the emblem template of one inventory line and stamps the session user and the
	 * current time. Passing -999 as emblemID stores NULL instead of an id.
	 */
	public boolean updateEmblem(Transaction trans,
							 	long winvID,
							 	long emblemID)
									throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(
									"update wearerinventory " +
									"	set emblemtemplate_id = ?, systemuser_id = ?, timestamp = ? " +
									"	where wearerinventory_id = ? ");
			// -999 removes the emblem
			if(emblemID == -999)
				stmt.setNull(1, Types.NUMERIC);
			else
				stmt.setLong(1, emblemID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, winvID);

			long rowsUpd = stmt.executeUpdate();
			return true;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
			
		}
		finally {
			DbUtils.close(stmt);
		}
	} 
	
	/**
	 * Sets or removes the flag on the unique items of one inventory line that need emblem work. It
	 * returns their primary ids joined by "; ", and an empty string when nothing matched or an
	 * error was handled.
	 */
	public String getUniqueItemForUpdateEmblem(Transaction trans, long wearerInventoryID, long flagID, boolean connectYN) 
									throws ServerArchipelException {
		Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUI = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        ResultSet rsUI = null;

        try {
           stmtUpd = 
                conn.prepareStatement(
                                     " update uniqueitemflag " +
 									 "	set startdate = ?, systemuser_id = ?, timestamp = ? " +
 									 "	where uniqueitem_id = ? and flag_id = ? ");    
            		
        	// The first half of the UNION finds items whose emblem template has at least one line
        	// that no recorded emblem on the item covers by product, size, type and quantity. The
        	// second half finds items with no recorded emblems at all. Both halves bind the same
        	// inventory id.
        	stmt = 
                conn.prepareStatement(
				" select DISTINCT uinp.uniqueitem_id, ui.primaryid " + " from uniqueitemnonpool uinp, uniqueitem ui , wearerinventory wi " +
                " where uinp.wearerinventory_id = ? and ui.uniqueitem_id = uinp.uniqueitem_id and " + 
                " wi.emblemtemplate_id is not null and wi.wearerinventory_id = uinp.wearerinventory_id " +
				" and exists " +
				" (select etl.emblemtemplateline_id " +
				"from emblemtemplateline etl " +
				"     where etl.emblemtemplate_id = wi.emblemtemplate_id and " +
                "    not exists " +
				"      (select uie.uniqueitem_link_id " +
				"from uniqueitememblem uie " +
				"where uie.uniqueitem_link_id = ui.uniqueitem_id " +
                "        and " +
				"(etl.product_id = uie.product_link_id and etl.sizedefinition_id =  uie.sizedefinition_link_id and " +
				"          etl.emblemtype =  uie.emblemtype and etl.qtypergarment >= uie.quantity))) " +
				"UNION " +
				"select DISTINCT uinp.uniqueitem_id, ui.primaryid " +
				"from uniqueitemnonpool uinp, uniqueitem ui, wearerinventory wi " +
                 " where uinp.wearerinventory_id = ? and ui.uniqueitem_id = uinp.uniqueitem_id and " + 
				"wi.emblemtemplate_id is not null " +
				" and not exists " +
				" (select uie.uniqueitem_link_id " +
				"from uniqueitememblem uie " +
				"where uie.uniqueitem_link_id = ui.uniqueitem_id)");
        	
        	stmtUI = 
                conn.prepareStatement(new StringBuilder()
							.append("select UIF.UNIQUEITEM_ID , UIF.STARTDATE  " )
							.append("from   UNIQUEITEMFLAG UIF  " ).append(isOracleServer()?"":" with (holdlock,rowlock) " )
							.append("where   UIF.UNIQUEITEM_ID = ? "  )
							.append(" AND ").append(" UIF.FLAG_ID = ?   " )
							.append(isOracleServer()?"for update of UIF.STARTDATE ":"") .toString());
        	
        	stmtCreate = 
                conn.prepareStatement("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
        	stmtDelete = 
                conn.prepareStatement("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
        	

		    stmt.setLong(1, wearerInventoryID);
		    stmt.setLong(2, wearerInventoryID);
            rs = stmt.executeQuery();
            StringBuilder uniqueItem = new StringBuilder();

        	java.sql.Date currentdate = new java.sql.Date(System.currentTimeMillis());
			while (rs.next()) {
        		stmtUI.setLong(1, rs.getLong(1));
        		stmtUI.setLong(2, flagID);
               	rsUI = stmtUI.executeQuery();
               	// When connecting, an existing flag with a future start date is moved back to
               	// today, and a missing flag is inserted starting today. An existing flag that has
               	// already started is left as it is and is not reported.
               	if(connectYN){
               		if(rsUI.next()) {
               			if(rsUI.getDate(2).compareTo(currentdate) > 0){	//	Hvis startdato satt til denne kontrollen
                    		stmtUpd.setDate(1, currentdate);		// sette bare dato til denne periode hvis den står
        	                stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
    	                    stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
	                        stmtUpd.setLong(4, rsUI.getLong(1));
    	                    stmtUpd.setLong(5, flagID);
        	                stmtUpd.executeUpdate();
        	                ABSUtil.concatenateStringsToStringBuilder(uniqueItem, new String[]{rs.getString(2) + "; "});                   
               			}
               		}
            		else {  //	Hvis ingen registreringer for denne prefolder kontrollen eksisterer fra før
            			stmtCreate.setLong(1, rs.getLong(1));
                        stmtCreate.setLong(2, flagID);
           	            stmtCreate.setDate(3, currentdate);
           	            stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
           	            stmtCreate.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
           	            stmtCreate.execute();
        	            ABSUtil.concatenateStringsToStringBuilder(uniqueItem, new String[]{rs.getString(2) + "; "});                   
            		}
               	}
               	else					// Hvis det er et avkopleskall
               	{
            		stmtDelete.setLong(1, rs.getLong(1));
                    stmtDelete.setLong(2, flagID);
                    stmtDelete.execute();
        	        ABSUtil.concatenateStringsToStringBuilder(uniqueItem, new String[]{rs.getString(2) + "; "});                   
               	}
			}
        	return uniqueItem.toString();
         
 	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return "";
		
	}	finally {
		try{
			DbUtils.close(rs);
			if(rsUI != null) rsUI.close();
			DbUtils.close(stmt);
			if(stmtUpd != null) stmtUpd.close();
			if(stmtCreate != null) stmtCreate.close();
			if(stmtUI != null) stmtUI.close();
			if(stmtDelete != null) stmtDelete.close();
		}
		catch (Exception e)	{ 
       	    ExceptionHandlerServer.handle(e);
        }
	}

	}

	/**
	 * Sets or clears the flag on the non-unique items of one inventory line. It returns their ids
	 * joined by "; ", and an empty string on a handled error.
	 */
	public String getNonUniqueItemForUpdateEmblem(Transaction trans, long wearerInventoryID, long flagID, boolean connectYN) 
											throws ServerArchipelException {
		Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        try {
            stmtUpd = 
                conn.prepareStatement(
                      " update NONUNIQUEITEM " + 
 					  "	set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? , FLAG_ID = ? " +
 					  "	where NONUNIQUEITEM_ID = ?");

        	// The rows are locked, with the hint on SQL Server and "for update" on Oracle, so they
        	// stay stable until the updates below run in the same transaction.
        	stmt = 
                conn.prepareStatement("select NONUNIQUEITEM_ID, FLAGSTARTDATE, FLAG_ID " + 
                					 " from NONUNIQUEITEM  " + (isOracleServer()?"":" with (holdlock,rowlock) ") +
                					 " where WEARERINVENTORY_ID = ? AND ((nvl(FLAG_ID, 0) = 0 ) OR ((FLAG_ID = ?) AND (FLAGSTARTDATE > ?)))" +
                					 (isOracleServer()?"for update of FLAGSTARTDATE , FLAG_ID ":"") );
            java.sql.Date currentdate = new java.sql.Date(System.currentTimeMillis());

		    stmt.setLong(1, wearerInventoryID);
		    stmt.setLong(2, flagID);
		    stmt.setDate(3, currentdate);

            rs = stmt.executeQuery();
            StringBuilder nonuniqueItem = new StringBuilder();
			while (rs.next()) {
   				if(connectYN){					// Hvis tilkoplingsskall - legge til ny dato
               		stmtUpd.setDate(1, currentdate);												
               		stmtUpd.setLong(4, flagID);					// sikkerhetsstiltak selv om denne er satt til null
               	}
               	else {									// Fjernes dato og flag i brukskopi hvis det er et avkopleskall
              		stmtUpd.setDate(1, null);
              		stmtUpd.setNull(4, Types.NUMERIC);
               	}
                // Parameters 2, 3 and 5 are bound on every row. Parameters 1 and 4 depend on the
                // connect/disconnect branch above, so both branches must set both of them.
                stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(5, rs.getLong(1));

       	        stmtUpd.executeUpdate();
                ABSUtil.concatenateStringsToStringBuilder(nonuniqueItem, new String[]{rs.getLong(1) + "; "});                   
			}
        	return nonuniqueItem.toString();
         
 	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return "";
		
	}	finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpd);
	}
	}

	/**
	 * Counts the standard inventory products of a wearer function that the wearer has no inventory
	 * line for under the employment with sequence number seq.
	 */
	public int getNoOfNotAddedProducts(Transaction trans, long wFunctionID, long wearerID, int seq) 
		throws ServerArchipelException {
		Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsUI = null;

        try {        	
			stmt = conn.prepareStatement("select count(*) from standardinventory std where std.wearerfunction_id = ? and not exists (select * from wearerinventory wi, weareremployment we where wi.weareremployment_id = we.weareremployment_id and we.wearer_id = ? and we.sequencenumber = ? and wi.product_id = std.product_id)");
			stmt.setLong(1,wFunctionID);
			stmt.setLong(2,wearerID);
			stmt.setInt(3,seq);
            rs = stmt.executeQuery();
            // count(*) always yields exactly one row, so next() is not checked.
            rs.next();
        	return rs.getInt(1);
         
 	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return 0;
		
	}	finally {
			DbUtils.close(rs, stmt);
	}
	}

	
	/**
	 * Finds the process business unit shared by all activities of the wearer's inventory products.
	 * It returns null when no unit is found, a unit with id -1 when the activities map to
	 * different units, and otherwise the loaded unit.
	 */
	public BusinessUnit getBUOfFirstInventoryLine(Transaction trans, long wearerID) throws ServerArchipelException {
    	Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
    		String sqlStatement = "select distinct pg.activity_id, w.customer_id"
							  	+ " from wearerinventory i, weareremployment we, wearer w, product p, productgroup pg"
								+ " where i.weareremployment_id = we.weareremployment_id "
							  	+ "      and we.wearer_id = w.wearer_id "
							  	+ "      and w.wearer_id = ? "
							  	+ "      and i.product_id = p.product_id "
								+ "      and p.productgroup_id = pg.productgroup_id ";
	
		    stmt = conn.prepareStatement(sqlStatement);
		    stmt.setLong(1, wearerID);
	
	        rs = stmt.executeQuery();
	        BusinessUnit bu = null;
	        long customer_id = -1;
	        String activity_ids = "";
	        StringBuilder result = new StringBuilder();

	        while (rs.next()) {
	        	ABSUtil.concatenateStringsToStringBuilder(result, new String[]{rs.getLong(1) + ","});
	        	// Every row belongs to the same wearer and so carries the same customer. The last
	        	// value read is the wearer's customer, and it stays -1 when the wearer has no
	        	// lines.
	        	customer_id = rs.getLong(2);
	        }
	        activity_ids = result.toString();
	        // The first statement is closed here because stmt and rs are reassigned to the second
	        // query. The finally block closes only that second pair.
	        DbUtils.close(rs, stmt);
	        
	        // Drops the trailing comma, e.g. "3,7," becomes "3,7". An empty list means no activity
	        // filter is added to the second query.
	        activity_ids = activity_ids.isEmpty()?"":activity_ids.substring(0, activity_ids.length()-1);
	        
	    	sqlStatement = " select ca.processbusinessunit_id"
		    			 + " from customeractivities ca "
		    			 + " where ca.customer_id = " + customer_id 
		    			 + (activity_ids.isEmpty()?"":" and ca.activity_id in ( " + activity_ids + " )");
		    stmt = conn.prepareStatement(sqlStatement);
	            	    
		    rs = stmt.executeQuery();
		    // Different business units for the activities give the unit -1
		    while (rs.next()) {
		    	long bu_id = rs.getLong(1);
		    	// The first unit is kept for as long as every row repeats the same id. The first
		    	// different id gives -1 and ends the loop.
		    	if (bu == null || bu.getID() == bu_id)
		    		bu = new BusinessUnit(bu_id);
		    	else {
		    		bu = new BusinessUnit(-1);
		    		break;
		    	}
		    }
		    // Only a real unit is loaded. The -1 marker and null are returned as they are.
		    if (bu != null && bu.getID() > 0)
		    	pdBusinessUnit.loadInfo(trans, bu);
		    return bu;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
			
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the first line matching the employment, product and size, regardless of active
	 * dates, with its details loaded. It returns null when there is none or on a handled error.
	 */
	public WearerInventory getWearerInventory(Transaction trans, long wempID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WINV.WEARERINVENTORY_ID from WEARERINVENTORY WINV" +
								 " where WINV.WEAREREMPLOYMENT_ID = ? and WINV.PRODUCT_ID = ? and WINV.SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wempID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			WearerInventory winv = new WearerInventory(rs.getLong(1));
			loadInfo(trans, winv);
			return winv;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
			}
	}

	/**
	 * Same lookup as getWearerInventory, but returns only the id, with -1 both when no line exists
	 * and on a handled error.
	 */
	public long getWearerInventoryID(Transaction trans, long wempID, long productID, long sizeDefinitionID) 
	throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		String sqlStatement = "select WINV.WEARERINVENTORY_ID from WEARERINVENTORY WINV" +
							 " where WINV.WEAREREMPLOYMENT_ID = ? and WINV.PRODUCT_ID = ? and WINV.SIZEDEFINITION_ID = ? ";
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, wempID);
		stmt.setLong(2, productID);
		stmt.setLong(3, sizeDefinitionID);
		rs = stmt.executeQuery();
		if (!rs.next()) return -1;
		return rs.getLong(1);
	}
	catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return -1;
	} 
	finally {
		DbUtils.close(rs, stmt);
		}
   	}

	
	/**
	 * Searches across all employments of the wearer and accepts only lines active today. If
	 * several match, the first row returned is used.
	 */
	public WearerInventory getFirstWearerInventory(Transaction trans, long wearerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		String sqlStatement = "select a.wearerinventory_id from wearerinventory a, weareremployment b" +
							 " where a.weareremployment_id = b.weareremployment_id" +
							 " and b.wearer_id = ?" +
							 " and a.product_id = ?" +
							 " and a.sizedefinition_id = ?" +
							 " and a.dateactive <= ?" +
							 " and a.dateinactive >= ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			// The date is built from the current time, not from ABSUtil.getTruncSysdate as in the
			// mass update query.
			stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));			
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			WearerInventory winv = new WearerInventory(rs.getLong(1));
			loadInfo(trans, winv);
			return winv;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
			}
	}

	
}
