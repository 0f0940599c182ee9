/*
 * Reads and writes grid views, which are rows of table GRIDVIEW, together with their per-language
 * descriptions in GRIDVIEW_DESC and, through three child delegates, the view's filters, columns
 * and misc filters. The constructor fills the inherited statement slots CREATE, STORE, REMOVE,
 * LOAD and LOCK_AND_GET_UPD_INFO. loadInfo, create and store then run the statements they are
 * handed. create and store both go through createOrStore, and the actionsAfter hooks write the
 * child records once the ID is known. The query methods build their own statements on the
 * Transaction's connection and map each row to a GridView. They pass any exception to
 * ExceptionHandlerServer and then return whatever they had built.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * P.D. class for GridView - related to application access - managing of view persistence
 */
@Repository
public final class PDGridView  extends PersistenceDelegate<GridView> implements IPDGridView { 

  /**
   * Upper bound for a description length. createOrStore cuts longer texts to this size before
   * storing them, so a 35-character name keeps only its first 30 characters.
   */
  public static final int MAX_DESCRIPTION_SIZE = 30;             // max size of column DESCRIPTION
  
  /**
   * Description helper bound to table GRIDVIEW_DESC. It loads and stores the descriptions keyed by
   * the view ID.
   */
  private final DescriptionObjectPDHelper pdDescriptionObject;
  /**
   * Delegates for the view's child records. They are used by loadDetails, by the actionsAfter
   * hooks and, for filters only, by getCollection when it is asked to load them.
   */
  private IPDViewFilter pdViewFilter;
  private IPDViewColumn pdViewColumn;
  private IPDViewMiscFilter pdViewMiscFilter;
 
  
  /**
   * The statement texts are built once per instance. The lock query's dialect is chosen by
   * isOracleServer at construction time.
   */
  public PDGridView() {
    CREATE             = getSQLInsert();
    STORE              = getSQLUpdate();
    REMOVE             = getSQLDelete();
    LOAD               = getSQLSelectOneRecord();
    pdDescriptionObject = new DescriptionObjectPDHelper("GRIDVIEW_DESC");
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }
  
  
  /**
   * Returns the GRIDVIEW rows matching the selection criteria, each with its descriptions and, on
   * request, its view filters. Views with no matching row give an empty list.
   */
  public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {    
    Connection      con  = trans.getConnection();
    PreparedStatement  stmt = null;
    ResultSet          rs   = null;
    ArrayList<GridView> al   = null;
    
    try {
      boolean loadFilters = false;
      // The pseudo-condition "loadAlsoGridFilters" is a flag, not a column. It is removed from the
      // caller's criteria before getSQLWhere runs, so it never reaches the SQL, and its presence
      // switches on filter loading. The criteria object passed in is changed by this.
      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("loadAlsoGridFilters");
        if (co != null) {
          sc.removeCondition(co);
          loadFilters = true;
        }
      }
      // The "0=0" base clause lets the generated condition be appended with a plain " AND "
      // without checking whether a WHERE already exists.
      String sqlStatement = " select GRIDVIEW_ID, GRID_ID, SHARED_YN, OWNERUSER_ID, AUTOLOADALLROWS_YN, SYSTEMUSER_ID, TIMESTAMP \n" +
                            " from GRIDVIEW \n" + 
                            " where 0=0 \n";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when a where clause was produced, which keeps the placeholders
      // and the bound values matched.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      
      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list still grows for any number of
      // rows.
      al  = new ArrayList<GridView>(rs.getFetchSize());
      GridView gridView = null;
      long ownerUserID;
      int    index   = 1;
      while (rs.next()) {
        // The column index is reset for every row. The reads below depend on the select list
        // order: ID, grid, shared, owner, autoload, user, timestamp.
        index = 1;
        gridView = new GridView(rs.getLong(index++));
        gridView.setGrid(new Grid(rs.getLong(index++)));
        gridView.setShared("Y".equals(rs.getString(index++)));
        ownerUserID = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull is what separates "no owner" (null) from an
        // owner with ID 0.
        if (rs.wasNull()) { // if null value is returned, rs.wasNull() returns true
           gridView.setOwnerUser(null);
        } else {
           gridView.setOwnerUser(new SysUserProfile(ownerUserID));
        }
        gridView.setAutoLoadAllRows("Y".equals(rs.getString(index++)));
        gridView.setSystemUserID(rs.getLong(index++));
        gridView.setTimestamp(rs.getTimestamp(index++));
        // Each row issues one more query for its descriptions, and another for its filters when
        // loadFilters is set.
        gridView.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, gridView.getID()));
        if (loadFilters) {
          gridView.setViewFilters(pdViewFilter.loadAll(trans, gridView.getID()));
        }
        al.add(gridView);
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);         
      }
    }
    // If the handler returns instead of throwing, this is null when the failure came before the
    // list was created, or a partial list otherwise.
    return al;
  }
 
  
  @Override
  public void loadInfo(Connection conn, PreparedStatement stmt, GridView po) throws Exception {
    // Fills an existing object from the LOAD statement, which the caller prepares. Only the ID is
    // bound, at position 1.
    GridView gridview = po; 
    int index = 1;
    ResultSet rs = null;
    try {
      stmt.setLong(1,gridview.getID());
      rs = stmt.executeQuery();
      long ownerUserID;
      if (rs.next()) {
        // Reading starts at column 2 because column 1 is GRIDVIEW_ID, which the object already
        // holds.
        index = 2;
        gridview.setGrid(new Grid(rs.getLong(index++)));
        gridview.setShared("Y".equals(rs.getString(index++)));
        ownerUserID = rs.getLong(index++);
        if (rs.wasNull()) { // if null value is returned, rs.wasNull() returns true
           gridview.setOwnerUser(null);
        } else {
           gridview.setOwnerUser(new SysUserProfile(ownerUserID));
        }
        gridview.setAutoLoadAllRows("Y".equals(rs.getString(index++)));
        gridview.setSystemUserID(rs.getLong(index++));
        gridview.setTimestamp(rs.getTimestamp(index++));
        gridview.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, gridview.getID()));
      } else {
        // no data found
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } finally {
      // Only the result set is closed here; the statement belongs to the caller.
      DbUtils.close(rs);
    }
  }
 

  @Override
  public void loadDetails(Transaction trans, GridView po) throws ServerArchipelException {
    // Loads the three kinds of child records separately, each with its own call keyed by the view
    // ID.
    GridView gridview  = po;  
    gridview.setViewFilters(pdViewFilter.loadAll(trans, gridview.getID()));
    gridview.setViewColumns(pdViewColumn.loadAll(trans, gridview.getID()));
    gridview.setViewMiscFilter(pdViewMiscFilter.loadAll(trans, gridview.getID()));
  }

  /**
   * Create or modify record in db table GRIDVIEW, then store its descriptions.
   * 
   * @param conn database connection
   * @param stmt preparedStatement to perform database changes
   * @param po   object to store
   * @param sysUserID   current user. User ID is stored in GridView.SystemUserID
   * @param createOperation true means create operation, false means store operation
   * @return new GridView ID, for store operation this ID is 0
   * 
   * @throws Exception
   */
  public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    // For create, id receives the new key. For store, it stays 0, which is the documented return
    // value.
    long id   = 0;
    int  index = 1;
    GridView gridview = (GridView)po;
    if (createOperation) {
      try {
         // Any failure while getting the next key is replaced by an SQLException carrying the
         // localized message. The original cause is not kept.
         id = getTableNextID(conn, "GRIDVIEW"); 
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The ID is set on the object before the insert, so the descriptions stored below and the
      // after-create hooks use the new key.
      gridview.setID(id);
      stmt.setLong(1, gridview.getID());
      // INSERT puts the ID first, so the remaining values start at position 2. UPDATE puts it last
      // in its WHERE clause. Create binds 1 id, 2 grid, …, 7 timestamp; store binds 1 grid, …, 6
      // timestamp, 7 id.
      index++;
    }
    stmt.setLong(index++, gridview.getGrid().getID());
    stmt.setString(index++, gridview.isShared()? "Y" : "N");
    if (gridview.getOwnerUser() == null){
      // A view without an owner writes SQL NULL, which the readers turn back into a null owner.
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index++, gridview.getOwnerUser().getID());
    }
    stmt.setString(index++, gridview.isAutoLoadAllRows() ? "Y" : "N");
    // systemUserID
    stmt.setLong(index++, sysUserID);
    // timestamp
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
 
    if (!createOperation) {
      stmt.setLong(index++,po.getID());
    }

    int rows = stmt.executeUpdate();
    // An update that touches no row means the view no longer exists. It is reported with the same
    // NO_DATA_FOUND code that loadInfo uses.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    ArrayList<DescriptionObject> descriptions = gridview.getAllDescriptions();
    // The description objects are shortened in place, so the caller's GridView also holds the cut
    // text afterwards. Null descriptions are skipped by the first filter.
    descriptions.stream().filter((p) -> (p.getDescription() != null)).filter((p) -> (p.getDescription().length() > MAX_DESCRIPTION_SIZE)).forEach((descObj) -> {
      descObj.setDescription(descObj.getDescription().substring(0, MAX_DESCRIPTION_SIZE));
    });
    pdDescriptionObject.storeDescriptions(conn, gridview.getID(), sysUserID, descriptions, MAX_DESCRIPTION_SIZE);
    
    return id;
  }
  
  
  @Override
  public long create(Connection conn, PreparedStatement stmt, GridView po, long sysUserID) throws Exception {
    return createOrStore(conn, stmt, po, sysUserID, true);
  }

  
  @Override
  public void store(Connection conn, PreparedStatement stmt, GridView po, long sysUserID) throws Exception {
    createOrStore(conn, stmt, po, sysUserID, false);
  }
 
  
  /**
   * Uses the same column order as the mapping in getCollection and loadInfo.
   */
  private static String getSQLSelectOneRecord(){
    return " select GRIDVIEW_ID, GRID_ID, SHARED_YN, OWNERUSER_ID, AUTOLOADALLROWS_YN, SYSTEMUSER_ID, TIMESTAMP " +
           " from GRIDVIEW " +
           " where GRIDVIEW_ID = ? ";
  }
 
  
  /**
   * Lists seven columns in the order createOrStore binds them, with GRIDVIEW_ID first.
   */
  private static String getSQLInsert() {
    return " insert into GRIDVIEW " +
           " (GRIDVIEW_ID, GRID_ID, SHARED_YN, OWNERUSER_ID, AUTOLOADALLROWS_YN, SYSTEMUSER_ID, TIMESTAMP ) " +
           " values ( "+getParams(7)+" )";
  }
  
  
  /**
   * GRIDVIEW_ID is the last placeholder, matching the final bind in createOrStore when
   * createOperation is false.
   */
  private static String getSQLUpdate() {
    return " update GRIDVIEW " + 
           " set  GRID_ID = ?, SHARED_YN = ?, OWNERUSER_ID = ?, AUTOLOADALLROWS_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
           " where GRIDVIEW_ID = ? ";
  }

  
  private static String getSQLDelete(){
     return " delete from GRIDVIEW where GRIDVIEW_ID = ? ";
  }
  
  
  /**
   * Reads the row's last modifier and timestamp while locking the row. On Oracle this uses FOR
   * UPDATE; otherwise it uses the holdlock/rowlock table hints.
   */
  private static String getLockAndGetUpdateInfo() {
    if (isOracleServer())
      return " select SYSTEMUSER_ID, TIMESTAMP from GRIDVIEW where GRIDVIEW_ID = ? for update ";
    else
      return " select SYSTEMUSER_ID, TIMESTAMP from GRIDVIEW with (holdlock,rowlock) where GRIDVIEW_ID = ? ";
  }
  
  
  /**
   * Statement texts for GRIDVIEW_DESC, keyed by GRIDVIEW_ID.
   */
  private static String getSQLInsertDesc() {
    return "insert into GRIDVIEW_DESC (GRIDVIEW_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP )"
        +  " values ( " + getParams(5) + " )";
  }

  private static String getSQLUpdateDesc() {
    return "update GRIDVIEW_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
           " where GRIDVIEW_ID = ? ";
  }
  
  private static String getSQLDeleteDesc() {
    return "delete from GRIDVIEW_DESC where GRIDVIEW_ID = ? ";
  }

  private static String getSQLSelectOneRecordDesc() {
     return "select GRIDVIEW_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " +
            " from GRIDVIEW_DESC " +
            " where GRIDVIEW_ID = ?";
  }
  

  /**
   * After an update, columns and misc filters are deleted and then written again from the object.
   * View filters are not rewritten here. The remove must come before the store, or the old child
   * rows would remain next to the new ones.
   */
  @Override
  protected void actionsAfterStorePO(Transaction trans, GridView obj) throws ServerArchipelException {
    // view columns and misc filters are removed first and then stored again
    GridView gv = obj;
    pdViewColumn.removeAll(trans, gv.getID(), false);
    pdViewColumn.storeAll(trans, gv.getID(), gv.getViewColumns());
    pdViewMiscFilter.removeAll(trans, gv.getID(), false);
    pdViewMiscFilter.storeAll(trans, gv.getID(), gv.getViewMiscFilter());
  }
  
  /**
   * After an insert the view has its new ID, so all three child sets are stored under it.
   */
  @Override
  protected void actionsAfterCreatePO(Transaction trans, GridView obj) throws ServerArchipelException {
    // store view filters, columns and misc filters
    GridView gv = obj;
    pdViewFilter.storeAll(trans, gv.getID(), gv.getViewFilters());
    pdViewColumn.storeAll(trans, gv.getID(), gv.getViewColumns());
    pdViewMiscFilter.storeAll(trans, gv.getID(), gv.getViewMiscFilter());
  }


  /**
   * Maps the selection-criteria property names to GRIDVIEW columns; the only renamed one is
   * GRID_VIEW_ID, which maps to GRIDVIEW_ID. Any other name throws IllegalArgumentException, and a
   * null property throws NullPointerException on the first equals call.
   */
  public String getDBColumnByProperty(String property) {
    if (property.equals("GRID_VIEW_ID"))  return "GRIDVIEW_ID";
    if (property.equals("GRID_ID"))       return "GRID_ID";
    if (property.equals("OWNERUSER_ID"))  return "OWNERUSER_ID";
    if (property.equals("SHARED_YN"))     return "SHARED_YN";
    throw new IllegalArgumentException("Wrong property : "+property);
  }
  
  /**
   * Get views available for particular User on given grid.
   * @param trans
   * @param gridID ID of a grid
   * @param ownerID ID of the owner whose views are returned; -1 means views of all owners
   * @return 
   * @throws obvatia.exceptions.ServerArchipelException 
   */
  public ArrayList<GridView> getGridViewsForGrid(Transaction trans, long gridID, long ownerID) throws ServerArchipelException {    
    Connection         con  = trans.getConnection(); 
    PreparedStatement  stmt = null;
    ResultSet          rs   = null;
    GridView gridView = null;
    ArrayList<GridView> gridViews = new ArrayList<GridView>();
    
    String sqlStatement = "SELECT GV.GRIDVIEW_ID, GV.GRID_ID, GV.SHARED_YN, GV.OWNERUSER_ID, GV.AUTOLOADALLROWS_YN " +
                          "FROM GRIDVIEW GV " +
                          "WHERE GV.GRID_ID = ? ";
    if (ownerID>-1)
      sqlStatement = sqlStatement+" AND GV.OWNERUSER_ID = ?";
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, gridID);
      if (ownerID>-1)
        stmt.setLong(2, ownerID);
      rs = stmt.executeQuery();
      int    index = 1;
      while (rs.next()) {
        index = 1;
        // Only five columns are selected here, so SYSTEMUSER_ID and TIMESTAMP stay unset on these
        // objects. The Y/N flags are compared without regard to case.
        gridView = new GridView(); 
        gridView.setID(rs.getLong(index++));
        gridView.setGrid(new Grid(rs.getLong(index++)));
        gridView.setShared("Y".equalsIgnoreCase(rs.getString(index++)));
        gridView.setOwnerUser(new SysUserProfile(rs.getLong(index++)));
        gridView.setAutoLoadAllRows("Y".equalsIgnoreCase(rs.getString(index++)));
        gridView.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, gridView.getID()));
        gridViews.add(gridView);
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gridViews;
  }
  
  
  /**
   * Get the last used View for the given Grid.
   * @param trans
   * @param gridID ID of the given Grid
   * @return GridView object, or null
   * @throws obvatia.exceptions.ServerArchipelException 
   */
  public GridView getLastGridView(Transaction trans, long gridID) throws ServerArchipelException {    
    Connection         con  = trans.getConnection(); 
    PreparedStatement  stmt = null;
    ResultSet          rs   = null;
    GridView gridView = null;
    
    try {
      String sqlStatement = "SELECT gv.gridview_id, gv.shared_yn, gv.owneruser_id, gv.autoloadallrows_yn, gv.systemuser_id, gv.timestamp \n" +
                            "FROM lastusedgridview lugv, gridview gv \n" +
                            "WHERE lugv.view_id = gv.gridview_id \n" +
                            "      AND lugv.grid_id = ? \n"; 
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, gridID);
      rs = stmt.executeQuery();
      // One Grid instance is shared by the returned view.
      Grid grid = new Grid(gridID);
      // If several rows match, each one overwrites gridView, so the last row read is returned.
      // Descriptions are not loaded.
      while (rs.next()) {
        idx = 1;
        gridView = new GridView(); 
        gridView.setID(rs.getLong(idx++));
        gridView.setGrid(grid);
        gridView.setShared("Y".equalsIgnoreCase(rs.getString(idx++)));
        long id = rs.getLong(idx++);
        if (rs.wasNull()) { // if null value is returned, rs.wasNull() returns true
           gridView.setOwnerUser(null);
        } else {
           gridView.setOwnerUser(new SysUserProfile(id));
        }
        gridView.setAutoLoadAllRows("Y".equalsIgnoreCase(rs.getString(idx++)));
        gridView.setSystemUserID(rs.getLong(idx++));
        gridView.setTimestamp(rs.getTimestamp(idx++));
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gridView;
  }
  
  
  /**
   * Get all Grid Views available for particular User for the given Grid.
   * @param trans
   * @param gridID ID of the given Grid
   * @return
   * @throws obvatia.exceptions.ServerArchipelException 
   */
  public ArrayList<GridView> getAllGridViewsForGrid(Transaction trans, long gridID) throws ServerArchipelException {    
    Connection         con  = trans.getConnection(); 
    PreparedStatement  stmt = null;
    ResultSet          rs   = null;
    GridView gridView = null;
    ArrayList<GridView> gridViews = new ArrayList<GridView>();
    
    try {
      // Ordering by shared_yn puts 'N' before 'Y', so personal views come first. Within each group
      // the order is the lower-cased description in the session's current language; views without
      // such a description sort by the database's NULL rule.
      String sqlStatement = "SELECT gv.gridview_id, gv.shared_yn, gv.owneruser_id, gv.autoloadallrows_yn, gv.systemuser_id, gv.timestamp \n" +
                            "FROM gridview gv \n" +
                            "WHERE gv.grid_id = ? \n" +
                            "      AND ((gv.shared_yn = ? AND gv.owneruser_id = ?) OR gv.shared_yn = ?) \n" +
                            "ORDER BY gv.shared_yn, \n" +
                            "         (SELECT LOWER(gvd.description) FROM gridview_desc gvd WHERE gvd.gridview_id = gv.gridview_id AND gvd.language_id = ?) \n";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, gridID);
      // The flag values are bound in placeholder order: grid, 'N', user, 'Y', language.
      stmt.setString(idx++, "N");
      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setString(idx++, "Y");
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      rs = stmt.executeQuery();
      Grid grid = new Grid(gridID);
      while (rs.next()) {
        idx = 1;
        gridView = new GridView(); 
        gridView.setID(rs.getLong(idx++));
        gridView.setGrid(grid);
        gridView.setShared("Y".equalsIgnoreCase(rs.getString(idx++)));
        long id = rs.getLong(idx++);
        if (rs.wasNull()) { // if null value is returned, rs.wasNull() returns true
           gridView.setOwnerUser(null);
        } else {
           gridView.setOwnerUser(new SysUserProfile(id));
        }
        gridView.setAutoLoadAllRows("Y".equalsIgnoreCase(rs.getString(idx++)));
        gridView.setSystemUserID(rs.getLong(idx++));
        gridView.setTimestamp(rs.getTimestamp(idx++));
        gridView.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, gridView.getID()));
        gridViews.add(gridView);
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gridViews;
  }

  /**
   * Returns only non-shared views of the given owner. The 'N' flag is part of the SQL literal
   * rather than bound. Descriptions, SYSTEMUSER_ID and TIMESTAMP are not loaded.
   */
  public ArrayList<GridView> getPersonalNonSharedGridViews(Transaction trans, long gridID, long ownerID) throws ServerArchipelException {    
    Connection         con  = trans.getConnection(); 
    PreparedStatement  stmt = null;
    ResultSet          rs   = null;
    GridView gridView = null;
    ArrayList<GridView> gridViews = new ArrayList<GridView>();
    
    String sqlStatement = "SELECT GV.GRIDVIEW_ID, GV.GRID_ID, GV.SHARED_YN, GV.OWNERUSER_ID, GV.AUTOLOADALLROWS_YN " +
                          "FROM GRIDVIEW GV " +
                          "WHERE GV.GRID_ID = ? AND GV.SHARED_YN = 'N' AND GV.OWNERUSER_ID = ?";
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, gridID);
      stmt.setLong(2, ownerID);
      rs = stmt.executeQuery();
      int    index = 1;
      while (rs.next()) {
        index = 1;
        gridView = new GridView(); 
        gridView.setID(rs.getLong(index++));
        gridView.setGrid(new Grid(rs.getLong(index++)));
        gridView.setShared("Y".equalsIgnoreCase(rs.getString(index++)));
        gridView.setOwnerUser(new SysUserProfile(rs.getLong(index++)));
        gridView.setAutoLoadAllRows("Y".equalsIgnoreCase(rs.getString(index++)));
        gridViews.add(gridView);
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gridViews;
  }
  
  /**
   * Find view ov given description in given grid for current user. Return found view - without description itself.
   * @param trans
   * @param description - description of view to find
   * @param gridID - grid's ID to find view in
   * @return
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public GridView findGridViewByName(Transaction trans, String description, long gridID) throws ServerArchipelException {    
    Connection     con  = trans.getConnection(); 
    PreparedStatement  stmt = null;
    ResultSet          rs   = null;
    GridView           gridView = null;
    String sqlStatement = "SELECT GV.GRIDVIEW_ID, GV.GRID_ID FROM GRIDVIEW GV, GRIDVIEW_DESC GVD WHERE\n" +
                          "GV.GRIDVIEW_ID = GVD.GRIDVIEW_ID\n" +
                          "AND GV.GRID_ID  = ?\n" +
                          "AND GV.OWNERUSER_ID = ?\n" +
                          "AND GVD.DESCRIPTION = ?";
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, gridID);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setString(3, description);
      rs=stmt.executeQuery();
      int index = 1;
      // Only the first matching row is used, and only its ID and grid are filled in. No match
      // gives null.
      if (rs.next()) {
        index = 1;
        gridView = new GridView();
        gridView.setID(rs.getLong(index++));
        gridView.setGrid(new Grid(rs.getLong(index++)));
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        // After the handler returns, the method gives null, the same result as a view that was not
        // found.
        return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return gridView;
  }

}
