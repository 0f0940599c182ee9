/*
 * Reads and writes back order executions for two tables that share one column layout. The
 * constructor takes each table's SQL, table name and parent column, and subclasses only build the
 * execution and set its parent. loadAll and loadInfo share readColumns, and createOrStore binds
 * both insert and update. The supplier and purchase order detail queries fill richer objects,
 * loading stockrooms, legal entities and delivery points through the injected delegates, and every
 * statement a subclass passes must match the fixed column order used here.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecution;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDSupplier;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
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
import java.util.List;

/**
 * What the delegates of the back order executions of work order lines (BACKORDEREXECUTIONWOL) and
 * of line emblems (BACKORDEREXECUTIONWOLE) share: their tables have the same columns, so the rows
 * are read, loaded and written alike; each subclass gives its SQL, table and parent.
 */
public abstract class PDBackOrderExecution<T extends BackOrderExecution> extends PDPOChild<T> {
/** define dependencies **/
	private IPDSupplier pdSupplier;
	/**
	 * The size and product delegates serve loadDetails; the stockroom, legal entity and delivery
	 * point delegates serve the supplier queries.
	 */
	private IPDAggSupplierProductSize
			pdAggSupplierProductSize;
	private IPDAggSupplierProduct pdAggSupplierProduct;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDStockRoom pdStockRoom;
	
	private IPDLegalEntity pdLegalEntity;

	/**
	 * Select of every record; loadAll extends it with the parent condition and a descending
	 * sequence order.
	 */
	private final String sqlSelectAll;
	/**
	 * Select of one record by key, with QUANTITYFILLED as its last column.
	 */
	private final String sqlSelectOneRecord;
	/**
	 * Name handed to getTableNextID to draw keys on create.
	 */
	private final String tableName;
	/**
	 * Concatenated into the loadAll SQL text as is, so it must be a column name of the table.
	 */
	private final String parentColumn;

	protected PDBackOrderExecution(String insert, String update, String delete, String selectAll,
			String selectOneRecord, String tableName, String parentColumn) {
		// Insert, update and delete go to PDPOChild; the two selects are kept here.
		super(insert, update, delete);
		this.sqlSelectAll = selectAll;
		this.sqlSelectOneRecord = selectOneRecord;
		this.tableName = tableName;
		this.parentColumn = parentColumn;
	}

	/** A new execution with the given key. */
	protected abstract T newExecution(long id);

	/** Sets the parent back order, of the given key, on the execution. */
	protected abstract void setParent(T boe, long parentID);

	// -------------------------------------------------------------------------
	/**
	 * This method loads all records of the given parent.
	 * 
	 * @param trans
	 *            contains the connection
	 * @throws ServerArchipelException
	 * @return Collection
	 */
	@Override
	public java.util.ArrayList<T> loadAll(

	Transaction trans, long parentID) throws ServerArchipelException {
		long id;

		int index;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<T> al = null;
		try {
			// The select-all query has no QUANTITYFILLED column, so objects loaded here keep their
			// default filled quantity.
			String loadAll = sqlSelectAll;

			// The base query ends in "where 0=0" so that this condition can be appended with AND.
			loadAll = loadAll.concat(" AND " + parentColumn + " = ?"
					+ " ORDER BY SEQUENCENUMBER DESC ");

			stmt = con.prepareStatement(loadAll);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();

			// The fetch size is only a starting capacity for the list; the loop adds every row no
			// matter what it is.
			al = new ArrayList<T>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				// Column 1 is the key, used to build the object; readColumns continues from column
				// 2.
				id = rs.getLong(index++);
				T boe = newExecution(id);

				readColumns(rs, index, boe);

				al.add(boe);

			} // end while

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler runs, the rows read so far are returned, or null if the failure
			// happened before the list was created.
			return al;
		} finally {
			DbUtils.close(rs, stmt);

		}

		return al;

	}

	// -------------------------------------------------------------------------
	/**
	 * This method load info of an object .
	 * 
	 * @param trans
	 *            contains the connection
	 * @param boe The object to fill in with info
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadInfo(Transaction trans,
			T boe)
			throws ServerArchipelException {
		int index = 1;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = sqlSelectOneRecord;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, boe.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the record's own id, which the caller already supplied, so reading
				// starts at column 2.
				index = readColumns(rs, 2, boe);

				// QUANTITYFILLED is the last column, read only here, in the single-record query.
				boe.setQuantityFilled(rs.getInt(index++));
				

			} else {
				// A missing row is reported as NO_DATA_FOUND and goes through the handler below.
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			// If the handler returns, the object keeps whatever was set before the failure.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Reads the columns both selects share, from the parent key to the delivery point, into the
	 * execution; returns the index of the next column.
	 */
	private int readColumns(ResultSet rs, int index, T boe) throws SQLException {
		// parent object
		setParent(boe, rs.getLong(index++));

		// Both selects must follow this column order: parent, execution type, supplier, ship-to,
		// stockroom, quantity ordered, sequence, error code, user, timestamp, size, bill-to
		// company and delivery point.
		boe.setExecutionType(rs.getInt(index++));
		// A null supplier column reads as 0 and still yields a Supplier object, so the supplier is
		// never null after this.
		boe.setSupplier(new Supplier(rs
				.getLong(index++)));

		boe.setShipTo(rs.getInt(index++));

		long shipToStockroomID = rs.getLong(index++);
		if (rs.wasNull()) {
			boe.setShipToStockroom(null);
		} else {
			boe.setShipToStockroom(new StockRoom(
					shipToStockroomID));
		}

		boe.setQuantityOrdered(rs.getInt(index++));

		boe.setSequenceNumber(rs.getInt(index++));

		boe.setErrorCode(rs.getInt(index++));

		boe.setSystemUserID(rs.getLong(index++));

		boe.setTimestamp(rs.getTimestamp(index++));

		long aggSupplierProductSizeID = rs.getLong(index++);
		if (rs.wasNull()) {
			boe.setAggSupplierProductSize(null);
		} else {
			boe
					.setAggSupplierProductSize(new AggSupplierProductSize(
							aggSupplierProductSizeID));
		}
		boe.setBillToCompany(rs.getInt(index++));
		
		long idDelPoint = rs.getLong(index++);
		// When the delivery point is null, nothing is set and the object's existing value
		// is kept, unlike the stockroom and size columns, which are set to null
		// explicitly.
		if (!rs.wasNull()) {
			boe.setDeliveryPoint(new DeliveryPoint(
					idDelPoint));
		}
		return index;
	}

	// -----------------------------------------------------------------------
	/**
	 * Loads the details of the passed object.
	 * @param ts the transaction containing the connection.
	 * @param boe the object to load details for.
	 */
	@Override
	public void loadDetails(				
			Transaction ts,
			T boe) throws ServerArchipelException {
		// load aggregated objects
		pdSupplier.load(ts, boe.getSupplier());
		// The product is reached through the size, so the size has to be loaded first.
		if (boe.getAggSupplierProductSize() != null) {
			// Runs only when a size is set. The supplier load just above has no check, so the
			// execution must have a supplier.
			pdAggSupplierProductSize.load(ts, boe
					.getAggSupplierProductSize());
			pdAggSupplierProduct.load(ts, boe
					.getAggSupplierProductSize().getAggSupplierProduct());
		}

	}

	// --------------------------------------------------------------------------
	/**
	 * This method will create a new backorderexecution record or save the
	 * changes made on an existing BackOrderExecution into database.
	 * 
	 * @param conn
	 *            the connection
	 * @param stmt
	 *            The PerparedStatement to use
	 * @paran BackOrderExecution The object to create or store
	 * @return id Creation: BackOrderExecution ID Update: 0
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt,
			T boe, long sysUserID,
			boolean createOperation) throws Exception {
		// Id 0 is returned for an update; on create the new table id is returned.
		long id = 0;
		// The placeholder count is the same both ways: create binds the key and then 14 columns,
		// 15 in all, and update binds the 14 columns and then the key, also 15. The supplier must
		// be set, since its id is bound without a null check.
		int index = 1;
		if (createOperation) {
			try {
				// get new ID
				id = getTableNextID(conn, tableName);

			} catch (Exception ex) {
				// Any failure to get the next id is rethrown as a SQLException that carries a
				// resource-bundle message.
				throw new SQLException(getResourceBundle().getString(
						"msgFail_to_get_nextID"));

			}
			// set the new ID
			boe.setID(id);
			// On create the id takes placeholder 1 and the remaining columns shift up by one. On
			// update the id goes last, into the WHERE clause, so the setters must keep the same
			// column order as getSQLInsert and getSQLUpdate.
			stmt.setLong(1, boe.getID());
			// Moves the first data column past the key placeholder.
			index++;
		}

		// parent object
		stmt.setLong(index++, getParentID(boe));

		stmt.setInt(index++, boe.getExecutionType());

		// attributes mapping the whole entity object
		stmt.setLong(index++, boe.getSupplier().getID());

		stmt.setInt(index++, boe.getShipTo());

		// attributes mapping the stored entity objects
		if (boe.getShipToStockroom() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, boe.getShipToStockroom()
					.getID());
		}

		stmt.setInt(index++, boe.getQuantityOrdered());

		stmt.setInt(index++, boe.getSequenceNumber());

		stmt.setInt(index++, boe.getErrorCode());

		// The audit user and timestamp come from the sysUserID argument and the current clock, not
		// from the object's own values.
		stmt.setLong(index++, sysUserID);

		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// attributes mapping the whole entity object
		if (boe.getAggSupplierProductSize() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, boe
					.getAggSupplierProductSize().getID());
		}
		stmt.setInt(index++, boe.getBillToCompany());
		
		// attributes mapping the stored entity objects
		if (boe.getDeliveryPoint() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, boe.getDeliveryPoint()
					.getID());
		}
		
		// QUANTITYFILLED is the last data column bound, so the insert and update statements must
		// list it after the delivery point.
		stmt.setInt(index++,boe.getQuantityFilled());
		
		
	

		// set conditions ID
		if (!createOperation) {
			stmt.setLong(index++, boe.getID());
		}
		// execute sql statement: return object id
		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// An update that touches no rows is reported as NO_DATA_FOUND; a create does not check
			// the row count.
			if (rows == 0) {
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		return id;
	}

	// --------------------------------------------------------------------------
	/**
	 * This method will create a new backorderexecution record or save the
	 * changes made on an existing BackOrderExecution into database.
	 * 
	 * @param stmt
	 *            The PerparedStatement to use
	 * @paran BackOrderExecution The object to create or store
	 * @return id Creation: BackOrderExecution ID Update: 0
	 */
	public long createOrStore(PreparedStatement stmt, long parentID,
			T boe, long sysUserID,
			boolean createOperation) throws Exception {
		// Same binding as the connection overload; parentID is not used, and the parent id comes
		// from the object.
		return createOrStore(stmt.getConnection(), stmt, boe, sysUserID, createOperation);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt,
			T boe, long sysUserID)
			throws Exception {

		// On create the key drawn from the table is set on the object and returned.
		return createOrStore(conn, stmt, boe, sysUserID,
				true);

	}

	@Override
	public long create(PreparedStatement stmt, long parentID,
			T boe, long sysUserID)
			throws Exception {

		// The parent id argument is passed along, but the bound parent comes from getParentID of
		// the object.
		return createOrStore(stmt, parentID, boe, sysUserID,
				true);

	}

	@Override
	public void store(Connection conn, PreparedStatement stmt,
			T boe, long sysUserID)
			throws Exception {

		// The 0 that createOrStore returns for an update is dropped.
		createOrStore(conn, stmt, boe, sysUserID, false);

	}

	@Override
	public void store(PreparedStatement stmt, long parentID,
			T boe, long sysUserID)
			throws Exception {

		createOrStore(stmt, parentID, boe, sysUserID, false);

	}

	protected ArrayList<T> getBOExecutionCollectionForExternalSupplier(
			Transaction trans, SelectionCriteria conditions, String sqlStatement)
			throws ServerArchipelException {
		// The language id is bound twice because each description subselect takes its own
		// placeholder, so binding starts with two language ids ahead of the execution type and
		// back order id.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Read before the statement is prepared; this also removes the back order condition
			// from the caller's criteria.
			long boID = takeBackOrderID(conditions);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The execution type bound here is 0, while the internal-supplier query binds 1 in the
			// same position; the two queries split executions by this value.
			stmt.setLong(index++, 0);
			stmt.setLong(index++, boID);
			
			rs = stmt.executeQuery();
			
			ArrayList<T> result = new ArrayList<T>();
			// A single execution linked to several purchase order line details comes back as
			// several rows, because of the left joins through the back order purchase order
			// table, and each row builds its own object.
			while (rs.next()) {
				index = 1;
				// The columns are key, user, timestamp, supplier id, number and name, then nine
				// size, product and model columns, then quantity ordered, ship-to, stockroom and
				// the trailing columns readDeliveryAndLinkedOrder reads.
				T boe = newExecution(rs.getLong(index++));
				boe.setSystemUserID(rs.getLong(index++));
				boe.setTimestamp(rs.getTimestamp(index++));
				boe.setSupplier(new Supplier(rs.getLong(index++)));
				boe.getSupplier().setSupplierNumber(rs.getInt(index++));
				boe.getSupplier().setName(rs.getString(index++));
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					// The nine skipped columns are size id, code and description, product id, code
					// and description, and model id, code and description. The index goes from 8
					// to 17, the quantity ordered.
					boe.setAggSupplierProductSize(null);
					// skip the size, product and model columns
					index = index + 9;				
				}else{
					boe.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
					boe.getAggSupplierProductSize().setSize(new SizeDefinition(rs
							.getLong(index++)));
					boe.getAggSupplierProductSize().getSize().setCode(
							rs.getString(index++));
					boe.getAggSupplierProductSize().getSize().addDescription(
							new DescriptionObject('X', getSession()
									.getCurrentLanguage(), rs
									.getString(index++)));

					boe.getAggSupplierProductSize().setAggSupplierProduct(new AggSupplierProduct(rs
							.getLong(index++)));
					boe.getAggSupplierProductSize().getAggSupplierProduct().setCode(
							rs.getString(index++));
					boe.getAggSupplierProductSize().getAggSupplierProduct().setDescription(
							rs.getString(index++));

					// A missing model skips its code and description, two columns.
					long supplierModelID = rs.getLong(index++);
					if (rs.wasNull()) {
						boe.getAggSupplierProductSize().getAggSupplierProduct().setSupplierModel(null);
						// The model code and description columns are skipped so the index stays in
						// step with the column list.
						index++;
						index++;
					}else{
					boe.getAggSupplierProductSize().getAggSupplierProduct().setSupplierModel(new SupplierModel(supplierModelID));
					boe.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel().setCode(
							rs.getString(index++));

					boe.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel().setDescription(
							rs.getString(index++));				
				}
				}
				// Read at the same position whether or not the size block was present, thanks to
				// the skips above.
				boe.setQuantityOrdered(rs.getInt(index++));				
				boe.setShipTo(rs.getInt(index++));
				
				
				long idShipToStockroomID = rs.getLong(index++);
				if (!rs.wasNull()) {
					boe.setShipToStockroom(new StockRoom(idShipToStockroomID));
					// Every row with a ship-to stockroom runs two extra loads, so the number of
					// queries grows with the number of rows.
					pdStockRoom.load(trans, boe.getShipToStockroom());
					
					pdLegalEntity.load(trans, boe.getShipToStockroom().getLegalEntity());
										
				}
				 
				// The index after the stockroom column is handed on. The helper advances its own
				// copy, so nothing more is read here.
				readDeliveryAndLinkedOrder(trans, rs, index, boe);

				result.add(boe);
			}
			return result;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// Only SQLException is caught, so a ServerArchipelException from the nested loads
			// reaches the caller. After a handled SQLException the result is null, not an empty
			// list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);                
		}
	}

	protected ArrayList<T> getBOExecutionCollectionForInternalSupplier(
			Transaction trans, SelectionCriteria conditions, String sqlStatement)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long boID = takeBackOrderID(conditions);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The execution type bound here is 1, the internal counterpart of the 0 used for
			// external suppliers.
			stmt.setLong(index++, 1);
			stmt.setLong(index++, boID);

			rs = stmt.executeQuery();

			ArrayList<T> result = new ArrayList<T>();
			while (rs.next()) {
				index = 1;
				// The columns are key, user, timestamp, supplier id, number and name, supplying
				// stockroom id, code and name, quantity ordered, error code, ship-to, ship-to
				// stockroom, then the shared trailing columns; there are no size columns.
				T boe = newExecution(rs.getLong(index++));
				boe.setSystemUserID(rs.getLong(index++));
				boe.setTimestamp(rs.getTimestamp(index++));
				boe.setSupplier(new Supplier(rs.getLong(index++)));
				boe.getSupplier().setSupplierNumber(rs.getInt(index++));
				boe.getSupplier().setName(rs.getString(index++));
				// STOCKROOM_ID is read with getInt, so ids beyond the int range would be cut
				// short.
				StockRoom supplyingStockroom = new StockRoom(rs.getInt(index++));
				boe.getSupplier().setSupplyingStockroom(supplyingStockroom);
				boe.getSupplier().getSupplyingStockroom().setCode(rs.getString(index++));
				boe.getSupplier().getSupplyingStockroom().setName(rs.getString(index++));
				boe.setQuantityOrdered(rs.getInt(index++));	
				boe.setErrorCode(rs.getInt(index++));					
				boe.setShipTo(rs.getInt(index++));				
				
				long idShipToStockroomID = rs.getLong(index++);
				// Unlike the external query, the ship-to stockroom is set by id only, with no
				// stockroom or legal entity load.
				if (!rs.wasNull()) {
					boe.setShipToStockroom(new StockRoom(idShipToStockroomID));
				}
				 
				readDeliveryAndLinkedOrder(trans, rs, index, boe);

				result.add(boe);
			}
			return result;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// As in the external query, a handled SQLException gives null.
			return null;
		} finally {
			DbUtils.close(rs, stmt);                
		}
	}

	/**
	 * Reads the columns both supplier queries end with, from the delivery point (loaded with its
	 * delivery address) to the linked purchase order, into the execution.
	 */
	private void readDeliveryAndLinkedOrder(Transaction trans, ResultSet rs, int index, T boe)
			throws SQLException, ServerArchipelException {
		// A delivery point that is not null costs one delegate call per row, which fetches the
		// point with its delivery address.
		long idDelPointID = rs.getLong(index++);
		if (!rs.wasNull()) {
			DeliveryPoint deliveryPoint = pdDeliveryPoint
			.getDeliveryPointWithDeliveryAddressDetails(trans, idDelPointID);

			boe.setDeliveryPoint(deliveryPoint);
		}
		
		boe.setBillToCompany(rs.getInt(index++));						
		boe.setSequenceNumber(rs.getInt(index++));
		
		// The trailing columns are delivery point, bill-to company, sequence number, then the
		// purchase order header id and its four details.
		long idPOH = rs.getLong(index++);
		if (rs.wasNull()) {
			boe.setLinkedPurchaseOrder(null);
			// Four columns follow the header id (order number, status, priority code,
			// purchase category) and are skipped together when there is no linked order.
			index++;
			index++;
			index++;
			index++;
		}else{
			boe.setLinkedPurchaseOrder(new DTOPurchaseOrderPriorityInfo(idPOH));
			boe.getLinkedPurchaseOrder().setPurchaseOrderNumber(rs.getLong(index++));

			// The status text is wrapped in a DescriptionObject for the session language, and only
			// its description is kept.
			DescriptionObject statusDescription = new DescriptionObject('X',
					getSession().getCurrentLanguage(), rs.getString(index++));
			boe.getLinkedPurchaseOrder().setStatus(statusDescription.getDescription());

			boe.getLinkedPurchaseOrder().setPriorityCode(rs.getString(index++));
			boe.getLinkedPurchaseOrder().setPriorityPurchaseCategory(rs.getInt(index++));
		}
	}

	/**
	 * The back order of the "backorderwol_id" condition, or -1 without one.
	 */
	private static long takeBackOrderID(SelectionCriteria conditions) {
		// The condition's value must be a Long, because it is unboxed by a cast.
		SelectionCriteria.ConditionObject co = null;
		// When no "backorderwol_id" condition is given, -1 is bound as the back order id.
		long boID = -1;

		co = conditions != null ? conditions.getConditionForField("backorderwol_id") : null;
		if ((conditions != null) && (co != null)) {

			// The condition is taken out of the criteria once its value has been read, so the
			// caller's criteria object no longer holds it after this call.
			boID = (Long) co.value;
			conditions.removeCondition(co);
		}
		return boID;
	}

	/**
	 * The open executions of new and running work orders that the statement selects for the
	 * purchase order line detail; its markers are the detail, a work order origin and the three
	 * work order statuses.
	 */
	protected List<T> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID, String sqlStatement) throws ServerArchipelException {
		// The list is never null; after a handled failure it holds the rows read so far.
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<T> boeList = new ArrayList<T>();
		try {
			// work order statuses new, in progress and in progress with priority
			long woStatusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());  
			// The three status ids are looked up for the session locale on every call, before the
			// statement is prepared.
			long woStatusInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());  
			long woStatusInProgressWithPriority = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, purchaseOrderLineDetailID);
			// the work order origin of the replenishments, which the statement excludes or selects
			stmt.setInt(index++, 12);
			stmt.setLong(index++, woStatusNew);
			stmt.setLong(index++, woStatusInProgress);
			stmt.setLong(index++, woStatusInProgressWithPriority);


			rs = stmt.executeQuery();

			// The columns are key, parent, execution type, supplier, ship-to, stockroom, delivery
			// point, quantity ordered, size, bill-to company and quantity filled. Sequence number,
			// error code and audit columns are not read.
			while (rs.next()) {
				index = 1;
				T boe = newExecution(rs.getLong(index++));
				setParent(boe, rs.getLong(index++));
				boe.setExecutionType(rs.getInt(index++));
				boe.setSupplier(new Supplier(rs.getLong(index++)));
				boe.setShipTo(rs.getInt(index++));

				long shipToStockroomID = rs.getLong(index++); 
				if (rs.wasNull()) {
					boe.setShipToStockroom(null);
				}else{
					boe.setShipToStockroom(new StockRoom(shipToStockroomID));
				}

				long deliveryPointID = rs.getLong(index++); 
				if (rs.wasNull()) {
					boe.setDeliveryPoint(null);
				}else{
					boe.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
				}

				boe.setQuantityOrdered(rs.getInt(index++));

				long aggSupplierProductSizeID = rs.getLong(index++); 
				if (rs.wasNull()) {
					boe.setAggSupplierProductSize(null);
				}else{
					boe.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
				}	
				
				boe.setBillToCompany(rs.getInt(index++));
				
				// Unlike loadAll, this query fills the quantity filled.
				boe.setQuantityFilled(rs.getInt(index++));	



				boeList.add(boe);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return boeList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return boeList;
	}

	/**
	 * Always returns null; no message is derived from the object.
	 */
	protected String getErrorMessage(PersistentObject po) {

		return null;
	}

}
