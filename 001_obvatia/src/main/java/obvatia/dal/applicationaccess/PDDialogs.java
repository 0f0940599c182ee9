/*
 * Reads and writes dialog definitions in the DIALOGS table and answers list and lookup queries
 * about them. store, create and loadInfo bind or read a fixed 23-column order that must match the
 * SQL strings set in the constructor. Per-language descriptions go through a helper bound to a
 * separate description table. The list queries build Dialogs objects for grids and combo boxes,
 * filtered by the plant license list from the server manager, by the current system user's menu
 * access rights, or by active web menu entries. Most methods work on a caller-supplied
 * Transaction, close their own statements and result sets, and pass exceptions to the server
 * exception handler.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Dialogs. The session (current language, business unit and system user)
 * supplies bind values and filters to several queries, so those methods need a session with these
 * set.
 */
@Repository
public class PDDialogs extends PersistenceDelegate<Dialogs> implements IPDDialogs {

	/**
	 * Helper bound to the DIALOGS_DESC table. store, loadInfo, getCollection and loadDetails use
	 * it for the per-language descriptions kept apart from the DIALOGS row.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	/**
	 * Sets the inherited SQL strings. The column order in CREATE, LOAD and STORE is the contract
	 * that create, loadInfo and store follow positionally, so a column added here must be bound or
	 * read at the same position there. getParams(23) supplies the values list for the 23 columns
	 * named in CREATE.
	 */
	public PDDialogs() throws Exception {
        REMOVE = "delete from DIALOGS where dialog_id = ? ";
        CREATE = "insert into DIALOGS (dialog_id, code, endescription, nldescription, gedescription, active \t, gridonly, dialogonly, garmentscan, orpackscan, containerscan, confprintpreview, residentialitemscan \t, systemuser_id, timestamp, FRDESCRIPTION, DKDESCRIPTION, SPDESCRIPTION, dialogtype, reporttype, REPORTSERVERCLUSTER_ID, defineUserInstructions, flexfields ) values ("
                + getParams(23) + ")";
        LOAD = "select dialog_id, code, endescription, nldescription, gedescription, active \t, gridonly, dialogonly, garmentscan, orpackscan, containerscan, confprintpreview, residentialitemscan \t, systemuser_id, timestamp, FRDESCRIPTION, DKDESCRIPTION, SPDESCRIPTION, dialogtype, reporttype, REPORTSERVERCLUSTER_ID, defineUserInstructions, flexfields from DIALOGS where dialog_id = ? ";
        STORE = "update DIALOGS set dialog_id = ?, code = ?, endescription = ?, nldescription = ?, gedescription = ?,  \tactive = ?, gridonly = ?, dialogonly = ?, garmentscan = ?, orpackscan = ?, containerscan = ?,  \tconfprintpreview = ?, residentialitemscan = ?, systemuser_id = ?, timestamp = ?, FRDESCRIPTION = ?, DKDESCRIPTION = ?, SPDESCRIPTION = ?  , dialogtype = ?, reporttype = ?, REPORTSERVERCLUSTER_ID = ?, defineUserInstructions = ?, flexfields = ?   where dialog_id = ? ";
        pdDescriptionObject = new DescriptionObjectPDHelper("DIALOGS_DESC");   
    }

    // Core methods
    @Override
	public void store(Connection con, PreparedStatement stmt, Dialogs obj, long sysUserID) throws Exception {
		// Binds in STORE column order. Description through Description6 go to the EN, NL, GE, FR,
		// DK and SP columns, the same mapping that create and loadInfo use. Boolean flags are
		// written as "Y" or "N".
		int idx = 1;
		Dialogs d = obj;
		stmt.setLong(idx++, d.getID());
		stmt.setString(idx++, d.getCode());
		stmt.setString(idx++, d.getDescription());
		stmt.setString(idx++, d.getDescription2());
		stmt.setString(idx++, d.getDescription3());
		//do a check if DeliveryNote is turned off or set inactive.
		if (d.getCode().equals("DeliveryNote") && !d.isActive()) {
			// Deactivating the dialog with code DeliveryNote is only logged; the update still goes
			// ahead and saves it inactive.
			ExceptionHandlerServer.handleWithLogOnly(new Exception("DeliveryNote turned into INACTIVE"), "PDDialogs.store");
		}
		stmt.setString(idx++, d.isActive() ? "Y" : "N");
		stmt.setString(idx++, d.isGridOnly() ? "Y" : "N");
		stmt.setString(idx++, d.isDialogOnly() ? "Y" : "N");
		stmt.setString(idx++, d.isGarmentscan() ? "Y" : "N");
		stmt.setString(idx++, d.isOrpackscan() ? "Y" : "N");
		stmt.setString(idx++, d.isContainerscan() ? "Y" : "N");
		stmt.setString(idx++, d.isConfPrintPreview() ? "Y" : "N");
		stmt.setString(idx++, d.isResidentialItemScan() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the server clock at write time, not a value taken from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, d.getDescription4());
		stmt.setString(idx++, d.getDescription5());
		stmt.setString(idx++, d.getDescription6());
		stmt.setInt(idx++, d.getDialogType());
		stmt.setInt(idx++, d.getReportType());
		// A dialog without a report server cluster writes SQL NULL to REPORTSERVERCLUSTER_ID
		// rather than an id of 0.
		if (d.getReportServerCluster() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, d.getReportServerCluster().getID());
		}
		stmt.setInt(idx++, d.getDefineUserInstructions());
		stmt.setString(idx++, d.isFlexFields() ? "Y" : "N");
		// Parameter 24 is the WHERE key. It is the same id as parameter 1, so the row's key is
		// rewritten to its own value.
		stmt.setLong(idx++, obj.getID());		
		// Zero updated rows means no dialog has this id. That is raised as an SQLException
		// carrying NO_DATA_FOUND, and the descriptions are then not written.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written after the main row succeeds, on the same connection and so in
		// the same transaction.
		pdDescriptionObject.storeDescriptions(con, d.getID(), sysUserID, d.getAllDescriptions());
	}

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
    	// Unlicensed mode: every row is kept, and the plant id of -1 is never read because
    	// bLicensedOnly is false.
    	return getCollection(trans, sc, false, -1);
    }

    public ArrayList getCollectionLicensed(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
    	// Filters by the license of the plant that belongs to the session's current business unit.
    	return getCollection(trans, sc, true, getSession().getCurrentBusinessUnit().getPlant().getID());
    }
    
    public ArrayList getCollectionLicensedForPlant(Transaction trans, SelectionCriteria sc, long plantID) throws ServerArchipelException {
    	return getCollection(trans, sc, true, plantID);
    }
    
	/**
	 * Builds the dialog list for a grid, optionally keeping only dialogs licensed for plantID. The
	 * criteria object is changed in place: the two pseudo-conditions OnlySecurityDialogs and
	 * reportClusterIsNull are removed from it before getSQLWhere renders the rest, so they never
	 * become plain column filters.
	 */
	public ArrayList<Dialogs> getCollection(Transaction trans, SelectionCriteria sc, boolean bLicensedOnly, long plantID) throws ServerArchipelException {
		ArrayList<Dialogs> dataArray = new ArrayList<Dialogs>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String whereIsNull = "";
		String sqlStatement = "select " +
				"d.DIALOG_ID, d.CODE, d.NLDESCRIPTION, d.ENDESCRIPTION, d.GEDESCRIPTION, d.ACTIVE, d.GRIDONLY, d.DIALOGONLY, " +
				"d.GARMENTSCAN, d.ORPACKSCAN, d.CONTAINERSCAN, d.CONFPRINTPREVIEW, d.RESIDENTIALITEMSCAN, d.FRDESCRIPTION, " +
				"d.DKDESCRIPTION, d.SPDESCRIPTION, d.DIALOGTYPE, d.REPORTTYPE, d.REPORTSERVERCLUSTER_ID, d.DEFINEUSERINSTRUCTIONS," +
				"d.SYSTEMUSER_ID, d.TIMESTAMP " +
				"from DIALOGS d ";
		if (sc != null && sc.getConditionForField("OnlySecurityDialogs") != null) {
			// OnlySecurityDialogs keeps only dialogs that have at least one row in
			// fieldsperdialog.
			sqlStatement = sqlStatement + "where exists (select 1 from fieldsperdialog fpd where fpd.dialog_id = d.dialog_id) ";
			sc.removeCondition("OnlySecurityDialogs", 1, Boolean.valueOf(true), 9);
		}
		try {
			if(sc != null){
				// reportClusterIsNull becomes a literal IS NULL clause. It is removed from the
				// criteria so that getSQLWhere and doBindVariables do not see it.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("reportClusterIsNull");
				if(co != null){
					whereIsNull=" REPORTSERVERCLUSTER_ID is null ";
					sc.removeCondition(co);
				}
			}
			// Example: criteria rendering as "CODE = ?" together with reportClusterIsNull gives
			// "WHERE CODE = ?and  REPORTSERVERCLUSTER_ID is null". With reportClusterIsNull alone,
			// the IS NULL clause follows a bare WHERE.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null){
				sqlStatement = sqlStatement.concat("WHERE "+sqlWhere);
				if((whereIsNull != null) && !whereIsNull.equals("")){
					sqlStatement = sqlStatement.concat("and "+whereIsNull);
				}
			}else
				if((whereIsNull != null) && !whereIsNull.equals("")){
					sqlStatement = sqlStatement.concat("WHERE "+whereIsNull);
				}
			stmt = con.prepareStatement(sqlStatement + " order by CODE");
			// Variables are bound only when the criteria produced a WHERE clause; the literal IS
			// NULL clause has no placeholder.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The license list is fetched once per call, not once per row.
			ArrayList licensedDialogs = new ArrayList();
			if (bLicensedOnly) {
				licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(plantID);
			}
			int idx = 1;
			Dialogs d;

			while (rs.next()) {
				idx = 1;
				d = new Dialogs(rs.getLong(idx++));
				d.setCode(rs.getString(idx++));
				// In licensed mode, Presort and OutscanSort are dropped before any license check,
				// whatever the license says.
				if (bLicensedOnly 
						&& (d.getCode().equals("Presort") 
								|| d.getCode().equals("OutscanSort"))) {
					continue;
				}
				// In unlicensed mode every row counts as licensed, so the loop below is skipped.
				boolean bIsLicensed = !bLicensedOnly;
				if (bLicensedOnly) {
					Iterator it = licensedDialogs.iterator();
					while (it.hasNext()) {
						Dialogs dLic = (Dialogs) it.next();
						// The first matching license entry also copies its demo flag, demo end
						// date and single-task flag onto the dialog.
						if (dLic.getCode().equals(d.getCode()) || 
								(d.getDialogType() == 5 && 
										d.getCode().equals("Issue") && dLic.getCode().startsWith("Issue"))
									) {
							bIsLicensed = true;
							d.setDemo(dLic.isDemo());
							d.setDemoEndDate(dLic.getDemoEndDate());
							d.setSingleTask(dLic.isSingleTask());
							break;
						}
					}
				}
				// Unlicensed rows are discarded before their remaining columns are read.
				if (bIsLicensed) {
					// The select list puts NLDESCRIPTION before ENDESCRIPTION, so Description2
					// (NL) is read before Description (EN).
					d.setDescription2(rs.getString(idx++));
					d.setDescription(rs.getString(idx++));
					d.setDescription3(rs.getString(idx++));
					d.setActive(rs.getString(idx++).equals("Y"));
					d.setGridOnly(rs.getString(idx++).equals("Y"));
					d.setDialogOnly(rs.getString(idx++).equals("Y"));
					d.setGarmentscan(rs.getString(idx++).equals("Y"));
					d.setOrpackscan(rs.getString(idx++).equals("Y"));
					d.setContainerscan(rs.getString(idx++).equals("Y"));
					d.setConfPrintPreview(rs.getString(idx++).equals("Y"));
					d.setResidentialItemScan(rs.getString(idx++).equals("Y"));
					d.setDescription4(rs.getString(idx++));
					d.setDescription5(rs.getString(idx++));
					d.setDescription6(rs.getString(idx++));
					d.setDialogType(rs.getInt(idx++));
					d.setReportType(rs.getInt(idx++));
					// getLong returns 0 for NULL. wasNull tells a missing cluster apart from id 0,
					// and in that case the cluster stays unset.
					long id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						d.setReportServerCluster(new ReportServerCluster(id));
					}
					d.setDefineUserInstructions(rs.getInt(idx++));
					// The system user id is set only when the column is not NULL.
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						d.setSystemUserID(id);
					}
					d.setTimestamp(rs.getTimestamp(idx++));
					// Costs one extra query per kept row to fetch the description in the session's
					// current language.
					String desc = pdDescriptionObject.getDescription(con, d.getID(), getSession()
							.getCurrentLanguage().getID());
					// A null or empty description is not added to the dialog.
					if (desc != null && !desc.equals("")) {
						d.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), desc));
					}
					dataArray.add(d);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		return dataArray;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, Dialogs obj) throws Exception {
		// The same counter binds the key and then reads the row. After the bind it is 2, so
		// reading starts at column 2 (code) and skips dialog_id.
		int idx = 1;
		Dialogs d = obj;
		stmt.setLong(idx++, d.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				d.setCode(rs.getString(idx++));
				d.setDescription(rs.getString(idx++));
				d.setDescription2(rs.getString(idx++));
				d.setDescription3(rs.getString(idx++));
				d.setActive(rs.getString(idx++).equals("Y"));
				d.setGridOnly(rs.getString(idx++).equals("Y"));
				d.setDialogOnly(rs.getString(idx++).equals("Y"));
				d.setGarmentscan(rs.getString(idx++).equals("Y"));
				d.setOrpackscan(rs.getString(idx++).equals("Y"));
				d.setContainerscan(rs.getString(idx++).equals("Y"));
				d.setConfPrintPreview(rs.getString(idx++).equals("Y"));
				d.setResidentialItemScan(rs.getString(idx++).equals("Y"));
				// A NULL systemuser_id arrives here as 0.
				d.setSystemUserID(rs.getLong(idx++));
				d.setTimestamp(rs.getTimestamp(idx++));
				d.setDescription4(rs.getString(idx++));
				d.setDescription5(rs.getString(idx++));
				d.setDescription6(rs.getString(idx++));
				d.setDialogType(rs.getInt(idx++));
				d.setReportType(rs.getInt(idx++));
				long id = rs.getLong(idx++);
				// The cluster is cleared explicitly, so a reused object does not keep a cluster
				// from an earlier load.
				if (rs.wasNull()) {
					d.setReportServerCluster(null);
				} else {
					d.setReportServerCluster(new ReportServerCluster(id));
				}
				d.setDefineUserInstructions(rs.getInt(idx++));
				// "Y".equals treats a NULL flexfields column as false.
				d.setFlexFields("Y".equals(rs.getString(idx++)));
				String desc = pdDescriptionObject.getDescription(con, d.getID(), getSession().getCurrentLanguage()
						.getID());
				if (desc != null && !desc.equals("")) {
					d.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), desc));
				}
			} else {
				// A missing row is reported the same way as in store, through the NO_DATA_FOUND
				// code.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} finally {
			DbUtils.close(rs);
		}		
		
	}

	@Override
    public long create(Connection con, PreparedStatement stmt, Dialogs obj, long sysUserID) throws Exception {
		int idx = 1;
		Dialogs d = obj;
		long id = 0;
		// The key comes from the table's next-id source and is written to obj before the insert
		// runs. If the insert fails, obj still carries the new id.
		id = getTableNextID(con, "DIALOGS");
		
		stmt.setLong(idx++, id);
		obj.setID(id);
		stmt.setString(idx++, d.getCode());
		stmt.setString(idx++, d.getDescription());
		stmt.setString(idx++, d.getDescription2());
		stmt.setString(idx++, d.getDescription3());
		stmt.setString(idx++, d.isActive() ? "Y" : "N");
		stmt.setString(idx++, d.isGridOnly() ? "Y" : "N");
		stmt.setString(idx++, d.isDialogOnly() ? "Y" : "N");
		stmt.setString(idx++, d.isGarmentscan() ? "Y" : "N");
		stmt.setString(idx++, d.isOrpackscan() ? "Y" : "N");
		stmt.setString(idx++, d.isContainerscan() ? "Y" : "N");
		stmt.setString(idx++, d.isConfPrintPreview() ? "Y" : "N");
		stmt.setString(idx++, d.isResidentialItemScan() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, d.getDescription4());
		stmt.setString(idx++, d.getDescription5());
		stmt.setString(idx++, d.getDescription6());
		stmt.setInt(idx++, d.getDialogType());
		stmt.setInt(idx++, d.getReportType());
		if (d.getReportServerCluster() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, d.getReportServerCluster().getID());
		}
		stmt.setInt(idx++, d.getDefineUserInstructions());
		stmt.setString(idx++, d.isFlexFields() ? "Y" : "N");
		// Binds the 23 CREATE parameters in column order, as store does but without the trailing
		// key. The generated id is returned.
		stmt.execute();
        return id;	
		
	}

	/*
	 * Sets all dialogs whose ID is not in idList to inactive.
	 */
	public void setDialogsToInactive(ArrayList idList) throws ServerArchipelException {
		// Opens its own transaction and always releases it. The commit or rollback happens inside
		// the overload.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			setDialogsToInactive(trans, idList);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
    public void setDialogsToInactive(Transaction trans, ArrayList idList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = null;
			// Builds a NOT IN list from the ids, which must be Long values. Example: ids 3 and 7
			// give "select dialog_id from dialogs where not dialog_id in ( 3,7 )".
			if (idList != null && idList.size() > 0) {
				sqlStatement = "select dialog_id from dialogs where not dialog_id in ( ";
				boolean first = true;
				Iterator it = idList.iterator();
				while (it.hasNext()) {
					Long l = (Long) it.next();
					if (first) {
						first = false;
						sqlStatement = sqlStatement + l.toString();
					} else {
						sqlStatement = sqlStatement + "," + l.toString();
					}
				}
				sqlStatement = sqlStatement + " )";
				// The generated SQL is recorded in the log through the exception handler.
				ExceptionHandlerServer.handleWithLogOnly(new Exception("PDDialogs.setDialogsToInactive"), "SQL=" + sqlStatement);
			} else {
				// A null or empty list selects every dialog, so all of them are set inactive.
				sqlStatement = "select dialog_id from dialogs ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			Dialogs diag;
			long id = 0;
	
			// Each dialog is fully loaded and then stored through the base class on the same
			// transaction, so store's rules apply, including the fresh timestamp and the
			// DeliveryNote log.
			while (rs.next()) {
				id = rs.getLong(1);
				diag = new Dialogs(id);
				load(trans, diag);
				diag.setActive(false);
				store(trans, diag);
			}
			
			// One commit covers every dialog. Any failure rolls all of them back.
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
    /**
     * Returns each dialog that has at least one predefined report, once per dialog because of
     * distinct. Only ids, codes, descriptions and dialog and report types are filled in.
     */
    public ArrayList getAllDialogsPredefinedReport(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try{
			String sqlStatement = 
				"select distinct d.DIALOG_ID, d.CODE, d.ENDESCRIPTION, d.NLDESCRIPTION, d.GEDESCRIPTION, d.FRDESCRIPTION, d.DKDESCRIPTION, d.SPDESCRIPTION,  " +
				" (select description from dialogs_desc where dialog_id = d.DIALOG_ID and language_id = ?), d.dialogtype, d.reporttype " +
				"from DIALOGS d, PREDEFINEDREPORT r " +
				"where d.DIALOG_ID=r.DIALOG_ID order by d.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			// The only placeholder is in the scalar subquery that picks the description for the
			// session's current language.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			while (rs.next()){
				int idx = 1;
				Dialogs dlg = new Dialogs();
				dlg.setID(rs.getLong(idx++));
				dlg.setCode(rs.getString(idx++));
				dlg.setDescription(rs.getString(idx++));
				dlg.setDescription2(rs.getString(idx++));
				dlg.setDescription3(rs.getString(idx++));
				dlg.setDescription4(rs.getString(idx++));
				dlg.setDescription5(rs.getString(idx++));
				dlg.setDescription6(rs.getString(idx++));
				String desc = rs.getString(idx++);
				if (desc != null && !desc.equals(""))
					dlg.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), desc));
				dlg.setDialogType(rs.getInt(idx++));
				dlg.setReportType(rs.getInt(idx++));
				al.add(dlg);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}
    
    public ArrayList getAllPredefinedReportForDialog(Transaction trans, long dialogID) throws ServerArchipelException {
    	// For a non-positive id it returns null, not an empty list, so callers must check for
    	// null.
    	if (dialogID <= 0)
    		return null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		
		boolean hasLoadOptimizer = false;
		try {
			// If the module check fails, the failure is logged and the module counts as absent.
			hasLoadOptimizer = AppServer.getInstance().hasModule("LOADOPTIMIZER");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Generate_packing"));
		}
		
		try{
			String sqlStatement = 
				"select PR.PREDEFINEDREPORT_ID, PR.RPTFILENAME, PR.ENDESCRIPTION, PR.NLDESCRIPTION, PR.GEDESCRIPTION, D.CODE from PREDEFINEDREPORT PR, DIALOGS D " +
				"where PR.DIALOG_ID = D.DIALOG_ID AND PR.DIALOG_ID = ? " +
				"order by PR.RPTFILENAME ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dialogID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PredefinedReport reportSettings = new PredefinedReport();
				reportSettings.setID(rs.getLong(1));
				reportSettings.setRptFileName(rs.getString(2));
				reportSettings.setEnDescription(rs.getString(3));
				reportSettings.setNlDescription(rs.getString(4));
				reportSettings.setGeDescription(rs.getString(5));
				reportSettings.setDialogs(new Dialogs(dialogID));
				reportSettings.getDialogs().setCode(rs.getString(6));
				// The report file OptimizedLoadPackingDoc is listed only when the LOADOPTIMIZER
				// module is present.
				if (!hasLoadOptimizer && reportSettings.getRptFileName().equals("OptimizedLoadPackingDoc"))
					continue;
				al.add(reportSettings);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}
	
    /**
     * Exact, case-sensitive mapping from a property name to a column name. For example,
     * "reporttype" and "REPORTTYPE" both work, but only "active" (lower case) and only
     * "DIALOGTYPE" (upper case) are accepted. code maps to D.CODE, which matches the alias d used
     * in getCollection. Any other name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
		if (property.equals("active")) {
			return "active";
		} else if (property.equals("code")) {
			return "D.CODE";
		} else if (property.equals("confprintpreview")) {
			return "CONFPRINTPREVIEW";
		} else if (property.equals("DIALOGTYPE")) {
			return "DIALOGTYPE";
		} else if (property.equals("reporttype") || property.equals("REPORTTYPE")) {
			return "REPORTTYPE";
		} else if (property.equals("REPORTSERVERCLUSTER_ID")) {
			return "REPORTSERVERCLUSTER_ID";
		} else if (property.equals("NLDESCRIPTION")) {
			return "NLDESCRIPTION";
		} else if (property.equals("ENDESCRIPTION")) {
			return "ENDESCRIPTION";
		} else if (property.equals("FRDESCRIPTION")) {
			return "FRDESCRIPTION";
		} else if (property.equals("GEDESCRIPTION")) {
			return "GEDESCRIPTION";
		} else if (property.equals("DKDESCRIPTION")) {
			return "DKDESCRIPTION";
		} else if (property.equals("DEFINEUSERINSTRUCTIONS")) {
			return "DEFINEUSERINSTRUCTIONS";
		} else if (property.equals("FLEXFIELDS")) {
			return "FLEXFIELDS";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
    
    /**
     * This method gets the dialogID for a given code, or -1 if no dialog has that code.
     */
    @Override
    public long getDialogID(Transaction trans, String code) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no row matches. If several dialogs share the code, the id of the first row
		// returned is used.
		long dialogID = -1;
		try{
			Connection con = trans.getConnection();
			String sqlStatement = "select DIALOG_ID from DIALOGS where CODE=? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()){
				dialogID = rs.getLong(1);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return dialogID;
	}
    
    
    /**
     * Return the column to desplay in the dialogscreen depending on the language of the businssunit.
     */
    
    public String getDescriptionType(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// English is the fallback whenever the plant's language cannot be determined.
		String descriptionLanguage = "ENDESCRIPTION"; // default
		// Without a session or a current business unit with a positive id, no query is run.
		if (getSession() == null || getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getID() <= 0) {
			return descriptionLanguage;
		}
		try{
			Connection con = trans.getConnection();
			String sqlStatement = 
					"SELECT L.CODE " +
					"FROM BUSINESSUNIT BU, PLANT P, LANGUAGES L \n" +
					"WHERE BU.BUSINESSUNIT_ID = ? " +
					"AND BU.PLANT_ID = P.PLANT_ID " +
					"AND P.LANGUAGE_ID = L.LANGUAGE_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			String lCode = null;
			rs = stmt.executeQuery();
			if(rs.next()){

				// Only the first two characters of the plant's language code decide the column.
				lCode = rs.getString(1).substring(0,2);
				if (lCode != null){
					// Example: a code starting with "DA" selects DKDESCRIPTION. Any prefix not
					// listed falls to ENDESCRIPTION.
					switch (lCode){	
						case "NL":
							descriptionLanguage = "NLDESCRIPTION";
							break;
						case "DE":
							descriptionLanguage = "GEDESCRIPTION";
							break;
						case "FR":
							descriptionLanguage = "FRDESCRIPTION";
							break;
						case "SP":
							descriptionLanguage = "SPDESCRIPTION";
							break;
						case "DA":
							descriptionLanguage = "DKDESCRIPTION";
							break;
						default:
							descriptionLanguage = "ENDESCRIPTION";
							break;
					}
				}
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return descriptionLanguage;
	}
    
    /**
	 * This method returns an AL with all Dialogs the user has authorization to
	 * view.
	 */
    public ArrayList<Dialogs> getDialogsForComboBox(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Dialogs> al = new ArrayList<Dialogs>();
		String descriptionLanguage = "ENDESCRIPTION";
		// The default above is overwritten at once; getDescriptionType supplies its own English
		// fallback.
		descriptionLanguage = getDescriptionType(trans);
		try {
			// Keeps dialogs reachable through a menu item of the user's user group, unless the
			// menu group or the menu item is marked not visible for that group, and the group must
			// have a business unit. When sc is null, a dialog must also have an abslogprocessjob
			// row in the plant of one of those business units.
			String sqlStatement = " select distinct d.dialog_id, d.code, d.nldescription, d.endescription, d.gedescription, d.frdescription, d.dkdescription, d.spdescription\n" 
					+ "from   dialogs d, usergroup ug, systemuser su, menusperusergroup mu, menu m, menugroup mg,\n"
					+ "       menuitem mi, businessunitsperusergroup buperu, businessunit bu\n" 
					+ "where  not exists (select 1\n"
					+ "        from   menugroupsperusergroup msg\n"
					+ "        where  msg.usergroup_id = mu.usergroup_id\n" 
					+ "        and    msg.menugroup_id = mg.menugroup_id\n"
					+ "        and    msg.visible = 'N')\n" 
					+ "and    not exists (select 1\n"
					+ "        from   accessrightsperusergroup arug\n"
					+ "        where  arug.usergroup_id = mu.usergroup_id\n"
					+ "        and    arug.menuitem_id = mi.menuitem_id\n" 
					+ "        and    arug.visible = 'N')\n"
					+ "and    su.usergroup_id = ug.usergroup_id\n" 
					+ "and    su.systemuser_id = ?\n"
					+ "and    mu.usergroup_id = ug.usergroup_id\n" 
					+ "and    mu.menu_id = m.menu_id\n"
					+ "and    mg.menu_id = m.menu_id\n" 
					+ "and    mi.menugroup_id = mg.menugroup_id\n"
					+ "and    d.dialog_id = mi.dialog_id\n" 
					+ "and    buperu.usergroup_id = ug.usergroup_id\n"
					+ "and    buperu.businessunit_id = bu.businessunit_id\n"
					+ (sc == null ? "and    exists (select 1 from abslogprocessjob j where j.dialog_id = d.dialog_id and bu.plant_id = j.Plant_Id )":"");

			// Criteria are appended with " and " after the fixed joins.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement + " and " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder 1 is the system user id, so criteria variables are bound from index 2.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Dialogs dlg = new Dialogs();
				dlg.setID(rs.getLong(1));
				dlg.setCode(rs.getString(2));
				// The description is read by column name. The select list holds all six
				// description columns, so every value getDescriptionType can return resolves.
				dlg.setDescription(rs.getString(descriptionLanguage));
				al.add(dlg);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler, the dialogs read so far are returned.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
    
    /**
     * Lists active dialogs of the given type. The type is copied onto each result instead of being
     * read back.
     */
    public ArrayList getWebDialogsForComboBox(Transaction trans, int type) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try{
			String sqlStatement = "select d.dialog_id, d.code\n" +
							  "  from dialogs d\n" +
							  " where d.dialogtype = ?\n" +
							  "   and d.active = 'Y'";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, type);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				Dialogs dlg = new Dialogs();
				dlg.setID(rs.getLong(1));
				dlg.setCode(rs.getString(2));
				dlg.setDialogType(type);
				// One extra query per dialog fetches its description for the session's language
				// code, on the same connection.
				dlg.setDescription(getDialogDescription(trans.getConnection(), getSession().getCurrentLanguage().getCode(), dlg.getID()));
				al.add(dlg);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}
    
    /**
     * Lists active web menu entries that belong to active web menu groups. Each entry carries the
     * WebMenuDialog id and a Dialogs holding only a type and a display text.
     */
    public ArrayList getAllWebDialogsForComboBox(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try{			
			String sqlStatement = "select wmd.webmenudialog_id, dlg.dialogtype, " +
									"            (SELECT wmdd.description\n" +
 									"              FROM webmenudialog_desc wmdd\n" +
 									"              WHERE wmdd.webmenudialog_id = wmd.webmenudialog_id\n" +
 									"              AND wmdd.language_id = ?),\n" +
								    " \tdlg.endescription,\n" +
									"       (SELECT wmgd.description\n" +
									"          FROM webmenugroup_desc wmgd\n" +
									"         WHERE wmgd.webmenugroup_id = wmg.webmenugroup_id\n" +
									"           AND wmgd.language_id = ?)\n" +
									"  from webmenudialog wmd\n" +
									"  join dialogs dlg\n" +
									"    on dlg.dialog_id = wmd.dialog_id , webmenugroup wmg\n" +
									"where wmd.webmenugroup_id = wmg.webmenugroup_id\n" +
									"and wmg.active = 'Y' \n" +
									"and wmd.active = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);			
			// Both description subqueries use the current language, once for the entry and once
			// for its group.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());		
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebMenuDialog dlg = new WebMenuDialog();
				dlg.setID(rs.getLong(1));
				dlg.setDialog(new Dialogs());
				dlg.getDialog().setDialogType(rs.getInt(2));
				String desc = rs.getString(3);
				// Falls back to the dialog's English description when the entry has no description
				// in the current language.
				if(rs.wasNull()){
					dlg.getDialog().setDescription(rs.getString(4)); 	
				} else {
					dlg.getDialog().setDescription(desc);
				}
				// A group description is appended in parentheses. For example, entry "Orders" in
				// group "Sales" becomes "Orders (Sales)".
				desc = rs.getString(5);				
				if (!rs.wasNull()) {
					//Web Menu Group description not null, add it to Webmenuitem description
					dlg.getDialog().setDescription(dlg.getDialog().getDescription() + " (" + desc + ")");
				}
				al.add(dlg);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}
    
    public String getDialogDescription(Connection con, String langCode, long dialogID) throws ServerArchipelException {
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// The first two characters of langCode choose the column. DK, FR, DE and NL fall back
			// to the English text when their column is NULL; any other prefix reads English
			// directly.
			String sqlStatement = "select case (substr(?, 1, 2))\n" +
							  "         when 'DK' then nvl(d.dkdescription, d.endescription)\n" +
							  "         when 'FR' then nvl(d.frdescription, d.endescription)\n" +
							  "         when 'DE' then nvl(d.gedescription, d.endescription)\n" +
							  "         when 'NL' then nvl(d.nldescription, d.endescription)\n" +
							  "         else d.endescription\n" +
							  "       end DESCRIPTION\n" +
							  "  from dialogs d\n" +
							  " where d.dialog_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, langCode);
			stmt.setLong(2, dialogID);
			
			rs = stmt.executeQuery();
			// An unknown dialog id yields an empty string, not null.
			if (!rs.next())
				return "";
			
			return rs.getString(1);
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs,stmt);
		}
		// Reached only after the handler has dealt with an exception.
		return "";
    }

    @Override
	public void loadDetails(Transaction trans, Dialogs obj) throws ServerArchipelException {
		Dialogs dialog = obj;
		ArrayList descriptions = null;
		try {
			// Loads every stored language description for the dialog from the description table.
			descriptions = (ArrayList) pdDescriptionObject.loadDescriptions(trans, dialog.getID());
		} catch (SQLException s) {
			// On an SQLException the error is only logged, and the dialog receives a null
			// description list.
			ExceptionHandlerServer.handleWithLogOnly(s, s.getMessage());
		}
		dialog.setAllDescriptions(descriptions);
	}
	
    public Dialogs getDialogForCode(Transaction trans, String code) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Remains null when no dialog has the code. Only id, flexfields and code are filled in.
		Dialogs dialog = null;
		try{
			Connection con = trans.getConnection();
			String sqlStatement = "SELECT D.DIALOG_ID, D.FLEXFIELDS " + 
					"  FROM DIALOGS D " + 
					" WHERE D.CODE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()){
				dialog = new Dialogs(rs.getLong(1));
				dialog.setFlexFields("Y".equals(rs.getString(2)));
				dialog.setCode(code);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return dialog;		
	}
    
    public String getDialogCode(Transaction trans, long dialogID) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty string is returned when no dialog has this id.
		String code = "";
		try{
			Connection con = trans.getConnection();
			String sqlStatement = "select CODE " +
				"from DIALOGS where DIALOG_ID= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dialogID);
			rs = stmt.executeQuery();
			if (rs.next()){
				code = rs.getString(1);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return code;		
	}
    
    public void loadInfoFromLicense(Dialogs dialog) {
    	// Copies the demo flag, demo end date and single-task flag from the first license entry of
    	// the session plant that matches. A dialog of type 5 with code Issue matches any licensed
    	// code starting with Issue. With no match, the dialog is left unchanged.
    	ArrayList<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
		for (Dialogs dialogFromLicense : licensedDialogs) {
			if (dialogFromLicense.getCode().equals(dialog.getCode()) || 
				(dialog.getDialogType() == 5 && dialog.getCode().equals("Issue") && dialogFromLicense.getCode().startsWith("Issue"))) {
				dialog.setDemo(dialogFromLicense.isDemo());
				dialog.setDemoEndDate(dialogFromLicense.getDemoEndDate());
				dialog.setSingleTask(dialogFromLicense.isSingleTask());
				break;
			}
		}
    }

	/**
	 * The access level of each control of the dialog for the user group of the system user (0: enabled,
	 * 1: read-only, 2: hidden): a control without a level of its own for the group is enabled (0).
	 */
	public HashMap<String, Integer> getFormControls(Transaction trans, long sysUserID, String dialogCode) throws ServerArchipelException {
		HashMap<String, Integer> controls = new HashMap<String, Integer>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The left join keeps every field of the dialog even without a row for the user's
			// group, and the group comes from the system user's own record. An unknown dialog code
			// returns an empty map.
			stmt = con.prepareStatement("select fpd.FIELDNAME, fpug.ACCESSLEVEL from FIELDSPERDIALOG fpd "
					+ "inner join DIALOGS d on d.DIALOG_ID = fpd.DIALOG_ID "
					+ "left outer join FIELDSPERUSERGROUP fpug on fpug.FIELDSPERDIALOG_ID = fpd.FIELDSPERDIALOG_ID "
					+ " and fpug.USERGROUP_ID = (select su.USERGROUP_ID from SYSTEMUSER su where su.SYSTEMUSER_ID = ?) "
					+ "where d.CODE = ? ");
			stmt.setLong(1, sysUserID);
			stmt.setString(2, dialogCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int level = rs.getInt(2);
				// getInt returns 0 for NULL as well; wasNull makes the enabled default explicit.
				if (rs.wasNull()) {
					level = 0;
				}
				// If a field name appears twice, the later row overwrites the earlier level.
				controls.put(rs.getString(1), Integer.valueOf(level));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return controls;
	}

}
