/*
 * Maps quality grades to and from the QUALITYGRADE table and answers lookups that rank grades by
 * PRIORITY, where a lower number counts as better. The boolean flags are stored as 'Y' or 'N'
 * text. Each list lookup first collects keys with a query and closes it, then fills each grade
 * through loadInfo, which also reads the descriptions from QUALITYGRADE_DESC. Two generic helpers
 * read a single value from any query and add an amount to a numeric column of any table.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.QualityGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of quality grade (table QUALITYGRADE).
 */
@Repository
public final class PDQualityGrade extends PersistenceDelegate<QualityGrade> implements IPDQualityGrade {

	public PDQualityGrade() {
		CREATE = "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, DEFECTITEM, NEWGARMENT, PRIORITY, STOCKVALUATIONMETHOD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update QUALITYGRADE set CODE = ?, DEFECTITEM = ?, NEWGARMENT = ?, PRIORITY = ?, STOCKVALUATIONMETHOD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where QUALITYGRADE_ID = ?";
		LOAD = "select QUALITYGRADE_ID, CODE, DEFECTITEM, NEWGARMENT, PRIORITY, STOCKVALUATIONMETHOD, SYSTEMUSER_ID, TIMESTAMP from QUALITYGRADE where QUALITYGRADE_ID = ?";
		REMOVE = "delete from QUALITYGRADE where QUALITYGRADE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, QualityGrade obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "QUALITYGRADE");
		// The bind order must follow the CREATE column list; store binds the same fields from 1
		// and puts the key last, as STORE expects.
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.isDefectItem() ? "Y" : "N");
		stmt.setString(col++, obj.isNewGarment() ? "Y" : "N");
		stmt.setInt(col++, obj.getPriority());
		stmt.setInt(col++, obj.getStockValuationMethod());
		stmt.setLong(col++, sysUserID);
		// TIMESTAMP is always the current time; the object's own timestamp is neither written nor
		// updated.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, QualityGrade obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.isDefectItem() ? "Y" : "N");
		stmt.setString(col++, obj.isNewGarment() ? "Y" : "N");
		stmt.setInt(col++, obj.getPriority());
		stmt.setInt(col++, obj.getStockValuationMethod());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means no grade has this key, reported as an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, QualityGrade obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setCode(rs.getString(col++));
			// Any value other than 'Y', including NULL, reads as false.
			obj.setDefectItem("Y".equals(rs.getString(col++)));
			obj.setNewGarment("Y".equals(rs.getString(col++)));
			obj.setPriority(rs.getInt(col++));
			obj.setStockValuationMethod(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
			// Descriptions are read on the same connection while this result set is still open.
			obj.setAllDescriptions(new DescriptionObjectPDHelper("QUALITYGRADE_DESC").loadDescriptions(conn, obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The grades that may stand in for the requested one: those with a better (lower) priority, nearest first.
	 */
	@Override
	public ArrayList<QualityGrade> getAllApplicableQualityGrades(Transaction trans, long requestedGradeID) throws ServerArchipelException {
		ArrayList<QualityGrade> grades = new ArrayList<QualityGrade>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The subquery looks up the requested grade's priority. If that grade doesn't exist it
			// yields NULL, the comparison matches nothing, and the list is empty. Example: grades
			// with priorities 1 to 4 and a requested grade of priority 4 give the grades with 3, 2
			// and 1, in that order; the requested grade itself is excluded.
			stmt = trans.getConnection().prepareStatement("select QUALITYGRADE_ID from QUALITYGRADE where PRIORITY < (select g.PRIORITY from QUALITYGRADE g where g.QUALITYGRADE_ID = ?) order by PRIORITY desc");
			stmt.setLong(1, requestedGradeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				grades.add(new QualityGrade(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading happens after the result set and statement are closed, so each loadInfo runs its
		// own query without the list query still open.
		for (QualityGrade grade : grades) {
			loadInfo(trans, grade);
		}
		return grades;
	}

	/**
	 * The grades with a better (lower) priority number than the given one, nearest first.
	 */
	@Override
	public ArrayList<QualityGrade> getQualityGradesWithHigherPriority(Transaction trans, int priority) throws ServerArchipelException {
		ArrayList<QualityGrade> grades = new ArrayList<QualityGrade>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same ordering as getAllApplicableQualityGrades, but from a priority number instead
			// of a grade key; grades with exactly that priority are excluded because the
			// comparison is strict.
			stmt = trans.getConnection().prepareStatement("select QUALITYGRADE_ID from QUALITYGRADE where PRIORITY < ? order by PRIORITY desc");
			stmt.setInt(1, priority);
			rs = stmt.executeQuery();
			while (rs.next()) {
				grades.add(new QualityGrade(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (QualityGrade grade : grades) {
			loadInfo(trans, grade);
		}
		return grades;
	}

	/**
	 * The best grade for new (or used) garments that are not defect, or -1.
	 */
	@Override
	public long getQualityGradeForConversion(Transaction trans, boolean newGarment) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// Ascending priority puts the best grade first, and only that row is read. Defect
			// grades are never considered, and -1 comes back when no grade fits.
			stmt = trans.getConnection().prepareStatement("select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = ? and DEFECTITEM = 'N' order by PRIORITY");
			stmt.setString(1, newGarment ? "Y" : "N");
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The first column of the first row of the query, or null.
	 */
	@Override
	public Object selectOneColumnGeneric(Transaction trans, String sql) throws ServerArchipelException {
		// Passes null as the third argument of the overload.
		return selectOneColumnGeneric(trans, sql, null);
	}

	/**
	 * Adds the amount to a numeric column of one row; the table and column names come from the code.
	 */
	@Override
	public void updateByAddingToColumn(Transaction trans, String tableName, String idColumn, long id, String column, int amount) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Table and column names go into the SQL text, so they must be valid identifiers; only
			// the amount and key are bound. nvl counts a NULL column as 0: NULL plus 5 gives 5,
			// and 3 plus -2 gives 1. A key that matches no row changes nothing and raises nothing
			// here.
			stmt = trans.getConnection().prepareStatement("update " + tableName + " set " + column + " = nvl(" + column + ", 0) + ? where " + idColumn + " = ?");
			stmt.setInt(1, amount);
			stmt.setLong(2, id);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The grade with the best (lowest) priority number among the new or used, defect or not
	 * defect grades, or null.
	 */
	@Override
	public QualityGrade getQualityGradeForHighPriority(Transaction trans, boolean newGarment, boolean defectItem) throws ServerArchipelException {
		// Same as the four-argument form with lowestPriority false, so the lowest priority number
		// wins.
		return getQualityGradeForHighPriority(trans, newGarment, defectItem, false);
	}

	/**
	 * As above; with lowestPriority the grade with the worst (highest) priority number instead.
	 */
	@Override
	public QualityGrade getQualityGradeForHighPriority(Transaction trans, boolean newGarment, boolean defectItem, boolean lowestPriority) throws ServerArchipelException {
		QualityGrade grade = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the first row is read; " desc" flips the order so the highest number comes
			// first. The grade is loaded only when one was found, and only after the query is
			// closed.
			stmt = trans.getConnection().prepareStatement("select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = ? and DEFECTITEM = ? order by PRIORITY" + (lowestPriority ? " desc" : ""));
			stmt.setString(1, newGarment ? "Y" : "N");
			stmt.setString(2, defectItem ? "Y" : "N");
			rs = stmt.executeQuery();
			if (rs.next()) {
				grade = new QualityGrade(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (grade != null) {
			loadInfo(trans, grade);
		}
		return grade;
	}
}
