package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	/**
	 * This field is used for plant lookups in getPlantForWOProcessingStockroom.
	 */
	private IPDPlant pdPlant;
	
	@Override
	public void updateWorkOrderRemark(Transaction trans, long wo_id, String remark) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        
        try {
            String sqlStatement = " UPDATE workorder wo " +
            					  " SET wo.remark = ?, wo.systemuser_id = ?, wo.timestamp = ? " +
            					  " WHERE wo.workorder_id = ?  ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, remark);
            // Each update records the session user and the current time as the last change to the
            // row.
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            // The timestamp is taken from the application server clock, not the database clock.
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wo_id);
            
            // The update count is not checked, so an unknown work order id changes nothing and
            // raises no error.
            stmt.executeUpdate();
        }
        catch(Exception e) {
        	// Failures are passed to the server handler, which may rethrow them as
        	// ServerArchipelException.
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
	}
	
	private ABSResourceBundle getServerResourceBundle() {  
		return getResourceBundle("ServerMessages_Res");  
	}  
	
	@Override
	public WorkOrder getMinimumInfoForAvailability(Transaction trans, long workOrderLineId) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        
        try {
            String sqlStatement = "select wo.workorder_id,\n" + 
            					  "       wo.weareremployment_link_id,\n" + 
            					  "       cl.customer_id,\n" + 
            					  "       c.customertype\n" + 
            					  "  from workorderline wol,\n" + 
            					  "\t\t\t\tworkorder wo left outer join\n" + 
            					  "       customer_link cl left outer join customer c on cl.customer_id = c.customer_id\n" + 
            					  "       on wo.customer_link_id = cl.customer_link_id\n" + 
            					  " where wo.workorder_id = wol.workorder_id\n" + 
            					  "   and wol.workorderline_id = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, workOrderLineId);
            
            rs = stmt.executeQuery();
            
            // Only the first matching row is read; if the line id is unknown, null is returned
            // rather than an exception.
            if (rs.next()) {
            	int idx = 1;
            	wo = new WorkOrder(rs.getLong(idx++));
            	// A null wearer employment link reads as 0 from getLong, so wasNull decides
            	// whether a WearerEmployment is attached.
            	long id = rs.getLong(idx++);
            	if (!rs.wasNull()) {
        			wo.setWearerEmployment(new WearerEmployment(id));
            	}
            	// The customer id comes from an outer join, so it is SQL NULL when the work order
            	// has no customer link; wasNull tells that apart from an id of 0.
            	id = rs.getLong(idx++);
            	if (!rs.wasNull()) {
        			wo.setCustomer(new Customer(id));
        			// The customer type is read only when a customer id is present. It is not
        			// null-checked, so a null customer type arrives as 0.
        			wo.getCustomer().setCustomerType(rs.getInt(idx++));
            	}
            	else {
            		// The column is skipped so that idx stays on the next column whether or not a
            		// customer was found. Keep it in step if columns are added after customertype.
            		idx++;
            	}
            }
        }
        catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
		
		return wo;
	}
	
	private java.sql.Date getDateFrom() {
		// The date range and other filters are kept in session variables, so they last across
		// calls in the same session; null is returned when none is set.
		return (java.sql.Date)getSessionVariable("dateFrom", null);
	}
	
	private void setDateFrom(java.sql.Date dateFrom) {
		setSessionVariable("dateFrom", dateFrom);
	}
	
	private java.sql.Date getDateTo() {
		return (java.sql.Date)getSessionVariable("dateTo", null);
	}
	
	private void setDateTo(java.sql.Date dateTo) {
		setSessionVariable("dateTo", dateTo);
	}	
	
	private int getExistSubst() {
		return getSessionVariableIntegerType("existSubst", 0);
	}
	
	void setExistSubst(int existSubst) {
		setSessionVariable("existSubst", existSubst);
	}
	
	long getCustomerSelID() {
		// The default -1 means no customer is selected.
		return getSessionVariableLongType("customerSelID", -1L);
	}
	
	void setCustomerSelID(long customerSelID) {
		setSessionVariable("customerSelID", customerSelID);
	}
	
	private int getTabNr() {
		return getSessionVariableIntegerType("tabNr", 0);
	}
	
	private void setTabNr(int tabNr) {
		setSessionVariable("tabNr", tabNr);
	}
	
	private byte getRetrieveDataOption() {
		return getSessionVariableByteType("retrieveDataOption", (byte)0);
	}
	
	private void setRetrieveDataOption(byte retrieveDataOption) {
		setSessionVariable("retrieveDataOption", retrieveDataOption);
	}
	
	private int getDateSelect() {
		// The default date selection is 1 when the session holds no value.
		return getSessionVariableIntegerType("dateSelect", 1);
	}
	
	private void setDateSelect(int dateSelect) {
		setSessionVariable("dateSelect", dateSelect);
	}
	
	private String getSelectForLineNumberStatement() {
		// Each branch picks the first non-null plant department code: first the one on the
		// department, then the one on the customer. The work order's link columns are tried in
		// order: wearer employment, then distribution point, then customer. When none of these is
		// set the result is an empty string. The alias a must be the work order table in the
		// enclosing query.
		return "  case \n" +
			   "  when a.weareremployment_link_id is not null then \n" +
			   "    coalesce( \n" +
			   "      (select pd.code  \n" +
			   "        from weareremployment we, distributionpoint dip, \n" +
			   "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.weareremployment_link_id = we.weareremployment_id and \n" +          
			   "              we.distributionpoint_id = dip.distributionpoint_id and \n" +
			   "              dip.department_id = d.department_id), \n" +
			   "      (select pd.code  \n" +
			   "        from weareremployment we, distributionpoint dip, department d, \n" +
			   "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.weareremployment_link_id = we.weareremployment_id and \n" +          
			   "              we.distributionpoint_id = dip.distributionpoint_id and \n" +
			   "              dip.department_id = d.department_id and \n" +
			   "              d.customer_id = c.customer_id) \n" +
			   "    ) \n" +
			   "  when a.distributionpoint_link_id is not null then \n" +
			   "    coalesce( \n" +
			   "      (select pd.code  \n" +
			   "        from distributionpoint dip, \n" +
			   "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n" +            
			   "              dip.department_id = d.department_id), \n" +
			   "      (select pd.code  \n" +
			   "        from distributionpoint dip, department d, \n" +
			   "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n" +       
			   "              dip.department_id = d.department_id and \n" +
			   "              d.customer_id = c.customer_id) \n" +
			   "    ) \n" +
			   "  when a.customer_link_id is not null then \n" +
			   "      (select pd.code \n" +
			   "        from customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.customer_link_id = c.customer_id) \n" +
			   "  else '' \n" +
			   "  end ";
	}
	
	@Override
	public void updateWorkOrderInvoiceBusinessUnit(Transaction trans, long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
            String sqlStatement = "update WORKORDER \n" +
							      "set INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
							      "where WORKORDER_ID = ? ";
            // The index is advanced after each bind, so the order of the set calls must match the
            // order of the placeholders.
            int index = 1;
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(index++, invoiceBusinessUnitId);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workorderId);
            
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
	public Plant getPlantForWOProcessingStockroom(Transaction trans, long workOrderID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Plant plant = null;
        
        try {
            String sqlStatement = " SELECT BU.PLANT_ID " +
              "  FROM WORKORDER WO, STOCKROOM SR, BUSINESSUNIT BU" +
             "  WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID" +
               "   AND SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID" +
               "   AND WO.WORKORDER_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, workOrderID);
            
            rs = stmt.executeQuery();
            
            // When the processing stockroom or its managing business unit is missing, the inner
            // join gives no row and the method returns null.
            if (rs.next()) {
                plant = new Plant(rs.getLong(1));
                // The plant row only carries the id; the rest of the plant data is loaded into the
                // same object through the plant delegate.
                pdPlant.loadInfo(trans, plant);
            } 
        }
        catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        
		return plant;
	}
	
	@Override
	public double getSalesOrderLinesTotalNetAmount(Transaction trans, long woID) throws ServerArchipelException, SQLException {
	    // Unlike the lookups further down, SQL errors from the function call propagate unchanged
	    // to the caller; only the statement is closed.
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        // The JDBC escape syntax calls a stored function whose return value becomes out
	        // parameter 1.
	        stmt  = conn.prepareCall("{ ? = call PACK_TRADE.GetSalesOrderLinesTotalNetAmt(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        // The return value is registered as parameter 1, so it is read from index 1 after the
	        // work order id has been bound as parameter 2.
	        result = stmt.getDouble(1);
	    } finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderLinesEmblemTotalNetAmount(Transaction trans, long woID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotNetAmt( ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderTotalVAT(Transaction trans, long woID, long plantID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalVAT(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // The plantID argument is not used. The plant passed to the function is always the one
	        // of the session's current business unit.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderTotalNetAmount(Transaction trans, long woID, long plantID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalNetAmount(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // As in getSalesOrderTotalVAT, the plant comes from the session's current business
	        // unit and not from the plantID parameter.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}

	@Override
	public double getSalesOrderTotalGrossAmount(Transaction trans, long woID, long plantID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalGrossAmount(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // The plant comes from the session's current business unit; the plantID parameter is
	        // ignored here as well.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderLinesWeight(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTheoreticalWeight(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // A NO_DATA_FOUND error from the function is treated as a weight of 0. Any other
            // SQLException is not rethrown, and result stays 0 as well.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	// Closing is wrapped in its own try so that a close failure goes through the server
	    	// handler instead of escaping this method.
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}
	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderTransportCosts(Transaction trans, long woID, long plantID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0.0d;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTransportCosts(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // The plant is taken from the session's current business unit, not from the plantID
	        // argument.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // NO_DATA_FOUND means there are no transport costs, so 0 is returned. Other SQL errors
            // also leave the 0.0 default in place.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderDeliveryTermUnitPrice(Transaction trans, long woID, double weight, java.sql.Date date) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetDeliveryTermUnitPrice(?, ?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        stmt.setDouble(idx++, weight);
	        stmt.setDate(idx++, date);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // When no delivery term price is found the unit price is 0. Other SQL errors fall
            // through to the same 0 result.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderLinesTotalAmount(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesTotalAmount(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // NO_DATA_FOUND gives 0. Other SQLExceptions are caught here and also give 0, so the
            // rollback below is only reached by non-SQL exceptions.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        } catch (Exception e) {
            // This is the only amount lookup that rolls back the caller's transaction before
            // handing the error on.
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderLinesTotalDiscount(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesTotalDisc(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // A discount total with no data is reported as 0. Other SQL errors leave result at its
            // default of 0.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}
	
	@Override
	public double getSalesOrderLinesEmblemTotalAmount(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // NO_DATA_FOUND yields 0 for the emblem total; other SQL errors are swallowed and also
            // yield 0.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}
	
}
