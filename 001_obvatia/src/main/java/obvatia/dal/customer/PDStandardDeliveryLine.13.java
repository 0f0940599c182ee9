package obvatia.dal.customer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
    implements IPDStandardDeliveryLine {
    
	/**
	 * Decides whether a line with this customer, distribution point, product, size and finishing
	 * method is active on the delivery date. The sum counts lines whose end date is on or after
	 * the delivery date. nvl turns the sum of an empty set into 0. The aggregate always returns
	 * one row, so the else branch is reached only if the driver returns no row.
	 */
	@Override
    public boolean checkActiveSDLForPNGeneration(final Transaction trans,
    											 final long customerId,
    											 final long productId,
                                                 final long sizeId,
                                                 final long finishingmId,
                                                 final long distributionpointId,
                                                 final Date deliveryDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	    	final String sqlStatement = "select nvl(sum(case "
	    								+ "                when sdl.dateinactive >= ? then 1 "
	    								+ "                else 0 "
	    								+ "                end), 0) sdl_active, "
	    								+ "        count(sdl.standarddeliveryline_id) sdl_total "
	    								+ "from standarddeliveryline sdl, "
	    								+ "productlistperdistribpoint plpd, "
	    								+ "distributionpoint dp, "
	    								+ "department d "
	    								+ "where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id "
	    								+ "and plpd.distributionpoint_id = ? "
	    								+ "and plpd.distributionpoint_id = dp.distributionpoint_id "
	    								+ "and dp.department_id = d.department_id "
	    								+ "and d.customer_id = ? "
	    								+ "and plpd.product_id = ? "
	    								+ "and plpd.sizedefinition_id = ? "
	    								+ "and plpd.finishingmethod_id = ? ";
	    	stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        // The delivery date is the first placeholder because it sits in the select list, ahead
	        // of the where clause.
	        stmt.setDate(idx++, deliveryDate);
	        stmt.setLong(idx++, distributionpointId);
	        stmt.setLong(idx++, customerId);
	        stmt.setLong(idx++, productId);
	        stmt.setLong(idx++, sizeId);
	        stmt.setLong(idx++, finishingmId);
	        rs = stmt.executeQuery();
	        if(rs.next()){
	        	// true when a line is still active on the date, or when there is no line at all
	        	return rs.getLong(1)>0 || rs.getLong(2) == 0 ;
	        }else{
	        	return false;
	        }
	    }catch (SQLException sqle) {
	            // The handler takes the SQL error. If control returns here, the method answers
	            // false.
	            ExceptionHandlerServer.handle(sqle);
	    }finally {
	        DbUtils.close(rs, stmt);
	    }
	    return false;
	}

	/**
	 * Returns true when at least one standard delivery line for this customer and route stop
	 * matches the date conditions below, using the same line filter as the update method.
	 * drivingDayID is not used. SQL errors go to the handler, and false is returned if control
	 * comes back.
	 */
	@Override
    public boolean existsDeliveryStandardLinesStartDate(final Transaction trans,
            final long customerID, final long routeStopID,
            final long drivingDayID, final Date newActiveDate,
            final Date prevDateActive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                final String sqlStatement = "select sdl.standarddeliveryline_id"+
                        "\n  from standarddelivery       sd,"+
                        "\n       standarddeliveryline   sdl,"+
                        "\n       productlistpercustomer plpc,"+
                        "\n       routestop              rs "+
                        "\n where sdl.standarddelivery_id = sd.standarddelivery_id"+
                        "\n   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id"+                        
                        "\n   and (nvl(rs.deliverypoint_id, 0) = 0"+
                        "\n        or (select dp.deliverypoint_id"+
                        "\n                from distributionpoint dp"+
                        "\n               where dp.distributionpoint_id = sd.distributionpoint_id) =" +
                        "\n        rs.deliverypoint_id) "+
                        "\n   and rs.routestop_id = ?"+
                        "\n   and plpc.customer_id = ?"+
                        "\n   and sdl.deliveryscheme_id in"+
                        "\n       (select dss.deliveryscheme_id"+
                        "\n          from deliveryschemesperstop dss"+
                        "\n         where dss.routestop_id = rs.routestop_id"+
                        "\n           and dss.customer_id = ?)"+                        
                        "\n   and ( sdl.dateactive = ? "+ 
                        "\n         or (sdl.dateactive <= ? and sdl.dateactive>= ?)"+
                        "\n         and (sdl.dateinactive <=? and sdl.dateinactive>=?)"+
                        "\n       )";
  
                stmt = con.prepareStatement(sqlStatement);
                // The parameters bind in the order of the placeholders: the route stop, then the
                // customer twice (the line filter and the schemes-per-stop subquery), then the
                // dates.
                int idx = 1;
                stmt.setLong(idx++, routeStopID);
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, customerID);                
                stmt.setDate(idx++, prevDateActive); 
                stmt.setDate(idx++, prevDateActive);
                stmt.setDate(idx++, newActiveDate);
                
                stmt.setDate(idx++, prevDateActive);
                stmt.setDate(idx++, newActiveDate);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
	
    /**
     * Shifts the start of every standard delivery line for this customer at this route stop from
     * the previous start date to the new one. Lines that ended just before the old start get their
     * end date moved along with it. Lines that then cover a single day are removed, together with
     * their temporary stops. The statements run on the caller's transaction, and their order
     * matters. drivingDayID is not used.
     */
    @Override
    public void updateAllDeliveryStandardLinesStartDate(final Transaction trans, final long customerID,
            final long routeStopID, final long drivingDayID, final Date newActiveDate, final Date prevDateActive)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update standarddeliveryline sdll"
                    +"\n   set sdll.timestamp     = ?,"
                    +"\n       sdll.systemuser_id = ?,"
                    +"\n       sdll.dateactive    = LEAST(?, sdll.dateinactive)"
                    +"\n where sdll.standarddeliveryline_id in"
                    +"\n       (select sdl.standarddeliveryline_id"
                    +"\n          from standarddelivery       sd,"
                    +"\n               standarddeliveryline   sdl,"
                    +"\n               productlistpercustomer plpc,"
                    +"\n               routestop rs"
                    +"\n         where sdl.standarddelivery_id = sd.standarddelivery_id"
                    +"\n           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id"
                    
                    +"\n           and ( nvl(rs.deliverypoint_id,0)=0 "
                    +"\n                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id"
                    +"\n               )"

                    +"\n           and rs.routestop_id = ?"
                    +"\n           and plpc.customer_id = ?"
                    
                    +"\n           and sdl.deliveryscheme_id in"
                    +"\n               (select dss.deliveryscheme_id"
                    +"\n                  from deliveryschemesperstop dss"
                    +"\n                 where dss.routestop_id = rs.routestop_id"
                    +"\n                   and dss.customer_id = ?)"
                    +"\n           and (sdl.dateactive = ?" 
                    +"            or (sdl.dateactive <= ? and sdl.dateactive>= ?)))"; 
                    
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Each update stamps the time and the session user. This needs a session with a system
            // user profile.
            stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis())); 
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setDate(idx++, newActiveDate);
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, prevDateActive); 
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
        
            stmt.close();
        	        	
        	// This runs after the start dates are moved, so it works on the shifted rows. LEAST in
        	// the first update and GREATEST here can leave lines whose start and end fall on the
        	// same day; the deletes below remove those lines.
        	sqlStatement = "update standarddeliveryline sdll"
                  +"\n   set sdll.timestamp     = ?,"
                  +"\n       sdll.systemuser_id = ?,"
                  +"\n       sdll.dateinactive    = GREATEST(?, sdll.dateactive)"
                  +"\n where sdll.standarddeliveryline_id in"
                  +"\n       (select sdl.standarddeliveryline_id"
                  +"\n          from standarddelivery       sd ,"
                  +"\n               standarddeliveryline   sdl,"
                  +"\n               productlistpercustomer plpc, "
                  +"\n               routestop rs"
                  +"\n         where sdl.standarddelivery_id = sd.standarddelivery_id"
                  +"\n           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id"
                  
                  +"\n           and ( nvl(rs.deliverypoint_id,0)=0 "
                  +"\n                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id"
                  +"\n               )"
                  
             
                  +"\n           and rs.routestop_id = ?"
                  +"\n           and plpc.customer_id = ?"
                  
                  +"\n           and sdl.deliveryscheme_id in"
                  +"\n               (select dss.deliveryscheme_id"
                  +"\n                  from deliveryschemesperstop dss"
                  +"\n                 where dss.routestop_id = rs.routestop_id"
                  +"\n                   and dss.customer_id = ?)"
                  
                  +"\n           and (sdl.dateinactive = ?"
                  +"           or (sdl.dateinactive <=? and sdl.dateinactive>=?)))";
            
			stmt = con.prepareStatement(sqlStatement);
            idx = 1;

            stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis())); 
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // Lines that ended on the day before the new start are moved to end on that day, so
            // they stay adjacent to the lines starting on the new date. GREATEST keeps the end
            // date from falling before the line's start date. For example, a new start of 10 March
            // gives an end date of 9 March.
            stmt.setDate(idx++, ABSUtil.getDatePlusDays(newActiveDate, -1));
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            
            // The first bound date is one day before the previous start, matching lines that ended
            // just before the old start. The range then covers the end dates between the previous
            // start and the new start.
            stmt.setDate(idx++, ABSUtil.getDatePlusDays(prevDateActive,-1)); 
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
            
            stmt.close();        	        	

            // Temporary delivery stops that refer to a line whose start and end fall on the same
            // day are deleted first, before the line itself is deleted below. Rows that still
            // reference the line would otherwise be left behind when it goes.
            sqlStatement = "delete from temporarydeliverystop tds"+
                    "\n where tds.standarddeliveryline_id in"+
                    "\n       (select sdl.standarddeliveryline_id"+
                    "\n          from standarddelivery       sd,"+
                    "\n               standarddeliveryline   sdl,"+
                    "\n               productlistpercustomer plpc,"+
                    "\n               routestop              rs"+
                    "\n         where sdl.standarddelivery_id = sd.standarddelivery_id"+
                    "\n           and sdl.productlistpercustomer_id =" +
                    "\n               plpc.productlistpercustomer_id"+
                    "\n           and (nvl(rs.deliverypoint_id, 0) = 0 or"+
                    "\n               (select dp.deliverypoint_id"+
                    "\n                   from distributionpoint dp"+
                    "\n                  where dp.distributionpoint_id = sd.distributionpoint_id) =" +
                    "\n               rs.deliverypoint_id)" +
                    "\n           and rs.routestop_id = ?" +
                    "\n           and plpc.customer_id = ?" +
                    "\n           and sdl.deliveryscheme_id in"+
                    "\n               (select dss.deliveryscheme_id"+
                    "\n                  from deliveryschemesperstop dss"+
                    "\n                 where dss.routestop_id = rs.routestop_id"+
                    "\n                   and dss.customer_id = ?)"+
                    "\n           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";
			
			stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            
            stmt.executeUpdate();
            
            // Temporary rent stops refer to the same lines, so they are deleted for the same
            // reason and before the lines themselves.
            sqlStatement = "delete from temporaryrentstop trs"+
                    "\n where trs.standarddeliveryline_id in"+
                    "\n       (select sdl.standarddeliveryline_id"+
                    "\n          from standarddelivery       sd,"+
                    "\n               standarddeliveryline   sdl,"+
                    "\n               productlistpercustomer plpc,"+
                    "\n               routestop              rs"+
                    "\n         where sdl.standarddelivery_id = sd.standarddelivery_id"+
                    "\n           and sdl.productlistpercustomer_id =" +
                    "\n               plpc.productlistpercustomer_id"+
                    "\n           and (nvl(rs.deliverypoint_id, 0) = 0 or"+
                    "\n               (select dp.deliverypoint_id"+
                    "\n                   from distributionpoint dp"+
                    "\n                  where dp.distributionpoint_id = sd.distributionpoint_id) =" +
                    "\n               rs.deliverypoint_id)" +
                    "\n           and rs.routestop_id = ?" +
                    "\n           and plpc.customer_id = ?" +
                    "\n           and sdl.deliveryscheme_id in"+
                    "\n               (select dss.deliveryscheme_id"+
                    "\n                  from deliveryschemesperstop dss"+
                    "\n                 where dss.routestop_id = rs.routestop_id"+
                    "\n                   and dss.customer_id = ?)"+
                    "\n           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";

			DbUtils.close(stmt); 
			stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            
            stmt.executeUpdate();

		// The lines are deleted last, after both kinds of temporary stop that reference them.
		// trunc compares only the calendar day, so any time part on either date is ignored.
		sqlStatement = "delete from standarddeliveryline sdl2 where \n"
				+ "sdl2.standarddeliveryline_id in (                     \n"
				+ "        select sdl.standarddeliveryline_id\n"
				+ "  from standarddelivery       sd,\n"
				+ "       standarddeliveryline   sdl,\n"
				+ "       productlistpercustomer plpc,\n"
				+ "       routestop              rs\n"
				+ " where sdl.standarddelivery_id = sd.standarddelivery_id\n"
				+ "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
				+ "   and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
				+ "       (select dp.deliverypoint_id\n"
				+ "           from distributionpoint dp\n"
				+ "          where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
				+ "       rs.deliverypoint_id)\n"
				+ "   and rs.routestop_id = ?\n"
				+ "   and plpc.customer_id = ?\n"
				+ "   and sdl.deliveryscheme_id in\n"
				+ "       (select dss.deliveryscheme_id\n"
				+ "          from deliveryschemesperstop dss\n"
				+ "         where dss.routestop_id = rs.routestop_id\n"
				+ "           and dss.customer_id = ?)    \n"
				+ "   and trunc(sdl.dateactive) = trunc(sdl.dateinactive)\n"
				+ ")";

		DbUtils.close(stmt);
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, routeStopID);
		stmt.setLong(idx++, customerID);
		stmt.setLong(idx++, customerID);

		stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(stmt);
	    }
	}

    /**
     * Asks the application server whether the module is present. Any exception, including a
     * missing server instance, is treated as the module not being there.
     */
    private boolean hasRelatedLoanBilling() {

        boolean hasRelatedLoanBilling = false;

        try {
            hasRelatedLoanBilling = AppServer.getInstance().hasModule("RELATEDLOANBILLING");
        } catch (Exception e) {
            hasRelatedLoanBilling = false;
        }
        return hasRelatedLoanBilling;
    }
    
    /**
     * Returns the packing remark of a line that covers today for this product and size. Returns
     * null when no line covers today or when every remark is empty.
     */
    @Override
    public String getPackingInstructionsForProduct(final Transaction trans,
												   final long distributionPointID,
												   final long productID,
												   final long sizeDefinitionID,
												   final long customerID) 
    	throws ServerArchipelException {
    	Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // "Today" comes from the server clock. The value is passed as a date in the between test
        // against the start and end of each line.
        Date today = new Date(System.currentTimeMillis());
        try {
            try {
                String sqlStatement = "select sdl.remarkforpackinginstructions"
                                    + "\n  from standarddeliveryline sdl, productlistperdistribpoint plpd"
                                    + "\n where sdl.productlistperdistribpoint_id ="
                                    + "\n       plpd.productlistperdistribpoint_id"
                                    + "\n   and plpd.product_id = ?"
                                    + "\n   and plpd.sizedefinition_id = ?"
                                    + "\n   and (? between sdl.dateactive and sdl.dateinactive)";
                
                // A distribution point id of 0 or less means no single point was given. The search
                // then widens to every distribution point in any department of the customer.
                // Either way the filter uses parameter 4, so the two branches must stay in step
                // with the binding below.
                if (distributionPointID > 0) {
                    sqlStatement += " and plpd.distributionpoint_id =? ";
                }
                else {
                	sqlStatement += " and plpd.distributionpoint_id in"
                                  + "\n       (select dp.distributionpoint_id"
                                  + "\n           from distributionpoint dp"
                                  + "\n          where dp.distributionpoint_id = plpd.distributionpoint_id"
                                  + "\n          and dp.department_id in"
                                  + "\n                (select dep.department_id"
                                  + "\n                   from department dep"
                                  + "\n                  where dep.customer_id = ?)) ";
                };
                
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                stmt.setLong(2, sizeDefinitionID);
                stmt.setDate(3, today);
                
                if (distributionPointID > 0) {
                    stmt.setLong(4, distributionPointID);
                }
                else {
                    stmt.setLong(4, customerID);
                };
                
                rs = stmt.executeQuery();
                String instructions = null;
                // first non-empty remark wins
                while (rs.next()) {
                	instructions = rs.getString(1);
                	if (instructions != null && instructions.length() > 0) {
                		return instructions;
                	};
                };
            }
            catch (Exception e) {
            	ExceptionHandlerServer.handle(e);
            }
    	} 
		finally {
			DbUtils.close(rs, stmt);
    	};
    	return null;
    };
    
    /**
     * The caller supplies selectIn as an SQL fragment that is pasted into the IN list as it
     * stands. It must be a subquery or a list that returns standard delivery line ids.
     */
    private String getSqlDelAmount(String selectIn) {
    	return
    		"select STANDARDDELIVERYLINE_ID, STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
    		" STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
    		" from STANDARDDELIVERYAMOUNT , DAY where " +
    		"  STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID AND " +
    		" STANDARDDELIVERYLINE_ID in (" + selectIn + ")"
    	;
    };
    
    /**
     * The two union branches split the matching lines of this standard delivery into those active
     * on the delivery date (tag 1) and those not active on it (tag 2). Each branch returns one
     * count row, and ORDER BY 1 puts the active row first.
     */
    @Override
    public boolean isSDLOnlyNotActive(final Transaction trans, long stdDeliveryID, 
    										  DeliveryVariations dv, Date deliveryDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    boolean res = false;
	    try {
	    	String sqlStatement = "SELECT 1, COUNT(1) "
	    			+ "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "
	    			+ " WHERE SDL.STANDARDDELIVERY_ID = ? "
	    			+ "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "
	    			+ "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "
	    			+ "   AND PLPD.PRODUCT_ID = ? "
	    			+ "   AND PLPD.SIZEDEFINITION_ID = ? "
	    			+ "   AND PLPD.FINISHINGMETHOD_ID = ? "
	    			+ "   AND SDL.DATEACTIVE <= ? "
	    			+ "   AND SDL.DATEINACTIVE >= ? "
	    			+ " UNION ALL SELECT 2, COUNT(1) "
	    			+ "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "
	    			+ " WHERE SDL.STANDARDDELIVERY_ID = ? "
	    			+ "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "
	    			+ "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "
	    			+ "   AND PLPD.PRODUCT_ID = ? "
	    			+ "   AND PLPD.SIZEDEFINITION_ID = ? "
	    			+ "   AND PLPD.FINISHINGMETHOD_ID = ? "
	    			+ "   AND NOT(SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ?) "
	    			+ " ORDER BY 1 ASC ";
	    	stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				// This block of parameters belongs to the first branch. The same six values repeat
				// below for the second branch, in the same order.
				stmt.setLong(idx++, stdDeliveryID);
				// The distribution point, product, size definition and finishing method of the
				// variations object must all be set.
				stmt.setLong(idx++, dv.getDistributionPoint().getID());
				stmt.setLong(idx++, dv.getProduct().getID());
				stmt.setLong(idx++, dv.getSizeDefinition().getID());
				stmt.setLong(idx++, dv.getFinishingMethod().getID());
				stmt.setDate(idx++, deliveryDate);
				stmt.setDate(idx++, deliveryDate);
				stmt.setLong(idx++, stdDeliveryID);
				stmt.setLong(idx++, dv.getDistributionPoint().getID());
				stmt.setLong(idx++, dv.getProduct().getID());
				stmt.setLong(idx++, dv.getSizeDefinition().getID());
				stmt.setLong(idx++, dv.getFinishingMethod().getID());
				stmt.setDate(idx++, deliveryDate);
				stmt.setDate(idx++, deliveryDate);
				rs = stmt.executeQuery();
				while(rs.next()){
					res = rs.getInt(1) == 0;
					if(res){
						res = rs.getInt(1) > 0;
					}
				}
				
	    }catch (SQLException sqle) {
	            ExceptionHandlerServer.handle(sqle);
	      
	    }finally {
	        DbUtils.close(rs, stmt);
	    }
	    return res;
	}   
    
};
