package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderWOL;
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
import obvatia.dto.garment.DTOReplenishmentPurchaseOrderLineDetail;
import obvatia.bl.garment.PurchaseRequisition;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDBackOrderExecutionWOL extends PDPOChild<BackOrderExecutionWOL> implements IPDBackOrderExecutionWOL {
/** define dependencies **/
	private IPDSupplier pdSupplier;
	private IPDAggSupplierProductSize
			pdAggSupplierProductSize;
	private IPDAggSupplierProduct pdAggSupplierProduct;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDStockRoom pdStockRoom;
	
	private IPDLegalEntity pdLegalEntity;

	// -------------------------------------------------------------------------
	/**
	 * The constructor.
	 */
	public PDBackOrderExecutionWOL() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		REMOVE_ALL=getSQLRemoveAll();
	}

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
	public java.util.ArrayList<BackOrderExecutionWOL> loadAll(

	Transaction trans, long parentID) throws ServerArchipelException {
		long id;

		int index;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BackOrderExecutionWOL> al = null;
		try {
			// The select-all query has no QUANTITYFILLED column, so objects loaded here keep their
			// default filled quantity.
			String loadAll = getSQLSelectAll();

			// The base query ends in "where 0=0" so that this condition can be appended with AND.
			loadAll = loadAll.concat(" AND BACKORDERWOL_ID = ?"
					+ " ORDER BY SEQUENCENUMBER DESC ");

			stmt = con.prepareStatement(loadAll);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();

			// The fetch size is only a starting capacity for the list; the loop adds every row no
			// matter what it is.
			al = new ArrayList<BackOrderExecutionWOL>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				id = rs.getLong(index++);
				BackOrderExecutionWOL backorderexecutionwol = new BackOrderExecutionWOL(id);

				// parent object
				backorderexecutionwol.setBackOrderWOL(new BackOrderWOL(rs
						.getLong(index++)));

				backorderexecutionwol.setExecutionType(rs.getInt(index++));
				backorderexecutionwol.setSupplier(new Supplier(rs
						.getLong(index++)));

				backorderexecutionwol.setShipTo(rs.getInt(index++));

				long shipToStockroomID = rs.getLong(index++);
				if (rs.wasNull()) {
					backorderexecutionwol.setShipToStockroom(null);
				} else {
					backorderexecutionwol.setShipToStockroom(new StockRoom(
							shipToStockroomID));
				}

				backorderexecutionwol.setQuantityOrdered(rs.getInt(index++));

				backorderexecutionwol.setSequenceNumber(rs.getInt(index++));

				backorderexecutionwol.setErrorCode(rs.getInt(index++));

				backorderexecutionwol.setSystemUserID(rs.getLong(index++));

				backorderexecutionwol.setTimestamp(rs.getTimestamp(index++));

				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					backorderexecutionwol.setAggSupplierProductSize(null);
				} else {
					backorderexecutionwol
							.setAggSupplierProductSize(new AggSupplierProductSize(
									aggSupplierProductSizeID));
				}
				backorderexecutionwol.setBillToCompany(rs.getInt(index++));
				
				long idDelPoint = rs.getLong(index++);
				// When the delivery point is null, nothing is set and the object's existing value
				// is kept, unlike the stockroom and size columns, which are set to null
				// explicitly.
				if (!rs.wasNull()) {
					backorderexecutionwol.setDeliveryPoint(new DeliveryPoint(
							idDelPoint));
				}

				al.add(backorderexecutionwol);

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
	 * @param backorderexecutionwol The object to fill in with info
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadInfo(Transaction trans,
			BackOrderExecutionWOL backorderexecutionwol)
			throws ServerArchipelException {
		int index = 1;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, backorderexecutionwol.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the record's own id, which the caller already supplied, so reading
				// starts at column 2.
				index = 2;
				// parent object
				backorderexecutionwol.setBackOrderWOL(new BackOrderWOL(rs
						.getLong(index++)));

				backorderexecutionwol.setExecutionType(rs.getInt(index++));
				backorderexecutionwol.setSupplier(new Supplier(rs
						.getLong(index++)));

				backorderexecutionwol.setShipTo(rs.getInt(index++));

				long shipToStockroomID = rs.getLong(index++);
				if (rs.wasNull()) {
					backorderexecutionwol.setShipToStockroom(null);
				} else {
					backorderexecutionwol.setShipToStockroom(new StockRoom(
							shipToStockroomID));
				}

				backorderexecutionwol.setQuantityOrdered(rs.getInt(index++));

				backorderexecutionwol.setSequenceNumber(rs.getInt(index++));

				backorderexecutionwol.setErrorCode(rs.getInt(index++));

				backorderexecutionwol.setSystemUserID(rs.getLong(index++));

				backorderexecutionwol.setTimestamp(rs.getTimestamp(index++));

				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					backorderexecutionwol.setAggSupplierProductSize(null);
				} else {
					backorderexecutionwol
							.setAggSupplierProductSize(new AggSupplierProductSize(
									aggSupplierProductSizeID));
				}
				backorderexecutionwol.setBillToCompany(rs.getInt(index++));
				
				long idDelPoint =rs.getLong(index++);
				if(!rs.wasNull()){
					backorderexecutionwol.setDeliveryPoint(new DeliveryPoint(idDelPoint));
				}
			
				
				// QUANTITYFILLED is the last column, read only here, in the single-record query.
				backorderexecutionwol.setQuantityFilled(rs.getInt(index++));
				

			} else {
				// A missing row is reported as NO_DATA_FOUND and goes through the handler below.
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	// -----------------------------------------------------------------------
	/**
	 * Loads the details of the passed object.
	 * @param ts the transaction containing the connection.
	 * @param backOrderExecutionWOL the object to load details for.
	 */
	@Override
	public void loadDetails(				
			Transaction ts,
			BackOrderExecutionWOL backOrderExecutionWOL) throws ServerArchipelException {
		// load aggregated objects
		pdSupplier.load(ts, backOrderExecutionWOL.getSupplier());
		// The product is reached through the size, so the size has to be loaded first.
		if (backOrderExecutionWOL.getAggSupplierProductSize() != null) {
			pdAggSupplierProductSize.load(ts, backOrderExecutionWOL
					.getAggSupplierProductSize());
			pdAggSupplierProduct.load(ts, backOrderExecutionWOL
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
			BackOrderExecutionWOL backorderexecutionwol, long sysUserID,
			boolean createOperation) throws Exception {
		// Id 0 is returned for an update; on create the new table id is returned.
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// get new ID
				id = getTableNextID(conn, "BACKORDEREXECUTIONWOL");

			} catch (Exception ex) {
				// Any failure to get the next id is rethrown as a SQLException that carries a
				// resource-bundle message.
				throw new SQLException(getResourceBundle().getString(
						"msgFail_to_get_nextID"));

			}
			// set the new ID
			backorderexecutionwol.setID(id);
			// On create the id takes placeholder 1 and the remaining columns shift up by one. On
			// update the id goes last, into the WHERE clause, so the setters must keep the same
			// column order as getSQLInsert and getSQLUpdate.
			stmt.setLong(1, backorderexecutionwol.getID());
			index++;
		}

		// parent object
		stmt.setLong(index++, backorderexecutionwol.getBackOrderWOL().getID());

		stmt.setInt(index++, backorderexecutionwol.getExecutionType());

		// attributes mapping the whole entity object
		stmt.setLong(index++, backorderexecutionwol.getSupplier().getID());

		stmt.setInt(index++, backorderexecutionwol.getShipTo());

		// attributes mapping the stored entity objects
		if (backorderexecutionwol.getShipToStockroom() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, backorderexecutionwol.getShipToStockroom()
					.getID());
		}

		stmt.setInt(index++, backorderexecutionwol.getQuantityOrdered());

		stmt.setInt(index++, backorderexecutionwol.getSequenceNumber());

		stmt.setInt(index++, backorderexecutionwol.getErrorCode());

		// The audit user and timestamp come from the sysUserID argument and the current clock, not
		// from the object's own values.
		stmt.setLong(index++, sysUserID);

		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// attributes mapping the whole entity object
		if (backorderexecutionwol.getAggSupplierProductSize() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, backorderexecutionwol
					.getAggSupplierProductSize().getID());
		}
		stmt.setInt(index++, backorderexecutionwol.getBillToCompany());
		
		// attributes mapping the stored entity objects
		if (backorderexecutionwol.getDeliveryPoint() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, backorderexecutionwol.getDeliveryPoint()
					.getID());
		}
		
		stmt.setInt(index++,backorderexecutionwol.getQuantityFilled());
		
		
	

		// set conditions ID
		if (!createOperation) {
			stmt.setLong(index++, backorderexecutionwol.getID());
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
			BackOrderExecutionWOL backorderexecutionwol, long sysUserID,
			boolean createOperation) throws Exception {
		// Same binding as the connection overload; parentID is not used, and the parent id comes
		// from the object.
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// get new ID
				id = getTableNextID(stmt.getConnection(),
						"BACKORDEREXECUTIONWOL");

			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString(
						"msgFail_to_get_nextID"));

			}
			// set the new ID
			backorderexecutionwol.setID(id);
			stmt.setLong(1, backorderexecutionwol.getID());
			index++;
		}

		// parent object
		stmt.setLong(index++, backorderexecutionwol.getBackOrderWOL().getID());

		stmt.setInt(index++, backorderexecutionwol.getExecutionType());

		// attributes mapping the whole entity object
		stmt.setLong(index++, backorderexecutionwol.getSupplier().getID());

		stmt.setInt(index++, backorderexecutionwol.getShipTo());

		// attributes mapping the stored entity objects
		if (backorderexecutionwol.getShipToStockroom() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, backorderexecutionwol.getShipToStockroom()
					.getID());
		}

		stmt.setInt(index++, backorderexecutionwol.getQuantityOrdered());

		stmt.setInt(index++, backorderexecutionwol.getSequenceNumber());

		stmt.setInt(index++, backorderexecutionwol.getErrorCode());

		stmt.setLong(index++, sysUserID);

		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// attributes mapping the whole entity object
		if (backorderexecutionwol.getAggSupplierProductSize() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, backorderexecutionwol
					.getAggSupplierProductSize().getID());
		}
		stmt.setInt(index++, backorderexecutionwol.getBillToCompany());
		
		// attributes mapping the stored entity objects
		if (backorderexecutionwol.getDeliveryPoint() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, backorderexecutionwol.getDeliveryPoint()
					.getID());
		}
		
		stmt.setInt(index++,backorderexecutionwol.getQuantityFilled());
		
	

		// set conditions ID
		if (!createOperation) {
			stmt.setLong(index++, backorderexecutionwol.getID());
		}
		// execute sql statement: return object id
		int rows = stmt.executeUpdate();

		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt,
			BackOrderExecutionWOL backorderexecutionwol, long sysUserID)
			throws Exception {

		return createOrStore(conn, stmt, backorderexecutionwol, sysUserID,
				true);

	}

	@Override
	public long create(PreparedStatement stmt, long parentID,
			BackOrderExecutionWOL backorderexecutionwol, long sysUserID)
			throws Exception {

		return createOrStore(stmt, parentID, backorderexecutionwol, sysUserID,
				true);

	}

	@Override
	public void store(Connection conn, PreparedStatement stmt,
			BackOrderExecutionWOL backorderexecutionwol, long sysUserID)
			throws Exception {

		createOrStore(conn, stmt, backorderexecutionwol, sysUserID, false);

	}

	@Override
	public void store(PreparedStatement stmt, long parentID,
			BackOrderExecutionWOL backorderexecutionwol, long sysUserID)
			throws Exception {

		createOrStore(stmt, parentID, backorderexecutionwol, sysUserID, false);

	}

	protected long getParentID(PersistentObject po) {
		BackOrderExecutionWOL backOrderExecutionWOL = (BackOrderExecutionWOL) po;

		return backOrderExecutionWOL.getBackOrderWOL().getID();

	}

	protected String getErrorMessage(PersistentObject po) {

		return null;
	}

	private static String getSQLSelectAll() {
		return " select BACKORDEREXECUTIONWOL_ID" + ", BACKORDERWOL_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP"
				+ ", " + " AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ " " + " from BACKORDEREXECUTIONWOL " + " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select BACKORDEREXECUTIONWOL_ID" + ", BACKORDERWOL_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP"
				+ ", " + " AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ ", QUANTITYFILLED"
				+ " " + " from BACKORDEREXECUTIONWOL "
				+ " where BACKORDEREXECUTIONWOL_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into BACKORDEREXECUTIONWOL "
				+ " (BACKORDEREXECUTIONWOL_ID" + ", BACKORDERWOL_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP" + ", " + "  AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ ", QUANTITYFILLED"
				+ " ) " + " values ( " + getParams(15) + " )";

	}

	private static String getSQLUpdate() {
		// The key comes last here, as placeholder 15.
		return " update BACKORDEREXECUTIONWOL " + " set "
				+ " BACKORDERWOL_ID = ?" + ", EXECUTIONTYPE = ?"
				+ ", SUPPLIER_ID = ?" + ", SHIPTO = ?"
				+ ", SHIPTOSTOCKROOM_ID = ?" + ", QUANTITYORDERED = ?"
				+ ", SEQUENCENUMBER = ?" + ", ERRORCODE = ?"
				+ ", SYSTEMUSER_ID = ?"
				+ ", TIMESTAMP = ?" + ", "

				+ " AGGSUPPLIERPRODUCTSIZE_ID = ?"
				+ ", BILLTOCOMPANY = ?"
				+ ", DELIVERYPOINT_ID = ?"
				+ ", QUANTITYFILLED = ?"
				+ " " + " where BACKORDEREXECUTIONWOL_ID = ? ";

	}

	private static String getSQLDelete() {
		return " delete from BACKORDEREXECUTIONWOL where BACKORDEREXECUTIONWOL_ID = ? ";
	}
	
	private static String getSQLRemoveAll() {
		return " delete from BACKORDEREXECUTIONWOL where BACKORDERWOL_ID = ? ";

	}

	/**
	 * The Oracle form locks the row with FOR UPDATE; the other branch uses SQL Server's holdlock
	 * and rowlock hints for the same effect.
	 */
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP"
					+ " from BACKORDEREXECUTIONWOL"
					+ " where BACKORDEREXECUTIONWOL_ID = ? for update ";
		} else {// SQLServer
			return " select SYSTEMUSER_ID, TIMESTAMP"
					+ " from BACKORDEREXECUTIONWOL with (holdlock,rowlock)"
					+ " where BACKORDEREXECUTIONWOL_ID = ? ";
		}
	}

	/**
	 * This method returns the name of the column in the DB table
	 * "BACKORDEREXECUTIONWOL".
	 * 
	 * @param property
	 *            the name of the property
	 * @trhows IllegalArgumentException if the property is not defined.
	 * @return the name of the column in the DB table.
	 */
	public java.lang.String getDBColumnByProperty(String property)
	{
		//property mapping for derived properties
		if (property.equals("executiontype")){

			return "BACKORDEREXECUTIONWOL.EXECUTIONTYPE";
		}

		else	throw new java.lang.IllegalArgumentException("Wrong property : "+property);			

	}


	@Override
	public void updateBOEWOLErrorCode(Transaction trans, long boeWOLID,
			int errorCode) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            " update BACKORDEREXECUTIONWOL BOEWOL \n" +
            "   set BOEWOL.ERRORCODE     = ?, \n" +
            "       BOEWOL.SYSTEMUSER_ID = ?, \n" +
            "       BOEWOL.TIMESTAMP     = ? \n" +
            " where BOEWOL.BACKORDEREXECUTIONWOL_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, errorCode);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, boeWOLID);
            stmt.executeUpdate();

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}

	@Override
	public ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForExternalSupplier(
			Transaction trans, SelectionCriteria conditions)
			throws ServerArchipelException {
		// The language id is bound twice because each description subselect takes its own
		// placeholder, so binding starts with two language ids ahead of the execution type and
		// back order id.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder()
					.append("select BOE.BACKORDEREXECUTIONWOL_ID, ")
					.append("       BOE.SYSTEMUSER_ID, ")
					.append("       BOE.TIMESTAMP, ")
					.append("       BOE.SUPPLIER_ID, ")
					.append("       S.SUPPLIERNUMBER, ")
					.append("       S.NAME, ")
					.append("       AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID,")
					.append("       SD.SIZEDEFINITION_ID, ")
					.append("       SD.CODE,")
					.append(getCFsDescriptionSubSelect(
									"SD.SIZEDEFINITION_ID", "SIZEDEFINITION"))
					.append(", ")
					.append("       AGGSP.AGGSUPPLIERPRODUCT_ID,")
					.append("       AGGSP.CODE, ")
					.append("       AGGSP.DESCRIPTION, ")
					.append("       SM.SUPPLIERMODEL_ID,")
					.append("       SM.CODE, ")
					.append("       SM.DESCRIPTION, ")
					.append("       BOE.QUANTITYORDERED, ")
					.append("       BOE.SHIPTO, ")
					.append("       BOE.SHIPTOSTOCKROOM_ID, ")
					.append("       BOE.DELIVERYPOINT_ID,")
					.append("       BOE.BILLTOCOMPANY, ")
					.append("       BOE.SEQUENCENUMBER, ")
					.append("       POH.PURCHASEORDERHEADER_ID, ")
					.append("       POH.PURCHASEORDERNUMBER, ")
					.append(getCFsDescriptionSubSelect("POH.STATUS_ID",
								"STATUS"))
					.append(", ")
					.append("       OP.PRIORITYCODE, ")
					.append("       OP.PURCHASECATEGORY ")
					.append("  from BACKORDEREXECUTIONWOL BOE ")
					.append(" inner join SUPPLIER S ")
					.append("    on BOE.SUPPLIER_ID = S.SUPPLIER_ID ")
					.append("  left join AGGSUPPLIERPRODUCTSIZE AGGSPS")
					.append("    on BOE.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID ")
					.append("  left join SIZEDEFINITION SD ")
					.append("    on AGGSPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ")
					.append("  left join AGGSUPPLIERPRODUCT AGGSP ")
					.append("    on AGGSPS.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID ")
					.append("  left join SUPPLIERMODEL SM ")
					.append("    on (AGGSP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID ")
					.append(" AND S.SUPPLIER_ID = SM.SUPPLIER_ID)")
					.append("  left join BACKORDERPURCHASEORDERWOL BOPOE ")
					.append("    on BOE.BACKORDEREXECUTIONWOL_ID = BOPOE.BACKORDEREXECUTIONWOL_ID ")
					.append("  left join PURCHASEORDERLINEDETAIL POLD ")
					.append("    on BOPOE.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID ")
					.append("  left join PURCHASEORDERLINE POL ")
					.append("    on POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID ")
					.append("  left join PURCHASEORDERHEADER POH ")
					.append("    on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ")
					.append("  left join ORDERPRIORITY OP ")
					.append("    on POH.ORDERPRIORITY_ID = OP.ORDERPRIORITY_ID ")
					.append(" where BOE.EXECUTIONTYPE = ? ")
					.append("   and BOE.BACKORDERWOL_ID = ? ").toString();
				
			SelectionCriteria.ConditionObject co = null;
			// When no "backorderwol_id" condition is given, -1 is bound as the back order id.
			long boWOLID = -1;

			co = conditions != null ? conditions.getConditionForField("backorderwol_id") : null;
			if ((conditions != null) && (co != null)) {

				// The condition is taken out of the criteria once its value has been read, so the
				// caller's criteria object no longer holds it after this call.
				boWOLID = (Long) co.value;
				conditions.removeCondition(co);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The execution type bound here is 0, while the internal-supplier query binds 1 in the
			// same position; the two queries split executions by this value.
			stmt.setLong(index++, 0);
			stmt.setLong(index++, boWOLID);
			
			rs = stmt.executeQuery();
			
			ArrayList<BackOrderExecutionWOL> result = new ArrayList<BackOrderExecutionWOL>();
			// A single execution linked to several purchase order line details comes back as
			// several rows, because of the left joins through BACKORDERPURCHASEORDERWOL, and each
			// row builds its own object.
			while (rs.next()) {
				index = 1;
				BackOrderExecutionWOL boeWOL = new BackOrderExecutionWOL(
						rs.getLong(index++));
				boeWOL.setSystemUserID(rs.getLong(index++));
				boeWOL.setTimestamp(rs.getTimestamp(index++));
				boeWOL.setSupplier(new Supplier(rs.getLong(index++)));
				boeWOL.getSupplier().setSupplierNumber(rs.getInt(index++));
				boeWOL.getSupplier().setName(rs.getString(index++));
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					boeWOL.setAggSupplierProductSize(null);
					// skip the size, product and model columns
					index = index + 9;				
				}else{
					boeWOL.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
					boeWOL.getAggSupplierProductSize().setSize(new SizeDefinition(rs
							.getLong(index++)));
					boeWOL.getAggSupplierProductSize().getSize().setCode(
							rs.getString(index++));
					boeWOL.getAggSupplierProductSize().getSize().addDescription(
							new DescriptionObject('X', getSession()
									.getCurrentLanguage(), rs
									.getString(index++)));

					boeWOL.getAggSupplierProductSize().setAggSupplierProduct(new AggSupplierProduct(rs
							.getLong(index++)));
					boeWOL.getAggSupplierProductSize().getAggSupplierProduct().setCode(
							rs.getString(index++));
					boeWOL.getAggSupplierProductSize().getAggSupplierProduct().setDescription(
							rs.getString(index++));

					long supplierModelID = rs.getLong(index++);
					if (rs.wasNull()) {
						boeWOL.getAggSupplierProductSize().getAggSupplierProduct().setSupplierModel(null);
						// The model code and description columns are skipped so the index stays in
						// step with the column list.
						index++;
						index++;
					}else{
					boeWOL.getAggSupplierProductSize().getAggSupplierProduct().setSupplierModel(new SupplierModel(supplierModelID));
					boeWOL.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel().setCode(
							rs.getString(index++));

					boeWOL.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel().setDescription(
							rs.getString(index++));				
				}
				}
				boeWOL.setQuantityOrdered(rs.getInt(index++));				
				boeWOL.setShipTo(rs.getInt(index++));
				
				
				long idShipToStockroomID = rs.getLong(index++);
				if (!rs.wasNull()) {
					boeWOL.setShipToStockroom(new StockRoom(idShipToStockroomID));
					// Every row with a ship-to stockroom runs two extra loads, so the number of
					// queries grows with the number of rows.
					pdStockRoom.load(trans, boeWOL.getShipToStockroom());
					
					pdLegalEntity.load(trans, boeWOL.getShipToStockroom().getLegalEntity());
										
				}
				 
				long idDelPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					DeliveryPoint deliveryPoint = pdDeliveryPoint
					.getDeliveryPointWithDeliveryAddressDetails(trans, idDelPointID);

					boeWOL.setDeliveryPoint(deliveryPoint);
				}
				
				boeWOL.setBillToCompany(rs.getInt(index++));						
				boeWOL.setSequenceNumber(rs.getInt(index++));
				
				long idPOH = rs.getLong(index++);
				if (rs.wasNull()) {
					boeWOL.setLinkedPurchaseOrder(null);
					// Four columns follow the header id (order number, status, priority code,
					// purchase category) and are skipped together when there is no linked order.
					index++;
					index++;
					index++;
					index++;
				}else{
				boeWOL.setLinkedPurchaseOrder(new DTOPurchaseOrderPriorityInfo(idPOH));				
				boeWOL.getLinkedPurchaseOrder().setPurchaseOrderNumber(rs.getLong(index++));

				DescriptionObject statusDescription = new DescriptionObject('X',
						getSession().getCurrentLanguage(), rs.getString(index++));
				boeWOL.getLinkedPurchaseOrder().setStatus(statusDescription.getDescription());
				
				boeWOL.getLinkedPurchaseOrder().setPriorityCode(rs.getString(index++));
				boeWOL.getLinkedPurchaseOrder().setPriorityPurchaseCategory(rs.getInt(index++));
				}
				
				result.add(boeWOL);
			}
			return result;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);                
		}
	}

	@Override
	public ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForInternalSupplier(
			Transaction trans, SelectionCriteria conditions)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The stockroom and supplier tables are joined with inner-join conditions in the WHERE
			// clause, so an execution whose supplier has no supplying stockroom is left out.
			String sqlStatement = new StringBuilder()
					.append("select BOE.BACKORDEREXECUTIONWOL_ID, ")
					.append("       BOE.SYSTEMUSER_ID, ")
					.append("       BOE.TIMESTAMP, ")
					.append("       BOE.SUPPLIER_ID, ")
					.append("       SUPP.SUPPLIERNUMBER, ")
					.append("       SUPP.NAME, ")
					.append("       S.STOCKROOM_ID, ")
					.append("       S.CODE, ")
					.append("       S.NAME, ")
					.append("       BOE.QUANTITYORDERED, ")
					.append("       BOE.ERRORCODE, ")
					.append("       BOE.SHIPTO, ")
					.append("       BOE.SHIPTOSTOCKROOM_ID, ")
					.append("       BOE.DELIVERYPOINT_ID, ")
					.append("       BOE.BILLTOCOMPANY, ")
					.append("\t\t\t\tBOE.SEQUENCENUMBER, ")
					.append("       POH.PURCHASEORDERHEADER_ID, ")
					.append("       POH.PURCHASEORDERNUMBER, ")
					.append(getCFsDescriptionSubSelect("POH.STATUS_ID",
									"STATUS"))
					.append(", ")
					.append("       OP.PRIORITYCODE, ")
					.append("       OP.PURCHASECATEGORY ")
					.append("  from BACKORDEREXECUTIONWOL BOE ")
					.append("  left join BACKORDERPURCHASEORDERWOL BOPOE ")
					.append("    on BOE.BACKORDEREXECUTIONWOL_ID = BOPOE.BACKORDEREXECUTIONWOL_ID ")
					.append("  left join PURCHASEORDERLINEDETAIL POLD ")
					.append("    on BOPOE.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID ")
					.append("  left join PURCHASEORDERLINE POL ")
					.append("    on POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID ")
					.append("  left join PURCHASEORDERHEADER POH ")
					.append("    on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ")
					.append("  left join ORDERPRIORITY OP ")
					.append("    on POH.ORDERPRIORITY_ID = OP.ORDERPRIORITY_ID, ")
					.append("       STOCKROOM S, SUPPLIER SUPP ")
					.append(" where BOE.SUPPLIER_ID = SUPP.SUPPLIER_ID ")
					.append("   and SUPP.SUPPLYINGSTOCKROOM_ID = S.STOCKROOM_ID ")
					.append("   and BOE.EXECUTIONTYPE = ? ")
					.append("   and BOE.BACKORDERWOL_ID = ? ").toString();
			
			SelectionCriteria.ConditionObject co = null;
			long boWOLID = -1;

			co = conditions != null ? conditions.getConditionForField("backorderwol_id") : null;
			if ((conditions != null) && (co != null)) {
				boWOLID = (Long) co.value;
				conditions.removeCondition(co);
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The execution type bound here is 1, the internal counterpart of the 0 used for
			// external suppliers.
			stmt.setLong(index++, 1);
			stmt.setLong(index++, boWOLID);

			rs = stmt.executeQuery();

			ArrayList<BackOrderExecutionWOL> result = new ArrayList<BackOrderExecutionWOL>();
			while (rs.next()) {
				index = 1;
				BackOrderExecutionWOL boeWOL = new BackOrderExecutionWOL(rs.getLong(index++));
				boeWOL.setSystemUserID(rs.getLong(index++));
				boeWOL.setTimestamp(rs.getTimestamp(index++));
				boeWOL.setSupplier(new Supplier(rs.getLong(index++)));
				boeWOL.getSupplier().setSupplierNumber(rs.getInt(index++));
				boeWOL.getSupplier().setName(rs.getString(index++));
				// STOCKROOM_ID is read with getInt, so ids beyond the int range would be cut
				// short.
				StockRoom supplyingStockroom = new StockRoom(rs.getInt(index++));
				boeWOL.getSupplier().setSupplyingStockroom(supplyingStockroom);
				boeWOL.getSupplier().getSupplyingStockroom().setCode(rs.getString(index++));
				boeWOL.getSupplier().getSupplyingStockroom().setName(rs.getString(index++));
				boeWOL.setQuantityOrdered(rs.getInt(index++));	
				boeWOL.setErrorCode(rs.getInt(index++));					
				boeWOL.setShipTo(rs.getInt(index++));				
				
				long idShipToStockroomID = rs.getLong(index++);
				if (!rs.wasNull()) {
					boeWOL.setShipToStockroom(new StockRoom(idShipToStockroomID));
				}
				 
				long idDelPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					DeliveryPoint deliveryPoint = pdDeliveryPoint
					.getDeliveryPointWithDeliveryAddressDetails(trans, idDelPointID);
					boeWOL.setDeliveryPoint(deliveryPoint);
				}
				
				boeWOL.setBillToCompany(rs.getInt(index++));						
				boeWOL.setSequenceNumber(rs.getInt(index++));
				
				long idPOH = rs.getLong(index++);
				if (rs.wasNull()) {
					boeWOL.setLinkedPurchaseOrder(null);
					index++;
					index++;
					index++;
					index++;
				}else{
					boeWOL.setLinkedPurchaseOrder(new DTOPurchaseOrderPriorityInfo(idPOH));				
					boeWOL.getLinkedPurchaseOrder().setPurchaseOrderNumber(rs.getLong(index++));
	
					DescriptionObject statusDescription = new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(index++));
					boeWOL.getLinkedPurchaseOrder().setStatus(statusDescription.getDescription());
					
					boeWOL.getLinkedPurchaseOrder().setPriorityCode(rs.getString(index++));
					boeWOL.getLinkedPurchaseOrder().setPriorityPurchaseCategory(rs.getInt(index++));
				}
				
				result.add(boeWOL);
			}
			return result;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);                
		}
	}
	
	
	@Override
	public long getQtyForBackOrder(Transaction trans, long backOrderWOLID, int type)
	throws ServerArchipelException {

		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long qty = 0;
		try {

			// SUM returns NULL when no rows match, and getInt turns that into 0.
			String sqlStatement = "select sum(BOEWOL.QUANTITYORDERED) \n"+
			"  from BACKORDEREXECUTIONWOL BOEWOL \n"+
			" where BOEWOL.BACKORDERWOL_ID = ? \n"+
			"   and BOEWOL.EXECUTIONTYPE = ? "
			;

			stmt = con.prepareStatement(sqlStatement);


			stmt.setLong(index++, backOrderWOLID);
			stmt.setInt(index++, type);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// The sum is read with getInt, so totals beyond the int range would be cut short
				// even though the method returns a long.
				qty = rs.getInt(1);

			}// end if
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return qty;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return qty;
	}
	
	@Override
	public long getBOExecutionForWOLAndSupplier(
			Transaction trans,
			long backOrderWOLID,
			long supplierID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 means no execution was found. When several rows match, only the first is returned, in
		// no defined order.
		long boExecutionID = -1;
		
		try {
			
			String sqlStatement = "select BOE.BACKORDEREXECUTIONWOL_ID \n"+
			"  from BACKORDEREXECUTIONWOL BOE \n"+
			" where BOE.BACKORDERWOL_ID = ? \n"+
			"   and BOE.SUPPLIER_ID = ? "
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderWOLID);
			// index is not incremented after the last bind because it is not used again.
			stmt.setLong(index, supplierID);
			
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				boExecutionID = rs.getLong(1);
			}// end if
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return boExecutionID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return boExecutionID;
	}
	
	@Override
	public int getNextBOExecutionSequence(Transaction trans, long backOrderWOLID) throws ServerArchipelException {

		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sequencenumber = 1;
		try {

			String sqlStatement = " select max(BOE.SEQUENCENUMBER) \n"+
			"   from BACKORDEREXECUTIONWOL BOE \n"+
			"  where BOE.BACKORDERWOL_ID = ? " 
			;

			stmt = con.prepareStatement(sqlStatement);


			stmt.setLong(index++, backOrderWOLID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// MAX over no rows gives NULL, which getInt reads as 0, so the first sequence
				// number is 1. Two callers running at the same time can get the same value.
				sequencenumber = rs.getInt(1)+1;

			}// find next sequence number
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return sequencenumber;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sequencenumber;
	}
	
	@Override
	public void updateBOEWOLQuantity(Transaction trans, long boeWOLID, int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            "update BACKORDEREXECUTIONWOL BOEWOL \n" +
            "   set BOEWOL.QUANTITYORDERED = BOEWOL.QUANTITYORDERED + ?, \n" +
            "       BOEWOL.SYSTEMUSER_ID   = ?, \n" +
            "       BOEWOL.TIMESTAMP       = ? \n" +
            " where BOEWOL.BACKORDEREXECUTIONWOL_ID = ? " 
            ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantity);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, boeWOLID);

            stmt.executeUpdate();

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}
	
	@Override
	public boolean isBOEWOLLinkedToPurchaseRequisition(
			Transaction trans,
			long backOrderExecutionWOLID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			
			String sqlStatement = " select count(1) \n"+
			"  from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BOR \n"+
			" where BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID \n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderExecutionWOLID);
			
			rs = stmt.executeQuery();
			
			// COUNT always returns exactly one row, so next() is not checked.
			rs.next();
			result = rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	@Override
	public boolean isBOEWOLLinkedToPurchaseOrder(
			Transaction trans,
			long backOrderExecutionWOLID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			
			String sqlStatement = " select COUNT(1) \n"+
			"  from BACKORDEREXECUTIONWOL BOE, BACKORDERPURCHASEORDERWOL BPO \n"+
			" where BOE.BACKORDEREXECUTIONWOL_ID = BPO.BACKORDEREXECUTIONWOL_ID \n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderExecutionWOLID);
			
			rs = stmt.executeQuery();
			
			rs.next();
			result = rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	
	
	@Override
	public boolean existsBackOrderExecutionWOLOnPurchaseRequisitionForWO(
			Transaction trans, long woID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
			"select 1"   	                               + "\n" +
			"  from WORKORDERLINE            WOL, "        + "\n" +
			"       BACKORDERWOL            BOWOL, "     + "\n" +
			"       BACKORDEREXECUTIONWOL   BOEE, "       + "\n" +
			"       BACKORDERREQUISITIONWOL BORWOL "     + "\n" +
			" where WOL.WORKORDERLINE_ID = BOWOL.WORKORDERLINE_ID "                  + "\n" +
			"   and BOWOL.BACKORDERWOL_ID = BOEE.BACKORDERWOL_ID "                  + "\n" +
			"   and BOEE.BACKORDEREXECUTIONWOL_ID = BORWOL.BACKORDEREXECUTIONWOL_ID " + "\n" +
			"   and WOL.WORKORDER_ID = ? "  
			;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			rs = stmt.executeQuery();
			// Only whether any row exists matters; the rows themselves are not read.
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public int getQtyOnBackOrderExecutionWOL(
			Transaction trans,
			long backOrderExecutionID) throws ServerArchipelException {
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int qty = 0;
		try {
			String sqlStatement =
			"select BOE.QUANTITYORDERED "                   +"\n"+
			"  from BACKORDEREXECUTIONWOL BOE "            +"\n"+
			" where BOE.BACKORDEREXECUTIONWOL_ID = ? "     +"\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, backOrderExecutionID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				qty = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Placeholders bind in query order: the language id first, then the execution type,
			// then the back order id.
			return qty;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qty;
	}
	
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionForPurchaseRequisition(
			Transaction trans, 
			long purchaseRequisitionID) throws ServerArchipelException {
		
			int index = 1;
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
			try {
				String sqlStatement = 
				"select BOE.BACKORDEREXECUTIONWOL_ID, "	+"\n"+
                "       BOE.BACKORDERWOL_ID, "				+"\n"+
                "        BOE.SUPPLIER_ID, "                 +"\n"+
				"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, "	+"\n"+	
				"       BOE.QUANTITYORDERED, "				+"\n"+
                "       BOE.QUANTITYFILLED "				+"\n"+
				"  from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BOR " +"\n"+
				" where BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID "+"\n"+
				"   and BOR.PURCHASEREQUISITION_ID = ? "+"\n"+
				" order by BOE.BACKORDERWOL_ID "
				;
				
				stmt = con.prepareStatement(sqlStatement);
				
				stmt.setLong(index++, purchaseRequisitionID);
				
				rs = stmt.executeQuery();
				
				while (rs.next()) {
					index = 1;
					BackOrderExecutionWOL boe = new BackOrderExecutionWOL(rs.getLong(index++));
					
					boe.setBackOrderWOL(new BackOrderWOL(rs.getLong(index++)));
                    boe.setSupplier(new Supplier(rs.getLong(index++)));
					// No null check is made here, so a null size id shows up as a size with id 0.
					boe.setAggSupplierProductSize(new AggSupplierProductSize(rs.getLong(index++)));
					boe.setQuantityOrdered(rs.getInt(index++));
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
	
	@Override
	public void deleteBackOrderExecutionsLinkedToPREQ(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Only the execution rows are deleted, while the requisition link rows are kept.
            String sqlStatement = 
            " delete from BACKORDEREXECUTIONWOL BOE "                                +"\n"+  
            " where BOE.BACKORDEREXECUTIONWOL_ID in "                               +"\n"+  
            "       (select BOR.BACKORDEREXECUTIONWOL_ID "                           +"\n"+  
            "          from BACKORDERREQUISITIONWOL BOR "                            +"\n"+  
            "         where BOR.PURCHASEREQUISITION_ID = ?) "                         
            ;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, purchaseRequisitionID);

            stmt.executeUpdate();

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}
	
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
		try {
			// work order statuses new, in progress and in progress with priority
			long woStatusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());  
			long woStatusInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());  
			long woStatusInProgressWithPriority = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());
			
			
			String sqlStatement = 
			"select BOE.BACKORDEREXECUTIONWOL_ID, "   +"\n"+
			"       BOE.BACKORDERWOL_ID, "             +"\n"+
			"       BOE.EXECUTIONTYPE, "                +"\n"+
			"       BOE.SUPPLIER_ID, "                  +"\n"+
			"       BOE.SHIPTO, "                       +"\n"+
			"       BOE.SHIPTOSTOCKROOM_ID, "           +"\n"+
			"       BOE.DELIVERYPOINT_ID, "             +"\n"+
			"       BOE.QUANTITYORDERED, "              +"\n"+
			"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, "    +"\n"+
			"       BOE.BILLTOCOMPANY, "                +"\n"+	
			"       BOE.QUANTITYFILLED "                +"\n"+
			"  from WORKORDER                  WO, "     +"\n"+
			"       WORKORDERLINE              WOL, "    +"\n"+
			"       BACKORDERWOL              BO, "     +"\n"+
			"       BACKORDEREXECUTIONWOL     BOE, "    +"\n"+
			"       BACKORDERPURCHASEORDERWOL BOPO "    +"\n"+
			" where WO.WORKORDER_ID = WOL.WORKORDER_ID "         +"\n"+
			"   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID " +"\n"+
			"   and BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID "      +"\n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"   and BOPO.PURCHASEORDERLINEDETAIL_ID = ? "   +"\n"+
			"   and BOE.QUANTITYORDERED - BOE.QUANTITYFILLED > 0 " +"\n"+
			"   and WO.ORIGIN <> ? " +"\n"+
			"   and WO.STATUS_ID in (?, ?, ?) " +"\n"+ 
			" order by WO.NEEDEDDATE desc, WO.WORKORDERNUMBER desc "
			;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, purchaseOrderLineDetailID);
			// excluded work order origin
			stmt.setInt(index++, 12);
			stmt.setLong(index++, woStatusNew);
			stmt.setLong(index++, woStatusInProgress);
			stmt.setLong(index++, woStatusInProgressWithPriority);


			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				BackOrderExecutionWOL boe = new BackOrderExecutionWOL(rs.getLong(index++));
				boe.setBackOrderWOL(new BackOrderWOL(rs.getLong(index++)));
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
	
	@Override
	public List<BackOrderExecutionWOL> getReplenishmentBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
		try {
			// work order statuses new, in progress and in progress with priority
			long woStatusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());  
			long woStatusInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());  
			long woStatusInProgressWithPriority = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());
			
			
			String sqlStatement = 
			"select BOE.BACKORDEREXECUTIONWOL_ID, "   +"\n"+
			"       BOE.BACKORDERWOL_ID, "             +"\n"+
			"       BOE.EXECUTIONTYPE, "                +"\n"+
			"       BOE.SUPPLIER_ID, "                  +"\n"+
			"       BOE.SHIPTO, "                       +"\n"+
			"       BOE.SHIPTOSTOCKROOM_ID, "           +"\n"+
			"       BOE.DELIVERYPOINT_ID, "             +"\n"+
			"       BOE.QUANTITYORDERED, "              +"\n"+
			"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, "    +"\n"+
			"       BOE.BILLTOCOMPANY, "                +"\n"+	
			"       BOE.QUANTITYFILLED "                +"\n"+
			"  from WORKORDER                  WO, "     +"\n"+
			"       WORKORDERLINE              WOL, "    +"\n"+
			"       BACKORDERWOL              BO, "     +"\n"+
			"       BACKORDEREXECUTIONWOL     BOE, "    +"\n"+
			"       BACKORDERPURCHASEORDERWOL BOPO "    +"\n"+
			" where WO.WORKORDER_ID = WOL.WORKORDER_ID "         +"\n"+
			"   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID " +"\n"+
			"   and BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID "      +"\n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"   and BOPO.PURCHASEORDERLINEDETAIL_ID = ? "   +"\n"+
			"   and BOE.QUANTITYORDERED - BOE.QUANTITYFILLED > 0 " +"\n"+
			"   and WO.ORIGIN = ? " +"\n"+
			"   and WO.STATUS_ID in (?, ?, ?) " +"\n"+ 
			" order by WO.NEEDEDDATE desc, WO.WORKORDERNUMBER desc "
			;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, purchaseOrderLineDetailID);
			// the work order origin of the replenishments
			stmt.setInt(index++, 12);
			stmt.setLong(index++, woStatusNew);
			stmt.setLong(index++, woStatusInProgress);
			stmt.setLong(index++, woStatusInProgressWithPriority);


			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				BackOrderExecutionWOL boe = new BackOrderExecutionWOL(rs.getLong(index++));
				boe.setBackOrderWOL(new BackOrderWOL(rs.getLong(index++)));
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
	 * The executions of the back orders of the work order line, the latest first.
	 */
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionForWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement(
					"select BOE.BACKORDEREXECUTIONWOL_ID from BACKORDERWOL BO, BACKORDEREXECUTIONWOL BOE " +
					" where BO.WORKORDERLINE_ID = ? and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID order by BOE.SEQUENCENUMBER desc");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return boeList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids) {
			BackOrderExecutionWOL boe = new BackOrderExecutionWOL(id);
			loadInfo(trans, boe);
			boeList.add(boe);
		}
		return boeList;
	}

	/**
	 * The executions of replenishment work orders (origin 12) still open on a purchase order line
	 * detail of the requisition's supplier, product and size, each with its purchase order line
	 * detail, the oldest purchase order first.
	 */
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionForLinkingPREQToReplenishmentPO(Transaction trans, PurchaseRequisition pr) throws ServerArchipelException {
		List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
			"select BOE.BACKORDEREXECUTIONWOL_ID, BOE.QUANTITYORDERED, BOE.QUANTITYFILLED, BOE.SUPPLIER_ID, BOE.SHIPTO, BOE.SHIPTOSTOCKROOM_ID, " +"\n"+
			"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, BOPO.PURCHASEORDERLINEDETAIL_ID, POH.PURCHASEORDERNUMBER, POH.ORDERTYPE, POH.DELIVERYPOINT_LINK_ID " +"\n"+
			"  from WORKORDER WO, WORKORDERLINE WOL, BACKORDERWOL BO, BACKORDEREXECUTIONWOL BOE, BACKORDERPURCHASEORDERWOL BOPO, " +"\n"+
			"       PURCHASEORDERLINEDETAIL POLD, PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH " +"\n"+
			" where WO.WORKORDER_ID = WOL.WORKORDER_ID " +"\n"+
			"   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID " +"\n"+
			"   and BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID " +"\n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID " +"\n"+
			"   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID " +"\n"+
			"   and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID " +"\n"+
			"   and WO.ORIGIN = ? " +"\n"+
			"   and BOE.SUPPLIER_ID = ? " +"\n"+
			"   and WOL.PRODUCT_LINK_ID = ? " +"\n"+
			"   and WOL.SIZEDEFINITION_LINK_ID = ? " +"\n"+
			"   and BOE.QUANTITYORDERED - BOE.QUANTITYFILLED > 0 " +"\n"+
			" order by POH.PURCHASEORDERNUMBER, BOE.BACKORDEREXECUTIONWOL_ID ";
			stmt = trans.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 12);
			stmt.setLong(index++, pr.getSupplier().getID());
			stmt.setLong(index++, pr.getProduct().getID());
			stmt.setLong(index++, pr.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				BackOrderExecutionWOL boe = new BackOrderExecutionWOL(rs.getLong(index++));
				boe.setQuantityOrdered(rs.getInt(index++));
				boe.setQuantityFilled(rs.getInt(index++));
				DTOReplenishmentPurchaseOrderLineDetail pold = new DTOReplenishmentPurchaseOrderLineDetail();
				pold.setSupplierID(rs.getLong(index++));
				boe.setSupplier(new Supplier(pold.getSupplierID()));
				pold.setShipTo(rs.getInt(index++));
				boe.setShipTo(pold.getShipTo());
				long shipToStockroomID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pold.setShipToStockroomID(shipToStockroomID);
					boe.setShipToStockroom(new StockRoom(shipToStockroomID));
				}
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pold.setAggSupplierProductSizeID(aggSupplierProductSizeID);
					boe.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
				}
				pold.setPurchaseOrderLineDetailID(rs.getLong(index++));
				pold.setPurchaseOrderNumber(rs.getLong(index++));
				pold.setOrderType(rs.getInt(index++));
				pold.setDeliveryPointLinkID(rs.getLong(index++));
				boe.setReplenishmentPurchaseOrder(pold);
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

	@Override
	public void updateBOEWOLSupplierProductSize(Transaction trans, long purchaseRequisitionID,
			long aggSupplierProductSizeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Every execution linked to the requisition gets the same size id.
			String sqlStatement =
			"update BACKORDEREXECUTIONWOL BOEWOL " +"\n"+
			"   set BOEWOL.AGGSUPPLIERPRODUCTSIZE_ID = ?, " +"\n"+
			"       BOEWOL.SYSTEMUSER_ID             = ?, " +"\n"+
			"       BOEWOL.TIMESTAMP                 = ? " +"\n"+
			" where BOEWOL.BACKORDEREXECUTIONWOL_ID in " +"\n"+
			"       (select BOE.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"          from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BORE " +"\n"+
			"         where BOE.BACKORDEREXECUTIONWOL_ID = BORE.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"           and BORE.PURCHASEREQUISITION_ID = ? ) " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, aggSupplierProductSizeID);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, purchaseRequisitionID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
			
		} finally {
			DbUtils.close(stmt);
		}
		
	}

}
