/*
 * Stores and reads the product part of a unique residential item in its own table, keyed by the
 * item ID. The constructor gives the inherited PersistenceDelegate its insert, load, update and
 * delete SQL; create, store and loadInfo bind and read those statements. bindProduction and setID
 * turn absent references into NULL columns, and loadInfo turns NULL back into absent references.
 * The query methods collect item IDs for a client and getItems loads each one through the item
 * delegate and then through this class, while getProductsInfoPerClient counts items per product,
 * size and finishing method.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The product part of a residential item (product, size, finishing method, its own washing
 * process and colour, the day it was assigned), in UNIQUERESIDENTIALITEMPRODUCT under the ID of
 * the item. Loading it does not touch the fields of the item itself.
 */
@Repository
public class PDUniqueResidentialItemProduct extends PersistenceDelegate<UniqueResidentialItemProduct> implements IPDUniqueResidentialItemProduct {

	public PDUniqueResidentialItemProduct() {
		// Nine placeholders: item ID, the five reference IDs, assign date, user and timestamp.
		CREATE = "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICWASHINGPROCESS_ID, SPECIFICCOLOR_ID, ASSIGNDATE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(9) + ")";
		LOAD = "select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICWASHINGPROCESS_ID, SPECIFICCOLOR_ID, ASSIGNDATE from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ? ";
		STORE = "update UNIQUERESIDENTIALITEMPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SPECIFICWASHINGPROCESS_ID = ?, SPECIFICCOLOR_ID = ?, ASSIGNDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? ";
		REMOVE = "delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ? ";
		TABLENAME = "UNIQUERESIDENTIALITEMPRODUCT";
		// The item ID doubles as the key here, so load, update and delete all address the row by
		// that ID.
		TABLENAME_ID = "UNIQUERESIDENTIALITEM_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UniqueResidentialItemProduct obj, long sysUserID) throws Exception {
		int idx = 1;
		// Item ID at 1; bindProduction fills 2 to 7 and returns 8, then the user goes to 8 and the
		// timestamp to 9.
		stmt.setLong(idx++, obj.getID());
		idx = bindProduction(stmt, idx, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UniqueResidentialItemProduct obj, long sysUserID) throws Exception {
		// For the update the six values come first: bindProduction fills 1 to 6 and returns 7, the
		// user goes to 7, the timestamp to 8 and the item ID to the where clause at 9.
		int idx = bindProduction(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// No updated row means the item has no product part row; this is raised as an SQLException
		// with NO_DATA_FOUND, and no row is inserted.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the five references and the assign date in the column order of the SQL and returns the
	 * next index; a null reference becomes -1, so setID writes NULL for it.
	 */
	private int bindProduction(PreparedStatement stmt, int idx, UniqueResidentialItemProduct obj) throws SQLException {
		setID(stmt, idx++, obj.getProduct() != null ? obj.getProduct().getID() : -1);
		setID(stmt, idx++, obj.getSizeDefinition() != null ? obj.getSizeDefinition().getID() : -1);
		setID(stmt, idx++, obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1);
		setID(stmt, idx++, obj.getSpecificWashingProcess() != null ? obj.getSpecificWashingProcess().getID() : -1);
		setID(stmt, idx++, obj.getSpecificColor() != null ? obj.getSpecificColor().getID() : -1);
		stmt.setDate(idx++, obj.getAssignDate());
		return idx;
	}

	/**
	 * Any ID of zero or below is written as a NUMERIC null; for example both the -1 from
	 * bindProduction and an object whose ID is 0 end up as NULL.
	 */
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException {
		if (id > 0)
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UniqueResidentialItemProduct obj) throws Exception {
		// The item ID is the only parameter of the load query.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row is reported with the NO_DATA_FOUND code.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// wasNull must be checked right after each getLong, because getLong returns 0 for
			// NULL. A NULL column gives a null reference; any other value gives an object that
			// carries only its ID.
			long id = rs.getLong(1);
			obj.setProduct(rs.wasNull() ? null : new Product(id));
			id = rs.getLong(2);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
			id = rs.getLong(3);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
			id = rs.getLong(4);
			obj.setSpecificWashingProcess(rs.wasNull() ? null : new WashingProcess(id));
			id = rs.getLong(5);
			obj.setSpecificColor(rs.wasNull() ? null : new Color(id));
			obj.setAssignDate(rs.getDate(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The item and its product part; with logNoDataFoundException false a missing product part is
	 * thrown without a log entry.
	 */
	public void load(Transaction trans, UniqueResidentialItemProduct urip, boolean logNoDataFoundException) throws ServerArchipelException {
		// Passes the logging choice on to the inherited loadInfo variant.
		loadInfo(trans, urip, logNoDataFoundException);
	}

	/**
	 * Per product, size and finishing method of the items of the client: the number of items, with
	 * the codes and the descriptions in the language.
	 */
	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(Transaction trans, long clientID, Object languageID) throws ServerArchipelException {
		// A Number gives the language directly; anything else, null included, falls back to the
		// session's current language.
		long langID = languageID instanceof Number ? ((Number) languageID).longValue() : getSession().getCurrentLanguage().getID();
		Language language = new Language(langID);
		ArrayList<CustomerProdSizeFM> al = new ArrayList<CustomerProdSizeFM>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Inner joins with product, size and finishing method, so items with no product part,
			// or whose product part lacks any of the three, are not counted. A description
			// subquery yields null when that language has no description.
			stmt = trans.getConnection().prepareStatement(
					"select URIP.PRODUCT_ID, P.CODE, (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), "
					+ " URIP.SIZEDEFINITION_ID, S.CODE, (select SD.DESCRIPTION from SIZEDEFINITION_DESC SD where SD.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and SD.LANGUAGE_ID = ?), "
					+ " URIP.FINISHINGMETHOD_ID, F.CODE, (select FD.DESCRIPTION from FINISHINGMETHOD_DESC FD where FD.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and FD.LANGUAGE_ID = ?), "
					+ " count(*) "
					+ " from UNIQUERESIDENTIALITEM URI, UNIQUERESIDENTIALITEMPRODUCT URIP, PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F "
					+ " where URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID and URIP.PRODUCT_ID = P.PRODUCT_ID "
					+ " and URIP.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and URIP.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and URI.CLIENT_ID = ? "
					+ " group by URIP.PRODUCT_ID, P.CODE, P.PRODUCT_ID, URIP.SIZEDEFINITION_ID, S.CODE, S.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID, F.CODE, F.FINISHINGMETHOD_ID "
					+ " order by P.CODE, S.CODE, F.CODE");
			// The three language placeholders in the select list come before the client
			// placeholder in the where clause.
			stmt.setLong(1, langID);
			stmt.setLong(2, langID);
			stmt.setLong(3, langID);
			stmt.setLong(4, clientID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read in triples of ID, code and description for product, size and
				// finishing method, so the count is column 10.
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				size.setCode(rs.getString(idx++));
				size.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
				fm.setCode(rs.getString(idx++));
				fm.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				// Each row becomes one entry holding the number of items with that combination.
				al.add(new CustomerProdSizeFM(null, product, size, fm, rs.getInt(idx++)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * The items of the client that are on the delay stay, with their product part.
	 */
	public ArrayList getDelayedProducts(Transaction trans, long clientID) throws ServerArchipelException {
		// The application server looks up the stay ID from fixed arguments and the session locale.
		// Only items of the client on that stay that have a product part row are returned, in
		// PRIMARYID order.
		long stayDelay = AppServer.getInstance().getStayID(5, 60, getSession().getLocale());
		return getItems(trans, "select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI, UNIQUERESIDENTIALITEMPRODUCT URIP "
				+ " where URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID and URI.CLIENT_ID = ? and URI.STAY_ID = ? order by URI.PRIMARYID",
				clientID, stayDelay);
	}

	/**
	 * The items of the client with the product, with their product part.
	 */
	public ArrayList getAllUniqueResidentialItemProducts(Transaction trans, long client_ID, long product_ID) throws ServerArchipelException {
		// The join keeps only items whose product part has this product.
		return getItems(trans, "select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI, UNIQUERESIDENTIALITEMPRODUCT URIP "
				+ " where URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID and URI.CLIENT_ID = ? and URIP.PRODUCT_ID = ? order by URI.PRIMARYID",
				client_ID, product_ID);
	}

	/**
	 * All items of the client, with their product part when they have one.
	 */
	public ArrayList getAllUniqueResidentialItems(Transaction trans, long client_ID) throws ServerArchipelException {
		// There is no join, so items without a product part are included. "? = ?" with 1 bound on
		// both sides is always true and only gives the query the second parameter getItems binds;
		// for example client 7 gives the parameters 7, 1, 1.
		return getItems(trans, "select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI where URI.CLIENT_ID = ? and ? = ? order by URI.PRIMARYID",
				client_ID, 1);
	}

	/** The items of the query (two long parameters), each loaded with its product part. */
	private ArrayList getItems(Transaction trans, String sql, long param1, long param2) throws ServerArchipelException {
		// IDs are collected and the statement closed before any item is loaded, so the loads below
		// run their own statements on the same connection with this result set no longer open.
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, param1);
			stmt.setLong(2, param2);
			// Only the query with the always-true "? = ?" has a third placeholder, and it gets
			// param2 again.
			if (sql.indexOf("? = ?") >= 0)
				stmt.setLong(3, param2);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the handler returns after an SQLException, the loop works on the IDs read up to then.
		ArrayList al = new ArrayList();
		for (Long id : ids) {
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(id.longValue());
			// The item part is loaded first into the same object, then loadInfo adds the product
			// part.
			pdUniqueResidentialItem.load(trans, urip);
			try {
				// With false, a missing product part is thrown without a log entry; the item still
				// goes into the result.
				loadInfo(trans, urip, false);
			} catch (NoDataFoundException e) {
				// an item without product part
			}
			al.add(urip);
		}
		return al;
	}

	/**
	 * The item delegate getItems uses to load the item part.
	 */
	private IPDUniqueResidentialItem pdUniqueResidentialItem;
}
