/*
 * Reads and writes menu groups with their menu items and the descriptions of both, and records
 * which groups and items each user group may see. Two flags on every group and item drive the
 * writing. The db flag ('I', 'U', 'D') decides what storeItems does with an item, and the user
 * flag decides what updateMenuGroupsPerUserGroup writes for a user group. The usual order is:
 * getAllForMenu loads every group with all rights off, getMenuGroupsPerUserGroup lays one user
 * group's rows over that list, and updateMenuGroupsPerUserGroup writes the caller's changes back
 * and leaves the flags ready for the next round.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * The groups of a menu with their items (MENUGROUP, MENUITEM and their descriptions), and which
 * groups and items a user group sees (MENUGROUPSPERUSERGROUP, ACCESSRIGHTSPERUSERGROUP).
 */
@Repository
public class PDMenuGroup extends PersistenceDelegate<MenuGroup> implements IPDMenuGroup {

	/**
	 * Groups and items are ordered by SEQUENCE with the ID breaking ties, so the order stays
	 * stable when two share a sequence number.
	 */
	private static final String LOAD_FOR_MENU = "select MENUGROUP_ID from MENUGROUP where MENU_ID = ? order by SEQUENCE, MENUGROUP_ID";
	private static final String LOAD_ITEMS = "select MENUITEM_ID, DIALOG_ID, SEQUENCE, FORWIZARD, SYSTEMUSER_ID, TIMESTAMP from MENUITEM where MENUGROUP_ID = ? order by SEQUENCE, MENUITEM_ID";
	private static final String CREATE_ITEM = "insert into MENUITEM (MENUITEM_ID, MENUGROUP_ID, DIALOG_ID, SEQUENCE, FORWIZARD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
	private static final String STORE_ITEM = "update MENUITEM set MENUGROUP_ID = ?, DIALOG_ID = ?, SEQUENCE = ?, FORWIZARD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENUITEM_ID = ? ";
	private static final String REMOVE_ITEM = "delete from MENUITEM where MENUITEM_ID = ? ";

	/**
	 * After READONLY, the user group statements keep VISIBLE and the audit columns in the same
	 * relative order as the access right statements. That lets writeRight bind both kinds with one
	 * method.
	 */
	private static final String LOAD_USERGROUPS = "select MENUGROUP_ID, VISIBLE from MENUGROUPSPERUSERGROUP where USERGROUP_ID = ? ";
	private static final String CREATE_USERGROUP = "insert into MENUGROUPSPERUSERGROUP (USERGROUP_ID, MENUGROUP_ID, VISIBLE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
	private static final String STORE_USERGROUP = "update MENUGROUPSPERUSERGROUP set VISIBLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and MENUGROUP_ID = ? ";
	private static final String REMOVE_USERGROUP = "delete from MENUGROUPSPERUSERGROUP where USERGROUP_ID = ? and MENUGROUP_ID = ? ";

	private static final String LOAD_RIGHTS = "select MENUITEM_ID, READONLY, VISIBLE from ACCESSRIGHTSPERUSERGROUP where USERGROUP_ID = ? ";
	private static final String CREATE_RIGHT = "insert into ACCESSRIGHTSPERUSERGROUP (USERGROUP_ID, MENUITEM_ID, READONLY, VISIBLE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
	private static final String STORE_RIGHT = "update ACCESSRIGHTSPERUSERGROUP set READONLY = ?, VISIBLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and MENUITEM_ID = ? ";
	private static final String REMOVE_RIGHT = "delete from ACCESSRIGHTSPERUSERGROUP where USERGROUP_ID = ? and MENUITEM_ID = ? ";

	/**
	 * Descriptions live in MENUGROUP_DESC and MENUITEM_DESC and are stored and loaded by the group
	 * or item ID, so they can only be written once that ID exists.
	 */
	private final DescriptionObjectPDHelper pdDescr;
	private final DescriptionObjectPDHelper pdItemDescr;

	public PDMenuGroup() {
		CREATE = "insert into MENUGROUP (MENUGROUP_ID, MENU_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select MENU_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENUGROUP where MENUGROUP_ID = ? ";
		STORE = "update MENUGROUP set MENU_ID = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENUGROUP_ID = ? ";
		REMOVE = "delete from MENUGROUP where MENUGROUP_ID = ? ";
		TABLENAME = "MENUGROUP";
		TABLENAME_ID = "MENUGROUP_ID";
		pdDescr = new DescriptionObjectPDHelper("MENUGROUP_DESC");
		pdItemDescr = new DescriptionObjectPDHelper("MENUITEM_DESC");
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, MenuGroup group, long sysUserID) throws Exception {
		// The ID is known before the insert, so the description rows and the items written
		// afterwards can refer to it.
		long id = getTableNextID(con, "MENUGROUP");
		int idx = 1;
		stmt.setLong(idx++, id);
		// A group without a menu fails here, since getMenu() is dereferenced.
		stmt.setLong(idx++, group.getMenu().getID());
		stmt.setInt(idx++, group.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		group.setID(id);
		// Descriptions and items are written only after the group row exists and its ID is set on
		// the group, because storeItems puts group.getID() into every new item.
		pdDescr.storeDescriptions(con, id, sysUserID, group.getAllDescriptions());
		storeItems(con, group, sysUserID);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, MenuGroup group, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, group.getMenu().getID());
		stmt.setInt(idx++, group.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, group.getID());
		// As with the group row, descriptions and items are written only when the update found the
		// row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescr.storeDescriptions(con, group.getID(), sysUserID, group.getAllDescriptions());
		storeItems(con, group, sysUserID);
	}

	/**
	 * Writes the items of the group as their flags say ('I' insert, 'U' update, 'D' delete).
	 */
	private void storeItems(Connection con, MenuGroup group, long sysUserID) throws SQLException {
		// A null item list leaves the group's items in the database untouched.
		if (group.getMenuItems() == null) {
			return;
		}
		for (Object o : group.getMenuItems()) {
			MenuItem item = (MenuItem) o;
			PreparedStatement stmt = null;
			try {
				// Items read by loadItems carry 'U', so every loaded item is written again on
				// store. ' ' and any other flag are skipped.
				switch (item.getDbFlag()) {
				case 'I':
					// A new item gets its ID before the insert so its description rows can use it.
					item.setID(getTableNextID(con, "MENUITEM"));
					stmt = con.prepareStatement(CREATE_ITEM);
					stmt.setLong(1, item.getID());
					stmt.setLong(2, group.getID());
					stmt.setLong(3, item.getDialogs().getID());
					stmt.setInt(4, item.getSequenceNumber());
					stmt.setString(5, item.isForWizard() ? "Y" : "N");
					stmt.setLong(6, sysUserID);
					stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
					pdItemDescr.storeDescriptions(con, item.getID(), sysUserID, item.getAllDescriptions());
					// Resetting the flag to ' ' makes a later store of the same group skip this
					// item instead of inserting it again.
					item.setDbFlag(' ');
					break;
				case 'U':
					stmt = con.prepareStatement(STORE_ITEM);
					stmt.setLong(1, group.getID());
					stmt.setLong(2, item.getDialogs().getID());
					stmt.setInt(3, item.getSequenceNumber());
					stmt.setString(4, item.isForWizard() ? "Y" : "N");
					stmt.setLong(5, sysUserID);
					stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(7, item.getID());
					stmt.executeUpdate();
					pdItemDescr.storeDescriptions(con, item.getID(), sysUserID, item.getAllDescriptions());
					item.setDbFlag(' ');
					break;
				// A deleted item keeps its 'D' flag, so storing the same group again issues the
				// delete again, which then finds no row.
				case 'D':
					stmt = con.prepareStatement(REMOVE_ITEM);
					stmt.setLong(1, item.getID());
					stmt.executeUpdate();
					break;
				default:
					break;
				}
			} finally {
				// Each item prepares and closes its own statement. An exception ends the loop, so
				// the items after the failing one are not written.
				DbUtils.close(stmt);
			}
		}
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, MenuGroup group) throws Exception {
		stmt.setLong(1, group.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// A menu already set on the group is kept, so a caller that holds the Menu object
			// keeps that object rather than getting a new one with only an ID.
			if (group.getMenu() == null) {
				group.setMenu(new Menu(rs.getLong(1)));
			}
			group.setSequenceNumber(rs.getInt(2));
			group.setSystemUserID(rs.getLong(3));
			group.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
		// Descriptions are loaded only after the group's result set is closed.
		group.setAllDescriptions(pdDescr.loadDescriptions(con, group.getID()));
	}

	@Override
	public void loadDetails(Transaction trans, MenuGroup group) throws ServerArchipelException {
		group.setMenuItems(loadItems(trans, group));
	}

	private ArrayList loadItems(Transaction trans, MenuGroup group) throws ServerArchipelException {
		ArrayList items = new ArrayList();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD_ITEMS);
			stmt.setLong(1, group.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Dialogs gets only its ID. FORWIZARD 'Y' gives true; anything else, NULL
				// included, gives false.
				MenuItem item = new MenuItem(rs.getLong(1));
				item.setDialogs(new Dialogs(rs.getLong(2)));
				item.setSequenceNumber(rs.getInt(3));
				item.setForWizard("Y".equals(rs.getString(4)));
				item.setSystemUserID(rs.getLong(5));
				item.setTimestamp(rs.getTimestamp(6));
				item.setMenuGroup(group);
				// Loaded items carry db flag 'U', so a later store updates them. They carry user
				// flag 'X', since no user group row has been matched yet. They start invisible
				// until getMenuGroupsPerUserGroup finds a right for them.
				item.setDbFlag('U');
				item.setDbUserFlag('X');
				item.setVisible(false);
				items.add(item);
			}
			// The item query is closed and the variables cleared before the description loads run.
			// The finally block then does not close them again, and only one statement of this
			// method is open at a time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			for (Object o : items) {
				MenuItem item = (MenuItem) o;
				item.setAllDescriptions(pdItemDescr.loadDescriptions(con, item.getID()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return items;
	}

	/**
	 * The groups of the menu with their items, all marked as not yet granted to any user group.
	 */
	public ArrayList getAllForMenu(Transaction trans, long menuID) throws ServerArchipelException {
		// The IDs are collected and the cursor closed first; only then is each group loaded. The
		// inherited load therefore runs its own statements with no result set of this method open
		// on the connection.
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(LOAD_FOR_MENU);
			stmt.setLong(1, menuID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList groups = new ArrayList();
		for (Long id : ids) {
			MenuGroup group = new MenuGroup(id.longValue());
			load(trans, group);
			// Groups get the same marking as items in loadItems: 'U' for the group row, 'X' for no
			// user group right, and invisible.
			group.setDbFlag('U');
			group.setDbUserFlag('X');
			group.setVisible(false);
			groups.add(group);
		}
		return groups;
	}

	/**
	 * Marks the groups (and their items) that the user group sees as visible ('U'); the others
	 * keep their 'X' flag. Changes and returns the same list.
	 */
	public ArrayList getMenuGroupsPerUserGroup(Transaction trans, long userGroupID, ArrayList menuGroups) throws ServerArchipelException {
		if (menuGroups == null) {
			return menuGroups;
		}
		// The user group's rights are read into maps keyed by group and item ID and then laid over
		// the list, so two queries serve any number of groups.
		HashMap<Long, Boolean> groupRights = new HashMap<Long, Boolean>();
		HashMap<Long, boolean[]> itemRights = new HashMap<Long, boolean[]>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD_USERGROUPS);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// A group is visible for any VISIBLE value other than 'N', NULL included. For
				// example, row (7, NULL) makes group 7 visible.
				groupRights.put(Long.valueOf(rs.getLong(1)), Boolean.valueOf(!"N".equals(rs.getString(2))));
			}
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = con.prepareStatement(LOAD_RIGHTS);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Index 0 holds readOnly, true only for 'Y'. Index 1 holds visible, true for
				// anything but 'N'.
				itemRights.put(Long.valueOf(rs.getLong(1)), new boolean[] { "Y".equals(rs.getString(2)), !"N".equals(rs.getString(3)) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Iterator it = menuGroups.iterator(); it.hasNext();) {
			MenuGroup group = (MenuGroup) it.next();
			// A group or item with no row keeps the flags and visibility it came with. After
			// getAllForMenu it stays 'X' and invisible, and it is only granted if the caller sets
			// its user flag to 'I'.
			Boolean visible = groupRights.get(Long.valueOf(group.getID()));
			if (visible != null) {
				group.setVisible(visible.booleanValue());
				group.setDbUserFlag('U');
			}
			// Item rights are applied whether or not the group itself has a row.
			if (group.getMenuItems() == null) {
				continue;
			}
			for (Object o : group.getMenuItems()) {
				MenuItem item = (MenuItem) o;
				boolean[] right = itemRights.get(Long.valueOf(item.getID()));
				if (right != null) {
					item.setReadOnly(right[0]);
					item.setVisible(right[1]);
					item.setDbUserFlag('U');
				}
			}
		}
		return menuGroups;
	}

	/**
	 * Writes what the user group sees of the groups and their items as their user flags say ('I'
	 * grant, 'U' change, 'D' withdraw); returns the same list with the flags brought up to date.
	 */
	public ArrayList updateMenuGroupsPerUserGroup(Transaction trans, long userGroupID, ArrayList menuGroups) throws ServerArchipelException {
		if (menuGroups == null) {
			return menuGroups;
		}
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		try {
			for (Object g : menuGroups) {
				MenuGroup group = (MenuGroup) g;
				char flag = group.getDbUserFlag();
				// 'X' and any other flag are skipped. The nested conditional picks the insert,
				// update or delete statement, and writeRight binds its parameters by the same
				// flag.
				if (flag == 'I' || flag == 'U' || flag == 'D') {
					writeRight(con, flag, flag == 'I' ? CREATE_USERGROUP : flag == 'U' ? STORE_USERGROUP : REMOVE_USERGROUP,
							userGroupID, group.getID(), null, group.isVisible(), sysUserID);
					// After writing, a deleted row is marked 'X' (no row) and an inserted or
					// updated one 'U' (row exists). Saving the returned list again then updates
					// instead of inserting the same key twice; for example, a group granted with
					// 'I' comes back as 'U'.
					group.setDbUserFlag(flag == 'D' ? 'X' : 'U');
				}
				if (group.getMenuItems() == null) {
					continue;
				}
				// Items are written even when their group's flag was 'X', so item rights do not
				// depend on a group row.
				for (Object i : group.getMenuItems()) {
					MenuItem item = (MenuItem) i;
					char itemFlag = item.getDbUserFlag();
					if (itemFlag == 'I' || itemFlag == 'U' || itemFlag == 'D') {
						writeRight(con, itemFlag, itemFlag == 'I' ? CREATE_RIGHT : itemFlag == 'U' ? STORE_RIGHT : REMOVE_RIGHT,
								userGroupID, item.getID(), Boolean.valueOf(item.isReadOnly()), item.isVisible(), sysUserID);
						item.setDbUserFlag(itemFlag == 'D' ? 'X' : 'U');
					}
				}
			}
		} catch (Exception e) {
			// All groups and items share this one try. After a failure the remaining ones are not
			// written, and flags already changed on earlier ones stay changed.
			ExceptionHandlerServer.handle(e);
		}
		return menuGroups;
	}

	/**
	 * One row of MENUGROUPSPERUSERGROUP (readOnly null) or ACCESSRIGHTSPERUSERGROUP.
	 */
	private void writeRight(Connection con, char flag, String sql, long userGroupID, long id, Boolean readOnly, boolean visible, long sysUserID)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			int idx = 1;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (flag == 'I') {
				stmt.setLong(idx++, userGroupID);
				stmt.setLong(idx++, id);
				// READONLY is bound only for item rights, which moves VISIBLE from position 3 to 4
				// on insert. A group insert binds five parameters: user group, group, visible,
				// user, time.
				if (readOnly != null) stmt.setString(idx++, readOnly.booleanValue() ? "Y" : "N");
				stmt.setString(idx++, visible ? "Y" : "N");
				stmt.setLong(idx++, sysUserID);
				stmt.setTimestamp(idx++, now);
			} else if (flag == 'U') {
				// On update the key columns come last to match the where clause. Group updates
				// bind visible, user, time, user group, group; item updates bind readonly first.
				if (readOnly != null) stmt.setString(idx++, readOnly.booleanValue() ? "Y" : "N");
				stmt.setString(idx++, visible ? "Y" : "N");
				stmt.setLong(idx++, sysUserID);
				stmt.setTimestamp(idx++, now);
				stmt.setLong(idx++, userGroupID);
				stmt.setLong(idx++, id);
			} else {
				// Delete binds only the two key columns; readOnly and visible are ignored.
				stmt.setLong(idx++, userGroupID);
				stmt.setLong(idx++, id);
			}
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}

}
