package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder> implements IPDInternetOrder
{
	private IPDDepartment pdDepartment;

	private IPDCustomer pdCustomer;

	public void deleteNotProcessedForCustomer(Transaction trans, long customerID, long scheduleID, long webUserID, Date countDate) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// Orders are matched on the day seven days before countDate, not on countDate itself. For
		// example, a count date of the 15th deletes status 1 orders dated the 8th.
		countDate = ABSUtil.getDatePlusDays(countDate, -7);
		try
		{
			// The last filter keeps a distribution point if its department is assigned to this web
			// user for the customer. If the user has no department assignments for the customer at
			// all, every department is kept. That is why customerID and webUserID are each bound
			// twice.
			String sqlStatement = "delete " + 
								"from internetorder a " + 
								"where a.internetorder_id in " + 
								"      (select io.internetorder_id " + 
								"        from internetorder     io, " + 
								"             distributionpoint dp, " + 
								"             department        dep, " + 
								"             customer          cu " + 
								"       where dp.distributionpoint_id = io.distributionpoint_link_id " + 
								"         and dep.department_id = dp.department_id " + 
								"         and cu.customer_id = dep.customer_id " +  
								"         and io.status = 1 " +  
								"         and cu.customer_id = ? " +  
								"          and trunc(io.orderdate)= trunc( ? ) " +  
								"         and ((dp.distributionpoint_id in (select scp.distributionpoint_id " +
			   				    "                                             from stockcountscheduledist scp " +
			   			        "                                            where scp.stockcountschedule_id = ?))) " + 
	      	    				"         and ((dp.department_id in (select wd.department_id " + 
	      	    				"                                      from webusercustomer wc, webuserdepartment wd " +
	      	    				"                                     where wd.webusercustomer_id = wc.webusercustomer_id " +
	      	    				"                                       and wc.customer_id = ? " +
	      	    				"                                       and wc.webuser_id = ?)) " +
	      	    				"          or  (not exists (select 1 " + 
	      	    				"                             from webusercustomer wc, webuserdepartment wd " +
	      	    				"                            where wd.webusercustomer_id = wc.webusercustomer_id " +
	      	    				"                              and wc.customer_id = ? " +
	      	    				"                               and wc.webuser_id = ?)))) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, countDate);
			stmt.setLong(3, scheduleID);
			stmt.setLong(4, customerID);
			stmt.setLong(5, webUserID);
			stmt.setLong(6, customerID);
			stmt.setLong(7, webUserID);
			stmt.execute();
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
	 * With deleteOrders true this deletes the matching status 2 orders and returns null. Otherwise
	 * it deletes nothing and returns a question listing the dates of the conflicting orders, or
	 * null when there are none.
	 */
	public String deleteNotConfirmedForCustomer(Transaction trans, long customerID, Date countDate, boolean deleteOrders, boolean futuredate, long scheduleID, long webUserID) throws ServerArchipelException
	{
	    Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Date date = new Date(System.currentTimeMillis());
		date = ABSUtil.getDatePlusDays(date, -7);
		ResultSet rs = null;
		String message = null;
		try
		{
			String sqldelete = "delete  " + 
							   "from internetorder a " + 
							   "where a.internetorder_id in ( ";
			
			// Shared by the select and the delete. When deleteOrders is false it also returns the
			// order date as column 2 and the login name as column 3, which the message loop reads
			// by position. The left outer join keeps orders without a web user, whose login name
			// is then null.
			String sqlStatement = "       select io.internetorder_id\n"+
							(deleteOrders == false ? ",io.orderdate,wu.loginname":"")+
							"         from internetorder     io "+
							(deleteOrders == false ? " left outer join webuser wu on wu.webuser_id = io.webuser_id ":"")+
							"            , distributionpoint dp,\n"+
							"              department        dep,\n"+
							"              customer          cu\n"+
							"        where dp.distributionpoint_id = io.distributionpoint_link_id\n"+
							"          and dep.department_id = dp.department_id\n"+
							"          and cu.customer_id = dep.customer_id\n"+
							"          and io.status = " + 2 + "          and cu.customer_id = ?\n" +  
							"          and getabsdaynumber(trunc(io.orderdate)) = getabsdaynumber(?)\n" +  
							"					 and ((dp.distributionpoint_id in (select scp.distributionpoint_id"+
			   				"                                              from stockcountscheduledist scp"+
			   			        	 "                                             where scp.stockcountschedule_id = ?))" +
	      	    		 "          and ((dp.department_id in (select wd.department_id" +
	      	    		 "                                       from webusercustomer wc, webuserdepartment wd"+
	      	    		 "                                      where wd.webusercustomer_id = wc.webusercustomer_id"+
	      	    		 "                                        and wc.customer_id = ?"+
	      	    		 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t "+"	and wc.webuser_id = ?))" +
	      	    		 "           or  (not exists (select 1" + 
	      	    		 "                              from webusercustomer wc, webuserdepartment wd" +
	      	    		 "                             where wd.webusercustomer_id = wc.webusercustomer_id" +
	      	    		 "                               and wc.customer_id = ?"+
	      	    		 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand wc.webuser_id = ?)))";
	      	    		 
			// Both branches add two more parameters, 8 and 9, and both are bound to the date seven
			// days before today, not to countDate. With futuredate the filter keeps orders on or
			// after that day, otherwise orders before it, and that day itself is always left out.
			if(futuredate)
				sqlStatement +=	" and trunc(io.orderdate) >= trunc(?)"+
							" and trunc(io.orderdate) <> trunc(?) ";
			else
				sqlStatement +=	" and trunc(io.orderdate) < trunc(?) "+
					" and trunc(io.orderdate) <> trunc(?)";

			String SQL = sqlStatement;
			// The subquery is always left with one open parenthesis from the distribution point
			// filter. The delete closes it and its own IN list with "))", while the plain select
			// closes it with ")".
			if(deleteOrders)
				SQL = sqldelete + sqlStatement +"))";
			else
				SQL = sqlStatement+")";
			stmt = con.prepareStatement(SQL);
			stmt.setLong(1, customerID);
			stmt.setDate(2, countDate);
			stmt.setLong(3, scheduleID);
			stmt.setLong(4, customerID);
			stmt.setLong(5, webUserID);
			stmt.setLong(6, customerID);
			stmt.setLong(7, webUserID);
			stmt.setDate(8, date);
			stmt.setDate(9, date);
			if(deleteOrders)
				stmt.execute();
			else
			{
				// Collect the dates (and users) of the conflicting orders into a question for the user
				rs = stmt.executeQuery();
				boolean ok = false;
				message = this.getResourceBundle().getString("stock.count.error1");
				while(rs.next())				
				{
					ok = true;
					final String d = ABSUtil.formatSimpleDate(rs.getDate(2));
					final String s = rs.getString(3);
					// Each date is added only once, so several conflicting orders on the same day
					// give a single entry. The login name, when present, is added after the
					// stock.count.error2 text.
					if(!message.contains(d))
						message += d+" "+
							(s != null ? this.getResourceBundle().getString("stock.count.error2"):"") +" "+
							(s != null ? rs.getString(3) + " ":"");
				}
				// Returns null when no order matched, so a caller can treat a null result as
				// "nothing conflicts". Otherwise the question ends with the error4 or error3 text
				// and the count date.
				if(ok)
				{
					message += futuredate ? this.getResourceBundle().getString("stock.count.error4") : this.getResourceBundle().getString("stock.count.error3");
					message += " "+ABSUtil.formatSimpleDate(countDate)+" ?";
				}
				else
					message = null;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return message;
	}

	/**
	 * Every matching row builds a new order and loads its delivery days and lines, but only the
	 * order from the last row, the one with the highest ID, is returned. The result is null when
	 * nothing matches.
	 */
	public InternetOrder getInternetOrderForDistributionPoint(Transaction trans, Date date, long customerID,
															  long departmentID, long distributionID, String typeOfMerchandise, int deliveryDayDetermination) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InternetOrder internetorder = null;
		try
		{
			con = trans.getConnection();
			Customer cust = new Customer(customerID);
			pdCustomer.loadInfo(trans, cust);
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, IO.TIMESTAMP, "+
								  "       IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, "+
							      "       DIP.DESCRIPTION, DIP.ACTIVE, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE "+
								  "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "+ 
								  "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "+
								  "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+ 
								  "and IO.ORDERDATE = ? "+ 
								  "and DEP.CUSTOMER_ID = ? "+ 
								  "and DEP.DEPARTMENT_ID = ? "+
								  "and DIP.DISTRIBUTIONPOINT_ID = ? ";
			sqlStatement += " order by IO.INTERNETORDER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, customerID);
			stmt.setLong(3, departmentID);
			stmt.setLong(4, distributionID);
			rs = stmt.executeQuery();
			ArrayList days = new ArrayList();
			while (rs.next())
			{
				long id = rs.getLong(1);
				internetorder = new InternetOrder(id);
				internetorder.setStatus(rs.getInt(2));
				internetorder.setSystemUserID(rs.getLong(3));
				internetorder.setTimestamp(rs.getTimestamp(4));
				internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
				internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
				internetorder.getDistributionPoint().setDescription(rs.getString(7));
				// A null ACTIVE column would throw here; only "Y" counts as active.
				internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y"));
				internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
				internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
				internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
				internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
				internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
				internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(13).equals("Y"));
				internetorder.setDate(date);
				days = pdDepartment.loadDeliveryDays(trans, internetorder.getDistributionPoint().getDepartment().getID());
				internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
				internetorder.setInternetOrderLines(getInternetOrderLines(trans, internetorder, true, true, true, typeOfMerchandise, deliveryDayDetermination));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return internetorder;
	}

	/**
	 * The delete must run before the update, because both select by status 3 and the update moves
	 * those orders to status 2. Only orders that have at least one order line are affected.
	 */
	public void revokeConfirmation(Transaction trans, long customerID, long departmentID, long distributionID, java.sql.Date countDate ) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		try
		{			
			con = trans.getConnection();
			String sql = "delete deliveryvariations "+
						"\nwhere deliveryvariations.deliveryvariations_id in\n "+
						"      (select IOL.DELIVERYVARIATIONS_ID\n "+
						"         from INTERNETORDER     IO,\n"+
						"              INTERNETORDERLINE IOL,\n"+
						"              DEPARTMENT        DEP,\n"+
						"              DISTRIBUTIONPOINT DIP\n"+
						"        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
						"          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
						"          and IO.ORDERDATE = ?\n"+
						"          and IO.Status ="+3+"\n"+
						"          and DEP.CUSTOMER_ID = ?\n"+
						"          and DEP.DEPARTMENT_ID = ?\n"+
						"          and DIP.DISTRIBUTIONPOINT_ID = ?\n"+
						"          and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)";
			stmt = con.prepareStatement(sql);
			stmt.setDate(1, countDate);
			stmt.setLong(2, customerID);
			stmt.setLong(3, departmentID);
			stmt.setLong(4, distributionID);
			stmt.executeUpdate();
			// Closed here because stmt is reused for the update. The finally block only closes the
			// last statement.
			stmt.close();
			String updateOrder ="update INTERNETORDER set INTERNETORDER.Status="+2+"\n"+
							 "where INTERNETORDER.Internetorder_Id in \n "+
							 "      (select distinct IO.INTERNETORDER_ID\n"+
							 "         from INTERNETORDER     IO,\n"+
				   			 "              INTERNETORDERLINE IOL,\n"+
				   			 "              DEPARTMENT        DEP,\n"+
				   			 "              DISTRIBUTIONPOINT DIP\n"+
				   			 "        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
				   		 	 "          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
				   		 	 "          and IO.ORDERDATE = ?\n"+
				   		 	 "          and IO.Status ="+3+"\n"+
				   		 	 "          and DEP.CUSTOMER_ID = ?\n"+
				   			 "          and DEP.DEPARTMENT_ID = ?\n"+
				   			 "          and DIP.DISTRIBUTIONPOINT_ID = ?\n"+
				   		     "          and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)";
            stmt = con.prepareStatement(updateOrder);
            stmt.setDate(1, countDate);
            stmt.setLong(2, customerID);
            stmt.setLong(3, departmentID);
            stmt.setLong(4, distributionID);
            stmt.executeUpdate();				   				    						 				   			 
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public void revokeConfirmationPerInternetOrders(Transaction trans, ArrayList<InternetOrder> orders) throws ServerArchipelException
	{
		Iterator<InternetOrder> it = orders.iterator();
		String ids = "";
		StringBuffer sb = new StringBuffer();
		while(it.hasNext())
		{
			InternetOrder order = it.next();
			sb.append(order.getID());
			sb.append(",");
		}
		ids = sb.toString();
		// Needs at least one order: with an empty list the buffer is empty and substring(0, -1)
		// throws StringIndexOutOfBoundsException before any statement runs. The IDs come from
		// getID() of each order and are joined by commas, e.g. orders 12, 15 and 40 give
		// "12,15,40", which is written straight into the IN lists below.
		ids = ids.substring(0,ids.length()-1);
	    
		Connection con = null;
		PreparedStatement stmt = null;
		try
		{			
			con = trans.getConnection();
			String sql = "delete deliveryvariations "+
						"\nwhere deliveryvariations.deliveryvariations_id in\n "+
						"      (select IOL.DELIVERYVARIATIONS_ID\n "+
						"         from INTERNETORDER     IO,\n"+
						"              INTERNETORDERLINE IOL\n"+
						"        where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID "+
						"          and IO.STATUS ="+3+"\n"+
						"          and IO.INTERNETORDER_ID in ("+ids+"))";
			stmt = con.prepareStatement(sql);
			stmt.executeUpdate();
			stmt.close();
			// Orders with counted quantities go back to status 2, orders without any to status 1
			String updateOrder ="update INTERNETORDER set INTERNETORDER.Status="+2+" \n"+
							 "where INTERNETORDER.Internetorder_Id in ("+ids+") \n"+
							 "  and INTERNETORDER.STATUS ="+3+" \n"+
							 " and exists \n" +
							 "(select 1 \n"+
							 "from internetorderline il \n"+
							 "where il.internetorder_id = INTERNETORDER.Internetorder_Id \n"+
							 "and il.quantity is not null) \n";
            stmt = con.prepareStatement(updateOrder);
            stmt.executeUpdate();
            stmt.close();
            // This must run after the update above: that one has already moved every order with a
            // counted line to status 2, so only orders whose lines all have a null quantity are
            // still at status 3 here.
            updateOrder ="update INTERNETORDER set INTERNETORDER.Status="+1+" \n"+
				 "where INTERNETORDER.Internetorder_Id in ("+ids+") \n"+
				 "  and INTERNETORDER.STATUS ="+3+" \n"+
				 " and not exists \n" +
				 "(select 1 \n"+
				 "from internetorderline il \n"+
				 "where il.internetorder_id = INTERNETORDER.Internetorder_Id \n"+
				 "and il.quantity is not null) \n";
            stmt = con.prepareStatement(updateOrder);
            stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Clears the counted quantity on every line of the matching orders and puts those orders back
	 * to status 1, whatever status they had before.
	 */
	public void clearCountsForDepartment(Transaction trans, long customerID, long departmentID, long distributionID, java.sql.Date countDate ) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		try
		{			
			con = trans.getConnection();
			String sql = "update INTERNETORDERLINE\n"+
						"   set QUANTITY = ? \n where INTERNETORDERLINE.INTERNETORDERLINE_ID in\n "+
						"      (select IOL.INTERNETORDERLINE_ID\n "+
						"         from INTERNETORDER     IO,\n"+
						"              INTERNETORDERLINE IOL,\n"+
						"              DEPARTMENT        DEP,\n"+
						"              DISTRIBUTIONPOINT DIP\n"+
						"        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
						"          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
						"          and IO.ORDERDATE = ?\n"+						
						"          and DEP.CUSTOMER_ID = ?\n"+
						"          and DEP.DEPARTMENT_ID = ?\n"+
						"          and DIP.DISTRIBUTIONPOINT_ID = ?\n"+
						"          and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)";
			stmt = con.prepareStatement(sql);
			int idx = 1;
			// The QUANTITY column is bound as a NUMERIC null, which clears the count instead of
			// writing a zero.
			stmt.setNull(idx++,Types.NUMERIC);
			stmt.setDate(idx++, countDate);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, distributionID);
			stmt.executeUpdate();
			stmt.clearParameters();
			stmt.close();
			String sql2 = "update INTERNETORDER\n"+
			   		 "   set STATUS = ?\n "+
			   		 "where INTERNETORDER.INTERNETORDER_ID in\n "+
			   		 "      (select IO.INTERNETORDER_ID\n "+
			   		 "         from INTERNETORDER     IO,\n"+
			   		 "              DEPARTMENT        DEP,\n"+
			   		 "              DISTRIBUTIONPOINT DIP\n"+
			   		 "        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
			   		 "          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
			   		 "          and IO.ORDERDATE = ?\n"+
			   		 "          and DEP.CUSTOMER_ID = ?\n"+
			   		 "          and DEP.DEPARTMENT_ID = ?\n"+
			   		 "          and DIP.DISTRIBUTIONPOINT_ID = ?)";
			stmt = con.prepareStatement(sql2);
			idx = 1;
			stmt.setInt(idx++, 1);
			stmt.setDate(idx++, countDate);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, distributionID);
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
	}

	public void createInternetOrdersForWeb(Transaction trans, long customerID, long scheduleID, Date date, long webUserID) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = trans.getConnection();
			// The stockcountschedule table is not joined to scd by schedule ID, so sc.customer_id
			// only requires that some schedule exists for this customer. Distribution points are
			// limited to active ones that have a product list. Unlike the delete queries, the
			// department filter here checks the customer's assignments only and does not look at
			// the web user.
			String sql = "select distinct dp.distributionpoint_id\n"+
					     " from stockcountschedule sc,\n"+
					     "      stockcountscheduledist scd,\n"+
					     "      distributionpoint dp\n"+
					     "where scd.stockcountschedule_id = ?\n"+
					     "  and dp.distributionpoint_id = scd.distributionpoint_id\n"+
					     "  and sc.customer_id = ?\n"+
					     "  and dp.active = 'Y'\n" +
					     "  and ((dp.department_id in (select wd.department_id\n"+
					     "                                from webusercustomer wc, webuserdepartment wd\n"+
					     "                               where wd.webusercustomer_id = wc.webusercustomer_id\n"+
					     "                                 and wc.customer_id = ?))\n"+
					     "   or  (not exists (select 1\n"+
					     "                      from webusercustomer wc, webuserdepartment wd\n"+
					     "                     where wd.webusercustomer_id = wc.webusercustomer_id\n"+
					     "                       and wc.customer_id = ?)))\n"+
					     "  and exists (select 1\n"+
					     "                from productlistperdistribpoint plpd\n"+
					     "               where plpd.distributionpoint_id = dp.distributionpoint_id)";
					     
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, scheduleID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, customerID);
			rs = stmt.executeQuery();
			InternetOrder internetOrder = null;
			while (rs.next())
			{
				long dep = rs.getLong(1);
				// An ID of -1 marks a new order that create() is expected to insert. Each distinct
				// distribution point gets one status 1 order for the given date and web user.
				internetOrder = new InternetOrder(-1L);
				internetOrder.setDistributionPoint(new DistributionPoint(dep));
				internetOrder.setDate(date);
				internetOrder.setStatus(1);
				internetOrder.setWebUser(new WEBUser(webUserID));
				create(trans, internetOrder);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
	}
}
