/*
 * Reads and writes scan records in the SCAN table and its side tables, extending
 * PersistenceDelegate with the insert, update, load and delete texts set in the constructor.
 * Single-row create and store both run through createOrStore, which binds the key and hands the 32
 * field values to createStatement. The after-create and after-store actions then rewrite the
 * scan's SCANFLAG rows. getCollection builds a listing query whose shape depends on the UHFREADER
 * and UHFBUFFER modules, and getDBColumnByPropertyName returns column names that fit that shape.
 * The remaining methods run single-purpose counts, lookups, updates, deletes and procedure calls
 * on the caller's Transaction connection, and most pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.ScanFlagVO;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for {@link Scan Scan}.
 */
@SuppressWarnings("serial")
@Repository
public final class PDScan
		extends PersistenceDelegate<Scan>
		implements IPDScan {	
	
	/**
	 * Reads the flags attached to one scan, with each flag's code and description. loadAllFlags
	 * binds the current language ID to parameter 1 and the scan ID to parameter 2, so any
	 * placeholder added to this text changes which value each one receives.
	 */
	private static final String LOAD_FLAGS = "select SCAN_ID, SCANFLAG.FLAG_ID,      FLAG.CODE, "
			+ getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG") + ", "
			+ "     FLAGRESPONSE, SCANFLAG.SYSTEMUSER_ID, SCANFLAG.TIMESTAMP "
			+ "from SCANFLAG, FLAG where SCAN_ID = ? and FLAG.FLAG_ID = SCANFLAG.FLAG_ID";
	
	/**
	 * Fills the four statement texts that the base class uses for single-row work. CREATE lists
	 * scan_id only on Oracle, where createOrStore binds the key; on other servers the column is
	 * left out of the insert and the key is read back afterwards. The placeholder count follows
	 * the column list: 33 on Oracle and 32 otherwise. The column order in CREATE, STORE and LOAD
	 * must stay in step with createStatement and loadInfo, which bind and read by position.
	 */
	public PDScan() {
		CREATE = "insert into SCAN ("
				+ (isOracleServer() ? "scan_id," : "")
				+ " businessunit_id, scantimestamp, primaryid, uniqueitem_link_id, customer_link_id "
				+ "\t, weareremployment_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, stay_id, status_id "
				+ "\t, scanstation, issuedate, route_id, reasoncode_id, customerowned, year "
				+ "\t, week, dayno, qualitygrade_id, prevstay_id, transactiontype_id, secondaryid "
				+ "\t, dayslate, systemuser_id, timestamp, batchnumber, scandateoffset, qualitytesttype_id, washingprocess_id, "
		                +   "treatmenttype_id, deliverynotenumber) " +
				 "values (" 
				+ (isOracleServer() ? getParams(33) : getParams(32)) 
				+ ")";

		// STORE sets scan_id to its own value again as parameter 1. That lets createOrStore bind
		// index 1 the same way for create on Oracle and for store, and createStatement start at
		// index 2 in those cases. The trailing WHERE scan_id is parameter 34, bound by createStatement only
		// when it is not a create operation.
		STORE = "update SCAN set scan_id = ?, businessunit_id = ?, scantimestamp = ?, primaryid = ?, uniqueitem_link_id = ?, "
				+ " \tcustomer_link_id = ?, weareremployment_link_id = ?, distributionpoint_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, stay_id = ?, "
				+ " \tstatus_id = ?, scanstation = ?, issuedate = ?, route_id = ?, reasoncode_id = ?, customerowned = ?, "
				+ " \tyear = ?, week = ?, dayno = ?, qualitygrade_id = ?, prevstay_id = ?, transactiontype_id = ?, "
				+ " \tsecondaryid = ?, dayslate = ?, systemuser_id = ?, timestamp = ?, batchnumber = ?, scandateoffset = ?, qualitytesttype_id = ? "
                + ", washingprocess_id = ?, treatmenttype_id = ?, deliverynotenumber = ? "
				+ "  where scan_id = ?";

		// loadInfo reads positions 2 to 33 of this select by number. Position 1, scan_id, is the
		// key already on the object and is not read back, so a column inserted anywhere in this
		// list shifts every later read.
		LOAD = "select scan_id, businessunit_id, scantimestamp, primaryid, uniqueitem_link_id, customer_link_id "
				+ "\t, weareremployment_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, stay_id, status_id "
				+ "\t, scanstation, issuedate, route_id, reasoncode_id, customerowned, year "
				+ "\t, week, dayno, qualitygrade_id, prevstay_id, transactiontype_id, secondaryid "
				+ "\t, dayslate, systemuser_id, timestamp, batchnumber, scandateoffset, qualitytesttype_id, washingprocess_id, treatmenttype_id, deliverynotenumber " 
				+ " from SCAN where scan_id = ? ";

		// REMOVE takes the scan ID as its only parameter and deletes just the SCAN row; this
		// statement does not touch the scan's SCANFLAG rows.
		REMOVE = "delete from SCAN where scan_id = ?";
	}

//--- TABLE RELATED CODE ----------------------------------------------------------------

	final protected void actionsAfterCreatePO(Transaction trans, final Scan obj) throws ServerArchipelException{
		Scan scan = obj;
		// Flags are written only after the SCAN row exists, on the same transaction, so the flag
		// rows are keyed by the ID the scan holds at this point.
		storeAllFlags(trans, scan.getID(), scan.getAllFlags());	
	}
	
	final protected void actionsAfterStorePO(Transaction trans, final Scan obj) throws ServerArchipelException{
		Scan scan = obj;
		// Storing rewrites the whole flag set. storeAllFlags deletes every SCANFLAG row of the
		// scan and inserts the current list, so a flag removed from the object also disappears
		// from the table.
		storeAllFlags(trans, scan.getID(), scan.getAllFlags());	
	}
	
	/**
	 * Returns the scans matching sc, with their linked objects filled for display in the session
	 * language. The query text is built in pieces: a base select over SCAN, optional UNION ALL
	 * branches for rejected reads and production-process scans, a wrapper that makes their aliases
	 * filterable, and then the filter from sc. Rows are read strictly by column position, so every
	 * branch must keep the same column order.
	 */
	public final ArrayList<Scan> getCollection(Transaction trans, SelectionCriteria sc)


	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Scan> al = null;
				
		// The session language ID is read once and pasted as text into the description sub-selects
		// of every branch.
		long languageID = getSession().getCurrentLanguage().getID();
		String strLanguage = String.valueOf(languageID);
		
		try {
			
			// When either module is present, the whole union is wrapped in SELECT * FROM ( ... ),
			// which is closed at the WHERE 1=1 below. Filters and sorts must then use the column
			// aliases, which is why getDBColumnByPropertyName returns aliases in that case. The
			// opening and the closing part each call the module checks again, so the answer has to
			// stay the same between calls for the parentheses to match.
			String sqlStatement = ((hasUhfReader() || hasUhfBuffer()) ? "SELECT * FROM ( " : "");
			
			// This is the base branch, with one row per SCAN row and 72 columns that the loop
			// below reads by position. Each UNION ALL branch must return the same count in the
			// same order; for example, position 64 is PN_NUMBER and 65 is DS_COUNT in every
			// branch. TRANSACTIONTYPE, PRODUCT_LINK, SIZEDEFINITION_LINK, STATUS and STAY are
			// inner joins, so a scan lacking any of them is not listed, while the other links are
			// outer joins and may come back NULL.
			sqlStatement += "SELECT SCAN.SCAN_ID SCAN_ID, SCAN.SCANTIMESTAMP SCAN_SCANTIMESTAMP, SCAN.PRIMARYID PRIMARYID, SCAN.ISSUEDATE SCAN_ISSUEDATE, SCAN.CUSTOMEROWNED SCAN_CUSTOMEROWNED, "
				+ "SCAN.YEAR SCAN_YEAR, SCAN.WEEK SCAN_WEEK, SCAN.DAYNO SCAN_DAYNO, SCAN.SCANSTATION SCAN_SCANSTATION, "
				+ "SCAN.BUSINESSUNIT_ID SCAN_BUSINESSUNIT_ID, SCAN.UNIQUEITEM_LINK_ID SCAN_UNIQUEITEM_LINK_ID, SCAN.CUSTOMER_LINK_ID SCAN_CUSTOMER_LINK_ID, SCAN.WEAREREMPLOYMENT_LINK_ID SCAN_WEAREREMPLOYMENT_LINK_ID, "
				+ "SCAN.DISTRIBUTIONPOINT_LINK_ID SCAN_DISTRIBUTIONPOINT_LINK_ID, SCAN.PRODUCT_LINK_ID SCAN_PRODUCT_LINK_ID, SCAN.SIZEDEFINITION_LINK_ID SCAN_SIZEDEFINITION_LINK_ID,"
				+ "SCAN.STAY_ID SCAN_STAY_ID, SCAN.STATUS_ID SCAN_STATUS_ID, SCAN.ROUTE_ID SCAN_ROUTE_ID, SCAN.REASONCODE_ID SCAN_REASONCODE_ID, SCAN.QUALITYGRADE_ID SCAN_QUALITYGRADE_ID, "
				+ "SCAN.SYSTEMUSER_ID SCAN_SYSTEMUSER_ID, SCAN.TIMESTAMP SCAN_TIMESTAMP, SCAN.PREVSTAY_ID SCAN_PREVSTAY_ID, SCAN.TRANSACTIONTYPE_ID SCAN_TRANSACTIONTYPE_ID, "
				+ "T.TRANSACTIONTYPE_ID T_TRANSACTIONTYPE_ID, T.FACTORYDESCRIPTION T_FACTORY_DESC, " 
				+ getCFsDescriptionSubSelect("SCAN.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", strLanguage)+" T_TRANSACTIONTYPE_DESC, "

				+ "C.CUSTOMERNUMBER C_CUSTOMERNUMBER, C.NAME C_NAME, "
				+ "W.WEARERNUMBER W_WEARERNUMBER, W.WEARERNAME W_WEARERNAME, "
				+ "D.DISTRIBUTIONPOINTNUMBER D_DISTRIBUTIONPOINTNUMBER, D.DESCRIPTION D_DESCRIPTION, "

				+ "P.CODE P_CODE, "+ 
				       getCFsDescriptionSubSelect("SCAN.PRODUCT_LINK_ID", "PRODUCT_LINK", strLanguage)+" P_DESC, "

				+ "S.CODE S_CODE, "+
				       getCFsDescriptionSubSelect("SCAN.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", strLanguage)+" S_DESC, "

			+ getCFsDescriptionSubSelect("SCAN.STAY_ID", "STAY", strLanguage)+" STAY_DESC, "
			+ getCFsDescriptionSubSelect("SCAN.STATUS_ID", "STATUS", strLanguage)+" STATUS_DESC, "

				+ "R.ROUTENUMBER R_ROUTENUMBER, R.DESCRIPTION R_DESCRIPTION, "
				+ "RC.CODE RC_CODE, "
				+ getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", strLanguage)+" RC_DESC, "
				+ "Q.CODE Q_CODE, "+
				      getCFsDescriptionSubSelect("Q.QUALITYGRADE_ID", "QUALITYGRADE", strLanguage)+" Q_DESC, "

			+ getCFsDescriptionSubSelect("SCAN.PREVSTAY_ID", "STAY", strLanguage)+" PREV_STAY_DESC, "

				+ "SCAN.DAYSLATE SCAN_DAYSLATE, SCAN.SECONDARYID SCAN_SECONDARYID,  "

				+ "STATUS.CODE STATUS_CODE, STAY.STAYNR STAY_STAYNR, PREVIOUSSTAY.STAYNR STAY_PREVSTAY "
				+ ", DL.DEPARTMENT_LINK_ID DL_DEPARTMENT_LINK_ID, DL.DEPARTMENTNUMBER DL_DEPARTMENTNUMBER, DL.DESCRIPTION DL_DESCRIPTION, "
				+ "SCAN.BATCHNUMBER SCAN_BATCHNUMBER, SCAN.SCANDATEOFFSET SCAN_SCANDATEOFFSET, SCAN.QUALITYTESTTYPE_ID SCAN_QUALITYTESTTYPE_ID,"
                                + "       TS.TREATMENTSCAN_ID TS_TREATMENTSCAN_ID,\n"
                                + "       WP.CODE WP_CODE,\n"
                                + "       (SELECT WPD.DESCRIPTION\n"
                                + "          FROM WASHINGPROCESS_DESC WPD\n"
                                + "         WHERE WPD.LANGUAGE_ID = "
                                + strLanguage
                                + "           AND WPD.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID) WP_DESC,\n"
                                + "       TT.CODE TT_CODE,\n"
                                + "       (SELECT TTD.DESCRIPTION\n"
                                + "          FROM TREATMENTTYPE_DESC TTD\n"
                                + "         WHERE TTD.LANGUAGE_ID = "
                                + strLanguage
                                + "           AND TTD.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID) TT_DESC,"
				/* PN_NUMBER */
                                + "       decode (  \n"
                                + "              greatest(nvl(scan.deliverynotenumber, 0),0), 0, (select pn.notenumber \n"
                                + "              from deliveryscan ds \n"
                                + "              join packingnote pn on ds.packingnote_id = pn.packingnote_id \n"
                                + "             where ds.uniqueitem_link_id = scan.uniqueitem_link_id \n"
                                + "               and ds.scantimestamp = \n"
                                + "                   (select max(dss.scantimestamp) \n"
                                + "                      from deliveryscan dss \n"
                                + "                     where dss.uniqueitem_link_id = scan.uniqueitem_link_id \n"
                                + "                       and dss.packingnote_id = ds.packingnote_id) \n"
                                + "               and trunc(ds.scantimestamp) = trunc(scan.scantimestamp) \n"
                                + "               and trunc(ds.scantimestamp, 'HH24') = \n"
                                + "                   trunc(scan.scantimestamp, 'HH24') \n"
                                + "               and trunc(ds.scantimestamp, 'MI') = \n"
                                + "                   trunc(scan.scantimestamp, 'MI') \n"
                                + "               and pn.notenumber > 0), scan.deliverynotenumber) PN_NUMBER, \n"
				/* DS_COUNT */
                                + " (select count(ds.uniqueitem_link_id)\n" 
                                + "          from deliveryscan ds\n" 
                                + "           where ds.uniqueitem_link_id = scan.uniqueitem_link_id\n"
                                + "           and trunc(ds.scantimestamp) = trunc(scan.scantimestamp)\n"
                                + "           and trunc(ds.scantimestamp, 'HH24') =\n" 
                                + "               trunc(scan.scantimestamp, 'HH24')\n"
                                + "           and trunc(ds.scantimestamp, 'MI') =\n" 
                                + "               trunc(scan.scantimestamp, 'MI')) DS_COUNT"
                                + ", -1 REJECT_SCAN_ID, null RS_REASON_ID, null RS_REASON_DESC, VIRTUALYN VIRTUAL_YN, null PPDESC, null MININPREV, null MININSCAN "

				+ " FROM SCAN  "
				+ "   left outer join CUSTOMER_LINK C on C.CUSTOMER_LINK_ID = SCAN.CUSTOMER_LINK_ID  "
				+ "   left outer join WEAREREMPLOYMENT_LINK W on W.WEAREREMPLOYMENT_LINK_ID = SCAN.WEAREREMPLOYMENT_LINK_ID  "
				+ "   left outer join DISTRIBUTIONPOINT_LINK D on D.DISTRIBUTIONPOINT_LINK_ID = SCAN.DISTRIBUTIONPOINT_LINK_ID  "  
				+ "   left outer join DEPARTMENT_LINK DL on DL.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
				+ "   left outer join ROUTE R on R.ROUTE_ID = SCAN.ROUTE_ID "
				+ "   left outer join REASONCODE RC on RC.REASONCODE_ID = SCAN.REASONCODE_ID "
				+ "   left outer join QUALITYGRADE Q on Q.QUALITYGRADE_ID = SCAN.QUALITYGRADE_ID  "
				+ "   left outer join STAY PREVIOUSSTAY on PREVIOUSSTAY.STAY_ID = SCAN.PREVSTAY_ID  "
				+ "   left outer join TREATMENTSCAN TS on TS.SCAN_ID = SCAN.SCAN_ID" 
                                + "\t left outer join WASHINGPROCESS WP on WP.WASHINGPROCESS_ID =\n"
                                + "                                       SCAN.WASHINGPROCESS_ID\n"
                                + "   left outer join TREATMENTTYPE TT on TT.TREATMENTTYPE_ID =\n"
                                + "                                      SCAN.TREATMENTTYPE_ID"
				+ ", TRANSACTIONTYPE T, PRODUCT_LINK P, SIZEDEFINITION_LINK S, STATUS, STAY  "
				+ "WHERE T.TRANSACTIONTYPE_ID = SCAN.TRANSACTIONTYPE_ID AND "
				+ "P.PRODUCT_LINK_ID = SCAN.PRODUCT_LINK_ID AND "
				+ "S.SIZEDEFINITION_LINK_ID = SCAN.SIZEDEFINITION_LINK_ID AND "
				+ "STATUS.STATUS_ID = SCAN.STATUS_ID AND "
				+ "STAY.STAY_ID = SCAN.STAY_ID  ";
			
			// Adds the rejected reads from REJECTEDSCAN as extra rows with a NULL SCAN_ID. Only
			// the columns that a rejected read has are filled. REJECT_SCAN_ID, the reason ID and
			// the reason description are filled only in this branch. The description comes from
			// the language table when a row exists there and otherwise, through NVL, from the
			// reason's factory description.
			if(hasUhfReader())
			{

				sqlStatement += "UNION ALL SELECT NULL SCAN_ID, RS.SCANTIMESTAMP SCAN_SCANTIMESTAMP, RS.IDCODE PRIMARYID, NULL SCAN_ISSUEDATE, "
					+ "NULL SCAN_CUSTOMEROWNED, NULL SCAN_YEAR, NULL SCAN_WEEK, NULL SCAN_DAYNO, RS.SCANSTATION SCAN_SCANSTATION, "
					+ "RS.BUSINESSUNIT_ID SCAN_BUSINESSUNIT_ID, RS.UNIQUEITEM_LINK_ID, "
					+ "RS.CUSTOMER_LINK_ID SCAN_CUSTOMER_LINK_ID, RS.WEAREREMPLOYMENT_LINK_ID SCAN_WEAREREMPLOYMENT_LINK_ID, "
					+ "RS.DISTRIBUTIONPOINT_LINK_ID SCAN_DISTRIBUTIONPOINT_LINK_ID, RS.PRODUCT_LINK_ID SCAN_PRODUCT_LINK_ID, "
					+ "RS.SIZEDEFINITION_LINK_ID SCAN_SIZEDEFINITION_LINK_ID,RS.STAY_ID SCAN_STAY_ID, RS.STATUS_ID SCAN_STATUS_ID, "
					+ "NULL SCAN_ROUTE_ID, NULL SCAN_REASONCODE_ID, NULL SCAN_QUALITYGRADE_ID, RS.SYSTEMUSER_ID,  RS.TIMESTAMP, "
					+ "NULL SCAN_PREVSTAY_ID, RS.TRANSACTIONTYPE_ID, NULL T_TRANSACTIONTYPE_ID, "
					+ "(SELECT TTFD.FACTORYDESCRIPTION FROM TRANSACTIONTYPE TTFD WHERE TTFD.TRANSACTIONTYPE_ID = RS.TRANSACTIONTYPE_ID) T_FACTORY_DESC, "
					+ "(SELECT DESCRIPTION FROM TRANSACTIONTYPE_DESC TTD WHERE TTD.TRANSACTIONTYPE_ID = RS.TRANSACTIONTYPE_ID AND TTD.LANGUAGE_ID = " + strLanguage + ") T_TRANSACTIONTYPE_DESC, "
					
					+ "C.CUSTOMERNUMBER C_CUSTOMERNUMBER, C.NAME C_NAME, "
        	                        + "NULL W_WEARERNUMBER, NULL W_WEARERNAME, "
	                        + "NULL D_DISTRIBUTIONPOINTNUMBER, NULL D_DESCRIPTION, "
					+ "P.CODE P_CODE, NULL P_DESC, "
	                        + "S.CODE S_CODE, NULL S_DESC, "
					
					
					+ getCFsDescriptionSubSelect("RS.STAY_ID", "STAY", strLanguage)+" STAY_DESC, "
					+ getCFsDescriptionSubSelect("RS.STATUS_ID", "STATUS", strLanguage)+" STATUS_DESC, "
					+ "NULL R_ROUTENUMBER, NULL R_DESCRIPTION, "
                    			+ "NULL RC_CODE, NULL RC_DESC, "
					+"NULL Q_CODE, NULL Q_DESC, "			
					+ "NULL PREV_STAY_DESC, "
					+ "NULL SCAN_DAYSLATE, NULL SCAN_SECONDARYID,  "
					
					+ "STS.CODE STATUS_CODE, STY.STAYNR STAY_STAYNR, NULL STAY_PREVSTAY "
					+ ", NULL DL_DEPARTMENT_LINK_ID, NULL DL_DEPARTMENTNUMBER, NULL DL_DESCRIPTION, "
					+ "NULL SCAN_BATCHNUMBER, NULL SCAN_SCANDATEOFFSET, NULL SCAN_QUALITYTESTTYPE_ID,"
                                        + "       NULL TS_TREATMENTSCAN_ID,\n"
                                        + "       NULL WP_CODE,\n"
                                        + "       NULL WP_DESC,\n"
                                        + "       NULL TT_CODE,\n"
                                        + "       NULL TT_DESC"
                                        + "       ,NULL PN_NUMBER,"
                                        + " NULL DS_COUNT, RS.REJECTEDSCAN_ID REJECT_SCAN_ID, RS.MULTIREADEXCEPTIONREASON_ID RS_REASON_ID, "
                                        + "       NVL((SELECT ED.DESCRIPTION\n"
                                        + "             FROM MULTIREADEXCEPTIONREASON_DESC ED\n"
                                        + "            WHERE ED.MULTIREADEXCEPTIONREASON_ID =\n"
                                        + "                  RS.MULTIREADEXCEPTIONREASON_ID\n"
                                        + "              AND ED.LANGUAGE_ID = " + strLanguage + "),\n"
                                        + "           MRE.FACTORYDESCRIPTION) RS_REASON_DESC, null VIRTUAL_YN, null PPDESC , null MININPREV , null MININSCAN "
                                        
					
					+ " FROM REJECTEDSCAN RS "
                                        + " LEFT OUTER JOIN MULTIREADEXCEPTIONREASON MRE\n"
                                        + "    ON RS.MULTIREADEXCEPTIONREASON_ID = MRE.MULTIREADEXCEPTIONREASON_ID"
					+ " LEFT OUTER JOIN PRODUCT P\n"
                                        + "    ON RS.PRODUCT_LINK_ID = P.PRODUCT_ID"
	                        + " LEFT OUTER JOIN SIZEDEFINITION S\n"
        	                + "    ON RS.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID"
	                        + " LEFT OUTER JOIN STAY STY\n"
        	                + "    ON RS.STAY_ID = STY.STAY_ID"
	                        + " LEFT OUTER JOIN STATUS STS\n"
        	                + "    ON RS.STATUS_ID = STS.STATUS_ID"
        	                + " LEFT OUTER JOIN CUSTOMER C\n"
        	                + "    ON RS.CUSTOMER_LINK_ID = C.CUSTOMER_ID"
	                        + " LEFT OUTER JOIN WEAREREMPLOYMENT WE\n"
        	                + "    ON RS.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID"
                	        + " LEFT OUTER JOIN DISTRIBUTIONPOINT DP\n"
                        	+ "    ON RS.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ";
        			
			}
			
			// Adds production-process scans from PRODUCTIONPROCESSSCAN when UHFBUFFER is present.
			// Each such row carries the transaction type with ID 19, fixed in the SQL text. Only
			// this branch fills the buffer description as PPDESC and the two minute counters as
			// MININPREV and MININSCAN.
			if(hasUhfBuffer())
			{
				sqlStatement += " UNION ALL \n" +
				 "        SELECT NULL SCAN_ID, \n" + 
					"               PPS.SCANTIMESTAMP SCAN_SCANTIMESTAMP, \n" + 
					"               NULL PRIMARYID, \n" + 
					"               NULL SCAN_ISSUEDATE, \n" + 
					"               NULL SCAN_CUSTOMEROWNED, \n" + 
					"               NULL SCAN_YEAR, \n" + 
					"               NULL SCAN_WEEK, \n" + 
					"               NULL SCAN_DAYNO, \n" + 
					"               PPS.SCANSTATION SCAN_SCANSTATION, \n" + 
					"               NULL SCAN_BUSINESSUNIT_ID, \n" + 
					"               PPS.UNIQUEITEM_LINK_ID SCAN_UNIQUEITEM_LINK_ID, \n" + 
					"               NULL SCAN_CUSTOMER_LINK_ID, \n" + 
					"               NULL SCAN_WEAREREMPLOYMENT_LINK_ID, \n" + 
					"               NULL SCAN_DISTRIBUTIONPOINT_LINK_ID, \n" + 
					"               NULL SCAN_PRODUCT_LINK_ID, \n" + 
					"               NULL SCAN_SIZEDEFINITION_LINK_ID, \n" + 
					"               NULL SCAN_STAY_ID, \n" + 
					"               NULL SCAN_STATUS_ID, \n" + 
					"               NULL SCAN_ROUTE_ID, \n" + 
					"               NULL SCAN_REASONCODE_ID, \n" + 
					"               NULL SCAN_QUALITYGRADE_ID, \n" + 
					"               PPS.SYSTEMUSER_ID, \n" + 
					"               PPS.TIMESTAMP, \n" + 
					"               NULL SCAN_PREVSTAY_ID, \n" + 
					"               NULL, \n" + 
					"               T.TRANSACTIONTYPE_ID SCAN_TRANSACTIONTYPE_ID, \n" + 
					"               T.FACTORYDESCRIPTION T_FACTORY_DESC, \n" + 
					"               " + getCFsDescriptionSubSelect("19", "TRANSACTIONTYPE", strLanguage)+" T_TRANSACTIONTYPE_DESC, \n" + 
					  
					"               NULL C_CUSTOMERNUMBER, \n" + 
					"               NULL C_NAME, \n" + 
					"               NULL W_WEARERNUMBER, \n" + 
					"               NULL W_WEARERNAME, \n" + 
					"               NULL D_DISTRIBUTIONPOINTNUMBER, \n" + 
					"               NULL D_DESCRIPTION, \n" +
					"\t\t\t\t\t\t\t\tP.CODE P_CODE,\t\n" +
					"               "+getCFsDescriptionSubSelect("PPS.PRODUCT_LINK_ID", "PRODUCT_LINK", strLanguage) +" P_DESC, \n" +
					"\t\t\t\t\t\t\t\tS.CODE S_CODE,\t\n" +
					"               "+getCFsDescriptionSubSelect("PPS.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", strLanguage) +" S_DESC, \n" + 
					 
					"               NULL STAY_DESC, \n" + 
					"               NULL STATUS_DESC, \n" + 
                	                "               NULL R_ROUTENUMBER, \n" + 
                        	        "               NULL R_DESCRIPTION, \n" + 
                                	"               NULL RC_CODE, \n" + 
	                                "               NULL RC_DESC, \n" + 
        	                        "               NULL Q_CODE, \n" + 
                	                "               NULL Q_DESC, \n" + 
                        	        "               NULL PREV_STAY_DESC, \n" + 
	                                "               NULL SCAN_DAYSLATE, \n" + 
        	                        "               NULL SCAN_SECONDARYID, \n" + 
					"               NULL STATUS_CODE, \n" + 
					"               NULL STAY_STAYNR, \n" + 
					"               NULL STAY_PREVSTAY, \n" + 
					"               NULL DL_DEPARTMENT_LINK_ID, \n" + 
					"               NULL DL_DEPARTMENTNUMBER, \n" + 
					"               NULL DL_DESCRIPTION, \n" + 
					"               PPS.BATCHNUMBER SCAN_BATCHNUMBER, \n" + 
					"               NULL SCAN_SCANDATEOFFSET, \n" + 
					"               NULL SCAN_QUALITYTESTTYPE_ID, \n" + 
					"               NULL TS_TREATMENTSCAN_ID, \n" + 
					"               NULL WP_CODE, \n" + 
					"               NULL WP_DESC, \n" + 
					"               NULL TT_CODE, \n" + 
					"               NULL TT_DESC, \n" + 
					"               NULL PN_NUMBER, \n" + 
					"               NULL DS_COUNT, \n" + 
					"               NULL REJECT_SCAN_ID, \n" + 
					"               NULL RS_REASON_ID, \n" + 
					"               NULL RS_REASON_DESC, \n" + 
					"               NULL VIRTUAL_YN, \n" + 
					"               PPB.DESCRIPTION PPDESC, \n" + 
					"               PPS.MINUTESINPREVIOUSBUFFER MININPREV, \n" + 
					"               PPS.MINUTESSINCEINSCAN MININSCAN \n" + 
					"          FROM PRODUCTIONPROCESSSCAN PPS \n" + 
					"          LEFT OUTER JOIN PRODUCTIONPROCESSBUFFER PPB \n" + 
					"            ON PPS.TOPRODPROCESSBUFFER_ID = PPB.PRODUCTIONPROCESSBUFFER_ID \n" + 
					"          LEFT OUTER JOIN PRODUCT P \n" + 
					"            ON PPS.PRODUCT_LINK_ID = P.PRODUCT_ID \n" + 
					"          LEFT OUTER JOIN SIZEDEFINITION S \n" + 
					"            ON PPS.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID, TRANSACTIONTYPE T " + 					 
					"\t\t\t\t\t\t\tWHERE T.TRANSACTIONTYPE_ID = " + "19";
			}
			
			// Closes the wrapper. WHERE 1=1 gives the filter below a clause to join with AND.
			// Without the wrapper, the base branch already ends inside a WHERE, so the same " AND
			// " prefix works for both shapes.
			if(hasUhfReader() || hasUhfBuffer())
				sqlStatement += ") WHERE 1=1 \n";
			
			// A null result means no filter: nothing is appended and no variables are bound, so
			// the two null checks below must stay paired.
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null){
				sqlStatement += " AND " + sqlWhere;
			}
			
			// The language ID is concatenated into the text as a number instead of being bound.
			stmt = con.prepareStatement(sqlStatement);
			
			
			if (sqlWhere != null){
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			// getFetchSize is the driver's row-fetch hint and is used here only as the starting
			// capacity. A hint of 0 still gives a list that grows as rows are added.
			al = new ArrayList<Scan>(rs.getFetchSize());
			while (rs.next()) {
				// Union rows from REJECTEDSCAN and PRODUCTIONPROCESSSCAN have a NULL SCAN_ID,
				// which getLong turns into 0, so those Scan objects carry ID 0. Integer columns
				// read with getInt below also give 0 for NULL.
				Scan scan = new Scan(rs.getLong(1));
				scan.setScanTimestamp(rs.getTimestamp(2));
				scan.setPrimaryID(rs.getString(3));
				scan.setIssueDate(rs.getDate(4));
				// Only the exact string Y counts as customer-owned; NULL, N and any other value
				// give false.
				scan.setCustomerOwned("Y".equals(rs.getString(5)));
				scan.setYear(rs.getInt(6));
				scan.setWeek(rs.getInt(7));
				scan.setDayNo(rs.getInt(8));
				scan.setScanStation(rs.getString(9));

				// Position 48 is SCAN_DAYSLATE and 49 is SCAN_SECONDARYID. These reads jump ahead
				// because the two columns sit late in the select list.
				scan.setDaysLate(rs.getInt(48));
				scan.setSecondaryID(rs.getString(49));			
	
				// wasNull refers to the column read last, so each getLong on a link ID must come
				// directly before its wasNull check; reading another column in between would test
				// the wrong one.
				long uniqueItemLinkID = rs.getLong(11);
				if (rs.wasNull()) {
					scan.setUniqueItemLink(null);
				}else {
					scan.setUniqueItemLink(new UniqueItemLink(uniqueItemLinkID));
				}
				
				// The customer number and name at positions 29 and 30 are read only when the link
				// ID is present. A scan without a customer link gets null, not an empty
				// CustomerLink.
				CustomerLink customerLink = null;
				long linkID = rs.getLong(12);
				if (!rs.wasNull()){	
					customerLink = new CustomerLink(linkID);
					customerLink.setCustomerNumber(rs.getLong(29));
					customerLink.setName(rs.getString(30));
				}
				scan.setCustomerLink(customerLink);
				
				long wearerEmploymentLinkID = rs.getLong(13);
				if (rs.wasNull()){
					scan.setWearerEmploymentLink(null);
				}else{
					WearerEmploymentLink wearerEmploymentLink = new WearerEmploymentLink(wearerEmploymentLinkID);
					wearerEmploymentLink.setWearerNumber(rs.getLong(31));
					wearerEmploymentLink.setWearerName(rs.getString(32));
					scan.setWearerEmploymentLink(wearerEmploymentLink);
				}
				
				DistributionPointLink distributionPointLink = null;
				linkID = rs.getLong(14);
				if (!rs.wasNull()){
					distributionPointLink = new DistributionPointLink(linkID);
					distributionPointLink.setDistributionPointNumber(rs.getLong(33));
					distributionPointLink.setDescription(rs.getString(34));
				}
				scan.setDistributionPointLink(distributionPointLink);
				
				//retrieve department link related data
				DepartmentLink departmentLink = null;
				// Department data comes through the distribution point's DEPARTMENT_LINK_ID, not
				// from SCAN itself, so a scan without a distribution point also has no department
				// link.
				linkID = rs.getLong(53);
				if(!rs.wasNull()){
					departmentLink = new DepartmentLink(linkID);
					departmentLink.setDepartmentNumber(rs.getLong(54));
					departmentLink.setDescription(rs.getString(55));
				}
				scan.setDepartmentLink(departmentLink);
				
				// Product and size links are built without a NULL check because the base branch
				// joins them as inner joins. In a union row without a product, the ID reads as 0
				// and the code and description are null.
				ProductLink productLink = new ProductLink(rs.getLong(15));
				productLink.setCode(rs.getString(35));
				productLink.addDescription( 
						new DescriptionObject(
								' ', 
								getSession().getCurrentLanguage(), 
								rs.getString(36)));

				scan.setProductLink(productLink);

				SizeDefinitionLink sizeDefinitionLink = new SizeDefinitionLink(rs.getLong(16));
				sizeDefinitionLink.setCode(rs.getString(37));
				sizeDefinitionLink.addDescription(
						new DescriptionObject(
								' ', 
								getSession().getCurrentLanguage(), 
								rs.getString(38)));

				scan.setSizeDefinitionLink(sizeDefinitionLink);
				
				// Status and stay objects are created for every row, even when their IDs are NULL,
				// in which case they carry ID 0. Their descriptions at 40 and 39 come from the
				// language sub-selects, and the status code and stay number come from the joined
				// STATUS and STAY tables.
				Status status = new Status(rs.getLong(18));
				status.setCode(rs.getString(50));//STATUS_CODE
				status.addDescription(
						new DescriptionObject(
								' ', 
						 		getSession().getCurrentLanguage(),
								rs.getString(40)));
				scan.setStatus(status);
				
				Stay stay = new Stay(rs.getLong(17));
				stay.setStayNr(rs.getInt(51));//STAY_STAYNR
				stay.addDescription(
						new DescriptionObject(' ', 
						getSession().getCurrentLanguage(), 
						rs.getString(39)));
 				scan.setStay(stay);				
				
				// rs.getLong(19) is evaluated as the constructor argument, so the wasNull right
				// after it still refers to column 19. A NULL route, reason code or quality grade
				// leaves the scan's field null, and the object built for it is dropped.
				Route route = new Route(rs.getLong(19));
				if (rs.wasNull()) {
					scan.setRoute(null);
				}else{
					route.setRouteNumber(rs.getInt(41));
					route.setDescription(rs.getString(42));
					scan.setRoute(route);
				}
	
				ReasonCode reasonCode = new ReasonCode(rs.getLong(20));
				if (rs.wasNull()){
					scan.setReasonCode(null);
				}else{
					reasonCode.setCode(rs.getString(43));
					reasonCode.addDescription(
							new DescriptionObject(
									' ', 
									getSession().getCurrentLanguage(), 
									rs.getString(44)));
					scan.setReasonCode(reasonCode);
				}
			
				QualityGrade qualityGrade = new QualityGrade(rs.getLong(21));
				if (rs.wasNull()){
					scan.setQualityGrade(null);
				}else{
					qualityGrade.setCode(rs.getString(45));
					qualityGrade.addDescription(
									new DescriptionObject(
											' ', 
											getSession().getCurrentLanguage(), 
											rs.getString(46)));
					scan.setQualityGrade(qualityGrade);
				}	
				
				// Position 23 is the row's last-change time written by createStatement, which is
				// separate from the scan time at 2; position 22 is the user who wrote the row.
				scan.setTimestamp(rs.getTimestamp(23));
				scan.setSystemUserID(rs.getLong(22));
				
				// The previous stay follows the same pattern as route, taking its number from
				// STAY_PREVSTAY at 52 and its description from 47.
				Stay prevStay = new Stay(rs.getLong(24));
				if (rs.wasNull()) {
					scan.setPrevStay(null);
				}else {
					prevStay.setStayNr(rs.getInt(52));//STAY_PREVSTAY
					prevStay.addDescription(
							new DescriptionObject(
									' ', 
									getSession().getCurrentLanguage(), 
									rs.getString(47)));
					scan.setPrevStay(prevStay);	
				}
				
				// The transaction type ID is taken from position 25, and its factory and localised
				// descriptions from 27 and 28; position 26 is not read.
				TransactionType transactionType = new TransactionType(rs.getLong(25));
				transactionType.setFactoryDescription(rs.getString(27));
				transactionType.addDescription(
						new DescriptionObject(
								' ', 
								getSession().getCurrentLanguage(), 
								rs.getString(28)));
				scan.setTransactionType(transactionType);
				// Flags are loaded by a separate query inside the result loop, so a listing of N
				// scans runs N extra queries, including for union rows with ID 0.
				scan.setAllFlags(loadAllFlags(trans, scan.getID()));
				
				scan.setBatchnumber(rs.getString(56));
				scan.setScanDateOffset(rs.getInt(57));
				// A quality test type is attached by ID only; the select carries no code or
				// description for it.
				QualityTestType qtt = new QualityTestType(rs.getLong(58));
				if(rs.wasNull()){
					scan.setQualityTestType(null);	
				}else{
					scan.setQualityTestType(qtt);	
				}
				
				// Only the nullness of TS_TREATMENTSCAN_ID matters here. The value is discarded,
				// and wasNull tells whether a TREATMENTSCAN row was joined to the scan.
				rs.getLong(59);
				scan.setHasTreatmentScan(!rs.wasNull());
				// WashingProcess and TreatmentType objects are created for every row, even when
				// the scan has none. They receive only the texts at positions 60 to 63; their IDs
				// are not set.
				scan.setWashingProcess(new WashingProcess());
				scan.getWashingProcess().setCode(rs.getString(60));
				scan.getWashingProcess().setSortCode(rs.getString(61));
				scan.setTreatmentType(new TreatmentType());
				scan.getTreatmentType().setCode(rs.getString(62));
				scan.getTreatmentType().setSortcode(rs.getString(63));
				// PN_NUMBER (64) is the scan's own DELIVERYNOTENUMBER when that value is above 0.
				// For 0, negative or NULL, the SQL looks for a packing note number above 0 on the
				// latest DELIVERYSCAN of the same item per packing note, made in the same minute
				// as the scan; it yields NULL when none is found. DS_COUNT (65) counts that item's
				// delivery scans in that minute. Example: a NULL note number with no packing note
				// found gives 0 if there are 2 delivery scans, or -1 if there are none.
				long deliveryNoteNumber = rs.getLong(64);
				if (rs.wasNull()) {
				  if (rs.getInt(65) > 0) {
				    scan.setLastDeliveryNoteNumber(0L);
				  } else {
				    scan.setLastDeliveryNoteNumber(-1L);
				  }
				}else{
				  scan.setLastDeliveryNoteNumber( deliveryNoteNumber); 
				}
				// REJECT_SCAN_ID is -1 in base-branch rows and the REJECTEDSCAN ID in
				// rejected-read rows. It is NULL, read as 0, in production-process rows.
				long rejectedScanID = rs.getLong(66);
				scan.setRejectedScanID(rejectedScanID);
				// A multi-read exception reason is attached only when RS_REASON_ID is present,
				// which happens only in rejected-read rows. Its description at 68 goes into the
				// reason's factory description.
				long multiReadExceptionID = rs.getLong(67);
				if(!rs.wasNull()){
					scan.setMultiReadExceptionReason(new MultiReadExceptionReason(multiReadExceptionID));
					scan.getMultiReadExceptionReason().setFactoryDescription(rs.getString(68));
				}
				
				// Only the base branch selects a value for VIRTUAL_YN, so union rows read NULL and
				// come out as not virtual.
				scan.setVirtual("Y".equals(rs.getString(69)));
				
				if(scan.getTransactionType() != null){
					// The ID of the transaction type with code 1 is looked up through AppServer
					// for every row. When the scan has that type, its pickup date is the scan date
					// plus SCANDATEOFFSET days. Example: a scan on day D with offset 2 gets D plus
					// 2 days; a NULL offset reads as 0, giving the scan date itself.
					long transactionTypeID = AppServer.getInstance().getTransactionTypeID("1", 
															getSession().getLocale());
					if(scan.getTransactionType().getID() == transactionTypeID){
						scan.setPickupDate(
								ABSUtil.getDatePlusDays(
												ABSUtil.fromTimestampToDate(scan.getScanTimestamp()),
												scan.getScanDateOffset()));
					}
				}
				
				// Positions 70 to 72 are filled only in production-process rows. Elsewhere they
				// are NULL and read as a null text and 0 minutes.
				scan.setProductionProcessBufferDescription(rs.getString(70));
				scan.setMinutesInPreviousBuffer(rs.getInt(71));
				scan.setMinutesSinceInscan(rs.getInt(72));
				
				al.add(scan);
			}
		
		} catch (Exception e) {
			
			// Any failure, including one while mapping a row, goes to
			// ExceptionHandlerServer.handle. If that call returns, the method returns whatever was
			// built so far, which is null when the failure came before the query ran.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}	
	
	/**
	 * Fills an existing Scan from the LOAD statement prepared by the caller. It binds the scan ID,
	 * reads the single row by position, and replaces each link with a bare object that holds only
	 * its ID, without codes or descriptions. A missing row raises an SQLException carrying
	 * NO_DATA_FOUND. Only the result set is closed here; the statement stays open for the caller.
	 */
	public void loadInfo(
			Connection conn, 
			PreparedStatement stmt, 
			Scan po)
	throws Exception {
		ResultSet rs = null;
		try {
			Scan scan = po;

			
			stmt.setLong(1, scan.getID());
			rs = stmt.executeQuery();
			// scan_id selects at most one row, so a single next() call decides between "found" and
			// NO_DATA_FOUND.
			if(!rs.next()){
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			
			long businessUnitID = rs.getLong(2);
			if (rs.wasNull()) {
				scan.setBusinessUnit(null);
			} else {
				scan.setBusinessUnit(new BusinessUnit(businessUnitID));
			}
			
			scan.setScanTimestamp(rs.getTimestamp(3));
			scan.setPrimaryID(rs.getString(4));
			
			long uniqueItemLinkID = rs.getLong(5);
			if (rs.wasNull()) {
				scan.setUniqueItemLink(null);
			} else {
				scan.setUniqueItemLink(new UniqueItemLink(uniqueItemLinkID));
			}
			
			long customerLinkID = rs.getLong(6);
			if (rs.wasNull()) {
				scan.setCustomerLink(null);
			} else {
				scan.setCustomerLink(new CustomerLink(customerLinkID));
			}
			
			long wearerEmploymentLinkID = rs.getLong(7);
			if (rs.wasNull()) {
				scan.setWearerEmploymentLink(null);
			} else {
				scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentLinkID));
			}
			
			long distributionPointLinkID = rs.getLong(8);
			if (rs.wasNull()) {
				scan.setDistributionPointLink(null);
			} else {
				scan.setDistributionPointLink(new DistributionPointLink(distributionPointLinkID));
			}
			
			// Product, size and transaction type are created without a NULL check, so a NULL
			// column gives a link with ID 0, whereas the other links are set to null.
			scan.setProductLink(new ProductLink(rs.getLong(9)));
			scan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(10)));
			
			long stayID = rs.getLong(11);
			if (rs.wasNull()) {
				scan.setStay(null);
			}else {
				scan.setStay(new Stay(stayID));
			}
			
			long statusID = rs.getLong(12);
			if (rs.wasNull()) {
				scan.setStatus(null);
			}else {
				scan.setStatus(new Status(statusID));			
			}
			
			
			scan.setScanStation(rs.getString(13));
			scan.setIssueDate(rs.getDate(14));
			
			long routeID = rs.getLong(15);
			if (rs.wasNull()) {
				scan.setRoute(null);
			}else {
				scan.setRoute(new Route(routeID));
			}
			
			long reasonCodeID = rs.getLong(16);
			if (rs.wasNull()){
				scan.setReasonCode(null);
			}else{
				scan.setReasonCode(new ReasonCode(reasonCodeID));
			}
			
			scan.setCustomerOwned("Y".equals(rs.getString(17)));
			scan.setYear(rs.getInt(18));
			scan.setWeek(rs.getInt(19));
			scan.setDayNo(rs.getInt(20));
			
			long qualityGradeID = rs.getLong(21);
			if (rs.wasNull()){
				scan.setQualityGrade(null);
			}else{
				scan.setQualityGrade(new QualityGrade(qualityGradeID));
			}
			
			long prevStayID = rs.getLong(22);
			if (rs.wasNull()) {
				scan.setPrevStay(null);
			}else {
				scan.setPrevStay(new Stay(prevStayID));	
			}
			
			scan.setTransactionType(new TransactionType(rs.getLong(23)));
			scan.setSecondaryID(rs.getString(24));
			scan.setDaysLate(rs.getInt(25));
			scan.setSystemUserID(rs.getLong(26));
			scan.setTimestamp(rs.getTimestamp(27));
			
			scan.setBatchnumber(rs.getString(28));
			scan.setScanDateOffset(rs.getInt(29));
			long qualityTestTypeID = rs.getLong(30);//QualityTestTypeID
			if(rs.wasNull()){
				scan.setQualityTestType(null);	
			}else{
				scan.setQualityTestType(new QualityTestType(qualityTestTypeID));	
			}
			// Unlike the other links, washing process and treatment type are left as they already
			// were on the object when their columns are NULL; they are not set to null.
			long idWash = rs.getLong(31);
			if(!rs.wasNull()) scan.setWashingProcess(new WashingProcess(idWash));
			long idTreatment = rs.getLong(32);
			if(!rs.wasNull()) scan.setTreatmentType(new TreatmentType(idTreatment));
			// A NULL DELIVERYNOTENUMBER reads as 0 here; the packing-note lookup and the -1 rule
			// of getCollection do not apply.
			scan.setLastDeliveryNoteNumber( rs.getLong(33) ); 
			
		
			
		} finally {
			DbUtils.close(rs);
		}
	}
	
	public long createOrStore(
			Connection conn, 
			PreparedStatement stmt, 
			PersistentObject po, 
			long sysUserID, 
			boolean createOperation)
	throws Exception {
		// Binds parameter 1 with the new or existing ID (except on a non-Oracle create, where
		// createStatement starts at 1) and the rest through createStatement, then executes.
		// It returns the new key on create and 0 on store. stmt is
		// closed in the finally block, so the caller must not reuse it.
		long id = 0;
		Scan scan = (Scan) po;
		ResultSet rs = null;
		try {
			if (createOperation){
				// On Oracle the key is taken from getTableNextID before the insert and written
				// into po at once. On other servers it is not bound; the value returned is the
				// @@IDENTITY read below, and po keeps the pre-fetched ID, not the identity value.
				id = getTableNextID(conn, "SCAN");
				if (isOracleServer()) stmt.setLong(1, id);
				po.setID(id);
			}else{
				stmt.setLong(1, scan.getID());
			}
			
			// The start index decides where the 32 field values land. Example: on a non-Oracle
			// create, the business unit goes to parameter 1 and the delivery note number to 32;
			// with start 2, they go to 2 and 33.
			createStatement(stmt, sysUserID, createOperation, scan, (createOperation && !isOracleServer()) ? 1 : 2);
				
			int rows = stmt.executeUpdate();
			// An update that matches no row with that scan_id raises the same NO_DATA_FOUND
			// SQLException as loadInfo; a create is not checked this way.
			if (!createOperation && rows == 0){
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			
			// The insert statement is closed and stmt is replaced by the identity query, so the
			// finally block closes the replacement. @@IDENTITY gives the last identity value
			// generated on this connection; if no row comes back, id keeps the value from
			// getTableNextID.
			if (createOperation && !isOracleServer()) {
				 stmt.close();	
				 stmt=conn.prepareStatement("SELECT @@IDENTITY ");
				 rs = stmt.executeQuery();
				 if(rs.next()){
					id = rs.getLong(1);					  
				 }
			}
		
			
		} finally {
			if (stmt!=null) stmt.close();
			if (rs != null)rs.close();
		}
		return id; 	
	}
	
	/** creates the statement for the prepared statement  */
	private void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, Scan scan, int index) throws SQLException {
		
		// Binds the 32 scan columns in the order of CREATE and STORE, starting at index and
		// advancing it once per value, so every branch must bind exactly one value. Optional links
		// bind a typed NULL. The product, size and transaction type links are dereferenced
		// directly and must be set before the call, or a NullPointerException stops the bind.
		if (scan.getBusinessUnit() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getBusinessUnit().getID());
		}
		
		stmt.setTimestamp(index++, scan.getScanTimestamp());
		stmt.setString(index++, scan.getPrimaryID());
		
		if (scan.getUniqueItemLink() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getUniqueItemLink().getID());
		}
		
		if (scan.getCustomerLink() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getCustomerLink().getID());
		}
		
		if (scan.getWearerEmploymentLink() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getWearerEmploymentLink().getID());
		}
		
		if (scan.getDistributionPointLink() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getDistributionPointLink().getID());
		}
		
		stmt.setLong(index++, scan.getProductLink().getID());
		stmt.setLong(index++, scan.getSizeDefinitionLink().getID());
		
		if (scan.getStay() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getStay().getID());
		}
		
		if (scan.getStatus() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getStatus().getID());	
		}
		
		// The scan station falls back to the session workstation's code, and binds NULL when the
		// session has no workstation either.
		if (scan.getScanStation() != null){
			stmt.setString(index++, scan.getScanStation());
		}else if (getSession().getWorkstation() != null) {
			stmt.setString(index++, getSession().getWorkstation().getCode());
		}else {
			stmt.setString(index++, null);
		}
		
		stmt.setDate(index++, scan.getIssueDate());
		
		// A route, reason code, quality grade, quality test type, washing process or treatment
		// type with an ID of 0 or below is written as NULL, so a placeholder object stores no
		// reference. Example: a route with ID 0 binds NULL, and one with ID 7 binds 7.
		if (scan.getRoute() == null || scan.getRoute().getID() <= 0){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getRoute().getID());
		}
		
		if (scan.getReasonCode() == null || scan.getReasonCode().getID() <= 0){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getReasonCode().getID());
		}
		
		// The boolean is stored as the single character Y or N, which is what the readers compare
		// against.
		stmt.setString(index++, scan.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(index++, scan.getYear());
		stmt.setInt(index++, scan.getWeek());
		stmt.setInt(index++, scan.getDayNo());
		
		if(scan.getQualityGrade() == null || scan.getQualityGrade().getID() <= 0){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getQualityGrade().getID());
		}
		
		if (scan.getPrevStay() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{			
			stmt.setLong(index++, scan.getPrevStay().getID());	
		}
		
		stmt.setLong(index++, scan.getTransactionType().getID());
		stmt.setString(index++, scan.getSecondaryID());
		stmt.setInt(index++, scan.getDaysLate());
		// The row's user and change time come from the sysUserID argument and the clock at bind
		// time, not from the scan object. Each row is therefore stamped when it is bound.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, scan.getBathcnumber());
		stmt.setInt(index++, scan.getScanDateOffset());
		
		if(scan.getQualityTestType() == null || scan.getQualityTestType().getID() <= 0 ){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, scan.getQualityTestType().getID());
		}	
		
		if(scan.getWashingProcess() == null || scan.getWashingProcess().getID() <= 0 )
		    stmt.setNull(index++, Types.NUMERIC);
		else
		    stmt.setLong(index++, scan.getWashingProcess().getID());

		if(scan.getTreatmentType() == null || scan.getTreatmentType().getID() <= 0 )
      stmt.setNull(index++, Types.NUMERIC);
		else
		    stmt.setLong(index++, scan.getTreatmentType().getID());
    // The delivery note number is bound as it stands, including 0 or negative values, without
    // turning it into NULL.
    stmt.setLong(index++, scan.getLastDeliveryNoteNumber() );
    
		if (!createOperation) {
			stmt.setLong(index++, scan.getID());
		}		
	}
	
	/**
	 * calls createOrStore to create the PO *
	 */
	public long create(Connection conn, PreparedStatement stmt, Scan po, long sysUserID)
	throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}
		
	/**
	 * calls createOrStore to store the PO *
	 */
	public void store(Connection conn, PreparedStatement stmt, Scan po, long sysUserID)
	throws Exception {
		// createOrStore returns 0 on store, and that value is dropped.
		createOrStore(conn, stmt, po, sysUserID, false);
	}	

	/**
	 * Store all flags on the scan: delete existing ones, and then insert the new flags.
	 */
	private void storeAllFlags(Transaction trans, long scanID, ArrayList allFlags)
		throws ServerArchipelException {
		final String CREATE_SCANFLAG = "insert into SCANFLAG(SCAN_ID, FLAG_ID, FLAGRESPONSE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		final String REMOVE_SCANFLAGS = "delete from SCANFLAG where SCAN_ID = ?";
		
		//same timestamp for all flags:
		Timestamp sysDate = new Timestamp(System.currentTimeMillis()); 

		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try {
			stmtCreate = con.prepareStatement(CREATE_SCANFLAG);
			stmtRemove = con.prepareStatement(REMOVE_SCANFLAGS);

			//remove existing scan flags:
			stmtRemove.setLong(1, scanID);
			// The delete runs even when allFlags is null or empty, so passing no flags clears
			// every flag of the scan.
			stmtRemove.executeUpdate();
			
			//insert back the all flags if any:
			if(allFlags != null && allFlags.size() >= 1){
				Iterator it = allFlags.iterator();
				while (it.hasNext()) {
					ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
					if(sf != null){
						stmtCreate.setLong(1, scanID);
						stmtCreate.setLong(2, sf.getID());
						stmtCreate.setString(3, sf.getFlagResponse());
						stmtCreate.setLong(4, sysUserID);
						stmtCreate.setTimestamp(5, sysDate);
						stmtCreate.executeUpdate();
					}
				}
			}

		} catch (Exception sqle) {
			// A failure in the delete or in any insert ends the loop and is passed to
			// ExceptionHandlerServer.handle; inserts already executed are not undone here.
			ExceptionHandlerServer.handle(sqle);
		}finally {
			try {
				if (stmtCreate != null)
					stmtCreate.close();
				if (stmtRemove != null)
					stmtRemove.close();
			} catch (Exception e) {}
		} 
	}
	
	/**
	 * Loads the flags of a Scan.
	 */
	public ArrayList loadAllFlags(Transaction trans, long scanID)
			throws ServerArchipelException {
				
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			stmtLoadAll = con.prepareStatement(LOAD_FLAGS);
			stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(2, scanID);
			rs = stmtLoadAll.executeQuery();

			// Each row becomes a ScanFlag with the flag ID from position 2, the code from 3, the
			// description in the session language from 4, and the response, user and time stored
			// with the flag. A scan without flags gives an empty list, and a handled failure gives
			// null.
			ArrayList flags = new ArrayList();
			while (rs.next()) {
				ScanFlag scanFlag = new ScanFlag(rs.getLong(2));
				scanFlag.setCode(rs.getString(3));
				scanFlag.addDescription(
					new DescriptionObject(
						' ', getSession().getCurrentLanguage(), rs.getString(4)));
				scanFlag.setFlagResponse(rs.getString(5));
				scanFlag.setSystemUserID(rs.getLong(6));
				scanFlag.setTimestamp(rs.getTimestamp(7));

				flags.add(scanFlag);
			}
			return flags;
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			try {
				if (stmtLoadAll != null)
					stmtLoadAll.close();
				DbUtils.close(rs);
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}
	
	public String getDBColumnByPropertyName(String property)
	{
		try
		{
			// Maps a sort or filter property name to the column expression used in getCollection's
			// WHERE clause. With UHFREADER or UHFBUFFER active the outer alias is returned,
			// otherwise the qualified column. Unknown names, and any exception raised while
			// checking, end in IllegalArgumentException.
			if(property.equals("uniqueItemLink"))
				return hasUhfWrapper() ? "SCAN_UNIQUEITEM_LINK_ID" : "SCAN.UNIQUEITEM_LINK_ID";
			if(property.equals("dayNo"))
				return hasUhfWrapper() ? "SCAN_DAYNO" : "SCAN.DAYNO";
			if(property.equals("scanTimestamp"))
				return hasUhfWrapper() ? "SCAN_SCANTIMESTAMP" : "SCAN.SCANTIMESTAMP";
			if(property.equals("scanStation"))
				return hasUhfWrapper() ? "SCAN_SCANSTATION" : "SCAN.SCANSTATION";
			if(property.equals("issueDate"))
				return hasUhfWrapper() ? "SCAN_ISSUEDATE" : "SCAN.ISSUEDATE";
			if(property.equals("customerOwned"))
				return hasUhfWrapper() ? "SCAN_CUSTOMEROWNED" : "SCAN.CUSTOMEROWNED";
			if(property.equals("year"))
				return hasUhfWrapper() ? "SCAN_YEAR" : "SCAN.YEAR";
			if(property.equals("week"))
				return hasUhfWrapper() ? "SCAN_WEEK" : "SCAN.WEEK";
			if(property.equals("wearerEmploymentLink"))
				return hasUhfWrapper() ? "SCAN_WEAREREMPLOYMENT_LINK_ID" : "SCAN.WEAREREMPLOYMENT_LINK_ID";
			// scanTimestamp_TRUNC wraps SCAN_SCANTIMESTAMP in the GETDATEONLY function, prefixed
			// with the dbo. schema on non-Oracle servers.
			if(property.equals("scanTimestamp_TRUNC"))
				return (isOracleServer() ? "" : "dbo.") + "GETDATEONLY(SCAN_SCANTIMESTAMP)";
			if(property.equals("daysLate"))
				return hasUhfWrapper() ? "SCAN_DAYSLATE" : "SCAN.DAYSLATE";
			if(property.equals("secondaryID"))
				return hasUhfWrapper() ? "SCAN_SECONDARYID" : "SCAN.SECONDARYID";			
			if(property.equals("customerNumber"))
				return hasUhfWrapper() ? "C_CUSTOMERNUMBER" : "C.CUSTOMERNUMBER";
			if(property.equals("customerName")) 
				return hasUhfWrapper() ? "C_NAME" : "C.NAME";
			if(property.equals("wearerNumber"))
				return hasUhfWrapper() ? "W_WEARERNUMBER" : "W.WEARERNUMBER";
			if(property.equals("wearerName"))
				return hasUhfWrapper() ? "W_WEARERNAME" : "W.WEARERNAME";
			// transactionTypeCode maps to the transaction type ID column, so a filter on this
			// property compares IDs.
			if(property.equals("transactionTypeCode"))
				return hasUhfWrapper() ? "scan_transactiontype_id" : "scan.transactiontype_id";
			if(property.equals("productCode"))
				return hasUhfWrapper() ?  "P_CODE" : "P.CODE";
			if(property.equals("qualityGradeCode"))
				return hasUhfWrapper() ? "Q_CODE" : "Q.CODE";
			if(property.equals("reasonCode"))
				return hasUhfWrapper() ? "RC_CODE" : "RC.CODE";
			if(property.equals("sizeDefinitionCode"))
				return hasUhfWrapper() ? "S_CODE" : "S.CODE";
			if(property.equals("routeNumber"))
				return hasUhfWrapper() ? "R_ROUTENUMBER" : "R.ROUTENUMBER";
			if(property.equals("statusCode"))
				return hasUhfWrapper() ? "STATUS_CODE" : "STATUS.CODE";
			if(property.equals("stayNr"))
				return hasUhfWrapper() ? "STAY_STAYNR" : "STAY.STAYNR";
			if(property.equals("prevStayNr"))
				return hasUhfWrapper() ? "STAY_PREVSTAY" : "STAY.PREVSTAY";
			if(property.equals("routeNumber"))
				return hasUhfWrapper() ? "R_ROUTENUMBER" : "R.ROUTENUMBER";
			if(property.equals("distributionPointNumber"))
				return hasUhfWrapper() ? "D_DISTRIBUTIONPOINTNUMBER" : "D.DISTRIBUTIONPOINTNUMBER";
			if(property.equals("distributionPointDescription"))
				return hasUhfWrapper() ? "D_DESCRIPTION" : "D.DESCRIPTION";
			if(property.equals("departmentNumber"))
				return hasUhfWrapper() ? "DL_DEPARTMENTNUMBER" : "DL.DEPARTMENTNUMBER";
			if(property.equals("departmentName"))
				return hasUhfWrapper() ? "DL_DESCRIPTION" : "DL.DESCRIPTION";
			if(property.equals("batchnumber"))
				return hasUhfWrapper() ? "SCAN_BATCHNUMBER" : "SCAN.BATCHNUMBER";
			if(property.equals("scandateoffset"))
				return hasUhfWrapper() ? "SCAN_SCANDATEOFFSET" : "SCAN.SCANDATEOFFSET";
			if(property.equals("qualitytesttype"))
				return hasUhfWrapper() ? "SCAN_QUALITYTESTTYPE_ID" : "SCAN.QUALITYTESTTYPE_ID";
		}
		catch(Exception e)
		{	
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());			
		}

		throw new IllegalArgumentException("Wrong column property " + property);
	}
	
	/**
	 * Provides aliasing for properties that are found in more than one linked object.
	 */
	public String getDBColumnByProperty(String property)
	{
		try{
			// The two description properties map to the STATUS_DESC or STAY_DESC alias when the
			// query is wrapped. Otherwise they map to a full description sub-select over the SCAN
			// column in the session language. Every other name, and any case where the module
			// check fails and is logged, falls through to getDBColumnByPropertyName, including its
			// IllegalArgumentException for unknown names.
			if (property.equals("statusDescription"))
				return hasUhfWrapper() ?  "STATUS_DESC" :
						getCFsDescriptionSubSelect("SCAN.STATUS_ID", "STATUS", 
								String.valueOf(getSession().getCurrentLanguage().getID()));
			if (property.equals("stayDescription"))
				return hasUhfWrapper() ? "STAY_DESC" :
						getCFsDescriptionSubSelect("SCAN.STAY_ID", "STAY", 
								String.valueOf(getSession().getCurrentLanguage().getID()));
                        if (property.equals(""))
                          return hasUhfReader() ? "REJECT_SCAN_REASON_DESC"
                            : "       nvl((select ed.description\n" + 
                                        "             from multireadexceptionreason_desc ed\n" + 
                                        "            where ed.multireadexceptionreason_id =\n" + 
                                        "                  rs.multireadexceptionreason_id\n" + 
                                        "              and ed.language_id = 1),\n" + 
                                        "           mre.factorydescription)\n";

		}
		catch(Exception e){	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());	}	

		return getDBColumnByPropertyName(property);
	}
	
	/**
	 * Counts today's scans of the current business unit at the session's workstation that are in
	 * the stay chosen from type, optionally for one customer link. Types 2, 11, 15 and 16 share
	 * one stay. A type not listed leaves stayID at 0, which is still bound. Returns 0 when no row
	 * comes back or when a failure is handled.
	 */
	public long getDayTotal(
			Transaction trans, 
			int type, 
			long customerID)
	throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			long stayID = 0;
			switch (type) {
				case 1:
					stayID = AppServer.getInstance().getStayID(1, 30, getSession().getLocale());
					break;

				case 2:
				case 11:
				case 15:
				case 16:
					stayID = AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
					break;

				case 3:
					stayID = AppServer.getInstance().getStayID(1, 32, getSession().getLocale());
					break;

				case 4:
					stayID = AppServer.getInstance().getStayID(1, 31, getSession().getLocale());
					break;
				case 6:
					stayID = AppServer.getInstance().getStayID(1, 33, getSession().getLocale());
					break;
				case 14:
					stayID = AppServer.getInstance().getStayID(1, 34, getSession().getLocale());
					break;
				case 18:
					stayID = AppServer.getInstance().getStayID(1, 37, getSession().getLocale());
					break;
				default:
					break;
			}
			
			// The optimizer hint names a different index depending on whether a customer filter is
			// added; the hint does not change the result. The day comparison strips the time part
			// on both server kinds: trunc on Oracle, and elsewhere a conversion to float, FLOOR
			// and back, which drops the fraction that holds the time of day.
			String sqlStatement = 
			"select " + 
			(customerID > 0 
				? "/*+ index(scan XSPEEDSCAN) */"
				: "/*+ index(scan XIE3SCAN) */"
			) + " count(1) " +
			"from scan where businessunit_id = ? and " +
			(isOracleServer()
				? "trunc(scantimestamp) = ? "
				: " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,scantimestamp))) = ? "
			) +    
			" and scan.scanstation = ? and stay_id = ? " +
			(customerID > 0 
				? " and customer_link_id = ? " 
				: ""
			);
			stmt = con.prepareStatement(sqlStatement);
										
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(2, new Date(System.currentTimeMillis()));	
			// The session's workstation code is bound, so only scans recorded with that station
			// are counted.
			stmt.setString(3, getSession().getWorkstationCode());
			stmt.setLong(4, stayID);
			// Parameter 5 exists only when customerID is above 0, matching the conditional
			// fragment in the SQL text.
			if(customerID > 0)
				stmt.setLong(5, customerID);
			
			rs = stmt.executeQuery();

			if(!rs.next())
				return 0;
			else 
				return rs.getLong(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Runs the configured scan clean-up for one plant. It reads the clean-up configuration rows
	 * for a range of transaction types, calls a stored procedure for each row, commits after every
	 * call that deleted rows, and writes each step to a ScheduledProcessLogFile. Because it
	 * commits inside the loop, the work for earlier configuration rows stays committed even if a
	 * later row fails.
	 */
	public void cleanUpScans(Transaction trans, PlantProcess plantprocess, boolean garmentScan) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CallableStatement stmtCleanUp = null;
		long plantID = plantprocess.getPlant().getID();
		
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		// Without a job, the log destination stays 1 and the job ID stays -1. With a job, the
		// destination is 2 when the job also writes to a file and 0 otherwise.
		int systemSettingLogDestination = 1;
		ScheduledProcessLogFile logOk = null;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
		}
		try {
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(
								plantprocess.getLastRun()), null, 3, absLogProcessJobID, systemSettingLogDestination);			
			logOk.addMessageLine("");
			
			// garmentScan selects the half-open range [0, 510) and the garment procedure;
			// otherwise the range is [510, 600) with the container procedure. The range is applied
			// with >= and < below, so type 510 belongs only to the second range.
			int minTransctionTypeID = garmentScan ? 0 : 510;
			int maxTransctionTypeID = garmentScan ? 510 : 600;
			String cleanUpProcedure = garmentScan ? 
					"{call CLEANUPGARMENTSCANS(?, ?, ?, ?, ?)}"
					: "{call CLEANUPCONTAINERSCANS(?, ?, ?, ?, ?)}";		
			
			// Server type 1 is refused before any statement is prepared. The exception goes to the
			// handler in the catch below, and the log is still ended in the finally block.
			if (ServerMgr.getInstance().getServerType() == 1) {
				throw new ServerArchipelException("Not implemented yet.");
			} 
			
			logOk.addMessageLine(
					ABSUtil.rightPad(getResourceBundle().getString("msgCleanUpScans_1"), 40, ' ')
					+ ": "
					+ plantprocess.getPlant().getCode());
			logOk.addMessageLine("");
			
			stmtCleanUp = conn.prepareCall(cleanUpProcedure); 
			stmt = conn.prepareStatement(
						"select c.transactiontype_id, c.cleanscansuptoweek, c.minnoscansremaining, "
						+ getCFsDescriptionSubSelect("c.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))+" "
						+ "\tfrom cleanupscanconfiguration c "
						+"\twhere c.transactiontype_id >= ? and c.transactiontype_id < ? and "
						+"\t\t\t\tc.plant_id = ? "
						+ " order by c.transactiontype_id ");
			stmt.setInt(1, minTransctionTypeID);
			stmt.setInt(2, maxTransctionTypeID);
			stmt.setLong(3, plantID);

			rs = stmt.executeQuery();
			
			int totalDeletedScans = 0;
			int countDeletedScans = 0;
			while (rs.next()) {
				long transactionTypeID = rs.getLong(1);
				int upToWeek = rs.getInt(2);
				int minScans = rs.getInt(3);
				// The cutoff is today minus upToWeek weeks. Example: upToWeek 4 gives today minus
				// 28 days, and upToWeek 0 gives today.
				Date upToDate = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), (-1) * upToWeek * 7);
				String transactionTypeDesc = rs.getString(4);
								
				logOk.addMessageLine(
					ABSUtil.rightPad(getResourceBundle().getString("msgCleanUpScans_2"), 40, ' ')
					+ ": "
					+ transactionTypeID
					+ " "
					+ transactionTypeDesc);
				logOk.addMessageLine(
					ABSUtil.rightPad(getResourceBundle().getString("msgCleanUpScans_3"), 40, ' ')
					+ ": "
					+ upToWeek);
				logOk.addMessageLine(
					ABSUtil.rightPad(getResourceBundle().getString("msgCleanUpScans_4"), 40, ' ')
					+ ": "
					+ minScans);			
				
				// The procedure takes the plant, the transaction type, the cutoff date and the
				// minimum number of scans to leave, and returns the number of rows it deleted in
				// out parameter 5.
				stmtCleanUp.setLong(1, plantID);
				stmtCleanUp.setLong(2, transactionTypeID);
				stmtCleanUp.setDate(3, upToDate);
				stmtCleanUp.setInt(4, minScans);
				stmtCleanUp.registerOutParameter(5, Types.INTEGER);
				stmtCleanUp.execute();
				
				countDeletedScans = stmtCleanUp.getInt(5);
				totalDeletedScans += countDeletedScans;
				
				// A count of 5000 or more is taken as a sign that more rows may remain, so the
				// work is committed and the call repeated until a smaller count comes back.
				// Example: returns of 5000, 5000 and 1200 give three commits, three log lines and
				// a total of 11200.
				int CLEANUP_COMMIT_TRESHOLD = 5000;
				while (countDeletedScans >= CLEANUP_COMMIT_TRESHOLD) {
					trans.commit();
					logOk.addMessageLine(
						ABSUtil.rightPad(" ", 80, ' ')
						+ countDeletedScans
						+ " "
						+ getResourceBundle().getString("msgCleanUpScans_5") + ".");
					logOk.addMessageLine("");				
					stmtCleanUp.setLong(1, plantID);
					stmtCleanUp.setLong(2, transactionTypeID);
					stmtCleanUp.setDate(3, upToDate);
					stmtCleanUp.setInt(4, minScans);
					stmtCleanUp.registerOutParameter(5, Types.INTEGER);
					stmtCleanUp.execute();
				
					countDeletedScans = stmtCleanUp.getInt(5);
					totalDeletedScans += countDeletedScans;
				}
								
				// Commits the last partial result; a count of 0 neither commits nor logs.
				if (countDeletedScans > 0) { 
					trans.commit();
					logOk.addMessageLine(
						ABSUtil.rightPad(" ", 80, ' ')
						+ countDeletedScans
						+ " "
						+ getResourceBundle().getString("msgCleanUpScans_5") + ".");
					logOk.addMessageLine("");				
				}
			}
			
			logOk.addMessageLine(
				ABSUtil.rightPad(" ", 80, ' ')
				+ ABSUtil.rightPad("-", 30, '-'));
			logOk.addMessageLine(
				ABSUtil.rightPad(" ", 80, ' ')
				+ totalDeletedScans
				+ " "
				+ getResourceBundle().getString("msgCleanUpScans_5")
				+ " "
				+ getResourceBundle().getString("msgCleanUpScans_6") + ".");
			logOk.addMessageLine("");					
			
			stmt.close();
			// Counts the scans left in all business units of the plant for the summary line. A
			// COUNT without GROUP BY returns exactly one row, so the single next() call reaches
			// it.
			stmt = conn.prepareStatement("select count(s.scan_id) from scan s, businessunit b where s.businessunit_id = b.businessunit_id and b.plant_id = ?");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			rs.next();
		
			long totalRemainingScans = rs.getLong(1);
				
			logOk.addMessageLine(
				getResourceBundle().getString("msgCleanUpScans_7")
				+ ": "
				+ totalRemainingScans);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The nested finally blocks make logOk.end run even when closing the statements fails.
			try{
				DbUtils.close(rs, stmt);
				if(stmtCleanUp != null)
					stmtCleanUp.close();
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}finally{
				try{
					if(logOk != null)
						logOk.end();
				}catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	
	}
	/**
	 * Deletes, for one item, today's most recent scan in the stay returned by getStayID(1, 20,
	 * locale). The sub-select finds the latest scan time of today in that stay, and every scan of
	 * the item with exactly that time matches, while earlier scans of today remain. Today's date
	 * is bound twice, once for the outer condition and once for the inner one.
	 */
	public void deleteScanFromOutscanSortBatch(Transaction trans, long uniqueitemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		long stayID = AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
		try {			
			String sqlStatement = 
					"delete from scan where uniqueitem_link_id = ? and stay_id = ? and " +
					(isOracleServer()? "" : "dbo.") + "GETDATEONLY(scantimestamp) = ? " + 
					" and scantimestamp = " +
					"(select max(b.scantimestamp) from scan b where " +
					"b.uniqueitem_link_id = ? and stay_id = ? and " +
					(isOracleServer()? "" : "dbo.") + "GETDATEONLY(b.scantimestamp) = ? )";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueitemID);
			stmt.setLong(2, stayID);
			stmt.setDate(3, new Date(System.currentTimeMillis()));
			stmt.setLong(4, uniqueitemID);
			stmt.setLong(5, stayID);
			stmt.setDate(6, new Date(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Counts today's scans with the given business unit, workstation, batch number and the stay
	 * from getStayID(1, 20, locale). Returns 0 when no row comes back or when a failure is
	 * handled.
	 */
	public long getNoOfScansPerCleanroomBatch(Transaction trans, long businessUnitID, String workstationCode	, String cleanroomBatchNumber)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ret = 0;
		try {
			long stayID = AppServer.getInstance().getStayID(1, 20, 
											getSession().getLocale());
			String sqlStatement = " Select count(*) from scan s \n"
				+ "  where s.BusinessUnit_ID = ?"
				+ " AND s.ScanStation = ?"
				+ " AND    s.Stay_ID = ? and s.BatchNumber = ?"
				+ " AND  " +
					(isOracleServer()? "" : "dbo.") + "GETDATEONLY(s.ScanTimeStamp) = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, businessUnitID);
			stmt.setString(idx++, workstationCode);
			stmt.setLong(idx++, stayID);
			stmt.setString(idx++, cleanroomBatchNumber);
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			
			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getLong(1);
			}else {
				ret = 0;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
		
	}
	
	/**
	 * Uses these defaults: no circulation filter, both free and non-free garments, and only flags
	 * whose start date is today or earlier.
	 */
	public long getNoOfUniqueItemNonPoolForReplacementFlag(Transaction trans, long wiID) 
			throws ServerArchipelException {
		return getNoOfUniqueItemNonPoolForReplacementFlag(trans, wiID, false, null, true);
	}
	
	/**
	 * Counts the non-pool unique items of one wearer inventory that carry automatic flag 4 for the
	 * session's plant, using -1 as the plant when the session has no business unit or plant. When
	 * no flag is found, 0 is returned without a query. The binds below follow the order of the
	 * optional SQL parts: inventory, flag, today's date when selectionOnDate is set, then the stay
	 * number range when inCirculation is set.
	 */
	public long getNoOfUniqueItemNonPoolForReplacementFlag(Transaction trans, long wiID,
			boolean inCirculation, Boolean free, boolean selectionOnDate) 
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ret = 0;
		try {
			Flag flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4, 
					getSession() != null && getSession().getCurrentBusinessUnit() != null && 
					getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
			if(flagReplacement == null)
				return ret;
			
			// free is written into the text as 'Y' or 'N' instead of being bound; null leaves the
			// condition out, so both kinds are counted.
			String sqlStatement = " select count(1) from uniqueitemnonpool uinp, " 
									+ " uniqueitemflag uif " + (inCirculation ? ", uniqueitem ui " : "")
									+ " where uinp.wearerinventory_id = ? "
									+ (inCirculation ? " and ui.uniqueitem_id = uinp.uniqueitem_id " : "")
									+ " and uif.uniqueitem_id = uinp.uniqueitem_id and uif.flag_id = ? "
									+ (selectionOnDate ? "and uif.startdate <= ? " : " ")
									+ (free != null ? " and uinp.freeextragarment = '" + (free ? "Y" :  "N") + "' " : "")
									+ (inCirculation ? " and ui.stay_id in ( select s.stay_id from stay s where s.staynr between ? and ?) " : "");

			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, wiID);
			stmt.setLong(idx++, flagReplacement.getID());
			if(selectionOnDate)
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			// inCirculation limits the count to items whose current stay has a stay number from 20
			// to 26, with both ends included because BETWEEN includes them.
			if(inCirculation){
				stmt.setInt(idx++, 20);
				stmt.setInt(idx++, 26);
			}
 			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getLong(1);
			}else {
				ret = 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
	
	/**
	 * Counts the non-unique items of the wearer inventory that carry automatic flag 4 for the
	 * session's plant with a flag start date of today or earlier; returns 0 when that flag is not
	 * found.
	 */
	public long getNoOfNonUniqueItemForReplacementFlag(Transaction trans, long wiID) 
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ret = 0;
		try {
			Flag flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4, 
					getSession() != null && getSession().getCurrentBusinessUnit() != null && 
		                    getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
			if(flagReplacement == null)
				return ret;
				
			String sqlStatement = " select count(1) from nonuniqueitem nonui, flag  " +
								  " where nonui.wearerinventory_id = ? " +
								  " and nonui.flag_id = flag.flag_id  and flag.flag_id = ? " +								  
								  " and nonui.flagstartdate <= ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, wiID);
			stmt.setLong(idx++, flagReplacement.getID());
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
				
			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getLong(1);
			}else {
				ret = 0;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
	
	/**
	 * Adds two separate counts. Each returns 0 on a handled failure, so the sum may cover only one
	 * of them.
	 */
	public long getNoOfUniqueItemNonPool_ChargedForLoss(Transaction trans, long wiID) 
			throws ServerArchipelException {
		return getNoOfUINonPoolChargedForLoss(trans, wiID) + 
	           getNoOfRaggedItemChargedForLoss(trans, wiID);
	}
	
	/**
	 * Counts the non-pool unique items of the inventory whose fixed info has a loss-charge invoice
	 * line ID above 0.
	 */
	private long getNoOfUINonPoolChargedForLoss(Transaction trans, long wiID) 
			throws ServerArchipelException {
				
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				long ret = 0;
				try {
								
					String sqlStatement = " select count(*) from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi " + 
					                      " where uinp.wearerinventory_id = ? " + 
					                      " and  uinp.uniqueitem_id = uifi.uniqueitem_id and " +
					                      "  uifi.losschargeinvoiceline_id > 0 ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, wiID);
						
					rs = stmt.executeQuery();
					if (rs.next()){
						ret = rs.getLong(1);
					}else {
						ret = 0;
					}
					
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return ret;
	}
	
	/**
	 * Counts the ragged items with a loss-charge invoice line ID above 0 whose wearer-employment
	 * link leads to the wearer employment of this inventory.
	 */
	private long getNoOfRaggedItemChargedForLoss(Transaction trans, long wiID) 
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ret = 0;
		try {			
			String sqlStatement = " select count(*) from   raggeditem ri, weareremployment_link wel, " +
					"wearerinventory wi \n" +
					"   where ri.losschargeinvoiceline_id > 0 and " +
					"ri.weareremployment_link_id = wel.weareremployment_link_id and \n" +
					"   wel.weareremployment_id = wi.weareremployment_id and \n" +
					"   wi.wearerinventory_id = ?"; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wiID);
				
			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getLong(1);
			}else {
				ret = 0;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;		
	}

	/**
	 * Fills display data of one scan for treatment-scan use: primary ID, station, batch, times,
	 * customer, wearer, product and size with descriptions, and route. The language ID is bound
	 * twice because both description sub-selects take it, followed by the scan ID. Product and
	 * size are inner joins, so a scan lacking either one is not found and the object is left
	 * unchanged.
	 */
	public void loadInfoForTreatmentScan(Transaction trans, Scan scan)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			String sqlStatement = "select s.primaryid, s.scanstation, s.batchnumber, s.scantimestamp, s.systemuser_id \n" +
						       "       , s.customer_link_id, cl.customernumber, cl.name \n" +
						       "       , s.weareremployment_link_id, wel.wearernumber, wel.wearername \n" +
						       "       , s.product_link_id, pl.code \n" +
						       "       , (select pld.description from product_link_desc pld where pld.product_link_id = pl.product_link_id and pld.language_id = ?) \n" +
						       "       , s.sizedefinition_link_id, sl.code \n" +
						       "       , (select sld.description from sizedefinition_link_desc sld where sld.sizedefinition_link_id = sl.sizedefinition_link_id and sld.language_id = ?) \n" +
						       "       , s.route_id, r.routenumber, r.description \n" +
						       "from scan s \n" +
						       "          left outer join customer_link cl on s.customer_link_id = cl.customer_link_id \n" +
						       "          left outer join weareremployment_link wel on s.weareremployment_link_id = wel.weareremployment_link_id \n" +
						       "          left outer join route r on s.route_id = r.route_id \n" +
						       "     , product_link pl, sizedefinition_link sl \n" +
						       "where s.scan_id = ? \n" +
						       "  and pl.product_link_id = s.product_link_id \n" +
						       "  and sl.sizedefinition_link_id = s.sizedefinition_link_id ";
			stmt = con.prepareStatement(sqlStatement);
							
			int idx = 1;
			Language lang = getSession().getCurrentLanguage();
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());			
			stmt.setLong(idx++, scan.getID());
			
			rs = stmt.executeQuery();
			if (rs.next()){
				// idx walks the columns in select order. When a link ID is NULL, the columns
				// belonging to it are skipped with idx++ so that the following reads stay aligned.
				// Example: with no customer link, idx moves from 7 to 9, where the wearer link ID
				// is read.
				idx = 1;
				scan.setPrimaryID(rs.getString(idx++));
				scan.setScanStation(rs.getString(idx++));
				scan.setBatchnumber(rs.getString(idx++));
				scan.setScanTimestamp(rs.getTimestamp(idx++));
				scan.setSystemUserID(rs.getLong(idx++));
				
				long linkID = rs.getLong(idx++);
				if(!rs.wasNull()){
					scan.setCustomerLink(new CustomerLink(linkID));
					scan.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
					scan.getCustomerLink().setName(rs.getString(idx++));
				}else{
					scan.setCustomerLink(null);
					idx++;
					idx++;					
				}
				linkID = rs.getLong(idx++);
				if(!rs.wasNull()){
					scan.setWearerEmploymentLink(new WearerEmploymentLink(linkID));		
					scan.getWearerEmploymentLink().setWearerNumber(rs.getLong(idx++));
					scan.getWearerEmploymentLink().setWearerName(rs.getString(idx++));
				}else{
					scan.setWearerEmploymentLink(null);
					idx++;
					idx++;
				}
				scan.setProductLink(new ProductLink(rs.getLong(idx++)));
				scan.getProductLink().setCode(rs.getString(idx++));
				scan.getProductLink().addDescription( 
						new DescriptionObject( 'X', getSession().getCurrentLanguage(),
								rs.getString(idx++)));
				scan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
				scan.getSizeDefinitionLink().setCode(rs.getString(idx++));
				scan.getSizeDefinitionLink().addDescription( 
						new DescriptionObject( 'X', getSession().getCurrentLanguage(),
								rs.getString(idx++)));
				
				// Only the route number is read; the route description column is left unread.
				linkID = rs.getLong(idx++);
				if(!rs.wasNull()){
					scan.setRoute(new Route(linkID));
					scan.getRoute().setRouteNumber(rs.getInt(idx++));
				}else{
					scan.setRoute(null);
					idx++;					
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	/**
	 * Returns the scan time of the item's newest scan by taking the first row of a descending
	 * sort. Returns null when the item has no scans or when a failure is handled.
	 */
	public Timestamp getlastScanForUniqueItem(Transaction trans, long uniqueItemId)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select s.scantimestamp\n" +
								  "from scan s\n" +
								  "where s.uniqueitem_link_id = ? \n" +
								  "order by s.scantimestamp desc ";
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);							
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			
			return rs.getTimestamp(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Same count as the replacement-flag variant, but for the automatic flag number passed in, and
	 * always limited to flags started today or earlier. Returns 0 when no such flag exists for the
	 * plant.
	 */
	public int getNoOfUniqueItemNonPoolForFlag(Transaction trans, long wiID, int automaticFlag, Boolean free) 
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int ret = 0;
		try {
			Flag flag = AppServer.getInstance().getAutoFlag(trans, automaticFlag, 
					getSession() != null && getSession().getCurrentBusinessUnit() != null && 
					getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
			if(flag == null)
				return 0;
			
			String sqlStatement = " select count(*) from uniqueitemnonpool uinp, " 
									+ " uniqueitemflag uif "
									+ " where uinp.wearerinventory_id = ? "
									+ " and uif.uniqueitem_id = uinp.uniqueitem_id and uif.flag_id = ? and uif.startdate <= ? " 
									+ (free != null ? " and uinp.freeextragarment = '" + (free ? "Y" :  "N") + "' " : "");
			
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, wiID);
			stmt.setLong(idx++, flag.getID());
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
				
			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getInt(1);
			}else {
				ret = 0;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
	
	/**
	 * Returns the treatment scan recorded for a scan, or null when there is none; only the first
	 * matching row is used. The treatment type receives its code and, through setSortcode, the
	 * description in the session language; its ID is not set.
	 */
	public TreatmentScan getTreatmentScanInfo(Transaction trans, long scanID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TreatmentScan ts = null;
				
		long languageID = getSession().getCurrentLanguage().getID();
		String strLanguage = String.valueOf(languageID);
		
		try {
			String sqlStatement = "select ts.treatmentscan_id, tt.code,\n" +
								  "       (select ttd.description\n" +
								  "          from treatmenttype_desc ttd\n" +
								  "         where ttd.language_id = " + strLanguage +
								  "           and ttd.treatmenttype_id = tt.treatmenttype_id),\n" +
								  "           ts.treatmentdate,\n" +
								  "           ts.notes\n" +
								  "  from treatmentscan ts, treatmenttype tt\n" +
								  " where ts.treatmenttype_id = tt.treatmenttype_id\n" +
								  "   and ts.scan_id = ?\n";		
			stmt = con.prepareStatement(sqlStatement);									
			stmt.setLong(1, scanID);
			
			rs = stmt.executeQuery();
			if(rs.next()){
				ts = new TreatmentScan(rs.getLong(1));
				ts.setTreatmentType(new TreatmentType());
				ts.getTreatmentType().setCode(rs.getString(2));
				ts.getTreatmentType().setSortcode(rs.getString(3));
				ts.setTreatmentDate(rs.getDate(4));
				ts.setNotes(rs.getString(5));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ts;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ts;
	}
	
	public ArrayList getTreatmentScanCharacteristics(Transaction trans, long treatmentScanID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		TreatmentScanCharacteristic tsc = null;
				
		long languageID = getSession().getCurrentLanguage().getID();
		String strLanguage = String.valueOf(languageID);
		
		try {
			String sqlStatement = "select (select cd.description\n" +
								  "          from characteristic_desc cd\n" +
								  "         where cd.language_id = " + strLanguage +
								  "           and cd.characteristic_id = tsc.characteristic_id),\n" +
								  "           tsc.numbervalue,\n" +
								  "           tsc.stringvalue,\n" +
								  "           tsc.datevalue\n" +
								  "  from treatmentscancharacteristic tsc, characteristic c\n" +
								  " where tsc.characteristic_id = c.characteristic_id\n" +
								  " and tsc.treatmentscan_id = ?\n" +
								  " order by tsc.numbervalue";
			
			stmt = con.prepareStatement(sqlStatement);									
			stmt.setLong(1, treatmentScanID);
			
			rs = stmt.executeQuery();
			// Each Characteristic receives the localised description as its code. The number value
			// keeps SQL NULL as a null Double through the wasNull check instead of 0.0. Rows come
			// ordered by number value, and an empty list is returned when there are none or after
			// a handled failure.
			while(rs.next()){
				tsc = new TreatmentScanCharacteristic(); 
				tsc.setCharacteristic(new Characteristic());
				tsc.getCharacteristic().setCode(rs.getString(1));
				{ double v = rs.getDouble(2); tsc.setNumberValue(rs.wasNull() ? null : Double.valueOf(v)); }
				tsc.setStringValue(rs.getString(3));
				tsc.setDateValue(rs.getDate(4));
				al.add(tsc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Deletes the scan of the item with transaction type 2 that has the lowest scan_id, limited to
	 * the session's business unit when one is set. The NOT EXISTS keeps every row that has an
	 * earlier scan of the same kind. Example: such scans with IDs 100 and 105 lose only 100. The
	 * binding repeats the item and the business unit for the outer and the inner query, and skips
	 * the business unit both times when none is set.
	 */
	public void deleteCancelledScanFromOSB(Transaction trans, long uniqueitemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {			
			long buID = -1;
			if(getSession().getCurrentBusinessUnit() != null)
				buID = getSession().getCurrentBusinessUnit().getID();
			String sqlStatement = "delete from scan os "
				+ " where os.uniqueitem_link_id = ? "
				+ (buID < 0 ? "" : " and os.businessunit_id = ? ")
				+ " and os.transactiontype_id = "
					+ "2"
				+ " and not exists (select 1\r\n"
				+ "          from scan s2 \n"
				+ "         where s2.uniqueitem_link_id =? \n"
				+ (buID < 0 ? "" : " and s2.businessunit_id = ? ")
				+ "                  and s2.transactiontype_id = "
				+ "2"
				+ "           and s2.scan_id < os.scan_id)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, uniqueitemID);
			if(buID >= 0)
			stmt.setLong(idx++, buID);
			stmt.setLong(idx++, uniqueitemID);
			if(buID >= 0)
			stmt.setLong(idx++, buID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the newest rowCount scans of an item, each as a two-element list with the scan date
	 * at index 0 and the transaction type's factory description at index 1. ROWNUM is applied
	 * after the inner ORDER BY, so the rows kept are the latest, newest first.
	 */
	public ArrayList getScanHistory(Transaction trans, long uniqueItemID, int rowCount)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		
		ArrayList ret = new ArrayList();
		ArrayList row = null;
		
		try {			
			 String sqlStatement = 
				 "select * "
				+"  from (select /*+ index XIF16SCAN */ "
				+"         s.scantimestamp, "
				+"         (select tt.factorydescription from transactiontype tt where tt.transactiontype_id = s.transactiontype_id) factorydesc "
				+"          from scan s"
				+"          where s.uniqueitem_link_id = ?"
				+"          order by s.scantimestamp desc)"
				+"  where rownum <= ?";
			stmt = con.prepareStatement(sqlStatement);									
			stmt.setLong(1, uniqueItemID);
			stmt.setInt(2, rowCount);
			
			rs = stmt.executeQuery();
			while(rs.next()){
				row = new ArrayList();
				row.add(0, rs.getDate(1));
				row.add(1, rs.getString(2));
				ret.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

/**
 * Counts the non-pool items of the inventory that carry automatic flag 4 or 20 for the session's
 * plant. Returns 0 without a query only when both flags are missing.
 */
public long getNoOfUniqueItemNonPoolForBothReplacementFlag(Transaction trans, long wiID, boolean selectionOnDate, Boolean free) 
			throws ServerArchipelException {		
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ret = 0;
		try {
			Flag flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4, 
					getSession() != null && getSession().getCurrentBusinessUnit() != null && 
					getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
			Flag flagBeforeReplacement = AppServer.getInstance().getAutoFlag(trans, 20, 
					getSession() != null && getSession().getCurrentBusinessUnit() != null && 
					getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
			if(flagReplacement == null && flagBeforeReplacement == null)
				return ret;
			
			String sqlStatement = " select count(*) from uniqueitemnonpool uinp, " 
									+ " uniqueitemflag uif "
									+ " where uinp.wearerinventory_id = ? "
									+ " and uif.uniqueitem_id = uinp.uniqueitem_id and (uif.flag_id = ? or uif.flag_id = ?)"
									+ (selectionOnDate ? " and uif.startdate <= ? " : "") 
									+ (free != null ? " and uinp.freeextragarment = '" + (free ? "Y" :  "N") + "' " : "");
			
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, wiID);
			// A missing flag binds -1 in its place, so that side of the OR compares flag_id with
			// -1.
			stmt.setLong(idx++, flagReplacement == null ? -1 : flagReplacement.getID());
			stmt.setLong(idx++, flagBeforeReplacement == null ? -1 : flagBeforeReplacement.getID());
			if(selectionOnDate)
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));			
			
			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getLong(1);
			}else {
				ret = 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Counts the non-pool items of the inventory whose unique item is customer-owned ('Y'). When
	 * free is given, it narrows the count to free or non-free extra garments through an inlined
	 * 'Y' or 'N'.
	 */
	public int getNoOfUniqueItemsCustomerOwned(Transaction trans, long wiID, Boolean free) 
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int ret = 0;
		try {
			String sqlStatement = " select count(*) from uniqueitemnonpool uinp, uniqueitem ui " +
									" where uinp.uniqueitem_id = ui.uniqueitem_id " + 
									" and uinp.wearerinventory_id = ? " +
									" and ui.customerowned = 'Y' " + 
									(free != null ? " and uinp.freeextragarment = '" + (free ? "Y" :  "N") + "' " : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, wiID);
			
			rs = stmt.executeQuery();
			if (rs.next()){
				ret = rs.getInt(1);
			}else {
				ret = 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
	
	/**
	 * Asks AppServer whether the UHFREADER module is present. A failure in that check is handed to
	 * ExceptionHandlerServer and, if that call returns, counts as absent. The answer is fetched
	 * again on every call, and getCollection and the column mapping call it several times per
	 * query.
	 */
	private boolean hasUhfReader() throws Exception {
		boolean hasUHFREADER = false;
		try{
			hasUHFREADER = AppServer.getInstance().hasModule("UHFREADER");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return hasUHFREADER;
	}
	
	/**
	 * Same check as hasUhfReader, for the UHFBUFFER module.
	 */
	private boolean hasUhfBuffer() throws Exception {
		boolean hasUHFBUFFER = false;
		try{
			hasUHFBUFFER = AppServer.getInstance().hasModule("UHFBUFFER");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return hasUHFBUFFER;
	}
	
	/**
	 * True when either module is present. This decides whether filters and sorts must name the
	 * outer aliases of the wrapped listing query.
	 */
	private boolean hasUhfWrapper() throws Exception {
		return hasUhfReader() || hasUhfBuffer();
	}
	
	/**
	 * Checks for a scan with transaction type 65 made today by the current user for the given
	 * primary ID. The three conditions are passed as SelectionCriteria to selectOneColumnGeneric
	 * together with the base SQL. A result that cannot be read as a number becomes -1 and so gives
	 * false.
	 */
	public boolean isStockInventoryAlreadyScanned(Transaction trans, String IDCode) throws ServerArchipelException {
		
		SelectionCriteria sc = new SelectionCriteria();
		String sql  = " select count(0)\n" +
					  "          from scan c\n" +
					  "         where \n" +
					  "         c.transactiontype_id = \n"  + "65";
		sc.addCondition("trunc(c.scantimestamp)", 
						1, 
						new Date(System.currentTimeMillis()),
						9);
		sc.addCondition("c.systemuser_id", 
						1, 
						Long.valueOf(getSession().getSysUserProfile().getID()),
						9);
		sc.addCondition("c.primaryid ", 
						1, 
						IDCode,
						9);	
		int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);
		return count > 0;
	}

	/**
	 * Marks scans as on-site when they match the primary ID, business unit, transaction type and
	 * exact scan time. The batch number becomes ONSITE followed by stopID (stop 42 gives
	 * ONSITE42), and the station becomes wsCode. Rows whose treatment type is neither NULL nor 0
	 * are left alone, and every row matching all the conditions is updated.
	 */
	public void updateScanForOnSiteScan(
			Transaction trans, 
			String primaryID,
			long buID,
			Timestamp scanDate, 
			long transactionTypeID, 
			long stopID,
			String wsCode)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "UPDATE SCAN S SET S.BATCHNUMBER = ?, S.SCANSTATION = ? WHERE " +
								  "NVL(S.TREATMENTTYPE_ID, 0) = 0 AND " + 
								  "S.TRANSACTIONTYPE_ID = ? AND " +
								  "S.BUSINESSUNIT_ID = ? AND " +
								  "S.SCANTIMESTAMP = ? AND " +
								  "S.PRIMARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setString(idx++, "ONSITE" + stopID);
			stmt.setString(idx++, wsCode);
			stmt.setLong(idx++, transactionTypeID);
			stmt.setLong(idx++, buID);
			stmt.setTimestamp(idx++, scanDate);
			stmt.setString(idx++, primaryID);
			stmt.executeUpdate();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Changes the transaction type of the item's newest scan, optionally narrowed to an old
	 * transaction type and a stay. Passing -1 for either leaves that filter out, and -1 for the
	 * item returns at once. The binding follows the order of the optional fragments: item, old
	 * type, stay, item. Nothing is updated when no scan matches or when no UNIQUEITEM_LINK row has
	 * that unique item ID.
	 */
	public void updateTransactionForLastScan(
			Transaction trans, 
			long uniqueItemID,
			long stayID,
			long oldTransationTypeID,
			long newTransactionTypeID)
			throws ServerArchipelException {
		
		if(uniqueItemID == -1)
			return;
		
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {			
			String sqlStatement =
				"SELECT s.scan_id \n" +
		        "  FROM scan s\n" +
		        "  WHERE s.uniqueitem_link_id   = ? \n" +
				(oldTransationTypeID > -1 ? " AND s.transactiontype_id = ? \n" : "") +
				(stayID > -1 ? "  AND s.stay_id = ? \n" : "") +
				"  AND exists (select 1 from uniqueitem_link ul where ul.uniqueitem_id = ? ) \n" +
				"  ORDER BY s.scantimestamp DESC ";
			
			stmt = con.prepareStatement(sqlStatement);			
		    int index = 1;
			stmt.setLong(index++, uniqueItemID);
	    	if (oldTransationTypeID > -1) {
				stmt.setLong(index++, oldTransationTypeID);
	    	}
	    	if (stayID > -1) {
				stmt.setLong(index++, stayID);
	    	}
	    	stmt.setLong(index++, uniqueItemID);
	    	
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				long scanID = rs.getLong(1);
				// The query's result set and statement are closed before stmt is reused for the
				// update; the finally block then closes the update statement.
				DbUtils.close(rs, stmt);
				sqlStatement = "update scan set transactiontype_id = ? where scan_id = ? ";
				
				stmt = con.prepareStatement(sqlStatement);			                             
				index = 1;
				stmt.setLong(index++, newTransactionTypeID);
		    	stmt.setLong(index++, scanID);
				
				stmt.executeUpdate();
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the scan ID of the item's newest scan, or -1 when there is none or when a failure is
	 * handled.
	 */
	public long getLastScanForUniqueItemCGP(Transaction trans, long uniqueItemId)
	throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select s.scan_id\n" +
								  "from scan s\n" +
								  "where s.uniqueitem_link_id = ? \n" +
								  "order by s.scantimestamp desc ";
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);							
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			
			return rs.getLong(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Loads every scan stamped with the given delivery note number, running one full loadInfo per
	 * scan after the ID query, so the cost grows with the number of scans. Returns null when the
	 * query fails before the list is created and the handler returns.
	 */
	public ArrayList getCollectionForWNC(Transaction trans, long noteNumber)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select s.scan_id from scan s where s.deliverynotenumber = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, noteNumber);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Scan scan = new Scan(rs.getLong(1));
				loadInfo(trans, scan);
				al.add(scan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns true when the item has a scan with transaction type 71 made after its last outscan
	 * date, or any such scan when the item has no outscan date. Returns false when nothing matches
	 * and after a handled failure.
	 */
	public boolean ExistsIssueScanPool(Transaction trans, long uniqueItemId)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select *\n" +
									  "  from scan s, uniqueitem u\n" +
									  " where u.uniqueitem_id = ?\n" +
									  "   and s.uniqueitem_link_id = u.uniqueitem_id\n" +
									  "   and s.transactiontype_id = ?\n" +
									  "   and ((u.lastoutscandate is null) or\n" +
									  "       (s.scantimestamp > u.lastoutscandate))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);
			stmt.setInt(2, 71);
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());			
			if (! rs.next())
				return false;
			else 
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Calls a function of package pack_sort, using the support variant when hasSortingSupport is
	 * set, and returns its VARCHAR result. After the return slot at 1, the arguments are the plant
	 * of the session's business unit, the customer, rsID and then uiID, in that order. Any failure
	 * is only logged and yields an empty string.
	 */
	public String getSortStringFromDB(Transaction trans, long custID, long uiID, long rsID, boolean hasSortingSupport) throws ServerArchipelException{
		String sql;
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		try{
			sql = hasSortingSupport ? "{? = call   pack_sort.getsortstringsupport(?, ?, ?, ?) }" : "{? = call   pack_sort.getsortstring(?, ?, ?, ?) }";
			stmt = conn.prepareCall(sql);
			int idx = 1;
			stmt.registerOutParameter(idx++, Types.VARCHAR);	
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(idx++, custID);
			stmt.setLong(idx++, rsID);
			stmt.setLong(idx++, uiID);
			stmt.execute();
			return stmt.getString(1);
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return "";
		}finally{
			try { DbUtils.close(stmt); } catch (Exception ex) {ExceptionHandlerServer.handleWithLogOnly(ex, "");}	
		}				
	}
	
	
	/**
	 * Runs the ImportSoilScan procedure for a plant and a file name. SQL failures are not passed
	 * to a handler here; they reach the caller, and the statement is closed in every case.
	 */
	public void callImportSoilScan (Transaction trans, Plant plant, String fileName)
	throws SQLException {
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		try{
			stmt = conn.prepareCall("{call ImportSoilScan(?, ?)}");
			stmt.setLong(1, plant.getID());
			stmt.setString(2, fileName);
			stmt.execute();
		}finally{
			DbUtils.close(stmt);
		}
	}
	/**
	 * Sets the batch number of one scan and records the current user and time as its last change.
	 */
	public void updateBatchNumberForScan(
			Transaction trans, 
			long scanId, 
			String cloneBatchNumber)
			throws ServerArchipelException {
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		try {			
			String sqlStatement =
				"UPDATE SCAN S SET S.BATCHNUMBER = ?, S.TIMESTAMP = ?, S.SYSTEMUSER_ID = ? " +
				"WHERE S.SCAN_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);			                             
		    int index = 1;
			stmt.setString(index++, cloneBatchNumber);
	    	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	    	stmt.setLong(index++, getSession().getSysUserProfile().getID());
	    	stmt.setLong(index++, scanId);
			stmt.executeUpdate();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns a partly filled Scan for the item's newest scan: its ID, its stay and previous stay
	 * when present, and its scan time. ROWNUM is applied after the inner ORDER BY, so the one row
	 * kept is the latest. Returns null when the item has no scans.
	 */
	public Scan getLastChronologicalScan(Transaction trans, long uniqueItemID) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Scan scan = null;
		
		try {
			String sqlStatement = 	"select SCAN_ID, STAY_ID, PREVSTAY_ID, SCANTIMESTAMP\r\n" + 
			  						"  from (select *\r\n" + 
			  						"          from SCAN S\r\n" + 
			  						"         where S.UNIQUEITEM_LINK_ID = ?\r\n" + 
			  						"         order by S.SCANTIMESTAMP desc)\r\n" + 
			  						" where ROWNUM <= 1\r\n";
			stmt = con.prepareStatement(sqlStatement);                                 	
		          
		    stmt.setLong(1, uniqueItemID);
		    rs = stmt.executeQuery();
		    
		    if(rs.next()){
		    	scan = new Scan(rs.getLong(1));
		    	long stayID = rs.getLong(2);
		    	if (!rs.wasNull()) {
		    		scan.setStay(new Stay(stayID));
		    	}		    	
		    	long previousStayID = rs.getLong(3);
		    	if(!rs.wasNull()){
		    		scan.setPrevStay(new Stay(previousStayID));
		    	}
		    	scan.setScanTimestamp(rs.getTimestamp(4));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return scan;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return scan;
	}
	
	/**
	 * Returns the item's first scan strictly after scanTimestamp, holding only its ID and previous
	 * stay; a scan at exactly that time is not returned. Returns null when no later scan exists.
	 */
	public Scan getNextChronologicalScan(Transaction trans, Timestamp scanTimestamp, long uniqueItemID) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Scan sc = null;
		
		try {
			String sqlStatement = 	"select ID, PREVID\r\n" + 
									"  from (select SC.SCAN_ID as ID, SC.PREVSTAY_ID as PREVID\r\n" + 
									"          from SCAN SC\r\n" + 
									"         where SC.UNIQUEITEM_LINK_ID = ?\r\n" + 
									"           and SC.SCANTIMESTAMP > ?\r\n" + 
									"         order by SC.SCANTIMESTAMP asc)\r\n" + 
									" where ROWNUM <= 1\r\n";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, uniqueItemID);
			stmt.setTimestamp(2, scanTimestamp);
			rs = stmt.executeQuery();
			
			if(rs.next()){
				sc = new Scan(rs.getLong(1));
				long prevStayID = rs.getLong(2);
				if(!rs.wasNull()){
					sc.setPrevStay(new Stay(prevStayID));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return sc;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return sc;
	}
	
	/**
	 * Sets the previous stay of one scan and records the session user and the current time as its
	 * last change.
	 */
	public void updateNextUniqueItemScan(Transaction trans, long scanID, long previousStayID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long currentTime = System.currentTimeMillis();
		
		try {
			String sqlStatement = 	"update SCAN S\r\n" + 
			  						"   set S.PREVSTAY_ID = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ?\r\n" + 
			  						" where S.SCAN_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
		
			stmt.setLong(1, previousStayID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(currentTime));
			stmt.setLong(4, scanID);
			
			rs = stmt.executeQuery();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Inserts many scans through one prepared statement that takes its keys from SEQ_SCAN in the
	 * SQL itself, so createStatement binds from parameter 1 and the Scan objects get no ID from
	 * the insert. Rows are sent every 100 additions and once more at the end; for example, 250
	 * scans go as 100, 100 and 50. A null or empty list returns before any statement is made.
	 */
	public void batchInsertScans(Transaction trans, ArrayList<Scan> scans, long webServiceTransactionID) throws ServerArchipelException{
		if (scans == null || scans.size() < 1)
			return;
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0, batchSize = 100;
		final String CREATE_IN_BATCH = new StringBuilder().append("insert into SCAN (scan_id, businessunit_id, scantimestamp, primaryid, uniqueitem_link_id, customer_link_id ")
			.append("\t, weareremployment_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, stay_id, status_id ")
			.append("\t, scanstation, issuedate, route_id, reasoncode_id, customerowned, year ")
			.append("\t, week, dayno, qualitygrade_id, prevstay_id, transactiontype_id, secondaryid ")
			.append("\t, dayslate, systemuser_id, timestamp, batchnumber, scandateoffset, qualitytesttype_id, washingprocess_id, ")
			.append("treatmenttype_id, deliverynotenumber) ")
			.append("values (").append("SEQ_SCAN").append(".nextval, ")
			.append(getParams(32))
			.append(")")
			.toString();
	
		try {
			stmt = con.prepareStatement(CREATE_IN_BATCH);
			for(Scan s : scans){
				createStatement(stmt, getSession().getSysUserProfile().getID(), true, s, 1);
				stmt.addBatch();
				
				count++;
				if (count%batchSize == 0) 
					stmt.executeBatch();
			}
			stmt.executeBatch(); //final execution for the remaining statements in the batch
			
			//post processing: assign the generated IDs back to the scans
			if(webServiceTransactionID >= 0){
				// When a web-service transaction is given and the first scan has a customer, the
				// scans of that customer, distribution point and user are read back in descending
				// ID order. They are assigned to the scans from the last to the first, so the
				// newest IDs go to the new scans.
				long c_id = scans.get(0).getCustomerLink() != null ? scans.get(0).getCustomerLink().getID() : -1;
				// A missing distribution point binds -1. When the result has fewer rows than there
				// are scans, the scans at the start of the list receive no ID.
				long dp_id = scans.get(0).getDistributionPointLink() != null ? scans.get(0).getDistributionPointLink().getID() : -1;
				if(c_id > 0) {
					if(stmt != null) stmt.close();
					String sql = "SELECT s.scan_id FROM scan s WHERE s.customer_link_id = ? and s.distributionpoint_link_id = ? and s.systemuser_id = ? ORDER BY s.scan_id DESC";
					stmt = con.prepareStatement(sql);
					stmt.setLong(1, c_id);
					stmt.setLong(2, dp_id);
					stmt.setLong(3, getSession().getSysUserProfile().getID() );
					rs = stmt.executeQuery();
					for(int i = scans.size() - 1; i >= 0; i--)
						if(rs.next()) scans.get(i).setID( rs.getLong(1) );
				}
			}
		} catch (Exception e) {
			// A failure stops the work where it is; batches already sent are not undone here.
			ExceptionHandlerServer.handle(e);
		} finally {
			try{
				if(rs != null)
					rs.close();
				if (stmt != null) 
					stmt.close();
			} catch(Exception e1){
				ExceptionHandlerServer.handle(e1);
			}
		}
	}
	
	/**
	 * Returns true when any scan of the item has a scan time strictly after scanTimestamp, and
	 * false when none does or after a handled failure.
	 */
	public boolean existsLaterScan(Transaction trans, long uniqueItemId, Timestamp scanTimestamp) 
			throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1 " +
								  "  from scan s " +
								  " where s.scantimestamp > ? " +
								  "   and s.uniqueitem_link_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setTimestamp(1, scanTimestamp);
			stmt.setLong(2, uniqueItemId);
			rs = stmt.executeQuery();
			
			if(! rs.next())
				return false;
			else 
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
}
