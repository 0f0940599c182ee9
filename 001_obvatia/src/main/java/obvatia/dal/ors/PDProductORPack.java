/*
 * Reads and writes a product's OR settings through one bind and one readData, whose column orders
 * must match CREATE, STORE and COLUMNS. The query methods build Oracle SQL from shared fragments
 * and bind values in the order their placeholders appear: first the fixed values gathered in a
 * list, then the SelectionCriteria from the next index. Single-value lookups go through
 * selectLong, which returns -1 for no row or NULL. loadPack turns a key that is not positive into
 * null, so "none" passes from -1 to null. Packs are loaded through IPDUniqueORPack and the product
 * row through IPDProduct.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.ors.ExpirationCode;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTOCode;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOORPackStatusControlCustomer;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ProductORPack: the rows of table PRODUCTORPACK, the OR pack settings of a product
 * (keyed by PRODUCT_ID; the product itself through IPDProduct): whether it is sterilized, its
 * treatment type, expiration code, assembly label layout, labels per pack, sterile days and the
 * minimum active stock. It also answers for the packs (UNIQUEORPACK) an item is in and for the OR
 * status control screens, which read the OR products on the packing notes (PACKINGNOTELINE).
 */
@Repository
public final class PDProductORPack extends PersistenceDelegate<ProductORPack> implements IPDProductORPack {

	/**
	 * Prefixed with the alias POP that LOAD gives the table; readData reads the settings from the
	 * column index it is handed.
	 */
	private static final String COLUMNS = "POP.STERILE, POP.TREATMENTTYPE_ID, POP.EXPIRATIONCODE_ID, POP.ASSEMBLYLABELLAYOUT_ID, POP.MINACTIVESTOCKLEVEL, "
			+ "POP.SYSTEMUSER_ID, POP.TIMESTAMP";

	/** The OR lines of the packing notes (PNL of PN, the product's OR pack settings in POP). */
	private static final String OR_LINES = "from PACKINGNOTELINE PNL, PACKINGNOTE PN, PRODUCTORPACK POP, PRODUCT P where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
			+ "and POP.PRODUCT_ID = PNL.PRODUCT_ID and P.PRODUCT_ID = PNL.PRODUCT_ID";

	/** The packs created for a packing note line (PNL). */
	private static final String PACKS_OF_LINE = "(select count(*) from UNIQUEORPACK UOP where UOP.ASSEMBLYPACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID "
			+ "and UOP.CANCELTIMESTAMP is null)";

	/**
	 * Used only by loadDetails, to load the product's own row into the same object.
	 */
	private IPDProduct pdProduct;
	/**
	 * Loads the packs that the lookups find through loadPack, and the pack rows of the status
	 * control details.
	 */
	private IPDUniqueORPack pdUniqueORPack;

	public PDProductORPack() {
		TABLENAME = "PRODUCTORPACK";
		TABLENAME_ID = "PRODUCT_ID";
		// PRODUCT_ID is the last column, as it is in STORE's where clause, so one bind serves both
		// statements.
		CREATE = "insert into PRODUCTORPACK (STERILE, TREATMENTTYPE_ID, EXPIRATIONCODE_ID, ASSEMBLYLABELLAYOUT_ID, MINACTIVESTOCKLEVEL, SYSTEMUSER_ID, TIMESTAMP, PRODUCT_ID) "
				+ "values (" + getParams(8) + ")";
		LOAD = "select " + COLUMNS + " from PRODUCTORPACK POP where POP.PRODUCT_ID = ?";
		STORE = "update PRODUCTORPACK set STERILE = ?, TREATMENTTYPE_ID = ?, EXPIRATIONCODE_ID = ?, ASSEMBLYLABELLAYOUT_ID = ?, MINACTIVESTOCKLEVEL = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTORPACK where PRODUCT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductORPack obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readData(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, ProductORPack obj, int col) throws SQLException {
		// getInt gives 0 when STERILE is NULL.
		obj.setSterile(rs.getInt(col++));
		long id = rs.getLong(col++);
		// wasNull is checked right after each key column, so a NULL key gives a null reference
		// rather than one with key 0.
		obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(id));
		id = rs.getLong(col++);
		obj.setExpirationCode(rs.wasNull() ? null : new ExpirationCode(id));
		id = rs.getLong(col++);
		obj.setAssemlyLabelLayout(rs.wasNull() ? null : new LabelLayout(id));
		obj.setMinActiveStockLevel(rs.getInt(col++));
	}

	/**
	 * The product itself (its own row), loaded after the OR pack settings.
	 */
	@Override
	public void loadDetails(Transaction trans, ProductORPack obj) throws ServerArchipelException {
		// Uses the same object and product key, so the settings and the product's own row fill one
		// ProductORPack.
		pdProduct.loadInfo(trans, obj);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		// No key is generated; the settings row takes the key of its product, which the object
		// already carries.
		bind(stmt, obj, sysUserID);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID);
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws SQLException {
		int col = 1;
		stmt.setInt(col++, obj.getSterile());
		// A missing reference is passed on as 0, which setKey writes as NULL.
		setKey(stmt, col++, obj.getTreatmentType() == null ? 0 : obj.getTreatmentType().getID());
		setKey(stmt, col++, obj.getExpirationCode() == null ? 0 : obj.getExpirationCode().getID());
		setKey(stmt, col++, obj.getAssemlyLabelLayout() == null ? 0 : obj.getAssemlyLabelLayout().getID());
		stmt.setInt(col++, obj.getMinActiveStockLevel());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// PRODUCT_ID is parameter 8 in both CREATE and STORE.
		stmt.setLong(col++, obj.getID());
	}

	private static void setKey(PreparedStatement stmt, int col, long id) throws SQLException {
		// A key of zero or less, as for missing or unsaved references, becomes NULL.
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	/**
	 * Binds the values in array order from index on; setObject picks the SQL type from each Java
	 * type, such as Long, String, Date or Timestamp.
	 */
	private void bindAll(PreparedStatement stmt, int index, Object[] params) throws SQLException {
		for (Object param : params) {
			stmt.setObject(index++, param);
		}
	}

	/**
	 * Returns the first column of the first row, or -1 when there is no row or the value is NULL.
	 * Example: count(*) always returns a row, so existsORPackForUniqueItem gets 0 or more, while
	 * max over no rows gives NULL and so -1.
	 */
	private long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			bindAll(stmt, 1, params);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				return rs.wasNull() ? -1 : value;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	private ArrayList<Long> selectIDs(Transaction trans, String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			bindAll(stmt, 1, params);
			if (sc != null) {
				// The criteria's placeholders follow the fixed ones in the SQL, so their binding
				// starts right after the last fixed value: with one fixed value at 1, the criteria
				// start at 2.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private UniqueORPack loadPack(Transaction trans, long packID) throws ServerArchipelException {
		// Maps the -1 of selectLong, or any key that is not positive, to null without running a
		// query.
		if (packID <= 0) {
			return null;
		}
		UniqueORPack pack = new UniqueORPack(packID);
		pdUniqueORPack.load(trans, pack);
		return pack;
	}

	/**
	 * The OR products with the expiration code that the criteria (on the columns of PRODUCT, P)
	 * select, loaded.
	 */
	@Override
	public ArrayList getAllProductsByExpirationCode(Transaction trans, long expirationCodeID, SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere gives null when the criteria add no condition; the criteria are then neither
		// appended nor bound.
		String sqlWhere = getSQLWhere(sc);
		ArrayList result = new ArrayList();
		// Every product key found is loaded as a full ProductORPack, one load per product, in the
		// order of the product code.
		for (Long id : selectIDs(trans, "select POP.PRODUCT_ID from PRODUCTORPACK POP, PRODUCT P where POP.EXPIRATIONCODE_ID = ? and P.PRODUCT_ID = POP.PRODUCT_ID"
				+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by P.CODE", sqlWhere != null ? sc : null, Long.valueOf(expirationCodeID))) {
			ProductORPack pop = new ProductORPack(id.longValue());
			load(trans, pop);
			result.add(pop);
		}
		return result;
	}

	/**
	 * The pack (loaded) that the item (a ragged item with isRaggedItem) is content of, the latest
	 * one first; null when it is in none.
	 */
	@Override
	public UniqueORPack getUniqueORPackWithContents(Transaction trans, long uniqueItemID, boolean isRaggedItem) throws ServerArchipelException {
		if (isRaggedItem) {
			// max yields exactly one value, or NULL when the ragged item has no contents row; NULL
			// becomes -1 and then null.
			return loadPack(trans, selectLong(trans, "select max(C.UNIQUEITEM_ID) from UNIQUEORPACKRAGCONTENTS RC, UNIQUEORPACKCONTENTS C where RC.RAGGEDITEM_ID = ? "
					+ "and C.UNIQUEORPACKCONTENTS_ID = RC.UNIQUEORPACKCONTENTS_ID", Long.valueOf(uniqueItemID)));
		}
		// Other items go through isORPackContents with every filter off, which yields the pack
		// with the highest key.
		return isORPackContents(trans, uniqueItemID, false, false, false, false);
	}

	/**
	 * The item as pack (loaded), or null when it is no pack.
	 */
	@Override
	public UniqueORPack getUniqueORPack(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		// Null when the item has no UNIQUEORPACK row.
		return loadPack(trans, selectLong(trans, "select UNIQUEORPACK_ID from UNIQUEORPACK where UNIQUEITEM_ID = ?", Long.valueOf(uniqueItemID)));
	}

	/**
	 * The events of the packs the item (a ragged item with isRagged) was in, the latest first, as
	 * rows {time, event, pack ID code, workstation, employee, charge number}.
	 */
	@Override
	public ArrayList getORHistory(Transaction trans, SelectionCriteria sc, long uniqueItemID, boolean isRagged) throws ServerArchipelException {
		// The subquery gives the unique items of the packs that list the item as contents, through
		// the ragged or the unique contents table; it holds the single placeholder of each union
		// branch.
		String packsOfItem = isRagged
				? "select C.UNIQUEITEM_ID from UNIQUEORPACKRAGCONTENTS RC, UNIQUEORPACKCONTENTS C where RC.RAGGEDITEM_ID = ? and C.UNIQUEORPACKCONTENTS_ID = RC.UNIQUEORPACKCONTENTS_ID"
				: "select C.UNIQUEITEM_ID from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C where UC.UNIQUEITEM_ID = ? and C.UNIQUEORPACKCONTENTS_ID = UC.UNIQUEORPACKCONTENTS_ID";
		// Each entry is {event name, timestamp column, employee column}; the loop builds one union
		// branch per entry, so adding an event needs only its two columns here.
		String[][] events = { { "ASSEMBLED", "ASSEMBLEENDTIMESTAMP", "ASSEMBLEEMPLOYEE_ID" }, { "LOADED", "LOADTIMESTAMP", "LOADEMPLOYEE_ID" },
				{ "DELIVERED", "DELIVERYTIMESTAMP", "DELIVERYEMPLOYEE_ID" }, { "CANCELLED", "CANCELTIMESTAMP", "CANCELEMPLOYEE_ID" },
				{ "RECALLED", "RECALLTIMESTAMP", "RECALLEMPLOYEE_ID" } };
		StringBuilder sql = new StringBuilder();
		for (String[] event : events) {
			if (sql.length() > 0) {
				sql.append(" union all ");
			}
			// A branch yields the time, the event name, the pack's PRIMARYID, a NULL fourth
			// column, the employee's name and the charge number, and it keeps only the packs where
			// that event's timestamp is set.
			sql.append("select UOP.").append(event[1]).append(", '").append(event[0]).append("', UI.PRIMARYID, cast(null as varchar2(4000)), ")
					.append("(select E.NAME from EMPLOYEE E where E.EMPLOYEE_ID = UOP.").append(event[2]).append("), UOP.CHARGENUMBER ")
					.append("from UNIQUEORPACK UOP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID and UOP.").append(event[1])
					.append(" is not null and UOP.UNIQUEITEM_ID in (").append(packsOfItem).append(")");
		}
		// The sterilization branch takes its time and employee from UNIQUEORPACKSTERILE and the
		// charge number from the sterilization run, giving one row per sterilization of the pack.
		sql.append(" union all select UOPS.STERILIZATIONTIMESTAMP, 'STERILIZED', UI.PRIMARYID, cast(null as varchar2(4000)), ")
				.append("(select E.NAME from EMPLOYEE E where E.EMPLOYEE_ID = UOPS.STERILIZATIONEMPLOYEE_ID), SR.CHARGENUMBER ")
				.append("from UNIQUEORPACKSTERILE UOPS, UNIQUEITEM UI, STERILIZATIONRUN SR where UI.UNIQUEITEM_ID = UOPS.UNIQUEITEM_ID ")
				.append("and SR.STERILIZATIONRUN_ID = UOPS.STERILIZATIONRUN_ID and UOPS.UNIQUEITEM_ID in (").append(packsOfItem).append(")");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			// Ordering by the first column (the time) descending puts the latest event first
			// across all branches.
			stmt = trans.getConnection().prepareStatement("select * from (" + sql + ") order by 1 desc");
			// Every branch holds packsOfItem once, so five events plus the sterilization branch
			// need six parameters, all set to the item's key.
			for (int i = 1; i <= events.length + 1; i++) {
				stmt.setLong(i, uniqueItemID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes one list of six values, in the order of the select.
				result.add(new ArrayList<Object>(Arrays.asList(rs.getTimestamp(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6))));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The OR pack settings (loaded) of the product, or of the product of the unique item with the
	 * key; null when there are none.
	 */
	@Override
	public ProductORPack getProductOrPack(Transaction trans, long id) throws ServerArchipelException {
		// nvl takes the key itself when it is an OR product, and otherwise the OR product of the
		// unique item with that key. Example: key 42 with no settings row but a unique item 42 of
		// OR product 9 gives 9; when neither matches, the result is NULL and so -1.
		long productID = selectLong(trans, "select nvl((select POP.PRODUCT_ID from PRODUCTORPACK POP where POP.PRODUCT_ID = ?), "
				+ "(select POP.PRODUCT_ID from UNIQUEITEM UI, PRODUCTORPACK POP where UI.UNIQUEITEM_ID = ? and POP.PRODUCT_ID = UI.PRODUCT_ID)) from DUAL",
				Long.valueOf(id), Long.valueOf(id));
		// The -1 from selectLong arrives here, so null means neither route found OR settings.
		if (productID <= 0) {
			return null;
		}
		ProductORPack pop = new ProductORPack(productID);
		load(trans, pop);
		return pop;
	}

	@Override
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID, boolean checkDelivered) throws ServerArchipelException {
		// The overloads all end in the six-argument form, with the flags they do not take switched
		// off.
		return isORPackContents(trans, uniqueItemID, checkDelivered, false, false, false);
	}

	@Override
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID, boolean checkDelivered, boolean checkInscan) throws ServerArchipelException {
		return isORPackContents(trans, uniqueItemID, checkDelivered, checkInscan, false, false);
	}

	/**
	 * The latest pack (loaded) that holds the unique item: with checkDelivered one not delivered
	 * yet, with checkInscan one not scanned in again, with checkCanceled one not cancelled, with
	 * checkRecalled one not recalled; null when there is none.
	 */
	@Override
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID, boolean checkDelivered, boolean checkInscan, boolean checkCanceled, boolean checkRecalled)
			throws ServerArchipelException {
		// Each flag adds a "still open" condition on the pack, and max then takes the highest pack
		// key among the packs left. Example: with checkDelivered, an item in packs 5 (delivered)
		// and 8 (not delivered) gives 8; if both are delivered, NULL and so null.
		String sql = "select max(UOP.UNIQUEORPACK_ID) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C, UNIQUEORPACK UOP where UC.UNIQUEITEM_ID = ? "
				+ "and C.UNIQUEORPACKCONTENTS_ID = UC.UNIQUEORPACKCONTENTS_ID and UOP.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
				+ (checkDelivered ? " and UOP.DELIVERYTIMESTAMP is null" : "") + (checkInscan ? " and UOP.INSCANTIMESTAMP is null" : "")
				+ (checkCanceled ? " and UOP.CANCELTIMESTAMP is null" : "") + (checkRecalled ? " and UOP.RECALLTIMESTAMP is null" : "");
		return loadPack(trans, selectLong(trans, sql, Long.valueOf(uniqueItemID)));
	}

	@Override
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		return isORPackContents(trans, uniqueItemID, false, false, false, false);
	}

	/**
	 * The conditions of the status control screens on the OR lines: customer, delivery point,
	 * processing and receiving business unit, delivery dates and (showForOr 1) only sterilized
	 * products; the parameters are added to params.
	 */
	private String statusControlConditions(ArrayList<Object> params, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr,
			Date fromDate, Date toDate) {
		// Each condition and its parameter are added together in the same order, so the callers
		// append this SQL where its placeholders come before the criteria's, and bind params
		// first.
		StringBuilder sql = new StringBuilder();
		// The customer is reached through the note's distribution point, its department and the
		// department's customer.
		if (customerID > 0) {
			sql.append(" and exists (select 1 from DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID ")
					.append("and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)");
			params.add(Long.valueOf(customerID));
		}
		if (deliveryPointID > 0) {
			sql.append(" and PN.DELIVERYPOINT_ID = ?");
			params.add(Long.valueOf(deliveryPointID));
		}
		if (procBUID > 0) {
			sql.append(" and PN.PROCESSBUSINESSUNIT_ID = ?");
			params.add(Long.valueOf(procBUID));
		}
		if (deliverToBUID > 0) {
			sql.append(" and PN.INVOICEBUSINESSUNIT_ID = ?");
			params.add(Long.valueOf(deliverToBUID));
		}
		// Only the value 1 filters, comparing STERILE as the text '1'; any other value shows
		// sterile and non-sterile products alike.
		if (showForOr == 1) {
			sql.append(" and POP.STERILE = '1'");
		}
		if (fromDate != null) {
			sql.append(" and PN.DELIVERYDATE >= ?");
			params.add(fromDate);
		}
		if (toDate != null) {
			sql.append(" and PN.DELIVERYDATE <= ?");
			params.add(toDate);
		}
		return sql.toString();
	}

	/** The customer name of the packing note (PN). */
	private static final String CUSTOMER_NAME = "(select C.NAME from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
			+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID)";

	/**
	 * The pack labels of the OR products on the packing notes per product, customer and delivery
	 * point: how many are needed and how many were printed (showLabels 1: only those not all
	 * printed yet).
	 */
	@Override
	public ArrayList getORLabelsInfo(Transaction trans, SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID,
			int showForOr, Date fromDate, Date toDate) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		String sqlWhere = getSQLWhere(sc);
		// NEEDED sums the quantities to deliver of the group's lines, counting NULL as 0; PRINTED
		// sums the uncancelled packs of those lines.
		String sql = "select P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, " + CUSTOMER_NAME + " CUSTOMERNAME, (select DLP.CODE from DELIVERYPOINT DLP "
				+ "where DLP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID) DELIVERYPOINTCODE, sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)) NEEDED, sum(" + PACKS_OF_LINE + ") PRINTED "
				+ OR_LINES + statusControlConditions(params, customerID, deliveryPointID, procBUID, deliverToBUID, showForOr, fromDate, toDate)
				+ (sqlWhere != null ? " and " + sqlWhere : "")
				+ " group by P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYPOINT_ID"
				+ (showLabels == 1 ? " having sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)) > sum(" + PACKS_OF_LINE + ")" : "") + " order by 2, 4, 5";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOORPackStatusControlLabels> result = new ArrayList<DTOORPackStatusControlLabels>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// The status condition values come first, then the criteria from the next index,
			// matching their order in the SQL.
			bindAll(stmt, 1, params.toArray());
			if (sqlWhere != null) {
				doBindVariables(params.size() + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOORPackStatusControlLabels dto = new DTOORPackStatusControlLabels();
				dto.setProductID(rs.getLong(1));
				dto.setProductCode(rs.getString(2));
				dto.setProductDescription(rs.getString(3));
				dto.setCustomerName(rs.getString(4));
				dto.setDeliveryPoint(rs.getString(5));
				dto.setQuantityNeeded(rs.getInt(6));
				dto.setQuantityPrinted(rs.getInt(7));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The packing notes with OR products: number, customer, delivery point, delivery date and the
	 * OR quantity (showLabels 1: only those whose packs are not all made yet).
	 */
	@Override
	public ArrayList getORCustomerInfo(Transaction trans, SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID,
			long deliverToBUID, int showForOr, Date fromDate, Date toDate) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		String sqlWhere = getSQLWhere(sc);
		// Column 3 is the customer number and column 4 the name, both reached through the note's
		// distribution point.
		String sql = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, (select C.CUSTOMERNUMBER from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C "
				+ "where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID), " + CUSTOMER_NAME + ", "
				+ "(select DLP.CODE from DELIVERYPOINT DLP where DLP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID), PN.DELIVERYDATE, sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)) "
				+ OR_LINES + statusControlConditions(params, customerID, deliveryPointID, procBUID, deliverToBUID, showForOr, fromDate, toDate)
				+ (sqlWhere != null ? " and " + sqlWhere : "")
				+ " group by PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYPOINT_ID, PN.DELIVERYDATE"
				+ (showLabels == 1 ? " having sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)) > sum(" + PACKS_OF_LINE + ")" : "") + " order by PN.DELIVERYDATE, PN.NOTENUMBER";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOORPackStatusControlCustomer> result = new ArrayList<DTOORPackStatusControlCustomer>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			bindAll(stmt, 1, params.toArray());
			if (sqlWhere != null) {
				doBindVariables(params.size() + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOORPackStatusControlCustomer dto = new DTOORPackStatusControlCustomer();
				dto.setPackingNoteID(rs.getLong(1));
				dto.setPackingNoteNumber(rs.getString(2));
				dto.setCustomerNumber(rs.getString(3));
				dto.setCustomerName(rs.getString(4));
				dto.setDeliveryPoint(rs.getString(5));
				dto.setDeliveryDate(rs.getDate(6));
				dto.setQuantity(rs.getInt(7));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The packs made for the lines of the packing note.
	 */
	@Override
	public ArrayList getORCustomerDetailsInfo(Transaction trans, long packingNoteID) throws ServerArchipelException {
		ArrayList<DTOORPackStatusControlPacks> result = new ArrayList<DTOORPackStatusControlPacks>();
		// The packs are found through their assembly packing note line, in key order, cancelled
		// ones included.
		for (Long packID : selectIDs(trans, "select UOP.UNIQUEORPACK_ID from UNIQUEORPACK UOP, PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? "
				+ "and UOP.ASSEMBLYPACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID order by UOP.UNIQUEORPACK_ID", null, Long.valueOf(packingNoteID))) {
			// One load per pack; packs for which the loader returns null are left out.
			DTOORPackStatusControlPacks dto = pdUniqueORPack.loadPackForSterilizationRunStatusControl(trans, packID.longValue());
			if (dto != null) {
				result.add(dto);
			}
		}
		return result;
	}

	/**
	 * The packing note lines (keys) of the OR pack in the size and finishing method (when given)
	 * that still need packs, for the processing business unit, the oldest delivery first.
	 */
	@Override
	public ArrayList getOROrders(Transaction trans, long orPackID, long sizeDefinitionID, long finishingMethodID, long procBUID, long packerID, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		// The OR pack is the product of the line; the optional filters below are appended in the
		// same order as their values are added.
		StringBuilder sql = new StringBuilder("select PNL.PACKINGNOTELINE_ID " + OR_LINES + " and PNL.PRODUCT_ID = ?");
		params.add(Long.valueOf(orPackID));
		if (sizeDefinitionID > 0) {
			sql.append(" and PNL.SIZEDEFINITION_ID = ?");
			params.add(Long.valueOf(sizeDefinitionID));
		}
		if (finishingMethodID > 0) {
			sql.append(" and PNL.FINISHINGMETHOD_ID = ?");
			params.add(Long.valueOf(finishingMethodID));
		}
		if (procBUID > 0) {
			sql.append(" and PN.PROCESSBUSINESSUNIT_ID = ?");
			params.add(Long.valueOf(procBUID));
		}
		if (packerID > 0) {
			sql.append(" and PN.EMPLOYEE_ID = ?");
			params.add(Long.valueOf(packerID));
		}
		// Only lines that still need packs are kept: a line for 5 with 5 uncancelled packs is
		// done, while one with 3 packs is returned.
		sql.append(" and nvl(PNL.TOBEDELIVEREDAMOUNT, 0) > ").append(PACKS_OF_LINE);
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null) {
			sql.append(" and ").append(sqlWhere);
		}
		sql.append(" order by PN.DELIVERYDATE, PNL.PACKINGNOTELINE_ID");
		// The criteria are bound only when they add SQL, and their values follow the fixed ones.
		return new ArrayList(selectIDs(trans, sql.toString(), sqlWhere != null ? sc : null, params.toArray()));
	}

	/**
	 * Stores the labels a workstation printed (ORLABELSPERWORKSTATION) for the product: the row of
	 * the workstation and product gets the printed quantity; with deleteAll the workstation's rows
	 * are removed first.
	 */
	@Override
	public void saveOrUpdateORLabelsPerWorkstation(Transaction trans, DTOORPackStatusControlLabels info, boolean deleteAll) throws ServerArchipelException {
		// Without a workstation in the session, the rows are keyed with -1.
		long workstationID = getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
		PreparedStatement stmt = null;
		try {
			Connection conn = trans.getConnection();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// With deleteAll, the workstation's rows are removed before the update below, so the
			// product's row is then inserted anew.
			if (deleteAll) {
				stmt = conn.prepareStatement("delete from ORLABELSPERWORKSTATION where WORKSTATION_ID = ?");
				stmt.setLong(1, workstationID);
				stmt.executeUpdate();
				// Each statement is closed and cleared before the next is prepared, so the finally
				// block closes only the last one and none is closed twice.
				DbUtils.close(stmt);
				stmt = null;
			}
			// A call with deleteAll and no info only clears the workstation's rows.
			if (info == null) {
				return;
			}
			// The row is matched on workstation and product alone, and its quantity is replaced by
			// the printed quantity, not added to it.
			stmt = conn.prepareStatement("update ORLABELSPERWORKSTATION set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ? and PRODUCT_ID = ?");
			stmt.setInt(1, info.getQuantityPrinted());
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, now);
			stmt.setLong(4, workstationID);
			stmt.setLong(5, info.getProductID());
			int rows = stmt.executeUpdate();
			DbUtils.close(stmt);
			stmt = null;
			// No row was updated, so the product has none on this workstation yet and one is
			// inserted with the next key; the update and the insert share the same timestamp.
			if (rows == 0) {
				stmt = conn.prepareStatement("insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, WORKSTATION_ID, PRODUCT_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
						+ "values (?, ?, ?, ?, ?, ?)");
				stmt.setLong(1, getTableNextID(conn, "ORLABELSPERWORKSTATION"));
				stmt.setLong(2, workstationID);
				stmt.setLong(3, info.getProductID());
				stmt.setInt(4, info.getQuantityPrinted());
				stmt.setLong(5, trans.getSysUserID());
				stmt.setTimestamp(6, now);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The OR products (sterile ones, or others, when sterile is 0 or 1) on the packing notes of
	 * the business unit (processing) delivered from the packing date on (all products when
	 * productID is not positive), as rows {product key, code, description, quantity needed,
	 * packs made}.
	 */
	@Override
	public ArrayList getORProcessOrders(Transaction trans, long businessUnitID, long productID, int sterile, Long packingDate) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		// Columns 4 and 5 are the quantity needed and the uncancelled packs made, summed per
		// product.
		StringBuilder sql = new StringBuilder("select P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)), sum(" + PACKS_OF_LINE + ") " + OR_LINES
				+ " and PN.PROCESSBUSINESSUNIT_ID = ?");
		params.add(Long.valueOf(businessUnitID));
		if (productID > 0) {
			sql.append(" and P.PRODUCT_ID = ?");
			params.add(Long.valueOf(productID));
		}
		// Any other value of sterile adds no filter. nvl counts a missing STERILE as '0', and the
		// value is bound as the text "0" or "1".
		if (sterile == 0 || sterile == 1) {
			sql.append(" and nvl(POP.STERILE, '0') = ?");
			params.add(String.valueOf(sterile));
		}
		// The packing date is in milliseconds; null or a value that is not positive sets no lower
		// bound.
		if (packingDate != null && packingDate.longValue() > 0) {
			sql.append(" and PN.DELIVERYDATE >= ?");
			params.add(new Date(packingDate.longValue()));
		}
		sql.append(" group by P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION order by P.CODE");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			bindAll(stmt, 1, params.toArray());
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new ArrayList<Object>(Arrays.asList(Long.valueOf(rs.getLong(1)), rs.getString(2), rs.getString(3), Integer.valueOf(rs.getInt(4)),
						Integer.valueOf(rs.getInt(5)))));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * All OR products (key and code), in the order of the code.
	 */
	@Override
	public ArrayList getAllORProductsMinimalInfo(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = new ArrayList<Product>();
		try {
			// Only products with a settings row are listed, and each product carries only its key
			// and code.
			stmt = trans.getConnection().prepareStatement("select P.PRODUCT_ID, P.CODE from PRODUCTORPACK POP, PRODUCT P where P.PRODUCT_ID = POP.PRODUCT_ID order by P.CODE");
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				result.add(product);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int getLabelsPerORPack(Transaction trans, long productPackID) throws ServerArchipelException {
		long value = selectLong(trans, "select LABELSPERPACK from PRODUCTORPACK where PRODUCT_ID = ?", Long.valueOf(productPackID));
		// No row or a NULL value gives -1, which is reported as 0 labels.
		return value < 0 ? 0 : (int) value;
	}

	/**
	 * The earliest delivery date of the packing notes with OR lines still to be assembled that the
	 * criteria (on the columns of PACKINGNOTE, PN, and PACKINGNOTELINE, PNL) select; null when there
	 * are none.
	 */
	@Override
	public Date getFirstDateWithAssemblePacksData(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// The grouping condition is removed first because it names no column; the same criteria
		// object, now without it, is bound below.
		String sqlWhere = getSQLWhere(stripGrouping(sc));
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A line is still to be assembled while it has more to deliver than it has assembled,
			// with NULL counting as 0.
			stmt = trans.getConnection().prepareStatement("select min(PN.DELIVERYDATE) " + OR_LINES + " and nvl(PNL.TOBEDELIVEREDAMOUNT, 0) > nvl(PNL.ASSEMBLEDQUANTITY, 0)"
					+ (sqlWhere != null ? " and " + sqlWhere : ""));
			if (sqlWhere != null) {
				// The query has no fixed parameters, so only the criteria are bound.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// min over no rows still returns one row holding NULL, so getDate returns null in that
			// case as well.
			return rs.next() ? rs.getDate(1) : null;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** The criteria without the grouping condition GROUP_TYPE, which is no column. */
	private static SelectionCriteria stripGrouping(SelectionCriteria sc) {
		if (sc != null) {
			// The condition is removed from the criteria passed in, so the caller's object changes
			// too; a caller that needs GROUP_TYPE must read it first, as getDataForAssemblePacks
			// does.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("GROUP_TYPE");
			if (co != null) {
				sc.removeCondition(co);
			}
		}
		return sc;
	}

	/**
	 * The OR lines still to be assembled that the criteria (on the columns of PACKINGNOTE, PN, and
	 * PACKINGNOTELINE, PNL) select, with the quantities to deliver, assembled and to do: per
	 * packing note line with the condition GROUP_TYPE 3, else per product, size, finishing
	 * method, distribution point, delivery point and delivery date (keyed by the first of their
	 * lines).
	 */
	@Override
	public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		boolean perLine = false;
		if (sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("GROUP_TYPE");
			// Only a numeric value of 3 gives one row per line; any other value, or no condition,
			// groups the lines.
			perLine = co != null && co.value instanceof Number && ((Number) co.value).intValue() == 3;
		}
		// This must come after perLine is read, because stripping removes the GROUP_TYPE condition
		// from sc.
		String sqlWhere = getSQLWhere(stripGrouping(sc));
		// min picks the lowest line key in the group as the row's key; when grouping per line,
		// that key is the line itself.
		String sql = "select min(PNL.PACKINGNOTELINE_ID), PNL.PRODUCT_ID, P.CODE, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYPOINT_ID, "
				+ "(select DLP.CODE from DELIVERYPOINT DLP where DLP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID), PN.DELIVERYDATE, sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)), "
				+ "sum(nvl(PNL.ASSEMBLEDQUANTITY, 0)) " + OR_LINES + " and nvl(PNL.TOBEDELIVEREDAMOUNT, 0) > nvl(PNL.ASSEMBLEDQUANTITY, 0)"
				+ (sqlWhere != null ? " and " + sqlWhere : "")
				+ " group by " + (perLine ? "PNL.PACKINGNOTELINE_ID, " : "")
				+ "PNL.PRODUCT_ID, P.CODE, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYPOINT_ID, PN.DELIVERYDATE"
				+ " order by PN.DELIVERYDATE, P.CODE";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOAssemblePacks> result = new ArrayList<DTOAssemblePacks>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				DTOAssemblePacks dto = new DTOAssemblePacks(rs.getLong(col++));
				Product product = new Product(rs.getLong(col++));
				product.setCode(rs.getString(col++));
				dto.setProduct(product);
				dto.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
				dto.setFinishingMethod(new FinishingMethod(rs.getLong(col++)));
				long id = rs.getLong(col++);
				dto.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
				id = rs.getLong(col++);
				// wasNull must be taken before the code column is read, because it refers to the
				// last value read.
				boolean noDeliveryPoint = rs.wasNull();
				String code = rs.getString(col++);
				dto.setDeliveryPoint(noDeliveryPoint ? null : new DTOCode(id, code));
				dto.setDeliveryDate(rs.getDate(col++));
				int toDeliver = rs.getInt(col++);
				int assembled = rs.getInt(col++);
				dto.setToBeDeliveredQuantity(toDeliver);
				dto.setAssembledQuantity(assembled);
				// Example: 10 to deliver and 4 assembled leave 6 to do. The query keeps only lines
				// with more to deliver than assembled, so every group's to-do quantity is
				// positive.
				dto.setToDoQuantity(toDeliver - assembled);
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The labels still available for the product size and finishing method: those needed on the
	 * OR lines still to be assembled less the packs made for them.
	 */
	@Override
	public long getAvailableLabelsForProductID(Transaction trans, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Example: a line needing 5 with 2 packs adds 3, while one needing 4 with 4 packs is
		// excluded by the condition, giving 3; with no lines, nvl returns 0.
		long value = selectLong(trans, "select nvl(sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0) - " + PACKS_OF_LINE + "), 0) " + OR_LINES
				+ " and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ? and nvl(PNL.TOBEDELIVEREDAMOUNT, 0) > " + PACKS_OF_LINE,
				Long.valueOf(productID), Long.valueOf(sizeDefinitionID), Long.valueOf(finishingMethodID));
		// A negative value, including the -1 of selectLong, is reported as 0.
		return value < 0 ? 0 : value;
	}

	@Override
	public int getDaySterileForProduct(Transaction trans, long productID) throws ServerArchipelException {
		long value = selectLong(trans, "select DAYSSTERILE from PRODUCTORPACK where PRODUCT_ID = ?", Long.valueOf(productID));
		// A missing settings row or NULL days give 0.
		return value < 0 ? 0 : (int) value;
	}

	@Override
	public TreatmentType getTreatmentTypeFromProductORPack(Transaction trans, long productID) throws ServerArchipelException {
		long id = selectLong(trans, "select TREATMENTTYPE_ID from PRODUCTORPACK where PRODUCT_ID = ?", Long.valueOf(productID));
		// A missing row or NULL treatment type gives null.
		return id > 0 ? new TreatmentType(id) : null;
	}

	@Override
	public long getAssemblyLabelLayoutIDFromProductORPack(Transaction trans, long productID) throws ServerArchipelException {
		// Returns -1 when the product has no settings row or no layout.
		return selectLong(trans, "select ASSEMBLYLABELLAYOUT_ID from PRODUCTORPACK where PRODUCT_ID = ?", Long.valueOf(productID));
	}

	/**
	 * Whether the item is a pack (not cancelled).
	 */
	@Override
	public boolean existsORPackForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		// count(*) always returns a row, so -1 never occurs here, and any uncancelled pack row
		// makes the result true.
		return selectLong(trans, "select count(*) from UNIQUEORPACK where UNIQUEITEM_ID = ? and CANCELTIMESTAMP is null", Long.valueOf(uniqueItemID)) > 0;
	}

	/**
	 * Whether the cool-down of the last sterilization run of the pack is over (its cool-down time
	 * in minutes after its start); true when the pack was not sterilized or has no cool-down.
	 */
	@Override
	public boolean isORPackCooledDown(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		// COOLDOWNTIME is in minutes and date arithmetic counts days, so dividing by 1440 converts
		// it: a run started at 10:00 with 30 minutes is still cooling at 10:20 and done at 10:30.
		// The pack counts as cooled down when none of its runs is still cooling.
		return selectLong(trans, "select count(*) from UNIQUEORPACKSTERILE UOPS, STERILIZATIONRUN SR where UOPS.UNIQUEITEM_ID = ? "
				+ "and SR.STERILIZATIONRUN_ID = UOPS.STERILIZATIONRUN_ID and SR.COOLDOWNSTARTTIME is not null and nvl(SR.COOLDOWNTIME, 0) > 0 "
				+ "and SR.COOLDOWNSTARTTIME + SR.COOLDOWNTIME / 1440 > ?", Long.valueOf(uniqueItemID), new Timestamp(System.currentTimeMillis())) <= 0;
	}
}
