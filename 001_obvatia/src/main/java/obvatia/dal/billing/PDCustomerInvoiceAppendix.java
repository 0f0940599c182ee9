package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * This class provides persitency for CustomerInvoiceAppendix business object.
 */
@Repository
public final class PDCustomerInvoiceAppendix extends PDPOChild<CustomerInvoiceAppendix> implements IPDCustomerInvoiceAppendix {
    
    
    /**
     * Never assigned in the code shown; getCustomerInvoiceAppendixesFromRS calls loadInfo on it
     * for every row, so it must be injected before either loadAll method runs.
     */
    private IPDInvoiceAppendix pdInvoiceAppendix;
	
	public PDCustomerInvoiceAppendix() {
		super(
     	"insert into INVOICEAPPENDIXPERCUSTOMER (invoiceappendix_id, customer_id, systemuser_id, timestamp, " 
        + "frequency, lastprinteddate) values (?, ?, ?, ?, ?, ?)",
"update INVOICEAPPENDIXPERCUSTOMER set invoiceappendix_id = ?, customer_id = ?, systemuser_id = ?, timestamp = ?, "
        + "frequency = ?, lastprinteddate = ? "
		+ "  where invoiceappendix_id = ? and customer_id = ?", 
        "delete from INVOICEAPPENDIXPERCUSTOMER where invoiceappendix_id = ? and customer_id = ?"
        );        
       // Selects by customer only, so loadAll returns every appendix linked to the customer, not a
       // single record.
       LOAD = 
            "select invoiceappendix_id, customer_id, systemuser_id, timestamp "
            +",frequency, lastprinteddate "
            + "from INVOICEAPPENDIXPERCUSTOMER where customer_id = ?";
	}
	
	
/** 
 * Loads all CustomerInvoiceAppendixes for a customer. 
 * Returns an empty ArrayList if no CustomerInvoiceAppendixes are found. 
 * @param  trans   the current transaction
 * @param  parentID   the ID of the customer  
 * @return the ArrayList with CustomerInvoiceAppendixes or an empty ArrayList if no CustomerInvoiceAppendixes are found for the customer 
 * @exception  ServerArchipelException
 **/		    
	public ArrayList<CustomerInvoiceAppendix> loadAll (Transaction trans, long parentID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null when ExceptionHandlerServer.handle returns without throwing, so callers may
		// get null rather than an empty list.
		ArrayList<CustomerInvoiceAppendix> al = null;
		try {
   			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			al = getCustomerInvoiceAppendixesFromRS(trans, rs, parentID);			
		}	
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	
/** 
 * Does nothing; appendixes are loaded per customer.
 *
 * @param trans 
 * @param po 
 * @exception  ServerArchipelException
 **/		    
@Override
public void load(Transaction trans, CustomerInvoiceAppendix po) throws ServerArchipelException {
	}

	
/** 
 * <b>Used to create or update a customerinvoiceappendix record</b>
 *
 * @param stmt 
 * @param parentID 
 * @param po 
 * @param sysUserID 
 * @param createOperation true to create, false to update
 * @return always 1
 * @exception  SQLException
 **/		    
public long createOrStore (PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
	// The appendix's own ID is written as invoiceappendix_id; together with parentID as
	// customer_id it forms the key used by update and delete.
	CustomerInvoiceAppendix customerinvoiceappendix = (CustomerInvoiceAppendix) po;
	stmt.setLong(1, customerinvoiceappendix.getID()); // invoiceappendix_id
	stmt.setLong(2, parentID); // customer_id
	stmt.setLong(3, sysUserID); // systemuser_id
	// Stamped from the server clock at write time; any timestamp held on the object is ignored.
	stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis())); // timestamp

    stmt.setInt(5, customerinvoiceappendix.getFrequency());
    // Passed straight through; a null date here depends on the driver accepting setDate with null.
    stmt.setDate(6, customerinvoiceappendix.getLastPrintedDate() );


	// Parameters 7 and 8 exist only in the UPDATE text, so binding them for an INSERT would fail.
	if (!createOperation) {
	 	stmt.setLong(7, customerinvoiceappendix.getID());
        stmt.setLong(8, parentID);
        
    }
	// An update that matches no row is turned into NO_DATA_FOUND, which lets a vanished link be
	// reported; inserts are not checked.
	int rows = stmt.executeUpdate();
	if (!createOperation) {
		if (rows == 0) {
			// no data found
			throw(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		}
	}
	// Returns 1 rather than a generated key, because the row is keyed by the two foreign IDs.
	return 1;
}


/** 
 * <b>Creates customer invoice appendix</b>
 *
 * @param stmt 
 * @param parentID 
 * @param po 
 * @param sysUserID 
 * @exception  SQLException
 **/		    
@Override
public long create(PreparedStatement stmt, long parentID, CustomerInvoiceAppendix po, long sysUserID) throws SQLException {
	// Delegates with createOperation true, so parameters 7 and 8 are left unbound.
	return createOrStore(stmt, parentID, po, sysUserID, true);
}


/** 
 * <b>Updates customer invoice appendix</b>
 **/		    
@Override
public void store (PreparedStatement stmt, long parentID, CustomerInvoiceAppendix po, long sysUserID) throws SQLException {
	// Delegates with createOperation false; the WHERE uses the same IDs as the SET, so the key
	// columns never actually change.
	createOrStore(stmt, parentID, po, sysUserID, false);
}

/** 
 * Removes CustomerInvoiceAppendix record from the database.
 *
 * @param trans  the current transaction
 * @param customer_id   the ID of the customer
 * @param invoiceappendix_id the ID of the CustomerInvoiceAppendix to be removed
 * @exception  ServerArchipelException
 **/		    
@Override
public void remove (Transaction trans, long customer_id, long invoiceappendix_id) 
throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	try {
		stmt = con.prepareStatement(REMOVE);
		// The parameter order follows REMOVE: appendix ID first, customer ID second, which is the
		// reverse of this method's argument order.
		stmt.setLong(1, invoiceappendix_id);
		stmt.setLong(2, customer_id);
		int rows = stmt.executeUpdate();
		// Deleting a link that does not exist is reported as NO_DATA_FOUND instead of being
		// silently ignored.
		if (rows == 0) {
			// no data found
			throw(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		}
	}	
	catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}
	finally {
		DbUtils.close(stmt);
	}
}


	/** 
	 * @param po 
	 * @return long 
	 */
	public long getParentID(PersistentObject po) {
		CustomerInvoiceAppendix obj = (CustomerInvoiceAppendix)po;
		return obj.getCustomerID();
	}

/** 
 * @param po 
 * @return String 
 **/		    
public String getErrorMessage(PersistentObject po) {
	CustomerInvoiceAppendix obj = (CustomerInvoiceAppendix)po;
	return obj.toString();
}
	
	
    /** 
     * Store the InvoiceAppendix-s connected to a Customer.
     *
     * @param trans  the current transaction
     * @param customerID 
     * @param invoiceAppendixes 
     * @exception ServerArchipelException
     */
    @Override
    public void storeCustomerInvoiceAppendix (Transaction trans, long customerID, ArrayList invoiceAppendixes) throws ServerArchipelException {
    	Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
        // Taken once, so every row inserted in this call gets the same timestamp.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());        
    	try {
    	    // Delete previous connections
            stmt = con.prepareStatement("delete from INVOICEAPPENDIXPERCUSTOMER where customer_id = ?");
            stmt.setLong(1, customerID);
            stmt.execute();
            DbUtils.close(stmt);
    	    // A null list leaves the customer with no appendixes at all; an empty list has the
    	    // same effect via the loop.
    	    if (invoiceAppendixes == null) {
    	        return;
    	    }
    	    stmt = con.prepareStatement(CREATE);
    		// The raw list is assumed to hold only CustomerInvoiceAppendix; any other element type
    		// fails with ClassCastException at next().
    		Iterator<CustomerInvoiceAppendix> it = invoiceAppendixes.iterator();
            while (it.hasNext()) {                    
                CustomerInvoiceAppendix customerinvoiceappendix = it.next();
                stmt.setLong(1, customerinvoiceappendix.getID());
                stmt.setLong(2, customerID);
                stmt.setLong(3, trans.getSysUserID());
                stmt.setTimestamp(4, sysDate);
                stmt.setInt(5, customerinvoiceappendix.getFrequency());
                stmt.setDate(6, customerinvoiceappendix.getLastPrintedDate());
               // A duplicate appendix in the list would make the same key pair twice, so the
               // insert outcome depends on the table's constraints.
               stmt.execute();                
            }             		
    	}
    	catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        }
        finally {
            DbUtils.close(stmt);
		}        
	}
    
	/**
     * check if at least one invoiceappendix of a certain type exists for a customer
     * @param trans the current transaction
     * @param customerID of the debtor we want to check
     * @param appendixType (invoiceappendix type that we want to find for each customer)
     *
     * @return boolean
     * @exception ServerArchipelException
     */
	public boolean checkAppendixExistsForCustomer(Transaction trans, long customerID, int appendixType) throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;        
        ResultSet rs = null;
        boolean exists = false;

        try {
            // The join yields one row per matching link; only the first row matters, because the
            // result is a yes or no.
            String sqlStatement = "select iapc.customer_id from invoiceappendixpercustomer iapc, invoiceappendix ia "
				+ "where iapc.invoiceappendix_id = ia.invoiceappendix_id "
			    + "      and iapc.customer_id = ? "
			    + "      and ia.invoiceappendixtype = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, customerID);
	 		stmt.setInt(idx++, appendixType);
		    rs = stmt.executeQuery();
			            
			if (rs.next())
			{
				exists = true;
			}
			
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);			
        }
		finally {
			// Close failures are routed through the handler too, so they may surface even after a
			// successful query.
			try {
				DbUtils.close(rs,stmt);            
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return exists;
	}

	    /** 
     * <b>Loads the customer's appendixes of the exported types, ordered by code</b>
     *
     * @param trans  the current transaction
     * @param debtorID 				
     * @return ArrayList with all appendixes
     * @exception ServerArchipelException
     **/		    
	public ArrayList getAllAppendixesForStralforsExport(Transaction trans, long debtorID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
		try {
				String sqlStmt = "select ic.invoiceappendix_id, ic.frequency, ic.lastprinteddate, \n"
						+"        ia.code, ia.description, ia.invoiceappendixtype \n"
						+" from INVOICEAPPENDIXPERCUSTOMER ic, invoiceappendix ia \n"
						+" where ic.customer_id = ? \n"
						+"       and ic.invoiceappendix_id = ia.invoiceappendix_id \n"
						+"       and ia.invoiceappendixtype in (1, 2, 12, 23, 4) order by ia.code ";

				stmt = con.prepareStatement(sqlStmt);				
				int idx=1;



				stmt.setLong(idx++, debtorID);

				rs = stmt.executeQuery();
				CustomerInvoiceAppendix customerinvoiceappendix = null;

				al = new ArrayList();

				while(rs.next()){
					// Reset per row because idx was also used to bind the single parameter.
					idx = 1;
					//Read from DB
					customerinvoiceappendix = new CustomerInvoiceAppendix(rs.getLong(idx++));
					customerinvoiceappendix.setCustomerID(debtorID);
					customerinvoiceappendix.setFrequency(rs.getInt(idx++));
					customerinvoiceappendix.setLastPrintedDate(rs.getDate(idx++));
					customerinvoiceappendix.setCode(rs.getString(idx++));
					customerinvoiceappendix.setDescription(rs.getString(idx++));
					customerinvoiceappendix.setInvoiceAppendixType(rs.getInt(idx++));
					al.add(customerinvoiceappendix);
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {				
			DbUtils.close(rs,stmt);															
		}
		return al;            

	}		

	 /** 
     * Loads the information from a ResultSet to an ArrayList
     * 
     * @param trans  the current transaction
     * @param rs 
     * @param parentID
     * @exception Exception
     **/		    
	 ArrayList<CustomerInvoiceAppendix> getCustomerInvoiceAppendixesFromRS(Transaction trans,
							   ResultSet rs, long parentID) 
	 throws Exception {
	 			ArrayList<CustomerInvoiceAppendix> al = new ArrayList<>();       					
				while (rs.next()) {
					CustomerInvoiceAppendix customerinvoiceappendix = new CustomerInvoiceAppendix (rs.getLong(1));
					// Fills the appendix's details with one extra query per row, so cost grows
					// with the number of linked appendixes.
					pdInvoiceAppendix.loadInfo(trans, customerinvoiceappendix);
					// The customer ID comes from the argument, not column 2, which is the same
					// value because of the WHERE clause.
					customerinvoiceappendix.setCustomerID(parentID);
					customerinvoiceappendix.setSystemUserID(rs.getLong(3));
					customerinvoiceappendix.setTimestamp(rs.getTimestamp(4));
                    customerinvoiceappendix.setFrequency( rs.getInt(5));
                    customerinvoiceappendix.setLastPrintedDate(rs.getDate(6));
					al.add(customerinvoiceappendix);	
				}
				return al;	 
	 }
    
     /** 
     * Loads all CustomerInvoiceAppendixes for a customer. 
     * Returns an empty ArrayList if no CustomerInvoiceAppendixes are found. 
     *
     * @param  trans   the current transaction
     * @param  parentID   the ID of the customer 
     * @param  direct   whether to load the appendixes for direct invoices
     * @return the ArrayList with CustomerInvoiceAppendixes or an empty ArrayList if no CustomerInvoiceAppendixes are found 
     * @exception  ServerArchipelException
     **/		 
	@Override
	public ArrayList<CustomerInvoiceAppendix> loadAllCustomerInvoiceAppendixes (Transaction trans, 
                                                                long parentID, boolean direct) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerInvoiceAppendix> al = null;
		try {
			stmt = con.prepareStatement
                    ("select i.invoiceappendix_id, i.customer_id, i.systemuser_id, i.timestamp "
					+",i.frequency, i.lastprinteddate \n"
					+"    from INVOICEAPPENDIXPERCUSTOMER i, INVOICEAPPENDIXDEFINITION, INVOICEAPPENDIX \n"
					+"    where customer_id = ?\n"
					+"    and i.INVOICEAPPENDIX_ID = INVOICEAPPENDIX.INVOICEAPPENDIX_ID\n"
					+"    and INVOICEAPPENDIX.INVOICEAPPENDIXDEFINITION_ID = INVOICEAPPENDIXDEFINITION.INVOICEAPPENDIXDEFINITION_ID\n"
					+"    and INVOICEAPPENDIXDEFINITION.Directinvoice = ? ");
			stmt.setLong(1, parentID);
			// The DIRECTINVOICE flag is stored as Y or N, so the boolean is mapped to those
			// letters.
			stmt.setString(2, direct ? "Y" : "N");
			rs = stmt.executeQuery();
			al = getCustomerInvoiceAppendixesFromRS(trans, rs, parentID);			
		}	
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}
	    
	

}
