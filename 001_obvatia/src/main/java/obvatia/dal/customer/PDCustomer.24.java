package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomer#deleteDeliveryDay(obvatia.dal.Transaction, long, long)
	 */
	@Override
	public void deleteDeliveryDay(Transaction trans, long customerID,
			long fromDayID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Rows in CUSTOMERDELIVERYDAY go first, so no row of this customer still points at a
			// day that the second statement removes.
			String sqlStatement = "delete from " + "CUSTOMERDELIVERYDAY" + " where " + "CUSTOMER_ID" + " = ? and "
					+ "DAY_ID" + " = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, fromDayID);

			stmt.executeUpdate();
			// stmt is reassigned below, so this first statement has to be closed here; the finally
			// block only sees the last one.
			stmt.close();

			// Only DELIVERYDAY rows that belong to one of this customer's departments are removed;
			// the same DAY_ID under another customer's department is kept.
			sqlStatement = "delete from " + "DELIVERYDAY" + " where " + "DAY_ID"  + " = ? "
					  + "and exists (select 1 from DEPARTMENT " + 
					  				"where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
					  				"DEPARTMENT.CUSTOMER_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, fromDayID);
			stmt.setLong(2, customerID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomer#getCustomersToPrintOrderForm(obvatia.dal.Transaction, java.sql.Date, int, java.lang.String, java.lang.String, long, long, long, long, java.lang.String, java.lang.String, long, long)
	 */
	@Override
	public ArrayList getCustomersToPrintOrderForm(Transaction trans,
			Date deliveryDate, int selectionType, String minDepotCode,
			String maxDepotCode, long minRouteNr, long maxRouteNr,
			long minCustomerNr, long maxCustomerNr, String minCommMeth,
			String maxCommMeth, long languageID, long plantID)
			throws ServerArchipelException {
		// A delivery scheme that was in effect on the deliveryDate is checked    
        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures(); 

		PreparedStatement stmt  = null;
		ResultSet         rs    = null;
		ArrayList         al    = null;

		try {
			// find the day of the week for the deliveryDate
			int dayNr = ABSUtil.getABSDayOfWeek(deliveryDate);
			
			Connection con = trans.getConnection();
		    String sqlStatement = "";
			
		    // The SQL and the binding switch below must stay in step: every placeholder added or
		    // moved here needs the matching set call in the same position there.
		    switch(selectionType) {
		    	case 1: // customers visited by a route on the delivery day
		    		// Per customer and route, the first half returns stops with a delivery point
		    		// only when the customer has no stop on that route without one. The second
		    		// half returns the stops without one. So a customer never gets both kinds on
		    		// the same route.
		    		sqlStatement = 
		    			// Visited by Route
		    			"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id, " + 
		    		    " r.routenumber || ' ' || r.description " + 
		    			" from route r, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where " +
		    		    "       dy.daynumber = ? and " +
		    		    "       r.drivingday_id = dy.day_id" + 
		    		    "       and rs.route_id = r.route_id" +
		    		    "       and rs.customer_id = c.customer_id" +
		    		    "       and cm.communicationmethod_id = c.communicationmethod_id" +
		    		    "       and cm.code >= ? and cm.code <= ?" + 
		    		    "       and rs.deliverypoint_id is not null and not exists (select rs1.deliverypoint_id " +
		    		    " from routestop rs1 where c.customer_id = rs1.customer_id " +
		    		    "  and rs1.route_id = r.route_id " +
		    		    "  and rs1.deliverypoint_id is null) " +
		    		    (languageID!=-1l?" and c.language_id = ? ":"") + 
		    		    
		    		    
		    		    "union " +
		    		    "select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id " +
		    		    " ,  r.routenumber || ' ' || r.description " +
		    		    "from route r, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where  " +
		    		    "      dy.daynumber = ? and  " +
		    		    "      r.drivingday_id = dy.day_id " +
		    		    "      and rs.route_id = r.route_id " +
		    		    "      and rs.customer_id = c.customer_id " +
		    		    "      and cm.communicationmethod_id = c.communicationmethod_id " +
		    		    "      and cm.code >= ? and cm.code <= ? " + 
		    		    "      and rs.deliverypoint_id is null " + 
		    		    (languageID!=-1l?" and c.language_id = ? ":"") + 
		    		    ")";
		        	break;
		    	case 2: // delivery driving days related to depots
		    		// Each half of the union has 7 range and day placeholders, an optional
		    		// language placeholder and a plant placeholder. That is 16 bound values
		    		// without a language and 18 with one.
		    		sqlStatement =
		    			// Visited by Route
		    			"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id" + 
		    				" ,  r.routenumber || ' ' || r.description " +
		    			"from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where " +
		    		    "       d.code >= ? and d.code <= ? " +
		    		    "       and dy.daynumber = ? " +
		    		    "       and r.depot_id = d.depot_id" + 
		    		    "       and r.drivingday_id = dy.day_id" + 
		    		    "       and rs.route_id = r.route_id" +
		    		    "       and rs.customer_id = c.customer_id" +
		    		    "       and cm.communicationmethod_id = c.communicationmethod_id" +
		    		    "       and cm.code >= ? and cm.code <= ?" + 
		    		    "       and r.routenumber >= ? and r.routenumber <= ?" +
		    		    "       and rs.deliverypoint_id is not null and not exists (select rs1.deliverypoint_id " +
		    		    " from routestop rs1 where c.customer_id = rs1.customer_id " +
		    		    "  and rs1.route_id = r.route_id " +
		    		    "  and rs1.deliverypoint_id is null) " +
		    		    (languageID!=-1l?" and c.language_id = ? ":"") + 
		    		    "    and d.plant_id=? " +
		    		    "union " +
		    			"select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id" +
		    			" ,  r.routenumber || ' ' || r.description " +
		    			"from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where  " +
		    		    "      d.code >= ? and d.code <= ?  " +
		    		    "      and dy.daynumber = ?  " +
		    		    "      and r.depot_id = d.depot_id " +
		    		    "      and r.drivingday_id = dy.day_id " +
		    		    "      and rs.route_id = r.route_id " +
		    		    "      and rs.customer_id = c.customer_id " +
		    		    "      and cm.communicationmethod_id = c.communicationmethod_id " +
		    		    "      and cm.code >= ? and cm.code <= ? " +
		    		    "      and r.routenumber >= ? and r.routenumber <= ? " +
		    		    "      and rs.deliverypoint_id is null " +
		    		    (languageID!=-1l?" and c.language_id = ?":"") + 
		    		    "      and d.plant_id=? " +
		    		    ")";
		            break;
		        case 3: // customers by number
		            sqlStatement = "select c.customer_id, c.customernumber from customer c, communicationmethod cm where " +
		              "c.customernumber >= ? and c.customernumber <= ? and " +
		              "      cm.code >= ? and cm.code <= ? and " +
		              "      cm.communicationmethod_id = c.communicationmethod_id and " +
		              "      c.active = 'Y' and ? between c.dateactive and c.dateinactive " +
		              (languageID!=-1l?" and c.language_id = ? ":"");
		            break;
		    }
			// For the route selections, positions 3 and 4 are routenumber and stopnumber of the
			// inner select, so the output follows route and stop order.
			if(selectionType == 1 || selectionType == 2) {
				sqlStatement += " ORDER BY 3, 4 ";
			}
			if(selectionType == 3) {
				sqlStatement += " ORDER BY c.customernumber ";
			}
			stmt = con.prepareStatement(sqlStatement);

		    // cond is the running placeholder index. A skipped language filter shifts every later
		    // index down by one, so the language sets must stay conditional on the same test as
		    // the SQL.
		    int cond = 1;
		    switch(selectionType) {
	            case 1:
	            	// Selection 1 binds 3 values per union half, plus the language when one was
	            	// chosen: 6 or 8 in all.
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	// the language is only a parameter when a specific language was selected
	            	if (languageID!=-1l)					 
	            		stmt.setLong(cond++, languageID);
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	if (languageID!=-1l)
	            		stmt.setLong  (cond, languageID);
	        		break;
	            case 2:
	            	stmt.setString(cond++, minDepotCode);
	            	stmt.setString(cond++, maxDepotCode);
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	stmt.setLong  (cond++, minRouteNr);
	            	stmt.setLong  (cond++, maxRouteNr);
	            	// the language is only a parameter when a specific language was selected
	            	if(languageID!=-1l)
	            		stmt.setLong(cond++, languageID);
	            	// plant filter of the first sub query
	            	stmt.setLong( cond++, plantID);
	            	
	            	// parameters of the second sub query of the union
	            	stmt.setString(cond++, minDepotCode);
	            	stmt.setString(cond++, maxDepotCode);
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	stmt.setLong  (cond++, minRouteNr);
	            	stmt.setLong  (cond++, maxRouteNr);
	            	if(languageID!=-1l)
	            		stmt.setLong  (cond++, languageID);
	            	
	    			stmt.setLong(cond++, plantID);
	            	break;
	            case 3:
	            	stmt.setLong  (cond++, minCustomerNr);
	            	stmt.setLong  (cond++, maxCustomerNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	// Selection 3 checks the active window against today's date, not against
	            	// deliveryDate.
	            	stmt.setDate  (cond++, new java.sql.Date(System.currentTimeMillis()));
	            	if(languageID!=-1l)
	            		stmt.setLong(cond, languageID);
	            	break;
		    }
		    rs = stmt.executeQuery();
		    al = new ArrayList(rs.getFetchSize());
		    while (rs.next()) {
		        Customer c = new Customer(rs.getLong(1));
		        if (selectionType != 3) {
		        	// Selections 1 and 2 keep a row only when the customer is visited on
		        	// deliveryDate. A customer with several stops can still be added once per
		        	// returned row.
		        	if (deliverySchemeProcedures.isCustomerVisited(trans, deliveryDate, c.getID() , false, true)) {
		        		// route stop
		        		long idrsID = rs.getLong(5);
                        if (!rs.wasNull()) {
				            // exists            
	                        c.setTdcCode(idrsID);
                        } else {
	                        // default value if not exists
	                		 c.setTdcCode(0l);
                        }
    				            
                        // delivery point
		        		idrsID = rs.getLong(6);
                        if (!rs.wasNull()) {
                        	// exists            
                        	c.setIlnNumber(idrsID);
                        } else {
                        	// default value if not exists
                        	 c.setIlnNumber(0l);
                        }

		        		// route
		        		idrsID = rs.getLong(7);
                        if (!rs.wasNull()) {
				            // exists            
	                        c.setContractWeeksLeft(idrsID);
                        } else {
	                        // default value if not exists
	                		 c.setContractWeeksLeft(0l);
                        }
                        
                        // Column 8 is the route number and description joined by a space.
                        c.setExtraname1(rs.getString(8));
                        al.add(c);
                    } 
		        }
		        if (selectionType == 3) {
                	// Selection 3 skips a customer that the list already holds, judged by
                	// Customer's equals.
                	if(!al.contains(c))
                		al.add(c);
                }
		    }
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	protected void actionsAfterRemovePO(Transaction trans, long id)
			throws ServerArchipelException {
		// The address id was saved by actionsBeforeRemovePO. The address is deleted only now,
		// after the customer row that refers to it is gone. The variable is then cleared so a
		// later removal cannot delete the same address again.
		if (getSessionVariable("visitAddressID", null) != null)  {
			    removeAddress(trans, (Long)getSessionVariable("visitAddressID", null));
		        setSessionVariable("visitAddressID", null);
		}
	}

	protected void actionsBeforeRemovePO(Transaction trans, long id)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt  = null;
		ResultSet         rs    = null;
		try {
			// distribution link
	      	String sqlStatement = "UPDATE " + "distributionpoint_link" +
			  " SET " + "distributionpoint_id" + " = null" +
			  " WHERE " + "department_link_id"  + " IN " +
			  "       (select department_link_id from department_link a, customer_link b \t\t\t" +
			  "where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
		    stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			stmt.executeUpdate();
			stmt.close();

			// department link
	      	sqlStatement = "UPDATE " + "department_link" +
			  " SET " + "department_id" + " = null" +
			  " WHERE " + "department_link_id"  + " IN " +
			  "      (select department_link_id from department_link a, customer_link b \t\t\t" +
			  "where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
		    stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			stmt.executeUpdate();
			stmt.close();

			// customer link
	      	sqlStatement = "update " + "customer_link" + " set " +
			  "customer_id" + " = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where " +
			  "customer_id" + " = ? ";
		    stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

			// cost center link
			sqlStatement = "update " + "costcenter_link" + " set " +
			   "costcenter_id" + " = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where " +
			   "customer_link_id" + " = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

			// delivery point link
			sqlStatement = "update " + "deliverypoint_link" + " set " +
			 	"deliverypoint_id" + " = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where " +
			  	   "customer_link_id" + " = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

			// Cleared first, so a missing customer row leaves no address id from an earlier
			// removal behind.
			setSessionVariable("visitAddressID", null);
			// find visit address
			sqlStatement = "select visitaddress_id from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				setSessionVariable("visitAddressID", rs.getLong(1));
			}
			// Only the first row's visit address is recorded.
			stmt.close(); rs.close();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Deletes by id only; a missing row is not an error.
	 */
	private void removeAddress(Transaction trans, long addressID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt  = null;
		try {
			String sqlStatement = "delete from " + "address" +
			 " where " + "address_id"  + " = ?";
		    stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, addressID);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
	}
	
	/**
	 * @param trans
	 * @param customerID
	 * @return Check if the customer No. exists in Customer Locker Management
	 * @throws ServerArchipelException
	 */
	private boolean existsCustomerLockerManagement (Transaction trans, long customerID) throws ServerArchipelException{

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

	    try {

	    	// any locker management row of the customer
	    	sqlStatement = "SELECT CUSTOMER_ID " +
					 "FROM CUSTOMERLOCKERMANAGEMENT " +
					 "WHERE CUSTOMER_ID = ? "; 
	    	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// Any row at all counts. A failed query also yields false.
			if (!rs.next()) return false;
			return true;

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public long getBulkDeliveryDepartment(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

	    try {
	    	// Returns the first matching department; -1 means none was found or the query failed.
	    	sqlStatement = "SELECT D.DEPARTMENT_ID FROM DEPARTMENT D WHERE D.BULKDELIVERIESDEPT = 'Y' " + 
	    			"AND D.CUSTOMER_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next()) return -1l;
			return rs.getLong(1);

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1l;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @param trans
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	private void updateDepartmentsForBulkDelivery(Transaction trans,
			long customerID) throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;

		String sqlStatement = null;

	    try {

	      	// The bulk flag is cleared on every department of the customer, not on a single one.
	      	sqlStatement = "UPDATE DEPARTMENT" +
				  " SET DEPARTMENT.BULKDELIVERIESDEPT = 'N'" +
				  " WHERE DEPARTMENT.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID); 

			stmt.executeUpdate();
			stmt.close();

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}


	public boolean isCustomerActive(Transaction trans, long customerID, Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
	    PreparedStatement stmt  = null;
	    ResultSet         rs    = null;
		String sqlStatement = null;

		try	{
			// Both date bounds are inclusive. A NULL DATEACTIVE or DATEINACTIVE never matches, so
			// such a customer counts as inactive. A failed query also gives false.
			sqlStatement = "SELECT C.CUSTOMER_ID" +
	         ", C.ACTIVE" +
	         ", C.DATEACTIVE" +
	         ", C.DATEINACTIVE" +
	         " FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? " +
	         "      AND C.ACTIVE = 'Y' " +
	         "      AND C.DATEACTIVE <= ? " +
	         "      AND C.DATEINACTIVE >= ? ";

		   stmt = con.prepareStatement(sqlStatement);
		   stmt.setLong(1, customerID);
		   stmt.setDate(2, date);
		   stmt.setDate(3, date);
		   rs = stmt.executeQuery();

		   if (!rs.next())
           	return false;
		   return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see obvatia.dal.customer.IPDCustomer#getCustomerInfoForActive(obvatia.dal.
	 * Transaction, long)
	 */
	@Override
	public Customer getCustomerInfoForActive(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Customer customer = null;

		try {
			// Returns null when the customer id has no row. A NULL PHASEDDELIVERYWO is read as 0.
			String sqlStatement = "SELECT C.ACTIVE" + ", C.DATEACTIVE"
					+ ", C.DATEINACTIVE" + ", C.PHASEDDELIVERYWO"
					+ " FROM CUSTOMER C"
					+ " WHERE C.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
		    stmt.setLong(1, customerID);
		    rs = stmt.executeQuery();

		    if (rs.next()) {
		    	customer = new Customer(customerID);
		    	customer.setActive(rs.getString(1).equals("Y"));
		    	customer.setDateActive(rs.getDate(2));
		    	customer.setDateInactive(rs.getDate(3));
		    	customer.setPhasedDeliveryWO(rs.getInt(4));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customer;
	}
	
	@Override
	public long getMaxCustomerNumber(Transaction trans)
			throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt  = null;
	    ResultSet         rs    = null;
	    long              number = 0;

	    try {
	    	// max() gives NULL on an empty table, which getLong reads as 0, so the result is 1.
	    	// With a highest number of 1047 the result is 1048.
	    	String sqlStatement = "select max(" + "CUSTOMERNUMBER" + ") " +
				  "  from " + "CUSTOMER" + "  ";
		    stmt = con.prepareStatement(sqlStatement);
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	number = rs.getLong(1);
		    }
		    // next number after the highest one in use
		    number++;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}
	
	@Override
	public long getFirstFreeCustomerNumber(Transaction trans) throws ServerArchipelException {
		return this.getFirstFreeCustomerNumber(trans, -1L, -1L);				
	}
}
