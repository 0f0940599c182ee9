/*
 * Reads and writes INVOICECORRECTIONTYPE rows together with their descriptions, which
 * DescriptionObjectPDHelper keeps in INVOICECORRECTIONTYPE_DESC. The insert, update and delete SQL
 * is handed to the PDPOChild superclass, and create and store bind their parameters on a statement
 * they receive. Reads follow the column order of getSQLSelectAll and getSQLSelectOneRecord,
 * turning "D" into debit and "Y" into active. Writes turn those flags back into D/C and Y/N.
 * Descriptions are always written after the main row, on the same connection and under the same
 * ID. Failures are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

/**
 * This class provides persitency for InvoiceCorrectionType business object.
 */
@Repository
public final class PDInvoiceCorrectionType extends PDPOChild<InvoiceCorrectionType> implements IPDInvoiceCorrectionType {

	/**
	 * Shared by every read and write in this class; it is bound to the description table only, and
	 * rows are looked up by correction type ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper(
				"INVOICECORRECTIONTYPE_DESC");
	

public PDInvoiceCorrectionType() {
	// In the insert the ID is parameter 1 and SYSTEMUSER_ID and TIMESTAMP are last. In the update
	// the ID is parameter 8. create and store must bind in exactly these orders.
	super("insert into INVOICECORRECTIONTYPE "
		  + "(INVOICECORRECTIONTYPE_ID, CODE, FACTORYDESCRIPTION, DEBITCREDIT, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
		  + " values (?, ?, ?, ?, ?, ?, ? , ?)",
		" update INVOICECORRECTIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, DEBITCREDIT = ?, SEQUENCENUMBER = ?, ACTIVE = ?, "
		  + "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where INVOICECORRECTIONTYPE_ID = ? ",
		"delete from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? ");
}

/** 
 * <b>Returns collection of InvoiceCorrectionType business objects</b>
 *
 * @param trans 
 *             The current Transaction 
 * @param sc 
 * @return Collection of InvoiceCorrectionType business objects
 * @exception ServerArchipelException
 **/		    
@Override
public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	try {
		// The base select ends in "where 0=0", so criteria can always be appended with " AND "
		// without checking whether a WHERE clause already exists.
		String sqlStatement = getSQLSelectAll();
        String sqlWhere = getSQLWhere(sc);
        // A null where clause means no criteria, and then the statement has no placeholders to
        // bind.
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        // Ordering by SEQUENCENUMBER makes the list follow the order that swapSequence rewrites.
        String sqlOrderBY = " order by SEQUENCENUMBER ";
        sqlStatement = sqlStatement + sqlOrderBY;

		stmt = con.prepareStatement(sqlStatement);
        if (sqlWhere != null) {
            doBindVariables(stmt, sc);
        }
		rs = stmt.executeQuery();
		// getFetchSize only sizes the list up front; the list still grows past it as rows are
		// added.
		al = new ArrayList(rs.getFetchSize());
		while (rs.next()) {
			long id = rs.getLong(1);
            // Column 1, the ID, was read above, so the index moves to 2. CODE is column 2 and
            // TIMESTAMP is column 8.
            int index = 1;
            index++;
			InvoiceCorrectionType  invoicecorrectiontype = new InvoiceCorrectionType(id);
			invoicecorrectiontype.setCode(rs.getString(index++));
			invoicecorrectiontype.setFactoryDescription(rs.getString(index++));
			// Only "D" reads as debit, and any other value, including null, reads as credit.
			// Likewise only "Y" reads as active.
			invoicecorrectiontype.setDebit("D".equals(rs.getString(index++)));
			invoicecorrectiontype.setSequenceNumber(rs.getShort(index++));
			invoicecorrectiontype.setActive("Y".equals(rs.getString(index++)));
			invoicecorrectiontype.setSystemUserID(rs.getLong(index++));
			invoicecorrectiontype.setTimestamp(rs.getTimestamp(index++));
// Descriptions are loaded one query per row through the transaction, so a list of 20 types costs
// 21 queries.
invoicecorrectiontype.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, invoicecorrectiontype.getID()));			
			al.add(invoicecorrectiontype);
		}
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
 * <b>Get more information about InvoiceCorrectionType object</b>
 *
 * @param trans 
 * @param obj 
 * @exception  ServerArchipelException
 **/
@Override
public void loadInfo(Transaction trans, InvoiceCorrectionType obj)
        throws ServerArchipelException {
    int index = 1;
    InvoiceCorrectionType invoicecorrectiontype = obj;
   
    Connection con  = trans.getConnection();
	
	trans.getSysUserID();
	
    PreparedStatement stmt= null;
    ResultSet rs = null; 
	
    try {
        // Selects by ID with the same column order as the collection query, so the indexes below
        // match those in getCollection.
        stmt = con.prepareStatement(getSQLSelectOneRecord());    
        stmt.setLong(1, invoicecorrectiontype.getID());
        rs = stmt.executeQuery();
        if (rs.next()) {
			// Skips column 1, the ID, which the caller already set on obj.
			index = 2;            
            invoicecorrectiontype.setCode(rs.getString(index++));
            invoicecorrectiontype.setFactoryDescription(rs.getString(index++));
			invoicecorrectiontype.setDebit("D".equals(rs.getString(index++)));
			invoicecorrectiontype.setSequenceNumber(rs.getShort(index++));
			invoicecorrectiontype.setActive("Y".equals(rs.getString(index++)));
			invoicecorrectiontype.setSystemUserID(rs.getLong(index++));
			invoicecorrectiontype.setTimestamp(rs.getTimestamp(index++));
// Unlike getCollection, descriptions are loaded here through the raw connection instead of the
// transaction.
invoicecorrectiontype.setAllDescriptions(pdDescriptionObject.loadDescriptions(con, 
                    						invoicecorrectiontype.getID()));            
       } else {
            // A missing ID is reported as an SQLException carrying NO_DATA_FOUND, and it goes
            // through the same handler as any other failure.
            throw(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
       }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs,stmt);
    }
}

/** 
 * @param trans 
 * @param po 
 * 
 **/		    
@Override
public void loadDetails(Transaction trans, InvoiceCorrectionType po) throws ServerArchipelException {
	InvoiceCorrectionType invoicecorrectiontype = po;
}

/** 
 * <b>Creates and inserts an invoice correction type record to the db.</b>
 *
 * @param stmt 
 * @param parentID 
 * @param po 
 * @param sysUserID 
 * @return the new ID
 * @exception  SQLException
 **/		    
@Override
protected long create (PreparedStatement stmt, long parentID, InvoiceCorrectionType po, long sysUserID) 
    throws SQLException {
	long id = 0;
	int index = 1;	
	InvoiceCorrectionType invoicecorrectiontype = po;

	try {
		// The new key comes from getTableNextID before anything is bound. Any failure there is
		// rethrown as an SQLException with the resource-bundle message.
		id = getTableNextID(stmt.getConnection(), "INVOICECORRECTIONTYPE");
	} catch (Exception ex) {
		throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
	}

	// The ID is set on the object first, so the caller sees it and the descriptions are stored
	// under the same key.
	invoicecorrectiontype.setID(id);
	stmt.setLong(1, invoicecorrectiontype.getID());
    // Moves the index to 2 because position 1 was bound explicitly.
    index++;
	stmt.setString(index++, invoicecorrectiontype.getCode());
	stmt.setString(index++, invoicecorrectiontype.getFactoryDescription());
	stmt.setString(index++, invoicecorrectiontype.isDebit() ? "D" : "C");
	stmt.setShort(index++, invoicecorrectiontype.getSequenceNumber());
	stmt.setString(index++, invoicecorrectiontype.isActive() ? "Y" : "N");
	stmt.setLong(index++, sysUserID);
	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	// The main row is inserted before storeDescriptions runs on the same connection.
	stmt.execute();
	
    pdDescriptionObject.storeDescriptions(stmt.getConnection(), 
                                          invoicecorrectiontype.getID(),
			                              sysUserID, 
                                          invoicecorrectiontype.getAllDescriptions());

	
 	return id;
}

/** 
 * <b>Updates invoice correction type information </b>
 *
 * @param stmt 
 * @param parentID 
 * @param po 
 * @param sysUserID 
 * @exception  SQLException
 **/		    
@Override
protected void store (PreparedStatement stmt, long parentID, InvoiceCorrectionType po, long sysUserID) 
    throws SQLException {
	InvoiceCorrectionType invoicecorrectiontype = po;
	// The update binds the data columns 1 to 7 and then the ID last, at position 8.
	int index = 1;

	stmt.setString(index++, invoicecorrectiontype.getCode());
	stmt.setString(index++, invoicecorrectiontype.getFactoryDescription());
	stmt.setString(index++, invoicecorrectiontype.isDebit() ? "D" : "C");
	stmt.setShort(index++, invoicecorrectiontype.getSequenceNumber());
	stmt.setString(index++, invoicecorrectiontype.isActive() ? "Y" : "N");
	stmt.setLong(index++, sysUserID);
	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	stmt.setLong(index++, po.getID());

	int rows = stmt.executeUpdate();
	// Zero affected rows means no row has that ID. The exception is thrown before descriptions are
	// stored, so they are left unchanged.
	if (rows == 0) {
		// no data found
		throw(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
	}

	
     // Descriptions are rewritten on every update, even when only main-row fields changed.
     pdDescriptionObject.storeDescriptions(stmt.getConnection(),
                                           invoicecorrectiontype.getID(),
			                               sysUserID,
                                           invoicecorrectiontype.getAllDescriptions());
}

/**
 * <b>Select statement for all records</b>
 *
 * @return String
 **/		    
private static String getSQLSelectAll() {
	return "select INVOICECORRECTIONTYPE_ID, CODE, FACTORYDESCRIPTION, "
	+ "DEBITCREDIT, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where 0=0";
}

/**
 * <b>Select statement for one record by ID</b>
 *
 * @return String
 **/
private static String getSQLSelectOneRecord() {
    // Same columns as getSQLSelectAll, narrowed to a single ID parameter.
    return ("select INVOICECORRECTIONTYPE_ID, CODE, FACTORYDESCRIPTION, \n"
            +"\t\t\t DEBITCREDIT, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from \n"
            +"\t\t\t INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? ");
}


/**
 * <b>Select statement that locks one record and reads its update info.</b>
 *
 * @return String
 **/
private static String getLockAndGetUpdateInfo() {
    if (isOracleServer()) {
        return "select SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE "
        	 + "where INVOICECORRECTIONTYPE_ID = ? for update ";
    }
    // SQL Server
    return "select SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE with (holdlock,rowlock) "
    	 + "where INVOICECORRECTIONTYPE_ID = ? ";
}

public ArrayList loadAll(Transaction trans, long parentID) {
	return null;
}

/**
 * create and store ignore parentID, so correction types report 0 as their parent.
 */
protected long getParentID(PersistentObject po) {
	return 0;
}

/**
 * Prefixes the type name to toString so the object can be identified in error messages.
 */
protected String getErrorMessage(PersistentObject po) {
	InvoiceCorrectionType inv = (InvoiceCorrectionType)po;
	return "InvoiceCorrectionType " + inv.toString();
}


	/** 
	 * <b>Use to swap sequenceNumbers.</b>
	 *
	 * @param trans 
	 * @param invCorrectionTypes 
	 * @exception  ServerArchipelException
	 **/		    
@Override
public void swapSequence(Transaction trans, ArrayList invCorrectionTypes) 
    throws ServerArchipelException 
{
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	// The size is read before the try block, so a null list throws here instead of reaching the
	// handler.
	int noOfRecords = invCorrectionTypes.size();
	int index = 1;
	
	long sysUserID = trans.getSysUserID();

	try {
		// Same statement as the update given to the constructor. It is prepared once and reused
		// for each element.
		String sqlStatement = 
		"update INVOICECORRECTIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, "
		+ "DEBITCREDIT = ?, SEQUENCENUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?   "
		+ "where INVOICECORRECTIONTYPE_ID = ? ";

		stmt = con.prepareStatement(sqlStatement);

		// Each element is rewritten in full with its current sequence number. To swap types
		// holding 1 and 2, the caller passes both with their numbers already exchanged. Update
		// counts are not checked here, unlike store, and descriptions are not touched.
		for (int i = 0; i < noOfRecords; i++) {
			index = 1;
			InvoiceCorrectionType invCorrectionType = (InvoiceCorrectionType) invCorrectionTypes.get(i);
			stmt.setString(index++, invCorrectionType.getCode());
			stmt.setString(index++, invCorrectionType.getFactoryDescription());
			stmt.setString(index++, invCorrectionType.isDebit() ? "D" : "C");
			stmt.setShort(index++, invCorrectionType.getSequenceNumber());
			stmt.setString(index++, invCorrectionType.isActive() ? "Y" : "N");
			stmt.setLong(index++, sysUserID);
			// A fresh timestamp is taken for each row, so rows in one call can differ by
			// milliseconds.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, invCorrectionType.getID());
			stmt.executeUpdate();
		}

	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(stmt);
	}
}

/**
 * Returns the IDs of all InvoiceCorrectionTypes keyed by their Code
 *
 * @param  trans   the current transaction
 * @return Hashtable with allInvoiceCorrectionTypesCodePerID
 * @exception  ServerArchipelException
 **/		    
@Override
public Hashtable allInvoiceCorrectionTypesCodePerID(Transaction trans)
	throws ServerArchipelException {
	Connection con  = trans.getConnection();
	PreparedStatement stmt= null;
	ResultSet rs = null; 
	
	Hashtable<String, Integer> allInvoiceCorrectionTypesPerID = new Hashtable<>();				
		
	try {
		// Reuses the unfiltered select-all, so inactive types are included too.
		String sqlStatement = getSQLSelectAll();

		stmt = con.prepareStatement(sqlStatement);
		
		rs = stmt.executeQuery(); 

		while (rs.next()){
			// Maps CODE (column 2) to ID (column 1). If two rows share a code, the row read last
			// wins. A null CODE makes Hashtable.put throw NullPointerException, which reaches the
			// handler.
			int id = rs.getInt(1);
			allInvoiceCorrectionTypesPerID.put(rs.getString(2), id);     		 			    
			 
		} 
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	// The map holds whatever rows were read before any failure.
	return allInvoiceCorrectionTypesPerID;
}



}
