/*
 * Reads and writes the rows that tie scanned items to a cleanroom batch, and builds the batch
 * reports and bulk updates that rest on those rows. The constructor gives the inherited statement
 * slots the insert, update, delete, single-row select and lock SQL, and createOrStore and loadInfo
 * bind and read columns in the same fixed order those statements list them. The report methods
 * read an item either from UNIQUEITEM or from RAGGEDITEM. getCleanroomBatchViewContents runs four
 * grouped queries in sequence (scan in, scan out, count in, count out) and merges their rows into
 * one DTO per group. Each method works on the connection of the Transaction it is given, and many
 * pass caught exceptions to ExceptionHandlerServer.handle.
 */
package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for CleanroomBatchContent; the statement slots, getSQLWhere, doBindVariables,
 * getParams, getTableNextID and getSession it uses are inherited, not defined here.
 */
@Repository
public final class PDCleanroomBatchContent extends PersistenceDelegate<CleanroomBatchContent> implements IPDCleanroomBatchContent {
	/**
	 * Used only by updateCleanCountsForCleanroomBatch, to create a clean count delivery when the
	 * adding UPDATE matched no existing row.
	 */
	private IPDCleanCountDelivery pdCleanCountDelivery;
	/**
	 * Called once for every DTO that getDTOCleanRoomBatchDetailFromRS builds, to set the DTO's
	 * sterilization-required flag.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Loads the full sterilization run after getSterilizationRunForCleanroomBatchContent has found
	 * its id.
	 */
	private IPDSterilizationRun pdSterilizationRun;
	
	/**
	 * Fills the inherited statement slots once per instance. The lock statement's syntax is chosen
	 * here by isOracleServer, so it reflects the database type known when the delegate is built.
	 */
	public PDCleanroomBatchContent() { 
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord(); 
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	//collection
	public ArrayList<CleanroomBatchContent> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Runs the select-all query, optionally narrowed by the selection criteria, and maps each
		// row to a shallow CleanroomBatchContent whose references carry only ids.
		Connection con = trans. getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		ArrayList<CleanroomBatchContent> al = null;
		CleanroomBatchContent cleanroombatchcontent;
    
		try {
			// The base query already ends in a WHERE clause, so any predicate from the criteria is
			// joined with a leading AND.
			String sqlStatement = getSQLSelectAll();
			// Add the predicate
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement=sqlStatement.concat(" AND "+sqlWhere);
      
      
			// Placeholders are bound only when getSQLWhere produced text, so criteria that yield
			// no predicate must also contribute no parameters.
			stmt = con.prepareStatement(sqlStatement);
      
			// Bind the variables
			if(sqlWhere != null)
				doBindVariables(stmt, sc);
      
			rs = stmt.executeQuery();
			// The fetch size is only the list's starting capacity; the list still grows with every
			// row added.
			al = new ArrayList<CleanroomBatchContent>(rs.getFetchSize());

			while (rs.next()) {
				// Column 1 is the content id. The rest are read in the order getSQLSelectAll lists
				// them, so index must advance exactly once per column or every later field shifts.
				long id = rs.getLong(1);
				int index = 2;
				cleanroombatchcontent = new CleanroomBatchContent(id);
				// initialize the fields
				cleanroombatchcontent.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
				// References carry only ids here; the unique item is always built as
				// UniqueItemNonPool whatever kind of item it is.
				cleanroombatchcontent.setUniqueItem(new UniqueItemNonPool(rs.getLong(index++)));
				cleanroombatchcontent.setScanningWorkstation(new Workstation(rs.getLong(index++)));
				cleanroombatchcontent.setProductWeight(rs.getDouble(index++));
				// The batch customer link may be NULL. getLong returns 0 for SQL NULL, so wasNull,
				// not the value, decides between a null reference and a CleanroomBatchCustomer.
				long cleanroomBatchContentId = rs.getLong(index++);
				if(rs.wasNull())
					cleanroombatchcontent.setCleanroomBatchCustomer(null);
				else
					cleanroombatchcontent.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cleanroomBatchContentId));
				cleanroombatchcontent.setCustomerContainer(rs.getString(index++));
				cleanroombatchcontent.setInscanRecord(new Scan(rs.getLong(index++)));
				// Same NULL handling for the optional out-scan: a row with no out-scan gets a null
				// outscan record.
				long outscanRecordId = rs.getLong(index++);
				if(rs.wasNull())
					cleanroombatchcontent.setOutscanRecord(null);
				else
					cleanroombatchcontent.setOutscanRecord(new Scan(outscanRecordId));
				// id is reused for the sterilization run column. When it is NULL the setter is not
				// called at all, so the field keeps what the new object holds; loadInfo instead
				// sets it to null explicitly.
				id = rs.getLong(index++);
				if(!rs.wasNull())
					cleanroombatchcontent.setSterilizationRun(new SterilizationRun(id));
				cleanroombatchcontent.setSystemUserID(rs.getLong(index++));
				cleanroombatchcontent.setTimestamp(rs.getTimestamp(index++));

				al.add(cleanroombatchcontent);
			}
		} catch (Exception e) {
			// Any exception, not only SQLException, goes to the handler. If the handler returns,
			// the method returns al: null when the failure came before the query ran, or a partly
			// filled list when it came during the row loop.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Closing has its own try so that a failure while closing is also passed to the
				// handler and does not escape the finally block.
				DbUtils.close (rs, stmt);
			} catch( Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}  	


	//collection
	public ArrayList<CleanroomBatchContent> getCollectionForTreatmentBatchContent(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Builds content rows already enriched for display: item primary id, customer, wearer,
		// product, size, finishing method with their localized descriptions, and the workstation
		// code, all in one joined query.
		Connection con = trans. getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		ArrayList<CleanroomBatchContent> al = null;
		String sqlStatement;

		// The current session language picks which translation the description sub-selects return.
		// Its value goes into getCFsDescriptionSubSelect as text here, whereas the report methods
		// further down pass "?" and bind the language id.
		long languageID = getSession().getCurrentLanguage().getID();

		try {
		    
		    // The reading loop relies on this select-list order: 22 columns, with each description
		    // sub-select placed right after its entity's id and code. Wearer employment and wearer
		    // name are reached only through the left join whose condition compares ui.poolitem
		    // with the first placeholder, and customer and finishing method are left joins too, so
		    // all of these may be NULL.
		    sqlStatement = " select cbc.cleanroombatchcontent_id, \n"
				+ "       cbc.cleanroombatch_id,\n"
				+ "       cbc.uniqueitem_id,\n"
				+ "       ui.primaryid,\n"
				+ "       c.customer_id,\n"
				+ "       c.name,\n"
				+ "       we.weareremployment_id,\n"
				+ "       w.fullname,\n"
				+ "      p.product_id,\n"
				+ "      p.code,\n"
				+ PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", "
				+ "      sd.sizedefinition_id,\n"
				+ "      sd.code,\n"
				+ PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", "
				+ "      fm.finishingmethod_id,\n"
				+ "      fm.code,\n"
				+ PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) + ", "
				+ "       cbc.scanningworkstation_id,\n"
				+ "       ws.code,\n"
				+ "       cbc.sterilizationrun_id,\n"
				+ "       cbc.systemuser_id,\n"
				+ "       cbc.timestamp\n"
				+ "  from cleanroombatchcontent cbc, \n"
				+ "       uniqueitem ui\n"
				+ "          left outer join uniqueitemnonpool uinp\n"
				+ "               left outer join weareremployment we \n"
				+ "                    left outer join wearer w on w.wearer_id = we.wearer_id\n"
				+ "               on we.weareremployment_id = uinp.weareremployment_id\n"
				+ "          on uinp.uniqueitem_id = ui.uniqueitem_id and ui.poolitem = ?\n"
				+ "          left outer join customer c on c.customer_id = ui.relatedcustomer_id\n"
				+ "          left outer join finishingmethod fm on fm.finishingmethod_id = ui.finishingmethod_id, \n"
				+ "       workstation ws, \n"
				+ "       product p, \n"
				+ "       sizedefinition sd\n"
				+ " where cbc.uniqueitem_id = ui.uniqueitem_id\n"
				+ " and cbc.scanningworkstation_id = ws.workstation_id\n"
				+ " and ui.product_id = p.product_id\n"
				+ " and ui.sizedefinition_id = sd.sizedefinition_id\n";

			// Add the predicate
			String sqlWhere = getSQLWhere(sc);
			// The optional predicate is appended after the fixed join conditions, exactly as in
			// getCollection.
			if (sqlWhere != null)
				sqlStatement=sqlStatement.concat(" AND "+sqlWhere);

			// Placeholder 1 belongs to the join condition, so the criteria binding is told to
			// start at position 2; putting a placeholder earlier in the SQL would shift both.
			stmt = con.prepareStatement(sqlStatement);
			// value compared with ui.poolitem in the non-pool join
			stmt.setInt(1, 2);
			// Bind the variables
			if(sqlWhere != null)
				doBindVariables(2, stmt, sc);
      
			rs = stmt.executeQuery();
			al = new ArrayList<CleanroomBatchContent>(rs.getFetchSize());

			int index;
			while (rs.next()) {
				// index restarts at 1 for every row because the content id is read through it as
				// well.
				index = 1;
				long id = rs.getLong(index++);
				CleanroomBatchContent cleanroombatchcontent = new CleanroomBatchContent(id);
				// initialize the fields
				cleanroombatchcontent.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
				// Every row becomes a UniqueItemNonPool. Where the poolitem join does not match,
				// the wearer employment columns are NULL, which gives a WearerEmploymentLink with
				// id 0 and a null wearer name.
				UniqueItem ui = new UniqueItemNonPool(rs.getLong(index++));
				ui.setPrimaryID(rs.getString(index++));
				// The customer comes from a left join; a NULL customer_id still produces a
				// Customer object, with id 0 because getLong returns 0 for NULL.
				ui.setRelatedCustomer(new Customer(rs.getLong(index++)));
				ui.getRelatedCustomer().setName(rs.getString(index++));
				ui.setLastWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(index++)));
				ui.getLastWearerEmploymentLink().setWearerName(rs.getString(index++));
				ui.setProduct(new Product(rs.getLong(index++)));
				ui.getProduct().setCode(rs.getString(index++));
				ui.getProduct().setDescription(rs.getString(index++));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				ui.getSizeDefinition().setCode(rs.getString(index++));
				ui.getSizeDefinition().setDescription(rs.getString(index++));
				// The finishing method is optional. When its id is NULL, index skips the code and
				// description columns so the workstation columns still line up. Example: the
				// finishing method id is column 15, so index is 16 after reading it; adding 2
				// gives 18, the workstation id.
				long fmId = rs.getLong(index++);
				if (!rs.wasNull()) {
					ui.setFinishingMethod(new FinishingMethod(fmId));
					ui.getFinishingMethod().setCode(rs.getString(index++));
					ui.getFinishingMethod().setDescription(rs.getString(index++));
				}
				else {
					index += 2;
				}
				cleanroombatchcontent.setUniqueItem(ui);
				cleanroombatchcontent.setScanningWorkstation(new Workstation(rs.getLong(index++)));
				cleanroombatchcontent.getScanningWorkstation().setCode(rs.getString(index++));
				// A NULL sterilization run becomes SterilizationRun(-1) rather than null, so
				// content returned by this method always has a non-null run, with -1 meaning none.
				long srid = rs.getLong(index++);
				if (!rs.wasNull()) {
					cleanroombatchcontent.setSterilizationRun(new SterilizationRun(srid));
				}
				else {
					cleanroombatchcontent.setSterilizationRun(new SterilizationRun(-1L));
				}
				cleanroombatchcontent.setSystemUserID(rs.getLong(index++));
				cleanroombatchcontent.setTimestamp(rs.getTimestamp(index++));

				al.add(cleanroombatchcontent);
			}

			            
		} catch (Exception e) {
			// Same error contract as getCollection: if the handler returns, al may be null or
			// partial.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close (rs, stmt);
			} catch( Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}  	


	/**
	 * Runs the LOAD statement, which the caller prepares and owns. Parameter 1 is the content id,
	 * and a missing row is turned into an SQLException carrying NO_DATA_FOUND. Only the result set
	 * is closed here, in the finally block; the statement stays open for the caller.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, CleanroomBatchContent cleanroombatchcontent) throws Exception {
		int index = 1;
		ResultSet rs = null;

		try {
			stmt.setLong(1, cleanroombatchcontent.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Column 1 repeats the id already on the object, so reading starts at column 2; the
			// order must match getSQLSelectOneRecord.
			index = 2;
			// initialize the fields
      		cleanroombatchcontent.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
			cleanroombatchcontent.setUniqueItem(new UniqueItemNonPool(rs.getLong(index++)));
			cleanroombatchcontent.setScanningWorkstation(new Workstation(rs.getLong(index++)));
			cleanroombatchcontent.setProductWeight(rs.getDouble(index++));
			// The batch customer, out-scan and sterilization run columns are nullable; each is
			// checked with wasNull because getLong would otherwise turn NULL into a reference with
			// id 0.
			long cleanroomBatchCustomerId = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatchcontent.setCleanroomBatchCustomer(null);
			else
				cleanroombatchcontent.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cleanroomBatchCustomerId));
			cleanroombatchcontent.setCustomerContainer(rs.getString(index++));
			cleanroombatchcontent.setInscanRecord(new Scan(rs.getLong(index++)));
			long outscanRecordId = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatchcontent.setOutscanRecord(null);
			else
				cleanroombatchcontent.setOutscanRecord(new Scan(outscanRecordId));
			// Unlike getCollection, a NULL sterilization run explicitly sets the field to null,
			// clearing any value the object held before the load.
			long id = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatchcontent.setSterilizationRun(null);
			else
				cleanroombatchcontent.setSterilizationRun(new SterilizationRun(id));
			cleanroombatchcontent.setSystemUserID(rs.getLong(index++));
			cleanroombatchcontent.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close (rs);
		}
	}


	public void loadDetails(Transaction trans, CleanroomBatchContent cleanroombatchcontent) throws ServerArchipelException {
	}


	/**
	 * Binds one shared column list for both the insert and the update. On create, a new id takes
	 * position 1 and the data starts at 2. On store, the data starts at 1 and the id is bound last
	 * for the WHERE clause. Example: an insert binds 1 + 11 = 12 parameters, and an update binds
	 * 11 + 1 = 12.
	 */
	public long createOrStore(final Connection conn, final PreparedStatement stmt, final CleanroomBatchContent cleanroombatchcontent, final long sysUserID, final boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// A new id is drawn from the table's sequence helper; any failure is replaced by
				// an SQLException with a localized message, so the original cause is not kept.
				id = getTableNextID(conn, "CLEANROOMBATCHCONTENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The id is written onto the object before the insert runs, so the object holds it
			// even if executeUpdate then fails.
			cleanroombatchcontent.setID( id );
			stmt.setLong(1, cleanroombatchcontent.getID());
			index++;
		}

		// The batch, unique item and workstation must be non-null, since getID is called on them
		// directly; the remaining references may be null.
		stmt.setLong(index++, cleanroombatchcontent.getCleanroomBatch().getID());
		stmt.setLong(index++, cleanroombatchcontent.getUniqueItem().getID());
		stmt.setLong(index++, cleanroombatchcontent.getScanningWorkstation().getID());
		stmt.setDouble(index++, cleanroombatchcontent.getProductWeight());
		// Optional references are written as typed NULLs (NUMERIC or VARCHAR) so that the driver
		// knows the column type of the missing value.
		if(cleanroombatchcontent.getCleanroomBatchCustomer() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatchcontent.getCleanroomBatchCustomer().getID());
		if (cleanroombatchcontent.getCustomerContainer() == null)
			stmt.setNull(index++, Types.VARCHAR);
		else
			stmt.setString(index++, cleanroombatchcontent.getCustomerContainer());
		if(cleanroombatchcontent.getInscanRecord() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatchcontent.getInscanRecord().getID());
		if(cleanroombatchcontent.getOutscanRecord() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatchcontent.getOutscanRecord().getID());
		if(cleanroombatchcontent.getSterilizationRun() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatchcontent.getSterilizationRun().getID());
		// The audit columns always take the caller's user id and the current server time, whatever
		// the object's own user id and timestamp hold.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, cleanroombatchcontent.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row raises NO_DATA_FOUND; the row count of an insert is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// Returns the new id on create and 0 on store.
		return id;
	}

	/**
	 * create and store only fix the createOperation flag; both rely on the caller having prepared
	 * the matching CREATE or STORE statement.
	 */
	public long create(final Connection conn, final PreparedStatement stmt, final CleanroomBatchContent cleanroombatchcontent, final long sysUserID) throws Exception {
		return createOrStore(conn, stmt, cleanroombatchcontent, sysUserID, true);
	}

	public void store(final Connection conn, final PreparedStatement stmt, final CleanroomBatchContent cleanroombatchcontent, final long sysUserID) throws Exception {
		createOrStore(conn, stmt, cleanroombatchcontent, sysUserID, false);
	}



	/**
	 * COUNT(*) returns one row even for an empty batch, so the normal result for a batch with no
	 * content is 0 from getInt. After an SQLException has gone to the handler, 0 is also returned.
	 */
	public int countBatchContent(Transaction trans, CleanroomBatch batch) throws ServerArchipelException {
		String sql = "SELECT COUNT(*) FROM CLEANROOMBATCHCONTENT CBC WHERE CBC.CLEANROOMBATCH_ID = ?";

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, batch.getID());

			rs = stmt.executeQuery();

			if (rs.next() == false)
				return 0;
			else
				return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Joins from the content row to its unique item and then to that item's flags. A content row
	 * with no unique item, or an item with no flags, gives an empty list. SQL errors reach the
	 * caller, because only the resources are closed in the finally block.
	 */
	public List<Flag> getFlagsForCleanroomBatchContent(Transaction trans, CleanroomBatchContent cbc) throws SQLException {
		List<Flag> flags = new ArrayList<Flag>();
		String sql = "SELECT F.FLAG_ID, F.CODE\n" +
				"  FROM UNIQUEITEMFLAG UIF, UNIQUEITEM UI, FLAG F, CLEANROOMBATCHCONTENT CBC\n" +
				" WHERE UIF.Uniqueitem_Id = UI.UNIQUEITEM_ID\n" +
				"   AND F.FLAG_ID = UIF.FLAG_ID\n" +
				"   AND CBC.Uniqueitem_Id = UI.Uniqueitem_Id\n" +
				"   AND CBC.CLEANROOMBATCHCONTENT_ID = ?";

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Flag flag = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, cbc.getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				flag=new Flag(rs.getLong(1));
				flag.setCode(rs.getString(2));
				flags.add(flag);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}

		return flags;
	}


	/**
	 * Maps only three property names to their id columns; any other name, including a different
	 * letter case, throws IllegalArgumentException, and a null property throws
	 * NullPointerException from equals.
	 */
	public String getDBColumnByProperty(String property) {

		if (property.equals("CLEANROOMBATCH")) return "CLEANROOMBATCH_ID";
		if (property.equals("UNIQUEITEM")) return "UNIQUEITEM_ID";
		if (property.equals("CLEANROOMBATCHCUSTOMER")) return "CLEANROOMBATCHCUSTOMER_ID";
		throw new IllegalArgumentException("Wrong property : "+property);
	}

	/**
	 * The trailing "where 0=0" always holds, so callers can append " AND ..." without checking
	 * whether a WHERE clause already exists.
	 */
	private static String getSQLSelectAll() {
		return " select CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, SCANNINGWORKSTATION_ID,  PRODUCTWEIGHT, CLEANROOMBATCHCUSTOMER_ID, CUSTOMERCONTAINER, "
		+ "INSCANRECORD_ID, OUTSCANRECORD_ID, STERILIZATIONRUN_ID, SYSTEMUSER_ID, TIMESTAMP "
		+ " from CLEANROOMBATCHCONTENT "
		+ " where 0=0";
	}

	/**
	 * The column order here must stay in step with the reads in loadInfo, which start at column 2.
	 */
	private static String getSQLSelectOneRecord() {
		return " select CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, SCANNINGWORKSTATION_ID, PRODUCTWEIGHT, "
		+ "CLEANROOMBATCHCUSTOMER_ID, CUSTOMERCONTAINER, INSCANRECORD_ID, OUTSCANRECORD_ID, STERILIZATIONRUN_ID, SYSTEMUSER_ID, TIMESTAMP "
		+ " from CLEANROOMBATCHCONTENT "
		+ " where CLEANROOMBATCHCONTENT_ID = ? ";
	}

	/**
	 * Twelve placeholders: the id first, then the eleven columns in the order createOrStore binds
	 * them on create.
	 */
	private static String getSQLInsert() {
		return " insert into CLEANROOMBATCHCONTENT "
		+ " (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, SCANNINGWORKSTATION_ID, "
		+ "PRODUCTWEIGHT, CLEANROOMBATCHCUSTOMER_ID, CUSTOMERCONTAINER, INSCANRECORD_ID, "
		+ "OUTSCANRECORD_ID, "
		+ " STERILIZATIONRUN_ID, SYSTEMUSER_ID, TIMESTAMP ) "
		+ " values ( " + getParams(12) + " )";
	}

	/**
	 * Eleven SET placeholders followed by the id in the WHERE clause, matching createOrStore when
	 * createOperation is false.
	 */
	private static String getSQLUpdate() {
		return " update CLEANROOMBATCHCONTENT "
		+ " set  CLEANROOMBATCH_ID = ?, UNIQUEITEM_ID = ?, SCANNINGWORKSTATION_ID = ?, PRODUCTWEIGHT = ?, CLEANROOMBATCHCUSTOMER_ID = ?, CUSTOMERCONTAINER = ?, "
		+ "INSCANRECORD_ID = ?, OUTSCANRECORD_ID = ?, STERILIZATIONRUN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
		+ " where CLEANROOMBATCHCONTENT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ? ";
	}

	/**
	 * Reads the audit columns while locking the row: FOR UPDATE on Oracle, otherwise the
	 * HOLDLOCK/ROWLOCK table hints of SQL Server syntax.
	 */
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer())
			return " select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ? for update ";
		else
			return " select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCONTENT with (holdlock,rowlock) where CLEANROOMBATCHCONTENT_ID = ? ";
	}
	
	/**
	 * -1 means no batch customer filter; both scan halves then bind only language ids and the
	 * batch id.
	 */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		return getCleanroomBatchDetails(trans, cleanroomBatchID, -1);
	}
	
	/**
	 * Lists each content row of the batch twice over in a UNION: once as seen through its in-scan
	 * and once through its out-scan. The out-scan half joins SCAN with an inner join, so rows that
	 * have no out-scan appear only in the in-scan half. Because this is UNION rather than UNION
	 * ALL, rows that match in every column are returned once.
	 */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(Transaction trans, long cleanroomBatchID, long cleanroomBatchCustomer) throws ServerArchipelException {
		
		Connection con 				= trans. getConnection();
	    PreparedStatement stmt 		= null;
	    ResultSet rs 				= null;
		List<DTOCleanroomBatchDetails> al 	= null;
		
    	try {    		
    		//Search for Scans in
    		String sqlStatementScanIn =   "select CUSTL.CUSTOMERNUMBER," +
										  "       CUSTL.NAME," +
										  "       (select PP.CODE " +
										  "          	from PRODUCT PP " +
										  "         	where PP.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
										  getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " +
										  "       P.CODE,\n" +
										  getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " +
			    							"       (select S.CODE " +
			    							"          	from SIZEDEFINITION S " +
			    							"         	where S.SIZEDEFINITION_ID =  NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID)), " +
			    							getCFsDescriptionSubSelect(" NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID) ", "SIZEDEFINITION", String.valueOf("?")) + ", " +
			    							"       (select FM.CODE " +
			    							"          	from FINISHINGMETHOD FM\n" +
			    							"         	where FM.FINISHINGMETHOD_ID = nvl(UI.FINISHINGMETHOD_ID, \n" +
			    							"       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID=WI.WEARERINVENTORY_ID\n" +
			    							"       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID))), " +
			    							getCFsDescriptionSubSelect("nvl(UI.FINISHINGMETHOD_ID, \n" +
			    							"       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n" +
			    							"       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID)) ", "FINISHINGMETHOD", String.valueOf("?")) + ", " +
									      "       WEL.WEARERNAME, " +
									      "       CRBCUST.DELIVERYDATE, " +
									      "       nvl(UI.PRIMARYID,RI.PRIMARYID), " +
									      "       DEPL.DEPARTMENTNUMBER, " +
									      "       DEPL.DESCRIPTION, " +
									      "       DPL.DISTRIBUTIONPOINTNUMBER, " +
									      "       DPL.DESCRIPTION, " +
									      "       (select R.ROUTENUMBER " + 
									      "          	from ROUTE R " + 
									      "         	where R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), " +
									      "      	(select  SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = INSCAN.SYSTEMUSER_ID), " +
									      "      	INSCAN.SCANTIMESTAMP, " +
									      " 			(select SU.USERNAME from SCAN SC, SYSTEMUSER SU where SC.SCAN_ID = CRBCONT.OUTSCANRECORD_ID and SU.SYSTEMUSER_ID = " +
									      "       SC.SYSTEMUSER_ID), " +
									      "       (select SC.SCANTIMESTAMP from SCAN SC where SC.SCAN_ID  = CRBCONT.OUTSCANRECORD_ID)," +
									      "		    CRBCONT.CLEANROOMBATCHCONTENT_ID, " +
									      "		    nvl(UI.UNIQUEITEM_ID, RI.RAGGEDITEM_ID) " +
									      "  from CLEANROOMBATCHCONTENT CRBCONT "+
									      " 	left outer join UNIQUEITEM UI\n" + 
									      "    on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
									      "  	left outer join RAGGEDITEM RI\n" +
									      "    on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID " +
									      "  join CLEANROOMBATCHCUSTOMER CRBCUST "+
									      "    on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = "+
									      "       CRBCUST.CLEANROOMBATCHCUSTOMER_ID "+
									      "  join DISTRIBUTIONPOINT_LINK DPL "+
									      "    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID "+
									      "  join DEPARTMENT_LINK DEPL "+
									      "    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID "+
									      "  join CUSTOMER_LINK CUSTL "+
									      "    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID "+
									      "  join PRODUCT P "+
										  "    on P.PRODUCT_ID = NVL(UI.PRODUCT_ID, RI.PRODUCT_LINK_ID) " +									  
									      "  join SCAN INSCAN " +
									      "    on INSCAN.SCAN_ID = CRBCONT.INSCANRECORD_ID " +									      
									      "  join WEAREREMPLOYMENT_LINK WEL " +
									      "    on INSCAN.WEAREREMPLOYMENT_LINK_ID = WEL.WEAREREMPLOYMENT_LINK_ID "+									      
									      " where CRBCONT.CLEANROOMBATCH_ID = ?" +
									      (cleanroomBatchCustomer == -1 ? "" : " and CRBCUST.CLEANROOMBATCHCUSTOMER_ID = ?");
						    
    		//Search for Scans out 
	      	String sqlStatementScanOut =   "select CUSTL.CUSTOMERNUMBER," +
						      				"       CUSTL.NAME," +
						      				"       (select PP.CODE " +
						      				"          	from PRODUCT PP " +
						      			  	"         	where PP.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
						      			  	getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " +
						      			  	"       p.code,\n" + 
						      			  	getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " +
			    							"       (select S.CODE " +
			    							"          	from SIZEDEFINITION S " +
			    							"         	where S.SIZEDEFINITION_ID = NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID)), " +
			    							getCFsDescriptionSubSelect("NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID) ", "SIZEDEFINITION", String.valueOf("?")) + ", " +
			    							"       (select FM.CODE " +
			    							"          	from FINISHINGMETHOD FM\n" +
			    							"         	where FM.FINISHINGMETHOD_ID = nvl(UI.FINISHINGMETHOD_ID, \n" +
			    							"       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n" +
			    							"       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID))), " +
			    							getCFsDescriptionSubSelect("nvl(UI.FINISHINGMETHOD_ID, \n" +
			    							"       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n" +
			    							"       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID)) ", "FINISHINGMETHOD", String.valueOf("?")) + ", " +
					      					"       WEL.WEARERNAME, " +
					      					"       CRBCUST.DELIVERYDATE, " +
					      					"       nvl(UI.PRIMARYID,RI.PRIMARYID), " +
					      					"       DEPL.DEPARTMENTNUMBER, " +
					      					"       DEPL.DESCRIPTION, " +
					      					"       DPL.DISTRIBUTIONPOINTNUMBER, " +
					      					"       DPL.DESCRIPTION, " +
					      					"       (select R.ROUTENUMBER " + 
					      					"          	from ROUTE R " + 
					      					"         	where R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), " +
					      					" 			(select SU.USERNAME from SCAN SC, SYSTEMUSER SU where SC.SCAN_ID = CRBCONT.INSCANRECORD_ID and SU.SYSTEMUSER_ID = " +
										    "       SC.SYSTEMUSER_ID), " +
					      					"       (select SC.SCANTIMESTAMP from SCAN SC where SC.SCAN_ID  = CRBCONT.INSCANRECORD_ID)," +
											"      	(select  SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = OUTSCAN.SYSTEMUSER_ID), " +
											"      	OUTSCAN.SCANTIMESTAMP, " +
										    "		    CRBCONT.CLEANROOMBATCHCONTENT_ID, " +
										    "		    nvl(UI.UNIQUEITEM_ID, RI.RAGGEDITEM_ID) " +
					      					"  from CLEANROOMBATCHCONTENT CRBCONT "+
					      					"  left outer join UNIQUEITEM UI\n" + 
					      					"    on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
					      					"  left outer join RAGGEDITEM RI\n" +
					      					"    on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID " +
					      					"  join CLEANROOMBATCHCUSTOMER CRBCUST "+
					      					"    on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = "+
					      					"       CRBCUST.CLEANROOMBATCHCUSTOMER_ID "+
									      	"  join DISTRIBUTIONPOINT_LINK DPL "+
									      	"    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID "+
									      	"  join DEPARTMENT_LINK DEPL "+
									      	"    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID "+
									      	"  join CUSTOMER_LINK CUSTL "+
									      	"    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID "+
									      	"  join PRODUCT P "+
									      	"    on P.PRODUCT_ID =  NVL(UI.PRODUCT_ID, RI.PRODUCT_LINK_ID) " +
									      	"  join SCAN OUTSCAN " +
									      	"    on OUTSCAN.SCAN_ID = CRBCONT.OUTSCANRECORD_ID " +
									      	"  join WEAREREMPLOYMENT_LINK WEL " +
									      	"    on OUTSCAN.WEAREREMPLOYMENT_LINK_ID = WEL.WEAREREMPLOYMENT_LINK_ID "+									      
									      	" where CRBCONT.CLEANROOMBATCH_ID = ?" +
										  	(cleanroomBatchCustomer == -1 ? "" : " and CRBCUST.CLEANROOMBATCHCUSTOMER_ID = ?");
            
	        // The two halves must keep identical column lists in the same order for the UNION to
	        // work, and the reading loop depends on that order.
	        String sqlStatement = sqlStatementScanIn +
	        					  " union " +
	        					  sqlStatementScanOut;
	        	        
	        stmt = con.prepareStatement(sqlStatement); 

	        // Per half, the parameters are bound in text order: four language ids, then the batch
	        // id, then the customer id when filtered. Example: with a customer filter the
	        // statement takes 6 + 6 = 12 parameters; without one, 5 + 5 = 10.
	        int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();

			
			// Bind the description for Scan IN
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			
			stmt.setLong(index++, cleanroomBatchID);
			
			// The customer id is bound only for non-negative values, so that the bound parameters
			// follow the optional SQL condition of each half.
			if(cleanroomBatchCustomer > -1){
				stmt.setLong(index++, cleanroomBatchCustomer);
			}
						
			// Bind the description for Scan OUT
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			
			stmt.setLong(index++, cleanroomBatchID);

			if(cleanroomBatchCustomer > -1){
				stmt.setLong(index++, cleanroomBatchCustomer);
			}
			
	       	rs = stmt.executeQuery();
            
	       	al = new ArrayList<DTOCleanroomBatchDetails>();
	      		        
	       	// Columns are read in select-list order. Route number, department number and
	       	// distribution point number are read as int, so a NULL becomes 0.
	       	while (rs.next()) {
	       		index = 1;
	       		DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails();
	       		
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setParentProductCode(rs.getString(index++));
				dto.setParentProductDescription(rs.getString(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				dto.setFinishingMethodDescription(rs.getString(index++));
				dto.setWearerName(rs.getString(index++));
				dto.setDeliveryDate(rs.getDate(index++));
				dto.setIdCode(rs.getString(index++));
				dto.setDepartmentNo(rs.getInt(index++));
				dto.setDepartmentName(rs.getString(index++));
				dto.setConsPointNo(rs.getInt(index++));
				dto.setConsPointName(rs.getString(index++));
				dto.setRouteNumber(rs.getInt(index++));
				dto.setInscanUser(rs.getString(index++));
				dto.setInscanDate(rs.getDate(index++));
				dto.setOutscanUser(rs.getString(index++));
				dto.setOutscanDate(rs.getDate(index++));
				// The DTO id is the content id. The item id is the ragged item id when the row has
				// no unique item, so it does not say which table the id belongs to.
				dto.setID(rs.getLong(index++));
				dto.setUniqueItemId(rs.getLong(index++));
                
	          	al.add(dto);
	        }
	        
       
	    } catch( Exception e ) {
	    	// If the handler returns, al is null for failures before the query ran, or partly
	    	// filled.
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }

	    return al;
	}


	/**
	 * 
	 * Gets the scanned and counted in/out quantities of a cleanroom batch, grouped per customer,
	 * distribution point, delivery and article
	 * 
	 * @param trans
	 * @param cleanroomBatchID
	 * @param forPacking
	 * @return List<DTOCleanroomBatchDetails> 
	 * @throws ServerArchipelException
	 */	
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(Transaction trans, long cleanroomBatchID, boolean forPacking) throws ServerArchipelException {
		
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    ResultSet rs 						= null;
		List<DTOCleanroomBatchDetails> al 	= null;
		
		// Position of the quantity column in each view query. With forPacking, the select list
		// gains product id, code and description (3) and the customer container (1), so 21 + 4 =
		// 25; the count-out rows have no container column, so their quantity sits at 24.
		final int NO_FIXED_COLUMNS_FOR_PACKING = 25;
		final int NO_FIXED_COLUMNS_FOR_STATUS_CONTROL = 21;
		
		
    	try {
    		// Fixed scan columns: customer (3), distribution point (3), delivery date, route id
    		// and number, then optional product columns, parent product code and description, size
    		// (3), finishing method (3) and department (3). getDTOCleanRoomBatchDetailFromRS reads
    		// them in exactly this order.
    		String sqlStatementScanColumns = 
    			" select CUSTL.CUSTOMER_ID, " +
				"				 CUSTL.CUSTOMERNUMBER, " +
	       		"        CUSTL.NAME, " +
	       		"        DPL.DISTRIBUTIONPOINT_ID, " +
	       		"				 DPL.DISTRIBUTIONPOINTNUMBER, " +
	       		"        DPL.DESCRIPTION, " +
	       		"        CRBCUST.DELIVERYDATE, " +
	       		"				 CRBCUST.DELIVERYROUTE_ID, " +
	  	  		"        (select R.ROUTENUMBER " +
	  	  		"           from ROUTE R " + 
	  	  		"          where R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), " +
	  	  		(forPacking ? "    \t\t" +
		  	  		"P.PRODUCT_ID, P.CODE, " +
		  	  		getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " : "") +
	  	  		"       PP.CODE, " +
				getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " +
	    		"				 SD.SIZEDEFINITION_ID, SD.CODE, " +
	    		getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")) + ", " +
	    		"				 FM.FINISHINGMETHOD_ID, FM.CODE, " +
	    		getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")) + ", " +
	       		"       DEPL.DEPARTMENT_ID, DEPL.DEPARTMENTNUMBER, " +
	       		"       DEPL.DESCRIPTION, ";
		   
    		// Same column shape as the scan list, but the department comes from alias D so that it
    		// fits the count tables; the two lists must stay position-compatible because the same
    		// reader is used for both.
    		String sqlStatementCountColumns = 
    				" select CUSTL.CUSTOMER_ID, " +
       				 		   "				   CUSTL.CUSTOMERNUMBER, " +
       				 		   "        CUSTL.NAME, " +
       				 		   "        DPL.DISTRIBUTIONPOINT_ID, " +
       				 		   "        DPL.DISTRIBUTIONPOINTNUMBER, " +
       				 		   "        DPL.DESCRIPTION, " +
       				 		   "        CRBCUST.DELIVERYDATE, " +
       				     	   "				 CRBCUST.DELIVERYROUTE_ID, " +
	  		   	     	   	   "        (select R.ROUTENUMBER " + 
	  		   	     	   	   "           from ROUTE R " + 
	  			   	     	   "          where R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), " +
	  			   	     	   (forPacking ? "   	" + 
					  					"       P.PRODUCT_ID, P.CODE, " +
										getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " : "") +
	  			   	     	   "       PP.CODE, " +
							getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " +
							"				 SD.SIZEDEFINITION_ID, SD.CODE, " +
    			   	    		getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")) + ", " +
    			   	    		"				 FM.FINISHINGMETHOD_ID, FM.CODE, " +
    			   	    		getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")) + ", " +
	       		  		  	   "       D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, " +
							   "       D.DESCRIPTION, ";
    	   

    		// Links each counted group to the clean count delivery with the same distribution
    		// point, delivery date, product, size and finishing method; used only in the first
    		// half of the count-out query.
    		String sqlStatementJoinCountInForCountOut = 
    			" join CLEANCOUNTDELIVERY CCD on CCD.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID " +
    			"    and CCD.DELIVERYDATE = CRBCUST.DELIVERYDATE " +
    			"    and CCD.PRODUCT_ID = P.PRODUCT_ID " +
    			"    and CCD.SIZEDEFINITION_ID = CBCONT.SIZEDEFINITION_LINK_ID " +
    			"    and CCD.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID "; 	
        
	       	// Product, parent product, size and finishing method are inner joins, so content rows
	       	// whose item resolves none of them, or whose product has no parent product, are left
	       	// out of the scan totals.
	       	String sqlStatementScanTables = 
	       		" 	from CLEANROOMBATCHCONTENT CRBCONT "+
	       		" 			left outer join UNIQUEITEM UI on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "+
	       		" 			left outer join RAGGEDITEM RI on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID " + 
	       		" 			join CLEANROOMBATCHCUSTOMER CRBCUST on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID "+
	       		" 			join DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID "+
	       		" 			join DEPARTMENT_LINK DEPL on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID "+
	       		" 			join CUSTOMER_LINK CUSTL on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID "+
	       		" 			join PRODUCT P on P.PRODUCT_ID =  NVL(UI.PRODUCT_ID, RI.Product_Link_Id) "+
	       		" 				join PRODUCT PP on PP.PRODUCT_ID = P.PARENTPRODUCT_ID "+
	       		" 				join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID) " +
	       		" 				join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = nvl(UI.FINISHINGMETHOD_ID, \n" +
	       		"       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n" +
	       		"       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID))";
	       
	       	// Count rows carry product, size and finishing method directly. The size link table is
	       	// aliased SD so that the shared column list and group-by can refer to SD columns
	       	// unchanged.
	       	String sqlStatementCountTables = 
	       		" 	from CLEANROOMBATCHCOUNTCONTENT CBCONT " +
	       		" 			join CLEANROOMBATCHCUSTOMER CRBCUST on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID " +
	       		" 			join DISTRIBUTIONPOINT_LINK DPL on CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID " +
	       		" 			join DEPARTMENT_LINK D on DPL.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID " +
	       		" 			join CUSTOMER_LINK CUSTL on D.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID " +
	       		" 			join PRODUCT P on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID "+
	       		" 				join PRODUCT PP on PP.PRODUCT_ID = P.PARENTPRODUCT_ID "+	
				" 				join SIZEDEFINITION_LINK SD on SD.SIZEDEFINITION_LINK_ID = CBCONT.SIZEDEFINITION_LINK_ID "+ 
				" 				join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID ";
          
	       	// Second half of the count-out union: the batch's deliveries are read straight from
	       	// CLEANCOUNTDELIVERY with their own WHERE clause, so this half brings its own batch id
	       	// placeholder instead of using sqlStatementWhere.
	       	String sqlStatementWhereScanTablesForCountOut = 
	       	    " from CLEANCOUNTDELIVERY     CCD, \n" +
				"       DISTRIBUTIONPOINT_LINK  DPL, \n" +
				"       PRODUCT                P, \n" +
				"       SIZEDEFINITION         SD, \n" +
				"       FINISHINGMETHOD        FM, \n" +
				"       CUSTOMER_LINK         CUSTL, \n" +
				"       DEPARTMENT_LINK             DEPL, \n" +
				"       CLEANROOMBATCHCUSTOMER CRBCUST,  \n" +
				"       PRODUCT                PP   \n" +
				" where CCD.CLEANROOMBATCH_ID = ? \n" +
				" and CCD.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID \n" +
				" and CCD.PRODUCT_ID = P.PRODUCT_ID \n" +
				" and CCD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n" +
				" and CCD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID \n" +
				" and DPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID \n" +
				" and DEPL.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID \n" +
				" and CRBCUST.CLEANROOMBATCH_ID = CCD.CLEANROOMBATCH_ID \n" +
				" and CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID \n" +
				" and CRBCUST.DELIVERYDATE = CCD.DELIVERYDATE \n" +
				" and PP.PRODUCT_ID = P.PARENTPRODUCT_ID \n" + 
				" and CCD.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID ";
          
	       	// The single batch id placeholder shared by the scan-in, scan-out and count-in queries
	       	// and by the first half of count out.
	       	String sqlStatementWhere = 
	       		" where CRBCUST.CLEANROOMBATCH_ID = ? ";
       
    		// Groups by every column of the scan select list that is not an aggregate. The packing
    		// variant adds the product code and id, and the container is appended by each query
    		// after this text.
    		String sqlStatementScanGroupBy = 
    			" group by CUSTL.CUSTOMER_ID," +
    			" 					CUSTL.CUSTOMERNUMBER, \n" +
    			"          CUSTL.NAME, \n" +
    			" 					  DPL.DISTRIBUTIONPOINT_ID, \n" +
    			"          DPL.DISTRIBUTIONPOINTNUMBER, \n" +
    			"          DPL.DESCRIPTION, \n" +
    			"          CRBCUST.DELIVERYDATE, \n" +
    			"          CRBCUST.DELIVERYROUTE_ID, " +
    			(forPacking ?  
    			"          P.CODE, " +
    			" 					  P.PRODUCT_ID, " : "") +
	       		" 					  PP.CODE, " +
	       		"          P.PARENTPRODUCT_ID, " +  
	       		" 					  SD.CODE, " +
	       		"          SD.SIZEDEFINITION_ID, " +  
	       		" 					  FM.CODE, " +
	       		"          FM.FINISHINGMETHOD_ID, " + 
	       		"          DEPL.DEPARTMENT_ID, DEPL.DEPARTMENTNUMBER, " +
	           	"          DEPL.DESCRIPTION ";
	       
    	 	// Same grouping for the count queries, using alias D for the department to match
    	 	// sqlStatementCountColumns.
    	 	String sqlStatementCountGroupBy = 
	       		" group by CUSTL.CUSTOMER_ID, " +
	    	  	" 					CUSTL.CUSTOMERNUMBER, \n" +
	       		"          CUSTL.NAME, \n" +
	       		" 					  DPL.DISTRIBUTIONPOINT_ID, \n" +
	       		"          DPL.DISTRIBUTIONPOINTNUMBER, \n" +
	       		"          DPL.DESCRIPTION, \n" +
	       		"          CRBCUST.DELIVERYDATE, \n" +
	       		"          CRBCUST.DELIVERYROUTE_ID, " +
	       		(forPacking ?  
	       	  	"          P.CODE, " +
	       	  	" 					  P.PRODUCT_ID, " : "") +
	       		" 					  PP.CODE, " +
	       	  	"          P.PARENTPRODUCT_ID, " +  
	       	  	" 					  SD.CODE, " +
	       	  	"          SD.SIZEDEFINITION_ID, " +  
	       	  	" 					  FM.CODE, " +
	       	  	"          FM.FINISHINGMETHOD_ID, " + 
	       	  	"          D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, " +
	       	  	"          D.DESCRIPTION ";
       
       

    		// Counts the content rows with an in-scan per group; count(1) is always the last
    		// column, at the position given by the constants above.
    		String sqlScansIN = sqlStatementScanColumns +
    		  	  	(forPacking ? "       CRBCONT.CUSTOMERCONTAINER, " : "") +
  	  	  			"				count(1) " + sqlStatementScanTables+
  	  	  			" join SCAN INSCAN on INSCAN.SCAN_ID = CRBCONT.INSCANRECORD_ID "+
  	  	  			sqlStatementWhere + sqlStatementScanGroupBy +
  	  	  			(forPacking ? " 				, CRBCONT.CUSTOMERCONTAINER" : "");
    		
    		// Same grouping as scan in, but joined to the out-scan, so only content rows that have
    		// an out-scan are counted.
    		String sqlScansOUT = sqlStatementScanColumns +
      				(forPacking ? "       CRBCONT.CUSTOMERCONTAINER, " : "") +
    			   	"				count(1) " + sqlStatementScanTables +
    			   	" join SCAN OUTSCAN on OUTSCAN.SCAN_ID = CRBCONT.OUTSCANRECORD_ID " +
    			   	sqlStatementWhere + sqlStatementScanGroupBy +
    			   	(forPacking ? " 				, CRBCONT.CUSTOMERCONTAINER" : "");
    			   			   		
    		// Sums the counted quantities per group instead of counting rows; the container is
    		// grouped only when packing.
    		String sqlCountIN = sqlStatementCountColumns +
  		  	  	  	(forPacking ? "       CBCONT.CUSTOMERCONTAINER, " : "") +
  		  	  		" sum(CBCONT.QUANTITY) as COUNTIN " + sqlStatementCountTables +
  		  	  		sqlStatementWhere + sqlStatementCountGroupBy +
  		  	  		(forPacking ? " 				, CBCONT.CUSTOMERCONTAINER" : "");
	          
    		// Count out is the UNION of delivery quantities: the first half reaches deliveries
    		// through count rows, the second reads them directly. CCD.QUANTITY is part of the
    		// group-by, so two deliveries with different quantities give two rows, and rows that
    		// both halves return identically are kept once.
    		String sqlCountOUT = sqlStatementCountColumns +
    						" CCD.QUANTITY as COUNTOUT " +
    				        sqlStatementCountTables +
    				        sqlStatementJoinCountInForCountOut +
    						sqlStatementWhere + " and CCD.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID " + sqlStatementCountGroupBy +
    						 ", CCD.QUANTITY " + 
						" union " +
    						sqlStatementScanColumns +
    						" CCD.QUANTITY as COUNTOUT " +
    						sqlStatementWhereScanTablesForCountOut +
    						sqlStatementScanGroupBy + ", CCD.QUANTITY";
    		    
    		al = new ArrayList<DTOCleanroomBatchDetails>();
    			    	
    		// First pass: every scan-in row starts a new DTO; the later passes merge into these.
    		stmt = con.prepareStatement(sqlScansIN);
    			
    		DTOCleanroomBatchDetails dto;
    		
    		// Each pass binds one language id per description sub-select (three, plus one for the
    		// product description when packing) and then the batch id. Example: packing gives 4 +
    		// 1 = 5 parameters, the status view gives 4.
    		int index = 1;
    		long languageID = getSession().getCurrentLanguage().getID();

    		if (forPacking) {
    			stmt.setLong(index++, languageID);
    		}
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		
    		stmt.setLong(index++, cleanroomBatchID);
    		rs = stmt.executeQuery();
    		
    		while (rs.next()) {                
    			dto = getDTOCleanRoomBatchDetailFromRS(trans, rs, forPacking, true);    			
    			dto.setScanIn(rs.getInt(forPacking ? NO_FIXED_COLUMNS_FOR_PACKING : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL));
    			// Diff is count in plus scan in minus scan out minus count out, and it is
    			// recomputed after every merge so that it always reflects the totals loaded so
    			// far. Example: scan in 10, scan out 8, count in 0, count out 2 gives 0.
    			dto.setDiff(dto.getCountIn() + dto.getScanIn() - dto.getScanOut() - dto.getCountOut());
    			al.add(dto);
    		}
    		
    		// The first statement and result set are closed before the variables are reused; the
    		// finally block only closes the last pair.
    		DbUtils.close(rs, stmt);

    		stmt = con.prepareStatement(sqlScansOUT);
    			
    		index = 1;
    		if (forPacking) {
    			stmt.setLong(index++, languageID);
    		}
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		
    		stmt.setLong(index++, cleanroomBatchID);
    		rs = stmt.executeQuery();
    		
    		while (rs.next()) {                
    			dto = getDTOCleanRoomBatchDetailFromRS(trans, rs, forPacking, true);
    			int scanOUT = rs.getInt(forPacking ? NO_FIXED_COLUMNS_FOR_PACKING : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL);
				// A scan-out row is merged into the DTO of the same group if there is one. The
				// helper removes that DTO from the list, and it is appended again below, so each
				// group keeps one entry and merged groups move to the end of the list.
				DTOCleanroomBatchDetails foundDTO = getDTOCleanRoomBatchDetailsWithSamePLPC(al, dto, forPacking, false);
				if (foundDTO != null) {
					dto = foundDTO;   
				}
				dto.setScanOut(scanOUT);		
    			dto.setDiff(dto.getCountIn() + dto.getScanIn() - dto.getScanOut() - dto.getCountOut());
    			al.add(dto);
    		}
    		
    		DbUtils.close(rs, stmt);
    		

    		stmt = con.prepareStatement(sqlCountIN);
    			
    		index = 1;
    		if (forPacking) {
    			stmt.setLong(index++, languageID);
    		}
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		
    		stmt.setLong(index++, cleanroomBatchID);
    		rs = stmt.executeQuery();
    		
    		while (rs.next()) {                
    			dto = getDTOCleanRoomBatchDetailFromRS(trans, rs, forPacking, true);
    			int countIN = rs.getInt(forPacking ? NO_FIXED_COLUMNS_FOR_PACKING : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL);           			
    			// Count-in rows merge the same way. Container differences are respected when
    			// packing, because ignoreCustomerContainer is false.
    			DTOCleanroomBatchDetails foundDTO = getDTOCleanRoomBatchDetailsWithSamePLPC(al, dto, forPacking, false);
    			if (foundDTO != null) {
    				dto = foundDTO;   
    			}
    			dto.setCountIn(countIN);
    			dto.setDiff(dto.getCountIn() + dto.getScanIn() - dto.getScanOut() - dto.getCountOut());
    			al.add(dto);
    		}
    		
    		DbUtils.close(rs, stmt);

    		// Count out has two halves, each with its own language ids and batch id. Example when
    		// packing: 4 + 1 + 4 + 1 = 10 parameters.
    		stmt = con.prepareStatement(sqlCountOUT);
    		
    		index = 1;
    		if (forPacking) {
	    		stmt.setLong(index++, languageID);
    		}
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);    		
    		
    		stmt.setLong(index++, cleanroomBatchID);
    		
    		if (forPacking) {
	    		stmt.setLong(index++, languageID);
    		}
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);    		
    		
    		stmt.setLong(index++, cleanroomBatchID);
    		rs = stmt.executeQuery();
    		// When packing, groups that repeat an earlier group in every key except the container
    		// are moved into nonUniques before the count-out rows are matched. A delivery quantity
    		// can therefore attach to only one of them, the first in list order.
    		List<DTOCleanroomBatchDetails> nonUniques = new ArrayList<DTOCleanroomBatchDetails>();
    		if (forPacking) {
    			al = removeRecordSamePLPCDifferentCustomerContainer(al, nonUniques);
    		}
    		while (rs.next()) {                
    			// Count-out rows have no container column, so loadCustomerContainer is false and,
    			// when packing, the quantity is read one column earlier.
    			dto = getDTOCleanRoomBatchDetailFromRS(trans, rs, forPacking, false);         			
       			int countOUT = rs.getInt(forPacking ? NO_FIXED_COLUMNS_FOR_PACKING - 1 : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL);
      			dto.setCountOut(countOUT);
      			// ignoreCustomerContainer is true, so a delivery matches its group whatever the
      			// group's container.
      			DTOCleanroomBatchDetails foundDTO = getDTOCleanRoomBatchDetailsWithSamePLPC(al, dto, forPacking, true);
      			if (foundDTO	 != null) {
      				dto = foundDTO;
      			}
      			dto.setCountOut(countOUT);
      			// oldCountOut keeps the quantity as stored, so that
      			// updateCleanCountsForCleanroomBatch can later add only the difference a user
      			// entered.
      			dto.setOldCountOut(countOUT);
      			dto.setDiff(dto.getCountIn() + dto.getScanIn() - dto.getScanOut() - dto.getCountOut());      			
      			al.add(dto);      			
    		}
    		// The groups set aside return at the end of the list; they were not offered to the
    		// count-out matching.
    		if (forPacking) {
    			al.addAll(nonUniques);
    		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
    		DbUtils.close(rs, stmt);
    	}

    	return al;
	}

	
	/**
	 * Keeps the first DTO for each key, as compared by containsThisElement, and moves every later
	 * duplicate into nonUniques, keeping list order in both. The comparison is pairwise, so the
	 * cost grows with the square of the list size.
	 */
	private List<DTOCleanroomBatchDetails> removeRecordSamePLPCDifferentCustomerContainer(List<DTOCleanroomBatchDetails> al, List<DTOCleanroomBatchDetails> nonUniques)
	{
		List<DTOCleanroomBatchDetails> uniques = new ArrayList<DTOCleanroomBatchDetails>();
		
		for (DTOCleanroomBatchDetails element : al) 
		{
			if (!containsThisElement(uniques, element)) 
			{
				uniques.add(element);
			}
			else 
			{
				nonUniques.add(element);
			}
		}
		return uniques;
	}
	
	/**
	 * Compares the group key without the customer container. The date and the code fields are
	 * compared with equals on the listed DTO, so they must be non-null in every DTO already in the
	 * list.
	 */
	private boolean containsThisElement(List<DTOCleanroomBatchDetails> list, DTOCleanroomBatchDetails element) {
		for (DTOCleanroomBatchDetails dto : list) {
			if (    dto.getCustomerNumber() == element.getCustomerNumber()
				&&	dto.getDepartmentNo() == element.getDepartmentNo()
				&&	dto.getConsPointNo() == element.getConsPointNo()
				&&	dto.getDeliveryDate().equals(element.getDeliveryDate())
				&&	dto.getRouteNumber() == element.getRouteNumber()
				&&	dto.getProductCode().equals(element.getProductCode())
				&&	dto.getSizeCode().equals(element.getSizeCode())
				&&	dto.getFinishingMethodCode().equals(element.getFinishingMethodCode())
				&&	dto.getParentProductCode().equals(element.getParentProductCode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the fixed columns by position, starting at 1. Product id, code and description are
	 * read only when packing, so in the status view the product id is not set from the row before
	 * it is passed to the sterilization check. Each call makes one pdProductListPerCustomer call.
	 */
	private DTOCleanroomBatchDetails getDTOCleanRoomBatchDetailFromRS(Transaction trans, ResultSet rs, boolean forPacking, boolean loadCustomerContainer) 
		throws SQLException, ServerArchipelException {
		
		int index = 1;
		DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails();
			
		dto.setCustomerID(rs.getLong(index++));
    	dto.setCustomerNumber(rs.getLong(index++));
	    dto.setCustomerName(rs.getString(index++));
	    dto.setConsPointID(rs.getLong(index++));
	    dto.setConsPointNo(rs.getInt(index++));
	    dto.setConsPointName(rs.getString(index++));
	    dto.setDeliveryDate(rs.getDate(index++));
	    dto.setRouteID(rs.getLong(index++));
	    dto.setRouteNumber(rs.getInt(index++));
	    if (forPacking) {
	    	dto.setProductID(rs.getLong(index++));	
	    	dto.setProductCode(rs.getString(index++));
	    	dto.setProductDescription(rs.getString(index++)); 	            			
		}
	    dto.setParentProductCode(rs.getString(index++));
	    dto.setParentProductDescription(rs.getString(index++));
	    dto.setSizeID(rs.getLong(index++));
	    dto.setSizeCode(rs.getString(index++));
	    dto.setSizeDescription(rs.getString(index++)); 	           	
	    dto.setFinishingMethodID(rs.getLong(index++));
	    dto.setFinishingMethodCode(rs.getString(index++));
	    dto.setFinishingMethodDescription(rs.getString(index++));
	    dto.setDepartmentID(rs.getLong(index++));
	    dto.setDepartmentNo(rs.getInt(index++));
	    dto.setDepartmentName(rs.getString(index++));
	    if (loadCustomerContainer)
	    	dto.setCustomerContainer(rs.getString(index++));
	    boolean isSterilizationRequired = pdProductListPerCustomer.isSterilizationRequired(trans,
	    									dto.getCustomerID(), dto.getProductID(), dto.getSizeID(), dto.getFinishingMethodID());
	    dto.setSterilizationRequired(isSterilizationRequired);
	    return dto;
	}

	/**
	 * Returns the first DTO in al with the same group key and removes it through the iterator, so
	 * that the caller's re-add leaves one copy. The product code is compared only when packing.
	 * The container is compared only when packing and not ignored, and two null containers count
	 * as equal. Returns null for a null or empty list or when nothing matches.
	 */
	private DTOCleanroomBatchDetails getDTOCleanRoomBatchDetailsWithSamePLPC(List<DTOCleanroomBatchDetails> al, DTOCleanroomBatchDetails newDTO, boolean forPacking, boolean ignoreCustomerContainer) 
	{   
		if (al != null && al.size() > 0) 
		{ 
			Iterator<DTOCleanroomBatchDetails> it = al.iterator();
    		while ( it.hasNext()) 
    		{
    			DTOCleanroomBatchDetails dto = it.next();
    			/* Check for the same PLPC  */
				if (   dto.getCustomerNumber() == newDTO.getCustomerNumber()
				&& dto.getDepartmentNo() == newDTO.getDepartmentNo()
				&& dto.getConsPointNo() == newDTO.getConsPointNo()
				&& dto.getDeliveryDate().equals(newDTO.getDeliveryDate())
				&&	isSameRoute(newDTO, dto)
				&&	(!forPacking || dto.getProductCode().equals(newDTO.getProductCode()))
				&&	dto.getSizeCode().equals(newDTO.getSizeCode())
				&&	dto.getFinishingMethodCode().equals(newDTO.getFinishingMethodCode())
				&&	(
						ignoreCustomerContainer 
						|| !forPacking 
					 	|| (dto.getCustomerContainer() == null && newDTO.getCustomerContainer() == null) 
					 	|| (dto.getCustomerContainer() != null && newDTO.getCustomerContainer() != null && dto.getCustomerContainer().equals(newDTO.getCustomerContainer()))
					)
				&&	dto.getParentProductCode().equals(newDTO.getParentProductCode())) 
				{
					// The removal goes through the iterator, which is the only way to remove an
					// element from an ArrayList during iteration without a
					// ConcurrentModificationException.
					it.remove();
					return dto;
				}    			    			
    		}
		}

		return null;
	}
	
	/**
	 * Route numbers are not compared when the listed DTO already has a count in and the new DTO
	 * carries a count out. Example: listed countIn 5 and new countOut 3 match even with routes 12
	 * and 14, while listed countIn 0 requires equal routes.
	 */
	private boolean isSameRoute(DTOCleanroomBatchDetails newDTO, DTOCleanroomBatchDetails dto) 
	{
		if (dto.getCountIn() > 0 && newDTO.getCountOut() > 0) 
		{
			return true;
		}
		else 
		{
			return dto.getRouteNumber() == newDTO.getRouteNumber();	
		}
	}
	
	/**
	 * 
	 * Adds the given clean counts to the clean count deliveries of the batch,
	 * creating a delivery where none is updated
	 * @param trans
	 * @param cleanroomBatchID
	 * @param data
	 * @param forAutocomplete
	 */
	public void updateCleanCountsForCleanroomBatch(Transaction trans, long cleanroomBatchID, List<DTOCleanroomBatchDetails> data, boolean forAutocomplete) 
	throws ServerArchipelException
	{
		Connection con 					= trans. getConnection();
		PreparedStatement stmtUpdate 	= null;
			
		// Null or empty data does nothing; null entries inside the list are skipped.
		if (data != null && data.size() != 0) 
		{
			// One timestamp and the session workstation are shared by every delivery created in
			// this call.
			Timestamp sysDate = new Timestamp(System.currentTimeMillis());
			long workstationId = getSession().getWorkstationID();			
		
			// Adds to the quantity rather than replacing it, and only on deliveries of this
			// workstation and batch that are not yet on a packing note. Deliveries that are
			// already on a packing note are left as they are.
			String sqlStmtUpdate = " update CLEANCOUNTDELIVERY CCD " +
								   "    set CCD.QUANTITY = CCD.QUANTITY + ? " +
								   "  where CCD.DISTRIBUTIONPOINT_ID = ? " +
								   "    and CCD.DELIVERYDATE = ? " +		 
								   "    and CCD.PRODUCT_ID = ? " +
								   "    and CCD.SIZEDEFINITION_ID = ? " +
								   "    and CCD.FINISHINGMETHOD_ID = ? " +
								   "    and CCD.PACKINGNOTE_ID is NULL " + 
								   "    and CCD.WORKSTATION_ID = ? " +
								   "    and CCD.CLEANROOMBATCH_ID = ? ";
	        try
	        {
	        	stmtUpdate = con.prepareStatement(sqlStmtUpdate);
	        	Iterator<DTOCleanroomBatchDetails> it = data.iterator();	        		        
	        	DTOCleanroomBatchDetails dto = null;
				while (it.hasNext())
				{
					dto = it.next();
					if( dto != null ){
						
						int index = 1;
						// Manual editing adds only the change since loading, countOut minus
						// oldCountOut; autocomplete adds the whole diff. Example: a count loaded
						// as 4 and edited to 7 adds 3.
						if (!forAutocomplete) {
							stmtUpdate.setInt(index++, dto.getCountOut() - dto.getOldCountOut());
						}
						else {
							stmtUpdate.setInt(index++, dto.getDiff());
						}
						stmtUpdate.setLong(index++, dto.getConsPointID());
		       		 	stmtUpdate.setDate(index++, dto.getDeliveryDate());
		       		 	stmtUpdate.setLong(index++, dto.getProductID());
		       		 	stmtUpdate.setLong(index++, dto.getSizeID());
		       		 	stmtUpdate.setLong(index++, dto.getFinishingMethodID());
		       		 	stmtUpdate.setLong(index++, workstationId);
		       		 	stmtUpdate.setLong(index++, cleanroomBatchID);
		       		 	
		       		 	int noOfUpdatedRows = stmtUpdate.executeUpdate();
		       		 	
		       		 	// When no open delivery matched, a new one is created on the same
		       		 	// transaction with the full countOut (manual) or diff (autocomplete), not
		       		 	// the difference.
		       		 	if (noOfUpdatedRows == 0) {
		       		 		CleanCountDelivery ccd = new CleanCountDelivery(-1);
		       		 		ccd.setDistributionPoint(new DistributionPoint(dto.getConsPointID()));
		       		 		ccd.setProduct(new Product(dto.getProductID()));
		       		 		ccd.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
		       		 		ccd.setFinishingMethod(new FinishingMethod(dto.getFinishingMethodID()));
		       		 		ccd.setPackingNote(null);
		       		 		if (!forAutocomplete) {
		       		 			ccd.setQuantity(dto.getCountOut());
		       		 		}
		       		 		else {
		       		 			ccd.setQuantity(dto.getDiff());
		       		 		}
		       		 		ccd.setDeliveryDate(dto.getDeliveryDate());
		       		 		ccd.setSystemUserID(trans.getSysUserID());
		       		 		ccd.setTimestamp(sysDate);
		       		 		ccd.setWorkstation(new Workstation(workstationId));
		       		 		ccd.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		       		 		pdCleanCountDelivery.create(trans, ccd);
		       		 	}
					}
				}
	        }
			catch (SQLException sqle) {
	        	// Only SQLException is passed to the handler here; other exceptions, including any
	        	// from pdCleanCountDelivery.create other than SQLException, reach the caller.
	        	ExceptionHandlerServer.handle(sqle);
	        } 
	        finally{
	        	DbUtils.close(stmtUpdate);
			}
		}
	}

	
	/**
	 * Returns the primary ids of the batch's unique items in database order, with duplicates kept.
	 * Content rows that hold a ragged item are dropped by the inner join.
	 */
	public List<String> getUniqueItemsForCleanroomBatch(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    ResultSet rs 						= null;
		List<String> uniqueItemPrimaryIdList= new ArrayList<String> ();
		String sqlStatement = " select UI.PRIMARYID " + 
							  "  from UNIQUEITEM UI, CLEANROOMBATCHCONTENT CBCONT" +
							  " where CBCONT.CLEANROOMBATCH_ID = ? " +
							  " and CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			while( rs.next() ){
				uniqueItemPrimaryIdList.add(rs.getString(1));
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemPrimaryIdList;
	}

	
	/**
	 * Ids of the content rows still in the batch (no out-scan) that are not yet assigned to a
	 * sterilization run.
	 */
	public List<Long> getCleanroomBatchContentWithoutSterilizationRun(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection con 						= trans. getConnection();
		PreparedStatement stmt 				= null;
		ResultSet rs 						= null;
		List<Long> cleanroomBatchContents	= new ArrayList<Long>();
		String sqlStatement =   "   select CBC.CLEANROOMBATCHCONTENT_ID " +						  
								"     from CLEANROOMBATCHCONTENT CBC " +
								"    where CBC.CLEANROOMBATCH_ID = ? " +							  
								"      and CBC.OUTSCANRECORD_ID is null " +
								"      and CBC.STERILIZATIONRUN_ID is null";
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				cleanroomBatchContents.add(rs.getLong(1));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchContents;
	}
	
	/**
	 * 
	 * Updates the SterilizationRun for CleanroomBatchContent list
	 * @param trans
	 * @param sterilizationRunId
	 * @param cleanroomBatchContentList
	 */
	public void updateSterilizationRunForCleanroomBatchContentList(Transaction trans, long sterilizationRunId, List<Long> cleanroomBatchContentList) throws ServerArchipelException {
		Connection con 					= trans.getConnection();
		PreparedStatement stmtUpdate 	= null;
			
		// A null or empty list does nothing, which also keeps the placeholder builder from being
		// called with an empty list.
		if (cleanroomBatchContentList != null && cleanroomBatchContentList.size() != 0) 
		{
			// One placeholder per content id, bound after the run id, the user id and the
			// timestamp. Example: three ids give parameters 4 to 6.
			String list = argumentsListForSterilizationRunUpdate(cleanroomBatchContentList);
							
			String sqlStmtUpdate = " update CLEANROOMBATCHCONTENT CBC " +
								   "    set CBC.STERILIZATIONRUN_ID = ?, " +
								   "    CBC.SYSTEMUSER_ID = ?, " +
								   "    CBC.TIMESTAMP = ? " +
								   "  where CBC.CLEANROOMBATCHCONTENT_ID in ( " + list + " ) ";
	        
			try {
	        	stmtUpdate = con.prepareStatement(sqlStmtUpdate);
	        	int index = 1;
	        	stmtUpdate.setLong(index++, sterilizationRunId);
       		 	// The audit user comes from the session profile, not from the transaction as in
       		 	// updateCleanCountsForCleanroomBatch.
       		 	stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
				stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				
				for (Long cleanroomBatchContent : cleanroomBatchContentList) {
					stmtUpdate.setLong(index++, cleanroomBatchContent);
				}
					
				stmtUpdate.executeUpdate();		       		 	
	        }
			catch (SQLException sqle) {
	        	ExceptionHandlerServer.handle(sqle);
	        } 
	        finally {
	        	DbUtils.close(stmtUpdate);
			}
		}
	}
	
	/**
	 * Appends " ?, " once per element and then drops the final comma and space. Example: two ids
	 * build " ?,  ?, " (length 10), and substring(0, 8) gives " ?,  ?". With an empty list
	 * substring(0, -2) would throw, so it is only called with a non-empty list.
	 */
	private String argumentsListForSterilizationRunUpdate(List<Long> cleanroomBatchContentList) 
	{
		StringBuilder batchContentID = new StringBuilder();
		
		for (Long cleanroomBatchContent : cleanroomBatchContentList) {
			batchContentID.append(" ?, ");
		}			
		
		return batchContentID.substring( 0, batchContentID.length() - 2);
	}

	
	/**
	 * Assigns the run to every content row of the batch whose unique item has the DTO's product,
	 * size and finishing method and whose container equals the DTO's, or is NULL when the DTO has
	 * none. SQL equality never matches NULL, which is why a separate IS NULL form exists. Both
	 * forms close the sub-select's parenthesis.
	 */
	public void updateSterilizationRunForCleanroomBatchContent(Transaction trans, long sterilizationRunId, long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) 
	throws ServerArchipelException 
	{
		Connection con 					= trans.getConnection();
		PreparedStatement stmtUpdate 	= null;
					
		String sqlStmtUpdate = " update CLEANROOMBATCHCONTENT CBCONTENT " +
							   "  set CBCONTENT.STERILIZATIONRUN_ID = ?, " +
							   "  CBCONTENT.TIMESTAMP           = ?, " +
							   "  CBCONTENT.SYSTEMUSER_ID       = ? " +
							   " where CBCONTENT.CLEANROOMBATCHCONTENT_ID in " +
							   "  (select CBC.CLEANROOMBATCHCONTENT_ID " +
							   "    from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI " + 
						       " 	 where CBC.CLEANROOMBATCH_ID = ? " +
						       "		 and CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
						       " 	 and UI.PRODUCT_ID = ? " + 
						       "	 and UI.SIZEDEFINITION_ID = ? "  +
						       "	 and UI.FINISHINGMETHOD_ID = ? " + 
						       (cleanroomBatchDetailsDto.getCustomerContainer() != null 
						    	   ?   " 	 and CBC.CUSTOMERCONTAINER = ? )" 
						    	   :   "  and CBC.CUSTOMERCONTAINER is NULL)");
		try {
			stmtUpdate = con.prepareStatement(sqlStmtUpdate);
			// Binding follows text order: run, timestamp and user for SET, then batch, product,
			// size and finishing method, and the container only when the SQL has that placeholder.
			int index = 1;
			stmtUpdate.setLong(index++, sterilizationRunId);
       		stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
       		stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
       		stmtUpdate.setLong(index++, cleanroomBatchId);
       		stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getProductID());
       		stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getSizeID());
       		stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getFinishingMethodID());
       		
       		if(cleanroomBatchDetailsDto.getCustomerContainer() != null) {
       			stmtUpdate.setString(index++, cleanroomBatchDetailsDto.getCustomerContainer()); 		  				 			
		 	}
		
			stmtUpdate.executeUpdate();		       		 	
		}
		catch (SQLException sqle) {
	        ExceptionHandlerServer.handle(sqle);
	    } 
		finally{
			DbUtils.close(stmtUpdate);
		}
	}
	
	
	/**
	 * Uses the same row selection as updateSterilizationRunForCleanroomBatchContent but reads only
	 * the first row, in no set order, and loads its run through pdSterilizationRun. Returns null
	 * when no row matches.
	 */
	public SterilizationRun getSterilizationRunForCleanroomBatchContent(
			Transaction trans,
			long cleanroomBatchId,
			DTOCleanroomBatchDetails cleanroomBatchDetailsDto) 
	throws ServerArchipelException {
		Connection con 					= trans.getConnection();
		PreparedStatement stmt 	= null;
		ResultSet rs 					  	= null;
		SterilizationRun sterilizationRun	= null;
		String sqlStmtUpdate = 
							   "  select CBC.STERILIZATIONRUN_ID " +
							   "    from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI " + 
						       " 	 where CBC.CLEANROOMBATCH_ID = ? " +
						       "		 and CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
						       " 	 and UI.PRODUCT_ID = ? " + 
						       "	 and UI.SIZEDEFINITION_ID = ? "  +
						       "	 and UI.FINISHINGMETHOD_ID = ? " + 
						       (cleanroomBatchDetailsDto.getCustomerContainer() != null 
						    	   ?   " 	 and CBC.CUSTOMERCONTAINER = ?" 
						    	   :   "  and CBC.CUSTOMERCONTAINER is NULL");
		
		try {
			stmt = con.prepareStatement(sqlStmtUpdate);
			int index = 1;
			stmt.setLong(index++, cleanroomBatchId);
       		stmt.setLong(index++, cleanroomBatchDetailsDto.getProductID());
       		stmt.setLong(index++, cleanroomBatchDetailsDto.getSizeID());
       		stmt.setLong(index++, cleanroomBatchDetailsDto.getFinishingMethodID());
       		
       		if(cleanroomBatchDetailsDto.getCustomerContainer() != null) {
       			stmt.setString(index++, cleanroomBatchDetailsDto.getCustomerContainer()); 		  				 			
		 	}
		
       		rs = stmt.executeQuery();       		 	
			if (rs.next()) {
				sterilizationRun = new SterilizationRun(rs.getLong(1));
				pdSterilizationRun.loadInfo(trans, sterilizationRun);
			}
		}
		catch (SQLException sqle) {
	        ExceptionHandlerServer.handle(sqle);
	    } 
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return sterilizationRun;
	}
	
	/**
	 * Returns a one-entry map from the delivery date to the route id of the first matching batch
	 * customer, or null when the item has no content row in the batch. A NULL route id comes back
	 * as 0 from getLong.
	 */
	public Map<Date, Long> getRouteAndDateForUniqueItem(Transaction trans, long cleanroomBatchId, UniqueItem uniqueItem)
	throws ServerArchipelException {
		Connection con 			 = trans.getConnection();
		PreparedStatement stmt   = null;
		ResultSet rs 			 = null;
		Map<Date, Long> routeAndDateForUniqueItem = null;
		String sqlStmtUpdate = " select CBCUST.DELIVERYDATE, CBCUST.DELIVERYROUTE_ID " + 
							   "  		from CLEANROOMBATCHCONTENT CBC, CLEANROOMBATCHCUSTOMER CBCUST " +
							   "		where CBC.UNIQUEITEM_ID = ? " +
							   "			and CBC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID " + 
							   " 		  and CBCUST.CLEANROOMBATCH_ID = ?";
		
		try {
			stmt = con.prepareStatement(sqlStmtUpdate);
			int index = 1;
			stmt.setLong(index++, uniqueItem.getID());
       		stmt.setLong(index++, cleanroomBatchId);
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				routeAndDateForUniqueItem = new HashMap<Date, Long>();				
				routeAndDateForUniqueItem.put(rs.getDate(1),rs.getLong(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}		
		return routeAndDateForUniqueItem;
	}
	
	/**
	 * Finds the batch's content rows whose unique item has the given item's product, size and
	 * finishing method, and whose wearer employment's distribution point equals the batch
	 * customer's. The earliest delivery date wins because of the ascending order. The given item's
	 * product, size and finishing method must be non-null.
	 */
	public Map<Date, Long> getRouteAndDateForUniqueItemWithSameProductSizeFM(Transaction trans, long cleanroomBatchId, UniqueItem uniqueItem)
	throws ServerArchipelException {
		Connection con 			 = trans.getConnection();
		PreparedStatement stmt   = null;
		ResultSet rs 			 = null;
		Map<Date, Long> routeAndDateForUniqueItem = null;
		String sqlStmtUpdate = " select CBCUST.DELIVERYDATE, CBCUST.DELIVERYROUTE_ID " +
							   "  from CLEANROOMBATCHCONTENT  CBC, CLEANROOMBATCHCUSTOMER CBCUST, " +
							   "       UNIQUEITEM             UI, UNIQUEITEMNONPOOL      UINP, " + 
							   "       WEAREREMPLOYMENT       WEMP " +								
							   " where UI.PRODUCT_ID = ? " +
							   " and UI.SIZEDEFINITION_ID = ? " +
							   " and UI.FINISHINGMETHOD_ID = ? " + 
							   " and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
							   " and UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
							   " and WEMP.DISTRIBUTIONPOINT_ID = CBCUST.DISTRIBUTIONPOINT_LINK_ID " +
							   " and UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID " + 
							   " and CBC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID " +
							   " and CBCUST.CLEANROOMBATCH_ID = ?" +
							   " order by CBCUST.DELIVERYDATE asc";
		
		try {
			stmt = con.prepareStatement(sqlStmtUpdate);
			int index = 1;
			stmt.setLong(index++, uniqueItem.getProduct().getID());
       		stmt.setLong(index++, uniqueItem.getSizeDefinition().getID());
       		stmt.setLong(index++, uniqueItem.getFinishingMethod().getID());
       		stmt.setLong(index++, cleanroomBatchId);
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				routeAndDateForUniqueItem = new HashMap<Date, Long>();				
				routeAndDateForUniqueItem.put(rs.getDate(1),rs.getLong(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}		
		return routeAndDateForUniqueItem;
	}
	
	/**
	 * Moves every content row from one batch customer to another, restamping time and user;
	 * matching no rows is not an error.
	 */
	public void updateCleanroomBatchCustomer(Transaction trans, long oldCleanroomBatchCustomerID, long newCleanroomBatchBatchID) 
		throws ServerArchipelException
	{
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    
	    try 
	    {
			String sqlStatement = " UPDATE CLEANROOMBATCHCONTENT CBCONT " +
						" SET CBCONT.CLEANROOMBATCHCUSTOMER_ID = ? " +
						" , CBCONT.TIMESTAMP = ?, CBCONT.SYSTEMUSER_ID = ? " +
						" WHERE  CBCONT.CLEANROOMBATCHCUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
	   		stmt.setLong(index++, newCleanroomBatchBatchID);
	   		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	   		stmt.setLong(index++, getSession().getSysUserProfile().getID());
	   		stmt.setLong(index++, oldCleanroomBatchCustomerID);
	   		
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
	 * Turns the batch's content row for a unique item into a ragged-item row. The sub-select
	 * refers to the outer CBCONT row, so it yields that row's own id only when the row belongs to
	 * the batch and holds the unique item, and every other row fails the match.
	 */
	public void updateCleanroomBatchContentForUniqueItem(Transaction trans, long uniqueItemID, long raggedItemID, long cleanroomBatchID) 
		throws ServerArchipelException
	{
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    
	    try 
	    {
			String sqlStatement = " UPDATE CLEANROOMBATCHCONTENT CBCONT " +
						" SET CBCONT.UNIQUEITEM_ID = ?, CBCONT.RAGGEDITEM_ID = ? , CBCONT.TIMESTAMP = ?, CBCONT.SYSTEMUSER_ID = ? " + 
						"	where CBCONT.CLEANROOMBATCHCONTENT_ID =" +
						"	(select CBCONT.CLEANROOMBATCHCONTENT_ID " +
						"   from CLEANROOMBATCH CB " +
						"   where CB.CLEANROOMBATCH_ID = ? " +
						"   and CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " +
						"   and CBCONT.UNIQUEITEM_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			// The first four values fill the SET list (unique item set to NULL, ragged item, time,
			// user); the last two feed the sub-select.
			int index = 1;
			stmt.setNull(index++, Types.NUMERIC);
	   		stmt.setLong(index++, raggedItemID);
	   		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	   		stmt.setLong(index++, getSession().getSysUserProfile().getID());
	   		stmt.setLong(index++, cleanroomBatchID);
	   		stmt.setLong(index++, uniqueItemID);
	   		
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
	 * Deletes the batch's content rows for the unique item, using the same correlated sub-select
	 * as the update above.
	 */
	public void deleteCleanroomBatchContentForUniqueItem(Transaction trans, long uniqueItemID, long cleanroomBatchID)
		throws ServerArchipelException 
	{
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    
	    try 
	    {
			String sqlStatement = "  DELETE FROM CLEANROOMBATCHCONTENT CBCONT" +
						"	where CBCONT.CLEANROOMBATCHCONTENT_ID = " +
						"	(select CBCONT.CLEANROOMBATCHCONTENT_ID " +
						"   from CLEANROOMBATCH CB " +
						"   where CB.CLEANROOMBATCH_ID = ? " +
						"   and CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " +
						"   and CBCONT.UNIQUEITEM_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;   		
   			stmt.setLong(index++, cleanroomBatchID);
   			stmt.setLong(index++, uniqueItemID);
	   		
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
	 * Returns the distinct, non-NULL batch customer ids of the item's content rows in the batch.
	 * wasNull drops NULL links, which getLong would return as 0, and contains keeps each id once.
	 */
	public List<Long> getCleanroomBatchCustomerForUniqueItem(Transaction trans, long uniqueItemID, long cleanroomBatchID)
		throws ServerArchipelException 
	{
		Connection con = trans. getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	   	List<Long> cleanroomBatchCustomersList	= new ArrayList<Long>();
	    	    
	    try 
	    {
			String sqlStatement = "  select CBCONT.CLEANROOMBATCHCUSTOMER_ID " +
						          " FROM CLEANROOMBATCHCONTENT CBCONT " +
								  "	where CBCONT.CLEANROOMBATCHCONTENT_ID = " +
								  "	(select CBCONT.CLEANROOMBATCHCONTENT_ID " +
								  "   from CLEANROOMBATCH CB " +
								  "   where CB.CLEANROOMBATCH_ID = ? " +
								  "   and CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " +
								  "   and CBCONT.UNIQUEITEM_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;   		
   			stmt.setLong(index++, cleanroomBatchID);
   			stmt.setLong(index, uniqueItemID);
			rs = stmt.executeQuery();
	   		
			while (rs.next()) {				
				long custID = rs.getLong(1);
				if (!rs.wasNull() && !cleanroomBatchCustomersList.contains(custID))
					cleanroomBatchCustomersList.add(custID);
			}
	    }
	    catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);
	    }
		
	    return cleanroomBatchCustomersList;
	}

	/**
	 * Only existence matters: the first row returned gives true, no row gives false, and after a
	 * failure has gone to the handler the result is false.
	 */
	public boolean areStillRecordsForCleanroomBatchCustomer(Transaction trans,
			long cleanroomBatchCustomerID) throws ServerArchipelException {
		Connection con = trans. getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	   	try 
	    {
			String sqlStatement = "  select (1) " +
						          " FROM CLEANROOMBATCHCONTENT CBCONT " +
								  "	where CBCONT.CLEANROOMBATCHCUSTOMER_ID = ?";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchCustomerID);
   			
   			rs = stmt.executeQuery();
			
   			if (!rs.next()) {
   				return false;
	   		}
	   		else {
	   			return true;
	   		}
	    }
	    catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	return false;
	    }
	    finally {
	    	DbUtils.close(rs, stmt);
	    }
	}
	
	/**
	 * The reverse of updateCleanroomBatchContentForUniqueItem: the row that holds the ragged item
	 * gets the unique item id, and its ragged item is set to NULL.
	 */
	public void updateCleanroomBatchContentForRaggedItem(Transaction trans, long uniqueItemID, long raggedItemID, long cleanroomBatchID) 
		throws ServerArchipelException
	{
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    
	    try 
	    {
			String sqlStatement = " UPDATE CLEANROOMBATCHCONTENT CBCONT " +
						" SET CBCONT.UNIQUEITEM_ID = ?, CBCONT.RAGGEDITEM_ID = ? , CBCONT.TIMESTAMP = ?, CBCONT.SYSTEMUSER_ID = ? " + 
						"	where CBCONT.CLEANROOMBATCHCONTENT_ID =" +
						"	(select CBCONT.CLEANROOMBATCHCONTENT_ID " +
						"   from CLEANROOMBATCH CB " +
						"   where CB.CLEANROOMBATCH_ID = ? " +
						"   and CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " +
						"   and CBCONT.RAGGEDITEM_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, uniqueItemID);
	   		stmt.setNull(index++, Types.NUMERIC);
	   		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	   		stmt.setLong(index++, getSession().getSysUserProfile().getID());
	   		stmt.setLong(index++, cleanroomBatchID);
	   		stmt.setLong(index++, raggedItemID);
	   		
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
	 * Same lookup as the unique-item variant, but keyed on the ragged item. NULL links come back
	 * as 0 and repeated ids are kept, because there is no wasNull or contains check.
	 */
	public List<Long> getCleanroomBatchCustomerForRaggedItem(Transaction trans, long raggedItemID, long cleanroomBatchID)
		throws ServerArchipelException {
		Connection con = trans. getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	   	List<Long> cleanroomBatchCustomersList	= new ArrayList<Long>();
	    	    
	    try 
	    {
			String sqlStatement = "  select CBCONT.CLEANROOMBATCHCUSTOMER_ID " +
						          " FROM CLEANROOMBATCHCONTENT CBCONT " +
								  "	where CBCONT.CLEANROOMBATCHCONTENT_ID = " +
								  "	(select CBCONT.CLEANROOMBATCHCONTENT_ID " +
								  "   from CLEANROOMBATCH CB " +
								  "   where CB.CLEANROOMBATCH_ID = ? " +
								  "   and CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " +
								  "   and CBCONT.RAGGEDITEM_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;   		
   			stmt.setLong(index++, cleanroomBatchID);
   			stmt.setLong(index++, raggedItemID);
			rs = stmt.executeQuery();
	   		
			while (rs.next()){				
				cleanroomBatchCustomersList.add(rs.getLong(1));
			}
	    }
	    catch (Exception e){
	    	ExceptionHandlerServer.handle(e);
	    }
	    finally{
	    	DbUtils.close(rs, stmt);
	    }
		
	    return cleanroomBatchCustomersList;
	}
	
	/**
	 * Deletes the batch's content rows for the ragged item, using the correlated sub-select
	 * pattern of the other ragged-item methods.
	 */
	public void deleteCleanroomBatchContentForRaggedItem(Transaction trans, long raggedItemID, long cleanroomBatchID)
		throws ServerArchipelException 
	{
		Connection con 						= trans. getConnection();
	    PreparedStatement stmt 				= null;
	    
	    try 
	    {
			String sqlStatement = "  DELETE FROM CLEANROOMBATCHCONTENT CBCONT" +
						"	where CBCONT.CLEANROOMBATCHCONTENT_ID = " +
						"	(select CBCONT.CLEANROOMBATCHCONTENT_ID " +
						"   from CLEANROOMBATCH CB " +
						"   where CB.CLEANROOMBATCH_ID = ? " +
						"   and CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " +
						"   and CBCONT.RAGGEDITEM_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;   		
   			stmt.setLong(index++, cleanroomBatchID);
   			stmt.setLong(index++, raggedItemID);
	   		
	   		stmt.executeUpdate();
	    }
	    catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	    finally {
	    	DbUtils.close(stmt);
	    }	
	}
}
