/*
 * Records when a uniquely identified item was issued clean to a wearer employment and when it came
 * back soiled, in WEARERTEMPASSIGNMENT. Besides the create, store and load bindings, which follow
 * the column order of the constructor's strings, it answers lookups that pair a clean issue with a
 * soiled collection. For those, the private selectID runs a query that returns assignment keys and
 * keeps the first, and loadAssignment turns that key into a loaded object or null. An assignment
 * may hold only an issue date, only a return date, or both, and the lookups rely on which of the
 * two is null. getAllWearerTempAssignment instead returns flat DTOs with the dates as epoch
 * milliseconds.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import java.sql.Connection;
import obvatia.bl.scan.TransactionType;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.id.ItemDispenseWearerAssignmentDTO;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of wearer temp assignment (table WEARERTEMPASSIGNMENT).
 */
@Repository
public final class PDWearerTempAssignment extends PersistenceDelegate<WearerTempAssignment> implements IPDWearerTempAssignment {

	public PDWearerTempAssignment() {
		CREATE = "insert into WEARERTEMPASSIGNMENT (WEARERTEMPASSIGNMENT_ID, DISTRIBUTIONPOINT_ID, ISSUETOWEARERDATE, RETURNFROMWEARERDATE, UNIQUEITEMLINK_ID, WEAREREMPLOYMENT_ID, ORIGIN, RFWTRANSACTIONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEARERTEMPASSIGNMENT set DISTRIBUTIONPOINT_ID = ?, ISSUETOWEARERDATE = ?, RETURNFROMWEARERDATE = ?, UNIQUEITEMLINK_ID = ?, WEAREREMPLOYMENT_ID = ?, ORIGIN = ?, RFWTRANSACTIONTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERTEMPASSIGNMENT_ID = ?";
		LOAD = "select WEARERTEMPASSIGNMENT_ID, DISTRIBUTIONPOINT_ID, ISSUETOWEARERDATE, RETURNFROMWEARERDATE, UNIQUEITEMLINK_ID, WEAREREMPLOYMENT_ID, ORIGIN, RFWTRANSACTIONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
		REMOVE = "delete from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerTempAssignment obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WEARERTEMPASSIGNMENT");
		int col = 1;
		stmt.setLong(col++, id);
		// Each reference (distribution point, unique item link, wearer employment, return
		// transaction type) is written as its ID. When absent, it is written as SQL null of type
		// NUMERIC.
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		// Both dates are full timestamps, so the lookups below can match an issue to the exact
		// moment. Either date may be null.
		stmt.setTimestamp(col++, obj.getIssueToWearerDate());
		stmt.setTimestamp(col++, obj.getReturnFromWearerDate());
		if (obj.getUniqueItemLink() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItemLink().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		if (obj.getRfwTransactionType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getRfwTransactionType().getID());
		}
		stmt.setLong(col++, sysUserID);
		// The user and the timestamp come from the argument and from the clock at the time of the
		// call, not from the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerTempAssignment obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setTimestamp(col++, obj.getIssueToWearerDate());
		stmt.setTimestamp(col++, obj.getReturnFromWearerDate());
		if (obj.getUniqueItemLink() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItemLink().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		if (obj.getRfwTransactionType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getRfwTransactionType().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The key fills the where clause at the end of STORE. Zero rows updated means the key does
		// not exist, and that is reported with NO_DATA_FOUND.
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerTempAssignment obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long distributionPointID = rs.getLong(col++);
			// For distribution point, unique item link and wearer employment, a stored 0 is read
			// as no reference, the same as SQL null. For the return transaction type, only SQL
			// null counts as no reference.
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			obj.setIssueToWearerDate(rs.getTimestamp(col++));
			obj.setReturnFromWearerDate(rs.getTimestamp(col++));
			long uniqueItemLinkID = rs.getLong(col++);
			obj.setUniqueItemLink((rs.wasNull() || uniqueItemLinkID == 0) ? null : new UniqueItemLink(uniqueItemLinkID));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			obj.setOrigin(rs.getInt(col++));
			long rfwTransactionTypeID = rs.getLong(col++);
			obj.setRfwTransactionType(rs.wasNull() ? null : new TransactionType(rfwTransactionTypeID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The key of the first assignment that the statement selects; -1 when none.
	 */
	private long selectID(Transaction trans, String sql, long uniqueItemID, Long employmentID, Timestamp date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, uniqueItemID);
			// A null employmentID skips its placeholder, so the date moves to index 2. The SQL
			// must then have exactly two placeholders: the item and the date.
			if (employmentID != null) {
				stmt.setLong(idx++, employmentID.longValue());
			}
			stmt.setTimestamp(idx++, date);
			rs = stmt.executeQuery();
			// Only the first row is read, so the query's order by decides which assignment wins.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	private WearerTempAssignment loadAssignment(Transaction trans, long id) throws ServerArchipelException {
		// A negative key is the "none" answer from selectID and becomes null without running a
		// query.
		if (id < 0) {
			return null;
		}
		WearerTempAssignment assignment = new WearerTempAssignment(id);
		// The assignment is filled through the inherited loadInfo overload that takes a
		// transaction.
		loadInfo(trans, assignment);
		return assignment;
	}

	/**
	 * The assignments of the wearer employments, as the item dispense app takes them.
	 */
	@Override
	public List getAllWearerTempAssignment(Transaction trans, List wearerEmploymentIds) throws ServerArchipelException {
		List<ItemDispenseWearerAssignmentDTO> result = new ArrayList<ItemDispenseWearerAssignmentDTO>();
		// A null or empty list returns an empty result at once, so no statement is prepared
		// without any placeholder for the IDs.
		if (wearerEmploymentIds == null || wearerEmploymentIds.isEmpty()) {
			return result;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The condition from ABSUtil.prepareConditionsForSqlInSplitted is sized to the list,
			// and the loop below binds exactly one ID per placeholder in list order. Rows come
			// back grouped by employment and, within each employment, ordered by issue time.
			stmt = trans.getConnection().prepareStatement("select UNIQUEITEMLINK_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, ISSUETOWEARERDATE, RETURNFROMWEARERDATE "
					+ "from WEARERTEMPASSIGNMENT where " + ABSUtil.prepareConditionsForSqlInSplitted("WEAREREMPLOYMENT_ID", wearerEmploymentIds.size())
					+ " order by WEAREREMPLOYMENT_ID, ISSUETOWEARERDATE");
			int idx = 1;
			for (Object id : wearerEmploymentIds) {
				// Each element must be a Number; any other type fails the cast.
				stmt.setLong(idx++, ((Number) id).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ItemDispenseWearerAssignmentDTO dto = new ItemDispenseWearerAssignmentDTO();
				dto.setUniqueItemId(rs.getLong(1));
				dto.setEmploymentId(rs.getLong(2));
				// A null distribution point reads as 0 through getLong. The two dates stay null
				// when absent and otherwise become epoch milliseconds.
				dto.setIssueDistributionPointId(rs.getLong(3));
				Timestamp clean = rs.getTimestamp(4);
				dto.setCleanIssueDate(clean == null ? null : Long.valueOf(clean.getTime()));
				Timestamp soiled = rs.getTimestamp(5);
				dto.setSoiledCollectionDate(soiled == null ? null : Long.valueOf(soiled.getTime()));
				result.add(dto);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The assignment of the item to the employment issued clean at the moment given; null when none.
	 */
	@Override
	public WearerTempAssignment getCleanIssueRecordForCertainDate(Transaction trans, long uniqueItemId, long employmentId, Timestamp date) throws ServerArchipelException {
		// Matches the issue moment exactly. When several rows match, the order by makes the lowest
		// key win.
		return loadAssignment(trans, selectID(trans, "select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT where UNIQUEITEMLINK_ID = ? "
				+ "and WEAREREMPLOYMENT_ID = ? and ISSUETOWEARERDATE = ? order by WEARERTEMPASSIGNMENT_ID", uniqueItemId, Long.valueOf(employmentId), date));
	}

	/**
	 * Of the assignments of the item not returned yet, the one issued last before the soiled
	 * collection at the moment given; null when none.
	 */
	@Override
	public WearerTempAssignment getHighestCleanedLowerThanSoiled(Transaction trans, long uniqueItemId, Timestamp date) throws ServerArchipelException {
		// Passing null for the employment leaves two placeholders: the item and the date. Example:
		// with open assignments issued at 08:00 and 10:00 and a soiled collection at 12:00, the
		// 10:00 one is returned. A tie on the time goes to the higher key, and an issue at exactly
		// 12:00 does not count.
		return loadAssignment(trans, selectID(trans, "select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT where UNIQUEITEMLINK_ID = ? "
				+ "and RETURNFROMWEARERDATE is null and ISSUETOWEARERDATE < ? order by ISSUETOWEARERDATE desc, WEARERTEMPASSIGNMENT_ID desc", uniqueItemId, null, date));
	}

	/**
	 * Of the assignments of the item returned without a recorded issue, the one returned first
	 * after the clean issue at the moment given; null when none.
	 */
	@Override
	public WearerTempAssignment getLowestReturnedSoiledGreatherThanClean(Transaction trans, long uniqueItemId, Timestamp date) throws ServerArchipelException {
		// Only rows without an issue date that were returned strictly after the clean issue count.
		// The earliest return comes first, and the lowest key wins a tie.
		return loadAssignment(trans, selectID(trans, "select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT where UNIQUEITEMLINK_ID = ? "
				+ "and ISSUETOWEARERDATE is null and RETURNFROMWEARERDATE > ? order by RETURNFROMWEARERDATE, WEARERTEMPASSIGNMENT_ID", uniqueItemId, null, date));
	}

	/**
	 * Whether the clean issue of the item to the employment at the moment given is recorded.
	 */
	@Override
	public boolean isCleanIssueAlreadyDone(Transaction trans, long uniqueItemId, long employmentId, Timestamp date) throws ServerArchipelException {
		// Only existence matters, so no order is needed. The method is true when selectID found a
		// key above 0.
		return selectID(trans, "select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT where UNIQUEITEMLINK_ID = ? "
				+ "and WEAREREMPLOYMENT_ID = ? and ISSUETOWEARERDATE = ?", uniqueItemId, Long.valueOf(employmentId), date) > 0;
	}
}
