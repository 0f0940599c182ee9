/*
 * Persists the links between customer budget definitions and invoice line types in table
 * customerbudgetinvlinetype through JDBC on the connection of the caller's Transaction. The
 * constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO SQL
 * strings. createOrStore binds parameters for both insert and update, so its bind order must
 * follow getSQLInsert and getSQLUpdate. Queries build CustomerBudgetInvLineType objects holding
 * only ids, except getInvoiceLinesTypesForCustomerBudget, which fully loads each invoice line type
 * through pdInvoiceLineType. updateInvoiceLineTypesForCustomerBudget applies a batch by each
 * line's db flag, and overlapCustomerBudgetInvLineType detects shared invoice line types across
 * overlapping budgets of one customer.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerBudgetDefInvoiceLineType extends PersistenceDelegate<CustomerBudgetInvLineType>
    implements IPDCustomerBudgetDefInvoiceLineType {
  /**
   * Used only by getInvoiceLinesTypesForCustomerBudget to load the full invoice line type behind
   * each link row.
   */
  private IPDInvoiceLineType pdInvoiceLineType;

  /**
   * The SQL strings are built once per instance; the lock query's dialect is fixed by
   * isOracleServer at construction time.
   */
  public PDCustomerBudgetDefInvoiceLineType() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  @Override
  public void remove(Transaction trans, long customerbudgetinvlinetypeId) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      // Statement is closed in finally, but the connection is not, since it belongs to the
      // Transaction.
      stmt = con.prepareStatement(REMOVE);
      stmt.setLong(1, customerbudgetinvlinetypeId);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void deleteAllCustomerBudgetInvLineTypesPerCustomerBudgetDef(Transaction trans, long customerbudgetdefinitionId)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      // Removes every link of one budget definition in a single statement; zero matching rows is
      // not an error.
      String sqlStatement = " delete from customerbudgetinvlinetype where customerbudgetdefinition_Id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerbudgetdefinitionId);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      // The base select has no WHERE clause, so the extra criteria start one.
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);
      // Bind variables are set only when a WHERE part was added, because the bare select has no
      // placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        int index = 1;

        // Reads columns 1 to 3 only; systemuser_id and timestamp are selected but left unread.
        long id = rs.getLong(index++);
        CustomerBudgetInvLineType customerBudgetInvLineType = new CustomerBudgetInvLineType(id);

        customerBudgetInvLineType.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(index++)));
        customerBudgetInvLineType.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));

        al.add(customerBudgetInvLineType);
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

    return al;
  }

  @Override
  public void loadInfo(Connection conn, PreparedStatement stmt, CustomerBudgetInvLineType po) throws Exception {
    int index = 1;
    CustomerBudgetInvLineType customerBudgetInvLineType = po;
    ResultSet rs = null;

    try {
      stmt.setLong(1, customerBudgetInvLineType.getID());
      rs = stmt.executeQuery();

      if (!rs.next()) {
        // A missing row is reported as a SQLException carrying NO_DATA_FOUND rather than leaving
        // the object unchanged.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      // Starts at column 2 because column 1 is the id, which the object already holds.
      index = 2;

      customerBudgetInvLineType.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(index++)));
      customerBudgetInvLineType.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));

    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * For insert the binds are 1 id, 2 definition, 3 invoice line type, 4 system user, 5 timestamp;
   * for update they are 1 definition, 2 invoice line type, 3 system user, 4 timestamp, 5 id for
   * the WHERE. The system user column takes the object's getSystemUserID, not the sysUserID
   * argument.
   */
  public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID,
      boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    CustomerBudgetInvLineType customerBudgetInvLineType = (CustomerBudgetInvLineType) po;

    // set the id if we are in create
    if (createOperation) {
      try {
        id = getTableNextID(conn, "CUSTOMERBUDGETINVLINETYPE");
      } catch (Exception ex) {
        // Any failure fetching the next id surfaces as a SQLException with the localized
        // msgFail_to_get_nextID message.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }

      // set the id of the object in Java-Memory, very essential!!!
      customerBudgetInvLineType.setID(id);
      stmt.setLong(1, customerBudgetInvLineType.getID());
      // Moves the index to 2 so the remaining binds follow the id in the insert column order.
      index++;
    }

    if (customerBudgetInvLineType.getCustomerBudgetDefinition() != null) {
      stmt.setLong(index++, customerBudgetInvLineType.getCustomerBudgetDefinition().getID());
    } else {
      // A missing reference is written as SQL NULL of type NUMERIC instead of an id.
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (customerBudgetInvLineType.getInvoiceLineType() != null) {
      stmt.setLong(index++, customerBudgetInvLineType.getInvoiceLineType().getID());
    } else {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setLong(index++, customerBudgetInvLineType.getSystemUserID());
    // The timestamp is always the current server time, not a value taken from the object.
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      // UPDATE
      stmt.setLong(index++, customerBudgetInvLineType.getID());
    }

    int rows = stmt.executeUpdate();

    // An update that touches no row means the id does not exist, reported as NO_DATA_FOUND; insert
    // returns the new id and update returns 0.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    return id;
  }

  @Override
  public long create(Connection conn, PreparedStatement stmt, CustomerBudgetInvLineType po, long sysUserID) throws Exception {
    return createOrStore(conn, stmt, po, sysUserID, true);
  }

  @Override
  public void store(Connection conn, PreparedStatement stmt, CustomerBudgetInvLineType po, long sysUserID) throws Exception {
    createOrStore(conn, stmt, po, sysUserID, false);
  }

  /**
   * Column order here drives the index positions read in getCollection and loadInfo; there is no
   * WHERE clause, so callers append their own.
   */
  private static String getSQLSelectAll() {
    return // SELECT
    " select cbil.customerbudgetinvlinetype_id, cbil.customerbudgetdefinition_id, cbil.invoicelinetype_id"
        // FROM
        + ", cbil.systemuser_id, cbil.timestamp " + " from customerbudgetinvlinetype cbil";
  }

  private static String getSQLSelectOneRecord() {
    return getSQLSelectAll() + "  where cbil.customerbudgetinvlinetype_id = ? ";
  }

  private static String getSQLInsert() {
    return // INSERT
    " insert into customerbudgetinvlinetype ("
        // FIELDLIST
        + "customerbudgetinvlinetype_id, customerbudgetdefinition_id, invoicelinetype_id, "
        + "systemuser_id, timestamp) "
        + " values ( " + getParams(5) + " )";

  }

  /**
   * The id comes last in the WHERE, which is why createOrStore binds it after the timestamp on
   * update.
   */
  private static String getSQLUpdate() {
    return // UPDATE
    " update customerbudgetinvlinetype cbil " +
    // SET
        " set cbil.customerbudgetdefinition_id = ?, cbil.invoicelinetype_id = ?, cbil.systemuser_id = ?, cbil.timestamp = ? " +
        // WHERE
        " where cbil.customerbudgetinvlinetype_id = ? ";
  }

  private static String getSQLDelete() {
    return " delete from customerbudgetinvlinetype where customerbudgetinvlinetype_id = ? ";
  }

  /**
   * Oracle locks the row with FOR UPDATE; otherwise SQL Server table hints holdlock and rowlock
   * hold the row lock.
   */
  private static String getLockAndGetUpdateInfo() {
    if (isOracleServer()) {
      return " select SYSTEMUSER_ID, TIMESTAMP from customerbudgetinvlinetype where customerbudgetinvlinetype_id = ? for update ";
    }
    return " select SYSTEMUSER_ID, TIMESTAMP from customerbudgetinvlinetype with (holdlock,rowlock) where customerbudgetinvlinetype_id = ? ";
  }

  /**
   * Matching is case-sensitive and exact, any other property throws IllegalArgumentException, and
   * a null property throws NullPointerException from equals.
   */
  public String getDBColumnByProperty(String property) {
    if (property.equals("customer_id")) {
      return "CUSTOMER_ID";
    } else if (property.equals("CUSTOMERBUDGETINVLINETYPE_ID")) {
      return "cbil.CUSTOMERBUDGETINVLINETYPE_ID";
    } else if (property.equals("CUSTOMERBUDGETDEFINITION_ID")) {
      return "cbil.CUSTOMERBUDGETDEFINITION_ID";
    } else
      throw new IllegalArgumentException("Wrong column property " + property);
  }

  @Override
  public void updateInvoiceLineTypesForCustomerBudget(Transaction trans, ArrayList customerBudgetLineTypes)
      throws ServerArchipelException {

    PreparedStatement stmtCreate = null;
    try {
      Connection con = trans.getConnection();
      long sysUserID = trans.getSysUserID();

      // Prepare the insert statement
      stmtCreate = con.prepareStatement(CREATE);

      if (customerBudgetLineTypes != null) {
        // iterate all lines and insert or delete them according to their flag
        Iterator it = customerBudgetLineTypes.iterator();
        while (it.hasNext()) {
          CustomerBudgetInvLineType currinv = (CustomerBudgetInvLineType) it.next();
          // Flag 'I' inserts the line, 'D' deletes it by id through the one-argument remove
          // overload, and any other flag leaves the line untouched.
          switch (currinv.getDbFlag()) {
          case 'I':
            create(con, stmtCreate, currinv, sysUserID);
            break;
          case 'D':
            remove(currinv.getID());
            break;
          default:
            // DO NOTHING
            break;
          }

        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (stmtCreate != null) {
          stmtCreate.close();
        }
      } catch (Exception ex) {
        // A failure while closing the statement is only logged.
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
    }
  }

  @Override
  public ArrayList getInvoiceLinesTypesForCustomerBudget(Transaction trans, long customerBudgetDefID)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {

      String sqlStatement = " select cbil.customerbudgetinvlinetype_id, cbil.customerbudgetdefinition_id, cbil.invoicelinetype_id"
          + ", cbil.systemuser_id, cbil.timestamp " + " from customerbudgetinvlinetype cbil where "
          + "cbil.customerbudgetdefinition_id = ?";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerBudgetDefID);

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        int index = 1;

        CustomerBudgetInvLineType customerBudgetInvLineType = new CustomerBudgetInvLineType(rs.getLong(index++));

        customerBudgetInvLineType.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(index++)));
        InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(index++));
        // Costs one extra load call per row, so the invoice line types come back fully populated
        // rather than as bare ids.
        pdInvoiceLineType.loadInfo(trans, invoiceLineType);
        customerBudgetInvLineType.setInvoiceLineType(invoiceLineType);

        al.add(customerBudgetInvLineType);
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

    return al;
  }

  @Override
  public boolean overlapCustomerBudgetInvLineType(Transaction trans, long customerbudgetdefinitionId, Date cbdlStartDate,
      Date cbdlEndDate) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      String sqlStatement = "SELECT CBILT.INVOICELINETYPE_ID " + " FROM CUSTOMERBUDGETINVLINETYPE CBILT,"
          + " CUSTOMERBUDGETDEFINITION CBD" + " WHERE CBD.CUSTOMERBUDGETDEFINITION_ID = CBILT.CUSTOMERBUDGETDEFINITION_ID "
          + "  AND CBD.CUSTOMERBUDGETDEFINITION_ID = ? " + "\t\tAND EXISTS (SELECT 1 " + "         FROM CUSTOMERBUDGETINVLINETYPE CBILT1, CUSTOMERBUDGETDEFINITION CBD1 "
          + "        WHERE CBD1.CUSTOMERBUDGETDEFINITION_ID = CBILT1.CUSTOMERBUDGETDEFINITION_ID "
          + "          AND CBILT.INVOICELINETYPE_ID = CBILT1.INVOICELINETYPE_ID "
          + "          AND CBD.CUSTOMER_ID = CBD1.CUSTOMER_ID "
          + "          AND CBD1.CUSTOMERBUDGETDEFINITION_ID <> CBD.CUSTOMERBUDGETDEFINITION_ID "
          + "          AND (((CBD1.STARTDATE BETWEEN ? AND ?) OR " + "              (CBD1.ENDDATE BETWEEN ? AND ?)) OR "
          + "              ((? BETWEEN CBD1.STARTDATE AND CBD1.ENDDATE) AND " + "              (? BETWEEN CBD1.STARTDATE AND CBD1.ENDDATE))))";

      // Bind order: 1 is the definition id, then the start and end dates are bound as three pairs,
      // one pair for each BETWEEN test.
      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(i++, customerbudgetdefinitionId);
      stmt.setDate(i++, cbdlStartDate);
      stmt.setDate(i++, cbdlEndDate);
      stmt.setDate(i++, cbdlStartDate);
      stmt.setDate(i++, cbdlEndDate);
      stmt.setDate(i++, cbdlStartDate);
      stmt.setDate(i++, cbdlEndDate);

      rs = stmt.executeQuery();
      // BETWEEN is inclusive, so a period that only touches the given range on a boundary day
      // already counts as an overlap, and the first such row is enough.
      if (rs.next()) {
        return true;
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

    return false;
  }

}
