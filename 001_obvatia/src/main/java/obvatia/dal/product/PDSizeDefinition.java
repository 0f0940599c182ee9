/*
 * Maps SizeDefinition objects to the SIZEDEFINITION table and keeps a row in sizedefinition_link
 * and description rows in two description tables in step with it. The base PersistenceDelegate
 * runs the CREATE, STORE, REMOVE and LOAD statements set in the constructor through create, store
 * and loadInfo, and calls the actions hooks around them. Those hooks update sort addresses,
 * alternative sizes and the standard-length flag of product sizes. The other methods are queries
 * that return sizes or DTOs for products, customers, stock rooms, supplier sizes and buffers,
 * often filling a missing description through DescriptionObjectPDHelper. The ID of the size whose
 * code is "*" is cached in a static field shared by all instances, and some queries treat that
 * size as standing for all sizes of a product.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.AlternativeSizeDefinition;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeGroupingCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.PDSortAddressSize;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOProductConvWrInventory;
import obvatia.dto.id.ItemDispenseSizeDefinitionDTO;
import obvatia.dto.ra.SizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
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

/**
 * Every method works on the connection of the Transaction or Connection it is given, and none
 * commits or rolls back; only the no-argument getSizeStarID borrows and releases a transaction of
 * its own.
 */
@Repository
public class PDSizeDefinition extends obvatia.dal.PersistenceDelegate<SizeDefinition> implements IPDSizeDefinition {

	/**
	 * Reads and writes rows of SIZEDEFINITION_DESC keyed by the size definition ID; create and
	 * store write through it and loadInfo reads it back.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("SIZEDEFINITION_DESC");
	/**
	 * Receives the same descriptions under the same ID in SIZEDEFINITION_LINK_DESC on create and
	 * store, so both description tables hold matching text; nothing here reads this table back.
	 */
	private final DescriptionObjectPDHelper pdLinkDescriptionObject = new DescriptionObjectPDHelper("SIZEDEFINITION_LINK_DESC");
	/**
	 * Used only when the database code is "NLI", to write and read the sort address of a size,
	 * which is kept outside SIZEDEFINITION.
	 */
	private PDSortAddressSize pdSortAddressSize;

	/**
	 * Completes the size grouping code stub in loadDetails.
	 */
	private IPDSizeGroupingCode pdSizeGroupingCode;

	/**
	 * Owns the alternative size definitions of a size: storeAll and create write them, loadAll
	 * reads them, removeAllPerSize deletes them by size ID.
	 */
	private IPDAlternativeSizeDefinition pdAlternativeSizeDefinition;

	// The garment part reads this one column as a string.
	@Override
	public String selectOneColumnGeneric(Transaction trans, String sql) throws ServerArchipelException {
		// A null column value stays null and does not become the text "null".
		Object value = super.selectOneColumnGeneric(trans, sql);
		return value == null ? null : value.toString();
	}

	//constants for link table
	private static final String CREATELINK = "insert into sizedefinition_link ( "
			+ "			sizedefinition_link_id,  "
			+ "			sizedefinition_id,  "
			+ "			code,  "
			+ "			legacysizecode,  "
			+ "			systemuser_id,  "
			+ "			timestamp) "
			+ "	values ( ?, ?, ?, ?, ?, ?) ";

	/**
	 * Finds the link row by sizedefinition_id and changes only the code, user and timestamp; the
	 * legacy size code written by CREATELINK is left as it was. Bound in the order code, user,
	 * timestamp, size ID by storeLink(PreparedStatement, ...).
	 */
	private static final String STORELINK = "update sizedefinition_link  set CODE = ?,     SYSTEMUSER_ID = ?,     TIMESTAMP = ? where sizedefinition_id = ? ";

	/**
	 * Cache of the "*" size ID, shared by every instance. -1 means not looked up yet, -999 means
	 * the lookup found no such row, so later calls throw at once instead of querying again, and
	 * any other value is the cached ID.
	 */
	private static long sizeStarID = -1;

	/**
	 * The placeholder order of CREATE, STORE and LOAD must match the positions bound in create and
	 * store and read in loadInfo. STORE binds the ID twice, as its first column and as the where
	 * value at position 14.
	 */
	public PDSizeDefinition() {
		CREATE = "insert into SIZEDEFINITION (sizedefinition_id, code, systemuser_id, unfinishedlength, legacysizecode, width , length, timestamp, usedforemblem, unfinishedsizedefinition_id, reservealternativesize, sizegroupingcode_id, executedby ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SIZEDEFINITION set sizedefinition_id = ?, code = ?, systemuser_id = ?, unfinishedlength = ?, legacysizecode = ?,  width = ?, length = ?, timestamp = ?, usedforemblem = ?, unfinishedsizedefinition_id = ?, reservealternativesize = ?, sizegroupingcode_id = ?, executedby = ? "
				+ " where sizedefinition_id = ?";
		REMOVE = "delete from SIZEDEFINITION where sizedefinition_id = ?";
		LOAD = "select sizedefinition_id, code, systemuser_id, unfinishedlength, legacysizecode, width , length, timestamp, usedforemblem, unfinishedsizedefinition_id, reservealternativesize, sizegroupingcode_id, executedby from SIZEDEFINITION "
				+ "where sizedefinition_id = ? ";
	}

	//OVERRIDES
	@Override
	protected void actionsAfterCreatePO(Transaction trans, SizeDefinition obj) throws ServerArchipelException {
		// Runs with sd already carrying the ID that create assigned, and every step below keys on
		// it.
		SizeDefinition sd = obj;

		// A separate sort address row is written only when the database code is "NLI"; other
		// databases skip this step.
		if (AppServer.getInstance().getDatabaseCode().equals("NLI")) {
			pdSortAddressSize.storeSortAddress(trans, sd.getID(), sd.getSortAddress());
		}

		// store alt size definitions for the new size definition
		pdAlternativeSizeDefinition.storeAll(trans, sd.getID(), sd.getAllAlternativeSizeDef());

		// With forCreate true the grouping-code comparison is skipped, so the standard-length flag
		// is reset for this size ID. After that, the alternative sizes just written by storeAll
		// are deleted by size ID and created again from the same list, skipping entries flagged
		// 'D'.
		updateProductSizeStandardLength(trans, obj, true);

		// First remove all of the Alt. Size Def.
		removeAllAltSizeDefinitions(trans, sd.getID());

		// create all of the Alt. Size Def.
		addAllSizeDefinitions(trans, sd.getAllAlternativeSizeDef());
	}

	/**
	 * Runs before the update, while SIZEDEFINITION still holds the old grouping code. After the
	 * update the stored and new codes would always match, and the standard-length reset would
	 * never happen.
	 */
	@Override
	protected void actionsBeforeStorePO(Transaction trans, SizeDefinition obj) throws ServerArchipelException {
		updateProductSizeStandardLength(trans, obj, false);
	}

	/**
	 * Rewrites the dependents after an update: first the sort address when the database code is
	 * "NLI", then the alternative sizes. All alternatives stored for this ID are deleted, then
	 * each list entry not flagged 'D' is created. The delete must come first, or entries dropped
	 * from the list would stay stored.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, SizeDefinition obj) throws ServerArchipelException {
		SizeDefinition sd = obj;

		if (AppServer.getInstance().getDatabaseCode().equals("NLI")) {
			pdSortAddressSize.storeSortAddress(trans, sd.getID(), sd.getSortAddress());
		}

		// First remove all of the Alt. Size Def.
		removeAllAltSizeDefinitions(trans, sd.getID());

		// create all of the Alt. Size Def.
		addAllSizeDefinitions(trans, sd.getAllAlternativeSizeDef());
	}

	/**
	 * Takes the next SIZEDEFINITION ID and sets it on po before anything else, so createLink and
	 * the description helpers see it. Columns are bound in CREATE order. Booleans become "Y" or
	 * "N", and a missing unfinished size or grouping code becomes a NUMERIC null. It then inserts
	 * the link row, writes the descriptions to both description tables and returns the new ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, SizeDefinition po, long sysUserID) throws SQLException {
		SizeDefinition sizeDefinition = po;
		long id = 0;

		//Create parent object
		id = this.getTableNextID(conn, "SIZEDEFINITION");

		stmt.setLong(1, id);
		// Must be set before the link insert, which uses size.getID() both as the link row ID and
		// as its size ID.
		po.setID(id);
		stmt.setString(2, sizeDefinition.getCode());
		stmt.setLong(3, sysUserID);
		stmt.setString(4, ((sizeDefinition.isUnfinishedLength()) ? "Y" : "N"));
		stmt.setString(5, sizeDefinition.getLegacySizeCode());
		stmt.setString(6, sizeDefinition.getWidth());
		stmt.setString(7, sizeDefinition.getLength());
		// The row time comes from the server clock, not from the object's timestamp.
		stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
		stmt.setString(9, ((sizeDefinition.isUsedForEmblem()) ? "Y" : "N"));
		if (sizeDefinition.getUnfinishedSizeDefinition() != null) {
			stmt.setLong(10, sizeDefinition.getUnfinishedSizeDefinition().getID());
		}
		else {
			stmt.setNull(10, Types.NUMERIC);
		}
		stmt.setString(11, ((sizeDefinition.isReserveAlternativeSize()) ? "Y" : "N"));
		if (sizeDefinition.getSizeGroupingCode() != null) {
			stmt.setLong(12, sizeDefinition.getSizeGroupingCode().getID());
		}
		else {
			stmt.setNull(12, Types.NUMERIC);
		}
		stmt.setInt(13, sizeDefinition.getExecutedBy());
		stmt.execute();

		//Create link table record
		PreparedStatement stmtLink = conn.prepareStatement(CREATELINK);
		// createLink closes the statement it is handed after running it.
		createLink(stmtLink, sizeDefinition, sysUserID);
		stmtLink.close();

		// Java Descriptions
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, sizeDefinition.getAllDescriptions());

		pdLinkDescriptionObject.storeDescriptions(conn, sizeDefinition.getID(), sysUserID, sizeDefinition.getAllDescriptions());

		return id;
	}

	/**
	 * Reads one row by ID into po, taking columns by position in LOAD order, and throws a
	 * SQLException carrying ExceptionHandlerServer.NO_DATA_FOUND when no row exists. getLong gives
	 * 0 for SQL null, so wasNull decides between null and a stub SizeDefinition or
	 * SizeGroupingCode that holds only the ID; loadDetails fills those stubs.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SizeDefinition po) throws Exception {
		SizeDefinition sizeDefinition = po;
		ResultSet rs = null;
		try {
			stmt.setLong(1, sizeDefinition.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				sizeDefinition.setCode(rs.getString(2));
				sizeDefinition.setSystemUserID(rs.getLong(3));
				sizeDefinition.setUnfinishedLength(rs.getString(4).equals("Y") ? true : false);
				sizeDefinition.setLegacySizeCode(rs.getString(5));
				sizeDefinition.setWidth(rs.getString(6));
				sizeDefinition.setLength(rs.getString(7));
				sizeDefinition.setTimestamp(rs.getTimestamp(8));
				sizeDefinition.setUsedForEmblem(rs.getString(9).equals("Y") ? true : false);

				long id = rs.getLong(10);
				if (rs.wasNull()) {
					sizeDefinition.setUnfinishedSizeDefinition(null);
				}
				else {
					sizeDefinition.setUnfinishedSizeDefinition(new SizeDefinition(id));
				}

				// "Y" is compared with the value, so a null column reads as false here.
				sizeDefinition.setReserveAlternativeSize("Y".equals(rs.getString(11)));

				id = rs.getLong(12);
				if (rs.wasNull()) {
					sizeDefinition.setSizeGroupingCode(null);
				}
				else {
					sizeDefinition.setSizeGroupingCode(new SizeGroupingCode(id));
				}

				sizeDefinition.setExecutedBy(rs.getInt(13));

				// Only the main description table is read back; the link description table is not.
				sizeDefinition.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(conn, sizeDefinition.getID()));
			}
			else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally {
			obvatia.dal.DbUtils.close(rs);
		}
	}

	/**
	 * Completes an object that loadInfo already filled. The unfinished-size stub gets its own row
	 * fields through loadInfo, but not its own details. For "NLI" databases the sort address is
	 * read. The grouping code stub is loaded, and the alternative size list is replaced with the
	 * one stored for this ID.
	 */
	@Override
	public void loadDetails(Transaction trans, SizeDefinition obj) throws ServerArchipelException {
		SizeDefinition sizeDefinition = obj;

		if (sizeDefinition.getUnfinishedSizeDefinition() != null) {
			loadInfo(trans, sizeDefinition.getUnfinishedSizeDefinition());
		}

		// NLI only. Use sort address from other table to get this value
		if (AppServer.getInstance().getDatabaseCode().equals("NLI")) {
			sizeDefinition.setSortAddress(pdSortAddressSize.getSortAddress(trans, sizeDefinition.getID()));
		}

		if (sizeDefinition.getSizeGroupingCode() != null) {
			pdSizeGroupingCode.loadInfo(trans, sizeDefinition.getSizeGroupingCode());
		}

		// load all alternative size definitions
		sizeDefinition.setAllAlternativeSizeDef(pdAlternativeSizeDefinition.loadAll(trans, sizeDefinition.getID()));
	}

	/**
	 * Updates the row with the same bindings as create, plus the ID at position 14 for the where
	 * clause. If zero rows are updated, the ID no longer exists and a SQLException with
	 * NO_DATA_FOUND is thrown before the link row or descriptions are touched. Otherwise the link
	 * row is updated by size ID and both description tables are rewritten.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, SizeDefinition po, long sysUserID) throws SQLException {
		SizeDefinition sizeDefinition = po;

		//Store parent object	
		stmt.setLong(1, sizeDefinition.getID());
		stmt.setString(2, sizeDefinition.getCode());		
		stmt.setLong(3, sysUserID);
		stmt.setString(4, ((sizeDefinition.isUnfinishedLength()) ? "Y" : "N"));
		stmt.setString(5, sizeDefinition.getLegacySizeCode());
		stmt.setString(6, sizeDefinition.getWidth());
		stmt.setString(7, sizeDefinition.getLength());
		stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
		stmt.setString(9, ((sizeDefinition.isUsedForEmblem()) ? "Y" : "N"));

		if (sizeDefinition.getUnfinishedSizeDefinition() != null) {
			stmt.setLong(10, sizeDefinition.getUnfinishedSizeDefinition().getID());
		}
		else {
			stmt.setNull(10, Types.NUMERIC);
		}
		stmt.setString(11, ((sizeDefinition.isReserveAlternativeSize()) ? "Y" : "N"));
		if (sizeDefinition.getSizeGroupingCode() != null) {
			stmt.setLong(12, sizeDefinition.getSizeGroupingCode().getID());
		}
		else {
			stmt.setNull(12, Types.NUMERIC);
		}
		stmt.setInt(13, sizeDefinition.getExecutedBy());
		stmt.setLong(14, po.getID());
		int rows = stmt.executeUpdate();

		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		//Store link table record
		PreparedStatement stmtLink = conn.prepareStatement(STORELINK);
		storeLink(stmtLink, sizeDefinition, sysUserID);
		stmtLink.close();

		// Java Descriptions
		pdDescriptionObject.storeDescriptions(conn, sizeDefinition.getID(), sysUserID, sizeDefinition.getAllDescriptions());

		pdLinkDescriptionObject.storeDescriptions(conn, sizeDefinition.getID(), sysUserID, sizeDefinition.getAllDescriptions());

	}
   
	/**
	 * Lists the size definitions matching sc, ordered by code. Each row carries a description in
	 * the session language, the unfinished size's code from self-join B, and the grouping code and
	 * description from SGC. The outer joins keep rows that have no unfinished size or grouping
	 * code. Returns null after a handled SQLException.
	 */
	public ArrayList<SizeDefinition> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SizeDefinition> al = null;
		SizeDefinition sizeDefinition = new SizeDefinition();

		try {
			// The subselect yields the description in the current session language as column 10.
			String descrColumn = 
				""
					+ PersistenceDelegate.getCFsDescriptionSubSelect(
						"A.SIZEDEFINITION_ID",
						"SIZEDEFINITION",
						"" + getSession().getCurrentLanguage().getID());
			// The column order differs from LOAD: TIMESTAMP is column 7 and LENGTH is column 8,
			// and the reads below follow this order.
			String sqlStatement =
				"select A.SIZEDEFINITION_ID, A.CODE, A.SYSTEMUSER_ID, A.UNFINISHEDLENGTH, A.LEGACYSIZECODE, A.WIDTH, A.TIMESTAMP, A.LENGTH, A.USEDFOREMBLEM, "
					+ descrColumn
					+ " "
					+ ",A.UNFINISHEDSIZEDEFINITION_ID, B.CODE, A.RESERVEALTERNATIVESIZE, A.SIZEGROUPINGCODE_ID, SGC.CODE, SGC.DESCRIPTION, A.EXECUTEDBY "
					+ "from SIZEDEFINITION A left outer join SIZEDEFINITION B on A.UNFINISHEDSIZEDEFINITION_ID = B.SIZEDEFINITION_ID "
					+ "                      left outer join SIZEGROUPINGCODE SGC on A.SIZEGROUPINGCODE_ID = SGC.SIZEGROUPINGCODE_ID";

			// When getSQLWhere gives null, no WHERE is added and no variables are bound; otherwise
			// binding waits until the full text has been prepared.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}		
			sqlStatement = sqlStatement.concat(" ORDER BY A.CODE");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
		
			rs = stmt.executeQuery();
			// getFetchSize only sets the starting capacity, and the list grows as rows are added.
			al = new ArrayList<SizeDefinition>(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				sizeDefinition = new SizeDefinition(id);
				sizeDefinition.setCode(rs.getString(2));
				sizeDefinition.setSystemUserID(rs.getLong(3));
				sizeDefinition.setUnfinishedLength(rs.getString(4).equals("Y") ? true : false);
				sizeDefinition.setLegacySizeCode(rs.getString(5));
				sizeDefinition.setWidth(rs.getString(6));
				sizeDefinition.setTimestamp(rs.getTimestamp(7));
				sizeDefinition.setLength(rs.getString(8));
				sizeDefinition.setUsedForEmblem(rs.getString(9).equals("Y") ? true : false);
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(10)));

				long id1 = rs.getLong(11);
				if (rs.wasNull()) {
					sizeDefinition.setUnfinishedSizeDefinition(null);
				}
				else {
					sizeDefinition.setUnfinishedSizeDefinition(new SizeDefinition(id1));
					sizeDefinition.getUnfinishedSizeDefinition().setCode(rs.getString(12));
				}

				sizeDefinition.setReserveAlternativeSize("Y".equals(rs.getString(13)));

				id1 = rs.getLong(14);
				if (rs.wasNull()) {
					sizeDefinition.setSizeGroupingCode(null);
				}
				else {
					sizeDefinition.setSizeGroupingCode(new SizeGroupingCode(id1));
					sizeDefinition.getSizeGroupingCode().setCode(rs.getString(15));
					sizeDefinition.getSizeGroupingCode().setDescription(rs.getString(16));
				}

				sizeDefinition.setExecutedBy(rs.getInt(17));

				//set SortAddress
				if (AppServer.getInstance().getDatabaseCode().equals("NLI")) {
					// With "NLI", each row runs one more query for its sort address on the same
					// transaction.
					sizeDefinition.setSortAddress(pdSortAddressSize.getSortAddress(trans, sizeDefinition.getID()));
				}

				al.add(sizeDefinition);
			}

		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	/**
	 * Maps a selection property name to the column or expression it filters in the getCollection
	 * query, and relies on that query's aliases A, B and SGC. "description" maps to the same
	 * language subselect used there. Names are matched exactly and case-sensitively, and any other
	 * name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("code")) {
			return "A.CODE";
		}
		else if (property.equals("unfinishedlength")) {
			return "A.UNFINISHEDLENGTH";
		}
		else if (property.equals("width")) {
			return "A.WIDTH";
		}
		else if (property.equals("length")) {
			return "A.LENGTH";
		}
		else if (property.equals("description")) {
			return PersistenceDelegate.getCFsDescriptionSubSelect("A.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()));
		}
		else if (property.equals("usedForEmblem")) {
			return "A.USEDFOREMBLEM";
		}
		else if (property.equals("unfinishedsizedefinition_code")) {
			return "B.CODE";
		}

		else if (property.equals("sizegroupingcode_id")) {
			return "A.SIZEGROUPINGCODE_ID";
		}
		else if (property.equals("SGC.CODE")) {
			return "SGC.CODE";
		}
		else if (property.equals("SGC.DESCRIPTION")) {
			return "SGC.DESCRIPTION";
		}
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Returns the description of parentID in languageID from SIZEDEFINITION_DESC, or null when an
	 * error is handled.
	 */
	public String getDescription(Transaction trans, long parentID, long languageID) throws ServerArchipelException{
		try{
			Connection con = trans.getConnection();
			return pdDescriptionObject.getDescription(con, parentID, languageID);
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}
	
	/**
	 * Returns the cached "*" size ID without needing a caller's transaction. Only when nothing is
	 * cached does it borrow a transaction from TransactionManager, run the query overload and
	 * release the transaction in finally. A cached -999 throws ExhaustedResultSetException. If the
	 * handler returns after an error, -1 is returned.
	 */
	public long getSizeStarID() throws ServerArchipelException{
		if (sizeStarID == -999) {
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		}
		if (sizeStarID != -1) {
			return sizeStarID;
		}

		Transaction trans = null;
		long id = -1;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			id = getSizeStarID(trans);
		}
		catch (Exception ex) { 
			ExceptionHandlerServer.handle(ex); 
		}
		finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return id;
	}

	/**
	 * Looks up the ID of the size whose code is "*" once and caches it in the static field. Writes
	 * to the field hold the class lock and reads do not, so two threads that find -1 may both run
	 * the same query before either stores the result.
	 */
	public long getSizeStarID(Transaction trans) throws ServerArchipelException{
		if (sizeStarID == -999) {
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		}
		if (sizeStarID != -1) {
			return sizeStarID;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;

		try{
			String sqlStatement = "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			// No "*" row: -999 is cached first so later calls fail at once, then
			// ExhaustedResultSetException is thrown into the catch below. If
			// ExceptionHandlerServer.handle returns instead of throwing, execution reaches the
			// final assignment and the cache is set back to -1.
			if (!rs.next()) {
				synchronized (PDSizeDefinition.class) { sizeStarID = -999; }
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			id = rs.getLong(1);
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}

		// On success id holds the row's ID, and the class lock guards this write to the field
		// shared by all instances.
		synchronized (PDSizeDefinition.class) { sizeStarID = id; }

		return id;
	}
	
	/**
	 * Uses the transaction's connection and user ID.
	 */
	public void storeLink(Transaction trans, SizeDefinition size) throws ServerArchipelException{
		storeLink(trans.getConnection(), size, trans.getSysUserID());
	}
	
	/**
	 * Prepares STORELINK and runs it. SQL errors, and errors while closing, go to
	 * ExceptionHandlerServer.handle instead of leaving as SQLException.
	 */
	public void storeLink(Connection con, SizeDefinition size, long sysUserID) throws ServerArchipelException{
		PreparedStatement stmt = null;

		try{
			//Store link table record
			stmt = con.prepareStatement(STORELINK);
			storeLink(stmt, size, sysUserID);
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try{
				DbUtils.close(stmt);
			}
			catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Binds STORELINK in placeholder order (code, user, current time, size ID), runs it and closes
	 * stmt, so the caller cannot reuse the statement. Zero matching link rows is not reported.
	 */
	public void storeLink(PreparedStatement stmt, SizeDefinition size, long sysUserID) throws SQLException{
		stmt.setString(1, size.getCode());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, size.getID());
		stmt.executeUpdate();
		stmt.close();
	}	
	
	/**
	 * Sets size's productSizeDefined flag from one value computed by the SQL fragment of
	 * PDWearerInventory.getExistPLPCForWearerInventory, evaluated on the SIZEDEFINITION row of
	 * size. The star ID is fetched before the try, so a failure there propagates instead of
	 * reaching the handler. A missing row raises ExhaustedResultSetException inside the try, so
	 * the handler receives it.
	 */
	public void loadProductSizeDefined(Transaction trans, SizeDefinition size, long customerID, long prodID) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date now = new Date(System.currentTimeMillis());
		long sizeStarID = getSizeStarID(trans);

		try{
			String LOAD_SIZE_DEFINED = " select " +
				PDWearerInventory.getExistPLPCForWearerInventory(null, true, false) + 
				"   from SIZEDEFINITION where sizedefinition_id = ? ";
		
			stmt = trans.getConnection().prepareStatement( LOAD_SIZE_DEFINED );
			
			// The seven values must match the fragment's placeholders followed by the where
			// clause: customer, product, size, "*" size, today twice, and last the size ID for
			// sizedefinition_id = ?.
			int index = 1;
			stmt.setLong( index++, customerID );
			stmt.setLong( index++, prodID );
			stmt.setLong( index++, size.getID() );
			stmt.setLong( index++, sizeStarID );
			stmt.setDate( index++, now );
			stmt.setDate( index++, now );
			stmt.setLong( index++, size.getID() );
			
			rs = stmt.executeQuery();

			if (rs.next()){
				// equalsIgnoreCase, so "y" also counts as defined; any other value gives false.
				size.setProductSizeDefined(rs.getString(1).equalsIgnoreCase("Y"));
			}
			else{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex, "", getSession());
		}
		finally{
			try{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex, "", getSession());
			}				
		}			
	}


	/**
	 * Uses the transaction's connection and user ID.
	 */
	public void createLink(Transaction trans, SizeDefinition size) throws ServerArchipelException{
		createLink(trans.getConnection(), size, trans.getSysUserID());
	}
	
	/**
	 * Prepares CREATELINK and runs it. SQL errors, and errors while closing, go to
	 * ExceptionHandlerServer.handle.
	 */
	public void createLink(Connection con, SizeDefinition size, long sysUserID) throws ServerArchipelException{
		PreparedStatement stmt = null;

		try{
			//Create link table record
			stmt = con.prepareStatement(CREATELINK);
			createLink(stmt, size, sysUserID);
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try{
				DbUtils.close(stmt);
			}
			catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Binds CREATELINK with the size ID as both the link row's own ID and its size ID, so the link
	 * key equals the size key, then runs the insert and closes stmt.
	 */
	public void createLink(PreparedStatement stmt, SizeDefinition size, long sysUserID) throws SQLException{
		stmt.setLong(1, size.getID());
		stmt.setLong(2, size.getID());
		stmt.setString(3, size.getCode());
		stmt.setString(4, size.getLegacySizeCode());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Clears references to size id. Link rows are kept but lose their size ID and receive the
	 * current user and time. olditemtonewitem rows whose new size is this ID are deleted. Errors
	 * from either statement go to ExceptionHandlerServer.handle.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try	{
			//Update sizedefinition_link set sizedefinition_id = null
			String sqlStatement = "update sizedefinition_link set sizedefinition_id = null, "
					+ "SYSTEMUSER_ID = ? , "
					+ "TIMESTAMP = ? "
					+ "where sizedefinition_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();

			//Delete table olditemtonewitem
			sqlStatement = "delete from olditemtonewitem where newsizedefinition_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();

		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			try{
				DbUtils.close(stmt);
			}
			catch (Exception e)	{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Returns every size definition ordered by code. Each one carries a single description flagged
	 * 'X' with no language attached.
	 */
	public ArrayList getAllSizeDefinitions(Transaction trans, long languageID, boolean onlyActive) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try{
			// Eager loading of descriptions for front-end
			String sqlStatement =
				"SELECT SIZEDEFINITION_ID, CODE, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ " "
					+ " FROM SIZEDEFINITION ";

			sqlStatement = sqlStatement.concat(" ORDER BY CODE ");

			stmt = con.prepareStatement(sqlStatement);

			// Bind the language variable for eager loading of descriptions
			stmt.setLong(1, languageID);

			rs = stmt.executeQuery();
			al = new ArrayList<SizeDefinition>(rs.getFetchSize());

			while (rs.next()){
				SizeDefinition sdef = new SizeDefinition(rs.getLong(1));
				sdef.setCode(rs.getString(2));
				// Load descriptions using the common method
				String description = rs.getString(3);
				// When the size has no description in languageID, the helper is asked for one in
				// the session's current language and locale instead.
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", sdef.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				}
				sdef.addDescription(new DescriptionObject('X', null, description));

				al.add(sdef);
			}
		}
		catch (Exception e)		{
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the unfinished size ID of sizeID only when the product has that size in PRODUCTSIZE.
	 * It returns 0 when there is no such row, when the column is SQL null because getLong then
	 * gives 0, or when an error is handled.
	 */
	public long getUnfinishedSizeID(Transaction trans, long productID, long sizeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = "select a.unfinishedsizedefinition_id from sizedefinition a, productsize b "
					+ "where a.sizedefinition_id = ? "
					+ "and a.sizedefinition_id = b.sizedefinition_id "
					+ "and b.product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeID);
			stmt.setLong(2, productID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		}
		catch (Exception e)		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally	{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Declares no checked exception: failures of getSizeStarID(trans) go to handleWithLogOnly with
	 * the "Special_size" message, and the return value is then the -1 that id started with.
	 */
	public long getSpecialSizeID(Transaction trans){
		long id = -1;

		try{
			id = getSizeStarID(trans);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Special_size"));
		}

		return id;
	}
	
	/**
	 * Lists the distinct sizes of productID that have stock quantity rows at locationID, ordered
	 * by code. Stock quantity is joined to reservation per grade and then to stock definition per
	 * item. The description is in the session language, or comes from the helper when the
	 * subselect gives null.
	 */
	public ArrayList getAllStockRoomSize(Transaction trans, long locationID, long productID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;

		try{
			String descrColumn = 
				""
					+ PersistenceDelegate.getCFsDescriptionSubSelect(
						"S.SIZEDEFINITION_ID",	
						"SIZEDEFINITION",
						"" + getSession().getCurrentLanguage().getID() );

			sqlStatement =
				"select distinct  s.sizedefinition_id , s.code ,  " 
				+ descrColumn 
				+ " from stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq , sizedefinition s " 
				+ " where  srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and "
				+ " sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and  "
				+ " sq.stockroomlocation_id = ? and sdi.product_id = ?   and sdi.sizedefinition_id = s.sizedefinition_id" 
				+ " ORDER BY s.code ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, locationID);
			stmt.setLong(2, productID);

			rs = stmt.executeQuery();
			all = new ArrayList<SizeDefinition>(rs.getFetchSize());
			while (rs.next()){
				SizeDefinition sd = new SizeDefinition(rs.getLong(1));
				sd.setCode(rs.getString(2));
				String description = rs.getString(3);
				if (description == null) {
					//se la descrizione è a nulla carico da descr_objects.
					description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", sd.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				}					
				sd.addDescription(new DescriptionObject('X', null, description));
				all.add(sd);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
	/**
	 * Creates an alternative size for each list entry whose db flag is not 'D'; a null or empty
	 * list does nothing. The first create that fails stops the loop, and its error goes to
	 * ExceptionHandlerServer.handle.
	 */
	private void addAllSizeDefinitions(Transaction trans, ArrayList altSizeDefs) throws ServerArchipelException {
		if(altSizeDefs == null || altSizeDefs.size() == 0){
			return;
		}   

		try{
			
			Iterator it = altSizeDefs.iterator();
			
			while (it.hasNext()){
				AlternativeSizeDefinition asd = (AlternativeSizeDefinition)it.next();
				if(asd.getDbFlag() != 'D'){
					// Create the Alt. Size Definition Object
					pdAlternativeSizeDefinition.create(trans,  asd);
				}
			}	
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		return;
	}

	/**
	 * Deletes every alternative size stored for sizeID, and hands any error to
	 * ExceptionHandlerServer.handle.
	 */
	private void removeAllAltSizeDefinitions(Transaction trans, long sizeID) throws ServerArchipelException {

		try{			
			pdAlternativeSizeDefinition.removeAllPerSize(trans, sizeID);			
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		
		return;
	}

	/**
	 * Matches rows whose unfinished size is sizeID and returns that same column, so a non-zero
	 * result equals sizeID and shows some size uses it as its unfinished size. 0 means none, or a
	 * handled error. Example: if size 40 lists 15 as its unfinished size, passing 15 returns 15,
	 * and passing 40 returns 0 when no size lists 40.
	 */
	public long getUnfinishedSizeID(Transaction trans, long sizeID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try	{
			String sqlStatement = "select a.unfinishedsizedefinition_id from sizedefinition a  where a.unfinishedsizedefinition_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		}
		catch (Exception e)		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally	{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns ProductConversionSize entries flagged 'I', each with a source size holding ID and
	 * code. They cover the sizes of productID that customers matching customerID on the customer
	 * column customerField have active today in PRODUCTLISTPERCUSTOMER. If such a customer's list
	 * holds the "*" size for the product, every PRODUCTSIZE size of the product is added too.
	 * Returns null after a handled error.
	 */
	public ArrayList getAllSizesForConversion(Transaction trans, long customerID, String customerField, long productID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try{

			// customerField is written into the text twice as a column of customer c, so it must
			// name a column of that table that can be compared with customerID.
			sqlStatement = 
				"  select sd.sizedefinition_id, "+
				"         sd.code "+
				"    from sizedefinition sd "+
				"   where sd.sizedefinition_id in ( "+
				"            select plpc.sizedefinition_id "+
				"              from productlistpercustomer plpc, customer c "+
				"              where plpc.customer_id = c.customer_id "+
				"                and plpc.dateactive <= ? "+
				"                and plpc.dateinactive > ?"+
				"                and plpc.product_id = ?"+
				"                and c." + customerField + " = ? "+
				"            union "+ 
				"            select ps.sizedefinition_id "+
				"              from productsize ps "+
				"             where ps.product_id = ? "+
				"               and exists ( "+
				"                      select plpc.sizedefinition_id "+
				"                        from productlistpercustomer plpc, customer c "+
				"                       where plpc.customer_id = c.customer_id "+
				"                         and plpc.dateactive <= ? "+
				"                         and plpc.dateinactive > ? "+
				"                         and plpc.product_id = ? "+
				"                         and plpc.sizedefinition_id = ? " +
				"                         and c." + customerField + " = ?"+
				"                   ) "+
				"         ) ";

			stmt = con.prepareStatement(sqlStatement);

			// Ten values in text order: today twice, product and customer for the first branch;
			// product for PRODUCTSIZE; then today twice, product, the "*" size ID and customer for
			// the exists check. On a cache miss, getSizeStarID() with no argument borrows a
			// separate transaction from TransactionManager.
			int idx = 1;
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, getSizeStarID());
			stmt.setLong(idx++, customerID);

			rs = stmt.executeQuery();

			resultArrayList = new ArrayList<SizeDefinition>(rs.getFetchSize());

			while (rs.next()){
				idx = 1;
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				ProductConversionSize pcs = new ProductConversionSize();
				pcs.setSourceSizeDefinition(size);
				pcs.setDbFlag('I');
				size.setCode(rs.getString(idx++));

				resultArrayList.add(pcs);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally	{
			DbUtils.close(rs, stmt );
		}

		return resultArrayList;
	}
	
	/**
	 * Builds one ProductConvWrInventory, flagged 'I', per wearer inventory of productId whose
	 * wearer belongs to a customer matching customerID on customerField and whose inactive date is
	 * on or after startDate. Each entry holds a DTO with customer and wearer data and a
	 * WearerInventory with finishing method, size and optional emblem template. Inner joins drop
	 * inventories without a matching finishing method or size, while the emblem is outer-joined.
	 * After a handled error the result may be null or partial.
	 */
	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(Transaction trans, long customerID, String customerField, long productId, java.sql.Date startDate) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConvWrInventory> ret = null;

		try{
			String sqlStatement =
				"SELECT we.weareremployment_id, c.customer_id, c.customernumber, c.name, w.wearernumber, w.fullname, we.sequencenumber \n" +
				"       , wi.wearerinventory_id, wi.dateactive, wi.dateinactive, wi.maxinventory, wi.maxfreeofcharge \n" +
				"       , wi.finishingmethod_id, fm.code \n" +
				"       , wi.sizedefinition_id, sz.code \n" +
				"       , wi.emblemtemplate_id, et.code, et.description \n" +
				"FROM wearerinventory wi \n" +
				"        LEFT OUTER JOIN emblemtemplate et ON wi.emblemtemplate_id = et.emblemtemplate_id \n" +
				"     , weareremployment we, wearer w, customer c \n" +
				"     , finishingmethod fm, sizedefinition sz \n" +
				"WHERE wi.weareremployment_id = we.weareremployment_id \n" +
				"      AND we.wearer_id = w.wearer_id \n" +
				"      AND w.customer_id = c.customer_id \n" +
				"      AND fm.finishingmethod_id = wi.finishingmethod_id \n" +
				"      AND sz.sizedefinition_id = wi.sizedefinition_id \n" +
				"      AND c." + customerField + " = ? \n" +
				"      AND wi.product_id = ? \n" +
				"      AND wi.dateinactive >= ? \n" +
				"";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productId);
			stmt.setDate(idx++, startDate);

			rs = stmt.executeQuery();

			ret = new ArrayList<ProductConvWrInventory>(rs.getFetchSize());

			ProductConvWrInventory p = null;
			DTOProductConvWrInventory dto = null;
			WearerInventory wi = null;
			long id = -1L;
			while (rs.next()){
				idx = 1;
				dto = new DTOProductConvWrInventory(rs.getLong(idx++));
				dto.setCustomerId(rs.getLong(idx++));
				dto.setCustomerNumber(rs.getLong(idx++));
				dto.setCustomerName(rs.getString(idx++));
				dto.setWearerNumber(rs.getLong(idx++));
				dto.setWearerName(rs.getString(idx++));
				dto.setWearerEmploymentSequenceNumber(rs.getInt(idx++));
				
				wi = new WearerInventory(rs.getLong(idx++));
				wi.setDateActive(rs.getDate(idx++));
				wi.setDateInActive(rs.getDate(idx++));
				wi.setMaxInventory(rs.getInt(idx++));
				wi.setMaxFreeOfCharge(rs.getInt(idx++));
				
				wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wi.getFinishingMethod().setCode(rs.getString(idx++));
				
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wi.getSizeDefinition().setCode(rs.getString(idx++));
				
				// Emblem template columns are 17 to 19. When the ID is null, idx is moved past
				// code and description, so a column added after them would still be read at the
				// right position.
				id = rs.getLong(idx++);
				if (!rs.wasNull()){
					wi.setEmblemTemplate(new EmblemTemplate(id));
					wi.getEmblemTemplate().setCode(rs.getString(idx++));
					wi.getEmblemTemplate().setDescription(rs.getString(idx++));
				}
				else{
					idx++;idx++;
				}
				
				p = new ProductConvWrInventory();
				p.setDbFlag('I');
				p.setDtoWearerInfo(dto);
				p.setWearerInventory(wi);
				
				ret.add(p);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			DbUtils.close(rs, stmt );
		}
		return ret;
	}
	
	/**
	 * Sets STANDARDLENGTH from 'Y' to 'N' on the PRODUCTSIZE rows of the size. On create it always
	 * runs; on store it runs only when the grouping code changes. The stored grouping ID is read
	 * from SIZEDEFINITION and converted by ABSUtil.toInt with -1 as the fallback, and the new one
	 * is -1 when the object has none. Example: stored 5, object null compares 5 with -1, so the
	 * flags are reset; stored 5, object 5 returns early.
	 */
	protected void updateProductSizeStandardLength(Transaction trans, PersistentObject obj, boolean forCreate) throws ServerArchipelException {    
		SizeDefinition sd = (SizeDefinition) obj;
		if (!forCreate) {
			long actualSizeGroupingCodeID = -1;
			long updatedSizeGroupingCodeID = -1;
			{//Takes the actual SizeGroupingCodeID 
				String sqlString = " SELECT SD.SIZEGROUPINGCODE_ID FROM SIZEDEFINITION SD WHERE 1 = 1  ";
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("SD.SIZEDEFINITION_ID", 1, sd.getID(), 9);
				actualSizeGroupingCodeID = ABSUtil.toInt(this.selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
			}
			//Takes the SizeGroupingCodeID from the new SizeDef
			updatedSizeGroupingCodeID = (sd.getSizeGroupingCode() != null) ? sd.getSizeGroupingCode().getID() : -1;
			if (updatedSizeGroupingCodeID == actualSizeGroupingCodeID) {
				return;
			}						
		}
    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try	{			
			sqlStatement = 								
				" UPDATE PRODUCTSIZE PS " 
				+ "       SET PS.STANDARDLENGTH = 'N' "
				+ "   WHERE PS.SIZEDEFINITION_ID = ? "
				+ "      AND PS.STANDARDLENGTH = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sd.getID());
			stmt.execute();								

		}
		catch (Exception e)	{
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			try	{								
										
				if (stmt != null){
					stmt.close();
				}
			}
			catch (Exception e)	{
				ExceptionHandlerServer.handle(e);
			}
		}
	}	
	
	/**
	 * Lists the distinct sizes customerID has for productID in a product list active today, with
	 * descriptions in languageID. If that list is exactly the "*" size, it is replaced by all
	 * PRODUCTSIZE sizes of the product. Returns null after a handled SQLException; getSizeStarID
	 * runs before the try, so its failure propagates.
	 */
	public ArrayList<SizeDefinition> getAllSizesForWebAvgDelivery(Transaction trans,
																  long customerID,
																  long productID,
																  long languageID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;
		String sqlStatement = null;
		Date today = new Date(System.currentTimeMillis());
		long sizeStarID = getSizeStarID(trans);
		
		try{
			sqlStatement = 
				new StringBuilder()
						.append("select distinct PLPC.SIZEDEFINITION_ID, SD.CODE, ")
						.append(getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION"))
						.append(" ")
						.append("from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD ")
						.append("where PLPC.CUSTOMER_ID = ? ")
						.append("and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ")
						.append("and PLPC.DATEACTIVE <= ? ")
						.append("and PLPC.DATEINACTIVE >= ? ")
						.append("and PLPC.PRODUCT_ID = ? ")
						.append("order by SD.CODE ")
						.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			// Position 1 is the language placeholder left by the two-argument description
			// subselect, ahead of customer, today twice and product.
			stmt.setLong(1, languageID);
			stmt.setLong(2, customerID);
			stmt.setDate(3, today);
			stmt.setDate(4, today);
			stmt.setLong(5, productID);

			rs = stmt.executeQuery();
			list = new ArrayList<SizeDefinition>(rs.getFetchSize());
			
			while (rs.next()){
				SizeDefinition size = new SizeDefinition(rs.getLong(1));
				size.setCode(rs.getString(2));
				String description = rs.getString(3);
				if (description == null) {					
					description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", size.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				}					
				size.addDescription(new DescriptionObject('X', null, description));
				
				list.add(size);
			}
			
			//Verify if the list of sizes contains only the "*" size.
			if (list != null && list.size() == 1)
			{
				SizeDefinition size = (SizeDefinition) list.get(0);
			
				if (size.getID() == sizeStarID)
				{
					//Take all the available sizes for the specified product.
					DbUtils.close(stmt);
					
					sqlStatement = 
						new StringBuilder()
								.append("select distinct SD.SIZEDEFINITION_ID, SD.CODE, ")
								.append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION"))
								.append("from PRODUCTSIZE PS, SIZEDEFINITION SD ")
								.append("where PS.PRODUCT_ID = ? ")
								.append("and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ")
								.append("order by SD.CODE ")
								.toString();						

					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, languageID);
					stmt.setLong(2, productID);
		
					rs = stmt.executeQuery();
					list = new ArrayList<SizeDefinition>(rs.getFetchSize());
			
					while (rs.next()){
						size = new SizeDefinition(rs.getLong(1));
						size.setCode(rs.getString(2));
						String description = rs.getString(3);
						if (description == null) {					
							description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", size.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
						}					
						size.addDescription(new DescriptionObject('X', null, description));
				
						list.add(size);
					}
				}
			}
		}
		catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return null;
		}
		finally	{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	/**
	 * Lists each size used by a product of merchandise type 3 or less that appears in the product
	 * list of any given customer. The description is in the session language, or the code when
	 * none exists. A null or empty customer list returns null at once. Customer IDs go into the
	 * SQL text as an IN list, not as bound values, so only the language is bound.
	 */
	public ArrayList<SizeDTO> getAllSizesForRA(Transaction trans, List<Customer> customerList) throws ServerArchipelException{

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SizeDTO> list = null;
		String sqlStatement = null;

		try{
			
			if(customerList == null || customerList.size() < 1){
				return null;
			}
						
			sqlStatement = 
				  "select s.sizedefinition_id,\n" 
						  + "       nvl((select description\n"
					      + "             from sizedefinition_desc sd\n"
					      + "            where sd.sizedefinition_id = s.sizedefinition_id\n"
					      + "              and sd.language_id = ?),\n"
					      + "           s.code) description\n"
					      + "  from sizedefinition s\n"
					      + " where s.sizedefinition_id in\n"
					      + "       (select ps.sizedefinition_id\n"
					      + "          from productsize ps\n"
					      + "         where ps.product_id in\n"
					      + "               (select p.product_id\n"
					      + "                  from product p\n"
					      + "                 where p.typeofmerchandise <= 3\n"
					      + "                   and p.product_id in\n"
					      + "                       (select pl.product_id\n"
					      + "                          from productlistpercustomer pl\n"
					      + "                         where pl.customer_id in\n ";
			// Example: customers 12 and 34 give "(12, 34)", with the last entry closing the list;
			// ")))" then closes the three nested subselects opened before it.
			StringBuilder customerIDs = new StringBuilder("(");
			Iterator<Customer> it = customerList.iterator();
			int index = 1;
			while (it.hasNext()) {
				Customer cust = it.next();
				ABSUtil.concatenateStringsToStringBuilder(customerIDs, new String[] { cust.getID()+ (index == customerList.size() ? ")" : ", ")} );
				index++;
			}
			sqlStatement = sqlStatement + customerIDs.toString() + ")))";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			
			rs = stmt.executeQuery();
			list = new ArrayList<SizeDTO>(rs.getFetchSize());
			
			while (rs.next()){
				SizeDTO sizeDTO = new SizeDTO();
				sizeDTO.setId(rs.getLong(1));
				sizeDTO.setSizeDescription(rs.getString(2));
				list.add(sizeDTO);
			}
			
		}
		catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return null;
		}
		finally	{
			DbUtils.close(rs, stmt);
		}
		return list;
	
	}
	
	/**
	 * looks for a size definition with the same code (for a certain product and aggSuppl size), among the sizes of one of the different products
	 */
	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(Transaction trans, long productID, long aggSupplierProductSizeID)
	throws ServerArchipelException {
		// Returns the first size of productID whose code equals the code of the size behind
		// aggSupplierProductSizeID, with only ID and code set. Returns null when none matches or
		// when an error is handled. The subselect is compared with =, so it must yield at most one
		// code.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SizeDefinition size = null;
		
		try {
		    String sqlStatement = 
		    	" SELECT sd.sizedefinition_id, sd.code" + 
		        "   FROM productsize ps, sizedefinition sd" +
		        "  WHERE ps.sizedefinition_id = sd.sizedefinition_id" + 
		        "    AND ps.product_id = ?" + 
		        "    AND sd.code = (SELECT sd2.code" + 
		        "                     FROM aggsupplierproductsize aggsps, sizedefinition sd2" +
		        "                    WHERE aggsps.sizedefinition_id = sd2.sizedefinition_id" + 
		        "                      AND aggsps.aggsupplierproductsize_id = ?) ";

		    stmt = con.prepareStatement(sqlStatement);

		    int idx = 1;
		    stmt.setLong(idx++, productID);
		    stmt.setLong(idx++, aggSupplierProductSizeID);
		    rs = stmt.executeQuery();

		    if (rs.next()) {
		        size = new SizeDefinition(rs.getLong(1));
		        size.setCode(rs.getString(2));	        
		   }
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
	    }
	    finally	{
	        DbUtils.close(rs, stmt);
	    }

		return size;
	}
	
		
	/**
	 * retrieves all the sizes that have <br>
	 * 1) a product size for the product with sizedefinition_id 
	 * 2) a prodsizeaggsupplprodsize for the product with sizedefinition_id AND aggsupplierproductsize_id 
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(Transaction trans, long productID, long aggSupplierProductSizeID) throws ServerArchipelException{
		// Values are bound in the order they occur in EXISTS: aggregate supplier product size
		// first, then product. Returns an empty list when nothing matches and null after a handled
		// error.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SizeDefinition> resultArrayList = new ArrayList<SizeDefinition>();
		String sqlStatement = null;

		try{
		// The three-argument subselect writes the session language ID into the text, so no
		// language placeholder needs binding.
		sqlStatement = 
					new StringBuilder()
							.append("  SELECT SD.SIZEDEFINITION_ID, SD.CODE,\n")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID())))
							.append("  FROM SIZEDEFINITION SD, PRODUCTSIZE PS\n")
							.append(" WHERE PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n")
							.append("   AND EXISTS (SELECT 1\n")
							.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n")
							.append("         WHERE PS.PRODUCT_ID = PSA.PRODUCT_ID\n")
							.append("						AND PSA.SIZEDEFINITION_ID =SD.SIZEDEFINITION_ID\n")
							.append("           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?\n")
							.append("           AND PSA.PRODUCT_ID = ?)")
							.toString();

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, aggSupplierProductSizeID);
			stmt.setLong(idx++, productID);

			rs = stmt.executeQuery();

			while (rs.next()){
				idx = 1;
				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				resultArrayList.add(sizeDefinition);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally	{
			DbUtils.close(rs, stmt );
		}

		
		return resultArrayList;
	}
	
	/**
	 * retrieves all the sizes that have <br>
	 * 1) a product size for the product with sizedefinition_id 
	 * 2) a prodsizeaggsupplprodsize for the product with sizedefinition_id AND aggsupplierproductsize_id for which the underlying aggsupplierproducsize has aggsupplierproduct_id 
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(Transaction trans, long productID, long aggSupplierProductID) throws ServerArchipelException{
		// Same shape as the method above, but the aggregate supplier product size is reached
		// through AGGSUPPLIERPRODUCTSIZE, so any size of aggSupplierProductID qualifies. Binds
		// that ID, then the product.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SizeDefinition> resultArrayList = new ArrayList<SizeDefinition>();
		String sqlStatement = null;

		try{
						
			sqlStatement = 
					new StringBuilder()
							.append("  SELECT SD.SIZEDEFINITION_ID, SD.CODE,\n")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID())))
							.append("  FROM SIZEDEFINITION SD, PRODUCTSIZE PS\n")
							.append(" WHERE PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n")
							.append("   AND EXISTS (SELECT 1\n")
							.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCTSIZE ASPS\n")
							.append("         WHERE PSA.PRODUCT_ID = PS.PRODUCT_ID\n")
							.append("           AND PSA.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n")
							.append("           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n")
							.append("           AND ASPS.AGGSUPPLIERPRODUCT_ID = ?\n")
							.append("           AND PSA.PRODUCT_ID = ?) ")
							.toString();

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, aggSupplierProductID);
			stmt.setLong(idx++, productID);

			rs = stmt.executeQuery();

			while (rs.next()){
				idx = 1;
				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				resultArrayList.add(sizeDefinition);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally	{
			DbUtils.close(rs, stmt );
		}

		
		return resultArrayList;
	}
	
	/**
	 * retrieves all the sizes that have <br>
	 * 1) a product size for the product with sizedefinition_id 
	 * 2) a prodsizeaggsupplprodsize for the product with sizedefinition_id AND aggsupplierproductsize_id for which the underlying aggsupplierproduct has suppliermodel_id 
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(Transaction trans, long productID, long supplierModelID) throws ServerArchipelException{
		// Adds AGGSUPPLIERPRODUCT to the EXISTS chain, so any aggregate supplier product of
		// supplierModelID qualifies. Binds the model ID, then the product; null after a handled
		// error.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SizeDefinition> resultArrayList = new ArrayList<SizeDefinition>();
		String sqlStatement = null;

		try{
						
			sqlStatement = 
					new StringBuilder()
							.append("  SELECT SD.SIZEDEFINITION_ID, SD.CODE,\n")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID())))
							.append("  FROM SIZEDEFINITION SD, PRODUCTSIZE PS\n")
							.append(" WHERE PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n")
							.append("   AND EXISTS (SELECT 1\n")
							.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP\n")
							.append("         WHERE PSA.PRODUCT_ID = PS.PRODUCT_ID\n")
							.append("           AND PSA.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n")
							.append("           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n")
							.append("           AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n")
							.append("           AND ASP.SUPPLIERMODEL_ID = ?\n")
							.append("           AND PSA.PRODUCT_ID = ?) ")							
							.toString();

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, supplierModelID);
			stmt.setLong(idx++, productID);

			rs = stmt.executeQuery();

			while (rs.next()){
				idx = 1;
				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				resultArrayList.add(sizeDefinition);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally	{
			DbUtils.close(rs, stmt );
		}

		
		return resultArrayList;
	}
	
	/**
	 * Lists distinct size IDs with their description in the session language for buffer info rows
	 * of plantID whose product link ID is productID. The size is matched on
	 * ubi.sizedefinition_link_id, which createLink fills with the same value as the size ID. The
	 * inner join leaves out sizes without a description in that language, and each DTOCode gets an
	 * empty code. After a handled error the list may be partial.
	 */
	public List<DTOCode> findAllSizeDefinitionsForProcessBuffer(Transaction trans, long productID, long plantID) throws ServerArchipelException {
		String sql = 
				"SELECT DISTINCT sd.sizedefinition_id, sd.description \n" +
				"  FROM uniqueitembufferinfo ubi JOIN sizedefinition_desc sd ON sd.sizedefinition_id = ubi.sizedefinition_link_id \n" +
			 	" WHERE ubi.plant_id = ? \n" +
				"   AND ubi.product_link_id = ? \n" +
				"   AND sd.language_id = ?";
		
		List<DTOCode> sizeDefinitions = new ArrayList<DTOCode>();
		
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			stmt.setLong(3,getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				DTOCode sizeDefinition = new DTOCode(rs.getLong(1),"",rs.getString(2));
				sizeDefinitions.add(sizeDefinition);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	    }
		finally	{
			DbUtils.close(rs, stmt );
		}
				
		return sizeDefinitions ;
	}

	/**
	 * Returns ID, code and description for the given size IDs; through NVL, the description falls
	 * back to the code when none exists in languageId. ABSUtil.prepareConditionsForSqlInSplitted
	 * writes the ID condition into the text, so languageId is the only bound value. Results come
	 * in database order, not in the order of the input list.
	 */
	public List<ItemDispenseSizeDefinitionDTO> getAllSizeDefinition(Transaction trans, List<Long> sizeDefinitionIds, long languageId ) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseSizeDefinitionDTO> sizeDefinitionList = new ArrayList<ItemDispenseSizeDefinitionDTO>();
		
		try {
			
		    String sqlStatement = "select S.SIZEDEFINITION_ID, \r\n" + 
		    		"       S.CODE, \r\n" + 
		    		"       NVL((select DESCRIPTION \r\n" + 
		    		"              from SIZEDEFINITION_DESC SD \r\n" + 
		    		"             where SD.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID \r\n" + 
		    		"               and SD.LANGUAGE_ID = ?), \r\n" + 
		    		"       S.CODE) DESCRIPTION \r\n" + 
		    		"  from SIZEDEFINITION S \r\n" + 
		    		" where " + 
		    		ABSUtil.prepareConditionsForSqlInSplitted("S.SIZEDEFINITION_ID", sizeDefinitionIds, sizeDefinitionIds.size()); 

		    stmt = con.prepareStatement(sqlStatement);
		    stmt.setLong(1, languageId);
		    
		    rs = stmt.executeQuery();
		    
		    while(rs.next()) {
		    	
		    	int index = 1;
		    	ItemDispenseSizeDefinitionDTO sizeDef = new ItemDispenseSizeDefinitionDTO();
		    	sizeDef.setId(rs.getLong(index++));
		    	sizeDef.setCode(rs.getString(index++));
		    	sizeDef.setDescription(rs.getString(index++));
		    	sizeDefinitionList.add(sizeDef);
		    }
		    
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(rs, stmt );
		}
		return sizeDefinitionList;
	}
	
}
