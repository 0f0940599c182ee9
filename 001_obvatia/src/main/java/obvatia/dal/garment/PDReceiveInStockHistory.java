/*
 * Stores receive-in-stock history rows in RECEIVEINSTOCKHISTORY and runs the queries built on
 * them. The constructor fills the insert, update, load, delete and lock statements that the
 * PersistenceDelegate base class runs. loadInfo and createOrStore bind those statements in the
 * exact column order their SQL text lists. The other methods prepare their own statements on the
 * transaction's connection: searches by criteria, receipt numbering for export, storage-system
 * export flags, and check-in monitor lookups that follow purchase order lines through the back
 * order tables to work orders. Several of them share one filter for open receipts:
 * checkedoutcompletely 0 and a receive date within the last 14 days.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.BackOrderPurchaseOrderWOL;
import obvatia.bl.garment.BackOrderPurchaseOrderWOLE;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.exceptions.ExceptionHandlerServer;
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

import org.springframework.stereotype.Repository;

/**
 * Implements IPDReceiveInStockHistory with no state of its own beyond the SQL templates set in the
 * constructor. Statements handed in by the base class stay owned by the caller. Statements a
 * method prepares itself are closed in that method's finally block.
 */
@Repository
public final class PDReceiveInStockHistory extends PersistenceDelegate<ReceiveInStockHistory> implements
		IPDReceiveInStockHistory {

	/**
	 * Fills the SQL templates inherited from PersistenceDelegate. CREATE and STORE name the same
	 * 33 columns in the same order, so createOrStore can bind one sequence for both. STORE adds
	 * the id as a 34th parameter for its where clause. LOAD lists 32 columns, without lotnumber,
	 * in the order loadInfo reads them.
	 */
	public PDReceiveInStockHistory() {
		// getParams(33) supplies the value list for the 33 columns. Adding a column means changing
		// this count, the STORE text, the LOAD text and the bind sequence in createOrStore
		// together.
		CREATE = "insert into RECEIVEINSTOCKHISTORY (" + "receiveinstockhistory_id, " + "processbusinessunit_id, "
				+ "stockroom_id, " + "uniqueitem_link_id, " + "receivedate, " + "reasoncode_id " + "	, quantity, "
				+ "product_link_id, " + "sizedefinition_link_id, " + "qualitygrade_id, " + "customer_link_id, "
				+ "customerowned " + "	, receiveyear, " + "receiveweek, " + "receiveday, " + "ageinweeks, "
				+ "numberofwashes, " + "primaryid " + "	, systemuser_id, " + "timestamp, "
				+ "purchaseordernumber, " + "workstationcode, " + "rowcode, " + "locationcode, " + "areacode, "
				+ "lotnumber, " + "supplierdelnotenumber " + " , purchaseorderline_id, " + "transactiontype_id, "
				+ "stockreservationpergrade_id, " + "stockroomlocation_id, " + "checkedoutcompletely, "
				+ "receiptnumber " + ") values (" + getParams(33) + ")";
		// Parameter 1 rebinds receiveinstockhistory_id to its current value and parameter 34
		// selects the row, which is why createOrStore binds the id twice on update.
		STORE = "update RECEIVEINSTOCKHISTORY set receiveinstockhistory_id = ?, processbusinessunit_id = ?, stockroom_id = ?, uniqueitem_link_id = ?, receivedate = ?,  "
				+ "\treasoncode_id = ?, quantity = ?, product_link_id = ?, sizedefinition_link_id = ?, qualitygrade_id = ?, customer_link_id = ?,  "
				+ "\tcustomerowned = ?, receiveyear = ?, receiveweek = ?, receiveday = ?, ageinweeks = ?, numberofwashes = ?,  "
				+ "\tprimaryid = ?, systemuser_id = ?, timestamp = ?, purchaseordernumber = ?, workstationcode = ?, rowcode = ?,  "
				+ "\tlocationcode = ?, areacode = ?, lotnumber = ?, supplierdelnotenumber = ?, purchaseorderline_id = ?, transactiontype_id = ?,  "
				+ "stockreservationpergrade_id = ?, stockroomlocation_id = ?, checkedoutcompletely = ?, receiptnumber = ?   "
				+ "where receiveinstockhistory_id = ? ";
		// The column positions are hard-wired in loadInfo, which starts reading at position 2
		// because position 1 is the key it already holds.
		LOAD = "select receiveinstockhistory_id, processbusinessunit_id, stockroom_id, uniqueitem_link_id, receivedate, reasoncode_id "
				+ "	, quantity, product_link_id, sizedefinition_link_id, qualitygrade_id, customer_link_id, customerowned "
				+ "	, receiveyear, receiveweek, receiveday, ageinweeks, numberofwashes, primaryid "
				+ "	, systemuser_id, timestamp, purchaseordernumber, workstationcode, rowcode, locationcode, areacode, supplierdelnotenumber "
				+ " , purchaseorderline_id, transactiontype_id, stockreservationpergrade_id, stockroomlocation_id, checkedoutcompletely, receiptnumber "
				+ "from RECEIVEINSTOCKHISTORY where receiveinstockhistory_id = ? ";
		// Removes a single row by its key.
		REMOVE = "delete from RECEIVEINSTOCKHISTORY where receiveinstockhistory_id = ?";
		// Both variants read the row's last user and timestamp while locking it. Oracle uses FOR
		// UPDATE; other servers use the holdlock and rowlock table hints, which keep the row lock
		// until the transaction ends.
		if (isOracleServer()) {
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from RECEIVEINSTOCKHISTORY where receiveinstockhistory_id = ?  for update";
		} else
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp " + "from RECEIVEINSTOCKHISTORY with (holdlock,rowlock) "
					+ "where receiveinstockhistory_id = ?  ";
	}

	/**
	 * Gets ReceiveInStockHistory collection for the supplied search criteria.
	 * 
	 * @param trans
	 *            transaction
	 * @param sc
	 *            search criteria
	 * @return ReceiveInStockHistory collection
	 * @exception ServerArchipelException
	 *                thrown by the underlying dal code
	 */
	@Override
	public ArrayList<ReceiveInStockHistory> getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		// The connection belongs to the transaction and is not closed here; only the statement and
		// result set opened below are.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try {
			// Only 25 columns are selected. Purchase order number, area code, purchase order line,
			// transaction type, reservation, location, checked-out flag and receipt number are
			// left at whatever the ReceiveInStockHistory constructor sets.
			String sqlStatement = "SELECT RECEIVEINSTOCKHISTORY_ID,PROCESSBUSINESSUNIT_ID,STOCKROOM_ID,UNIQUEITEM_LINK_ID,RECEIVEDATE,REASONCODE_ID,QUANTITY,PRODUCT_LINK_ID,SIZEDEFINITION_LINK_ID,QUALITYGRADE_ID,CUSTOMER_LINK_ID,CUSTOMEROWNED,RECEIVEYEAR,RECEIVEWEEK,RECEIVEDAY,AGEINWEEKS,NUMBEROFWASHES,PRIMARYID,SYSTEMUSER_ID,TIMESTAMP,WORKSTATIONCODE, ROWCODE, LOCATIONCODE, SUPPLIERDELNOTENUMBER, LOTNUMBER "
					+ "FROM RECEIVEINSTOCKHISTORY WHERE 0=0 ";
			// WHERE 0=0 lets the criteria be appended with a plain AND. When getSQLWhere returns
			// null, no filter is added, no variables are bound and every row of the table is read.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// order by RECEIVEDATE is appended only together with the criteria, so an
				// unfiltered read comes back in no defined order.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere + " order by RECEIVEDATE ");
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list grows as rows are added.
			result = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// index walks the select list left to right, so each read below must stay in step
				// with the column order of the statement above.
				int index = 1;
				long id = rs.getLong(index++);
				ReceiveInStockHistory receiveinstockhistory = new ReceiveInStockHistory(id);
				long linkId = 0;

				// Optional links use the read-then-wasNull pattern. getLong yields 0 for SQL NULL,
				// so wasNull decides between a null link and a link object that carries the id.
				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setProcessBusinessUnit(null);
				else
					receiveinstockhistory.setProcessBusinessUnit(new BusinessUnit(linkId));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setStockRoom(null);
				else
					receiveinstockhistory.setStockRoom(new StockRoom(linkId));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setUniqueItemLink(null);
				else
					receiveinstockhistory.setUniqueItemLink(new UniqueItemLink(linkId));

				// The receive date keeps its time of day because it is read as a Timestamp.
				receiveinstockhistory.setReceiveDate(rs.getTimestamp(index++));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setReasonCode(null);
				else
					receiveinstockhistory.setReasonCode(new ReasonCode(linkId));

				receiveinstockhistory.setQuantity(rs.getLong(index++));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setProduct(null);
				else
					receiveinstockhistory.setProduct(new Product(linkId));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setSizeDefinition(null);
				else
					receiveinstockhistory.setSizeDefinition(new SizeDefinition(linkId));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setQualityGrade(null);
				else
					receiveinstockhistory.setQualityGrade(new QualityGrade(linkId));

				linkId = rs.getLong(index++);
				if (rs.wasNull())
					receiveinstockhistory.setCustomer(null);
				else
					receiveinstockhistory.setCustomer(new Customer(linkId));

				// Only the exact string Y counts as customer owned; N, NULL or any other value
				// gives false.
				receiveinstockhistory.setCustomerOwned("Y".equals(rs.getString(index++)));
				receiveinstockhistory.setReceiveYear(rs.getInt(index++));

				receiveinstockhistory.setReceiveWeek(rs.getInt(index++));

				receiveinstockhistory.setReceiveDay(rs.getInt(index++));

				receiveinstockhistory.setAgeInWeeks(rs.getInt(index++));

				receiveinstockhistory.setNoOfWashes(rs.getInt(index++));

				receiveinstockhistory.setPrimaryId(rs.getString(index++));

				// The user and timestamp of the last change are loaded with the row, as in
				// loadInfo.
				receiveinstockhistory.setSystemUserID(rs.getLong(index++));
				receiveinstockhistory.setTimestamp(rs.getTimestamp(index++));
				receiveinstockhistory.setWorkstationCode(rs.getString(index++));
				receiveinstockhistory.setRowCode(rs.getString(index++));
				receiveinstockhistory.setLocationCode(rs.getString(index++));
				// The select lists SUPPLIERDELNOTENUMBER before LOTNUMBER, the reverse of the
				// insert order, and these reads follow the select.
				receiveinstockhistory.setSupplierDelNoteNumber(rs.getString(index++));
				receiveinstockhistory.setLotNumber(rs.getString(index++));
				result.add(receiveinstockhistory);
			}
		} catch (Exception e) {
			// Failures of any kind go to ExceptionHandlerServer.handle. The finally block closes
			// the result set and the statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	} // getCollection

	/**
	 * Loads a ReceiveInStockHistory object.
	 * 
	 * @param conn
	 *            database connection
	 * @param stmt
	 *            prepared load statement
	 * @param po
	 *            object to be set
	 * @exception Exception
	 *                thrown by the underlying dal code
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ReceiveInStockHistory po) throws Exception {
		// stmt is the prepared LOAD text. Its only parameter is the id of the object, which is
		// filled in place; no new object is created.
		int index = 1;
		ReceiveInStockHistory receiveinstockhistory = po;
		stmt.setLong(index++, receiveinstockhistory.getID());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException whose vendor code is
			// ExceptionHandlerServer.NO_DATA_FOUND. createOrStore raises the same signal when an
			// update touches no row.
			if (!rs.next()) // nothing found!
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

			// Position 1 is the key that was just bound, so reading starts at column 2.
			index = 2;
			// Unlike getCollection, the mandatory links here are wrapped without a NULL check. A
			// NULL column therefore yields a link object with id 0 rather than null.
			receiveinstockhistory.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			receiveinstockhistory.setStockRoom(new StockRoom(rs.getLong(index++)));
			receiveinstockhistory.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
			// wasNull refers to the last column read, so this check must follow the uniqueitem
			// read directly. A NULL there replaces the link just created with null.
			if (rs.wasNull())
				receiveinstockhistory.setUniqueItemLink(null);

			receiveinstockhistory.setReceiveDate(rs.getTimestamp(index++));

			receiveinstockhistory.setReasonCode(new ReasonCode(rs.getLong(index++)));
			receiveinstockhistory.setQuantity(rs.getLong(index++));
			receiveinstockhistory.setProduct(new Product(rs.getLong(index++)));
			receiveinstockhistory.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			receiveinstockhistory.setQualityGrade(new QualityGrade(rs.getLong(index++)));
			receiveinstockhistory.setCustomer(new Customer(rs.getLong(index++)));
			receiveinstockhistory.setCustomerOwned("Y".equals(rs.getString(index++)));
			receiveinstockhistory.setReceiveYear(rs.getInt(index++));
			receiveinstockhistory.setReceiveWeek(rs.getInt(index++));
			receiveinstockhistory.setReceiveDay(rs.getInt(index++));
			receiveinstockhistory.setAgeInWeeks(rs.getInt(index++));
			receiveinstockhistory.setNoOfWashes(rs.getInt(index++));
			receiveinstockhistory.setPrimaryId(rs.getString(index++));
			receiveinstockhistory.setSystemUserID(rs.getLong(index++));
			receiveinstockhistory.setTimestamp(rs.getTimestamp(index++));
			// A NULL purchase order number reads as 0. createOrStore writes it back as NULL
			// because it binds only values above 0.
			receiveinstockhistory.setPurchaseOrderNumber(rs.getLong(index++));
			receiveinstockhistory.setWorkstationCode(rs.getString(index++));
			receiveinstockhistory.setRowCode(rs.getString(index++));
			receiveinstockhistory.setLocationCode(rs.getString(index++));
			receiveinstockhistory.setAreaCode(rs.getString(index++));
			receiveinstockhistory.setSupplierDelNoteNumber(rs.getString(index++));
			// The last links are optional and stay null when their column is NULL.
			long id = rs.getLong(index++);
			if (!rs.wasNull())
				receiveinstockhistory.setPurchaseOrderLine(new PurchaseOrderLine(id));
			else
				receiveinstockhistory.setPurchaseOrderLine(null);
			id = rs.getLong(index++);
			if (!rs.wasNull())
				receiveinstockhistory.setTransactionType(new TransactionType(id));
			else
				receiveinstockhistory.setTransactionType(null);
			id = rs.getLong(index++);
			if (!rs.wasNull())
				receiveinstockhistory.setStockReservationPerGrade(new StockReservationPerGrade(id));
			else
				receiveinstockhistory.setStockReservationPerGrade(null);
			id = rs.getLong(index++);
			if (!rs.wasNull())
				receiveinstockhistory.setStockRoomLocation(new StockRoomLocation(id));
			else
				receiveinstockhistory.setStockRoomLocation(null);
			// -999 marks a NULL checkedoutcompletely. createOrStore turns -999 back into NULL, so
			// a load-then-store round trip keeps the column NULL; any real value, 0 included, is
			// kept as read.
			id = rs.getLong(index++);
			if (!rs.wasNull())
				receiveinstockhistory.setCheckedOutCompletely((int) id);
			else
				receiveinstockhistory.setCheckedOutCompletely(-999);
			receiveinstockhistory.setReceiptNumber(rs.getLong(index++));
		} finally {
			// Only the result set is closed; the statement belongs to the caller that prepared it.
			DbUtils.close(rs);
		}
	} // load

	/**
	 * Creates a new receiveinstockhistory row in the database or updates an
	 * existing one.
	 * 
	 * @param conn
	 *            database connection
	 * @param stmt
	 *            prepared insert or update statement
	 * @param po
	 *            object to be created or stored
	 * @param sysUserID
	 *            id of the system user
	 * @param createOperation
	 *            true to create, false to update
	 * @return db id of the created receiveinstockhistory, 0 on update
	 * @exception Exception
	 *                thrown by the underlying dal code
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception {
		// id stays 0 on update, which is what the method returns in that case.
		long id = 0;
		int index = 1;
		ReceiveInStockHistory receiveinstockhistory = (ReceiveInStockHistory) po;
		if (createOperation) {
			// On create, the next key comes from getTableNextID for this table. It is written into
			// the object before the insert runs, so the object carries the id even if
			// executeUpdate then fails.
			id = getTableNextID(conn, "RECEIVEINSTOCKHISTORY");
			stmt.setLong(index++, id);
			po.setID(id);
		} else
			stmt.setLong(index++, receiveinstockhistory.getID());

		// These links are dereferenced without null checks. Process business unit, stock room,
		// reason code, product, size definition and quality grade must all be set before create or
		// store.
		stmt.setLong(index++, receiveinstockhistory.getProcessBusinessUnit().getID());
		stmt.setLong(index++, receiveinstockhistory.getStockRoom().getID());
		if (receiveinstockhistory.getUniqueItemLink() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, receiveinstockhistory.getUniqueItemLink().getID());
		stmt.setTimestamp(index++, receiveinstockhistory.getReceiveDate());
		stmt.setLong(index++, receiveinstockhistory.getReasonCode().getID());
		stmt.setLong(index++, receiveinstockhistory.getQuantity());
		stmt.setLong(index++, receiveinstockhistory.getProduct().getID());
		stmt.setLong(index++, receiveinstockhistory.getSizeDefinition().getID());
		stmt.setLong(index++, receiveinstockhistory.getQualityGrade().getID());
		// A customer with id 0 is treated like no customer, and both are written as NULL.
		// getMaxReceiveDate relies on this: it matches rows without a customer with
		// nvl(CUSTOMER_LINK_ID, 0) = 0.
		if (receiveinstockhistory.getCustomer() == null || (receiveinstockhistory.getCustomer().getID() == 0))
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, receiveinstockhistory.getCustomer().getID());
		// Customer ownership is stored as Y or N, the pair the read methods compare against Y.
		stmt.setString(index++, receiveinstockhistory.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(index++, receiveinstockhistory.getReceiveYear());
		stmt.setInt(index++, receiveinstockhistory.getReceiveWeek());
		stmt.setInt(index++, receiveinstockhistory.getReceiveDay());
		stmt.setInt(index++, receiveinstockhistory.getAgeInWeeks());
		stmt.setInt(index++, receiveinstockhistory.getNoOfWashes());
		stmt.setString(index++, receiveinstockhistory.getPrimaryId());
		// The user and timestamp columns always come from the sysUserID argument and the current
		// clock, never from the object's own fields.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Purchase order numbers of 0 or below are stored as NULL.
		if (receiveinstockhistory.getPurchaseOrderNumber() > 0)
			stmt.setLong(index++, receiveinstockhistory.getPurchaseOrderNumber());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, receiveinstockhistory.getWorkstationCode());
		stmt.setString(index++, receiveinstockhistory.getRowCode());
		stmt.setString(index++, receiveinstockhistory.getLocationCode());
		stmt.setString(index++, receiveinstockhistory.getAreaCode());
		// A null lot number is bound with setNull and an explicit VARCHAR type; the other string
		// columns are passed to setString as they are.
		if (receiveinstockhistory.getLotNumber() != null)
			stmt.setString(index++, receiveinstockhistory.getLotNumber());
		else
			stmt.setNull(index++, Types.VARCHAR);
		stmt.setString(index++, receiveinstockhistory.getSupplierDelNoteNumber());
		// Each optional link is written as NULL when absent, mirroring the wasNull checks in
		// loadInfo.
		if (receiveinstockhistory.getPurchaseOrderLine() != null)
			stmt.setLong(index++, receiveinstockhistory.getPurchaseOrderLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (receiveinstockhistory.getTransactionType() != null)
			stmt.setLong(index++, receiveinstockhistory.getTransactionType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (receiveinstockhistory.getStockReservationPerGrade() != null)
			stmt.setLong(index++, receiveinstockhistory.getStockReservationPerGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (receiveinstockhistory.getStockRoomLocation() != null)
			stmt.setLong(index++, receiveinstockhistory.getStockRoomLocation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The -999 sentinel stands for NULL, as loadInfo sets it; every other value, 0 included,
		// is stored as given.
		if (receiveinstockhistory.getCheckedOutCompletely() != -999)
			stmt.setInt(index++, receiveinstockhistory.getCheckedOutCompletely());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The receipt number is written as given. getRSHForPosExport treats 0 as not yet numbered.
		stmt.setLong(index++, receiveinstockhistory.getReceiptNumber());

		// On update the id is bound a second time, as parameter 34, for the where clause.
		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// The row count of an insert is not checked. An update that matches no row raises the same
		// NO_DATA_FOUND SQLException as loadInfo.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	} // createOrStore

	/**
	 * Delegates to createOrStore in insert mode and returns the newly allocated id, which is also
	 * set on po.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, ReceiveInStockHistory po, long sysUserID)
			throws Exception {

		return createOrStore(conn, stmt, po, sysUserID, true);

	}

	/**
	 * Delegates to createOrStore in update mode; its return value of 0 is discarded.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, ReceiveInStockHistory po, long sysUserID)
			throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);

	}

	/**
	 * Maps a property name to its column by exact, case-sensitive match; five names are known. The
	 * purchase order key is all lower case while the others are camel case. Any other name throws
	 * IllegalArgumentException, and a null property throws NullPointerException from equals.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("purchaseordernumber"))
			return "PURCHASEORDERNUMBER";
		if (property.equals("stockRoom"))
			return "STOCKROOM_ID";
		if (property.equals("product"))
			return "PRODUCT_LINK_ID";
		if (property.equals("sizeDefinition"))
			return "SIZEDEFINITION_LINK_ID";
		if (property.equals("primaryId"))
			return "PRIMARYID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Retrieves the maximum receive date for a certain stock definition.
	 * 
	 * @param trans
	 *            transaction
	 * @param srpg
	 * @return Date
	 * @exception ServerArchipelException
	 *                thrown by the underlying dal code
	 */
	@Override
	public Date getMaxReceiveDate(Transaction trans, StockReservationPerGrade srpg) throws ServerArchipelException {
		// Returns the latest receive date among non-unique history rows that match the
		// reservation's stock definition and grade.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The customer clause is chosen from the stock definition: with a customer the row
			// must carry that customer id, without one the column must be NULL or 0. Rows tied to
			// a unique item are excluded through nvl(UNIQUEITEM_LINK_ID, 0) = 0.
			String sqlStatement = new StringBuilder()
					.append("select max(RECEIVEDATE) from RECEIVEINSTOCKHISTORY where ")
					.append(srpg.getStockDefinitionPerItem().getCustomer() != null ? "CUSTOMER_LINK_ID = ? and "
							: " nvl(CUSTOMER_LINK_ID, 0) = 0 and ").append("nvl(UNIQUEITEM_LINK_ID, 0) = 0 and ")
					.append("CUSTOMEROWNED = ? and ")
					.append("STOCKROOM_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? AND ")
					.append("QUALITYGRADE_ID = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The customer bind exists only when its placeholder was written, so this condition
			// must mirror the one in the SQL text. With a customer the grade is parameter 6;
			// without one it is parameter 5.
			if (srpg.getStockDefinitionPerItem().getCustomer() != null)
				stmt.setLong(index++, srpg.getStockDefinitionPerItem().getCustomer().getID());
			stmt.setString(index++, srpg.getStockDefinitionPerItem().isCustomerOwned() ? "Y" : "N");
			stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
			stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
			stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
			stmt.setLong(index++, srpg.getQualityGrade().getID());
			rs = stmt.executeQuery();
			// max over no matching rows still returns one row holding NULL, so getDate yields null
			// in that case.
			if (rs.next()) {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Assigns receipt numbers to received purchase order goods that have none yet, then returns
	 * one summary object per newly numbered receipt, product and size. Only rows with
	 * receiptnumber 0 and a purchase order number take part. The order's supplier must have
	 * finexport = 'Y', and the order must belong to the row's process business unit.
	 */
	@Override
	public ArrayList getRSHForPosExport(Transaction trans, Plant plant) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtRSH = null;
		PreparedStatement updateRSH = null;
		ResultSet rs = null;
		ResultSet rsRSH = null;
		ArrayList resultRSH = new ArrayList();
		String sqlStatementPOL = "";
		try {
			// Each distinct combination of purchase order number, receive timestamp, product, size
			// and process business unit becomes one receipt. Sorting by those five columns fixes
			// the order in which numbers are handed out.
			String sqlStatement = new StringBuilder().append("select distinct rsh.purchaseordernumber ,  ")
					.append(isOracleServer() ? "" : "dbo.").append("rsh.receivedate, ")
					.append("  rsh.product_link_id, rsh.sizedefinition_link_id, \n")
					.append("  rsh.processbusinessunit_id  \n")
					.append("  from receiveinstockhistory rsh, purchaseorderheader poh, supplier s, businessunit bu \n")
					.append("  where poh.purchaseordernumber = rsh.purchaseordernumber and ")
					.append("  poh.supplier_id = s.supplier_id and s.finexport = 'Y' and bu.businessunit_id =  rsh.processbusinessunit_id and  ")
					.append("  poh.businessunit_id = rsh.processbusinessunit_id and rsh.receiptnumber = 0 and rsh.purchaseordernumber is not null  ")
					.append("  group by rsh.receiptnumber, rsh.purchaseordernumber,   rsh.product_link_id, rsh.sizedefinition_link_id,")
					.append("  rsh.receivedate, rsh.processbusinessunit_id \n")
					.append("  order by  1, 2, 3, 4, 5 ").toString();
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			long pohNr = 0;
			Timestamp receiveDate = null;
			// Reads the highest receipt number in use; rows still at 0 are excluded so they do not
			// count.
			String sqlStatementRSH = " select max(rsh.receiptnumber) from receiveinstockhistory rsh where  rsh.receiptnumber <> 0";
			stmtRSH = con.prepareStatement(sqlStatementRSH);
			rsRSH = stmtRSH.executeQuery();
			long rsNrMax = 0;
			if (rsRSH.next()) {
				rsNrMax = rsRSH.getLong(1);
			}
			// New numbers start at 200000000 or one above the current maximum, whichever is
			// larger. With no numbered rows, max returns NULL, getLong yields 0 and numbering
			// starts at 200000000. With a maximum of 200000041 the first new receipt is 200000042.
			if (rsNrMax < 200000000)
				rsNrMax = 200000000;
			else
				rsNrMax += 1;

			stmtRSH.close();
			rsRSH.close();
			// The update matches the group's exact receive timestamp together with its purchase
			// order, product, size and business unit. It repeats receiptnumber = 0 so that rows
			// numbered earlier keep their number.
			String sqlUpdateRSH = new StringBuilder()
					.append(" update receiveinstockhistory set receiptnumber = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where  receiptnumber = 0 and  purchaseordernumber = ? and ")
					.append(isOracleServer() ? "" : "dbo.").append("receivedate = ? ")
					.append(" and  product_link_id = ? and sizedefinition_link_id = ? and  processbusinessunit_id = ? ").toString();

			updateRSH = con.prepareStatement(sqlUpdateRSH);
			long receiptNrMin = 0, receiptNrMax = 0;
			while (rs.next()) {
				pohNr = rs.getLong(1);
				receiveDate = rs.getTimestamp(2);
				// rsNrMax is post-incremented, so consecutive groups receive consecutive numbers.
				long rshNr = rsNrMax++;
				// Numbers only grow, so receiptNrMin ends up as the first number handed out and
				// receiptNrMax as the last. Both stay 0 when no group was found.
				if (receiptNrMin == 0)
					receiptNrMin = rshNr;
				else
					receiptNrMin = Math.min(rshNr, receiptNrMin);
				receiptNrMax = Math.max(receiptNrMax, rshNr);
				updateRSH.setLong(1, rshNr);
				// The change is recorded under the session's user profile and the current time.
				updateRSH.setLong(2, getSession().getSysUserProfile().getID());
				updateRSH.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				updateRSH.setLong(4, pohNr);
				updateRSH.setTimestamp(5, receiveDate);
				updateRSH.setLong(6, rs.getLong(3));
				updateRSH.setLong(7, rs.getLong(4));
				updateRSH.setLong(8, rs.getLong(5));
				updateRSH.executeUpdate();
			}

			DbUtils.close(stmt);
			DbUtils.close(rs);
			// With nothing numbered, the empty list is returned without running the summary query.
			if (receiptNrMin == 0 && receiptNrMax == 0)
				return resultRSH;

			// Sums quantities per receipt, purchase order, supplier, product, size, business unit
			// and day; GETDATEONLY drops the time of day. The range from receiptNrMin to
			// receiptNrMax covers exactly the numbers just assigned, because they are consecutive
			// and above every earlier number.
			sqlStatement = "  select rsh.receiptnumber, rsh.purchaseordernumber , poh.supplier_id, s.suppliernumber,  "
					+ " rsh.product_link_id, rsh.sizedefinition_link_id ,\n  GETDATEONLY(rsh.receivedate), bu.businessunit_id, bu.code , sum(rsh.quantity) \n" +
					"  from receiveinstockhistory rsh, purchaseorderheader poh, supplier s, businessunit bu \n" +
					"  where poh.purchaseordernumber = rsh.purchaseordernumber and  " +
					" poh.supplier_id = s.supplier_id and bu.businessunit_id =  rsh.processbusinessunit_id and   " +
					" rsh.receiptnumber >= ? and rsh.receiptnumber <= ?  " +
					" group by rsh.receiptnumber, rsh.purchaseordernumber, poh.supplier_id,  s.suppliernumber, rsh.product_link_id, rsh.sizedefinition_link_id,  GETDATEONLY(rsh.receivedate), bu.businessunit_id, bu.code \n" +
					"  order by rsh.receiptnumber,  rsh.product_link_id, rsh.sizedefinition_link_id ";

			stmt = con.prepareStatement(sqlStatement);
			resultRSH = new ArrayList();
			int index = 1;
			stmt.setLong(index++, receiptNrMin);
			stmt.setLong(index++, receiptNrMax);
			rs = stmt.executeQuery();
			sqlStatementPOL = " select poh.purchaseorderheader_id, pol.purchaseorderline_id, pol.supplierproductcode , pol.remark ,  " +
					" (select count(pl.purchaseorderline_id) from purchaseorderline pl, purchaseorderheader ph where " +
					"    ph.purchaseorderheader_id = pl.purchaseorderheader_id and " +
					"    ph.purchaseorderheader_id = pol.purchaseorderheader_id and    pl.purchaseorderline_id <= pol.purchaseorderline_id), " +
					"    prl.code ,  (select pd.description from product_desc pd where pd.product_id = prl.product_id and pd.language_id = ?)" +
					"     from purchaseorderline pol  " +
					" , purchaseorderheader poh, product_link prl " +
					"     where pol.purchaseorderheader_id = poh.purchaseorderheader_id  and " +
					"  prl.product_link_id = pol.product_link_id  and " +
					"  pol.product_link_id = ? and pol.sizedefinition_link_id = ? and " +
					"  poh.purchaseordernumber = ? and poh.businessunit_id = ? order by 1 ";
			if (stmtRSH != null)
				stmtRSH.close();
			// One lookup statement is prepared and re-executed for every summary row.
			stmtRSH = con.prepareStatement(sqlStatementPOL);

			while (rs.next()) {
				ReceiveInStockHistory rsh = new ReceiveInStockHistory();
				rsh.setReceiptNumber(rs.getLong(1));
				rsh.setPurchaseOrderNumber(rs.getLong(2));
				// The supplier number from column 4 is carried in the systemUserID field of the
				// returned object; column 3, the supplier id, is not read.
				rsh.setSystemUserID(rs.getLong(4));
				rsh.setProduct(new Product(rs.getLong(5)));
				rsh.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				rsh.setReceiveDate(rs.getTimestamp(7));
				rsh.setProcessBusinessUnit(new BusinessUnit(rs.getLong(8)));
				rsh.getProcessBusinessUnit().setCode(rs.getString(9));
				rsh.setQuantity(rs.getLong(10));
				// Closes the previous lookup's result set before the statement runs again.
				if (rsRSH != null)
					rsRSH.close();
				index = 1;
				// The plant's language selects the product description. The other four binds pick
				// the line by product, size, purchase order number and business unit.
				stmtRSH.setLong(index++, plant.getLanguage().getID());
				stmtRSH.setLong(index++, rsh.getProduct().getID());
				stmtRSH.setLong(index++, rsh.getSizeDefinition().getID());
				stmtRSH.setLong(index++, rsh.getPurchaseOrderNumber());
				stmtRSH.setLong(index++, rsh.getProcessBusinessUnit().getID());
				rsRSH = stmtRSH.executeQuery();
				// Summary rows without a matching purchase order line are left out of the result,
				// although their receipt numbers were already written above.
				if (rsRSH.next()) {
					// The object's ID is set to the line's position within its order, not to a
					// history row id.
					rsh.setID(rsRSH.getLong(5));
					// product code followed by its description
					String strProduct = rsRSH.getString(6) != null ? rsRSH.getString(6) : "";
					strProduct += " ";
					strProduct += rsRSH.getString(7) != null ? rsRSH.getString(7) : "";
					// The combined text travels in locationCode and rowCode is cleared. A missing
					// code or description becomes an empty string, so both missing leave a single
					// space.
					rsh.setLocationCode(strProduct);
					rsh.setRowCode("");
					resultRSH.add(rsh);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close errors are also handed to ExceptionHandlerServer.handle. Objects already
			// closed inside the try are closed again here, which JDBC treats as a no-op.
			try {
				DbUtils.close(rs, stmt);
				if (updateRSH != null)
					updateRSH.close();
				if (stmtRSH != null)
					stmtRSH.close();
				if (rsRSH != null)
					rsRSH.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return resultRSH;
	}

	/**
	 * @param trans
	 * @param businessUnitID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param lotNumber
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isLotReceived(Transaction trans, long businessUnitID, long productID, long sizeDefinitionID,
			String lotNumber) throws ServerArchipelException {
		// Reports whether the view v_lotnumberreceived holds the lot for this business unit,
		// product and size.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Lot numbers are compared through upper on both sides, so ab12 matches AB12.
			stmt = con
					.prepareStatement("select 1 from v_lotnumberreceived v where v.businessunit = ? and v.product_link_id = ? and v.sizedefinition_link_id = ? and upper(v.lotnumber) = upper(?)");
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setString(index++, lotNumber);

			rs = stmt.executeQuery();
			// One row is enough to count as received. No row, or a failure that the handler
			// absorbs, returns false.
			if (rs.next()) {
				return true;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			}
			catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		return false;
	}

	/**
	 * @param trans
	 * @param receiveinstockhistoryID
	 * @param column - column to update
	 * @param qty - qty to add to the current qty
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateQuantity(Transaction trans, long receiveinstockhistoryID, String column, int qty)
			throws ServerArchipelException {
		// Adds qty to the named column but never lets it fall below 0.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// The column name is concatenated into the SQL text, so it must be a numeric column of
			// RECEIVEINSTOCKHISTORY supplied by code. A column at 5 with qty -3 becomes 2; with
			// qty -8 it becomes 0. A NULL column matches neither WHEN branch and stays NULL.
			sqlStatement =  new StringBuilder()
					.append(" update receiveinstockhistory set ")
			.append(column).append(" = ")
					.append(" (case when  ").append(column).append(" + ?  <= 0 then 0 ")
					.append(" when  ").append(column).append(" + ?  > 0 then ").append(column).append(" + ? end ) , ")
			.append(" timestamp = ?, systemuser_id = ? ")
			.append(" where receiveinstockhistory_id = ? ")
			.toString();

			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			// Each of the three placeholders in the CASE expression needs its own copy of qty.
			stmt.setInt(1, qty);
			stmt.setInt(2, qty);
			stmt.setInt(3, qty);
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			// The change is stamped with the transaction's user and the current time.
			stmt.setLong(5, trans.getSysUserID());
			stmt.setLong(6, receiveinstockhistoryID);
			// The row count is not checked, so an unknown id changes nothing and raises no error.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * @param trans
	 * @param stockRoomLocationID
	 * @param receiveInStockHistoryID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean checkRowLocation(Transaction trans, long stockRoomLocationID, long receiveInStockHistoryID) throws ServerArchipelException {
		// -1 is the result when no location is found, so the method then returns false unless the
		// caller passes -1 itself.
		long srlID = -1;
		// Finds the stock room location whose stock room, row code and location code equal those
		// stored on the history row; the row's stockroomlocation_id column is not consulted.
		String sqlString = 
			" select SRL.stockroomlocation_ID from receiveinstockhistory rsi, stockroomlocation srl\n" +
			" where  SRL.STOCKROOM_ID = RSI.STOCKROOM_ID  AND srl.rowcode=rsi.rowcode and srl.locationcode=rsi.locationcode";

		SelectionCriteria sc = new SelectionCriteria();
		// Restricts the join to the single history row being checked.
		sc.addCondition("RSI.RECEIVEINSTOCKHISTORY_ID", 1, receiveInStockHistoryID, 9);
		// The value is converted with ABSUtil.toInt, defaulting to -1, and then compared with the
		// long argument.
		srlID = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		return srlID == stockRoomLocationID;
	}

	/**
	 * @param trans
	 * @param receiveInStockHistoryID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public int getAvailableQtyForReceiveHistory(Transaction trans, long receiveInStockHistoryID) throws ServerArchipelException {
		// Returns 0 when no stock quantity row matches.
		int qty = 0;
		// Reads the stock quantity at the location recorded on the history row, matched by stock
		// room, row code and location code, for the row's product, size and quality grade. Only
		// stock definitions without a customer and not customer owned take part. decode picks
		// qtynonunique when primaryid is NULL or 0, and qtyunique otherwise.
		String sqlString = 
		" select decode(nvl(rsi.primaryid, 0), 0, sq.qtynonunique, sq.qtyunique)\n" +
				"  from receiveinstockhistory    rsi,\n" +
				"       qualitygrade             qg,\n" +
				"       stockdefinitionperitem   sdi,\n" +
				"       stockreservationpergrade srg,\n" +
				"       stockquantity            sq,\n" +
				"       stockroomlocation        srl\n" +
				"\n" +
				" where rsi.qualitygrade_id = qg.qualitygrade_id\n" +
				"   and sdi.stockroom_id = rsi.stockroom_id\n" +
				"   and sdi.product_id = rsi.product_link_id\n" +
				"   and sdi.sizedefinition_id = rsi.sizedefinition_link_id\n" +
				"      \n" +
				"   and nvl(sdi.customer_id, 0) = 0\n" +
				"   and sdi.customerowned = 'N'\n" +
				"      \n" +
				"   and srg.qualitygrade_id = qg.qualitygrade_id\n" +
				"   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n" +
				"      \n" +
				"   and sq.stockreservationpergrade_id = srg.stockreservationpergrade_id\n" +
				"   and sq.stockroomlocation_id = srl.stockroomlocation_id\n" +
				"   and srl.stockroom_id = rsi.stockroom_id\n" +
				"   and srl.rowcode = rsi.rowcode\n" +
				"   and srl.locationcode = rsi.locationcode\n" +
				" ";

		SelectionCriteria sc = new SelectionCriteria();
		// Filters the join to one history row; the same condition form is used in
		// checkRowLocation.
		sc.addCondition("RSI.RECEIVEINSTOCKHISTORY_ID", 1, receiveInStockHistoryID, 9);
		// No matching row gives 0 through the toInt default.
		qty = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), 0);
		return qty;
	}

	/**
	 * @param trans
	 * @param purchaseOrderNo
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForExportKardexShuttle(Transaction trans, long purchaseOrderNo)
			throws ServerArchipelException {
		// Returns an empty list when nothing qualifies.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		String sqlStatement = "";
		try {
			// Collects the not yet exported receipts of one purchase order at locations flagged
			// for the storage system, summed per product, size and quality grade. Row and location
			// codes must match, and a location without an area code accepts any area code on the
			// row. Product and size codes prefer their legacy codes when those are set.
			sqlStatement = " select "
					+ "       poh.purchaseorderheader_id,\n"
					+ "       rsh.purchaseordernumber,\n"
					+ "       rsh.product_link_id,\n"
					+ "       (select case\n"
					+ "                 when (p.legacyproductcode is null) then\n"
					+ "                  p.code\n"
					+ "                 else\n"
					+ "                  p.legacyproductcode\n"
					+ "               end\n"
					+ "          from product p\n"
					+ "         where p.product_id = rsh.product_link_id),\n"
					+ "       (select pd.description\n"
					+ "          from product_desc pd\n"
					+ "         where pd.product_id = rsh.product_link_id\n"
					+ "           and pd.language_id = ?),\n"
					+ "       rsh.sizedefinition_link_id,\n"
					+ "       (select case\n"
					+ "                 when (sz.legacysizecode is null) then\n"
					+ "                  sz.code\n"
					+ "                 else\n"
					+ "                  sz.legacysizecode\n"
					+ "               end\n"
					+ "          from sizedefinition sz\n"
					+ "         where sz.sizedefinition_id = rsh.sizedefinition_link_id),\n"
					+ "       q.priority,\n"
					+ "       q.code,\n"
					+ "       (select sup.suppliernumber\n"
					+ "          from supplier sup\n"
					+ "         where sup.supplier_id = poh.supplier_id),\n"
					+ "       poh.remark,\n"
					+ "       sum(rsh.quantity)\n"
					+ "  from receiveinstockhistory rsh,\n"
					+ "       stockroomlocation     sl,\n"
					+ "       stockroom             s,\n"
					+ "       purchaseorderheader   poh,\n"
					+ "       qualitygrade          q\n"
					+ " where rsh.stockroom_id = s.stockroom_id\n"
					+ "   and sl.stockroom_id = s.stockroom_id\n"
					+ "   and rsh.purchaseordernumber = ?\n"
					+ "   and rsh.exportedtostoragesystem is null\n"
					+ "   and sl.rowcode = rsh.rowcode\n"
					+ "   and sl.locationcode = rsh.locationcode\n"
					+ "   and ((sl.areacode = rsh.areacode) or sl.areacode is null)\n"
					+ "   and sl.exporttostoragesystem = ?\n"
					+ "   and poh.purchaseordernumber = rsh.purchaseordernumber\n"
					+ "   and rsh.qualitygrade_id = q.qualitygrade_id "
					+ " group by "
					+ "          poh.purchaseorderheader_id, poh.supplier_id, "
					+ "          rsh.purchaseordernumber,\n"
					+ "          poh.remark,\n"
					+ "          rsh.product_link_id,\n"
					+ "          rsh.sizedefinition_link_id,\n"
					+ "          q.priority,\n" + "          q.code";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order follows the text: first the language of the description sub-select, then
			// the purchase order number, then the export flag 1.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, purchaseOrderNo);
			stmt.setLong(idx++, 1); // ExportToStorageSystem
			rs = stmt.executeQuery();
			result = new ArrayList();
			while (rs.next()) {
				idx = 1;
				ReceiveInStockHistory rsh = new ReceiveInStockHistory();
				// Column 1 builds the purchase order header that is attached to each result
				// object.
				PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(idx++));
				rsh.setPurchaseOrderNumber(rs.getLong(idx++));
				rsh.setProduct(new Product(rs.getLong(idx++)));
				rsh.getProduct().setCode(rs.getString(idx++));
				// The description is attached in the session's current language, the same one
				// bound for the sub-select.
				rsh.getProduct().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rsh.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				rsh.getSizeDefinition().setCode(rs.getString(idx++));
				// The quality grade object receives priority and code but no id.
				rsh.setQualityGrade(new QualityGrade());
				rsh.getQualityGrade().setPriority(rs.getInt(idx++));
				rsh.getQualityGrade().setCode(rs.getString(idx++));
				poh.setSupplier(new Supplier());
				// The supplier is a fresh Supplier that holds only its number.
				poh.getSupplier().setSupplierNumber(rs.getInt(idx++));
				poh.setRemark(rs.getString(idx++));
				// The summed quantity, the last column, is carried in the header's export batch
				// number.
				poh.setExportBatchnumber(rs.getInt(idx++));
				rsh.setPurchaseOrderHeader(poh);
				result.add(rsh);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * @param trans
	 * @param purchaseOrderID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existTransForExportKardexShuttle(Transaction trans, long purchaseOrderID)
			throws ServerArchipelException {
		// Returns false when nothing qualifies or when a failure is absorbed by the handler.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			// Counts unexported history rows for the purchase order header at export-flagged
			// locations; the header reaches its rows through its stock room and purchase order
			// number. Here area codes match only when equal or both NULL, unlike
			// getCollectionForExportKardexShuttle, where a NULL area on the location accepts any
			// area on the row.
			sqlStatement = "select count(1)\n"
					+ "  from purchaseorderheader poh, receiveinstockhistory ris, stockroomlocation srl\n"
					+ " where ris.stockroom_id = poh.stockroom_id\n"
					+ "   and ris.purchaseordernumber = poh.purchaseordernumber\n"
					+ "   and srl.stockroom_id = ris.stockroom_id\n"
					+ "   and ((srl.areacode = ris.areacode) or\n"
					+ "       (srl.areacode is null and ris.areacode is null))\n"
					+ "   and srl.rowcode = ris.rowcode\n"
					+ "   and srl.locationcode = ris.locationcode\n"
					+ "   and srl.exporttostoragesystem = 1\n"
					+ "   and ris.exportedtostoragesystem is null\n" + "   and poh.purchaseorderheader_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderID);
			rs = stmt.executeQuery();
			// count returns exactly one row, so the result is true when at least one row
			// qualifies.
			if (rs.next())
				return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * @param trans
	 * @param purchaseOrderNo
	 * @throws ServerArchipelException
	 */
	public void updateForExportKardexShuttle(Transaction trans, long purchaseOrderNo)
			throws ServerArchipelException {
		// Marks every still unexported row of the purchase order number as exported by writing the
		// run time into exportedtostoragesystem. Rows already stamped are skipped, so a second run
		// changes nothing. This is the column the two export-read methods test for NULL.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			sqlStatement = "update receiveinstockhistory set exportedtostoragesystem = ?, systemuser_id = ?, timestamp = ? "
					+ "where purchaseordernumber = ? and exportedtostoragesystem is null ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));  //we have the time on which the process is run
			// The two clock reads are separate, so the export time and the row timestamp can
			// differ by a few milliseconds.
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));  //we have the time on which the process is run
			stmt.setLong(idx++, purchaseOrderNo);
			// The number of rows updated is not returned or checked.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(Transaction trans, long stockroomLocationID, long productID, long sizeDefinitionID, long qualityGradeID)
																				throws ServerArchipelException {
		// Returns null instead of a list when a failure is absorbed by the handler.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOPurchaseOrderInformation> list = new ArrayList<DTOPurchaseOrderInformation>();
		try {
			// Lists purchase order lines with at least one open receipt at the location for the
			// given product, size and grade: checkedoutcompletely 0 and received within the last
			// 14 days. Each of the three modification slots yields an id, a code and a
			// description.
			String sqlStatement = new StringBuilder()
				.append(" select \t\t        " +
						"pol.purchaseorderline_id,        " +
						"poh.purchaseordernumber,        " +
						"pol.uniqueitem,\r\n" +
						"       pol.prewashbysupplier,\r\n\t\t\t\t" +
						"pol.modification1_id,\r\n" +
						"       (select m.code\r\n" +
						"          from modification m\r\n" +
						"         where m.modification_id = pol.modification1_id),\r\n")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("pol.modification1_id", "modification"))
				.append(",\r\n")
				.append("\t\t\t\tpol.modification2_id,\r\n")
				.append("       (select m.code\r\n")
				.append("          from modification m\r\n")
				.append("         where m.modification_id = pol.modification2_id),\r\n")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("pol.modification2_id", "modification"))
				.append(",\r\n")
				.append("\t\t\t\tpol.modification3_id,\r\n")
				.append("       (select m.code\r\n")
				.append("          from modification m\r\n")
				.append("         where m.modification_id = pol.modification3_id),\r\n")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("pol.modification3_id", "modification"))
				.append(",\r\n")
				.append("       pol.timestamp,\r\n")
				.append("       pol.systemuser_id\r\n")
				.append("  from stockreservationpergrade srg,\r\n")
				.append("       purchaseorderline        pol,\r\n")
				.append("       purchaseorderheader      poh\r\n")
				.append(" where poh.purchaseorderheader_id = pol.purchaseorderheader_id\r\n")
				.append("   and exists\r\n")
				.append(" (select 1\r\n")
				.append("          from receiveinstockhistory ris\r\n")
				.append("         where ris.stockroomlocation_id = ?\r\n")
				.append("           and ris.stockreservationpergrade_id =\r\n")
				.append("               srg.stockreservationpergrade_id\r\n")
				.append("           and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n")
				.append("           and ris.qualitygrade_id = ?\r\n")   
				.append("           and ris.product_link_id = ?\r\n")   
				.append("           and ris.sizedefinition_link_id = ?\r\n")   
				.append("           and ris.checkedoutcompletely = ? \r\n")
				.append("           and ris.receivedate >= ? )\r\n")
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The three language binds serve the three description sub-selects, which come before
			// every other placeholder in the text. The rest follow the order of the exists clause.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, stockroomLocationID);
			stmt.setLong(index++, qualityGradeID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setInt(index++, 0);// checkedoutcompletely
			// The cutoff is today minus 14 days, the same window that the check-in monitor queries
			// and updateCheckedOutCompletelyForMoveStock use.
			stmt.setDate(index++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -14));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOPurchaseOrderInformation line = new DTOPurchaseOrderInformation();
				line.setID(rs.getLong(index++));
				line.setPurchaseOrderNumber(rs.getLong(index++));
				// The unique-item flag is stored as text and only Y means true; prewash is numeric
				// and only 1 means true.
				line.setUniqueItem("Y".equals(rs.getString(index++)));
				line.setPrewashedBySupplier(1 == rs.getInt(index++));
				// Each DTOCode takes id, code and description in select order; a NULL modification
				// id reads as 0.
				line.setModification1(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setModification2(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setModification3(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setTimestamp(rs.getTimestamp(index++));
				line.setSystemUserID(rs.getLong(index++));
				list.add( line );
			}
		} catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            // If handle returns, the method returns null rather than the partly filled list.
            return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	
	@Override
	public ArrayList<DTOCheckinMonitorCorrections> getCheckinHistoryLines(Transaction trans, long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, boolean checkLineNotComplete, boolean loadPreparedQuantity, int typeOfMerchandise)
																				throws ServerArchipelException {
		// Returns rows ordered by receive date, oldest first.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCheckinMonitorCorrections> list = new ArrayList<DTOCheckinMonitorCorrections>();
		try {
			// Lists the history rows of one purchase order line and reservation at the location.
			// With loadPreparedQuantity a column is added holding the summed prepared quantity of
			// work order line preparations for each row; for typeOfMerchandise 4 the emblem
			// preparation sum is added to it. With checkLineNotComplete only rows whose
			// checkedoutcompletely is 0 are kept.
			String sqlStatement = new StringBuilder()
				.append(" select  \t\t   " +
						"ris.receiveinstockhistory_id,  \t\t \t " +
						"ris.receivedate,        " +
						"ris.purchaseordernumber,        " +
						"ris.supplierdelnotenumber,        " +
						"ris.receiptnumber,        " +
						"ris.quantity,        " +
						"ris.lotnumber,        " +
						"ris.timestamp,        " +
						"ris.systemuser_id ")
					.append(loadPreparedQuantity ? 
							", (select sum(wolp.qtyprepared)\r\n" +
						    "  from workorderlinepreparation wolp\r\n" +
							" where wolp.receiveinstockhistory_id = ris.receiveinstockhistory_id) \r\n" +
							    (typeOfMerchandise == 4 ? " +  (select sum(wolep.qtyprepared)\r\n" +
						    "  from workorderlineemblemprep wolep\r\n" +
							" where wolep.receiveinstockhistory_id = ris.receiveinstockhistory_id) \r\n" : "") : "" )
				.append("  from receiveinstockhistory    ris, ")
				.append("       stockreservationpergrade srg, ")
				.append("       purchaseorderline        pol ")
				.append(" where ris.stockroomlocation_id = ? ")
				.append("   and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id ")
				.append("   and pol.purchaseorderline_id = ris.purchaseorderline_id ")
				.append("   and ris.stockreservationpergrade_id = ? ")
				.append("   and pol.purchaseorderline_id = ? ")
				.append(checkLineNotComplete ? "\t and ris.checkedoutcompletely = ? " : "")
				.append(" order by ris.receivedate ")
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, stockroomLocationID);
			stmt.setLong(index++, stockReservationPerGradeID);
			stmt.setLong(index++, purchaseOrderLineID);
			// This bind exists only when the filter text was appended, so the two conditions must
			// stay identical.
			if (checkLineNotComplete)
				stmt.setInt(index++, 0);// checkedoutcompletely
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOCheckinMonitorCorrections line = new DTOCheckinMonitorCorrections();
				line.setID(rs.getLong(index++));
				// The check-in date is read with getDate.
				line.setCheckinDate(rs.getDate(index++));
				line.setPurchaseOrderNumber(rs.getLong(index++));
				line.setSupplierReferenceNumber(rs.getString(index++));
				line.setReceiptNumber(rs.getLong(index++));
				line.setQTYCheckedIn(rs.getInt(index++));
				line.setLotNumber(rs.getString(index++));
				line.setTimestamp(rs.getTimestamp(index++));
				line.setSystemUserID(rs.getLong(index++));
				// The optional column is read only when it was selected. A NULL sum leaves
				// QTYPrepared at its default.
				if (loadPreparedQuantity)
				{
					int qtyPrepared = rs.getInt(index++);
					if (!rs.wasNull())
						line.setQTYPrepared(qtyPrepared);
				}
				// The correction quantity starts at the -999 sentinel.
				line.setQTYToCorrect(-999);
				list.add( line );
			}
		} catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            // If handle returns, null replaces the list.
            return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	
	@Override
	public ArrayList<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(Transaction trans, long stockroomLocationID,
			long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
																				throws ServerArchipelException {
		// Returns null when a failure is absorbed by the handler.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCheckinMonitorLinkedWOLines> list = new ArrayList<DTOCheckinMonitorLinkedWOLines>();
		try {
			// Finds work order lines waiting on the purchase order line by following
			// purchaseorderlinedetail, BackOrderPurchaseOrderWOL, BackOrderExecutionWOL and
			// BackOrderWOL to workorderline and workorder. Work orders with origin 12 are
			// excluded. The line must have an open receipt at the location for the reservation:
			// checkedoutcompletely 0 within the last 14 days. qtyPrepared sums prepared minus
			// filled over this line's preparations on receipts of the same purchase order line, or
			// 0 when there are none.
			String sqlStatement = "select wo.workorder_id,\r\n" +
						"       wo.workordernumber,\r\n" +
						"       wol.workorderline_id, null,\r\n" +
						"       cu.customernumber,\r\n" +
						"       cu.name,\r\n" +
						"       cr.ranking,\r\n" +
						"       wo.neededdate,\r\n" +
						"       wo.expectedcompletedate,\r\n" +
						"       wo.workorderprinted,\r\n" +
						"       (boe.quantityordered - boe.quantityfilled) qtyBackorder,\r\n" +
						"       nvl((select sum(wolp.qtyprepared - wolp.qtyfilled)\r\n" +
						"             from workorderlinepreparation wolp, receiveinstockhistory rsh\r\n" +
						"            where wolp.receiveinstockhistory_id =\r\n" +
						"                  rsh.receiveinstockhistory_id\r\n" +
						"              and rsh.purchaseorderline_id = pol.purchaseorderline_id\r\n" +
						"\t\t\t\t\t\t\tand wolp.workorderline_id = wol.workorderline_id),\r\n" +
						"           0) qtyPrepared\r\n" +
						"  from stockreservationpergrade  srg,\r\n" +
						"       purchaseorderline         pol,\r\n" +
						"       BackOrderPurchaseOrderWOL bopo,\r\n" +
						"       purchaseorderlinedetail pold,\r\n" +
						"       BackOrderExecutionWOL   boe,\r\n" +
						"       BackOrderWOL            bol,\r\n" +
						"       workorderline           wol, \r\n" +
						"       workorder wo\r\n" +
						"  left outer join customer cu\r\n" +
						"    on wo.customer_link_id = cu.customer_id\r\n" +
						"  left outer join customerranking cr\r\n" +
						"    on cu.customerranking_id = cr.customerranking_id\r\n" +
						" where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" +
						"   and bopo.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" +
						"   and boe.backorderexecutionwol_id = bopo.backorderexecutionwol_id\r\n" +
						"   and boe.quantityordered - boe.quantityfilled >= 0\r\n" +
						"   and bol.backorderwol_id = boe.backorderwol_id\r\n" +
						"   and wol.workorderline_id = bol.workorderline_id\r\n" +
						"   and wo.workorder_id = wol.workorder_id\r\n" +
						"   and wo.origin != ?\r\n" +
						"   and exists\r\n" +
						"  (select 1 from receiveinstockhistory ris\r\n" +
						"         where ris.stockroomlocation_id = ?\r\n" +
						"      and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" +
						"      and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" +
						"      and ris.receivedate >= ?\r\n" +
						"      and ris.checkedoutcompletely = ?)\r\n" +
						"   and srg.stockreservationpergrade_id = ?\r\n" +
						"   and pol.purchaseorderline_id = ?\r\n" + 
						""; 
			// emblems are also linked through their own back order tables
			if (typeOfMerchandise == 4)
				sqlStatement += 
					"union\r\n" + 
					"select wo.workorder_id,\r\n" +
						"       wo.workordernumber,\r\n" +
						"       null, wole.workorderlineemblem_id,\r\n" +
						"       cu.customernumber,\r\n" +
						"       cu.name,\r\n" +
						"       cr.ranking,\r\n" +
						"       wo.neededdate,\r\n" +
						"       wo.expectedcompletedate,\r\n" +
						"       wo.workorderprinted,\r\n" +
						"       boee.quantityordered - boee.quantityfilled qtyBackorder,\r\n" +
						"       nvl((select sum(wolep.qtyprepared - wolep.qtyfilled)\r\n" +
						"             from workorderlineemblemprep wolep, receiveinstockhistory rsh\r\n" +
						"            where wolep.receiveinstockhistory_id =\r\n" +
						"                  rsh.receiveinstockhistory_id\r\n" +
						"              and rsh.purchaseorderline_id = pol.purchaseorderline_id\r\n" +
						"\t\t\t\t\t\t\tand wolep.workorderlineemblem_id = wole.workorderlineemblem_id),\r\n" +
						"           0) qtyPrepared\r\n" +
						"  from stockreservationpergrade  srg,\r\n" +
						"       purchaseorderline         pol,\r\n" +
						"       BackOrderPurchaseOrderWOLE bopoe,\r\n" +
						"       purchaseorderlinedetail pold,\r\n" +
						"       BackOrderExecutionWOLE   boee,\r\n" +
						"       BackOrderWOLE            bole,\r\n" +
						"       workorderlineemblem           wole, \r\n" +
						"        workorderline          wol, \r\n" +
						"       workorder wo\r\n" +
						"  left outer join customer cu\r\n" +
						"    on wo.customer_link_id = cu.customer_id\r\n" +
						"  left outer join customerranking cr\r\n" +
						"    on cu.customerranking_id = cr.customerranking_id\r\n" +
						" where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" +
						"   and bopoe.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" +
						"   and boee.backorderexecutionwole_id = bopoe.backorderexecutionwole_id\r\n" +
						"   and boee.quantityordered - boee.quantityfilled >= 0\r\n" +
						"   and bole.backorderwole_id = boee.backorderwole_id\r\n" +
						"   and wole.workorderlineemblem_id = bole.workorderlineemblem_id\r\n" +
						"   and wole.workorderline_id = wol.workorderline_id\r\n" +
						"   and wo.workorder_id = wol.workorder_id\r\n" +
						"   and wo.origin != ?\r\n" +
						"   and exists\r\n" +
						"  (select 1 from receiveinstockhistory ris\r\n" +
						"         where ris.stockroomlocation_id = ?\r\n" +
						"      and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" +
						"      and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" +
						"      and ris.receivedate >= ?\r\n" +
						"      and ris.checkedoutcompletely = ?)\r\n" +
						"   and srg.stockreservationpergrade_id = ?\r\n" +
						"   and pol.purchaseorderline_id = ?"; 
			// Each branch of the union has six placeholders in the same order, so the emblem
			// branch receives a second, identical set.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// 12 is the work order origin left out here, and in getCheckinPutAwayLines the only
			// origin accepted.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, stockroomLocationID);
			// Receipts older than 14 days are not treated as open.
			stmt.setDate(index++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -14));
			stmt.setInt(index++, 0);// checkedoutcompletely
			stmt.setLong(index++, stockReservationPerGradeID);
			stmt.setLong(index++, purchaseOrderLineID);
			if (typeOfMerchandise == 4)
			{
				stmt.setInt(index++, 12);
				stmt.setLong(index++, stockroomLocationID);
				stmt.setDate(index++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -14));
				stmt.setInt(index++, 0);// checkedoutcompletely
				stmt.setLong(index++, stockReservationPerGradeID);
				stmt.setLong(index++, purchaseOrderLineID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOCheckinMonitorLinkedWOLines line = new DTOCheckinMonitorLinkedWOLines();
				// ID receives the work order id, not a line id.
				line.setID(rs.getLong(index++));
				line.setWorkOrderNumber(rs.getLong(index++));
				// Columns 3 and 4 hold either the work order line id or the emblem id, with the
				// other NULL; getLong turns that NULL into 0, which shows the branch a row came
				// from.
				line.setWorkOrderLineID(rs.getLong(index++));
				line.setWorkOrderLineEmblemID(rs.getLong(index++));
				line.setCustomerNumber(rs.getLong(index++));
				line.setCustomerName(rs.getString(index++));
				line.setCustomerRanking(rs.getString(index++));
				line.setReqDeliveryDate(rs.getDate(index++));
				line.setExpDeliveryDate(rs.getDate(index++));
				// The printed flag counts only when it is exactly Y.
				line.setPrinted("Y".equals(rs.getString(index++)));
				int qtyBackorder = rs.getInt(index++);
				int qtyToPrepare = rs.getInt(index++);
				// The open quantity is the absolute difference between the back order and prepared
				// quantities. Back order 10 and prepared 4 give 6; 4 and 4 give 0, so the line is
				// dropped; 3 and 5 give 2.
				line.setQtyOrdered(Math.abs(qtyBackorder - qtyToPrepare));
				// The quantity to prepare starts at the -999 sentinel.
				line.setQtyToPrepare(-999);
				if (line.getQtyOrdered() > 0)
					list.add( line );
			}
		} catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(Transaction trans, long stockroomLocationID,
			long stockReservationPerGradeID) throws ServerArchipelException {
		// Returns null when a failure is absorbed by the handler.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCheckinMonitorReplenishment> list = new ArrayList<DTOCheckinMonitorReplenishment>();
		try {
			// Lists work order lines with origin 12 that hang off the same back order chain as in
			// getCheckinWOLines, for open receipts at the location and reservation:
			// checkedoutcompletely 0 within the last 14 days. receiveinstockhistory is joined
			// directly here rather than through exists, so a work order line appears once for each
			// qualifying history row.
			String sqlStatement = new StringBuilder()
				.append("select wo.workorder_id,\r\n" + 
					"       wo.workordernumber,\r\n" + 
					"       wol.workorderline_id,\r\n" + 
					"       cu.customernumber,\r\n" + 
					"       cu.name,\r\n" + 
					"       cr.ranking,\r\n" + 
					"       wo.requestdate,\r\n" + 
					"       wo.customerowned,\r\n" + 
					"       wol.quantityordered,\r\n" + 
					"       wol.quantitycancelled,\r\n" + 
					"       wol.quantityfilled,\r\n" + 
					"\t\t wol.requestedgrade_id,\r\n" + 
					"       (select q.code\r\n" + 
					"          from qualityGrade q\r\n" + 
					"         where q.qualityGrade_id = wol.requestedgrade_id),\r\n")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("wol.requestedgrade_id", "qualityGrade"))
				.append(",\r\n")
				.append("       pol.purchaseorderline_id,\r\n")
				.append("\t\t\t bopo.backorderexecutionwol_id,\r\n")
				.append("\t\t\t boe.backorderwol_id, \r\n")
				.append("\t\t\t wo.workorder_id \r\n")
				.append("  from stockreservationpergrade  srg,\r\n" + 
					"       receiveinstockhistory     ris,\r\n" + 
					"       purchaseorderline         pol,\r\n" + 
					"       BackOrderPurchaseOrderWOL bopo,\r\n" + 
					"       purchaseorderlinedetail   pold,\r\n" + 
					"       BackOrderExecutionWOL     boe,\r\n" + 
					"       BackOrderWOL              bol,\r\n" + 
					"       workorderline             wol,\r\n" + 
					"       workorder                 wo\r\n" + 
					"  left outer join customer cu\r\n" + 
					"    on wo.customer_link_id = cu.customer_id\r\n" + 
					"  left outer join customerranking cr\r\n" + 
					"    on cu.customerranking_id = cr.customerranking_id\r\n" + 
					" where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" + 
					"   and pol.purchaseorderline_id = ris.PurchaseOrderLine_ID\r\n" + 
					"   and bopo.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" + 
					"   and boe.backorderexecutionwol_id = bopo.backorderexecutionwol_id\r\n" + 
					"   and boe.quantityordered - boe.quantityfilled >= 0\r\n" + 
					"   and bol.backorderwol_id = boe.backorderwol_id\r\n" + 
					"   and wol.workorderline_id = bol.workorderline_id\r\n" + 
					"   and wo.workorder_id = wol.workorder_id\r\n" + 
					"   and wo.origin = ?\r\n" + 
					"   and ris.stockroomlocation_id = ? \r\n" + 
					"   and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" + 
					"   and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" + 
					"   and ris.receivedate >= ?\r\n" + 
					"   and ris.checkedoutcompletely = ?\r\n" + 
					"   and srg.stockreservationpergrade_id = ? ")
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The language bind comes first because the grade description sub-select sits in the
			// select list, ahead of the placeholders in the where clause.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Only origin 12 is accepted here, the opposite of getCheckinWOLines.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, stockroomLocationID);
			stmt.setDate(index++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -14));
			stmt.setInt(index++, 0);// checkedoutcompletely
			stmt.setLong(index++, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOCheckinMonitorReplenishment line = new DTOCheckinMonitorReplenishment();
				line.setID(rs.getLong(index++));
				line.setWorkOrderNumber(rs.getLong(index++));
				line.setWorkOrderLineID(rs.getLong(index++));
				line.setCustomerNumber(rs.getLong(index++));
				line.setCustomerName(rs.getString(index++));
				line.setCustomerRanking(rs.getString(index++));
				line.setOrderDate(rs.getDate(index++));
				line.setCustomerOwned("Y".equals(rs.getString(index++)));
				// The work order line's ordered, cancelled and filled quantities become the
				// replenishment, cancelled and put-away quantities.
				line.setReplenishmentQty(rs.getInt(index++));
				line.setCancelledQty(rs.getInt(index++));
				line.setPutAwayQty(rs.getInt(index++));
				// The quantity still to put away starts at the -999 sentinel.
				line.setToPutAwayQty(-999);
				// The requested grade's id, code and description are read from three consecutive
				// columns.
				line.setPutAwayGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
				line.setPurchaseOrderLineID(rs.getLong(index++));
				line.setBackOrderExecutionWolID(rs.getLong(index++));
				line.setBackOrderWolID(rs.getLong(index++));
				// The final workorder_id column repeats column 1.
				line.setWorkOrderID(rs.getLong(index++));
				list.add( line );
			}
		} catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void updateCheckedOutCompletely(Transaction trans, long receiveInStockHistoryID, int checkedOutCompletely) throws ServerArchipelException {
		// Sets the flag on one history row, stamped with the session user's profile id and the
		// current time.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " update receiveinstockhistory rish "
								+ "   set rish.checkedoutcompletely = ?, "
								+ "       rish.systemuser_id = ?, "
								+ "       rish.timestamp = ? "
								+ " where rish.receiveinstockhistory_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, checkedOutCompletely);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, receiveInStockHistoryID);
			// A missing row updates nothing and raises no error.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	@Override
	public void updateCheckedOutCompletelyForMoveStock(Transaction trans, long stockRoomLocationID, long stockReservationPerGradeID, int newCheckedOutCompletely) throws ServerArchipelException {
		// Changes the flag on every open row (checkedoutcompletely 0) at the location for the
		// reservation that was received in the last 14 days and has one of the two transaction
		// types looked up below.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// These are the rows the check-in monitor queries read as open, so a non-zero value
			// hides them from those queries.
			String sqlStatement = " update receiveinstockhistory rish "
								+ "   set rish.checkedoutcompletely = ?, "
								+ "       rish.systemuser_id = ?, "
								+ "       rish.timestamp = ? "
								+ " where rish.stockroomlocation_id = ? "
								+ "   and rish.stockreservationpergrade_id = ? "
								+ "   and rish.receivedate >= ? "
								+ "   and rish.transactiontype_id in (?, ?) "
								+ "   and rish.checkedoutcompletely = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, newCheckedOutCompletely);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, stockRoomLocationID);
			stmt.setLong(index++, stockReservationPerGradeID);
			// The same 14-day cutoff as the check-in monitor queries.
			stmt.setDate(index++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -14));
			// The transaction type ids are resolved through AppServer from the codes 1000 and 1001
			// for the session locale.
			stmt.setLong(index++, AppServer.getInstance().getTransactionTypeID("1000", getSession().getLocale()));
			stmt.setLong(index++, AppServer.getInstance().getTransactionTypeID("1001", getSession().getLocale()));
			// Only rows still at 0 change, so a repeated call leaves already updated rows alone.
			stmt.setInt(index++, 0);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

}
