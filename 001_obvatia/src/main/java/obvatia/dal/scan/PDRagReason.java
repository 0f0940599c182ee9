/*
 * Persists rag reasons in the RAGREASON table through the PersistenceDelegate hooks, with their
 * translated texts kept by a description helper on RAGREASON_DESC. getCollection builds a filtered
 * query from a SelectionCriteria: it pulls its own filter keys out before the generic where clause
 * is built, then binds its own placeholders after the generic ones. create and store share
 * createOrStore, and create also gives the new reason a selectable row for each dialog already
 * listed in RAGREASONDIALOGS. The before and after hooks maintain the DEFAULTREASONUNDORECEIVEPO
 * and PROCESSLOSTITEMS flags across reasons: the first reason created becomes the default, saving
 * a default clears the flag on every other row, and removing the default passes the flag on.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.RagReason;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRagReason extends PersistenceDelegate <RagReason> implements IPDRagReason {

	/**
	 * Reads and writes the per-language texts of a reason, keyed by its RAGREASON_ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * The column order in CREATE and STORE must match the bind order in createOrStore, and the
	 * column order in LOAD must match the read order in loadInfo.
	 */
	public PDRagReason(){
		super();
		CREATE = "insert into RAGREASON (ragreason_id, code, active, chargeresidualvalue, systemuser_id, timestamp, allowreissue, processlostitems, defaultreasonundoreceivepo, chargeresidualinsurance, orcontentsitems) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE  = "update RAGREASON set ragreason_id = ?, code = ?, active = ?, chargeresidualvalue = ?, systemuser_id = ?,  timestamp = ?, allowreissue = ?, processlostitems = ?, defaultreasonundoreceivepo = ?, chargeresidualinsurance = ?, orcontentsitems = ? where ragreason_id = ?";
		LOAD   = "select ragreason_id, code, active, chargeresidualvalue, systemuser_id, timestamp, allowreissue, processlostitems, defaultreasonundoreceivepo, chargeresidualinsurance, orcontentsitems from RAGREASON where ragreason_id = ? ";
		REMOVE = "delete from RAGREASON where ragreason_id = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("RAGREASON_DESC");
	}
	
	@Override
	public ArrayList<RagReason> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<RagReason> al = null;
	    long customer_id = -1;
	    long product_id = -1;
	    long sizedefinition_id = -1;
	    long finishingmethod_id = -1;
	    boolean easyCare = false;
	    boolean filterForDialog = false;
	    boolean filterForCustomerRagReason = false;
	    String dialogCode = null;
	    long customerIDRagReason = -1;
	    boolean loadDescriptions = true;
	    
	    if (sc != null) {
	    	// A Boolean true here swaps the one-query-per-row description load for a single
	    	// description column taken from the main query.
	    	SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadDescriptions");
			if (co != null && co.value instanceof Boolean && (Boolean) co.value)
				loadDescriptions = false;
	    	sc.removeCondition(co);
	    }
	    
	    try {
	    	// The dialog code must be a String and the customer filter value a Long. Both
	    	// conditions are removed so that neither getSQLWhere nor getNoConditions counts them.
	    	if (sc != null && sc.getConditionForField("filterForDialog") != null) {
	    		filterForDialog = true;
	    		SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForDialog");
	    		dialogCode = (String) co.value;
	    		sc.removeCondition(sc.getConditionForField("filterForDialog"));
	    	}	
	    	
	    	if (sc != null && sc.getConditionForField("filterForCustomerRagReason") != null) {
	    		filterForCustomerRagReason = true;
	    		SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForCustomerRagReason");
	    		customerIDRagReason = (Long) co.value;
	    		sc.removeCondition(sc.getConditionForField("filterForCustomerRagReason"));
	    	}
	    	
	        // Without full descriptions, a subselect adds a 12th column holding the text in the
	        // session language. The language ID is written into the SQL as text, so it adds no
	        // placeholder.
	        String sqlStatement = "SELECT RR.RAGREASON_ID,RR.CODE,RR.ACTIVE,RR.CHARGERESIDUALVALUE, RR.SYSTEMUSER_ID, RR.TIMESTAMP, RR.ALLOWREISSUE, RR.PROCESSLOSTITEMS, RR.DEFAULTREASONUNDORECEIVEPO, RR.CHARGERESIDUALINSURANCE, RR.orcontentsitems " +
		    (!loadDescriptions ? " , " + getCFsDescriptionSubSelect("RR.RAGREASON_ID", "RAGREASON", String.valueOf(getSession().getCurrentLanguage().getID())) : " ");
	        sqlStatement = sqlStatement + "FROM RAGREASON RR ";
	        
	        if (filterForDialog) {
	        	sqlStatement = sqlStatement + ", RAGREASONDIALOGS RRD, DIALOGS D ";
	        }
	        
	        if (filterForCustomerRagReason) {
	        	sqlStatement = sqlStatement + ", CUSTOMERRAGREASON CRR ";
	        }
	        
	        // The always-true condition lets every later fragment begin with AND.
	        sqlStatement = sqlStatement + "WHERE 0=0 ";
			
			// The product-list lookup applies only when all four keys are present. They are then
			// removed from sc, so they never reach getSQLWhere. If any key is missing, all four
			// stay in sc.
			if (sc != null && sc.getConditionForField("customer_id") != null 
							&& sc.getConditionForField("product_id") != null 
							&& sc.getConditionForField("sizedefinition_id") != null 
							&& sc.getConditionForField("finishingmethod_id") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
				customer_id = (Long) co.value;
				sc.removeCondition(co);
				co = sc.getConditionForField("product_id");
				product_id = (Long) co.value;
				sc.removeCondition(co);
				co = sc.getConditionForField("sizedefinition_id");
				sizedefinition_id = (Long) co.value;
				sc.removeCondition(co);
				co = sc.getConditionForField("finishingmethod_id");
				finishingmethod_id = (Long) co.value;
				sc.removeCondition(co);
				easyCare = true;
			}
			
			String sqlWhere = getSQLWhere(sc);
	        
	        if (sqlWhere != null)
	            sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
	        
	        if (filterForDialog) {
	        	// These appended fragments carry their placeholders in the same order as the
	        	// setString, setLong and setLong calls below, so the order must not change.
	        	sqlStatement = sqlStatement.concat(" AND RRD.RAGREASON_ID = RR.RAGREASON_ID AND D.DIALOG_ID = RRD.DIALOG_ID AND RRD.SELECTABLE = 'Y' AND D.CODE = ? ");
	        }
	        
	        if (filterForCustomerRagReason) {
	        	sqlStatement = sqlStatement.concat("AND RR.RAGREASON_ID = CRR.RAGREASON_ID  AND CRR.CUSTOMER_ID = ? ");
	        }
	        
	        boolean needsNoInsurance = false;
	        if (easyCare) {
				java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
				// Looks up the customer's product-list entry for today's date from the four IDs.
				// Its image-care value decides whether the insurance filter is added.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sysDate, 
										customer_id, product_id, sizedefinition_id, finishingmethod_id, -1, false, true, false, false);
				// image care types 4 to 7 skip the insurance filter
				if (!(plpc.getImageCare() == 4 ||
					 plpc.getImageCare() == 5 ||
					 plpc.getImageCare() == 6 ||
					 plpc.getImageCare() == 7)) {
					// Restricts the result to reasons whose CHARGERESIDUALINSURANCE equals the 0
					// bound further down.
					sqlStatement = sqlStatement + "AND RR.Chargeresidualinsurance = ?";
					needsNoInsurance = true;
				}
			}
	        
	        stmt = con.prepareStatement(sqlStatement);
	        if (sqlWhere!=null)
	            doBindVariables(stmt,sc);
	        
	        // The code assumes doBindVariables fills positions 1 to getNoConditions(). Example:
	        // with two generic conditions plus the dialog and customer filters, the dialog code
	        // goes to 3, the customer to 4 and the insurance value to 5.
	        int idx = (sc != null ? sc.getNoConditions() : 0) + 1;
	        
	        if (filterForDialog) {
	        	stmt.setString(idx++, dialogCode);
	        }
	        
	        if (filterForCustomerRagReason) {
	        	stmt.setLong(idx++, customerIDRagReason);
	        }
	        
	        if (easyCare && needsNoInsurance)
		    	stmt.setLong(idx++, 0);
	                
	        rs = stmt.executeQuery();
	        // The fetch size only sets the starting capacity of the list. Rows are added as they
	        // are read.
	        al = new ArrayList<RagReason>(rs.getFetchSize());
	        while (rs.next()) {
	            idx = 1;
	            // Columns are read in SELECT order. Each Y/N column becomes true only for "Y", and
	            // CHARGERESIDUALINSURANCE stays an int.
	            long id = rs.getLong(idx++);
	            RagReason ragreason = new RagReason(id);
	            ragreason.setCode(rs.getString(idx++));
	            ragreason.setActive("Y".equals(rs.getString(idx++)));
	            ragreason.setChargeResidualValue(rs.getString(idx++).equals("Y"));
	            ragreason.setSystemUserID(rs.getLong(idx++));
	            ragreason.setTimestamp(rs.getTimestamp(idx++));
	            ragreason.setAllowReIssue(rs.getString(idx++).equals("Y"));
	            ragreason.setProcessLostItems(rs.getString(idx++).equals("Y"));
	            ragreason.setDefaultReasonUndoReceivePO(rs.getString(idx++).equals("Y"));
	            ragreason.setChargeResidualInsurance(rs.getInt(idx++));
	            ragreason.setOrContentsItems(rs.getString(idx++).equals("Y"));
	            
	            // In full mode every language's text is loaded with one extra query per reason.
	            // Otherwise the reason holds only the current-language text from the 12th column.
	            if (loadDescriptions)
            		ragreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, ragreason.getID()));
	            else {
		            ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
	            	allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	            	ragreason.setAllDescriptions(allDescriptions);
	            }
	            
	            al.add(ragreason);
	        }       
	    } catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
	        return al;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	        return al;
		} 
	    finally {
	        // Runs on every path, including the early returns in the catch blocks.
	        DbUtils.close(rs, stmt);
	    }
	    
	    return al;
	}
	
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, RagReason po) throws Exception {
		ResultSet rs = null;		
	    try {
	    	RagReason ragreason = po;
	    	int idx = 1;
	    	// After the ID is bound, idx is 2, so reading starts at CODE and skips the ID column
	    	// already known.
	    	stmt.setLong(idx++, ragreason.getID());
			rs = stmt.executeQuery();
	        // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code.
	        if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	        ragreason.setCode(rs.getString(idx++));
	        ragreason.setActive("Y".equals(rs.getString(idx++)));
	        ragreason.setChargeResidualValue(rs.getString(idx++).equals("Y"));
	        ragreason.setSystemUserID(rs.getLong(idx++));
	        ragreason.setTimestamp(rs.getTimestamp(idx++));
	        ragreason.setAllowReIssue(rs.getString(idx++).equals("Y"));
	        ragreason.setProcessLostItems(rs.getString(idx++).equals("Y"));
	        ragreason.setDefaultReasonUndoReceivePO(rs.getString(idx++).equals("Y"));
	        ragreason.setChargeResidualInsurance(rs.getInt(idx++));
	        ragreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, ragreason.getID()));
	        ragreason.setOrContentsItems(rs.getString(idx++).equals("Y"));
	    } finally {
	        DbUtils.close(rs);
	    }
	}
	
	/**
	 * Binds the eleven RAGREASON columns in the order used by CREATE and STORE, runs the statement
	 * and then rewrites the descriptions. It returns the new ID on create and 0 on store.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int idx = 1;
		RagReason ragreason = (RagReason) po;
		if (createOperation) {
			// A new reason takes its ID from the table's next-ID source, and that ID is used for
			// both the row and its descriptions.
			id = getTableNextID(conn, "RAGREASON");
	        stmt.setLong(idx++, id);
		} else {
			stmt.setLong(idx++, ragreason.getID());
		}
	    stmt.setString(idx++, ragreason.getCode());
	    stmt.setString(idx++, ragreason.isActive() ? "Y" : "N");
	    stmt.setString(idx++, ragreason.isChargeResidualValue() ? "Y" : "N");
	    stmt.setLong(idx++, sysUserID);
	    // The stored timestamp is always the current time and the user is the caller's sysUserID,
	    // whatever the object holds.
	    stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
        stmt.setString(idx++, ragreason.isAllowReIssue() ? "Y" : "N");
        stmt.setString(idx++, ragreason.isProcessLostItems() ? "Y" : "N");
        stmt.setString(idx++, ragreason.isDefaultReasonUndoReceivePO() ? "Y" : "N");
        stmt.setInt(idx++, ragreason.getChargeResidualInsurance());
        stmt.setString(idx++, ragreason.isOrContentsItems() ? "Y" : "N");

		// Only STORE has the 12th placeholder, the WHERE ragreason_id.
		if (!createOperation)
        	stmt.setLong(idx++, po.getID());
	    int rows = stmt.executeUpdate();
        // An update that touches no row is reported as NO_DATA_FOUND before any description is
        // written.
        if (!createOperation && rows==0)
    		throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        
        if (createOperation) {
        	pdDescriptionObject.storeDescriptions(conn, id, sysUserID, ragreason.getAllDescriptions());
        } else {
        	pdDescriptionObject.storeDescriptions(conn, ragreason.getID(), sysUserID, ragreason.getAllDescriptions());
        }
        
	    return id;
	}
	
	@Override
	public long create(Connection conn, PreparedStatement stmt, RagReason po, long sysUserID) throws Exception {
		long id = createOrStore(conn, stmt, po, sysUserID, true);
		// a new rag reason is offered on the screens that offer rag reasons (RAGREASONDIALOGS), as a
		// new reason code is given the dialogs of the reason codes
		PreparedStatement dialogs = conn.prepareStatement("insert into RAGREASONDIALOGS (RAGREASON_ID, DIALOG_ID, SELECTABLE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, DIALOG_ID, 'Y', ?, ? from RAGREASONDIALOGS group by DIALOG_ID");
		try {
			// GROUP BY DIALOG_ID gives one new row per dialog that already appears in
			// RAGREASONDIALOGS, each marked SELECTABLE 'Y' and stamped with the user and the
			// current time. If that table is empty, nothing is inserted.
			dialogs.setLong(1, id);
			dialogs.setLong(2, sysUserID);
			dialogs.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			dialogs.executeUpdate();
		} finally {
			DbUtils.close(dialogs);
		}
		return id;
	}
	
	@Override
	public void store(Connection conn, PreparedStatement stmt, RagReason po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * Maps criteria property names to columns under the RR alias used in getCollection. Matching
	 * is case-sensitive, and any unknown name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
	    if (property.equals("active"))
	        return "RR.ACTIVE";
	    if (property.equals("CHARGERESIDUALVALUE"))
	    	return "RR.CHARGERESIDUALVALUE";
	    if (property.equals("PROCESSLOSTITEMS"))
	    	return "RR.PROCESSLOSTITEMS";
	    if (property.equals("id"))
	    	return "RR.RAGREASON_ID";
	    if (property.equals("ORCONTENTSITEMS"))
	    	return "RR.ORCONTENTSITEMS";
	    throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Runs only when the saved reason has PROCESSLOSTITEMS set.
	 */
	private void updateProcessLostItems(Transaction trans, PersistentObject obj) throws ServerArchipelException {
		RagReason rag = (RagReason) obj;
		if (!rag.isProcessLostItems())
			return;
		
		SelectionCriteria sc = new SelectionCriteria();
		// Loads the reasons matched by an id condition built from the saved reason's ID, then
		// stores each match that has the flag with the flag cleared.
		sc.addCondition("id", 2, Long.valueOf(rag.getID()), 9);
		ArrayList restRags = getCollection(trans, sc);
		if (restRags == null || restRags.size() == 0) {
			return;
		}
		Iterator it = restRags.iterator();
		while(it.hasNext()) {
			RagReason rr = (RagReason) it.next();
			if (rr.isProcessLostItems()) {
				rr.setProcessLostItems(false);
				store(trans, rr);
			}
		}
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, RagReason obj) throws ServerArchipelException {
		super.actionsAfterStorePO(trans, obj);
		updateProcessLostItems(trans, obj);
		updateDefaultReasonUndoReceivePO(trans, obj);
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, RagReason obj) throws ServerArchipelException {
		super.actionsAfterCreatePO(trans, obj);
		updateProcessLostItems(trans, obj);
		updateDefaultReasonUndoReceivePO(trans, obj);
	}

    /**
     * Returns the reason whose CODE is '-'. If there is none, it returns the one with the lowest
     * ID. Only the ID and code are filled, and the result is null when the table is empty.
     */
    public RagReason getRagReasonForImportShuttleProcess(Transaction trans) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RagReason rr = null;
        
        try {
            String sqlStatement = "SELECT RR.RAGREASON_ID, RR.CODE \n"
								 +"FROM RAGREASON RR \n"
								 +"WHERE RR.CODE = '-' ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if(rs.next()){
                int idx = 1;
                rr = new RagReason(rs.getLong(idx++));
                rr.setCode(rs.getString(idx++));
            } else {
            	//Autoanlage existiert nicht im System. Es wird die Reason genommen, die als erstes erzeugt wurde
                DbUtils.close(rs, stmt);
                // The first statement and result set are closed before being replaced, so the
                // finally block only has to close the second pair.
                sqlStatement = "SELECT RR.RAGREASON_ID, RR.CODE \n"
						 	  +"FROM RAGREASON RR \n"
						 	  + "ORDER BY RR.RAGREASON_ID ";
            	stmt = con.prepareStatement(sqlStatement);
            	rs = stmt.executeQuery();
            	if(rs.next()){
                	int idx = 1;
                	rr = new RagReason(rs.getLong(idx++));
                	rr.setCode(rs.getString(idx++));
            	}                
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return rr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rr;
    }

	@Override
	protected void actionsBeforeCreatePO(Transaction trans, RagReason obj) throws ServerArchipelException {
		RagReason rag = obj;

		String sql = "SELECT COUNT(*) FROM RAGREASON C WHERE 1 = 1 ";
		
		int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql), 0);
		if (count == 0) {
			rag.setDefaultReasonUndoReceivePO(true);
		}
	}

	// Ist RagReason Defaultgrund für das Rücknehmen der RF Warenannahme-Bestellung, soll
	// er auf den Standardgrund mappen. Es gibt immer nur eine Grund, die das erfüllen soll.
	protected void updateDefaultReasonUndoReceivePO(Transaction trans, PersistentObject obj) throws ServerArchipelException {
		RagReason rag = (RagReason) obj;
		if (!rag.isDefaultReasonUndoReceivePO())
			return;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int rows = 0;

		try {
			// One statement sets 'N' on every row except the saved reason's, leaving the saved
			// reason as the only row still flagged 'Y'.
			String sqlStatement = " UPDATE RAGREASON RR SET RR.DEFAULTREASONUNDORECEIVEPO='N' WHERE RR.RAGREASON_ID <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, rag.getID());
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed even if the update failed, and any error from closing also
			// goes to the handler.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * If the default reason is about to be removed, the flag moves to the first other reason
	 * returned by the collection.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id)
			throws ServerArchipelException {
		// Loads the full reason first, because the flag check needs its stored
		// DEFAULTREASONUNDORECEIVEPO value.
		RagReason rag = new RagReason(id);
		loadInfo(trans, rag);
		// Dialog links are deleted for every removed reason, before and regardless of the
		// default-flag check.
		removeRecords(trans, "RAGREASONDIALOGS", "RAGREASON_ID", id);
		if (!rag.isDefaultReasonUndoReceivePO())
			return;
		
		SelectionCriteria sc = new SelectionCriteria();
		// Uses the same id criterion as updateProcessLostItems, built from the ID being removed.
		sc.addCondition("id", 2, Long.valueOf(id), 9);
		ArrayList rest = getCollection(trans, sc);
		if (rest == null || rest.size() == 0)
			return;

		Iterator it = rest.iterator();
		// Only the first reason in the result receives the flag, and it is written with storeInfo.
		if (it.hasNext()) {
			RagReason r = (RagReason) it.next();
			r.setDefaultReasonUndoReceivePO(true);
			storeInfo(trans, r);
		}
	}
}
