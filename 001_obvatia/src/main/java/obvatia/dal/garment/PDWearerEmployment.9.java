package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
	private IPDDistributionPoint pdDistributionPoint;
	private IPDWearerFunction pdWearerFunction;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDLocker pdLocker;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDDepartment pdDepartment;
	private IPDCostCenter pdCostCenter;
	private IPDWearer pdWearer;

    
	@Override
	public void connectNotConnectedWearers(Transaction trans, long customerID, long garmentDispenserID) 
		throws ServerArchipelException
	{
		// make the connection between existing wearer employments and the garment dispenser
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		GarmentDispenser gd = new GarmentDispenser(garmentDispenserID);
		pdGarmentDispenser.loadInfo(trans, gd);
		
		// get all wearers that are not yet connected
		Date currentDate = new Date(System.currentTimeMillis());
		try {
			String sqlStatement = 
				"select w.wearer_id,we.weareremployment_id,w.wearernumber," +
				"w.fullname,w.dateactive,w.dateinactive,de.departmentnumber,w.sex," +
				"we.wearerfunction_id,w.dummyforpool, we.cardnumber,we.dispensecredit, " +
				"wf.exportgdcode,wf.code,w.customeremployeenumber " +
				"from " +
				"wearer w       " +
				",weareremployment we               " +
				"left outer join wearerfunction wf " +
				"on we.wearerfunction_id = wf.wearerfunction_id        " +
				", distributionpoint di, department de " +
				"where " +
				"w.customer_id = ? and " +
				"w.wearer_id = we.wearer_id and " +
				"not( w.dateinactive < ? or w.dateactive > ? ) and " +
				"we.distributionpoint_id = di.distributionpoint_id and " +
				"di.department_id = de.department_id and " +
				"nvl(we.garmentdispenser_id, 0) = 0 and " +
				"nvl(we.locker_id, 0) = 0 and " +
				"not exists (select a.weareremployment_id from weareremployment a " +
				"where a.wearer_id = w.wearer_id and a.garmentdispenser_id is not null) " +
				"order by w.wearer_id";
			// Both date parameters are today's date, so the filter keeps wearers whose active
			// range includes today; a null dateactive or dateinactive makes that comparison
			// unknown, and then not(...) drops the row as well.
			stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, customerID);
	        stmt.setDate(2, currentDate);
	        stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			// The query is ordered by wearer_id and a wearer can have several employments, so only
			// the first row of each wearer is kept. Starting at 0 assumes no wearer has id 0.
			long prevID = 0;
			String sqlWhere = "";
			ArrayList employments = new ArrayList();
			while(rs.next()) {
				long id = rs.getLong(1);
				if(id != prevID) {
					prevID = id;
					// Builds a comma-separated list of employment ids for the IN clause of the
					// update below, for example "12,17,40".
					if(!sqlWhere.equals("")) {
						sqlWhere += ",";
					}
					sqlWhere += String.valueOf(rs.getLong(2));
					WearerEmployment we = new WearerEmployment(rs.getLong(2));
					Wearer w = new Wearer(id);
					w.setWearerNumber(rs.getLong(3));
					w.setFullName(rs.getString(4));
					w.setDateActive(rs.getDate(5));
					w.setDateInactive(rs.getDate(6));
					we.setDistributionPoint(new DistributionPoint());
					we.getDistributionPoint().setDepartment(new Department());
					we.getDistributionPoint().getDepartment().setNumber(rs.getInt(7));
					// charAt(0) expects sex to be non-null and non-empty; a null or empty value
					// throws here and no employment gets connected.
					w.setSex(rs.getString(8).charAt(0));
					long wf_id = rs.getLong(9);
		  	  	  	// wasNull refers to the column read just before, so it must come directly
		  	  	  	// after getLong(9). Without this check a null function would show up as a
		  	  	  	// WearerFunction with id 0.
		  	  	  	if(rs.wasNull()) {
		  	  	  	  	we.setWearerFunction(null);
		  	  	  	}
		  	  	  	else {
		  	  	  	  	we.setWearerFunction(new WearerFunction(wf_id));
		  	  	  	  	we.getWearerFunction().setExportGDCode(rs.getString(13));
		  	  	  	  	we.getWearerFunction().setCode(rs.getString(14));
		  	  	  	}
					// A null dummyforpool throws here, because equals is called on the column
					// value.
					w.setDummyForPool((rs.getString(10).equals("Y")?true:false));
		  	  	  	we.setCardNumber(rs.getString(11));
		  	  	  	we.setDispenseCredit(rs.getInt(12));
		  	  	  	w.setCustomer(new Customer(customerID));
		  	  		w.setCustomerEmployeeNumber(rs.getString(15));	
		  	  		we.setWearer(w);
		  	  		// Every employment shares the one dispenser that was loaded above. The
		  	  		// delivery point is cleared so that the objects match the update, which sets
		  	  		// deliverypoint_id to null.
		  	  		we.setGarmentDispenser(gd);
		  	  		we.setDeliveryPoint(null);
					employments.add(we);
						  	  		
				}
			}
			// The read is closed before stmt is reused for the update. The finally block closes
			// them again, so close has to accept resources that are already closed.
			DbUtils.close(rs, stmt);
			// No unconnected wearers: nothing is updated and no inventory transactions are
			// created.
			if(sqlWhere.equals("")) {
				return;
			}			
			// connect these wearers to the selected GD
		    sqlStatement = "update weareremployment set " +
				"garmentdispenser_id = ?, " +
				"deliverypoint_id = null, " +
				"systemuser_id = ?, " +
				"timestamp = ? " +
		        "where weareremployment_id in "; 
			// The ids come from getLong, so only digits and commas are concatenated. A very large
			// list can go beyond the database limit on IN-list length.
			sqlStatement += "(" + sqlWhere + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, garmentDispenserID);
		  	stmt.setLong(2, getSession().getSysUserProfile().getID());
		  	stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		  	stmt.executeUpdate();
		  	// The dispenser transactions run only after the update, in the same transaction. The
		  	// order insert, then wearer inventory, then unique items is kept for each employment.
		  	Iterator it = employments.iterator();
		  	while(it.hasNext()) {
		  		WearerEmployment we = (WearerEmployment)it.next();
		  		// we should also create inventory for that wearer employment
		  		setWearer(we.getWearer());
		  		createGDTransactionsForInsert(trans, we, false);
		        createGDTransactionsProductWearerInventory(trans, we, false);
		        createGDTransactionsIssueUniqueItems(trans, we);
		  	}
		}
		catch(Exception e) {
			// Errors from the select, the update and the transaction creation all go through the
			// server handler. Whether the transaction rolls back depends on the caller.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getCollectionForWEB(Transaction trans, long wearerID) 
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
	    try {
            // Returns all employments of one wearer, ordered by sequence number, with function,
            // dispenser, locker, delivery points and cost center loaded for web display. Returns
            // null if the handler does not rethrow.
            String sqlStatement =
                "select WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, WE.DISTRIBUTIONPOINT_ID, "+
                "DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, "+
                "DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, WE.WEARERFUNCTION_ID, "+
                "WF.CODE, WF.DESCRIPTION, WE.GARMENTDISPENSER_ID, L.LOCKER_ID, L.DELIVERYPOINT_ID, "+
                "DIP.COSTCENTER_ID "+
                "from "+
                "WEAREREMPLOYMENT WE LEFT OUTER JOIN WEARERFUNCTION WF ON WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "+
                "LEFT OUTER JOIN LOCKER L ON WE.LOCKER_ID = L.LOCKER_ID, "+
                "DISTRIBUTIONPOINT DIP, "+
                "DEPARTMENT DEP "+
                "where "+
                "WE.WEARER_ID = ? and "+
                "WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "+
                "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
                "order by WE.SEQUENCENUMBER ";
	      	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, wearerID);
	    	rs = stmt.executeQuery();
	    	// The fetch size is only used as a starting capacity and does not limit the rows.
	    	al = new ArrayList(rs.getFetchSize());
	      	while(rs.next()) {
	      		WearerEmployment wemp = new WearerEmployment(rs.getLong(1));
	      		wemp.setSequenceNumber(rs.getShort(2));
	      		wemp.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
	      		wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(4));
	      		wemp.getDistributionPoint().setDescription(rs.getString(5));
	      		wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(6)));
	      		wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(7));
	      		wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(8));
                // The same wearer is loaded again for every row, so each employment gets its own
                // Wearer instance.
                Wearer wearer = new Wearer(wearerID);
                pdWearer.loadInfo(trans, wearer);
                wemp.setWearer(wearer);
	      		long id = rs.getLong(9);
	      	    if(!rs.wasNull()) {
	      	  	   wemp.setWearerFunction(new WearerFunction(id));
	      	       wemp.getWearerFunction().setCode(rs.getString(10));
	      	       wemp.getWearerFunction().setDescription(rs.getString(11));
	      	    }
	      	    id = rs.getLong(12);
	      	    if(!rs.wasNull()) {
	      	       wemp.setGarmentDispenser(new GarmentDispenser(id));
	      	       pdGarmentDispenser.loadInfo(trans, wemp.getGarmentDispenser());
	      	       // The dispenser's delivery point comes from loadInfo, so the load depends on
	      	       // loadInfo having filled it in.
	      	       pdDeliveryPoint.load(trans, wemp.getGarmentDispenser().getDeliveryPoint());
	      	    }
	      	    id = rs.getLong(13);
	      	    if(!rs.wasNull()) {
	      	       wemp.setLocker(new Locker(id));
	      	       // A null locker deliverypoint_id becomes id 0 here, because getLong returns 0
	      	       // for null.
	      	       wemp.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(14)));
	      	       pdDeliveryPoint.load(trans, wemp.getLocker().getDeliveryPoint());
	      	    }
	      	    // costcenter_id is not checked with wasNull, so a null cost center is loaded as id
	      	    // 0.
	      	    id = rs.getLong(15);
        		wemp.getDistributionPoint().setCostCenter(new CostCenter(id));	      	    
        		pdCostCenter.load(trans, wemp.getDistributionPoint().getCostCenter());
	      	    al.add(wemp);
			}
		} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public void renumberEmployments(Transaction trans, long wearerID, short sequenceNumber)  
		throws ServerArchipelException
	{
        // shifts down the sequence numbers of the wearer's employments above the given one
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
            String sqlStatement =
                "update weareremployment " +
	    		" set sequencenumber = sequencenumber - 1, " + 
	    		"SYSTEMUSER_ID = ? , TIMESTAMP = ? " +
		        "where wearer_id = ? and sequencenumber > ?";
     	    stmt = con.prepareStatement(sqlStatement);
     	  	stmt.setLong(1, trans.getSysUserID());
		    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
     	    stmt.setLong(3, wearerID);
     	    stmt.setShort(4, sequenceNumber);
     	    stmt.executeUpdate();
     	    // Closes the first statement before stmt is replaced; the finally block only closes
     	    // the second one.
     	    stmt.close();
     	    // also update the sequencenumber in the weareremployment_link table
     	    sqlStatement =
                "update weareremployment_link wel" +
	    		" set wel.sequencenumber = wel.sequencenumber - 1, " + 
	    		"wel.SYSTEMUSER_ID = ? , wel.TIMESTAMP = ? " +
		        "where exists " +
		        "   (select 1 " +
		        "   from weareremployment we " +
		        "   where wel.weareremployment_id = we.weareremployment_id " + 
		        "    and we.wearer_id = ? " +
		        "    and we.sequencenumber > ?)";
     	    stmt = con.prepareStatement(sqlStatement);
     	  	stmt.setLong(1, trans.getSysUserID());
		    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
     	    stmt.setLong(3, wearerID);
     	    stmt.setShort(4, sequenceNumber);
     	    stmt.executeUpdate();     	     
     	}
     	catch (Exception e) {
				ExceptionHandlerServer.handle(e);
		}
		finally {
	        try {
	        	DbUtils.close(stmt);
	        }
	        catch(Exception e) {
	        	ExceptionHandlerServer.handle(e);
	        }
		}
	}
		
		@Override 
	public void updateInfoForSetLockerToFree(Transaction trans, long lockerID)
		throws ServerArchipelException
	{
		// free the locker and fall back to the delivery point of the distribution point
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        try {
            // Each employment that used the locker falls back to the delivery point of its own
            // distribution point. A distribution point without one leaves deliverypoint_id null.
            String sqlStatement =
            	"UPDATE WEAREREMPLOYMENT SET LOCKER_ID = NULL, " + 
            	"DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " + 
            	"FROM DISTRIBUTIONPOINT " + 
            	"WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
	    		"SYSTEMUSER_ID = ? , TIMESTAMP = ? WHERE LOCKER_ID = ? ";	
            stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, trans.getSysUserID());
		  	stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		  	stmt.setLong(3, lockerID);
		  	stmt.executeUpdate();
        }
        catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
        }
        finally {
        	DbUtils.close(stmt);
        }
        	
	}

	@Override
	public void updateInfoForSetExternalLockerToFree(Transaction trans, long externalLockerID)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        try {
            // The same id is matched against both LOCKER_ID and EXTERNALLOCKER_ID, and both
            // columns are cleared on every row that matches.
            String sqlStatement =
            	"UPDATE WEAREREMPLOYMENT SET LOCKER_ID = NULL, EXTERNALLOCKER_ID = NULL, " +
            	"DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " + 
            	"FROM DISTRIBUTIONPOINT " + 
            	"WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
	    		"SYSTEMUSER_ID = ? , TIMESTAMP = ? WHERE LOCKER_ID = ? OR EXTERNALLOCKER_ID = ? ";	
            stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, trans.getSysUserID());
		  	stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		  	stmt.setLong(3, externalLockerID);
		  	stmt.setLong(4, externalLockerID);
            
		  	stmt.executeUpdate();
        }
        catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
        }
        finally {
        	DbUtils.close(stmt);
        }
	}

	@Override
	public boolean isAllInvetoryLinesWithPersonalizedGarments(Transaction trans, long custNr, long wearerNr)
	  	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
            // Returns true only when the wearer has no personalized inventory lines ('Y') and at
            // least one non-personalized line ('N'). Any 'Y' line, or no 'N' lines, gives false.
            String sqlStatement =
        		"select count(*) from wearerinventory wi where wi.weareremployment_id in " +
        		"       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
        		"              where we.wearer_id = w.wearer_id " +
        		"              and w.customer_id = c.customer_id " +
        		"              and c.customernumber = ? and w.wearernumber = ?) " +
        		"      and wi.personalizedgarment = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, custNr);
		  	stmt.setLong(2, wearerNr);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int welN = rs.getInt(1);
				if(welN > 0) {
					return false;
				}
			}
		    // Closes the first query before stmt and rs are reused; returning early leaves the
		    // closing to finally.
		    DbUtils.close(rs, stmt);
			sqlStatement =
		        		"select count(*) from wearerinventory wi where wi.weareremployment_id in " +
		        		"       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
		        		"              where we.wearer_id = w.wearer_id " +
		        		"              and w.customer_id = c.customer_id " +
		        		"              and c.customernumber = ? and w.wearernumber = ?) " +
		        		"      and wi.personalizedgarment = 'N' ";
		    stmt = con.prepareStatement(sqlStatement);
			  	stmt.setLong(1, custNr);
			  	stmt.setLong(2, wearerNr);
			rs = stmt.executeQuery();
		    int welY = 0;
			if(rs.next()) {
		   		welY = rs.getInt(1);
			    if(welY == 0) {
			    	return false;
			    }
		    }
			if(welY > 0) {
				return true;
			}
			return false;
        }
        catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
        }
        finally {
        	DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns normally after an error.
        return false;		
	}

	@Override
	public Date getWearerDateInactive(Transaction trans, long wearerEmploymentID)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
            String sqlStatement =
            	"select w.dateinactive from weareremployment we, wearer w " +
            	"where we.weareremployment_id = ? " +
            	"and we.wearer_id = w.wearer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            if(rs.next()) {
            	return rs.getDate(1);
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // null means there is no such employment, or the wearer's dateinactive is null.
        return null;
	}

	@Override	
	public WearerEmployment getMinOrMaxWearerEmployment(Transaction trans, long customerID, boolean min)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;
		// The ordering comes only from the boolean, so only "asc" or "desc" is ever added to the
		// SQL. The first row is the lowest or highest wearer number, tie-broken by sequence number
		// in the same direction.
		String orderBy = (min ? "asc" : "desc");
		try {
			stmt = con.prepareStatement("select we.weareremployment_id, w.wearer_id, we.sequencenumber, " +
					"       w.wearernumber, w.searchname, w.fullname " +
					" from weareremployment we, wearer w " +
					" where we.wearer_id = w.wearer_id and w.customer_id = ? " +
					" order by w.wearernumber " + orderBy + ", we.sequencenumber " + orderBy);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				we = new WearerEmployment(rs.getLong(1));
				we.setWearer(new Wearer(rs.getLong(2)));
				we.setSequenceNumber((short)rs.getInt(3));
				we.getWearer().setWearerNumber(rs.getLong(4));
				we.getWearer().setSearchName(rs.getString(5));
				we.getWearer().setFullName(rs.getString(6));
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// null when the customer has no employments.
		return we;
	}
	
	@Override
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(Transaction trans, long wearerEmploymentID)
		throws ServerArchipelException
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = new WearerEmployment(wearerEmploymentID);
		try {
			// loadInfo must fill in the distribution point and its department, because both are
			// dereferenced without a null check. The other related objects are loaded only when
			// set.
			loadInfo(trans, we);
			pdDistributionPoint.loadInfo(trans, we.getDistributionPoint());
			pdDepartment.loadInfo(trans, we.getDistributionPoint().getDepartment());
			if(we.getWearerFunction() != null) {
				pdWearerFunction.loadInfo(trans, we.getWearerFunction());
			}
			if(we.getDeliveryPoint() != null) {
				pdDeliveryPoint.loadInfo(trans, we.getDeliveryPoint());
			}
			if(we.getLocker() != null) {
				pdLocker.loadInfo(trans, we.getLocker());
			}
			if(we.getGarmentDispenser() != null) {
				pdGarmentDispenser.loadInfo(trans, we.getGarmentDispenser());
			}
			// The two subqueries count unique and non-unique items linked to this employment.
			// count never returns null, so the wasNull checks below are only a safeguard.
			String sqlStatement = " select w.wearer_id, w.wearernumber, w.fullname, \n" +
					"        c.customer_id, c.customerrelated, c.customernumber, c.name, w.dummyforpool, \n" +
					" \t\t\t w.customeremployeenumber \n" +
					"      , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
			        "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" +
			        "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
			        "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
			        "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n" +
					" from WEAREREMPLOYMENT WEMP, wearer w, customer c \n" +
					"  where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.wearer_id = w.wearer_id" +
					" and w.customer_id = c.customer_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, we.getID());
			rs = stmt.executeQuery();
			if(rs.next()) {
				idx = 1;
				we.setWearer(new Wearer(rs.getLong(idx++)));
				we.getWearer().setWearerNumber(rs.getLong(idx++));
				we.getWearer().setFullName(rs.getString(idx++));
				we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
				we.getWearer().getCustomer().setCustomerRelated(rs.getInt(idx++));
				we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
				we.getWearer().getCustomer().setName(rs.getString(idx++));
				we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
				we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));

				long noOfUniqueItems = rs.getLong(idx++);
				if (rs.wasNull()) {
					noOfUniqueItems = 0;
				}
				long noOfNonUniqueItems = rs.getLong(idx++);
				if (rs.wasNull()) {
					noOfNonUniqueItems = 0;
				}
				// True if the employment holds any item of either kind, for example 0 unique and 2
				// non-unique gives true.
				we.setExistUniqueItemNonPool((noOfUniqueItems > 0) || (noOfNonUniqueItems > 0));
			}
		}
		catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// Default overload: the business unit per user group is checked.
		return getAllWearersForExtendedSearch(trans, sc, true);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc, 
			boolean checkBusinessUnitPerUserGroup) throws ServerArchipelException
	{
		// Passes false as the fourth argument of the full overload.
		return getAllWearersForExtendedSearch(trans, sc, checkBusinessUnitPerUserGroup, false);
	}
	
}
