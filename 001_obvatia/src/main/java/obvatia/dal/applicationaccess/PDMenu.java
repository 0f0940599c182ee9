/*
 * Persists menus and reads them back as trees of menu, menu group, menu item and dialog, together
 * with each user group's menu settings. The basic create, load and store methods fill statements
 * against MENU, write descriptions through a description helper, then pass group changes to the
 * menu-group delegate according to each group's dbFlag. The per-user-group reads start from a
 * plant's full menu tree, overlay the MENUSPERUSERGROUP rows and let the group delegate cascade
 * its own settings; getCollectionPerSystemUser then prunes hidden entries. getMenuTreeForUserGroup
 * instead builds the whole tree from one joined query whose rows must arrive grouped by menu and
 * by group. Updates to user-group links follow each menu's dbUserFlag and commit one statement at
 * a time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.DialogNotFoundException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
 * Spring repository bean implementing IPDMenu. The base class holds the REMOVE, CREATE, LOAD and
 * STORE strings set in the constructor, and the statement-level methods below bind their
 * placeholders in exactly those strings' column order.
 */
@Repository
public class PDMenu extends PersistenceDelegate<Menu> implements IPDMenu {

    /**
     * Reads every menu link of one user group. getMenusPerUserGroup uses column 2 (MENU_ID) to
     * find the menu in its list and column 3 (DEFAULTMENU) as a 'Y'/'N' flag.
     */
    private static final String LOAD_USERMENU = "select USERGROUP_ID, MENU_ID," +
            "DEFAULTMENU, SYSTEMUSER_ID, TIMESTAMP from MENUSPERUSERGROUP where USERGROUP_ID = ? ";

    /**
     * Inserts one user-group/menu link. createMenusPerUserGroup binds the five values in column
     * order, with DEFAULTMENU written as 'Y' or 'N'.
     */
    private static final String CREATE_USERMENU =
            "insert into MENUSPERUSERGROUP (" +
                    " USERGROUP_ID,MENU_ID,DEFAULTMENU,SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(5) + ")";

    /**
     * Placeholders 1 to 5 are the new values and 6 to 7 the key. storeMenusPerUserGroup binds the
     * same group and menu in both places, so only DEFAULTMENU, the user and the timestamp actually
     * change.
     */
    private static final String STORE_USERMENU =
            "update MENUSPERUSERGROUP set USERGROUP_ID=?, MENU_ID=?, DEFAULTMENU=?," +
                    "SYSTEMUSER_ID=?,TIMESTAMP=? where USERGROUP_ID=? and MENU_ID=? ";

    /**
     * Deletes one link, keyed by user group and then menu. removeMenusPerUserGroup treats zero
     * deleted rows as an error.
     */
    private static final String REMOVE_USERMENU =
            "delete from MENUSPERUSERGROUP where USERGROUP_ID=? and MENU_ID=? ";

    /**
     * Delegate for the groups below each menu. It loads them per menu, cascades per-user-group
     * visibility and writes group changes.
     */
    private IPDMenuGroup pdMenuGroup;

    /**
     * Reads and writes the language descriptions of a menu in MENU_DESC, keyed by the menu ID.
     */
    private final DescriptionObjectPDHelper pdDescr;

    /**
     * Sets the base-class SQL that the statement methods rely on. STORE has six placeholders (five
     * new values plus the key), CREATE has five and LOAD has one, so changing a column list means
     * changing the matching setter order in store, create or loadInfo.
     */
    public PDMenu() {
        super();
        REMOVE = "delete from MENU where menu_id = ? ";
        CREATE = "insert into MENU (menu_id, sequence, plant_id, systemuser_id, timestamp)"
                + " values (?, ?, ?, ?, ?)";
        LOAD = "select menu_id, sequence, plant_id, systemuser_id, timestamp" +
                " from MENU where menu_id = ? ";
        STORE = "update MENU set menu_id = ?, sequence = ?, plant_id = ?, systemuser_id = ?, timestamp = ?" +
                "   where menu_id = ? ";
        pdDescr = new DescriptionObjectPDHelper("MENU_DESC");
    }

    /**************************************** BASIC CRUD *********************************************/

    /*********************** S T O R E  *************************/
    @Override
    public void store(Connection con, PreparedStatement stmt, Menu obj, long sysUserID) throws Exception {
        Menu menu = obj;
        stmt.setLong(1, menu.getID());
        stmt.setLong(2, menu.getSequenceNumber());
        stmt.setLong(3, menu.getPlantID());
        stmt.setLong(4, sysUserID);
        // The timestamp is always the server's current time, never the value held on the object.
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
        // Placeholder 6 is the WHERE key; position 1 rewrites menu_id with the same value.
        stmt.setLong(6, obj.getID());

        int rows = stmt.executeUpdate();
        // Zero updated rows means no MENU row has this ID. The error carries NO_DATA_FOUND as its
        // vendor code, and the descriptions are then not written.
        if (rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        // store description object
        pdDescr.storeDescriptions(con, menu.getID(), sysUserID, menu.getAllDescriptions());

    }

    /**
     * This hook receives a Transaction instead of a bare connection, so groups are written through
     * pdMenuGroup's transactional remove, create and store. Each group's dbFlag picks which of
     * these is used.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, Menu obj)
            throws ServerArchipelException {

        Menu menu = obj;
        // store menu groups
        storeMenuGroups(trans, menu.getID(), menu.getMenuGroups());
    }

    /*********************** G E T  ALL *************************/
    public ArrayList getCollection(Transaction trans, SelectionCriteria obj)
            throws ServerArchipelException {

        // Loads every MENU row regardless of plant, each with all its descriptions but without
        // menu groups.
        ArrayList dataArray = new ArrayList();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select M.MENU_ID, M.SEQUENCE, M.PLANT_ID from MENU M ";

        try {
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            while (rs.next()) {
                Menu menu = new Menu();
                menu.setID(rs.getLong(1));
                menu.setSequenceNumber(rs.getInt(2));
                menu.setPlantID(rs.getLong(3));
                // load descriptions
                menu.setAllDescriptions(pdDescr.loadDescriptions(trans, menu.getID()));

                // Each menu costs one extra description query through pdDescr, run while the outer
                // result set is still open.
                dataArray.add(menu);
            }

            return dataArray;

        } catch (Exception e) {
            // The exception goes to ExceptionHandlerServer.handle. If that call returns, the menus
            // read so far are returned.
            ExceptionHandlerServer.handle(e);
            return dataArray;
        } finally {
            try {
                // Runs whether the loop finished or failed, closing the result set and statement
                // opened here.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /*********************** G E T   O N E  *************************/
    @Override
    public void loadInfo(Connection con, PreparedStatement stmt, Menu obj) throws Exception {
        // The caller has already set the menu ID. Only that ID is bound, and the remaining columns
        // are copied onto the same object.
        Menu menu = obj;
        stmt.setLong(1, menu.getID());
        ResultSet rs = stmt.executeQuery();

        // When no row exists for the ID, an SQLException with vendor code NO_DATA_FOUND is raised.
        if (rs.next() == false) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        menu.setSequenceNumber(rs.getInt(2));
        menu.setPlantID(rs.getLong(3));
        menu.setSystemUserID(rs.getLong(4));
        menu.setTimestamp(rs.getTimestamp(5));
        // 'U' marks the menu as already stored. storeMenuGroups dispatches groups on this same
        // kind of flag.
        menu.setDbFlag('U');
        // load descriptions
        menu.setAllDescriptions(pdDescr.loadDescriptions(con, menu.getID()));
    }

    /*********************** C R E A T E****************************/
    @Override
    public long create(Connection con, PreparedStatement stmt, Menu obj, long sysUserID) throws Exception {

        Menu menu = obj;
        long id = 0;

        // retrieve the next MENU_ID
        id = getTableNextID(con, "MENU");
        // The new ID comes from getTableNextID before the insert and is written back onto obj at
        // once. This way the descriptions below and any later use of obj, such as
        // actionsAfterCreatePO, see the assigned ID.
        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setLong(2, menu.getSequenceNumber());
        stmt.setLong(3, menu.getPlantID());
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

        // Unlike store, the row count is not checked here; a failing insert reaches the caller as
        // an exception.
        stmt.execute();

        // create description object
        pdDescr.storeDescriptions(con, menu.getID(), sysUserID, menu.getAllDescriptions());

        // Returns the same ID that was set on obj.
        return id;
    }

    /**
     * Runs the same group cascade as after a store. Groups flagged 'I' are created under the menu
     * ID assigned in create.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, Menu obj)
            throws ServerArchipelException {

        Menu menu = obj;
        // store menu groups
        storeMenuGroups(trans, menu.getID(), menu.getMenuGroups());

    }

    /**************************************** OTHER TRANSACTIONS *********************************************/

    public ArrayList getCollectionPerSystemUser(Transaction trans, long userGroupID, long plantID)
            throws ServerArchipelException {

        // Builds the user group's visible menu tree inside the caller's transaction in three
        // steps: full plant tree, then user-group flags, then pruning. Example: for menus A('U'),
        // B('X') and C('U'), A and C are kept. Inside A, a group flagged 'U' but not visible is
        // dropped, while a group with any other flag is kept and its items are filtered.
        ArrayList dataArray = new ArrayList();

        try {
            dataArray = getMenuTree(trans, plantID);
            dataArray = getMenusPerUserGroup(trans, userGroupID, dataArray);

            // remove all non-visible user menus
            for (int i = 0; i < dataArray.size(); i++) {
                Menu m = (Menu) dataArray.get(i);

                // Only menus matched in MENUSPERUSERGROUP carry 'U'. Every other menu keeps the
                // 'X' set by getMenuTree and is removed.
                if (m.getDbUserFlag() != 'U') { // non-visible menu
                    dataArray.remove(i);
                    // Stepping back after a removal stops the element that slid into slot i from
                    // being skipped. Example: removing index 0 of [A,B,C] moves B to 0; i becomes
                    // -1, and the loop increment checks B at 0.
                    i--;
                } else { // visible menu -> check its menu groups
                    ArrayList mgs = m.getMenuGroups();
                    for (int j = 0; j < mgs.size(); j++) {
                        MenuGroup mg = (MenuGroup) mgs.get(j);
                        // A group is removed only when the user-group layer flagged it 'U' and not
                        // visible. Groups with no user-group setting stay.
                        if (mg.getDbUserFlag() == 'U' && !mg.isVisible()) {
                            mgs.remove(j);
                            j--;
                        } else { // visible mg
                            // iterate over all menu items
                            ArrayList mis = mg.getMenuItems();
                            for (int k = 0; k < mis.size(); k++) {
                                MenuItem mi = (MenuItem) mis.get(k);
                                // Items follow the same rule as groups and use the same index
                                // step-back.
                                if (mi.getDbUserFlag() == 'U' && !mi.isVisible()) {
                                    mis.remove(k);
                                    k--;
                                }
                            }
                        }
                    }
                }
            }
            return dataArray;
        } catch (Exception e) {
            // If handle returns, the list is returned as it stands, which may be only partly
            // pruned.
            ExceptionHandlerServer.handle(e);
            return dataArray;
        }
    }

    /**
     * Gives the same result as the transactional overload, but getMenuTree and
     * getMenusPerUserGroup each take and release their own transaction, so the two reads do not
     * share one.
     */
    public ArrayList getCollectionPerSystemUser(long userGroupID, long plantID)
            throws ServerArchipelException {

        ArrayList dataArray = new ArrayList();

        try {
            dataArray = getMenuTree(plantID);
            dataArray = getMenusPerUserGroup(userGroupID, dataArray);

            // remove all non-visible user menus
            for (int i = 0; i < dataArray.size(); i++) {
                Menu m = (Menu) dataArray.get(i);

                // The pruning rules and index step-backs are the same as in the transactional
                // overload above.
                if (m.getDbUserFlag() != 'U') { // non-visible menu
                    dataArray.remove(i);
                    i--;
                } else { // visible menu -> check its menu groups
                    ArrayList mgs = m.getMenuGroups();
                    for (int j = 0; j < mgs.size(); j++) {
                        MenuGroup mg = (MenuGroup) mgs.get(j);
                        if (mg.getDbUserFlag() == 'U' && !mg.isVisible()) {
                            mgs.remove(j);
                            j--;
                        } else { // visible mg
                            // iterate over all menu items
                            ArrayList mis = mg.getMenuItems();
                            for (int k = 0; k < mis.size(); k++) {
                                MenuItem mi = (MenuItem) mis.get(k);
                                if (mi.getDbUserFlag() == 'U' && !mi.isVisible()) {
                                    mis.remove(k);
                                    k--;
                                }
                            }
                        }
                    }
                }
            }
            return dataArray;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dataArray;
        }
    }

    /*********************** G E T   M E N U   T R E E *************************/
    public ArrayList getMenuTree(long plantID) throws ServerArchipelException {

        // Borrows a transaction for the session and delegates to the transactional overload. The
        // transaction is released in finally, whether the read succeeded or threw.
        Transaction trans = null;
        ArrayList dataArray = new ArrayList();

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            dataArray = getMenuTree(trans, plantID);
        } catch (ServerArchipelException ex) {
            // ServerArchipelException reaches the caller unchanged; the finally block still
            // releases the transaction first.
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return dataArray;
    }

    /**
     * Loads the plant's menus in SEQUENCE order with their descriptions and groups. It resets the
     * per-user state so that a user-group layer can set it afterwards.
     */
    public ArrayList getMenuTree(Transaction trans, long plantID) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select M.MENU_ID, M.SEQUENCE, M.PLANT_ID from MENU M " +
                "where plant_id = ? " +
                "order by M.SEQUENCE";
        try {
            stmt = con.prepareStatement(sqlStatement);

            // set plant
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();

            // store all menus and subordinate objects in a tree
            while (rs.next()) {
                Menu menu = new Menu();
                menu.setID(rs.getLong(1));
                menu.setSequenceNumber(rs.getInt(2));
                menu.setPlantID(rs.getLong(3));
                // Baseline per-user state: stored ('U'), user flag 'X', hidden and not default.
                // getMenusPerUserGroup later raises matched menus to user flag 'U' and visible.
                menu.setDbFlag('U');
                menu.setDbUserFlag('X');
                menu.setVisible(false);
                menu.setDefaultMenu(false);
                // load descriptions
                menu.setAllDescriptions(pdDescr.loadDescriptions(trans, menu.getID()));
                dataArray.add(menu);

                // retrieve any associated menu groups
                ArrayList l = pdMenuGroup.getAllForMenu(trans, menu.getID());

                Iterator it = l.iterator();
                while (it.hasNext()) {
                    MenuGroup mg = (MenuGroup) it.next();
                    // Links both directions, so each group can reach its menu and the menu lists
                    // the group. storeMenuGroups later reaches the menu through the group.
                    mg.setMenu(menu);
                    menu.setMenuGroup(mg);
                }
            }
            return dataArray;

        } catch (Exception e) {
            // If handle returns, the caller gets the menus read so far; the last of them may lack
            // its groups.
            ExceptionHandlerServer.handle(e);
            return dataArray;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /*********************** G E T   M E N U   P E R   U S E R G R O U P *************************/
    public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID) throws ServerArchipelException {

        // Wraps the transactional overload with a session transaction that is released in finally.
        // A null returned by the overload on failure is passed straight through.
        Transaction trans = null;
        ArrayList<Menu> dataArray = new ArrayList<Menu>();

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            dataArray = getMenuTreeForUserGroup(trans, userGroupID, plantID);
        } catch (ServerArchipelException ex) {
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return dataArray;
    }

    /**
     * Builds the menu tree for a user group from a single query. Each menu, group and item gets
     * one description, in the user's language or the server's, and each item gets a read-only
     * flag.
     */
    public ArrayList<Menu> getMenuTreeForUserGroup(Transaction trans, long userGroupID, long plantID)
            throws ServerArchipelException {

        ArrayList<Menu> menus = new ArrayList<Menu>();
        // menuID and menuGroupID hold the IDs from the previous row's menu and group. Their start
        // value of -1 means none yet, so the first row always opens a new menu and a new group.
        long menuID = -1;
        Menu menu = new Menu();
        long menuGroupID = -1;
        MenuGroup menuGroup = new MenuGroup();
        MenuItem menuItem = new MenuItem();
        long ID = -1;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Check for current language
        // if no language at all, system will blow up
        Language userLanguage = getSession().getCurrentLanguageForMenu();
        // The server language is the fallback for every description and language column in the
        // query.
        Language laundryLanguage = AppServer.getInstance().getServerLanguage();
        if (userLanguage == null) userLanguage = getSession().getCurrentLanguage();
        if (userLanguage == null) userLanguage = laundryLanguage;

        String sqlStatement = "";

        // userGroupID -999 selects a query over all menus of the plant with no user-group filter.
        // In that branch DEFAULTMENU and READONLY are constant 'N', no visibility exclusions
        // apply, and the statement has one placeholder fewer.
        if (userGroupID == -999L) {
            sqlStatement = "select /*+index(d XPKDIALOGS) */\r\n" +
                    "distinct MM.MENU_ID,\r\n" +
                    "         \'N\',\r\n" +
                    "         MG.MENUGROUP_ID,\r\n" +
                    "         MI.MENUITEM_ID,\r\n" +
                    "         MI.DIALOG_ID,\r\n" +
                    "         D.NLDESCRIPTION,\r\n" +
                    "         D.GEDESCRIPTION,\r\n" +
                    "         D.ENDESCRIPTION,\r\n" +
                    "         D.CODE,\r\n" +
                    "         D.ACTIVE,\r\n" +
                    "         D.DIALOGONLY,\r\n" +
                    "         D.GRIDONLY,\r\n" +
                    "         D.CONFPRINTPREVIEW,\r\n" +
                    "         D.CONTAINERSCAN,\r\n" +
                    "         D.ORPACKSCAN,\r\n" +
                    "         D.GARMENTSCAN,\r\n" +
                    "         D.SYSTEMUSER_ID,\r\n" +
                    "         D.TIMESTAMP,\r\n" +
                    "         MM.SEQUENCE,\r\n" +
                    "         MM.PLANT_ID,\r\n" +
                    "         MM.SYSTEMUSER_ID,\r\n" +
                    "         MM.TIMESTAMP,\r\n" +
                    "         COALESCE((select DESCRIPTION\r\n" +
                    "                    from MENU_DESC MMD\r\n" +
                    "                   where MMD.MENU_ID = MM.MENU_ID\r\n" +
                    "                     and MMD.LANGUAGE_ID = ?),\r\n" +
                    "                  (select DESCRIPTION\r\n" +
                    "                     from MENU_DESC MMD\r\n" +
                    "                    where MMD.MENU_ID = MM.MENU_ID\r\n" +
                    "                      and MMD.LANGUAGE_ID = ?)) MENUDESC,\r\n" +
                    "         MG.SEQUENCE,\r\n" +
                    "         MG.SYSTEMUSER_ID,\r\n" +
                    "         MG.TIMESTAMP,\r\n" +
                    "         COALESCE((select DESCRIPTION\r\n" +
                    "                    from MENUGROUP_DESC MGD\r\n" +
                    "                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "                     and MGD.LANGUAGE_ID = ?),\r\n" +
                    "                  (select DESCRIPTION\r\n" +
                    "                     from MENUGROUP_DESC MGD\r\n" +
                    "                    where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "                      and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\r\n" +
                    "         MI.SEQUENCE,\r\n" +
                    "         MI.SYSTEMUSER_ID,\r\n" +
                    "         MI.TIMESTAMP,\r\n" +
                    "         COALESCE((select DESCRIPTION\r\n" +
                    "                    from MENUITEM_DESC MID\r\n" +
                    "                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                     and MID.LANGUAGE_ID = ?),\r\n" +
                    "                  (select DESCRIPTION\r\n" +
                    "                     from MENUITEM_DESC MID\r\n" +
                    "                    where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                      and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\r\n" +
                    "         COALESCE((select MMD.LANGUAGE_ID\r\n" +
                    "                    from MENU_DESC MMD\r\n" +
                    "                   where MMD.MENU_ID = MM.MENU_ID\r\n" +
                    "                     and MMD.LANGUAGE_ID = ?),\r\n" +
                    "                  ?) MENULAN,\r\n" +
                    "         COALESCE((select MGD.LANGUAGE_ID\r\n" +
                    "                    from MENUGROUP_DESC MGD\r\n" +
                    "                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "                     and MGD.LANGUAGE_ID = ?),\r\n" +
                    "                  ?) MENUGROUPLAN,\r\n" +
                    "         COALESCE((select MID.LANGUAGE_ID\r\n" +
                    "                    from MENUITEM_DESC MID\r\n" +
                    "                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                     and MID.LANGUAGE_ID = ?),\r\n" +
                    "                  ?) MENUITEMLAN,\r\n" +
                    "         \'N\' READONLY,\r\n" +
                    "         D.RESIDENTIALITEMSCAN\r\n" +
                    "  from MENUGROUP MG, MENUITEM MI, DIALOGS D, MENU MM\r\n" +
                    " where MM.MENU_ID = MG.MENU_ID\r\n" +
                    "   and MI.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "   and MI.DIALOG_ID = D.DIALOG_ID\r\n" +
                    "   and MM.PLANT_ID = ?\r\n" +
                    " order by MM.SEQUENCE, MG.SEQUENCE, MI.SEQUENCE\r\n";
        } else {
            // Filtered query: only menus linked in MENUSPERUSERGROUP, minus groups and items
            // marked VISIBLE 'N' for the group. READONLY falls back to 'N' when no access-rights
            // row exists. Ordering by menu sequence and ID, then group sequence and ID, keeps each
            // menu's rows and each group's rows contiguous, which the grouping loop needs.
            sqlStatement = "select /*+index(d XPKDIALOGS) */\r\n" +
                    "distinct M.MENU_ID,\r\n" +
                    "         M.DEFAULTMENU,\r\n" +
                    "         MG.MENUGROUP_ID,\r\n" +
                    "         MI.MENUITEM_ID,\r\n" +
                    "         MI.DIALOG_ID,\r\n" +
                    "         D.NLDESCRIPTION,\r\n" +
                    "         D.GEDESCRIPTION,\r\n" +
                    "         D.ENDESCRIPTION,\r\n" +
                    "         D.CODE,\r\n" +
                    "         D.ACTIVE,\r\n" +
                    "         D.DIALOGONLY,\r\n" +
                    "         D.GRIDONLY,\r\n" +
                    "         D.CONFPRINTPREVIEW,\r\n" +
                    "         D.CONTAINERSCAN,\r\n" +
                    "         D.ORPACKSCAN,\r\n" +
                    "         D.GARMENTSCAN,\r\n" +
                    "         D.SYSTEMUSER_ID,\r\n" +
                    "         D.TIMESTAMP,\r\n" +
                    "         MM.SEQUENCE,\r\n" +
                    "         MM.PLANT_ID,\r\n" +
                    "         MM.SYSTEMUSER_ID,\r\n" +
                    "         MM.TIMESTAMP,\r\n" +
                    "         COALESCE((select DESCRIPTION\r\n" +
                    "                    from MENU_DESC MMD\r\n" +
                    "                   where MMD.MENU_ID = MM.MENU_ID\r\n" +
                    "                     and MMD.LANGUAGE_ID = ?),\r\n" +
                    "                  (select DESCRIPTION\r\n" +
                    "                     from MENU_DESC MMD\r\n" +
                    "                    where MMD.MENU_ID = MM.MENU_ID\r\n" +
                    "                      and MMD.LANGUAGE_ID = ?)) MENUDESC,\r\n" +
                    "         MG.SEQUENCE,\r\n" +
                    "         MG.SYSTEMUSER_ID,\r\n" +
                    "         MG.TIMESTAMP,\r\n" +
                    "         COALESCE((select DESCRIPTION\r\n" +
                    "                    from MENUGROUP_DESC MGD\r\n" +
                    "                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "                     and MGD.LANGUAGE_ID = ?),\r\n" +
                    "                  (select DESCRIPTION\r\n" +
                    "                     from MENUGROUP_DESC MGD\r\n" +
                    "                    where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "                      and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\r\n" +
                    "         MI.SEQUENCE,\r\n" +
                    "         MI.SYSTEMUSER_ID,\r\n" +
                    "         MI.TIMESTAMP,\r\n" +
                    "         COALESCE((select DESCRIPTION\r\n" +
                    "                    from MENUITEM_DESC MID\r\n" +
                    "                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                     and MID.LANGUAGE_ID = ?),\r\n" +
                    "                  (select DESCRIPTION\r\n" +
                    "                     from MENUITEM_DESC MID\r\n" +
                    "                    where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                      and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\r\n" +
                    "         COALESCE((select MMD.LANGUAGE_ID\r\n" +
                    "                    from MENU_DESC MMD\r\n" +
                    "                   where MMD.MENU_ID = MM.MENU_ID\r\n" +
                    "                     and MMD.LANGUAGE_ID = ?),\r\n" +
                    "                  ?) MENULAN,\r\n" +
                    "         COALESCE((select MGD.LANGUAGE_ID\r\n" +
                    "                    from MENUGROUP_DESC MGD\r\n" +
                    "                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "                     and MGD.LANGUAGE_ID = ?),\r\n" +
                    "                  ?) MENUGROUPLAN,\r\n" +
                    "         COALESCE((select MID.LANGUAGE_ID\r\n" +
                    "                    from MENUITEM_DESC MID\r\n" +
                    "                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                     and MID.LANGUAGE_ID = ?),\r\n" +
                    "                  ?) MENUITEMLAN,\r\n" +
                    "         COALESCE((select A.READONLY\r\n" +
                    "                    from ACCESSRIGHTSPERUSERGROUP A\r\n" +
                    "                   where A.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "                     and A.USERGROUP_ID = M.USERGROUP_ID),\r\n" +
                    "                  \'N\') READONLY,\r\n" +
                    "         D.RESIDENTIALITEMSCAN\r\n" +
                    "  from MENUSPERUSERGROUP M,\r\n" +
                    "       MENUGROUP         MG,\r\n" +
                    "       MENUITEM          MI,\r\n" +
                    "       DIALOGS           D,\r\n" +
                    "       MENU              MM,\r\n" +
                    "       LANGUAGES         L,\r\n" +
                    "       LANGUAGES         LDEF\r\n" +
                    " where M.MENU_ID = MG.MENU_ID\r\n" +
                    "   and MI.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "   and MI.DIALOG_ID = D.DIALOG_ID\r\n" +
                    "   and M.MENU_ID = MM.MENU_ID\r\n" +
                    "   and MM.PLANT_ID = ?\r\n" +
                    "   and M.USERGROUP_ID = ?\r\n" +
                    "   and MG.MENU_ID = MM.MENU_ID\r\n" +
                    "   and not exists (select MUG.MENUGROUP_ID\r\n" +
                    "          from MENUGROUPSPERUSERGROUP MUG\r\n" +
                    "         where MUG.USERGROUP_ID = M.USERGROUP_ID\r\n" +
                    "           and MUG.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
                    "           and MUG.VISIBLE = \'N\')\r\n" +
                    "   and not exists (select AUG.MENUITEM_ID\r\n" +
                    "          from ACCESSRIGHTSPERUSERGROUP AUG\r\n" +
                    "         where AUG.USERGROUP_ID = M.USERGROUP_ID\r\n" +
                    "           and AUG.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
                    "           and AUG.VISIBLE = \'N\')" +
                    " order by MM.SEQUENCE, M.MENU_ID, MG.SEQUENCE, MG.MENUGROUP_ID, MI.SEQUENCE\r\n";
        }

        try {
            stmt = con.prepareStatement(sqlStatement);

            // Twelve language placeholders are bound as pairs of user language then server
            // language: first the three description COALESCEs, then the three language-ID
            // COALESCEs. Each language-ID column returns the user language ID only when a
            // description exists in that language; otherwise it returns the server's.
            int index = 1;
            stmt.setLong(index++, userLanguage.getID());
            stmt.setLong(index++, laundryLanguage.getID());
            stmt.setLong(index++, userLanguage.getID());
            stmt.setLong(index++, laundryLanguage.getID());
            stmt.setLong(index++, userLanguage.getID());
            stmt.setLong(index++, laundryLanguage.getID());
            stmt.setLong(index++, userLanguage.getID());
            stmt.setLong(index++, laundryLanguage.getID());
            stmt.setLong(index++, userLanguage.getID());
            stmt.setLong(index++, laundryLanguage.getID());
            stmt.setLong(index++, userLanguage.getID());
            stmt.setLong(index++, laundryLanguage.getID());

            // The plant comes after the language pairs. The user group is bound last, and only in
            // the filtered branch, which has the extra placeholder.
            stmt.setLong(index++, plantID);
            if (userGroupID != -999L)
                stmt.setLong(index++, userGroupID);

            rs = stmt.executeQuery();

            // get all dialogs for this plant
            ArrayList<Dialogs> dialogs = ServerMgr.getInstance().getAllDialogsPerPlant(plantID);

            // dialogs already loaded, by dialog ID
            HashMap<Long, Dialogs> licensedDialogs = new HashMap();

            // The plant's dialog list read above is passed to fillDialogInfo whenever a dialog ID
            // first appears. licensedDialogs caches the dialogs built in this call by ID, so each
            // is filled once even when several items open it.
            while (rs.next()) {

                // create new menu for every menu id
                ID = rs.getLong(1);
                // A change of menu ID closes the previous menu. Example: for rows with menu IDs 5,
                // 5, 7, menu 5 is added to the list when the first 7 arrives, and menu 7 is added
                // after the loop.
                if (ID != menuID) {

                    // store previous menu, if any
                    if (menuID > 0) {
                        // store the menu whose menu groups and menu items have all been filled
                        menus.add(menu);
                    }

                    Menu m = new Menu();
                    m.setID(ID);
                    // Column 2 is the 'Y'/'N' DEFAULTMENU, which is the constant 'N' in the
                    // unfiltered branch.
                    m.setDefaultMenu(rs.getString(2).equals("Y"));
                    m.setSequenceNumber(rs.getInt(19));
                    m.setPlantID(rs.getLong(20));
                    m.setSystemUserID(rs.getLong(21));
                    m.setTimestamp(rs.getTimestamp(22));
                    m.setDbFlag('U');

                    // load first menu description
                    ArrayList<DescriptionObject> menuDescriptions = new ArrayList<DescriptionObject>(1);
                    DescriptionObject dObj = new DescriptionObject();
                    dObj.setDbFlag('U');
                    String desc = rs.getString(23);
                    // A missing or empty description is shown as '???' instead of failing.
                    dObj.setDescription(desc == null || desc.equals("") ? "???" : desc);
                    // Column 32 equals the user language ID only when a user-language description
                    // exists. Example: with user language 3 and server language 1, and no text in
                    // language 3, column 32 is 1, so the description is tagged with the server
                    // language.
                    dObj.setLanguage(rs.getLong(32) == userLanguage.getID() ? userLanguage : laundryLanguage);
                    menuDescriptions.add(dObj);
                    m.setAllDescriptions(menuDescriptions);

                    // make new menu the current menu
                    menu = m;
                    menuID = ID; // make this menu the current one
                }

                ID = rs.getLong(3);
                // Groups are detected like menus, by a change of ID from the previous row. Each
                // group row carries a single MENU_ID, so a new menu also brings a new group ID.
                if (ID != menuGroupID) { // new menugroup
                    MenuGroup mg = new MenuGroup();
                    mg.setID(ID);
                    mg.setSequenceNumber(rs.getInt(24));
                    mg.setSystemUserID(rs.getLong(25));
                    mg.setTimestamp(rs.getTimestamp(26));
                    mg.setDbFlag('U');

                    // load first description
                    ArrayList<DescriptionObject> menuGroupDescriptions = new ArrayList<DescriptionObject>(1);
                    DescriptionObject dObj = new DescriptionObject();
                    dObj.setDbFlag('U');
                    String desc = rs.getString(27);
                    dObj.setDescription(desc == null || desc.equals("") ? "???" : desc);
                    dObj.setLanguage(rs.getLong(33) == userLanguage.getID() ? userLanguage : laundryLanguage);
                    menuGroupDescriptions.add(dObj);
                    mg.setAllDescriptions(menuGroupDescriptions);

                    // set menu to the menu group
                    mg.setMenu(menu);

                    // set menu group to the menu
                    menu.setMenuGroup(mg);

                    // The new group becomes current for the items of this row and the following
                    // rows. It was linked both ways to menu, which the menu block above has
                    // already switched to this row's menu.
                    menuGroup = mg;
                    menuGroupID = ID;
                }

                // new menu item
                ID = rs.getLong(4);
                // Every row yields one menu item; items are not de-duplicated beyond the query's
                // DISTINCT.
                MenuItem mi = new MenuItem();
                mi.setID(ID);
                mi.setSequenceNumber(rs.getInt(28));
                mi.setSystemUserID(rs.getLong(29));
                mi.setTimestamp(rs.getTimestamp(30));
                mi.setDbFlag('U');
                // load first description
                ArrayList<DescriptionObject> menuItemDescriptions = new ArrayList<DescriptionObject>(1);
                DescriptionObject dObj = new DescriptionObject();
                dObj.setDbFlag('U');
                String desc = rs.getString(31);
                dObj.setDescription(desc == null || desc.equals("") ? "???" : desc);
                dObj.setLanguage(rs.getLong(34) == userLanguage.getID() ? userLanguage : laundryLanguage);
                menuItemDescriptions.add(dObj);
                mi.setAllDescriptions(menuItemDescriptions);
                mi.setMenuGroup(menuGroup);

                menuItem = mi;

                // associate menu item with a dialog
                ID = rs.getLong(5);
                // For a cached dialog, the item is attached to the group straight away.
                Dialogs d = licensedDialogs.get(ID);
                if (d != null) {
                    menuItem.setDialogs(d);
                    menuGroup.setMenuItem(menuItem);
                } else { // new dialog
                    try {
                        // On first sight of a dialog ID, the dialog is built, completed from the
                        // plant's dialog list, given its fields from columns 6 to 18 and 36 of
                        // this row, and then cached.
                        Dialogs dialog = new Dialogs(ID);
                        ServerMgr.getInstance().fillDialogInfo(dialog, dialogs);
                        // The item joins the group only after the constructor and fillDialogInfo
                        // have succeeded. If either of them throws DialogNotFoundException, the
                        // item is left out of the tree.
                        menuGroup.setMenuItem(mi);
                        dialog.setFields(rs.getString(9), // dialogCode
                                rs.getString(8), // enDescription
                                rs.getString(6), // nlDescription
                                rs.getString(7), // geDescription
                                rs.getString(10).equals("Y"), // active
                                rs.getString(11).equals("Y"), // dialogOnly
                                rs.getString(12).equals("Y"), // gridOnly
                                rs.getString(13).equals("Y"), // confPrintPreview
                                rs.getString(14).equals("Y"), // scanCont
                                rs.getString(15).equals("Y"), // scanOrPack
                                rs.getString(16).equals("Y"), // scanGarment
                                rs.getString(36).equals("Y"), // scanResidentialItem
                                rs.getLong(17), // systemUserID
                                rs.getTimestamp(18)); // timestamp
                        menuItem.setDialogs(dialog);
                        // Only fully built dialogs are cached, so a failed dialog ID is tried
                        // again on its next row.
                        licensedDialogs.put(ID, dialog);
                    } catch (Exception ex) {
                        // A dialog that cannot be found is logged at level 2 and skipped. Any
                        // other error closes the cursor and rethrows to the outer catch, which
                        // makes the whole call return null.
                        if (ex instanceof DialogNotFoundException)
                            ExceptionHandlerServer.addToLog(ex.getMessage(), 2);
                        else {
                            DbUtils.close(rs, stmt);
                            throw ex;
                        }
                    }
                }

                // complete menu item
                menuItem.setReadOnly(rs.getString(35).equals("Y")); // readOnly
            }

            // store last menu, if any
            if (menuID > 0) menus.add(menu);

        } catch (Exception e) {
            // On any failure the result is null rather than a partial list, so callers must check
            // for null.
            ExceptionHandlerServer.handle(e);
            return menus = null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // Returns an empty list when the query returned no rows.
        return menus;

    }

    /*********************** G E T   M E N U S   P E R   U S E R G R O U P *************************/
    public ArrayList getMenusPerUserGroup(long userGroupID, ArrayList menus)
            throws ServerArchipelException {

        // Runs the transactional overload inside a session transaction that is released in
        // finally.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The overload changes menus in place, so its return value is not needed here.
            getMenusPerUserGroup(trans, userGroupID, menus);
        } catch (ServerArchipelException ex) {
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return menus;
    }

    /**
     * Overlays a user group's MENUSPERUSERGROUP rows onto a tree from getMenuTree. Matched menus
     * become visible, get user flag 'U' and take their default flag, and their groups are cascaded
     * through pdMenuGroup.
     */
    public ArrayList getMenusPerUserGroup(Transaction trans, long userGroupID, ArrayList menus)
            throws ServerArchipelException {

        Menu menu = new Menu();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasRights = false;

        try {
            stmt = con.prepareStatement(LOAD_USERMENU);
            stmt.setLong(1, userGroupID);

            rs = stmt.executeQuery();

            boolean firstLoopOnly = true;
            while (rs.next()) {

                hasRights = true; // there are menu rights defined

                // Each link row scans the whole menu list for its menu ID. A row whose ID is not
                // in the list changes nothing.
                long ID = rs.getLong(2); // find ID of user menu in collection "menus"
                Iterator itm = menus.iterator();

                while (itm.hasNext()) {

                    // find the menu with the same ID
                    menu = (Menu) itm.next();
                    if (menu.getID() == ID) {
                        menu.setDefaultMenu(rs.getString(3).equals("Y"));
                        menu.setVisible(true);
                        menu.setDbUserFlag('U');
                    }

                    // only execute this block of code the first time the loop is run. The reason
                    // for this is that the loop within the following statements
                    // is executed for ALL THE MENUS, i.e. *menus*, thereby making sure that all
                    // required menu groups are also moved into their respective menus
                    if (firstLoopOnly) {

                        // the line below will find and cascade the menu groups below the menuID
                        menu.setMenuGroups(pdMenuGroup.getMenuGroupsPerUserGroup(trans,
                                userGroupID,
                                menu.getMenuGroups()));
                    }

                }
                // After the first link row, every menu has had its groups cascaded once, and later
                // rows only update the matching menu. Example: three menus and two link rows give
                // three cascade calls, all made during the first row.
                firstLoopOnly = false;
            }

            // NO menu rights found for this user group
            // Return ALL menus, marked as non-visible
            if (hasRights == false) {
                // With no link rows, every menu gets the hidden baseline again and its groups are
                // still cascaded once. Group state is therefore built the same way in both paths.
                Iterator itm = menus.iterator();
                while (itm.hasNext()) {
                    menu = (Menu) itm.next();
                    menu.setDbUserFlag('X');
                    menu.setDefaultMenu(false);
                    menu.setVisible(false);
                    // the line below will find and cascade the menu groups below the menuID
                    menu.setMenuGroups(pdMenuGroup.getMenuGroupsPerUserGroup(trans,
                            userGroupID,
                            menu.getMenuGroups()));

                }
            }

            // Returns the same list object that was passed in.
            return menus;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return menus;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /*********************** U P D A T E   M E N U S   P E R   U S E R G R O U P *************************/
    public ArrayList updateMenusPerUserGroup(long userGroupID, ArrayList menus) throws ServerArchipelException {

        // A null list is returned as it is, before any transaction is taken.
        if (menus == null) return menus;
        Transaction trans = null;

        try {
            // One session transaction is shared by all helpers. Each helper commits or rolls back
            // its own statement, so menus written earlier stay written if a later one fails.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            trans.getConnection();

            Menu menu = new Menu();
            Iterator itm = menus.iterator();

            while (itm.hasNext()) {

                menu = (Menu) itm.next();
                // dbUserFlag selects the action: 'D' deletes the link and resets the flag to 'X';
                // 'I' inserts and 'U' updates, both leaving 'U'. Any other flag, such as 'X',
                // writes nothing for the menu itself. The menu's groups are updated afterwards
                // whatever the flag.
                switch (menu.getDbUserFlag()) {
                    case 'D':
                        removeMenusPerUserGroup(trans, userGroupID, menu.getID());
                        // mark object deleted
                        menu.setDbUserFlag('X');
                        break;
                    case 'I':
                        createMenusPerUserGroup(trans, userGroupID, menu);
                        menu.setDbUserFlag('U');
                        break;
                    case 'U':
                        storeMenusPerUserGroup(trans, userGroupID, menu);
                        menu.setDbUserFlag('U');
                        break;
                }

                // update menu groups per user group
                menu.setMenuGroups(pdMenuGroup.updateMenuGroupsPerUserGroup(trans, userGroupID, menu.getMenuGroups()));
            }
        } catch (Exception e) {
            // If handle returns, the list comes back with the flags of the menus already processed
            // changed. The transaction is released in finally.
            ExceptionHandlerServer.handle(e);
            return menus;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } // try

        return menus;

    }

    /*********************** C R E A T E   M E N U S   P E R   U S E R G R O U P *************************/

    private void createMenusPerUserGroup(Transaction trans, long userGroupID, PersistentObject obj)
            throws ServerArchipelException {

        // Inserts the link as a step of its own. sysUserID comes from the transaction; the insert
        // is committed at once, and on any error it is rolled back before handle is called.
        Menu menu = (Menu) obj;
        Connection con = trans.getConnection();
        long sysUserID = trans.getSysUserID();

        PreparedStatement stmt = null;
        long id = 0;

        try {
            stmt = con.prepareStatement(CREATE_USERMENU);
            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menu.getID());
            // The default menu is stored as 'Y' or 'N'; getMenuTreeForUserGroup and
            // getMenusPerUserGroup read it back with equals("Y").
            stmt.setString(3, menu.isDefaultMenu() ? "Y" : "N");
            stmt.setLong(4, sysUserID);
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

            // execute insert
            stmt.execute();

            // commit
            trans.commit();

        } catch (Exception e) {
            trans.rollback();
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /*********************** R E M O V E   M E N U S   P E R   U S E R G R O U P *************************/

    private void removeMenusPerUserGroup(Transaction trans, long userGroupID, long menuID)
            throws ServerArchipelException {

        // Deleting a link that does not exist counts as a failure: zero rows raises NO_DATA_FOUND,
        // which rolls back instead of committing.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE_USERMENU);

            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menuID);

            int rows = stmt.executeUpdate();
            if (rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            else trans.commit();

        } catch (Exception e) {
            trans.rollback();
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*********************** S T O R E  M E N U S   P E R   U S E R G R O U P *************************/

    private void storeMenusPerUserGroup(Transaction trans, long userGroupID, PersistentObject obj)
            throws ServerArchipelException {

        // Updates the default flag, user and timestamp of an existing link. Group and menu are
        // bound both as new values (positions 1 and 2) and as the key (positions 6 and 7).
        Menu menu = (Menu) obj;
        Connection con = trans.getConnection();
        long sysUserID = trans.getSysUserID();

        PreparedStatement stmt = null;

        try {

            // update MENUSPERUSERGROUP
            stmt = con.prepareStatement(STORE_USERMENU);
            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menu.getID());
            stmt.setString(3, menu.isDefaultMenu() ? "Y" : "N");
            stmt.setLong(4, sysUserID);
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(6, userGroupID);
            stmt.setLong(7, menu.getID());

            int rows = stmt.executeUpdate();
            // No matching link raises NO_DATA_FOUND, so a 'U' menu without a stored link is rolled
            // back rather than inserted.
            if (rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            else trans.commit();

        } catch (Exception e) {
            // The rollback applies to the shared transaction before the error is handed to handle.
            trans.rollback();
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /*********************** S T O R E   M E N U   G R O U P S *************************/

    private void storeMenuGroups(Transaction trans, long parentID, ArrayList menuGroups) throws ServerArchipelException {

        // A null list writes nothing.
        if (menuGroups == null) return; // no set of menu groups to store

        Iterator it = menuGroups.iterator();

        while (it.hasNext()) {
            MenuGroup menuGroup = (MenuGroup) it.next();
            // Each group's menu is given parentID first, so created or stored groups point at this
            // menu. getMenu must therefore return a non-null menu for every group.
            menuGroup.getMenu().setID(parentID);
            // dbFlag picks remove, create or store; groups with any other flag are left untouched.
            switch (menuGroup.getDbFlag()) {
                case 'D':
                    pdMenuGroup.remove(trans, menuGroup.getID());
                    break;
                case 'I':
                    pdMenuGroup.create(trans, menuGroup);
                    break;
                case 'U':
                    pdMenuGroup.store(trans, menuGroup);
                    break;
            }
        }
    }


    /**
     * This function loads the menu items ids if the specified dialog is defined in at least one
     * of the menus for the specified user group.
     *
     * @param trans                         - database transaction
     * @param userGroupID                   - id of the user group
     * @param dialogCode                    - code of the dialog
     * @return - the IDs of the menu items showing the dialog for the user group,
     * - empty if the dialog is not defined for the user group
     */
    public ArrayList getMenuItemsIDsIfDialogDefinedForUserGroup(Transaction trans, long userGroupID, String dialogCode)
            throws ServerArchipelException {
        // The plant comes from the session's current business unit, not from a parameter.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList menuItemsIDs = new ArrayList();

        try {

            // Applies the same visibility rules as the filtered menu tree: menus linked to the
            // group, minus groups and items marked VISIBLE 'N' for it, restricted to a single
            // dialog code.
            String sqlStmt = "select m.menu_id, mg.menugroup_id, mi.menuitem_id, d.code, m.plant_id \n" +
                    "from MENUSPERUSERGROUP mu, MENU m, menugroup mg, menuitem mi, dialogs d \n" +
                    "where mu.usergroup_id = ? \n" +
                    "      and mu.menu_id = m.menu_id \n" +
                    "      and mg.menu_id = m.menu_id \n" +
                    "      and mi.menugroup_id = mg.menugroup_id \n" +
                    "      and d.dialog_id = mi.dialog_id \n" +
                    "      and d.code = ? \n" +
                    "      and m.plant_id = ? \n" +
                    "      and not exists (select msg.usergroup_id from menugroupsperusergroup msg " +
                    "            where msg.usergroup_id = mu.usergroup_id and msg.menugroup_id = mg.menugroup_id " +
                    "                  and msg.visible = \'N\') " +
                    "      and not exists (select arug.usergroup_id from  accessrightsperusergroup arug \n" +
                    "            where arug.usergroup_id = mu.usergroup_id \n" +
                    "                  and arug.menuitem_id = mi.menuitem_id \n" +
                    "                  and arug.visible = \'N\') ";

            stmt = con.prepareStatement(sqlStmt);
            stmt.setLong(1, userGroupID);
            stmt.setString(2, dialogCode);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();

            while (rs.next()){
                // Column 3 is MENUITEM_ID; the list holds Long values, one per matching item row.
                menuItemsIDs.add(rs.getLong(3));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If handle returns, the IDs read so far are returned.
            return menuItemsIDs;
        } finally {
            try {
                DbUtils.close(stmt);
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return menuItemsIDs;
    }

    /**
     * This function checks if the specified dialog has defined for the specified user group.
     *
     * @param trans - database transaction
     * @param userGroupID - id of the user group
     * @param dialogCode - code of the dialog
     * @return - true, if the dialog is defined for a user group
     *           false, otherwise
     */
    public boolean isDialogDefinedForUserGroup(Transaction trans, long userGroupID, String dialogCode)
            throws ServerArchipelException {
        // Returns true when at least one visible menu item of the group opens the dialog in the
        // session's plant. A null or empty list gives false.
        ArrayList menuItems = getMenuItemsIDsIfDialogDefinedForUserGroup(trans, userGroupID, dialogCode);
        return (menuItems != null && menuItems.size() > 0)
                ? true
                : false;
    }
}
