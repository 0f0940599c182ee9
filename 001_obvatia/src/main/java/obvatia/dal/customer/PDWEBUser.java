/*
 * Reads and writes web portal user rows in the WEBUSER table and answers the many lookups built
 * around them: login checks, session cleanup, customer, department, delivery point and
 * distribution point lists. The constructor fills the CREATE, STORE, LOAD, REMOVE and lock SQL
 * templates that the PersistenceDelegate base works with. createOrStore binds a WEBUser into those
 * templates, and loadInfo and getCollection map rows back, all strictly by column position.
 * Single-character flag columns become booleans through comparison with "Y", and the main password
 * column goes through ABSCripto on every write and on the full loads. The other methods each run
 * their own SQL on the caller's Transaction connection, pass failures to ExceptionHandlerServer,
 * and close statements with DbUtils. Related rows are delegated to the language, customer-link,
 * department, plant and dialog delegates held in the fields.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWebUserDialog;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.dto.ga.GAWebUserDepartmentDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.dto.la.LAWebUserDepartmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWEBUser extends PersistenceDelegate<WEBUser> implements IPDWEBUser
{

	/**
	 * Delegate that loadDetails and loadLanguagePerWebUser use to fill in the user's Language
	 * object once its ID is known.
	 */
	private IPDLanguage pdLanguage;

	/**
	 * Delegate for the user-to-customer link rows; it loads the customer list in getCollection and
	 * loadDetails, and rewrites it in both after-create and after-store hooks.
	 */
	private IPDWEBUserCustomer pdWEBUserCustomer;

	/**
	 * Used only to attach delivery days to each department that
	 * getAllDepartmentsForWEBUserAndCustomer returns.
	 */
	private IPDDepartment pdDepartment;

	/**
	 * Loads full plant details in loadDetails; the other queries only set a plant ID, code or
	 * name.
	 */
	private IPDPlant pdPlant;
	
	/**
	 * Creates and deletes the user's menu dialog link rows in the after-create and after-store
	 * hooks.
	 */
	private IPDWebUserDialog pdWebUserDialog;
	
	/**
	 * Sets up the SQL templates. The column order in CREATE and STORE must match the bind order in
	 * createOrStore, and the column order in LOAD must match the read order in loadInfo, so any
	 * new column has to be added in the same position in all of them.
	 */
	public PDWEBUser()
	{
		// Lists 61 columns, and getParams(61) must produce exactly that many placeholders; adding
		// a column means raising this count and adding one bind in createOrStore.
		CREATE =
			"insert into WEBUSER " +
			"(webuser_id, loginname, password, active, accessgarments, accessnongarments " +
			"	, accesssalesitems, readonly, language_id, welcomemessage, systemuser_id, timestamp " +
			"	, allowdeliveryrealloc, allowpatientdayentry, allowbudgetentry, allowcostreports, allowlockerentry " +
								" , ACCESSFINANCIALDETAILS  , SHOWGARMENTS " +
								" , emailaddress, plant_id, lastinlogtimestamp, passwordchanged, passwordexpiresdays, changepasswordnextlogin " +
								" , showgarmentgrade, showgarmentissuedate, showgarmentstay, showgarmentwashesissue, showgarmentwashestotal " +
								" , showgarmentrepairsissue,showgarmentrepairstotal, showgarmentrewashesissue,showgarmentrewashestotal " +
								" , showgarmentweeksinuseissue, showgarmentweeksinusetotal, showgarmentfreeofcharge, ProductDescriptionOnly, AllowSales " +
								" , webReportPreviewer " +
								" , LAUNDRYREPRESENT, CUSTOMINFOACCESS, USERFOLDERACCESS, SECUREFOLDERACCESS, lastLogoutTimestamp, phoneid, allowcreatebudgettransactions " +
								" , convertedpassword " +
									" , wearerAccess, emblemTemplateAccess, extendedWearerSearch, SIZESELECTION, WEBREPORTCUSTOMERSELECTION, allowMoveWearer, useforwearerweb "+
									" , itemdispenseinuse, itemdispenseinquiryonly, itemdispensedefaultdp_id, itemdispensesizerule, itemdispenseoverissuerule, itemdispensesoildscan "+
								" ) values (" + getParams(61) + ")";

		// Has the same 61 assignments in the same order as CREATE, so createOrStore can bind both
		// with one sequence; the trailing where placeholder is parameter 62, bound only when
		// storing.
		STORE = "update WEBUSER set webuser_id = ?, loginname = ?, password = ?, active = ?, accessgarments = ?, " +
				" 	accessnongarments = ?, accesssalesitems = ?, readonly = ?," +
				" 	language_id = ?, welcomemessage = ?, systemuser_id = ?, " + 
				" 	timestamp = ?" + " , allowdeliveryrealloc = ?" +
				" , allowpatientdayentry = ?" + " , allowbudgetentry = ?" + " , allowcostreports = ?" + " , allowlockerentry = ? " +
				" , ACCESSFINANCIALDETAILS = ?" + " , SHOWGARMENTS = ? " +
				" , emailaddress = ?" +
				" , plant_id = ?" + ", lastinlogtimestamp = ?" +
				" , passwordchanged = ? , passwordexpiresdays = ? , changepasswordnextlogin = ? " + 
								" , showgarmentgrade = ? , showgarmentissuedate = ? , showgarmentstay = ?, showgarmentwashesissue = ?, showgarmentwashestotal = ? " +
								" , showgarmentrepairsissue = ?, showgarmentrepairstotal = ?, showgarmentrewashesissue = ?,showgarmentrewashestotal = ? " +
								" , showgarmentweeksinuseissue = ?, showgarmentweeksinusetotal = ?, showgarmentfreeofcharge = ? " +
								" , ProductDescriptionOnly = ?, AllowSales = ? " +
								" , webReportPreviewer = ? " +
								" , LAUNDRYREPRESENT = ?, CUSTOMINFOACCESS = ?, USERFOLDERACCESS = ?, SECUREFOLDERACCESS = ?, lastLogoutTimestamp = ?, phoneid = ?, allowcreatebudgettransactions = ? "+
								" , convertedpassword = ? " +
								" , wearerAccess = ?, emblemTemplateAccess = ?, extendedWearerSearch = ?, SIZESELECTION = ?, WEBREPORTCUSTOMERSELECTION = ?, allowMoveWearer = ?, useforwearerweb = ? "+
								" , itemdispenseinuse = ?, itemdispenseinquiryonly = ?, itemdispensedefaultdp_id = ?, itemdispensesizerule = ?, itemdispenseoverissuerule = ?, itemdispensesoildscan = ? "+
								" where webuser_id = ?";
		// Returns the 61 stored columns followed by two extra columns: the language ID of the
		// user's plant and that language's code. loadInfo reads these last two into the Plant's
		// Language at positions 62 and 63.
		LOAD = "select webuser_id, loginname, password, active, accessgarments, accessnongarments" +
				" , accesssalesitems, readonly, language_id, welcomemessage, systemuser_id, timestamp" +
				" , allowdeliveryrealloc, allowpatientdayentry, allowbudgetentry, allowcostreports, allowlockerentry" +
									" , ACCESSFINANCIALDETAILS, SHOWGARMENTS" +
									" , emailaddress, plant_id, lastinlogtimestamp, passwordchanged, passwordexpiresdays, changepasswordnextlogin " +
									" , showgarmentgrade, showgarmentissuedate, showgarmentstay, showgarmentwashesissue, showgarmentwashestotal " +
									" , showgarmentrepairsissue,showgarmentrepairstotal, showgarmentrewashesissue,showgarmentrewashestotal " +
									" , showgarmentweeksinuseissue, showgarmentweeksinusetotal, showgarmentfreeofcharge, ProductDescriptionOnly, AllowSales " +
									" , webReportPreviewer " +
									" , LAUNDRYREPRESENT, CUSTOMINFOACCESS, USERFOLDERACCESS, SECUREFOLDERACCESS, lastLogoutTimestamp, phoneid, allowcreatebudgettransactions " +
									" , convertedpassword " +
										" , wearerAccess, emblemTemplateAccess, extendedWearerSearch, SIZESELECTION, WEBREPORTCUSTOMERSELECTION, allowMoveWearer, useforwearerweb "+
										" , itemdispenseinuse, itemdispenseinquiryonly, itemdispensedefaultdp_id, itemdispensesizerule, itemdispenseoverissuerule, itemdispensesoildscan, "+
										" (select p.language_id from plant p where p.plant_id = webuser.plant_id),\n (select l.code\n" +
										"          from languages l\n" +
										"         where l.language_id =\n" +
										"               (select p.language_id\n" +
										"                  from plant p\n" +
										"                 where p.plant_id = webuser.plant_id))\n" +
									" from WEBUSER " +
									" where webuser_id = ? ";

		REMOVE = "delete from WEBUSER where webuser_id = ? ";
			
		// Reads the audit columns with a row lock. The query text depends on the server: Oracle
		// uses FOR UPDATE, while other servers use the holdlock/rowlock table hints, because the
		// two dialects lock rows with different syntax.
		if(isOracleServer())
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from WEBUSER where webuser_id = ?  for update";
		else
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from WEBUSER with (holdlock,rowlock) where webuser_id = ?  ";
	}

	/**
	 * Lists users matching the criteria, joined to LANGUAGES and plant, so only users that have
	 * both a language and a plant row are returned. Two pseudo-conditions, newwebapp and
	 * showAllPlants, are taken out of sc and turned into SQL that depends on the session. Whatever
	 * remains in sc goes through getSQLWhere and doBindVariables, and getDBColumnByProperty
	 * supplies the matching column names. Each row becomes a full WEBUser with its customer list.
	 * Users with a pending converted password may also have that password applied, as a side
	 * effect.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		SelectionCriteria.ConditionObject co;
		boolean selectBySysSetting = false;
		boolean isNewWebApp = false;
		boolean showAllPlants = false;
		try
		{
			String sqlStatement =
				"SELECT A.WEBUSER_ID,A.LOGINNAME,A.PASSWORD,A.ACTIVE,A.ACCESSGARMENTS,A.ACCESSNONGARMENTS,A.ACCESSSALESITEMS,A.READONLY,A.LANGUAGE_ID,A.WELCOMEMESSAGE,A.SYSTEMUSER_ID,A.TIMESTAMP," +
				"LANGUAGES.CODE, ALLOWDELIVERYREALLOC, ALLOWPATIENTDAYENTRY,ALLOWBUDGETENTRY,ALLOWCOSTREPORTS,ALLOWLOCKERENTRY,ACCESSFINANCIALDETAILS,SHOWGARMENTS " +
				" , emailaddress, a.plant_id, plant.code, plant.name, lastinlogtimestamp, passwordchanged, passwordexpiresdays, changepasswordnextlogin " +
				" , showgarmentgrade, showgarmentissuedate, showgarmentstay, showgarmentwashesissue, showgarmentwashestotal " +
								" , showgarmentrepairsissue,showgarmentrepairstotal, showgarmentrewashesissue,showgarmentrewashestotal " +
								" , showgarmentweeksinuseissue, showgarmentweeksinusetotal, showgarmentfreeofcharge, ProductDescriptionOnly, AllowSales " +
								" , webReportPreviewer " +
								" , A.LAUNDRYREPRESENT, A.CUSTOMINFOACCESS, A.USERFOLDERACCESS, A.SECUREFOLDERACCESS, a.lastLogoutTimestamp, a.phoneid, allowcreatebudgettransactions, a.convertedpassword "+
								" , A.wearerAccess, A.emblemTemplateAccess, extendedWearerSearch, SIZESELECTION, WEBREPORTCUSTOMERSELECTION, allowMoveWearer, useforwearerweb "+
								" , A.itemdispenseinuse, A.itemdispenseinquiryonly, A.itemdispensedefaultdp_id, A.itemdispensesizerule, A.itemdispenseoverissuerule, A.itemdispensesoildscan "+
				"FROM WEBUSER A, LANGUAGES, plant WHERE A.LANGUAGE_ID = LANGUAGES.LANGUAGE_ID and a.plant_id = plant.plant_id";
				
			// newwebapp is not a real column. It is removed from sc so that getSQLWhere never sees
			// it, and it only switches on the session-based filter and chooses which form of that
			// filter to use.
			co = sc.getConditionForField("newwebapp");
			if (co != null)
			{
				selectBySysSetting = true;
				isNewWebApp = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			// showAllPlants = true turns off the session filter even when newwebapp is present. If
			// it is absent, the filter applies whenever newwebapp was given.
			co = sc.getConditionForField("showAllPlants");
			if (co != null)
			{
				showAllPlants = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			
			// For the new web app, the filter keeps users of the current business unit's plant.
			// Otherwise it keeps users with no customer links at all, plus users with at least one
			// customer whose default business unit, or one of whose activities' processing
			// business unit, is the current business unit.
			if(selectBySysSetting && !showAllPlants)
			{
				sqlStatement += 
					(isNewWebApp ?
					" AND A.PLANT_ID = ? " :
					" AND (        (NOT EXISTS(SELECT 1 FROM WEBUSERCUSTOMER WEC WHERE WEC.WEBUSER_ID = A.WEBUSER_ID))        OR        EXISTS(            SELECT 1              FROM WEBUSERCUSTOMER WEC, CUSTOMER C             WHERE WEC.WEBUSER_ID = A.WEBUSER_ID               AND C.CUSTOMER_ID = WEC.CUSTOMER_ID               AND (C.DEFAULTBUSINESSUNIT_ID = ?                    OR EXISTS(                          SELECT 1                            FROM CUSTOMERACTIVITIES CA                           WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID                             AND CA.PROCESSBUSINESSUNIT_ID = ?                             )                   )        )      )");
			}
			
			// getSQLWhere runs only after the pseudo-conditions are removed, so the generated
			// clause and its bind variables cover real columns only.
			String sqlWhere = getSQLWhere(sc);

			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			
			// The session parameters come first in the SQL text, so they are bound first and idx
			// moves past them. For example, the old web app form binds the business unit ID at 1
			// and 2, and doBindVariables then starts at 3.
			if(selectBySysSetting && !showAllPlants)
			{
				if (isNewWebApp)
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
				else
				{
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				}
			}
			
			if(sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				// Column 1 is consumed here as the ID, so index is stepped to 2 before the
				// remaining columns are read in SELECT order.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				WEBUser webuser = new WEBUser(id);
				webuser.setLoginName(rs.getString(index++));
				// The stored password is encrypted text; the object always holds the decrypted
				// form, and createOrStore encrypts it again on write.
				webuser.setPassword(ABSCripto.decryptPassword(rs.getString(index++)));
				webuser.setActive("Y".equals(rs.getString(index++)));
				webuser.setAccessGarments("Y".equals(rs.getString(index++)));
				webuser.setAccessNonGarments("Y".equals(rs.getString(index++)));
				webuser.setAccessSalesItems("Y".equals(rs.getString(index++)));
				webuser.setReadOnly("Y".equals(rs.getString(index++)));
				// rs.wasNull refers to the getLong just before it; this is the only way to tell a
				// NULL language ID from 0.
				long languageID = rs.getLong(index++);
				if(rs.wasNull())
					webuser.setLanguage(null);
				else
					webuser.setLanguage(new Language(languageID));
				webuser.setWelcomeMessage(rs.getString(index++));
				webuser.setSystemUserID(rs.getLong(index++));
				webuser.setTimestamp(rs.getTimestamp(index++));
				// LANGUAGES.CODE is column 13. It is read here because it comes right after
				// TIMESTAMP in the SELECT. The inner join with LANGUAGES means every returned user
				// has a Language object at this point.
				webuser.getLanguage().setCode(rs.getString(index++));
				// These flags are compared by calling equals on the column value, so they assume
				// the columns are never NULL; a NULL would raise an exception that goes to the
				// handler and ends the whole listing.
				webuser.setAllowDeliveryRealoc(rs.getString(index++).equals("Y"));
				webuser.setAllowPatientDayEntry(rs.getString(index++).equals("Y"));
				webuser.setAllowBudgetEntry(rs.getString(index++).equals("Y"));
				webuser.setAllowCostReports(rs.getString(index++).equals("Y"));
				webuser.setAllowLockerEntry(rs.getString(index++).equals("Y"));

				webuser.setAccessFinancialDetails(rs.getString(index++).equals("Y"));
				webuser.setShowGarments(rs.getInt(index++));
				// Runs a separate query per user through the customer-link delegate while this
				// result set is still open. It reads nothing from rs, so the column index is not
				// affected.
				webuser.setAllCustomers(pdWEBUserCustomer.loadAll(trans, webuser.getID()));
				webuser.setEmailAddress(rs.getString(index++));
				// As with the language, the inner join with plant means a Plant object exists for
				// every row, so code and name (columns 23 and 24) can be set on it directly.
				long plantID = rs.getLong(index++);
				if(rs.wasNull())
					webuser.setPlant(null);
				else
					webuser.setPlant(new Plant(plantID));
				webuser.getPlant().setCode(rs.getString(index++));
				webuser.getPlant().setName(rs.getString(index++));
				Timestamp lastInLogTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull())
					webuser.setLastinLogTimestamp(null);
				else
					webuser.setLastinLogTimestamp(lastInLogTimestamp);
				Timestamp passwordChangedTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull())
					webuser.setPasswordChanged(null);
				else
		          webuser.setPasswordChanged(passwordChangedTimestamp);					
		        webuser.setPasswordExpiresDays(rs.getInt(index++));
		        webuser.setChangePasswordNextLogin(rs.getString(index++).equals("Y"));

				webuser.setShowGarmentGrade(rs.getString(index++).equals("Y"));
				webuser.setShowGarmentIssueDate(rs.getString(index++).equals("Y"));
				webuser.setShowGarmentStay(rs.getString(index++).equals("Y"));                
				webuser.setShowGarmentWashesIssue(rs.getString(index++).equals("Y"));                 
				webuser.setShowGarmentWashesTotal(rs.getString(index++).equals("Y"));         
				webuser.setShowGarmentRepairsIssue(rs.getString(index++).equals("Y"));              
				webuser.setShowGarmentRepairsTotal(rs.getString(index++).equals("Y"));            
				webuser.setShowGarmentRewashesIssue(rs.getString(index++).equals("Y"));           
				webuser.setShowGarmentRewashesTotal(rs.getString(index++).equals("Y"));           
				webuser.setShowGarmentWeeksInUseIssue(rs.getString(index++).equals("Y"));           
				webuser.setShowGarmentWeeksInUseTotal(rs.getString(index++).equals("Y"));         
				webuser.setShowGarmentFreeOfCharge(rs.getString(index++).equals("Y")); 
				webuser.setProductDescriptionOnly(rs.getString(index++).equals("Y"));
				webuser.setAllowSales(rs.getString(index++).equals("Y"));
				
				// These columns hold numbers rather than Y/N flags and are copied as integers; the
				// four access flags that follow use equalsIgnoreCase, which treats NULL as false
				// instead of failing.
				webuser.setWebReportPreviewer(rs.getInt(index++));
				webuser.setLaundryRepresent("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setCustomInfoAccess("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setUserFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setSecureFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
                webuser.setLastLogoutTimestamp(rs.getTimestamp(index++));
                webuser.setPhoneID(rs.getString(index++));
                webuser.setAllowCreateBudgetTransactions(rs.getByte(index++));
								
								// A non-null convertedpassword marks a password waiting to be
								// applied.
								String convertedPassword = rs.getString(index++);
								webuser.setConvertedPassword(convertedPassword);
								
								// The pending password is applied only when the user's plant is
								// the session's current plant. updatePasswordForConvertedWebUser
								// writes it as the new encrypted password, clears the column and
								// commits the transaction, all while this loop is still reading
								// rows; the object returned here still holds the old password and
								// the converted value.
								if (convertedPassword != null
										&& getSession().getCurrentBusinessUnit().getPlant().getID() == webuser.getPlant().getID())
									updatePasswordForConvertedWebUser(trans, id, convertedPassword);
			
									webuser.setWearerAccess(rs.getInt(index++));
									webuser.setEmblemTemplateAccess(rs.getInt(index++));
									webuser.setExtendedWearerSearch(rs.getInt(index++));
									webuser.setSizeSelection(rs.getInt(index++));
									webuser.setWebReportCustomerSelection(rs.getInt(index++));
									webuser.setAllowMoveWearer(rs.getInt(index++));
									webuser.setUseForWearerWeb(rs.getInt(index++));
									webuser.setItemDispenseInUse("Y".equalsIgnoreCase(rs.getString(index++)));
									webuser.setItemDispenseInquiryOnly("Y".equalsIgnoreCase(rs.getString(index++)));
									// The default item-dispense distribution point is optional; a
									// NULL ID leaves no DistributionPoint on the user instead of
									// one with ID 0.
									long distributionPointID = rs.getLong(index++);
									if(rs.wasNull())
										webuser.setDistributionPoint(null);
									else
										webuser.setDistributionPoint(new DistributionPoint(distributionPointID));
									webuser.setItemDispenseSizeRule(rs.getString(index++));
									webuser.setItemDispenseOverIssueRule(rs.getString(index++));
									webuser.setItemDispenseSoiledScanType(rs.getString(index++));
									
				al.add(webuser);
			}
		}
		
		catch(Exception e)
		{
			// Any failure, including SQL errors, goes to the handler. If the handler returns
			// normally, the method returns al, which is null when the failure came before the list
			// was created.
			ExceptionHandlerServer.handle(e);
		}		
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing WEBUser from the LOAD statement that the caller prepared. It binds the
	 * user's ID, requires exactly the LOAD column order, and reads 63 columns. Unlike
	 * getCollection, it does not load the customer list; loadDetails does that.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, WEBUser po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			int index = 1;
			WEBUser webuser = po;
			stmt.setLong(1, webuser.getID());
			index++;
			rs = stmt.executeQuery();
			// With no matching row, the method raises an SQLException whose vendor code is
			// NO_DATA_FOUND, so the caller's exception handling can recognise a missing user.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the ID, which the caller already knows, so reading starts at column 2.
			index = 2;
			webuser.setLoginName(rs.getString(index++));
			webuser.setPassword(ABSCripto.decryptPassword(rs.getString(index++)));
			webuser.setActive("Y".equals(rs.getString(index++)));
			webuser.setAccessGarments("Y".equals(rs.getString(index++)));
			webuser.setAccessNonGarments("Y".equals(rs.getString(index++)));
			webuser.setAccessSalesItems("Y".equals(rs.getString(index++)));
			webuser.setReadOnly("Y".equals(rs.getString(index++)));
			long languageID = rs.getLong(index++);
			// The Language is created before the wasNull check because the check must follow the
			// getLong directly; it is used only when the column was not NULL.
			Language language = new Language(languageID);
			if(rs.wasNull())
				webuser.setLanguage(null);
			else
				webuser.setLanguage(language);
			webuser.setWelcomeMessage(rs.getString(index++));
			webuser.setSystemUserID(rs.getLong(index++));
			webuser.setTimestamp(rs.getTimestamp(index++));
			// Unlike getCollection, LOAD has no language code column, so the flags follow
			// TIMESTAMP directly.
			webuser.setAllowDeliveryRealoc(rs.getString(index++).equals("Y"));
			webuser.setAllowPatientDayEntry(rs.getString(index++).equals("Y"));
			webuser.setAllowBudgetEntry(rs.getString(index++).equals("Y"));
			webuser.setAllowCostReports(rs.getString(index++).equals("Y"));
			webuser.setAllowLockerEntry(rs.getString(index++).equals("Y"));
			webuser.setAccessFinancialDetails(rs.getString(index++).equals("Y"));
			webuser.setShowGarments(rs.getInt(index++));
			webuser.setEmailAddress(rs.getString(index++));
			long plantID = rs.getLong(index++);
			if(rs.wasNull())
				webuser.setPlant(null);
			else
				webuser.setPlant(new Plant(plantID));
			Timestamp lastInLogTimestamp = rs.getTimestamp(index++);
			if(rs.wasNull())
				webuser.setLastinLogTimestamp(null);
			else
				webuser.setLastinLogTimestamp(lastInLogTimestamp);
			Timestamp passwordChangedTimestamp = rs.getTimestamp(index++);
			if(rs.wasNull())
				webuser.setPasswordChanged(null);
			else
		        webuser.setPasswordChanged(passwordChangedTimestamp);				
		    webuser.setPasswordExpiresDays(rs.getInt(index++));
		    webuser.setChangePasswordNextLogin(rs.getString(index++).equals("Y"));
			webuser.setShowGarmentGrade(rs.getString(index++).equals("Y"));
			webuser.setShowGarmentIssueDate(rs.getString(index++).equals("Y"));
			webuser.setShowGarmentStay(rs.getString(index++).equals("Y"));                
			webuser.setShowGarmentWashesIssue(rs.getString(index++).equals("Y"));                 
			webuser.setShowGarmentWashesTotal(rs.getString(index++).equals("Y"));         
			webuser.setShowGarmentRepairsIssue(rs.getString(index++).equals("Y"));              
			webuser.setShowGarmentRepairsTotal(rs.getString(index++).equals("Y"));            
			webuser.setShowGarmentRewashesIssue(rs.getString(index++).equals("Y"));           
			webuser.setShowGarmentRewashesTotal(rs.getString(index++).equals("Y"));           
			webuser.setShowGarmentWeeksInUseIssue(rs.getString(index++).equals("Y"));           
			webuser.setShowGarmentWeeksInUseTotal(rs.getString(index++).equals("Y"));         
			webuser.setShowGarmentFreeOfCharge(rs.getString(index++).equals("Y")); 
			webuser.setProductDescriptionOnly(rs.getString(index++).equals("Y"));
			webuser.setAllowSales(rs.getString(index++).equals("Y"));
			
			webuser.setWebReportPreviewer(rs.getInt(index++));
			webuser.setLaundryRepresent("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setCustomInfoAccess("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setUserFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setSecureFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
            webuser.setLastLogoutTimestamp(rs.getTimestamp(index++));
            webuser.setPhoneID(rs.getString(index++));
            webuser.setAllowCreateBudgetTransactions(rs.getByte(index++));
            // The converted password is only stored on the object here; nothing is applied during
            // a single load.
            String convertedPassword = rs.getString(index++);
			webuser.setConvertedPassword(convertedPassword);
			webuser.setWearerAccess(rs.getInt(index++));
			webuser.setEmblemTemplateAccess(rs.getInt(index++));
			webuser.setExtendedWearerSearch(rs.getInt(index++));
			webuser.setSizeSelection(rs.getInt(index++));
			webuser.setWebReportCustomerSelection(rs.getInt(index++));
			webuser.setAllowMoveWearer(rs.getInt(index++));
			webuser.setUseForWearerWeb(rs.getInt(index++));
			webuser.setItemDispenseInUse("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setItemDispenseInquiryOnly("Y".equalsIgnoreCase(rs.getString(index++)));
			long distributionPointID = rs.getLong(index++);
			if(rs.wasNull())
				webuser.setDistributionPoint(null);
			else
				webuser.setDistributionPoint(new DistributionPoint(distributionPointID));
			webuser.setItemDispenseSizeRule(rs.getString(index++));
			webuser.setItemDispenseOverIssueRule(rs.getString(index++));
			webuser.setItemDispenseSoiledScanType(rs.getString(index++));
			// language of the user's plant and its code
			if (webuser.getPlant() == null){
				webuser.setPlant(new Plant());
			}
			webuser.getPlant().setLanguage(new Language(rs.getLong(index++)));
			webuser.getPlant().getLanguage().setCode(rs.getString(index++));
			
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes a loaded user by asking the language and plant delegates to fill in the objects
	 * that loadInfo created with only an ID, then replaces the customer list with a fresh load
	 * from the link table. A missing language or plant is skipped instead of loaded.
	 */
	public void loadDetails(Transaction trans, WEBUser po) throws ServerArchipelException
	{
		WEBUser webuser = po;
		if (webuser.getLanguage() != null)
			pdLanguage.loadInfo(trans, webuser.getLanguage());
    if (webuser.getPlant() != null)
      pdPlant.loadInfo(trans, webuser.getPlant());
    webuser.setAllCustomers(pdWEBUserCustomer.loadAll(trans, webuser.getID()));
	}

	/**
	 * Loads the language of the web user.
	 */
	@Override
	public void loadLanguagePerWebUser(Transaction trans, WEBUser webuser) throws ServerArchipelException
	{
		// Refreshes only the language through pdLanguage, without touching plant or customers; a
		// user with no language is left unchanged.
		if (webuser.getLanguage() != null)
			pdLanguage.loadInfo(trans, webuser.getLanguage());
	
	}
	
	/**
	 * Binds a WEBUser into CREATE (createOperation true) or STORE (false) and executes it. Both
	 * statements share the 61-column order, so one bind sequence serves both, and STORE alone gets
	 * the extra where parameter at position 62. On create, a new ID is taken from getTableNextID
	 * and set on the object before binding. The method returns that ID, or 0 when storing.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		WEBUser webuser = (WEBUser) po;
		if (createOperation)
		{
			// The ID is set on the object right away, so the after-create hook can link customers
			// and dialogs using it.
			id = getTableNextID(conn, "WEBUSER");
			stmt.setLong(index, id);
			po.setID(id);
		}
		else
			stmt.setLong(index, webuser.getID());
		index++;
		stmt.setString(index++, webuser.getLoginName());
		// The object holds the plain password; it is encrypted on every write, so the stored value
		// always matches what getWEBUserByLoginInfo compares against.
		stmt.setString(index++, ABSCripto.encryptPassword(webuser.getPassword()));
		stmt.setString(index++, webuser.isActive() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessGarments() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessNonGarments() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessSalesItems() ? "Y" : "N");
		stmt.setString(index++, webuser.isReadOnly() ? "Y" : "N");
		// Language and plant are optional foreign keys and are bound as NUMERIC NULL when absent.
		// Here index is advanced after the if, unlike the plant branch, where the increment sits
		// inside each call.
		if (webuser.getLanguage() == null)
			stmt.setNull(index, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index, webuser.getLanguage().getID());
		index++;
		stmt.setString(index++, webuser.getWelcomeMessage());
		// The audit columns always take the caller's system user and the current server clock,
		// whatever values the object holds.
		stmt.setLong(index++, sysUserID);
	    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));		
		stmt.setString(index++, webuser.isAllowDeliveryRealoc() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowPatientDayEntry() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowBudgetEntry() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowCostReports() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowLockerEntry() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessFinancialDetails() ? "Y" : "N");
		stmt.setInt(index++, webuser.getShowGarments());
		stmt.setString(index++, webuser.getEmailAddress());
		if (webuser.getPlant() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, webuser.getPlant().getID());
		// A missing last-login or password-changed time is bound as NULL of type DATE; a present
		// value is bound as a full timestamp.
		if (webuser.getLastinLogTimestamp() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setTimestamp(index++, webuser.getLastinLogTimestamp());

		if (webuser.getPasswordChanged() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setTimestamp(index++, webuser.getPasswordChanged());
		stmt.setInt(index++, webuser.getPasswordExpiresDays());
		stmt.setString(index++, webuser.isChangePasswordNextLogin() ? "Y" : "N");

		stmt.setString(index++, webuser.isShowGarmentGrade() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentIssueDate() ? "Y" : "N");		
		stmt.setString(index++, webuser.isShowGarmentStay() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWashesIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWashesTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRepairsIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRepairsTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRewashesIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRewashesTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWeeksInUseIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWeeksInUseTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentFreeOfCharge() ? "Y" : "N");		
		stmt.setString(index++, webuser.isProductDescriptionOnly() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowSales() ? "Y" : "N");
		
		stmt.setInt(index++, webuser.getWebReportPreviewer());
		stmt.setString(index++, webuser.isLaundryRepresent() ? "Y" : "N");
		stmt.setString(index++, webuser.isCustomInfoAccess() ? "Y" : "N");
		stmt.setString(index++, webuser.isUserFolderAccess() ? "Y" : "N");
		stmt.setString(index++, webuser.isSecureFolderAccess() ? "Y" : "N");
        // The logout timestamp and phone ID are passed as they are, including null, with no
        // separate setNull.
        stmt.setTimestamp(index++, webuser.getLastLogoutTimestamp());
        stmt.setString(index++, webuser.getPhoneID());
        stmt.setByte(index++, webuser.getAllowCreateBudgetTransactions());
		stmt.setString(index++, webuser.getConvertedPassword());
		stmt.setInt(index++, webuser.getWearerAccess());
		stmt.setInt(index++, webuser.getEmblemTemplateAccess());
		stmt.setInt(index++, webuser.getExtendedWearerSearch());
		stmt.setInt(index++, webuser.getSizeSelection());
		stmt.setInt(index++, webuser.getWebReportCustomerSelection());
		stmt.setInt(index++, webuser.getAllowMoveWearer());
		stmt.setInt(index++, webuser.getUseForWearerWeb());
		stmt.setString(index++, webuser.isItemDispenseInUse() ? "Y" : "N");
		stmt.setString(index++, webuser.isItemDispenseInquiryOnly() ? "Y" : "N");
		if (webuser.getDistributionPoint() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, webuser.getDistributionPoint().getID());
		stmt.setString(index++, webuser.getItemDispenseSizeRule());
		stmt.setString(index++, webuser.getItemDispenseOverIssueRule());
		stmt.setString(index++, webuser.getItemDispenseSoiledScanType());
		
		// After the 61 values, index is 62, which is exactly the where webuser_id placeholder in
		// STORE.
		if (!createOperation)
			stmt.setLong(index, po.getID());

		// A store that updates no rows means the user no longer exists, and the method reports it
		// with the same NO_DATA_FOUND SQLException that loadInfo uses. A create that inserts no
		// rows is not checked.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}

	/**
	 * Thin typed entry point that runs createOrStore in create mode and returns the new ID.
	 */
	public long create(Connection conn, PreparedStatement stmt, WEBUser po, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Thin typed entry point that runs createOrStore in update mode; the 0 that createOrStore
	 * returns is discarded.
	 */
	public void store(Connection conn, PreparedStatement stmt, WEBUser po, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, po, sysUserID, false);
	}

  /**
   * Authenticates by login name and password. The given plain password is encrypted and compared
   * with the stored column in SQL, so a match depends on the same plaintext encrypting to the same
   * stored text. On a match, the full user is loaded through load.
   */
  public WEBUser getWEBUserByLoginInfo(Transaction trans, String userName, String password) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {

			String sqlStatement =
				"SELECT WEBUSER_ID FROM WEBUSER WHERE LOGINNAME = ? and PASSWORD = ? ";
			stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, userName);
      stmt.setString(2, ABSCripto.encryptPassword(password));
			rs = stmt.executeQuery();
			// No match raises ExhaustedResultSetException with the localised No_data_found
			// message. Like any other failure it goes through the handler, and null is returned
			// only if the handler does not throw.
			if(!rs.next())
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      WEBUser webUser = new WEBUser(rs.getLong(1));
      load(trans, webUser);
      return webUser;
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
  }

  // loads the web user with the lowest ID that has an active customer and active web menu dialogs
    public WEBUser getWEBUserForABSWEBTEST(Transaction trans) throws ServerArchipelException
  {
    // Finds the smallest user ID that is linked to an active customer and has at least one active
    // dialog in an active menu group. Both the group and the dialog must have a description,
    // either in the user's language or, failing that, the factory or English text. Because min is
    // an aggregate, the query always returns one row; when no user qualifies that value is NULL,
    // getLong reads it as 0, and load is then attempted with ID 0.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {

			String sqlStatement =
				"select min(wu.webuser_id) \n" + 
				"from webuser wu, webusercustomer wuc, customer c, webuserdialog wud, webmenudialog wmd, webmenugroup  wmg, dialogs       d\n" + 
				"where wu.webuser_id=wuc.webuser_id \n" + 
				"      and c.customer_id = wuc.customer_id\n" + 
				"      and wud.webuser_id = wu.webuser_id\n" +
				"     and wmd.webmenudialog_id = wud.webmenudialog_id\n" + 
				"     and wmg.webmenugroup_id = wmd.webmenugroup_id\n" + 
				"     and d.dialog_id = wmd.dialog_id\n" + 
				"     and wmd.active = 'Y'\n" + 
				"     and wmg.active = 'Y'\n" + 
				"     and c.active = 'Y'\n" + 
				"         and nvl((select wmgd.description\n" + 
				"             from webmenugroup_desc wmgd\n" + 
				"            where wmgd.webmenugroup_id = wmg.webmenugroup_id\n" + 
				"              and wmgd.language_id = wu.language_id),\n" + 
				"           wmg.factorydescription) is not null\n" + 
				"   and nvl((select wmdd.description\n" + 
				"             from webmenudialog_desc wmdd\n" + 
				"            where wmdd.webmenudialog_id = wmd.webmenudialog_id\n" + 
				"              and wmdd.language_id = wu.language_id),\n" + 
				"           d.endescription) is not null";
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();
			if(!rs.next())
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      WEBUser webUser = new WEBUser(rs.getLong(1));
      load(trans, webUser);
      return webUser;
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
  }
  
  /**
   * Applies a pending converted password when the given login name and converted password both
   * match a row. updatePasswordForConvertedWebUser moves it into the encrypted password column,
   * clears it and commits. Nothing happens when there is no match, and nothing is returned either
   * way.
   */
  public void checkForConvertedPassword(Transaction trans, String userName, String convertedPassword) throws ServerArchipelException
  {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  try
	  {
		  
		  String sqlStatement =
				  "SELECT WEBUSER_ID FROM WEBUSER WHERE LOGINNAME = ? AND CONVERTEDPASSWORD = ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setString(1, userName);
		  stmt.setString(2, convertedPassword);
		  rs = stmt.executeQuery();
		  
		  if (rs.next())
			  updatePasswordForConvertedWebUser(trans, rs.getLong(1), convertedPassword);
		  
	  }
	  catch (Exception e)
	  {
		  ExceptionHandlerServer.handle(e);
	  }
	  finally
	  {
		  DbUtils.close(rs, stmt);
	  }
  }

  /**
   * Lists the customers linked to a user, each with a visit address holding only street and city,
   * ordered by customer number. The inner join with ADDRESS leaves out customers whose visit
   * address row is missing.
   */
  public ArrayList<Customer> getAllCustomersForWEBPortalUser(Transaction trans, long webUserID, boolean fromWebPortal) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> result = new ArrayList<Customer>();
    try
    {
    	StringBuilder sql = new StringBuilder();
			sql.append("select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.Visitaddress_Id, ADDRESS.STREET, ");
			// For the portal, STREET2 is selected between STREET and CITY. The read loop must
			// therefore read one extra column in the same position before the city.
			sql.append(fromWebPortal ? "ADDRESS.STREET2," : "");
			sql.append(" ADDRESS.CITY ");
			sql.append("from WEBUSERCUSTOMER, CUSTOMER, ADDRESS ");
			sql.append("where WEBUSERCUSTOMER.WEBUSER_ID = ? and ");
			sql.append("WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and ");
			sql.append("CUSTOMER.Visitaddress_Id = ADDRESS.ADDRESS_ID ");
			sql.append("order by CUSTOMER.CUSTOMERNUMBER");
      String sqlStatement = sql.toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,webUserID);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				int idx = 1;
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				Address address = new Address(rs.getLong(idx++));
				String street = rs.getString(idx++);
				// A NULL street becomes an empty string. In portal mode a non-null STREET2 is
				// appended after a comma, so "Main 1" and "Unit B" give "Main 1,Unit B", while a
				// NULL STREET2 leaves "Main 1".
				street = rs.wasNull() ? "" : street;
				if (fromWebPortal)
				{
					String street2 = rs.getString(idx++);
					street += (rs.wasNull() ? "" : ("," + street2));
				}
				address.setStreet(street);
				String city = rs.getString(idx++);
				city = rs.wasNull() ? "" : city;
				address.setCity(city);
				cust.setVisitAddress(address);
				result.add(cust);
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
    return result;
  }

  /**
   * Returns only active departments that are explicitly linked to this user for this customer
   * through WEBUSERDEPARTMENT. Each one is filled with the department's own columns and its
   * delivery days, which pdDepartment loads with one extra query per department.
   */
  public ArrayList<Department> getAllDepartmentsForWEBUserAndCustomer(Transaction trans, long webUserID, long customerID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Department> result = new ArrayList<Department>();
    try
    {
			String sqlStatement =
				"select DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.LEGACYDEPARTMENTCODE, " +
				"DEP.DESCRIPTION, DEP.COSTCENTER_ID, DEP.CONTACTPERSON_ID, DEP.DELNOTETOEMAIL, " +
				"DEP.OCCUPANCY, DEP.ACTIVE, DEP.STANDARDPACKAMOUNT, DEP.SYSTEMUSER_ID, DEP.TIMESTAMP " +
        ", DEP.BULKDELIVERIESDEPT " +
				"from DEPARTMENT DEP, WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
				"where WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = ? and " +
				"WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID and " +
				"WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.ACTIVE = 'Y'";
      stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
			while(rs.next())
			{
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setLegacyDepartmentCode(rs.getString(3));
				department.setDescription(rs.getString(4));
                // The cost center is always created; a NULL COSTCENTER_ID would be read as ID 0.
                CostCenter cc = new CostCenter(rs.getLong(5));
				department.setCostCenter(cc);
				// The ContactPerson is built before the wasNull check, which must follow the
				// getLong of column 6 directly; it is attached only when the column was not NULL.
				ContactPerson cp = new ContactPerson(rs.getLong(6));
				if(rs.wasNull())
					department.setContactPerson(null);
				else
					department.setContactPerson(cp);
				department.setDelNoteToEmail(rs.getString(7).equals("Y"));
				department.setOccupancy(rs.getShort(8));
				department.setActive(rs.getString(9).equals("Y"));
				department.setStandardPackAmount(rs.getString(10).equals("Y"));
				department.setSystemUserID(rs.getLong(11));
				department.setTimestamp(rs.getTimestamp(12));
                department.setBulkDeliveries(rs.getString(13).equals("Y"));
				department.setAllDeliveryDays(pdDepartment.loadDeliveryDays(trans, department.getID()));
				result.add(department);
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
    return result;
  }

  /**
   * Runs after a user row has been updated. It rewrites the customer links from the object's list,
   * then applies each menu dialog's change flag: 'D' deletes the link and 'I' creates it, and any
   * other flag leaves that dialog untouched. A null dialog list skips the dialog step entirely.
   */
  protected void actionsAfterStorePO(Transaction trans, WEBUser obj) throws ServerArchipelException
  {
		WEBUser webUser = obj;
		pdWEBUserCustomer.storeAll(trans, webUser.getID(), webUser.getAllCustomers());
		if (webUser.getMenuDialogs() != null) {
			Iterator it = webUser.getMenuDialogs().iterator();
			while (it.hasNext()) {
				WebUserDialog wumd = (WebUserDialog) it.next();
				if (wumd.getDbFlag() == 'D') {
					pdWebUserDialog.deleteWebUserDialog(trans, webUser.getID(), wumd.getWebMenuDialog().getID());
				}
				if (wumd.getDbFlag() == 'I') {
					pdWebUserDialog.create(trans, new WebUserDialog(webUser.getID(), wumd.getWebMenuDialog().getID()));
				}
			}
		}		
  }

  /**
   * Runs after a new user row is inserted. It stores the customer links, and then creates a link
   * for every menu dialog on the object regardless of its flag, because a new user has no existing
   * links to compare against.
   */
  protected void actionsAfterCreatePO(Transaction trans, WEBUser obj) throws ServerArchipelException
  {
		WEBUser webUser = obj;
		pdWEBUserCustomer.storeAll(trans, webUser.getID(), webUser.getAllCustomers());
		if (webUser.getMenuDialogs() != null) {
			Iterator it = webUser.getMenuDialogs().iterator();
			while (it.hasNext()) {
				WebUserDialog wumd = (WebUserDialog) it.next();
				pdWebUserDialog.create(trans, new WebUserDialog(webUser.getID(), wumd.getWebMenuDialog().getID()));
			}
		}		
  }

  /**
   * Maps a property name from selection criteria to the column expression used in getCollection's
   * SQL. Column names use that query's alias A, except language and plantcode/plantname, which
   * point at the joined LANGUAGES and PLANT tables. Keys must match exactly, including their mixed
   * camel and upper case, and an unknown property raises IllegalArgumentException.
   */
  public String getDBColumnByProperty(String property) {
		if (property.equals("webUserID"))
			return "A.WEBUSER_ID";
		else if (property.equals("loginName"))
			return "A.LOGINNAME";
		else if (property.equals("active"))
			return "A.ACTIVE";
		else if (property.equals("accessGarments"))
			return "A.ACCESSGARMENTS";
		else if (property.equals("accessNonGarments"))
			return "A.ACCESSNONGARMENTS";
		else if (property.equals("accessSalesItems"))
			return "A.ACCESSSALESITEMS";
		else if (property.equals("readOnly"))
			return "A.READONLY";
		else if (property.equals("language"))
			return "LANGUAGES.CODE";
		else if (property.equals("allowDeliveryRealoc"))
			return "A.ALLOWDELIVERYREALLOC";
		else if (property.equals("allowPatientDayEntry"))
			return "A.ALLOWPATIENTDAYENTRY";
		else if (property.equals("allowBudgetEntry"))
			return "A.ALLOWBUDGETENTRY";
		else if (property.equals("allowCostReports"))
			return "A.ALLOWCOSTREPORTS";
		else if (property.equals("allowLockerEntry"))
			return "A.ALLOWLOCKERENTRY";
		else if (property.equals("ACCESSFINANCIALDETAILS"))
			return "A.ACCESSFINANCIALDETAILS";
		else if (property.equals("showGarments"))
			return "A.SHOWGARMENTS";
		else if (property.equals("emailAddress"))
			return "A.EMAILADDRESS";
		else if (property.equals("plantcode"))
			return "PLANT.CODE";
		else if (property.equals("plantname"))
			return "PLANT.NAME";
		else if (property.equals("lastinLogTimestamp"))
			return "A.LASTINLOGTIMESTAMP";
		else if (property.equals("passwordChanged"))
			return "A.PASSWORDCHANGED";
		else if (property.equals("passwordExpiresDays"))
			return "A.PASSWORDEXPIRESDAYS";
		else if (property.equals("changePasswordNextLogin"))
			return "A.CHANGEPASSWORDNEXTLOGIN";
		else if (property.equals("showGarmentGrade"))
			return "A.SHOWGARMENTGRADE";
		else if (property.equals("showGarmentIssueDate"))
			return "A.SHOWGARMENTISSUEDATE";
		else if (property.equals("showGarmentStay"))
			return "A.SHOWGARMENTSTAY";
		else if (property.equals("showGarmentWashesIssue"))
			return "A.SHOWGARMENTWASHESISSUE";
		else if (property.equals("showGarmentWashesTotal"))
			return "A.SHOWGARMENTWASHESTOTAL";
		else if (property.equals("showGarmentRepairsIssue"))
			return "A.SHOWGARMENTREPAIRSISSUE";
		else if (property.equals("showGarmentRepairsTotal"))
			return "A.SHOWGARMENTREPAIRSTOTAL";
		else if (property.equals("showGarmentRewashesIssue"))
			return "A.SHOWGARMENTREWASHESISSUE";
		else if (property.equals("showGarmentRewashesTotal"))
			return "A.SHOWGARMENTREWASHESTOTAL";
		else if (property.equals("showGarmentWeeksInUseIssue"))
			return "A.SHOWGARMENTWEEKSINUSEISSUE";
		else if (property.equals("showGarmentWeeksInUseTotal"))
			return "A.SHOWGARMENTWEEKSINUSETOTAL";
		else if (property.equals("showGarmentFreeOfCharge"))
			return "A.SHOWGARMENTFREEOFCHARGE";
		else if (property.equals("productDescriptionOnly"))
			return "A.PRODUCTDESCRIPTIONONLY";
                else if (property.equals("allowSales"))
      return "A.ALLOWSALES";
	else if (property.equals("webReportPreviewer"))
		return "A.WEBREPORTPREVIEWER";
		else if (property.equals("LAUNDRYREPRESENT"))
			return "A.LAUNDRYREPRESENT";
		else if (property.equals("CUSTOMINFOACCESS"))
			return "A.CUSTOMINFOACCESS";
		else if (property.equals("USERFOLDERACCESS"))
				return "A.USERFOLDERACCESS";
		else if (property.equals("SECUREFOLDERACCESS"))
			return "A.SECUREFOLDERACCESS";
		else if (property.equals("ALLOWCREATEBUDGETTRANSACTIONS"))
			return "A.ALLOWCREATEBUDGETTRANSACTIONS";
		else if (property.equals("WEARERACCESS"))
			return "A.WEARERACCESS";
		else if (property.equals("EMBLEMTEMPLATEACCESS"))
			return "A.EMBLEMTEMPLATEACCESS";
		else if (property.equals("EXTENDEDWEARERSEARCH"))
			return "A.EXTENDEDWEARERSEARCH";
		else if (property.equals("SIZESELECTION"))
			return "A.SIZESELECTION";
		else if (property.equals("WEBREPORTCUSTOMERSELECTION"))
			return "A.WEBREPORTCUSTOMERSELECTION";
		else if (property.equals("ALLOWMOVEWEARER"))
			return "A.ALLOWMOVEWEARER";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Empties the whole session table, WEBUSERSESSION for the new web app or WEBSESSION otherwise.
   * For the new web app, it then stamps every user that has no logout time with a logout at the
   * current time, so after a cleanup no user still appears logged in.
   */
  public void cleanUpWEBSessions(Transaction trans, boolean newWebApp) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try
    {
	  String sqlStatement = "";		
		if (newWebApp)
        	sqlStatement = "delete from WEBUSERSESSION";
		else
        	sqlStatement = "delete from WEBSESSION";
		stmt = con.prepareStatement(sqlStatement);
      stmt.execute();
		
		if (newWebApp)
		{
			// users still without a logout timestamp are marked as logged out now
			stmt.close();
			
			sqlStatement = 
			" UPDATE webuser w \n" + 
			" SET w.lastlogouttimestamp = ?, w.systemuser_id = ?, w.timestamp = ? \n" + 
			" WHERE w.lastlogouttimestamp IS NULL ";
			
			stmt = con.prepareStatement(sqlStatement);
			// One timestamp feeds both the logout time and the audit TIMESTAMP, so the two columns
			// are identical for every row this update touches.
			Timestamp sysdate = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(1, sysdate);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, sysdate);
			stmt.execute();
		}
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
      catch (Exception e2)
      {
        ExceptionHandlerServer.handle(e2);
      }
    }
  }
  
  /**
   * Deletes one session row by its session string from the table that matches the app flag. No
   * rows matching is not treated as an error.
   */
  public void cleanUpWEBSession(Transaction trans, String sessionID, boolean newWebApp) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try
    {
			String sqlStatement = "";
			if (newWebApp)
				sqlStatement = "delete from WEBUSERSESSION where WEBSESSION_ID = ?";
			else
				sqlStatement = "delete from WEBSESSION where WEBSESSION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, sessionID);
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
      catch (Exception e2)
      {
        ExceptionHandlerServer.handle(e2);
      }
    }
  }

  /**
   * Stamps a login or logout for one user, along with the audit columns. A login sets the
   * last-login time and clears the logout time, so an open session shows as a NULL logout. A
   * logout only sets the logout time.
   */
  public void updateWebUserForLogInLogOff(Transaction trans, long webUserId, boolean logIn) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
	PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "";
			if (logIn)
				sqlStatement = "UPDATE WEBUSER W \n" +
					"SET W.LASTINLOGTIMESTAMP = ?, W.LASTLOGOUTTIMESTAMP = ?, W.SYSTEMUSER_ID = ?, W.TIMESTAMP = ? \n" +
					"WHERE W.WEBUSER_ID = ?";
			else
				sqlStatement = "UPDATE WEBUSER W \n" +
					"SET W.LASTLOGOUTTIMESTAMP = ?, W.SYSTEMUSER_ID = ?, W.TIMESTAMP = ? \n" +
					"WHERE W.WEBUSER_ID = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp sysdate = new Timestamp(System.currentTimeMillis());
			// The number of placeholders differs by mode: login binds five values, with the user
			// ID at 5, and logout binds four, with the user ID at 4. idx keeps the shared tail
			// (system user, timestamp, ID) in the right positions.
			if (logIn)
			{
				stmt.setTimestamp(idx++, sysdate);  //LASTINLOGTIMESTAMP
				stmt.setNull(idx++, Types.TIMESTAMP); //LASTLOGOUTTIMESTAMP
			}
			else
				stmt.setTimestamp(idx++, sysdate);  //LASTLOGOUTTIMESTAMP
			stmt.setLong(idx++, trans.getSysUserID()); // SYSTEMUSER_ID
			stmt.setTimestamp(idx++, sysdate); //TIMESTAMP
			stmt.setLong(idx++, webUserId); //WEBUSER_ID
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

  /**
   * Records the customer chosen in a new web app session by updating that session row's
   * CUSTOMER_ID. The row is found by its numeric WEBUSERSESSION_ID, not by the session string.
   */
  public void webUserCustomerSelected(Transaction trans, long webUserSessionId, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement =
				" UPDATE WEBUSERSESSION W " +
				"SET W.CUSTOMER_ID = ? " +
				"WHERE W.WEBUSERSESSION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, webUserSessionId);
			stmt.executeUpdate();	
		}
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

  /**
   * Upserts a WEBSESSION row. It first tries to insert, and on any exception falls back to
   * updating the existing row's customer. If the update also fails, the original insert exception
   * is the one passed to the handler, and the update's own exception is not reported.
   */
  public void insertOrUpdateWEBSession(Transaction trans, String sessionID, long customerID) throws ServerArchipelException
  {
	Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try
    {
      String sqlStatement = "insert into WEBSESSION (WEBSESSION_ID, CUSTOMER_ID) values (?, ?) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, sessionID);
      stmt.setLong(2, customerID);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      try
      {
        // The failed insert statement is closed before the variable is reassigned, so that the
        // finally block only has the update statement left to close.
        DbUtils.close(stmt);
        String sqlStatement = "update WEBSESSION set CUSTOMER_ID = ? where WEBSESSION_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        stmt.setString(2, sessionID);
        stmt.executeUpdate();
      }
      catch (Exception e2)
      {
		ExceptionHandlerServer.handle(e);
      }
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

	/**
	 * Sets a new password, encrypted the same way createOrStore does. It also switches off the
	 * change-at-next-login flag and records the change time, and the same instant is written to
	 * the audit TIMESTAMP.
	 */
	public void changePassword(Transaction trans, long webUserID, String newPassword) throws ServerArchipelException
		{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement =
				" UPDATE WEBUSER SET PASSWORD = ?, CHANGEPASSWORDNEXTLOGIN = ?, PASSWORDCHANGED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE WEBUSER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setString(idx++, ABSCripto.encryptPassword(newPassword));
			stmt.setString(idx++, "N");
			stmt.setTimestamp(idx++, now);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, now);
			stmt.setLong(idx++, webUserID);	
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

    /**
     * Replaces only the email address and the audit columns of one user; an unknown ID updates
     * nothing and raises no error.
     */
    public void changeEmailAddress(Transaction trans, long webUserID, String newEmail) throws ServerArchipelException
    {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	try
	{
	    String sqlStatement = " UPDATE WEBUSER SET EMAILADDRESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE WEBUSER_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    int idx = 1;
	    stmt.setString(idx++, newEmail);
	    stmt.setLong(idx++, trans.getSysUserID());
	    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
	    stmt.setLong(idx++, webUserID);	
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
    
  /**
   * Looks up a user by login name and fills it through loadInfo, without customers, plant details
   * or language details. Returns null when no row matches. If several users share the name, only
   * the first row returned is used.
   */
  public WEBUser getWEBUserByLoginName(Transaction trans, String loginName) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WEBUser webUser = null;
    try
    {
			String sqlStatement =
				"SELECT WEBUSER_ID FROM WEBUSER WHERE LOGINNAME = ? ";
			stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, loginName);
			rs = stmt.executeQuery();
			if(!rs.next())
        return null;
      webUser = new WEBUser(rs.getLong(1));
      loadInfo(trans, webUser);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return webUser;
  }

  /**
   * Lists the users linked to a customer as light WEBUser objects that hold only the selected
   * columns, ordered by login name. The plant gets only a code and name and no ID. The inner join
   * with plant leaves out users without a plant.
   */
  public ArrayList getWebUsersPerCustomer(Transaction trans, long customerID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    WEBUser webUser = null;
    try
    {
    String sqlStatement =
	"select wu.webuser_id, wu.loginname, wu.active, p.code, wu.readonly, wu.accessgarments \n" +
	", wu.accessnongarments, wu.accesssalesitems, wu.lastinlogtimestamp, p.name, wu.showgarments, \n" +
        "wu.useforwearerweb, wu.phoneid " +
        " from webuser wu " +
	"       , webusercustomer wuc, plant p " +
	"where wu.webuser_id = wuc.webuser_id and " +
	"      p.plant_id = wu.plant_id and " +
	"      wuc.customer_id = ? order by wu.loginname";

    stmt = con.prepareStatement(sqlStatement);
    stmt.setLong(1,customerID);
    rs = stmt.executeQuery();
    al = new ArrayList(rs.getFetchSize());
    int idx = 1;
    while(rs.next())
    {
        // idx is reset for every row because the column positions restart at 1 for each record.
        idx = 1;
	webUser = new WEBUser(rs.getLong(idx ++));
	webUser.setLoginName(rs.getString(idx ++));
	webUser.setActive(rs.getString(idx ++).equals("Y"));
	webUser.setPlant(new Plant());
	webUser.getPlant().setCode(rs.getString(idx ++));
    webUser.setReadOnly(rs.getString(idx ++).equals("Y"));
	webUser.setAccessGarments(rs.getString(idx ++).equals("Y"));
	webUser.setAccessNonGarments(rs.getString(idx ++).equals("Y"));
	webUser.setAccessSalesItems(rs.getString(idx ++).equals("Y"));
    webUser.setLastinLogTimestamp(rs.getTimestamp(idx ++));
	webUser.getPlant().setName(rs.getString(idx ++));
	webUser.setShowGarments(rs.getInt(idx ++));
	webUser.setUseForWearerWeb(rs.getInt(idx ++));
	webUser.setPhoneID(rs.getString(idx ++));
	al.add(webUser);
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
    return al;
  }
    
  /**
   * Lists the customers linked to a user, each with a full visit address. transferId holds the ID
   * of the customer's only department, or -1 when the customer has zero or several departments:
   * one department with ID 42 gives 42, and two departments give -1.
   */
  public ArrayList<Customer> getAllCustomersForLaundryOrder(Transaction trans, long webUserID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> result = new ArrayList<Customer>();
    try
    {
      String sqlStatement = " SELECT c.customer_id, " +
			"				 c.name, " +
			"        c.visitaddress_id, " +
			"             a.Street, " +
			"        a.Zipcode, " +
			"        a.City, " +
			"        a.State, " +
			"        a.County, " +
			"				 case" +
			"          when (SELECT COUNT(1) " +
			"                  FROM DEPARTMENT DEP " +
			"                WHERE DEP.CUSTOMER_ID = C.CUSTOMER_ID ) = 1 then" +
			"            (SELECT DEP.department_id " +
			"              FROM DEPARTMENT DEP " +
			"            WHERE DEP.CUSTOMER_ID = C.CUSTOMER_ID )" +
			"          else " +
			"            -1" +
			"        end " +
			" FROM CUSTOMER C, WEBUSERCUSTOMER WUC, WEBUSER WU, address a" +
			" WHERE WUC.WEBUSER_ID = WU.WEBUSER_ID " +
			"   AND C.CUSTOMER_ID = WUC.CUSTOMER_ID " +
			"   and a.address_id = c.visitaddress_id " +
			"   and wu.webuser_id = ? ";
	  stmt = con.prepareStatement(sqlStatement);
	  stmt.setLong(1, webUserID);
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
			int idx = 1;
			Customer cust = new Customer(rs.getLong(idx ++));
			cust.setName(rs.getString(idx ++));
			
			long idVisitAddress = rs.getLong(idx++);
			// The address and transferId are set only when the visit address ID is not NULL. The
			// else branch steps the index past the five address columns to keep the position count
			// aligned.
			if(!rs.wasNull())
			{
			  cust.setVisitAddress(new Address(idVisitAddress));
			  cust.getVisitAddress().setStreet(rs.getString(idx++));
			  cust.getVisitAddress().setZipCode(rs.getString(idx++));
			  cust.getVisitAddress().setCity(rs.getString(idx++));
			  cust.getVisitAddress().setState(rs.getString(idx++));
			  cust.getVisitAddress().setCounty(rs.getString(idx++));
				cust.setTransferId(rs.getLong(idx++));
			}
			else
			{
			  idx++;idx++;idx++;idx++;idx++;
			}
			result.add(cust);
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
    return result;
  }

  /**
   * Lists the distribution points a user may order for, for one customer on one delivery date,
   * ordered by customer, department number and point number. A point qualifies when its department
   * and the point itself are active, and the point has a product list. The user must either have
   * no department restriction for this customer or include this department. The department must
   * have no non-business-day row for the date and no delivery-day row for that weekday.
   */
  public ArrayList<DistributionPoint> getAllDistributionPointsForLaundryOrder(Transaction trans, long customerID, long webUserID, Date deliveryDate) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DistributionPoint> result = new ArrayList<DistributionPoint>();
    try
    {
      String sqlStatement = " SELECT C.CUSTOMER_ID, C.NAME, " + 
			" DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, " +
			" DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, " +
			" (SELECT COUNT(WO.WEBORDER_ID) FROM WEBORDER WO, WEBORDERLINE WOL " +
			"			WHERE WOL.WEBORDER_ID = WO.WEBORDER_ID " +
			"			AND WOL.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID " +
			"			AND WO.DELIVERYDATE = ? ) NROFWEBORDERLINES " +
			" FROM CUSTOMER C, DEPARTMENT DEP, DISTRIBUTIONPOINT DP, WEBUSERCUSTOMER WUC, WEBUSER WU " +
			" WHERE  WUC.WEBUSER_ID = ? AND  C.CUSTOMER_ID = ? " +
			"AND WUC.WEBUSER_ID = WU.WEBUSER_ID " +
			"AND  C.CUSTOMER_ID = WUC.CUSTOMER_ID " +
			"AND  DEP.CUSTOMER_ID = WUC.CUSTOMER_ID " +
		  "  AND DP.DEPARTMENT_ID=DEP.DEPARTMENT_ID " +
			"  AND DEP.ACTIVE = 'Y' " +
			"  AND DP.ACTIVE = 'Y' " +
			"AND  EXISTS " +		  
			"(SELECT PLDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
			"FROM  PRODUCTLISTPERDISTRIBPOINT PLDP " +
			"WHERE PLDP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)" +
			"  AND EXISTS " +
			"  (SELECT PLDP.PRODUCTLISTPERDISTRIBPOINT_ID" +
			"           FROM PRODUCTLISTPERDISTRIBPOINT PLDP " +
			"          WHERE PLDP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)" +
			"    AND ((NOT EXISTS" +
			"         (SELECT 1" +
			"             FROM WEBUSERDEPARTMENT WUDD" +
			"            WHERE WUDD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID)) OR" +
			"        (EXISTS (SELECT 1" +
			"                    FROM WEBUSERDEPARTMENT WUD " +
			"                   WHERE WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID"+
			"                     AND WUD.DEPARTMENT_ID = DEP.DEPARTMENT_ID)))" +
			"            AND  EXISTS (SELECT 1" +
			"                  FROM PRODUCTLISTPERDISTRIBPOINT PLDP" +
			"                 WHERE PLDP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" +
			"                    AND (NOT EXISTS (SELECT 1" +
			"                                       FROM NONBUSINESSDAY NBD" +
			"                                      WHERE NBD.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
			"                                        AND NBD.NONBUSINESSDAY = ? ))" +
			"                    AND (NOT EXISTS (SELECT 1" +
			"                                       FROM DELIVERYDAY DDY" +
			"                                      WHERE DDY.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
			"                                        AND DDY.DAY_ID = ? )))" +
			"    ORDER BY C.CUSTOMER_ID, " +
			"        DEP.DEPARTMENTNUMBER, " +
			"        DP.DISTRIBUTIONPOINTNUMBER";
	  stmt = con.prepareStatement(sqlStatement);
	  // The binds follow the order of the placeholders in the SQL: the date for the order-line
	  // count subquery, then the user and customer, then the date for the non-business-day check,
	  // and finally the weekday number from ABSUtil.getABSDayOfWeek for the delivery-day check.
	  stmt.setDate(1, deliveryDate);
	  stmt.setLong(2, webUserID);
	  stmt.setLong(3, customerID);
	  stmt.setDate(4, deliveryDate);
	  stmt.setInt(5, ABSUtil.getABSDayOfWeek(deliveryDate));
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
			int idx = 1;
		
			Customer cust = new Customer(rs.getLong(idx ++));
			cust.setName(rs.getString(idx ++));
			
			Department dep = new Department(rs.getLong(idx ++));
			dep.setNumber(rs.getLong(idx ++));
			dep.setDescription(rs.getString(idx ++));
			
			DistributionPoint dp = new DistributionPoint(rs.getLong(idx ++));
			dp.setDistributionPointNumber(rs.getLong(idx ++));
			dp.setDescription(rs.getString(idx ++));
			int noWebOrderLines = rs.getInt(idx ++);
      // A point is marked as counted when at least one web order line for it exists on the
      // delivery date; with zero lines the flag is left at its default.
      if(noWebOrderLines > 0)
      {
        dp.setCounted(true);
      }
		
			dep.setCustomer(cust);
			dp.setDepartment(dep);
			result.add(dp);
	  }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Unlike most lookups here, which return an empty list, this one returns null after a
      // handled failure.
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  /**
   * Finds the system user ID stored on a user row by login name. The WHERE 1 = 1 gives
   * selectOneColumnGeneric a where clause to append the criteria condition to, and -1 is passed to
   * ABSUtil.toLong as the fallback.
   */
  public long getSystemUserByWebUser(Transaction trans, String webUser) throws ServerArchipelException{
	  String sqlString = 
		  "SELECT systemuser_id \n" +
		  "FROM webuser \n"+
		  "WHERE 1 = 1 \n";
	SelectionCriteria sc = new SelectionCriteria();
	sc.addCondition("loginname", 1, webUser, 9);
  return ABSUtil.toLong(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
  }

    /**
     * Returns the user's plant ID, or -1 when the user does not exist or a failure has been
     * handled; a NULL plant reads as 0.
     */
    public long getWEBUserPlantID(Transaction trans, long webUserID) throws ServerArchipelException
    {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
	    String sqlStatement = "SELECT PLANT_ID FROM WEBUSER WHERE WEBUSER_ID = ?  ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, webUserID);
	    rs = stmt.executeQuery();
	    if(!rs.next())
		return -1;
	    return rs.getLong(1);
	}
	catch(Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	    return -1;
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
    }
    
    /**
     * Asks whether the user has any active department linked for the customer; -1 tells the full
     * overload not to narrow to one department.
     */
    public boolean existsDepartmentsForWEBUserAndCustomer(Transaction trans, long webUserID, long customerID) throws ServerArchipelException {
    	return existsDepartmentsForWEBUserAndCustomer(trans,webUserID,customerID,-1);
    }
    
    /**
     * Counts active departments explicitly linked to the user for the customer. A departmentId
     * above 0 adds a third placeholder that narrows the count to that one department, and 0 or
     * less checks for any department. Returns true only when the count is above 0, and false after
     * a handled failure.
     */
    public boolean existsDepartmentsForWEBUserAndCustomer(Transaction trans, long webUserID, long customerID, long departmentId) throws ServerArchipelException {
    	    Connection con = trans.getConnection();
    	    PreparedStatement stmt = null;
    	    ResultSet rs = null;
    	    try
    	    {
    		String sqlStatement =
    		    "select count(1) "
    			+ "from DEPARTMENT DEP, WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
    		    "where WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = ? and " +
    		    "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID and " +
    		    "WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.ACTIVE = 'Y'";
    		if (departmentId > 0)
    			sqlStatement += " AND DEP.DEPARTMENT_ID = ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, webUserID);
    		stmt.setLong(2, customerID);
    		if (departmentId > 0)
    			stmt.setLong(3, departmentId);
    		rs = stmt.executeQuery();
    		if (rs.next() && rs.getInt(1) > 0)
    			return true;
    		return false;
    	    }
    	    catch (Exception e)
    	    {
    		ExceptionHandlerServer.handle(e);
    		return false;
    	    }
    	    finally
    	    {
    		DbUtils.close(rs, stmt);
    	    }
    }
    /**
     * Lists the customer's delivery points that have at least one distribution point in an active
     * department. That department must be among the user's linked departments for this customer,
     * or the user must have no department links for this customer at all.
     */
    public ArrayList<DeliveryPoint> getAllDeliveryPointsForWEBUserAndCustomer(Transaction trans, long webUserID, long customerID) throws ServerArchipelException
    {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList result = new ArrayList();
			try
			{
				String sqlStatement = "SELECT dp.deliverypoint_id, dp.code, dp.description " + 
				"  FROM deliverypoint dp " + 
				" WHERE dp.customer_id = ? " + 
				"   AND dp.deliverypoint_id IN " + 
				"       (SELECT dip.deliverypoint_id " + 
				"          FROM distributionpoint dip, department dpt " + 
				"        WHERE dip.deliverypoint_id = dp.deliverypoint_id " + 
				"        AND dip.department_id = dpt.department_id " + 
				"        AND dpt.active = 'Y' " + 
				"        AND (dpt.department_id IN (SELECT wd.department_id " + 
				"                                   FROM webusercustomer   wc, " + 
				"                                        webuserdepartment wd " + 
				"                                  WHERE wd.webusercustomer_id = wc.webusercustomer_id " + 
				"                                  AND wc.customer_id = ? " + 
				"                                  AND wc.webuser_id = ?) " + 
				"         OR (NOT EXISTS (SELECT 1 " + 
				"                            FROM webusercustomer   wc, " + 
				"                                 webuserdepartment wd " + 
				"                           WHERE wd.webusercustomer_id = wc.webusercustomer_id " + 
				"                           AND wc.customer_id = ? " + 
				"                          AND wc.webuser_id = ?))))"; 
				
				stmt = con.prepareStatement(sqlStatement);
				// Five placeholders: the customer for the outer query, the customer and user for
				// the linked-department list, and the customer and user again for the no-links
				// test.
				stmt.setLong(1,customerID);
				stmt.setLong(2, customerID);
				stmt.setLong(3, webUserID);
				stmt.setLong(4, customerID);
				stmt.setLong(5, webUserID);
				rs = stmt.executeQuery();
				while(rs.next()){
					DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(1));
					deliveryPoint.setCode(rs.getString(2));
					deliveryPoint.setDescription(rs.getString(3));
					result.add(deliveryPoint);
				}
				
			}
      catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
      return result;
    }
    
    /**
     * Promotes a user's converted password: it is encrypted into PASSWORD, CONVERTEDPASSWORD is
     * cleared, and the caller's transaction is committed right away, so any earlier uncommitted
     * work on that transaction is committed with it. The audit columns are not updated.
     */
    public void updatePasswordForConvertedWebUser(Transaction trans,
			long webuserID, String convertedPassword) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement =
					" update webuser wu set wu.password = ?, "+
							"     wu.convertedpassword = ? "+
							" where wu.webuser_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, ABSCripto.encryptPassword(convertedPassword));
			// Binding null through setString writes SQL NULL, which is what the null checks on
			// convertedpassword elsewhere in this class rely on.
			stmt.setString(2, null);
			stmt.setLong(3, webuserID);
			stmt.executeUpdate();
			
			trans.commit();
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
    * Get web user LA login data by login name
    */
	public LAWebUserDTO getWebUserLALogin(Transaction trans, String webUserUsername) throws ServerArchipelException {
		// Builds the linen assistant login data in a single query: core user columns, plant code,
		// database version, laundry code, plant-level contact and app settings from systemsetting,
		// ID code lengths and the number of linked customers. The join to systemsetting on
		// PRIMARYORSECONDARYIDLA means a user whose plant lacks that setting gets no row, and null
		// is returned. The password is returned as stored, without decryption.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			
			String sqlStatement =
							"select w.webuser_id,                                                                   "+
							"       w.loginname,                                                                    "+
							"       w.password,                                                                     "+
							"       w.active,                                                                       "+
							"       w.readonly,                                                                     "+
							"       w.accessnongarments,                                                            "+
							"       w.accessgarments,                                                               "+
							"       w.accesssalesitems,                                                             "+
							"       w.plant_id,                                                                     "+
							"       p.code plantcode,                                                               "+
							"       pack_abssoluteversion.GetShortDataBaseVersion() ABSSoluteVersion,               "+
							"       (select min(d.code) from databasesettings d) laundry_code,                      "+
							"       (select s.value                                                                    "+
							"       from systemsetting s                                                           "+
							"       where s.plant_id = w.plant_id                                                     "+
							"         and s.name = 'CUSTOMERSERVICEPHONE') CustServicePhone,                      "+
							"       (select s.value                                                                    "+
							"       from systemsetting s                                                           "+
							"       where s.plant_id = w.plant_id                                                     "+
							"         and s.name = 'CUSTOMERSERVICEEMAIL') CustServiceEmail,                      "+
							"       to_number((select s.value                                                                   "+
							"       from systemsetting s                                                           "+
							"       where s.plant_id = w.plant_id                                                     "+
							"         and s.name = 'ORDERAPPGRACETIME')) OrderAppGraceTime,              "+
							"       (select s.value                                                                    "+
							"       from systemsetting s                                                           "+
							"       where s.plant_id = w.plant_id                                                     "+
							"         and s.name = 'ALLOWREMEMBCREDENTIALSLA') AllowRememberCredentials,          "+
							"       (select s.value                                                                    "+
							"       from systemsetting s                                                           "+
							"       where s.plant_id = w.plant_id                                                     "+
							"         and s.name = 'SETTINGSPASSWORDLA') SettingPassword,                         "+
							"       fsget_idcodelengths(w.plant_id, 1, decode(s.value,2,'N','Y')) IDCodeLengths,        "+
							"       (select count(1)                                                                   "+
							"       from webusercustomer wc                                                        "+
							"       where wc.webuser_id = w.webuser_id) nrofcustomers                        "+
							"from webuser w, plant p, systemsetting s                                       "+
							"where p.plant_id = w.plant_id                                                   "+
							"and s.plant_id = w.plant_id                                                     "+
							"and s.name = 'PRIMARYORSECONDARYIDLA'                                             "+
						    "and w.loginname = ?                                                          ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, webUserUsername);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			LAWebUserDTO webUser = new LAWebUserDTO();
			int index = 1;
			webUser.setWebUserID(rs.getLong(index++));
                        webUser.setUsername(rs.getString(index++));
			webUser.setPassword(rs.getString(index++));
            webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
            webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessNonGarments("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessGarments("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessSalesItems("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setPlantID(rs.getLong(index++));
			webUser.setPlantCode(rs.getString(index++));
			webUser.setAbsSoluteVersion(rs.getString(index++));
			webUser.setLaundryCode(rs.getString(index++));
			webUser.setCustomerServicePhone(rs.getString(index++));
			webUser.setCustomerServiceEmail(rs.getString(index++));
			// The grace time setting is converted to a number in SQL; a missing setting is NULL,
			// which getLong reads as 0.
			webUser.setOrderAppGraceTime(rs.getLong(index++));
			// wasNull checks the setting column just read: a missing setting allows remembered
			// credentials, while a present one allows them only when it is "Y" in any letter case.
			boolean allowRememberCredentials = "Y".equalsIgnoreCase(rs.getString(index++));
			if (rs.wasNull())
				webUser.setAllowRememberCredentials(true);
			else
				webUser.setAllowRememberCredentials(allowRememberCredentials);
			// When the plant has no settings password, a fixed built-in default is used instead.
			String pdaSettingsPassword = rs.getString(index++);
			if (rs.wasNull())
				webUser.setPdaSettingsPassword("123");
			else
				webUser.setPdaSettingsPassword(pdaSettingsPassword);
			// The value comes from fsget_idcodelengths, whose last argument is 'N' when the
			// PRIMARYORSECONDARYIDLA setting equals 2 and 'Y' otherwise.
			webUser.setIdCodeLengths(rs.getString(index++));
			webUser.setNoOfCustomers(rs.getInt(index++));
			
			return webUser;
			
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	   /**
	    * Get web user GA login data by login name
	    */
		public GAWebUserDTO getWebUserGALogin(Transaction trans, String webUserUsername) throws ServerArchipelException {
			// Garment assistant version of the linen assistant login. It reads the GA-suffixed
			// settings and has no grace time column. It does not join a required setting, so any
			// user with a plant matches, and it always passes 'B' to fsget_idcodelengths. The null
			// and default handling is the same: a missing remember setting allows remembering, and
			// a missing settings password uses the fixed default.
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				
				String sqlStatement =
								"select w.webuser_id,                                                                   "+
								"       w.loginname,                                                                    "+
								"       w.password,                                                                     "+
								"       w.active,                                                                       "+
								"       w.readonly,                                                                     "+
								"       w.accessnongarments,                                                            "+
								"       w.accessgarments,                                                               "+
								"       w.accesssalesitems,                                                             "+
								"       w.plant_id,                                                                     "+
								"       p.code plantcode,                                                               "+
								"       pack_abssoluteversion.GetShortDataBaseVersion() ABSSoluteVersion,               "+
								"       (select min(d.code) from databasesettings d) laundry_code,                      "+
								"       (select s.value                                                                    "+
								"       from systemsetting s                                                           "+
								"       where s.plant_id = w.plant_id                                                     "+
								"         and s.name = 'CUSTOMERSERVICEPHONE') CustServicePhone,                      "+
								"       (select s.value                                                                    "+
								"       from systemsetting s                                                           "+
								"       where s.plant_id = w.plant_id                                                     "+
								"         and s.name = 'CUSTOMERSERVICEEMAIL') CustServiceEmail,                      "+
								"       (select s.value                                                                    "+
								"       from systemsetting s                                                           "+
								"       where s.plant_id = w.plant_id                                                     "+
								"         and s.name = 'ALLOWREMEMBCREDENTIALSGA') AllowRememberCredentials,          "+
								"       (select s.value                                                                    "+
								"       from systemsetting s                                                           "+
								"       where s.plant_id = w.plant_id                                                     "+
								"         and s.name = 'SETTINGSPASSWORDGA') SettingPassword,                         "+
								"       fsget_idcodelengths(w.plant_id, 1, 'B') IDCodeLengths,                          "+
								"       (select count(1)                                                                   "+
								"       from webusercustomer wc                                                        "+
								"       where wc.webuser_id = w.webuser_id) nrofcustomers                        "+
								"from webuser w, plant p                                                        "+
								"where p.plant_id = w.plant_id                                                       "+
								"    and w.loginname = ?                                                      ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, webUserUsername);
				rs = stmt.executeQuery();
				if (!rs.next())
					return null;
				GAWebUserDTO webUser = new GAWebUserDTO();
				int index = 1;
				webUser.setWebUserID(rs.getLong(index++));
	            webUser.setUsername(rs.getString(index++));
				webUser.setPassword(rs.getString(index++));
	            webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
	            webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
				webUser.setAccessNonGarments("Y".equalsIgnoreCase(rs.getString(index++)));
				webUser.setAccessGarments("Y".equalsIgnoreCase(rs.getString(index++)));
				webUser.setAccessSalesItems("Y".equalsIgnoreCase(rs.getString(index++)));
				webUser.setPlantID(rs.getLong(index++));
				webUser.setPlantCode(rs.getString(index++));
				webUser.setAbsSoluteVersion(rs.getString(index++));
				webUser.setLaundryCode(rs.getString(index++));
				webUser.setCustomerServicePhone(rs.getString(index++));
				webUser.setCustomerServiceEmail(rs.getString(index++));
				boolean allowRememberCredentials = "Y".equalsIgnoreCase(rs.getString(index++));
				if (rs.wasNull())
					webUser.setAllowRememberCredentials(true);
				else
					webUser.setAllowRememberCredentials(allowRememberCredentials);
				String pdaSettingsPassword = rs.getString(index++);
				if (rs.wasNull())
					webUser.setPdaSettingsPassword("123");
				else
					webUser.setPdaSettingsPassword(pdaSettingsPassword);
				webUser.setIdCodeLengths(rs.getString(index++));
				webUser.setNoOfCustomers(rs.getInt(index++));
				
				return webUser;
				
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
			finally {
				DbUtils.close(rs, stmt);
			}
			
		}
		
		/**
		 * Records the user's phone ID and stamps the last-login time. Each assistant flag that is
		 * true also sets its in-use column to 'Y'; false flags leave those columns unchanged.
		 */
		public void updatePhoneId(Transaction trans, long webUserID, String phoneID, boolean usesLinenAssistant, boolean usesGarmentAssistant)
				throws ServerArchipelException
		{
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			try
			{
				String sqlStatement =
 					"UPDATE WEBUSER WU SET WU.PHONEID = ?, WU.LASTINLOGTIMESTAMP = ? "
					+ (usesLinenAssistant ? ", WU.LINENASSISTANTINUSE = ? " : "")
					+ (usesGarmentAssistant ? ", WU.GARMENTASSISTANTINUSE = ? " : "")
					+ " WHERE WU.WEBUSER_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				// The placeholder positions shift with the optional columns: with both flags true
				// the user ID is bound at 5, with only one at 4, and with neither at 3.
				int index = 1;
				stmt.setString(index++, phoneID);
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				if (usesLinenAssistant)
					stmt.setString(index++, "Y");
				if (usesGarmentAssistant)
					stmt.setString(index++, "Y");
				stmt.setLong(index++, webUserID);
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
		
	/**
	 * Returns one entry for each department link of the user, giving the user, customer and
	 * department IDs. Customers the user reaches without any department restriction produce no
	 * entries.
	 */
	public ArrayList<LAWebUserDepartmentDTO> getWebUserDepartments(Transaction trans, long webUserId)
		 throws ServerArchipelException
	{
		 ArrayList<LAWebUserDepartmentDTO> webUserDepartments = new ArrayList<LAWebUserDepartmentDTO>();
		 Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 try
		 {
			 String sqlStatement =
          "select wc.webuser_id, wc.customer_id, wd.department_id\n" +
          "  from webuserdepartment wd, webusercustomer wc\n" +
          " where wc.webusercustomer_id = wd.webusercustomer_id\n" +
          "   and wc.webuser_id = ?";
			 stmt = con.prepareStatement(sqlStatement);
			 stmt.setLong(1, webUserId);				 
			 rs = stmt.executeQuery();
			 LAWebUserDepartmentDTO webUserDepartment = null;
			 while (rs.next())
			 {
				 webUserDepartment = new LAWebUserDepartmentDTO();
				 webUserDepartment.setWebUserID(rs.getLong(1));
				 webUserDepartment.setCustomerID(rs.getLong(2));
				 webUserDepartment.setDepartmentID(rs.getLong(3));
				 webUserDepartments.add(webUserDepartment);
			 }
		 }
		 catch (Exception e) {
			 ExceptionHandlerServer.handle(e);
		 }
		 finally {
			 DbUtils.close(rs, stmt);
		 }
		 return webUserDepartments;
	 }
	
		/**
		 * Same query and mapping as getWebUserDepartments, filled into the garment assistant DTO
		 * type.
		 */
		public ArrayList<GAWebUserDepartmentDTO> getWebUserDepartmentsGA(Transaction trans, long webUserId)
			 throws ServerArchipelException
		{
			 ArrayList<GAWebUserDepartmentDTO> webUserDepartments = new ArrayList<GAWebUserDepartmentDTO>();
			 Connection con = trans.getConnection();
			 PreparedStatement stmt = null;
			 ResultSet rs = null;
			 try
			 {
				 String sqlStatement =
	          "select wc.webuser_id, wc.customer_id, wd.department_id\n" +
	          "  from webuserdepartment wd, webusercustomer wc\n" +
	          " where wc.webusercustomer_id = wd.webusercustomer_id\n" +
	          "   and wc.webuser_id = ?";
				 stmt = con.prepareStatement(sqlStatement);
				 stmt.setLong(1, webUserId);				 
				 rs = stmt.executeQuery();
				 GAWebUserDepartmentDTO webUserDepartment = null;
				 while (rs.next())
				 {
					 webUserDepartment = new GAWebUserDepartmentDTO();
					 webUserDepartment.setWebUserID(rs.getLong(1));
					 webUserDepartment.setCustomerID(rs.getLong(2));
					 webUserDepartment.setDepartmentID(rs.getLong(3));
					 webUserDepartments.add(webUserDepartment);
				 }
			 }
			 catch (Exception e) {
				 ExceptionHandlerServer.handle(e);
			 }
			 finally {
				 DbUtils.close(rs, stmt);
			 }
			 return webUserDepartments;
		 }
		
	  /**
	   * Finds the first other user, alphabetically by login, who is linked to the same customer
	   * and has useforwearerweb = 1, leaving out the given user. rownum is applied outside the
	   * ordered subquery so that it picks the first row after sorting. Returns only the ID and
	   * login name, or null when no user qualifies.
	   */
	  public WEBUser getWebUserCustomerLinked(Transaction trans, long customerID, long webUserId) throws ServerArchipelException
	  {
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    WEBUser wb = null;
	    try
	    {

				String sqlStatement =
	        " select x.webuser_id, x.loginname\n" +
					"  from (select wu.webuser_id, wu.loginname\n" +
					"          from webusercustomer wuc, webuser wu\n" +
					"         where wu.webuser_id = wuc.webuser_id\n" +
					"           and wuc.customer_id = ?\n" +
					"           and wuc.webuser_id <> ?\n" +
					"           and wu.useforwearerweb = 1\n" +
					"         order by wu.loginname asc) x\n" +
					" where rownum = 1\n";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, customerID);
				stmt.setLong(2, webUserId);

				rs = stmt.executeQuery();
				if(rs.next()){
					wb = new WEBUser(rs.getLong(1));
					wb.setLoginName(rs.getString(2));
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
	    return wb;
	  }
	  
	  /**
	   * Like getAllDepartmentsForWEBUserAndCustomer, but kept to departments whose cost center is
	   * budget relevant. Each department carries the cost center's code and description and no
	   * delivery days.
	   */
	  public ArrayList getAllDepartmentsForWEBUserAndCustomerBudgetRelevant(Transaction trans, long webUserID, long customerID) throws ServerArchipelException
	    {
	    	 Connection con = trans.getConnection();
			 PreparedStatement stmt = null;
			 ResultSet rs = null;
			 ArrayList result = new ArrayList();
			 try
			 {
				 String sqlStatement =
						 "select DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, " +
						 "DEP.DESCRIPTION, DEP.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION " +
						 "from DEPARTMENT DEP, WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST,COSTCENTER CC " +
						 "where WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = ? and " +
						 "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID and " +
						 "WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.ACTIVE = 'Y' AND CC.COSTCENTER_ID = DEP.COSTCENTER_ID\n" +
						 "   AND CC.BUDGETRELEVANT = 'Y'";
				 stmt = con.prepareStatement(sqlStatement);
				 stmt.setLong(1, webUserID);
				 stmt.setLong(2, customerID);
				 
				 rs = stmt.executeQuery();
				 while(rs.next())
				 {
					 Department department = new Department(rs.getLong(1));
					 department.setNumber(rs.getLong(2));
					 department.setDescription(rs.getString(3));
					 CostCenter cc = new CostCenter(rs.getLong(4));
					 cc.setCode(rs.getString(5));
					 cc.setDescription(rs.getString(6));
					 department.setCostCenter(cc);
					 result.add(department);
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
			 return result;
	  }
	  
	  	
	  	/**
	  	 * Loads a minimal login record by login name: ID, login, the password as stored, and the
	  	 * active and read-only flags. Returns null when the name is unknown.
	  	 */
	  	public WEBUser getWebUserSILogin(Transaction trans, String webUserUsername) throws ServerArchipelException {
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					
					String sqlStatement =
									"      select w.webuser_id,  \n" +
									"             w.loginname,  \n" +
									"             w.password,  \n" +
									"             w.active,  \n" +
									"             w.readonly,\n" +
									"             (select count(*) from webusercustomer wu where wu.webuser_id = w.webuser_id) nrOfCustomers\n" +
									"             from webuser w where  \n" +
									"             w.loginname = ?";

					stmt = con.prepareStatement(sqlStatement);
					stmt.setString(1, webUserUsername);
					rs = stmt.executeQuery();
					if (!rs.next())
						return null;
					WEBUser webUser = new WEBUser();
					int index = 1;
					webUser.setID(rs.getLong(index++));
					webUser.setLoginName(rs.getString(index++));
					webUser.setPassword(rs.getString(index++));
					webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
					webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
					webUser.setUseForWearerWeb(rs.getInt(index++));
					
					return webUser;
					
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return null;
				}
				finally {
					DbUtils.close(rs, stmt);
				}
				
			}
	  	
	  	/**
		    * Get web user ID Code login for item dispense assistant
		    */
			public WEBUser getWebUserItemDispLogin(Transaction trans, String webUsername) throws ServerArchipelException {
				// Loads the item-dispense login record by login name, with the stored password
				// left as it is. Language, plant and default distribution point objects are always
				// created, so a NULL ID in any of those columns ends up as an object with ID 0
				// rather than null. Returns null when the name is unknown.
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					
					String sqlStatement =
									"select W.WEBUSER_ID, \r\n" + 
									"       W.LOGINNAME, \r\n" + 
									"       W.PASSWORD, \r\n" + 
									"       W.ACTIVE, \r\n" + 
									"       W.READONLY, \r\n" + 
									"       W.LANGUAGE_ID, \r\n" + 
									"       W.PLANT_ID, \r\n" + 
									"				(select P.CODE from PLANT P where P.PLANT_ID = W.PLANT_ID) PLANTCODE, \r\n" + 
									"       W.ITEMDISPENSEINUSE, \r\n" + 
									"       W.ITEMDISPENSEINQUIRYONLY, \r\n" + 
									"       W.ITEMDISPENSEDEFAULTDP_ID, \r\n" + 
									"       W.ITEMDISPENSESIZERULE, \r\n" + 
									"       W.ITEMDISPENSEOVERISSUERULE, \r\n" + 
									"       W.ITEMDISPENSESOILDSCAN \r\n" + 
									"  from WEBUSER W \r\n" + 
									" where W.LOGINNAME = ? \r\n";

					stmt = con.prepareStatement(sqlStatement);
					stmt.setString(1, webUsername);
					rs = stmt.executeQuery();
					if (!rs.next())
						return null;
					WEBUser webUser = new WEBUser();
					int index = 1;
					webUser.setID(rs.getLong(index++));
					webUser.setLoginName(rs.getString(index++));
					webUser.setPassword(rs.getString(index++));
					webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
					webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
					webUser.setLanguage(new Language(rs.getLong(index++)));
					webUser.setPlant(new Plant(rs.getLong(index++)));
					webUser.getPlant().setCode(rs.getString(index++));
					webUser.setItemDispenseInUse("Y".equalsIgnoreCase(rs.getString(index++)));
					webUser.setItemDispenseInquiryOnly("Y".equalsIgnoreCase(rs.getString(index++)));
					webUser.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
					webUser.setItemDispenseSizeRule(rs.getString(index++));
					webUser.setItemDispenseOverIssueRule(rs.getString(index++));
					webUser.setItemDispenseSoiledScanType(rs.getString(index++));
					
					return webUser;
					
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return null;
				}
				finally {
					DbUtils.close(rs, stmt);
				}
			}
		
		/**
		 *  get a list with web users for a specified plant that are using item dispense
		 */
		public List<WEBUser> getWebUsersThatUseItemDispense(Transaction trans, long plantID) 
				throws ServerArchipelException
		{
			// Returns ID-only WEBUser shells for every user of the plant whose item-dispense flag
			// is exactly 'Y'. Callers must load any other fields themselves.
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<WEBUser> result = new ArrayList<WEBUser>();
			try
			{
				String sqlStatement = 
						"select U.WEBUSER_ID " + 
						" from WEBUSER U " + 
						" where U.PLANT_ID = ? " + 
						" and U.ITEMDISPENSEINUSE = 'Y'";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plantID);
				
				rs = stmt.executeQuery();
				while (rs.next())
				{
					result.add(new WEBUser(rs.getLong(1)));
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
			return result;
		}
		/**
		 * Distribution points of the given customers and of the given departments.
		 */
		public List<DistributionPoint> getAllDistributionPointsForWebUser(Transaction trans, 
																											 List<Long> departmentIDList, List<Long> customerIDList) 
																											 throws ServerArchipelException
		{
			// The customer part is always present, so customerIDList must not be null. The
			// department part is added with UNION only when departmentIDList has entries, and
			// UNION also removes points that both parts return.
			// ABSUtil.prepareConditionsForSqlInSplitted writes the IDs straight into the SQL text,
			// so the statement has no bind parameters.
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<DistributionPoint> result = new ArrayList<DistributionPoint>();
			try
			{
				String sqlStatement = 
						"select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION " + 
						" from DEPARTMENT DEP, DISTRIBUTIONPOINT DP, CUSTOMER C " + 
						" where DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID " + 
						" and DEP.CUSTOMER_ID = C.CUSTOMER_ID " + 
						" and " + ABSUtil.prepareConditionsForSqlInSplitted("C.CUSTOMER_ID",customerIDList, customerIDList.size())+
						(departmentIDList != null && !departmentIDList.isEmpty() ? " UNION " +
						" select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION " + 
						" from DEPARTMENT DEP, DISTRIBUTIONPOINT DP " + 
						" where DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID " + 
						" and " +
						
						ABSUtil.prepareConditionsForSqlInSplitted("DEP.DEPARTMENT_ID",departmentIDList, departmentIDList.size()): "");
				
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				
				while (rs.next())
				{
					DistributionPoint dp = new DistributionPoint(rs.getLong(1));
					dp.setDistributionPointNumber(rs.getLong(2));
					dp.setDescription(rs.getString(3));
					result.add(dp);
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
			return result;
		}
		
		/**
		 * Loads only the language ID of the web user, using the connection of the given transaction.
		 */
		@Override
		public Language getLanguage(Transaction trans, long webUserId) throws ServerArchipelException {
			
			// An unknown user gives null. A user whose LANGUAGE_ID is NULL still gets a Language,
			// with ID 0, because getLong reads NULL as 0.
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Language lang=null;
			
			try {

				String query = "select W.LANGUAGE_ID from WEBUSER W where W.WEBUSER_ID = ?\r\n";

				stmt = con.prepareStatement(query);
				stmt.setLong(1, webUserId);

				rs = stmt.executeQuery();
				if (rs.next()) {
					lang = new Language();
					lang.setID(rs.getLong(1));
				}
			} 
			catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(rs, stmt);
			}

			return lang;

		}
}
