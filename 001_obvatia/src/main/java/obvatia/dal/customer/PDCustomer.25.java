package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@Override
	public long getFirstFreeCustomerNumber(Transaction trans, long custMin, long custMax) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long   n = 0;
		try {
			long nPruef = -1;
			String sqlStatement = " select CUSTOMERNUMBER  "+
    			                  " from CUSTOMER ";
			if (custMin != -1 && custMax != -1) {
				sqlStatement += " where customernumber >= ? and customernumber <= ? ";
			}
			sqlStatement += " order by CUSTOMERNUMBER ";
			stmt  = con.prepareStatement(sqlStatement);
			if (custMin != -1 && custMax != -1) {
    		   stmt.setLong(1, custMin); 
    		   stmt.setLong(2, custMax);
			}
			rs = stmt.executeQuery();
			while (rs.next()){
				n = rs.getLong(1);
			    // Since the rows are sorted, the first jump of more than one marks the lowest free
			    // number.
			    if ((nPruef != -1) && (n - nPruef) > 1){  // wenn was dazwischen liegt
					n = nPruef + 1;
					return n;
				}
				// This check runs only on the first row: if the smallest number is above the lower
				// bound (1, or custMin), the lower bound itself is free.
				if ((nPruef == -1) && 
					((n > 1 && custMin == -1) || (custMin != -1 && n > custMin)) ){  // oder nicht 1 und nichts dazwischen
					n = (custMin == -1 ? 1 : custMin);
					return n;
				}
				nPruef = n;
			}
			// The range counts as full only when the last number read equals custMax. With no gap,
			// the next number is then outside the range.
			if (custMin != -1 && custMax != -1 && nPruef == custMax) {  // range is full
				n = -1;
			    return n;
			}
			if (nPruef == -1) {  // no customer numbers found: start at the lower bound
				n = (custMin == -1 ? 1 : custMin);
				return n;
			}
			n = nPruef + 1;  // the easy option: next (not used) customer number
		} catch (Exception e) {
			ExceptionHandlerServer.handle( e );
		}finally{
			DbUtils.close(rs, stmt);
		}
		return n;
	}

	@Override
	public long getFirstFreeCustomerNumberCRM(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long   n = 0;
		try {
			int defaultCustNr = AppServer.getIntSettingValue("DEFAULTCUSTOMERNR");		
			if(defaultCustNr == 2){
				boolean isFreeNr = false;
				n = getMaxCustomerNumber(trans);
				stmt = con.prepareStatement("select absdeltocustomernr "+ 
											"      from  customerinterface "+
											"  where absdeltocustomernr = ?");
				// Probing starts at the value from getMaxCustomerNumber itself, not one above it.
				// It moves up by one while customerinterface already holds that delivery-to
				// number.
				while(!isFreeNr){
				   stmt.setLong(1,  n);
				   rs = stmt.executeQuery();
				   if(rs.next()){
					   n = n+1;
				   }else{
					   isFreeNr = true;
				   }
				}
			}else{
			    // This finds the lowest customer number whose successor is free in both tables. It
			    // never returns a number below the smallest existing one. If no row matches, the
			    // result stays 0.
			    stmt  = con.prepareStatement("select CUSTOMERNUMBER \n"+
                                             "      from CUSTOMER c \n"+
			                                 "      where\n"+
			                                 "       (c.customernumber + 1 )not in (select customernumber from customer ) and \n"+ 
			                                 "       (c.customernumber + 1) not in (select absdeltocustomernr from customerinterface where absdeltocustomernr is not null)  \n"+
			                                 "       order by CUSTOMERNUMBER ");	
				
			    rs = stmt.executeQuery();
				if (rs.next()) {
					n = rs.getLong(1);
					n = n+1;
				}
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle( e );
		}finally {
			DbUtils.close(rs, stmt);
		}
		return n;
	}

	

	@Override
	public ArrayList existsCustomersForMasterAccount(Transaction trans, long masterAccountID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList ar = new ArrayList();
        try{
           sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> MASTERACCOUNT_ID AND MASTERACCOUNT_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, masterAccountID);
           rs = stmt.executeQuery();
           Customer c = null;
           while(rs.next()){
                   c = new Customer(rs.getLong(1));
                   ar.add(c);
           }
        }catch (Exception e) {
    		ExceptionHandlerServer.handle( e );
    	}finally {
   			DbUtils.close(rs, stmt);
        }
        return ar;
	}
	
	@Override
	public boolean isPayByCustomerForOthers(Transaction trans, long customerID)	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select 1 \n"+
			               "from customer c, customerbillinginfo cbi\n"+
			               "where cbi.customer_id = c.customer_id \n"+
			               "and cbi.paybycustomer_link_id = ? \n"+
			               "and cbi.customer_id <> ? \n" +
			               "and c.active =  ? ";
			stmt  = con.prepareStatement(sqlStatement); 			
			stmt.setLong(1, customerID);            
            stmt.setLong(2, customerID);
            stmt.setString(3, "Y");
            rs = stmt.executeQuery();
            if (rs.next()){
            	return true;
            }else{
            	return false;
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}

	@Override
	public void updateLastSurveyDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());   
    	String sqlStatement = null;
		try {
		   // Each update also stamps the acting system user and the server time. An unknown
		   // customerID updates no row.
		   sqlStatement = "update CUSTOMER set LASTSURVEYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
	       stmt.setDate(1, date);
	       stmt.setLong(2, trans.getSysUserID());
	       stmt.setTimestamp(3, timestamp);
	       stmt.setLong(4, customerID);
	       stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}	

	@Override
	public boolean isCustomerInscanBasedForecast(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
    	
        try{
            sqlStatement = "SELECT inscanbasedforecast FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();            
            if(!rs.next())
                return (false);
            
            // A missing customer gives false. A null flag value throws here and goes to the
            // exception handler.
            return (rs.getString(1).equals("Y"));
            
     	}catch (Exception e) {
	    	ExceptionHandlerServer.handle( e);
		  }finally {
			DbUtils.close(rs, stmt);
		  }
     	return (false);
   	
    }

	@Override
    	 public long getFirstDeliverToCustomerNumber(Transaction trans, long debtorID) throws ServerArchipelException{
   
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       String sqlStatement = null;
   	
       try{
           sqlStatement = "SELECT c1.customer_id FROM CUSTOMER c1 WHERE c1.debtor_id = ?  and c1.customernumber = (select min(c2.customernumber)"
   		                                          + "                  from customer c2 where c2.debtor_id = c1.debtor_id) ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, debtorID);
           rs = stmt.executeQuery();            
           if(!rs.next())
                 return (-1);
           
           return (rs.getLong(1));
           
    	}catch (Exception e) {
	    	ExceptionHandlerServer.handle( e);
		  }finally {
			DbUtils.close(rs, stmt);
		  }
    	return (-1);
 	
    }

	//Check, if business unit is the default business unit for a customer
	//or the customer processes that business unit
	public boolean isCustomerDefaultOrProcessedBusinessUnit(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException{
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try{
	    	String sqlStatement = "select count(*) from customer where customer_id = ? and (defaultbusinessunit_id = ? or exists (select 1 from customeractivities where customer_id = ? and processbusinessunit_id = ?))";
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, customerID);
	    	stmt.setLong(2, businessUnitID);
	    	stmt.setLong(3, customerID);
	    	stmt.setLong(4, businessUnitID);
	        rs = stmt.executeQuery();
	        if(rs.next()){
	        	return rs.getInt(1) > 0;
		    }
	    }catch (Exception e) {
		    ExceptionHandlerServer.handle( e);
		}finally {
		    // Close failures are handled here on their own, so they cannot escape from the finally
		    // block.
		    try {
		        DbUtils.close(rs, stmt);
		    } catch (Exception e) {
		        ExceptionHandlerServer.handle( e);
		    }
		}
	    return false ;
	}

	@Override
	public boolean isCustomerChargeRestockingFee(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
    	
        try{
            sqlStatement = "SELECT chargerestockingfee FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();            
            if(!rs.next())
                return (false);
            
            return (rs.getString(1).equals("Y"));
            
     	}catch (Exception e) {
	    	ExceptionHandlerServer.handle( e);
		  }finally {
			DbUtils.close(rs, stmt);
		  }
     	return (false);
	}

	/**
	 * Each module check logs any failure and reports the module as absent.
	 */
	private boolean hasPWBBASSIS(){
		try{
			return AppServer.getInstance().hasModule("PWBBASIS");
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
		}	
		return false;
	}

	private boolean hasResidentialFlatRate() {
		try {
			return AppServer.getInstance().hasModule("CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasCappedClientInvoices() {
		try {
			return AppServer.getInstance().hasModule("CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasBDE() {
		try {
			return AppServer.getInstance().hasModule("BDE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return false;
	}

	private boolean hasInvoicePerActivity() {
		try {
			return AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return false;
	}

	private boolean hasEDIFaktUS() {
		try {
			return AppServer.getInstance().hasModule("EDIFAKTUS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasContractPO() {
		try {
			return AppServer.getInstance().hasModule("CONTRACTPO");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasKNT() {
		try {
			return AppServer.getInstance().hasModule("KNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return false;
	}

}
