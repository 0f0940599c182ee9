/*
 * Persists rows of STOCKCOUNTSCHEDULEDIST, each linking a stock count schedule to a distribution
 * point with a COUNTSEQUENCE, and answers queries that join these rows with schedule days,
 * schedules, distribution points, departments and internet orders. The constructor hands insert,
 * update and delete SQL to PDPOSequence. The create, store and loadInfo methods bind those
 * statements, and the actionsBefore hooks replace a sequence of -1 before create or store binds
 * it. Most query methods open their own statement on the transaction's connection, pass errors to
 * ExceptionHandlerServer.handle, and return a fallback such as null, false, -1 or a partial list
 * if that returns. The two delivery date methods combine the query results with the ABSUtil
 * weekday helpers.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Each link is stored with its owning schedule ID as the parent key and a short COUNTSEQUENCE. A
 * sequence of -1 marks a value not yet chosen and is resolved in actionsBeforeCreate or
 * actionsBeforeStore.
 */
@Repository
public class PDStockCountScheduleDist extends PDPOSequence<StockCountScheduleDist> implements IPDStockCountScheduleDist {
    
    /**
     * Fills in full distribution point details for each row in getAllStockCountScheduleDist and
     * loadAll. It is dereferenced there and no assignment appears in this class, so it has to be
     * set before those methods run.
     */
    private IPDDistributionPoint pdDistribuionPoint;
    /**
     * Loads the department of each distribution point read in loadAll.
     */
    private IPDDepartment pdDepartment;
    /**
     * Loads every Day returned by the two counting-days queries.
     */
    private IPDDay pdDay;

	/**
	 * Selects all rows of one schedule ordered by COUNTSEQUENCE. It leaves out the schedule column
	 * because loadAll already has it as an argument, so loadAll reads columns 1 to 5.
	 */
	private final String LOAD_ALL;
	
    public PDStockCountScheduleDist() 
    {
	    	// The three statements go to the base class in insert, update, delete order. The
	    	// update sets the ID column as well as matching on it in the WHERE clause, so it has
	    	// seven placeholders, which store binds in that order.
	    	super("insert into STOCKCOUNTSCHEDULEDIST " +
	    			 "(stockcountscheduledist_id, stockcountschedule_id, distributionpoint_id, " +
	    			 "countsequence, systemuser_id, timestamp) " +
	                 "values (?, ?, ?, ?, ?, ?)",
	    			"update STOCKCOUNTSCHEDULEDIST set " + 
                    "stockcountscheduledist_id = ?, " +
                    "stockcountschedule_id = ?, " + 
                    "distributionpoint_id = ?, " + 
                	"countsequence = ?, " + 
                	"systemuser_id = ?,  " + 
                    "\ttimestamp = ?   " +  
                    "where stockcountscheduledist_id = ?",
	    			 "delete from STOCKCOUNTSCHEDULEDIST " +
	                 "where stockcountscheduledist_id = ?");
		// LOAD reads the ID, then the distribution point, then the schedule. loadInfo depends on
		// this order, reading column 2 as the distribution point and column 3 as the schedule.
		this.LOAD = "select StockCountScheduleDist_ID, DISTRIBUTIONPOINT_ID, STOCKCOUNTSCHEDULE_ID, COUNTSEQUENCE, SYSTEMUSER_ID, TIMESTAMP "+
			  		 " from StockCountScheduleDist where StockCountScheduleDist_ID = ?";
		this.LOAD_ALL = "select stockcountscheduledist_id, distributionpoint_id, countsequence, systemuser_id, timestamp "+
		     " from StockCountScheduleDist where stockcountschedule_id = ? order by countsequence";	
		  		 

		// The lock query depends on the database type and is built once per instance.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo(); 

    };
    /**
     * Binds the update: parameters 1 to 6 are the new column values and 7 is the WHERE key, both
     * taken from the object's ID. The timestamp is always the current time rather than the
     * object's value. An update that touches no rows is raised as an SQLException with the
     * NO_DATA_FOUND code, so a missing row is reported rather than passed over.
     */
    protected void store(java.sql.PreparedStatement stmt, long parentID, StockCountScheduleDist obj, long sysUserID)
                 throws java.sql.SQLException
    {
        StockCountScheduleDist sc = obj;               
        stmt.setLong  (1, sc.getID());
        stmt.setLong  (2, parentID);
        stmt.setLong  (3, sc.getDistributionPoint().getID());  
        stmt.setShort (4, sc.getSequenceNumber());        
        stmt.setLong  (5, sysUserID);
        stmt.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong   (7, obj.getID());

        int rows = stmt.executeUpdate();
        if (rows == 0) throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);          
    };
    /**
     * Takes the new key from getTableNextID and writes it into the object before executing. Any
     * failure while fetching the key becomes an SQLException with the resource text
     * msgFail_to_get_nextID. The bind order follows the insert column list: ID, parent schedule,
     * distribution point, sequence, user, current time.
     */
    protected long create(PreparedStatement stmt, long parentID, StockCountScheduleDist obj, long sysUserID) 
                                                                            throws SQLException
    {
    	StockCountScheduleDist sc = obj;
           
        long id = 0;
        try {
            id = getTableNextID(stmt.getConnection(), "StockCountScheduleDist");
        } catch(Exception ex) {
        	throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setLong(2, parentID);
        stmt.setLong(3, sc.getDistributionPoint().getID());  
        stmt.setShort(4, sc.getSequenceNumber());        
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.execute();
        
        return id;
    };
    
    /**
     * Fills an object that already has its ID, bound as the only parameter as LOAD expects. The
     * schedule and distribution point are set as ID-only objects, with no further loading. A
     * missing row raises SQLException with NO_DATA_FOUND. Only the result set is closed here, so
     * the statement stays with the caller.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, StockCountScheduleDist obj) throws Exception 
    { 
        ResultSet rs = null;
        try {
        	StockCountScheduleDist sc = obj;
            stmt.setLong(1, sc.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            sc.setStockCountSchedule(new StockCountSchedule(rs.getLong(3)));
            sc.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
            sc.setSequenceNumber(rs.getShort(4));
            sc.setSystemUserID(rs.getLong(5));
            sc.setTimestamp(rs.getTimestamp(6));
            
        } finally {     
        	DbUtils.close(rs);
        }      
   };  
   public java.util.ArrayList<StockCountScheduleDist> getCollection(Transaction trans, 
                                              SelectionCriteria sc) throws ServerArchipelException {
       throw new UnsupportedOperationException("Method PDStockCountScheduleDist.getCollection not implemented yet");
   };
   /**
    * Returns the rows of one schedule ordered by COUNTSEQUENCE, each with its distribution point
    * fully loaded through pdDistribuionPoint, which costs one extra lookup per row. The initial
    * capacity comes from the fetch size, which is only a sizing hint, and the list grows as
    * needed. If handle returns after an error, the result is null when the failure came before the
    * list was created, otherwise the rows gathered so far.
    */
   public java.util.ArrayList<StockCountScheduleDist> getAllStockCountScheduleDist(Transaction trans, 
                                                                             long stockCountSchedule_id) throws ServerArchipelException 
   {
       Connection con = trans.getConnection(); 
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList<StockCountScheduleDist> al = null;
       try {
           String sqlStatement = "SELECT StockCountScheduleDist_ID, " +
                                  "STOCKCOUNTSCHEDULE_ID, " +
                                  "DISTRIBUTIONPOINT_ID, " +
                                  "COUNTSEQUENCE, " +
                                  "SYSTEMUSER_ID, " +
                                  "TIMESTAMP "+
                                 " FROM StockCountScheduleDist " + 
                                 " WHERE STOCKCOUNTSCHEDULE_ID = ? ORDER BY COUNTSEQUENCE ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, stockCountSchedule_id);
           rs = stmt.executeQuery();
           al = new ArrayList<StockCountScheduleDist>(rs.getFetchSize());
           while (rs.next()) {
              long id = rs.getLong(1);
              StockCountScheduleDist scs = new StockCountScheduleDist(id);
              scs.setStockCountSchedule(new StockCountSchedule(rs.getLong(2)));
              DistributionPoint dep = new DistributionPoint(rs.getLong(3));
              
              pdDistribuionPoint.loadInfo(trans, dep);
              scs.setDistributionPoint(dep);
              
              scs.setSequenceNumber(rs.getShort(4));
              scs.setSystemUserID(rs.getLong(5));
              scs.setTimestamp(rs.getTimestamp(6));
              al.add(scs);
           }
       } catch(Exception e) {
           ExceptionHandlerServer.handle(e);         
       } finally {
           DbUtils.close(rs,stmt);
     }
     return al;    
   };
   
    /**
     * Returns the owning schedule's ID, which is the column that create and store fill from their
     * parentID argument. An argument of another type fails with ClassCastException.
     */
    protected long getParentID(PersistentObject po) {
        StockCountScheduleDist scsd = (StockCountScheduleDist) po;
        return scsd.getStockCountSchedule().getID();
    }

   /**
    * Returns the highest COUNTSEQUENCE in the object's schedule; for sequences 1, 2 and 5 it
    * returns 5. With no rows MAX yields SQL NULL, which getInt reads as 0, so an empty schedule
    * also gives 0. All exceptions are swallowed, so a failure returns 0 unless the value had
    * already been read.
    */
   public int getMaxSequenceNumber(Transaction trans, PersistentObject po) 
                                            throws ServerArchipelException 
   {
       StockCountScheduleDist scsd = (StockCountScheduleDist) po;                                         	   
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       int seqNo = 0;
       try {
           String sqlStatement = "select max(COUNTSEQUENCE) from StockCountScheduleDist where STOCKCOUNTSCHEDULE_ID = " + scsd.getStockCountSchedule().getID();
           stmt = con.prepareStatement(sqlStatement);
           rs = stmt.executeQuery();
           if (!rs.next())
               throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
           seqNo = rs.getInt(1);
           
           // Closing and nulling on the success path means the finally call receives null for
           // anything already closed. Errors from that call are discarded.
           rs.close();rs = null;
           stmt.close();stmt = null;
       }
       catch(Exception ex) {
    	   // errors are ignored; the sequence number read so far is returned
       }
       finally {
           try {
        	   DbUtils.close(rs,stmt);
           } catch(Exception e) {}
       }
       return seqNo;
   }
   /**
    * Builds the save-failure text from the resource string, the object's string form and a fixed
    * suffix.
    */
   protected String getErrorMessage(PersistentObject po) 
   {
       StockCountScheduleDist scsd = (StockCountScheduleDist) po;
       return getResourceBundle().getString("Stock_count_schedule") + scsd + " cannot be saved. ";
   }
   
	/**
	 * Loads all StockCountScheduleDist objects for a given StockCountSchedule id.
	 *
	 * @param trans a <code>Transaction</code> object
	 * @param parentID a <code>long</code>
	 * @return an <code>ArrayList</code> object containing StockCountScheduleDist objects
	 * @exception ServerArchipelException if an error occurs
	 */
	public ArrayList<StockCountScheduleDist> loadAll(Transaction trans, long parentID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try {
			stmtLoadAll = con.prepareStatement(LOAD_ALL);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();

			ArrayList<StockCountScheduleDist> objectList = new ArrayList<StockCountScheduleDist>();
				while (rs.next()) {
					StockCountScheduleDist scsd = new StockCountScheduleDist (rs.getLong(1));
					scsd.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
					scsd.setSequenceNumber(rs.getShort (3));
					scsd.setSystemUserID(rs.getLong(4));
					scsd.setTimestamp(rs.getTimestamp(5));
					// The schedule is set from parentID because LOAD_ALL does not select it.
					scsd.setStockCountSchedule(new StockCountSchedule(parentID));
					
					// The department is taken from the distribution point that was just loaded, so
					// the two loads must stay in this order. Each row costs two further lookups.
					pdDistribuionPoint.loadInfo(trans, scsd.getDistributionPoint());
					pdDepartment.loadInfo(trans, scsd.getDistributionPoint().getDepartment());

					objectList.add(scsd);
				}
				return objectList;
		} catch(SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
		} finally {
            // Errors raised while closing are passed to handle as well.
            try {	
            	DbUtils.close(rs);
        		if (stmtLoadAll != null) stmtLoadAll.close();            
            } catch(SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);		
            }
		}
	}

    /**
     * Reads the row's user and timestamp while locking it. Oracle uses FOR UPDATE, and any other
     * server gets the SQL Server hints holdlock and rowlock, which keep the row lock until the
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select systemuser_id, timestamp from STOCKCOUNTSCHEDULEDIST where stockcountscheduledist_id = ? for update";
        }
        else {//mssql
            return "select systemuser_id, timestamp from STOCKCOUNTSCHEDULEDIST with (holdlock,rowlock) where stockcountscheduledist_id = ?";
        }
    }
    
    /**
     * The base hook runs first. A sequence of -1 means none was chosen, so it is replaced before
     * the insert.
     */
    protected void actionsBeforeCreate(Transaction trans, StockCountScheduleDist po) throws ServerArchipelException {
		super.actionsBeforeCreate(trans, po);
		StockCountScheduleDist sc = po;
		
		if (sc.getSequenceNumber() == -1) updateSequenceNumber(trans, po);	
    }

    /**
     * Computes the next number as MAX+1 over all rows of the same distribution point, across every
     * schedule rather than only the parent one. COALESCE gives the first row for a point the value
     * 1, since no rows yields 0+1; existing values 1 and 3 give 4. If the query fails and handle
     * returns, the sequence stays -1 and create binds -1.
     */
    private void updateSequenceNumber(Transaction trans, PersistentObject po) throws ServerArchipelException {

        StockCountScheduleDist sc = (StockCountScheduleDist) po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        short sequenceNumber = -1;

        try {
            String sqlStatement = "select coalesce(max(COUNTSEQUENCE), 0)+1 from StockCountScheduleDist where DISTRIBUTIONPOINT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sc.getDistributionPoint().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                sequenceNumber = rs.getShort(1);
                sc.setSequenceNumber(sequenceNumber);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * For an update, -1 means keep the stored value. It is read back so that store does not
     * overwrite COUNTSEQUENCE with -1.
     */
    protected void actionsBeforeStore(Transaction trans, StockCountScheduleDist po) throws ServerArchipelException {
        super.actionsBeforeStore(trans, po);
        StockCountScheduleDist sc = po;
        if(sc.getSequenceNumber() == -1) updateCountSequenceNumber(trans, po);
    }
    
    /**
     * Reads the current COUNTSEQUENCE by the object's own ID. If no row exists or the query fails,
     * the value stays -1; for a missing row, store then raises NO_DATA_FOUND anyway.
     */
    private void updateCountSequenceNumber(Transaction trans, PersistentObject po) throws ServerArchipelException {
        StockCountScheduleDist sc = (StockCountScheduleDist) po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        short sequenceNumber = -1;

        try {
            String sqlStatement = "select COUNTSEQUENCE from StockCountScheduleDist where StockCountScheduleDist_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sc.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                sequenceNumber = rs.getShort(1);
                sc.setSequenceNumber(sequenceNumber);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns each distribution point that appears in any schedule row and belongs to a department
     * of the given customer, with its department number and description filled in. A non-null
     * findText narrows the result to departments whose description contains that text, ignoring
     * case.
     */
    public ArrayList<DistributionPoint> getAllConsumptionPointsForStockCountSchedule(Transaction trans, long stockCountSchedID, long custID, String findText) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // DISTINCT applies to the whole selected row, not only to the parenthesised column, so
            // a point listed in several schedules appears once.
            String sqlStatement = "select distinct(dp.distributionpoint_id), dp.distributionpointnumber, dp.description, d.department_id, d.departmentnumber, d.description " +
                    	"from stockcountscheduledist s, distributionpoint dp, department d " +
                    	"where " +
                    	" s.distributionpoint_id = dp.distributionpoint_id " +
                    	"and dp.department_id = d.department_id " +
                    	"and d.customer_id = ? " +
                    	(findText != null ? " and UPPER(d.description) like UPPER(?)" : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID); 
            // The second placeholder exists only when findText is non-null, so the bind must use
            // the same test. Wrapping the text in % gives a substring match, for example "ward"
            // matches "Ward 3", and any % or _ inside findText keeps its LIKE meaning.
            if (findText != null) stmt.setString(2, "%" + findText + "%");
                            
            rs = stmt.executeQuery();

            ArrayList<DistributionPoint> objectList = new ArrayList<DistributionPoint>();
            int idx = 1;
                while (rs.next())
                {
                    // idx restarts at 1 for every row so the six columns are read in SELECT order.
                    idx = 1;
                    DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
                    dp.setDistributionPointNumber(rs.getLong(idx++));
                    dp.setDescription(rs.getString(idx++));
                    dp.setDepartment(new Department(rs.getLong(idx++)));
                    dp.getDepartment().setNumber(rs.getLong(idx++));
                    dp.getDepartment().setDescription(rs.getString(idx++));
                    objectList.add(dp);
                }
                return objectList;
        } catch (java.sql.SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Finds the schedule day for this customer and day whose schedule includes the distribution
     * point. Only the first matching row is used, and the query gives no fixed order. The result
     * is the delivery day ID as a Long followed by a Boolean that is true when PACKONCOUNTDAY is
     * "Y". It is null when no row matches or after a handled error.
     */
    public ArrayList<Object> getDeliveryDay(Transaction trans, long custID, long dayID, long distribPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
            	"select scsd.deliveryday_id , scs.packoncountday from stockcountscheduleday scsd, stockcountschedule scs where " +
            	"scsd.stockcountschedule_id = scs.stockcountschedule_id and " + 
            	"scs.customer_id = ? and " +
            	"scsd.day_id = ? and " +
            	"exists " +
            	"(select scsdept.stockcountscheduledist_id from stockcountscheduledist scsdept where " +  
            	"scsdept.stockcountschedule_id = scs.stockcountschedule_id and scsdept.distributionpoint_id = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID); 
            stmt.setLong(2, dayID);
            stmt.setLong(3, distribPointID);
            rs = stmt.executeQuery();
                        
            ArrayList<Object> result = new ArrayList<Object>();            
           
            if (!rs.next())
            	return null;                	
            result.add(Long.valueOf(rs.getLong(1)));
            // Any value other than "Y", including NULL, gives false.
            result.add(Boolean.valueOf("Y".equals(rs.getString(2))));
            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Uses the same join as getDeliveryDay and returns true only when the first row's
     * PACKONCOUNTDAY equals "Y". No row, another value, or a handled error gives false.
     */
    public boolean isPackOnCountDay(Transaction trans, long custID, long dayID, long distribuionPointID) 
    throws ServerArchipelException 
    {
    		Connection con = trans.getConnection();
    		PreparedStatement stmt = null;
    		ResultSet rs = null;
    		try {
    			String sqlStatement = 
    				"select scs.PACKONCOUNTDAY from stockcountscheduleday scsd, stockcountschedule scs where " +
    				"scsd.stockcountschedule_id = scs.stockcountschedule_id and " + 
    				"scs.customer_id = ? and " +
    				"scsd.day_id = ? and " +
    				"exists " +
    				"(select scsdept.stockcountscheduledist_id from stockcountscheduledist scsdept where " +  
    				"scsdept.stockcountschedule_id = scs.stockcountschedule_id and scsdept.distributionpoint_id = ?) ";

    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, custID); 
    			stmt.setLong(2, dayID);
    			stmt.setLong(3, distribuionPointID);
    			rs = stmt.executeQuery();

    			if (!rs.next())
    				return false;
                
    			String result = rs.getString(1);
    			if(!result.equals("Y"))
    				return false;
    			else
    				return true;
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    			return false;
    		} finally {
    			DbUtils.close(rs, stmt);
    		}
    }
    

	/**
	 * Uses the same join again and returns the first row's DELIVERYDAYDETERMINATION. The value -1
	 * is returned both when no row matches and after a handled error.
	 */
	public int getDeliveryDayDetermination(Transaction trans, long custID, long dayID, long distribuionPointID) 
	throws ServerArchipelException 
	{
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				String sqlStatement = 
					"select scs.deliverydaydetermination from stockcountscheduleday scsd, stockcountschedule scs where " +
					"scsd.stockcountschedule_id = scs.stockcountschedule_id and " + 
					"scs.customer_id = ? and " +
					"scsd.day_id = ? and " +
					"exists " +
					"(select scsdept.stockcountscheduledist_id from stockcountscheduledist scsdept where " +  
					"scsdept.stockcountschedule_id = scs.stockcountschedule_id and scsdept.distributionpoint_id = ?) ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID); 
				stmt.setLong(2, dayID);
				stmt.setLong(3, distribuionPointID);
				rs = stmt.executeQuery();

				if (!rs.next())
					return -1;
            
				// A NULL column reads as 0 through getInt.
				return rs.getInt(1);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
				return -1;
			} finally {
				DbUtils.close(rs, stmt);
			}
	}

    /**
     * Returns the distinct day IDs of every schedule that includes the distribution point, each
     * loaded through pdDay at one extra lookup per day. The list is empty when the point is in no
     * schedule, and null is returned after a handled error.
     */
    public ArrayList<Day> getCountingDaysForDistribuionPoint(Transaction trans, long distribPointID)  throws ServerArchipelException
    {
    		Connection con = trans.getConnection();
    		PreparedStatement stmt = null;
    		ResultSet rs = null;
    		try {
    			String sqlStatement = 
    				"select distinct DAY_ID " +
    				"from STOCKCOUNTSCHEDULEDIST, STOCKCOUNTSCHEDULEDAY " +
    				"where STOCKCOUNTSCHEDULEDIST.DISTRIBUTIONPOINT_ID = ? " +
    				"and STOCKCOUNTSCHEDULEDIST.STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID";
    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, distribPointID); 
    			rs = stmt.executeQuery();

    			ArrayList<Day> result = new ArrayList<Day>(rs.getFetchSize());            
    			while(rs.next())
    			{
    				Day day = new Day(rs.getLong(1));
    				pdDay.loadInfo(trans, day);
    				result.add(day);
    			}
    			return result;
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    			return null;
    		} finally {
    			DbUtils.close(rs, stmt);
    		}
    }

    /**
     * Works like the per-point query but covers all points of the department; DISTINCT merges days
     * shared by several points.
     */
    public ArrayList<Day> getCountingDaysForDepartment(Transaction trans, long departmentID)  throws ServerArchipelException
    {
    		Connection con = trans.getConnection();
    		PreparedStatement stmt = null;
    		ResultSet rs = null;
    		try {
    			String sqlStatement = 
    				"select distinct DAY_ID " +
    				"from STOCKCOUNTSCHEDULEDIST, STOCKCOUNTSCHEDULEDAY , distributionpoint dp " +
    				" where STOCKCOUNTSCHEDULEDIST.DISTRIBUTIONPOINT_ID = dp.distributionpoint_id " +
    				" and dp.department_id = ? " + 
    				" and STOCKCOUNTSCHEDULEDIST.STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID ";
    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, departmentID); 
    			rs = stmt.executeQuery();

    			ArrayList<Day> result = new ArrayList<Day>(rs.getFetchSize());            
    			while(rs.next())
    			{
    				Day day = new Day(rs.getLong(1));
    				pdDay.loadInfo(trans, day);
    				result.add(day);
    			}
    			return result;
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    			return null;
    		} finally {
    			DbUtils.close(rs, stmt);
    		}
    }
    	
    /**
     * Returns true when at least one schedule row names the distribution point. COUNT(*) always
     * returns exactly one row, so the result of next() needs no check. A handled error gives
     * false.
     */
    public boolean isDistribuionPointCounted(Transaction trans, long distribPointID) 
    throws ServerArchipelException 
    {
    		Connection con = trans.getConnection();
    		PreparedStatement stmt = null;
    		ResultSet rs = null;
    		try {
    			String sqlStatement = 
    				"select count(*) from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ? ";
    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, distribPointID); 
    			rs = stmt.executeQuery();
                rs.next();
            
    			return !(rs.getLong(1) == 0);
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    			return false;
    		} finally {
    			DbUtils.close(rs, stmt);
    		}
    }

    /**
     * Returns a raw list whose first element tells whether the point has a schedule with
     * PACKONCOUNTDAY "Y" on day_id. Only when that is true does a second element follow, telling
     * whether any internet order for that point on productionDate has STATUS 3. The list is
     * therefore [false] or [true, x]. After a handled error it holds whatever had been added
     * before the failure.
     */
    public ArrayList isDepartmentPackedOnDay_IsStockCountFound(Transaction trans, long distribPoint_id, long day_id, java.sql.Date productionDate) 
    throws ServerArchipelException 
    {
    		Connection con = trans.getConnection();
    		PreparedStatement stmt = null;
    		ResultSet rs = null;
    		ArrayList resultTwoElem = new ArrayList();
    		try {
    			String sqlStatement = 
    				"select PACKONCOUNTDAY "+
    				"from STOCKCOUNTSCHEDULE ss, STOCKCOUNTSCHEDULEDIST ssdt , STOCKCOUNTSCHEDULEDAY ssda "+
    				"where ssdt.DISTRIBUTIONPOINT_ID =  ? "+
    				" and ss.STOCKCOUNTSCHEDULE_ID = ssdt.STOCKCOUNTSCHEDULE_ID "+
    				"and ss.STOCKCOUNTSCHEDULE_ID = ssda.STOCKCOUNTSCHEDULE_ID "+
    				"and ssda.DAY_ID = ? "+
    				"and PACKONCOUNTDAY = ?";

    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, distribPoint_id); 
    			stmt.setLong(2, day_id);
    			stmt.setString(3, "Y");

    			rs = stmt.executeQuery();
                
    			if(rs.next()){
    				resultTwoElem.add(Boolean.valueOf(true));
                                
    				// The first result set and statement are closed before their variables are
    				// reused, otherwise they would stay open, since the finally block closes only
    				// the second pair.
    				DbUtils.close(rs, stmt);                
                                
    				sqlStatement = 
    					"select COUNT(1) "+
    					"from INTERNETORDER, DISTRIBUTIONPOINT "+
    					"where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "+
    					"and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = ? "+
    					"and INTERNETORDER.ORDERDATE = ? "+
    					"and INTERNETORDER.STATUS = 3";

    				stmt = con.prepareStatement(sqlStatement);
    				stmt.setLong(1,distribPoint_id);
    				stmt.setDate(2,productionDate);
    				rs = stmt.executeQuery();
    				// COUNT always returns one row, so the else branch decides the value: a count
    				// of 2 gives true and 0 gives false.
    				if(!rs.next()){
    					resultTwoElem.add(Boolean.valueOf(false));
    				}
    				else {
    					resultTwoElem.add(Boolean.valueOf(rs.getLong(1) > 0));
    				}
    			}
    			else {
    				resultTwoElem.add(Boolean.valueOf(false));
    			}
    		} 
    		catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    			return resultTwoElem;
    		} finally 
    		{
    			DbUtils.close(rs, stmt);
    		}
    		return resultTwoElem;

    }
    
	/**
	 * Checks in STOCKCOUNTSCHEDULE whether the given distribution point 
	 * is packed on the given count day.
	 * @param trans a <code>Transaction</code> value
	 * @param distribpoint_id a <code>long</code> value
	 * @param day_id a <code>long</code> value
	 * @return a <code>boolean</code> value
	 * @exception ServerArchipelException if an error occurs
	 */
    public boolean isDistribuionPointPackedOnDay(Transaction trans, long distribpoint_id, long day_id) 
                                    throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          String sqlStatement = 
          "select PACKONCOUNTDAY "+
          "from STOCKCOUNTSCHEDULE ss, STOCKCOUNTSCHEDULEDIST ssdt , STOCKCOUNTSCHEDULEDAY ssda "+
          "where ssdt.DISTRIBUTIONPOINT_ID =  ? "+
          " and ss.STOCKCOUNTSCHEDULE_ID = ssdt.STOCKCOUNTSCHEDULE_ID "+
          "and ss.STOCKCOUNTSCHEDULE_ID = ssda.STOCKCOUNTSCHEDULE_ID "+
          "and ssda.DAY_ID = ? "+
          "and PACKONCOUNTDAY = ?";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, distribpoint_id); 
          stmt.setLong(2, day_id);
          stmt.setString(3, "Y");
          rs = stmt.executeQuery();

          // Any matching row is enough, because the query already restricts PACKONCOUNTDAY to "Y".
          return rs.next();
      } catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
          return false;
      } finally {
          DbUtils.close(rs, stmt);
      }
      
    }
    
	/**
	 * Checks in STOCKCOUNTSCHEDULE whether the given department
	 * is packed on the given count day. 
	 * Returns true if one distributionpoint in the department has
	 * packedOnCountDay in its stock count day schedule
	 * @param trans a <code>Transaction</code> value
	 * @param department_id a <code>long</code> value
	 * @param day_id a <code>long</code> value
	 * @return a <code>boolean</code> value
	 * @exception ServerArchipelException if an error occurs
	 */
    public boolean isDepartmentPackedOnDay(Transaction trans, long department_id, long day_id) 
                                    throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          String sqlStatement = 
              "select PACKONCOUNTDAY  from STOCKCOUNTSCHEDULE ss, STOCKCOUNTSCHEDULEDIST ssdt , STOCKCOUNTSCHEDULEDAY ssda , distributionpoint dp "+
              "where dp.department_id =  ? "+ " and   ss.STOCKCOUNTSCHEDULE_ID = ssdt.STOCKCOUNTSCHEDULE_ID and  "+
              " ss.STOCKCOUNTSCHEDULE_ID = ssda.STOCKCOUNTSCHEDULE_ID and ssdt.DISTRIBUTIONPOINT_ID = dp.distributionpoint_id "+
              "and ssda.DAY_ID = ? "+
              "and PACKONCOUNTDAY = ? ";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, department_id); 
          stmt.setLong(2, day_id);
          stmt.setString(3, "Y");
          rs = stmt.executeQuery();

          if(rs.next()){
              return true;
          }
          else
              return false;
      } catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
          return false;
      } finally {
          DbUtils.close(rs, stmt);
      }
      
    }

    /**
     * Returns ID-only DistributionPoint objects for the schedule, limited to points whose ACTIVE
     * column is 'Y'. The list is never null; after a handled error it holds the rows read before
     * the failure.
     */
    public ArrayList<DistributionPoint> getConsumptionPointsForSpecificStockCountSchedule(Transaction trans, long stockCountSchedID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<DistributionPoint> consumptionPoints = new ArrayList<DistributionPoint>();
        
        try {

            String sql = 
				"select scd.distributionpoint_id\r\n" + 
				"  from stockcountscheduledist scd, distributionpoint cp\r\n" + 
				" where cp.distributionpoint_id = scd.distributionpoint_id\r\n" + 
				"   and scd.stockcountschedule_id = ?\r\n" +
				"   and cp.active = 'Y'";  

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stockCountSchedID);

            rs = stmt.executeQuery();
            
            while(rs.next()){
            	consumptionPoints.add(new DistributionPoint(rs.getLong(1)));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return consumptionPoints;        
    }

	/**
	 * Determines the delivery date from the stock count schedule of the count day:
	 * without a scheduled delivery day the count date is used, otherwise the next
	 * delivery day after the count date. If the delivery day falls on the count day
	 * and the point is not packed on the count day, a week is added.
	 */
	public Date getDeliveryDateVarManualDetermination(Transaction trans, DistributionPoint dp, Date countDate) throws ServerArchipelException {
		// The lookup is keyed on the count date's weekday in ABS numbering. A null result means no
		// matching schedule day, which becomes deliveryDay -1 and not packed.
		ArrayList deliveryDayResults = getDeliveryDay(trans, dp.getDepartment().getCustomer().getID(), ABSUtil.getABSDayOfWeek(countDate), dp.getID());
		long deliveryDay = (deliveryDayResults == null ? -1 : ((Long)deliveryDayResults.get(0)));
		boolean packoncountday = (deliveryDayResults == null ? false : ((Boolean)deliveryDayResults.get(1)));

		// Converted to Java weekday numbering for getNextDayAfterDate. When deliveryDay is -1 the
		// value is computed but not used.
		int deliveryDayABS = ABSUtil.fromABSToJavaDayOfWeek((int) deliveryDay);
		Date deliveryDateVar;
		if(deliveryDay != -1)
		{
			deliveryDateVar = ABSUtil.getNextDayAfterDate(countDate, deliveryDayABS);
		}
		else
		{
			deliveryDateVar = countDate;
		}
		// Both sides of this comparison use ABS numbering. Example: if the delivery day has the
		// same ABS number as the count date's weekday and PACKONCOUNTDAY is not "Y", the date from
		// getNextDayAfterDate moves one week later.
		if(!packoncountday && deliveryDay == ABSUtil.getABSDayOfWeek(countDate))
		{
			deliveryDateVar = ABSUtil.getDatePlusDays(deliveryDateVar, 7);
		}
		return deliveryDateVar;
	}
  

	/**
	 *  
	 * @param trans
	 * @param customerID
	 * @param iorder - internet order
	 * @param typeOfMerchandise - determine the type of delivery for the given customer
	 * @return the order date if packed on the count day, otherwise the next delivery date
	 * @throws ServerArchipelException
	 */
	public Date getDeliveryVarAutomaticalDetermination(Transaction trans, long customerID, InternetOrder iorder, int typeOfMerchandise) throws ServerArchipelException {
		Date deliveryDateVar;
		// The weekday of the order date selects the schedule day. When the point is packed on that
		// day, the order date itself becomes the delivery date.
		if (isPackOnCountDay(trans, customerID, ABSUtil.getABSDayOfWeek(iorder.getDate()), iorder.getDistributionPoint().getID())) {
			deliveryDateVar = iorder.getDate();
		} else {
			// A typeOfMerchandise of 3 is passed on as 1, and any other value goes to
			// getNextDeliveryDate unchanged. Both branches pass the same date, customer,
			// department and false flag.
			if(typeOfMerchandise == 3)
			{
				deliveryDateVar = new DeliverySchemeProcedures().getNextDeliveryDate(trans, iorder.getDate(), iorder.getDistributionPoint().getDepartment().getCustomer().getID(),
				iorder.getDistributionPoint().getDepartment().getID(), 1, false);
			}
			else
			{
			deliveryDateVar = new DeliverySchemeProcedures().getNextDeliveryDate(trans, iorder.getDate(), iorder.getDistributionPoint().getDepartment().getCustomer().getID(),
					iorder.getDistributionPoint().getDepartment().getID(), typeOfMerchandise, false);
			}
		}
		return deliveryDateVar;
	}   
}
