/*
 * Maps rows of CUSTOMERPRODUCTTOGDEF to CustomerProductTogDef objects and back, and splits
 * invoice-line amounts over a customer's turnover groups for a product. The constructor puts the
 * insert, update, delete and single-row select strings into the base class fields CREATE, STORE,
 * REMOVE and LOAD. create, store and loadInfo receive an already prepared statement and only bind
 * parameters and read columns, so their index sequences must match those SQL strings column for
 * column. getCollection, deleteCustomerProductTog and getCustomerProductTogForInvoiceLine prepare
 * their own statements on the transaction's connection and pass exceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate class for CustomerProductTogDef objects.
 */
@Repository
public final class PDCustomerProductTogDef extends PersistenceDelegate<CustomerProductTogDef> implements IPDCustomerProductTogDef {

	/**
	 * Sets the SQL statements of the delegate.
	 */
	public PDCustomerProductTogDef() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		// The delete statement filters on CUSTOMER_ID only, so it covers every definition of that
		// customer; deleteCustomerProductTog narrows a delete to one row.
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = null;
	}

	/**		
	 * Returns a collection of <tt>CustomerProductTogDef</tt> objects.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList al = new ArrayList();
		try {
			// The base select already ends in a where clause that joins A and B, so the criteria
			// are appended with AND rather than WHERE.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
	
			stmt = con.prepareStatement(sqlStatement);
	
			// bind Variables
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is CUSTOMER_ID, so reading resumes at 2 and follows the select list:
				// TYPE, TURNOVERGROUP_ID, PRODUCT_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP, then
				// B.CODE at 8, the description at 9, B.TAXGROUP_ID at 10 and C.CODE at 11.
				int index = 1;
				index++;
				CustomerProductTogDef customerproducttogdef = new CustomerProductTogDef();
				customerproducttogdef.setCustomer(new Customer(id));
				customerproducttogdef.setType(rs.getInt(index++));	
	            long id1 = rs.getLong(index++);
	            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference
	            // from an ID of 0.
	            if (rs.wasNull()) {
	                customerproducttogdef.setTurnoverGroup(null);
	            } else {
	                customerproducttogdef.setTurnoverGroup(new TurnoverGroup(id1));
	            }
				long id2 = rs.getLong(index++);
	            if (rs.wasNull()) {
	                customerproducttogdef.setProduct(null);
	            } else {
	                customerproducttogdef.setProduct(new Product(id2));
	            }
				customerproducttogdef.setPercentage(rs.getDouble(index++));	
				customerproducttogdef.setSystemUserID(rs.getLong(index++));	
				customerproducttogdef.setTimestamp(rs.getTimestamp(index++));	
				
				// The inner join on A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID drops rows with no
				// turnover group, so the group set above is non-null here and can take its code
				// and its description in the session language.
				customerproducttogdef.getTurnoverGroup().setCode(rs.getString(index++));
				customerproducttogdef.getTurnoverGroup().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(index++)));
				
	            // TAXGROUP_ID comes from the left outer join and is NULL when the group has no tax
	            // group; in that case column 11 is skipped so that index stays aligned.
	            long id3 = rs.getLong(index++);
	            if (!rs.wasNull()) {
	                customerproducttogdef.getTurnoverGroup().setTaxGroup(new TaxGroup(id3));
	                customerproducttogdef.getTurnoverGroup().getTaxGroup().setCode(rs.getString(index++));
	            } else {
	                index++;
	            }
				
				al.add(customerproducttogdef);
			}
									
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads <tt>CustomerProductTogDef</tt> information.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerProductTogDef po) throws Exception {

		ResultSet rs = null;
		try {
			int index = 1;
			CustomerProductTogDef customerproducttogdef = po;
			// The object's ID is bound to the CUSTOMER_ID parameter; when a customer has several
			// definitions, only the first row returned is read.
			stmt.setLong(1, customerproducttogdef.getID());
			rs = stmt.executeQuery();
		
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
			// Column 1 is skipped because the customer is already identified by the ID that was
			// bound.
			index = 2;
			customerproducttogdef.setType(rs.getInt(index++));	
			long id3 = rs.getLong(index++);
			if (rs.wasNull()) {
			    customerproducttogdef.setTurnoverGroup(null);
			} else {
			    customerproducttogdef.setTurnoverGroup(new TurnoverGroup(id3));
			}
			long id4 = rs.getLong(index++);
			if (rs.wasNull()) {
			    customerproducttogdef.setProduct(null);
			} else {
			    customerproducttogdef.setProduct(new Product(id4));
			}
			customerproducttogdef.setPercentage(rs.getDouble(index++));	
			customerproducttogdef.setSystemUserID(rs.getLong(index++));	
			customerproducttogdef.setTimestamp(rs.getTimestamp(index++));	
			
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads <tt>CustomerProductTogDef's</tt> related objects.
	 */
	@Override
	public void loadDetails(Transaction trans, CustomerProductTogDef po) throws ServerArchipelException {
		// loads the main information only
	}

	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0l;
		int index = 1;

		CustomerProductTogDef customerproducttogdef = (CustomerProductTogDef)po;

		// The insert lists CUSTOMER_ID, TYPE and PRODUCT_ID first, so in this mode the turnover
		// group lands on parameter 4. In both modes the customer and product must be non-null,
		// because their IDs are read without a check.
		if (createOperation) {
			stmt.setLong(index++, customerproducttogdef.getCustomer().getID());
			stmt.setInt(index++, customerproducttogdef.getType());
			stmt.setLong(index++, customerproducttogdef.getProduct().getID());
		}
		// This binds parameter 4 of the insert or parameter 1 of the update; a missing group is
		// written as a NUMERIC NULL.
		if (customerproducttogdef.getTurnoverGroup() == null) {
		    stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
		    stmt.setLong(index, customerproducttogdef.getTurnoverGroup().getID());
		}
		index++;
		stmt.setDouble(index++, customerproducttogdef.getPercentage());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time, not the one held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

			
		// These four values fill the update's where clause. A missing turnover group is bound as
		// -1 to match NVL(TURNOVERGROUP_ID, -1). Because the object's own group feeds both SET and
		// WHERE, store changes only percentage, user and timestamp on the row with exactly that
		// key.
		if (!createOperation) {
			stmt.setLong(index++, customerproducttogdef.getCustomer().getID());
			stmt.setInt(index++, customerproducttogdef.getType());
			stmt.setLong(index++, customerproducttogdef.getProduct().getID());			
			stmt.setLong(index++, customerproducttogdef.getTurnoverGroup() == null ? -1 : customerproducttogdef.getTurnoverGroup().getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// An update that matches no row is reported as NO_DATA_FOUND; an insert's row count is not
		// checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// No generated key is read, so create always returns 0.
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	private String getSQLSelectAll() {
		return	"select A.CUSTOMER_ID, A.TYPE, A.TURNOVERGROUP_ID, A.PRODUCT_ID, A.PERCENTAGE, A.SYSTEMUSER_ID, A.TIMESTAMP, "+
				"B.CODE, " + getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",B.TAXGROUP_ID,C.CODE "+
				" from CUSTOMERPRODUCTTOGDEF A, TURNOVERGROUP B left outer join TAXGROUP C on B.TAXGROUP_ID = C.TAXGROUP_ID "+
				"where A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ";
	}

	private static String getSQLSelectOneRecord() {
		return "select CUSTOMER_ID, TYPE, TURNOVERGROUP_ID, PRODUCT_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into CUSTOMERPRODUCTTOGDEF (CUSTOMER_ID, TYPE, PRODUCT_ID, TURNOVERGROUP_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(7) + " )"; 
	}
	
	private static String getSQLUpdate() {
		return "update CUSTOMERPRODUCTTOGDEF set TURNOVERGROUP_ID = ?, PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			" where CUSTOMER_ID = ? AND TYPE = ? AND PRODUCT_ID = ? AND NVL(TURNOVERGROUP_ID, -1) = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ? ";
	}

	/**
	 * Maps criteria property names to columns carrying the A alias of the collection query; any
	 * other name raises IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("customer"))
			return "A.CUSTOMER_ID";
		if (property.equals("product"))
			return "A.PRODUCT_ID";
		if (property.equals("type"))
			return "A.TYPE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomerProductTogDef#deleteCustomerProductTog(obvatia.dal.Transaction, long, long, int, long)
	 */
	@Override
	public void deleteCustomerProductTog(Transaction trans, long customerID, long productID, int type, long turnoverGroupID) throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// turnovergroup_id is compared with "=", so a row whose group is NULL never matches,
			// and deleting zero rows is not reported.
			sqlStatement = "delete from customerproducttogdef where customer_id = ? and product_id = ? and type = ? and turnovergroup_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setInt(3, type);
			stmt.setLong(4, turnoverGroupID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/*
	 * Splits the amount over the customer's turnover groups for the product;
	 * the result is keyed by "turnoverGroupID||businessUnitID".
	 */
	@Override
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, long productID, long invoiceLineTypeID, double amount, int invoiceAmountDecimals, long invoiceLineSubType, java.util.ArrayList invoiceLineActivities, InvoiceLine invLine) throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Invoice line types that the switch does not list keep the default usage type 1.
		int type = 1;
		HashMap result = null;
		
		try {
				// maps the invoice line type (and sub type) to the usage type of the definition
				switch ((int)invoiceLineTypeID) {
				case 1: type = 1; break;
				case 2:
					if (invoiceLineSubType == 15L)
						type = 5;
					else
												type = 2;
												
												break;
				case 5: type = 4; break;
				case 7:
				case 8: type = 3; break;
				}
			
				// Sorting by turnover group leaves the highest group ID in tgID after the loop.
				stmt = conn.prepareStatement(
				"select turnovergroup_id, percentage " +
				"\tfrom customerproducttogdef " +
				"\twhere customer_id = ? and product_id = ? and type = ? " +
				"\torder by turnovergroup_id");
					
					stmt.setLong(1, customerID);
					stmt.setLong(2, productID);
					stmt.setInt(3, type);
		
					rs = stmt.executeQuery();

					long tgID = 0;	
					double amountPerTg = 0.0;
					double sumAmount = 0.0;
					double percentage = 0.0;
					Iterator it = null;
					InvoiceLineActivity ilA = null;
		
					// The session's business unit goes into the keys only when no activities are
					// passed. Otherwise each activity's processing unit replaces it, and since the
					// same list is used for every row, the two kinds of key never mix.
					long usedBU_ID = getSession().getCurrentBusinessUnit().getID();
		        
					while(rs.next()) {
							if(result == null)
									result = new HashMap();
							tgID = rs.getLong(1);
							percentage = rs.getDouble(2);
							
							if(invoiceLineActivities != null && invoiceLineActivities.size() > 0) {
									it = invoiceLineActivities.iterator();
									while(it.hasNext()) {
											ilA = ((InvoiceLineActivity)it.next());
											usedBU_ID = ilA.getProcessingBusinessUnit().getID();
											// Example: activities of 50 in unit 3 and 150 in unit
											// 4, with group 10 at 60 percent, give "10||3" = 30.0
											// and "10||4" = 90.0.
											amountPerTg = (ilA.getAmount() * percentage / 100.0);
											
											// A later activity with the same turnover group and
											// business unit adds to the earlier entry, and
											// sumAmount adds both.
											String key = String.valueOf(tgID+"||"+usedBU_ID);
											Object prev = result.get(key);
											result.put(key, prev == null ? amountPerTg : ((Double) prev).doubleValue() + amountPerTg);
											sumAmount += amountPerTg;
									}
							} else {
									// Example: amount 200, group 10 at 60 percent and group 20 at
									// 40 percent, session unit 3, give "10||3" = 120.0 and "20||3"
									// = 80.0.
									amountPerTg = (amount * percentage / 100.0);
									result.put(String.valueOf(tgID+"||"+usedBU_ID), amountPerTg);
									sumAmount += amountPerTg;
							}
					}
					// When no row matched, tgID stays 0, the invoice line is left unchanged and
					// the method returns null rather than an empty map.
					if(tgID > 0) 
							invLine.setTurnoverGroup(new TurnoverGroup(tgID));
		} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
				// If the handler returns normally, the map built so far, or null, is returned.
				return result;
		} finally {
				try {
						// Errors raised while closing are also passed to the handler.
						DbUtils.close(rs, stmt);
				} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
				}		        				
		}
		return result;
	}

}
