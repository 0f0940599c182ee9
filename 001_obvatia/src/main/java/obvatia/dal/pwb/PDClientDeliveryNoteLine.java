/*
 * Persists client delivery note lines in the CLIENTDELIVERYNOTELINE table and runs the queries
 * built around them: loading one line or all lines of a note, filtered collections, duplicate
 * lookups, quantity increments, batch completeness reports, building lines for counting from the
 * customer's product list, and selecting and marking lines for invoicing. The constructor fills
 * the inherited INSERT, UPDATE, DELETE, LOAD and lock statements, and create and store bind their
 * parameters in exactly the column order of those strings. Read paths share setFieldsFromRS for
 * the seventeen line columns, and detail loading calls the injected product, size, finishing and
 * packing note delegates. Most methods take their connection from the passed Transaction and hand
 * failures to ExceptionHandlerServer.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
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

/**
 * Spring repository for delivery note lines whose generic parent supplies the statement plumbing;
 * none of the four delegate fields below gets a value in this class, so code paths that call them
 * rely on them being set before use.
 */
@Repository
public final class PDClientDeliveryNoteLine extends PDPOChild<ClientDeliveryNoteLine>
                                            implements IPDClientDeliveryNoteLine
{
  /**
   * Used by load with details (product, size and finishing descriptions via loadInfo), by
   * addClientDeliveryNoteLinesForCounting for the invoice business unit of each product, and by
   * getNotInvoicedLines for the id of the star size.
   */
  private IPDProduct          pdProduct;
  private IPDSizeDefinition   pdSizeDefinition;
  private IPDFinishingMethod  pdFinishingMethod;
  /**
   * Used only by setLinesToInvoiced, after packing note lines have been stamped with an invoice
   * header, to refresh the invoice status of the touched packing notes.
   */
  private IPDPackingNote      pdPackingNote;
  /**
   * Seventeen placeholders in column order; create binds exactly these, starting with the freshly
   * generated id and the parent note id, so any new column must be added to this list and to
   * create in the same position.
   */
  private static final String INSERT =
    "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, " +
    " PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, " +
    " QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, " +
    " INVOICELINE_ID, PRICE, PRICEONDELNOTE, SELFPAYMENT) values (?, ?,   ?, ?, ?, ?, ?," +
    "   ?, ?, ?, ?, ?, ?," + "   ?, ?, ?, ?)";
  /**
   * Eighteen placeholders: the first seventeen rewrite every column, including the key itself, and
   * the last one is the key in the where clause, so store binds the line id twice, first and last.
   */
  private static final String UPDATE =
    "update CLIENTDELIVERYNOTELINE set CLIENTDELIVERYNOTELINE_ID = ?, CLIENTDELIVERINOTE_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, " +
    "\tFINISHINGMETHOD_ID = ?, QTYSCANNEDIN = ?, QTYCOUNTEDIN = ?, QTYSCANNEDOUT = ?, QTYCOUNTEDOUT = ?, " +
    "\tORIGIN = ?, INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,  INVOICELINE_ID = ?, PRICE = ?, PRICEONDELNOTE = ?, SELFPAYMENT = ?" +
    "   where CLIENTDELIVERYNOTELINE_ID = ?";
  /**
   * Deletes by primary key only; no child rows are touched here.
   */
  private static final String DELETE = "delete from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";

  /**
   * Hands the three write statements to the parent; LOAD and LOCK_AND_GET_UPD_INFO are inherited
   * fields, so they can only be assigned after the super call.
   */
  public PDClientDeliveryNoteLine()
  {
    super(INSERT, UPDATE, DELETE);
    // Returns the seventeen line columns followed by the batch id and batch number; because note
    // and batch are inner joins, a line is found only when its note points at an existing batch,
    // otherwise load reports NO_DATA_FOUND.
    LOAD =
      "select CDNL.CLIENTDELIVERYNOTELINE_ID, CDNL.CLIENTDELIVERINOTE_ID, " +
      " CDNL.PRODUCT_LINK_ID, CDNL.SIZEDEFINITION_LINK_ID, CDNL.FINISHINGMETHOD_ID, CDNL.QTYSCANNEDIN, CDNL.QTYCOUNTEDIN, " +
      " CDNL.QTYSCANNEDOUT, CDNL.QTYCOUNTEDOUT, CDNL.ORIGIN, CDNL.INVOICEBUSINESSUNIT_ID, CDNL.SYSTEMUSER_ID, CDNL.TIMESTAMP, " +
      " CDNL.INVOICELINE_ID, CDNL.PRICE, CDNL.PRICEONDELNOTE, CDNL.SELFPAYMENT, B.BATCH_ID, B.BATCHNUMBER from CLIENTDELIVERYNOTELINE CDNL,CLIENTDELIVERYNOTE CDN, BATCH B where CDNL.CLIENTDELIVERYNOTELINE_ID = ? and CDNL.CLIENTDELIVERINOTE_ID=CDN.CLIENTDELIVERYNOTE_ID and B.BATCH_ID = CDN.BATCH_ID";

    //the value for the FOR UPDATE clause depends if the server is an oracle or SQL Server.
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Default overload loads every line of the note with details, which triggers the product, size
   * and finishing delegate loads for each line.
   */
  @Override
  public ArrayList<ClientDeliveryNoteLine> loadAll(Transaction trans, long parentID)
                 throws ServerArchipelException
  {
    return loadAll(trans, parentID, true);
  }

  // load all ClientDeliveryNoteLine
  @Override
  public ArrayList<ClientDeliveryNoteLine> loadAll(Transaction trans, long parentID,
                                                   boolean loadDetails)
                 throws ServerArchipelException
  {
    // Two-phase load: one query collects the ids of the note's lines, then load runs per id, so a
    // note with N lines costs N plus one queries, plus up to three delegate calls and an invoice
    // query per line when details are requested.
    Connection con = trans.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNoteLine> pnLines = new ArrayList<ClientDeliveryNoteLine>();

    try
    {
      // get all ClientDeliveryNoteLine that belong to this ClientDeliveryNote
      stmtLoadAll =
          con.prepareStatement("select CLIENTDELIVERYNOTELINE_ID " +
                               "  from CLIENTDELIVERYNOTELINE" +
                               "  where CLIENTDELIVERINOTE_ID = ?");

      stmtLoadAll.setLong(1, parentID);

      // prepare all ClientDeliveryNoteLine
      rs = stmtLoadAll.executeQuery();
      while (rs.next())
      {
        // Only the id is set here; everything else, including the batch of the parent note, is
        // filled in by load.
        ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine(rs.getLong(1));

        // load the line
        load(trans, cdl, loadDetails);

        pnLines.add(cdl);
      }
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    {
      // The statement is closed directly and the result set through DbUtils; a failure while
      // closing is handled separately so it cannot replace the outcome of the load.
      try
      {
        // close the resources
        if (stmtLoadAll != null)
          stmtLoadAll.close();

        DbUtils.close(rs);
      }
      catch (Exception e)
      { ExceptionHandlerServer.handle(e); }
    }

    // If the handler returns instead of throwing, the caller gets the lines loaded before the
    // failure; with no matching rows the list is empty, never null.
    return pnLines;
  }

  /**
   * Performs the update of an object in the DB.
   * @param stmt the prepared statement to perform the update
   * @param parentID the id of the parent object
   * @param po the updated object
   * @param sysUserID the updater's id
   */
  @Override
  public void store(PreparedStatement stmt, long parentID, ClientDeliveryNoteLine po,
                    long sysUserID)
           throws SQLException
  {
    // Product, size definition, finishing method and invoice business unit must be set, because
    // their ids are read without null checks.
    ClientDeliveryNoteLine cdl = po;

    int idx = 1;

    // Binds the id into the SET list as well, so the key column is rewritten with its own value;
    // the same id is bound again as the last parameter for the where clause.
    stmt.setLong(idx++, cdl.getID());
    stmt.setLong(idx++, parentID);
    stmt.setLong(idx++, cdl.getProduct().getID());
    stmt.setLong(idx++, cdl.getSizeDefinition().getID());
    stmt.setLong(idx++, cdl.getFinishingMethod().getID());
    stmt.setInt(idx++, cdl.getQtyScannedIn());
    stmt.setInt(idx++, cdl.getQtyCountedIn());
    stmt.setInt(idx++, cdl.getQtyScannedOut());
    stmt.setInt(idx++, cdl.getQtyCountedOut());
    stmt.setInt(idx++, cdl.getOrigin());
    stmt.setLong(idx++, cdl.getInvoiceBusinessUnit().getID());
    stmt.setLong(idx++, sysUserID);
    // The timestamp comes from the application server clock at the time of the call, not from the
    // database; the nullable invoice line, price and delivery note price that follow are bound as
    // SQL NULL when absent, and self payment is always written as an int.
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    // invoice id
    if (cdl.getInvoiceLine() == null)
      stmt.setNull(idx++, Types.NUMERIC);
    else
      stmt.setLong(idx++, cdl.getInvoiceLine().getID());
    // invoice price
    if (cdl.getPrice() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPrice());
    // del.note price
    if (cdl.getPriceOnDelNote() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPriceOnDelNote());
    // self payment
    stmt.setInt(idx++, cdl.getSelfPayment());
    //update id
    stmt.setLong(idx++, po.getID());

    // update the DB
    int rows = stmt.executeUpdate();

    // Zero affected rows means no line with this id exists any more, for example after a
    // concurrent delete, and is reported with the NO_DATA_FOUND code instead of silently
    // succeeding.
    if (rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
  }

  // get collection of PersistentObject from the DB using filter
  @Override
  public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
             throws ServerArchipelException
  {
    // Builds an ad hoc select over lines with their optional invoice data, appends the caller's
    // criteria through the inherited getSQLWhere and doBindVariables, and maps each row without
    // any further queries.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    // flag for special case when ClientDeliveryNote columns also
    // should be loaded
    SelectionCriteria.ConditionObject co = null;

    // The pseudo field alsoColumnsFromHeader is a flag, not a filter: when present it is removed
    // from the caller's criteria object, so the criteria passed in are changed by this call, and
    // the header columns of the parent note are added to the select.
    if (sc != null)
      co = sc.getConditionForField("alsoColumnsFromHeader");

    boolean selectAlsoHeaderColumns = false;

    // A null criteria object skips this block, so no header columns are selected and no extra
    // filter is appended.
    if (co != null)
    {
      sc.removeCondition(co);
      selectAlsoHeaderColumns = true;
    }

    try
    {
      // The left outer join keeps lines without an invoice, giving NULL invoice columns; the
      // invoice line and header are joined inside parentheses so that a line is matched only
      // together with its header, and WHERE 0 = 0 lets every following condition start with AND.
      String sqlStatement = "SELECT cdl.CLIENTDELIVERYNOTELINE_ID, cdl.CLIENTDELIVERINOTE_ID, " +
                            " cdl.PRODUCT_LINK_ID, cdl.SIZEDEFINITION_LINK_ID, cdl.FINISHINGMETHOD_ID, cdl.QTYSCANNEDIN, cdl.QTYCOUNTEDIN, " +
                            " cdl.QTYSCANNEDOUT, cdl.QTYCOUNTEDOUT, cdl.ORIGIN, cdl.INVOICEBUSINESSUNIT_ID, cdl.SYSTEMUSER_ID, cdl.TIMESTAMP, " +
                            " cdl.INVOICELINE_ID, cdl.PRICE, cdl.PRICEONDELNOTE, cdl.SELFPAYMENT " +
                            " , il.price, ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber " +
                            (selectAlsoHeaderColumns
                                                       ? ", " +
                                                         PDClientDeliveryNote.getSQLSelectAllColumns()
                                                       : "") +
                            "FROM CLIENTDELIVERYNOTELINE cdl left outer join " +
                            "              (invoiceline il join invoiceheader ih on il.invoiceheader_id = ih.invoiceheader_id) " +
                            "      on cdl.invoiceline_id = il.invoiceline_id " +
                            (selectAlsoHeaderColumns
                                                       ? ", " +
                                                         PDClientDeliveryNote.getSQLSelectAllTables()
                                                       : "") +
                            " WHERE 0 = 0 " +
                            (selectAlsoHeaderColumns
                                                       ? (" and cdl.CLIENTDELIVERINOTE_ID = cdn.CLIENTDELIVERYNOTE_ID and " +
                                                          PDClientDeliveryNote.getSQLSelectAllWhere())
                                                       : "");

      // Column names used by the criteria are resolved through getDBColumnByProperty, whose values
      // carry the cdl alias used in this statement.
      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

      stmt = con.prepareStatement(sqlStatement);

      // Parameters are bound only when criteria produced a where fragment; the header tables
      // contribute no placeholders.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      double price = 0.0;
      rs = stmt.executeQuery();

      // The fetch size is only a capacity hint for the list; the list grows as needed.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next())
      {
        ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine();

        // set member variables
        int idx = setFieldsFromRS(rs, cdl);

        // The four invoice columns follow the seventeen line columns, so idx starts at 18; they
        // are read only when the line had an INVOICELINE_ID, which also guarantees the outer join
        // found a header.
        if (cdl.getInvoiceLine() != null)
        {
          price = rs.getDouble(idx++);
          cdl.getInvoiceLine().setPrice(price);
          cdl.getInvoiceLine().setInvoiceHeader(new InvoiceHeader(rs.getLong(idx++)));
          cdl.getInvoiceLine().getInvoiceHeader().setInvoiceDate(rs.getDate(idx++));
          cdl.getInvoiceLine().getInvoiceHeader().setInvoiceNumber(rs.getLong(idx++));
        }
        else
        {
          // Skipping the four invoice columns keeps idx pointing at the first header column, 22,
          // in both branches.
          idx++;
          idx++;
          idx++;
          idx++;
        }

        // Header columns start right after the invoice block and are written into the placeholder
        // note that setFieldsFromRS created from CLIENTDELIVERINOTE_ID.
        if (selectAlsoHeaderColumns)
        {
          PDClientDeliveryNote.setFieldsFromRS(idx, cdl.getClientDeliveryNote(), rs,
                                               false);
        }

        al.add(cdl);
      }
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }

    // Stays null if the failure happened before the list was created and the handler did not
    // throw.
    return al;
  }

  /**
   * This method sets the member variables of the passed in
   * ClientDeliveryNoteLine from reading the current
   * ResultSet row.
   * @param rs the ResultSet to read from.
   * @param cdl the ClientDeliveryNoteLine to set with.
   * @return the index of the next column to read
   */
  private int setFieldsFromRS(ResultSet rs, ClientDeliveryNoteLine cdl)
           throws SQLException
  {
    // Shared by getCollection and load, whose selects both start with the same seventeen columns
    // in this order; changing the order here means changing both selects and the LOAD string.
    int idx = 1;

    cdl.setID(rs.getLong(idx++));
    // Related objects are created with their id only; codes and descriptions are filled later by
    // load when details are requested.
    cdl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(idx++)));
    cdl.setProduct(new Product(rs.getLong(idx++)));
    cdl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
    cdl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
    cdl.setQtyScannedIn(rs.getInt(idx++));
    cdl.setQtyCountedIn(rs.getInt(idx++));
    cdl.setQtyScannedOut(rs.getInt(idx++));
    cdl.setQtyCountedOut(rs.getInt(idx++));
    cdl.setOrigin(rs.getInt(idx++));
    cdl.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

    cdl.setSystemUserID(rs.getLong(idx++));
    // The stored user and timestamp are kept as read, which lets the inherited locking query
    // compare them later.
    cdl.setTimestamp(rs.getTimestamp(idx++));

    //invoice id
    long id = rs.getLong(idx++);

    // getLong returns 0 for a NULL column, so wasNull is the only way to tell a missing invoice
    // line from id 0; for example a NULL INVOICELINE_ID gives 0, wasNull is true and the invoice
    // line stays null.
    if (!rs.wasNull())
      cdl.setInvoiceLine(new InvoiceLineProduct(id));
    else
      cdl.setInvoiceLine(null);

    // price
    double price = rs.getDouble(idx++);

    // The same NULL check keeps an absent price as null instead of 0.0, which store and create
    // later write back as NULL.
    if (!rs.wasNull())
      cdl.setPrice(price);
    else
      cdl.setPrice(null);
    // price, as it is set on the delivery note

    price = rs.getDouble(idx++);

    // Delivery note price follows the same rule: NULL in the database becomes null on the object.
    if (!rs.wasNull())
      cdl.setPriceOnDelNote(price);
    else
      cdl.setPriceOnDelNote(null);

    // self payment
    cdl.setSelfPayment(rs.getInt(idx++));

    // Returns 18, the index of the first column after the line block, for callers that read extra
    // columns.
    return idx;
  }

  // load only necessary for a concrete (!!!) object information
  @Override
  public void loadInfo(Transaction trans, ClientDeliveryNoteLine obj)
        throws ServerArchipelException
  {
    load(trans, obj, false);
  }

  // load an object from the DB
  @Override
  public void load(Transaction trans, ClientDeliveryNoteLine po)
        throws ServerArchipelException
  {
    load(trans, po, true);
  }

  // load an object from the DB
  @Override
  public void load(Transaction trans, ClientDeliveryNoteLine po, boolean loadDetails)
        throws ServerArchipelException
  {
    // Reads one line by id, attaches the batch of its note, and with loadDetails fills product,
    // size, finishing and invoice data through further calls.
    ClientDeliveryNoteLine cdl = po;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // LOAD binds a single parameter, the line id.
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(1, cdl.getID());

      // populate the ClientDeliveryNoteLine info
      rs = stmt.executeQuery();

      // An unknown id, or a line whose note has no matching batch, ends here with NO_DATA_FOUND.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

      // Columns 18 and 19 of LOAD are the batch id and batch number, read after the line block.
      int index = setFieldsFromRS(rs, cdl);
      Batch batch = new Batch(rs.getLong(index++));
      batch.setBatchNumber(rs.getLong(index++));
      cdl.getClientDeliveryNote().setBatch(batch);
      // Without details, as in loadInfo, the product, size and finishing objects keep only their
      // ids and the invoice line keeps only its id.
      if (loadDetails)
      {
        pdProduct.loadInfo(trans, cdl.getProduct());
        pdSizeDefinition.loadInfo(trans, cdl.getSizeDefinition());
        pdFinishingMethod.loadInfo(trans, cdl.getFinishingMethod());
        if (cdl.getInvoiceLine() != null)
        {
          // Replaces the id-only invoice line with a new object carrying header, price, date and
          // number when the invoice rows exist.
          cdl.setInvoiceLine(loadAdditionalInvoiceInfo(trans, cdl.getInvoiceLine().getID()));
          // When no invoice header row was found, a header with id -1 is attached, so callers can
          // read the header without a null check.
          if (cdl.getInvoiceLine().getInvoiceHeader() == null)
          {
            cdl.getInvoiceLine().setInvoiceHeader(new InvoiceHeader(-1L));
          }
        }
      }
    }
    catch (SQLException sqle)
    { ExceptionHandlerServer.handle(sqle); }
    finally
    { DbUtils.close(rs, stmt); }
  }

  /**
   * Reads header id, price, invoice date and invoice number for one invoice line with a join of
   * invoiceline and invoiceheader, returning at most the first matching row.
   */
  private InvoiceLine loadAdditionalInvoiceInfo(Transaction trans, long invoiceLineID)
               throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The line object is created before any query, so even on a zero id or a missing row the
    // caller receives a line with the requested id but no header.
    InvoiceLine il = new InvoiceLineProduct(invoiceLineID);

    // Ids of zero or below never reach the database.
    if (invoiceLineID <= 0)
      return il;

    try
    {
      String sqlStatement = "select h.invoiceheader_id, l.price, h.invoicedate, h.invoicenumber " +
                            "from invoiceline l, invoiceheader h " +
                            "where l.invoiceheader_id = h.invoiceheader_id " +
                            "      and l.invoiceline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);
      rs = stmt.executeQuery();
      // No row leaves the header null, which load then turns into the -1 placeholder.
      if (rs.next())
      {
        il.setInvoiceHeader(new InvoiceHeader(rs.getLong(1)));
        il.setPrice(rs.getDouble(2));
        il.getInvoiceHeader().setInvoiceDate(rs.getDate(3));
        il.getInvoiceHeader().setInvoiceNumber(rs.getLong(4));
      }
    }
    catch (SQLException sqle)
    { ExceptionHandlerServer.handle(sqle); }
    finally
    { DbUtils.close(rs, stmt); }
    return il;
  }

  /**
   * Performs the create of an object in the DB.
   * @param stmt the prepared statement to perform the create
   * @param parentID the id of the parent object
   * @param po the created object
   * @param sysUserID the creator's id
   * @exception SQLException, there's an error during the operation
   */
  @Override
  public long create(PreparedStatement stmt, long parentID, ClientDeliveryNoteLine po,
                      long sysUserID)
           throws SQLException
  {
    // Generates a new key, writes it into the object before binding, and inserts all seventeen
    // columns in the order of INSERT.
    ClientDeliveryNoteLine cdl = po;
    long id = 0;
    int idx = 1;

    // get the next id for the table
    try
    {
      // The next id comes from the inherited table counter on the same connection as the insert.
      id = getTableNextID(stmt.getConnection(), "CLIENTDELIVERYNOTELINE");
    } catch (Exception ex)
    {
      // Any failure to obtain the id is turned into an SQLException with a localized message, so
      // callers only ever deal with SQLException here; the original cause is not attached.
      throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
    }
    // The object carries the new id even if the insert below fails.
    po.setID(id);

    stmt.setLong(idx++, cdl.getID());
    stmt.setLong(idx++, parentID);
    stmt.setLong(idx++, cdl.getProduct().getID());
    stmt.setLong(idx++, cdl.getSizeDefinition().getID());
    stmt.setLong(idx++, cdl.getFinishingMethod().getID());
    stmt.setInt(idx++, cdl.getQtyScannedIn());
    stmt.setInt(idx++, cdl.getQtyCountedIn());
    stmt.setInt(idx++, cdl.getQtyScannedOut());
    stmt.setInt(idx++, cdl.getQtyCountedOut());
    stmt.setInt(idx++, cdl.getOrigin());
    stmt.setLong(idx++, cdl.getInvoiceBusinessUnit().getID());
    stmt.setLong(idx++, sysUserID);
    // Same timestamp and null handling as store; the only difference is that there is no trailing
    // key parameter.
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    // invoice id
    if (cdl.getInvoiceLine() == null)
      stmt.setNull(idx++, Types.NUMERIC);
    else
      stmt.setLong(idx++, cdl.getInvoiceLine().getID());
    // invoice price
    if (cdl.getPrice() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPrice());
    // del.note price
    if (cdl.getPriceOnDelNote() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPriceOnDelNote());
    // self payment
    stmt.setInt(idx++, cdl.getSelfPayment());

    // insert line
    stmt.execute();

    // Returns the generated id so callers can set it on their own copy of the line.
    return id;
  }

  // override getErrorMessage() method
  protected String getErrorMessage(PersistentObject po)
  {
    // Used in error messages; the text is the class label followed by the line's own toString.
    ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) po;

    return ("ClientDeliveryNoteLine " + cdl.toString());
  }

  // override getParentID() method
  protected long getParentID(PersistentObject po)
  {
    ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) po;

    // The parent id is taken from the attached note, which must not be null.
    return cdl.getClientDeliveryNote().getID();
  }

  // define this function that depends from this persistent delegate class ONLY
  public String getDBColumnByProperty(String property)
  {
    // Maps lower case property names to columns qualified with the cdl alias, which matches the
    // alias in getCollection; any other name, including differently cased ones, throws
    // IllegalArgumentException.
    if (property.equals("clientdeliverynote"))
      return "cdl.CLIENTDELIVERINOTE_ID";
    else if (property.equals("product"))
      return "cdl.PRODUCT_LINK_ID";
    else if (property.equals("sizedefinition"))
      return "cdl.SIZEDEFINITION_LINK_ID";
    else if (property.equals("finishingmethod"))
      return "cdl.FINISHINGMETHOD_ID";
    else if (property.equals("invoiceline"))
      return "cdl.INVOICELINE_ID";
    else
      throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Chooses the row-locking form of the select for the database in use: FOR UPDATE on Oracle,
   * otherwise the holdlock and rowlock table hints; both read the stored user and timestamp of one
   * line.
   */
  private static String getLockAndGetUpdateInfo()
  {
    if (isOracleServer())
      return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ? for update";
    else
      return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE with (holdlock,rowlock) where CLIENTDELIVERYNOTELINE_ID = ?";
  }

  /**
   * Looks up a line by note, product, size and finishing; a found line is loaded without details,
   * and null is returned when no line matches.
   */
  public ClientDeliveryNoteLine getClientDeliveryNoteLine(Transaction trans,
                                                          long clientDeliveryNoteID,
                                                          long productID, long sizeID,
                                                          long finishingID)
                                throws ServerArchipelException
  {
    long id =
      getUniqueClientDeliveryNoteLine(trans, clientDeliveryNoteID, productID, sizeID,
                                      finishingID);
    // Ids are positive when found; zero means no match, which also covers the case where the
    // lookup failed and the handler returned.
    if (id > 0)
    {
      ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine(id);
      loadInfo(trans, cdl);
      return cdl;
    }
    return null;
  }

  /**
     *This method check if this clientDeliveryNoteLine/size/finishing combination exists
     *@param trans
     *@param clientDeliveryNoteID
     *@param productID
     *@param sizeID
     *@param finishingID
     *@return DeliveryNoteLineID or 0 if not exists
     *@throws ServerArchipelException
     */
  @Override
  public long getUniqueClientDeliveryNoteLine(Transaction trans,
                                              long clientDeliveryNoteID,
                                              long productID, long sizeID,
                                              long finishingID)
         throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // Uses the note, product, size and finishing combination as a natural key; if several lines
      // share it, only the id of the first row returned is used.
      String sqlStatement =  "select l.clientdeliverynoteline_id from clientdeliverynoteline l where l.clientdeliverinote_id = ? "
      +"      and l.product_link_id = ? "
      +      "      and l.sizedefinition_link_id = ? "
      +      "      and l.finishingmethod_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientDeliveryNoteID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finishingID);
      rs = stmt.executeQuery();
      if (!rs.next())
        return 0;
      return rs.getLong(1);
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }
    // Reached only when the handler returns after a failure, giving the same zero as no match.
    return 0;
  }

  /**
  * This method gets all delayed products for a specific client
  * @param trans the transaction
  * @param clientID client id another word #client_linK_id
  * @param outstandingOnly outstanding only
  * @return arraylist
  * @throws ServerArchipelException
  */
  @Override
  public ArrayList getDelayedProducts(Transaction trans, long clientID,
                                      boolean outstandingOnly)
         throws ServerArchipelException
  {
    // Lists delayed lines of one client, each with product, size and finishing codes and
    // descriptions in the session language, plus the note and batch they belong to.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
      try
      {
        // The three description sub-selects each take the language id as a parameter, so the
        // client id placeholder is the fourth one.
        String sqlStatement =
          "select cdd.clientdelnotelinedelayed_id, cdd.delivereddate, cdd.creditdate, " +
          "cdd.clientdeliverynoteline_id, cdl.product_link_id, p.code, " +
          getCFsDescriptionSubSelect("cdl.product_link_id", "product") + ", " + //PRODUCT
          "cdl.sizedefinition_link_id, s.code, " +
          getCFsDescriptionSubSelect("cdl.sizedefinition_link_id", "sizedefinition") + ", " + //SIZE
          "cdl.finishingmethod_id, f.code, " +
          getCFsDescriptionSubSelect("cdl.finishingmethod_id", "finishingmethod") + ", " + //FINISHING
          "cdl.clientdeliverinote_id, cd.deliverydate, cd.clientdeliverynotenumber, cd.closingdate, " +
          "cd.batch_id, b.year, b.week, b.batchnumber " +
          "from clientdelnotelinedelayed cdd, clientdeliverynoteline cdl, " +
          "clientdeliverynote cd, batch b, " + "product p, sizedefinition s, finishingmethod f " +
          "where cdd.clientdeliverynoteline_id = cdl.clientdeliverynoteline_id and " +
          "cdl.clientdeliverinote_id = cd.clientdeliverynote_id and " +
          "cd.client_link_id = ? and " + "cd.batch_id = b.batch_id and " +
          "cdl.product_link_id = p.product_id and " +
          "cdl.sizedefinition_link_id = s.sizedefinition_id and " +
          "cdl.finishingmethod_id = f.finishingmethod_id ";
        // Outstanding means not yet delivered and not yet credited: a NULL delivered line counts
        // as 0 and a NULL credit date is replaced by the sentinel date before comparison, so only
        // rows with both fields empty remain.
        if (outstandingOnly)
          sqlStatement =
              sqlStatement +
              " and nvl(cdd.deliverdline_id, 0) = 0 " + //outstanding only
              " and nvl(cdd.creditdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";

        stmt = con.prepareStatement(sqlStatement);
        // One language id per description sub-select, in the order product, size, finishing.
        stmt.setLong(1, getSession().getCurrentLanguage().getID());
        stmt.setLong(2, getSession().getCurrentLanguage().getID());
        stmt.setLong(3, getSession().getCurrentLanguage().getID());
        stmt.setLong(4, clientID);
        rs = stmt.executeQuery();

        // The fetch size only sizes the list initially.
        al = new ArrayList(rs.getFetchSize());

        while (rs.next())
        {
          // Column order follows the select: delayed row, its line, product, size, finishing, note
          // and batch, each id followed by its code and description where present.
          int index = 1;
          ClientDelNoteLineDelayed cdd = new ClientDelNoteLineDelayed(rs.getLong(index++));
          cdd.setDeliveredDate(rs.getDate(index++));
          cdd.setCreditDate(rs.getDate(index++));
          cdd.setDeliveryLine(new ClientDeliveryNoteLine(rs.getLong(index++)));
          cdd.getDeliveryLine().setProduct(new Product(rs.getLong(index++)));
          cdd.getDeliveryLine().getProduct().setCode(rs.getString(index++));
          // Descriptions are attached with type X and the current session language, matching the
          // language bound into the sub-selects.
          cdd.getDeliveryLine().getProduct().addDescription(new DescriptionObject('X',
                                                                                  getSession().getCurrentLanguage(),
                                                                                  rs.getString(index++)));
          cdd.getDeliveryLine().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
          cdd.getDeliveryLine().getSizeDefinition().setCode(rs.getString(index++));
          cdd.getDeliveryLine().getSizeDefinition().addDescription(new DescriptionObject('X',
                                                                                         getSession().getCurrentLanguage(),
                                                                                         rs.getString(index++)));
          cdd.getDeliveryLine().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
          cdd.getDeliveryLine().getFinishingMethod().setCode(rs.getString(index++));
          cdd.getDeliveryLine().getFinishingMethod().addDescription(new DescriptionObject('X',
                                                                                          getSession().getCurrentLanguage(),
                                                                                          rs.getString(index++)));
          cdd.getDeliveryLine().setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(index++)));
          cdd.getDeliveryLine().getClientDeliveryNote().setDeliveryDate(rs.getDate(index++));
          cdd.getDeliveryLine().getClientDeliveryNote().setNoteNumber(rs.getLong(index++));
          cdd.getDeliveryLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(index++));
          // The batch object is created from cd.batch_id and filled with year, week and number
          // from the joined batch row.
          cdd.getDeliveryLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(index++)));
          cdd.getDeliveryLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(index++));
          cdd.getDeliveryLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(index++));
          cdd.getDeliveryLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(index++));
          al.add(cdd);
        }
      }
      catch (Exception e)
      {
        // After handling the failure the method returns null rather than a partial list, so
        // callers must check for null.
        ExceptionHandlerServer.handle(e);
        return null;
      }
    }
    finally
    { DbUtils.close(rs, stmt); }

    return al;
  }

  // add the given quantities to the matching delivery note line
  // (TIMESTAMP and SYSTEMUSER_ID are not updated here)
  public long updateLine(Transaction trans, long cdnID, long productID, long sizeID,
                         long fmID, int scannedIN, int countedIN, int scannedOUT,
                         int countedOUT)
         throws ServerArchipelException
  {
    // Adds the passed deltas to the four quantity columns of the line identified by note, product,
    // size and finishing, returning the line id or -1 when no such line exists.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // find the line in database
      String sqlStatement =
        "select clientdeliverynoteline_id from clientdeliverynoteline " +
        "where clientdeliverinote_id = ? and product_link_id = ? " +
        "and sizedefinition_link_id = ? and finishingmethod_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, cdnID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, fmID);
      rs = stmt.executeQuery();

      // No matching line means nothing is updated and -1 is returned; the update below never
      // creates a line.
      if (!rs.next())
        return -1;

      long cdnlID = rs.getLong(1);

      // The lookup statement is closed before the variable is reused, because the finally block
      // only closes the last statement assigned.
      rs.close();
      stmt.close();

      // The addition happens inside the database, so concurrent callers each add their own deltas;
      // negative arguments subtract, for example qtyscannedin 10 with scannedIN -2 becomes 8.
      sqlStatement =
          "update clientdeliverynoteline set " +
          "qtyscannedin = qtyscannedin + ?," + "qtycountedin = qtycountedin + ?," +
          "qtyscannedout = qtyscannedout + ?," + "qtycountedout = qtycountedout + ?" +
          "where clientdeliverynoteline_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, scannedIN);
      stmt.setInt(2, countedIN);
      stmt.setInt(3, scannedOUT);
      stmt.setInt(4, countedOUT);
      stmt.setLong(5, cdnlID);

      stmt.executeUpdate();

      // Only the first line found for the combination is updated, even if more than one exists.
      return cdnlID;
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }

    // Reached only if the handler returns after a failure, using the same -1 as a missing line.
    return -1;
  }

  /**
   * Without a client or presort filter; -1 fails both greater-than-zero checks, so neither extra
   * condition nor parameter is added.
   */
  public ArrayList getMissingProducts(Transaction trans, long batchID)
             throws ServerArchipelException
  {
    return getMissingProducts(trans, batchID, -1, -1);
  }

  /**
   * Get the missing products of a batch
   * @param trans
   * @param batchID
   * @return
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getMissingProducts(Transaction trans, long batchID, long clientID,
                                      int presortNumber)
             throws ServerArchipelException
  {
    // Builds a per product, size and finishing completeness report for one batch from several
    // unions of counters, then merges rows with the same codes and drops rows whose counters are
    // all zero.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The delay branches of the query and the delay share of the total are included only when this
    // setting is on.
    boolean showDelay =
      AppServer.getBooleanSettingValue("SHOWDELAYEDCOMPLETCHECK");
    // Stay ids are resolved once per call and bound into the unique item branches that share the
    // same names: late, delay and rewash.
    long stayLate = AppServer.getInstance().getStayID(5, 70, getSession().getLocale());
    long stayDelay = AppServer.getInstance().getStayID(5, 60, getSession().getLocale());
    long stayRewash = AppServer.getInstance().getStayID(5, 50, getSession().getLocale());
    int showSpecialScansAfter = 0;
    int specialScansExpiration = 0; 
    int pwbMaxCompletenessDays = 0;
    int pwbCompCheckNonUnique = 0;
    // If reading any setting throws, the two special scan settings fall back to 0 and the others
    // keep whatever value had been read before the failure, starting from 0.
    try
    {
      showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER"); 
      specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
      pwbMaxCompletenessDays = AppServer.getIntSettingValue("PWBMAXCOMPLETENESSDAYS");
      pwbCompCheckNonUnique = AppServer.getIntSettingValue("PWBCOMPCHECKNONUNIQUE");
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      showSpecialScansAfter =0; 
      specialScansExpiration =0;
    }
    boolean hasSpecialScan = false;
    // Module lookup failures are only logged, leaving the special scan branch disabled.
    try
    {
      hasSpecialScan = AppServer.getInstance().hasModule("SPECIALRESIDENTIALSCANS");
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    // Each element is a row list: id, product code, product description, size code, finishing
    // code, then missing, late, delay, special and rewash counters and their total.
    ArrayList all = new ArrayList();

    // Every select in the union returns twelve columns: line id or 0, product code, description,
    // size code, finishing code, then seven counters in fixed positions, so each branch fills its
    // own counter column and leaves the rest at 0.
    try
    {
      // inscan qty for specific product/size/finishing/client should be more or equal to counted returned qty minus counted in qty
      String sqlStatement = "select b.clientdeliverynoteline_id," +
                                  "p.code," +
                                  getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID()+"") + "," +
                                  "s.code," +
                                  "f.code," +
                                  "(case when (b.qtycountedin - b.qtycountedout)>0 " +
                                  "then " +
                                  "(b.qtyscannedin - b.qtyscannedout + b.qtycountedin - b.qtycountedout) " +
                                  "else " +
                                  "0 end) ," +
                                  " (select count(*) from clientdelnotelinescan cdnls, uniqueresidentialitem uri, stay " +
                                  "where cdnls.inscanclientdelnoteline_id = b.clientdeliverynoteline_id and " +
                                  "cdnls.uniqueresidentialitem_link_id = uri.uniqueresidentialitem_id " +
                                  "and uri.stay_id = stay.stay_id " +
                                  "and stay.staynr = '10' and (sysdate - uri.lastinscandate < ? or uri.lastinscandate is null))" + //uniqueresidentialitems which are awaiting_washing and under the limit
                                  ",0,0,0 ,0,0 " +//remaining counter cols
                                  "from clientdeliverynote     a, " +
                                  "     clientdeliverynoteline b, " +
                                  "     product                p, " +
                                  "     sizedefinition         s, " +
                                  "     finishingmethod        f " +
                                  "where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id and " +
                                  "      b.product_link_id = p.product_id and " +
                                  "      b.sizedefinition_link_id = s.sizedefinition_id and " +
                                  "      b.finishingmethod_id = f.finishingmethod_id " + 
                                  (((clientID > 0)
                                               ? " and a.client_link_id = ? " : "")) + 
                                  (((presortNumber > 0)
                                               ? " and a.presortnumber = ? " : "")) +
                                  (hasSpecialScan ? " union\n" +
                                                    "select 0, p.code, pd.description ,\n" +
                                                    "       s.code,\n" +
                                                    "       f.code,0,0,0,0,0, count(1) ,0  \n"
                                  + "from uniqueresidentialitem uri, specialscans ss, customer c, client cl, uniqueresidentialitemproduct up, " +
                                  "product p, sizedefinition s, finishingmethod f, product_DESC pd \n" +
                                  "where uri.stay_id = ss.stay_id\n" + //Special scans
                                                          "and uri.client_id = cl.client_id\n" + 
                                                          "and c.customer_id = cl.customer_id\n" + 
                                                          "and up.uniqueresidentialitem_id = uri.uniqueresidentialitem_id\n" + 
                                                          "and p.product_id = up.product_id\n" + 
                                                          "and f.finishingmethod_id = up.finishingmethod_id\n" + 
                                                          "and s.sizedefinition_id = up.sizedefinition_id\n" + 
                                                          "and uri.timestamp < sysdate - numtodsinterval( "+showSpecialScansAfter+" , 'hour') \n" + 
                                                          "and getdateonly(uri.timestamp) > sysdate - ("+specialScansExpiration+") \n" + 
                                                          "and pd.product_ID = p.product_id\n" + 
                                                          "and pd.LANGUAGE_ID = ?\n" +
                                  "and exists (select 1\n" + 
                                              "                  from clientdeliverynote cdn\n" + 
                                              "                 where cdn.customer_link_id = c.customer_id\n" + 
                                              "                   and cdn.batch_id = ?" + 
              (((clientID > 0) ? " and cdn.client_link_id = ?" : "")) + 
              (((presortNumber > 0)
                                               ? " and cdn.presortnumber = ? " : "")) +
                                  ")\n" + "  group by p.code,  pd.description,   s.code,\n" + "       f.code      "
                                                                                            : " ") + 
                                  "union " + "select 0, " +
                                  " p.code," +
                                  getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID()+"") + "," +
                                  "s.code," + "f.code," + "0,0,count(1),0,0 ,0,0 " +
                                  " from uniqueresidentialitem c, uniqueresidentialitemproduct d, product p, sizedefinition s, " +
                                  " finishingmethod f " + " where c.stay_id = ? and " +
                                  "       c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
                                  "       d.product_id = p.product_id and " +
                                  "       d.sizedefinition_id = s.sizedefinition_id and " +
                                  "       d.finishingmethod_id = f.finishingmethod_id " +
                                  "       and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " + " and exists " +
                                  " (select * " + "    from  clientdeliverynote a " + "   where a.client_link_id = c.client_id " +
                                  "   and a.batch_id = ?" + (((clientID > 0)
                                                          ? " and a.client_link_id = ? " : "")) +
                                  (((presortNumber > 0)
                                               ? " and a.presortnumber = ? " : "")) +
                                  ") group by p.code,p.product_id,s.code,f.code " +
                                  ((showDelay
                                               ? ("union " +
                                                  " select 0,  p.code," +
                                                  getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID()+"") + " ,s.code," +
                                                  " f.code," + " 0,0,0,count(1),0,0,0 " +
                                                  " from uniqueresidentialitem c2, uniqueresidentialitemproduct d2," +
                                                  " product p, sizedefinition s, finishingmethod f " + " where c2.stay_id = ? and " +
                                                  " c2.uniqueresidentialitem_id = d2.uniqueresidentialitem_id and " +
                                                  " d2.product_id = p.product_id and " +
                                                  " d2.sizedefinition_id = s.sizedefinition_id and " +
                                                  " d2.finishingmethod_id = f.finishingmethod_id " +
                                                  " and exists (select 1 from clientdeliverynote a where c2.client_id = a.client_link_id " +
                                                  ((clientID > 0) ? " and a.client_link_id = ? " : "") +
                                                  (((presortNumber > 0)
                                                               ? " and a.presortnumber = ? " : "")) + " and a.batch_id = ?)" +
                                                  " and (sysdate - c2.lastinscandate < ? or c2.lastinscandate is null) " +
                                                  " group by p.code,p.product_id,s.code,f.code " +
                                                  "union " + " select 0," + " p.code," +
                                                  getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID()+"") + "," +
                                                  "s.code," +
                                                  " f.code," +
                                                  " 0,0,0,0,count(1),0,0 " +
                                                  " from clientdelnotelinedelayed c3," +
                                                  " clientdeliverynoteline   d3," +
                                                  " clientdeliverynote       e3," +
                                                  " clientdeliverynote       f3, " +
                                                  " clientdeliverynoteline   g3, " + " product p, sizedefinition s, finishingmethod f " +
                                                  " where nvl(c3.deliverdline_id, 0) = 0 " +
                                                  "and nvl(c3.creditdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and " +
                                                  " c3.clientdeliverynoteline_id = d3.clientdeliverynoteline_id and " +
                                                  " d3.clientdeliverinote_id = e3.clientdeliverynote_id and " +
                                                  " d3.product_link_id = p.product_id and " +
                                                  " d3.sizedefinition_link_id = s.sizedefinition_id and " +
                                                  " d3.finishingmethod_id = f.finishingmethod_id  and " +
                                                  " f3.client_link_id = e3.client_link_id and " + " f3.batch_id = ? and " +
                                                  " f3.clientdeliverynote_id = g3.clientdeliverinote_id and " +
                                                  " g3.product_link_id = p.product_id and " +
                                                  " g3.sizedefinition_link_id = s.sizedefinition_id and " +
                                                  " g3.finishingmethod_id = f.finishingmethod_id " +
                                                  (((clientID > 0) ? " and f3.client_link_id = ? " : "")) +
                                                  (((presortNumber > 0)
                                                               ? " and f3.presortnumber = ? " : "")) +
                                                  " group by p.code,p.product_id,s.code,f.code ")
                                               : "")) +
                                  "union " + "select 0, " +
                                  " p.code," +
                                  getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID()+"") + "," +
                                  "s.code," + "f.code," + "0,0,0,0,0,0,count(1) " +
                                  " from uniqueresidentialitem c, uniqueresidentialitemproduct d, product p, sizedefinition s, " +
                                  " finishingmethod f " + " where c.stay_id = ? and " +
                                  "       c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
                                  "       d.product_id = p.product_id and " +
                                  "       d.sizedefinition_id = s.sizedefinition_id and " +
                                  "       d.finishingmethod_id = f.finishingmethod_id " +
                                  "       and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " + " and exists " +
                                  " (select * " + "    from clientdeliverynote a " + "   where c.client_id = a.client_link_id " +
                                  "   and a.batch_id = ?" + (((clientID > 0)
                                                          ? " and a.client_link_id = ? " : "")) +
                                  (((presortNumber > 0)
                                               ? " and a.presortnumber = ? " : "")) +
                                  ") group by p.code,p.product_id,s.code,f.code " + " order by 2, 4, 5 ";

      // Placeholders appear in text order, and each optional branch or filter adds them only under
      // the same condition used here, so the binding below must follow the string exactly.
      stmt = con.prepareStatement(sqlStatement);

      // where clause parameters
      int index = 1;

      // First branch: the in-scan age limit for scanned items of the line, then the batch, then
      // the optional client and presort filters.
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, batchID);
      if (clientID > 0)
        stmt.setLong(index++, clientID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      // Special scan branch: the language id for product_DESC, then the batch and the optional
      // client and presort filters of its exists clause; its hour and day limits are already
      // concatenated as numbers into the text.
      if(hasSpecialScan)
        {
          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
          stmt.setLong(index++, batchID);
          if (clientID > 0)
            stmt.setLong(index++, clientID);
          if (presortNumber > 0)
            stmt.setInt(index++, presortNumber);
        }
      // Late branch: stay, age limit, batch, then the optional filters of its exists clause.
      stmt.setLong(index++, stayLate);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, batchID);
      if (clientID > 0)
        stmt.setLong(index++, clientID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      // Delay branches: the stay branch binds stay, optional client, optional presort, batch and
      // age limit in that order, then the delayed lines branch binds the batch and its optional
      // filters.
      if (showDelay)
      {
        stmt.setLong(index++, stayDelay);
        if (clientID > 0)
          stmt.setLong(index++, clientID);
        if (presortNumber > 0)
          stmt.setInt(index++, presortNumber);
        stmt.setLong(index++, batchID);
        stmt.setInt(index++, pwbMaxCompletenessDays);
        stmt.setLong(index++, batchID);
        if (clientID > 0)
          stmt.setLong(index++, clientID);
        if (presortNumber > 0)
          stmt.setInt(index++, presortNumber);
      }
      // Rewash branch, always present and last: stay, age limit, batch and optional filters.
      stmt.setLong(index++, stayRewash);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, batchID);
      if (clientID > 0)
        stmt.setLong(index++, clientID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      // Results are ordered by product, size and finishing code, so rows for the same combination
      // from different branches arrive next to each other.
      rs = stmt.executeQuery();


      // Empty strings never equal a real code here, so the first row always starts a new entry.
      String prevProduct = "";
      String prevSize= "";
      String prevFin = "";
      
      while (rs.next())
      {
        // The id is added before the merge check; when the row is merged this new list is
        // discarded and the entry keeps the id of the first row of its run.
        ArrayList row = new ArrayList();

        row.add(new Long(rs.getLong(1)));
        String product = rs.getString(2);
        String size = rs.getString(4);
        String fin = rs.getString(5);
        // Only consecutive rows are merged, which relies on the ordering by codes; the description
        // is not part of the key.
        if(prevProduct.equals(product) && prevSize.equals(size) && prevFin.equals(fin))
        {
              // The last entry is reused in place: its five counters and total are read, removed
              // from the tail, and appended again with this row's values added.
              row = (ArrayList)all.get(all.size()-1);
              //Change reported qtys
              int missing = ((Integer)row.get(5)).intValue();
              int late = ((Integer)row.get(6)).intValue();
              int special = ((Integer)row.get(8)).intValue();
              int delay = ((Integer)row.get(7)).intValue();
              int rewash = ((Integer)row.get(9)).intValue();
              // Removing from index 10 down to 5 keeps the lower indexes stable while the tail is
              // cleared.
              row.remove(10);
              row.remove(9);
              row.remove(8);
              row.remove(7);
              row.remove(6);
              row.remove(5);

              // With PWBCOMPCHECKNONUNIQUE 0, missing adds the quantity-based column 6 and the
              // scan count in column 7; with any other value only column 7 is added.
              if(pwbCompCheckNonUnique==0)
              row.add(new Integer(missing + rs.getInt(6) + rs.getInt(7)));
              else
                row.add(new Integer(missing + rs.getInt(7)));
              row.add(new Integer(late + rs.getInt(8)));
              // Delay takes column 9 only when the setting is 1, and columns 9 and 10 otherwise.
              row.add(new Integer(delay+ (pwbCompCheckNonUnique==1? rs.getInt(9): rs.getInt(9) + rs.getInt(10))));
              row.add(new Integer(special + rs.getInt(11)));
              row.add(new Integer(rewash + rs.getInt(12)));
              // The total is rebuilt from the accumulated counters: late counts only without the
              // special scan module, delay only with SHOWDELAYEDCOMPLETCHECK, special only with
              // the module, and missing and rewash always. For example, a line row with columns 6
              // and 7 at 4 and 1 gives missing 5; a following late row with column 8 at 2 gives
              // late 2 and total 7.
              row.add(new Integer(missing+ (pwbCompCheckNonUnique==1? rs.getInt(7): (rs.getInt(6) + rs.getInt(7))) + 
                                  (hasSpecialScan?0 :(late + rs.getInt(8)))+
                                  (showDelay? delay+ (pwbCompCheckNonUnique==1? rs.getInt(9): rs.getInt(9) + rs.getInt(10)) : 0)+
                                  (hasSpecialScan?(special + rs.getInt(11)):0)+
                                  (rewash + rs.getInt(12))));
        }else
        {

        // A new entry keeps codes and description from this row, so later merged rows cannot
        // change them.
        row.add(product);
        row.add(rs.getString(3));
        row.add(size);
        row.add(fin);
        // Same setting rules as in the merge branch; for example, column 6 at 4 and column 7 at 1
        // give missing 5 with setting 0 and missing 1 otherwise.
        if(pwbCompCheckNonUnique==0)
          row.add(new Integer(new Integer(rs.getInt(6)).intValue() + new Integer(rs.getInt(7)).intValue()));
        else
          row.add(new Integer(rs.getInt(7)));
        row.add(new Integer(rs.getInt(8)));
        row.add(new Integer(pwbCompCheckNonUnique==1?rs.getInt(9):rs.getInt(9) + rs.getInt(10)));
        row.add(new Integer(rs.getInt(11)));
        row.add(new Integer(rs.getInt(12)));
        // Total for a new entry, using the same inclusion rules as the merged total.
        row.add(new Integer(((pwbCompCheckNonUnique==0)? (rs.getInt(6)+ rs.getInt(7)):rs.getInt(7))+ 
                            (hasSpecialScan?0: (rs.getInt(8))) + 
                            (showDelay? (pwbCompCheckNonUnique==1?rs.getInt(9): rs.getInt(9) + rs.getInt(10)):0)+
                            (hasSpecialScan?rs.getInt(11):0)+
                            (rs.getInt(12))));
        all.add(row);
        }
        // Updated after both branches so the next row compares against the codes just processed.
        prevProduct = product;
        prevSize = size;
        prevFin = fin;
      }
        // Entries whose five counters are all zero are removed; the total is not checked, as it is
        // built only from those counters.
        if (all != null)
        {
          Iterator it = all.iterator();
          while (it.hasNext())
          {
            ArrayList row = (ArrayList)it.next();
            int missing = ((Integer)row.get(5)).intValue();
            int late = ((Integer)row.get(6)).intValue(); 
            int delay = ((Integer)row.get(7)).intValue();
            int special = ((Integer)row.get(8)).intValue();
            int rewash = ((Integer)row.get(9)).intValue();
            if((missing==0 && late== 0 && delay ==0 && special == 0 && rewash ==0))
             {
               it.remove();
             }
          }
        }
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }

    // An empty list means nothing is missing for the batch, or that a failure was handled without
    // throwing.
    return all;
  }

  /**
   * Builds the same kind of counters per delivery note instead of per product: only the newest
   * note per client in the batch is used, one row per line is returned, and rows are merged by
   * note number.
   */
  @Override
  public ArrayList getIncompleteDeliveryNotes(Transaction trans, long batchID, int presortNumber)
             throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Same settings and stay ids as getMissingProducts; here a failure reading the integer
    // settings leaves the remaining ones at 0.
    boolean showDelay =
      AppServer.getBooleanSettingValue("SHOWDELAYEDCOMPLETCHECK");
    long stayLate = AppServer.getInstance().getStayID(5, 70, getSession().getLocale());
    long stayDelay = AppServer.getInstance().getStayID(5, 60, getSession().getLocale());
    long stayRewash = AppServer.getInstance().getStayID(5, 50, getSession().getLocale());
    int pwbMaxCompletenessDays = 0;
    int pwbCompCheckNonUnique = 0;
    try
    {
      pwbMaxCompletenessDays = AppServer.getIntSettingValue("PWBMAXCOMPLETENESSDAYS");
      pwbCompCheckNonUnique = AppServer.getIntSettingValue("PWBCOMPCHECKNONUNIQUE");
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    boolean hasSpecialScan = false;
    try
    {
      hasSpecialScan = AppServer.getInstance().hasModule("SPECIALRESIDENTIALSCANS");
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    // Each element is a row list: note id, note number, customer name, client name, then missing,
    // late, delay and rewash counters and their total.
    ArrayList all = new ArrayList();

    try
    {
      // Columns: note id and number, customer and client names, the quantity-based figure of the
      // line, the scan count of the line, the late stay count for the line's product, size and
      // finishing, a delay pair whose second value counts open delayed lines when delays are
      // shown, and the rewash stay count for the client.
      String sqlStatement = "select a.clientdeliverynote_id, a.clientdeliverynotenumber," +
                                  "cust.name, client.name, " +
                                  "(case when (b.qtycountedin - b.qtycountedout)>0 " +
                                  "then (b.qtyscannedin - b.qtyscannedout + b.qtycountedin - b.qtycountedout) " +
                                  "else 0 end) , " +
                                  "(select count(*) from clientdelnotelinescan cdnls, uniqueresidentialitem uri, stay " +
                                  "where cdnls.inscanclientdelnoteline_id = b.clientdeliverynoteline_id and " +
                                  "cdnls.uniqueresidentialitem_link_id = uri.uniqueresidentialitem_id " +
                                  "and uri.stay_id = stay.stay_id " +
                                  "and stay.staynr = '10' and (sysdate - uri.lastinscandate < ? or uri.lastinscandate is null) " +
      ")," +
      "(select count(*) from  uniqueresidentialitem c ,uniqueresidentialitemproduct d " +
      "where c.stay_id = ? and  c.client_id = a.client_link_id and " +
      "c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
      "d.product_id = b.product_link_id and " +
      "d.sizedefinition_id = b.sizedefinition_link_id and " +
      "(sysdate - c.lastinscandate < ? or c.lastinscandate is null) and " +
      "d.finishingmethod_id = b.finishingmethod_id ) " +
              (showDelay
                                                ? ",0 " +
                                                  ",(select count(*) " +
                                                  "from clientdelnotelinedelayed c3, " + "clientdeliverynoteline d3, " +
                                                  "clientdeliverynote e3 " +
                                                  "where nvl(c3.deliverdline_id, 0) = 0 and " +
                                                  "nvl(c3.creditdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and " +
                                                  "c3.clientdeliverynoteline_id = d3.clientdeliverynoteline_id and " +
                                                  "d3.clientdeliverinote_id = e3.clientdeliverynote_id and " +
                                                  "e3.client_link_id = a.client_link_id and " +
                                                  "d3.product_link_id = b.product_link_id and " +
                                                  "d3.sizedefinition_link_id = b.sizedefinition_link_id and " +
                                                  "d3.finishingmethod_id = b.finishingmethod_id )"
                                                : ", 0, 0 ") +
                                  ", (select count(1) " +
                                  " from uniqueresidentialitem c, uniqueresidentialitemproduct d, product p, sizedefinition s, " +
                                  " finishingmethod f " + " where c.stay_id = ? and c.client_id = a.client_link_id and a.batch_id = ? and " +
                                  "       c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
                                  "       d.product_id = p.product_id and " +
                                  "       d.sizedefinition_id = s.sizedefinition_id and " +
                                  "       d.finishingmethod_id = f.finishingmethod_id " +
                                  "       and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " +
                                  (((presortNumber > 0)
                                               ? " and a.presortnumber = ? " : "")) + " and exists " +
                                  " (select * " + "    from  clientdeliverynoteline b, clientdeliverynote a " + "   where  " +
                                  "   b.clientdeliverinote_id = a.clientdeliverynote_id " + "   and a.batch_id = ?" +
                                  (((presortNumber > 0)
                                               ? " and a.presortnumber = ? " : "")) + "))" +
                                  "from clientdeliverynote a, clientdeliverynoteline b, customer cust, client " +
                                  "where a.batch_id = ? and " + "a.clientdeliverynote_id = b.clientdeliverinote_id " +
                                  "and a.customer_link_id = cust.customer_id " + "and a.client_link_id = client.client_id " +
                                  (((presortNumber > 0)
                                               ? " and a.presortnumber = ? " : "")) +
                                  " and a.clientdeliverynote_id=(select max(ccdn.clientdeliverynote_id) from clientdeliverynote ccdn where ccdn.client_link_id=client.client_id and ccdn.batch_id= ? )" +
                                  (!showDelay ? ("order by a.clientdeliverynotenumber ")
                                               : " ") + (showDelay ? ("union all\n"
                                                                                            + " select a.clientdeliverynote_id,\n" +
                                              "       a.clientdeliverynotenumber,\n" + "       cust.name,\n" +
                                              "       client.name,\n" + "       0,\n" + "       0,\n" + "      0,\n" +
                                              "       (select count(*)  \n" +
                                              "          from uniqueresidentialitem c2, uniqueresidentialitemproduct d2\n" +
                                              "         where c2.stay_id = ? \n" + "           and c2.client_id = a.client_link_id\n" +
                                              "           and c2.uniqueresidentialitem_id = d2.uniqueresidentialitem_id\n" +
                                                            "           and (sysdate - c2.lastinscandate < ? or\n" +
                                                            "               c2.lastinscandate is null)),\n" + "       0,\n" +
                                              "       0\n" + "  from clientdeliverynote     a,\n" + "       customer               cust,\n" +
                                              "       client\n" + " where a.batch_id = ? \n" +
                                              "   and a.customer_link_id = cust.customer_id\n" +
                                              "   and a.client_link_id = client.client_id\n" +
                                              (((presortNumber > 0)
                                                                           ? " and a.presortnumber = ? " : "")) +
                                              "   and a.clientdeliverynote_id =\n" +
                                              "       (select max(ccdn.clientdeliverynote_id)\n" +
                                              "          from clientdeliverynote ccdn\n" +
                                              "         where ccdn.client_link_id = client.client_id\n" +
                                              "           and ccdn.batch_id = ?)\n" + " order by 1,2")
                                                                                                               : " ");

      // Placeholders follow text order: the sub-selects in the select list come before the main
      // where clause, which is why age limit and stay values are bound first.
      stmt = con.prepareStatement(sqlStatement);

      // where clause parameters
      int index = 1;

      // Scan count age limit, then the late stay and its age limit.
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, stayLate);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      // Rewash sub-select: stay, batch of the outer note, age limit, optional presort, then batch
      // and optional presort of its exists clause.
      stmt.setLong(index++, stayRewash);
      stmt.setLong(index++, batchID);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);

      // Main query batch and optional presort filter.
      stmt.setLong(index++, batchID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      stmt.setLong(index++, batchID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);

      // The batch of the sub-select that picks the highest note id per client.
      stmt.setLong(index++, batchID);
      // The union all part adds one row per newest note carrying the count of delay stay items for
      // the client in column 8, with its own stay, age limit, batch, presort and newest-note batch
      // parameters.
      if (showDelay)
      {
        stmt.setLong(index++, stayDelay);
        stmt.setInt(index++, pwbMaxCompletenessDays);
        stmt.setLong(index++, batchID);
        if (presortNumber > 0)
          stmt.setInt(index++, presortNumber);
        stmt.setLong(index++, batchID);
      }

      rs = stmt.executeQuery();

      // Zero never matches a note number read from the result here, so the first row starts a new
      // entry.
      long prevNote = 0;

      while (rs.next())
      {
        ArrayList row = new ArrayList();

        // Id and number are added before the merge check; a merged row discards this list and
        // keeps the first entry's values.
        row.add(new Long(rs.getLong(1)));
        long note = rs.getLong(2);
        row.add(new Long(note));
        // Merging relies on rows of one note being adjacent, which the ordering by note number, or
        // by id and number when delays are shown, provides.
        if(note== prevNote)
        {
          // The last entry's counters at indexes 4 to 7 are read, the tail from 8 down to 4 is
          // removed, and the sums are appended again in the same order.
          row = (ArrayList)all.get(all.size()-1);
  //Change reported qtys
          int missing = ((Integer)row.get(4)).intValue();
          int late = ((Integer)row.get(5)).intValue(); 
          int delay = ((Integer)row.get(6)).intValue();
          int rewash = ((Integer)row.get(7)).intValue(); 
          row.remove(8); 
          row.remove(7); 
          row.remove(6); 
          row.remove(5); 
          row.remove(4); 

          // Setting 0 adds columns 5 and 6 to missing, any other value only column 6; delay takes
          // column 8 only when the setting is 1, otherwise columns 8 and 9.
          row.add(new Integer(missing + (pwbCompCheckNonUnique==0? (rs.getInt(5) + rs.getInt(6)):rs.getInt(6)))); 
          row.add(new Integer(late + rs.getInt(7)));
          row.add(new Integer(delay + (pwbCompCheckNonUnique==1? rs.getInt(8):(rs.getInt(8) + rs.getInt(9)))));
          row.add(new Integer(rewash + rs.getInt(10)));
          // Total uses the accumulated counters: late only without the special scan module, delay
          // only when delays are shown, missing and rewash always.
          row.add(new Integer(missing + (pwbCompCheckNonUnique==0? (rs.getInt(5) + rs.getInt(6)):rs.getInt(6)) +
                              (hasSpecialScan?0: (late + rs.getInt(7)))+
                              (showDelay? (delay + (pwbCompCheckNonUnique==1?rs.getInt(8): rs.getInt(8) + rs.getInt(9))):0)+
                              (rewash + rs.getInt(10))));
        }else
        {
        // Customer and client names come from this first row of the note.
        row.add(rs.getString(3));
        row.add(rs.getString(4));
        if(pwbCompCheckNonUnique==0)
          row.add(new Integer(rs.getInt(5) + rs.getInt(6)));
        else
          row.add(new Integer(rs.getInt(6)));
        row.add(new Integer(rs.getInt(7)));
        row.add(new Integer(pwbCompCheckNonUnique==1?rs.getInt(8):rs.getInt(8) + rs.getInt(9)));
        row.add(new Integer(rs.getInt(10)));
        // For example with setting 0, no special scan module and delays hidden: columns 5, 6, 7
        // and 10 at 2, 1, 3 and 0 give missing 3, late 3 and total 6.
        row.add(new Integer(((pwbCompCheckNonUnique==0)?(rs.getInt(5) + rs.getInt(6)):rs.getInt(6))+ 
                            (hasSpecialScan?0:rs.getInt(7))+
                            (showDelay? (pwbCompCheckNonUnique==1?rs.getInt(8):rs.getInt(8) + rs.getInt(9)) : 0)+
                            rs.getInt(10)));
        all.add(row);
        }
        prevNote = note;
        
      }
      
      // Notes with missing, late, delay and rewash all zero are dropped, leaving only incomplete
      // notes.
      if (all != null)
      {
        Iterator it = all.iterator();
        while (it.hasNext())
        {
          ArrayList row = (ArrayList)it.next();
          int missing = ((Integer)row.get(4)).intValue();
          int late = ((Integer)row.get(5)).intValue(); 
          int delay = ((Integer)row.get(6)).intValue(); 
          int rewash = ((Integer)row.get(7)).intValue(); 
          if((missing==0 && late== 0 && delay ==0&& rewash ==0))
           {
             it.remove();
           }
        }
      }
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }

    return all;
  }

  /**
   * Get the number of delivery note lines that are not counted out (qtyCountedOut < qtyCountedIn).
   * @param trans
   * @param batchID
   * @return
   * @throws ServerArchipelException
   */
  public int countDeliveryNoteLineNotCountedOut(Transaction trans, long batchID)
                 throws ServerArchipelException
  {
    // -1 disables the presort filter, counting over the whole batch.
    return countDeliveryNoteLineNotCountedOut(trans, batchID, -1);
  }

  /**
   * Get the number of delivery note lines that are not counted out (qtyCountedOut < qtyCountedIn).
   * @param trans
   * @param batchID
   * @return
   * @throws ServerArchipelException
   */
  @Override
  public int countDeliveryNoteLineNotCountedOut(Transaction trans, long batchID,
                                                int presortNumber)
                 throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // Counts lines of the batch whose counted out quantity is still below the counted in
      // quantity; for example in 5 and out 3 counts, in 5 and out 5 does not.
      String sqlStatement =
        "select count(*) " + "from clientdeliverynote a , clientdeliverynoteline b " +
        "where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id " +
        (((presortNumber > 0)
                                   ? " and a.presortnumber = ? " : ("")) +
         "and b.qtycountedout < b.qtycountedin");

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      stmt.setLong(idx++, batchID);
      if (presortNumber > 0)
        stmt.setInt(idx++, presortNumber);

      rs = stmt.executeQuery();

      // count(*) always yields a row; the zero branch is a guard.
      if (!rs.next())
        return 0;

      return rs.getInt(1);
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }

    // Reached only if the handler returns after a failure.
    return 0;
  }

  // build the delivery note lines for counting from the customer's product list
  @Override
  public ArrayList<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(Transaction trans, long customerID, long clientId,
                                                 long clientDeliveryNoteID, Date deliveryDate)
                                     throws ServerArchipelException
  {
    // Builds one line per active product, size and finishing entry of the customer's product list
    // for counting, either inserting them into an existing note or returning them unsaved for a
    // new note.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNoteLine> al = null;

    try
    {
      String sqlStatement = "";
      // With the self paying clients module, the client's own self payment value from its billing
      // info overrides the per-product value when it is not zero; without the module it stays 0.
      boolean hasSELFPAYINGCLIENTS = AppServer.getInstance().hasModule("SELFPAYINGCLIENTS");
      int clientSelfPayment = 0;
      if (hasSELFPAYINGCLIENTS)
      {
        sqlStatement = "SELECT cbi.selfpayment \n" +
                       "FROM clientbillinginfo cbi \n" +
                       "WHERE cbi.client_id = ? \n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, clientId);
        rs = stmt.executeQuery();
        if (rs.next())
          clientSelfPayment = rs.getInt(1);
        DbUtils.close(rs, stmt);
      }

      // The first union part expands entries whose size code is the star into every size linked to
      // the product through productsize; the second takes entries with a concrete size as they
      // are; both keep only entries active on the delivery date and, for an existing note, entries
      // without a line on that note yet.
      sqlStatement =
          "select  plpc.product_id, ps.sizedefinition_id, s2.code, plpc.finishingmethod_id \n" +
          "       , p.code, (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?) \n" +
          "       , (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s2.sizedefinition_id and sd.language_id = ?) \n" +
          "       , fm.code, (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = fm.finishingmethod_id and fd.language_id = ?) \n" +
          "       , plpc.selfpayment \n" + "from productlistpercustomer plpc, customer c, product p, sizedefinition s \n" +
          "     , productsize ps, sizedefinition s2, finishingmethod fm \n" + "where plpc.customer_id = c.customer_id \n" +
          "      and plpc.product_id = p.product_id \n" + "      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
          "      and plpc.finishingmethod_id = fm.finishingmethod_id \n" + "      and c.customer_id = ? \n" +
          "      and p.typeofmerchandise = ? \n" + "      and s.code = ? \n" + "      and ps.product_id = p.product_id \n" +
          "      and ps.sizedefinition_id = s2.sizedefinition_id \n" +
          ((clientDeliveryNoteID <= 0) ? ("") : ("      and not exists " +
                                                                                                 "(select 1 from clientdeliverynoteline cdl \n" +
                                                                                                 "                      where cdl.clientdeliverinote_id = ? \n" +
                                                                                                 "                            and cdl.product_link_id = plpc.product_id \n" +
                                                                                                 "                            and cdl.sizedefinition_link_id = plpc.sizedefinition_id \n" +
                                                                                                 "                            and cdl.finishingmethod_id = plpc.finishingmethod_id" +
                                                                                                 ") \n")) +
                               "      and plpc.DateActive <= ? \n" + "      and plpc.DateInactive > ? \n" + "UNION \n" +
                               "select distinct plpc.product_id, plpc.sizedefinition_id, s.code, plpc.finishingmethod_id \n" +
                               "       , p.code, (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?) \n" +
                               "       , (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n" +
                               "       , fm.code, (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = fm.finishingmethod_id and fd.language_id = ?) \n" +
                               "       , plpc.selfpayment \n" +
                               "from productlistpercustomer plpc, customer c, product p, sizedefinition s, finishingmethod fm \n" +
                               "where plpc.customer_id = c.customer_id \n" + "      and plpc.product_id = p.product_id \n" +
                               "      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
                               "      and plpc.finishingmethod_id = fm.finishingmethod_id \n" + "      and c.customer_id = ? \n" +
                               "      and p.typeofmerchandise = ? \n" + "      and s.code <> ? \n" +
                               ((clientDeliveryNoteID <= 0) ? ("") : ("      and not exists " +
                                                                                                          "(select 1 from clientdeliverynoteline cdl \n" +
                                                                                                          "                      where cdl.clientdeliverinote_id = ? \n" +
                                                                                                          "                            and cdl.product_link_id = plpc.product_id \n" +
                                                                                                          "                            and cdl.sizedefinition_link_id = plpc.sizedefinition_id \n" +
                                                                                                          "                            and cdl.finishingmethod_id = plpc.finishingmethod_id" +
                                                                                                          ") \n")) +
                               "      and plpc.DateActive <= ? \n" + "      and plpc.DateInactive > ? \n" + "order by 1, 2, 4 ";

      // Both union parts take the same parameters in the same order, so the block below is bound
      // twice.
      stmt = con.prepareStatement(sqlStatement);

      Language lang = getSession().getCurrentLanguage();
      long languageId = lang.getID();
      int index = 1;

      // Three language ids for the product, size and finishing description sub-selects.
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, customerID);
      // Products are limited to the merchandise type 5 and the size code is compared with the
      // star, equal in the first part and unequal in the second.
      stmt.setInt(index++, 5);
      stmt.setString(index++, "*");
      // The exclusion of combinations already on the note binds its id only when a note exists,
      // matching the conditional text.
      if (clientDeliveryNoteID > 0)
        stmt.setLong(index++, clientDeliveryNoteID);
      // The delivery date is bound twice: an entry must be active on or before it and become
      // inactive strictly after it, so an entry whose inactive date equals the delivery date is
      // excluded.
      stmt.setDate(index++, deliveryDate);
      stmt.setDate(index++, deliveryDate);

      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, customerID);
      stmt.setInt(index++, 5);
      stmt.setString(index++, "*");
      if (clientDeliveryNoteID > 0)
        stmt.setLong(index++, clientDeliveryNoteID);
      stmt.setDate(index++, deliveryDate);
      stmt.setDate(index++, deliveryDate);

      ClientDeliveryNoteLine cdnl = null;
      BusinessUnit bu = null;
      // Results are ordered by product id, so the business unit lookup below runs once per product
      // instead of once per row.
      long prevProductID = -1;
      int plpcSelfPayment = 0; // PLPC SelfPayment

      rs = stmt.executeQuery();
      al = new ArrayList<ClientDeliveryNoteLine>();

      while (rs.next())
      {
        // Columns: product id, size id, size code, finishing id, product code, product
        // description, size description, finishing code, finishing description and self payment.
        index = 1;

        cdnl = new ClientDeliveryNoteLine();
        cdnl.setProduct(new Product(rs.getLong(index++)));
        cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        cdnl.getSizeDefinition().setCode(rs.getString(index++));
        // skip "*" size
        if (cdnl.getSizeDefinition().getCode().equals("*"))
        {
          // A product linked through productsize to a size whose own code is the star would
          // produce a star line, so such rows are dropped before anything else is read.
          cdnl = null;
          continue;
        }
        cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        // Only an existing note is attached; for a new note the line has no parent yet.
        if (clientDeliveryNoteID > 0)
          cdnl.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
        // set product
        cdnl.getProduct().setCode(rs.getString(index++));
        cdnl.getProduct().addDescription(new DescriptionObject('X', lang,
                                                               rs.getString(index++)));
        // set size
        cdnl.getSizeDefinition().addDescription(new DescriptionObject('X', lang,
                                                                      rs.getString(index++)));
        // set fin method
        cdnl.getFinishingMethod().setCode(rs.getString(index++));
        cdnl.getFinishingMethod().addDescription(new DescriptionObject('X', lang,
                                                                       rs.getString(index++)));
        plpcSelfPayment = rs.getInt(index++);
        // For example a product list value of 1 is used when the client value is 0, while a client
        // value of 2 is used for every line regardless of the product list.
        if (clientSelfPayment == 0)
          cdnl.setSelfPayment(plpcSelfPayment);
        else
          cdnl.setSelfPayment(clientSelfPayment);

        // Marked for insert; lines that are saved below are switched to another flag after
        // reloading.
        cdnl.setDbFlag('I');
        cdnl.setOrigin(1);

        // Lookup only when the product changes; consecutive rows of the same product reuse the
        // previous unit.
        if (prevProductID != cdnl.getProduct().getID())
        {
          // find the business unit
          bu = pdProduct.getInvoiceBusinessUnit(trans, customerID, cdnl.getProduct().getID());

          // When the product has no invoice business unit for this customer, the session's current
          // business unit is used.
          if (bu == null)
            bu = getSession().getCurrentBusinessUnit();

          // reset the previous product value
          prevProductID = cdnl.getProduct().getID();
        }
        // set the business unit of the item
        cdnl.setInvoiceBusinessUnit(bu);

        // With an existing note the line is inserted at once through the inherited create that
        // takes the transaction, then reloaded with details so it carries stored values and
        // descriptions.
        if (clientDeliveryNoteID > 0)
        {
          // save, load delivery note line and reset the dbFlag
          cdnl.setID(create(trans, cdnl));
          load(trans, cdnl, true);
          // X marks the line as already stored, so a later save does not insert it again.
          cdnl.setDbFlag('X');
        }
        else
        {
          // set the fields manually
          cdnl.setSystemUserID(getSession().getSysUserProfile().getID());
          // Unsaved lines get the session user and the current time set by hand, as no database
          // row supplies them.
          cdnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
        }

        // add the product
        al.add(cdnl);
      }
    }
    catch (SQLException | ServerArchipelException e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(rs, stmt); }

    // Null if the failure happened before the list was created and the handler returned.
    return al;
  }

  // get all client delivery note lines that are not invoiced but must be
  @Override
  public ArrayList getNotInvoicedLines(Transaction trans, long businessUnitID,
                                       long customerID, long clientID, Date startDate,
                                       Date endDate, boolean tgForecastGen, int clientInvoicedBasedOn)
                 throws ServerArchipelException
  {
    // Selects closed, not yet invoiced lines of one customer in a date window and, unless it is a
    // forecast run, locks them for the coming invoicing; lines are split into client invoicing and
    // customer invoicing by the client's invoice category.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
      
    try
    {
      try
      {
        // Either the textile controlling or the budget management invoicing module switches on the
        // two no-budget columns; module lookup failures only log.
        boolean hasTextileControlling = false;
        try
        {
          hasTextileControlling = AppServer.getInstance().hasModule("TEXTILECONTROLLING");
        }
        catch(Exception ex)
        {
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        boolean hasBUDGETMGMTINVOICING = false;
        try
        {
          hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule("BUDGETMGMTINVOICING");
        }
        catch(Exception ex)
        {
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
        
        // The select list optionally adds batch date, year and week when invoicing is based on
        // batches, then the two no-budget flags: one from department and room links of private
        // persons or residents, one from no-budget clients, each matching the product list entry
        // for the exact size or the star size.
        String sqlStatement = 
                        " select --+index(cdn XIE2CLIENTDELIVERYNOTE), index(cdnl XIF1CLIENTDELIVERYNOTELINE) \n" +
                          " cdnl.clientdeliverynoteline_id, cdnl.product_link_id, cdnl.sizedefinition_link_id, "+
                          "cdnl.finishingmethod_id, cdn.clientdeliverynote_id, cdn.client_link_id, "+
                          "cdn.deliverydate, cdn.clientdeliverynotenumber, cdnl.qtyscannedout, cdnl.qtycountedout, "+
                          "cic.clientinvoicecategory_id, cic.invoiceto, cic.INVOICELABELS, cdn.processbusinessunit_id, "+ //INVOICELABELS
                          "cdnl.qtyscannedin, cdnl.qtycountedin, cdn.packingnote_id "//packingnoteid
                          + (clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week " : "")+
                          (hasTextileControlling?
                             ",(select  1 from nobudgetdepartment nb, departmentroom dr, clientprivateperson cv, productlistpercustomer plpc\n"+
                                  "                   where nb.department_id = dr.department_id and\n"+
                                  "                         nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n"+
                                  "plpc.customer_id = ? and "+ 
                                  "                         plpc.product_id = cdnl.product_link_id and\n"+
                                  "                         plpc.finishingmethod_id = cdnl.finishingmethod_id and\n"+
                                  "                         (plpc.sizedefinition_id = cdnl.sizedefinition_link_id or plpc.sizedefinition_id = ? ) and\n"+ //Start size check
                                  "                         cv.client_id = cdn.client_link_id and\n"+
                                  "                         cv.distributionpoint_id = dr.distributionpoint_id \n"+
                                  "                  union all "+
                                  "                  select  1 from nobudgetdepartment nb, departmentroom dr, clientresident cr, productlistpercustomer plpc\n"+
                                  "                   where nb.department_id = dr.department_id and\n"+
                                  "                         nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n"+
                                  "plpc.customer_id = ? and "+ 
                                  "                         plpc.product_id = cdnl.product_link_id and\n"+
                                  "                         plpc.finishingmethod_id = cdnl.finishingmethod_id and\n"+
                                  "                         (plpc.sizedefinition_id = cdnl.sizedefinition_link_id or plpc.sizedefinition_id = ? ) and\n"+ //Start size check
                                  "                         cr.client_id = cdn.client_link_id and\n"+
                                  "                         cr.departmentroom_id = dr.departmentroom_id  )\n "+
                                  "                  ,(select  1 from nobudgetclient nbc, productlistpercustomer plpc\n"+
                                  "                   where nbc.client_id = cdn.client_link_id and\n"+
                                  "                         nbc.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n"+
                                  "plpc.customer_id = ? and "+ 
                                  "                         plpc.product_id = cdnl.product_link_id and\n"+
                                  "                         plpc.finishingmethod_id = cdnl.finishingmethod_id and\n"+
                                  "                         (plpc.sizedefinition_id = cdnl.sizedefinition_link_id or plpc.sizedefinition_id = ? ))"
                          :"")+
                        "from clientdeliverynoteline cdnl ";

        // On SQL Server the lock is a table hint placed directly after the line table; forecast
        // runs take no locks.
        if(!isOracleServer()&&!tgForecastGen)
        sqlStatement +=" with (holdlock,rowlock) ";


        // Lines must be closed, not linked to an invoice line unless forecasting, not in the
        // excluded status, and within the window: notes with the origin bound below pass the start
        // check regardless of date, others need a date on or after the start, and all need a date
        // on or before the end.
        sqlStatement +=
          ", clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic " +
          (clientInvoicedBasedOn == 1 ? ", batch b " : "")+
          "where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and " + 
          (tgForecastGen? "" : "nvl(cdnl.invoiceline_id, 0) = 0 and ") +
          "cdn.closingdate is not null and cdn.status <> ? and " + //status <> attention needed
          (businessUnitID > 0 ? "cdnl.invoicebusinessunit_id = ? and " : (""))+
          "cdn.customer_link_id = ? and " + "(cdn.origin = ? or " +
          (clientInvoicedBasedOn == 1 ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ")+
         ((clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  " :
                                                                      "cdn.deliverydate <= ? ")) + 
          "and cic.customer_id = cdn.customer_link_id and " +
         "cdn.client_link_id = cbi.client_id and " +
         "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";
        // With a client, only categories invoicing to the client qualify, or mixed categories
        // whose product list contains this product, size and finishing.
        if (clientID != -1)
        {
          sqlStatement += " and cdn.client_link_id = ? "+
          " and ((cic.invoiceto = 1) or "+
          "((cic.invoiceto = 2) and exists "+
          "(select cicp.clientinvoicecategproduct_id from clientinvoicecategoryproduct cicp "+
          "where cicp.clientinvoicecategory_id = cic.clientinvoicecategory_id and "+
          "cicp.product_id = cdnl.product_link_id and "+
          "cicp.sizedefinition_id = cdnl.sizedefinition_link_id and "+
          "cicp.finishingmethod_id = cdnl.finishingmethod_id))) ";
       }
        else
        {
          // Without a client, categories invoicing to the customer qualify, or mixed categories
          // whose product list does not contain the combination, so each line of a mixed category
          // falls into exactly one of the two modes.
          sqlStatement += " and ((cic.invoiceto = 0) or ("+
          "(cic.invoiceto = 2) and not exists (select cicp.clientinvoicecategproduct_id from "+
          "clientinvoicecategoryproduct cicp "+
          "where cicp.clientinvoicecategory_id = cic.clientinvoicecategory_id and "+
          "cicp.product_id = cdnl.product_link_id and "+
          "cicp.sizedefinition_id = cdnl.sizedefinition_link_id and "+
          "cicp.finishingmethod_id = cdnl.finishingmethod_id)))"+
          "\t ";
        }
        // On Oracle the lock is taken with FOR UPDATE on the line rows; forecast runs skip it.
        if(isOracleServer()&&!tgForecastGen)
          {
          sqlStatement += " for update of cdnl.clientdeliverynoteline_id ";
        }
        // Ordered by the same date that drives the window, batch date or delivery date.
        sqlStatement += " order by "+(clientInvoicedBasedOn == 1?"b.batchdate" :"cdn.deliverydate");
        stmt = con.prepareStatement(sqlStatement);

        int index = 1;
        
        // The star size id is read even when the no-budget columns are not selected.
        long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
        
        // The six no-budget placeholders sit in the select list and therefore precede all where
        // clause parameters.
        if(hasTextileControlling)
        {
          stmt.setLong(index++, customerID);
          stmt.setLong(index++, sizeStarID);
          stmt.setLong(index++, customerID);
          stmt.setLong(index++, sizeStarID);
          stmt.setLong(index++, customerID);
          stmt.setLong(index++, sizeStarID);
        }
        // Status exclusion value 1, then the optional business unit, then the customer.
        stmt.setInt(index++, 1);
        if (businessUnitID > 0)
          stmt.setLong(index++, businessUnitID);
        stmt.setLong(index++, customerID);
        // Origin value 8 lets such notes bypass the start date; for example an origin 8 note dated
        // before the start is selected as long as its date is not after the end.
        stmt.setInt(index++, 8);
        stmt.setDate(index++, startDate);
        stmt.setDate(index++, endDate);

        // The client placeholder exists only when a client was given, matching the condition used
        // for the text.
        if (clientID != -1)
        {
          stmt.setLong(index++, clientID);
        }
        rs = stmt.executeQuery();

        // Columns 1 to 17 are fixed; the batch columns and then the no-budget flags follow from 18
        // onward only when they were selected.
        while (rs.next())
        {
          ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
          cdnl.setProduct(new Product(rs.getLong(2)));
          cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
          cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
          cdnl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(5)));

          cdnl.getClientDeliveryNote().setClient(new Client(rs.getLong(6)));

          cdnl.getClientDeliveryNote().setDeliveryDate(rs.getDate(7));
          cdnl.getClientDeliveryNote().setNoteNumber(rs.getLong(8));
          cdnl.setQtyScannedOut(rs.getInt(9));
          cdnl.setQtyCountedOut(rs.getInt(10));
          //invoice details
          cdnl.getClientDeliveryNote().getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(6)));

          // Only ids, invoice target and labels of the category are set; the billing info object
          // uses the client id as its id.
          cdnl.getClientDeliveryNote().getClient().getBillingInfo()
              .setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(11)));

          cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
              .setInvoiceTo(rs.getInt(12));
          
          //INVOICELABELS
          cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
          .setInvoiceLabels(rs.getInt(13));
            
          //BU
          cdnl.getClientDeliveryNote().setProcessBU(new BusinessUnit(rs.getLong(14)));

          cdnl.setQtyScannedIn(rs.getInt(15));
          cdnl.setQtyCountedIn(rs.getInt(16));
          //packingnoteid
          long id = rs.getLong(17);
          // A NULL packing note id leaves the packing note null, which setLinesToInvoiced checks
          // before touching packing note lines.
          if(!rs.wasNull())
          {cdnl.getClientDeliveryNote().setPackingNote(new PackingNote(id));}
          else
          {cdnl.getClientDeliveryNote().setPackingNote(null);}
          // 18 is the first optional column; with batch based invoicing the no-budget flags move
          // to 21.
          int idx = 18; 
          if (clientInvoicedBasedOn == 1)
          {
            Batch b = new Batch();
            cdnl.getClientDeliveryNote().setBatch(b);
            cdnl.getClientDeliveryNote().getBatch().setBatchDate(rs.getDate(idx++));
            cdnl.getClientDeliveryNote().getBatch().setYear(rs.getInt(idx++));
            cdnl.getClientDeliveryNote().getBatch().setWeek(rs.getInt(idx++));
          }
          // The line counts as no department budget when either flag is 1; the second flag is read
          // only if the first is not 1.
          if(hasTextileControlling)
          cdnl.setNoDepartmentBudget((rs.getInt(idx++)==1)||(rs.getInt(idx++)==1));
          al.add(cdnl);
        }
      }
      catch (Exception e)
      {
        // After handling the failure null is returned instead of a partial list.
        ExceptionHandlerServer.handle(e);
        return null;
      }
    }
    finally
    { DbUtils.close(rs, stmt); }

    return al;
  }

  // get all client delivery note lines for capped clients that are not invoiced but must be
  @Override
  public ArrayList getNotInvoicedLinesForCappedClient(Transaction trans,
                                                      long businessUnitID,
                                                      long customerID, long clientID,
                                                      Date startDate, Date endDate,
                                                      boolean tgForecastGen, int clientInvoicedBasedOn)
                 throws ServerArchipelException
  {
    // Same selection as getNotInvoicedLines for clients that are residents with client categories,
    // deciding client or customer invoicing for mixed categories through the inventory categories
    // used for invoicing instead of the category's product list.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = new ArrayList();
    try
    {
      try
      {
        // Fourteen fixed columns; invoice target, labels and packing note are not selected, and
        // the batch columns follow at 15 to 17 when invoicing is based on batches.
        String sqlStatement =
                        " select --+index(cdn XIE2CLIENTDELIVERYNOTE), index(cdnl XIF1CLIENTDELIVERYNOTELINE) \n" +
                          " cdnl.clientdeliverynoteline_id, cdnl.product_link_id, cdnl.sizedefinition_link_id, cdnl.finishingmethod_id, " +
                          "cdn.clientdeliverynote_id, cdn.client_link_id, cdn.deliverydate, cdn.clientdeliverynotenumber, " +
                          "cdnl.qtyscannedout, cdnl.qtycountedout, cic.clientinvoicecategory_id, cdn.processbusinessunit_id" +
                          ", cdnl.qtyscannedin, cdnl.qtycountedin " + (clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week " : "") +
                        "from clientdeliverynoteline cdnl ";

        // Same locking rules as getNotInvoicedLines: a table hint on SQL Server, FOR UPDATE on
        // Oracle, none for forecast runs.
        if(!isOracleServer()&&!tgForecastGen)
        sqlStatement +=" with (holdlock,rowlock) ";


        // The clientresident join limits results to clients that have a resident record; the
        // status, origin and date window conditions match getNotInvoicedLines.
        sqlStatement += ", clientdeliverynote cdn, clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic "+
                        (clientInvoicedBasedOn == 1 ? ", batch b " : "")+
                        "where cic.customer_id = cdn.customer_link_id and "+
                        "cdn.client_link_id = cbi.client_id and "+
                        "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "+
                    "cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and " +
                    (tgForecastGen? "" : "nvl(cdnl.invoiceline_id, 0) = 0 and ") +
                    "cdn.closingdate is not null and cdn.status <> ? and " + //status <> attention needed
                    (businessUnitID > 0 ? "cdnl.invoicebusinessunit_id = ? and "
                                                                       : ("")) +
                    "cdn.customer_link_id = ? and " + "(cdn.origin = ? or " +
                    (clientInvoicedBasedOn == 1 ? "b.batchdate >= ?) and "
                     : "cdn.deliverydate >= ?) and ") +
                    (clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ? " :
                                                                      "cdn.deliverydate <= ? ")+
                    "and cr.client_id = cdn.client_link_id";
        // With a client, mixed categories qualify when the resident's category has an inventory
        // category for this product with invoice target 0 or 2.
        if (clientID != -1)
        {
          sqlStatement += " and cdn.client_link_id = ? "+
           " and ((cic.invoiceto = 1) or "+
          "((cic.invoiceto = 2)   "+
          " and (cr.clientcategory_id = (select cci.clientcategory_id "+
          "                   from clientcategoryinventory cci, inventorycategory ic, inventorycategoryproduct icp "+
          "                   where cci.clientcategory_id = cr.clientcategory_id"+
          "                   and (cci.invoiceto = 0 or cci.invoiceto = 2) "+
          "                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?"+
          "                   and cci.inventorycategory_id = ic.inventorycategory_id"+
           "                   and icp.inventorycategory_id = ic.inventorycategory_id"+
           "                   and cdnl.product_link_id = icp.product_id)  )))";
         }
         else
         {
            // Without a client, mixed categories qualify when the resident's category has such an
            // inventory category with invoice target 1, when the resident has no category, or when
            // the product belongs to no inventory category of the customer.
            sqlStatement += " and ((cic.invoiceto = 0) or"+
               "     ((cic.invoiceto = 2) and "+
               "         ((cr.clientcategory_id = (select cci.clientcategory_id "+
               "                   from clientcategoryinventory cci, inventorycategory ic, inventorycategoryproduct icp "+
               "                   where cci.clientcategory_id = cr.clientcategory_id"+
               "                   and cci.invoiceto = 1 "+
               "                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?"+
               "                   and cci.inventorycategory_id = ic.inventorycategory_id"+
               "                   and icp.inventorycategory_id = ic.inventorycategory_id"+
               "                   and cdnl.product_link_id = icp.product_id)  or cr.clientcategory_id is null)"+
               "     or not exists (select icp.inventorycategory_id\r\n"+
               "           from inventorycategoryproduct icp, inventorycategory ic\r\n"+
               "          where icp.product_id = cdnl.product_link_id\r\n"+
               "            and icp.inventorycategory_id = ic.inventorycategory_id\r\n"+
               "            and ic.customer_id = cdn.customer_link_id)))"+ " )";
        
        }
        if(isOracleServer()&& !tgForecastGen)
          sqlStatement+= " for update of cdnl.clientdeliverynoteline_id ";
        stmt = con.prepareStatement(sqlStatement);

        // Status value 1, optional business unit, customer, origin value 8, the two dates and the
        // optional client, in text order.
        int index = 1;
        stmt.setInt(index++, 1);
        if (businessUnitID > 0)
          stmt.setLong(index++, businessUnitID);
        stmt.setLong(index++, customerID);
        stmt.setInt(index++, 8);
        stmt.setDate(index++, startDate);
        stmt.setDate(index++, endDate);
        if (clientID != -1)
          stmt.setLong(index++, clientID);
        // The last placeholder, present in both branches, is the useforinvoicing value of the
        // inventory category, bound to 0.
        stmt.setInt(index++, 0);
        rs = stmt.executeQuery();

        while (rs.next())
        {
          ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
          cdnl.setProduct(new Product(rs.getLong(2)));
          cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
          cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
          cdnl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(5)));

          cdnl.getClientDeliveryNote().setClient(new Client(rs.getLong(6)));

          cdnl.getClientDeliveryNote().setDeliveryDate(rs.getDate(7));
          cdnl.getClientDeliveryNote().setNoteNumber(rs.getLong(8));
          cdnl.setQtyScannedOut(rs.getInt(9));
          cdnl.setQtyCountedOut(rs.getInt(10));
          //invoice details
          cdnl.getClientDeliveryNote().getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(6)));

          cdnl.getClientDeliveryNote().getClient().getBillingInfo()
              .setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(11)));
          //BUSINESS UNIT
          cdnl.getClientDeliveryNote().setProcessBU(new BusinessUnit(rs.getLong(12)));
          //Qty Scanned in and Counted In
          cdnl.setQtyScannedIn(rs.getInt(13));
          cdnl.setQtyCountedIn(rs.getInt(14));
          // With batch based invoicing the batch date, year and week are read from columns 15 to
          // 17 into a new batch without an id.
          int idx = 15; 
          if (clientInvoicedBasedOn == 1)
          {
            Batch b = new Batch();
            cdnl.getClientDeliveryNote().setBatch(b);
            cdnl.getClientDeliveryNote().getBatch().setBatchDate(rs.getDate(idx++));
            cdnl.getClientDeliveryNote().getBatch().setYear(rs.getInt(idx++));
            cdnl.getClientDeliveryNote().getBatch().setWeek(rs.getInt(idx++));
          }
          al.add(cdnl);
        }
      }
      catch (Exception e)
      {
        // Null on failure, as in getNotInvoicedLines.
        ExceptionHandlerServer.handle(e);
        return null;
      }
    }
    finally
    { DbUtils.close(rs, stmt); }

    return al;
  }

  // set invoice line to selected delivery note lines
  @Override
  public void setLinesToInvoiced(Transaction trans, ArrayList cdnLines)
           throws ServerArchipelException
  {
    // Writes invoice line, price, user and time onto each passed line and, with the resident
    // delivery note module, stamps the invoice header onto matching packing note lines and
    // refreshes those packing notes.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    // One timestamp is shared by all rows updated in this call.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    // Collects lines that have an invoice line and a packing note, to be processed after all line
    // updates.
    ArrayList cdnLinesForResidDelNote = new ArrayList();

    // A failed module check only logs and leaves the packing note step off.
    boolean hasResidentDelNote = false;
    try
    {
      hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RESIDENTDELNOTE module!");
    }

    try
    {
      // A null or empty list does nothing; the finally block still runs with no statement to
      // close.
      if (cdnLines == null || cdnLines.size() == 0)
        return;

      // save the line in database
      String sqlStatement =
        "update clientdeliverynoteline set " + "invoiceline_id = ?, price = ?, " +
        "SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynoteline_id = ? ";

      // One prepared statement is reused for every line, with all five parameters rebound each
      // time.
      stmt = con.prepareStatement(sqlStatement);

      Iterator it = cdnLines.iterator();

      while (it.hasNext())
      {
        ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();

        // An invoice line id of -1 is treated like no invoice line and written as NULL, which
        // takes the line out of invoicing again.
        if (cdnl.getInvoiceLine() != null && cdnl.getInvoiceLine().getID() != -1)
          stmt.setLong(1, cdnl.getInvoiceLine().getID());
        else
          stmt.setNull(1, Types.NUMERIC);

        if (cdnl.getPrice() == null)
          stmt.setNull(2, Types.NUMERIC);
        else
          stmt.setDouble(2, cdnl.getPrice().doubleValue());

        // The user comes from the transaction, not from the line.
        stmt.setLong(3, trans.getSysUserID());
        stmt.setTimestamp(4, timestamp);
        stmt.setLong(5, cdnl.getID());

        // execute the statement and check for errors
        stmt.executeUpdate();
        
        // Only lines that really received an invoice line and whose note carries a packing note
        // take part in the packing note update.
        if (hasResidentDelNote)
          if (cdnl.getInvoiceLine() != null && cdnl.getInvoiceLine().getID() != -1)
            if (cdnl.getClientDeliveryNote().getPackingNote() != null)
              cdnLinesForResidDelNote.add(cdnl);
        
      }
      
      if (hasResidentDelNote)
      { 
          // update packing note
          ArrayList packingNoteIDs = new ArrayList();
          // Only packing note lines with the same product, size and finishing on that packing note
          // and without an invoice header yet are stamped, so a second call does not overwrite an
          // earlier header.
          sqlStatement = "update PACKINGNOTELINE "+ 
                          "  set INVOICEHEADER_ID = ?, "+
                          "        SYSTEMUSER_ID = ?, "+ 
                          "        TIMESTAMP = ? "+
                          "   where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0 ";
          // The line update statement is closed before the variable is reused for the packing note
          // update.
          DbUtils.close(stmt);
          stmt = con.prepareStatement(sqlStatement);
          it = cdnLinesForResidDelNote.iterator();
          while (it.hasNext())
          {
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
            // The invoice line must carry its header here; lines reach this point only after the
            // invoice line id check above.
            stmt.setLong(1, cdnl.getInvoiceLine().getInvoiceHeader().getID());
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, cdnl.getProduct().getID());
            stmt.setLong(5, cdnl.getSizeDefinition().getID());
            stmt.setLong(6, cdnl.getFinishingMethod().getID());
            stmt.setLong(7, cdnl.getClientDeliveryNote().getPackingNote().getID());
            // execute the statement and check for errors
            stmt.executeUpdate();
            // One entry per line, so the same packing note id appears once for each of its lines.
            packingNoteIDs.add(new Long(cdnl.getClientDeliveryNote().getPackingNote().getID()));
          }
          // The packing note delegate recalculates the invoice status of these packing notes in
          // the same transaction.
          pdPackingNote.updateInvoiceStatus(trans, packingNoteIDs);
      }
    }
    catch (Exception e)
    { ExceptionHandlerServer.handle(e); }
    finally
    { DbUtils.close(stmt); }
  }

  // get all client delivery note lines for the selected delivery notes that are not invoiced but must be
  // (this method is called when invoice is made directly from delivery note page)
  @Override
  public ArrayList getNotInvoicedLinesDirect(Transaction trans, ArrayList cdnIDs,
                                             boolean tgForecastGen)
                 throws ServerArchipelException
  {
    // Selects not yet invoiced lines of the passed delivery notes that belong to client invoicing,
    // querying in blocks of at most 1000 note ids and locking the rows unless it is a forecast
    // run.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();

    try
    {
      String sqlStatement = null;

      // A null or empty list returns an empty list without any query.
      if (cdnIDs != null && cdnIDs.size() > 0)
      {
        // nrCdnID counts ids not yet queried, j counts placeholders in the statement being built;
        // the list elements are ClientDeliveryNote objects whose ids are bound.
        int nrCdnID = cdnIDs.size();
        int j = 0;
        Iterator itVar = cdnIDs.iterator();
        Iterator itValue;

        itValue = cdnIDs.iterator();
        // Two iterators walk the same list: itVar paces building the placeholders, itValue
        // supplies the ids when a block is bound, and the loop ends when nrCdnID reaches zero.
        while (itVar.hasNext() && nrCdnID > 0)
        {
          // start a new statement for each block of 1000 delivery note ids
          if (j % 1000 == 0)
          {
            // Starting a new block closes the previous block's result set and statement first.
            DbUtils.close(rs, stmt);

            // Only the invoicing category rules for clients apply here; unlike getNotInvoicedLines
            // there is no customer, status, origin or date filter, so the caller's note selection
            // decides the scope.
            sqlStatement =
                " select  cdnl.clientdeliverynoteline_id, cdnl.product_link_id, cdnl.sizedefinition_link_id, " +
                "cdnl.finishingmethod_id, cdn.clientdeliverynote_id, cdn.client_link_id, " +
                "cdn.deliverydate, cdn.clientdeliverynotenumber, cdnl.qtyscannedout, cdnl.qtycountedout, " +
                "cic.clientinvoicecategory_id, cic.invoiceto, cic.INVOICELABELS, cdn.processbusinessunit_id, " +
                "cdnl.qtyscannedin, cdnl.qtycountedin " +
                "from clientdeliverynoteline cdnl";

            if(!isOracleServer()&&!tgForecastGen)
            sqlStatement +=" with (holdlock,rowlock) ";


            sqlStatement +=
              ", clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic " +
              " where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id " +
              (tgForecastGen? "" : "and nvl(cdnl.invoiceline_id, 0) = 0 ") +
              " and cdn.client_link_id = cbi.client_id" +
              " and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id " +
              " and ((cic.invoiceto = 1) or "+
              "((cic.invoiceto = 2) and exists "+
              "(select cicp.clientinvoicecategproduct_id from clientinvoicecategoryproduct cicp "+
              "where cicp.clientinvoicecategory_id = cic.clientinvoicecategory_id and "+
              "cicp.product_id = cdnl.product_link_id and "+
              "cicp.sizedefinition_id = cdnl.sizedefinition_link_id and "+
              "cicp.finishingmethod_id = cdnl.finishingmethod_id))) "+
                              " and cdnl.clientdeliverinote_id in (? ";

            // The opening placeholder counts as one id of the block.
            j++;
          }

          itVar.next();
          // When only one id remains, no extra placeholder is added; otherwise each step adds one,
          // so for three ids the list grows to three placeholders over two steps.
          if (nrCdnID != 1)
          {
            sqlStatement = sqlStatement + ", ? ";
            j++;
          }

          // A block is closed when it holds all remaining ids below 1000 or reaches 1000; for
          // example 2500 ids give blocks of 1000, 1000 and 500.
          if (j != 0 && ((nrCdnID < 1000 && j == nrCdnID) || j % 1000 == 0))
          {
            sqlStatement = sqlStatement + ") ";
            if(isOracleServer()&&!tgForecastGen)
              {
              sqlStatement += " for update of cdnl.clientdeliverynoteline_id ";
            }
            if (logger.isDebugEnabled())
              logger.debug("sqlStatement = " + sqlStatement);

            // Each block's statement is logged at debug level before it is prepared.
            stmt = con.prepareStatement(sqlStatement);

            // bind variable values
            int index = 1;

            // Exactly j ids are taken from itValue, so each block binds the next ids in list
            // order.
            for (int i = 0; i < j; i++)
            {
              // Each element is cast to ClientDeliveryNote, so the list must hold notes, not plain
              // ids.
              long cdnID = ((ClientDeliveryNote) itValue.next()).getID();
              stmt.setLong(index++, cdnID);
            }

            rs = stmt.executeQuery();

            // Column mapping matches the first sixteen columns of getNotInvoicedLines; packing
            // note and no-budget data are not read here.
            while (rs.next())
            {
              ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
              cdnl.setProduct(new Product(rs.getLong(2)));
              cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
              cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
              cdnl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(5)));

              cdnl.getClientDeliveryNote().setClient(new Client(rs.getLong(6)));

              cdnl.getClientDeliveryNote().setDeliveryDate(rs.getDate(7));
              cdnl.getClientDeliveryNote().setNoteNumber(rs.getLong(8));
              cdnl.setQtyScannedOut(rs.getInt(9));
              cdnl.setQtyCountedOut(rs.getInt(10));
              //Invoice details
              cdnl.getClientDeliveryNote().getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(6)));

              cdnl.getClientDeliveryNote().getClient().getBillingInfo()
                  .setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(11)));

              cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
                  .setInvoiceTo(rs.getInt(12));

              //INVOICELABELS
              cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
              .setInvoiceLabels(rs.getInt(13));  
              
              //BU
              cdnl.getClientDeliveryNote().setProcessBU(new BusinessUnit(rs.getLong(14)));

              cdnl.setQtyScannedIn(rs.getInt(15));
              cdnl.setQtyCountedIn(rs.getInt(16));
              al.add(cdnl);
            }

            // subtract the processed ids from the total
            nrCdnID = nrCdnID - j;

            // reset the counter
            j = 0;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure in any block returns null, discarding lines from blocks already read.
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    { DbUtils.close(rs, stmt); }

    // Lines from all blocks are returned together in block order.
    return al;
  }
}
