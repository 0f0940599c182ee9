package obvatia.dal.scan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.FinalInspectionScannedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem
extends PersistenceDelegate<UniqueItem>
implements IPDUniqueItem {

	/**
	 * Gets the name of the table column that belongs to the given column index
	 * for unique items.
	 */
	public String getDBColumnNameByIndexUniqueItem(int index) {
		// The language id is used only for the description sub-selects, so descriptions follow the
		// session language.
		long languageID = getSession().getCurrentLanguage().getID();
		
		switch (index) {
			case 0: return "A.PRIMARYID";
			case 1: return "PRODUCT.CODE";
			case 2: return "SIZEDEFINITION.CODE";
			case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
			case 4: return "E.SEQUENCENUMBER";
			case 5: return "UIFI.LASTISSUEDATE";
			// Null marks indexes that exist but have no column; indexes not listed give an empty
			// string.
			case 6: return null;
			case 7: return null;
			case 8: return null;
			case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
			case 10: return "BUSINESSUNIT.CODE";
			case 11: return "BUSINESSUNIT.DESCRIPTION";
			case 12: return "A.WASHESTOTAL";
			case 13: return "A.REPAIRSTOTAL";
			case 14: return "A.REWASHTOTAL";
			case 15: return "A.LASTINSCANDATE";
			case 16: return "A.LASTOUTSCANDATE";
			case 17: return "A.LASTSCANDATE";
			case 18: return "A.ITEMINFOUPDATEDATE";
			case 19: return "STATUS.CODE";
			case 20: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID));
			case 21: return "A.STATUSCHANGEDATE";
			case 22: return "STATUS2.CODE";
			case 23: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS2.STATUS_ID", "STATUS", String.valueOf(languageID));
			case 24: return "STAY.STAYNR";
			case 25: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID));
			case 26: return "A.STAYCHANGEDATE";
			case 27: return "STAY2.STAYNR";
			case 28: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY2.STAY_ID", "STAY", String.valueOf(languageID));
			case 30: return "FINISHINGMETHOD.CODE";
			case 31: return PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID));
			case 32: return "QUALITYGRADE.CODE";
			case 33: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
			case 34: return "C.GARMENTSEQUENCENUMBER";
			case 35: return "C.WASHESTHISISSUE";
			case 36: return "C.REPAIRSTHISISSUE";
			case 37: return "C.REWASHTHISISSUE";
			case 38: return "C.FREEEXTRAGARMENT";
			case 39: return "C.ENDDATEFREEEXTRA";
			case 40: return "D.SECONDARYID";
			case 41: return "A.SYSTEMUSER_ID";
			case 42: return "A.TIMESTAMP";
			case 43: return "WORKORDER.WORKORDERNUMBER";
			case 44: return "REASONCODE.CODE";
			case 45: return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID));
			case 47: return "C.CHARGEDFORLOSS";
		}
		
		return "";
	}
	
	/**
	 * Gets the name of the table column that belongs to the given column index
	 * for non-unique items.
	 */
	public String getDBColumnNameByIndexNonUniqueItem(int index) {
		long languageID = getSession().getCurrentLanguage().getID();
		
		switch (index) {
		// Non-unique columns return two expressions joined by "&&", one for each product or size
		// alias.
		case 1: return "PRODUCT.CODE&&P2.CODE";
		case 2: return "SIZEDEFINITION.CODE&&S2.CODE";
		case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "&&" + PersistenceDelegate.getCFsDescriptionSubSelect("P2.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
		case 4: return "WEAREREMPLOYMENT.SEQUENCENUMBER";
		case 5: return "A.ISSUEDATE";
		case 6: return null;
		case 7: return "FLAG.CODE";
		case 8: return PersistenceDelegate.getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG", String.valueOf(languageID));
		case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + "&&" + PersistenceDelegate.getCFsDescriptionSubSelect("S2.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
			case 30: return "FINISHINGMETHOD.CODE";
			case 31: return PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID));
			case 32: return "QUALITYGRADE.CODE";
			case 33: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
			case 34: return "A.SEQUENCENUMBER";
			case 41: return "A.SYSTEMUSER_ID";
			case 42: return "A.TIMESTAMP";
			case 43: return "WORKORDER.WORKORDERNUMBER";
			case 44: return "REASONCODE.CODE";
			case 45: return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID));
			case 46: return "A.STARTRENTDATE";
			case 47: return "A.CHARGEDFORLOSS";
		}
		
		return "";
	}

	/**
	 * Gets the name of the table column that belongs to the given column index
	 * for rag items.
	 */
	public String getDBColumnNameByIndexRagItem(int index) {
		long languageID = getSession().getCurrentLanguage().getID();
		
		switch (index) {
		case 0: return "R.PRIMARYID";
		case 1: return "PRODUCT.CODE";
		case 2: return "SIZEDEFINITION.CODE";
		case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
		case 4: return "WE.SEQUENCENUMBER";
		case 5: return "R.LASTISSUEDATE";
		case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
		case 10: return "BUSINESSUNIT.CODE";
		case 11: return "BUSINESSUNIT.DESCRIPTION";
		case 12: return "R.WASHESTOTAL";
		case 13: return "R.REPAIRSTOTAL";
		case 14: return "R.REWASHTOTAL";
		case 22: return "STATUS.CODE";
		case 23: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID));
		case 27: return "STAY.STAYNR";
		case 28: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID));
		case 29: return "R.CUSTOMEROWNED";
		case 32: return "QUALITYGRADE.CODE";
		case 33: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
		case 34: return "WE.SEQUENCENUMBER";
		case 40: return "R.SECONDARYID";
		case 41: return "R.SYSTEMUSER_ID";
		case 42: return "R.TIMESTAMP";
		case 43: return "R.REPLACEMENTWORKORDER_ID";
		case 44: return "RAGREASON.CODE";
		}
		
		return "";
	}
	
	/**
	 * Dispatches on the item type: 1 = unique, 2 = non-unique, 3 = rag; any other type gives an
	 * empty string.
	 */
	public String getDBColumnNameByIndex(int index) {
		// item type: 1 = unique, 2 = non-unique, 3 = rag
		switch (getItemType()) {
		case 1: return getDBColumnNameByIndexUniqueItem(index);
		case 2: return getDBColumnNameByIndexNonUniqueItem(index);
		case 3: return getDBColumnNameByIndexRagItem(index);
		}
		return "";
	}

	@Override
	public PackingNote getPackingNoteForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = 
				"  select pn.packingnote_id, pn.notenumber \n" +
				"  from packingnote pn, deliveryscan ds, uniqueitem_link uil \n" +
				" where ds.packingnote_id = pn.packingnote_id \n" +
				"   and ds.uniqueitem_link_id = uil.uniqueitem_link_id \n" +
				"   and uil.uniqueitem_id = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			
			rs = stmt.executeQuery();
			
			// Only the first matching packing note is used when several delivery scans link the
			// item; none gives null.
			if (! rs.next())
				return null;
			
			PackingNote pn = new PackingNote(rs.getLong(1));
			pn.setNoteNumber(rs.getLong(2));
			
			return pn;
		}
		catch (Exception e) {
			// Any exception goes to the handler, and null is returned if it does not throw.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public ArrayList<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(Transaction trans, ArrayList<Long> scannedIds, long wearerId, long outRouteId, Date outRouteDate) throws ServerArchipelException {
		ArrayList<FinalInspectionScannedItem> data = null;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		try {
			conn = trans.getConnection();
			
			String sqlStatement =
					"SELECT ui.uniqueitem_id, ui.primaryid \n" +
					"       , (SELECT pd.description FROM product_desc pd WHERE pd.product_id = ui.product_id AND pd.language_id = ?) \n" +
					"       , w.wearer_id, w.wearernumber, w.fullname \n" +
					"       , c.customer_id, c.customernumber, c.name \n" +
					"FROM uniqueitem ui, uniqueitemroute uir, uniqueitemnonpool uin, weareremployment we, wearer w, customer c \n" +
					"WHERE ui.uniqueitem_id = uir.uniqueitem_id \n" +
					"      AND ui.uniqueitem_id = uin.uniqueitem_id \n" +
					"      AND uin.weareremployment_id = we.weareremployment_id \n" +
					"      AND we.wearer_id = w.wearer_id \n" +
					"      AND w.customer_id = c.customer_id \n" +
					"      AND w.wearer_id = ? \n" +
					"      AND COALESCE(uir.lastoutroute_id, uir.plannedoutroute_id, -1) = ? \n" +
					"      AND COALESCE(uir.lastoutdate, uir.plannedoutdate) = ? \n";
			
			// Up to 999 scanned ids are excluded in SQL with one bind marker each; 1000 or more
			// are filtered in Java while fetching instead, so the statement never carries 1000 or
			// more markers in its NOT IN list. For example, 1200 ids give no IN clause and each
			// fetched id is checked with scannedIds.contains.
			boolean useInClause = (scannedIds != null && scannedIds.size() > 0 && scannedIds.size() < 1000); 
			// True only when ids were given but the IN clause was skipped; an empty or null list
			// excludes nothing either way.
			boolean checkWhileFetchingRecords = (scannedIds != null && scannedIds.size() > 0 && !useInClause);
			
			if (useInClause) {
				sqlStatement += "      AND ui.uniqueitem_id NOT IN (";
				
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < scannedIds.size(); i++)
					ABSUtil.concatenateStringsToStringBuilder(result, new String[] {(i == 0) ? "" : ", ", "?"});
				sqlStatement += result.toString() + ")";
			}
			
			stmt = conn.prepareStatement(sqlStatement);

			// Bind order must follow the marker order in the SQL: language, wearer, route, date,
			// then each scanned id in list order. With 3 scanned ids the markers run from 1 to 7.
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, wearerId);
			stmt.setLong(idx++, outRouteId);
			stmt.setDate(idx++, outRouteDate);
			if (useInClause) {
				for (int i = 0; i < scannedIds.size(); i++)
					stmt.setLong(idx++, scannedIds.get(i));
			}
			
			rs = stmt.executeQuery();
			
			Date sysDate = new Date(System.currentTimeMillis());

			data = new ArrayList<FinalInspectionScannedItem>();
			FinalInspectionScannedItem obj = null;
			
			// This flag query is prepared once before the loop and rebound per item, so only one
			// flag statement is open while the rows are read.
			sqlStatement = 
				"SELECT f.code \n" +
				"FROM uniqueitemflag uif, flag f \n" +
				"WHERE uif.flag_id = f.flag_id \n" +
				"      AND uif.uniqueitem_id = ? \n" +
				"      AND uif.startdate <= ? \n" +
				"      AND 'Y' = (SELECT fo.show FROM flagoptions fo, dialogs d WHERE fo.flag_id = f.flag_id AND fo.dialog_id = d.dialog_id AND d.code = ?) \n" +
				"ORDER BY f.priority ASC";
			stmt2 = conn.prepareStatement(sqlStatement);
			
			while (rs.next()) {
				// GET THE FIRST 3: ID, READCODE, PRODUCTDESCRIPTION
				idx = 1;
				long id = rs.getLong(idx++);
				// With the large-list path, scanned items are dropped here rather than in SQL, so
				// the query may return more rows than end up in the result.
				if (checkWhileFetchingRecords && scannedIds.contains(id))
					continue;
				
				obj = new FinalInspectionScannedItem(id);
				
				obj.setRouteDate(outRouteDate);
				obj.setRouteId(outRouteId);
				
				obj.setIdCode(rs.getString(idx++));
				obj.setProductDescription(rs.getString(idx++));
				obj.setWearerId(rs.getLong(idx++));
				obj.setWearerNumber(rs.getLong(idx++));
				obj.setWearerFullName(rs.getString(idx++));
				obj.setCustomerId(rs.getLong(idx++));
				obj.setCustomerNumber(rs.getLong(idx++));
				obj.setCustomerName(rs.getString(idx++));
				
				// GET THE FLAG CODE OF THE FIRST VISIBLE FLAG BY PRIORITY
				idx = 1;
				// Clears the previous item's bindings before the same three markers are set again.
				stmt2.clearParameters();
				stmt2.setLong(idx++, obj.getID());
				stmt2.setDate(idx++, sysDate);
				stmt2.setString(idx++, "OutScan");
				// Each new rs2 replaces the one from the previous item; only the last one is
				// closed in the finally block.
				rs2 = stmt2.executeQuery();
				if (rs2.next()) {
					obj.setFlagCode(rs2.getString(1));
				}
				
				data.add(obj);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally {
			// Null is returned instead of a list when an SQLException occurs before data is
			// created, because the exception is only logged.
			DbUtils.close(rs, stmt);
			DbUtils.close(rs2, stmt2);
		}
		
		return data;
	}

	@Override
	public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(Transaction trans, String IDCode, long businessUnitId) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// When this setting is on, ids are matched across all business units and the business-unit
		// filter and its bind markers are left out of both query halves.
		boolean isOverAll = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
		FinalInspectionScannedItem obj = null;
			
		try {
			long languageId = getSession().getCurrentLanguage().getID();
			
			String sqlStatement = 
				"SELECT t1.uniqueitem_id, \n" +
				"       (SELECT pd.description FROM product_desc pd \n" +
				"        WHERE pd.product_id = t1.product_id \n" +
				"              AND pd.language_id = ?) \n" +
				"FROM uniqueitem t1 \n" +
				"WHERE t1.primaryid = ? \n";
			if (! isOverAll)
				sqlStatement += "      AND t1.businessunit_id = ? \n";
			
			// The second half matches the code against secondary ids, so one scan code can find an
			// item by its primary or its secondary id; only the first returned row is used.
			sqlStatement +=
				"UNION ALL \n" +
				"SELECT t2.uniqueitem_id, \n" +
				"       (SELECT pd.description FROM product_desc pd \n" +
				"        WHERE pd.product_id = (SELECT ui.product_id FROM uniqueitem ui WHERE ui.uniqueitem_id = t2.uniqueitem_id) \n" +
				"              AND pd.language_id = ?) \n" +
				"FROM secondaryuniqueitem t2 \n" +
				"WHERE t2.secondaryid = ? \n";
			if (! isOverAll)
				sqlStatement += "      AND t2.businessunit_id = ? ";

			conn = trans.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			
			// Each half binds language, code and, when filtered, business unit, in that order, so
			// the marker count is 4 or 6.
			int idx = 1;
			
			stmt.setLong(idx++, languageId);
			stmt.setString(idx++, IDCode);
			if (! isOverAll)
				stmt.setLong(idx++, businessUnitId);

			stmt.setLong(idx++, languageId);
			stmt.setString(idx++, IDCode);
			if (! isOverAll)
				stmt.setLong(idx++, businessUnitId);
			
			rs = stmt.executeQuery();
			// Null means no primary or secondary id matched the code.
			if (! rs.next()) {
				return obj;
			}
			
			idx = 1;
			obj = new FinalInspectionScannedItem(rs.getLong(idx++));

			obj.setIdCode(IDCode);
			obj.setProductDescription(rs.getString(idx++));
			
			// Closed here because rs and stmt are reused for the next query; the finally block
			// closes only the last pair.
			rs.close();
			stmt.close();
			
			// GET THE STAY, WEARER, CUSTOMER INFO AND LAST ROUTE DATA
			sqlStatement = 
				"SELECT sy.staynr \n" +
				"       , we.wearer_id, w.wearernumber, w.fullname \n" +
				"       , c.customer_id, c.customernumber, c.name \n" +
				"       , uir.uniqueitem_id, COALESCE(uir.lastoutroute_id, uir.plannedoutroute_id, -1), COALESCE(uir.lastoutdate, uir.plannedoutdate) \n" +
				"FROM uniqueitem ui LEFT OUTER JOIN uniqueitemroute uir ON ui.uniqueitem_id = uir.uniqueitem_id \n" +
				"     , uniqueitemnonpool uin, weareremployment we, wearer w, customer c \n" +
				"     , stay sy \n" +
				"WHERE ui.uniqueitem_id = ? \n" +
				"      AND ui.uniqueitem_id = uin.uniqueitem_id \n" +
				"      AND uin.weareremployment_id = we.weareremployment_id \n" +
				"      AND we.wearer_id = w.wearer_id \n" +
				"      AND w.customer_id = c.customer_id \n" +
				"      AND ui.stay_id = sy.stay_id ";
			idx = 1;
			
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(idx++, obj.getID());

			rs = stmt.executeQuery();
			
			// If no row comes back, for example because the item has no stay or wearer link, the
			// object keeps only its id, code and description.
			if (rs.next()) {
				idx = 1;
				obj.setStayNr(rs.getInt(idx++));
				obj.setWearerId(rs.getLong(idx++));
				obj.setWearerNumber(rs.getLong(idx++));
				obj.setWearerFullName(rs.getString(idx++));
				obj.setCustomerId(rs.getLong(idx++));
				obj.setCustomerNumber(rs.getLong(idx++));
				obj.setCustomerName(rs.getString(idx++));
				
				// read the joined route id so wasNull tells whether a route row exists
				rs.getLong(idx++);
				// The COALESCE falls back to -1, so the route id is null only when no route row
				// exists.
				if (! rs.wasNull()) {
					// Reads the same column as above, since idx was already moved past it.
					obj.setRouteId(rs.getLong(idx++));
					obj.setRouteDate(rs.getDate(idx++));
				}
				else {
					idx++;
					idx++;
				}
			}
			
			rs.close();
			stmt.close();
			
			// GET THE FLAG CODE OF THE FIRST VISIBLE FLAG BY PRIORITY
			sqlStatement = 
				"SELECT f.code \n" +
				"FROM uniqueitemflag uif, flag f \n" +
				"WHERE uif.flag_id = f.flag_id \n" +
				"      AND uif.uniqueitem_id = ? \n" +
				"      AND uif.startdate <= ? \n" +
				"      AND 'Y' = (SELECT fo.show FROM flagoptions fo, dialogs d WHERE fo.flag_id = f.flag_id AND fo.dialog_id = d.dialog_id AND d.code = ?) \n" +
				"ORDER BY f.priority ASC";
			stmt = conn.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, obj.getID());
			// Flags count only if their start date is on or before today.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			// Only flags marked to show in the dialog with this code are returned; the lowest
			// priority value wins.
			stmt.setString(idx++, "OutScan");
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				obj.setFlagCode(rs.getString(idx++));
			}
		}
		catch (SQLException e) {
			// SQL errors are logged and not rethrown, so the caller may get a partly filled object
			// or null.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return obj;
	}
	
	@Override
	public boolean uniqueItemExists(Transaction trans, String IDCode, long businessUnitID) throws ServerArchipelException {
		// Delegates with the last argument set to true.
		return uniqueItemExists(trans, IDCode, businessUnitID, true);
	}

}
