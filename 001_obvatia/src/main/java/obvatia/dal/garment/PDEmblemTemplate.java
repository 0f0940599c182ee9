/*
 * Maps emblem templates, each a code with an optional customer and four yes/no flags, to and from
 * EMBLEMTEMPLATE. create and store bind the same columns in the order of the insert and update
 * texts; the flags are written as "Y" or "N" and read back by comparing with "Y". Both query
 * methods first collect template IDs with their own statements and close them. Only then do they
 * fill each template through the inherited loadInfo or load, so no result set stays open while
 * further queries run.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.List;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of emblem template (table EMBLEMTEMPLATE).
 */
@Repository
public final class PDEmblemTemplate extends PersistenceDelegate<EmblemTemplate> implements IPDEmblemTemplate {

	public PDEmblemTemplate() {
		CREATE = "insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID, ACTIVE, PRINTNAMELABEL, RENTEMBLEM, EMBROIDERY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update EMBLEMTEMPLATE set CODE = ?, CUSTOMER_ID = ?, ACTIVE = ?, PRINTNAMELABEL = ?, RENTEMBLEM = ?, EMBROIDERY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATE_ID = ?";
		LOAD = "select EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID, ACTIVE, PRINTNAMELABEL, RENTEMBLEM, EMBROIDERY, SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, EmblemTemplate obj, long sysUserID) throws Exception {
		// The new ID is drawn first because it is parameter 1 and the returned value.
		long id = getTableNextID(conn, "EMBLEMTEMPLATE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getCode());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		// Flags are stored as "Y" or "N"; loadInfo treats any other value, including NULL, as
		// false.
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setString(col++, obj.isPrintNameLabel() ? "Y" : "N");
		stmt.setString(col++, obj.isRentEmblem() ? "Y" : "N");
		stmt.setString(col++, obj.isEmbroidery() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, EmblemTemplate obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getCode());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setString(col++, obj.isPrintNameLabel() ? "Y" : "N");
		stmt.setString(col++, obj.isRentEmblem() ? "Y" : "N");
		stmt.setString(col++, obj.isEmbroidery() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last for the where clause, after the eight set columns.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no template has this ID, reported with the NO_DATA_FOUND vendor
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EmblemTemplate obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setCode(rs.getString(col++));
			long customerID = rs.getLong(col++);
			// Both SQL NULL and a stored 0 become no customer.
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			obj.setActive("Y".equals(rs.getString(col++)));
			obj.setPrintNameLabel("Y".equals(rs.getString(col++)));
			obj.setRentEmblem("Y".equals(rs.getString(col++)));
			obj.setEmbroidery("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The emblem templates of the customers.
	 */
	@Override
	public ArrayList getAllEmblemTemplatesForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException {
		// customers must not be null. The result groups templates by customer in list order, each
		// group ordered by ID, and a customer listed twice contributes its templates twice.
		ArrayList result = new ArrayList();
		for (Customer customer : customers) {
			ArrayList<Long> ids = new ArrayList<Long>();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// A fresh statement is prepared and closed for every customer.
				stmt = trans.getConnection().prepareStatement("select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = ? order by EMBLEMTEMPLATE_ID");
				stmt.setLong(1, customer.getID());
				rs = stmt.executeQuery();
				while (rs.next()) {
					ids.add(Long.valueOf(rs.getLong(1)));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rs, stmt);
			}
			// Loading runs only after this customer's query is closed, since loadInfo issues its
			// own statement on the same transaction.
			for (Long id : ids) {
				EmblemTemplate obj = new EmblemTemplate(id.longValue());
				loadInfo(trans, obj);
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * The emblem templates that have the product on a line, each loaded with its lines.
	 */
	@Override
	public ArrayList getEmblemTemplatesForProduct(Transaction trans, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			// distinct keeps a template that uses the product on several lines from appearing more
			// than once; with no order by, the database decides the order.
			stmt = trans.getConnection().prepareStatement("select distinct EMBLEMTEMPLATE_ID from EMBLEMTEMPLATELINE where PRODUCT_ID = ?");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new EmblemTemplate(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The objects hold only their IDs until load fills them here.
		for (Object et : result) {
			load(trans, (EmblemTemplate) et);
		}
		return result;
	}
}
