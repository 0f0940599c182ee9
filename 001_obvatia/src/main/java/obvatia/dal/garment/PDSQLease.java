package obvatia.dal.garment;

import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQLease;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqlease (table SQLEASE).
 */
@Repository
public final class PDSQLease extends PersistenceDelegate<SQLease> implements IPDSQLease {

	public PDSQLease() {
		CREATE = "insert into SQLEASE (SQLEASE_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRICE, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQLEASE set CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRICE = ?, PRODUCT_ID = ?, QUANTITY = ?, SIZEDEFINITION_ID = ?, STATUSQUOHEADER_ID = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID = ?";
		LOAD = "select SQLEASE_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRICE, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP from SQLEASE where SQLEASE_ID = ?";
		REMOVE = "delete from SQLEASE where SQLEASE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQLease obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "SQLEASE");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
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
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQLease obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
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
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQLease obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long customerID = rs.getLong(col++);
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			obj.setPrice(rs.getDouble(col++));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setQuantity(rs.getInt(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader((rs.wasNull() || statusQuoHeaderID == 0) ? null : new StatusQuoHeader(statusQuoHeaderID));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
