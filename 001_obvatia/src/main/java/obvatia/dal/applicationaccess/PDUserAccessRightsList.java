/*
 * Keeps the general access rights of system users in USERACCESSRIGHT: each row names one right of
 * one user and whether it is granted. As a PDPOChild, the class hands its insert, update and
 * delete texts to the base class, and its create and store receive the owning user's ID as
 * parentID. getParentID derives that ID from an object. loadAll reads every right of one user in
 * one query. SYSUSER_ID holds the owning user, while SYSTEMUSER_ID and TIMESTAMP record who last
 * wrote the row and when.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GeneralAccessRightsList;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The general access rights of the system users, children of the user.
 */
@Repository
public class PDUserAccessRightsList extends PDPOChild<GeneralAccessRightsList> implements IPDUserAccessRightsList {

	/**
	 * Selects the row ID first, so loadAll reads the other values from columns 2 to 5; rights are
	 * ordered by their name.
	 */
	private static final String LOAD_ALL = "select USERACCESSRIGHT_ID, ACCESSRIGHT, GRANTED, SYSTEMUSER_ID, TIMESTAMP from USERACCESSRIGHT where SYSUSER_ID = ? order by ACCESSRIGHT";

	public PDUserAccessRightsList() {
		// The base constructor takes the insert, update and delete texts, while LOAD and
		// REMOVE_ALL are set afterwards; REMOVE_ALL clears every right of one user.
		super("insert into USERACCESSRIGHT (USERACCESSRIGHT_ID, SYSUSER_ID, ACCESSRIGHT, GRANTED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update USERACCESSRIGHT set SYSUSER_ID = ?, ACCESSRIGHT = ?, GRANTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERACCESSRIGHT_ID = ? ",
				"delete from USERACCESSRIGHT where USERACCESSRIGHT_ID = ? ");
		LOAD = "select SYSUSER_ID, ACCESSRIGHT, GRANTED, SYSTEMUSER_ID, TIMESTAMP from USERACCESSRIGHT where USERACCESSRIGHT_ID = ? ";
		REMOVE_ALL = "delete from USERACCESSRIGHT where SYSUSER_ID = ? ";
		TABLENAME = "USERACCESSRIGHT";
		TABLENAME_ID = "USERACCESSRIGHT_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		GeneralAccessRightsList right = (GeneralAccessRightsList) po;
		// A right that has no user profile yields -1 as its parent ID.
		return right.getSysUserProfile() == null ? -1 : right.getSysUserProfile().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Access right " + ((GeneralAccessRightsList) po).getAccessRight();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, GeneralAccessRightsList po, long sysUserID) throws Exception {
		// With no connection parameter, the key is drawn through the statement's own connection.
		long id = getTableNextID(stmt.getConnection(), "USERACCESSRIGHT");
		int idx = 1;
		stmt.setLong(idx++, id);
		// parentID fills SYSUSER_ID, the owner, while sysUserID below fills SYSTEMUSER_ID, the
		// writer.
		stmt.setLong(idx++, parentID);
		stmt.setString(idx++, po.getAccessRight());
		stmt.setString(idx++, po.isGranted() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, GeneralAccessRightsList po, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, parentID);
		stmt.setString(idx++, po.getAccessRight());
		stmt.setString(idx++, po.isGranted() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, po.getID());
		// Zero updated rows means the right's ID is unknown, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, GeneralAccessRightsList po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The owning user comes back as a profile holding only its ID.
			po.setSysUserProfile(new SysUserProfile(rs.getLong(1)));
			po.setAccessRight(rs.getString(2));
			po.setGranted("Y".equals(rs.getString(3)));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<GeneralAccessRightsList> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		ArrayList<GeneralAccessRightsList> rights = new ArrayList<GeneralAccessRightsList>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(LOAD_ALL);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each right gets its own ID-only SysUserProfile for parentID; a user with no
				// rights, or a failure that handle does not rethrow, yields an empty list.
				GeneralAccessRightsList right = new GeneralAccessRightsList(rs.getLong(1));
				right.setSysUserProfile(new SysUserProfile(parentID));
				right.setAccessRight(rs.getString(2));
				right.setGranted("Y".equals(rs.getString(3)));
				right.setSystemUserID(rs.getLong(4));
				right.setTimestamp(rs.getTimestamp(5));
				rights.add(right);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rights;
	}

}
