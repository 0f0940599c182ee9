/*
 * Maps the rows of CLEANROOMBATCHCOUNTCONTENT to objects and keeps the counts they came from in
 * step. Every full select starts with COLUMNS, whose three language placeholders bindLanguage
 * fills at positions 1 to 3, so query parameters start at 4, and readData reads the columns in
 * COLUMNS order. Changing a row's quantity or deleting the row is passed on as a difference to its
 * soil count line and delivery variation, based on the quantity remembered at load time. Lookups
 * by product, size, finishing method and customer container build their condition with
 * containerCondition and bind the container only when it is not null.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of CleanroomBatchCountContent: the rows of table CLEANROOMBATCHCOUNTCONTENT, the
 * counted (not uniquely coded) items of a customer in a cleanroom batch per product, size,
 * finishing method and customer container, with the soil count line and delivery variation their
 * count came from and the sterilization run they went through.
 */
@Repository
public final class PDCleanroomBatchCountContent extends PersistenceDelegate<CleanroomBatchCountContent> implements IPDCleanroomBatchCountContent {

	/**
	 * Thirteen table columns come first, then code and description of product, size and finishing
	 * method as columns 14 to 19; readData depends on this order.
	 */
	private static final String COLUMNS = "CBCC.CLEANROOMBATCHCOUNTCONTENT_ID, CBCC.CLEANROOMBATCHCUSTOMER_ID, CBCC.PRODUCT_LINK_ID, CBCC.SIZEDEFINITION_LINK_ID, "
			+ "CBCC.FINISHINGMETHOD_ID, CBCC.CUSTOMERCONTAINER, CBCC.QUANTITY, CBCC.DELIVERYVARIATIONS_ID, CBCC.PRODUCTWEIGHT, CBCC.SOILCOUNT_ID, "
			+ "CBCC.ENTRYWORKSTATION_ID, CBCC.SYSTEMUSER_ID, CBCC.TIMESTAMP, "
			// code and description (in the session's language: the three "?") of product, size and
			// finishing method, as the count line window shows them
			+ "(select PL.CODE from PRODUCT_LINK PL where PL.PRODUCT_LINK_ID = CBCC.PRODUCT_LINK_ID), " + getCFsDescriptionSubSelect("CBCC.PRODUCT_LINK_ID", "PRODUCT_LINK") + ", "
			+ "(select SDL.CODE from SIZEDEFINITION_LINK SDL where SDL.SIZEDEFINITION_LINK_ID = CBCC.SIZEDEFINITION_LINK_ID), "
			+ getCFsDescriptionSubSelect("CBCC.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK") + ", "
			+ "(select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = CBCC.FINISHINGMETHOD_ID), " + getCFsDescriptionSubSelect("CBCC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " ";

	/** The rows of a batch (parameter) through their batch customer (alias CBCU). */
	private static final String OF_BATCH = "CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and CBCU.CLEANROOMBATCH_ID = ?";

	/**
	 * Loads the run found by getSterilizationRunForCleanroomBatchCountContent.
	 */
	private IPDSterilizationRun pdSterilizationRun;
	/**
	 * Loads the batch customer in loadDetails.
	 */
	private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;

	public PDCleanroomBatchCountContent() {
		TABLENAME = "CLEANROOMBATCHCOUNTCONTENT";
		TABLENAME_ID = "CLEANROOMBATCHCOUNTCONTENT_ID";
		// The key is the thirteenth and last parameter in both CREATE and STORE, so bind writes it
		// after the timestamp for both.
		CREATE = "insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CUSTOMERCONTAINER, "
				+ "QUANTITY, DELIVERYVARIATIONS_ID, PRODUCTWEIGHT, SOILCOUNT_ID, ENTRYWORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP, CLEANROOMBATCHCOUNTCONTENT_ID) values ("
				+ getParams(13) + ")";
		LOAD = "select " + COLUMNS + "from CLEANROOMBATCHCOUNTCONTENT CBCC where CBCC.CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		STORE = "update CLEANROOMBATCHCOUNTCONTENT set CLEANROOMBATCHCUSTOMER_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, "
				+ "CUSTOMERCONTAINER = ?, QUANTITY = ?, DELIVERYVARIATIONS_ID = ?, PRODUCTWEIGHT = ?, SOILCOUNT_ID = ?, ENTRYWORKSTATION_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CleanroomBatchCountContent obj) throws Exception {
		// LOAD has the three language placeholders of COLUMNS before its where clause, so the key
		// is parameter 4.
		bindLanguage(stmt);
		stmt.setLong(4, obj.getID());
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
	 * The batch customer of the row with its distribution point, department and customer, as the
	 * count line window shows them.
	 */
	@Override
	public void loadDetails(Transaction trans, CleanroomBatchCountContent obj) throws ServerArchipelException {
		if (obj.getCleanroomBatchCustomer() != null) {
			pdCleanroomBatchCustomer.load(trans, obj.getCleanroomBatchCustomer());
		}
	}

	/** The language of the descriptions of COLUMNS. */
	private static void bindLanguage(PreparedStatement stmt) throws SQLException {
		// The same language fills all three descriptions, so a caller's own parameters must start
		// at 4.
		long languageID = getSession().getCurrentLanguage().getID();
		for (int i = 1; i <= 3; i++) {
			stmt.setLong(i, languageID);
		}
	}

	private void readData(ResultSet rs, CleanroomBatchCountContent obj) throws SQLException {
		// Column 1, the key, is not read here: select passes it to the constructor, and in
		// loadInfo the object already has it.
		int col = 2;
		long id = rs.getLong(col++);
		obj.setCleanroomBatchCustomer(rs.wasNull() ? null : new CleanroomBatchCustomer(id));
		id = rs.getLong(col++);
		obj.setProductLink(rs.wasNull() ? null : new ProductLink(id));
		id = rs.getLong(col++);
		obj.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(id));
		id = rs.getLong(col++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		obj.setCustomerContainer(rs.getString(col++));
		obj.setQuantity(rs.getInt(col++));
		// The loaded quantity is kept so that updateSoilCountLine and updateDeliveryVariations
		// pass on only the change.
		obj.setQuantityOld(obj.getQuantity());
		id = rs.getLong(col++);
		obj.setDeliveryVariations(rs.wasNull() ? null : new DeliveryVariations(id));
		// A NULL weight reads as 0.
		obj.setProductWeight(rs.getDouble(col++));
		id = rs.getLong(col++);
		obj.setSoilCount(rs.wasNull() ? null : new SoilCount(id));
		id = rs.getLong(col++);
		obj.setEntryWorkstation(rs.wasNull() ? null : new Workstation(id));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
		// Code and description are read even when the reference is null, so that reading stays in
		// step with the columns of the next pair.
		String code = rs.getString(col++);
		String description = rs.getString(col++);
		if (obj.getProductLink() != null) {
			obj.getProductLink().setCode(code);
			obj.getProductLink().setDescription(description);
		}
		code = rs.getString(col++);
		description = rs.getString(col++);
		if (obj.getSizeDefinitionLink() != null) {
			obj.getSizeDefinitionLink().setCode(code);
			obj.getSizeDefinitionLink().setDescription(description);
		}
		code = rs.getString(col++);
		description = rs.getString(col++);
		if (obj.getFinishingMethod() != null) {
			obj.getFinishingMethod().setCode(code);
			obj.getFinishingMethod().setDescription(description);
		}
	}

	private static void setKey(PreparedStatement stmt, int col, Object po) throws SQLException {
		// Accepts any object: null, an object that is not a PersistentObject, or a key of 0 or
		// less all bind NUMERIC NULL.
		if (po instanceof PersistentObject && ((PersistentObject) po).getID() > 0) {
			stmt.setLong(col, ((PersistentObject) po).getID());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID) throws Exception {
		// The caller gets the new key only from the return value.
		long id = getTableNextID(conn, "CLEANROOMBATCHCOUNTCONTENT");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Writes all thirteen parameters in CREATE and STORE order with the key last, and sets the
	 * object's timestamp to the one written so it matches the row.
	 */
	private void bind(PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		setKey(stmt, col++, obj.getCleanroomBatchCustomer());
		setKey(stmt, col++, obj.getProductLink());
		setKey(stmt, col++, obj.getSizeDefinitionLink());
		setKey(stmt, col++, obj.getFinishingMethod());
		stmt.setString(col++, obj.getCustomerContainer());
		stmt.setInt(col++, obj.getQuantity());
		setKey(stmt, col++, obj.getDeliveryVariations());
		stmt.setDouble(col++, obj.getProductWeight());
		setKey(stmt, col++, obj.getSoilCount());
		setKey(stmt, col++, obj.getEntryWorkstation());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		obj.setTimestamp(now);
	}

	/**
	 * Every sql passed here must select COLUMNS first: positions 1 to 3 take the language and
	 * params follow from 4, so a batch query binds the batch key at 4.
	 */
	private ArrayList<CleanroomBatchCountContent> select(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CleanroomBatchCountContent> result = new ArrayList<CleanroomBatchCountContent>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			bindLanguage(stmt);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 4, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchCountContent cbcc = new CleanroomBatchCountContent(rs.getLong(1));
				readData(rs, cbcc);
				result.add(cbcc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Binds parameters from 1 with no language. No row gives 0, and so does a NULL value through
	 * getLong, so a min over no rows also gives 0.
	 */
	private long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Binds parameters from 1 with setObject; the row count is not returned.
	 */
	private void update(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The condition on the customer container (alias CBCC), with or without a parameter. */
	private static String containerCondition(String customerContainer) {
		// SQL "= NULL" never matches, so a null container needs "is null", and the caller must
		// then leave the container out of the parameters.
		return customerContainer != null ? " and CBCC.CUSTOMERCONTAINER = ?" : " and CBCC.CUSTOMERCONTAINER is null";
	}

	@Override
	public boolean areStillRecordsForCleanroomBatchCustomer(Transaction trans, long cleanroomBatchCustomerId) throws ServerArchipelException {
		return selectLong(trans, "select count(*) from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", Long.valueOf(cleanroomBatchCustomerId)) > 0;
	}

	/**
	 * The key of the row of the batch customer for the product, size, finishing method and
	 * customer container of the object; 0 when there is none.
	 */
	@Override
	public long getUnique(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// The object's batch customer, product, size and finishing method must be set; if one is
		// null, a NullPointerException results.
		return getExistingCleanroomBatchCountContent(trans, cbcc.getCleanroomBatchCustomer().getID(), cbcc);
	}

	@Override
	public long getExistingCleanroomBatchCountContent(Transaction trans, long cleanroomBatchCustomerID, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		String sql = "select min(CBCC.CLEANROOMBATCHCOUNTCONTENT_ID) from CLEANROOMBATCHCOUNTCONTENT CBCC where CBCC.CLEANROOMBATCHCUSTOMER_ID = ? "
				+ "and CBCC.PRODUCT_LINK_ID = ? and CBCC.SIZEDEFINITION_LINK_ID = ? and CBCC.FINISHINGMETHOD_ID = ?" + containerCondition(cbcc.getCustomerContainer());
		Long productID = Long.valueOf(cbcc.getProductLink().getID());
		Long sizeID = Long.valueOf(cbcc.getSizeDefinitionLink().getID());
		Long fmID = Long.valueOf(cbcc.getFinishingMethod().getID());
		if (cbcc.getCustomerContainer() != null) {
			// With a container there are five parameters, otherwise four, matching
			// containerCondition.
			return selectLong(trans, sql, Long.valueOf(cleanroomBatchCustomerID), productID, sizeID, fmID, cbcc.getCustomerContainer());
		}
		return selectLong(trans, sql, Long.valueOf(cleanroomBatchCustomerID), productID, sizeID, fmID);
	}

	@Override
	public void updateByAddingToColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, int value) throws ServerArchipelException {
		// The cast sends the call to the overload taking a double instead of back into this one.
		updateByAddingToColumn(trans, tableName, keyColumn, keyValue, columnName, (double) value);
	}

	/**
	 * Gives the rows of the batch for the product, size, finishing method and customer container
	 * of the details the sterilization run.
	 */
	@Override
	public void updateSterilizationRunForCleanroomBatchCountContent(Transaction trans, long sterilizationRunId, long cleanroomBatchId, DTOCleanroomBatchDetails dto)
			throws ServerArchipelException {
		String sql = "update CLEANROOMBATCHCOUNTCONTENT set STERILIZATIONRUN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCOUNTCONTENT_ID in "
				+ "(select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU where " + OF_BATCH
				+ " and CBCC.PRODUCT_LINK_ID = ? and CBCC.SIZEDEFINITION_LINK_ID = ? and CBCC.FINISHINGMETHOD_ID = ?" + containerCondition(dto.getCustomerContainer()) + ")";
		// Eight values in placeholder order: run, user, timestamp, batch, product, size, finishing
		// method, container.
		Object[] params = { Long.valueOf(sterilizationRunId), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(cleanroomBatchId),
				Long.valueOf(dto.getProductID()), Long.valueOf(dto.getSizeID()), Long.valueOf(dto.getFinishingMethodID()), dto.getCustomerContainer() };
		// Without a container the condition has no placeholder, so only the first seven values are
		// bound.
		update(trans, sql, dto.getCustomerContainer() != null ? params : java.util.Arrays.copyOf(params, 7));
	}

	/**
	 * The rows of the batch whose count came from a soil count.
	 */
	@Override
	public List<CleanroomBatchCountContent> getCleanroomBatchCountsForSoilCount(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		// The batch key is the fourth parameter, after the three languages of COLUMNS.
		return select(trans, "select " + COLUMNS + "from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU where " + OF_BATCH
				+ " and CBCC.SOILCOUNT_ID is not null order by CBCC.CLEANROOMBATCHCOUNTCONTENT_ID", Long.valueOf(cleanroomBatchID));
	}

	/**
	 * Adds the change of the row's quantity (against the quantity it had) to the count of the
	 * soil count line it came from.
	 */
	@Override
	public void updateSoilCountLine(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// Relies on getQuantityOld still holding the quantity read by readData: a row loaded with
		// 10 and changed to 12 adds 2 to COUNTED, and changed to 7 it adds -3.
		addToSoilCountLine(trans, cbcc, cbcc.getQuantity() - cbcc.getQuantityOld());
	}

	/**
	 * Adds the change of the row's quantity to the amount of the delivery variation it came from.
	 */
	@Override
	public void updateDeliveryVariations(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		addToDeliveryVariations(trans, cbcc, cbcc.getQuantity() - cbcc.getQuantityOld());
	}

	@Override
	public void deleteCleanroomBatchCountContentUpdateSoilCountLine(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// Removing a row takes its whole quantity off, so a row of 10 adds -10.
		addToSoilCountLine(trans, cbcc, -cbcc.getQuantity());
	}

	@Override
	public void deleteCleanroomBatchCountContentUpdateDV(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		addToDeliveryVariations(trans, cbcc, -cbcc.getQuantity());
	}

	private void addToSoilCountLine(Transaction trans, CleanroomBatchCountContent cbcc, int quantity) throws ServerArchipelException {
		// There is nothing to do without a soil count or when the change is zero.
		if (cbcc.getSoilCount() == null || quantity == 0) {
			return;
		}
		// nvl counts a NULL COUNTED as 0. Every line of the soil count with the row's product,
		// size and finishing method is changed, so those three references must be set.
		update(trans, "update SOILCOUNTLINE set COUNTED = nvl(COUNTED, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNT_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?", Integer.valueOf(quantity), Long.valueOf(trans.getSysUserID()),
				new Timestamp(System.currentTimeMillis()), Long.valueOf(cbcc.getSoilCount().getID()), Long.valueOf(cbcc.getProductLink().getID()),
				Long.valueOf(cbcc.getSizeDefinitionLink().getID()), Long.valueOf(cbcc.getFinishingMethod().getID()));
	}

	private void addToDeliveryVariations(Transaction trans, CleanroomBatchCountContent cbcc, int quantity) throws ServerArchipelException {
		// The instanceof check also rejects null.
		if (!(cbcc.getDeliveryVariations() instanceof PersistentObject) || quantity == 0) {
			return;
		}
		// nvl counts a NULL AMOUNT as 0.
		update(trans, "update DELIVERYVARIATIONS set AMOUNT = nvl(AMOUNT, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYVARIATIONS_ID = ?",
				Integer.valueOf(quantity), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()),
				Long.valueOf(((PersistentObject) cbcc.getDeliveryVariations()).getID()));
	}

	/**
	 * The sterilization run of the first row of the batch for the product, size, finishing method
	 * and customer container of the details, loaded; null when it has none.
	 */
	@Override
	public SterilizationRun getSterilizationRunForCleanroomBatchCountContent(Transaction trans, long cleanroomBatchID, DTOCleanroomBatchDetails dto) throws ServerArchipelException {
		// When several rows match, the lowest run key is used; min ignores rows that have no run.
		String sql = "select min(CBCC.STERILIZATIONRUN_ID) from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU where " + OF_BATCH
				+ " and CBCC.PRODUCT_LINK_ID = ? and CBCC.SIZEDEFINITION_LINK_ID = ? and CBCC.FINISHINGMETHOD_ID = ?" + containerCondition(dto.getCustomerContainer());
		long id;
		if (dto.getCustomerContainer() != null) {
			id = selectLong(trans, sql, Long.valueOf(cleanroomBatchID), Long.valueOf(dto.getProductID()), Long.valueOf(dto.getSizeID()),
					Long.valueOf(dto.getFinishingMethodID()), dto.getCustomerContainer());
		} else {
			id = selectLong(trans, sql, Long.valueOf(cleanroomBatchID), Long.valueOf(dto.getProductID()), Long.valueOf(dto.getSizeID()),
					Long.valueOf(dto.getFinishingMethodID()));
		}
		// No matching row, or matching rows without a run, gives 0 from selectLong.
		if (id <= 0) {
			return null;
		}
		SterilizationRun run = new SterilizationRun(id);
		pdSterilizationRun.loadInfo(trans, run);
		return run;
	}

	@Override
	public List<CleanroomBatchCountContent> getOldCleanroomBatchCounts(Transaction trans, long cleanroomBatchCustomerID) throws ServerArchipelException {
		// Returns the same rows as getCleanroomBatchCountContents, with their batch customers
		// loaded.
		return getCleanroomBatchCountContents(trans, cleanroomBatchCustomerID);
	}

	/**
	 * Moves the rows (or only the row cleanroomBatchCountContentID when positive) of one batch
	 * customer to another.
	 */
	@Override
	public void updateCleanroomBatchCustomer(Transaction trans, long oldCleanroomBatchCustomerID, long newCleanroomBatchCustomerID, long cleanroomBatchCountContentID)
			throws ServerArchipelException {
		// The old customer condition stays in the single-row case too, so a row that belongs to
		// another customer is not moved.
		String sql = "update CLEANROOMBATCHCOUNTCONTENT set CLEANROOMBATCHCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCUSTOMER_ID = ?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A key of 0 or less moves every row of the old customer.
		if (cleanroomBatchCountContentID > 0) {
			update(trans, sql + " and CLEANROOMBATCHCOUNTCONTENT_ID = ?", Long.valueOf(newCleanroomBatchCustomerID), Long.valueOf(trans.getSysUserID()), now,
					Long.valueOf(oldCleanroomBatchCustomerID), Long.valueOf(cleanroomBatchCountContentID));
		} else {
			update(trans, sql, Long.valueOf(newCleanroomBatchCustomerID), Long.valueOf(trans.getSysUserID()), now, Long.valueOf(oldCleanroomBatchCustomerID));
		}
	}

	@Override
	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(Transaction trans, long cleanroomBatchCustomerID) throws ServerArchipelException {
		List<CleanroomBatchCountContent> result = select(trans, "select " + COLUMNS
				+ "from CLEANROOMBATCHCOUNTCONTENT CBCC where CBCC.CLEANROOMBATCHCUSTOMER_ID = ? order by CBCC.CLEANROOMBATCHCOUNTCONTENT_ID", Long.valueOf(cleanroomBatchCustomerID));
		// the rows as the content window of the batch lists them
		for (CleanroomBatchCountContent cbcc : result) {
			// Costs one extra load per row, through pdCleanroomBatchCustomer.
			loadDetails(trans, cbcc);
		}
		return result;
	}

	/**
	 * The quantity counted into the batch for the product, size and finishing method of the soil
	 * count line and the customer container.
	 */
	@Override
	public int getQuantityForSoilCountLine(Transaction trans, long cleanroomBatchID, SoilCountLine scl, String customerContainer) throws ServerArchipelException {
		// nvl gives 0 when nothing matches, so the result is never NULL; the sum is then narrowed
		// to int.
		String sql = "select nvl(sum(CBCC.QUANTITY), 0) from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU where " + OF_BATCH
				+ " and CBCC.PRODUCT_LINK_ID = ? and CBCC.SIZEDEFINITION_LINK_ID = ? and CBCC.FINISHINGMETHOD_ID = ?" + containerCondition(customerContainer);
		// The soil count line's product, size and finishing method must be set.
		Long productID = Long.valueOf(scl.getProduct().getID());
		Long sizeID = Long.valueOf(scl.getSizeDefinition().getID());
		Long fmID = Long.valueOf(scl.getFinishingMethod().getID());
		if (customerContainer != null) {
			return (int) selectLong(trans, sql, Long.valueOf(cleanroomBatchID), productID, sizeID, fmID, customerContainer);
		}
		return (int) selectLong(trans, sql, Long.valueOf(cleanroomBatchID), productID, sizeID, fmID);
	}

	@Override
	public List<Long> getCleanroomBatchCountContentWithoutSterilizationRun(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<Long>();
		try {
			// Without COLUMNS there are no language placeholders, so the batch key is parameter 1.
			stmt = trans.getConnection().prepareStatement("select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU where "
					+ OF_BATCH + " and CBCC.STERILIZATIONRUN_ID is null order by CBCC.CLEANROOMBATCHCOUNTCONTENT_ID");
			stmt.setLong(1, cleanroomBatchID);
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

	@Override
	public void updateQuantityForCleanroomBatchCountContent(Transaction trans, long cleanroomCountContentID, int quantity) throws ServerArchipelException {
		// The quantity is widened to double and passed to updateByAddingToColumn for the QUANTITY
		// column of that row.
		updateByAddingToColumn(trans, "CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cleanroomCountContentID, "QUANTITY", (double) quantity);
	}
}
