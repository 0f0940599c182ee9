/*
 * Reads and writes purchase requisition rows of PURCHASEREQUISITION through JDBC, binding and
 * reading every column by position, so the SQL builders, createOrStore, loadInfo and the
 * result-set readers must keep the same column order. Two build methods sum open back-order
 * executions of work order lines and of work order line emblems that no requisition or purchase
 * order references yet, and turn them into new, unsaved requisitions. Selection criteria become
 * extra FROM tables, WHERE text and bound values through three helpers whose placeholder order
 * must match. Detail queries add codes, names and session-language descriptions, load term objects
 * through other delegates and compute order amounts.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDSupplierModel;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDouble;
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
public final class PDPurchaseRequisition extends PersistenceDelegate<PurchaseRequisition> implements IPDPurchaseRequisition {

	/*********************************************************************************
	 *** Variables => *** ************************************************************
	 *********************************************************************************/

	private IPDQualityGrade				pdQualityGrade;

	/**
	 * Fills supplier ordering terms from their ID for each detailed row in
	 * processDetailedResultset and for the single result of getDetailedPurchaseRequisition;
	 * PURCHASEREQUISITION itself stores only the terms ID.
	 */
	private IPDAggSupplierOrderingTerms		pdAggSupplierOrderingTerms;

	/**
	 * Used by getDetailedPurchaseRequisition to find the customer of the requisition's delivery
	 * point, since the row carries only the delivery point ID.
	 */
	private IPDCustomer				pdCustomer;

	/**
	 * Called once for each result row that has a stock reservation per grade, in both build
	 * methods, to attach that reservation's stock definition per item; a large build result
	 * therefore issues one extra query per such row.
	 */
	private IPDStockDefinitionPerItem		pdStockDefinitionPerItem;

	/**
	 * Fills supplier price terms from their ID for each detailed row in processDetailedResultset.
	 */
	private IPDAggSupplierPriceTerms		pdAggSupplierPriceTerms;

	/**
	 * Together with the two delegates below, used only by loadDetails, which walks from supplier
	 * product size to supplier product to supplier model.
	 */
	private IPDSupplierModel			pdSupplierModel;

	private IPDAggSupplierProduct			pdAggSupplierProduct;

	private IPDAggSupplierProductSize		pdAggSupplierProductSize;

	/**
	 * Tells the three selection helpers which query they serve; they pick table aliases, skip
	 * condition groups and bind values by comparing against these four values, so a new query type
	 * needs matching cases in getSQLFromSelectionCriteria, getSQLWhereFromSelectionCriteria and
	 * setParametersFromSelectionCriteria. This value is the work order line build, where stock
	 * room maps to WO.PROCESSINGSTOCKROOM_ID and supplier to BOEWOL.SUPPLIER_ID.
	 */
	private static final int			SELECTION_FOR_BUILD_PURCHASE_REQ_WOL		= 0;
	/**
	 * Emblem build: product, product group, merchandise type, ranking and MRP conditions are left
	 * out by all three helpers, and supplier conditions use the alias BOEWOLE.
	 */
	private static final int			SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM	= 1;
	/**
	 * Existing requisitions linked to work order lines: conditions target PR columns, and the work
	 * order, customer and pool conditions are skipped.
	 */
	private static final int			SELECTION_FOR_PURCHASE_REQ_WOL			= 2;
	/**
	 * Existing requisitions linked to emblem lines: the same condition rules as the line variant,
	 * used by a query that also joins the emblem back-order tables.
	 */
	private static final int			SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM		= 3;

	/*********************************************************************************
	 *** Methods => *** ***********************************************************
	 *********************************************************************************/

	public PDPurchaseRequisition() {
		super();
		// Stores the insert, update, delete, single-row select and row-lock SQL in fields
		// inherited from PersistenceDelegate; createOrStore and loadInfo bind and read those
		// statements by position, so their column order must change only together.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every requisition matching the criteria, with references that hold only IDs; the
	 * clause and its bindings come from getSQLWhere and doBindVariables of the base class, and the
	 * rows are mapped by processResultset.
	 */
	public ArrayList<PurchaseRequisition> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseRequisition> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// getSQLSelectAll ends with 'where 0=0', so the criteria clause can always be appended
			// with ' AND '; a null clause means no criteria and no placeholders.
			if ((sqlWhere != null)) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if ((sqlWhere != null)) {
				// Binding only when a clause exists keeps the count of bound values equal to the
				// placeholders in the text.
				this.doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = processResultset(rs);

		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; al is still null when the query
			// failed before processResultset returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// The result set and statement are closed after a failure as well; a close error
				// is passed to the same handler.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Fills an existing requisition from the single-row select prepared by the caller; only the ID
	 * placeholder is bound here, and the statement stays owned by the caller.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseRequisition purchaserequisition) throws Exception {

		int index = 1;
		ResultSet rs = null;

		try {
			stmt.setLong(1, purchaserequisition.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {

				// Column 1 repeats the ID already in the object, so reading starts at column 2 and
				// follows the getSQLSelectOneRecord list one by one; inserting a column there
				// shifts every read below it.
				index = 2;

				// Stock room, supplier, product, size, grade and legal entity are always wrapped
				// without a null check; a NULL column gives an object with ID 0, because getLong
				// returns 0 for SQL NULL.
				purchaserequisition.setStockRoom(new StockRoom(rs.getLong(index++)));

				purchaserequisition.setSupplier(new Supplier(rs.getLong(index++)));

				// Optional references are read with getLong and then checked with wasNull, since 0
				// alone cannot tell a NULL column from a stored 0; a NULL clears the reference so
				// an earlier value does not survive a reload.
				long id18 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setCustomer(null);
				} else {
					purchaserequisition.setCustomer(new Customer(id18));
				}

				// Flags are stored as 'Y' or 'N'; 'N', NULL or any other text reads as false.
				purchaserequisition.setCustomerOwned(("Y".equals(rs.getString(index++))));

				purchaserequisition.setProduct(new Product(rs.getLong(index++)));

				purchaserequisition.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

				purchaserequisition.setRequestedGrade(new QualityGrade(rs.getLong(index++)));

				long id22 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification1(null);
				} else {
					purchaserequisition.setModification1(new Modification(id22));
				}

				long id23 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification2(null);
				} else {
					purchaserequisition.setModification2(new Modification(id23));
				}

				long id24 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification3(null);
				} else {
					purchaserequisition.setModification3(new Modification(id24));
				}

				purchaserequisition.setCodeUniquely(("Y".equals(rs.getString(index++))));

				// PREWASH, PURCHASECATEGORY and the three quantities are plain ints, so a NULL
				// column reads as 0.
				purchaserequisition.setPreWash(rs.getInt(index++));

				purchaserequisition.setPurchaseCategory(rs.getInt(index++));

				purchaserequisition.setQtyRequested(rs.getInt(index++));

				purchaserequisition.setQtyCalculated(rs.getInt(index++));

				purchaserequisition.setQtyToOrder(rs.getInt(index++));

				long id25 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setStockReservationPerGrade(null);
				} else {
					purchaserequisition.setStockReservationPerGrade(new StockReservationPerGrade(id25));
				}

				long id26 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setAggSupplierProductSize(null);
				} else {
					purchaserequisition.setAggSupplierProductSize(new AggSupplierProductSize(id26));
				}

				purchaserequisition.setRequestedDeliveryDate(rs.getDate(index++));

				purchaserequisition.setExpectedDeliveryDate(rs.getDate(index++));

				purchaserequisition.setShipTo(rs.getInt(index++));

				long id27 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setShipToStockroom(null);
				} else {
					purchaserequisition.setShipToStockroom(new StockRoom(id27));
				}

				purchaserequisition.setBillToCompany(rs.getInt(index++));

				purchaserequisition.setLegalEntity(new LegalEntity(rs.getLong(index++)));

				long id29 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setSupplierOrderingTerms(null);
				} else {
					purchaserequisition.setSupplierOrderingTerms(new AggSupplierOrderingTerms(id29));
				}

				long id30 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setSupplierPriceTerms(null);
				} else {
					purchaserequisition.setSupplierPriceTerms(new AggSupplierPriceTerms(id30));
				}

				purchaserequisition.setPurchasePrice(rs.getDouble(index++));

				purchaserequisition.setCreationUser(rs.getLong(index++));

				purchaserequisition.setCreationTimestamp(rs.getTimestamp(index++));

				purchaserequisition.setRecalcNeeded(rs.getInt(index++));

				purchaserequisition.setCodeUniquelyBySupplier(rs.getInt(index++));

				purchaserequisition.setPreWashBySupplier(rs.getInt(index++));

				// A NULL delivery point leaves the object's current delivery point unchanged,
				// unlike the optional references above, which are set to null.
				long idDelPoint = rs.getLong(index++);
				if (!rs.wasNull()) {
					purchaserequisition.setDeliveryPoint(new DeliveryPoint(idDelPoint));
				}

				purchaserequisition.setSupplierdeliverydays(rs.getInt(index++));

				purchaserequisition.setSystemUserID(rs.getLong(index++));

				// SYSTEMUSER_ID and TIMESTAMP hold the last change, written by createOrStore on
				// every create and store.
				purchaserequisition.setTimestamp(rs.getTimestamp(index++));

			} else {
				// No row for the ID ends in an SQLException whose vendor code is
				// ExceptionHandlerServer.NO_DATA_FOUND, with empty reason and state.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes the supplier product chain of a requisition whose AggSupplierProductSize reference
	 * is set; with no reference nothing is loaded.
	 */
	@Override
	public void loadDetails(Transaction trans, PurchaseRequisition purchaserequisition) throws ServerArchipelException {
		PurchaseRequisition purchaseRequisition = purchaserequisition;

		if (purchaseRequisition.getAggSupplierProductSize() != null) {
			// The size is loaded first because the supplier product, and through it the supplier
			// model, are reached from it; each later step is skipped when the level before it
			// comes back null.
			this.pdAggSupplierProductSize.load(trans, purchaseRequisition.getAggSupplierProductSize());
			if (purchaseRequisition.getAggSupplierProductSize().getAggSupplierProduct() != null) {
				this.pdAggSupplierProduct.loadInfo(trans, purchaseRequisition.getAggSupplierProductSize().getAggSupplierProduct());
			}
			if (purchaseRequisition.getAggSupplierProductSize().getAggSupplierProduct() != null
					&& purchaseRequisition.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel() != null) {
				this.pdSupplierModel.loadInfo(trans, purchaseRequisition.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel());
			}
		}
	}

	/**
	 * Writes a requisition with the insert statement when createOperation is true and with the
	 * update statement otherwise; both list the same 36 value columns in the same order, the
	 * insert putting the ID first and the update putting it last in its WHERE clause. Example on
	 * create: ID at 1, stock room at 2, delivery point at 34, system user at 36, timestamp at 37;
	 * on store every value moves down one position and the ID is bound at 37.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PurchaseRequisition purchaserequisition, long sysUserID, boolean createOperation) throws Exception {

		long id = 0;

		int index = 1;
		int rows;

		// On create the ID, creation time and creation user are set on the object before binding,
		// so the caller sees them after the call; a failure to get the next ID is rethrown as an
		// SQLException carrying the localized msgFail_to_get_nextID text.
		if (createOperation) {
			try {
				id = getTableNextID(conn, "PURCHASEREQUISITION");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// Set the ID
			purchaserequisition.setID(id);
			// Set Creation TimeStamp
			purchaserequisition.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
			// Set System User ID which has created the Object
			purchaserequisition.setCreationUser(sysUserID);
			stmt.setLong(index++, purchaserequisition.getID());
		}

		// Stock room, supplier, product, size definition, requested grade and legal entity are
		// dereferenced without null checks and must be set; a missing one throws
		// NullPointerException before anything is executed.
		stmt.setLong(index++, purchaserequisition.getStockRoom().getID());

		stmt.setLong(index++, purchaserequisition.getSupplier().getID());

		// Nullable references are bound as NUMERIC NULL, matching the wasNull checks of the
		// readers.
		if (purchaserequisition.getCustomer() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getCustomer().getID());
		}

		// Booleans are written as 'Y' or 'N', the form that loadInfo and processResultset read
		// back.
		stmt.setString(index++, (purchaserequisition.isCustomerOwned() ? "Y" : "N"));

		stmt.setLong(index++, purchaserequisition.getProduct().getID());

		stmt.setLong(index++, purchaserequisition.getSizeDefinition().getID());

		stmt.setLong(index++, purchaserequisition.getRequestedGrade().getID());

		if (purchaserequisition.getModification1() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getModification1().getID());
		}

		if (purchaserequisition.getModification2() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getModification2().getID());
		}

		if (purchaserequisition.getModification3() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getModification3().getID());
		}

		stmt.setString(index++, (purchaserequisition.isCodeUniquely() ? "Y" : "N"));

		stmt.setInt(index++, purchaserequisition.getPreWash());

		stmt.setInt(index++, purchaserequisition.getPurchaseCategory());

		stmt.setInt(index++, purchaserequisition.getQtyRequested());

		stmt.setInt(index++, purchaserequisition.getQtyCalculated());

		stmt.setInt(index++, purchaserequisition.getQtyToOrder());

		if (purchaserequisition.getStockReservationPerGrade() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getStockReservationPerGrade().getID());
		}

		if (purchaserequisition.getAggSupplierProductSize() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getAggSupplierProductSize().getID());
		}

		stmt.setDate(index++, purchaserequisition.getRequestedDeliveryDate());

		stmt.setDate(index++, purchaserequisition.getExpectedDeliveryDate());

		stmt.setInt(index++, purchaserequisition.getShipTo());

		if (purchaserequisition.getShipToStockroom() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getShipToStockroom().getID());
		}

		stmt.setInt(index++, purchaserequisition.getBillToCompany());

		stmt.setLong(index++, purchaserequisition.getLegalEntity().getID());

		if (purchaserequisition.getSupplierOrderingTerms() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getSupplierOrderingTerms().getID());
		}

		if (purchaserequisition.getSupplierPriceTerms() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getSupplierPriceTerms().getID());
		}

		stmt.setDouble(index++, purchaserequisition.getPurchasePrice());

		// Creation user and timestamp are bound on store as well, taken from the object, so a
		// stored requisition must carry the values it was loaded with.
		stmt.setLong(index++, purchaserequisition.getCreationUser());

		stmt.setTimestamp(index++, purchaserequisition.getCreationTimestamp());

		stmt.setInt(index++, purchaserequisition.getRecalcNeeded());

		stmt.setInt(index++, purchaserequisition.getCodeUniquelyBySupplier());

		stmt.setInt(index++, purchaserequisition.getPreWashBySupplier());

		if (purchaserequisition.getDeliveryPoint() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, purchaserequisition.getDeliveryPoint().getID());
		}

		stmt.setInt(index++, purchaserequisition.getSupplierdeliverydays());

		// Update information
		stmt.setLong(index++, sysUserID);
		// Every write stamps the row with the calling user and the current time, the two columns
		// the lock statement reads back.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// On store the ID fills the WHERE placeholder after all values.
		if (!createOperation) {
			stmt.setLong(index++, purchaserequisition.getID());
		}

		// Execute the Statment
		rows = stmt.executeUpdate();

		// Check
		if (!createOperation && rows == 0) {
			// An update that matches no row raises NO_DATA_FOUND; the insert's row count is not
			// checked.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// The new ID on create; 0 on store, since id is set only in the create branch.
		return id;

	}

	/**
	 * Insert path of createOrStore; returns the newly assigned ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, PurchaseRequisition purchaserequisition, long sysUserID) throws Exception {
		return this.createOrStore(conn, stmt, purchaserequisition, sysUserID, true);
	}

	/**
	 * Update path of createOrStore; the row must already exist, or NO_DATA_FOUND is raised.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, PurchaseRequisition purchaserequisition, long sysUserID) throws Exception {
		this.createOrStore(conn, stmt, purchaserequisition, sysUserID, false);
	}

	/*********************************************************************************
	 *** Getters => *** ***********************************************************
	 *********************************************************************************/

	private static String getSQLSelectAll() {
		// The same 37 columns as getSQLSelectOneRecord in the same order, so processResultset and
		// loadInfo share one reading sequence; the trailing 'where 0=0' lets criteria be appended
		// with ' AND '.
		return " select PR.PURCHASEREQUISITION_ID, " + "PR.STOCKROOM_ID, " + "PR.SUPPLIER_ID, " + "PR.CUSTOMER_ID, " + "PR.CUSTOMEROWNED, " + "PR.PRODUCT_ID, " + "PR.SIZEDEFINITION_ID, "
		+ "PR.REQUESTEDGRADE_ID, " + "PR.MODIFICATION1_ID, " + "PR.MODIFICATION2_ID, " + "PR.MODIFICATION3_ID, " + "PR.CODEUNIQUELY, " + "PR.PREWASH, " + "PR.PURCHASECATEGORY, "
		+ "PR.QTYREQUESTED, " + "PR.QTYCALCULATED, " + "PR.QTYTOORDER, " + "PR.STOCKRESERVATIONPERGRADE_ID, " + "PR.AGGSUPPLIERPRODUCTSIZE_ID, "
		+ "PR.REQUESTEDDELIVERYDATE, " + "PR.EXPECTEDDELIVERYDATE, " + "PR.SHIPTO, " + "PR.SHIPTOSTOCKROOM_ID, " + "PR.BILLTOCOMPANY, " + "PR.LEGALENTITY_ID, "
		+ "PR.SUPPLIERORDERINGTERMS_ID, " + "PR.SUPPLIERPRICETERMS_ID, " + "PR.PURCHASEPRICE, " + "PR.CREATIONUSER_ID, " + "PR.CREATIONTIMESTAMP, " + "PR.RECALCNEEDED, "
		+ "PR.CODEUNIQUELYBYSUPPLIER, " + "PR.PREWASHBYSUPPLIER, " + "PR.DELIVERYPOINT_ID, " + "PR.SUPPLIERDELIVERYDAYS, " + "PR.SYSTEMUSER_ID, " + "PR.TIMESTAMP " + " from PURCHASEREQUISITION PR " + " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		// Column order is the one loadInfo reads; the only placeholder is the ID.
		return " select PR.PURCHASEREQUISITION_ID, " + "PR.STOCKROOM_ID, " + "PR.SUPPLIER_ID, " + "PR.CUSTOMER_ID, " + "PR.CUSTOMEROWNED, " + "PR.PRODUCT_ID, " + "PR.SIZEDEFINITION_ID, "
		+ "PR.REQUESTEDGRADE_ID, " + "PR.MODIFICATION1_ID, " + "PR.MODIFICATION2_ID, " + "PR.MODIFICATION3_ID, " + "PR.CODEUNIQUELY, " + "PR.PREWASH, " + "PR.PURCHASECATEGORY, "
		+ "PR.QTYREQUESTED, " + "PR.QTYCALCULATED, " + "PR.QTYTOORDER, " + "PR.STOCKRESERVATIONPERGRADE_ID, " + "PR.AGGSUPPLIERPRODUCTSIZE_ID, "
		+ "PR.REQUESTEDDELIVERYDATE, " + "PR.EXPECTEDDELIVERYDATE, " + "PR.SHIPTO, " + "PR.SHIPTOSTOCKROOM_ID, " + "PR.BILLTOCOMPANY, " + "PR.LEGALENTITY_ID, "
		+ "PR.SUPPLIERORDERINGTERMS_ID, " + "PR.SUPPLIERPRICETERMS_ID, " + "PR.PURCHASEPRICE, " + "PR.CREATIONUSER_ID, " + "PR.CREATIONTIMESTAMP, " + "PR.RECALCNEEDED, "
		+ "PR.CODEUNIQUELYBYSUPPLIER, " + "PR.PREWASHBYSUPPLIER, " + "PR.DELIVERYPOINT_ID, " + "PR.SUPPLIERDELIVERYDAYS, " + "PR.SYSTEMUSER_ID, " + "PR.TIMESTAMP " + " from PURCHASEREQUISITION PR "
		+ " where PR.PURCHASEREQUISITION_ID = ? ";
	}

	private static String getSQLInsert() {
		// 37 columns; the count given to getParams must equal the column count, and the order must
		// match the binds of createOrStore on create.
		return " insert into PURCHASEREQUISITION  (PURCHASEREQUISITION_ID, STOCKROOM_ID, SUPPLIER_ID, CUSTOMER_ID, CUSTOMEROWNED, PRODUCT_ID, SIZEDEFINITION_ID, "
		+ "REQUESTEDGRADE_ID, MODIFICATION1_ID, MODIFICATION2_ID, MODIFICATION3_ID, CODEUNIQUELY, PREWASH, PURCHASECATEGORY, QTYREQUESTED, QTYCALCULATED, QTYTOORDER, "
		+ "STOCKRESERVATIONPERGRADE_ID, AGGSUPPLIERPRODUCTSIZE_ID, REQUESTEDDELIVERYDATE, EXPECTEDDELIVERYDATE, SHIPTO, SHIPTOSTOCKROOM_ID, BILLTOCOMPANY, LEGALENTITY_ID, "
		+ "SUPPLIERORDERINGTERMS_ID, SUPPLIERPRICETERMS_ID, PURCHASEPRICE, CREATIONUSER_ID, CREATIONTIMESTAMP, RECALCNEEDED, CODEUNIQUELYBYSUPPLIER, PREWASHBYSUPPLIER, "
		+ "DELIVERYPOINT_ID, SUPPLIERDELIVERYDAYS, SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(37) + " )";
	}

	private static String getSQLUpdate() {
		// 36 assignments plus the ID in the WHERE clause, in the order createOrStore binds them
		// when createOperation is false.
		return " update PURCHASEREQUISITION  set  STOCKROOM_ID = ?, SUPPLIER_ID = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, "
		+ "REQUESTEDGRADE_ID = ?, MODIFICATION1_ID = ?, MODIFICATION2_ID = ?, MODIFICATION3_ID = ?, CODEUNIQUELY = ?, PREWASH = ?, PURCHASECATEGORY = ?, QTYREQUESTED = ?, QTYCALCULATED = ?, "
		+ "QTYTOORDER = ?, STOCKRESERVATIONPERGRADE_ID = ?, AGGSUPPLIERPRODUCTSIZE_ID = ?, REQUESTEDDELIVERYDATE = ?, EXPECTEDDELIVERYDATE = ?, SHIPTO = ?, SHIPTOSTOCKROOM_ID = ?, BILLTOCOMPANY = ?, "
		+ "LEGALENTITY_ID = ?, SUPPLIERORDERINGTERMS_ID = ?, SUPPLIERPRICETERMS_ID = ?, PURCHASEPRICE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RECALCNEEDED = ?, CODEUNIQUELYBYSUPPLIER = ?, "
		+ "PREWASHBYSUPPLIER = ?, DELIVERYPOINT_ID = ?, SUPPLIERDELIVERYDAYS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where PURCHASEREQUISITION_ID = ? ";
	}

	private static String getSQLDelete() {
		// Deletes one row by its ID; the only placeholder is that ID.
		return " delete from PURCHASEREQUISITION where PURCHASEREQUISITION_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks one row and returns its last-change user and timestamp: Oracle uses FOR UPDATE,
		// other servers the holdlock and rowlock table hints. The choice is made once, when the
		// constructor builds the statement.
		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUISITION where PURCHASEREQUISITION_ID = ? for update ";
		}
		return " select SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUISITION with (holdlock,rowlock) where PURCHASEREQUISITION_ID = ? ";
	}

	/*********************************************************************************
	 *** Specific Methods => ***
	 **********************************************************************************/

	@Override
	public ArrayList<PurchaseRequisition> buildWOLPurchaseRequisitions(Transaction trans, long legalEntityStockRoomID, SelectionCriteria sc) throws ServerArchipelException {

		// Builds new, unsaved requisitions from open work order line back orders of one processing
		// stock room; the criteria must hold a stockRoom condition with a Long value. The list
		// starts empty, so a query with no qualifying group gives an empty list, not null.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseRequisition> listPReq = new ArrayList<PurchaseRequisition>();

		// The query groups back-order execution rows (BOEWOL) that no BACKORDERREQUISITIONWOL and
		// no BACKORDERPURCHASEORDERWOL row references yet, one group per product, size, grade,
		// code-uniquely flag, prewash, supplier, execution type, ship-to data, bill-to, delivery
		// point, three modifications, purchase category and customer ownership. Per group it sums
		// QUANTITYORDERED and takes the highest supplier product size and stock reservation IDs,
		// the earliest needed date and a comma-separated LISTAGG of execution IDs. Modifications
		// come from outer joins on sequence numbers 1 to 3, so a line with fewer modifications
		// still appears.
		try {
			// prepare the query
			String sqlStatement = "SELECT SUM(BOEWOL.QUANTITYORDERED),\n" + "WOL.PRODUCT_LINK_ID,\n" + "WOL.SIZEDEFINITION_LINK_ID,\n" + "WOL.REQUESTEDGRADE_ID,\n"
			+ "WOL.CODEUNIQUELY,\n" + "WOL.PREWASH,\n" + "BOEWOL.SUPPLIER_ID,\n" + "BOEWOL.EXECUTIONTYPE,\n" + "BOEWOL.SHIPTO,\n" + "BOEWOL.SHIPTOSTOCKROOM_ID,\n"
			+ "BOEWOL.BILLTOCOMPANY,\n"
			+ "(SELECT SR.LEGALENTITY_ID FROM STOCKROOM SR WHERE SR.STOCKROOM_ID = BOEWOL.SHIPTOSTOCKROOM_ID),\n"
			+ "MAX(BOEWOL.AGGSUPPLIERPRODUCTSIZE_ID),\n"
			+ "BOEWOL.DELIVERYPOINT_ID,\n"
			+ "OP.PURCHASECATEGORY,\n" + "WOLM1.MODIFICATION_ID,\n" + "WOLM2.MODIFICATION_ID,\n" + "WOLM3.MODIFICATION_ID,\n" + "MAX(BWOL.STOCKRESERVATIONPERGRADE_ID),\n" + "SDI.CUSTOMER_ID,\n"
			+ "SDI.CUSTOMEROWNED,\n" + "MIN(WO.NEEDEDDATE),\n" + "LISTAGG(BOEWOL.BACKORDEREXECUTIONWOL_ID, ',') WITHIN GROUP(ORDER BY BOEWOL.BACKORDEREXECUTIONWOL_ID) \n" 
			+ "FROM WORKORDER WO, WORKORDERLINE WOL \n" + "LEFT OUTER JOIN WORKORDERLINEMODIFICATION WOLM1 \n" + "  ON (WOLM1.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND \n" 
			+ "     WOLM1.SEQUENCENUMBER = 1) \n" + "LEFT OUTER JOIN WORKORDERLINEMODIFICATION WOLM2 \n" + " ON (WOLM2.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND \n"
			+ "     WOLM2.SEQUENCENUMBER = 2) \n" + "LEFT OUTER JOIN WORKORDERLINEMODIFICATION WOLM3 \n" + "  ON (WOLM3.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND \n"
			+ "      WOLM3.SEQUENCENUMBER = 3),\n" + "BACKORDERWOL BWOL \n" + "LEFT JOIN STOCKRESERVATIONPERGRADE SRG\n" 
			+ "  ON SRG.STOCKRESERVATIONPERGRADE_ID = BWOL.STOCKRESERVATIONPERGRADE_ID\n" 
			+ "JOIN STOCKDEFINITIONPERITEM SDI\n" + "  ON SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID," 
			+ "BACKORDEREXECUTIONWOL BOEWOL, " + "REASONCODE RC \n" + " LEFT OUTER JOIN ORDERPRIORITY OP \n" + "   ON RC.PURCHASEORDERPRIORITY_ID = OP.ORDERPRIORITY_ID \n" 
			+ getSQLFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL) 
			+ " WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID \n" + "  AND WOL.WORKORDERLINE_ID = BWOL.WORKORDERLINE_ID \n"
			+ "  AND BOEWOL.BACKORDERWOL_ID = BWOL.BACKORDERWOL_ID \n" + "  AND WO.REASONCODE_ID = RC.REASONCODE_ID \n" + "  AND NOT EXISTS (SELECT 1 \n" + "        FROM BACKORDERREQUISITIONWOL BORWOL \n"
			+ "       WHERE BORWOL.BACKORDEREXECUTIONWOL_ID = \n" + "             BOEWOL.BACKORDEREXECUTIONWOL_ID) \n" + "  AND NOT EXISTS (SELECT 1 \n" + "        FROM BACKORDERPURCHASEORDERWOL BOPOWOL \n"
			+ "       WHERE BOPOWOL.BACKORDEREXECUTIONWOL_ID = \n" + "             BOEWOL.BACKORDEREXECUTIONWOL_ID) \n"
			+ getSQLWhereFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL) + "\n" + " GROUP BY WOL.PRODUCT_LINK_ID,\n" + "         WOL.SIZEDEFINITION_LINK_ID,\n"
			+ "         WOL.REQUESTEDGRADE_ID,\n" + "         WOL.CODEUNIQUELY,\n" + "         WOL.PREWASH,\n" + "         BOEWOL.SUPPLIER_ID,\n" + "         BOEWOL.EXECUTIONTYPE,\n" + "         BOEWOL.SHIPTO,\n"
			+ "         BOEWOL.SHIPTOSTOCKROOM_ID,\n" + "         BOEWOL.BILLTOCOMPANY,\n" + 
			"\t\t\t\t\tBOEWOL.DELIVERYPOINT_ID,\n" + 
			"         WOLM1.MODIFICATION_ID,\n"
			+ "         WOLM2.MODIFICATION_ID,\n" + "         WOLM3.MODIFICATION_ID,\n" + "         OP.PURCHASECATEGORY,\n"
			+ "         SDI.CUSTOMER_ID,\n" + "         SDI.CUSTOMEROWNED ";

			// The criteria tables and conditions sit in the text before the GROUP BY, so they
			// filter execution rows before they are summed.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			// A missing stockRoom condition leaves co null and the cast fails inside the try; its
			// value becomes the stock room of every built requisition.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("stockRoom");
			long stockRoomID = ((Long) co.value).longValue();

			// The fixed query text has no placeholders, so criteria values start at position 1.
			this.setParametersFromSelectionCriteria(stmt, idx, sc, PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL);

			rs = stmt.executeQuery();

			while (rs.next()) {

				// Columns are read in select-list order: quantity, product, size, grade,
				// code-uniquely, prewash, supplier, execution type, ship-to, ship-to stock room,
				// bill-to, legal entity, supplier product size, delivery point, purchase category,
				// three modifications, stock reservation, customer, customer-owned, needed date,
				// execution ID list.
				int index = 1;

				// Each group becomes a requisition without an ID; createOrStore assigns one when
				// it is created.
				PurchaseRequisition pReq = new PurchaseRequisition();
				// The stock room comes from the criteria value, since the query filters on it but
				// does not select it.
				pReq.setStockRoom(new StockRoom(stockRoomID));
				pReq.setQtyRequested(rs.getInt(index++));
				pReq.setProduct(new Product(rs.getLong(index++)));
				pReq.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				pReq.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				pReq.setCodeUniquely(("Y".equals(rs.getString(index++))));
				pReq.setPreWash(rs.getInt(index++));
				pReq.setSupplier(new Supplier(rs.getLong(index++)));
				// The group's EXECUTIONTYPE value is stored on the supplier as its supplier type.
				pReq.getSupplier().setSupplierType(rs.getInt(index++));
				pReq.setShipTo(rs.getInt(index++));

				long shipToStockRoomID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setShipToStockroom(new StockRoom(shipToStockRoomID));
				}

				pReq.setBillToCompany(rs.getInt(index++));

				// Fall back to the stock room's legal entity when the ship-to stock room has none
				long legalEntityID = rs.getLong(index++);
				if (rs.wasNull()) {
					legalEntityID = legalEntityStockRoomID;
				}
				pReq.setLegalEntity(new LegalEntity(legalEntityID));

				// MAX over the group, so when grouped executions name different supplier product
				// sizes only the highest ID is kept.
				long aggSuppProdSizeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setAggSupplierProductSize(new AggSupplierProductSize(aggSuppProdSizeID));
				}
				
				// The delivery point is part of the GROUP BY, so each group has at most one.
				long delPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setDeliveryPoint(new DeliveryPoint(delPointID));
				}
				
				// A NULL purchase category, when the reason code has no order priority through the
				// outer join, reads as 0.
				pReq.setPurchaseCategory(rs.getInt(index++));
				long modification1 = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setModification1(new Modification(modification1));
					
				}

				long modification2 = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setModification2(new Modification(modification2));

				}
				long modification3 = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setModification3(new Modification(modification3));

				}
				// The stock reservation is the highest ID in the group; its stock definition per
				// item is fetched with one extra query per row.
				long stockReservationPerGradeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
					pReq.getStockReservationPerGrade().setStockDefinitionPerItem(this.pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, stockReservationPerGradeID));

				}
				
				long customerID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setCustomer(new Customer(customerID));
				}

				// A NULL customer-owned value leaves the requisition's default untouched.
				String customerOwned = rs.getString(index++);
				if (!rs.wasNull()) {
					pReq.setCustomerOwned(("Y".equals(customerOwned)));
				}

				// The earliest needed date of the grouped work orders becomes the requested
				// delivery date and is copied to the expected one as its starting value.
				pReq.setRequestedDeliveryDate(rs.getDate(index++));

				pReq.setExpectedDeliveryDate(pReq.getRequestedDeliveryDate());

				// The comma-separated execution IDs, e.g. '101,104,109', tie the new requisition
				// to the back-order executions it sums; this method only sets them on the object
				// and writes no link rows.
				pReq.setLinkedWOLIDs(rs.getString(index++));
				
				// Calculated and to-order quantities start equal to the requested sum.
				pReq.setQtyCalculated(pReq.getQtyRequested());
				pReq.setQtyToOrder(pReq.getQtyRequested());
				
				// Groups whose sum is 0 or less, including a NULL sum that getInt reads as 0, are
				// left out; e.g. sums 5, 0 and -2 keep only the first.
				if (pReq.getQtyRequested() > 0) {
					listPReq.add(pReq);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return listPReq;
	}

	/**
	 * Returns the extra FROM entries the chosen criteria need, each starting with a comma because
	 * it follows the fixed FROM list; an empty string means no extra tables. The tables added here
	 * must line up with the aliases that getSQLWhereFromSelectionCriteria joins on for the same
	 * usedFor.
	 */
	private String getSQLFromSelectionCriteria(SelectionCriteria sc, int usedFor) {
		StringBuffer sqlFrom = new StringBuffer("");
		// A supplier model condition needs the supplier product size and supplier product tables
		// to reach SUPPLIERMODEL_ID.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("suppliermodel");
		if (co != null) {
			sqlFrom.append(", AGGSUPPLIERPRODUCTSIZE AGGSPS, AGGSUPPLIERPRODUCT AGGSP ");
		}
		boolean isSelectionOnProductGroup = false;
		boolean isSelectionOnTypeOfMerchandise = false;
		boolean isSelectionOnProductRanking = false;
		boolean isSelectionOnMRP = false;
		boolean isSelectionOnPurchaseCategory = false;
		// Product-based conditions are ignored for the emblem build, where product and size come
		// from the emblem line or its template instead of the work order line.
		if (usedFor != PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM) {
			co = sc.getConditionForField("productGroups");
			if (co != null) {
				isSelectionOnProductGroup = true;
			}

			co = sc.getConditionForField("typeOfMerchandise");
			if (co != null) {
				isSelectionOnTypeOfMerchandise = true;
			}

			co = sc.getConditionForField("product_ranking");
			if (co != null) {
				isSelectionOnProductRanking = true;
			}

			co = sc.getConditionForField("product_mrp_code");
			if (co != null) {
				isSelectionOnMRP = true;
			}

		}
		// The build queries already join ORDERPRIORITY OP through the reason code, so OP is added
		// only for the existing-requisition queries, whose fixed FROM list has no OP.
		if ((usedFor != PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL && usedFor != PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM)) {
			co = sc.getConditionForField("purchaseCategory");
			if (co != null) {
				isSelectionOnPurchaseCategory = true;
			}
		}

		// PRODUCT is added once for any of the four product conditions; ranking and MRP also need
		// their own tables.
		if ((isSelectionOnProductGroup || isSelectionOnTypeOfMerchandise || isSelectionOnProductRanking || isSelectionOnMRP)) {
			sqlFrom.append(", PRODUCT PROD ");
		}
		if (isSelectionOnProductRanking) {
			sqlFrom.append(", PRODUCTRANKING PRANK ");
		}
		if (isSelectionOnMRP) {
			sqlFrom.append(", MRPCODE MRP ");
		}
		if (isSelectionOnPurchaseCategory) {
			sqlFrom.append(", ORDERPRIORITY OP ");
		}

		// Customer ranking also for PURCHASEREQUISITION
		co = sc.getConditionForField("customer_ranking");
		// The customer ranking condition needs the customer and its ranking table.
		if (co != null) {
			sqlFrom.append(", CUSTOMER CUST, CUSTOMERRANKING CRANK ");
		}
		return sqlFrom.toString();
	}

	/**
	 * Returns the condition text appended after a query's fixed WHERE part; every piece starts
	 * with AND, and the placeholders appear in exactly the order
	 * setParametersFromSelectionCriteria binds them: stock room, purchase category, supplier,
	 * supplier model, product groups, merchandise type, product, product ranking, MRP code, work
	 * order origin, customer, customer ranking, work order number, work order reference.
	 */
	private String getSQLWhereFromSelectionCriteria(SelectionCriteria sc, int usedFor) {
		StringBuffer sqlWhere = new StringBuffer("");

		// Build queries filter on the work order's processing stock room, the existing-requisition
		// queries on the requisition's own stock room.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("stockRoom");
		if (co != null) {
			sqlWhere.append(" AND ");
			String conditionAppend = "";
			switch (usedFor) {
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL:
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM:
				conditionAppend = " WO.PROCESSINGSTOCKROOM_ID = ? ";
				break;
			default:
				conditionAppend = " PR.STOCKROOM_ID = ? ";
				break;
			}
			sqlWhere.append(conditionAppend);
		}

		// Purchase category always targets OP.PURCHASECATEGORY; OP is either joined in the build
		// query or added by getSQLFromSelectionCriteria.
		co = sc.getConditionForField("purchaseCategory");
		if (co != null) {
			sqlWhere.append(" AND OP.PURCHASECATEGORY = ? ");
		}
		co = sc.getConditionForField("supplier");
		if (co != null) {
			switch (usedFor) {
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL:
				sqlWhere.append(" AND BOEWOL.SUPPLIER_ID = ? ");
				break;
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM:
				sqlWhere.append(" AND BOEWOLE.SUPPLIER_ID = ? ");
				break;
			default:
				sqlWhere.append(" AND PR.SUPPLIER_ID = ? ");
				break;
			}
		}
		// Joins from the query's back-order or requisition alias to the supplier product size,
		// then to its supplier product, and filters on the supplier model; AGGSPS and AGGSP come
		// from getSQLFromSelectionCriteria.
		co = sc.getConditionForField("suppliermodel");
		if (co != null) {
			String tableFrom = "";
			switch (usedFor) {
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL:
				tableFrom = "BOEWOL";
				break;
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM:
				tableFrom = "BOEWOLE";
				break;
			default:
				tableFrom = "PR";
				break;
			}
			sqlWhere.append(" AND ");
			sqlWhere.append(tableFrom);
			sqlWhere.append(".AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID AND AGGSPS.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID\n"
			+ " AND AGGSP.SUPPLIERMODEL_ID = ? ");
		}

		boolean isSelectionOnProductGroup = false;
		boolean isSelectionOnProductRanking = false;
		boolean isSelectionOnMRP = false;
		boolean isSelectionOnTOM = false;
		
		if (usedFor != PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM) {
			co = sc.getConditionForField("productGroups");
			if (co != null) {		
				// One placeholder per ID in the comma-separated value, e.g. '3,5,7' gives 'IN (?,
				// ?, ?)'; bindIDList later binds the same parsed IDs in the same order.
				sqlWhere.append(" AND PROD.PRODUCTGROUP_ID IN (" + getInPlaceholders((String) co.value) + ") ");
				isSelectionOnProductGroup = true;
			}
			
			co = sc.getConditionForField("typeOfMerchandise");
			if (co != null) {
				sqlWhere.append(" AND PROD.TYPEOFMERCHANDISE = ? ");
				isSelectionOnTOM = true;
			}
			
			co = sc.getConditionForField("product");
			if (co != null) {
				sqlWhere.append(" AND ");
				String conditionAppend = "";
				switch (usedFor) {
				case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL:
					conditionAppend = "WOL.PRODUCT_LINK_ID = ? ";
					break;
				default:
					conditionAppend = "PR.PRODUCT_ID = ?";
					break;
				}
				sqlWhere.append(conditionAppend);
			}
	
			// Ranking and MRP conditions both join through PROD and bind a single ID each.
			co = sc.getConditionForField("product_ranking");
			if (co != null) {
				isSelectionOnProductRanking = true;
				sqlWhere.append(" AND PROD.PRODUCTRANKING_ID = PRANK.PRODUCTRANKING_ID AND PRANK.PRODUCTRANKING_ID = ? ");
			}
			co = sc.getConditionForField("product_mrp_code");
			if (co != null) {
				isSelectionOnMRP = true;
				sqlWhere.append(" AND PROD.MRPCODE_ID = MRP.MRPCODE_ID AND MRP.MRPCODE_ID = ? ");
			}
	
		}
		
		// When any product table condition is active, PROD is tied to the query's product column:
		// the work order line's product for the line build, the requisition's product for the
		// existing-requisition queries.
		if (isSelectionOnProductGroup || isSelectionOnProductRanking || isSelectionOnMRP || isSelectionOnTOM) {
			if (usedFor != PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOL && usedFor != PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM) {
			sqlWhere.append(" AND WOL.PRODUCT_LINK_ID = PROD.PRODUCT_ID\n");
			}

			sqlWhere.append(" AND ");
			String conditionAppend = "";
			switch (usedFor) {
			case PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOL:
				conditionAppend = "WOL.PRODUCT_LINK_ID = PROD.PRODUCT_ID ";
				break;
			default:
				conditionAppend = "PR.PRODUCT_ID = PROD.PRODUCT_ID ";
				break;
			}
			sqlWhere.append(conditionAppend);
		}
		// Work order conditions apply only to the two build queries, which join WORKORDER WO; the
		// existing-requisition queries skip them and bind nothing for them.
		if ((usedFor != PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOL && usedFor != PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM)) {
			// Customer related pool versus general pool
			co = sc.getConditionForField("customerNotNull");
			boolean isCustomerRelatedPool = false;
			if (co != null) {
				isCustomerRelatedPool = true;
			}
			SelectionCriteria.ConditionObject coWAEWMNull = sc.getConditionForField("wearerEmplAndCustomerNull");
			boolean isGeneralPool = false;
			if (coWAEWMNull != null) {
				isGeneralPool = true;
			}
			// The pool filter is added only when exactly one of customerNotNull and
			// wearerEmplAndCustomerNull is present: the first keeps work orders with a customer
			// and no wearer employment, the second those with neither. Both or neither adds no
			// filter, and no values are bound for it.
			if (isCustomerRelatedPool != isGeneralPool) {
				if (isCustomerRelatedPool) {
					sqlWhere.append(" AND WO.WEAREREMPLOYMENT_LINK_ID IS NULL AND WO.CUSTOMER_LINK_ID IS NOT NULL ");
				} else {
					sqlWhere.append(" AND WO.WEAREREMPLOYMENT_LINK_ID IS NULL AND WO.CUSTOMER_LINK_ID IS NULL ");
				}
			}

			co = sc.getConditionForField("workOrderOrigin");
			if (co != null) {
				// Origins are comma-separated IDs expanded into one placeholder each, like product
				// groups.
				sqlWhere.append(" AND WO.ORIGIN in (" + getInPlaceholders((String) co.value) + ") ");
			}

			// Customer
			co = sc.getConditionForField("customer");
			if (co != null) {
				sqlWhere.append("AND WO.CUSTOMER_LINK_ID = ? ");
			}

			// Customer ranking
			co = sc.getConditionForField("customer_ranking");
			if (co != null) {
				sqlWhere.append("AND WO.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID AND CUST.CUSTOMERRANKING_ID = CRANK.CUSTOMERRANKING_ID AND CRANK.CUSTOMERRANKING_ID = ? ");
			}

			// Work Order number
			co = sc.getConditionForField("workOrderNumber");
			if (co != null) {
				sqlWhere.append("AND WO.WORKORDERNUMBER = ? ");
			}

			// Work Order Reference number
			co = sc.getConditionForField("workOrderReference");
			if (co != null) {
				sqlWhere.append("AND WO.REFERENCENUMBER = ? ");
			}

		}

		return sqlWhere.toString();
	}

	/**
	 * Splits a comma-separated ID list, trims each token and skips empty ones; e.g. ' 3, 5,,7 '
	 * gives [3, 5, 7]. A token that is not a number throws NumberFormatException.
	 */
	private static List<Long> parseIDList(String values) {
		List<Long> ids = new ArrayList<Long>();
		for (String token : values.split(",")) {
			String trimmed = token.trim();
			if (trimmed.length() > 0) {
				ids.add(Long.valueOf(trimmed));
			}
		}
		return ids;
	}

	/**
	 * The placeholder text for an IN list, sized by the same parsing bindIDList uses, so the
	 * number of '?' equals the number of values bound.
	 */
	private static String getInPlaceholders(String values) {
		StringBuilder placeholders = new StringBuilder();
		int count = parseIDList(values).size();
		for (int i = 0; i < count; i++) {
			placeholders.append(i == 0 ? "?" : ", ?");
		}
		return placeholders.toString();
	}

	/**
	 * Binds the parsed IDs from the given position and returns the next free position; e.g. index
	 * 4 and '3,5' bind positions 4 and 5 and return 6.
	 */
	private static int bindIDList(PreparedStatement stmt, int index, String values) throws SQLException {
		for (Long id : parseIDList(values)) {
			stmt.setLong(index++, id.longValue());
		}
		return index;
	}

	/**
	 * Binds criteria values in the placeholder order of getSQLWhereFromSelectionCriteria, starting
	 * at index; any change to the condition order there needs the same change here, or values land
	 * in the wrong placeholders. Condition groups skipped there for a usedFor value are skipped
	 * here too.
	 */
	private void setParametersFromSelectionCriteria(PreparedStatement stmt, int index, SelectionCriteria sc, int usedFor) throws SQLException {
		SelectionCriteria.ConditionObject co = sc.getConditionForField("stockRoom");
		if (co != null) {
			// Stock room, supplier, supplier model, product, ranking, MRP, customer, customer
			// ranking and work order number values are cast to Long, purchase category and
			// merchandise type to Integer, and lists and the reference to String; a value of
			// another type fails on the cast.
			stmt.setLong(index++, ((Long) co.value).longValue());
		}
		co = sc.getConditionForField("purchaseCategory");
		if (co != null) {
			// The Integer purchase category is bound with setLong.
			stmt.setLong(index++, ((Integer) co.value).intValue());
		}
		co = sc.getConditionForField("supplier");
		if (co != null) {
			stmt.setLong(index++, ((Long) co.value).longValue());
		}
		co = sc.getConditionForField("suppliermodel");
		if (co != null) {
			stmt.setLong(index++, ((Long) co.value).longValue());
		}
		
		// Product selection (not for the emblem build)
		if (usedFor != PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM) {
			co = sc.getConditionForField("productGroups");
			if (co != null) {
				// index is replaced by the next free position after the whole list.
				index = bindIDList(stmt, index, (String) co.value);
			}
			co = sc.getConditionForField("typeOfMerchandise");
			if (co != null) {
				stmt.setInt(index++, ((Integer) co.value).intValue());
			}
			co = sc.getConditionForField("product");
			if (co != null) {
				stmt.setLong(index++, ((Long) co.value).longValue());
			}
			co = sc.getConditionForField("product_ranking");
			if (co != null) {
				stmt.setLong(index++, ((Long) co.value).longValue());
			}
			co = sc.getConditionForField("product_mrp_code");
			if (co != null) {
				stmt.setLong(index++, ((Long) co.value).longValue());
			}

		}

		// Work Order Selection for Build Purchase Requisition only
		if (usedFor != PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOL && usedFor != PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM) {
			// Work Order Origin
			co = sc.getConditionForField("workOrderOrigin");
			if (co != null) {
				index = bindIDList(stmt, index, (String) co.value);
			}

			// Customer
			co = sc.getConditionForField("customer");
			if (co != null) {
				stmt.setLong(index++, ((Long) co.value).longValue());
			}

			// Customer ranking
			co = sc.getConditionForField("customer_ranking");
			if (co != null) {
				stmt.setLong(index++, ((Long) co.value).longValue());
			}

			// Work Order Number
			co = sc.getConditionForField("workOrderNumber");
			if (co != null) {
				stmt.setLong(index++, ((Long) co.value).longValue());
			}

			// Work Order Reference
			co = sc.getConditionForField("workOrderReference");
			if (co != null) {
				// The work order reference is the only criteria value bound as text.
				stmt.setString(index++, (String) co.value);
			}
		}
	}

	/**
	 * Builds new requisitions from open emblem back orders the way the line build does, but
	 * product and size come from the emblem line or its template line and the grade is one fixed
	 * grade for all rows. Like the line build it needs a stockRoom condition with a Long value and
	 * returns an empty list when nothing qualifies.
	 */
	@Override
	public ArrayList<PurchaseRequisition> buildWOLEmblemPurchaseRequisitions(Transaction trans, long legalEntityStockRoomID, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseRequisition> listPReq = new ArrayList<PurchaseRequisition>();
		// -1 means no product filter; any value above 0 turns the product condition on.
		long selectedProduct = -1;

		// The inner query picks, per emblem back-order execution, the product and size: the work
		// order line emblem's own value when above 0, else the emblem template line's, else NULL.
		// Executions already referenced by BACKORDERREQUISITIONWOLE or BACKORDERPURCHASEORDERWOLE
		// are excluded. The outer query keeps rows with both a product and a size and groups them,
		// summing quantities and taking the highest supplier product size and stock reservation
		// IDs, the earliest needed date and the execution IDs as a LISTAGG list.
		try {
			// The product condition is handled here rather than by the selection helpers, which
			// skip product conditions for the emblem build, because it must compare against the
			// chosen emblem product.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("product");
			if (co != null) {
				selectedProduct = ((Long) co.value).longValue();
			}

			// prepare the query
			String sqlStatement = "SELECT SUM(TEMPBOLE.QUANTITYORDERED),\n" + "TEMPBOLE.PRODUCTID,\n" + "TEMPBOLE.SIZEID,\n"
			+ "TEMPBOLE.SUPPLIER_ID,\n" + "TEMPBOLE.EXECUTIONTYPE,\n" + "TEMPBOLE.SHIPTO,\n" + "TEMPBOLE.SHIPTOSTOCKROOM_ID,\n"
			+ "TEMPBOLE.BILLTOCOMPANY,\n"
			+ "TEMPBOLE.LEGALENTITY_ID,\n"
			+ "MAX(TEMPBOLE.AGGSUPPLIERPRODUCTSIZE_ID),\n"
			+ "TEMPBOLE.PURCHASECATEGORY,\n"
			+ "MAX(TEMPBOLE.STOCKRESERVATIONPERGRADE_ID),\n"
			+ "TEMPBOLE.CUSTOMER_ID,\n"
			+ "TEMPBOLE.CUSTOMEROWNED,\n"
			+ "MIN(TEMPBOLE.NEEDEDDATE),\n"
			+ "TEMPBOLE.DELIVERYPOINT_ID,\n"
			+ "LISTAGG(TEMPBOLE.BACKORDEREXECUTIONWOLE_ID, ',') WITHIN GROUP(ORDER BY TEMPBOLE.BACKORDEREXECUTIONWOLE_ID) \n"
			+ "FROM (SELECT BOEWOLE.QUANTITYORDERED,\n" + "     (CASE \n" + "         \tWHEN NVL(WOLE.PRODUCT_ID, 0) > 0 THEN WOLE.PRODUCT_ID \n"
			+ "        \tWHEN NVL(EMB.PRODUCT_ID, 0) > 0 THEN EMB.PRODUCT_ID \n" + "       \t\tELSE NULL \n" + "    \tEND) AS PRODUCTID,\n"
			+ "   \t\t(CASE \n" + "   \t \t\t\tWHEN NVL(WOLE.SIZEDEFINITION_ID, 0) > 0 THEN WOLE.SIZEDEFINITION_ID \n"
			+ "   \t\t\t\tWHEN NVL(EMB.SIZEDEFINITION_ID, 0) > 0 THEN EMB.SIZEDEFINITION_ID \n" + "  \t\t\t\tELSE NULL \n"
			+ "    \tEND) AS SIZEID,\n" + "    \tBOEWOLE.SUPPLIER_ID,\n" + "    \tBOEWOLE.EXECUTIONTYPE,\n" + "    \tBOEWOLE.SHIPTO,\n" + "    \tBOEWOLE.SHIPTOSTOCKROOM_ID,\n"
			+ "    \tBOEWOLE.BILLTOCOMPANY,\n" + "    \t(SELECT SR.LEGALENTITY_ID \n" + "      \tFROM STOCKROOM SR \n" + "  \t\t\tWHERE SR.STOCKROOM_ID = BOEWOLE.SHIPTOSTOCKROOM_ID) AS LEGALENTITY_ID,\n"
			+ "    \tBOEWOLE.AGGSUPPLIERPRODUCTSIZE_ID,\n" + "\t\t\tBOEWOLE.DELIVERYPOINT_ID,\n" 
			+ "    \tOP.PURCHASECATEGORY,\n" + "    \tBWOLE.STOCKRESERVATIONPERGRADE_ID,\n" + "      SDI.CUSTOMER_ID,\n" + "      SDI.CUSTOMEROWNED,\n" + "      BOEWOLE.BACKORDEREXECUTIONWOLE_ID,\n"
			+ " \t\t\tWO.NEEDEDDATE \n" + "    FROM WORKORDER WO, WORKORDERLINE WOL,\n" + "     \tWORKORDERLINEEMBLEM WOLE LEFT OUTER JOIN EMBLEMTEMPLATELINE EMB ON WOLE.EMBLEMTEMPLATELINE_ID = EMB.EMBLEMTEMPLATELINE_ID,\n"
			+ "\t\t\tBACKORDERWOLE BWOLE \n" 
			+ "      LEFT JOIN STOCKRESERVATIONPERGRADE SRG\n"
			+ "             ON SRG.STOCKRESERVATIONPERGRADE_ID = BWOLE.STOCKRESERVATIONPERGRADE_ID\n" 
			+ "           JOIN STOCKDEFINITIONPERITEM SDI\n"
			+ "             ON SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID," 
			+ "      BACKORDEREXECUTIONWOLE BOEWOLE,\n"
			+ "   \t\tREASONCODE RC LEFT OUTER JOIN ORDERPRIORITY OP ON RC.PURCHASEORDERPRIORITY_ID = OP.ORDERPRIORITY_ID \n"
			+ getSQLFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM) + "   \tWHERE WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
			+ "     \tAND WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID \n" + "     \tAND BWOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID \n"
			+ "    \tAND BOEWOLE.BACKORDERWOLE_ID = BWOLE.BACKORDERWOLE_ID \n" + "    \tAND WO.REASONCODE_ID = RC.REASONCODE_ID \n" + "    \tAND NOT EXISTS (SELECT 1 \n"
			+ "           FROM BACKORDERREQUISITIONWOLE BORWOLE \n" + "          WHERE BORWOLE.BACKORDEREXECUTIONWOLE_ID = BOEWOLE.BACKORDEREXECUTIONWOLE_ID) \n"
			+ "    \tAND NOT EXISTS (SELECT 1 \n" + "           FROM BACKORDERPURCHASEORDERWOLE BOPOWOLE \n"
			+ "          WHERE BOPOWOLE.BACKORDEREXECUTIONWOLE_ID = BOEWOLE.BACKORDEREXECUTIONWOLE_ID) \n";

			// The same CASE as in the select list, so the filter matches the product the row will
			// be grouped under.
			if (selectedProduct > 0) {
				sqlStatement = sqlStatement + " AND (CASE \n" + "         WHEN NVL(WOLE.PRODUCT_ID, 0) > 0 THEN WOLE.PRODUCT_ID \n"
				+ "         WHEN NVL(EMB.PRODUCT_ID, 0) > 0 THEN EMB.PRODUCT_ID \n" + "         ELSE NULL \n"
				+ "      END) = ? \n ";
			}

			// The criteria conditions go inside the subquery, before the grouping, followed by the
			// outer filter that drops rows lacking a product or size.
			sqlStatement = sqlStatement + getSQLWhereFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM)

			+ "    \t) TEMPBOLE \n" + " WHERE NVL(TEMPBOLE.PRODUCTID, 0) > 0 \n" + "  AND NVL(TEMPBOLE.SIZEID, 0) > 0 \n" + " GROUP BY TEMPBOLE.PRODUCTID,\n" + "         \tTEMPBOLE.SIZEID,\n"
			+ "        \tTEMPBOLE.SUPPLIER_ID,\n" + "          TEMPBOLE.EXECUTIONTYPE,\n" + "       \t\tTEMPBOLE.SHIPTO,\n" + "      \t\tTEMPBOLE.SHIPTOSTOCKROOM_ID,\n"
			+ "     \t\t\tTEMPBOLE.BILLTOCOMPANY,\n" + "\t\t\t\t\tTEMPBOLE.LEGALENTITY_ID,\n " + "   \t\t\t\tTEMPBOLE.PURCHASECATEGORY,\n"
			+ "\t\t\t\t\tTEMPBOLE.CUSTOMER_ID,\n" + "\t\t\t\t\tTEMPBOLE.CUSTOMEROWNED,\n" + "\t\t\t\t\tTEMPBOLE.DELIVERYPOINT_ID";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The product placeholder comes before every criteria placeholder in the text, so it
			// takes position 1 and the criteria start at 2; without a product filter they start at
			// 1.
			if (selectedProduct > 0) {
				stmt.setLong(idx++, selectedProduct);
			}

			// Same stockRoom requirement as the line build; its value becomes each requisition's
			// stock room.
			co = sc.getConditionForField("stockRoom");
			long stockRoomID = ((Long) co.value).longValue();

			this.setParametersFromSelectionCriteria(stmt, idx, sc, PDPurchaseRequisition.SELECTION_FOR_BUILD_PURCHASE_REQ_WOLEMBLEM);

			// One grade, fetched before the loop, becomes the requested grade of every emblem
			// requisition; all of them share the same object.
			QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
			rs = stmt.executeQuery();

			while (rs.next()) {

				int index = 1;

				PurchaseRequisition pReq = new PurchaseRequisition();
				pReq.setStockRoom(new StockRoom(stockRoomID));
				// Column order differs from the line build: quantity, product, size, supplier,
				// execution type, ship-to, ship-to stock room, bill-to, legal entity, supplier
				// product size, purchase category, stock reservation, customer, customer-owned,
				// needed date, delivery point, execution ID list; there are no grade, prewash or
				// modification columns.
				pReq.setQtyRequested(rs.getInt(index++));
				pReq.setProduct(new Product(rs.getLong(index++)));
				pReq.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				pReq.setRequestedGrade(grade);
				// Emblem requisitions are never coded uniquely; prewash and modifications keep the
				// object's defaults.
				pReq.setCodeUniquely(false);
				pReq.setSupplier(new Supplier(rs.getLong(index++)));
				pReq.getSupplier().setSupplierType(rs.getInt(index++));
				pReq.setShipTo(rs.getInt(index++));

				long shipToStockRoomID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setShipToStockroom(new StockRoom(shipToStockRoomID));
				}

				pReq.setBillToCompany(rs.getInt(index++));

				// Fall back to the stock room's legal entity when the ship-to stock room has none
				long legalEntityID = rs.getLong(index++);
				if (rs.wasNull()) {
					legalEntityID = legalEntityStockRoomID;
				}
				pReq.setLegalEntity(new LegalEntity(legalEntityID));

				long aggSuppProdSizeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setAggSupplierProductSize(new AggSupplierProductSize(aggSuppProdSizeID));

				}

				pReq.setPurchaseCategory(rs.getInt(index++));
				long stockReservationPerGradeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
					// One extra query per row that has a reservation, as in the line build.
					pReq.getStockReservationPerGrade().setStockDefinitionPerItem(this.pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, stockReservationPerGradeID));
				}

				long customerID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setCustomer(new Customer(customerID));
				}

				String customerOwned = rs.getString(index++);
				if (!rs.wasNull()) {
					pReq.setCustomerOwned(("Y".equals(customerOwned)));
				}

				pReq.setRequestedDeliveryDate(rs.getDate(index++));
				// The earliest needed date seeds both delivery dates.
				pReq.setExpectedDeliveryDate(pReq.getRequestedDeliveryDate());
				
				long delPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pReq.setDeliveryPoint(new DeliveryPoint(delPointID));
				}				

				// The execution IDs go to the emblem link list, not the line list the line build
				// fills.
				pReq.setLinkedWOLEIDs(rs.getString(index++));
				
				pReq.setQtyCalculated(pReq.getQtyRequested());
				pReq.setQtyToOrder(pReq.getQtyRequested());
				
				// As in the line build, groups summing to 0 or less are dropped.
				if (pReq.getQtyRequested() > 0) {
					listPReq.add(pReq);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return listPReq;
	}

	/**
	 * Translates a criteria property name into a PURCHASEREQUISITION column with the alias PR,
	 * fitting queries that use that alias; names are matched case-sensitively and any other name
	 * throws IllegalArgumentException that names it.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("creationtimestamp")) {
			return "PR.CREATIONUSER_ID";
		} else if (property.equals("systemuser")) {
			return "PR.SYSTEMUSER_ID";
		} else if (property.equals("stockRoom")) {
			return "PR.STOCKROOM_ID";
		} else if (property.equals("supplierOrderingTerms")) {
			return "PR.SUPPLIERORDERINGTERMS_ID";
		} else if (property.equals("recalcNeeded")) {
			return "PR.RECALCNEEDED";
		} else if (property.equals("creationUser")) {
			return "PR.CREATIONUSER_ID";
		} else if (property.equals("supplier")) {
			return "PR.SUPPLIER_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The purchase requisitions of the stock room (of the supplier, when given) summed per
	 * ordering terms of the level (1 supplier model, 2 supplier product, 3 supplier product
	 * size): one DTOSupplierOrderingTerm per terms with the supplier, model, product and size,
	 * delivery days, minimum order and package quantity, the (lowest) price terms and purchase
	 * price of the requisitions and their quantity to order in total; by supplier and code.
	 */
	@Override
	public ArrayList getAggregatedPurchaseRequisitions(Transaction trans, long stockRoomID, long supplierID, int level) throws ServerArchipelException {
		// The raw list holds DTOSupplierOrderingTerm objects, one per result row.
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only requisitions that carry ordering terms take part, through the inner join; the
			// supplier product is reached through the terms' own product or, when that is NULL,
			// through the product of the terms' size. A NULL prewash counts as 0, and the
			// code-uniquely aggregate is 1 when any grouped requisition has 'Y'. E.g. two
			// requisitions under one terms ID with 30 and 20 to order at prices 4.10 and 3.90 give
			// quantity 50 and price 3.90.
			String sql = "select OT.AGGSUPPLIERORDERINGTERMS_ID, OT.DELIVERYDAYS, OT.MINORDERQUANTITY, OT.PACKAGEQUANTITY, "
					+ "S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, S.DATEINACTIVE, "
					+ "SM.SUPPLIERMODEL_ID, SM.CODE, SM.DESCRIPTION, ASP.AGGSUPPLIERPRODUCT_ID, ASP.CODE, ASP.DESCRIPTION, "
					+ "ASPS.AGGSUPPLIERPRODUCTSIZE_ID, SD.CODE, "
					+ "min(PR.SUPPLIERPRICETERMS_ID), min(PR.PURCHASEPRICE), sum(PR.QTYTOORDER), max(nvl(PR.PREWASH, 0)), max(case when PR.CODEUNIQUELY = 'Y' then 1 else 0 end) "
					+ "from PURCHASEREQUISITION PR "
					+ "join AGGSUPPLIERORDERINGTERMS OT on OT.AGGSUPPLIERORDERINGTERMS_ID = PR.SUPPLIERORDERINGTERMS_ID "
					+ "join SUPPLIER S on S.SUPPLIER_ID = PR.SUPPLIER_ID "
					+ "left outer join SUPPLIERMODEL SM on SM.SUPPLIERMODEL_ID = OT.SUPPLIERMODEL_ID "
					+ "left outer join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = OT.AGGSUPPLIERPRODUCTSIZE_ID "
					+ "left outer join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = nvl(OT.AGGSUPPLIERPRODUCT_ID, ASPS.AGGSUPPLIERPRODUCT_ID) "
					+ "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = ASPS.SIZEDEFINITION_ID "
					+ "where PR.STOCKROOM_ID = ? and OT.ORDERTERMSLEVEL = ? " + (supplierID > 0 ? "and PR.SUPPLIER_ID = ? " : "")
					+ "group by OT.AGGSUPPLIERORDERINGTERMS_ID, OT.DELIVERYDAYS, OT.MINORDERQUANTITY, OT.PACKAGEQUANTITY, "
					+ "S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, S.DATEINACTIVE, SM.SUPPLIERMODEL_ID, SM.CODE, SM.DESCRIPTION, "
					+ "ASP.AGGSUPPLIERPRODUCT_ID, ASP.CODE, ASP.DESCRIPTION, ASPS.AGGSUPPLIERPRODUCTSIZE_ID, SD.CODE "
					+ "order by S.SUPPLIERNUMBER, SM.CODE, ASP.CODE, SD.CODE";
			stmt = trans.getConnection().prepareStatement(sql);
			// The supplier placeholder exists only when supplierID is above 0, so it is bound only
			// then; 0 or a negative ID means every supplier of the stock room.
			int col = 1;
			stmt.setLong(col++, stockRoomID);
			stmt.setInt(col++, level);
			if (supplierID > 0) {
				stmt.setLong(col++, supplierID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				obvatia.bl.product.DTOSupplierOrderingTerm dto = new obvatia.bl.product.DTOSupplierOrderingTerm();
				dto.setAggSupplierOrderingTermsID(rs.getLong(i++));
				// The DTO's ID is set to the ordering terms ID.
				dto.setID(dto.getAggSupplierOrderingTermsID());
				dto.setDeliveryDays(rs.getInt(i++));
				int minOrder = rs.getInt(i++);
				// A NULL minimum order stays null, while the other numbers read NULL as 0.
				dto.setMinOrderQuantity(rs.wasNull() ? null : Integer.valueOf(minOrder));
				dto.setPackageQuantity(rs.getInt(i++));
				dto.setSupplierID(rs.getLong(i++));
				dto.setSupplierNumber(rs.getInt(i++));
				dto.setSupplierName(rs.getString(i++));
				dto.setSupplierDateInactive(rs.getDate(i++));
				// Model, product and size columns come from outer joins; when missing, their IDs
				// read as 0 and their texts as null.
				dto.setSupplierModelID(rs.getLong(i++));
				dto.setSupplierModelCode(rs.getString(i++));
				dto.setSupplierModelDescription(rs.getString(i++));
				dto.setSupplierProductID(rs.getLong(i++));
				dto.setSupplierProductCode(rs.getString(i++));
				dto.setSupplierProductDescription(rs.getString(i++));
				dto.setSupplierProductSizeID(rs.getLong(i++));
				dto.setSupplierProductSizeCode(rs.getString(i++));
				dto.setAggSupplierPriceTermsID(rs.getLong(i++));
				dto.setPurchasePrice(rs.getDouble(i++));
				dto.setQtyOrdered(rs.getInt(i++));
				dto.setPreWash(rs.getLong(i++));
				dto.setCodeUniquely(rs.getLong(i++));
				// Level and stock room are copied from the arguments, not read from the row.
				dto.setOrderLevel(level);
				dto.setStockRoomID(stockRoomID);
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns detailed requisitions matching the criteria, each with stock room, supplier,
	 * customer, product, size, grade, modification, supplier product and legal entity details and
	 * the computed order amounts.
	 */
	@Override
	public ArrayList<PurchaseRequisition> getAllPurchaseRequisitions(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseRequisition> al = null;

		try {
			String sqlStatement = getSQLForPurchaseRequisitionDetails();
			String sqlWhere = getSQLWhere(sc);
			if ((sqlWhere != null)) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The seven language placeholders of the field list come first in the statement text
			// and all take the session language ID; index ends at 8, where the criteria values
			// start.
			for (int i = 1; i <= 7; i++) {
				stmt.setLong(i, getSession().getCurrentLanguage().getID());
				index++;
			}

			if ((sqlWhere != null)) {
				// This overload takes the starting index, since positions 1 to 7 are already used.
				this.doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<PurchaseRequisition>(rs.getFetchSize());
			// Mapped without the replenishment quantity column, which this query does not select.
			al = processDetailedResultset(trans, rs);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Field list, joins and a 'WHERE 0 = 0' tail, so any caller can append conditions with AND.
	 */
	private String getSQLForPurchaseRequisitionDetails() {
		return getSQLForPurchaseRequisitionDetailsFieldsPart() + getSQLForPurchaseRequisitionDetailsFromPart() + getSQLForPurchaseRequisitionDetailsWherePart();
	}

	/**
	 * The detail field list; its seven '?' are, in order, the product, size, quality grade, three
	 * modification and supplier product size descriptions, each filtered by language.
	 * processDetailedResultset reads these columns strictly in this order, and
	 * getAllPurchaseRequisitionsForLinkToReplenishmentPO appends one more column after TIMESTAMP.
	 */
	private String getSQLForPurchaseRequisitionDetailsFieldsPart() {
		return "SELECT PR.PURCHASEREQUISITION_ID,\n" + "       PR.STOCKROOM_ID,\n" 
		+ "\t\t\t\t(SELECT SR.CODE\n" + 
		"  \t\t\t\t FROM STOCKROOM SR\n" + 
		" \t\t\t\tWHERE SR.STOCKROOM_ID = PR.STOCKROOM_ID),\n" 
		+ "       (SELECT SR.NAME\n"
		+ "\t  \t\t   FROM STOCKROOM SR\n" + 
		"\t  \t\t  WHERE SR.STOCKROOM_ID = PR.STOCKROOM_ID),\n" 
		+ "       STOCKINFO.BUSINESSUNIT_ID,\n"+ 
		"       STOCKINFO.PLANT_ID,\n" 
		+ "       STOCKINFO.COUNTRY_ID,\n" 
		+ "       STOCKINFO.CURRENCY_ID,\n"
		+ "       STOCKINFO.CODE,\n" + 
		"       STOCKINFO.DECIMALS,\n"
		+ "\t\t\t\tSTOCKINFO.INVOICEAMOUNTDECIMALS,\n"
		+ "       STOCKINFO.EXCHANGERATE,\n" + 
		"       PR.SUPPLIER_ID,\n" 
		+ "       SUPPINFO.SUPPLIERNUMBER,\n" 
		+ "       SUPPINFO.NAME,\n" + 
		"       SUPPINFO.SUPPLIERTYPE,\n" 
		+ "       SUPPINFO.DATEACTIVE,\n"
		+ "       SUPPINFO.DATEINACTIVE,\n" + 
		"       SUPPINFO.CURRENCY_ID,\n" 
		+ "       SUPPINFO.DECIMALS,\n" 
		+ "       SUPPINFO.CODE,\n" + 
		"       SUPPINFO.EXCHANGERATE,\n"
		+ "       PR.CUSTOMER_ID,\n" + 
		"       CUSTOMERINFO.CUSTOMERNUMBER,\n"
		+ "       CUSTOMERINFO.NAME,\n" + 
		"       CUSTOMERINFO.CUSTOMERRANKING_ID,\n"
		+ "       (SELECT CR.RANKING\n" + 
		"          FROM CUSTOMERRANKING CR\n" 
		+ "         WHERE CR.CUSTOMERRANKING_ID = CUSTOMERINFO.CUSTOMERRANKING_ID),\n"
		+ "       PR.CUSTOMEROWNED,\n" + 
		"       PR.PRODUCT_ID,\n"
		+ "       PRDINF.PRODCODE,\n" + 
		"       PRDINF.TYPEOFMERCHANDISE,\n"
		+ "       (SELECT PDD.DESCRIPTION\n" + 
		"          FROM PRODUCT_DESC PDD\n" 
		+ "         WHERE PDD.PRODUCT_ID = PR.PRODUCT_ID\n"
		+ "           AND PDD.LANGUAGE_ID = ?) PRODDESC,\n" + 
		"       PRDINF.PRODUCTRANKING_ID,\n"
		+ "       PRDINF.RANKING,\n" + 
		"       PRDINF.MRPCODE_ID,\n"
		+ "       PRDINF.MRPDESC,\n" + 
		"       PR.SIZEDEFINITION_ID,\n"
		+ "       (SELECT SD.CODE\n" + 
		"          FROM SIZEDEFINITION SD\n"
		+ "         WHERE SD.SIZEDEFINITION_ID = PR.SIZEDEFINITION_ID),\n" 
		+ "       (SELECT SDD.DESCRIPTION\n"
		+ "          FROM SIZEDEFINITION_DESC SDD\n" + 
		"         WHERE SDD.SIZEDEFINITION_ID = PR.SIZEDEFINITION_ID\n" 
		+ "           AND SDD.LANGUAGE_ID = ?) SIZEDESC,\n"
		+ "       PR.REQUESTEDGRADE_ID,\n" + 
		"\t\t\t\tQGINFO.CODE,\n" 
		+ "       QGINFO.NEWGARMENT,\n" + 
		"       QGINFO.DEFECTITEM,\n"
		+ "       (SELECT QDD.DESCRIPTION\n" + 
		"          FROM QUALITYGRADE_DESC QDD\n" 
		+ "         WHERE QDD.QUALITYGRADE_ID = PR.REQUESTEDGRADE_ID\n"
		+ "           AND QDD.LANGUAGE_ID = ?) QUALITYGRADEDESC,\n" + 
		"       PR.MODIFICATION1_ID,\n" +
		"(SELECT MD.CODE FROM MODIFICATION MD \n" +
		"   WHERE MD.MODIFICATION_ID = PR.MODIFICATION1_ID) MOD1CODE, \n" +		
		"       (SELECT MD.DESCRIPTION\n" + 
		"          FROM MODIFICATION_DESC MD\n" 
		+ "         WHERE MD.MODIFICATION_ID = PR.MODIFICATION1_ID\n"
		+ "           AND MD.LANGUAGE_ID = ?) MOD1,\n" + 
		"       PR.MODIFICATION2_ID,\n"
		+ "(SELECT MD.CODE FROM MODIFICATION MD \n" +
		"   WHERE MD.MODIFICATION_ID = PR.MODIFICATION2_ID) MOD2CODE, \n" +		
		"       (SELECT MD.DESCRIPTION\n" + 
		"          FROM MODIFICATION_DESC MD\n" 
		+ "         WHERE MD.MODIFICATION_ID = PR.MODIFICATION2_ID\n"
		+ "           AND MD.LANGUAGE_ID = ?) MOD2,\n" + 
		"       PR.MODIFICATION3_ID,\n"
		+ "(SELECT MD.CODE FROM MODIFICATION MD \n" +
		"   WHERE MD.MODIFICATION_ID = PR.MODIFICATION3_ID) MOD3CODE, \n" +		
		"       (SELECT MD.DESCRIPTION\n" + 
		"          FROM MODIFICATION_DESC MD\n" 
		+ "         WHERE MD.MODIFICATION_ID = PR.MODIFICATION3_ID\n"
		+ "           AND MD.LANGUAGE_ID = ?) MOD3,\n" + 
		"       PR.CODEUNIQUELY,\n"
		+ "       PR.PREWASH,\n" + 
		"       PR.PURCHASECATEGORY,\n"
		+ "       PR.QTYREQUESTED,\n" + 
		"       PR.QTYCALCULATED,\n"
		+ "       PR.QTYTOORDER,\n" + 
		"       PR.STOCKRESERVATIONPERGRADE_ID,\n"
		+ "       PR.AGGSUPPLIERPRODUCTSIZE_ID,\n" + 
		"       AGGREGATESPS.AGGSUPPLIERPRODUCT_ID,\n"
		+ "       AGGREGATESPS.PRODUCTCODE,\n" + 
		"       AGGREGATESPS.PRODUCTDESC,\n"
		+ "       AGGREGATESPS.SIZEDEFINITION_ID,\n" + 
		"       AGGREGATESPS.SIZECODE,\n"
		+ "       (SELECT SDD.DESCRIPTION\n" + 
		"          FROM SIZEDEFINITION_DESC SDD\n"
		+ "         WHERE SDD.SIZEDEFINITION_ID = AGGREGATESPS.SIZEDEFINITION_ID\n"
		+ "           AND SDD.LANGUAGE_ID = ?) AGGSIZEDESC,\n" + 
		"       AGGREGATESPS.SUPPLIERMODEL_ID,\n"
		+ "       AGGREGATESPS.SMCODE,\n" + 
		"       AGGREGATESPS.SMDESC,\n"
		+ "\t\t\t\tAGGREGATESPS.SUPPPREWASH,\n"
		+ "\t\t\t\tAGGREGATESPS.SUPPCODEUNIQUE,\n"
		+ "       AGGREGATESPS.PRICETERMSLEVEL, \n" + 
		"       PR.REQUESTEDDELIVERYDATE,\n"
		+ "       PR.EXPECTEDDELIVERYDATE,\n" + 
		"       PR.SHIPTO,\n"
		+ "       PR.SHIPTOSTOCKROOM_ID,\n" + 
		"       SHIPTOSTOCK.CODE,\n"
		+ "       SHIPTOSTOCK.NAME,\n" + 
		"       PR.BILLTOCOMPANY,\n"
		+ "       PR.LEGALENTITY_ID,\n" + 
		"       LE.CODE,\n"
		+ "       LE.NAME,\n"
		+ "       PR.SUPPLIERORDERINGTERMS_ID,\n" + 
		"       PR.SUPPLIERPRICETERMS_ID,\n"
		+ "       PR.PURCHASEPRICE,\n" + 
		"       PR.CREATIONUSER_ID,\n"
		+ "       PR.CREATIONTIMESTAMP,\n" + 
		"       PR.RECALCNEEDED,\n"
		+ "       PR.CODEUNIQUELYBYSUPPLIER,\n" + 
		"       PR.PREWASHBYSUPPLIER,\n"
		+ "       PR.SUPPLIERDELIVERYDAYS,\n" + 
		"       PR.DELIVERYPOINT_ID,\n"
		+ "       PR.SYSTEMUSER_ID,\n" + 
		"       PR.TIMESTAMP\n";
	}

	/**
	 * Every join is a left join, so a requisition still appears when a related row is missing, and
	 * the missing data then reads as 0 or null. STOCKINFO follows stock room, managing business
	 * unit, plant, country and the country's default currency; SUPPINFO adds the supplier's
	 * currency; AGGREGATESPS inner-joins supplier product size, supplier product, supplier model
	 * and size definition, so it is NULL as a whole when any of them is missing.
	 */
	private String getSQLForPurchaseRequisitionDetailsFromPart() {
		return "  FROM PURCHASEREQUISITION PR \n" 
		+ "  LEFT JOIN (SELECT SR.STOCKROOM_ID, \n"
		+ "                    BU.BUSINESSUNIT_ID, \n" + 
		"                    P.PLANT_ID, \n"
		+ "                    CO.COUNTRY_ID, \n" + 
		"                    CU.CURRENCY_ID, \n"
		+ "                    CU.CODE, \n" + 
		"                    CU.DECIMALS, \n"
		+ "\t\t\t\t\t\t\t\t\t\t CU.INVOICEAMOUNTDECIMALS, \n" + 
		"                    CU.EXCHANGERATE \n"
		+ "               FROM STOCKROOM    SR, \n" + 
		"                    BUSINESSUNIT BU, \n"
		+ "                    PLANT        P, \n" + 
		"                    COUNTRY      CO, \n"
		+ "                    CURRENCY     CU \n" + 
		"              WHERE SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID \n"
		+ "                AND BU.PLANT_ID = P.PLANT_ID \n" + 
		"                AND P.COUNTRY_ID = CO.COUNTRY_ID \n"
		+ "                AND CO.DEFAULTCURRENCY_ID = CU.CURRENCY_ID) STOCKINFO \n" + 
		"    ON STOCKINFO.STOCKROOM_ID = PR.STOCKROOM_ID \n" 
		+ "  LEFT JOIN (SELECT S.SUPPLIER_ID, \n"
		+ "                    S.SUPPLIERNUMBER, \n" + 
		"                    S.NAME, \n"
		+ "                    S.SUPPLIERTYPE, \n" + 
		"                    S.DATEACTIVE, \n"
		+ "                    S.DATEINACTIVE, \n" + 
		"                    C.CURRENCY_ID, \n"
		+ "                    C.DECIMALS, \n" + 
		"                    C.CODE, \n"
		+ "                    C.EXCHANGERATE \n" + 
		"               FROM SUPPLIER S, CURRENCY C \n"
		+ "              WHERE S.CURRENCY_ID = C.CURRENCY_ID) SUPPINFO \n" + 
		"    ON (SUPPINFO.SUPPLIER_ID = PR.SUPPLIER_ID) \n" 
		+ "  LEFT JOIN (SELECT CUST.CUSTOMER_ID, \n"
		+ "                    CUST.CUSTOMERNUMBER, \n" + 
		"                    CUST.NAME, \n"
		+ "                    CUST.CUSTOMERRANKING_ID \n" + 
		"               FROM CUSTOMER CUST) CUSTOMERINFO \n"
		+ "    ON (CUSTOMERINFO.CUSTOMER_ID = PR.CUSTOMER_ID) \n" 
		+ "  LEFT JOIN (SELECT P.PRODUCT_ID, \n"
		+ "                    P.CODE                  PRODCODE, \n" + 
		"                    P.TYPEOFMERCHANDISE, \n"
		+ "                    PRANK.PRODUCTRANKING_ID, \n" + 
		"                    PRANK.RANKING, \n"
		+ "                    MRP.MRPCODE_ID, \n" + 
		"                    MRP.DESCRIPTION         MRPDESC \n"
		+ "               FROM PRODUCT P \n" + 
		"               LEFT OUTER JOIN PRODUCTRANKING PRANK \n"
		+ "                 ON PRANK.PRODUCTRANKING_ID = P.PRODUCTRANKING_ID \n" + 
		"               LEFT OUTER JOIN MRPCODE MRP \n"
		+ "                 ON MRP.MRPCODE_ID = P.MRPCODE_ID) PRDINF \n" + 
		"    ON PRDINF.PRODUCT_ID = PR.PRODUCT_ID \n"
		+ "  LEFT JOIN (SELECT QG.QUALITYGRADE_ID, QG.CODE, QG.NEWGARMENT, QG.DEFECTITEM \n" + 
		"               FROM QUALITYGRADE QG) QGINFO \n"
		+ "    ON QGINFO.QUALITYGRADE_ID = PR.REQUESTEDGRADE_ID \n" + 
		"  LEFT OUTER JOIN (SELECT AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID, \n"
		+ "                          AGGSP.AGGSUPPLIERPRODUCT_ID, \n" + 
		"                          AGGSP.CODE                       PRODUCTCODE, \n"
		+ "                          AGGSP.DESCRIPTION                PRODUCTDESC, \n" 
		+ "\t\t\t\t\t\t\t\t\t\t\t\t\t AGGSP.PREWASH\t\t\t\t\t\t\t\t\t\tSUPPPREWASH, \n"
		+ "\t\t\t\t\t\t\t\t\t\t\t\t\t AGGSP.CODEUNIQUELY\t\t\t\t\t\t\t\tSUPPCODEUNIQUE, \n" + 
		"                          AGGSP.PRICETERMSLEVEL            PRICETERMSLEVEL, \n"
		+ "                          SD.SIZEDEFINITION_ID, \n" + 
		"                          SD.CODE                          SIZECODE, \n"
		+ "                          SM.SUPPLIERMODEL_ID, \n" + 
		"                          SM.CODE                          SMCODE, \n"
		+ "                          SM.DESCRIPTION                   SMDESC \n" + 
		"                     FROM AGGSUPPLIERPRODUCTSIZE AGGSPS, \n"
		+ "                          AGGSUPPLIERPRODUCT     AGGSP, \n" + 
		"                          SUPPLIERMODEL          SM, \n"
		+ "                          SIZEDEFINITION         SD \n" + 
		"                    WHERE AGGSPS.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID \n"
		+ "                      AND AGGSP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID \n" + 
		"                      AND SD.SIZEDEFINITION_ID = AGGSPS.SIZEDEFINITION_ID) AGGREGATESPS \n"
		+ "    ON AGGREGATESPS.AGGSUPPLIERPRODUCTSIZE_ID = PR.AGGSUPPLIERPRODUCTSIZE_ID \n" + 
		"  LEFT JOIN LEGALENTITY LE \n"
		+ "    ON LE.LEGALENTITY_ID = PR.LEGALENTITY_ID \n" + 
		"  LEFT JOIN STOCKROOM SHIPTOSTOCK \n"
		+ "    ON SHIPTOSTOCK.STOCKROOM_ID = PR.SHIPTOSTOCKROOM_ID \n";
	}

	/**
	 * Always true, so callers append their conditions with AND.
	 */
	private String getSQLForPurchaseRequisitionDetailsWherePart() {
		return "  WHERE 0 = 0 \n";
	}

	/**
	 * Maps rows in the getSQLSelectAll column order into requisitions whose references hold only
	 * IDs; getCollection and both getExistingPurchaseRequisitions methods use it, so their select
	 * lists must keep that order.
	 */
	private ArrayList<PurchaseRequisition> processResultset(ResultSet rs) throws ServerArchipelException {
		ArrayList<PurchaseRequisition> al = new ArrayList<PurchaseRequisition>();
		try {
			while (rs.next()) {
				long id = rs.getLong(1);

				int index = 1;
				// Column 1 was read as the ID above, so reading continues at column 2.
				index++;

				PurchaseRequisition purchaserequisition = new PurchaseRequisition(id);

				purchaserequisition.setStockRoom(new StockRoom(rs.getLong(index++)));

				purchaserequisition.setSupplier(new Supplier(rs.getLong(index++)));

				long id3 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setCustomer(null);
				} else {
					purchaserequisition.setCustomer(new Customer(id3));
				}

				purchaserequisition.setCustomerOwned(("Y".equals(rs.getString(index++))));

				purchaserequisition.setProduct(new Product(rs.getLong(index++)));

				purchaserequisition.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

				purchaserequisition.setRequestedGrade(new QualityGrade(rs.getLong(index++)));

				long id7 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification1(null);
				} else {
					purchaserequisition.setModification1(new Modification(id7));
				}

				long id8 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification2(null);
				} else {
					purchaserequisition.setModification2(new Modification(id8));
				}

				long id9 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification3(null);
				} else {
					purchaserequisition.setModification3(new Modification(id9));
				}

				purchaserequisition.setCodeUniquely(("Y".equals(rs.getString(index++))));

				purchaserequisition.setPreWash(rs.getInt(index++));

				purchaserequisition.setPurchaseCategory(rs.getInt(index++));

				purchaserequisition.setQtyRequested(rs.getInt(index++));

				purchaserequisition.setQtyCalculated(rs.getInt(index++));

				purchaserequisition.setQtyToOrder(rs.getInt(index++));

				long id10 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setStockReservationPerGrade(null);
				} else {
					purchaserequisition.setStockReservationPerGrade(new StockReservationPerGrade(id10));
				}

				long id11 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setAggSupplierProductSize(null);
				} else {
					purchaserequisition.setAggSupplierProductSize(new AggSupplierProductSize(id11));
				}

				purchaserequisition.setRequestedDeliveryDate(rs.getDate(index++));

				purchaserequisition.setExpectedDeliveryDate(rs.getDate(index++));

				purchaserequisition.setShipTo(rs.getInt(index++));

				long id12 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setShipToStockroom(null);
				} else {
					purchaserequisition.setShipToStockroom(new StockRoom(id12));
				}

				purchaserequisition.setBillToCompany(rs.getInt(index++));

				purchaserequisition.setLegalEntity(new LegalEntity(rs.getLong(index++)));

				long id14 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setSupplierOrderingTerms(null);
				} else {
					purchaserequisition.setSupplierOrderingTerms(new AggSupplierOrderingTerms(id14));
				}

				long id15 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setSupplierPriceTerms(null);
				} else {
					purchaserequisition.setSupplierPriceTerms(new AggSupplierPriceTerms(id15));
				}

				purchaserequisition.setPurchasePrice(rs.getDouble(index++));

				purchaserequisition.setCreationUser(rs.getLong(index++));

				purchaserequisition.setCreationTimestamp(rs.getTimestamp(index++));

				purchaserequisition.setRecalcNeeded(rs.getInt(index++));

				purchaserequisition.setCodeUniquelyBySupplier(rs.getInt(index++));

				purchaserequisition.setPreWashBySupplier(rs.getInt(index++));

				long idDelPoint = rs.getLong(index++);
				if (!rs.wasNull()) {
					purchaserequisition.setDeliveryPoint(new DeliveryPoint(idDelPoint));
				}

				purchaserequisition.setSupplierdeliverydays(rs.getInt(index++));

				purchaserequisition.setSystemUserID(rs.getLong(index++));

				purchaserequisition.setTimestamp(rs.getTimestamp(index++));

				al.add(purchaserequisition);
			}
		} catch (Exception e) {
			// Rows read before a failure are already in al when the error goes to the handler.
			ExceptionHandlerServer.handle(e);
		}
		return al;
	}

	/**
	 * Detailed mapping without the replenishment quantity column.
	 */
	private ArrayList<PurchaseRequisition> processDetailedResultset(Transaction trans, ResultSet rs) throws ServerArchipelException {
		return processDetailedResultset(trans, rs, false);
	}

	/**
	 * Maps rows of the detail field list into fully described requisitions; when
	 * loadQtyOnReplenishmentPO is true one extra column after TIMESTAMP holds the open
	 * replenishment quantity. Columns of optional parts are always present in the row, NULL when
	 * missing, so the reader advances index past them whenever it skips them.
	 */
	private ArrayList<PurchaseRequisition> processDetailedResultset(Transaction trans, ResultSet rs, boolean loadQtyOnReplenishmentPO) throws ServerArchipelException {
		ArrayList<PurchaseRequisition> al = new ArrayList<PurchaseRequisition>();
		try {
			while (rs.next()) {
				long id = rs.getLong(1);

				int index = 1;
				// Column 1 is the ID, so reading starts at 2.
				index++;

				PurchaseRequisition purchaserequisition = new PurchaseRequisition(id);

				// StockRoom & all related information
				StockRoom stockRoom = new StockRoom(rs.getLong(index++));
				stockRoom.setCode(rs.getString(index++));
				stockRoom.setName(rs.getString(index++));
				stockRoom.setManagedByBU(new BusinessUnit(rs.getLong(index++)));
				stockRoom.getManagedByBU().setPlant(new Plant(rs.getLong(index++)));
				stockRoom.getManagedByBU().getPlant().setCountry(new Country(rs.getLong(index++)));
				stockRoom.getManagedByBU().getPlant().getCountry().setDefaultCurrency(new Currency(rs.getLong(index++)));
				stockRoom.getManagedByBU().getPlant().getCountry().getDefaultCurrency().setCode(rs.getString(index++));
				stockRoom.getManagedByBU().getPlant().getCountry().getDefaultCurrency().setDecimals(rs.getInt(index++));
				// Invoice amount decimals are read as a short.
				stockRoom.getManagedByBU().getPlant().getCountry().getDefaultCurrency().setInvoiceAmountDecimals(rs.getShort(index++));
				stockRoom.getManagedByBU().getPlant().getCountry().getDefaultCurrency().setExchangeRate(rs.getDouble(index++));
				purchaserequisition.setStockRoom(stockRoom);

				// Supplier & all related information
				Supplier supplier = new Supplier(rs.getLong(index++));
				supplier.setSupplierNumber(rs.getInt(index++));
				supplier.setName(rs.getString(index++));
				supplier.setSupplierType(rs.getInt(index++));
				supplier.setDateactive(rs.getDate(index++));
				supplier.setDateinactive(rs.getDate(index++));
				supplier.setCurrency(new Currency(rs.getLong(index++)));
				supplier.getCurrency().setDecimals(rs.getInt(index++));
				supplier.getCurrency().setCode(rs.getString(index++));
				supplier.getCurrency().setExchangeRate(rs.getDouble(index++));

				purchaserequisition.setSupplier(supplier);

				// Customer "ownership" & all related information
				long id3 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setCustomer(null);
				} else {
					purchaserequisition.setCustomer(new Customer(id3));
				}

				// With no customer the four customer columns (number, name, ranking ID, ranking)
				// are NULL but still take positions, so index moves by 4 to stay aligned with the
				// customer-owned column.
				if (purchaserequisition.getCustomer() != null) {
					purchaserequisition.getCustomer().setNumber(rs.getLong(index++));
					purchaserequisition.getCustomer().setName(rs.getString(index++));
					// Customer Ranking
					purchaserequisition.getCustomer().setCustomerRanking(new CustomerRanking(rs.getLong(index++)));
					purchaserequisition.getCustomer().getCustomerRanking().setRanking(rs.getString(index++));
				} else {
					index += 4;
				}

				purchaserequisition.setCustomerOwned(("Y".equals(rs.getString(index++))));

				// Product & details
				Product product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getInt(index++));
				// Descriptions come from subqueries filtered by the session language and are
				// stored under that language.
				product.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));
				// Ranking and MRP code always get objects; a product without them gets ID 0 and a
				// null text.
				product.setProductRanking(new ProductRanking(rs.getLong(index++)));
				product.getProductRanking().setRanking(rs.getString(index++));
				product.setMrpCode(new MRPCode(rs.getLong(index++)));
				product.getMrpCode().setCode(rs.getString(index++));
				purchaserequisition.setProduct(product);

				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				sizeDefinition.setCode(rs.getString(index++));
				sizeDefinition.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));

				purchaserequisition.setSizeDefinition(sizeDefinition);

				// Requested Garment Grade & Details
				QualityGrade qualityGrade = new QualityGrade(rs.getLong(index++));
				qualityGrade.setCode(rs.getString(index++));
				qualityGrade.setNewGarment(("Y".equals(rs.getString(index++))));
				qualityGrade.setDefectItem(("Y".equals(rs.getString(index++))));
				qualityGrade.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));

				purchaserequisition.setRequestedGrade(qualityGrade);

				// Modification 1
				long id7 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification1(null);
				} else {
					purchaserequisition.setModification1(new Modification(id7));
				}

				// Code and description of a modification follow its ID; with no modification both
				// are skipped by moving index by 2.
				if (purchaserequisition.getModification1() != null) {
					purchaserequisition.getModification1().setCode(rs.getString(index++));
					purchaserequisition.getModification1().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));
				} else {
					index += 2;
				}

				// Modification 2
				long id8 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification2(null);
				} else {
					purchaserequisition.setModification2(new Modification(id8));
				}

				if (purchaserequisition.getModification2() != null) {
					purchaserequisition.getModification2().setCode(rs.getString(index++));
					purchaserequisition.getModification2().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));
				} else {
					index += 2;
				}

				// Modification 3
				long id9 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setModification3(null);
				} else {
					purchaserequisition.setModification3(new Modification(id9));
				}

				if (purchaserequisition.getModification3() != null) {
					purchaserequisition.getModification3().setCode(rs.getString(index++));
					purchaserequisition.getModification3().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));
				} else {
					index += 2;
				}

				purchaserequisition.setCodeUniquely(("Y".equals(rs.getString(index++))));

				purchaserequisition.setPreWash(rs.getInt(index++));

				purchaserequisition.setPurchaseCategory(rs.getInt(index++));

				purchaserequisition.setQtyRequested(rs.getInt(index++));

				purchaserequisition.setQtyCalculated(rs.getInt(index++));

				purchaserequisition.setQtyToOrder(rs.getInt(index++));

				// Stock Reservation by grade
				long id10 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setStockReservationPerGrade(null);
				} else {
					purchaserequisition.setStockReservationPerGrade(new StockReservationPerGrade(id10));
				}

				// AggregateSPS
				long id11 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setAggSupplierProductSize(null);
				} else {
					purchaserequisition.setAggSupplierProductSize(new AggSupplierProductSize(id11));
				}

				// Twelve columns follow the supplier product size ID: supplier product ID, code
				// and description, size ID, code and description, supplier model ID, code and
				// description, supplier prewash, supplier code-uniquely and price terms level;
				// with no supplier product size they are skipped together.
				if (purchaserequisition.getAggSupplierProductSize() != null) {
					// Products
					purchaserequisition.getAggSupplierProductSize().setAggSupplierProduct(new AggSupplierProduct(rs.getLong(index++)));
					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().setCode(rs.getString(index++));
					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().setDescription(rs.getString(index++));

					// Sizes
					purchaserequisition.getAggSupplierProductSize().setSize(new SizeDefinition(rs.getLong(index++)));
					purchaserequisition.getAggSupplierProductSize().getSize().setCode(rs.getString(index++));
					purchaserequisition.getAggSupplierProductSize().getSize().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index++));

					// Supplier Models
					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().setSupplierModel(new SupplierModel(rs.getLong(index++)));
					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel().setCode(rs.getString(index++));
					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().getSupplierModel().setDescription(rs.getString(index++));

					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().setPreWash(rs.getInt(index++));
					purchaserequisition.getAggSupplierProductSize().getAggSupplierProduct().setCodeUniquely(rs.getInt(index++));

					purchaserequisition.getAggSupplierProductSize().setPriceTermsLevel(rs.getInt(index++));

				} else {
					index += 12;
				}

				purchaserequisition.setRequestedDeliveryDate(rs.getDate(index++));
				purchaserequisition.setExpectedDeliveryDate(rs.getDate(index++));

				purchaserequisition.setShipTo(rs.getInt(index++));
				long id12 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setShipToStockroom(null);
				} else {
					purchaserequisition.setShipToStockroom(new StockRoom(id12));
				}
				// Code and name of the ship-to stock room, skipped as two columns when there is
				// none.
				if (purchaserequisition.getShipToStockroom() != null) {
					purchaserequisition.getShipToStockroom().setCode(rs.getString(index++));
					purchaserequisition.getShipToStockroom().setName(rs.getString(index++));
				} else {
					index += 2;
				}

				purchaserequisition.setBillToCompany(rs.getInt(index++));

				// The legal entity is always created; a NULL LEGALENTITY_ID gives ID 0.
				LegalEntity legalEntity = new LegalEntity(rs.getLong(index++));
				legalEntity.setCode(rs.getString(index++));
				legalEntity.setName(rs.getString(index++));
				purchaserequisition.setLegalEntity(legalEntity);

				long id14 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setSupplierOrderingTerms(null);
				} else {
					// load the supplier ordering terms
					AggSupplierOrderingTerms sot = new AggSupplierOrderingTerms(id14);
					// Ordering and price terms are fully loaded per row through their delegates,
					// so each row with terms costs up to two extra loads.
					this.pdAggSupplierOrderingTerms.loadInfo(trans, sot);
					purchaserequisition.setSupplierOrderingTerms(sot);
				}

				long id15 = rs.getLong(index++);
				if (rs.wasNull()) {
					purchaserequisition.setSupplierPriceTerms(null);
				} else {
					// Load the Supplier price terms
					AggSupplierPriceTerms spt = new AggSupplierPriceTerms(id15);
					this.pdAggSupplierPriceTerms.loadInfo(trans, spt);
					purchaserequisition.setSupplierPriceTerms(spt);
				}

				purchaserequisition.setPurchasePrice(rs.getDouble(index++));

				purchaserequisition.setCreationUser(rs.getLong(index++));

				purchaserequisition.setCreationTimestamp(rs.getTimestamp(index++));

				purchaserequisition.setRecalcNeeded(rs.getInt(index++));

				purchaserequisition.setCodeUniquelyBySupplier(rs.getInt(index++));

				purchaserequisition.setPreWashBySupplier(rs.getInt(index++));
				
				purchaserequisition.setSupplierdeliverydays(rs.getInt(index++));
				
				long deliveryPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					purchaserequisition.setDeliveryPoint(new DeliveryPoint(deliveryPointID));

				}

				purchaserequisition.setSystemUserID(rs.getLong(index++));

				purchaserequisition.setTimestamp(rs.getTimestamp(index++));

				// The replenishment column is last in the row and exists only in the query of
				// getAllPurchaseRequisitionsForLinkToReplenishmentPO; for other queries there is
				// no column to read. A row with no matching replenishment group reads 0.
				if (loadQtyOnReplenishmentPO) {
					purchaserequisition.setQtyOnPOForReplenishment(rs.getInt(index++));
				}

				// Calculate amount (in transaction currency)
				purchaserequisition.setOrderAmount(new ABSDouble(purchaserequisition.getQtyToOrder() * purchaserequisition.getPurchasePrice(), purchaserequisition
				.getSupplier().getCurrency().getDecimals(), false).getValue());
				// Calculate amount (in Plant currency)
				purchaserequisition.setOrderAmountPlant(new ABSDouble(purchaserequisition.getQtyToOrder() * purchaserequisition.getPurchasePrice()
				* purchaserequisition.getStockRoom().getManagedByBU().getPlant().getCountry().getDefaultCurrency().getExchangeRate(), purchaserequisition.getStockRoom()
				.getManagedByBU().getPlant().getCountry().getDefaultCurrency().getDecimals(), false).getValue());

				// The amounts computed just above are quantity to order times purchase price,
				// passed to ABSDouble with the supplier currency's decimals, and the same product
				// times the plant currency's exchange rate with that currency's decimals; e.g. 10
				// to order at 2.5 gives 25.0 and, at exchange rate 1.2, 30.0 for the plant.
				al.add(purchaserequisition);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return al;
	}

	/**
	 * Reads stored requisitions matching the criteria for the line view; only PR columns and
	 * product tables are filtered, and work order conditions are skipped for this usedFor.
	 */
	@Override
	public ArrayList<PurchaseRequisition> getExistingPurchaseRequisitionsWOL(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseRequisition> al = null;

		try {
			// DISTINCT removes duplicate rows that the extra criteria tables could produce, and
			// 'WHERE 1 = 1' lets every criteria piece start with AND. The column list repeats
			// getSQLSelectAll so processResultset can read it.
			String sqlStatement = " SELECT DISTINCT PR.PURCHASEREQUISITION_ID,\n" + "      PR.STOCKROOM_ID,\n" + "      PR.SUPPLIER_ID,\n" + "      PR.CUSTOMER_ID,\n"
			+ "      PR.CUSTOMEROWNED,\n" + "      PR.PRODUCT_ID,\n" + "      PR.SIZEDEFINITION_ID,\n" + "      PR.REQUESTEDGRADE_ID,\n" + "      PR.MODIFICATION1_ID,\n"
			+ "      PR.MODIFICATION2_ID,\n" + "      PR.MODIFICATION3_ID,\n" + "      PR.CODEUNIQUELY,\n" + "      PR.PREWASH,\n" + "      PR.PURCHASECATEGORY,\n"
			+ "      PR.QTYREQUESTED,\n" + "      PR.QTYCALCULATED,\n" + "      PR.QTYTOORDER,\n" + "      PR.STOCKRESERVATIONPERGRADE_ID,\n" + "      PR.AGGSUPPLIERPRODUCTSIZE_ID,\n"
			+ "      PR.REQUESTEDDELIVERYDATE,\n" + "      PR.EXPECTEDDELIVERYDATE,\n" + "      PR.SHIPTO,\n" + "      PR.SHIPTOSTOCKROOM_ID,\n" + "      PR.BILLTOCOMPANY,\n"
			+ "      PR.LEGALENTITY_ID,\n" + "      PR.SUPPLIERORDERINGTERMS_ID,\n" + "      PR.SUPPLIERPRICETERMS_ID,\n" + "      PR.PURCHASEPRICE,\n" + "      PR.CREATIONUSER_ID,\n"
			+ "      PR.CREATIONTIMESTAMP,\n" + "      PR.RECALCNEEDED,\n" + "      PR.CODEUNIQUELYBYSUPPLIER,\n" + "      PR.PREWASHBYSUPPLIER,\n" + "      PR.DELIVERYPOINT_ID,\n"
			+ "      PR.SUPPLIERDELIVERYDAYS,\n" + "      PR.SYSTEMUSER_ID,\n" + "      PR.TIMESTAMP\n" + "  FROM PURCHASEREQUISITION   \tPR\n"

			+ getSQLFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOL)

			+ " WHERE 1 = 1 \n" + getSQLWhereFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOL);

			stmt = con.prepareStatement(sqlStatement);

			// No fixed placeholders precede the criteria ones, so binding starts at 1.
			this.setParametersFromSelectionCriteria(stmt, 1, sc, PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOL);

			rs = stmt.executeQuery();
			al = processResultset(rs);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Reads stored requisitions reached from emblem back orders: requisition to
	 * BACKORDERREQUISITIONWOLE, to BACKORDEREXECUTIONWOLE, to BACKORDERWOLE, to
	 * WORKORDERLINEEMBLEM, to its work order line and work order.
	 */
	@Override
	public ArrayList<PurchaseRequisition> getExistingPurchaseRequisitionsWOLEmblem(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseRequisition> al = null;

		try {
			// DISTINCT collapses the repeated requisition rows the join produces when several
			// emblem executions link to one requisition.
			String sqlStatement = " SELECT DISTINCT PR.PURCHASEREQUISITION_ID,\n" + "      PR.STOCKROOM_ID,\n" 
			+ "      PR.SUPPLIER_ID,\n" + "      PR.CUSTOMER_ID,\n"
			+ "      PR.CUSTOMEROWNED,\n" 
			+ "      PR.PRODUCT_ID,\n" 
			+ "      PR.SIZEDEFINITION_ID,\n"
			+ "      PR.REQUESTEDGRADE_ID,\n" 
			+ "      PR.MODIFICATION1_ID,\n"
			+ "      PR.MODIFICATION2_ID,\n" 
			+ "      PR.MODIFICATION3_ID,\n"
			+ "      PR.CODEUNIQUELY,\n" 
			+ "      PR.PREWASH,\n" 
			+ "      PR.PURCHASECATEGORY,\n"
			+ "      PR.QTYREQUESTED,\n" 
			+ "      PR.QTYCALCULATED,\n"
			+ "      PR.QTYTOORDER,\n" 
			+ "      PR.STOCKRESERVATIONPERGRADE_ID,\n" 
			+ "      PR.AGGSUPPLIERPRODUCTSIZE_ID,\n"
			+ "      PR.REQUESTEDDELIVERYDATE,\n" 
			+ "      PR.EXPECTEDDELIVERYDATE,\n" 
			+ "      PR.SHIPTO,\n"
			+ "      PR.SHIPTOSTOCKROOM_ID,\n" 
			+ "      PR.BILLTOCOMPANY,\n"
			+ "      PR.LEGALENTITY_ID,\n" 
			+ "      PR.SUPPLIERORDERINGTERMS_ID,\n"
			+ "      PR.SUPPLIERPRICETERMS_ID,\n" 
			+ "      PR.PURCHASEPRICE,\n"
			+ "      PR.CREATIONUSER_ID,\n" 
			+ "      PR.CREATIONTIMESTAMP,\n"
			+ "      PR.RECALCNEEDED,\n" 
			+ "      PR.CODEUNIQUELYBYSUPPLIER,\n" + "      PR.PREWASHBYSUPPLIER,\n" 
			+ "      PR.DELIVERYPOINT_ID,\n"
			+ "      PR.SUPPLIERDELIVERYDAYS,\n" 
			+ "      PR.SYSTEMUSER_ID,\n" 
			+ "      PR.TIMESTAMP\n" 
			+ "   FROM PURCHASEREQUISITION    \tPR, \n" 
			+ "        BACKORDEREXECUTIONWOLE \tBOEWOLE, \n" 
			+ "        BACKORDERREQUISITIONWOLE BRWOLE,\n" 
			+ "        BACKORDERWOLE          \tBWOLE, \n" 
			+ "        WORKORDERLINE          \tWOL, \n"
			+ "        WORKORDERLINEEMBLEM    \tWOLE, \n" 
			+ "        WORKORDER              \tWO \n"

				+ getSQLFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM) 
				+ "    WHERE BRWOLE.PURCHASEREQUISITION_ID = PR.PURCHASEREQUISITION_ID\n" 
				+ "      AND BRWOLE.BACKORDEREXECUTIONWOLE_ID = BOEWOLE.BACKORDEREXECUTIONWOLE_ID\n"
				+ "      AND BOEWOLE.BACKORDERWOLe_ID = BWOLE.BACKORDERWOLe_ID \n" 
				+ "      AND BWOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID\n"
				+ "      AND WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID \n" 
				+ "      AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
				+ getSQLWhereFromSelectionCriteria(sc, PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM);

			stmt = con.prepareStatement(sqlStatement);

			// As in the line variant, criteria values start at position 1.
			this.setParametersFromSelectionCriteria(stmt, 1, sc, PDPurchaseRequisition.SELECTION_FOR_PURCHASE_REQ_WOLEMBLEM);

			rs = stmt.executeQuery();
			al = processResultset(rs);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Returns one detailed requisition by ID, or null when none exists, completed with its
	 * ordering terms and the customer of its delivery point.
	 */
	@Override
	public PurchaseRequisition getDetailedPurchaseRequisition(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PurchaseRequisition result = null;

		try {
			String sqlStatement = getSQLForPurchaseRequisitionDetails();
			// The fixed 'WHERE 0 = 0' tail lets the ID condition be appended with AND.
			sqlStatement = sqlStatement + " AND PR.PURCHASEREQUISITION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// After this loop index is 8, the position of the ID placeholder that follows the
			// seven language placeholders.
			for (index = 1; index <= 7; index++) {
				stmt.setLong(index, this.getSession().getCurrentLanguage().getID());
			}

			stmt.setLong(index++, purchaseRequisitionID);

			rs = stmt.executeQuery();
			ArrayList<PurchaseRequisition> al = processDetailedResultset(trans, rs);
			// The ID is unique, so at most one row is expected and only the first is used.
			if ((al != null && al.size() > 0)) {
				result = al.get(0);

				if (result.getSupplierOrderingTerms() != null) {
					this.pdAggSupplierOrderingTerms.loadInfo(trans, result.getSupplierOrderingTerms());
				}
				
				// The delivery point carries only its ID, so its customer is looked up separately
				// and attached to it.
				if (result.getDeliveryPoint() != null) {					
					Customer customer = this.pdCustomer.getCustomerForDeliveryPoint(trans, result.getDeliveryPoint().getID());
					result.getDeliveryPoint().setCustomer(customer);
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return result;
	}

	/**
	 * Returns the back-order execution of a line linked to the requisition, with its back order,
	 * work order line and work order IDs; only work orders with the status looked up by 'WO' and
	 * '10' and the origin value 12 count. When several match, the one with the highest
	 * SEQUENCENUMBER is returned; null when none match.
	 */
	public BackOrderExecutionWOL getBackOrderLinesForPurchaseRequisition(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BackOrderExecutionWOL boe = null;

		try {
			String sqlStatement = "SELECT W.WORKORDER_ID,\n" + "       BOW.WORKORDERLINE_ID,\n" + "       BOW.BACKORDERWOL_ID,\n" + "       BOW.QUANTITY,\n"
			+ "       BOL.BACKORDEREXECUTIONWOL_ID,\n" + "       BOL.QUANTITYORDERED,\n" + "       BOL.SUPPLIER_ID\n" + "  FROM WORKORDER               W,\n"
			+ "       WORKORDERLINE           WOL,\n" + "       BACKORDERWOL            BOW,\n" + "       BACKORDEREXECUTIONWOL   BOL,\n"
			+ "       BACKORDERREQUISITIONWOL BOLR,\n" + "       STATUS                  ST\n" + " WHERE WOL.WORKORDER_ID = W.WORKORDER_ID\n"
			+ "   AND BOW.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" + "   AND BOL.BACKORDERWOL_ID = BOW.BACKORDERWOL_ID\n"
			+ "   AND BOLR.BACKORDEREXECUTIONWOL_ID = BOL.BACKORDEREXECUTIONWOL_ID\n" + "   AND ST.STATUS_ID = W.STATUS_ID\n" + "   AND BOLR.PURCHASEREQUISITION_ID = ?\n"
			+ "   AND ST.STATUS_ID = ?\n" + "   AND W.ORIGIN = ?\n" + " ORDER BY BOL.SEQUENCENUMBER DESC\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, purchaseRequisitionID);
			// The status ID is looked up through AppServer with the session locale on every call.
			stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
			stmt.setInt(index++, 12);

			rs = stmt.executeQuery();

			// Only the first row, the highest sequence number because of the descending ORDER BY,
			// is mapped.
			if (rs.next()) {
				index = 1;
				WorkOrder wo = new WorkOrder(rs.getLong(index++));

				WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
				wol.setWorkOrder(wo);

				BackOrderWOL boWOL = new BackOrderWOL(rs.getLong(index++));
				boWOL.setWorkOrderLine(wol);
				boWOL.setQuantity(rs.getInt(index++));

				boe = new BackOrderExecutionWOL(rs.getLong(index++));
				boe.setBackOrderWOL(boWOL);

				boe.setQuantityOrdered(rs.getInt(index++));
				boe.setSupplier(new Supplier(rs.getLong(index++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return boe;
	}

	/**
	 * Returns detailed requisitions together with the quantity still open on matching
	 * replenishment purchase orders, optionally keeping only those whose requested quantity that
	 * open quantity covers.
	 */
	@Override
	public List<PurchaseRequisition> getAllPurchaseRequisitionsForLinkToReplenishmentPO(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PurchaseRequisition> al = new ArrayList<PurchaseRequisition>();

		try {
			// Four status IDs used by the replenishment join are looked up by module and code with
			// the session locale.
			long poStatusCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
			long woStatusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
			long woStatusInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
			long woStatusInProgressWithPriority = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());

			// Optionally only show requisitions whose requested quantity is covered by open replenishment POs
			boolean onlyShowPREQToBeLinkedToReplenishmentPO = false;
			// The replenishment flag is not a column condition, so it is removed from the criteria
			// before getSQLWhere builds the clause.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("replenishment");
			if (sc != null && co != null) {
				onlyShowPREQToBeLinkedToReplenishmentPO = (Boolean) co.value;

				// Remove condition since it is handled separately below
				sc.removeCondition(co);
			}

			String sqlStatement = this.getSQLForPurchaseRequisitionDetailsFieldsPart();
			// The open quantity becomes the last column, after TIMESTAMP, where
			// processDetailedResultset reads it when told to.
			sqlStatement += ", qty_on_repl.qty \n";
			// The replenishment join sits between the detail joins and the 'WHERE 0 = 0' tail, so
			// its placeholders come after the seven language ones and before the criteria ones.
			sqlStatement += this.getSQLForPurchaseRequisitionDetailsFromPart() + getSQLForPurchaseRequisitionQtyOnReplenishmentPO() + this.getSQLForPurchaseRequisitionDetailsWherePart();
			
			String sqlWhere = getSQLWhere(sc);
			if ((sqlWhere != null)) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			if (onlyShowPREQToBeLinkedToReplenishmentPO) {
				// A requisition with no matching replenishment group has a NULL quantity, the
				// comparison is not true, and the row is dropped; e.g. requested 12 against open
				// 15 stays, 20 against 15 goes.
				sqlStatement += " AND pr.qtyrequested <= qty_on_repl.qty \n";
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Positions 1 to 7 take the language ID; index ends at 8.
			for (int i = 1; i <= 7; i++) {
				stmt.setLong(i, getSession().getCurrentLanguage().getID());
				index++;
			}
			// Seven join values in placeholder order: the PO status to exclude, origin value 12,
			// the three work order statuses, then 1 and 0 for the code-uniquely test.
			stmt.setLong(index++, poStatusCancelled);
			stmt.setInt(index++, 12);
			stmt.setLong(index++, woStatusNew);
			stmt.setLong(index++, woStatusInProgress);
			stmt.setLong(index++, woStatusInProgressWithPriority);
			// With these values a requisition whose CODEUNIQUELYBYSUPPLIER is 1 matches any PO
			// line, and one with 0 matches only PO lines whose UNIQUEITEM is 'N'.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);

			if ((sqlWhere != null)) {
				this.doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();
			// true makes the reader take the open quantity column.
			al = processDetailedResultset(trans, rs, true);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Sums ordered minus filled quantity over back-order executions tied to purchase order line
	 * details, for PO headers not in the excluded status, lines with nothing received yet and work
	 * orders of the bound origin and statuses, grouped by every field the requisition is matched
	 * on. Nullable IDs are compared through nvl(..., 0), so NULL matches NULL. E.g. two linked
	 * executions ordered 10 with 4 filled and ordered 5 with none filled give 11. Both the PO
	 * header's stock room and the work order's processing stock room must equal the requisition's.
	 */
	private String getSQLForPurchaseRequisitionQtyOnReplenishmentPO() {
		return "   LEFT JOIN (SELECT SUM(boe.quantityordered - boe.quantityfilled) qty, \n" + 
		"                          pold.customer_link_id, \n" + 
		"                          pold.customerowned, \n" + 
		"                          pol.product_link_id, \n" + 
		"                          pol.sizedefinition_link_id, \n" + 
		"                          pol.modification1_id, \n" + 
		"                          pol.modification2_id, \n" + 
		"                          pol.modification3_id, \n" + 
		"                          pol.requestedgrade_id, \n" + 
		"                          pol.uniqueitem, \n" + 
		"                          pol.prewashbysupplier, \n" + 
		"                          poh.stockroom_id, \n" + 
		"                          poh.shipto, \n" + 
		"                          poh.shiptostockroom_id, \n" + 
		"                          poh.deliverypoint_link_id, \n" + 
		"                          poh.billtocompany, \n" + 
		"                          wo.processingstockroom_id \n" + 
		"                     FROM purchaseorderheader       poh, \n" + 
		"                          purchaseorderline         pol, \n" + 
		"                          purchaseorderlinedetail   pold, \n" + 
		"                          backorderpurchaseorderwol bopo, \n" + 
		"                          backorderexecutionwol     boe, \n" + 
		"                          backorderwol              bo, \n" + 
		"                          workorderline             wol, \n" + 
		"                          workorder                 wo \n" + 
		"                    WHERE poh.purchaseorderheader_id = pol.purchaseorderheader_id \n" + 
		"                      AND pol.purchaseorderline_id = pold.purchaseorderline_id \n" + 
		"                      AND pold.purchaseorderlinedetail_id = bopo.purchaseorderlinedetail_id \n" + 
		"                      AND bopo.backorderexecutionwol_id = boe.backorderexecutionwol_id \n" + 
		"                      AND boe.backorderwol_id = bo.backorderwol_id \n" + 
		"                      AND bo.workorderline_id = wol.workorderline_id \n" + 
		"                      AND wol.workorder_id = wo.workorder_id \n" + 
		"\t\t\t\t\t\t\t\t\t\t\t AND poh.status_id <> ? \n" + 
		"                      AND wo.origin = ? \n" + 
		"                      AND wo.status_id IN (?, ?, ?) \n" + 
		"                      AND pol.quantityreceived = 0 \n" + 
		"                    GROUP BY pold.customer_link_id, \n" + 
		"                             pold.customerowned, \n" + 
		"                             pol.product_link_id, \n" + 
		"                             pol.sizedefinition_link_id, \n" + 
		"                             pol.modification1_id, \n" + 
		"                             pol.modification2_id, \n" + 
		"                             pol.modification3_id, \n" + 
		"                             pol.requestedgrade_id, \n" + 
		"                             pol.uniqueitem, \n" + 
		"                             pol.prewashbysupplier, \n" + 
		"                             poh.stockroom_id, \n" + 
		"                             poh.shipto, \n" + 
		"                             poh.shiptostockroom_id, \n" + 
		"                             poh.deliverypoint_link_id, \n" + 
		"                             poh.billtocompany, \n" + 
		"                             wo.processingstockroom_id \n" + 
		"                   ) qty_on_repl \n" + 
		"    ON (nvl(qty_on_repl.customer_link_id, 0) = nvl(pr.customer_id, 0) \n" + 
		"   AND qty_on_repl.customerowned = pr.customerowned \n" + 
		"   AND qty_on_repl.product_link_id = pr.product_id \n" + 
		"   AND qty_on_repl.sizedefinition_link_id = pr.sizedefinition_id \n" + 
		"   AND nvl(qty_on_repl.modification1_id, 0) = nvl(pr.modification1_id, 0) \n" + 
		"   AND nvl(qty_on_repl.modification2_id, 0) = nvl(pr.modification2_id, 0) \n" + 
		"   AND nvl(qty_on_repl.modification3_id, 0) = nvl(pr.modification3_id, 0) \n" + 
		"   AND qty_on_repl.requestedgrade_id = pr.requestedgrade_id \n" + 
		"   AND (pr.codeuniquelybysupplier = ? OR \n" + 
		"       (qty_on_repl.uniqueitem = 'N' AND pr.codeuniquelybysupplier = ?)) \n" + 
		"   AND qty_on_repl.prewashbysupplier = pr.prewashbysupplier \n" + 
		"   AND qty_on_repl.stockroom_id = pr.stockroom_id \n" + 
		"   AND qty_on_repl.shipto = pr.shipto \n" + 
		"   AND nvl(qty_on_repl.shiptostockroom_id, 0) = nvl(pr.shiptostockroom_id, 0) \n" + 
		"   AND nvl(qty_on_repl.deliverypoint_link_id, 0) = nvl(pr.deliverypoint_id, 0) \n" + 
		"   AND qty_on_repl.billtocompany = pr.billtocompany \n" + 
		"   AND qty_on_repl.processingstockroom_id = pr.stockroom_id) ";
	}

	/**
	 * Adds qtyRequested to the stored quantity in SQL, so the argument is a change, not a total:
	 * stored 20 with -5 gives 15. The row is also flagged with RECALCNEEDED 1 and stamped with the
	 * transaction's user and the current time; an unknown ID updates nothing and raises no error.
	 */
	@Override
	public void updateQuantityRequested(Transaction trans, long purchaseRequisitionID, int qtyRequested) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "UPDATE PURCHASEREQUISITION PR \n" + "   SET PR.QTYREQUESTED  = PR.QTYREQUESTED + ?, \n" + "       PR.RECALCNEEDED  = ?, \n"
			+ "       PR.SYSTEMUSER_ID = ?, \n" + "       PR.TIMESTAMP     = ? \n" + " WHERE PR.PURCHASEREQUISITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, qtyRequested);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, purchaseRequisitionID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed; the connection belongs to the transaction.
			DbUtils.close(stmt);
		}
	}
}
