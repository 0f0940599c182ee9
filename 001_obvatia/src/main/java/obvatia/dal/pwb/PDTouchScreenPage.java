/*
 * Persists the touch screen pages of TOUCHSCREENPAGE and loads each page's buttons from
 * TOUCHSCREENBUTTON, joined to their product, size and finishing method codes. Single pages go
 * through the base class with LOAD, STORE, CREATE and REMOVE, using readData and bind. Page lists
 * are read by selectPages and then filled through loadButtons, which can leave out sales products
 * and limit buttons to a customer's product list. Buttons are deleted before their page is
 * removed.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.TouchScreenButton;
import obvatia.bl.pwb.TouchScreenPage;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of TouchScreenPage: the rows of table TOUCHSCREENPAGE, the numbered pages of the
 * count buttons of a touch screen application (general, or of one customer), its buttons (a
 * product, size and finishing method each) in TOUCHSCREENBUTTON.
 */
@Repository
public class PDTouchScreenPage extends PersistenceDelegate<TouchScreenPage> implements IPDTouchScreenPage {

	/** The touch screen application of the bag tag soil count. */
	private static final int APPLICATION_BAGTAG_SOILCOUNT = 2;

	/** The type of merchandise of the products that are sold. */
	private static final int TYPEOFMERCHANDISE_SALES = 3;

	/**
	 * The key comes first, so both readData and selectPages rely on column 1 being
	 * TOUCHSCREENPAGE_ID. The trailing space lets "from" be appended directly.
	 */
	private static final String COLUMNS = "TSP.TOUCHSCREENPAGE_ID, TSP.APPLICATION_ID, TSP.PAGENUMBER, TSP.CUSTOMER_ID, TSP.DESCRIPTION, TSP.SYSTEMUSER_ID, TSP.TIMESTAMP ";

	public PDTouchScreenPage() {
		TABLENAME = "TOUCHSCREENPAGE";
		TABLENAME_ID = "TOUCHSCREENPAGE_ID";
		CREATE = "insert into TOUCHSCREENPAGE (APPLICATION_ID, PAGENUMBER, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, TOUCHSCREENPAGE_ID) values (" + getParams(7) + ")";
		LOAD = "select " + COLUMNS + "from TOUCHSCREENPAGE TSP where TSP.TOUCHSCREENPAGE_ID = ?";
		STORE = "update TOUCHSCREENPAGE set APPLICATION_ID = ?, PAGENUMBER = ?, CUSTOMER_ID = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TOUCHSCREENPAGE_ID = ?";
		REMOVE = "delete from TOUCHSCREENPAGE where TOUCHSCREENPAGE_ID = ?";
	}

	/**
	 * Fills the page from the row with its key and throws NO_DATA_FOUND when there is none. The
	 * buttons are loaded separately by loadDetails.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TouchScreenPage obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readData(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads from column 2 in COLUMNS order, so the result set must have been selected with
	 * COLUMNS. A NULL customer means a general page, available to every customer.
	 */
	private void readData(ResultSet rs, TouchScreenPage obj) throws SQLException {
		int col = 2;
		obj.setApplication(rs.getInt(col++));
		obj.setPageNumber(rs.getInt(col++));
		long customerID = rs.getLong(col++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		obj.setDescription(rs.getString(col++));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	/**
	 * The buttons of the page.
	 */
	@Override
	public void loadDetails(Transaction trans, TouchScreenPage obj) throws ServerArchipelException {
		// Passing -1, false and true turns off both filters, so every button of the page is
		// loaded.
		obj.setAllButtons(loadButtons(trans, obj.getID(), -1, false, true));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TouchScreenPage obj, long sysUserID) throws Exception {
		// Takes the next key before binding, so the inserted row and the returned ID agree.
		long id = getTableNextID(conn, "TOUCHSCREENPAGE");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TouchScreenPage obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds in the shared column order of CREATE and STORE, with the key last, where it fills
	 * either the key column or the where clause. The object's timestamp is set to the same instant
	 * that is written.
	 */
	private void bind(PreparedStatement stmt, TouchScreenPage obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		stmt.setInt(col++, obj.getApplication());
		stmt.setInt(col++, obj.getPageNumber());
		if (obj.getCustomer() != null) {
			stmt.setLong(col++, obj.getCustomer().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		obj.setTimestamp(now);
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// Deletes the page's buttons before the page row, so no button is left pointing at a
		// removed page.
		removeRecords(trans, "TOUCHSCREENBUTTON", "TOUCHSCREENPAGE_ID", id);
	}

	/**
	 * The buttons of the page in their order: without sales products with excludeSales, and
	 * (unless allProducts) only those in the product list of the customer (when given).
	 */
	private ArrayList<TouchScreenButton> loadButtons(Transaction trans, long pageID, long customerID, boolean excludeSales, boolean allProducts) throws ServerArchipelException {
		// The inner joins mean a button is returned only when its product, size and finishing
		// method rows all exist.
		StringBuilder sql = new StringBuilder("select TSB.TOUCHSCREENBUTTON_ID, P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, "
				+ "TSB.SYSTEMUSER_ID, TSB.TIMESTAMP from TOUCHSCREENBUTTON TSB, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM where TSB.TOUCHSCREENPAGE_ID = ? "
				+ "and P.PRODUCT_ID = TSB.PRODUCT_ID and SD.SIZEDEFINITION_ID = TSB.SIZEDEFINITION_ID and FM.FINISHINGMETHOD_ID = TSB.FINISHINGMETHOD_ID");
		if (excludeSales) {
			// The sales type is appended as a literal, so it adds no placeholder. A NULL type
			// counts as 0 and is kept.
			sql.append(" and nvl(P.TYPEOFMERCHANDISE, 0) <> ").append(TYPEOFMERCHANDISE_SALES);
		}
		// The product list filter applies only when allProducts is false and the customer key is
		// positive. With -1 or 0 every button passes.
		if (!allProducts && customerID > 0) {
			sql.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = TSB.PRODUCT_ID ")
					.append("and PLPC.SIZEDEFINITION_ID = TSB.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = TSB.FINISHINGMETHOD_ID)");
		}
		// Buttons come back in BUTTONNUMBER order.
		sql.append(" order by TSB.BUTTONNUMBER");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TouchScreenButton> result = new ArrayList<TouchScreenButton>();
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			stmt.setLong(1, pageID);
			// The condition repeats the one that added the subquery, so placeholder 2 is bound
			// exactly when it exists.
			if (!allProducts && customerID > 0) {
				stmt.setLong(2, customerID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				TouchScreenButton tsb = new TouchScreenButton(rs.getLong(col++));
				Product product = new Product(rs.getLong(col++));
				product.setCode(rs.getString(col++));
				tsb.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(col++));
				size.setCode(rs.getString(col++));
				tsb.setSizeDefinition(size);
				FinishingMethod fm = new FinishingMethod(rs.getLong(col++));
				fm.setCode(rs.getString(col++));
				tsb.setFinishingMethod(fm);
				tsb.setSystemUserID(rs.getLong(col++));
				tsb.setTimestamp(rs.getTimestamp(col++));
				result.add(tsb);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Binds the fixed parameters first, then the criteria's variables starting after them. For
	 * example, with two parameters the criteria begin at placeholder 3. Pass null for sc when its
	 * where fragment is not in the SQL.
	 */
	private ArrayList<TouchScreenPage> selectPages(Transaction trans, String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TouchScreenPage> result = new ArrayList<TouchScreenPage>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			if (sc != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TouchScreenPage page = new TouchScreenPage(rs.getLong(1));
				readData(rs, page);
				result.add(page);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int getMaxPageNumber(Transaction trans, int application) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl gives 0 for an application with no pages.
			stmt = trans.getConnection().prepareStatement("select nvl(max(PAGENUMBER), 0) from TOUCHSCREENPAGE where APPLICATION_ID = ?");
			stmt.setInt(1, application);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The pages of the application (mode) for the customer (its own and the general ones) that the
	 * criteria (on the columns of TOUCHSCREENPAGE, TSP) select, each with its buttons: without
	 * sales products with excludeSales, only the customer's products unless allProductsSetting.
	 */
	@Override
	public ArrayList getPagesAndTSB(Transaction trans, SelectionCriteria sc, long customerID, boolean excludeSales, boolean allProductsSetting, int mode)
			throws ServerArchipelException {
		// The criteria are passed to selectPages only when they produced a where fragment, which
		// keeps the placeholder count equal to the bound values. The mode is the APPLICATION_ID,
		// and both general pages and this customer's pages are returned in page number order.
		String sqlWhere = getSQLWhere(sc);
		ArrayList<TouchScreenPage> pages = selectPages(trans, "select " + COLUMNS + "from TOUCHSCREENPAGE TSP where TSP.APPLICATION_ID = ? "
				+ "and (TSP.CUSTOMER_ID is null or TSP.CUSTOMER_ID = ?)" + (sqlWhere != null ? " and " + sqlWhere : "") + " order by TSP.PAGENUMBER",
				sqlWhere != null ? sc : null, Integer.valueOf(mode), Long.valueOf(customerID));
		for (TouchScreenPage page : pages) {
			page.setAllButtons(loadButtons(trans, page.getID(), customerID, excludeSales, allProductsSetting));
		}
		return pages;
	}

	/**
	 * The pages of the bag tag soil count for the customer (its own and the general ones), each
	 * with the buttons of the products in the product list of the distribution point's customer.
	 */
	@Override
	public ArrayList<TouchScreenPage> getAllForBagTagSoilCount(Transaction trans, long customerID, long distributionPointID) throws ServerArchipelException {
		// Pages are chosen for the customer of the distribution point's department. The passed
		// customerID is used only when that subquery yields nothing or NULL.
		ArrayList<TouchScreenPage> pages = selectPages(trans, "select " + COLUMNS + "from TOUCHSCREENPAGE TSP where TSP.APPLICATION_ID = ? "
				+ "and (TSP.CUSTOMER_ID is null or TSP.CUSTOMER_ID = nvl((select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = ? "
				+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID), ?)) order by TSP.PAGENUMBER", null, Integer.valueOf(APPLICATION_BAGTAG_SOILCOUNT), Long.valueOf(distributionPointID),
				Long.valueOf(customerID));
		for (TouchScreenPage page : pages) {
			// The button filter uses the passed customerID, not the distribution point's customer,
			// and includes sales products. A customerID of 0 or less disables the product list
			// filter.
			page.setAllButtons(loadButtons(trans, page.getID(), customerID, false, false));
		}
		return pages;
	}

	@Override
	public boolean existsTouchScreenPageForApplication(Transaction trans, int applicationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from TOUCHSCREENPAGE where APPLICATION_ID = ?");
			stmt.setInt(1, applicationID);
			rs = stmt.executeQuery();
			// True when at least one page exists for the application. It returns false when there
			// is none, or when the error handler returns.
			return rs.next() && rs.getLong(1) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
