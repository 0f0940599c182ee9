package obvatia.dal.garment;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWearerInventoryDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer employments. Every method borrows the connection of the passed
 * transaction and closes only its own result set and statement.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment
{
	/**
	 * get a list of all the garments currently in circulation for the customer. The following fields
	 * will be filled in in three way relationship: uniqueItemNonPool, uniqueItemFixedInfo, WearerEmployment
	 * !!!THIS METHOD SUPPORTS THE FILE LAYOUT FOR THE ABS STANDARD INIT EXPORT!!!
	 * 
	 * primaryID, garmentDispenser.code, wearer.wearernumber, wearer.dummyForPool, product.code,
	 * sizeDefinition.code, uniqueItemFixedInfo.lastissuedate, uniqueItemNonPool.garmentsequencenumber,
	 * uniqueItem.secondaryid, uniqueItem.washestotal 
	 * @param	trans	transaction
	 * @param 	customerID	customerID
	 * @param	minGDCode	min garment dispenser code to be filled in uniqueItemNonPool.weareremployment.garmentdispenser
	 * @param 	maxGDCode   max garment dispenser code to be filled in uniqueItemNonPool.weareremployment.garmentdispenser
	 * @param 	fromIssueDate	if not null a filter by issue date will be applied on all the lines with lastissuedate >= fromIssueDate and lastissuedate <= toIssueDate
	 * @param 	toIssueDate		if not null a filter by issue date will be applied on all the lines with lastissuedate >= fromIssueDate and lastissuedate <= toIssueDate
	 * @param 	includeAssigned	boolean that determines whether to include or exclude the assigned items
	 * @return 	ArrayList	of UniqueItemNonPool with the fields/relationships specified above filled in
	 * @throws ServerArchipelException 
	 */
	@Override
	public ArrayList getGarmentsInCirculationForABSStandardInitExport(Transaction trans, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		int idx=0;
			
		try 
		{	
			
			// Column positions are read by number in the loop below. Adding or reordering select
			// columns means renumbering every rs.get call.
			String sqlStatement = 
				"select e.wearernumber,f.code,a.primaryid,c.lastissuedate,g.code,v.dispensernumber,"+
				"a.washestotal,s.secondaryid,e.dummyforpool,t.interface, "+
				"e.searchname, WI.PERSONALIZEDGARMENT, V.CODE,  f.LEGACYPRODUCTCODE, "+
				"g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem, v.USESECONDARYID  "+
				"from uniqueitem a  " + //main table
				" left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id " +//second part
				",uniqueitemnonpool b, uniqueitemfixedinfo c, " +//third part
				"weareremployment d, wearer e,product f, sizedefinition g, status h, " +
				"garmentdispenser v, customergarmentdispenser t, WEARERINVENTORY WI " +
				"where a.uniqueitem_id = b.uniqueitem_id " + 
				"and b.uniqueitem_id = c.uniqueitem_id " +
				"and b.weareremployment_id = d.weareremployment_id " +
				"and d.garmentdispenser_id = v.garmentdispenser_id " +
				"and d.wearer_id = e.wearer_id " +
				"and a.product_id = f.product_id " +
				"and a.sizedefinition_id = g.sizedefinition_id " +
				"and a.status_id = h.status_id " +
				"AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID "+
				"and e.customer_id = ? " +
				"and t.customer_id = e.customer_id " +
				"and v.code >= ? " +
				"and v.code <= ? " +
				"and e.dateactive <= ? " +
				"and e.dateinactive >= ? ";
		
			// The status filter always applies. includeAssigned widens it from one status code to
			// two. With a date range and includeAssigned, rows with no last issue date are also
			// kept.
			if(fromIssueDate != null)
			{			
				if(!includeAssigned)
					sqlStatement = sqlStatement + " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? " ;
				else
					sqlStatement = sqlStatement + " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or (c.lastissuedate >= ? and c.lastissuedate <= ?)) " ;
			}
			else
			{
				if (!includeAssigned)
				    sqlStatement = sqlStatement+ " and h.code = ? " ;
			    else
    			    sqlStatement = sqlStatement+ " and (h.code = ? or  h.code = ?)";
			}
			
			// The order by product code, size code and primary id fixes the export line order.
			sqlStatement = sqlStatement + "order by f.code, g.code, a.primaryid ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Bind order must match placeholder order. The five fixed placeholders come first,
			// then whatever the status and issue-date branch above appended.
			idx = 1;
			stmt.setLong(idx++,customerID);
			stmt.setString(idx++,minGDCode);
			stmt.setString(idx++,maxGDCode);
			// The same current date is bound to both dateactive <= ? and dateinactive >= ?, so
			// only wearers active today are exported.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			
			// This branching must mirror the SQL branching above exactly. A mismatch leaves a
			// placeholder unbound or binds a date to a status code.
			if(fromIssueDate != null)
			{				
				if(!includeAssigned)
				{					
					stmt.setString(idx++, "20");
					stmt.setDate(idx++, fromIssueDate);
					stmt.setDate(idx++, toIssueDate);
				}
				else
				{					
					stmt.setString(idx++, "20");
					stmt.setString(idx++, "30");							
					stmt.setDate(idx++, fromIssueDate);
					stmt.setDate(idx++, toIssueDate);
				}
			}
			else
			{				
				if(!includeAssigned)
					stmt.setString(idx++, "20");
				else 
				{					
					stmt.setString(idx++, "20");
					stmt.setString(idx++, "30");
				}
			}
			
			rs = stmt.executeQuery();
			
			ArrayList	all = new ArrayList();
			
			while (rs.next())
			{
				UniqueItemNonPool ui = new UniqueItemNonPool();
				ui.setWearerEmployment(new WearerEmployment());
				ui.getWearerEmployment().setWearer(new Wearer());
				
				ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
				// Flag columns 9, 12, 17 and 19 count as true only when they hold exactly "Y".
				ui.getWearerEmployment().getWearer().setDummyForPool(rs.getString(9).equals("Y"));
				ui.getWearerEmployment().getWearer().setSearchName(rs.getString(11));
				ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(16));
				
				ui.setProduct(new Product());
				ui.setSizeDefinition(new SizeDefinition());
				
				ui.getProduct().setCode(rs.getString(2));
				ui.setPrimaryID(rs.getString(3));
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
				ui.getSizeDefinition().setCode(rs.getString(5));
				ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
				ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
				ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(13));
				ui.getWearerEmployment().getGarmentDispenser().setUseSecondaryID(rs.getString(19).equals("Y"));
				ui.setWashesTotal(rs.getInt(7));				
				ui.setSecondaryID(rs.getString(8));
				// Column 10 is the customer garment dispenser interface value, stored as the
				// garment sequence number.
				ui.setGarmentSequenceNumber(rs.getInt(10));
				ui.setWearerInventory(new WearerInventory());
				ui.getWearerInventory().setPersonalizedGarment(rs.getString(12).equals("Y"));				
				ui.getProduct().setLegacyProductCode(rs.getString(14));
				ui.getSizeDefinition().setLegacySizeCode(rs.getString(15));

				ui.setCustomerOwned(rs.getString(17).equals("Y"));
				ui.setPoolItem(rs.getInt(18));
				all.add(ui);
			}

			return all;
		
		} 
		catch (Exception e) 
		{
			// After the handler runs, the caller gets null instead of a list, so callers must
			// check for null.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Checks if all the distributionpoints of the wearerEmployments specified by the ids in the
	 * list wearerEmpIDs have the same value for onlyrentorsalesitems. If yes the value will be 
	 * returned if no -1 will be returned. If the wearerEmpIDs list is empty or null, 0 (zero) will be returned 
	 * @param trans
	 * @param wearerEmpIDs
	 * @return	onlyrentorsalesitems value if all the wearerEmployments have the it or -1 if not or 0 (zero) if the wearerEmpIDs list is empty or null
	 * @throws ServerArchipelException 
	 */
	@Override
	public int getOnlyRentOrSalesItemForDepartment(Transaction trans, ArrayList wearerEmpIDs) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		// A null or empty id list returns 0 without touching the database. An empty in list would
		// otherwise produce invalid SQL.
		if (wearerEmpIDs == null || wearerEmpIDs.size() == 0)
			return 0;
		
		try
		{
			String sqlStatement =
				"select d.onlyrentorsalesitems\n" +
				"from weareremployment we, distributionpoint dp, department d\n"+
				"where we.distributionpoint_id = dp.distributionpoint_id\n" +
				"and dp.department_id = d.department_id\n" +
				"and we.weareremployment_id in  ";
						
			// One placeholder is generated per id. For example, three ids give "(?,?,?)".
			sqlStatement = sqlStatement + "(" + getParams(wearerEmpIDs.size()) +")\n";
			
			sqlStatement += "order by d.departmentnumber ";

			stmt = con.prepareStatement(sqlStatement);
			
			for(int i=0;i<wearerEmpIDs.size();i++)
				stmt.setLong(i+1,((Long)wearerEmpIDs.get(i)).longValue());
			
			rs = stmt.executeQuery();
			
			boolean firstTime = true;
			int onlyRentSalesItems = -1;
			int prevOnlyRentSalesItems = -1;
			
			// The first row seeds the comparison. Any later row with a different value returns -1
			// at once. If no rows match the ids, the loop never runs and -1 is returned.
			while(rs.next())
			{
				onlyRentSalesItems = rs.getInt(1);
				if (firstTime)
					prevOnlyRentSalesItems = onlyRentSalesItems ;
								
				//check if all the wearerEmployments have the same value for onlyrentorsalesitems
				//if they don't return -1 and exit
				if(prevOnlyRentSalesItems != onlyRentSalesItems)		
					return -1;
				
				firstTime = false;								
			}
			
			//if we reach here it means that all the wearerEmployment have the same value for onlyrentorsalesitem
			//the onlyRentSalesItems is the valid value
			return onlyRentSalesItems;			
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			// Failures return 0, the same value as an empty input list.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * reads the first wearer employment registered for wearer
	 * 
	 * @param trans
	 * @param wearerID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public WearerEmployment getFirstWearerEmploymentForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 0;

		WearerEmployment wEmp = null;
		
		try
		{
		
			// Grouping by the wearer's number and name gives one row per wearer. The smallest
			// employment id is taken as the first one.
			String sqlStatement =			
						" select min(we.weareremployment_id), w.wearernumber, w.fullname\n" +
						"  from weareremployment we, wearer w\n" +
						" where we.wearer_id = w.wearer_id\n" +
						"   and we.wearer_id = ? \n" + 
						" group by w.wearernumber, w.fullname";
			
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;			
			stmt.setLong(idx++, wearerID);
			
			rs = stmt.executeQuery();

			// A wearer with no employment yields no row, so null is returned.
			if (rs.next())
			{
				idx = 1;
				wEmp = new WearerEmployment(rs.getLong(idx++));
				wEmp.setWearer(new Wearer(wearerID));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
			}
			
			return wEmp; 
					
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return wEmp;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * returns the id of the wearer employment with sequence number 1 for the wearer, or -1 if there is none
	 */
	@Override
	public long getFirstSequenceNumberWearerEmploymentForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned both when no row matches and after a handled failure.
		long wEmp = -1;
		
		try
		{
		
			String sqlStatement =			
				" SELECT WE.WEAREREMPLOYMENT_ID\n" +
				"  FROM WEAREREMPLOYMENT WE\n" +
				" WHERE WE.WEARER_ID = ?\n" +
				"   AND WE.SEQUENCENUMBER = 1";
			
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			
			rs = stmt.executeQuery();

			// Only the first row is read. If several employments have sequence number 1, which one
			// is returned depends on the database.
			if (rs.next())
			{
				wEmp =rs.getLong(1) ;
			}
			
			return wEmp; 
					
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return wEmp;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * fills the wearer employments with their active inventories for the pool wearers of the given
	 * distribution points; returns the set of product ids and the set of size definition ids used
	 */
	@Override
	public List<Set<Long>> fillWearerEmplAndInvData(Transaction trans, ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds) throws ServerArchipelException
	{		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		int idx = 0;
		
		// Employments are built by collapsing consecutive rows. This relies on the query ordering
		// by WEAREREMPLOYMENT_ID, so that all inventory rows of one employment are adjacent.
		List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList = new ArrayList<ItemDispenseWearerEmploymentDTO>();
		Set<Long> hsProduct = new HashSet<Long>();
		Set<Long> hsSize = new HashSet<Long>();
		List<Set<Long>> resultList = new ArrayList<Set<Long>>();
		// The sentinel id -1 makes the first row always start a new employment.
		ItemDispenseWearerEmploymentDTO prevWearer = new ItemDispenseWearerEmploymentDTO();
		prevWearer.setId(-1L);		
		
		try
		{
			String sqlStatement =								
					"select WE.WEAREREMPLOYMENT_ID, \r\n" + 
					//wearer values
					"\t\t\t\tW.WEARER_ID, \r\n" +
					"       W.FULLNAME, \r\n" +
					//wearerfunction desc
					"       NVL((select WF.DESCRIPTION \r\n" +
					"             from WEARERFUNCTION WF \r\n" +
					"            where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID), \r\n" +
					"           ''), \r\n" +
					"       WE.DISTRIBUTIONPOINT_ID, \r\n" +
					//wearerInvetory values
					"       WI.WEARERINVENTORY_ID, \r\n" +
					"       WI.PRODUCT_ID, \r\n" +
					"       WI.SIZEDEFINITION_ID, \r\n" +
					"       WI.MAXINVENTORY \r\n" +
					"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI \r\n" +
					" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \r\n" +
					"   and WE.WEARER_ID = W.WEARER_ID \r\n" +
					"   and WI.MAXINVENTORY > 0 \r\n" +
					"   and (W.DATEACTIVE <= sysdate and \r\n" +
					"       (W.DATEINACTIVE is null or W.DATEINACTIVE > sysdate)) \r\n" +
					"   and (WI.DATEACTIVE <= sysdate and \r\n" +
					"       (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)) \r\n" +
					"\t\tand W.DUMMYFORPOOL = ? \r\n" +
					"   and " + ABSUtil.prepareConditionsForSqlInSplitted("WE.DISTRIBUTIONPOINT_ID", distributionPointIds, distributionPointIds.size()) +" order by WE.WEAREREMPLOYMENT_ID \r\n";

			stmt = con.prepareStatement(sqlStatement);

			// Only wearers flagged "Y" as dummy for pool are loaded.
			stmt.setString(1, "Y");

			rs = stmt.executeQuery();
			
			while(rs.next())
			{				
				//wearer info
				idx = 1;
				long wearerId = rs.getLong(idx++);
				
				// The first column is the wearer employment id. A new DTO starts only when it
				// changes. For a repeated id, the four wearer columns (2 to 5) are skipped to
				// reach the inventory columns at position 6.
				if(wearerId != prevWearer.getId())
				{
					ItemDispenseWearerEmploymentDTO wearer = new ItemDispenseWearerEmploymentDTO();
					wearer.setId(wearerId);
					wearer.setWearerId(rs.getLong(idx++));
					wearer.setWearerName(rs.getString(idx++));
					wearer.setWearerFunction(rs.getString(idx++));
					wearer.setDistributionPointId(rs.getLong(idx++));
					
					wearerEmploymentList.add(wearer);
					prevWearer = wearer;
				}	
				else
					idx+=4;
				
				//wearerInventory info
				long wearerInventoryID = rs.getLong(idx++);		
				
				// An inventory is added only when its id is not SQL null. It is always attached to
				// the most recently created employment DTO.
				if(!rs.wasNull())
				{
					ItemDispenseWearerInventoryDTO wi = new ItemDispenseWearerInventoryDTO();				
					wi.setId(wearerInventoryID);	
					wi.setProductId(rs.getLong(idx++));
					wi.setSizeDefinitionId(rs.getLong(idx++));
					wi.setMaxInventory(rs.getInt(idx++));
					
					// The sets collect distinct product and size ids across all inventories. For
					// example, three inventories sharing one product add a single entry.
					hsProduct.add(wi.getProductId());
					hsSize.add(wi.getSizeDefinitionId());
					
					prevWearer.getWearerInventories().add(wi);
				}
			}
			
			// The employment list on the web user DTO is replaced, not merged.
			webUserDTO.setWearerEmploymentList(wearerEmploymentList);
			
			// The result order is fixed: index 0 holds product ids and index 1 holds size
			// definition ids.
			resultList.add(hsProduct);
			resultList.add(hsSize);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}		
		
		// After a handled failure, the returned list is empty and the web user DTO is left
		// unchanged, so callers indexing 0 and 1 must check the size first.
		return resultList;
	}		
}
