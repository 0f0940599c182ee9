/*
 * Persists pick list line origin rows, the PICKLISTLINEORIGIN records that tie a pick list line to
 * the line it was raised for, named by BASELINETABLE plus BASELINETABLE_LINK_ID and typed by
 * BASELINETYPE. Basic create, store, load and list use the SQL handed to the parent class and the
 * shared fromRSToPickListLineOrigin mapper, which fixes the order of the first ten result columns.
 * Issue and cancel operations change the picked, issued and cancelled counters with direct SQL.
 * They then ask the pick list, work order and stock reservation data objects to refresh dependent
 * totals and statuses. Read-only helpers compute default issue quantities and per-origin sums for
 * one pick list line.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.DTONumber2;
import obvatia.dto.product.DTOConfirmPicking;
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

import org.springframework.stereotype.Repository;

/**
 * Description:  Data access object for PickListLineOrigin objects
 * 
 */

@Repository
public final class PDPickListLineOrigin extends PDPOChild<PickListLineOrigin> implements IPDPickListLineOrigin
{
    /**
     * Shared select, used as it stands by getCollection and with an extra filter by LOAD and
     * loadAll; its column order is the one fromRSToPickListLineOrigin reads.
     */
    private final String LOAD_ALL;
    
    /**
     * Loads the parent pick list line in loadDetails, and that line's further details in
     * getAllPLLOriginForPickList.
     */
    private IPDPickListLine pdPickListLine;
    
    /**
     * Reads and writes the stock reservation whose non-unique reserved quantity is lowered when an
     * issue is recorded against a work order line.
     */
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    
    /**
     * Asked to recompute a pick list's status after issued quantities change.
     */
    private IPDPickList pdPickList;
    
    /**
     * Loads the status of the pick list each origin belongs to in getAllPLLOriginForPickList.
     */
    private IPDStatus pdStatus;

    /**
     * Asked to refresh a work order's picked state after an issue, only when a non-negative work
     * order ID is given.
     */
    private IPDWorkOrder pdWorkOrder;

    /**
     * Constructor
     */
    public PDPickListLineOrigin()
    {
        // The insert column order and the update set order both match the binding order in
        // createOrStore. The update also takes the ID again as its thirteenth parameter for the
        // where clause, so a column change here needs the same change in createOrStore.
        super(" insert into PICKLISTLINEORIGIN" +
                " ( PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, BASELINETYPE, " +  
                "\tBASELINETABLE_LINK_ID, BASELINETABLE, QTYTOPICK, " +
                "\tQTYPICKED, QTYCANCELLED, SYSTEMUSER_ID, TIMESTAMP, QTYCANCELLEDPL, QTYISSUED )" +
                " values ( "+getParams(12) +" ) ", 
                " update PICKLISTLINEORIGIN " +
                " set " +
                " PICKLISTLINEORIGIN_ID = ?, " +
                " PICKLISTLINE_ID = ?, " +
                " BASELINETYPE = ?, " +
                " BASELINETABLE_LINK_ID = ?, " +
                " BASELINETABLE = ?, " +
                " QTYTOPICK = ?, " +
                " QTYPICKED = ?," +
                " QTYCANCELLED = ?," +
                " SYSTEMUSER_ID = ?," +
                " TIMESTAMP = ?," +
                " QTYCANCELLEDPL = ?," +
                " QTYISSUED = ? " +
                " where PICKLISTLINEORIGIN_ID = ? ",
				"delete from PICKLISTLINEORIGIN where PICKLISTLINEORIGIN_ID = ?");
        
        // Only the ten columns the mapper reads are selected; TIMESTAMP and SYSTEMUSER_ID are
        // written on every save but read back only by getAllPLLOriginForPickList. The where 0=0
        // lets each user append its filters as plain 'and ...' clauses.
        LOAD_ALL = " select PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, BASELINETYPE, " +
				" BASELINETABLE_LINK_ID, BASELINETABLE, QTYTOPICK, " +
				" QTYPICKED, QTYCANCELLED, QTYCANCELLEDPL, QTYISSUED " +
				" from PICKLISTLINEORIGIN " +
				" where 0=0 ";
				
		// Single-row load keyed by the origin's own ID, bound as parameter 1 in loadInfo.
		LOAD = LOAD_ALL + " and PICKLISTLINEORIGIN_ID = ? ";
    }
    
    /**
     * Passes a null statement because the connection overload prepares its own from LOAD.
     */
    public void loadInfo(Transaction trans, PickListLineOrigin po) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        loadInfo(con,null,po);
    }

    /**
     * Fills po in place from its ID. The statement argument is replaced by one prepared here, and
     * that statement and the result set are closed in the finally block.
     */
    public void loadInfo(Connection conn,PreparedStatement stmt,PickListLineOrigin po) throws ServerArchipelException
    {
        ResultSet rs  = null;
        try
        {
            stmt = conn.prepareStatement(LOAD);
            stmt.setLong(1,po.getID());
            rs = stmt.executeQuery();
                        
            // An unknown ID is raised as a SQLException carrying the NO_DATA_FOUND code, so it
            // reaches the same handler as any other database error.
            if (!rs.next())
            {
                throw new java.sql.SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
            fromRSToPickListLineOrigin(rs,po);
        }
        catch (SQLException sqle)
        {                        
            ExceptionHandlerServer.handle(sqle);
            return ;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Only the parent pick list line is loaded. It must already be set on po, as
     * fromRSToPickListLineOrigin does with an ID-only PickListLine.
     */
    public void loadDetails(Transaction trans, PickListLineOrigin po) throws ServerArchipelException
    {
    	PickListLineOrigin plo = po;
    	pdPickListLine.loadInfo(trans,plo.getPickListLine());
    }
    
    /**
     * Runs LOAD_ALL as it stands, so every origin row in the table is returned, each mapped
     * through fromRSToPickListLineOrigin.
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null if the query fails before the list is created, and in that case null is what
        // the catch block returns.
        ArrayList al = null;
        try {
            stmt = con.prepareStatement(LOAD_ALL);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PickListLineOrigin pl = new PickListLineOrigin(rs.getLong(1));
                fromRSToPickListLineOrigin(rs, pl);
                al.add(pl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally{
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Inserts through a statement prepared from the insert SQL and returns the new ID assigned in
     * createOrStore.
     */
    public long create(PreparedStatement stmt, long parentID, PickListLineOrigin po,
            long sysUserID) throws Exception
    {
        return createOrStore(stmt,parentID,po,sysUserID,true);
    }

    /**
     * Updates the row with po's ID. The statement must come from the update SQL, which has one
     * more parameter than the insert.
     */
    public void store(PreparedStatement stmt, long parentID, PickListLineOrigin po,
            long sysUserID) throws Exception
    {
        createOrStore(stmt,parentID,po,sysUserID,false);
    }
    
    /**
     * Create or stores a PickListLineOrigin
     * @param stmt          Already prepared statement to use
     * @param po            PERSISTENT OBJECT to create or update
     * @param sysUserID     ID of the system user that launched the operation
     * @param createOperation true if Creation of the PickListLineOrigin, false if only store
     * @throws Exception
     */
    public long createOrStore(PreparedStatement stmt,long parentID, PersistentObject po,long sysUserID,boolean createOperation) throws Exception
    {
        PickListLineOrigin pllo = (PickListLineOrigin)po;
        long id = pllo.getID();
        int idx = 1;
        // On create a fresh ID comes from getTableNextID and is set on po before the insert runs.
        if (createOperation)
        {
            id = getTableNextID(stmt.getConnection(),"PICKLISTLINEORIGIN");
            stmt.setLong(idx++,id);
            po.setID(id);
        }
        else
            stmt.setLong(idx++,pllo.getID());
        // Parameters 2 to 12 are the same for insert and update: the parent pick list line ID, the
        // baseline fields, the quantities and the audit fields, in the column order of the
        // constructor's SQL.
        stmt.setLong(idx++,parentID);
        stmt.setInt(idx++,pllo.getBaseLineType());
        stmt.setLong(idx++,pllo.getBaseLineTableLink());
        stmt.setString(idx++,pllo.getBaseLineTable());
        stmt.setInt(idx++,pllo.getQtyToPick());
        stmt.setInt(idx++,pllo.getQtyPicked());
        stmt.setInt(idx++,pllo.getQtyCancelled());
        stmt.setLong(idx++,sysUserID);
        // The timestamp is always the current time at save, not a value held by the object.
        stmt.setTimestamp(idx++,new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setInt(idx++,pllo.getQtyCancelledPl());
        stmt.setInt(idx++,pllo.getQtyIssued());
        // Only the update has a thirteenth parameter, the where-clause ID; a store binds the ID at
        // position 1 and again at 13.
        if (!createOperation)
            stmt.setLong(idx++,po.getID());
  
        int rows = stmt.executeUpdate();        
        
        // A store that matches no row is raised as NO_DATA_FOUND. An insert never reaches this
        // check.
        if (!createOperation && rows == 0)
            throw new java.sql.SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }
    
    /**
     * Auxiliar method. Transfers data from a result set to a PickListLineOrigin Object
     */    
	public PickListLineOrigin fromRSToPickListLineOrigin(ResultSet rs,PersistentObject po) throws java.sql.SQLException
    {
        // Reads by position, so any query passed here must select ID, pick list line ID, baseline
        // type, link ID, baseline table, to-pick, picked, cancelled, cancelled-PL and issued as
        // columns 1 to 10, in that order.
        long id = rs.getLong(1);
        PickListLineOrigin pllo = (PickListLineOrigin)po;
        pllo.setPickListLineOriginId(id);
        int idx = 2;
        // The pick list line is only an ID holder here; loadDetails or the callers fill it in
        // later.
        pllo.setPickListLine(new PickListLine(rs.getLong(idx++)));
        pllo.setBaseLineType(rs.getInt(idx++));        
        pllo.setBaseLineTableLink(rs.getLong(idx++));
        pllo.setBaseLineTable(rs.getString(idx++));
        pllo.setQtyToPick(rs.getInt(idx++));
        pllo.setQtyPicked(rs.getInt(idx++));
        pllo.setQtyCancelled(rs.getInt(idx++));
        pllo.setQtyCancelledPl(rs.getInt(idx++));
        pllo.setQtyIssued(rs.getInt(idx++));
        return pllo;
    }

    /**
     * Loads all PickListLineOrigin objects stored in the DB for a PickListLine
     * @param trans             Current database transaction
     * @param parentID          ID of the parent of the PickListLineOrigin (PickListLine)
     * @return ArrayList        List of all the PickListLineOrigin objects in the DB for the PickListLine
     * @throws ServerArchipelException
     */
    public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException
    {
        // Selects the IDs of a line's origins, then fills each one through the inherited load, not
        // from this result set, so each origin costs one more query.
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        // Created up front so callers get an empty list, not null, when nothing matches.
        ArrayList plLineOrigins = new ArrayList();
        try {
            stmtLoadAll = con.prepareStatement(LOAD_ALL + " and PICKLISTLINE_ID = ? ");
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            while (rs.next())	{
                PickListLineOrigin pllo = new PickListLineOrigin(rs.getLong(1));
                this.load(trans, pllo);
                plLineOrigins.add(pllo);
            }
        } catch (Exception e) {
            // On failure the handler runs and whatever was collected so far is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The statement is closed before the result set here, and a failure while closing also
            // goes to the handler.
            try	{
                if (stmtLoadAll != null) 
                    stmtLoadAll.close();
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return plLineOrigins;
    }

    /**
     * -1 stands for no parent pick list line being set, including when po itself is null.
     */
    protected long getParentID(PersistentObject po)
    {
        PickListLineOrigin pll = (PickListLineOrigin) po;
        if (pll != null && pll.getPickListLine() != null)
            return pll.getPickListLine().getID();
        else
            return -1;
    }

    protected String getErrorMessage(PersistentObject po)
    {
        PickListLineOrigin pllo = (PickListLineOrigin)po;
		return "PickListLineOrigin " + pllo.toString() ;
    }
    
    /**
     * Exposes the update SQL held by the parent class, so callers can prepare the statement that
     * store expects.
     */
    public String getStore()
    {
        return STORE;
    }

	/**
	 * Reports whether any origin row points at the given table and link ID. The table name is
	 * upper-cased on both sides, so 'WorkOrderLine' with link 42 matches a row stored as
	 * 'WORKORDERLINE', 42.
	 */
	@Override
	public boolean isPickListLineRelated(Transaction trans, String table, long link_id ) throws ServerArchipelException 
	{
		Connection con  				= trans.getConnection();
		PreparedStatement stmt 			= null;
		ResultSet rs 					= null;
		boolean result 					= false;
		
		try							
		{
			String sqlStatement = 	"SELECT COUNT(*) " + 
									" FROM PICKLISTLINEORIGIN " + 
									" WHERE UPPER(BASELINETABLE) = ? "+
									" AND BASELINETABLE_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString( 1, table.toUpperCase() );
			stmt.setLong( 2, link_id );
			rs = stmt.executeQuery();
			// COUNT(*) always yields one row, so next() is not checked; if anything fails, the
			// handler runs and false is returned.
			rs.next();
			if( rs.getInt(1)>0 )
				result = true;
			else 
				result = false;
		}
		catch (Exception e)							
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/**
	 * Records quantity as picked and issued on the work-order-line origins of link_id, then clamps
	 * their cancelled quantity and refreshes pick list and work order state. The three SQL steps
	 * must run in this order, because the cancelled correction reads the picked value the first
	 * step has just raised.
	 */
	@Override
	public void updatePickListIssuedQuantity(Transaction trans, long quantity,long link_id,int origin,long srg_id,int stockType,long workorderId) throws ServerArchipelException 
	{
		Connection con  				= trans.getConnection();
		PreparedStatement stmt 			= null;
		PreparedStatement stmt1 		= null;
		ResultSet rs 					= null;
		
		try							
		{
			// Origins are chosen through a subquery that joins line and pick list, so the pick
			// list type and, unless origin is 6, the line's reservation and stock type can narrow
			// which origins are incremented.
			String sqlStatement = 	"UPDATE PICKLISTLINEORIGIN PO SET PO.QTYPICKED = PO.QTYPICKED + ? " +
					" WHERE PO.PICKLISTLINEORIGIN_ID IN "+
					"  (SELECT PICKLISTLINEORIGIN_ID FROM PICKLISTLINEORIGIN PO1,PICKLISTLINE PLL, PICKLIST PL WHERE " + 
					"    PL.PICKLIST_ID = PLL.PICKLIST_ID " + 
					"    AND PO1.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " + 
					"    AND UPPER(PO1.BASELINETABLE) = 'WORKORDERLINE' " + 
					"    AND PO1.BASELINETABLE_LINK_ID = ? " + 
					"    AND PO1.BASELINETYPE = ? " + 
					"    AND PL.PICKLISTTYPE = ? ";
			
			//We should not get the info of stock if baseline type is 6(stock to stock)
			if(origin!=6)
				sqlStatement +=" AND PLL.STOCKRESERVATIONPERGRADE_ID = ? AND PLL.STOCKTYPE = ?";
			
			// The closing parenthesis ends the subquery. It is added after the optional filter so
			// both forms stay valid SQL.
			sqlStatement +=")";

			// Parameter positions are 1 quantity, 2 link, 3 origin, 4 pick list type, and only
			// when origin is not 6, 5 reservation and 6 stock type.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, quantity );
			stmt.setLong( 2, link_id );
			stmt.setInt( 3, origin );
			//Add new filter to pick lists only so we don't consider the stock lists
			stmt.setInt(4, 1);

			//add srg and stock type only when not stock to stock.
			if(origin!=6)
			{
				stmt.setLong( 5, srg_id );
				stmt.setInt( 6, stockType );
			}
			stmt.executeUpdate();
			stmt.close();
			
			
			// Issued is incremented with the same origin filter but without the pick list type
			// condition, so the optional positions shift down by one: reservation at 4 and stock
			// type at 5.
			sqlStatement = 	"UPDATE PICKLISTLINEORIGIN PO SET PO.qtyissued = PO.qtyissued + ? " +
							" WHERE PO.PICKLISTLINEORIGIN_ID IN "+
							"  (SELECT PICKLISTLINEORIGIN_ID FROM PICKLISTLINEORIGIN PO1,PICKLISTLINE PLL, PICKLIST PL WHERE " + 
							"    PL.PICKLIST_ID = PLL.PICKLIST_ID " + 
							"    AND PO1.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " + 
							"    AND UPPER(PO1.BASELINETABLE) = 'WORKORDERLINE' " + 
							"    AND PO1.BASELINETABLE_LINK_ID = ? " + 
							"    AND PO1.BASELINETYPE = ? ";
			
			//We should not get the info of stock if baseline type is 6(stock to stock)
			if(origin!=6)
				sqlStatement +=" AND PLL.STOCKRESERVATIONPERGRADE_ID = ? AND PLL.STOCKTYPE = ?";
			
			sqlStatement +=")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, quantity );
			stmt.setLong( 2, link_id );
			stmt.setInt( 3, origin );
			
			//add srg and stock type only when not stock to stock.
			if(origin!=6)
			{
				stmt.setLong( 4, srg_id );
				stmt.setInt( 5, stockType );
			}
			stmt.executeUpdate();
			stmt.close();
			
			// Reselects the affected origins with their cancelled and picked counts, the line's
			// picked count and the pick list ID, under the same filters as the first update.
			sqlStatement = 	"SELECT PO.PICKLISTLINEORIGIN_ID, PO.QTYCANCELLED, PO.QTYPICKED , PLL.QTYPICKED, PL.PICKLIST_ID " +
					"FROM PICKLISTLINE PLL, PICKLIST PL,PICKLISTLINEORIGIN PO " +
					"WHERE PO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
					"AND PLL.PICKLIST_ID = PL.PICKLIST_ID " +
					"AND PO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
					"AND UPPER(PO.BASELINETABLE) = 'WORKORDERLINE' " +
					"AND PO.BASELINETABLE_LINK_ID = ? " +	
					"AND PO.BASELINETYPE = ? " + 
					"AND PL.PICKLISTTYPE = ? " ;
			//We should not get the info of stock if baseline type is 6(stock to stock)
			if(origin!=6)
				sqlStatement +=" AND PLL.STOCKRESERVATIONPERGRADE_ID = ? AND PLL.STOCKTYPE = ?";
			
						
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong( 1, link_id );
			stmt.setInt( 2, origin );
			//Add new filter to pick lists only so we don't consider the stock lists
			stmt.setInt(3, 1);
			//add srg and stock type only when not stock to stock.
			if(origin!=6)
			{
				stmt.setLong( 4, srg_id );
				stmt.setInt( 5, stockType );
			}
			rs = stmt.executeQuery();

			//Update before rs content is lost
			stmt1 = con.prepareStatement(" UPDATE PICKLISTLINEORIGIN PO SET PO.QTYCANCELLED = ? WHERE PO.PICKLISTLINEORIGIN_ID = ?");
			
			// When the line has picked less than the origin's picked plus cancelled, cancelled is
			// set to line picked minus origin picked. Example: line picked 5, origin picked 3,
			// cancelled 4 gives 5 < 7, so cancelled becomes 2.
			while(rs.next())
			{
				if(rs.getInt(4)< rs.getInt(2)+rs.getInt(3))
				{
					stmt1.setInt(1, rs.getInt(4) - rs.getInt(3));
									
					stmt1.setLong(2, rs.getLong(1));
					stmt1.executeUpdate();
				}
				
				//there are several lines of the list taken for this work order, so we have to pass the parameter to update the picklist status
				pdPickList.updatePickListStatusAfterIssue(trans,rs.getLong(5));
				
				// The work order refresh runs once per returned row, not once per call, and is
				// skipped for negative work order IDs.
				if(workorderId >= 0)
					pdWorkOrder.updateWOPicked(trans, workorderId);
			}

		}
		catch (Exception e)							
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the last prepared statement, the result set and the cancel update; the
			// earlier statements were closed right after use.
			try
			{
				DbUtils.close(stmt);
				DbUtils.close(rs);
				if(stmt1!=null)
					stmt1.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Finds one origin by link, baseline type and table, applies quantity to its picked count,
	 * stores it, and for work order lines lowers the stock reservation. Returns the part of
	 * quantity this origin did not consume.
	 */
	@Override
	public long updatePickListIssuedQuantity(Transaction trans, long quantity,long link_id,int origin, String baseLineTable, boolean pickedWithDifferences) throws ServerArchipelException 
	{
		long ret = quantity;
		try	
		{
			String sql = 
				"\tSELECT PICKLISTLINEORIGIN_ID FROM PICKLISTLINEORIGIN PO1,PICKLISTLINE PLL WHERE " +
				"\t\tPO1.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PO1.BASELINETABLE_LINK_ID", 1, link_id, 9);
			sc.addCondition("PO1.BASELINETYPE", 1, origin, 9);
			sc.addCondition("UPPER(PO1.BASELINETABLE)", 1, baseLineTable, 9);
			// The single ID is converted with a default of -1, so with no match pllID is not
			// positive and the full quantity is returned with nothing changed.
			long pllID = ABSUtil.toLong(selectOneColumnGeneric(trans,sql,sc),-1);
			PickListLineOrigin pllo = null;
			if( pllID > 0 )
			{
				pllo = new PickListLineOrigin(pllID);
				load(trans,pllo);
				// With differences, only the remaining need is filled. Example: to-pick 10, picked
				// 4, quantity 8 leaves a need of 6, so picked becomes 10 and 2 is returned. If
				// quantity is not positive or the origin is already fully picked, nothing changes
				// and the whole quantity is returned.
				if(pickedWithDifferences)
				{
					if(quantity > 0 && pllo.getQtyPicked()<pllo.getQtyToPick() )
					{
						if(quantity > (pllo.getQtyToPick()-pllo.getQtyPicked()))
						{
							//Return the extra quantity to the workorder
							ret = quantity - (pllo.getQtyToPick()-pllo.getQtyPicked());
							pllo.setQtyPicked(pllo.getQtyToPick());
						}
						else
						{
							ret = 0;
							pllo.setQtyPicked(pllo.getQtyPicked()+(int)quantity );
						}
					}
				}
				else
				{
					// Without differences the origin is marked fully picked and quantity is
					// replaced by the to-pick count, so the reservation below drops by that count
					// and 0 is returned.
					pllo.setQtyPicked(pllo.getQtyToPick());
					ret = 0;
					quantity = pllo.getQtyToPick();
				}
				
				//Save the picklistlineorigin changes
				store(trans,pllo);
				
				//Update the reserved quantity in de SRG
				if( pllo.getBaseLineTable().equalsIgnoreCase("WORKORDERLINE") )
				{

			        // quantity - ret is what this origin consumed. The reserved count drops by
			        // that amount but never below 0; reserved 3 with 6 consumed gives 0.
			        StockReservationPerGrade srg = pllo.getPickListLine().getStockReservationPerGrade();
			        pdStockReservationPerGrade.loadInfo(trans, srg);
					//If it has been marked it has been issued to a workorder/workorderline and so we can't cancel it.
					srg.setQtyNonUniqueReserved( (srg.getQtyNonUniqueReserved()-(quantity-ret)) < 0 ? 0 : srg.getQtyNonUniqueReserved()-(quantity-ret) );
					pdStockReservationPerGrade.store(trans, srg);
				}
			}
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		
		return ret;
	}

	/**
	 * Spreads quantity as cancelled over the work order line's reservations, largest reservation
	 * first, adding each share to the matching origins' QTYCANCELLED. It then clamps cancelled
	 * wherever a line's picked count is below origin picked plus cancelled, as the issue path
	 * does.
	 */
	@Override
	public void updateCancelledQuantity(Transaction trans, int quantity,long wolID,int origin) throws ServerArchipelException 
	{
		Connection con  				= trans.getConnection();
		PreparedStatement stmt 			= null;
		PreparedStatement stmtUpdate 	= null;
		ResultSet rs 					= null;
		int qtyReserved 				= 0;  
		int qtyTocancel					= quantity;
		long srgID 						= 0;
		
		try							
		{
			String sqlStatement = "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.QUANTITY " +
									" FROM WORKORDERLINERESERVATION WOLR " + 
									" WHERE WOLR.WORKORDERLINE_ID = ? "+
									" ORDER BY WOLR.QUANTITY DESC ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, wolID );
			rs = stmt.executeQuery();

			String sqlUpdateQty ="UPDATE PICKLISTLINEORIGIN PO SET PO.QTYCANCELLED = PO.QTYCANCELLED + ? " +
								" WHERE PO.PICKLISTLINEORIGIN_ID IN " + 
								" (SELECT PICKLISTLINEORIGIN_ID FROM PICKLISTLINEORIGIN PO1,PICKLISTLINE PLL " + 
								" WHERE PO1.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
								" 		AND UPPER(PO1.BASELINETABLE) = 'WORKORDERLINE' " +
								" 		AND PO1.BASELINETABLE_LINK_ID = ? " +
								" 		AND PO1.BASELINETYPE = ? "+
								" 		AND PLL.STOCKRESERVATIONPERGRADE_ID = ? )";
			
			stmtUpdate = con.prepareStatement(sqlUpdateQty);
			
			// Each reservation takes as much as it holds until quantity reaches 0. Example:
			// quantity 7 with reservations 5 and 4: the first takes 5 and leaves 2, the second
			// takes 2 and the loop stops. A reservation equal to the remainder takes all of it.
			while(rs.next() && quantity!=0 )
			{

				srgID = rs.getLong(1);
				qtyReserved = rs.getInt(2);
				
				if( qtyReserved < quantity )
				{
					quantity -= qtyReserved;
					qtyTocancel = qtyReserved;
				}
				else
				{
					qtyTocancel = quantity;
					quantity=0;
				}
				
				// Positions are 1 share, 2 work order line, 3 origin type and 4 reservation. Only
				// origins whose pick list line uses that reservation are changed.
				stmtUpdate.setInt(1, qtyTocancel);
				stmtUpdate.setLong(2, wolID);
				stmtUpdate.setInt(3, origin);
				stmtUpdate.setLong(4, srgID);
				stmtUpdate.executeUpdate();
				
			}
			
			// These are closed here because the variables are reused for the clamp query; the
			// finally block only closes the last ones.
			stmtUpdate.close();
			rs.close();
			stmt.close();
			
			// The query itself keeps only rows where line picked is below origin cancelled plus
			// picked, limited to reservations of this work order line.
			sqlStatement = "SELECT PO.PICKLISTLINEORIGIN_ID, PO.QTYCANCELLED, PO.QTYPICKED , PLL.QTYPICKED " +
					" FROM PICKLISTLINE PLL, PICKLIST PL,PICKLISTLINEORIGIN PO " +
					" WHERE PO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
					" AND PLL.PICKLIST_ID = PL.PICKLIST_ID " +
					" AND PO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
					" AND PLL.QTYPICKED < PO.QTYCANCELLED + PO.QTYPICKED "+
					" AND UPPER(PO.BASELINETABLE) = 'WORKORDERLINE' " +
					" AND PO.BASELINETABLE_LINK_ID = ? " +
					" AND PO.BASELINETYPE = ? ";
					
			sqlStatement +=" AND PLL.STOCKRESERVATIONPERGRADE_ID IN "+
					" (SELECT WOLR.STOCKRESERVATIONPERGRADE_ID FROM WORKORDERLINERESERVATION WOLR "+
					"\t  WHERE WOLR.WORKORDERLINE_ID = ? )";

							
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong( 1, wolID );
			stmt.setInt( 2, origin );
			stmt.setLong( 3, wolID );
			
			rs = stmt.executeQuery();

			//Update before rs content is lost
			stmtUpdate = con.prepareStatement(" UPDATE PICKLISTLINEORIGIN PO SET PO.QTYCANCELLED = ? WHERE PO.PICKLISTLINEORIGIN_ID = ?");
			
			// Example: line picked 6, origin picked 2, cancelled 7 gives a stored cancelled of 4.
			while(rs.next()	)
			{
    			  //sets the cancelled quantity in cancel field in picklinelineorigin
		    	  stmtUpdate.setInt(1, rs.getInt(4)-rs.getInt(3) );
				
				  stmtUpdate.setLong(2, rs.getLong(1));
				  stmtUpdate.executeUpdate();
			}
		}
		catch (Exception e)							
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);

				if(stmtUpdate!=null)
					stmtUpdate.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}	
	
    /**
     * Loads every origin of a pick list with its item, size, product, grade and source document in
     * one union query. The first branch covers all origins except type 90 on PACKINGNOTELINE and
     * joins work order data; the second covers exactly those and joins packing note data. Both
     * branches return the same column positions, using nulls where a branch has no value, so one
     * reader maps them.
     */
    public ArrayList getAllPLLOriginForPickList(Transaction trans,long plId)throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            // Columns 1 to 10 match LOAD_ALL for the shared mapper, 11 to 14 add timestamp, user
            // and two derived quantities, 15 to 23 hold item data, and from 24 each branch puts
            // its own source fields.
            String sqlStatement = "select plo.picklistlineorigin_id, plo.picklistline_id, plo.baselinetype, plo.baselinetable_link_id, plo.baselinetable, plo.qtytopick, \n"+
" plo.qtypicked, plo.qtycancelled, plo.qtycancelledpl, plo.qtyissued, plo.timestamp, plo.systemuser_id, \n"+
" (plo.qtytopick - plo.qtypicked - plo.qtycancelled - plo.qtycancelledpl) pendingqty, \n"+
" (plo.Qtypicked - plo.QTYCANCELLED - plo.QTYCANCELLEDPL - plo.Qtyissued) qtycompleted, \n"+
" sdi.stockdefinitionperitem_id, sdi.sizedefinition_id, sd.code, sdi.product_id, p.code, \n"+
" (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = sd.sizedefinition_id and sdd.language_id = ?) sizedesc, \n"+
" (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?) proddesc, \n"+
" qg.qualitygrade_id, qg.code, wlink.workorder_id, wlink.workordernumber, wlink.neededdate, wlink.distributionpoint_id, \n"+
" wlink.distributionpointnumber, wlink.description, null, wlink.customer_id, wlink.customernumber, wlink.name, \n"+
" wlink.customerranking_id, wlink.priority, wlink.ranking, wlink.orderpriority_id, wlink.prioritycode, wlink.opd_desc, \n"+
" wlink.sequencenumber, wlink.prioritycolor, wlink.active, wlink.status_id, wlink.status_desc, \n"+
" wlink.weareremployment_id, wlink.wearer_id, wlink.wearernumber, wlink.fullname, \n"+
" wlink.code, wlink.origin, wlink.driversales, wlink.blocked, wlink.subtype \n"+
"  from picklistlineorigin plo \n"+
" left outer join (select plo1.picklistlineorigin_id, wo.workorder_id, wo.workordernumber, wo.neededdate, \n"+
" c.customer_id, c.customernumber, c.name, cr.customerranking_id, cr.priority, cr.ranking, \n"+
" op.orderpriority_id, op.prioritycode, \n"+
" (select opd.description from orderpriority_desc opd \n"+
" where opd.orderpriority_id = op.orderpriority_id and opd.language_id = ?) opd_desc, \n"+
" op.sequencenumber, op.prioritycolor, op.active, wo.status_id, \n"+
" (select sd.description from status_desc sd \n"+
" where sd.status_id = wo.status_id and sd.language_id = ?) status_desc, \n"+
" dp.distributionpoint_id, dp.distributionpointnumber, dp.description, \n"+
" we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, \n"+
" s.code, wo.origin, wo.driversales, wo.blocked, wo.subtype \n"+
" from workorderline      wol, \n"+
" picklistlineorigin plo1, \n"+
" orderpriority      op, \n"+
" status             s, \n"+
" workorder          wo \n"+
" left outer join(customer c left outer join customerranking cr on cr.customerranking_id = c.customerranking_id) \n"+
" on c.customer_id = wo.customer_link_id \n"+
" left outer join distributionpoint dp \n"+
" on dp.distributionpoint_id = wo.distributionpoint_link_id \n"+
" left outer join(weareremployment we left outer join wearer w on w.wearer_id = we.wearer_id) \n"+
" on we.weareremployment_id = wo.weareremployment_link_id \n"+
" where wo.workorder_id = wol.workorder_id \n"+
" and wol.workorderline_id = plo1.baselinetable_link_id \n"+
" and (plo1.baselinetype != ? or upper(plo1.baselinetable) != ?) \n"+
" and op.orderpriority_id = wo.orderpriority_id \n"+
" and s.status_id = wo.status_id) WLINK \n"+
" on plo.picklistlineorigin_id = wlink.picklistlineorigin_id, \n"+
" picklistline             pll,  \n"+
" stockreservationpergrade srpg, \n"+
" stockdefinitionperitem   sdi, \n"+
" sizedefinition           sd, \n"+
" product                  p, \n"+
" qualitygrade             qg \n"+
" where plo.picklistline_id = pll.picklistline_id \n"+
" and pll.stockreservationpergrade_id = srpg.stockreservationpergrade_id \n"+
" and srpg.qualitygrade_id = qg.qualitygrade_id \n"+
" and srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id \n"+
" and sdi.sizedefinition_id = sd.sizedefinition_id \n"+
" and sdi.product_id = p.product_id \n"+
" and (plo.baselinetype != ? or upper(plo.baselinetable) != ?) \n"+
" and pll.picklist_id = ? \n"+
" union all \n"+
" select plo.picklistlineorigin_id, plo.picklistline_id, plo.baselinetype, plo.baselinetable_link_id, plo.baselinetable, plo.qtytopick, \n"+
" plo.qtypicked, plo.qtycancelled, plo.qtycancelledpl, plo.qtyissued, plo.timestamp, plo.systemuser_id, \n"+
" (plo.qtytopick - plo.qtypicked - plo.qtycancelled - plo.qtycancelledpl) pendingqty, \n"+
" (plo.Qtypicked - plo.QTYCANCELLED - plo.QTYCANCELLEDPL - plo.Qtyissued) qtycompleted, \n"+
" sdi.stockdefinitionperitem_id, sdi.sizedefinition_id, sd.code, sdi.product_id, p.code, \n"+
" (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = sd.sizedefinition_id and sdd.language_id = ?) sizedesc, \n"+
" (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?) proddesc, \n"+
" qg.qualitygrade_id, qg.code, plink.packingnote_id, plink.notenumber, plink.deliverydate, plink.distributionpoint_id, \n"+
" plink.distributionpointnumber, plink.description, plink.department_id, plink.customer_id, plink.customernumber, plink.name, \n"+
" plink.customerranking_id, plink.priority, plink.ranking, null, null, null, \n"+
" null, null, null, plink.status_id, plink.status_desc, \n"+
" null, null, null, null, \n"+
" null, null, null, null, null \n"+
" from picklistlineorigin plo \n"+
" left outer join (select plo1.picklistlineorigin_id, pn.packingnote_id, pn.notenumber, pn.deliverydate, \n"+
" pn.status_id, \n"+
" (select sd.description from status_desc sd \n"+
" where sd.status_id = pn.status_id and sd.language_id = ?) status_desc, \n"+
" dp.distributionpoint_id, dp.distributionpointnumber, dp.description, \n"+
" d.department_id, c.customer_id, c.customernumber, c.name, \n"+
" cr.customerranking_id, cr.priority, cr.ranking \n"+
" from packingnoteline    pnl, \n"+
" picklistlineorigin plo1, \n"+
" packingnote        pn, \n"+
" distributionpoint  dp, \n"+
" department         d, \n"+
" customer           c \n"+
" left outer join customerranking cr \n"+
" on cr.customerranking_id = c.customerranking_id \n"+
" where pn.packingnote_id = pnl.packingnote_id \n"+
" and pnl.packingnoteline_id = plo1.baselinetable_link_id \n"+
" and (plo1.baselinetype = ? and upper(plo1.baselinetable) = ?) \n"+
" and pn.distributionpoint_id = dp.distributionpoint_id \n"+
" and dp.department_id = d.department_id \n"+
" and d.customer_id = c.customer_id) PLINK \n"+
" on plo.picklistlineorigin_id = plink.picklistlineorigin_id, \n"+
" picklistline             pll, \n"+
" stockreservationpergrade srpg, \n"+
" stockdefinitionperitem   sdi, \n"+
" sizedefinition           sd, \n"+
" product                  p, \n"+
" qualitygrade             qg \n"+
" where plo.picklistline_id = pll.picklistline_id \n"+
" and pll.stockreservationpergrade_id = srpg.stockreservationpergrade_id \n"+
" and srpg.qualitygrade_id = qg.qualitygrade_id \n"+
" and srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id \n"+
" and sdi.sizedefinition_id = sd.sizedefinition_id \n"+
" and sdi.product_id = p.product_id \n"+
" and (plo.baselinetype = ? and upper(plo.baselinetable) = ?) \n"+
" and pll.picklist_id = ? \n";
            
            
            stmt = con.prepareStatement(sqlStatement);
			// Bind order follows the text: the language for size, product, priority and status
			// descriptions, the type and table exclusion twice and the pick list ID for the first
			// branch; then the language three times, the type and table match twice and the pick
			// list ID for the second.
			int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setInt(i++, 90);
            stmt.setString(i++,"PACKINGNOTELINE");
            stmt.setInt(i++, 90);
            stmt.setString(i++,"PACKINGNOTELINE");
            stmt.setLong(i++, plId);
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setInt(i++, 90);
            stmt.setString(i++,"PACKINGNOTELINE");
            stmt.setInt(i++, 90);
            stmt.setString(i++,"PACKINGNOTELINE");
            stmt.setLong(i++, plId);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) 
            {
                PickListLineOrigin plo =  new PickListLineOrigin(rs.getLong(1));
                this.fromRSToPickListLineOrigin(rs, plo);
                // Columns 1 to 10 were mapped just above, so reading resumes at 11.
                int idx = 11;
				plo.setTimestamp(rs.getTimestamp(idx++));
				plo.setSystemUserID(rs.getLong(idx++));
				// pendingqty is to-pick less picked, cancelled and cancelled-PL, so 10-4-1-0 gives
				// 5; qtycompleted is picked less cancelled, cancelled-PL and issued.
				plo.setPendingQty(rs.getInt(idx++));
				plo.setQtyCompleted(rs.getInt(idx++));
				// The pick list line is loaded before item data is attached, because definition,
				// size, product and grade are hung on the reservation reached through that line.
				loadDetails(trans,plo);
				plo.getPickListLine().getStockReservationPerGrade().setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(idx++)));
				SizeDefinition sd = new SizeDefinition(rs.getLong(idx++));
				sd.setCode(rs.getString(idx++));
				Product prod = new Product(rs.getLong(idx++));
				prod.setCode(rs.getString(idx++));
				sd.setAllDescriptions(new ArrayList());
				sd.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
				prod.setAllDescriptions(new ArrayList());
				prod.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
				plo.getPickListLine().getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(sd);
				plo.getPickListLine().getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(prod);
				QualityGrade qg = new QualityGrade(rs.getLong(idx++));
				qg.setCode(rs.getString(idx++));
				plo.getPickListLine().getStockReservationPerGrade().setQualityGrade(qg);
				// The branch is chosen by the same type 90 and PACKINGNOTELINE test the query
				// used, so the layout from column 24 on matches the branch the row came from.
				if( plo.getBaseLineType() == 90 && plo.getBaseLineTable().equalsIgnoreCase("PACKINGNOTELINE") )
				{
					plo.setPackingNoteLine(new PackingNoteLine(plo.getBaseLineTableLink()));
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					pn.setDeliveryDate(rs.getDate(idx++));
					DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
					dp.setDistributionPointNumber(rs.getLong(idx++));
					dp.setDescription(rs.getString(idx++));
					dp.setDepartment(new Department(rs.getLong(idx++)));
					Customer c = new Customer(rs.getLong(idx++));
					c.setNumber(rs.getLong(idx++));
					c.setName(rs.getString(idx++));
					// Positions 37 to 42 are nulls in this branch. With no ranking, 8 columns are
					// skipped (35 to 42); otherwise priority and ranking are read and 6 skipped.
					// Either way idx lands on the status ID at 43.
					long custRankId = rs.getLong(idx++);
					if(rs.wasNull())
						idx+=8;
					else
					{
						c.setCustomerRanking(new CustomerRanking(custRankId));
						c.getCustomerRanking().setPriority(rs.getInt(idx++));
						c.getCustomerRanking().setRanking(rs.getString(idx++));
						idx+=6;
					}
					dp.getDepartment().setCustomer(c);
					pn.setDistributionPoint(dp);
					pn.setStatus(new Status(rs.getLong(idx++)));
					pn.getStatus().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(),rs.getString(idx++)));
					plo.getPackingNoteLine().setPackingNote(pn);
					
				}
				else
				{
					// Work order layout: 24 to 26 order fields, 27 to 29 distribution point, 30 a
					// null placeholder, 31 to 36 customer and ranking, 37 to 42 priority, 43 and
					// 44 status, 45 to 48 wearer, then status code, origin, driver sales, blocked
					// and subtype.
					plo.setWorkOrderLine(new WorkOrderLine(plo.getBaseLineTableLink()));
					WorkOrder wo = new WorkOrder(rs.getLong(idx++));
					wo.setWorkOrderNumber(rs.getLong(idx++));
					wo.setNeededDate(rs.getDate(idx++));
					long dpId = rs.getLong(idx++);
					// A null distribution point skips its number and description, so idx reaches
					// 30 either way; the following increment steps past the placeholder.
					if (rs.wasNull())
					{
						idx+=2;
					}
					else
					{
						wo.setDistributionPoint(new DistributionPoint(dpId));
						wo.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
						wo.getDistributionPoint().setDescription(rs.getString(idx++));
					}
					idx++;
					long custId = rs.getLong(idx++);
					// A missing customer skips number, name and the three ranking columns, and a
					// missing ranking skips its two, so idx is 37 in every case.
					if (rs.wasNull())
					{
						idx+=5;
					}
					else
					{
						wo.setCustomer(new Customer(custId));
						wo.getCustomer().setNumber(rs.getLong(idx++));
						wo.getCustomer().setName(rs.getString(idx++));
						long custRankId = rs.getLong(idx++);
						if(rs.wasNull())
							idx+=2;
						else
						{
							wo.getCustomer().setCustomerRanking(new CustomerRanking(custRankId));
							wo.getCustomer().getCustomerRanking().setPriority(rs.getInt(idx++));
							wo.getCustomer().getCustomerRanking().setRanking(rs.getString(idx++));
						}
					}
					wo.setOrderPriority(new OrderPriority(rs.getLong(idx++)));
					wo.getOrderPriority().setPriorityCode(rs.getString(idx++));
					wo.getOrderPriority().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(),rs.getString(idx++)));
					wo.getOrderPriority().setSequenceNumber(rs.getShort(idx++));
					wo.getOrderPriority().setPriorityColor(rs.getString(idx++));
					// Flags stored as text count as true only for Y; active ignores case, while
					// driver sales and blocked compare exactly.
					wo.getOrderPriority().setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
					wo.setStatus(new Status(rs.getLong(idx++)));
					wo.getStatus().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(),rs.getString(idx++)));
					long weId = rs.getLong(idx++);
					// No wearer employment skips wearer ID, number and name, landing on the status
					// code at 49.
					if (rs.wasNull())
					{
						idx+=3;
					}
					else
					{
						wo.setWearerEmployment(new WearerEmployment(weId));
						wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
						wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
						wo.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
					}
					wo.getStatus().setCode(rs.getString(idx++));
					
					wo.setOrigin(rs.getInt(idx++));
					
					wo.setDriverSales(rs.getString(idx++).equals("Y"));
					
					wo.setBlocked(rs.getString(idx++).equals("Y"));
					
					wo.setSubType(rs.getInt(idx++));
					
					plo.getWorkOrderLine().setWorkOrder(wo);
				}
				// After the row is mapped, the pick list line's own details and then its pick list
				// status are loaded, one set of calls per origin.
				pdPickListLine.loadDetails(trans, plo.getPickListLine());
				pdStatus.load(trans,plo.getPickListLine().getPickList().getStatus());
                al.add(plo);
            }
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	/**
	 * Applies an issue to one known origin. Picked grows only if the pick list's type is 1, issued
	 * always grows, and cancelled is then recomputed from the work order line. Last, the pick list
	 * status is refreshed, and the work order too for a non-negative work order ID.
	 */
	@Override
	public void updatePLIssuedQuantityFromPLBasedIssue(Transaction trans, long quantity, long pickListId, long pickListLineOriginId, long workorderId) throws ServerArchipelException 
	{
		Connection con  				= trans.getConnection();
		
		PreparedStatement stmt 			= null;
		try							
		{
			
			// The type test is a scalar subquery on the pick list, so for other types the update
			// matches no row and picked stays as it is.
			String sqlStatement = 	"UPDATE PICKLISTLINEORIGIN PO SET PO.QTYPICKED = PO.QTYPICKED + ? " +
					" WHERE PO.PICKLISTLINEORIGIN_ID = ? " +
					" and (select pl.picklisttype from picklist pl where pl.picklist_id = ?) = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, quantity );
			stmt.setLong( 2, pickListLineOriginId );
			stmt.setLong( 3, pickListId );
			stmt.setInt( 4, 1 );

			stmt.executeUpdate();
			stmt.close();
			
			
			sqlStatement = 	"UPDATE PICKLISTLINEORIGIN PO SET PO.qtyissued = PO.qtyissued + ? " +
							" WHERE PO.PICKLISTLINEORIGIN_ID = ? ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, quantity );
			stmt.setLong( 2, pickListLineOriginId );
			stmt.executeUpdate();
			stmt.close();
			
			//Finally, we must update qty_cancelled.
			stmt = con.prepareStatement("update picklistlineorigin plo1 "+
									   "   set plo1.qtycancelled = "+
									   "       (select decode(sign(wol.quantitycancelled - (pll.qtypicked - plo.qtypicked)), "+
									   "                      0, wol.quantitycancelled, "+
									   "                      -1, wol.quantitycancelled, "+
									   "                      1, (pll.qtypicked - plo.qtypicked)) "+
									   "          from picklistlineorigin plo, "+
									   "               picklistline       pll, "+
									   "               picklist           pl, "+
									   "               workorderline      wol "+
									   "         where plo.picklistline_id = pll.picklistline_id "+
									   "           and pll.picklist_id = pl.picklist_id "+
									   "           and plo.baselinetable_link_id = wol.workorderline_id "+
									   "           and plo.picklistlineorigin_id = ?) "+
									   " where plo1.picklistlineorigin_id = ? ");
			// Cancelled becomes the smaller of the work order line's cancelled quantity and line
			// picked minus origin picked, via SIGN and DECODE. Example: work order cancelled 4,
			// line picked 5, origin picked 3 gives sign(4-2) = 1, so 2 is stored. Both parameters
			// are the origin ID, once for the subquery and once for the target row.
			stmt.setLong(1,pickListLineOriginId);
			stmt.setLong(2,pickListLineOriginId);
			stmt.executeUpdate();
			
			
			// The status refresh follows all three updates so it sees the final counters.
			pdPickList.updatePickListStatusAfterIssue(trans,pickListId);
			
			if(workorderId >= 0)
				pdWorkOrder.updateWOPicked(trans, workorderId);
			
		}
		catch (Exception e)							
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}

	}


	/**
	 * Suggests how much of one origin may still be issued and the ceiling for it, or returns null
	 * when the origin ID is not found. Columns: 1 pick list type, 2 origin count on the line, 3
	 * total issued across those origins, 4 origin picked, 5 origin to-pick, 6 origin issued, 7
	 * line picked.
	 */
	@Override
	public PickListLineOrigin getDefaultIssueQty(Transaction trans, long pickListLineOriginID) throws ServerArchipelException 
	{
		Connection con  				= trans.getConnection();
		PreparedStatement stmt 			= null;
		ResultSet rs 					= null;
		PickListLineOrigin ret 			= null;
		try							
		{
			String sqlStatement =	"select pl.picklisttype, " +
					" (select count(1) " +
					" from picklistlineorigin " +
					" where picklistline_id = pll.picklistline_id) num_pllo_linked, " +
					" (select sum(qtyissued) " +
					" from picklistlineorigin " +
					" where picklistline_id = pll.picklistline_id) total_issued_pllo_linked, " +
					" pllo.qtypicked, " +
					" pllo.qtytopick, " +
					" pllo.qtyissued, " +
					" pll.qtypicked " +
					" from picklistline pll, picklistlineorigin pllo, picklist pl " +
					" where pllo.picklistline_id = pll.picklistline_id " +
					" and pl.picklist_id = pll.picklist_id " +
					" and pllo.picklistlineorigin_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, pickListLineOriginID);
			rs = stmt.executeQuery();
			if( rs.next() )
			{
				ret = new PickListLineOrigin(pickListLineOriginID);
				int qtyRet = -1;
				int maxAllowed = -1;
				//the pll have linked more than one plo
				if( rs.getInt(2) > 1 )
				{
					//pick list type 1: the pending quantity is not based on the qtypicked of the origin
					if( rs.getInt(1) == 1 )
					{
						// Example: to-pick 6 and issued 2 suggest 4, but line picked 10 with 8
						// already issued caps it at 2, so 2 is suggested.
						qtyRet = rs.getInt(5) - rs.getInt(6);
						maxAllowed = rs.getInt(7) - rs.getInt(3);
						qtyRet = qtyRet > maxAllowed ? maxAllowed : qtyRet;
					}
					else
					{
						// Here the origin's picked count is the basis when positive, else to-pick.
						// With picked 5 and issued 1, suggestion and ceiling are both 4; with
						// nothing picked the ceiling falls back to line picked minus total issued.
						qtyRet = (rs.getInt(4) > 0 ? rs.getInt(4) : rs.getInt(5)) - rs.getInt(6);
						maxAllowed = rs.getInt(4) > 0 ? rs.getInt(4)-rs.getInt(6) : rs.getInt(7) - rs.getInt(3);
						qtyRet = qtyRet > maxAllowed ? maxAllowed : qtyRet;
					}
						
				}
				else
				{
					// A sole origin owns the whole line, so both values are line picked minus its
					// issued count.
					qtyRet = rs.getInt(7) - rs.getInt(6);
					maxAllowed = rs.getInt(7) - rs.getInt(6);
				}
				ret.setPendingQty(qtyRet);
				ret.setMaxQtyAllowed(maxAllowed);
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
		return ret;
	}

	/**
	 * Totals the to-pick quantities of one pick list line's origins in three buckets: baseline
	 * type 10, type 6 and all others. Returns -1 in each bucket when the line ID is not found; a
	 * bucket with no origins comes back as 0, because getInt reads the NULL sum as 0.
	 */
	@Override
	public DTONumber2 getSumPLLOforOrigin(Transaction trans, long pickListLineID) throws ServerArchipelException 
	{
		Connection con  	= trans.getConnection();
		PreparedStatement stmt 	= null;
		ResultSet rs 	= null;
		DTONumber2 dto = new DTONumber2(-1,-1,-1,"");
		try							
		{
			String sqlStatement =	" select (select sum(pllo.qtytopick) "+
									"          from PICKLISTLINEORIGIN PLLO "+
									"         where pll.picklistline_id = pllo.picklistline_id "+
									"           and pllo.baselinetype = ?) QTY_SUM_MO, "+
									"       (select sum(pllo.qtytopick) "+
									"          from PICKLISTLINEORIGIN PLLO "+
									"         where pll.picklistline_id = pllo.picklistline_id "+
									"           and pllo.baselinetype = ?) QTY_SUM_SN, "+
									"       (select sum(pllo.qtytopick) "+
									"          from PICKLISTLINEORIGIN PLLO "+
									"         where pll.picklistline_id = pllo.picklistline_id "+
									"           and pllo.baselinetype not in (?, ?)) QTY_SUM_OTHERS "+
									"\n" ;
			sqlStatement+=			"  from picklistline pll "+
									" where pll.picklistline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Order matters: 10 feeds the first bucket, 6 the second, and both again to exclude
			// them from the third.
			stmt.setInt(idx++, 10);
			stmt.setInt(idx++, 6);
			stmt.setInt(idx++, 10);
			stmt.setInt(idx++, 6);
			stmt.setLong(idx++, pickListLineID);
			rs = stmt.executeQuery();
			
			if( rs.next() )
			{
				dto = new DTONumber2(rs.getInt(1),rs.getInt(2),rs.getInt(3),"");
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

		return dto;
	}

	/**
	 * Sums picked quantities of work-order-line origins on one pick list line into four totals:
	 * sales items with work order origin 10, all lines with origin 6, non-sales items with origin
	 * 10, and all lines whatever the origin. Each subquery sums over every origin linked to the
	 * same work order line, not just those on this pick list line.
	 */
	@Override
	public DTOConfirmPicking getPLLOSalesQuantities(Transaction trans, long pickListLineID) throws ServerArchipelException 
	{
		Connection con         = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        DTOConfirmPicking dto = null;
        try
        {
            // for queries all items are listed at once bbut decode of DTOConfirmPicking indicate differentyl the Stock number from other origins
            String sqlStatement =
                //Sales origin from manufacturing order work orders
                " select " +
                " ( select   sum( pllosum.qtypicked )" +
                " from workorderline wol" +
                " join picklistlineorigin pllosum on pllosum.baselinetable_link_id=wol.workorderline_id " +
                " join workorder wo on wo.workorder_id = wol.workorder_id" +
                " where wol.workorderline_id = pllo.baselinetable_link_id and wol.salesitem = ? and wo.origin = ? ) M_PLLO_SALES_MO," +
                " (select sum( pllosum.qtypicked ) " +
                " from workorderline wol" +
                " join picklistlineorigin pllosum on pllosum.baselinetable_link_id=wol.workorderline_id " +
                " join workorder wo on wo.workorder_id = wol.workorder_id" +
                " where wol.workorderline_id = pllo.baselinetable_link_id and wo.origin = ? ) M_PLLO_SALES_SN," +
                // NOT salesitem Manufactuting Order  origin
                " ( select sum( pllosum.qtypicked )" +
                " from workorderline wol" +
                " join workorder wo on wo.workorder_id = wol.workorder_id" +
                " join picklistlineorigin pllosum on pllosum.baselinetable_link_id=wol.workorderline_id" +
                " where wol.workorderline_id = pllo.baselinetable_link_id and wol.salesitem = ? and wo.origin = ? ) M_PLLO_NOSALES," +
                "  ( select sum( pllosum.qtypicked ) from workorderline wol join picklistlineorigin pllosum on pllosum.baselinetable_link_id=wol.workorderline_id " +
                "where wol.workorderline_id = pllo.baselinetable_link_id ) M_WO_QTY_ACTIVESTOCK "+
                " from PICKLISTLINEORIGIN pllo" +
                " where " +
                "   UPPER(pllo.baselinetable) = ? " +
                "  and pllo.picklistline_id = ? ";
            sqlStatement+=" and exists (select 1 from picklistlineorigin pllom where pllo.PICKLISTLINE_ID=pllom.PICKLISTLINE_ID) " ;
                                   
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Bind order: Y and 10 for the sales bucket, 6 for the second, N and 10 for the
            // non-sales bucket, then the table name and line ID for the outer query.
            stmt.setString(index++,"Y");
            stmt.setInt   (index++, 10);
            stmt.setInt   (index++, 6);
            stmt.setString(index++,"N");
            stmt.setInt   (index++, 10);
            stmt.setString(index++,"WORKORDERLINE");
            stmt.setLong  (index++,pickListLineID);
            rs = stmt.executeQuery();
            // Totals build up across all matching origin rows of the line, and NULL sums read as 0
            // through getLong.
            dto = new DTOConfirmPicking( -1 );
            while (rs.next())
            {
                dto.setQtySalesOriginMO( dto.getQtySalesOriginMO()  +  rs.getLong(1) );
                dto.setQtySalesOriginSN( dto.getQtySalesOriginSN()    + rs.getLong(2) );
                dto.setQtyNOSales( dto.getQtyNOSales() + rs.getLong(3) );
                dto.setQtyIssuedWOQty( dto.getQtyIssuedWOQty()+ rs.getLong(4) );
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
        return dto;
	}
}
