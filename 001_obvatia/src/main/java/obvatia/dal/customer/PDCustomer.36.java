package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Customer persistence for locker main/sub customer links, routes and flags. Every method uses the
 * connection of the given transaction and closes only its own statements and result sets.
 */
@Repository
public class PDCustomer extends PersistenceDelegate <Customer> implements IPDCustomer
{
	@Override
	public DTORoute findRouteAtMainCustomer(Transaction trans, long subCustomerID, long routeID,long deliveryPointID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DTORoute route = null;
		try
		{
			sqlStatement =
			    "select r.route_id,\n" +
			        "       r.routenumber,\n" +
			        "       r.description, \n" +
			        "       c.customernumber, \n" +
			        "       c.name\n" +
			        "  from customer c, deliverypoint dp,  routestop rs ,  route r\n" +
			        " where dp.customer_id = c.customer_id\n" +
			        "   and rs.deliverypoint_id = dp.deliverypoint_id\n" +
			        "   and c.customer_id = ( select c2.sortcustomer_id from customer c2 where c2.customer_id = ? )\n" +
			        "   and r.route_id = rs.route_id\n" +
			        "   and rs.route_id = ?\n";

			// The extra predicate and the third bind below must share the same deliveryPointID > 0
			// test, or the placeholder count will not match the bindings.
			if(deliveryPointID > 0){
				sqlStatement = sqlStatement +
						"and rs.deliverypoint_id = ?";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			stmt.setLong(2, routeID);
			
			if(deliveryPointID > 0){
				stmt.setLong(3, deliveryPointID);
			}

			rs = stmt.executeQuery();

			// Only the first matching row is used. A null return means either no match or a
			// handled failure.
			if (!rs.next())
			{
				return null;
			}

			route = new DTORoute(rs.getLong(1));
			route.setNumber(rs.getInt(2));
			route.setDescription(rs.getString(3));
			// Columns 4 and 5 are the main customer's number and name, stored here as the driving
			// day.
			route.setDrivingDay(new DTOCodeDesc(rs.getLong(4), rs.getString(5)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return route;
	} //findRouteAtMainCustomer


	@Override
	public ArrayList existsRoutesForLockerMainCustomer(Transaction trans, long mainCustomerID) throws ServerArchipelException
	{
		// A routeID of -1 leaves out the route filter, so all qualifying routes are returned, up
		// to the row limit.
		return existsRoutesForLockerMainCustomer(trans, mainCustomerID, -1);
	}

	@Override
	public ArrayList existsRoutesForLockerMainCustomer(Transaction trans, long mainCustomerID,long routeID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		ArrayList routes = new ArrayList();

		try
		{
			// rownum is applied outside the ordered inline view, so at most 15 routes come back,
			// lowest route_id first. The trailing rnum column is never read.
			sqlStatement =
			    "select dynamicsql.*, rownum rnum\n" +
			        "          from (\n" +
			        "          select   x.route_id, x.code, r.routenumber, r.description, mc.customernumber, mc.name,x.subdpcode\n" +
			        "  from (select rs.route_id, dp.code,subdp.code subdpcode\n" +
			        "          from customer c, deliverypoint dp, routestop rs, customer subc, deliverypoint subdp\n" +
			        "         where dp.customer_id = c.customer_id\n" +
			        "           and dp.deliverypoint_id = rs.deliverypoint_id\n" +
			        "           and c.customer_id = ? \n" + // MainCustomerID
			        "           and c.maincustomertype = ?\n" + // TYPE_MAIN_CUSTOMER
			        "           and subc.sortcustomer_id=c.customer_id\n" +
			        "            and subc.maincustomertype = ?\n" + // TYPE_SUB_CUSTOMER
			        "           and subdp.maincustomerdeliverypoint_id=dp.deliverypoint_id\n" +
			        "           and subdp.customer_id=subc.customer_id\n" +
			        "         group by c.sortcustomer_id, rs.route_id,dp.code,subdp.code) x,\n" +
			        "       route r,\n" +
			        "       customer mc\n" +
			        " where r.route_id = x.route_id\n" +
			        "   and mc.sortcustomer_id = ? \n" + // MainCustomerID
			        "   and mc.maincustomertype = ?\n" + // TYPE_SUB_CUSTOMER
			        "   and not exists\n" +
			        " (select 1\n" +
			        "          from deliverypoint dp2, routestop rs2\n" +
			        "         where dp2.customer_id = mc.customer_id\n" +
			        "           and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
			        "           and rs2.route_id = x.route_id)\n"+
			        (routeID > 0 ? "and x.route_id=?\n" : "")+
			        "          order by 1 )dynamicsql\n" +
			        "         where rownum <= ?";

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in text order: main customer, main type 2, sub type 3, main
			// customer again, sub type 3, the route only when routeID > 0, and the row limit last.
			// The limit must stay the final bind.
			int idx = 1;
			stmt.setLong(idx++, mainCustomerID);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, mainCustomerID);
			stmt.setLong(idx++, 3L);
			
			if(routeID > 0)
			stmt.setLong(idx++, routeID);
			
			// maximum number of rows returned
			stmt.setLong(idx++, 15L);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				DTORoute route = new DTORoute(rs.getLong(idx++));
				
				route.setDeliveryScheme(new DeliveryScheme());
				route.getDeliveryScheme().setCode(rs.getString(idx++));
				route.setNumber(rs.getInt(idx++));
				route.setDescription(rs.getString(idx++));
				route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));
				// The seventh column is the sub customer's delivery point code (subdpcode), stored
				// as the scheme's user-language description.
				route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));
				routes.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure this returns null, while no matches gives an empty list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routes;
	} //existsRoutesForLockerMainCustomer


	

	@Override
	public boolean areLockersLinkedToSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean exists = false;

		try
		{
			sqlStatement =
				"SELECT MIN(dp.deliverypoint_id) FROM deliverypoint dp WHERE dp.customer_id = ? AND dp.maincustomerdeliverypoint_id IS NOT NULL";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			rs = stmt.executeQuery();

			if(rs.next()){
				long id = rs.getLong(1);
				
				// MIN always returns one row, with NULL when nothing matches. getLong turns that
				// NULL into 0, so wasNull is what tells "no linked delivery point" apart from a
				// real id.
				exists = !rs.wasNull() && id > 0;
			}
		}
		catch (Exception e)
		{
			// On failure the handled exception leaves exists false, so an error reads the same as
			// "not linked".
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return exists;
	}//areLockersLinkedToSubCustomer


	@Override
	public void unlinkLockersForSubCustomer(Transaction trans, long subCustomerID,int customerType) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());

		try
		{
			// Discharge la locker du wearer
			sqlStatement =
				"update locker l\n" +
				"   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
				" where l.locker_id in (select we.locker_id\n" +
				"                         from wearer w, weareremployment we\n" +
				"                        where w.customer_id = ?\n" +
				"                          and we.wearer_id = w.wearer_id " +
				"                          and we.externallocker_id is not null )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
			
			// Discharge la locker du wearer
			sqlStatement =
				"update locker l\n" +
				"   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
				" where l.locker_id in (select we.externallocker_id\n" +
				"                         from wearer w, weareremployment we\n" +
				"                        where w.customer_id = ?\n" +
				"                          and we.wearer_id = w.wearer_id)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
					
			
			// Discahrge les external locker affectés au employé 
			
			sqlStatement = "update weareremployment we\n"+
			"   set we.externallocker_id = null, we.timestamp = ?, we.systemuser_id = ?,   we.deliverypoint_id =\n"+
			"       (select l.deliverypoint_id\n"+
			"          from locker l\n"+
			"         where l.locker_id = we.locker_id), we.locker_id = null \n"+
			" where we.wearer_id in (select w.wearer_id from wearer w where w.customer_id = ? ) and we.externallocker_id is not null";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
		
			sqlStatement =
				" update deliverypoint dp\n" +
				"    set dp.maincustomerdeliverypoint_id = null,dp.timestamp=?,dp.systemuser_id=?\n" +
				"    where dp.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
					
			// The customer type is reset to the caller's customerType, and sortcustomer_id is
			// cleared last, after the delivery point links are removed.
			sqlStatement=
				"update customer c set c.maincustomertype=?,c.timestamp=?,c.systemuser_id=?,c.sortcustomer_id = null\n" +
				"where c.customer_id=?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, customerType);
			stmt.setTimestamp(2, today);
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, subCustomerID);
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
	}//unlinkLockersForSubCustomer


	@Override
	public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<DTOCodeDesc> list = null;
		
		try
		{
			// rownum = 1 is applied to the view ordered by dp.code, so only the sub customer
			// delivery point with the lowest code is reported.
			sqlStatement =
				"select *\n" +
				"  from (select sc.customer_id,\n" +
				"               sc.maincustomertype,\n" +
				"               sc.sortcustomer_id,\n" +
				"               sc.customernumber   sc_customerno,\n" +
				"               sc.name             sc_customername,\n" +
				"               dp.code             sc_depcode,\n" +
				"               dp.description      sc_depdesc,\n" +
				"               mc.customernumber   mc_customerno,\n" +
				"               mc.name             mc_customername,\n" +
				"               mcdp.code           mc_depcode,\n" +
				"               mcdp.description    mc_depdesc\n" +
				"          from customer      sc,\n" +
				"               deliverypoint dp,\n" +
				"               deliverypoint mcdp,\n" +
				"               customer      mc\n" +
				"         where dp.customer_id = sc.customer_id\n" +
				"           and sc.lockermanagement = 'Y'\n" +
				"           and sc.maincustomertype = 3\n" +
				"           and dp.maincustomerdeliverypoint_id is not null\n" +
				"           and sc.sortcustomer_id is not null\n" +
				"           and sc.customer_id = ?\n" +
				"           and mcdp.customer_id = sc.sortcustomer_id\n" +
				"           and mcdp.deliverypoint_id = dp.maincustomerdeliverypoint_id\n" +
				"           and mc.customer_id = sc.sortcustomer_id\n" +
				"         order by dp.code) x\n" +
				" where rownum = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			rs = stmt.executeQuery();
			list = new ArrayList<DTOCodeDesc>();
			if (rs.next())
			{
				DTOCodeDesc scDep =  new DTOCodeDesc(-1 , rs.getString(6) , rs.getString(7));
				DTOCodeDesc mcCust = new DTOCodeDesc(rs.getLong(8), rs.getString(9)) ;
				DTOCodeDesc mcDep= new DTOCodeDesc(-1 ,rs.getString(10) , rs.getString(11) ) ;
				
				// Callers read this list by position: main customer delivery point, then sub
				// customer delivery point, then main customer. The list is empty when nothing
				// matches and null only if the query fails before it is created.
				list.add(mcDep);
				list.add(scDep);
				list.add(mcCust);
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
		
		return list;
	}//existsConnectedDeliveryPointsForSubCustomer

	/**
	 * Check if the customer has activity with one of the business units
	 * associated with the user group
	 * 
	 * @param trans
	 *            The transaction
	 * @param customer_id
	 *            The customer_id
	 * @return True if the customer satisfies the above condition.
	 */
	@Override
	public boolean existsCustomersForBUPerUserGroup(Transaction trans, long customer_id) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList array = new ArrayList();
		
		try
		{
			
			sqlStatement = 
				"select bug.businessunit_id from businessunitsperusergroup bug where\n"+
				"bug.usergroup_id = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getUserGroup().getID());
			rs = stmt.executeQuery();
			while (rs.next())
				array.add(rs.getLong(1));
			rs.close();
			stmt.close();
			
			// An empty user group returns false before any IN list is built, so an empty IN ()
			// never reaches the database.
			if(array.size() == 0)
				return false;
			else
			{	
			sqlStatement =
				"SELECT 1\n"+
				"FROM CUSTOMER CUSTOMER WHERE\n"+
				" EXISTS (SELECT 1 \n"+
				"          FROM CUSTOMERACTIVITIES CA  \n"+
				"          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  \n"+
				"           AND (CA.PROCESSBUSINESSUNIT_ID in ("+getParams(array.size())+") OR CA.INVOICEBUSINESSUNIT_ID in ("+getParams(array.size())+"))\n"+
				"            OR CUSTOMER.DEFAULTBUSINESSUNIT_ID in ("+getParams(array.size())+") OR \n"+
				"            CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID in ("+getParams(array.size())+"))                \n"+
				"   AND CUSTOMER.CUSTOMER_ID =? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// getParams(n) must yield exactly n placeholders. The four IN lists use the same ids
			// in the same order, and customer_id is bound last.
			Iterator it = array.iterator();
			int idx = 1;
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());
			
			it = array.iterator();
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());
			
			it = array.iterator();
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());
			
			it = array.iterator();
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());

			stmt.setLong(idx++, customer_id);
			
			rs = stmt.executeQuery();

			// Any returned row means the customer qualifies. Failures fall through to false below.
			if (!rs.next())
			{
				return false;
			}
			return true;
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
		return false;
	}//existsCustomersForBUPerUserGroup


	@Override
	public ArrayList loadTimestampAndSysuser(Transaction trans, long customerID) throws ServerArchipelException
	{
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList list = null;
		
		try
		{
			sqlStatement =
				"select c.timestamp,c.systemuser_id from customer c where c.customer_id=?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}
			list = new ArrayList();
			// The list holds the timestamp first, then the system user id as a Long. null means
			// either that no such customer exists or that the query failed.
			list.add(rs.getTimestamp(1));
			list.add(rs.getLong(2));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
}//loadTimestampAndSysuser


	@Override
public DTORoute findRouteAtSubCustomer(Transaction trans, long mainCustomerID, long routeID) throws ServerArchipelException
{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DTORoute route = null;
		try
		{
			// Only the first type-3 customer under the main customer that has no stop on the route
			// is returned.
			sqlStatement =
			    "select c.customernumber, \n" +
			        "       c.name\n" +
			        "  from customer c\n" +
			        " where c.sortcustomer_id = ? \n" +
			        "   and c.maincustomertype = 3\n" +
			        "and not exists (   \n" +
			        "    select 1\n" +
			        "  from deliverypoint dp2,  routestop rs2 \n" +
			        " where dp2.customer_id  = c.customer_id\n" +
			        "   and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
			        "   and rs2.route_id = ?\n" +
			        ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, mainCustomerID);
			stmt.setLong(2, routeID);
			
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}

			// The route id stays -1. setID receives the sub customer's number and the description
			// receives its name, so this DTO identifies a customer, not a route.
			route = new DTORoute(-1);
			route.setID(rs.getLong(1));
			route.setDescription(rs.getString(2));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return route;
}

	@Override
	public String getPathToOpenFile(Transaction trans, long customerID) throws ServerArchipelException
	{
	    Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String path = null;
        try
        {
            sqlStatement = "select cu.taxexemptcertificatedocument\n"+
                             "  from customer cu\n"+
                             " where cu.customer_id = ? \n" ;
                           


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            
            rs = stmt.executeQuery();

            if (rs.next())
            {
                // path stays null when the customer is missing, when the column is NULL, or when
                // the query fails.
                path = rs.getString(1);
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
        return path;
	}//getPathToOpenFile

	@Override
	public void updateAllCustomersForCurrentPlant(Transaction trans, long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try	{
			// Both scrutiny flags get the same 1/0 value. Customers are matched through their
			// default business unit's plant only.
			sqlStatement = "update customer c "
					+ "   set c.scrutinyexcludecheckbags = ?, "
					+ "c.scrutinyexcludecheckdv = ? "
					+ " where c.defaultbusinessunit_id in "
					+ "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, customerExcludeScrutiny?1:0);
			stmt.setInt(2, customerExcludeScrutiny?1:0);
			stmt.setLong(3, plantID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
	}

	private void updatePLPCNotChargeOutstandingLoans(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try	{
			/*
			 * Sets the "not charge outstanding loans" flag on all PLPC records of the customer.
			 */
			stmt = con.prepareStatement(
					" UPDATE PRODUCTLISTPERCUSTOMER PLPC "+
					" SET PLPC.NOTCHARGEOUTSTANDINGLOANS = ?, PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ? "+
					" WHERE PLPC.CUSTOMER_ID = ? ");			
			stmt.setString(1,"Y");
			stmt.setLong(2,trans.getSysUserID());
			stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));			
			stmt.setLong(4,customerID);			
			stmt.executeUpdate();
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}		
	}
	


	@Override
	public boolean getCustomerReturnCleanPerPLPC(Transaction trans, long plpcID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try	{
			
			String sqlStatement = "SELECT C.CLEANRETURNFREEOFCHARGE "
					+ "FROM CUSTOMER C, PRODUCTLISTPERCUSTOMER PLPC "
					+ "WHERE C.CUSTOMER_ID = PLPC.CUSTOMER_ID "
					+ "AND PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// false when no PLPC row matches, when the value is anything but "Y", or when the
				// query fails.
				result = "Y".equals(rs.getString(1));
			}
			
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
}
