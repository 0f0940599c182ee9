/*
 * Maps SQStockQuantity objects to rows of SQSTOCKQUANTITY: a wide record of nineteen stock
 * counters plus references and two yes/no flags. create and store share bindFields, so the insert
 * and the update write the same twenty-eight columns in one order, and loadInfo reads them back in
 * that order. All three fill a statement that the caller has prepared and owns. Flags are stored
 * as the strings Y and N, references as IDs or NULL, and each write records the calling user and
 * the current time.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.SQStockQuantity;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqstock quantity (table SQSTOCKQUANTITY).
 */
@Repository
public final class PDSQStockQuantity extends PersistenceDelegate<SQStockQuantity> implements IPDSQStockQuantity {

	/**
	 * Every statement lists the columns in the same order, and bindFields and loadInfo rely on
	 * that order by position.
	 */
	public PDSQStockQuantity() {
		CREATE = "insert into SQSTOCKQUANTITY (SQSTOCKQUANTITY_ID, CUSTOMER_ID, CUSTOMEROWNED, PRODUCT_ID, QTYASSIGNEDNEW, QTYASSIGNEDUSED, QTYNEW, QTYNEWRESERVED, QTYONSTOCK, QTYORDERED, QTYRAGFROMSTOCKNEW, QTYRAGFROMSTOCKUSED, QTYRECEIVEDNEW, QTYRECEIVEDUSED, QTYRETURNTOSUPPLIERNEW, QTYRETURNTOSUPPLIERUSED, QTYRETURNEDFROMCIRCNEW, QTYRETURNEDFROMCIRCUSED, QTYSALENEW, QTYSALEUSED, QTYUNIQUEWITHMODIF, QTYUSED, QTYUSEDRESERVED, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, STOCKROOM_ID, STOCKUNIQUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQSTOCKQUANTITY set CUSTOMER_ID = ?, CUSTOMEROWNED = ?, PRODUCT_ID = ?, QTYASSIGNEDNEW = ?, QTYASSIGNEDUSED = ?, QTYNEW = ?, QTYNEWRESERVED = ?, QTYONSTOCK = ?, QTYORDERED = ?, QTYRAGFROMSTOCKNEW = ?, QTYRAGFROMSTOCKUSED = ?, QTYRECEIVEDNEW = ?, QTYRECEIVEDUSED = ?, QTYRETURNTOSUPPLIERNEW = ?, QTYRETURNTOSUPPLIERUSED = ?, QTYRETURNEDFROMCIRCNEW = ?, QTYRETURNEDFROMCIRCUSED = ?, QTYSALENEW = ?, QTYSALEUSED = ?, QTYUNIQUEWITHMODIF = ?, QTYUSED = ?, QTYUSEDRESERVED = ?, SIZEDEFINITION_ID = ?, STATUSQUOHEADER_ID = ?, STOCKROOM_ID = ?, STOCKUNIQUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQSTOCKQUANTITY_ID = ?";
		LOAD = "select SQSTOCKQUANTITY_ID, CUSTOMER_ID, CUSTOMEROWNED, PRODUCT_ID, QTYASSIGNEDNEW, QTYASSIGNEDUSED, QTYNEW, QTYNEWRESERVED, QTYONSTOCK, QTYORDERED, QTYRAGFROMSTOCKNEW, QTYRAGFROMSTOCKUSED, QTYRECEIVEDNEW, QTYRECEIVEDUSED, QTYRETURNTOSUPPLIERNEW, QTYRETURNTOSUPPLIERUSED, QTYRETURNEDFROMCIRCNEW, QTYRETURNEDFROMCIRCUSED, QTYSALENEW, QTYSALEUSED, QTYUNIQUEWITHMODIF, QTYUSED, QTYUSEDRESERVED, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, STOCKROOM_ID, STOCKUNIQUE, SYSTEMUSER_ID, TIMESTAMP from SQSTOCKQUANTITY where SQSTOCKQUANTITY_ID = ?";
		REMOVE = "delete from SQSTOCKQUANTITY where SQSTOCKQUANTITY_ID = ?";
	}

	/**
	 * Binds the twenty-eight non-key fields starting at col and returns the next index. create
	 * passes 2 and fills 2 to 29 after the key. store passes 1, fills 1 to 28 and gets 29 back for
	 * the key in the where clause.
	 */
	private int bindFields(PreparedStatement stmt, int col, SQStockQuantity obj, long sysUserID) throws SQLException {
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		// The flag is written as Y or N, never as NULL.
		stmt.setString(col++, obj.isCustomerOwned() ? "Y" : "N");
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		// The nineteen counters go in as longs in the exact order of the column list. Swapping two
		// of these lines would silently swap two stored counts.
		stmt.setLong(col++, obj.getQtyAssignedNew());
		stmt.setLong(col++, obj.getQtyAssignedUsed());
		stmt.setLong(col++, obj.getQtyNew());
		stmt.setLong(col++, obj.getQtyNewReserved());
		stmt.setLong(col++, obj.getQtyOnStock());
		stmt.setLong(col++, obj.getQtyOrdered());
		stmt.setLong(col++, obj.getQtyRagFromStockNew());
		stmt.setLong(col++, obj.getQtyRagFromStockUsed());
		stmt.setLong(col++, obj.getQtyReceivedNew());
		stmt.setLong(col++, obj.getQtyReceivedUsed());
		stmt.setLong(col++, obj.getQtyReturnToSupplierNew());
		stmt.setLong(col++, obj.getQtyReturnToSupplierUsed());
		stmt.setLong(col++, obj.getQtyReturnedFromCircNew());
		stmt.setLong(col++, obj.getQtyReturnedFromCircUsed());
		stmt.setLong(col++, obj.getQtySaleNew());
		stmt.setLong(col++, obj.getQtySaleUsed());
		stmt.setLong(col++, obj.getQtyUniqueWithModif());
		stmt.setLong(col++, obj.getQtyUsed());
		stmt.setLong(col++, obj.getQtyUsedReserved());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		// Uses the same Y/N encoding as CUSTOMEROWNED.
		stmt.setString(col++, obj.isStockUnique() ? "Y" : "N");
		// User and time come from the call, and obj is not changed.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQStockQuantity obj, long sysUserID) throws Exception {
		// The key is obtained first and bound to parameter 1.
		long id = getTableNextID(conn, "SQSTOCKQUANTITY");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQStockQuantity obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No row has that ID, so this is raised as an SQLException with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQStockQuantity obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key that obj already holds.
			int col = 2;
			long customerID = rs.getLong(col++);
			// wasNull is checked right after its getLong, because NULL reads as 0.
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			// Only an exact Y gives true; N, NULL or any other text gives false.
			obj.setCustomerOwned("Y".equals(rs.getString(col++)));
			long productID = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			// The counters must be read in the same order that bindFields writes them.
			obj.setQtyAssignedNew(rs.getLong(col++));
			obj.setQtyAssignedUsed(rs.getLong(col++));
			obj.setQtyNew(rs.getLong(col++));
			obj.setQtyNewReserved(rs.getLong(col++));
			obj.setQtyOnStock(rs.getLong(col++));
			obj.setQtyOrdered(rs.getLong(col++));
			obj.setQtyRagFromStockNew(rs.getLong(col++));
			obj.setQtyRagFromStockUsed(rs.getLong(col++));
			obj.setQtyReceivedNew(rs.getLong(col++));
			obj.setQtyReceivedUsed(rs.getLong(col++));
			obj.setQtyReturnToSupplierNew(rs.getLong(col++));
			obj.setQtyReturnToSupplierUsed(rs.getLong(col++));
			obj.setQtyReturnedFromCircNew(rs.getLong(col++));
			obj.setQtyReturnedFromCircUsed(rs.getLong(col++));
			obj.setQtySaleNew(rs.getLong(col++));
			obj.setQtySaleUsed(rs.getLong(col++));
			obj.setQtyUniqueWithModif(rs.getLong(col++));
			obj.setQtyUsed(rs.getLong(col++));
			obj.setQtyUsedReserved(rs.getLong(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader(rs.wasNull() ? null : new StatusQuoHeader(statusQuoHeaderID));
			long stockRoomID = rs.getLong(col++);
			obj.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
			obj.setStockUnique("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// The statement stays open for the caller; only the result set is closed here.
			DbUtils.close(rs);
		}
	}
}
