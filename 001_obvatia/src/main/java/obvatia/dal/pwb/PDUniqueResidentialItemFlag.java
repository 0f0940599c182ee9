/*
 * Stores and reads the flags attached to a unique residential item, each row keyed by item and
 * flag ID. The inherited PDPOChild takes the insert, update and delete SQL from the constructor
 * and calls create, store and remove with prepared statements, passing the item as parent ID;
 * setValues binds the columns that insert and update share. The read methods append conditions to
 * one base select and feed readFlags, which maps rows to flag objects; loadAll then has pdFlag
 * fill in each flag's details, while the web query reads code and description itself.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The flags of the unique residential items, children of the item; a flag is active from its
 * start date on.
 */
@Repository
public class PDUniqueResidentialItemFlag extends PDPOChild<UniqueResidentialItemFlag> implements IPDUniqueResidentialItemFlag {

	/**
	 * Ends in a where clause with one placeholder for the item, so callers append further "and"
	 * conditions and an order by; the inner join with FLAG allows ordering by flag priority and
	 * drops rows with no matching FLAG row.
	 */
	private static final String LOAD_FLAGS = "select URIF.FLAG_ID, URIF.STARTDATE, URIF.FREETEXTITEM, URIF.SYSTEMUSER_ID, URIF.TIMESTAMP "
			+ "from UNIQUERESIDENTIALITEMFLAG URIF, FLAG F where URIF.UNIQUERESIDENTIALITEM_ID = ? and F.FLAG_ID = URIF.FLAG_ID ";

	/**
	 * Fills in the flag details for every flag the three-argument loadAll returns.
	 */
	private IPDFlag pdFlag;

	public PDUniqueResidentialItemFlag() {
		super("insert into UNIQUERESIDENTIALITEMFLAG (UNIQUERESIDENTIALITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update UNIQUERESIDENTIALITEMFLAG set STARTDATE = ?, FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ? ",
				"delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ? ");
		// Removes every flag of one item at once, bound by the item ID alone.
		REMOVE_ALL = "delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? ";
		TABLENAME = "UNIQUERESIDENTIALITEMFLAG";
		// Update and delete find a row by item and flag ID together, so a flag ID identifies a row
		// only within its item.
		TABLENAME_ID = "FLAG_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((UniqueResidentialItemFlag) po).getUniqueResidentialItemID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		UniqueResidentialItemFlag flag = (UniqueResidentialItemFlag) po;
		return "UniqueResidentialItemFlag " + (flag.getCode() != null ? flag.getCode() : String.valueOf(flag.getID()));
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag po, long sysUserID) throws Exception {
		// Binding follows the insert column list: item at 1, flag at 2, then setValues fills 3 to
		// 6 and returns 7, matching the six placeholders from getParams(6).
		int idx = 1;
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, po.getID());
		idx = setValues(stmt, idx, po, sysUserID);
		stmt.executeUpdate();
		// The item ID is written back so the object carries the parent it was just stored under.
		po.setUniqueResidentialItemID(parentID);
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag po, long sysUserID) throws Exception {
		// The update has the changeable columns first and the key last: setValues fills 1 to 4 and
		// returns 5, so the item goes to 5 and the flag to 6.
		int idx = setValues(stmt, 1, po, sysUserID);
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, po.getID());
		// An update that hits no row means this flag is not stored for the item; it is raised as
		// an SQLException with the NO_DATA_FOUND code instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds start date, free text, user and a fresh timestamp in that fixed order and returns the
	 * next free index; create and store both depend on this order matching their SQL.
	 */
	private int setValues(PreparedStatement stmt, int idx, UniqueResidentialItemFlag po, long sysUserID) throws SQLException {
		stmt.setDate(idx++, po.getStartDate());
		// A null free text is bound as an explicit VARCHAR null.
		if (po.getFreeText() != null) stmt.setString(idx++, po.getFreeText()); else stmt.setNull(idx++, Types.VARCHAR);
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the time of this write, not a value taken from the flag.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
	}

	/**
	 * The active flags of the item (start date today or earlier).
	 */
	@Override
	public ArrayList<UniqueResidentialItemFlag> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		// Delegates with justActive true, so the single-argument load returns only flags whose
		// start date has been reached.
		return loadAll(trans, parentID, true);
	}

	/**
	 * The flags of the item, with their flag info, by flag priority; only the active ones with
	 * justActive.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList loadAll(Transaction trans, long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException {
		// With justActive a second placeholder is added; for a call today the SQL ends in "and
		// URIF.STARTDATE <= ? order by F.PRIORITY asc, F.TIMESTAMP desc" and today's date is bound
		// at 2. Without it the date argument is null, so readFlags binds nothing at 2.
		String sql = LOAD_FLAGS + (justActive ? "and URIF.STARTDATE <= ? " : "") + "order by F.PRIORITY asc, F.TIMESTAMP desc";
		ArrayList<UniqueResidentialItemFlag> flags = readFlags(trans, sql, uniqueResidentialItemID, justActive ? new Date(System.currentTimeMillis()) : null);
		for (UniqueResidentialItemFlag flag : flags) {
			try {
				// A failure while loading one flag's info goes to the handler inside the loop,
				// separately from the other flags.
				pdFlag.loadInfo(trans, flag);
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handle(sae);
			}
		}
		return flags;
	}

	/**
	 * Every flag of the item, active or not yet (the caller loads the flag info).
	 */
	public ArrayList<UniqueResidentialItemFlag> loadAllActiveAndNonActiveForUniqueItemResidentailScan(Transaction trans, long uniqueResidentialItemID) throws ServerArchipelException {
		// No date condition, so flags that start in the future are included; flags of equal
		// priority are ordered by start date.
		return readFlags(trans, LOAD_FLAGS + "order by F.PRIORITY asc, URIF.STARTDATE", uniqueResidentialItemID, null);
	}

	/**
	 * The flag of the item, null when the item does not have it.
	 */
	public UniqueResidentialItemFlag getUniqueItemFlag(Transaction trans, long uniqueResidentialItemID, long flagID) throws ServerArchipelException {
		// The flag ID fills the second placeholder; only the first row read is used.
		ArrayList<UniqueResidentialItemFlag> flags = readFlags(trans, LOAD_FLAGS + "and URIF.FLAG_ID = ? ", uniqueResidentialItemID, Long.valueOf(flagID));
		return flags.isEmpty() ? null : flags.get(0);
	}

	/**
	 * The active flags of the item that are shown in the web application, with their code and
	 * their description in the language of the web user.
	 */
	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(Transaction trans, long parentID, long webUserLangID) throws ServerArchipelException {
		ArrayList<UniqueResidentialItemFlag> flags = new ArrayList<UniqueResidentialItemFlag>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The language placeholder sits in the select list before the where clause, so it is
			// parameter 1 and the item is parameter 2. A flag with no description in that language
			// gets a null description from the scalar subquery. Only flags with
			// USEINWEBAPPLICATION 'Y' that have started are returned.
			stmt = trans.getConnection().prepareStatement("select URIF.FLAG_ID, URIF.STARTDATE, URIF.FREETEXTITEM, F.CODE, "
					+ "(select FD.DESCRIPTION from FLAG_DESC FD where FD.FLAG_ID = F.FLAG_ID and FD.LANGUAGE_ID = ?) "
					+ "from UNIQUERESIDENTIALITEMFLAG URIF, FLAG F where URIF.UNIQUERESIDENTIALITEM_ID = ? and F.FLAG_ID = URIF.FLAG_ID "
					+ "and URIF.STARTDATE <= ? and F.USEINWEBAPPLICATION = 'Y' order by F.PRIORITY asc, F.TIMESTAMP desc");
			stmt.setLong(1, webUserLangID);
			stmt.setLong(2, parentID);
			// The current date at parameter 3 limits the result to flags whose start date has been
			// reached.
			stmt.setDate(3, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueResidentialItemFlag flag = new UniqueResidentialItemFlag(rs.getLong(1));
				flag.setUniqueResidentialItemID(parentID);
				flag.setStartDate(rs.getDate(2));
				flag.setFreeText(rs.getString(3));
				flag.setCode(rs.getString(4));
				flag.setDescription(rs.getString(5));
				flags.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return flags;
	}

	/**
	 * Shared reader: parameter 1 is always the item ID, and a non-null secondValue is bound with
	 * setObject at 2 whatever its type (a Date from loadAll, a Long from getUniqueItemFlag). The
	 * item ID is copied onto each flag because the select does not return it. If the handler
	 * returns after an SQLException, the flags read up to then are returned.
	 */
	private ArrayList<UniqueResidentialItemFlag> readFlags(Transaction trans, String sql, long uniqueResidentialItemID, Object secondValue) throws ServerArchipelException {
		ArrayList<UniqueResidentialItemFlag> flags = new ArrayList<UniqueResidentialItemFlag>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, uniqueResidentialItemID);
			if (secondValue != null)
				stmt.setObject(2, secondValue);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueResidentialItemFlag flag = new UniqueResidentialItemFlag(rs.getLong(1));
				flag.setUniqueResidentialItemID(uniqueResidentialItemID);
				flag.setStartDate(rs.getDate(2));
				flag.setFreeText(rs.getString(3));
				flag.setSystemUserID(rs.getLong(4));
				flag.setTimestamp(rs.getTimestamp(5));
				flags.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return flags;
	}
}
